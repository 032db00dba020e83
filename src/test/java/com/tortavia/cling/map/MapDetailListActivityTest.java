/*
 * Stores data locally, then opens the day map activity with an intent that carries a map type and
 * a day start, and reads back the list it fills. With map type 1 and a trail's start, it lists the
 * kilometre splits of the trail stored by recordLocalTrail. With map type 0 and today's start, it
 * lists the connection places saved for that day. Both tests run the location service setup, which
 * resets the signed-in user's tables, before any data is stored.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import app.model2.AddressRecord;
import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The day map (job 37): one trail's kilometre splits listed under its map; the band's connection places of a day (job 72). */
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
        // The list is found by its raw numeric id, the same id in both tests.
        ListView splits = day.findViewById(2131299268);
        // Four rows are awaited; the rows at positions 1 and 3 carry the first and third
        // kilometre.
        AppHarness.waitFor(() -> splits.getAdapter() != null && splits.getAdapter().getCount() == 4);
        // getView is called with no convertView, so each row is built fresh from the adapter.
        String first = AppHarness.shownText(splits.getAdapter().getView(1, null, splits));
        String last = AppHarness.shownText(splits.getAdapter().getView(3, null, splits));
        assertTrue(first, first.contains("1km") && first.contains("05'23\""));
        assertTrue(last, last.contains("3km") && last.contains("+01:28"));
    }

    @Test
    public void aDaysPageListsTheBandsConnectionPlaces() {
        app.signIn("places@example.com", "secret1");
        MyTrailStartV2ActivityTest.locationService();
        long today = DateUtils.getTodayBeginSeconds();
        ArrayList<AddressRecord> places = new ArrayList<>();
        for (String address : new String[] {"12 Birch Lane", "Quay 5"}) {
            AddressRecord place = new AddressRecord();
            // The places fall at 09:00 and 10:00 today, since places.size() is 0 and then 1 when
            // each one is built.
            place.timeStamp = today + 3600 * (9 + places.size());
            // Only the first place is connected, so the row at 10:00 must read Not connected.
            place.connected = places.isEmpty();
            place.duration = 900;
            place.address = address;
            places.add(place);
        }
        // The places are written straight to the local database before the screen opens for today.
        DatabaseHelper.getInstance().saveConnectionRecords(places, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapDetailListActivity.class)
                .putExtra("maptype", 0).putExtra("daytime", today);
        MapDetailListActivity day = Robolectric.buildActivity(MapDetailListActivity.class, intent).setup().get();
        // rowsText joins the rows' text; a row's time and its connection state are separated by a
        // newline.
        String rows = AppHarness.rowsText(day.findViewById(2131299268));
        assertTrue(rows, rows.contains("10:00\nNot connected") && rows.contains("Quay 5") && rows.contains("12 Birch Lane"));
    }
}
