package com.ixvoza.stubs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A test's hold on the file downloads of the content stand-in (/dv/): a held download sends its
 * first bytes and then waits, as on a slow connection, until the test releases it.
 */
public class DownloadHold {
    private static final int FIRST = 64 * 1024;
    private final CountDownLatch released = new CountDownLatch(1);

    public static DownloadHold install(StubServers servers) {
        DownloadHold hold = new DownloadHold();
        servers.http.removeContext("/dv/");
        servers.http.createContext("/dv/", exchange -> {
            try {
                String uri = exchange.getRequestURI().toString();
                if (uri.contains("/file/content?") && !uri.contains("alternateUid=")) {
                    exchange.setStreams(null, hold.new Held(exchange.getResponseBody()));
                }
                servers.content.handle(exchange);
            } catch (Exception e) {
                // the app dropped the connection of a held download
            } finally {
                exchange.close();
            }
        });
        return hold;
    }

    public void release() {
        released.countDown();
    }

    /** The response body: after the first bytes it waits for the release. */
    private class Held extends FilterOutputStream {
        private long written;

        Held(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            int now = (int) Math.max(0, Math.min(length, FIRST - written));
            out.write(data, offset, now);
            written += now;
            if (now < length) {
                out.flush();
                try {
                    released.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(data, offset + now, length - now);
                written += length - now;
            }
        }
    }
}
