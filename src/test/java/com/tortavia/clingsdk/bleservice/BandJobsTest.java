/*
 * Pairs a virtual band, starts a sync, and follows the band's minute records from the local
 * database up to the server. The server's day record for today must carry the calories summed from
 * the synced minutes. The server's minute data for the window must have as many entries as the
 * local database.
 */
package com.tortavia.clingsdk.bleservice;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertTrue;

import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A band sync through ClingCommunicatorService: minute records into the database, then up to the server with the day's totals. */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theBandsMinutesAreStoredAndUploadedWithTheDayTotals() {
        app.signIn("sync@example.com", "secret1");
        app.pairBand();
        long now = DateUtils.getNowSeconds();
        long today = DateUtils.getTodayBeginSeconds();
        DatabaseHelper db = DatabaseHelper.getInstance();

        app.ble.loadDeviceData();
        // The window is the last 7200 seconds, that is, two hours. The wait ends once at least
        // FIRST_SYNC_MINUTES - 1 minute records are stored in it.
        waitFor(() -> db.countMinuteRecords(now - 7200, now) >= VirtualBand.FIRST_SYNC_MINUTES - 1);
        // the day's totals on the server are the sums of the day's synced minutes
        waitFor(() -> app.server.records("days").stream().anyMatch(d -> ((Number) d.get("beginTime")).longValue() == today
                && ((Number) d.get("caloriesTotal")).intValue() == db.sumCalories(today, now + 60)));
        // A positive sum shows that the equality above did not hold only because both sides were
        // 0.
        assertTrue(db.sumCalories(today, now + 60) > 0);
        // app.call runs the listener-based request, and the size of its data.activityminutedata
        // list is compared with the local count for the same window.
        waitFor(() -> ((List) ((Map) app.call(l -> app.api.requestMinuteDataRange(now - 7200, now + 60, l)).get("data"))
                .get("activityminutedata")).size() == db.countMinuteRecords(now - 7200, now + 60));
    }
}
