/*
 * Listens for telephony service state changes for the splash screen. Whenever SimInfo reports a
 * changed SIM, it posts a LOGOUT event with no payload to the UI queue.
 */
package com.ixvoza.cloud.ui.intro;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.SimInfo;

class LogoutOnServiceStateListener extends PhoneStateListener {

	final SplashActivity activity;

	LogoutOnServiceStateListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		if (SimInfo.checkSimChanged()) {
			CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.LOGOUT, null);
		}
	}

}
