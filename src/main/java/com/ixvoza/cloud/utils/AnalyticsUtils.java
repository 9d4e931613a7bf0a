/*
 * Builds security-library events (SecEvent) for outgoing network calls and for app analytics
 * events, and adds trace headers to outgoing requests. For a network call, reportNetworkCall
 * creates a request event from the NetworkRequest, copies its headers except credential headers,
 * stores the event on the request's TimedResponseHandler, and then adds trace headers that include
 * the event's transaction id. addResponseHeaders later copies response headers and the status code
 * onto an event and logs it through SecLib. The tracking methods turn key/value varargs into a
 * map, set context or use case on the AnalyticsEvent passed in, send it, and then clear those
 * fields. The getEvent methods set category and use case on static AnalyticsEvent constants
 * according to the calling activity.
 */
package com.ixvoza.cloud.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.a.a.a.g;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.service.network.HeaderList;
import com.ixvoza.cloud.service.network.NetworkRequest;
import com.ixvoza.cloud.ui.backup.BackupHistoryActivity;
import com.ixvoza.cloud.ui.files.PhotoShowFullScreenActivity;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.music.MusicAlbumActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosViewPagerActivity;
import com.ixvoza.cloud.ui.media.videos.VideosActivity;
import com.ixvoza.lib.sec.SecEvent;
import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.lib.sec.util.NetworkInfoUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/*
 * Helpers for building and sending analytics events and for adding
 * trace headers to network calls.
 */

public class AnalyticsUtils {

    /**
     * Copies request headers onto the event, skipping the two credential headers and any header
     * whose value is null; nothing happens when either argument is null.
     */
    public static void addRequestHeaders(final SecEvent session, Header[] headers) {

        if(headers != null && session != null) {
            for (Header header : headers) {
                String key = header.getName();

                //Headers carrying credentials are not passed on:
                if (key.equals("Authorization") ||
                        key.equals("vf-gig-security-token-value")) {
                    continue;
                }

                String val = header.getValue();

                if (key != null && val != null) {
                    session.addRequestHeader(key,val);
                }
            }
        }
    }

    /**
     * Only requests whose response handler is a TimedResponseHandler get an event; with any other
     * handler, or none, the request gets neither an event nor trace headers.
     */
    @SuppressWarnings("resource")
	public static void reportNetworkCall(String httpMethod,
								   String eventName,
								   ServiceTag serviceTag,
								   NetworkRequest callSettings) {

    	g handler = callSettings.responseHandler;

		if (handler != null
				&& handler instanceof TimedResponseHandler) {
			TimedResponseHandler timedHandler = (TimedResponseHandler) handler;
			// A null url becomes "unknown", which parses as a relative URI with no scheme, so the
			// scheme argument below also falls back to "unknown".
			String url = orDefault(callSettings.url, "unknown");

			try {
				URI uri = new URI(url);
				// A missing service tag or request method is reported as "unknown" rather than
				// failing.
				SecEvent session = SecEvent.createRequestEvent(httpMethod,
							(serviceTag != null) ? serviceTag.toString() : "unknown",
							orDefault(uri.getScheme(),"unknown"),
							url,
							(callSettings.method != null) ? callSettings.method.name() : "unknown",
							eventName);

				HeaderList headers = callSettings.headers;

				if (headers != null) {
					addRequestHeaders(session,
							headers.toHeaderArray());
				}

				// Trace headers are added only after the event exists, because the transaction id
				// they carry comes from this event.
				timedHandler.setSession(session);
				addTraceHeaders(callSettings, session.getTransactionId(), serviceTag);
			} catch (URISyntaxException | MalformedURLException e) {
				// If the URL cannot be parsed, the handler's session is cleared and no trace
				// headers are added, so the call is sent without them.
				timedHandler.setSession(null);
			}
		}

	}

	/**
	 * Returns the string itself, or def when it is null; for example, orDefault(null, "unknown")
	 * gives "unknown".
	 */
	private static String orDefault(String string,
									String def) {

		String val =
		(string != null) ? string : def;

		return val;
	}

	/**
	 * Headers are added to the request's own HeaderList, so a request without one gets no trace
	 * headers at all.
	 */
	private static void addTraceHeaders(NetworkRequest callSettings, String transactionId, ServiceTag serviceTag) {

		HeaderList headers = callSettings.headers;
		if (headers == null) {
			return;
		}
		CloudApplication application = CloudApplication.getInstance();
		final String sourceVal = "android";

		try {
			PackageManager packageManager = application.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
			// For example, versionName "2.1" and versionCode 45 give a version value of "2.1[45]";
			// the source value is "android:" followed by the package name.
			final String sourceApplicationVal = sourceVal + ":" + packageInfo.packageName;
			final String sourceApplicationVersionVal = packageInfo.versionName + "[" + packageInfo.versionCode + "]";
			headers.addHeader("x-vf-trace-source", sourceApplicationVal);
			headers.addHeader("x-vf-trace-source-version", sourceApplicationVersionVal);
		} catch (PackageManager.NameNotFoundException nameNotFoundException) {
			// Without package info no valid trace headers can be provided
			return;
		}

		final String subjectIdVal = buildSubjectId(application);
		headers.addHeader("x-vf-trace-subject-id", subjectIdVal);

		final String subjectRegionVal = getRegionCode(application);
		headers.addHeader("x-vf-trace-subject-region", subjectRegionVal);

		// The bearer header is added only when a non-empty description comes back.
		final String networkBearerVal = NetworkInfoUtils.describeNetwork(application);
		if (!TextUtils.isEmpty(networkBearerVal)) {
			headers.addHeader("x-vf-trace-network-bearer", networkBearerVal);
		}

		// The transaction id is sent under one of two header names, chosen by the service tag; an
		// empty id adds neither.
		if (!TextUtils.isEmpty(transactionId)) {
			if (shouldUseTxHeader(serviceTag)) {
				headers.addHeader("x-tx-id", transactionId);
			} else {
				headers.addHeader("x-vf-trace-transaction-id", transactionId);
			}

		}

	}

	/**
	 * True for every tag except the four listed, including a null tag, so unknown services get
	 * "x-tx-id".
	 */
	private static boolean shouldUseTxHeader(ServiceTag serviceTag) {
		return serviceTag != ServiceTag.VF_CONFIG_SERVER &&
				serviceTag != ServiceTag.VF_HAP && serviceTag != ServiceTag.VF_LIFECYCLE && serviceTag != ServiceTag.VF_PROXY;
	}

	/**
	 * Returns the first three characters of the stored MCC/MNC string; "26202" gives "262", while
	 * null or any string of three characters or fewer, such as "262", gives "XX".
	 */
	public static String getRegionCode(CloudApplication application) {
		String mccmnc = application.getPreferences().getMccMnc();
		if (mccmnc == null || mccmnc.length() <= 3) {
			return "XX";
		}
		return mccmnc.substring(0,3);
	}

	/**
	 * User id "42" with crid "abc" gives "vfcloud-userid:42,crid:abc"; only "42" gives
	 * "vfcloud-userid:42"; only "abc" gives "crid:abc"; neither gives "NO_USER".
	 */
	private static String buildSubjectId(CloudApplication application) {
		String vfCloudUserId;
		String cridId;

		SettingsStore settings = application.getPreferences();
		vfCloudUserId = settings.getUserId();

		if (!TextUtils.isEmpty(vfCloudUserId)) {
			vfCloudUserId = "vfcloud-userid:" + vfCloudUserId;

			cridId = settings.getUserCrid();
			if (!TextUtils.isEmpty(cridId)) {
				vfCloudUserId = vfCloudUserId + ",crid:" + cridId;
			}
		} else {
			cridId = settings.getUserCrid();
			if (TextUtils.isEmpty(cridId)) {
				vfCloudUserId = "NO_USER";
			} else {
				vfCloudUserId = "crid:" + cridId;
			}
		}

		return vfCloudUserId;
	}
    
	/**
	 * Does nothing unless both response and session are given; the event is logged even when the
	 * response has no status line, in which case no status code is recorded.
	 */
	@SuppressWarnings("resource")
	public static void addResponseHeaders(SecEvent session,
								   long callTime,
								   HttpResponse response) {

		if(response != null
				&& session != null) {
			Header[] headers = response.getAllHeaders();

			if(headers != null) {
				for (Header header : headers) {
					String key = header.getName();
					
					//Headers carrying session tokens are not passed on:
					if (key.equals("Set-Cookie") ||
						key.equals("x-vf-sso-auth-token") ) {

						continue;
					}

					String val = header.getValue();

					if(key != null && val != null) {
						session.addResponseHeader(header.getName(),
								header.getValue());
					}
				}
			}

			StatusLine statusLine =
			response.getStatusLine();

			if(statusLine != null) {

				// callTime is passed through unchanged alongside the status code.
				session.recordResponse(statusLine.getStatusCode(),
										callTime);
			}

			if(session != null) {

				SecLib.logEvent(session);
			}
		}

		return;
	}

	/**
	 * The payload is attached only when the event builds a SecEvent; a null result is returned to
	 * the caller as is.
	 */
	public static SecEvent buildEvent(AnalyticsEvent event, Map params) {
		SecEvent creatingEvent = event.buildEvent();
		if( creatingEvent != null ) {
			event.addPayload(creatingEvent, params);
		}
		return creatingEvent;
	}

    /**
     * Writes category and use case onto the static MOB20020 constant and returns it, so the values
     * stay set for every later user of that constant until overwritten.
     */
    public static AnalyticsEvent getEvent20020(Activity activity){
        if(activity instanceof BackupHistoryActivity){
            AnalyticsEvent.MOB20020.category = "backup-history";
            AnalyticsEvent.MOB20020.useCase = "Backup History";
        } else {
            AnalyticsEvent.MOB20020.category = "cloud-files";
            AnalyticsEvent.MOB20020.useCase = "Cloud files";
        }
        return AnalyticsEvent.MOB20020;
    }
    /**
     * Any activity outside the photo, video and music screens, including null, maps to
     * "all-files".
     */
    public static String getEventCategory(Activity activity){
        if(activity instanceof PhotosActivity || activity instanceof PhotosViewPagerActivity|| activity instanceof PhotoShowFullScreenActivity){
            return "photos";
        }
       else if (activity instanceof VideosActivity){
            return "videos";
        }
       else if (activity instanceof MusicActivity || activity instanceof  MusicAlbumActivity){
            return "music";
        }
        else{
            return "all-files";
        }

    }
	/**
	 * Unlike getEventCategory, this returns null for activities outside the photo, video and music
	 * screens.
	 */
	public static String getFileTypeLabel(Activity activity) {
		if(activity instanceof PhotosActivity || activity instanceof PhotosViewPagerActivity|| activity instanceof PhotoShowFullScreenActivity){
			return "cloud photo files";
		}
		else if (activity instanceof VideosActivity){
			return "cloud video files";
		}
		else if (activity instanceof MusicActivity || activity instanceof  MusicAlbumActivity){
			return "cloud music files";
		}
		else{
			return null;
		}

	}
    /**
     * Chooses by MIME type prefix; "image/png" gives "photos", while null or any other prefix
     * gives "all-files".
     */
    public static String getCategoryFromMimeType(String mimeType){
        if(mimeType !=null){
            if(mimeType.startsWith("image")){
                return "photos";
            }
            else if (mimeType.startsWith("audio")){
                return "music";
            }
            else if (mimeType.startsWith("video")){
                return "videos";
            }
            else{
                return "all-files";
            }
        }
        return "all-files";

    }

    /**
     * Same backup-history or cloud-files choice as getEvent20020, applied to MOB20030.
     */
    public static AnalyticsEvent getEvent20030(Activity activity){
        if(activity instanceof BackupHistoryActivity){
            AnalyticsEvent.MOB20030.category = "backup-history";
            AnalyticsEvent.MOB20030.useCase = "Backup History";
        } else {
            AnalyticsEvent.MOB20030.category = "cloud-files";
            AnalyticsEvent.MOB20030.useCase = "Cloud files";
        }
        return AnalyticsEvent.MOB20030;
    }

    public static AnalyticsEvent getEvent20040(Activity activity){
        if(activity instanceof BackupHistoryActivity){
            AnalyticsEvent.MOB20040.category = "backup-history";
            AnalyticsEvent.MOB20040.useCase = "Backup History";
        } else {
            AnalyticsEvent.MOB20040.category = "cloud-files";
            AnalyticsEvent.MOB20040.useCase = "Cloud files";
        }
        return AnalyticsEvent.MOB20040;
    }
    public static AnalyticsEvent getEvent20050(Activity activity){
        if(activity instanceof BackupHistoryActivity){
            AnalyticsEvent.MOB20050.category = "backup-history";
            AnalyticsEvent.MOB20050.useCase = "Backup History";
        } else {
            AnalyticsEvent.MOB20050.category = "cloud-files";
            AnalyticsEvent.MOB20050.useCase = "Cloud files";
        }
        return AnalyticsEvent.MOB20050;
    }
    public static AnalyticsEvent getEvent20060(Activity activity){
        if(activity instanceof BackupHistoryActivity){
            AnalyticsEvent.MOB20060.category = "backup-history";
            AnalyticsEvent.MOB20060.useCase = "Backup History";
        } else {
            AnalyticsEvent.MOB20060.category = "cloud-files";
            AnalyticsEvent.MOB20060.useCase = "Cloud files";
        }
        return AnalyticsEvent.MOB20060;
    }
    public static AnalyticsEvent getEvent20070(Activity activity){
        if(activity instanceof BackupHistoryActivity){
            AnalyticsEvent.MOB20070.category = "backup-history";
            AnalyticsEvent.MOB20070.useCase = "Backup History";
        } else {
            AnalyticsEvent.MOB20070.category = "cloud-files";
            AnalyticsEvent.MOB20070.useCase = "Cloud files";
        }
        return AnalyticsEvent.MOB20070;
    }
    public static AnalyticsEvent getEvent20080(Activity activity){
        if(activity instanceof BackupHistoryActivity){
            AnalyticsEvent.MOB20080.category = "backup-history";
            AnalyticsEvent.MOB20080.useCase = "Backup History";
        } else {
            AnalyticsEvent.MOB20080.category = "cloud-files";
            AnalyticsEvent.MOB20080.useCase = "Cloud files";
        }
        return AnalyticsEvent.MOB20080;
    }


    /**
     * Case-sensitive match against the three screen names; null gives false.
     */
    public static boolean isTrackedScreen(String screen) {
        return screen != null && (screen.equals("authenticated") || screen.equals("app-screen") || screen.equals("sliding menu"));
    }

    /**
     * Nothing is logged when buildEvent returns null.
     */
    public static void sendEvent(AnalyticsEvent event, Map payload) {
        SecEvent secEvent = buildEvent(event, payload);
        if (secEvent != null) {
            SecLib.logEvent(secEvent);
        }
    }

    /**
     * An empty argument list sends an empty map; only an explicit null array sends a null payload.
     */
    public static void trackEvent(AnalyticsEvent event, String... payload) {
        Map payloadMap = null;
        if (payload != null) {
            payloadMap = toPayloadMap(event, payload);
        }
        sendEvent(event, payloadMap);
    }

    /**
     * Reads arguments as key/value pairs; ("a","1","b",null,"c") has odd length 5, so "c" is
     * dropped, "b" is skipped for its null value, and the result is {a=1}. A repeated key keeps
     * its last value.
     */
    private static Map toPayloadMap(AnalyticsEvent event, String... payload) {
        int numItems = payload.length;
        if (numItems % 2 != 0) {
            AppLogger.warn("Event " + event.toString() + " has odd payload. Cutting last item. Payload(" + payload + ")");
            numItems -= 1;
        }

        Map payloadMap = new HashMap();
        for (int i = 0; i < numItems; i += 2) {
            if (payload[i + 1] != null ) {
                payloadMap.put(payload[i], payload[i + 1]);
            }
        }
        return payloadMap;
    }

    /**
     * The context applies to this one send and is then reset to null, not to any value it held
     * before.
     */
    public static void sendEventWithAction(AnalyticsEvent event, Map payload, String action) {
        event.context = action;
        sendEvent(event, payload);
        event.context = null;
    }

    public static void trackEventWithAction(AnalyticsEvent event, String action, String... payload) {
        Map payloadMap = null;
        if (payload != null) {
            payloadMap = toPayloadMap(event, payload);
        }
        sendEventWithAction(event, payloadMap, action);
    }

    /**
     * Both fields are reset to null after sending, which also clears a use case set earlier by a
     * getEvent method on the same constant.
     */
    public static void sendEventWithActionAndCategory(AnalyticsEvent event, Map payload, String action, String category) {
        event.context = action;
        event.useCase = category;
        sendEvent(event, payload);
        event.context = null;
        event.useCase = null;
    }

    /**
     * Converts the pairs with toPayloadMap, then sends with the given action and category.
     */
    public static void trackEventWithActionAndCategory(AnalyticsEvent event, String action, String category, String... payload) {
        Map payloadMap = null;
        if (payload != null) {
            payloadMap = toPayloadMap(event, payload);
        }
        sendEventWithActionAndCategory(event, payloadMap, action, category);
    }
}
