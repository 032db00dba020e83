/*
 * Shows the signed-in user's health evaluation: score, level, two suggestion lists and a two-part
 * panel of external assessments, each of which can open a page in an in-screen WebView. onCreate
 * renders whatever score response is cached for the user, and onNetworkReady requests a fresh one.
 * dataCallback tells responses apart by URL prefix: a score response is cached, read back into
 * resultData and rendered by updateUi. A rendered score then triggers the panel request, whose
 * response is cached and bound the same way. Opening the exam sets reloadOnResume so that onResume
 * fetches the score again, and webViewShown lets the back key close the WebView before leaving the
 * screen.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.RoundProgressBar;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class HealthEvaluationActivity extends ClingFinalBaseActivity {
    /**
     * Used as the log tag and also as the prefix of both per-user cache keys, so renaming the
     * class changes the keys and orphans existing cached data.
     */
    private String tag = HealthEvaluationActivity.class.getSimpleName();
    private RelativeLayout resultLayout = null;
    private TextView scoreText = null;
    private TextView userNameText = null;
    private TextView levelLabelText = null;
    private TextView levelText = null;
    private TextView emptyText = null;
    private Button startExamButton = null;
    private RelativeLayout resultContainer = null;
    private TextView lastUpdateText = null;
    private RelativeLayout resultCard = null;
    private RelativeLayout suggestionContainer = null;
    private RelativeLayout schemeLayout = null;
    private TableLayout schemeTable = null;
    private RelativeLayout tiredLayout = null;
    private TableLayout tiredTable = null;
    private RelativeLayout acmeWayLayout = null;
    private TableLayout acmeWayTable = null;
    private WebView webView = null;
    /**
     * True while the WebView covers the page; set by the panel click handlers and cleared by
     * handleBackKey.
     */
    private boolean webViewShown = false;
    /**
     * Starts at -1, the "no result" value; updateUi overwrites it with the cached or received
     * score.
     */
    private int score = -1;
    /**
     * Set only when the exam is opened and cleared after a score is rendered, so onResume fetches
     * the score once after the user returns from the exam.
     */
    private boolean reloadOnResume = false;
    /**
     * Holds the "data" submap of the cached score response, not the whole response; stays null
     * until something has been cached for this user.
     */
    private Map resultData = null;

    /**
     * Attached to every suggestion row, so rows register taps but nothing happens.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

        }
    };
    private View.OnClickListener startExamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // The flag is set before the exam opens, so onResume re-requests the score when this
            // screen comes back.
            reloadOnResume = true;
            openActivity(HealthEvaluationExamActivity.class);
        }
    };
    // Handles server responses, dispatched by the request URL
    private ResponseListener dataCallback = new ResponseListener() {

        @Override
        public boolean onResponse(ServerRequest request, HashMap map){
            // Only the score and panel URLs are handled, matched by prefix up to the access token
            // parameter; any other request falls through to return false.
            if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/research/get?access_token")){
                LogUtil.logInfo(tag, "health/research/get map is " + map.toString());
                // Only a status_code of the string "200" caches and renders; any other status
                // leaves the cache and the screen as they were.
                if(map.get("status_code").equals("200")){
                    // The response is saved first and then read back, so resultData always comes
                    // from the same "data" submap path that onCreate uses.
                    cacheResult(map);
                    loadCachedResult();
                    // View changes are posted with runOnUiThread so they run on the main thread
                    // whichever thread delivers the response.
                    runOnUiThread(new Runnable(){
                        public void run(){
                            updateUi(resultData);
                            // Cleared after rendering so the next onResume does not fetch again.
                            reloadOnResume = false;
                        }
                    });
                }
            }else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "health/acmeway?access_token")){
                LogUtil.logInfo(tag, "health/acmeway map is " + map.toString());
                // The whole response is cached under the per-user key; getAcmeWayData then returns
                // its "data" submap, or null if nothing was saved.
                saveCache(getAcmeWayKey(),map);
                final Map acmeWay = getAcmeWayData();
                runOnUiThread(new Runnable(){
                    public void run(){
                        bindAcmeWayView(acmeWay);
                    }
                });
            }
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {

        }

        @Override
        public void onResponse(ServerRequest request, String response) {

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onFileDownloadResponse(ServerRequest request, final Object obj) {

            // fillSuggestionList passes this listener to loadImage; downloaded file results arrive
            // here and are handed to createImageView together with the request URL.
            createImageView(request.url, obj);
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse obj){
            return false;
        }
    };

    // Cache key of the last evaluation result for the current user
    private String getLastResultKey(){
        // Key example: for user 42 the result is "HealthEvaluationActivity42_lastResult", so each
        // user reads only their own cached score.
        int userId = DeviceState.getInstance().getUserId();
        return tag+userId+"_lastResult";
    }

    private void initViews() {
        resultLayout = (RelativeLayout) findViewById(R.id.layout_top);
        scoreText = (TextView) findViewById(R.id.tv_score);
        userNameText = (TextView) findViewById(R.id.tv_user_name);
        levelLabelText = (TextView) findViewById(R.id.tv_level_label);
        levelText = (TextView) findViewById(R.id.tv_level);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        startExamButton = (Button) findViewById(R.id.button_start_exam);
        resultContainer = (RelativeLayout)findViewById(R.id.layout_result);
        lastUpdateText = (TextView) findViewById(R.id.tv_last_update);
        resultCard = (RelativeLayout) findViewById(R.id.layout_result_card);
        suggestionContainer = (RelativeLayout) findViewById(R.id.layout_suggestions);
        schemeLayout = (RelativeLayout)findViewById(R.id.layout_scheme);
        schemeTable = (TableLayout) findViewById(R.id.table_scheme);
        tiredLayout = (RelativeLayout) findViewById(R.id.layout_tired);
        tiredTable = (TableLayout) findViewById(R.id.table_tired);
        acmeWayLayout = (RelativeLayout)findViewById(R.id.layout_acmeway);
        acmeWayTable = (TableLayout) findViewById(R.id.table_acmeway);
        webView = (WebView)findViewById(R.id.web_acmeway);
        // The name label gets the text that getStringByIndex returns for the stored cLevel index,
        // the same lookup showResult uses for the level label.
        userNameText.setText(ClingCommonUtil.getStringByIndex(DeviceState.getInstance().getSharedHelper().healthScores.cLevel));
    }

    /**
     * Returns null when nothing is cached; otherwise the "data" submap of the saved panel
     * response.
     */
    private Map getAcmeWayData(){
        Map retMap = null;
        Map resultMap = getCachedMap(getAcmeWayKey());
        if (resultMap != null) {
            retMap = DisplayUtils.getMap(resultMap, "data");
        }
        return retMap;
    }
    /**
     * When nothing is cached, resultData keeps its previous value rather than being reset to null.
     */
    private void loadCachedResult(){
        Map map = getCachedMap(getLastResultKey());
        if(map != null){
            resultData = DisplayUtils.getMap(map,"data");
        }
    }

    private void cacheResult(Map map){
        if(map != null) {
            saveCache(getLastResultKey(), map);
        }
    }

    @SuppressLint("InlinedApi")
    private void bindAcmeWayView(Map map){
        LayoutInflater inflater = LayoutInflater.from(this);
        View view= inflater.inflate(R.layout.item_acme_way,null);
        RelativeLayout healthLayout = (RelativeLayout)view.findViewById(R.id.layout_health);
        RoundProgressBar healthScoreBar = (RoundProgressBar)view.findViewById(R.id.roundbar_health_score);
        TextView healthScore = (TextView) view.findViewById(R.id.tv_health_score);
        TextView healthTime = (TextView)view.findViewById(R.id.tv_health_time);
        TextView healthCenter = (TextView)view.findViewById(R.id.tv_health_center);
        RelativeLayout nationalLayout = (RelativeLayout)view.findViewById(R.id.layout_national);
        RoundProgressBar nationalScoreBar = (RoundProgressBar)view.findViewById(R.id.roundbar_national_score);
        TextView nationalScore = (TextView) view.findViewById(R.id.tv_national_score);
        TextView nationalTime = (TextView)view.findViewById(R.id.tv_national_time);
        TextView nationalCenter = (TextView)view.findViewById(R.id.tv_national_center);

        if(map != null){
            int nIsTest = DisplayUtils.getInteger(map,"istest");
            LogUtil.logInfo(tag,"nIsTest is " +nIsTest);
            if(nIsTest != 0) {
                acmeWayTable.removeAllViews();
                Map retHealthMap = DisplayUtils.getMap(map,"health");
                // Each section appears only when its submap exists and has entries; otherwise it
                // is hidden with GONE.
                if (retHealthMap !=null && retHealthMap.size() >0){
                    healthLayout.setVisibility(View.VISIBLE);
                    final String strHealthUrl = DisplayUtils.getString(retHealthMap,"url");
                    // Tapping the section shows the WebView over the page with DOM storage,
                    // JavaScript and zoom enabled, and loads that section's url; webViewShown
                    // makes the next back press hide the view instead of leaving.
                    healthLayout.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("SetJavaScriptEnabled")
                        @Override
                        public void onClick(View v) {
                            webViewShown =true;
                            webView.setVisibility(View.VISIBLE);
                            WebSettings settings = webView.getSettings();
                            settings.setDomStorageEnabled(true);
                            settings.setJavaScriptEnabled(true);
                            settings.setBuiltInZoomControls(true);
                            settings.setSupportZoom(true);
                            webView.loadUrl(strHealthUrl);
                            // Overriding shouldOverrideUrlLoading loads every followed link in
                            // this same WebView; returning true means the WebView does not also
                            // handle the link by default.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.loadUrl(url);
                                    return true;
                                }
                            });
                        }
                    });
                    healthScoreBar.setCricleProgressColor(getResources().getColor(R.color.acme_way_health_color));
                    // Max and progress are both 100, so the ring is always drawn full; the actual
                    // score is shown only as text.
                    healthScoreBar.setMax(100);
                    healthScoreBar.setProgress(100);
                    healthScoreBar.setTextColor(getResources().getColor(R.color.white));
                    // The score is read as a float, so a value of 85 is shown as "85.0".
                    healthScore.setText(String.valueOf(DisplayUtils.getFloat(retHealthMap,"score").floatValue()));
                    healthTime.setText(DateUtils.formatDate(DisplayUtils.getInteger(retHealthMap,"time").intValue()));
                    healthCenter.setText(DisplayUtils.getString(retHealthMap,"name"));
                }else{
                    healthLayout.setVisibility(View.GONE);
                }

                // Same handling as the health section, with its own colour and its own url for the
                // WebView.
                Map retNationalMap = DisplayUtils.getMap(map,"national");
                if (retNationalMap !=null&&retNationalMap.size() >0 ){
                    nationalLayout.setVisibility(View.VISIBLE);
                    final String strNationalUrl = DisplayUtils.getString(retNationalMap,"url");
                    nationalLayout.setOnClickListener(new View.OnClickListener() {

                        @SuppressLint("SetJavaScriptEnabled")
                        @Override
                        public void onClick(View v) {
                            webViewShown =true;
                            webView.setVisibility(View.VISIBLE);
                            WebSettings settings = webView.getSettings();
                            settings.setDomStorageEnabled(true);
                            settings.setJavaScriptEnabled(true);
                            settings.setBuiltInZoomControls(true);
                            settings.setSupportZoom(true);
                            webView.loadUrl(strNationalUrl);
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.loadUrl(url);
                                    return true;
                                }
                            });
                        }
                    });
                    nationalScoreBar.setCricleProgressColor(getResources().getColor(R.color.acme_way_national_color));
                    nationalScoreBar.setMax(100);
                    nationalScoreBar.setProgress(100);
                    nationalScoreBar.setTextColor(getResources().getColor(R.color.white));
                    nationalScore.setText(String.valueOf(DisplayUtils.getFloat(retNationalMap,"score").floatValue()));
                    nationalTime.setText(DateUtils.formatDate(DisplayUtils.getInteger(retNationalMap,"time").intValue()));
                    nationalCenter.setText(DisplayUtils.getString(retNationalMap,"name"));
                }else{
                    nationalLayout.setVisibility(View.GONE);
                }
                // The item is added only after both sections are configured, so the table holds
                // this single view.
                acmeWayTable.addView(view);
            }
        }
    }

    /**
     * Resets the top area to its empty state: placeholder score, "?" level, suggestions hidden and
     * the start button wired to open the exam.
     */
    private void showNoResult(){
        resultLayout.setBackgroundResource(R.drawable.health_consultant_bg_default);
        String str = String.format(Locale.US,  "-- --");
        scoreText.setText(str);
        emptyText.setVisibility(View.VISIBLE);
        resultContainer.setVisibility(View.GONE);
        levelText.setText("?");
        startExamButton.setVisibility(View.VISIBLE);
        suggestionContainer.setVisibility(View.GONE);
        startExamButton.setOnClickListener(startExamClickListener);
    }

    private void showResult(Map map){
        resultLayout.setBackgroundResource(R.drawable.health_consultant_bg_blue);
        // Example: score 72 is displayed as "72" and also passed to getScoreLevel to choose the
        // colours and level text below.
        final int nScore = DisplayUtils.getInteger(map,"score");
        scoreText.setText(String.valueOf(nScore));
        emptyText.setVisibility(View.GONE);

        resultContainer.setVisibility(View.VISIBLE);
        // lastupdate is treated as seconds by formatSeconds and shown with a fixed US-locale
        // yyyy/MM/dd pattern, so the date format does not follow the device language.
        String strUpdate = DateUtils.formatSeconds(DisplayUtils.getLong(map,"lastupdate"),new SimpleDateFormat("yyyy/MM/dd", Locale.US));

        lastUpdateText.setText(strUpdate);
        // With a result present, the start button is hidden and the card itself reopens the exam.
        resultCard.setOnClickListener(startExamClickListener);

        startExamButton.setVisibility(View.GONE);
        suggestionContainer.setVisibility(View.VISIBLE);

        int level = DisplayUtils.getScoreLevel(nScore);
        // Levels 0 to 3 each set a matching label and value colour pair; any other level leaves
        // the colours from the previous render.
        switch(level){
            case 0:
                levelLabelText.setTextColor(getResources().getColor(R.color.red));
                levelText.setTextColor(getResources().getColor(R.color.red_dark));
                break;

            case 1:
                levelLabelText.setTextColor(getResources().getColor(R.color.orange));
                levelText.setTextColor(getResources().getColor(R.color.orange_dark));
                break;

            case 2:
                levelLabelText.setTextColor(getResources().getColor(R.color.blue));
                levelText.setTextColor(getResources().getColor(R.color.blue_dark));
                break;

            case 3:
                levelLabelText.setTextColor(getResources().getColor(R.color.cyan));
                levelText.setTextColor(getResources().getColor(R.color.cyan_dark));
                break;
        }

        levelText.setText(ClingCommonUtil.getStringByIndex(level));
        // Each list fills its own table; a missing list hides its section.
        fillSuggestionList((ArrayList) map.get("scheme"), schemeLayout, schemeTable);
        fillSuggestionList((ArrayList) map.get("tired"), tiredLayout, tiredTable);
    }

    // Back closes the web view first if it is shown
    @Override
    protected void handleBackKey(){
        // The navigation bar is made clickable again on every back press, before deciding whether
        // to close the WebView or leave.
        navBar.setNavLeftClickable(true);
        if(webViewShown){
            webView.setVisibility(View.GONE);
            webViewShown = false;
        }else{
            super.handleBackKey();
        }
    }
    /**
     * Rebuilds the table from the list: it is cleared first so repeated renders do not stack rows,
     * and each element must be a Map with "img" and "title" entries.
     */
    private void fillSuggestionList(ArrayList list, RelativeLayout layout, TableLayout table) {
        if (list != null && list.size() > 0) {
            layout.setVisibility(View.VISIBLE);
            table.removeAllViews();
            String strImageUrl;
            for (Object object : list) {
                Map map = (Map) object;
                LayoutInflater inflater = LayoutInflater.from(this);
                View view= inflater.inflate(R.layout.item_health_suggestion,null);
                RecyclingImageView image = (RecyclingImageView) view.findViewById(R.id.imageview_suggestion);
                TextView text = (TextView) view.findViewById(R.id.tv_suggestion);
                strImageUrl = DisplayUtils.getString(map,"img");
                // Image loading is asynchronous through dataCallback; the row is added right away
                // with its title.
                loadImage(image,strImageUrl,dataCallback);
                text.setText(DisplayUtils.getString(map,"title"));
                view.setOnClickListener(emptyClickListener);
                table.addView(view);
            }
        } else {
            layout.setVisibility(View.GONE);
        }

    }

    /**
     * A negative score, including the -1 starting value, shows the empty state; otherwise the
     * result is drawn and the panel is refreshed.
     */
    private void updateUi(Map map){
        score = DisplayUtils.getInteger(map,"score");
        LogUtil.logInfo(tag,"mnScore is " +score);
        if (score >= 0){
            showResult(map);
            // Cached panel data is bound first so the panel shows immediately; the request that
            // follows re-binds it when fresh data arrives through dataCallback.
            Map acmeway = getAcmeWayData();
            if (map != null) {
                bindAcmeWayView(acmeway);
                // Each time a score is rendered a new panel request is sent, so one score response
                // leads to exactly one panel request.
                if(networkRequester != null){
                    int nUserId = DeviceState.getInstance().getUserId();
                    networkRequester.requestHealthEvaluationScoreAcme(nUserId,dataCallback);
                }
            }
        }else
            showNoResult();

    }

    private String getAcmeWayKey(){
        // Key example: for user 42 the result is "HealthEvaluationActivity42_acmeWay".
        int userId = DeviceState.getInstance().getUserId();
        return tag+userId+"_acmeWay";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(tag);
        // initViews must run before updateUi, because updateUi and the methods it calls use the
        // views looked up there.
        initViews();
        loadCachedResult();
        // The cached result is drawn before any network response so the screen is filled at once;
        // with no cache, the views keep their layout defaults until the score request answers.
        if(resultData != null){
            updateUi(resultData);
            reloadOnResume = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A score request is made only after the exam was opened; ordinary resumes rely on
        // onNetworkReady and the cache.
        if(reloadOnResume){
            if(networkRequester != null){
                int nUserId = DeviceState.getInstance().getUserId();
                networkRequester.requestHealthEvaluationScore(nUserId,dataCallback);
            }
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_health_evaluation);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.nav_bar_health_base_view);
        navBar.setNavTitle(R.string.str_menu_healthconsultant_evaluation);
        navBar.setNavBgAlpha(0.0f);

    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void onNetworkReady() {
        int nUserId = DeviceState.getInstance().getUserId();
        // Requests the latest score; the response goes through dataCallback, which caches it and
        // calls updateUi.
        networkRequester.requestHealthEvaluationScore(nUserId,dataCallback);
    }
}
