/*
 * On click, calls isFromPlaylist() and then deselectAll() on the sliding menu activity, in that
 * order.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.view.View;

class SlidingMenuToggleListener implements android.view.View.OnClickListener {
	
	final SlidingMenuBaseActivity activity;
	
	SlidingMenuToggleListener(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.isFromPlaylist();
		activity.deselectAll();
	}
}
