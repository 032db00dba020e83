package com.tortavia.stub.server;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server stand-in through plain HTTP in the app's envelope, until app-level tests drive it. */
public class ClingServerTest {
    private final Gson gson = new Gson();
    private String base;

    @Before
    public void setUp() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = ClingServer.start(port).apiUrl();
    }

    @After
    public void tearDown() {
        ClingServer.stop();
    }

    private Map call(String path, String token, Object... kv) throws IOException {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        Map<String, Object> envelope = new HashMap<>();
        envelope.put("udid", "test");
        envelope.put("timestamp", "1700000000");
        envelope.put("request_body", gson.toJson(params));
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (token == null ? "" : "?access_token=" + token)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
        }
        return gson.fromJson(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), Map.class);
    }

    private static Map data(Map reply) {
        assertEquals(reply.toString(), "200", reply.get("status_code"));
        return (Map) reply.get("data");
    }

    private String signIn(String name, String password) throws IOException {
        String request = (String) data(call("auth/email/login", null, "type", "login", "username", name, "password", password)).get("request_token");
        return (String) data(call("auth/token", null, "request_token", request)).get("access_token");
    }

    @Test
    public void signUpSignInProfileMinuteDataAndFeed() throws IOException {
        Map signUp = data(call("auth/SignUp", null, "type", "signup", "username", "ann@example.org", "password", "h1"));
        int uid = ((Number) signUp.get("userid")).intValue();
        String token = signIn("ann@example.org", "h1");

        Map<String, Object> cfg = new HashMap<>();
        cfg.put("devicecfg_device_language", "en");
        data(call("user/profile/edit", token, "userid", uid, "nickname", "Ann", "device_cfg", cfg));
        cfg.clear();
        cfg.put("devicecfg_screen_on", 5);
        data(call("user/profile/edit", token, "device_cfg", cfg));
        Map profile = data(call("user/profile/get", token, "userid", String.valueOf(uid)));
        assertEquals("Ann", profile.get("nickname"));
        assertEquals("en", ((Map) profile.get("device_cfg")).get("devicecfg_device_language"));
        assertEquals(5.0, ((Map) profile.get("device_cfg")).get("devicecfg_screen_on"));

        Map<String, Object> timedata = new HashMap<>();
        timedata.put("dataversion", "v2.0");
        timedata.put("activityminutedata", List.of(Map.of("u", 1700000000, "ws", 30), Map.of("u", 1700000060, "ws", 12), Map.of("u", 1700090000, "ws", 9)));
        data(call("data/activity2", token, "timedata", timedata));
        List minutes = (List) data(call("data/activityStats2", token, "userid", uid, "startutcminute", 1700000000, "endutcminute", "1700086400"))
                .get("activityminutedata");
        assertEquals(2, minutes.size());
        assertEquals(12.0, ((Map) minutes.get(1)).get("ws"));

        data(call("social/content/submit", token, "userid", uid, "superid", 0, "replytoid", -1, "type", 1, "content", "first run", "time", "1700000100"));
        Map feed = data(call("social/content/all", token, "userid", String.valueOf(uid), "pageindex", 1, "pagesize", 15));
        assertEquals(1.0, feed.get("totalcount"));
        Map post = (Map) ((List) feed.get("contents")).get(0);
        assertEquals("first run", post.get("content"));
        assertEquals("Ann", post.get("nickname"));
    }

    @Test
    public void refusesWrongPasswordAndMissingOrUnknownTokens() throws IOException {
        data(call("auth/SignUp", null, "username", "bob", "password", "h2"));
        assertEquals("6011", call("auth/email/login", null, "username", "bob", "password", "nope").get("status_code"));
        assertEquals("4000", call("user/profile/get", null).get("status_code"));
        assertEquals("4004", call("user/profile/get", "forged").get("status_code"));
        signIn("bob", "h2");
    }
}
