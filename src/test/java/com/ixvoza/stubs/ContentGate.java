package com.ixvoza.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A test's hold on the content stand-in (/dv/): it notes each request ("METHOD path?query") and,
 * while closed, keeps the uploads of file content (blocks and whole files) waiting, as a slow
 * connection would. Opened with deliver=false, the held uploads are answered 503 (the connection dropped).
 */
public class ContentGate {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile CountDownLatch latch;
    private volatile boolean deliver = true;
    private volatile int held;
    /** How many uploads of file content have come. */
    public final AtomicInteger uploads = new AtomicInteger();

    public static ContentGate install(StubServers servers) {
        ContentGate gate = new ContentGate();
        servers.http.removeContext("/dv/");
        servers.http.createContext("/dv/", exchange -> {
            try {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                gate.requests.add(request);
                boolean upload = request.contains("/content?chunk=") || "multipart".equals(
                        String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).replaceAll("/.*", ""));
                CountDownLatch latch = gate.latch;
                if (upload) {
                    gate.uploads.incrementAndGet();
                }
                if (upload && latch != null) {
                    gate.held++;
                    latch.await();
                    if (!gate.deliver) {
                        StubServers.send(exchange, 503, null, new byte[0]);
                        return;
                    }
                }
                servers.content.handle(exchange);
            } catch (Exception e) {
                StubServers.send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        return gate;
    }

    public void close() {
        deliver = true;
        latch = new CountDownLatch(1);
    }

    public void open(boolean deliver) {
        this.deliver = deliver;
        if (latch != null) {
            latch.countDown();
        }
        latch = null;
    }

    /** How many uploads have waited at the gate. */
    public int held() {
        return held;
    }

    /** The requests noted so far whose text contains the part. */
    public long count(String part) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.contains(part)).count();
        }
    }
}
