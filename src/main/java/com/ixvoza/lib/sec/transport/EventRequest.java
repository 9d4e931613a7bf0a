/*
 * Describes an event upload. The constructor turns every stored event's payload into one JSON
 * array, which becomes the body, and builds the same headers a configuration request uses from the
 * configuration, identifiers, partner ID and region. Because the body is never null, the transport
 * sends this request as a POST.
 */
package com.ixvoza.lib.sec.transport;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import com.ixvoza.lib.sec.SecConfiguration;
import com.ixvoza.lib.sec.storage.model.EventRecord;
import com.ixvoza.lib.sec.platform.UserAgent;
import com.ixvoza.lib.sec.service.Identifiers;
import com.ixvoza.lib.sec.util.JsonUtils;

public class EventRequest implements RequestData {

  private final String body;

  private Map       headers;

  public EventRequest
  (
  final EventRecord[] events,
  final SecConfiguration configuration,
  final Identifiers ids,
  final String partnerId,
  final String locale) { // NOSONAR

    super();

    this.headers                         = new HashMap();

    if (null == events) {
      throw new InvalidParameterException("events must not be NULL");
    }

    if (null == configuration) {
      throw new InvalidParameterException("configuration must not be NULL");
    }

    if (null == ids) {
      throw new InvalidParameterException("identifiers must not be NULL");
    }

    // Each record's payload map is converted with JsonUtils and appended in array order; an empty
    // events array still yields the body "[]", so a POST is sent that holds no events.
    JSONArray tracedEvents = new JSONArray();
    // A null element in events fails with NullPointerException when its payload is read.
    for (EventRecord event : events) {
      addEvent(event.payload, tracedEvents);
    }
    this.body = tracedEvents.toString();

    this.headers.put("x-vf-trace-source", configuration.getAppId());
    this.headers.put("x-vf-trace-source-version", configuration.getClientVersion());
    // As with configuration requests, the subject ID and roaming headers are added only when their
    // values are non-null, while locale is stored even if it is null.
    if(null != partnerId) {
      this.headers.put("x-vf-trace-subject-id", partnerId);
    }
    this.headers.put("User-Agent", UserAgent.build());
    this.headers.put("x-vf-trace-device-id", ids.getDeviceId());
    this.headers.put("seclib-client-version", "SecLib-0.0.01.0010");
    this.headers.put("Locale", Locale.getDefault().toString());
    this.headers.put("install-id", ids.getInstallId());
    this.headers.put("x-vf-trace-sim-id", ids.getSimId());
    if (null != ids.getSimRoaming()) {
      this.headers.put("x-vf-trace-sim-roaming", ids.getSimRoaming());
    }
    this.headers.put("x-vf-trace-subject-region", locale);
  }


  @Override
  public final Map getHeaders() {
    return this.headers;
  }


  @Override
  public final String getBody() {
    return this.body;
  }


  @Override
  public final String getContentType() {
    return "application/json";
  }


  private static void addEvent(final Map event, final JSONArray list) {
    list.put(JsonUtils.toJsonObject(event));
  }
}
