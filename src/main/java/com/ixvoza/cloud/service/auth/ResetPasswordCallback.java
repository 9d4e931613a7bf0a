/*
 * Handles the password-reset response: a pull parser tracks the dotted path of open elements and
 * reports the first non-empty MSISDN or e-mail address it meets, flagging which kind was found.
 * Parse and I/O exceptions go to onFailure as they are, and a body holding neither value becomes
 * an IdentityException. onFailure logs, prefers an error parsed from the response XML, and
 * otherwise wraps whatever Throwable it received.
 */
package com.ixvoza.cloud.service.auth;

import android.text.TextUtils;

import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ResetPasswordCallback extends TimedResponseHandler {

	final VodafoneAuthentication auth;

    private ResetPasswordListener listener = null;

	//-----------------------------------------------
	//	Constructor
	//-----------------------------------------------

	public ResetPasswordCallback(VodafoneAuthentication auth, ResetPasswordListener onCompletion) {
		this.auth = auth;
		this.listener = onCompletion;
	}
	
	//-----------------------------------------------
	//	Response callbacks
	//-----------------------------------------------

	@Override
	public void onSuccess(Header[] headers, String response) {

		// extract MSISDN or e-mail address from result
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware( true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader( response));

			// Same path technique as the login callback: an msisdn element nested in msisdn,
			// msisdns and individual reads individual.msisdns.msisdn.msisdn. when its text
			// arrives.
			StringBuilder node = new StringBuilder();
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					node.append( xpp.getName()).append( ".");
				} else if (eventType == XmlPullParser.END_TAG) {
					String name = xpp.getName();
					node.delete( node.length()-name.length()-1, node.length());
				} else if (eventType == XmlPullParser.TEXT) {
					String nodePath = node.toString();
					// The first match in document order wins, so an MSISDN listed before an e-mail
					// is the one reported.
					if (nodePath.equals( "individual.msisdns.msisdn.msisdn.")) {
						// extract the MSISDN from the XML data
						String msisdn = xpp.getText();
						if (!TextUtils.isEmpty( msisdn)) {
							// true tells the listener the identifier is an MSISDN; the e-mail
							// branch passes false.
							listener.onSuccess( true, msisdn);
							return;
						}
					} else if (nodePath.equals( "individual.emails.email.address.")) {
						// alternatively an e-mail account has been returned as a parameter
						String email = xpp.getText();
						if (!TextUtils.isEmpty( email)) {
							listener.onSuccess( false, email);
							return;
						}
					}
				}
				eventType = xpp.next();
			}
		} catch(final XmlPullParserException e) {
			onFailure( e, response);
			return;
		} catch(final IOException e) {
			onFailure( e, response);
			return;
		}
		// Reached only when the whole document held neither a non-empty MSISDN nor a non-empty
		// e-mail address.
		onFailure( new IdentityException( 1342177280, 1280), response);
	}

	@Override
	public void onFailure(Throwable error, String response) {

		String logMsg = "Reset password failed, " + error.getMessage() + " - " + response;
		AppLogger.warn( logMsg);

		if (!TextUtils.isEmpty( response)) {
			IdentityException detail = VodafoneAuthentication.parseErrorXml( response);
			if (detail != null) {
				// An error occurred.
				listener.onResetPasswordError( detail);
				return;
			}
		}

		// Wraps the original throwable, so a parse exception raised in onSuccess surfaces here
		// too.
		IdentityException singleResponse = new IdentityException( error);
		listener.onResetPasswordError( singleResponse);
	}
}
