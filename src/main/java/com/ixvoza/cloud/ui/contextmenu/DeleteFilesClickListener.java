/*
 * Confirm button handler for the delete screen: shows the deleting view, posts a DELETE_FILES
 * request with the files grouped by path to the service, marks deletion ongoing and sends the
 * confirmation analytics event.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.os.Bundle;
import android.view.View;

import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.HashMap;
import java.util.List;

class DeleteFilesClickListener implements View.OnClickListener {

    final DeleteFileActivity activity;

    DeleteFilesClickListener(DeleteFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.showDeleting();

        final Bundle b = new Bundle();

        // With no file ids no request is posted, yet the state still becomes ONGOING and the event
        // is still sent.
        if (activity.fileIds != null) {
            final HashMap<String, List<String>> filesPerPath = activity.groupPaths(activity.cursor);

            b.putSerializable(CloudEventType.DELETE_FILE_PATHS.toString(), filesPerPath);
            b.putString(CloudEventType.DELETE_FILE_MIMETYPE.toString(), activity.mimeType);

            // The album id is added only when it differs from the activity's unset marker.
            if (activity.albumId != activity.unsetId) {
                b.putLong(CloudEventType.ALBUM_ID.toString(), activity.albumId);
            }

            activity.getEventBus().postToService(CloudEventType.DELETE_FILES, b);
        }

        activity.state = DeleteStatus.ONGOING;
        final AnalyticsEvent event = AnalyticsEvent.values()[activity.confirmationId];
        // The event's context is kept as the label before it is cleared below.
        activity.analyticsLabel = event.context;
        AnalyticsUtils.sendEvent(event, activity.contentMap);
        event.context = null;
    }

}
