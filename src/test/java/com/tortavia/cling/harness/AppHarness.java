package com.tortavia.cling.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util2.ClingApi;
import app.util2.ImageCache;
import cling.db.DatabaseHelper;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.stub.band.ShadowClingBleControl;
import com.tortavia.stub.server.ClingServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test harness (a JUnit rule): the server stand-in on a free loopback port P (uploader on P+1),
 * named in the app's own private-server setting before the network service starts; the app's
 * ClingNetWorkService and ClingCommunicatorService (band stand-in attached) served to bindService.
 */
public class AppHarness extends ExternalResource {
    public ClingServer server;
    public ClingNetWorkService network;
    public ClingCommunicatorService ble;
    public ClingApi api;

    @Override
    protected void before() throws Exception {
        freshApp();
        for (int tries = 0; server == null; tries++) {
            int port;
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            try {
                server = ClingServer.start(port);
            } catch (IOException e) {
                if (tries > 9) {
                    throw e;
                }
            }
        }
        String api = server.apiUrl();
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        prefs.setEteServerAddr(api.substring(0, api.lastIndexOf(':')));
        prefs.setEteServerPort(api.substring(api.lastIndexOf(':') + 1, api.length() - 1));
        prefs.setEteConfigDone(true);
        Application app = RuntimeEnvironment.getApplication();
        network = Robolectric.buildService(ClingNetWorkService.class).create().get();
        ble = Robolectric.buildService(ClingCommunicatorService.class).create().get();
        ShadowClingBleControl.attach(ble);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClingNetWorkService.class),
                new ComponentName(app, ClingNetWorkService.class), network.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ClingCommunicatorService.class),
                new ComponentName(app, ClingCommunicatorService.class), ble.onBind(null));
        this.api = new ClingApi(network);
    }

    @Override
    protected void after() {
        ClingServer.stop();
    }

    /** The app keeps its state in static singletons: each test starts it afresh, as a new process. */
    private static void freshApp() throws Exception {
        Field prefs = ClingSharedPreferenceUtil.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        DatabaseHelper.getInstance().close();
        DatabaseHelper.getInstance().resetInstance();
        DeviceState.getInstance().resetSession();
        DeviceState.getInstance().resetState();
        ImageCache.getInstance().session = null;
        ImageCache.getInstance().filter = null;
        ImageCache.getInstance().locationService = null;
    }

    /** Idles the main looper (background threads run on their own) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs the account up (if new) and in through the app's ClingApi and network service, with the
     * sign-in screens' steps between the calls: the service stores the default account and token.
     * Returns the user id.
     */
    public int signIn(String account, String password) {
        DeviceState state = DeviceState.getInstance();
        state.getProfile().username = account;
        state.getProfile().password = password;
        Map[] reply = new Map[1];
        ResponseListener listener = listener(reply);
        api.signUp(account, password, listener);
        await(reply);
        api.signIn(account, password, listener);
        Map data = (Map) await(reply).get("data");
        int userid = ((Number) data.get("userid")).intValue();
        state.getSharedHelper().status = userid;
        ClingSharedPreferenceUtil.getInstance().removeLogoutFlag();
        api.requestAccessToken3((String) data.get("request_token"), listener);
        ClingSharedPreferenceUtil.getInstance().setUserAccessToken((String) ((Map) await(reply).get("data")).get("access_token"));
        api.requestUserProfile(listener);
        await(reply);
        return userid;
    }

    private static Map await(Map[] reply) {
        waitFor(() -> reply[0] != null);
        Map r = reply[0];
        reply[0] = null;
        return r;
    }

    private static ResponseListener listener(Map[] reply) {
        return new ResponseListener() {
            @Override
            public boolean onResponse(ServerRequest request, HashMap<String, Object> response) {
                reply[0] = response;
                return true;
            }

            @Override
            public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
                return false;
            }

            @Override
            public void onResponse(ServerRequest request, String response) {
            }

            @Override
            public void onNetworkFailed(ServerRequest request, Object response) {
                Map failed = new HashMap();
                failed.put("failed", response);
                reply[0] = failed;
            }

            @Override
            public void onFileDownloadResponse(ServerRequest request, Object s) {
            }
        };
    }
}
