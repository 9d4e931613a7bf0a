/*
 * Cancel button handler for the delete screen: sends the activity's cancellation analytics event
 * with its content map, then closes the activity without deleting.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.view.View;

import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;

class CancelDeleteClickListener implements View.OnClickListener {

    final DeleteFileActivity activity;

    CancelDeleteClickListener(DeleteFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final AnalyticsEvent event = AnalyticsEvent.values()[activity.cancellationId];
        AnalyticsUtils.sendEvent(event, activity.contentMap);
        // Clears the context held on the shared enum constant so it is not sent with a later
        // event.
        event.context = null;
        activity.finish();
    }

}
