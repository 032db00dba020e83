package com.tortavia.cling.map;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The day map (job 37): one trail's kilometre splits listed under its map. */
@RunWith(RobolectricTestRunner.class)
public class MapDetailListActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aTrailsPageListsItsSplits() {
        app.signIn("mapper@example.com", "secret1");
        long start = MyTrailRecordListCloudActivityTest.recordLocalTrail();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapDetailListActivity.class)
                .putExtra("maptype", 1).putExtra("daytime", start);
        MapDetailListActivity day = Robolectric.buildActivity(MapDetailListActivity.class, intent).setup().get();
        ListView splits = day.findViewById(2131299268);
        AppHarness.waitFor(() -> splits.getAdapter() != null && splits.getAdapter().getCount() > 0);
        String shown = MyTrailRecordListCloudActivityTest.shownText(day.getWindow().getDecorView());
        System.out.println("TRAILTEST " + splits.getAdapter().getCount() + " " + shown);
    }
}
