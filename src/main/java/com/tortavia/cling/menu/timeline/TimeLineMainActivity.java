/*
 * Shows a month as a grid of day cells, each with up to six sport icons, up to three goal stars, a
 * weekday and date, and markers for the month's peak sleep and step days. createDayAdapter sets
 * the title, calls fillDayCells to fill the shared dayIcons table from local queries, and turns
 * each row into a map for IndexedListAdapter. When the network service is ready, and after a month
 * is picked from the title's year-month popup if any day lacks data, two downloads start. Their
 * callbacks post messages to uiHandler, which rebuilds the grid once both the total and the detail
 * side have answered or failed. Tapping a day up to today pauses rebuilds and opens the daily
 * report; onResume lifts the pause.
 */
package com.tortavia.cling.menu.timeline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.DateUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.IndexedListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.SportSummary;
import app.model2.DayGoals;
import app.model2.HealthRecord;
import app.model2.EntryList;

import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * Monthly timeline activity: dayIcons and the peak and flag fields below are shared by onCreate,
 * the picker buttons, the network callback and uiHandler, and each of these paths ends in
 * createDayAdapter.
 */
@Deprecated
public class TimeLineMainActivity extends ClingNavigationActivity {

    /**
     * Year and zero-based Calendar month on display, set from today in onCreate and from the
     * picker on confirm, and sent with selectedDayIndex to the daily report.
     */
    private int selectedYear = 0;
    private int selectedMonth = 0;
    /**
     * One-based day of month of the tapped cell, taken as position + 1.
     */
    private int selectedDayIndex = 0;

    /**
     * Kept on the first day of the shown month at 00:00:00; its epoch seconds are the base for
     * every day window and download range.
     */
    private Calendar timeLineCalendar = null;

    private EntryList dayDataModel = new EntryList();
    /**
     * Set from the service's detail data-length flag on a 200 bubble response and cleared by
     * uiHandler; it only decides arg1 of the ready message.
     */
    private boolean dailyDetailRefreshed = false;
    /**
     * Guards onNetworkReady so downloads start only until a round completes; set by uiHandler
     * after a full rebuild, cleared on confirm when days lack data.
     */
    private boolean dataDownloaded = false;
    /**
     * Message what codes: this one marks the bubble (detail) download done; the three below mark
     * the total download done, the bubble download failed and the total download failed.
     */
    private final int detailReadyWhat = 18888;

    private boolean dailyTotalRefreshed = false;

    private final int totalReadyWhat = 18887;
    private final int bubbleFailedWhat = 18886;
    private final int totalFailedWhat = 18885;

    /**
     * Set by the callback on a 200 response and cleared as soon as the matching ready message is
     * posted, so each response posts once.
     */
    private boolean totalResponded = false;
    private boolean detailResponded = false;

    /**
     * Set by uiHandler when a side has answered or failed; the grid is rebuilt only when both are
     * true, and both are then cleared. They stay true while refreshPaused blocks the rebuild,
     * which onResume relies on.
     */
    private boolean totalHandled = false;
    private boolean detailHandled = false;

    /**
     * Gate for opening the month picker: false until the first uiHandler rebuild, cleared while
     * the popup is open, restored by cancel or by the next rebuild.
     */
    private boolean titleClickable = false;

    /**
     * True from a day tap until onResume; while set, fillDayCells returns at once and uiHandler
     * skips the rebuild.
     */
    private boolean refreshPaused = false;

    /**
     * Number of days to fill with data: today's day of month for the current month, else the month
     * length. On the 15th it is 15, so cells 0 to 14 get data.
     */
    int lastDayIndex = -1;
    /**
     * Day index given the single marker when the sleep and step peaks fall on the same day; -1
     * means none. These three are read by createDayAdapter and reset to -1 by each caller right
     * after it.
     */
    int singleHighlightIndex = -1;
    /**
     * Index of the day with the highest sleepTotal; ties keep the earlier day and a zero total
     * never counts.
     */
    int firstPeakIndex = -1;
    /**
     * Index of the day with the highest stepTotal, chosen the same way.
     */
    int secondPeakIndex = -1;

    /**
     * One row per day of month, row 0 being the 1st. Columns 0-5 hold sport types turned into
     * drawables, 6-8 star drawables, 9 Calendar.DAY_OF_WEEK (1 Sunday to 7 Saturday), 10 the date,
     * 11 and 12 the peak icon and background, 13 and 14 set to 1 when sport or health data is
     * missing. Each reset fills every cell with R.color.transparentGreyBlack.
     */
    private int[][] dayIcons = new int[31][15];

    /**
     * Counts missing sport sets and missing single health records, so a day with neither adds 2.
     * Reset only by uiHandler after a rebuild; a non-zero count makes confirm start downloads.
     */
    private int noDataDayCount = 0;

    String logTag = TimeLineMainActivity.class.getSimpleName();

    private TextView titleView = null;
    private GridView calendarGrid = null;

    private View pickerView = null;
    private DatePicker datePicker = null;

    private Button confirmButton = null;
    private Button cancelButton = null;

    /**
     * Created anew on every title click; the confirm and cancel listeners act on the most recent
     * one.
     */
    private PopupWindow pickerPopup = null;

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_timeline_monthlysummary);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.navBar);
    }

    /**
     * Fills dayIcons for one month from local sport and health queries. BaseTime is the 1st at
     * 00:00 in epoch seconds and day i is the window from BaseTime + i*86400 to that plus 86399.
     * When lastDayIndexInner is below actualMaximum, only the first lastDayIndexInner days are
     * queried, using pendingGoal with defaults, and later days get just weekday and date;
     * otherwise every day is queried using currentGoal. It also sets the three peak indexes and
     * leaves tempcalendar on the 1st.
     */
    protected void fillDayCells(long BaseTime, int actualMaximum,
            int lastDayIndexInner, Calendar tempcalendar) {
        // Running maxima of sleepTotal and stepTotal for the peak search; starting at 0 means a
        // day needs a positive value to become a peak.
        int dayHighlightCount = 0, stepCount = 0;

        DayGoals timelinegoal = null;
        // A tapped day is opening the report, so dayIcons is left as it is.
        if (refreshPaused) {
            return;
        }

        if (actualMaximum != lastDayIndexInner) {

            // Day windows in epoch seconds: day index 2 spans BaseTime + 172800 to BaseTime +
            // 259199, and each step is exactly 86400 seconds.
            long daystart = BaseTime;
            long dayend = daystart + 86399;

            for (int i = 0; i < lastDayIndexInner; ++i) {
                long daystarttime = daystart;
                long dayendtime = dayend;
                daystart += 86400;
                dayend += 86400;

                // start sport and sports data get
                Set<SportSummary> sportsset;
                int sportscount = 0;

                sportsset = DisplayUtils.querySportSummaries(
                        daystarttime, dayendtime, true);
                // Collects each distinct sportType of the day into slots 0 upward, in the set's
                // iteration order, by scanning the slots filled so far.
                int sportexistflag = 0;

                if (sportsset != null
                        && sportsset.size() > 0) {

                    for (SportSummary item : sportsset) {
                        if (item != null) {

                            if (sportscount == 0) {
                                dayIcons[i][sportscount] = item.sportType;
                                sportscount++;
                            }

                            else {
                                sportexistflag = 0;
                                for (int j = 0; j < sportscount; j++) {
                                    if (dayIcons[i][j] == item.sportType) {
                                        sportexistflag = 1;
                                    }
                                }
                                if (sportexistflag == 0) {
                                    dayIcons[i][sportscount] = item.sportType;
                                    sportscount++;
                                }

                            }
                        }
                    }

                    // Turns type codes 0 to 5 in the first six slots into drawables; unfilled
                    // slots still hold R.color.transparentGreyBlack and any other code is left as
                    // it is.
                    for (int l = 0; l < 6; l++) {
                        switch (dayIcons[i][l]) {

                            case 0:

                                dayIcons[i][l] = R.drawable.walking;
                                break;
                            case 1:

                                dayIcons[i][l] = R.drawable.running;
                                break;
                            case 2:

                                dayIcons[i][l] = R.drawable.swimming;
                                break;
                            case 3:

                                dayIcons[i][l] = R.drawable.ppt_biking;
                                break;
                            case 4:

                                dayIcons[i][l] = R.drawable.tennis;
                                break;
                            case 5:

                                dayIcons[i][l] = R.drawable.elliptical;
                                break;
                        }
                    }

                } else {

                    // No sport data: flag column 13 and count the gap for the confirm-time
                    // download check.
                    dayIcons[i][13] = 1;
                    noDataDayCount++;
                }

                // end sport and sports data get

                timelinegoal = (DeviceState.getInstance()).pendingGoal;
                // Writes defaults into the shared pendingGoal when a goal is below 1: 28800
                // seconds (8 hours) of sleep, 10000 steps, 2000 calories. This also keeps the
                // divisions below off zero.
                if (timelinegoal.sleepGoal < 1)
                    timelinegoal.sleepGoal = 8 * 3600;
                if (timelinegoal.stepsGoal < 1)
                    timelinegoal.stepsGoal = 10000;
                if (timelinegoal.caloriesGoal < 1) {
                    timelinegoal.caloriesGoal = 2000;
                }
                // Exactly one health record must cover the day; none or several count as missing
                // and set column 14.
                TreeSet<HealthRecord> dtdmset = DisplayUtils
                        .queryHealthRecords(daystarttime, dayendtime);
                if (dtdmset == null || dtdmset.size() != 1) {

                    LogUtil.logInfo(logTag, "dtdmset is null or size!=1");
                    dayIcons[i][14] = 1;
                    noDataDayCount++;
                } else {
                    HealthRecord daystat = dtdmset.first();
                    // Strict comparison, so on a tie the earlier day keeps the peak.
                    if (dayHighlightCount < daystat.sleepTotal) {
                        dayHighlightCount = daystat.sleepTotal;
                        firstPeakIndex = i;
                    }

                    if (stepCount < daystat.stepTotal) {
                        stepCount = daystat.stepTotal;
                        secondPeakIndex = i;
                    }
                    // One star per goal passed by more than 100 percent after truncation: 10000
                    // steps against a 10000 goal gives 100 and no star, 12000 gives 120 and a
                    // star. In this branch calories use caloriesSport.
                    int stars = 0;
                    if ((int) ((((float) daystat.sleepTotal / timelinegoal.sleepGoal) * 100)) > 100)
                        stars++;
                    if ((int) ((((float) daystat.stepTotal / timelinegoal.stepsGoal) * 100)) > 100)
                        stars++;
                    if ((int) (((float) daystat.caloriesSport / timelinegoal.caloriesGoal) * 100) > 100)
                        stars++;

                    // Stars fill columns 6, 7 and 8 in order, so their position tells how many
                    // goals were met, not which ones.
                    for (int k = 0; k < stars; k++) {
                        dayIcons[i][k + 6] = R.drawable.nursery_widget_star_styles_on;
                    }

                }
                // Moves tempcalendar to this date only to read its weekday.
                tempcalendar.set(Calendar.DATE, i + 1);
                dayIcons[i][9] = tempcalendar.get(Calendar.DAY_OF_WEEK);
                dayIcons[i][10] = i + 1;

            }

            // Distinct peak days each get their own marker, skipping one still at -1; when both
            // indexes are equal, including both -1, at most the single marker is set.
            if (firstPeakIndex != secondPeakIndex) {
                if (firstPeakIndex != -1) {
                    markFirstPeakDay(firstPeakIndex);
                }
                if (secondPeakIndex != -1) {
                    markSecondPeakDay(secondPeakIndex);
                }
            } else {
                if (firstPeakIndex != -1) {

                    singleHighlightIndex = firstPeakIndex;
                    markSingleDay(singleHighlightIndex);

                }
            }

            // Days after today in the current month get only weekday and date, so their icons keep
            // the reset colour.
            for (int i = lastDayIndexInner; i < actualMaximum; i++) {
                tempcalendar.set(Calendar.DATE, (i + 1));
                dayIcons[i][9] = tempcalendar.get(Calendar.DAY_OF_WEEK);
                dayIcons[i][10] = i + 1;
            }
            // Restores the 1st, so later getTime calls on the calendar give the month start again
            // for download ranges and rebuilds.
            tempcalendar.set(Calendar.DATE, 1);
        } else {

            // Full month: the same per-day steps, run for every day.
            long daystart = BaseTime;
            long dayend = daystart + 86399;
            for (int i = 0; i < actualMaximum; ++i) {
                // start sport and sports data get
                Set<SportSummary> sportsset;
                long daystarttime = daystart;
                long dayendtime = dayend;
                daystart += 86400;
                dayend += 86400;
                int sportscount = 0;

                sportsset = DisplayUtils.querySportSummaries(
                        daystarttime, dayendtime, true);
                int sportexistflag = 0;
                if (sportsset != null
                        && sportsset.size() > 0) {
                    for (SportSummary item : sportsset) {
                        if (item != null) {
                            if (sportscount == 0) {
                                dayIcons[i][sportscount] = item.sportType;
                                sportscount++;
                            } else {
                                sportexistflag = 0;
                                for (int j = 0; j < sportscount; j++) {
                                    if (dayIcons[i][j] == item.sportType) {
                                        sportexistflag = 1;
                                    }
                                }
                                if (sportexistflag == 0) {
                                    dayIcons[i][sportscount] = item.sportType;
                                    sportscount++;
                                }

                            }
                        }
                    }

                    for (int l = 0; l < 6; l++) {
                        switch (dayIcons[i][l]) {

                            case 0:

                                dayIcons[i][l] = R.drawable.walking;
                                break;
                            case 1:

                                dayIcons[i][l] = R.drawable.running;
                                break;

                            case 2:

                                dayIcons[i][l] = R.drawable.swimming;
                                break;
                            case 3:

                                dayIcons[i][l] = R.drawable.ppt_biking;
                                break;
                            case 4:

                                dayIcons[i][l] = R.drawable.tennis;
                                break;
                            case 5:

                                dayIcons[i][l] = R.drawable.elliptical;
                                break;

                        }
                    }

                } else {

                    dayIcons[i][13] = 1;
                    noDataDayCount++;

                }
                // end sport and sports data get

                timelinegoal = (DeviceState.getInstance()).currentGoal;
                // Goals here come from currentGoal as stored, with no defaults applied, and the
                // calorie star below uses caloriesTotal rather than caloriesSport.
                TreeSet<HealthRecord> dtdmset = DisplayUtils
                        .queryHealthRecords(daystarttime, dayendtime);
                if (dtdmset == null || dtdmset.size() != 1) {

                    LogUtil.logInfo(logTag, "dtdmset is null or size!=1");
                    dayIcons[i][14] = 1;
                    noDataDayCount++;
                } else {
                    HealthRecord daystat = dtdmset.first();
                    if (dayHighlightCount < daystat.sleepTotal) {
                        dayHighlightCount = daystat.sleepTotal;
                        firstPeakIndex = i;
                    }

                    if (stepCount < daystat.stepTotal) {
                        stepCount = daystat.stepTotal;
                        secondPeakIndex = i;
                    }
                    int stars = 0;
                    if ((int) ((((float) daystat.sleepTotal / timelinegoal.sleepGoal) * 100)) > 100)
                        stars++;
                    if ((int) ((((float) daystat.stepTotal / timelinegoal.stepsGoal) * 100)) > 100)
                        stars++;
                    if ((int) (((float) daystat.caloriesTotal / timelinegoal.caloriesGoal) * 100) > 100)
                        stars++;

                    for (int k = 0; k < stars; k++) {
                        dayIcons[i][k + 6] = R.drawable.nursery_widget_star_styles_on;
                    }

                }
                tempcalendar.set(Calendar.DATE, i + 1);
                dayIcons[i][9] = tempcalendar.get(Calendar.DAY_OF_WEEK);
                dayIcons[i][10] = i + 1;

            }
            // Peak marking as in the other branch; every day already has its weekday and date.
            if (firstPeakIndex != secondPeakIndex) {
                if (firstPeakIndex != -1) {
                    markFirstPeakDay(firstPeakIndex);
                }
                if (secondPeakIndex != -1) {
                    markSecondPeakDay(secondPeakIndex);
                }
            } else {
                if (firstPeakIndex != -1) {
                    singleHighlightIndex = firstPeakIndex;
                    markSingleDay(singleHighlightIndex);
                }
            }

            // Back to the 1st for the same reason as in the other branch.
            tempcalendar.set(Calendar.DATE, 1);
        }

    }

    /**
     * Builds the grid adapter for the month in timecalendar, which must sit on the 1st at
     * 00:00:00; lastday is the number of days to fill. It sets the title, fills dayIcons through
     * fillDayCells, then maps each row to the 13 view ids of R.layout.fragment_timeline_daystat.
     * Callers reset dayIcons beforehand, since fillDayCells only writes the cells it uses.
     */
    protected IndexedListAdapter createDayAdapter(Calendar timecalendar,
            int lastday) {
        ArrayList<Map<String, Object>> calendarlist = new ArrayList<Map<String, Object>>();
        int dayCountofmonth = 0;
        // Month length, 28 to 31, which is also the number of grid rows.
        dayCountofmonth = timecalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String monthName = null;

        LogUtil.logInfo(logTag,
                ("Year=" + timecalendar.get(java.util.Calendar.YEAR)
                        + " Month=" + timecalendar
                        .get(java.util.Calendar.MONTH) + " Day="
                        + timecalendar
                        .get(java.util.Calendar.DAY_OF_MONTH)
                        + " DayCountofMonth=" + dayCountofmonth));

        // Calendar.MONTH is zero-based, so 0 is January.
        switch (timecalendar.get(java.util.Calendar.MONTH)) {
            case 0:

                monthName = getString(R.string.timeline_january);
                break;
            case 1:

                monthName = getString(R.string.timeline_february);
                break;

            case 2:

                monthName = getString(R.string.timeline_march);
                break;
            case 3:

                monthName = getString(R.string.timeline_april);
                break;
            case 4:

                monthName = getString(R.string.timeline_may);
                break;
            case 5:

                monthName = getString(R.string.timeline_june);
                break;

            case 6:

                monthName = getString(R.string.timeline_july);
                break;
            case 7:

                monthName = getString(R.string.timeline_august);
                break;
            case 8:

                monthName = getString(R.string.timeline_september);
                break;
            case 9:

                monthName = getString(R.string.timeline_october);
                break;

            case 10:

                monthName = getString(R.string.timeline_november);
                break;
            case 11:

                monthName = getString(R.string.timeline_december);
                break;
        }

        titleView.setText(timecalendar.get(java.util.Calendar.YEAR) + "  "
                + monthName);

        // Epoch seconds of the month start; the division drops any milliseconds.
        long BaseTime = timecalendar.getTime().getTime() / 1000;
        LogUtil.logInfo(logTag, "the Starttime is" + BaseTime);

        LogUtil.logInfo(logTag,
                ("1Year=" + timecalendar.get(java.util.Calendar.YEAR)
                        + " Month=" + timecalendar
                        .get(java.util.Calendar.MONTH) + " Day="
                        + timecalendar
                        .get(java.util.Calendar.DAY_OF_MONTH)
                        + " DayCountofMonth=" + dayCountofmonth));
        fillDayCells(BaseTime, dayCountofmonth, lastday, timecalendar);

        LogUtil.logInfo(logTag,
                ("2Year=" + timecalendar.get(java.util.Calendar.YEAR)
                        + " Month=" + timecalendar
                        .get(java.util.Calendar.MONTH) + " Day="
                        + timecalendar
                        .get(java.util.Calendar.DAY_OF_MONTH)
                        + " DayCountofMonth=" + dayCountofmonth));

        // One map per day; columns 13 and 14 are not shown.
        for (int index = 0; index < dayCountofmonth; index++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Image_Timeline_IconPosition01", dayIcons[index][0]);
            map.put("Image_Timeline_IconPosition02", dayIcons[index][1]);
            map.put("Image_Timeline_IconPosition03", dayIcons[index][2]);
            map.put("Image_Timeline_IconPosition04", dayIcons[index][3]);
            map.put("Image_Timeline_IconPosition05", dayIcons[index][4]);
            map.put("Image_Timeline_IconPosition06", dayIcons[index][5]);
            map.put("Image_Timeline_DayUnitStar01", dayIcons[index][6]);
            map.put("Image_Timeline_DayUnitStar02", dayIcons[index][7]);
            map.put("Image_Timeline_DayUnitStar03", dayIcons[index][8]);

            // Column 9 holds Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday.
            switch (dayIcons[index][9]) {
                case 1:

                    map.put("Text_Timeline_DayUnitWhatDayToday",
                            this.getString(R.string.timeline_sunday));
                    break;

                case 2:

                    map.put("Text_Timeline_DayUnitWhatDayToday",
                            this.getString(R.string.timeline_monday));
                    break;
                case 3:

                    map.put("Text_Timeline_DayUnitWhatDayToday",
                            this.getString(R.string.timeline_tuesday));
                    break;

                case 4:

                    map.put("Text_Timeline_DayUnitWhatDayToday",
                            this.getString(R.string.timeline_wednesday));
                    break;

                case 5:

                    map.put("Text_Timeline_DayUnitWhatDayToday",
                            this.getString(R.string.timeline_thursday));
                    break;

                case 6:

                    map.put("Text_Timeline_DayUnitWhatDayToday",
                            this.getString(R.string.timeline_friday));
                    break;

                case 7:

                    map.put("Text_Timeline_DayUnitWhatDayToday",
                            this.getString(R.string.timeline_saturday));
                    break;
            }

            map.put("Text_Timeline_DayUnitWhatDate", "" + dayIcons[index][10]);
            map.put("Image_Timeline_DayUnitRecordIcon", dayIcons[index][11]);
            map.put("Image_Timeline_DayUnitRecordBackground",
                    dayIcons[index][12]);
            calendarlist.add(map);

        }

        // from and to pair by position: the nth key fills the nth view id.
        String[] from = {
                "Image_Timeline_IconPosition01", "Image_Timeline_IconPosition02",
                "Image_Timeline_IconPosition03", "Image_Timeline_IconPosition04",
                "Image_Timeline_IconPosition05", "Image_Timeline_IconPosition06",
                "Image_Timeline_DayUnitStar01", "Image_Timeline_DayUnitStar02",
                "Image_Timeline_DayUnitStar03", "Text_Timeline_DayUnitWhatDayToday",
                "Text_Timeline_DayUnitWhatDate", "Image_Timeline_DayUnitRecordIcon",
                "Image_Timeline_DayUnitRecordBackground"
        };

        int[] to = {
                R.id.Image_Timeline_IconPosition01,
                R.id.Image_Timeline_IconPosition02,
                R.id.Image_Timeline_IconPosition03,
                R.id.Image_Timeline_IconPosition04,
                R.id.Image_Timeline_IconPosition05,
                R.id.Image_Timeline_IconPosition06,
                R.id.Image_Timeline_DayUnitStar01,
                R.id.Image_Timeline_DayUnitStar02,
                R.id.Image_Timeline_DayUnitStar03,
                R.id.Text_Timeline_DayUnitWhatDayToday,
                R.id.Text_Timeline_DayUnitWhatDate,
                R.id.Image_Timeline_DayUnitRecordIcon,
                R.id.Image_Timeline_DayUnitRecordBackground
        };

        IndexedListAdapter timeLineAdapter = new IndexedListAdapter(this,
                calendarlist, R.layout.fragment_timeline_daystat, from, to);

        // Tells the adapter the last day with data: on the 15th of a 30-day month it gets 14, the
        // zero-based index of today; for a full 31-day month it gets 31.
        if (lastday != dayCountofmonth) {
            timeLineAdapter.lastDayIndex = lastday - 1;
        } else {
            timeLineAdapter.lastDayIndex = dayCountofmonth;
        }

        // Hands the peak indexes over before callers reset them to -1; the sleep peak goes to
        // secondMarkedIndex and the step peak to thirdMarkedIndex.
        timeLineAdapter.secondMarkedIndex = firstPeakIndex;
        timeLineAdapter.thirdMarkedIndex = secondPeakIndex;
        timeLineAdapter.firstMarkedIndex = singleHighlightIndex;
        LogUtil.logInfo(logTag,
                ("3Year=" + timecalendar.get(java.util.Calendar.YEAR)
                        + " Month=" + timecalendar
                        .get(java.util.Calendar.MONTH) + " Day="
                        + timecalendar
                        .get(java.util.Calendar.DAY_OF_MONTH)
                        + " DayCountofMonth=" + dayCountofmonth));

        return timeLineAdapter;

    }

    /**
     * Called with the sleep peak day: dims its six sport slots and sets the maxstep icon with the
     * single-day circle.
     */
    protected void markFirstPeakDay(int maxIndex) {
        for (int i = 0; i < 6; ++i) {
            dayIcons[maxIndex][i] = R.color.transparentGreyBlack;
        }
        dayIcons[maxIndex][11] = R.drawable.fragment_timeline_maxstep_icon;
        dayIcons[maxIndex][12] = R.drawable.fragment_timeline_singledaycircle;

        return;
    }

    /**
     * Called with the step peak day: same dimming, with the maxsleep icon.
     */
    protected void markSecondPeakDay(int secondMaxIndex) {
        for (int i = 0; i < 6; ++i) {
            dayIcons[secondMaxIndex][i] = R.color.transparentGreyBlack;
        }
        dayIcons[secondMaxIndex][11] = R.drawable.fragment_timeline_maxsleep_icon;
        dayIcons[secondMaxIndex][12] = R.drawable.fragment_timeline_singledaycircle;

        return;
    }

    /**
     * Used when one day holds both peaks: dims its sport slots and sets the electriccar icon with
     * the circle.
     */
    protected void markSingleDay(int singleMaxIndex) {
        for (int i = 0; i < 6; ++i) {
            dayIcons[singleMaxIndex][i] = R.color.transparentGreyBlack;
        }
        dayIcons[singleMaxIndex][11] = R.drawable.electriccar;
        dayIcons[singleMaxIndex][12] = R.drawable.fragment_timeline_singledaycircle;

        return;
    }

    /**
     * Runs when the network service is available. Until a round has completed, it asks for day
     * totals and sport bubble data from the 1st through lastDayIndex, both answering into
     * networkCallback.
     */
    @Override
    protected void onNetworkReady() {

        LogUtil.logInfo(logTag, "onNetworkServiceConnected is in");
        LogUtil.logInfo(logTag, "DataAlreadyDownflag is " + dataDownloaded);

        if (!dataDownloaded) {

            if (this.networkService != null) {

                long queryStartTime = timeLineCalendar.getTime().getTime() / 1000;
                // End is inclusive: with lastDayIndex 15 the range is start to start + 1295999,
                // days 1 to 15.
                long queryEndTime = queryStartTime + lastDayIndex * 86400 - 1;
                this.showToast(R.string.toastmessage_beginupgrade);

                this.networkService.doDayTotalDataDownload(queryStartTime, queryEndTime,
                        ClingNetWorkService.mDayTotalType_DAY, networkCallback);
                networkService.doSportsDatasBubbleDownload(queryStartTime, queryEndTime,
                        networkCallback);
            }

        }

    }

    /**
     * Receives both downloads and turns each outcome into a uiHandler message, so grid work runs
     * on uiHandler's thread.
     */
    ResponseListener networkCallback = new ResponseListener() {

        @Override
        public void onNetworkFailed(ServerRequest request, Object userData) {

            // Failures are told apart by requestName; any other name posts nothing.
            if (request == null || request.requestName == null)
                return;
            Message failedmessage;
            // A failure still counts as handled, so the round can finish and the grid rebuild from
            // local data.
            if (request.requestName.equals("downloadDayTotal")) {
                showToast(R.string.toastmessage_resplyfailed_dayDaytotal);
                failedmessage = uiHandler.obtainMessage();
                failedmessage.what = totalFailedWhat;
                uiHandler.sendMessage(failedmessage);

            }
            else if (request.requestName.equals("getSportsBubbleData")) {
                showToast(R.string.toastmessage_resplyfailed_dayDaily);
                failedmessage = uiHandler.obtainMessage();
                failedmessage.what = bubbleFailedWhat;
                uiHandler.sendMessage(failedmessage);

            }

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object earlyResponse) {

        }

        // This screen gives these two variants no work; both return false.
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {

            return false;

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap earlyResponse) {

            return false;
        }

        // Responses are matched by URL prefix: data/getbubble is the detail download,
        // data/chart/get the total.
        @Override
        public void onResponse(ServerRequest request, String responseText) {

            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "data/getbubble")) {

                LogUtil.logInfo(logTag, "match the getsport request");

                try {
                    LogUtil.logInfo(logTag, "result is " + responseText);

                    JSONObject obj = new JSONObject(responseText);
                    String value = obj.getString("status_code");
                    // Only a 200 status_code sets the responded flag; any other status, or a
                    // JSONException, posts no message, so that side stays unhandled this round.
                    if (value.equals("200")) {
                        detailResponded = true;

                        // Copies the service's detail data-length flag into the refresh flag that
                        // becomes arg1.
                        if (!networkService.DailyDetaildatalengthflag) {
                            LogUtil.logInfo(logTag, "mClingNetWorkService.datalengthflag=false");

                            dailyDetailRefreshed = false;
                        } else {
                            dailyDetailRefreshed = true;

                        }
                        LogUtil.logInfo(logTag, "DailyDetailrefreshflag is "
                                + dailyDetailRefreshed);

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "data/chart/get")) {

                LogUtil.logInfo(logTag, "match the getdailytotal request");
                try {
                    LogUtil.logInfo(logTag, "result is " + responseText);

                    JSONObject obj = new JSONObject(responseText);
                    String value = obj.getString("status_code");
                    if (value.equals("200")) {
                        totalResponded = true;
                        if (!networkService.DailyTotaldatelengthflag) {
                            LogUtil.logInfo(logTag,
                                    "mClingNetWorkService.datalengthflag=false");

                            dailyTotalRefreshed = false;
                        } else {
                            dailyTotalRefreshed = true;
                        }
                        LogUtil.logInfo(logTag, "DailyTotalrefreshflag is "
                                + dailyTotalRefreshed);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Both checks run on every response; each responded flag is cleared after posting, so
            // a side posts one ready message per 200 response.
            if (detailResponded == true) {

                Message flush = uiHandler.obtainMessage();
                flush.what = detailReadyWhat;
                if (dailyDetailRefreshed) {
                    flush.arg1 = 1;
                } else {
                    flush.arg1 = 0;
                }
                uiHandler.sendMessage(flush);
                detailResponded = false;

            }

            if (totalResponded == true) {

                Message flush = uiHandler.obtainMessage();
                flush.what = totalReadyWhat;
                if (dailyTotalRefreshed) {
                    flush.arg1 = 1;
                } else {
                    flush.arg1 = 0;
                }
                uiHandler.sendMessage(flush);
                totalResponded = false;

            }

        }
    };

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so messages are handled there.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Ready and failed messages for a side have the same effect here: that side is marked
            // handled.
            if (msg.what == totalReadyWhat) {
                totalHandled = true;
                dailyTotalRefreshed = false;
            }

            if (msg.what == detailReadyWhat) {
                detailHandled = true;
                dailyDetailRefreshed = false;

            }
            if (msg.what == bubbleFailedWhat) {
                detailHandled = true;

            }

            if (msg.what == totalFailedWhat) {
                totalHandled = true;

            }

            LogUtil.logInfo(logTag, "Handledailytotalresponse is " + totalHandled
                    + " -- Handledailydetailresponse is " + detailHandled);
            // Both sides must be in before a rebuild; if paused, the handled flags stay true, so
            // onResume's message brings the rebuild back.
            if (totalHandled && detailHandled) {
                if (refreshPaused) {
                    return;
                }
                LogUtil.logInfo(logTag,
                        "timeline mainactivity handle get the message is " + DateUtils.getNowMillis());

                // Clears every dayIcons cell first, since fillDayCells writes only what it finds.
                for (int i = 0; i < 31; ++i) {
                    for (int j = 0; j < 15; ++j) {
                        dayIcons[i][j] = R.color.transparentGreyBlack;
                    }
                }
                // Drops the old cell views before the new adapter is set.
                calendarGrid.removeViews(0, calendarGrid.getChildCount());

                IndexedListAdapter timeLineAdapter = createDayAdapter(timeLineCalendar, lastDayIndex);

                calendarGrid.setAdapter(timeLineAdapter);

                // Reset after createDayAdapter has passed the peaks on, so the next build starts
                // fresh.
                singleHighlightIndex = -1;
                firstPeakIndex = -1;
                secondPeakIndex = -1;

                // Round done: re-enable the month picker, clear the flags for the next round, zero
                // the gap count and mark data downloaded so onNetworkReady will not fetch again.
                titleView.setEnabled(true);

                titleClickable = true;
                totalResponded = false;
                detailResponded = false;
                LogUtil.logInfo(logTag, "reopen is ok");
                totalHandled = false;
                detailHandled = false;

                noDataDayCount = 0;
                dataDownloaded = true;
            }
        }
    };

    /**
     * Sets up the picker popup view, the title listener, the grid and its listeners, and draws the
     * current month at once from local data; downloads wait for onNetworkReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        needsNetwork = true;

        navBar.setNavTitle(R.string.navbar_timelineMonthlySummary);

        LayoutInflater pickerViewInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The picker view is inflated once here and reused by every popup.
        pickerView = pickerViewInflater.inflate(R.layout.custom_datetime_picker, null);

        datePicker = (DatePicker) pickerView.findViewById(R.id.datepicker);

        confirmButton = (Button) pickerView.findViewById(R.id.confirm);
        cancelButton = (Button) pickerView.findViewById(R.id.cancel);

        // set the month text status.

        titleView = (TextView) findViewById(R.id.Text_Timeline_WhatMonth);

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LogUtil.logInfo(logTag, "isclickableYearMonthTitle first is " + titleClickable);

                // Ignored until titleClickable is true; disabling the title keeps a second popup
                // from opening until cancel or the next rebuild.
                if (titleClickable) {
                    titleClickable = false;
                    titleView.setEnabled(false);

                    pickerPopup = new PopupWindow(pickerView, WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT, true);

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    float density = dm.density;
                    // 350 by 300 dp in pixels: at density 2.0 that is 700 by 600.
                    pickerPopup.setHeight((int) (350 * density));

                    pickerPopup.setWidth((int) (300 * density));
                    pickerPopup.setOutsideTouchable(false);

                    pickerPopup.showAtLocation(titleView, Gravity.CENTER, 0, 0);

                    // Dates after now cannot be picked, so future months are out of reach.
                    datePicker.setMaxDate(System.currentTimeMillis());

                    // hide the day column so only year and month can be picked
                    try {
                        // Field names are matched as strings; if neither name exists nothing
                        // changes, and access errors are only logged.
                        Field[] datePickerFields = datePicker.getClass().getDeclaredFields();
                        for (Field datePickerField : datePickerFields) {

                            if (datePickerField.getName().equals("mDayPicker")
                                    || datePickerField.getName()
                                    .equals("mDaySpinner")) {

                                datePickerField.setAccessible(true);
                                Object dayPicker = datePickerField.get(datePicker);

                                ((View) dayPicker).setVisibility(View.GONE);
                            }
                        }

                    } catch (SecurityException e) {
                        Log.d(logTag, e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Log.d(logTag, e.getMessage());
                    } catch (IllegalAccessException e) {
                        Log.d(logTag, e.getMessage());
                    }
                }

            }
        });

        // set the main ui grid status.

        calendarGrid = (GridView) findViewById(R.id.gridViewTimeLine);

        // set initial status for timeline.

        timeLineCalendar = Calendar.getInstance();
        // Starts at today's year and month, with lastDayIndex at today's date so only days up to
        // today are filled.
        selectedYear = timeLineCalendar.get(java.util.Calendar.YEAR);
        selectedMonth = timeLineCalendar.get(java.util.Calendar.MONTH);
        lastDayIndex = timeLineCalendar.get(java.util.Calendar.DAY_OF_MONTH);

        // Initial reset of every cell before the first build.
        for (int i = 0; i < 31; ++i) {

            for (int j = 0; j < 15; ++j) {

                dayIcons[i][j] = R.color.transparentGreyBlack;
            }
        }

        // Moves to the 1st at 00:00:00, which createDayAdapter and the download ranges depend on.
        timeLineCalendar.set(selectedYear, selectedMonth, 1, 0, 0, 0);
        IndexedListAdapter timeLineAdapter = createDayAdapter(timeLineCalendar, lastDayIndex);

        calendarGrid.setAdapter(timeLineAdapter);

        // Reset after the adapter has taken the peaks, as uiHandler does.
        singleHighlightIndex = -1;
        firstPeakIndex = -1;
        secondPeakIndex = -1;

        // Applies the picked month: reset cells, move the calendar to its 1st, set lastDayIndex to
        // today's date for the current month or the month length otherwise, and rebuild from local
        // data. The title stays disabled until uiHandler finishes the round.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedYear = datePicker.getYear();
                selectedMonth = datePicker.getMonth();
                pickerPopup.dismiss();

                for (int i = 0; i < 31; ++i) {

                    for (int j = 0; j < 15; ++j) {

                        dayIcons[i][j] = R.color.transparentGreyBlack;
                    }

                }
                LogUtil.logInfo(logTag,
                        "timeline mainactivity ButtonOK click time is " + DateUtils.getNowMillis());

                timeLineCalendar.set(selectedYear, selectedMonth, 1, 0, 0, 0);

                Calendar c = Calendar.getInstance();
                int nowyear = c.get(java.util.Calendar.YEAR);
                int nowmonth = c.get(java.util.Calendar.MONTH);
                int nowday = c.get(java.util.Calendar.DAY_OF_MONTH);
                if (selectedYear == nowyear && selectedMonth == nowmonth) {
                    lastDayIndex = nowday;
                } else {
                    lastDayIndex = timeLineCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
                LogUtil.logInfo(logTag, "LastdayIndex is " + lastDayIndex);

                IndexedListAdapter timeLineAdapter = createDayAdapter(timeLineCalendar, lastDayIndex);
                calendarGrid.setAdapter(timeLineAdapter);

                singleHighlightIndex = -1;
                firstPeakIndex = -1;
                secondPeakIndex = -1;

                // If any day lacked data, fetch the range; otherwise post both failure codes so
                // uiHandler finishes the round at once and re-enables the title. The count
                // includes gaps from every build since uiHandler last zeroed it.
                if (noDataDayCount > 0) {
                    dataDownloaded = false;
                    if (networkService != null) {
                        long queryStartTime = timeLineCalendar.getTime().getTime() / 1000;
                        long queryEndTime = queryStartTime + lastDayIndex * 86400 - 1;

                        networkService.doDayTotalDataDownload(queryStartTime, queryEndTime,
                                ClingNetWorkService.mDayTotalType_DAY, networkCallback);
                        networkService.doSportsDatasBubbleDownload(queryStartTime, queryEndTime,
                                networkCallback);

                    }

                } else {
                    Message failedmessage = uiHandler.obtainMessage();
                    failedmessage.what = bubbleFailedWhat;
                    uiHandler.sendMessage(failedmessage);
                    Message failed2message = uiHandler.obtainMessage();
                    failed2message.what = totalFailedWhat;
                    uiHandler.sendMessage(failed2message);
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Acts only while a popup is showing, closing it without change and re-enabling
                // the title.
                if (pickerPopup.isShowing()) {
                    pickerPopup.dismiss();
                    titleView.setEnabled(true);

                    titleClickable = true;
                }

            }

        });

        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adpv, View view, int position, long id) {

                // Only cells up to today respond: with lastDayIndex 15, positions 0 to 14.
                if (position <= (lastDayIndex - 1)) {
                    // While set, uiHandler and fillDayCells leave the grid alone; onResume clears
                    // it.
                    refreshPaused = true;
                    LogUtil.logInfo(logTag, "Shutdownthefreshflag in gridview click first is "
                            + refreshPaused);

                    selectedDayIndex = position + 1;
                    AnimationSet animationSet = new AnimationSet(true);
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    // The report opens after the same 500 ms as this half-second spin.
                    rotate.setDuration(500);
                    animationSet.addAnimation(rotate);
                    view.startAnimation(animationSet);
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent();
                            intent.setClass(TimeLineMainActivity.this,
                                    TimeLineDailyReportActivity.class);

                            Bundle bundle = new Bundle();
                            // timeIndex carries the year, the zero-based month and the one-based
                            // day.
                            bundle.putIntArray(
                                    "timeIndex",
                                    new int[] {
                                            selectedYear, selectedMonth, selectedDayIndex
                                    }
                            );
                            intent.putExtras(bundle);
                            startActivity(intent);
                            LogUtil.logInfo(
                                    logTag,
                                    "Shutdownthefreshflag in gridview click handler is "
                                            + refreshPaused
                            );

                        }

                    }, 500);

                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A rebuild skipped while paused is triggered again here.
        refreshPaused = false;
        // bubbleFailedWhat serves only as a trigger here: with both sides already handled,
        // uiHandler runs its rebuild check again.
        if (totalHandled && detailHandled) {
            uiHandler.sendEmptyMessage(bubbleFailedWhat);
        }
    }
}
