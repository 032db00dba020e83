package com.tortavia.clingsdk.bleservice;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceCodeCrypto;
import app.util.DeviceState;
import app.util.DeviceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.LostDeviceTable;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import app.callback.FileDownloadCallback;
import app.callback.GpsProgressListener;
import app.db.DatabaseHelper;
import app.gps.db.GpsDataDao;
import app.model2.CallNotice;
import app.model2.LostDeviceInfo;
import app.model2.LostItem;
import app.model2.MemberProfile;
import app.model2.NotificationConfig;
import app.model2.WeightedValue;
import app.net.ClingApi;
import app.net.NetworkCallback;
import app.notice.MessageBroadcaster;

public final class ClingCommunicatorService extends ClingBleService {
    private static final String TAG;
    private static String registeredDeviceId;
    private static DatabaseHelper dataDao;
    private static Runnable delayedTask;
    private static ClingApi deviceManager;
    private static ArrayList foundDeviceList;
    private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
    private static int incomingCallCount;
    private static int missedCallCount;
    private static boolean registered;
    private static ClingBleControl bleControl;
    private static Handler mainHandler;
    private static Handler backgroundHandler;
    private static boolean gattReady;
    private static int streamPacketCount;
    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gpsStreamHeader;
    private static Boolean cachedFlag;
    private static long algoTimestamp;
    private static DeviceEventListener serviceListener;
    private static AccDataListener accDataListener;
    private static RriDataListener rriDataListener;
    private static StreamRriListener streamRriListener;
    private static boolean streamActive;
    private static FileDownloadCallback fileDownloadCallback;
    private static double gpsDistance;
    private static int gpsPointCount;
    static Boolean gpsSessionActive;
    private static double gpsSpeed;
    private static int gpsStepCount;
    private static long lastStreamTime;
    private static int streamIndex;
    private static boolean headerReceived;
    private static long lastHeaderTime;
    private static boolean dataLoading;
    private static int retryCount;
    private static long lastRetryTime;
    private static GpsProgressListener gpsProgressListener;
    private int connectAttempts = 0;
    private NotificationConfig notificationConfig = null;
    private long lastSyncTime = 0L;
    final int timeSyncMessage;
    final int ephemerisMessage;
    final int deviceStatusMessage;
    final int profileMessage;
    final int bindingMessage;
    private final int connectTimeoutMs;
    private Runnable reconnectRunnable;
    private Runnable timeoutRunnable;
    private Thread workerThread;
    private NetworkCallback networkCallback;
    private boolean waitingForData;
    private long lastLostCheckTime;
    private long lastScanTime;

    // Interface definition for callbacks on device and sync events
    public interface DeviceEventListener {
        public void onDeviceConnected();
        public void onDeviceDisconnected();
        public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT device);
        public void onDataSyncStarted();
        public void onSyncStateChanged(boolean day, boolean night);
        public void onSyncStatus(int syncStatus);
        public void onDataSyncFinished();
        public void onMinuteData(MinuteData minuteData);
        public void onConnectionStateChanged(boolean simple2R, boolean C2R);
        public void onDeviceBound();
        public void onDeviceUnbound();
        public void onRegistrationFailed();
        public void onProgress(double initialValue);
        public void onFirmwareUpdateStarted();
        public void onFirmwareUpdateFinished();
    }

    private class FileTransferTask {
        String fileName;
        String filePath;
        byte[] content;
        int offset;
        int length;
        FileDownloadCallback callback;
    }

    private void refreshLostDevices() {
        LogUtil.enableTag(TAG);
        if (DisplayUtils.isLostDeviceListEnabled()) {
            LogUtil.logInfo(TAG, "enter in get all losted devices list");
            deviceManager.requestLostDevicesList(networkCallback);
        }
    }

    private String buildAuthToken(PERIPHERAL_ACCOUNT_BINDING_DATA data, int index) {
        return data != null ? DeviceCodeCrypto.encodeToken(bleControl.cwsGetAuthTokenCodeKey(), data.token, index) : "EXAMPLETOKEN,EXAMPLESDK";
    }

    /**
     * Returns 0 for a null or empty list.
     */
    private long maxMinuteTimestamp(ArrayList minuteDataList) {
        long maxVal = 0;
        MinuteData minuteData;
        if (minuteDataList != null && minuteDataList.size() > 0) {
            for (Object listItem : minuteDataList) {
                minuteData = (MinuteData) listItem;
                if (maxVal < minuteData.minuteTimestamp) {
                    maxVal = minuteData.minuteTimestamp;
                }
            }
        }
        return maxVal;
    }

    /**
     * Returns the current time for a null or empty list. The result is never later than now, so a
     * list holding only future timestamps also yields now.
     */
    private long minMinuteTimestamp(ArrayList minuteDataList) {
        long minVal = DateUtils.getNowSeconds();
        MinuteData minuteData;
        if (minuteDataList != null && minuteDataList.size() > 0) {
            for (Object listItem : minuteDataList) {
                minuteData = (MinuteData) listItem;
                if (minVal > minuteData.minuteTimestamp) {
                    minVal = minuteData.minuteTimestamp;
                }
            }
        }
        return minVal;
    }

    /**
     * Turns one streaming record into minute entries. Returns null when the record is stamped too
     * early, when fRealTime is set, or when nMins2ndData is 0 or less. Otherwise it returns
     * exactly nMins2ndData entries. psd is changed in place: sleepSeconds is overwritten and epoch
     * moves forward 60 s per entry, so with nMins2ndData = 3 the caller's psd.epoch ends 180 s
     * later.
     */
    private ArrayList processStreamingData(PERIPHERAL_STREAMING_DATA psd, boolean fRealTime, int nMins2ndData) {
        // Cleared before the epoch check, so a rejected record still ends the loading state.
        dataLoading = false;

        // ignore data stamped before 2014-01-01 (epoch 1388505600)
        if (psd.epoch < 1388505600L) {
            return null;
        }

        // Cleared only after the epoch check, so a rejected record keeps this instance waiting.
        this.waitingForData = false;

        // sleep states 2, 3 and 4 count the whole minute as sleep
        if (psd.sleepState != 2 && psd.sleepState != 3 && psd.sleepState != 4) {
            // Written before the listeners below run, so they see 0 or 60 and not the device's raw
            // value.
            psd.sleepSeconds = 0;
        } else {
            psd.sleepSeconds = 60;
        }

        notifyAccData(psd);
        notifyRriData(psd);
        prepareStreamingData(psd);

        ArrayList vMinDataArray = null;
        // The real-time path builds no minute entries and returns null. Only the message is
        // posted.
        if (fRealTime) {
            sendMessage(1003);
        } else if (nMins2ndData > 0) {
            // time format: unix-formated seconds (since 1970)
            ArrayList listCache = DeviceState.getInstance().getListCache();
            vMinDataArray = new ArrayList();

            final ClingSharedPreferenceUtil sharedPrefUtil = ClingSharedPreferenceUtil.getInstance();
            MinuteData md;
            boolean hasOxygen = false;
            boolean isOlder = true;
            long tsMin;

            int i;
            for (i = 0; i < nMins2ndData; i++) {
                md = new MinuteData(psd);
                LogUtil.logInfo(TAG, "getMinuteDataList is " + md.toString());

                vMinDataArray.add(md);

                // update minute data cache array
                tsMin = md.minuteTimestamp;
                // The shared cache gains one timestamp per minute built here, and nothing is
                // removed.
                listCache.add(tsMin);

                // we decide which sweat data to use
                if (md.lacticAcid > 0.0) {
                    hasOxygen = true;
                    isOlder = false;
                }
                if (md.sweatSugar > 0.0) {
                    hasOxygen = true;
                    isOlder = true;
                }

                // Only the first minute's timestamp is offered to the upload-time setters.
                if (i == 0) {
                    sharedPrefUtil.setLastUploadSportTimeIfValid(md.minuteTimestamp);
                    sharedPrefUtil.setLastUploadDayTimeIfValid(md.minuteTimestamp);
                }
                // The epoch is advanced after the MinuteData is built, so the next loop pass works
                // on the following minute.
                psd.epoch += 60L;  /** advance to the next minute **/

                DeviceEventListener listener = serviceListener;
                if (listener != null) {
                    listener.onMinuteData(md);
                }
            }

            if (hasOxygen) {
                sharedPrefUtil.setHelaSweatLactic(isOlder);
            }
            // get(0) cannot fail here, because this branch runs only when nMins2ndData > 0, which
            // adds at least one entry.
            LogUtil.logInfo(TAG, "new min(" + vMinDataArray.size() + "): " + ((MinuteData) vMinDataArray.get(0)).toTsvLine());

        } else {
            LogUtil.logInfo(TAG, "jresActivityUpdated() getMinuteDataList entries: " + nMins2ndData);
        }

        return vMinDataArray;
    }

    private boolean hasRegisteredDevice() {
        // A cached id counts only if it is non-null, is not the text "null" in any case, and is
        // longer than 3 characters. Otherwise a bound account is enough. Its bind name is then
        // cached into the static field and true is returned whatever that name holds.
        if (registeredDeviceId != null && !registeredDeviceId.equalsIgnoreCase("null") && registeredDeviceId.length() > 3) {
            LogUtil.logInfo(TAG, "registeredDeviceID=" + registeredDeviceId);
            return true;
        } else if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            registeredDeviceId = ClingSharedPreferenceUtil.getInstance().getBindName();
            return true;
        }
        return false;
    }

    private boolean isAccountDataComplete(PERIPHERAL_ACCOUNT_BINDING_DATA ad) {

        // deviceID, token and version must all be non-null and non-empty.
        return ad != null && ad.deviceID != null && ad.deviceID.length() > 0
                && ad.token != null && ad.token.length() > 0
                && ad.version != null && ad.version.length() > 0;
    }

    /**
     * Synchronized on this instance, while the call counters it changes are static.
     */
    private synchronized void handleSmartNoticeIntent(Context context, Intent intent) {
        LogUtil.logInfo(TAG, "onReceive is in");
        String incomingIntentAction = intent.getAction();
        if (bleControl == null) {
            return;
        }

        NotificationConfig config = notificationConfig;
        if (config == null) {
            // The instance config takes priority. The shared profile's config is used only when
            // none was set.
            config = DeviceState.getInstance().getSharedHelper().notificationConfig;
        }
        LogUtil.logInfo(TAG, "device cfg(smart notice): incoming=%d, sms=%d, missed=%d", config.incomingCall, config.social, config.missedCall);

        if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got SMS");
            if (bleControl != null && !isFirmwareDownloading() && config.social != 0) {
                CallNotice ccsm = MessageBroadcaster.parseCallNotice(intent);

                // Content is sent only for type 4 notices with a title. Every other SMS case falls
                // back to the plain notification.
                if (DisplayUtils.isSmartNoticeDetailed() && ccsm != null && ccsm.type == 4 && ccsm.title != null) {
                    try {
                        LogUtil.logInfo(TAG, "ccsm.mstrNameOrPhoneNo length is " + ccsm.title.getBytes("UTF-8").length);

                        // Titles longer than 25 UTF-8 bytes are cut only on the name-limited
                        // models. Other models get the full title.
                        if ((DisplayUtils.isNameLimitedA() || DisplayUtils.isNameLimitedB() ||
                                DisplayUtils.isNameLimitedC() || DisplayUtils.isNameLimitedD())
                                && ccsm.title.getBytes("UTF-8").length > 25) {
                            LogUtil.logInfo(TAG, "limit length is in");
                            ccsm.title = DisplayUtils.truncateUtf8(ccsm.title, 25);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LogUtil.logInfo(TAG, "ccsm.mstrNameOrPhoneNo is " + ccsm.title);

                    bleControl.cwsTrySmartNotificationWithContent(true, 0, 4, 1, ccsm.title, ccsm.text);
                    DeviceState.getInstance().setCurrentSession(null);
                    LogUtil.logInfo(TAG, "set SNS notification with content");
                } else {
                    bleControl.cwsTrySmartNotification(true, 0, 4, 1);
                    LogUtil.logInfo(TAG, "set SNS notification");
                }
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got INCOMING_CALL");
            // Unlike SMS, an incoming call also requires a live BLE connection.
            if (bleControl != null && !isFirmwareDownloading() && isBleConnected() && config.incomingCall != 0) {
                // The counter is raised before sending, so the first call goes out with count 1.
                incomingCallCount++;

                if (DisplayUtils.isSmartNoticeDetailed()) {
                    CallNotice ccsm = MessageBroadcaster.parseCallNotice(intent);
                    if (ccsm != null && ccsm.type == 1 && ccsm.title != null) {

                        bleControl.cwsTrySmartNotificationWithContent(true, 0, 1, incomingCallCount, ccsm.title, ccsm.text);
                        DeviceState.getInstance().setCurrentSession(null);
                        DisplayUtils.showBandNotice(3, "incoming call");
                        LogUtil.logInfo(TAG, "set incoming call notification(band): " + ccsm.title);
                    }
                } else {
                    bleControl.cwsTrySmartNotification(true, 0, 1, incomingCallCount);
                    LogUtil.logInfo(TAG, "set incoming call notification");
                }
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got incoming call offhook");
            if (bleControl != null && !isFirmwareDownloading() && config.incomingCall != 0) {
                // A delete is sent only if a call was pending. For example, 1 becomes 0 and the
                // delete is sent, while 0 becomes -1, is reset to 0, and nothing is sent.
                incomingCallCount--;
                if (incomingCallCount < 0) incomingCallCount = 0;
                else {
                    LogUtil.logInfo(TAG, "sdk deleting incoming call...");
                    bleControl.cwsTrySmartNotification(true, 1, 1, 0);
                }
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got MISSED_CALL");
            if (bleControl != null && !isFirmwareDownloading()) {
                if (config.incomingCall != 0) {
                    // Unlike off-hook, the delete is sent even when the counter was already 0.
                    incomingCallCount--;
                    if (incomingCallCount < 0) incomingCallCount = 0;

                    bleControl.cwsTrySmartNotification(true, 1, 1, 0);
                    LogUtil.logInfo(TAG, "delete incoming call notification");
                }

                if (config.missedCall != 0) {
                    missedCallCount++;

                    if (DisplayUtils.isSmartNoticeDetailed()) {
                        CallNotice ccsm = MessageBroadcaster.parseCallNotice(intent);
                        if (ccsm != null && ccsm.type == 2 && ccsm.title != null) {
                            bleControl.cwsTrySmartNotificationWithContent(true, 0, 2, missedCallCount, ccsm.title, ccsm.text);
                            LogUtil.logInfo(TAG, "set missed call notification(band): " + ccsm.title);
                            DeviceState.getInstance().setCurrentSession(null);
                        }
                    } else {
                        bleControl.cwsTrySmartNotification(true, 0, 2, missedCallCount);
                        LogUtil.logInfo(TAG, "set missed call notification");
                    }
                }
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got Voice mail");
            if (bleControl != null) {
                isFirmwareDownloading();
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got ID_SYSTEM_CALENDAR");
            if (bleControl != null) {
                isFirmwareDownloading();
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got ID_SYSTEM_EMAIL");
            if (bleControl != null) {
                isFirmwareDownloading();
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got ID_SYSTEM_NEWS");
            if (bleControl != null) {
                isFirmwareDownloading();
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got ID_SYSTEM_FITNESS_HEALTH");
            if (bleControl != null) {
                isFirmwareDownloading();
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got ID_SYSTEM_FINANCE");
            if (bleControl != null) {
                isFirmwareDownloading();
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got ID_SYSTEM_LOCATION");
            if (bleControl != null) {
                isFirmwareDownloading();
            }
        } else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got ID_SYSTEM_ENTERTAINMENT");
            if (bleControl != null) {
                isFirmwareDownloading();
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(incomingIntentAction)) {
            // A missing state extra defaults to STATE_OFF, which takes the teardown path below.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (BluetoothAdapter.STATE_ON == bluetoothState) {
                DeviceState.getInstance().initialized = true;
                loadBondedDevices();
                final boolean hasRegistered = ClingSharedPreferenceUtil.getInstance().isAccountBound();
                // With no bound account and no known device name there is nothing to reconnect to,
                // so a scan is started instead.
                if (!hasRegistered && (ClingBleService.deviceName == null || ClingBleService.deviceName.length() <= 0)) {
                    startLeScanDeviceCheck();
                    return;
                } else {
                    LogUtil.logInfo(TAG, "startReconnectingThread 4");
                    startReconnecting();
                }
                LogUtil.logInfo(TAG, "bluetooth adapter turned on, adapter %d", ClingBleService.bluetoothAdapter.getState());
                return;
            }

            // Connection flags are reset on teardown so a later STATE_ON starts again from an
            // undiscovered, unsubscribed state.
            if (BluetoothAdapter.STATE_OFF == bluetoothState) {
                LogUtil.logInfo(TAG, "bluetooth adapter turned off");
                DeviceState.getInstance().initialized = false;
                stopAutoConnecting();
                stopLeScanDevice();
                this.disconnectBleDevice();
                ClingBleService.servicesDiscovered = false;
                ClingBleService.notificationsEnabled = false;
                ClingBleService.bleOnly = false;
                // writeOnlyMode is cleared before the restart is posted, so the adapter is
                // re-enabled at most once per time that mode is set.
                if (ClingBleService.writeOnlyMode && null != ClingBleService.bluetoothAdapter) {
                    ClingBleService.writeOnlyMode = false;

                    // turn the adapter back on shortly after it went off
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ClingBleService.bluetoothAdapter.enable();
                        }
                    }, 500L);
                }
            }
        } else if ("com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND".equals(incomingIntentAction)) {
            // when the app returns to the foreground, start a sync if the last one is older than a minute
            LogUtil.logInfo(TAG, "got ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND");
            if (isBleConnected() && bleControl != null) {
                updateTimeZone();
                // lastSyncTime starts at 0L, so without a recorded sync the first return to the
                // foreground always syncs.
                long lastActionInSeconds = lastSyncTime;
                LogUtil.logInfo(TAG, "time ellapsed from last sync: " + (DateUtils.getNowSeconds() - lastActionInSeconds));
                if (DateUtils.getNowSeconds() - lastActionInSeconds > 60L) {
                    this.loadDeviceData();
                }
            }
        } else if ("com.tortavia.cling.clingsdk.util.ClingConst.ACTION_NOTIFICATION_RING_TONE_END".equals(incomingIntentAction)) {

        }
    }

    /**
     * The deviceInfo parameter shadows the static deviceInfo field inside this method.
     */
    private void handleLostDeviceFound(String deviceName, String id, LostDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            String info = DisplayUtils.readStringPref(deviceInfo.deviceName);
            syncSdkUserId();
            // A match needs the stored preference for this lost entry to equal either the scanned
            // name or the id.
            if (info != null && ((deviceName != null && deviceName.equals(info)) || (id !=
                    null && id.equals(info)))) {
                LostItem lostDevice = new LostItem();
                lostDevice.lostId = deviceInfo.lostId;
                lostDevice.longitude = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
                lostDevice.latitude = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
                lostDevice.address = ClingSharedPreferenceUtil.getInstance().getLastAddress();
                lostDevice.userId = DeviceState.getInstance().getUserId();
                LostDeviceTable lostTable = LostDeviceTable.getInstance();
                LogUtil.logInfo(TAG, "lostDeviceName: remove the lostDevice is " + deviceInfo);
                // The local entry is removed before the found report is sent, whatever the network
                // result turns out to be.
                lostTable.removeLostDeviceById(deviceInfo.lostId);
                deviceManager.reportFoundDevice(lostDevice, networkCallback);
            }
        }
    }

    private void saveGogpsUpstreamData(PERIPHERAL_GOGPS_UPSTREAMDATA usdata, float avgS) {
        GpsDataDao.getInstance().saveUpstreamData(DatabaseHelper.getInstance().getWritableDatabase(), usdata, avgS);
    }

    /**
     * Returns true only while firmware is downloading on the special build with a known software
     * version. Then either the gate holds and the version is at least "1.194" or below "1.0", or
     * any listed model flag is set. "1.193" under the gate alone yields false.
     */
    @Override
    protected boolean isWriteOnlyMode() {
        boolean modeValue = false;

        if (isFirmwareDownloading() && DeviceUtil.isSpecialBuild()
                && deviceInfo != null && !TextUtils.isEmpty(deviceInfo.softwareVersion)) {
            if (DisplayUtils.isFirmwareGate()) {
                if (DisplayUtils.compareVersion(deviceInfo.softwareVersion, "1.194") >= 0
                        || DisplayUtils.compareVersion(deviceInfo.softwareVersion, "1.0") < 0) {
                    modeValue = true;
                }
            }

            if (DisplayUtils.isFeatureA() || DisplayUtils.isFeatureB() || DisplayUtils.isFeatureC()
                    || DisplayUtils.isFeatureD() || DisplayUtils.isFeatureE() || DisplayUtils.isFeatureF()
                    || DisplayUtils.isNameLimitedA() || DisplayUtils.isNameLimitedB()
                    || DisplayUtils.isNameLimitedC() || DisplayUtils.isNameLimitedD()) {
                modeValue = true;
            }
        }

        return modeValue;
    }

    /**
     * Does nothing when dataDao is null or the list is null or empty. Entries are added to the
     * in-memory list under its lock, and the database write happens outside that lock.
     */
    void appendMinuteDataList(ArrayList value) {
        if (dataDao != null) {
            if (value != null && value.size() > 0) {
                if (foundDeviceList == null) {
                    foundDeviceList = new ArrayList();
                }

                synchronized (foundDeviceList) {
                    foundDeviceList.addAll(value);
                }
                dataDao.saveMinuteData(value);
            }
        }
    }

    void prepareStreamingData(PERIPHERAL_STREAMING_DATA sd) {


    }

    @Override
    void onGattReady() {
        // The discovery and notification flags are cleared here so that they are set again only by
        // later steps for this connection.
        gattReady = true;
        ClingBleService.bleOnly = false;
        ClingBleService.notificationsEnabled = false;
        ClingBleService.servicesDiscovered = false;
        DeviceEventListener listener = serviceListener;
        if (listener != null) {
            listener.onDeviceConnected();
        }

        FileDownloadCallback callback = fileDownloadCallback;
        if (callback != null) {
            callback.onConnected();
        }
    }

    @Override
    void onConnectionError(int statusCode) {
        // Only these two status codes produce a broadcast. Any other code is ignored.
        if (statusCode == 257) {
            sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS");
        } else if (statusCode == 22) {
            sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE");
        }
    }

    @Override
    void onDisconnectCleanup() {
        LogUtil.logInfo(TAG, "onBleDisconnected: entered");
        // Base cleanup runs first. The state below is reset before listeners are told, so their
        // callbacks see a disconnected state.
        super.onDisconnectCleanup();
        /** Reset certain data for a clean start **/
        cachedFlag = Boolean.FALSE;
        ClingBleService.bleOnly = false;
        ClingBleService.notificationsEnabled = false;
        ClingBleService.servicesDiscovered = false;
        registered = false;
        setmRegDeviceInfo(null);
        DeviceState.getInstance().resultCode = 0;
        ClingBleService.lastDiscoveryTime = 0L;
        LogUtil.logInfo(TAG, "onBleDisconnected: stop jni.");
        stopClingSDK();
        // Pending minute data is committed after the SDK is stopped and before listeners are
        // notified.
        commitAllMinData(3);
        if (serviceListener != null) {
            LogUtil.logInfo(TAG, "onBleDisconnected: callback SDK onDeviceDisconnected enter.");
            serviceListener.onDeviceDisconnected();
            LogUtil.logInfo(TAG, "onBleDisconnected: callback SDK onDeviceDisconnected exit.");
        }

        FileDownloadCallback callback = fileDownloadCallback;
        if (callback != null) {
            callback.onDisconnected();
        }
        LogUtil.logInfo(TAG, "onBleDisconnected: exit");
    }

    @Override
    protected void onConnectionPriorityChanged() {
    }

    @Override
    void onCharacteristicReady() {
        LogUtil.logInfo(TAG, "start cling sdk now.");
        // The SDK is started before the peripheral handshake that follows.
        startClingSDK();
        connectToPeripheral();
    }

    @Override
    protected void onMtuChange(int MTU) {
        ClingBleControl control = bleControl;
        if (control != null) {
            control.cwsSetMtuSize(MTU);
        }
    }

    void reconnectIfIdle() {
        if (!isHighPriority()) {
            requestHighPriority();
        }
    }

    @Override
    protected void onConnectRequested() {
        sendMessage(1001);
    }

    @Override
    void onDisconnectRequested() {
        stopClingSDK();
    }

    void sendTimeSync() {
        // The day start is stored before the sync message is posted, so the handler sees today's
        // value.
        DisplayUtils.saveDayStart(DateUtils.getTodayBeginSeconds());
        sendMessage(1009);
    }

    void requestDeviceStatus() {
        sendMessage(1011);
    }

    @Override
    protected void onPeriodicCheck() {

        synchronized (cachedFlag) {
            // The flag expires 120 s after algoTimestamp. For example, with algoTimestamp = 1000,
            // it is cleared on the first check after 1120.
            if (cachedFlag && DateUtils.getNowSeconds() - algoTimestamp > 120L) {
                cachedFlag = Boolean.FALSE;
            }
        }
    }

    @Override
    protected void onPeriodicUpdate() {
        long nowInSeconds = DateUtils.getNowSeconds();
        if (DisplayUtils.isLostDeviceListEnabled()) {
            // Both timers start at 0, so the first update with the feature on refreshes and scans
            // at once. After that the list refreshes at most every 180 s, and only when
            // deviceManager exists.
            if (deviceManager != null && nowInSeconds - lastLostCheckTime > 180L) {
                refreshLostDevices();
                lastLostCheckTime = nowInSeconds;
            }

            // A 60000 ms scan is started at most once per 240 s, so at most 60 s of each window is
            // spent scanning.
            if (nowInSeconds - lastScanTime > 240L) {
                this.scanLeDevice(60000L, true);
                lastScanTime = nowInSeconds;
            }
        }
    }

    void updatePaceStride() {
        LogUtil.logInfo(TAG, "AUTOSTRIDE: enter in the pace running cal stride");
        syncSdkUserId();

        MemberProfile fc = DeviceState.getInstance().getSharedHelper();
        // Nothing is sent unless the profile status is positive.
        if (fc.status > 0) {
            WeightedValue wval = DisplayUtils.getPaceStride();
            if (wval != null) {
                // The stride is truncated toward zero. For example, 72.9 becomes 72.
                int usingStride = (int) wval.value;
                // An update is sent when a positive stride differs from runLength or a positive
                // step rate differs from targetSteps. A zero value on either side never triggers
                // one.
                if ((usingStride > 0 && usingStride != fc.runLength) || (wval.count > 0 && wval.count != fc.targetSteps)) {
                    LogUtil.logInfo(TAG, "AUTOSTRIDE: pace running stride is: %d, step rate: %d", usingStride, wval.count);

                    HashMap hm = new HashMap();
                    hm.put("runlength", Integer.valueOf(usingStride));
                    hm.put("runsteprate", Integer.valueOf(wval.count));
                    deviceManager.setUserProfile(hm, networkCallback);
                }
            }
        }
    }

}
