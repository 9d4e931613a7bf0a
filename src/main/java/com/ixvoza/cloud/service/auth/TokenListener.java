/*
 * Callback receiving an identity token, or the error that prevented it.
 */
package com.ixvoza.cloud.service.auth;

public interface TokenListener {
	void onSuccess(String identityToken);
	void onTokenError(IdentityException error);
}
