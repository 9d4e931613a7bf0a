/*
 * Runs the application's NetworkEngine against a JDK HttpServer bound to a free loopback port,
 * with a Recorder as each request's handler. The /hello path answers at once. The /slow path
 * blocks on a latch that the teardown releases, which lets a test keep one request running.
 * waitFor idles Robolectric's main looper until the recorder shows the expected call. One test
 * checks the order of callbacks for a plain request; the other checks that cancelling the only
 * running request lets the queued one run.
 */
package com.ixvoza.cloud.service.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a.a.a.g;
import com.ixvoza.cloud.application.CloudApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** NetworkEngine's requests go through the async HTTP client to a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkEngineTest {
    /**
     * Created anew in startServer before each test and stopped in stopServer after it.
     */
    private HttpServer server;
    /**
     * Holds every /slow exchange until counted down; a single count releases all waiting handlers.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);

    /** The request's own handler: records the callbacks the engine hands on, in order. */
    private static class Recorder extends g {
        /**
         * A copy-on-write list, so the test thread can read it safely while the engine may still
         * add calls.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void a() { calls.add("start"); }
        @Override public void onSuccess(String content) { calls.add("success:" + content); }
        @Override public void onFailure(Throwable error, String content) { calls.add("failure:" + error); }
        /**
         * super.c() runs first so the base class's own cancel handling still happens before the
         * call is recorded.
         */
        @Override public void c() { super.c(); calls.add("cancel"); }
        @Override public void b() { calls.add("finish"); }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; request() reads the port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a /slow handler blocked on the latch does not stop /hello from being
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/hello", exchange -> reply(exchange, "hello from the server"));
        server.createContext("/slow", exchange -> {
            try {
                releaseSlow.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and still replies, so the exchange is closed.
                Thread.currentThread().interrupt();
            }
            reply(exchange, "late");
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any /slow handler still waiting before the server stops, so its thread can end.
        releaseSlow.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the string's char count; closing the body in
        // try-with-resources completes the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private NetworkRequest request(String path, String tag, g handler) {
        NetworkRequest request = new NetworkRequest();
        request.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        request.tag = tag;
        request.responseHandler = handler;
        return request;
    }

    /** Runs the main looper, where the client delivers the callbacks, until the condition holds. */
    private static void waitFor(BooleanSupplier done) {
        // Polls every 10 ms and fails the test once 10 s have passed without the condition.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in 10 s");
            // Runs the main looper's queued tasks, so callbacks posted there reach the recorder.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A plain request: start, then success with the body, then finish, and the engine idle
     * afterwards.
     */
    @Test
    public void serviceRequestGetsTheServerReplyThenFinishes() {
        NetworkEngine engine = CloudApplication.getInstance().getNetworkManager();
        Recorder handler = new Recorder();

        engine.enqueueService(request("/hello", "hello", handler));
        waitFor(() -> handler.calls.contains("finish"));

        assertEquals(Arrays.asList("start", "success:hello from the server", "finish"), handler.calls);
        // Once finish has been recorded, no request is left in flight.
        assertFalse(engine.isBusy());
    }

    @Test
    public void cancelledRequestFinishesAndFreesItsSlotForTheQueuedOne() {
        NetworkEngine engine = CloudApplication.getInstance().getNetworkManager();
        // With every limit passed as 1, the second request finds no free slot while /slow is held.
        engine.setLimits(1, 1, 1, 1);
        Recorder slow = new Recorder();
        Recorder queued = new Recorder();

        engine.enqueueService(request("/slow", "slow", slow));
        engine.enqueueService(request("/hello", "queued", queued));
        // Once the slow request has started it holds the only slot, and the queued one has had no
        // callback.
        waitFor(() -> slow.calls.contains("start"));
        assertTrue("the second request waits for the only slot", queued.calls.isEmpty());

        // Cancels by the tag given in request(); the /slow handler is still blocked, so no reply
        // has come.
        engine.cancelRequests("slow", false);
        waitFor(() -> queued.calls.contains("finish"));

        // The cancelled request records cancel and finish, with no success or failure in between.
        assertEquals(Arrays.asList("start", "cancel", "finish"), slow.calls);
        assertEquals(Arrays.asList("start", "success:hello from the server", "finish"), queued.calls);
    }
}
