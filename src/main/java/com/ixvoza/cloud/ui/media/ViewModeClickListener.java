/*
 * Switches the activity to the view mode fixed at construction when clicked, logs a MOB20010 event
 * with the current list or grid format, and closes the spinner dropdown in every case.
 */
package com.ixvoza.cloud.ui.media;

import android.view.View;

import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

public class ViewModeClickListener implements View.OnClickListener
{
	final MediaBaseActivity activity;
	
	private ViewMode mode;
	
	public ViewModeClickListener(MediaBaseActivity activity, ViewMode mode)
	{
		this.activity = activity;
		
		this.mode = mode;
	}
	
	@Override
	public void onClick(View v)
	{
		// Modes are compared by reference. Clicking the mode already shown only closes the
		// dropdown, with no mode change and no analytics event.
		if (activity.mode != mode)
		{
			activity.changeMode(mode);
			AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20010, activity.getScreenName(),
					new String[]{"content-type", AnalyticsUtils.getEventCategory(activity), 
					"display-format", activity.getAppState().isListModeSelected() ? "list" : "grid",
					"display-context", activity.getDisplayContext()});
		}
		// Runs whether or not the mode changed.
		activity.hideSpinnerDropdown();
	}
}
