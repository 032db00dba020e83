/*
 * Drives the app's main screen for a paired band and has two tabs. The health tab shows step,
 * calorie and sleep bars against goals, a week, month or year sport chart filtered from locally
 * stored trail records, and a clock-face picker that downloads a face file and sends it to one of
 * four device slots over BLE. The profile tab shows user info and links to settings. Every server
 * call goes through one response listener, which dispatches on the request URL prefix; BLE events
 * arrive through a comm callback and a broadcast receiver, and both update the same view fields.
 * Pending trail uploads are sent one at a time: GPS points first, then the trail detail, then the
 * next queued record, and the year's trail list is requested once the queue is empty. onCreate
 * must bind the views before setupViews attaches listeners, and the receiver is registered in
 * onResume and unregistered in onPause.
 */
package com.tortavia.cling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.NotificationManagerCompat;

import callback.ActivityRecord;
import callback.DownloadCallback;
import callback.GpsProgressListener;

import app.health.model.ClockFaceModel;

import com.tortavia.cling.baseview.CloudMainSportBaseView;
import com.tortavia.cling.baseview.CloudMainSportSpecView;
import com.tortavia.cling.baseview.RoundProgressBar;
import com.tortavia.cling.baseview.roundedimageview.RoundedImageView;
import com.tortavia.cling.map.MyTrailRecordListCloudActivity;
import com.tortavia.cling.map.MyTrailStartV2Activity;
import com.tortavia.cling.menu.device.ChooseBandDevMethodActivity;
import com.tortavia.cling.menu.device.UpgradeFMWareActivity;
import com.tortavia.cling.menu.healthanalysis.CloudDayWeekMonthYearActivity;
import com.tortavia.cling.menu.setting.ClockfaceDownloadActivity;
import com.tortavia.cling.menu.setting.DeviceInfoTeraActivity;
import com.tortavia.cling.menu.setting.DeviceSettingViewPagerActivity;
import com.tortavia.cling.menu.setting.SettingAboutActivity;
import com.tortavia.cling.menu.setting.SettingMainActivity;
import com.tortavia.cling.menu.setting.SettingTargetActivity;
import com.tortavia.cling.notification.ClingNotificationListenerService;
import com.tortavia.cling.social.userhome.SocialMyProfileActivity;
import com.tortavia.cling.util.ClingApp;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.bleservice.ClingBleService;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;

import app.util.DeviceState;
import util.TagLog;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.VersionUtil;
import app.util.DateUtils;

import cling.db.DatabaseHelper;

import app.util2.ClingApi;
import app.util2.TimeFormat;
import app.util2.ClingCommonUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.model2.HealthRecord;
import app.model2.TrackRecord;
import app.model2.SportRecord;
import app.model2.UserProfile;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

import startup.StartupHelper;

import trail.GpsDataManager;
import app.gps.db.TrailRecordDao;

/**
 * networkRequester, communicatorService, networkService, showToast, openActivity and the image
 * loaders used throughout are inherited rather than declared here, so their null handling and
 * threading come from the ancestor classes.
 */
public class MainCloudHealthActivity extends ClingBleBaseActivity {
    private static final String TAG;
    /**
     * Cache key under which the latest home page data map is saved by the user/page/home response
     * branch; setupViews reads it back so the screen shows the last known totals before the
     * network answers.
     */
    public static final String TAG_HomePageInfo;
    private static final String TAG_WEATHER_INFO;
    private RelativeLayout trailStartLayout;
    private ConstraintLayout calTodayLayout;
    private ConstraintLayout healthTabLayout;
    private TextView calTodayText;
    private ImageView healthTabIcon;
    private ImageView calGoalMarker;
    private TextView healthTabText;
    private ConstraintLayout calGoalLayout;
    private TextView trailStartText;
    private TextView calGoalText;
    private ConstraintLayout profileTabLayout;
    private RelativeLayout healthAnalysisLayout;
    /**
     * Daily goals taken from the "goal" map of a home page response; they are the denominators of
     * the three progress bars and stay 0 until the first cached or live home page data is shown.
     */
    private int stepGoal;
    private ImageView profileTabIcon;
    private ConstraintLayout sleepBarLayout;
    private int calorieGoal;
    private TextView profileTabText;
    private View sleepBarTrack;
    private int sleepGoal;
    private ScrollView healthScrollView;
    private View sleepBarFill;
    private ScrollView profileScrollView;
    private View sleepBarOverflow;
    private TextView pointsText;
    private ConstraintLayout sleepTodayLayout;
    private RelativeLayout deviceLayout;
    private TextView sleepTodayText;
    private RelativeLayout deviceSettingLayout;
    private ImageView sleepGoalMarker;
    private RelativeLayout settingLayout;
    private ConstraintLayout sleepGoalLayout;
    private RelativeLayout aboutLayout;
    private TextView sleepGoalText;
    private RelativeLayout userManualLayout;
    private TextView companionDaysText;
    private TextView yearTabText;
    private TextView nicknameText;
    private TextView monthTabText;
    private ImageView genderIcon;
    private TextView weekTabText;
    private RoundedImageView avatarImage;
    private RelativeLayout sportChartContainer;
    private ImageView clockfaceMoreIcon;
    private RelativeLayout runLayout;
    private RoundProgressBar serverClockfaceMark0;
    private RelativeLayout swimLayout;
    private RoundProgressBar serverClockfaceMark1;
    private RelativeLayout cyclingLayout;
    private RoundProgressBar serverClockfaceMark2;
    /**
     * Holds the active_face value from the last file/getface response.
     */
    private int activeFaceId;
    private RelativeLayout otherSportLayout;
    private RoundProgressBar serverClockfaceMark3;
    private TextView runText;
    private RoundProgressBar serverClockfaceMark4;
    private TextView swimText;
    private RoundProgressBar serverClockfaceMark5;
    private TextView cyclingText;
    private RecyclingImageView serverClockfaceView0;
    private TextView otherSportText;
    private RecyclingImageView serverClockfaceView1;
    private TextView scoreText;
    private RecyclingImageView serverClockfaceView2;
    private TextView healthIndexText;
    private RecyclingImageView serverClockfaceView3;
    private TextView progressCountText;
    private RecyclingImageView serverClockfaceView4;
    private ImageView runIcon;
    private RecyclingImageView serverClockfaceView5;
    private ImageView swimIcon;
    private ProgressBar clockfaceProgressBar;
    private ImageView cyclingIcon;
    private RelativeLayout clockfaceOverlayLayout;
    private ImageView otherSportIcon;
    private LinearLayout deviceClockfaceRow;
    private RelativeLayout sportSpecContainer;
    private RelativeLayout clockfaceDialogLayout;
    private TextView clockfaceCancelText;
    private ImageView trailListIcon;
    private TextView clockfaceOkText;
    private TextView trailListText;
    private TextView clockfaceStatusText;
    private ConstraintLayout stepBarLayout;
    private TextView clockfaceMoreText;
    private ImageView weatherIcon;
    private View stepBarTrack;
    private RecyclingImageView deviceClockfaceView0;
    private TextView weatherTempText;
    private View stepBarFill;
    private RecyclingImageView deviceClockfaceView1;
    private TextView aqiText;
    private View stepBarOverflow;
    private RecyclingImageView deviceClockfaceView2;
    private TextView lastSyncTimeText;
    private ConstraintLayout stepTodayLayout;
    private RecyclingImageView deviceClockfaceView3;
    private ImageView deviceStateIcon;
    private TextView stepTodayText;
    private ImageView deviceClockfaceCheck0;
    private ImageView syncProgressIcon;
    private ImageView stepGoalMarker;
    private ImageView deviceClockfaceCheck1;
    private TextView syncProgressText;
    private ConstraintLayout stepGoalLayout;
    private ImageView deviceClockfaceCheck2;
    private ImageView deviceIcon;
    private TextView stepGoalText;
    private ImageView deviceClockfaceCheck3;
    private TextView joinDaysText;
    private ConstraintLayout calBarLayout;
    private TextView sportCountText;
    private View calBarTrack;
    private TextView caloriesTotalText;
    private View calBarFill;
    /**
     * Start time of the record whose GPS points are in flight; the data/gps/set response branch
     * uses this field, not the times echoed in the response, to find the local records to tag with
     * the returned id.
     */
    private long uploadingGpsStartTime;
    private TextView pointsTotalText;
    private View calBarOverflow;
    private final long firmwareCheckInterval;
    /**
     * 0 selects the health tab and 1 the profile tab, as interpreted by switchTab.
     */
    private int currentTab;
    private boolean upgradeDialogShown;
    private boolean ephemerisDialogShown;
    private boolean deviceConnected;
    /**
     * One-based page number for the clock-face list request; reset behaviour depends on it because
     * page 1 clears the collected list before new faces are appended.
     */
    private int clockfacePage;
    /**
     * Total face count reported by the server; more pages are requested while the collected list
     * is shorter than this.
     */
    private int serverTotalFaceCount;
    /**
     * ClockFaceModel objects merged from every page received so far and sorted after each page;
     * face ids reported by the device are looked up here to find preview images.
     */
    private ArrayList serverClockfaces;
    /**
     * Face id the device reports for each of its four slots; -1 until device info or a clock-face
     * response fills them in.
     */
    private int deviceClockfaceIndex0;
    private int deviceClockfaceIndex1;
    private int deviceClockfaceIndex2;
    private int deviceClockfaceIndex3;
    /**
     * The six server preview views in display order; entry i shows serverClockfaces entry i and
     * carries that model as its view tag, which the click handler reads back.
     */
    private ArrayList serverClockfaceViews;
    /**
     * The four device slot previews; the list index is the slot number passed to updateClockface.
     */
    private ArrayList deviceClockfaceViews;
    /**
     * Face id chosen in the server preview row, or -1 when nothing has been chosen.
     */
    private int selectedServerFaceId;
    /**
     * Device slot 0 to 3 chosen in the dialog, or -1; confirmChangeClockface refuses to proceed
     * while it is negative and cancelChangeClockface resets it.
     */
    private int selectedDeviceSlot;
    private String clockFaceFileUrl;
    /**
     * Downloaded face file kept in a field so the retry callback can resend the same bytes without
     * downloading again.
     */
    private byte[] clockFaceData;
    /**
     * Counts retry notifications for the current transfer; reset to 0 before each new transfer so
     * only the first retry resends.
     */
    private int clockFaceRetryCount;
    private boolean clockFaceUpdating;
    /**
     * Communicator captured once the BLE service is ready; the firmware check and the ephemeris
     * download read it and both treat null as not available.
     */
    private ClingCommunicatorService privClingComm;
    /**
     * Newest firmware version known from the server, copied from DeviceState update info when the
     * file/updatecling response arrives; null means the upgrade check returns false.
     */
    private String latestFirmwareVersion;
    /**
     * Bit set of selected sport filters: 1 other, 2 cycling, 4 swim, 8 run, matching the bits
     * tested in selectSportType and the mask-to-type mapping in the trail response.
     */
    private int sportTypeMask;
    private boolean firstShow;
    /**
     * Queue of long pairs loaded with the trail records: element 0 is the GPS upload id (0 while
     * the points are not yet on the server) and element 1 is the record start time; the head is
     * the record being uploaded.
     */
    private ArrayList trailRecordsNeedUpload;
    /**
     * True while a GPS or trail detail upload is in flight, so uploadNextTrailRecord does not
     * start a second one; cleared by the addtrail response, by a failed gps/set result and by
     * network failures on either URL.
     */
    private boolean trailUploading;
    /**
     * Page of the trail list to request next; the trail response overwrites it from the request's
     * tag.
     */
    private int trailPage;
    private final int trailPageSize;
    /**
     * True while a trail list request is outstanding so overlapping requests are skipped; the
     * response and failure handlers reset it to FALSE.
     */
    private Boolean trailRequesting;
    /**
     * Set when a trail response reports a positive total but returns no trail entries.
     */
    private boolean noMoreTrails;
    /**
     * SportRecord rows loaded from the local trail store; the chart, sport spec and sport type
     * visibility all filter this list by start time.
     */
    private ArrayList trailRecords;
    /**
     * Total trail count reported by the last trail list response; a value of 0 leaves the local
     * list untouched.
     */
    private int trailRecordCount;
    /**
     * Selected chart range as set by the time tab clicks: 1 week, 2 month, 3 year;
     * refreshTimeRange converts it to the tab index 0, 1 or 2 used by the chart and tab highlight.
     */
    private int timeRangeType;
    private final int tabHealth;
    private final int tabProfile;
    private CountDownTimer countDownTimer;
    /**
     * Fires LastSyncRefreshTask every minute so the "time ago" text keeps moving without a new
     * sync.
     */
    private Timer lastSyncTimer;
    /**
     * Message 0 runs DisplayUtils.onTimerTick and message 1 starts the BLE service; the network
     * listener posts message 1 after activity stats or minute item count responses and failures.
     */
    Handler mainHandler;
    /**
     * Non-null while the notification access dialog is open, which keeps showNotificationDialog
     * from stacking a second one; both dialog buttons null it again.
     */
    AlertDialog notificationDialog;
    View.OnClickListener notificationSettingsClick;
    View.OnClickListener notificationCancelClick;
    private View.OnClickListener serverClockfaceClick;
    private View.OnClickListener clockfaceApplyClick;
    private View.OnClickListener deviceClockfaceClick;
    private View.OnClickListener timeRangeClick;
    private View.OnClickListener sportTypeClick;
    private View.OnClickListener trailListClick;
    private View.OnClickListener deviceIconClick;
    private View.OnClickListener goalClick;
    private View.OnClickListener healthAnalysisClick;
    private View.OnClickListener mainClick;
    /**
     * Single listener passed to every server request and image load from this screen; each
     * callback tells requests apart only by comparing the request URL against the server base URL
     * plus a path prefix.
     */
    private ResponseListener networkListener;
    /**
     * Receives the BLE and weather broadcasts listed in makeBleCommunicatorInterFilter while the
     * activity is resumed.
     */
    protected final BroadcastReceiver bleReceiver;
    /**
     * Registered with the communicator in onServiceReady; it keeps deviceConnected in step with
     * the band and repaints the device slot previews when device info arrives.
     */
    private ClingCommunicatorService.CommCallback commCallback;
    /**
     * Makes onNetworkReady pull data only the first time the network service connects for this
     * instance.
     */
    boolean requestOnNetworkConnected;
    private View.OnClickListener clockfaceDownloadClick;

    static {
        // Log tag literal; the two cache keys below are built from the class's simple name plus a
        // suffix.
        TAG = "MainCloudHealthActivity";
        String simpleName = MainCloudHealthActivity.class.getSimpleName();
        TAG_HomePageInfo = simpleName + "_HomePageInfo";
        TAG_WEATHER_INFO = simpleName + "_WeatherInfo";
    }

    /**
     * Returns true when an upload is already running or the queue is non-empty, and false only
     * when nothing is pending; onResume and the addtrail branch request the trail list only on
     * false, so the list is refreshed after uploads finish rather than during them.
     */
    private boolean uploadNextTrailRecord() {
        // An upload is in flight; report work pending without starting another, because the
        // response handler continues the chain.
        if (trailUploading) {
            return true;
        }
        String tag = MainCloudHealthActivity.TAG;
        String message = "mArrTrailRecordNeedtoUpload.size() is " + trailRecordsNeedUpload.size();
        boolean needUpload = false;
        TagLog.debug(tag, message);
        if (trailRecordsNeedUpload.size() > 0) {
            // Only the head entry is processed; the response handlers remove it once the server
            // has accepted its trail detail.
            long[] record = (long[]) trailRecordsNeedUpload.get(0);
            TagLog.debug(tag, "position 01 nGPSUploadIndex:%d, starttime:%d", record[0], record[1]);
            long gpsUploadIndex = record[0];
            // A zero id means the GPS points for this record have not been uploaded yet, so they
            // go first; the data/gps/set response then uploads the trail detail with the id the
            // server assigns.
            if (gpsUploadIndex == 0L) {
                long startTime = record[1];
                TagLog.debug(tag, "lStarttime is " + startTime);
                ArrayList gpsData = GpsDataManager.getInstance()
                        .getGpsData(DatabaseHelper.getInstance().getWritableDatabase(), startTime);
                TagLog.debug(tag, "arrGpsDataUpload.size() is " + gpsData.size());
                if (gpsData.size() > 0) {
                    uploadingGpsStartTime = startTime;
                    // The upload range runs from the record start time to the timestamp of the
                    // last point returned, for example points stamped 1000, 1005, 1010 give 1000
                    // to 1010.
                    long endTime = ((TrackRecord) gpsData.get(gpsData.size() - 1)).timeStamp;
                    int userId = DeviceState.getInstance().getUserId();
                    trailUploading = true;
                    networkRequester.uploadGpsInfo(userId, startTime, endTime, gpsData, networkListener);
                } else {
                    // A record without any GPS points cannot be uploaded, so it is tagged with
                    // -1000, deleted from the trail store and dropped from the queue, and the
                    // method recurses for the next entry; the recursion goes as deep as the run of
                    // consecutive empty records.
                    TrailRecordDao.updateGpsId(-1000, startTime);
                    TrailRecordDao.removeTrailRecord(startTime);
                    trailRecordsNeedUpload.remove(0);
                    uploadNextTrailRecord();
                }
            } else {
                // A non-zero id means the points are already on the server, so only the trail
                // detail is sent, with its path rebuilt from the stored points between its start
                // and end times.
                SportRecord trail = TrailRecordDao.loadTrailRecord(record[1], (int) gpsUploadIndex);
                if (trail != null) {
                    trail.gpsPath = GpsDataManager.getInstance().buildTrailPath(trail.startTime, trail.endTime);
                    TagLog.debug(tag, "position 00 " + trail.toString());
                    trailUploading = true;
                    // The data/addtrail response removes this head entry and moves on to the next
                    // one.
                    networkRequester.uploadTrailDetail(trail, networkListener);
                }
            }
            // Reached for any non-empty queue, including when no trail could be loaded and nothing
            // was sent.
            needUpload = true;
        }
        return needUpload;
    }

    /**
     * Called from the GPS progress listener off the UI thread with a fraction; 0.42 becomes 42 by
     * truncation before the shared progress display is updated on the UI thread.
     */
    private void updateGpsSyncProgress(float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int percent = (int) (progress * 100.0F);
                TagLog.debug(MainCloudHealthActivity.TAG, "Sync GPSData Progress:" + percent);
                MainCloudHealthActivity.this.updateGpsStreamingProgress(percent);
            }
        });
    }

    /**
     * Hides all four slot checkmarks; slot clicks call this before showing one check, so at most
     * one slot appears selected.
     */
    private void hideDeviceClockfaceChecks() {
        deviceClockfaceCheck0.setVisibility(View.GONE);
        deviceClockfaceCheck1.setVisibility(View.GONE);
        deviceClockfaceCheck2.setVisibility(View.GONE);
        deviceClockfaceCheck3.setVisibility(View.GONE);
    }

    /**
     * minuteSyncProgress is passed through without scaling, unlike the GPS fraction, and it is
     * read only when the runnable runs, so the latest value is shown.
     */
    private void updateMinuteSyncProgress() {
        DeviceState data = DeviceState.getInstance();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TagLog.debug(MainCloudHealthActivity.TAG, "Sync MinuteData Progress:" + data.minuteSyncProgress);
                MainCloudHealthActivity.this.updateGpsStreamingProgress((int) data.minuteSyncProgress);
            }
        });
    }

    /**
     * Clears every preview by setting resource 0; setupViews calls it once the six server and four
     * device views have been added to their lists.
     */
    private void clearClockfaceImages() {
        for (RecyclingImageView view : (ArrayList<RecyclingImageView>) serverClockfaceViews) {
            view.setImageResource(0);
        }
        for (RecyclingImageView view : (ArrayList<RecyclingImageView>) deviceClockfaceViews) {
            view.setImageResource(0);
        }
    }

    /**
     * Hides all six server selection rings so that the next click can mark exactly one.
     */
    private void hideServerClockfaceMarks() {
        serverClockfaceMark0.setVisibility(View.GONE);
        serverClockfaceMark1.setVisibility(View.GONE);
        serverClockfaceMark2.setVisibility(View.GONE);
        serverClockfaceMark3.setVisibility(View.GONE);
        serverClockfaceMark4.setVisibility(View.GONE);
        serverClockfaceMark5.setVisibility(View.GONE);
    }

    /**
     * Requests the bubble data for the year containing today; the pullbubblebytime branch of the
     * listener is the one that redraws the chart from a response.
     */
    private void requestYearStats() {
        ClingApi request = networkRequester;
        if (request != null) {
            request.requestBubbleByYear(DateUtils.getYearStart(DateUtils.getTodayBeginSeconds()), networkListener);
        }
    }

    /**
     * Accepts 1 for the current week and 2 for the current month, both ending now; any other value
     * returns without a request, and year data goes through requestYearStats instead.
     */
    private void requestActivityStats(int rangeType) {
        if (networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            ClingApi request;
            long startTime;
            if (rangeType == 1) {
                request = networkRequester;
                startTime = DateUtils.getWeekStart(DateUtils.getNowSeconds());
            } else {
                if (rangeType != 2) {
                    return;
                }
                request = networkRequester;
                startTime = DateUtils.getMonthStart(DateUtils.getNowSeconds());
            }
            request.requestBubbleByTime(userId, startTime, DateUtils.getNowSeconds(), networkListener);
        }
    }

    /**
     * Asks for page clockfacePage with 50 faces per page; the file/getface response keeps
     * requesting further pages until the collected count reaches the server total.
     */
    private void requestClockfaces() {
        if (networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestCloudClockfaceList(userId, clockfacePage, 50, networkListener);
        }
    }

    /**
     * The user/page/home response caches the data and redraws the goals, bars and totals from it.
     */
    private void requestHomePage() {
        if (networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestHomePageInfo(userId, networkListener);
        }
    }

    /**
     * Binds every view field from the layout set in onCreate; all other view methods and listener
     * wiring assume these lookups have already run, so this must stay ahead of setupViews.
     */
    private void initViews() {
        trailStartLayout = findViewById(2131299848);
        trailStartText = findViewById(2131302487);
        healthTabLayout = findViewById(2131296469);
        healthTabText = findViewById(2131302470);
        healthTabIcon = findViewById(2131298308);
        profileTabLayout = findViewById(2131296468);
        profileTabText = findViewById(2131302469);
        profileTabIcon = findViewById(2131298307);
        healthScrollView = findViewById(2131300637);
        profileScrollView = findViewById(2131300636);
        lastSyncTimeText = findViewById(2131302521);
        deviceStateIcon = findViewById(2131298358);
        syncProgressIcon = findViewById(2131298359);
        syncProgressText = findViewById(2131302520);
        deviceIcon = findViewById(2131298357);
        pointsText = findViewById(2131302475);
        deviceLayout = findViewById(2131299853);
        deviceSettingLayout = findViewById(2131299856);
        settingLayout = findViewById(2131299852);
        aboutLayout = findViewById(2131299851);
        userManualLayout = findViewById(2131299857);
        clockfaceMoreIcon = findViewById(2131298327);
        yearTabText = findViewById(2131302486);
        monthTabText = findViewById(2131302484);
        weekTabText = findViewById(2131302485);
        sportChartContainer = findViewById(2131299858);
        runLayout = findViewById(2131299862);
        swimLayout = findViewById(2131299863);
        cyclingLayout = findViewById(2131299860);
        otherSportLayout = findViewById(2131299861);
        runText = findViewById(2131302481);
        swimText = findViewById(2131302482);
        cyclingText = findViewById(2131302479);
        otherSportText = findViewById(2131302480);
        runIcon = findViewById(2131298334);
        swimIcon = findViewById(2131298336);
        cyclingIcon = findViewById(2131298330);
        otherSportIcon = findViewById(2131298332);
        sportSpecContainer = findViewById(2131299859);
        trailListIcon = findViewById(2131298337);
        trailListText = findViewById(2131302483);
        weatherIcon = findViewById(2131298360);
        weatherTempText = findViewById(2131302522);
        aqiText = findViewById(2131302519);
        joinDaysText = findViewById(2131302512);
        sportCountText = findViewById(2131302517);
        caloriesTotalText = findViewById(2131302508);
        pointsTotalText = findViewById(2131302511);
        stepBarLayout = findViewById(2131296479);
        stepBarTrack = findViewById(2131303666);
        stepBarFill = findViewById(2131303665);
        stepBarOverflow = findViewById(2131303667);
        stepTodayLayout = findViewById(2131296481);
        stepTodayText = findViewById(2131302503);
        stepGoalMarker = findViewById(2131298353);
        stepGoalLayout = findViewById(2131296480);
        stepGoalText = findViewById(2131302501);
        calBarLayout = findViewById(2131296472);
        calBarTrack = findViewById(2131303659);
        calBarFill = findViewById(2131303658);
        calBarOverflow = findViewById(2131303660);
        calTodayLayout = findViewById(2131296474);
        calTodayText = findViewById(2131302493);
        calGoalMarker = findViewById(2131298342);
        calGoalLayout = findViewById(2131296473);
        calGoalText = findViewById(2131302491);
        sleepBarLayout = findViewById(2131296476);
        sleepBarTrack = findViewById(2131303663);
        sleepBarFill = findViewById(2131303662);
        sleepBarOverflow = findViewById(2131303664);
        sleepTodayLayout = findViewById(2131296478);
        sleepTodayText = findViewById(2131302499);
        sleepGoalMarker = findViewById(2131298349);
        sleepGoalLayout = findViewById(2131296477);
        sleepGoalText = findViewById(2131302497);
        healthAnalysisLayout = findViewById(2131299867);
        companionDaysText = findViewById(2131302477);
        nicknameText = findViewById(2131302476);
        genderIcon = findViewById(2131298328);
        avatarImage = findViewById(2131298318);
        scoreText = findViewById(2131302494);
        healthIndexText = findViewById(2131302488);
        progressCountText = findViewById(2131302489);
        serverClockfaceMark0 = findViewById(2131299478);
        serverClockfaceMark1 = findViewById(2131299479);
        serverClockfaceMark2 = findViewById(2131299480);
        serverClockfaceMark3 = findViewById(2131299481);
        serverClockfaceMark4 = findViewById(2131299482);
        serverClockfaceMark5 = findViewById(2131299483);
        serverClockfaceView0 = findViewById(2131298319);
        serverClockfaceView1 = findViewById(2131298320);
        serverClockfaceView2 = findViewById(2131298321);
        serverClockfaceView3 = findViewById(2131298322);
        serverClockfaceView4 = findViewById(2131298323);
        serverClockfaceView5 = findViewById(2131298324);
        clockfaceMoreText = findViewById(2131302478);
        clockfaceProgressBar = findViewById(2131299452);
        clockfaceOverlayLayout = findViewById(2131299849);
        deviceClockfaceRow = findViewById(2131299204);
        clockfaceDialogLayout = findViewById(2131299850);
        clockfaceCancelText = findViewById(2131302471);
        clockfaceOkText = findViewById(2131302473);
        clockfaceStatusText = findViewById(2131302472);
        deviceClockfaceView0 = findViewById(2131298310);
        deviceClockfaceView1 = findViewById(2131298311);
        deviceClockfaceView2 = findViewById(2131298312);
        deviceClockfaceView3 = findViewById(2131298313);
        deviceClockfaceCheck0 = findViewById(2131298314);
        deviceClockfaceCheck1 = findViewById(2131298315);
        deviceClockfaceCheck2 = findViewById(2131298316);
        deviceClockfaceCheck3 = findViewById(2131298317);
    }

    // Ephemeris data is considered outdated after 14 days.
    private boolean isEphemerisOutdated() {
        long lastTime = ClingSharedPreferenceUtil.getInstance().getStaticEphemerisUpdateTime();
        // The comparison is strict, so a stored time exactly 1209600 seconds old still counts as
        // current.
        return DateUtils.getNowSeconds() - lastTime > 1209600L;
    }

    /**
     * Finds the first server face whose id equals the slot's face id, marks it matched and loads
     * its preview into the slot view; with no match, including -1 when the slot is unknown, the
     * view keeps whatever it showed before.
     */
    private void showDeviceClockface(int faceIndex, RecyclingImageView view) {
        TagLog.debug(TAG, "match Curdevclkindex:%d", faceIndex);
        for (ClockFaceModel face : (ArrayList<ClockFaceModel>) serverClockfaces) {
            if (face.faceId != faceIndex) {
                continue;
            }
            face.matched = 1;
            String previewUrl = face.previewUrl;
            if (previewUrl != null && previewUrl.length() > 0) {
                TagLog.debug(TAG, "strUrl is " + face.previewUrl);
                loadImage(view, face.previewUrl, networkListener);
            }
            break;
        }
    }

    /**
     * One dialog view holds two stages: a confirm panel shown first and a progress panel that
     * replaces it once the user agrees, while the download callbacks fill the bar and close the
     * dialog.
     */
    private void showEphemerisUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
        View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131493502, null);
        AlertDialog dialog = builder.create();
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // Window height is fixed to 160 dp after show(), since the window's attributes are only
        // applied here once the dialog exists on screen.
        attributes.height = DisplayUtils.dp2px(160.0F);
        dialog.getWindow().setAttributes(attributes);
        ConstraintLayout confirmLayout = dialogView.findViewById(2131296500);
        ConstraintLayout progressLayout = dialogView.findViewById(2131296499);
        confirmLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        TextView titleText = dialogView.findViewById(2131303105);
        View okButton = (TextView) dialogView.findViewById(2131303106);
        View cancelButton = (TextView) dialogView.findViewById(2131303104);
        titleText.setText(2131824435);
        ProgressBar progressBar = dialogView.findViewById(2131299513);
        TextView progressText = dialogView.findViewById(2131303102);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                confirmLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                // Both panels live in the same dialog, so swapping visibility switches to the
                // progress stage without opening a second window.
                MainCloudHealthActivity.this.downloadEphemeris(new DownloadCallback() {
                    @Override
                    public void onSucceeded() {
                        MainCloudHealthActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        MainCloudHealthActivity.this.showToast(2131824439);
                        // Saving the completion time makes isEphemerisOutdated return false for
                        // the next 14 days, so the prompt is not offered again in that period; a
                        // failed download leaves the old time in place.
                        ClingSharedPreferenceUtil.getInstance().setStaticEphemerisUpdateTime(DateUtils.getNowSeconds());
                    }

                    @Override
                    public void onProgress(Object progress) {
                        // Progress arrives as a Double fraction and is truncated to a percentage,
                        // for example 0.375 becomes 37 and is shown as "37%".
                        int percent = (int) ((Double) progress * 100.0);
                        MainCloudHealthActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(percent);
                                progressText.setText(percent + "%");
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        dialog.dismiss();
                        MainCloudHealthActivity.this.showToast(2131824437);
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Offers the ephemeris download only when the stored data is older than 14 days, the band is
     * connected, and the dialog has not yet been shown by this activity instance.
     */
    private void checkEphemerisUpdate() {
        if (isEphemerisOutdated() && communicatorService.isBleConnected() && !ephemerisDialogShown) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is set together with showing the dialog, so later day-total
                    // broadcasts do not reopen it during this activity's lifetime even if the user
                    // cancels.
                    MainCloudHealthActivity.this.ephemerisDialogShown = true;
                    MainCloudHealthActivity.this.showEphemerisUpdateDialog();
                }
            });
        }
    }

    /**
     * Compares only neighbouring entries, so a duplicate is found only when two records with the
     * same start time sit next to each other in the loaded order.
     */
    private void removeDuplicateTrails() {
        ArrayList records = trailRecords;
        if (records != null && records.size() > 0) {
            ArrayList duplicates = new ArrayList<>();
            for (int i = 1; i < trailRecords.size(); i++) {
                SportRecord previous = (SportRecord) trailRecords.get(i - 1);
                SportRecord current = (SportRecord) trailRecords.get(i);
                long previousStart = previous.startTime;
                long currentStart = current.startTime;
                // For two records starting at 100 where the first has gpsId 100 and the second
                // gpsId 57, the first is removed; if neither gpsId equals the start time both are
                // kept.
                if (previousStart == currentStart) {
                    if (previous.gpsId == previousStart) {
                        duplicates.add(previous);
                    } else if (current.gpsId == currentStart) {
                        duplicates.add(current);
                    }
                }
            }
            // Removal runs after the scan so the indices walked above are not shifted while
            // comparing.
            trailRecords.removeAll(duplicates);
        }
    }

    /**
     * Requests one page of up to 100 trails for the given time range; the trailRequesting flag
     * keeps a second request from starting until the response or a failure clears it.
     */
    private void requestTrails(int page, long startTime, long endTime) {
        synchronized (trailRequesting) {
            if (networkRequester != null && !trailRequesting) {
                trailRequesting = Boolean.TRUE;
                TagLog.debug(TAG, "request page: " + page);
                networkRequester.requestTrailListByRange(DeviceState.getInstance().getUserId(), page, startTime, endTime, 100,
                        networkListener);
            }
        }
    }

    /**
     * Hiding the dialog also resets its contents through setClockfaceUploading(false); clearing
     * the slot forces a fresh choice the next time it opens.
     */
    private void cancelChangeClockface() {
        TagLog.debug(TAG, "setChangeClockfaceCancel is in");
        showClockfaceDialog(false);
        selectedDeviceSlot = -1;
    }

    /**
     * A slot must be chosen first; otherwise a toast is shown and the dialog stays in its
     * selection state.
     */
    private void confirmChangeClockface() {
        TagLog.debug(TAG, "setChangeClockfaceOk is in");
        if (selectedDeviceSlot < 0) {
            showToast(2131822941);
            return;
        }
        // Switches the dialog to its busy state before starting the transfer, so its buttons
        // cannot be pressed while the file downloads and uploads.
        clockfaceOkText.setVisibility(View.GONE);
        clockfaceCancelText.setVisibility(View.GONE);
        clockfaceProgressBar.setVisibility(View.VISIBLE);
        deviceClockfaceRow.setVisibility(View.GONE);
        clockfaceStatusText.setText(2131822943);
        updateClockface(selectedServerFaceId, selectedDeviceSlot);
    }

    /**
     * Looks up the selected face's file URL, then on a worker thread downloads the whole file into
     * memory and passes it to the communicator for the given slot; results come back through the
     * ActivityRecord callbacks.
     */
    private void updateClockface(int faceId, int slot) {
        TagLog.debug(TAG, "\u7528 %d \u66f4\u65b0 \u8868\u76d8 %d", faceId, slot);
        // The loop does not stop at the first match, so if several models share the id the last
        // one's URL is used.
        for (ClockFaceModel face : (ArrayList<ClockFaceModel>) serverClockfaces) {
            if (face.faceId == faceId) {
                this.clockFaceFileUrl = face.url;
            }
        }
        // Without a URL nothing is downloaded and the dialog stays as confirmChangeClockface left
        // it.
        if (this.clockFaceFileUrl == null) {
            return;
        }
        TagLog.debug(TAG, "strClockFaceFileUrl is " + this.clockFaceFileUrl);
        // Downloading and reading the stream block, so they run on a separate thread; every UI
        // change from here goes through helpers that post to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainCloudHealthActivity.this.showDefaultProgress();
                    FileDownloader downloader = new FileDownloader();
                    InputStream stream = downloader.open(MainCloudHealthActivity.this.clockFaceFileUrl);
                    // A null stream means the file could not be opened; only the progress
                    // indicator is dismissed.
                    if (stream == null) {
                        MainCloudHealthActivity.this.dismissProgressAsync();
                        return;
                    }
                    MainCloudHealthActivity.this.clockFaceData = downloader.readBuffered(stream);
                    stream.close();
                    MainCloudHealthActivity.this.dismissProgressAsync();
                    // An empty or missing body is reported with a toast and nothing is sent to the
                    // band.
                    if (MainCloudHealthActivity.this.clockFaceData == null
                            || MainCloudHealthActivity.this.clockFaceData.length <= 0) {
                        MainCloudHealthActivity.this.showToast(2131824376);
                        return;
                    }
                    TagLog.debug(MainCloudHealthActivity.TAG,
                            "ClockFace file size: " + MainCloudHealthActivity.this.clockFaceData.length + ", index: "
                                    + slot);
                    // Each new transfer starts with a clean retry count so onFileDownloadRetry can
                    // resend once.
                    MainCloudHealthActivity.this.clockFaceRetryCount = 0;
                    TagLog.trace(MainCloudHealthActivity.TAG);
                    // The return value says whether the transfer was started; true keeps the
                    // dialog open in its busy state and false closes it with an error toast.
                    if (MainCloudHealthActivity.this.communicatorService.updateClockFace(
                            MainCloudHealthActivity.this.clockFaceData,
                            MainCloudHealthActivity.this.clockFaceData.length, slot, new ActivityRecord() {
                        @Override
                        public void onFileDownloadSucceeded() {
                            TagLog.debug(MainCloudHealthActivity.TAG, "onFileDownloadSucceeded!");
                            MainCloudHealthActivity.this.dismissProgressAsync();
                            MainCloudHealthActivity.this.showToast(2131822664);
                            MainCloudHealthActivity.this.showClockfaceDialog(false);
                            // On success the new face id is written into the cached device info
                            // for the slot that was updated, so the slot previews redraw with it
                            // below without waiting for fresh device info.
                            int updatedSlot = slot;
                            if (updatedSlot == 0) {
                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex0 =
                                        MainCloudHealthActivity.this.selectedServerFaceId;
                            } else if (updatedSlot == 1) {
                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex1 =
                                        MainCloudHealthActivity.this.selectedServerFaceId;
                            } else if (updatedSlot == 2) {
                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex2 =
                                        MainCloudHealthActivity.this.selectedServerFaceId;
                            } else if (updatedSlot == 3) {
                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex3 =
                                        MainCloudHealthActivity.this.selectedServerFaceId;
                            }
                            TagLog.debug(MainCloudHealthActivity.TAG,
                                    "DeviceState.getInstance().getDeviceInfo().clkfaceIndex 0:%d  1:%d  2:%d  3:%d",
                                    DeviceState.getInstance().getDeviceInfo().clkfaceIndex0,
                                    DeviceState.getInstance().getDeviceInfo().clkfaceIndex1,
                                    DeviceState.getInstance().getDeviceInfo().clkfaceIndex2,
                                    DeviceState.getInstance().getDeviceInfo().clkfaceIndex3);
                            // Slot previews are repainted on the UI thread only when the server
                            // list is loaded, because showDeviceClockface looks up preview URLs in
                            // that list.
                            MainCloudHealthActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (MainCloudHealthActivity.this.serverClockfaces != null
                                            && MainCloudHealthActivity.this.serverClockfaces.size() > 0) {
                                        MainCloudHealthActivity.this.showDeviceClockface(
                                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex0,
                                                (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(0));
                                        MainCloudHealthActivity.this.showDeviceClockface(
                                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex1,
                                                (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(1));
                                        MainCloudHealthActivity.this.showDeviceClockface(
                                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex2,
                                                (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(2));
                                        MainCloudHealthActivity.this.showDeviceClockface(
                                                DeviceState.getInstance().getDeviceInfo().clkfaceIndex3,
                                                (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(3));
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFileDownloadFailed(int errorCode, String errorMessage) {
                            TagLog.debug(MainCloudHealthActivity.TAG, "onFileDownloadFailed: " + errorCode);
                            MainCloudHealthActivity.this.dismissProgressAsync();
                            MainCloudHealthActivity.this.showToast(2131822663);
                            MainCloudHealthActivity.this.showClockfaceDialog(false);
                        }

                        @Override
                        public void onFileDownloading(Object progress) {
                            TagLog.debug(MainCloudHealthActivity.TAG, "file downloading: " + progress);
                            // Progress is a fraction that setClockfaceProgress scales to 0 to 100
                            // for the dialog's bar.
                            MainCloudHealthActivity.this.setClockfaceProgress((Double) progress);
                        }

                        @Override
                        public void onFileDownloadBleDisconnected() {
                            TagLog.debug(MainCloudHealthActivity.TAG, "onFileDownloadBleDisconnected()");
                            MainCloudHealthActivity.this.dismissProgressAsync();
                            MainCloudHealthActivity.this.showToast(2131822663);
                            MainCloudHealthActivity.this.showClockfaceDialog(false);
                        }

                        @Override
                        public void onFileDownloadRetry() {
                            // Evaluated left to right, so the resend happens only while the count
                            // is below 1, that is on the first retry notification, and it reuses
                            // this same callback object; the count still increases every time.
                            if (MainCloudHealthActivity.this.clockFaceRetryCount < 1
                                    && MainCloudHealthActivity.this.communicatorService.updateClockFace(
                                    MainCloudHealthActivity.this.clockFaceData,
                                    MainCloudHealthActivity.this.clockFaceData.length, slot, this)) {
                                MainCloudHealthActivity.this.showClockfaceDialog(false);
                                MainCloudHealthActivity.this.clockFaceUpdating = false;
                            }
                            MainCloudHealthActivity.this.clockFaceRetryCount++;
                        }
                    })) {
                        // Transfer accepted: keep the overlay and dialog visible while the
                        // callbacks report progress.
                        MainCloudHealthActivity.this.showClockfaceDialog(true);
                        MainCloudHealthActivity.this.clockFaceUpdating = true;
                    } else {
                        MainCloudHealthActivity.this.showClockfaceDialog(false);
                        MainCloudHealthActivity.this.clockFaceUpdating = false;
                        MainCloudHealthActivity.this.showToast(2131822667);
                    }
                } catch (Exception e) {
                    MainCloudHealthActivity.this.dismissProgressAsync();
                    MainCloudHealthActivity.this.showErrorMessage(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Maps a sync percentage to the sync icon: 0 or less shows the idle icon and the last-sync
     * text, 100 or more records the sync time and refreshes the home page, and values in between
     * show a staged icon plus the percentage text.
     */
    private void updateGpsStreamingProgress(int percent) {
        if (percent <= 0) {
            this.syncProgressIcon.setImageDrawable(getResources().getDrawable(2131232307));
            syncProgressText.setVisibility(View.GONE);
            setLastSyncTime();
        } else if (percent >= 100) {
            this.syncProgressIcon.setImageDrawable(getResources().getDrawable(2131232316));
            syncProgressText.setVisibility(View.GONE);
            long currentTimeMillis = System.currentTimeMillis();
            TagLog.debug(TAG, "updateGPSStreamingProgress() 100% timestamp is " + currentTimeMillis);
            ClingSharedPreferenceUtil.getInstance().setLastSyncTime(currentTimeMillis);
            setLastSyncTime();
            // After a complete sync the server totals have changed, so the home page is fetched
            // again.
            requestHomePage();
        } else {
            ImageView icon;
            Resources resources;
            int drawableId;
            // Stages are (0,10], (10,30], (30,50], (50,80) and [80,100); for example 50 selects
            // the third icon and 80 the fifth.
            if (percent > 0 && percent <= 10) {
                icon = this.syncProgressIcon;
                resources = getResources();
                drawableId = 2131232308;
                icon.setImageDrawable(resources.getDrawable(drawableId));
            } else if (percent > 10 && percent <= 30) {
                icon = this.syncProgressIcon;
                resources = getResources();
                drawableId = 2131232309;
                icon.setImageDrawable(resources.getDrawable(drawableId));
            } else if (percent > 30 && percent <= 50) {
                icon = this.syncProgressIcon;
                resources = getResources();
                drawableId = 2131232310;
                icon.setImageDrawable(resources.getDrawable(drawableId));
            } else if (percent > 50 && percent < 80) {
                icon = this.syncProgressIcon;
                resources = getResources();
                drawableId = 2131232311;
                icon.setImageDrawable(resources.getDrawable(drawableId));
            } else if (percent >= 80 && percent < 100) {
                icon = this.syncProgressIcon;
                resources = getResources();
                drawableId = 2131232312;
                icon.setImageDrawable(resources.getDrawable(drawableId));
            }
            syncProgressText.setVisibility(View.VISIBLE);
            syncProgressText.setText(percent + "%");
            // The percentage takes the place of the last-sync text while a sync is running;
            // setLastSyncTime shows it again.
            lastSyncTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Posts to the UI thread because it is called from the BLE transfer callbacks and the download
     * thread as well as from clicks.
     */
    private void showClockfaceDialog(boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    MainCloudHealthActivity.this.clockfaceOverlayLayout.setVisibility(View.VISIBLE);
                    MainCloudHealthActivity.this.clockfaceDialogLayout.setVisibility(View.VISIBLE);
                } else {
                    MainCloudHealthActivity.this.clockfaceOverlayLayout.setVisibility(View.GONE);
                    MainCloudHealthActivity.this.clockfaceDialogLayout.setVisibility(View.GONE);
                    // Closing always resets the dialog to its selection state so the next opening
                    // does not start in the busy state.
                    MainCloudHealthActivity.this.setClockfaceUploading(false);
                }
            }
        });
    }

    /**
     * Redraws goals, today's bars and lifetime totals from a home page data map; saveGoals is true
     * for a live response and false when setupViews replays the cached map, so a stale cache never
     * overwrites the stored goals.
     */
    private void showHomePageInfo(Map data, boolean saveGoals) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bars are redrawn only when the map has a goal section; the totals further
                // down are always updated.
                Map goal = (Map) data.get("goal");
                if (goal != null) {
                    MainCloudHealthActivity.this.stepGoal = DisplayUtils.getInt(goal, "step");
                    MainCloudHealthActivity.this.calorieGoal = DisplayUtils.getInt(goal, "calories");
                    MainCloudHealthActivity.this.sleepGoal = DisplayUtils.getInt(goal, "sleep");
                    TagLog.debug(MainCloudHealthActivity.TAG, "stepgoal:%d,calgoal:%d,sleepgoal:%d",
                            MainCloudHealthActivity.this.stepGoal, MainCloudHealthActivity.this.calorieGoal,
                            MainCloudHealthActivity.this.sleepGoal);
                    if (saveGoals) {
                        ClingSharedPreferenceUtil.getInstance().setDailyGoals(MainCloudHealthActivity.this.stepGoal,
                                MainCloudHealthActivity.this.calorieGoal, MainCloudHealthActivity.this.sleepGoal);
                    }
                    TagLog.debug(MainCloudHealthActivity.TAG, "aa dtdm is in");
                    // Today's amounts come from the local day total, not from the server map; the
                    // server supplies only the goals here.
                    HealthRecord dayTotal = DisplayUtils.getDayTotal(DateUtils.getTodayBeginSeconds());
                    if (dayTotal != null) {
                        TagLog.debug(MainCloudHealthActivity.TAG, "aa dtdm is out and dtdm is" + dayTotal.toString());
                        MainCloudHealthActivity.this.setStepBar(dayTotal.stepTotal, MainCloudHealthActivity.this.stepGoal);
                        MainCloudHealthActivity.this.setCaloriesBar((int) dayTotal.caloriesTotal, MainCloudHealthActivity.this.calorieGoal);
                        MainCloudHealthActivity.this.setSleepBar(dayTotal.sleepTotal, MainCloudHealthActivity.this.sleepGoal);
                    } else {
                        TagLog.debug(MainCloudHealthActivity.TAG, "aa dtdm is out and dtdm is null");
                    }
                }
                int joinDays = DisplayUtils.getInt(data, "join_days");
                int sportCount = DisplayUtils.getInt(data, "sport_count");
                int caloriesTotal = DisplayUtils.getInt(data, "calories_total");
                int pointsTotal = DisplayUtils.getInt(data, "points_total");
                DisplayUtils.getLong(data, "synctime").longValue();
                MainCloudHealthActivity.this.joinDaysText.setText(String.valueOf(joinDays));
                MainCloudHealthActivity.this.joinDaysText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
                MainCloudHealthActivity.this.sportCountText.setText(String.valueOf(sportCount));
                MainCloudHealthActivity.this.sportCountText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
                String caloriesValue = String.valueOf(caloriesTotal);
                // Values of 10000 or more are shown in units of ten thousand with a "w" suffix,
                // for example 12345 becomes "1.23w"; String.format uses the default locale, so the
                // decimal mark can differ between devices.
                String caloriesDisplay = caloriesTotal >= 10000
                        ? String.format("%.2fw", Double.valueOf(caloriesTotal / 10000.0)) : caloriesValue;
                MainCloudHealthActivity.this.caloriesTotalText.setText(caloriesDisplay);
                MainCloudHealthActivity.this.caloriesTotalText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
                String pointsDisplay = String.valueOf(pointsTotal);
                if (pointsTotal >= 10000) {
                    pointsDisplay = String.format("%.2fw", Double.valueOf(pointsTotal / 10000.0));
                }
                MainCloudHealthActivity.this.pointsTotalText.setText(pointsDisplay);
                // The same points string is shown in both the totals row and the header points
                // field.
                MainCloudHealthActivity.this.pointsText.setText(pointsDisplay);
                MainCloudHealthActivity.this.pointsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
            }
        });
    }

    /**
     * Picks the header icons from the account binding and connection state, then shows how long
     * ago the last sync was; the minute timer, the connection callbacks and the sync progress
     * display all call it.
     */
    private void setLastSyncTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TagLog.debug(MainCloudHealthActivity.TAG, "setLastSyncTime is in");
                ImageView view;
                Drawable drawable;
                // Without a bound account the last-sync text and sync progress icon are hidden and
                // the state icon shows its unbound image.
                if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                    MainCloudHealthActivity.this.lastSyncTimeText.setVisibility(View.GONE);
                    MainCloudHealthActivity.this.deviceStateIcon.setVisibility(View.VISIBLE);
                    MainCloudHealthActivity.this.deviceStateIcon.setImageDrawable(MainCloudHealthActivity.this
                            .getResources().getDrawable(2131232238));
                    MainCloudHealthActivity.this.syncProgressIcon.setVisibility(View.GONE);
                    view = MainCloudHealthActivity.this.deviceIcon;
                    drawable = MainCloudHealthActivity.this.getResources().getDrawable(2131232237);
                    view.setImageDrawable(drawable);
                } else {
                    MainCloudHealthActivity.this.lastSyncTimeText.setVisibility(View.VISIBLE);
                    if (!MainCloudHealthActivity.this.deviceConnected) {
                        MainCloudHealthActivity.this.deviceIcon.setImageDrawable(MainCloudHealthActivity.this
                                .getResources().getDrawable(2131232237));
                        MainCloudHealthActivity.this.syncProgressIcon.setVisibility(View.GONE);
                    } else {
                        MainCloudHealthActivity.this.syncProgressIcon.setVisibility(View.VISIBLE);
                        view = MainCloudHealthActivity.this.deviceIcon;
                        drawable = MainCloudHealthActivity.this.getResources().getDrawable(2131232205);
                        view.setImageDrawable(drawable);
                    }
                }
                long lastSyncTime = ClingSharedPreferenceUtil.getInstance().getLastSyncTime();
                TagLog.debug(MainCloudHealthActivity.TAG, "setLastSyncTime lastSyncTime is " + lastSyncTime);
                String elapsed;
                // The stored time is in milliseconds; anything at or below 100000 counts as never
                // synced and shows an empty string, otherwise it is converted to seconds for the
                // "ago" formatter.
                if (lastSyncTime > 100000L) {
                    elapsed = TimeFormat.formatTimeAgo(lastSyncTime / 1000L);
                } else {
                    elapsed = "";
                }
                TagLog.debug(MainCloudHealthActivity.TAG, "setLastSyncTime strElapse is " + elapsed);
                MainCloudHealthActivity.this.lastSyncTimeText.setText(elapsed);
            }
        });
    }

    /**
     * Attaches the profile row click handlers only here, so these rows respond only after the
     * profile tab has been shown at least once.
     */
    private void showProfileTab() {
        healthTabIcon.setImageResource(2131232216);
        healthTabText.setTextColor(getResources().getColor(2131099739));
        profileTabIcon.setImageResource(2131232217);
        profileTabText.setTextColor(getResources().getColor(2131099738));
        deviceLayout.setOnClickListener(mainClick);
        deviceSettingLayout.setOnClickListener(mainClick);
        settingLayout.setOnClickListener(mainClick);
        aboutLayout.setOnClickListener(mainClick);
        userManualLayout.setOnClickListener(mainClick);
        showUserInfo();
    }

    /**
     * Only 0 (health) and 1 (profile) change anything; any other value leaves both scroll views as
     * they are.
     */
    private void switchTab(int tab) {
        if (tab == 0) {
            profileScrollView.setVisibility(View.GONE);
            healthScrollView.setVisibility(View.VISIBLE);
            showHealthTab();
        } else if (tab == 1) {
            profileScrollView.setVisibility(View.VISIBLE);
            healthScrollView.setVisibility(View.GONE);
            showProfileTab();
        }
    }

    /**
     * The day count is whole days since sign-up rounded down: signupTime is in milliseconds and is
     * converted to seconds, so someone who signed up 10.5 days ago sees 10.
     */
    private void showUserInfo() {
        UserProfile profile = DeviceState.getInstance().getSharedHelper();
        long signupTime = profile.signupTime / 1000L;
        long now = DateUtils.getNowSeconds();
        TagLog.debug(TAG, "signuptime %d, now %d", signupTime, now);
        String companionText = String.format("SmartBand \u4f34\u4f60 %d \u5929",
                Integer.valueOf((int) ((now - signupTime) / 86400L)));
        companionDaysText.setText(companionText);
        nicknameText.setText(profile.nickname);
        genderIcon.setImageResource(profile.gender == 0 ? 2131232240 : 2131232189);
        String avatarUrl = profile.signature;
        // The avatar is loaded only when the URL is non-empty and does not contain the given file
        // host substring.
        if (avatarUrl != null && avatarUrl.length() > 0 && !profile.signature.contains("files.vendor.example")) {
            loadImageCached(avatarImage, profile.signature, networkListener, true, true);
        }
    }

    /**
     * Switches the clock-face dialog between its busy state (progress bar, status text, no slot
     * row or buttons) and its selection state; posted to the UI thread because transfer callbacks
     * call it.
     */
    private void setClockfaceUploading(boolean uploading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (uploading) {
                    MainCloudHealthActivity.this.clockfaceProgressBar.setVisibility(View.VISIBLE);
                    MainCloudHealthActivity.this.deviceClockfaceRow.setVisibility(View.GONE);
                    MainCloudHealthActivity.this.clockfaceStatusText.setText(2131822943);
                    MainCloudHealthActivity.this.clockfaceOkText.setVisibility(View.GONE);
                    MainCloudHealthActivity.this.clockfaceCancelText.setVisibility(View.GONE);
                } else {
                    MainCloudHealthActivity.this.clockfaceProgressBar.setVisibility(View.GONE);
                    MainCloudHealthActivity.this.deviceClockfaceRow.setVisibility(View.VISIBLE);
                    MainCloudHealthActivity.this.clockfaceStatusText.setText(2131822939);
                    MainCloudHealthActivity.this.clockfaceOkText.setVisibility(View.VISIBLE);
                    MainCloudHealthActivity.this.clockfaceCancelText.setVisibility(View.VISIBLE);
                    // Returning to the selection state also clears the slot checks and zeroes the
                    // bar, so a reopened dialog shows no stale selection or progress.
                    MainCloudHealthActivity.this.hideDeviceClockfaceChecks();
                    MainCloudHealthActivity.this.clockfaceProgressBar.setProgress(0);
                }
            }
        });
    }

    /**
     * The argument is a tab index (0 week, 1 month, 2 year), not timeRangeType; the chart view is
     * replaced on every call and given the trail records whose start time falls in the chosen
     * window, or an empty list for any other value.
     */
    private void showSportChart(int rangeType) {
        TagLog.debug(TAG, "TimeType is " + rangeType);
        CloudMainSportBaseView view = new CloudMainSportBaseView(this, null);
        ArrayList selected = new ArrayList<>();
        sportChartContainer.removeAllViews();
        sportChartContainer.addView(view);
        if (rangeType == 0) {
            long weekStart = DateUtils.getWeekStart(DateUtils.getTodayBeginSeconds());
            // The week window is inclusive, so its end is 7 * 86400 - 1 = 604799 seconds after the
            // week start.
            long weekEnd = 604799L + weekStart;
            ArrayList records = trailRecords;
            if (records != null && records.size() > 0) {
                for (SportRecord trail : (ArrayList<SportRecord>) trailRecords) {
                    long startTime = trail.startTime;
                    if (startTime >= weekStart && startTime <= weekEnd) {
                        selected.add(trail);
                    }
                }
            }
        } else if (rangeType == 1) {
            long monthStart = DateUtils.getMonthStart(DateUtils.getTodayBeginSeconds());
            // The month end is the last second of the month, for example a 30-day month starting
            // at S ends at S + 2591999.
            long monthEnd = DateUtils.getDaysInMonth(DateUtils.getTodayBeginSeconds()) * 86400 + monthStart - 1L;
            ArrayList records = trailRecords;
            if (records != null && records.size() > 0) {
                for (SportRecord trail : (ArrayList<SportRecord>) trailRecords) {
                    long startTime = trail.startTime;
                    if (startTime >= monthStart && startTime <= monthEnd) {
                        selected.add(trail);
                    }
                }
            }
        } else if (rangeType == 2) {
            long yearStart = DateUtils.getYearStart(DateUtils.getTodayBeginSeconds());
            long now = DateUtils.getNowSeconds();
            ArrayList records = trailRecords;
            if (records != null && records.size() > 0) {
                for (SportRecord trail : (ArrayList<SportRecord>) trailRecords) {
                    long startTime = trail.startTime;
                    // The year window runs from the first second of the year up to the current
                    // time.
                    if (startTime >= yearStart && startTime <= now) {
                        selected.add(trail);
                    }
                }
            }
        }
        view.setData(selected, rangeType);
    }

    /**
     * 0 and 4 are View.VISIBLE and View.INVISIBLE, so disabled filters keep their layout space and
     * the row does not shift when the year range is chosen.
     */
    private void setSportTypeClickable(boolean clickable) {
        runLayout.setClickable(clickable);
        runIcon.setVisibility(clickable ? 0 : 4);
        swimLayout.setClickable(clickable);
        swimIcon.setVisibility(clickable ? 0 : 4);
        cyclingLayout.setClickable(clickable);
        cyclingIcon.setVisibility(clickable ? 0 : 4);
        otherSportLayout.setClickable(clickable);
        otherSportIcon.setVisibility(clickable ? 0 : 4);
    }

    /**
     * Resets all four filters to the unselected colour and icon, then highlights only the
     * requested type, and only if its bit is set: 0 other (bit 1), 1 cycling (2), 2 swim (4), 3
     * run (8); other values leave everything unselected.
     */
    private void selectSportType(int sportType) {
        runText.setTextColor(getResources().getColor(2131099739));
        swimText.setTextColor(getResources().getColor(2131099739));
        cyclingText.setTextColor(getResources().getColor(2131099739));
        otherSportText.setTextColor(getResources().getColor(2131099739));
        ImageView runIcon = this.runIcon;
        int iconRes = 2131232255;
        runIcon.setImageResource(2131232255);
        swimIcon.setImageResource(2131232255);
        cyclingIcon.setImageResource(2131232255);
        this.otherSportIcon.setImageResource(2131232255);
        ImageView selectedIcon;
        if (sportType != 0) {
            if (sportType != 1) {
                if (sportType != 2) {
                    if (sportType != 3) {
                        return;
                    }
                    int selected = sportTypeMask & 8;
                    runText.setTextColor(selected > 0 ? getResources().getColor(2131099738)
                            : getResources().getColor(2131099739));
                    selectedIcon = this.runIcon;
                    if (selected > 0) {
                        iconRes = 2131232252;
                    }
                } else {
                    int selected = sportTypeMask & 4;
                    swimText.setTextColor(selected > 0 ? getResources().getColor(2131099738)
                            : getResources().getColor(2131099739));
                    selectedIcon = swimIcon;
                    if (selected > 0) {
                        iconRes = 2131232252;
                    }
                }
            } else {
                int selected = sportTypeMask & 2;
                cyclingText.setTextColor(selected > 0 ? getResources().getColor(2131099738)
                        : getResources().getColor(2131099739));
                selectedIcon = cyclingIcon;
                if (selected > 0) {
                    iconRes = 2131232252;
                }
            }
        } else {
            int selected = sportTypeMask & 1;
            otherSportText.setTextColor(selected > 0 ? getResources().getColor(2131099738)
                    : getResources().getColor(2131099739));
            selectedIcon = this.otherSportIcon;
            if (selected > 0) {
                iconRes = 2131232252;
            }
        }
        // iconRes stays the unselected image unless the type's bit was set.
        selectedIcon.setImageResource(iconRes);
    }

    private void showHealthTab() {
        healthTabIcon.setImageResource(2131232215);
        healthTabText.setTextColor(getResources().getColor(2131099738));
        profileTabIcon.setImageResource(2131232218);
        profileTabText.setTextColor(getResources().getColor(2131099739));
    }

    /**
     * Always uses the current week's records, whatever range the chart shows, and lets the spec
     * view pick out the given sport type.
     */
    private void showSportSpec(int sportType) {
        CloudMainSportSpecView view = new CloudMainSportSpecView(this, null);
        ArrayList selected = new ArrayList<>();
        long weekStart = DateUtils.getWeekStart(DateUtils.getTodayBeginSeconds());
        long weekEnd = 604799L + weekStart;
        ArrayList records = trailRecords;
        if (records != null && records.size() > 0) {
            for (SportRecord trail : (ArrayList<SportRecord>) trailRecords) {
                long startTime = trail.startTime;
                if (startTime >= weekStart && startTime <= weekEnd) {
                    selected.add(trail);
                }
            }
        }
        sportSpecContainer.removeAllViews();
        sportSpecContainer.addView(view);
        view.setData(selected, sportType);
    }

    /**
     * Shows a filter only when at least one of this week's records belongs to it; one record can
     * switch on several filters if more than one category test accepts it.
     */
    private void updateSportTypeVisibility() {
        ArrayList weekTrails = new ArrayList<>();
        long weekStart = DateUtils.getWeekStart(DateUtils.getTodayBeginSeconds());
        long weekEnd = 604799L + weekStart;
        ArrayList records = trailRecords;
        if (records != null && records.size() > 0) {
            for (SportRecord trail : (ArrayList<SportRecord>) trailRecords) {
                long startTime = trail.startTime;
                if (startTime >= weekStart && startTime <= weekEnd) {
                    weekTrails.add(trail);
                }
            }
        }
        int hasRun = 0;
        int hasSwim = 0;
        int hasCycling = 0;
        int hasOther = 0;
        for (SportRecord trail : (ArrayList<SportRecord>) weekTrails) {
            if (ClingCommonUtil.isRecordCode9001Group(trail)) {
                hasRun = 1;
            }
            if (ClingCommonUtil.isCode9016(trail)) {
                hasSwim = 1;
            }
            if (ClingCommonUtil.isCode9006or9007(trail)) {
                hasCycling = 1;
            }
            if (ClingCommonUtil.isOtherType(trail)) {
                hasOther = 1;
            }
        }
        if (hasRun != 0) {
            runLayout.setVisibility(View.VISIBLE);
        } else {
            runLayout.setVisibility(View.GONE);
        }
        if (hasSwim != 0) {
            swimLayout.setVisibility(View.VISIBLE);
        } else {
            swimLayout.setVisibility(View.GONE);
        }
        if (hasCycling != 0) {
            cyclingLayout.setVisibility(View.VISIBLE);
        } else {
            cyclingLayout.setVisibility(View.GONE);
        }
        if (hasOther != 0) {
            otherSportLayout.setVisibility(View.VISIBLE);
        } else {
            otherSportLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The sport detail panel appears only in week mode (timeRangeType 1) and only while some
     * filter bit is set.
     */
    private void updateSportSpecVisibility() {
        if (timeRangeType != 1) {
            sportSpecContainer.setVisibility(View.GONE);
            return;
        }
        if (sportTypeMask > 0) {
            sportSpecContainer.setVisibility(View.VISIBLE);
        } else {
            sportSpecContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Converts timeRangeType to a tab index (1 to 0, 2 to 1, 3 to 2) and redraws the tab highlight
     * and chart on the UI thread; any other value does nothing.
     */
    private void refreshTimeRange(int rangeType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int type = rangeType;
                int tabIndex = 1;
                MainCloudHealthActivity activity;
                if (type != 1) {
                    if (type != 2) {
                        if (type != 3) {
                            return;
                        }
                        MainCloudHealthActivity.this.selectTimeRangeTab(2);
                        MainCloudHealthActivity.this.showSportChart(2);
                        return;
                    }
                    activity = MainCloudHealthActivity.this;
                } else {
                    activity = MainCloudHealthActivity.this;
                    tabIndex = 0;
                }
                activity.selectTimeRangeTab(tabIndex);
                MainCloudHealthActivity.this.showSportChart(tabIndex);
            }
        });
    }

    private void setHealthIndex(float value) {
        // Values above 100 are capped, so 130 is shown as "100.0" while 87.5 stays "87.5".
        float shown = value > 100.0F ? 100.0F : value;
        healthIndexText.setText(String.valueOf(shown));
    }

    private void setProgressCount(int total, int done) {
        // Shown as completed over total, for example done 3 and total 5 give "3/5".
        String text = done + "/" + total;
        progressCountText.setText(text);
    }

    /**
     * Returns true only when the server version compares strictly newer than the band's software
     * version; a missing server version, communicator, device info or device version each gives
     * false.
     */
    private boolean checkUpgradeConditions(boolean unused) {
        String tag = MainCloudHealthActivity.TAG;
        TagLog.debug(tag, "CheckUpgradeConditions is in");
        if (latestFirmwareVersion == null) {
            TagLog.debug(tag, "CheckUpgradeConditions mstrLatestFirmwareVersion == null");
            return false;
        }
        TagLog.debug(tag, "CheckUpgradeConditions mstrLatestFirmwareVersion:" + latestFirmwareVersion);
        ClingCommunicatorService comm = this.privClingComm;
        if (comm == null) {
            TagLog.debug(tag, "CheckUpgradeConditions mPrivClingComm == null");
            return false;
        }
        PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = comm.getmRegDeviceInfo();
        if (deviceInfo == null) {
            TagLog.debug(tag, "CheckUpgradeConditions devinfo == null");
            return false;
        }
        TagLog.debug(tag, "CheckUpgradeConditions devinfo is " + deviceInfo.toString());
        if (deviceInfo.softwareVersion == null) {
            TagLog.debug(tag, "CheckUpgradeConditions devinfo.softwareVersion == null");
            return false;
        }
        TagLog.debug(tag, "CheckUpgradeConditions devinfo.softwareVersion :" + deviceInfo.softwareVersion);
        boolean needUpgrade;
        if (DisplayUtils.compareVersion(latestFirmwareVersion, deviceInfo.softwareVersion) > 0) {
            needUpgrade = true;
        } else {
            needUpgrade = false;
        }
        TagLog.debug(tag, "CheckUpgradeConditions return is " + needUpgrade);
        return needUpgrade;
    }

    /**
     * Draws the calorie bar with a ConstraintSet: under or at goal the fill is scaled against the
     * goal and the overflow segment hidden, while over goal the whole track is used and the goal
     * marker moves left by the share above goal. Anchors 2, 3 and 4 are RIGHT, TOP and BOTTOM, and
     * visibility 8 and 0 are GONE and VISIBLE.
     */
    private void setCaloriesBar(int today, int goal) {
        int width = calBarTrack.getWidth();
        String tag = MainCloudHealthActivity.TAG;
        TagLog.debug(tag, "cal bar Width is " + width);
        ConstraintSet set = new ConstraintSet();
        set.clone(calBarLayout);
        if (goal >= today) {
            TagLog.debug(tag, "CalCS aaa ");
            float goalValue = goal;
            // With goal 2000, today 1500 and a 400 px track: (2000 - 1500) / 2000 * 400 = 100, so
            // the fill is 300 px wide.
            int rightMargin = (int) ((goalValue - today) / goalValue * width);
            TagLog.debug(tag, "cal rightmargin is " + rightMargin);
            set.clear(calTodayLayout.getId(), 2);
            set.clear(calGoalMarker.getId(), 2);
            set.clear(calBarFill.getId(), 2);
            set.setVisibility(calBarOverflow.getId(), 8);
            int fillWidth = width - rightMargin;
            // A width of 0 means match-constraint in ConstraintLayout, so 1 px is used instead to
            // keep the fill empty rather than stretched; with goal 0 and today 0, 0f / 0f is NaN,
            // which casts to 0 and gives a full-width fill.
            int safeWidth = fillWidth == 0 ? 1 : fillWidth;
            set.constrainWidth(calBarFill.getId(), safeWidth);
            // The today label is pinned to the fill's right edge and sits above the bar.
            set.connect(calTodayLayout.getId(), 2, calBarFill.getId(), 2);
            set.connect(calTodayLayout.getId(), 4, calBarFill.getId(), 3);
            set.connect(calGoalMarker.getId(), 2, calBarTrack.getId(), 2);
        } else {
            TagLog.debug(tag, "CalCS bbb");
            set.clear(calTodayLayout.getId(), 2);
            set.clear(calGoalMarker.getId(), 2);
            set.clear(calBarFill.getId(), 2);
            set.setVisibility(calBarOverflow.getId(), 0);
            set.connect(calTodayLayout.getId(), 2, calBarTrack.getId(), 2);
            set.connect(calTodayLayout.getId(), 4, calBarTrack.getId(), 3);
            float todayValue = today;
            // With goal 2000, today 2500 and a 400 px track: (2500 - 2000) / 2500 * 400 = 80, so
            // the fill is 320 px, the overflow is 80 px and the goal marker sits 80 px in from the
            // right.
            int overflowWidth = (int) ((todayValue - goal) / todayValue * width);
            set.connect(calGoalMarker.getId(), 2, calBarTrack.getId(), 2, overflowWidth);
            set.constrainWidth(calBarFill.getId(), width - overflowWidth);
            set.constrainWidth(calBarOverflow.getId(), overflowWidth);
        }
        // The width is read before layout is applied; if the track has not been measured yet it is
        // 0 and the bar shows no proportion.
        set.applyTo(calBarLayout);
        calTodayText.setText(String.valueOf(today));
        calGoalText.setText(String.valueOf(goal));
    }

    /**
     * On Android M and later, with location services off, shows a non-cancelable prompt whose only
     * button opens the system location settings.
     */
    private void checkLocationService() {
        VersionUtil.isAndroidM();
        ClingCommonUtil.isLocationEnabled();
        if (VersionUtil.isAndroidM() && !ClingCommonUtil.isLocationEnabled()) {
            TagLog.debug(TAG, "xxxxx");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = LayoutInflater.from(this).inflate(2131493525, null);
            View rootLayout = (RelativeLayout) dialogView.findViewById(2131300270);
            View topDivider = dialogView.findViewById(2131303745);
            TextView confirmText = dialogView.findViewById(2131303256);
            View cancelText = (TextView) dialogView.findViewById(2131303255);
            ImageView closeIcon = dialogView.findViewById(2131298640);
            View middleDivider = dialogView.findViewById(2131303744);
            TextView titleText = dialogView.findViewById(2131303257);
            TextView messageText = dialogView.findViewById(2131303254);
            // The layout's cancel button, close icon and middle divider are hidden so the confirm
            // action is the only way out.
            rootLayout.setBackgroundColor(getColor(2131100235));
            topDivider.setVisibility(View.VISIBLE);
            middleDivider.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
            closeIcon.setVisibility(View.GONE);
            confirmText.setText(2131822519);
            titleText.setText(2131822508);
            titleText.setTextColor(getColor(2131099744));
            messageText.setText(2131825851);
            Dialog dialog = builder.create();
            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    dialog.dismiss();
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    MainCloudHealthActivity.this.startActivityForResult(intent, 0);
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The content is set on the window after show(), because an AlertDialog installs its
            // own layout when it is first shown and would replace content set earlier.
            dialog.getWindow().setContentView(dialogView);
        }
    }

    private void setScore(int score) {
        scoreText.setText(String.valueOf(score));
    }

    /**
     * Same layout arithmetic as setCaloriesBar applied to the sleep views; the amounts are printed
     * with the hour and minute formatter instead of as plain numbers.
     */
    private void setSleepBar(int today, int goal) {
        int width = sleepBarTrack.getWidth();
        String tag = MainCloudHealthActivity.TAG;
        Object[] args = new Object[2];
        args[0] = today;
        Integer goalValue = goal;
        int minWidth = 1;
        args[1] = goalValue;
        TagLog.debug(tag, "sleeptoday:%d, sleepgoal:%d", args);
        TagLog.debug(tag, "Sleep bar Width is " + width);
        ConstraintSet set = new ConstraintSet();
        set.clone(sleepBarLayout);
        if (goal >= today) {
            float goalFloat = goal;
            int rightMargin = (int) ((goalFloat - today) / goalFloat * width);
            TagLog.debug(tag, "sleep rightmargin is " + rightMargin);
            set.clear(sleepTodayLayout.getId(), 2);
            set.clear(sleepGoalMarker.getId(), 2);
            set.clear(sleepBarFill.getId(), 2);
            set.setVisibility(sleepBarOverflow.getId(), 8);
            int fillWidth = width - rightMargin;
            // Keeps the fill at 1 px rather than 0, since 0 would mean match-constraint to the
            // ConstraintSet.
            int safeWidth = fillWidth != 0 ? fillWidth : minWidth;
            set.constrainWidth(sleepBarFill.getId(), safeWidth);
            set.connect(sleepTodayLayout.getId(), 2, sleepBarFill.getId(), 2);
            set.connect(sleepTodayLayout.getId(), 4, sleepBarFill.getId(), 3);
            set.connect(sleepGoalMarker.getId(), 2, sleepBarTrack.getId(), 2);
        } else {
            set.clear(sleepTodayLayout.getId(), 2);
            set.clear(sleepGoalMarker.getId(), 2);
            set.clear(sleepBarFill.getId(), 2);
            set.setVisibility(sleepBarOverflow.getId(), 0);
            set.connect(sleepTodayLayout.getId(), 2, sleepBarTrack.getId(), 2);
            set.connect(sleepTodayLayout.getId(), 4, sleepBarTrack.getId(), 3);
            float todayFloat = today;
            // For goal 480, today 600 and a 300 px track: (600 - 480) / 600 * 300 = 60 px of
            // overflow, and the fill gets 240 px.
            int overflowWidth = (int) ((todayFloat - goal) / todayFloat * width);
            set.connect(sleepGoalMarker.getId(), 2, sleepBarTrack.getId(), 2, overflowWidth);
            set.constrainWidth(sleepBarFill.getId(), width - overflowWidth);
            set.constrainWidth(sleepBarOverflow.getId(), overflowWidth);
        }
        set.applyTo(sleepBarLayout);
        String todayText = TimeFormat.formatHourMinuteShort(today);
        sleepTodayText.setText(todayText);
        String goalText = TimeFormat.formatHourMinuteShort(goal);
        sleepGoalText.setText(goalText);
    }

    /**
     * Same layout arithmetic as setCaloriesBar for steps; for goal 10000, today 4000 and a 500 px
     * track the right margin is 300, so the fill is 200 px.
     */
    private void setStepBar(int today, int goal) {
        String tag = MainCloudHealthActivity.TAG;
        Object[] args = new Object[2];
        args[0] = today;
        Integer goalValue = goal;
        int minWidth = 1;
        args[1] = goalValue;
        TagLog.debug(tag, "steptoday:%d, stepgoal:%d", args);
        int width = stepBarTrack.getWidth();
        DisplayUtils.dp2px(10.0F);
        TagLog.debug(tag, "Step bar Width is " + width);
        ConstraintSet set = new ConstraintSet();
        set.clone(stepBarLayout);
        if (goal >= today) {
            TagLog.debug(tag, "Step aaa");
            float goalFloat = goal;
            int rightMargin = (int) ((goalFloat - today) / goalFloat * width);
            TagLog.debug(tag, "steptoday rightmargin is " + rightMargin);
            set.clear(stepTodayLayout.getId(), 2);
            set.clear(stepGoalMarker.getId(), 2);
            set.clear(stepBarFill.getId(), 2);
            set.setVisibility(stepBarOverflow.getId(), 8);
            int fillWidth = width - rightMargin;
            int safeWidth = fillWidth != 0 ? fillWidth : minWidth;
            set.constrainWidth(stepBarFill.getId(), safeWidth);
            set.connect(stepTodayLayout.getId(), 2, stepBarFill.getId(), 2);
            set.connect(stepTodayLayout.getId(), 4, stepBarFill.getId(), 3);
            set.connect(stepGoalMarker.getId(), 2, stepBarTrack.getId(), 2);
        } else {
            TagLog.debug(tag, "Step bbb");
            set.clear(stepTodayLayout.getId(), 2);
            set.clear(stepGoalMarker.getId(), 2);
            set.clear(stepBarFill.getId(), 2);
            set.setVisibility(stepBarOverflow.getId(), 0);
            set.connect(stepTodayLayout.getId(), 2, stepBarTrack.getId(), 2);
            set.connect(stepTodayLayout.getId(), 4, stepBarTrack.getId(), 3);
            float todayFloat = today;
            int overflowWidth = (int) ((todayFloat - goal) / todayFloat * width);
            set.connect(stepGoalMarker.getId(), 2, stepBarTrack.getId(), 2, overflowWidth);
            set.constrainWidth(stepBarFill.getId(), width - overflowWidth);
            set.constrainWidth(stepBarOverflow.getId(), overflowWidth);
        }
        set.applyTo(stepBarLayout);
        stepTodayText.setText(String.valueOf(today));
        stepGoalText.setText(String.valueOf(goal));
    }

    /**
     * Loads local trails, draws the initial week chart and filters, replays the cached home page,
     * fills the clock-face view lists and wires every click listener; it relies on initViews
     * having run and on the listener fields built in the constructor.
     */
    private void setupViews() {
        healthTabLayout.setOnClickListener(mainClick);
        profileTabLayout.setOnClickListener(mainClick);
        avatarImage.setOnClickListener(mainClick);
        trailStartLayout.setOnClickListener(mainClick);
        ArrayList needUpload = new ArrayList<>();
        // The loader fills needUpload as an out parameter with the pending upload pairs while
        // returning the records to display.
        trailRecords = TrailRecordDao.loadAllTrailRecords(needUpload);
        removeDuplicateTrails();
        trailRecordsNeedUpload = needUpload;
        // Tab index 0 draws the week chart, matching the default timeRangeType of 1.
        showSportChart(0);
        updateSportSpecVisibility();
        setSportTypeClickable(true);
        updateSportTypeVisibility();
        // Starts the detail view on run (3); the panel stays hidden until a filter bit is set,
        // because sportTypeMask starts at 0.
        showSportSpec(3);
        yearTabText.setOnClickListener(timeRangeClick);
        monthTabText.setOnClickListener(timeRangeClick);
        weekTabText.setOnClickListener(timeRangeClick);
        runLayout.setOnClickListener(sportTypeClick);
        swimLayout.setOnClickListener(sportTypeClick);
        cyclingLayout.setOnClickListener(sportTypeClick);
        otherSportLayout.setOnClickListener(sportTypeClick);
        clockfaceMoreIcon.setOnClickListener(clockfaceDownloadClick);
        deviceIcon.setOnClickListener(deviceIconClick);
        trailListIcon.setOnClickListener(trailListClick);
        trailListText.setOnClickListener(trailListClick);
        stepGoalLayout.setOnClickListener(goalClick);
        calGoalLayout.setOnClickListener(goalClick);
        sleepGoalLayout.setOnClickListener(goalClick);
        healthAnalysisLayout.setOnClickListener(healthAnalysisClick);
        Map cached = getCachedMap(TAG_HomePageInfo);
        if (cached != null) {
            // false keeps the cached goals from being written back to preferences.
            showHomePageInfo(cached, false);
        }
        setScore(DeviceState.getInstance().getDailyStats().score);
        setHealthIndex(DisplayUtils.computeHealthIndex(DatabaseHelper.getInstance().getHealthIndexValue()));
        // A clickable overlay consumes taps, so nothing underneath can be touched while the
        // clock-face dialog is open.
        clockfaceOverlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        // The order added is the order the preview list is filled in, so view i always shows
        // server face i after sorting.
        serverClockfaceViews.add(serverClockfaceView0);
        serverClockfaceViews.add(serverClockfaceView1);
        serverClockfaceViews.add(serverClockfaceView2);
        serverClockfaceViews.add(serverClockfaceView3);
        serverClockfaceViews.add(serverClockfaceView4);
        serverClockfaceViews.add(serverClockfaceView5);
        serverClockfaceView0.setOnClickListener(serverClockfaceClick);
        serverClockfaceView1.setOnClickListener(serverClockfaceClick);
        serverClockfaceView2.setOnClickListener(serverClockfaceClick);
        serverClockfaceView3.setOnClickListener(serverClockfaceClick);
        serverClockfaceView4.setOnClickListener(serverClockfaceClick);
        serverClockfaceView5.setOnClickListener(serverClockfaceClick);
        // Slot views are added as 0 to 3, which makes the list index the device slot number used
        // by showDeviceClockface calls and updateClockface.
        deviceClockfaceViews.add(deviceClockfaceView0);
        deviceClockfaceViews.add(deviceClockfaceView1);
        deviceClockfaceViews.add(deviceClockfaceView2);
        deviceClockfaceViews.add(deviceClockfaceView3);
        clearClockfaceImages();
        clockfaceMoreText.setOnClickListener(clockfaceDownloadClick);
        deviceClockfaceView0.setOnClickListener(deviceClockfaceClick);
        deviceClockfaceView1.setOnClickListener(deviceClockfaceClick);
        deviceClockfaceView2.setOnClickListener(deviceClockfaceClick);
        deviceClockfaceView3.setOnClickListener(deviceClockfaceClick);
        // Cancel and OK share the slot listener, which tells them apart by view id.
        clockfaceCancelText.setOnClickListener(deviceClockfaceClick);
        clockfaceOkText.setOnClickListener(deviceClockfaceClick);
    }

    /**
     * Uses the first entry of DeviceState.scanResults as the weather record; the UI update is
     * posted because the weather broadcast can arrive off the UI thread.
     */
    private void setWeather() {
        TagLog.debug(TAG, "MainCloudHealthActivity setWeather() is in");
        if (DeviceState.getInstance().scanResults != null && DeviceState.getInstance().scanResults.size() > 0) {
            PERIPHERAL_WEATHER_DATA weather = (PERIPHERAL_WEATHER_DATA) DeviceState.getInstance().scanResults.get(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int iconRes = ClingCommonUtil.getIconByIndexZ(weather.type);
                    MainCloudHealthActivity.this.weatherIcon.setImageResource(iconRes);
                    // Shown as "low unit / high unit", with the unit text appended to both
                    // temperatures.
                    String temperature = String.valueOf(weather.temperature_low)
                            + MainCloudHealthActivity.this.getString(2131824143)
                            + " / " + String.valueOf(weather.temperature_high)
                            + MainCloudHealthActivity.this.getString(2131824143);
                    MainCloudHealthActivity.this.weatherTempText.setText(temperature);
                    MainCloudHealthActivity.this.aqiText.setText(String.valueOf(weather.aqi));
                }
            });
        }
    }

    private void showLiveWeather(Map weatherData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {}
        });
    }

    /**
     * Greys all three range tabs and highlights the one given: 0 week, 1 month, 2 year; other
     * values leave all three grey.
     */
    private void selectTimeRangeTab(int tabIndex) {
        yearTabText.setTextColor(getResources().getColor(2131099739));
        monthTabText.setTextColor(getResources().getColor(2131099739));
        weekTabText.setTextColor(getResources().getColor(2131099739));
        TextView view;
        if (tabIndex != 0) {
            if (tabIndex != 1) {
                if (tabIndex != 2) {
                    return;
                }
                view = yearTabText;
            } else {
                view = monthTabText;
            }
        } else {
            view = weekTabText;
        }
        view.setTextColor(getResources().getColor(2131099738));
    }

    /**
     * Shows the server's version and description in a non-cancelable dialog; OK opens the firmware
     * upgrade screen and cancel just closes it.
     */
    private void showUpgradeDialog() {
        // The version label is empty when no latest version is known, and the description is empty
        // when the update info has none.
        String versionText = latestFirmwareVersion != null ? getString(2131822882) + " " + latestFirmwareVersion : "";
        String releaseNote = DeviceState.getInstance().updateInfo.desc != null
                ? "" + DeviceState.getInstance().updateInfo.desc : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
        View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131493254, null);
        AlertDialog dialog = builder.create();
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();
        ((TextView) dialogView.findViewById(2131301842)).setText(versionText);
        ((TextView) dialogView.findViewById(2131301841)).setText(releaseNote);
        TextView okButton = dialogView.findViewById(2131301784);
        TextView cancelButton = dialogView.findViewById(2131301783);
        okButton.setText(getString(2131822519));
        cancelButton.setText(getString(2131822438));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                dialog.dismiss();
                MainCloudHealthActivity.this.openActivity(UpgradeFMWareActivity.class);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the notification access prompt only if none is open; both of its buttons null the
     * field so it can be shown again later.
     */
    private void showNotificationDialog() {
        if (notificationDialog == null) {
            notificationDialog = showTipsDialog(0, 2131822497, 2131822499, 2131822519, 0, null,
                    notificationSettingsClick, notificationCancelClick);
        }
    }

    /**
     * Downloads static ephemeris data through the communicator when it and the network are
     * available; otherwise it calls onFailed(-1, "") at once on the caller's thread, which makes
     * the dialog close with an error toast.
     */
    private void downloadEphemeris(DownloadCallback listener) {
        if (privClingComm != null && DisplayUtils.isNetworkAvailable()) {
            TagLog.debug(TAG, "download peak offline");
            // The almanac-updating state is set before the download starts.
            privClingComm.setUpdatingAlmanacState(true);
            privClingComm.downloadStaticEphemerisFromWeb("http://offline-live1.services.u-blox.com/GetOfflineData.ashx?token=YOUR_UBLOX_TOKEN;gnss=gps,glo;alm=gps,glo;period=3;resolution=1",
                    listener);
        } else {
            listener.onFailed(-1, "");
        }
    }

    // Disabling and re-enabling the component forces the system to rebind the listener service.
    private void toggleNotificationListenerService() {
        PackageManager packageManager = getPackageManager();
        // State 2 is COMPONENT_ENABLED_STATE_DISABLED and 1 is COMPONENT_ENABLED_STATE_ENABLED,
        // and flag 1 is DONT_KILL_APP, so the app process keeps running through the toggle.
        packageManager.setComponentEnabledSetting(new ComponentName(this, ClingNotificationListenerService.class), 2, 1);
        packageManager.setComponentEnabledSetting(new ComponentName(this, ClingNotificationListenerService.class), 1, 1);
    }

    /**
     * Runs the location prompt first, then the notification access check on devices where
     * notifications are supported, then the shared startup checks.
     */
    private void checkStartupConditions() {
        checkLocationService();
        if (DisplayUtils.isNotificationSupported()) {
            checkNotificationEnabled();
        }
        ClingCommonUtil.runStartupChecks();
    }

    private void setClockfaceProgress(double progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fraction from the transfer callback is shown as a percentage, for example
                // 0.5 sets the bar to 50.
                MainCloudHealthActivity.this.clockfaceProgressBar.setProgress((int) (progress * 100.0));
            }
        });
    }

    /**
     * Runs only for a bound account; when an upgrade is available it shows the state icon with the
     * upgrade image and opens the dialog once per activity instance, otherwise it hides the state
     * icon.
     */
    private void checkFirmwareUpgrade() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                    if (MainCloudHealthActivity.this.checkUpgradeConditions(false)) {
                        MainCloudHealthActivity.this.deviceStateIcon.setVisibility(View.VISIBLE);
                        MainCloudHealthActivity.this.deviceStateIcon.setImageDrawable(MainCloudHealthActivity.this
                                .getResources().getDrawable(2131232191));
                        if (!MainCloudHealthActivity.this.upgradeDialogShown) {
                            MainCloudHealthActivity.this.upgradeDialogShown = true;
                            MainCloudHealthActivity.this.showUpgradeDialog();
                        }
                    } else {
                        MainCloudHealthActivity.this.deviceStateIcon.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Sends the app language index with the request for the latest firmware version.
     */
    void requestLatestFirmwareVersion() {
        if (networkRequester != null) {
            int languageIndex = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
            TagLog.debug(TAG, "MainMenuActivity requestLatestFirmwareVersion nLanguageIndex is " + languageIndex);
            networkRequester.requestLatestVersion(languageIndex, networkListener);
        }
    }

    /**
     * Keeps a private reference to the communicator, starts streaming when the user's app config
     * enables it, and registers this screen's comm callback, context, network service and GPS
     * progress listener.
     */
    @Override
    protected void onServiceReady() {
        String tag = MainCloudHealthActivity.TAG;
        TagLog.debug(tag, "MainCloudHealthActivity onBleServiceConnected is in");
        ClingCommunicatorService service = communicatorService;
        if (service != null) {
            privClingComm = service;
            if (DeviceState.getInstance().getSharedHelper().appConfig.streamingEnabled != 0) {
                TagLog.debug(tag, "onBleServiceConnected startstreamingmode() is in");
                communicatorService.startStreamingMode_V2();
            }
            communicatorService.SetCommCallback(commCallback);
            communicatorService.setActivityContext(this);
            // Prefers this activity's network service and falls back to the one held in
            // DeviceState when it is not yet connected.
            ClingNetWorkService netService = networkService;
            if (netService != null) {
                communicatorService.setNetworkService(netService);
            } else {
                communicatorService.setNetworkService(DeviceState.getInstance().networkService);
            }
            ClingBleService.enableDbg(ClingCommonUtil.debugLogging);
            communicatorService.setOnGetGPSProcessListener(new GpsProgressListener() {
                @Override
                public void onGpsProcess(float progress) {
                    TagLog.debug(MainCloudHealthActivity.TAG, "MainCloudHealthActivity GPSprocess: " + progress);
                    MainCloudHealthActivity.this.updateGpsSyncProgress(progress);
                }
            });
        }
    }

    /**
     * Pulls server data up to now the first time the network service connects, then clears the
     * flag so later reconnections of the same instance skip it.
     */
    @Override
    protected void onNetworkReady() {
        TagLog.debug(TAG, "onNetworkServiceConnected is in");
        if (networkService != null && requestOnNetworkConnected) {
            requestOnNetworkConnected = false;
            networkRequester.pullDataByTime(DateUtils.getNowSeconds(), networkListener);
        }
    }

    /**
     * Creates every listener, the handler and the receiver when the activity object is built, so
     * they exist before onCreate's setupViews attaches them to views.
     */
    public MainCloudHealthActivity() {
        firmwareCheckInterval = 300L;
        currentTab = 0;
        upgradeDialogShown = false;
        ephemerisDialogShown = false;
        deviceConnected = false;
        clockfacePage = 1;
        serverTotalFaceCount = 0;
        serverClockfaces = new ArrayList<>();
        deviceClockfaceIndex0 = -1;
        deviceClockfaceIndex1 = -1;
        deviceClockfaceIndex2 = -1;
        deviceClockfaceIndex3 = -1;
        serverClockfaceViews = new ArrayList<>();
        deviceClockfaceViews = new ArrayList<>();
        selectedServerFaceId = -1;
        selectedDeviceSlot = -1;
        clockFaceFileUrl = null;
        clockFaceData = null;
        clockFaceRetryCount = 0;
        clockFaceUpdating = false;
        privClingComm = null;
        latestFirmwareVersion = null;
        sportTypeMask = 0;
        firstShow = true;
        trailRecordsNeedUpload = new ArrayList<>();
        trailPage = 1;
        trailPageSize = 100;
        trailRequesting = Boolean.FALSE;
        noMoreTrails = false;
        trailRecords = new ArrayList<>();
        trailRecordCount = 0;
        timeRangeType = 1;
        tabHealth = 0;
        tabProfile = 1;
        countDownTimer = null;
        lastSyncTimer = null;
        // Built without an explicit Looper, so it uses the looper of the thread constructing the
        // activity.
        mainHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                int what = message.what;
                if (what != 0) {
                    if (what == 1) {
                        MainCloudHealthActivity.this.StartBleService();
                    }
                } else {
                    DisplayUtils.onTimerTick();
                }
                // Returning false also lets the Handler run its own handleMessage, which does
                // nothing here.
                return false;
            }
        });
        notificationDialog = null;
        notificationSettingsClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = MainCloudHealthActivity.this.notificationDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    MainCloudHealthActivity.this.notificationDialog = null;
                }
                MainCloudHealthActivity.this.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        };
        notificationCancelClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = MainCloudHealthActivity.this.notificationDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    MainCloudHealthActivity.this.notificationDialog = null;
                }
            }
        };
        // Marks the tapped server preview and records its face id, but only while the band is
        // connected and no ephemeris download is running; otherwise a toast explains why nothing
        // was selected.
        serverClockfaceClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainCloudHealthActivity.this.hideServerClockfaceMarks();
                ClingBaseActivity activity;
                int messageRes;
                if (MainCloudHealthActivity.this.communicatorService != null
                        && MainCloudHealthActivity.this.communicatorService.isBleConnected()) {
                    if (!MainCloudHealthActivity.this.communicatorService.isEphemerisDownloadingNow()) {
                        switch (view.getId()) {
                            case 2131298319:
                                // The view tag is set only once a preview image has been requested
                                // for it, so previews that have no face yet are ignored.
                                if (MainCloudHealthActivity.this.serverClockfaceView0.getTag() != null) {
                                    MainCloudHealthActivity.this.serverClockfaceMark0.setVisibility(View.VISIBLE);
                                    ClockFaceModel tag = (ClockFaceModel) MainCloudHealthActivity.this.serverClockfaceView0.getTag();
                                    MainCloudHealthActivity.this.selectedServerFaceId = tag.faceId;
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "ImgvServerClockface0 getTag is " + tag.toString());
                                }
                                break;
                            case 2131298320:
                                if (MainCloudHealthActivity.this.serverClockfaceView1.getTag() != null) {
                                    MainCloudHealthActivity.this.serverClockfaceMark1.setVisibility(View.VISIBLE);
                                    ClockFaceModel tag = (ClockFaceModel) MainCloudHealthActivity.this.serverClockfaceView1.getTag();
                                    MainCloudHealthActivity.this.selectedServerFaceId = tag.faceId;
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "ImgvServerClockface1 getTag is " + tag.toString());
                                }
                                break;
                            case 2131298321:
                                if (MainCloudHealthActivity.this.serverClockfaceView2.getTag() != null) {
                                    MainCloudHealthActivity.this.serverClockfaceMark2.setVisibility(View.VISIBLE);
                                    ClockFaceModel tag = (ClockFaceModel) MainCloudHealthActivity.this.serverClockfaceView2.getTag();
                                    MainCloudHealthActivity.this.selectedServerFaceId = tag.faceId;
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "ImgvServerClockface2 getTag is " + tag.toString());
                                }
                                break;
                            case 2131298322:
                                if (MainCloudHealthActivity.this.serverClockfaceView3.getTag() != null) {
                                    MainCloudHealthActivity.this.serverClockfaceMark3.setVisibility(View.VISIBLE);
                                    ClockFaceModel tag = (ClockFaceModel) MainCloudHealthActivity.this.serverClockfaceView3.getTag();
                                    MainCloudHealthActivity.this.selectedServerFaceId = tag.faceId;
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "ImgvServerClockface3 getTag is " + tag.toString());
                                }
                                break;
                            case 2131298323:
                                if (MainCloudHealthActivity.this.serverClockfaceView4.getTag() != null) {
                                    MainCloudHealthActivity.this.serverClockfaceMark4.setVisibility(View.VISIBLE);
                                    ClockFaceModel tag = (ClockFaceModel) MainCloudHealthActivity.this.serverClockfaceView4.getTag();
                                    MainCloudHealthActivity.this.selectedServerFaceId = tag.faceId;
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "ImgvServerClockface4 getTag is " + tag.toString());
                                    break;
                                }
                                TagLog.debug(MainCloudHealthActivity.TAG, "ImgvServerClockface4 getTag is null");
                                break;
                            case 2131298324:
                                if (MainCloudHealthActivity.this.serverClockfaceView5.getTag() != null) {
                                    MainCloudHealthActivity.this.serverClockfaceMark5.setVisibility(View.VISIBLE);
                                    ClockFaceModel tag = (ClockFaceModel) MainCloudHealthActivity.this.serverClockfaceView5.getTag();
                                    MainCloudHealthActivity.this.selectedServerFaceId = tag.faceId;
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "ImgvServerClockface5 getTag is " + tag.toString());
                                    break;
                                }
                                TagLog.debug(MainCloudHealthActivity.TAG, "ImgvServerClockface5 getTag is null");
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    activity = MainCloudHealthActivity.this;
                    messageRes = 2131824761;
                } else {
                    activity = MainCloudHealthActivity.this;
                    messageRes = 2131822950;
                }
                activity.showToast(messageRes);
            }
        };
        clockfaceApplyClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainCloudHealthActivity.this.selectedServerFaceId < 0) {
                    MainCloudHealthActivity.this.showToast(2131822940);
                    return;
                }
                MainCloudHealthActivity.this.showClockfaceDialog(true);
            }
        };
        // Handles the dialog's cancel and OK text and the four slot previews by id; any other id
        // is ignored.
        deviceClockfaceClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id != 2131302471) {
                    if (id != 2131302473) {
                        ImageView checkIcon;
                        switch (id) {
                            case 2131298310:
                                {
                                    // Recording the slot first lets confirmChangeClockface use it,
                                    // and only the tapped slot's check stays visible.
                                    MainCloudHealthActivity.this.selectedDeviceSlot = 0;
                                    MainCloudHealthActivity.this.hideDeviceClockfaceChecks();
                                    checkIcon = MainCloudHealthActivity.this.deviceClockfaceCheck0;
                                    break;
                                }
                            case 2131298311:
                                {
                                    MainCloudHealthActivity.this.selectedDeviceSlot = 1;
                                    MainCloudHealthActivity.this.hideDeviceClockfaceChecks();
                                    checkIcon = MainCloudHealthActivity.this.deviceClockfaceCheck1;
                                    break;
                                }
                            case 2131298312:
                                {
                                    MainCloudHealthActivity.this.selectedDeviceSlot = 2;
                                    MainCloudHealthActivity.this.hideDeviceClockfaceChecks();
                                    checkIcon = MainCloudHealthActivity.this.deviceClockfaceCheck2;
                                    break;
                                }
                            case 2131298313:
                                {
                                    MainCloudHealthActivity.this.selectedDeviceSlot = 3;
                                    MainCloudHealthActivity.this.hideDeviceClockfaceChecks();
                                    checkIcon = MainCloudHealthActivity.this.deviceClockfaceCheck3;
                                    break;
                                }
                            default:
                                return;
                        }
                        checkIcon.setVisibility(View.VISIBLE);
                    } else {
                        MainCloudHealthActivity.this.confirmChangeClockface();
                    }
                } else {
                    MainCloudHealthActivity.this.cancelChangeClockface();
                }
            }
        };
        // Month sets type 2 and Week sets 1 with the sport filters enabled; Year sets 3, disables
        // the filters and requests year stats instead of activity stats; all three then redraw the
        // chart for the new range.
        timeRangeClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                boolean clickable = false;
                switch (id) {
                    case 2131302484:
                        {
                            TagLog.debug(MainCloudHealthActivity.TAG, "Month clicked");
                            MainCloudHealthActivity.this.timeRangeType = 2;
                            break;
                        }
                    case 2131302485:
                        {
                            TagLog.debug(MainCloudHealthActivity.TAG, "Week clicked");
                            // Only the week range enables the filters, matching
                            // updateSportSpecVisibility, which shows the detail panel only in week
                            // mode.
                            clickable = true;
                            MainCloudHealthActivity.this.timeRangeType = 1;
                            break;
                        }
                    case 2131302486:
                        {
                            TagLog.debug(MainCloudHealthActivity.TAG, "Year clicked");
                            MainCloudHealthActivity.this.timeRangeType = 3;
                            MainCloudHealthActivity.this.setSportTypeClickable(false);
                            MainCloudHealthActivity.this.updateSportSpecVisibility();
                            MainCloudHealthActivity.this.requestYearStats();
                            MainCloudHealthActivity.this.refreshTimeRange(MainCloudHealthActivity.this.timeRangeType);
                            return;
                        }
                    default:
                        return;
                }
                MainCloudHealthActivity.this.setSportTypeClickable(clickable);
                MainCloudHealthActivity.this.updateSportSpecVisibility();
                MainCloudHealthActivity.this.requestActivityStats(MainCloudHealthActivity.this.timeRangeType);
                MainCloudHealthActivity.this.refreshTimeRange(MainCloudHealthActivity.this.timeRangeType);
            }
        };
        // Toggles one sport filter and redraws the detail panel; because & binds tighter than ^,
        // each update keeps only that sport's bit or clears it, so at most one sport is selected
        // at a time.
        sportTypeClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                int sportType = 1;
                MainCloudHealthActivity activity;
                switch (id) {
                    case 2131299860:
                        {
                            TagLog.debug(MainCloudHealthActivity.TAG, "Cycling clicked");
                            // Evaluates as 2 ^ (mask & 2): with mask 8 (run) this gives 2,
                            // dropping run for cycling, and with mask 2 it gives 0.
                            MainCloudHealthActivity.this.sportTypeMask = 2 ^ MainCloudHealthActivity.this.sportTypeMask & 2;
                            MainCloudHealthActivity.this.updateSportSpecVisibility();
                            activity = MainCloudHealthActivity.this;
                            break;
                        }
                    case 2131299861:
                        {
                            TagLog.debug(MainCloudHealthActivity.TAG, "Other clicked");
                            MainCloudHealthActivity.this.sportTypeMask = 1 ^ MainCloudHealthActivity.this.sportTypeMask & 1;
                            MainCloudHealthActivity.this.updateSportSpecVisibility();
                            MainCloudHealthActivity.this.selectSportType(0);
                            MainCloudHealthActivity.this.showSportSpec(0);
                            return;
                        }
                    case 2131299862:
                        {
                            TagLog.debug(MainCloudHealthActivity.TAG, "Run clicked");
                            // Evaluates as (mask & 8) ^ 8: run turns on if it was off and every
                            // other bit is cleared.
                            MainCloudHealthActivity.this.sportTypeMask = MainCloudHealthActivity.this.sportTypeMask & 8 ^ 8;
                            MainCloudHealthActivity.this.updateSportSpecVisibility();
                            activity = MainCloudHealthActivity.this;
                            sportType = 3;
                            break;
                        }
                    case 2131299863:
                        {
                            TagLog.debug(MainCloudHealthActivity.TAG, "Swim clicked");
                            MainCloudHealthActivity.this.sportTypeMask = MainCloudHealthActivity.this.sportTypeMask & 4 ^ 4;
                            MainCloudHealthActivity.this.updateSportSpecVisibility();
                            MainCloudHealthActivity.this.selectSportType(2);
                            MainCloudHealthActivity.this.showSportSpec(2);
                            return;
                        }
                    default:
                        return;
                }
                // Cycling and run reach this shared tail with type 1 or 3; other and swim make the
                // same two calls in their own cases before returning.
                activity.selectSportType(sportType);
                MainCloudHealthActivity.this.showSportSpec(sportType);
            }
        };
        trailListClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == 2131298337 || view.getId() == 2131302483) {
                    MainCloudHealthActivity.this.openActivity(MyTrailRecordListCloudActivity.class);
                }
            }
        };
        deviceIconClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                    MainCloudHealthActivity.this.openActivity(DeviceInfoTeraActivity.class);
                }
            }
        };
        // Opens the goal editor with type 0 for steps, 1 for calories and 2 for sleep; any other
        // view opens it with no type in the bundle.
        goalClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                if (view.getId() == 2131296480) {
                    TagLog.debug(MainCloudHealthActivity.TAG, "step clicked");
                    bundle.putInt(SettingTargetActivity.STRING_SETTING_TARGET_TYPE_KEY, 0);
                } else {
                    String key;
                    int targetType;
                    if (view.getId() == 2131296473) {
                        TagLog.debug(MainCloudHealthActivity.TAG, "cal clicked");
                        key = SettingTargetActivity.STRING_SETTING_TARGET_TYPE_KEY;
                        targetType = 1;
                        bundle.putInt(key, targetType);
                    } else if (view.getId() == 2131296477) {
                        TagLog.debug(MainCloudHealthActivity.TAG, "sleep clicked");
                        key = SettingTargetActivity.STRING_SETTING_TARGET_TYPE_KEY;
                        targetType = 2;
                        bundle.putInt(key, targetType);
                    }
                }
                MainCloudHealthActivity.this.openActivityWithBundle(SettingTargetActivity.class, bundle);
            }
        };
        healthAnalysisClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainCloudHealthActivity.this.openActivity(CloudDayWeekMonthYearActivity.class);
            }
        };
        // Switches tabs for the two tab layouts and opens the matching screen for the avatar,
        // trail start and profile rows; device rows depend on account binding, and the manual row
        // opens a web page in a browser.
        mainClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainCloudHealthActivity activity;
                int tab;
                switch (view.getId()) {
                    case 2131296468:
                        activity = MainCloudHealthActivity.this;
                        tab = 1;
                        break;
                    case 2131296469:
                        activity = MainCloudHealthActivity.this;
                        tab = 0;
                        break;
                    case 2131298318:
                        MainCloudHealthActivity.this.openActivity(SocialMyProfileActivity.class);
                        return;
                    case 2131299848:
                        MainCloudHealthActivity.this.openActivity(MyTrailStartV2Activity.class);
                        return;
                    case 2131299851:
                        MainCloudHealthActivity.this.openActivity(SettingAboutActivity.class);
                        return;
                    case 2131299852:
                        MainCloudHealthActivity.this.openActivity(SettingMainActivity.class);
                        return;
                    case 2131299853:
                        // Bound users go to their device's info screen and unbound users to the
                        // pairing method screen.
                        if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                            MainCloudHealthActivity.this.openActivity(DeviceInfoTeraActivity.class);
                            return;
                        }
                        MainCloudHealthActivity.this.openActivity(ChooseBandDevMethodActivity.class);
                        return;
                    case 2131299856:
                        if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                            MainCloudHealthActivity.this.openActivity(DeviceSettingViewPagerActivity.class);
                            return;
                        }
                        MainCloudHealthActivity.this.showToast(2131822949);
                        return;
                    case 2131299857:
                        {
                            Uri uri = Uri.parse("https://www.maker.example/manual/watch_user_manual.html");
                            Intent intent = new Intent("android.intent.action.VIEW", uri);
                            MainCloudHealthActivity.this.startActivity(intent);
                            return;
                        }
                    default:
                        return;
                }
                // Storing the tab before switching lets currentTab always describe what is shown.
                activity.currentTab = tab;
                MainCloudHealthActivity.this.switchTab(MainCloudHealthActivity.this.currentTab);
            }
        };
        networkListener = new ResponseListener() {
            @Override
            public void onFileDownloadResponse(ServerRequest request, Object data) {
                // Image bytes requested through loadImage come back here and are handed on with
                // their URL, which identifies the view to fill.
                if (request != null && request.url != null) {
                    TagLog.debug(MainCloudHealthActivity.TAG, "onFileDownloadResponse(), url: %s", request.url);
                    MainCloudHealthActivity.this.createImageView(request.url, data);
                }
            }

            @Override
            public void onNetworkFailed(ServerRequest request, Object error) {
                // A failed trail list request clears the in-progress flag so a later call can
                // request again.
                if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                    MainCloudHealthActivity.this.trailRequesting = Boolean.FALSE;
                }
                // A failed GPS or trail detail upload clears the upload flag; the head of the
                // queue is kept, so the next uploadNextTrailRecord retries the same record.
                if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")
                        || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                    MainCloudHealthActivity.this.trailUploading = false;
                }
                // Minute item count and activity stats failures still start the BLE service
                // through handler message 1, so BLE startup does not wait for those requests to
                // succeed.
                if (!request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount")
                        && !request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")
                        && !request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2")) {
                    if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling")) {
                        TagLog.debug(MainCloudHealthActivity.TAG, "file/updatecling onNetworkFailed");
                        MainCloudHealthActivity.this.showErrorMessage(error);
                    }
                } else {
                    TagLog.debug(MainCloudHealthActivity.TAG, "mMsgStartBleService onNetworkFailed");
                    Handler handler = MainCloudHealthActivity.this.mainHandler;
                    handler.sendMessage(handler.obtainMessage(1));
                }
            }

            @Override
            public void onResponse(ServerRequest request, String response) {}

            @Override
            public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
                return false;
            }

            // Dispatches every map response by URL prefix; each branch returns true, and responses
            // whose URL matches no branch also end with true.
            @Override
            public boolean onResponse(ServerRequest request, HashMap map) {
                if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "weather/live")) {
                    if (map != null) {
                        TagLog.debug(MainCloudHealthActivity.TAG, "onResponse weather/live map is " + map.toString());
                        Map data = (Map) map.get("data");
                        if (data != null) {
                            MainCloudHealthActivity.this.showLiveWeather(data);
                        }
                    }
                } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/page/home")) {
                    if (map != null) {
                        TagLog.debug(MainCloudHealthActivity.TAG, "onResponse user/page/home map is " + map.toString());
                        Map data = (Map) map.get("data");
                        if (data != null) {
                            // The data map is cached before being shown, so setupViews can show
                            // the same values at the next launch.
                            MainCloudHealthActivity.this.saveCache(MainCloudHealthActivity.TAG_HomePageInfo, data);
                            MainCloudHealthActivity.this.showHomePageInfo(data, true);
                        }
                    }
                } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "bubble/pullbubblebytime")) {
                    if (map != null) {
                        TagLog.debug(MainCloudHealthActivity.TAG,
                                "onResponse bubble/pullbubblebytime map is " + map.toString());
                        // Only the presence of data is checked; the chart is redrawn from local
                        // trail records for the current range.
                        if ((Map) map.get("data") != null) {
                            MainCloudHealthActivity.this.refreshTimeRange(MainCloudHealthActivity.this.timeRangeType);
                        }
                    }
                } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "bubble/pullbubblebytype")) {
                    if (map != null) {
                        TagLog.debug(MainCloudHealthActivity.TAG,
                                "onResponse bubble/pullbubblebytype map is " + map.toString());
                        Map data = (Map) map.get("data");
                    }
                } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "bubble/pushbubbledata")) {
                    if (map != null) {
                        TagLog.debug(MainCloudHealthActivity.TAG,
                                "onResponse bubble/pushbubbledata map is " + map.toString());
                    }
                } else {
                    if (!request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")
                            && !request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2")) {
                        if (!request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount?")) {
                            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "calcoin/balance?")) {
                                if (map != null) {
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "onResponse calcoin/balance map is " + map.toString());
                                }
                                return true;
                            }
                            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling")) {
                                TagLog.debug(MainCloudHealthActivity.TAG, "file/updatecling map is " + map.toString());
                                // The version comes from DeviceState's update info, not from the
                                // response map, and the upgrade check runs whether or not it was
                                // found.
                                if (DeviceState.getInstance().updateInfo != null) {
                                    MainCloudHealthActivity.this.latestFirmwareVersion =
                                            DeviceState.getInstance().updateInfo.version;
                                }
                                MainCloudHealthActivity.this.checkFirmwareUpgrade();
                                return true;
                            }
                            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                                TagLog.debug(MainCloudHealthActivity.TAG, "Upload GPSInfo is responsed");
                                TagLog.debug(MainCloudHealthActivity.TAG, "data/gps/set map is " + map.toString());
                                Map data = (Map) map.get("data");
                                // A positive id is stored on both the database rows and the trail
                                // record for the start time remembered at upload, then the trail
                                // detail is sent right away with the upload flag still set.
                                if (data != null) {
                                    int gpsId = DisplayUtils.getInt(data, "id");
                                    DisplayUtils.getLong(data, "starttime").longValue();
                                    long startTime = MainCloudHealthActivity.this.uploadingGpsStartTime;
                                    DisplayUtils.getLong(data, "endtime").longValue();
                                    if (gpsId > 0) {
                                        DatabaseHelper.getInstance().updateGpsId(gpsId, startTime);
                                        TrailRecordDao.updateGpsId(gpsId, startTime);
                                        String message = "mnGPSID is " + gpsId;
                                        MainCloudHealthActivity.this.dbgToast(message);
                                        SportRecord trail = TrailRecordDao.loadTrailRecord(startTime, gpsId);
                                        if (trail != null) {
                                            TagLog.debug(MainCloudHealthActivity.TAG, "position 02 " + trail.toString());
                                            trail.gpsPath = GpsDataManager.getInstance()
                                                    .buildTrailPath(trail.startTime, trail.endTime);
                                            MainCloudHealthActivity.this.networkRequester.uploadTrailDetail(trail,
                                                    MainCloudHealthActivity.this.networkListener);
                                        } else {
                                            // No trail record matched the new id, so the chain
                                            // stops here and the flag is cleared.
                                            MainCloudHealthActivity.this.trailUploading = false;
                                        }
                                        return true;
                                    }
                                    MainCloudHealthActivity.this.dbgToast("gpsid failed");
                                }
                                // A missing data map or an id of 0 or less clears the flag with
                                // the record still at the head of the queue, so the next call
                                // retries it.
                                MainCloudHealthActivity.this.trailUploading = false;
                                return true;
                            }
                            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
                                TagLog.debug(MainCloudHealthActivity.TAG, "data/addtrail response map is " + map.toString());
                                // Cleared before uploadNextTrailRecord is called so that the next
                                // queued record can start.
                                MainCloudHealthActivity.this.trailUploading = false;
                                // The server has the detail, so the head record is deleted locally
                                // and dropped from the queue by its start time.
                                TrailRecordDao.removeTrailRecord(((long[]) MainCloudHealthActivity.this.trailRecordsNeedUpload.get(0))[1]);
                                MainCloudHealthActivity.this.trailRecordsNeedUpload.remove(0);
                                // Once the queue is empty, the trail list for the year so far is
                                // requested so server-side records replace the local ones.
                                if (!MainCloudHealthActivity.this.uploadNextTrailRecord()) {
                                    long yearStart = DateUtils.getYearStart(DateUtils.getNowSeconds());
                                    long now = DateUtils.getNowSeconds();
                                    MainCloudHealthActivity.this.requestTrails(MainCloudHealthActivity.this.trailPage, yearStart, now);
                                }
                                return true;
                            }
                            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                                Boolean lock;
                                lock = MainCloudHealthActivity.this.trailRequesting;
                                synchronized (lock) {
                                    TagLog.debug(MainCloudHealthActivity.TAG, "data/trail response map is " + map.toString());
                                    Map trailData = DisplayUtils.getMap(map, "data");
                                    if (trailData != null) {
                                        // Parsing and the view updates run on the UI thread, while
                                        // the request flag below is cleared as soon as the
                                        // runnable is posted.
                                        MainCloudHealthActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainCloudHealthActivity.this.trailRecordCount =
                                                        DisplayUtils.getInt(trailData, "totalcount");
                                                String tag = MainCloudHealthActivity.TAG;
                                                String message = "mnTrailRecordCount is "
                                                        + MainCloudHealthActivity.this.trailRecordCount;
                                                int sportType = 0;
                                                TagLog.debug(tag, message);
                                                ServerRequest trailRequest = request;
                                                if (trailRequest != null) {
                                                    Object pageTag = trailRequest.tag;
                                                    if (pageTag != null) {
                                                        // The request's tag carries the page number that was
                                                        // requested, and it is kept as the current page.
                                                        MainCloudHealthActivity.this.trailPage =
                                                                (Integer) DisplayUtils.toInteger(pageTag);
                                                    }
                                                }
                                                if (MainCloudHealthActivity.this.trailRecordCount > 0) {
                                                    ArrayList trails = DisplayUtils.getArrayList(trailData, "trail");
                                                    if (trails != null && trails.size() > 0) {
                                                        MainCloudHealthActivity.this.noMoreTrails = false;
                                                        for (Map trailMap : (ArrayList<Map>) trails) {
                                                            // Every returned trail is saved locally before the
                                                            // whole list is reloaded, so the display always
                                                            // comes from the local store and its duplicate
                                                            // filtering.
                                                            TrailRecordDao.saveTrailRecord(new SportRecord(trailMap), false);
                                                        }
                                                        ArrayList needUpload = new ArrayList<>();
                                                        if (MainCloudHealthActivity.this.trailRecords != null
                                                                && MainCloudHealthActivity.this.trailRecords.size() > 0) {
                                                            MainCloudHealthActivity.this.trailRecords.clear();
                                                        }
                                                        MainCloudHealthActivity.this.trailRecords =
                                                                TrailRecordDao.loadAllTrailRecords(needUpload);
                                                        MainCloudHealthActivity.this.removeDuplicateTrails();
                                                        MainCloudHealthActivity.this.trailRecordsNeedUpload = needUpload;
                                                        MainCloudHealthActivity.this.refreshTimeRange(MainCloudHealthActivity.this.timeRangeType);
                                                        // In week mode the filters are redrawn and, when
                                                        // exactly one bit is set, the detail panel is
                                                        // redrawn for it: mask 1 gives type 0, 2 gives 1, 4
                                                        // gives 2, 8 gives 3, and any other mask gives -1,
                                                        // which skips the redraw.
                                                        if (MainCloudHealthActivity.this.timeRangeType == 1) {
                                                            MainCloudHealthActivity.this.updateSportTypeVisibility();
                                                            int mask = MainCloudHealthActivity.this.sportTypeMask;
                                                            if (mask != 1) {
                                                                sportType = 2;
                                                                if (mask != 2) {
                                                                    if (mask != 4) {
                                                                        if (mask != 8) {
                                                                            sportType = -1;
                                                                        } else {
                                                                            sportType = 3;
                                                                        }
                                                                    }
                                                                } else {
                                                                    sportType = 1;
                                                                }
                                                            }
                                                            if (sportType >= 0) {
                                                                MainCloudHealthActivity.this.showSportSpec(sportType);
                                                            }
                                                        }
                                                    } else {
                                                        // A positive total with no entries on this page
                                                        // marks the end of the list.
                                                        MainCloudHealthActivity.this.noMoreTrails = true;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    MainCloudHealthActivity.this.trailRequesting = Boolean.FALSE;
                                    return true;
                                }
                            }
                            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/getface")) {
                                TagLog.debug(MainCloudHealthActivity.TAG, "onResponse file/getface map is" + map.toString());
                                Map data = (Map) map.get("data");
                                if (data != null) {
                                    MainCloudHealthActivity.this.serverTotalFaceCount = DisplayUtils.getInt(data, "totalcount");
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "nServerTotalFaceCount is " + MainCloudHealthActivity.this.serverTotalFaceCount);
                                    Map myFace = (Map) data.get("myface");
                                    MainCloudHealthActivity.this.activeFaceId = DisplayUtils.getInt(myFace, "active_face");
                                    TagLog.debug(MainCloudHealthActivity.TAG,
                                            "nActiveFaceId is " + MainCloudHealthActivity.this.activeFaceId);
                                    if (myFace != null) {
                                        ArrayList faces = DisplayUtils.getArrayList(myFace, "faces");
                                        if (faces != null && faces.size() > 0) {
                                            for (int i = 0; i < faces.size(); i++) {
                                                Map faceMap = (Map) faces.get(i);
                                                new ClockFaceModel(faceMap);
                                            }
                                        }
                                    }
                                    ArrayList faceDatas = DisplayUtils.getArrayList(data, "datas");
                                    if (faceDatas != null && faceDatas.size() > 0) {
                                        // Page 1 starts a fresh list; later pages append to what
                                        // was already collected.
                                        if (MainCloudHealthActivity.this.clockfacePage <= 1) {
                                            MainCloudHealthActivity.this.serverClockfaces.clear();
                                        }
                                        for (int i = 0; i < faceDatas.size(); i++) {
                                            Map faceMap = (Map) faceDatas.get(i);
                                            ClockFaceModel face = new ClockFaceModel(faceMap);
                                            MainCloudHealthActivity.this.serverClockfaces.add(face);
                                        }
                                        TagLog.debug(MainCloudHealthActivity.TAG,
                                                "onResponse arrClkfaceServer.size is "
                                                + MainCloudHealthActivity.this.serverClockfaces.size());
                                        // While fewer faces are collected than the server total,
                                        // the next page is requested at once; the previews below
                                        // are still filled from what has arrived so far.
                                        if (MainCloudHealthActivity.this.serverClockfaces.size()
                                                < MainCloudHealthActivity.this.serverTotalFaceCount) {
                                            MainCloudHealthActivity.this.clockfacePage++;
                                            MainCloudHealthActivity.this.requestClockfaces();
                                        }
                                        // Sorting uses ClockFaceModel's natural ordering, and
                                        // sorting after each page keeps the six previews in the
                                        // same order as the list.
                                        if (MainCloudHealthActivity.this.serverClockfaces.size() > 1) {
                                            Collections.sort(MainCloudHealthActivity.this.serverClockfaces);
                                        }
                                        if (MainCloudHealthActivity.this.serverClockfaces != null
                                                && MainCloudHealthActivity.this.serverClockfaces.size() > 0) {
                                            // At most six previews are filled, limited by
                                            // whichever of the two lists is shorter; each gets its
                                            // model as a tag for the click handler.
                                            for (int i = 0; i < MainCloudHealthActivity.this.serverClockfaces.size()
                                                    && i < MainCloudHealthActivity.this.serverClockfaceViews.size(); i++) {
                                                ClockFaceModel face = (ClockFaceModel) MainCloudHealthActivity.this.serverClockfaces.get(i);
                                                String previewUrl = face.previewUrl;
                                                if (previewUrl != null && previewUrl.length() > 0) {
                                                    TagLog.debug(MainCloudHealthActivity.TAG, "strUrl is " + face.previewUrl);
                                                    ((RecyclingImageView) MainCloudHealthActivity.this.serverClockfaceViews.get(i))
                                                            .setTag(face);
                                                    MainCloudHealthActivity.this.loadImage(
                                                            (RecyclingImageView) MainCloudHealthActivity.this.serverClockfaceViews.get(i),
                                                            face.previewUrl, MainCloudHealthActivity.this.networkListener);
                                                }
                                            }
                                        }
                                        // With the band connected, the slot face ids are copied
                                        // from the cached device info and the four slot previews
                                        // are matched against the fresh list.
                                        if (MainCloudHealthActivity.this.communicatorService != null
                                                && MainCloudHealthActivity.this.communicatorService.isBleConnected()) {
                                            PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = DeviceState.getInstance().getDeviceInfo();
                                            TagLog.debug(MainCloudHealthActivity.TAG,
                                                    "networkresponse deviceinfo is " + deviceInfo.toString());
                                            MainCloudHealthActivity.this.deviceClockfaceIndex0 = deviceInfo.clkfaceIndex0;
                                            MainCloudHealthActivity.this.deviceClockfaceIndex1 = deviceInfo.clkfaceIndex1;
                                            MainCloudHealthActivity.this.deviceClockfaceIndex2 = deviceInfo.clkfaceIndex2;
                                            MainCloudHealthActivity.this.deviceClockfaceIndex3 = deviceInfo.clkfaceIndex3;
                                            if (MainCloudHealthActivity.this.serverClockfaces != null
                                                    && MainCloudHealthActivity.this.serverClockfaces.size() > 0) {
                                                MainCloudHealthActivity.this.showDeviceClockface(MainCloudHealthActivity.this.deviceClockfaceIndex0,
                                                        (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(0));
                                                MainCloudHealthActivity.this.showDeviceClockface(MainCloudHealthActivity.this.deviceClockfaceIndex1,
                                                        (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(1));
                                                MainCloudHealthActivity.this.showDeviceClockface(MainCloudHealthActivity.this.deviceClockfaceIndex2,
                                                        (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(2));
                                                MainCloudHealthActivity.this.showDeviceClockface(MainCloudHealthActivity.this.deviceClockfaceIndex3,
                                                        (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(3));
                                            }
                                            return true;
                                        }
                                    }
                                    return true;
                                }
                            }
                            return true;
                        }
                        if (map != null) {
                            TagLog.debug(MainCloudHealthActivity.TAG,
                                    "onResponse data/activity/minute/itemcount map is " + map.toString());
                        }
                        long now = DateUtils.getNowSeconds();
                        // If the minute-data check returns false nothing more happens; otherwise
                        // execution falls through to start the BLE service.
                        if (!MainCloudHealthActivity.this.networkRequester.checkMinuteData(now, map, this)) {
                            return true;
                        }
                        TagLog.debug(MainCloudHealthActivity.TAG, "mMsgStartBleService checkAndDownloadMinuteDataByDaytime");
                    } else {
                        if (map != null) {
                            TagLog.debug(MainCloudHealthActivity.TAG,
                                    "onResponse data/activityStats2 map is " + map.toString());
                        }
                        TagLog.debug(MainCloudHealthActivity.TAG, "mMsgStartBleService OnResponse data/activityStats2");
                    }
                    // The activity stats response, and a minute item count response that passed
                    // the check, both end by posting message 1 to start the BLE service.
                    Handler handler = MainCloudHealthActivity.this.mainHandler;
                    handler.sendMessage(handler.obtainMessage(1));
                }
                return true;
            }
        };
        // Refreshes the screen from BLE service broadcasts: a day total update redraws the bars
        // and scores, reloads the trails and continues uploads, streaming progress and committed
        // minute data update the sync indicator, and weather and device info broadcasts refresh
        // their own views.
        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                TagLog.debug(MainCloudHealthActivity.TAG, "Got msg: " + action);
                if ("com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE".equals(action)) {
                    MainCloudHealthActivity.this.checkEphemerisUpdate();
                    HealthRecord dayTotal = DisplayUtils.getDayTotal(DateUtils.getTodayBeginSeconds());
                    TagLog.debug(MainCloudHealthActivity.TAG, "ACTION_CLING_DAY_TOTAL_UPDATE dtdm: " + dayTotal.toString());
                    // Bars are redrawn with the goals last loaded from the home page data; they
                    // stay 0 until one has been shown.
                    MainCloudHealthActivity.this.setStepBar(dayTotal.stepTotal, MainCloudHealthActivity.this.stepGoal);
                    MainCloudHealthActivity.this.setCaloriesBar((int) dayTotal.caloriesTotal, MainCloudHealthActivity.this.calorieGoal);
                    MainCloudHealthActivity.this.setSleepBar(dayTotal.sleepTotal, MainCloudHealthActivity.this.sleepGoal);
                    HealthRecord todayTotal = DeviceState.getInstance().getDailyStats();
                    MainCloudHealthActivity.this.setScore(todayTotal.score);
                    int healthValue = DatabaseHelper.getInstance().getHealthIndexValue();
                    MainCloudHealthActivity.this.setHealthIndex(DisplayUtils.computeHealthIndex(healthValue));
                    MainCloudHealthActivity.this.setProgressCount(dayTotal.totalCount, dayTotal.doneCount);
                    ArrayList needUpload = new ArrayList<>();
                    if (MainCloudHealthActivity.this.trailRecords != null
                            && MainCloudHealthActivity.this.trailRecords.size() > 0) {
                        MainCloudHealthActivity.this.trailRecords.clear();
                    }
                    // The trail list is reloaded because a sync can add new records, and the
                    // upload chain then picks up any new pending ones.
                    MainCloudHealthActivity.this.trailRecords = TrailRecordDao.loadAllTrailRecords(needUpload);
                    MainCloudHealthActivity.this.trailRecordsNeedUpload = needUpload;
                    MainCloudHealthActivity.this.removeDuplicateTrails();
                    MainCloudHealthActivity.this.uploadNextTrailRecord();
                } else {
                    // Streaming progress and committed minute data both fall through to
                    // updateMinuteSyncProgress; the daily info, upload-finished, connect-screen
                    // and unbind actions are received but ignored.
                    if (!"com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS".equals(action)) {
                        if ("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE".equals(action)) {
                            return;
                        }
                        if (!"com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED".equals(action)) {
                            if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL"
                                    .equals(action)
                                    || "com.tortavia.cling.menu.device.DeviceConnectViewPagerV2Activity".equals(action)
                                    || "com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND".equals(action)) {
                                return;
                            }
                            if ("com.tortavia.cling.util.ClingWeatherUtil.ACTION_WEATHER_IS_DOWNLOADED_FROM_SERVER"
                                    .equals(action)) {
                                MainCloudHealthActivity.this.setWeather();
                                return;
                            }
                            if ("com.tortavia.cling.bleservice.ACTION_CLING_DEVICE_INFO_AVAILABLE".equals(action)) {
                                TagLog.debug(MainCloudHealthActivity.TAG, "get DEVICE_INFO_AVAILABLE broadcasting");
                                MainCloudHealthActivity.this.checkFirmwareUpgrade();
                            }
                            return;
                        }
                    }
                    MainCloudHealthActivity.this.updateMinuteSyncProgress();
                }
            }
        };
        // Keeps the connection flag and header icons current and repaints the device slot previews
        // once device info arrives; only the connection, device info and streaming-committed
        // callbacks change state.
        commCallback = new ClingCommunicatorService.CommCallback() {
            @Override
            public void onDeviceConnected() {
                TagLog.debug(MainCloudHealthActivity.TAG, "onDeviceConnected()");
                MainCloudHealthActivity.this.deviceConnected = true;
                MainCloudHealthActivity.this.setLastSyncTime();
            }

            @Override
            public void onDeviceDisconnected() {
                TagLog.debug(MainCloudHealthActivity.TAG, "onDeviceDisconnected()");
                MainCloudHealthActivity.this.deviceConnected = false;
                MainCloudHealthActivity.this.setLastSyncTime();
            }

            @Override
            public void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
                TagLog.debug(MainCloudHealthActivity.TAG, "onDeviceInfoAvailable() devinfo is " + deviceInfo.toString());
                // Receiving device info also counts as a connection and triggers the firmware
                // upgrade check.
                MainCloudHealthActivity.this.deviceConnected = true;
                MainCloudHealthActivity.this.checkFirmwareUpgrade();
                MainCloudHealthActivity.this.deviceClockfaceIndex0 = deviceInfo.clkfaceIndex0;
                MainCloudHealthActivity.this.deviceClockfaceIndex1 = deviceInfo.clkfaceIndex1;
                MainCloudHealthActivity.this.deviceClockfaceIndex2 = deviceInfo.clkfaceIndex2;
                MainCloudHealthActivity.this.deviceClockfaceIndex3 = deviceInfo.clkfaceIndex3;
                TagLog.debug(MainCloudHealthActivity.TAG,
                        "onDeviceInfoAvailable arrClkfaceServer.size is " + MainCloudHealthActivity.this.serverClockfaces.size());
                // Slot previews need the server list to find preview URLs; when it has not arrived
                // yet, the file/getface response paints the slots instead.
                if (MainCloudHealthActivity.this.serverClockfaces != null
                        && MainCloudHealthActivity.this.serverClockfaces.size() > 0) {
                    MainCloudHealthActivity.this.showDeviceClockface(MainCloudHealthActivity.this.deviceClockfaceIndex0,
                            (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(0));
                    MainCloudHealthActivity.this.showDeviceClockface(MainCloudHealthActivity.this.deviceClockfaceIndex1,
                            (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(1));
                    MainCloudHealthActivity.this.showDeviceClockface(MainCloudHealthActivity.this.deviceClockfaceIndex2,
                            (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(2));
                    MainCloudHealthActivity.this.showDeviceClockface(MainCloudHealthActivity.this.deviceClockfaceIndex3,
                            (RecyclingImageView) MainCloudHealthActivity.this.deviceClockfaceViews.get(3));
                }
            }

            @Override
            public void onDeviceReady() {}

            @Override
            public void onSyncStateChanged(boolean first, boolean second) {}

            @Override
            public void onStatusChanged(int status) {}

            @Override
            public void onStreamingStarted() {}

            @Override
            public void onStreamingMinuteData(MinuteData data) {
                long currentTimeMillis = System.currentTimeMillis();
                TagLog.debug(MainCloudHealthActivity.TAG, "onStreamingMinuteData() " + currentTimeMillis);
            }

            @Override
            public void onFileStateChanged(boolean first, boolean second) {}

            @Override
            public void onStreamingProgressUpdate() {
                long currentTimeMillis = System.currentTimeMillis();
                TagLog.debug(MainCloudHealthActivity.TAG, "onStreamingProgressUpdate() " + currentTimeMillis);
            }

            @Override
            public void onStreamingStopped() {}

            @Override
            public void onStreamingCommitted() {
                long currentTimeMillis = System.currentTimeMillis();
                TagLog.debug(MainCloudHealthActivity.TAG, "onStreamingCommitted() " + currentTimeMillis);
                // A committed stream counts as a sync, so its time is stored and the "ago" text
                // restarts from now.
                ClingSharedPreferenceUtil.getInstance().setLastSyncTime(currentTimeMillis);
                MainCloudHealthActivity.this.setLastSyncTime();
            }

            @Override
            public void onUploadProgress(double progress) {}

            @Override
            public void onUploadFinished() {}

            @Override
            public void onUploadFailed() {}
        };
        requestOnNetworkConnected = true;
        clockfaceDownloadClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clock-face downloads are available only with a bound account; otherwise a toast
                // is shown.
                if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                    MainCloudHealthActivity.this.openActivity(ClockfaceDownloadActivity.class);
                } else {
                    MainCloudHealthActivity.this.showToast(2131822949);
                }
            }
        };
    }

    /**
     * Lists the actions bleReceiver reacts to, plus several it receives and ignores; onResume
     * registers the receiver with this filter each time.
     */
    public static IntentFilter makeBleCommunicatorInterFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE");
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS");
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE");
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED");
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_DEVICE_INFO_AVAILABLE");
        filter.addAction("com.tortavia.cling.util.ClingWeatherUtil.ACTION_WEATHER_IS_DOWNLOADED_FROM_SERVER");
        filter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL");
        filter.addAction("com.tortavia.cling.menu.device.DeviceConnectViewPagerV2Activity");
        filter.addAction("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND");
        return filter;
    }

    /**
     * Prompts for notification access when this package is not an enabled listener, and otherwise
     * toggles the listener component so the system rebinds it; any exception is logged and
     * swallowed.
     */
    public boolean checkNotificationEnabled() {
        try {
            boolean notificationListenerEnabled = isNotificationListenerEnabled(this);
            TagLog.debug(TAG, "dev IsNotificationListenerEnabled is " + notificationListenerEnabled);
            if (!notificationListenerEnabled) {
                showNotificationDialog();
            } else {
                toggleNotificationListenerService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isNotificationListenerEnabled(Context context) {
        // NotificationManagerCompat returns the set of package names with notification listener
        // access, and the check looks for the given context's package in it.
        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Records launch time and unit settings, starts the background services, sets the layout,
     * starts a one-minute countdown and the minute refresh timer, then binds views, wires them and
     * runs the startup prompts in that order.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        TagLog.trace(TAG);
        if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            showToast(2131825545);
            ClingApp.getInstance().closeAll();
        }
        DeviceState.getInstance().launchTime = DateUtils.getNowSeconds();
        ClingSharedPreferenceUtil preferences = ClingSharedPreferenceUtil.getInstance();
        DeviceState.getInstance().unitType = preferences.getUnitType();
        DeviceState.getInstance().timeFormatType = preferences.getTimeFormatType();
        ClingCommonUtil.initStorage(this);
        needsNetwork = true;
        bindRequested = true;
        startSystemBroadcastService();
        startLocationService();
        // The layout must be set before initViews, whose lookups search this content view.
        setContentView(2131492940);
        DeviceState.getInstance().getSharedHelper();
        (countDownTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onFinish() {
                TagLog.debug(MainCloudHealthActivity.TAG, "MainCloudHealthActivity countDownTimer onFinish");
                if (DeviceState.getInstance().communicatorService != null) {
                    TagLog.debug(MainCloudHealthActivity.TAG,
                            "MainCloudHealthActivity DeviceState.getInstance().mBleCommService.checkAlmanac()");
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {}
        }).start();
        (lastSyncTimer = new Timer()).schedule(new LastSyncRefreshTask(), 0L, 60000L);
        initViews();
        setupViews();
        checkStartupConditions();
        StartupHelper.check(this);
    }

    private void releaseResources() {
        if (lastSyncTimer != null) {
            lastSyncTimer.cancel();
            lastSyncTimer = null;
        }
    }

    /**
     * Clearing bleServiceStarted lets the next instance's onResume start the BLE service again
     * after this one stops it.
     */
    @Override
    public void onDestroy() {
        DeviceState.getInstance().bleServiceStarted = false;
        StopBleService();
        stopSystemBroadcastService();
        releaseResources();
        unbindBleService();
        super.onDestroy();
        CountDownTimer timer = countDownTimer;
        if (timer != null) {
            timer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
        // Flings that start inside the sport chart are not passed to the base handler, so swiping
        // the chart does not trigger the screen's own fling action.
        if (isTouchInView((int) event.getX(), (int) event.getY(), sportChartContainer)) {
            return false;
        }
        return super.onFling(event, event1, velocityX, velocityY);
    }

    @Override
    protected void onPause() {
        if (communicatorService != null) {
            UserProfile.AppConfig setting = DeviceState.getInstance().getSharedHelper().appConfig;
            if (setting != null && setting.streamingEnabled != 0) {
                TagLog.debug(TAG, "onpause stopStreamingMode() is in");
            }
        }
        BroadcastReceiver receiver = this.bleReceiver;
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when registration in onResume failed, so the call is
            // guarded.
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Refreshes the server data and starts either the pending upload chain or a trail list
     * request, asks for firmware info when it is missing or more than 300 seconds old, then makes
     * sure the BLE service runs and registers the receiver paired with onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestHomePage();
        showUserInfo();
        setLastSyncTime();
        requestClockfaces();
        // The trail list is requested only when nothing is waiting to upload; otherwise the
        // addtrail response requests it after the queue drains.
        boolean needUpload = uploadNextTrailRecord();
        TagLog.debug(TAG, "bNeedtoUpload is " + needUpload);
        if (!needUpload) {
            long yearStart = DateUtils.getYearStart(DateUtils.getNowSeconds());
            long now = DateUtils.getNowSeconds();
            requestTrails(trailPage, yearStart, now);
        }
        if (DeviceState.getInstance().updateInfo == null
                || DateUtils.getNowSeconds() - DeviceState.getInstance().updateInfo.time > 300L) {
            requestLatestFirmwareVersion();
        }
        try {
            // The flag lives in DeviceState, so the BLE service is started once per process even
            // across activity instances.
            if (!DeviceState.getInstance().bleServiceStarted) {
                StartBleService();
                DeviceState.getInstance().bleServiceStarted = true;
            }
            if (communicatorService == null) {
                communicatorService = DeviceState.getInstance().communicatorService;
            }
            bindBleService();
            if (VersionUtil.isAndroid13OrLater()) {
                // On Android 13 and later the receiver is registered with flag 4,
                // Context.RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach it; older
                // versions restrict senders with a permission instead.
                registerReceiver(bleReceiver, makeBleCommunicatorInterFilter(), 4);
            } else {
                registerReceiver(bleReceiver, makeBleCommunicatorInterFilter(), VersionUtil.RECEIVER_PERMISSION, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Timer task that hands the last-sync refresh to the UI thread every minute for as long as
     * lastSyncTimer is running.
     */
    private class LastSyncRefreshTask extends TimerTask {
        @Override
        public void run() {
            MainCloudHealthActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainCloudHealthActivity.this.setLastSyncTime();
                }
            });
        }
    }
}
