/*
 * Relays the set-email result to a SetEmailListener. Any successful body is ignored and reported
 * as plain success, while a failure goes through the owner's parseError so the listener receives
 * an IdentityException.
 */
package com.ixvoza.cloud.service.auth;

import com.ixvoza.cloud.transfer.TimedResponseHandler;

/** Handles the complex response from email address registration. */
class EmailSetCallback extends TimedResponseHandler {
	final BridatoAuthentication owner;
	
	
	private SetEmailListener emailListener = null;

	public EmailSetCallback(BridatoAuthentication owner, SetEmailListener listener) {
		super();
		this.owner = owner;
		this.emailListener = listener;
	}

	@Override
	public void onSuccess(String responseBody) {
		emailListener.onSuccess();
	}

	@Override
	public void onFailure(Throwable error, String jsonResponse) {
		IdentityException e = owner.parseError(error, jsonResponse);
		emailListener.onSetEmailError(e);
	}

}
