package com.ixvoza.cloud.ui.files;

/**
 * Kinds of rows shown by {@link FilesAdapter}.
 */
enum  ItemType {
    /**
     * Declared in on-screen order; UNKNOWN_TYPE marks positions past the last file.
     */
    HEADER_TYPE,
    DEVICE_FOLDER_TYPE, BACKUP_FOLDER_TYPE, STANDARD_FOLDER_TYPE, ALBUM_TYPE,
    FILE_TYPE, UNKNOWN_TYPE
}
