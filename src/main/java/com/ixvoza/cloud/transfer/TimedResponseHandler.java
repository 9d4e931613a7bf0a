/*
 * Extends g to time requests: d stores the current time, e stores the milliseconds elapsed since
 * then, and a forwards the response to logResponse, which passes the session from setSession, that
 * duration and the response to AnalyticsUtils.addResponseHeaders.
 */
package com.ixvoza.cloud.transfer;

import com.a.a.a.g;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.lib.sec.SecEvent;

import org.apache.http.HttpResponse;

public class TimedResponseHandler extends g {

    private long startTime;
    private long elapsedMillis;

    protected SecEvent session;

    @Override
    public void d()
    {
        super.d();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void e()
    {
        super.e();
        // a reports this value only if e ran before it; otherwise it reports the previous value,
        // or 0.
        elapsedMillis = System.currentTimeMillis() - startTime;
    }

    @Override
    public void a(HttpResponse response) {
        super.a(response);
        logResponse(response);
    }

    public void setSession(SecEvent session) {
        this.session = session;
    }

    protected void logResponse(HttpResponse response) {
        AnalyticsUtils.addResponseHeaders(session, elapsedMillis, response);
    }
}
