package com.ixvoza.lib.sec.util;

import android.content.Context;

import java.io.File;

/**
 * Migrates from the legacy storage layout.
 */
public final class LegacyStorageMigrator {

    /**
     * Renames the legacy files when the legacy database exists.
     * @param context The context.
     */
    public static void migrate(Context context) {
        // The parent of the files dir is the app data dir that holds databases, files and
        // shared_prefs.
        String base = context.getFilesDir().getParent();
        // The legacy database gates every rename; once it is moved, this check fails and later
        // calls do nothing.
        if (new File(base + "/databases/seclib").exists()) {
            moveFile(base + "/databases/seclib", base + "/databases/seclib_events.db");
            moveFile(base + "/files/mobile.me", base + "/files/seclib_mobile.me");
            moveFile(base + "/files/wifi.me", base + "/files/seclib_wifi.me");
            moveFile(base + "/shared_prefs/LifecycleCache.xml", base + "/shared_prefs/seclib_lifecycle.xml");
            moveFile(base + "/shared_prefs/ConfigurationCache.xml",
                    base + "/shared_prefs/seclib_configuration.xml");
        }
    }

    /**
     * Move file from one location to another if the source exists.
     * @param sourceFile The original file.
     * @param destinationFile Where to move the file.
     */
    private static void moveFile(String sourceFile, String destinationFile) {
        File src = new File(sourceFile);
        if (src.exists()) {
            // The renameTo result is ignored; a failed move leaves the source in place.
            src.renameTo(new File(destinationFile));
        }
    }

}
