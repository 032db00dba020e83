/*
 * Shows the user's health challenge state from the shared UserProfile: total score, days in the
 * current level, a level-specific button and background, and four histogram bars. The stored level
 * cLevel drives all of it and is used as an index from 0 to 3. The button opens a popup where the
 * user picks a level, and selectedLevel carries that pick from the level listener to the restart
 * and continue listener. Restart sends a level change. netCallback then fetches the profile,
 * rebuilds every view through setupViews and broadcasts
 * ACTION_CLING_HEALTH_CHALLENGE_LEVEL_CHANGE.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.HealthChallengeHistogramView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.menu.healthanalysis.dailyhealth.DailyHealthMainActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ViewAnimations;

import java.util.HashMap;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.health.model.ChartConfig;

import app.net.ServerRequest;
import app.net.ResponseListener;

@Deprecated
public class HealthChallengeActivity extends ClingFinalBaseActivity {
    /**
     * Log tag, enabled for LogUtil in onCreate.
     */
    private String tag = HealthChallengeActivity.class.getSimpleName();

    /**
     * Bar geometry shared by all four histogram views, rebuilt on each setupHistograms call.
     */
    private ChartConfig chartConfig;

    /**
     * Read from DeviceState in onCreate and again after a level change; every view reads
     * healthScores from it, so it must be set before setupViews runs.
     */
    private UserProfile challengeData = null;

    private RelativeLayout rootLayout  = null;
    private ImageView avatarView = null;
    private TextView levelCountText = null;
    private TextView dayCountText = null;
    private Button actionButton = null;
    private LinearLayout histogramContainer = null;
    private TextView detailsLink = null;

    /**
     * The popup and its level views are created anew on each showLevelPopup call and stay null
     * until the button is first pressed; the level and popup listeners only run from inside it.
     */
    private PopupWindow levelPopup = null;
    private TextView levelView0 = null;
    private TextView levelView1 = null;
    private TextView levelView2 = null;
    private TextView levelView3 = null;
    private TextView levelNameText = null;

    /**
     * Pixel size of the histogram container, stored by setupViews before setupHistograms reads it.
     */
    private int histogramWidth = 0;
    private int histogramHeight = 0;

    /**
     * Level picked in the popup, 0 to 3; set back to cLevel when the popup opens or Continue is
     * pressed, and compared with cLevel on Restart.
     */
    private int selectedLevel = 0;

    /**
     * Indexed by cLevel, so the order must stay beginner, acceptable, active, healthy to match
     * level numbers 0 to 3.
     */
    private int[] levelBackgroundIds = {
            R.drawable.bg_challenge_beginner,
            R.drawable.bg_challenge_acceptable,
            R.drawable.bg_challenge_active,
            R.drawable.bg_challenge_healthy,
    };

    /**
     * Same index order as levelBackgroundIds; selectLevel shows the name for the picked level.
     */
    private int[] levelNameIds = {
            R.string.Health_Level_Str_Beginner,
            R.string.Health_Level_Str_Acceptable,
            R.string.Health_Level_Str_Active,
            R.string.Health_Level_Str_Healthy,
    };


    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLevelPopup();
        }
    };

    private View.OnClickListener detailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openActivity(DailyHealthMainActivity.class);
        }
    };

    /**
     * Maps each popup circle to its level index and ignores any other view. Clearing all circles
     * first leaves only the new pick highlighted.
     */
    private View.OnClickListener levelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.health_challenge_level_1:
                    selectedLevel = 0;
                    break;
                case R.id.health_challenge_level_2:
                    selectedLevel = 1;
                    break;
                case R.id.health_challenge_level_3:
                    selectedLevel = 2;
                    break;
                case R.id.health_challenge_level_4:
                    selectedLevel = 3;
                    break;
                default:
                    return;
            }
            resetLevelBackgrounds();
            selectLevel(selectedLevel);
        }
    };

    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.health_challenge_popup_restart:
                    // A request goes out only when the pick differs from the stored level, so
                    // choosing the current level just closes the popup. netCallback closes the
                    // progress dialog after the profile is fetched or the network fails.
                    if ((selectedLevel != challengeData.healthScores.cLevel) &&
                            (networkRequester != null)) {
                        showDefaultProgress();
                        networkRequester.changeChallengeLevel(selectedLevel, netCallback);
                    }
                    break;
                case R.id.health_challenge_popup_continue:
                    // Drops the pending pick so selectedLevel matches the stored level again.
                    selectedLevel = challengeData.healthScores.cLevel;
                    break;
                default:
                    // Clicks from any other view return before dismiss, so the popup stays open.
                    return;
            }
            levelPopup.dismiss();
        }

    };

    /**
     * Clears the highlight from all four circles and the level name; the view fields must already
     * have been set by showLevelPopup.
     */
    private void resetLevelBackgrounds() {
        levelView0.setBackgroundResource(R.drawable.clear_color);
        levelView1.setBackgroundResource(R.drawable.clear_color);
        levelView2.setBackgroundResource(R.drawable.clear_color);
        levelView3.setBackgroundResource(R.drawable.clear_color);
        levelNameText.setText("");
    }

    /**
     * Builds a new focusable popup each time, fills its level views from the stored level and
     * centers it in the window that holds the action button.
     */
    private void showLevelPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.popup_health_challenge, null);

        levelPopup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        levelView0 = (TextView)popView.findViewById(R.id.health_challenge_level_1);
        levelView1 = (TextView)popView.findViewById(R.id.health_challenge_level_2);
        levelView2 = (TextView)popView.findViewById(R.id.health_challenge_level_3);
        levelView3 = (TextView)popView.findViewById(R.id.health_challenge_level_4);
        levelNameText = (TextView)popView.findViewById(R.id.health_challenge_level_description);

        // Highlights the stored level before showing, so the popup opens on the current level, not
        // on an earlier unsaved pick.
        refreshLevelViews();

        levelPopup.setOutsideTouchable(false);
        levelPopup.showAtLocation(this.actionButton, Gravity.CENTER, 0, 0);

        TextView restartButton = (TextView)popView.findViewById(R.id.health_challenge_popup_restart);
        TextView continueButton = (TextView)popView.findViewById(R.id.health_challenge_popup_continue);

        restartButton.setOnClickListener(popupClickListener);
        continueButton.setOnClickListener(popupClickListener);
    }

    /**
     * Picks the day counter that matches cLevel, e.g. cLevel 2 shows actDay; any other level shows
     * 0. ClingCommonUtil.buildSizedSpan joins the number and the unit string.
     */
    private void setDayCount() {
        dayCountText = (TextView)findViewById(R.id.health_chanllenge_day_count);

        int value = 0;
        UserProfile.HealthScores scores = challengeData.healthScores;

        switch (scores.cLevel) {
            case 0:
                value = scores.begDay;
                break;
            case 1:
                value = scores.norDay;
                break;
            case 2:
                value = scores.actDay;
                break;
            case 3:
                value = scores.hdDay;
                break;
        }

        LogUtil.logInfo(tag, "DayCount is " + value);

        SpannableStringBuilder text = ClingCommonUtil.buildSizedSpan(String.valueOf(value), getString(R.string.day_count_unit), 18);

        dayCountText.setText(text);
    }

    /**
     * Splits the container width into four bars. Example: histogramWidth 1000 px with barMargin 30
     * px gives barWidth 220; a chartHeight of 600 gives topOffset 120, and innerHeight is 480 plus
     * a quarter of innerWidth.
     */
    private void setupHistograms(UserProfile profile) {
        final int barMargin = DisplayUtils.dip2px(10.0f);

        chartConfig = new ChartConfig();

        chartConfig.barWidth = histogramWidth / 4 - barMargin;

        chartConfig.chartHeight = histogramHeight;
        chartConfig.ratio = 0.5f;

        chartConfig.cellWidth = chartConfig.barWidth;
        chartConfig.topOffset = (int) (chartConfig.chartHeight * 0.2f);
        chartConfig.innerWidth = chartConfig.cellWidth - DisplayUtils.dip2px(5.0f);
        chartConfig.innerHeight = (int) (chartConfig.chartHeight * 0.8f + chartConfig.innerWidth * 0.5f * chartConfig.ratio);
        chartConfig.lineStart = chartConfig.innerWidth;
        chartConfig.lineEnd = chartConfig.innerHeight;

        // A weight of 1.0 on every bar lets the container share its width evenly among the four
        // views.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(chartConfig.barWidth, chartConfig.chartHeight, 1.0f);

        // The last argument gives each view its level, 0 to 3, in the same order as levelNameIds.
        HealthChallengeHistogramView beginnerView = new HealthChallengeHistogramView(this, null, chartConfig, profile, 0);
        HealthChallengeHistogramView acceptableView = new HealthChallengeHistogramView(this, null, chartConfig, profile, 1);
        HealthChallengeHistogramView activeView = new HealthChallengeHistogramView(this, null, chartConfig, profile, 2);
        HealthChallengeHistogramView healthyView = new HealthChallengeHistogramView(this, null, chartConfig, profile, 3);

        // setupViews runs again after each level change, so old bars are removed first; otherwise
        // four more would be appended.
        histogramContainer.removeAllViews();
        histogramContainer.addView(beginnerView, layoutParams);
        histogramContainer.addView(acceptableView, layoutParams);
        histogramContainer.addView(activeView, layoutParams);
        histogramContainer.addView(healthyView, layoutParams);
    }

    /**
     * Text and color default to the beginner values, so a cLevel outside 0 to 3 still gets a
     * label.
     */
    private void setupActionButton() {
        actionButton = (Button)findViewById(R.id.health_challenge_continue_button);

        String text = getResources().getString(R.string.health_continue_str);

        actionButton.setTextColor(getResources().getColor(R.color.level_text_completed_color));

        switch (challengeData.healthScores.cLevel) {
            case 0:
                text = getResources().getString(R.string.health_continue_str);
                actionButton.setTextColor(getResources().getColor(R.color.level_text_completed_color));
                break;
            case 1:
                text = getResources().getString(R.string.health_continue_str_acceptable);
                actionButton.setTextColor(getResources().getColor(R.color.level_text_active_color));
                break;
            case 2:
                text = getResources().getString(R.string.health_continue_str_active);
                actionButton.setTextColor(getResources().getColor(R.color.level_text_healthy_color));
                break;
            case 3:
                text = getResources().getString(R.string.health_continue_str_healthy);
                actionButton.setTextColor(getResources().getColor(R.color.level_text_healthy_level_color));
                break;
        }

        actionButton.setText(text);
        actionButton.setOnClickListener(continueClickListener);
    }

    /**
     * Syncs both selectedLevel and the highlight to the stored level, dropping any earlier pick.
     */
    private void refreshLevelViews() {
        resetLevelBackgrounds();
        selectedLevel = challengeData.healthScores.cLevel;
        selectLevel(challengeData.healthScores.cLevel);
    }

    /**
     * level must be 0 to 3 because it indexes levelNameIds directly. The listeners are set again
     * on each call, and setOnClickListener replaces the old one, so they do not pile up.
     */
    private void selectLevel(int level) {
        levelNameText.setText(levelNameIds[level]);
        switch (level) {
            case 0:
                levelView0.setBackgroundResource(R.drawable.bg_circle_level_beginner_real);
                break;
            case 1:
                levelView1.setBackgroundResource(R.drawable.bg_circle_level_acceptable_real);
                break;
            case 2:
                levelView2.setBackgroundResource(R.drawable.bg_circle_level_active_real);
                break;
            case 3:
                levelView3.setBackgroundResource(R.drawable.bg_circle_level_healthy_real);
                break;
        }

        levelView0.setOnClickListener(levelClickListener);
        levelView1.setOnClickListener(levelClickListener);
        levelView2.setOnClickListener(levelClickListener);
        levelView3.setOnClickListener(levelClickListener);
    }

    /**
     * cLevel must be 0 to 3 here; it indexes levelBackgroundIds directly.
     */
    private void setLevelBackground(UserProfile profile) {
        rootLayout = (RelativeLayout)findViewById(R.id.rootLayout_health_challenge);
        rootLayout.setBackgroundResource(levelBackgroundIds[profile.healthScores.cLevel]);
    }

    /**
     * Runs on create and again after each profile reload. Each step overwrites its view, and
     * setupHistograms clears the old bars first.
     */
    private void setupViews() {
        LogUtil.logInfo(tag, "setViews is in");

        selectedLevel = challengeData.healthScores.cLevel;

        // draw Cling icon
        avatarView = (ImageView)findViewById(R.id.health_challenge_cling_icon);
        ViewAnimations.playAnimationWithInterpolator(this, avatarView, R.anim.anim_heart_beat);

        levelCountText = (TextView)findViewById(R.id.health_challenge_total_days);
        levelCountText.setText(String.valueOf(challengeData.healthScores.totalScore));

        setDayCount();

        setupActionButton();

        // setup histograms
        histogramContainer = (LinearLayout)findViewById(R.id.health_challenge_chart_histogram_container);

        // The container is sized to the screen width minus 20 dp and a fixed 200 dp height. Both
        // values must be stored before setupHistograms reads them.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)histogramContainer.getLayoutParams();

        histogramWidth = screenWidth - DisplayUtils.dip2px(20.0f);
        histogramHeight = DisplayUtils.dip2px(200.0f);

        layoutParams.width = histogramWidth;
        layoutParams.height = histogramHeight;

        histogramContainer.setLayoutParams(layoutParams);

        setupHistograms(challengeData);

        setLevelBackground(challengeData);

        detailsLink = (TextView)findViewById(R.id.health_challenge_details_link);
        detailsLink.setOnClickListener(detailsClickListener);
    }

    /**
     * Handles the two requests of a level change in turn: the profile edit, then the profile fetch
     * that the edit triggers.
     */
    private ResponseListener netCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object obj) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
            // Closes the progress dialog opened on Restart, so a failed request does not leave it
            // showing.
            dismissProgressAsync();
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                // Here this is the listener itself, so the fetch result comes back to this same
                // method.
                networkRequester.requestUserProfile(this);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                // runOnUiThread keeps the view work on the main thread, whichever thread delivers
                // the response.
                HealthChallengeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressAsync();

                        DeviceState manager = DeviceState.getInstance();
                        // The profile is taken from DeviceState, not from the response map.
                        challengeData = manager.getSharedHelper();

                        setupViews();
                    }
                });

                // Sent from the calling thread, so receivers may get it before the views are
                // rebuilt.
                Intent levelChangeIntent = new Intent(HealthChallengeActivity.ACTION_CLING_HEALTH_CHALLENGE_LEVEL_CHANGE);
                sendBroadcast(levelChangeIntent);
            }
            return false;
        }
    };

    /**
     * Action broadcast once the profile has been fetched after a level edit.
     */
    public static String ACTION_CLING_HEALTH_CHALLENGE_LEVEL_CHANGE = "com.tortavia.cling.menu.HealthChallengeActivity.ACTION_CLING_HEALTH_CHALLENGE_LEVEL_CHANGE";

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.app_activity_health_challenge);
    }

    @Override
    protected void initNavBar() {
        // Transparent bar with a right-hand image, offset by 10 dp through offsetNavRightView.
        navBar = (NavigationBarView) findViewById(R.id.health_challenge_navbar);

        navBar.setNavBgAlpha(0.0f);
        navBar.setNavRightImage(R.drawable.challenge_history);
        navBar.offsetNavRightView(dpToPx(10));
    }

    @Override
    protected void handleNavBack() {
        super.handleNavBack();
    }

    @Override
    protected void onNavText2Clicked() {
        // Slides the page left, then opens the detail screen.
        pageAnimateToLeft();
        openActivity(HealthChallengeDetailActivity.class);
    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);

        // navBar is used right after super.onCreate, so it has to be assigned by then.
        navBar.setNavTitle(R.string.Health_History_Btn_Name);

        DeviceState manager = DeviceState.getInstance();
        // The profile must be loaded before setupViews, which reads healthScores throughout.
        challengeData = manager.getSharedHelper();

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
