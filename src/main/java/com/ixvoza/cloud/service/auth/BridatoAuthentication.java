/*
 * Builds authentication requests for the Bridato endpoints and hands them to the application's
 * network manager without waiting for the answer. Each sending method takes its URL from
 * SettingsStore, fills in form parameters and headers, attaches a callback that reports to the
 * caller's listener, logs the call to analytics and enqueues it. The callbacks call back into
 * parseError and, after a silent relogin, acknowledgeReauth, so a re-auth takes two round trips:
 * relogin first, then an acknowledged request whose response stores the new tokens. registerOpCo,
 * login and resetPassword throw instead of sending anything.
 */
package com.ixvoza.cloud.service.auth;

import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.service.network.HeaderList;
import com.ixvoza.cloud.service.network.HttpMethod;
import com.ixvoza.cloud.service.network.NetworkRequest;
import com.ixvoza.cloud.service.network.NetworkUtils;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.ServiceTag;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Performs the authentication steps against a Bridato service: discovery, PIN sending,
 * registration, token login, silent re-authentication and setting the e-mail address.
 */
public class BridatoAuthentication implements AuthService {
	
	/**
	 * Built once per instance. Requests that add their own headers work on a clone, so those
	 * additions stay with that one request.
	 */
	private HeaderList defaultHeaders = null;

	public BridatoAuthentication() {
		defaultHeaders = NetworkUtils.createDefaultHeaders();
		defaultHeaders.addHeader("Content-Type", "application/x-www-form-urlencoded");
	}
	
	@Override
	public void discover(DiscoverListener listener) {
		String url;
		NetworkRequest request = new NetworkRequest();
		
		CloudApplication app = CloudApplication.getInstance();
		SettingsStore prefs = app.getPreferences();
		// The URL is chosen on each call from the current network type: the 3G URL on a mobile
		// network, otherwise the Wi-Fi one.
		if (app.getNetworkStateManager().isMobileNetwork())
			url = prefs.getBridatoMsidn3gUrl();
		else
			url = prefs.getBridatoMsidnWifiUrl();
		request.url = url;
		String imsi = prefs.getImsi();
		
		RequestParams params = new RequestParams();
		params.put("imsi", imsi);
		request.params = params;
		request.headers = defaultHeaders;
		// This callback has no phone number of its own, so a 401 or 409 failure reaches the
		// listener with a null number.
		request.responseHandler = new MsisdnDiscoveryCallback(this, listener);
		AnalyticsUtils.reportNetworkCall("discoverUser", params.toString(), ServiceTag.VF_CLOUD_ATP, request);
		CloudApplication.getInstance().getNetworkManager().enqueueService(request);
	}
	
	@Override
	public void discoverByIdentifier(String identifier, DiscoverListener listener) {
		CloudApplication app = CloudApplication.getInstance();
		NetworkRequest request = new NetworkRequest();
		request.method = HttpMethod.POST;
		
		RequestParams params = new RequestParams();
		params.put("provision_type", "vf-handset-verify");
		params.put("provision_verification_flow", "vf-handset-verify");
		params.put("phoneNumber", identifier);
		request.params = params;
		
		// Cloned so the Accept header added next does not end up in defaultHeaders or on later
		// requests.
		request.headers = (HeaderList) defaultHeaders.clone();
		request.headers.addHeaders("Content-Type",
				"application/x-www-form-urlencoded", "Accept",
				"application/json");
		request.url = app.getPreferences().getBridatoProvisionUrl();
		// The identifier goes to the callback so it can be handed back to the listener when the
		// server answers 401 or 409 instead of a normal body.
		request.responseHandler = new MsisdnDiscoveryCallback(this, identifier, listener);
		AnalyticsUtils.reportNetworkCall("discoverMsisdn", params.toString(), ServiceTag.VF_CLOUD_ATP, request);
		CloudApplication.getInstance().getNetworkManager().enqueueService(request);
	}
	
	@Override
	public void sendPin(String identifier, SendPinListener pinListener) {
		CloudApplication app = CloudApplication.getInstance();
		NetworkRequest request = new NetworkRequest();
		request.method = HttpMethod.POST;
		
		RequestParams params = new RequestParams();
		params.put("provision_type", "vf-handset-verify");
		params.put("provision_verification_flow", "vf-handset-verify");
		// The endpoint and provision parameters are the same as in discoverByIdentifier. forceSend
		// is the only extra parameter, and a different callback reads the response.
		params.put("forceSend", "true");
		params.put("phoneNumber", identifier);
		request.params = params;
		
		request.headers = (HeaderList) defaultHeaders.clone();
		request.headers.addHeaders("Content-Type",
				"application/x-www-form-urlencoded", "Accept",
				"application/json");
		request.url = app.getPreferences().getBridatoProvisionUrl();
		// PinSendCallback treats a 409 answer as a sent PIN rather than an error.
		request.responseHandler = new PinSendCallback(this, pinListener);
		AnalyticsUtils.reportNetworkCall("sendPin", params.toString(), ServiceTag.VF_CLOUD_ATP, request);
		CloudApplication.getInstance().getNetworkManager().enqueueService(request);
	}
	
	@Override
	public void registerVodafone(String identifier, String password, String email, String ssoToken, String smsToken, LoginListener registerListener) {
		// Needs an identifier plus at least one of the two tokens. Otherwise the listener gets an
		// IdentityException with code 2 straight away and nothing is sent.
		if (TextUtils.isEmpty(identifier) || (TextUtils.isEmpty(ssoToken) && TextUtils.isEmpty(smsToken))) {
			registerListener.onError(new IdentityException(1342177280, 2));
			return;
		}
		// Uses its own header list instead of defaultHeaders and adds X-Scope-Service, which no
		// other request here carries.
		HeaderList headers = new HeaderList("Accept", "application/json", "Content-Type", "application/x-www-form-urlencoded", "X-Scope-Service", "cbs");
		
		// Model object as request parameters.
		RequestParams regParams = new RequestParams();
		regParams.put("provision_type", "vf-handset-verify");
		regParams.put("provision_verification_flow", "vf-handset-verify");
		regParams.put("grant_type", "http://purl.oclc.org/webdata/auth/sso");
		if (!TextUtils.isEmpty(identifier)) regParams.put("phoneNumber", identifier);
		if (!TextUtils.isEmpty(email)) regParams.put("email", email);
		String safeParams = regParams.toString(); // Safe for logging.
		// When both tokens are given the SMS token wins. For example, smsToken "123456" with a
		// non-empty ssoToken still sends authorizationCode=123456.
		if (!TextUtils.isEmpty(smsToken))
			regParams.put("authorizationCode", smsToken);
		else
			regParams.put("authorizationCode", ssoToken);
		if (!TextUtils.isEmpty(password)) regParams.put("accountPassword", password);
		// Now create a NetworkRequest
		NetworkRequest request = new NetworkRequest();
		request.url = CloudApplication.getInstance().getPreferences().getBridatoVerifyUrl();
		request.method = HttpMethod.POST;
		request.params = regParams;
		request.headers = headers;
		request.responseHandler = new RegisterCallback(this, registerListener);
		AnalyticsUtils.reportNetworkCall("registerBridato", safeParams, ServiceTag.VF_CLOUD_ATP, request);
		CloudApplication.getInstance().getNetworkManager().enqueueService(request);
	}
	
	@Override
	public void registerOpCo(String identifier, String password, OpCoRegistrationListener registerListener) {
		// Any call logs this RuntimeException and then throws it to the caller.
		RuntimeException e = new RuntimeException("AuthenticationImplementationBridato: RegisterOpCo call not implemented here!");
		AppLogger.error(null, e);
		throw e;
	}
	
	@Override
	public void login(String identifier, String password, String clientId, LoginListener loginListener) {
		RuntimeException e = new RuntimeException("AuthenticationImplementationBridato: 2-step login call not implemented here!");
		AppLogger.error(null, e);
		throw e;
	}
	
	@Override
	public void loginOneStep(String userId, String password, String tenantId, TokenListener tokenListener) {
		// The user id is sent as client_id and the password as client_secret. With silent=false,
		// the callback saves the returned tokens before it notifies the listener.
		RequestParams params = new RequestParams();
		params.put("grant_type", "http://purl.oclc.org/webdata/auth/sso");
		params.put("tenant_id", tenantId);
		params.put("client_id", userId);
		// Captured before client_secret is added, so the analytics report has no password.
		String safeParams = params.toString();
		params.put("client_secret", password);
		
		NetworkRequest request = buildRequest(params, tokenListener, false);
		
		AnalyticsUtils.reportNetworkCall("loginBridatoCredentials", safeParams, ServiceTag.VF_CLOUD_ATP, request);
		CloudApplication.getInstance().getNetworkManager().enqueueService(request);
	}
	
	@Override
	public void loginWithToken(String smsToken, String tenantId, TokenListener tokenListener) {
		// An empty tenant id fails at once with code 48 through onTokenError, and no request is
		// made.
		if (TextUtils.isEmpty(tenantId)) {
			tokenListener.onTokenError(new IdentityException(1342177280, 48));
		} else {
			RequestParams params = new RequestParams();
			params.put("grant_type", "http://purl.oclc.org/webdata/auth/sso_token");
			params.put("tenant_id", tenantId);
			String safeParams = params.toString();
			params.put("token", smsToken);
			
			NetworkRequest request = buildRequest(params, tokenListener, false);
			
			AnalyticsUtils.reportNetworkCall("loginBridatoToken", safeParams, ServiceTag.VF_CLOUD_ATP, request);
			CloudApplication.getInstance().getNetworkManager().enqueueService(request);
		}
	}
	
	@Override
	public void relogin(TokenListener tokenListener) {
		AppLogger.debug("AuthenticationImplementationBridato: Trying silent re-auth.");
		String refreshToken, userId;
		CloudApplication app = CloudApplication.getInstance();
		SettingsStore prefs = app.getPreferences();
		// Both values are read from preferences, where LoginCallback stores them after a
		// non-silent token response.
		userId = prefs.getUserId();
		refreshToken = prefs.getRefreshToken();
		
		RequestParams params = new RequestParams();
		params.put("grant_type", "acknowledged_refresh_token");
		params.put("client_id", userId);
		String safeParams = params.toString();
		params.put("refresh_token", refreshToken);
		
		// With silent=true, the callback neither saves the new tokens nor notifies the listener.
		// Instead it passes the returned user id and refresh token to acknowledgeReauth.
		NetworkRequest request = buildRequest(params, tokenListener, true);
		
		AnalyticsUtils.reportNetworkCall("relogin", safeParams, ServiceTag.VF_CLOUD_ATP, request);
		app.getNetworkManager().enqueueService(request);
	}

	@Override
	public void resetPassword(String msisdn,
			String temporaryPassword, String email,
			ResetPasswordListener passwordListener) {
		RuntimeException e = new RuntimeException("AuthenticationImplementationBridato: ResetPassword call not implemented here!");
		AppLogger.error(null, e);
		throw e;
	}
	
	@Override
	public void setEmail(String displayName, String email, final SetEmailListener emailListener) {
		CloudApplication app = CloudApplication.getInstance();
		SettingsStore prefs = app.getPreferences();
		String userId = prefs.getUserId();
		NetworkRequest request = new NetworkRequest();
		
		RequestParams params = new RequestParams();
		params.put("email", email);
		// The stored user id is sent as lcid and the display name as cid.
		params.put("lcid", userId);
		params.put("cid", displayName);
		request.url = CloudApplication.getInstance().getPreferences().getBridatoSetEmailUrl();
		request.method = HttpMethod.POST;
		request.params = params;
		// Cloned so the Authorization header from NetworkUtils and the versioned Accept header
		// stay on this request only.
		request.headers = (HeaderList) defaultHeaders.clone();
		request.headers.addHeaders(
				"Authorization", NetworkUtils.getAuthorizationHeader(),
				"Accept", "application/vnd.bridato.dv-1.5+json; charset=utf-8");
		request.responseHandler = new EmailSetCallback(this, emailListener);
		// Unlike the login calls, the whole parameter set goes to analytics, including the e-mail
		// address.
		AnalyticsUtils.reportNetworkCall("setEmail", request.params.toString(), ServiceTag.VF_CLOUD_ATP, request);
		CloudApplication.getInstance().getNetworkManager().enqueueService(request);
	}
	
	/**
	 * Second step of silent re-authentication. LoginCallback calls it with the user id and refresh
	 * token from the silent response. It repeats relogin's grant but with silent=false, so its own
	 * response takes the normal path that stores the tokens and notifies the same listener.
	 */
	final void acknowledgeReauth(String userId, String refreshToken, TokenListener tokenListener) {
		AppLogger.debug("AuthenticationImplementationBridato: Ack'ing silent re-auth.");
		RequestParams params = new RequestParams();
		params.put("grant_type", "acknowledged_refresh_token");
		params.put("client_id", userId);
		String safeParams = params.toString();
		params.put("refresh_token", refreshToken);
		
		NetworkRequest request = buildRequest(params, tokenListener, false);
		// Added to buildRequest's clone, so defaultHeaders is left unchanged. Apart from the token
		// values, this header is the only difference on the wire from relogin's request.
		request.headers.addHeader("x-http-method-override", "Acknowledge");
		AnalyticsUtils.reportNetworkCall("acknowledge", safeParams, ServiceTag.VF_CLOUD_ATP, request);
		CloudApplication.getInstance().getNetworkManager().enqueueService(request);
	}
	
	/**
	 * Creates a token request without executing it.
	 * @param params The POST parameter list.
	 * @param tokenListener The callback to attach to the parse handler.
	 * @param silent whether this is a silent refresh or a normal login - causes side effects in the response handler.
	 * @return The constructed request.
	 */
	private final NetworkRequest buildRequest(RequestParams params, TokenListener tokenListener, boolean silent) {
		NetworkRequest request = new NetworkRequest();
		request.url = CloudApplication.getInstance().getPreferences().getBridatoTokenUrl();
		request.method = HttpMethod.POST;
		request.params = params;
		request.headers = (HeaderList) defaultHeaders.clone();
		// The silent flag changes only what LoginCallback does with a successful response; the
		// request that goes out is the same.
		request.responseHandler = new LoginCallback(this, tokenListener, silent);
		return request;
	}
	
	/** Reads the server's error code from the first entry of "errors", else wraps the original error. */
	IdentityException parseError(Throwable error, String jsonResponse) {
		IdentityException e;
		// Expects a body shaped like {"errors":[{"code":"..."}]}. A null or non-JSON body, a
		// non-object value, a missing key or an empty array all land in the catch, which wraps the
		// original throwable instead.
		try {
			JSONTokener tokeniser = new JSONTokener(jsonResponse);
			JSONObject errorObj = (JSONObject) tokeniser.nextValue();
			JSONArray arr = errorObj.getJSONArray("errors");
			errorObj = arr.getJSONObject(0);
			String code = errorObj.getString("code");
			// The discovery and PIN callbacks test for domain 1610612736 before they read the HTTP
			// status.
			e = new IdentityException(1610612736, code);
		} catch (Exception e1) {
			e = new IdentityException(error);
		}
		return e;
	}
}
