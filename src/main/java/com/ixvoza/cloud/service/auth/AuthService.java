package com.ixvoza.cloud.service.auth;

/**
 * Identity operations. Results, including failures, arrive through the passed listener; no method
 * returns a value.
 */
public interface AuthService {

	void discover(DiscoverListener onCompletion);
	
	void discoverByIdentifier(String identifier, DiscoverListener onCompletion);
	
	void sendPin(String identifier, SendPinListener onCompletion);
	
	/**
	 * 
	 * @param msisdn account's MSISDN
	 * @param pinCode may be empty
	 * @param emailAddress may be empty
	 * @param targetOpCo target OpCo
	 * @param securityToken optional PIN security token
	 * @param onCompletion receives the identity token or the error
	 */
	void registerVodafone(String msisdn, String pinCode, String emailAddress, String targetOpCo, String securityToken, LoginListener onCompletion);

	/**
	 * The listener gets no payload on success, only the callback.
	 */
	void registerOpCo(String msisdn, String securityToken, OpCoRegistrationListener onCompletion);

	/**
	 * @param identifier account identifier
	 * @param password leave it blank for passwordless authentication
	 * @param targetOpCo target OpCo
	 * @param onCompletion receives the identity token or the error
	 */
	void login(String identifier, String password, String targetOpCo, LoginListener onCompletion);
	
	/**
	 * Reports through TokenListener, which carries no registration flag.
	 */
	void loginOneStep(String identifier, String password, String targetOpCo, TokenListener onCompletion);
	
	void loginWithToken(String identifier, String token, TokenListener onCompletion);
	
	void relogin(TokenListener onCompletion);
	
	/**
	 * @param msisdn MSISDN
	 * @param email e-mail account address
	 * @param securityToken optional PIN security token
	 * @param onCompletion receives the returned MSISDN or e-mail address, or the error
	 */
	void resetPassword(String msisdn, String email, String securityToken, ResetPasswordListener onCompletion);
	
	void setEmail(String msisdn, String email, SetEmailListener onCompletion);
}
