/*
 * Splits a slash-separated path at its last '/' into a file name and a parent path. Examples:
 * "dir/a" gives "a" and "dir", "/a" gives "a" and "/", "/" gives "/" and "", and "a" gives "a" and
 * "".
 */
package com.ixvoza.cloud.application.query;

public class PathParts {

    private final String fileName;
    private final String parentPath;

    public PathParts(String fullPath) {
        int lastSeparator = fullPath.lastIndexOf('/');
        // A separator at index 0 means the parent is the root, so the slash is kept in parentPath.
        if (lastSeparator == 0) {
            if (1 != fullPath.length()) {
                fileName = fullPath.substring(lastSeparator + 1);
                parentPath = fullPath.substring(0, lastSeparator + 1);
            } else {
                fileName = fullPath;
                parentPath = "";
            }
        } else {
            fileName = fullPath.substring(lastSeparator + 1);
            if(lastSeparator > 0) {
                parentPath = fullPath.substring(0, lastSeparator);
            }
            else {
                parentPath = "";
            }
        }
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getParentPath() {
        return parentPath;
    }
}
