/*
 * Handles the login response: a pull parser walks the XML body, tracking the path of open
 * elements, and hands the text of the token element inside session to the LoginListener. Parse
 * errors, I/O errors and a body with no non-empty token each become an IdentityException routed
 * through onFailure, which logs and defers to the shared handleError so that error XML in the body
 * takes precedence.
 */
package com.ixvoza.cloud.service.auth;

import android.text.TextUtils;

import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class LoginTokenCallback extends TimedResponseHandler {

	final VodafoneAuthentication auth;

	private LoginListener listener = null;

	//-----------------------------------------------
	//	Constructor
	//-----------------------------------------------

	public LoginTokenCallback(VodafoneAuthentication auth, LoginListener onCompletion) {
		this.auth = auth;
		this.listener = onCompletion;
	}

	//-----------------------------------------------
	//	Response callbacks
	//-----------------------------------------------

	@Override
	public void onSuccess(String response) {

		// extract authentication token from result
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware( true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader( response));

			// Holds the dotted path of open elements; for a token element inside session it reads
			// session.token. when the token's text arrives.
			StringBuilder node = new StringBuilder();
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					node.append( xpp.getName()).append( ".");
				} else if (eventType == XmlPullParser.END_TAG) {
					String name = xpp.getName();
					// Drops the closing element's name and its dot from the end, which relies on
					// tags being properly nested.
					node.delete( node.length()-name.length()-1, node.length());
				} else if (eventType == XmlPullParser.TEXT) {
					String nodePath = node.toString();
					if (nodePath.equals( "session.token.")) {
						// extract the identity token from the XML data
						String identityToken = xpp.getText();
						if (!TextUtils.isEmpty( identityToken)) {
							listener.onSuccess( identityToken, false);
							// Returning here skips both the rest of the parse and the fallback
							// failure below.
							return;
						}
					}
				}
				eventType = xpp.next();
			}
		} catch(final XmlPullParserException e) {
			onFailure( new IdentityException( 1342177280, 512), response);
			return;
		} catch(final IOException e) {
			onFailure( new IdentityException( 1342177280, 768), response);
			return;
		}
		// Reached when the document ends without a non-empty token.
		onFailure( new IdentityException( 1342177280, 256), response);
	}

	@Override
	public void onFailure(Throwable error, String response) {

		String logMsg = "Login token retrieval failed, " + error.getMessage() + " - " + response;
		AppLogger.warn( logMsg);

		VodafoneAuthentication.handleError( error, response, listener);
	}
}
