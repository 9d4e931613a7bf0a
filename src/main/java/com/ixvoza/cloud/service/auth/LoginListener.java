/*
 * Callback receiving an identity token from login or registration, or the failure.
 */
package com.ixvoza.cloud.service.auth;

public interface LoginListener {
	void onSuccess(String identityToken, boolean registration);
	void onError(IdentityException error);
}
