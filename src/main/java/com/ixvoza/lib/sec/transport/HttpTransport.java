/*
 * Sends a RequestData over HTTP and turns every failure into a TransportException that tells the
 * caller how to retry. send picks GET or POST depending on whether the request has a body, then
 * sets the content type, the network bearer and the request's own headers. It passes the body to
 * HttpRequestUtils and the tracer, then runs the request through HttpResponseData with fixed
 * timeouts. checkResponse maps the status code and any Retry-After header to a RetryAction and a
 * wait in milliseconds, and the catch blocks map errors raised while sending in the same way.
 */
package com.ixvoza.lib.sec.transport;

import android.content.Context;

import com.ixvoza.lib.sec.platform.Clock;
import com.ixvoza.lib.sec.platform.HttpResponseData;
import com.ixvoza.lib.sec.util.HttpRequestUtils;
import com.ixvoza.lib.sec.util.Logger;
import com.ixvoza.lib.sec.util.NetworkInfoUtils;
import com.ixvoza.lib.sec.util.RequestTracer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpTransport implements Transport {

  @Override
  public HttpResponseData send(final Context context, final RequestData request, final String uriString) throws TransportException { // NOSONAR

    // These checks run before the try block, so their InvalidParameterException reaches the caller
    // directly and is not turned into a TransportException.
    if (null == context) {
      throw new InvalidParameterException("context must not be NULL");
    }

    if (null == request) {
      throw new InvalidParameterException("request must not be NULL");
    }

    if (null == uriString) {
      throw new InvalidParameterException("url must not be NULL");
    }

    HttpResponseData secHttpResponseData = null;

    // Timeout Settings for HTTP connections
    final HttpParams httpParams = new BasicHttpParams();
    httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    

    
    /*
     * Sets the default socket read timeout in milliseconds. A timeout value of zero is interpreted as an infinite timeout.
     * 
     * Maximum period inactivity between two consecutive data packets)
     * in milliseconds. A timeout value of zero is interpreted as an infinite timeout.
     * This parameter expects a value of type java.lang.Integer.
     * If this parameter is not set, read operations will not time out (infinite
     * timeout).
     */
    HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000); // 1 Min.
    // The connect timeout is shorter than the read timeout: 30 seconds to open the connection,
    // then up to 60 seconds of silence between packets.
    HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000); // 30 Sek.

    HttpRequest httpRequest = null;
    final String jsonRequest = request.getBody();
    // A null body selects GET, as configuration requests use; any body, even an empty JSON array,
    // selects POST.
    if ((null == jsonRequest)) {
      httpRequest = new HttpGet(uriString);
    }
    else {
      httpRequest = new HttpPost(uriString);
    }
    httpRequest.setHeader("content-type", request.getContentType());
    httpRequest.setHeader("x-vf-trace-network-bearer", NetworkInfoUtils.describeNetwork(context));
    // Request headers are added after the content type and bearer, so a request header with the
    // same name is added as a second value and does not replace the first.
    applyHeaders(httpRequest, request.getHeaders());

    try {
      // The value returned by setGzipBody is what the tracer records with the request.
      RequestTracer.traceRequest(httpRequest, HttpRequestUtils.setGzipBody(context, jsonRequest, httpRequest));

      // A malformed URL makes URI.create throw IllegalArgumentException, which the final catch
      // turns into WAIT for six hours.
      URI uri = URI.create(uriString);
      secHttpResponseData = HttpResponseData.execute(httpParams, httpRequest, uri);

      RequestTracer.traceResponse(secHttpResponseData);

      checkResponse(secHttpResponseData);

    }
    catch (final ClientProtocolException clientProtocolException) {
      // ClientProtocolException extends IOException, so this catch must stay ahead of the
      // IOException catch to keep its own six-hour WAIT.
      Logger.logVerbose("ClientProtocolException - " + clientProtocolException.getMessage());

      throw new TransportException(
          RetryAction.WAIT,
          21600000l, // 6 Stunden
          "ClientProtocolException at [" +
              Clock.now() +
              "]");
    }
    catch (IOException ioException) {
      Logger.logVerbose("IOException - " + ioException.getMessage());

      // Plain I/O failures such as socket timeouts map to WAIT_FOR_INTERNET with a null wait time.
      throw new TransportException(
          RetryAction.WAIT_FOR_INTERNET,
          null,
          "IOException so wait for working internet at [" +
              Clock.now() +
              "]");
    }
    catch (final TransportException transportException) {
      // keep the action decided by the status check
      throw transportException;
    }
    catch (final Exception e) {
      Logger.logVerbose("Unexpected exception - " + e.getMessage());

      throw new TransportException(
          RetryAction.WAIT,
          21600000l, // 6 Stunden
          "Unknown Exception at [" +
              Clock.now() +
              "]");
    }

    // Reached for 2xx responses and for 4xx responses other than 404, which checkStatus lets
    // through.
    return secHttpResponseData;
  }


  private static void applyHeaders(final HttpRequest httpRequest, final Map headers) {
    if (null != headers) {

      for (Object headerKey : headers.keySet()) {
        // Keys and values must be Strings; anything else throws ClassCastException, which happens
        // outside the try block and is not converted.
        String key = (String) headerKey;
        String value = (String) headers.get(headerKey);
        httpRequest.addHeader(key, value);
      }
    }
  }


  private static void checkResponse(final HttpResponseData response) throws TransportException {
    if (null == response) {
      throw new TransportException(
          RetryAction.SLEEP,
          86400000l,// 24h
          "Empty HTTP Response at [" +
              Clock.now() +
              "]");
    }

    final StatusLine statusLine = response.getStatusLine();

    // Retry-After is parsed before the status check so that 5xx results can carry the server's
    // wait; the value is null when the header is absent or cannot be parsed.
    final Long waitTime = parseRetryAfter(response);

    checkStatus(statusLine.getStatusCode(), waitTime);
  }


  /**
   * Throws a {@link TransportException} describing how to retry when the status code is not accepted.
   */
  private static void checkStatus(final int statusCode, final Long waitTime) throws TransportException {

    Long wait = waitTime;

    // Status codes are checked in order. 200 to 299 pass. 404 gives RESET. Other codes from 400 to
    // 499 pass. 503 and the rest of 500 to 599 give WAIT with the Retry-After wait. Anything else,
    // such as 1xx, 3xx or 600 and up, gives SLEEP for 24 hours. For example, 429 passes and 302
    // sleeps.
    if (statusCode == HttpURLConnection.HTTP_NO_CONTENT ||
        (HttpURLConnection.HTTP_OK <= statusCode && statusCode < HttpURLConnection.HTTP_MULT_CHOICE)) {
      // OK

    }
    else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
      // Reset

      throw new TransportException(
          RetryAction.RESET,
          null,
          "Reset remote configuraiton due to [" +
              statusCode +
              "]");
    }
    else if (HttpURLConnection.HTTP_BAD_REQUEST <= statusCode && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
      // other client errors (4xx) raise no exception

    }
    else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
      // Web-Service laeuft nicht 503
      
      String message = "Waiting due to HTTP Code [" +
          statusCode +
          "] with duration[" +
          wait +
          "] at [" +
          Clock.now() +
          "]";
                  
      // The wait can be null here when the server sent no usable Retry-After.
      throw new TransportException(
          RetryAction.WAIT,
          wait,
          message);
    }
    else if (HttpURLConnection.HTTP_INTERNAL_ERROR <= statusCode && statusCode < 600) {
      // Fehler des Servers

      throw new TransportException(
          RetryAction.WAIT,
          wait,
          "Waiting due to HTTP Code [" +
              statusCode +
              "] with duration[" +
              wait +
              "] at [" +
              Clock.now() +
              "]");
    }
    else {
      Logger.logWarn("Unexpected status code [" + statusCode + "]");

      throw new TransportException(
          RetryAction.SLEEP,
          86400000l, // 24h
          "Sleeping due to HTTP Code [" +
              statusCode +
              "] with duration[" +
              wait +
              "] at [" +
              Clock.now() +
              "]");
    }
  } // checkStatus()


  private static Long parseRetryAfter(final HttpResponseData response) {

    Long waitTime = null;
    if (response != null) {
      Header retryAfter = response.getRetryAfter();
      if (retryAfter != null) {
        try {

          // Retry-After is read only as whole seconds, so "120" becomes 120000 ms; the HTTP-date
          // form fails to parse and leaves the wait null.
          waitTime = Long.valueOf(retryAfter.getValue()) * 1000l;
        }
        catch (NumberFormatException e) {
          Logger.logVerbose("Unable to parse Header with value [" + retryAfter.getValue() + "]");
        } // catch
      }
    } // if

    return waitTime;
  } // parseRetryAfter()

}
