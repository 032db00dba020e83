/*
 * Records a timed GPS trail session on a two-page screen, with a map page and a statistics page.
 * The user enters an hours/minutes limit and presses start. That starts a per-minute countdown and
 * uses the current epoch second as the local sport id. Each track point from the location callback
 * is handled off the UI thread by onLocationUpdate. It keeps fixes more accurate than 20, adds up
 * distance, moving time and calories in ImageCache singleton fields, and stores each point in
 * DatabaseHelper under that id. Once five new filtered points have piled up, it draws another line
 * segment on AMap or Google Maps on the UI thread. When the limit passes, or the user presses
 * pause or back, a confirm popup appears. Confirming writes a local SportRecord, then uploads the
 * GPS points and the sport record in a chain through uploadCallback before the activity closes.
 */
package com.tortavia.cling.map;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingMapBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.TimeFormat;

import app.adapter.LimitedAdapter;
import app.gps.db.TrailRecordDao;
import app.health.model.LocationSample;
import app.model2.AddressModel;
import app.model2.SportRecord;
import app.model2.TrackRecord;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;

import cling.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Page 0 holds the map, the time-limit inputs and the start/pause button; page 1 holds the totals
 * and the stop button. The pager cannot be swiped, so pages change only through the two image
 * buttons wired to pageSwitchClickListener.
 */
@Deprecated
public class MyTrailStartActivity extends ClingMapBaseActivity {

    /**
     * Intent extra holding the sport type id; it defaults to 0 when absent. In this class it feeds
     * only the startup log line.
     */
    public static final String BUNDLE_STRING_MAP_SPORT_TYPE_ID =
            "com.tortavia.cling.map.MyTrailStartActivity.BUNDLE_STRING_MAP_SPORT_TYPE_ID";

    /**
     * Page indices, matching the order of pageLayoutIds and the pager positions;
     * pageSwitchClickListener assigns the literals 1 and 0, so these values must stay 0 and 1.
     */
    public static final int ViewPageTrackMap = 0;
    public static final int ViewPageDataShow = 1;

    private Bundle savedState = null;

    int sportTypeId = 0;
    /**
     * Read once when the activity object is built; it picks Google Maps (true) or AMap (false) for
     * drawing, for the my-location layer and for the location source.
     */
    private boolean isGoogleMap = ClingCommonUtil.checkLocationModule();

    // define the id of the page to show
    private static final int[] pageLayoutIds = new int[]{
            R.layout.activity_activity_trail_page_trackmap,
            R.layout.activity_activity_trail_page_data
    };

    // internal variables
    private boolean softInputAdjusted = false;
    /**
     * Set once the time limit has passed, either in onLocationUpdate or on a pause press; it
     * switches the popup to the finished message with cancel disabled, and makes the data page
     * show timeSetSeconds as the duration.
     */
    private boolean trackFinished = false;
    /**
     * Recomputed on every showStopPopup from the stored point count (more than one point means
     * true) and used to pick the popup message.
     */
    private boolean hasMultiplePoints = false;

    //To save datas upload the server
    private long localSportId = 0;
    /**
     * Server id taken from the data/gps/set response; only a value above 0 leads to updateGpsId
     * and the sport record upload.
     */
    private int remoteGpsId = 0;
    /**
     * Session bounds in epoch seconds, filled by storeSportData and sent with both uploads;
     * sportStartTime is also the key for removing the local trail record after makesport succeeds.
     */
    private long sportStartTime = 0;
    private long sportEndTime = 0;

    //define the countdown timer
    private TimeLimitCountDownTimer countDownTimer = null;

    // the last index of the location list reset to 0 when isMapViewTracking initially

    private int lastPointIndex = 0;

    /**
     * Its status field is passed to uploadGpsInfo.
     */
    private UserProfile userInfo = DeviceState.getInstance().getSharedHelper();

    // the view pager
    private List pageViews = null;


    /**
     * Wraps pageViews; the pages are inflated once in onCreate and never re-inflated.
     */
    private LimitedAdapter pagerAdapter = null;
    /**
     * Decides which page's widgets refreshStats writes to; it is saved in the bundle and restored
     * on recreation.
     */
    private int currentPage = 0;

    /**
     * Shared database singleton; GPS points are saved and queried by localSportId, and read back
     * by time range for drawing.
     */
    private DatabaseHelper sportDatabase = DatabaseHelper.getInstance();

    // the interface elements in different pages
    private ClingViewPager viewPager = null;
    // page0
    private RelativeLayout trackPanel = null;
    /**
     * Start/pause button; getTimeSetSeconds compares its label with the pause string to decide
     * whether an invalid limit shows a toast.
     */
    private Button actionButton = null;
    /**
     * Map-page readouts: distanceText shows the running total from ImageCache.lastX, and paceText
     * shows lastPace.
     */
    private TextView distanceText = null;
    private TextView paceText = null;
    private TextView hintText = null;
    /**
     * Time-limit entry fields; while tracking they also serve as the countdown display, because
     * each timer tick writes the remaining hours and minutes into them.
     */
    private EditText hoursInput = null;
    private EditText minutesInput = null;
    private ImageView showDataButton = null;
    private ImageView trackStatusIcon = null;
    private RelativeLayout inputPanel = null;
    private TextView hourUnitText = null;
    private TextView minuteUnitText = null;
    private TextView tipText = null;
    private TextView tipHintText = null;
    // page1
    private Button stopPopupButton = null;

    /**
     * Data-page readouts, filled only by refreshStats when currentPage is ViewPageDataShow.
     */
    private TextView distanceValueText = null;
    private TextView caloriesText = null;
    private TextView durationText = null;
    private TextView paceValueText = null;
    private ImageView showMapButton = null;

    // define the confirm tracking popup window
    PopupWindow stopPopup = null;
    /**
     * Rebuilt on every showStopPopup; popupClickListener tells confirm from cancel by comparing
     * the clicked view with these fields.
     */
    TextView popupConfirmText = null;
    TextView popupCancelText = null;
    TextView popupMessageText = null;

    // set time for tracking from user input
    private long timeSetSeconds = 0;
    /**
     * While true, setupTrackMapPage does nothing and startLocationUpdates turns the AMap
     * my-location layer off; the restore path in startLocationUpdates sets it false.
     */
    private boolean pageLocked = false;


    // the statistic values.
    private double minLatitude = 180;
    /**
     * Bounding box of accepted fixes, widened in onLocationUpdate; the minimums start at 180 and
     * the maximums at 0.
     */
    private double maxLatitude = 0;
    private double maxLongitude = 0;
    private double minLongitude = 180;

    /**
     * Millisecond timestamps around each measured step; the first step after start seeds
     * lastTimestamp from localSportId * 1000, so the first interval is measured from session
     * start.
     */
    private long lastTimestamp = 0;
    private long currentTimestamp = 0;


    /**
     * Session start in epoch seconds, copied from localSportId in resetTrackState; the limit
     * expires once the current second passes trackStartTime + timeSetSeconds.
     */
    private long trackStartTime;
    /**
     * Running calorie total, kept equal to ImageCache.radius by the chained assignment in
     * onLocationUpdate.
     */
    private float calories;
    /**
     * Fixes are accepted only when they report an accuracy strictly between 0 and this value; for
     * example, 12.5 is kept while 25 or 0 is dropped.
     */
    private final double accuracyThreshold = 20.0;

    // map tracking
    private boolean isTracking = false;
    /**
     * Previous accepted fix. While it is null, the next accepted fix only seeds it and adds no
     * distance. Pausing and the time limit clear it, so a gap after a pause is not counted as
     * distance.
     */
    private Location lastLocation = null;
    /**
     * The last two filtered points of the previous drawn segment; they are prepended to the next
     * segment so consecutive polylines join up.
     */
    private AddressModel[] recentPoints = null;
    private final int recentPointCount = 2;

    /**
     * Milliseconds per distance unit of the most recent moving step; for example, 5000 ms over 10
     * units gives 500.
     */
    private Long lastPace = 0L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when a tracking session
     * is restored.
     */
    private final String trackingStateKey = "isMapViewTracking";
    private final String localIdKey = "localID";
    private final String remainMinuteKey = "remainMinute";
    private final String timeSetKey = "timeSet";
    private final String startTimestampKey = "startTimestamp";
    private final String lastIndexKey = "lastIndex";
    private final String viewPagerIndexKey = "viewPagerIndex";
    private final String lastDistanceKey = "lastDistance";
    private final String lastPaceKey = "lastPace";

    /**
     * initNavBar and initViewPager look up R.id.navbar2 and R.id.viewpager in the activity, so
     * both must be in this layout.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.trail_start);
    }

    /**
     * The pages are inflated before super.onCreate, so initMapViews, which reads the map views out
     * of page 0 of pageViews, finds the list already filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set the layout of the page here
        pageViews = new ArrayList();
        createPageViews(pageViews);
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(logTag);
        LogUtil.logInfo(logTag, "oncreate is in");

        savedState = savedInstanceState;
        needsLocation = true;

        // get the intent data
        Intent intent = getIntent();
        // Without an intent, or without the extra, the sport type stays 0.
        if (null != intent) {
            sportTypeId = intent.getIntExtra(BUNDLE_STRING_MAP_SPORT_TYPE_ID, 0);
        }
        LogUtil.logInfo(logTag, "start sport: " + getString(ClingCommonUtil.getTrailTypeNameId(sportTypeId)));

        // Must come before showPage, which moves viewPager to the chosen page.
        initViewPager();


        currentPage = ViewPageTrackMap;


        // initialize the activity for no track recording,
        // check the savedInstanceState.
        if (null != savedInstanceState) {
            // isTracking is still false here, so state is restored only when the saved session was
            // tracking; a saved non-tracking state leaves the defaults in place.
            boolean newTrackFlag = savedInstanceState.getBoolean(trackingStateKey);
            if (isTracking != newTrackFlag) {
                LogUtil.logInfo(logTag, "maptrail: track status not equal");
                isTracking = newTrackFlag;
                if (newTrackFlag) {
                    // get the local id
                    localSportId = savedInstanceState.getLong(localIdKey, -1);
                    // get the remain minutes
                    timeSetSeconds = savedInstanceState.getLong(timeSetKey, 0);
                    // When no remaining-minutes entry was saved, the value falls back to the
                    // stored timeSetSeconds.
                    remainingMinutes = savedInstanceState.getLong(remainMinuteKey, timeSetSeconds);
                    trackStartTime = savedInstanceState.getLong(startTimestampKey, 0);

                    // get the recorded point index, to restore the map
                    lastPointIndex = savedInstanceState.getInt(lastIndexKey);

                    // restore the page
                    currentPage = savedInstanceState.getInt(viewPagerIndexKey);

                    // restore the distance and pace
                    ImageCache.getInstance().lastX = savedInstanceState.getFloat(lastDistanceKey);
                    lastPace = savedInstanceState.getLong(lastPaceKey);


                    // if the last index is smaller than 2000, then draw all
                    if (lastPointIndex <= 2000) {
                        // A restored index of 150 becomes 0, so the next draw covers every
                        // filtered point; an index of 2500 is kept, and only later points are
                        // drawn.
                        lastPointIndex = 0;
                    }

                }
            }
        }

        // Binds the widgets of the restored or default page and sets up its state; widgets of the
        // other page stay unbound until that page is shown.
        showPage(currentPage);

    }

    /**
     * Saves everything onCreate needs to resume tracking; the distance total in ImageCache.lastX
     * is stored as a float.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the status
        outState.putBoolean(trackingStateKey, isTracking);
        outState.putLong(localIdKey, localSportId);
        outState.putLong(remainMinuteKey, remainingMinutes);
        outState.putLong(timeSetKey, timeSetSeconds);
        outState.putLong(startTimestampKey, trackStartTime);
        outState.putInt(lastIndexKey, lastPointIndex);
        outState.putInt(viewPagerIndexKey, currentPage);
        outState.putFloat(lastDistanceKey, ImageCache.getInstance().lastX);
        outState.putLong(lastPaceKey, lastPace);

        LogUtil.logInfo(logTag, "onSaveInstanceState entered, outState=" + outState);

    }


    @Override
    protected void onRefresh() {

    }

    /**
     * Cancelling here stops further ticks from writing into the input fields of a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        // the timer is created again from remainingMinutes when tracking is restored
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * When not tracking, back leaves at once; while tracking, it opens the stop confirmation
     * instead.
     */
    @Override
    protected void handleBackKey() {

        if (!isTracking) {
            // cancel the routine of this page
            cancelAndExit();
        } else {
            showStopPopup();
        }
    }


    // get the layout of the page and add them to the views
    private void createPageViews(List views) {
        // Clearing first keeps a repeated call from adding duplicate pages.
        views.clear();

        for (int index = 0; index < pageLayoutIds.length; index++) {
            // Inflated without a parent; the pager adapter attaches each page when it is shown.
            View page = LayoutInflater.from(this).inflate(pageLayoutIds[index], null);
            views.add(page);
        }
    }

    // initialize the navigation bar
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.navbar2);
        navBar.setNavTitle(R.string.str_trail);
    }

    /**
     * Both map views come from page 0; isGoogleMap decides which one is actually driven.
     */
    @Override
    protected void initMapViews() {
        // Map View object
        aMapView = (MapView) ((View) pageViews.get(ViewPageTrackMap)).findViewById(R.id.Amaptrail);
        googleMapView = (com.google.android.gms.maps.MapView) ((View) pageViews.get(ViewPageTrackMap)).findViewById(R.id.mapTrail);
    }

    // bind the widgets to the page
    private void bindPageViews(int page) {

        // Binds only the given page's fields, so code that touches the other page's widgets must
        // run after that page has been bound.
        switch (page) {
            case ViewPageTrackMap: {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                if (!softInputAdjusted) {
                    softInputAdjusted = true;
                }
                // get the elements for setup the track button.
                trackPanel = (RelativeLayout) ((View) pageViews.get(page)).findViewById(R.id.master_container_trackpanel);
                actionButton = (Button) ((View) pageViews.get(page)).findViewById(R.id.button_starttrail);
                distanceText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_trail_distancevalue);
                paceText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_trail_speedvalue);
                hintText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_trail_tip);
                hoursInput = (EditText) ((View) pageViews.get(page)).findViewById(R.id.edittext_trail_hour);
                minutesInput = (EditText) ((View) pageViews.get(page)).findViewById(R.id.edittext_trail_minute);
                showDataButton = (ImageView) ((View) pageViews.get(page)).findViewById(R.id.imageview_showdata);
                trackStatusIcon = (ImageView) ((View) pageViews.get(page)).findViewById(R.id.imageview_trail_status);
                inputPanel = (RelativeLayout) ((View) pageViews.get(page)).findViewById(R.id.inputpanel);
                hourUnitText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_hour_unit);
                minuteUnitText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_minute_unit2);
                tipText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_trail_hint);
                tipHintText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_trail_hint2);


            }
            break;


            case ViewPageDataShow:
                stopPopupButton = (Button) ((View) pageViews.get(page)).findViewById(R.id.button_trail_stop);
                distanceValueText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_datadistancevalue);
                caloriesText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_datacalvalue);
                durationText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_datatimevalue);
                paceValueText = (TextView) ((View) pageViews.get(page)).findViewById(R.id.textview_datapacevalue);
                showMapButton = (ImageView) ((View) pageViews.get(page)).findViewById(R.id.imageview_showmap);
                break;

            default:
                break;
        }
    }


    /**
     * Builds a fresh popup on each call. The message is chosen in this order: the finished message
     * wins, then the quit prompt when at most one point is stored, otherwise the save prompt. It
     * is centred over the pager.
     */
    private void showStopPopup() {
        ArrayList<AddressModel> addressArray = sportDatabase.queryGpsPoints(sportDatabase.getReadableDatabase(), localSportId);
        if (addressArray.size() > 1) {
            hasMultiplePoints = true;
        } else {
            hasMultiplePoints = false;
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.activity_confirm_message_popup, null);
        stopPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupConfirmText = (TextView) popupView
                .findViewById(R.id.textview_action_confirm);
        popupCancelText = (TextView) popupView
                .findViewById(R.id.textview_action_cancel);
        popupMessageText = (TextView) popupView.findViewById(R.id.textview_confirm_message);
        // After the limit, cancel is disabled and dimmed, and outside touches are off, so confirm
        // is the only way to close it.
        if (trackFinished) {
            popupMessageText.setText(getResources().getString(R.string.trail_track_finished));
            popupCancelText.setEnabled(false);
            popupCancelText.setTextColor(getResources().getColor(R.color.text_dimmed));
        } else if (!hasMultiplePoints) {
            popupMessageText.setText(getResources().getString(R.string.str_trail_quitconfirm));
            popupCancelText.setEnabled(true);
        } else {
            popupMessageText.setText(getResources().getString(R.string.text_sport_confirm_message));
            popupCancelText.setEnabled(true);
        }


        popupConfirmText.setOnClickListener(popupClickListener);
        popupCancelText.setOnClickListener(popupClickListener);
        stopPopup.setFocusable(true);
        stopPopup.setOutsideTouchable(false);
        stopPopup.showAtLocation(viewPager, Gravity.CENTER, 0, 0);
    }

    // get the timeset string from inputs
    private long getTimeSetSeconds() {
        long TimeSet = 0;
        long timeSetHour = 0;
        long timeSetMinute = 0;
        long timeSetMaxHour = DisplayUtils.isExtendedTimeLimit() ? 1000 : 6;
        if (hoursInput.length() > 0 && minutesInput.length() > 0) {
            timeSetHour = Integer.parseInt(hoursInput.getText().toString());
            timeSetMinute = Integer.parseInt(minutesInput.getText().toString());
            if (timeSetHour >= 0 && timeSetHour <= timeSetMaxHour && timeSetMinute >= 0 && timeSetMinute <= 59 &&
                    !((timeSetHour == timeSetMaxHour) && timeSetMinute > 0) &&
                    !((timeSetHour == 0) && (timeSetMinute == 0))) {
                TimeSet = timeSetHour * 3600 + timeSetMinute * 60;
            } else {
                if (actionButton.getText() == getString(R.string.str_pausetrail)) {
                    showToast(getResources().getString(R.string.str_time_set_error));
                }
                TimeSet = 0;
            }
        } else if (hoursInput.length() <= 0 && minutesInput.length() > 0) {
            // Minutes alone must be 1 to 59; 45 gives 2700 and writes "0" into the empty hours
            // field.
            timeSetMinute = Integer.parseInt(minutesInput.getText().toString());
            if (timeSetMinute > 0 && timeSetMinute <= 59) {
                TimeSet = timeSetMinute * 60;
                hoursInput.setText("0");
            } else {
                if (actionButton.getText() == getString(R.string.str_pausetrail)) {
                    showToast(getResources().getString(R.string.str_time_set_error));
                }
                TimeSet = 0;
            }
        } else if (hoursInput.length() > 0 && minutesInput.length() <= 0) {
            // Hours alone must be 1 to 6, even in extended mode; 2 gives 7200 and fills minutes
            // with "00".
            timeSetHour = Integer.parseInt(hoursInput.getText().toString());
            if (timeSetHour > 0 && timeSetHour <= 6) {
                TimeSet = timeSetHour * 3600;
                minutesInput.setText("00");
            } else {
                if (actionButton.getText() == getString(R.string.str_pausetrail)) {
                    showToast(getResources().getString(R.string.str_time_set_error));
                }
                TimeSet = 0;
            }
        } else {
            // Both fields empty always gives 0.
            if (actionButton.getText() == getString(R.string.str_pausetrail)) {
                showToast(getResources().getString(R.string.str_time_set_error));
            }
            TimeSet = 0;
        }

        return TimeSet;
    }


    // initialize page 1
    private void bindDataPageButtons() {
        // Called before the listeners are set so the page opens showing current totals.
        refreshStats();
        stopPopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStopPopup();
            }
        });
        showMapButton.setOnClickListener(pageSwitchClickListener);
    }

    // reset the status of recording
    private void resetTrackState() {
        LogUtil.logInfo(logTag, "setOriginalValue is in");

        lastPointIndex = 0;


        ImageCache.getInstance().radius = 0;
        calories = 0;
        trackStartTime = localSportId;
        ImageCache.getInstance().lastTime = 0;
        ImageCache.getInstance().lastY = 0;
        ImageCache.getInstance().lastX = 0;
        lastLocation = null;
        recentPoints = null;

        SpannableStringBuilder ssb = ClingCommonUtil.formatSpannableString(
                ClingCommonUtil.formatValueString(5, ImageCache.getInstance().lastX), 12, Color.WHITE);
        distanceText.setText(ssb);
        paceText.setText(DateUtils.formatDuration(0));


        hoursInput.setEnabled(false);
        minutesInput.setEnabled(false);

    }


    /**
     * Moves the pager first, then binds and sets up only the page being shown.
     */
    private void showPage(int pageId) {
        viewPager.setCurrentItem(pageId);
        switch (pageId) {
            case ViewPageTrackMap:
                bindPageViews(ViewPageTrackMap); // bind the controls
                setupTrackMapPage();
                break;

            case ViewPageDataShow:
                bindPageViews(ViewPageDataShow);
                bindDataPageButtons();
                break;
            default:
                break;
        }

        LogUtil.logInfo(logTag, "setpage is finished");
    }

    /**
     * When tracking, it shows the pause button, the live readouts and the data-page button.
     * Otherwise it shows the start button and prefills the limit: 24 hours in extended mode, else
     * 1 hour.
     */
    private void setupTrackMapPage() {

        LogUtil.logInfo(logTag, "setTrackMap is in");
        if (!pageLocked) {
            inputPanel.setVisibility(View.GONE);
            trackPanel.setVisibility(View.VISIBLE);

            if (isTracking) {
                navBar.setAlpha(0.0f);
                actionButton.setBackgroundResource(R.drawable.bg_rectanglebtn_red);
                actionButton.setText(R.string.str_pausetrail);
                distanceText.setVisibility(View.VISIBLE);
                paceText.setVisibility(View.VISIBLE);
                hintText.setText(R.string.str_trail_tipinfo);
                showDataButton.setVisibility(View.VISIBLE);
                showDataButton.setOnClickListener(pageSwitchClickListener);
                trackStatusIcon.setVisibility(View.VISIBLE);

                refreshStats();
            } else {
                navBar.setAlpha(1.0f);
                navBar.setNavBgAlpha(0.2f);
                actionButton.setBackgroundResource(R.drawable.bg_rectanglebtn);
                actionButton.setText(R.string.str_starttrail);
                distanceText.setVisibility(View.GONE);
                paceText.setVisibility(View.GONE);
                hintText.setText(R.string.str_trail_tipset);

                // These defaults pass getTimeSetSeconds in both modes: 24:00 is below the
                // 1000-hour maximum, and 1:00 is below 6.
                hoursInput.setText(DisplayUtils.isExtendedTimeLimit() ? "24" : "1");
                minutesInput.setText("00");
                hoursInput.setOnEditorActionListener(editorActionListener);
                minutesInput.setOnEditorActionListener(editorActionListener);


                showDataButton.setVisibility(View.GONE);
                trackStatusIcon.setVisibility(View.GONE);

            }
            // The same listener is set in both states; it checks isTracking to decide between
            // start and pause.
            actionButton.setOnClickListener(startStopClickListener);
        }
    }

    /**
     * Scrolling is turned off so pages change only through showPage.
     */
    private void initViewPager() {
        viewPager = (ClingViewPager) findViewById(R.id.viewpager);
        viewPager.removeAllViews();
        viewPager.setScrollable(false);
        pagerAdapter = new LimitedAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
    }


    // moving if the reported speed or the speed between the two points exceeds 0.6 m/s
    private boolean isSpeedAboveThreshold(Location location, long lastTimeStamp, long currentTimeStamp, float distance) {

        if (location != null && location.hasSpeed() && location.getSpeed() > 0.6f) {
            return true;
        }
        if ((currentTimeStamp - lastTimeStamp) > 0) {
            if (distance * 1000 / (currentTimeStamp - lastTimeStamp) > 0.6f) {
                return true;
            }
        }

        return false;
    }

    // draw the recorded points of the current sport
    private void showRecordedList() {
        // Redraws every point stored under the current localSportId, used when a session resumes
        // after recreation.
        drawTrackLines(sportDatabase.queryGpsPoints(sportDatabase.getReadableDatabase(), localSportId));
    }

    /**
     * Runs on an AsyncTask background thread for each track point, so every widget or map change
     * is posted with runOnUiThread. Fixes are ignored unless tracking is on and the accuracy test
     * passes.
     */
    private void onLocationUpdate(Location location, int trackType) {
        double latitude, longitude;
        float distance;
        if (isTracking) {
            LogUtil.logInfo(logTag, "Accuracy is " + location.getAccuracy());
            // check the accuracy
            if (location.hasAccuracy() && (location.getAccuracy() < accuracyThreshold)
                    && (location.getAccuracy() > 0)) {
                ImageCache imageCache = ImageCache.getInstance();
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                // get the max and min for latitude and longitude
                if (location.getLatitude() < minLatitude) {
                    minLatitude = latitude;
                }
                if (latitude > maxLatitude) {
                    maxLatitude = latitude;
                }
                if (longitude < minLongitude) {
                    minLongitude = longitude;
                }
                if (longitude > maxLongitude) {
                    maxLongitude = longitude;
                }

                // compute the distance
                if (null != lastLocation) {
                    distance = DisplayUtils.calculateDistance(lastLocation.getLatitude(),
                            lastLocation.getLongitude(), latitude, longitude);
                    LogUtil.logInfo(logTag, "fDistance is " + distance);
                    // lastX collects every step, moving or not; it is the displayed and saved
                    // total distance.
                    imageCache.lastX = imageCache.lastX + distance;
                    currentTimestamp = DateUtils.getNowMillis();
                    if (lastTimestamp <= 0) {
                        lastTimestamp = localSportId * 1000;
                    }
                    if (isSpeedAboveThreshold(location, lastTimestamp, currentTimestamp, distance)) {
                        // compute the total distance
                        imageCache.lastY = imageCache.lastY + distance;
                        imageCache.lastTime = imageCache.lastTime + (currentTimestamp - lastTimestamp);
                        if (distance > 0) {
                            synchronized (lastPace) {
                                lastPace = (long) ((currentTimestamp - lastTimestamp) / distance);
                            }
                        }
                    }
                    // calculate the calories
                    float additionalCalories = calculateCalories(lastTimestamp,
                            currentTimestamp, distance);
                    imageCache.radius = calories = imageCache.radius + additionalCalories;
                    // set the timestamp
                    lastTimestamp = currentTimestamp;

                    // save the point to the database
                    TrackRecord trackRecord = new TrackRecord();
                    trackRecord.lat = latitude;
                    trackRecord.lng = longitude;
                    trackRecord.timeStamp = DateUtils.getNowMillis();
                    trackRecord.distance = distance;
                    trackRecord.sourceType = trackType;
                    // Each accepted step is stored under localSportId, the key that showStopPopup,
                    // showRecordedList and storeSportData query.
                    sportDatabase.saveGpsPoint(-1, localSportId, trackRecord);

                    // send notification to the user if the time exceed the limit
                    long currentStamp = DateUtils.getNowSeconds();
                    // Compared in whole seconds; with a start at 1000 and a limit of 3600, the
                    // session ends on the first accepted fix after second 4600.
                    if (currentStamp > trackStartTime + timeSetSeconds) {
                        isTracking = false;
                        trackFinished = true;
                        // clear the flag of a valid location
                        lastLocation = null;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // popup the confirm message window
                                refreshStats();
                                showStopPopup();
                            }
                        });
                        // Returning here skips the lastLocation update below, so the cleared value
                        // stays null.
                        return;
                    } else {

                        // Reloads the whole session's points from the database by time range and
                        // filters them; drawing below works on this list, not on single fixes.
                        final ArrayList<AddressModel> addrRemoveFilter = (ArrayList<AddressModel>) DisplayUtils.filterTrackPoints(
                                sportDatabase.getGpsPointsInRange(trackStartTime, currentStamp));

                        // Draws only when at least five filtered points have arrived since the
                        // last draw; with lastPointIndex 10, a size of 14 waits and a size of 15
                        // draws.
                        if (addrRemoveFilter.size() - lastPointIndex >= 5) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isGoogleMap) {
                                        // draw the gradient line with aMap

                                        // draw from the last point the new point
                                        ArrayList<com.amap.api.maps.model.LatLng> aMapLine = new ArrayList<com.amap.api.maps.model.LatLng>();
                                        com.amap.api.maps.model.LatLng aMapPoints[] = null;

                                        // The two points kept from the last draw start the new
                                        // line so it touches the previous one.
                                        if (recentPoints != null) {
                                            aMapPoints = new com.amap.api.maps.model.LatLng[recentPointCount];
                                            for (int i = 0; i < recentPointCount; i++) {
                                                aMapPoints[i] = new com.amap.api.maps.model.LatLng(recentPoints[i].lat,
                                                        recentPoints[i].lng);
                                            }
                                        }
                                        // copy the recent point to the list
                                        if (aMapPoints != null) {
                                            for (int i = 0; i < recentPointCount; i++) {
                                                aMapLine.add(aMapPoints[i]);
                                            }
                                        }
                                        // set up the line list from last index
                                        AddressModel previousPoint = null;
                                        // set the color list

                                        ArrayList<Integer> colorList = new ArrayList<Integer>();

                                        // With an index above 0, the last drawn point is the
                                        // reference for the first new point's pace colour.
                                        if (lastPointIndex > 0) {
                                            previousPoint = addrRemoveFilter.get(lastPointIndex - 1);
                                        }
                                        // computer the color
                                        for (int index = lastPointIndex; index < addrRemoveFilter.size(); index++) {

                                            // Smoothing runs at offsets 0, 5, 10 and so on from
                                            // lastPointIndex, each time over a window of 5
                                            // starting at that index.
                                            if ((index - lastPointIndex) % 5 == 0) {
                                                // smooth every 5 points
                                                smoothTrackPoints(addrRemoveFilter, index, 5);
                                            }
                                            // add the new point
                                            double pointLatitude = addrRemoveFilter.get(index).lat;
                                            double pointLongitude = addrRemoveFilter.get(index).lng;
                                            com.amap.api.maps.model.LatLng pos = new com.amap.api.maps.model.LatLng(pointLatitude, pointLongitude);
                                            // computer the color,First defined the color as start color
                                            int lineColor = trackColorStart;
                                            if (previousPoint != null) {
                                                // compute the distance between the point
                                                float stepDistance = DisplayUtils.calculateDistance(
                                                        addrRemoveFilter.get(index).lat,
                                                        addrRemoveFilter.get(index).lng,
                                                        previousPoint.lat, previousPoint.lng);
                                                if (stepDistance > 0) {
                                                    // compute the time between the points: separate sections
                                                    long duration = addrRemoveFilter.get(index).timeStamp
                                                            - previousPoint.timeStamp;
                                                    // The gap is stored on the point object in this
                                                    // list, not in the database.
                                                    addrRemoveFilter.get(index).duration = duration;
                                                    if (duration > 0) {
                                                        // For example, a 4000 ms gap over 8 units gives
                                                        // 500000, which paceToColor maps to a colour.
                                                        long stepPace = (long) (duration * 1000 / stepDistance);
                                                        lineColor = paceToColor(stepPace);
                                                    }
                                                }
                                            }
                                            // add the color into the list
                                            colorList.add(lineColor);
                                            // add the position into the list
                                            aMapLine.add(pos);
                                            previousPoint = addrRemoveFilter.get(index);
                                        }
                                        // save the last points
                                        if (recentPoints == null) {
                                            recentPoints = new TrackRecord[recentPointCount];
                                        }
                                        // i = 2 stores the next-to-last point in slot 0, and i = 1
                                        // stores the last point in slot 1; the list has at least
                                        // five points here, so both indexes exist.
                                        for (int i = recentPointCount; i > 0; i--) {
                                            recentPoints[recentPointCount - i] = addrRemoveFilter
                                                    .get(addrRemoveFilter.size() - i);
                                        }
                                        // draw the new color line
                                        drawGradientLine(aMap, aMapLine, colorList, trackWidth);
                                    } else {
                                        // draw the line with google map
                                        ArrayList<LatLng> googleMapLine = new ArrayList<LatLng>();
                                        final LatLng[] latLngs;
                                        // The Google branch draws the segment in one colour,
                                        // trackColor, with no per-point pace colouring.
                                        latLngs = recentPoints != null ? new LatLng[recentPointCount] : null;
                                        if (latLngs != null) {
                                            for (int i = 0; i < recentPointCount; i++) {
                                                latLngs[i] = new LatLng(recentPoints[i].lat, recentPoints[i].lng);
                                            }
                                        }
                                        // copy the recent point to the list
                                        if (latLngs != null) {
                                            for (int i = 0; i < recentPointCount; i++) {
                                                googleMapLine.add(latLngs[i]);
                                            }
                                        }

                                        // setup the line list from last index
                                        for (int index = lastPointIndex; index < addrRemoveFilter.size(); index++) {
                                            if ((index - lastPointIndex) % 5 == 0) {
                                                // smooth every 5 points
                                                smoothTrackPoints(addrRemoveFilter, index, 5);
                                            }
                                            // add the new point
                                            double pointLatitude = addrRemoveFilter.get(index).lat;
                                            double pointLongitude = addrRemoveFilter.get(index).lng;
                                            LatLng pos = new LatLng(pointLatitude, pointLongitude);
                                            googleMapLine.add(pos);
                                        }
                                        // save the last points
                                        if (recentPoints == null) {
                                            recentPoints = new TrackRecord[recentPointCount];
                                        }
                                        for (int i = recentPointCount; i > 0; i--) {
                                            recentPoints[recentPointCount - i] = addrRemoveFilter
                                                    .get(addrRemoveFilter.size() - i);
                                        }

                                        // draw the new line
                                        PolylineOptions polyOptions = new PolylineOptions();
                                        polyOptions.addAll(googleMapLine);
                                        polyOptions.width(trackWidth);
                                        polyOptions.color(trackColor);
                                        googleMap.addPolyline(polyOptions);
                                    }
                                    // The next draw starts after every point drawn now.
                                    lastPointIndex = addrRemoveFilter.size();
                                    // refresh the statistic data
                                    refreshStats();

                                }
                            });
                        }
                    }
                }
                // reset the last location
                lastLocation = location;
            }

        }

    }

    /**
     * Writes only to the current page's widgets, which are bound by then. The map page shows total
     * distance and the last step pace. The data page shows distance divided by 1000 to three
     * decimals (2500 shows as "2.500"), elapsed or limit seconds, truncated calories and the
     * average moving pace.
     */
    private void refreshStats() {
        if (currentPage == ViewPageTrackMap) {
            SpannableStringBuilder ssb = ClingCommonUtil.formatSpannableString(
                    ClingCommonUtil.formatValueString(5,
                            ImageCache.getInstance().lastX), 12, Color.WHITE);
            distanceText.setText(ssb);

            synchronized (lastPace) {
                String strpace = DateUtils.formatDuration(lastPace);
                paceText.setText(strpace);
            }

        } else if (currentPage == ViewPageDataShow) {
            String distanceValue = String.format("%.3f", ImageCache.getInstance().lastX / 1000);
            distanceValueText.setText(distanceValue);
            long currentTimeSeconds = trackFinished ? timeSetSeconds :
                    (DateUtils.getNowSeconds() - trackStartTime);
            String durationString = DateUtils.formatDuration(currentTimeSeconds);
            durationText.setText(durationString);

            String cal = (int) ImageCache.getInstance().radius + getResources().getString(R.string.str_kcal);
            caloriesText.setText(cal);

            // compute the pace of the moving
            float averagePace = 0;
            if (ImageCache.getInstance().lastY > 0) {
                // For example, 600000 ms over 1000 units gives 600, formatted by TimeFormat with a
                // per-kilometre suffix.
                averagePace = ImageCache.getInstance().lastTime / ImageCache.getInstance().lastY;
            }

            String paceValue = TimeFormat.formatDuration((long) averagePace) + "/"
                    + getResources().getString(R.string.str_kilometer);
            paceValueText.setText(paceValue);

        }
    }

    /**
     * sampleInterval is whole seconds. The speed band sets a rate: below 0.1 gives 1, up to 4/3.6
     * gives 4, up to 8/3.6 gives 9, below 9/3.6 gives 11, otherwise 12. The result is rate *
     * seconds / 60.
     */
    private float calculateCalories(long fromTime, long toTime, float distance) {
        float calorie = 0.0f;
        long sampleInterval = (toTime - fromTime) / 1000;

        // For example, 0.05 units over 60 s gives speed 0.833, band 4, and 4 * 60 / 60 = 4. An
        // interval under one second makes sampleInterval 0, so the float speed is infinite or NaN,
        // falls to the last band, and the result is 0.
        float speed = 1000 * distance / sampleInterval;

        if (speed < 0.1f) {
            calorie = 1;
        } else if (speed >= 0.1f && speed <= 4f / 3.6f) {
            calorie = 4;
        } else if (speed > 4f / 3.6f && speed <= 8f / 3.6f) {
            calorie = 9;
        } else if (speed > 8f / 3.6f && speed < 9f / 3.6f) {
            calorie = 11;
        } else {
            calorie = 12;
        }
        return calorie * sampleInterval / 60;

    }


    /*
      Receiver for the Location information
*/
    @Override
    protected void startLocationUpdates() {
        if (locationCallback != null) {
            locationService.setmLocationCallBack(locationCallback);
            locationService.requestLocationProvider(LocationManager.GPS_PROVIDER, 2000);
        }
        if (!isGoogleMap) {
            locationService.startAmapLocation();
            aMap.setLocationSource(locationService);
            if (!pageLocked) {
                aMap.setMyLocationEnabled(true);
                aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            } else {
                aMap.setMyLocationEnabled(false);
            }

        } else {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
        }

        if (isTracking) {
            // Resumes only when the stored start second lies above this fixed lower bound and
            // before now; the timer is rebuilt from remainingMinutes unless one is already
            // running.
            if (localSportId > 1388505600 && localSportId < DateUtils.getNowSeconds()) {
                if (countDownTimer == null) {
                    countDownTimer = new TimeLimitCountDownTimer(remainingMinutes * 60000, 60000);
                    countDownTimer.start();
                }
                pageLocked = false;
                bindPageViews(ViewPageTrackMap);
                setupTrackMapPage();
                showRecordedList();
                dbgToast("restore from page crashed");
            }
        } else {
            // Hides the live readouts when no session is running.
            distanceText.setVisibility(View.GONE);
            paceText.setVisibility(View.GONE);
        }


    }

    /**
     * Only onTrackPoint does work; each point gets its own AsyncTask, which calls onLocationUpdate
     * off the UI thread.
     */
    private ClingLocationService.LocationCallBack locationCallback = new ClingLocationService.LocationCallBack() {

        @Override
        public void onLocationUpdate(Location newLocation, int type) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onTrackPoint(final Location location, final int sourceType, LocationSample lastSample) {

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    MyTrailStartActivity.this.onLocationUpdate(location, sourceType);
                    return null;
                }

            }.execute();

        }
    };


    // handle the time limit tracking
    private long remainingMinutes = 0;

    /**
     * Ticks once a minute and shows the remaining time in the input fields.
     */
    private class TimeLimitCountDownTimer extends CountDownTimer {

        public TimeLimitCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Only sets the display to 0:00; ending the session depends on the time check in
            // onLocationUpdate or on a pause press.
            hoursInput.setText("0");
            minutesInput.setText("00");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // For example, 5,399,000 ms left gives 89 minutes, shown as 1 and 29.
            remainingMinutes = millisUntilFinished / 60000;
            hoursInput.setText(String.valueOf(remainingMinutes / 60) );
            minutesInput.setText(String.valueOf(remainingMinutes % 60) );
            LogUtil.logInfo(logTag, "hh:mm = " + remainingMinutes / 60 + ":" + remainingMinutes % 60);
        }
    }

    // callback for the keyboard, when it is done,
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // On Done, an invalid limit resets the fields to 0 and 00; returning false leaves the
            // IME action to its default handling.
            if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                if (getTimeSetSeconds() == 0) {

                    hoursInput.setText("0");
                    minutesInput.setText("00");
                }
            }
            return false;
        }
    };


    /**
     * Start validates the limit, starts the countdown, takes the current second as localSportId,
     * marks tracking and resets the totals, in that order. Pause checks the limit, clears the step
     * base and opens the popup; tracking goes on if the popup is cancelled.
     */
    private View.OnClickListener startStopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (!isTracking) {
                // An invalid limit shows 0:00 and starts nothing.
                timeSetSeconds = getTimeSetSeconds();
                if (timeSetSeconds == 0) {
                    hoursInput.setText("0");
                    minutesInput.setText("00");
                    return;
                }
                // if no track recording, start the routine
                countDownTimer = new TimeLimitCountDownTimer(timeSetSeconds * 1000, 1000 * 60);
                countDownTimer.start();

                // mark as recording
                localSportId = DateUtils.getNowSeconds();

                isTracking = true;
                setupTrackMapPage();

                // reset the status
                resetTrackState();


            } else {
                // otherwise, ask to stop the routine
                if (DateUtils.getNowMillis() > (timeSetSeconds + trackStartTime) * 1000) {
                    isTracking = false;
                    trackFinished = true;
                }

                // clear the flag of a valid location
                lastLocation = null;

                // popup the confirm message window
                showStopPopup();
            }
        }
    };

    // switch the page
    private View.OnClickListener pageSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(showDataButton)) {
                // Page numbers are assigned as literals that match ViewPageDataShow and
                // ViewPageTrackMap.
                currentPage = 1;
            } else if (view.equals(showMapButton)) {
                currentPage = 0;
            } else {
                return;
            }
            showPage(currentPage);
        }
    };

    // callback for the confirmation popup window
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(popupConfirmText)) {
                // clear the countdown timer
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }

                isTracking = false;

                storeSportData();

            } else if (!view.equals(popupCancelText)) {
                return;
            }
            // dismiss the current popup window
            stopPopup.dismiss();
        }
    };

    // save the sport data and upload it to the server
    private void storeSportData() {

        // A session is saved only when more than one point is stored and some moving distance was
        // counted; otherwise a no-sport toast appears and the activity exits.
        sportStartTime = localSportId;
        sportEndTime = DateUtils.getNowSeconds();
        ArrayList<AddressModel> addressArray = sportDatabase.queryGpsPoints(sportDatabase.getReadableDatabase(), localSportId);

        if (addressArray.size() > 1 && ImageCache.getInstance().lastY > 0) {
            SportRecord sportRecord = new SportRecord();
            sportRecord.gpsId = (int) localSportId;
            sportRecord.startTime = localSportId;
            sportRecord.endTime = sportEndTime;
            sportRecord.totalCalories = ImageCache.getInstance().radius;
            sportRecord.totalDistance = (int) ImageCache.getInstance().lastX;

            int TotalPace = (int) ImageCache.getInstance().lastY;
            long TotalTime = ImageCache.getInstance().lastTime;
            // The pace is average moving milliseconds per distance unit; for example, 600000 over
            // 1200 gives 500.
            sportRecord.pace = ImageCache.getInstance().lastY > 0 ?
                    ImageCache.getInstance().lastTime / ImageCache.getInstance().lastY : 0;
            // The record is written locally before any upload, and makesport success later removes
            // it by start time.
            TrailRecordDao.writeTrailRecord(sportRecord, TotalPace, TotalTime / 1000, true);
            ArrayList<SportRecord> uploadArray = new ArrayList<SportRecord>();
            int totalRecords = TrailRecordDao.loadAllTrailRecords(uploadArray).size();
            int totalUploads = uploadArray.size();
            String debugString = String.format("total:%d,Upload:%d,pace=%.1f", totalRecords,
                    totalUploads, sportRecord.pace);
            dbgToast(debugString);
            // With a network requester, the GPS upload starts the response chain in
            // uploadCallback, which closes the activity later. Without one, the code shows a toast
            // and exits straight away.
            if (networkRequester != null && addressArray.size() > 0) {
                networkRequester.uploadGpsInfo(userInfo.status, sportStartTime, sportEndTime,
                        (ArrayList) addressArray, uploadCallback);
            } else if (networkRequester == null) {
                showToast(R.string.text_history_uploading);
                cancelAndExit();

            }

        } else {
            // no valid data to save
            showToast(R.string.str_trail_nosport);
            hasMultiplePoints = false;
            cancelAndExit();
        }
    }

    /**
     * Handles a chain of uploads: a successful data/gps/set response triggers data/makesport, and
     * any makesport response closes the activity. A network failure on either request cancels and
     * exits.
     */
    ResponseListener uploadCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object processObj) {

        }

        @Override
        public void onResponse(ServerRequest request, String response) {

        }

        @SuppressWarnings({"unchecked"})
        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // Responses are told apart by URL prefix, since one listener serves every request in
            // the chain.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                dbgToast("data/gps/set is in");
                // The status code is compared as the string "200".
                if (map != null && map.get("status_code").equals("200")) {
                    // success
                    LogUtil.logInfo(logTag, "data/gps/set map is " + map.toString());
                    Map dataMap = (Map) map.get("data");
                    if (dataMap != null) {
                        // get the gps id
                        remoteGpsId = DisplayUtils.getIntValue(dataMap, "id");
                        if (remoteGpsId > 0) {
                            // set the gps id to the database
                            sportDatabase.updateGpsId(remoteGpsId, localSportId);
                            TrailRecordDao.hasTrailRecord(remoteGpsId, sportStartTime);
                            String debugString = "mnGPSID is " + remoteGpsId;
                            dbgToast(debugString);

                            // When no scan result is present, the weather sent is low and high -99
                            // with type 0; otherwise it comes from the first scan result.
                            int weatherTmpLow = -99;
                            int weatherTmpHigh = -99;
                            int weatherType = 0;
                            if (DeviceState.getInstance().scanResults != null &&
                                    DeviceState.getInstance().scanResults.size() > 0) {
                                PERIPHERAL_WEATHER_DATA weatherData = (PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0);
                                weatherTmpLow = weatherData.temperature_low;
                                weatherTmpHigh = weatherData.temperature_high;
                                weatherType = weatherData.type;
                            }
                            // Passes this same listener, so the makesport response comes back
                            // through this method.
                            networkRequester.uploadSportRecord(sportStartTime, sportEndTime, remoteGpsId,
                                    0, weatherType, weatherTmpLow, weatherTmpHigh, uploadCallback);

                        } else {
                            // failure
                            dbgToast("gpsid failed");
                        }
                    }


                }


            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/makesport?access_token")) {
                LogUtil.logInfo(logTag, "data/makesport map is " + map.toString());
                // Only a success removes the local trail record; the activity closes whatever the
                // status.
                if (map.get("status_code").equals("200")) {
                    //success
                    TrailRecordDao.removeTrailRecord(sportStartTime);

                }
                closeActivity(); // dont close the activity until the data was uploaded
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                if (map != null && map.get("status_code").equals("200")) {
                    //success
                    Map dataMap = (Map) map.get("data");
                    LogUtil.logInfo(logTag, "mapdata is " + dataMap.toString());
                }

            }
            // Returns true for every map response, including ones it did not handle.
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object errorObj) {
            // The error is shown for every failed request; only the two upload steps also exit the
            // activity.
            showErrorMessage(errorObj);
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token") ||
                    request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/makesport?access_token")) {
                cancelAndExit();
            }

        }
    };
}
