package com.tortavia.cling.menu.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.cling.sdk.ClingSdk;
import app.model2.LostDeviceInfo;
import app.model2.LostItem;
import app.util.BleDisconnectDao;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.staminaview.StaminaView;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.stub.band.VirtualBand;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 62: the developer tools, against the band and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SandboxJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Before
    public void signIn() {
        app.signIn("dev@example.com", "secret1");
    }

    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The rows the screen's list shows (its adapter also counts the list's header and footer). */
    private static Map row(ListView list, int index) {
        return (Map) list.getAdapter().getItem(index + 1);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Seeds minute records in the app's database, the way a band sync leaves them. */
    private static void saveMinutes(long from, int count) {
        ArrayList<MinuteData> minutes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MinuteData m = new MinuteData();
            m.minuteTimestamp = from + i * 60;
            m.walkSteps = 80;
            minutes.add(m);
        }
        DatabaseHelper.getInstance().saveMinuteDataRaw(minutes);
    }

    /** Sandbox: each row opens its tool (rows are numbered from 1 under the list's header). */
    @Test
    public void sandboxRowsOpenTheirTools() {
        SandboxActivity sandbox = start(SandboxActivity.class);
        ListView list = sandbox.findViewById(R.id.activity_content_list);
        Class[] tools = {DebugLogActivity.class, BleDeviceSignalActivity.class, MinuteDataActivity.class,
                MinuteTimestampActivity.class, BleTimingActivity.class, BleDisconnectCountTestActivity.class,
                UploadMinuteDataActivity.class, BleCommandDbgActivity.class, ReportMyLostedDeviceActivity.class,
                BezierTestActivity.class, StaminaTestActivity.class, LoginTestActivity.class, DbTestActivity.class};
        for (int row = 1; row <= tools.length; row++) {
            list.performItemClick(null, row, row);
            Intent next = shadowOf(sandbox).getNextStartedActivity();
            assertEquals(tools[row - 1].getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(tools[row - 1], next).setup();
        }
    }

    /** BLE command debug: a row of the list sends its command code (position + 1) to the band. */
    @Test
    public void commandRowIsSentToTheBand() {
        VirtualBand band = app.pairBand();
        BleCommandDbgActivity screen = start(BleCommandDbgActivity.class);
        ListView commands = screen.findViewById(R.id.bleDebug_listView_command_list);
        commands.performItemClick(null, 4, 4);
        AppHarness.waitFor(() -> band.settings.containsKey("cmd5"));
    }

    /** BLE timing: the write delay of each test command sent to the band is listed. */
    @Test
    public void timingListsWriteDelays() {
        app.pairBand();
        BleTimingActivity screen = start(BleTimingActivity.class);
        type(screen, R.id.input, "3");
        screen.findViewById(R.id.btn_4).performClick();
        ListView list = screen.findViewById(R.id.ble_timing_list_view);
        AppHarness.waitFor(() -> list.getAdapter().getCount() >= 6);
        assertTrue(row(list, 3).get("content").toString().contains("w/res"));
    }

    /** Device signal: the band nearby is listed under the header row. */
    @Test
    public void signalListsTheBand() {
        VirtualBand band = app.pairBand();
        BleDeviceSignalActivity screen = start(BleDeviceSignalActivity.class);
        ListView list = screen.findViewById(R.id.activity_ble_device_signal_listView);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        assertEquals(band.name, row(list, 1).get("Device"));
    }

    /** Disconnect count: a lost link is counted in the band's history. */
    @Test
    public void disconnectIsCounted() {
        BleDisconnectDao.initDatabase(); // as StartupActivity does
        VirtualBand band = app.pairBand();
        app.ble.disconnectBleDevice();
        AppHarness.waitFor(() -> !app.ble.isBleConnected());
        BleDisconnectCountTestActivity screen = start(BleDisconnectCountTestActivity.class);
        ListView list = screen.findViewById(R.id.activity_content_list);
        AppHarness.waitFor(() -> list.getAdapter() != null);
        assertEquals(band.name, row(list, 2).get("starttime"));
        assertEquals("1", row(list, 2).get("index"));
    }

    /** Minute timestamps: the minutes the band synced are listed, one row each. */
    @Test
    public void syncedMinutesAreListed() {
        app.pairBand();
        app.ble.loadDeviceData();
        AppHarness.waitFor(() -> DeviceState.getInstance().getListCache().size() >= VirtualBand.FIRST_SYNC_MINUTES - 1);
        MinuteTimestampActivity screen = start(MinuteTimestampActivity.class);
        ListView list = screen.findViewById(R.id.activity_content_list);
        Object first = DeviceState.getInstance().getListCache().get(0);
        assertEquals(String.valueOf(first), row(list, 0).get("timestamp"));
    }

    /** Minute timestamps: a hole of more than a minute between synced minutes is flagged. */
    @Test
    public void missingMinutesAreFlagged() {
        DeviceState.getInstance().getListCache().addAll(Arrays.asList(1700000040L, 1700000100L, 1700000340L));
        MinuteTimestampActivity screen = start(MinuteTimestampActivity.class);
        ListView list = screen.findViewById(R.id.activity_content_list);
        assertEquals("1700000100", row(list, 1).get("timestamp"));
        assertEquals("Lost data!!! 240s", row(list, 2).get("timestamp"));
    }

    /** Minute data: the day's minutes go out by e-mail as a TSV file. */
    @Test
    public void minuteDataIsMailed() throws Exception {
        saveMinutes(DateUtils.getTodayBeginSeconds() + 60, 3);
        MinuteDataActivity screen = start(MinuteDataActivity.class);
        type(screen, R.id.minute_data_text, "qa@example.com");
        type(screen, R.id.edit_text, "1");
        screen.findViewById(R.id.minute_data_view).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("qa@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File[] files = new File(DisplayUtils.getExportRootDir() + "minutedata").listFiles();
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(files[0].getName()));
        try (InputStream in = new java.io.FileInputStream(files[0])) {
            String tsv = new String(in.readAllBytes());
            assertTrue(tsv.startsWith(MinuteData.getTsvHeader()));
            assertTrue(tsv.contains("\t" + (DateUtils.getTodayBeginSeconds() + 60) + "\t 80\t"));
        }
    }

    /** Upload minute data: the minutes of the days asked for go up to the server again. */
    @Test
    public void minutesAreUploaded() {
        long from = DateUtils.getNowSeconds() / 60 * 60 - 2 * 86400;
        saveMinutes(from, 5);
        ClingSharedPreferenceUtil.getInstance().setLastUploadTime(from + 600);
        UploadMinuteDataActivity screen = start(UploadMinuteDataActivity.class);
        type(screen, R.id.uploadDays, "3");
        screen.findViewById(R.id.uploadBtn).performClick();
        AppHarness.waitFor(() -> ClingSharedPreferenceUtil.getInstance().getLastUploadTime() == from + 240);
        Map data = (Map) app.call(l -> app.api.requestMinuteDataRange(from, from + 600, l)).get("data");
        assertEquals(5, ((List) data.get("activityminutedata")).size());
    }

    /** Job 63: a lost band is reported; once someone reports it found, its details list the finding. */
    @Test
    public void lostBandIsReportedAndSeenFound() {
        ReportMyLostedDeviceActivity report = start(ReportMyLostedDeviceActivity.class);
        type(report, R.id.contact, "555 0100");
        report.findViewById(R.id.locateSubmit).performClick();
        AppHarness.waitFor(() -> shadowOf(report).peekNextStartedActivity() != null);
        Intent details = shadowOf(report).getNextStartedActivity();
        long lostId = details.getLongExtra(MyLostedDeviceDetailsActivity.BUNDLE_KEY_SEARCHING_DEVICE_DETAIL_LOST_ID, 0);
        assertEquals("555 0100", app.server.records("losts").get(0).get("phone"));
        LostItem found = new LostItem();
        found.lostId = lostId;
        found.address = "Main St";
        app.call(l -> app.api.reportFoundDevice(found, l)); // the finder's app
        MyLostedDeviceDetailsActivity screen = Robolectric.buildActivity(MyLostedDeviceDetailsActivity.class, details).setup().get();
        ListView list = screen.findViewById(R.id.list_view_location_records);
        AppHarness.waitFor(() -> list.getAdapter() != null); // shown once the answer arrives, not only from the cache
        assertEquals(lostId, row(list, 0).get("lostid"));
    }

    /** The lost bands the service lists to look out for keep the contact their owner left. */
    @Test
    public void listedLostBandKeepsItsContact() {
        ReportMyLostedDeviceActivity report = start(ReportMyLostedDeviceActivity.class);
        type(report, R.id.contact, "555 0100");
        report.findViewById(R.id.locateSubmit).performClick();
        AppHarness.waitFor(() -> app.server.records("losts").size() == 1);
        Map data = (Map) app.call(l -> new app.net.ClingApi(app.network).requestLostDevicesList(l)).get("data");
        assertEquals("555 0100", new LostDeviceInfo((Map) ((List) data.get("losts")).get(0)).extra);
    }

    /** DB test: the date typed becomes its timestamp; fields left empty give 0. */
    @Test
    public void dbTestShowsTimestamps() {
        DbTestActivity screen = start(DbTestActivity.class);
        int[] start = {R.id.start_field_1, R.id.start_field_2, R.id.start_field_3, R.id.start_field_4, R.id.start_field_5};
        String[] date = {"2024", "3", "5", "7", "30"};
        for (int i = 0; i < start.length; i++) {
            type(screen, start[i], date[i]);
        }
        screen.findViewById(R.id.db_test_button).performClick();
        long expected = LocalDateTime.of(2024, 3, 5, 7, 30).atZone(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(String.valueOf(expected), ((TextView) screen.findViewById(R.id.db_test_tv)).getText().toString());
        assertEquals("0", ((TextView) screen.findViewById(R.id.tv)).getText().toString());
    }

    /** Debug log: the app's log lines show while the screen is open. */
    @Test
    public void debugLogShowsLogLines() {
        DebugLogActivity screen = start(DebugLogActivity.class);
        ClingSdk.debugMode = true;
        LogUtil.enableTag("BandLink");
        LogUtil.logError("BandLink", "link lost %d", 3);
        shadowOf(Looper.getMainLooper()).idle(); // its broadcast reaches the screen
        ListView list = screen.findViewById(R.id.activity_content_list);
        assertEquals("link lost 3", row(list, 1).get("log"));
    }

    /** Stamina test: the chart gets a random set of samples, the count shown. */
    @Test
    public void staminaChartGetsSamples() {
        StaminaTestActivity screen = start(StaminaTestActivity.class);
        screen.findViewById(R.id.stamina_generate_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("测试数据个数: "));
        assertTrue(((android.view.ViewGroup) screen.findViewById(R.id.dataGraphContainer)).getChildAt(0) instanceof StaminaView);
    }
}
