/*
 * Confirms the name-in-use notice by setting RESULT_OK before finish(), so the caller's
 * onActivityResult gets it, such as the rename screen's request 36859.
 */
package com.ixvoza.cloud.ui.playlist;

import android.app.Activity;
import android.view.View;

class PlaylistNameUsedOkListener implements android.view.View.OnClickListener {
	
	final PlaylistNameUsedActivity activity;
	
	PlaylistNameUsedOkListener(PlaylistNameUsedActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
