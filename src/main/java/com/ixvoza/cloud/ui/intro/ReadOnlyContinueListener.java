/*
 * Handles the continue button on the read-only screen. It hides the content behind a progress
 * indicator, stops the phone listener, logs out of cloud sync, restarts the splash flow and
 * finishes this activity.
 */
package com.ixvoza.cloud.ui.intro;

import android.view.View;

import com.ixvoza.cloud.application.CloudApplication;

class ReadOnlyContinueListener implements View.OnClickListener {
	
	final ReadOnlyActivity activity;

	ReadOnlyContinueListener(ReadOnlyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {

		this.activity.progressContainer.setVisibility(View.VISIBLE);
		this.activity.titleView.setVisibility(View.INVISIBLE);
		this.activity.contentView.setVisibility(View.INVISIBLE);
		this.activity.okButton.setVisibility(View.INVISIBLE);

		// stop service state changes
		SplashActivity.stopPhoneListener(activity);

		// go on
		CloudApplication.getInstance().getCloudSync().logout();
		SplashActivity.startThrough(activity);
		activity.finish();
	}

}
