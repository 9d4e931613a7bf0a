/*
 * Long-pressing a search result opens the activity's context menu for that position. The boolean
 * from openContextMenu is returned, and a true value tells the list the long press was handled.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.view.View;
import android.widget.AdapterView;

class SlidingMenuItemLongClickListener implements AdapterView.OnItemLongClickListener {
	
	final SlidingMenuBaseActivity activity;
	
	SlidingMenuItemLongClickListener(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return activity.openContextMenu(position);
	}
}
