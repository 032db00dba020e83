/*
 * Opens the trail detail screens over a trail stored by recordLocalTrail and checks what they
 * show. The plain pager is reached by tapping the list row. The Runmore variant shows a stamina
 * workout fetched from the harness server. The last test covers the minute-data requests the trend
 * makes for a type whose minutes the server lacks. That test swaps a counting ClingApi into
 * ImageCache's shared session, so the counter sees each minute request the screen makes.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.gps.db.TrailRecordDao;
import app.model2.SportRecord;
import app.net.ResponseListener;
import app.social.StaminaWorkoutDb;
import app.util2.ClingApi;
import app.util2.ImageCache;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.map.ShadowAMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Trail detail (job 33): the row tapped in the list opens the trail with its map, summary and splits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps.AMap")
public class TrailRecordPagerActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aListedTrailOpensWithItsSummaryAndSplits() {
        app.signIn("hiker@example.com", "secret1");
        long start = MyTrailRecordListCloudActivityTest.recordLocalTrail();
        MyTrailRecordListCloudActivity list = Robolectric.buildActivity(MyTrailRecordListCloudActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.RecViewTrList);
        AppHarness.waitFor(() -> AppHarness.shownText(rows).contains("3.00"));
        // The trail row sits at adapter position 1; its click starts the detail, and the shadow
        // captures the intent.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();

        TrailRecordPagerActivity detail = Robolectric.buildActivity(TrailRecordPagerActivity.class, open).setup().get();
        AppHarness.waitFor(() -> AppHarness.shownText(detail.getWindow().getDecorView()).contains("00:20:00"));
        String shown = AppHarness.shownText(detail.getWindow().getDecorView());
        // 3000 m shows as 3.00 and the 210 kcal appear in the summary; 1200 s is the 00:20:00
        // awaited above.
        assertTrue(shown, shown.contains("3.00") && shown.contains("210"));
        // The list passes the trail's start time under the full ClingConst daytime key.
        assertEquals(start, detail.getIntent().getLongExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", 0));
    }

    /** The stamina variant (Runmore): the trail's workout comes from the server, is kept, and shows when the trail is opened. */
    @Test
    public void aStaminaTrailShowsTheWorkoutTheServerKeeps() {
        app.signIn("runner@example.com", "secret1");
        long start = MyTrailRecordListCloudActivityTest.recordLocalTrail();
        SportRecord record = TrailRecordDao.loadTrailRecord(start, 0);
        // The trail is tied to workout 77, the id seeded on the server below.
        record.workoutId = 77;
        // The record is saved back, so the detail loads it with the workout id.
        TrailRecordDao.saveTrailRecord(record, false);
        Map<String, Object> workout = new HashMap<>();
        workout.put("user_workout_id", 77);
        workout.put("stamina_level", 46.8);
        workout.put("heartrate_avg", 151);
        app.server.seed("workouts", workout);
        Intent open = new Intent().putExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", start);

        // A first build starts the fetch, and the test waits for the workout to be kept locally.
        Robolectric.buildActivity(RunmoreTrailRecordPagerActivity.class, open).setup();
        AppHarness.waitFor(() -> StaminaWorkoutDb.getInstance().queryByWorkoutId(77) != null);
        // A second screen is built once the workout is kept, so it opens with the workout already
        // stored.
        RunmoreTrailRecordPagerActivity detail = Robolectric.buildActivity(RunmoreTrailRecordPagerActivity.class, open).setup().get();
        detail.findViewById(R.id.trail_tab).performClick();
        View pager = detail.findViewById(R.id.runmore_trail_record_pager_view_pager);
        AppHarness.waitFor(() -> {
            // The pager is measured and laid out at 1080 by 1920 on every poll, so its pages' text
            // can be read.
            pager.measure(0, 0);
            pager.layout(0, 0, 1080, 1920);
            return AppHarness.shownText(pager).contains("151");
        });
        // 46.8 shows as 46, so the level is cut, not rounded.
        assertEquals("46", ((TextView) detail.findViewById(R.id.stamina_level_text)).getText().toString());
    }

    /** A run whose trend shows the cadence (job 33), when the server lacks its minutes too: asking stops once the replies are in. */
    @Test
    public void theTrendStopsAskingForMinutesTheServerLacksToo() {
        app.signIn("runner@example.com", "secret1");
        long start = MyTrailRecordListCloudActivityTest.recordLocalTrail();
        SportRecord record = TrailRecordDao.loadTrailRecord(start, 0);
        // The stored trail is switched to type 9001, the same type passed in the intent below.
        record.trailType = 9001;
        TrailRecordDao.saveTrailRecord(record, false);
        AtomicInteger asked = new AtomicInteger();
        // The counting subclass replaces the shared session and still calls the real request, so
        // replies arrive as usual.
        ImageCache.getInstance().session = new ClingApi(app.network) {
            @Override
            public void requestMinuteDataRange(long from, long to, ResponseListener listener) {
                asked.incrementAndGet();
                super.requestMinuteDataRange(from, to, listener);
            }
        };
        Intent open = new Intent().putExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", start)
                .putExtra("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", record.endTime)
                .putExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", 9001);

        Robolectric.buildActivity(TrailRecordPagerActivity.class, open).setup();
        // Waits for the first minute request.
        AppHarness.waitFor(() -> asked.get() > 0);
        // Waits three seconds of wall time for the replies to come in.
        long replied = System.currentTimeMillis() + 3000;
        AppHarness.waitFor(() -> System.currentTimeMillis() > replied);
        int afterReplies = asked.get();
        // Two more seconds must pass with no new request; a count that kept rising would fail the
        // check below.
        long later = System.currentTimeMillis() + 2000;
        AppHarness.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(afterReplies, asked.get());
    }
}
