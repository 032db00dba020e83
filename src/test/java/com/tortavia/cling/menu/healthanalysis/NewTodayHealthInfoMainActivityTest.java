/*
 * Robolectric tests for the today health screens: each signs in, seeds one account's day
 * summaries, builds a screen and then reads the text its views show. The newer tiles and the step
 * detail read records saved straight into the local database, while the older tiles get theirs
 * from the harness server and are polled until the download lands. Seeding always comes before the
 * activity is built, because setup runs the screen's creation, which reads the data.
 */
package com.tortavia.cling.menu.healthanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.DateUtils;
import app.util.DisplayUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Today's health tiles (job 44): the tiles show today's totals. */
@RunWith(RobolectricTestRunner.class)
public class NewTodayHealthInfoMainActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theTilesShowTodaysTotals() {
        app.signIn("ann@example.com", "secret1");
        HealthRecord today = new HealthRecord();
        // The record starts at today's start in seconds, so it is the day the tiles treat as
        // today.
        today.beginTime = DateUtils.getTodayBeginSeconds();
        // 12345 is picked so the check can see the thousands separator, shown as "12,345".
        today.stepTotal = 12345;
        today.distanceTotal = 8400;
        ArrayList<HealthRecord> days = new ArrayList<>();
        days.add(today);
        DatabaseHelper.getInstance().saveDaySummaries(days);

        // Set before the activity is built, since the tiles are laid out during setup; no UV value
        // is seeded, so the UV tile is expected to read 0.
        DisplayUtils.setScanFilter(2); // a band with UV
        NewTodayHealthInfoMainActivity screen = Robolectric.buildActivity(NewTodayHealthInfoMainActivity.class).setup().get();
        // The collected text doubles as the failure message, so a failed check prints everything
        // the screen showed.
        String shown = AppHarness.shownText(screen.getWindow().getDecorView());

        assertTrue(shown, shown.contains("12,345") && shown.contains("UV index\n0"));
    }

    /** The older tiles and their detail: the day downloaded from the server, against the default goal a new account has. */
    @Test
    public void theOlderTilesAndTheirDetailShowTheDayAgainstTheGoal() {
        int uid = app.signIn("ann@example.com", "secret1");
        long today = DateUtils.getTodayBeginSeconds();
        // Seeded only on the server, so 6,543 on the tiles can only come from the download.
        app.server.seed("days", new HashMap<>(Map.of("userid", uid, "beginTime", today, "stepTotal", 6543))); // uploaded from another phone

        TodayHealthInfoMainActivity tiles = Robolectric.buildActivity(TodayHealthInfoMainActivity.class).setup().get();
        TextView steps = tiles.findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_step_text);
        // A prefix check, since the text may carry more after the number.
        AppHarness.waitFor(() -> steps.getText().toString().startsWith("6,543"));
        assertEquals(View.VISIBLE, tiles.findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_step_goal).getVisibility());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodayHealthInfoDetailType01Activity.class).putExtra("HealthInfoType", 1);
        TodayHealthInfoDetailType01Activity detail = Robolectric.buildActivity(TodayHealthInfoDetailType01Activity.class, intent).setup().get();
        // The detail shows the same total without a separator, "6543" against the tiles' "6,543".
        assertTrue(((TextView) detail.findViewById(R.id.today_healthinfor_detail_type01_stepcount_tv)).getText().toString().startsWith("6543"));
        ViewGroup week = detail.findViewById(R.id.today_healthinfor_detail_type01_stepcountdatainfo_top_tl);
        // The full-mark icon on the first row is expected, so the test relies on 6543 reaching the
        // new account's default goal.
        assertEquals(View.VISIBLE, week.getChildAt(0).findViewById(R.id.today_healthinfor_detail_type01_icon_fullmark_iv).getVisibility());
    }

    /** The detail's two weeks are Monday to Sunday: last Sunday is last week's, this Monday this week's. */
    @Test
    public void theDetailsLastWeekRunsMondayToSunday() {
        app.signIn("ann@example.com", "secret1");
        long monday = DateUtils.getMondayStartSeconds(DateUtils.getNowSeconds());
        ArrayList<HealthRecord> days = new ArrayList<>();
        // Two days either side of the week boundary: the Sunday before, 86400 seconds earlier, and
        // this Monday.
        for (long day : new long[] {monday - 86400, monday}) {
            HealthRecord record = new HealthRecord();
            record.beginTime = day;
            days.add(record);
        }
        DatabaseHelper.getInstance().saveDaySummaries(days);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodayHealthInfoDetailType01Activity.class).putExtra("HealthInfoType", 1);
        TodayHealthInfoDetailType01Activity detail = Robolectric.buildActivity(TodayHealthInfoDetailType01Activity.class, intent).setup().get();
        // Exactly one child is expected in the last-week table, from the Sunday alone.
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.today_healthinfor_detail_type01_stepcountdatainfo_last_tl)).getChildCount());
    }
}
