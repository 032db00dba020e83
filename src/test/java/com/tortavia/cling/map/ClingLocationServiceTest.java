/*
 * Drives the location service along three paths. An SOS broadcast must produce one server record
 * with the stored address and the enabled contact. A location fix must send today's forecast and
 * air quality to the paired virtual band. A run started by the band must get phone GPS fixes
 * relayed to the band until the band's end signal stops the relay thread. Broadcasts with the
 * service's action strings drive it, and results are polled with AppHarness.waitFor because they
 * arrive asynchronously.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.model2.ContactInfo;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util2.ClingCommonUtil;

import cling.db.DatabaseHelper;

import com.tortavia.cling.MainCloudHealthActivity;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The location service (job 46): the band's SOS goes to the server with the last place and the contacts to call; the
 * weather goes to the band; a run the band starts gets the phone's GPS until the band ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClingLocationServiceTest {
    /**
     * Provides sign-in, the fake server with its seeded and recorded tables, and the paired
     * virtual band whose settings are read back.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void anSosFromTheBandIsSentWithTheLastPlace() {
        app.signIn("sos@example.com", "secret1");
        // The database is reset after sign-in so that the contact list holds only the contact
        // added below.
        ClingCommonUtil.resetDatabase(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MainCloudHealthActivity.class).setup(); // the signed-in main screen starts the service
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> ClingLocationService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        // The intent the main screen started is replayed to create and start the service, so it
        // runs with the same component and extras.
        Robolectric.buildService(ClingLocationService.class, start).create().startCommand(0, 1);
        ContactInfo contact = new ContactInfo();
        contact.id = 1;
        contact.name = "Ann";
        contact.number = "5550100";
        // The contact is switched on, and the SOS record must list exactly this contact.
        contact.onOff = true;
        DatabaseHelper.getInstance().addContactModel(contact);
        // The last place and address are stored before the broadcast, giving the SOS a place to
        // report.
        ClingSharedPreferenceUtil.getInstance().setLastUserLocation(31.2f, 121.4f);
        ClingSharedPreferenceUtil.getInstance().setLastAddress("1 Harbour Road");

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED"));
        // The upload is asynchronous, so the sosmessages table is polled until one record is
        // there.
        AppHarness.waitFor(() -> app.server.records("sosmessages").size() == 1);
        Map<String, Object> sos = app.server.records("sosmessages").get(0);
        assertEquals("1 Harbour Road", sos.get("address"));
        assertEquals(1, ((List<?>) sos.get("contact")).size());
    }

    private static Map<String, Object> map(Object... keyValues) {
        // Takes alternating keys and values: an odd count throws ArrayIndexOutOfBoundsException at
        // the last key, and a repeated key keeps the later value.
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    @Test
    public void theWeatherWhereIAmGoesToTheBandWithTheAirQuality() {
        app.signIn("weather@example.com", "secret1");
        VirtualBand band = app.pairBand();
        Calendar today = Calendar.getInstance();
        // The forecast day and month come from today's calendar (MONTH counts from 0, hence + 1)
        // so that the entry matches today.
        app.server.seed("weather", map("latitude", 31.2, "longitude", 121.4, "location", map("name", "Shanghai"),
                "weather", map("forecast", List.of(map("day", today.get(Calendar.DAY_OF_MONTH), "month", today.get(Calendar.MONTH) + 1,
                        "temperature_low", 12, "temperature_high", 21, "type", 3)))));
        // The air quality is seeded under the same city name that the weather's location carries.
        app.server.seed("aqi", map("city", "Shanghai", "aqi", 42));
        ClingSharedPreferenceUtil.getInstance().setLastCityName("Shanghai"); // as the service's geocoding keeps it

        ClingLocationService service = MyTrailStartV2ActivityTest.locationService();
        service.onStartCommand(new Intent(), 0, 1); // as the app starts it
        // The weather reaches the band only after this location fix reaches the service.
        MyTrailStartV2ActivityTest.fix(service, 0);
        AppHarness.waitFor(() -> band.settings.containsKey("weather0"));
        // Band settings hold strings, so 21 and 42 are compared as text.
        assertEquals("21", band.settings.get("weather0").get("temperature_high"));
        assertEquals("42", band.settings.get("weather0").get("aqi"));
    }

    /** The service's relay of a band-started run: a thread of its own that pauses between rounds, not among the others. */
    private static Thread relay(Set<Thread> others) {
        // Takes a fresh snapshot of live threads and keeps the first one missing from the earlier
        // set whose stack has a frame from ClingLocationService or its nested classes (by name
        // prefix) and a frame in a method named pause. It returns null while no such thread
        // exists.
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> !others.contains(t.getKey())
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(ClingLocationService.class.getName()))
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("pause")))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * On the phones the service names (here a Honor 6) the band's own end signal ends the run; elsewhere only 125 s
     * of band silence on the real clock does, which a test cannot wait for.
     */
    @Test
    public void aRunTheBandStartsGetsThePhonesGpsUntilTheBandEndsIt() {
        // The model is set before sign-in and the service start, so the service sees it from the
        // beginning.
        ShadowBuild.setModel("H60-L01");
        app.signIn("runner@example.com", "secret1");
        VirtualBand band = app.pairBand();
        ClingLocationService service = MyTrailStartV2ActivityTest.locationService();
        service.onStartCommand(new Intent(), 0, 1);
        // The bundle carries what the band's run message holds: a pace id taken from the current
        // second and a sport type.
        Bundle pace = new Bundle();
        pace.putLong("paceId", DateUtils.getNowSeconds());
        pace.putInt("sportType", 10);
        Intent run = new Intent("com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED").putExtra("paceInfo", pace);
        // Threads alive before the broadcast are recorded so the new relay thread can be told
        // apart from them.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        RuntimeEnvironment.getApplication().sendBroadcast(run);
        // Waits until the service has written workoutgps to the band, so the run has begun before
        // any fix is sent.
        AppHarness.waitFor(() -> band.settings.containsKey("workoutgps"));
        Thread[] relay = new Thread[1];
        // The one-element array lets the lambda keep the thread it found for the later liveness
        // check.
        AppHarness.waitFor(() -> (relay[0] = relay(others)) != null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.4);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        AppHarness.waitFor(() -> band.settings.containsKey("gps"));
        // The band receives the fix time in whole seconds; for example, 12345678 ms becomes 12345.
        assertEquals(String.valueOf(fix.getTime() / 1000), band.settings.get("gps").get("time"));

        pace.putInt("startendflag", 1); // the band ends the run
        // The same intent and bundle are sent again, now carrying the end flag.
        RuntimeEnvironment.getApplication().sendBroadcast(run.putExtra("paceInfo", pace));
        AppHarness.waitFor(() -> !relay[0].isAlive()); // after its last round
        band.settings.remove("gps");
        shadowOf(Looper.getMainLooper()).idle();
        // The gps setting was cleared and pending main-thread work was run; its staying absent
        // shows that no fix is relayed after the thread ends.
        assertFalse(band.settings.containsKey("gps"));
    }
}
