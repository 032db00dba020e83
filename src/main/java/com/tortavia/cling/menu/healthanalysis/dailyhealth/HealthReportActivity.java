/*
 * Shows a user's health and activity report as a daily view plus week and month trend views,
 * switched by three tabs. Each tab click restyles the tabs, shows the matching scroll area and
 * chart, and posts a delayed server request. Every reply comes back through one shared
 * ResponseListener, which tells replies apart by URL. Trend replies refill static entry lists,
 * summary numbers, compare bars and two recycler lists; daily replies are saved to the database
 * and bound to the score views. A share button captures parts of the layout into two bitmaps kept
 * on DeviceState, then opens a share screen.
 */
package com.tortavia.cling.menu.healthanalysis.dailyhealth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;

import app.model2.DailyHealthRecord;

import cling.db.DatabaseHelper;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.map.SportDetailShareActivity;
import com.tortavia.cling.map.heatadapter.TPBarDataView;
import com.tortavia.cling.map.heatadapter.TrailReportBean;
import com.tortavia.cling.map.heatadapter.TrailReportClassifiedAdapter;
import com.tortavia.cling.map.heatadapter.TrailReportPersonalAdapter;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * navBar, handler, networkRequester, showDefaultProgress and dismissProgressAsync are inherited
 * from ClingFinalBaseActivity. Most report fields below are static, so their values are shared by
 * every instance of this activity and outlive it.
 */
public class HealthReportActivity extends ClingFinalBaseActivity {
    // Tag for logging
    private static final String TAG = "HealthReportActivity";
    /**
     * dailyScroll holds the daily score views and trendScroll holds the week/month content. The
     * tab handlers keep one of them visible and the other INVISIBLE, not GONE, so both keep their
     * place in the layout.
     */
    private NestedScrollView dailyScroll;
    private NestedScrollView trendScroll;
    private TextView dailyTab;
    private TextView weekTab;
    private TextView monthTab;
    private TextView daysText;
    private TextView timesText;
    private TextView caloriesText;
    private TextView coinsText;

    /**
     * Besides choosing labels in updateCompareViews, this value also decides several other things:
     * which entry lists a trail reply fills, the height offset used by captureLayout, which share
     * path runs, and whether onActivityResult reloads.
     */
    private static int currentTab;//1: daily;2:week;3:month;
    /**
     * Distance totals for this period and the previous one, stored after the server value is
     * divided by 1000 and rounded to two decimals. Calorie totals stay as the server's integers.
     * All four are overwritten on every trail reply.
     */
    private static double compareDistanceThis;
    private static double compareDistanceLast;
    private static int compareCaloriesThis;
    private static int compareCaloriesLast;
    /**
     * Start of the report period, passed to every request and score view. It keeps the value taken
     * when the activity object is built; nothing here moves it later.
     */
    private long trailStartTime = DateUtils.getTodayBeginSeconds();
    private RecyclerView classifiedRecycler;
    /**
     * Sorted type totals shown by classifiedAdapter. The list object is given to the adapter once
     * in initViews and is afterwards only cleared and refilled, so the adapter keeps working on
     * the same list.
     */
    private static ArrayList classifiedDatas = new ArrayList(10);
    private TrailReportClassifiedAdapter classifiedAdapter;
    /**
     * personalDatas feeds personalAdapter. personalDatasCopy is a snapshot taken after each trail
     * reply, so prepareWeekShare can put the full list back after the share view has been trimmed
     * to five rows.
     */
    private static ArrayList personalDatas = new ArrayList();
    private static ArrayList personalDatasCopy = new ArrayList();
    /**
     * Chart entry lists, recreated in initViews and refilled in place by updateTrailReportView.
     * The selection listeners look bars up in them by index, and the calorie and coin lists of one
     * chart are filled to the same length, so an index found in one list also exists in the other.
     */
    private static ArrayList weekCaloriesEntries;
    private static ArrayList weekCoinsEntries;
    private static ArrayList monthCaloriesEntries;
    private static ArrayList monthCoinsEntries;
    private BarChart dailyChart;
    private BarChart weekChart;
    private BarChart monthChart;

    /**
     * Read once when the activity object is created. Every later request, including the reload in
     * onActivityResult, uses this id.
     */
    private int userId = DeviceState.getInstance().getUserId();

    private TextView compareSummaryText;
    private TextView distanceLabel;
    private TextView distanceUnitLabel;
    private TextView distanceBar;
    private TextView distanceValueThis;
    private TextView distanceBarLast;
    private TextView distanceValueLast;

    private TextView caloriesCompareText;
    private TextView caloriesLabel;
    private TextView caloriesUnitLabel;
    private TextView caloriesBar;
    private TextView caloriesValueThis;
    private TextView caloriesBarLast;
    private TextView caloriesValueLast;
    private TextView personalTitle;
    private RecyclerView personalRecycler;
    private TrailReportPersonalAdapter personalAdapter;
    private ConstraintLayout weekCaptureLayout;
    private ConstraintLayout monthCaptureLayout;
    private ConstraintLayout summaryLayout;
    private TextView shareHintView;
    private ConstraintLayout loadingLayout;
    private ConstraintLayout personalLayout;
    private ConstraintLayout emptyLayout;
    /**
     * Daily score views. initViews gives each a score type and title, updateFiveAvgView gives them
     * data, and prepareShare hides and then shows their detail parts around the daily capture.
     */
    private HealthScoreView scoreView;
    private HealthScoreHrTempView hrTempView;
    private HealthScoreSleepView sleepView;
    private HealthScoreStepCalView stepCalView;
    private HealthScoreStepCalView stepCalDetailView;
    private ConstraintLayout shareContainer;

    /**
     * Binds the inherited navBar field to this layout's navigation bar. initNavBarAndViews
     * dereferences navBar, so it must be set before that runs.
     */
    @Override
    protected void initNavBar()
    {
        navBar = (NavigationBarView)findViewById(R.id.navtoolbar_health_report);
    }

    /**
     * The ids looked up in initNavBarAndViews all come from this layout.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_health_report_user);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logging is enabled for TAG before any later step logs through it.
        LogUtil.enableTag(TAG);
        // initNavBarAndViews binds every view field and initViews dereferences them, so this order must
        // stay.
        initNavBarAndViews();
        initViews();
    }

    /**
     * Nothing is reloaded on resume. Data is fetched only by tab clicks and by onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Resets shared state, wires the charts and lists, and ends by selecting the daily tab, which
     * starts the first request. Because currentTab and the entry lists are static, this reset also
     * drops data left behind by an earlier instance.
     */
    private void initViews()
    {
        currentTab = 1;
        emptyLayout.setVisibility(View.VISIBLE);
        // Clears share bitmaps an earlier share left on the DeviceState singleton, so none of them
        // stays held there.
        DeviceState.getInstance().avatarBitmap = null;
        DeviceState.getInstance().thumbnailBitmap = null;
        // Fresh lists must exist before initWeekChart and initMonthChart install listeners that
        // read them, and before updateWeekChart builds data sets over them.
        weekCaloriesEntries = new ArrayList();
        weekCoinsEntries = new ArrayList();
        monthCaloriesEntries = new ArrayList();
        monthCoinsEntries = new ArrayList();
        initWeekChart();
        initMonthChart();
        // The layout manager refuses vertical scrolling and nested scrolling is off, so this list
        // does not scroll by itself and moves only with its parent.
        classifiedRecycler.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        classifiedRecycler.setNestedScrollingEnabled(false);
        classifiedRecycler.setHasFixedSize(true);
        classifiedRecycler.setFocusable(false);
        // Built over the static classifiedDatas list, which updateTrailReportView clears, refills
        // and then signals with notifyDataSetChanged.
        classifiedAdapter = new TrailReportClassifiedAdapter(classifiedDatas);
        classifiedRecycler.setAdapter(classifiedAdapter);

        personalRecycler.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        personalRecycler.setNestedScrollingEnabled(false);
        personalRecycler.setHasFixedSize(true);
        personalRecycler.setFocusable(false);
        // Built over the static personalDatas list. updateTrailReportView later also hands the
        // adapter a map of type totals through setClassifiedMapData.
        personalAdapter = new TrailReportPersonalAdapter(personalDatas);
        personalRecycler.setAdapter(personalAdapter);

        // The score type numbers 0, 2, 3 and 4 match the cases in getRangeTitle, so each view's
        // title comes from the same number as its type. Type 1 is mapped there but no view here
        // uses it.
        hrTempView.setScoreType(0, trailStartTime);
        String hrTempTitle = getRangeTitle(0);
        hrTempView.setRangeTitle(hrTempTitle);

        sleepView.setScoreType(2, trailStartTime);
        String sleepTitle = getRangeTitle(2);
        sleepView.setRangeTitle(sleepTitle);

        stepCalView.setScoreType(3, trailStartTime);
        String stepCalTitle = getRangeTitle(3);
        stepCalView.setRangeTitle(stepCalTitle);

        stepCalDetailView.setScoreType(4, trailStartTime);
        String stepCalDetailTitle = getRangeTitle(4);
        stepCalDetailView.setRangeTitle(stepCalDetailTitle);

        // Runs last, so every view and adapter exists before loadTrailReport posts its delayed
        // request.
        onDailyTabClick();
    }

    /**
     * Configures the week bar chart once: no description or legend, no drag or zoom, a fixed x
     * range, a three-label left axis, a marker and a selection listener. Data is attached later by
     * updateWeekChart.
     */
    private void initWeekChart()
    {

        weekChart.setDrawValueAboveBar(true);
        weekChart.fitScreen();
        weekChart.animateXY(2500, 2500);
        // An empty no-data text means nothing is drawn before the first data set arrives.
        weekChart.setNoDataText("");
        weekChart.getAxisLeft().setDrawGridLines(false);
        weekChart.getAxisRight().setEnabled(false);
        weekChart.getAxisLeft().setAxisMinimum(0f);
        //set descrition
        Description description = weekChart.getDescription();
        description.setEnabled(false);
        // Touch stays on so bars can be selected and the marker shown, while dragging and scaling
        // are off, so the x range set below never moves.
        weekChart.setTouchEnabled(true);
        weekChart.setDragEnabled(false);
        weekChart.setScaleEnabled(false);
        //set lengend
        Legend l = weekChart.getLegend();
        l.setEnabled(false);
        //set listener
        weekChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                TPBarDataView BarChartView =(TPBarDataView) weekChart.getMarker();
                if (h.getDataSetIndex() == 0)
                {
                    int valueYCal = (int) e.getY();
                    int valueIndex = weekCaloriesEntries.indexOf(e);
                    int valueIndexCoin = 0;
                    if (valueIndex >= 0)
                    {
                        // The coin value at the same index is only logged; the marker does not
                        // show it.
                        valueIndexCoin = (int)((BarEntry)weekCoinsEntries.get(valueIndex)).getY();
                    }
                    LogUtil.logInfo(TAG, "week chart calories : "+valueYCal+", valueIndex = "+valueIndex+", coins = "+valueIndexCoin);
                    BarChartView.setData( valueYCal+ "" +getResources().getString(R.string.FatCellKcalUnit));
                }
                else
                {
                    float valueYCoin = e.getY();
                    int valueIndex = weekCoinsEntries.indexOf(e);
                    int valueIndexCal = 0;
                    if ( valueIndex >= 0)
                    {
                        // For a coin bar, the marker shows the calorie entry at the same index, so
                        // both bars of a day show the same text.
                        valueIndexCal = (int)((BarEntry)weekCaloriesEntries.get(valueIndex)).getY();
                    }
                    BarChartView.setData( valueIndexCal+ "" +getResources().getString(R.string.FatCellKcalUnit));
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
        //set Xaxis
        XAxis xAxis = weekChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // Labels x positions. Position 0 gets an empty label, odd positions show their number, and
        // even positions show one fixed string resource. Example: 3 shows "3" and 4 shows that
        // string.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int indexX = (int)value;
                if (indexX != 0)
                {
                    if (indexX % 2 == 1)
                    {
                        return String.valueOf(indexX);
                    }
                    else
                    {
                        return getResources().getString(R.string.DailyProfileNoNightSleepHint);
                    }
                }
                else
                {
                    return "";
                }
            }
        });

        // The axis runs from 1 to labelCount + 1, so slots 1 to labelCount each fill one unit.
        // With getMonthDays giving 30, the axis spans 1 to 31 with up to 30 labels.
        // updateWeekChart repeats this range each time it redraws.
        int labelCount = DateUtils.getMonthDays(trailStartTime);
        xAxis.setLabelCount(labelCount, false);
        xAxis.setTextColor(getResources().getColor(R.color.tortavia_main_grey_s2));
        xAxis.setAxisMinimum(1f);
        xAxis.setAxisMaximum(labelCount + 1);

        //set yaxis
        YAxis rightAxis = weekChart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = weekChart.getAxisLeft();
        int yLabelCount = 3;
        // Passing true forces exactly three evenly spaced labels, starting at the 0 minimum.
        leftAxis.setLabelCount(yLabelCount, true);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(getResources().getColor(R.color.tortavia_main_black));
        //set marker
        TPBarDataView BarChartView = new TPBarDataView(this, R.layout.activity_chart_barchart_detailview);
        BarChartView.setOffset(0f, -80f);
        BarChartView.setChartView(weekChart);
        weekChart.setMarker(BarChartView);
    }

    /**
     * Same setup as initWeekChart, but with a fixed twelve-slot axis and a listener that reads the
     * month lists instead of the week lists.
     */
    private void initMonthChart()
    {
        monthChart.setDrawValueAboveBar(true);
        monthChart.fitScreen();
        monthChart.animateXY(2500, 2500);
        monthChart.setNoDataText("");
        monthChart.getAxisLeft().setDrawGridLines(false);
        monthChart.getAxisRight().setEnabled(false);
        monthChart.getAxisLeft().setAxisMinimum(0f);
        //set descrition
        Description description = monthChart.getDescription();
        description.setEnabled(false);
        monthChart.setTouchEnabled(true);
        monthChart.setDragEnabled(false);
        monthChart.setScaleEnabled(false);
        //set lengend
        Legend l = monthChart.getLegend();
        l.setEnabled(false);
        //set listener
        monthChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                TPBarDataView BarChartView =(TPBarDataView) monthChart.getMarker();
                if ( h.getDataSetIndex() == 0)
                {
                    int valueYCal = (int) e.getY();
                    int valueIndex = monthCaloriesEntries.indexOf(e);
                    int valueIndexCoin = 0;
                    if (valueIndex >= 0)
                    {
                        valueIndexCoin = (int)((BarEntry)monthCoinsEntries.get(valueIndex)).getY();
                    }
                    LogUtil.logInfo(TAG, "week chart calories : "+valueYCal+", valueIndex = "+valueIndex+", coins = "+valueIndexCoin);
                    BarChartView.setData( valueYCal+ "" +getResources().getString(R.string.FatCellKcalUnit));
                }
                else
                {
                    float valueYCoin = e.getY();
                    int valueIndex = monthCoinsEntries.indexOf(e);
                    int valueIndexCal = 0;
                    if ( valueIndex >= 0)
                    {
                        valueIndexCal = (int)((BarEntry)monthCaloriesEntries.get(valueIndex)).getY();
                    }
                    BarChartView.setData( valueIndexCal+ "" +getResources().getString(R.string.FatCellKcalUnit));
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
        //set Xaxis
        XAxis xAxis = monthChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // Any position above 0 shows its whole number; 0 and below show an empty label.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int indexX = (int)value;
                if (indexX > 0)
                {
                    return String.valueOf(indexX);
                }
                else
                {
                    return "";
                }
            }
        });

        // Twelve slots on an axis from 1 to 13, so group n (1 to 12) sits in the unit from n to n
        // + 1.
        xAxis.setLabelCount(12, false);
        xAxis.setTextColor(getResources().getColor(R.color.tortavia_main_grey_s2));
        xAxis.setAxisMinimum(1f);
        xAxis.setAxisMaximum(13f);

        //set yaxis
        YAxis rightAxis = monthChart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = monthChart.getAxisLeft();
        int yLabelCount = 3;
        leftAxis.setLabelCount(yLabelCount, true);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(getResources().getColor(R.color.tortavia_main_black));
        //set marker
        TPBarDataView BarChartView = new TPBarDataView(this, R.layout.activity_chart_barchart_detailview);
        BarChartView.setOffset(0f, -80f);
        BarChartView.setChartView(monthChart);
        monthChart.setMarker(BarChartView);
    }

    /**
     * Sets up the share button in the nav bar and binds every view field by id. navBar must
     * already be set by initNavBar. Any field used later must be bound here, or its first use
     * fails on null.
     */
    private void initNavBarAndViews()
    {
        navBar.setNavTitle( R.string.TopBarReportTitle);
        navBar.setNavRightViewVisible(true);
        navBar.setNavRightImage(R.drawable.tortavia_share_sport_data_deault);
        // The share icon is 39 dp square and the right view is offset by 10 dp, both converted to
        // pixels by DisplayUtils.dpToPx.
        navBar.setNavRightImageSize(DisplayUtils.dpToPx(39f), DisplayUtils.dpToPx(39f));
        navBar.setNavRightImageScaleType(ImageView.ScaleType.FIT_CENTER);
        navBar.offsetNavRightView(DisplayUtils.dpToPx(10f));
        navBar.getNavRightImageView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // prepareShare only starts captures inside posted runnables, so onClick goes
                // straight on to open the share screen. The captures finish after this handler
                // returns.
                prepareShare();
                Intent intent = new Intent(HealthReportActivity.this, SportDetailShareActivity.class);
                Bundle intentBundle = new Bundle();
                // The fromTrailReport extra is set to true. Request code 1 leads back to
                // onActivityResult, which reloads trend data.
                intentBundle.putBoolean("fromTrailReport",true);
                intent.putExtras(intentBundle);
                startActivityForResult(intent,1);
            }
        });

        dailyScroll = findViewById(R.id.daily_report_scroll);
        trendScroll = findViewById(R.id.trend_report_scroll);
        dailyTab = findViewById(R.id.daily_tab);
        weekTab = findViewById(R.id.week_tab);
        monthTab = findViewById(R.id.month_tab);
        daysText = findViewById(R.id.trail_days);
        timesText = findViewById(R.id.trail_times);
        caloriesText = findViewById(R.id.trail_calories);
        coinsText = findViewById(R.id.trail_coins);
        dailyChart = findViewById(R.id.daily_chart);
        weekChart = findViewById(R.id.week_chart);
        monthChart = findViewById(R.id.month_chart);
        classifiedRecycler = findViewById(R.id.trail_classified_recycler);
        compareSummaryText = findViewById(R.id.trail_compare_summary);
        distanceLabel = findViewById(R.id.trail_distance_unit);
        distanceUnitLabel = findViewById(R.id.trail_distance_unit_last);
        distanceBar = findViewById(R.id.trail_bar_distance);
        distanceValueThis = findViewById(R.id.trail_compare_distance);
        distanceBarLast = findViewById(R.id.trail_bar_distance_last);
        distanceValueLast = findViewById(R.id.trail_compare_distance_last);
        caloriesCompareText = findViewById(R.id.trail_compare_calories);
        caloriesLabel = findViewById(R.id.trail_calories_unit);
        caloriesBar = findViewById(R.id.trail_bar_calories);
        caloriesValueThis = findViewById(R.id.trail_compare_calories_last);
        caloriesUnitLabel = findViewById(R.id.trail_calories_unit_last);
        caloriesBarLast = findViewById(R.id.trail_bar_calories_last);
        caloriesValueLast = findViewById(R.id.trail_compare_calories_value_last);
        personalTitle = findViewById(R.id.trail_personal_title);
        personalRecycler = findViewById(R.id.trail_personal_recycler);
        weekCaptureLayout = findViewById(R.id.week_capture_layout);
        monthCaptureLayout = findViewById(R.id.month_capture_layout);
        summaryLayout = findViewById(R.id.trail_summary_layout);
        shareHintView = findViewById(R.id.trail_share_hint);
        loadingLayout = findViewById(R.id.trail_data_loading_layout);
        personalLayout = findViewById(R.id.trail_personal_layout);
        emptyLayout = findViewById(R.id.trail_empty_layout);
        scoreView = findViewById(R.id.health_score_view);
        hrTempView = findViewById(R.id.health_score_temp_hr_view);
        sleepView = findViewById(R.id.health_score_sleep_view);
        stepCalView = findViewById(R.id.health_score_step_cal_view);
        stepCalDetailView = findViewById(R.id.health_score_step_cal_all_detail_view);
        shareContainer = findViewById(R.id.trail_share_container);
        // All three tabs share one listener, which dispatches on the clicked view's id.
        dailyTab.setOnClickListener(tabClickListener);
        weekTab.setOnClickListener(tabClickListener);
        monthTab.setOnClickListener(tabClickListener);
    }

    /**
     * Maps a score type from 0 to 4 to a title string. Any other type leaves stringId at 0 and
     * returns an empty string. Example: 2 gives the sleep title and 7 gives "".
     */
    private String getRangeTitle(int scoreType)
    {
        int stringId = 0;
        switch (scoreType)
        {
            case 0:
                stringId = R.string.DailyReportHealthScoreTitle;
                break;
            case 1:
                stringId = R.string.DailyReportHeartRateTempTitle;
                break;
            case 2:
                stringId = R.string.DailyReportSleepTitle;
                break;
            case 3:
                stringId = R.string.DailyReportMoveTitle;
                break;
            case 4:
                stringId = R.string.DailyReportDetailTitle;
                break;
        }
        if (stringId > 0)
        {
            return getResources().getString(stringId);
        }
        else
        {
            return "";
        }
    }

    /**
     * Clicks from views other than the three tabs match no case and do nothing.
     */
    private View.OnClickListener tabClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.daily_tab:
                    onDailyTabClick();
                    break;
                case R.id.week_tab:
                    onWeekTabClick();
                    break;
                case R.id.month_tab:
                    onMonthTabClick();
                    break;
            }
        }
    };

    /**
     * Selects the daily view. currentTab is set first so later code treats the state as tab 1. The
     * scroll areas are swapped, the daily tab gets the selected colour pair and the other two the
     * unselected pair, and then the health data handled by updateFiveAvgView is requested.
     */
    private void onDailyTabClick()
    {
        currentTab = 1;
        dailyScroll.setVisibility(View.VISIBLE);
        trendScroll.setVisibility(View.INVISIBLE);
        dailyTab.setTextColor(getResources().getColor(2131099844));
        dailyTab.setBackgroundColor(getResources().getColor(2131100235));
        weekTab.setTextColor(getResources().getColor(2131099687));
        weekTab.setBackgroundColor(getResources().getColor(2131099843));
        monthTab.setTextColor(getResources().getColor(2131099687));
        monthTab.setBackgroundColor(getResources().getColor(2131099843));
        loadTrailReport();
    }

    /**
     * Shows the trend area with only the week chart visible. It first redraws the chart from the
     * current week lists, which may be empty or from an earlier reply, then requests type 2 data
     * for trailStartTime. The reply refills the lists and redraws.
     */
    private void onWeekTabClick()
    {
        currentTab = 2;
        dailyScroll.setVisibility(View.INVISIBLE);
        trendScroll.setVisibility(View.VISIBLE);
        dailyTab.setTextColor(getResources().getColor(2131099687));
        dailyTab.setBackgroundColor(getResources().getColor(2131099843));
        weekTab.setTextColor(getResources().getColor(2131099844));
        weekTab.setBackgroundColor(getResources().getColor(2131100235));
        monthTab.setTextColor(getResources().getColor(2131099687));
        monthTab.setBackgroundColor(getResources().getColor(2131099843));
        dailyChart.setVisibility(View.INVISIBLE);
        weekChart.setVisibility(View.VISIBLE);
        monthChart.setVisibility(View.INVISIBLE);
        updateWeekChart();
        loadTrailReportByType(2);
    }

    /**
     * Same as onWeekTabClick, but for the month chart and a type 3 request.
     */
    private void onMonthTabClick()
    {
        currentTab = 3;
        dailyScroll.setVisibility(View.INVISIBLE);
        trendScroll.setVisibility(View.VISIBLE);
        dailyTab.setTextColor(getResources().getColor(2131099687));
        dailyTab.setBackgroundColor(getResources().getColor(2131099843));
        weekTab.setTextColor(getResources().getColor(2131099687));
        weekTab.setBackgroundColor(getResources().getColor(2131099843));
        monthTab.setTextColor(getResources().getColor(2131099844));
        monthTab.setBackgroundColor(getResources().getColor(2131100235));
        dailyChart.setVisibility(View.INVISIBLE);
        weekChart.setVisibility(View.INVISIBLE);
        monthChart.setVisibility(View.VISIBLE);
        updateMonthChart();
        loadTrailReportByType(3);
    }

    /**
     * Refreshes the week chart. If data sets already exist, their values are replaced and the
     * chart is told its data changed. Otherwise two sets are created: calories at index 0 and
     * coins at index 1, the order the selection listener's dataSetIndex test relies on.
     */
    private void updateWeekChart()
    {
        AxisBase xAxis1 = weekChart.getXAxis();
        int labelCount = DateUtils.getMonthDays(trailStartTime);
        xAxis1.setLabelCount(labelCount, false);
        xAxis1.setAxisMinimum(1f);
        xAxis1.setAxisMaximum(labelCount + 1);
        if(weekChart.getData()!=null&&weekChart.getData().getDataSetCount()>0)
        {
            // Both sets are read by index and cast. This branch assumes the chart still holds
            // exactly the two BarDataSets created in the else branch.
            BarDataSet set0 = (BarDataSet) weekChart.getData().getDataSetByIndex(0);
            BarDataSet set1 = (BarDataSet) weekChart.getData().getDataSetByIndex(1);
            set0.setValues(weekCaloriesEntries);
            set1.setValues(weekCoinsEntries);
            // Both notifications are needed: the data object recomputes its min and max, and the
            // chart recomputes its axes from them.
            weekChart.getData().notifyDataChanged();
            weekChart.notifyDataSetChanged();
        }
        else
        {
            BarDataSet set1 = new BarDataSet(weekCaloriesEntries, getResources().getString(R.string.ChartTextCalorie));//另一组需要设置的bar
            set1.setColor(getResources().getColor(R.color.chart_calorise_default_color));
            BarDataSet set2 = new BarDataSet(weekCoinsEntries, getResources().getString(R.string.DailyReportCoinData));//另一组需要设置的bar
            set2.setColor(getResources().getColor(R.color.tortavia_wt_sync_score_color));
            BarData data = new BarData(set1,set2);
            data.setValueTextSize(10f);
            data.setDrawValues(false);//不显示柱状图对应的数值
            // Two bars of 0.25, a groupSpace of 0.5 and a barSpace of 0 give a group width of 0.5
            // + 2 × 0.25 = 1.0. That matches the one-unit slots of the x axis.
            float barWidth = 0.25f;
            data.setBarWidth(barWidth);
            //设置数据
            weekChart.setData(data);
        }
        // groupBars moves each entry's x position, starting at 1, to lay the calorie and coin bars
        // side by side. It therefore runs after every value change, not only when the sets are
        // first built.
        weekChart.groupBars(1f, 0.5f, 0f); //设置柱状图组
        weekChart.invalidate();
    }

    /**
     * Same as updateWeekChart for the month lists, without touching the fixed month x range.
     */
    private void updateMonthChart()
    {
        if(monthChart.getData()!=null&&monthChart.getData().getDataSetCount()>0)
        {
            BarDataSet set0 = (BarDataSet) monthChart.getData().getDataSetByIndex(0);
            BarDataSet set1 = (BarDataSet) monthChart.getData().getDataSetByIndex(1);
            set0.setValues(monthCaloriesEntries);
            set1.setValues(monthCoinsEntries);
            monthChart.getData().notifyDataChanged();
            monthChart.notifyDataSetChanged();
        }
        else
        {
            BarDataSet set1 = new BarDataSet(monthCaloriesEntries, getResources().getString(R.string.ChartTextCalorie));//另一组需要设置的bar
            set1.setColor(getResources().getColor(R.color.chart_calorise_default_color));
            BarDataSet set2 = new BarDataSet(monthCoinsEntries, getResources().getString(R.string.DailyReportCoinData));//另一组需要设置的bar
            set2.setColor(getResources().getColor(R.color.tortavia_wt_sync_score_color));
            BarData data = new BarData(set1,set2);
            data.setValueTextSize(10f);
            data.setDrawValues(false);//不显示柱状图对应的数值
            // Two bars of 0.1 with a groupSpace of 0.8 give 0.8 + 2 × 0.1 = 1.0, so each month
            // group fills one axis unit.
            float barWidth = 0.1f;
            data.setBarWidth(barWidth);
            //设置数据
            monthChart.setData(data);
        }
        monthChart.groupBars(1f, 0.8f, 0f); //设置柱状图组
        monthChart.invalidate();
    }

    /**
     * Fills the two compare rows. Bar widths are set through updateCompareBars, value texts get
     * their units, and the labels and summary sentences are chosen by currentTab.
     */
    private void updateCompareViews()
    {
        // Distance is multiplied by 1000 and cast to int so the bar ratio keeps its two decimals.
        // Example: 2.5 becomes 2500.
        updateCompareBars(0, (int)(compareDistanceThis * 1000), (int)(compareDistanceLast * 1000));
        updateCompareBars(1, compareCaloriesThis, compareCaloriesLast);
        // In metric mode the stored value passes through convertDistance before rounding and gets
        // the kilometre unit. Otherwise the stored value is rounded directly and gets the mile
        // unit.
        if (ClingCommonUtil.isMetricUnit())
        {
            distanceValueThis.setText(DisplayUtils.roundValue(DisplayUtils.convertDistance(compareDistanceThis)) + getResources().getString(R.string.SportDisplayUnitKilometer));
            distanceValueLast.setText(DisplayUtils.roundValue(DisplayUtils.convertDistance(compareDistanceLast)) + getResources().getString(R.string.SportDisplayUnitKilometer));
        }
        else
        {
            distanceValueThis.setText(DisplayUtils.roundValue(compareDistanceThis) + getResources().getString(R.string.SportDisplayUnitMile));
            distanceValueLast.setText(DisplayUtils.roundValue(compareDistanceLast) + getResources().getString(R.string.SportDisplayUnitMile));
        }
        // Above 10000, calories are shown divided by 10000, rounded to two decimals, with a "w"
        // suffix. Example: 23456 shows as 2.35w plus the kcal unit, while exactly 10000 still
        // shows as 10000.
        if (compareCaloriesThis > 10000)
        {
            caloriesValueThis.setText(roundToTwoDecimals(compareCaloriesThis / 10000.0)+ "w" +getResources().getString(R.string.FatCellKcalUnit));
        }
        else
        {
            caloriesValueThis.setText(compareCaloriesThis+ "" +getResources().getString(R.string.FatCellKcalUnit));
        }
        if (compareCaloriesLast > 10000)
        {
            caloriesValueLast.setText(roundToTwoDecimals(compareCaloriesLast / 10000.0)+ "w" +getResources().getString(R.string.FatCellKcalUnit));
        }
        else
        {
            caloriesValueLast.setText(compareCaloriesLast+ "" +getResources().getString(R.string.FatCellKcalUnit));
        }
        // Each case fills the format strings with its period word (the day, week or month string)
        // twice. Greater, equal and smaller values each pick a different format string, and
        // calorie differences above 10000 use the divided-by-10000 form.
        switch(currentTab)
        {
            case 1:
                distanceLabel.setText(getResources().getString(R.string.TPReportCompareDistance));
                distanceUnitLabel.setText(getResources().getString(2131823985));
                caloriesLabel.setText(getResources().getString(R.string.TPReportCompareDistance));
                caloriesUnitLabel.setText(getResources().getString(2131823985));
                // The daily case passes the raw distance difference to the format string without
                // unit conversion or roundValue.
                if(compareDistanceThis > compareDistanceLast)
                {
                    compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_goal_restore_distance_imperial_more), getResources().getString(R.string.TimeReportDayText),getResources().getString(R.string.TimeReportDayText), (compareDistanceThis - compareDistanceLast)));//根据运动数据构造提示语句
                }
                else if(compareDistanceThis == compareDistanceLast)
                {
                    compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_goal_restore_distance_same), getResources().getString(R.string.TimeReportDayText),getResources().getString(R.string.TimeReportDayText)));
                    compareCaloriesThis = 400;
                    compareDistanceLast = 400;
                }
                else
                {
                    compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_walk_more_distance_imperial), getResources().getString(R.string.TimeReportDayText),getResources().getString(R.string.TimeReportDayText), (compareDistanceLast - compareDistanceThis)));//根据运动数据构造提示语句
                }
                // Example: this 15000 and last 3000 give a difference of 12000. That is above
                // 10000, so roundToTwoDecimals(1.2) goes into a separate format string.
                if (compareCaloriesThis > compareCaloriesLast)
                {
                    int burnCaloriesMoreThenLastYesterday = compareCaloriesThis - compareCaloriesLast;
                    if (burnCaloriesMoreThenLastYesterday > 10000)
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(2131824535), getResources().getString(R.string.TimeReportDayText),getResources().getString(R.string.TimeReportDayText), roundToTwoDecimals(burnCaloriesMoreThenLastYesterday/10000.0)));
                    }
                    else
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_burn_more), getResources().getString(R.string.TimeReportDayText),getResources().getString(R.string.TimeReportDayText), burnCaloriesMoreThenLastYesterday));
                    }
                }
                else if (compareCaloriesThis == compareCaloriesLast)
                {
                    caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_calories_restore_same), getResources().getString(R.string.TimeReportDayText),getResources().getString(R.string.TimeReportDayText)));
                }
                else
                {
                    int burnCaloriesMoreThenLastYesterday = compareCaloriesLast - compareCaloriesThis;
                    if (burnCaloriesMoreThenLastYesterday > 10000)
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(2131824531), getResources().getString(R.string.TimeReportDayText),getResources().getString(R.string.TimeReportDayText), roundToTwoDecimals(burnCaloriesMoreThenLastYesterday/10000.0)));
                    }
                    else
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_burn_less), getResources().getString(R.string.TimeReportDayText),getResources().getString(R.string.TimeReportDayText), burnCaloriesMoreThenLastYesterday));
                    }
                }
                break;
            // Week and month also pick the distance format string by unit system. Metric converts
            // the difference with convertDistance before rounding; imperial rounds the raw
            // difference.
            case 2:
                distanceLabel.setText(getResources().getString(R.string.TPReportCompareDistanceWeek));
                distanceUnitLabel.setText(getResources().getString(2131823026));
                caloriesLabel.setText(getResources().getString(R.string.TPReportCompareDistanceWeek));
                caloriesUnitLabel.setText(getResources().getString(2131823026));
                if(compareDistanceThis > compareDistanceLast)
                {
                    if (ClingCommonUtil.isMetricUnit())
                    {
                        compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_need_more_run), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek),  DisplayUtils.roundValue(DisplayUtils.convertDistance((compareDistanceThis - compareDistanceLast)))));//根据运动数据构造提示语句
                    }
                    else
                    {
                        compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_goal_restore_distance_imperial_more), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek),  DisplayUtils.roundValue((compareDistanceThis - compareDistanceLast))));//根据运动数据构造提示语句
                    }
                }
                else if(compareDistanceThis == compareDistanceLast)
                {
                    compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_goal_restore_distance_same), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek)));
                }
                else
                {
                    if (ClingCommonUtil.isMetricUnit())
                    {
                        compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_walk_more_distance), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek), DisplayUtils.roundValue(DisplayUtils.convertDistance((compareDistanceLast - compareDistanceThis)))));//根据运动数据构造提示语句
                    }
                    else
                    {
                        compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_walk_more_distance_imperial), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek), DisplayUtils.roundValue((compareDistanceLast - compareDistanceThis))));//根据运动数据构造提示语句
                    }
                }
                if (compareCaloriesThis > compareCaloriesLast)
                {
                    int burnCaloriesMoreThenLastYesterday = (compareCaloriesThis - compareCaloriesLast);
                    if (burnCaloriesMoreThenLastYesterday > 10000)
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(2131824535), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek), roundToTwoDecimals(burnCaloriesMoreThenLastYesterday/10000.0)));
                    }
                    else
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_burn_more), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek), burnCaloriesMoreThenLastYesterday));
                    }
                }
                else if (compareCaloriesThis == compareCaloriesLast)
                {
                    caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_calories_restore_same), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek)));
                }
                else
                {
                    int burnCaloriesMoreThenLastYesterday = (compareCaloriesLast - compareCaloriesThis);
                    if (burnCaloriesMoreThenLastYesterday > 10000)
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(2131824531), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek), roundToTwoDecimals(burnCaloriesMoreThenLastYesterday/10000.0)));
                    }
                    else
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_burn_less), getResources().getString(R.string.ChartTextWeek),getResources().getString(R.string.ChartTextWeek), burnCaloriesMoreThenLastYesterday));
                    }
                }
                break;
            // The month case reads its labels with getText instead of getString, which keeps any
            // styling stored in those string resources.
            case 3:
                distanceLabel.setText(getResources().getText(R.string.TPReportCompareDistanceYear));
                distanceUnitLabel.setText(getResources().getText(2131823027));
                caloriesLabel.setText(getResources().getText(R.string.TPReportCompareDistanceYear));
                caloriesUnitLabel.setText(getResources().getText(2131823027));
                if(compareDistanceThis > compareDistanceLast)
                {
                    if (ClingCommonUtil.isMetricUnit())
                    {
                        compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_need_more_run), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText),  DisplayUtils.roundValue(DisplayUtils.convertDistance((compareDistanceThis - compareDistanceLast)))));//根据运动数据构造提示语句
                    }
                    else
                    {
                        compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_goal_restore_distance_imperial_more), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText),  DisplayUtils.roundValue((compareDistanceThis - compareDistanceLast))));//根据运动数据构造提示语句
                    }
                }
                else if(compareDistanceThis == compareDistanceLast)
                {
                    compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_goal_restore_distance_same), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText)));
                }
                else
                {
                    if (ClingCommonUtil.isMetricUnit())
                    {
                        compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_walk_more_distance), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText), DisplayUtils.roundValue(DisplayUtils.convertDistance((compareDistanceLast - compareDistanceThis)))));//根据运动数据构造提示语句
                    }
                    else
                    {
                        compareSummaryText.setText(String.format(getResources().getString(R.string.DailyReport_walk_more_distance_imperial), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText), DisplayUtils.roundValue((compareDistanceLast - compareDistanceThis))));//根据运动数据构造提示语句
                    }
                }
                if (compareCaloriesThis > compareCaloriesLast)
                {
                    int burnCaloriesMoreThenLastYesterday = compareCaloriesThis - compareCaloriesLast;
                    if (burnCaloriesMoreThenLastYesterday > 10000)
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(2131824535), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText), roundToTwoDecimals(burnCaloriesMoreThenLastYesterday/10000.0)));
                    }
                    else
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_burn_more), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText), burnCaloriesMoreThenLastYesterday));
                    }
                }
                else if (compareCaloriesThis == compareCaloriesLast)
                {
                    caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_calories_restore_same), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText)));
                }
                else
                {
                    int burnCaloriesMoreThenLastYesterday = compareCaloriesLast - compareCaloriesThis;
                    if (burnCaloriesMoreThenLastYesterday > 10000)
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(2131824531), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText), roundToTwoDecimals(burnCaloriesMoreThenLastYesterday/10000.0)));
                    }
                    else
                    {
                        caloriesCompareText.setText(String.format(getResources().getString(R.string.DailyReport_burn_less), getResources().getString(R.string.TimeReportMonthText),getResources().getString(R.string.TimeReportMonthText), burnCaloriesMoreThenLastYesterday));
                    }
                }
                break;
        }
    }

    /**
     * Scales two values into bar widths in pixels. The larger value gets 400 and the smaller keeps
     * its ratio, worked out in steps of 1/10000. Example: this 3000 and last 1200 give last = 1200
     * × 10000 / 3000 = 4000, then this = 400 and last = 4000 × 400 / 10000 = 160.
     */
    private void updateCompareBars(int type, int compareThis, int compareLast)
    {
        LogUtil.logInfo(TAG, "compare type input = "+type+", compareThis = "+compareThis+" , compareLast = "+compareLast);
        int barMax = 400;
        if (compareThis > compareLast)
        {
            // The cast to long keeps compareLast × 10000 from overflowing int before the division.
            compareLast = (int) ((long) compareLast * 10000 / compareThis);
            compareThis = barMax;
            compareLast = compareLast * compareThis / 10000;
        }
        else if (compareThis == compareLast)
        {
            compareLast = barMax;
            compareThis = barMax;
        }
        else
        {
            compareThis = (int) ((long) compareThis * 10000 / compareLast);
            compareLast = barMax;
            compareThis = compareThis * compareLast / 10000;
        }
        LogUtil.logInfo(TAG, "compare type = "+type+", compareThis = "+compareThis+" , compareLast = "+compareLast);
        ConstraintLayout.LayoutParams distanceBarParams = (ConstraintLayout.LayoutParams)distanceBar.getLayoutParams();
        ConstraintLayout.LayoutParams distanceBarLastParams = (ConstraintLayout.LayoutParams)distanceBarLast.getLayoutParams();
        ConstraintLayout.LayoutParams caloriesBarParams = (ConstraintLayout.LayoutParams)caloriesBar.getLayoutParams();
        ConstraintLayout.LayoutParams caloriesBarLastParams = (ConstraintLayout.LayoutParams)caloriesBarLast.getLayoutParams();
        // Type 0 sets only the distance bars and type 1 only the calorie bars; any other type
        // changes no width. Setting the params again is what makes the new width take effect.
        if (type == 0)
        {
            distanceBarParams.width = compareThis;
            distanceBarLastParams.width = compareLast;
            distanceBar.setLayoutParams(distanceBarParams);
            distanceBarLast.setLayoutParams(distanceBarLastParams);
        }
        if (type == 1)
        {
            caloriesBarParams.width = compareThis;
            caloriesBarLastParams.width = compareLast;
            caloriesBar.setLayoutParams(caloriesBarParams);
            caloriesBarLast.setLayoutParams(caloriesBarLastParams);
        }
    }

    /**
     * Rounds half-up to two decimals with a BigDecimal built from the double's exact binary value.
     * Example: 2.3456 gives 2.35, but 1.005 is stored just below 1.005 and gives 1.0.
     */
    private double roundToTwoDecimals(double valueInput)
    {
        return new BigDecimal(valueInput).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * One listener serves every request made here. View changes are posted with runOnUiThread.
     */
    private ResponseListener reportCallback = new ResponseListener() {
        @Override
        public boolean onResponse(final ServerRequest request, HashMap result) {
            // The progress indicator is dismissed first for every reply, whatever its URL.
            dismissProgressAsync();

            // Replies are told apart by a substring of the request URL. A reply matching neither
            // substring changes nothing but still returns true.
            if (request.url.contains("data/stats/trail")) {
                if (result != null) {
                    LogUtil.logInfo(TAG, "trail : " + result.toString());
                    final Gson gson = new Gson();
                    // The result map is wrapped in a JSONObject so the data field can be read as a
                    // string. A missing data key throws JSONException, which is only printed, and
                    // no view changes.
                    JSONObject results = new JSONObject(result);
                    try {
                        final String data = results.getString("data");
                        LogUtil.logInfo(TAG, " trail : data : " + data);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing runs inside the UI runnable. A null bean or zero days
                                // shows the empty layout and leaves the earlier values on screen.
                                TrailReportBean trailReportBean = gson.fromJson(data, TrailReportBean.class);
                                LogUtil.logInfo(TAG, "trailReportBean : " + trailReportBean);
                                if (trailReportBean != null && trailReportBean.getDays() > 0)
                                {
                                    emptyLayout.setVisibility(View.INVISIBLE);
                                    updateTrailReportView(trailReportBean);
                                }
                                else
                                {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (request.url.contains("data/health/five")) {
                if (result != null) {
                    // data must be a Map. The record built from it is saved to the database on the
                    // callback's thread before the view update is posted.
                    Map dataMap = (Map) result.get("data");
                    final DailyHealthRecord record = new DailyHealthRecord(dataMap);
                    LogUtil.logInfo(TAG, "trailFiveAvgBean : " + record);
                    DatabaseHelper.getInstance().saveHealthIndexDetail(record);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateFiveAvgView(record);
                        }
                    });
                }
            }
            return true;
        }


        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {

            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String result) {

        }

        @Override
        public void onFileDownloadResponse(final ServerRequest request, final Object result) {
            if (request != null && request.url != null) {
                LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", request.url);

                // Download replies carrying a URL are handed to createImageView together with
                // their payload.
                createImageView(request.url, result);
            }
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object result) {

        }
    };

    /**
     * Applies a trail reply in this order: summary numbers, chart entries, type totals, compare
     * rows, then best items. The type-total map built from classifiedDatas gives the best items
     * their calories, so the classified step must come first.
     */
    private void updateTrailReportView(TrailReportBean trailReportBean)
    {
        LogUtil.logInfo(TAG, "trail :  updateData : trailReportBean : "+trailReportBean);
        daysText.setText(String.valueOf(trailReportBean.getDays()));
        timesText.setText(String.valueOf(trailReportBean.getTimes()));

        int calories = trailReportBean.getCalories();
        // Same "w" form as the compare rows. Example: 12500 shows as 1.25w and 10000 as 10000;
        // coins below follow the same rule.
        if (calories > 10000)
        {
            caloriesText.setText(roundToTwoDecimals(calories/10000.0) +"w");
        }
        else
        {
            caloriesText.setText(String.valueOf(trailReportBean.getCalories()));
        }

        int coins = trailReportBean.getCoins();
        if (coins > 10000)
        {
            coinsText.setText(roundToTwoDecimals(coins/10000.0) +"w");
        }
        else
        {
            coinsText.setText(String.valueOf(trailReportBean.getCoins()));
        }

        // All four lists are emptied on each reply, so the tab that was not requested loses its
        // entries too. Only the pair for currentTab gets values below.
        weekCaloriesEntries.clear();
        weekCoinsEntries.clear();
        monthCaloriesEntries.clear();
        monthCoinsEntries.clear();
        // Week lists get one zero entry per getMonthDays slot. Month lists get one per iteration
        // up to 12, so they reach 12 only when labelCount is at least 12. Example: 30 gives week
        // lists of 30 and month lists of 12.
        int lableCount = DateUtils.getMonthDays(trailStartTime);
        for (int i = 0 ; i < lableCount; i++)
        {
            if (i < 12)
            {
                weekCaloriesEntries.add(new BarEntry(0f, 0f));
                weekCoinsEntries.add(new BarEntry(0f, 0f));
                monthCaloriesEntries.add(new BarEntry(0f, 0f));
                monthCoinsEntries.add(new BarEntry(0f, 0f));
            }
            else
            {
                weekCaloriesEntries.add(new BarEntry( 0f, 0f));
                weekCoinsEntries.add(new BarEntry( 0f, 0f));
            }
        }
        // Each item's num is a 1-based slot. The zero entry at num - 1 is removed and a real entry
        // with x = num is inserted in its place, so both lists keep their length. num must lie
        // between 1 and the list size. Example: num 3 on the week tab replaces index 2 with (3,
        // calories).
        ArrayList<TrailReportBean.Every> everyList = trailReportBean.getEvery();
        if (everyList != null && everyList.size() > 0)
        {
            for (TrailReportBean.Every every : everyList)
            {
                // On the daily tab (currentTab 1) no case matches, so the lists keep only their
                // zero entries.
                switch(currentTab)
                {
                    case 2:
                        weekCaloriesEntries.remove(every.getNum() - 1);
                        weekCoinsEntries.remove(every.getNum() - 1);
                        weekCaloriesEntries.add(every.getNum() - 1, new BarEntry( (float)every.getNum(),(float) every.getCalories()));
                        weekCoinsEntries.add(every.getNum() - 1, new BarEntry( (float)every.getNum(), (float)every.getCoins()));
                        break;
                    case 3:
                        monthCaloriesEntries.remove(every.getNum() - 1);
                        monthCoinsEntries.remove(every.getNum() - 1);
                        monthCaloriesEntries.add(every.getNum() - 1, new BarEntry( (float)every.getNum(), (float)every.getCalories() ));
                        monthCoinsEntries.add(every.getNum() - 1, new BarEntry( (float)every.getNum(), (float)every.getCoins() ));
                        break;
                }

            }
            // Both charts redraw only when the reply has at least one item; otherwise they keep
            // what they last drew.
            updateWeekChart();
            updateMonthChart();
        }
        //update classified data list view
        classifiedDatas.clear();
        ArrayList<TrailReportBean.TypeTotalItem> typeTotalList = trailReportBean.getType_total();
        LogUtil.logInfo(TAG, "trail : classifiedDatas : "+typeTotalList);
        if (typeTotalList != null)
        {
            Collections.sort(typeTotalList, new Comparator<TrailReportBean.TypeTotalItem>() {
                @Override
                public int compare(TrailReportBean.TypeTotalItem lhs, TrailReportBean.TypeTotalItem rhs) {
                    // Sorts by calories, highest first, before the list reaches the adapter and
                    // the type-total map.
                    return rhs.getCalories() >= lhs.getCalories() ? 1 : -1;
                }
            });
            classifiedDatas.addAll(typeTotalList);
            classifiedAdapter.notifyDataSetChanged();
        }

        //update compare data
        compareDistanceThis = trailReportBean.getCompare_distance().getThis_data();
        compareDistanceLast = trailReportBean.getCompare_distance().getLast_data();
        compareCaloriesThis = trailReportBean.getCompare_calories().getThis_data();
        compareCaloriesLast = trailReportBean.getCompare_calories().getLast_data();
        compareDistanceThis = roundToTwoDecimals(compareDistanceThis/1000.0);
        compareDistanceLast = roundToTwoDecimals(compareDistanceLast/1000.0);
        LogUtil.logInfo(TAG, "trail : compareDisThisValue = " + compareDistanceThis
                + ", compareDisLastValue = " + compareDistanceLast
                + ", compareCalThisValue = " + compareCaloriesThis
                + ", compareCalLastValue = " + compareCaloriesLast);
        updateCompareViews();
        //update peronsal data.
        HashMap trailCalories = new HashMap();
        if (classifiedDatas != null)
        {
            Iterator iter = classifiedDatas.iterator();
            while(iter.hasNext())
            {
                TrailReportBean.TypeTotalItem totalItem = (TrailReportBean.TypeTotalItem)iter.next();
                trailCalories.put(totalItem.getType(), totalItem);
            }
        }
        LogUtil.logInfo(TAG, "trail : classifiedMapData : "+trailCalories);
        personalAdapter.setClassifiedMapData(trailCalories);
        personalAdapter.notifyDataSetChanged();
        //update pronsal datas
        personalDatas.clear();
        // Best items are gathered in a fixed order: the run list, the single swim item, the
        // cycling list, then the fitness list. Any category that is null is skipped.
        if (trailReportBean.getType_best() != null)
        {
            //run
            if (trailReportBean.getType_best().getRun() != null)
            {
                ArrayList<TrailReportBean.TypeBestItem> runBestList = trailReportBean.getType_best().getRunList(trailReportBean.getType_best().getRun());
                personalDatas.addAll(runBestList);
            }
            //swim
            if (trailReportBean.getType_best().getSwim() != null)
            {
                personalDatas.add(trailReportBean.getType_best().getSwim());
            }
            //cycling
            if (trailReportBean.getType_best().getCycling() != null)
            {
                ArrayList<TrailReportBean.TypeBestItem> cyclingBestList = trailReportBean.getType_best().getCyclingList(trailReportBean.getType_best().getCycling());
                personalDatas.addAll(cyclingBestList);
            }
            //fitness
            if (trailReportBean.getType_best().getFitness() != null)
            {
                ArrayList<TrailReportBean.TypeBestItem> fitnessBestList = trailReportBean.getType_best().getFitnessList(trailReportBean.getType_best().getFitness());
                personalDatas.addAll(fitnessBestList);
            }
            //the data should be sorted with calories

            int listSize = personalDatas.size();
            // With more than one item, each item takes its calories from the type total whose type
            // equals its sport type. Items without a matching total keep their own calories. The
            // list is then sorted by calories, highest first.
            if (listSize > 1)
            {
                for (int i = 0; i < listSize; i++)
                {
                    TrailReportBean.TypeBestItem bestItem = (TrailReportBean.TypeBestItem)personalDatas.get(i);
                    TrailReportBean.TypeTotalItem totalItem = (TrailReportBean.TypeTotalItem)trailCalories.get(bestItem.getSportType());
                    if (totalItem != null)
                    {
                        bestItem.setCalories(totalItem.getCalories());
                    }
                }
                Collections.sort(personalDatas, new Comparator<TrailReportBean.TypeBestItem>() {
                    @Override
                    public int compare(TrailReportBean.TypeBestItem lhs, TrailReportBean.TypeBestItem rhs) {
                        return rhs.getCalories() > lhs.getCalories() ? 1 : -1;
                    }
                });
            }

            // Snapshot taken after sorting, which prepareWeekShare uses to restore personalDatas.
            // If getType_best is null this block is skipped, so personalDatas stays empty and the
            // copy keeps its previous contents.
            personalDatasCopy.clear();
            personalDatasCopy.addAll(personalDatas);
            LogUtil.logInfo(TAG, "trail : personalDatas : "+ personalDatas);
            personalAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the progress indicator and, 500 ms later on the inherited handler, sends the daily
     * health request. The reply's dismissProgressAsync hides the indicator again.
     */
    private void loadTrailReport() {
        showDefaultProgress();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                networkRequester.requestTrailFiveAvg(userId, reportCallback);
            }
        }, 500L);
    }

    /**
     * Same as loadTrailReport for trend data, with a 100 ms delay. type is 2 or 3 from the tab
     * handlers, and trailStartTime marks the period start.
     */
    private void loadTrailReportByType(final int type)
    {
        showDefaultProgress();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                networkRequester.requestTrailReport(userId, trailStartTime, type, reportCallback);
            }
        }, 100L);
    }

    /**
     * Hands the daily record to each score view. Every view except the overall score view also
     * gets trailStartTime.
     */
    private void updateFiveAvgView(DailyHealthRecord record)
    {
        scoreView.bindData(record);
        hrTempView.updateScore(record, trailStartTime);
        sleepView.bindSleepData(record, trailStartTime);
        stepCalView.bindData(record, trailStartTime);
        stepCalDetailView.bindData(record, trailStartTime);
    }

    /**
     * Builds the trend share bitmaps in two passes. First the personal list is hidden, the summary
     * background set and the loading layout shown, then the first 24 children of weekCaptureLayout
     * are captured as the main image. Next the list is shown, trimmed to five items if longer, and
     * all but the last two children are captured as the thumbnail.
     */
    private void prepareWeekShare()
    {
        personalTitle.setVisibility(View.INVISIBLE);
        personalRecycler.setVisibility(View.INVISIBLE);
        summaryLayout.setBackgroundColor(getResources().getColor(R.color.tortavia_main_orange));
        shareHintView.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // post lets the visibility changes above take effect before the capture reads child
        // heights and draws.
        loadingLayout.post(new Runnable() {
            @Override
            public void run() {
                // If weekCaptureLayout has fewer than 24 children, captureLayout returns null and
                // the main image stays null.
                DeviceState.getInstance().avatarBitmap = captureLayout(weekCaptureLayout, 24,  false);
                //show all personal items list
                personalTitle.setVisibility(View.VISIBLE);
                personalRecycler.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                personalLayout.setVisibility(View.VISIBLE);
                // When the adapter holds more than five items, the title changes and the first
                // five items of personalDatas are passed to updateData. The thumbnail then shows
                // at most five rows.
                if(personalAdapter.getItemCount() > 5) {
                    personalTitle.setText(getResources().getString(R.string.DailyReport_classify_best));
                    ArrayList<TrailReportBean.TypeBestItem> personalList = new ArrayList<>(5);
                    for(int i = 0; i < 5;i++){
                        personalList.add((TrailReportBean.TypeBestItem)personalDatas.get(i));
                    }
                    personalAdapter.updateData(personalList);
                }
                personalLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Using getChildCount() - 2 leaves the last two children out of the height
                        // sum. On a trend tab the thumbnail height is then reduced by a further
                        // 120 px.
                        DeviceState.getInstance().thumbnailBitmap = captureLayout(weekCaptureLayout, weekCaptureLayout.getChildCount() - 2, true);
                        personalLayout.setVisibility(View.INVISIBLE);
                        // Refills personalDatas from the snapshot taken in updateTrailReportView,
                        // then restores the background and the share hint.
                        personalDatas.clear();
                        personalDatas.addAll(personalDatasCopy);
                        personalAdapter.notifyDataSetChanged();
                        summaryLayout.setBackgroundColor(getResources().getColor(2131100235));
                        shareHintView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Clears old bitmaps, then captures either the daily layout (tab 1) or the trend layout (tabs
     * 2 and 3). For the daily tab, the main image is taken with the views' detail parts hidden and
     * the share container shown. The thumbnail is taken after those parts are shown again. Each
     * capture waits for a post so the change is drawn first.
     */
    private void prepareShare()
    {
        DeviceState.getInstance().avatarBitmap = null;
        DeviceState.getInstance().thumbnailBitmap = null;
        if (currentTab == 1)
        {
            hrTempView.setRlDataPartVisiblity(false);
            sleepView.setRlaySleepVisiblity(false);
            stepCalView.setShareDataVisiblity(false);
            stepCalDetailView.setShareDataVisiblity(false);
            shareContainer.setVisibility(View.VISIBLE);
            scoreView.post(new Runnable() {
                @Override
                public void run() {
                    // Both daily captures use the first five children of monthCaptureLayout plus
                    // 450 px, because currentTab is 1. Example: child heights summing to 1500 give
                    // a 1950 px bitmap.
                    DeviceState.getInstance().avatarBitmap = captureLayout(monthCaptureLayout, 5, false);
                    hrTempView.setRlDataPartVisiblity(true);
                    sleepView.setRlaySleepVisiblity(true);
                    stepCalView.setShareDataVisiblity(true);
                    stepCalDetailView.setShareDataVisiblity(true);
                    shareContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            DeviceState.getInstance().thumbnailBitmap = captureLayout(monthCaptureLayout, 5, true);
                            shareContainer.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
        }
         else
        {
            prepareWeekShare();
        }
    }

    /**
     * Draws a layout into an RGB_565 bitmap as wide as the layout and as tall as its first
     * childCount children plus an offset. The offset is +450 on the daily tab, +155 for a trend
     * main image and -120 for a trend thumbnail. Returns null for a null or childless layout, or
     * when the layout has fewer children than childCount.
     */
    private Bitmap captureLayout(ConstraintLayout layout,  int childCount, boolean thumbnail) {
        Bitmap b = null;
        if (layout == null || layout.getChildCount() == 0) {
            return b;
        }
        int bmHeight = 0;
        int measureChildCount = layout.getChildCount();
        LogUtil.logInfo(TAG, "ChildCount : " + measureChildCount);
        // Example, trend thumbnail: child heights 400, 300 and 500 sum to 1200, giving 1200 - 120
        // = 1080.
        if (measureChildCount >= childCount) {
            for (int i = 0; i < childCount; i++) {
                bmHeight += layout.getChildAt(i).getHeight();
            }
            if (currentTab == 1) {
                bmHeight = bmHeight + 450;
            } else {
                if (thumbnail) {
                    bmHeight = bmHeight - 120;
                } else {
                    bmHeight = bmHeight + 155;
                }
            }
            int width = layout.getWidth();
            // createBitmap throws IllegalArgumentException if the width or height is not positive.
            // That happens before layout, or when the summed height plus its offset is 0 or less.
            b = Bitmap.createBitmap(width, bmHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(b);
            // draw paints the whole layout from its top. Anything below bmHeight is cut off, which
            // is what limits the image to the chosen children.
            layout.draw(canvas);
        }
        return b;
    }

    /**
     * Back from the share screen. On a trend tab the personal title is reset and the report for
     * currentTab (2 or 3) is reloaded without showing progress, which refills the lists trimmed
     * during sharing. The request and result codes are not checked, and the daily tab is not
     * reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logInfo(TAG, "onActivityResult is in");
        if (currentTab == 2 || currentTab == 3)
        {
            personalTitle.setText(getResources().getString(R.string.DailyReport_treasure_icon));
            networkRequester.requestTrailReport(userId, trailStartTime, currentTab, reportCallback);
        }
    }

    /**
     * Dismisses any progress indicator still showing when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressAsync();
    }

    /**
     * Does nothing here. Data reloads only through the tabs and onActivityResult.
     */
    @Override
    protected void onRefresh() {

    }
}
