/*
 * Carries the settings the security library is set up with: app id, client version, target
 * environment, and the debug and storage flags. The constructor rejects a null id, version or
 * environment with InvalidParameterException; the two flags need no check. Only getters follow, so
 * an instance keeps its values once built.
 */
package com.ixvoza.lib.sec;

import java.security.InvalidParameterException;

/**
 * A configuration object, used to setup various fields
 */
public final class SecConfiguration {
    private String appId;
    private String clientVersion;

    private SecEnvironment environment;

    private boolean debug;
    private boolean storageEnabled;

    public SecConfiguration(String appId, String clientVersion, SecEnvironment environment, boolean debug, boolean storageEnabled) {
        // Validate parameters
        if (appId == null) throw new InvalidParameterException("appId must not be NULL");
        // Only null is rejected; an empty string passes.
        if (clientVersion == null) throw new InvalidParameterException("clientVersion must not be NULL");
        if (environment == null) throw new InvalidParameterException("environment must not be NULL");

        this.appId = appId;
        this.clientVersion = clientVersion;

        this.environment = environment;

        // debug is read through isDebug to turn on debug-level logging.
        this.debug = debug;
        // storageEnabled is read through isStorageEnabled.
        this.storageEnabled = storageEnabled;
    }

    /** Application ID */
    public String getAppId() {
        return appId;
    }

    /** Application version */
    public String getClientVersion() {
        return clientVersion;
    }

    /** Environment */
    public SecEnvironment getEnvironment() {
        return environment;
    }

    /** Enable debug-level logging */
    public boolean isDebug() {
        return debug;
    }

    /** Is storage enabled? */
    public boolean isStorageEnabled() {
        return storageEnabled;
    }
}
