/*
 * Points the app's network settings at two loopback HTTP servers: one answers every API path, and
 * the other, on the next port, takes image uploads. The tests then drive ClingApi through
 * ClingNetWorkService. The answer handler records each path, query and JSON body. It sleeps for 50
 * ms, which would make any overlap between requests show up in maxInFlight. It replies with a
 * status taken once from script, or 200 by default. Login returns request token rt1, and each
 * auth/token call issues tok1, tok2 and so on. Recorder counts replies with a latch, and signedIn
 * sets or clears the shared DeviceState session, both around each test and within it.
 */
package com.tortavia.clingsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util2.ClingApi;

import com.tortavia.cling.harness.AppHarness;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request path of ClingNetWorkService and ClingApi against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class ClingNetWorkServiceTest {
    /**
     * The API server, bound to a free loopback port.
     */
    private HttpServer server;
    /**
     * The upload server, bound to the API port + 1.
     */
    private HttpServer uploader;
    /**
     * Each entry records a request: the path with its query for API calls, or the summary line for
     * uploads.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Each API request body, in arrival order, parsed as JSON.
     */
    private final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    /** Path to the answer it gets once: a status_code, or "http500". */
    private final Map<String, String> script = new ConcurrentHashMap<>();
    /**
     * The number of requests the answer handler is serving at this moment.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * The highest value inFlight has reached, which shows whether requests ever overlapped.
     */
    private final AtomicInteger maxInFlight = new AtomicInteger();
    /**
     * Issues the access tokens, so the first one is "tok1".
     */
    private final AtomicInteger tokens = new AtomicInteger();
    private ClingApi api;

    @Before
    public void setUp() throws Exception {
        // The image uploader listens on the API port + 1.
        while (uploader == null) {
            // Port 0 lets the system pick a free port.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            try {
                uploader = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getAddress().getPort() + 1), 0);
            } catch (java.net.BindException e) {
                // On a clash, the API server is released and the loop picks a new port.
                server.stop(0);
            }
        }
        // The root context catches every API path.
        server.createContext("/", this::answer);
        uploader.createContext("/api/direct", this::upload);
        server.start();
        uploader.start();
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        prefs.setEteConfigDone(true);
        prefs.setEteServerAddr("http://127.0.0.1");
        prefs.setEteServerPort(String.valueOf(server.getAddress().getPort()));
        // The session is cleared before the service is built, so no earlier token is used.
        signedIn(null);
        api = new ClingApi(Robolectric.setupService(ClingNetWorkService.class));
    }

    @After
    public void tearDown() {
        // stop(0) stops the servers without waiting for exchanges that are still open.
        server.stop(0);
        uploader.stop(0);
        // The singletons outlive the test: leave no session or server setting behind.
        signedIn(null);
        DeviceState.getInstance().getSharedHelper().status = 0;
        ClingSharedPreferenceUtil.getInstance().setEteConfigDone(false);
    }

    private void upload(HttpExchange exchange) throws java.io.IOException {
        // ISO-8859-1 maps every byte to one character, so the binary image does not break the text
        // searches.
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        // The record is the path and then three flags: a multipart content type, a ufile part
        // whose file name starts with "7_", and a request_body part. A correct upload gives
        // "/api/direct true true true".
        calls.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type").startsWith("multipart/form-data")
                + " " + form.contains("name=\"ufile\"; filename=\"7_") + " " + form.contains("name=\"request_body\""));
        byte[] bytes = "{\"status_code\":\"200\",\"data\":[{\"url\":\"http://127.0.0.1/a.png\"}]}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        // The counter is incremented on entry and decremented in finally, so maxInFlight holds the
        // peak number of concurrent requests.
        int now = inFlight.incrementAndGet();
        maxInFlight.accumulateAndGet(now, Math::max);
        try {
            // The leading slash is dropped, so "/auth/token" becomes "auth/token", which matches
            // the keys in script.
            String path = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getQuery();
            calls.add(path + (query == null ? "" : "?" + query));
            // A body that is not JSON throws here and is answered with 400 by the catch block
            // below.
            bodies.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // The 50 ms pause makes overlapping requests, if the service sent any, show up in
            // maxInFlight.
            Thread.sleep(50);
            // remove makes each scripted answer apply once, so a retry of the same path gets 200.
            String status = script.remove(path);
            if ("http500".equals(status)) {
                // A length of -1 sends the 500 status with no body.
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            Map<String, Object> data = new HashMap<>();
            if (path.equals("auth/email/login")) {
                data.put("request_token", "rt1");
                data.put("userid", 7);
            } else if (path.equals("auth/token")) {
                // Each token request gets a new token, so the first one is "tok1".
                data.put("access_token", "tok" + tokens.incrementAndGet());
            }
            Map<String, Object> reply = new HashMap<>();
            // A scripted code replaces "200" inside a normal HTTP 200 reply.
            reply.put("status_code", status == null ? "200" : status);
            reply.put("data", data);
            reply.put("error_msg", "");
            byte[] bytes = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            // Any failure while handling the request, such as a body that is not JSON, is answered
            // with a 400 status and no body.
            exchange.sendResponseHeaders(400, -1);
        } finally {
            inFlight.decrementAndGet();
            // Closing in finally ends the exchange on every path, including the 500 reply and the
            // error path.
            exchange.close();
        }
    }

    /** A session with the given access token and request token "rt9"; null clears both. */
    private void signedIn(String accessToken) {
        DeviceState state = DeviceState.getInstance();
        // userName holds the access token, and the service sends it as the access_token query.
        state.userName = accessToken;
        state.requestToken = accessToken == null ? null : "rt9";
        // sensorReady is true only while a session is set.
        state.sensorReady = accessToken != null;
    }

    /** Counts answers; failures are kept as "failed:" + the error object. */
    private static class Recorder extends AppHarness.ReplyListener {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final CountDownLatch done;

        Recorder(int expected) {
            // expected is the number of replies await waits for. The first test passes 0 because
            // it waits on its own latch.
            done = new CountDownLatch(expected);
        }

        boolean await() throws InterruptedException {
            // This returns false if the expected replies do not arrive within 10 seconds.
            return done.await(10, TimeUnit.SECONDS);
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap response) {
            // The base URL and the query are removed, so ".../user/page/home?access_token=tok" is
            // recorded as "user/page/home".
            seen.add(request.url.substring(ClingNetWorkService.mServerBaseUrl.length()).replaceAll("\\?.*", ""));
            done.countDown();
            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {
            seen.add("failed:" + response);
            done.countDown();
        }
    }

    @Test
    public void signInSendsTheEnvelopeAndLaterCallsCarryTheAccessToken() throws Exception {
        final CountDownLatch home = new CountDownLatch(1);
        api.signIn("ann@example.com", "secret", new Recorder(0) {
            @Override
            public boolean onResponse(ServerRequest request, HashMap response) {
                // Each reply starts the next step: login leads to a token request, the token leads
                // to the homepage, and the homepage releases the latch.
                Map data = (Map) response.get("data");
                if (request.url.contains("auth/email/login")) {
                    api.requestAccessToken3((String) data.get("request_token"), this);
                } else if (request.url.contains("auth/token")) {
                    api.requestHomePageInfo(7, this);
                } else {
                    home.countDown();
                }
                return true;
            }
        });

        assertTrue(home.await(10, TimeUnit.SECONDS));
        // tok1 appears because this test issues the first token.
        assertEquals(Arrays.asList("auth/email/login", "auth/token", "user/page/home?access_token=tok1"), calls);
        JSONObject envelope = bodies.get(0);
        // The body sent is an envelope, and its request_body field holds the call's own parameters
        // as a JSON string.
        assertTrue(envelope.has("udid") && envelope.has("timestamp") && envelope.has("signature"));
        JSONObject params = new JSONObject(envelope.getString("request_body"));
        assertEquals("login", params.getString("type"));
        assertEquals("ann@example.com", params.getString("username"));
        // The token request carries the rt1 that the login reply returned.
        assertEquals("rt1", new JSONObject(bodies.get(1).getString("request_body")).getString("request_token"));
    }

    @Test
    public void queuedRequestsGoOneAtATimeInOrder() throws Exception {
        signedIn("tok");
        Recorder recorder = new Recorder(3);
        api.requestHomePageInfo(7, recorder);
        api.requestUserExtInfo(7, recorder);
        api.requestAppVersion(recorder);

        assertTrue(recorder.await());
        // The three calls arrive in the order they were queued; file/app carries no access_token
        // query.
        assertEquals(Arrays.asList("user/page/home?access_token=tok", "user/extinfo/get?access_token=tok", "file/app"), calls);
        // Despite the 50 ms pause in each answer, no two requests were in flight at once.
        assertEquals(1, maxInFlight.get());
    }

    @Test
    public void logoutCodeClearsTheQueueAndBroadcastsLogout() throws Exception {
        signedIn("tok");
        // This scripted code must trigger the logout broadcast.
        script.put("user/page/home", "4000");
        Recorder recorder = new Recorder(1);
        api.requestHomePageInfo(7, recorder);
        api.requestUserExtInfo(7, recorder);

        AppHarness.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> ClingNetWorkService.ACTION_NETWORK_LOGOUT.equals(intent.getAction())));
        Recorder after = new Recorder(1); // queued behind whatever the logout left in the queue
        api.requestAppVersion(after);
        assertTrue(after.await());
        // The extinfo call queued before the logout was never sent.
        assertEquals(Arrays.asList("user/page/home?access_token=tok", "file/app"), calls);
        // The two requests queued before the logout reach neither onResponse nor onNetworkFailed.
        assertTrue(recorder.seen.isEmpty());
    }

    @Test
    public void expiredTokenIsRefreshedWithTheRequestTokenAndTheCallRetried() throws Exception {
        signedIn("old");
        // This code makes the service refresh the token and retry the call.
        script.put("user/page/home", "4002");
        Recorder recorder = new Recorder(1);
        api.requestHomePageInfo(7, recorder);

        assertTrue(recorder.await());
        assertEquals(Arrays.asList("user/page/home?access_token=old", "auth/token", "user/page/home?access_token=tok1"), calls);
        // The refresh sends the session's request token, rt9.
        assertEquals("rt9", new JSONObject(bodies.get(1).getString("request_body")).getString("request_token"));
        // The caller sees only the retried call's success, not the expired answer.
        assertEquals(Arrays.asList("user/page/home"), recorder.seen);
    }

    @Test
    public void imageGoesAsMultipartToTheUploaderOnTheNextPort() throws Exception {
        signedIn("tok");
        // A status of 7 is the value behind the "7_" file name prefix that the upload handler
        // checks.
        DeviceState.getInstance().getSharedHelper().status = 7;
        Recorder recorder = new Recorder(1);
        api.uploadImage(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888), 0, recorder);

        assertTrue(recorder.await());
        assertEquals(Arrays.asList("/api/direct true true true"), calls);
    }

    @Test
    public void failedCallReachesOnNetworkFailedAndTheQueueGoesOn() throws Exception {
        signedIn("tok");
        script.put("user/page/home", "http500");
        Recorder recorder = new Recorder(2);
        api.requestHomePageInfo(7, recorder);
        api.requestUserExtInfo(7, recorder);

        assertTrue(recorder.await());
        // The failed call reports 500 to onNetworkFailed, and the next queued call is still sent
        // and answered.
        assertEquals(Arrays.asList("failed:500", "user/extinfo/get"), recorder.seen);
    }
}
