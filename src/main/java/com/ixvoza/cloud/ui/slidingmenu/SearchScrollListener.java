/*
 * Loads the next page of search results when the list is scrolled to its last item. It reuses the
 * query and page counter that SearchEditorActionListener set on the activity.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.widget.AbsListView;

class SearchScrollListener implements AbsListView.OnScrollListener {
	
	final SlidingMenuBaseActivity activity;
	
	SearchScrollListener(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// onScroll can fire many times at the bottom. No request is made while isSearching is true
		// or when hasMorePages() is false. Otherwise searchPage goes up by one, for example from 1
		// to 2, before searchFiles runs.
		if (view.getLastVisiblePosition() >= view.getCount() - 1) {
			if (!activity.isSearching) {
				if (activity.hasMorePages()) {
					activity.searchPage++;
					activity.searchFiles(activity.searchTerm, activity.searchPage);
				}
			}
		}
	}
}
