/*
 * Reads the installed package's version name and classifies the change between two dotted version
 * names as a major update, a minor update or no update.
 */
package com.ixvoza.cloud.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Utility to return the current package version and compare version names.
 */
public final class VersionUtils {
    private static Integer cachedInteger = null;
    private static Long cachedLong = null;

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Falls back to "0.0.0" when the package manager cannot find this package.
     */
    public static String getVersionName(Context ctx) {
        String versionName = "0.0.0";
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.warn("Could not get the current version name. Return " + versionName);
        }
        return versionName;
    }

    /**
     * Only the first two dot-separated parts are compared as integers, and only for an increase.
     * "2.3.1" to "3.0" is MAJOR_UPDATE, "2.3" to "2.5" is MINOR_UPDATE, and "2.3" to "2.3.9" is
     * NO_UPDATE because the third part is ignored.
     */
    public static UpdateType compareVersions(String previousVersion, String currentVersion) {
        UpdateType updateType;

        // A null input yields NO_UPDATE rather than an exception.
        if (previousVersion == null || currentVersion == null) {
            AppLogger.warn("The version name must not be null. Previous version = " + previousVersion + " Current version = " + currentVersion);
            updateType = UpdateType.NO_UPDATE;
        } else {
            String[] prevVersions = previousVersion.split("\\.");
            String[] currVersions = currentVersion.split("\\.");

            if (prevVersions == null || currVersions == null) {
                updateType = UpdateType.NO_UPDATE;
            } else {
                try {
                    // The major check runs first, so the minor part is compared only when the
                    // major part did not increase.
                    if (prevVersions.length >= 1 && currVersions.length >= 1 &&
                            Integer.parseInt(prevVersions[0]) < Integer.parseInt(currVersions[0])) {
                        updateType = UpdateType.MAJOR_UPDATE;
                    } else if (prevVersions.length >= 2 && currVersions.length >= 2 &&
                            Integer.parseInt(prevVersions[1]) < Integer.parseInt(currVersions[1])) {
                        updateType = UpdateType.MINOR_UPDATE;
                    } else {
                        updateType = UpdateType.NO_UPDATE;
                    }
                } catch (IllegalArgumentException e) {
                    // NumberFormatException from parseInt is a subclass of
                    // IllegalArgumentException, so comparing "2.x" with "2.5" lands here and
                    // yields NO_UPDATE.
                    AppLogger.error("Illegal version name here. PreviousVersion = " + previousVersion + " CurrentVersion = " + currentVersion, e);
                    updateType = UpdateType.NO_UPDATE;
                }
            }
        }

        return updateType;
    }
}
