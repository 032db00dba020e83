/*
 * Seeds trails on the harness server through the app's own upload call, then builds the report
 * activity and polls its views until the figures arrive. It then checks counts, sums, a
 * percentage, a pace and bar widths. Every test signs in first, because both the uploads and the
 * report go through the session held by the AppHarness rule. The upload helper derives the end
 * time as start plus seconds, so a test chooses only start, type, distance, duration and calories.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneId;

import app.model2.SportRecord;
import app.util.DateUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trail report (job 36): the week's trails by class, the totals and the personal bests, from data/stats/trail. */
@RunWith(RobolectricTestRunner.class)
public class HeatTrailReportActivityTest {
    /**
     * The rule gives each test its own server, plus the api and call helpers used to seed it.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /** Uploads a finished trail through the app's API, as the recorder and the list do. */
    void upload(long start, int type, int metres, int seconds, int calories) {
        SportRecord record = new SportRecord();
        record.startTime = start;
        // endTime and runTime come from the same seconds, so the report sees one consistent
        // duration for each trail.
        record.endTime = start + seconds;
        record.totalDistance = metres;
        record.runDistance = metres;
        record.runTime = seconds;
        record.totalCalories = calories;
        record.trailType = type;
        // Seeding goes through the same listener-based API call the app uses, so the report reads
        // back what the app itself would send.
        app.call(l -> app.api.uploadTrailDetail(record, l));
    }

    @Test
    public void theWeeksTrailsAreReportedByClassWithTheirBests() {
        app.signIn("report@example.com", "secret1");
        long today = DateUtils.getTodayBeginSeconds();
        // Worked numbers: 5200 m in 1560 s is 300 s per km, shown as 05'00". The 2000 m trail is
        // 700 s over 2 km, or 350 s per km, so the first trail holds the best pace. The type 13
        // trail has no distance.
        upload(today + 60, 3, 5200, 1560, 300);
        upload(today + 7200, 3, 2000, 700, 100);
        upload(today + 9000, 13, 0, 1800, 200);

        HeatTrailReportActivity report = Robolectric.buildActivity(HeatTrailReportActivity.class).setup().get();
        TextView times = report.findViewById(R.id.tv_trail_report_times);
        // The report loads asynchronously, so the count of 3 is polled before any other view is
        // read.
        AppHarness.waitFor(() -> "3".equals(times.getText().toString()));
        // All three trails start today, which gives one active day; calories sum to 300 + 100 +
        // 200 = 600.
        assertEquals("1", ((TextView) report.findViewById(R.id.tv_trail_report_days)).getText().toString());
        assertEquals("600", ((TextView) report.findViewById(R.id.tv_trail_report_calories)).getText().toString());
        RecyclerView classes = report.findViewById(R.id.rcv_trail_report_classified);
        RecyclerView bests = report.findViewById(R.id.rcv_trail_report_personal);
        // There are two classes because 3 and 13 are the only types. Two of the three trails are
        // type 3, which gives the 66.67% share asserted below.
        assertEquals(2, classes.getAdapter().getItemCount());
        assertEquals(2, bests.getAdapter().getItemCount());
        String shown = AppHarness.shownText(classes) + AppHarness.shownText(bests);
        // "5.20" is the 5200 m trail in km with two decimals.
        assertTrue(shown, shown.contains("66.67%") && shown.contains("5.20") && shown.contains("05'00\""));
    }

    /** A year of 280 km against 240 km the year before: the shorter bar is drawn at 240/280 of the full 400. */
    @Test
    public void theYearsDistancesAreComparedInProportion() {
        app.signIn("report@example.com", "secret1");
        long today = DateUtils.getTodayBeginSeconds();
        // This is local midnight one year back, in the system zone, so the older trails fall in
        // last year's period.
        long dayLastYear = LocalDate.now().minusYears(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // Seven 40 km trails today make 280 km this year.
        for (int i = 0; i < 7; i++) {
            upload(today + 60 + i * 60, 3, 40000, 14400, 2000);
        }
        // Six 40 km trails at noon a year ago make 240 km last year.
        for (int i = 0; i < 6; i++) {
            upload(dayLastYear + 43200 + i * 60, 3, 40000, 14400, 2000);
        }

        HeatTrailReportActivity report = Robolectric.buildActivity(HeatTrailReportActivity.class).setup().get();
        // The year tab must be selected before the distance comparison shows yearly totals.
        report.findViewById(R.id.tv_trail_report_year_tab).performClick();
        TextView last = report.findViewById(R.id.tv_trail_report_distance_last_text);
        AppHarness.waitFor(() -> last.getText().toString().startsWith("240.0"));
        // The longer year fills the full 400. The shorter bar is 400 * 240 / 280 = 342.86,
        // asserted as 342, so the width is cut rather than rounded.
        assertEquals(400, report.findViewById(R.id.tv_trail_report_distance_this_bar).getLayoutParams().width);
        assertEquals(342, report.findViewById(R.id.tv_trail_report_distance_last_bar).getLayoutParams().width);
    }

    /** Each sport shows its own bests: in a week with a run and a workout, the run lists all three of its bests. */
    @Test
    public void eachSportShowsItsOwnBests() {
        app.signIn("bests@example.com", "secret1");
        long today = DateUtils.getTodayBeginSeconds();
        upload(today + 60, 3, 5200, 1560, 300);
        upload(today + 9000, 13, 0, 1800, 200);

        HeatTrailReportActivity report = Robolectric.buildActivity(HeatTrailReportActivity.class).setup().get();
        RecyclerView bests = report.findViewById(R.id.rcv_trail_report_personal);
        // The adapter is set only once loading ends, so it is checked for null before its count is
        // read.
        AppHarness.waitFor(() -> bests.getAdapter() != null && bests.getAdapter().getItemCount() == 2);
        // Position 0 holds the run (type 3) and position 1 the workout (type 13).
        String run = AppHarness.shownText(bests.getLayoutManager().findViewByPosition(0));
        assertTrue(run, run.contains(report.getString(R.string.Run_Distance)) && run.contains(report.getString(R.string.Run_Best_Pace))
                && run.contains(report.getString(R.string.Run_Longest_Time)));
        String workout = AppHarness.shownText(bests.getLayoutManager().findViewByPosition(1));
        assertTrue(workout, workout.contains(report.getString(R.string.Fitness_Most_Kcal)));
    }
}
