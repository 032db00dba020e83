/*
 * Shows the user's health challenge levels: for each of four levels, a day count, an average index
 * and a progress bar, plus a 91-column bar chart covering the last 90 days. Cached challenge data
 * is drawn in onCreate, so the screen fills before any request returns. onNetworkReady then asks
 * for fresh averages and, when the local database lacks days, for index history. One
 * ResponseListener routes every reply by URL prefix: it caches and redraws the averages, redraws
 * the chart, or refreshes the profile after a level change. The level popup keeps a pending
 * selectedLevel that goes to the server only on confirm, and only when it differs from the
 * profile's current level.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.DailyHealthMainActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ChartBuilder;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import app.chart.renderer.SeriesRenderer;

import app.chart.BarGraph;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.apache.http.HttpResponse;

import cling.db.DatabaseHelper;

import app.model2.UserProfile;

import app.health.model.HealthSnapshot;
import app.health.model.StatusModel;

import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * Screen for viewing the four challenge levels and changing the user's level. Views are looked up
 * once in findViews, and most methods here assume that has already run.
 */
@Deprecated
public class NewHealthChallengeActivity extends ClingFinalBaseActivity {
    /**
     * Broadcast after the profile is fetched again following a level change, so other screens can
     * react to the new level.
     */
    public static String ACTION_CLING_HEALTH_CHALLENGE_LEVEL_CHANGE = "com.tortavia.cling.menu.NewHealthChallengeActivity.ACTION_CLING_HEALTH_CHALLENGE_LEVEL_CHANGE";

    /**
     * Log tag, which is also the prefix of the cache key, giving
     * "NewHealthChallengeActivity_allLevel_detail".
     */
    private static final String TAG = "NewHealthChallengeActivity";

    /**
     * Views for the first level row: the day count, the truncated average index and a bar whose
     * progress is that same index. Rows 2 to 4 repeat the pattern and are filled from the
     * snapshot's basic, active and expert entries.
     */
    private TextView level1CountView = null;
    private TextView level1ValueView = null;
    private ProgressBar level1ProgressBar = null;

    private TextView level2CountView = null;
    private TextView level2ValueView = null;
    private ProgressBar level2ProgressBar = null;

    private TextView level3CountView = null;
    private TextView level3ValueView = null;
    private ProgressBar level3ProgressBar = null;

    private TextView level4CountView = null;
    private TextView level4ValueView = null;
    private ProgressBar level4ProgressBar = null;

    private Button evaluationButton = null;
    private RelativeLayout dailyHealthLayout = null;


    private RelativeLayout chartContainer = null;
    private View chartView;
    private ChartBuilder chartRenderer;


    /**
     * Row labels, numbered from zero: levelLabel0 is bound to level_1_label, and so on up to
     * levelLabel3.
     */
    private TextView levelLabel0 = null;
    private TextView levelLabel1 = null;
    private TextView levelLabel2 = null;
    private TextView levelLabel3 = null;

    private Button levelButton = null;

    /**
     * Re-created on each popup open, and the four option fields and the description are rebound to
     * the new popup's views each time.
     */
    private PopupWindow levelPopup = null;
    private TextView levelOption0 = null;
    private TextView levelOption1 = null;
    private TextView levelOption2 = null;
    private TextView levelOption3 = null;

    private TextView levelDescription = null;

    private UserProfile userProfile = null;
    /**
     * Zero-based level (0 to 3) picked in the popup but not yet confirmed. It is reset to the
     * profile's cLevel on cancel and whenever the popup opens.
     */
    private int selectedLevel = 0;

    private int[] levelIconIds = {
            R.drawable.new_level_0,
            R.drawable.new_level_1,
            R.drawable.new_level_2,
            R.drawable.new_level_3,
    };
    /**
     * Indexed by a zero-based level, so a level outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException in setSelectedLevelIcon.
     */
    private int[] levelNameIds = {
            R.string.msg_daily_health_level_name_1,
            R.string.msg_daily_health_level_name_2,
            R.string.msg_daily_health_level_name_3,
            R.string.msg_daily_health_level_name_4
    };


    private int defaultLevelCount = 0;

    /**
     * Filled by parseChallengeData and read by updateChallengeViews. They stay zero until a cached
     * or downloaded map with a "data" entry is parsed.
     */
    private int level1Count = 0;
    private float level1Value = 0;

    private int level2Count = 0;
    private float level2Value = 0;

    private int level3Count = 0;
    private float level3Value = 0;

    private int level4Count = 0;
    private float level4Value = 0;

    private ArrayList levelList = null;
    private ArrayList levelDataList = null;

    /* Listener Definition */
    private View.OnClickListener levelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mask is shown before the popup opens. The popup's dismiss listener hides it
            // again.
            setMaskVisible(true);
            showLevelPopup();
        }
    };

    /**
     * Changes only the local selection and the highlight. Nothing is sent until confirm is
     * pressed, and an unknown view id keeps the previous selection.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.level_option_0:
                    selectedLevel = 0;
                    break;
                case R.id.level_option_1:
                    selectedLevel = 1;
                    break;
                case R.id.level_option_2:
                    selectedLevel = 2;
                    break;
                case R.id.level_option_3:
                    selectedLevel = 3;
                    break;
            }
            // Clearing all four backgrounds first leaves only the new choice highlighted.
            resetLevelOptions();
            setSelectedLevelIcon(selectedLevel);
        }
    };

    /**
     * Handles both popup buttons. Confirm sends a change request only when the choice differs from
     * the profile's level; the progress shown here is dismissed when the refreshed profile
     * arrives.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.confirm:
                    if (selectedLevel != userProfile.healthScores.cLevel
                    ) {
                        if (networkRequester != null) {
                            showDefaultProgress();
                            networkRequester.changeChallengeLevel(selectedLevel, networkCallback);
                        }
                    }
                    levelPopup.dismiss();
                    break;
                case R.id.cancel:
                    // Cancel discards the pending choice, so the next open starts from the stored
                    // level.
                    selectedLevel = userProfile.healthScores.cLevel;
                    levelPopup.dismiss();
                    break;
            }

            setMaskVisible(false);
        }
    };

    /**
     * Resets one row that is not the current level to the neutral look: white text and the level_n
     * progress drawable.
     */
    private void styleLevelGroup(TextView label, TextView counter, TextView value, ProgressBar progress) {
        counter.setTextColor(getResources().getColor(R.color.solidWhite));
        value.setTextColor(getResources().getColor(R.color.solidWhite));
        progress.setProgressDrawable(getResources().getDrawable(R.drawable.color_level_n));
        label.setTextColor(getResources().getColor(R.color.solidWhite));
    }

    /**
     * Clears every option highlight and the description before a single option is marked.
     */
    private void resetLevelOptions()
    {
        levelOption0.setBackgroundResource(R.drawable.cling_border_save_n);
        levelOption1.setBackgroundResource(R.drawable.cling_border_save_n);
        levelOption2.setBackgroundResource(R.drawable.cling_border_save_n);
        levelOption3.setBackgroundResource(R.drawable.cling_border_save_n);
        levelDescription.setText("");
    }

    /**
     * The mask is looked up each call rather than kept in a field.
     */
    private void setMaskVisible(boolean show) {
        View maskLayout = findViewById(R.id.new_health_level_mask);
        maskLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The level passed here comes from the profile's level field, not healthScores.cLevel, which
     * the popup uses. The reply is matched by the "health/challenge/get?" prefix in
     * networkCallback.
     */
    private void requestChallengeData() {
        int userLevel = DeviceState.getInstance().getSharedHelper().level;
        if (networkRequester != null) {
            networkRequester.requestHealthIndexAvg(userLevel, networkCallback);
        }
    }

    private String getAllLevelCacheKey()
    {
        return TAG + "_allLevel_detail";
    }

    /**
     * loadHealthIndexPager
     *
     * When open this activity, need to load index first. Firstly download 90 days index
     *
     * @param currentSeconds
     */
    private void loadHealthIndexPager(long currentSeconds) {
        // Covers exactly 90 days ending at currentSeconds inclusive: 90 × 86400 = 7776000 seconds,
        // with the +1 making the bounds inclusive.
        long startTime = currentSeconds - 90 * 24 * 3600 + 1;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        int recordCount = dbHelper.countHealthIndexSummaries(startTime, currentSeconds);
        // One summary per day is expected, so fewer than 90 rows means a gap. Page 1 of 90 entries
        // is then requested, and its reply redraws the chart.
        if (recordCount < 90) {
            if (networkRequester != null) {
                networkRequester.requestHealthIndexList(currentSeconds, 1, 90, networkCallback);
            }
        }
    }

    private void showLevelPopup() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the popup's own size (WRAP_CONTENT) decides the layout.
        View popupView = inflater.inflate(R.layout.pop_new_level_options, null);
        levelPopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        levelOption0 = (TextView)popupView.findViewById(R.id.level_option_0);
        levelOption1 = (TextView)popupView.findViewById(R.id.level_option_1);
        levelOption2 = (TextView)popupView.findViewById(R.id.level_option_2);
        levelOption3 = (TextView)popupView.findViewById(R.id.level_option_3);
        levelDescription = (TextView)popupView.findViewById(R.id.level_description);

        // Must come after the option views are found, because it writes their backgrounds and the
        // description.
        refreshSelectedLevel();


        levelPopup.setOutsideTouchable(false);
        // Runs for both buttons, since each one calls dismiss, so the mask shown by the level
        // button is always hidden again.
        levelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setMaskVisible(false);
            }
        });
        // Centred on the whole window; levelButton only supplies the window token.
        levelPopup.showAtLocation(levelButton, Gravity.CENTER, 0, 0);

        TextView confirm = (TextView)popupView.findViewById(R.id.confirm);
        TextView cancel = (TextView)popupView.findViewById(R.id.cancel);

        confirm.setOnClickListener(popupClickListener);
        cancel.setOnClickListener(popupClickListener);
    }

    /**
     * Binds the views that every later update writes to, so it must run before
     * loadCachedChallenge's values are shown or any click listener is set.
     */
    private void findViews() {
        level1CountView = (TextView)findViewById(R.id.level_1_count);
        level1ValueView = (TextView)findViewById(R.id.level_1_value);
        level1ProgressBar = (ProgressBar)findViewById(R.id.level_1_progress_bar);

        level2CountView = (TextView)findViewById(R.id.level_2_count);
        level2ValueView = (TextView)findViewById(R.id.level_2_value);
        level2ProgressBar = (ProgressBar)findViewById(R.id.level_2_progress_bar);

        level3CountView = (TextView)findViewById(R.id.level_3_count);
        level3ValueView = (TextView)findViewById(R.id.level_3_value);
        level3ProgressBar = (ProgressBar)findViewById(R.id.level_3_progress_bar);

        level4CountView = (TextView)findViewById(R.id.level_4_count);
        level4ValueView = (TextView)findViewById(R.id.level_4_value);
        level4ProgressBar = (ProgressBar)findViewById(R.id.level_4_progress_bar);

        evaluationButton = (Button)findViewById(R.id.evaluation_btn);
        dailyHealthLayout = (RelativeLayout)findViewById(R.id.low_daily_health_layout);


        levelLabel0 = (TextView)findViewById(R.id.level_1_label);
        levelLabel1 = (TextView)findViewById(R.id.level_2_label);
        levelLabel2 = (TextView)findViewById(R.id.level_3_label);
        levelLabel3 = (TextView)findViewById(R.id.level_4_label);

        levelButton = (Button)findViewById(R.id.level_button);


    }

    /**
     * Loads the last saved server map, so the rows show the previous figures before the network
     * answers. A missing cache leaves the fields at zero.
     */
    private void loadCachedChallenge() {

        String challengeCacheKey = getAllLevelCacheKey();
        Map challengeMap = getCachedMap(challengeCacheKey);
        parseChallengeData(challengeMap);
    }

    /**
     * Expects the reply shape {"data": {...}}. The inner map becomes a HealthSnapshot whose entry,
     * basic, active and expert parts feed levels 1 to 4. A null map or missing "data" keeps the
     * current values.
     */
    private void parseChallengeData(Map challengeMap)
    {
        if(challengeMap != null)
        {
            Map data = DisplayUtils.getMap(challengeMap, "data");
            if(data != null)
            {
                HealthSnapshot healthChallenge = new HealthSnapshot(data);
                level1Count = healthChallenge.entry.days;
                level1Value = healthChallenge.entry.index;

                level2Count = healthChallenge.basic.days;
                level2Value = healthChallenge.basic.index;

                level3Count = healthChallenge.active.days;
                level3Value = healthChallenge.active.index;

                level4Count = healthChallenge.expert.days;
                level4Value = healthChallenge.expert.index;
            }
        }
    }

    /**
     * Stores the raw reply under the fixed key that loadCachedChallenge reads, so the next launch
     * shows this data first.
     */
    private void cacheChallengeData(Map challengeMap)
    {
        if(challengeMap != null)
        {
            String allLevelCacheKey = getAllLevelCacheKey();
            saveCache(allLevelCacheKey, challengeMap);
        }
    }

    private void setClickListeners() {
        evaluationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(HealthEvaluationActivity.class);
            }
        });

        dailyHealthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(DailyHealthMainActivity.class);
            }
        });

        levelButton.setOnClickListener(levelButtonClickListener);

    }


    /**
     * Highlights the row for the zero-based level with ClingCommonUtil's colour for that index and
     * its own progress drawable, and resets the other three rows. For example, level 2 highlights
     * row 3 and resets rows 1, 2 and 4. A value outside 0 to 3 changes nothing.
     */
    private void updateLevelViews(int level) {

        switch (level) {
            case 0:
                level1CountView.setTextColor(ClingCommonUtil.getColorByIndex(level));
                level1ValueView.setTextColor(getResources().getColor(2131099856));
                level1ProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.color_level_0));

                styleLevelGroup(levelLabel1, level2CountView, level2ValueView, level2ProgressBar);
                styleLevelGroup(levelLabel2, level3CountView, level3ValueView, level3ProgressBar);
                styleLevelGroup(levelLabel3, level4CountView, level4ValueView, level4ProgressBar);
                levelLabel0.setTextColor(ClingCommonUtil.getColorByIndex(level));
                break;
            case 1:
                level2CountView.setTextColor(ClingCommonUtil.getColorByIndex(level));
                level2ValueView.setTextColor(getResources().getColor(2131099856));
                level2ProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.color_level_1));

                styleLevelGroup(levelLabel0, level1CountView, level1ValueView, level1ProgressBar);
                styleLevelGroup(levelLabel2, level3CountView, level3ValueView, level3ProgressBar);
                styleLevelGroup(levelLabel3, level4CountView, level4ValueView, level4ProgressBar);
                levelLabel1.setTextColor(ClingCommonUtil.getColorByIndex(level));

                break;
            case 2:
                level3CountView.setTextColor(ClingCommonUtil.getColorByIndex(level));
                level3ValueView.setTextColor(getResources().getColor(2131099856));
                level3ProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.color_level_2));

                styleLevelGroup(levelLabel0, level1CountView, level1ValueView, level1ProgressBar);
                styleLevelGroup(levelLabel1, level2CountView, level2ValueView, level2ProgressBar);
                styleLevelGroup(levelLabel3, level4CountView, level4ValueView, level4ProgressBar);
                levelLabel2.setTextColor(ClingCommonUtil.getColorByIndex(level));
                break;
            case 3:
                level4CountView.setTextColor(ClingCommonUtil.getColorByIndex(level));
                level4ValueView.setTextColor(getResources().getColor(2131099856));
                level4ProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.color_level_3));

                styleLevelGroup(levelLabel0, level1CountView, level1ValueView, level1ProgressBar);
                styleLevelGroup(levelLabel1, level2CountView, level2ValueView, level2ProgressBar);
                styleLevelGroup(levelLabel2, level3CountView, level3ValueView, level3ProgressBar);
                levelLabel3.setTextColor(ClingCommonUtil.getColorByIndex(level));
                break;
        }
    }

    /**
     * Reads the shared profile again, so the popup opens on the stored level rather than on an
     * unconfirmed earlier pick. With no profile, every option stays cleared and selectedLevel
     * keeps its value.
     */
    private void refreshSelectedLevel() {
        userProfile = DeviceState.getInstance().getSharedHelper();
        resetLevelOptions();
        if (userProfile != null ) {
            selectedLevel = userProfile.healthScores.cLevel;
            setSelectedLevelIcon(userProfile.healthScores.cLevel);
        }
    }

    /**
     * Sets the level's name text and a highlighted background on the matching option. The option
     * click listeners are attached here, so they exist only after this has run once for the popup.
     */
    private void setSelectedLevelIcon(final int level) {
        levelDescription.setText(levelNameIds[level]);
        switch(level) {
            case 0:
                levelOption0.setBackgroundResource(2131231847);
                break;
            case 1:
                levelOption1.setBackgroundResource(2131231850);
                break;
            case 2:
                levelOption2.setBackgroundResource(2131231846);
                break;
            case 3:
                levelOption3.setBackgroundResource(2131231849);
                break;
        }

        levelOption0.setOnClickListener(optionClickListener);
        levelOption1.setOnClickListener(optionClickListener);
        levelOption2.setOnClickListener(optionClickListener);
        levelOption3.setOnClickListener(optionClickListener);
    }

    /**
     * Rebuilds the chart from scratch. removeAllViews keeps repeated calls, such as after a
     * history download, from stacking charts.
     */
    private void drawHealthChart() {
        chartContainer = (RelativeLayout) findViewById(R.id.container);
        chartContainer.removeAllViews();

        long endTime = DateUtils.getNowSeconds();
        long startTime = endTime - 90 * 24 * 3600 + 1;

        Date startDay = new Date(startTime * 1000);
        TimeFormat.formatMonthDay(startTime);

        Date today = new Date(endTime * 1000);
        TimeFormat.formatMonthDay(endTime);

        // With the +1 above, endTime − startTime + 1 = 7776000 seconds; divided by 86400 that is
        // 90, plus 1 gives 91 columns, one per calendar day touched by the window.
        final int XAXIS_COUNT = (int)(endTime - startTime + 1) / 86400 + 1;


        String strXLableStartTime = String.format(Locale.US, "%s",
                DateUtils.formatDateWith(startDay, new SimpleDateFormat("MM/dd", Locale.US)));

        String strXLableEndTime = String.format(Locale.US, "%s",
                DateUtils.formatDateWith(today, new SimpleDateFormat("MM/dd", Locale.US)));

        LogUtil.logInfo(TAG, "strXLableStartTime is " + strXLableStartTime);
        LogUtil.logInfo(TAG, "strXLableEndTime is " + strXLableEndTime);

        // One label per column, starting at startTime and stepping one day each.
        StatusModel[] status = new StatusModel[XAXIS_COUNT];
        for (int i = 0; i < XAXIS_COUNT; i++) {
            status[i] = new StatusModel();

            long xAxisTime = startTime + i * 86400;
            // The first day of a month is labelled with the month name; every other day gets its
            // two-digit day of month.
            if (DateUtils.getDayOfMonth(xAxisTime) == 1) {
                status[i].message = TimeFormat.getMonthName(xAxisTime);
            } else {

                status[i].message = String.format(Locale.US, "%s", DateUtils.formatDateWith(new Date(xAxisTime * 1000), new SimpleDateFormat("dd", Locale.US)));

            }

            // The flag is set on every other column and always on the first of a month. For
            // example, i = 0 is true, and i = 1 is false unless that day is the 1st.
            if ((i % 2) == 0) {
                status[i].success = true;
            } else if (DateUtils.getDayOfMonth(xAxisTime) == 1) {
                status[i].success = true;
            } else {
                status[i].success = false;
            }

        }




        // The value axis is fixed at 0 to 100, and the graph width equals the column count, so
        // each day gets one cell.
        chartRenderer = new ChartBuilder();
        chartRenderer.graphWidth = XAXIS_COUNT;

        chartRenderer.paddingLeft = 80;
        chartRenderer.paddingBottom = 1;
        chartRenderer.paddingTop = 50;
        chartRenderer.paddingRight = 50;
        chartRenderer.minValue = (float) 0.0;
        chartRenderer.cellWidth = 100.0f;
        double maxValue = 100.0f;


        SeriesRenderer renderer = chartRenderer.buildDefaultRenderer(status, 0.0, maxValue);

        // Series data comes from ChartBuilder for the same start and end times that were used for
        // the labels, so bars and labels line up.
        chartView = ChartFactory.getBarChartView(
                this,
                chartRenderer.createRecordSeries(startTime, endTime),
                renderer,
                BarGraph.Type.STACKED);

        chartContainer.addView(((GraphicalView) chartView));

    }

    /**
     * Shared by every request made here. Replies are told apart only by URL prefix, and UI work is
     * posted with runOnUiThread.
     */
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest request, String result) {
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap result) {
            // After the level is edited on the server, the full profile is fetched, so the screen
            // redraws from the server's stored level rather than the local choice.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                // request user final profile
                networkRequester.requestUserProfile(networkCallback);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressAsync();
                        userProfile = DeviceState.getInstance().getSharedHelper();
                        updateLevelViews(userProfile.healthScores.cLevel);
                    }
                });

                // Sent as soon as the profile reply arrives; it does not wait for the posted UI
                // update.
                Intent intent = new Intent(ACTION_CLING_HEALTH_CHALLENGE_LEVEL_CHANGE);
                sendBroadcast(intent);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/pager?"))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawHealthChart();
                    }
                });

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/challenge/get?"))
            {
                LogUtil.logInfo(TAG, "map is " + result);
                // Cached before parsing, so the raw reply is kept even if it has no "data" entry.
                cacheChallengeData(result);
                // Parsed on the callback's thread; only the view update below is posted to the UI
                // thread.
                parseChallengeData(result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateChallengeViews();
                    }
                });

            }
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object additionalInfo) {
            showErrorMessage(additionalInfo);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object additionalInfo) {

        }
    };

    /* Overiding */
    @Override
    protected void initNavBar() {
        // Assigns navBar, which onCreate uses to set the title, and makes the bar transparent with
        // a history icon on the right.
        navBar = (NavigationBarView) findViewById(R.id.top_nav_bar);
        navBar.setNavBgAlpha(0);
        navBar.setNavRightImage(R.drawable.icon_history);
        navBar.offsetNavRightView(dpToPx(10));
    }

    @Override
    protected void handleNavBack() {
        super.handleNavBack();
    }

    @Override
    protected void onNavText2Clicked() {
        // The right-side history icon opens the detail screen with a leftward page animation.
        pageAnimateToLeft();
        openActivity(HealthChallengeDetailActivity.class);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onNetworkReady() {
        // The log text names the averages request that follows.
        LogUtil.logInfo(TAG, "getAllLevelDaysAndAvgScore");
        // Both requests share networkCallback: the averages reply refreshes the rows, and the
        // history reply, when one is needed, redraws the chart.
        requestChallengeData();
        loadHealthIndexPager(DateUtils.getNowSeconds());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        // navBar must already be set here; initNavBar is where this class assigns it.
        navBar.setNavTitle(R.string.title_challenge_daily_health);

        findViews();
        // Cached figures are shown before any request; onNetworkReady replaces them later.
        loadCachedChallenge();
        updateChallengeViews();

        userProfile = DeviceState.getInstance().getSharedHelper();
        // Without a stored profile, the rows keep their layout colours until a profile reply
        // arrives.
        if (userProfile != null ) {
            updateLevelViews(userProfile.healthScores.cLevel);
        }
        setClickListeners();
        // Draws right away from the local data; the chart is redrawn if missing history is
        // downloaded.
        drawHealthChart();
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
                           float velocityX, float velocityY) {

        boolean scrollable = true;

        int xPos = (int)event1.getX();
        int yPos = (int)event1.getY();

        // A fling that starts inside the chart is left to the chart, so the activity's own fling
        // handling, in super, does not take it.
        if (isTouchInView(xPos, yPos, chartContainer)) {
            scrollable = false;
        }

        return scrollable ? super.onFling(event1, event2, velocityX, velocityY) : false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_new_health_challenge);
    }

    /**
     * The day count is shown with the hour-unit string at size 18, and the average is truncated to
     * an int for both the text and the progress. For example, 73.8 shows "73" and sets progress
     * 73.
     */
    private void updateChallengeViews() {
        SpannableStringBuilder levelCount1Str = ClingCommonUtil.buildSizedSpan(String.valueOf(level1Count), getString(R.string.msg_hour_unit), 18);
        level1CountView.setText(levelCount1Str);
        level1ValueView.setText(String.valueOf((int)level1Value));
        level1ProgressBar.setProgress((int)level1Value);

        SpannableStringBuilder levelCount2Str = ClingCommonUtil.buildSizedSpan(String.valueOf(level2Count), getString(R.string.msg_hour_unit), 18);
        level2CountView.setText(levelCount2Str);
        level2ValueView.setText(String.valueOf((int)level2Value));
        level2ProgressBar.setProgress((int)level2Value);

        SpannableStringBuilder levelCount3Str = ClingCommonUtil.buildSizedSpan(String.valueOf(level3Count), getString(R.string.msg_hour_unit), 18);
        level3CountView.setText(levelCount3Str);
        level3ValueView.setText(String.valueOf((int)level3Value));
        level3ProgressBar.setProgress((int)level3Value);

        SpannableStringBuilder levelCount4Str = ClingCommonUtil.buildSizedSpan(String.valueOf(level4Count), getString(R.string.msg_hour_unit), 18);
        level4CountView.setText(levelCount4Str);
        level4ValueView.setText(String.valueOf((int)level4Value));
        level4ProgressBar.setProgress((int)level4Value);
    }
}
