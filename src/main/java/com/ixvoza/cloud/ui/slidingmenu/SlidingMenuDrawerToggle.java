/*
 * An ActionBarDrawerToggle that also refreshes the sliding menu activity's options menu each time
 * the drawer finishes opening or closing.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

class SlidingMenuDrawerToggle extends ActionBarDrawerToggle {
	
	final SlidingMenuBaseActivity activity;
	
	/**
	 * baseActivity is kept for the menu refresh in the callbacks. The other activity, the drawer
	 * layout, the drawer image resource and the two content description resources go straight to
	 * ActionBarDrawerToggle.
	 */
	SlidingMenuDrawerToggle(SlidingMenuBaseActivity baseActivity, Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.activity = baseActivity;
	}
	
	/**
	 * Both callbacks keep the toggle's own handling, then refresh the menu.
	 */
	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	}
	
	@Override
	public void onDrawerOpened(View view) {
		super.onDrawerOpened(view);
		activity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	}
}
