/*
 * Handles the reply to the global config request. The reply is first parsed as settings into the
 * preferences, then read again as XML for carrier elements, and each carrier is upserted into the
 * carrier table. When both parses succeed the listener gets onConfigStart, which moves the chain
 * on. An error from either parse, or a failed request, is wrapped in a ConfigException and
 * reported through onConfigFailed.
 */
package com.ixvoza.cloud.service.config;

import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.CursorUtils;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class GlobalConfigCallback extends TimedResponseHandler {
    private ConfigListener listener = null;
    final ConfigFetcher fetcher;

    public GlobalConfigCallback(ConfigFetcher fetcher, ConfigListener listener) {
        super();
        this.fetcher = fetcher;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response) {
        // Settings are parsed first; if that fails, the carrier table is not touched.
        Throwable ex = CloudApplication.getInstance().getPreferences().parseConfigString(response);
        if (null != ex) {
            onFailure(ex, null);
        } else {
            // The carrier parse result is assigned to ex here, so a non-null value is the error to
            // report.
            if (null == (ex = parseCarrierXml(response))) {
                listener.onConfigStart();
            } else {
                onFailure(ex, null);
            }
        }
    }

    @Override
    public void onFailure(Throwable cause, String message) {
        ConfigException ex = new ConfigException(cause);
        listener.onConfigFailed(ex);
    }

    private Throwable parseCarrierXml(String xml) {
        StringReader xmlReader = null;
        try {
            // Rows are upserted one by one while tags are read, so an XML error midway leaves the
            // carriers read before it stored.
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            xmlReader = new StringReader(xml);
            parser.setInput(xmlReader);

            int eventType = parser.getEventType();

            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        String element = parser.getName();
                        // The tag name matches in any case, but attribute names must match
                        // exactly; a missing attribute gives null to upsertCarrier.
                        if (element.equalsIgnoreCase("carrier")) {
                            // push record
                            String name = parser.getAttributeValue(null, "Name");
                            String country = parser.getAttributeValue(null, "country");
                            String icc = parser.getAttributeValue(null, "ICC");
                            String opco = parser.getAttributeValue(null, "OpCo");
                            String tenant = parser.getAttributeValue(null, "tenantId");
                            String language = parser.getAttributeValue(null, "language");

                            CarrierTable.upsertCarrier(db, name, country, icc, opco, tenant, language);
						}

					// The carrier case falls through to here, which has no effect because default
					// does nothing.
					default: // do nothing
					}
				// Advances to the next parser event; the loop stops at END_DOCUMENT.
				eventType = parser.next();
			}

        } catch (XmlPullParserException e) {
            // The exception is returned, not thrown, so onSuccess can send it to onFailure.
            return e;
        } catch (IOException e) {
            return e;
        } finally {
            // The reader is closed on every path, including the early returns.
            CursorUtils.closeQuietly(xmlReader);
        }
        return null;
    }
}
