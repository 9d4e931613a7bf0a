/*
 * Sends a request to a URL and returns the response, or throws TransportException with retry
 * advice.
 */
package com.ixvoza.lib.sec.transport;

import android.content.Context;

import com.ixvoza.lib.sec.platform.HttpResponseData;

public interface Transport {

  public HttpResponseData send(Context context, RequestData request, String targetUrl) throws TransportException;
  
}
