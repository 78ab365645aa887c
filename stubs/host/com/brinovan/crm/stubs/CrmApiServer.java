/*
 * Stand-in for the CRM API server, the call centre's back end: a loopback HTTP server on a free
 * port of 127.0.0.1. Its base URL reaches the app through the crm.api.url system property.
 */
package com.brinovan.crm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CrmApiServer implements AutoCloseable {
    /** One request the server took, in order of arrival. */
    public static final class Request {
        public final String method, path, body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private static final List<String> POSTS = Arrays.asList("/call-center/update-call",
        "/call-center/complete-call", "/call-center/sync-health", "/call-center/observed-call");

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final List<JSONObject> leads = new ArrayList<>();

    public CrmApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** A lead with mobile_number, customer_name, campaign and status. */
    public synchronized void addLead(JSONObject lead) {
        leads.add(lead);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The bodies of the requests taken on one path, in order of arrival. */
    public synchronized List<JSONObject> bodies(String path) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Request request : requests) if (request.path.equals(path)) out.add(new JSONObject(request.body));
        return out;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            reply(exchange, 401, "{\"success\":false,\"message\":\"Unauthenticated\"}");
        } else if ("POST".equals(method) && POSTS.contains(path)) {
            try {
                new JSONObject(body);
            } catch (JSONException e) {
                reply(exchange, 400, "{\"success\":false,\"message\":\"Invalid JSON\"}");
                return;
            }
            requests.add(new Request(method, path, body));
            reply(exchange, 200, "{\"success\":true}");
        } else if ("GET".equals(method) && "/call-center/leads-find-phone".equals(path)) {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(new Request(method, path + "?" + query, body));
            String phone = "";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("phone=")) phone = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
            JSONObject found = null;
            String digits = phone.replaceAll("\\D", "");
            for (JSONObject lead : leads) {
                if (!digits.isEmpty() && digits.equals(lead.optString("mobile_number").replaceAll("\\D", ""))) found = lead;
            }
            reply(exchange, 200, "{\"data\":" + (found == null ? "null" : found.toString()) + "}");
        } else {
            reply(exchange, 404, "{\"success\":false,\"message\":\"Not found\"}");
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
