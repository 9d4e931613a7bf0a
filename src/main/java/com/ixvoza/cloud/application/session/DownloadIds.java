/*
 * Derives repeatable download identifiers from a cloud path and file name, and wipes the disk
 * cache directory named in the application settings.
 */
package com.ixvoza.cloud.application.session;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.service.network.NetworkUtils;
import com.ixvoza.cloud.utils.AppLogger;

import java.io.File;

public class DownloadIds {

    /**
     * Read when the class loads, so CloudApplication.getInstance() must already be set by then.
     * Later changes to the cache path are not seen.
     */
    private static final String cacheDir = CloudApplication.getInstance().getPreferences().getDiskCachePath() + File.separatorChar;

    /**
     * Hashes "path/filename" with SHA-256 as hex, so the same pair always yields the same id. On
     * any exception it logs and returns null.
     */
    public static String createDownloadId(String pathOnCloud, String filename) {
        String downloadId = null;
        try {
            String hashFrom = pathOnCloud + File.separatorChar + filename;
            downloadId = NetworkUtils.sha256Hex(hashFrom.getBytes());
        } catch (Exception e) {
            AppLogger.error("Could not create downloadId for " + pathOnCloud + File.separatorChar + filename, e);
        }
        return downloadId;
    }

    public static void clearCache() {
        FileUtils.deleteRecursively(cacheDir);
    }
}
