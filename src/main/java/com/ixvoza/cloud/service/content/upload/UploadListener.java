/*
 * Callback interface for upload events: a batch starting and finishing, count and
 * connectivity/state changes, per-file progress, per-file completion, skips, and errors tied to a
 * call id or to one upload entry.
 */
package com.ixvoza.cloud.service.content.upload;

import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.service.content.ContentException;

public interface UploadListener {
    void onUploadsStarted();
    void onUploadCountChanged(int count);
    void onFileUploaded(UploadEntry upload);
    void onFileProgress(UploadEntry upload, long additionalProgessSize);
    void onUploadError(ContentException e, long callId);
    void onFileUploadError(ContentException e, UploadEntry upload);
    void onUploadStateChanged(boolean isOnWifi, boolean isAppOnline, long uploadedSize, long totalSize);
    void onUploadsFinished();
    void onFileSkipped(UploadEntry upload);
}
