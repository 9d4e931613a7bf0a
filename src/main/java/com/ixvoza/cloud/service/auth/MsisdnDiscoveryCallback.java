/*
 * Turns a discovery response into an account status for a DiscoverListener. A normal body supplies
 * the status and phone number directly. A 401 or 409 that carries a server error code is also
 * reported as success, with the status taken from that code.
 */
package com.ixvoza.cloud.service.auth;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.ixvoza.cloud.transfer.TimedResponseHandler;

/** Handles the complex responses from MSISDN discovery. */
class MsisdnDiscoveryCallback extends TimedResponseHandler {
	final BridatoAuthentication owner;
	/**
	 * Null when the callback is built without an identifier; in that case a 401 or 409 result
	 * carries a null phone number.
	 */
	private String msisdn = null;
	private DiscoverListener listener = null;

	public MsisdnDiscoveryCallback(BridatoAuthentication owner, DiscoverListener discoverListener) {
		super();
		this.owner = owner;
		this.listener = discoverListener;
	}
	
	public MsisdnDiscoveryCallback(BridatoAuthentication owner2, String identifier,
			DiscoverListener discoveryListener) {
		super();
		this.owner = owner2;
		this.listener = discoveryListener;
		this.msisdn = identifier;
	}

	@Override
	public void onSuccess(String responseBody) {
		try {
        	JSONTokener tokeniser = new JSONTokener(responseBody);
        	JSONObject result = (JSONObject) tokeniser.nextValue();
        	String phoneNumber = result.getString("phoneNumber");
        	String status = result.getString("accountType");
        	String secure_reg_token = null, msisdnToDisplay = null;
        	// secure_reg_token and crid are optional and stay null when absent, while phoneNumber
        	// and accountType are required.
        	if (result.has("secure_reg_token")) {
	        	secure_reg_token = result.getString("secure_reg_token");
	        }
        	if (result.has("crid")) {
        		msisdnToDisplay = result.getString("crid");
        	}
        	AccountStatus stat = AccountStatus.fromCode(status);
			listener.onSuccess(stat, phoneNumber, secure_reg_token, msisdnToDisplay);
        } catch (JSONException e) {
        	this.onFailure(e, responseBody);
        }
	}
	
	@Override
	public void onFailure(Throwable error, String jsonResponse) {
		IdentityException e = owner.parseError(error, jsonResponse);
		if (e.getDomain() == 1610612736) {
			int code = Integer.parseInt(Integer.toString(e.getError()));
			// Only errors carrying a server code reach this switch. A 401 or 409 becomes a status
			// via AccountStatus.fromCode on that code, paired with the constructor's number and no
			// registration token.
			switch (((HttpResponseException) error).getStatusCode()) {
			case 401:
			case 409:
				AccountStatus accountStatus = AccountStatus.fromCode(Integer.toString(code));
				String msisdnToDisplay = null;
				try {
		    		JSONTokener tokeniser = new JSONTokener(jsonResponse);
		    		JSONObject result = (JSONObject) tokeniser.nextValue();
		    		if (result.has("crid")) msisdnToDisplay = result.getString("crid");
				} catch (JSONException exs) {
					//fall back to MSISDN
					this.listener.onSuccess(accountStatus, msisdn , null, null);
					return;
				}
				this.listener.onSuccess(accountStatus, msisdn, null, msisdnToDisplay);
				return;
			default:
				break;
			}
		}
		// Every other status, and every error without a server code, goes to onDiscoverError.
		this.listener.onDiscoverError(e);
	}

}
