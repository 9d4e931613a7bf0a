/*
 * Switches the media screen to grid display on click: it stores the choice in app state, shows the
 * grid view, then logs a MOB20000 analytics event.
 */
package com.ixvoza.cloud.ui.media;

import android.view.View;

import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class GridModeClickListener implements View.OnClickListener
{
	final MediaBaseActivity activity;
	
	GridModeClickListener(MediaBaseActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		// The flag is stored before the view changes, so later reads of isListModeSelected, such
		// as the view-mode analytics, report grid.
		activity.getAppState().setListModeSelected(false);
		activity.showGridView();
		AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20000, activity.getScreenName(),
				new String[]{"content-type", AnalyticsUtils.getEventCategory(activity), 
				"display-format", "grid",
				"display-context", activity.getDisplayContext()});
	}
}
