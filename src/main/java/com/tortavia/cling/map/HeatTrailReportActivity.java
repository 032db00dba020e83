/*
 * Shows a user's trail report for one week, month or year: totals, three grouped bar charts of
 * calories and coins, comparison bars against the previous period, a per-sport breakdown and a
 * personal-best list. A tab or arrow click sets trailType and selectedTime, rebuilds the visible
 * chart from the current entry lists and calls requestTrailData, which posts the network request.
 * downloadListener parses the reply into a TrailReportBean on the UI thread, and updateTrailData
 * spreads it over all the views. The share button runs showLoading, which rearranges the content
 * in two deferred passes to store two bitmaps on the shared DeviceState. Several lists and the
 * comparison values are static, so every instance of this activity shares them.
 */
package com.tortavia.cling.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;

import app.net.ResponseListener;
import app.net.ServerRequest;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.roundedimageview.RoundedImageView;
import com.tortavia.cling.map.heatadapter.TPBarDataView;
import com.tortavia.cling.map.heatadapter.TrailReportBean;
import com.tortavia.cling.map.heatadapter.TrailReportClassifiedAdapter;
import com.tortavia.cling.map.heatadapter.TrailReportPersonalAdapter;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import app.model2.MemberProfile;

import app.util2.TimeFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatTrailReportActivity extends ClingFinalBaseActivity {
    private static final String TAG = "HeatTrailReportActivity";

    // View references
    private ImageView backButton;
    private ImageView shareButton;
    private NestedScrollView scrollView;
    private TextView weekTab;
    private TextView monthTab;
    private TextView yearTab;
    private TextView dateRangeText;
    private ImageView prevDateButton;
    private ImageView nextDateButton;
    private RoundedImageView avatarImage;
    private TextView userNameText;
    private ImageView resultIcon;
    private TextView dateRangeDetailText;
    private TextView daysText;
    private TextView timesText;
    private TextView caloriesText;
    private TextView coinsText;
    private BarChart weekChart;
    private BarChart monthChart;
    private BarChart yearChart;
    private RecyclerView classifiedRecycler;
    /**
     * Static, so shared by all instances: holds the per-sport total items, sorted by calories with
     * the highest first, that classifiedAdapter displays. updateTrailData clears and refills it in
     * place, so the adapter keeps the same list object.
     */
    private static ArrayList classifiedDatas = new ArrayList(10);
    private TextView compareDistanceHint;
    private TextView distanceThisLabel;
    private TextView distanceThisBar;
    private TextView distanceThisText;
    private TextView distanceLastLabel;
    private TextView distanceLastBar;
    private TextView distanceLastText;
    private TextView compareCaloriesHint;
    private TextView caloriesThisLabel;
    private TextView caloriesThisBar;
    private TextView caloriesThisText;
    private TextView caloriesLastLabel;
    private TextView caloriesLastBar;
    private TextView caloriesLastText;
    private TextView personalTitleText;
    private RecyclerView personalRecycler;
    /**
     * Static list backing personalAdapter; updateTrailData fills it with personal-best items, and
     * showLoading briefly replaces the adapter's content with only its first five.
     */
    private static ArrayList personalDatas = new ArrayList();
    private ConstraintLayout contentLayout;
    private ConstraintLayout headerLayout;
    private TextView summaryHintText;
    private ConstraintLayout loadingLayout;
    private ConstraintLayout personalLoadingLayout;
    private ConstraintLayout emptyLayout;
    /**
     * Snapshot of personalDatas taken at the end of updateTrailData; showLoading copies it back
     * into personalDatas after the second capture.
     */
    private static ArrayList personalDatasBackup = new ArrayList();

    // State variables
    private long selectedTime = DateUtils.getTodayBeginSeconds();
    private static int trailType; // 1=week, 2=month, 3=year
    /**
     * Read once when the activity instance is constructed, so every request from this instance
     * uses that user id.
     */
    private int userId = DeviceState.getInstance().getUserId();

    // Chart data lists
    private ArrayList yearCoinEntries;
    /**
     * Parallel calorie/coin lists, one pair per chart: position i of a calorie list and position i
     * of its coin list describe the same bar group. The tap listeners rely on this pairing when
     * they find the sibling value through indexOf. updateTrailData refills the lists in place, and
     * the update*ChartData methods hand them to the BarDataSets.
     */
    private ArrayList weekCoinEntries;
    private ArrayList weekCalorieEntries;
    private ArrayList monthCoinEntries;
    private ArrayList monthCalorieEntries;
    private ArrayList yearCalorieEntries;

    // Adapters
    private TrailReportClassifiedAdapter classifiedAdapter;
    private TrailReportPersonalAdapter personalAdapter;

    // Comparison values
    private static double compareDistanceThis;
    /**
     * Comparison values from the latest report. Distances are stored after dividing the raw value
     * by 1000 and rounding to two places; calories are stored as raw integers.
     */
    private static double compareDistanceLast;
    private static int compareCaloriesThis;
    private static int compareCaloriesLast;

    // Network request listener
    private ResponseListener downloadListener = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object data) {
            if (request == null) {
                return;
            }
            if (request.url == null) {
                return;
            }
            LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", request.url);
            createImageView(request.url, data);
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object data) {
        }

        @Override
        public void onResponse(ServerRequest request, String data) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(final ServerRequest request, HashMap dataResponse) {
            dismissProgressAsync();

            // Check if this is a trail report response
            if (request.url.contains("data/stats/trail") && dataResponse != null) {
                LogUtil.logInfo(HeatTrailReportActivity.TAG, "trail : " + dataResponse.toString());
                Gson gson = new Gson();
                // The raw map is wrapped in a JSONObject so that its "data" member can be read as
                // a string and handed to Gson.
                JSONObject json = new JSONObject(dataResponse);

                try {
                    // getString throws JSONException when "data" is absent. The catch below only
                    // prints the trace, so the views keep their previous content.
                    final String dataJson = json.getString("data");
                    LogUtil.logInfo(HeatTrailReportActivity.TAG, " trail : data : " + dataJson);

                    // Parsing and all view changes are posted with runOnUiThread, which runs them
                    // on the UI thread whichever thread delivered this callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TrailReportBean trailReportBean = gson.fromJson(dataJson, TrailReportBean.class);
                            LogUtil.logInfo(HeatTrailReportActivity.TAG, "trailReportBean : " + trailReportBean);
                            // A null bean, as Gson returns for a JSON null, shows the empty
                            // layout. Otherwise the empty layout is hidden before the views are
                            // filled.
                            if (trailReportBean != null) {
                                emptyLayout.setVisibility(View.INVISIBLE);
                                updateTrailData(trailReportBean);
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    };

    // Click listener for various buttons
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_trail_report_back_button: // 2131304361
                    finish();
                    break;
                case R.id.iv_trail_report_share_button: // 2131304363
                    // showLoading only queues its captures with post, so the share activity is
                    // opened before either bitmap is stored on DeviceState.
                    showLoading();
                    Bundle bundle = new Bundle();
                    // The share activity receives the flag under the key "fromTrailReport" in its
                    // bundle.
                    bundle.putBoolean("fromTrailReport", true);
                    openActivityWithBundle(SportDetailShareActivity.class, bundle);
                    break;
                case R.id.iv_trail_report_prev_button: // 2131304364
                    onPrevDateClick();
                    break;
                case R.id.iv_trail_report_next_button: // 2131304365
                    onNextDateClick();
                    break;
                case R.id.tv_trail_report_week_tab: // 2131304979
                    onWeekTabClick();
                    break;
                case R.id.tv_trail_report_month_tab: // 2131304973
                    onMonthTabClick();
                    break;
                case R.id.tv_trail_report_year_tab: // 2131304980
                    onYearTabClick();
                    break;
            }
        }
    };

    /**
     * Rearranges the content for two screenshots. It hides the personal section and the summary,
     * shows the loading layout and a full date range, and sets another header colour. A posted
     * pass then captures DeviceState.avatarBitmap and shows the personal list, cut to five items
     * when longer. A second posted pass captures DeviceState.thumbnailBitmap and restores every
     * view it changed.
     */
    private void showLoading() {
        personalTitleText.setVisibility(View.INVISIBLE);
        personalRecycler.setVisibility(View.INVISIBLE);
        headerLayout.setBackgroundColor(getResources().getColor(2131100199));
        summaryHintText.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        resultIcon.setVisibility(View.INVISIBLE);

        if (trailType == 1) {
            // For weeks the detail text shows full dates from Monday's start to 604799 seconds
            // later, which is 7 × 86400 − 1, the last second of that week.
            long monday = DateUtils.getMondayStartSeconds(this.selectedTime);
            dateRangeDetailText.setText(
                TimeFormat.formatDateDots(monday) + " \u2014 " + TimeFormat.formatDateDots(604799L + monday)
            );
        } else {
            // Months and years reuse updateDateRangeText, which also rewrites the header date text
            // as a side effect.
            dateRangeDetailText.setText(updateDateRangeText());
        }

        // Posting defers the first capture until the UI work queued by the visibility changes
        // above has run.
        loadingLayout.post(new Runnable() {
            @Override
            public void run() {
                // Capture the first 24 children of the content layout
                DeviceState.getInstance().avatarBitmap = captureLayoutBitmap(
                    contentLayout, 24, false
                );

                // After the first capture, the personal title and list are shown for the second
                // capture, and the loading layout is set to GONE so it takes no space.
                personalTitleText.setVisibility(View.VISIBLE);
                personalRecycler.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                personalLoadingLayout.setVisibility(View.VISIBLE);

                int recyclerItemCount = personalAdapter.getItemCount();
                // With more than five items, the adapter gets a new list holding the first five
                // entries of personalDatas and the title text changes. With five or fewer, the
                // list is left whole.
                if (recyclerItemCount > 5) {
                    personalTitleText.setText("\u4e2a\u4eba\u6700\u4f73(\u524d5\u9879)");
                    ArrayList topItems = new ArrayList(5);
                    for (int i = 0; i < 5; i++) {
                        topItems.add(personalDatas.get(i));
                    }
                    personalAdapter.updateData(topItems);
                }

                // A second deferred pass, so the personal list is shown with its trimmed content
                // before it is captured.
                personalLoadingLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Captures with the height of all children but the last two, using the
                        // inverted flag, so 120 px is subtracted instead of 155 px being added.
                        int childCount = contentLayout.getChildCount();
                        DeviceState.getInstance().thumbnailBitmap = captureLayoutBitmap(
                            contentLayout, childCount - 2, true
                        );

                        personalLoadingLayout.setVisibility(View.INVISIBLE);
                        personalTitleText.setText("\u4e2a\u4eba\u6700\u4f73");
                        // Restores the full personal list from the backup made in updateTrailData.
                        // The header colour, hint, icon and detail text also go back to their
                        // normal state.
                        personalDatas.clear();
                        personalDatas.addAll(personalDatasBackup);
                        personalAdapter.notifyDataSetChanged();
                        headerLayout.setBackgroundColor(getResources().getColor(2131100235));
                        summaryHintText.setVisibility(View.VISIBLE);
                        resultIcon.setVisibility(View.VISIBLE);
                        dateRangeDetailText.setText(getResources().getString(2131824543));
                    }
                });
            }
        });
    }

    /**
     * Rounds half-up to two decimals through a BigDecimal built from the exact binary value of the
     * double. For example, 3.14159 becomes 3.14 and 2.5 stays 2.5.
     */
    private double roundTo2Decimals(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Draws the whole layout into an RGB_565 bitmap of the layout's current width. The height is
     * the sum of the first childCount children's heights plus 155 px, or minus 120 px when
     * inverted, so anything below that height is clipped. It returns null when the layout is null,
     * empty, or has no more than childCount children. Example: children of heights 1000 and 800
     * with childCount 2 give 1800 + 155 = 1955 px. createBitmap throws when the width or height is
     * not positive.
     */
    private Bitmap captureLayoutBitmap(ConstraintLayout layout, int childCount, boolean inverted) {
        if (layout == null || layout.getChildCount() == 0) {
            return null;
        }

        int layoutChildCount = layout.getChildCount();
        LogUtil.logInfo(TAG, "ChildCount : " + layoutChildCount);

        if (layoutChildCount <= childCount) {
            return null;
        }

        int totalHeight = 0;
        for (int i = 0; i < childCount; i++) {
            totalHeight += layout.getChildAt(i).getHeight();
        }

        if (inverted) {
            totalHeight -= 120;
        } else {
            totalHeight += 155;
        }

        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), totalHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Shows the progress dialog, then after 100 ms asks networkRequester for this user's report
     * for selectedTime and the given type (1 week, 2 month, 3 year). selectedTime is read when the
     * delayed runnable runs, not when this method is called. The reply arrives in
     * downloadListener, which dismisses the progress.
     */
    private void requestTrailData(final int type) {
        showDefaultProgress();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                networkRequester.requestTrailReport(userId, selectedTime, type, downloadListener);
            }
        }, 100);
    }

    /**
     * Binds every view by id and attaches the shared clickListener to the seven clickable views.
     * It must run before initContent, which uses these references.
     */
    private void initViews() {
        getWindow().setStatusBarColor(getResources().getColor(2131100201));

        backButton = (ImageView) findViewById(R.id.iv_trail_report_back_button);
        shareButton = (ImageView) findViewById(R.id.iv_trail_report_share_button);
        scrollView = (NestedScrollView) findViewById(R.id.sv_trail_report_scroll_view);
        weekTab = (TextView) findViewById(R.id.tv_trail_report_week_tab);
        monthTab = (TextView) findViewById(R.id.tv_trail_report_month_tab);
        yearTab = (TextView) findViewById(R.id.tv_trail_report_year_tab);
        dateRangeText = (TextView) findViewById(R.id.tv_trail_report_date_range);
        prevDateButton = (ImageView) findViewById(R.id.iv_trail_report_prev_button);
        nextDateButton = (ImageView) findViewById(R.id.iv_trail_report_next_button);
        avatarImage = (RoundedImageView) findViewById(R.id.riv_trail_report_avatar);
        userNameText = (TextView) findViewById(R.id.tv_trail_report_user_name);
        resultIcon = (ImageView) findViewById(R.id.iv_trail_report_result_icon);
        dateRangeDetailText = (TextView) findViewById(R.id.tv_trail_report_date_range_detail);
        daysText = (TextView) findViewById(R.id.tv_trail_report_days);
        timesText = (TextView) findViewById(R.id.tv_trail_report_times);
        caloriesText = (TextView) findViewById(R.id.tv_trail_report_calories);
        coinsText = (TextView) findViewById(R.id.tv_trail_report_coins);
        weekChart = (BarChart) findViewById(R.id.week_chart);
        monthChart = (BarChart) findViewById(R.id.month_chart);
        yearChart = (BarChart) findViewById(R.id.year_chart);
        classifiedRecycler = (RecyclerView) findViewById(R.id.rcv_trail_report_classified);
        compareDistanceHint = (TextView) findViewById(R.id.tv_trail_report_compare_distance_hint);
        distanceThisLabel = (TextView) findViewById(R.id.tv_trail_report_distance_this_label);
        distanceLastLabel = (TextView) findViewById(R.id.tv_trail_report_distance_last_label);
        distanceThisBar = (TextView) findViewById(R.id.tv_trail_report_distance_this_bar);
        distanceThisText = (TextView) findViewById(R.id.tv_trail_report_distance_this_text);
        distanceLastBar = (TextView) findViewById(R.id.tv_trail_report_distance_last_bar);
        distanceLastText = (TextView) findViewById(R.id.tv_trail_report_distance_last_text);
        compareCaloriesHint = (TextView) findViewById(R.id.tv_trail_report_compare_calories_hint);
        caloriesThisLabel = (TextView) findViewById(R.id.tv_trail_report_calories_this_label);
        caloriesThisBar = (TextView) findViewById(R.id.tv_trail_report_calories_this_bar);
        caloriesThisText = (TextView) findViewById(R.id.tv_trail_report_calories_this_text);
        caloriesLastLabel = (TextView) findViewById(R.id.tv_trail_report_calories_last_label);
        caloriesLastBar = (TextView) findViewById(R.id.tv_trail_report_calories_last_bar);
        caloriesLastText = (TextView) findViewById(R.id.tv_trail_report_calories_last_text);
        personalTitleText = (TextView) findViewById(R.id.tv_trail_report_personal_title);
        personalRecycler = (RecyclerView) findViewById(R.id.rcv_trail_report_personal);
        contentLayout = (ConstraintLayout) findViewById(R.id.clt_trail_report_content);
        headerLayout = (ConstraintLayout) findViewById(R.id.clt_trail_report_header_layout);
        summaryHintText = (TextView) findViewById(R.id.tv_trail_report_summary_hint);
        loadingLayout = (ConstraintLayout) findViewById(R.id.clt_trail_report_loading_layout);
        personalLoadingLayout = (ConstraintLayout) findViewById(R.id.clt_trail_report_personal_loading_layout);
        emptyLayout = (ConstraintLayout) findViewById(R.id.clt_trail_report_empty_layout);

        backButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        weekTab.setOnClickListener(clickListener);
        monthTab.setOnClickListener(clickListener);
        yearTab.setOnClickListener(clickListener);
        prevDateButton.setOnClickListener(clickListener);
        nextDateButton.setOnClickListener(clickListener);
    }

    /**
     * Sets the starting state: week period, empty layout shown until a report arrives, and shared
     * bitmaps cleared. The six entry lists are created before the chart setup and before the
     * update*ChartData calls that read them.
     */
    private void initContent() {
        trailType = 1;
        emptyLayout.setVisibility(View.VISIBLE);

        DeviceState.getInstance().avatarBitmap = null;
        DeviceState.getInstance().thumbnailBitmap = null;

        // Writes the week range into the header date text; the returned string is not needed here.
        updateDateRangeText();

        weekCalorieEntries = new ArrayList();
        weekCoinEntries = new ArrayList();
        monthCalorieEntries = new ArrayList();
        monthCoinEntries = new ArrayList();
        yearCalorieEntries = new ArrayList();
        yearCoinEntries = new ArrayList();

        setupWeekChart();
        setupMonthChart();
        setupYearChart();

        // The recycler layout managers refuse vertical scrolling and nested scrolling is off, so
        // both lists lay out in full inside the NestedScrollView, and only the scroll view
        // scrolls.
        classifiedRecycler.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        classifiedRecycler.setNestedScrollingEnabled(false);
        classifiedRecycler.setHasFixedSize(true);
        classifiedRecycler.setFocusable(false);
        // The adapters receive the static lists themselves, so later clear/addAll calls on those
        // lists, followed by notifyDataSetChanged, update the rows.
        classifiedAdapter = new TrailReportClassifiedAdapter(classifiedDatas);
        classifiedRecycler.setAdapter(classifiedAdapter);

        personalRecycler.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        personalRecycler.setNestedScrollingEnabled(false);
        personalRecycler.setHasFixedSize(true);
        personalRecycler.setFocusable(false);
        personalAdapter = new TrailReportPersonalAdapter(personalDatas);
        personalRecycler.setAdapter(personalAdapter);

        // Selecting the week tab builds the week chart and sends the first request.
        onWeekTabClick();
        // 130 is View.FOCUS_DOWN, so the scroll view moves to its bottom.
        scrollView.fullScroll(130);
    }

    /**
     * Set up month bar chart
     */
    private void setupMonthChart() {
        monthChart.setDrawValueAboveBar(true);
        monthChart.fitScreen();
        monthChart.animateXY(2500, 2500);
        monthChart.setNoDataText("");
        monthChart.getAxisLeft().setDrawGridLines(false);
        monthChart.getAxisRight().setEnabled(false);
        monthChart.getAxisLeft().setAxisMinimum(0.0f);
        monthChart.getDescription().setEnabled(false);
        // Touch stays enabled so that taps select bars for the marker, while dragging, scaling,
        // the legend and the description are all off.
        monthChart.setTouchEnabled(true);
        monthChart.setDragEnabled(false);
        monthChart.setScaleEnabled(false);
        monthChart.getLegend().setEnabled(false);
        // Data set 0 is the calorie set and data set 1 the coin set, matching the order in which
        // updateMonthChartData builds BarData. The tapped entry's position in its own list locates
        // the matching value in the sibling list, and a miss (-1) shows 0 for the other value. The
        // marker text is calories, a unit string, "/", coins and another unit string.
        monthChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                TPBarDataView markerView = (TPBarDataView) monthChart.getMarker();
                String markerText;

                if (h.getDataSetIndex() == 0) {
                    int calories = (int) e.getY();
                    int valueIndex = monthCalorieEntries.indexOf(e);
                    int coins = valueIndex < 0 ? 0 : (int) ((BarEntry) monthCoinEntries.get(valueIndex)).getY();
                    LogUtil.logInfo(HeatTrailReportActivity.TAG, "week chart calories : " + calories + ", valueIndex = " + valueIndex + ", coins = " + coins);
                    markerText = calories + getResources().getString(2131824141) + "/" + coins + getResources().getString(2131824146);
                } else {
                    int coins = (int) e.getY();
                    int valueIndex = monthCoinEntries.indexOf(e);
                    int calories = valueIndex < 0 ? 0 : (int) ((BarEntry) monthCalorieEntries.get(valueIndex)).getY();
                    markerText = calories + getResources().getString(2131824141) + "/" + coins + getResources().getString(2131824146);
                }
                markerView.setData(markerText);
            }

            @Override
            public void onNothingSelected() {
            }
        });

        XAxis xAxis = monthChart.getXAxis();
        xAxis.setGranularity(1.0f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // At x 0 the label is empty. Odd days show their number, and even days show one fixed
        // resource string instead.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int day = (int) value;
                if (day == 0) {
                    return "";
                }
                return day % 2 == 1 ? String.valueOf(day) : getResources().getString(2131822473);
            }
        });

        // The axis spans 1 to daysInMonth + 1, so each day's one-unit-wide group sits between day
        // and day + 1; a 30-day month runs from 1 to 31. This uses selectedTime at setup time, and
        // updateMonthChartData repeats it for later months.
        int daysInMonth = DateUtils.getMonthDays(selectedTime);
        xAxis.setLabelCount(daysInMonth, false);
        xAxis.setTextColor(getResources().getColor(2131099733));
        xAxis.setAxisMinimum(1.0f);
        xAxis.setAxisMaximum(daysInMonth + 1);

        monthChart.getAxisRight().setEnabled(false);
        YAxis yAxis = monthChart.getAxisLeft();
        yAxis.setLabelCount(3, true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setAxisMinimum(0.0f);
        yAxis.setTextColor(getResources().getColor(2131099736));

        // Each chart gets its own marker view, drawn 80 px above the selected point; the tap
        // listener above fills in its text.
        TPBarDataView markerView = new TPBarDataView(this, 2131493228);
        markerView.setOffset(0.0f, -80.0f);
        markerView.setChartView(monthChart);
        monthChart.setMarker(markerView);
    }

    /**
     * Set up week bar chart
     */
    private void setupWeekChart() {
        weekChart.setDrawValueAboveBar(true);
        weekChart.fitScreen();
        weekChart.animateXY(2500, 2500);
        weekChart.setNoDataText("");
        weekChart.getAxisLeft().setDrawGridLines(true);
        weekChart.getAxisRight().setEnabled(false);
        weekChart.getAxisLeft().setAxisMinimum(0.0f);
        weekChart.getDescription().setEnabled(false);
        weekChart.setTouchEnabled(true);
        weekChart.setDragEnabled(false);
        weekChart.setScaleEnabled(false);
        weekChart.getLegend().setEnabled(false);
        weekChart.setDrawValueAboveBar(false);
        // Same tap handling as the month chart, over the week lists.
        weekChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                TPBarDataView markerView = (TPBarDataView) weekChart.getMarker();
                String markerText;

                if (h.getDataSetIndex() == 0) {
                    int calories = (int) e.getY();
                    int valueIndex = weekCalorieEntries.indexOf(e);
                    int coins = valueIndex < 0 ? 0 : (int) ((BarEntry) weekCoinEntries.get(valueIndex)).getY();
                    LogUtil.logInfo(HeatTrailReportActivity.TAG, "week chart calories : " + calories + ", valueIndex = " + valueIndex + ", coins = " + coins);
                    markerText = calories + getResources().getString(2131824141) + "/" + coins + getResources().getString(2131824146);
                } else {
                    int coins = (int) e.getY();
                    int valueIndex = weekCoinEntries.indexOf(e);
                    int calories = valueIndex < 0 ? 0 : (int) ((BarEntry) weekCalorieEntries.get(valueIndex)).getY();
                    markerText = calories + getResources().getString(2131824141) + "/" + coins + getResources().getString(2131824146);
                }
                markerView.setData(markerText);
            }

            @Override
            public void onNothingSelected() {
            }
        });

        XAxis xAxis = weekChart.getXAxis();
        xAxis.setGranularity(1.0f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // Values 1 to 7 map to short weekday names through TimeFormat, and the edge values 0 and 8
        // get no label.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int dayOfWeek = (int) value;
                return dayOfWeek != 0 && dayOfWeek != 8 ? TimeFormat.getShortWeekdayName(dayOfWeek) : "";
            }
        });
        xAxis.setLabelCount(7, false);
        xAxis.setTextColor(getResources().getColor(2131099733));
        // An axis from 1 to 8 holds seven one-unit groups starting at 1.
        xAxis.setAxisMinimum(1.0f);
        xAxis.setAxisMaximum(8.0f);

        weekChart.getAxisRight().setEnabled(false);
        YAxis yAxis = weekChart.getAxisLeft();
        yAxis.setLabelCount(3, true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setAxisMinimum(0.0f);
        yAxis.setTextColor(getResources().getColor(2131099736));

        TPBarDataView markerView = new TPBarDataView(this, 2131493228);
        markerView.setOffset(0.0f, -80.0f);
        markerView.setChartView(weekChart);
        weekChart.setMarker(markerView);
    }

    /**
     * Set up year bar chart
     */
    private void setupYearChart() {
        yearChart.setDrawValueAboveBar(true);
        yearChart.fitScreen();
        yearChart.animateXY(2500, 2500);
        yearChart.setNoDataText("");
        yearChart.getAxisLeft().setDrawGridLines(false);
        yearChart.getAxisRight().setEnabled(false);
        yearChart.getAxisLeft().setAxisMinimum(0.0f);
        yearChart.getDescription().setEnabled(false);
        yearChart.setTouchEnabled(true);
        yearChart.setDragEnabled(false);
        yearChart.setScaleEnabled(false);
        yearChart.getLegend().setEnabled(false);
        // Same tap handling as the month chart, over the year lists.
        yearChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                TPBarDataView markerView = (TPBarDataView) yearChart.getMarker();
                String markerText;

                if (h.getDataSetIndex() == 0) {
                    int calories = (int) e.getY();
                    int valueIndex = yearCalorieEntries.indexOf(e);
                    int coins = valueIndex < 0 ? 0 : (int) ((BarEntry) yearCoinEntries.get(valueIndex)).getY();
                    LogUtil.logInfo(HeatTrailReportActivity.TAG, "week chart calories : " + calories + ", valueIndex = " + valueIndex + ", coins = " + coins);
                    markerText = calories + getResources().getString(2131824141) + "/" + coins + getResources().getString(2131824146);
                } else {
                    int coins = (int) e.getY();
                    int valueIndex = yearCoinEntries.indexOf(e);
                    int calories = valueIndex < 0 ? 0 : (int) ((BarEntry) yearCalorieEntries.get(valueIndex)).getY();
                    markerText = calories + getResources().getString(2131824141) + "/" + coins + getResources().getString(2131824146);
                }
                markerView.setData(markerText);
            }

            @Override
            public void onNothingSelected() {
            }
        });

        XAxis xAxis = yearChart.getXAxis();
        xAxis.setGranularity(1.0f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        // Month numbers are labelled as they are, and values of 0 or below get no label.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int month = (int) value;
                return month > 0 ? String.valueOf(month) : "";
            }
        });
        xAxis.setLabelCount(12, false);
        xAxis.setTextColor(getResources().getColor(2131099733));
        // An axis from 1 to 13 holds twelve one-unit groups starting at 1.
        xAxis.setAxisMinimum(1.0f);
        xAxis.setAxisMaximum(13.0f);

        yearChart.getAxisRight().setEnabled(false);
        YAxis yAxis = yearChart.getAxisLeft();
        yAxis.setLabelCount(3, true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setAxisMinimum(0.0f);
        yAxis.setTextColor(getResources().getColor(2131099736));

        TPBarDataView markerView = new TPBarDataView(this, 2131493228);
        markerView.setOffset(0.0f, -80.0f);
        markerView.setChartView(yearChart);
        yearChart.setMarker(markerView);
    }

    /**
     * Switches to the month view. trailType 2 drives the date text and labels, the month tab gets
     * the highlight colour, and only the month chart stays visible. That chart is rebuilt from the
     * current month lists before the new report is requested.
     */
    private void onMonthTabClick() {
        trailType = 2;
        weekTab.setTextColor(getResources().getColor(2131099733));
        monthTab.setTextColor(getResources().getColor(2131099844));
        yearTab.setTextColor(getResources().getColor(2131099733));
        updateDateRangeText();

        weekChart.setVisibility(View.INVISIBLE);
        monthChart.setVisibility(View.VISIBLE);
        yearChart.setVisibility(View.INVISIBLE);
        updateMonthChartData();
        requestTrailData(2);
    }

    /**
     * Same as the month tab, for the year: trailType 3 and the year chart.
     */
    private void onYearTabClick() {
        trailType = 3;
        weekTab.setTextColor(getResources().getColor(2131099733));
        monthTab.setTextColor(getResources().getColor(2131099733));
        yearTab.setTextColor(getResources().getColor(2131099844));
        updateDateRangeText();

        weekChart.setVisibility(View.INVISIBLE);
        monthChart.setVisibility(View.INVISIBLE);
        yearChart.setVisibility(View.VISIBLE);
        updateYearChartData();
        requestTrailData(3);
    }

    /**
     * Same as the month tab, for the week: trailType 1 and the week chart. initContent also calls
     * it to start the first load.
     */
    private void onWeekTabClick() {
        trailType = 1;
        weekTab.setTextColor(getResources().getColor(2131099844));
        monthTab.setTextColor(getResources().getColor(2131099733));
        yearTab.setTextColor(getResources().getColor(2131099733));
        updateDateRangeText();

        weekChart.setVisibility(View.VISIBLE);
        monthChart.setVisibility(View.INVISIBLE);
        yearChart.setVisibility(View.INVISIBLE);
        updateWeekChartData();
        requestTrailData(1);
    }

    /**
     * The first call builds BarData with the calorie set first and the coin set second; later
     * calls swap in the current lists and notify the chart. The axis range is recomputed because
     * the selected month may have a different number of days.
     */
    private void updateMonthChartData() {
        XAxis xAxis = monthChart.getXAxis();
        int daysInMonth = DateUtils.getMonthDays(selectedTime);
        xAxis.setLabelCount(daysInMonth, false);
        xAxis.setAxisMinimum(1.0f);
        xAxis.setAxisMaximum(daysInMonth + 1);

        if (monthChart.getData() != null && monthChart.getData().getDataSetCount() > 0) {
            BarDataSet calorieDataSet = (BarDataSet) monthChart.getData().getDataSetByIndex(0);
            BarDataSet coinDataSet = (BarDataSet) monthChart.getData().getDataSetByIndex(1);
            calorieDataSet.setValues(monthCalorieEntries);
            coinDataSet.setValues(monthCoinEntries);
            monthChart.getData().notifyDataChanged();
            monthChart.notifyDataSetChanged();
        } else {
            BarDataSet calorieDataSet = new BarDataSet(monthCalorieEntries, getResources().getString(2131825292));
            calorieDataSet.setColor(getResources().getColor(2131099844));
            BarDataSet coinDataSet = new BarDataSet(monthCoinEntries, getResources().getString(2131824146));
            coinDataSet.setColor(getResources().getColor(2131099927));
            BarData barData = new BarData(calorieDataSet, coinDataSet);
            barData.setValueTextSize(10.0f);
            barData.setDrawValues(false);
            barData.setBarWidth(0.25f);
            monthChart.setData(barData);
        }

        // groupBars lays out the groups from x = 1 with group width = 2 × (bar width + bar space)
        // + group space = 2 × 0.25 + 0.5 = 1.0, matching the one-unit x granularity.
        monthChart.groupBars(1.0f, 0.5f, 0.0f);
        monthChart.invalidate();
    }

    /**
     * Same build-or-refresh logic as the month chart, with narrower bars and a fixed axis.
     */
    private void updateWeekChartData() {
        if (weekChart.getData() != null && weekChart.getData().getDataSetCount() > 0) {
            BarDataSet calorieDataSet = (BarDataSet) weekChart.getData().getDataSetByIndex(0);
            BarDataSet coinDataSet = (BarDataSet) weekChart.getData().getDataSetByIndex(1);
            calorieDataSet.setValues(weekCalorieEntries);
            coinDataSet.setValues(weekCoinEntries);
            weekChart.getData().notifyDataChanged();
            weekChart.notifyDataSetChanged();
        } else {
            BarDataSet calorieDataSet = new BarDataSet(weekCalorieEntries, getResources().getString(2131825292));
            calorieDataSet.setColor(getResources().getColor(2131099844));
            BarDataSet coinDataSet = new BarDataSet(weekCoinEntries, getResources().getString(2131824146));
            coinDataSet.setColor(getResources().getColor(2131099927));
            BarData barData = new BarData(calorieDataSet, coinDataSet);
            barData.setValueTextSize(10.0f);
            barData.setDrawValues(false);
            barData.setBarWidth(0.06f);
            weekChart.setData(barData);
        }

        // Week groups: 2 × 0.06 + 0.88 = 1.0 unit per day.
        weekChart.groupBars(1.0f, 0.88f, 0.0f);
        weekChart.invalidate();
    }

    /**
     * Same build-or-refresh logic as the month chart, for twelve months.
     */
    private void updateYearChartData() {
        if (yearChart.getData() != null && yearChart.getData().getDataSetCount() > 0) {
            BarDataSet calorieDataSet = (BarDataSet) yearChart.getData().getDataSetByIndex(0);
            BarDataSet coinDataSet = (BarDataSet) yearChart.getData().getDataSetByIndex(1);
            calorieDataSet.setValues(yearCalorieEntries);
            coinDataSet.setValues(yearCoinEntries);
            yearChart.getData().notifyDataChanged();
            yearChart.notifyDataSetChanged();
        } else {
            BarDataSet calorieDataSet = new BarDataSet(yearCalorieEntries, getResources().getString(2131825292));
            calorieDataSet.setColor(getResources().getColor(2131099844));
            BarDataSet coinDataSet = new BarDataSet(yearCoinEntries, getResources().getString(2131824146));
            coinDataSet.setColor(getResources().getColor(2131099927));
            BarData barData = new BarData(calorieDataSet, coinDataSet);
            barData.setValueTextSize(10.0f);
            barData.setDrawValues(false);
            barData.setBarWidth(0.1f);
            yearChart.setData(barData);
        }

        // Year groups: 2 × 0.1 + 0.8 = 1.0 unit per month.
        yearChart.groupBars(1.0f, 0.8f, 0.0f);
        yearChart.invalidate();
    }

    /**
     * Redraws the comparison section from the four static values. For the bars, distances are
     * multiplied back by 1000 into ints (5.23 becomes 5230), so updateCompareBar can compare them
     * as integers.
     */
    private void updateCompareViews() {
        updateCompareBar(0, (int) (compareDistanceThis * 1000.0d), (int) (compareDistanceLast * 1000.0d));
        updateCompareBar(1, compareCaloriesThis, compareCaloriesLast);

        // The distance text is the double as Java prints it, such as 5.23 or 5.0, followed by a
        // unit string.
        distanceThisText.setText(compareDistanceThis + getResources().getString(2131824161));
        distanceLastText.setText(compareDistanceLast + getResources().getString(2131824161));

        String caloriesThisStr;
        // Example: 25000 calories gives 2.5 and the text "2.5w" plus the unit. Exactly 10000 is
        // not above the threshold and prints as 10000.
        if (compareCaloriesThis > 10000) {
            double wanValue = roundTo2Decimals(compareCaloriesThis / 10000.0d);
            caloriesThisStr = wanValue + "w" + getResources().getString(2131824141);
            caloriesThisText.setText(caloriesThisStr);
        } else {
            caloriesThisStr = compareCaloriesThis + getResources().getString(2131824141);
            caloriesThisText.setText(caloriesThisStr);
        }

        String caloriesLastStr;
        if (compareCaloriesLast > 10000) {
            double wanValue = roundTo2Decimals(compareCaloriesLast / 10000.0d);
            caloriesLastStr = wanValue + "w" + getResources().getString(2131824141);
            caloriesLastText.setText(caloriesLastStr);
        } else {
            caloriesLastStr = compareCaloriesLast + getResources().getString(2131824141);
            caloriesLastText.setText(caloriesLastStr);
        }

        // Each period case picks its own labels and passes one period word twice into the shared
        // hint templates; the cases differ only in those resource ids. One of three templates is
        // chosen for more, equal or less distance, with the absolute difference as the last
        // argument. Any other trailType leaves the labels and hints unchanged.
        switch (trailType) {
            case 1:
                distanceThisLabel.setText(getResources().getString(2131822361));
                distanceLastLabel.setText(getResources().getString(2131823985));
                caloriesThisLabel.setText(getResources().getString(2131822361));
                caloriesLastLabel.setText(getResources().getString(2131823985));

                if (compareDistanceThis > compareDistanceLast) {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824536),
                        getResources().getString(2131822671), getResources().getString(2131822671),
                        compareDistanceThis - compareDistanceLast));
                } else if (compareDistanceThis == compareDistanceLast) {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824542),
                        getResources().getString(2131822671), getResources().getString(2131822671)));
                } else {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824532),
                        getResources().getString(2131822671), getResources().getString(2131822671),
                        compareDistanceLast - compareDistanceThis));
                }

                // Calorie differences above 10000 use templates that take the difference in units
                // of 10000; for example, 35000 vs 12000 gives 23000, which is passed as 2.3.
                // Smaller differences pass the integer itself.
                if (compareCaloriesThis > compareCaloriesLast) {
                    int diff = compareCaloriesThis - compareCaloriesLast;
                    if (diff > 10000) {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824535),
                            getResources().getString(2131822671), getResources().getString(2131822671),
                            roundTo2Decimals(diff / 10000.0d)));
                    } else {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824534),
                            getResources().getString(2131822671), getResources().getString(2131822671),
                            Integer.valueOf(diff)));
                    }
                } else if (compareCaloriesThis == compareCaloriesLast) {
                    compareCaloriesHint.setText(String.format(getResources().getString(2131824541),
                        getResources().getString(2131822671), getResources().getString(2131822671)));
                } else {
                    int diff = compareCaloriesLast - compareCaloriesThis;
                    if (diff > 10000) {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824531),
                            getResources().getString(2131822671), getResources().getString(2131822671),
                            roundTo2Decimals(diff / 10000.0d)));
                    } else {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824530),
                            getResources().getString(2131822671), getResources().getString(2131822671),
                            Integer.valueOf(diff)));
                    }
                }
                break;

            // Month case, with the same structure as the week case.
            case 2:
                distanceThisLabel.setText(getResources().getString(2131824011));
                distanceLastLabel.setText(getResources().getString(2131823026));
                caloriesThisLabel.setText(getResources().getString(2131824011));
                caloriesLastLabel.setText(getResources().getString(2131823026));

                if (compareDistanceThis > compareDistanceLast) {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824536),
                        getResources().getString(2131822513), getResources().getString(2131822513),
                        compareDistanceThis - compareDistanceLast));
                } else if (compareDistanceThis == compareDistanceLast) {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824542),
                        getResources().getString(2131822513), getResources().getString(2131822513)));
                } else {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824532),
                        getResources().getString(2131822513), getResources().getString(2131822513),
                        compareDistanceLast - compareDistanceThis));
                }

                if (compareCaloriesThis > compareCaloriesLast) {
                    int diff = compareCaloriesThis - compareCaloriesLast;
                    if (diff > 10000) {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824535),
                            getResources().getString(2131822513), getResources().getString(2131822513),
                            roundTo2Decimals(diff / 10000.0d)));
                    } else {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824534),
                            getResources().getString(2131822513), getResources().getString(2131822513),
                            Integer.valueOf(diff)));
                    }
                } else if (compareCaloriesThis == compareCaloriesLast) {
                    compareCaloriesHint.setText(String.format(getResources().getString(2131824541),
                        getResources().getString(2131822513), getResources().getString(2131822513)));
                } else {
                    int diff = compareCaloriesLast - compareCaloriesThis;
                    if (diff > 10000) {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824531),
                            getResources().getString(2131822513), getResources().getString(2131822513),
                            roundTo2Decimals(diff / 10000.0d)));
                    } else {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824530),
                            getResources().getString(2131822513), getResources().getString(2131822513),
                            Integer.valueOf(diff)));
                    }
                }
                break;

            // Year case, with the same structure as the week case.
            case 3:
                distanceThisLabel.setText(getResources().getString(2131822362));
                distanceLastLabel.setText(getResources().getString(2131823027));
                caloriesThisLabel.setText(getResources().getString(2131822362));
                caloriesLastLabel.setText(getResources().getString(2131823027));

                if (compareDistanceThis > compareDistanceLast) {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824536),
                        getResources().getString(2131822679), getResources().getString(2131822679),
                        compareDistanceThis - compareDistanceLast));
                } else if (compareDistanceThis == compareDistanceLast) {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824542),
                        getResources().getString(2131822679), getResources().getString(2131822679)));
                } else {
                    compareDistanceHint.setText(String.format(getResources().getString(2131824532),
                        getResources().getString(2131822679), getResources().getString(2131822679),
                        compareDistanceLast - compareDistanceThis));
                }

                if (compareCaloriesThis > compareCaloriesLast) {
                    int diff = compareCaloriesThis - compareCaloriesLast;
                    if (diff > 10000) {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824535),
                            getResources().getString(2131822679), getResources().getString(2131822679),
                            roundTo2Decimals(diff / 10000.0d)));
                    } else {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824534),
                            getResources().getString(2131822679), getResources().getString(2131822679),
                            Integer.valueOf(diff)));
                    }
                } else if (compareCaloriesThis == compareCaloriesLast) {
                    compareCaloriesHint.setText(String.format(getResources().getString(2131824541),
                        getResources().getString(2131822679), getResources().getString(2131822679)));
                } else {
                    int diff = compareCaloriesLast - compareCaloriesThis;
                    if (diff > 10000) {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824531),
                            getResources().getString(2131822679), getResources().getString(2131822679),
                            roundTo2Decimals(diff / 10000.0d)));
                    } else {
                        compareCaloriesHint.setText(String.format(getResources().getString(2131824530),
                            getResources().getString(2131822679), getResources().getString(2131822679),
                            Integer.valueOf(diff)));
                    }
                }
                break;
        }
    }

    /**
     * Refreshes the name and avatar from the shared profile. The avatar is loaded only when the
     * profile's avatar field is non-empty and does not contain "media.example". It is called from
     * onResume as well as on each data update.
     */
    private void updateUserInfo() {
        MemberProfile profile = DeviceState.getInstance().getSharedHelper();
        userNameText.setText(profile.nickname);

        String imageUrl = profile.avatar;
        if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.contains("media.example")) {
            loadImageCached(avatarImage, imageUrl, downloadListener, true, true);
        }
    }

    /**
     * Sets bar widths in pixels: the larger value gets 400 px and the other is scaled
     * proportionally in long arithmetic. Example: 3000 vs 1500 gives 1500 × 10000 / 3000 = 5000,
     * then × 400 / 10000 = 200 px. Equal values, including both zero, give 400 each. Type 0 sets
     * the distance bars and type 1 the calorie bars; any other type changes nothing.
     */
    private void updateCompareBar(int type, int valueThis, int valueLast) {
        String logMsg = "compare type input = " + type + ", compareThis = " + valueThis + " , compareLast = " + valueLast;
        LogUtil.logInfo(TAG, logMsg);

        int displayThis = 400;
        int displayLast = 400;

        if (valueThis > valueLast) {
            displayThis = 400;
            displayLast = (int) ((long) valueLast * 10000 / valueThis * 400 / 10000);
        } else if (valueThis == valueLast) {
            displayThis = 400;
            displayLast = 400;
        } else {
            displayThis = (int) ((long) valueThis * 10000 / valueLast * 400 / 10000);
            displayLast = 400;
        }

        LogUtil.logInfo(TAG, "compare type = " + type + ", compareThis = " + displayThis + " , compareLast = " + displayLast);

        // Layout params are read for all four bars, but only the pair chosen by type is written
        // back.
        ConstraintLayout.LayoutParams distanceThisParams = (ConstraintLayout.LayoutParams) distanceThisBar.getLayoutParams();
        ConstraintLayout.LayoutParams distanceLastParams = (ConstraintLayout.LayoutParams) distanceLastBar.getLayoutParams();
        ConstraintLayout.LayoutParams caloriesThisParams = (ConstraintLayout.LayoutParams) caloriesThisBar.getLayoutParams();
        ConstraintLayout.LayoutParams caloriesLastParams = (ConstraintLayout.LayoutParams) caloriesLastBar.getLayoutParams();

        if (type == 0) {
            distanceThisParams.width = displayThis;
            distanceLastParams.width = displayLast;
            distanceThisBar.setLayoutParams(distanceThisParams);
            distanceLastBar.setLayoutParams(distanceLastParams);
        }

        if (type == 1) {
            caloriesThisParams.width = displayThis;
            caloriesLastParams.width = displayLast;
            caloriesThisBar.setLayoutParams(caloriesThisParams);
            caloriesLastBar.setLayoutParams(caloriesLastParams);
        }
    }

    /**
     * Builds the header text for the current trailType, shows it in dateRangeText and returns it.
     * An unknown type returns "" without touching the view.
     */
    private String updateDateRangeText() {
        String dateRange;

        switch (trailType) {
            case 1:
                long monday = DateUtils.getMondayStartSeconds(this.selectedTime);
                // Week: month/day of the Monday start and of the week's last second, 604799 s
                // later.
                dateRange = TimeFormat.formatMonthDayNumeric(monday) + " \u2014 " + TimeFormat.formatMonthDayNumeric(604799L + monday);
                break;
            case 2:
                int year = TimeFormat.getYear(this.selectedTime);
                int month = DateUtils.getMonth(this.selectedTime);
                // Month: the year and a zero-padded month, so month 3 of year Y shows as "Y/03".
                dateRange = String.format("%d/%02d", Integer.valueOf(year), Integer.valueOf(month));
                break;
            case 3:
                int year2 = TimeFormat.getYear(this.selectedTime);
                // Year: the year followed by a resource suffix.
                dateRange = year2 + getResources().getString(2131822679);
                break;
            default:
                return "";
        }

        dateRangeText.setText(dateRange);
        return dateRange;
    }

    /**
     * Spreads one report over the screen in a fixed order: profile and totals, chart entries,
     * per-sport totals, comparisons, then personal bests. The personal bests need the per-sport
     * map built earlier so they can copy calories from it.
     */
    private void updateTrailData(TrailReportBean bean) {
        updateUserInfo();
        LogUtil.logInfo(TAG, "trail :  updateData : trailReportBean : " + bean);

        daysText.setText(String.valueOf(bean.getDays()));
        timesText.setText(String.valueOf(bean.getTimes()));

        // Totals above 10000 are shown in units of 10000 with a "w" suffix, so 15000 becomes 1.5w.
        // Values of 10000 or less are shown as they are.
        if (bean.getCalories() > 10000) {
            double wanValue = roundTo2Decimals(bean.getCalories() / 10000.0d);
            caloriesText.setText(wanValue + "w");
        } else {
            caloriesText.setText(String.valueOf(bean.getCalories()));
        }

        if (bean.getCoins() > 10000) {
            double wanValue = roundTo2Decimals(bean.getCoins() / 10000.0d);
            coinsText.setText(wanValue + "w");
        } else {
            coinsText.setText(String.valueOf(bean.getCoins()));
        }

        // Clear and populate chart data lists
        weekCalorieEntries.clear();
        weekCoinEntries.clear();
        monthCalorieEntries.clear();
        monthCoinEntries.clear();
        yearCalorieEntries.clear();
        yearCoinEntries.clear();

        // Fills zero placeholders at x 0, which the axis formatters leave unlabelled: seven for
        // the week lists, twelve for the year lists and one per day of the selected month for the
        // month lists. A 30-day month gives 7, 12 and 30 entries. The year lists reach twelve only
        // when getMonthDays returns at least 12.
        for (int day = 0; day < DateUtils.getMonthDays(this.selectedTime); day++) {
            if (day < 7) {
                weekCalorieEntries.add(new BarEntry(0.0f, 0.0f));
                weekCoinEntries.add(new BarEntry(0.0f, 0.0f));
                monthCalorieEntries.add(new BarEntry(0.0f, 0.0f));
                monthCoinEntries.add(new BarEntry(0.0f, 0.0f));
                yearCalorieEntries.add(new BarEntry(0.0f, 0.0f));
                yearCoinEntries.add(new BarEntry(0.0f, 0.0f));
            } else if (day < 12) {
                monthCalorieEntries.add(new BarEntry(0.0f, 0.0f));
                monthCoinEntries.add(new BarEntry(0.0f, 0.0f));
                yearCalorieEntries.add(new BarEntry(0.0f, 0.0f));
                yearCoinEntries.add(new BarEntry(0.0f, 0.0f));
            } else {
                monthCalorieEntries.add(new BarEntry(0.0f, 0.0f));
                monthCoinEntries.add(new BarEntry(0.0f, 0.0f));
            }
        }

        // Only the lists of the current trailType receive report entries. Each entry goes in at
        // index getNum() − 1 with x = getNum(), at the same index in the calorie and coin lists so
        // their positions stay paired. getNum() must be between 1 and the list's size + 1, or add
        // throws IndexOutOfBoundsException.
        ArrayList<TrailReportBean.Every> everyList = bean.getEvery();
        if (everyList != null && everyList.size() > 0) {
            for (TrailReportBean.Every every : everyList) {
                switch (trailType) {
                    case 1:
                        weekCalorieEntries.add(every.getNum() - 1, new BarEntry((float) every.getNum(), (float) every.getCalories()));
                        weekCoinEntries.add(every.getNum() - 1, new BarEntry((float) every.getNum(), (float) every.getCoins()));
                        break;
                    case 2:
                        monthCalorieEntries.add(every.getNum() - 1, new BarEntry((float) every.getNum(), (float) every.getCalories()));
                        monthCoinEntries.add(every.getNum() - 1, new BarEntry((float) every.getNum(), (float) every.getCoins()));
                        break;
                    case 3:
                        yearCalorieEntries.add(every.getNum() - 1, new BarEntry((float) every.getNum(), (float) every.getCalories()));
                        yearCoinEntries.add(every.getNum() - 1, new BarEntry((float) every.getNum(), (float) every.getCoins()));
                        break;
                }
            }

            // All three charts are refreshed, but only when the report has at least one period
            // entry; with none, the chart data sets are not touched here.
            updateWeekChartData();
            updateMonthChartData();
            updateYearChartData();
        }

        LogUtil.logInfo(TAG, "trail : classifiedDatas : " + bean.getType_total());
        // Cleared before the null check, so a report without type totals leaves classifiedDatas
        // empty.
        classifiedDatas.clear();
        ArrayList typeTotal = bean.getType_total();
        if (typeTotal != null) {
            // Ordered by calories with the highest first before being shown.
            Collections.sort(typeTotal, new Comparator() {
                public int compareItems(TrailReportBean.TypeTotalItem item1, TrailReportBean.TypeTotalItem item2) {
                    return item2.getCalories() < item1.getCalories() ? -1 : 1;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareItems((TrailReportBean.TypeTotalItem) o1, (TrailReportBean.TypeTotalItem) o2);
                }
            });
            classifiedDatas.addAll(typeTotal);
            classifiedAdapter.notifyDataSetChanged();
        }

        // Update comparison values
        compareDistanceThis = bean.getCompare_distance().getThis_data();
        compareDistanceLast = bean.getCompare_distance().getLast_data();
        compareCaloriesThis = bean.getCompare_calories().getThis_data();
        compareCaloriesLast = bean.getCompare_calories().getLast_data();
        // Distances are divided by 1000 and rounded to two places, so 5234 becomes 5.234 and then
        // 5.23; calories stay as integers.
        compareDistanceThis = roundTo2Decimals(compareDistanceThis / 1000);
        compareDistanceLast = roundTo2Decimals(compareDistanceLast / 1000);

        String compareMsg = "trail : compareDisThisValue = " + compareDistanceThis +
            ", compareDisLastValue = " + compareDistanceLast +
            ", compareCalThisValue = " + compareCaloriesThis +
            ", compareCalLastValue = " + compareCaloriesLast;
        LogUtil.logInfo(TAG, compareMsg);

        // Must run after the assignments above, because it reads only the static fields.
        updateCompareViews();

        // Create classified map
        HashMap classifiedMap = new HashMap();
        // Maps each sport type to its total item; a later item with the same type replaces an
        // earlier one.
        if (classifiedDatas != null) {
            for (TrailReportBean.TypeTotalItem item : (ArrayList<TrailReportBean.TypeTotalItem>) classifiedDatas) {
                classifiedMap.put(item.getType(), item);
            }
        }
        LogUtil.logInfo(TAG, "trail : classifiedMapData : " + classifiedMap);

        // The personal adapter also receives the per-sport map.
        personalAdapter.setClassifiedMapData(classifiedMap);
        personalDatas.clear();

        // Personal bests are collected in a fixed order (running list, swimming item, cycling
        // list, fitness list), skipping any that is null, then reordered by calories when there
        // are two or more. When getType_best() is null, personalDatas stays empty and neither the
        // backup nor the adapter is updated.
        if (bean.getType_best() != null) {
            // Add running items
            if (bean.getType_best().getRun() != null) {
                ArrayList runList = bean.getType_best().getRunList(bean.getType_best().getRun());
                personalDatas.addAll(runList);
            }

            // Add swimming item
            if (bean.getType_best().getSwim() != null) {
                personalDatas.add(bean.getType_best().getSwim());
            }

            // Add cycling items
            if (bean.getType_best().getCycling() != null) {
                ArrayList cyclingList = bean.getType_best().getCyclingList(bean.getType_best().getCycling());
                personalDatas.addAll(cyclingList);
            }

            // Add fitness items
            if (bean.getType_best().getFitness() != null) {
                ArrayList fitnessList = bean.getType_best().getFitnessList(bean.getType_best().getFitness());
                personalDatas.addAll(fitnessList);
            }

            int itemCount = personalDatas.size();
            // Each best item takes the calorie total of its sport from classifiedMap, so the order
            // follows per-sport totals. Every sport type found here needs an entry in that map.
            if (itemCount > 1) {
                for (int i = 0; i < itemCount; i++) {
                    TrailReportBean.TypeBestItem typeBestItem = (TrailReportBean.TypeBestItem) personalDatas.get(i);
                    TrailReportBean.TypeTotalItem typeTotalItem = (TrailReportBean.TypeTotalItem) classifiedMap.get(typeBestItem.getSportType());
                    typeBestItem.setCalories(typeTotalItem.getCalories());
                }

                // Highest calories first.
                Collections.sort(personalDatas, new Comparator() {
                    public int compareItems(TrailReportBean.TypeBestItem item1, TrailReportBean.TypeBestItem item2) {
                        return item2.getCalories() > item1.getCalories() ? 1 : -1;
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareItems((TrailReportBean.TypeBestItem) o1, (TrailReportBean.TypeBestItem) o2);
                    }
                });
            }

            // This backup is what showLoading restores after it trims the list to five.
            personalDatasBackup.clear();
            personalDatasBackup.addAll(personalDatas);
            LogUtil.logInfo(TAG, "trail : personalDatas : " + personalDatas);
            personalAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves selectedTime back one period and requests it. Weeks step back 604800 s (7 × 86400),
     * while months and years jump to the previous period start through DateUtils. There is no
     * lower limit, and other trailType values do nothing.
     */
    private void onPrevDateClick() {
        long previousTime;
        int requestType;

        switch (trailType) {
            case 1:
                previousTime = this.selectedTime - 604800;
                this.selectedTime = previousTime;
                requestType = 1;
                break;
            case 2:
                previousTime = DateUtils.getPreviousMonthStartSeconds(this.selectedTime);
                this.selectedTime = previousTime;
                requestType = 2;
                break;
            case 3:
                previousTime = DateUtils.getPreviousYearStartSeconds(this.selectedTime);
                this.selectedTime = previousTime;
                requestType = 3;
                break;
            default:
                return;
        }

        updateDateRangeText();
        requestTrailData(requestType);
    }

    /**
     * Moves forward only while the next period start is no later than the start of today;
     * otherwise it shows a toast and keeps selectedTime. Example: with selectedTime at today's
     * start, adding 604800 s lands after today, so the week cannot advance.
     */
    private void onNextDateClick() {
        long currentTime = DateUtils.getTodayBeginSeconds();
        long nextTime;
        int requestType;

        switch (trailType) {
            case 1:
                nextTime = this.selectedTime + 604800;
                if (nextTime <= currentTime) {
                    this.selectedTime = nextTime;
                    requestType = 1;
                } else {
                    showToast("\u5df2\u7ecf\u662f\u6700\u65b0\u7684\u65e5\u671f\u4e86");
                    return;
                }
                break;
            case 2:
                nextTime = DateUtils.getNextMonthStartSeconds(this.selectedTime);
                if (nextTime <= currentTime) {
                    this.selectedTime = nextTime;
                    requestType = 2;
                } else {
                    showToast("\u5df2\u7ecf\u662f\u6700\u65b0\u7684\u65e5\u671f\u4e86");
                    return;
                }
                break;
            case 3:
                nextTime = DateUtils.getNextYearStartSeconds(this.selectedTime);
                if (nextTime <= currentTime) {
                    this.selectedTime = nextTime;
                    requestType = 3;
                } else {
                    showToast("\u5df2\u7ecf\u662f\u6700\u65b0\u7684\u65e5\u671f\u4e86");
                    return;
                }
                break;
            default:
                return;
        }

        // The header text is updated at once, and the data follows with the reply.
        updateDateRangeText();
        requestTrailData(requestType);
    }

    @Override
    protected void initNavBar() {
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492936);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        initViews();
        initContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUserInfo();
    }
}
