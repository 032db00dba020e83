/*
 * Stores a finished trail on the phone and checks that each trail list screen uploads it to the
 * harness server. The GPS point set goes up first, and the trail points at it through gpsid.
 * recordLocalTrail is the seeding helper that other map tests share. It rebuilds the signed-in
 * user's tables through locationService first, so it must run after signIn. The V2 test goes the
 * other way: it seeds the server and waits for the list to bring the trail into local storage.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import app.gps.db.TrailRecordDao;
import app.model2.SportRecord;
import app.model2.TrackRecord;
import app.util.DateUtils;
import app.util.DeviceState;

import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trail list (job 31), its older variants and the old trail home (38): a trail recorded but not yet uploaded goes up (its points, then the trail) and is listed. */
@RunWith(RobolectricTestRunner.class)
public class MyTrailRecordListCloudActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A 3 km trail of type 3 kept on the phone as the recorder keeps it: the record, pending, and its points. */
    static long recordLocalTrail() {
        // 31 points 40 s apart span exactly the 1200 s between start and end.
        return recordLocalTrail(31);
    }

    static long recordLocalTrail(int pointCount) {
        MyTrailStartV2ActivityTest.locationService();
        // The start lies two hours back, so the 1200 s trail has already ended by now.
        long start = DateUtils.getNowSeconds() - 7200;
        SportRecord record = new SportRecord();
        record.startTime = start;
        record.endTime = start + 1200;
        record.totalDistance = 3000;
        record.runDistance = 3000;
        record.runTime = 1200;
        record.totalCalories = 210;
        record.trailType = 3;
        TrailRecordDao.saveTrailRecord(record, true);
        ArrayList<TrackRecord> points = new ArrayList<>();
        for (int i = 0; i < pointCount; i++) {
            TrackRecord point = new TrackRecord();
            // Point i lies i * 40 s after start and 0.001 degrees further north. With 31 points
            // the last one lands at start + 1200, the end time.
            point.timeStamp = start + i * 40;
            point.lat = 31.2 + i * 0.001;
            point.lng = 121.4;
            point.tracking = true;
            points.add(point);
        }
        // The points are stored under the trail's start time, the same value returned to callers.
        DatabaseHelper.getInstance().saveGpsPoints(0, start, points);
        return start;
    }

    @Test
    public void aPendingTrailIsUploadedAndListed() {
        app.signIn("walker@example.com", "secret1");
        long start = recordLocalTrail();
        MyTrailRecordListCloudActivity list = Robolectric.buildActivity(MyTrailRecordListCloudActivity.class).setup().get();

        // The upload starts when the list is created and runs in the background, so the trails
        // table is polled.
        AppHarness.waitFor(() -> app.server.records("trails").size() == 1);
        Map<String, Object> trail = app.server.records("trails").get(0);
        Map<String, Object> set = app.server.records("gps").get(0);
        assertEquals(31, ((List<?>) set.get("gps")).size());
        // The trail's gpsid must equal the id the server gave the point set, which shows the set
        // went up first and was linked.
        assertEquals(String.valueOf(set.get("id")), String.valueOf(trail.get("gpsid")));
        assertEquals(String.valueOf(start), String.valueOf(trail.get("starttime")));
        RecyclerView rows = list.findViewById(R.id.RecViewTrList);
        AppHarness.waitFor(() -> AppHarness.shownText(rows).contains("3.00"));
        // After upload and listing exactly one local record remains, so the list's refresh does
        // not duplicate the trail.
        assertTrue(TrailRecordDao.loadAllTrailRecords(new ArrayList()).size() == 1);
    }

    @Test
    public void aPendingTrailWithoutPointsGoesUpWithoutAGpsSet() {
        app.signIn("indoor@example.com", "secret1");
        // With zero points there is no set to send, and the trail goes up alone.
        long start = recordLocalTrail(0);
        Robolectric.buildActivity(MyTrailRecordListCloudActivity.class).setup();

        AppHarness.waitFor(() -> app.server.records("trails").size() == 1);
        assertEquals(String.valueOf(start), String.valueOf(app.server.records("trails").get(0).get("starttime")));
        // Zero points produce no gps record at all, rather than an empty set.
        assertTrue(app.server.records("gps").isEmpty());
    }

    /** The trail the server holds: its points, then the trail, as uploaded. */
    private void assertUploaded(long start) {
        // Shared by the variant tests below, which differ only in the screen that starts the
        // upload.
        AppHarness.waitFor(() -> app.server.records("trails").size() == 1);
        assertEquals(31, ((List<?>) app.server.records("gps").get(0).get("gps")).size());
        assertEquals(String.valueOf(start), String.valueOf(app.server.records("trails").get(0).get("starttime")));
    }

    @Test
    public void theV3ListUploadsAPendingTrail() {
        app.signIn("walker@example.com", "secret1");
        long start = recordLocalTrail();
        Robolectric.buildActivity(MyTrailRecordListV3Activity.class).setup();
        assertUploaded(start);
    }

    @Test
    public void theOldTrailHomeV2UploadsAPendingTrail() {
        app.signIn("walker@example.com", "secret1");
        long start = recordLocalTrail();
        Robolectric.buildActivity(MyTrailMainV2Activity.class).setup();
        assertUploaded(start);
    }

    @Test
    public void theV4ListUploadsAPendingTrailWhenASyncIsPending() {
        app.signIn("walker@example.com", "secret1");
        long start = recordLocalTrail();
        // The flag is raised before the screen is created, because this variant is tested with a
        // sync pending.
        DeviceState.getInstance().trailSyncPending = true; // nothing in the tree sets it: as its setter would
        Robolectric.buildActivity(MyTrailRecordListV4Activity.class).setup();
        assertUploaded(start);
    }

    @Test
    public void theV2ListShowsTheTrailsTheServerHolds() {
        app.signIn("walker@example.com", "secret1");
        SportRecord trail = new SportRecord();
        trail.startTime = DateUtils.getNowSeconds() - 7200;
        trail.endTime = trail.startTime + 1200;
        trail.totalDistance = 3000;
        trail.trailType = 3;
        // The trail is put only on the server, not stored locally, so the local count starts at
        // zero.
        app.call(l -> app.api.uploadTrailDetail(trail, l));
        MyTrailRecordListV2Activity list = Robolectric.buildActivity(MyTrailRecordListV2Activity.class).setup().get();
        // The V2 list is expected to pull the server's trail into the local store, and polling
        // waits for that write.
        AppHarness.waitFor(() -> TrailRecordDao.loadAllTrailRecords(new ArrayList()).size() == 1);
        // startTime survives the round trip, which identifies the local record as the same trail.
        assertEquals(trail.startTime, ((SportRecord) TrailRecordDao.loadAllTrailRecords(new ArrayList()).get(0)).startTime);
    }
}
