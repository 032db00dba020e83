package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.stub.band.ShadowClingBleControl;
import com.tortavia.stub.band.VirtualBand;
import com.tortavia.stub.server.ClingServer;

import app.gps.db.MedicineRemindDao;
import app.model2.DeviceConfig;
import app.model2.PillReminder;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import cling.db.DatabaseHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The band's jobs through ClingCommunicatorService, the band stand-ins and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
    private final Gson gson = new Gson();
    private ClingServer server;
    private String token;
    private int uid;
    private VirtualBand band;
    private ClingCommunicatorService service;

    @Before
    public void signIn() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = ClingServer.start(port);
        uid = ((Number) data(call("auth/SignUp", "type", "signup", "username", "band@example.org", "password", "h1")).get("userid")).intValue();
        String request = (String) data(call("auth/email/login", "type", "login", "username", "band@example.org", "password", "h1")).get("request_token");
        token = (String) data(call("auth/token", "request_token", request)).get("access_token");
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        prefs.setEteConfigDone(true);
        prefs.setEteServerAddr("http://127.0.0.1");
        prefs.setEteServerPort(String.valueOf(port));
        prefs.setCurrentUserId(uid);
        DeviceState state = DeviceState.getInstance();
        state.userName = token;
        state.deviceAddress = request;
        state.sensorReady = true;
        state.getSharedHelper().status = uid;
    }

    @After
    public void tearDown() {
        ClingServer.stop();
    }

    private Map call(String path, Object... kv) throws IOException {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        Map<String, Object> envelope = new HashMap<>();
        envelope.put("udid", "test");
        envelope.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        envelope.put("request_body", gson.toJson(params));
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path + (token == null ? "" : "?access_token=" + token)).openConnection();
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

    /** Runs the main looper (Bluetooth callbacks, handlers) until the condition holds; network calls run on their own thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Scan, connect, bind on the band (5 -> 4 -> 3) and on the server (user/quick/bind). */
    private void pair() throws InterruptedException {
        band = new VirtualBand(DisplayUtils.getDeviceNamePrefix() + " 7A", "D4:36:39:00:00:07");
        service = Robolectric.buildService(ClingCommunicatorService.class).create().get();
        ShadowClingBleControl.attach(service);
        service.setNetworkService(Robolectric.setupService(ClingNetWorkService.class));
        service.scanLeDevice(60000L);
        band.advertise();
        await(() -> ClingBleService.mFoundDeviceInfo != null && !ClingBleService.mFoundDeviceInfo.isEmpty());
        service.connectBleDevice(band.address);
        await(() -> !server.records("devices").isEmpty());
    }

    @Test
    public void pairsTheBandOnTheBandAndOnTheServer() throws InterruptedException {
        pair();

        assertEquals(3, band.bindingState);
        assertEquals(uid, band.bondUserId);
        assertEquals(band.clingId, server.records("devices").get(0).get("cling_id"));
    }

    @Test
    public void syncsTheBandsMinutesIntoTheDatabaseAndUpToTheServer() throws Exception {
        pair();
        long now = System.currentTimeMillis() / 1000;

        service.loadDeviceData();
        await(() -> DatabaseHelper.getInstance().countMinuteRecords(now - 7200, now) >= VirtualBand.FIRST_SYNC_MINUTES - 1);
        await(() -> {
            try {
                return ((List) data(call("data/activityStats2", "userid", uid, "startutcminute", now - 7200, "endutcminute", now))
                        .get("activityminutedata")).size() >= VirtualBand.FIRST_SYNC_MINUTES - 1;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void pushesAPillReminderAndTheDeviceSettingsToTheBand() throws InterruptedException {
        pair();
        PillReminder pill = new PillReminder();
        pill.setReminderId(5);
        pill.setLocalId(1);
        pill.setHour(8);
        pill.setMinute(30);
        pill.setWeekday(0x7F);
        MedicineRemindDao.getInstance().insert(pill);

        service.setPillReminderInfo();
        service.sendPillReminderInfo();
        DeviceConfig config = new DeviceConfig();
        config.hrDayInterval = 10;
        service.setDeviceCfgCtx(config);
        await(() -> band.settings.containsKey("pill0") && band.settings.containsKey("config"));

        assertEquals("8", band.settings.get("pill0").get("hour"));
        assertEquals("30", band.settings.get("pill0").get("minute"));
        assertEquals("600000", band.settings.get("config").get("PPGDayIntervalMilliSec"));
    }

    @Test
    public void updatesTheFirmwareToCompletion() throws InterruptedException {
        pair();
        byte[] image = new byte[4096];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        image[0] = (byte) 1320;
        image[1] = (byte) (1320 >> 8);
        image[2] = image[3] = 0;

        assertEquals(0, service.updatePeripheralFirmware(image, image.length));
        await(() -> "1.320".equals(band.softwareVersion));
        await(() -> service.getFirmwareUpgradeState() == 9);
    }

    @Test
    public void unbindsOnTheBandAndOnTheServer() throws InterruptedException {
        pair();

        service.unbindDevice();
        await(() -> server.records("devices").isEmpty());

        assertEquals(5, band.bindingState);
        assertEquals(-1, band.bondUserId);
    }
}
