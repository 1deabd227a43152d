package com.talviro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the number lookup and statistics service behind the "tsgServicesUrl" setting,
 * which cannot be had here. It listens on 127.0.0.1 at a port given at start (0: any free one):
 * GET /numberlookup/v1/query/{number} answers the entries of a directory data file whose "number"
 * equals the asked one (401 without a bearer token); PUT
 * /appstatistics/v1/applications/mobile/usages/{userId} keeps what it received and answers 204.
 * Every request it answers is kept in {@link #received}.
 */
public class ServicesStub {
    private static final String LOOKUP = "/numberlookup/v1/query/";
    private static final String USAGES = "/appstatistics/v1/applications/mobile/usages/";

    public static class Received {
        public final String method;
        /** The last path segment: the asked number, or the user id of a usage report. */
        public final String id;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;

        Received(HttpExchange exchange) {
            method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            id = path.substring(path.lastIndexOf('/') + 1);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
                }
            }
            headers = exchange.getRequestHeaders();
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    public final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private final JSONArray directory;
    private final HttpServer server;

    public ServicesStub(File directoryFile, int port) throws IOException, JSONException {
        directory = new JSONArray(new String(Files.readAllBytes(directoryFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Received request = new Received(exchange);
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(request.method) && path.startsWith(LOOKUP)) {
                String authorization = request.header("Authorization");
                if (authorization == null || !authorization.startsWith("Bearer ")) {
                    respond(exchange, 401, null);
                } else {
                    respond(exchange, 200, new JSONObject().put("entries", entriesFor(request.id)).toString());
                }
            } else if ("PUT".equals(request.method) && path.startsWith(USAGES)) {
                respond(exchange, 204, null);
            } else {
                respond(exchange, 404, null);
            }
            received.add(request);
        } catch (JSONException e) {
            respond(exchange, 500, null);
        }
    }

    private JSONArray entriesFor(String number) throws JSONException {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < directory.length(); i++) {
            JSONObject entry = directory.getJSONObject(i);
            if (number.equals(entry.optString("number"))) {
                entries.put(entry);
            }
        }
        return entries;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
