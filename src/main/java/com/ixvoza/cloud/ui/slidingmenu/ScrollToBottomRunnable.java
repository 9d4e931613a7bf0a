/*
 * When run, smoothly scrolls the activity's search result list to its last entry, at index
 * getCount() minus one.
 */
package com.ixvoza.cloud.ui.slidingmenu;

class ScrollToBottomRunnable implements Runnable {
	
	final SlidingMenuBaseActivity activity;
	
	ScrollToBottomRunnable(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.searchList.smoothScrollToPosition(activity.searchList.getCount() - 1);
	}
}
