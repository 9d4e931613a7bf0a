/*
 * Persists a SecConfiguration in a private SharedPreferences file and reads it back, so a later
 * start can compare the stored settings with new ones. saveConfiguration writes all five values in
 * one edit. loadConfiguration rebuilds the object only when hasConfiguration finds every key, and
 * getPreviousClientVersion uses loadConfiguration to report a change of client version.
 */
package com.ixvoza.lib.sec.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoza.lib.sec.SecConfiguration;
import com.ixvoza.lib.sec.SecEnvironment;
import com.ixvoza.lib.sec.util.EditorCompat;

import java.security.InvalidParameterException;

/**
 * Cache for configuration options
 */
public final class ConfigCache {

	private static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
	private static final String KEY_CLIENT_VERSION = "KEY_CLIENT_VERSION";
	private static final String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
	private static final String KEY_LOGGING = "KEY_LOGGING";
	private static final String KEY_CRASH_HANDLER = "KEY_CRASH_HANDLER";

	private final SharedPreferences preferences;

	public ConfigCache(Context context) {
		if (context == null) { throw new InvalidParameterException(); }
		preferences = context.getSharedPreferences("seclib_configuration", Context.MODE_PRIVATE);
	}

	/**
	 * True only when all five keys exist, so a partly written or cleared file makes
	 * loadConfiguration return null.
	 */
	public boolean hasConfiguration() {
		return preferences.contains(KEY_APPLICATION_ID)
				&& preferences.contains(KEY_CLIENT_VERSION)
				&& preferences.contains(KEY_ENVIRONMENT)
				&& preferences.contains(KEY_LOGGING)
				&& preferences.contains(KEY_CRASH_HANDLER);
	}

	public void saveConfiguration(SecConfiguration configuration) {
		if (configuration == null) { throw new InvalidParameterException("configuration must not be NULL"); }

		final SharedPreferences.Editor writer = preferences.edit();
		writer.putString(KEY_APPLICATION_ID, configuration.getAppId());
		writer.putString(KEY_CLIENT_VERSION, configuration.getClientVersion());
		// The environment is stored by its enum constant name so that loadConfiguration can
		// restore it with valueOf.
		writer.putString(KEY_ENVIRONMENT, configuration.getEnvironment().name());
		writer.putBoolean(KEY_LOGGING, configuration.isDebug());
		writer.putBoolean(KEY_CRASH_HANDLER, configuration.isStorageEnabled());

		EditorCompat.applyOrCommit(writer);
	}

	public SecConfiguration loadConfiguration() {
		if (!hasConfiguration()) { return null; }
		// The getter defaults are not reached here because hasConfiguration has already confirmed
		// every key. valueOf throws IllegalArgumentException if the stored name no longer matches
		// a SecEnvironment constant.
		return new SecConfiguration(
				preferences.getString(KEY_APPLICATION_ID, null),
				preferences.getString(KEY_CLIENT_VERSION, null),
				SecEnvironment.valueOf(preferences.getString(KEY_ENVIRONMENT, null)),
				preferences.getBoolean(KEY_LOGGING, true),
				preferences.getBoolean(KEY_CRASH_HANDLER, true));
	}

	public String getPreviousClientVersion(SecConfiguration newConfiguration) {
		if (newConfiguration == null) { throw new InvalidParameterException("newConfiguration must not be NULL"); }
		String previousClientVersion = null;

		final SecConfiguration oldConfiguration = loadConfiguration();
		// Example: a stored version "1.0" and a new "1.1" returns "1.0". Equal versions, or no
		// stored configuration, return null.
		if (oldConfiguration != null && !oldConfiguration.getClientVersion().equals(newConfiguration.getClientVersion())) {
			previousClientVersion = oldConfiguration.getClientVersion();
		}
		return previousClientVersion;
	}

}
