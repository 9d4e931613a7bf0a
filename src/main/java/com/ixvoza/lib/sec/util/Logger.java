package com.ixvoza.lib.sec.util;

import android.util.Log;

import com.ixvoza.lib.sec.SecConfiguration;

/**
 * Logging helpers.
 */
public final class Logger {

    /**
     * Info category message; discarded.
     * @param message The message to log.
     */
    public static void logInfo(String message) {
    }

    /**
     * Debug category message; discarded.
     * @param message The message to log.
     */
    public static void logDebug(String message) {
    }

    /**
     * Warning category message; discarded.
     * @param message The message to log.
     */
    public static void logWarn(String message) {
    }

    /**
     * Logs in the info category if the SecConfiguation indicates debugging is enabled.
     * @param message The message to log.
     * @param configuration The configuration.
     */
    public static void logIfEnabled(String message, SecConfiguration configuration) {
        // A null configuration counts as debug enabled, so the message is logged.
        Logger.logInfoIf(message, configuration == null || configuration.isDebug());
    }

    /**
     * Logs in the info category if the predicate is TRUE.
     * @param message The message to log.
     * @param predicate The predicate.
     */
    public static void logInfoIf(String message, boolean predicate) {
        // logInfo, logDebug and logWarn have empty bodies; only this method, logVerbose and
        // logError reach android.util.Log, all with tag "SecLib".
        if (predicate) {
            Log.i("SecLib", message);
        }
    }

    /**
     * Logs in the verbose category
     * @param message The message to log.
     */
    public static void logVerbose(String message) {
        // Verbose output is always written, with no configuration check.
        Log.v("SecLib", message);
    }

    /**
     * Log exception
     * @param message prefix of exception.
     * @param exception exception object
     */
    public static void logError(String message, Exception exception) {
        Log.e("SecLib", message, exception);
    }
}
