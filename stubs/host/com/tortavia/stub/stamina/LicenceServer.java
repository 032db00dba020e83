/*
 * Stand-in for the stamina SDK's licence server, not that server: a JDK HTTP server on loopback that
 * takes the SDK's licence form (client_id, user_id, device_id), keeps it, and always refuses with
 * status 10006. Nothing it answers lets the licence check pass.
 */
package com.tortavia.stub.stamina;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LicenceServer {
    public static final int REFUSED = 10006;
    private static LicenceServer running;

    private final HttpServer server;
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            try (InputStream in = exchange.getRequestBody()) {
                for (String kv : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            form.put("path", exchange.getRequestURI().getPath());
            requests.add(form);
            byte[] body = ("{\"status\":" + REFUSED + ",\"message\":\"no licence for client "
                    + form.getOrDefault("client_id", "") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The one server of this process, started on first use on a free loopback port. */
    public static synchronized LicenceServer get() {
        if (running == null) {
            try {
                running = new LicenceServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }
}
