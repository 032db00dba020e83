/*
 * Shows one user's health history (steps, calories, sleep, blood oxygen and heart rate) for a
 * chosen day, week, month or year, and lets the user move between periods. Two shared fields drive
 * every screen: selectedTime, a timestamp in seconds, and timeType, the period kind. Click
 * handlers, stepBackward and stepForward change these fields and then call refreshPeriodView,
 * which relabels the date, highlights the unit tab and calls loadPeriodData. Day, week and month
 * views draw from the local database first and ask the server only when rows are missing. Year
 * views draw from a cached server map. Server replies arrive in networkCallback, which caches them
 * or re-reads the database and then redraws.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.CloudSportDayWeekMonthYearStepCalView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.charts.SleepBezierView;
import com.tortavia.cling.util.baseactivity.ClingContentCacheActivity;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import app.model2.HealthRecord;

import app.net.ResponseListener;
import app.net.ServerRequest;

import cling.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Each metric has one chart or container per period kind. Each bind method makes its own chart
 * visible and sets the other charts of that metric to GONE, so only one chart per metric shows at
 * a time. navBar and networkRequester are used here but not declared here, so they come from
 * ClingContentCacheActivity. Any method that reads networkRequester checks it for null before
 * calling it.
 */
public class CloudDayWeekMonthYearActivity extends ClingContentCacheActivity {

    private static final String TAG = "CloudDayWeekMonthYearActivity";

    /**
     * Each unit tab is a bar with a label and left and right arrows. initViews attaches
     * navClickListener to the label and to both arrows. highlightUnitTab hides the arrows again on
     * every refresh.
     */
    private RelativeLayout dayUnitBar = null;
    private ImageView dayLeftNav = null;
    private TextView dayUnitText = null;
    private ImageView dayRightNav = null;

    private RelativeLayout weekUnitBar = null;
    private ImageView weekLeftNav = null;
    private TextView weekUnitText = null;
    private ImageView weekRightNav = null;

    private RelativeLayout monthUnitBar = null;
    private ImageView monthLeftNav = null;
    private TextView monthUnitText = null;
    private ImageView monthRightNav = null;

    private RelativeLayout yearUnitBar = null;
    private ImageView yearLeftNav = null;
    private TextView yearUnitText = null;
    private ImageView yearRightNav = null;

    /**
     * dateText shows the period label built by updateDateLabel. The two time-index arrows route
     * through navClickListener to stepBackward and stepForward, which move selectedTime by the
     * current period kind.
     */
    private TextView dateText = null;
    private ImageView timeIndexRightNav = null;
    private ImageView timeIndexLeftNav = null;

    /**
     * The summary text views are shown and filled only in day view, by setSummaryVisible. In the
     * other views they are hidden, so stale values are never visible there.
     */
    private TextView stepsText = null;
    private TextView caloriesText  = null;
    private TextView sleepText = null;
    private TextView spo2Text = null;

    private TextView hintText = null;
    private TextView heartRateText = null;
    private TextView distanceText = null;

    private TextView activeTimeText = null;
    private TextView minHeartText = null;
    private TextView maxHeartText = null;
    private TextView spareText = null;
    private TextView sleepHintText = null;

    private ConstraintLayout stepCardLayout = null;
    private ConstraintLayout heartCardLayout = null;
    private ConstraintLayout sleepCardLayout = null;
    private ConstraintLayout spo2CardLayout = null;
    private ConstraintLayout detailCardLayout = null;
    private ConstraintLayout chartCardLayout = null;

    /**
     * stepViewContainer and calViewContainer each receive a fresh
     * CloudSportDayWeekMonthYearStepCalView on every redraw. Their old children are removed first.
     * sleepViewContainer holds the day sleep curve and is hidden in the week, month and year sleep
     * charts.
     */
    private RelativeLayout stepViewContainer = null;
    private RelativeLayout calViewContainer = null;
    private RelativeLayout sleepViewContainer = null;
    private RelativeLayout summaryContainer = null;
    private RelativeLayout rateContainer = null;
    private RelativeLayout detailContainer = null;

    /**
     * Sleep has no day LineChart, because bindSleepDayView draws the day into sleepViewContainer
     * instead. Blood oxygen and heart rate each have four charts, one per period kind.
     */
    private LineChart sleepWeekChart = null;
    private LineChart sleepMonthChart = null;
    private LineChart sleepYearChart = null;
    private LineChart spo2DayChart = null;
    private LineChart spo2WeekChart = null;
    private LineChart spo2MonthChart = null;
    private LineChart spo2YearChart = null;
    private LineChart heartDayChart = null;
    private LineChart heartWeekChart = null;

    private LineChart heartMonthChart = null;
    private LineChart heartYearChart = null;

    /**
     * The bind methods set these labels to one character per period kind. sleepUnitText is hidden
     * entirely in day view.
     */
    private TextView sleepUnitText = null;
    private TextView spo2UnitText = null;
    private TextView heartUnitText = null;

    /**
     * Seconds, starting at the beginning of today. The day and week arrows shift it by exact
     * multiples of 86400, so it keeps whatever offset within the day it had. The month and year
     * moves snap it to the start of the new period. Every loader recomputes its own range from
     * this value, for example the Monday start or the month start.
     */
    private long selectedTime = DateUtils.getTodayBeginSeconds();
    private int timeType = 0; // 0 - day, 1 - week, 2 - month, 3 - year

    /**
     * Holds the same text as TAG. It is the single preference key for the year chart reply, and
     * the same key is used whatever year was requested.
     */
    private static final String monthDataKey = "CloudDayWeekMonthYearActivity";

    /**
     * Reassigned from the cache on every loadMonthData call. A null lookup leads
     * parseMonthResponse to produce twelve empty months.
     */
    Map monthDataCache = new HashMap();

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * One listener serves all tabs and arrows and dispatches on the view id. Cases that break fall
     * through to refreshPeriodView at the bottom. Cases that return have already done their own
     * refresh work or deliberately skip it.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.Txtv_DayWeekMonthYear_DayUnit:
                    LogUtil.logInfo(TAG, "Txtv_DayWeekMonthYear_DayUnit clicked");
                    // The unit tabs change only timeType and the title, and selectedTime is kept.
                    // Switching from day to week therefore shows the week that contains the
                    // selected day, because each loader derives its range from selectedTime.
                    timeType = 0;
                    navBar.setNavTitle("每日数据");
                    break;
                case R.id.Txtv_DayWeekMonthYear_WeekUnit:
                    LogUtil.logInfo(TAG, "Txtv_DayWeekMonthYear_WeekUnit clicked");
                    timeType = 1;
                    navBar.setNavTitle("每周数据");
                    break;
                case R.id.Txtv_DayWeekMonthYear_MonthUnit:
                    LogUtil.logInfo(TAG, "Txtv_DayWeekMonthYear_MonthUnit clicked");
                    timeType = 2;
                    navBar.setNavTitle("每月数据");
                    break;
                // The year tab does not call loadPeriodData. The year screen is drawn when the
                // server reply reaches networkCallback, which caches the reply and calls
                // refreshPeriodView, and that reaches the year branch of loadPeriodData. Without a
                // networkRequester, only the label and the tab change.
                case R.id.Txtv_DayWeekMonthYear_YearUnit:
                    LogUtil.logInfo(TAG, "Txtv_DayWeekMonthYear_YearUnit clicked");
                    timeType = 3;
                    navBar.setNavTitle("每年数据");
                    int unitYear = TimeFormat.getYear(selectedTime);
                    updateDateLabel(timeType, selectedTime);
                    highlightUnitTab(timeType);
                    requestDayData(unitYear);
                    return;
                case R.id.Imgv_DayWeekMonthYear_DayUnitLeftNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_DayUnitLeftNav clicked");
                    timeType = 0;
                    // Moves by 86400 seconds. Unlike stepForward, these right-arrow cases do not
                    // check against today.
                    selectedTime = selectedTime - 24 * 3600;
                    break;
                case R.id.Imgv_DayWeekMonthYear_DayUnitRightNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_DayUnitRightNav clicked");
                    timeType = 0;
                    selectedTime = selectedTime + 24 * 3600;
                    break;
                case R.id.Imgv_DayWeekMonthYear_WeekUnitLeftNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_WeekUnitLeftNav clicked");
                    timeType = 1;
                    // Moves by 604800 seconds, which is seven days.
                    selectedTime = selectedTime - 24 * 3600 * 7;
                    break;
                case R.id.Imgv_DayWeekMonthYear_WeekUnitRightNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_WeekUnitRightNav clicked");
                    timeType = 1;
                    selectedTime = selectedTime + 24 * 3600 * 7;
                    break;
                case R.id.Imgv_DayWeekMonthYear_MonthUnitLeftNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_MonthUnitLeftNav clicked");
                    timeType = 2;
                    LogUtil.logInfo(TAG, "OldDaytime is " + TimeFormat.formatDateDots(selectedTime));
                    // Months vary in length, so a fixed offset would drift. The DateUtils helper
                    // returns the start of the neighbouring month instead.
                    selectedTime = DateUtils.getPreviousMonthStartSeconds(selectedTime);
                    LogUtil.logInfo(TAG, "NewDaytime is " + TimeFormat.formatDateDots(selectedTime));
                    break;
                case R.id.Imgv_DayWeekMonthYear_MonthUnitRightNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_MonthUnitRightNav clicked");
                    timeType = 2;
                    LogUtil.logInfo(TAG, "OldDaytime is " + TimeFormat.formatDateDots(selectedTime));
                    selectedTime = DateUtils.getNextMonthStartSeconds(selectedTime);
                    LogUtil.logInfo(TAG, "NewDaytime is " + TimeFormat.formatDateDots(selectedTime));
                    break;
                case R.id.Imgv_DayWeekMonthYear_YearUnitLeftNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_YearUnitLeftNav clicked");
                    timeType = 3;
                    LogUtil.logInfo(TAG, "OldDaytime is " + TimeFormat.formatDateDots(selectedTime));
                    // Like the year tab, these cases request the year from the server and return
                    // without loading. The date label is refreshed later, through
                    // refreshPeriodView, when the reply arrives.
                    selectedTime = DateUtils.getPreviousYearStartSeconds(selectedTime);
                    LogUtil.logInfo(TAG, "NewDaytime is " + TimeFormat.formatDateDots(selectedTime));
                    int updateYear = TimeFormat.getYear(selectedTime);
                    highlightUnitTab(timeType);
                    requestDayData(updateYear);
                    return;
                case R.id.Imgv_DayWeekMonthYear_YearUnitRightNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_YearUnitRightNav clicked");
                    timeType = 3;
                    LogUtil.logInfo(TAG, "OldDaytime is " + TimeFormat.formatDateDots(selectedTime));
                    selectedTime = DateUtils.getNextYearStartSeconds(selectedTime);
                    LogUtil.logInfo(TAG, "NewDaytime is " + TimeFormat.formatDateDots(selectedTime));
                    int updateYear2 = TimeFormat.getYear(selectedTime);
                    highlightUnitTab(timeType);
                    requestDayData(updateYear2);
                    return;
                // Returns right away because stepBackward and stepForward do their own refresh, or
                // show a toast and stop.
                case R.id.Imgv_DayWeekMonthYear_TimeIndexLeftNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_TimeIndexLeftNav clicked");
                    stepBackward();
                    return;
                case R.id.Imgv_DayWeekMonthYear_TimeIndexRightNav:
                    LogUtil.logInfo(TAG, "Imgv_DayWeekMonthYear_TimeIndexRightNav clicked");
                    stepForward();
                    return;
                default:
                    return;
            }

            // Reached only by the cases that end in break.
            refreshPeriodView();

        }
    };

    /**
     * Updates the existing first data set in place if the chart already has data. Otherwise it
     * builds a styled set with circled points, no value labels and no fill. bindSpo2WeekChart
     * clears the chart just before calling this, and MPAndroidChart's clear() drops the chart
     * data, so that caller always reaches the create branch.
     */
    private void setSpo2WeekData(ArrayList lineDataValid) {
        if (spo2WeekChart.getData() != null &&
                spo2WeekChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartSpO2Week.getData() != null");
            LineDataSet set =
                    (LineDataSet) spo2WeekChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            spo2WeekChart.getData().notifyDataChanged();
            spo2WeekChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartSpO2Week.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.c7));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.c7));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);

            set.setDrawFilled(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            spo2WeekChart.setData(data);
        }
    }

    /**
     * Same update-or-create logic as setSpo2WeekData, applied to the year chart. Its only caller,
     * bindSpo2YearChart, also clears the chart first.
     */
    private void setSpo2YearData(ArrayList lineDataValid) {
        if (spo2YearChart.getData() != null &&
                spo2YearChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartSpO2Year.getData() != null");
            LineDataSet set =
                    (LineDataSet) spo2YearChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            spo2YearChart.getData().notifyDataChanged();
            spo2YearChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartSpO2Year.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.c7));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.c7));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);

            set.setDrawFilled(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            spo2YearChart.setData(data);
        }
    }

    /**
     * Builds the screen for the current timeType on the UI thread, reading the local database
     * synchronously. For day, week and month it draws local data first and, only when data is
     * missing and a requester exists, shows the spinner and queries the server. The later reply
     * redraws through networkCallback. Year reads only the cached map.
     */
    private void loadPeriodData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logInfo(TAG, "TimeType:%d", timeType);
                // bindDayViews fills this list with 24 hourly records. This run() already executes
                // on the UI thread, and Activity.runOnUiThread runs its Runnable immediately in
                // that case, so the list is filled before the day views are built.
                ArrayList arrHourData = new ArrayList();
                if (timeType == 0) {
                    //day view
                    long _Daybeginms = DateUtils.getDayBeginSeconds(selectedTime);
                    // Inclusive day end: begin + 86399 seconds.
                    long _Dayendms = _Daybeginms + 24 * 3600 - 1;
                    DatabaseHelper dh = DatabaseHelper.getInstance();
                    ArrayList minuteList = dh.getMinuteDataBetween(_Daybeginms, _Dayendms);
                    // When the list is non-null, local rows are drawn at once, even if the list is
                    // empty, which draws zeroed views. When the result is null, nothing is drawn,
                    // and the server is asked if a requester exists.
                    if (minuteList != null){
                        bindDayViews(minuteList, arrHourData);
                        // local data is shown; only query the server when there is none
                        if (minuteList.size() != 0 || networkRequester == null){
                            return;}
                    }
                    else{
                        if (networkRequester == null) {
                            return;
                        }
                    }
                    //enquire day data
                    showDefaultProgress();
                    // The spinner is dismissed in networkCallback on both success and failure.
                    networkRequester.requestMinuteDataRange(_Daybeginms, _Dayendms, networkCallback);


                } else if (timeType == 1) {
                    //week view
                    ArrayList arrData = new ArrayList();
                    // Seven consecutive day starts from Monday, for example M, M+86400, …
                    // M+518400.
                    long _Weekbegin = DateUtils.getMondayStartSeconds(selectedTime);
                    boolean missData = false;
                    DatabaseHelper dh = DatabaseHelper.getInstance();
                    for (int i = 0; i < 7; i++) {
                        long dayStartTs = _Weekbegin + i * 24 * 3600;
                        HealthRecord hr = dh.getDaySummary(dayStartTs);

                        // A day with no summary gets an empty record whose beginTime is set, so
                        // the charts still place a zero point for that day. missData records that
                        // at least one day needs fetching.
                        if (hr == null) {
                            hr = new HealthRecord();
                            hr.beginTime = dayStartTs;
                            missData = true;
                        }

                        arrData.add(hr);
                    }
                    LogUtil.logInfo(TAG, "week arrData size is " + arrData.size());
                    bindWeekViews(arrData);

                    // Fetches the whole week in one call. The end is capped at now, so for a week
                    // still in progress the range ends at the current second rather than at the
                    // coming Sunday.
                    if (missData && networkRequester != null) {
                        showDefaultProgress();
                        long weekBegin = DateUtils.getMondayStartSeconds(selectedTime);
                        long weekEnd = weekBegin + 24 * 3600 * 7 - 1;
                        long currentTime = DateUtils.getNowMillis() / 1000;
                        if (weekEnd > currentTime) {
                            weekEnd = currentTime;
                        }
                        networkRequester.requestDayTotalData(weekBegin, weekEnd, 1 /* opttype: week data */, networkCallback);
                    }

                } else if (timeType == 2) {
                    // Monthly view
                    ArrayList arrData = new ArrayList();
                    long monthStartTime = DateUtils.getMonthStartSeconds(selectedTime);
                    int numDays = DateUtils.getMonthDays(selectedTime);
                    // Inclusive month end. For a 30-day month this is start + 2,591,999 seconds.
                    long monthEndTime = monthStartTime + 24 * 3600 * (long)numDays - 1;
                    LogUtil.logInfo(TAG, "month Starttime is " + monthStartTime);
                    LogUtil.logInfo(TAG, "month Endtime is " + monthEndTime);
                    boolean missData = false;
                    DatabaseHelper dh = DatabaseHelper.getInstance();
                    for (int i = 0; i < numDays; i++) {
                        HealthRecord hr = dh.getDaySummary(monthStartTime + i * 24 * 3600);
                        // These placeholders have no beginTime set. The month charts compute each
                        // day's start from its index and match it against item.beginTime, so a
                        // placeholder never matches and the index gets a fresh zero record
                        // instead.
                        if (hr == null) {
                            hr = new HealthRecord();
                            missData = true;
                        }
                        arrData.add(hr);
                    }

                    bindMonthViews(arrData);

                    // Same rule as the week branch: one request for the month, with its end capped
                    // at now.
                    if (missData && networkRequester != null) {
                        showDefaultProgress();
                        long queryMonthStartTime = DateUtils.getMonthStartSeconds(selectedTime);
                        long queryMonthEndTime = queryMonthStartTime + 24 * 3600 * numDays - 1;
                        long currentTime = DateUtils.getNowMillis() / 1000;
                        if (queryMonthEndTime > currentTime) {
                            queryMonthEndTime = currentTime;
                        }
                        networkRequester.requestDayTotalData(queryMonthStartTime, queryMonthEndTime, 2 /* opttype: month data */, networkCallback);
                    }
                } else if (timeType == 3) {
                    //year view
                    ArrayList arrDtdm = loadMonthData();
                    LogUtil.logInfo(TAG, "year arrData size is " + arrDtdm.size());

                    CloudSportDayWeekMonthYearStepCalView dv = new CloudSportDayWeekMonthYearStepCalView(CloudDayWeekMonthYearActivity.this, null);
                    stepViewContainer.removeAllViews();
                    stepViewContainer.addView(dv);
                    dv.setData(selectedTime, arrDtdm, timeType, 0);

                    CloudSportDayWeekMonthYearStepCalView dv2 = new CloudSportDayWeekMonthYearStepCalView(CloudDayWeekMonthYearActivity.this, null);
                    calViewContainer.removeAllViews();
                    calViewContainer.addView(dv2);
                    dv2.setData(selectedTime, arrDtdm, timeType,1);
                    bindSleepYearChart(arrDtdm);
                    bindSpo2YearChart(arrDtdm);
                    bindHeartYearChart(arrDtdm);

                }
            }
        });

    }

    /**
     * Routes replies by URL prefix relative to ClingNetWorkService.mServerBaseUrl. Every path
     * returns true. Only the month-chart and minute-data branches reach the refreshPeriodView call
     * at the end.
     */
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest request, HashMap response) {
            //month
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/month/get")) {
                LogUtil.logInfo(TAG, "onResponse data/chart/month/get map is" + response.toString());
                saveCache(monthDataKey, response);
            }
            else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2?access_token") || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2?access_token")) {
                LogUtil.logInfo(TAG, "networkresponse get minudata");
                dismissProgressAsync();
                if (timeType != 0) {
                    return true;
                }
                ArrayList arrDtdm = new ArrayList();

                long _Daybeginms = DateUtils.getDayBeginSeconds(selectedTime);
                DatabaseHelper dh = DatabaseHelper.getInstance();
                ArrayList minuteList = dh.getMinuteDataBetween(_Daybeginms, _Daybeginms + 24 * 3600 - 1);
                if (minuteList == null || minuteList.size() <= 0) {
                    return true;
                }
            }
            else {
                // Day-total reply for a week or month. This branch rebuilds from the database
                // without computing missData, so it never issues a second request, which keeps the
                // fetch from looping when the server has no data. For any other timeType, and for
                // unknown URLs, it returns without redrawing.
                if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
                    dismissProgressAsync();
                    if (timeType == 1) { // week data
                        ArrayList arrData = new ArrayList();
                        LogUtil.logInfo(TAG, "networkresponse get week daytotal");
                        long _Weekbegin = DateUtils.getMondayStartSeconds(selectedTime);
                        DatabaseHelper dh = DatabaseHelper.getInstance();
                        for (int i = 0; i < 7; i++) {
                            long dayStartTs =  _Weekbegin + i * 24 * 3600;
                            HealthRecord hr = dh.getDaySummary(dayStartTs);

                            if (hr == null) {
                                hr = new HealthRecord();
                                hr.beginTime = dayStartTs;
                            }

                            arrData.add(hr);
                        }
                        LogUtil.logInfo(TAG, "week arrData size is " + arrData.size());
                        bindWeekViews(arrData);
                        return true;

                    } else if (timeType == 2) { // month data
                        ArrayList arrData = new ArrayList();
                        LogUtil.logInfo(TAG, "networkresponse get month daytotal");
                        long monthStarttime = DateUtils.getMonthStartSeconds(selectedTime);
                        int daysOfMonth = DateUtils.getMonthDays(selectedTime);

                        LogUtil.logInfo(TAG, "month Starttime is " + monthStarttime);
                        LogUtil.logInfo(TAG, "month Endtime is " + (monthStarttime + 24 * 3600 * daysOfMonth - 1));

                        DatabaseHelper dh = DatabaseHelper.getInstance();
                        for (int i = 0; i < daysOfMonth; i++) {
                            HealthRecord hr = dh.getDaySummary(monthStarttime + i*24*3600);
                            if (hr == null) {
                                hr = new HealthRecord();
                            }

                            arrData.add(hr);
                        }
                        bindMonthViews(arrData);
                        return true;
                    }
                }
                return true;
            }
            // Shared redraw for the month-chart and minute-data branches. It relabels,
            // rehighlights and reloads from the current timeType and selectedTime.
            refreshPeriodView();
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String response) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object downloadedObject) {

        }

        // Dismissing the spinner here keeps it from hanging after a failed day, week or month
        // fetch. The views keep what was drawn from local data.
        @Override
        public void onNetworkFailed(ServerRequest request, Object error) {
            dismissProgressAsync();
        }

    };

    /**
     * Builds the period label on the UI thread. The parameters are final because the Runnable
     * captures them. An unknown type returns before touching the label or the summary.
     */
    private void updateDateLabel(final int type, final long time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dateString = "";
                if (type == 0) {
                    dateString = TimeFormat.formatMonthDay(time) + " / " + TimeFormat.getWeekdayText(time);
                } else if (type == 1) {
                    long monday = DateUtils.getMondayStartSeconds(time);
                    // 604800 - 1 is the last second of Sunday, so the label runs from Monday to
                    // Sunday of the selected week.
                    dateString = TimeFormat.formatMonthDayNumeric(monday) + " — " + TimeFormat.formatMonthDayNumeric(monday + 604800 - 1);
                } else if (type == 2) {
                    int y = TimeFormat.getYear(time);
                    int m = DateUtils.getMonth(time);
                    // Year, then the month zero-padded to two digits. Month 3 renders as "/03"
                    // after the year.
                    dateString = String.format("%d/%02d", y, m);
                } else if (type == 3) {
                    dateString = TimeFormat.getYear(time) + getResources().getString(R.string.lNavMenuYear);
                } else {
                    return;
                }
                dateText.setText(dateString);

                // The summary block appears only in day view. For the other kinds it is hidden,
                // and the per-period charts carry the data.
                if (type != 0) {
                    setSummaryVisible(false);
                } else {
                    setSummaryVisible(true);
                }
            }
        });
    }

    /**
     * Resets every tab label to white before colouring the selected one azure, so switching tabs
     * never leaves two labels highlighted. An unknown type leaves all four white.
     */
    private void highlightUnitTab(int type) {
        // hides all navigation arrows and highlights the selected unit text
        dayLeftNav.setVisibility(View.GONE);
        dayRightNav.setVisibility(View.GONE);
        weekLeftNav.setVisibility(View.GONE);
        weekRightNav.setVisibility(View.GONE);
        monthLeftNav.setVisibility(View.GONE);
        monthRightNav.setVisibility(View.GONE);
        yearLeftNav.setVisibility(View.GONE);
        yearRightNav.setVisibility(View.GONE);

        dayUnitText.setTextColor(getResources().getColor(R.color.white));
        weekUnitText.setTextColor(getResources().getColor(R.color.white));
        monthUnitText.setTextColor(getResources().getColor(R.color.white));
        yearUnitText.setTextColor(getResources().getColor(R.color.white));

        switch (type) {
            case 0:
                dayUnitText.setTextColor(getResources().getColor(R.color.azure));
                break;
            case 1:
                weekUnitText.setTextColor(getResources().getColor(R.color.azure));
                break;
            case 2:
                monthUnitText.setTextColor(getResources().getColor(R.color.azure));
                break;
            case 3:
                yearUnitText.setTextColor(getResources().getColor(R.color.azure));
                break;
            default:
                break;
        }
    }

    /**
     * Order matters only loosely. The label and tab update first, then loadPeriodData draws the
     * data and may start a network request.
     */
    private void refreshPeriodView() {
        updateDateLabel(timeType, selectedTime);
        highlightUnitTab(timeType);
        loadPeriodData();
    }
    /**
     * Seven points at x = 1…7, one per weekday from Monday. For each day it scans the whole list
     * for a record with the same beginTime. If several match, the last one wins. Days without a
     * match plot heart rate 0. maxI keeps the largest value for the y-axis fallback.
     */
    private void bindHeartWeekChart(ArrayList arrDtdm) {
        heartDayChart.setVisibility(View.GONE);
        heartWeekChart.setVisibility(View.VISIBLE);
        heartMonthChart.setVisibility(View.GONE);
        heartYearChart.setVisibility(View.GONE);

        heartUnitText.setText("天");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "arrDtdm.size is " + arrDtdm.size());

        long _Weekbegin = DateUtils.getMondayStartSeconds(selectedTime);
        long _Daybegin = DateUtils.getDayBeginSeconds(selectedTime);
        int maxI = 0;
        for (int i = 0; i < 7; i++) {
            HealthRecord minuteData = null;
            minuteData = new HealthRecord();
            minuteData.beginTime = _Weekbegin + i * 24 * 3600;

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            lineDataValid.add(new Entry(cx + 1, (float)minuteData.heartRate, minuteData));

            if (minuteData.heartRate > maxI) {
                maxI = minuteData.heartRate;
            }
        }
        // clear() removes the previous data, so setHeartWeekData always builds a new styled set
        // here.
        heartWeekChart.clear();
        heartWeekChart.getLegend().setEnabled(false);
        heartWeekChart.setDrawGridBackground(false);
        heartWeekChart.getDescription().setEnabled(false);
        heartWeekChart.setTouchEnabled(false);
        heartWeekChart.setDragEnabled(false);
        heartWeekChart.setScaleEnabled(false);
        heartWeekChart.setPinchZoom(false);
        setHeartWeekData(lineDataValid);

        // Draws the line left to right over 2500 ms each time the chart is bound.
        heartWeekChart.animateX(2500);

        XAxis xAxis = heartWeekChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // With the points at 1…7, the range from 0.5 to 7.5 leaves half a day of padding on each
        // side. Seven labels are requested but not forced, so the library chooses the exact
        // positions.
        xAxis.setLabelCount(7, false);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setAxisMaximum(7.5f);
        xAxis.setAxisMinimum(0.5f);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"xAxis v is " + (int) v);
                // The axis value is truncated to an int and passed to getShortWeekdayName. A label
                // at x = 3 shows the third weekday name counted from 1.
                return TimeFormat.getShortWeekdayName((int) v);
            }

        });

        // The right axis is disabled, and the left axis, held in leftAxis2, carries five labels
        // from 0 with grid lines.
        YAxis leftAxis = heartWeekChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = heartWeekChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);

        // When every point is 0, the axis gets a fixed 0–100 scale so the empty chart still shows
        // a grid. Otherwise the library derives the top from the data.
        if(maxI <= 0){
            leftAxis2.setAxisMaximum(100f);
        }
        leftAxis2.setTextColor(getColor(R.color.inactive));

        heartWeekChart.invalidate();

    }

    /**
     * Same layout as the heart week chart, but it plots sleepTotal converted from seconds to
     * hours. It also hides the day sleep container and shows the unit label, which day view hides.
     */
    private void bindSleepWeekChart(ArrayList arrDtdm) {
        sleepViewContainer.setVisibility(View.GONE);
        sleepWeekChart.setVisibility(View.VISIBLE);
        sleepMonthChart.setVisibility(View.GONE);
        sleepYearChart.setVisibility(View.GONE);

        sleepUnitText.setVisibility(View.VISIBLE);
        sleepUnitText.setText("天");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "arrDtdm.size is " + arrDtdm.size());

        long _Weekbegin = DateUtils.getMondayStartSeconds(selectedTime);
        long _Daybegin = DateUtils.getDayBeginSeconds(selectedTime);
        for (int i = 0; i < 7; i++) {

            HealthRecord minuteData = new HealthRecord();
            minuteData.beginTime = _Weekbegin + i * 24 * 3600;

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            // Seconds to hours, rounded to one decimal. For example, 26100 s gives 7.25 h, then
            // round(72.5) = 73, then 7.3.
            float sleepHour = (float) minuteData.sleepTotal / (float)3600;
            sleepHour = (float) Math.round(sleepHour * 10) / (float) 10;
            lineDataValid.add(new Entry(cx + 1, sleepHour, minuteData));
        }
        sleepWeekChart.clear();
        sleepWeekChart.getLegend().setEnabled(false);
        sleepWeekChart.setDrawGridBackground(false);
        sleepWeekChart.getDescription().setEnabled(false);
        sleepWeekChart.setTouchEnabled(false);
        sleepWeekChart.setDragEnabled(false);
        sleepWeekChart.setScaleEnabled(false);
        sleepWeekChart.setPinchZoom(false);
        setSleepWeekData(lineDataValid);

        sleepWeekChart.animateX(2500);

        XAxis xAxis = sleepWeekChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(7, false);
        xAxis.setAxisMaximum(7.5f);
        xAxis.setAxisMinimum(0.5f);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setAvoidFirstLastClipping(false);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"xAxis v is " + (int) v);
                // Returns an empty label at x = 0 and x = 8, just outside the seven days.
                if ((int) v == 0 || (int) v == 8 )
                    return "";
                return TimeFormat.getShortWeekdayName((int) v);
            }

        });

        YAxis leftAxis = sleepWeekChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = sleepWeekChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);
        leftAxis2.setTextColor(getColor(R.color.inactive));

        sleepWeekChart.invalidate();

    }

    /**
     * Plots spo2Last for each weekday, converted by DisplayUtils.toPercentFloat and capped at 100.
     * maxV drives the same 0–100 fallback scale as the heart chart.
     */
    private void bindSpo2WeekChart(ArrayList arrDtdm) {
        spo2DayChart.setVisibility(View.GONE);
        spo2WeekChart.setVisibility(View.VISIBLE);
        spo2MonthChart.setVisibility(View.GONE);
        spo2YearChart.setVisibility(View.GONE);

        spo2UnitText.setText("天");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "arrDtdm.size is " + arrDtdm.size());

        long _Weekbegin = DateUtils.getMondayStartSeconds(selectedTime);
        long _Daybegin = DateUtils.getDayBeginSeconds(selectedTime);
        float maxV = 0;
        for (int i = 0; i < 7; i++) {
            HealthRecord minuteData = null;
            minuteData = new HealthRecord();
            minuteData.beginTime = _Weekbegin + i * 24 * 3600;

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            float vb = DisplayUtils.toPercentFloat(minuteData.spo2Last);

            if (vb > 100) {
                vb = 100;
            }

            lineDataValid.add(new Entry(cx + 1, vb, minuteData));
            if (vb > maxV) {
                maxV = vb;
            }
        }

        spo2WeekChart.clear();
        spo2WeekChart.getLegend().setEnabled(false);
        spo2WeekChart.setDrawGridBackground(false);
        spo2WeekChart.getDescription().setEnabled(false);
        spo2WeekChart.setTouchEnabled(false);
        spo2WeekChart.setDragEnabled(false);
        spo2WeekChart.setScaleEnabled(false);
        spo2WeekChart.setPinchZoom(false);
        setSpo2WeekData(lineDataValid);

        spo2WeekChart.animateX(2500);

        XAxis xAxis = spo2WeekChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(7, false);
        xAxis.setAxisMaximum(7.5f);
        xAxis.setAxisMinimum(0.5f);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"SpO2 week xAxis v is " + (int) v);
                if ((int) v == 0 || (int) v == 8 )
                    return "";
                return TimeFormat.getShortWeekdayName((int) v);
            }

        });

        YAxis leftAxis = spo2WeekChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = spo2WeekChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);
        if (maxV <= 0.0f) {
            leftAxis2.setAxisMaximum(100f);
        }

        leftAxis2.setTextColor(getColor(R.color.inactive));

        spo2WeekChart.invalidate();


    }

    /**
     * Redraws the whole week screen on the UI thread, so networkCallback can call it whatever
     * thread delivers the reply. The step and calorie views are rebuilt with last argument 0 and 1
     * respectively, then the three weekly charts follow.
     */
    private void bindWeekViews(final ArrayList arrData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CloudSportDayWeekMonthYearStepCalView dv = new CloudSportDayWeekMonthYearStepCalView(CloudDayWeekMonthYearActivity.this, null);
                stepViewContainer.removeAllViews();
                stepViewContainer.addView(dv);
                dv.setData(selectedTime, arrData, timeType, 0);

                CloudSportDayWeekMonthYearStepCalView dv2 = new CloudSportDayWeekMonthYearStepCalView(CloudDayWeekMonthYearActivity.this, null);
                calViewContainer.removeAllViews();
                calViewContainer.addView(dv2);
                dv2.setData(selectedTime, arrData, timeType, 1);
                bindSleepWeekChart(arrData);
                bindSpo2WeekChart(arrData);
                bindHeartWeekChart(arrData);
            }
        });
    }

    /**
     * Twelve points at x = 1…12, one per month of the selected year, matched against the records
     * by month start. The records come from parseMonthResponse, whose beginTimes are built the
     * same way, so each month finds its record.
     */
    private void bindHeartYearChart(ArrayList arrDtdm) {
        heartDayChart.setVisibility(View.GONE);
        heartWeekChart.setVisibility(View.GONE);
        heartMonthChart.setVisibility(View.GONE);
        heartYearChart.setVisibility(View.VISIBLE);

        heartUnitText.setText("月");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "arrDtdm.size is " + arrDtdm.size());

        long _monthbegin = DateUtils.getYearStartSeconds(selectedTime);
        int maxI = 0;
        for (int i = 0; i < 12; i++) {
            HealthRecord minuteData = null;
            minuteData = new HealthRecord();
            // Adding i × 31 days to January 1 always lands inside month i, and
            // getMonthStartSeconds then snaps to that month's first second. For i = 11, 341 days
            // reach early December, because January through November total at most 335 days.
            minuteData.beginTime = DateUtils.getMonthStartSeconds(_monthbegin + i * 31 * 24 * 3600);

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            lineDataValid.add(new Entry(cx + 1, (float)minuteData.heartRate, minuteData));
            if (minuteData.heartRate > maxI) {
                maxI = minuteData.heartRate;
            }
        }
        heartYearChart.clear();
        heartYearChart.getLegend().setEnabled(false);
        heartYearChart.setDrawGridBackground(false);
        heartYearChart.getDescription().setEnabled(false);
        heartYearChart.setTouchEnabled(false);
        heartYearChart.setDragEnabled(false);
        heartYearChart.setScaleEnabled(false);
        heartYearChart.setPinchZoom(false);
        setHeartYearData(lineDataValid);

        heartYearChart.animateX(2500);

        XAxis xAxis = heartYearChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // The axis runs from 0.5 to 12, so the December point sits on the right edge, while
        // January has half a unit of padding.
        xAxis.setLabelCount(12);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setAxisMaximum(12f);
        xAxis.setAxisMinimum(0.5f);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"xAxis Hr Year v is " + (int) v);
                String ret = "";
                // Labels are plain month numbers 1–12. Values of 0 or below get an empty label.
                if ((int) v > 0) {
                    ret = String.valueOf((int) v);
                }
                return ret;
            }

        });

        YAxis leftAxis = heartYearChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = heartYearChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);

        if(maxI <= 0){
            leftAxis2.setAxisMaximum(100f);
        }
        leftAxis2.setTextColor(getColor(R.color.inactive));

        heartYearChart.invalidate();

    }

    /**
     * Yearly sleep, in hours per month, rounded to one decimal as in the week chart. Month
     * matching uses the same 31-day stride as bindHeartYearChart.
     */
    private void bindSleepYearChart(ArrayList arrDtdm) {
        sleepViewContainer.setVisibility(View.GONE);
        sleepWeekChart.setVisibility(View.GONE);
        sleepMonthChart.setVisibility(View.GONE);
        sleepYearChart.setVisibility(View.VISIBLE);

        sleepUnitText.setVisibility(View.VISIBLE);
        sleepUnitText.setText("月");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "arrDtdm.size is " + arrDtdm.size());

        long _monthbegin = DateUtils.getYearStartSeconds(selectedTime);
        for (int i = 0; i < 12; i++) {

            HealthRecord minuteData = new HealthRecord();
            minuteData.beginTime = DateUtils.getMonthStartSeconds(_monthbegin + i * 31 * 24 * 3600);

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            // Monthly sleepTotal is converted the same way: for example, 360000 s gives 100.0 h.
            float sleepHour = (float) minuteData.sleepTotal / (float)3600;
            sleepHour = (float) Math.round(sleepHour * 10) / (float) 10;
            lineDataValid.add(new Entry(cx + 1, sleepHour, minuteData));
        }
        sleepYearChart.clear();
        sleepYearChart.getLegend().setEnabled(false);
        sleepYearChart.setDrawGridBackground(false);
        sleepYearChart.getDescription().setEnabled(false);
        sleepYearChart.setTouchEnabled(false);
        sleepYearChart.setDragEnabled(false);
        sleepYearChart.setScaleEnabled(false);
        sleepYearChart.setPinchZoom(false);
        setSleepYearData(lineDataValid);

        sleepYearChart.animateX(2500);

        XAxis xAxis = sleepYearChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(12);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setAxisMaximum(12f);
        xAxis.setAxisMinimum(0.5f);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"xAxis v is " + (int) v);
                String ret = "";
                if ((int) v > 0) {
                    ret = String.valueOf((int) v);
                }
                return ret;
            }

        });

        YAxis leftAxis = sleepYearChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = sleepYearChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);
        leftAxis2.setTextColor(getColor(R.color.inactive));

        sleepYearChart.invalidate();

    }

    /**
     * Yearly blood oxygen from each month's spo2Last, capped at 100. When every month is zero, the
     * axis gets the same 0–100 fallback scale.
     */
    private void bindSpo2YearChart(ArrayList arrDtdm) {
        spo2DayChart.setVisibility(View.GONE);
        spo2WeekChart.setVisibility(View.GONE);
        spo2MonthChart.setVisibility(View.GONE);
        spo2YearChart.setVisibility(View.VISIBLE);

        spo2UnitText.setText("月");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "arrDtdm.size is " + arrDtdm.size());

        long _monthbegin = DateUtils.getYearStartSeconds(selectedTime);
        float maxV = 0;
        for (int i = 0; i < 12; i++) {
            HealthRecord minuteData = null;
            minuteData = new HealthRecord();
            minuteData.beginTime = DateUtils.getMonthStartSeconds( _monthbegin + i * 31 * 24 * 3600);

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            float vb = DisplayUtils.toPercentFloat(minuteData.spo2Last);
            if (vb > 100) {
                vb = 100;
            }

            lineDataValid.add(new Entry(cx + 1, vb, minuteData));
            if (vb > maxV) {
                maxV = vb;
            }
        }
        spo2YearChart.clear();
        spo2YearChart.getLegend().setEnabled(false);
        spo2YearChart.setDrawGridBackground(false);
        spo2YearChart.getDescription().setEnabled(false);
        spo2YearChart.setTouchEnabled(false);
        spo2YearChart.setDragEnabled(false);
        spo2YearChart.setScaleEnabled(false);
        spo2YearChart.setPinchZoom(false);
        setSpo2YearData(lineDataValid);

        spo2YearChart.animateX(2500);

        XAxis xAxis = spo2YearChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(12);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setAxisMaximum(12f);
        xAxis.setAxisMinimum(0.5f);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"xAxis SpO2 Year v is " + (int) v);
                String ret = "";
                if ((int)v > 0) {
                    ret = String.valueOf((int)v);
                }
                return ret;
            }

        });

        YAxis leftAxis = spo2YearChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = spo2YearChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);
        if (maxV <= 0.0f) {
            leftAxis2.setAxisMaximum(100f);
        }
        leftAxis2.setTextColor(getColor(R.color.inactive));

        spo2YearChart.invalidate();
    }

    /**
     * Steps one period back. There is no lower bound. The year case mirrors the year arrows: it
     * relabels and rehighlights immediately, then waits for the server reply before drawing.
     */
    private void stepBackward() {
        if (timeType == 0) {
            selectedTime = selectedTime - 24*3600;
        } else if (timeType == 1) {
            selectedTime = selectedTime - 7*24*3600;
        } else if (timeType == 2) {
            selectedTime = DateUtils.getPreviousMonthStartSeconds(selectedTime);
            LogUtil.logInfo(TAG, "NewDaytime is " + TimeFormat.formatDateDots(selectedTime));
        }
        else if (timeType == 3) {
            LogUtil.logInfo(TAG, "OldDaytime is " + TimeFormat.formatDateDots(selectedTime));
            selectedTime = DateUtils.getPreviousYearStartSeconds(selectedTime);
            LogUtil.logInfo(TAG, "NewDaytime is " + TimeFormat.formatDateDots(selectedTime));
            int updateYear = TimeFormat.getYear(selectedTime);
            updateDateLabel(timeType, selectedTime);
            highlightUnitTab(timeType);
            requestDayData(updateYear);
            return;
        }
        else {
            return;
        }
        refreshPeriodView();
    }

    /**
     * Each branch computes the candidate time first and compares it with the start of today. Only
     * if it passes is selectedTime changed, so a blocked move leaves the state untouched and shows
     * a toast. In day view on today, today + 86400 exceeds todayStart and is refused. In week
     * view, a selectedTime three days in the past also refuses a forward week.
     */
    private void stepForward() {
        // forward navigation is blocked past today
        long todayStart = DateUtils.getTodayBeginSeconds();

        if (timeType == 0) {
            long newTime = selectedTime + 24 * 3600;
            if (newTime > todayStart) {
                showToast("已经是最新的日期了");
                return;
            }
            selectedTime = newTime;
        } else if (timeType == 1) {
            long newTime = selectedTime + 7 * 24 * 3600;
            if (newTime > todayStart) {
                showToast("已经是最新的日期了");
                return;
            }
            selectedTime = newTime;
        } else if (timeType == 2) {
            // The next month's start exceeds today whenever the selected month is the current one,
            // so forward moves stop at the current month. The year case stops at the current year
            // in the same way.
            long newTime = DateUtils.getNextMonthStartSeconds(selectedTime);
            LogUtil.logInfo(TAG, "NewDaytime is " + TimeFormat.formatDateDots(selectedTime));
            if (newTime > todayStart) {
                showToast("已经是最新的日期了");
                return;
            }
            selectedTime = newTime;
        } else if (timeType == 3) {
            LogUtil.logInfo(TAG, "OldDaytime is " + TimeFormat.formatDateDots(selectedTime));
            long newTime = DateUtils.getNextYearStartSeconds(selectedTime);
            if (newTime > todayStart) {
                showToast("已经是最新的日期了");
                return;
            }
            selectedTime = newTime;
            LogUtil.logInfo(TAG, "NewDaytime is " + TimeFormat.formatDateDots(selectedTime));
            int updateYear = TimeFormat.getYear(selectedTime);
            updateDateLabel(timeType, selectedTime);
            highlightUnitTab(timeType);
            requestDayData(updateYear);
            return;
        } else {
            return;
        }
        refreshPeriodView();
    }
    /**
     * Day sleep is drawn by a new SleepBezierView that replaces any previous one in the container.
     * The week, month and year sleep charts and the unit label are hidden while it shows.
     */
    private void bindSleepDayView() {
        sleepViewContainer.setVisibility(View.VISIBLE);

        sleepWeekChart.setVisibility(View.GONE);
        sleepMonthChart.setVisibility(View.GONE);
        sleepYearChart.setVisibility(View.GONE);
        sleepUnitText.setVisibility(View.GONE);

        SleepBezierView mSleepBezierView = new SleepBezierView(this);
        sleepViewContainer.removeAllViews();
        mSleepBezierView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        sleepViewContainer.addView(mSleepBezierView);

        mSleepBezierView.setEnableTitle(false);
        mSleepBezierView.chartAxisColors = new int[] { getResources().getColor(R.color.sv_axis_color), getResources().getColor(R.color.sv_coordinate_text_color), getResources().getColor(R.color.sv_deep), getResources().getColor(2131099750) };
        mSleepBezierView.gradientColors = new int[] { getResources().getColor(R.color.sv_line_color_day_grad), getResources().getColor(R.color.sv_line_color_day_grad) };
        // Insets and stroke width are given in dp and converted to pixels, so the curve scales
        // with screen density.
        mSleepBezierView.setContentInsets(DisplayUtils.dpToPx(30f), DisplayUtils.dpToPx(10f), DisplayUtils.dpToPx(10f), DisplayUtils.dpToPx(30f));
        mSleepBezierView.strokeWidth = DisplayUtils.dpToPx(2f);
        mSleepBezierView.setEnableCycleLine(true);
        mSleepBezierView.setEnableSleepEntry(true);

        mSleepBezierView.setUserProfile(DeviceState.getInstance().getSharedHelper());
        // The user profile is set before the data, and updateView(true) then renders it.
        mSleepBezierView.setData(getSleepData(selectedTime));
        mSleepBezierView.updateView(true);
    }

    /**
     * Returns the sleep records for the night around the selected day, or null if ClingCommonUtil
     * returns null; the log line treats null as size 0. The parameter shadows the field, so
     * callers choose the day explicitly.
     */
    private ArrayList getSleepData(long selectedTime){
        ArrayList result = null;

        // The search window runs from noon of the previous day to noon of the selected day: day
        // start − 43200 to day start + 43200. The two clampToRange calls, with true and false,
        // derive sleepStart and sleepEnd from it.
        long left = DateUtils.getDayBeginSeconds(selectedTime)-12*60*60;
        long right = DateUtils.getDayBeginSeconds(selectedTime)+12*60*60;
        long sleepStart = ClingCommonUtil.clampToRange(left, right, true, 0);
        long sleepEnd = ClingCommonUtil.clampToRange(left, right, false, 0);
        // bounds before 2014-01-01 are treated as invalid; fall back to the full 24-hour window
        if (sleepStart>1388505600 && sleepEnd>1388505600)
            result = ClingCommonUtil.queryDbList(sleepStart, sleepEnd);
        else
            result = ClingCommonUtil.queryDbList(left, right);

        LogUtil.logInfo(TAG, "sleep time:(%s, %s), size: %d", DateUtils.formatDateTimeSeconds(sleepStart), DateUtils.formatDateTimeSeconds(sleepEnd), (result==null? 0 : result.size()));

        return result;
    }

    /**
     * Asks the server for the whole year's per-month chart for the current user. No spinner is
     * shown, and nothing happens without a network requester. The response reaches
     * networkCallback, which caches it and redraws.
     */
    private void requestDayData(int year) {
        if (networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestMonthlyDataInYear(userId, year, networkCallback);
        }

    }

    /**
     * Binds every view field by id. It must run before any refresh, because the other methods use
     * these fields without null checks. onCreate calls it first for that reason.
     */
    private void initViews() {
        dayUnitBar = (RelativeLayout) findViewById(R.id.Rl_DayWeekMonthYear_DayUnit);
        dayLeftNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_DayUnitLeftNav);
        dayUnitText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_DayUnit);
        dayRightNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_DayUnitRightNav);

        weekUnitBar = (RelativeLayout) findViewById(R.id.Rl_DayWeekMonthYear_WeekUnit);
        weekLeftNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_WeekUnitLeftNav);
        weekUnitText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_WeekUnit);
        weekRightNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_WeekUnitRightNav);

        monthUnitBar = (RelativeLayout) findViewById(R.id.Rl_DayWeekMonthYear_MonthUnit);
        monthLeftNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_MonthUnitLeftNav);
        monthUnitText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_MonthUnit);
        monthRightNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_MonthUnitRightNav);

        yearUnitBar = (RelativeLayout) findViewById(R.id.Rl_DayWeekMonthYear_YearUnit);
        yearLeftNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_YearUnitLeftNav);
        yearUnitText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_YearUnit);
        yearRightNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_YearUnitRightNav);

        dateText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_TimeIndex);
        timeIndexLeftNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_TimeIndexLeftNav);
        timeIndexRightNav = (ImageView) findViewById(R.id.Imgv_DayWeekMonthYear_TimeIndexRightNav);

        stepCardLayout = (ConstraintLayout) findViewById(R.id.Cl_Calviewcard);
        heartCardLayout = (ConstraintLayout) findViewById(R.id.Cl_Heartviewcard);
        sleepCardLayout = (ConstraintLayout) findViewById(R.id.Cl_Sleepviewcard);
        spo2CardLayout = (ConstraintLayout) findViewById(R.id.Cl_Spo2viewcard);
        chartCardLayout = (ConstraintLayout) findViewById(R.id.Cl_Summaryviewcard);

        stepViewContainer = (RelativeLayout) findViewById(R.id.Rl_DayWeekMonthYear_A1_CalCussentView1);
        calViewContainer = (RelativeLayout) findViewById(R.id.Rl_DayWeekMonthYear_A1_CalCussentView2);
        sleepViewContainer = (RelativeLayout) findViewById(R.id.Rl_DayWeekMonthYear_A1_CalCussentView3);

        sleepWeekChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_WeekBodyChart);
        sleepMonthChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_MonthBodyChart);
        sleepYearChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_YearBodyChart);
        spo2DayChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_DayO2Chart);
        spo2WeekChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_WeekO2Chart);
        spo2MonthChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_MonthO2Chart);
        spo2YearChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_YearO2Chart);
        heartDayChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_DayBodyBadChart);
        heartWeekChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_WeekBodyBadChart);
        heartMonthChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_MonthBodyBadChart);
        heartYearChart = (LineChart) findViewById(R.id.LChart_DayWeekMonthYear_YearBodyBadChart);
        sleepUnitText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_SubDate);
        spo2UnitText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_D1_SubDate);
        heartUnitText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_D2_SubDate);

        stepsText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_SumSteps);

        caloriesText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_CalorieTextView);

        sleepText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_SumSleep);
        spo2Text = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_SpO2TextView);

        heartRateText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_HeartTextView);
        distanceText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_DistanceTextView);

        activeTimeText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_ActiveTextView);
        minHeartText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_MinHeartTextView);
        maxHeartText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_MaxHeartTextView);
        sleepHintText = (TextView) findViewById(R.id.Txtv_DayWeekMonthYear_SleepView4);

        // All four tab labels and all ten arrows share navClickListener, which tells them apart by
        // id.
        dayUnitText.setOnClickListener(navClickListener);
        weekUnitText.setOnClickListener(navClickListener);
        monthUnitText.setOnClickListener(navClickListener);
        yearUnitText.setOnClickListener(navClickListener);

        dayLeftNav.setOnClickListener(navClickListener);
        dayRightNav.setOnClickListener(navClickListener);
        weekLeftNav.setOnClickListener(navClickListener);
        weekRightNav.setOnClickListener(navClickListener);
        monthLeftNav.setOnClickListener(navClickListener);
        monthRightNav.setOnClickListener(navClickListener);
        yearLeftNav.setOnClickListener(navClickListener);
        yearRightNav.setOnClickListener(navClickListener);

        timeIndexLeftNav.setOnClickListener(navClickListener);
        timeIndexRightNav.setOnClickListener(navClickListener);
    }

    /**
     * Converts the cached year chart reply into exactly twelve HealthRecords, one per month of
     * selectedTime's year, each stamped with its month start. The year charts depend on that fixed
     * length and on those beginTime values.
     */
    private ArrayList parseMonthResponse(Map response) {

        ArrayList resultsarr = new ArrayList();

        long yearStartTime = DateUtils.getYearStartSeconds(selectedTime);

        // With no cached reply, the result is twelve zeroed months, so the year charts still draw
        // an empty year.
        if (response == null) {
            for (int i = 0; i < 12; i++) {
                long monthStarttime = DateUtils.getMonthStartSeconds(yearStartTime + i * 31 * 24 * 3600);

                HealthRecord monthRecord = new HealthRecord();
                monthRecord.beginTime = monthStarttime;
                resultsarr.add(monthRecord);
            }
        } else {
            // The reply is expected to hold a "data" map with a "count" and a list also named
            // "data". The count is only logged. The list is what gets read.
            Map dataMap = (Map) response.get("data");
            int monthcount = DisplayUtils.getIntValue(dataMap, "count");

            LogUtil.logInfo(TAG, "monthcount: " + monthcount);
            ArrayList arrMapMonthData = DisplayUtils.getListValue(dataMap, "data");
            LogUtil.logInfo(TAG, "arrMapMonthData.size(): " + arrMapMonthData.size());

            int i = 0;
            for (i = 0; i < 12; i++) {
                long monthStarttime =  DateUtils.getMonthStartSeconds(yearStartTime + i * 31 * 24 * 3600);

                HealthRecord monthRecord = new HealthRecord();
                monthRecord.beginTime = monthStarttime;
                // For each month it takes the first list entry whose beginTime equals the month
                // start. The break stops at that entry. Months without a match stay at zero. A
                // cached reply for another year matches nothing, so every month reads zero. The
                // server key "o2" fills spo2Last.
                for (Map item : (ArrayList<Map>)arrMapMonthData) {
                    if (DisplayUtils.getLongValue( item, "beginTime") != monthStarttime) {
                        continue;
                    }

                    monthRecord.caloriesTotal = DisplayUtils.getIntValue( item, "caloriesTotal").intValue();
                    monthRecord.stepTotal  = DisplayUtils.getIntValue(item, "stepTotal");
                    monthRecord.heartRate = DisplayUtils.getIntValue( item, "heartRate");
                    monthRecord.sleepTotal = DisplayUtils.getIntValue( item, "sleepTotal");
                    monthRecord.spo2Last = DisplayUtils.getIntValue( item, "o2");
                    break;
                }

                resultsarr.add(monthRecord);
            }
        }

        return resultsarr;
    }

    /**
     * Reads the cached year reply into monthDataCache and parses it against the current
     * selectedTime. The result therefore always describes selectedTime's year.
     */
    private ArrayList loadMonthData() {
        ArrayList resultsarr = new ArrayList();
        monthDataCache = getCachedMap(monthDataKey);
        resultsarr = parseMonthResponse( monthDataCache);
        return resultsarr;
    }

    /**
     * Plots heart rate across the selected day at 5-minute marks. x is the number of seconds since
     * day start, so the axis spans 0 to 86400.
     */
    private void bindHeartDayChart(ArrayList locallist) {
        heartDayChart.setVisibility(View.VISIBLE);
        heartWeekChart.setVisibility(View.GONE);
        heartMonthChart.setVisibility(View.GONE);
        heartYearChart.setVisibility(View.GONE);

        heartUnitText.setText("时");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "arrMinu.size is " + locallist.size());

        long _Daybegin = DateUtils.getDayBeginSeconds(selectedTime);
        int maxV = 0;
        // The bound is inclusive: i runs from 0 to 288, giving 289 points from midnight to the
        // following midnight.
        for (int i = 0; i <= 24 * 60 / 5; i++) {
            MinuteData minuteData = null;
            minuteData = new MinuteData();
            minuteData.minuteTimestamp = _Daybegin + i * 5 * 60;
            if (locallist.size() > 0) {
                // Only minute rows whose timestamp falls exactly on a 5-minute mark from day start
                // are plotted. Every other row is skipped, and marks with no row plot 0. Each mark
                // scans the whole list, so the cost is 289 × list size comparisons.
                for (MinuteData item : (ArrayList<MinuteData>)locallist) {
                    if (item.minuteTimestamp == minuteData.minuteTimestamp) {
                        minuteData = item;
                    }
                }
            }

            long cxx = minuteData.minuteTimestamp - _Daybegin;
            lineDataValid.add(new Entry(cxx, (float)minuteData.heartRate, minuteData));
            if (minuteData.heartRate > maxV) {
                maxV = minuteData.heartRate;
            }

        }
        // This chart is not cleared first, so on later redraws setHeartDayData takes its update
        // branch and swaps in the new values.
        heartDayChart.getLegend().setEnabled(false);
        heartDayChart.setDrawGridBackground(false);
        heartDayChart.getDescription().setEnabled(false);
        heartDayChart.setTouchEnabled(false);
        heartDayChart.setDragEnabled(false);
        heartDayChart.setScaleEnabled(false);
        heartDayChart.setPinchZoom(false);
        setHeartDayData(lineDataValid);

        heartDayChart.animateX(2500);

        XAxis xAxis = heartDayChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Twenty-five forced labels over 0–86400 fall exactly on each hour.
        xAxis.setLabelCount(12 * 2 + 1, true);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setAxisLineColor(getColor(R.color.inactive));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"Hr day xAxis v is " + (long) v);
                // The label is the hour number: 3600 s gives "1", and 10800 s gives "3". Hour 0 is
                // blank, and even hours show a string resource instead of the number.
                String result = String.valueOf(Math.round(v / 3600.0f));

                if (Math.round(v / 3600.0f) == 0) {
                    result = "";
                } else if (Math.round(v / 3600.0f) % 2 == 0) {
                    result = getResources().getString(2131822473);

                }
                return result;
            }

        });

        YAxis leftAxis = heartDayChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = heartDayChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);

        if(maxV <= 0){
            leftAxis2.setAxisMaximum(100f);
        }
        leftAxis2.setTextColor(getColor(R.color.inactive));
        heartDayChart.invalidate();

    }

    /**
     * Same 289-point, 5-minute layout as the heart day chart, but it plots each minute's spo2,
     * converted to percent and capped at 100. This chart is cleared and its child views removed
     * first, so setSpo2DayData builds a new set.
     */
    private void bindSpo2DayChart(ArrayList locallist) {
        spo2DayChart.setVisibility(View.VISIBLE);
        spo2WeekChart.setVisibility(View.GONE);
        spo2MonthChart.setVisibility(View.GONE);
        spo2YearChart.setVisibility(View.GONE);
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "arrMinu.size is " + locallist.size());

        long _Daybegin = DateUtils.getDayBeginSeconds(selectedTime);
        spo2UnitText.setText("时");
        float maxV = 0;
        for (int i = 0; i <= 24 * 60 / 5; i++) {
            MinuteData minuteData = null;
            minuteData = new MinuteData();
            minuteData.minuteTimestamp = _Daybegin + i * 5 * 60;

            if (locallist.size() > 0) {
                for (MinuteData item : (ArrayList<MinuteData>)locallist) {
                    if (item.minuteTimestamp == minuteData.minuteTimestamp) {
                        minuteData = item;
                    }
                }
            }

            long cxx = minuteData.minuteTimestamp - _Daybegin;
            float vb = DisplayUtils.toPercentFloat(minuteData.spo2);
            if (vb > 100) {
                vb = 100;
            }
            lineDataValid.add(new Entry(cxx, vb, minuteData));
            if (vb > maxV) {
                maxV = vb;
            }
        }


        spo2DayChart.clear();
        spo2DayChart.removeAllViews();

        spo2DayChart.getLegend().setEnabled(false);
        spo2DayChart.setDrawGridBackground(false);
        spo2DayChart.getDescription().setEnabled(false);
        spo2DayChart.setTouchEnabled(false);
        spo2DayChart.setDragEnabled(false);
        spo2DayChart.setScaleEnabled(false);
        spo2DayChart.setPinchZoom(false);
        setSpo2DayData(lineDataValid);

        spo2DayChart.animateX(2500);

        XAxis xAxis = spo2DayChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(12 * 2 + 1, true);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setAxisLineColor(getColor(R.color.inactive));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"SpO2 xAxis v is " + (long) v);
                String result = String.valueOf(Math.round(v / 3600.0f));

                if (Math.round(v / 3600.0f) == 0) {
                    result = "";
                } else if (Math.round(v / 3600.0f) % 2 == 0) {
                    result = getResources().getString(2131822473);
                }
                return result;
            }

        });

        YAxis leftAxis = spo2DayChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = spo2DayChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);
        if (maxV <= 0.0f) {
            leftAxis2.setAxisMaximum(100f);
        }

        leftAxis2.setTextColor(getColor(R.color.inactive));

        spo2DayChart.invalidate();
    }

    /**
     * true shows the summary fields and fills steps, calories, sleep, SpO2 and heart rate from
     * DisplayUtils.getHealthRecord(selectedTime). If that returns null, the texts keep whatever
     * they showed before. distanceText, activeTimeText, minHeartText, maxHeartText and
     * sleepHintText are only shown or hidden here, never given text. false hides all ten fields.
     */
    private void setSummaryVisible(boolean bvisible) {
        if (bvisible) {
            stepsText.setVisibility(View.VISIBLE);
            caloriesText.setVisibility(View.VISIBLE);
            sleepText.setVisibility(View.VISIBLE);
            spo2Text.setVisibility(View.VISIBLE);
            heartRateText.setVisibility(View.VISIBLE);
            distanceText.setVisibility(View.VISIBLE);
            activeTimeText.setVisibility(View.VISIBLE);
            minHeartText.setVisibility(View.VISIBLE);
            maxHeartText.setVisibility(View.VISIBLE);
            sleepHintText.setVisibility(View.VISIBLE);

            HealthRecord hrdata = DisplayUtils.getHealthRecord(selectedTime);
            if (hrdata != null) {

                stepsText.setText(String.valueOf(hrdata.stepTotal));
                caloriesText.setText(String.valueOf((int) hrdata.caloriesTotal));

                String sleepredstr = TimeFormat.formatHoursMinutes(hrdata.sleepTotal);
                sleepText.setText(sleepredstr);

                // Blood oxygen here is the latest value in the database, not a field of the day
                // record, capped at 100 like the charts.
                float vb = DisplayUtils.toPercentFloat(DatabaseHelper.getInstance().getLatestSpo2());

                if (vb > 100) {
                    vb = 100;
                }
                spo2Text.setText(String.valueOf(vb));

                heartRateText.setText(String.valueOf(hrdata.heartRate));
            }

        } else {
            stepsText.setVisibility(View.GONE);
            caloriesText.setVisibility(View.GONE);
            sleepText.setVisibility(View.GONE);
            spo2Text.setVisibility(View.GONE);
            heartRateText.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
            activeTimeText.setVisibility(View.GONE);
            minHeartText.setVisibility(View.GONE);
            maxHeartText.setVisibility(View.GONE);
            sleepHintText.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Sums the minute rows into 24 hourly records of steps (walk plus run) and calories for the
     * step and calorie views. It then draws the day sleep, SpO2 and heart charts from the same
     * minute list.
     */
    private void bindDayViews(final ArrayList locallist, final ArrayList arrdaydata) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < 24; i++) {

                    HealthRecord hourData = new HealthRecord();
                    long _Hourbegin = DateUtils.getDayBeginSeconds(selectedTime) + i * 3600;
                    long _Hourend = _Hourbegin + 3600 - 1;
                    for (MinuteData item : (ArrayList<MinuteData>)locallist) {
                        // A minute row counts for an hour when its timestamp is at least the hour
                        // start and below _Hourend, that is, hour start + 3599.
                        if (item.minuteTimestamp >= _Hourbegin && item.minuteTimestamp < _Hourend) {
                            hourData.stepTotal = hourData.stepTotal + item.walkSteps + item.runSteps;
                            hourData.caloriesTotal = hourData.caloriesTotal + item.calories;
                        }
                    }

                    LogUtil.logInfo(TAG, "setDayViews HourData is step:%d,cal:%f", hourData.stepTotal, hourData.caloriesTotal);
                    arrdaydata.add(hourData);

                }

                // Both views get the same 24 hourly records. The last argument, 0 or 1, is the
                // only difference between them.
                CloudSportDayWeekMonthYearStepCalView dv = new CloudSportDayWeekMonthYearStepCalView(CloudDayWeekMonthYearActivity.this, null);
                stepViewContainer.removeAllViews();
                stepViewContainer.addView(dv);

                dv.setData(selectedTime, arrdaydata, timeType, 0);
                dv.setNestedScrollingEnabled(false);

                CloudSportDayWeekMonthYearStepCalView dv2 = new CloudSportDayWeekMonthYearStepCalView(CloudDayWeekMonthYearActivity.this, null);
                calViewContainer.removeAllViews();
                calViewContainer.addView(dv2);
                dv2.setData(selectedTime, arrdaydata, timeType,1);
                dv.setNestedScrollingEnabled(false);
                bindSleepDayView();
                bindSpo2DayChart(locallist);
                bindHeartDayChart(locallist);
            }
        });

    }

    /**
     * Reuses the existing data set if the chart has one. Otherwise it builds a line with no
     * circles, filled below with a drawable. Because bindHeartDayChart does not clear the chart,
     * later redraws take the reuse branch and keep this styling.
     */
    private void setHeartDayData(ArrayList lineDataValid) {
        if (heartDayChart.getData() != null &&
                heartDayChart.getData().getDataSetCount() > 0) {
            LineDataSet set =
                    (LineDataSet) heartDayChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            heartDayChart.getData().notifyDataChanged();
            heartDayChart.notifyDataSetChanged();
        } else {
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.mm_bright_blue));
            set.setLineWidth(1f);
            set.setDrawCircles(false);
            set.setValueTextSize(9f);
            set.setDrawFilled(true);
            set.setFillDrawable(getResources().getDrawable(R.drawable.menu_50mybg_5ac8fb));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            heartDayChart.setData(data);
        }
    }

    /**
     * Builds or updates the single data set of the month heart chart. bindHeartMonthChart clears
     * the chart first, so the styled create branch runs.
     */
    private void setHeartMonthData(ArrayList lineDataValid) {
        if (heartMonthChart.getData() != null &&
                heartMonthChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartHrMonth.getData() != null");
            LineDataSet set =
                    (LineDataSet) heartMonthChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            heartMonthChart.getData().notifyDataChanged();
            heartMonthChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartHrMonth.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.mm_bright_blue));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.mm_bright_blue));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);

            set.setDrawFilled(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            heartMonthChart.setData(data);
        }
    }

    /**
     * Update-or-create for the week heart chart. It has the same bright-blue circled style as the
     * month and year heart sets.
     */
    private void setHeartWeekData(ArrayList lineDataValid) {
        if (heartWeekChart.getData() != null &&
                heartWeekChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartHrWeek.getData() != null");
            LineDataSet set =
                    (LineDataSet) heartWeekChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            heartWeekChart.getData().notifyDataChanged();
            heartWeekChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartHrWeek.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.mm_bright_blue));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.mm_bright_blue));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);
            set.setDrawFilled(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            heartWeekChart.setData(data);
        }
    }

    /**
     * Update-or-create for the year heart chart. Its caller clears the chart first, as with the
     * other per-period setters.
     */
    private void setHeartYearData(ArrayList lineDataValid) {
        if (heartYearChart.getData() != null &&
                heartYearChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartHrYear.getData() != null");
            LineDataSet set =
                    (LineDataSet) heartYearChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            heartYearChart.getData().notifyDataChanged();
            heartYearChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartHrYear.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.mm_bright_blue));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.mm_bright_blue));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);

            set.setDrawFilled(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            heartYearChart.setData(data);
        }
    }

    /**
     * One point per record, at x = 1…size, so a 31-day month gives 31 points. Each index is mapped
     * to the start of day i and matched by beginTime. If several match, the last one wins;
     * otherwise the point is 0.
     */
    private void bindHeartMonthChart(ArrayList arrDtdm) {
        heartDayChart.setVisibility(View.GONE);
        heartWeekChart.setVisibility(View.GONE);
        heartMonthChart.setVisibility(View.VISIBLE);
        heartYearChart.setVisibility(View.GONE);

        heartUnitText.setText("日");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "setMonthSpO2View arrDtdm.size is " + arrDtdm.size());

        long _monthbegin = DateUtils.getMonthStartSeconds(selectedTime);
        int maxV = 0;
        for (int i = 0; i < arrDtdm.size(); i++) {
            HealthRecord minuteData = null;
            minuteData = new HealthRecord();
            // Index i maps to month start + i × 86400, so the fourth point, i = 3, looks for the
            // record stamped at the start of day 4.
            minuteData.beginTime = _monthbegin + i * 24 * 3600;

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            lineDataValid.add(new Entry(cx + 1, (float)minuteData.heartRate, minuteData));
            if (minuteData.heartRate > maxV) {
                maxV = minuteData.heartRate;
            }
        }
        heartMonthChart.clear();
        heartMonthChart.getLegend().setEnabled(false);
        heartMonthChart.setDrawGridBackground(false);
        heartMonthChart.getDescription().setEnabled(false);
        heartMonthChart.setTouchEnabled(false);
        heartMonthChart.setDragEnabled(true);
        heartMonthChart.setScaleEnabled(false);
        heartMonthChart.setPinchZoom(false);
        setHeartMonthData(lineDataValid);

        heartMonthChart.animateX(2500);

        // Limits the visible span to the number of days, so the whole month fits without
        // scrolling.
        heartMonthChart.setVisibleXRangeMaximum(arrDtdm.size());

        XAxis xAxis = heartMonthChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // The axis runs from 0 to the number of days, with the points at 1…days, so the last day
        // sits on the right edge.
        xAxis.setLabelCount(arrDtdm.size());
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(arrDtdm.size());
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                String result = "";

                // Odd days show their number. Even days show a string resource instead, and day 0
                // is blank. A 31-day month is numbered 1, 3, … 31.
                String ret = String.valueOf((int) v);
                if ((int) v == 0) {
                    ret = "";
                } else if ((int) v % 2 == 1) {
                    result = ret;
                } else {
                    result = getResources().getString(2131822473);
                }

                return result;
            }

        });

        YAxis leftAxis = heartMonthChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = heartMonthChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);

        if(maxV <= 0){
            leftAxis2.setAxisMaximum(100f);
        }
        leftAxis2.setTextColor(getColor(R.color.inactive));

        heartMonthChart.invalidate();
    }

    /**
     * Monthly sleep hours per day, using the same index-to-day mapping and label pattern as the
     * heart month chart, and the same one-decimal rounding as the week chart.
     */
    private void bindSleepMonthChart(ArrayList arrDtdm) {
        sleepViewContainer.setVisibility(View.GONE);
        sleepWeekChart.setVisibility(View.GONE);
        sleepMonthChart.setVisibility(View.VISIBLE);
        sleepYearChart.setVisibility(View.GONE);

        sleepUnitText.setVisibility(View.VISIBLE);
        sleepUnitText.setText("日");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "setMonthSleepView arrDtdm.size is " + arrDtdm.size());

        long _monthbegin = DateUtils.getMonthStartSeconds(selectedTime);
        for (int i = 0; i < arrDtdm.size(); i++) {

            HealthRecord minuteData = new HealthRecord();
            minuteData.beginTime = _monthbegin + i * 24 * 3600;

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            // Same conversion as the week chart: 28800 s becomes 8.0 h.
            float sleepHour = (float) minuteData.sleepTotal / (float)3600;
            sleepHour = (float) Math.round(sleepHour * 10) / (float) 10;
            lineDataValid.add(new Entry(cx + 1, sleepHour, minuteData));
        }
        sleepMonthChart.clear();
        sleepMonthChart.getLegend().setEnabled(false);
        sleepMonthChart.setDrawGridBackground(false);
        sleepMonthChart.getDescription().setEnabled(false);
        sleepMonthChart.setTouchEnabled(false);
        sleepMonthChart.setDragEnabled(true);
        sleepMonthChart.setScaleEnabled(false);
        sleepMonthChart.setPinchZoom(false);
        setSleepMonthData(lineDataValid);

        sleepMonthChart.animateX(2500);

        sleepMonthChart.setVisibleXRangeMaximum(arrDtdm.size());

        XAxis xAxis = sleepMonthChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(arrDtdm.size());
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(arrDtdm.size());
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.logInfo(TAG,"xAxis v is " + (int) v);
                String result = "";

                String ret = String.valueOf((int) v);
                if ((int) v == 0) {
                    ret = "";
                } else if ((int) v % 2 == 1) {
                    result = ret;
                } else {
                    result = getResources().getString(2131822473);
                }

                return result;
            }

        });

        YAxis leftAxis = sleepMonthChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = sleepMonthChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);
        leftAxis2.setTextColor(getColor(R.color.inactive));

        sleepMonthChart.invalidate();
    }

    /**
     * Daily spo2Last for the month, capped at 100. When every day is zero, the axis gets the 0–100
     * fallback scale.
     */
    private void bindSpo2MonthChart(ArrayList arrDtdm) {
        spo2DayChart.setVisibility(View.GONE);
        spo2WeekChart.setVisibility(View.GONE);
        spo2MonthChart.setVisibility(View.VISIBLE);
        spo2YearChart.setVisibility(View.GONE);

        spo2UnitText.setText("日");
        ArrayList lineDataValid = new ArrayList();

        LogUtil.logInfo(TAG, "setMonthSpO2View arrDtdm.size is " + arrDtdm.size());

        long _monthbegin = DateUtils.getMonthStartSeconds(selectedTime);
        float maxV = 0;
        for (int i = 0; i < arrDtdm.size(); i++) {
            HealthRecord minuteData = new HealthRecord();
            minuteData.beginTime = _monthbegin + i * 24 * 3600;

            if (arrDtdm.size() > 0) {
                for (HealthRecord item : (ArrayList<HealthRecord>)arrDtdm) {
                    if (item.beginTime == minuteData.beginTime) {
                        minuteData = item;
                    }
                }
            }
            int cx = i;
            float vb = DisplayUtils.toPercentFloat(minuteData.spo2Last);
            if (vb > 100) {
                vb = 100;
            }

            lineDataValid.add(new Entry(cx + 1, vb, minuteData));
            if (vb > maxV) {
                maxV = vb;
            }
        }


        spo2MonthChart.clear();
        spo2MonthChart.getLegend().setEnabled(false);
        spo2MonthChart.setDrawGridBackground(false);
        spo2MonthChart.getDescription().setEnabled(false);
        spo2MonthChart.setTouchEnabled(false);
        spo2MonthChart.setDragEnabled(true);
        spo2MonthChart.setScaleEnabled(false);
        spo2MonthChart.setPinchZoom(false);
        setSpo2MonthData(lineDataValid);

        spo2MonthChart.animateX(2500);

        spo2MonthChart.setVisibleXRangeMaximum(arrDtdm.size());

        XAxis xAxis = spo2MonthChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(arrDtdm.size());
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(arrDtdm.size());
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(getColor(R.color.inactive));
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                String result = "";

                String ret = String.valueOf((int) v);
                if ((int) v == 0) {
                    ret = "";
                } else if ((int) v % 2 == 1) {
                    result = ret;
                } else {
                    result = getResources().getString(2131822473);
                }

                return result;
            }

        });

        YAxis leftAxis = spo2MonthChart.getAxisRight();
        leftAxis.setEnabled(false);
        YAxis leftAxis2 = spo2MonthChart.getAxisLeft();
        leftAxis2.setLabelCount(5);
        leftAxis2.setDrawAxisLine(true);
        leftAxis2.setDrawGridLines(true);
        leftAxis2.setAxisMinimum(0f);
        if (maxV <= 0.0f) {
            leftAxis2.setAxisMaximum(100f);
        }
        leftAxis2.setTextColor(getColor(R.color.inactive));

        spo2MonthChart.invalidate();
    }

    /**
     * Month counterpart of bindWeekViews. It runs on the UI thread, rebuilds the step and calorie
     * views, then binds the three month charts from the same list.
     */
    private void bindMonthViews(final ArrayList arrData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logInfo(TAG, "month arrData size is " + arrData.size());

                CloudSportDayWeekMonthYearStepCalView dv = new CloudSportDayWeekMonthYearStepCalView(CloudDayWeekMonthYearActivity.this, null);
                stepViewContainer.removeAllViews();
                stepViewContainer.addView(dv);
                dv.setData(selectedTime, arrData,timeType, 0);

                CloudSportDayWeekMonthYearStepCalView dv2 = new CloudSportDayWeekMonthYearStepCalView(CloudDayWeekMonthYearActivity.this, null);
                calViewContainer.removeAllViews();
                calViewContainer.addView(dv2);
                dv2.setData(selectedTime, arrData,timeType, 1);
                bindSleepMonthChart(arrData);
                bindSpo2MonthChart(arrData);
                bindHeartMonthChart(arrData);

            }
        });
    }

    /**
     * Update-or-create for the month sleep chart, in the sv_deep colour shared by all three sleep
     * sets.
     */
    private void setSleepMonthData(ArrayList lineDataValid) {
        if (sleepMonthChart.getData() != null &&
                sleepMonthChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartSleepMonth.getData() != null");
            LineDataSet set =
                    (LineDataSet) sleepMonthChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            sleepMonthChart.getData().notifyDataChanged();
            sleepMonthChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartSleepMonth.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.sv_deep));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.sv_deep));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);
            set.setDrawFilled(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            sleepMonthChart.setData(data);

        }
    }

    /**
     * Update-or-create for the week sleep chart. bindSleepWeekChart clears the chart beforehand,
     * so the styled create branch runs.
     */
    private void setSleepWeekData(ArrayList lineDataValid) {
        if (sleepWeekChart.getData() != null &&
                sleepWeekChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartSleepWeek.getData() != null");
            LineDataSet set =
                    (LineDataSet) sleepWeekChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            sleepWeekChart.getData().notifyDataChanged();
            sleepWeekChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartSleepWeek.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.sv_deep));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.sv_deep));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);
            set.setDrawFilled(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            sleepWeekChart.setData(data);
        }
    }

    /**
     * Update-or-create for the year sleep chart, styled like the other sleep sets.
     */
    private void setSleepYearData(ArrayList lineDataValid) {
        if (sleepYearChart.getData() != null &&
                sleepYearChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartSleepYear.getData() != null");
            LineDataSet set =
                    (LineDataSet) sleepYearChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            sleepYearChart.getData().notifyDataChanged();
            sleepYearChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartSleepYear.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.sv_deep));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.sv_deep));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);
            set.setDrawFilled(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            sleepYearChart.setData(data);
        }
    }

    /**
     * The day SpO2 set has no circles and no fill, unlike the week, month and year SpO2 sets,
     * which draw circled points.
     */
    private void setSpo2DayData(ArrayList lineDataValid) {
        if (spo2DayChart.getData() != null &&
                spo2DayChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartSpO2Day.getData() != null");
            LineDataSet set =
                    (LineDataSet) spo2DayChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            spo2DayChart.getData().notifyDataChanged();
            spo2DayChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartSpO2Day.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.c7));
            set.setLineWidth(1f);
            set.setDrawCircles(false);
            set.setValueTextSize(9f);
            set.setDrawFilled(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            spo2DayChart.setData(data);
        }
    }


    /**
     * Update-or-create for the month SpO2 chart, in the c7 colour used by every SpO2 set.
     */
    private void setSpo2MonthData(ArrayList lineDataValid) {
        if (spo2MonthChart.getData() != null &&
                spo2MonthChart.getData().getDataSetCount() > 0) {
            LogUtil.logInfo(TAG, "LChartSpO2Month.getData() != null");
            LineDataSet set =
                    (LineDataSet) spo2MonthChart.getData().getDataSetByIndex(0);
            set.setValues(lineDataValid);

            spo2MonthChart.getData().notifyDataChanged();
            spo2MonthChart.notifyDataSetChanged();
        } else {
            LogUtil.logInfo(TAG, "LChartSpO2Month.getData() == null");
            LineDataSet set;
            set = new LineDataSet(lineDataValid, "");
            set.setColor(getResources().getColor(R.color.c7));
            set.setLineWidth(1f);
            set.setDrawValues(false);
            set.setValueTextSize(9f);
            set.setDrawCircles(true);
            set.setCircleRadius(3f);
            set.setCircleColor(getResources().getColor(R.color.c7));
            set.setDrawCircleHole(true);
            set.setCircleColorHole(Color.WHITE);
            set.setCircleHoleRadius(2f);
            set.setDrawFilled(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets
            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            spo2MonthChart.setData(data);
        }
    }

    /**
     * Persists the response map under the key through ClingSharedPreferenceUtil. loadMonthData reads it
     * back with getCachedMap.
     */
    @Override
    protected void saveCache(String key, Map data) {
        ClingSharedPreferenceUtil.getInstance().saveContentMap(key, data);
    }

    /**
     * The initial title matches the default timeType of 0, the day view.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.nav_bar_cloud_day_week);
        navBar.setNavTitle("每日数据");
    }

    @Override
    protected void handleNavBack(){
        super.handleNavBack();
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * Views must be bound before the first refreshPeriodView. That first call shows today's day
     * view, because selectedTime and timeType start at today and 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        initViews();
        refreshPeriodView();
    }

    @Override
    public boolean onFling(MotionEvent motionEvent,
                           MotionEvent motionEvent1, float v, float v1) {

        return false;
    }

    /**
     * Supplies the layout whose ids initViews and initNavBar look up.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.ac_day_week_month_year_latest);
    }

}
