/*
 * Serves announcements by product and a session's events with id above since, sorted by id, from a
 * data file reread on each request; a missing product gives 400, and an unknown or missing session
 * gives 401.
 */
package com.zalvilor.vromo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend, which can't be reached here: serves /announce and /bot/events
 * on 127.0.0.1 from a JSON data file that is read again on each request, shaped as
 * {"announce": {"product": {...}}, "events": {"session": [{"id", "type", "value", "rest"}, ...]}}.
 */
public class BackendStub {
    private final HttpServer server;
    private final File data;

    public BackendStub(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/announce", ex -> {
            String product = query(ex).get("product");
            if (product == null) { send(ex, 400, "{}"); return; }
            JSONObject a = read().optJSONObject("announce");
            JSONObject o = a == null ? null : a.optJSONObject(product);
            send(ex, 200, o == null ? "{}" : o.toString());
        });
        server.createContext("/bot/events", ex -> {
            Map<String, String> q = query(ex);
            JSONObject all = read().optJSONObject("events");
            JSONArray evs = all == null || q.get("s") == null ? null : all.optJSONArray(q.get("s"));
            if (evs == null) { send(ex, 401, "{}"); return; }
            long since = q.get("since") == null ? 0 : Long.parseLong(q.get("since"));
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < evs.length(); i++) {
                JSONObject e = evs.optJSONObject(i);
                if (e != null && e.optLong("id") > since) out.add(e);
            }
            out.sort((x, y) -> Long.compare(x.optLong("id"), y.optLong("id")));
            send(ex, 200, "{\"events\": " + new JSONArray(out) + "}");
        });
        server.start();
    }

    public void stop() { server.stop(0); }

    private JSONObject read() throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
