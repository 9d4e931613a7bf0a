/*
 * Callback receiving a discovered account status with its identifiers, or the failure.
 */
package com.ixvoza.cloud.service.auth;

public interface DiscoverListener {
	void onSuccess(AccountStatus settings, String msisdn, String emailAddress, String deviceEmail);
	
	void onDiscoverError(IdentityException error);
}
