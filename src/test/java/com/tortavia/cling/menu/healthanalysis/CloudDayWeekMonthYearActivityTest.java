/*
 * Robolectric tests for the day/week/month/year chart screen of a signed-in user. One test stores
 * a day summary through DatabaseHelper and checks that the day view shows its step and calorie
 * totals. The other presses the back arrow and the unit tabs in a fixed order and checks the date
 * label. For example, on 15 March, 15 back presses reach the end of February, one month back
 * reaches January, and the day tab shows 1 January, which matches now minus two months with the
 * day set to 1.
 */
package com.tortavia.cling.menu.healthanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.DateUtils;
import app.util2.TimeFormat;
import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Day/week/month/year charts (job 46): the day view sums up the day's stored totals. */
@RunWith(RobolectricTestRunner.class)
public class CloudDayWeekMonthYearActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theDayViewShowsTheDaysTotals() {
        app.signIn("ann@example.com", "secret1");
        HealthRecord today = new HealthRecord();
        today.beginTime = DateUtils.getTodayBeginSeconds();
        today.stepTotal = 4321;
        today.caloriesTotal = 210;
        // The sleep total is 7 h 30 min = 27000 seconds; only the steps and calories are asserted.
        today.sleepTotal = 7 * 3600 + 30 * 60;
        ArrayList<HealthRecord> days = new ArrayList<>();
        days.add(today);
        DatabaseHelper.getInstance().saveDaySummaries(days);

        CloudDayWeekMonthYearActivity screen = Robolectric.buildActivity(CloudDayWeekMonthYearActivity.class).setup().get();

        assertEquals("4321", ((TextView) screen.findViewById(R.id.Txtv_DayWeekMonthYear_SumSteps)).getText().toString());
        assertEquals("210", ((TextView) screen.findViewById(R.id.Txtv_DayWeekMonthYear_CalorieTextView)).getText().toString());
    }

    /** A month step lands on the month's 1st: from the last day of last month, one month back, then the day tab. */
    @Test
    public void aMonthStepLandsOnTheFirstOfTheMonth() {
        app.signIn("ann@example.com", "secret1");
        CloudDayWeekMonthYearActivity screen = Robolectric.buildActivity(CloudDayWeekMonthYearActivity.class).setup().get();
        View back = screen.findViewById(R.id.Imgv_DayWeekMonthYear_TimeIndexLeftNav);
        // One press per day of the month so far moves from today to the last day of the previous
        // month.
        for (int day = DateUtils.getDayOfMonth(DateUtils.getNowSeconds()); day > 0; day--) back.performClick();
        screen.findViewById(R.id.Txtv_DayWeekMonthYear_MonthUnit).performClick();
        back.performClick();
        screen.findViewById(R.id.Txtv_DayWeekMonthYear_DayUnit).performClick();

        Calendar first = Calendar.getInstance();
        first.add(Calendar.MONTH, -2);
        first.set(Calendar.DAY_OF_MONTH, 1);
        String shown = ((TextView) screen.findViewById(R.id.Txtv_DayWeekMonthYear_TimeIndex)).getText().toString();
        // The label starts with the month-day text and then " / ".
        assertTrue(shown, shown.startsWith(TimeFormat.formatMonthDay(first.getTimeInMillis() / 1000) + " / "));
    }
}
