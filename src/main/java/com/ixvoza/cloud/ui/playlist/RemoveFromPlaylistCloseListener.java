/*
 * Closes the remove-from-playlist screen by finishing its activity on click, setting no result
 * here.
 */
package com.ixvoza.cloud.ui.playlist;

import android.view.View;

class RemoveFromPlaylistCloseListener implements android.view.View.OnClickListener {
	
	final RemoveFromPlaylistActivity activity;
	
	RemoveFromPlaylistCloseListener(RemoveFromPlaylistActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
