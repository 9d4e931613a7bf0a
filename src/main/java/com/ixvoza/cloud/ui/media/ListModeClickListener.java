/*
 * Switches the media screen to list display on click: it stores the choice in app state, shows the
 * list view, then logs a MOB20000 analytics event.
 */
package com.ixvoza.cloud.ui.media;

import android.view.View;

import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class ListModeClickListener implements View.OnClickListener
{
	final MediaBaseActivity activity;
	
	ListModeClickListener(MediaBaseActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		// The flag is stored before the view changes, so later reads of isListModeSelected, such
		// as the view-mode analytics, report list.
		activity.getAppState().setListModeSelected(true);
		activity.showListView();
		AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20000, activity.getScreenName(),
				new String[]{"content-type", AnalyticsUtils.getEventCategory(activity), 
				"display-format", "list",
				"display-context", activity.getDisplayContext()});
	}
}
