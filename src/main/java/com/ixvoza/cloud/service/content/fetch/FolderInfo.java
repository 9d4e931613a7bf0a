/*
 * Holds the local row id and remote id that FolderSyncHandler.saveFolder gets after storing a
 * folder.
 */
package com.ixvoza.cloud.service.content.fetch;

/*package*/ class FolderInfo {
    long rowId;
    long remoteId;
    final FolderSyncHandler owner;

    public FolderInfo(FolderSyncHandler owner, long rowId, long remoteId) {
        this.owner = owner;
        this.rowId = rowId;
        this.remoteId = remoteId;
    }
}
