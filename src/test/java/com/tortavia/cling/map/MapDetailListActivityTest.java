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
        AppHarness.waitFor(() -> splits.getAdapter() != null && splits.getAdapter().getCount() == 4);
        String first = AppHarness.shownText(splits.getAdapter().getView(1, null, splits));
        String last = AppHarness.shownText(splits.getAdapter().getView(3, null, splits));
        assertTrue(first, first.contains("1km") && first.contains("05'23\""));
        assertTrue(last, last.contains("3km") && last.contains("+01:28"));
    }
}
