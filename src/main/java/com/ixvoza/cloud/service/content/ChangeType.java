package com.ixvoza.cloud.service.content;

/**
 * Enumeration for content change types
 * 
 */
public enum ChangeType {
    /**
     * These values are passed as the change argument of ContentListener.onFileChanged.
     */
    RENAME,
    ADD_FILE,
    REMOVE_FILE,
    UPDATE_FILE
}
