package com.ixvoza.cloud.ui.slidingmenu;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Keeps the hosting activity so drawer callbacks can refresh its options menu.
 */
class SlidingMenuDrawerToggle extends android.support.v4.app.a_2 {
	
	final SlidingMenuBaseActivity activity;
	
	SlidingMenuDrawerToggle(SlidingMenuBaseActivity baseActivity, Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes, int imageRes) {
		// Activity, layout and resource ids go to the superclass unchanged.
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes, imageRes);
		this.activity = baseActivity;
	}
	
	/**
	 * Both callbacks only refresh the menu.
	 */
	@Override
	public void b(View drawerView) {
		activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	}
	
	@Override
	public void a(View view) {
		activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	}
}
