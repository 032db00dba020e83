/*
 * Shows a detail screen for one of three daily health measures: sleep, steps or calories. The
 * choice comes from the integer intent extra "HealthInfoType". onCreate first fixes today's
 * midnight and this Monday's midnight in Unix seconds and picks the label strings. It then fills a
 * header from today's HealthRecord and goal, adds one row per day from today back to Monday, and
 * adds rows for last Monday through Sunday. Records come from DisplayUtils and goals from
 * DailyGoalCache; a missing day total or goal sets a flag so that onNetworkReady requests 14 days
 * of day totals or a month of goals.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DailyGoalCache;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.http.HttpResponse;

import app.model2.DayGoals;
import app.model2.HealthRecord;

import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * Activity whose pageIndex, time anchors and label strings are set once in onCreate and then read
 * by every loading and binding method below.
 */
public class TodayHealthInfoDetailType01Activity extends ClingFinalBaseActivity {
    private long todayBeginUnixTime; //当天０点开始unix时间戳
    /**
     * Start of this week's Monday in Unix seconds; formatDayLabel labels earlier days by month and
     * day and later days by weekday name.
     */
    private long thisWeekBeginUnixTime;
    /**
     * Count of days from Monday through today inclusive, 1 on Monday up to 7 on Sunday;
     * loadThisWeekData walks back this many days and relies on it never being zero.
     */
    private int weekDays;
    private String tag = TodayHealthInfoDetailType01Activity.class.getSimpleName();

    private ImageView ivStepCalPageIcon = null; //头标图标
    private TextView tvStepCount = null;
    private TextView tvStepGoal = null;
    private TextView tvPageIconType = null; //头标下方文字
    private TextView tvStepCountType = null;
    private TextView tvDayActiveCal = null;
    private TextView tvBottomType = null;
    private TextView tvDayMetaCal = null;
    private TextView tvPageType = null;
    private TextView tvDaysTotal = null; //本周日均数值
    private TextView tvHeaderType = null;
    private TextView tvLastWeekValue = null; //上周数值
    private TableLayout tlCaloriesThisWeek = null; //本周数据tl
    private TableLayout tlCaloriesLastWeek = null; //上周数据tl


    private int pageIndex = 0;//索引编号:0:睡眠 1:步数 2:卡路里
    private String navTitleText = null;
    private String pageIconTypeText = null;
    private String pageTypeText = null;
    private String headerTypeText = null;
    private String weekDaysTypeInfo = null;
    private String weekDaysWeekType = null;
    private String extraLabel = null;

    /**
     * Set during onCreate's loads when today's or any this-week day total is missing;
     * onNetworkReady reads it to download day totals.
     */
    private boolean isNeedDayDownLoadData = false;
    /**
     * Set by loadRecords when no goal is cached for today; onNetworkReady reads it to request a
     * month of goals.
     */
    private boolean isNeedGoalDownLoadData = false;

    /**
     * Shared by both requests in onNetworkReady; of its callbacks only the map-based onResponse
     * has a body, and it branches on the request URL prefix.
     */
    private ResponseListener dataCallBack= new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest sr, Object response) {
        }

        @Override
        public void onNetworkFailed(ServerRequest sr, Object response) {
        }

        @Override
        public void onResponse(ServerRequest sr, String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest sr, HttpResponse hr) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest sr, HashMap jsonDecodedMap) {
            // Matched by prefix against the configured server base URL, so anything after the
            // path, such as a query string, does not affect the match.
            if(sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getgoal")){
                // status_code is compared as the string "200"; only then is the data list read,
                // and its size is logged.
                if(jsonDecodedMap.get("status_code").equals("200"))
                {
                    LogUtil.logInfo(tag, "map getgoal week is " + jsonDecodedMap.toString());
                    ArrayList listMapTmp = null;
                    listMapTmp = (ArrayList) jsonDecodedMap.get("data");
                    int listsize = listMapTmp.size();
                    LogUtil.logInfo(tag, "listsize is " + listsize);
                }
            }
            else if(sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")){

            }

            return false;
        }
    };

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_today_healthinfodetail_type01);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);
        needsNetwork = true;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; this remaps it to Monday = 1 through
        // Sunday = 7, e.g. Wednesday (4) gives 3 days: Monday, Tuesday and today.
        Calendar c = Calendar.getInstance();
        int weekindex = c.get(Calendar.DAY_OF_WEEK);
        if(weekindex == 1){
            weekDays =7;
        }else{
            weekDays = c.get(Calendar.DAY_OF_WEEK);
            weekDays = weekDays -1;
        }
        // Both anchors are in Unix seconds and are read by loadRecords, loadThisWeekData,
        // loadLastWeekDatas and formatDayLabel, so they must be set before those calls.
        todayBeginUnixTime = DateUtils.getDayBeginSeconds(DateUtils.getNowMillis() / 1000);
        thisWeekBeginUnixTime = DateUtils.getMondayStartSeconds(DateUtils.getNowMillis() / 1000);

        // A missing extra falls back to 0, the sleep page; a value outside 0 to 2 leaves every
        // label string null and binds no header values.
        pageIndex = getIntent().getIntExtra("HealthInfoType", 0);
        LogUtil.logInfo(tag, "mPageIndex is " + pageIndex);

        // Order matters: labels are chosen before loadDatasType shows them, and views are looked
        // up before any method writes to them. loadRecords and loadThisWeekData also set the
        // download flags that onNetworkReady reads later.
        processPageInfoType();
        loadViewsType();
        loadDatasType();
        loadRecords();
        loadThisWeekData();
        loadLastWeekDatas();

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void initNavBar(){
        navBar = (NavigationBarView)findViewById(R.id.today_healthinfor_detail_type01_nav);
    }

    @Override
    protected void onRefresh(){
    }

    @Override
    protected void onNetworkReady()
    {
        if(isNeedGoalDownLoadData){
            // Goals are requested for a whole month even though loadRecords only checked today's
            // goal.
            networkRequester.requestGoalByType("month", dataCallBack); // 拉取一个月的目标
        }
        if(isNeedDayDownLoadData){
            long end = DateUtils.getNowMillis() / 1000;
            // 2 * 604800 seconds is 14 days, so the window runs from midnight two weeks ago to
            // now. This reaches back to last week's Monday even on a Sunday, which is 13 days
            // after it.
            long start = DateUtils.getDayBeginSeconds((DateUtils.getNowMillis() / 1000)) - 2 * 604800;//14天数据同步
            networkService.doDayTotalDataDownload(start, end, ClingNetWorkService.mDayTotalType_DAY, dataCallBack);
        }
    }

    //查找页面控件
    protected void loadViewsType(){
        // Each lookup returns null if the id is absent from the content layout, and the first
        // setText on that field would then fail.
        ivStepCalPageIcon       = (ImageView)findViewById(R.id.today_healthinfor_detail_type01_stepcount_iv);
        tvStepCount             = (TextView)findViewById(R.id.today_healthinfor_detail_type01_stepcount_tv);
        tvStepGoal              = (TextView)findViewById(R.id.today_healthinfor_detail_type01_stepgoal_tv);
        tvPageIconType          = (TextView)findViewById(R.id.today_healthinfor_detail_type01_dayMetaCaltype_tv);
        tvStepCountType         = (TextView)findViewById(R.id.today_healthinfor_detail_type01_dayActiveCaltype_tv);
        tvDayActiveCal          = (TextView)findViewById(R.id.today_healthinfor_detail_type01_dayActiveCal_tv);
        tvBottomType            = (TextView)findViewById(R.id.today_healthinfor_detail_type01_dayBottomtype_tv);
        tvDayMetaCal            = (TextView)findViewById(R.id.today_healthinfor_detail_type01_dayMetaCal_tv);
        tvPageType              = (TextView)findViewById(R.id.today_healthinfor_detail_type01_lastWeeklabeltype_tv);
        tvDaysTotal             = (TextView)findViewById(R.id.today_healthinfor_detail_type01_dayTotal_tv);
        tvHeaderType            = (TextView)findViewById(R.id.today_healthinfor_detail_type01_lastWeekTotallabel_tv);
        tvLastWeekValue         = (TextView)findViewById(R.id.today_healthinfor_detail_type01_lastWeekValue_tv);
        tlCaloriesThisWeek      = (TableLayout)findViewById(R.id.today_healthinfor_detail_type01_stepcountdatainfo_top_tl);
        tlCaloriesLastWeek      = (TableLayout)findViewById(R.id.today_healthinfor_detail_type01_stepcountdatainfo_last_tl);

    }

    //依据传入的类型分别对应指定的变量
    protected void processPageInfoType(){
        // Each case picks the six label strings for one page; there is no default case, so any
        // other index keeps them null.
        switch(pageIndex){
            case 0:
                navTitleText            = getString(R.string.today_healthinfo_sleep_navigationbar_label01_text);
                pageIconTypeText        = getString(R.string.today_healthinfo_sleep_headerlabel01_text);
                pageTypeText            = getString(R.string.today_healthinfo_sleep_headerlabel04_text);
                headerTypeText          = getString(R.string.today_healthinfo_sleep_headerlabel03_text);
                weekDaysTypeInfo        = getString(R.string.today_healthinfo_sleep_headerlabel05_text);
                weekDaysWeekType        = getString(R.string.today_healthinfo_sleep_headerlabel06_text);
                break;
            case 1:
                navTitleText            = getString(R.string.today_healthinfo_step_navigationbar_label01_text);
                pageIconTypeText        = getString(R.string.today_healthinfo_step_headerlabel01_text);
                pageTypeText            = getString(R.string.today_healthinfo_step_headerlabel04_text);
                headerTypeText          = getString(R.string.today_healthinfo_step_headerlabel03_text);
                weekDaysTypeInfo        = getString(R.string.today_healthinfo_step_headerlabel05_text);
                weekDaysWeekType        = getString(R.string.today_healthinfo_step_headerlabel06_text);
                break;
            case 2:
                navTitleText            = getString(R.string.today_healthinfo_caloriesCosumed_navigationbar_label01_text);
                pageIconTypeText        = getString(R.string.today_healthinfo_caloriesCosumed_headerlabel01_text);
                pageTypeText            = getString(R.string.today_healthinfo_caloriesCosumed_headerlabel04_text);
                headerTypeText          = getString(R.string.today_healthinfo_caloriesCosumed_headerlabel03_text);
                weekDaysTypeInfo        = getString(R.string.today_healthinfo_caloriesCosumed_headerlabel05_text);
                weekDaysWeekType        = getString(R.string.today_healthinfo_caloriesCosumed_headerlabel06_text);
                break;
        }
    }

    //将头标各控件标签文字传参数
    protected void loadDatasType(){
        // navBar is assigned in initNavBar, which must have run before this call.
        navBar.setNavTitle(navTitleText);
        tvPageType.setText(pageTypeText);
        tvHeaderType.setText(headerTypeText);
        tvPageIconType.setText(pageIconTypeText);
        tvStepCountType.setText(weekDaysTypeInfo);
        tvBottomType.setText(weekDaysWeekType);
    }

    //设置目标
    protected void setSleepGoalText(DayGoals tDG){
        // Only the sleep page writes a goal here; in the code shown tvStepGoal is set nowhere
        // else, so the step and calorie pages keep the layout's text.
        if(tDG != null && pageIndex == 0){
            LogUtil.logInfo(tag, "setGoalTextView sleep is in");
            int _target = tDG.sleepGoal;
            // sleepGoal is divided by 60 into minutes, then split into hours and remaining
            // minutes, e.g. 28800 gives 480, shown as 8 h 0 min.
            int _hours = _target / 60;  //睡眠目标
            String _hoursTarget = String.valueOf(_hours / 60);
            String _minitusTargetMod = String.valueOf(_hours % 60);
            SpannableStringBuilder ssb = ClingCommonUtil.buildTwoSizeSpan(_hoursTarget, getString(R.string.time_hour_unit), 20, _minitusTargetMod, getString(R.string.time_min_unit), 20);
            tvStepGoal.setText(ssb);
        }
    }
    //配置本周数据到tl
    protected void loadThisWeekData(){
        // This local copy shadows the field, so the countdown leaves this.weekDays intact for the
        // sleep average below.
        int weekDays = this.weekDays;
        // Today's window ends at now, not at midnight; each earlier day spans its full 86400
        // seconds. Rows are added newest first, e.g. on Wednesday: today, Tuesday, Monday.
        long weekDataUnixBegin = todayBeginUnixTime;
        long weekDataUnixEnd = DateUtils.getNowMillis() / 1000;
        do {
            // Only the first record in the day's set is used; a null or empty set adds no row and
            // flags a day-total download.
            TreeSet<HealthRecord> dayRecords = DisplayUtils.getDayTotalRecords(weekDataUnixBegin, weekDataUnixEnd);
            if(dayRecords != null && dayRecords.size() > 0){
                HealthRecord dayRecord = dayRecords.first();
                addThisWeekContentToTableLayout(tlCaloriesThisWeek,dayRecord,weekDataUnixBegin);
            }
            else{
                isNeedDayDownLoadData = true;
            }
            weekDataUnixEnd = weekDataUnixBegin - 1; //前一天的结束时刻
            weekDataUnixBegin = weekDataUnixBegin - 24*60*60; //前一天0点时刻
        } while (--weekDays != 0);

        if(pageIndex == 0){
            int sleepWeelTime = 0;
            for (int i=0;i<this.weekDays;i++){
            }

            LogUtil.logInfo(tag, "thisweekbegin is %d, thisweekend is %d, sleepthisweekminutes is %d", thisWeekBeginUnixTime,System.currentTimeMillis() / 1000,0);
            // this.weekDays is between 1 and 7 here, so the divisor is never zero; the minute
            // total is then split into hours and minutes.
            int _minutes = sleepWeelTime / this.weekDays;
            String _dayAddHoursStr = String.valueOf(_minutes / 60);
            String _dayAddMinitusStr = String.valueOf(_minutes % 60);
            SpannableStringBuilder ssb = ClingCommonUtil.buildTwoSizeSpan(_dayAddHoursStr, getString(R.string.time_hour_unit), 20, _dayAddMinitusStr, getString(R.string.time_min_unit), 20);
            tvDaysTotal.setText(ssb);
        }
    }
    //向table_layout添加一天的数据
    protected void addThisWeekContentToTableLayout(TableLayout table_layout, HealthRecord tdtdm,long lastday){
        // The goal is looked up by the row's own day start, so each day is compared with the goal
        // cached for that day.
        DayGoals tDG = getDayGoal(lastday);

        LayoutInflater inflater;
        inflater=LayoutInflater.from(this);
        // Each call inflates a new row view and appends it at the end of the table, so the order
        // of calls sets the row order.
        View weekDayInfo=inflater.inflate(R.layout.activity_today_healthinfodetail_daylayout, null);
        TextView lastWeekDay                      = (TextView)weekDayInfo.findViewById(R.id.today_healthinfor_detail_type01_dayLabel_tv);
        TextView lastWeekDayValue                    = (TextView)weekDayInfo.findViewById(R.id.today_healthinfor_detail_type01_dayTotalvalue_tv);
        ImageView lastWeekIcon                   = (ImageView)weekDayInfo.findViewById(R.id.today_healthinfor_detail_type01_icon_fullmark_iv);

        // The label is set even when the record or goal is missing; the value and icon then stay
        // as inflated.
        lastWeekDay.setText(formatDayLabel(lastday));

        // The value and the full-mark icon are filled only when both the record and that day's
        // goal exist. The icon becomes visible at 100 percent or more.
        if(tdtdm != null && tDG != null){
            int _dayGoalCalpercent = 0;
            int _dayGoalStepspercent = 0;
            int _dayGoalSleeppercent = 0;
            switch(pageIndex){
                case 0:
                    // sleepTotal is divided by 60 into minutes and then split, e.g. 27000 gives
                    // 450, shown as 7 h 30 min.
                    int sleepInSec = tdtdm.sleepTotal;
                    int _dayHours = sleepInSec / 60;
                    String _dayHoursStr = String.valueOf(_dayHours / 60);
                    String _dayMinitusStr = String.valueOf(_dayHours % 60);
                    SpannableStringBuilder ssb = ClingCommonUtil.buildTwoSizeSpan(_dayHoursStr, getString(R.string.time_hour_unit),
                            23, _dayMinitusStr, getString(R.string.time_min_unit), 23);
                    lastWeekDayValue.setText(ssb);
                    // Dividing as floats keeps the fraction before scaling: 27000 against a 28800
                    // goal gives 93, so no icon. A zero goal with positive sleep gives Infinity,
                    // which casts to Integer.MAX_VALUE and shows the icon.
                    _dayGoalSleeppercent = (int)(((float)(tdtdm.sleepTotal)/(float)tDG.sleepGoal)*100);
                    if(_dayGoalSleeppercent >=100){
                        lastWeekIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    String _daySportHours = String.valueOf(tdtdm.stepTotal);
                    SpannableStringBuilder ssb1 = ClingCommonUtil.buildSizedSpan(_daySportHours, getString(R.string.type3_activity_stepunit_text), 23);
                    lastWeekDayValue.setText(ssb1);
                    // e.g. 12000 steps against a 10000 goal gives 120, so the icon shows; 7500
                    // gives 75, and the icon stays as inflated.
                    _dayGoalStepspercent = (int)(((float)tdtdm.stepTotal/(float)(tDG.stepsGoal))*100);
                    if(_dayGoalStepspercent >=100){
                        lastWeekIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    String _dayCaloriesStr = String.valueOf(tdtdm.caloriesTotal);
                    SpannableStringBuilder ssb2 = ClingCommonUtil.buildSizedSpan(_dayCaloriesStr,getString(R.string.type3_activity_heatunit_text), 23);
                    lastWeekDayValue.setText(ssb2);
                    // Uses the same percent rule as the other pages, with the day's calorie total
                    // against caloriesGoal.
                    _dayGoalCalpercent = (int)(((float)(tdtdm.caloriesTotal)/(float)tDG.caloriesGoal)*100);
                    if(_dayGoalCalpercent >=100){
                        lastWeekIcon.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        table_layout.addView(weekDayInfo);
    }

    //配置上周数据到tl
    protected void loadLastWeekDatas(){
        // Starts at last week's Monday 00:00 and walks forward through Sunday, so rows are added
        // oldest first, the opposite of this week's table.
        long weekDataUnixBegin = thisWeekBeginUnixTime - 7*24*60*60;
        long weekDataUnixEnd = weekDataUnixBegin + 24*60*60 - 1;
        int thisWeek = 7;
        int lastWeekSleepSeconds = 0;
        do {
            TreeSet<HealthRecord> dayRecords = DisplayUtils.getDayTotalRecords(weekDataUnixBegin, weekDataUnixEnd);
            // Days with no record add no row and, unlike this week's days, do not set the download
            // flag; they add nothing to the sleep sum.
            if(dayRecords != null && dayRecords.size() > 0){
                HealthRecord dayRecord = dayRecords.first();
                lastWeekSleepSeconds += dayRecord.sleepTotal;
                addThisWeekContentToTableLayout(tlCaloriesLastWeek,dayRecord,weekDataUnixBegin);
            }
            weekDataUnixEnd = weekDataUnixEnd + 24 * 60 * 60; //后一天的结束时刻
            weekDataUnixBegin = weekDataUnixBegin + 24 * 60 * 60; //后一天0点时刻
        } while (--thisWeek != 0);

        // After seven passes, begin and end point at this week's Monday, and the lookup below uses
        // that day.
        if(pageIndex == 0){
            TreeSet<HealthRecord> firstDayTreeSet = DisplayUtils.getDayTotalRecords(weekDataUnixBegin, weekDataUnixEnd);
            // The last-week average is shown only when this Monday has a record.
            if(firstDayTreeSet != null && firstDayTreeSet.size() > 0){
                HealthRecord _dtdmt = firstDayTreeSet.first();
                LogUtil.logInfo(tag, "dtdmtoday.mStepTotal is " + _dtdmt.stepTotal);
                LogUtil.logInfo(tag, "dtdmtoday.mSleepTotal is " + _dtdmt.sleepTotal);
                // Seconds become minutes and are then divided by 7 however many days had data,
                // e.g. 176400 seconds gives 2940, then 420 minutes, shown as 7 h 0 min.
                int _minutes = lastWeekSleepSeconds/60;
                LogUtil.logInfo(tag, "sleeplastweekminutes is " + _minutes);
                _minutes = _minutes / 7;
                String _dayAddHoursStr = String.valueOf(_minutes / 60);
                String _dayAddMinitusStr = String.valueOf(_minutes % 60);
                SpannableStringBuilder ssb = ClingCommonUtil.buildTwoSizeSpan(_dayAddHoursStr, getString(R.string.time_hour_unit), 20, _dayAddMinitusStr, getString(R.string.time_min_unit), 20);
                tvLastWeekValue.setText(ssb);
                for (int i=1;i<this.weekDays;i++)
                {
                }
            }
        }
    }

    /**
     * The header branch depends on pageIndex. setSleepGoalText is called on every page, but it
     * only acts on the sleep page with a non-null goal.
     */
    protected void bindViews(HealthRecord dtdmtoday,DayGoals tDG)
    {
        // With no record for today, the header fields keep their layout defaults.
        if(dtdmtoday != null){
            switch(pageIndex){
                case 0:
                    bindSleepHeader(dtdmtoday);
                    break;
                case 1:
                    bindStepHeader(dtdmtoday);
                    break;
                case 2:
                    bindCaloriesHeader(dtdmtoday);
                    break;
            }
        }
        setSleepGoalText(tDG);
    }

    protected void loadRecords()
    {
        // Today's window runs from midnight to now, in seconds.
        long todayEndUnixTime = DateUtils.getNowMillis() / 1000;

        TreeSet<HealthRecord> toadyDataTreeSet = DisplayUtils.getDayTotalRecords(todayBeginUnixTime,todayEndUnixTime);
        HealthRecord dtdmtoday = null;
        if(toadyDataTreeSet != null && toadyDataTreeSet.size() > 0){
            dtdmtoday = toadyDataTreeSet.first();
        }
        else{
            isNeedDayDownLoadData = true;
        }
        // A null goal still lets bindViews run; only the goal text is skipped.
        DayGoals tDG = getDayGoal(todayBeginUnixTime);
        if(tDG == null){
            isNeedGoalDownLoadData = true;
        }
        bindViews(dtdmtoday,tDG);
    }

    //进行头标各种数据的绑定操作，根据输入的HealthRecord中的数据判断值来进行赋值
    protected void bindSleepHeader(HealthRecord dtdmtoday)
    {
        // sleepTotal divided by 60 gives minutes, which are then split into hours and minutes.
        int _currentHours = dtdmtoday.sleepTotal / 60;  //(睡眠时间)
        String _currentHoursStr = String.valueOf(_currentHours / 60);
        String _currentMinutesMod = String.valueOf(_currentHours % 60);
        SpannableStringBuilder sb = ClingCommonUtil.buildTwoSizeSpan(_currentHoursStr, getString(R.string.time_hour_unit), 36, _currentMinutesMod, getString(R.string.time_min_unit), 36);
        tvStepCount.setText(sb);
        //当天0点到当前时间的睡眠分钟数
        int adddtdmtoday = DisplayUtils.getSleepSecondsBetween(todayBeginUnixTime, System.currentTimeMillis()/1000)/60 ;
        // adddtdmtoday is already in minutes from the division by 60 above, e.g. 3600 seconds
        // gives 60, shown as 1 h 0 min.
        String _dayAddHoursStr = String.valueOf(adddtdmtoday / 60);
        String _dayAddMinitusStr = String.valueOf(adddtdmtoday % 60);
        sb = ClingCommonUtil.buildTwoSizeSpan(_dayAddHoursStr, getString(R.string.time_hour_unit), 20, _dayAddMinitusStr, getString(R.string.time_min_unit), 20);
        tvDayMetaCal.setText(sb);
        // Both operands are minutes, e.g. a total of 480 minus 60 since midnight leaves 420, shown
        // as 7 h 0 min.
        int _beforeDaytimeHours = _currentHours - adddtdmtoday;//前一天的sleep时间
        String _beforeDaytimeHoursStr = String.valueOf(_beforeDaytimeHours / 60);
        String _beforeDaytimeHoursStrMtod = String.valueOf(_beforeDaytimeHours % 60);
        sb = ClingCommonUtil.buildTwoSizeSpan(_beforeDaytimeHoursStr, getString(R.string.time_hour_unit), 20, _beforeDaytimeHoursStrMtod, getString(R.string.time_min_unit), 20);
        tvDayActiveCal.setText(sb);
    }

    protected void bindStepHeader(HealthRecord dtdmtoday)
    {
        //步数
        int _currentSteps = dtdmtoday.stepTotal;
        String _currentStepsStr = String.valueOf(_currentSteps);
        SpannableStringBuilder ssb = ClingCommonUtil.buildSizedSpan(_currentStepsStr, getString(R.string.type3_activity_stepunit_text), 36);
        tvStepCount.setText(ssb);
        //活动时间
        int _SportsTimeTotal = dtdmtoday.sportsTimeTotal / 60;
        String _SportsTimeTotalStr = String.valueOf(_SportsTimeTotal / 60);
        String _dayActivityTimeStrMtod = String.valueOf(_SportsTimeTotal % 60);
        SpannableStringBuilder sb = ClingCommonUtil.buildTwoSizeSpan(_SportsTimeTotalStr, getString(R.string.time_hour_unit), 20, _dayActivityTimeStrMtod, getString(R.string.time_min_unit), 20);
        tvDayActiveCal.setText(sb);
        //距离
        String _dayDistanceStr = String.format("%.1f", Double.valueOf(dtdmtoday.distanceTotal / 1000.0));

        // The distance string above is distanceTotal divided by 1000.0 and rounded to one decimal
        // in the default locale, e.g. 3456 gives 3.5.
        sb = ClingCommonUtil.buildSizedSpan(_dayDistanceStr, getString(R.string.type2_activity_distanceunit_text), 20);
        tvDayMetaCal.setText(sb);
    }

    //卡路里
    protected void bindCaloriesHeader(HealthRecord dtdmtoday)
    {
        // The int cast drops any fraction, e.g. 1234.9 shows as 1234; sport and metabolism
        // calories below are cut the same way.
        String _dayCaloriesStr = String.valueOf((int)dtdmtoday.caloriesTotal);
        SpannableStringBuilder ssb = ClingCommonUtil.buildSizedSpan(_dayCaloriesStr, getString(R.string.type3_activity_heatunit_text), 36);
        tvStepCount.setText(ssb);
        //运动卡路里
        String _dayActivityCalStr = String.valueOf((int)dtdmtoday.caloriesSport);
        ssb = ClingCommonUtil.buildSizedSpan(_dayActivityCalStr, getString(R.string.type3_activity_heatunit_text), 20);
        tvDayActiveCal.setText(ssb);
        //代谢卡路里
        String _dayMetabolismCalStr = String.valueOf((int)dtdmtoday.caloriesMetabolism);
        ssb = ClingCommonUtil.buildSizedSpan(_dayMetabolismCalStr, getString(R.string.type3_activity_heatunit_text), 20);
        tvDayMetaCal.setText(ssb);
    }

    protected DayGoals getDayGoal(long ts)
    {
        // Returns whatever the shared DailyGoalCache holds for that time; loadRecords treats null
        // as a need to download goals.
        return DailyGoalCache.getInstance().queryGoal(ts);
    }

    String formatDayLabel(long ts)
    {
        // Any time from today's midnight on is labeled as today.
        if(ts >= todayBeginUnixTime)
            return getString(R.string.today_healthinfo_today_text);
        long weekStartTs = thisWeekBeginUnixTime;
        Calendar dayCal = Calendar.getInstance();

        // Days before this week's Monday, which are last week's rows, get a month and day label.
        // Calendar.MONTH is zero-based, hence the plus one, e.g. March 5 gives 3, the month unit,
        // 5, the day unit.
        if(ts < weekStartTs)
        {
            // ts is in seconds and Date takes milliseconds; the fields are then read in the
            // device's default time zone.
            dayCal.setTime(new Date(ts * 1000));
            int month = dayCal.get(Calendar.MONTH) + 1;
            int day = dayCal.get(Calendar.DAY_OF_MONTH);
            return String.valueOf(month) + getString(R.string.month_unit) + String.valueOf(day) + getString(R.string.day_unit);
        }

        dayCal.setTime(new Date(ts * 1000));
        switch (dayCal.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.MONDAY:
                return getString(R.string.today_healthinfo_day1_text);
            case Calendar.TUESDAY:
                return getString(R.string.today_healthinfo_day2_text);

            case Calendar.WEDNESDAY:
                return getString(R.string.today_healthinfo_day3_text);

            case Calendar.THURSDAY:
                return getString(R.string.today_healthinfo_day4_text);

            case Calendar.FRIDAY:
                return getString(R.string.today_healthinfo_day5_text);

            case Calendar.SATURDAY:
                return getString(R.string.today_healthinfo_day6_text);

            case Calendar.SUNDAY:
                return getString(R.string.today_healthinfo_day7_text);
        }

        // Reached only if DAY_OF_WEEK were outside the seven constants, which Calendar does not
        // return.
        return null;
    }

}
