/*
 * Holds the database ID and item count of the folder saved by FolderContentHandler.saveFolder.
 */
package com.ixvoza.cloud.service.content.fetch;

class FolderSaveResult {
    final FolderContentHandler handler;
    long folderId;
    long folderSize;

    public FolderSaveResult(FolderContentHandler handler, long folderId, long folderSize) {
        this.handler = handler;
        this.folderId = folderId;
        this.folderSize = folderSize;
    }
}
