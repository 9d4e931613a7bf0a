/*
 * Billing stand-in for the tariff service that lists and changes the user's storage plan (under /tariff; routed
 * on the last path segment). It lists the tariff options of stubs/server/data/tariff-options.json and answers unpaid:
 * an upgrade or initial tariff is refused with 402 Payment Required (TariffCallback reports it as a failure with
 * code 0x40000000|402) unless a test has set it paid (setPaid(true)); a paid change sets the content quota.
 * Deprovision ends the account at the identity stand-in, unless a test has it refused.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class TariffStub {
    private final IdentityStub identity;
    private final ContentStub content;
    private volatile boolean paid;
    /** Set by a test: the billing side refuses the cancellation ("success":"false") and keeps the account. */
    public volatile boolean refuseDeprovision;

    TariffStub(IdentityStub identity, ContentStub content) {
        this.identity = identity;
        this.content = content;
    }

    /** Whether the billing side takes payment; false (the default) refuses every tariff change. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    void handle(HttpExchange exchange) throws Exception {
        String user = identity.user(StubServers.token(exchange));
        String path = exchange.getRequestURI().getPath(), op = path.substring(path.lastIndexOf('/') + 1);
        Map<String, List<String>> form = StubServers.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject options = new JSONObject(new String(Files.readAllBytes(new File(ConfigStub.DATA, "tariff-options.json").toPath()),
                StandardCharsets.UTF_8));
        if (user == null) {
            StubServers.send(exchange, 401, null, new byte[0]);
        } else if (op.equals("options")) {
            StubServers.json(exchange, 200, options);
        } else if (op.equals("upgrade") || op.equals("offers")) {
            String productId = StubServers.first(form, "productId");
            JSONObject option = null;
            JSONArray offerings = options.getJSONArray("productOfferings");
            for (int i = 0; i < offerings.length(); i++) {
                option = offerings.getJSONObject(i).getString("productId").equals(productId) ? offerings.getJSONObject(i) : option;
            }
            if (!paid) {
                StubServers.json(exchange, 402, new JSONObject().put("error", "payment required"));
            } else if (option == null) {
                StubServers.json(exchange, 400, new JSONObject().put("error", "unknown product " + productId));
            } else {
                content.quota = option.getLong("quotaBytes");
                StubServers.json(exchange, 200, new JSONObject().put("productId", productId));
            }
        } else if (op.equals("deprovision") && refuseDeprovision) {
            StubServers.json(exchange, 200, new JSONObject().put("days", "30").put("success", "false"));
        } else if (op.equals("deprovision")) {
            identity.endAccount(user);
            StubServers.json(exchange, 200, new JSONObject().put("days", "30").put("success", "true"));
        } else {
            StubServers.send(exchange, 404, "text/plain", "no tariff call " + op);
        }
    }
}
