package com.tortavia.cling.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.adapter.BasePagerAdapter;
import cling.db.DatabaseHelper;
import app.gps.db.GpsDataDao;
import app.gps.db.TrailRecordDao;
import app.model2.AddressModel;
import app.model2.HealthRecord;
import app.model2.MemberProfile;
import app.model2.SportRecord;
import app.model2.TrackRecord;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util2.ClingCommonUtil;
import app.util2.IconResources;
import app.util2.ImageLoader;
import app.util2.ImageCache;
import app.util2.TimeFormat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.ClingChartView;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.CloudDataSumItemView;
import com.tortavia.cling.baseview.ListViewEmbedScrollView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.RelativeLayoutForMapInScroll;
import com.tortavia.cling.baseview.TrailRecordTrendView;
import com.tortavia.cling.baseview.roundedimageview.RoundedImageView;
import com.tortavia.cling.util.baseactivity.ClingMapBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import com.google.android.gms.maps.GoogleMap;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Map setup, overlays and drawing helpers used below (googleMap, aMap, drawTrackLines,
 * addViewMarkerVisible, moveCameraToBoundsRect, networkRequester, showDefaultProgress and others)
 * are inherited from ClingMapBaseActivity. This class supplies its layout, views and data through
 * the overridden hooks further down.
 */
public class TrailRecordPagerActivity extends ClingMapBaseActivity {
    /**
     * Chart kinds passed as the last argument of setChartData, which picks the line colour and
     * fill from it: setHeartRateChart passes 0, both step-frequency charts pass 1 and
     * setAltitudeChart passes 2.
     */
    public static final int TYPE_LINE_CHART_Altitude = 2;
    public static final int TYPE_LINE_CHART_HeartRate = 0;
    public static final int TYPE_LINE_CHART_StepFreq = 1;
    /**
     * Pager positions with the same values as trackPageIndex, detailsPageIndex and pacePageIndex
     * below; the tab click listener uses those private copies with setCurrentItem.
     */
    public static final int ViewPageRecordDetails = 1;
    public static final int ViewPageRecordPace = 2;
    public static final int ViewPageTrailTrack = 0;
    private static final String TAG = "TrailRecordPagerActivity";

    private ClingViewPager viewPager;
    /**
     * Pages handed to TrailPagerAdapter, in order: summaryView always, then trackListView and
     * trendView only when initPages admits the trail type. A page's position therefore depends on
     * which optional pages were added before it.
     */
    private List pageViews;
    private SummaryView summaryView;
    private TrackListView trackListView;
    private MapStatisticsView mapStatisticsView;
    private RelativeLayout pageRoot;
    private RelativeLayout tabOverview;
    private RelativeLayout tabTrack;
    private RelativeLayout tabDetails;
    private RelativeLayout tabPace;
    private TextView tabOverviewText;
    private TextView tabTrackText;
    private TextView tabDetailsText;
    private TextView tabPaceText;
    private TextView headerTitleText;
    private RelativeLayout detailsLayout;
    private GridLayout cloudGrid;
    /**
     * Written by SummaryView.setCaloriesModule each time the summary refreshes, and sent as an int
     * under "cal" by openShareActivity.
     */
    private float calories;
    private View overviewPanel;
    private View trackPanel;
    private View detailsPanel;
    private View pacePanel;
    private RelativeLayout heartRateLayout;
    private RelativeLayout trackLayout = null;
    private ScrollView trackScroll = null;
    LinearLayout contentLayout = null;
    RelativeLayout loadingLayout = null;
    RelativeLayout headerLayout = null;
    ImageView snapshotView = null;
    RelativeLayoutForMapInScroll mapContainer = null;
    private TrailRecordTrendView trendView = null;
    /**
     * Set only by SummaryView.setHeartRateModule for trail types 18 and above, from the stored
     * upstream data of the range. Otherwise it stays 0, and openShareActivity sends 0 as "avghr".
     */
    private int avgHeartRate = 0;
    /**
     * The grid cell that addCloudDataItem bound with item index 3. updatePaceSummary pushes the
     * chosen average pace into it, and it is null until a grid layout that includes index 3 has
     * been built.
     */
    private CloudDataSumItemView avgPaceItem = null;
    /**
     * Orders chart entries by ascending x. setChartData sorts every entry list with it, because
     * MPAndroidChart line data sets expect their entries in x order.
     */
    private XComparator xComparator = new XComparator();
    private boolean initialLoad = true;
    /**
     * Starts as the device's own user and is replaced by a positive user id from the intent.
     * ClingCommonUtil.isSelfUser on this value decides whether points come from the local database
     * or from the cached or downloaded map.
     */
    private int userId = DeviceState.getInstance().getUserId();
    /**
     * The positive id from the intent, or else the cached sport record's id, set in onCreate. It
     * is passed to the server request, the map cache and the share bundle.
     */
    private int gpsId = 0;
    private int pageIndex = 0;
    private long beginTime = 0L;
    private long endTime = 0L;
    /**
     * Monitor shared by loadTask.doInBackground, loadTask.onResult and
     * responseListener.onResponse. The loading block, the task's result handling and the parsing
     * of a GPS download therefore do not run at the same time; the String only serves as the lock
     * object.
     */
    private String adapterLock = "adapter_lock";
    private final int trackPageIndex = 0;
    private final int detailsPageIndex = 1;
    private final int pacePageIndex = 2;
    /**
     * True when ClingCommonUtil.isPaceTrail accepts the trail type. When false, TrackListView
     * relabels one header and its rows show speed and delta speed instead of pace and delta pace.
     */
    private boolean notSpecialCode = true;
    /**
     * Track points. For the own user loadGpsInfo reads them from the database; for another user
     * parseGpsMap appends them from the cached or downloaded map. onTrackReady replaces the
     * reference, and updateGpsInfoList edits the list in place, removing bad points and filling in
     * distance, duration and pace.
     */
    ArrayList<AddressModel> gpsInfoList = null;
    /**
     * Milestones read by the map markers, the map statistics, the pace views and both inner pages.
     * onTrackReady rebuilds it from the points or from swim laps, and SummaryView.refresh replaces
     * it from minute rows or stored records for several trail types. buildMilestones can return
     * null, so readers check for null.
     */
    ArrayList<AddressModel> milestoneList = new ArrayList<>();
    /**
     * Average heart rate, total steps and active minutes. loadTask seeds them from the stored
     * record; parseGpsMap always overwrites them for another user, and for the own user only while
     * they are not positive. SummaryView.refresh prefers them over the record's own values when
     * mnTotalSteps is positive.
     */
    public int mnHeartrate = 0;
    public int mnTotalSteps = 0;
    public long mlActiveMinutes = 0L;
    private int navFrom = 0;
    /**
     * Rows of TrackListView's list. setupTrackAdapterArrList clears and refills this same object
     * instead of replacing it, because TrackAdapter keeps the list it was built with and only sees
     * new rows through notifyDataSetChanged.
     */
    private ArrayList<Map<String, Object>> trackItems = null;
    /**
     * Rows of the cloud milestone list. updateMilestoneList refills this list in place for the
     * same reason: CloudMilestoneAdapter keeps the list reference it was created with.
     */
    private ArrayList<Map<String, Object>> cloudItems = null;
    private int[] summaryIds = new int[]{2131305382, 2131305384, 2131305385, 2131305383};
    /**
     * SimpleAdapter pairs from-keys with view ids by position and binds as many pairs as there are
     * ids. All five cloud keys are therefore bound, the last two to the same view, and
     * CloudMilestoneAdapter.getView then rewrites that view and others itself.
     */
    private int[] cloudViewIds = new int[]{2131301845, 2131301847, 2131301846, 2131298020, 2131298020};
    private String[] summaryKeys = new String[]{"distance", "duration", "pace", "deltapace", "deltaspeed"};
    private String[] cloudKeys = new String[]{"distancenum", "totaltime", "paceorspeed", "deltapace", "deltaspeed"};
    /**
     * Largest and smallest pace of the numbered milestones, from updateMilestoneList.
     * CloudMilestoneAdapter scales each row's bar by pace over cloudPaceMax.
     */
    private long cloudPaceMax = 0L;
    private long cloudPaceMin = 0L;
    private CloudMilestoneAdapter cloudAdapter = null;
    private ListViewEmbedScrollView cloudListView = null;
    private TextView lapCountText = null;
    private RelativeLayout showMoreLayout = null;
    /**
     * False shows at most the first 11 milestone rows (indices 0 to 10) and offers the show-more
     * row. The show-more click sets it to true and rebuilds the rows, the lap hint and the
     * adapter.
     */
    private boolean showAllLaps = false;
    /**
     * Trail type from the intent. Numeric ranges of it, in the 4000, 5000, 7000, 8000, 9000, 10000
     * and 11000 groups, select which tabs, pages, charts, grid cells and formulas are used
     * throughout the class.
     */
    private int trailType = 0;
    private LineChart heartRateChart = null;
    private ClingChartView cloudChartView = null;
    private BarChart barChart = null;
    private LinearLayout chartContainer = null;
    private TextView startTimeText = null;
    private TextView endTimeText = null;
    private TextView durationText = null;
    private TextView distanceText = null;
    private RelativeLayout chartArea = null;
    private ConstraintLayout mapConstraint = null;
    private final int retryLimit = 10;
    /**
     * Marker visibility chosen in the map statistics view. Every camera change passes it, with the
     * new zoom, to updateMarkersByZoom.
     */
    private boolean markersVisible = false;

    public TrailRecordPagerActivity() {
    }

    /**
     * Inflates a marker view for one milestone and adds it to whichever map is in use. mapPos 0
     * shows the start image, 2 shows the end image, and any other value shows the milestone number
     * with its margins cleared. Adding the marker is posted to the UI thread, so callers on any
     * thread may use this; a null model is ignored.
     */
    private void addMapMarker(final AddressModel cam, int nMileStone, final int mapPos) {
        if (cam != null) {
            final View markerView = getLayoutInflater().inflate(2131493404, null);
            TextView labelText = (TextView) markerView.findViewById(2131302524);
            labelText.setText(String.format(Locale.US, "%d", Integer.valueOf(nMileStone)));
            // The Google map object when ClingCommonUtil.useGoogleMap is true, the AMap object
            // otherwise; it is passed to the base helper as a plain Object.
            final Object target = ClingCommonUtil.useGoogleMap() ? googleMap : aMap;
            ImageView startMarker = (ImageView) markerView.findViewById(2131298362);
            if (mapPos == 0) {
                labelText.setVisibility(View.GONE);
                startMarker.setImageResource(2131230987);
                startMarker.setVisibility(View.VISIBLE);
            } else if (mapPos != 2) {
                startMarker.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams layoutParams = (LinearLayout.LayoutParams) labelText.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                labelText.setLayoutParams(layoutParams);
            } else {
                labelText.setVisibility(View.GONE);
                startMarker.setImageResource(2131230986);
                startMarker.setVisibility(View.VISIBLE);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // shift the marker up a little so it does not cover the track point
                    double llExtendLat = cam.lat - (ClingCommonUtil.useGoogleMap() ? 5e-06 : 5e-05);
                    Object mapMarker = addViewMarkerVisible(target, markerView, llExtendLat, cam.lng,
                            mapPos == 0 || mapPos == 2);
                    // On AMap the milestone model is attached to the marker, so code that later
                    // gets the Marker back can read the milestone from it. Start and end markers
                    // get z index 4, so they draw above markers with a lower z index.
                    if (mapMarker instanceof Marker) {
                        Marker marker = (Marker) mapMarker;
                        marker.setObject(cam);
                        if (mapPos == 0 || mapPos == 2) {
                            marker.setZIndex(4.0F);
                        }
                    } else if (mapMarker instanceof com.google.android.gms.maps.model.Marker) {
                        com.google.android.gms.maps.model.Marker handle = (com.google.android.gms.maps.model.Marker) mapMarker;
                    }
                }
            });
        }
    }

    /**
     * Creates the pages and attaches them to viewPager. It must run after heartRateLayout and
     * viewPager have been looked up, which onCreate does before calling it. The summary and track
     * pages fill themselves at once from the stored record for beginTime.
     */
    private void initPages() {
        pageViews = new ArrayList<>();
        summaryView = new SummaryView(this, null);
        summaryView.refresh(beginTime);
        pageViews.add(summaryView);

        // This is the tab that tabClickListener treats as the details tab. The types 4003 to 4007,
        // 5003 to 5007, 7003 to 7007, 8003 to 8007, 9014, 9015 and 9017, and the matching 10000
        // and 11000 values, get neither this tab nor a TrackListView page.
        View detailsTab = (RelativeLayout) findViewById(2131300380);
        if (trailType >= 4003 && trailType <= 4007 || trailType >= 5003 && trailType <= 5007
                || trailType >= 7003 && trailType <= 7007 || trailType >= 8003 && trailType <= 8007
                || trailType >= 9014 && trailType <= 9015 || trailType == 9017
                || trailType >= 10014 && trailType <= 10015 || trailType == 10017
                || trailType >= 11014 && trailType <= 11015 || trailType == 11017) {
            detailsTab.setVisibility(View.GONE);
        } else {
            detailsTab.setVisibility(View.VISIBLE);
            trackListView = new TrackListView(this, null);
            trackListView.loadTrackData(beginTime);
            pageViews.add(trackListView);
        }

        // The trend page and the heart-rate layout are used for 4000 to 4007, 5000 to 5007 and
        // 9001 to 9017, plus the matching 10000 and 11000 ranges. Tapping the page's heart-rate
        // chart opens TrailRecordHRTrendActivity with beginTime under "trailbegintime".
        if (trailType >= 4000 && trailType <= 4007 || trailType >= 5000 && trailType <= 5007
                || trailType >= 9001 && trailType <= 9017 || trailType >= 10001 && trailType <= 10017
                || trailType >= 11001 && trailType <= 11017) {
            heartRateLayout.setVisibility(View.VISIBLE);
            trendView = new TrailRecordTrendView(this, null);
            trendView.setTrailRange(trailType, beginTime, endTime);
            pageViews.add(trendView);
            trendView.setOnHrChartClickListener(new TrailRecordTrendView.HrChartClickListener() {
                @Override
                public void onHrChartClick() {
                    LogUtil.logInfo(TAG, "OnHrChartClick");
                    Bundle bundle = new Bundle();
                    bundle.putLong("trailbegintime", beginTime);
                    openActivityWithBundle(TrailRecordHRTrendActivity.class, bundle);
                }
            });
        } else {
            heartRateLayout.setVisibility(View.GONE);
        }

        TrailPagerAdapter pagerAdapter = new TrailPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        // Swiping is turned off, so pages change only through the tab listener's setCurrentItem
        // calls.
        viewPager.setScrollable(false);
    }

    // step frequency chart from minute data
    private void updateStepFreqChart(final int stepFreqMax, final int avgstepFreq, final ArrayList<MinuteData> minuteArray) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logInfo(TAG, "updateCloudStepFreqViewUI is in");
                String fm = String.valueOf(stepFreqMax);
                String af = String.valueOf(avgstepFreq);
                TextView stepfreqMaxText = (TextView) findViewById(2131303478);
                TextView stepfreqText = (TextView) findViewById(2131303476);
                stepfreqMaxText.setText(fm);
                stepfreqText.setText(af);

                LineChart cloudstepfreqChart = (LineChart) findViewById(2131299171);

                ArrayList<Entry> values = new ArrayList<>();
                if (minuteArray != null && minuteArray.size() > 0) {
                    // The origin is the first row's timestamp rounded down to a whole minute,
                    // minus 60 s. A first timestamp of 1000 gives 960 − 60 = 900, so that row
                    // lands at x = 100; the two seed entries at x 0 and 30 repeat its y, so the
                    // line starts at the axis origin.
                    long begintimestamp = minuteArray.get(0).minuteTimestamp - minuteArray.get(0).minuteTimestamp % 60L - 60L;
                    float inititalY = minuteArray.get(0).walkSteps + minuteArray.get(0).runSteps;
                    values.add(new Entry(0, inititalY, minuteArray.get(0)));
                    values.add(new Entry(30, inititalY, minuteArray.get(0)));
                    for (int i = 0; i < minuteArray.size(); i++) {
                        MinuteData camin = minuteArray.get(i);
                        int xAxis = (int) (minuteArray.get(i).minuteTimestamp - begintimestamp);
                        float yAxis = minuteArray.get(i).walkSteps + minuteArray.get(i).runSteps;
                        values.add(new Entry(xAxis, yAxis, camin));
                        // Every row except the last gets a twin entry 30 s later with the same y,
                        // so each minute is drawn as a short flat step rather than a single point.
                        if (i != minuteArray.size() - 1) {
                            values.add(new Entry(xAxis + 30, yAxis, camin));
                        } else {
                            LogUtil.logInfo(TAG, "the first data:%d,begintimestamp:%d",
                                    minuteArray.get(0).minuteTimestamp, begintimestamp);
                            LogUtil.logInfo(TAG, "the last data:%d,xAxis:%d",
                                    minuteArray.get(minuteArray.size() - 1).minuteTimestamp, xAxis);
                        }
                    }
                }

                cloudstepfreqChart.getLegend().setEnabled(false);
                cloudstepfreqChart.setDrawGridBackground(false);
                cloudstepfreqChart.getDescription().setEnabled(false);
                cloudstepfreqChart.setTouchEnabled(false);
                cloudstepfreqChart.setDragEnabled(false);
                cloudstepfreqChart.setScaleEnabled(false);
                cloudstepfreqChart.setPinchZoom(false);

                // setChartData is skipped for an empty list, so whatever data the chart already
                // holds stays in place.
                if (values.size() > 0) {
                    setChartData(values, cloudstepfreqChart, 1);
                }

                cloudstepfreqChart.animateX(2500);

                XAxis xAxis = cloudstepfreqChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                xAxis.setLabelCount(5, true);
                xAxis.setAxisMinimum(0.0F);
                // The axis ends exactly at the last entry's x. With setLabelCount(5, true) the
                // five labels are forced to span min to max, so the last label falls on that x and
                // the formatter below can recognise it by equality.
                xAxis.setAxisMaximum(values.get(values.size() - 1).getX());
                xAxis.setTextSize(7.0F);
                xAxis.setAvoidFirstLastClipping(true);
                xAxis.setAxisLineWidth(1.0F);
                xAxis.setAxisLineColor(getResources().getColor(2131099737));

                final float valueXmax = values.get(values.size() - 1).getX();
                LogUtil.logInfo(TAG, "stepfreq valueXmax v is " + valueXmax);

                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float v, AxisBase axis) {
                        LogUtil.logInfo(TAG, "stepfreq xAxis v is " + v);
                        // Labels are whole minutes of an x value in seconds: x = 150 gives "2".
                        // Only the label equal to valueXmax gets the extra suffix.
                        String valueX = String.valueOf((int) v / 60);
                        // the last label also carries the unit
                        return v == valueXmax ? valueX + "\u5206\u949f" : valueX;
                    }
                });

                cloudstepfreqChart.getAxisRight().setEnabled(false);

                YAxis yAxisLeft = cloudstepfreqChart.getAxisLeft();
                yAxisLeft.setLabelCount(5, true);
                yAxisLeft.setTextSize(7.0F);
                yAxisLeft.setDrawAxisLine(true);
                yAxisLeft.setDrawGridLines(true);
                yAxisLeft.setAxisMinimum(0.0F);
                yAxisLeft.enableGridDashedLine(5.0F, 4.0F, 0.0F);
                yAxisLeft.setGridColor(getResources().getColor(2131099737));

                cloudstepfreqChart.invalidate();
            }
        });
    }

    /**
     * Draws the same chart as updateStepFreqChart, but from ready-made entries. For 9016, 10016
     * and 11016, whose entries hold lap indices and lap stroke frequency, the three titles are
     * replaced with fixed strings and the x labels show the raw x value instead of minutes.
     */
    private void updateStepFreqChartV2(final int stepFreqMax, final int avgstepFreq, final ArrayList<Entry> informationArr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView stepfreqTitle = (TextView) findViewById(2131303480);
                TextView stepfreqMaxTitle = (TextView) findViewById(2131303477);
                TextView stepfreqAvgTitle = (TextView) findViewById(2131303475);

                LogUtil.logInfo(TAG, "updateCloudStepFreqViewUIV2 is in");

                if (trailType == 9016 || trailType == 10016 || trailType == 11016) {
                    stepfreqTitle.setText("\u5212\u9891");
                    stepfreqMaxTitle.setText("\u6700\u5927\u5212\u9891\uff1a");
                    stepfreqAvgTitle.setText("\u5e73\u5747\u5212\u9891\uff1a");
                }

                String fm = String.valueOf(stepFreqMax);
                String af = String.valueOf(avgstepFreq);
                TextView stepfreqMaxText = (TextView) findViewById(2131303478);
                TextView stepfreqText = (TextView) findViewById(2131303476);
                stepfreqMaxText.setText(fm);
                stepfreqText.setText(af);

                LineChart cloudstepfreqChart = (LineChart) findViewById(2131299171);

                cloudstepfreqChart.getLegend().setEnabled(false);
                cloudstepfreqChart.setDrawGridBackground(false);
                cloudstepfreqChart.getDescription().setEnabled(false);
                cloudstepfreqChart.setTouchEnabled(false);
                cloudstepfreqChart.setDragEnabled(false);
                cloudstepfreqChart.setScaleEnabled(false);
                cloudstepfreqChart.setPinchZoom(false);

                // A null or empty entry list leaves the chart data as it was.
                if (informationArr != null && informationArr.size() > 0) {
                    setChartData(informationArr, cloudstepfreqChart, 1);
                }

                cloudstepfreqChart.animateX(2500);

                XAxis xAxis = cloudstepfreqChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                xAxis.setLabelCount(5, true);
                xAxis.setAxisMinimum(0.0F);
                xAxis.setAxisMaximum(informationArr.get(informationArr.size() - 1).getX());
                xAxis.setTextSize(7.0F);
                xAxis.setAvoidFirstLastClipping(true);
                xAxis.setAxisLineWidth(1.0F);
                xAxis.setAxisLineColor(getResources().getColor(2131099737));

                final float valueXmax = informationArr.get(informationArr.size() - 1).getX();

                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float v, AxisBase axis) {
                        LogUtil.logInfo(TAG, "xAxis v is " + (long) v);
                        String valueX;
                        if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                            valueX = String.valueOf((int) v / 60);
                            if (v == valueXmax) {
                                valueX = valueX + "\u5206\u949f";
                            }
                        } else {
                            valueX = String.valueOf((int) v);
                        }
                        return valueX;
                    }
                });

                cloudstepfreqChart.getAxisRight().setEnabled(false);

                YAxis yAxisLeft = cloudstepfreqChart.getAxisLeft();
                yAxisLeft.setLabelCount(5, true);
                yAxisLeft.setTextSize(7.0F);
                yAxisLeft.setDrawAxisLine(true);
                yAxisLeft.setDrawGridLines(true);
                yAxisLeft.setAxisMinimum(0.0F);
                yAxisLeft.enableGridDashedLine(5.0F, 4.0F, 0.0F);
                yAxisLeft.setGridColor(getResources().getColor(2131099737));

                cloudstepfreqChart.invalidate();
            }
        });
    }

    // removes wrong points, then computes distance, duration and pace of each point
    private void updateGpsInfoList(ArrayList<AddressModel> allst) {
        // Works in two passes over the same list and changes it in place. The first pass only
        // finds points to drop; the second recomputes per-point distance, duration and pace on the
        // remaining points. A null or empty list is left untouched.
        if (allst != null && allst.size() > 0) {
            ArrayList<AddressModel> arrlistWrongPts = new ArrayList<>();
            LogUtil.logInfo(TAG, "arrAddr size is " + allst.size());

            AddressModel camLast = null;
            for (int i = 0; i < allst.size(); i++) {
                AddressModel cam = allst.get(i);
                // A point with both coordinates within 0.01 of zero is treated as having no fix
                // and is dropped.
                if (Math.abs(cam.lat) < 0.01 && Math.abs(cam.lng) < 0.01) {
                    arrlistWrongPts.add(cam);
                } else {
                    if (camLast != null) {
                        cam.duration = cam.timeStamp - camLast.timeStamp;
                        cam.distance = DisplayUtils.calcDistance(camLast.lat, camLast.lng, cam.lat, cam.lng);
                        LogUtil.logInfo(TAG, "updateGpsInfoList cam.mfDis is " + cam.distance);
                        // A point is also dropped when it comes less than 1 s after the previous
                        // kept point, or when distance over duration exceeds 100. Because of the
                        // continue, camLast stays on the last good point, so the next point is
                        // measured against that point rather than the outlier.
                        if (cam.duration < 1L || cam.distance / cam.duration > 100.0F) {
                            LogUtil.logInfo(TAG, "wrong addr(%d), duration: %d, dist=%.1f", i, cam.duration, cam.distance);
                            arrlistWrongPts.add(cam);
                            continue;
                        }
                    }
                    // Only points with tracking set can serve as a predecessor. A point without it
                    // ends the chain, so the following point gets no jump check and, in the second
                    // pass, zero distance, duration and pace.
                    if (cam.tracking) {
                        camLast = cam;
                    } else {
                        camLast = null;
                    }
                }
            }

            if (arrlistWrongPts.size() > 0) {
                LogUtil.logInfo(TAG, "arrlstWrongPts size is " + arrlistWrongPts.size());
                // Dropped points are removed and the rest are re-sorted with
                // AddressModel.TimeComparator; the sort runs only when something was removed.
                allst.removeAll(arrlistWrongPts);
                Collections.sort(allst, new AddressModel.TimeComparator());
            }

            float sumDist = 0.0F;
            camLast = null;
            long firstTimeStamp = 0L;
            for (int i = 0; i < allst.size(); i++) {
                // smoothTrackPoints is handed consecutive windows of 5 points, starting at
                // indices 0, 5, 10 and so on. Each call comes before the points of that window are
                // measured in this pass.
                if (i % 5 == 0) {
                    smoothTrackPoints(allst, i, 5);
                }
                AddressModel cam = allst.get(i);
                // Pace uses a moving window of the last ten segments. From i = 10 on, point i −
                // 10's distance leaves the sum and its timestamp becomes the window start, so the
                // sum and the time span both cover segments i − 9 to i; below 10 the window starts
                // at point 0. Ten segments of 25 over 60 s give sumDist 250 and pace 60 × 1000 /
                // 250 = 240.
                if (i >= 10) {
                    AddressModel camBefore = allst.get(i - 10);
                    firstTimeStamp = camBefore.timeStamp;
                    sumDist -= camBefore.distance;
                } else if (i == 0) {
                    firstTimeStamp = cam.timeStamp;
                    sumDist = 0.0F;
                }
                if (camLast != null) {
                    cam.duration = cam.timeStamp - camLast.timeStamp;
                    cam.distance = DisplayUtils.calcDistance(camLast.lat, camLast.lng, cam.lat, cam.lng);
                    LogUtil.logInfo(TAG, "updateGpsInfoList cam.mfDis is " + cam.distance);
                    sumDist += cam.distance;
                    LogUtil.logInfo(TAG, "updateGpsInfoList fLastPaceTotalDistance=%f", sumDist);
                    // The 0.1 floor avoids dividing by a near-zero distance; below it, the point's
                    // pace keeps whatever value it already had.
                    if (sumDist > 0.1) {
                        cam.pace = (long) ((cam.timeStamp - firstTimeStamp) * 1000L / sumDist);
                    }
                    LogUtil.logInfo(TAG, "updateGpsInfoList last(%f, %f), (%f,%f), dis=%.3f, pace=%d, du=%d",
                            camLast.lat, camLast.lng, cam.lat, cam.lng, cam.distance, cam.pace, cam.duration);
                } else {
                    cam.duration = 0L;
                    cam.distance = 0.0F;
                    cam.pace = 0L;
                }
                if (cam.tracking) {
                    camLast = cam;
                } else {
                    camLast = null;
                }
            }
        }
    }

    // heart rate zone shares and durations
    private void updateHeartRateZones(ArrayList allst) {
        UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
        if (allst != null && allst.size() > 0) {
            LogUtil.logInfo(TAG, "age:%d,gender:%d", userProfile.age2, userProfile.level);

            // The first four thresholds split samples into [0] up to [1], [1] up to [2], [2] up to
            // [3], and [3] and above. Anything below [0], including zero readings, falls into the
            // first share, which is computed as the remainder.
            int[] arrHRMetric = DisplayUtils.getHrZones(userProfile.age2, userProfile.level);
            String strMetric = "arrHRMetric is : ";
            for (int mi = 0; mi < arrHRMetric.length; mi++) {
                strMetric = strMetric + String.valueOf(arrHRMetric[mi]) + ", ";
            }
            LogUtil.logInfo(TAG, strMetric);

            short shtHrmin = 300;
            int rhzzone = 0;
            int cpzone = 0;
            int musczone = 0;
            int ltheze = 0;

            for (PERIPHERAL_GOGPS_UPSTREAMDATA iinfopoint : (ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA>) allst) {
                short shtHrate = iinfopoint.heartrate;
                if (shtHrate < shtHrmin) {
                    shtHrmin = shtHrate;
                }
                if (shtHrate >= arrHRMetric[0] && shtHrate < arrHRMetric[1]) {
                    rhzzone++;
                } else if (shtHrate >= arrHRMetric[1] && shtHrate < arrHRMetric[2]) {
                    cpzone++;
                } else if (shtHrate >= arrHRMetric[2] && shtHrate < arrHRMetric[3]) {
                    musczone++;
                } else if (shtHrate >= arrHRMetric[3]) {
                    ltheze++;
                }
            }
            LogUtil.logInfo(TAG, "Hrmin is " + (int) shtHrmin);

            // Shares are percentages rounded to one decimal. For 37 of 120 samples: 37 / 120 ×
            // 1000 = 308.3, which rounds to 308 and becomes 30.8 after dividing by 10.
            float fWarmup = Math.round((float) (allst.size() - rhzzone - cpzone - musczone - ltheze) / allst.size() * 100.0F * 10.0F) / 10.0F;
            float fFatburn = Math.round((float) rhzzone / allst.size() * 100.0F * 10.0F) / 10.0F;
            float fCardiopulmonary = Math.round((float) cpzone / allst.size() * 100.0F * 10.0F) / 10.0F;
            float fMusclestrengthen = Math.round((float) musczone / allst.size() * 100.0F * 10.0F) / 10.0F;
            // The last share is whatever is left of 100, so the five shares add up to 100 before
            // clamping. Rounding of the other shares can push it slightly below zero, and the
            // clamp below sets it to 0.
            float fAnaerobic = 100.0F - fWarmup - fFatburn - fCardiopulmonary - fMusclestrengthen;

            LogUtil.logInfo(TAG, "fWarmup:%f,fFatburn:%f,fCardiopulmonary:%f,fMusclestrengthen:%f,fAnaerobic:%f",
                    fWarmup, fFatburn, fCardiopulmonary, fMusclestrengthen, fAnaerobic);

            if (fAnaerobic < 0.0F) {
                fAnaerobic = 0.0F;
            }
            ProgressBar warmupprogress = (ProgressBar) findViewById(2131299500);
            ProgressBar pulmonarysprogress = (ProgressBar) findViewById(2131299498);
            ProgressBar muscleprogress = (ProgressBar) findViewById(2131299497);
            ProgressBar fatburnprogress = (ProgressBar) findViewById(2131299499);
            ProgressBar anaerobicprogress = (ProgressBar) findViewById(2131299496);
            warmupprogress.setProgress((int) fWarmup);
            pulmonarysprogress.setProgress((int) fFatburn);
            muscleprogress.setProgress((int) fCardiopulmonary);
            fatburnprogress.setProgress((int) fMusclestrengthen);
            anaerobicprogress.setProgress((int) fAnaerobic);

            TextView warmupText = (TextView) findViewById(2131303462);
            TextView pulmonarysText = (TextView) findViewById(2131303455);
            TextView muscleText = (TextView) findViewById(2131303452);
            TextView fatburnText = (TextView) findViewById(2131303458);
            TextView anaerobicText = (TextView) findViewById(2131303449);
            warmupText.setText(String.format("%.1f", Float.valueOf(fWarmup)) + "%");
            pulmonarysText.setText(String.format("%.1f", Float.valueOf(fFatburn)) + "%");
            muscleText.setText(String.format("%.1f", Float.valueOf(fCardiopulmonary)) + "%");
            fatburnText.setText(String.format("%.1f", Float.valueOf(fMusclestrengthen)) + "%");
            anaerobicText.setText(String.format("%.1f", Float.valueOf(fAnaerobic)) + "%");

            TextView warmupTimeText = (TextView) findViewById(2131303460);
            TextView pulmonarysTimeText = (TextView) findViewById(2131303453);
            TextView muscleTimeText = (TextView) findViewById(2131303450);
            TextView fatburnTimeText = (TextView) findViewById(2131303456);
            TextView anaerobicTimeText = (TextView) findViewById(2131303447);

            // Durations divide the whole trail span by share: 30.8% of a 3600 s trail gives
            // (long)(30.8 × 3600 / 100) = 1108 s.
            float timelong = endTime - beginTime;

            warmupTimeText.setText(TimeFormat.formatDuration((long) (fWarmup * timelong / 100.0F)));
            pulmonarysTimeText.setText(TimeFormat.formatDuration((long) (fFatburn * timelong / 100.0F)));
            muscleTimeText.setText(TimeFormat.formatDuration((long) (fCardiopulmonary * timelong / 100.0F)));
            fatburnTimeText.setText(TimeFormat.formatDuration((long) (fMusclestrengthen * timelong / 100.0F)));
            anaerobicTimeText.setText(String.valueOf(TimeFormat.formatDuration((long) (timelong * fAnaerobic / 100.0F))));
        } else if (allst == null) {
            LogUtil.logInfo(TAG, "allst == null");
        } else if (allst.size() <= 0) {
            LogUtil.logInfo(TAG, "allst.size()<=0");
        }
    }

    // should be called in background threads
    private void loadGpsInfo(long csbeginTime) {
        // These trail types have no point list to load, so gpsInfoList is kept as it is.
        if (trailType >= 4002 && trailType <= 4007 || trailType >= 5002 && trailType <= 5007
                || trailType >= 7002 && trailType <= 7007 || trailType >= 8002 && trailType <= 8007
                || trailType >= 9013 && trailType <= 9015 || trailType >= 10013 && trailType <= 10015
                || trailType >= 11013 && trailType <= 11015) {
            return;
        }
        // For the own user, points are read again from the database and corrected. For another
        // user, the list already parsed from the map cache or the download is passed to
        // correctTrackPoints as it stands.
        if (ClingCommonUtil.isSelfUser(userId)) {
            gpsInfoList = loadGpsInfoFromDb(csbeginTime);
        } else {
            correctTrackPoints(gpsInfoList);
        }
    }

    /**
     * Redraws the whole map from gpsInfoList and milestoneList. Overlays are cleared and the mask
     * is re-added first, so repeated calls do not stack lines or markers. Both callers run it on
     * the UI thread and only with a non-empty point list, which toLatLngArray needs.
     */
    private void refreshAllViews() {
        clearOverlays();
        addMapMask();
        if (gpsInfoList != null && gpsInfoList.size() > 1) {
            Collections.sort(gpsInfoList, new AddressModel.TimeComparator());
        }
        drawTrackLines(gpsInfoList);
        addMarkers(milestoneList);
        setAllMarkersVisible(markersVisible, true);
        // Camera padding leaves maskHeight on the left, top and right and a larger bottom margin:
        // 210 dp plus the mask in cloud style, 230 dp otherwise. The fitted track therefore stays
        // clear of that lower strip of the map view.
        Rect bounds = ClingCommonUtil.isCloudStyle()
                ? new Rect(maskHeight, maskHeight, maskHeight, DisplayUtils.dpToPx(210.0F) + maskHeight)
                : new Rect(maskHeight, maskHeight, maskHeight, DisplayUtils.dpToPx(230.0F));
        moveCameraToBoundsRect(toLatLngArray(gpsInfoList), bounds);
        updateMapStatistics(milestoneList);
    }

    /**
     * Fills the map statistics view. The milestone with the largest positive pace value goes to
     * updateMinPace and the one with the smallest to updateMaxPace. Distance, calories, duration
     * and average pace come from the stored record, or the cached record when the database has
     * none.
     */
    private void updateMapStatistics(ArrayList<AddressModel> camList) {
        if (camList != null && camList.size() > 0) {
            AddressModel maxPaceCam = findExtremeMilestone(camList, true);
            if (maxPaceCam != null && mapStatisticsView != null) {
                mapStatisticsView.updateMinPace(trailType, maxPaceCam.pace);
            }
            AddressModel minPaceCam = findExtremeMilestone(camList, false);
            if (minPaceCam != null && mapStatisticsView != null) {
                mapStatisticsView.updateMaxPace(trailType, minPaceCam.pace);
            }
        }

        SportRecord sportsRecord = TrailRecordDao.loadTrailRecord(beginTime, 0);
        if (sportsRecord == null) {
            sportsRecord = ImageCache.getInstance().sportRecord;
        }
        if (sportsRecord != null && mapStatisticsView != null) {
            float runDistance = sportsRecord.runDistance;
            // Run distance is shown when it is positive; otherwise total distance is used.
            mapStatisticsView.setTotalDistance((int) (runDistance <= 0.0F ? sportsRecord.totalDistance : runDistance));
            mapStatisticsView.setCalories(getMapCalories(sportsRecord));
            mapStatisticsView.setDuration(sportsRecord.endTime - sportsRecord.startTime);
            LogUtil.logInfo(TAG, "total dist = " + sportsRecord.totalDistance + ", run dist = " + sportsRecord.runDistance);
            long pace = calcPace(sportsRecord, camList);
            LogUtil.logInfo(TAG, "nTrailType (run0) = " + trailType + ", pace = " + pace);
            mapStatisticsView.updatePace(trailType, pace);
        }
    }

    /**
     * Adds one map marker per milestone: the first as the start marker (position 0), the last as
     * the end marker (position 2) and the rest numbered (position 1). Four milestones give
     * positions 0, 1, 1, 2; a single milestone gets only the start marker.
     */
    private void addMarkers(ArrayList<AddressModel> arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            LogUtil.logInfo(TAG, "addmarker arrlistAddress != null && arrlistAddress.size() > 0");
            for (int i = 0; i < arrayList.size(); i++) {
                AddressModel cacm = arrayList.get(i);
                int mapPos = (i == 0) ? 0 : (i == arrayList.size() - 1 ? 2 : 1);
                int nMilestone = cacm.milestoneNum;
                LogUtil.logInfo(TAG, "mapPos is " + mapPos);
                addMapMarker(cacm, nMilestone, mapPos);
            }
        } else if (arrayList == null) {
            LogUtil.logInfo(TAG, "addmarker arrlistAddress == null");
        } else {
            LogUtil.logInfo(TAG, "addmarker arrlistAddress.size() =0");
        }
    }

    /**
     * Shows the progress indicator and asks the server for the minute data of the range; the reply
     * is delivered to responseListener.
     */
    private void requestGpsData(long trackBegin, long trackEnd) {
        showDefaultProgress();
        networkRequester.requestMinuteDataRange(trackBegin, trackEnd, responseListener);
    }

    /**
     * Derives the average pace shown for the trail as time × 1000 over distance. It keeps the
     * smaller positive result of the run-distance and total-distance formulas and caps the result
     * at 2400.
     */
    private long calcPace(SportRecord sportsRecord, ArrayList<AddressModel> camList) {
        long pace = (long) sportsRecord.pace;
        LogUtil.logInfo(TAG, "tracking pace (pace0) = " + pace);
        LogUtil.logInfo(TAG, "tracking runtime (pace0) = " + sportsRecord.runTime);
        LogUtil.logInfo(TAG, "tracking totaltime (pace0) = " + (sportsRecord.endTime - sportsRecord.startTime));

        long totalTime = sportsRecord.endTime - sportsRecord.startTime;
        // When the milestones span a positive time shorter than the record's duration, that span
        // becomes the time. If any distance is known, the record's own pace is also discarded, so
        // the pace is recomputed from the distances.
        if (camList != null && camList.size() > 1) {
            long sportsTime = camList.get(camList.size() - 1).timeStamp - camList.get(0).timeStamp;
            LogUtil.logInfo(TAG, "tracking pace duration (total=%d, sports=%s)", totalTime, sportsTime);
            if (sportsTime > 0L && sportsTime < totalTime) {
                totalTime = sportsTime;
                if (sportsRecord.runDistance > 0.0F || sportsRecord.totalDistance > 0.0F) {
                    pace = 0L;
                }
            }
        }

        float runDistance = sportsRecord.runDistance;
        long paceResult = 1200L;
        // With a non-zero run distance, the run-based pace replaces the current one when the
        // current one is not positive or is larger. A zero run distance sets 1200 instead. For
        // example, 1800 s over 5000 gives 360.
        if (runDistance != 0.0F && (pace <= 0L || runDistance > 0.0F)) {
            long paceRun = (long) (totalTime * 1000L / runDistance);
            if (pace <= 0L || pace > paceRun) {
                pace = paceRun;
            }
            LogUtil.logInfo(TAG, "tracking pace (run0) = " + pace);
        } else {
            pace = 1200L;
        }

        float totalDistance = sportsRecord.totalDistance;
        // The total-distance pace is kept unless the run-based pace is positive and no larger.
        // Continuing the example, 1800 s over 5200 gives 346, which is below 360, so 346 is kept.
        // With a zero total distance this step is skipped and paceResult keeps its starting value
        // of 1200.
        if (totalDistance != 0.0F && (pace <= 0L || totalDistance > 0.0F)) {
            paceResult = (long) (totalTime * 1000L / totalDistance);
            if (pace > 0L && pace <= paceResult) {
                paceResult = pace;
            }
            LogUtil.logInfo(TAG, "tracking pace (total0) = " + paceResult);
        }
        if (paceResult <= 0L) {
            paceResult = 0L;
        }

        // For the listed trail types the record's stored pace is returned as is, still subject to
        // the 2400 cap below.
        if (trailType == 4000 || trailType == 4001 || trailType == 4002 || trailType == 5000 || trailType == 5001
                || trailType == 5002 || trailType == 7000 || trailType == 7001 || trailType == 7002 || trailType == 8000
                || trailType == 8001 || trailType == 8002 || trailType == 9001 || trailType == 9006 || trailType == 9013
                || trailType == 10001 || trailType == 10006 || trailType == 10013 || trailType == 11001
                || trailType == 11006 || trailType == 11013) {
            paceResult = (long) sportsRecord.pace;
        }
        return paceResult > 2400L ? 2400L : paceResult;
    }

    /**
     * Makes the loading overlay visible and posts PagerLayoutRunnable to it, so the runnable runs
     * on a later UI-thread turn, after the visibility change.
     */
    private void showShareScreenshot(boolean hasMap) {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.post(new PagerLayoutRunnable(this, hasMap));
    }

    /**
     * Renders the top of a linear layout into a bitmap whose height is the sum of its first
     * childLimit children. Children of 100, 200 and 300 px with childLimit 2 give a 300 px bitmap,
     * and anything drawn below that is cut off. Returns null for a null or empty layout, and when
     * the layout has childLimit children or fewer.
     */
    final Bitmap captureLayout(LinearLayout layout, int childLimit) {
        Bitmap bitmap = null;
        if (layout != null && layout.getChildCount() != 0) {
            int childCount = layout.getChildCount();
            LogUtil.logInfo(TAG, "ChildCount : " + childCount);
            if (childCount > childLimit) {
                int height = 0;
                for (int i = 0; i < childLimit; i++) {
                    height += layout.getChildAt(i).getHeight();
                }
                // RGB_565 has no alpha channel and uses two bytes per pixel.
                bitmap = Bitmap.createBitmap(layout.getWidth(), height, Bitmap.Config.RGB_565);
                layout.draw(new Canvas(bitmap));
            }
        }
        return bitmap;
    }

    /**
     * Returns the mean pace of the milestones after the first, whose pace the builders in this
     * class leave at zero. Paces 0, 300, 330, 360 give (300 + 330 + 360) / 3 = 330. A single
     * milestone falls back to the record's pace, and a null or empty list gives 0.
     */
    private long averagePace(SportRecord sportsRecord, ArrayList<AddressModel> camList) {
        long pace = 0L;
        if (camList != null && camList.size() > 0) {
            if (camList.size() > 1) {
                for (int i = 1; i < camList.size(); i++) {
                    pace += camList.get(i).pace;
                }
                if (camList.size() > 1) {
                    pace /= (long) (camList.size() - 1);
                }
            } else {
                pace = (long) sportsRecord.pace;
            }
        }
        return pace;
    }

    /**
     * Returns the smallest or largest pace among milestones from index 1 on, seeded with index 1,
     * so the start milestone is skipped; unlike findExtremeMilestone, zero paces count here. Paces
     * 0, 300, 360, 330 give 300 and 360. One milestone gives the record's pace either way, and
     * none gives 0.
     */
    private long extremePace(SportRecord sportsRecord, ArrayList<AddressModel> camList, boolean min) {
        long minPace;
        long maxPace;
        if (camList != null && camList.size() > 0) {
            if (camList.size() > 1) {
                minPace = camList.get(1).pace;
                maxPace = camList.get(1).pace;
                for (int i = 1; i < camList.size(); i++) {
                    long tPace = camList.get(i).pace;
                    if (tPace < minPace) {
                        minPace = tPace;
                    }
                    if (tPace > maxPace) {
                        maxPace = tPace;
                    }
                }
            } else {
                minPace = (long) sportsRecord.pace;
                maxPace = (long) sportsRecord.pace;
            }
        } else {
            minPace = 0L;
            maxPace = 0L;
        }
        return min ? minPace : maxPace;
    }

    /**
     * Reads the stored points of the trail starting at startTime, calls the base class's
     * correctTrackPoints on them and returns the same list.
     */
    private ArrayList<AddressModel> loadGpsInfoFromDb(long startTime) {
        long queryBegin = System.currentTimeMillis() / 1000L;
        LogUtil.logInfo(TAG, "getGpsInfoList beginTime = " + queryBegin);
        ArrayList<AddressModel> allst = (ArrayList<AddressModel>) DisplayUtils.safeCast(DatabaseHelper.getInstance().getGpsPoints(startTime));
        correctTrackPoints(allst);
        long queryEnd = System.currentTimeMillis() / 1000L;
        return allst;
    }

    /**
     * Converts points into a LatLng array for the map library in use, Google's or AMap's, with the
     * same latitude and longitude. An empty list gives null; the list itself must not be null. The
     * method is synchronized on the activity.
     */
    private synchronized Object[] toLatLngArray(ArrayList<AddressModel> camList) {
        int areasize = camList.size();
        Object[] arr = null;
        if (areasize > 0) {
            for (int i = 0; i < areasize; i++) {
                AddressModel cam = camList.get(i);
                if (ClingCommonUtil.useGoogleMap()) {
                    if (arr == null) {
                        arr = new LatLng[areasize];
                    }
                    arr[i] = new LatLng(cam.lat, cam.lng);
                } else {
                    if (arr == null) {
                        arr = new com.amap.api.maps.model.LatLng[areasize];
                    }
                    arr[i] = new com.amap.api.maps.model.LatLng(cam.lat, cam.lng);
                }
            }
        }
        return arr;
    }

    /**
     * Turns cleaned points into milestones. There is a start milestone, one each time the summed
     * point distance passes the next whole kilometre or mile, and a final one; each carries its
     * split distance, duration, pace and change from the previous split. Returns null for a null
     * or empty list.
     */
    private ArrayList<AddressModel> buildMilestones(ArrayList<AddressModel> camList) {
        ArrayList<AddressModel> milestones = null;
        if (camList != null && camList.size() > 0) {
            LogUtil.logInfo(TAG, "getMilestoneListFromGpsInfo arrGpsInfo.size() is " + camList.size());
            SportRecord tsim = TrailRecordDao.loadTrailRecordWithStats(beginTime, 0);
            // The expected milestone count comes from the stored record's total distance. In
            // metric, 5300 gives 5300 / 1000 + 1 = 6, while an exact 5000 gives 5. Imperial units
            // do the same with 1609.34 per mile, testing exactness on hundredths of the distance.
            int mnMilestoneofTsim;
            if (ClingCommonUtil.isImperialUnit()) {
                float totalDistance = tsim.totalDistance;
                mnMilestoneofTsim = (int) (totalDistance / 1609.34F) + 1;
                if ((int) (totalDistance * 100.0F) % 160934 == 0) {
                    mnMilestoneofTsim = (int) (totalDistance * 100.0F) / 160934;
                }
            } else {
                float totalDistance = tsim.totalDistance;
                mnMilestoneofTsim = (int) totalDistance / 1000 + 1;
                if ((int) totalDistance % 1000 == 0) {
                    mnMilestoneofTsim = (int) totalDistance / 1000;
                }
            }
            LogUtil.logInfo(TAG, "getMilestoneListFromGpsInfo MilestoneofTsim:%d", mnMilestoneofTsim);

            float realdistance = 0.0F;
            int nInitialMilestone = 1;
            boolean bHitLastCam = false;
            AddressModel milestonePrevious = null;
            for (int index = 0; index < camList.size(); index++) {
                AddressModel cam = camList.get(index);
                LogUtil.logInfo(TAG, "getMilestoneListFromGpsInfo index:%d, cam.mfDis is %f ", index, cam.distance);
                // Only positive segment distances are added, and each point stores the running
                // total in distanceFromStart.
                if (cam.distance > 0.0F) {
                    realdistance += cam.distance;
                    LogUtil.logInfo(TAG, "getMilestoneListFromGpsInfo fTotalDistance %f ", realdistance);
                }
                // very early timestamps with a big jump restart the distance
                if (cam.timeStamp < 1483200000L && cam.distance > 900.0F) {
                    realdistance = cam.distance;
                }
                cam.distanceFromStart = realdistance;

                // The next milestone's threshold is nInitialMilestone whole units, converted from
                // miles when imperial units are in use.
                float fstandardLength = nInitialMilestone * 1000;
                if (ClingCommonUtil.isImperialUnit()) {
                    fstandardLength = DisplayUtils.mileToKm(nInitialMilestone) * 1000.0F;
                }

                if (index == 0 || index == camList.size() - 1 || realdistance >= fstandardLength) {
                    AddressModel camMilestone = new AddressModel();
                    camMilestone.timeStamp = index == 0 ? beginTime : cam.timeStamp;
                    camMilestone.lat = cam.lat;
                    camMilestone.lng = cam.lng;
                    camMilestone.distanceFromStart = cam.distanceFromStart;
                    // The milestone number is the number of whole units covered so far, so the
                    // start milestone is 0 and a point at 2050 gives 2.
                    camMilestone.milestoneNum = (int) (realdistance
                            / (ClingCommonUtil.isImperialUnit() ? DisplayUtils.mileToKm(1.0F) * 1000.0F : 1000.0F));
                    LogUtil.logInfo(TAG, "getMilestoneListFromGpsInfo index:%d, MilestoneNum:%d ", index, camMilestone.milestoneNum);

                    // Reaching the expected count snaps the milestone to the record's total
                    // distance and end time. The list then ends right after this milestone is
                    // added, so the last split matches the record even when points run past it.
                    if (camMilestone.milestoneNum >= mnMilestoneofTsim) {
                        camMilestone.distanceFromStart = tsim.totalDistance;
                        camMilestone.timeStamp = tsim.endTime;
                        bHitLastCam = true;
                    }

                    // The final point rounds its number up when it lies more than 1 past a whole
                    // unit: 5300 % 1000 = 300 gives 6, while 5001 keeps 5.
                    if (index == camList.size() - 1) {
                        if (ClingCommonUtil.isImperialUnit()) {
                            if ((int) realdistance % 1609 > 1) {
                                camMilestone.milestoneNum = (int) (realdistance / 1609.0F) + 1;
                            }
                        } else if ((int) realdistance % 1000 > 1) {
                            camMilestone.milestoneNum = (int) (realdistance / 1000.0F) + 1;
                        }
                    }

                    // Any later milestone still numbered 0 takes the number it was waiting for.
                    if (index > 0 && camMilestone.milestoneNum == 0) {
                        camMilestone.milestoneNum = nInitialMilestone;
                    }

                    if (milestonePrevious != null) {
                        camMilestone.distance = realdistance - milestonePrevious.distanceFromStart;
                        camMilestone.duration = cam.timeStamp - milestonePrevious.timeStamp;
                        if (bHitLastCam) {
                            camMilestone.distance = tsim.totalDistance - milestonePrevious.distanceFromStart;
                            camMilestone.duration = tsim.endTime - milestonePrevious.timeStamp;
                        }
                        // Split pace is duration × 1000 / distance; 310 s over 1005 gives 308.
                        // Values of 6 or less copy the previous split's pace, values above 2400
                        // are capped, and splits of 0.1 or less keep pace 0.
                        if (camMilestone.distance > 0.1) {
                            camMilestone.pace = (long) (camMilestone.duration * 1000L / camMilestone.distance);
                            if (camMilestone.pace <= 6L) {
                                camMilestone.pace = milestonePrevious.pace;
                            }
                            if (camMilestone.pace > 2400L) {
                                camMilestone.pace = 2400L;
                            }
                        }
                        // Deltas start only once two milestones are already stored, so the first
                        // split after the start has none. A previous pace of 300 and a current
                        // pace of 360 give deltaPace 60 and deltaSpeed 10 − 12 = −2.
                        if (milestones != null && milestones.size() > 1) {
                            camMilestone.deltaPace = camMilestone.pace - milestonePrevious.pace;
                            if (camMilestone.pace > 0L && milestonePrevious.pace > 0L) {
                                camMilestone.deltaSpeed = 3600.0 / camMilestone.pace - 3600.0 / milestonePrevious.pace;
                            }
                        }
                    }

                    // The next threshold follows the number just stored. One point jumping past
                    // two units, from 1990 to 3050, gives milestone 3, and the next threshold
                    // becomes 4000.
                    nInitialMilestone = camMilestone.milestoneNum + 1;
                    if (milestones == null) {
                        milestones = new ArrayList<>();
                    }
                    LogUtil.logInfo(TAG, "MilestoneNum: %d mile: %.6f, %.6f, time:%d", camMilestone.milestoneNum,
                            camMilestone.lat, camMilestone.lng, camMilestone.timeStamp);
                    milestones.add(camMilestone);
                    if (bHitLastCam) {
                        return milestones;
                    }
                    milestonePrevious = camMilestone;
                }
            }
        }
        return milestones;
    }

    /**
     * Returns the milestone with the largest pace (max true) or the smallest positive pace, or
     * null for a null or empty list. The search is seeded with the last element, scans from index
     * 1, and only positive paces can replace the seed: paces 0, 300, 360, 330 give 360 for max and
     * 300 for min.
     */
    private AddressModel findExtremeMilestone(ArrayList<AddressModel> allst, boolean max) {
        if (allst != null && allst.size() > 0) {
            AddressModel keyCam = allst.get(allst.size() - 1);
            long keyValue = keyCam.pace;
            if (allst.size() > 1) {
                for (int i = 1; i < allst.size(); i++) {
                    AddressModel currCam = allst.get(i);
                    long currValue = currCam.pace;
                    if (currValue > 0L && (max ? currValue > keyValue : currValue < keyValue)) {
                        keyCam = currCam;
                        keyValue = currValue;
                    }
                }
            }
            return keyCam;
        }
        return null;
    }

    // swim laps as milestones
    private ArrayList<AddressModel> buildMilestonesFromDb() {
        // Reads the trail's stored upstream records and makes one milestone per record, after a
        // start milestone numbered 0 at beginTime. Returns an empty list, not null, when there are
        // no records.
        ArrayList<AddressModel> milestones = new ArrayList<>();
        ArrayList arrayList = GpsDataDao.getInstance().queryUpstreamDataByLocalId(DatabaseHelper.getInstance().getWritableDatabase(), beginTime);
        if (arrayList != null && arrayList.size() > 0) {
            AddressModel milestonePrevious = new AddressModel();
            milestonePrevious.milestoneNum = 0;
            milestonePrevious.pace = 0L;
            milestonePrevious.timeStamp = beginTime;
            milestonePrevious.deltaPace = 0L;
            milestonePrevious.deltaSpeed = 0.0;
            milestones.add(milestonePrevious);
            for (int i = 0; i < arrayList.size(); i++) {
                PERIPHERAL_GOGPS_UPSTREAMDATA info = (PERIPHERAL_GOGPS_UPSTREAMDATA) arrayList.get(i);
                AddressModel camMilestone = new AddressModel();
                camMilestone.milestoneNum = info.swimlapindex;
                camMilestone.pace = info.swimavgpaceonelap;
                // A lap ends at the record's timestamp, which is in milliseconds and so divided by
                // 1000, plus the lap time. The last lap is pinned to endTime instead.
                camMilestone.timeStamp = info.timestamp / 1000L + info.swimtimeonelap;
                if (i == arrayList.size() - 1) {
                    camMilestone.timeStamp = endTime;
                }
                // The first lap has no delta; each later lap compares its pace and 3600 / pace
                // with the lap before it.
                if (i == 0) {
                    camMilestone.deltaPace = 0L;
                    camMilestone.deltaSpeed = 0.0;
                } else {
                    camMilestone.deltaPace = camMilestone.pace - milestonePrevious.pace;
                    if (camMilestone.pace > 0L && milestonePrevious.pace > 0L) {
                        camMilestone.deltaSpeed = 3600.0 / camMilestone.pace - 3600.0 / milestonePrevious.pace;
                    }
                }
                milestones.add(camMilestone);
                milestonePrevious = camMilestone;
            }
        }
        return milestones;
    }

    /**
     * When the camera permission is missing, asks for it with request code 0, which
     * onRequestPermissionsResult matches before opening the share screen. When the permission is
     * already granted, the share screen opens at once.
     */
    private void checkCameraPermission() {
        if (!PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
            PermissionUtil.requestPermission(this, "android.permission.CAMERA", 0);
        } else {
            openShareActivity();
        }
    }

    /**
     * Starts the outdoor or indoor share screen, as chosen by ClingCommonUtil.isOutdoorTrail,
     * passing the GPS id, start time, calories and average heart rate. Only the outdoor screen
     * also gets the base class's city name.
     */
    private void openShareActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("gpsid", gpsId);
        bundle.putLong("starttime", beginTime);
        bundle.putInt("cal", (int) calories);
        bundle.putInt("avghr", avgHeartRate);
        Class shareActivityClass;
        if (ClingCommonUtil.isOutdoorTrail(trailType)) {
            bundle.putString("Loc", cityName);
            shareActivityClass = SportDetailShareClingNewOutdoorActivity.class;
        } else {
            shareActivityClass = SportDetailShareClingNewIndoorActivity.class;
        }
        openActivityWithBundle(shareActivityClass, bundle);
    }

    /**
     * Reads the "data" object of a GPS map from the map cache or a download. For another user,
     * heart rate, steps and active minutes are always overwritten; for the own user, only while
     * they are not positive. Each "gps" entry is appended as a TrackRecord to gpsInfoList, which
     * is created if null and not cleared here.
     */
    private void parseGpsMap(Map map) {
        if (map != null) {
            LogUtil.logInfo(TAG, "mapgps is " + map.toString());
            Map data = DisplayUtils.getMap(map, "data");
            if (!ClingCommonUtil.isSelfUser(userId) || mnHeartrate <= 0) {
                mnHeartrate = DisplayUtils.getInt(data, "avghr");
            }
            if (!ClingCommonUtil.isSelfUser(userId) || mnTotalSteps <= 0) {
                mnTotalSteps = DisplayUtils.getInt(data, "totalstep");
            }
            if (!ClingCommonUtil.isSelfUser(userId) || mlActiveMinutes <= 0L) {
                mlActiveMinutes = DisplayUtils.getLong(data, "activeminutes");
            }
            ArrayList gpsList = DisplayUtils.getList(data, "gps");
            if (gpsList != null && gpsList.size() > 0) {
                LogUtil.logInfo(TAG, "arrGPS.size() is " + gpsList.size());
                for (Map gpsMap : (ArrayList<Map>) gpsList) {
                    TrackRecord record = new TrackRecord(gpsMap);
                    if (gpsInfoList == null) {
                        gpsInfoList = new ArrayList<>();
                    }
                    gpsInfoList.add(record);
                }
            }
        }
    }

    /**
     * Plots altitude against secondindex and shows the climb range as the highest minus the lowest
     * altitude. An empty list leaves the texts and the chart data untouched.
     */
    private void setAltitudeChart(ArrayList allst) {
        LogUtil.logInfo(TAG, "setCloudAltidude is in");
        TextView altidudeText = (TextView) findViewById(2131303481);
        LineChart cloudaltitudeChart = (LineChart) findViewById(2131299169);

        ArrayList<Entry> values = new ArrayList<>();
        if (allst != null && allst.size() > 0) {
            int high = 0;
            int low = 0;
            boolean bInitialHL = false;
            for (int i = 0; i < allst.size(); i++) {
                PERIPHERAL_GOGPS_UPSTREAMDATA iinfopoint = (PERIPHERAL_GOGPS_UPSTREAMDATA) allst.get(i);
                int x = iinfopoint.secondindex;
                // High and low are seeded from the first positive altitude, so leading zero
                // readings are not counted, but any later reading can still lower the low value.
                // Readings of 0, 120, 135, 118 give 135 − 118 = 17.
                if (iinfopoint.altitude > 0.0 && !bInitialHL) {
                    high = (int) iinfopoint.altitude;
                    low = (int) iinfopoint.altitude;
                    bInitialHL = true;
                }
                values.add(new Entry(x, (int) iinfopoint.altitude, iinfopoint));
                if (iinfopoint.altitude > high) {
                    high = (int) iinfopoint.altitude;
                }
                if (iinfopoint.altitude < low) {
                    low = (int) iinfopoint.altitude;
                }
            }
            altidudeText.setText(String.valueOf(high - low));
        }

        cloudaltitudeChart.getLegend().setEnabled(false);
        cloudaltitudeChart.setDrawGridBackground(false);
        cloudaltitudeChart.getDescription().setEnabled(false);
        cloudaltitudeChart.setTouchEnabled(false);
        cloudaltitudeChart.setDragEnabled(false);
        cloudaltitudeChart.setScaleEnabled(false);
        cloudaltitudeChart.setPinchZoom(false);

        if (values.size() > 0) {
            setChartData(values, cloudaltitudeChart, 2);
            cloudaltitudeChart.animateX(2500);

            XAxis xAxis = cloudaltitudeChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setLabelCount(5, true);
            xAxis.setAxisMinimum(0.0F);
            xAxis.setAxisMaximum(values.get(values.size() - 1).getX());
            xAxis.setTextSize(7.0F);
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setAxisLineWidth(1.0F);
            xAxis.setAxisLineColor(getResources().getColor(2131099737));

            final float valueXmax = values.get(values.size() - 1).getX();
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float v, AxisBase axis) {
                    LogUtil.logInfo(TAG, "xAxis v is " + (long) v);
                    String valueX = String.valueOf((int) v / 60);
                    return v == valueXmax ? valueX + "\u5206\u949f" : valueX;
                }
            });

            cloudaltitudeChart.getAxisRight().setEnabled(false);

            YAxis yAxisLeft = cloudaltitudeChart.getAxisLeft();
            yAxisLeft.setLabelCount(4, true);
            yAxisLeft.setTextSize(7.0F);
            yAxisLeft.setDrawAxisLine(true);
            yAxisLeft.setDrawGridLines(true);
            yAxisLeft.setAxisMinimum(0.0F);
            yAxisLeft.enableGridDashedLine(5.0F, 4.0F, 0.0F);
            yAxisLeft.setGridColor(getResources().getColor(2131099737));

            cloudaltitudeChart.invalidate();
        }
    }

    /**
     * Fills the cloud-style header and summary grid from a record on the UI thread. The grid is
     * emptied first, so repeated calls rebuild it rather than adding cells. Which item indices go
     * into which cells depends on the record's trail type.
     */
    private void updateCloudDataSum(final SportRecord sportsRecord) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView weathervane = (ImageView) findViewById(2131298680);
                TextView starttimetext = (TextView) findViewById(2131303429);
                TextView captiontext = (TextView) findViewById(2131303482);
                TextView recordtext = (TextView) findViewById(2131303441);
                RoundedImageView imageView = (RoundedImageView) findViewById(2131298677);
                TextView scoreText = (TextView) findViewById(2131303430);

                MemberProfile memberProfile = DeviceState.getInstance().getSharedHelper();
                String strnickname = memberProfile.nickname;
                String photo = memberProfile.avatar;
                // The avatar is loaded only for a non-empty string that passes the substring
                // check.
                if (photo != null && photo.length() > 0 && !photo.contains("avatars.example")) {
                    loadImageCached(imageView, memberProfile.avatar, responseListener, true, true);
                }

                weathervane.setImageResource(ClingCommonUtil.getIconByIndexZ(sportsRecord.weatherType));
                if (sportsRecord.points > 0) {
                    scoreText.setText(String.format(getResources().getString(2131822892), Integer.valueOf(sportsRecord.points)));
                }
                starttimetext.setText(DateUtils.formatDateMinutes(sportsRecord.startTime));

                String trailTitle = getResources().getString(ClingCommonUtil.getTrailTitleRes(sportsRecord.trailType));
                recordtext.setText(String.format(getResources().getString(2131822893), Integer.valueOf(sportsRecord.number), trailTitle));
                captiontext.setText(strnickname);

                View imagelayout = (RelativeLayout) findViewById(2131300357);
                TextView summedText = (TextView) findViewById(2131303433);
                TextView summeddesText = (TextView) findViewById(2131303431);

                // Returning true consumes every touch on this layout, so touches do not reach the
                // views behind it.
                imagelayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent e) {
                        return true;
                    }
                });
                // Distance is shown in kilometres with two decimals, so 5234 gives "5.23"; the
                // listed types show whole calories instead.
                summedText.setText(String.format("%.2f", Float.valueOf(sportsRecord.totalDistance / 1000.0F)));
                int type = sportsRecord.trailType;
                if (type == 9014 || type == 9015 || type == 9017 || type == 10014 || type == 10015 || type == 10017
                        || type == 11014 || type == 11015 || type == 11017) {
                    summedText.setText(String.format("%.0f", Float.valueOf(sportsRecord.totalCalories)));
                    summeddesText.setText(getResources().getString(2131824141));
                }

                cloudGrid.removeAllViews();
                type = sportsRecord.trailType;
                // These types get six cells holding items 0 to 5.
                if (type == 9006 || type == 9007 || type == 10006 || type == 10007 || type == 11006 || type == 11007) {
                    cloudGrid.setColumnCount(3);
                    cloudGrid.setRowCount(2);
                    addCloudDataItem(0, 0, sportsRecord, 0);
                    addCloudDataItem(0, 1, sportsRecord, 1);
                    addCloudDataItem(0, 2, sportsRecord, 2);
                    addCloudDataItem(1, 0, sportsRecord, 3);
                    addCloudDataItem(1, 1, sportsRecord, 4);
                    addCloudDataItem(1, 2, sportsRecord, 5);
                } else if (type == 9008 || type == 9009 || type == 9010 || type == 9011 || type == 9012
                        || type == 10008 || type == 10009 || type == 10010 || type == 10011 || type == 10012
                        || type == 11008 || type == 11009 || type == 11010 || type == 11011 || type == 11012) {
                    cloudGrid.setColumnCount(3);
                    cloudGrid.setRowCount(2);
                    addCloudDataItem(0, 0, sportsRecord, 0);
                    addCloudDataItem(0, 1, sportsRecord, 1);
                    addCloudDataItem(0, 2, sportsRecord, 2);
                    addCloudDataItem(1, 0, sportsRecord, 4);
                    addCloudDataItem(1, 1, sportsRecord, 5);
                } else if (type == 9016 || type == 10016 || type == 11016) {
                    cloudGrid.setColumnCount(3);
                    cloudGrid.setRowCount(2);
                    addCloudDataItem(0, 0, sportsRecord, 0);
                    addCloudDataItem(0, 1, sportsRecord, 1);
                    addCloudDataItem(0, 2, sportsRecord, 2);
                    addCloudDataItem(1, 0, sportsRecord, 3);
                    addCloudDataItem(1, 1, sportsRecord, 9);
                    addCloudDataItem(1, 2, sportsRecord, 10);
                } else if (type == 9014 || type == 9015 || type == 9017 || type == 10014 || type == 10015
                        || type == 10017 || type == 11014 || type == 11015 || type == 11017) {
                    cloudGrid.setColumnCount(3);
                    cloudGrid.setRowCount(1);
                    addCloudDataItem(0, 0, sportsRecord, 0);
                    addCloudDataItem(0, 1, sportsRecord, 1);
                    addCloudDataItem(0, 2, sportsRecord, 6);
                } else {
                    cloudGrid.setColumnCount(3);
                    cloudGrid.setRowCount(3);
                    addCloudDataItem(0, 0, sportsRecord, 0);
                    addCloudDataItem(0, 1, sportsRecord, 1);
                    addCloudDataItem(0, 2, sportsRecord, 2);
                    addCloudDataItem(1, 0, sportsRecord, 3);
                    addCloudDataItem(1, 1, sportsRecord, 4);
                    addCloudDataItem(1, 2, sportsRecord, 5);
                    addCloudDataItem(2, 0, sportsRecord, 6);
                    addCloudDataItem(2, 1, sportsRecord, 7);
                    addCloudDataItem(2, 2, sportsRecord, 8);
                }
                LogUtil.logInfo(TAG, "finish setCloudDataSum");
            }
        });
    }

    /**
     * Shows how long the last, partial split took, under several conditions: the list holds more
     * than one milestone, the type is not 9016, 10016 or 11016, the last milestone's distance is
     * below its number × 1000, and the last row is visible (all rows shown, or 11 or fewer). A
     * last milestone at 5300 numbered 6 qualifies, since 5300 < 6000. Otherwise the hint is
     * hidden.
     */
    private void updateLapHint(ArrayList<AddressModel> arr) {
        TextView lapCountValue = (TextView) findViewById(2131303464);
        if (trailType != 9016 && trailType != 10016 && trailType != 11016 && arr != null && arr.size() > 1) {
            AddressModel lastcam = arr.get(arr.size() - 1);
            if ((int) lastcam.distanceFromStart < lastcam.milestoneNum * 1000 && (showAllLaps || arr.size() <= 11)) {
                lapCountValue.setVisibility(View.VISIBLE);
                String strTimeRemaining = TimeFormat.formatSignedCountdown(lastcam.duration);
                lapCountValue.setText(String.format(getResources().getString(2131822891), strTimeRemaining));
                return;
            }
        }
        lapCountValue.setVisibility(View.GONE);
    }

    /**
     * Writes the minimum, maximum and average pace as minutes and seconds.
     */
    private void updatePaceTexts(int trailType, long minPace, long maxPace, long avgPace) {
        TextView minPaceTV = (TextView) findViewById(2131303466);
        TextView maxPaceTV = (TextView) findViewById(2131303468);
        TextView avgPaceTV = (TextView) findViewById(2131303465);
        minPaceTV.setText(TimeFormat.formatMinutesSeconds(minPace));
        maxPaceTV.setText(TimeFormat.formatMinutesSeconds(maxPace));
        avgPaceTV.setText(TimeFormat.formatMinutesSeconds(avgPace));
    }

    /**
     * Computes average, minimum and maximum milestone pace and shows them. The record's pace is
     * used as the average only when it lies strictly between the minimum and maximum. With
     * milestones from 300 to 360 averaging 330, a record pace of 340 shows 340 and one of 380
     * shows 330. A record with zero total distance shows zeros.
     */
    private void updatePaceSummary(ArrayList<AddressModel> arrayList, SportRecord tsim) {
        if (tsim != null && arrayList != null && arrayList.size() > 0) {
            long avgPace = averagePace(tsim, arrayList);
            long minPace = extremePace(tsim, arrayList, true);
            long maxPace = extremePace(tsim, arrayList, false);
            LogUtil.logInfo(TAG, "min:%d,max:%d,avg:%d,tsim.pace:%f", maxPace, minPace, avgPace, tsim.pace);
            if (tsim.totalDistance == 0.0F) {
                updatePaceTexts(trailType, 0L, 0L, 0L);
            } else {
                float tsimPace = tsim.pace;
                long pace = tsimPace > minPace && tsimPace < maxPace ? (long) tsimPace : avgPace;
                updatePaceTexts(trailType, minPace, maxPace, pace);
                if (avgPaceItem != null) {
                    avgPaceItem.setAvgPaceV2(pace);
                }
            }
        }
    }

    /**
     * Loads the record on the UI thread and refreshes titles, pace summary, milestone rows, lap
     * hint and adapter in that order. refreshTrackAdapter must come after updateMilestoneList,
     * because it hands the rows and pace range that method just filled to the list view.
     */
    private void updateOnUi(final ArrayList<AddressModel> milestones) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SportRecord tsim = TrailRecordDao.loadTrailRecordWithStats(beginTime, 0);
                updateTitles(tsim != null ? tsim.trailType : trailType);
                updatePaceSummary(milestones, tsim);
                updateMilestoneList(milestones);
                updateLapHint(milestones);
                refreshTrackAdapter();
            }
        });
    }

    private void updateTitles(int natureType) {
        TextView topTitlePace = (TextView) findViewById(2131303472);
        TextView signTitlePace = (TextView) findViewById(2131303471);
        topTitlePace.setText(getString(2131822521));
        signTitlePace.setText(String.format("%s(%s)", getString(2131822521), getString(2131824172)));
    }

    /**
     * Draws step frequency from the trail's stored minute rows and asks the server for the range
     * when rows are missing. A 1800 s trail expects 1800 / 60 = 30 rows, so 25 stored rows trigger
     * a request; the chart is still drawn from what is stored.
     */
    private void loadStepFreqData() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        LogUtil.logInfo(TAG, "stepfreq minudata begin:%d,end:%d", beginTime, endTime);
        ArrayList minute = db.getMinuteDataBetween(beginTime, endTime);
        if (minute == null || minute.size() < (endTime - beginTime) / 60L) {
            LogUtil.logInfo(TAG, "kiran checkpoint 03");
            if (networkRequester != null) {
                LogUtil.logInfo(TAG, "kiran checkpoint 04");
                networkRequester.requestMinuteDataRange(beginTime, endTime, responseListener);
            }
        }
        updateStepFreqFromList(minute);
    }

    /**
     * Builds step or stroke frequency entries from upstream records and hands them to
     * updateStepFreqChartV2; at least two records are needed. Types 9013, 10013 and 11013 use step
     * counts over time, 9016, 10016 and 11016 use per-lap stroke frequency, and other types add no
     * entries.
     */
    private void setStepFreqModuleByGPSinfo(SportRecord tsim, ArrayList arrayList) {
        if (arrayList != null && arrayList.size() == 1) {
            LogUtil.logInfo(TAG, "setCloudStepFreqModuleByGPSinfo info size==1 info is "
                    + ((PERIPHERAL_GOGPS_UPSTREAMDATA) arrayList.get(0)).toString());
        }
        if (arrayList != null && arrayList.size() > 1) {
            ArrayList<Entry> values = new ArrayList<>();
            long firsttime = ((PERIPHERAL_GOGPS_UPSTREAMDATA) arrayList.get(0)).timestamp / 1000L;
            long lasttime = firsttime;
            int stepfreqMax = 0;
            int aveFreq = 0;
            int preSteps = 0;
            int minutePoint = 0;
            for (int i = 0; i < arrayList.size(); i++) {
                PERIPHERAL_GOGPS_UPSTREAMDATA iinfopoint = (PERIPHERAL_GOGPS_UPSTREAMDATA) arrayList.get(i);
                if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                    if (trailType == 9013 || trailType == 10013 || trailType == 11013) {
                        int xAxis = (int) (iinfopoint.timestamp / 1000L - firsttime);
                        // A record is sampled when its offset reaches the next whole-minute mark,
                        // or when it is the last record. minutePoint then moves to the minute
                        // after that offset, so at most one sample is taken per minute.
                        if (xAxis >= minutePoint * 60 || i == arrayList.size() - 1) {
                            minutePoint = xAxis / 60 + 1;
                            int recentSteps = iinfopoint.steps;
                            int steps60sec;
                            if (i == 0) {
                                steps60sec = 0;
                            } else {
                                // Steps per minute since the previous sample: 130 more steps over
                                // 62 s give 130 × 60 / 62 = 125. The first record counts as 0.
                                steps60sec = (recentSteps - preSteps) * 60 / (int) (iinfopoint.timestamp / 1000L - lasttime);
                            }
                            if (steps60sec > stepfreqMax) {
                                stepfreqMax = steps60sec;
                            }
                            lasttime = iinfopoint.timestamp / 1000L;
                            Entry pointEntry = new Entry(xAxis, steps60sec, iinfopoint);
                            LogUtil.logInfo(TAG, "INDOORWALK x:%s,y:%d", TimeFormat.formatDuration(xAxis), steps60sec);
                            values.add(pointEntry);
                            if (i != arrayList.size() - 1) {
                                values.add(new Entry(xAxis + 30, steps60sec, iinfopoint));
                            }
                            if (i == arrayList.size() - 1) {
                                int sWalkSteps = iinfopoint.steps;
                                LogUtil.logInfo(TAG, "indoor steptotal is " + sWalkSteps);
                                // The average uses the last record's cumulative steps over the
                                // whole span: 3000 steps in 1500 s give 120.
                                aveFreq = sWalkSteps * 60 / (int) (iinfopoint.timestamp / 1000L - firsttime);
                            }
                            preSteps = recentSteps;
                        }
                    }
                } else {
                    // The lap index goes on x and the lap's average stroke frequency on y; the
                    // shown average is the record's stored value.
                    int lapIndex = iinfopoint.swimlapindex;
                    LogUtil.logInfo(TAG, "kiran swim freq data x:" + lapIndex);
                    int strokeFreq = iinfopoint.swimavgstrokefreqonelap;
                    if (strokeFreq > stepfreqMax) {
                        stepfreqMax = strokeFreq;
                    }
                    values.add(new Entry(lapIndex, strokeFreq, iinfopoint));
                    aveFreq = tsim.swimAvgStrokeFreq;
                }
            }
            updateStepFreqChartV2(stepfreqMax, aveFreq, values);
        }
    }

    /**
     * Finds the busiest minute and the average over minutes that have any steps, then draws all
     * rows. Minutes of 100, 120, 0 and 140 give a max of 140 and an average of 360 / 3 = 120; the
     * zero minute is plotted but not averaged. A null or empty list draws nothing.
     */
    private void updateStepFreqFromList(ArrayList arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            int sf = 0;
            int realcount = 0;
            int totalsteps = 0;
            int maxsf = 0;
            for (MinuteData minute : (ArrayList<MinuteData>) arrayList) {
                int steps = minute.walkSteps;
                int rsteps = minute.runSteps;
                if (steps + rsteps > 0) {
                    totalsteps += steps + rsteps;
                    realcount++;
                    if (steps + rsteps > maxsf) {
                        maxsf = steps + rsteps;
                    }
                }
            }
            updateStepFreqChart(maxsf, realcount > 0 ? totalsteps / realcount : sf, arrayList);
        }
    }

    /**
     * Adds one summary cell at the given row and column, spanning one cell and centred, then binds
     * it to the record with the item index. The cell for index 3 is kept as avgPaceItem.
     */
    private void addCloudDataItem(int row, int column, SportRecord summary, int itemIndex) {
        CloudDataSumItemView cloudItem = new CloudDataSumItemView(this, null);
        GridLayout.Spec rowSpec = GridLayout.spec(row, 1, GridLayout.UNDEFINED);
        GridLayout.Spec columnSpec = GridLayout.spec(column, 1, GridLayout.UNDEFINED);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, columnSpec);
        params.setGravity(Gravity.CENTER);
        cloudGrid.addView(cloudItem, params);
        cloudItem.bindItem(summary, itemIndex);
        if (itemIndex == 3) {
            avgPaceItem = cloudItem;
        }
    }

    /**
     * Plots heart rate over time and shows the maximum reading and the given average. Everything
     * sits inside a try block, so an exception is printed and the remaining steps are skipped.
     */
    private void setHeartRateChart(ArrayList information, int sumHtRate) {
        try {
            TextView rateText = (TextView) findViewById(2131303443);
            TextView maxHeartRateText = (TextView) findViewById(2131303446);
            rateText.setText(String.valueOf(sumHtRate));
            LogUtil.logInfo(TAG, "setHrView is in");

            ArrayList<Entry> values = new ArrayList<>();
            short maxHeartRate = 0;
            if (information != null && information.size() > 0) {
                long firsttime = ((PERIPHERAL_GOGPS_UPSTREAMDATA) information.get(0)).timestamp / 1000L;
                long lasttime = ((PERIPHERAL_GOGPS_UPSTREAMDATA) information.get(information.size() - 1)).timestamp / 1000L;
                LogUtil.logInfo(TAG, "Lcharthr firsttime " + firsttime);
                LogUtil.logInfo(TAG, "Lcharthr lasttime " + lasttime);

                Entry lastEntry = null;
                for (int i = 0; i < information.size(); i++) {
                    PERIPHERAL_GOGPS_UPSTREAMDATA iinfopoint = (PERIPHERAL_GOGPS_UPSTREAMDATA) information.get(i);
                    // x is the record's secondindex. The 9016, 10016 and 11016 types build their
                    // list from minute rows, so they use seconds since the first timestamp
                    // instead.
                    int x = iinfopoint.secondindex;
                    if (trailType == 9016 || trailType == 10016 || trailType == 11016) {
                        x = (int) (iinfopoint.timestamp / 1000L - firsttime);
                    }
                    LogUtil.logInfo(TAG, "Lcharthr timestamp:%d, x:%d ", iinfopoint.timestamp, x);
                    Entry pointentry = new Entry(x, iinfopoint.heartrate, iinfopoint);
                    values.add(pointentry);
                    if (iinfopoint.heartrate > maxHeartRate) {
                        maxHeartRate = iinfopoint.heartrate;
                    }
                    if (i == information.size() - 1) {
                        lastEntry = pointentry;
                    }
                }

                // pad the chart up to the next full minute
                long lTimestamp = ((PERIPHERAL_GOGPS_UPSTREAMDATA) information.get(information.size() - 1)).secondindex;
                // When the last secondindex is not on a whole minute, one entry per second repeats
                // the last reading up to the next minute. A last secondindex of 1845 gives 1860 −
                // 1845 = 15 extra entries, at x + 1 to x + 15.
                if (trailType != 9016 && trailType != 10016 && trailType != 11016 && lTimestamp % 60L > 0L) {
                    long compensateGap = lTimestamp / 60L * 60L + 60L - lTimestamp;
                    LogUtil.logInfo(TAG, "hr timeSpan:%d,timeConpensate:%d", lTimestamp, compensateGap);
                    for (int index = 1; index <= compensateGap; index++) {
                        float x = lastEntry.getX() + index;
                        Entry pointEntry = new Entry(x, lastEntry.getY(), lastEntry.getData());
                        LogUtil.logInfo(TAG, "hr  timeConpensate X:%f", x);
                        values.add(pointEntry);
                    }
                }
            }

            maxHeartRateText.setText(String.valueOf(maxHeartRate));

            heartRateChart.getLegend().setEnabled(false);
            heartRateChart.setDrawGridBackground(false);
            heartRateChart.getDescription().setEnabled(false);
            heartRateChart.setTouchEnabled(false);
            heartRateChart.setDragEnabled(false);
            heartRateChart.setScaleEnabled(false);
            heartRateChart.setPinchZoom(false);

            if (values.size() > 0) {
                setChartData(values, heartRateChart, 0);
                heartRateChart.animateX(2500);

                XAxis xAxis = heartRateChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                xAxis.setLabelCount(5, true);
                xAxis.setAxisMinimum(0.0F);
                xAxis.setAxisMaximum(values.get(values.size() - 1).getX());
                xAxis.setTextSize(7.0F);
                xAxis.setAvoidFirstLastClipping(true);
                xAxis.setAxisLineWidth(1.0F);
                xAxis.setAxisLineColor(getResources().getColor(2131099737));

                final float valueXmax = values.get(values.size() - 1).getX();
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float v, AxisBase axis) {
                        LogUtil.logInfo(TAG, "xAxis v is " + (long) v);
                        String valueX = String.valueOf((int) v / 60);
                        return v == valueXmax ? valueX + "\u5206\u949f" : valueX;
                    }
                });

                heartRateChart.getAxisRight().setEnabled(false);

                YAxis yAxisLeft = heartRateChart.getAxisLeft();
                yAxisLeft.setLabelCount(4, true);
                yAxisLeft.setTextSize(7.0F);
                yAxisLeft.setDrawAxisLine(true);
                yAxisLeft.setDrawGridLines(true);
                yAxisLeft.setAxisMinimum(0.0F);
                yAxisLeft.enableGridDashedLine(5.0F, 4.0F, 0.0F);
                yAxisLeft.setGridColor(getResources().getColor(2131099737));

                heartRateChart.invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts the entries by x in place and puts them on the chart. A chart that already has a data
     * set keeps its styling and only gets the new values, so repeated loads replace rather than
     * add lines. The first call creates a filled line set coloured by type 0, 1 or 2; other type
     * values keep the default colour and get no fill drawable. Exceptions are printed.
     */
    private void setChartData(ArrayList categories, LineChart chart, int type) {
        LogUtil.logInfo(TAG, "list: " + categories + ", type: " + type);
        Log.i(TAG, "list: " + categories + ", type: " + type);
        if (categories != null && categories.size() > 1) {
            Collections.sort(categories, xComparator);
        }
        if (categories != null) {
            LogUtil.logInfo(TAG, "list size: " + categories.size() + ", type: " + type);
            Log.i(TAG, "list size: " + categories.size() + ", type: " + type);
        }
        try {
            if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                ((LineDataSet) chart.getData().getDataSetByIndex(0)).setValues(categories);
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                LineDataSet set = new LineDataSet(categories, "");
                int color;
                if (type == 0) {
                    color = getResources().getColor(2131099735);
                    set.setColor(color);
                } else if (type == 1) {
                    color = getResources().getColor(2131099753);
                    set.setColor(color);
                } else if (type == 2) {
                    color = getResources().getColor(2131099728);
                    set.setColor(color);
                }
                set.setLineWidth(2.0F);
                set.setDrawCircles(false);
                set.setDrawValues(false);
                set.setValueTextSize(9.0F);
                set.setDrawFilled(true);
                Drawable drawable;
                if (type == 0) {
                    drawable = getResources().getDrawable(2131231201);
                    set.setFillDrawable(drawable);
                } else if (type == 1) {
                    drawable = getResources().getDrawable(2131231202);
                    set.setFillDrawable(drawable);
                } else if (type == 2) {
                    drawable = getResources().getDrawable(2131231200);
                    set.setFillDrawable(drawable);
                }
                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);
                chart.setData(new LineData(dataSets));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the cloud milestone rows and the pace range used by their bars. It is called on the
     * UI thread, by updateOnUi and by the show-more click, since it changes the show-more row's
     * visibility.
     */
    private void updateMilestoneList(ArrayList<AddressModel> arrlistAddress) {
        long firstcamtimestamp = 0L;
        if (arrlistAddress != null && arrlistAddress.size() > 1) {
            cloudPaceMax = 0L;
            cloudPaceMin = 0L;
            for (int i = 0; i < arrlistAddress.size(); i++) {
                AddressModel cam = arrlistAddress.get(i);
                // Only numbered milestones (above 0) count. Milestone 1 resets both bounds to its
                // own pace, and later milestones widen them.
                if (cam.milestoneNum > 0) {
                    if (cam.milestoneNum == 1) {
                        cloudPaceMin = cloudPaceMax = cam.pace;
                    }
                    if (cam.pace > cloudPaceMax) {
                        cloudPaceMax = cam.pace;
                    }
                    if (cam.pace < cloudPaceMin) {
                        cloudPaceMin = cam.pace;
                    }
                }
            }
        }

        // More than 11 milestones while collapsed shows the show-more row.
        if (arrlistAddress.size() > 11 && !showAllLaps) {
            showMoreLayout.setVisibility(View.VISIBLE);
        } else {
            showMoreLayout.setVisibility(View.GONE);
        }

        if (arrlistAddress.size() > 1) {
            LogUtil.logInfo(TAG, "kiran  arrmilestone.size is " + arrlistAddress.size());
            if (cloudItems == null) {
                cloudItems = new ArrayList<>();
            }
            cloudItems.clear();
            boolean bHitLastCam = false;
            // When collapsed, only indices 0 to 10 are read. Index 0 sets the time origin for the
            // elapsed times.
            for (int i = 0; i < arrlistAddress.size() && (showAllLaps || i <= 10); i++) {
                AddressModel cam = arrlistAddress.get(i);
                LogUtil.logInfo(TAG, "cam is " + cam.toString());
                if (i == 0) {
                    firstcamtimestamp = cam.timeStamp;
                }
                if (i == arrlistAddress.size() - 1) {
                    bHitLastCam = true;
                }
                LogUtil.logInfo(TAG, "bHitLastCam is " + bHitLastCam);
                if (cam.milestoneNum > 0) {
                    Map<String, Object> item = new HashMap<>();
                    item.put(cloudKeys[0], cam.milestoneNum);
                    // Elapsed time from the first milestone: a first milestone at 1000 and a row
                    // at 1310 give 310 s, formatted by formatSignedCountdown.
                    long totaltime = cam.timeStamp - firstcamtimestamp;
                    LogUtil.logInfo(TAG, "Totaltime is " + totaltime);
                    item.put(cloudKeys[1], TimeFormat.formatSignedCountdown(totaltime));
                    item.put(cloudKeys[2], cam.pace);
                    item.put(cloudKeys[3], cam.deltaPace);
                    item.put(cloudKeys[4], cam.deltaSpeed);
                    cloudItems.add(item);
                }
            }
            LogUtil.logInfo(TAG, "marrlistCloudAdapter size : " + cloudItems.size());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Creates the cloud list adapter on the first call that has rows and makes the list visible.
     * Later calls only notify the adapter, because updateMilestoneList refills the same cloudItems
     * list the adapter holds.
     */
    private void refreshTrackAdapter() {
        BaseAdapter adapter = cloudAdapter;
        if (adapter == null) {
            if (cloudItems != null && cloudItems.size() > 0) {
                if (cloudListView.getVisibility() != View.VISIBLE) {
                    cloudListView.setVisibility(View.VISIBLE);
                }
                cloudAdapter = new CloudMilestoneAdapter(this, cloudItems, 2131493515, cloudKeys, cloudViewIds);
                cloudListView.setAdapter(cloudAdapter);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initMapViews() {
        // Cloud style uses a different AMap view and no Google map view at all.
        googleMapView = (MapView) findViewById(2131299314);
        aMapView = (com.amap.api.maps.MapView) findViewById(2131299313);
        if (ClingCommonUtil.isCloudStyle()) {
            aMapView = (com.amap.api.maps.MapView) findViewById(2131299306);
            googleMapView = null;
        }
    }

    @Override
    protected void onTrackReady(ArrayList list) {
        try {
            LogUtil.logInfo(TAG, "onAmapTraceCorrectFinised() start");
            long startTime = System.currentTimeMillis() / 1000L;
            gpsInfoList = list;

            // drop wrong points and compute pace per point
            updateGpsInfoList(list);

            milestoneList = buildMilestones(gpsInfoList);
            if (trailType == 9016 || trailType == 10016 || trailType == 11016) {
                // swim has no gps points, laps come from the database
                milestoneList = buildMilestonesFromDb();
            }

            if (milestoneList != null && milestoneList.size() > 0) {
                LogUtil.logInfo(TAG, "kiran  marrlistMilestone.size is " + milestoneList.size());
                for (AddressModel cam : milestoneList) {
                    LogUtil.logInfo(TAG, "kiran ClingAddressModel.mnMilestoneNum in marrlistMilestone is " + cam.milestoneNum);
                    LogUtil.logInfo(TAG, "kiran ClingAddressModel.mlTimeStamp in marrlistMilestone is " + cam.timeStamp);
                    LogUtil.logInfo(TAG, "kiran ClingAddressModel.mfDis in marrlistMilestone is " + cam.distance);
                    LogUtil.logInfo(TAG, "kiran ClingAddressModel.mfDisFromStart in marrlistMilestone is " + cam.distanceFromStart);
                    LogUtil.logInfo(TAG, "kiran ClingAddressModel.mlDuration in marrlistMilestone is " + cam.duration);
                    LogUtil.logInfo(TAG, "kiran ClingAddressModel.mPace in marrlistMilestone is " + cam.pace);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onScreenshotTaken(Bitmap snapshot, int totalHeight) {
        ClingCommonUtil.saveBitmap(snapshot, Bitmap.CompressFormat.PNG, 90, ImageLoader.getCachePath("Cling_Map_Shoot.png"));
        ImageLoader.getCachePath("Cling_Map_Shoot.png");
        if (ClingCommonUtil.isShareEnabled()) {
            checkCameraPermission();
        }
    }

    @Override
    protected void startLocationUpdates() {
        LogUtil.logInfo(TAG, "TrailRecordPagerActivity onMapIsReady()");
        ClingLocationService service = locationService;
        if (service != null) {
            service.startAmapLocation();
        }
        if (ClingCommonUtil.useGoogleMap()) {
            try {
                googleMap.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            googleMap.setOnCameraChangeListener(cameraListener);
        } else {
            aMap.setMyLocationEnabled(false);
            aMap.setOnCameraChangeListener(cameraChangeListener);
        }
        addMapMask();
        loadTask.execute();
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(2131299331);
    }

    @Override
    protected void onNavText2Clicked() {
        if (ClingCommonUtil.isShareEnabled()) {
            if (ClingCommonUtil.isOutdoorTrail(trailType)) {
                showDefaultProgress();
                takeMapScreenshot();
                DeviceState.getInstance().setDeviceList(screenPoints);
                LogUtil.logInfo(TAG, "arrScreenPoint.size is " + screenPoints.size());
                dismissProgressAsync();
            } else {
                checkCameraPermission();
            }
        }
    }

    /**
     * Returns the record's calories. For the own user, it returns instead the stored minimum
     * calories of the range, when that minimum is positive and either the record value is below
     * 0.5 or the minimum is more than half of it. A record of 300 with a minimum of 200 gives 200
     * (ratio 0.67); with a minimum of 100 it stays 300.
     */
    float getMapCalories(SportRecord tsim) {
        LogUtil.logInfo(TAG, "getMapCalories tsim.mfCalories = " + tsim.totalCalories);
        float calories = tsim.totalCalories;
        if (ClingCommonUtil.isSelfUser(userId)) {
            float fMaxCalories = DatabaseHelper.getInstance().getMaxCalories(tsim.startTime, tsim.endTime);
            float fMinCalories = DatabaseHelper.getInstance().getMinCalories(tsim.startTime, tsim.endTime);
            LogUtil.logInfo(TAG, "getMapCalories fMaxCalories = " + fMaxCalories);
            LogUtil.logInfo(TAG, "getMapCalories fMinCalories = " + fMinCalories);
            if (fMinCalories > 0.0F && (calories < 0.5 || fMinCalories / calories > 0.5)) {
                calories = fMinCalories;
            }
        }
        return calories;
    }

    // empty on purpose: no screenshot is taken here
    @Override
    protected void onRefresh() {
    }

    /**
     * Hides all four panels, then shows the one for the tapped tab, highlights its label and greys
     * the others. The overview tab shows pageRoot and hides the pager; the track, details and pace
     * tabs select pager items 0, 1 and 2 and show the pager.
     */
    protected View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long t1 = System.currentTimeMillis() / 1000L;
            overviewPanel.setVisibility(View.GONE);
            trackPanel.setVisibility(View.GONE);
            detailsPanel.setVisibility(View.GONE);
            pacePanel.setVisibility(View.GONE);
            if (view.getId() == 2131300381) {
                pageRoot.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                tabOverviewText.setTextColor(getResources().getColor(2131100235));
                overviewPanel.setVisibility(View.VISIBLE);
                tabTrackText.setTextColor(getResources().getColor(2131099849));
                tabDetailsText.setTextColor(getResources().getColor(2131099849));
                tabPaceText.setTextColor(getResources().getColor(2131099849));
            } else if (view.getId() == 2131300379) {
                viewPager.setCurrentItem(trackPageIndex);
                tabOverviewText.setTextColor(getResources().getColor(2131099849));
                tabTrackText.setTextColor(getResources().getColor(2131100235));
                tabDetailsText.setTextColor(getResources().getColor(2131099849));
                tabPaceText.setTextColor(getResources().getColor(2131099849));
                trackPanel.setVisibility(View.VISIBLE);
                pageRoot.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
            } else if (view.getId() == 2131300380) {
                viewPager.setCurrentItem(detailsPageIndex);
                tabOverviewText.setTextColor(getResources().getColor(2131099849));
                tabTrackText.setTextColor(getResources().getColor(2131099849));
                tabDetailsText.setTextColor(getResources().getColor(2131100235));
                tabPaceText.setTextColor(getResources().getColor(2131099849));
                detailsPanel.setVisibility(View.VISIBLE);
                pageRoot.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
            } else if (view.getId() == 2131300382) {
                viewPager.setCurrentItem(pacePageIndex);
                tabOverviewText.setTextColor(getResources().getColor(2131099849));
                tabTrackText.setTextColor(getResources().getColor(2131099849));
                tabDetailsText.setTextColor(getResources().getColor(2131099849));
                tabPaceText.setTextColor(getResources().getColor(2131100235));
                pacePanel.setVisibility(View.VISIBLE);
                pageRoot.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
            }
            long t2 = System.currentTimeMillis() / 1000L;
        }
    };

    /**
     * Each zoom change re-runs updateMarkersByZoom with the current visibility choice. The AMap
     * listener below does the same and ignores the finish event.
     */
    private GoogleMap.OnCameraChangeListener cameraListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            float zoom = position.zoom;
            updateMarkersByZoom(markersVisible, zoom);
        }
    };

    private AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(com.amap.api.maps.model.CameraPosition position) {
            float zoom = position.zoom;
            updateMarkersByZoom(markersVisible, zoom);
        }

        @Override
        public void onCameraChangeFinish(com.amap.api.maps.model.CameraPosition position) {
        }
    };

    /**
     * Background load started by startLocationUpdates. doInBackground gathers the record and
     * points and may ask the server for more; onPostExecute then redraws on the UI thread.
     */
    AsyncTask loadTask = new AsyncTask() {
        @Override
        protected Void doInBackground(Object... params) {
            DatabaseHelper db = DatabaseHelper.getInstance();
            SportRecord tsim = TrailRecordDao.loadTrailRecordWithStats(beginTime, 0);
            if (tsim == null) {
                tsim = ImageCache.getInstance().sportRecord;
            }
            int minuteCount;
            if (tsim != null) {
                // The point-count threshold is a quarter of the trail's seconds, so a 1200 s trail
                // needs more than 300 stored points before the stored set counts as complete. It
                // never goes below 0.
                minuteCount = (int) (tsim.endTime - tsim.startTime) / 4;
            } else {
                minuteCount = 0;
            }
            if (minuteCount < 0) {
                minuteCount = 0;
            }

            if (tsim != null) {
                mnTotalSteps = tsim.totalSteps;
                mnHeartrate = tsim.avgHeartRate;
                mlActiveMinutes = tsim.activeMinutes;
            }

            // Another user's points come from the map cache, keyed by user and GPS id.
            if (!ClingCommonUtil.isSelfUser(userId)) {
                Map map = loadMapCache(userId, gpsId);
                parseGpsMap(map);
            }

            synchronized (adapterLock) {
                loadGpsInfo(beginTime);

                boolean hasGpsInfo = gpsInfoList != null && gpsInfoList.size() > 0;
                ArrayList infoList = null;
                if (hasGpsInfo && ClingCommonUtil.isSelfUser(userId)) {
                    // check gps info completed
                    infoList = (ArrayList) DisplayUtils.safeCast(db.getGpsPoints(beginTime));
                }

                // The server is asked for the GPS set when no points were found. For the own user
                // it is also asked when the database holds too few points or no steps were
                // recorded. The record's times and GPS id are used when a record exists.
                if (!hasGpsInfo || (ClingCommonUtil.isSelfUser(userId)
                        && (infoList == null || infoList.size() <= minuteCount || mnTotalSteps <= 0))) {
                    if (gpsInfoList == null) {
                        LogUtil.logInfo(TAG, "addr list is null");
                    } else {
                        LogUtil.logInfo(TAG, "addr list size=%d", gpsInfoList.size());
                    }
                    if (infoList == null) {
                        LogUtil.logInfo(TAG, "db list is null");
                    } else {
                        LogUtil.logInfo(TAG, "db list size=%d", infoList.size());
                    }
                    LogUtil.logInfo(TAG, "step=%d", mnTotalSteps);
                    if (networkRequester != null && tsim != null) {
                        networkRequester.requestGpsDataSet(tsim.startTime, tsim.endTime, tsim.gpsId, userId, responseListener);
                    } else if (networkRequester != null) {
                        // No record: the trail's own times and id from the intent are asked for.
                        networkRequester.requestGpsDataSet(beginTime, endTime, gpsId, userId, responseListener);
                    }
                }
            }
            return null;
        }

        // With points present, redraws the map, refreshes the pages and, in cloud style, refreshes
        // the pace views. With no points it does nothing.
        protected void onResult(Void v) {
            synchronized (adapterLock) {
                if (gpsInfoList != null && gpsInfoList.size() > 0) {
                    refreshAllViews();
                    // pageViews always holds the summary page once initPages has run, so this also
                    // requires at least one of the optional pages.
                    if (pageViews != null && pageViews.size() >= 2) {
                        if (summaryView != null) {
                            summaryView.refresh(beginTime);
                        }
                        if (trackListView != null) {
                            trackListView.loadTrackData(beginTime);
                        }
                        if (trendView != null) {
                            trendView.setTrailRange(trailType, beginTime, endTime);
                        }
                    }
                    if (ClingCommonUtil.isCloudStyle()) {
                        if (milestoneList != null) {
                            updateOnUi(milestoneList);
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((Void) o);
        }
    };

    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest serverRequest, Object response) {
            if (serverRequest != null && serverRequest.url != null) {
                LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", serverRequest.url);
                createImageView(serverRequest.url, response);
            }
        }

        @Override
        public void onNetworkFailed(ServerRequest serverRequest, Object response) {
            LogUtil.logInfo(TAG, "onNetworkFailed is in");
            // A failed data/gps/set request is only logged; other failures are not acted on.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                LogUtil.logInfo(TAG, "onNetworkFailed data/gps/set");
            }
        }

        @Override
        public void onResponse(ServerRequest sr, String result) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest sr, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap map) {
            // For a GPS download, points are parsed under adapterLock and then stored: for the own
            // user in the database, with the cached record's GPS id and start time when one
            // exists; for another user in the map cache. They are then reloaded through
            // loadGpsInfo and redrawn in a posted UI runnable. This "?access_token" check comes
            // before the plain "data/gps/get" prefix, so the later branch handles only other
            // gps/get URLs.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/get?access_token")) {
                if (map != null) {
                    synchronized (adapterLock) {
                        LogUtil.logInfo(TAG, "data/gps/get map is " + map.toString());
                        parseGpsMap(map);
                        if (gpsInfoList != null && gpsInfoList.size() > 0) {
                            final SportRecord cachedRecord = ImageCache.getInstance().sportRecord;
                            int cachedGpsId = cachedRecord != null ? cachedRecord.gpsId : gpsId;
                            long cachedStartTime = cachedRecord != null ? cachedRecord.startTime : beginTime;
                            DatabaseHelper.getInstance();
                            if (ClingCommonUtil.isSelfUser(userId)) {
                                GpsDataDao.getInstance().saveGpsInfoList(DatabaseHelper.getInstance().getWritableDatabase(),
                                        beginTime, cachedGpsId, cachedStartTime, (ArrayList) gpsInfoList);
                            } else {
                                saveMapCache(userId, gpsId, map);
                                if (gpsInfoList != null) {
                                    Collections.sort(gpsInfoList, new AddressModel.TimeComparator());
                                }
                            }
                            // For the own user this reloads the list from the database just
                            // written, so the drawing uses the stored copy.
                            loadGpsInfo(beginTime);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAllViews();
                                    if (pageViews != null && pageViews.size() >= 2) {
                                        if (summaryView != null) {
                                            summaryView.refresh(beginTime);
                                        }
                                        if (trackListView != null) {
                                            trackListView.loadTrackData(beginTime);
                                        }
                                        if (ClingCommonUtil.isCloudStyle()) {
                                            // In cloud style the charts, grid and zones are
                                            // rebuilt from the stored record and upstream data. An
                                            // empty SportRecord is used when neither the database
                                            // nor the cache has a record.
                                            SportRecord tsim = TrailRecordDao.loadTrailRecordWithStats(beginTime, 0);
                                            if (tsim == null) {
                                                tsim = ImageCache.getInstance().sportRecord != null
                                                        ? ImageCache.getInstance().sportRecord : new SportRecord();
                                            }
                                            ArrayList arrayList = GpsDataDao.getInstance().queryUpstreamDataByLocalId(
                                                    DatabaseHelper.getInstance().getWritableDatabase(), beginTime);
                                            int type = tsim.trailType;
                                            if (type == 9013 || type == 9016 || type == 10013 || type == 10016
                                                    || type == 11013 || type == 11016) {
                                                setStepFreqModuleByGPSinfo(tsim, arrayList);
                                            }
                                            updateCloudDataSum(tsim);
                                            if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                                                setHeartRateChart(arrayList, tsim.avgHeartRate);
                                                updateHeartRateZones(arrayList);
                                            } else {
                                                ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> allst = new ArrayList<>();
                                                // Minute rows are read from 59 s before the start to
                                                // 59 s after the end, so rows stamped just outside
                                                // the trail's edges are included. Each row becomes a
                                                // heart-rate sample with its timestamp in
                                                // milliseconds, matching the upstream records.
                                                ArrayList minuteArr = DatabaseHelper.getInstance()
                                                        .getMinuteDataBetween(beginTime - 59L, 59L + endTime);
                                                if (minuteArr != null && minuteArr.size() > 0) {
                                                    for (int i = 0; i < minuteArr.size(); i++) {
                                                        PERIPHERAL_GOGPS_UPSTREAMDATA infoHr = new PERIPHERAL_GOGPS_UPSTREAMDATA();
                                                        infoHr.heartrate = (short) ((MinuteData) minuteArr.get(i)).heartRate;
                                                        infoHr.timestamp = ((MinuteData) minuteArr.get(i)).minuteTimestamp * 1000L;
                                                        allst.add(infoHr);
                                                    }
                                                    setHeartRateChart(allst, tsim.avgHeartRate);
                                                    updateHeartRateZones(allst);
                                                }
                                            }
                                            int cachedType = cachedRecord != null ? cachedRecord.trailType : trailType;
                                            // Altitude is drawn unless the cached record's type,
                                            // or trailType when there is no cached record, lies in
                                            // 9013 to 9017 or the matching 10000 and 11000 ranges.
                                            if ((cachedType < 9013 || cachedType > 9017) && (cachedType < 10013 || cachedType > 10017)
                                                    && (cachedType < 11013 || cachedType > 11017)) {
                                                setAltitudeChart(arrayList);
                                            }
                                        }
                                        if (ClingCommonUtil.isCloudStyle()) {
                                            if (milestoneList != null) {
                                                updateOnUi(milestoneList);
                                            }
                                        }
                                        if (trendView != null) {
                                            trendView.setTrailRange(trailType, beginTime, endTime);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/get")) {
                // Other gps/get replies only hide the progress indicator and refresh the calories
                // and the summary.
                dismissProgressAsync();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SportRecord tsim = TrailRecordDao.loadTrailRecord(beginTime, 0);
                        if (tsim == null) {
                            tsim = ImageCache.getInstance().sportRecord;
                        }
                        if (tsim != null && mapStatisticsView != null) {
                            mapStatisticsView.setCalories(getMapCalories(tsim));
                        }
                        if (summaryView != null) {
                            summaryView.refresh(beginTime);
                        }
                    }
                });
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")
                    || serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2")) {
                // Activity-stats replies, matched in both spellings, refresh the pages for the
                // listed types. In cloud style, outside the 9013 and 9016 groups, they also redraw
                // step frequency from stored minute rows.
                dismissProgressAsync();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (trailType == 4002 || trailType == 5002 || trailType == 7002 || trailType == 8002
                                || trailType == 9013 || trailType == 10013 || trailType == 11013) {
                            if (summaryView != null) {
                                summaryView.refresh(beginTime);
                            }
                            if (trackListView != null) {
                                trackListView.loadTrackData(beginTime);
                            }
                            if (trendView != null) {
                                trendView.setTrailRange(trailType, beginTime, endTime);
                            }
                        }
                        if (ClingCommonUtil.isCloudStyle() && trailType != 9013 && trailType != 9016 && trailType != 10013
                                && trailType != 10016 && trailType != 11013 && trailType != 11016) {
                            ArrayList minuteData = DatabaseHelper.getInstance().getMinuteDataBetween(beginTime, endTime);
                            updateStepFreqFromList(minuteData);
                        }
                    }
                });
            } else {
                return false;
            }
            // Every handled branch also returns false.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                beginTime = b.getLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME");
                endTime = b.getLong("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME");
                trailType = b.getInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE");
                LogUtil.logInfo(TAG, String.format("trail begintime:%d, endtime:%d", Long.valueOf(beginTime), Long.valueOf(endTime)));
                int bundleUserId = b.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_TRACK_RECORD_USER_ID");
                int bundleGpsId = b.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_TRACK_RECORD_GPS_ID");
                navFrom = b.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_NAV_FROM");
                // Intent ids of 0 or less keep the defaults: the device's own user and, further
                // below, the cached record's GPS id.
                if (bundleUserId > 0) {
                    userId = bundleUserId;
                }
                if (bundleGpsId > 0) {
                    gpsId = bundleGpsId;
                }
            }
        }

        notSpecialCode = ClingCommonUtil.isPaceTrail(trailType);

        if (gpsId <= 0 && ImageCache.getInstance().sportRecord != null) {
            gpsId = ImageCache.getInstance().sportRecord.gpsId;
        }
        LogUtil.logInfo(TAG, "trail record: gpsid=%d, start time=%d", gpsId, beginTime);

        NavigationBarView bar = this.navBar;
        if (bar != null) {
            bar.setNavTitle(DateUtils.formatDateTimeMinutes(beginTime));
            this.navBar.setNavRightImageSize(DisplayUtils.dpToPx(20.0F), DisplayUtils.dpToPx(20.0F));
            this.navBar.offsetNavRightView(DisplayUtils.dpToPx(10.0F));
            this.navBar.setNavRightImage(2131231163);
            this.navBar.setNavRightClickable(true);
            this.navBar.setNavRightViewVisible(true);
        }

        trackLayout = (RelativeLayout) findViewById(2131300356);
        trackScroll = (ScrollView) findViewById(2131300652);
        contentLayout = (LinearLayout) findViewById(2131299244);
        loadingLayout = (RelativeLayout) findViewById(2131300374);
        headerLayout = (RelativeLayout) findViewById(2131300367);
        mapContainer = (RelativeLayoutForMapInScroll) findViewById(2131299288);
        snapshotView = (ImageView) findViewById(2131298682);
        mapContainer.scrollView = trackScroll;
        trackScroll.setSmoothScrollingEnabled(true);
        cloudGrid = (GridLayout) findViewById(2131296614);
        detailsLayout = (RelativeLayout) findViewById(2131300376);
        heartRateChart = (LineChart) findViewById(2131299170);
        chartArea = (RelativeLayout) findViewById(2131300368);
        mapConstraint = (ConstraintLayout) findViewById(2131296503);
        cloudListView = (ListViewEmbedScrollView) findViewById(2131299281);
        lapCountText = (TextView) findViewById(2131303470);
        // These types count laps, so the count header is replaced by a fixed string.
        if (trailType == 9016 || trailType == 10016 || trailType == 11016) {
            lapCountText.setText("\u5708\u6570");
        }

        showMoreLayout = (RelativeLayout) findViewById(2131300369);
        // Show more expands the list to every milestone and redraws the rows, the hint and the
        // adapter, in that order.
        showMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllLaps = true;
                updateMilestoneList(milestoneList);
                updateLapHint(milestoneList);
                refreshTrackAdapter();
            }
        });

        startTimeText = (TextView) findViewById(2131303437);
        endTimeText = (TextView) findViewById(2131303438);
        durationText = (TextView) findViewById(2131303439);
        distanceText = (TextView) findViewById(2131303440);

        if (ClingCommonUtil.isCloudStyle()) {
            trackLayout.setVisibility(View.GONE);
            trackScroll.setVisibility(View.VISIBLE);
        } else {
            trackLayout.setVisibility(View.VISIBLE);
            trackScroll.setVisibility(View.GONE);
        }

        if (ClingCommonUtil.isCloudStyle()) {
            LogUtil.logInfo(TAG, "kiran nTrailType is " + trailType);

            // Types 9013 to 9017, and the matching 10000 and 11000 ranges, hide the live map and
            // show the snapshot image. Values 14, 15 and 17 of each of those groups also hide the
            // chart area.
            if (trailType >= 9013 && trailType <= 9017 || trailType >= 10013 && trailType <= 10017
                    || trailType >= 11013 && trailType <= 11017) {
                com.amap.api.maps.MapView mapView = aMapView;
                if (mapView != null) {
                    mapView.setVisibility(View.GONE);
                }
                mapContainer.setVisibility(View.GONE);
                snapshotView.setVisibility(View.VISIBLE);
                mapConstraint.setVisibility(View.GONE);
                if (trailType == 9014 || trailType == 9015 || trailType == 9017 || trailType == 10014
                        || trailType == 10015 || trailType == 10017 || trailType == 11014 || trailType == 11015
                        || trailType == 11017) {
                    chartArea.setVisibility(View.GONE);
                }
            }

            // An empty SportRecord is used when none is stored, so the fills below run with its
            // default values.
            SportRecord tsim = TrailRecordDao.loadTrailRecordWithStats(beginTime, 0);
            if (tsim == null) {
                tsim = new SportRecord();
            }

            detailsLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent e) {
                    return true;
                }
            });

            updateCloudDataSum(tsim);

            ArrayList arrayList = GpsDataDao.getInstance().queryUpstreamDataByLocalId(DatabaseHelper.getInstance().getWritableDatabase(), beginTime);

            int type = tsim.trailType;
            // Step frequency comes from minute rows, except for the 9013 and 9016 groups, which
            // use upstream records.
            if (type != 9013 && type != 9016 && type != 10013 && type != 10016 && type != 11013 && type != 11016) {
                loadStepFreqData();
            } else {
                setStepFreqModuleByGPSinfo(tsim, arrayList);
            }

            // The heart-rate chart and zones use the upstream records. The 9016 group instead
            // converts minute rows, widened by 59 s at each end.
            if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                setHeartRateChart(arrayList, tsim.avgHeartRate);
                updateHeartRateZones(arrayList);
            } else {
                ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> allst = new ArrayList<>();
                ArrayList minuteArr = DatabaseHelper.getInstance().getMinuteDataBetween(beginTime - 59L, endTime + 59L);
                if (minuteArr != null && minuteArr.size() > 0) {
                    for (int i = 0; i < minuteArr.size(); i++) {
                        PERIPHERAL_GOGPS_UPSTREAMDATA infoHr = new PERIPHERAL_GOGPS_UPSTREAMDATA();
                        infoHr.heartrate = (short) ((MinuteData) minuteArr.get(i)).heartRate;
                        infoHr.timestamp = ((MinuteData) minuteArr.get(i)).minuteTimestamp * 1000L;
                        allst.add(infoHr);
                    }
                    setHeartRateChart(allst, tsim.avgHeartRate);
                    updateHeartRateZones(allst);
                }
            }

            type = tsim.trailType;
            if ((type < 9013 || type > 9017) && (type < 10013 || type > 10017) && (type < 11013 || type > 11017)) {
                setAltitudeChart(arrayList);
            }
        }

        View overviewTab = (RelativeLayout) findViewById(2131300381);
        tabOverview = (RelativeLayout) findViewById(2131300381);
        tabTrack = (RelativeLayout) findViewById(2131300379);
        tabDetails = (RelativeLayout) findViewById(2131300380);
        tabPace = (RelativeLayout) findViewById(2131300382);
        tabOverviewText = (TextView) findViewById(2131305200);
        tabTrackText = (TextView) findViewById(2131305198);
        tabDetailsText = (TextView) findViewById(2131305199);
        tabPaceText = (TextView) findViewById(2131305201);
        headerTitleText = (TextView) findViewById(2131305195);
        if (ClingCommonUtil.isAttentionEntryEnabled()) {
            headerTitleText.setText("ete");
        }

        overviewPanel = findViewById(2131303765);
        trackPanel = findViewById(2131303763);
        detailsPanel = findViewById(2131303764);
        pacePanel = findViewById(2131303766);

        viewPager = (ClingViewPager) findViewById(2131305614);
        pageRoot = (RelativeLayout) findViewById(2131300462);

        // Types 4002 to 4007, 5002 to 5007, 7002 to 7007, 8002 to 8007 and 9013 to 9017, with the
        // matching 10000 and 11000 ranges, open on the track panel with the pager and no overview
        // tab. All other types open on the overview.
        if (trailType >= 4002 && trailType <= 4007 || trailType >= 5002 && trailType <= 5007
                || trailType >= 7002 && trailType <= 7007 || trailType >= 8002 && trailType <= 8007
                || trailType >= 9013 && trailType <= 9017 || trailType >= 10013 && trailType <= 10017
                || trailType >= 11013 && trailType <= 11017) {
            overviewTab.setVisibility(View.GONE);
            pageRoot.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            overviewPanel.setVisibility(View.GONE);
            trackPanel.setVisibility(View.VISIBLE);
        } else {
            overviewTab.setVisibility(View.VISIBLE);
            pageRoot.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            overviewPanel.setVisibility(View.VISIBLE);
            trackPanel.setVisibility(View.GONE);
        }
        detailsPanel.setVisibility(View.GONE);
        pacePanel.setVisibility(View.GONE);

        // These types get a different details-tab label.
        if (trailType >= 10 && trailType <= 16 || trailType == 1001 || trailType == 4001 || trailType == 5001
                || trailType == 7001 || trailType == 8001 || trailType == 9006 || trailType == 10006
                || trailType == 11006) {
            tabDetailsText.setText(getString(2131825481));
        }

        tabOverview.setOnClickListener(tabClickListener);
        tabTrack.setOnClickListener(tabClickListener);
        tabDetails.setOnClickListener(tabClickListener);
        tabPace.setOnClickListener(tabClickListener);

        tabOverviewText.setTextColor(getResources().getColor(2131099844));

        heartRateLayout = (RelativeLayout) findViewById(2131300382);

        ((RelativeLayout) findViewById(2131300378)).setVisibility(View.GONE);

        mapStatisticsView = (MapStatisticsView) findViewById(2131299315);
        mapStatisticsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The statistics view's toggle stores the choice and applies it at once at the current
        // zoom.
        mapStatisticsView.setMarkLoacteListener(new MapStatisticsView.MarkLocateListener() {
            @Override
            public void onToggled(boolean enabled) {
                markersVisible = enabled;
                updateMarkersByZoom(markersVisible, getCurrentZoom());
            }
        });

        TextView titleText = (TextView) findViewById(2131305196);
        ImageView iconImg = (ImageView) findViewById(2131304420);
        String trailTitle = getResources().getString(ClingCommonUtil.getTrailNameRes(trailType));
        // With sharing enabled, a fixed prefix for each of the 9000, 10000 and 11000 groups is
        // added to the title.
        if (ClingCommonUtil.isShareEnabled()) {
            if (trailType >= 9001 && trailType <= 9017) {
                trailTitle = "TRON " + trailTitle;
            }
            if (trailType >= 10001 && trailType <= 10017) {
                trailTitle = "TRNB " + trailTitle;
            }
            if (trailType >= 11001 && trailType <= 11017) {
                trailTitle = "GE " + trailTitle;
            }
        }
        titleText.setText(trailTitle);
        iconImg.setImageResource(ClingCommonUtil.getTrailIconRes(trailType));

        // updateMapStatistics then shows the record's values, since the milestone list is still
        // empty at this point.
        initPages();
        updateMapStatistics(milestoneList);

        View mapShareLayout = (RelativeLayout) findViewById(2131300373);
        View mapshooter = (TextView) findViewById(2131303474);
        if (ClingCommonUtil.isCloudStyle()) {
            mapShareLayout.setVisibility(View.VISIBLE);
        }
        mapshooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types 9013 to 9017 share without a map image. Other types capture the AMap view;
                // only 9001 to 9012 then swap the live map for the snapshot image, run the
                // screenshot flow and open the share screen.
                if (trailType >= 9013 && trailType <= 9017) {
                    showShareScreenshot(false);
                    openActivity(SportDetailShareActivity.class);
                } else {
                    aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                        @Override
                        public void onMapScreenShot(Bitmap mapScreenShot) {
                            if (trailType >= 9001 && trailType <= 9012) {
                                snapshotView.setVisibility(View.VISIBLE);
                                snapshotView.setImageBitmap(mapScreenShot);
                                mapContainer.setVisibility(View.GONE);
                                showShareScreenshot(true);
                                openActivity(SportDetailShareActivity.class);
                            }
                        }

                        @Override
                        public void onMapScreenShot(Bitmap mapScreenShot, int status) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
        if (viewPager.getVisibility() == View.VISIBLE && viewPager.getCurrentItem() == 1) {
            return false;
        }
        return super.onFling(event, event1, velocityX, velocityY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the camera request. The permission is checked again rather than read
        // from grantResults.
        if (requestCode == 0 && PermissionUtil.hasPermission(this, "android.permission.CAMERA")) {
            openShareActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When no minute records are stored for the range, the server is asked again on every
        // resume.
        if (DatabaseHelper.getInstance().countMinuteRecords(beginTime, endTime) <= 0 && networkRequester != null) {
            requestGpsData(beginTime, endTime);
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131493074);
    }

    /**
     * Pager page that lists one row per milestone split, with a milestone chart above the list.
     * Both are filled from the activity's milestoneList and the stored record.
     */
    public class TrackListView extends ClingBaseView {
        private ListViewEmbedScrollView trackList;
        private ClingChartView trackChart;
        private SportRecord trackSummary;
        private View rootView = null;
        private TrackAdapter trackAdapter = null;
        /**
         * There are only four ids for five keys. SimpleAdapter binds by position up to the number
         * of ids, so deltaspeed is not bound automatically and TrackAdapter reads it itself.
         */
        private int[] trackViewIds = {2131305382, 2131305384, 2131305385, 2131305383};
        private String[] trackKeys = {"distance", "duration", "pace", "deltapace", "deltaspeed"};
        private String[] coordKeys = {"lat", "lng"};
        private Context context;

        private void setupChart() {
            trackList = (ListViewEmbedScrollView) rootView.findViewById(2131305655);
            trackList.setFocusable(false);
            trackChart = (ClingChartView) rootView.findViewById(2131305589);
            trackChart.setTouchEnabled(false);
            trackChart.setValuesVisible(false);
            trackChart.setXLabelLayoutVisible(true);
            trackChart.setLabelsEnabled(true);
            trackChart.setChartLayoutTopMargin(DisplayUtils.dpToPx(40.0F));
            trackChart.setYRange(DisplayUtils.dpToPx(45.0F), DisplayUtils.dpToPx(10.0F));
            trackChart.setGoalEnabled(false);
            trackChart.setLableColor(getResources().getColor(2131100235));
            trackChart.setLineColor(getResources().getColor(2131099849));
            trackChart.setXStartLabel1Visible(true);
            trackChart.setXStartLabel2Visible(false);
            trackChart.setXStartLabelTopMargin(DisplayUtils.dpToPx(2.0F));
            trackChart.setLowerLabelsVisible(true);
            trackChart.setUpperLabelsVisible(false);
            trackChart.setYLabelTextSize(10.0F);
            if (trailType == 9016 || trailType == 10016 || trailType == 11016) {
                trackChart.setXStartLabels(2131824135);
            } else if (ClingCommonUtil.isImperialUnit()) {
                trackChart.setXStartLabels(2131824165);
            } else {
                trackChart.setXStartLabels(2131824161);
            }
            trackChart.setXLabelLayoutVisibility(View.GONE);
            trackChart.setChartTopMargin(1);
            trackChart.setChartBottomMargin(DisplayUtils.dpToPx(12.0F));
            trackChart.setBottomLineBottomMargin(DisplayUtils.dpToPx(25.0F));
            trackChart.setChartXLabelFontSize(DisplayUtils.dpToPx(10.0F));
        }

        /**
         * Creates the adapter on the first call that has rows; later calls only notify it, because
         * trackItems is refilled in place.
         */
        private void refreshAdapter() {
            BaseAdapter adapter = trackAdapter;
            if (adapter == null) {
                if (trackItems != null && trackItems.size() > 0) {
                    if (trackList.getVisibility() != VISIBLE) {
                        trackList.setVisibility(VISIBLE);
                    }
                    trackAdapter = new TrackAdapter(context, trackItems, 2131493409, trackKeys, trackViewIds);
                    trackList.setAdapter(trackAdapter);
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Loads the record on the calling thread, falling back to the cached one, then rebuilds
         * the rows and the chart from milestoneList on the UI thread.
         */
        private void loadTrackData(long startTime) {
            trackSummary = TrailRecordDao.loadTrailRecordWithStats(startTime, 0);
            if (trackSummary == null) {
                trackSummary = ImageCache.getInstance().sportRecord;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupTrackAdapterArrList(getActivity().milestoneList);
                    refreshAdapter();
                    if (trackChart != null) {
                        trackChart.setMilestones(milestoneList, trailType, trackSummary);
                        trackChart.refresh();
                    }
                }
            });
        }

        public TrackListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            LogUtil.enableTag(TAG);
            // -1 is opaque white as an ARGB int.
            rootView = LayoutInflater.from(context).inflate(2131493520, null, true);
            if (ClingCommonUtil.isCloudStyle()) {
                rootView.setBackgroundColor(-1);
            }
            if (!notSpecialCode) {
                ((TextView) rootView.findViewById(2131305593)).setText(2131823088);
            }
            setupChart();
            ((ScrollView) rootView.findViewById(2131305596)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isTouchInView((int) event.getRawX(), (int) event.getRawY(), trackChart)) {
                        return true;
                    }
                    return false;
                }
            });
            addView(rootView);
        }

        /**
         * Rebuilds trackItems from the milestones. When there are none but the record has distance
         * and pace, it builds a single summary row instead.
         */
        private void setupTrackAdapterArrList(ArrayList<AddressModel> camList) {
            Integer zero = 0;
            if (camList != null && camList.size() > 0) {
                if (trackItems == null) {
                    trackItems = new ArrayList<>();
                }
                trackItems.clear();
                long lTimeStampTmp = 0L;
                for (AddressModel cam : camList) {
                    LogUtil.logInfo(TAG, "milestone cam is " + cam.toString());
                    LogUtil.logInfo(TAG, "tsim.mnSwimPoolLength is " + trackSummary.swimPoolLength);
                    if (cam.equals(camList.get(0))) {
                        lTimeStampTmp = cam.timeStamp;
                    }
                    float fTotalDistance = cam.distanceFromStart;
                    boolean bHitLastCam = cam.equals(camList.get(camList.size() - 1)) && camList.size() != 1;

                    if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                        // Outside the swim group, a row is made for each milestone past 500, and
                        // for the last milestone when it has a distance or a number.
                        if (cam.distanceFromStart > 500.0F
                                || (bHitLastCam && (cam.distance >= 1.0F || cam.milestoneNum > 0))) {
                            Map<String, Object> item = new HashMap<>();
                            if (bHitLastCam) {
                                // The last row's distance gets one more unit added, so its label
                                // shows the next number. A last milestone at 5300 is stored as
                                // 6300 and shown as 6, while an inner milestone at 3000 shows 3.
                                fTotalDistance += ClingCommonUtil.isImperialUnit() ? 1609.0F : 1000.0F;
                            }
                            LogUtil.logInfo(TAG, "fTotalDist is " + fTotalDistance);
                            item.put(trackKeys[0], (int) fTotalDistance);
                            item.put(trackKeys[1], TimeFormat.formatDuration(cam.timeStamp - lTimeStampTmp));
                            item.put(trackKeys[2], cam.pace);
                            item.put(trackKeys[3], cam.deltaPace);
                            item.put(trackKeys[4], cam.deltaSpeed);
                            item.put(coordKeys[0], cam.lat);
                            item.put(coordKeys[1], cam.lng);
                            trackItems.add(item);
                        }
                    } else {
                        // Swim rows use lap number times pool length: lap 4 in a 25 pool gives
                        // 100.
                        fTotalDistance = cam.milestoneNum * trackSummary.swimPoolLength;
                        LogUtil.logInfo(TAG, "fTotalDist is " + fTotalDistance);
                        if (cam.milestoneNum > 0
                                || (bHitLastCam && (cam.distance >= 1.0F || cam.milestoneNum > 0))) {
                            Map<String, Object> item = new HashMap<>();
                            item.put(trackKeys[0], (int) fTotalDistance);
                            item.put(trackKeys[1], TimeFormat.formatDuration(cam.timeStamp - lTimeStampTmp));
                            item.put(trackKeys[2], cam.pace);
                            item.put(trackKeys[3], cam.deltaPace);
                            item.put(trackKeys[4], cam.deltaSpeed);
                            item.put(coordKeys[0], cam.lat);
                            item.put(coordKeys[1], cam.lng);
                            trackItems.add(item);
                        }
                    }
                }
            } else if (trackSummary != null && trackSummary.totalDistance > 0.0F && trackSummary.pace > 0.0F) {
                if (trackItems == null) {
                    trackItems = new ArrayList<>();
                }
                trackItems.clear();
                Map<String, Object> item = new HashMap<>();
                item.put(trackKeys[0], 1000);
                item.put(trackKeys[1], TimeFormat.formatDuration(trackSummary.endTime - trackSummary.startTime));
                item.put(trackKeys[2], (long) trackSummary.pace);
                item.put(trackKeys[3], zero);
                item.put(trackKeys[4], zero);
                item.put(coordKeys[0], zero);
                item.put(coordKeys[1], zero);
                trackItems.add(item);
            }
        }

        /**
         * SimpleAdapter for the split rows that rewrites the distance, pace and delta views after
         * the automatic binding.
         */
        public class TrackAdapter extends SimpleAdapter {

            public TrackAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
                super(context, data, resource, from, to);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view != null) {
                    Resources resources = TrackListView.this.getResources();
                    // Rows alternate between two background colours by position parity.
                    int bgid = position % 2 == 0 ? 2131100224 : 2131099985;
                    view.setBackgroundColor(resources.getColor(bgid));
                    Map map = (Map) DisplayUtils.safeCast(getItem(position));
                    if (map != null) {
                        TextView milesplitTextView = (TextView) view.findViewById(2131305382);
                        if (milesplitTextView != null) {
                            // The distance label shows whole kilometres, replaced by whole miles
                            // (÷ 1609) in imperial units and by the raw value for the swim group.
                            int distance = DisplayUtils.getInt(map, trackKeys[0]);
                            LogUtil.logInfo(TAG, "distance is " + distance);
                            milesplitTextView.setText(ClingCommonUtil.formatUnitSpan(String.format("%d%s",
                                    Integer.valueOf(distance / 1000), getString(2131824161)), 9, -1));
                            if (ClingCommonUtil.isImperialUnit()) {
                                milesplitTextView.setText(ClingCommonUtil.formatUnitSpan(String.format("%d%s",
                                        Integer.valueOf(distance / 1609), getString(2131824165)), 9, -1));
                            }
                            if (trailType == 9016 || trailType == 10016 || trailType == 11016) {
                                milesplitTextView.setText(ClingCommonUtil.formatUnitSpan(String.format("%d%s",
                                        Integer.valueOf(distance), getString(2131824162)), 9, -1));
                            }
                        }

                        TextView paceTextView = (TextView) view.findViewById(2131305385);
                        if (paceTextView != null) {
                            long pace = DisplayUtils.getLong(map, trackKeys[2]);
                            if (!notSpecialCode) {
                                // Speed is 3600 / pace, so 300 gives 12.0. The capped value 2400
                                // and non-positive paces show 0.
                                paceTextView.setText(ClingCommonUtil.formatSpeed(pace >= 2400L ? 0.0 : pace > 0L ? 3600.0 / pace : 0.0));
                            } else if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                                paceTextView.setText(ClingCommonUtil.formatPace(pace));
                            } else {
                                paceTextView.setText(ClingCommonUtil.formatSwimPace(pace, -1, false));
                            }
                        }

                        TextView deltapaceTextView = (TextView) view.findViewById(2131305383);
                        if (deltapaceTextView != null) {
                            long deltaPace = DisplayUtils.getLong(map, trackKeys[3]);
                            // Positive deltas take the activity's trackColor, negative ones
                            // trackColorStart, and zero a fixed colour. A plus sign is added only
                            // for positive values.
                            int deltaColor = deltaPace > 0L ? getActivity().trackColor
                                    : deltaPace < 0L ? getActivity().trackColorStart
                                    : TrackListView.this.getResources().getColor(2131100235);
                            String text;
                            if (!notSpecialCode) {
                                double deltaspeed = DisplayUtils.getDouble(map, trackKeys[4]);
                                String sgn = deltaspeed > 0.0 ? "+" : "";
                                double value = ClingCommonUtil.isImperialUnit() ? DisplayUtils.toImperialSpeed(deltaspeed) : deltaspeed;
                                text = sgn + String.format("%.2f", Double.valueOf(value));
                            } else {
                                String sgn = deltaPace <= 0L ? "" : "+";
                                long value = ClingCommonUtil.isImperialUnit() ? DisplayUtils.toImperialPace(deltaPace) : deltaPace;
                                text = sgn + TimeFormat.formatDuration(value);
                            }
                            deltapaceTextView.setText(text);
                            deltapaceTextView.setTextColor(deltaColor);
                        }
                    }
                }
                return view;
            }
        }

        final TrailRecordPagerActivity getActivity() {
            return TrailRecordPagerActivity.this;
        }
    }

    /**
     * Summary page showing distance, duration, calories, heart rate, pace, speed, cadence and
     * stroke values. The values come from the stored record, the activity's step and heart-rate
     * fields, and milestoneList.
     */
    public class SummaryView extends ClingBaseView {
        private TextView strokeLabel;
        private ImageView strokeIcon;
        private TextView cadenceValue;
        private TextView swolfValue;
        private LinearLayout swimLayout;
        private TextView distanceValue;
        private TextView durationValue;
        private TextView heartRateValue;
        private TextView heartRateLabel;
        private ImageView heartRateIcon;
        private TextView strokeCountText;
        private TextView speedLabel;
        private TextView paceValue;
        private TextView caloriesValue;
        private TextView speedValue;
        private TextView paceLabel;
        private ImageView paceIcon;
        private RelativeLayout paceLayout;
        private RelativeLayout speedLayout;
        private TextView paceModuleValue;
        private TextView speedModuleValue;
        private TextView sportsTimeValue;
        private View rootView = null;

        /**
         * Writes the speed-module cell: speed as 3600 / pace with the speed formatter for the
         * listed types (pace 300 gives 12), and minutes and seconds otherwise. Values are
         * converted when imperial units are in use.
         */
        private void bindViews(int trailType, long pace) {
            String txt;
            if (trailType >= 10 && trailType <= 16 || trailType == 1001 || trailType == 4001 || trailType == 5001
                    || trailType == 7001 || trailType == 8001 || trailType == 9006 || trailType == 10006
                    || trailType == 11006) {
                double speed = pace > 0L ? 3600.0 / pace : 0.0;
                txt = ClingCommonUtil.formatSpeedSpan(ClingCommonUtil.isImperialUnit() ? DisplayUtils.toImperialSpeed(speed) : speed, -1).toString();
            } else {
                txt = TimeFormat.formatMinutesSeconds(ClingCommonUtil.isImperialUnit() ? DisplayUtils.toImperialPace(pace) : pace);
            }
            speedModuleValue.setText(txt);
        }

        /**
         * The largest milestone pace goes to the pace cell and the smallest to the speed cell. A
         * record with zero total distance shows zeros, and missing milestones leave both cells
         * untouched.
         */
        private void setPaceTrendModule(ArrayList<AddressModel> camList, SportRecord tsim) {
            if (tsim != null) {
                AddressModel maxPaceCam = findExtremeMilestone(camList, true);
                if (maxPaceCam != null) {
                    if (tsim.totalDistance == 0.0) {
                        setPaceModuleTexts(trailType, 0L);
                    } else {
                        setPaceModuleTexts(trailType, maxPaceCam.pace);
                    }
                }
                AddressModel minPaceCam = findExtremeMilestone(camList, false);
                if (minPaceCam != null) {
                    if (tsim.totalDistance == 0.0) {
                        bindViews(trailType, 0L);
                    } else {
                        bindViews(trailType, minPaceCam.pace);
                    }
                }
            }
        }

        /**
         * Same formula as bindViews, written to the pace-module cell.
         */
        private void setPaceModuleTexts(int trailType, long pace) {
            String txt;
            if (trailType >= 10 && trailType <= 16 || trailType == 1001 || trailType == 4001 || trailType == 5001
                    || trailType == 7001 || trailType == 8001 || trailType == 9006 || trailType == 10006
                    || trailType == 11006) {
                double speed = pace > 0L ? 3600.0 / pace : 0.0;
                txt = ClingCommonUtil.formatSpeedSpan(ClingCommonUtil.isImperialUnit() ? DisplayUtils.toImperialSpeed(speed) : speed, -1).toString();
            } else {
                txt = TimeFormat.formatMinutesSeconds(ClingCommonUtil.isImperialUnit() ? DisplayUtils.toImperialPace(pace) : pace);
            }
            paceModuleValue.setText(txt);
        }

        /**
         * Average pace text; the speed-only types show a dash instead.
         */
        private void setSpeedText(int trailType, long pace) {
            if (ClingCommonUtil.isImperialUnit()) {
                paceLabel.setText(getResources().getString(2131825085));
            }
            if (trailType >= 10 && trailType <= 16 || trailType == 1001 || trailType == 4001 || trailType == 5001
                    || trailType == 7001 || trailType == 8001) {
                speedValue.setText("-");
            } else {
                long value = ClingCommonUtil.isImperialUnit() ? DisplayUtils.toImperialPace(pace) : pace;
                speedValue.setText(TimeFormat.formatMinutesSeconds(value));
            }
        }

        /**
         * Shows average speed as 3600 / pace with two decimals, so pace 300 gives 12.00; the swim
         * group uses the record's swim pace. Types without speed, or a zero pace, show a dash.
         */
        private void setSpeedModule(long pace, SportRecord tsim) {
            LogUtil.logInfo(TAG, "setSpeedModule is in");
            if (!ClingCommonUtil.isNoDistanceType4000(trailType) && !ClingCommonUtil.isNoDistanceType5000(trailType)
                    && !ClingCommonUtil.isNoDistanceType7000(trailType) && !ClingCommonUtil.isNoDistanceType8000(trailType)
                    && !ClingCommonUtil.isNoSpeedType9000(trailType) && !ClingCommonUtil.isNoSpeedType10000(trailType)
                    && !ClingCommonUtil.isNoSpeedType11000(trailType)) {
                if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                    LogUtil.logInfo(TAG, "speedpace is in");
                    if (pace > 0L) {
                        setAvgVelocity(3600.0F / pace);
                        return;
                    }
                } else {
                    LogUtil.logInfo(TAG, "tsim.mnSwimAvgPace is " + tsim.swimAvgPace);
                    int swimAvgPace = tsim.swimAvgPace;
                    if (swimAvgPace != 0) {
                        paceValue.setText(String.format(Locale.US, "%.2f", Float.valueOf(3600.0F / swimAvgPace)));
                        return;
                    }
                }
            }
            paceValue.setText("-");
        }

        /**
         * For step-based types, shows distance × 100 / steps, so 5000 over 6250 steps gives 80,
         * and steps per active minute rounded, so 6250 over 30 minutes gives 208. Zero steps or
         * zero minutes leave those texts unchanged.
         */
        private void setCadenceModule(int trailType, int steps, float totaldis, float sports) {
            if (trailType >= 10 && trailType <= 16 || trailType == 1001 || ClingCommonUtil.isNoDistanceType4000(trailType)
                    || trailType == 4001 || ClingCommonUtil.isNoDistanceType5000(trailType) || trailType == 5001
                    || ClingCommonUtil.isNoDistanceType7000(trailType) || trailType == 7001
                    || ClingCommonUtil.isNoDistanceType8000(trailType) || trailType == 8001
                    || ClingCommonUtil.isNoCadenceType9000(trailType) || ClingCommonUtil.isNoCadenceType10000(trailType)
                    || ClingCommonUtil.isNoCadenceType11000(trailType)) {
                cadenceValue.setText("-");
                swolfValue.setText("-");
            } else {
                if (steps > 0) {
                    cadenceValue.setText(String.valueOf((int) (totaldis * 100.0F / steps)));
                }
                if (sports > 0.0F) {
                    swolfValue.setText(String.valueOf((int) (steps / sports + 0.5)));
                }
            }
        }

        /**
         * Shows the step count for types that have one; otherwise, or with no steps, shows a dash.
         */
        private void setStrokeModule(int trailType, int steps) {
            if (steps > 0 && (trailType < 10 || trailType > 16) && trailType != 1001
                    && !ClingCommonUtil.isNoDistanceType4000(trailType) && trailType != 4001
                    && !ClingCommonUtil.isNoDistanceType5000(trailType) && trailType != 5001
                    && !ClingCommonUtil.isNoDistanceType7000(trailType) && trailType != 7001
                    && !ClingCommonUtil.isNoDistanceType8000(trailType) && trailType != 8001
                    && !ClingCommonUtil.isNoCadenceType9000(trailType) && !ClingCommonUtil.isNoCadenceType10000(trailType)
                    && !ClingCommonUtil.isNoCadenceType11000(trailType)) {
                strokeCountText.setText(String.valueOf(steps));
            } else {
                strokeCountText.setText("-");
            }
        }

        private void bindSummaryViews() {
            distanceValue = (TextView) rootView.findViewById(2131303543);
            durationValue = (TextView) rootView.findViewById(2131303551);
            heartRateValue = (TextView) rootView.findViewById(2131303536);
            heartRateLabel = (TextView) rootView.findViewById(2131303537);
            heartRateIcon = (ImageView) rootView.findViewById(2131298711);
            strokeCountText = (TextView) rootView.findViewById(2131303547);
            paceValue = (TextView) rootView.findViewById(2131303553);
            speedLabel = (TextView) rootView.findViewById(2131303554);
            caloriesValue = (TextView) rootView.findViewById(2131303538);
            paceLabel = (TextView) rootView.findViewById(2131303541);
            speedValue = (TextView) rootView.findViewById(2131303540);
            paceIcon = (ImageView) rootView.findViewById(2131298713);
            paceLayout = (RelativeLayout) rootView.findViewById(2131300457);
            speedLayout = (RelativeLayout) rootView.findViewById(2131300456);
            paceModuleValue = (TextView) rootView.findViewById(2131305304);
            speedModuleValue = (TextView) rootView.findViewById(2131305302);
            strokeLabel = (TextView) rootView.findViewById(2131303546);
            sportsTimeValue = (TextView) rootView.findViewById(2131303545);
            strokeIcon = (ImageView) rootView.findViewById(2131298714);
            cadenceValue = (TextView) rootView.findViewById(2131303555);
            swolfValue = (TextView) rootView.findViewById(2131303548);
            swimLayout = (LinearLayout) rootView.findViewById(2131299257);
        }

        /**
         * Distance types use getMapCalories, other types the stored value. The result is also kept
         * in the activity's calories for sharing and shown with thousands grouping, so 1234.7 is
         * truncated to 1,234.
         */
        private void setCaloriesModule(SportRecord tsim) {
            NumberFormat nf = new DecimalFormat("###,###");
            float totalCal;
            if (!ClingCommonUtil.isNoDistanceType4000(trailType) && !ClingCommonUtil.isNoDistanceType5000(trailType)
                    && !ClingCommonUtil.isNoDistanceType7000(trailType) && !ClingCommonUtil.isNoDistanceType8000(trailType)
                    && !ClingCommonUtil.isNoCadenceType9000(trailType) && !ClingCommonUtil.isNoCadenceType10000(trailType)
                    && !ClingCommonUtil.isNoCadenceType11000(trailType)) {
                totalCal = getMapCalories(tsim);
            } else {
                totalCal = tsim.totalCalories;
            }
            calories = totalCal;
            caloriesValue.setText(String.format(Locale.US, "%s", nf.format((long) totalCal)));
        }

        /**
         * The distance cell shows distance only when every type check passes; otherwise it shows
         * calories under another title.
         */
        private void setDistanceModule(SportRecord tsim) {
            TextView distanceTitleText = (TextView) rootView.findViewById(2131303542);
            if (!ClingCommonUtil.isNoDistanceType4000(trailType) && !ClingCommonUtil.isNoDistanceType5000(trailType)
                    && !ClingCommonUtil.isNoDistanceType7000(trailType) && !ClingCommonUtil.isNoDistanceType8000(trailType)
                    && ClingCommonUtil.hasDistanceType9000(trailType) && ClingCommonUtil.hasDistanceType10000(trailType)
                    && ClingCommonUtil.hasDistanceType11000(trailType)) {
                float runDis = tsim.runDistance;
                setTotalDistance((int) (runDis <= 0.0F ? tsim.totalDistance : runDis));
                distanceTitleText.setText(ClingCommonUtil.isImperialUnit()
                        ? getResources().getString(2131825088) : getResources().getString(2131825087));
                if (trailType == 9016 || trailType == 10016 || trailType == 11016) {
                    distanceTitleText.setText(getResources().getString(2131825090));
                    setTotalDistance((int) tsim.totalDistance);
                }
            } else {
                NumberFormat nf = new DecimalFormat("###,###");
                double cal = tsim.totalCalories;
                distanceValue.setText(String.format(Locale.US, "%s", nf.format((long) cal)));
                distanceTitleText.setText(getResources().getString(2131825089));
            }
        }

        /**
         * Builds milestones from per-minute distances: one at the first row, one at each new whole
         * kilometre and one at the last row, with split pace and deltas computed as in
         * buildMilestones. At 180 per minute, the sixth row reaches 1080, giving milestone 1 and a
         * next threshold of 2000.
         */
        private ArrayList<AddressModel> buildMilestonesByTime(long lStartTime, long lEndTime) {
            ArrayList minuteArrayList = DatabaseHelper.getInstance().getMinuteDataBetween(lStartTime, lEndTime);
            LogUtil.logInfo(TAG, "lStartTime: %d, lEndTime\uff1a%d", lStartTime, lEndTime);
            ArrayList<AddressModel> milestoneArrayList = null;
            if (minuteArrayList != null && minuteArrayList.size() > 0) {
                AddressModel milestonePrevious = null;
                float realdistance = 0.0F;
                int nInitialMilestone = 1;
                for (int index = 0; index < minuteArrayList.size(); index++) {
                    MinuteData minuteData = (MinuteData) minuteArrayList.get(index);
                    int distance = minuteData.distance;
                    if (distance > 0) {
                        realdistance += (float) distance;
                    }
                    if (index == 0 || index == minuteArrayList.size() - 1 || realdistance >= nInitialMilestone * 1000) {
                        AddressModel camMilestone = new AddressModel();
                        camMilestone.timeStamp = minuteData.minuteTimestamp;
                        // The first milestone starts at 0 even though its row's distance is
                        // already in the running total, so that distance is counted in the second
                        // split.
                        if (index == 0) {
                            camMilestone.distanceFromStart = 0.0F;
                        } else {
                            camMilestone.distanceFromStart = realdistance;
                        }
                        camMilestone.milestoneNum = (int) (realdistance / 1000.0F);
                        // The last row always takes the awaited number, as does any later
                        // milestone still numbered 0.
                        if (index > 0 && camMilestone.milestoneNum == 0 || index == minuteArrayList.size() - 1) {
                            camMilestone.milestoneNum = nInitialMilestone;
                        }
                        if (milestonePrevious != null) {
                            float dist = realdistance - milestonePrevious.distanceFromStart;
                            camMilestone.distance = dist;
                            long duration = camMilestone.duration = minuteData.minuteTimestamp - milestonePrevious.timeStamp;
                            if (dist > 0.1) {
                                camMilestone.pace = (long) (duration * 1000L / dist);
                                if (camMilestone.pace <= 6L) {
                                    camMilestone.pace = milestonePrevious.pace;
                                }
                                if (camMilestone.pace > 2400L) {
                                    camMilestone.pace = 2400L;
                                }
                            }
                            if (milestoneArrayList != null && milestoneArrayList.size() > 1) {
                                camMilestone.deltaPace = camMilestone.pace - milestonePrevious.pace;
                                if (camMilestone.pace > 0L && milestonePrevious.pace > 0L) {
                                    camMilestone.deltaSpeed = 3600.0 / camMilestone.pace - 3600.0 / milestonePrevious.pace;
                                }
                            }
                        }
                        nInitialMilestone = camMilestone.milestoneNum + 1;
                        if (milestoneArrayList == null) {
                            milestoneArrayList = new ArrayList<>();
                        }
                        milestoneArrayList.add(camMilestone);
                        milestonePrevious = camMilestone;
                    }
                }
            }
            return milestoneArrayList;
        }

        /**
         * Same construction as buildMilestonesByTime, but from stored track records, whose
         * totalDistance is already cumulative and so is read directly rather than summed.
         */
        private ArrayList<AddressModel> buildMilestonesByRecord(long lStartTime, long lEndTime) {
            ArrayList recordArrayList = DatabaseHelper.getInstance().getGpsPointsInRange(lStartTime, lEndTime);
            LogUtil.logInfo(TAG, "lStartTime: %d, lEndTime\uff1a%d", lStartTime, lEndTime);
            ArrayList<AddressModel> milestoneArrayList = null;
            if (recordArrayList != null && recordArrayList.size() > 0) {
                AddressModel milestonePrevious = null;
                int nInitialMilestone = 1;
                for (int index = 0; index < recordArrayList.size(); index++) {
                    AddressModel trackRecord = (TrackRecord) recordArrayList.get(index);
                    float realdistance = trackRecord.totalDistance;
                    if (index == 0 || index == recordArrayList.size() - 1 || realdistance >= nInitialMilestone * 1000) {
                        AddressModel camMilestone = new AddressModel();
                        camMilestone.timeStamp = trackRecord.timeStamp;
                        LogUtil.logInfo(TAG, "kiran camMilestone.mlTimeStamp is " + camMilestone.timeStamp);
                        if (index == 0) {
                            camMilestone.distanceFromStart = 0.0F;
                        } else {
                            camMilestone.distanceFromStart = realdistance;
                        }
                        camMilestone.milestoneNum = (int) (realdistance / 1000.0F);
                        if (index > 0 && camMilestone.milestoneNum == 0 || index == recordArrayList.size() - 1) {
                            camMilestone.milestoneNum = nInitialMilestone;
                        }
                        if (milestonePrevious != null) {
                            float dist = realdistance - milestonePrevious.distanceFromStart;
                            camMilestone.distance = dist;
                            long duration = camMilestone.duration = trackRecord.timeStamp - milestonePrevious.timeStamp;
                            if (dist > 0.1) {
                                camMilestone.pace = (long) (duration * 1000L / dist);
                                if (camMilestone.pace <= 6L) {
                                    camMilestone.pace = milestonePrevious.pace;
                                }
                                if (camMilestone.pace > 2400L) {
                                    camMilestone.pace = 2400L;
                                }
                            }
                            if (milestoneArrayList != null && milestoneArrayList.size() > 1) {
                                camMilestone.deltaPace = camMilestone.pace - milestonePrevious.pace;
                                if (camMilestone.pace > 0L && milestonePrevious.pace > 0L) {
                                    camMilestone.deltaSpeed = 3600.0 / camMilestone.pace - 3600.0 / milestonePrevious.pace;
                                }
                            }
                        }
                        nInitialMilestone = camMilestone.milestoneNum + 1;
                        if (milestoneArrayList == null) {
                            milestoneArrayList = new ArrayList<>();
                        }
                        milestoneArrayList.add(camMilestone);
                        milestonePrevious = camMilestone;
                    }
                }
            }
            return milestoneArrayList;
        }

        /**
         * Types 18 and above use the stored average of the upstream records in the range, also
         * kept in avgHeartRate for sharing; other types use the given value, or a dash when there
         * is none. The 7000 and 8000 groups show that day's temperature instead, or body
         * temperature when the attention entry is enabled.
         */
        private void setHeartRateModule(int hrate, long endtime) {
            if (trailType >= 18) {
                avgHeartRate = GpsDataDao.getInstance().queryAverageHeartRate(beginTime, endtime);
                if (avgHeartRate > 0) {
                    heartRateValue.setText("" + avgHeartRate);
                } else {
                    heartRateValue.setText("-");
                }
            } else if (hrate > 0) {
                heartRateValue.setText(String.valueOf(hrate));
            } else {
                heartRateValue.setText("-");
            }
            if (trailType >= 7000 && trailType <= 7007 || trailType >= 8000 && trailType <= 8007) {
                HealthRecord healthRecord = DisplayUtils.getHealthRecord(DateUtils.getDayBeginSeconds(endtime));
                heartRateValue.setText(String.format("%.1f", Float.valueOf(healthRecord.skinTemperature)));
                if (ClingCommonUtil.isAttentionEntryEnabled()) {
                    heartRateValue.setText(String.format("%.1f", Double.valueOf(healthRecord.bodyTemperature)));
                }
                heartRateLabel.setText(getResources().getString(2131822633));
                heartRateIcon.setImageResource(2131231633);
            }
        }

        /**
         * Reloads the summary on the UI thread. For 4002, 5002, 7002, 8002 and the 9013 group, it
         * replaces the activity's milestoneList with milestones built from minute rows or stored
         * records; other types use the existing list.
         */
        public void refresh(final long startTime) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (trailType == 9016 || trailType == 10016 || trailType == 11016) {
                        swimLayout.setVisibility(View.INVISIBLE);
                    }
                    SportRecord tsim = TrailRecordDao.loadTrailRecordWithStats(startTime, 0);
                    if (!ClingCommonUtil.isNoDistanceType4000(trailType) && !ClingCommonUtil.isNoDistanceType5000(trailType)
                            && !ClingCommonUtil.isNoDistanceType7000(trailType) && !ClingCommonUtil.isNoDistanceType8000(trailType)
                            && !ClingCommonUtil.isNoSpeedType9000(trailType) && !ClingCommonUtil.isNoSpeedType10000(trailType)
                            && !ClingCommonUtil.isNoSpeedType11000(trailType)) {
                        speedLayout.setVisibility(View.VISIBLE);
                        paceLayout.setVisibility(View.VISIBLE);
                    } else {
                        speedLayout.setVisibility(View.GONE);
                        paceLayout.setVisibility(View.GONE);
                    }

                    if (trailType != 4002 && trailType != 5002 && trailType != 7002 && trailType != 8002
                            && trailType != 9013 && trailType != 10013 && trailType != 11013) {
                        if (tsim != null) {
                            setPaceTrendModule(getActivity().milestoneList, tsim);
                        }
                    } else if (tsim != null) {
                        LogUtil.logInfo(TAG, "kiran check point 01");
                        if (trailType != 9013 && trailType != 10013 && trailType != 11013) {
                            getActivity().milestoneList = buildMilestonesByTime(tsim.startTime, tsim.endTime);
                        } else {
                            getActivity().milestoneList = buildMilestonesByRecord(tsim.startTime, tsim.endTime);
                        }
                        setPaceTrendModule(getActivity().milestoneList, tsim);
                    }

                    // From here on, the cached record is used when the database has none.
                    if (tsim == null) {
                        tsim = ImageCache.getInstance().sportRecord;
                    }
                    if (tsim != null) {
                        setDistanceModule(tsim);
                        setCaloriesModule(tsim);
                        setDurationModule(tsim.endTime - tsim.startTime);
                        long pace = calcPace(tsim, milestoneList);
                        if (!ClingCommonUtil.isNoDistanceType4000(trailType) && trailType != 4001
                                && !ClingCommonUtil.isNoDistanceType5000(trailType) && trailType != 5001
                                && !ClingCommonUtil.isNoDistanceType7000(trailType) && trailType != 7001
                                && !ClingCommonUtil.isNoDistanceType8000(trailType) && trailType != 8001
                                && !ClingCommonUtil.isNoSpeedType9000(trailType) && !ClingCommonUtil.isNoSpeedType10000(trailType)
                                && !ClingCommonUtil.isNoSpeedType11000(trailType)) {
                            if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                                if (trailType != 4002 && trailType != 5002 && trailType != 7002 && trailType != 8002
                                        && trailType != 9013 && trailType != 10013 && trailType != 11013) {
                                    setSpeedText(getActivity().trailType, pace);
                                } else {
                                    if (ClingCommonUtil.isImperialUnit()) {
                                        pace = DisplayUtils.toImperialPace(pace);
                                        paceLabel.setText(getResources().getString(2131825085));
                                    }
                                    speedValue.setText(TimeFormat.formatMinutesSeconds(pace));
                                }
                            } else {
                                paceLabel.setText(getString(2131822625));
                                paceIcon.setImageDrawable(getResources().getDrawable(2131230939));
                                speedValue.setText(String.valueOf(tsim.swimTotalStrokes));
                            }
                        } else {
                            speedValue.setText("-");
                        }

                        setSpeedModule(pace, tsim);

                        if (trailType != 9016 && trailType != 10016 && trailType != 11016) {
                            // Sports time is the run time, limited to the record's duration.
                            long runTime = tsim.runTime;
                            if (runTime <= tsim.endTime - tsim.startTime) {
                                setSportsTime(runTime);
                            } else {
                                setSportsTime(tsim.endTime - tsim.startTime);
                            }
                        } else {
                            sportsTimeValue.setText(String.valueOf(tsim.swimTotalLaps));
                            strokeLabel.setText(getString(2131822624));
                            strokeIcon.setImageDrawable(getResources().getDrawable(2131230938));
                        }

                        TrailRecordPagerActivity activity = getActivity();
                        // Active minutes fall back to the duration in whole minutes, so 1830 s
                        // gives 30.
                        if (activity.mlActiveMinutes <= 0L) {
                            activity.mlActiveMinutes = (tsim.endTime - tsim.startTime) / 60L;
                        }
                        // When steps are known, the activity's step and heart-rate fields take
                        // precedence over the record's.
                        if (activity.mnTotalSteps > 0) {
                            setCadenceModule(activity.trailType, activity.mnTotalSteps, tsim.totalDistance, activity.mlActiveMinutes);
                            setHeartRateModule(activity.mnHeartrate, tsim.endTime);
                            setStrokeModule(activity.trailType, activity.mnTotalSteps);
                        } else {
                            setCadenceModule(activity.trailType, tsim.totalSteps, tsim.totalDistance, activity.mlActiveMinutes);
                            setHeartRateModule(tsim.avgHeartRate, tsim.endTime);
                            setStrokeModule(activity.trailType, tsim.totalSteps);
                        }
                    }
                }
            });
        }

        public SummaryView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mContext = context;
            LogUtil.enableTag(TAG);
            rootView = LayoutInflater.from(context).inflate(2131493519, null, true);
            bindSummaryViews();
            addView(rootView);
        }

        /**
         * Locale.US keeps the decimal separator a dot on every device.
         */
        private void setAvgVelocity(float veloc) {
            Locale locale = Locale.US;
            String strvelcity = String.format(locale, "%.2f", Float.valueOf(veloc));
            if (ClingCommonUtil.isImperialUnit()) {
                strvelcity = String.format(locale, "%.2f", Double.valueOf(DisplayUtils.toImperialSpeed(veloc)));
                speedLabel.setText(2131825483);
            }
            paceValue.setText(strvelcity);
        }

        private void setDurationModule(long duration) {
            durationValue.setText(TimeFormat.formatDuration(duration));
        }

        private void setSportsTime(long duration) {
            sportsTimeValue.setText(TimeFormat.formatDuration(duration));
        }

        /**
         * Formats metres as units with two decimals by formatting three decimals and dropping the
         * last digit: 5234 gives 5.234, then 5.23. 234 gives .234, since the pattern prints no
         * leading zero, then 0.234 and 0.23. The swim group shows raw metres.
         */
        private void setTotalDistance(int meter) {
            NumberFormat nf = new DecimalFormat("###.000");
            double metere = meter / 1000.0;
            String strJLDistance = nf.format(metere);
            if (ClingCommonUtil.isImperialUnit()) {
                strJLDistance = nf.format(DisplayUtils.toImperialKm(metere));
            }
            if (strJLDistance.substring(0, 1).equals(".")) {
                strJLDistance = "0" + strJLDistance;
            }
            String trimmed = strJLDistance.substring(0, strJLDistance.length() - 1);
            String text = trailType == 9016 || trailType == 10016 || trailType == 11016 ? String.valueOf(meter) : trimmed;
            distanceValue.setText(text);
        }

        final TrailRecordPagerActivity getActivity() {
            return TrailRecordPagerActivity.this;
        }
    }

    /**
     * Orders entries by ascending x; entries with equal x compare as 0.
     */
    class XComparator implements Comparator<Entry> {
        public int compareByX(Entry t1, Entry t2) {
            float xt1 = t1.getX();
            float xt2 = t2.getX();
            if (xt1 > xt2) {
                return 1;
            }
            if (xt1 < xt2) {
                return -1;
            }
            return 0;
        }

        @Override
        public int compare(Entry lhs, Entry rhs) {
            return compareByX(lhs, rhs);
        }
    }

    /**
     * Adapter for the cloud milestone rows. After SimpleAdapter's binding it writes the pace, a
     * row separator, a pace bar and a trend arrow.
     */
    public class CloudMilestoneAdapter extends SimpleAdapter {
        Context context;

        public CloudMilestoneAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                Map cam = (Map) DisplayUtils.safeCast(getItem(position));
                if (cam != null) {
                    TextView datatext = (TextView) view.findViewById(2131301846);
                    long pace = DisplayUtils.getLong(cam, cloudKeys[2]);
                    datatext.setText(TimeFormat.formatMinutesSeconds(pace));

                    View separateView = view.findViewById(2131303633);
                    // A separator follows every fifth row, at positions 4, 9 and so on.
                    if ((position + 1) % 5 == 0) {
                        separateView.setVisibility(View.VISIBLE);
                    } else {
                        separateView.setVisibility(View.GONE);
                    }

                    View imageView = (ImageView) view.findViewById(2131298018);
                    View imageView3 = (ImageView) view.findViewById(2131298019);
                    // Every branch sets the width, which matters because recycled rows arrive with
                    // the width from their previous use. A 300 px reference with a max of 360 and
                    // a pace of 330 gives 275 px.
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    int width = imageView3.getLayoutParams().width;

                    LogUtil.logInfo(TAG, String.format("pace:%d,CloudPaceMax:%d,CloudPaceMin:%d", Long.valueOf(pace),
                            Long.valueOf(cloudPaceMax), Long.valueOf(cloudPaceMin)));
                    // bar width is proportional to the pace, the slowest lap fills the row
                    if (pace == cloudPaceMax) {
                        imageView.setBackground(getResources().getDrawable(2131231032));
                    } else if (pace == cloudPaceMin) {
                        imageView.setBackground(getResources().getDrawable(2131231031));
                        width = (int) ((float) width * (float) cloudPaceMin / cloudPaceMax);
                    } else {
                        imageView.setBackground(getResources().getDrawable(2131231034));
                        width = (int) ((float) width * (float) pace / cloudPaceMax);
                    }
                    layoutParams.width = width;
                    imageView.setLayoutParams(layoutParams);

                    long deltapace = DisplayUtils.getLong(cam, cloudKeys[3]);
                    DisplayUtils.getDouble(cam, cloudKeys[4]);

                    ImageView speedImageView = (ImageView) view.findViewById(2131298020);
                    // The first row gets no arrow. Later rows show one image for zero or positive
                    // delta pace and another for negative.
                    if (position != 0) {
                        if (deltapace >= 0L) {
                            speedImageView.setImageDrawable(getResources().getDrawable(2131232269));
                        } else {
                            speedImageView.setImageDrawable(getResources().getDrawable(2131232270));
                        }
                    }
                }
            }
            return view;
        }
    }

    /**
     * Hands the page list to BasePagerAdapter unchanged.
     */
    private class TrailPagerAdapter extends BasePagerAdapter {
        public TrailPagerAdapter(List viewList) {
            super(viewList);
        }
    }
}
