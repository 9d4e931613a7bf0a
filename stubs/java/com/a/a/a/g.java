// Stand-in for the obfuscated com.a.a.a.g = com.loopj.android.http.AsyncHttpResponseHandler (android-async-http 1.4.8).
// The app names each callback in several ways (shrunk and readable names); each default hands on to the next name
// of its group, so whichever name a subclass overrides gets called:
//   start a(); finish b(); cancel c(); request sent d(); response arrived e();
//   raw response a(HttpResponse) > handleResponse > onResponse(HttpResponse) > onHttpResponse (reads the body);
//   success onSuccess(Header[],String) > onSuccess(String) > onResponse(String) > onComplete(String);
//   failure onFailure(Throwable,String); progress onProgress(Long).
package com.a.a.a;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public class g extends AsyncHttpResponseHandler {
    /** Set on cancel; the download loops read them on the request thread. */
    protected volatile boolean isCancelled;
    protected volatile boolean cancelled;
    protected volatile boolean canceled;
    /** Set by a_2 when a request is cancelled without abortImmediately: b() then still runs. */
    volatile boolean finishOnCancel;
    private final AtomicBoolean finishSent = new AtomicBoolean();

    /** A handler made on a thread without a Looper runs its callbacks on the request thread. */
    public g() {
        super(Looper.myLooper() == null);
    }

    // --- library callbacks, routed to the app's names ---

    @Override
    public final void onStart() {
        a();
    }

    @Override
    public final void onFinish() {
        if (finishSent.compareAndSet(false, true)) b();
    }

    @Override
    public final void onCancel() {
        isCancelled = cancelled = canceled = true;
        c();
        if (finishOnCancel && finishSent.compareAndSet(false, true)) b();
    }

    @Override
    public final void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        e();
    }

    /**
     * Unlike this override, the library's sendResponseMessage reads the entity as bytes, skips
     * reporting on an interrupted thread, and reports through onSuccess(int, Header[], byte[]) or
     * onFailure(int, Header[], byte[], Throwable). Here the response goes to a(HttpResponse),
     * which reads the body as text with no interruption check and posts straight to
     * onSuccess(Header[], String) or onFailure(Throwable, String).
     */
    @Override
    public final void sendResponseMessage(HttpResponse response) {
        a(response);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] body) {
        onSuccess(headers, text(body));
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
        onFailure(error, text(body));
    }

    @Override
    public final void onProgress(long done, long total) {
        onProgress(Long.valueOf(done));
    }

    // --- start, finish, cancel, timing ---

    public void a() {
    }

    public void b() {
    }

    public void c() {
        isCancelled = cancelled = canceled = true;
    }

    public void d() {
    }

    public void e() {
    }

    // --- raw response (request thread) ---

    public void a(HttpResponse response) {
        handleResponse(response);
    }

    public void handleResponse(HttpResponse response) {
        onResponse(response);
    }

    public void onResponse(HttpResponse response) {
        onHttpResponse(response);
    }

    public void onHttpResponse(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        String body;
        try {
            HttpEntity entity = response.getEntity();
            body = entity == null ? null : EntityUtils.toString(entity, DEFAULT_CHARSET);
        } catch (IOException ex) {
            sendFailureMessage(ex, null);
            return;
        }
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), body);
        } else {
            sendSuccessMessage(response.getAllHeaders(), body);
        }
    }

    // --- success ---

    public void onSuccess(Header[] headers, String content) {
        onSuccess(content);
    }

    public void onSuccess(String content) {
        onResponse(content);
    }

    public void onResponse(String content) {
        onComplete(content);
    }

    public void onComplete(String content) {
    }

    // --- failure ---

    public void onFailure(Throwable error, String content) {
    }

    // --- progress ---

    public void onProgress(Long done) {
    }

    // --- senders: run the callback on the handler's Looper, or at once on the request thread ---

    public void sendSuccessMessage(final Header[] headers, final String content) {
        postRunnable(() -> onSuccess(headers, content));
    }

    public void sendSuccess(Header[] headers, String content) {
        sendSuccessMessage(headers, content);
    }

    public void sendFailureMessage(final Throwable error, final String content) {
        postRunnable(() -> onFailure(error, content));
    }

    public void sendFailure(Throwable error, String content) {
        sendFailureMessage(error, content);
    }

    public void sendProgressMessage(final Long done) {
        postRunnable(() -> onProgress(done));
    }

    public void sendProgress(Long done) {
        sendProgressMessage(done);
    }

    public void onFailureWithBody(Throwable error, byte[] body) {
        sendFailureMessage(error, text(body));
    }

    public void onFailureData(Throwable error, byte[] body) {
        sendFailureMessage(error, text(body));
    }

    private String text(byte[] body) {
        try {
            return body == null ? null : new String(body, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }
}
