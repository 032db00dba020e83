/*
 * Shows trend charts for one recorded trail session: a heart-rate line chart with average, maximum
 * and zone bars, an altitude chart and a step-frequency chart, each shown or hidden by sport mode.
 * setTrailRange drives everything in a fixed order: it stores the time range and mode, loads
 * per-second upstream records into upstreamDataList and draws heart rate from them, styles the
 * heart-rate chart, draws altitude from the same list, then picks a step-frequency source. Step
 * frequency comes either from those upstream records or from per-minute rows in the local
 * database. When too few minute rows exist, a one-time server request is made, and networkListener
 * redraws the step module on the UI thread when the stats response arrives.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.tortavia.cling.R;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.gps.db.GpsDataDao;
import app.gps.db.TrailRecordDao;
import app.model2.SportRecord;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util2.ImageCache;
import app.util2.TimeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.HttpResponse;

import cling.db.DatabaseHelper;

/**
 * Uses the context, activity and networkService fields inherited from ClingBaseView; all chart and
 * text views come from the layout inflated in the constructor.
 */
public class TrailRecordTrendView extends ClingBaseView {
  private static final String TAG = TrailRecordTrendView.class.getSimpleName();

  private View rootView;

  private LineChart heartRateChart;
  private LineChart stepFreqChart;
  private LineChart altitudeChart;

  private TextView avgHrText = null;
  private TextView maxHrText = null;

  /**
   * Passed to Collections.sort in setChartData so chart entries are in ascending x before the
   * chart and the axis code read them.
   */
  private TrailRecordTrendView.EntryXComparator timeComparator = new TrailRecordTrendView.EntryXComparator();
  private RelativeLayout altitudeLayout = null;
  private TextView altitudeRangeText = null;

  private RelativeLayout stepFreqLayout = null;
  private TextView avgStepFreqText = null;
  private TextView maxStepFreqText = null;

  /**
   * Set by setTrailRange. beginTimestamp also serves as the key for the trail record and
   * upstream-data queries, and (endTimestamp - beginTimestamp) / 60 is the number of minute rows
   * loadStepFreqData expects.
   */
  private long beginTimestamp = 0;
  private long endTimestamp = 0;
  /**
   * Mode codes are grouped in ranges 9001–9017, 10001–10017 and 11001–11017; updateAltitudeView
   * and updateStepFreqModule show or hide their modules by these ranges.
   */
  private int sportMode;
  /**
   * Limits the server request for minute data to one per range; setTrailRange resets it, and
   * loadStepFreqData sets it before requesting.
   */
  private boolean minuteDataRequested = false;

  private HrChartClickListener hrChartClickListener;

  /**
   * Holds PERIPHERAL_GOGPS_UPSTREAMDATA records. It is replaced only when loadHeartRateData finds
   * a trail record, and is then read by the altitude, heart-rate-zone and indoor step-frequency
   * code.
   */
  private ArrayList upstreamDataList = new ArrayList();

  /**
   * Styling for the heart-rate data set, used by buildHeartRateData only when the chart has no
   * data set yet.
   */
  private LineDataSet createLineDataSet (ArrayList values) {
    LineDataSet ret = new LineDataSet(values, "");
    ret.setDrawIcons(false);
    ret.setAxisDependency(AxisDependency.LEFT);
    ret.setColor(getResources().getColor(R.color.heart_rate_line));
    ret.setLineWidth(1f);
    ret.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
    ret.setDrawFilled(true);
    ret.setFillDrawable(getResources().getDrawable(R.drawable.fade_red));
    ret.setDrawCircles(false);
    ret.setDrawValues(false);
    ret.setHighlightEnabled(true);
    ret.setHighLightColor(Color.LTGRAY);
    return ret;
  }

  /**
   * Turns sparse heart-rate samples into one entry per whole second, from 0 to the last sample's
   * secondindex, by linear interpolation with an integer stride. For samples (0 s, 100) and (4 s,
   * 120): the first adds Entry(0,100). The second has factor 4 - 1 = 3, so stride 20 / 3 = 6,
   * giving entries 100, 106, 112 at seconds 1–3 and 120 at 4. Seconds before a first sample with
   * secondindex > 0 take that sample's value, because the stride is 0. A sample whose secondindex
   * is not above the previous one adds no entry, since the while loop does not run.
   */
  private LineData buildHeartRateData (ArrayList arrHrData) {
    LineData lineData = null;

    if (arrHrData != null && arrHrData.size() > 0) {
      ArrayList<Entry> values = new ArrayList<>();
      int lastSecondIndex = 0;
      for (int i  = 0; i < arrHrData.size(); i ++) {
        int secondIndex = ((PERIPHERAL_GOGPS_UPSTREAMDATA)arrHrData.get(i)).secondindex;
        short lastHR = i >= 1 ? ((PERIPHERAL_GOGPS_UPSTREAMDATA)arrHrData.get(i - 1)).heartrate : ((PERIPHERAL_GOGPS_UPSTREAMDATA)arrHrData.get(0)).heartrate;
        short curHR = ((PERIPHERAL_GOGPS_UPSTREAMDATA)arrHrData.get(i)).heartrate;

        // factor is measured from the second after the previous sample, because lastSecondIndex
        // was already advanced past it.
        int factor = secondIndex - lastSecondIndex;
        int heartrateStride = factor > 0 ? (curHR - lastHR) / factor : 0;

        int offsetIndex = lastSecondIndex;
        while (lastSecondIndex <= secondIndex) {
          Entry value;
          if (lastSecondIndex == secondIndex) {
            value = new Entry(lastSecondIndex, curHR);
            offsetIndex = secondIndex + 1;
          } else {
            value = new Entry(lastSecondIndex, lastHR + (lastSecondIndex - offsetIndex) * heartrateStride);
          }
          values.add(value);
          lastSecondIndex++;
        }
      }

      LineDataSet lineDataSet;
      // Reuses the chart's existing first data set so its styling is kept; only its values are
      // swapped. Either way a new LineData wrapping that set is returned for loadHeartRateData to
      // install.
      if (heartRateChart.getData() != null && heartRateChart.getData().getDataSetCount() > 0) {
        lineDataSet = (LineDataSet) heartRateChart.getData().getDataSetByIndex(0);
        lineDataSet.setValues(values);
        heartRateChart.getData().notifyDataChanged();
        heartRateChart.notifyDataSetChanged();
      } else {
        //heart rate chart
        lineDataSet = createLineDataSet(values);
      }
      lineData = new LineData(lineDataSet);
    }

    return lineData;
  }

  /**
   * Orders entries by x only; equal x returns 0, and since Collections.sort is stable, entries
   * with equal x keep their insertion order.
   */
  class EntryXComparator implements Comparator<Entry> {

    @Override
    public int compare(Entry o1, Entry o2) {
      return this.compareEntries(o1, o2);
    }

    public int compareEntries(Entry e1, Entry e2) {
      float v1 = e1.getX();
      float v2 = e2.getX();
      if (v1 > v2) return 1;
      if (v1 < v2) return -1;
      return 0;
    }
  }

  /**
   * Applies the heart-rate chart's look. setTrailRange calls it after loadHeartRateData, so the
   * highlight setting at the end reaches data that is already installed.
   */
  private void setupChart(LineChart mLineChart) {
    if (mLineChart == null)
      return;

    mLineChart.getDescription().setEnabled(false);
    mLineChart.setTouchEnabled(false);
    mLineChart.setDragEnabled(true);
    mLineChart.setScaleXEnabled(true);
    mLineChart.setScaleYEnabled(false);
    mLineChart.setPinchZoom(true);
    mLineChart.setBackgroundColor(getResources().getColor(R.color.color_dark_black));

    // The marker view draws over the chart for the highlighted entry.
    ChartMarkerView customMarker = new ChartMarkerView(context, R.layout.custom_marker_view);
		customMarker.setChartView(mLineChart);
		mLineChart.setMarker(customMarker);


    XAxis xAxis = mLineChart.getXAxis();
    xAxis.setDrawLabels(true);
    xAxis.setTextSize(11f);
    xAxis.setTextColor(Color.WHITE);
    xAxis.setAxisLineColor(Color.WHITE); // 轴 颜色
    xAxis.setAxisLineWidth(0.2f);
    xAxis.setPosition(XAxisPosition.BOTTOM);
    xAxis.setDrawAxisLine(true);
    xAxis.setDrawGridLines(true);
    // Dashed vertical grid lines: dash length 1, gap 10, phase 0.
    xAxis.enableGridDashedLine(1,10,0);
    xAxis.setLabelCount(5);
    xAxis.setAxisMinimum(0f);
    // x values here are the seconds indices from buildHeartRateData, so each label is that second
    // count formatted as a duration.
    xAxis.setValueFormatter(new IAxisValueFormatter() {
      @Override
      public String getFormattedValue(float v, AxisBase axisBase) {
        LogUtil.logInfo(TAG, "xAxis v is " + v);
        return TimeFormat.formatDuration((long) v);
      }
    });

    YAxis leftAxis = mLineChart.getAxisLeft();
    leftAxis.setTextColor(Color.WHITE);
    leftAxis.setDrawAxisLine(false);
    leftAxis.setDrawGridLines(true);
    leftAxis.setGridColor(Color.DKGRAY);
    leftAxis.setDrawTopYLabelEntry(true);
    leftAxis.setDrawLabels(true);
    // The true flag forces exactly six evenly spaced labels, including the bounds that
    // loadHeartRateData sets.
    leftAxis.setLabelCount(6, true);
    YAxis rightAxis = mLineChart.getAxisRight();
    // The right axis carries the heart-rate range as a percentage of the top zone threshold;
    // loadHeartRateData sets its bounds.
    rightAxis.setEnabled(true);
    rightAxis.setTextColor(Color.WHITE);
    rightAxis.setDrawAxisLine(false);
    rightAxis.setDrawGridLines(true);
    rightAxis.setGridColor(Color.DKGRAY);
    rightAxis.setDrawTopYLabelEntry(true);
    rightAxis.setDrawLabels(true);
    rightAxis.setLabelCount(6, true);

    Legend l = mLineChart.getLegend();
    l.setEnabled(false);
    l.setForm(Legend.LegendForm.LINE);
    l.setTextSize(11f);
    l.setTextColor(Color.WHITE);
    l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
    l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
    l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
    l.setDrawInside(false);

    if (mLineChart.getData() != null)
      mLineChart.getData().setHighlightEnabled(true);

  }

  /**
   * Shows altitude only when sportMode is in 9001–9012, 10001–10012 or 11001–11012; every other
   * mode hides the layout and returns before any chart work. It reads upstreamDataList, so
   * loadHeartRateData must run first.
   */
  private void updateAltitudeView() {
    if ((sportMode >= 9013 && sportMode <= 9017) ||
            (sportMode >= 10013 && sportMode <= 10017) ||
            (sportMode >= 11013 && sportMode <= 11017)){
      altitudeLayout.setVisibility(View.GONE);      return;
    }
    if (!((sportMode >= 9001 && sportMode <= 9012) ||
            (sportMode >= 10001 && sportMode <= 10012) ||
            (sportMode >= 11001 && sportMode <= 11012))){
      altitudeLayout.setVisibility(View.GONE);      return;
    }

    LogUtil.logInfo(TAG, "setCloudAltidude is in");

    altitudeLayout.setVisibility(View.VISIBLE);

    ArrayList<Entry> values = new ArrayList<>();
    // maxAlt and minAlt start at 0 and are reset to the first positive altitude. For altitudes 0,
    // 50, 80, 30: the 0 changes nothing, 50 seeds both, 80 raises the max and 30 lowers the min,
    // so the range shown is 50. A negative value before the first positive one is overwritten by
    // the seeding.
    int maxAlt = 0, minAlt = 0;
    boolean is_max_min_init = false;
    if (upstreamDataList != null && upstreamDataList.size() > 0) {
      for ( int i  = 0; i < upstreamDataList.size(); i ++) {
        int secondIndex = ((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).secondindex;
        Entry value;
        double fAlt = ((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).altitude;
        if (fAlt > 0 && !is_max_min_init) {
          maxAlt = (int) fAlt;
          minAlt = (int) fAlt;
          is_max_min_init = true;
        }

        // The y value is the altitude truncated to int. The raw record is attached as entry data
        // so the marker can reach it.
        value = new Entry(secondIndex, (int)((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).altitude, upstreamDataList.get(i));
        values.add(value);

        //found max & min altitude
        if (((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).altitude > maxAlt){
          maxAlt = (int) ((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).altitude;
        }

        if (((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).altitude < minAlt){
          minAlt = (int) ((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).altitude ;
        }
      }
      altitudeRangeText.setText(String.valueOf(maxAlt - minAlt));
    }


    Legend l = altitudeChart.getLegend();
    l.setEnabled(false);

    // no description text
    altitudeChart.setDrawGridBackground(false);
    altitudeChart.getDescription().setEnabled(false);

    // enable touch gestures
    altitudeChart.setTouchEnabled(false);

    // enable scaling and dragging
    altitudeChart.setDragEnabled(false);
    altitudeChart.setScaleEnabled(false);
    altitudeChart.setPinchZoom(false);

    // With no entries the chart is left as it was. Otherwise setChartData sorts this same list in
    // place, so the last element read below holds the largest x.
    if (values.size() > 0){
      setChartData(values, altitudeChart, 2);
      altitudeChart.animateX(2500);

      XAxis xAxis = altitudeChart.getXAxis();
      // vertical grid lines
      xAxis.setPosition(XAxisPosition.BOTTOM);
      xAxis.setDrawGridLines(false);
      xAxis.setLabelCount(5, true);
      xAxis.setAxisMinimum(0f);
      xAxis.setAxisMaximum(values.get(values.size() - 1).getX());
      xAxis.setTextSize(7f);
      xAxis.setTextColor(getResources().getColor(R.color.alt_gray_txt_color));
      xAxis.setAvoidFirstLastClipping(true);
      xAxis.setAxisLineWidth(1.0f);
      xAxis.setAxisLineColor(getResources().getColor(R.color.grid_line));

      final float lastX = values.get(values.size() - 1).getX();

      // Labels show whole minutes from seconds, and only the label exactly equal to lastX gets the
      // minute suffix. With lastX 1830 and five forced labels, the positions 0, 457.5, 915, 1372.5
      // and 1830 read 0, 7, 15, 22 and 30 plus the suffix.
      xAxis.setValueFormatter(new IAxisValueFormatter() {
        @Override
        public String getFormattedValue(float v, AxisBase axisBase) {
          LogUtil.logInfo(TAG, "xAxis v is " + (long) v);
          String value = String.valueOf((int)v / 60);

          if ( v == lastX )
            value = value + getResources().getString(R.string.min);

          return value;
        }
      });




      // horizontal grid lines
      YAxis yAxis = altitudeChart.getAxisRight();
      yAxis.setEnabled(false);

      yAxis = altitudeChart.getAxisLeft();
      yAxis.setLabelCount(4, true);
      yAxis.setTextSize(7f);
      yAxis.setTextColor(getResources().getColor(R.color.alt_gray_txt_color));
      yAxis.setDrawAxisLine(true);
      yAxis.setDrawGridLines(true);
      yAxis.setAxisMinimum(0f);
      yAxis.enableGridDashedLine(5f, 4f, 0f);
      yAxis.setGridColor(getResources().getColor(R.color.grid_line));

      altitudeChart.invalidate();
    }
  }

  /**
   * Draws the minute rows already stored locally, and asks the server for the range if fewer rows
   * exist than whole minutes in it. For a 1800-second range, 30 rows are expected, so 25 local
   * rows trigger a request. When the response arrives, networkListener calls updateStepFreqModule,
   * which comes back here; minuteDataRequested stops a second request.
   */
  private void loadStepFreqData() {
    DatabaseHelper db = DatabaseHelper.getInstance();
    LogUtil.logInfo(TAG, "stepfreq minudata begin:%d,end:%d", beginTimestamp, endTimestamp);
    ArrayList<MinuteData> arrMinuteData = db.getMinuteDataBetween(beginTimestamp, endTimestamp);

    if (arrMinuteData == null || arrMinuteData.size() < (endTimestamp - beginTimestamp)/60) {
      LogUtil.logInfo(TAG, "jdoe checkpoint 03");
      // 网络获取数据
      if (networkService != null && !minuteDataRequested) {
        LogUtil.logInfo(TAG, "jdoe checkpoint 04");
        minuteDataRequested = true;
        // The request goes through the session held by ImageCache; its result is delivered to
        // networkListener below.
        ImageCache.getInstance().session.requestMinuteDataRange(beginTimestamp, endTimestamp, networkListener);
      }
    }

    setCloudStepFreqView(arrMinuteData);
  }

  /**
   * Does nothing when no trail record matches beginTimestamp, so upstreamDataList and the chart
   * keep their previous contents. Otherwise it loads the upstream records keyed by beginTimestamp,
   * builds the interpolated chart data and fills the axes, average, maximum and zone views from
   * the raw samples.
   */
  private void loadHeartRateData() {

    LineData data = null;
    SportRecord sportInfo = TrailRecordDao.loadTrailRecord(beginTimestamp, 0);
    LogUtil.logInfo(TAG, "setData(): Tsim " + sportInfo);
    // The seeds 0 and 1000 make the first sample replace both bounds.
    short hrMax = 0;
    short hrMin = 1000;
    if (sportInfo != null) {
      DatabaseHelper hlpr = DatabaseHelper.getInstance();
      SQLiteDatabase db = hlpr.getWritableDatabase();
      upstreamDataList = GpsDataDao.getInstance().queryUpstreamDataByLocalId(db, beginTimestamp);

      LogUtil.logInfo(TAG, "setData info is " + upstreamDataList.toString());

      data = buildHeartRateData(upstreamDataList);
      int totalHr = 0;

      if (upstreamDataList != null && upstreamDataList.size() > 0) {
        for ( int i  = 0; i < upstreamDataList.size(); i ++) {
          if (((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).heartrate >= hrMax){
              hrMax = ((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).heartrate;
          }

          if (((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).heartrate <= hrMin){
              hrMin = ((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).heartrate;
          }

          totalHr += ((PERIPHERAL_GOGPS_UPSTREAMDATA)upstreamDataList.get(i)).heartrate;
        }

        // A flat series would give equal axis bounds, so it gets a fixed 0–200 range instead.
        if (hrMax == hrMin) {
          hrMax = 200;
          hrMin = 0;
        }

        //HR data
        UserProfile profile = DeviceState.getInstance().getSharedHelper();
        // The last zone threshold is the 100 % reference for the right axis. With hrMax 160, hrMin
        // 90 and threshold 180, the right axis spans 50 to 88, since 160/180·100 = 88.9 is
        // truncated by the int cast.
        int[] arrHRMetrics = DisplayUtils.getHrZoneThresholds(profile.age2, profile.gender);
        int hrUpperLimit = arrHRMetrics[arrHRMetrics.length - 1];

        float hrMax_Percent = (float) hrMax;
        float hrMin_Percent = (float) hrMin;
        float hrUpperLimit_Percent = (float) hrUpperLimit;

        YAxis leftAxis = heartRateChart.getAxisLeft();
        leftAxis.setAxisMaximum(hrMax_Percent);
        leftAxis.setAxisMinimum(hrMin_Percent);

        YAxis rightAxis = heartRateChart.getAxisRight();
        rightAxis.setEnabled(true);
        rightAxis.setAxisMaximum((int)((hrMax_Percent / hrUpperLimit_Percent) * 100));
        rightAxis.setAxisMinimum((int)((hrMin_Percent / hrUpperLimit_Percent) * 100));

        // Integer average of the raw samples, not of the interpolated entries; the remainder is
        // dropped.
        avgHrText.setText(String.valueOf(totalHr / upstreamDataList.size()));
        maxHrText.setText(String.valueOf(hrMax));
      }
      // Called even for an empty list; updateHrZoneViews leaves the zone views unchanged in that
      // case.
      updateHrZoneViews(upstreamDataList);

      // data is null when the list is empty, and the chart then keeps its previous data.
      if (data != null) {
        heartRateChart.setData(data);
        heartRateChart.animateX(2500);
      }

      heartRateChart.invalidate();
    }
  }

  /**
   * Sorts the list in place, which callers rely on when reading its last element afterwards. A
   * chart that already has a data set gets only new values, keeping its colors. Otherwise a set is
   * created and colored by iDataType: 0 blue, 1 green (step frequency), 2 orange (altitude). Any
   * exception is printed and the chart is left as it was.
   */
  private void setChartData(ArrayList values, LineChart mLineChart, int iDataType)
  {

    LogUtil.logInfo(TAG, "list: " + values + ", type: " + iDataType);
    Log.i(TAG, "list: " + values + ", type: " + iDataType);

    if ( values != null && values.size() > 1) {
      Collections.sort(values, timeComparator);
    }

    if (values != null) {
      LogUtil.logInfo(TAG, "list size: " + values.size() + ", type: " + iDataType);

      Log.i(TAG, "list size: " + values.size() + ", type: " + iDataType);
    }
    try {

      int color = 0;

      if (mLineChart.getData() != null &&
              mLineChart.getData().getDataSetCount() > 0) {


        LineDataSet set1 = (LineDataSet)mLineChart.getData().getDataSetByIndex(0);
        set1.setValues(values);
        mLineChart.getData().notifyDataChanged();
        mLineChart.notifyDataSetChanged();

      } else {
        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(values, "");
        if ( iDataType == 0 ){
          color = getResources().getColor(R.color.primary_blue);
          set1.setColor(color);
        } else if ( iDataType == 1 ) {
          color = getResources().getColor(R.color.primary_green);
          set1.setColor(color);
        } else if ( iDataType == 2 ) {
          color = getResources().getColor(R.color.primary_orange);
          set1.setColor(color);
        }
        set1.setLineWidth(2f);
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        set1.setValueTextSize(9f);
        set1.setDrawFilled(true);

        if ( iDataType == 0 ) {
          Drawable draHR = getResources().getDrawable(R.drawable.gradient_blue);
          set1.setFillDrawable(draHR);
        } else if ( iDataType == 1 ) {
          Drawable draCadence = getResources().getDrawable(R.drawable.gradient_green);
          set1.setFillDrawable(draCadence);
        } else if ( iDataType == 2 ) {
          Drawable draAlt = getResources().getDrawable(R.drawable.gradient_orange);
          set1.setFillDrawable(draAlt);
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        // create a data object with the datasets

        mLineChart.setData(new LineData(dataSets));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Chooses the step-frequency source by mode: 9013, 10013 and 11013 compute it from
   * upstreamDataList, 9001–9005, 10001–10005 and 11001–11005 use minute rows, and all other modes
   * hide the module. networkListener also calls this to redraw after minute data arrives.
   */
  private void updateStepFreqModule(){
    if ((sportMode == 9013) || (sportMode == 10013) || (sportMode == 11013)){
      stepFreqLayout.setVisibility(View.VISIBLE);
      setCloudStepFreqModuleByGPSinfo(upstreamDataList);
    }else {
      if ((sportMode >= 9001 && sportMode <= 9005) || (sportMode >= 10001 && sportMode <= 10005) ||
              (sportMode >= 11001 && sportMode <= 11005)) {
        stepFreqLayout.setVisibility(View.VISIBLE);
        loadStepFreqData();
      } else {
        stepFreqLayout.setVisibility(View.GONE);
      }
    }
  }

  //步频图
  private void updateStepFreqViewUI(int maxStepFreq, int avgSteqFreq, ArrayList minuteDataList) {
    // minuteDataList holds MinuteData rows. values
    // must not be empty, because the x-axis setup reads its last element. setCloudStepFreqView
    // only calls this with a non-empty list.
    LogUtil.logInfo(TAG, "updateCloudStepFreqViewUI is in");

    String maxStepFreqText = String.valueOf(maxStepFreq);
    String avgStepFreqText = String.valueOf(avgSteqFreq);

    this.maxStepFreqText.setText(maxStepFreqText);
    this.avgStepFreqText.setText(avgStepFreqText);

    ArrayList<Entry> values = new ArrayList<>();

    if (minuteDataList != null && minuteDataList.size() > 0){

      // This local value is the first row's timestamp rounded down to a whole minute, minus 60. If
      // the first row is at a whole minute T, the base is T - 60, so that row plots at x 60, the
      // next at 120, and so on.
      long beginTimestamp =  ((MinuteData)minuteDataList.get(0)).minuteTimestamp - ((MinuteData)minuteDataList.get(0)).minuteTimestamp % 60 - 60;

      int freqTotal = ((MinuteData)(minuteDataList.get(0))).walkSteps + ((MinuteData)(minuteDataList.get(0))).runSteps;

      // Two leading entries at x 0 and 30 repeat the first row's count so the line starts from the
      // axis origin. Each row except the last also gets a copy at x + 30, holding its value for
      // half a minute before the curve moves to the next row.
      values.add(new Entry(0, freqTotal, minuteDataList.get(0)));

      values.add(new Entry(30, freqTotal, minuteDataList.get(0)));

      for (int i = 0; i < minuteDataList.size(); i++){
        int secondIndex = (int)((MinuteData)minuteDataList.get(i)).minuteTimestamp - (int)beginTimestamp;
        freqTotal = ((MinuteData)(minuteDataList.get(i))).walkSteps + ((MinuteData)(minuteDataList.get(i))).runSteps;
        Entry value = new Entry(secondIndex, freqTotal, minuteDataList.get(i));
        values.add(value);
        if ( i != minuteDataList.size() - 1 )
            values.add( new Entry(secondIndex + 30, freqTotal, minuteDataList.get(i)));

        if ( i == minuteDataList.size() - 1 )
        {
          LogUtil.logInfo(TAG,"the first data:%d,begintimestamp:%d",((MinuteData)minuteDataList.get(0)).minuteTimestamp,beginTimestamp);
          LogUtil.logInfo(TAG,"the last data:%d,xAxis:%d",((MinuteData)minuteDataList.get(minuteDataList.size() - 1)).minuteTimestamp,secondIndex);
        }
      }
    }

    Legend l = stepFreqChart.getLegend();
    l.setEnabled(false);

    // no description text
    stepFreqChart.setDrawGridBackground(false);
    stepFreqChart.getDescription().setEnabled(false);

    // enable touch gestures
    stepFreqChart.setTouchEnabled(false);

    // enable scaling and dragging
    stepFreqChart.setDragEnabled(false);
    stepFreqChart.setScaleEnabled(false);
    stepFreqChart.setPinchZoom(false);

    if (values.size() > 0){
      setChartData(values, stepFreqChart, 1);
    }
    // The x-axis code below reads the last entry, which after setChartData's sort has the largest
    // x.
    stepFreqChart.animateX(2500);

    XAxis xAxis = stepFreqChart.getXAxis();
    // vertical grid lines
    xAxis.setPosition(XAxisPosition.BOTTOM);
    xAxis.setDrawGridLines(false);
    xAxis.setLabelCount(5, true);
    xAxis.setAxisMinimum(0f);
    xAxis.setAxisMaximum(values.get(values.size() - 1).getX());
    xAxis.setTextSize(7f);
    xAxis.setTextColor(getResources().getColor(R.color.alt_gray_txt_color));
    xAxis.setAvoidFirstLastClipping(true);
    xAxis.setAxisLineWidth(1.0f);
    xAxis.setAxisLineColor(getResources().getColor(R.color.grid_line));

    final float valueXmax = values.get(values.size() - 1).getX();

    LogUtil.logInfo(TAG, "stepfreq valueXmax v is " + valueXmax );

    xAxis.setValueFormatter(new IAxisValueFormatter() {
      @Override
      public String getFormattedValue(float v, AxisBase axisBase) {
        LogUtil.logInfo(TAG, "stepfreq xAxis v is " + v );
        String value = String.valueOf((int)v / 60);
        if (v == valueXmax)
          value = value + getResources().getString(R.string.min);
        return value;
      }
    });

    // horizontal grid lines
    YAxis yAxis = stepFreqChart.getAxisRight();
    yAxis.setEnabled(false);

    yAxis = stepFreqChart.getAxisLeft();
    yAxis.setLabelCount(5, true);
    yAxis.setTextSize(7f);
    yAxis.setTextColor(getResources().getColor(R.color.alt_gray_txt_color));
    yAxis.setDrawAxisLine(true);
    yAxis.setDrawGridLines(true);
    yAxis.setAxisMinimum(0f);
    yAxis.enableGridDashedLine(5f, 4f, 0f);
    yAxis.setGridColor(getResources().getColor(R.color.grid_line));


    stepFreqChart.invalidate();

  }

  //步频图
  private void updateStepFreqViewUIV2(int maxStepFreq, int avgSteqFreq, ArrayList<Entry> upstreamDataList) {
    // Entries arrive already built by setCloudStepFreqModuleByGPSinfo, whose first record always
    // adds an entry at x 0, so the last-element reads below find a value.
    LogUtil.logInfo(TAG, "updateCloudStepFreqViewUIV2 is in");

    String maxStepFreqText = String.valueOf(maxStepFreq);
    String avgStepFreqText = String.valueOf(avgSteqFreq);

    this.maxStepFreqText.setText(maxStepFreqText);
    this.avgStepFreqText.setText(avgStepFreqText);

    // no description text
    stepFreqChart.setDrawGridBackground(false);
    stepFreqChart.getDescription().setEnabled(false);

    // enable touch gestures
    stepFreqChart.setTouchEnabled(false);

    // enable scaling and dragging
    stepFreqChart.setDragEnabled(false);
    stepFreqChart.setScaleEnabled(false);
    stepFreqChart.setPinchZoom(false);

    if (upstreamDataList != null && upstreamDataList.size() > 0){
      setChartData(upstreamDataList, stepFreqChart, 1);
    }
    stepFreqChart.animateX(2500);

    XAxis xAxis = stepFreqChart.getXAxis();
    // vertical grid lines
    xAxis.setPosition(XAxisPosition.BOTTOM);
    xAxis.setDrawGridLines(false);
    xAxis.setLabelCount(5, true);
    xAxis.setAxisMinimum(0f);
    xAxis.setAxisMaximum(upstreamDataList.get(upstreamDataList.size() - 1).getX());
    xAxis.setTextSize(7f);
    xAxis.setTextColor(getResources().getColor(R.color.alt_gray_txt_color));
    xAxis.setAvoidFirstLastClipping(true);
    xAxis.setAxisLineWidth(1.0f);
    xAxis.setAxisLineColor(getResources().getColor(R.color.grid_line));

    final float valueXmax = upstreamDataList.get(upstreamDataList.size() - 1).getX();

    xAxis.setValueFormatter(new IAxisValueFormatter() {
      @Override
      public String getFormattedValue(float v, AxisBase axisBase) {
        LogUtil.logInfo(TAG, "xAxis v is " + (long) v );
        String value = String.valueOf((int)v / 60);
        if (v == valueXmax)
          value = value + getResources().getString(R.string.min);
        return value;
      }
    });

    // horizontal grid lines
    YAxis yAxis = stepFreqChart.getAxisRight();
    yAxis.setEnabled(false);

    yAxis = stepFreqChart.getAxisLeft();
    yAxis.setLabelCount(5, true);
    yAxis.setTextSize(7f);
    yAxis.setTextColor(getResources().getColor(R.color.alt_gray_txt_color));
    yAxis.setDrawAxisLine(true);
    yAxis.setDrawGridLines(true);
    yAxis.setAxisMinimum(0f);
    yAxis.enableGridDashedLine(5f, 4f, 0f);
    yAxis.setGridColor(getResources().getColor(R.color.grid_line));
    stepFreqChart.invalidate();

  }


  /**
   * Sorts each raw sample into four bands bounded by the first four profile-based thresholds;
   * samples below the first threshold count as rest. Shares are rounded to one decimal: 37 of 120
   * samples gives 30.8333 %, which Math.round(308.33) / 10 makes 30.8. The rest zone gets 100
   * minus the four rounded shares. Each view receives its zone index, twice its sample count and
   * its share.
   */
  private void updateHrZoneViews(ArrayList upstreamDataList){
    UserProfile profile = DeviceState.getInstance().getSharedHelper();

    //HR data
    if (upstreamDataList != null && upstreamDataList.size() > 0) {
      int[] arrHRMetrics = DisplayUtils.getHrZoneThresholds(profile.age2, profile.gender);
      String arrHRMetricsStr = "arrHRMetric is : ";
      for (int i = 0; i < arrHRMetrics.length; i ++){
        arrHRMetricsStr = arrHRMetricsStr + String.valueOf(arrHRMetrics[i]) + ", ";
      }
      LogUtil.logInfo(TAG, arrHRMetricsStr );

      int hrZone1Value = arrHRMetrics[0];
      int hrZone2Value = arrHRMetrics[1];
      int hrZone3Value = arrHRMetrics[2];
      int hrZone4Value = arrHRMetrics[3];

      // HRmin is only logged and does not feed any zone value.
      short HRmin = 300;
      int hr50_59Count = 0;
      int hr60_69Count = 0;
      int hr70_79Count = 0;
      int hr80_89Count = 0;

      for (PERIPHERAL_GOGPS_UPSTREAMDATA hrVal : (ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA>)upstreamDataList){
        if (hrVal.heartrate < HRmin)
          HRmin = hrVal.heartrate;

        if ((hrVal.heartrate >= hrZone1Value) && (hrVal.heartrate < hrZone2Value))
          hr50_59Count++;
        else if ((hrVal.heartrate >= hrZone2Value)&&(hrVal.heartrate < hrZone3Value))
          hr60_69Count++;
        else if ((hrVal.heartrate >= hrZone3Value)&&(hrVal.heartrate < hrZone4Value))
          hr70_79Count++;
        else if (hrVal.heartrate >= hrZone4Value)
          hr80_89Count++;
      }

      LogUtil.logInfo(TAG, "Hrmin is " + (int)HRmin);

      int hrRestCount = upstreamDataList.size() - hr50_59Count - hr60_69Count - hr70_79Count - hr80_89Count;

      float hr50_59Rate = (float) hr50_59Count / upstreamDataList.size();
      float hr60_69Rate = (float) hr60_69Count / upstreamDataList.size();
      float hr70_79Rate = (float) hr70_79Count / upstreamDataList.size();
      float hr80_89Rate = (float) hr80_89Count / upstreamDataList.size();

      hr50_59Rate = Math.round(hr50_59Rate * 100 * 10) / 10f;
      hr60_69Rate = Math.round(hr60_69Rate * 100 * 10) / 10f;
      hr70_79Rate = Math.round(hr70_79Rate * 100 * 10) / 10f;
      hr80_89Rate = Math.round(hr80_89Rate * 100 * 10) / 10f;

      // zone 0 is the rest zone; it gets whatever share the other zones leave
      ClingTrendHrZoneView dr1 = (ClingTrendHrZoneView) rootView.findViewById(R.id.view_hr_quality_1);
      dr1.updateZone(0, hrRestCount * 2, 100 - hr50_59Rate - hr60_69Rate - hr70_79Rate - hr80_89Rate);

      ClingTrendHrZoneView dr2 = (ClingTrendHrZoneView) rootView.findViewById(R.id.view_hr_quality_2);
      dr2.updateZone(1, hr50_59Count * 2, hr50_59Rate);

      ClingTrendHrZoneView dr3 = (ClingTrendHrZoneView) rootView.findViewById(R.id.view_hr_quality_3);
      dr3.updateZone(2, hr60_69Count * 2, hr60_69Rate);

      ClingTrendHrZoneView dr4 = (ClingTrendHrZoneView) rootView.findViewById(R.id.view_hr_quality_4);
      dr4.updateZone(3, hr70_79Count * 2, hr70_79Rate);

      ClingTrendHrZoneView dr5 = (ClingTrendHrZoneView) rootView.findViewById(R.id.view_hr_quality_5);
      dr5.updateZone(4, hr80_89Count * 2, hr80_89Rate);

    }
  }

  /**
   * The layout is inflated without a parent and attached with addView at the end. The heart-rate
   * area forwards clicks to the listener given to setOnHrChartClickListener, if any.
   */
  public TrailRecordTrendView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LogUtil.enableTag(TAG);
    rootView = LayoutInflater.from(context).inflate(R.layout.view_trail_record_trend, null, true);

    heartRateChart = (LineChart) rootView.findViewById(R.id.heartRateChart);
    stepFreqChart = (LineChart) rootView.findViewById(R.id.stepFreqChart);
    altitudeChart = (LineChart) rootView.findViewById(R.id.altitudeChart);

    avgHrText = (TextView) rootView.findViewById(R.id.avg_hr_txt);
    maxHrText = (TextView) rootView.findViewById(R.id.max_hr_txt);

    altitudeLayout = (RelativeLayout) rootView.findViewById(R.id.altitude_layout);
    altitudeRangeText = (TextView) rootView.findViewById(R.id.altitude_range_txt);

    stepFreqLayout = (RelativeLayout) rootView.findViewById(R.id.step_freq_layout);
    avgStepFreqText = (TextView) rootView.findViewById(R.id.avg_step_freq_txt);
    maxStepFreqText = (TextView) rootView.findViewById(R.id.max_step_freq_txt);

    rootView.findViewById(R.id.rl_hr).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (hrChartClickListener != null) {
          hrChartClickListener.onHrChartClick();
        }
      }
    });

    addView(rootView);
  }

  //Cloud Step Freq
  private void setCloudStepFreqModuleByGPSinfo (ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> upstreamDataList)
  {
    if (upstreamDataList != null && upstreamDataList.size() == 1)
      LogUtil.logInfo(TAG, "setCloudStepFreqModuleByGPSinfo info size==1 info is " + upstreamDataList.get(0).toString());
    // Needs at least two records. Timestamps are milliseconds and steps are cumulative. One record
    // per minute is kept, plus the last one, and each kept record plots steps per minute since the
    // previous kept one. Records at 0, 20, 60, 75 and 130 s with steps 0, 30, 100, 120 and 200
    // keep 0, 60 and 130, giving y 0, 100 and 100·60/70 = 85. The maximum is 100 and the average
    // is 200·60/130 = 92.
    if (upstreamDataList != null && upstreamDataList.size() > 1) {
      int stepfreq = 0;
      int freqmax = 0;

      long last_timestamp = 0;
      int last_step = 0;
      int timecount = 0;
      long indoor_begin_timestamp = 0;

      // stepfreq in indoor walking
        ArrayList<Entry> values = new ArrayList<Entry>();
        int stepstotal = 0;
        indoor_begin_timestamp = upstreamDataList.get(0).timestamp / 1000;
        last_timestamp = indoor_begin_timestamp;
        for (int index = 0; index < upstreamDataList.size(); index++) {

          PERIPHERAL_GOGPS_UPSTREAMDATA info = upstreamDataList.get(index);
          if (sportMode == 9013 || sportMode == 10013 || sportMode == 11013) {//Indoor Walking
            int x = (int) (info.timestamp/1000 - indoor_begin_timestamp);
            // Records before the next whole-minute boundary are skipped, except the last record,
            // so the final point and the average always use the end of the session.
            if (x < timecount*60 && index != upstreamDataList.size() - 1) {
              continue;
            }
            timecount = x / 60 + 1;
            int step = info.steps - last_step;
            last_step = info.steps;
            int y;
            if (index == 0) {
              y = 0;
            } else {
              y = (int) (step * 60 / (info.timestamp/1000 - last_timestamp));
            }
            if (y > freqmax)
              freqmax = y;
            last_timestamp = info.timestamp/1000;
            Entry value = new Entry(x, (float)y, info);

            LogUtil.logInfo(TAG, "INDOORWALK x:%s,y:%d",TimeFormat.formatDuration(x), y);
            values.add(value);
            if (index != upstreamDataList.size() - 1) {
              x = x + 30;
              values.add(new Entry(x, (float)y, info));
            }
            if (index == upstreamDataList.size() - 1) {
              stepstotal = info.steps;
              LogUtil.logInfo(TAG, "indoor steptotal is " + stepstotal);
              stepfreq = (int) (stepstotal * 60 / (info.timestamp/1000 - indoor_begin_timestamp));
            }
          }
        }

      updateStepFreqViewUIV2(freqmax, stepfreq, values);
    }

  }

  //Cloud Step Freq
  private void setCloudStepFreqView (ArrayList<MinuteData> upstreamDataList)
  {
    // The average counts only minutes with steps: rows of 0, 80 and 100 steps give max 100 and
    // average 180/2 = 90. An empty or null list draws nothing, and the chart keeps its earlier
    // content.
    if (upstreamDataList != null && upstreamDataList.size() > 0){
      LogUtil.logInfo(TAG, "setCloudStepFreqView minutedata size is " + upstreamDataList.size());
      int frequencymax  = 0;
      int frequencytotal  = 0;
      int walkcount = 0;

      for (MinuteData step : upstreamDataList){
        if ((step.walkSteps + step.runSteps) > 0) {
          frequencytotal = frequencytotal + (step.walkSteps + step.runSteps);
          walkcount++;
          if ((step.walkSteps + step.runSteps) > (frequencymax)) {
            frequencymax = step.walkSteps + step.runSteps;
          }
        }
      }

      int frequencyavg = walkcount > 0 ? frequencytotal/walkcount : 0;

      updateStepFreqViewUI(frequencymax, frequencyavg, upstreamDataList);
    }
  }

  /**
   * The call order matters: loadHeartRateData fills upstreamDataList before the altitude and
   * step-frequency modules read it. Resetting minuteDataRequested allows one new server request
   * for this range.
   */
  public void setTrailRange (int mode, long beginTimestamp, long endTimestamp) {
    this.beginTimestamp = beginTimestamp;
    this.endTimestamp = endTimestamp;
    this.sportMode = mode;
    this.minuteDataRequested = false;
    LogUtil.logInfo(TAG, "mlBegingTimestamp : " + this.beginTimestamp);
    loadHeartRateData();
    setupChart(heartRateChart);
    updateAltitudeView();
    updateStepFreqModule();

  }

  /**
   * Pass null to stop click forwarding; the click handler checks for null.
   */
  public void setOnHrChartClickListener(HrChartClickListener listener) {
    hrChartClickListener = listener;
  }

  public interface HrChartClickListener {
    void onHrChartClick();
  }

  /**
   * Of these callbacks, only the HashMap onResponse acts. It matches the activity-stats URL in
   * either letter case and reruns updateStepFreqModule on the UI thread, because that method
   * touches views.
   */
  private ResponseListener networkListener = new ResponseListener() {

    @Override
    public void onFileDownloadResponse(ServerRequest request, Object result) {

    }

    @Override
    public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
      return false;
    }

    @Override
    public void onResponse(ServerRequest request, String response) {

    }

    @Override
    public void onNetworkFailed(ServerRequest request, Object caughtException) {

    }

    @Override
    public boolean onResponse(ServerRequest request, HashMap mapResponse) {
      if (request.url
              .startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")
              || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2")) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            updateStepFreqModule();
          }
        });
      }
      return false;
    }
  };
}
