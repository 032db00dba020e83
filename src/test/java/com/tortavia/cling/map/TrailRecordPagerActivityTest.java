package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.map.ShadowAMap;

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
        AppHarness.waitFor(() -> MyTrailRecordListCloudActivityTest.shownText(rows).contains("3.00"));
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();

        TrailRecordPagerActivity detail = Robolectric.buildActivity(TrailRecordPagerActivity.class, open).setup().get();
        AppHarness.waitFor(() -> MyTrailRecordListCloudActivityTest.shownText(detail.getWindow().getDecorView()).contains("00:20:00"));
        String shown = MyTrailRecordListCloudActivityTest.shownText(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("3.00") && shown.contains("210"));
        assertEquals(start, detail.getIntent().getLongExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", 0));
    }
}
