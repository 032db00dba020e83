package com.tortavia.clingsdk.bleservice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import app.data.DatabaseHelper;
import app.gps.db.TrackTotalDao;
import app.model2.MemberProfile;
import app.record.ActivityRecord;
import app.util.BleUuids;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.VersionUtil;
import app.widget.WidgetUpdater;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODYNEW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;

/**
 * Bound Android service that relays device callbacks to broadcasts and listeners. Almost all of
 * its state is static, so it is shared by every instance, and onCreate replaces the handlers,
 * binder and control reference each time it runs.
 */
public final class ClingCommunicatorService extends ClingBleService {
    private static final String TAG;


    private static String registeredDeviceId;


    private static DatabaseHelper dataDao;

    private static Runnable pendingTask;
    private static final String AUX_LOG_TAG;
    private static final String SLEEP_LOG_TAG;
    private static final int MSG_CLING_DAY_TOTAL_UPDATE = 1000;
    private static final int MSG_CLING_SCAN_DEVICE_FOUND = 1001;
    private static final int MSG_CLING_DEREGISTER = 1002;
    private static final int MSG_CLING_ACTIVITY_UPDATE_RT = 1003;
    private static final int MSG_CLING_STREAMING_PROGRESS = 1004;
    private static final int MSG_CLING_DAILY_INFO_AVAILABLE = 1005;
    private static final int MSG_CLING_MINUTE_DATA_COMMITED = 1008;
    private static final int MSG_CLING_NETWORK_MINUTE_DATAS_UPLOAD = 1009;
    private static final int MSG_CLING_NETWORK_DAY_TOTAL_DATA_UPLOAD = 1010;
    private static final int MSG_CLING_NETWORK_SPORTS_DATA_UPLOAD = 1011;
    private static final int MSG_CLING_SOS_MESSAGE_RECEIVED = 1012;
    private static final int MSG_CLING_CONNECTED_RT = 1013;
    private static final int MSG_CLING_FIND_PHONE_MESSAGE_RECEIVED = 1014;
    private static final int MSG_CLING_DISCONNECT_ALARM_MESSAGE_RECEIVED = 1015;
    private final static int MSG_CLING_PACE_RUNNING_MESSAGE_RECEIVED = 1016;
    private static final int MSG_CLING_LEAP_ALMANAC_DOWNLOADED = 1017;
    private static final int MSG_CLING_AURA_PILLREMIND_CONFIRMED = 1018;
    private static final int MSG_CLING_NOTIFY_WIDGET = 1019;
    private static final int MSG_CLING_TEMP_ALARM = 1020;
    private final static int MSG_CLING_DEVICE_INFO_AVAILABLE = 1021;
    private static final int MSG_CLING_DEVICE_UNBIND = 1006;
    private static final int MSG_CLING_SERVER_UNBIND_DEVICE_FAILED = 1007;

    private static float lastDistanceKm;
    private static long nextExpectedTimestamp;
    private static long lastEndTime;
    private static float lastDistance;
    private static float lastKcal;

    private static ClingNetWorkService networkService2 = null;

    private static ClingBleControl bleControl;


    private static Handler mainHandler2;
    private static Handler deregisterHandler;
    private static Handler handler;

    private long lastActionTime = 0;


    private static Handler delayHandler;

    private static boolean loadRequested;
    private static int bindDeviceRetries;
    private static boolean gogpsPending;
    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 upStreamHeader;
    private static Boolean cachedFlag;
    private static DeviceEventListener serviceListener;
    private static ActivityRecord activityRecord;
    private static double lastAltitude;
    private static int gpsPointCount;
    private static double lastLatitude2;
    private static double lastLongitude2;
    private static int trailSegmentCount;
    private static boolean trailRecordDisabled;
    private static long lastDisconnectTime;
    private static boolean deviceDataRequested;
    private static long lastReconnectTime;

    private Runnable reconnectRunnable;
    protected final BroadcastReceiver bleReceiver;
    private long lastTimestamp;
    public static boolean mbClingCommServiceStarted = false;
    /**
     * Callbacks for sync, binding, data and status events. serviceListener is null-checked before
     * each call in the code shown, so having no listener is allowed.
     */
    public static interface DeviceEventListener {
        public void onSyncStarted();
        public void onSyncFinished();

        public void onConnectionReady();

        public void onRegistered();

        public void onBindingChanged();

        public void onBindSucceeded();

        public void onDailyActivityUpdated();

        public void onAlarmUpdated();

        public void onMinuteData(MinuteData minuteData);

        public void onHeartRateStart();

        public void onDistanceUpdate(double distance);

        public void onDeviceInfo(
                PERIPHERAL_DEVICE_INFO_CONTEXT devInfoCtx);

        public void onProgress(int i);

        public void onStatusChanged(boolean synchronizing2, boolean isError);

        public void onStatusChanged2(boolean synchronizing2, boolean isError);
    }

    public class LocalBinder extends Binder {
        public ClingCommunicatorService getService() {
            return ClingCommunicatorService.this;
        }
    }

    public static interface RriDataListener {
        public void onRriData(PERIPHERAL_GOGPS_RRI_DATA rriData);
    }

    private class PendingTransfer {
        String name;
        String path;
        byte[] data;
        int offset;
        int length;
        ActivityRecord record;
    }

    public void jresUpdateGoGPSUpBodyListWithHeaderNEW(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader, PERIPHERAL_GOGPS_UP_STREAM_BODYNEW gogpsUpStreamBody[], int size, boolean bRetrieved) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeaderNEW size(%d) ", size);
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeaderNEW gogpsUpHeader calories is " + gogpsUpHeader.toString());
        // The header is applied before the position check, so it is taken even when the body batch
        // below is dropped.
        updateGogpsHeader(gogpsUpHeader, bRetrieved);


        PERIPHERAL_GOGPS_UP_STREAM_BODYNEW[] bodynewArray = gogpsUpStreamBody;
        // The test uses the stored last position, not this batch. Both coordinates within 0.01 of
        // zero, for example 0.004 and -0.007, cause an exit before any body entry, trail update or
        // semaphore post.
        if (Math.abs(lastLatitude2) < 0.01 && Math.abs(lastLongitude2) < 0.01) {
            // invalid position which we can do nothing
            LogUtil.logInfo(ClingCommunicatorService.TAG, "jresUpdateGoGPSUpBodyListWithHeaderNEW invalid position, exit");
            return;
        }
        // A size of zero, a null array, or an array shorter than size skips the entries and the
        // trail update, but the semaphore below is still posted. Size must not exceed the array
        // length, or indexing would overflow.
        if (size > 0 && bodynewArray != null && bodynewArray.length >= size) {
            for (int i = 0; i < size; ++i) {
                LogUtil.logInfo(ClingCommunicatorService.TAG, "jresUpdateGoGPSUpBodyListWithHeaderNEW %d: %s", i, bodynewArray[i].toString());
                updateGoGPSUpBodyEntryNewProtocol(bodynewArray[i]);
            }
            // The trail update takes its timestamp from the static upStreamHeader, so a header
            // must have been stored first.
            if (!trailRecordDisabled)
                updateGogpsTrailRecord(upStreamHeader.timestamp);
        }
        // This is reached on every path except the early return above, including empty batches.
        bleControl.cwsActivityUpdateSemaphorePost();

        return;
    }

    public void jresUpdateGoGPSUpBodyListWithHeaderSwim(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader, PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM gogpsUpStreamBody[], int size, boolean bRetrieved) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeader size(%d) ", size);
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeader gogpsUpHeader calories is " + gogpsUpHeader.calories);
        // The swim path has no position check, so entries are applied whatever the last position
        // was.
        reconnectIfIdle();
        updateGogpsHeader(gogpsUpHeader, bRetrieved);
        if (size > 0 && gogpsUpStreamBody != null && gogpsUpStreamBody.length >= size) {

            for (int i = 0; i < size; ++i) {
                updateGoGPSUpBodyEntrySwim(gogpsUpStreamBody[i]);
            }
            if (!trailRecordDisabled)
                updateGogpsTrailRecord(upStreamHeader.timestamp);
        }

        bleControl.cwsActivityUpdateSemaphorePost();

        return;
    }

    public void jresUpdateGoGPSUpData(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpStreamData) {
        LogUtil.logInfo(TAG, "ClingCommunicatorService gogpsUpStreamData.timestamp is " + gogpsUpStreamData.toString());

        //
        // Reset the past distance when this timestamp isn't consecutive to the previous one.
        //
        if (gogpsUpStreamData.timestamp + 1 != nextExpectedTimestamp) {
            // nextExpectedTimestamp changes only here, so the test really asks whether the
            // timestamp matches the one that last reset it. For example, timestamp 500 resets to 0
            // and stores 501. A second record at 500 gives 501 == 501 and keeps the carried
            // distance. A record at 501 gives 502 != 501 and resets again.
            lastDistanceKm = 0f;
            nextExpectedTimestamp = gogpsUpStreamData.timestamp + 1;
        }

        // This save must run before lastDistanceKm is overwritten, because it receives the
        // previous record's distance, not this one's.
        saveGogpsUpstreamData(gogpsUpStreamData, lastDistanceKm);


        //
        // Checkup is complete, record current distance as the past distance
        //
        lastDistanceKm = gogpsUpStreamData.distance_km;


        //
        // Store the latest trail info.
        //
        lastEndTime = gogpsUpStreamData.timestamp + gogpsUpStreamData.secondindex;
        // These fields keep only the latest record: end time is timestamp plus secondindex, so
        // 1000 + 37 gives 1037. Distance and kcal are copied as they arrive.
        lastDistance = gogpsUpStreamData.distance_km;
        lastKcal = gogpsUpStreamData.kcal;

        return;
    }

    public void jresUpdateGoGPSUpHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpHeader is " + gogpsUpHeader.toString());
        updateGogpsHeader(gogpsUpHeader, true);
    }

    public void jresUpdateGoGPSUpTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo) {
        LogUtil.logInfo(TAG, "got gps track info: " + trackInfo.toString());
        lastDisconnectTime = -1L;
        //
        // store this track info.
        //
        TrackTotalDao zoDao = TrackTotalDao.getInstance();
        zoDao.saveTrackInfo(trackInfo);
        // This reduces to "run, trail run, hiking or swim type, and workoutType 16". Any other
        // case stores plain totals. upStreamHeader must already be set, because it is dereferenced
        // here.
        if (((DisplayUtils.isRunType() || DisplayUtils.isTrailRunType() || DisplayUtils.isHikingType()) && upStreamHeader.workoutType == 16) || (DisplayUtils.isSwimType() && upStreamHeader.workoutType == 16)) {
            updatePeakSwimTrailRecord(trackInfo);
        } else {
            updateGogpsTrailRecord2(trackInfo.timestamp, trackInfo.totalTime, trackInfo.totalDistance, trackInfo.totalCal);
        }

        bleControl.cwsActivityUpdateSemaphorePost();

        return;
    }

    public void loadDeviceData() {
        // This flag is set even when nothing is reloaded below. deviceDataRequested is set only
        // when a reload actually starts.
        loadRequested = true;
        // Synchronizing on a null Boolean throws NullPointerException, so cachedFlag must be
        // assigned before either load method runs. A true value skips the load.
        synchronized (cachedFlag) {
            LogUtil.logInfo(TAG, "loadDeviceData: gps: " + cachedFlag);
            if (!cachedFlag) {
                LogUtil.logInfo(TAG, "loadDeviceData: file downloading: " + isDownloading());
                if (!isDownloading()) {
                    deviceDataRequested = true;
                    updateLastActionTime();
                    reloadDeviceData();
                }
            }
        }
    }

    public void loadDeviceInfo() {
        // Unlike loadDeviceData, this also returns quietly when bleControl is not yet created.
        if (bleControl != null && !isDownloading()) {
            synchronized (cachedFlag) {
                if (!cachedFlag) {
                    updateLastActionTime();
                    LogUtil.logInfo(TAG, "loading device info now");
                    bleControl
                            .cwsLoadDeviceInfo();
                }
            }
        }
    }






    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logInfo(TAG, "onBind() entered.");
        // This returns null when onCreate exited early on a failed initialize, because the binder
        // is assigned only after that check.
        return binder;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.enableTag(TAG);
        LogUtil.enableTag(ClingCommunicatorService.SLEEP_LOG_TAG);

        // On failure nothing below runs: no control reference, handlers, binder, retry task or
        // broadcast receiver are set up.
        if (!initialize()) {
            return;
        }

        bleControl = ClingBleControl
                .getInstance();

        dataDao = DatabaseHelper.getInstance();


        deregisterHandler = new Handler();

        binder = new ClingCommunicatorService.LocalBinder();

        mainHandler2 = new Handler() {
            public void handleMessage(Message packet) {
                super.handleMessage(packet);


                Context applicationContext = DisplayUtils.getAppContext();

                switch (packet.what) {
                    case MSG_CLING_DAY_TOTAL_UPDATE:
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE");
                        break;
                    case MSG_CLING_SCAN_DEVICE_FOUND:
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND");
                        break;
                    case MSG_CLING_DEREGISTER:
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER");
                        break;
                    case MSG_CLING_ACTIVITY_UPDATE_RT:
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_ACTIVITY_UPDATE_RT");
                        break;
                    case MSG_CLING_STREAMING_PROGRESS:
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS");
                        break;
                    case MSG_CLING_NETWORK_MINUTE_DATAS_UPLOAD:
                        if (networkService2 != null) {
                            networkService2.doMinuteDatasUpload();
                        }
                        break;
                    // Day-total upload only logs. Unlike the other upload cases, no network call
                    // is made.
                    case MSG_CLING_NETWORK_DAY_TOTAL_DATA_UPLOAD:
                        if (networkService2 != null) {
                            LogUtil.logInfo(TAG,
                                    "msg_CLING_NETWORK_DAY_TOTAL_DATA_UPLOAD");
                        }
                        break;
                    case MSG_CLING_NETWORK_SPORTS_DATA_UPLOAD:
                        if (networkService2 != null) {
                            LogUtil.logInfo(TAG,
                                    "msg_CLING_NETWORK_SPORTS_DATA_UPLOAD");
                            networkService2.doSportsDatasBubbleUpload();
                        }

                        break;
                    case MSG_CLING_DAILY_INFO_AVAILABLE:
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE");
                        break;
                    case MSG_CLING_MINUTE_DATA_COMMITED:
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED");
                        break;
                    case MSG_CLING_FIND_PHONE_MESSAGE_RECEIVED:
                        LogUtil.logInfo(TAG,
                                "msg_CLING_FIND_PHONE_MESSAGE_RECEIVED");
                        DisplayUtils.startAlarm(0);
                        break;
                    case MSG_CLING_DISCONNECT_ALARM_MESSAGE_RECEIVED:
                        LogUtil.logInfo(TAG,
                                "msg_CLING_DISCONNECT_ALARM_MESSAGE_RECEIVED");
                        // The disconnect alarm passes 60 * 1000 = 60000 to startAlarm, where
                        // find-phone passes 0, and it also broadcasts an alert.
                        DisplayUtils.startAlarm(60 * 1000);
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE");
                        break;
                    case MSG_CLING_TEMP_ALARM:
                        LogUtil.logInfo(TAG,
                                "msg_ACTION_CLING_TEMP_ALARM");
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_TEMP_ALARM");
                        break;
                    case MSG_CLING_SOS_MESSAGE_RECEIVED: {
                        LogUtil.logInfo(TAG, "msg_CLING_SOS_MESSAGE_RECEIVED");
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED");
                    }
                    break;
                    case MSG_CLING_CONNECTED_RT:
                        // A Handler created with no arguments binds to the current thread's
                        // looper, so the reconnect runs on this handler's thread 500 ms later.
                        new Handler().postDelayed(reconnectRunnable, 500);
                        break;

                    case MSG_CLING_LEAP_ALMANAC_DOWNLOADED:
                        LogUtil.logInfo(TAG,
                                "msg_ACTION_CLING_LEAP_ALMANAC_DOWNLOADED");
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED");
                        break;
                    case MSG_CLING_DEVICE_UNBIND:
                        sendActionBroadcast("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND");
                        break;
                    case MSG_CLING_SERVER_UNBIND_DEVICE_FAILED:
                        // This broadcast is sent only when an application context is available.
                        // The other cases do not check.
                        if (applicationContext != null) {
                            sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED");
                        }
                        break;
                    case MSG_CLING_PACE_RUNNING_MESSAGE_RECEIVED: {
                        LogUtil.logInfo(TAG, "msg_CLING_PACE_RUNNING_MESSAGE_RECEIVED");

                        Bundle data = packet.getData();

                        Intent i = new Intent(
                                "com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED");
                        // The whole message Bundle travels as one extra, so receivers must read
                        // "paceInfo" as a Bundle, not as separate fields.
                        i.putExtra("paceInfo", data);
                        sendBroadcast(i);
                    }
                    break;
                    case MSG_CLING_AURA_PILLREMIND_CONFIRMED: {
                        LogUtil.logInfo(TAG, "msg_ACTION_CLING_AURA_PILLREMIND_CONFIRMED");
                        Bundle data = packet.getData();
                        Intent i = new Intent(
                                "com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED");
                        i.putExtra("pillremindinfo", data);
                        // The message Bundle must carry a string list under "pillremindinfo". A
                        // missing list makes the for-each throw before the broadcast is sent.
                        for (String item : data.getStringArrayList("pillremindinfo")) {
                            LogUtil.logInfo(TAG, "before sendBroadcast pillremindinfo string is " + item.toString());
                        }

                        sendBroadcast(i);

                    }
                    break;
                    case MSG_CLING_DEVICE_INFO_AVAILABLE:
                        LogUtil.logInfo(TAG, "msg_ACTION_CLING_DEVICE_INFO_AVAILABLE");
                        sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_DEVICE_INFO_AVAILABLE");
                        break;
                    case MSG_CLING_NOTIFY_WIDGET:
                        WidgetUpdater.update(getApplicationContext());
                        break;
                }
            }
        };
        handler = new Handler();
        // Each run asks for binding and then counts one more attempt in bindDeviceRetries. The
        // count is incremented even if the request does not succeed.
        pendingTask = new Runnable() {
            public void run() {
                LogUtil.logDebug(ClingCommunicatorService.TAG,
                        "mRunnableDeviceBind run");
                requestDeviceBinding();
                bindDeviceRetries++;
            }
        };
        delayHandler = new Handler();
        // RECEIVER_NOT_EXPORTED exists only from API 33. Below that, the two-argument overload is
        // used.
        if (VersionUtil.isApi33OrAbove()) {
            // 使用 RECEIVER_NOT_EXPORTED 标志注册广播接收器
            registerReceiver(bleReceiver, createBroadcastFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, createBroadcastFilter());
        }


        LogUtil.logInfo(TAG, "onCreate() exited");

    }

    @Override
    public void onDestroy() {
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "onDestroy() entered.");

        stopAutoConnecting();
        stopDeviceLeScan();
        // State 2 tears the link down with a disconnect. Any other state only closes the GATT.
        if (getConnectionState2() == 2) {
            disconnectBleDevice();
        } else {
            closeGatt2();
        }


        // The receiver is unregistered last. Queued handler messages and runnables are not removed
        // here.
        unregisterReceiver(bleReceiver);
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        int ret1 = super.onStartCommand(paramIntent, paramInt1, paramInt2);
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "onStartCommand() entered");
        // The flag is set before the connected check, so it is true even when no connect attempt
        // follows.
        mbClingCommServiceStarted = true;
        // When already connected, the stored bind name is not reloaded and no new connection is
        // attempted.
        if (isBleConnected())
            return ret1;
        registeredDeviceId = ClingSharedPreferenceUtil
                .getInstance().getBindName();
        if (registeredDeviceId != null) {
            LogUtil.logInfo(
                    ClingCommunicatorService.TAG,
                    "registeredDeviceID=" + registeredDeviceId);
            // pendingId is the user name and the device id joined by one space.
            BleUuids.getInstance().pendingId = String.format("%s %s", DisplayUtils.getUserName(), registeredDeviceId);
        }
        // A connect attempt is made only for a bound account, even when a device id was found
        // above.
        if (ClingSharedPreferenceUtil.getInstance()
                .isAccountBound()) {
            getBluetoothAddress();
            tryToConnectDevice();
        }
        return ret1;
    }

    public void performRegisteration() {
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "performRegisteration() entered.");
        PERIPHERAL_STREAMING_DATA _stParam = new PERIPHERAL_STREAMING_DATA();

        //
        // nothing to do until the bleControl has been created
        //

        if (bleControl == null) {
            return;
        }

        // The SDK user id is synced before it is read back, so the check below sees the current
        // account.
        syncSdkUserId();

        int iAccountId = BleUuids.getInstance().getUserId();
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "account_id : " + iAccountId);
        if (null != bleControl) {
            LogUtil.logInfo(
                    ClingCommunicatorService.TAG,
                    "performRegisteration: Code_Key is: %s",
                    bleControl.cwsGetAuthTokenCodeKey());
        }
        // There is no binding work without a positive account id.
        if (iAccountId <= 0) {
            return;
        }

        int iPeriBindingState = bleControl.cwsGetBindingState();
        // The bond id is cast to int, so a value outside int range is truncated before the
        // comparisons below.
        int iBondID = (int) bleControl.cwsGetBondAccountUserID();
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "performRegistration: 80, peribindingstate=" + iPeriBindingState
                        + ", dev_user_id=" + iBondID
                        + ", current user id account=" + iAccountId);

        PERIPHERAL_DEVICE_INFO_CONTEXT devInfoCtx = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        bleControl.cwsGetDeviceInfo(devInfoCtx);
        // The device's clingId is adopted only when binding is enabled, no id is stored yet, and
        // the device reports one.
        if (DisplayUtils.bindingEnabled && TextUtils.isEmpty(registeredDeviceId) && !TextUtils.isEmpty(devInfoCtx.clingId) ) {
            setRegisteredDeviceID(devInfoCtx.clingId);
        }

        // States 0 and 1 are exempt. For other states the link is dropped, but the state handling
        // below still runs.
        if (devInfoCtx.clingId == null && iPeriBindingState != 0 && iPeriBindingState != 1) {
            LogUtil.logInfo(TAG, "performRegisteration: GetDeviceInfo clingid is null");

            disconnectBleDevice();
        }

        // Only states 3, 4 and 5 are acted on. Any other state falls through to the exit log.
        if (iPeriBindingState == 5) {
            LogUtil.logInfo(ClingCommunicatorService.TAG,
                    "performRegistration: 100, PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED");
            //
            // PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED = 5,

            if (DisplayUtils.isFirmwareBugged() && (devInfoCtx.softwareVersion.compareTo("1.298") == 0 ||
                    devInfoCtx.softwareVersion.compareTo("1.299") == 0)) {
                if (serviceListener != null) {
                    serviceListener.onSyncFinished();
                }
                return;
            } else if (!DisplayUtils.isUseUserIdBinding()) {
                bleControl.cwsStartBinding(_stParam);
            } else {
                bleControl.cwsStartBindingWithUserId(iAccountId);
            }
        } else if (iPeriBindingState == 4) {
            LogUtil.logInfo(ClingCommunicatorService.TAG,
                    "performRegistration: 200, PERIPHERAL_BINDING_STATE_AUTHORIZING");
        } else if (iPeriBindingState == 3) {
            LogUtil.logInfo(ClingCommunicatorService.TAG,
                    "performRegistration: 300, PERIPHERAL_BINDING_STATE_AUTHORIZED");
            // Authorized by the device, but no device is registered locally. The device is
            // deregistered only when the sensor is ready and the profile status is positive.
            if (!hasRegisteredDevice()) {
                if (BleUuids.getInstance().sensorReady) {
                    MemberProfile sharedObject = BleUuids.getInstance()
                            .getSharedHelper();
                    if (sharedObject != null && sharedObject.status > 0) {
                        LogUtil.logInfo(
                                TAG,
                                "This device doesn't belong to this account or has been previously deregistered, let's deregister this one more time!");
                        deRegister();
                        LogUtil.logInfo(TAG,
                                "after deregister, mstrTriedToConnectDeviceName = " + ClingBleService.deviceName);

                        if (serviceListener != null) {
                            serviceListener.onConnectionReady();
                        }
                    }
                }

            } else {
                // Need compare user id
                if (iBondID == iAccountId) {
                    if(serviceListener != null){
                        serviceListener.onRegistered();
                    }
                } else if (iBondID != Integer.MAX_VALUE) {

                    LogUtil.logInfo(ClingCommunicatorService.TAG,
                            "performRegistration: 400");

                    if (iBondID == -1) {
                        // the account code has never been bonded, we can
                        // safely bond without deregister process
                        LogUtil.logInfo(ClingCommunicatorService.TAG,
                                "performRegistration: 430, start binding");
                        if (DisplayUtils.isUseUserIdBinding()) {
                            bleControl.cwsStartBindingWithUserId(iAccountId);
                        } else {
                            bleControl.cwsStartBinding(_stParam);
                        }
                    } else {
                        LogUtil.logInfo(ClingCommunicatorService.TAG,
                                "performRegistration: 470, unbind peripheral");
                        // When another account holds the bond, the device is unbound here and
                        // binding is left for a later pass.
                        bleControl.cwsUnbindPeripheral();
                    }

                    LogUtil.logInfo(ClingCommunicatorService.TAG,
                            "performRegistration: 500");

                    LogUtil.logInfo(ClingCommunicatorService.TAG,
                            "performRegistration: 550");
                    return;
                } else {
                    if (!DisplayUtils.isUseUserIdBinding()) {
                        bleControl.cwsStartBinding(_stParam);
                    } else {
                        bleControl.cwsStartBindingWithUserId(iAccountId);
                    }
                }
            }
        }

        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "performRegistration: 600, exit");
        return;
    }

    public void reqStreamRRIParamDirectly() {
        if (null != bleControl)
            bleControl.cwsReqStreamRRIParam();
    }

    public void resetBle() {
        // Minute data is committed first, while the registered id and connection are still in
        // place. Clearing them and disconnecting follows.
        commitAllMinData(3);
        stopAutoConnecting();
        setRegisteredDeviceID(null);
        stopLeScanDevice();
        setmRegDeviceInfo(null);
        disconnectBleDevice();
    }

    public void sendAccDataConfigDirectly() {
        if (null != bleControl)
            bleControl.cwsSendAccDataConfig();
    }

    public void sendAirInfoDirectly() {
        if (null != bleControl)
            bleControl.cwsSendAirData();
    }

    public void sendArrowDirectly() {
        if (null != bleControl)
            bleControl.cwsSendArrowData();
	}

}
