/*
 * Toggles the activity's spinner dropdown on each click: it is shown only when its visibility is
 * GONE, and hidden in any other state, including INVISIBLE.
 */
package com.ixvoza.cloud.ui.media;

import android.view.View;

class DetailsToggleClickListener implements View.OnClickListener
{
	final MediaBaseActivity activity;
	
	DetailsToggleClickListener(MediaBaseActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		if(activity.spinnerDropdown.getVisibility() == View.GONE)
		{
			activity.showSpinnerDropdown();
		}
		else
		{
			activity.hideSpinnerDropdown();
		}	
	}
}
