/*
 * Turns byte counts into display values: a storage usage percentage read from the app preferences,
 * and localized size and folder summaries built from string resources. formatFolderInfo relies on
 * formatFileSize for its size part. Both formatters need a Context to resolve resources, while
 * getStorageUsagePercent reads the application singleton.
 */
package com.ixvoza.cloud.ui.files;

import android.content.Context;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.utils.AppLogger;

public final class FileUtils {

    /**
     * Returns 0 to 100. Usage at or under the ignore limit reports 0 even when the total is
     * unknown; past that limit, a non-positive total reports 100. Otherwise the ratio is rounded
     * up, so 1501 of 10000 bytes gives 15.01 and returns 16, and any positive ratio shows at least
     * 1.
     */
    public static int getStorageUsagePercent() {

        SettingsStore prefs = CloudApplication.getInstance().getPreferences();

        long totalSpace = prefs.getUsageTotalAmountSpace();
        long usageUsedSize = prefs.getUsageUsedSpace();

        int percentageUsage;
        if (usageUsedSize <= CloudApplication.getInstance().getPreferences().getKeyIgnoreUsageSpaceLimit()) {
            percentageUsage = 0;
        } else if (totalSpace <= 0) {
            percentageUsage = 100;
        } else {
            double percents = 100.0 * usageUsedSize / totalSpace;
            percentageUsage = (int) Math.ceil(percents);
        }

        // Used space can exceed the total, for example 12000 of 10000 gives 120, so the result is
        // capped here.
        if (percentageUsage > 100) {
            percentageUsage = 100;
        }

        AppLogger.debug("totalSpace: " + totalSpace +
                " usageUsedSize: " + usageUsedSize + ", %: " + percentageUsage);

        return percentageUsage;
    }

    public static String formatFolderInfo(final Context context,
                                          final long numOfChildren, final long sizeBytes) {
        String friendlyFolderInfo;
        // A folder is shown as empty when it has zero children or a size from 0 to 1024 bytes
        // inclusive, whatever the count; a negative size passes this test.
        if (numOfChildren != 0 && (sizeBytes < 0 || sizeBytes > 1024)) {
            // A count of -1 shows only the size text, with no item count.
            if (numOfChildren == -1) {
                friendlyFolderInfo = formatFileSize(context, sizeBytes);
            } else {
                String sizeBytesStr = formatFileSize(context, sizeBytes);
                // Negative sizes format to an empty string, so the separator is added only when
                // there is a size to show.
                if (sizeBytesStr.length() > 0) {
                    sizeBytesStr = " - " + sizeBytesStr;
                }

                if (numOfChildren == 1) {
                    friendlyFolderInfo = context.getString(
                            R.string.fileutils_friendlyFolderInfo_item, numOfChildren);
                    friendlyFolderInfo += sizeBytesStr;
                } else {
                    friendlyFolderInfo = context.getString(
                            R.string.fileutils_friendlyFolderInfo_items, numOfChildren);
                    friendlyFolderInfo += sizeBytesStr;
                }
            }
        } else {
            friendlyFolderInfo = context.getString(R.string.fileutils_friendlyFolderInfo_empty);
        }

        return friendlyFolderInfo;
    }

    public static String formatFileSize(final Context context, final long sizeBytes) {
        String friendlyFileSize;

        // Each band switches unit at a binary boundary but moves to the next unit once the value
        // reaches a decimal thousand: 1010 bytes shows as 1 kilobyte, 1536 bytes rounds 1.5 up to
        // 2 kilobytes, and 1000000 bytes shows as 1 megabyte.
        if (sizeBytes < 0) {
            friendlyFileSize = "";
        } else if (sizeBytes < 1024) {
            if (sizeBytes >= 1000) {
                friendlyFileSize = context.getString(
                        R.string.fileutils_friendlyFileSize_kilobytes, 1);
            } else {
                friendlyFileSize = context.getString(
                        R.string.fileutils_friendlyFileSize_bytes, sizeBytes);
            }
        } else if (sizeBytes < 1048576) {
            if (sizeBytes >= 1000000) {
                friendlyFileSize = context.getString(
                        R.string.fileutils_friendlyFileSize_megabytes, 1);
            } else {
                friendlyFileSize = context.getString(
                        R.string.fileutils_friendlyFileSize_kilobytes,
                        Math.round(sizeBytes / 1024.0f));
            }
        } else if (sizeBytes < 1073741824) {
            if (sizeBytes >= 1000000000) {
                friendlyFileSize = context.getString(
                        R.string.fileutils_friendlyFileSize_gigabytes, 1);
            } else {
                friendlyFileSize = context.getString(
                        R.string.fileutils_friendlyFileSize_megabytes,
                        Math.round(sizeBytes / 1048576.0f));
            }
        } else {
            friendlyFileSize = context.getString(
                    R.string.fileutils_friendlyFileSize_gigabytes,
                    Math.round(sizeBytes / 1073741824.0f));
        }

        return friendlyFileSize;
    }

}
