/*
 * Clears the sliding menu's search field by setting its text to an empty string, then calls the
 * activity's isAllSelected().
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.view.View;

class SearchClearListener implements android.view.View.OnClickListener {
	
	final SlidingMenuBaseActivity activity;
	
	SearchClearListener(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.searchText.setText("");
		activity.isAllSelected();
	}
}
