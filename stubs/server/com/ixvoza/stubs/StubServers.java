/*
 * Starts the replacement servers of stubs/ on this machine's loopback: one plain HTTP server for the
 * config, sign-in, content, playlist, streaming and tariff stand-ins, and one HTTPS server for the
 * analytics stand-in (SecLib's environment hosts are fixed HTTPS names: a JVM hosts file
 * (-Djdk.net.hosts.file) points them at 127.0.0.1, and a trust store holds this server's certificate).
 * main() keeps them running and writes the override.xml that points the app's config URLs at them.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import sun.misc.Unsafe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    public final AnalyticsStub analytics = new AnalyticsStub();
    public final IdentityStub identity = new IdentityStub();
    public final ConfigStub config;
    public final ContentStub content;
    public final TariffStub tariff;
    public final HttpServer http;
    public final HttpsServer https;
    /** Base URL of the plain server, e.g. http://127.0.0.1:PORT */
    public final String base;

    private StubServers(int port, int tlsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        config = new ConfigStub(base);
        String dir = System.getProperty("stub.content");
        content = new ContentStub(identity, base,
                dir != null ? new File(dir) : Files.createTempDirectory("stub-content").toFile());
        tariff = new TariffStub(identity, content);
        context("/cfg/", config::handle);
        context("/hap/", identity::handle);
        context("/atp/", identity::handle);
        context("/dv/", content::handle);
        context("/dvx/", content::handle);
        context("/stream/", content::handle);
        context("/tariff", tariff::handle);
        http.start();
        https = tlsPort < 0 ? null : startTls(tlsPort);
    }

    /** Starts the servers; port 0 takes a free port. tlsPort -1 leaves the analytics server out. */
    public static StubServers start(int port, int tlsPort) throws Exception {
        return new StubServers(port, tlsPort);
    }

    private HttpsServer startTls(int tlsPort) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        String tlsBase = "https://" + System.getProperty("stub.tls.host", "events.sp.example")
                + (tlsPort == 443 ? "" : ":" + server.getAddress().getPort());
        server.createContext("/", exchange -> {
            try {
                analytics.handle(exchange, tlsBase);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Registers a stub on the plain server; an exception answers 500. */
    private void context(String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } catch (IOException ignored) {
                    // headers already sent
                }
            } finally {
                exchange.close();
            }
        });
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    /**
     * Sets a response header with its name exactly as given: Headers.set normalizes "ETag" to "Etag", but
     * the app matches "ETag", "Last-Modified" and "Cache-Control" case-sensitively.
     */
    @SuppressWarnings("unchecked")
    static void exactHeader(HttpExchange exchange, String name, String value) {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            long offset = unsafe.objectFieldOffset(Headers.class.getDeclaredField("map"));
            ((Map<String, List<String>>) unsafe.getObject(exchange.getResponseHeaders(), offset))
                    .put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes a query or form body into name -> values (null gives an empty map). */
    static Map<String, List<String>> form(String text) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.computeIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), k -> new ArrayList<>())
                        .add(i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return map;
    }

    static String first(Map<String, List<String>> map, String name) {
        List<String> values = map.get(name);
        return values == null ? null : values.get(0);
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** The access token of a request: Authorization: NWB token="..." or, for streaming, ?NWB=. */
    static String token(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int i = auth == null ? -1 : auth.indexOf("token=\"");
        return i < 0 ? first(form(exchange.getRequestURI().getRawQuery()), "NWB")
                : auth.substring(i + 7, auth.indexOf('"', i + 7));
    }

    /** Usage: StubServers PORT OVERRIDE_XML_PATH [TLS_PORT]. Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        StubServers servers = start(Integer.parseInt(args[0]), args.length > 2 ? Integer.parseInt(args[2]) : -1);
        File override = new File(args[1]);
        override.getParentFile().mkdirs();
        Files.write(override.toPath(), servers.overrideXml().getBytes(StandardCharsets.UTF_8));
        System.out.println("Replacement servers on " + servers.base + "; override written to " + override);
        Thread.currentThread().join();
    }

    /** The override.xml content that points the app's config URLs at these servers. */
    public String overrideXml() {
        return "<config><config_base_url>" + base + "/cfg/base.xml</config_base_url>\n"
                + ConfigStub.urlKeys(base) + "</config>\n";
    }
}
