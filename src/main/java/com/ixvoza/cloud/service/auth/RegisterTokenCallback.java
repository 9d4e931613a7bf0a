/*
 * Handles the registration response by taking the identity token from the x-vf-sso-auth-token
 * header, matched ignoring case, rather than from the body. A missing or empty header becomes an
 * IdentityException passed to onFailure, which logs and defers to handleError.
 */
package com.ixvoza.cloud.service.auth;

import android.text.TextUtils;

import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

import org.apache.http.Header;

class RegisterTokenCallback extends TimedResponseHandler {

	final VodafoneAuthentication auth;

    private LoginListener listener = null;

	//-----------------------------------------------
	//	Constructor
	//-----------------------------------------------

	public RegisterTokenCallback(VodafoneAuthentication auth, LoginListener onCompletion) {
		this.auth = auth;
		this.listener = onCompletion;
	}
	
	//-----------------------------------------------
	//	Response callbacks
	//-----------------------------------------------

	@Override
	public void onSuccess(Header[] headers, String response) {

		// extract authentication token from headers
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase( "x-vf-sso-auth-token")) {
				String identityToken = header.getValue();
				// An empty value is skipped so a later header of the same name can still supply
				// the token.
				if (!TextUtils.isEmpty( identityToken)) {
					listener.onSuccess( identityToken, false);
					return;
				}
			}
		}
		// Reached when no header yields a token; handleError still checks the body for error XML.
		onFailure( new IdentityException( 1342177280, 256), response);
	}

	@Override
	public void onFailure(Throwable error, String response) {
		
		String logMsg = "Register token retrieval failed, " + error.getMessage() + " - " + response;
		AppLogger.warn( logMsg);

		VodafoneAuthentication.handleError( error, response, listener);
	}
}
