/*
 * Callback told whether OpCo account registration succeeded, or with its error.
 */
package com.ixvoza.cloud.service.auth;

public interface OpCoRegistrationListener {
	void onOpCoRegistered();
	void onOpCoRegistrationError(IdentityException error);
}
