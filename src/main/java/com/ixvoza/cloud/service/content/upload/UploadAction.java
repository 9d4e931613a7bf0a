/*
 * Names the five commands an upload request can carry, including logout.
 */
package com.ixvoza.cloud.service.content.upload;

public enum UploadAction {
    UPLOAD_FILES, CANCEL_UPLOADS, LOGOUT, RESUME_UPLOADS, PAUSE_UPLOADS
}
