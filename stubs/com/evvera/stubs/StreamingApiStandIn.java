/*
 * Stand-in for the Tidal and Qobuz web APIs, which cannot be reached here: a small HTTP server on
 * this machine serving only the endpoints TidalClient and QobuzApi call. It keeps the accounts it is
 * given, hands out generated sessions, checks the app credentials and Qobuz request signatures, and
 * computes per-track stream URLs from the request. Errors come back as JSON with a message.
 * Point TidalClient.baseUrl at tidalUrl() and QobuzApi.baseUrl at qobuzUrl().
 */
package com.evvera.stubs;

import com.evvera.common.utils.HostUtils;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StreamingApiStandIn {

    static class Account {
        String password;
        String userId;
        String subscriptionType;   // Tidal
        String countryCode;        // Tidal
        boolean lossy, lossless;   // Qobuz
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final String tidalToken, qobuzAppId, qobuzAppSecret;
    private final Map<String, Account> tidalAccounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> qobuzAccounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
    private List<String> qobuzFormats = Arrays.asList("5", "6", "7", "27");

    public StreamingApiStandIn(String tidalToken, String qobuzAppId, String qobuzAppSecret) throws IOException {
        this.tidalToken = tidalToken;
        this.qobuzAppId = qobuzAppId;
        this.qobuzAppSecret = qobuzAppSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String tidalUrl() {
        return baseUrl() + "/tidal/v1";
    }

    public String qobuzUrl() {
        return baseUrl() + "/qobuz/api.json/0.2";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * subscriptionType as the API names it: HIFI and PROFESSIONAL stream lossless.
     */
    public void addTidalAccount(String username, String password, String subscriptionType, String countryCode) {
        Account account = account(password);
        account.subscriptionType = subscriptionType;
        account.countryCode = countryCode;
        tidalAccounts.put(username, account);
    }

    public void addQobuzAccount(String username, String password, boolean lossy, boolean lossless) {
        Account account = account(password);
        account.lossy = lossy;
        account.lossless = lossless;
        qobuzAccounts.put(username, account);
    }

    /**
     * The format ids the Qobuz formats call lists.
     */
    public void setQobuzFormats(String... formatIds) {
        qobuzFormats = Arrays.asList(formatIds);
    }

    private static Account account(String password) {
        Account account = new Account();
        account.password = password;
        account.userId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000));
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod()))
                params.putAll(parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/tidal/v1/"))
                body = tidal(path.substring("/tidal/v1".length()), params);
            else if (path.startsWith("/qobuz/api.json/0.2/"))
                body = qobuz(path.substring("/qobuz/api.json/0.2".length()), params, exchange);
            else
                throw new Failure(404, "no such endpoint: " + path);
        } catch (Failure e) {
            status = e.status;
            body = Map.of("message", e.getMessage());
        }
        byte[] json = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private Object tidal(String path, Map<String, String> params) throws Failure {
        if (path.equals("/login/username")) {
            // 400 rather than 401: the JDK's client hides the body of a 401 answer to a POST
            if (tidalToken != null && !tidalToken.equals(params.get("token")))
                throw new Failure(400, "Invalid application token");
            Account account = tidalAccounts.get(String.valueOf(params.get("username")));
            if (account == null || !account.password.equals(params.get("password")))
                throw new Failure(400, "Username or password is wrong");

            String sessionId = newSession(account);
            return Map.of("userId", account.userId, "sessionId", sessionId, "countryCode", account.countryCode);
        }

        Account account = sessions.get(String.valueOf(params.get("sessionId")));
        if (account == null || !tidalAccounts.containsValue(account))
            throw new Failure(401, "Session is not valid");
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("users") && parts[3].equals("subscription")) {
            if (!parts[2].equals(account.userId))
                throw new Failure(403, "Session does not belong to user " + parts[2]);
            return Map.of("subscription", Map.of("type", account.subscriptionType));
        }
        if (parts.length == 4 && parts[1].equals("tracks") && parts[3].equals("streamUrl")) {
            boolean losslessAllowed = "HIFI".equals(account.subscriptionType) || "PROFESSIONAL".equals(account.subscriptionType);
            String quality = String.valueOf(params.get("soundQuality"));
            if (quality.equals("LOSSLESS") && !losslessAllowed)
                quality = "HIGH";
            String extension = quality.equals("LOSSLESS") ? "flac" : "m4a";
            // The stream URL points back at this server under /stream/tidal/, a path handle does
            // not route, so fetching it gives a 404 JSON error, unlike Tidal, whose stream URL
            // serves the audio.
            String url = String.format("%s/stream/tidal/%s.%s?country=%s", baseUrl(), parts[2], extension, params.get("countryCode"));

            return Map.of("quality", quality, "url", url);
        }
        throw new Failure(404, "no such endpoint: " + path);
    }

    private Object qobuz(String path, Map<String, String> params, HttpExchange exchange) throws Failure {
        if (!qobuzAppId.equals(exchange.getRequestHeaders().getFirst("X-App-Id")))
            throw new Failure(400, "Invalid or missing app_id parameter");

        if (path.equals("/user/login")) {
            Account account = qobuzAccounts.get(String.valueOf(params.get("username")));
            if (account == null || !account.password.equals(params.get("password")))
                throw new Failure(401, "Invalid username/email and password combination");
            Map<String, Object> rights = Map.of("lossy", account.lossy, "lossless", account.lossless,
                    "mobile", false, "hiresStreaming", false, "hiresPurchases", false);
            Map<String, Object> user = Map.of("userId", account.userId,
                    "subscription", Map.of("label", account.lossless ? "Hi-Fi" : "Premium", "streamingRights", rights),
                    "device", Map.of("id", "device-" + account.userId));
            return Map.of("user", user, "authToken", newSession(account));
        }

        if (path.equals("/formats")) {
            List<Object> items = new java.util.ArrayList<Object>();
            for (String id : qobuzFormats)
                items.add(Map.of("id", id, "enabled", true));
            return Map.of("items", Map.of("items", items));
        }

        if (path.equals("/track/getFileUrl")) {
            String trackId = params.get("track_id");
            String formatId = params.get("format_id");
            String signed = formatId == null
                    ? String.format("trackgetFileUrltrack_id%s%s%s", trackId, params.get("request_ts"), qobuzAppSecret)
                    : String.format("trackgetFileUrlformat_id%strack_id%s%s%s", formatId, trackId, params.get("request_ts"), qobuzAppSecret);
            if (!HostUtils.computeHash(signed).equals(params.get("request_sig")))
                throw new Failure(400, "Invalid Request Signature parameter (request_sig)");

            // a signed request without a session streams the lossy sample; a session's rights
            // decide whether the requested format is served
            Account account = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-User-Auth-Token")));
            boolean lossless = account != null && account.lossless;
            Map<String, Object> fileUrl = new LinkedHashMap<String, Object>();
            if (formatId == null || formatId.equals("5") || !lossless) {
                fileUrl.put("formatId", "5");
            } else {
                fileUrl.put("formatId", formatId);
                fileUrl.put("sampleRate", formatId.equals("6") ? 44.1 : 96.0);
                fileUrl.put("bitDepth", formatId.equals("6") ? 16 : 24);
            }
            String extension = fileUrl.get("formatId").equals("5") ? "mp3" : "flac";
            // As with Tidal, this /stream/qobuz/ URL gets a 404 JSON error from this server,
            // whereas the file URL Qobuz returns serves the audio.
            fileUrl.put("url", String.format("%s/stream/qobuz/%s.%s?format=%s", baseUrl(), trackId, extension, fileUrl.get("formatId")));
            return fileUrl;
        }
        throw new Failure(404, "no such endpoint: " + path);
    }

    private String newSession(Account account) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, account);
        return sessionId;
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int k = pair.indexOf('=');
            if (k > 0)
                params.put(URLDecoder.decode(pair.substring(0, k), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(k + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
