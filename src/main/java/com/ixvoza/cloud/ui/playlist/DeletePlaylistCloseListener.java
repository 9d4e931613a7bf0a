/*
 * Closes the delete-playlist screen by finishing its activity on click, setting no result here.
 */
package com.ixvoza.cloud.ui.playlist;

import android.view.View;

class DeletePlaylistCloseListener implements android.view.View.OnClickListener {
	
	final DeletePlaylistActivity activity;
	
	DeletePlaylistCloseListener(DeletePlaylistActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
