/*
 * Runs one HTTP request through Apache HttpClient and keeps the parts of the response the
 * transport needs: all headers, the entity, the status line and the last Retry-After header.
 * execute checks its inputs and hands off to doExecute. doExecute builds a new client from the
 * given parameters, sends the request to the host taken from the URI and wraps the result in a
 * holder that is read through getters.
 */
package com.ixvoza.lib.sec.platform;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public final class HttpResponseData {

  private static HttpResponseData instance         = null;
  private static IOException lastError             = null;
  
  private HttpEntity entity;
  private Header headers[];
  private Header retryAfter;
  private StatusLine statusLine;
  
  
  public HttpResponseData(final Header headers[], final HttpEntity entity, final StatusLine statusLine, final Header retryAfter) {
    this.headers = headers;
    this.entity = entity;
    this.statusLine = statusLine;
    this.retryAfter = retryAfter;
  }

  
  /**
   * Null parameters or a null request are rejected with InvalidParameterException, which is a
   * runtime exception; the uri is not checked here and must be non-null.
   */
  public static HttpResponseData execute(final HttpParams httpParams, final HttpRequest httpRequest, final URI uri) throws IOException {
    
    if (null == httpParams) {
      throw new InvalidParameterException("httpParams must not be NULL");
    }
    
    if (null == httpRequest) {
      throw new InvalidParameterException("httpRequest must not be NULL");
    }
    
    return doExecute(httpParams, httpRequest, uri);
  }
    
    
  public Header[] getHeaders() {
    return this.headers;
  }
  
  public HttpEntity getEntity() {
    return this.entity;
  }
  
  public StatusLine getStatusLine() {
    return this.statusLine;
  }
  
  public Header getRetryAfter() {
    return this.retryAfter;
  }
  
  
  private static HttpResponseData doExecute(final HttpParams httpParams, final HttpRequest httpRequest, final URI uri) throws IOException {
    final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
    // A URI without a scheme falls back to HttpHost's default scheme, "http"; a URI without a port
    // gives -1, which HttpHost reads as the scheme's default port.
    final String scheme = (null == uri.getScheme()) ? HttpHost.DEFAULT_SCHEME_NAME : uri.getScheme();
    final HttpResponse response = httpClient.execute(new HttpHost(uri.getHost(), uri.getPort(), scheme), httpRequest);
    
    // If the server sends several Retry-After headers, only the last one is kept.
    return new HttpResponseData(response.getAllHeaders(), response.getEntity(), response.getStatusLine(), response.getLastHeader("Retry-After"));
  }
  
}
