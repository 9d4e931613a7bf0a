package com.ixvoza.cloud.ui.intro;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ixvoza.cloud.application.CloudApplication;

class ReadOnlyContinueListener implements View.OnClickListener {
	
	final ReadOnlyActivity activity;

	ReadOnlyContinueListener(ReadOnlyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {

		// Only the progress indicator stays visible; INVISIBLE keeps the layout space of the
		// hidden views.
		this.activity.progressContainer.setVisibility(View.VISIBLE);
		this.activity.titleView.setVisibility(View.INVISIBLE);
		this.activity.contentView.setVisibility(View.INVISIBLE);
		this.activity.okButton.setVisibility(View.INVISIBLE);

		// stop service state changes
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (SplashActivity.phoneListener != null) {
			telephonyManager.listen(SplashActivity.phoneListener, PhoneStateListener.LISTEN_NONE);
			SplashActivity.phoneListener = null;
		}

		// go on
		CloudApplication.getInstance().getCloudSync().logout();
		SplashActivity.startThrough(activity);
		activity.finish();
	}

}
