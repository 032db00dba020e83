/*
 * A stand-in for the Cling app's cloud API: NOT the real server. It is a small working replacement,
 * written from the app's own calls (ClingNetWorkService, app.net.ClingApi, app.util2.ClingApi and
 * the screens' response listeners), for tests and for running the app against this machine.
 *
 * - API on http://127.0.0.1:P/ : every call is POST <path>[?access_token=...] with the envelope
 *   {udid, timestamp, tz, request_body:"<JSON string>", lang, av, signature, version}. The signature
 *   is not checked. Answers are {"status_code":"200","data":...,"error_msg":""} (status_code a string).
 *   Codes: 4000 no access token, 4004 unknown access token, 6011 wrong password, 6010 unknown account,
 *   6002 account exists, 3003 wrong old password, 6015 new password equals old, 4025 empty password,
 *   6013 wrong code, 6031 already friends, 6032 no such friend request, 7004 no such club, 403 not the
 *   owner or a member, 404 nothing held for the request. An unknown path gets HTTP 404.
 * - Image uploader on http://127.0.0.1:P+1/api/direct (multipart, file field "ufile"); it stores the
 *   image and its centre-square crops and serves them back by GET. The API port serves by GET the
 *   files it holds (putFile): firmware, APK, clock faces, startup photos.
 * - Server-side content that no app call creates (app versions, firmware, clock faces, blog articles,
 *   mission tags, weather, health indexes, ...) is held in tables a test fills with seed().
 * - Codes that a real server would send by SMS or e-mail are kept in an outbox: sentCode().
 * Start: main(port) or start(port) / stop() in-process. Everything lives in memory.
 */
package com.tortavia.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class ClingServer {
    private static ClingServer running;

    final int port;
    final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create();
    final Random random = new SecureRandom();
    final ZoneId zone = ZoneId.systemDefault();
    private HttpServer api;
    private HttpServer uploader;

    final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    final Map<Integer, TreeMap<Long, Map<String, Object>>> minutes = new HashMap<>();
    final Map<Integer, String> passwords = new HashMap<>();
    final Map<String, Integer> requestTokens = new HashMap<>();
    final Map<String, Integer> accessTokens = new HashMap<>();
    final Map<String, String> outbox = new HashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Handler> routes = new HashMap<>();
    final Set<String> openPaths = new HashSet<>();
    private int nextId = 1;

    interface Handler {
        Object handle(Req r);
    }

    /** A non-200 answer: {status_code: code, error_msg: message}. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An answer sent as it is, without the data envelope (file/oss/token). */
    static final class Raw {
        final Map<String, Object> body;

        Raw(Map<String, Object> body) {
            this.body = body;
        }
    }

    /** One call: the params from request_body and the user its access token names (0: none). */
    final class Req {
        final Map<String, Object> p;
        final int uid;

        Req(Map<String, Object> p, int uid) {
            this.p = p;
            this.uid = uid;
        }

        Object get(String key) {
            return p.get(key);
        }

        String s(String key) {
            Object v = p.get(key);
            return v == null ? null : v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
        }

        long l(String key) {
            return num(p.get(key));
        }

        int i(String key) {
            return (int) num(p.get(key));
        }

        double d(String key) {
            return dbl(p.get(key));
        }

        Map<String, Object> m(String key) {
            return asMap(p.get(key));
        }

        List<Object> list(String key) {
            Object v = p.get(key);
            return v instanceof List ? cast(v) : new ArrayList<>();
        }

        /** The user the call is about: the first positive id among keys, else the caller. */
        int target(String... keys) {
            for (String key : keys) {
                int id = i(key);
                if (id > 0) {
                    return id;
                }
            }
            return uid;
        }

        /** The caller, who must be signed in (only open paths may have none). */
        int self() {
            if (uid <= 0) {
                throw new Fail("4000", "access token missing");
            }
            return uid;
        }
    }

    private ClingServer(int port) {
        this.port = port;
        ClingRoutes.install(this);
    }

    public static synchronized ClingServer start(int port) throws IOException {
        if (running != null) {
            running.close();
        }
        ClingServer server = new ClingServer(port);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.api = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.api.createContext("/", server::serveApi);
        server.api.createContext("/GetOfflineData.ashx", AssistNow::serve);
        server.uploader = HttpServer.create(new InetSocketAddress(loopback, port + 1), 0);
        server.uploader.createContext("/", server::serveUploads);
        server.api.start();
        server.uploader.start();
        running = server;
        return server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    public static synchronized ClingServer get() {
        return running;
    }

    private void close() {
        api.stop(0);
        uploader.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("Cling cloud API stand-in on http://127.0.0.1:" + port + "/, image uploader on http://127.0.0.1:" + (port + 1) + "/api/direct");
    }

    /** The API base the app's server address setting should name (ends in "/"). */
    public String apiUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public String uploadUrl() {
        return "http://127.0.0.1:" + (port + 1) + "/api/direct";
    }

    /** Holds a file the app downloads by GET from the API port; returns its URL. */
    public String putFile(String name, byte[] data) {
        String path = "/files/" + name;
        files.put(path, data);
        return "http://127.0.0.1:" + port + path;
    }

    /**
     * Puts a record the server holds on its own side into a table (see ClingRoutes for the tables:
     * apps, photos, ads, firmwares, faces, blogs, tags, supers, weather, aqi, indexes, points,
     * missions); returns the stored record with its id.
     */
    public synchronized Map<String, Object> seed(String table, Map<String, Object> record) {
        return add(table, 0, record);
    }

    /** The last code sent by "SMS" or "e-mail" to a phone number or account name. */
    public synchronized String sentCode(String to) {
        return outbox.get(to);
    }

    /** The records of a table, for a test to check what the app stored. */
    public synchronized List<Map<String, Object>> records(String table) {
        return new ArrayList<>(t(table));
    }

    void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    void open(String path, Handler handler) {
        routes.put(path, handler);
        openPaths.add(path);
    }

    // ---- HTTP ----

    private void serveApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path);
                return;
            }
            path = path.replaceFirst("^/+", "");
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Handler handler = routes.get(path);
            if (handler == null) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> reply;
            synchronized (this) {
                try {
                    Map<String, Object> params = requestBody(body);
                    String token = query.get("access_token");
                    Integer uid = token == null ? null : accessTokens.get(token);
                    if (!openPaths.contains(path)) {
                        if (token == null || token.isEmpty() || "null".equals(token)) {
                            throw new Fail("4000", "access token missing");
                        }
                        if (uid == null) {
                            throw new Fail("4004", "access token invalid");
                        }
                    }
                    Object data = handler.handle(new Req(params, uid == null ? 0 : uid));
                    if (data instanceof Raw) {
                        reply = ((Raw) data).body;
                    } else {
                        reply = obj("status_code", "200", "data", data == null ? obj() : data, "error_msg", "");
                    }
                } catch (Fail f) {
                    reply = obj("status_code", f.code, "error_msg", f.getMessage());
                } catch (RuntimeException e) {
                    reply = obj("status_code", "500", "error_msg", String.valueOf(e));
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> requestBody(String body) {
        Map<String, Object> envelope = parseJson(body);
        Object inner = envelope.get("request_body");
        if (inner instanceof Map) {
            return cast(inner);
        }
        return inner instanceof String ? parseJson((String) inner) : new LinkedHashMap<>();
    }

    Map<String, Object> parseJson(String json) {
        try {
            Map<String, Object> map = gson.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
            return map == null ? new LinkedHashMap<>() : map;
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data = files.get(path);
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    // ---- image uploader (port + 1) ----

    private void serveUploads(HttpExchange ex) throws IOException {
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, ex.getRequestURI().getPath());
                return;
            }
            Map<String, Object> reply;
            try {
                reply = obj("status_code", "200", "data", List.of(storeUpload(ex)), "error_msg", "");
            } catch (Fail f) {
                reply = obj("status_code", f.code, "error_msg", f.getMessage());
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Reads the multipart form, stores ufile and the crops its request_body asks for. */
    private Map<String, Object> storeUpload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            throw new Fail("400", "not multipart");
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so the file part survives the string split
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher filename = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (filename.find()) {
                fileName = filename.group(1);
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file == null || file.length == 0) {
            throw new Fail("400", "no ufile");
        }
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        String stem = "/img/" + newId() + "_" + (fileName == null ? "upload" : fileName.replaceAll("[^A-Za-z0-9_.]", "_"));
        files.put(stem, file);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        Map<String, Object> result = obj("url", host + stem, "width", image == null ? 0 : image.getWidth(), "height", image == null ? 0 : image.getHeight());
        List<Object> crops = new ArrayList<>();
        // the app sends request_body with backslash-escaped quotes
        Map<String, Object> request = parseJson(String.valueOf(fields.get("request_body")).replace("\\\"", "\""));
        for (Object c : asList(request.get("crop"))) {
            Map<String, Object> crop = asMap(c);
            int w = (int) num(crop.get("width"));
            int h = (int) num(crop.get("height"));
            if (image == null || w <= 0 || h <= 0) {
                continue;
            }
            int side = Math.min(image.getWidth(), image.getHeight());
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(image, 0, 0, w, h, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2,
                    (image.getWidth() + side) / 2, (image.getHeight() + side) / 2, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(out, "png", png);
            String cropPath = stem + "_" + w + "x" + h + ".png";
            files.put(cropPath, png.toByteArray());
            crops.add(obj("url", host + cropPath, "width", w, "height", h));
        }
        result.put("crops", crops);
        return result;
    }

    // ---- store ----

    synchronized int newId() {
        return nextId++;
    }

    String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    List<Map<String, Object>> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    /** Stores a copy of rec with a new id (and owner, when uid > 0). */
    Map<String, Object> add(String table, int uid, Map<String, Object> rec) {
        Map<String, Object> r = new LinkedHashMap<>(rec);
        r.put("id", newId());
        if (uid > 0) {
            r.put("userid", uid);
        }
        t(table).add(r);
        return r;
    }

    List<Map<String, Object>> where(String table, Predicate<Map<String, Object>> test) {
        return t(table).stream().filter(test).collect(Collectors.toList());
    }

    List<Map<String, Object>> mine(String table, int uid) {
        return where(table, r -> num(r.get("userid")) == uid);
    }

    Map<String, Object> first(String table, Predicate<Map<String, Object>> test) {
        for (Map<String, Object> r : t(table)) {
            if (test.test(r)) {
                return r;
            }
        }
        return null;
    }

    Map<String, Object> byId(String table, long id) {
        return first(table, r -> num(r.get("id")) == id);
    }

    /** The user's record whose key equals rec's, deep-merged with rec; else rec stored anew. */
    Map<String, Object> upsert(String table, int uid, String key, Map<String, Object> rec) {
        long k = num(rec.get(key));
        Map<String, Object> old = k == 0 ? null : first(table, r -> num(r.get("userid")) == uid && num(r.get(key)) == k);
        if (old == null) {
            return add(table, uid, rec);
        }
        Map<String, Object> patch = new LinkedHashMap<>(rec);
        patch.remove("id");
        patch.remove("userid");
        merge(old, patch);
        return old;
    }

    /** Nested maps are merged key by key; anything else is replaced. */
    static void merge(Map<String, Object> into, Map<String, Object> patch) {
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge(cast(old), cast(e.getValue()));
            } else {
                into.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            merge(m, cast(v));
            return m;
        }
        return v instanceof List ? new ArrayList<>((List<?>) v) : v;
    }

    // ---- values: the app sends ids and times as numbers or strings ----

    static long num(Object v) {
        return (long) dbl(v);
    }

    static double dbl(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return v instanceof Boolean && (Boolean) v ? 1 : 0;
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) {
        return (T) o;
    }

    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? cast(o) : new LinkedHashMap<>();
    }

    static List<Object> asList(Object o) {
        return o instanceof List ? cast(o) : new ArrayList<>();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    static List<Map<String, Object>> copies(Collection<Map<String, Object>> records) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : records) {
            out.add(cast(copy(r)));
        }
        return out;
    }

    /** One page of items (pageindex from 1, pagesize 15 by default) under key, with totalcount. */
    static Map<String, Object> page(Req r, List<?> items, String key) {
        return obj("totalcount", items.size(), key, slice(r, items));
    }

    static List<Object> slice(Req r, List<?> items) {
        int size = r.i("pagesize") > 0 ? r.i("pagesize") : 15;
        int from = Math.max(0, r.i("pageindex") - 1) * size;
        return new ArrayList<>(items.subList(Math.min(from, items.size()), Math.min(from + size, items.size())));
    }

    long now() {
        return System.currentTimeMillis() / 1000L;
    }

    long dayBegin(long seconds) {
        return LocalDate.ofInstant(Instant.ofEpochSecond(seconds), zone).atStartOfDay(zone).toEpochSecond();
    }
}
