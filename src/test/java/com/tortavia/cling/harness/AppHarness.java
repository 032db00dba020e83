package com.tortavia.cling.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.UserInfoDao;
import app.util2.ClingApi;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import cling.db.BaseDao;
import cling.db.DatabaseHelper;

import com.tortavia.cling.util.ClingApp;
import com.tortavia.clingsdk.bleservice.ClingBleService;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.stub.band.ShadowClingBleControl;
import com.tortavia.stub.band.VirtualBand;
import com.tortavia.stub.server.AssistNow;
import com.tortavia.stub.server.ClingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import sun.misc.Unsafe;

/**
 * Test harness (a JUnit rule): the server stand-in on a free loopback port P (uploader on P+1),
 * named in the app's own private-server setting before the network service starts; the app's
 * ClingNetWorkService and ClingCommunicatorService (band stand-in attached) served to bindService.
 */
public class AppHarness extends ExternalResource {
    public ClingServer server;
    public ClingNetWorkService network;
    public ClingCommunicatorService ble;
    /**
     * Wraps the network service; every request helper sends through it.
     */
    public ClingApi api;
    /**
     * Static, so it outlives each rule instance and every test in the run reuses one folder.
     */
    private static Path external;

    @Override
    protected void before() throws Exception {
        // One external-storage folder for all tests, emptied for each: FileConstants keeps the path it found first.
        if (external == null) {
            external = Files.createTempDirectory("cling-external");
        }
        // Reverse path order puts each child before its folder, e.g. external/a/b before
        // external/a, so folders are already empty when they are deleted; the root itself is kept.
        try (java.util.stream.Stream<Path> old = Files.walk(external)) {
            old.sorted(java.util.Comparator.reverseOrder()).filter(f -> !f.equals(external)).forEach(f -> f.toFile().delete());
        }
        ShadowEnvironment.setExternalStoragePublicDirectory(external);
        // The resets happen before the services are created, so those start against clean
        // singletons.
        freshApp();
        // A port found free can be taken again before the server binds it, so binding is retried
        // with a new port; the eleventh failure, at tries 10, is rethrown.
        for (int tries = 0; server == null; tries++) {
            int port;
            // Port 0 asks the system for any free port; the socket is closed again before the
            // server binds that port.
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
        AssistNow.route(server); // the app's fixed AssistNow address opens on the server stand-in
        String api = server.apiUrl();
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        prefs.setEteServerAddr(api.substring(0, api.lastIndexOf(':')));
        prefs.setEteServerPort(api.substring(api.lastIndexOf(':') + 1, api.length() - 1));
        prefs.setEteConfigDone(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // Bluetooth on, as on a phone in use
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true); // as on the phones the app is for
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // and its storage mounted
        // Only create() runs here; onBind(null) below supplies the binders that bindService then
        // returns for these two intents.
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
        awaitNetworkIdle(); // what the test's screens still fetch lands in this test, not in the next one
        ble.onDestroy(); // the band link ends with the test (its GATT is kept in static fields)
        stopBandLoop();
        stopBackgroundChecks();
        // Runs what the stopped threads and services posted to the main thread while the server
        // can still answer.
        shadowOf(Looper.getMainLooper()).idle();
        // Stopped last, so replies to any request sent during the clean-up still arrive.
        ClingServer.stop();
    }

    /**
     * The BLE service's periodic loop runs until its static threadStopped, which only a new process
     * clears; left running, it would reload the login flag into the next test's DeviceState.
     */
    private static void stopBandLoop() {
        try {
            // threadStopped is private and static, so it is set by reflection; it only takes
            // effect once the loop checks it.
            Field stopped = ClingBleService.class.getDeclaredField("threadStopped");
            stopped.setAccessible(true);
            stopped.set(null, true);
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                // Matches threads running run() of a nested or anonymous class of ClingBleService,
                // which is where the loop runs.
                if (Arrays.stream(t.getValue()).anyMatch(frame -> frame.getClassName().startsWith(ClingBleService.class.getName() + "$")
                        && frame.getMethodName().equals("run"))) {
                    t.getKey().interrupt(); // wakes it from its pause, so it sees the flag
                    // Waits at most 5 s for the thread to end; a thread still running after that
                    // is left as it is.
                    t.getKey().join(5000);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // A renamed field shows up as a test failure rather than as a loop left running.
            throw new AssertionError(e);
        }
    }

    /**
     * The app's background checks (ClingApp: after each pause an AsyncTask sleeps 2 s, then marks the app as
     * gone to the background) end with the test; left queued on AsyncTask's serial executor, they marked later
     * tests' app as backgrounded, so a later screen's resume started a band sync that replaced the profile.
     */
    private static void stopBackgroundChecks() {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown); // runs once every task queued before it has run
        // The checks run one after another on the serial executor, so each poll interrupts
        // whichever one is sleeping now, until the marker task has run after all of them.
        waitFor(() -> {
            Thread.getAllStackTraces().forEach((thread, frames) -> {
                if (Arrays.stream(frames).anyMatch(frame -> frame.getClassName().equals(ClingApp.class.getName())
                        && frame.getMethodName().equals("runBackgroundCheck"))) {
                    thread.interrupt(); // wakes it from its sleep, which it leaves without marking anything
                }
            });
            return drained.getCount() == 0;
        });
    }

    /** Waits until the network service has answered every request it holds and its threads have handed the answers on. */
    private void awaitNetworkIdle() {
        waitFor(() -> {
            try {
                // requestQueue is private, so it is read by reflection on each poll.
                Field queue = ClingNetWorkService.class.getDeclaredField("requestQueue");
                queue.setAccessible(true);
                Collection<?> requests = (Collection<?>) queue.get(network);
                // Idle means no queued request, with a null queue counted as empty, and no thread
                // with a frame in ClingNetWorkService or its inner classes.
                return (requests == null || requests.isEmpty()) && Thread.getAllStackTraces().values().stream()
                        .flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().startsWith(ClingNetWorkService.class.getName()));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Delivers to the screens the answers that the threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app keeps its state in static singletons: each test starts it afresh, as a new process. */
    private static void freshApp() throws Exception {
        Field prefs = ClingSharedPreferenceUtil.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        // Clearing the cached preferences keeps the last test's preferences from carrying over.
        prefs.set(null, null);
        // Closed before the instance is reset, so the last test's database connection isn't left
        // open.
        DatabaseHelper.getInstance().close();
        DatabaseHelper.getInstance().resetInstance();
        DeviceState.getInstance().resetSession();
        DeviceState.getInstance().resetState();
        // These fields hold the last test's goal, session and services, which the new test must
        // not see.
        DeviceState.getInstance().currentGoal = null;
        ImageCache.getInstance().session = null;
        ImageCache.getInstance().filter = null;
        ImageCache.getInstance().locationService = null;
        forgetTables();
        Field paths = FileProvider.class.getDeclaredField("sCache"); // its roots are the last test's folders
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // FileConstants' final paths were built from the first test's folders, as once per process
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Plain reflection can't set these static final fields, so setFinal writes them.
        setFinal(FileConstants.class, "tempFacePath", files.getAbsolutePath() + "/tempface.png");
        setFinal(FileConstants.class, "gePngPath", files.getAbsolutePath() + "/geheat.png");
        setFinal(FileConstants.class, "tempFaceUri", Uri.fromFile(new File(files, "tempface.png")));
        UserInfoDao.initTable(); // the account table, which StartupActivity creates first
    }

    /**
     * Writes a static field, final or not, through Unsafe at the field's static base and offset;
     * this works for static fields only.
     */
    private static void setFinal(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
    }

    /** The tables (BaseDao singletons) remember that they created theirs; a new test's database has none. */
    private static void forgetTables() throws Exception {
        Field table = BaseDao.class.getDeclaredField("tableName");
        table.setAccessible(true);
        ClassLoader loader = BaseDao.class.getClassLoader();
        // Walks up from the compiled BaseDao.class: its parent is cling/db, then cling, then the
        // classes root. This needs the classes to sit in a folder rather than in a jar.
        Path classes = Paths.get(loader.getResource("cling/db/BaseDao.class").toURI()).getParent().getParent().getParent();
        // Only the DAOs in these four packages are reset.
        for (String dir : new String[] {"app/gps/db", "app/social", "app/util", "app/util2"}) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(classes.resolve(dir), "*.class")) {
                for (Path file : files) {
                    // For example, app/util with UserInfoDao.class gives app.util.UserInfoDao;
                    // initialize false keeps the scan itself from running static initialisers.
                    Class<?> c = Class.forName((dir + "/" + file.getFileName()).replace('/', '.').replace(".class", ""), false, loader);
                    // Only top-level DAO classes count; each must have a public static
                    // getInstance, whose singleton then has its tableName cleared.
                    if (BaseDao.class.isAssignableFrom(c) && c.getEnclosingClass() == null) {
                        table.set(c.getMethod("getInstance").invoke(null), null);
                    }
                }
            }
        }
    }

    /**
     * Connects a band stand-in to the app's ClingCommunicatorService as the pairing screen does (scan
     * filter, scan, connect), publishes the service and the band as the BLE screens do, and waits
     * until the app has bound the band to the signed-in account.
     */
    public VirtualBand pairBand() {
        return pairBand(1);
    }

    /** The same with a band of the given device type (the pairing screen's choice, e.g. 21 for T10). */
    public VirtualBand pairBand(int deviceType) {
        DisplayUtils.setScanFilter(deviceType);
        // The name starts with the prefix that the filter just set, so the scan accepts the band.
        VirtualBand band = new VirtualBand(DisplayUtils.getDeviceNamePrefix() + " 7A", "D4:36:39:00:00:07");
        ble.setNetworkService(network);
        ble.clearFoundList(); // as the pairing screen does before it scans
        // A 60 s scan outlasts the 20 s that waitFor allows.
        ble.scanLeDevice(60000L);
        band.advertise();
        waitFor(() -> ClingBleService.mFoundDeviceInfo != null && !ClingBleService.mFoundDeviceInfo.isEmpty());
        ble.connectBleDevice(band.address);
        waitFor(ble::isBleConnected);
        // Published as the BLE screens do it; the address is stored in lower case.
        DeviceState.getInstance().serialNumber = band.address.toLowerCase();
        DeviceState.getInstance().communicatorService = ble;
        waitFor(() -> band.bindingState == 3);
        return band;
    }

    /** The last three minutes, of 1000 steps each with pulses 70, 80 and 90, stored as a band sync stores them. */
    public static void saveMinutes() {
        ArrayList<MinuteData> minutes = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            MinuteData minute = new MinuteData();
            // Floors now to a whole minute and steps back i minutes: now at 1000 s gives 960, then
            // 900, 840 and 780 for i from 1 to 3, so the current, unfinished minute is left out.
            minute.minuteTimestamp = DateUtils.getNowSeconds() / 60 * 60 - i * 60;
            minute.walkSteps = 1000;
            minute.heartRate = 60 + i * 10;
            minutes.add(minute);
        }
        DatabaseHelper.getInstance().saveMinuteDataRaw(minutes);
    }

    /** The picture a camera or crop leaves where the app asked for it (FileConstants.tempFacePath). */
    public static void photoTaken() throws IOException {
        File photo = new File(FileConstants.tempFacePath);
        // The folder may not exist, since before() empties external storage for each test.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 40 PNG; PNG is lossless, so the quality value of 100 is ignored.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Idles the main looper (background threads run on their own) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the main looper's clock by 20 ms and runs what falls due, so delayed posts
            // fire too; the condition is checked after each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last try still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Gives background threads real time between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The class name of the screen that the activity starts next, once it has started one. */
    public static String nextScreen(Activity from) {
        // peek leaves the intent in place and get then consumes it, so the next call sees the
        // screen started after this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Starts the screen that the given one opened, as the system would; the permission request is skipped. */
    public static Activity startNext(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            // Intents with no component, such as the skipped permission request, are consumed and
            // ignored, and polling goes on to the next intent.
            started[0] = i != null && i.getComponent() == null ? null : i;
            return started[0] != null;
        });
        try {
            // setup runs the new screen through create, start and resume; a class name that
            // doesn't load becomes an IllegalStateException.
            return Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the account on the server through the app's ClingApi (auth/SignUp); returns the reply. */
    public Map signUp(String account, String password) {
        // A one-slot array, so that the listener can hand the reply back to this method.
        Map[] reply = new Map[1];
        api.signUp(account, password, listener(reply));
        return await(reply);
    }

    /**
     * Signs the account up (if new) and in through the app's ClingApi and network service, with the
     * sign-in screens' steps between the calls: the service stores the default account and token, and
     * the network service is published for the screens that follow. Returns the user id.
     */
    public int signIn(String account, String password) {
        DeviceState state = DeviceState.getInstance();
        // The credentials go into the profile first, as the sign-in screens fill it.
        state.getProfile().username = account;
        state.getProfile().password = password;
        // The reply is ignored, so an account that already exists goes on to sign in.
        signUp(account, password);
        Map[] reply = new Map[1];
        // One listener serves all the calls; each await clears the slot, so every await gets the
        // reply to the call just made.
        ResponseListener listener = listener(reply);
        api.signIn(account, password, listener);
        Map data = (Map) await(reply).get("data");
        // The reply's data must hold userid and request_token; otherwise this line or the token
        // request fails with an exception.
        int userid = ((Number) data.get("userid")).intValue();
        state.getSharedHelper().status = userid;
        ClingCommonUtil.resetDatabase(RuntimeEnvironment.getApplication()); // the user's own tables, as after a sign-in
        ClingSharedPreferenceUtil.getInstance().removeLogoutFlag();
        // Trades the request token for the access token that is stored next.
        api.requestAccessToken3((String) data.get("request_token"), listener);
        ClingSharedPreferenceUtil.getInstance().setUserAccessToken((String) ((Map) await(reply).get("data")).get("access_token"));
        api.requestGoalByType("day", listener); // the day's goal, as the sign-in of the builds with that main screen asks
        await(reply);
        api.requestUserProfile(listener);
        await(reply);
        // published as the sign-in screens' connection does, for the screens that follow
        state.networkService = network;
        ImageCache.getInstance().session = api;
        return userid;
    }

    /** Sends one request through the app's ClingApi (request.accept(listener)) and returns the server's reply. */
    public Map call(Consumer<ResponseListener> request) {
        Map[] reply = new Map[1];
        // Sends the request with a fresh listener and blocks until it answers or fails.
        request.accept(listener(reply));
        return await(reply);
    }

    private static Map await(Map[] reply) {
        waitFor(() -> reply[0] != null);
        Map r = reply[0];
        // Clearing the slot lets a reused listener's next reply be told apart from this one.
        reply[0] = null;
        return r;
    }

    private static ResponseListener listener(Map[] reply) {
        return new ReplyListener() {
            @Override
            public boolean onResponse(ServerRequest request, HashMap<String, Object> response) {
                reply[0] = response;
                return true;
            }

            @Override
            public void onNetworkFailed(ServerRequest request, Object response) {
                // A failure also fills the slot, as a map whose only key is failed, so await
                // returns instead of timing out.
                Map failed = new HashMap();
                failed.put("failed", response);
                reply[0] = failed;
            }
        };
    }

    /** A ResponseListener for replies and failures only: the simple, text and download answers are not asked for. */
    public abstract static class ReplyListener implements ResponseListener {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object s) {
        }
    }

    /** The text that the view and the views in it show, a line each, for "is it shown" checks. */
    public static String shownText(View v) {
        if (v instanceof TextView) {
            // TextView subclasses such as buttons count too, and each text ends a line.
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        // A view that is neither a TextView nor a group gives an empty string; groups are read
        // depth-first in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(shownText(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** The text of all rows of a list, as its adapter makes them. */
    public static String rowsText(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter gives an empty string.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // With no view to recycle, each row is built fresh from the adapter, including rows
            // that are off screen.
            out.append(shownText(adapter.getView(i, null, list)));
        }
        return out.toString();
    }
}
