/*
 * Prepares upload requests and decides whether the current network may be used for an upload.
 * setGzipBody encodes the body as UTF-8, attaches it through buildEntity, and sets the request's
 * Content-Encoding header. buildEntity compresses payloads of 256 bytes or more. checkConnectivity
 * returns normally when uploading may proceed; otherwise it throws a TransportException whose
 * RetryAction tells the caller what kind of network to wait for. Checked exceptions from encoding
 * and compression are passed on unchecked through rethrow.
 */
package com.ixvoza.lib.sec.util;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.zip.GZIPOutputStream;

import com.ixvoza.lib.sec.platform.Clock;
import com.ixvoza.lib.sec.platform.NetworkState;
import com.ixvoza.lib.sec.platform.Roaming;
import com.ixvoza.lib.sec.transport.RetryAction;
import com.ixvoza.lib.sec.transport.TransportException;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Collection of utility functions that have an awareness of the Android OS.
 */
public final class HttpRequestUtils {

    /**
     * Compress HTTP body if enabled and body is valid.
     * @param context - Application context.
     * @param body - The body.
     * @param request - The HTTP request.
     * @return 'true' if the content was compressed.
     */
    public static boolean setGzipBody(Context context, String body, HttpRequest request) {
        boolean gzip = false;
        if (body != null) {
            // The cast needs the request to be an HttpPost; any other request type throws
            // ClassCastException, but only when the body is non-null.
            HttpPost postRequest = (HttpPost) request;
            byte[] bodyBytes;
            try {
                bodyBytes = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this branch exists only to
                // satisfy the compiler; rethrow passes the checked exception on without declaring
                // it.
                throw rethrow(e);
            }
            postRequest.setEntity(buildEntity(bodyBytes));
            // The header choice counts characters of the string, while buildEntity counts encoded
            // bytes. For example, a 300-character ASCII body is 300 bytes, so it is compressed and
            // the header is set.
            if (body.length() > 256) {
                postRequest.setHeader("Content-Encoding", "gzip");
                gzip = true;
            } else {
                Logger.logInfo(
                        "Not compressing, as size[" + body.length() + "bytes] is less than minnimum[256bytes]");
            }
        }

        // A null body returns false and leaves the request's entity and headers as they were.
        return gzip;
    }

    /**
     * Passing means the device is either on mobile data and not blocked by roaming, or on another
     * connection type while enrichment is not required. A null context throws
     * InvalidParameterException.
     */
    public static void checkConnectivity(
            Context context, boolean transportSupportsEnrichment, boolean roamingUploadEnabled)
            throws TransportException {
        if (context != null) {
            NetworkState networkState = NetworkState.fromContext(context);
            // A null network state is treated the same as having no connection.
            if (networkState != null && networkState.isConnected()) {
                int networktype = networkState.getType();
                switch (networktype) {
                    case ConnectivityManager.TYPE_MOBILE:
                        // Roaming is checked only when roaming upload is off; the short-circuit
                        // skips the lookup otherwise.
                        if (!roamingUploadEnabled && Roaming.isRoaming(context)) {
                            throw new TransportException(
                                    RetryAction.WAIT_FOR_INTERNET,
                                    null,
                                    "Uploading of data is currently disabled when roaming"
                                            + " at ["
                                            + Clock.now()
                                            + "]");
                        }
                        break;
                    default:
                        // Any non-mobile type, such as Wi-Fi, fails when enrichment is required,
                        // so the caller waits for mobile internet instead.
                        if (transportSupportsEnrichment) {
                            throw new TransportException(
                                    RetryAction.WAIT_FOR_MOBILE_INTERNET,
                                    null,
                                    "Active connection type ["
                                            + networkState.getType()
                                            + "]["
                                            + networkState.getTypeName()
                                            + "] doesn't support enrichment,"
                                            + " so wait for mobile internet at ["
                                            + Clock.now()
                                            + "]");
                        }
                        break;
                }
            } else {
                // With no connection, the retry action depends on whether the transport needs
                // mobile data for enrichment.
                if (transportSupportsEnrichment) {
                    throw new TransportException(
                            RetryAction.WAIT_FOR_MOBILE_INTERNET,
                            null,
                            "No connection, so wait for mobile internet at [" + Clock.now() + "]");
                } else {
                    throw new TransportException(
                            RetryAction.WAIT_FOR_INTERNET,
                            null,
                            "No connection, so wait for internet at ["
                                    + Clock.now()
                                    + "]");
                }
            }
        } else {
            throw new InvalidParameterException("context must not be NULL");
        }
    }

    /**
     * Build HTTP entity for body.
     * Use gzip compression for body of 256 bytes or more.
     * @param jsonBytes - Json message body.
     * @return Entity to use in POST
     */
    public static AbstractHttpEntity buildEntity(byte[] jsonBytes) {
        AbstractHttpEntity entity;
        // The threshold is inclusive for compression: 255 bytes are sent raw, while 256 bytes are
        // gzipped.
        if (jsonBytes.length < 256) {
            entity = new ByteArrayEntity(jsonBytes);
        } else {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try {
                OutputStream gzipStream = new GZIPOutputStream(byteStream);
                gzipStream.write(jsonBytes);
                // close() finishes the gzip stream and writes its trailer; reading byteStream
                // before this would give incomplete gzip data.
                gzipStream.close();
            } catch (IOException e) {
                throw rethrow(e);
            }
            entity = new ByteArrayEntity(byteStream.toByteArray());
            entity.setContentEncoding("gzip");
        }
        return entity;
    }

    /**
     * Throws a checked exception without declaring it.
     * @param thrown The exception to throw.
     * @return Never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception escapes undeclared. The
        // RuntimeException return type lets callers write "throw rethrow(e)" so the compiler
        // treats that branch as ending there.
        throw (T) thrown;
    }

}
