/*
 * Holds the title, description, modification time and thumbnail URL of one shared item as
 * Serializable fields; modifiedDate and thumbnailUrl can be set but have no getter here, so they
 * leave the object only through serialization.
 */
package com.ixvoza.cloud.model;

import java.io.Serializable;

public class ShareItem implements Serializable {

    private String title;

    private long modifiedDate;

    private String description;

    private String thumbnailUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String aTitle) {
        title = aTitle;
    }

    public void setModifiedDate(long aModifiedDate) {
        modifiedDate = aModifiedDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public void setThumbnailUrl(String aThumbnailUrl) {
        thumbnailUrl = aThumbnailUrl;
    }
}
