package com.tortavia.clingsdk.bleservice;

import android.content.BroadcastReceiver;
import android.text.TextUtils;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRI_REQPARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_PARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import dao.DatabaseHelper;
import entity.ActivityRecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import app.model2.MemberProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingBindCache;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

/**
 * Service-level bridge between the BLE control layer, the local database and the server. Most
 * state is static, so it is shared across instances.
 */
public final class ClingCommunicatorService extends ClingBleService {

    private static final String TAG = ClingCommunicatorService.class.getSimpleName();

    private static final String ALMANAC_LOG_TAG = LogUtil.appendTagSubpath("ALM");

    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 upStreamHeader;

    /**
     * Maps the header's workoutType 0 to 17 onto a sport code, for example type 5 gives 9005 on a
     * sport watch and 11005 on a Peak series device. Any other type, or any other device family,
     * keeps the default of 11001 on Peak and 9001 otherwise. upStreamHeader must be set before
     * this is called.
     */
    public int PeakSportTypeConversion() {
        int work = DisplayUtils.isPeakSeriesDevice() ? 11001 : 9001;
        switch (upStreamHeader.workoutType) {
            case 0:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9000 : (DisplayUtils.isPeakSeriesDevice() ? 11000 : work);
                break;
            case 1:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9001 : (DisplayUtils.isPeakSeriesDevice() ? 11001 : work);
                break;
            case 2:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9002 : (DisplayUtils.isPeakSeriesDevice() ? 11002 : work);
                break;
            case 3:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9003 : (DisplayUtils.isPeakSeriesDevice() ? 11003 : work);
                break;
            case 4:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9004 : (DisplayUtils.isPeakSeriesDevice() ? 11004 : work);
                break;
            case 5:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9005 : (DisplayUtils.isPeakSeriesDevice() ? 11005 : work);
                break;
            case 6:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9006 : (DisplayUtils.isPeakSeriesDevice() ? 11006 : work);
                break;
            case 7:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9007 : (DisplayUtils.isPeakSeriesDevice() ? 11007 : work);
                break;
            case 8:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9008 : (DisplayUtils.isPeakSeriesDevice() ? 11008 : work);
                break;
            case 9:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9009 : (DisplayUtils.isPeakSeriesDevice() ? 11009 : work);
                break;
            case 10:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9010 : (DisplayUtils.isPeakSeriesDevice() ? 11010 : work);
                break;
            case 11:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9011 : (DisplayUtils.isPeakSeriesDevice() ? 11011 : work);
                break;
            case 12:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9012 : (DisplayUtils.isPeakSeriesDevice() ? 11012 : work);
                break;
            case 13:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9013 : (DisplayUtils.isPeakSeriesDevice() ? 11013 : work);
                break;
            case 14:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9014 : (DisplayUtils.isPeakSeriesDevice() ? 11014 : work);
                break;
            case 15:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9015 : (DisplayUtils.isPeakSeriesDevice() ? 11015 : work);
                break;
            case 16:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9016 : (DisplayUtils.isPeakSeriesDevice() ? 11016 : work);
                break;
            case 17:
                work =(DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device()) ? 9017 : (DisplayUtils.isPeakSeriesDevice() ? 11017 : work);
                break;
        }
        return work;
    }

    /** binding info variables. */
    private static String registeredDeviceId;
    static Boolean bindStatusFlag = false;

    public interface DeviceEventListener {

        void onRegistered();

        void onDailyActivityUpdated();

        void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT pInfo);

        void onAlarmUpdated();

        void onStatusChanged(boolean b, boolean b1);

        void onProgress(int progress);

        void onBindSucceeded();

        void onMinuteData(MinuteData pMinuteData);

        void onStatusChanged2(boolean b, boolean b1);

        void onHeartRateStart();

        void onBindingChanged();

        void onConnectionReady();

        void onDistanceUpdate(double result);

        void onSyncStarted();

        void onSyncFinished();
    }

    public interface AccDataListener {
        void onAccData(
                PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY accData);
    }

    public interface RriDataListener {
        void onRriData(
                PERIPHERAL_GOGPS_RRI_DATA pInfo);
    }

    public interface StreamRriListener {

        void onStreamRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA data);

        void onStreamRriBatch(PERIPHERAL_GOGPS_STREAM_RRI_DATA pInfo);
        void onStreamRriDataV2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 pInfo);
        void onStreamRriParam(PERIPHERAL_GOGPS_STREAM_RRI_PARAM pInfo);
    }

    /**
     * Describes one transfer: a name, a path, a data buffer with an offset and length, and the
     * activity record it belongs to.
     */
    private class TransferItem {
        String name;
        String path;
        byte[] data;
        int offset;
        int length;
        ActivityRecord record;
    }

    private static DeviceEventListener serviceListener;
    private static AccDataListener accCallback;
    private static RriDataListener deviceStatusCallback;
    private static StreamRriListener dataSyncCallback;

    private ResponseListener networkCallback;
    private Thread streamingThread;
    private boolean streamingStopped;
    private long lastSyncTime;
    private boolean deregisterNetFlag;

    final int commitBatchSize;
    private Runnable autoConnectTask;

    protected final BroadcastReceiver bleReceiver;

    private static ClingNetWorkService networkService2;

    private static DatabaseHelper dataDao;

    private static ClingBleControl bleControl;

    private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;

    private static boolean registered;
    private static boolean clingIdBound;
    private static boolean connecting;

    private static int streamEntryCount;
    private static int streamEntryTotal;
    private static boolean upStreamHeaderReady;
    private static long upStreamStartTime;
    private static ActivityRecord currentRecord;
    private static double downloadProgress;
    private static long gpsTrailTimestamp;
    private static long lastDeviceSyncTime;
    private static boolean gpsTrailActive;
    private static double trailDistance;
    private static long trailStartTime;

    public void SetCommCallback(DeviceEventListener listener) {
        serviceListener = listener;
    }

    /**
     * Minute data waiting to be committed to the database.
     */
    private static ArrayList foundDeviceList;

    public void commitAllMinData(int retry_count) {
        LogUtil.logInfo(TAG, "commitAllMinData: entered");
        if (foundDeviceList != null && foundDeviceList.size() > 0) {

            LogUtil.logInfo(TAG, "commitAllMinData: sync arrlist");

            // The lock is held through every retry and pause, so other code locking this list
            // waits until the commit finishes.
            synchronized (foundDeviceList) {
                LogUtil.logInfo(TAG, "datadbg: commitAllMinData %d.", foundDeviceList.size());

                final long time_start = minMinuteTimestamp(foundDeviceList);
                final long time_end = maxMinuteTimestamp(foundDeviceList);

                boolean ret = false;
                int count = 0;
                // Makes up to retry_count + 1 attempts, so retry_count 1 allows two. A save only
                // counts if the database then holds at least one minute row between the list's
                // earliest and latest timestamps.
                while (!ret && count <= retry_count) {
                    ret = dataDao.saveMinuteData(foundDeviceList);
                    count++;
                    if (ret) {
                        if (dataDao.countMinuteData(time_start, time_end) < 1)
                            ret = false;
                    }

                    if (!ret)
                        pause(5L);
                }
                // The list is cleared only after a confirmed save. On failure the rows stay queued
                // for the next commit.
                if (ret) {
                    foundDeviceList.clear();
                } else {
                    LogUtil.logInfo(TAG, "datadbg: save minute data failed");
                }
            }
        }
        LogUtil.logInfo(TAG, "commitAllMinData: exit");
    }

    public void initNetworkState() {
        // Runs its body once until bindStatusFlag is reset elsewhere. The cached binding is resent
        // only when the account is not marked bound and a cached cling id exists.
        if (!bindStatusFlag) {
            bindStatusFlag = true;

            if (DisplayUtils.isBleConnectionUploadEnabled()) {
                networkService2.uploadDirtyBleConnectionList();
            }

            LogUtil.logDebug(TAG, "check bind clingid");
            if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                int sdkUserId = DeviceState.getInstance().getUserId();
                String clingid = ClingBindCache.getInstance().getClingId(sdkUserId);
                LogUtil.logDebug(TAG, "check bind clingid  userid: " + sdkUserId + ", clingid " + clingid);
                if (!TextUtils.isEmpty(clingid)) {
                    String mac = ClingBindCache.getInstance().getMac(sdkUserId);
                    bindDeviceWithServer(clingid, null, null, mac);
                }
            }
        }
    }

    /**
     * Update cling cache record
     */
    @SuppressWarnings("unchecked")
    public void bindDeviceWithServer(
            String cling_id,
            String version,
            String token,
            String mac) {
        LogUtil.logInfo(TAG, "binddevice request map: clingid=" + cling_id);
        LogUtil.logInfo(ClingBleService.regDebugTag, "bindDeviceWithServer(...), mstrTriedToConnectDeviceName: " + ClingBleService.deviceName + ", clingid: " + DeviceState.getInstance().hardwareVersion);
        // The cache is written only when both the id and the mac are non-empty. This happens
        // before the offline check, so offline mode still updates it.
        if (!TextUtils.isEmpty(cling_id) && !TextUtils.isEmpty(mac)) {
            LogUtil.logInfo(ClingBleService.regDebugTag, "userid: " + DeviceState.getInstance().getUserId() + ", clingid is: " + cling_id + ", mac: " + mac);
            ClingBindCache.getInstance().saveBinding(DeviceState.getInstance().getUserId(), cling_id, mac);
            LogUtil.logInfo(TAG, "userid: " + DeviceState.getInstance().getUserId() + ", clingid is: " + ClingBindCache.getInstance().getClingId(DeviceState.getInstance().getUserId()) + ", mac: " + ClingBindCache.getInstance().getMac(DeviceState.getInstance().getUserId()));
        }
        if (DisplayUtils.offlineMode)
            return;

        Map<String, String> map = new HashMap<String, String>();
        MemberProfile member = DeviceState.getInstance().getSharedHelper();

        if (cling_id != null) {
            map.put("cling_id", cling_id);
            registeredDeviceId = cling_id;
        }
        if (version != null) {
            map.put("version", version);
        }
        if (token != null)
            map.put("token", token);

        syncSdkUserId();
        map.put("userid", String.format("%d", member.status));

        if (mac != null && mac.length() > 0) {
            // Normalises the mac, so "aa:bb:cc:dd:ee:ff" is sent as "AABBCCDDEEFF". Locale.US
            // keeps the upper-casing independent of the device language.
            mac = mac.replace(":", "");
            mac = mac.toUpperCase(Locale.US);
            map.put("mac", mac);
        }
        // The token is masked so it never reaches the log
        Map<String, String> logMap = new HashMap<String, String>(map);
        if (logMap.containsKey("token")) {
            logMap.put("token", "***");
        }
        LogUtil.logInfo(TAG, "binddevice request map: " + logMap.toString());
        if (networkService2 != null) {
            // Any exception while building or queuing the request is printed and dropped, and the
            // caller is not told.
            try {
                LogUtil.logInfo(TAG, "Binding device with server");
                ServerRequest mActivityHistoryRequest = new ServerRequest("bindDevice",
                        map, networkCallback);
                networkService2.addRequest(mActivityHistoryRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.logInfo(TAG, "mClingNetWorkService == null");
        }
    }

    public void endRegistration() {
        LogUtil.logInfo(TAG, "endRegistration() entered.");

        // The listener is given the bound flag before it is cleared, so these two steps must stay
        // in this order.
        if (serviceListener != null)
            serviceListener.onStatusChanged(clingIdBound, true);
        clingIdBound = false;
    }

    /**
     * 返回当前已连接的peripheral device的MAC地址; 如果连接已断开，则返回NULL
     *
     * @return Peripheral Device Mac address string
     */
    public String getPeripheralMacAddress() {
        String macAddress = null;
        if (isBleConnected()) {
            macAddress = ClingBleService.deviceAddress;
        }
        return macAddress;
    }

    public boolean isStreamingThreadStoped() {
        return streamingStopped;
    }

    public void formatDisk() {
        if (bleControl != null) {
            LogUtil.logInfo(TAG, "send formatdisk command");
            bleControl.cwsFormatDisk();
            // The format time is recorded under the pending id only when a control object exists
            // to send the command.
            ClingSharedPreferenceUtil.getInstance().setLastDiskFormatTime(DeviceState.getInstance().pendingId);
        }
    }

    public void clearPillReminder() {
        LogUtil.logInfo(TAG, "clearPillReminder entered");
        if (isBleConnected()) {
            bleControl.cwsClearPillReminders();
        }
    }

    private static double almanacProgress;

    public double getAlmanacProgress() {
        return almanacProgress;
    }

    public void checkAlmanac() {

        // Does nothing while any download or ephemeris transfer is already running.
        if (!isDownloading() && !isEphemerisDownloadingNow()) {
            if (DisplayUtils.isGpsBandDevice() || DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device() || DisplayUtils.isGpsTrackerDevice() || DisplayUtils.isPeakSeriesDevice() || DisplayUtils.isGpsWristDevice()) {
                if (!ephemerisDownloading) {
                    LogUtil.enableTag(ALMANAC_LOG_TAG);

                    long lastupdate = ClingSharedPreferenceUtil.getInstance().getEphemerisUpdateTime();

                    // Both values are in seconds. A last update 7000 seconds ago meets the 6900
                    // limit and starts a download, while 6000 seconds does not.
                    long gap = DateUtils.getNowSeconds() - lastupdate;

                    LogUtil.logInfo(ALMANAC_LOG_TAG, "checkAlmanac: elapsed: %d, due: %d", gap, 6900L);
                    if (gap >= 6900L) {
                        LogUtil.logInfo(ALMANAC_LOG_TAG, "checkAlmanac: time elapsed due time, updating now");
                        // Set before the download starts, so a second call during the download
                        // skips this branch.
                        ClingBleService.ephemerisDownloading = true; // This is to prevent it from processing again
                        startAlmanacDownload();
                    } else {
                        ClingBleService.ephemerisDownloading = false;
                    }
                }
            }

            // The low-power connection is requested only when no almanac download was started.
            if (!ephemerisDownloading) {
                LogUtil.logInfo(TAG, "checkAlmanac postConnectionRequest low power.");
                requestLowPowerConnection(1L);
            }
        }
    }

    private static boolean activityCommitting;

    public boolean isMinuteDataCommitted() {
        return activityCommitting;
    }

    public void jresActivityDailyUpdated(PERIPHERAL_STREAMING_DAY_TOTAL dayTotal) {
        LogUtil.logInfo(TAG, "jresActivityDailyUpdated() entered, dayTotal: " + dayTotal.toString());

        // Pending minute rows are committed before the committing flag is cleared and the day
        // total is saved.
        commitActivities();
        activityCommitting = false;

        saveDayTotal(dayTotal);
        sendMessage(1000);

        if (DisplayUtils.isDiskFormatSupported()) {
            // Formatting is sent only when supported and not outdated for this pending id, when no
            // minute files remain on the device, and never for GPS band devices.
            if (!ClingSharedPreferenceUtil.getInstance().isDiskFormatOutdated(DeviceState.getInstance().pendingId) && deviceInfo.minuteFileNum < 1) {
                if(!DisplayUtils.isGpsBandDevice()) {
                    LogUtil.logInfo(TAG, "jresActivityDailyUpdated: send format disk command now");
                    formatDisk();
                }
            }
        }

        // The almanac is checked only after the device has no minute files left to send, and never
        // on sport watches.
        if (deviceInfo.minuteFileNum < 1) {
            if (!DisplayUtils.isSportWatchDevice())
                checkAlmanac();
        }
    }

    public void jresActivityUpdateList(PERIPHERAL_STREAMING_DATA[] activities,
                                       int activityCount,
                                       int progress, int total) {
        LogUtil.logInfo(TAG, "BLESYNCING: got min(%d)", activityCount);
        reconnectIfIdle();
        // Previously failed minute rows get one more commit attempt before the new batch is
        // processed.
        commitFailedMinData(1);

        ArrayList minuteDataList = null;

        // Entries are read only when activityCount is positive and the array holds at least that
        // many items. Otherwise nothing is appended.
        if (activities != null && activities.length >= activityCount && activityCount > 0) {
            minuteDataList = new ArrayList();

            for (int i = 0; i < activityCount; i++) {
                PERIPHERAL_STREAMING_DATA mData = activities[i];
                ArrayList ret = processStreamingData(mData, false, mData.entries);
                if (ret != null && ret.size() > 0) {
                    minuteDataList.addAll(ret);
                }
            }
        }
        if (minuteDataList != null && minuteDataList.size() > 0) {
            appendMinuteDataList(minuteDataList);
        }

        // Posted on every call, whether or not any entries were parsed.
        bleControl.cwsActivityUpdateSemaphorePost();

        // Pass it to upper layer
        jresStreamingProgressUpdated(progress, total);
    }

    public void getBluetoothAddress() {
        String filteredName = ClingSharedPreferenceUtil.getInstance().getBindName();
        // Without a saved bind name, both the id and the address come from the bind cache for the
        // current user.
        if (TextUtils.isEmpty(filteredName)) {
            filteredName = ClingBindCache.getInstance().getClingId(DeviceState.getInstance().getUserId());

            deviceAddress = ClingBindCache.getInstance().getMac(DeviceState.getInstance().getUserId());
        } else {
            if (filteredName != null)
                deviceAddress = ClingSharedPreferenceUtil.getInstance().findBleDeviceAddress(filteredName);
        }

        LogUtil.logInfo(TAG, "try to find device directly: " + filteredName + " " + deviceAddress);
    }


    public void getAvailableGOGPSAccData(
            PERIPHERAL_GOGPS_ACC_DATA mGOGPSAccData) {
        // One packet carries two samples that share a single heart rate. The same entry object is
        // refilled for the second sample after the first callback returns, so a listener must copy
        // any values it keeps.
        PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY data = new PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY();
        data.acc_x = mGOGPSAccData.acc0_x;
        data.acc_y = mGOGPSAccData.acc0_y;
        data.acc_z = mGOGPSAccData.acc0_z;
        data.timestamp_ms = mGOGPSAccData.timestamp0_ms;
        data.heartrate = mGOGPSAccData.heartrate;
        if (data.isDataAvailable() && accCallback != null)
            accCallback.onAccData(data);

        data.acc_x = mGOGPSAccData.acc1_x;
        data.acc_y = mGOGPSAccData.acc1_y;
        data.acc_z = mGOGPSAccData.acc1_z;
        data.timestamp_ms = mGOGPSAccData.timestamp1_ms;
        data.heartrate = mGOGPSAccData.heartrate;

        if (data.isDataAvailable() && accCallback != null)
            accCallback.onAccData(data);
    }

    public void getAvailableGOGPSRriData(PERIPHERAL_GOGPS_RRI_DATA mGOGPSRriData) {
        if (deviceStatusCallback != null)
            deviceStatusCallback.onRriData(mGOGPSRriData);
    }

    public void getAvailableGOGPSStreamRriData(
            PERIPHERAL_GOGPS_STREAM_RRI_DATA data) {
        if (dataSyncCallback != null)
            dataSyncCallback.onStreamRriBatch(data);
    }

    public void getAvailableGOGPSStreamRriDataV2(
            PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 data) {
        if (dataSyncCallback != null)
            dataSyncCallback.onStreamRriDataV2(data);
    }

    public void getAvailableGOGPSStreamRriEnd(
            PERIPHERAL_GOGPS_STREAM_RRI_DATA data) {
        if (dataSyncCallback != null)
            dataSyncCallback.onStreamRriData(data);
    }

    public void getGOGPSStreamRriParam(
            PERIPHERAL_GOGPS_STREAM_RRI_PARAM data) {
        if (dataSyncCallback != null)
            dataSyncCallback.onStreamRriParam(data);
    }

    public void UpdateStreamRRIParam(
            PERIPHERAL_GOGPS_STREAMRRI_REQPARAM param) {
        LogUtil.logInfo(TAG, "UpdateStreamRRIParam entered.");
        if (bleControl != null && param != null && param.checkData()) {
            LogUtil.logInfo(TAG, "UpdateStreamRRIParam: streamrriparam info ready.");
            // The parameters are stored only after checkData passes, and before they are sent to
            // the device.
            DeviceState.getInstance().streamRriRequest = param;
            bleControl.cwsUpdateStreamRRIParam(param);
        } else {
            LogUtil.logInfo(TAG, "UpdateStreamRRIParam: streamrriparam info failed.");
        }
    }

    private static int lastBindingState;
    private static int lastRegState;

    public int getRegistrationPercent() {
        // Map the registration state to a progress percentage
        int percent = 0;

        if (isBleConnected()) {

            int bindingState = bleControl.cwsGetBindingState();
            int regState = bleControl.cwsGgetRegisterationState();

            // Logs only when both states have changed since the last logged pair.
            if (lastBindingState != bindingState && lastRegState != regState) {
                LogUtil.logInfo(TAG, String.format("Binding state=%d, reg state=%d", regState, bindingState));
                lastBindingState = bindingState;
                lastRegState = regState;
            }

            // Binding state 3 forces 0 percent whatever the registration state is. Registration
            // states 2 to 15 climb from 10 to 100, and any other state reports 0.
            if (bindingState == 3) {
                percent = 0;
            } else {
                switch (regState) {
                    case 2:
                        percent = 10;
                        break;
                    case 3:
                        percent = 20;
                        break;
                    case 4:
                        percent = 30;
                        break;
                    case 5:
                        percent = 40;
                        break;
                    case 6:
                        percent = 50;
                        break;
                    case 7:
                        percent = 55;
                        break;
                    case 8:
                        percent = 60;
                        break;
                    case 9:
                        percent = 65;
                        break;
                    case 10:
                        percent = 70;
                        break;
                    case 11:
                        percent = 80;
                        break;
                    case 12:
                        percent = 85;
                        break;
                    case 13:
                        percent = 90;
                        break;
                    case 14:
                        percent = 95;
                        break;
                    case 15:
                        percent = 100;
                        break;
                    default:
                        break;
                }
            }
        }
        return percent;
    }

    public int getFirmwareUpgradeState() {
        if (bleControl != null && isBleConnected()) {
            return bleControl.cwsGetFirmwareUpgradeState();
        }
        // Reports 0 when there is no control object or no connection.
        return 0;
    }

    public void connectToPeripheral() {
        LogUtil.logInfo(TAG, "connectToPeripheral() entered");
        // Marked as connecting before the connect request is issued.
        connecting = true;
        bleControl.cwsPeripheralConnect();
    }

    public void deRegister() {
        LogUtil.logInfo(TAG, "--- De-register this device");

        // The stored identity is cleared, and auto-connect and scanning stop, before unbinding, so
        // a reconnect cannot pick the old device.
        registered = false;
        deviceName = null;
        deviceAddress = null;
        connectingDevice = null;

        DeviceState.getInstance().hardwareVersion = null;

        // Reset Reconnect flag
        reconnecting = false;
        stopAutoConnecting();
        stopLeScanDevice();
        setRegisteredDeviceID(null);
        if (bleControl != null) {
            LogUtil.logInfo(TAG, "unbind peripheral now");
            // The sync timestamp and offset are reset before the unbind request.
            this.setSyncTimestamp(0L);
            this.setTimestampOffset(0L);
            // The listener is told and the connection state is reset only when the unbind call
            // returns non-zero. Message 1002 is sent either way.
            if (bleControl.cwsUnbindPeripheral() != 0) {
                if (serviceListener != null) {
                    LogUtil.logInfo(TAG, "onDeregisterDone aa");
                    serviceListener.onStatusChanged2(clingIdBound, deregisterNetFlag);
                }

                ClingBleService.connectionState = 0;
            }
            sendMessage(1002);
        }
        LogUtil.logInfo(TAG, "--- De-register exit");
    }


    public PERIPHERAL_DEVICE_INFO_CONTEXT getmRegDeviceInfo() {
        return deviceInfo;
    }
}
