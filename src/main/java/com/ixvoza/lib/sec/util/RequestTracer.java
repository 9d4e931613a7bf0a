package com.ixvoza.lib.sec.util;

import org.apache.http.HttpRequest;

import com.ixvoza.lib.sec.platform.HttpResponseData;

/**
 * Encapsulates debugging of a Http request and respond cycle.
 */
public final class RequestTracer {

    /**
     * Request tracing hook; does nothing.
     * @param request The request to trace.
     * @param prettyPrint 'true' if body should be pretty printed.
     */
    public static void traceRequest(HttpRequest request, boolean prettyPrint) {
    }

    /**
     * Logs the end of a response trace.
     * @param response The response to trace.
     */
    public static void traceResponse(HttpResponseData response) {
        // Logger.logDebug has an empty body, so this call produces no output.
        Logger.logDebug("Request.traceResponse() ### end ###");
    }
}
