/*
 * Reports the outcome of a PIN send to a SendPinListener. Any successful response means the PIN
 * was sent, and the owner parses each failure before it is passed on.
 */
package com.ixvoza.cloud.service.auth;

import org.apache.http.client.HttpResponseException;

import com.ixvoza.cloud.transfer.TimedResponseHandler;

/** Handles the complex response, well, error, from send PIN operation. */
class PinSendCallback extends TimedResponseHandler {
	final BridatoAuthentication owner;
	
	
	private SendPinListener pinListener = null;

	public PinSendCallback(BridatoAuthentication owner, SendPinListener listener) {
		super();
		this.owner = owner;
		this.pinListener = listener;
	}

	@Override
	public void onSuccess(String responseBody) {
		pinListener.onPinSent();
	}

	@Override
	public void onFailure(Throwable error, String jsonResponse) {
		IdentityException e = owner.parseError(error, jsonResponse);
		
		switch (e.getDomain()){
		// A 409 carrying a server error code counts as a sent PIN. Every other failure falls
		// through the empty defaults to onSendPinError.
		case 1610612736 :
				switch(((HttpResponseException) error).getStatusCode()){
				case 409 : // Conflict
					pinListener.onPinSent();
					return;
				default:
				}
		default:
		}
		
		pinListener.onSendPinError(e);
	}

}
