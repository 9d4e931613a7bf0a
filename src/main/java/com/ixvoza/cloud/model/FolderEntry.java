/*
 * Holds descriptive data for one folder as mutable fields, each read and written through its own
 * getter and setter, with no validation and no logic beyond a debug string. Numeric fields start
 * at -1 and text fields at null, so a caller can tell a value that was never assigned from one set
 * to 0 or to an empty string.
 */
package com.ixvoza.cloud.model;

public class FolderEntry {

    private String name = null;

    private String path = null;

    private String repository = null;

    /**
     * -1 is the not-set marker for this and every long field below; check for it before treating a
     * value as a real size, time, id or count, since arithmetic on it gives wrong totals.
     */
    private long byteSize = -1;

    private long timestamp = -1;

    private long id = -1;

    private long localRevision = -1;

    private long folderId = -1;

    private long itemCount = -1;

    private String deviceType = null;

    private String deviceId = null;

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String aPath) {
        path = aPath;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String aRepository) {
        repository = aRepository;
    }

    public long getByteSize() {
        return byteSize;
    }

    public void setByteSize(long aByteSize) {
        byteSize = aByteSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long aTimestamp) {
        timestamp = aTimestamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long aId) {
        id = aId;
    }

    public long getLocalRevision() {
        return localRevision;
    }

    public void setLocalRevision(long aLocalRevision) {
        localRevision = aLocalRevision;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long aFolderId) {
        folderId = aFolderId;
    }

    public long getItemCount() {
        return itemCount;
    }

    public void setItemCount(long aItemCount) {
        itemCount = aItemCount;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String aDeviceType) {
        deviceType = aDeviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String aDeviceId) {
        deviceId = aDeviceId;
    }

    @Override
    public String toString() {
        // The output is labelled BridatoFolder, not FolderEntry, and each field name carries an m
        // prefix, so searches through logs must use those spellings.
        return "BridatoFolder [mName=" + name + ", mPath=" + path + ", mRepository=" + repository
                + ", mByteSize=" + byteSize + ", mTimestamp=" + timestamp + ", mId=" + id
                + ", mLocalRevision=" + localRevision + ", mFolderId=" + folderId + ", mItemCount="
                + itemCount + ", mDeviceType=" + deviceType + ", mDeviceId=" + deviceId + "]";
    }

}
