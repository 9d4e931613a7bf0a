/*
 * Turns a submitted search entry into a query string and starts the first page of results. The
 * query is stored in the activity's searchTerm, so SearchScrollListener can reuse it for later
 * pages.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import android.view.KeyEvent;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.intro.NotificationActivity;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
	
	final SlidingMenuBaseActivity activity;
	
	SearchEditorActionListener(SlidingMenuBaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		//event is null if user has clicked the search button on device's keyboard
		//handle second received event that has event.getAction() == KeyEvent.ACTION_UP
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			// Only a null event or a non-ACTION_DOWN event gets this far; the ACTION_DOWN half of
			// a key press is skipped.
			activity.isAllSelected();
			activity.searchTerm = view.getText().toString();
			
			// Length is checked before the trailing '*' is stripped. An empty entry gets the input
			// error, 1 or 2 characters get the content error, and "ab*" has length 3, so it passes
			// and searches for "ab".
			if (activity.searchTerm.length() == 0) {
				//show error
				NotificationActivity.showWithNextScreen(activity, R.string.dialog_search_error_title, R.string.dialog_search_error_input, R.string.dialog_default_error_right, null);
			} else if (activity.searchTerm.length() > 0 && activity.searchTerm.length() < 3) {
				//show error
				NotificationActivity.showWithNextScreen(activity, R.string.dialog_search_error_title, R.string.dialog_search_error_content, android.R.string.ok, null);
			} else {
				// Only one trailing '*' is removed, so "abc**" becomes "abc*".
				if (activity.searchTerm.endsWith("*")) {
					activity.searchTerm = activity.searchTerm.substring(0, activity.searchTerm.length() - 1);
				}
				
				// Need to replace space with regex equivalent
				activity.searchTerm = activity.searchTerm.replace(" ", "%5C+");
				
				// For "beach sun" the term becomes beach%5C+sun, and the query becomes
				// (name:beach%5C+sun* OR name#sort:beach%5C+sun* OR name:"beach%5C+sun" OR
				// tags:"beach%5C+sun").
				StringBuffer buf = new StringBuffer();
				buf.append("(");
				buf.append("name:").append(activity.searchTerm).append("*");
				buf.append(" OR name#sort:").append(activity.searchTerm).append("*");
				buf.append(" OR name:").append("\"").append(activity.searchTerm).append("\"");
				buf.append(" OR tags:").append("\"").append(activity.searchTerm).append("\"");
				buf.append(")");
				activity.searchTerm = buf.toString();
				// A new search always restarts at page 1; SearchScrollListener raises searchPage
				// from here.
				activity.searchPage = 1;
				activity.searchFiles(activity.searchTerm, activity.searchPage);
				activity.deselectAll();
			}
		}
		
		// Returns true on every path, including skipped ACTION_DOWN events, so the editor action
		// is always treated as handled.
		return true;
	}
}
