/*
 * Runs a live GPS workout screen. The user keeps or picks a sport type, taps start and hears a
 * spoken five-second countdown. The activity then records location samples, draws the route on
 * either an AMap or a Google map, shows distance with pace or speed, and speaks kilometre
 * milestones. Samples arrive through locationListener, are summed on an AsyncTask in
 * handleLocationUpdate and are drawn by updateTrackPolyline on the UI thread; running totals live
 * in the ImageCache instance, and the pace values are guarded by the paceLockName monitor. Pause,
 * resume and stop are press-and-hold controls driven by progressHandler messages, with a
 * slide-to-unlock panel. Stopping takes a map screenshot, blurs the window, then uploads the
 * stored points with data/gps/set followed by data/addtrail, and may open PostActivity; tracking
 * state also goes through the saved-instance Bundle so a recreated activity continues the same
 * track.
 */
package com.tortavia.cling.map;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.ImageLoader;
import app.util2.SpeechHelper;
import app.util2.TimeFormat;
import app.util2.ViewAnimations;
import cling.db.DatabaseHelper;
import app.gps.db.TrailRecordDao;
import app.health.model.LocationSample;
import app.model2.AddressModel;
import app.model2.MemberProfile;
import app.model2.SportRecord;
import app.model2.TrackRecord;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.RoundProgressBar;
import com.tortavia.cling.social.PostActivity;
import com.tortavia.cling.util.baseactivity.ClingMapBaseActivity;
import com.tortavia.cling.util.blur.RenderScriptBlur;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * locationService, navBar, aMap, googleMap, networkRequester, networkService and userSettings are
 * not declared here, so they are inherited through ClingMapBaseActivity.
 */
public class MyTrailStartV2Activity extends ClingMapBaseActivity {
    /**
     * Intent extra that carries the sport type id; when it is absent or negative, onCreate falls
     * back to the stored map sport type.
     */
    public static final String BUNDLE_STRING_MAP_SPORT_TYPE_ID = "com.tortavia.cling.map.MyTrailStartV2Activity.BUNDLE_STRING_MAP_SPORT_TYPE_ID";
    private static final String TAG = MyTrailStartV2Activity.class.getSimpleName();
    /**
     * Keys for the saved-instance Bundle. onSaveInstanceState writes each of them and onCreate
     * reads them back, so renaming a key on one side means renaming it on the other.
     */
    private final String bundleKeyMapViewTracking = "isMapViewTracking";
    private final String bundleKeyLocalId = "localID";
    private final String bundleKeyStartTimestamp = "startTimestamp";
    private final String bundleKeyLastDistance = "lastDistance";
    private final String bundleKeyLastPace = "lastPace";
    private final String bundleKeyLastIndex = "lastIndex";
    private final String bundleKeyLastTrailType = "lastTrailType";
    private final String bundleKeyLastPaceMin = "lastPace_min";
    private final String bundleKeyLastPaceMax = "lastPace_max";
    private final String bundleKeyRunTimeInterval = "runTimeInterval";
    private final String bundleKeyLastCalories = "lastCalories";
    private final String bundleKeyLastTrackingIndex = "lastTrackingIndex";
    private final String bundleKeyLastTrackingDistance = "lastTrackingDistance";
    private final String bundleKeyChronometerBaseTime = "lastChronometerBaseTime";
    private final String bundleKeyChronometerPauseRange = "lastChronometerPauseRangeTime";
    /**
     * Pause-hold bar; when it fills, handlePauseProgress shows the pause overlay.
     */
    private RoundProgressBar pauseHoldProgress;
    /**
     * Bound to holdResumeProgress; when it fills, handleResumeProgress opens the upload popup.
     */
    private RoundProgressBar stopHoldProgress;
    private RelativeLayout countdownLayout;
    private RelativeLayout runningLayout;
    private ImageView holdIcon;
    private TextView holdLabel;
    private RelativeLayout pauseLayout;
    private RelativeLayout resumeLayout;
    private RelativeLayout stopLayout;
    private TextView resumeLabel;
    private TextView pauseLabel;
    /**
     * Bound to holdStopProgress; when it fills, handleStopProgress stops the timers and starts the
     * stop flow.
     */
    private RoundProgressBar finishHoldProgress;
    private ImageView startPauseIcon;
    private TextView startPauseLabel;
    /**
     * Built again by startCountdown on every start tap and started by the caller; onDestroy
     * cancels it.
     */
    private CountDownTimer countdownTimer;
    /**
     * The three chronometers share baseElapsedRealtime as their base, and every place here stops
     * or starts all three together.
     */
    private Chronometer timerHours;
    private Chronometer timerMinutes;
    private Chronometer timerSeconds;
    private TextView countdownText;
    private ConstraintLayout statsPanel;
    private ConstraintLayout pauseOverlay;
    private ConstraintLayout resumeOverlay;
    private ConstraintLayout stopOverlay;
    private ConstraintLayout endOverlay;
    private RelativeLayout sportItemZero;
    private RelativeLayout sportItemTen;
    private RelativeLayout sportItemTwo;
    private RelativeLayout sportItemThree;
    private LinearLayout sportInfoLayout;
    private ImageView sportIconZero;
    private ImageView sportIconTen;
    private ImageView sportIconTwo;
    private ImageView sportIconThree;
    private TextView sportLabelZero;
    private TextView sportLabelTen;
    private TextView sportLabelTwo;
    private TextView sportLabelThree;
    private RelativeLayout lockSlideLayout;
    private ConstraintLayout lockPanel;
    /**
     * True once the first tap on the pause control has put the panel into its locking stage; the
     * slider's unlock path sets it back to false.
     */
    private boolean lockEngaged = false;
    private TextView lockButtonText;
    /**
     * Sport type id. The values 10 to 16 and 1001 are shown as speed and all others as pace; it is
     * -1 until onCreate resolves it.
     */
    private int trailType = -1;
    private TextView distanceMain;
    private TextView distanceSecond;
    private TextView distanceAlt;
    private TextView distanceThird;
    private TextView paceMain;
    private TextView paceSecond;
    private TextView paceAlt;
    private TextView paceThird;
    private TextView caloriesText;
    private TextView paceAverageText;
    private ImageView resumePanelButton;
    private ImageView stopButtonIcon;
    /**
     * String constant used as the monitor that keeps latestPaceSeconds and the pace records
     * consistent between the background sample handler and refreshStatsDisplay on the UI thread.
     */
    private final String paceLockName = "com.tortavia.cling.map.MyTrailStartV2Activity.pace_lock";
    /**
     * Latest value from PaceAverager. It is compared with 3600 and divided into 3600 to give
     * speed, and it is read under paceLockName.
     */
    private Long latestPaceSeconds = 0L;
    /**
     * Track start time in whole seconds, set when the countdown ends. The same value keys this
     * track's rows in trailDb and TrailRecordDao, and it stays 0 until a track starts.
     */
    private long trackLocalId = 0L;
    /**
     * Whether incoming samples count toward the track distance and pace. Pause and resume flip it,
     * and it also decides between solid and dashed route drawing.
     */
    private boolean recording = false;
    /**
     * Number of stored GPS rows already drawn. updateTrackPolyline draws from this index to the
     * end and then moves it to the row count.
     */
    private int processedPointIndex = 0;
    private DatabaseHelper trailDb = DatabaseHelper.getInstance();
    private Location lastLocation = null;
    /**
     * The last two drawn points, put at the front of the next batch so that consecutive polyline
     * pieces join; null until the first batch is drawn.
     */
    private AddressModel[] recentPoints = null;
    private final int recentPointCount = 2;
    private PopupWindow stopPopup;
    /**
     * Chronometer time already elapsed when the track was paused; on resume the base moves forward
     * by the pause length. Example: base 1000 ms and pause at 61000 give 60000; resuming at 100000
     * sets the base to 40000, so the timers show 60 s again.
     */
    private long pausedDuration = 0;
    private long baseElapsedRealtime = 0;
    /**
     * Wall-clock start in milliseconds. trackLocalId is this value divided by 1000, and
     * updateStartTimeLabel formats it.
     */
    private long startTimeMillis;
    /**
     * Main-thread handler created in onCreate; it runs the delayed lock snap-back and the delayed
     * blur after a screenshot.
     */
    private Handler uiHandler;

    /**
     * Handles taps on the pause, resume and stop controls. The stopButtonIcon, resumeLabel and
     * pauseLabel ids act only in the simple UI variant, while the three hold layouts act in every
     * variant.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.stopButtonIcon:
                    // Shows only the stop overlay and leaves the recording state unchanged.
                    if (ClingCommonUtil.isSimpleUiVariant()) {
                        hideAllOverlays();
                        stopOverlay.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.resumeLabel:
                    if (ClingCommonUtil.isSimpleUiVariant()) {
                        hideAllOverlays();
                        resumeOverlay.setVisibility(View.VISIBLE);
                        // Flips recording, then passes the opposite of the new value to
                        // updatePauseResumeButton. When recording becomes false, the button offers
                        // resume and the timers stop with the elapsed time stored.
                        recording = !recording;
                        // The title is the sport name from getStringIdByTypeV followed by a fixed
                        // suffix.
                        navBar.setNavTitle(String.format("%s已暂停", getResources().getString(ClingCommonUtil.getStringIdByTypeV(trailType))));
                        // Passes the new recording flag on to the location service, which may not
                        // exist yet.
                        if (locationService != null) {
                            locationService.setMapViewTracking(recording);
                        }
                        updatePauseResumeButton(!recording);
                    }
                    break;
                case R.id.pauseLabel:
                    if (ClingCommonUtil.isSimpleUiVariant()) {
                        hideAllOverlays();
                        pauseOverlay.setVisibility(View.VISIBLE);
                        // Sets the plain sport-name title, without the suffix used in the
                        // resumeLabel branch.
                        navBar.setNavTitle(ClingCommonUtil.getStringIdByTypeV(trailType));
                        recording = !recording;

                        if (locationService != null) {
                            locationService.setMapViewTracking(recording);
                        }
                        updatePauseResumeButton(!recording);
                    }
                    break;
                case R.id.holdPauseLayout:
                    // The first tap enters the locking stage: only the pause control stays visible
                    // and the lock text changes. A second tap hides lockPanel and shows the
                    // slider, which handles touches through lockTouchListener until it is dragged
                    // past halfway.
                    if (!lockEngaged) {
                        pauseLayout.setVisibility(View.VISIBLE);
                        resumeLayout.setVisibility(View.GONE);
                        stopLayout.setVisibility(View.GONE);
                        lockButtonText.setText(R.string.UI_BUTTON_TEXT_KEEP_START);
                        lockEngaged = true;
                    } else {
                        lockPanel.setVisibility(View.GONE);
                        lockSlideLayout.setVisibility(View.VISIBLE);
                        lockSlideLayout.setLongClickable(true);
                        lockSlideLayout.setClickable(false);
                        lockSlideLayout.setEnabled(true);
                        lockSlideLayout.setOnTouchListener(lockTouchListener);
                        ((TextView) findViewById(R.id.slide_label)).setEnabled(false);
                    }
                    break;
                case R.id.holdResumeLayout:
                    // Toggles recording. A paused track shows the stop control in place of pause,
                    // a running track shows the reverse, and the resume control stays visible in
                    // both cases.
                    recording = !recording;
                    if (locationService != null) {
                        locationService.setMapViewTracking(recording);
                    }
                    updatePauseResumeButton(!recording);
                    if (!recording) {
                        stopLayout.setVisibility(View.VISIBLE);
                        pauseLayout.setVisibility(View.GONE);
                    } else {
                        stopLayout.setVisibility(View.GONE);
                        pauseLayout.setVisibility(View.VISIBLE);
                    }

                    resumeLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.holdStopLayout:
                    // The timers stop before stopRecording, so the shown time freezes while the
                    // screenshot and upload flow runs.
                    timerHours.stop();
                    timerMinutes.stop();
                    timerSeconds.stop();
                    stopRecording();
                    break;
                default:
                    break;
            }

            // Runs for every tapped view, including ids the switch above does not handle.
            ViewAnimations.scaleFadeVisibility(view, true, 500, .3f, 1f, 1.1f, 1f, null);
        }
    };
    /**
     * Sport type picker. Each item sets trailType to 10, 2, 0 or 3, swaps in its active icon and
     * colours its label red; all items are reset first so that only one looks selected.
     */
    private View.OnClickListener sportTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetSportTypeIcons();
            TextView func;
            switch (view.getId()) {
                case R.id.sportItemTen:
                    trailType = 10;
                    sportIconTen.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_hiking_ing));
                    func = sportLabelTen;
                    break;
                case R.id.sportItemTwo:
                    trailType = 2;
                    sportIconTwo.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_walking_ing));
                    func = sportLabelTwo;
                    break;
                case R.id.sportItemZero:
                    trailType = 0;
                    sportIconZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_running_ing));
                    func = sportLabelZero;
                    break;
                case R.id.sportItemThree:
                    trailType = 3;
                    sportIconThree.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_biking_ing));
                    func = sportLabelThree;
                    break;
                // An unknown view returns after the reset, which leaves every item unselected and
                // trailType unchanged.
                default:
                    return;
            }
            func.setTextColor(getResources().getColor(R.color.UI_COLOR_HEAT_RED));
        }
    };
    /**
     * True while the current gesture began on the lock icon. Both the release path and
     * restoreLockRunnable clear it, so whichever runs first decides between unlocking and snapping
     * back, and the other then does nothing.
     */
    private boolean touchOnLockBlock = false;
    /**
     * Slide-to-unlock drag: the lock icon follows the finger horizontally inside lockSlideLayout
     * and unlocks once its left edge reaches half the slider width.
     */
    private View.OnTouchListener lockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent ev) {
            final View iv = findViewById(R.id.lockIcon);
            // Masking with ACTION_MASK drops the pointer index, so the pointer-specific forms of
            // these actions fall into the same cases.
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = (int) ev.getRawX();
                    lastTouchY = (int) ev.getRawY();
                    // getX and getY are relative to the slider. They are tested against an
                    // icon-sized box at the slider's top-left corner, which is where the icon
                    // rests when it is not being dragged.
                    touchOnLockBlock = isPointInLockBlock((int) ev.getX(), (int) ev.getY());
                    // Puts the icon in front of its siblings so it draws over them while it is
                    // dragged.
                    if (touchOnLockBlock)
                        iv.bringToFront();

                    LogUtil.logInfo(TAG, " ACTION_DOWN downOnBlock is enter in " + touchOnLockBlock);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    LogUtil.logInfo(TAG, "ACTION_UP downOnBlock is enter in " + touchOnLockBlock);
                    if (touchOnLockBlock) {
                        // Example: with a 600 px slider, an icon whose left edge is at 320 unlocks
                        // because 320 is at least 300. At 250 the icon is laid out again at 0 and
                        // the slider stays on screen.
                        if (iv.getLeft() >= (lockSlideLayout.getWidth() / 2)) {
                            LogUtil.logInfo(TAG, " unlock is enter in");
                            lockPanel.setVisibility(View.VISIBLE);
                            pauseLayout.setVisibility(View.VISIBLE);
                            resumeLayout.setVisibility(View.VISIBLE);
                            stopLayout.setVisibility(View.GONE);
                            lockEngaged = false;
                            lockButtonText.setText(R.string.UI_BUTTON_TEXT_KEEP_END);
                            lockSlideLayout.setVisibility(View.GONE);
                        } else {
                            LogUtil.logInfo(TAG, " restore lock is enter in");
                            iv.layout(0, 0, iv.getWidth(), iv.getHeight());
                            lockPanel.setVisibility(View.GONE);
                            lockSlideLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    touchOnLockBlock = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    LogUtil.logInfo(TAG, " ACTION_MOVE downOnBlock is enter in " + touchOnLockBlock);
                    if (touchOnLockBlock) {
                        int ex = (int) ev.getRawX();
                        int ey = (int) ev.getRawY();
                        touchDeltaX = ex - lastTouchX;
                        touchDeltaY = ey - lastTouchY;
                        // Moves the icon by the raw-x change since the last event and clamps its
                        // left edge to the range 0 to sliderWidth minus iconWidth; with a 600 px
                        // slider and a 100 px icon, the left edge stays between 0 and 500.
                        int l = iv.getLeft() + touchDeltaX;
                        if (l <= 0)
                            l = 0;
                        if (l >= lockSlideLayout.getWidth() - iv.getWidth())
                            l = lockSlideLayout.getWidth() - iv.getWidth();
                        iv.layout(l, 0, l + iv.getWidth(), iv.getHeight());
                        lastTouchX = ex;
                        lastTouchY = ey;
                        // Restarts a 300 ms timer on every move. If the finger rests that long
                        // without lifting, restoreLockRunnable applies the same halfway rule.
                        uiHandler.removeCallbacks(restoreLockRunnable);
                        uiHandler.postDelayed(restoreLockRunnable, 300);
                    }
                    break;
            }
            return true;
        }
    };
    private int lastTouchX;
    private int lastTouchY;
    private int touchDeltaX;
    private int touchDeltaY;
    /**
     * Delayed decision for a drag that stops moving. Unlocking here animates the slider out and
     * fades lockPanel in after that animation ends, instead of switching visibility at once as the
     * release path does.
     */
    private Runnable restoreLockRunnable = new Runnable() {
        @Override
        public void run() {
            final View iv = findViewById(R.id.lockIcon);

            if (touchOnLockBlock) {
                if (iv.getLeft() >= (lockSlideLayout.getWidth() / 2)) {
                    LogUtil.logInfo(TAG, " unlock is enter in");
                    pauseLayout.setVisibility(View.VISIBLE);
                    resumeLayout.setVisibility(View.VISIBLE);
                    stopLayout.setVisibility(View.GONE);
                    lockEngaged = false;
                    lockButtonText.setText(R.string.UI_BUTTON_TEXT_KEEP_END);
                    ViewAnimations.toggleScaleFade(lockSlideLayout, false, 500, 1.2f, new ViewAnimations.AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ViewAnimations.fadeVisibility(true, lockPanel, 300, null);
                        }
                    });
                } else {
                    LogUtil.logInfo(TAG, " restore lock is enter in");
                    iv.layout(0, 0, iv.getWidth(), iv.getHeight());
                    lockPanel.setVisibility(View.GONE);
                    lockSlideLayout.setVisibility(View.VISIBLE);
                }
            }
            touchOnLockBlock = false;
        }
    };
    /**
     * Receives location callbacks once startLocationUpdates registers it; onDestroy removes it.
     */
    private ClingLocationService.LocationCallBack locationListener = new ClingLocationService.LocationCallBack() {
        @Override
        public void onTrackPoint(Location mapLocation, int type, final LocationSample sample) {

            // Each track point gets its own AsyncTask, so the database reads and shared-state
            // updates in handleLocationUpdate run off the UI thread; execute() queues these tasks
            // one after another on AsyncTask's serial executor.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    handleLocationUpdate(sample);
                    return null;
                }
            }.execute();
        }

        @Override
        public void onLocationUpdate(Location loca, int type) {
            // Zooms to level 18 only on the first location update after the activity starts.
            if (waitingFirstFix) {
                waitingFirstFix = false;
                zoomMapTo(18.0f);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    private boolean waitingFirstFix = true;
    /**
     * Distance and duration summed since the last kilometre marker. They are passed to
     * logTrailSummary and reset to 0 when the marker is placed.
     */
    private float trackedDistance = 0;
    private long trackedDuration = 0;
    /**
     * Next kilometre to announce, starting at 1; handleLocationUpdate acts when trackDistance
     * reaches this value times 1000.
     */
    private int kilometerIndex = 1;
    private final int holdThreshold = 3;
    /**
     * Shared by all three hold bars; each handler first reloads it from its own bar and then adds
     * 4.
     */
    private int progressValue;
    /**
     * Set by the uploadNoneLayout option; the data/addtrail response then opens PostActivity.
     */
    private boolean finishAfterUpload = false;
    /**
     * Server id returned by data/gps/set. It stays 0 until that request succeeds, and
     * openPostActivity ignores values that are not positive.
     */
    private int trailGpsId = 0;
    /**
     * Handles the stop popup. Both upload options end tracking and call uploadTrail;
     * uploadNoneLayout keeps the screen open behind a progress dialog until the server chain
     * finishes, uploadAllLayout finishes at once, and cancel returns to the running screen.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isPopupClick = false;
            if (v.getId() == R.id.uploadAllLayout || v.getId() == R.id.uploadNoneLayout) {
                // The service is told that tracking has ended before uploadTrail reads the stored
                // points.
                ClingCommonUtil.requestLocationUpdate(locationService);
                locationService.setMapTrackingStarted(false);
                if (v.getId() == R.id.uploadNoneLayout) {
                    // The progress dialog stays up while the two-step server chain runs.
                    showDefaultProgress();
                    finishAfterUpload = true;
                }
                uploadTrail();
                // Cleared after the upload starts, so later samples no longer add to
                // trackDistance.
                recording = false;
                lastLocation = null;
                if (v.getId() == R.id.uploadNoneLayout) {
                    // Without a network the upload is still attempted, but the user is warned
                    // right away.
                    if (!DisplayUtils.isNetworkAvailable()) {
                        showToast(R.string.map_trail_upload_error2);
                    }
                } else {
                    // Finishes right after starting the upload; isPopupClick then skips
                    // setRecordingState below.
                    finishWithOk();
                    isPopupClick = true;
                }
            } else if (v.getId() == R.id.popup_cancel) {
                // Cancel in the direct-upload variant also empties the stop-hold bar so the next
                // hold starts from zero.
                if (ClingCommonUtil.isDirectUploadVariant()) {
                    finishHoldProgress.setProgress(0);
                }
            }
            stopPopup.dismiss();
            // For cancel and uploadNoneLayout, setRecordingState(false) removes the screenshot and
            // blurred background and enables the back button and stop control again.
            if (!isPopupClick)
                setRecordingState(isPopupClick);
        }
    };
    /**
     * Drives the two-step upload. A successful data/gps/set response yields the server id, which
     * is stored locally before the trail detail is sent; the data/addtrail response then removes
     * the local workout. Responses are told apart by URL prefix under
     * ClingNetWorkService.mServerBaseUrl.
     */
    private ResponseListener uploadCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request,
                                           Object result) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object result) {
            dismissProgressAsync();
            showErrorMessage(result);
            // A failure on either upload step leaves the screen through cancelAndExit.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")
                    || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                cancelAndExit();
            }
        }

        @Override
        public void onResponse(ServerRequest request, String result) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request,
                                        HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request,
                                  @SuppressWarnings("rawtypes") HashMap result) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                dbgToast("data/gps/set is in");

                // Only a status_code equal to the string "200" goes on; other codes fall through
                // to the final return true.
                if (result != null && result.get("status_code").equals("200")) {
                    LogUtil.logInfo(TAG, "data/gps/set map is " + result.toString());
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mapdata = (Map<String, Object>) result
                            .get("data");

                    if (mapdata != null) {
                        // getIntValue reads the id from the data map; a value of 0 or below counts
                        // as failure and closes the progress dialog.
                        trailGpsId = DisplayUtils.getIntValue(mapdata, "id");
                        if (trailGpsId > 0) {
                            // The id is written to both local stores under trackLocalId. The
                            // record is then reloaded from TrailRecordDao and sent as the second
                            // request, with this same callback.
                            trailDb.updateGpsId(trailGpsId, trackLocalId);
                            TrailRecordDao.updateGpsId(trailGpsId, trackLocalId);
                            String toastStr = "mnGPSID is " + trailGpsId;
                            dbgToast(toastStr);
                            SportRecord se = TrailRecordDao.loadTrailRecord(trackLocalId, -1);
                            dbgToast(se.toString());
                            networkRequester.uploadTrailDetail(se, uploadCallback);
                            return true;
                        } else {
                            dismissProgressAsync();
                            dbgToast("gpsid failed");
                        }
                    } else {
                        dismissProgressAsync();
                        dbgToast("mapdata null");
                    }
                }

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                LogUtil.logInfo(TAG, "data/addtrail map is " + result.toString());
                // Once the server has the trail, the local workout stored under trackLocalId is
                // deleted.
                TrailRecordDao.deleteWorkout(trackLocalId);

                // Only the path that set finishAfterUpload opens the post screen, and
                // openPostActivity skips it when trailGpsId is not positive.
                if (finishAfterUpload) {
                    openPostActivity(trailGpsId);
                }

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                if (result != null && result.get("status_code").equals("200")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mapdata = (Map<String, Object>)result.get("data");
                    LogUtil.logInfo(TAG, "mapdata is " + mapdata.toString());

                }
            }
            return true;
        }
    };
    /**
     * Base message code. Code 1 drives the resume-hold bar, 1+1 the pause-hold bar and 1+2 the
     * stop-hold bar, matching the cases in progressHandler.
     */
    private final int progressMessageCode = 1;
    /**
     * Request code for PostActivity; onActivityResult finishes this screen when it comes back with
     * RESULT_OK.
     */
    private final int postRequestCode = 1000;
    /**
     * Created on the main thread with the activity. Each hold message adds 4 to one bar and
     * reposts itself every 30 ms while arg1 is 1, so an empty bar fills in 25 steps, about 750 ms;
     * arg1 2 cancels the loop and resets the bar.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleResumeProgress(msg);
                    break;
                case 2:
                    handlePauseProgress(msg);
                    break;
                case 3:
                    handleStopProgress(msg);
                    break;
                // Unknown codes are ignored.
                default:
                    break;
            }
        }
    };

    /**
     * Shows the start time as "- yyyy/MM/dd - HH:mm" in the US locale; startTimeMillis must
     * already be set, which onFinish of the countdown does just before calling this.
     */
    private void updateStartTimeLabel() {
        TextView tv = (TextView) findViewById(R.id.date_label);
        tv.setText("- " + String.format(Locale.US, "%s",
                DateUtils.formatDateWith(new Date(startTimeMillis),
                        new SimpleDateFormat("yyyy/MM/dd - HH:mm", Locale.US))));
    }

    /**
     * Connects this activity to the location service and turns on the map's own location layer. A
     * positive trackLocalId at this point means a restored session, so tracking restarts under the
     * same local id.
     */
    @Override
    protected void startLocationUpdates() {
        if (locationService != null) {
            locationService.setmLocationCallBack(locationListener);
            locationService.setMapTrackType(trailType);
            if (trackLocalId > 0) {
                locationService.setMapTrackingLocalId(trackLocalId);
                locationService.setMapTrackingStarted(true);
            }
            ClingCommonUtil.requestGpsLocation(locationService, ClingCommonUtil.isLocationSetupDone());
        }
        // When checkLocationModule is false, AMap is used and gets the service as its location
        // source; when it is true, Google Maps is used with its built-in location, zoom and
        // compass controls hidden.
        if (!ClingCommonUtil.checkLocationModule()) {
            locationService.startAmapLocation();
            aMap.setLocationSource(locationService);// 设置定位监听
            aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
            aMap.setMyLocationType(1);
        } else {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
        }
        addMapMask();
        // A positive index here, as after restoring a saved index above 2000, refreshes the stats
        // and redraws the whole stored route.
        if (processedPointIndex > 0) {
            refreshStatsDisplay();
            restoreTrackPolyline();
            dbgToast("restore from page crashed");
        }
    }

    /**
     * Uploads the finished track or gives up. It needs more than one stored point and a positive
     * totalDistance; otherwise it shows an error and finishes with OK. The first request,
     * data/gps/set, carries every stored point for trackLocalId, and uploadCallback continues from
     * its response.
     */
    private void uploadTrail() {
        long dbEnd = DateUtils.getNowSeconds();
        ArrayList<TrackRecord> trr = trailDb.getGpsPoints(trackLocalId);

        // Example: a track with one stored point, or with points but no counted distance, takes
        // the else branch and is not uploaded.
        if (trr.size() > 1 && ImageCache.getInstance().totalDistance > 0.0f) {
            ArrayList<SportRecord> sprr = new ArrayList<>();
            // Both counts are used only in the debug toast.
            int total = TrailRecordDao.loadAllTrailRecords(sprr).size();
            int upload = sprr.size();

            dbgToast(String.format("total:%d,Upload:%d", total, upload));
            // Without networkService no request is sent; an error is shown and cancelAndExit runs.
            if (networkService != null) {
                MemberProfile profile = DeviceState.getInstance().getSharedHelper();
                networkRequester.uploadGpsInfo(profile.status, trackLocalId, dbEnd, trr, uploadCallback);
            } else {
                showToast(R.string.map_trail_upload_error2);
                cancelAndExit();
            }
        } else {
            dismissProgressAsync();

            showToast(R.string.map_trail_upload_error3);
            finishWithOk();
        }

    }

    /**
     * Kilometre markers always pass 1 as imageId.
     */
    private void addKilometerMarker(AddressModel tr, int index) {
        addMarkerAt(tr, index, 1);
    }

    private void resetSportTypeIcons() {
        sportIconZero.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_running_normal));
        sportIconTen.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_hike_normal));
        sportIconTwo.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_walking_normal));
        sportIconThree.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_bike_normal));
        sportLabelZero.setTextColor(getResources().getColor(R.color.UI_GLOBAL_TEXT_COLOR_GREY_B));
        sportLabelTen.setTextColor(getResources().getColor(R.color.UI_GLOBAL_TEXT_COLOR_GREY_B));
        sportLabelTwo.setTextColor(getResources().getColor(R.color.UI_GLOBAL_TEXT_COLOR_GREY_B));
        sportLabelThree.setTextColor(getResources().getColor(R.color.UI_GLOBAL_TEXT_COLOR_GREY_B));
    }

    /**
     * Builds a 5 s timer that ticks each second but does not start it; the start tap cancels any
     * earlier timer, calls this method and then starts the new timer.
     */
    private void startCountdown() {
        if (ClingCommonUtil.isSimpleUiVariant()) {
            countdownLayout.setBackgroundColor(0xffffffff);
            countdownText.setTextColor(getResources().getColor(R.color.UI_COLOR_HEAT_RED));
        }
        countdownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded down. Tracing the branches: sec 4 shows "3", sec 2
                // shows "1", sec 1 shows "GO" at the smaller start scale, and sec 0 shows nothing.
                // Every shown value is also spoken.
                long sec = (millisUntilFinished / 1000);
                String text;
                float startScale = 3;
                if (sec > 0) {
                    if (sec >= 2) {
                        text = String.valueOf(sec - 1);
                        SpeechHelper.speak(text);
                    } else {
                        text = "GO";
                        SpeechHelper.speak(getString(R.string.ACTIVITY_STRING_MAP_START));
                        startScale = 2;
                    }
                    LogUtil.logInfo(TAG, "timer on tick " + text + ", millisUntilFinished: " + millisUntilFinished);
                    countdownText.setText(text);

                    ViewAnimations.toggleScaleFade(countdownText, true, 800,
                            startScale, null);
                }
            }

            @Override
            public void onFinish() {
                refreshStatsDisplay();
                countdownLayout.setVisibility(View.GONE);
                runningLayout.setVisibility(View.VISIBLE);
                if (ClingCommonUtil.isSimpleUiVariant()) {
                    statsPanel.setVisibility(View.VISIBLE);
                }
                recording = true;
                startTimeMillis = DateUtils.getNowMillis();
                // Start time in whole seconds; the same id later reads this track's points from
                // trailDb.
                trackLocalId = startTimeMillis / 1000;
                updateStartTimeLabel();
                if (locationService != null) {
                    locationService.resetMapTrackParams();
                    locationService.setMapTrackingLocalId(trackLocalId);
                    locationService.setMapTrackType(trailType);
                    locationService.setMapTrackingStarted(true);
                    locationService.setMapViewTracking(recording);
                }
                baseElapsedRealtime = SystemClock.elapsedRealtime();
                timerHours.setBase(baseElapsedRealtime);
                timerMinutes.setBase(baseElapsedRealtime);
                timerSeconds.setBase(baseElapsedRealtime);
                // Hours since the base, computed once here. It is 0 at this point, so with %2d the
                // prefix reads " 0:".
                int h = (int) ((SystemClock.elapsedRealtime() - baseElapsedRealtime) / 1000 / 3600);
                String hh = String.format(Locale.US, "%2d", h);
                timerHours.setFormat(hh + ":%s");
                timerHours.start();
                timerMinutes.setFormat("%s");
                timerMinutes.start();
                timerSeconds.setFormat("%s");
                timerSeconds.start();
            }
        };
    }

    /**
     * Called on the sample thread after every sample. It reads this track's stored rows up to now,
     * then on the UI thread draws any new rows as one polyline piece and refreshes the stats. New
     * rows are drawn only once at least three have built up; fewer leave processedPointIndex
     * unchanged, so they are picked up next time.
     */
    private void updateTrackPolyline() {
        long dbEnd = DateUtils.getNowSeconds();

        final ArrayList<TrackRecord> trr =
                (ArrayList<TrackRecord>)DisplayUtils.toArrayList(trailDb.getGpsPointsInRange(trackLocalId, dbEnd));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Example: 14 rows with 12 already drawn leave 2, and nothing is drawn; 15 rows
                // leave 3, and rows 12 to 14 are drawn.
                if ((trr.size() - processedPointIndex) >= 3) {
                    if (ClingCommonUtil.checkLocationModule()) {
                        ArrayList<LatLng> create_ts = new ArrayList<>();
                        LatLng[] latlong = null;
                        // The two saved points go first, so this piece starts where the last one
                        // ended.
                        if (recentPoints != null) {
                            latlong = new LatLng[recentPointCount];
                            for (int i = 0; i < recentPointCount; i++) {
                                latlong[i] = new LatLng(recentPoints[i].lat, recentPoints[i].lng);
                            }
                        }
                        if (latlong != null) {
                            for (LatLng xx : latlong)
                                create_ts.add(xx);
                        }

                        for (int j = processedPointIndex; j < trr.size(); j++) {
                            // Smooths the new records in windows of three, counted from the start of
                            // the batch. With processedPointIndex 6 and 14 records, windows start at
                            // 6, 9 and 12.
                            if (((j - processedPointIndex) % 3) == 0) {
                                smoothTrackPoints(trr, j, 3);
                            }

                            double lati = trr.get(j).lat;
                            double longi = trr.get(j).lng;
                            LatLng al = new LatLng(lati, longi);
                            create_ts.add(al);
                        }
                        if (recentPoints == null) {
                            recentPoints = new TrackRecord[recentPointCount];
                        }
                        // keep the last points so the next segment connects to this one
                        for (int k = recentPointCount; k > 0; k--) {
                            recentPoints[recentPointCount - k] = trr
                                    .get(trr.size() - k);
                        }

                        // A running track is drawn as a solid line; while paused, the new rows are
                        // drawn dashed.
                        if (recording) {
                            PolylineOptions rectOptions = new PolylineOptions();
                            rectOptions.addAll(create_ts);
                            rectOptions.width(trackWidth);
                            rectOptions.color(trackColor);
                            googleMap.addPolyline(rectOptions);
                        } else {
                            drawGoogleDashedLine(googleMap, create_ts);
                        }
                    } else {
                        ArrayList<com.amap.api.maps.model.LatLng> latlngs = new ArrayList<>();
                        com.amap.api.maps.model.LatLng[] ks = null;
                        if (recentPoints != null) {
                            ks = new com.amap.api.maps.model.LatLng[recentPointCount];
                            for (int i = 0; i < recentPointCount; i++) {
                                ks[i] = new com.amap.api.maps.model.LatLng(recentPoints[i].lat, recentPoints[i].lng);
                            }
                        }

                        if (ks != null) {
                            for (com.amap.api.maps.model.LatLng kk : ks)
                                latlngs.add(kk);
                        }

                        ArrayList<Integer> colorList = new ArrayList<>();

                        // lt is the row before the current one and is used for per-segment speed
                        // colour. In the first batch there is none, so the first row gets
                        // trackColorStart.
                        AddressModel lt = null;
                        if (processedPointIndex > 0) {
                            lt = trr.get(processedPointIndex - 1);
                        }

                        for (int j = processedPointIndex; j < trr.size(); j++) {
                            // Same three-row smoothing windows as the Google branch, applied
                            // before the row's coordinates are read.
                            if (((j - processedPointIndex) % 3) == 0) {
                                smoothTrackPoints(trr, j, 3);
                            }
                            TrackRecord tk = trr.get(j);
                            double lati = tk.lat;
                            double longi = tk.lng;
                            com.amap.api.maps.model.LatLng al = new com.amap.api.maps.model.LatLng(lati, longi);

                            int nw = trackColorStart;
                            if (lt != null) {
                                float dx = DisplayUtils.distanceBetween(tk.lat, tk.lng, lt.lat, lt.lng);
                                if (dx > 0) {
                                    // Stores the time gap in the row's duration, then scales it to
                                    // time per 1000 distance units: a gap of 5 over a distance of
                                    // 10 gives 500, and paceToColor turns that into a colour. Zero
                                    // distance or a gap that is not positive keeps
                                    // trackColorStart.
                                    tk.duration = tk.timeStamp - lt.timeStamp;
                                    if (tk.duration > 0) {
                                        long sp = (long) (tk.duration * 1000 / dx);
                                        nw = paceToColor(sp);
                                    }
                                }
                            }
                            colorList.add(nw);
                            latlngs.add(al);

                            lt = tk;
                        }
                        if (recentPoints == null) {
                            recentPoints = new TrackRecord[recentPointCount];
                        }
                        // keep the last points so the next segment connects to this one
                        for (int k = recentPointCount; k > 0; k--) {
                            recentPoints[recentPointCount - k] = trr
                                    .get(trr.size() - k);
                        }
                        // Running segments get per-point gradient colours; paused segments are
                        // drawn dashed without colours.
                        if (recording)
                            drawGradientLine(aMap, latlngs, colorList, trackWidth);
                        else {
                            drawDashedLine(aMap, latlngs);
                        }
                    }
                    // Marks every row read in this call as drawn.
                    processedPointIndex = trr.size();
                }

                // Stats refresh after every sample, even when no new piece was drawn.
                refreshStatsDisplay();
            }

        });
    }

    /**
     * Two results matter here. PostActivity (postRequestCode) returning RESULT_OK finishes this
     * screen, and the sport type picker (1006) reloads the chosen type from settings and binds the
     * views again for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==postRequestCode) {
            if (resultCode==RESULT_OK) {
                finishWithOk();
            }
        } else if (requestCode == 1006) {
            trailType = userSettings.getMapSportType();
            LogUtil.logInfo(TAG, "got new trail type: " + trailType);
            initViews();
        }
    }

    /**
     * Writes the ImageCache totals to the screen: distance always, then speed for trail types 10
     * to 16 and 1001, and pace for every other type.
     */
    private void refreshStatsDisplay() {
        // The same formatted distance text goes to all three distance fields.
        SpannableStringBuilder text = ClingCommonUtil.formatSpannableString(ClingCommonUtil.formatValueString(5, ImageCache.getInstance().trackDistance), 12, 0xffffffff);
        distanceMain.setText(text);
        distanceSecond.setText(text);
        distanceThird.setText(text);

        // paceMax holds the smallest pace handleLocationUpdate has recorded and is shown under the
        // average label; paceMin holds the largest pace below 3600 and is shown under the maximum
        // label.
        double avgPace = ImageCache.getInstance().paceMax;
        double greatestPace = ImageCache.getInstance().paceMin;

        TextView paceTitlePanel = (TextView) findViewById(R.id.second_info_title);
        ImageView paceIcon = (ImageView) findViewById(R.id.iv_second_info_icon);
        // && binds tighter than ||, so the test reads (10 to 16) or 1001.
        if (trailType >= 10 && trailType <= 16 || trailType == 1001) {
            synchronized (paceLockName) {
                paceTitlePanel.setText(getResources().getString(R.string.event_report_avg_speed));
                paceIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pace_map));
                // Turns a pace in seconds into a per-hour speed: 300 gives 12.0. A zero pace shows
                // 0 instead of dividing by zero.
                double pace = latestPaceSeconds > 0 ? 3600.0 / latestPaceSeconds : 0;
                paceMain.setText(ClingCommonUtil.formatSpannableWithSuffix(pace, 0xffffffff));
                paceSecond.setText(ClingCommonUtil.formatSpannableWithSuffix(pace, 0xffffffff));
                paceThird.setText(ClingCommonUtil.formatSpannableWithSuffix(pace, 0xffffffff));
                LogUtil.logInfo(TAG, "speed: %.1f", pace);
            }
            avgPace = avgPace > 0 ? 3600.0 / avgPace : 0;
            // String concatenation uses only the plain text of the spannable result.
            String paceAverage = getResources().getString(R.string.TXT_MAP_AVG) + ClingCommonUtil.formatSpannableWithSuffix(
                    avgPace, 0xffffffff);
            paceAverageText.setText(paceAverage);
            greatestPace = greatestPace > 0 ? 3600.0 / greatestPace : 0;
            String cal = getResources().getString(R.string.TXT_MAP_MAX) + ClingCommonUtil.formatSpannableWithSuffix(
                    greatestPace, 0xffffffff).toString();
            caloriesText.setText(cal);
        } else {
            synchronized (paceLockName) {
                paceTitlePanel.setText(getResources().getString(R.string.event_report_avg_pace));
                paceIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_clock));
                paceMain.setText(ClingCommonUtil.formatSpannableWithUnit(latestPaceSeconds, 0xffffffff, ClingCommonUtil.isMetricUnit()));
                paceSecond.setText(ClingCommonUtil.formatSpannableWithUnit(latestPaceSeconds, 0xffffffff, ClingCommonUtil.isMetricUnit()));
                paceThird.setText(ClingCommonUtil.formatSpannableWithUnit(latestPaceSeconds, 0xffffffff, ClingCommonUtil.isMetricUnit()));
            }
            String paceAvg = getResources().getString(R.string.TXT_MAP_AVG) + ClingCommonUtil.formatSpannableDefault(avgPace);
            paceAverageText.setText(paceAvg);
            String paceMax = getResources().getString(R.string.TXT_MAP_MAX) + ClingCommonUtil.formatSpannableDefault(greatestPace);
            caloriesText.setText(paceMax);
        }
    }

    /**
     * Continues the stop flow after the map has been captured. It saves the shot as a PNG in the
     * image cache and shows it; 100 ms later it blurs a capture of the whole window into the
     * background, then either uploads directly or offers the upload popup.
     */
    @Override
    protected void onScreenshotTaken(final Bitmap bitmapMap, int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView shotImage = (ImageView) findViewById(R.id.screenshot);
                // openPostActivity passes this same cache path to PostActivity.
                ClingCommonUtil.saveBitmap(bitmapMap, Bitmap.CompressFormat.PNG, 90, ImageLoader
                        .getCachePath("Cling_MyTrailStartV2Activity_Shoot.png"));
                shotImage.setImageBitmap(bitmapMap);
                shotImage.setVisibility(View.VISIBLE);
                // The delay gives the screenshot view a frame to draw, so the window capture
                // includes it.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Bitmap nativeBlurTestBitmap = ClingCommonUtil.captureWindowBitmap(MyTrailStartV2Activity.this);
                        // Blur radius 25 over the captured window; the result becomes the
                        // full-screen background behind the popup.
                        Bitmap darkTestBitmap = RenderScriptBlur.blurBitmap(MyTrailStartV2Activity.this,
                                nativeBlurTestBitmap, 25);
                        ImageView nativeBlurTestResult = (ImageView)findViewById(R.id.straightSportBackground);
                        nativeBlurTestResult.setImageBitmap(darkTestBitmap);
                        nativeBlurTestResult.setVisibility(View.VISIBLE);

                        dismissProgressAsync();
                        // The direct-upload variant skips the popup and runs the same steps as the
                        // uploadAllLayout option.
                        if (ClingCommonUtil.isDirectUploadVariant()) {
                            ClingCommonUtil.requestLocationUpdate(locationService);
                            locationService.setMapTrackingStarted(false);

                            uploadTrail();

                            recording = false;
                            lastLocation = null;

                            finishWithOk();
                        } else {
                            showStopPopup();
                        }
                    }

                }, 100);
            }
        });

    }

    @Override
    protected void onRefresh() {
    }

    /**
     * Entry point of the stop flow; setRecordingState(true) requests the screenshot, and
     * onScreenshotTaken continues from there.
     */
    private void stopRecording() {
        setRecordingState(true);
    }

    /**
     * Binds every view field and attaches the listeners. It must run before onCreate wires the
     * hold bars, and onActivityResult runs it again after the sport type changes, which finds the
     * views again and attaches the same listeners again.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.unitLabel)).setText(getResources().getString(
                ClingCommonUtil.isMetricUnit() ? R.string.TXT_UNIT_METRIC : R.string.TXT_UNIT_IMPERIAL));
        ImageView typeIcon = (ImageView) findViewById(R.id.sportIcon);
        typeIcon.setImageResource(ClingCommonUtil.getIconByIndexE(trailType));
        TextView typeText = (TextView) findViewById(R.id.sportText);
        ImageView modeIcon = (ImageView) findViewById(R.id.rightMode);
        typeText.setText(getResources().getString(ClingCommonUtil.getTrailTypeNameId(trailType)));
        modeIcon.setImageResource(ClingCommonUtil.getIconForDeviceCode(trailType));
        View leftLayout = (RelativeLayout) findViewById(R.id.leftLayout);
        // The simple variant hides the sport icon and the left panel.
        if (ClingCommonUtil.isSimpleUiVariant()) {
            typeIcon.setVisibility(View.GONE);
            leftLayout.setVisibility(View.GONE);
        }

        countdownLayout = (RelativeLayout) findViewById(R.id.countdownLayout);
        countdownText = (TextView) findViewById(R.id.countdownText);

        runningLayout = (RelativeLayout) findViewById(R.id.runningLayout);
        distanceMain = (TextView) findViewById(R.id.distanceMain);
        paceMain = (TextView) findViewById(R.id.paceMain);
        caloriesText = (TextView) findViewById(R.id.caloriesText);
        paceAverageText = (TextView) findViewById(R.id.paceAverageText);
        pauseLayout = (RelativeLayout) findViewById(R.id.holdPauseLayout);
        resumeLayout = (RelativeLayout) findViewById(R.id.holdResumeLayout);
        stopLayout = (RelativeLayout) findViewById(R.id.holdStopLayout);
        finishHoldProgress = (RoundProgressBar) findViewById(R.id.holdStopProgress);
        startPauseIcon = (ImageView) findViewById(R.id.startPauseIcon);
        startPauseLabel = (TextView) findViewById(R.id.startPauseLabel);
        lockSlideLayout = (RelativeLayout) findViewById(R.id.lockSlideLayout);
        pauseLayout.setOnClickListener(controlClickListener);
        resumeLayout.setOnClickListener(controlClickListener);
        // Press and release on the stop control drive the stop-hold bar through message code 3:
        // press starts the fill loop and release cancels and resets it.
        stopLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtil.logInfo(TAG, "RoundProgress ACTION_DOWN");
                    Message msg = Message.obtain();
                    msg.what = 3;
                    msg.arg1 = 1;
                    progressHandler.sendMessage(msg);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    LogUtil.logInfo(TAG, "RoundProgress ACTION_UP");
                    Message msg = Message.obtain();
                    msg.what = 3;
                    msg.arg1 = 2;
                    progressHandler.sendMessage(msg);
                }
                // Returning true consumes the press, so the rest of the gesture, including the
                // release, keeps coming to this listener.
                return true;
            }
        });

        timerHours = (Chronometer) findViewById(R.id.timerHours);
        pauseHoldProgress = (RoundProgressBar) findViewById(R.id.holdPauseProgress);
        stopHoldProgress = (RoundProgressBar) findViewById(R.id.holdResumeProgress);
        holdIcon = (ImageView) findViewById(R.id.holdIcon);
        holdLabel = (TextView) findViewById(R.id.holdLabel);

        timerMinutes = (Chronometer) findViewById(R.id.timerMinutes);
        timerSeconds = (Chronometer) findViewById(R.id.timerSeconds);
        statsPanel = (ConstraintLayout) findViewById(R.id.statsPanel);
        distanceSecond = (TextView) findViewById(R.id.distanceSecond);
        paceSecond = (TextView) findViewById(R.id.paceSecond);
        distanceAlt = (TextView) findViewById(R.id.distanceAlt);
        distanceThird = (TextView) findViewById(R.id.distanceSecond);
        paceThird = (TextView) findViewById(R.id.paceSecond);
        paceAlt = (TextView) findViewById(R.id.distanceAlt);
        resumePanelButton = (ImageView) findViewById(R.id.resumeButton);
        stopButtonIcon = (ImageView) findViewById(R.id.stopButtonIcon);
        resumeLabel = (TextView) findViewById(R.id.resumeLabel);
        pauseLabel = (TextView) findViewById(R.id.pauseLabel);
        pauseOverlay = (ConstraintLayout) findViewById(R.id.pauseOverlay);
        resumeOverlay = (ConstraintLayout) findViewById(R.id.resumeOverlay);
        stopOverlay = (ConstraintLayout) findViewById(R.id.stopOverlay);
        endOverlay = (ConstraintLayout) findViewById(R.id.endOverlay);
        sportInfoLayout = (LinearLayout) findViewById(R.id.sportInfoLayout);
        sportItemThree = (RelativeLayout) findViewById(R.id.sportItemThree);
        sportItemTen = (RelativeLayout) findViewById(R.id.sportItemTen);
        sportItemTwo = (RelativeLayout) findViewById(R.id.sportItemTwo);
        sportItemZero = (RelativeLayout) findViewById(R.id.sportItemZero);
        sportIconThree = (ImageView) findViewById(R.id.sportIconThree);
        sportIconTen = (ImageView) findViewById(R.id.sportIconTen);
        sportIconTwo = (ImageView) findViewById(R.id.sportIconTwo);
        sportIconZero = (ImageView) findViewById(R.id.sportIconZero);
        sportLabelThree = (TextView) findViewById(R.id.sportLabelThree);
        sportLabelTen = (TextView) findViewById(R.id.sportLabelTen);
        sportLabelTwo = (TextView) findViewById(R.id.sportLabelTwo);
        sportLabelZero = (TextView) findViewById(R.id.sportLabelZero);
        lockPanel = (ConstraintLayout) findViewById(R.id.lockPanel);
        lockButtonText = (TextView) findViewById(R.id.lockButtonText);
        stopButtonIcon.setOnClickListener(controlClickListener);
        pauseLabel.setOnClickListener(controlClickListener);
        resumeLabel.setOnClickListener(controlClickListener);

        // All four sport items share one listener, which tells them apart by view id.
        sportItemThree.setOnClickListener(sportTypeClickListener);
        sportItemTen.setOnClickListener(sportTypeClickListener);
        sportItemTwo.setOnClickListener(sportTypeClickListener);
        sportItemZero.setOnClickListener(sportTypeClickListener);
    }

    /**
     * Tests a point in the slider's coordinates against the icon's size placed at the origin, not
     * against the icon's current position.
     */
    private boolean isPointInLockBlock(int x, int y) {
        View v = findViewById(R.id.lockIcon);
        Rect frame = new Rect(0, 0, v.getWidth(), v.getHeight());
        return frame.contains(x, y);
    }

    /**
     * Opens the stop popup straight away; handleResumeProgress calls it when the resume-hold bar
     * fills.
     */
    private void showStopPopupDelayed() {
        showStopPopup();
    }

    /**
     * Runs on an AsyncTask thread for each sample. It adds the distance to the totals, updates the
     * pace records while recording, marks and announces kilometre crossings, then passes control
     * to updateTrackPolyline. A null sample does nothing.
     */
    private void handleLocationUpdate(LocationSample sample) {
        if (sample!=null) {

            // totalDistance grows even while paused; uploadTrail uses it to decide whether there
            // is anything to upload.
            ImageCache.getInstance().totalDistance = ImageCache.getInstance().totalDistance + sample.distance;

            if (recording) {
                // trackDistance, which is shown on screen and used for kilometres, grows only
                // while recording.
                ImageCache.getInstance().trackDistance = ImageCache.getInstance().trackDistance + sample.distance;
                trackedDistance += sample.distance;
                trackedDuration += sample.duration;

                // Only samples that moved update the pace, so PaceAverager never receives a zero
                // distance from here.
                if (sample.distance > 0) {
                    synchronized (paceLockName) {
                        latestPaceSeconds = PaceAverager.addSampleAndGetPace(sample.duration, sample.distance);
                        // paceMax keeps the smallest pace seen and takes the first value while it
                        // is still 0 or below; paceMin keeps the largest pace under 3600. Example:
                        // paces 400, 350 and 380 leave paceMax at 350 and paceMin at 400.
                        if (latestPaceSeconds < ImageCache.getInstance().paceMax || ImageCache.getInstance().paceMax <= 0) {
                            ImageCache.getInstance().paceMax = latestPaceSeconds.longValue();
                        }

                        if (latestPaceSeconds > ImageCache.getInstance().paceMin && latestPaceSeconds < 3600) {
                            ImageCache.getInstance().paceMin = latestPaceSeconds.longValue();
                        }
                    }
                }

                // a further kilometre is done: announce it and mark it on the map
                if (ImageCache.getInstance().trackDistance >= kilometerIndex * 1000) {
                    // The marker uses the sample's own location, copied into a new object before
                    // the work is posted to the UI thread.
                    final AddressModel point = new AddressModel();
                    point.lat = sample.location.getLatitude();
                    point.lng = sample.location.getLongitude();

                    // The spoken duration is wall-clock seconds since trackLocalId, so pauses are
                    // included; the speed or pace comes from the per-kilometre sums.
                    logTrailSummary(DisplayUtils.isSpeedSportType(trailType), (int)(ImageCache.getInstance().trackDistance / 1000f),
                            DateUtils.getNowSeconds() - trackLocalId, trackedDistance,
                            trackedDuration);
                    // Example: trackDistance 2350 with kilometerIndex 2 places marker 2 and moves
                    // kilometerIndex to 3. A jump from 1900 to 3100 places marker 3 and moves it
                    // to 4.
                    final int index = (int) (ImageCache.getInstance().trackDistance / 1000f);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addKilometerMarker(point, index);
                            kilometerIndex =  index + 1;
                            trackedDistance = 0;
                            trackedDuration = 0;
                        }

                    });
                }
            }

            // Runs for every non-null sample, recording or not, so paused stretches are drawn as
            // well, dashed.
            updateTrackPolyline();
        }
    }

    /**
     * Redraws the whole stored route in one call; it is used after a restore.
     */
    private void restoreTrackPolyline() {
        ArrayList<TrackRecord> trr = trailDb.getGpsPoints(trackLocalId);
        drawTrackLines(trr);
    }

    /**
     * true starts the stop flow with a progress dialog and a map screenshot; false removes the
     * screenshot and the blurred background. In both cases the back button and stop control are
     * enabled only when not stopped, which blocks a second stop while the flow runs.
     */
    private void setRecordingState(boolean stopped) {
        if (stopped) {
            // The progress dialog stays up during the screenshot; onScreenshotTaken dismisses it
            // before the popup or the direct upload.
            showDefaultProgress();
            takeMapScreenshot();
        } else {
            ImageView background = (ImageView) findViewById(R.id.straightSportBackground);
            ImageView shot = (ImageView) findViewById(R.id.screenshot);
            shot.setVisibility(View.GONE);
            background.setVisibility(View.GONE);
        }
        navBar.setNavLeftClickable(!stopped);
        stopLayout.setEnabled(!stopped);
    }

    /**
     * Stop-hold loop on finishHoldProgress (code 3). arg1 2 cancels queued steps and empties the
     * bar; reaching 100 stops the timers and starts the stop flow; otherwise another step is
     * queued 30 ms later.
     */
    private void handleStopProgress(Message msg) {
        // The bar's value is read back on every step, so the fill continues from that bar rather
        // than from another bar's last value in the shared field.
        progressValue = finishHoldProgress.getProgress();
        progressValue += 4;
        finishHoldProgress.setProgress(progressValue);
        if (msg.arg1 == 2) {
            // Removing the queued steps ends the loop that would otherwise keep filling after the
            // finger lifts.
            progressHandler.removeMessages(progressMessageCode + 2);
            progressValue = 0;
            finishHoldProgress.setProgress(0);
        } else if (progressValue >= 100) {
            progressHandler.removeMessages(progressMessageCode + 2);
            timerHours.stop();
            timerMinutes.stop();
            timerSeconds.stop();
            stopRecording();
        } else {
            Message newMsg = Message.obtain();
            newMsg.what = progressMessageCode + 2;
            newMsg.arg1 = 1;
            progressHandler.sendMessageDelayed(newMsg, 30);
        }
    }

    /**
     * Same loop for the resume-hold bar (code 1); a full bar opens the upload popup instead of
     * stopping directly.
     */
    private void handleResumeProgress(Message msg) {
        progressValue = stopHoldProgress.getProgress();
        progressValue += 4;
        stopHoldProgress.setProgress(progressValue);
        if (msg.arg1 == 2) {
            progressHandler.removeMessages(progressMessageCode);
            progressValue = 0;
            stopHoldProgress.setProgress(0);
        } else if (progressValue >= 100) {
            progressHandler.removeMessages(progressMessageCode);
            showStopPopupDelayed();
        } else {
            Message newMsg = Message.obtain();
            newMsg.what = progressMessageCode;
            newMsg.arg1 = 1;
            progressHandler.sendMessageDelayed(newMsg, 30);
        }
    }

    private void hideAllOverlays() {
        pauseOverlay.setVisibility(View.GONE);
        resumeOverlay.setVisibility(View.GONE);
        stopOverlay.setVisibility(View.GONE);
    }

    /**
     * Same loop for the pause-hold bar (code 2); a full bar only shows the pause overlay and
     * changes no recording state.
     */
    private void handlePauseProgress(Message msg) {
        progressValue = pauseHoldProgress.getProgress();
        progressValue += 4;
        pauseHoldProgress.setProgress(progressValue);
        if (msg.arg1 == 2) {
            progressHandler.removeMessages(progressMessageCode + 1);
            progressValue = 0;
            pauseHoldProgress.setProgress(0);
        } else if (progressValue >= 100) {
            hideAllOverlays();
            pauseOverlay.setVisibility(View.VISIBLE);

        } else {
            Message newMsg = Message.obtain();
            newMsg.what = progressMessageCode + 1;
            newMsg.arg1 = 1;
            progressHandler.sendMessageDelayed(newMsg, 30);
        }
    }

    private void setSportInfoVisible(boolean visible) {
        sportInfoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the per-track totals held in the ImageCache instance, together with the drawing
     * state. onCreate calls it before any restore, so saved values then overwrite these zeros.
     */
    private void resetTrackingState() {
        LogUtil.logInfo(TAG, "setOriginalValue is in");
        processedPointIndex = 0;
        ImageCache.getInstance().calories = 0;
        ImageCache.getInstance().runTimeInterval = 0;
        ImageCache.getInstance().trackDistance = 0f;
        ImageCache.getInstance().totalDistance = 0f;
        ImageCache.getInstance().paceMin = 0;
        ImageCache.getInstance().paceMax = 0;
        lastLocation = null;
        recentPoints = null;
    }

    /**
     * resume true means the track is now paused: the button offers continue, the timers stop and
     * the elapsed time goes into pausedDuration. false moves the base forward by the pause length
     * so the timers carry on from where they stopped.
     */
    private void updatePauseResumeButton(boolean resume) {
        startPauseIcon.setImageResource(resume ? R.drawable.ic_start : R.drawable.ic_pause);
        startPauseLabel.setText(getString(resume ? R.string.UI_BUTTON_FUNC_CONTINUE_MY_MOVEMENT : R.string.UI_BUTTON_FUNC_PAUSE));
        resumeLayout.setBackgroundResource(resume ? R.drawable.bg_circle_green : R.drawable.bg_circle_red);
        if (resume) {
            timerHours.stop();
            timerMinutes.stop();
            timerSeconds.stop();
            pausedDuration = SystemClock.elapsedRealtime() - baseElapsedRealtime;
        } else {
            // Setting the base to now minus the elapsed time at pause keeps the shown time
            // continuous across the pause.
            baseElapsedRealtime = SystemClock.elapsedRealtime() - pausedDuration;
            timerHours.setBase(baseElapsedRealtime);
            timerHours.start();
            timerMinutes.setBase(baseElapsedRealtime);
            timerMinutes.start();
            timerSeconds.setBase(baseElapsedRealtime);
            timerSeconds.start();
        }
    }

    /**
     * Both branches apply the same rule: the base back handling runs only while trackLocalId is
     * below 1388505600. trackLocalId is 0 until a track starts, so back passes through before the
     * countdown ends.
     */
    @Override
    protected void handleBackKey() {
        if (ClingCommonUtil.isSimpleUiVariant()) {
            if (trackLocalId < 1388505600) {
                super.handleBackKey();
            }
        } else if (trackLocalId < 1388505600) {
            super.handleBackKey();
        }
    }

    /**
     * In the simple variant, a hidden stats panel is shown again and the back press is consumed.
     * In every other case, including the simple variant with the sport info or stats panel
     * showing, the press goes to the base class.
     */
    @Override
    protected void handleNavBack() {
        if (ClingCommonUtil.isSimpleUiVariant()) {
                if (sportInfoLayout.getVisibility() == View.VISIBLE) {
                    LogUtil.logInfo(TAG, "cc");
                } else if (statsPanel.getVisibility() == View.GONE) {
                    LogUtil.logInfo(TAG, "aa");
                    statsPanel.setVisibility(View.VISIBLE);
                    navBar.setNavLeftClickable(false);
                    navBar.setNavLeftVisible(false);
                    return;
                } else {
                    LogUtil.logInfo(TAG, "bb");
                }

        }
        super.handleNavBack();
    }

    /**
     * Sets the nav bar title, replaced in the simple variant, and shows the right-hand list button
     * only when ClingCommonUtil.isServiceReady is true.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.navicationbar);
        navBar.setNavTitle(R.string.TXT_STATUS_SPORT_MYTRAILSTART_TITLE);
        if (ClingCommonUtil.isSimpleUiVariant()) {
            navBar.setNavTitle(R.string.EVENT_UI_BUTTON_TEXT_NEXT);
        }
        navBar.setNavLeftVisible(false);
        navBar.setNavLeftClickable(true);
        navBar.setNavLeftVisible(true);

        if (ClingCommonUtil.isServiceReady()) {
            navBar.setNavRightViewVisible(true);
            navBar.setNavRightImage(R.drawable.ic_list);
            navBar.setNavRightClickable(true);
            navBar.offsetNavRightView(DisplayUtils.dpToPx(15));
        }
    }

    /**
     * Sets up the start button and the sport icon. The start button switches to the countdown
     * screen, locks the back button and restarts the countdown; the icon opens the sport type
     * picker.
     */
    private void setupTrailTypeView() {
        TextView trailTypeLabel = (TextView) findViewById(R.id.trailTypeLabel);

        if (ClingCommonUtil.isSimpleUiVariant()) {
            // In the simple variant the start label becomes a 150 dp square with the pause
            // background and red text.
            ViewGroup.LayoutParams lp = trailTypeLabel.getLayoutParams();
            lp.width = lp.height = DisplayUtils.dpToPx(150);
            trailTypeLabel.setLayoutParams(lp);
            trailTypeLabel.setText(R.string.ACTIVITY_STRING_MAP_START_T);
            trailTypeLabel.setTypeface(Typeface.DEFAULT, 0);
            trailTypeLabel.setBackground(getResources().getDrawable(R.drawable.bg_pause));
            trailTypeLabel.setTextSize(20);
            trailTypeLabel.setTextColor(getResources().getColor(R.color.UI_COLOR_HEAT_RED));
        }

        trailTypeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setStartPanelVisible(false) shows startPanel and hides the running stats during
                // the countdown.
                setStartPanelVisible(false);
                if (ClingCommonUtil.isSimpleUiVariant()) {
                    setSportInfoVisible(false);
                }
                countdownLayout.setVisibility(View.VISIBLE);
                runningLayout.setVisibility(View.GONE);
                navBar.setNavLeftClickable(false);
                navBar.setNavLeftVisible(false);
                navBar.setNavTitle(ClingCommonUtil.isSimpleUiVariant() ?
                        ClingCommonUtil.getStringIdByTypeV(trailType) : R.string.TXT_STATUS_SPORT_MYTRAILSTART);
                // Any earlier countdown is cancelled first, so repeated taps never leave two
                // timers running.
                if (countdownTimer != null)
                    countdownTimer.cancel();
                startCountdown();
                if (countdownTimer != null)
                    countdownTimer.start();
            }
        });

        findViewById(R.id.sportIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's result comes back to onActivityResult under request code 1006.
                launchActivity(MapSportsTypeSelectionActivity.class, null, false, 1006);
            }
        });
    }

    /**
     * true hides startPanel and shows runningStatsLayout; false does the reverse. In the simple
     * variant, the stats layout height is also fixed at 150 dp.
     */
    private void setStartPanelVisible(boolean home) {
        View startPanel = findViewById(R.id.startPanel);
        View runPanel = findViewById(R.id.runningStatsLayout);
        if (ClingCommonUtil.isSimpleUiVariant()) {
            ViewGroup.LayoutParams lp = runPanel.getLayoutParams();
            lp.height = DisplayUtils.dpToPx(150);
            runPanel.setLayoutParams(lp);
        }
        if (home) {
            startPanel.setVisibility(View.GONE);
            runPanel.setVisibility(View.VISIBLE);
        } else {
            startPanel.setVisibility(View.VISIBLE);
            runPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a numbered marker view and adds it to whichever map checkLocationModule selects. The
     * view is built on the calling thread and added on the UI thread; a null address adds nothing.
     */
    private void addMarkerAt(final AddressModel address, final int index, final int imageId) {
        if (address!=null) {
            final LayoutInflater inflater = getLayoutInflater();
            final View markerView = inflater.inflate(R.layout.maps_trail_index_marker, null);
            final TextView textView = (TextView) markerView.findViewById(R.id.markerText);
            textView.setText(String.format(Locale.US, "%d", index));
            // The target map is chosen on the calling thread and captured for the UI-thread
            // runnable.
            Object parentMap = ClingCommonUtil.checkLocationModule() ? googleMap : aMap;
            ImageView background = (ImageView) markerView.findViewById(R.id.markerIcon1);
            background.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            textView.setLayoutParams(params);
            final Object mapObject = parentMap;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The marker is placed slightly south of the point: 0.000005 degrees on Google
                    // Maps and 0.00005 on AMap.
                    double latPoint = ClingCommonUtil.checkLocationModule() ? address.lat - 0.000005 : address.lat - 0.00005;
                    final Object marker = addViewMarker(mapObject, markerView, latPoint, address.lng );
                    if (marker instanceof Marker) {
                        Marker m1 = (Marker)marker;
                        // AMap markers keep the address as their attached object.
                        m1.setObject(address);
                    } else if (marker instanceof com.google.android.gms.maps.model.Marker) {
                        com.google.android.gms.maps.model.Marker mr = (com.google.android.gms.maps.model.Marker)marker;
                    }

                }
            });
        }
    }

    /**
     * Builds and shows the upload popup at the bottom of the window that holds stopLayout, 20 px
     * up. Nothing happens while one is already showing, so repeated calls do not stack popups.
     */
    private void showStopPopup() {
        if (stopPopup == null || !stopPopup.isShowing()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View popup = inflater.inflate(R.layout.pop_upload, null);
            stopPopup = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            stopPopup.setAnimationStyle(R.style.Map_Popup_Window_Animation);
            // Touches outside the popup do not close it; popupClickListener dismisses it after any
            // of its options.
            stopPopup.setFocusable(false);
            stopPopup.setOutsideTouchable(false);
            View allLayout = (RelativeLayout) popup.findViewById(R.id.uploadAllLayout);
            ImageView popupIcon = (ImageView) popup.findViewById(R.id.popupIcon);
            View noneLayout = (RelativeLayout) popup.findViewById(R.id.uploadNoneLayout);
            View cancelLabel = (TextView) popup.findViewById(R.id.popup_cancel);
            View dvd = popup.findViewById(R.id.dvd);
            // The simple variant offers only the uploadAllLayout option and cancel.
            if (ClingCommonUtil.isSimpleUiVariant()) {
                noneLayout.setVisibility(View.GONE);
                dvd.setVisibility(View.GONE);
                popupIcon.setImageResource(R.drawable.ic_upload_hugh);
            }
            allLayout.setOnClickListener(popupClickListener);
            noneLayout.setOnClickListener(popupClickListener);
            cancelLabel.setOnClickListener(popupClickListener);
            stopPopup.showAtLocation(stopLayout, Gravity.BOTTOM, 0, 20);
        }
    }

    /**
     * Speaks a milestone sentence: the kilometre count, the elapsed time, then either average
     * speed or average pace over the last kilometre.
     */
    private void logTrailSummary(boolean pace, int kmIndex, long durationInSeconds, float distance, long movingTime) {
        StringBuilder summaryBuilder = new StringBuilder();
        summaryBuilder.append(getString(R.string.ACTIVITY_STRING_SPORT_MILESTONE));
        summaryBuilder.append(kmIndex);
        summaryBuilder.append(getString(R.string.ACTIVITY_STRING_TBSPORT_UNIT_KM_SINGULAR));
        summaryBuilder.append(",");
        summaryBuilder.append(getString(R.string.TXT_SPORT_VOICE_PROMT_DURATION));
        summaryBuilder.append(TimeFormat.formatDurationHms(durationInSeconds));
        summaryBuilder.append(",");
        if (pace) {
            float eachKmPace = 0;
            if (movingTime > 0)
                eachKmPace = distance / movingTime * 3600;
            summaryBuilder.append(getString(R.string.ACTIVITY_STRING_MAP_AVG_SPEED_T));
            summaryBuilder.append(String.format(Locale.US, "%.1f", eachKmPace).toString());
            summaryBuilder.append(getString(R.string.ACTIVITY_STRING_MAP_AVG_SPEED_T_SUFFIX));
        } else {
            // Pace is movingTime divided by distance, cut to a whole number before formatting:
            // 300000 over 1000 gives 300.
            float eachKmPace = movingTime / distance;
            summaryBuilder.append(getString(R.string.ACTIVITY_STRING_MAP_AVG_PACE_T));
            summaryBuilder.append(TimeFormat.formatDurationHms((long) eachKmPace));

        }
        SpeechHelper.speak(summaryBuilder.toString());
    }

    /**
     * Opens the post composer for the uploaded trail with origin type 3, the server id and the
     * cached screenshot path. An id that is not positive opens nothing; the result comes back to
     * onActivityResult under postRequestCode.
     */
    private void openPostActivity(int id) {
        if (id > 0) {
            String saveToCache = ImageLoader
                    .getCachePath("Cling_MyTrailStartV2Activity_Shoot.png");
            Bundle bundle = new Bundle();
            bundle.putInt("PostOriginType",3);
            bundle.putLong("maptrail_gpsid", id);
            bundle.putString("maptrail_screenshot_savepath", saveToCache);
            Intent intent = new Intent();
            intent.setClass(MyTrailStartV2Activity.this,
                    PostActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, postRequestCode);
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_mytrail_start_v2);
    }

    @Override
    protected void initMapViews() {
        aMapView = (MapView) findViewById(R.id.map_aMap);
        googleMapView = (com.google.android.gms.maps.MapView) findViewById(R.id.map_google);
    }

    public MyTrailStartV2Activity() {
    }

    @Override
    protected void onNavText2Clicked() {

    }

    /**
     * Resolves the sport type (intent extra first, then the stored setting, forced to 3 in the
     * simple variant), clears the tracking state, binds the views and wires the hold bars. It then
     * restores a saved track if there is one, and finally sets the pace or speed labels and the
     * starting panel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        SpeechHelper.initTts(this);
        Intent intent = getIntent();
        if (intent!=null)
            trailType = intent.getIntExtra(BUNDLE_STRING_MAP_SPORT_TYPE_ID, -1);
        if (trailType<0) {
            trailType = userSettings.getMapSportType();
        }
        if (ClingCommonUtil.isSimpleUiVariant()) {
            trailType = 3;
        }
        // Created before any listener that posts to it can run.
        uiHandler = new Handler();
        isGpsEnabled();
        // PaceAverager and the ImageCache totals are reset before the Bundle is read, so a restore
        // refills the totals afterwards.
        PaceAverager.reset();
        resetTrackingState();
        initViews();
        // Pause-hold bar: press and release drive message code 2.
        pauseHoldProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtil.logInfo(TAG, "RoundProgress ACTION_DOWN");
                    Message msg = Message.obtain();
                    msg.what = progressMessageCode + 1;
                    msg.arg1 = 1;
                    progressHandler.sendMessage(msg);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    LogUtil.logInfo(TAG, "RoundProgress ACTION_UP");
                    Message msg = Message.obtain();
                    msg.what = progressMessageCode + 1;
                    msg.arg1 = 2;
                    progressHandler.sendMessage(msg);
                }
                return true;
            }
        });
        // Resume-hold bar (code 1). While it is pressed the icon switches to stop and the label
        // turns red; both go back to continue and green on release.
        stopHoldProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LogUtil.logInfo(TAG, "RoundProgress ACTION_DOWN");
                    Message msg = Message.obtain();
                    msg.what = progressMessageCode;
                    msg.arg1 = 1;
                    progressHandler.sendMessage(msg);
                    holdIcon.setImageResource(R.drawable.ic_stop);
                    holdLabel.setTextColor(getResources().getColor(R.color.UI_GLOBAL_TEXT_COLOR_RED));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    LogUtil.logInfo(TAG, "RoundProgress ACTION_UP");
                    Message msg = Message.obtain();
                    msg.what = progressMessageCode;
                    msg.arg1 = 2;
                    progressHandler.sendMessage(msg);
                    holdIcon.setImageResource(R.drawable.icon_continue);
                    holdLabel.setTextColor(getResources().getColor(R.color.UI_GLOBAL_TEXT_COLOR_GREEN));
                }
                return true;
            }
        });
        // In the simple variant this hides the stats panel, shows the back button and reveals the
        // end overlay.
        resumePanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClingCommonUtil.isSimpleUiVariant()) {

                    statsPanel.setVisibility(View.GONE);
                    navBar.setNavLeftVisible(true);
                    navBar.setNavLeftClickable(true);
                    endOverlay.setVisibility(View.VISIBLE);
                }
            }
        });

        // A non-null Bundle means the activity is being recreated during a track: it skips the
        // countdown screen and reloads the values that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            countdownLayout.setVisibility(View.GONE);
            runningLayout.setVisibility(View.VISIBLE);
            recording = savedInstanceState.getBoolean(bundleKeyMapViewTracking);
            // The Bundle holds the start time in milliseconds, and trackLocalId is derived from it
            // the same way as when the countdown ends. An absent value gives -1, and -1 / 1000 is
            // 0 in integer division.
            startTimeMillis = savedInstanceState.getLong(bundleKeyLocalId, -1);
            trackLocalId = startTimeMillis / 1000;
            trailType = savedInstanceState.getInt(bundleKeyLastTrailType, 0);
            processedPointIndex = savedInstanceState.getInt(bundleKeyLastIndex);
            latestPaceSeconds = savedInstanceState.getLong(bundleKeyLastPace);
            trackedDistance = savedInstanceState.getFloat(bundleKeyLastTrackingDistance);
            ImageCache.getInstance().trackDistance = savedInstanceState.getFloat(bundleKeyLastDistance);
            ImageCache.getInstance().paceMin = savedInstanceState.getLong(bundleKeyLastPaceMin);
            ImageCache.getInstance().paceMax = savedInstanceState.getLong(bundleKeyLastPaceMax);
            ImageCache.getInstance().runTimeInterval = savedInstanceState
                    .getLong(bundleKeyRunTimeInterval);
            ImageCache.getInstance().calories = savedInstanceState.getFloat(bundleKeyLastCalories);
            kilometerIndex = savedInstanceState.getInt(bundleKeyLastTrackingIndex);

            baseElapsedRealtime = savedInstanceState.getLong(bundleKeyChronometerBaseTime);
            pausedDuration = savedInstanceState.getLong(bundleKeyChronometerPauseRange);

            // A saved index of 2000 or less restarts at 0. A larger one is kept, which makes
            // startLocationUpdates redraw the whole stored route.
            if (processedPointIndex <= 2000) {
                processedPointIndex = 0;
            }

            // initViews has already bound the timers; these lookups run only if one of them is
            // still null.
            if (timerHours == null) {
                timerHours = (Chronometer) findViewById(R.id.timerHours);
            }
            if (timerMinutes == null) {
                timerMinutes = (Chronometer) findViewById(R.id.timerMinutes);
            }
            if (timerSeconds == null) {
                timerSeconds = (Chronometer) findViewById(R.id.timerSeconds);
            }
            if (timerHours != null && timerMinutes != null && timerSeconds != null) {
                timerHours.setBase(baseElapsedRealtime);
                timerMinutes.setBase(baseElapsedRealtime);
                timerSeconds.setBase(baseElapsedRealtime);
                // The hour prefix comes from the restored base: a track two and a half hours old
                // gets " 2:".
                int h = (int) ((SystemClock.elapsedRealtime() - baseElapsedRealtime) / 1000 / 3600);
                String hh = String.format(Locale.US, "%2d", h);
                timerHours.setFormat(hh + ":%s");
                timerMinutes.setFormat(":%s");
                timerSeconds.setFormat(":%s");
                if (!recording) {
                    timerHours.stop();
                    timerMinutes.stop();
                    timerSeconds.stop();
                } else {
                    timerHours.start();
                    timerMinutes.start();
                    timerSeconds.start();
                }
            }

            // The button look is set straight from the restored flag rather than through
            // updatePauseResumeButton, which would also stop or restart the timers and overwrite
            // pausedDuration.
            startPauseIcon.setImageResource(recording ? R.drawable.ic_pause : R.drawable.ic_start);
            startPauseLabel.setText(getString(recording ? R.string.UI_BUTTON_FUNC_PAUSE : R.string.UI_BUTTON_FUNC_CONTINUE_MY_MOVEMENT));
            resumeLayout.setBackgroundResource(recording ? R.drawable.bg_circle_red : R.drawable.bg_circle_green);
        }

        TextView modeTitle = (TextView) findViewById(R.id.second_info_title);
        ImageView modeIcon = (ImageView) findViewById(R.id.iv_second_info_icon);
        // Same speed-or-pace rule as refreshStatsDisplay, applied here so the labels are right
        // before the first sample arrives.
        if (trailType >= 10 && trailType <= 16 || trailType == 1001) {
            modeTitle.setText(getResources().getString(R.string.event_report_avg_speed));
            modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pace_map));
        } else {
            modeTitle.setText(getResources().getString(R.string.event_report_avg_pace));
            modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_trail_clock));
        }

        // Shows the running-stats layout and hides startPanel to begin with, then wires the start
        // button.
        setStartPanelVisible(true);
        if (ClingCommonUtil.isSimpleUiVariant())
            setSportInfoVisible(true);
        setupTrailTypeView();
    }

    /**
     * Ends tracking and removes the callback so later location events no longer reach this
     * activity. It also releases text-to-speech and cancels a countdown that is still running, so
     * its onFinish cannot start a track after destroy.
     */
    @Override
    protected void onDestroy() {
        if (locationService != null) {
            locationService.setMapTrackingStarted(false);
            locationService.setmLocationCallBack(null);
        }

        SpeechHelper.releaseTts();

        if (countdownTimer != null)
            countdownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any progress dialog left from the stop flow when the screen comes back to the
        // front.
        dismissProgressAsync();
    }


    /**
     * Saves every value onCreate restores. startTimeMillis goes under the local-id key, and
     * trackLocalId is recomputed from it on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(bundleKeyMapViewTracking, recording);
        outState.putLong(bundleKeyLocalId, startTimeMillis);
        outState.putInt(bundleKeyLastIndex, processedPointIndex);
        outState.putInt(bundleKeyLastTrailType, trailType);
        outState.putLong(bundleKeyLastPace, latestPaceSeconds);
        outState.putFloat(bundleKeyLastDistance, ImageCache.getInstance().trackDistance);
        outState.putFloat(bundleKeyLastCalories, ImageCache.getInstance().calories);
        outState.putLong(bundleKeyLastPaceMin, ImageCache.getInstance().paceMin);
        outState.putLong(bundleKeyLastPaceMax, ImageCache.getInstance().paceMax);
        outState.putLong(bundleKeyRunTimeInterval, ImageCache.getInstance().runTimeInterval);
        outState.putInt(bundleKeyLastTrackingIndex, kilometerIndex);
        outState.putFloat(bundleKeyLastTrackingDistance, trackedDistance);
        outState.putLong(bundleKeyChronometerPauseRange, pausedDuration);
        outState.putLong(bundleKeyChronometerBaseTime, baseElapsedRealtime);

        LogUtil.logInfo(TAG, "onSaveInstanceState entered, outState=" + outState);
    }
}
