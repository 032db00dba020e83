/*
 * Shows a five-day summary of health stats, taken from a server response that is cached under
 * "fivedaystats". onCreate finds the views and hides rows according to the feature mask. It then
 * shows the cached response if its first item falls on today; otherwise it sets requestPending and
 * asks networkService for a download. downloadCallback stores the response in the cache and posts
 * dataLoadedMsg to statsHandler, which reads the cache back, calls fillStats and clears
 * requestPending. While requestPending stays true, onNetworkReady repeats the download request.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.StatCalculator;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class FiveDayStatsActivity extends ClingFinalBaseActivity {
    /**
     * Log tag; onCreate enables it before any logging so the messages below are emitted.
     */
    String tag = "FiveDayStatsActivity";
    /**
     * Message code passed from downloadCallback to statsHandler. statsHandler ignores every other code.
     */
    private static int dataLoadedMsg = 99999;
    /**
     * Set when a download is needed. onNetworkReady retries the download while this is true, and
     * statsHandler clears it only after the stats are filled.
     */
    private boolean requestPending = false;

    /**
     * All view fields start null and are assigned in onCreate; fillStats dereferences every one of
     * them, so it only works after those lookups have run.
     */
    private TextView dateTitleView = null;
    private TextView timeTitleView = null;

    private TextView sleepBestDateView = null;
    private TextView stepBestDateView = null;

    private TextView sleepTotalView = null;
    private TextView sleepAverageView = null;
    private TextView sleepMaxView = null;

    private TextView stepTotalView = null;
    private TextView stepAverageView = null;
    private TextView stepMaxView = null;

    private TextView distTotalView = null;
    private TextView distAverageView = null;
    private TextView distMaxView = null;

    private TextView calTotalView = null;
    private TextView calAverageView = null;
    private TextView calMaxView = null;

    private TextView heartRateAverageView = null;
    private TextView heartRateMaxView = null;
    private TextView heartRateMinView = null;

    private TextView tempAverageView = null;
    private TextView tempMaxView = null;
    private TextView tempMinView = null;

    // shows only the summary rows that the current feature flags allow
    private void applyDataVisibility() {
        // The mask is read once, and every visibility decision below tests this same value.
        long featureFlags = StatCalculator.getCurrentFeatureMask();
        View distTotalLayout = findViewById(R.id.layout_disttotal);
        View calTotalLayout = findViewById(R.id.layout_caltotal);
        View avrHrLayout = findViewById(R.id.layout_avrhroverview);
        View maxHrLayout = findViewById(R.id.layout_maxhr);
        View avrSkTempLayout = findViewById(R.id.layout_avrsktemp);
        View maxSkTempLayout = findViewById(R.id.layout_maxsktemp);

        // Each of the six rows is set to GONE or VISIBLE by one StatCalculator test on the mask;
        // GONE also frees the row's layout space, so hidden rows leave no gap.
        if(!StatCalculator.hasHeartRateFlag(featureFlags)){
            distTotalLayout.setVisibility(View.GONE);
        }else{
            distTotalLayout.setVisibility(View.VISIBLE);
        }

        if(!StatCalculator.hasTemperatureFlag(featureFlags)){
            calTotalLayout.setVisibility(View.GONE);
        }else{
            calTotalLayout.setVisibility(View.VISIBLE);
        }

        if(!StatCalculator.hasSleepFlag(featureFlags)){
            avrHrLayout.setVisibility(View.GONE);
        }else{
            avrHrLayout.setVisibility(View.VISIBLE);
        }

        if(!StatCalculator.hasStepsFlag(featureFlags)){
            maxHrLayout.setVisibility(View.GONE);
        }else{
            maxHrLayout.setVisibility(View.VISIBLE);
        }

        if(!StatCalculator.hasCaloriesFlag(featureFlags)){
            avrSkTempLayout.setVisibility(View.GONE);
        }else{
            avrSkTempLayout.setVisibility(View.VISIBLE);
        }

        if(!StatCalculator.hasBit20(featureFlags)){
            maxSkTempLayout.setVisibility(View.GONE);
        }else{
            maxSkTempLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the HashMap onResponse does any work. A failed or other response leaves requestPending
     * true, so onNetworkReady will ask again.
     */
    ResponseListener downloadCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object result) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object error) {

        }

        @Override
        public void onResponse(ServerRequest request, String response) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap response) {
            // The cache is written before the message is sent because statsHandler reads the data back
            // from the cache, not from this callback.
            LogUtil.logInfo(tag, "requesturl is " + request.url);
            FiveDayStatsActivity.this.saveCache("fivedaystats", response);

            // Handing off to statsHandler runs fillStats on the looper of the thread that built the
            // activity, not inside the network callback.
            Message msg = statsHandler.obtainMessage();
            msg.what = dataLoadedMsg;
            statsHandler.sendMessage(msg);
            return false;
        }
    };

    private Handler statsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Other message codes are ignored, so only a completed download refreshes the views.
            if (msg.what == dataLoadedMsg) {

                Map response = getCachedMap("fivedaystats");
                FiveDayStatsActivity.this.fillStats(response);
                // Cleared only after fillStats returns; if fillStats throws, the flag stays set
                // and onNetworkReady keeps requesting.
                FiveDayStatsActivity.this.requestPending = false;
            }
        }
    };

    /**
     * Fills every view from the first item of "data" and returns early when "data" is absent or empty.
     * Every key read from "activity" must be present, because toString on a missing key throws
     * NullPointerException.
     */
    protected void fillStats(Map response) {
        if(response.get("data") == null || ((ArrayList) response.get("data")).isEmpty()){
            return;
        }

        ArrayList data = (ArrayList) (response.get("data"));
        LogUtil.logInfo(tag, "FiveDayStatsData is " + data);
        HashMap dataItem = (HashMap) data.get(0);
        LogUtil.logInfo(tag, "FiveDayStatsDataItem is " + dataItem.toString());
        // "time" is parsed as a count of seconds, since it is passed to formatSeconds. A
        // non-numeric value throws NumberFormatException.
        long timeTime = Long.parseLong(dataItem.get("time").toString());
        // 24-hour clock with a fixed US locale, so an afternoon update reads like "14:05" whatever
        // the device settings are.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        String stimeTime = DateUtils.formatSeconds(timeTime, sdf);
        HashMap activityOverview = (HashMap) dataItem.get("activity");
        LogUtil.logInfo(tag, "activity is " + activityOverview.toString());

        String stimeTitle = activityOverview.get("timeTitle").toString();
        // getNumber is narrowed to int and then widened to long, so any value outside the int
        // range wraps before it is used as seconds.
        long sleepBestTime = DisplayUtils.getNumber(activityOverview, "sleepBestTime").intValue();
        long stepBestTime = DisplayUtils.getNumber(activityOverview, "stepBestTime").intValue();


        long sleeptotal = DisplayUtils.getNumber(activityOverview, "sleeptotal").intValue();
        long sleepaverage = DisplayUtils.getNumber(activityOverview, "sleepaverage").intValue();
        long sleepmax = DisplayUtils.getNumber(activityOverview, "sleepmax").intValue();
        // Step, calorie, distance, heart rate and temperature values are kept as the server's
        // strings and shown without unit conversion or rounding.
        String steptotal = activityOverview.get("steptotal").toString();
        String stepaverage = activityOverview.get("stepaverage").toString();
        String stepmax = activityOverview.get("stepmax").toString();
        String caltotal = activityOverview.get("caltotal").toString();
        String calaverage = activityOverview.get("calaverage").toString();
        String calmax = activityOverview.get("calmax").toString();
        String disttotal = activityOverview.get("disttotal").toString();
        String distaverage = activityOverview.get("distaverage").toString();
        String distmax = activityOverview.get("distmax").toString();
        String hraverage = activityOverview.get("hraverage").toString();
        String hrmax = activityOverview.get("hrmax").toString();
        String hrmin = activityOverview.get("hrmin").toString();
        String tempaverage = activityOverview.get("tempaverage").toString();
        String tempmax = activityOverview.get("tempmax").toString();
        String tempmin = activityOverview.get("tempmin").toString();


        // The "updated at" label, a space, then HH:mm of the item's time.
        String title = getString(R.string.str_updatedat) + " " + stimeTime;
        dateTitleView.setText(title);
        timeTitleView.setText(stimeTitle);

        // Weekday text, a comma and space, then month/day, for example "<weekday>, 03/07".
        String sdaysleepbest = TimeFormat.getWeekdayText(sleepBestTime) + ", " + DateUtils.formatSeconds(sleepBestTime, new SimpleDateFormat("MM/dd", Locale.US));
        sleepBestDateView.setText(sdaysleepbest);

        String sdaystepbest = TimeFormat.getWeekdayText(stepBestTime) + ", " + DateUtils.formatSeconds(stepBestTime, new SimpleDateFormat("MM/dd", Locale.US));
        stepBestDateView.setText(sdaystepbest);

        // Seconds are split into whole hours and leftover minutes; leftover seconds are dropped.
        // For sleeptotal = 27000: hours = 7, minutes = (27000 - 25200) / 60 = 30.
        long hours = sleeptotal / 3600;
        long minutes = (sleeptotal - hours * 3600) / 60;
        String shr = String.valueOf(hours);
        String smin = String.valueOf(minutes);
        int hrlen = shr.length();
        int minlen = smin.length();
        String text = shr + getString(R.string.str_hour) + smin + getString(R.string.str_min);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Only the digits are enlarged, to 18 dip (the true flag means dip). With "7" + hourLabel
        // + "30" + minLabel, the spans cover [0,1) and [1+L, 3+L), where L is the hour label
        // length.
        ssb.setSpan(new AbsoluteSizeSpan(18, true), 0, hrlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(18, true), hrlen + getString(R.string.str_hour).length(), hrlen + getString(R.string.str_hour).length() + minlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sleepTotalView.setText(ssb);

        // Same split as the total, with 15 dip digits for average and max.
        hours = sleepaverage / 3600;
        minutes = (sleepaverage - hours * 3600) / 60;
        shr = String.valueOf(hours);
        smin = String.valueOf(minutes);
        hrlen = shr.length();
        minlen = smin.length();
        // Concatenating the longs gives the same text as shr and smin, so the span offsets
        // computed from their lengths still line up.
        text = hours + getString(R.string.str_hour) + minutes + getString(R.string.str_min);
        ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new AbsoluteSizeSpan(15, true), 0, hrlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(15, true), hrlen + getString(R.string.str_hour).length(), hrlen + getString(R.string.str_hour).length() + minlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sleepAverageView.setText(ssb);

        hours = sleepmax / 3600;
        minutes = (sleepmax - hours * 3600) / 60;
        shr = String.valueOf(hours);
        smin = String.valueOf(minutes);
        hrlen = shr.length();
        minlen = smin.length();
        text = hours + getString(R.string.str_hour) + minutes + getString(R.string.str_min);
        ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new AbsoluteSizeSpan(15, true), 0, hrlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(15, true), hrlen + getString(R.string.str_hour).length(), hrlen + getString(R.string.str_hour).length() + minlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sleepMaxView.setText(ssb);

        stepTotalView.setText(steptotal);
        stepAverageView.setText(stepaverage);
        stepMaxView.setText(stepmax);

        distTotalView.setText(disttotal);
        distAverageView.setText(distaverage);
        distMaxView.setText(distmax);

        calTotalView.setText(caltotal);
        calAverageView.setText(calaverage);
        calMaxView.setText(calmax);

        heartRateAverageView.setText(hraverage);
        heartRateMaxView.setText(hrmax);
        heartRateMinView.setText(hrmin);

        tempAverageView.setText(tempaverage);
        tempMaxView.setText(tempmax);
        tempMinView.setText(tempmin);

    }

    @Override
    protected void initNavBar() {
        // navBar is a base-class field; onCreate calls setNavTitle on it after super.onCreate.
        navBar = (NavigationBarView) findViewById(R.id.navbar_fivedaystats);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.layout_activity_fivedaysstats);

    }

    /**
     * No-op: this screen has no refresh or paging behaviour.
     */
    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onLoadMore(boolean reset) {

    }

    @Override
    protected void onNetworkReady() {
        // Retries only while a download is outstanding, using the same arguments as onCreate.
        if (requestPending)
            networkService.doHealthFiveDataDownload(1, 1, downloadCallback);

    }

    /**
     * Returns the start of the day, in seconds, of the first cached item. Returns -1 when "data"
     * is absent or empty.
     */
    protected long getDataTime(Map response) {
        ArrayList data = (ArrayList) (response.get("data"));
        if (data == null || data.isEmpty())
            return -1;
        HashMap dataItem = (HashMap) data.get(0);
        long newTimeTime = Long.parseLong(dataItem.get("time").toString());
        LogUtil.logInfo(tag, "time is " + newTimeTime);
        // Truncated to the start of that day so onCreate can compare it directly with today's day
        // start.
        newTimeTime = DateUtils.getDayBeginSeconds(newTimeTime);
        return newTimeTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.enableTag(tag);
        super.onCreate(savedInstanceState);

        applyDataVisibility();


        navBar.setNavTitle(R.string.str_healthdaysummary);
        dateTitleView = (TextView) findViewById(R.id.text_view_updating_date);
        timeTitleView = (TextView) findViewById(R.id.text_view_time_overview);

        // bests
        sleepBestDateView = (TextView) findViewById(R.id.best_sleep_date_string);
        stepBestDateView = (TextView) findViewById(R.id.best_step_date_string);

        // sleep overview
        sleepTotalView = (TextView) findViewById(R.id.text_view_sleep_total);
        sleepAverageView = (TextView) findViewById(R.id.text_view_sleep_avr);
        sleepMaxView = (TextView) findViewById(R.id.text_view_sleep_max);

        // step overview
        stepTotalView = (TextView) findViewById(R.id.text_view_step_total);
        stepAverageView = (TextView) findViewById(R.id.text_view_step_avr);
        stepMaxView = (TextView) findViewById(R.id.text_view_step_max);

        // dist overview
        distTotalView = (TextView) findViewById(R.id.text_view_dist_total);
        distAverageView = (TextView) findViewById(R.id.text_view_dist_avr);
        distMaxView = (TextView) findViewById(R.id.text_view_dist_max);

        // cal overview
        calTotalView = (TextView) findViewById(R.id.text_view_cal_total);
        calAverageView = (TextView) findViewById(R.id.text_view_cal_avr);
        calMaxView = (TextView) findViewById(R.id.text_view_cal_max);

        // hr overview
        heartRateAverageView = (TextView) findViewById(R.id.text_view_hr_avr);
        heartRateMaxView = (TextView) findViewById(R.id.text_view_hr_max);
        heartRateMinView = (TextView) findViewById(R.id.text_view_hr_min);

        //temperature
        tempAverageView = (TextView) findViewById(R.id.text_view_temperature_avr);
        tempMaxView = (TextView) findViewById(R.id.text_view_temperature_max);
        tempMinView = (TextView) findViewById(R.id.text_view_temperature_min);
        Map response = getCachedMap("fivedaystats");
        // Milliseconds are divided by 1000 to match the seconds stored in the cached "time".
        long curTime = DateUtils.getNowMillis() / 1000;
        long currentDayBeginTime = DateUtils.getDayBeginSeconds(curTime);
        // A missing or empty cache always triggers a download, and nothing is filled until it
        // arrives.
        if (response == null || response.size() <= 0){
            requestPending = true;
            LogUtil.logInfo(tag, "req new data is in");
            // If networkService is not available yet, no request is made here; requestPending lets
            // onNetworkReady send it later.
            if (this.networkService != null)
                this.networkService.doHealthFiveDataDownload(1, 1, downloadCallback);
        }else {
            // Download new data
            if (getDataTime(response) != currentDayBeginTime) {
                requestPending = true;
                LogUtil.logInfo(tag, "req new data is in");
                if (this.networkService != null)
                    this.networkService.doHealthFiveDataDownload(1, 1, downloadCallback);
            } else {
                // Show old data
                LogUtil.logInfo(tag, "show Local data is in");
                // Cache from today: the views are filled at once with no network call, and
                // requestPending stays false.
                fillStats(response);
            }
        }
    }
}
