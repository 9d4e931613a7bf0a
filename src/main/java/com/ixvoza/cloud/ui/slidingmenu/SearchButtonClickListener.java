/*
 * Switches the sliding menu from its collapsed search holder to text entry. It hides the holder,
 * the results header and the scroll container, shows the search block and divider, focuses the
 * field, and then tracks the click.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.view.View;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class SearchButtonClickListener implements android.view.View.OnClickListener {
	
	final SlidingMenuBaseActivity activity;
	
	SearchButtonClickListener(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.searchHolder.setVisibility(View.GONE);
		activity.searchBlock.setVisibility(View.VISIBLE);
		activity.searchDivider.setVisibility(View.VISIBLE);
		activity.searchResultsHeader.setVisibility(View.GONE);
		
		activity.scrollContainer.setVisibility(View.GONE);
		
		// Focus is requested before selectAll() opens the keyboard.
		activity.searchText.requestFocus();
		activity.selectAll();
		
		// The action code is always looked up by R.id.search_holder, not by the id of the clicked
		// view.
		AnalyticsUtils.trackEvent(activity.getActionCode(R.id.search_holder));
	}
}
