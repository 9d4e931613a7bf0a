/*
 * Implements the registration, OpCo registration, login and password-reset calls of AuthService as
 * asynchronous HTTP requests. Each of these calls builds headers with createRequestHeaders and
 * picks the mobile URL on a mobile network whose SIM operator has a carrier entry. Otherwise it
 * uses the Wi-Fi URL when a security token (or, for login, a password) is given, and if neither
 * applies it fails at once through the listener. Bodies are XML built from fixed string parts
 * around escaped values, or form parameters for login. The request is reported to analytics and
 * enqueued, and a per-call callback turns the response into listener calls, sharing handleError
 * and parseErrorXml with this class.
 */
package com.ixvoza.cloud.service.auth;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.service.network.HeaderList;
import com.ixvoza.cloud.service.network.HttpMethod;
import com.ixvoza.cloud.service.network.NetworkRequest;
import com.ixvoza.cloud.service.network.NetworkUtils;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.ServiceTag;
import com.ixvoza.cloud.utils.SimInfo;
import com.ixvoza.cloud.utils.DateUtils2;
import com.loopj.android.http.RequestParams;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VodafoneAuthentication implements AuthService {

	/**
	 * Eight fragments of the registration body, filled in order. Parts 4 and 5 wrap the whole
	 * e-mail element, so leaving them out yields an empty emails element rather than an empty
	 * address.
	 */
	private static final String[] REGISTER_XML_PARTS = new String[] {
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			"<lifecycle:individual xmlns:lifecycle=\"http://www.operator.example/vf/gig/lifecycle/types/v1_0\" xmlns:core=\"http://www.operator.example/vf/core_common/types/v0_4\">" +
				"<services>" +
					"<service>" +
						"<name>CONTENTBACKUP</name>" +
					"</service>" +
				"</services>" +
				"<credentials>" +
					"<credential>" +
						"<username></username>" +
						"<password>",											// part #0 + password
			"</password>" +
					"</credential>" +
				"</credentials>" +
				"<msisdns>" +
					"<msisdn>" +
						"<msisdn>",												// part #1 + MSISDN
			"</msisdn>" +
						"<attributes>" +
							"<attribute>" +
								"<core:name>verified</core:name>" +
								"<core:value>true</core:value>" +
							"</attribute>" +
							"<attribute>" +
								"<core:name>country</core:name>" +
								"<core:value>",									// part #2 + country ISO
			"</core:value>" +
							"</attribute>" +
						"</attributes>" +
					"</msisdn>" +
				"</msisdns>" +
				"<emails>",
			"<email>" +
					"<address>",												// part #4 + e-mail address
			"</address>" +
					"<attributes>" +
						"<attribute>" +
							"<core:name>verified</core:name>" +
							"<core:value>false</core:value>" +
						"</attribute>" +
					"</attributes>" +
				"</email>",
			"</emails>" +
				"<attributes>" +
					"<attribute>" +
						"<core:name>language</core:name>" +
						"<core:value>",										// part #6 + language ISO
			"</core:value>" +
					"</attribute>" +
					"<attribute>" +
						"<core:name>channel</core:name>" +
						"<core:value>MOBILE</core:value>" +
					"</attribute>" +
				"</attributes>" +
			"</lifecycle:individual>" };

	/**
	 * Two fragments of the OpCo registration body; the escaped MSISDN goes between them.
	 */
	private static final String[] OPCO_XML_PARTS = new String[] {
			"<individual>" +
				"<msisdns>" +
					"<msisdn>" +
						"<msisdn>",												// part #0 + MSISDN
			"</msisdn>" +
					"</msisdn>" +
				"</msisdns>" +
				"<services>" +
					"<service>" +
						"<name>CONTENTBACKUP</name>" +
					"</service>" +
				"</services>" +
			"</individual>" };

	/**
	 * Two fragments of the password-reset body with the escaped MSISDN between them; the e-mail
	 * travels in the URL instead.
	 */
	private static final String[] RESET_PASSWORD_XML_PARTS = new String[] {
			"<vf_customer_registry_types:individual xsi:schemaLocation=\"http://www.operator.example/vf/customerRegistry/types/v0_2" +
			"src/main/schema/CustomerRegistry/vf_customer_registry/vf_customer_registry_types/vf_customer_registry_types_0_2_0.xsd\" " +
			"xmlns:core_common_types=\"http://www.operator.example/vf/core_common/types/v0_4\" " +
			"xmlns:vf_customer_registry_types=\"http://www.operator.example/vf/customerRegistry/types/v0_2\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
				"<services>" +
					"<service>" +
						"<name>CONTENTBACKUP</name>" +
					"</service>" +
				"</services>" +
				"<msisdns>" +
					"<msisdn>" +
						"<msisdn>",	// part #0 + MSISDN
			"</msisdn>" +
					"</msisdn>" +
				"</msisdns>" +
				"</vf_customer_registry_types:individual>"};
					
	public VodafoneAuthentication() {
	}

	@Override
	public void discover(final DiscoverListener onCompletion) {
		RuntimeException e = new RuntimeException( "AuthenticationImplementationVodafone: Discover call not implemented here!");
		AppLogger.error( null, e);
		throw e;
	}

	@Override
	public void discoverByIdentifier(final String identifier, final DiscoverListener onCompletion) {
		RuntimeException e = new RuntimeException( "AuthenticationImplementationVodafone: Discover call not implemented here!");
		AppLogger.error( null, e);
		throw e;
	}

	@Override
	public void sendPin(final String identifier, final SendPinListener onCompletion) {
		RuntimeException e = new RuntimeException( "AuthenticationImplementationVodafone: SendPin call not implemented here!");
		AppLogger.error( null, e);
		throw e;
	}

	/**
	 * Builds and enqueues the account creation request; RegisterTokenCallback later reads the
	 * identity token from a response header. It fails through onCompletion with an
	 * IdentityException whose second value is 1 when neither route applies. That value is 16 when
	 * no country or language is found for the MSISDN prefix, and 15 when the body cannot be
	 * encoded.
	 */
	@Override
	public void registerVodafone(final String msisdn, final String pinCode, final String emailAddress, final String targetOpCo,
			final String securityToken, final LoginListener onCompletion) {

		CloudApplication app = CloudApplication.getInstance();
		final SettingsStore store = app.getPreferences();

		HeaderList headers = createRequestHeaders( msisdn, "application/xml", "createIndividual");

		NetworkRequest request = new NetworkRequest();
		
		// The mobile route needs both a mobile connection and a carrier entry for the SIM
		// operator; otherwise the Wi-Fi route requires a PIN security token.
		if (app.getNetworkStateManager().isMobileNetwork() && CarrierTable.hasCarrierForTenantId(SimInfo.getCurrentSimOperator())) {
			// mobile registration
			request.url = store.getVodafoneRegistration3gUrl();
		} else if (!TextUtils.isEmpty(securityToken)) {
			// Wi-Fi registration
			request.url = store.getVodafoneRegistrationWifiUrl();
		} else {
			onCompletion.onError( new IdentityException( 1342177280, 1));
			return;
		}

		// Added for either route whenever a token is given, so a mobile request can carry it as
		// well.
		if (!TextUtils.isEmpty(securityToken)) {
			// optional security token header
			headers.addHeaders( "vf-gig-security-token-type", "PIN", "vf-gig-security-token-value", securityToken);
		}

		// add optional parameters
		StringBuilder xmlSB = new StringBuilder();
		// Collects the full body that is sent, password included, while xmlSB holds everything
		// from part 1 on so the reported copy can omit the password.
		StringBuilder urlEncodedSB = new StringBuilder();

		// Both lookups use the MSISDN prefix; the request is sent only when both return non-empty
		// values.
		String countryISO = CarrierTable.getCountryByIccPrefix( msisdn);
		String language = CarrierTable.getLanguageByIccPrefix( msisdn);

		if (!TextUtils.isEmpty( countryISO) && !TextUtils.isEmpty( language)) {

			urlEncodedSB.append( REGISTER_XML_PARTS[0]);
			// The PIN code fills the password element; without one the element stays empty.
			if (!TextUtils.isEmpty( pinCode)) {
				urlEncodedSB.append( escapeXml( pinCode));
			}

			xmlSB.append( REGISTER_XML_PARTS[1]);
			xmlSB.append( escapeXml( msisdn));
			xmlSB.append( REGISTER_XML_PARTS[2]);
			xmlSB.append( countryISO);
			xmlSB.append( REGISTER_XML_PARTS[3]);
			if (!TextUtils.isEmpty( emailAddress)) {
				xmlSB.append( REGISTER_XML_PARTS[4]);
				xmlSB.append( escapeXml( emailAddress));
				xmlSB.append( REGISTER_XML_PARTS[5]);
			}

			xmlSB.append( REGISTER_XML_PARTS[6]);
			xmlSB.append( language);
			xmlSB.append( REGISTER_XML_PARTS[7]);
			
			urlEncodedSB.append( xmlSB.toString());

			request.method = HttpMethod.POST;
			String xml;
			try {
				// the reported XML leaves out the password
				xml = REGISTER_XML_PARTS[0] + xmlSB.toString();
				request.entity = new StringEntity( urlEncodedSB.toString(), NetworkUtils.charset);
			} catch( UnsupportedEncodingException e) {
				onCompletion.onError( new IdentityException( 1342177280, 15));
				return;
			}
			request.headers = headers;
			request.responseHandler = new RegisterTokenCallback( this, onCompletion);
			
			AnalyticsUtils.reportNetworkCall( "registerVodafone", xml, ServiceTag.VF_HAP, request);

			app.getNetworkManager().enqueueService( request);
		} else {
			onCompletion.onError( new IdentityException( 1342177280, 16));
		}
	}

	/**
	 * Sends the OpCo account creation request for an MSISDN under the same route rules as
	 * registerVodafone; RegisterOpCoCallback reports the outcome. Errors carry second value 1 when
	 * no route applies, 16 when no country matches the MSISDN prefix, and 15 when encoding fails.
	 */
	@Override
	public void registerOpCo(final String msisdn, final String securityToken, final OpCoRegistrationListener onCompletion) {
		
		CloudApplication app = CloudApplication.getInstance();
		final SettingsStore store = app.getPreferences();

		HeaderList headers = createRequestHeaders( msisdn, "application/xml", "createOpcoAccount");

		NetworkRequest request = new NetworkRequest();

		if (app.getNetworkStateManager().isMobileNetwork() && CarrierTable.hasCarrierForTenantId(SimInfo.getCurrentSimOperator())) {
			// mobile registration
			request.url = store.getVodafoneOpcoRegistration3gUrl();
		} else if (!TextUtils.isEmpty(securityToken)) {
			// Wi-Fi registration
			request.url = store.getVodafoneOpcoRegistrationWifiUrl();
		} else {
			onCompletion.onOpCoRegistrationError( new IdentityException( 1342177280, 1));
			return;
		}

		// add optional security token
		if (!TextUtils.isEmpty( securityToken)) {
			// optional security token header
			headers.addHeaders( "vf-gig-security-token-type", "PIN", "vf-gig-security-token-value", securityToken);
		}

		// The country only decides whether the request is sent; the body carries just the MSISDN.
		String countryISO = CarrierTable.getCountryByIccPrefix( msisdn);

		if (!TextUtils.isEmpty( countryISO)) {

			StringBuilder xml = new StringBuilder( OPCO_XML_PARTS[0]);
			xml.append( escapeXml( msisdn));
			xml.append( OPCO_XML_PARTS[1]);

			request.method = HttpMethod.POST;
			String xmlStr;
			try {
				xmlStr = xml.toString();
				request.entity = new StringEntity( xmlStr, NetworkUtils.charset);
				
			} catch (UnsupportedEncodingException e) {
				onCompletion.onOpCoRegistrationError( new IdentityException( 1342177280, 15));
				return;
			}
			request.headers = headers;
			request.responseHandler = new RegisterOpCoCallback( this, onCompletion);

			AnalyticsUtils.reportNetworkCall( "registerOpCo", xmlStr, ServiceTag.VF_HAP, request);

			app.getNetworkManager().enqueueService( request);

		} else {
			onCompletion.onOpCoRegistrationError( new IdentityException( 1342177280, 16));
		}
	}

	/**
	 * Sends a form-encoded login; an empty password selects the implicit flow, named loginImplicit
	 * in the service-id header. The implicit flow works only over the mobile route, so elsewhere
	 * an empty password fails at once with second value 2. LoginTokenCallback extracts the
	 * identity token from the XML reply.
	 */
	@Override
	public void login(final String identifier, final String password, final String targetOpCo, final LoginListener onCompletion) {

		CloudApplication app = CloudApplication.getInstance();
		boolean implicitFlow = TextUtils.isEmpty( password);

		final SettingsStore store = app.getPreferences();

		HeaderList headers = createRequestHeaders( identifier, "application/x-www-form-urlencoded", 
				(implicitFlow ? "loginImplicit" : "loginExplicit"));

		RequestParams urlEncoded = new RequestParams();

		urlEncoded.put( "channel", "MOBILE");
		urlEncoded.put( "opco", targetOpCo);
		urlEncoded.put( "service", "CONTENTBACKUP");
		urlEncoded.put( "username", identifier);

		// reported data is taken before the password is added
		String urlEncodedData = urlEncoded.toString();

		NetworkRequest request = new NetworkRequest();

		if (app.getNetworkStateManager().isMobileNetwork() && CarrierTable.hasCarrierForTenantId(SimInfo.getCurrentSimOperator())) {
			// mobile login
			request.url = store.getVodafoneLogin3gUrl();
			// On the mobile route a password parameter is sent only in the explicit flow; an
			// implicit request carries none.
			if (!implicitFlow) {
				urlEncoded.put( "password", password);
			}

		} else if (!implicitFlow) {
			// Wi-Fi login
			request.url = store.getVodafoneLoginWifiUrl();
			// This branch is reached only with a non-empty password, so it is always added here.
			urlEncoded.put( "password", password);
		} else {
			onCompletion.onError( new IdentityException( 1342177280, 2));
			return;
		}

		request.method = HttpMethod.POST;
		request.params = urlEncoded;
		request.headers = headers;
		request.responseHandler = new LoginTokenCallback( this, onCompletion);

		AnalyticsUtils.reportNetworkCall( "loginVodafone", urlEncodedData, ServiceTag.VF_HAP, request);

		app.getNetworkManager().enqueueService( request);
	}

	@Override
	public void loginOneStep(final String identifier, final String password, final String targetOpCo,
			final TokenListener onCompletion) {
		RuntimeException e = new RuntimeException( "AuthenticationImplementationVodafone: 1-step login call not implemented here!");
		AppLogger.error( null, e);
		throw e;
	}

	@Override
	public void loginWithToken(final String identifier, final String token, final TokenListener onCompletion) {
		RuntimeException e = new RuntimeException( "AuthenticationImplementationVodafone: Login w/ token call not implemented here!");
		AppLogger.error( null, e);
		throw e;
	}

	@Override
	public void relogin(final TokenListener onCompletion) {
		RuntimeException e = new RuntimeException( "AuthenticationImplementationVodafone: Relogin call not implemented here!");
		AppLogger.error( null, e);
		throw e;
	}

	/**
	 * Requests a new password: the MSISDN goes in the XML body and in the identity header, while
	 * the e-mail is URL-encoded into the chosen URL template, so user@host becomes user%40host.
	 * ResetPasswordCallback reports the MSISDN or e-mail the service returns. Errors carry second
	 * value 1 with no usable route and 15 when encoding fails.
	 */
	@Override
	public void resetPassword(final String msisdn, final String email, final String securityToken, final ResetPasswordListener onCompletion) {

		CloudApplication app = CloudApplication.getInstance();
		final SettingsStore store = app.getPreferences();

		HeaderList headers = createRequestHeaders( msisdn, "application/xml", "generatePassword");

		NetworkRequest request = new NetworkRequest();

		// The stored URLs are format templates; the URL-encoded account id (email) fills the placeholder.
		if (app.getNetworkStateManager().isMobileNetwork() && CarrierTable.hasCarrierForTenantId(SimInfo.getCurrentSimOperator())) {
			// mobile request
			request.url = String.format( store.getVodafoneResetPassword3gUrl(), Uri.encode( email));
		} else if (!TextUtils.isEmpty(securityToken)) {
			// Wi-Fi request
			request.url = String.format( store.getVodafoneResetPasswordWifiUrl(), Uri.encode( email));
		} else {
			onCompletion.onResetPasswordError( new IdentityException( 1342177280, 1));
			return;
		}

		// add Security token
		if (!TextUtils.isEmpty( securityToken)) {
			// optional security token header
			headers.addHeaders( "vf-gig-security-token-type", "PIN", "vf-gig-security-token-value", securityToken);
		}

		// Escaping keeps characters such as & in the MSISDN from breaking the body.
		String xml = RESET_PASSWORD_XML_PARTS[0] + escapeXml( msisdn) + RESET_PASSWORD_XML_PARTS[1];

		request.method = HttpMethod.POST;
		try {
			request.entity = new StringEntity( xml, NetworkUtils.charset);
		} catch (UnsupportedEncodingException e) {
			onCompletion.onResetPasswordError( new IdentityException( 1342177280, 15));
			return;
		}
		request.headers = headers;
		request.responseHandler = new ResetPasswordCallback( this, onCompletion);

		AnalyticsUtils.reportNetworkCall( "resetPassword", xml, ServiceTag.VF_HAP, request);

		app.getNetworkManager().enqueueService( request);
	}

	@Override
	public void setEmail(final String msisdn, final String email, final SetEmailListener onCompletion) {
		RuntimeException e = new RuntimeException( "AuthenticationImplementationVodafone: SetEmail call not implemented here!");
		AppLogger.error( null, e);
		throw e;
	}

	/**
	 * Reads the installed versionName from the package manager; if the package lookup fails it
	 * falls back to the fixed text 2.x.
	 */
	private String getAppVersion() {

		try
		{
			String package_name = CloudApplication.getInstance().getPackageName();
			PackageInfo info = CloudApplication.getInstance().getPackageManager().getPackageInfo(package_name, 0);

			return info.versionName;
		}
		catch (PackageManager.NameNotFoundException ex)
		{

		}
		return "2.x";
	}
	
	/**
	 * Builds the header set each request uses; a fresh random UUID and the current timestamp give
	 * every call its own reference id and timestamp. The identifier always goes out with ci-type
	 * MSISDN, and Authorization carries the stored basic-auth value. For versionName 3.1 the
	 * application id is Cloud 3.1, and the identity id joins the user agent and the Android
	 * release with a slash.
	 */
	private HeaderList createRequestHeaders( String identifier, String contentType, String serviceId) {

		String referenceId = UUID.randomUUID().toString();
		String timestampUTC = DateUtils2.currentIsoTimestamp();

		String appId = TextUtils.concat( "Cloud", " ", getAppVersion()).toString();
		String serviceVersion = "1.0";
		String identityId = TextUtils.concat( NetworkUtils.userAgent, "/", Build.VERSION.RELEASE).toString();

		String basicAuth = CloudApplication.getInstance().getPreferences().getVodafoneBasicAuth();
		// Fixed text, independent of the installed version.
		String auditPartnerId = TextUtils.concat( "Cloud", " ", "2.x Client").toString();

		return new HeaderList(
				"Accept-Encoding", "gzip,deflate",
				"Accept", "application/xml",
				"Content-Type", contentType,
				"vf-gig-ti-application-id", appId,
				"vf-gig-ti-service-id", serviceId,
				"vf-gig-ti-service-version", serviceVersion,
				"vf-gig-ti-timestamp", timestampUTC,
				"vf-gig-ti-reference-id", referenceId,
				"vf-gig-ti-identity-id", identityId,
				"vf-gig-ci-type", "MSISDN",
				"vf-gig-ci-identifier", identifier,
				"x-vf-audit-partner-id", auditPartnerId,
				"Authorization", basicAuth,
				"connection", "close"
				);
	}

	/**
	 * Turns a failed request into one LoginListener.onError call, checked in this order. Error XML
	 * in the response comes first, then an HTTP status kept as the second value with first value
	 * 1073741824. Next an IdentityException passes through unchanged, then an unknown host maps to
	 * a fixed code, and finally a generic exception with both values 0. Used by LoginTokenCallback
	 * and RegisterTokenCallback, which also route their own parse failures here.
	 */
	static void handleError(final Throwable error, final String response, final LoginListener listener) {

		// Error XML wins over the exception, so a failure raised in onSuccess on an error body
		// still reports the service's code.
		if (!TextUtils.isEmpty( response)) {
			IdentityException detail = parseErrorXml( response);
			if (detail != null) {
				listener.onError( detail);
				return;
			}
		}

		if (error instanceof HttpResponseException) {
			HttpResponseException htErr = (HttpResponseException) error;
			IdentityException detail = new IdentityException( 1073741824, htErr.getStatusCode());
			listener.onError( detail);
			return;
		}
		if (error instanceof IdentityException) {
			IdentityException idErr = (IdentityException)error;
			listener.onError( idErr);
			return;
		} else if(error instanceof UnknownHostException ) {
			IdentityException idErr = new IdentityException( 1342177280, 1024);
			listener.onError( idErr);
			return;
		}
		// the generic error
		listener.onError( new IdentityException( 0, 0));
	}

	/**
	 * Scans an error body for the text of a code element inside error, which buildServiceError
	 * turns into an exception. It also looks for a SOAP-style envelope/body/fault/faultcode text,
	 * which yields a fixed exception whatever it contains. Element names are lower-cased so
	 * matching ignores case, and the first hit ends the scan. Returns null when neither path
	 * appears or the XML cannot be parsed, which callers take as no detail.
	 */
	static IdentityException parseErrorXml( String xmlError) {
		IdentityException result = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware( true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader( xmlError));

			StringBuilder node = new StringBuilder();
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					final String name = xpp.getName().toLowerCase();
					node.append( name);
					node.append( ".");
				} else if (eventType == XmlPullParser.END_TAG) {
					final String name = xpp.getName();
					// Only the name's length matters here, so deleting by the original-case name
					// still removes the lower-cased text appended above.
					node.delete( node.length()-name.length()-1, node.length());
				} else if (eventType == XmlPullParser.TEXT) {
					String nodePath = node.toString();
					if (nodePath.equals( "error.code.")) {
						result = buildServiceError( xpp.getText());
						break;
					} else if (nodePath.equals( "envelope.body.fault.faultcode.")) {
						result = new IdentityException( 805306368, 0);
						break;
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e1) {
		}

		return result;
	}

	/**
	 * Splits a service error code into a domain and a code. A POL marker sets domain 268435456 and
	 * an SVC marker sets 536870912, each keeping the text after its last occurrence; with both,
	 * the SVC check runs second and wins. Anything up to the first pipe is then dropped. Example:
	 * pol|42 upper-cases to POL|42, the text after POL is |42, and the pipe cut leaves 42 in
	 * domain 268435456. Empty input returns null.
	 */
	private static IdentityException buildServiceError(String serviceError) {
		IdentityException result = null;
		if (!TextUtils.isEmpty( serviceError)) {
			int errorDomain = 805306368;

			// Only a marker match switches to the upper-cased text; without a marker the original
			// case is kept.
			String serviceErrorUp = serviceError.toUpperCase();
			int searchPos = serviceErrorUp.lastIndexOf( "POL");
			if (-1 < searchPos) {
				searchPos += 3;
				errorDomain = 268435456;
				serviceError = serviceErrorUp.substring( searchPos);
			}
			searchPos = serviceErrorUp.lastIndexOf( "SVC");
			if (-1 < searchPos) {
				searchPos += 3;
				errorDomain = 536870912;
				serviceError = serviceErrorUp.substring( searchPos);
			}

			searchPos = serviceError.indexOf( '|');
			if (-1 < searchPos) {
				serviceError = serviceError.substring( searchPos+1);
			}

			result = new IdentityException( errorDomain, serviceError);
		}
		return result;
	}

	// escapes user-supplied values before they are embedded into XML bodies
	private static String escapeXml(String value) {
		// TextUtils.htmlEncode replaces characters such as &, <, > and quotes with entities, so
		// a&b becomes a&amp;b; null is returned as null.
		return value == null ? null : TextUtils.htmlEncode( value);
	}
}
