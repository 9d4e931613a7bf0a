/*
 * Turns TransferListener callbacks from a similar-file search into ContentUploadTask steps. A
 * found result calls onStarted with the call id. A miss resumes finalization. The error callback
 * logs the error domain and code, then pauses the task.
 */
package com.ixvoza.cloud.service.content.upload;

import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.TransferListener;
import com.ixvoza.cloud.utils.AppLogger;

class UploadSimilarSearchListener implements TransferListener {

    final ContentUploadTask task;

    UploadSimilarSearchListener(ContentUploadTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onTransferUpdated(String name, long callId, long updateSize, boolean found) {
        if (found) {
            task.onStarted(callId);
        } else {
            task.resumeFinalize();
        }
    }

    @Override
    public void onTransferStarted(ContentException e, String name, long callId, long contentLength) {
        AppLogger.verbose(
                "ContentUploadTask(" + task.threadId + "): onSearchSimilarFilesFailure: " + callId + ", file name = " + name
                        + " error domain:" + e.getDomain() + ", code: " + e.getError());
        // The exception and call id go to onPaused unchanged, so the task decides what a failed
        // search means.
        task.onPaused(e, callId);
    }
}
