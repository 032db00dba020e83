/*
 * Shows one recorded GPS activity: a map with its track, kilometre markers and a sliding
 * statistics panel, plus a tab-driven pager with a statistics page, a split table with a pace
 * chart, a trend view and a summary. startLocationUpdates draws the stored track, builds the pages
 * under adapterLock and starts loadRecordTask. That task asks the server for GPS data when local
 * points are missing or too few. Server points are parsed into gpsPoints and stored, and then the
 * map and pages are redrawn. onTrackReady turns delivered points into per-point pace, kilometre
 * splits, markers, camera bounds and panel figures. gpsPoints, kmSplits, startTime and trailType
 * are the state these paths share.
 */
package com.tortavia.cling.map;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.adapter.BasePagerAdapter;
import app.api.WorkoutApi;
import app.callback.WorkoutCallback;
import cling.db.DatabaseHelper;
import app.gps.db.TrailRecordDao;
import app.model2.AddressModel;
import app.model2.SportRecord;
import app.model2.TrackRecord;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.social.StaminaHrDb;
import app.social.StaminaWorkoutDb;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.DeviceState;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.ImageLoader;
import app.util2.TimeFormat;
import app.util2.ViewAnimations;
import app.workout.Workout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.ClingChartView;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.ListViewEmbedScrollView;
import com.tortavia.cling.baseview.TrailRecordTrendView;
import com.tortavia.cling.baseview.staminaview.StaminaView;
import com.tortavia.cling.social.PostActivity;
import com.tortavia.cling.util.baseactivity.ClingMapBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class RunmoreTrailRecordPagerActivity extends ClingMapBaseActivity {
    private static final String TAG = TrailRecordPagerActivity.class.getSimpleName();

    public static final int ViewPageTrailTrack = 0;

    public static final int ViewPageRecordDetails = 1;

    public static final int ViewPageRecordPace = 2;

    private final int trailTrackPageIndex = ViewPageTrailTrack;

    private final int recordDetailsPageIndex = ViewPageRecordDetails;

    private final int recordPacePageIndex = ViewPageRecordPace;

    private ClingViewPager viewPager;

    private RelativeLayout mapContainer;

    private TextView mapTab;

    private TextView trailTab;

    private TextView paceTab;

    private View mapIndicator;

    private View trailIndicator;

    private View paceIndicator;

    /**
     * True while the statistics panel is shown in full. Each panel click flips it and animates the
     * panel down when it becomes false.
     */
    private boolean panelExpanded = true;

    /**
     * Defaults to the signed-in user from DeviceState, and onCreate replaces it only with a
     * positive id from the intent. Whether it is the current device decides if points come from
     * the local database or from the server and map cache.
     */
    private int userId = DeviceState.getInstance().getUserId();

    /**
     * GPS record id used as the server-request fallback and as the map cache key. It stays 0
     * unless the intent or the cached sportRecord supplies a positive value.
     */
    private int gpsId = 0;

    private int selectedPage = 0;

    /**
     * Start time of the record, read from the intent. It is the key for every TrailRecordDao and
     * DatabaseHelper lookup in this activity.
     */
    private long startTime = 0;

    /**
     * Marker-location toggle from the statistics panel. It is passed with the zoom to
     * updateMarkersByZoom on each camera change.
     */
    private boolean markLocated = false;

    /**
     * Views shown by the pager, in tab order. setupPages appends to this list without clearing it.
     */
    private List pageList;

    /**
     * Monitor for map and page updates. Both startLocationUpdates and the server response hold it
     * while they redraw the map and touch the pages.
     */
    private String adapterLock = "adapter_lock";

    private StatisticsView statisticsView;

    private TrackListView trackListView;

    private TrailRecordTrendView trendView;

    private SummaryView summaryView;

    /**
     * Track points of the record. They are filled from the database, the map cache or the server
     * response, and are read by onTrackReady and loadRecordTask.
     */
    ArrayList gpsPoints = null;

    /**
     * Kilometre splits built by buildKmSplits from gpsPoints. The field is null until onTrackReady
     * runs, and the pages treat null as no splits.
     */
    ArrayList kmSplits = null;

    /**
     * Heart rate, steps and active minutes are copied from the record in loadRecordTask. For other
     * users, or when a value is missing, parseGpsData overwrites them.
     */
    public int mnHeartrate = 0;

    public int mnTotalSteps = 0;

    public long mlActiveMinutes = 0;

    private MapStatisticsView statisticsPanel;

    private int navFrom = 0;

    /**
     * Rows for the split table, shared with TrackAdapter. The list is filled in place, so the
     * adapter built on this same list sees new rows after notifyDataSetChanged.
     */
    private ArrayList trackAdapterData = null;

    /**
     * Activity type from the intent. Types 10 to 16 and 1001 show 3600 divided by pace instead of
     * pace as minutes and seconds.
     */
    private int trailType = 0;

    /**
     * Places one marker per split. The first split gets type 0 and the last gets type 2, which
     * addKmMarker draws as images; every split in between gets type 1, a numbered label. A lone
     * split counts as the first, so it gets type 0. Null or empty lists add nothing.
     */
    private void addKmMarkers(ArrayList arrSplits) {
        if (arrSplits != null && arrSplits.size() > 0) {
            for (int ii = 0; ii < arrSplits.size(); ii++) {
                AddressModel model = (AddressModel) arrSplits.get(ii);
                int type = 1;
                if (ii == 0)
                    type = 0;
                else if (ii == arrSplits.size() - 1)
                    type = 2;

                addKmMarker(model, model.milestoneNum, type);
            }
        }
    }

    /**
     * Fetches one workout by id and stores each Workout in the result in StaminaWorkoutDb, so
     * later queryByWorkoutId calls in setStaminaValue find it. Entries that are not a Workout are
     * skipped, and a failure stores nothing.
     */
    private void loadSingleWorkout(int workoutId) {
        WorkoutApi.fetchWorkout(workoutId, new WorkoutCallback() {
            @Override
            public void onSuccess(ArrayList arrRecords, int nTotalNum) {
                LogUtil.logInfo(TAG, "getGomoreSingleWorkout success");
                if (arrRecords != null && arrRecords.size() > 0) {
                    for (Object obj : arrRecords) {
                        if (obj instanceof Workout) {
                            StaminaWorkoutDb.getInstance().saveRecord((Workout) obj);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int status_code) {

            }
        });
    }

    /**
     * Pager page holding the kilometre split table and the pace chart. loadChartData fills both
     * from the activity's kmSplits.
     */
    public class TrackListView extends ClingBaseView {
        private Context context;

        private View contentView = null;

        private ListViewEmbedScrollView trackListScroll;

        private ClingChartView paceChart;

        private SportRecord trailRecord;

        private TrackAdapter trackAdapter = null;

        /**
         * View ids in the row layout, paired index by index with trackRowKeys for SimpleAdapter
         * binding. getView also reads indices 0, 2 and 3 directly.
         */
        private int[] trackRowIds = {
                2131305382, 2131305384, 2131305385,
                2131305383
        };

        /**
         * Row map keys, whose order must match trackRowIds.
         */
        private String[] trackRowKeys = {
                "distance", "duration", "pace", "delta"
        };

        /**
         * Extra row keys that hold each split's coordinates. They are stored in the rows but not
         * bound to any view.
         */
        private String[] coordinateKeys = {
                "lat", "lng"
        };

        /**
         * Rebuilds trackAdapterData from the splits. It keeps only splits whose running total
         * exceeds 500, plus the last split, whose distance is raised by 1000. Example: totals 0,
         * 1000, 2000, 2350 give rows 1000, 2000 and 3350, and the 0 start split is dropped. A null
         * or empty list leaves the previous rows untouched.
         */
        private void setupTrackAdapterArrList(ArrayList<AddressModel> arrKmSplits) {
            if (arrKmSplits != null && arrKmSplits.size() > 0) {
                if (trackAdapterData == null)
                    trackAdapterData = new ArrayList<Map>();

                // Cleared and refilled rather than replaced, so an existing TrackAdapter, which
                // holds this list, stays in step.
                trackAdapterData.clear();
                float fDist = 0f;
                for (AddressModel model : arrKmSplits) {
                    fDist = model.totalDistance;
                    boolean bLast = model.equals(arrKmSplits.get(arrKmSplits.size() - 1));
                    if (model.totalDistance > 500 || bLast) {
                        Map trackRow = new HashMap();
                        if (bLast)
                            fDist += 1000;

                        trackRow.put(trackRowKeys[0], (int) fDist);
                        trackRow.put(trackRowKeys[1], TimeFormat.formatDuration(model.duration));
                        long nPace = model.pace;
                        trackRow.put(trackRowKeys[2], nPace);
                        trackRow.put(trackRowKeys[3], model.deltaPace);
                        trackRow.put(coordinateKeys[0], model.lat);
                        trackRow.put(coordinateKeys[1], model.lng);
                        trackAdapterData.add(trackRow);
                    }
                }
            }
        }

        /**
         * Creates the adapter only once rows exist, and makes the list visible at that moment.
         * Every later call just notifies the adapter that the shared list changed. With no rows
         * and no adapter it does nothing and leaves the list's visibility as it was.
         */
        private void refreshTrackAdapter() {
            if (trackAdapter == null) {
                if (trackAdapterData != null && trackAdapterData.size() > 0) {
                    if (trackListScroll.getVisibility() != VISIBLE)
                        trackListScroll.setVisibility(VISIBLE);

                    trackAdapter = new TrackAdapter(context, trackAdapterData,
                            2131493409, trackRowKeys, trackRowIds);
                    trackListScroll.setAdapter(trackAdapter);
                }
            } else {
                trackAdapter.notifyDataSetChanged();
            }
        }

        /**
         * SimpleAdapter that binds the row texts, then overwrites the distance, pace and delta
         * cells with formatted values and colours.
         */
        private class TrackAdapter extends SimpleAdapter {
            public TrackAdapter(Context context, List data, int resource, String[] from, int[] to)
            {
                super(context, data, resource, from, to);
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // Lets SimpleAdapter inflate or recycle the row and bind the raw values first. The
                // lines below then replace those texts.
                View ret = super.getView(position, convertView, parent);

                if (ret != null) {
                    // Alternating background colours: even rows use one colour and odd rows the
                    // other.
                    if (position % 2 == 0) {
                        ret.setBackgroundColor(getResources().getColor(2131100235));
                    } else {
                        ret.setBackgroundColor(getResources().getColor(2131099841));
                    }

                    Map row = (Map) DisplayUtils.castOrNull(getItem(position));
                    if (row != null) {
                        TextView dist_view = ret.findViewById(trackRowIds[0]);
                        if (dist_view != null) {
                            // Stored distance is divided by 1000 in integer math, so 3350 shows as
                            // 3 followed by the unit string.
                            int valDist = DisplayUtils.getInteger(row, trackRowKeys[0]);
                            valDist /= 1000;
                            String value = String.format("%d%s", valDist,
                                    getString(2131824161));
                            dist_view.setText(ClingCommonUtil.formatSpannableString(value, 9, -1));
                        }

                        TextView valPaceOrSpeed_view = ret.findViewById(trackRowIds[2]);
                        if (valPaceOrSpeed_view != null) {
                            long pace = DisplayUtils.getLong(row, trackRowKeys[2]);
                            CharSequence strPace;
                            // For types 10 to 16 and 1001 the cell shows 3600 / pace, so pace 300
                            // gives 12.0. A non-positive pace shows 0 instead of dividing by zero.
                            // Other types show the raw pace.
                            if (trailType >= 10
                                    && trailType <= 16
                                    || trailType == 1001) {
                                strPace = ClingCommonUtil.formatSpannableKm(pace > 0 ? 3600.0 / pace : 0);
                            } else {
                                strPace = ClingCommonUtil.formatSpannableRaw(pace);
                            }
                            valPaceOrSpeed_view.setText(strPace);
                        }

                        TextView valDelta_view = ret.findViewById(trackRowIds[3]);
                        if (valDelta_view != null) {
                            long deltaPace = DisplayUtils.getLong(row, trackRowKeys[3]);
                            int deltaColor;
                            String strPrefix = "";
                            // A positive delta, meaning a larger pace than the previous split,
                            // gets trackColor and a plus sign. A negative delta gets
                            // trackColorStart with no added prefix, and zero uses a neutral
                            // colour.
                            if (deltaPace > 0) {
                                deltaColor = trackColor;
                                strPrefix = "+";
                            } else if (deltaPace < 0) {
                                deltaColor = trackColorStart;
                            } else {
                                deltaColor = getResources().getColor(2131099856);
                            }

                            valDelta_view.setText(strPrefix + TimeFormat.formatDuration(deltaPace));
                            valDelta_view.setTextColor(deltaColor);
                        }
                    }
                }

                return ret;
            }
        }

        /**
         * Loads the record with stats for the given time, falling back to the cached sportRecord,
         * then rebuilds the table and chart from kmSplits. The AsyncTask body only posts a
         * Runnable, so the rebuild itself runs on the UI thread. trailRecord can still be null
         * when it is handed to the chart.
         */
        private void loadChartData(final long time) {
            trailRecord = TrailRecordDao.loadTrailRecordWithStats(time, 0);
            if (trailRecord == null)
                trailRecord = ImageCache.getInstance().sportRecord;

            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupTrackAdapterArrList(kmSplits);
                            refreshTrackAdapter();
                            if (paceChart != null) {
                                // The chart takes the splits, the type and the record together, so
                                // all three are set before refresh.
                                paceChart.setMilestones(kmSplits, trailType, trailRecord);
                                paceChart.refresh();
                            }
                        }
                    });

                    return null;
                }
            };

            task.execute();
        }

        /**
         * Binds the list and the chart, then gives the chart a fixed look: no touch, no point
         * values, lower labels only and dp-based margins. The constructor runs this before
         * loadChartData can be called, and loadChartData uses both trackListScroll and paceChart.
         */
        private void setupChart() {
            trackListScroll = contentView.findViewById(2131305655);
            trackListScroll.setFocusable(false);
            paceChart = contentView.findViewById(2131305589);
            paceChart.setTouchEnabled(false);
            paceChart.setValuesVisible(false);
            paceChart.setXLabelLayoutVisible(true);
            paceChart.setLabelsEnabled(true);
            paceChart.setChartLayoutTopMargin(DisplayUtils.dp(40));
            paceChart.setYRange(DisplayUtils.dp(45), DisplayUtils.dp(10));
            paceChart.setGoalEnabled(false);
            paceChart.setLableColor(getResources().getColor(2131100235));
            paceChart.setLineColor(getResources().getColor(2131099849));
            paceChart.setXStartLabel1Visible(true);
            paceChart.setXStartLabel2Visible(false);
            paceChart.setXStartLabelTopMargin(DisplayUtils.dp(2));
            paceChart.setLowerLabelsVisible(true);
            paceChart.setUpperLabelsVisible(false);
            paceChart.setYLabelTextSize(10);
            paceChart.setXStartLabels(2131824161);
            paceChart.setXLabelLayoutVisibility(GONE);
            paceChart.setChartTopMargin(1);
            paceChart.setChartBottomMargin(DisplayUtils.dp(12));
            paceChart.setBottomLineBottomMargin(DisplayUtils.dp(25));
            paceChart.setChartXLabelFontSize(DisplayUtils.dp(10));
        }

        /**
         * Inflates the page, retitles the pace column for types 10 to 16 and 1001, sets up the
         * chart and keeps touches on the chart from scrolling the page. trailType is read from the
         * activity at construction, so its value at that moment is the one used for the title.
         */
        public TrackListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            LogUtil.enableTag(TAG);

            contentView = LayoutInflater.from(context).inflate(2131493520,
                    null, true);

            if (trailType >= 10
                    && trailType <= 16
                    || trailType == 1001) {
                TextView paceViewTitle = contentView.findViewById(2131305593);
                paceViewTitle.setText(2131825481);
            }

            setupChart();

            ScrollView scrollView = contentView.findViewById(2131305596);
            // Returning true for touches inside paceChart consumes them, so the scroll view does
            // not scroll while the finger is on the chart. Other touches go on to the scroll view.
            scrollView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int rawX = (int) motionEvent.getRawX();
                    int rawY = (int) motionEvent.getRawY();
                    if (isTouchInView(rawX, rawY, paceChart)) {
                        return true;
                    }
                    return false;
                }
            });

            addView(contentView);
        }
    }

    /**
     * Returns the stored calories unless the record belongs to the current device and the database
     * has a positive distance sum for its time window. In that case the sum replaces the value
     * when stored calories are under 0.5 or the sum exceeds half of them. Example: 100 stored and
     * a sum of 80 gives 80/100 = 0.8 > 0.5, so 80 is returned, while a sum of 40 keeps 100.
     */
    float computeCalories(SportRecord record) {
        float fCal = record.totalCalories;
        if (ClingCommonUtil.isCurrentDevice(userId)) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            float fDist2 = dbHelper.getDistanceSum(record.startTime, record.endTime);
            if (fDist2 > 0.) {
                if (fCal < 0.5 || fDist2 / fCal > 0.5)
                    fCal = fDist2;
            }
        }

        return fCal;
    }

    /**
     * Fills the map statistics panel. The split with the largest pace goes to updateMinPace and
     * the one with the smallest goes to updateMaxPace. Distance, calories, duration and an overall
     * pace then come from the record and the split timestamps. Without a record, only the pace
     * extremes are set.
     */
    private void updateStatistics(ArrayList arrSplits) {
        // update min/max pace
        AddressModel modelMaxPace = findExtremePace(arrSplits, true);
        if (modelMaxPace != null)
            statisticsPanel.updateMinPace(trailType, modelMaxPace.pace);

        AddressModel modelMinPace = findExtremePace(arrSplits, false);
        if (modelMinPace != null)
            statisticsPanel.updateMaxPace(trailType, modelMinPace.pace);

        SportRecord record = TrailRecordDao.loadTrailRecord(startTime, 0);
        if (record == null)
            record = ImageCache.getInstance().sportRecord;

        if (record != null) {
            // Run distance wins when it is positive; otherwise the total distance is shown.
            float runDist = record.runDistance;
            float totalDist = record.totalDistance;
            if (runDist <= 0)
                statisticsPanel.setTotalDistance((int) totalDist);
            else
                statisticsPanel.setTotalDistance((int) runDist);
            statisticsPanel.setCalories(computeCalories(record));
            statisticsPanel.setDuration(record.endTime - record.startTime);
            LogUtil.logInfo(TAG, "total dist = " + totalDist + ", run dist = " + runDist);
            long nCurData = 0;
            long nEndTime = record.endTime;
            long nStartTime = record.startTime;
            long nPace = (long) record.pace;
            LogUtil.logInfo(TAG, "tracking pace (pace0) = " + nPace);
            long valPace = record.runTime;
            LogUtil.logInfo(TAG, "tracking runtime (pace0) = " + valPace);
            // valPace first holds the record's runTime only for logging, then the whole record
            // span. That span is the time used in the pace formulas below.
            valPace = nEndTime - nStartTime;
            LogUtil.logInfo(TAG, "tracking totaltime (pace0) = " + valPace);
            // With at least two splits, the span from the first to the last split replaces the
            // record span when it is shorter and positive. The stored pace is then dropped so it
            // is recomputed from distance. Example: a record span of 3600 and a split span of 3000
            // give valPace 3000 and nPace 0.
            if (arrSplits != null && arrSplits.size() > 1) {
                AddressModel s = (AddressModel) arrSplits.get(0);
                AddressModel e = (AddressModel) arrSplits.get(arrSplits.size() - 1);
                nEndTime = e.timeStamp;
                nStartTime = s.timeStamp;

                nCurData = nEndTime - nStartTime;
                LogUtil.logInfo(TAG, "tracking pace duration (total=%d, sports=%s)",
                        valPace, nCurData);
                if (nCurData > 0 && nCurData < valPace) {
                    valPace = nCurData;
                    if (runDist > 0 || totalDist > 0)
                        nPace = 0;
                }
            }

            // Each positive distance yields a candidate pace of 1000 * time / distance, and the
            // smaller candidate wins, so pace comes from the longer of run and total distance.
            // Example: valPace 3000 and runDist 10000 give 300, and totalDist 10500 gives 285, so
            // 285 is used.
            if (nPace <= 0 || runDist > 0) {
                if (runDist > 0) {
                    nCurData = (long) (1000 * valPace / runDist);
                    if (nPace <= 0 || nPace > nCurData)
                        nPace = nCurData;

                    LogUtil.logInfo(TAG, "tracking pace (run0) = " + nPace);
                }
            }
            if (nPace <= 0 || totalDist > 0) {
                if (totalDist > 0) {
                    nCurData = (long) (1000 * valPace / totalDist);
                    if (nPace <= 0 || nPace > nCurData)
                        nPace = nCurData;

                    LogUtil.logInfo(TAG, "tracking pace (total0) = " + nPace);
                }
            }

            // Clamps pace to the range 0 to 20 * 3600 = 72000 before display.
            if (nPace <= 0)
                nPace = 0;
            if (nPace > 20 * 3600)
                nPace = 20 * 3600;

            LogUtil.logInfo(TAG, "nTrailType (run0) = " + trailType);
            statisticsPanel.updatePace(trailType, nPace);
        }
    }

    /**
     * Creates each page view once, loads statistics and chart data, and installs the adapter in
     * tab order: 0 statistics, 1 track list, 2 trend, 3 summary. The setCurrentItem indices in
     * tabClickListener depend on this order. Swipe paging is turned off, so only the tabs change
     * pages.
     */
    private void setupPages() {
        if (pageList == null)
            pageList = new ArrayList();

        if (statisticsView == null)
            statisticsView = new StatisticsView(this, null);
        statisticsView.refreshStatistics(startTime);
        pageList.add(statisticsView);

        if (trackListView == null)
            trackListView = new TrackListView(this, null);
        trackListView.loadChartData(startTime);
        pageList.add(trackListView);

        if (trendView == null)
            trendView = new TrailRecordTrendView(this, null);
        pageList.add(trendView);

        if (summaryView == null) {
            summaryView = new SummaryView(this, null);
        }
        pageList.add(summaryView);

        RecordPagerAdapter pPageAdapter = new RecordPagerAdapter(pageList);
        viewPager.setAdapter(pPageAdapter);
        viewPager.setScrollable(false);
    }

    /**
     * Slides the view by slideY when down is true, and back to offset 0 otherwise, with a duration
     * argument of 500. The arrow icon is swapped only when the animation ends.
     */
    private void animatePanel(boolean down, View v, float slideY) {
        ViewAnimations.AnimationEndListener listener;
        if (down) {
            listener = new ViewAnimations.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    statisticsPanel.setUpDownImageViewResid(2131232115);
                }
            };
        } else {
            listener = new ViewAnimations.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    statisticsPanel.setUpDownImageViewResid(2131231146);
                }
            };

            slideY = 0;
        }

        ViewAnimations.translateYAndShow(v, slideY, 500, listener);
    }

    /**
     * Pager page showing distance, duration, pace, speed extremes and a stamina block made of
     * workout figures and a heart-rate chart.
     */
    public class StatisticsView extends ClingBaseView {
        private View contentView = null;
        private TextView speedText;
        private TextView avgSpeedText;
        private TextView distanceText;
        private TextView durationText;
        private TextView paceText;
        private TextView staminaScoreText;
        private TextView staminaLevelText;
        private TextView staminaDurationText;
        private TextView staminaRateText;
        private TextView staminaHeightText;
        private TextView staminaWeightText;
        private StaminaView staminaView;

        /**
         * Adds a StaminaView 250 dp tall, full width and centred, to its container.
         * loadStaminaChart later feeds it data.
         */
        private void setupStamina(Context context) {
            ViewGroup container = contentView.findViewById(2131304773);
            staminaView = new StaminaView(context, null);
            int height = DisplayUtils.dp(250);
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
            staminaView.setLayoutParams(params);
            container.addView(staminaView);
        }

        /**
         * Writes a pace into avgSpeedText. Types 10 to 16 and 1001 show 3600 / pace, or 0 for a
         * non-positive pace; other types show minutes and seconds.
         */
        private void setAvgSpeedText(int trailType, long pace) {
            String paceText;
            if (trailType >= 10
                    && trailType <= 16
                    || trailType == 1001) {
                paceText = ClingCommonUtil.formatSpannableWithSuffix(pace > 0 ? 3600.0 / pace : 0, -1).toString();
            } else {
                paceText = TimeFormat.formatMinutesSeconds(pace);
            }

            avgSpeedText.setText(paceText);
        }

        /**
         * Same formatting as setAvgSpeedText, but written to speedText. setMinMaxPaceValue passes
         * the largest split pace here.
         */
        private void setSpeedText(int trailType, long pace) {
            String speedText;
            if (trailType >= 10
                    && trailType <= 16
                    || trailType == 1001) {
                speedText = ClingCommonUtil.formatSpannableWithSuffix(pace > 0 ? 3600.0 / pace : 0, -1).toString();
                LogUtil.logInfo(TAG, "strSpeed is " + speedText);
            } else {
                speedText = TimeFormat.formatMinutesSeconds(pace);
            }

            this.speedText.setText(speedText);
        }

        /**
         * Types 10 to 16 and 1001 show a dash in the pace field; other types show minutes and
         * seconds.
         */
        private void setPaceText(int trailType, long pace) {
            if (trailType >= 10
                    && trailType <= 16
                    || trailType == 1001) {
                paceText.setText("-");
            } else {
                paceText.setText(TimeFormat.formatMinutesSeconds(pace));
            }
        }

        /**
         * Binds the text fields from the inflated page. This must run before any setter in this
         * class touches them, which the constructor ensures.
         */
        private void bindTextViews() {
            speedText = contentView.findViewById(2131305304);
            avgSpeedText = contentView.findViewById(2131305302);
            distanceText = contentView.findViewById(2131303557);
            durationText = contentView.findViewById(2131303558);
            paceText = contentView.findViewById(2131303560);
            staminaScoreText = contentView.findViewById(2131303562);
            staminaLevelText = contentView.findViewById(2131303564);
            staminaDurationText = contentView.findViewById(2131303566);
            staminaRateText = contentView.findViewById(2131303568);
            staminaHeightText = contentView.findViewById(2131303570);
            staminaWeightText = contentView.findViewById(2131303572);
        }

        private void setDuration(long duration) {
            durationText.setText(TimeFormat.formatDuration(duration));
        }

        private void setMinMaxPaceValue(ArrayList arrSplits) {
            // update min/max pace
            AddressModel modelMaxPace = findExtremePace(arrSplits, true);
            if (modelMaxPace != null)
                setSpeedText(trailType, modelMaxPace.pace);

            AddressModel modelMinPace = findExtremePace(arrSplits, false);
            if (modelMinPace != null)
                setAvgSpeedText(trailType, modelMinPace.pace);
        }

        /**
         * Formats metres as kilometres, with fewer decimals as the value grows: up to 10000 two
         * decimals, up to 10000000 one, above that none. Example: 5230 shows 5.23 and 12500 shows
         * 12.5. Locale.US keeps the dot as the decimal separator.
         */
        private void setTotalDistance(int nDistance) {
            String formatKm;
            if (nDistance > 10000000) {
                formatKm = "%.0f";
            } else if (nDistance > 10000) {
                formatKm = "%.1f";
            } else {
                formatKm = "%.2f";
            }
            String strDistanceKm = String.format(Locale.US, formatKm, nDistance / 1000.f);
            distanceText.setText(strDistanceKm);
        }

        /**
         * Fills the stamina figures only for a positive workout id whose Workout is already
         * stored. Otherwise the fields keep their current text.
         */
        private void setStaminaValue(int workoutId) {
            if (workoutId > 0) {
                Workout workout = StaminaWorkoutDb.getInstance().queryByWorkoutId(workoutId);
                if (workout != null) {
                    staminaScoreText.setText(String.valueOf(workout.score));
                    staminaLevelText.setText(String.valueOf((int) (workout.staminaLevel)));
                    staminaDurationText.setText(DateUtils.formatDuration(workout.timeSeconds));
                    staminaRateText.setText(String.valueOf(workout.heartrateAvg));
                    staminaHeightText.setText(String.valueOf(workout.height));
                    staminaWeightText.setText(String.valueOf(workout.weight));

                }
            }
        }

        /**
         * Queries heart-rate entries from the activity's startTime to the given end time and
         * redraws the chart with x axis type 2.
         */
        private void loadStaminaChart(long endTime) {
            ArrayList staminaInfoList = StaminaHrDb.getInstance().queryByTimeRange(startTime, endTime);
            staminaView.setData(staminaInfoList);
            staminaView.setXAxisType(2);
            staminaView.refresh();
        }

        /**
         * Recomputes the page from kmSplits and the record at the given time, falling back to the
         * cached sportRecord. As in loadChartData, the AsyncTask only posts to the UI thread, so
         * queries and view updates happen there. Pace here uses only the run distance, not the
         * total distance that updateStatistics also weighs. The stamina part uses a record loaded
         * by the activity's startTime rather than by time.
         */
        public void refreshStatistics(final long time) {
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMinMaxPaceValue(kmSplits);
                            SportRecord record = TrailRecordDao.loadTrailRecordWithStats(time, 0);
                            if (record == null)
                                record = ImageCache.getInstance().sportRecord;

                            if (record != null) {
                                float runDist = record.runDistance;
                                float totalDist = record.totalDistance;
                                if (runDist <= 0)
                                    setTotalDistance((int) totalDist);
                                else
                                    setTotalDistance((int) runDist);
                                setDuration(record.endTime - record.startTime);
                                long nCurData = 0;
                                long nEndTime = record.endTime;
                                long nStartTime = record.startTime;
                                long nPace = (long) record.pace;
                                LogUtil.logInfo(TAG, "tracking pace (pace1) = " + nPace);
                                long valPace = nEndTime - nStartTime;
                                if (kmSplits != null && kmSplits.size() > 1) {
                                    AddressModel s = (AddressModel) kmSplits.get(0);
                                    AddressModel e = (AddressModel) kmSplits.get(kmSplits.size() - 1);
                                    nEndTime = e.timeStamp;
                                    nStartTime = s.timeStamp;

                                    nCurData = nEndTime - nStartTime;
                                    LogUtil.logInfo(TAG, "tracking pace duration (total=%d, sports=%s)",
                                            valPace, nCurData);
                                    if (nCurData > 0 && nCurData < valPace) {
                                        valPace = nCurData;
                                        if (runDist > 0 || totalDist > 0)
                                            nPace = 0;
                                    }
                                }

                                // A positive run distance replaces the stored pace when that pace
                                // is unset or larger than 1000 * valPace / runDist. With runDist 0
                                // the stored pace is kept.
                                if (nPace <= 0 || runDist > 0) {
                                    if (runDist > 0) {
                                        nCurData = (long) (1000 * valPace / runDist);
                                        if (nPace <= 0 || nPace > nCurData)
                                            nPace = nCurData;

                                        LogUtil.logInfo(TAG, "tracking pace (run1) = " + nPace);
                                    }
                                }

                                if (nPace <= 0)
                                    nPace = 0;
                                if (nPace > 20 * 3600)
                                    nPace = 20 * 3600;

                                setPaceText(trailType, nPace);
                            }

                            // Loaded without stats and without the cached fallback, so stamina
                            // values and the chart appear only for records found in
                            // TrailRecordDao.
                            SportRecord record2 =
                                    TrailRecordDao.loadTrailRecord(startTime, 0);
                            if (record2 != null) {
                                setStaminaValue(record2.workoutId);
                                loadStaminaChart(record2.endTime);
                            }
                        }
                    });

                    return null;
                }
            };

            task.execute();
        }

        /**
         * Inflates the page, binds the text fields and inserts the stamina chart before adding the
         * content view.
         */
        public StatisticsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            LogUtil.enableTag(TAG);

            contentView = LayoutInflater.from(context).inflate(2131493521,
                    null, true);

            bindTextViews();

            setupStamina(context);

            addView(contentView);
        }
    }

    /**
     * Pager page listing up to three question texts stored for the record's workout.
     */
    public class SummaryView extends ClingBaseView {
        private View contentView;

        private TextView firstInfoText;
        private TextView secondInfoText;
        private TextView thirdInfoText;

        /**
         * Fills the three texts in order from the queried list; entries past the list size leave
         * their text views as inflated. Without a record nothing is set. It runs only once, from
         * the constructor.
         */
        private void bindSummaryViews() {
            firstInfoText = contentView.findViewById(2131305311);
            secondInfoText = contentView.findViewById(2131305314);
            thirdInfoText = contentView.findViewById(2131305308);

            SportRecord record = TrailRecordDao.loadTrailRecord(startTime, 0);
            if (record != null) {
                ArrayList questions = StaminaWorkoutDb.getInstance().queryQuestions(record.workoutId);
                if (questions != null && questions.size() > 0) {
                    firstInfoText.setText((CharSequence) questions.get(0));
                    if (questions.size() > 1)
                        secondInfoText.setText((CharSequence) questions.get(1));
                    if (questions.size() > 2)
                        thirdInfoText.setText((CharSequence) questions.get(2));
                }
            }
        }

        public SummaryView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            contentView = LayoutInflater.from(context).inflate(2131493522, null,
                    true);

            bindSummaryViews();
            addView(contentView);
        }
    }

    /**
     * Adapter over the fixed page list; all paging behaviour comes from BasePagerAdapter.
     */
    private class RecordPagerAdapter extends BasePagerAdapter {

        public RecordPagerAdapter(List pageList)
        {
            super(pageList);
        }
    }

    /**
     * Handles all five tabs. It first hides every indicator and both extra highlight views, then
     * colours the clicked tab and shows its marker. The map tab shows the map and hides the pager.
     * The trail, pace, stamina and splits tabs hide the map and select pager items 0 to 3, which
     * is the order setupPages adds pages in.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            trailIndicator.setVisibility(View.GONE);
            paceIndicator.setVisibility(View.GONE);
            mapIndicator.setVisibility(View.GONE);
            View view = findViewById(2131303766);
            View view1 = findViewById(2131303762);
            view.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            TextView textView1 = findViewById(2131305201);
            TextView textView2 = findViewById(2131305197);
            if (v.getId() == 2131305200) {
                mapTab.setTextColor(
                        getResources().getColor(2131099844));
                mapIndicator.setVisibility(View.VISIBLE);
                trailTab.setTextColor(getResources().getColor(2131099849));
                paceTab.setTextColor(getResources().getColor(2131099849));
                textView1.setTextColor(getResources().getColor(2131099849));
                textView2.setTextColor(getResources().getColor(2131099849));
                mapContainer.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            } else if (v.getId() == 2131305198) {
                mapTab.setTextColor(getResources().getColor(2131099849));
                trailTab.setTextColor(getResources().getColor(2131099844));
                trailIndicator.setVisibility(View.VISIBLE);
                paceTab.setTextColor(getResources().getColor(2131099849));
                textView1.setTextColor(getResources().getColor(2131099849));
                textView2.setTextColor(getResources().getColor(2131099849));
                mapContainer.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
            } else if (v.getId() == 2131305199) {
                mapTab.setTextColor(getResources().getColor(2131099849));
                trailTab.setTextColor(getResources().getColor(2131099849));
                paceTab.setTextColor(getResources().getColor(2131099844));
                textView1.setTextColor(getResources().getColor(2131099849));
                textView2.setTextColor(getResources().getColor(2131099849));
                paceIndicator.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(1);
            } else if (v.getId() == 2131300382) {
                view.setVisibility(View.VISIBLE);
                mapTab.setTextColor(getResources().getColor(2131099849));
                trailTab.setTextColor(getResources().getColor(2131099849));
                paceTab.setTextColor(getResources().getColor(2131099849));
                textView1.setTextColor(getResources().getColor(2131099844));
                textView2.setTextColor(getResources().getColor(2131099849));
                mapContainer.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(2);
            } else if (v.getId() == 2131300378) {
                view1.setVisibility(View.VISIBLE);
                mapTab.setTextColor(getResources().getColor(2131099849));
                trailTab.setTextColor(getResources().getColor(2131099849));
                paceTab.setTextColor(getResources().getColor(2131099849));
                textView1.setTextColor(getResources().getColor(2131099849));
                textView2.setTextColor(getResources().getColor(2131099844));
                mapContainer.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(3);
            }
        }
    };

    /**
     * Both map providers forward zoom changes to updateMarkersByZoom with the current marker
     * toggle. Only the listener for the provider chosen in startLocationUpdates is registered.
     */
    private GoogleMap.OnCameraChangeListener googleCameraListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            float zoom = position.zoom;
            updateMarkersByZoom(markLocated, zoom);
        }
    };

    private AMap.OnCameraChangeListener aMapCameraListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(com.amap.api.maps.model.CameraPosition position) {
            float zoom = position.zoom;
            updateMarkersByZoom(markLocated, zoom);
        }

        // Finish events need no work, because every camera change has already updated the markers.
        @Override
        public void onCameraChangeFinish(com.amap.api.maps.model.CameraPosition position) {
        }
    };

    /**
     * Loads the record in the background and copies its steps, heart rate and active minutes. It
     * loads cached points for other users and decides whether to request GPS data from the server.
     * It also fetches the stamina workout if it is not stored. onPostExecute then redraws from
     * whatever points were loaded.
     */
    AsyncTask loadRecordTask = new AsyncTask() {
        @Override
        protected Void doInBackground(Object... params) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            int minPointCount = 0;
            SportRecord record = TrailRecordDao.loadTrailRecordWithStats(startTime, 0);
            if (record == null)
                record = ImageCache.getInstance().sportRecord;

            // The number of points needed to skip the server request is a quarter of the record
            // span; the cast applies before the division. Example: a span of 3600 needs more than
            // 900 stored points. Without a record, or with a negative span, the threshold stays 0.
            int quarterDuration;
            if (record != null)
                quarterDuration = (int) (record.endTime - record.startTime) / 4;
            else
                quarterDuration = 0;
            if (quarterDuration >= 0)
                minPointCount = quarterDuration;

            if (record != null) {
                mnTotalSteps = record.totalSteps;
                mnHeartrate = record.avgHeartRate;
                mlActiveMinutes = record.activeMinutes;
            }
            // Other users' tracks come from the map cache, and parseGpsData appends them to
            // gpsPoints.
            if (!ClingCommonUtil.isCurrentDevice(userId)) {
                Map map = loadMapCache(userId, gpsId);
                parseGpsData(map);
            }

            // ask the server for the track unless enough points are already stored
            boolean needRequest = true;
            // For other users, any cached point is enough. For the current device, the request is
            // skipped only when the database holds more than minPointCount points and the record
            // has steps. gpsPoints must also already be non-empty, as updateMapView leaves it
            // after loadTrackPoints.
            if (gpsPoints != null && gpsPoints.size() > 0) {
                if (!ClingCommonUtil.isCurrentDevice(userId)) {
                    needRequest = false;
                } else {
                    ArrayList dbPoints = (ArrayList) DisplayUtils.castOrNull(dbHelper.getGpsPoints(startTime));
                    if (dbPoints != null && dbPoints.size() > minPointCount && mnTotalSteps > 0)
                        needRequest = false;
                }
            }
            // The request needs a record for its time range and gps id, and the reply arrives at
            // responseListener.
            if (needRequest && networkRequester != null && record != null) {
                networkRequester.requestGpsDataSet(record.startTime, record.endTime, record.gpsId,
                        userId, responseListener);
            }

            // Fetches the stamina workout only when it is missing locally, so setStaminaValue can
            // find it later.
            if (record != null && record.workoutId > 0 && StaminaWorkoutDb.getInstance().queryByWorkoutId(record.workoutId) == null)
                loadSingleWorkout(record.workoutId);

            return null;
        }

        // Runs on the UI thread. The pages are refreshed only once setupPages has added them,
        // which the size check tests.
        @Override
        protected void onPostExecute(Object result) {
            if (gpsPoints != null && gpsPoints.size() > 0) {
                updateMapView(startTime);
                if (pageList != null && pageList.size() >= 2) {
                    statisticsView.refreshStatistics(startTime);
                    trackListView.loadChartData(startTime);
                }
            }
        }
    };

    private final int requestLimit = 10;

    /**
     * Handles server replies. Only GPS get responses change state, and only GPS set failures
     * dismiss the progress indicator.
     */
    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object obj) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
            showErrorMessage(obj);
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                dismissProgressAsync();
            }
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        // For GPS get responses, appends the returned points and then stores them. The current
        // device saves them to the database under the record's gps id and start time. Other users
        // save them to the map cache, where they are also sorted by timestamp. The map and pages
        // are then redrawn on the UI thread under adapterLock. The method always returns false.
        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/get?access_token")
                    && map != null) {
                parseGpsData(map);
                if (gpsPoints != null && gpsPoints.size() > 0) {
                    // The cached sportRecord is preferred over the database record here, the
                    // reverse of the order used elsewhere in this activity.
                    SportRecord summary = ImageCache.getInstance().sportRecord;
                    if (summary == null)
                        summary = TrailRecordDao.loadTrailRecordWithStats(startTime, 0);
                    // Falls back to the activity's gpsId and startTime when no record is found.
                    int summaryGpsId = summary != null ? summary.gpsId : gpsId;
                    long summaryStartTime = summary != null ? summary.startTime : startTime;
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                    if (ClingCommonUtil.isCurrentDevice(userId)) {
                        dbHelper.saveGpsPoints(summaryGpsId, (int) summaryStartTime, gpsPoints);
                    } else {
                        saveMapCache(userId, gpsId, map);
                        if (gpsPoints != null) {
                            Collections.sort(gpsPoints, new AddressModel.TimeComparator());
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (adapterLock) {
                                updateMapView(startTime);
                                if (pageList != null && pageList.size() >= 2) {
                                    statisticsView.refreshStatistics(startTime);
                                    trackListView.loadChartData(startTime);
                                }
                            }
                        }
                    });
                }
            }
            return false;
        }
    };

    /**
     * Reads the start time, type, user, gps id and navigation origin from the intent, then sets up
     * the tabs, panel and title. Non-positive user and gps ids keep their defaults, and a missing
     * gps id is taken from the cached sportRecord. The map tab is selected at start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                startTime = bundle
                        .getLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME");
                trailType = bundle.getInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE");
                int nUserId = bundle.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_TRACK_RECORD_USER_ID");
                int nGpsId = bundle.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_TRACK_RECORD_GPS_ID");
                navFrom = bundle.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_NAV_FROM");

                if (nUserId > 0)
                    userId = nUserId;
                if (nGpsId > 0)
                    gpsId = nGpsId;
            }
        }

        if (gpsId <= 0 && ImageCache.getInstance().sportRecord != null)
            gpsId = ImageCache.getInstance().sportRecord.gpsId;

        LogUtil.logInfo(TAG, "track record: gpdid=%d, start time=%d", gpsId, startTime);

        if (navBar != null) {
            navBar.setNavTitle(DateUtils.formatDateTimeMinutes(startTime));
            // The right nav button is shown and clickable only when navFrom is 0.
            if (navFrom == 0) {
                navBar.setNavRightImageSize(DisplayUtils.dp(20), DisplayUtils.dp(20));
                navBar.offsetNavRightView(DisplayUtils.dp(10));
                navBar.setNavRightImage(2131231163);

                navBar.setNavRightViewVisible(true);
                navBar.setNavRightClickable(true);
            } else {
                navBar.setNavRightViewVisible(false);
                navBar.setNavRightClickable(false);
            }
        }

        viewPager = findViewById(2131305614);

        mapContainer = findViewById(2131300462);
        mapContainer.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        mapTab = findViewById(2131305200);
        trailTab = findViewById(2131305198);
        paceTab = findViewById(2131305199);
        mapIndicator = findViewById(2131303765);
        trailIndicator = findViewById(2131303763);
        paceIndicator = findViewById(2131303764);

        // Types 10 to 16 and 1001 give the pace tab a different title string.
        if (trailType >= 10
                && trailType <= 16
                || trailType == 1001) {
            paceTab.setText(getString(2131825481));
        }

        trailTab.setOnClickListener(tabClickListener);
        mapTab.setOnClickListener(tabClickListener);
        paceTab.setOnClickListener(tabClickListener);

        mapTab.setTextColor(getResources().getColor(2131099844));
        mapIndicator.setVisibility(View.VISIBLE);
        trailIndicator.setVisibility(View.GONE);
        paceIndicator.setVisibility(View.GONE);
        mapContainer.setVisibility(View.VISIBLE);

        RelativeLayout staminaBtn = findViewById(2131300382);
        RelativeLayout splitsBtn = findViewById(2131300378);

        staminaBtn.setOnClickListener(tabClickListener);
        splitsBtn.setOnClickListener(tabClickListener);

        statisticsPanel = findViewById(2131299315);
        // Toggles panelExpanded. The panel slides by its bottom height when it collapses and back
        // to 0 when it expands.
        statisticsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelExpanded = !panelExpanded;
                float slideY = statisticsPanel.getBottomHeight();
                animatePanel(!panelExpanded, statisticsPanel, slideY);
            }
        });

        // The toggle state is stored so later camera changes keep it, and the markers update at
        // once for the current zoom.
        statisticsPanel.setMarkLoacteListener(new MapStatisticsView.MarkLocateListener() {
            @Override
            public void onToggled(boolean newLocated) {
                markLocated = newLocated;

                updateMarkersByZoom(markLocated,
                        getCurrentZoom());
            }
        });

        // The title and the icon both derive from trailType through ClingCommonUtil.
        TextView titleText = findViewById(2131305196);
        ImageView iconView = findViewById(2131304420);

        String title = getResources().getString(ClingCommonUtil.getTrailTypeNameId(trailType));
        titleText.setText(title);
        iconView.setImageResource(ClingCommonUtil.getIconForDeviceCode(trailType));
    }

    /**
     * On the track list page, pager item 1, flings return false without reaching the base class.
     * Everywhere else the base class handles them.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (viewPager.getVisibility() == View.VISIBLE && viewPager.getCurrentItem() == 1)
            return false;
        else
            return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(2131493074);
    }

    @Override
    protected void initMapViews() {
        googleMapView = findViewById(2131299314);
        aMapView = findViewById(2131299313);
    }

    @Override
    protected void initNavBar() {
        navBar = findViewById(2131299331);
    }

    /**
     * The order of steps matters. computePaceAndSpeed fills each point's distance, which
     * buildKmSplits sums, and correctTrackPoints runs in between on the same list. The splits then
     * drive the markers and the panel statistics, and the camera fits all points with a 230 dp
     * bottom inset.
     */
    @Override
    protected void onTrackReady(ArrayList arrPoints) {
        gpsPoints = arrPoints;

        computePaceAndSpeed(gpsPoints);
        correctTrackPoints(gpsPoints);

        kmSplits = buildKmSplits(gpsPoints);
        addKmMarkers(kmSplits);
        // maskHeight pads the top, left and right of the fitted bounds.
        int h = maskHeight;
        moveCameraToBoundsRect(toLatLngArray(gpsPoints), new Rect(h, h, h, DisplayUtils.dp(230)));

        updateStatistics(kmSplits);
    }

    /**
     * Shows progress while a screenshot is requested. onScreenshotTaken handles the resulting
     * bitmap.
     */
    @Override
    protected void onNavText2Clicked() {
        showDefaultProgress();
        takeMapScreenshot();
        dismissProgressAsync();
    }

    /**
     * Saves the map bitmap as a PNG to a fixed cache file and opens PostActivity with its path,
     * the gps id and origin type 3. Each screenshot overwrites the same file.
     */
    @Override
    protected void onScreenshotTaken(Bitmap bitmap, int nIndexMap) {
        ClingCommonUtil.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 90,
                ImageLoader.getCachePath("Cling_Map_Shoot.png"));

        String strScreenshotPath = ImageLoader.getCachePath("Cling_Map_Shoot.png");

        Bundle bundle = new Bundle();
        bundle.putInt("PostOriginType", 3);
        bundle.putLong("maptrail_gpsid", gpsId);
        bundle.putString("maptrail_screenshot_savepath",
                strScreenshotPath);

        openActivityWithBundle(PostActivity.class, bundle);
    }

    /**
     * Starts AMap location if the service exists and sets up whichever map checkLocationModule
     * selects. It then draws the stored track and builds the pages under adapterLock, and finally
     * starts loadRecordTask. loadRecordTask is a single AsyncTask instance, and Android lets an
     * AsyncTask execute only once.
     */
    @Override
    protected void startLocationUpdates() {
        ClingLocationService service = locationService;
        if (service != null) {
            service.startAmapLocation();
        }

        if (ClingCommonUtil.checkLocationModule()) {
            googleMap.setMyLocationEnabled(false);
            googleMap.setOnCameraChangeListener(googleCameraListener);
        } else {
            aMap.setMyLocationEnabled(false);
            aMap.setOnCameraChangeListener(aMapCameraListener);
        }

        synchronized (adapterLock) {
            updateMapView(startTime);
            setupPages();
        }

        loadRecordTask.execute();
    }

    @Override
    protected void onRefresh() {
    }

    /**
     * Clears the overlays and redraws the mask and the track. For the current device the points
     * are reloaded from the database, which replaces gpsPoints; otherwise the in-memory points are
     * drawn. The parameter shadows the field of the same name.
     */
    public void updateMapView(long startTime) {
        clearOverlays();
        addMapMask();

        if (ClingCommonUtil.isCurrentDevice(userId)) {
            gpsPoints = loadTrackPoints(startTime);
        } else {
            drawTrackLines(gpsPoints);
        }
    }

    /**
     * Inflates a marker view. Types 0 and 2 show an image and hide the number, while type 1 shows
     * kmIndex with its margins cleared. The marker is added on the UI thread slightly south of the
     * split point, with a larger offset on AMap than on Google Maps. AMap markers also carry the
     * split model, and start and end markers get z-index 4.
     */
    private void addKmMarker(final AddressModel model, final int kmIndex, final int type) {
        if (model != null) {
            final View markerView = getLayoutInflater().inflate(2131493404, null);
            final TextView textView = markerView.findViewById(2131302524);
            textView.setText(String.format(Locale.US, "%d", kmIndex));
            final Object map = ClingCommonUtil.checkLocationModule() ? googleMap : aMap;
            ImageView imageView = markerView.findViewById(2131298362);
            if (type == 0) {
                textView.setVisibility(View.GONE);
                imageView.setImageResource(2131230987);
                imageView.setVisibility(View.VISIBLE);
            } else if (type == 2) {
                textView.setVisibility(View.GONE);
                imageView.setImageResource(2131230986);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                textView.setLayoutParams(params);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    double lat;
                    if (ClingCommonUtil.checkLocationModule())
                        lat = model.lat - 0.000005;
                    else
                        lat = model.lat - 0.00005;
                    Object marker = addViewMarker(map, markerView, lat, model.lng);
                    if (marker instanceof Marker) {
                        ((Marker) marker).setObject(model);
                        if (type == 0 || type == 2) {
                            ((Marker) marker).setZIndex(4);
                        }
                    } else if (marker instanceof com.google.android.gms.maps.model.Marker) {

                    }
                }
            });
        }
    }

    /**
     * Loads the stored points for the given time, draws them and returns the list, which
     * updateMapView stores as gpsPoints.
     */
    private ArrayList loadTrackPoints(final long time) {
        ArrayList points = (ArrayList) DisplayUtils.castOrNull(
                DatabaseHelper.getInstance().getGpsPoints(time)
        );
        drawTrackLines(points);
        return points;
    }

    /**
     * Builds a LatLng array of the type the active map provider uses, one entry per point in
     * order. It returns null for null or empty input.
     */
    private Object[] toLatLngArray(ArrayList gpsPoints) {
        Object[] ret = null;
        if (gpsPoints != null && gpsPoints.size() > 0) {
            for (int ii = 0; ii < gpsPoints.size(); ii++) {
                AddressModel model = (AddressModel) gpsPoints.get(ii);
                if (ClingCommonUtil.checkLocationModule()) {
                    if (ret == null)
                        ret = new LatLng[gpsPoints.size()];
                    ret[ii] = new LatLng(model.lat, model.lng);
                } else {
                    if (ret == null)
                        ret = new com.amap.api.maps.model.LatLng[gpsPoints.size()];
                    ret[ii] = new com.amap.api.maps.model.LatLng(model.lat, model.lng);
                }
            }
        }

        return ret;
    }

    /**
     * Builds kilometre splits from valid points. The first and last points, and the first point at
     * or beyond each next whole kilometre, become copies with the running distance, milestone
     * number, segment distance, time and pace. Example: with 100 per point, the points reaching
     * 1000 and 2000 become milestones 1 and 2. Returns null when no split is made.
     */
    private ArrayList buildKmSplits(ArrayList arrGpsPoint) {
        ArrayList<AddressModel> arrKmSplits = null;
        if (arrGpsPoint != null && arrGpsPoint.size() > 0) {
            float fDist = 0;
            int nKm = 1;
            AddressModel lastModel = null;
            for (int ii = 0; ii < arrGpsPoint.size(); ++ii) {
                AddressModel model = (AddressModel) arrGpsPoint.get(ii);
                if (model.valid) {
                    if (model.distance > 0)
                        fDist += model.distance;

                    if (model.timeStamp < 1483200000L
                            && model.distance > 900) { // older records: the point's distance is taken as the running total
                        fDist = model.distance;
                    }

                    model.totalDistance = (int) fDist;

                    // Milestones are compared against nKm * 1000, and nKm is set from the split
                    // just added. So a jump from 900 to 3100 produces one split with milestone 3,
                    // and the next target becomes 4000.
                    if (ii == 0
                            || ii == (arrGpsPoint.size() - 1)
                            || fDist >= nKm * 1000) {
                        AddressModel copy = new AddressModel();
                        copy.timeStamp = model.timeStamp;
                        copy.lat = model.lat;
                        copy.lng = model.lng;
                        copy.totalDistance = model.totalDistance;
                        copy.milestoneNum = (int) (fDist / 1000);
                        if (lastModel != null) {
                            copy.distance = fDist - lastModel.totalDistance;
                            copy.duration = model.timeStamp - lastModel.timeStamp;

                            // Pace is time per 1000 distance, so a duration of 300 over a distance
                            // of 1000 gives pace 300. Values of 6 or less are replaced by the
                            // previous split's pace.
                            if (copy.distance > 0) {
                                copy.pace = (long) (1000 * copy.duration / copy.distance);
                                if (copy.pace <= 6)
                                    copy.pace = lastModel.pace;
                            }

                            // Deltas start from the third split, once the list already holds two.
                            // Earlier splits keep the default delta.
                            if (arrKmSplits != null && arrKmSplits.size() > 1) {
                                copy.deltaPace = copy.pace - lastModel.pace;
                            }
                        }

                        lastModel = copy;
                        nKm = copy.milestoneNum + 1;
                        if (arrKmSplits == null)
                            arrKmSplits = new ArrayList<AddressModel>();
                        arrKmSplits.add(copy);
                    }
                }
            }
        }

        return arrKmSplits;
    }

    /**
     * Returns the split with the largest pace (bMax) or the smallest positive pace; splits with
     * pace 0 or less are ignored. On ties the first split found wins, and when none qualifies the
     * last split is returned. Example: paces 0, 320, 290, 310 give 320 for max and 290 for min.
     * Null or empty input returns null.
     */
    private AddressModel findExtremePace(ArrayList arrKmSplits, boolean bMax) {
        AddressModel extreme = null;
        if (arrKmSplits != null && arrKmSplits.size() > 0) {
            long nPace = bMax ? 1 : Long.MAX_VALUE;
            extreme = (AddressModel) arrKmSplits.get(arrKmSplits.size() - 1);
            for (AddressModel model : (ArrayList<AddressModel>) arrKmSplits) {
                if (model.pace > 0) {
                    if (bMax) {
                        if (model.pace > nPace) {
                            nPace = model.pace;
                            extreme = model;
                        }
                    } else {
                        if (model.pace < nPace) {
                            nPace = model.pace;
                            extreme = model;
                        }
                    }
                }
            }
        }

        return extreme;
    }

    /**
     * Reads the response's data map. For other users, or when the record left them unset, heart
     * rate, steps and active minutes come from it. Each gps entry becomes a TrackRecord appended
     * to gpsPoints, which is created on first use and never cleared here.
     */
    private void parseGpsData(Map map) {
        if (map != null) {
            LogUtil.logInfo(TAG, "mapgps is " + map.toString());
            Map data = DisplayUtils.getMap(map, "data");
            if (!ClingCommonUtil.isCurrentDevice(userId) || mnHeartrate <= 0)
                mnHeartrate = DisplayUtils.getInteger(data, "avghr");
            if (!ClingCommonUtil.isCurrentDevice(userId) || mnTotalSteps <= 0)
                mnTotalSteps = DisplayUtils.getInteger(data, "totalstep");
            if (!ClingCommonUtil.isCurrentDevice(userId) || mlActiveMinutes <= 0)
                mlActiveMinutes = DisplayUtils.getLong(data, "activeminutes");

            ArrayList arrGps = DisplayUtils.getList(data, "gps");
            if (arrGps != null && arrGps.size() > 0) {
                LogUtil.logInfo(TAG, "arrGPS.size() is " + arrGps.size());
                for (Map gpsMap : (ArrayList<Map>) arrGps) {
                    TrackRecord trackRecord = new TrackRecord(gpsMap);
                    if (gpsPoints == null)
                        gpsPoints = new ArrayList();
                    gpsPoints.add(trackRecord);
                }
            }
        }
    }

    /**
     * Smooths points in blocks of 5, then gives each point its distance and time from the previous
     * valid point. Each point also gets a pace over a sliding window of up to 10 segments.
     * Example: at point 12 the window covers points 2 to 12, so pace = 1000 * (t12 - t2) / (d3 +
     * ... + d12). Pace is set only when the window distance exceeds 0.1.
     */
    private void computePaceAndSpeed(ArrayList<AddressModel> arrGpsPoint) {
        if (arrGpsPoint != null && arrGpsPoint.size() > 0) {
            float fCurDist = 0;
            AddressModel last = null;
            long nTimeStart = 0;
            for (int ii = 0; ii < arrGpsPoint.size(); ii++) {
                // Smoothing runs before point ii is read, so each block of five is adjusted before
                // any of its points is measured.
                if (ii % 5 == 0)
                    smoothTrackPoints(arrGpsPoint, ii, 5 /*window_size*/);
                AddressModel model = arrGpsPoint.get(ii);
                // Dropping the segment of the point ten places back keeps the window at the last
                // ten segments, and that point's timestamp starts the window.
                if (ii >= 10) {
                    AddressModel model2 = arrGpsPoint.get(ii - 10);
                    nTimeStart = model2.timeStamp;
                    fCurDist -= model2.distance;
                } else if (ii == 0) {
                    nTimeStart = model.timeStamp;
                    fCurDist = 0;
                }

                if (last != null) {
                    model.duration = model.timeStamp - last.timeStamp;
                    model.distance = DisplayUtils.calcDistance(last.lat, last.lng,
                            model.lat, model.lng);
                    fCurDist += model.distance;
                    if (fCurDist > 0.1)
                        model.pace = (long) (1000 * (model.timeStamp - nTimeStart) / fCurDist);
                } else {
                    model.duration = 0;
                    model.distance = 0;
                    model.pace = 0;
                }

                last = model;

                // An invalid point breaks the chain, so the next point gets zero duration,
                // distance and pace.
                if (!model.valid)
                    last = null;
            }
        }
    }
}
