/*
 * Shows today's totals for sleep, steps, calories, distance, heart rate and stress, and opens a
 * per-type statistics screen from each of six sections. On each resume, loadTodayData reads the
 * locally stored summary for dayStartTime and renders it through showDailySummary. If no summary
 * is stored, it sets refreshPending and asks the network service for the day total. That request's
 * callback posts a message to refreshHandler, which rereads the local summary and renders it. If
 * the service is not available yet, onNetworkReady sends the request later while refreshPending is
 * still set, and the goal icons for sleep, steps and sport calories are judged against the shared
 * dailyGoal.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.DayGoals;
import app.model2.HealthRecord;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.basictiles.SportsStatisticsActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.TreeSet;

import org.apache.http.HttpResponse;

/*
 * this is the summary page for today's health records
 **/
@Deprecated
public class TodayHealthInfoMainActivity extends ClingFinalBaseActivity {

  private String TAG = TodayHealthInfoMainActivity.class.getSimpleName();

  private RelativeLayout sportType2Layout = null;
  private RelativeLayout sportType3Layout = null;
  private RelativeLayout sportType4Layout = null;
  private RelativeLayout sportType5Layout = null;
  private RelativeLayout sportType0Layout = null;
  private RelativeLayout sportType1Layout = null;

  private TextView sleepText = null;
  private TextView stepText = null;
  private TextView calorieText = null;
  private TextView distanceText = null;
  private TextView heartRateText = null;
  private TextView stressText = null;
  private ImageView sleepGoalIcon = null;
  private ImageView stepGoalIcon = null;
  private ImageView calorieGoalIcon = null;

  /**
   * Current time in seconds, taken once when the instance is created; dayStartTime is derived from
   * it and keys every local lookup and download here, so the activity addresses the same day for
   * its whole lifetime.
   */
  private long currentTime = DateUtils.getNowMillis() / 1000;
  private long dayStartTime = DateUtils.getDayBeginSeconds(currentTime);

  // daily goals
  private DayGoals dailyGoal = DeviceState.getInstance().currentGoal;

  private TreeSet dataSet = null;

  /**
   * Set when no local summary was found; onNetworkReady re-requests the download while it is true,
   * and refreshHandler clears it after rendering.
   */
  private boolean refreshPending = false;
  /**
   * Message code that dayTotalCallback puts on its message and refreshHandler checks before
   * refreshing; messages with any other code are ignored by the handler.
   */
  private int refreshWhat = 9999;

  /**
   * Shows or hides each section from bits of the current feature mask: section 2 follows the sleep
   * flag, 3 steps, 0 heart rate, 1 temperature, 4 calories and 5 the hasBit20 check. It does its
   * own view lookups rather than using the fields bindViews fills.
   */
  private void updateSectionVisibility() {
    long sportFlags = StatCalculator.getCurrentFeatureMask();

    View sportType2 = findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_2_layout);
    View sportType3 = findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_3_layout);
    View sportType0 = findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_0_layout);
    View sportType1 = findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_1_layout);

    View sportType4 = findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_4_layout);
    View sportType5 = findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_5_layout);

    if (!StatCalculator.hasSleepFlag(sportFlags)) {
      sportType2.setVisibility(View.GONE);
    } else {
      sportType2.setVisibility(View.VISIBLE);
    }
    if (!StatCalculator.hasStepsFlag(sportFlags)) {
      sportType3.setVisibility(View.GONE);
    } else {
      sportType3.setVisibility(View.VISIBLE);
    }
    if (!StatCalculator.hasHeartRateFlag(sportFlags)) {
      sportType0.setVisibility(View.GONE);
    } else {
      sportType0.setVisibility(View.VISIBLE);
    }
    if (!StatCalculator.hasTemperatureFlag(sportFlags)) {
      sportType1.setVisibility(View.GONE);
    } else {
      sportType1.setVisibility(View.VISIBLE);
    }

    if (!StatCalculator.hasCaloriesFlag(sportFlags)) {
      sportType4.setVisibility(View.GONE);
    } else {
      sportType4.setVisibility(View.VISIBLE);
    }

    if (!StatCalculator.hasBit20(sportFlags)) {
      sportType5.setVisibility(View.GONE);
    } else {
      sportType5.setVisibility(View.VISIBLE);
    }
  }

  /*
   * bind views
   */
  protected void bindViews() {
    // The six layout references let setClickListeners register them and let the click listener
    // tell them apart by object identity.
    sportType2Layout = (RelativeLayout) findViewById(
        R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_2_layout);
    sportType3Layout = (RelativeLayout) findViewById(
        R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_3_layout);
    sportType4Layout = (RelativeLayout) findViewById(
        R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_4_layout);
    sportType5Layout = (RelativeLayout) findViewById(
        R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_5_layout);
    sportType0Layout = (RelativeLayout) findViewById(
        R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_0_layout);
    sportType1Layout = (RelativeLayout) findViewById(
        R.id.basic_fitness_health_summary_DayRecordDetail_sport_type_1_layout);

    sleepText = (TextView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_sleep_text);
    stepText = (TextView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_step_text);
    calorieText = (TextView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_calorie_text);
    distanceText = (TextView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_distance_text);
    heartRateText = (TextView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_heart_rate_text);
    stressText = (TextView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_stress_text);

    sleepGoalIcon = (ImageView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_sleep_goal);
    stepGoalIcon = (ImageView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_step_goal);
    calorieGoalIcon = (ImageView) findViewById(R.id.basic_fitness_health_summary_DayRecordDetail_calorie_goal);

  }

  @Override
  protected void initNavBar() {
    navBar = (NavigationBarView) findViewById(R.id.basic_navbar_common_nav_bar_view);
  }

  /**
   * Renders the total calories as text, but the goal icon is judged on sport calories alone; when
   * dailyGoal is null the icon keeps whatever visibility it already had.
   */
  protected void showCalories(int calories, int sporteCalories) {
    SpannableStringBuilder valueString = ClingCommonUtil.formatSpannableString(
        ClingCommonUtil.formatValueString(4, calories), 14,
        -7829368);
    calorieText.setText(valueString);

    if (dailyGoal != null) {
      LogUtil.logInfo(TAG, "mDailygoal.caloriesgoal is "
          + dailyGoal.caloriesGoal);
      // The percentage is truncated: sporteCalories 499 against a goal of 500 gives 99.8, cast to
      // 99, so the icon is hidden; 500 gives exactly 100 and shows it.
      int goalpcent = (int) ((float) sporteCalories / dailyGoal.caloriesGoal * 100);

      if (goalpcent >= 100) {
        calorieGoalIcon.setVisibility(View.VISIBLE);
      } else {
        calorieGoalIcon.setVisibility(View.INVISIBLE);
      }
    }

  }

  protected void showDistance(int distance) {
    SpannableStringBuilder valueString = ClingCommonUtil.formatSpannableString(
        ClingCommonUtil.formatValueString(5, distance), 14,
        -7829368);
    distanceText.setText(valueString);
  }

  protected void showHeartRate(int heartRate) {
    SpannableStringBuilder valueString = ClingCommonUtil.formatSpannableString(
        ClingCommonUtil.formatValueString(0, heartRate), 14,
        -7829368);
    heartRateText.setText(valueString);
  }

  protected void showStress(float stress) {
    SpannableStringBuilder valueString = ClingCommonUtil.formatSpannableString(
        ClingCommonUtil.formatValueString(1, stress), 14,
        -7829368);
    stressText.setText(valueString);
  }

  /**
   * Formats sleeptime with TimeFormat instead of the value formatter, and compares it with
   * sleepGoal in whatever unit the two share.
   */
  protected void showSleep(int sleeptime) {
    SpannableStringBuilder valueString = ClingCommonUtil.formatSpannableString(
        TimeFormat.formatHourMinuteShort(sleeptime), 14,
        -7829368);
    sleepText.setText(valueString);

    if (dailyGoal != null) {
      LogUtil.logInfo(TAG, "mDailygoal.sleepgoal is "
          + dailyGoal.sleepGoal);
      // Example: 420 against 480 gives 87.5, truncated to 87, so the icon is hidden. A zero
      // sleepGoal makes the float division Infinity, which casts to Integer.MAX_VALUE and shows
      // the icon, or NaN when sleeptime is also zero, which casts to 0 and hides it.
      int goalpcent = (int) ((float) sleeptime / dailyGoal.sleepGoal * 100);

      if (goalpcent >= 100) {
        sleepGoalIcon.setVisibility(View.VISIBLE);
      } else {
        sleepGoalIcon.setVisibility(View.INVISIBLE);
      }
    }

  }

  protected void showSteps(int steps) {

    SpannableStringBuilder valueString = ClingCommonUtil.formatSpannableString(
        ClingCommonUtil.formatValueString(3, steps), 14,
        -7829368);
    stepText.setText(valueString);

    if (dailyGoal != null) {
      LogUtil.logInfo(TAG, "mDailygoal.stepgoal is "
          + dailyGoal.stepsGoal);
      // 10000 steps against a goal of 10000 gives 100 and shows the icon; 9999 gives 99.99,
      // truncated to 99, and hides it. INVISIBLE keeps the icon's space, so the row does not
      // shift.
      int goalpcent = (int) ((float) steps / dailyGoal.stepsGoal * 100);

      if (goalpcent >= 100) {
        stepGoalIcon.setVisibility(View.VISIBLE);
      } else {
        stepGoalIcon.setVisibility(View.INVISIBLE);
      }
    }

  }

  @Override
  protected void onRefresh() {

  }

  /**
   * Shared by all six section layouts: it chooses sportType by comparing the clicked view with the
   * bound fields. It passes that type, with the current time in seconds as daytime, to
   * SportsStatisticsActivity.
   */
  View.OnClickListener sportClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      if (v == sportType2Layout) {
        Bundle bundle = new Bundle();
        bundle.putInt("sportType", 2);
        // daytime is read at click time, not from dayStartTime, so it carries the current second
        // rather than the start of the day.
        bundle.putLong("daytime", DateUtils.getNowMillis() / 1000);
        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
      } else if (v == sportType3Layout) {
        Bundle bundle = new Bundle();
        bundle.putInt("sportType", 3);
        bundle.putLong("daytime", DateUtils.getNowMillis() / 1000);

        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
      } else if (v == sportType4Layout) {
        Bundle bundle = new Bundle();
        bundle.putInt("sportType", 4);
        bundle.putLong("daytime", DateUtils.getNowMillis() / 1000);

        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
      } else if (v == sportType5Layout) {
        Bundle bundle = new Bundle();
        bundle.putInt("sportType", 5);
        bundle.putLong("daytime", DateUtils.getNowMillis() / 1000);

        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
      } else if (v == sportType0Layout) {
        Bundle bundle = new Bundle();
        bundle.putInt("sportType", 0);
        bundle.putLong("daytime", DateUtils.getNowMillis() / 1000);

        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
      } else {
        Bundle bundle = new Bundle();
        bundle.putInt("sportType", 1);
        bundle.putLong("daytime", DateUtils.getNowMillis() / 1000);

        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
      }
    }
  };

  /*
   * configure all click listeners
   */
  protected void setClickListeners() {
    // Must run after bindViews, since each call dereferences a layout field that bindViews
    // assigns.
    sportType2Layout.setOnClickListener(sportClickListener);
    sportType3Layout.setOnClickListener(sportClickListener);
    sportType4Layout.setOnClickListener(sportClickListener);
    sportType5Layout.setOnClickListener(sportClickListener);
    sportType0Layout.setOnClickListener(sportClickListener);
    sportType1Layout.setOnClickListener(sportClickListener);

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LogUtil.enableTag(TAG);

    // navBar is dereferenced here, so initNavBar must already have run by the time super.onCreate
    // returns; this method never calls it.
    navBar.setNavTitle(R.string.Today_health_info_page_title);

    // setClickListeners depends on the fields bindViews fills, so these two keep this order;
    // updateSectionVisibility looks up its own views.
    bindViews();
    updateSectionVisibility();
    setClickListeners();

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so returning from the statistics screen re-reads the local summary.
    loadTodayData();
  }

  /*
   * only load today's data,if today's data already exists, use the local data instead
   * */
  protected void loadTodayData() {
    // refresh appropriate display
    HealthRecord daySummary = null;

    // A stored summary is shown at once and no download is made; only a missing one takes the
    // network path.
    daySummary = DisplayUtils.getDaySummary(dayStartTime);
    if (daySummary != null) {
      showDailySummary(daySummary);
    } else {
      // Set before the service check so that, if networkService is still null, onNetworkReady can
      // send the request once the service connects. The flag also stays set when the request is
      // sent now, until refreshHandler clears it.
      refreshPending = true;

      if (networkService != null) {
        networkService.doDayTotalDataDownload(dayStartTime,
            ClingNetWorkService.mDayTotalType_DAY, dayTotalCallback);
      }
    }
  }

  /**
   * Calories are narrowed to int by cast, dropping any fraction, and stress is passed as float.
   */
  protected void showDailySummary(HealthRecord daySummary) {
    LogUtil.logInfo(TAG, "sleep is "
        + daySummary.sleepTotal + " step is "
        + daySummary.stepTotal + " cal is "
        + daySummary.caloriesTotal);
    LogUtil.logInfo(TAG, "dis is "
        + daySummary.distanceTotal + " hr is "
        + daySummary.heartRate + " st is "
        + daySummary.stressLast);
    showSleep(daySummary.sleepTotal);
    showSteps(daySummary.stepTotal);
    showCalories((int) (daySummary.caloriesTotal), (int) (daySummary.caloriesSport));
    showDistance(daySummary.distanceTotal);
    showHeartRate(daySummary.heartRate);
    showStress((float) daySummary.stressLast);
  }

  @Override
  protected void setActivityContentLayout() {
    setContentView(R.layout.basic_fitness_health_summary_main);
  }

  /**
   * Only responses whose URL starts with the server base URL plus data/chart/get trigger a
   * refresh; the response map is only logged, since the handler rereads the local summary. The
   * other callbacks, including network failure, do nothing, so a failed download leaves
   * refreshPending set and the screen unchanged.
   */
  private ResponseListener dayTotalCallback = new ResponseListener() {

    @Override
    public boolean onResponse(ServerRequest request, HashMap map) {

      if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl
          + "data/chart/get")) {
        LogUtil.logInfo(TAG, "match the getdailytotal request");
        LogUtil.logInfo(TAG, "map is " + map);

        // Posts to refreshHandler instead of touching views here, so the display update runs on
        // the handler's thread.
        Message m = refreshHandler.obtainMessage();
        m.what = refreshWhat;
        refreshHandler.sendMessage(m);
      }
      return false;
    }

    @Override
    public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
      return false;
    }

    @Override
    public void onNetworkFailed(ServerRequest request, Object data) {

    }

    @Override
    public void onResponse(ServerRequest request, String result) {

    }

    @Override
    public void onFileDownloadResponse(ServerRequest request, Object data) {

    }
  };

  /**
   * Built with the no-argument constructor while the activity instance is created, so it uses that
   * thread's looper, the main thread for an activity; handleMessage may therefore update views.
   */
  private Handler refreshHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      if (msg.what == refreshWhat) {
        LogUtil.logInfo(TAG, "handler get the refreshing message");

        // refresh appropriate display
        HealthRecord daySummary = DisplayUtils.getDaySummary(dayStartTime);

        // if daysummary can't show up, then set all data to zero
        if (daySummary == null) {

          // An all-zero record stands in when the download stored no summary, so every text shows
          // zero, and with positive goals the sleep and step icons are hidden.
          daySummary = new HealthRecord();
          daySummary.sleepTotal = 0;
          daySummary.stepTotal = 0;
          daySummary.caloriesTotal = 0;
          daySummary.distanceTotal = 0;
          daySummary.heartRate = 0;
          daySummary.stressLast = 0;

        }

        showDailySummary(daySummary);

        // Cleared only after rendering, so later onNetworkReady calls skip the download.
        refreshPending = false;
      }

      return;

    }
  };

  /*
   * ----------------- network callbacks -------------
   */

  @Override
  protected void onNetworkReady() {

    // check the refresh flag to see if there is a refresh pending
    if (refreshPending == true) {
      // Sends the same day-total request loadTodayData makes; this covers a load that found no
      // networkService. The result returns through dayTotalCallback like the first request.
      LogUtil.logInfo(TAG, "onNetworkServiceConnected refresh is in");
      networkService.doDayTotalDataDownload(dayStartTime,
          ClingNetWorkService.mDayTotalType_DAY, dayTotalCallback);
    }

  }

}
