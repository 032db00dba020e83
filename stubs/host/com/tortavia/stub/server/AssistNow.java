/*
 * A stand-in for u-blox's AssistNow Offline service (GetOfflineData.ashx on offline-live1.services.u-blox.com),
 * NOT the real service: it answers GET /GetOfflineData.ashx?token=..;gnss=gps,glo;alm=gps,glo;period=W;resolution=D
 * on the server stand-in's API port with a data file built from that query: one UBX-MGA-ANO frame per satellite
 * of each gnss system for every D-th day of the W weeks from today (UTC), then one UBX-MGA-GPS-ALM or
 * MGA-GLO-ALM frame per satellite of each alm system. Frame layout, dates, satellite ids and checksums are
 * UBX's; the orbit bytes are made up from the system, the satellite and the day.
 * route(server): on this JVM, the app's fixed address (http or https) of that host opens on the stand-in.
 */
package com.tortavia.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class AssistNow {
    static final String HOST = "offline-live1.services.u-blox.com";
    /** Per system: UBX gnssId, satellites, MGA message id of its almanac. */
    private static final Map<String, int[]> SYSTEMS = Map.of("gps", new int[] {0, 32, 0x00}, "glo", new int[] {6, 24, 0x06});

    static void serve(HttpExchange ex) throws IOException {
        // The token ends up in query but is never looked at, so any token, or none, gets a full
        // file; u-blox's service turns away a request whose token is missing or not valid.
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        int days = 7 * Integer.parseInt(query.getOrDefault("period", "4"));
        int step = Integer.parseInt(query.getOrDefault("resolution", "1"));
        for (String name : query.getOrDefault("gnss", "").split(",")) {
            int[] system = SYSTEMS.getOrDefault(name, new int[3]);
            for (int day = 0; day < days; day += step) {
                LocalDate date = today.plusDays(day);
                for (int sv = 1; sv <= system[1]; sv++) {
                    byte[] ano = orbit(76, 8, system[0], sv, date);
                    ano[2] = (byte) sv;
                    ano[3] = (byte) system[0];
                    ano[4] = (byte) (date.getYear() - 2000);
                    ano[5] = (byte) date.getMonthValue();
                    ano[6] = (byte) date.getDayOfMonth();
                    frame(file, 0x20, ano);
                }
            }
        }
        for (String name : query.getOrDefault("alm", "").split(",")) {
            int[] system = SYSTEMS.getOrDefault(name, new int[3]);
            for (int sv = 1; sv <= system[1]; sv++) {
                byte[] alm = orbit(36, 4, system[0], sv, today);
                // Only the type byte (2) and svId are set here; byte 3, which is svHealth in
                // MGA-GPS-ALM, stays zero, so every GPS satellite reads as healthy, where the
                // service's almanac carries each satellite's actual health.
                alm[0] = 2;
                alm[2] = (byte) sv;
                frame(file, system[2], alm);
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/ubx");
        ex.sendResponseHeaders(200, file.size());
        try (OutputStream out = ex.getResponseBody()) {
            file.writeTo(out);
        }
    }

    /** A payload of length bytes, made-up orbit bytes from offset on (the last 4 reserved, zero). */
    private static byte[] orbit(int length, int offset, int gnssId, int sv, LocalDate date) {
        byte[] made = new byte[length - offset - 4];
        new Random(date.toEpochDay() * 1000 + gnssId * 100 + sv).nextBytes(made);
        byte[] payload = new byte[length];
        System.arraycopy(made, 0, payload, offset, made.length);
        return payload;
    }

    /** A UBX frame of class MGA (0x13): sync, class, id, little-endian length, payload, Fletcher checksum. */
    private static void frame(ByteArrayOutputStream out, int id, byte[] payload) {
        byte[] body = new byte[4 + payload.length];
        body[0] = 0x13;
        body[1] = (byte) id;
        body[2] = (byte) payload.length;
        body[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, body, 4, payload.length);
        int a = 0;
        int b = 0;
        for (byte x : body) {
            a = (a + (x & 0xFF)) & 0xFF;
            b = (b + a) & 0xFF;
        }
        out.write(0xB5);
        out.write(0x62);
        out.writeBytes(body);
        out.write(a);
        out.write(b);
    }

    /**
     * Routes the app's fixed AssistNow Offline address, http or https, to the stand-in of this server
     * (plain http on its API port); every other URL opens through the JDK's own handler. The handler
     * factory is set once a JVM; later calls only move the route to the new server's port.
     */
    public static synchronized void route(ClingServer server) throws MalformedURLException {
        boolean first = System.getProperty("cling.assistnow") == null;
        System.setProperty("cling.assistnow", "http://127.0.0.1:" + server.port);
        if (first) {
            URL http = new URL("http://127.0.0.1/"); // made before the factory, they keep the JDK's handlers
            URL https = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new Route(http) : p.equals("https") ? new Route(https) : null);
        }
    }

    private static final class Route extends URLStreamHandler {
        private final URL jdk;

        Route(URL jdk) {
            this.jdk = jdk;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            return target(u).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return jdk.getDefaultPort();
        }

        /** The same URL on the JDK's handler (a URL made in the context of one of its protocol takes its handler). */
        private URL target(URL u) throws MalformedURLException {
            return HOST.equals(u.getHost()) ? new URL(System.getProperty("cling.assistnow") + u.getFile()) : new URL(jdk, u.toExternalForm());
        }
    }
}
