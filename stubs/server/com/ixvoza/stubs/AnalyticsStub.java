/*
 * Stand-in for the analytics events service that SecLib (com.ixvoza.lib.sec) talks to: the home document (at the
 * environment URL's root) with the links to submit to, and the event batches posted there.
 * It keeps every event it receives, so a caller can see what the library sent.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class AnalyticsStub {
    static final String SUBMIT = "http://a42.ixvoza.com/rels/sec/submit-events";
    static final String ANONYMOUS = "http://a42.ixvoza.com/rels/sec/submit-events-anonymously";

    /** Every event received, as posted: a flat map of strings, plus "_path" (events or anon), "_subject" and "_region" (request headers). */
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public volatile int homeDocRequests;
    /** Status the events URL answers with; 404 makes the library fetch the home document again. */
    public volatile int eventStatus = 200;

    void handle(HttpExchange exchange, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/sec/")) {
            homeDocRequests++;
            JSONObject links = new JSONObject();
            try {
                links.put(SUBMIT, new JSONObject().put("href", base + "/sec/events"));
                links.put(ANONYMOUS, new JSONObject().put("href", base + "/sec/anon"));
                StubServers.exactHeader(exchange, "Cache-Control", "max-age=86400");
                StubServers.send(exchange, 200, "application/json", new JSONObject().put("links", links).toString());
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), "UTF-8");
        int status = eventStatus;
        if (status < 300) {
            try {
                JSONArray array = new JSONArray(body);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Map<String, String> event = new HashMap<>();
                    for (Iterator<?> keys = item.keys(); keys.hasNext(); ) {
                        String key = (String) keys.next();
                        event.put(key, item.getString(key));
                    }
                    event.put("_path", path.substring(path.lastIndexOf('/') + 1));
                    event.put("_subject", String.valueOf(exchange.getRequestHeaders().getFirst("x-vf-trace-subject-id")));
                    event.put("_region", String.valueOf(exchange.getRequestHeaders().getFirst("x-vf-trace-subject-region")));
                    events.add(event);
                }
            } catch (org.json.JSONException e) {
                status = 400;
            }
        }
        StubServers.send(exchange, status, "application/json", "{}");
    }
}
