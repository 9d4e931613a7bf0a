/*
 * Stand-in for the config server the app reads its settings from: serves the base, global (with the
 * carrier list and the service URLs) and local config XML from stubs/server/data/config/ (system property
 * stub.data names another data folder), with ${BASE} replaced by this server's base URL and ${URL_KEYS} by the
 * URL keys that point the app at the other stand-ins. local/<OpCo>.xml is local-<OpCo>.xml, else local.xml.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ConfigStub {
    static final File DATA = new File(System.getProperty("stub.data", "stubs/server/data"));

    /** Config key, then the path on this server its URL has. */
    private static final String[] KEYS = {
            "bridato_msidn_3g_url", "/atp/discover",
            "bridato_msidn_wifi_url", "/atp/discover",
            "bridato_provision_url", "/atp/provision",
            "bridato_verify_url", "/atp/verify",
            "bridato_token_url", "/atp/token",
            "bridato_set_email_url", "/atp/email",
            "bridato_content_url", "/dv/",
            "bridato_extended_content_url", "/dvx/",
            "bridato_media_streaming_url", "/stream/",
            "bridato_tariff_url", "/tariff/",
            "vodafone_login_3g_url", "/hap/login",
            "vodafone_login_wifi_url", "/hap/login",
            "vodafone_registration_3g_url", "/hap/register",
            "vodafone_registration_wifi_url", "/hap/register",
            "vodafone_opco_registration_3g_url", "/hap/opco",
            "vodafone_opco_registration_wifi_url", "/hap/opco",
            "vodafone_reset_password_3g_url", "/hap/reset/%s",
            "vodafone_reset_password_wifi_url", "/hap/reset/%s"};

    private final String base;

    ConfigStub(String base) {
        this.base = base;
    }

    void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/cfg/".length()).replace('/', '-');
        File file = new File(DATA, "config/" + name);
        if (!file.isFile() && name.startsWith("local-")) {
            file = new File(DATA, "config/local.xml");
        }
        if (!file.isFile()) {
            StubServers.send(exchange, 404, "text/plain", "no config " + name);
            return;
        }
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        StubServers.send(exchange, 200, "application/xml; charset=utf-8",
                xml.replace("${URL_KEYS}", urlKeys(base)).replace("${BASE}", base));
    }

    /** The URL keys as config XML elements (for the global config and override.xml). */
    static String urlKeys(String base) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < KEYS.length; i += 2) {
            xml.append('<').append(KEYS[i]).append('>').append(base).append(KEYS[i + 1])
                    .append("</").append(KEYS[i]).append(">\n");
        }
        return xml.toString();
    }
}
