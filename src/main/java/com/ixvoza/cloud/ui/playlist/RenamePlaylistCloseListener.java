/*
 * Closes the rename-playlist screen by finishing its activity on click, setting no result here.
 */
package com.ixvoza.cloud.ui.playlist;

import android.view.View;

class RenamePlaylistCloseListener implements android.view.View.OnClickListener {
	
	final RenamePlaylistActivity activity;
	
	RenamePlaylistCloseListener(RenamePlaylistActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
