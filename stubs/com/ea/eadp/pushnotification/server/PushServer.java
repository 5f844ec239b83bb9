// Stand-in for the push notification server, which can't be had here: a small HTTP server on
// loopback that keeps in memory what it is sent. It takes device registrations (refused without
// Basic authorization) and tracking events, and answers a user's in-app notifications from what it
// holds for that alias: the messages queued for it once a device has registered it, else 404.
package com.ea.eadp.pushnotification.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushServer {
    /** One request as the server received it. */
    public static final class Request {
        public final String path;
        public final String authorization;
        public final String body;

        Request(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, JsonArray> inAppByUser = new ConcurrentHashMap<String, JsonArray>();

    private PushServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/games/", this::handle);
        server.start();
    }

    public static PushServer start() throws IOException {
        return new PushServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /** Queues an in-app message for a user whose device has registered. */
    public void queueInApp(String game, String alias, String message) {
        JsonArray messages = inAppByUser.get(game + "/" + alias);
        if (messages != null) {
            messages.add(message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(path, authorization, body));

        // /games/{game}/devices, /games/{game}/events, /games/{game}/users/{alias}/inapp
        String[] parts = path.split("/");
        String game = parts.length > 2 ? parts[2] : "";
        if (method.equals("POST") && parts.length == 4 && parts[3].equals("devices")) {
            if (authorization == null || !authorization.startsWith("Basic ")) {
                respond(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            JsonElement alias = JsonParser.parseString(body).getAsJsonObject().get("userAlias");
            if (alias != null && !alias.isJsonNull()) {
                inAppByUser.putIfAbsent(game + "/" + alias.getAsString(), new JsonArray());
            }
            respond(exchange, 200, body);
        } else if (method.equals("POST") && parts.length == 4 && parts[3].equals("events")) {
            respond(exchange, 200, "{}");
        } else if (method.equals("GET") && parts.length == 6 && parts[3].equals("users") && parts[5].equals("inapp")) {
            JsonArray messages = inAppByUser.get(game + "/" + parts[4]);
            if (messages == null) {
                respond(exchange, 404, "{\"error\":\"unknown user\"}");
            } else {
                respond(exchange, 200, messages.toString());
            }
        } else {
            respond(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
