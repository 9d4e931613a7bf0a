/*
 * On any message, marks the splash as already seen and asks SplashActivity to proceed. The
 * activity is held only weakly, so if it has been collected the message is ignored.
 */
package com.ixvoza.cloud.ui.intro;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class SplashHandler extends Handler {

	private WeakReference activityRef = null;

	public SplashHandler(SplashActivity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		SplashActivity activity = (SplashActivity) activityRef.get();
		if (activity != null) {
			activity.alreadySeen = true;
			activity.tryProceed();
		}
		super.handleMessage(msg);
	}
}
