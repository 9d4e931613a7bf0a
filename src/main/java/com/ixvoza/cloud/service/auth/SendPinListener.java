/*
 * Callback told whether a PIN was sent, or with the error.
 */
package com.ixvoza.cloud.service.auth;

public interface SendPinListener {
	void onPinSent();
	void onSendPinError(IdentityException error);
}
