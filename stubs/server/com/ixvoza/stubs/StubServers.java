/*
 * Starts the replacement servers of stubs/ on this machine's loopback: one plain HTTP server for the
 * config, sign-in, content, playlist, streaming and tariff stand-ins, and one HTTPS server for the
 * analytics stand-in (SecLib's environment hosts are fixed HTTPS names: a JVM hosts file
 * (-Djdk.net.hosts.file) points them at 127.0.0.1, and a trust store holds this server's certificate).
 * main() keeps them running and writes the override.xml that points the app's config URLs at them.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    public final AnalyticsStub analytics = new AnalyticsStub();
    public final HttpServer http;
    public final HttpsServer https;
    /** Base URL of the plain server, e.g. http://127.0.0.1:PORT */
    public final String base;

    private StubServers(int port, int tlsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + http.getAddress().getPort();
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
        return "<config><config_base_url>" + base + "/cfg/base.xml</config_base_url></config>\n";
    }
}
