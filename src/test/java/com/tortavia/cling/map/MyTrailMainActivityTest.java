/*
 * Robolectric tests for the old trail home screen, run against a trail saved locally by
 * recordLocalTrail. The first test checks the trail's row and its tap, then the upload, which
 * sends the GPS points before the sport record. The second test places a point-less trail ahead in
 * the queue, marks the real trail's points as already sent, and expects only its sport record to
 * reach the server.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import app.gps.db.TrailRecordDao;
import app.model2.SportRecord;
import com.tortavia.cling.harness.AppHarness;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The old trail home (job 38): the trail kept on the phone is listed and goes up (points, then the sport record). */
@RunWith(RobolectricTestRunner.class)
public class MyTrailMainActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theLocalTrailIsListedAndUploaded() {
        app.signIn("oldhome@example.com", "secret1");
        // Returns the trail's start time, which is later matched against the day-map extra and the
        // uploaded starttime.
        long start = MyTrailRecordListCloudActivityTest.recordLocalTrail();
        MyTrailMainActivity home = Robolectric.buildActivity(MyTrailMainActivity.class).setup().get();
        // The list is looked up by a raw resource id and appears asynchronously, so the test waits
        // for the view to exist.
        AppHarness.waitFor(() -> home.findViewById(2131299269) != null);
        ListView list = home.findViewById(2131299269);
        // getView builds row 1 straight from the adapter, so its text is read without a layout
        // pass.
        String row = AppHarness.shownText(list.getAdapter().getView(1, null, list));
        assertTrue(row, row.contains("3.00km") && row.contains("20:00"));
        // A click at position 1 starts the day map with the trail's start time in the "daytime"
        // extra.
        list.performItemClick(null, 1, 1); // the row opens its trail's day map
        assertEquals(start, shadowOf(home).getNextStartedActivity().getLongExtra("daytime", 0));

        AppHarness.waitFor(() -> app.server.records("sports").size() == 1);
        // The uploaded GPS record carries 31 points.
        assertEquals(31, ((List<?>) app.server.records("gps").get(0).get("gps")).size());
        assertEquals(String.valueOf(start), String.valueOf(app.server.records("sports").get(0).get("starttime")));
    }

    @Test
    public void aTrailWithoutPointsIsSkippedAndTheNextGoesUp() {
        app.signIn("skiphead@example.com", "secret1");
        long start = MyTrailRecordListCloudActivityTest.recordLocalTrail();
        // Setting a gps id of 7 marks the points as sent, so only the sport record is still
        // waiting.
        TrailRecordDao.updateGpsId(7, start); // its points went up before, its record not yet
        // Starting one hour earlier and ending 40 minutes later, with no points, this trail sits
        // at the head of the queue.
        SportRecord indoor = new SportRecord(); // an earlier trail with no points heads the queue
        indoor.startTime = start - 3600;
        indoor.endTime = start - 2400;
        indoor.trailType = 3;
        TrailRecordDao.saveTrailRecord(indoor, true);
        Robolectric.buildActivity(MyTrailMainActivity.class).setup();

        AppHarness.waitFor(() -> app.server.records("sports").size() == 1);
        assertEquals(String.valueOf(start), String.valueOf(app.server.records("sports").get(0).get("starttime")));
    }
}
