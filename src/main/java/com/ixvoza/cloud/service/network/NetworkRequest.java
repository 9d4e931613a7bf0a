package com.ixvoza.cloud.service.network;

import com.a.a.a.g;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

/**
 * Request description used by the network engine for queueing.
 * 
 * Pass all necessary data by using public variables. All the other
 * variables are managed inside the engine.
 * 
 * Do not leave url or responseHandler null: a request without url
 * is never executed and its failure is reported to the responseHandler.
 */
public class NetworkRequest {
    public String url                           = null;
    public HttpMethod method                    = HttpMethod.GET;
    public HeaderList headers                   = null;
    public RequestParams params                 = null;
    /**
     * For POST, this takes precedence over params when non-null.
     */
    public HttpEntity entity                    = null;
    public g responseHandler                    = null;
    /**
     * When true, a 403 response is only logged instead of triggering authorization-failure
     * handling.
     */
    public boolean isPlaylist                   = false;
    
    // managed by the engine
    int requestId                               = -1;
    /**
     * Set by whichever enqueue method is used; it must be non-null once scheduled.
     */
    RequestPriority priority                    = null;
    /**
     * Requests with a null tag are never removed by cancelRequests.
     */
    public String tag                           = null;
}
