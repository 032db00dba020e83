/*
 * Screen with two charts, one for weight and one for body fat, built from locally stored weight
 * records. onCreate first draws the latest five daily records from the local store, and each
 * onResume asks the server for weight data. The response listener saves every returned record to
 * the local store before redrawing, so the charts always come from the store and not straight from
 * the response. Tapping either tab title opens the detail screen with a type of 0 for weight or 1
 * for fat.
 */
package com.tortavia.cling.basictiles;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gps.db.WeightRecordDao;
import app.model2.WeightData;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.charts.WeightFatChartView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class WeightChartActivity extends ClingFinalBaseActivity {
    private final static String TAG = WeightChartActivity.class.getSimpleName();

    private RelativeLayout weightChartLayout;
    private RelativeLayout fatChartLayout;

    private WeightFatChartView weightChart = null;
    private WeightFatChartView fatChart = null;

    private TextView weightTab = null;
    private TextView summaryText = null;
    private TextView fatTab = null;

    /**
     * Set once when the activity object is created; the getweight branch uses it to choose the day
     * whose records it charts.
     */
    private long startTime = DateUtils.getTodayBeginSeconds();

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Bundle bundle = new Bundle();
            // If the view matches neither tab, the bundle stays empty and the detail screen still
            // opens.
            if (view.getId() == R.id.weight_chart_detail_weightchart_text) {
                bundle.putInt("weightfattype", 0);
            } else if (view.getId() == R.id.weight_chart_detail_fatchart_text) {
                bundle.putInt("weightfattype", 1);
            }
            openActivityWithBundle(WeightChartDetailActivity.class, bundle);
        }
    };

    /**
     * Only the map callback does any work; the other callbacks ignore their input, and both
     * response methods return false.
     */
    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onResponse(ServerRequest request, String rawStr) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object cookie) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, final HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap hashMap) {
            // The request is routed by URL prefix against the server base URL. Both branches store
            // each returned record first and differ only in which stored records they chart
            // afterwards.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getweight")) {
                LogUtil.logInfo(TAG, "onResponse data/getweight map is " + hashMap.toString());

                HashMap weightRecords = DisplayUtils.getHashMap(hashMap, "data");
                ArrayList mapWeights = DisplayUtils.getArrayList(weightRecords, "weight");
                LogUtil.logInfo(TAG, "arrMapWeights.size is " + (mapWeights == null ? 0 : mapWeights.size()));

                if (mapWeights != null && mapWeights.size() > 0) {
                    for (int i = 0; i < mapWeights.size(); i++) {
                        WeightData wpm = new WeightData((Map) mapWeights.get(i), 1);

                        LogUtil.logInfo(TAG, "wpm is " + wpm.toString());
                        WeightRecordDao.getInstance().saveRecord(wpm);
                    }

                }
                // The window covers one full day inclusive: begin plus 86399 seconds ends at the
                // day's last second.
                long begin = DateUtils.getDayBeginSeconds(startTime);
                // 取当天内的记录
                final ArrayList arrWPMList = WeightRecordDao.getInstance().getRecordsBetween(begin,
                        begin + 86399L);
                LogUtil.logInfo(TAG, "arrWPMList.size is " + arrWPMList.size());

                // View changes are posted with runOnUiThread so they run on the main thread even
                // when this callback arrives elsewhere.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both charts are rebuilt from scratch: the old chart view is removed and
                        // a new one is added with the same record list, with type 0 for weight and
                        // type 1 for fat.
                        weightChartLayout.removeAllViews();
                        weightChart = new WeightFatChartView(WeightChartActivity.this, null);
                        addChart(weightChartLayout, weightChart, 0, arrWPMList);
                        fatChartLayout.removeAllViews();
                        fatChart = new WeightFatChartView(WeightChartActivity.this, null);
                        addChart(fatChartLayout, fatChart, 1, arrWPMList);
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/pagerweight")) {
                LogUtil.logInfo(TAG, "onResponse data/pagerweight map is " + hashMap.toString());

                HashMap weightRecords = DisplayUtils.getHashMap(hashMap, "data");
                ArrayList mapWeights = DisplayUtils.getArrayList(weightRecords, "weight");
                LogUtil.logInfo(TAG, "arrMapWeights.size is " + (mapWeights == null ? 0 : mapWeights.size()));

                if (mapWeights != null && mapWeights.size() > 0) {
                    for (int i = 0; i < mapWeights.size(); i++) {
                        WeightData wpm = new WeightData((Map) mapWeights.get(i), 1);

                        LogUtil.logInfo(TAG, "wpm   is " + wpm.toString());
                        WeightRecordDao.getInstance().saveRecord(wpm);
                    }

                }

                showRecentWeights();
            }
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object cookie) {

        }
    };

    /**
     * Does nothing if the base activity provides no requester; asks for page 1 with 30 entries in
     * descending order.
     */
    private void loadWeightData() {
        if (networkRequester != null) {
            networkRequester.requestDailyWeight(1, 30, "desc", responseListener);
        }
    }

    /**
     * The chart fills its parent and must be attached before drawChart runs, drawing with a 15dp
     * margin at the top and bottom.
     */
    private void addChart(RelativeLayout parent, WeightFatChartView chart, int charttype, ArrayList arrWPMList) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        chart.setLayoutParams(params);

        parent.addView(chart);
        int offsetTop = DisplayUtils.dpToPixels(15);
        int offsetBottom = DisplayUtils.dpToPixels(15);

        chart.setChartType(charttype);
        chart.setXmetricType(1);
        chart.setTimeType(0);

        chart.drawChart(offsetTop, offsetBottom, arrWPMList, 0);

    }

    private void showRecentWeights() {
        // When the store returns null, the charts and summary are left as they were.
        final ArrayList arrWPMList = WeightRecordDao.getInstance().getDailyRecords(5);
        if (arrWPMList != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The summary text follows the unit setting each time the charts are redrawn.
                    if (ClingCommonUtil.isMetricUnit()) {
                        summaryText.setText(getResources().getString(R.string.cling_weight_summary_text_metric));
                    } else {
                        summaryText.setText(getResources().getString(R.string.cling_weight_summary_text_english));
                    }

                    weightChartLayout.removeAllViews();
                    weightChart = new WeightFatChartView(WeightChartActivity.this, null);
                    addChart(weightChartLayout, weightChart, 0, arrWPMList);
                    fatChartLayout.removeAllViews();
                    fatChart = new WeightFatChartView(WeightChartActivity.this, null);
                    addChart(fatChartLayout, fatChart, 1, arrWPMList);
                }
            });
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.navbar);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        // navBar must already be set by the time super.onCreate returns, because it is used here
        // without a null check.
        navBar.setNavTitle(R.string.weight_chart_detail_title);
        weightChartLayout = (RelativeLayout) findViewById(R.id.weight_chart_detail_weightchart_chart_layout);
        fatChartLayout = (RelativeLayout) findViewById(R.id.weight_chart_detail_fatchart_chart_layout);
        weightTab = (TextView) findViewById(R.id.weight_chart_detail_weightchart_text);
        summaryText = (TextView) findViewById(R.id.weight_chart_detail_summary);
        fatTab = (TextView) findViewById(R.id.weight_chart_detail_fatchart_text);

        weightTab.setOnClickListener(tabClickListener);
        fatTab.setOnClickListener(tabClickListener);

        // Draws stored data right away; fresh server data comes later through onResume and the
        // listener.
        showRecentWeights();
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadWeightData();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.weight_chart_activity);
    }
}
