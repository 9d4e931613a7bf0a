/*
 * Holds the library's persistent runtime state in a private SharedPreferences file. This covers
 * sleep and retry timing, per-target throttling, counters capped within a one-week window, use
 * case names, stored users, an install id, and submit URLs taken from a remote homedoc. Counter
 * methods call resetFailureWindow first, then throw a SLEEP TransportException carrying the time
 * left in the window when a cap would be passed. setRemoteConfiguration parses a response into the
 * submit URLs and an expiry that needsNewHomedoc checks, and getSubmitUrl picks a URL per user.
 */
package com.ixvoza.lib.sec.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoza.lib.sec.SecEvent;
import com.ixvoza.lib.sec.platform.Clock;
import com.ixvoza.lib.sec.platform.HttpResponseData;
import com.ixvoza.lib.sec.transport.RetryAction;
import com.ixvoza.lib.sec.transport.TransportException;
import com.ixvoza.lib.sec.util.EditorCompat;
import com.ixvoza.lib.sec.util.JsonUtils;
import com.ixvoza.lib.sec.util.Logger;
import com.ixvoza.lib.sec.util.QueryUtils;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.json.JSONException;
import org.json.JSONObject;

public final class LifecycleCache {

	/**
	 * Length of the failure window; after it passes, the event, exception and reset counters are
	 * cleared.
	 */
	private static final long DELAY_RESET_FAILURE_COUNTERS = 604800000; // 604,800,000 milliseconds = ONE week
	private static final long SLEEP_ONE_DAY = 86400000; // 86,400,000 milliseconds = ONE day
	private static final int DEFAULT_RETRY = 3600000; // 3,600,000 milliseconds = ONE hour to start with
	/**
	 * Caps within one failure window: events may total 3000, and exception events and resets 10
	 * each.
	 */
	private static final int MAX_EVENT_COUNT = 3000;
	private static final int MAX_EXCEPTION_COUNT = 10;

	private static final String KEY_USE_CASE_NAME = "use_case_name_";
	private static final String KEY_ROAMING = "roaming";
	private static final String KEY_REGION = "region";
	private static final String KEY_SUBMIT_URL = "submit_url";
	private static final String KEY_SUBMIT_ANONYMOUS_URL = "submit_anonymous_url";
	private static final String KEY_EVENT_COUNTER = "event_counter";
	private static final String KEY_USER_STATE = "state_user";
	private static final String KEY_EXCEPTION_EVENT_COUNTER = "exception_event_counter";
	private static final String KEY_EXCEPTION_RESET_COUNTER = "exception_reset_counter";
	private static final String KEY_RETRY_DELAY = "retry_delay";
	private static final String KEY_FAILURE_TIMER = "failure_timer";
	private static final String KEY_SLEEP_REASON = "reason";
	private static final String KEY_SLEEP_TIMER = "time";
	/**
	 * The event target is appended to this prefix, so each target keeps its own throttle expiry.
	 */
	private static final String KEY_THROTTLE = "event_throttle_";
	private static final String KEY_USER = "user";
	private static final String KEY_INSTALL = "install";

	private static final String KEY_CACHE_EXPIRY_TIMESTAMP = "cache_expiry_ts";

	private final SharedPreferences preferences;

	public LifecycleCache(Context context) {
		if (context == null) { throw new InvalidParameterException("context must not be NULL"); }
		preferences = context.getSharedPreferences("seclib_lifecycle", Context.MODE_PRIVATE);
	}

	/**
	 * Stores an absolute wake time (now plus wait in ms) so the sleep survives restarts. A null
	 * wait writes -1, which isSleeping reads as awake.
	 */
	public void setSleep(Long wait, String reason) {
		final SharedPreferences.Editor writer = preferences.edit();
		if (wait == null) {
			writer.putLong(KEY_SLEEP_TIMER, -1);
		} else {
			writer.putLong(KEY_SLEEP_TIMER, wait + Clock.now());
		}
		writer.putString(KEY_SLEEP_REASON, reason);
		EditorCompat.applyOrCommit(writer);
	}

	public String getSleepReason() {
		return preferences.getString(KEY_SLEEP_REASON, "Reason not given");
	}

	/**
	 * An expired sleep is cleared when found, and its reason is overwritten with "Sleep time
	 * over". A timer 5,000 ms ahead returns true and logs the 5000ms remaining.
	 */
	public boolean isSleeping() {
		final long sleepTimer = preferences.getLong(KEY_SLEEP_TIMER, -1);
		if (sleepTimer != -1) {
			if (sleepTimer < Clock.now()) {
				setSleep(null, "Sleep time over");
			} else {
				Logger.logWarn("LifecycleCache.isSleeping() Wake at [" + sleepTimer + "] or in [" + (sleepTimer - Clock.now()) + "ms]");
				return true;
			}
		}
		return false;
	}

	public void setRoaming(boolean roaming) {
		EditorCompat.applyOrCommit(preferences.edit().putBoolean(KEY_ROAMING, roaming));
	}

	/**
	 * Defaults to true when nothing has been stored.
	 */
	public boolean isRoaming() {
		return preferences.getBoolean(KEY_ROAMING, true);
	}

	public void setRegion(String region) {
		EditorCompat.applyOrCommit(preferences.edit().putString(KEY_REGION, region));
	}

	/**
	 * Returns "XX" when no region has been stored.
	 */
	public String getRegion() {
		return preferences.getString(KEY_REGION, "XX");
	}

	public void setUserState(boolean userState) {
		EditorCompat.applyOrCommit(preferences.edit().putBoolean(KEY_USER_STATE, userState));
	}

	public boolean getUserState() {
		return preferences.getBoolean(KEY_USER_STATE, true);
	}

	/**
	 * Adds to the window's running total. The exception is thrown before the new total is stored,
	 * so a rejected batch is not counted. Example: 2,990 stored plus 20 gives 3,010, which throws.
	 */
	public void addEvents(long eventCount) throws TransportException {
		// reset failure timer before counting
		resetFailureWindow();
		eventCount = preferences.getLong(KEY_EVENT_COUNTER, 0) + eventCount;
		if (eventCount > MAX_EVENT_COUNT) {
			throw new TransportException(RetryAction.SLEEP, failureWindowRemaining(), "Exceeded the maximum number of events permitted");
		}
		EditorCompat.applyOrCommit(preferences.edit().putLong(KEY_EVENT_COUNTER, eventCount));
	}

	/**
	 * Counts one exception event. The eleventh in the same window throws instead of being stored.
	 */
	public void addExceptionEvent() throws TransportException {
		// reset failure timer before counting
		resetFailureWindow();
		final long exceptionCount = preferences.getLong(KEY_EXCEPTION_EVENT_COUNTER, 0) + 1;
		if (exceptionCount > MAX_EXCEPTION_COUNT) {
			throw new TransportException(RetryAction.SLEEP, failureWindowRemaining(), "Exceeded the maximum number of exceptions permitted");
		}
		EditorCompat.applyOrCommit(preferences.edit().putLong(KEY_EXCEPTION_EVENT_COUNTER, exceptionCount));
	}

	/**
	 * Uses the same scheme as addExceptionEvent, for resets. setRemoteConfiguration calls it on
	 * each attempt.
	 */
	public void addExceptionReset() throws TransportException {
		// reset failure timer before counting
		resetFailureWindow();
		final long resetCount = preferences.getLong(KEY_EXCEPTION_RESET_COUNTER, 0) + 1;
		if (resetCount > MAX_EXCEPTION_COUNT) {
			throw new TransportException(RetryAction.SLEEP, failureWindowRemaining(), "Exceeded the maximum number of resets permitted");
		}
		EditorCompat.applyOrCommit(preferences.edit().putLong(KEY_EXCEPTION_RESET_COUNTER, resetCount));
	}

	/** @return The delay in milliseconds until the next retry. */
	public long takeRetryDelay() {
		// Exponential back-off: the stored delay is doubled for next time. Successive calls return
		// 3,600,000, then 7,200,000, then 14,400,000, until clearRetryDelay restores the one-hour
		// start.
		final long retry = preferences.getLong(KEY_RETRY_DELAY, DEFAULT_RETRY);
		EditorCompat.applyOrCommit(preferences.edit().putLong(KEY_RETRY_DELAY, retry * 2L));
		return retry;
	}

	public void clearRetryDelay() {
		EditorCompat.applyOrCommit(preferences.edit().remove(KEY_RETRY_DELAY));
	}

	/**
	 * A target stays throttled until the expiry stored by its last unthrottled call. An
	 * unthrottled call returns false and starts a new period of event.getDuration() ms. Example: a
	 * duration of 60,000 makes further calls for that target within the next minute return true. A
	 * null target is never throttled.
	 */
	public boolean isThrottled(SecEvent event) {
		final String throttledTarget = event.getTarget();
		if (throttledTarget != null) {
			if (Clock.now() >= preferences.getLong(KEY_THROTTLE + throttledTarget, 0)) {
				EditorCompat.applyOrCommit(preferences.edit().putLong(KEY_THROTTLE + throttledTarget, Clock.now() + event.getDuration()));
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null and stores nothing for a null name. Otherwise the chosen name is written back,
	 * so later calls without persist keep returning it.
	 */
	public String useCaseName(String name, boolean persist, String generatedName) {
		if (generatedName == null) { throw new InvalidParameterException("traceTransactionId must not be NULL"); }

		String usecaseName = null;
		if (name != null) {
			// the stored name wins unless persist forces the generated one
			if (!persist) {
				usecaseName = preferences.getString(KEY_USE_CASE_NAME + name, generatedName);
			} else {
				usecaseName = generatedName;
			}
			EditorCompat.applyOrCommit(preferences.edit().putString(KEY_USE_CASE_NAME + name, usecaseName));
		}

		return usecaseName;
	}

	public boolean updateUser(String user, String secret) {
		boolean failedUserSet = false;
		// Both values must be non-blank; otherwise nothing changes and false is returned.
		if (user != null && !user.trim().equals("") && (secret != null && !secret.trim().equals(""))) {
			// Colons and commas are removed because the stored value uses them as separators, in
			// the form user:secret,user:secret.
			final String userToSet = user.replace(":", "").replace(",", "");
			final String secretToSet = secret.replace(":", "").replace(",", "");
			final String storedUsers = preferences.getString(KEY_USER, null);
			// no previous value, just store
			if (storedUsers == null) {
				final SharedPreferences.Editor writer = preferences.edit();
				writer.putString(KEY_USER, userToSet + ":" + secretToSet);
				EditorCompat.applyOrCommit(writer);
				// compare stored value with current newly set value
			} else {
				final Map<String, String> userMap = new HashMap<String, String>();
				final String[] splitUserList = storedUsers.split(",");
				for (final String aUserSecretCombo : splitUserList) {
					final String[] splitUserAndSecret = aUserSecretCombo.split(":");
					userMap.put(splitUserAndSecret[0], splitUserAndSecret[1]);
				}
				// user (single) already logged on BUT with different secret --
				// logout the one logged on and login the new one
				if (userMap.containsKey(userToSet) && !userMap.get(userToSet).equals(secretToSet)) {
					// This is the only case that returns true. The stored list is replaced by this
					// single pair, dropping every other user. Example: stored "a:x" with ("a","y")
					// returns true and stores "a:y".
					failedUserSet = true;
					final SharedPreferences.Editor writer = preferences.edit();
					writer.putString(KEY_USER, userToSet + ":" + secretToSet);
					EditorCompat.applyOrCommit(writer);
				} else {
					// otherwise add the user to the list and store in
					// shared prefs
					userMap.put(userToSet, secretToSet);
					// A new user is added, or a known user with the same secret is rewritten.
					// HashMap iteration does not keep the stored order. Example: "a:x" plus
					// ("b","z") stores both pairs and returns false.
					final StringBuilder storeStringBuilder = new StringBuilder();
					for (final String aUser : userMap.keySet()) {
						if (storeStringBuilder.length() != 0) {
							storeStringBuilder.append(",");
						}
						storeStringBuilder.append(aUser).append(":").append(userMap.get(aUser));
					}
					final SharedPreferences.Editor writer = preferences.edit();
					writer.putString(KEY_USER, storeStringBuilder.toString());
					EditorCompat.applyOrCommit(writer);
				}
			}
		}
		return failedUserSet;
	}

	public void clearUser() {
		EditorCompat.applyOrCommit(preferences.edit().remove(KEY_USER));
	}

	public String getUser() {
		return preferences.getString(KEY_USER, null);
	}

	/**
	 * The default of -1 for a missing timer makes the first call open a window. After that,
	 * counters are cleared and the timer restarted once a week has passed since the window began.
	 */
	private void resetFailureWindow() {
		final long failureTimer = preferences.getLong(KEY_FAILURE_TIMER, -1);
		if (failureTimer + DELAY_RESET_FAILURE_COUNTERS < Clock.now()) {
			final SharedPreferences.Editor writer = preferences.edit();
			writer.remove(KEY_EVENT_COUNTER);
			writer.remove(KEY_EXCEPTION_EVENT_COUNTER);
			writer.remove(KEY_EXCEPTION_RESET_COUNTER);
			writer.putLong(KEY_FAILURE_TIMER, Clock.now());
			EditorCompat.applyOrCommit(writer);
		}
	}

	private long failureWindowRemaining() {
		// Time left in the current window, never negative. Example: a window opened two days ago
		// leaves 432,000,000 ms.
		return Math.max(0, preferences.getLong(KEY_FAILURE_TIMER, 0) + DELAY_RESET_FAILURE_COUNTERS - Clock.now());
	}

	public String getInstallId() {
		// Generated once and persisted, so the same id is returned until the preferences are
		// cleared.
		String install = preferences.getString(KEY_INSTALL, null);
		if (install == null) {
			install = QueryUtils.randomId();
			EditorCompat.applyOrCommit(preferences.edit().putString(KEY_INSTALL, install));
		}
		return install;
	}

	/**
	 * Returns TRUE if the cached homedoc expired or if the submit_url or
	 * submit_anonymous_url key is missing.
	 * 
	 * @return True, if the local cached values need updating, otherwise false
	 */
	public boolean needsNewHomedoc() {
		boolean needNew = true;

		// does contain a expiry date, thus check against this
		if (preferences.contains(KEY_CACHE_EXPIRY_TIMESTAMP)) {
			final long cacheTimestamp = preferences.getLong(KEY_CACHE_EXPIRY_TIMESTAMP, 0);
			// Compared with System.currentTimeMillis, the same clock setRemoteConfiguration uses
			// when writing the expiry.
			if (cacheTimestamp <= System.currentTimeMillis()) {
				Logger.logDebug("Maximum caching time of homedoc expired. Need new homedoc.");
				return needNew;
			}
			Logger.logDebug("Cache for homedoc still good. Expiry at " + cacheTimestamp);
		}

		// only both cached entries make a new homedoc unnecessary
		if (preferences.contains(KEY_SUBMIT_URL) && preferences.contains(KEY_SUBMIT_ANONYMOUS_URL)) {
			needNew = false;
		}

		return needNew;
	}

	public void setRemoteConfiguration(HttpResponseData response) {
		// Counting the reset first means that more than ten attempts in one failure window throw a
		// SLEEP exception before the response is read.
		try {
			// count this reset against the reset limit
			addExceptionReset();

			// Missing content or headers stop the update with a one-day SLEEP and leave the cached
			// URLs untouched.
			if (response == null) { throw new TransportException(RetryAction.SLEEP, SLEEP_ONE_DAY,
					"Expected configuration content at [" + Clock.now() + "]"); }

			if (response.getHeaders() == null) { throw new TransportException(RetryAction.SLEEP, SLEEP_ONE_DAY,
					"Expected configuration headers at [" + Clock.now() + "]"); }

			// find max age header - if there is no max-age set, set it to a default
			// of 24 hours!
			long maxAgeInMs = 3600000 * 24;
			// The default lifetime is 86,400,000 ms. A Cache-Control max-age is in seconds, so
			// "max-age=600" becomes 600,000 ms. An unparsable value keeps the previous one, and a
			// later max-age overrides an earlier one.
			final Header[] headers = response.getHeaders();
			for (final Header header : headers) {
				if (header == null) {
					continue;
				}
				if (header.getName().equals("Cache-Control")) {
					for (final HeaderElement element : header.getElements()) {
						if (element.getName().equals("max-age")) {
							try {
								maxAgeInMs = Long.parseLong(element.getValue()) * 1000;
							} catch (final NumberFormatException nfe) {
								Logger.logVerbose("Invalid max-age [" + element.getValue() + "]");
							}
						}
					}
				}
			}

			try {
				final JSONObject json = JsonUtils.readJsonBody(response.getEntity());
				if (json == null) { throw new TransportException(RetryAction.SLEEP, SLEEP_ONE_DAY, "Expected a configuration at ["
						+ Clock.now() + "]"); }

				// getJSONObject throws JSONException when links is absent, and the catch below
				// turns that into a one-day SLEEP.
				final JSONObject links = json.getJSONObject("links");
				final String secUrl = JsonUtils.getHref(links, "http://a42.ixvoza.com/rels/sec/submit-events");
				final String secAnonymousUrl = JsonUtils.getHref(links, "http://a42.ixvoza.com/rels/sec/submit-events-anonymously");
				// At least one URL is required; a single one is enough to proceed.
				if (secUrl == null && secAnonymousUrl == null) { throw new TransportException(RetryAction.SLEEP, SLEEP_ONE_DAY,
						"No remote configuraiton URLs provided at [" + Clock.now() + "]"); }

				final SharedPreferences.Editor writer = preferences.edit();
				// SharedPreferences treats a null string as a removal, so a missing URL also
				// removes any previously cached one.
				writer.putString(KEY_SUBMIT_URL, secUrl);
				writer.putString(KEY_SUBMIT_ANONYMOUS_URL, secAnonymousUrl);

				// set the expiry date
				writer.putLong(KEY_CACHE_EXPIRY_TIMESTAMP, maxAgeInMs + System.currentTimeMillis());
				EditorCompat.applyOrCommit(writer);

				Logger.logWarn("New configuration URLs set as submitEvents[" + secUrl + "] and submitEventsAnonymously[" + secAnonymousUrl + "]");
			} catch (final JSONException je) {
				Logger.logError("JSONException while setting remote configuration", je);
				throw new TransportException(RetryAction.SLEEP, SLEEP_ONE_DAY,
						"JSONException while setting remote configuraiton at [" + Clock.now() + "]");
			}
		} catch (final Throwable thrown) {
			// passes the TransportException on without declaring it
			throw rethrow(thrown);
		}
	}

	/**
	 * With both URLs removed, needsNewHomedoc returns true and getSubmitUrl throws until a new
	 * configuration is stored.
	 */
	public void clearSubmitUrls() {
		EditorCompat.applyOrCommit(preferences.edit().remove(KEY_SUBMIT_ANONYMOUS_URL).remove(KEY_SUBMIT_URL));
	}

	/**
	 * If neither URL is cached, a one-day SLEEP is thrown first. Anonymous callers (null user) may
	 * only use the anonymous URL, else a WAIT with -1 is thrown. Named users get the user URL,
	 * falling back to the anonymous one.
	 */
	public String getSubmitUrl(String user) throws TransportException {
		String url = null;
		final String submitUrl = preferences.getString(KEY_SUBMIT_URL, null);
		final String submitAnonymousUrl = preferences.getString(KEY_SUBMIT_ANONYMOUS_URL, null);

		if (submitUrl == null && submitAnonymousUrl == null) { throw new TransportException(RetryAction.SLEEP, SLEEP_ONE_DAY,
				"Sleeping due to missing configuration at [" + Clock.now() + "]"); }

		if (user == null) {
			if (submitAnonymousUrl == null) {
				throw new TransportException(RetryAction.WAIT, -1L, "Annonymous upload disabled at [" + Clock.now() + "]");
			}
			url = submitAnonymousUrl;
		} else {
			url = submitUrl != null ? submitUrl : submitAnonymousUrl;
		}

		return url;
	}

	public boolean isSubmitUrlEmpty(String url) {
		// The url argument is only checked for null. The rest tests the stored submit URL, which
		// counts as empty when it is missing or blank.
		return url == null || !preferences.contains(KEY_SUBMIT_URL) || preferences.getString(KEY_SUBMIT_URL, "").trim().equals("");
	}

	/**
	 * The unchecked cast to T is erased, so the original Throwable, checked or not, propagates
	 * unchanged. The RuntimeException return type lets callers write throw rethrow(...) so the
	 * compiler sees that path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
