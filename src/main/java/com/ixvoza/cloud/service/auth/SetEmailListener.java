/*
 * Callback told whether setting the e-mail succeeded, or with the error.
 */
package com.ixvoza.cloud.service.auth;

public interface SetEmailListener {
	void onSuccess();
	void onSetEmailError(IdentityException error);
}
