/*
 * Completes registration. A success needs both a JSON channel field and an auth-token response
 * header, and the listener receives the token along with whether the channel was SMS. When either
 * is missing, the case is routed through onFailure and ends in the listener's onError.
 */
package com.ixvoza.cloud.service.auth;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.ixvoza.cloud.transfer.TimedResponseHandler;

class RegisterCallback extends TimedResponseHandler {
	final BridatoAuthentication owner;
	private LoginListener registerListener = null;

	public RegisterCallback(BridatoAuthentication owner, LoginListener listener) {
		super();
		this.owner = owner;
		this.registerListener = listener;
	}
	
	@Override
	public void onSuccess(Header[] headers, String responseBody) {
		super.onSuccess(headers, responseBody);
		boolean sms = false;
		try {
			JSONTokener tokeniser = new JSONTokener(responseBody);
			JSONObject result = (JSONObject) tokeniser.nextValue();
			// channel is required. Only "sms", in any letter case, sets sms to true.
			if (result.getString("channel").equalsIgnoreCase("sms")) sms = true;
		} catch (JSONException e) {
			onFailure(e, responseBody);
			return;
		}
		// The first header named x-vf-sso-auth-token, matched without regard to case, supplies the
		// token; null entries are skipped.
		for (Header header : headers) {
			if (header != null && "x-vf-sso-auth-token".equalsIgnoreCase(header.getName()))  {
				String authToken = header.getValue();
				registerListener.onSuccess(authToken, sms);
				return;
			}
		}
		// We can only be here if the auth token wasn't found, so report an error.
		IdentityException e = new IdentityException(1342177280, 256);
		
		// onFailure runs this through parseError. The listener gets it wrapped, unless the body
		// itself holds an errors array, in which case that array's code is used instead.
		onFailure(e, responseBody);
	}

	@Override
	public void onFailure(Throwable error, String jsonResponse) {
        IdentityException e = owner.parseError(error, jsonResponse);
        registerListener.onError(e);
	}

}
