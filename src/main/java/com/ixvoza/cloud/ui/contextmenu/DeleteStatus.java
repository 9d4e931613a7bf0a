package com.ixvoza.cloud.ui.contextmenu;

/**
 * Enumeration of the various deletion statuses of the DeleteFileActivity.
 *
 */
enum DeleteStatus {

    /**
     * Deletions not started yet.
     */
    NOT_STARTED,

    /**
     * Deletions ongoing.
     */
    ONGOING,

    /**
     * Deletions finished, but with failures.
     */
    DONE_FAIL,

    /**
     * Deletions finished successfully.
     */
    DONE_SUCCESS;
}
