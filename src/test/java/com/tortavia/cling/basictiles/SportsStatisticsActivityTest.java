/*
 * Drives the statistics, sport chart and today's analysis screens under Robolectric with a user
 * signed in through the test harness. Data reaches them through the local database or the
 * harness's server, and the tests then read the shown text from the screens' views. Expected
 * strings are built with the app's own formatting helpers, so the tests compare values rather than
 * a hand-written mix of digits and units. Data that arrives from the server is awaited with the
 * harness's waitFor rather than read at once.
 */
package com.tortavia.cling.basictiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.DateUtils;
import app.util2.ClingCommonUtil;
import cling.db.DatabaseHelper;
import com.tortavia.clingsdk.model.MinuteData;

import com.tortavia.cling.R;
import com.tortavia.cling.charts.ChartsActivity;
import com.tortavia.cling.charts.TodayAnalysisActivity;
import com.tortavia.cling.charts.TodayAnalysisTotalTrend;
import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Weekly statistics per sport (job 39) and one day's chart (job 40), headed with the day's steps. */
@RunWith(RobolectricTestRunner.class)
public class SportsStatisticsActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theWeekAndTheDaysChartAreHeadedWithTheDaysSteps() {
        app.signIn("ann@example.com", "secret1");
        long today = DateUtils.getTodayBeginSeconds();
        ArrayList<HealthRecord> days = new ArrayList<>();
        // the week's header reads the day in the server's time zone (UTC+8), the chart the local day
        for (long t : new long[]{today, DateUtils.getDayBeginSeconds(today + DateUtils.getOffsetFromEast8())}) {
            HealthRecord day = new HealthRecord();
            day.beginTime = t;
            day.stepTotal = 6543;
            days.add(day);
        }
        // The summaries go straight into the local database, so the screens need no download
        // before showing the steps.
        DatabaseHelper.getInstance().saveDaySummaries(days);
        // daytime is today's start plus 3600 s, a moment inside today rather than its first
        // second.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportsStatisticsActivity.class)
                .putExtra("sportType", 3).putExtra("daytime", today + 3600);
        // The expected text comes from the same formatter the screens use, so number grouping and
        // styling stay in step with the app.
        String shown = ClingCommonUtil.formatSpannableSteps(6543).toString();

        SportsStatisticsActivity stats = Robolectric.buildActivity(SportsStatisticsActivity.class, intent).setup().get();
        assertEquals(shown, ((TextView) stats.findViewById(R.id.value0)).getText().toString());
        // a day of the week opens that day's chart with the same extras
        SportChartsV2Activity chart = Robolectric.buildActivity(SportChartsV2Activity.class,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), SportChartsV2Activity.class)).setup().get();
        // value0 is looked up inside the header view, so the match is the header's own field and
        // not another view with that id elsewhere in the chart.
        TextView steps = chart.findViewById(R.id.nac_sports_stats_header).findViewById(R.id.value0);
        assertEquals(shown, steps.getText().toString());
        // the special statistics screen heads its list the same way
        SportsStatisticsSpecialActivity special = Robolectric.buildActivity(SportsStatisticsSpecialActivity.class,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), SportsStatisticsSpecialActivity.class)).setup().get();
        assertEquals(shown, ((TextView) special.findViewById(R.id.value0)).getText().toString());
    }

    /** A sleep day's chart (job 40): the header's second clickable layout asks for the guide without the highlight. */
    @Test
    public void theSleepHeadersSecondLayoutReportsNoHighlight() {
        app.signIn("ann@example.com", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportChartsV2Activity.class)
                .putExtra("sportType", 2).putExtra("daytime", DateUtils.getTodayBeginSeconds());
        SportChartsV2Activity chart = Robolectric.buildActivity(SportChartsV2Activity.class, intent).setup().get();
        SportsStatusSleepHeaderView header = chart.findViewById(R.id.checkin_detail_title);
        // A one-element array lets the lambda record the reported flag. It stays null until the
        // listener runs, so a missing call fails as null instead of passing as false.
        Boolean[] told = {null};
        header.setOnHighLightListener((v, sleepbySleep) -> told[0] = sleepbySleep);
        header.findViewById(R.id.sports_sleep_level_layout).performClick();
        assertEquals(Boolean.FALSE, told[0]);
    }

    /** Yesterday's night, minute by minute: 30 awake, 60 light (state 2), 60 deep (state 3), 10 awake, 30 light, 20 awake. */
    @Test
    public void theSleepHeaderShowsTheDeepAndLightSleep() {
        app.signIn("ann@example.com", "secret1");
        // The start of yesterday in local time, so the night lies in a finished day.
        long day = DateUtils.getTodayBeginSeconds() - 86400;
        ArrayList<MinuteData> minutes = new ArrayList<>();
        for (int i = 0; i < 210; i++) {
            MinuteData minute = new MinuteData();
            // Minutes start 3600 s after the day begins and step by 60 s, so the 210 minutes run
            // from one hour into the day for three and a half hours.
            minute.minuteTimestamp = day + 3600 + i * 60L;
            // By index, 0–29, 150–159 and 190–209 are awake (0) and 90–149 are deep (3). The rest
            // are light (2): 30–89 and 160–189, which is 60 + 30 = 90 light minutes against 60
            // deep.
            minute.sleepState = i < 30 || i >= 150 && i < 160 || i >= 190 ? 0 : i >= 90 && i < 150 ? 3 : 2;
            minutes.add(minute);
        }
        DatabaseHelper.getInstance().saveMinuteDataSafe(minutes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportChartsV2Activity.class)
                .putExtra("sportType", 2).putExtra("daytime", day);
        SportsStatusSleepHeaderView header = Robolectric.buildActivity(SportChartsV2Activity.class, intent).setup().get().findViewById(R.id.checkin_detail_title);
        // Deep sleep is 60 minutes × 60 = 3600 s.
        assertEquals(ClingCommonUtil.formatDurationGray(3600).toString(), ((TextView) header.findViewById(R.id.sports_deepsleephours_text)).getText().toString());
        // Light sleep is (60 + 30) minutes × 60 = 5400 s.
        assertEquals(ClingCommonUtil.formatDurationGray(5400).toString(), ((TextView) header.findViewById(R.id.sports_lightsleephours_text)).getText().toString());
    }

    /** Week/month/year charts (job 41): the week tab's chart, downloaded from the server, tops out at the week's best day. */
    @Test
    public void theWeekChartShowsTheWeeksBestDay() {
        int uid = app.signIn("ann@example.com", "secret1");
        long today = DateUtils.getTodayBeginSeconds();
        // The day is seeded only on the harness server, not in the local database, so the week
        // chart must download it before the value can appear.
        app.server.seed("days", new HashMap<>(Map.of("userid", uid, "beginTime", today, "stepTotal", 6543))); // uploaded from another phone
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportChartsV2Activity.class).putExtra("sportType", 3).putExtra("daytime", today);
        SportChartsV2Activity chart = Robolectric.buildActivity(SportChartsV2Activity.class, intent).setup().get();
        chart.findViewById(R.id.navRightText).performClick();

        // Robolectric records the intent started by the click instead of launching it, so the
        // charts screen is built by hand from that intent.
        ChartsActivity charts = Robolectric.buildActivity(ChartsActivity.class, shadowOf(chart).getNextStartedActivity()).setup().get();
        charts.findViewById(R.id.txt_history_week).performClick();
        TextView best = charts.findViewById(R.id.text_valuesubtext);
        // Waits for the asynchronous download; startsWith allows for text after the number.
        AppHarness.waitFor(() -> best.getText().toString().startsWith("6,543"));
    }

    /** TodayAnalysis: the profile's age, from the birthday the onboarding sends, heads today's chart. */
    @Test
    public void todaysAnalysisShowsTheAgeFromTheBirthday() {
        app.signIn("ann@example.com", "secret1");
        // The birthday is 30 years and 40 days ago, so the 30th birthday has already passed and
        // the age is 30 whatever today's date is.
        String birthday = java.time.LocalDate.now().minusYears(30).minusDays(40).toString();
        // The birthday is set on the server and the profile is then fetched back, so the screen
        // reads it from the refreshed profile.
        app.call(l -> app.api.setUserProfile(new HashMap<>(Map.of("birthdate", birthday)), l));
        app.call(l -> app.api.requestUserProfile(l));

        TodayAnalysisActivity today = Robolectric.buildActivity(TodayAnalysisActivity.class).setup().get();
        // The age is shown in the view named spo2_today_value.
        assertEquals("30", ((TextView) today.findViewById(R.id.spo2_today_value)).getText().toString());
    }

    /** On the birthday itself the new year of age counts already. */
    @Test
    public void onTheBirthdayTodaysAnalysisShowsTheNewAge() {
        app.signIn("ann@example.com", "secret1");
        // Exactly 30 years ago today, so the screen shows 30 only if the birthday itself counts.
        String birthday = java.time.LocalDate.now().minusYears(30).toString();
        app.call(l -> app.api.setUserProfile(new HashMap<>(Map.of("birthdate", birthday)), l));
        app.call(l -> app.api.requestUserProfile(l));

        TodayAnalysisActivity today = Robolectric.buildActivity(TodayAnalysisActivity.class).setup().get();
        assertEquals("30", ((TextView) today.findViewById(R.id.spo2_today_value)).getText().toString());
    }

    /** Today's trend rows: the value beside the calories label is today's calories, not the active time. */
    @Test
    public void todaysTrendShowsTheCaloriesBesideTheirLabel() {
        app.signIn("ann@example.com", "secret1");
        MinuteData minute = new MinuteData(); // an active minute of today, synced from the band
        // One minute after today's start, so this minute belongs to today.
        minute.minuteTimestamp = DateUtils.getTodayBeginSeconds() + 60;
        minute.walkSteps = 1000;
        minute.calories = 250;
        // This is the only stored minute, so 250 is today's whole calorie total and the calories
        // row must show it.
        DatabaseHelper.getInstance().saveMinuteDataRaw(new ArrayList<>(List.of(minute)));

        TodayAnalysisActivity today = Robolectric.buildActivity(TodayAnalysisActivity.class).setup().get();
        // Built with the running activity before the rows are read, so they hold the trend made
        // from the stored minute.
        new TodayAnalysisTotalTrend(today, null);
        ViewGroup rows = today.findViewById(R.id.today_total_trend);
        // Looks for the first TextView whose text equals the calories label; the value is expected
        // in the child right after it.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TextView
                    && today.getString(R.string.calorie_burned).equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                // Child i + 1 comes right after the label in the row order noted here, so a row
                // showing the active time beside the label fails.
                assertEquals("250", ((TextView) rows.getChildAt(i + 1)).getText().toString()); // the row: icon, label, value, badge
                return;
            }
        }
        // Reached only when no child carries the label, so a missing row fails instead of passing
        // silently.
        throw new AssertionError("no calories row");
    }
}
