/*
 * Result of VersionUtils.compareVersions, ranking how far a version moved forward.
 */
package com.ixvoza.cloud.utils;

public enum UpdateType {
    MAJOR_UPDATE, MINOR_UPDATE, NO_UPDATE
}
