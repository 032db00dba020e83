/*
 * Tests the health-analysis screens against the stub server and the local database. seedIndex puts
 * health indexes straight into the server's indexes table, so screens showing a score must fetch
 * it, and the tests poll with waitFor until the value appears. Minute data comes from the
 * harness's saveMinutes. It is either uploaded first so that the server can sum it for the
 * five-day stats, or read locally by the daily stats. Screens opened from the menu are built from
 * the intent the menu click recorded, so the extras the menu passes are part of what is tested.
 */
package com.tortavia.cling.menu.healthanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.BasePagerAdapter;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.DailyHealthMainActivity;
import com.tortavia.stub.server.ClingServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Daily health score, five-day and daily stats, health analysis and the reports (job 47). */
@RunWith(RobolectricTestRunner.class)
public class HealthAnalysisMainActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A health index the server holds for a day (the server computes them; the app only shows them). */
    private static void seedIndex(int uid, long day, int index) {
        // HRD, SLD and CD get the empty map, and only SPD carries values.
        Map<String, Object> none = Map.of();
        Map<String, Object> detail = Map.of("Time", day, "Level", 2, "Index", index, "Step", index, "HRD", none, "SLD", none,
                "SPD", Map.of("SP", 6000, "SPG", 10000), "CD", none);
        // The row carries the userid so the server can match it to the signed-in account, and the
        // same index appears both at the top level and inside detail.
        ClingServer.get().seed("indexes", new HashMap<>(Map.of("userid", uid, "time", day, "level", 2, "index", index, "detail", detail)));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theDailyScoreShowsTheDaysHealthIndex() {
        int uid = app.signIn("ann@example.com", "secret1");
        seedIndex(uid, DateUtils.getTodayBeginSeconds(), 85);

        DailyHealthMainActivity screen = Robolectric.buildActivity(DailyHealthMainActivity.class).setup().get();
        // Polled because the score arrives from the server after the screen is built.
        AppHarness.waitFor(() -> "85".equals(text(screen, R.id.health_score)));
    }

    @Test
    public void theFiveDayStatsSumTheUploadedMinutes() {
        app.signIn("ann@example.com", "secret1");
        AppHarness.saveMinutes();
        // Uploads the saved minutes so the server holds days to sum. Without it the totals stay
        // empty, as in the new-account test.
        app.network.doMinuteDatasUpload();
        HealthAnalysisMainActivity menu = Robolectric.buildActivity(HealthAnalysisMainActivity.class).setup().get();
        menu.findViewById(R.id.healthanalysismain_day5stats).performClick();

        // Built from the recorded intent, so the screen receives exactly the extras the menu click
        // sends.
        FiveDayStatsActivity screen = Robolectric.buildActivity(FiveDayStatsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        AppHarness.waitFor(() -> "3000".equals(text(screen, R.id.text_view_step_total)));
        // 90 is the largest pulse among the minutes that saveMinutes stores.
        assertEquals("90", text(screen, R.id.text_view_hr_max));
    }

    /** A new account with no minutes: the server has no day to sum, and the five-day stats open, then open again. */
    @Test
    public void theFiveDayStatsOpenForANewAccount() {
        app.signIn("new@example.com", "secret1");
        FiveDayStatsActivity first = Robolectric.buildActivity(FiveDayStatsActivity.class).setup().get();
        // Waits until the answer has been cached under fivedaystats, then drains the looper so the
        // screen has applied it.
        AppHarness.waitFor(() -> ClingSharedPreferenceUtil.getInstance().loadContentMap("fivedaystats") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // With no day to sum, the step label stays empty rather than showing 0.
        assertEquals("", text(first, R.id.text_view_step_total));

        // Opened again once the entry from the first opening exists, and the label must still be
        // empty.
        FiveDayStatsActivity again = Robolectric.buildActivity(FiveDayStatsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(again, R.id.text_view_step_total));
    }

    @Test
    public void theDailyStatsShowTodaysPulseBands() {
        app.signIn("ann@example.com", "secret1");
        AppHarness.saveMinutes();
        HealthAnalysisMainActivity menu = Robolectric.buildActivity(HealthAnalysisMainActivity.class).setup().get();
        menu.findViewById(R.id.healthanalysismain_dailystats).performClick();

        DailyStatsActivity screen = Robolectric.buildActivity(DailyStatsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Pages are read through the adapter's getItemView, so pages other than the current one
        // can be inspected without swiping.
        BasePagerAdapter pages = (BasePagerAdapter) ((ViewPager) screen.findViewById(R.id.activity_sportcharts_viewpager)).getAdapter();
        // two of the minutes (80 and 90) in the 75-100 band; today's steps against yesterday's
        assertTrue(((TextView) pages.getItemView(0).findViewById(R.id.basicview_heartrate_low_value)).getText().toString().startsWith("2"));
        // startsWith allows for text after the number, and 3,000 carries the grouping separator.
        assertTrue(((TextView) pages.getItemView(2).findViewById(R.id.basicview_trend_seconde_value)).getText().toString().startsWith("3,000"));
    }

    @Test
    public void theReportShowsTheFiveDayAverageScore() {
        int uid = app.signIn("ann@example.com", "secret1");
        seedIndex(uid, DateUtils.getTodayBeginSeconds(), 80);
        // Yesterday's index sits 86400 seconds earlier, so the average is (80 + 90) / 2 = 85.
        seedIndex(uid, DateUtils.getTodayBeginSeconds() - 86400, 90);

        com.tortavia.cling.menu.healthanalysis.dailyhealth.HealthReportActivity screen =
                Robolectric.buildActivity(com.tortavia.cling.menu.healthanalysis.dailyhealth.HealthReportActivity.class).setup().get();
        AppHarness.waitFor(() -> "85".equals(text(screen, R.id.health_score)));
    }

    @Test
    public void theChartTabsAndTheReportPageOpen() {
        // No sign-in and no data, so both screens are checked only for their layout.
        HealthInfoDetailChartActivity chart = Robolectric.buildActivity(HealthInfoDetailChartActivity.class).setup().get();
        // getSpecByTag returns null unless a tab tagged Year was added to the TabHost.
        assertNotNull(shadowOf((TabHost) chart.findViewById(R.id.chartactivity_tabhost)).getSpecByTag("Year"));
        HealthReportActivity report = Robolectric.buildActivity(HealthReportActivity.class).setup().get();
        // The title lives inside the navigation-bar view, so it is looked up through that view.
        TextView title = report.findViewById(R.id.Navbar_HealthReport_Navigationbar).findViewById(R.id.navTitleText);
        assertEquals(report.getString(R.string.Txt_HealthReport_NavTitle), title.getText().toString());
    }
}
