/*
 * Receives the MSISDN or e-mail returned by a password reset, or its error.
 */
package com.ixvoza.cloud.service.auth;

public interface ResetPasswordListener {
	void onSuccess(boolean msisdnReturned, String identifier);
	void onResetPasswordError(IdentityException error);
}
