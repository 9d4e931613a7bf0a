package com.ixvoza.lib.sec.util;

import android.os.Build;

/**
 * This class is used to determine whether the Android SDK version is supported by this library.
*/
public final class SdkVersionChecker {

    /**
    * Returns whether or not the current SDK version is unsupported.
    * @param logEnabled indicator as to whether logging is enabled or not. If logging is enabled
    * the log message will be written to an Android log.
    * @return boolean indicator.
    */
    public static boolean isSdkUnsupported(boolean logEnabled) {
        // Build.VERSION.SDK is the API level as a string.
        return isSdkUnsupported(logEnabled, Build.VERSION.SDK);
    }

    /**
    * Returns whether or not the specified SDK version is unsupported.
    * @param logEnabled indicator as to whether logging is enabled or not. If logging is enabled
    * the log message will be written to an Android log.
    * @param sdkVersion sdk version.
    * @return boolean indicator.
    */
    public static boolean isSdkUnsupported(boolean logEnabled, String sdkVersion) {
        // Starts true so a version that does not parse counts as unsupported.
        boolean unsupported = true;

        try {
            // API levels below 7 are unsupported: "6" gives true, "7" gives false.
            unsupported = Integer.parseInt(sdkVersion) < 7;
            if (unsupported) {
                Logger.logInfoIf("SDK verison [" + sdkVersion + "] is not supported", logEnabled);
            }
        } catch (NumberFormatException ex) {
            Logger.logInfoIf("SDK verison [" + sdkVersion + "] is not recgonised", logEnabled);
        }

        return unsupported;
    }

}
