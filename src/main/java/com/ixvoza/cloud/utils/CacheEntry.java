/*
 * Holds one cached file's path, modification time and size, and also acts as the Comparator that
 * CacheSizeLimiter uses to sort these entries. Entries are ordered by modification time, newest
 * first.
 */
package com.ixvoza.cloud.utils;

import java.util.Comparator;

class CacheEntry implements Comparator {

    /**
     * Casts both arguments, so a list sorted with it must hold only CacheEntry objects.
     */
    public int compare(Object first, Object second) {
        return compareByModified((CacheEntry) first, (CacheEntry) second);
    }

    // newer entries sort before older ones
    public int compareByModified(CacheEntry left, CacheEntry right) {
        int result;
        if (left.lastModified > right.lastModified) {
            result = -1;
        } else if (left.lastModified < right.lastModified) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Prints path, time and size separated by spaces; this is the text that appears in the
     * deletion log lines.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        return buffer.append(path).append(' ').append(lastModified).append(' ').append(size).toString();
    }

    public String path;
    public long lastModified;
    public long size;
    final CacheSizeLimiter owner;

    CacheEntry(CacheSizeLimiter limiter) {
        owner = limiter;
    }
}
