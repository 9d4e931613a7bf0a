/*
 * Handles the confirm click on the delete-playlist screen: starts the deletion, then sends an
 * analytics event with the activity's smapiContent.
 */
package com.ixvoza.cloud.ui.playlist;

import android.view.View;

import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class DeletePlaylistConfirmListener implements android.view.View.OnClickListener {
	
	final DeletePlaylistActivity activity;
	
	DeletePlaylistConfirmListener(DeletePlaylistActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.startDelete();
		// smapiId is used as an ordinal into AnalyticsEvent.values(), so it must lie between 0 and
		// the constant count minus one.
		AnalyticsEvent event = AnalyticsEvent.values()[activity.smapiId];
		AnalyticsUtils.sendEvent(event, activity.smapiContent);
		// Enum constants are single shared instances, so context is cleared once the event is
		// sent.
		event.context = null;
	}
}
