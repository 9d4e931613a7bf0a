/*
 * When run, closes the drawers unless isTabletLayout is set, and then finishes the activity unless
 * it is a LandingPageActivity.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import com.ixvoza.cloud.ui.landing.LandingPageActivity;

class SlidingMenuFinishRunnable implements Runnable {
	
	final SlidingMenuBaseActivity activity;
	
	SlidingMenuFinishRunnable(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	// finish the activity unless it is the landing page
	@Override
	public void run() {
		if (!activity.isTabletLayout) {
			activity.drawerLayout.closeDrawers();
		}
		
		if (!(activity instanceof LandingPageActivity)) {
			activity.finish();
		}
	}
}
