/*
 * Names six backup states, from fully synced to finalizing uploads.
 */
package com.ixvoza.cloud.ui.backup;

enum BackupState {
    SYNCED,
    READY_TO_UPLOAD,
    NO_SPACE,
    UPLOADING_MANUALLY,
    UPLOADING_AUTO,
    FINALIZING_UPLOADS
}
