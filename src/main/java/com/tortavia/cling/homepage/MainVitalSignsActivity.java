/*
 * Shows the home screen as a vertical stack of health tiles: steps, heart rate, temperature,
 * sleep, weight, SpO2, stress, blood pressure, calories, UV and VOC. onCreate builds the tile
 * views and the blurred background, and sends the home request. Each onResume registers the BLE
 * receiver, rebuilds the tile order from saved preferences and feature flags, and positions the
 * tiles by top margin. It then reloads tile data from the local database on a worker thread and
 * fires the network requests whose replies arrive in networkCallback. Replies and BLE broadcasts
 * call refreshHealthData again, and weight and SpO2 replies redraw their own tiles. initTileViews
 * must run before layoutTiles and setTileClickListeners, which both read the views it creates.
 */
package com.tortavia.cling.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;
import app.util.VersionUtil;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import cling.db.DatabaseHelper;
import app.model2.HealthRecord;
import app.model2.MemberProfile;
import app.model2.UserProfile;
import app.model2.WeightData;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.gps.db.WeightRecordDao;

import com.tortavia.cling.menu.MainMenuActivity;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingMain2BPView;
import com.tortavia.cling.baseview.ClingMain2SleepBezierTileView;
import com.tortavia.cling.baseview.ClingMain2SportTrailView;
import com.tortavia.cling.baseview.ClingMain2TileView;
import com.tortavia.cling.baseview.ClingMainSPO2TileView;
import com.tortavia.cling.baseview.ClingMainWeightTileView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.basictiles.SportsStatisticsActivity;
import com.tortavia.cling.menu.healthanalysis.NewTodayHealthInfoMainActivity;
import com.tortavia.cling.menu.healthanalysis.TodayUVInfoActivity;
import com.tortavia.cling.menu.healthanalysis.TodayVOCInfoActivity;
import com.tortavia.cling.util.baseactivity.ClingContentCacheActivity;
import com.tortavia.cling.util.blur.BlurImageUtil;
import com.tortavia.cling.util.blur.BitmapFileWriter;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Home activity whose tiles are created in code and placed into tileContainer by layoutTiles
 * rather than declared in the layout resource.
 */
public class MainVitalSignsActivity extends ClingContentCacheActivity {
    private static final String TAG = "MainVitalSignsActivity";

    /**
     * Built from the simple class name plus a suffix. saveCache writes it in the activity/filter
     * branch and loadSpo2Data reads it back.
     */
    private static final String spo2CacheKey = MainVitalSignsActivity.class.getSimpleName() + "_SPO2";

    private ClingMain2TileView stepTileView;     //Steps
    private ClingMain2SleepBezierTileView sleepBezierView;
    private ClingMain2TileView heartRateTileView; //HeartRate

    private ClingMain2TileView tempTileView; //deviceTemp
    private ClingMain2SportTrailView uvTrailView;
    private ClingMain2SportTrailView vocTrailView;
    private ClingMainSPO2TileView spo2View; //SPO2
    private ClingMainSPO2TileView stressView;
    private ClingMain2TileView calorieTileView; //calorie
    private ClingMain2BPView bpView;
    private ClingMainWeightTileView weightView;

    /**
     * Integer tile type codes in display order: 0 heart, 1 temperature, 2 sleep, 3 steps, 4
     * calories, 6 UV, 9 VOC, 15 blood pressure, 16 weight, 20 SpO2, 22 stress. It stays null until
     * the first buildTileOrder, so layoutTiles must not run before it.
     */
    private ArrayList tileOrder = null;
    private int tileIndex = 0;
    private ImageView blurImageView=null;
    private RelativeLayout tileContainer = null;

    /**
     * Indexed by tile type code, so the size of 23 leaves room for the highest code, 22. Only the
     * indexes written in updateTileEnabled can become true; every other index keeps the default
     * false.
     */
    private boolean[] tileEnabled = new boolean[23];

    /**
     * One listener serves every request this screen sends and picks the handler by URL prefix
     * against the server base URL. Every path returns false.
     */
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest req, HashMap map) {
            // Both spellings of the stats path are matched. The flag is marked before the refresh
            // so the refreshed data sees the stats as loaded.
            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"data/activityStats2")||req.url.startsWith(
                    ClingNetWorkService.mServerBaseUrl+"data/activitystats2")) {
                LogUtil.logInfo(TAG, "data/activityStats2 map is "+map.toString());
                DisplayUtils.markStatsLoaded();

                refreshHealthData();
                return false;
            }

            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"data/activity/minute/itemcount?")) {
                LogUtil.logInfo(TAG, "data/activity/minute/itemcount? map is "+map.toString());
                long tTimeStart = DateUtils.getNowSeconds();
                // The check is made against the current time. The tiles are refreshed only when it
                // reports the minute data complete; a false result leaves the screen as it was.
                boolean complete = networkRequester.checkMinuteData(tTimeStart, map, this);
                if(!complete){
                    return false;
                }

                refreshHealthData();
                return false;
            }else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"data/getweight")) {
                LogUtil.logInfo(TAG, "data/getweight map is "+map.toString());
                // Type 0 redraws the weight tile from today's stored records, while the
                // pagerweight branch below passes 1 to redraw from the recent daily records.
                handleWeightResponse(map,0);
                return false;
            }else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"data/pagerweight")) {
                LogUtil.logInfo(TAG, "data/pagerweight map is "+map.toString());
                handleWeightResponse(map,1);
                return false;
            }else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"member/info?")) {
                LogUtil.logInfo(TAG, "onResponse of member/info Map is "+map.toString());
                // A full UserProfile is parsed, but only its signupTime is copied into the shared
                // profile.
                HashMap data = (HashMap) map.get("data");
                UserProfile info = new UserProfile(data);
                DeviceState.getInstance().getSharedHelper().signupTime = info.signupTime;
                return false;
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"data/activity/filter")) {
                LogUtil.logInfo(TAG, "onResponse of data/activity/filter Map is "+map.toString());
                HashMap data = (HashMap)map.get("data");
                // The raw map is cached before parsing so that loadSpo2Data can replay it when
                // layoutTiles places the SpO2 tile again. A null minute list skips the view
                // update, while an empty list still reaches updateSpo2View as an empty list.
                saveCache(spo2CacheKey,data);
                ArrayList mnmhs =  DisplayUtils.getArrayList(data, "activityminutedata");

                if(mnmhs!=null) {

                    ArrayList arrmin = new ArrayList();

                    if (mnmhs.size() > 0) {
                        Iterator iterator = mnmhs.iterator();

                        while (iterator.hasNext()) {
                            Map mnm = (Map) iterator.next();
                            MinuteData min = new MinuteData(mnm);
                            arrmin.add(min);
                        }
                        // Sorting relies on MinuteData's own ordering, and the entries must be
                        // MinuteData because the parse loop above builds them.
                        Collections.sort(arrmin);
                    }
                    updateSpo2View(arrmin);
                }
                return false;
            }

            return false;
        }


        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object result) {
        }


        @Override
        public void onNetworkFailed(ServerRequest req, Object result) {
            // Only a pagerweight failure is shown to the user. A stats failure is just logged, and
            // failures of every other request are ignored.
            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"data/activityStats2")||req.url.startsWith(
                    ClingNetWorkService.mServerBaseUrl+"data/activitystats2")) {
                LogUtil.logInfo(TAG, "data/activityStats2 failed ");
            } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"data/pagerweight")) {
                LogUtil.logInfo(TAG, "data/pagerweight failed ");
                showErrorMessage(result);
            }
        }


        @Override
        public void onResponse(ServerRequest req, String result) {
        }
    };



    /**
     * Stacks the visible tiles by giving each one a top margin inside the RelativeLayout. The
     * margin is the sum of five counters, each times its slot height in pixels: a dp height plus a
     * 10dp gap. Steps, temperature, weight, SpO2, stress and calories advance stepPos, which uses
     * the 205dp slot; heart uses heartPos and sleep uses sleepPos at 230dp. Blood pressure uses
     * walkPos at 180dp, and UV and VOC use pm25Pos at 140dp. With dpToPx doubling values, the
     * order [3, 2, 15] puts steps at 0, sleep at 430 and blood pressure at 430 + 480 = 910.
     */
    private void layoutTiles() {
        int yPosStep = 205; // 每个项目竖向占位高度
        int yPosSleep = 230;
        int yPosHeart = 205;
        int yPosWalk = 180;
        int yPosPM25 = 140;
        // From here on the five values are pixel slot heights that include the gap, not the dp
        // tile heights passed to LayoutParams.
        yPosStep =  DisplayUtils.dpToPx(yPosStep) + DisplayUtils.dpToPx(10);
        yPosPM25 = DisplayUtils.dpToPx(yPosPM25) + DisplayUtils.dpToPx(10);
        yPosSleep = DisplayUtils.dpToPx(yPosSleep) + DisplayUtils.dpToPx(10);
        yPosWalk = DisplayUtils.dpToPx(yPosWalk) + DisplayUtils.dpToPx(10);
        yPosHeart = DisplayUtils.dpToPx(yPosHeart) + DisplayUtils.dpToPx(10);

        // A tile is placed only when its flag is set in this mask, so a type listed in tileOrder
        // can still be skipped.
        long key = StatCalculator.getCurrentFeatureMask();

        // Clearing first lets tiles whose flag or setting went off since the last pass disappear.
        // A type listed twice is moved by the later removeView and addView, but its counter still
        // advances, leaving an empty slot at its first position.
        tileContainer.removeAllViews();
        int stepPos = 0;
        int heartPos = 0;
        int sleepPos = 0;
        int walkPos = 0;
        int pm25Pos = 0;
        int hlp;
        LogUtil.logInfo(TAG, "arrNewTileOrder.size() is "+tileOrder.size());
        // Tiles are processed in list order, so the margin of each tile depends only on the tiles
        // placed before it.
        for(int idx=0;idx<tileOrder.size();idx++) {
            // Entries must be Integer for this unboxing cast; codes missing from the switch fall
            // to default and take no space.
            int type = (int) tileOrder.get(idx);
            LogUtil.logInfo(TAG, "arrNewTileOrder get type is "+type);
            switch(type){
                case 3: {
                    // if has step data value ---->add step
                    if(StatCalculator.hasStepsFlag(key)) {
                        // The view is 205dp tall while its slot is 205dp plus the 10dp gap, which
                        // gives the spacing between tiles.
                        RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(
                                205));
                        hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                yPosWalk * walkPos;
                        relParam1.setMargins(0, hlp, 0, 0);
                        stepTileView.setLayoutParams(relParam1);
                        tileContainer.removeView(stepTileView);
                        tileContainer.addView(stepTileView);
                        LogUtil.logInfo(TAG,"add a stepview");
                        stepPos++;
                    }
                }
                break;
                case 0: {
                    // if has heartrate -data value ---->add heart
                    if(StatCalculator.hasHeartRateFlag(key)) {
                        // Besides the mask flag, the heart tile needs the heart setting, or an
                        // account that is not bound.
                        if (DisplayUtils.isHeartEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                            RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(205));
                            hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                    yPosWalk * walkPos;
                            relParam1.setMargins(0, hlp, 0, 0);
                            heartRateTileView.setLayoutParams(relParam1);
                            tileContainer.removeView(heartRateTileView);
                            tileContainer.addView(heartRateTileView);
                            LogUtil.logInfo(TAG,"add a Hrview");

                            heartPos++;
                        }
                    }
                }
                break;
                case 1:{
                    // if has temperature data value ---->add temp
                    if(StatCalculator.hasTemperatureFlag(key)){
                        // Temperature uses the same rule as heart, with its own setting, and takes
                        // a standard 205dp slot through stepPos.
                        if (DisplayUtils.isTempEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                            RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(
                                    205));
                            hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                    yPosWalk * walkPos;
                            relParam1.setMargins(0, hlp, 0, 0);
                            tempTileView.setLayoutParams(relParam1);
                            tileContainer.removeView(tempTileView);
                            tileContainer.addView(tempTileView);
                            LogUtil.logInfo(TAG,"add a tempview");
                            stepPos++;
                        }
                    }
                }
                break;
                case 2:{
                    //if has sleep -data value ---->add sleepView
                    if(StatCalculator.hasSleepFlag(key)) {
                        // Sleep is the one tile at 230dp, and sleepPos advances by the matching
                        // 230dp-plus-gap slot.
                        RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils
                                .dpToPx(230));
                        hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                yPosWalk * walkPos;
                        relParam1.setMargins(0, hlp, 0, 0);
                        sleepBezierView.setLayoutParams(relParam1);
                        tileContainer.removeView(sleepBezierView);
                        tileContainer.addView(sleepBezierView);
                        LogUtil.logInfo(TAG,"add a sleepview");
                        sleepPos++;
                    }
                }
                break;
                case 16:{
                    //if has weight data ---->add weightview
                    if(StatCalculator.hasWeightFlag(key)) {
                        RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils
                                .dpToPx(205));
                        hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                yPosWalk * walkPos;
                        relParam1.setMargins(0, hlp, 0, 0);
                        weightView.setLayoutParams(relParam1);
                        tileContainer.removeView(weightView);
                        tileContainer.addView(weightView);
                        LogUtil.logInfo(TAG,"add a weightview");
                        stepPos++;
                    }
                }
                break;
                case 20:{
                    //if has SPO2 data ---->add spo2View
                    if(StatCalculator.hasSpo2Flag(key)) {
                        RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils
                                .dpToPx(205));
                        hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                yPosWalk * walkPos;
                        relParam1.setMargins(0, hlp, 0, 0);
                        spo2View.setLayoutParams(relParam1);
                        tileContainer.removeView(spo2View);
                        tileContainer.addView(spo2View);
                        // Each time the SpO2 tile is placed it is redrawn from the cached filter
                        // reply, so it shows data before the fresh request started in onResume
                        // answers.
                        loadSpo2Data();
                        stepPos++;
                        LogUtil.logInfo(TAG,"add a spo2view");
                    }
                }
                break;
                case 22:
                {
                    //if has stress data ---->add stressView
                    if(StatCalculator.hasStressFlag(key)) {
                        // Stress needs both the mask flag and the stress setting. It uses a
                        // ClingMainSPO2TileView but keeps its own instance.
                        if (DisplayUtils.isStressEnabled()) {
                            RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils
                                    .dpToPx(205));
                            hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                    yPosWalk * walkPos;
                            relParam1.setMargins(0, hlp, 0, 0);
                            stressView.setLayoutParams(relParam1);
                            tileContainer.removeView(stressView);
                            tileContainer.addView(stressView);
                            LogUtil.logInfo(TAG, "add a stressview");
                            stepPos++;
                        }
                    }
                }
                break;
                case 15:{
                    // if has blood pressure data value ---->add bpview
                    if(StatCalculator.hasBloodPressureFlag(key)){
                        // Blood pressure gets the shorter 180dp view, and walkPos advances by the
                        // 180dp-plus-gap slot, so later tiles move up by that amount.
                        RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(
                                180));
                        hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                yPosWalk * walkPos;
                        relParam1.setMargins(0, hlp, 0, 0);
                        bpView.setLayoutParams(relParam1);
                        tileContainer.removeView(bpView);
                        tileContainer.addView(bpView);
                        LogUtil.logInfo(TAG,"add a bpview");
                        walkPos++;
                    }
                }
                break;
                case 4:{
                    //if has calorie data ---->add calorieview
                    if(StatCalculator.hasCaloriesFlag(key)) {
                        RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils
                                .dpToPx(205));
                        hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                yPosWalk * walkPos;
                        relParam1.setMargins(0, hlp, 0, 0);
                        calorieTileView.setLayoutParams(relParam1);
                        tileContainer.removeView(calorieTileView);
                        tileContainer.addView(calorieTileView);
                        LogUtil.logInfo(TAG,"add a calview");
                        stepPos++;
                    }
                }
                break;
                case 6:{
                    //if has UV -data value ---->add uvView
                    if(StatCalculator.hasUvFlag(key)) {
                        // UV and VOC are the 140dp trail views and share pm25Pos. Two of them in a
                        // row occupy two 150dp slots.
                        RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils
                                .dpToPx(140));
                        hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                yPosWalk * walkPos;
                        relParam1.setMargins(0, hlp, 0, 0);
                        uvTrailView.setLayoutParams(relParam1);
                        tileContainer.removeView(uvTrailView);
                        tileContainer.addView(uvTrailView);
                        LogUtil.logInfo(TAG,"add a uvview");
                        pm25Pos++;
                    }
                }
                break;
                case 9:{
                    //if has VOC -data value ---->add vocView
                    if(StatCalculator.hasVocFlag(key)) {
                        RelativeLayout.LayoutParams relParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils
                                .dpToPx(140));
                        hlp = yPosStep * stepPos + yPosPM25 * pm25Pos + yPosSleep * sleepPos + yPosHeart * heartPos +
                                yPosWalk * walkPos;
                        relParam1.setMargins(0, hlp, 0, 0);
                        vocTrailView.setLayoutParams(relParam1);
                        tileContainer.removeView(vocTrailView);
                        tileContainer.addView(vocTrailView);
                        LogUtil.logInfo(TAG,"add a vocview");
                        pm25Pos++;
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Replays the cached activity/filter data through the same parse-and-sort steps as the network
     * branch. When nothing is cached, or the cached map has no minute list, the SpO2 tile is left
     * untouched.
     */
    private void loadSpo2Data() {
          Map data  =   getCachedMap(spo2CacheKey);

        if(data!=null) {
            ArrayList mnmhs =  DisplayUtils.getArrayList(data, "activityminutedata");

            if(mnmhs!=null) {

                ArrayList arrmin = new ArrayList();

                if (mnmhs.size() > 0) {
                    Iterator iterator = mnmhs.iterator();

                    while (iterator.hasNext()) {
                        Map mnm = (Map) iterator.next();
                        MinuteData min = new MinuteData(mnm);
                        arrmin.add(min);
                    }
                    Collections.sort(arrmin);
                }
                updateSpo2View(arrmin);
            }
        }
    }

    /**
     * Copies the current feature mask into tileEnabled. Only the eleven known tile codes are
     * written, so buildTileOrder finds every other index disabled.
     */
    private void updateTileEnabled() {

        long key = StatCalculator.getCurrentFeatureMask();

        tileEnabled[2] = StatCalculator.hasSleepFlag(key);
        tileEnabled[4] = StatCalculator.hasCaloriesFlag(key);
        tileEnabled[1] = StatCalculator.hasTemperatureFlag(key);
        tileEnabled[0] = StatCalculator.hasHeartRateFlag(key);
        tileEnabled[3] = StatCalculator.hasStepsFlag(key);
        tileEnabled[6] = StatCalculator.hasUvFlag(key);
        tileEnabled[9] = StatCalculator.hasVocFlag(key);
        tileEnabled[15] = StatCalculator.hasBloodPressureFlag(key);
        tileEnabled[16] = StatCalculator.hasWeightFlag(key);
        tileEnabled[20] = StatCalculator.hasSpo2Flag(key);
        tileEnabled[22] = StatCalculator.hasStressFlag(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Logging for this tag is enabled first so the later steps can log.
        LogUtil.enableTag(TAG);
        // initialize the tile views
        initTileViews();

        // Must follow initTileViews, because the blurred bitmap is shown in blurImageView, which
        // that method looks up.
        blurBackground();

        // The home request goes out once per creation, while the per-day data requests are
        // repeated in every onResume.
        requestHomeData();
        setTileClickListeners();
    }


    /**
     * Sends the home request with the shared profile's status. When the base class has no
     * networkRequester, nothing is sent.
     */
    private void requestHomeData(){
       MemberProfile helper = DeviceState.getInstance().getSharedHelper();
        if(networkRequester!=null)
        networkRequester.requestSocialUserHome(helper.status, networkCallback);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered only while the
        // screen is in the foreground.
        unregisterReceiver(bleBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From Android 14, receivers registered at runtime must declare whether they are exported,
        // so the not-exported flag is passed. Older versions restrict senders by permission
        // instead.
        if (VersionUtil.isAndroid14OrLater()) {
            registerReceiver(bleBroadcastReceiver, MainMenuActivity.makeBleCommunicatorInterFilter(), Context
                    .RECEIVER_NOT_EXPORTED);

        }else {
            registerReceiver(bleBroadcastReceiver, MainMenuActivity.makeBleCommunicatorInterFilter(),
                    VersionUtil.RECEIVER_PERMISSION, null);
        }
        // The order matters: buildTileOrder fills tileOrder, layoutTiles reads it, and
        // refreshHealthData then fills the placed tiles with data.
        buildTileOrder();
        layoutTiles();
        refreshHealthData();

        // All three replies come back through networkCallback. The stats and minute-data branches
        // trigger another refresh, and the weight and filter branches redraw their own tiles.
        if(networkRequester!=null){
            networkRequester.requestMinuteDataForDay(DateUtils.getNowSeconds(), networkCallback);
            networkRequester.requestDailyWeight(1, 30, "desc",
                    networkCallback);
            // add spo2
            networkRequester.requestFilterMinuteData("o2", 5, networkCallback);
        }


    }


    @Override
    protected void initNavBar() {
        // The navigation bar is looked up in the content view before it is configured.
        navBar = (NavigationBarView) this.findViewById(R.id.ns_w_navigation_bar);
        setupNavigationBar();


    }

    @Override
    protected void onNavText2Clicked() {
               // The second navigation text opens the detailed health information screen.
               openActivity(NewTodayHealthInfoMainActivity.class);
    }

    @Override
    protected void onRefresh() {
    }

    /**
     * Initialize navigation bar
     */
    private void setupNavigationBar() {
        // Sets the title and a clickable 25dp square right-hand image.
        navBar.setNavTitle(R.string.nav_home_title);
        navBar.setNavRightClickable(true);
        navBar.setNavRightImageSize(DisplayUtils.dpToPx(25), DisplayUtils.dpToPx(25));
        navBar.setNavRightImage(R.drawable.umbrella);

    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.nav_mainvitalsigns_view);
    }



    /**
     * Generates a blurred copy of the background chosen in preferences and loads it scaled to the
     * blurred width. The bitmap is stored in the shared ImageCache, and showCachedBitmap draws the
     * cached image into the view.
     */
    private void blurBackground() {
        BlurImageUtil.generateBlur(this, ClingSharedPreferenceUtil.getInstance().getMianbgResidIndex());
        Bitmap bitmap = BlurImageUtil.loadBlurredScaledToWidth(this, BitmapFileWriter.getBlurredWidth(this));
        ImageCache cache = ImageCache.getInstance();
        cache.bitmap = bitmap;
        showCachedBitmap(blurImageView);


    }


    /**
     * The tiles are constructed in code with null attributes and are added to tileContainer only
     * by layoutTiles. stressView reuses the SpO2 tile class.
     */
    private void initTileViews() {
        blurImageView = (ImageView) this.findViewById(R.id.nav_main_bkgrd_imgview);
        tileContainer = (RelativeLayout) findViewById(R.id.tile_container);
        stepTileView = new ClingMain2TileView(this, null);
        sleepBezierView = new ClingMain2SleepBezierTileView(this, null);
        calorieTileView = new ClingMain2TileView(this, null);
        tempTileView = new ClingMain2TileView(this, null);
        stressView = new ClingMainSPO2TileView(this, null);
        heartRateTileView = new ClingMain2TileView(this, null);
        uvTrailView = new ClingMain2SportTrailView(this, null);
        vocTrailView = new ClingMain2SportTrailView(this, null);
        bpView = new ClingMain2BPView(this, null);
        weightView = new ClingMainWeightTileView(this, null);
        spo2View = new ClingMainSPO2TileView(this,null);
    }

    /**
     * Link tiles with activities
     */
    private void setTileClickListeners()
    {
            if (stepTileView != null) {
                stepTileView.setType(3);
                stepTileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("sportType", 3);
                        bundle.putLong("daytime", DateUtils.getNowSeconds());

                        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                    }
                });
            }

        if (heartRateTileView != null)
        {
            heartRateTileView.setType(0);
            heartRateTileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("sportType", 0);
                    bundle.putLong("daytime", DateUtils.getNowSeconds());
                    openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                }
            });
        }
            if (sleepBezierView != null) {
                sleepBezierView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.logInfo(TAG, "mSleepBezierView clicked");
                        Bundle bundle = new Bundle();
                        bundle.putInt("sportType", 2);
                        bundle.putLong("daytime", DateUtils.getNowSeconds());
                        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                    }
                });
            }
            if (calorieTileView != null) {
                calorieTileView.setType(4);
                calorieTileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("sportType", 4);
                        bundle.putLong("daytime", DateUtils.getNowSeconds());
                        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                    }
                });
            }
            if (tempTileView != null) {
                tempTileView.setType(1);
                tempTileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("sportType", 1);
                        bundle.putLong("daytime", DateUtils.getNowSeconds());
                        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                    }
                });
            }

            if (stressView != null) {
                stressView.setType(1);
                stressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("sportType", 22);
                        bundle.putLong("daytime", DateUtils.getNowSeconds());
                        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                    }
                });
            }
            // UV and VOC get a layout style and a click target only when their features are
            // enabled. Otherwise they stay plain, unclickable views.
            if (uvTrailView != null && DisplayUtils.isUvEnabled()) {
                uvTrailView.applyPlainLayout();
                uvTrailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openActivity(TodayUVInfoActivity.class);


                    }
                });
            }

            if (DisplayUtils.isVocEnabled() && vocTrailView != null) {
                vocTrailView.applyCenteredLayout();
                vocTrailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openActivity(TodayVOCInfoActivity.class);
                    }
                });
            }
        // Blood pressure is made clickable when any one of the seven blood pressure sources is
        // active.
        if(DisplayUtils.isBpSourceA() || DisplayUtils.isBpSourceB() || DisplayUtils.isBpSourceC() || DisplayUtils.isBpSourceD() ||DisplayUtils.isBpSourceE() ||DisplayUtils.isBpSourceF() ||DisplayUtils.isBpSourceG()) {
            if (bpView != null) {
                bpView.setType(15);
                bpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("sportType", 15);
                        bundle.putLong("daytime", DateUtils.getNowSeconds());
                        openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                    }
                });
            }
        }

        if(weightView!=null) {
            weightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("sportType", 16);
                    bundle.putLong("daytime", DateUtils.getNowSeconds());
                    openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                }
            });
        }

        // add SPO2 listener
        if(spo2View!=null){
            spo2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("sportType", 20);
                    bundle.putLong("daytime", DateUtils.getNowSeconds());
                    openActivityWithBundle(SportsStatisticsActivity.class, bundle);
                }
            });
        }
    }

    /**
     * Builds the order of tiles: a list of tile types
     */
    private void buildTileOrder() {
        // A saved order replaces the list in memory. Without one, a list kept from an earlier
        // onResume is reused and refiltered below instead of being rebuilt.
        if (DisplayUtils.isTileOrderSaved()) {
            // restore the tile order from shared preferences
            tileOrder = ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder();
        }
        if (tileOrder == null) {
            // create a new tile order
            tileOrder = new ArrayList();
        } else {
            LogUtil.logInfo(TAG, "arrNewTileOrder is "+ tileOrder.toString());
        }
        // query the enabled tile status
        updateTileEnabled();

        // Both lists start in ascending code order because the loop walks tileEnabled by index.
        ArrayList enabedTiles = new ArrayList();
        ArrayList disabledTiles = new ArrayList();

        for (int i = 0; i < tileEnabled.length; ++i) {
            if (tileEnabled[i]) {
                enabedTiles.add(i);
            } else {
                disabledTiles.add(i);
            }
        }

        // On a fresh order, enabled tiles are added in ascending code order, subject to
        // addToTileOrder. For example, with an account bound, no saved order, the heart setting on
        // and flags for 0, 2 and 3, only 0 survives. Tiles 2 and 3 need a saved order or an
        // unbound account.
        if (tileOrder.size() <= 0) {
            // it is a new (and clean) tile order
            // simply move enabled tiles into the tile order
            for (int i = 0; i < enabedTiles.size(); ++i) {
                addToTileOrder((Integer) enabedTiles.get(i));
            }
        } else {

            // The copy is needed because addToTileOrder appends to tileOrder, which is cleared
            // before being refilled.
            ArrayList copyOfTileOrder = new ArrayList(tileOrder);
            tileOrder.clear();

            // re-add the previous tiles in their old order
            int position = -1;

            // A kept order is only refiltered, without consulting tileEnabled. Tiles enabled since
            // it was made are not added, and duplicates are kept.
            for (int i = 0; i < copyOfTileOrder.size(); ++i) {
                {
                    position = (int) copyOfTileOrder.get(i);
                    addToTileOrder(position);
                }
            }
        }

    }


    /**
     * Adds the tile to the tile order if it may be shown
     */
    private void addToTileOrder(int tileType) {
        // Decides per code whether the tile may appear. Weight is always allowed, and codes
        // outside the switch are dropped by default, which keeps unknown saved entries out of the
        // list.
        boolean check = true;
        switch (tileType) {

            // Calories, sleep and steps share one rule: a saved order exists, or no account is
            // bound.
            case 4:
                check = DisplayUtils.isTileOrderSaved() || !ClingSharedPreferenceUtil.getInstance().isAccountBound();
                break;
            case 0:
                // Heart and temperature are allowed by their own settings or by an unbound
                // account.
                check = DisplayUtils.isHeartEnabled()|| !ClingSharedPreferenceUtil.getInstance().isAccountBound();
                break;
            case 2:
                check = DisplayUtils.isTileOrderSaved() || !ClingSharedPreferenceUtil.getInstance().isAccountBound();
                break;
            case 3:
                check = DisplayUtils.isTileOrderSaved() || !ClingSharedPreferenceUtil.getInstance().isAccountBound();
                break;
            case 1:
                check = DisplayUtils.isTempEnabled() || !ClingSharedPreferenceUtil.getInstance().isAccountBound();
                break;
            case 9:
                // VOC, UV, blood pressure, stress and SpO2 depend only on their settings, with no
                // account check.
                check=   DisplayUtils.isVocEnabled();
                break;
            case 6:
                check=   DisplayUtils.isUvEnabled();
                break;
            case 15:
                check=   DisplayUtils.isBpEnabled();
                break;
            case 16:
                check=   true;
                break;
            case 22:
                check = DisplayUtils.isStressEnabled();
                break;
            case 20:
                check = DisplayUtils.isSpo2Enabled();
                break;

            default:
                check = false;
                break;
        }

        // Appends without checking for an existing entry, so repeated codes in a saved order stay
        // repeated.
        if (check)
            tileOrder.add(tileType);

    }


    /**
     * Every call starts a new worker thread. The lock only serializes starting the thread, so
     * several refreshes can run at once.
     */
    private void refreshHealthData() {

        synchronized (this) {
            // show progress dialog
            showDefaultProgress();
            // start a thread to refresh health data
            new Thread(refreshRunnable).start();

            // Called right after start, without waiting for the worker, so the progress indicator
            // does not track the refresh's completion.
            dismissProgressAsync();
        }
    }


    /**
     * A single Runnable instance is shared by every refresh thread and holds no state of its own.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTileData();
        }
    };

    /**
     * Loads today's minute data and day summary and updates the tiles
     */
    private void refreshTileData() {
        // Runs on the worker thread. It reads minute rows from 12 hours before today's start
        // (43200 s) to the end of today (86400 s), a 36-hour window; today starting at T gives [T
        // - 43200, T + 86400]. It also reads today's summary record, then hands both to the UI
        // thread.
        long todayBeginSeconds = DateUtils.getTodayBeginSeconds();
        ArrayList arr = ClingCommonUtil.queryDbList(todayBeginSeconds - 43200L, 86400L + todayBeginSeconds);
        HealthRecord dtdm = DisplayUtils.getDayTotalRecord(todayBeginSeconds);
        updateTileViews(arr, dtdm);
    }

    /**
     * Computes each tile's score and draws it on the UI thread, so the database counts made here
     * also run on the UI thread. dtdm must be non-null, since its fields are read without a check.
     */
    private void updateTileViews(ArrayList arrHRMins, HealthRecord dtdm) {
        // put all ui related operations on UI thread
        runOnUiThread(new Runnable() {
            public void run() {


                LogUtil.logInfo(TAG,"updateHealthIndexOnUiThread is in");

                LogUtil.logInfo(TAG,"ClingData.getInstance().mHealthGoal is "+ DeviceState.getInstance().currentGoal.toString());
                long daystart = DateUtils.getTodayBeginSeconds();
                UserProfile info = DeviceState.getInstance().getSharedHelper();
                DatabaseHelper dbh = DatabaseHelper.getInstance();
                // The zone table must hold at least five boundaries. The four heart zones are the
                // ranges between consecutive entries, and each count is divided by 60.
                int[] hrRange = DisplayUtils.getHeartZones(info.age, info.gender);
                float min1t = dbh
                        .countHeartRateMinutesOfDay(daystart, hrRange[0], hrRange[1]) / 60f;
                float min2t = dbh
                        .countHeartRateMinutesOfDay(daystart, hrRange[1], hrRange[2]) / 60f;
                float min3t = dbh
                        .countHeartRateMinutesOfDay(daystart, hrRange[2], hrRange[3]) / 60f;
                float min4t = dbh
                        .countHeartRateMinutesOfDay(daystart, hrRange[3], hrRange[4]) / 60f;

                // Despite its name, this holds the day's average heart rate and feeds the heart
                // score together with the four zone values.
                float totaldistance = dbh.getDayAverageHeartRate(daystart);

                float totalScoreHeart = StatCalculator.weightedScoreFromState(info, totaldistance, min1t, min2t, min3t, min4t);

                float totalScoreStress = DisplayUtils.getStressScore(daystart);
                // Sleep total is divided by 60 before scoring, while steps and sport calories are
                // scored as stored.
                float totalScoreSleep = StatCalculator.calcRateScoreFromState(info, dtdm.sleepTotal/ 60f);
                float totalScoreStep = StatCalculator.calcTierScoreFromState(info, dtdm.stepTotal);

                float totalScoreCalories = StatCalculator.percentFromState(info, (float) dtdm.caloriesSport );

                if (stepTileView != null) {
                    ArrayList arrDistance = new ArrayList();
                    arrDistance.add(dtdm.restStepTotal);
                    arrDistance.add(dtdm.distanceTotal);
                    // Full progress is drawn only when minute rows exist. With none, the tile
                    // shows just the step goal.
                    if (arrHRMins != null && arrHRMins.size() > 0)
                        stepTileView.updateProgress((int) totalScoreStep,
                                DeviceState.getInstance().currentGoal.stepsGoal, dtdm.stepTotal, arrDistance, arrHRMins, false);
                    else
                        stepTileView.setGoal(DeviceState.getInstance().currentGoal.stepsGoal);
                }
                if (heartRateTileView != null) {
                    ArrayList arrMin = new ArrayList();

                    // The cast applies to min1t before the multiplication, so a zone value of 1.5
                    // truncates to 1 and is stored as 60.
                    arrMin.add((int) min1t * 60);
                    arrMin.add((int) min2t * 60);
                    arrMin.add((int) min3t * 60);
                    arrMin.add((int) min4t * 60);

                    heartRateTileView.updateProgress((int) totalScoreHeart, 0, dtdm.heartRate,
                            arrMin, arrHRMins, false);
                }
                  if (sleepBezierView != null) {
                      sleepBezierView.drawData(DateUtils.getNowSeconds(),(int) totalScoreSleep, DeviceState.getInstance().currentGoal.sleepGoal, dtdm.sleepTotal);
                  }
                if (calorieTileView != null) {
                    ArrayList arrCal = new ArrayList();
                    arrCal.add((int) dtdm.caloriesSport);
                    // The second entry is the non-sport share, total minus sport. For example,
                    // 2000 total and 300 sport give 1700. When sport exceeds total, such as 200
                    // and 300, the metabolism value is used instead.
                    arrCal.add((int) ((dtdm.caloriesTotal - dtdm.caloriesSport) >= 0 ? (dtdm.caloriesTotal - dtdm
                            .caloriesSport) : dtdm.caloriesMetabolism));
                    calorieTileView.updateProgress((int)totalScoreCalories, DeviceState.getInstance().currentGoal
                                    .caloriesGoal, (float) dtdm.caloriesTotal, arrCal,
                            arrHRMins, false);
                }

                if (tempTileView != null) {
                    ArrayList nptemp = new ArrayList();
                    // Minutes of skin temperature are counted in three bands (0–30, 30–35 and
                    // 35–50) and passed as the tile's breakdown list.
                    long value = dbh.countSkinTempMinutesOfDay(daystart, 0.0, 30.0);
                    nptemp.add((int) value);

                    value = dbh.countSkinTempMinutesOfDay(daystart, 30.0, 35.0);
                    nptemp.add((int) value);

                    value = dbh.countSkinTempMinutesOfDay(daystart, 35.0, 50.0);
                    nptemp.add((int) value);

                    // A connection state of 1 shows body temperature with the last flag true; any
                    // other state shows skin temperature. Both calls pass the stress score as the
                    // tile score.
                    if (DeviceState.getInstance().getConnectionState() == 1)
                        tempTileView.updateProgress((int)totalScoreStress, 0, (float) dtdm.bodyTemperature, nptemp,
                                arrHRMins, true);
                    else
                        tempTileView.updateProgress((int) totalScoreStress, 0, dtdm.skinTemperature, nptemp,
                                arrHRMins, false);
                }

                // The UV and VOC tiles are updated only when their features are enabled, matching
                // the click setup.
                if(DisplayUtils.isUvEnabled() && uvTrailView!=null)
                {

                 uvTrailView.setLevel(dtdm.uv);
                }

                if(DisplayUtils.isVocEnabled() &&vocTrailView!=null)
                {
                    int tempdr = dbh.getMaxVocSince(900);


                    vocTrailView.setScore(tempdr);


                }

                if((DisplayUtils.isBpSourceA() || DisplayUtils.isBpSourceB() || DisplayUtils.isBpSourceC() || DisplayUtils.isBpSourceD() ||DisplayUtils.isBpSourceE() ||DisplayUtils.isBpSourceF() ||DisplayUtils.isBpSourceG()) && bpView!=null) {
                        LogUtil.logInfo(TAG, "dtdm.mnBPhp" + dtdm.bpHighPressure);
                        LogUtil.logInfo(TAG,"dtdm.mnBPlp" + dtdm.bpLowPressure);
                        // high and low pressure packed into one value
                        float bpData = (dtdm.bpHighPressure * 1000) + dtdm.bpLowPressure;
                        long todaybegin = DateUtils.getTodayBeginSeconds();
                        long end = todaybegin + 86400L;
                        ArrayList list = ClingCommonUtil.queryDbList(todaybegin,end);
                        // bpData packs both values, so 120 high and 80 low become 120080, which
                        // needs the low value to stay below 1000. Today's minute rows from
                        // midnight to midnight are passed alongside.
                        bpView.updateData(100, 0, bpData, null, list);
                    }
                // add weight view
                if(weightView!=null) {
                    ArrayList arrWPMList = WeightRecordDao.getInstance().getDailyRecords(5);
                    if(arrWPMList!=null) {
                        LogUtil.logInfo(TAG,"arrWPMList.size is " + arrWPMList.size());

                        // This runs inside a runnable already on the UI thread, and runOnUiThread
                        // runs its action immediately when called from the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                weightView.setView(arrWPMList);
                            }
                        });
                    }
                }
                // The stress tile is filled when source F is active or stress is enabled. It
                // receives only today's minute rows whose stress value is above zero.
                if((DisplayUtils.isBpSourceF()||DisplayUtils.isStressEnabled()) && stressView!=null) {
                    daystart = DateUtils.getTodayBeginSeconds();
                    ArrayList arrmin = ClingCommonUtil.queryDbList(daystart, 86400L + daystart);
                    ArrayList arrONE = new ArrayList();
                    LogUtil.logInfo(TAG,"stress arrmin size is " + arrmin.size());
                    Iterator iterator2 = arrmin.iterator();
                    while (iterator2.hasNext()) {
                        MinuteData md = (MinuteData) iterator2.next();
                        if (md.stress > 0) {
                            arrONE.add(md);
                        }
                    }
                    LogUtil.logInfo(TAG, "stress arrmin size is " + arrONE.size());
                    stressView.setView(arrONE);
                }
            }
        });
    }

    /**
     * Posts the redraw to the UI thread because network replies may arrive on another thread.
     * spo2View must already exist, which onCreate ensures.
     */
    private void updateSpo2View(final ArrayList spo2array) {

        runOnUiThread(new Runnable() {
            public void run() {

                spo2View.setView(spo2array);

            }
        });
    }

    /**
     * Saves every weight entry in the reply, then redraws the weight tile. Type 0 redraws from
     * today's records, and any other type from the recent daily records.
     */
    private void handleWeightResponse(HashMap map,int type){

        Map data = DisplayUtils.getMap(map, "data");
        ArrayList arrMapWeights = DisplayUtils.getArrayList(data, "weight");
        LogUtil.logInfo(TAG,"arrMapWeights.size is " + (arrMapWeights == null ? 0 : arrMapWeights.size()));
        // A missing or empty weight list skips the save but still redraws from the stored records.
        if (arrMapWeights != null && arrMapWeights.size() > 0) {
            Iterator iterator = arrMapWeights.iterator();
            while (iterator.hasNext()) {
                Map wpmdata = (Map) iterator.next();
                WeightData wpm = new WeightData(wpmdata, 1);
                LogUtil.logInfo(TAG,"wpm is " + wpm.toString());
                WeightRecordDao.getInstance().saveRecord(wpm);

            }
        }

        Runnable runnable = null;
        if(type==0) {
            final long dayBegin = DateUtils.getDayBeginSeconds(DateUtils.getNowSeconds());
            // dayBegin + 86399 is the last second of the same day, so the range covers exactly one
            // day.
            final ArrayList arrWPMList = WeightRecordDao.getInstance().getRecordsBetween(dayBegin, dayBegin + 86399);
            LogUtil.logInfo(TAG,"arrWPMList.size is " + arrWPMList.size());

            runnable = new Runnable() {
                @Override
                public void run() {
            weightView.setView(arrWPMList);
                }};
        }else{

                final ArrayList arrWPMList = WeightRecordDao.getInstance().getDailyRecords(5);
                if(arrWPMList!=null) {
                    LogUtil.logInfo(TAG,"arrWPMList.size is " + arrWPMList.size());
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            weightView.setView(arrWPMList);
                        }};
                }else{
                   // With no daily records there is nothing to show, so the method returns before
                   // posting a runnable.
                   return;
                }

        }

        // The tile update is posted to the UI thread because this is reached from the network
        // callback.
        runOnUiThread(runnable);
    }


    /**
     * Listens for the BLE service broadcasts named below. Both known actions trigger the same
     * refresh, and any other action is ignored.
     */
    private BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Committed minute data and newly available daily info both change what the tiles
            // show, so each reloads the tile data.
            if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED".equals(action)) {

                LogUtil.logInfo(TAG, "get ACTION_CLING_MINUTE_DATA_COMMITED ");
                // refresh UI
                refreshHealthData();
                return;
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE".equals(action)) {

                LogUtil.logInfo(TAG,"get ACTION_CLING_DAILY_INFO_AVAILABLE");
                // refresh UI
                refreshHealthData();
                return;
            }
        }
    };


}
