// Stand-in for the obfuscated com.a.a.a.a_2 = com.loopj.android.http.AsyncHttpClient (android-async-http 1.4.8).
// With a null Context the library keeps no RequestHandle, so cancel by tag uses this class's own tag map.
package com.a.a.a;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class a_2 extends AsyncHttpClient {
    private final Map<String, List<RequestHandle>> handles = new HashMap<String, List<RequestHandle>>();

    /** cancelRequestsByTAG(tag, abort); without abort the handler's finish callback b() still runs. */
    public void a(String tag, boolean abort) {
        List<RequestHandle> list;
        synchronized (handles) {
            list = handles.remove(tag);
        }
        if (list != null) {
            for (RequestHandle handle : list) handle.cancel(abort);
        }
    }

    /** cancelAllRequests(abort) */
    public void a(boolean abort) {
        List<RequestHandle> all = new ArrayList<RequestHandle>();
        synchronized (handles) {
            for (List<RequestHandle> list : handles.values()) all.addAll(list);
            handles.clear();
        }
        for (RequestHandle handle : all) handle.cancel(abort);
    }

    /** GET */
    public void a(String tag, String url, Header[] headers, RequestParams params, g handler) {
        handler.setTag(tag);
        track(tag, get(null, url, headers, params, handler));
    }

    /** DELETE */
    public void a(String tag, String url, Header[] headers, g handler) {
        handler.setTag(tag);
        track(tag, delete(null, url, headers, handler));
    }

    /** POST with an entity */
    public void a(String tag, String url, Header[] headers, HttpEntity entity, String contentType, g handler) {
        handler.setTag(tag);
        track(tag, post(null, url, headers, entity, contentType, handler));
    }

    /** POST with parameters */
    public void a(String tag, String url, Header[] headers, RequestParams params, String contentType, g handler) {
        handler.setTag(tag);
        track(tag, post(null, url, headers, params, contentType, handler));
    }

    private void track(String tag, RequestHandle handle) {
        synchronized (handles) {
            for (Iterator<List<RequestHandle>> it = handles.values().iterator(); it.hasNext(); ) {
                List<RequestHandle> list = it.next();
                for (Iterator<RequestHandle> h = list.iterator(); h.hasNext(); ) {
                    if (h.next().shouldBeGarbageCollected()) h.remove();
                }
                if (list.isEmpty()) it.remove();
            }
            if (tag == null) return;
            List<RequestHandle> list = handles.get(tag);
            if (list == null) handles.put(tag, list = new ArrayList<RequestHandle>());
            list.add(handle);
        }
    }

    /** d() fires when the request is about to be sent; a cancel tells the handler whether to finish. */
    @Override
    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType, final ResponseHandlerInterface handler, Context context) {
        return new AsyncHttpRequest(client, httpContext, uriRequest, handler) {
            @Override
            public void onPreProcessRequest(AsyncHttpRequest request) {
                ((g) handler).d();
            }

            @Override
            public boolean cancel(boolean abort) {
                ((g) handler).finishOnCancel = !abort;
                return super.cancel(abort);
            }
        };
    }
}
