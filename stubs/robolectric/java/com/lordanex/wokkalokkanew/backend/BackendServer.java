// Stand-in for the app's backend, WLServer's host (a server that can't be had here): a small HTTP
// server for tests to start on 127.0.0.1, answering the endpoints WLServer calls. It signs in the
// one account it holds with a session cookie, answers AUTHREQ without a session, and keeps what the
// other endpoints are sent. It also serves the store page WLServer.requestVersion reads.
package com.lordanex.wokkalokkanew.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
    private final HttpServer server;
    private final String login;
    private final String password;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    /** The points /navdata/push was sent, in order. */
    public final List<JSONObject> coords = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Every request, in order, as path?query with the body after a space. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The version the store page shows; none unless set. */
    public volatile String storeVersion;

    /** Listens on the port that wl.server.host names. */
    public BackendServer(String login, String password) throws IOException {
        this.login = login;
        this.password = password;
        int port = Integer.parseInt(System.getProperty("wl.server.host").replaceAll(".*:", ""));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends every session, so the next request is answered AUTHREQ. */
    public void dropSessions() {
        sessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        try {
            if (path.startsWith("/store/")) {
                String cell = storeVersion == null ? "" : "<div class=\"htlgb\">" + storeVersion + "</div>";
                reply(exchange, 200, "<html><body>" + cell + "</body></html>");
            } else if (path.equals("/auth/login")) {
                JSONObject credentials = new JSONObject(body);
                if (login.equals(credentials.optString("login")) && password.equals(credentials.optString("password"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                    reply(exchange, 200, status("OK"));
                } else {
                    reply(exchange, 200, status("ERROR"));
                }
            } else if (!hasSession(exchange)) {
                reply(exchange, 200, status("AUTHREQ"));
            } else {
                if (path.equals("/navdata/push")) {
                    JSONArray points = new JSONObject(body).getJSONArray("coords");
                    for (int i = 0; i < points.length(); i++) coords.add(points.getJSONObject(i));
                }
                reply(exchange, 200, status("OK"));
            }
        } catch (Exception e) {
            reply(exchange, 500, status("ERROR"));
        }
    }

    private boolean hasSession(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return false;
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session") && sessions.contains(kv[1])) return true;
            }
        }
        return false;
    }

    private static String status(String status) {
        return "{\"status\":\"" + status + "\"}";
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
