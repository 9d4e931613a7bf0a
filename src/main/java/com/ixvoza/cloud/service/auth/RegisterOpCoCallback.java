/*
 * Handles the OpCo registration response: any success reply calls onOpCoRegistered without reading
 * the body. On failure it logs, then prefers an error parsed from the response XML, where one
 * particular code counts as success, and otherwise maps the exception: HTTP errors keep their
 * status code, IdentityExceptions pass through, and unknown hosts and anything else get fixed
 * codes.
 */
package com.ixvoza.cloud.service.auth;

import android.text.TextUtils;

import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

class RegisterOpCoCallback extends TimedResponseHandler {

	final VodafoneAuthentication auth;

    private OpCoRegistrationListener listener = null;

	//-----------------------------------------------
	//	Constructor
	//-----------------------------------------------

	public RegisterOpCoCallback(VodafoneAuthentication auth, OpCoRegistrationListener onCompletion) {
		this.auth = auth;
		this.listener = onCompletion;
	}
	
	//-----------------------------------------------
	//	Response callbacks
	//-----------------------------------------------

	@Override
	public void onSuccess(Header[] headers, String response) {
		listener.onOpCoRegistered();
	}

	@Override
	public void onFailure(Throwable error, String response) {

		String logMsg = "Register OpCo account failed, " + error.getMessage() + " - " + response;
		AppLogger.warn( logMsg);

		// An error body outranks the exception type, so an HTTP failure carrying error XML reports
		// the parsed code rather than the status.
		if (!TextUtils.isEmpty( response)) {
			IdentityException detail = VodafoneAuthentication.parseErrorXml( response);
			if (detail != null) {
				if (detail.getCode() == 271180463) {
					// this error code is treated as success
					listener.onOpCoRegistered();
					return;
				} else {
					// An error occurred.
					listener.onOpCoRegistrationError( detail);
					return;
				}
			}
		}

		// Reached only when the body is empty or holds no recognized error element.
		if (error instanceof HttpResponseException) {
			HttpResponseException htErr = (HttpResponseException) error;
			// The HTTP status, such as 403, becomes the second value of the exception.
			IdentityException detail = new IdentityException( 1073741824, htErr.getStatusCode());
			listener.onOpCoRegistrationError( detail);
		} else if (error instanceof IdentityException) {
			IdentityException idErr = (IdentityException)error;
			listener.onOpCoRegistrationError( idErr);
		} else if(error instanceof UnknownHostException ) {
			IdentityException idErr = new IdentityException( 1342177280, 1024);
			listener.onOpCoRegistrationError( idErr);
		} else {
			// the generic error
			listener.onOpCoRegistrationError( new IdentityException( 0, 0));
		}
	}
}
