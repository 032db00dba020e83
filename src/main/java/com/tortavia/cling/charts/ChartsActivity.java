/*
 * Shows history charts for one activity type over a day, week, month or year, swapping between the
 * layout's chart view, a summary chart and a sleep curve that are created on demand. The activity
 * buttons, the time-type tabs and the date picker change mActivityType, mTimeType and
 * mTimeSelected, then call refreshData, which redraws on the UI thread and can start a network
 * check. fetchTodayStats loads missing minute data for the selected day and the day before, and
 * requestChartData redraws and fetches the year's day totals when the stored ones are stale.
 * Network responses come back through networkCallback, which picks the next step from the request
 * URL. onResume rebuilds and binds the activity buttons each time the screen returns.
 */
package com.tortavia.cling.charts;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DailyGoalCache;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingChartView;
import com.tortavia.cling.baseview.DatePickerFragment;
import com.tortavia.cling.util.baseactivity.ClingGestureActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import cling.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;

/**
 * onFling is overridden so that swipes starting on a chart are not passed to the base gesture
 * handling.
 */
public class ChartsActivity extends ClingGestureActivity {
  protected static final String TAG = ChartsActivity.class.getSimpleName();

  /**
   * The value also chooses which chart refreshChart builds and, through getColorByIndexE, the
   * highlight color of the time tabs; it is first read from the "sportType" intent extra.
   */
  public int mActivityType = 0;        // 活动类型 0：步行，1：骑行.....
  // 15: Summary

  public int mTimeType = 0;                // 0：日，1：周，2：月

  /**
   * Held in seconds; onCreate and the date picker both store the start of a day here, never a time
   * inside a day.
   */
  public long mTimeSelected = DateUtils.getNowSeconds();
  // 选中的时间

  public int mTempType = 0;            // 0:体温,  1:体表温度

  /**
   * chartView comes from the layout and is only hidden or shown; sleepChart and sportChart are
   * built in refreshChart, and each is removed and set to null on every refresh, so at most one of
   * them is in chartContainer.
   */
  ClingChartView chartView = null;
  RelativeLayout chartContainer = null;
  SleepBezierView sleepChart = null;
  SportChartV2BPView sportChart = null;

  /**
   * Holds ActivityButton entries in the order loadActivityButtons adds them; that order is also
   * the order of the highlight loop in the click listener.
   */
  private List activityButtons;

  /**
   * Highlights the pressed button and greys every other listed button; the chart reloads only when
   * the activity type really changes, and refreshData(false) skips the network check.
   */
  private View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (activityButtons != null && activityButtons.size() > 0) {
        boolean needReload = false;
        for (Iterator iter = activityButtons.iterator(); iter.hasNext(); ) {
          ActivityButton b = (ActivityButton) iter.next();
          View buttonView = findViewById(b.viewId);
          // The clicked view is matched by comparing it with the view found for each button id, so
          // a view that is not in the list greys all buttons and changes nothing else.
          if (v.equals(buttonView)) {
            buttonView.setBackgroundResource(b.highlightBackground);
            if (mActivityType != b.activityType) {
              mActivityType = b.activityType;
              needReload = true;
            }
          } else {
            buttonView.setBackgroundResource(b.greyBackground);
          }
        }
        if (needReload) {
          ((TextView) findViewById(R.id.txt_chart_name)).setText(getActivityNameWithIndex(mActivityType));
          highlightTimeType();
          LogUtil.logInfo(TAG, "pp1");
          refreshData(false);
        }
      }
    }
  };

  /**
   * monthOfYear is zero-based as Calendar expects, so c.set takes it unchanged; the picked date is
   * turned into day-begin seconds before any comparison.
   */
  private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      LogUtil.logInfo(TAG, "select year:" + year + ";month:" + (monthOfYear + 1) + ";day:" + dayOfMonth);
      Calendar c = Calendar.getInstance();
      c.set(year, monthOfYear, dayOfMonth);
      long selectDayTime = DateUtils.getDayBeginSeconds(c.getTimeInMillis() / 1000L);
      // Dates at or before the fixed lower bound and dates after now are ignored, as is picking
      // the day already shown.
      if (selectDayTime > 1388505600L && selectDayTime <= DateUtils.getNowSeconds()) {
        if (mTimeSelected != selectDayTime) {
          mTimeSelected = selectDayTime;
          pendingReload = false;
          // Rewrites the date label for the new day; the click listener is bound again as well.
          setupDateSelector();

          // Week, month and year views go straight to requestChartData; day views (0, and 4 for
          // sleep) use refreshData(true), which also checks the minute data of the new day.
          if (mTimeType != 0 && mTimeType != 4) {
            LogUtil.logInfo(TAG, "qq1");
            requestChartData();
          } else {
            LogUtil.logInfo(TAG, "pp2");
            refreshData(true);
          }
        }
      }
    }
  };

  /**
   * Each tab is compared with the clicked view; a view that matches no tab keeps the current type,
   * so no reload happens.
   */
  private View.OnClickListener timeTypeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int newType = mTimeType;
      if (v.equals((TextView) findViewById(R.id.txt_history_day))) {
        newType = 0;
      }
      if (v.equals((TextView) findViewById(R.id.txt_history_week))) {
        newType = 1;
      }
      if (v.equals((TextView) findViewById(R.id.txt_history_month))) {
        newType = 2;
      }
      if (v.equals((TextView) findViewById(R.id.txt_history_year))) {
        newType = 3;
      }
      if (newType != mTimeType) {
        mTimeType = newType;
        LogUtil.logInfo(TAG, "mTimeType: %d && mActivityType: %d", mTimeType, mActivityType);
        highlightTimeType();
        LogUtil.logInfo(TAG, "pp3");
        refreshData(true);
      }
    }
  };

  /**
   * End of the last year-totals request, capped at now by fetchSportData; refreshData stores it
   * through saveAnnualDayTotal, and it stays 0 until the first such request.
   */
  private long queryEndTime = 0;
  private boolean pendingReload = false;

  /**
   * Every structured response and every failure dismisses the progress dialog first; the response
   * then picks the next step from the request URL prefix and always returns false.
   */
  protected ResponseListener networkCallback = new ResponseListener() {
    @Override
    public void onResponse(ServerRequest sr, String result) {
    }

    @Override
    public boolean onResponse(ServerRequest sr, HashMap rzm) {
      dismissProgressAsync();

      // Both spellings of the stats path are matched, and either one leads to requestChartData.
      if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2?")
          || sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2?")) {
        LogUtil.logInfo(TAG, "qq4");
        requestChartData();
      } else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
        // Week and month views first check whether the cached goals cover the period; other views
        // just redraw.
        if (mTimeType == 2 || mTimeType == 1) {
          loadCachedOrFetchSleep();
        } else {
          LogUtil.logInfo(TAG, "pp7");
          refreshData(false);
        }
      } else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getgoal?")) {
        LogUtil.logInfo(TAG, "pp8");
        refreshData(false);
      }
      return false;
    }

    @Override
    public void onFileDownloadResponse(ServerRequest sr, Object result) {
    }

    @Override
    public boolean onSimpleResponse(ServerRequest sr, HttpResponse result) {
      return false;
    }

    @Override
    public void onNetworkFailed(ServerRequest sr, Object errorResponse) {
      dismissProgressAsync();
      showErrorMessage(errorResponse);
    }
  };

  /**
   * The label is built with Locale.US as the format locale; the picker fragment gets the current
   * day and the shared dateSetListener, so a pick goes through the checks there.
   */
  private void setupDateSelector() {
    TextView tv = (TextView) findViewById(R.id.txt_time_selected);
    tv.setText(String.format(Locale.US, "%s %s",
        TimeFormat.formatMonthDay(mTimeSelected),
        TimeFormat.getWeekdayText(mTimeSelected)));
    tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerFragment dateDialog = new DatePickerFragment();
        dateDialog.selectedTime = mTimeSelected;
        dateDialog.dateSetListener = dateSetListener;
        dateDialog.show(getFragmentManager(), "sport charts datepicker");
      }
    });
  }

  /**
   * Reuses the list by clearing it, so calling this on each resume never leaves duplicates.
   */
  private void loadActivityButtons() {
    if (activityButtons == null) {
      activityButtons = new ArrayList<ActivityButton>();
    } else {
      activityButtons.clear();
    }

    // Walking, cycling and summary are added only when their features are enabled, and their
    // buttons are hidden otherwise; sleeping, wakefulness, stair and run are always added.
    if (DisplayUtils.isWalkingEnabled()) {
      Button bWalking = (Button) findViewById(R.id.btn_walking);
      bWalking.setVisibility(View.VISIBLE);
      ActivityButton button = new ActivityButton(0, R.id.btn_walking,
          R.drawable.clng_button_walking_grey_bg, R.drawable.clng_button_walking_highlight_bg);
      activityButtons.add(button);
    } else {
      Button bWalking = (Button) findViewById(R.id.btn_walking);
      bWalking.setVisibility(View.GONE);
    }

    if (DisplayUtils.isCyclingEnabled()) {
      Button bCycling = (Button) findViewById(R.id.btn_cycling);
      bCycling.setVisibility(View.VISIBLE);
      ActivityButton button = new ActivityButton(1, R.id.btn_cycling,
          R.drawable.clng_button_cycling_grey_bg, R.drawable.clng_button_cycling_highlight_bg);
      activityButtons.add(button);
    } else {
      Button bCycling = (Button) findViewById(R.id.btn_cycling);
      bCycling.setVisibility(View.GONE);
    }

    ActivityButton button;
    button = new ActivityButton(2, R.id.btn_sleeping,
        R.drawable.clng_button_sleeping_grey_bg, R.drawable.clng_button_sleeping_btmleft_bg);
    activityButtons.add(button);
    button = new ActivityButton(3, R.id.btn_wakefulness,
        R.drawable.clng_button_wakeness_grey_bg, R.drawable.clng_button_wakefulness_highlight_bg);
    activityButtons.add(button);
    button = new ActivityButton(4, R.id.btn_stair, R.drawable.clng_button_stair_grey_bg, R.drawable.clng_button_stair_activity_bg);
    activityButtons.add(button);
    button = new ActivityButton(5, R.id.btn_run, R.drawable.clng_button_run_grey_bg, R.drawable.clng_button_run_highlight_bg);
    activityButtons.add(button);

    Button bSummary = (Button) findViewById(R.id.btn_summary);
    // The summary button (type 15) appears when any one of the summary, blood pressure,
    // temperature or heart rate charts is available.
    if (DisplayUtils.hasSummaryChart() || DisplayUtils.hasBloodPressureChart()
        || DisplayUtils.hasTemperatureChart() || DisplayUtils.hasHeartRateChart()) {
      bSummary.setVisibility(View.VISIBLE);
      button = new ActivityButton(15, R.id.btn_summary,
          R.drawable.clng_button_summary_grey_bg, R.drawable.clng_button_summary_highlight_bg);
      activityButtons.add(button);
    } else {
      bSummary.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onNetworkReady() {
    fetchTodayStats();
  }

  /**
   * Any index not in the switch falls back to the walking name, because name starts as that
   * string.
   */
  public String getActivityNameWithIndex(int index) {
    String name = getString(R.string.walk);
    switch (index) {
      case 0:
        name = getString(R.string.walk);
        break;
      case 1:
        name = getString(R.string.ride);
        break;
      case 2:
        name = getString(R.string.sleep);
        break;
      case 3:
        name = getString(R.string.sleep_awake);
        break;
      case 4:
        name = getString(R.string.sport_stair);
        break;
      case 5:
        name = getString(R.string.run);
        break;
      case 15:
        name = getString(R.string.sport_summary);
        break;
      default:
        break;
    }

    return name;
  }

  /**
   * Updates the inherited screen size fields and the shared DeviceState metrics so that later
   * layout code sees the new orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
    screenDensityDpi = displayMetrics.densityDpi;
    screenDensity = displayMetrics.density;
    DeviceState.getInstance().displayMetrics = displayMetrics;

    LogUtil.logInfo(TAG, "width=%d height=%d", screenWidth, screenHeight);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(TAG);

    mActivityType = getIntent().getIntExtra("sportType", 0);
    // Without a "daytime" extra the current time is used; it is then cut to the start of that day.
    long lastTime = getIntent().getLongExtra("daytime", mTimeSelected);
    mTempType = getIntent().getIntExtra("temptype", 0);
    mTimeSelected = DateUtils.getDayBeginSeconds(lastTime);

    needsNetwork = true;

    setContentView(R.layout.fragment_sport_charts);
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleBackKey();
      }
    });

    setupDateSelector();
    ((TextView) findViewById(R.id.txt_chart_name)).setText(getActivityNameWithIndex(mActivityType));

    // This runs before updateChartRange may change mTimeType to 4; both values highlight the day
    // tab, so the tabs stay correct.
    highlightTimeType();

    chartView = (ClingChartView) findViewById(R.id.chartView);
    chartContainer = (RelativeLayout) findViewById(R.id.chartContainer);
    chartView.setDayTime(mTimeSelected);
    updateChartRange();
    chartView.setTouchEnabled(true);
    chartView.setValuesVisible(true);
    chartView.setXLabelLayoutVisible(true);
    chartView.setLabelsEnabled(true);
    chartView.setChartLayoutTopMargin(DisplayUtils.dpToPx(40));
    chartView.setFlagViewTopMargin(DisplayUtils.dpToPx(5));
    chartView.setYRange(DisplayUtils.dpToPx(30), DisplayUtils.dpToPx(30));
    chartView.setGoalEnabled(false);
    // A mTempType of 0 means body temperature and any other value means skin temperature, as the
    // field comment states, and this sets the chart's temperature mode.
    if (mTempType == 0) {
      chartView.setTempBody(false);
    } else {
      chartView.setTempBody(true);
    }

    chartView.refresh();

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        chartView.refreshFlagPosition();
      }
    }, 500);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2,
                         float velocityX, float velocityY)
  {
    // Swipes that begin inside chartView or sportChart return false, so the base class never
    // handles them.
    if (isTouchInView((int) e1.getX(), (int) e1.getY(), chartView))
    {
      return false;
    } else if (isTouchInView((int) e1.getX(), (int) e1.getY(), sportChart)) {
      return false;
    }

    return super.onFling(e1, e2, velocityX, velocityY);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The button list is rebuilt on every resume, so changes to the enabled features show up when
    // the screen returns.
    loadActivityButtons();
    bindActivityButtons();
  }

  /**
   * By default the range is one day from mTimeSelected; for example a day start T gives T to
   * T+86400.
   */
  private void updateChartRange() {
    if (chartView != null) {
      long time1 = mTimeSelected;
      long time2 = mTimeSelected + 86400L;
      if (mActivityType == 15) {
        chartView.setValuesVisible(true);
        chartView.setChartType(0, mTimeType);
      } else {
        boolean enableSleep = true;
        if (mActivityType == 2) {
          // The day view of sleep uses a window from 12 h before to 12 h after the selected
          // midnight, narrowed by clampToRange, and mTimeType is switched to 4 with values hidden.
          // For example T gives a window from T-43200 to T+43200 before the narrowing.
          if (mTimeType == 0 || mTimeType == 4) {
            time1 = ClingCommonUtil.clampToRange(mTimeSelected - 12 * 3600, mTimeSelected + 12 * 3600, true, 10);
            time2 = ClingCommonUtil.clampToRange(mTimeSelected - 12 * 3600, mTimeSelected + 12 * 3600, false, 10);
            mTimeType = 4;
            enableSleep = false;
          }
        } else {
          // Type 4 only makes sense for sleep, so any other activity goes back to the plain day
          // type.
          if (mTimeType == 4) {
            mTimeType = 0;
          }
        }
        chartView.setValuesVisible(enableSleep);
        chartView.setChartType(mActivityType, mTimeType);
      }

      chartView.setTimeRange(time1, time2);
    }
  }

  /**
   * Links an activity type to its button view id and its grey and highlighted background
   * drawables.
   */
  private class ActivityButton {
    public ActivityButton(int actType, int resViewId, int greyImgRes, int highlightImgRes) {
      activityType = actType;
      viewId = resViewId;
      greyBackground = greyImgRes;
      highlightBackground = highlightImgRes;
    }

    int activityType;
    int viewId;
    int greyBackground;
    int highlightBackground;

    @Override
    public String toString() {
      return String.format(Locale.US, "type:%d, vRes:%x, grey:%x, high:%x",
          activityType, viewId, greyBackground, highlightBackground);
    }
  }

  /**
   * Runs on the UI thread so network callbacks can call it. A true argument also calls
   * fetchTodayStats, whose paths only ever call refreshData(false), so one pick causes at most one
   * extra round.
   */
  private void refreshData(boolean needCheckUpdate) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Stores queryEndTime before redrawing, and this happens on every refresh, including when
        // no year request was made.
        ClingSharedPreferenceUtil.getInstance().saveAnnualDayTotal(queryEndTime);

        chartView.setDayTime(mTimeSelected);
        refreshChart();

        if (needCheckUpdate) {
          fetchTodayStats();
        }
      }
    });
  }

  /**
   * Charts built earlier are removed first so they don't stack in the container; then summary
   * (type 15), sleep day view or the standard chart is chosen in that order.
   */
  private void refreshChart() {
    if (sleepChart != null) {
      chartContainer.removeView(sleepChart);
      sleepChart = null;
    }
    if (sportChart != null) {
      chartContainer.removeView(sportChart);
      sportChart = null;
    }

    if (mActivityType == 15) {
      chartView.setVisibility(View.GONE);
      sportChart = new SportChartV2BPView(this, null);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      lp.addRule(RelativeLayout.BELOW, R.id.chartViewTitleLayout);
      sportChart.setLayoutParams(lp);
      chartContainer.addView(sportChart);

      sportChart.setTimeType(15, mTimeType);
      // The summary always gets a single day from mTimeSelected as its range; mTimeType is passed
      // separately.
      sportChart.setTimeRange(mTimeSelected, mTimeSelected + 86400L);
      sportChart.setAxisMargins(DisplayUtils.dpToPx(9), DisplayUtils.dpToPx(9), DisplayUtils.dpToPx(60), DisplayUtils.dpToPx(20));
      sportChart.setDotMargins(DisplayUtils.dpToPx(30), DisplayUtils.dpToPx(42), DisplayUtils.dpToPx(60), DisplayUtils.dpToPx(20));
      sportChart.updateChart();
    } else if ((mTimeType == 0 || mTimeType == 4) && mActivityType == 2) {
      sleepChart = new SleepBezierView(this);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      lp.addRule(RelativeLayout.BELOW, R.id.chartViewTitleLayout);
      sleepChart.setLayoutParams(lp);
      chartContainer.addView(sleepChart);

      chartView.setVisibility(View.GONE);
      sleepChart.setEnableTitle(true);
      sleepChart.chartAxisColors = new int[]{
          getResources().getColor(2131100155),
          getResources().getColor(2131100157),
          getResources().getColor(2131100158),
          getResources().getColor(2131100163)
      };

      sleepChart.gradientColors = new int[]{
          getResources().getColor(R.color.history_wake_bezier_top),
          getResources().getColor(R.color.history_wake_bezier_bottom)
      };

      sleepChart.setContentInsets(DisplayUtils.dpToPx(30), DisplayUtils.dpToPx(60),
          DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(30));
      sleepChart.strokeWidth = DisplayUtils.dpToPx(2);
      sleepChart.setEnableCycleLine(true);
      sleepChart.setEnableSleepEntry(true);

      // The best-awake region is shown when any one of the four related features is present.
      if (DisplayUtils.hasBestAwakeRegion() || DisplayUtils.hasSmartWakeup()
          || DisplayUtils.hasSleepCycle() || DisplayUtils.hasAwakeAlarm()) {
        sleepChart.setEnableBestAwakeRegion(true);
      }

      sleepChart.setUserProfile(DeviceState.getInstance().getSharedHelper());
      // Sleep segments are read from the database around the selected day's midnight.
      sleepChart.setData(buildSleepSegments(mTimeSelected));
      sleepChart.updateView(true);

      sleepChart.setOnAwakeClickListener(new SleepBezierView.OnAwakeClickListener() {
        @Override
        public void onAwakeClick(View view) {
          LogUtil.logInfo(TAG, "awake clicked");
        }
      });
    } else {
      chartView.setVisibility(View.VISIBLE);
      // The range is recalculated here because the activity or time type may have changed since
      // the last call.
      updateChartRange();
      chartView.refresh();
    }
  }

  /**
   * Redraws from local data first, then asks for the year's day totals only when the stored annual
   * total is not current as of now.
   */
  private void requestChartData() {
    LogUtil.logInfo(TAG, "pp4");
    refreshData(false);
    if (!(ClingSharedPreferenceUtil.getInstance()).isAnnualDayTotalLatest(DateUtils.getNowMillis() / 1000L)) {
      fetchSportData();
    }
  }

  /**
   * Week uses the Sunday start and the number of days in the week so far; month uses the month
   * start and the day of the month. For example, with a week start S and a count of 3, the checked
   * range is S to S+259199.
   */
  private void loadCachedOrFetchSleep() {
    int dayCount = 0;
    long dayTime = 0;
    if (mTimeType == 1) {
      dayCount = DateUtils.getWeekdayOrToday(mTimeSelected);
      dayTime = DateUtils.getSundayStartSeconds(mTimeSelected);
    } else if (mTimeType == 2) {
      dayCount = DateUtils.getCurrentDayOfMonth(mTimeSelected);
      dayTime = DateUtils.getMonthStartSeconds(mTimeSelected);
    }

    // dayCount times 86400 is int arithmetic; the largest count in use, 31 days, gives 2678400,
    // which fits easily.
    long count = DailyGoalCache.getInstance().countBetween(dayTime, dayCount * 86400 + dayTime - 1L);
    if (count >= dayTime) {
      LogUtil.logInfo(TAG, "pp5");
      refreshData(false);
    } else {
      fetchWeekOrMonthData(mTimeType);
    }
  }

  /**
   * When both the selected day and the day before already have minute records, nothing is fetched.
   * Otherwise only the missing span is requested: for example, records only for the day before
   * fetch T to T+86399, and records for neither day fetch T-86400 to T+86399.
   */
  private void fetchTodayStats() {
    DatabaseHelper dbManager = DatabaseHelper.getInstance();
    int countToday = dbManager.countMinuteRecordsOfDay(mTimeSelected);
    int countYestoday = dbManager.countMinuteRecordsOfDay(mTimeSelected - 86400L);
    LogUtil.logInfo(TAG, "countToday is %d, countYestoday is %d", countToday, countYestoday);
    if (countToday > 0 && countYestoday > 0) {
      LogUtil.logInfo(TAG, "qq3");
      requestChartData();
    } else {
      if (countYestoday > 0) {
        fetchDataRange(mTimeSelected, mTimeSelected + 86400L - 1);
      } else if (countToday > 0) {
        fetchDataRange(mTimeSelected - 86400L, mTimeSelected - 1);
      } else {
        fetchDataRange(mTimeSelected - 86400L, mTimeSelected + 86400L - 1);
      }
    }
    // The flag is set on every path, after the request or redraw has started.
    pendingReload = true;
  }

  private void fetchSportData() {
    if (networkRequester != null) {
      showDefaultProgress();
      // The request covers the selected day's year, and its end is capped at now. For example, a
      // day in the current year ends the request at the present second rather than at the end of
      // the year.
      long startTime = DateUtils.getYearStartSeconds(mTimeSelected);
      queryEndTime = DateUtils.getYearEndSeconds(mTimeSelected);
      long currentTime = DateUtils.getNowMillis() / 1000L;
      if (queryEndTime > currentTime) {
        queryEndTime = currentTime;
      }
      networkRequester.requestDayTotalData(startTime, queryEndTime, 0, this.networkCallback);
    } else {
      // With no requester it falls back to the cached week and month check instead of fetching
      // totals.
      loadCachedOrFetchSleep();
    }
  }

  private void fetchWeekOrMonthData(int type) {
    if (networkRequester != null) {
      showDefaultProgress();
      int constraintType = 1;
      long dayTime = 0;
      // For a week the time sent is the Sunday start plus 604800 seconds (seven days), with
      // constraint 1; for a month it is the month start with constraint 2. Any other type sends 0
      // with constraint 1.
      if (type == 1) {
        dayTime = DateUtils.getSundayStartSeconds(mTimeSelected) + 604800L;
      } else if (type == 2) {
        dayTime = DateUtils.getMonthStartSeconds(mTimeSelected);
        constraintType = 2;
      }

      networkRequester.requestGoal(dayTime, constraintType, networkCallback);
    } else {
      LogUtil.logInfo(TAG, "pp6");
      refreshData(false);
    }
  }

  /**
   * With no requester the chart is built from local data through requestChartData, so the flow
   * still goes on.
   */
  private void fetchDataRange(long startTime, long endTime) {
    if (networkRequester != null) {
      showDefaultProgress();
      networkRequester.requestMinuteDataRange(startTime, endTime, networkCallback);
    } else {
      LogUtil.logInfo(TAG, "qq2");
      requestChartData();
    }
  }

  /**
   * Searches a 24-hour window from noon before to noon after the day's midnight; clampToRange
   * narrows it to the detected sleep bounds.
   */
  private ArrayList buildSleepSegments(long timeSeconds) {
    long midnight = DateUtils.getDayBeginSeconds(timeSeconds);
    long jobSleepBegin = midnight - 12 * 3600;
    long jobSleepEnd = midnight + 12 * 3600;

    long nightEnd = ClingCommonUtil.clampToRange(jobSleepBegin, jobSleepEnd, true, 0);
    long morningWake = ClingCommonUtil.clampToRange(jobSleepBegin, jobSleepEnd, false, 0);

    ArrayList sleepSegments;
    // If either narrowed bound is at or below the fixed lower bound, the whole 24-hour window is
    // queried instead.
    if (nightEnd <= 1388505600L || morningWake <= 1388505600L) {
      sleepSegments = ClingCommonUtil.queryDbList(jobSleepBegin, jobSleepEnd);
    } else {
      sleepSegments = ClingCommonUtil.queryDbList(nightEnd, morningWake);
    }

    LogUtil.logInfo(TAG, "sleep time:(%s, %s), size: %d",
        DateUtils.formatDateTimeSeconds(nightEnd),
        DateUtils.formatDateTimeSeconds(morningWake),
        sleepSegments != null ? sleepSegments.size() : 0);

    return sleepSegments;
  }

  /**
   * Sets the four time tabs to the plain look and binds their click listener again;
   * highlightTimeType calls this, and it is the only place that binds the tab listener.
   */
  private void resetTimeTypeViews() {
    TextView dayText = (TextView) findViewById(R.id.txt_history_day);
    dayText.setBackgroundColor(Color.TRANSPARENT);
    dayText.setTextColor(Color.BLACK);
    dayText.setOnClickListener(timeTypeClickListener);

    TextView weekText = (TextView) findViewById(R.id.txt_history_week);
    weekText.setBackgroundColor(Color.TRANSPARENT);
    weekText.setTextColor(Color.BLACK);
    weekText.setOnClickListener(timeTypeClickListener);

    TextView monthText = (TextView) findViewById(R.id.txt_history_month);
    monthText.setBackgroundColor(Color.TRANSPARENT);
    monthText.setTextColor(Color.BLACK);
    monthText.setOnClickListener(timeTypeClickListener);

    TextView yearText = (TextView) findViewById(R.id.txt_history_year);
    yearText.setBackgroundColor(Color.TRANSPARENT);
    yearText.setTextColor(Color.BLACK);
    yearText.setOnClickListener(timeTypeClickListener);
  }

  /**
   * Binds the shared click listener and highlights the current type; the other buttons keep the
   * background set in the layout until a click greys them.
   */
  private void bindActivityButtons() {
    if (activityButtons != null && activityButtons.size() > 0) {
      for (Iterator iter = activityButtons.iterator(); iter.hasNext(); ) {
        ActivityButton b = (ActivityButton) iter.next();
        View buttonView = findViewById(b.viewId);
        buttonView.setOnClickListener(buttonClickListener);

        if (b.activityType == mActivityType) {
          buttonView.setBackgroundResource(b.highlightBackground);
        }
      }
    }
  }

  /**
   * Type 4 highlights the day tab too, and the highlight color depends on the activity type, so it
   * must be rerun after that type changes.
   */
  private void highlightTimeType() {
    resetTimeTypeViews();

    TextView txtView = null;
    switch (mTimeType) {
      case 0:
        txtView = (TextView) findViewById(R.id.txt_history_day);
        break;
      case 1:
        txtView = (TextView) findViewById(R.id.txt_history_week);
        break;
      case 2:
        txtView = (TextView) findViewById(R.id.txt_history_month);
        break;
      case 3:
        txtView = (TextView) findViewById(R.id.txt_history_year);
        break;
      case 4:
        txtView = (TextView) findViewById(R.id.txt_history_day);
        break;
      default:
        break;
    }

    if (txtView != null) {
      txtView.setBackgroundColor(ClingCommonUtil.getColorByIndexE(mActivityType));
      txtView.setTextColor(Color.WHITE);
    }
  }
}
