package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.text.TextUtils;
import ble.BleUuids;
import callback.ActivityRecord;
import callback.DownloadCallback;
import callback.GpsDataListener;
import callback.GpsProgressListener;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import database.DatabaseHelper;
import java.util.ArrayList;
import app.model2.AddressRecord;
import model.ClingMessage;
import app.model2.DeviceConfig;
import app.model2.HealthRecord;
import app.model2.LostDeviceInfo;
import app.model2.NotificationConfig;
import model.UserProfile;
import app.net.ResponseListener;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.LostDeviceTable;

public final class ClingCommunicatorService extends ClingBleService {
    private static final String TAG;
    private static final String ALMANAC_LOG_TAG;

    private static GpsProgressListener gpsProcessListener = null;

    private static ClingNetWorkService networkService2 = null;
    private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
    private final long creationTime;
    private static ClingBleControl bleControl;


    private static Handler delayHandler;
    private static Runnable pendingTask;

    private static long almanacTimestamp = 0;
    private static ActivityRecord fileDownloadCallback = null;

    private static int lastRegState = 0;

    private final int maxRetries;
    private final int connectAttempt;
    private final int routePlanDurationLong;

    final int commitBatchSize;
    final int routePlanSleep;
    final int routePlanDuration;


    private static double lastLatitude2 = 0;
    private static double lastLongitude2 = 0;

    private ResponseListener networkCallback;

    private static int disconnectCount2 = 0;
    private boolean streamingStopped = false;
    private Thread streamingThread = null;
    private Runnable autoSyncTask;

    private long lastEventTime = 0;
    private long lastActionTime = 0L;
    private final long serviceStartTime;
    private static long lastUpdateTime;

    private LocationFormatter commLocationFormatter;
    private static int failCounter = 0;
    private static int bindDeviceRetries = 0;
    private NotificationConfig deviceConfig = null;

    private Runnable reconnectRunnable;
    private Runnable delayedTask;
    protected final BroadcastReceiver broadcastReceiver;

    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gpsUpStreamHeader;
    private static Boolean statusFlag;
    private static ServiceCallback serviceCallback;

    private class PendingCommand {
        String fileName;
        String feedbackFileName;
        byte[] payload;
        int offset;
        int length;
        ActivityRecord activityRecord;
    }

    @Override
    protected String getPidName(int pid) {
        return bleControl.cwsGetProtocolName(pid);
    }

    @Override
    protected String getSyscmdName(int syscmd) {
        return bleControl.cwsGetSystemCmdName(syscmd);
    }

    @Override
    protected void onCharacteristicData(
        BluetoothGatt gatt_, BluetoothGattCharacteristic characteristic,
        int status) {
        byte[] dataread = characteristic.getValue();
        LogUtil.logInfo(TAG, "BLESYNCING: responseForCharacteristicRead dataread.length is %d",
            dataread.length);
        LogUtil.logBytes(TAG, dataread);
        // The queued packet is the read value behind a two-byte header: 0xFF, then the
        // characteristic id (E1 to E4). A 20-byte read becomes a 22-byte packet. A UUID outside E1
        // to E4 leaves the second byte at 0.
        byte[] realData = new byte[2 + dataread.length];

        realData[0] = -1;
        if (characteristic.getUuid().toString()
            .compareToIgnoreCase(BleUuids.CHAR_E1_UUID) == 0) {
            realData[1] = (byte) 0xE1;
            // An E1 value must hold at least one byte, since its first byte is read here. Leading
            // bytes 0x8 and 0x9 mark streaming minute data. Such data is formatted here and is
            // still queued below like any other packet.
            if ((dataread[0] == 0x8) || (dataread[0] == 0x9)) {
                LogUtil.logInfo(TAG, "MINDBG: got streaming minute data");
                bleControl.cwsFormatMinuteData(dataread);
            }
        } else if (characteristic.getUuid().toString()
            .compareToIgnoreCase(BleUuids.CHAR_E2_UUID) == 0) {
            realData[1] = (byte) 0xE2;
        } else if (characteristic.getUuid().toString()
            .compareToIgnoreCase(BleUuids.CHAR_E3_UUID) == 0) {
            realData[1] = (byte) 0xE3;
        } else if (characteristic.getUuid().toString()
            .compareToIgnoreCase(BleUuids.CHAR_E4_UUID) == 0) {
            realData[1] = (byte) 0xE4;
        }
        LogUtil.logInfo(TAG, "responseForCharacteristicRead() from char 0x%02x%02x",
            realData[0], realData[1]);
        // The copy starts at offset 2 so the header bytes set above are kept.
        System.arraycopy(dataread, 0, realData, 2, dataread.length);
        bleControl.cwsQueuePacket(realData, realData.length);
    }

    @Override
    protected String getLocationName(double latitude, double longitude) {
        // Without a formatter, no location name is produced.
        if (this.commLocationFormatter != null) {
            return this.commLocationFormatter.format(latitude, longitude);
        }
        return null;
    }

    void clearHiddenVitals(PERIPHERAL_STREAMING_DATA streamingData) {
        // This is an else-if. A device that hides skin temperature keeps its blood pressure values
        // even when it is a Zouqi device.
        if (DisplayUtils.hidesSkinTemperature()) {
            streamingData.skinTemperature = 0.;
        } else if (DisplayUtils.isZouqiDevice()) {
            streamingData.bphp = 0;
            streamingData.bplp = 0;
        }
    }

    void scaleZouqiDistance(PERIPHERAL_STREAMING_DATA streamingData) {
        // X8 is tested first, so it gets a factor of 8 and not 2. The distance is scaled in place,
        // so applying this twice scales twice.
        if (DisplayUtils.isZouqiX8Device()) {
            LogUtil.logInfo(TAG, "zouqi device distance multiply 8");
            streamingData.distance *= 8;
        } else if (DisplayUtils.isZouqiDevice()) {
            LogUtil.logInfo(TAG, "zouqi device distance multiply 2");
            streamingData.distance *= 2;
        }
    }

    public void downloadStaticEphemerisFromWeb(String urlString,
                                               final DownloadCallback callback) {
        // Without a network service nothing is downloaded, and the callback is never invoked.
        if (ClingCommunicatorService.networkService2 != null) {
            ClingCommunicatorService.networkService2.startDownloadAlmanac(urlString,
                new FileDownloader.DownloadListener() {

                    @Override
                    public void onComplete(byte[] data) {
                        // A null or empty download is dropped, and the callback is not called.
                        if ((data != null) && (data.length > 0)) {
                            LogUtil.logInfo(ALMANAC_LOG_TAG,
                                "Almanac download succeeded, len " + data.length);
                            ClingCommunicatorService.this.updateStaticAlmanacWithCallback(data,
                                callback);
                        }
                    }

                    @Override
                    public void onProgress(long totalBytes) {
                    }

                    @Override
                    public void onFailure() {
                        LogUtil.logInfo(ALMANAC_LOG_TAG,
                            "Almanac download failed");
                        // Both flags are cleared on failure so that a later download can start.
                        ephemerisDownloading = false;
                        fileDownloading = false;
                    }
                });
        }
    }

    @Override
    protected void onLoopWait() {
        LogUtil.logInfo(TAG, "checkAutoSync is in");
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            // auto sync loop
            this.syncSdkUserId();
            UserProfile mSharedHelper = DeviceState.getInstance()
                .getSharedHelper();
            if (mSharedHelper.userId > 0 && mSharedHelper.appConfig != null
                && mSharedHelper.appConfig.sync != null
                && mSharedHelper.appConfig.sync.enabled) {
                // sync window in seconds from the start of the day; an end before the begin wraps past midnight
                int syncLowerBound = mSharedHelper.appConfig.sync.beginHour * 3600;
                // For example, begin 22 and end 6 give 79200 and 21600. The end is then moved to
                // 108000, so the window runs on past midnight.
                int syncHigherBound = mSharedHelper.appConfig.sync.endHour * 3600;
                if (syncHigherBound < syncLowerBound) {
                    syncHigherBound += 3600 * 24;
                }

                // This is the least number of seconds between two automatic loads. lastActionTime
                // starts at 0, so the first check inside the window always passes this test.
                int syncDurationInSecs = mSharedHelper.appConfig.sync.spDuration;
                long systemTime = DateUtils.getNowSeconds();
                long timeSinceLastTaskExecution = systemTime - lastActionTime;
                if ((systemTime >= (DateUtils
                    .getDayBeginSeconds(systemTime) + syncLowerBound))
                    && (systemTime <= (DateUtils
                    .getDayBeginSeconds(systemTime) + syncHigherBound))
                    && (timeSinceLastTaskExecution > syncDurationInSecs)) {
                    LogUtil.logInfo(TAG,
                        "loadDeviceData() condition match");
                    loadDeviceData();
                    // The time is taken after loadDeviceData returns, so the next gap is measured
                    // from the end of this load.
                    lastActionTime = DateUtils.getNowSeconds();
                }
            }
        }
    }

    @Override
    protected void onLoopStart() {
        if ((deviceInfo == null || TextUtils.isEmpty(deviceInfo.clingId))
            && connectionState == BluetoothProfile.STATE_CONNECTED) {
            LogUtil.logInfo(TAG, "device info is null, check time");
            long curTime = DateUtils.getNowSeconds();
            // A discovery time below this threshold is treated as unset. The first check only
            // starts the clock and never counts as a failure.
            if (lastDiscoveryTime < 1388505600) {
                lastDiscoveryTime = curTime;
            }
            // Device info is retried at most once every 5 seconds while connected. On the sixth
            // overdue check the link is dropped and the counter is reset, instead of loading
            // again.
            if ((curTime - lastDiscoveryTime) > 5) {
                lastDiscoveryTime = curTime;
                disconnectCount++;
                if (disconnectCount > 5) {
                    LogUtil.logInfo(TAG,
                        "device info is null, disconnect & reconnect now");
                    disconnectBleDevice();
                    disconnectCount = 0;
                } else {
                    LogUtil.logInfo(TAG, "device info is null, check %d times", disconnectCount);
                    this.loadDeviceInfo();
                }
            }
        }
    }

    @Override
    protected void onDeviceNameFound(String devname) {
        if (DisplayUtils.isLostDeviceCheckEnabled()) {
            ArrayList<LostDeviceInfo> arrCldm = LostDeviceTable.getInstance().getAllLostDevices();
            if (arrCldm != null && arrCldm.size() > 0) {
                LogUtil.logInfo(TAG, "arrCldm is " + arrCldm.toString());
                String CLID = DeviceState.getInstance().pendingId;
                String DEVNAME = null;
                // The GATT device name is passed on only when it equals the pending id. Otherwise
                // null goes to every lost-device entry.
                if (bluetoothGatt != null && bluetoothGatt.getDevice() != null && bluetoothGatt.getDevice().getName() != null) {
                    DEVNAME = bluetoothGatt.getDevice().getName();
                    if (CLID == null || !CLID.equals(DEVNAME)) DEVNAME = null;
                }

                for (int i = 0; i < arrCldm.size(); i++) {
                    handleLostDeviceFound(devname, DEVNAME, arrCldm.get(i));
                }
            }
        }
    }

    @Override
    protected void onReconnectCheck() {
        disconnectCount2++;
        LogUtil.logInfo(TAG, "disconnected: %d", disconnectCount2);
        if (DisplayUtils.isConnectionAlarmEnabled()) {
            // The message is sent only when the connection alarm is enabled. The disconnect count
            // above grows on every check regardless.
            this.sendMessage(1015);
        }
    }

    @Override
    protected void onRecordUpdated(AddressRecord lastAddr) {
        // The address record is stored and uploaded only when the connection alarm or debug mode
        // is on. The upload also needs a network service.
        if (DisplayUtils.isConnectionAlarmEnabled() || ClingBleService.debugEnabled) {
            DatabaseHelper db = DatabaseHelper.getInstance();
            db.insertAddressRecord(db.getWritableDatabase(), lastAddr, false);

            if (ClingCommunicatorService.networkService2 != null) {
                ClingCommunicatorService.networkService2.uploadAlarmConnectionStatus(lastAddr,
                    networkCallback);
            }
        }
    }

    public void sendMessageToCling(ClingMessage msg) {
    }

    public void setDeviceCfgCtx(DeviceConfig config) {
        // Nothing is sent when there is no config or no BLE control.
        if (config != null && bleControl != null) {
            PERIPHERAL_DEVICE_CONFIG_CONTEXT ctx = new PERIPHERAL_DEVICE_CONFIG_CONTEXT();
            // Config intervals are in minutes and the device expects milliseconds. For example, 10
            // minutes becomes 600000.
            ctx.PPGDayIntervalMilliSec = config.hrDayInterval * 60 * 1000;
            ctx.PPGNightIntervalMilliSec = config.hrNightInterval * 60 * 1000;
            ctx.SkinTempDayIntervalMilliSec = config.tempDayInterval * 60 * 1000;
            ctx.SkinTempNightIntervalMilliSec = config.tempNightInterval * 60 * 1000;
            ctx.bUIScreenActivateWristFlip = (config.actFlip != 0) ? true : false;
            // Only hold intervals 1 and 3 map to a flag. With actHold on and any other interval,
            // both hold flags stay false.
            ctx.bUIScreenActivatePressHold1s = (config.actHold != 0) && (config.actHoldInterval == 1) ? true : false;
            ctx.bUIScreenActivatePressHold3s = (config.actHold != 0) && (config.actHoldInterval == 3) ? true : false;
            ctx.bUIScreenTapping = (config.actTap != 0) ? true : false;
            ctx.bUINavigationTapping = (config.navTap != 0) ? true : false;
            ctx.bUINavigationWristShaking = (config.navShake != 0) ? true : false;

            // When the idle alert is off, its interval and start and end are all sent as 0.
            if (config.idleAlertEnabled != 0) {
                ctx.idleAlertTimeInMinutes = config.idleAlertInterval;
                ctx.idleAlertTimeStart = config.idleAlertStart;
                ctx.idleAlertTimeEnd = config.idleAlertEnd;
            } else {
                ctx.idleAlertTimeInMinutes = 0;
                ctx.idleAlertTimeStart = 0;
                ctx.idleAlertTimeEnd = 0;
            }

            ctx.screenOnTimeGeneral = config.offNormal;
            ctx.screenOnTimeHeartRate = config.offHr;

            ctx.sleepSensitivity = config.sleepSense;
            ctx.stepSensitivity = config.stepSense;

            ctx.bReminderOffWeekends = (config.weekendAlarm != 0) ? true : false;
            ctx.vocSampleRate = config.vocSense;
            ctx.alcoholSensitivity = config.alcoholSense;
            ClingSharedPreferenceUtil sp = ClingSharedPreferenceUtil.getInstance();
            String cityname = sp.getLastCityName();
            // The city name falls back in this order: last city, YQL city, YQL region, last
            // address. It can still end up empty or null.
            if (TextUtils.isEmpty(cityname)) {  // if can't get the city name, read yql city
                cityname = sp.getYqlCity();
            }
            if (TextUtils.isEmpty(cityname)) {  // if can't get yqlcity ,read region
                cityname = sp.getYqlRegion();
            }
            if (TextUtils.isEmpty(cityname)) {  // if can't get region ,read last address
                cityname = sp.getLastAddress();
            }
            // Province suffixes are removed in both Chinese and English, in either case of the
            // English word.
            if (!TextUtils.isEmpty(cityname)) {  // remove unnecessary words from cityname
                cityname = cityname.replaceAll("省", "");
                cityname = cityname.replaceAll("Province", "");
                cityname = cityname.replaceAll("province", "");
            }
            ctx.cityname = cityname;
            if (cityname != null) {
                // The length is a byte count in the platform default charset, which is UTF-8 on
                // Android. A two-character Chinese name gives 6, not 2.
                ctx.cityname_len = cityname.getBytes().length;
            } else {
                ctx.cityname_len = 0;
            }
            ctx.hrbroadcast = config.hrBroadcast;
            ctx.autoBOEnable = (config.spo2Enabled != 0) ? true : false;
            ctx.autoBPEnable = (config.bpEnabled != 0) ? true : false;
            ctx.touchEnable = (config.touchEnabled != 0) ? true : false;

            LogUtil.logInfo(TAG, String.format("set device config: PPGDay:%d, ppgnight:%d, skinday:%d, skinnight:%d, actflipen:%b, actHold1s:%b, acthold3s:%b, acttap:%b, navtap:%b, navshake:%b, idleAlert:%d, idleAlertStart: %d, idleAlertEnd: %d, screenOnGeneral: %d, screenOnHeartRate: %d, sleepSensitivity: %d, stepSensitivity: %d, reminderOffWeekends: %b,vocSampleRate: %d, alcoholSensitivity: %d, cityname_len: %d, cityname: %s, hrbroadcast: %d, autoBOEnable:%b, autoBPEnable:%b, touchEnable:%b", ctx.PPGDayIntervalMilliSec, ctx.PPGNightIntervalMilliSec,
                ctx.SkinTempDayIntervalMilliSec, ctx.SkinTempNightIntervalMilliSec,
                ctx.bUIScreenActivateWristFlip,
                ctx.bUIScreenActivatePressHold1s,
                ctx.bUIScreenActivatePressHold3s,
                ctx.bUIScreenTapping,
                ctx.bUINavigationTapping,
                ctx.bUINavigationWristShaking,
                ctx.idleAlertTimeInMinutes,
                ctx.idleAlertTimeStart,
                ctx.idleAlertTimeEnd,
                ctx.screenOnTimeGeneral,
                ctx.screenOnTimeHeartRate,
                ctx.sleepSensitivity,
                ctx.stepSensitivity,
                ctx.bReminderOffWeekends,
                ctx.vocSampleRate,
                ctx.alcoholSensitivity, ctx.cityname_len, ctx.cityname, ctx.hrbroadcast, ctx.autoBOEnable, ctx.autoBPEnable, ctx.touchEnable));

            LogUtil.logInfo(TAG, "setDeviceCfgCtx is: " + ctx.toString());

            bleControl.cwsConfigureDevice(ctx);

        }
    }

    public void setDeviceNotification(NotificationConfig config) {
        this.deviceConfig = config;
        setSmartNotificationCapability();
    }

    public void setOnGetGPSDataListener(GpsDataListener callback) {
    }

    public void setOnGetGPSProcessListener(GpsProgressListener callback) {
        ClingCommunicatorService.gpsProcessListener = callback;
    }

    /**
     * The ephemeris and static almanac go through the same file transfer with length 0. Only the
     * clock face passes an explicit length.
     */
    public boolean updateAlmanac(byte[] data, int pos, final ActivityRecord callback) {
        return downloadFile("ephemeris.bin", "ephemeris_fail.txt", data, pos, 0, callback);
    }

    public boolean updateClockFace(byte[] data, int pos, int len,
                                   final ActivityRecord callback) {
        return downloadFile("clockface.bin", "clockface_ok.txt", data, pos, len, callback);
    }

    public boolean updateStaticAlmanac(byte[] data, int pos,
                                       final ActivityRecord callback) {
        return downloadFile("almanac.bin", "almanac_fail.txt", data, pos, 0, callback);
    }

    public void updateUserProfile() {
        // This needs profile support and BLE control. The overload called below checks both again.
        if (DisplayUtils.isUserProfileSupported() && bleControl != null) {
            UserProfile mSharedHelper = DeviceState.getInstance()
                .getSharedHelper();
            PERIPHERAL_USER_PROFILE upCtx = new PERIPHERAL_USER_PROFILE(mSharedHelper);
            LogUtil.logInfo(TAG, "updateUserProfile(): " + upCtx.toString());
            this.updateUserProfile(upCtx);
        }
    }

    protected void reloadDeviceData() {
        if (bleControl != null) {
            LogUtil.logInfo(TAG, "loading device data now");
            bleControl.cwsReloadData();
        }
    }

    void saveDayTotal(PERIPHERAL_STREAMING_DAY_TOTAL dayTotal) {

        DeviceState staticInstance = DeviceState.getInstance();
        // current data
        if (dayTotal.epoch >= DateUtils.getTodayBeginSeconds()) {
            HealthRecord weekMinuteData = staticInstance.getWeeklyStats();
            HealthRecord todayData = staticInstance.getDailyStats();
            double sweatsugar = 0, lacticacid = 0;
            int spo2 = 0;
            double hrv = 0, stress = 0, atm = 0;
            long epochStartOfDay = DateUtils.getDayBeginSeconds(dayTotal.epoch);
            if (!DisplayUtils.isTemperatureDevice() && !DisplayUtils.isTemperatureBand()) {
                if (DisplayUtils.isSweatSensorDevice()) {
                    // Sweat-sensor devices report sugar and lactic acid in tenths, so 57 becomes
                    // 5.7. HRV and stress are passed as 0 for these devices.
                    sweatsugar = dayTotal.sweatsugar / 10.0;
                    lacticacid = dayTotal.lacticacid / 10.0;

                    weekMinuteData.assign(epochStartOfDay, (int) dayTotal.calories,
                        (int) dayTotal.distance, dayTotal.heartRate,
                        weekMinuteData.restStepTotal, dayTotal.sleepSeconds,
                        weekMinuteData.wearStepTotal, dayTotal.steps,
                        (float) dayTotal.skinTemperature,
                        weekMinuteData.wakeupTimes,
                        weekMinuteData.sleepEfficiency,
                        weekMinuteData.caloriesSport,
                        weekMinuteData.caloriesMetabolism,
                        weekMinuteData.sportsTimeTotal,
                        dayTotal.acttype, dayTotal.uv, dayTotal.bplp, dayTotal.bphp,
                        dayTotal.uv,
                        todayData.bpTime, todayData.bpCount, todayData.weight,
                        todayData.bodyFat, todayData.manualFlag, todayData.bsTime,
                        todayData.bsCount, todayData.clingId, todayData.bodyTemperature,
                        sweatsugar,
                        DisplayUtils.convertSweatSugar(sweatsugar),
                        lacticacid,
                        dayTotal.spo2,
                        0,
                        0,
                        dayTotal.atm);
                } else {
                    sweatsugar = dayTotal.sweatsugar;
                    lacticacid = dayTotal.lacticacid;
                    spo2 = dayTotal.spo2;
                    // HRV and stress arrive doubled, so 130 is stored as 65.0.
                    hrv = dayTotal.hrv / 2.0;
                    stress = dayTotal.stress / 2.0;
                    atm = dayTotal.atm;
                    weekMinuteData.assign(epochStartOfDay, (int) dayTotal.calories,
                        (int) dayTotal.distance, dayTotal.heartRate,
                        weekMinuteData.restStepTotal, dayTotal.sleepSeconds,
                        weekMinuteData.wearStepTotal, dayTotal.steps,
                        (float) dayTotal.skinTemperature,
                        weekMinuteData.wakeupTimes,
                        weekMinuteData.sleepEfficiency,
                        weekMinuteData.caloriesSport,
                        weekMinuteData.caloriesMetabolism,
                        weekMinuteData.sportsTimeTotal,
                        dayTotal.acttype, dayTotal.uv, dayTotal.bplp, dayTotal.bphp,
                        dayTotal.uv,
                        todayData.bpTime, todayData.bpCount, todayData.weight,
                        todayData.bodyFat, todayData.manualFlag, todayData.bsTime,
                        todayData.bsCount, todayData.clingId, todayData.bodyTemperature,
                        sweatsugar,
                        DisplayUtils.convertSweatSugar(dayTotal.sweatsugar),
                        lacticacid,
                        spo2,
                        hrv,
                        stress,
                        atm);
                }

            } else {
                // For temperature devices, the skin temperature is kept from today's stats. The
                // streamed skin temperature is stored as body temperature instead. Sweat, SpO2,
                // HRV, stress and pressure stay at 0 in this branch.
                weekMinuteData.assign(epochStartOfDay, (int) dayTotal.calories,
                    (int) dayTotal.distance, dayTotal.heartRate,
                    weekMinuteData.restStepTotal, dayTotal.sleepSeconds,
                    weekMinuteData.wearStepTotal, dayTotal.steps,
                    todayData.skinTemperature,
                    weekMinuteData.wakeupTimes,
                    weekMinuteData.sleepEfficiency,
                    weekMinuteData.caloriesSport,
                    weekMinuteData.caloriesMetabolism,
                    weekMinuteData.sportsTimeTotal,
                    dayTotal.acttype, dayTotal.uv, dayTotal.bplp, dayTotal.bphp, dayTotal.uv,
                    todayData.bpTime, todayData.bpCount, todayData.weight,
                    todayData.bodyFat, todayData.manualFlag, todayData.bsTime,
                    todayData.bsCount, todayData.clingId, dayTotal.skinTemperature,
                    sweatsugar,
                    0.0,
                    lacticacid,
                    spo2,
                    hrv,
                    stress,
                    atm);
            }


            LogUtil.logInfo(TAG, "saveDataTotalStreaming: uv = %d", weekMinuteData.uv);
        }
    }

    public void setDeviceCfgCtx(boolean preSet) {
        UserProfile mHelper = null;
        // preSet selects the helper profile. Otherwise the shared profile is used. A profile
        // without deviceCfg sends nothing, because null configs are ignored.
        if (preSet) {
            LogUtil.logInfo(TAG, "Using prewrite profile");
            mHelper = DeviceState.getInstance().getHelper();
        } else {
            LogUtil.logInfo(TAG, "Using real profile");
            mHelper = DeviceState.getInstance().getSharedHelper();
        }

        DeviceConfig mConfig = mHelper.deviceCfg;

        this.setDeviceCfgCtx(mConfig);
    }

    public void updateUserProfile(int height, int weight, int stridelen) {
        if (DisplayUtils.isUserProfileSupported()) {
            LogUtil.logInfo(TAG,
                "updateUserProfile(old): height=%d, weight=%d, stride=%d",
                height, weight, stridelen);
            if (bleControl != null) bleControl.cwsUpdateUserProfile(height, weight, stridelen);
        }
    }

    public void updateUserProfile(PERIPHERAL_USER_PROFILE mProfile) {
        if (DisplayUtils.isUserProfileSupported()) {
            LogUtil.logInfo(TAG, "updateUserProfile(pep): " + mProfile.toString());
            if (bleControl != null) bleControl.cwsUpdateUserProfileCfg(mProfile);
        }
    }

    public interface LocationFormatter {
        public String format(double lat, double lng);
    }

}
