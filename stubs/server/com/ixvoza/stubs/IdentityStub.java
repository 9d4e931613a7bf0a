/*
 * Stand-in for the operator identity service (login, registration, OpCo account, password reset; under /hap/)
 * and the cloud identity / token service (discovery, PIN, verification, tokens, set e-mail; under /atp/). It knows
 * the accounts registered through it or added by a test, "sends" PINs and the passwords it makes by keeping them
 * in pins and passwords, and issues the tokens the content, playlist and tariff stand-ins accept.
 * An account's lcid and crid are both its MSISDN. Business errors answer 400/409 with the error bodies the app
 * parses, never 401/403.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdentityStub {
    /** Account statuses (discovery accountType codes). */
    public static final String GROUP = "2505", FEDERATED_OPCO = "2506", OPCO_ONLY = "2507", NOT_EXISTING = "2508",
            GHOST = "2509", NON_OPERATOR = "1002";

    public static class Account {
        public final String msisdn;
        public volatile String password, status, email, imsi;

        Account(String msisdn, String password, String status) {
            this.msisdn = msisdn;
            this.password = password;
            this.status = status;
        }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The last PIN "sent by SMS" to each MSISDN. */
    public final Map<String, String> pins = new ConcurrentHashMap<>();
    /** The password made and "sent by SMS" at a sign-up that came without one, to the MSISDN. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Valid access tokens and the lcid each belongs to; remove one to make it invalid. */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** One-time SSO tokens (operator login and sign-up, verify) and discovery secure_reg_tokens, to the MSISDN. */
    private final Map<String, String> ssoTokens = new ConcurrentHashMap<>();
    private final Map<String, String> regTokens = new ConcurrentHashMap<>();
    /** MSISDN prefixes (carrier ICCs) of the operator's customers. */
    public volatile String[] operatorPrefixes = {"1", "49"};
    /** expires_in of issued access tokens, in seconds. */
    public volatile int expiresIn = 3600;
    private final SecureRandom random = new SecureRandom();

    /** Adds an account; status is one of the constants above, GROUP (a full account) when left out. */
    public Account addAccount(String msisdn, String password, String... status) {
        Account account = new Account(msisdn, password, status.length > 0 ? status[0] : GROUP);
        accounts.put(msisdn, account);
        return account;
    }

    /** The lcid an access token was issued to, or null when it is not valid. */
    public String user(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    /** Ends an account (tariff deprovision): the account and its tokens are gone. */
    void endAccount(String lcid) {
        accounts.remove(lcid);
        accessTokens.values().removeIf(lcid::equals);
        refreshTokens.values().removeIf(lcid::equals);
    }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String op = path.substring(5);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/hap/")) {
            operator(exchange, op, body);
        } else {
            cloud(exchange, op, StubServers.form(body.isEmpty() ? exchange.getRequestURI().getRawQuery() : body));
        }
    }

    private static boolean active(Account account) {
        return account != null && (GROUP.equals(account.status) || FEDERATED_OPCO.equals(account.status));
    }

    private String newToken(Map<String, String> tokens, String prefix, String msisdn) {
        String token = prefix + UUID.randomUUID();
        tokens.put(token, msisdn);
        return token;
    }

    // ---- operator identity (XML) ----

    private void operator(HttpExchange exchange, String op, String body) throws IOException {
        String msisdn = exchange.getRequestHeaders().getFirst("vf-gig-ci-identifier");
        String pin = exchange.getRequestHeaders().getFirst("vf-gig-security-token-value");
        Account account = accounts.get(msisdn);
        if (pin != null && !pin.equals(pins.get(msisdn))) {
            xmlError(exchange, "POL5121"); // wrong PIN
        } else if (op.equals("login")) {
            String password = StubServers.first(StubServers.form(body), "password");
            if (!active(account) || password != null && !password.equals(account.password)) {
                xmlError(exchange, "POL2740001"); // wrong credentials
            } else {
                xml(exchange, 200, "<session><token>" + newToken(ssoTokens, "sso-", msisdn) + "</token></session>");
            }
        } else if (op.equals("register")) {
            if (account != null && !NOT_EXISTING.equals(account.status)) {
                xmlError(exchange, "POL4147"); // credentials in use
                return;
            }
            account = addAccount(msisdn, text(body, "password"), GROUP);
            account.email = text(body, "address");
            exchange.getResponseHeaders().set("x-vf-sso-auth-token", newToken(ssoTokens, "sso-", msisdn));
            xml(exchange, 201, "<individual/>");
        } else if (op.equals("opco")) {
            if (account == null || !OPCO_ONLY.equals(account.status)) {
                // POL2745007 (already has the service) counts as success in the app
                xmlError(exchange, active(account) ? "POL2745007" : "POL2740001");
            } else {
                account.status = GROUP;
                xml(exchange, 200, "<individual/>");
            }
        } else if (op.startsWith("reset") && account != null) {
            account.password = "Pw" + (100000 + random.nextInt(900000));
            xml(exchange, 200, "<individual><msisdns><msisdn><msisdn>" + msisdn + "</msisdn></msisdn></msisdns></individual>");
        } else {
            xmlError(exchange, "POL2740001");
        }
    }

    /** The unescaped text of the first element with this local name, or null. */
    private static String text(String xml, String name) {
        Matcher m = Pattern.compile("<(\\w+:)?" + name + ">([^<]*)</").matcher(xml);
        return m.find() && !m.group(2).isEmpty() ? m.group(2).replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&") : null;
    }

    private static void xml(HttpExchange exchange, int status, String xml) throws IOException {
        StubServers.send(exchange, status, "application/xml; charset=utf-8", xml);
    }

    private static void xmlError(HttpExchange exchange, String code) throws IOException {
        xml(exchange, 400, "<error><code>" + code + "</code></error>");
    }

    // ---- cloud identity (JSON) ----

    private void cloud(HttpExchange exchange, String op, Map<String, List<String>> form) throws Exception {
        String msisdn = StubServers.first(form, "phoneNumber");
        Account account = msisdn == null ? null : accounts.get(msisdn);
        switch (op) {
            case "discover": { // by IMSI
                String imsi = StubServers.first(form, "imsi");
                account = accounts.values().stream().filter(a -> imsi != null && imsi.equals(a.imsi)).findFirst().orElse(null);
                if (account == null) { // a SIM it can't place: the app's discovery takes a 409 with a status code as a result
                    jsonError(exchange, 409, NON_OPERATOR);
                } else {
                    discovery(exchange, account.msisdn, account);
                }
                return;
            }
            case "provision": // discovery by MSISDN, or send PIN
                if ("true".equals(StubServers.first(form, "forceSend"))) {
                    pins.put(msisdn, String.format("%04d", random.nextInt(10000)));
                    StubServers.json(exchange, 200, new JSONObject());
                } else {
                    discovery(exchange, msisdn, account);
                }
                return;
            case "verify": {
                String code = StubServers.first(form, "authorizationCode");
                if (code == null || !code.equals(pins.get(msisdn)) && !msisdn.equals(regTokens.get(code))) {
                    jsonError(exchange, 400, "2010"); // wrong PIN
                    return;
                }
                if (active(account)) {
                    jsonError(exchange, 409, "2026");
                    return;
                }
                String password = StubServers.first(form, "accountPassword");
                boolean made = password == null && (account == null || account.password == null);
                if (made) {
                    password = "Pw" + (100000 + random.nextInt(900000));
                    passwords.put(msisdn, password);
                }
                account = addAccount(msisdn, password != null ? password : account.password);
                account.email = StubServers.first(form, "email");
                exchange.getResponseHeaders().set("x-vf-sso-auth-token", newToken(ssoTokens, "sso-", msisdn));
                StubServers.json(exchange, 200, new JSONObject().put("channel", made ? "sms" : "none"));
                return;
            }
            case "token":
                token(exchange, form);
                return;
            case "email": {
                String lcid = user(StubServers.token(exchange));
                String email = StubServers.first(form, "email");
                if (lcid == null) {
                    StubServers.send(exchange, 401, null, new byte[0]);
                } else if (accounts.values().stream().anyMatch(a -> email.equalsIgnoreCase(a.email) && !a.msisdn.equals(lcid))) {
                    jsonError(exchange, 409, "4009"); // e-mail in use
                } else {
                    accounts.get(lcid).email = email;
                    StubServers.json(exchange, 200, new JSONObject());
                }
                return;
            }
            default:
                jsonError(exchange, 404, "1");
        }
    }

    private void discovery(HttpExchange exchange, String msisdn, Account account) throws Exception {
        boolean operator = false;
        for (String prefix : operatorPrefixes) {
            operator |= msisdn.startsWith(prefix);
        }
        JSONObject reply = new JSONObject().put("phoneNumber", msisdn)
                .put("accountType", account != null ? account.status : operator ? NOT_EXISTING : NON_OPERATOR);
        if (active(account)) {
            reply.put("crid", msisdn);
        }
        reply.put("secure_reg_token", newToken(regTokens, "reg-", msisdn));
        StubServers.json(exchange, 200, reply);
    }

    /** A sandbox login with credentials, an SSO token, or a refresh token (two steps). */
    private void token(HttpExchange exchange, Map<String, List<String>> form) throws Exception {
        String grant = StubServers.first(form, "grant_type");
        String lcid = null;
        if (grant.endsWith("/sso")) {
            Account account = accounts.get(StubServers.first(form, "client_id"));
            if (account != null && account.password != null && account.password.equals(StubServers.first(form, "client_secret"))) {
                lcid = account.msisdn;
            }
        } else if (grant.endsWith("/sso_token")) {
            lcid = ssoTokens.remove(StubServers.first(form, "token"));
        } else if (grant.equals("acknowledged_refresh_token")) {
            String refresh = StubServers.first(form, "refresh_token");
            boolean acknowledge = "Acknowledge".equals(exchange.getRequestHeaders().getFirst("x-http-method-override"));
            lcid = acknowledge ? refreshTokens.remove(refresh) : refreshTokens.get(refresh);
            lcid = lcid != null && lcid.equals(StubServers.first(form, "client_id")) ? lcid : null;
        }
        Account account = lcid == null ? null : accounts.get(lcid);
        if (!active(account)) {
            jsonError(exchange, 400, "1002"); // wrong credentials
            return;
        }
        StubServers.json(exchange, 200, new JSONObject().put("lcid", lcid).put("crid", lcid)
                .put("access_token", newToken(accessTokens, "at-", lcid))
                .put("refresh_token", newToken(refreshTokens, "rt-", lcid))
                .put("expires_in", String.valueOf(expiresIn))
                .put("vf_default_email_status", account.email == null ? "unknown" : "verified"));
    }

    private static void jsonError(HttpExchange exchange, int status, String code) throws Exception {
        StubServers.json(exchange, status, new JSONObject().put("errors",
                new org.json.JSONArray().put(new JSONObject().put("code", code))));
    }
}
