/*
 * Shows one day of tracker data for one sport type, and onCreate picks the layout: a sleep page
 * with a curve chart, stage ratios and a per-cycle list; a blood-pressure chart; one chart view
 * shared by the spo2 and stress readings; or the general activity chart. The sport type and day
 * start come from the intent extras, and every later step reads them. Once the network is ready, a
 * chain of requests runs through dataCallback, which dispatches on the request URL in this order:
 * minute-data count, then daily goal, then day totals. The server is asked only when the goal
 * cache or the local database lacks the day. Every path that draws ends in updateAllViews, which
 * redraws the views the chosen layout set up.
 */
package com.tortavia.cling.basictiles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.BaseSectionAdapter;
import cling.db.DatabaseHelper;
import app.model2.SleepCycle;
import app.model2.SleepStages;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DailyGoalCache;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.SleepAnalyzer;
import app.util2.ClingCommonUtil;
import app.util2.ClingApi;
import app.util2.SleepStatistics;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingChartView;
import com.tortavia.cling.baseview.ClingWaterRiseView;
import com.tortavia.cling.baseview.ListViewEmbedScrollView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SportsStatsHeaderView;
import com.tortavia.cling.baseview.refreshview.XScrollView;
import com.tortavia.cling.charts.ChartsActivity;
import com.tortavia.cling.charts.SPO2ChartView;
import com.tortavia.cling.charts.SleepBezierView;
import com.tortavia.cling.charts.SportChartV2BPView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import guide.GuideBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Only the view fields of the branch taken in onCreate are assigned and the rest stay null, so
 * each update path tests sportType before touching a view.
 */
public class SportChartsV2Activity extends ClingFinalBaseActivity {
    // 界面运动类型
    private int                sportType;
    // 界面日期的起始点
    private long               dayStartTime;
    // 运动图表
    private ClingChartView     chartView;
    // 运动头部
    private SportsStatsHeaderView sportStatsHeader;
    //睡眠概述头部
    private SportsStatusSleepHeaderView sleepStatusHeader;
    // 血压头部
    private SportsStatsHeaderView bpStatsHeader;
    
    // 血氧报告 头部
    private SportsStatsHeaderView spo2StatsHeader;
    //血氧图表（仅用于单纯血氧报告）
    private SPO2ChartView spo2ChartView;
    
    // 血压图表
    private SportChartV2BPView    bpChartView;

    /**
     * Chart variant chosen in the general header. A value of 1 switches chartView to body
     * temperature and any other value turns that off. It starts at 0 and is passed on to
     * ChartsActivity by the navigation button.
     */
    private int                   tempType  = 0;
    // 网络请求
    private int                   mRequestPage = 0;
    // 查询数据回调监听
    protected ResponseListener    dataCallback = new ResponseListener() {

        // Raw HTTP responses get no handling here and report false; this screen is driven only by
        // the parsed-map overload below.
        @Override
        public boolean onSimpleResponse(ServerRequest sRequest, HttpResponse sResponse) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest sRequest, String sResponse) {
            // text result
        }

        @Override
        public void onNetworkFailed(ServerRequest sRequest, Object error) {
            // Dismisses the progress dialog that requestSportData opened before the error is
            // shown, so a failed request does not leave the dialog up.
            dismissProgressAsync();

            // Network error
            showErrorMessage(error);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest sRequest, Object result) {
            // file data
        }

        // Routes each parsed response by a URL prefix built from the server base URL; the
        // day-totals endpoint is matched in two letter cases. Every map response returns true,
        // whichever branch ran, even when none did.
        @Override
        public boolean onResponse(ServerRequest sRequest, HashMap response) {
            if (sRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")
                    || sRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2")) {
                // Day totals are in, so control goes back through loadDayData, which checks the
                // goal cache again before anything is drawn.
                loadDayData();
            }
            else if (sRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getgoal")) {
                // Goal data is in; refreshFromLocal now chooses between drawing and asking for day
                // totals.
                refreshFromLocal();
            }else if (sRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")){
                updateAllViews();
            }
            else if (sRequest.url
                    .startsWith(ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount")) {
                // The requester also receives this callback; the goal and totals chain continues
                // only when checkMinuteData returns true.
                if (networkRequester.checkMinuteData(dayStartTime, response, this)) {
                    loadDayData();
                }
            }

            return true;
        }

    };
    // 高亮点击监听
    private SleepBezierView.OnAwakeClickListener awakeClickListener = new SleepBezierView.OnAwakeClickListener() {
        @Override
        public void onAwakeClick(View awakeView) {  //最佳醒来时间animation
            LogUtil.logInfo(logTag, "onHighLightClicked entered.");
            // The best-awake region view is tried first, and the layout view only when the region
            // is null; when both are null no guide is shown.
            View v = sleepChart.getBestAwakeRegion();
            if (v == null){
                v = sleepChart.getBestAwakeRlayout();
            }
            if (v != null){
                // 新手引导
                GuideBuilder builder = new GuideBuilder(SportChartsV2Activity.this);
                // One-step guide over the found view; the position callback sets leftMargin from
                // the target's bottom edge plus 5 dp.
                builder.addTarget(v, 2131493116, new GuideBuilder.PositionCallback() {
                    @Override
                    public void onPosition(float viewWidth, float viewHeight, RectF targetRect, GuideBuilder.Margins margins) {
                        margins.leftMargin = targetRect.bottom + DisplayUtils.dpToPx(5);
                    }
                }, null).show();
            }
        }
    };
    private SportsStatusSleepHeaderView.HighLightListener highlightListener = new SportsStatusSleepHeaderView.HighLightListener() {
        // With the highlight on, the guide points at the tapped header view alone. With it off,
        // the guide steps through the sleep chart first, with leftMargin taken from the chart's
        // top edge minus 150 dp, and then the header view, with leftMargin taken from its bottom
        // edge plus 5 dp.
        @Override
        public void onHighLightClicked(View v, boolean highLightOn) {
            LogUtil.logInfo(logTag, "mHeaderHighLightClicked entered.");
            GuideBuilder builder;
            if (highLightOn){
                builder = new GuideBuilder(SportChartsV2Activity.this).addTarget(v, 2131493118, new GuideBuilder.PositionCallback() {
                    @Override
                    public void onPosition(float viewWidth, float viewHeight, RectF targetRect, GuideBuilder.Margins margins) {
                        margins.leftMargin = targetRect.bottom + DisplayUtils.dpToPx(5);
                    }
                }, null);
            }else {
                builder = new GuideBuilder(SportChartsV2Activity.this)
                        .addTarget(sleepChart, 2131493115, new GuideBuilder.PositionCallback() {
                            @Override
                            public void onPosition(float viewWidth, float viewHeight, RectF targetRect, GuideBuilder.Margins margins) {
                                margins.leftMargin = targetRect.top  - DisplayUtils.dpToPx(150);
                            }
                        }, null).addTarget(v, 2131493117, new GuideBuilder.PositionCallback() {
                            @Override
                            public void onPosition(float viewWidth, float viewHeight, RectF targetRect, GuideBuilder.Margins margins) {
                                margins.leftMargin = targetRect.bottom  + DisplayUtils.dpToPx(5);
                            }
                        }, null);
            }
            // Either builder is shown in the same way once its targets are added.
            builder.show();
        }
    };
    // 睡眠图表
    private SleepBezierView       sleepChart;

    /**
     * Cycle list inside the sleep scroll view; it is assigned only in the sleep branch of
     * onCreate.
     */
    private ListViewEmbedScrollView cycleListView;
    /**
     * Created on the first non-empty cycle list and reused afterwards through updateData.
     */
    private SleepCycleAdapter       cycleAdapter = null;

    // 睡眠周期列表数据结构
    private ArrayList              sleepCycleData = null;

    /**
     * Container of the sleep page; it is made visible only for sport type 2.
     */
    private XScrollView scrollView;

    /**
     * 导航条右键点击处理
     */
    @Override
    protected void onNavText2Clicked() {
        // Opens ChartsActivity for the same sport type, day and chart variant under the keys
        // sportType, daytime and temptype, which are the same keys onCreate reads for the first
        // two.
        Bundle arguments = new Bundle();
        arguments.putInt("sportType", sportType);
        arguments.putLong("daytime", dayStartTime);
        arguments.putInt("temptype", tempType);
        LogUtil.logInfo(logTag, "mnSportType: %d, mlDayBeginTime：%d, temptype: %d",
                sportType, dayStartTime, tempType);
        openActivityWithBundle(ChartsActivity.class, arguments);
    }

    /**
     * 设置导航控制
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.titlebar);
    }

    @Override
    protected void onRefresh() {

    }

    /**
     * 网络已经登陆进行请求，每日的计数信息
     */
    @Override
    protected void onNetworkReady() {
        // request data
        if (networkRequester != null) {
            // Request minute data of the day
            requestSportData();
        }

    }

    /**
     * Reads the sport type and day from the extras, replaces the day with its start, then makes
     * one of the three content layouts or the scroll view visible and wires up that branch's views
     * before the first draw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.trace(logTag);

        // 传递进来的参数
        Bundle arguments = getIntent().getExtras();
        sportType = arguments.getInt("sportType");
        dayStartTime = arguments.getLong("daytime");
        // Replaces the passed time with the day start from DateUtils, so every later window is
        // measured from that start: the day ranges ending at start + 86399 and the sleep window of
        // 43200 s on each side.
        dayStartTime = DateUtils.getDayBeginSeconds(dayStartTime);

        // 判断
        if (sportType < 0 || sportType > 23 || dayStartTime < 1388505600L) {
            // invalid parameters
            closeActivity();
        }

        // 设置标题
        String title = String.format(Locale.US, "%s %s", ClingCommonUtil.getTextByIndex(sportType),
                TimeFormat.formatMonthDay(dayStartTime));

        // Set header
        navBar.setNavTitle(title);
        // The right-hand text button opens the chart-mode screen; the spo2 and stress branches
        // hide and disable it again further down.
        navBar.setNavRightTextEnable(true);
        navBar.setNavRightTextColor(Color.WHITE);
        navBar.setNavRightText(R.string.sports_stats_chart_child_viewmode);

        // Three alternative content layouts plus the sleep scroll view; each branch below shows
        // one of them and hides the rest.
        View sportsLayout = (RelativeLayout) findViewById(R.id.nac_content_layout1);
        View sportsLayout2 = (RelativeLayout) findViewById(R.id.nac_content_layout2);
        View sportsLayout3 = (RelativeLayout) findViewById(R.id.nac_content_layout3);
        scrollView = (XScrollView) findViewById(R.id.nac_scrollview);
        // Sport types 2, 15, 20 and 22 each get a dedicated layout; every other type uses the
        // general chart in the first layout.
        if (sportType == 2 || sportType == 15 || sportType == 20 || sportType == 22) {
            if (sportType == 2) {
                sportsLayout.setVisibility(View.GONE);
                sportsLayout2.setVisibility(View.GONE);
                sportsLayout3.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                //睡眠概述 新头部
                sleepStatusHeader = (SportsStatusSleepHeaderView) findViewById(R.id.checkin_detail_title);
                // Highlight taps on the header open the guides defined in highlightListener.
                sleepStatusHeader.setOnHighLightListener(highlightListener);
                //记录期间
                long sleepDuration = SleepStatistics.getSleepDuration(dayStartTime);
                SpannableStringBuilder text = ClingCommonUtil.formatDurationGray(sleepDuration);
                ((TextView) findViewById(R.id.title_recorded_duration)).setText(text);
                //睡眠期间
                int segCount = SleepStatistics.getSegmentCount(dayStartTime);
                SpannableStringBuilder segText = ClingCommonUtil.formatSpannableString(String.format(Locale.US, "%d%s",
                        segCount,getResources().getString(R.string.clingWord_sleep_count)),9, Color.GRAY);
                ((TextView)findViewById(R.id.title_sleep_counts)).setText(segText);
                 //实际睡眠 烦躁
                long actualSleepTime = SleepStatistics.getActualSleepTime(dayStartTime);
                SpannableStringBuilder restlessText = ClingCommonUtil.formatDurationGray(SleepStatistics.getRestlessTime(dayStartTime));
                SpannableStringBuilder actualText = ClingCommonUtil.formatDurationGray(actualSleepTime);
                ((TextView) findViewById(R.id.restless_indicate_text)).setText(restlessText);
                ((TextView) findViewById(R.id.actual_sleep_text)).setText(actualText);

                // 睡眠图表
                sleepChart = (SleepBezierView) findViewById(R.id.sleep_status_chart);
                sleepChart.setContentInsets(DisplayUtils.dpToPx(30), DisplayUtils.dpToPx(40),
                        DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(40));
                sleepChart.gradientColors = new int[] {
                        getResources().getColor(R.color.sleep_gradientColors_top),
                        getResources().getColor(R.color.sleep_gradientColors_bottom) };
                sleepChart.chartAxisColors = new int[] {
                        getResources().getColor(R.color.colorList_lead_profound),
                        getResources().getColor(R.color.colorList_high),
                        getResources().getColor(R.color.colorList_flat),
                        getResources().getColor(R.color.colorList_actual) };
                sleepChart.strokeWidth = DisplayUtils.dpToPx(1.3f);
                sleepChart.setEnableCycleLine(true);
                sleepChart.setEnableTitle(true);
                sleepChart.setUserProfile(DeviceState.getInstance().getSharedHelper());
                // The best-awake region is turned on only for the four best-awake models, while
                // the click icon and the listener are set for every model.
                if (DisplayUtils.isBestAwakeModel()||DisplayUtils.isBestAwakeModelPro()
                        ||DisplayUtils.isBestAwakeModelPlus()||DisplayUtils.isBestAwakeModelLite()){
                    sleepChart.setEnableBestAwakeRegion(true);
                }
                sleepChart.setBestAwakeClickIconShow(true);
                sleepChart.setOnAwakeClickListener(awakeClickListener);
                //睡眠分层
                ClingWaterRiseView waterRiseView = (ClingWaterRiseView) findViewById(R.id.water_rise_awake);
                // The four stage swatches use color indexes 1, 2, 4 and 3 for awake, light, mid
                // and deep. updateSleepViews uses the same mapping for the ratio texts, so both
                // places must change together.
                waterRiseView.setBackgroundColor(getResources().getColor(
                        ClingCommonUtil.getColorByIndexN(1)));
                waterRiseView = (ClingWaterRiseView) findViewById(R.id.water_rise_light);
                waterRiseView.setBackgroundColor(getResources().getColor(
                        ClingCommonUtil.getColorByIndexN(2)));
                waterRiseView = (ClingWaterRiseView) findViewById(R.id.water_rise_mid);
                waterRiseView.setBackgroundColor(getResources().getColor(
                        ClingCommonUtil.getColorByIndexN(4)));
                waterRiseView = (ClingWaterRiseView) findViewById(R.id.water_rise_deep);
                waterRiseView.setBackgroundColor(getResources().getColor(
                        ClingCommonUtil.getColorByIndexN(3)));

                cycleListView = (ListViewEmbedScrollView) findViewById(R.id.sleep_cycle_list_layout);

                // The sleep page is drawn straight from the database here; this branch does not go
                // through updateAllViews.
                updateSleepViews();
            } else if (sportType == 15) {
                sportsLayout.setVisibility(View.GONE);
                sportsLayout2.setVisibility(View.VISIBLE);
                sportsLayout3.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);

                bpStatsHeader = (SportsStatsHeaderView) findViewById(R.id.nac_bp_stats_header);
                // 血压图表
                bpChartView = (SportChartV2BPView) findViewById(R.id.sportBPChartV2_bp);

                // Set header data and position
                SportsStatsHeaderView headerBp = bpStatsHeader;
                // The header is given the day and type before updateAllViews asks it to redraw.
                headerBp.timestamp = dayStartTime;
                headerBp.sportType = sportType;
                updateAllViews();

            }else if(sportType == 20){
                //单纯血氧报告
                sportsLayout.setVisibility(View.GONE);
                sportsLayout2.setVisibility(View.GONE);
                sportsLayout3.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                
                // The chart-mode button is hidden and made unclickable for this report.
                navBar.setNavRightTextVisible(false);
                navBar.setNavRightClickable(false);


                spo2StatsHeader = (SportsStatsHeaderView) findViewById(R.id.nac_spo2_stats_header);
                // 血氧图表
                spo2ChartView = (SPO2ChartView) findViewById(R.id.sportsSPO2ChartV2_spo2);

                // Set header data and position
                SportsStatsHeaderView headerSPO2 = spo2StatsHeader;
                headerSPO2.timestamp = dayStartTime;
                headerSPO2.sportType = sportType;
                updateAllViews();
                
            } 
            else if(sportType == 22){
                //单纯压力报告 
                sportsLayout.setVisibility(View.GONE);
                sportsLayout2.setVisibility(View.GONE);
                sportsLayout3.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                navBar.setNavRightTextVisible(false);
                navBar.setNavRightClickable(false);


                spo2StatsHeader = (SportsStatsHeaderView) findViewById(R.id.nac_spo2_stats_header);
                // 压力图表，复用spo2ChartView
                spo2ChartView = (SPO2ChartView) findViewById(R.id.sportsSPO2ChartV2_spo2);
                // Shares the chart view and header with the spo2 report, but clears the chart's
                // background.
                spo2ChartView.setBackground(getResources().getDrawable(R.drawable.transparent_bg));

                // Set header data and position
                SportsStatsHeaderView headerSPO2 = spo2StatsHeader;
                headerSPO2.timestamp = dayStartTime;
                headerSPO2.sportType = sportType;
                updateAllViews();
                
            }
        }
        else {
            // General activity path: the header with its temp-type listener, then the chart.
            sportsLayout.setVisibility(View.VISIBLE);
            sportsLayout2.setVisibility(View.GONE);
            sportsLayout3.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);

            sportStatsHeader = (SportsStatsHeaderView) findViewById(R.id.nac_sports_stats_header);
            sportStatsHeader.timestamp = dayStartTime;
            sportStatsHeader.sportType = sportType;
            // The header starts with the current tempType, which is 0 at creation.
            sportStatsHeader.setnTempType(tempType);
            // 图表类型的监听
            sportStatsHeader.setOnTempTypeExchangeListener(new SportsStatsHeaderView.OnTempTypeExchangeListener() {

                @Override
                public void onTempTypeChanged(int ntempType) {
                    // Keeps the header's choice so the navigation button can pass it on. Only
                    // value 1 switches the chart to body temperature, and the chart redraws either
                    // way.
                    tempType = ntempType;
                    // 切换处理,目前只处理温度类型的显示
                    if (tempType == 1) {
                        // 表现温度
                        chartView.setTempBody(true);
                    }
                    else {
                        chartView.setTempBody(false);
                    }
                    // 刷新
                    chartView.refresh();

                }
            });

            // 运动图表
            chartView = (ClingChartView) findViewById(R.id.sportsChartV2_sports);
            // The chart gets the day before updateChartData sets its type and time range.
            chartView.setDayTime(dayStartTime);
            // 设置时间范围
            updateChartData();
            chartView.setTouchEnabled(true);
            // 非睡眠和血压时显示数值
            if (sportType != 2 && sportType!=15) {
                chartView.setValuesVisible(true);
            }
            else {
                chartView.setValuesVisible(false);

            }
            // 设置时间显示
            chartView.setXLabelLayoutVisible(true);
            chartView.setLabelsEnabled(true);
            // 不显示基线目标
            chartView.setGoalEnabled(false);

            // Set header data and position
            chartView.setChartLayoutTopMargin(DisplayUtils.dpToPx(60));
            chartView.setFlagViewTopMargin(DisplayUtils.dpToPx(25));
            updateAllViews();
            // Repositions the chart flag 300 ms after creation, after updateAllViews has already
            // posted its first refresh.
            new Handler().postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    chartView.refreshFlagPosition();
                    
                }
            }, 300);
        }
    }

    /**
     * 每日有新的数据需要重新进行渲染，此处进行处理
     */
    private void refreshFromLocal() {
        // 当前日期共计的数据量
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        long dayBeginTime = dayStartTime;
        // The day runs from its start to its last second, start + 86399. With no stored minute
        // records in that range, day totals are requested and drawing waits for that reply;
        // otherwise the views are drawn from the database.
        long dayEndTime = dayBeginTime + 86399L;

        long rownum = dbHelper.countMinuteRecords(dayBeginTime, dayEndTime);
        if (rownum < 1) {
            // 当日数据不足
            requestDayRange();
        }
        else {
            // 本地有足够的数据
            // Set header data and position
            updateAllViews();
        }
    }

    /**
     * 设置分钟数据请求
     */
    private void requestSportData() {
        // Show progress dialog
        showDefaultProgress();

        // Request data
        mRequestPage = 0;
        // Resets the page counter and asks for the day's minute data; the reply is handled by the
        // itemcount branch of dataCallback.
        networkRequester.requestMinuteDataForDay(dayStartTime, dataCallback);
    }

    /**
     * 设置一天的时间范围请求,以达到目标
     */
    private void requestDayData() {
        // Requests the goal for the day; the reply arrives in the getgoal branch, which calls
        // refreshFromLocal.
        ClingApi api = new ClingApi(networkService);
        api.requestGoal(dayStartTime, 0, dataCallback);
    }

    /**
     * 设置一天的时间范围请求
     */
    private void requestDayRange() {
        ClingApi api = new ClingApi(networkService);
        long dayBeginTime = dayStartTime;
        // Uses the same start to start + 86399 range as refreshFromLocal; the reply re-enters
        // loadDayData through the day-totals branch.
        long dayEndTime = dayBeginTime + 86399L;
        api.requestDayTotalData(dayBeginTime, dayEndTime, 0, dataCallback);
    }
  
    /**
     * 切换界面,显示一天的数据
     */
    private void loadDayData() {
        // The goal cache decides the path: a cached day goes straight to the local record check,
        // otherwise the goal is fetched first.
        if (DailyGoalCache.getInstance().existsForDay(dayStartTime)) {
            // 目标和粒子已经存在
            refreshFromLocal();
        }
        else {
            // 获取一天的目标和粒子
            requestDayData();
        }
    }

    /**
     * 获取睡眠周期数据
     */
    private ArrayList getSleepCycles(final long ltimestamp){
        //1天
        long lstartTime= ltimestamp - 43200L;
        // The window spans half a day on each side of the day start; for example, start S gives S
        // - 43200 to S + 43200, so it reaches into the previous day.
        long lendTime=ltimestamp + 43200L;
        // Both bounds come from ClingCommonUtil.clampToRange over the same window, with the boolean
        // choosing which bound is returned. The database is queried only when both exceed the same
        // lower bound used in onCreate; otherwise the method returns null.
        long lsleepselectedStartTime= ClingCommonUtil.clampToRange(lstartTime,
                lendTime, true,0);
        long lsleepselectedEndTime=ClingCommonUtil.clampToRange(lstartTime,
                lendTime, false,0);
        ArrayList sleepCyclelist = null;
        if (lsleepselectedStartTime > 1388505600L && lsleepselectedEndTime > 1388505600L){
            sleepCyclelist = ClingCommonUtil.queryDbList(lsleepselectedStartTime, lsleepselectedEndTime);
        }
        // Logs both windows and the list size, which is 0 when the query was skipped.
        LogUtil.logInfo(logTag, "startendtime:(%s, %s), sleep time:(%s, %s), size: %d", DateUtils.formatDateTimeSeconds(lstartTime),
                DateUtils.formatDateTimeSeconds(lendTime),
                DateUtils.formatDateTimeSeconds(lsleepselectedStartTime), DateUtils.formatDateTimeSeconds(lsleepselectedEndTime),
                sleepCyclelist != null ? sleepCyclelist.size() : 0);
        return sleepCyclelist;
    }
    /**
     * 显示睡眠周期分类列表
     *
     */
    private void showSleepCycles(final ArrayList list){
        // A null or empty list hides the cycle container. Otherwise sleepCycleData is rebuilt, and
        // each cycle is wrapped in a map under the key the adapter reads back.
        RelativeLayout cycleLayout = (RelativeLayout)findViewById(R.id.sleep_cycle_container);
        //睡眠数据周期
        if (list != null && list.size() > 0 ) {
            cycleLayout.setVisibility(View.VISIBLE);
            // The same list object is cleared and refilled each time, so the adapter created on
            // the first call keeps referring to it, and updateData receives that same list.
            if (sleepCycleData == null){
                sleepCycleData = new ArrayList();
            }else {
                sleepCycleData.clear();
            }
            for (int i = 0; i < list.size(); i ++){
                Map itemV = new HashMap();
                itemV.put("SleepChartSleepCycleList", list.get(i));
                sleepCycleData.add(itemV);
            }

            if (sleepCycleData != null && sleepCycleData.size() > 0 ) {
                if (cycleAdapter == null) {
                    cycleAdapter = new SleepCycleAdapter(SportChartsV2Activity.this, sleepCycleData);
                    cycleListView.setAdapter(cycleAdapter);
                }
                else {
                    cycleAdapter.updateData(sleepCycleData);
                }
            }
        }else {
            cycleLayout.setVisibility(View.GONE);
        }
    }

    private void updateChartData() {      
        // Does nothing unless the general chart exists. Sport type 2 gets the clamped window of
        // half a day on each side, with 10 as the last clamp argument and view mode 4. Every other
        // type gets the whole day, start to start + 86400, with view mode 0.
        if (chartView != null) {
            long lsleepselectedStartTime = dayStartTime;
            long lsleepselectedEndTime = dayStartTime + 86400L;
            int defaultViewMode;
           
            if (sportType == 2) {
                lsleepselectedStartTime = ClingCommonUtil.clampToRange(dayStartTime - 43200L,
                        dayStartTime + 43200L,
                        true, 10);
                lsleepselectedEndTime = ClingCommonUtil.clampToRange(dayStartTime - 43200L,
                        dayStartTime + 43200L,
                        false, 10);
                defaultViewMode = 4;
            }
            else {
                defaultViewMode = 0;
            }

            chartView.setChartType(sportType, defaultViewMode);
            chartView.setTimeRange(lsleepselectedStartTime, lsleepselectedEndTime);
        }
    }

    /**
     * 更新睡眠视图
     */
    private void updateSleepViews(){
        //睡眠数据渲染
        ArrayList sleeplist = getSleepCycles(dayStartTime);
        // The raw cycles feed the curve chart and the header. The same list is then classified
        // into stages, and then into cycles scored against the user's sleep goal.
        sleepChart.setData(sleeplist);
        sleepChart.updateView(true);
        //睡眠概述新头部
        sleepStatusHeader.refreshData(dayStartTime, sleeplist);
        //睡眠周期展示
        int userGoal = ClingSharedPreferenceUtil.getInstance().getDailyGoals().sleepGoal;
        // The stage list feeds both the cycle classification and the ratio calculation below.
        ArrayList sleepStageList = SleepAnalyzer.getClassifiedSleepState(sleeplist);
        ArrayList sleepCyclesList = SleepAnalyzer.classifyWithStats(sleepStageList,userGoal,sleeplist);
        int sleepcyclescnt = 0;
        // The count stays 0 for a null or empty result. isValidCycle judges that count against the
        // goal to pick the quality or the lack title.
        if (sleepCyclesList != null && sleepCyclesList.size() > 0) {
            sleepcyclescnt = sleepCyclesList.size();
        }
        TextView mTitle = (TextView)findViewById(R.id.title_quality_cycle_type);
        String sleepTypeText = this.getString(R.string.clingWord_sleep_typepattern_quality);
        if (!SleepAnalyzer.isValidCycle(sleepcyclescnt, userGoal)){
            sleepTypeText = this.getString(R.string.clingWord_sleep_typepattern_lack);
        }
        mTitle.setText(sleepTypeText);

        TextView awake_ratio = (TextView) findViewById(R.id.awake_ratio_text);
        TextView light_ratio = (TextView) findViewById(R.id.light_ratio_text);
        TextView mid_ratio = (TextView) findViewById(R.id.mid_ratio_text);
        TextView deep_ratio = (TextView) findViewById(R.id.deep_ratio_text);

        awake_ratio.setTextColor(getResources().getColor(
                ClingCommonUtil.getColorByIndexN(1))); // awake
        light_ratio.setTextColor(getResources().getColor(
                ClingCommonUtil.getColorByIndexN(2))); // light

        mid_ratio.setTextColor(getResources().getColor(
                ClingCommonUtil.getColorByIndexN(4))); // mid

        deep_ratio.setTextColor(getResources().getColor(
                ClingCommonUtil.getColorByIndexN(3))); // deep
        //当日各睡眠类型 时间比例
        SleepStages sleepStages = SleepAnalyzer.getSleepStateRatio(sleepStageList);
        if (sleepStages != null){
            // Awake, light and mid are truncated to whole percents, and deep takes the remainder,
            // so the four always add up to 100. For example, 0.123, 0.456 and 0.2 give 12, 45 and
            // 20, and deep becomes 23.
            int nAwake_ratio = (int)(sleepStages.awake*100);
            int mLight_ratio = (int)(sleepStages.light*100);
            int nMid_ratio = (int)(sleepStages.mid*100);
            int nDeep_ratio = 100-nAwake_ratio-mLight_ratio-nMid_ratio;

            awake_ratio.setText(ClingCommonUtil.formatSpannableDigits(String.format(Locale.US, "%d%%",
                    nAwake_ratio), 22));
            light_ratio.setText(ClingCommonUtil.formatSpannableDigits(String.format(Locale.US, "%d%%",
                    mLight_ratio), 22));
            mid_ratio.setText(ClingCommonUtil.formatSpannableDigits(String.format(Locale.US, "%d%%",
                    nMid_ratio), 22));
            deep_ratio.setText(ClingCommonUtil.formatSpannableDigits(String.format(Locale.US, "%d%%",
                    nDeep_ratio), 22));
        }

        // 根据设备类型显示或隐藏
        ImageView mWorkMidImg2 = (ImageView) findViewById(R.id.sleep_work_mid_img2);
        TextView mWorkingTitle2 = (TextView) findViewById(R.id.sleep_work_midtitle2);
        TextView mUnworkingTitle2 = (TextView) findViewById(R.id.sleep_work_midtitle_3);
        ImageView mDeepImg = (ImageView) findViewById(R.id.text_deep_sleep_img);
        TextView mDeepTitle = (TextView) findViewById(R.id.deep_sleep_midtitle);

        // The heart-rate-cycle row and the deep-stage row follow device capability. The third
        // title is hidden when either capability is missing and is never made visible here.
        if (DisplayUtils.supportsHeartRateCycle()){
            mWorkMidImg2.setVisibility(View.VISIBLE);
            mWorkingTitle2.setVisibility(View.VISIBLE);
        }
        else{
            mWorkMidImg2.setVisibility(View.GONE);
            mWorkingTitle2.setVisibility(View.GONE);
            mUnworkingTitle2.setVisibility(View.GONE);
        }

        if (DisplayUtils.supportsDeepSleepStage()){
            mDeepImg.setVisibility(View.VISIBLE);
            mDeepTitle.setVisibility(View.VISIBLE);
        }
        else{
            mDeepImg.setVisibility(View.GONE);
            mDeepTitle.setVisibility(View.GONE);
            mUnworkingTitle2.setVisibility(View.GONE);
        }

        // The cycle list is built from the classified cycles, not from the raw sleep list.
        showSleepCycles(sleepCyclesList);

    }
    /**
     * 更新所有视图
     */
    private void updateAllViews() {
        // activity destroyed
        if(isDestroyed()){
            return;
        }
        // View work is posted to the UI thread, so any caller, including the dataCallback
        // handlers, can use this method.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Dismiss progress
                dismissProgressAsync();

                // 设置时间区间
                updateChartData();

                if (sportType == 2 || sportType == 15|| sportType == 20|| sportType == 22) {
                    // 睡眠数据或者血压数据
                    if (sportType == 15) {
                        long lsleepselectedStartTime = dayStartTime;
                        long lsleepselectedEndTime = dayStartTime + 86400L;

                        if (sportType == 15) {
                            // The blood-pressure chart always covers the whole day, from start to
                            // start + 86400.
                            bpChartView.setTimeType(sportType, 0);
                            bpChartView.setTimeRange(lsleepselectedStartTime, lsleepselectedEndTime);
                            // 设置上下边界(收缩)
                            bpChartView.setAxisMargins(DisplayUtils.dpToPx(9),
                                    DisplayUtils.dpToPx(9), DisplayUtils.dpToPx(60), DisplayUtils.dpToPx(60));
                            // 设置上下边界(舒张)
                            bpChartView.setDotMargins(DisplayUtils.dpToPx(30),
                                    DisplayUtils.dpToPx(42), DisplayUtils.dpToPx(60), DisplayUtils.dpToPx(60));
                        }
                        // 刷新头部
                        bpStatsHeader.updateView();
                        
                        bpChartView.updateChart();
                    }
                    else if(sportType == 20){
                        spo2StatsHeader.updateView();
                        LogUtil.logInfo(logTag, "setChartView is in");
                        int mXTotal = DisplayUtils.dpToPxInt(5);
                        int mYTotal = DisplayUtils.dpToPxInt(5);
                        ArrayList spo2Data = ClingCommonUtil
                                .queryDbList(dayStartTime, dayStartTime + 86340L);

                        ArrayList delnulllist = new ArrayList();
                        // Drops entries whose spo2 divided by ten is not above 0 and at most 100.
                        // They are collected first and removed after the loop, so the list is not
                        // changed while it is being iterated.
                        for (MinuteData s1_data : (ArrayList<MinuteData>) spo2Data)
                        {
                            if (s1_data.spo2 / 10 > 0 && s1_data.spo2 / 10 <= 100)
                            {

                            }
                            else
                            {
                                delnulllist.add(s1_data);
                            }
                        }
                        if (delnulllist.size() > 0)
                        {
                            spo2Data.removeAll(delnulllist);
                        }
                        //只显示最近5条

                        ArrayList sublist = new ArrayList();                            

                        // Takes at most the last five remaining entries, in reverse list order.
                        // With 7 entries m runs from 6 down to 2; with 3 entries it runs from 2
                        // down to -2, and the m >= 0 test keeps only 2, 1 and 0.
                        if(spo2Data.size() >0){
                            for(int m=spo2Data.size()-1;m>=spo2Data.size()-5;m--){
                                if(m>=0){
                                    sublist.add(spo2Data.get(m));
                                }
                            }    
                        }                      
                        spo2ChartView.setConnectMode(1);                        
                        spo2ChartView.setXmetricType(2);
                        spo2ChartView.setLineNum(2);
                        spo2ChartView.setLeftMetricUnit("m");
                        spo2ChartView.setRightMetricUnit("%");

                        ArrayList arrSPO2Data = ClingCommonUtil.toChartEntries(sublist);//max entity size is 5
                        spo2ChartView.setData(mXTotal, mYTotal, arrSPO2Data,1);
                        
                    }else if(sportType == 22){
                        if(spo2StatsHeader == null){
                            LogUtil.logInfo(logTag, "mSPO2HeaderView==null");
                        }
                        
                        spo2StatsHeader.updateView();
                        LogUtil.logInfo(logTag, "setChartView is in");
                        int mXTotal = DisplayUtils.dpToPxInt(5);
                        int mYTotal = DisplayUtils.dpToPxInt(5);
                        ArrayList spo2Data = ClingCommonUtil
                                .queryDbList(dayStartTime, dayStartTime + 86340L);

                        ArrayList delnulllist = new ArrayList();
                        // Keeps only entries whose stress is above 0 and at most 100. Unlike the
                        // spo2 branch, all remaining entries are charted, not just the last five.
                        for (MinuteData minDate : (ArrayList<MinuteData>) spo2Data)
                        {
                            if (minDate.stress <= 0.0|| minDate.stress > 100.0)
                            {
                                delnulllist.add(minDate);
                            }
                            
                        }
                        if (delnulllist.size() > 0)
                        {
                            spo2Data.removeAll(delnulllist);
                        }
                        
                        // A single line in the spo2_line color with a transparent fill; entries
                        // come from toChartEntriesB rather than the toChartEntries used for spo2.
                        spo2ChartView.setLineNum(1);
                        spo2ChartView.setLine01Color(getResources().getColor(R.color.spo2_line));
                        spo2ChartView.setLine01FillColor(getResources().getColor(R.color.transparent));
                        spo2ChartView.setConnectMode(0);
                        spo2ChartView.setTimeType(0);
                        spo2ChartView.setXmetricType(2);
                        ArrayList arrSPO2Data = ClingCommonUtil.toChartEntriesB(spo2Data);
                        LogUtil.logInfo(logTag, "arrSPO2Data size is "+arrSPO2Data.size());
                        spo2ChartView.setData(mXTotal, mYTotal, arrSPO2Data,0);
                    }
                    else {
                        // Sleep redraw, which reads the database again through updateSleepViews.
                        updateSleepViews();

                    }

                }
                else {

                    // 刷新头部
                    sportStatsHeader.updateView();
                    // 刷新图表
                    chartView.refresh();

                }

            }
        });

    }

    @Override
    protected void setActivityContentLayout() {
        // One container layout serves every sport type; onCreate chooses which part of it to show.
        setContentView(R.layout.new_activity_container);
    }

    /**
     * Adapter over the maps built in showSleepCycles. Each row shows a cycle's 1-based index, two
     * values and their signed difference, with the content chosen by app package and device model.
     */
    public class SleepCycleAdapter extends BaseSectionAdapter {

        public SleepCycleAdapter(Context context, List data) {
            super(context, data);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A row is inflated only when no recycled view is passed in. Its holder is stored as
            // the view's tag and read back for both new and recycled rows.
            if (convertView == null) {
                view = inflater.inflate(R.layout.sleep_cycles_detail_item, null);
                ViewHolder holder = new ViewHolder(view);
                view.setTag(holder);
            }
            Object item = getItem(position);
            if (item != null) {
                final ViewHolder holder = (ViewHolder) view.getTag();
                // Reads the cycle back under the key used in showSleepCycles; a missing entry
                // leaves the row as it was inflated or recycled.
                SleepCycle userItem = (SleepCycle) ((Map) item).get("SleepChartSleepCycleList");
                if (userItem != null) {
                    holder.indexView.setText(String.valueOf(userItem.index + 1));
                    // The difference is sound minus light. Below zero it shows in green, above
                    // zero in red with a plus sign, and at zero in a second green; for example,
                    // light 3 and sound 5 give +2 in red. colors[1] holds this color and colors[0]
                    // the one for the heart-rate or temperature difference.
                    int holeDiff=userItem.sound-userItem.light;
                    String diffVtext=String.format(Locale.US,"%d",holeDiff);
                    int[]colors={0,0};
                    if (holeDiff<0){
                        colors[1]=getResources().getColor(R.color.direction_green);
                    }else if (holeDiff>0){
                        diffVtext="+"+holeDiff;
                        colors[1]=getResources().getColor(R.color.red_ragion_text);
                    }else {
                        colors[1]=getResources().getColor(R.color.aggressively_green);
                    }
                    // The two package checks are independent; when both hold, the partner block
                    // runs last and its texts replace the ones set here.
                    if (ClingCommonUtil.isMainAppPackage()){
                        if (DisplayUtils.supportsHeartRateCycle()){
                            // The first value joins heart rate, unit and light count; the second
                            // joins max heart rate, unit and sound count.
                            holder.firstValueView.setText(String.format(Locale.US,"%.1f%s%d",(double)userItem.heartRate,getString(R.string.charts_hr_units),userItem.light));
                            holder.secondValueView.setText(String.format(Locale.US,"%.1f%s%d",userItem.maxHeartRate,getString(R.string.charts_hr_units),userItem.sound));
                            // The heart-rate difference is max minus base, signed and colored like
                            // the counts; for example, 60 and 63.5 give +3.5 followed by the unit.
                            // Both difference texts are joined and colored through
                            // buildSpansTwoStrings.
                            double holeHeart=userItem.maxHeartRate-(double)userItem.heartRate;
                            String diffHVtext=String.format(Locale.US,"%.1f%s",holeHeart,getString(R.string.charts_hr_units));
                            if (holeHeart<0){
                                colors[0]=getResources().getColor(R.color.direction_green);
                            }else if (holeHeart>0){
                                diffHVtext="+"+diffHVtext;
                                colors[0]=getResources().getColor(R.color.red_ragion_text);
                            }else {
                                colors[0]=getResources().getColor(R.color.aggressively_green);
                            }
                            SpannableStringBuilder textExpand = ClingCommonUtil.buildSpansTwoStrings(getString(R.string.charts_hr_units),diffHVtext+diffVtext,null,colors);
                            holder.diffView.setText(textExpand);

                        }else {
                            // Without heart-rate cycles only the two counts and their difference
                            // are shown, in colors[1].
                            holder.firstValueView.setText(String.format(Locale.US,"%d",userItem.light));
                            holder.secondValueView.setText(String.format(Locale.US,"%d",userItem.sound));
                            holder.diffView.setText(diffVtext);
                            holder.diffView.setTextColor(colors[1]);
                        }
                    }
                    if (ClingCommonUtil.isPartnerAppPackage()){
                        if (DisplayUtils.isTemperatureModel()|| DisplayUtils.isTemperatureModelPlus()){
                            holder.firstValueView.setText(String.format(Locale.US,"%.1f",userItem.bodyTemp));
                            holder.secondValueView.setText(String.format(Locale.US,"%.1f",userItem.maxBodyTemp));
                            //体温差计算
                            double tempD=(double)userItem.maxBodyTemp-userItem.bodyTemp;
                            String diffText=String.format(Locale.US,"%.1f",tempD);
                            if (tempD<0){
                                colors[0]=getResources().getColor(R.color.direction_green);
                            }else if (tempD>0){
                                diffText="+"+diffText;
                                colors[0]=getResources().getColor(R.color.red_ragion_text);
                            }else {
                                colors[0]=getResources().getColor(R.color.aggressively_green);
                            }
                            holder.diffView.setText(diffText);
                            holder.diffView.setTextColor(colors[0]);

                        }

                    }
                }
            }
            return view;
        }

    }
    /**
     * Caches the row's four text views once per inflated row, so recycled rows skip the view
     * lookups.
     */
    private class ViewHolder {
        public TextView indexView;
        public TextView firstValueView;
        public TextView secondValueView;
        public TextView diffView;

        public ViewHolder(View view) {
            indexView = (TextView)view.findViewById(R.id.index_view);
            firstValueView = (TextView)view.findViewById(R.id.first_value_view);
            secondValueView = (TextView)view.findViewById(R.id.second_value_view);
            diffView = (TextView) view.findViewById(R.id.diff_view);
        }
    }

    /**
     * 支持侧滑--但是点击/滑动图表等空间不触发
     * 
     * @param e1
     * @param e2
     * @param velocityX
     * @param velocityY
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The do/while(false) block lets each check break out early. A fling whose first event
        // lands in chartView or bpChartView returns false and is not passed on, so swipes on a
        // chart are not handled as screen gestures.
        boolean res = false;

        do {
            if (isTouchInView((int) e1.getX(), (int) e1.getY(), chartView)) {
                break;
            }
            if (isTouchInView((int) e1.getX(), (int) e1.getY(), bpChartView)) {
                break;
            }

            res = super.onFling(e1, e2, velocityX, velocityY);
        } while (false);

        return res;
    }
}
