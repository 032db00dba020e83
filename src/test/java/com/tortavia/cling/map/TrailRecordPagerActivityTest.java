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
import app.social.StaminaWorkoutDb;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.map.ShadowAMap;

import java.util.HashMap;
import java.util.Map;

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
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();

        TrailRecordPagerActivity detail = Robolectric.buildActivity(TrailRecordPagerActivity.class, open).setup().get();
        AppHarness.waitFor(() -> AppHarness.shownText(detail.getWindow().getDecorView()).contains("00:20:00"));
        String shown = AppHarness.shownText(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("3.00") && shown.contains("210"));
        assertEquals(start, detail.getIntent().getLongExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", 0));
    }

    /** The stamina variant (Runmore): the trail's workout comes from the server, is kept, and shows when the trail is opened. */
    @Test
    public void aStaminaTrailShowsTheWorkoutTheServerKeeps() {
        app.signIn("runner@example.com", "secret1");
        long start = MyTrailRecordListCloudActivityTest.recordLocalTrail();
        SportRecord record = TrailRecordDao.loadTrailRecord(start, 0);
        record.workoutId = 77;
        TrailRecordDao.saveTrailRecord(record, false);
        Map<String, Object> workout = new HashMap<>();
        workout.put("user_workout_id", 77);
        workout.put("stamina_level", 46.8);
        workout.put("heartrate_avg", 151);
        app.server.seed("workouts", workout);
        Intent open = new Intent().putExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", start);

        Robolectric.buildActivity(RunmoreTrailRecordPagerActivity.class, open).setup();
        AppHarness.waitFor(() -> StaminaWorkoutDb.getInstance().queryByWorkoutId(77) != null);
        RunmoreTrailRecordPagerActivity detail = Robolectric.buildActivity(RunmoreTrailRecordPagerActivity.class, open).setup().get();
        detail.findViewById(R.id.trail_tab).performClick();
        View pager = detail.findViewById(R.id.runmore_trail_record_pager_view_pager);
        AppHarness.waitFor(() -> {
            pager.measure(0, 0);
            pager.layout(0, 0, 1080, 1920);
            return AppHarness.shownText(pager).contains("151");
        });
        assertEquals("46", ((TextView) detail.findViewById(R.id.stamina_level_text)).getText().toString());
    }
}
