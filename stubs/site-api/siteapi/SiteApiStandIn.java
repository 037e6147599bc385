/*
 * One handler serves every path, and the Bearer check runs before routing, so a request without a
 * token gets 401 even if its body or path is bad; unknown routes get 404. A fix array is parsed in
 * full before any fix is added, so a malformed array adds none. Each printed line is also kept in
 * requests.
 */
package siteapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the site's API, which can't be had here: the three endpoints of ApiInterface over
 * plain http on 127.0.0.1. POST /v1/notifications/tokens stores the body's token, DELETE
 * /v1/notifications/tokens/{token} removes it, POST /v1/liveTracking takes a JSON array of fixes.
 * Each answers with a JSON object; a malformed body gets 400, a request without a bearer token 401.
 * Prints one line for each request. Run: java ... siteapi.SiteApiStandIn PORT
 */
public class SiteApiStandIn {

    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final List<JsonObject> fixes = new CopyOnWriteArrayList<>();
    /** The line printed for each request handled, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SiteApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SiteApiStandIn api = new SiteApiStandIn(Integer.parseInt(args[0]));
        System.out.println("Site API stand-in on http://127.0.0.1:" + api.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            status = 401;
            answer.addProperty("error", "no bearer token");
        } else {
            try {
                if (method.equals("POST") && path.equals("/v1/notifications/tokens")) {
                    String token = JsonParser.parseString(body).getAsJsonObject().get("token").getAsString();
                    tokens.add(token);
                    answer.addProperty("token", token);
                } else if (method.equals("DELETE") && path.startsWith("/v1/notifications/tokens/")) {
                    String token = path.substring("/v1/notifications/tokens/".length());
                    answer.addProperty("removed", tokens.remove(token));
                } else if (method.equals("POST") && path.equals("/v1/liveTracking")) {
                    List<JsonObject> received = new ArrayList<>();
                    for (JsonElement fix : JsonParser.parseString(body).getAsJsonArray()) {
                        received.add(fix.getAsJsonObject());
                    }
                    fixes.addAll(received);
                    answer.addProperty("received", received.size());
                } else {
                    status = 404;
                    answer.addProperty("error", "no such endpoint");
                }
            } catch (RuntimeException e) {
                status = 400;
                answer.addProperty("error", "malformed body");
            }
        }
        String line = method + " " + path + " [" + authorization + "] " + body + " -> " + status + " " + answer;
        requests.add(line);
        System.out.println(line);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
