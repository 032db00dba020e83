package com.tortavia.cling.menu.healthanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Day/week/month/year charts (job 46): the day view shows what the band synced today. */
@RunWith(RobolectricTestRunner.class)
public class CloudDayWeekMonthYearActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theDayViewShowsTheStepsTheBandSynced() {
        app.signIn("ann@example.com", "secret1");
        app.pairBand();
        app.ble.loadDeviceData();
        long today = DateUtils.getTodayBeginSeconds();
        AppHarness.waitFor(() -> DatabaseHelper.getInstance().getDaySummary(today) != null);
        HealthRecord day = DatabaseHelper.getInstance().getDaySummary(today);

        CloudDayWeekMonthYearActivity screen = Robolectric.buildActivity(CloudDayWeekMonthYearActivity.class).setup().get();

        assertTrue(day.stepTotal > 0);
        assertEquals(String.valueOf(day.stepTotal),
                ((TextView) screen.findViewById(R.id.Txtv_DayWeekMonthYear_SumSteps)).getText().toString());
    }
}
