/*
 * Describes a configuration fetch. Its header map is built once in the constructor from the app
 * configuration, the device identifiers, the partner ID and the region. It has no body, so the
 * HTTP transport sends it as a GET with a JSON content type.
 */
package com.ixvoza.lib.sec.transport;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.ixvoza.lib.sec.SecConfiguration;
import com.ixvoza.lib.sec.platform.UserAgent;
import com.ixvoza.lib.sec.service.Identifiers;

public class ConfigRequest implements RequestData {

  private Map  headers;

  public ConfigRequest(final SecConfiguration configuration, final Identifiers ids, final String partnerId, final String locale) { // NOSONAR
    super();

    this.headers                         = new HashMap();

    if (null == configuration) {
      throw new InvalidParameterException("configuration must not be NULL");
    }

    if (null == ids) {
      throw new InvalidParameterException("identifiers must not be NULL");
    }

    this.headers.put("x-vf-trace-source", configuration.getAppId());
    this.headers.put("x-vf-trace-source-version", configuration.getClientVersion());
    // Optional headers: the subject ID is added only when partnerId is non-null, and the roaming
    // header below only when the identifiers report a roaming value.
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
    // locale is stored even when it is null, since HashMap accepts null values.
    this.headers.put("x-vf-trace-subject-region", locale);
  }


  @Override
  public final Map getHeaders() {
    // Returns the live map, so any change a caller makes affects later sends.
    return this.headers;
  }


  @Override
  public final String getBody() {
    return null;
  }


  @Override
  public final String getContentType() {
    return "application/json";
  }
}
