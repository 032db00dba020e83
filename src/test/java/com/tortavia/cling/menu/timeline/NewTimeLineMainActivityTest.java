/*
 * Four tests put data into the local database and check what the timeline screens show. Day totals
 * go through DatabaseHelper.saveDaySummaries, and single activities go through
 * DisplayUtils.saveBubble. The month calendars are tapped at the grid position of today. The brief
 * and report screens are given a time window or a day by intent extras. Times are epoch seconds
 * built from the start of today, so the tests do not depend on the clock.
 */
package com.tortavia.cling.menu.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.model2.SportSummary;
import app.util.DateUtils;
import app.util.DisplayUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity timeline (job 52): a day tapped in the month calendar opens its report with the day's steps. */
@RunWith(RobolectricTestRunner.class)
public class NewTimeLineMainActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** Today's step total as the day summaries keep it; returns the start of today. */
    private static long saveTodaysSteps(int steps) {
        HealthRecord day = new HealthRecord();
        // Seconds at the start of today are used, so the record lands on today's cell in the
        // calendars.
        day.beginTime = DateUtils.getTodayBeginSeconds();
        day.stepTotal = steps;
        ArrayList<HealthRecord> days = new ArrayList<>();
        days.add(day);
        DatabaseHelper.getInstance().saveDaySummaries(days);
        return day.beginTime;
    }

    @Test
    public void aDayTappedInTheCalendarShowsItsReport() {
        app.signIn("ann@example.com", "secret1");
        long today = saveTodaysSteps(7777);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTimeLineMainActivity.class).putExtra("showpageindex", 0);
        NewTimeLineMainActivity screen = Robolectric.buildActivity(NewTimeLineMainActivity.class, intent).setup().get();

        GridView calendar = screen.findViewById(R.id.gv_calendar);
        // The grid position is the number of whole days since the month began. For example, the
        // 5th gives 4 × 86400 / 86400 = 4. This holds only if the grid starts on the 1st and each
        // day is 86400 seconds long.
        int position = (int) ((today - DateUtils.getMonthStartSeconds(today)) / 86400);
        calendar.performItemClick(null, position, 0);

        TextView steps = screen.findViewById(R.id.step_complete_set_text);
        // The steps are shown with grouping, so 7777 becomes "7,777".
        assertEquals("7,777", steps.getText().toString());
    }

    /** The month calendar (job 53): a day above its step goal gets a star, and tapping it opens its report. */
    @Test
    public void theMonthCalendarStarsADayAboveItsGoalAndOpensItsReport() {
        app.signIn("ann@example.com", "secret1");
        long today = saveTodaysSteps(12000);
        TimeLineMainActivity month = Robolectric.buildActivity(TimeLineMainActivity.class).setup().get();

        GridView calendar = month.findViewById(R.id.gridViewTimeLine);
        int position = (int) ((today - DateUtils.getMonthStartSeconds(today)) / 86400);
        // The adapter item is a map whose star key holds the "on" drawable when the day beats its
        // goal; 12000 steps is expected to do so.
        assertEquals(R.drawable.nursery_widget_star_styles_on, ((Map) calendar.getAdapter().getItem(position)).get("Image_Timeline_DayUnitStar01"));
        // A real item view is passed here, unlike in the first test, which passes null.
        calendar.performItemClick(calendar.getAdapter().getView(position, null, calendar), position, 0);
        AppHarness.waitFor(() -> shadowOf(month).peekNextStartedActivity() != null);

        // The report is built from the intent the calendar started, so it gets the same day.
        TimeLineDailyReportActivity report = Robolectric.buildActivity(TimeLineDailyReportActivity.class, shadowOf(month).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) report.findViewById(R.id.calories_valueTextView)).getText().toString().startsWith("12000"));
    }

    /** The day brief (job 53): one row per activity of the day, with its start time and length. */
    @Test
    public void theBriefListsTheDaysActivities() {
        app.signIn("ann@example.com", "secret1");
        // This is yesterday at 07:05: the start of today, minus a day, plus 7 h 5 min.
        long start = DateUtils.getTodayBeginSeconds() - 86400 + 7 * 3600 + 5 * 60;
        SportSummary walk = new SportSummary();
        walk.startTime = start;
        walk.endTime = start + 45 * 60;
        walk.sportType = 1;
        DisplayUtils.saveBubble(walk);
        // The window runs from yesterday's midnight to 17 h after the start, which is 00:05 today.
        // It holds the whole walk.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeLineDailyBriefActivity.class)
                .putExtra("starttime", start - 7 * 3600 - 5 * 60).putExtra("endtime", start + 17 * 3600);

        TimeLineDailyBriefActivity brief = Robolectric.buildActivity(TimeLineDailyBriefActivity.class, intent).setup().get();
        TableLayout rows = brief.findViewById(R.id.list_brief_container);
        assertEquals(1, rows.getChildCount());
        assertEquals("07:05", ((TextView) rows.getChildAt(0).findViewById(R.id.activity_starttime)).getText().toString());
        // The 45-minute length (end − start = 2700 s) is expected at the start of the description.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.activity_describle)).getText().toString().startsWith("45"));
    }

    /** The day report (job 53): a comment whose text part is empty is listed, with no text. */
    @Test
    public void aCommentWithNoTextIsListedInTheDayReport() {
        app.signIn("ann@example.com", "secret1");
        long start = DateUtils.getTodayBeginSeconds() - 86400 + 9 * 3600;
        SportSummary comment = new SportSummary();
        comment.startTime = start;
        // Start and end are equal, so this entry has no length.
        comment.endTime = start;
        comment.sportType = 2;
        // No free text goes with the picture name here.
        comment.activityComment = "photo.png{C1L2N3}";
        DisplayUtils.saveBubble(comment);
        Calendar day = Calendar.getInstance();
        // Calendar works in milliseconds, so the seconds are multiplied by 1000.
        day.setTimeInMillis(start * 1000);
        // timeIndex holds the year, the zero-based month and the day of yesterday.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeLineDailyReportActivity.class)
                .putExtra("timeIndex", new int[] {day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)});

        TimeLineDailyReportActivity report = Robolectric.buildActivity(TimeLineDailyReportActivity.class, intent).setup().get();
        TableLayout rows = report.findViewById(R.id.SportsRecordTable);
        assertEquals(1, rows.getChildCount());
        // The row exists but its text is empty, not missing.
        assertEquals("", ((TextView) rows.getChildAt(0).findViewById(R.id.sportsDetailsNew)).getText().toString());
    }
}
