/*
 * Shows the user's health challenge screen: a header view built from the challenge-detail
 * response, a four-choice level picker, and a stacked bar chart covering the last 90 days. On
 * create it draws the cached detail and the chart first. On resume, or on a pull-to-refresh, it
 * asks the server for the level information and, if local data is short, for chart data. A single
 * ResponseListener routes every reply by its URL prefix. Changing the level chains three requests:
 * the level-change request, the profile edit, then a profile fetch that refreshes profileLevel,
 * syncs a connected device and requests the level info again.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chart.BarGraph;
import app.chart.renderer.SeriesRenderer;
import cling.db.DatabaseHelper;
import app.health.model.HealthReport;
import app.health.model.StatusModel;
import app.model2.TimeLevelIndex;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util.NetworkUtil;
import app.util2.ChartBuilder;
import app.util2.TimeFormat;

import com.tortavia.cling.baseview.ClingNewHealthChallengeV2TopRoundView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.refreshview.XRefreshView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class NewHealthChallengeV2Activity extends ClingFinalBaseActivity {
    private static final String logTag = "NewHealthChallengeV2Activity";
    private ChartBuilder chartRenderer;
    private View chartView;
    private LinearLayout levelContainer = null;//挑战等级控件
    /**
     * Filled by showLevelSelectionPopup with the four level options in popup order. A position in
     * this list is the same level index used in levelNameIds and levelBackgroundIds.
     */
    private List levelViews = new ArrayList();//等级选择对应的控件集合
    private TextView evaluationButton = null;//健康评估入口
    private RelativeLayout chartContainer = null;//趋势图容器
    public static final int INT_CHART_REQ_DAYCOUNT = 90;
    /**
     * Cache key for the last challenge-detail response map: the class's simple name followed by
     * "_ALL_CHALLENGE_LEVEL_DETAIL". It is written in onResponse and read again in
     * showCachedChallengeDetail.
     */
    public static final String TAG_ALL_CHALLENGE_LEVEL_DETAIL = NewHealthChallengeV2Activity.class.getSimpleName() + "_ALL_CHALLENGE_LEVEL_DETAIL";
    private View maskView2 = null;
    PopupWindow levelPopup = null;//健康状态选择pop
    /**
     * Both arrays have four entries, indexed by level position 0 to 3. Any profileLevel or
     * selectedLevel used with them must stay in that range.
     */
    private int[] levelNameIds = {2131824553, 2131824551, 2131824550, 2131824554};//等级名集合
    private int[] levelBackgroundIds = {2131231855, 2131231857, 2131231854, 2131231856};
    /**
     * Read once when the instance is created, then read again from the shared helper each time a
     * user/profile/get reply arrives. It is a 0-based index, so showChallengeDetail passes it plus
     * one.
     */
    private int profileLevel = DeviceState.getInstance().getSharedHelper().healthScores.cLevel;//用户级别
    /**
     * Holds the popup's current choice. It is reset to profileLevel each time the popup opens, so
     * a choice left behind by a cancelled popup is discarded.
     */
    private int selectedLevel = profileLevel;//选中的挑战状态位置
    private XRefreshView refreshView = null;
    // Network Callbacks
    private ResponseListener networkCallback = new ResponseListener() {

        @Override
        public boolean onSimpleResponse(ServerRequest r, HttpResponse res) {
            return false;
        }

        @Override
        public void onNetworkFailed(final ServerRequest request, final Object msg) {
            // stopRefresh touches the view, so it is posted to the UI thread. The progress
            // dismissal after it goes through its own async helper.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView.stopRefresh();
                }
            });
            NewHealthChallengeV2Activity.this.dismissProgressAsync();
        }

        @Override
        public boolean onResponse(ServerRequest r, final HashMap map) {
            // Replies are matched by URL prefix against the server base URL. A reply that matches
            // none of the prefixes is ignored.
            if (r.url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/challenge/get")) {
                //获取基本挑战信息
                LogUtil.debug(logTag, "health/challenge/get map is " + map.toString());
                // The progress shown in onResume or on level change is dismissed here, on the
                // challenge detail response, or by a failed request.
                NewHealthChallengeV2Activity.this.dismissProgressAsync();
                // The raw map is cached before the UI update, so the next onCreate can draw this
                // detail even without a network.
                saveCache(TAG_ALL_CHALLENGE_LEVEL_DETAIL, map);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh timestamp key is logTag plus the user id, so each user keeps
                        // a separate last-refresh time. onCreate reads the same key.
                        String meno = logTag + DeviceState.getInstance().getUserId();
                        ClingSharedPreferenceUtil.getInstance().setPullRefreshTimestamp(meno);
                        refreshView.restoreLastRefreshTime(DateUtils.getNowMillis());
                        refreshView.stopRefresh();
                        showChallengeDetail(map);
                    }
                });
            } else if (r.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                //更改挑战之后重新获取用户信息
                if (networkRequester != null) {
                    // Only a user/profile/edit reply leads here, and it starts a profile fetch.
                    // The user/profile/get branch below then picks up the changed level.
                    networkRequester.requestUserProfile(networkCallback);
                }
            } else if (r.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                //获取用户信息
                profileLevel = DeviceState.getInstance().getSharedHelper().healthScores.cLevel;//用户级别
                //更改挑战等级后同步设备
                if (communicatorService != null && communicatorService.isBleConnected()) {
                    // The device is synced only while BLE is connected. If it is not connected,
                    // the new level reaches only the server and the screen.
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                }
                // Asks for the level info again with the just-refreshed profileLevel.
                requestLevelInfo();
            } else if (r.url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/challenge/chart")) {
                LogUtil.debug(logTag, "health/challenge/chart map is " + map.toString());
                // If "data" is absent, nothing happens: nothing is saved, the refresh view is not
                // stopped and the chart is not redrawn.
                Map dic = (Map) map.get("data");
                if (dic != null) {
                    ArrayList chartList = (ArrayList) dic.get("chart");
                    // When "chart" is missing or empty, nothing is stored. The chart is still
                    // redrawn below from whatever the database already holds.
                    if (chartList != null && chartList.size() > 0) {
                        ArrayList<TimeLevelIndex> arrlistHilm = new ArrayList<>();
                        for (Object objLevelDic : chartList) {
                            TimeLevelIndex hilm = new TimeLevelIndex((Map) objLevelDic);
                            arrlistHilm.add(hilm);
                        }
                        LogUtil.debug(logTag, "arrlistHilm.size is " + arrlistHilm.size());
                        // The summaries are saved here, on the callback's thread, before showChart
                        // is posted. The redraw therefore runs after the save.
                        DatabaseHelper.getInstance().saveHealthIndexSummaries(arrlistHilm);
                    }
                    // Same timestamp and stop-refresh steps as the challenge-detail branch,
                    // followed by a chart rebuild.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String meno = logTag + DeviceState.getInstance().getUserId();
                            ClingSharedPreferenceUtil.getInstance().setPullRefreshTimestamp(meno);
                            refreshView.restoreLastRefreshTime(DateUtils.getNowMillis());
                            refreshView.stopRefresh();
                            showChart();
                        }
                    });
                }
            } else if (r.url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/pager")) {
                // Replies for this prefix are logged only.
                LogUtil.debug(logTag, "health/index/pager map is " + map.toString());
            }
            // Both handled and unhandled replies return false.
            return false;
        }


        @Override
        public void onFileDownloadResponse(ServerRequest r, Object o) {
        }

        @Override
        public void onResponse(ServerRequest arg0, String str) {
        }
    };

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492964);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(2131299421);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(logTag);
        navBar.setNavTitle(2131823187);
        levelContainer = (LinearLayout) findViewById(2131299215);
        chartContainer = (RelativeLayout) findViewById(2131299908);//趋势图容器
        evaluationButton = (TextView) findViewById(2131302662);//健康评估入口
        evaluationButton.setOnClickListener(evaluationClickListener);
        maskView2 = findViewById(2131303682);
        // The cached detail and the chart are drawn before any request, so the screen has content
        // while the network requests run. showCachedChallengeDetail does nothing if there is no
        // cached map yet.
        showCachedChallengeDetail();
        showChart();
        refreshView = (XRefreshView) findViewById(2131303879);
        refreshView.setPullRefreshEnable(true);
        // Restores the last successful refresh time stored under the same per-user key that
        // onResponse writes.
        String meno = logTag + DeviceState.getInstance().getUserId();
        long lastRefreshTime = ClingSharedPreferenceUtil.getInstance().getPullRefreshTimestamp(meno);
        refreshView.restoreLastRefreshTime(lastRefreshTime);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onPullRefresh() {
                // A pull refresh issues the same two requests as onResume but shows no progress
                // dialog. The refresh view stops when a reply arrives or a request fails.
                requestLevelInfo();
                requestChartData();
            }

            @Override
            public void onLoadMore(boolean isSilence) {

            }

            @Override
            public void onHeaderMove(double fraction, int moveYDistance) {
            }
        });
    }

    private View.OnClickListener evaluationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Switches on the clicked view's id, so only the evaluation entry, which is the one
            // view this listener is attached to, opens HealthEvaluationActivity.
            switch (view.getId()) {
                case 2131302662: {
                    openActivity(HealthEvaluationActivity.class);
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onResume() {
        LogUtil.debug(logTag, "onResume is in");
        super.onResume();
        // Nothing is requested when the network service is missing or there is no connection. The
        // progress shown here is dismissed by the challenge-detail reply or by a network failure.
        if (networkService != null && NetworkUtil.isNetworkAvailable(this)) {
            showDefaultProgress();
            requestLevelInfo();
            requestChartData();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling that starts inside the chart container returns false and is not handed to the
        // base class's fling handling. A fling that starts elsewhere goes to the base class.
        int x = (int) e1.getX();
        int y = (int) e1.getY();
        if (null != chartContainer) {
            if (isTouchInView(x, y, chartContainer)) {
                return false;
            }
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    private void showLevelSelectionPopup() {
        LogUtil.debug(logTag, "getLevelSelectionPopWindow is in");
        // The mask is shown before the popup and hidden again by the dismiss listener. The OK and
        // Cancel buttons also hide it directly.
        maskView2.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(2131493187, null);
        // initialize the popup window
        levelPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The popup is built as focusable and touchable outside, so a touch outside closes it.
        // That touch reaches this listener, which hides the mask.
        levelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                maskView2.setVisibility(View.GONE);
            }
        });
        // touch outside of the popup can dismiss it
        levelPopup.setOutsideTouchable(true);
        TextView xvLevel1 = (TextView) content.findViewById(2131302675);
        TextView xvLevel2 = (TextView) content.findViewById(2131302677);
        TextView xvLevel3 = (TextView) content.findViewById(2131302674);
        TextView xvLevel4 = (TextView) content.findViewById(2131302676);
        // The list is cleared first because each opening inflates new views. Without the clear,
        // stale views from an earlier popup would stay at the front, and positions would no longer
        // match level indexes.
        levelViews.clear();
        levelViews.add(xvLevel1);
        levelViews.add(xvLevel2);
        levelViews.add(xvLevel3);
        levelViews.add(xvLevel4);
        final TextView tvShowLevel = (TextView) content.findViewById(2131302670);
        //所选择的挑战等级高亮显示
        for (int i = 0; i < levelViews.size(); i++) {
            ((TextView) levelViews.get(i)).setBackgroundResource(2131231858);
            // The loop index is copied into a final so each listener keeps its own position.
            final int index = i;
            ((TextView) levelViews.get(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking an option resets all four backgrounds and then highlights only the
                    // clicked one. The choice is only local until OK is pressed.
                    selectedLevel = index;
                    for (Object item : levelViews) {
                        ((TextView) (item)).setBackgroundResource(2131231858);
                    }
                    ((TextView) levelViews.get(selectedLevel)).setBackgroundResource(levelBackgroundIds[selectedLevel]);
                    tvShowLevel.setText(levelNameIds[selectedLevel]);
                }
            });
        }
        // Starts with the user's current level highlighted. For example, profileLevel 2 highlights
        // the third option and shows levelNameIds[2].
        selectedLevel = profileLevel;
        ((TextView) levelViews.get(profileLevel)).setBackgroundResource(levelBackgroundIds[profileLevel]);
        tvShowLevel.setText(levelNameIds[profileLevel]);
        // show the popup at the center location of levelContainer
        levelPopup.showAtLocation(levelContainer, Gravity.CENTER, 0, 0);
        TextView buttonOk = (TextView) content.findViewById(2131302669);
        TextView buttonCancel = (TextView) content.findViewById(2131302668);
        //确定-请求挑战更改
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A request is sent only when the choice differs from the current level. Choosing
                // the same level just closes the popup.
                if (selectedLevel != profileLevel) {
                    if (networkRequester != null) {
                        showDefaultProgress();
                        networkRequester.changeChallengeLevel(selectedLevel, networkCallback);
                    }
                }
                // The popup closes at once, without waiting for the level-change reply. The
                // progress shown above is dismissed later by the reply chain or by a failure.
                levelPopup.dismiss();
                maskView2.setVisibility(View.GONE);
            }
        });
        //取消-关闭弹窗
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                levelPopup.dismiss();
                maskView2.setVisibility(View.GONE);
            }
        });
        //详解按钮-挑战详解页面
        TextView intro = (TextView) content.findViewById(2131302671);
        // Opening the intro screen leaves the popup and mask in place.
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(HealthChallengeIntroActivity.class);
            }
        });

    }

    /**
     * 显示缓存的挑战详情数据
     */
    private void showCachedChallengeDetail() {
        // Draws from the cache written by the last challenge-detail reply.
        Map map = this.getCachedMap(TAG_ALL_CHALLENGE_LEVEL_DETAIL);
        showChallengeDetail(map);
    }

    //根据等级请求平均指标
    private void requestLevelInfo() {
        // The request uses profileLevel, not selectedLevel. It therefore reflects the level
        // already confirmed by the profile fetch.
        if (networkRequester != null) {
            //获得指标平均值
            networkRequester.requestHealthIndexAvg(profileLevel, networkCallback);
        }
    }

    //获取最近90天的趋势图数据
    private void requestChartData() {
        //前90天
        long lBaseSecond = DateUtils.getDayBeginSeconds(DateUtils.getNowSeconds());
        // The window runs from midnight today back 90 days. 86400 * 90 = 7,776,000 seconds, which
        // still fits in an int before it is widened.
        long lUserStartSecond = lBaseSecond - 86400 * NewHealthChallengeV2Activity.INT_CHART_REQ_DAYCOUNT;
        int nCount = DatabaseHelper.getInstance().countHealthIndexSummaries(lUserStartSecond, lBaseSecond);
        LogUtil.debug(NewHealthChallengeV2Activity.logTag, "nCount is " + nCount);
        // Asks the server only when the database holds fewer than 90 summaries in that window.
        // With 90 or more, the chart is drawn from local data alone.
        if (nCount < NewHealthChallengeV2Activity.INT_CHART_REQ_DAYCOUNT) {
            if (this.networkRequester != null) {
                this.networkRequester.requestHealthIndexListNew(lUserStartSecond, lBaseSecond, this.networkCallback);
            }
        }
    }

    /**
     * 显示等级页面的基本数据
     * *
     */
    private void showChallengeDetail(Map map) {
        // A null map, such as an empty cache on first launch, leaves the existing header
        // untouched.
        if (map == null) {
            return;
        }
        // The old header is removed first, so repeated replies replace it instead of stacking
        // copies.
        levelContainer.removeAllViews();
        Map data_dic = (Map) map.get("data");
        HealthReport healthReport = new HealthReport(data_dic);
        ClingNewHealthChallengeV2TopRoundView topRoundView = new ClingNewHealthChallengeV2TopRoundView(this, null);
        // The header view takes a 1-based level, so profileLevel 0 is passed as 1.
        topRoundView.bindData(healthReport, profileLevel + 1);
        topRoundView.setOnChangeLevelListener(levelChangeListener);
        levelContainer.addView(topRoundView);
    }

    //用户级别变更监听
    private ClingNewHealthChallengeV2TopRoundView.LevelChangeListener levelChangeListener = new ClingNewHealthChallengeV2TopRoundView.LevelChangeListener() {
        @Override
        public void onLevelChange() {
            showLevelSelectionPopup();
        }
    };

    /**
     * 显示用户90天的趋势图数据*
     */
    private void showChart() {
        // The container is emptied on every call. Both onCreate and each chart reply rebuild the
        // chart from scratch.
        chartContainer.removeAllViews();
        long lBaseSecond = DateUtils.getDayBeginSeconds(DateUtils.getNowSeconds());
        long lUserStartSecond = lBaseSecond - 86400 * NewHealthChallengeV2Activity.INT_CHART_REQ_DAYCOUNT;
        long lUserEndSecond = lBaseSecond;
        long lHeartXLableStartSecond = lUserStartSecond;//波形图x轴的起始
        long lHeartXLableEndSecond = lUserEndSecond;//波形图x轴的末尾
        // (end − start) / 86400 + 1 gives 7,776,000 / 86400 + 1 = 91. The bars cover both end days
        // of the window.
        int nHeartTimeSpan = (int) (lHeartXLableEndSecond - lHeartXLableStartSecond) / 86400 + 1;
        // These two formatted dates are only logged.
        String strXLableStartTime = String.format(Locale.US, "%s", DateUtils.formatDateWith(new Date(lHeartXLableStartSecond * 1000), new SimpleDateFormat("MM/dd", Locale.US)));
        String strXLableEndTime = String.format(Locale.US, "%s", DateUtils.formatDateWith(new Date(lHeartXLableEndSecond * 1000), new SimpleDateFormat("MM/dd", Locale.US)));
        LogUtil.debug(logTag, "strXLableStartTime is " + strXLableStartTime);
        LogUtil.debug(logTag, "strXLableEndTime is " + strXLableEndTime);
        // Builds one label per day. The first day of a month gets the month name, and any other
        // day gets its two-digit day number.
        StatusModel[] oHeartStatus = new StatusModel[nHeartTimeSpan];
        for (int i = 0; i < nHeartTimeSpan; i++) {
            oHeartStatus[i] = new StatusModel();
            long sec = lHeartXLableStartSecond + 86400 * i;
            if (DateUtils.getDayOfMonth(sec) == 1) {
                oHeartStatus[i].message = TimeFormat.getMonthName(sec);
            } else {
                oHeartStatus[i].message = String.format(Locale.US, "%s", DateUtils.formatDateWith(new Date(sec * 1000), new SimpleDateFormat("dd", Locale.US)));
            }
            // Even-indexed days and any first-of-month day get success true, and the other days
            // get false. For example, indices 0, 1, 2 on the 30th, 31st and 1st give true, false,
            // true.
            if (i % 2 == 0) {
                oHeartStatus[i].success = true;
            } else {
                if (DateUtils.getDayOfMonth(sec) == 1) {
                    oHeartStatus[i].success = true;
                } else {
                    oHeartStatus[i].success = false;
                }
            }
        }
        // A new builder is made on each call. Its graph width equals the 91 label slots.
        this.chartRenderer = new ChartBuilder();
        this.chartRenderer.graphWidth = nHeartTimeSpan;
        this.chartRenderer.paddingLeft = 80;
        this.chartRenderer.paddingBottom = 1;
        this.chartRenderer.paddingTop = 50;
        this.chartRenderer.paddingRight = 50;
        this.chartRenderer.minValue = 0;
        this.chartRenderer.cellWidth = 100;
        // The renderer is built for values from 0 to 100 over the label array, with panning off
        // and the grid on.
        SeriesRenderer heartRenderer = this.chartRenderer.buildDefaultRenderer(oHeartStatus, 0, 100);
        heartRenderer.setPanEnabled(false);
        heartRenderer.setShowGrid(true);
        heartRenderer.setAxesColor(this.getResources().getColor(2131099688));
        heartRenderer.setXLabelsColor(this.getResources().getColor(2131099688));
        heartRenderer.setYLabelsColor(0, this.getResources().getColor(2131099688));
        // The bar series comes from the builder for the same start and end seconds as the labels,
        // and the bars are drawn stacked.
        this.chartView = org.achartengine.ChartFactory.getBarChartView(this, this.chartRenderer.createRecordSeries(lUserStartSecond, lUserEndSecond), heartRenderer, BarGraph.Type.STACKED);
        chartContainer.addView(this.chartView);
    }
}
