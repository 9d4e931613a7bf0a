/*
 * Done button handler for the delete screen: logs the press and finishes the activity.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.view.View;

import com.ixvoza.cloud.utils.AppLogger;

class DeleteFileDoneClickListener implements View.OnClickListener {

    final DeleteFileActivity activity;

    DeleteFileDoneClickListener(DeleteFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        AppLogger.debug("File delete done pressed.");
        // Reports success only for DONE_SUCCESS; DONE_FAIL, ONGOING and NOT_STARTED all finish as
        // a failure.
        activity.finishWithResult(activity.state == DeleteStatus.DONE_SUCCESS);
    }

}
