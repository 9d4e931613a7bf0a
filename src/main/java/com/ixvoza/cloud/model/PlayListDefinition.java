/*
 * Carries one playlist's metadata, including owner, contact fields, thumbnail location, item count
 * and revision numbers, as plain mutable fields with no logic beyond a debug string. Several
 * fields have a setter but no getter, so inside this class their values surface only through
 * toString. The class implements Serializable, so renaming, adding or retyping fields changes the
 * serialized form that any stored or passed copy was written with.
 */
package com.ixvoza.cloud.model;

import java.io.Serializable;

public class PlayListDefinition implements Serializable {

    private long byteSize;

    private long creationDate;

    private String email;

    private boolean expired;

    /**
     * Only id starts at -1 and name at null explicitly; the other numbers keep Java's default of 0
     * and expired starts false, so an unset creation date or size reads as 0, not as a marker.
     */
    private long id = -1;

    private long localRevision;

    private String msisdn;

    private String name = null;

    private int numberOfItems;

    private String owner;

    private String thumbnailFilename;

    private String thumbnailId;

    private String thumbnailPath;

    private String thumbnailRepository;

    private String type;

    private String typeRegex;

    private String uid;

    private int revision;

    private String thumbnailUrl;

    public void setRevision(int aRevision) {
        revision = aRevision;
    }

    public void setByteSize(long aByteSize) {
        byteSize = aByteSize;
    }

    public long getCreationDate() { return creationDate; }

    public void setCreationDate(long aCreationDate) { creationDate = aCreationDate; }

    public void setEmail(String aEmail) {
        email = aEmail;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean aExpired) {
        expired = aExpired;
    }

    public void setId(long aId) {
        id = aId;
    }

    public void setLocalRevision(long aLocalRevision) {
        localRevision = aLocalRevision;
    }

    public void setMsisdn(String aMsisdn) {
        msisdn = aMsisdn;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setNumberOfItems(int aNumberOfItems) {
        numberOfItems = aNumberOfItems;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String aOwner) {
        owner = aOwner;
    }

    public void setThumbnailFilename(String aThumbnailFilename) {
        thumbnailFilename = aThumbnailFilename;
    }

    public void setThumbnailPath(String aThumbnailPath) {
        thumbnailPath = aThumbnailPath;
    }

    public void setThumbnailRepository(String aThumbnailRepository) {
        thumbnailRepository = aThumbnailRepository;
    }

    public String getType() {
        return type;
    }

    public void setType(String aType) {
        type = aType;
    }

    public String getTypeRegex() {
        return typeRegex;
    }

    /**
     * The pattern is stored as plain text; nothing here compiles or checks it, so an invalid
     * expression shows up only where other code uses it.
     */
    public void setTypeRegex(String aTypeRegex) {
        typeRegex = aTypeRegex;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String aUid) {
        uid = aUid;
    }

    @Override
    public String toString() {
        // The key printed for thumbnailUrl is spelled mTumbnailUrl, so log searches must use that
        // spelling.
        return "PlayListDefinition [mByteSize=" + byteSize + ", mCreationDate=" + creationDate
                + ", mEmail=" + email + ", mExpired=" + expired + ", mId=" + id
                + ", mLocalRevision=" + localRevision + ", mMsisdn=" + msisdn + ", mName=" + name
                + ", mNumberOfItems=" + numberOfItems + ", mOwner=" + owner
                + ", mThumbnailFilename=" + thumbnailFilename + ", mThumbnailId=" + thumbnailId
                + ", mThumbnailPath=" + thumbnailPath + ", mThumbnailRepository="
                + thumbnailRepository + ", mType=" + type + ", mTypeRegex=" + typeRegex + ", mUid="
                + uid + ", mRevision=" + revision + ", mTumbnailUrl=" + thumbnailUrl + "]";
    }

}
