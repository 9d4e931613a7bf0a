/*
 * Handles the JSON answer from the token endpoint for every request built by buildRequest. It
 * reads the user id, tokens and expiry, records the user id and crid with SecLib, and clears
 * session data when a different user signs in. It then either saves the credentials and notifies
 * the listener or, for a silent refresh, hands off to acknowledgeReauth.
 */
package com.ixvoza.cloud.service.auth;

import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.session.DownloadIds;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.lib.sec.SecLib;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class LoginCallback extends TimedResponseHandler {
	final BridatoAuthentication owner;
	private final TokenListener listener;
	private final boolean silent;
	
	public LoginCallback(BridatoAuthentication owner, TokenListener listener, boolean silent) {
		super();
		this.owner = owner;
		this.listener = listener;
		this.silent = silent;
	}

	@Override
	public void onSuccess(String responseBody) {
		try {
        	JSONTokener tokeniser = new JSONTokener(responseBody);
        	JSONObject result = (JSONObject) tokeniser.nextValue();
        	String userId = result.getString("lcid");
        	String secureRegToken = result.getString("refresh_token");
        	String accessToken = result.getString("access_token");
        	String expiresIn = result.getString("expires_in"); // TTL in seconds.
        	String defaultEmailStatus = result.optString("vf_default_email_status");
        	String msisdnToDisplay = result.optString("crid");
        	SecLib.setUser("vfcloud-userid", userId);
        	SecLib.setUser("crid", msisdnToDisplay);
        	long expiryTime = -1;
        	try {
        		long now = System.currentTimeMillis();
        		// expires_in is in seconds, so "3600" gives now + 3,600,000 ms. If the value does
        		// not parse, expiryTime stays -1, and -1 is what gets stored.
        		long expires = Long.parseLong(expiresIn) * 1000l; // seconds -> ms
        		expiryTime = now + expires;
        	} catch (Exception e) {
        		AppLogger.error("Can't parse token expiry time \"" + expiresIn + "\".", null);
        	}
        	
        	CloudApplication app = CloudApplication.getInstance();
        	SettingsStore prefs = app.getPreferences();
        	String lastUserId = prefs.getUserId();
        	// Only a switch between two known users triggers the reset. A first login, with no
        	// stored user id, keeps the session.
        	if (!TextUtils.isEmpty(lastUserId) && !lastUserId.equals(userId)) {
        		// this is a different user...
        		app.getSessionManager().reset();
        		DownloadIds.clearCache();
        	}
        	
			// A silent response is neither saved nor reported here. The acknowledged request's own
			// LoginCallback does both and reaches the same listener.
			if (silent) {
				owner.acknowledgeReauth(userId, secureRegToken, listener);
				return;
			} else {
				// here, we apply the changes - we are only notified of success once the creds are saved.
				prefs.setUserId(userId);
				prefs.setUserCrid(msisdnToDisplay);
				prefs.setAccessToken(accessToken);
				prefs.setAccessTokenExpiry(expiryTime);
				prefs.setRefreshToken(secureRegToken);
			}
			
			// The crid reaches the listener only when the default e-mail status is "unknown"; any
			// other status, or none, gives null.
			if ("unknown".equals(defaultEmailStatus)) {
				listener.onSuccess(msisdnToDisplay);
			} else {
				listener.onSuccess(null);
			}
        	
        } catch (JSONException e) {
           // A missing required field goes through onFailure, so the listener sees it as a token
           // error.
           this.onFailure(e, responseBody);
        }
	}

	@Override
	public void onFailure(Throwable error, String jsonResponse) {
		IdentityException e = owner.parseError(error, jsonResponse);
		listener.onTokenError(e);
	}

}
