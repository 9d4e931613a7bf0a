/*
 * Named states for upload and deletion progress; declaration order fixes each ordinal.
 */
package com.ixvoza.cloud.application.database;

public enum UploadState {
    DONE,
    @Deprecated UPLOAD_IN_PROGRESS,
    NOT_CHECKED,
    NOT_UPLOADED, PENDING_UPLOAD, DELETE_IN_PROGRESS, NOT_DELETED_YET, IGNORED, TO_BE_DECIDED
}
