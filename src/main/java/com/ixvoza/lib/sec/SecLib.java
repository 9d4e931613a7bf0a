package com.ixvoza.lib.sec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixvoza.lib.sec.cache.ConfigCache;
import com.ixvoza.lib.sec.crash.CrashHandler;
import com.ixvoza.lib.sec.service.DefaultSecService;
import com.ixvoza.lib.sec.service.SecService;
import com.ixvoza.lib.sec.util.LegacyStorageMigrator;
import com.ixvoza.lib.sec.util.Logger;
import com.ixvoza.lib.sec.util.SdkVersionChecker;

/**
 * The entry point for the Security library. Use this class to setup the <i>singleton</i>
 * instance of {@link SecService} and start sending events.
 */
public final class SecLib {

    // STATIC VARIABLES *********************************************************************

    /** The Singleton instance of the service */
    private static SecService service = null;
    /** Is debug-level logging enabled? */
    private static boolean loggingEnabled = false;


    // PUBLIC *******************************************************************************

    /**
     * Sets up the events library for the application of the given context.
     *
     * @param context     Must not be null
     * @param environment Must not be null
     * @param debug       Enable debug logging
     * @param storage     Is storage enabled?
     * @throws IllegalStateException if the application package could not be looked up
     * @throws IllegalArgumentException if <code>context</code> or <code>environment</code> is null
     */
    public static void init(Context context, SecEnvironment environment, boolean debug, boolean storage) {
        // Validate parameters
        if (context == null) throw new IllegalArgumentException("context must not be NULL");
        // Both null checks run before any state changes; loggingEnabled is then set even when the
        // SDK check returns early.
        if (environment == null) throw new IllegalArgumentException("environment must not be NULL");

        // Ensure that loggingEnabled always has the latest setting
        SecLib.loggingEnabled = debug;

        // Do nothing if we have an invalid SDK version
        if (SdkVersionChecker.isSdkUnsupported(debug)) return;

        // Migrate any legacy storage
        LegacyStorageMigrator.migrate(context);

        // Built from the package: package "a.b" with versionName "1.2" and versionCode 12 gives
        // appId "android:a.b" and clientVersion "1.2[12]". A null versionName shows as "null".
        SecConfiguration config;
        try {
            // Initialise the basic pieces of the service
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            config = new SecConfiguration("android:" + packageInfo.packageName,
                    packageInfo.versionName + "[" + packageInfo.versionCode + "]",
                    environment, debug, storage);

        } catch (PackageManager.NameNotFoundException e) {
            // Looks like a bad package name
            throw new IllegalStateException("Invalid Context", e);
        }

        // Compare the cached version with the current one, and report if there's a difference
        ConfigCache cache = new ConfigCache(context);
        // Must be read before saveConfiguration overwrites the cached configuration.
        String previousVersion = cache.getPreviousClientVersion(config);
        // Ensure the cache is always updated with the latest information
        cache.saveConfiguration(config);

        // All done...
        applyConfiguration(context.getApplicationContext(), config);

        // Logged only after applyConfiguration, because logEvent forwards only once service is
        // set; any earlier call would drop the event.
        if (previousVersion != null) {
            logEvent(SecEvent.createInternalEvent("application-upgrade", null)
                    .putAttribute("x-vf-trace-source-prior-version", previousVersion));
        }

        Logger.logIfEnabled("SecLib configured for the [" + environment.name() + "] environment", config);
    }

    /**
     * Resume a previous library configuration.
     *
     * @throws IllegalStateException if the configuration does not exist
     * @throws IllegalArgumentException if <code>context</code> is null
     */
    public static void resume(Context context) {
        // Validate parameters
        if (context == null) throw new IllegalArgumentException("context must not be NULL");

        // Do nothing if we have an invalid SDK version
        if (SdkVersionChecker.isSdkUnsupported(loggingEnabled)) return;

        // Only bother to do this once
        if (service != null) return;

        // Reached only while no service exists, because later calls return early. Without a
        // configuration cached by an earlier init, this throws.
        ConfigCache cache = new ConfigCache(context);
        if (cache.hasConfiguration()) {
            SecConfiguration config = cache.loadConfiguration();
            applyConfiguration(context.getApplicationContext(), config);
        } else {
            throw new IllegalStateException("Library has not yet been setup");
        }
    }

    /**
     * Supply user-specific data for all events sent under this session.
     *
     * @param name  account hash name
     * @param value account hash value
     */
    public static void setUser(String name, String value) {
        // Before init, this and the other forwarding methods drop the call and only log when debug
        // logging is on; nothing is queued for later.
        if (service == null) Logger.logInfoIf("Error: SecLib.init() must be called before SecLib.setUser()", loggingEnabled);
        else service.setUser(name, value);
    }

    /**
     * Sets the region for all events sent under this session.
     *
     * @param UserId the region
     */
    public static void setRegion(String UserId) {
        if (service == null) Logger.logInfoIf("Error: SecLib.init() must be called before SecLib.setRegion()", loggingEnabled);
        else service.setUserId(UserId);
    }

    /**
     * Forget previous user-specific data provided by SecLib.setUser() for all events sent this session.
     * Only call this method upon logout.
     */
    public static void logoutUser() {
        if (service == null) Logger.logInfoIf("Error: SecLib.init() must be called before SecLib.logoutUser()", loggingEnabled);
        else service.logoutUser();
    }

    /**
     * Enqueue an event.
     */
    public static void logEvent(SecEvent evt) {
        if (service == null) Logger.logInfoIf("Error: SecLib.init() must be called before SecLib.logEvent()", loggingEnabled);
        else {
            // After this the event is back in the pool, so callers must not touch it again. When
            // no service is set, the event is not released.
            service.logEvent(evt);
            // Release the object back into the pool for later use
            if (evt != null) evt.releaseToPool();
        }
    }

    /**
     * Send all queued events immediately.
     */
    public static void flush() {
        if (service == null) Logger.logInfoIf("Error: SecLib.init() must be called before SecLib.flush()", loggingEnabled);
        else service.flush();
    }

    /**
     * Set whether or not events will be sent when the user is roaming on a data connection.
     */
    public static void setRoamingEnabled(boolean roamingEnabled) {
        if (service == null) Logger.logInfoIf("Error: SecLib.init() must be called before SecLib.setRoamingEnabled()", loggingEnabled);
        else service.setRoamingEnabled(roamingEnabled);
    }

    /**
     * Sets whether or not logging is enabled.
     *
     * @param enabled true to enable logging, false to disable it.
     */
    public static void setLogEnabled(boolean enabled) {
        if (service == null) Logger.logInfoIf("Error: SecLib.init() must be called before SecLib.setLogEnabled()", loggingEnabled);
        else service.setLogEnabled(enabled);
    }

    /**
     * Uploads the logs, blocking until done.
     */
    public static void blockingLogUpload() {
        if (service == null) Logger.logInfoIf("Error: SecLib.init() must be called before SecLib.blockingLogUpload()", loggingEnabled);
        else service.blockingLogUpload();
    }

    // PRIVATE ******************************************************************************

    /**
     * Sets up static library attributes and configures the supplied {@link SecService}
     * instance, ready for use
     */
    private static void applyConfiguration(Context context, SecConfiguration config) {
        // Validate parameters
        if (context == null) throw new IllegalArgumentException("context must not be NULL");
        if (config == null) throw new IllegalArgumentException("configuration must not be NULL");

        if (config.isStorageEnabled()) CrashHandler.install(context);

        // Created only once; later init or resume calls keep this instance, with its first
        // context, and only swap its config. Callers pass the application context, so no Activity
        // is retained.
        if (service == null) {
            service = new DefaultSecService(context);
        }
        service.setConfig(config);
    }
}
