/*
 * Wraps the handler of one NetworkRequest, passes each callback on to it with debug logs, and
 * gives the request's slot back to NetworkEngine. The slot is released through release() on either
 * b() or c(), whichever comes first. Before forwarding an HTTP response, a() checks for 401 and
 * 403 codes and may call refreshLoginIfNeeded on the cloud sync object.
 */
package com.ixvoza.cloud.service.network;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.lib.sec.SecEvent;

import org.apache.http.HttpResponse;

class RequestHandlerProxy extends TimedResponseHandler {
    private NetworkRequest request = null;
    private NetworkEngine engine = null;
    /** Set once the engine slot is given back, so a finish after a cancel does not give it back twice. */
    private boolean released = false;

    private RequestHandlerProxy() {}

    RequestHandlerProxy(NetworkEngine engine, NetworkRequest request) {
        this.engine = engine;
        this.request = request;
    }

    @Override
    public void a() {
        AppLogger.debug("NetworkEngineRequestHandlerProxy: Request " + request.requestId + " started: URL:" + request.url);
        request.responseHandler.a();
    }

    @Override
    public void d() {
        request.responseHandler.d();
    }

    @Override
    public void b() {
        AppLogger.debug("NetworkEngineRequestHandlerProxy: Request " + request.requestId + " finished. URL:" + request.url);
        request.responseHandler.b();
        // Forwarded before release, so the wrapped handler has run before requestFinished can
        // start another request.
        release();
    }

    @Override
    public void e() {
        request.responseHandler.e();
    }

    @Override
    public void onSuccess(String response) {
        AppLogger.debug("NetworkEngineRequestHandlerProxy: Request " + request.requestId + " succeded.");
        request.responseHandler.onSuccess(response);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        AppLogger.debug("NetworkEngineRequestHandlerProxy: Request " + request.requestId + " failed.");
        request.responseHandler.onFailure(error, content);
    }

    @Override
    public void c() {
        request.responseHandler.c();
        // A request cancelled with abortImmediately gets no finish callback, so its slot is given
        // back here.
        release();
    }

    /**
     * Synchronized together with the flag, so requestFinished runs at most once per proxy even if
     * b() and c() both arrive, possibly on different threads; a second count-down would push the
     * engine's active counts below the number actually running.
     */
    private synchronized void release() {
        if (!released) {
            released = true;
            engine.requestFinished(request);
        }
    }

    @Override
    public void a(HttpResponse response) {
        int code = response.getStatusLine().getStatusCode();
        // A 401 or 403 triggers refreshLoginIfNeeded, except a 403 on a playlist request, which is
        // only logged; the response is forwarded in every case.
        if ((403==code) || (401==code)) {
            if((403==code) && request.isPlaylist){
                AppLogger.debug("NetworkEngineResponseHandlerProxy: It was not possible to download playlist.");
            } else {
                CloudApplication.getInstance().getCloudSync().refreshLoginIfNeeded();
            }
        }
        request.responseHandler.a(response);
    }

    // Passes the session on to the wrapped handler when it can take one.
    @Override
    public void setSession(SecEvent session) {
        if (null != request.responseHandler && request.responseHandler instanceof TimedResponseHandler) {
            ((TimedResponseHandler) request.responseHandler).setSession(session);
        }
    }
}
