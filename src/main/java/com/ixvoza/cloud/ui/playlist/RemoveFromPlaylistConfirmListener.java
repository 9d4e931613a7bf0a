/*
 * On confirm, calls transferSmapiContent() and then startRemove() on the activity; unlike the
 * delete and rename confirms, it sends no analytics event.
 */
package com.ixvoza.cloud.ui.playlist;

import android.view.View;

class RemoveFromPlaylistConfirmListener implements android.view.View.OnClickListener {
	
	final RemoveFromPlaylistActivity activity;
	
	RemoveFromPlaylistConfirmListener(RemoveFromPlaylistActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.transferSmapiContent();
		activity.startRemove();
	}
}
