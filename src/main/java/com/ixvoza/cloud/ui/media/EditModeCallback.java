/*
 * Declares one boolean query that reports whether edit mode is currently active.
 */
package com.ixvoza.cloud.ui.media;

public interface EditModeCallback {

    boolean isEditMode();
}
