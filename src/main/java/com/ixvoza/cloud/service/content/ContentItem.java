/*
 * Holds a path and name tied to the ContentEngine given at construction.
 */
package com.ixvoza.cloud.service.content;

public class ContentItem {
    final ContentEngine alternate;
    public String path;
    public String name;

    public ContentItem(ContentEngine alternate) {
        this.alternate = alternate;
    }
}
