/*
 * Holds compile-time boolean switches for debug diagnostics, logcat and file logging, and for
 * local or tracing build markers. All of them are false here, and the private constructor prevents
 * instances.
 */
package com.ixvoza.cloud;

/**
 * Build-time switches; a release build has them all off.
 */
public final class BuildFlags {
    /** Debug build: extra diagnostics (SecLib debug mode, listings before deletes). */
    public static final boolean DEBUG = false;
    /** Logcat logging through AppLogger. */
    public static final boolean loggingEnabled = false;
    /** AppLogger writes to a log file on external storage instead of logcat. */
    public static final boolean fileLogging = false;
    /** Built locally rather than by the release build (shown as "L" in the version text). */
    public static final boolean LOCAL_BUILD = false;
    /** HTTP tracing build (shown as "H" in the version text). */
    public static final boolean HTTP_TRACE = false;

    private BuildFlags() {
    }
}
