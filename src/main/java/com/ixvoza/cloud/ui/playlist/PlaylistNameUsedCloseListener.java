/*
 * Dismisses the name-in-use screen by finishing it; unlike the OK listener, it sets no result
 * first.
 */
package com.ixvoza.cloud.ui.playlist;

import android.view.View;

class PlaylistNameUsedCloseListener implements android.view.View.OnClickListener {
	
	final PlaylistNameUsedActivity activity;
	
	PlaylistNameUsedCloseListener(PlaylistNameUsedActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
