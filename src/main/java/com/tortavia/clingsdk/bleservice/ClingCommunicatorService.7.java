package com.tortavia.clingsdk.bleservice;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_PARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_ENTRY_DATA;
import com.tortavia.clingsdk.model.MinuteData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.gps.db.GpsDataDao;
import app.gps.db.MedicineHistoryDao;
import app.gps.db.MedicineRemindDao;
import model.PillReminder;
import app.net.ClingApi;
import app.net.ResponseListener;

import callback.ActivityRecord;
import callback.GpsProgressListener;

/**
 * Most state here is static, so it is shared by all instances of the service within the process.
 */
public final class ClingCommunicatorService extends ClingBleService {
    private static final String TAG13;
    private static long nextExpectedTimestamp;
    private static long lastEndTime;
    private static float lastDistance;
    private static float lastKcal;
    private static ClingApi deviceManager;
    private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
    private static PERIPHERAL_ACCOUNT_BINDING_DATA accountBindingData;
    private static boolean registered;
    private static ClingBleControl bleControl;
    private static Handler mainHandler2;
    private static Handler delayHandler;
    private static Handler deregisterHandler;
    private static boolean loadRequested;
    private static int failCounter;
    private static boolean clingIdBound;
    private static boolean deviceFlag;
    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 upStreamHeader;
    private static Boolean cachedFlag;
    private static long almanacTimestamp;
    private static PendingCommand pendingFileDownload;
    private static DeviceEventListener serviceListener;
    private static ActivityRecord fileDownloadCallback;
    private static double lastLatitude2;
    private static double lastLongitude2;
    private static long gpsTrailTimestamp;
    private static int commitCount;
    private static boolean trailRecordDisabled;
    private static long lastDisconnectTime;
    private static boolean deviceDataRequested;
    private static int commitCount2;
    private static int downloadAttempts;
    private static double downloadProgress;
    private static long lastDeviceSyncTime;
    private static GpsProgressListener accountCallback;
    final int maxRetries;
    private final int connectTimeout;
    private Runnable reconnectRunnable;
    private Runnable autoConnectTask;
    private Thread streamingThread;
    private ResponseListener networkCallback;
    protected final BroadcastReceiver bleReceiver;
    private long lastSyncTime;
    private Runnable autoSyncTask;
    private boolean deregisterNetFlag;

    public interface DeviceEventListener {
        void onSyncStarted();

        void onSyncFinished();

        void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);

        void onBindSucceeded();

        void onStatusChanged(boolean status, boolean ready);

        void onProgress(int code);

        void onRegistered();

        void onMinuteData(MinuteData minuteData);

        void onConnectionStateChanged(boolean connected, boolean ready);

        void onHeartRateStart();

        void onConnectionReady();

        void onAlarmUpdated();

        void onDistanceUpdate(double progress);

        void onBindingChanged();

        void onDisconnected();
    }

    private class PendingCommand {
        String fileName;
        String address;
        byte[] payload;
        int offset;
        int length;
        ActivityRecord activityRecord;
    }

    public void jresActivityUpdateRawData(PERIPHERAL_STREAMING_DATA data) {
    }

    public void jresActivityUpdated(PERIPHERAL_STREAMING_DATA data, boolean second, int entries) {
        LogUtil.logInfo(TAG13, "jresActivityUpdated() entered, cling, datamindbg: " + data.toString() + ", bSecond=" + second + ", entries=" + entries);
        // The sync timeout is reset before parsing, and the semaphore below is posted even when
        // parsing returns null.
        resetSyncTimeout();
        setSyncState(1);
        ArrayList minuteList = parseMinuteData(data, second, entries);
        if (minuteList != null) {
            saveMinuteData(minuteList);
        }
        bleControl.cwsActivityUpdateSemaphorePost();
    }

    public void jresReceivedSosMsg() {
        LogUtil.logInfo(TAG13, "got sos msg");
        sendMessage(1012);
    }

    public void jresForceAuthSignaled() {
        LogUtil.logInfo(TAG13, "jresForceAuthSignaled entered");
        // A forced auth completes registration only when a clingId is known; the server binding is
        // also skipped while deviceAddress is empty.
        if (deviceInfo!=null && !TextUtils.isEmpty(deviceInfo.clingId)) {
            LogUtil.logInfo(TAG13, "jresBindingCompleted() entered.");
            setRegisteredDeviceID(deviceInfo.clingId);
            String clingId = deviceInfo.clingId;
            if (!TextUtils.isEmpty(clingId) && !TextUtils.isEmpty(deviceAddress)) {
                bindDeviceWithServer(clingId, null, null, deviceAddress);
            }
            endRegistration();
            registered = true;
        }
    }

    public void jresBindingCompleted() {
        LogUtil.logInfo(TAG13, "jresBindingCompleted() entered.");
        // Relies on jresSendBindingInfo having stored accountBindingData earlier.
        setRegisteredDeviceID(accountBindingData.deviceID);
        endRegistration();
        registered = true;
    }

    public void jresBindingStateChanged() {
        LogUtil.logInfo(TAG13, "jresBindingStateChanged() entered.");
        // Registration starts only once; after a binding completes, further state changes are
        // logged only.
        if (!registered) {
            performRegisteration();
        }
        LogUtil.logInfo(TAG13, "jresBindingStateChanged() exit.");
    }

    public void jresCommitActivities() {
        // commitCount2 only numbers the calls in the log.
        LogUtil.logInfo(TAG13, "jresCommitActivities() entered." + (commitCount2++));
        commitActivities();
        if (serviceListener!=null) {
            serviceListener.onAlarmUpdated();
        }
    }

    public void jresCommitRawActivities() {
        LogUtil.logInfo(TAG13, "jresCommitRawActivities() entered.");
    }

    public void jresDailyActivityInfoAvailable() {
        LogUtil.logInfo(TAG13, "jresDailyActivityInfoAvailable() entered.");
        updateDailyActivityInfo();
    }

    public void jresDeregisterDone(boolean withNet) {
        LogUtil.logInfo(regDebugTag, "jresDeregisterDone, mstrTriedToConnectDeviceName: " +
                deviceName + ", clingid: " +
                DeviceState.getInstance().hardwareVersion);
        // Without bleControl nothing is scheduled, and autoSyncTask does not run.
        if (bleControl == null)
            return;

        this.deregisterNetFlag = withNet;
        LogUtil.logInfo(TAG13, "unbind peripheral finished, mbNetDeregister: %b", deviceFlag);
        // Auto sync runs 5000 ms after deregistration completes.
        delayHandler.postDelayed(autoSyncTask, 5000);
    }

    public void jresDeviceInfoAvailable() {
        LogUtil.logInfo(TAG13, "jresDeviceInfoAvailable() entered.");
        updateDeviceInfo();
        sendMessage(1021);
    }

    public void jresFileDownloadCompleted() {
        LogUtil.logInfo(TAG13, "jresFileDownloadCompleted() entered.");
        firmwareDownloading =  false;
        fileDownloading = false;
        ephemerisDownloading = false;
        // Resetting the counter on success restores the extra attempt for the next download.
        downloadAttempts = 0;
        txCounter = 0;
        if (fileDownloadCallback != null) {
            fileDownloadCallback.onComplete();
        }
        fileDownloadCallback = null;
        LogUtil.logInfo(TAG13, "jresFileDownloadCompleted postConnectionRequest low power.");
        // The link returns to a low power connection after every download or firmware outcome,
        // success or failure.
        requestLowPowerConnection(1L);
    }

    public void jresFileDownloadFailed(int errorCode) {
        LogUtil.logInfo(TAG13, "jresFileDownloadFailed() entered: " + errorCode);
        firmwareDownloading =  false;
        fileDownloading = false;
        ephemerisDownloading = false;
        txCounter = 0;
        LogUtil.logInfo(TAG13, "jresFileDownloadFailed postConnectionRequest low power.");
        requestLowPowerConnection(1L);
        // Error 7 gets one extra attempt: the first failure reports the error but keeps the
        // callback and bumps the counter, and the next failure, or any other code, resets the
        // counter and drops the callback.
        if (downloadAttempts < 1 && errorCode == 7) {
            LogUtil.logInfo(TAG13, "DF: load file list time out");
            ++downloadAttempts;
            if (fileDownloadCallback != null) {
                fileDownloadCallback.onError(errorCode, "download file failed");
            }
        }
        else {
            downloadAttempts = 0;
            if (fileDownloadCallback != null) {
                fileDownloadCallback.onError(errorCode, "download file failed");
            }
            fileDownloadCallback = null;
        }
    }

    public void jresFileDownloadProgress(double progress) {
        // Repeated values are suppressed. downloadProgress is static, so it carries over between
        // downloads, and a first value equal to the last one reported is not forwarded.
        if (downloadProgress != progress) {
            downloadProgress = progress;
            LogUtil.logInfo(TAG13, "jresFileDownloadProgress() " + progress);
            if (fileDownloadCallback != null)
                fileDownloadCallback.onProgress(progress);
        }
    }

    public void jresFirmwareUpdateCompleted() {
        LogUtil.logInfo(TAG13, "jresFirmwareUpdateCompleted() entered.");
        firmwareDownloading =  false;
        fileDownloading = false;
        ephemerisDownloading = false;
        txCounter = 0;
        if (serviceListener!=null)
            serviceListener.onBindSucceeded();
        LogUtil.logInfo(TAG13, "jresFirmwareUpdateCompleted postConnectionRequest low power.");
        requestLowPowerConnection(1L);
    }

    public void jresFirmwareUpdateFailed(int errorCode) {
        LogUtil.logInfo(TAG13, "jresFirmwareUpdateFailed() entered." + errorCode);
        firmwareDownloading =  false;
        fileDownloading = false;
        ephemerisDownloading = false;
        txCounter = 0;
        LogUtil.logInfo(TAG13, "jresFirmwareUpdateFailed postConnectionRequest low power.");
        requestLowPowerConnection(1L);
        // Only the first code-3 failure, while failCounter is 0, disconnects instead of reporting;
        // this method does not reset the counter, so later code-3 failures are reported through
        // onProgress.
        if (failCounter < 1 && errorCode == 3) {
            LogUtil.logInfo(TAG13, "load file list time out");
            ++failCounter;
            disconnectBleDevice();
        }
        else {
            if (serviceListener!=null) {
                serviceListener.onProgress(errorCode);
            }
        }
    }

    public void jresFirmwareUpdateProgress(double progress) {
        LogUtil.logInfo(TAG13, String.format("jresFirmwareUpdateProgress() entered, progress = %.4f", progress));
        if (serviceListener!=null) {
            serviceListener.onDistanceUpdate(progress);
        }
    }

    public void jresInit() {
        LogUtil.logInfo(TAG13, "jresInit() entered.");
    }

    public boolean jresPacketSentConfirmed() {
       return packetSentConfirmed();
    }

    public void jresReceiveFindPhoneMsg() {
        long nowSeconds = DateUtils.getNowSeconds();
        LogUtil.logInfo(TAG13, "got find phone msg");
        // Throttled to one refresh per 15 seconds: a message at 100 s sends, at 110 s is ignored,
        // and at 116 s sends again.
        if (nowSeconds - lastDeviceSyncTime > 15) {
            lastDeviceSyncTime = nowSeconds;
            LogUtil.logInfo(TAG13, "got find phone msg, sending notification");
            sendRefreshMessage();
        }
    }

    public void jresReceivePaceRunningMsg(byte[] message, int len) {
        LogUtil.logInfo(TAG13, "got pace running msg, length=%d", len);
        LogUtil.logBytes(TAG13, message);

        // Needs at least 5 bytes for paceId and sportType; shorter messages are ignored with no
        // handler message.
        if (len >= 5) {
            // get paceId and sportType, maybe there are more parameters in the command
            long paceId = 0L;
            for (int i = 0; i < 4; i ++) {
                // Builds paceId big-endian from bytes 0 to 3; the 0xff mask stops sign extension,
                // so bytes 00 00 01 FF give 511, not a negative value.
                paceId = (paceId << 8) | (message[i]&0xff);
            }
            byte sportType = message[4];
            byte startendflag = 0;
            // Byte 5 is read only when present and the device is one of these sport types;
            // otherwise startendflag stays 0.
            if (len >= 6 && (DisplayUtils.isRunningDevice() || DisplayUtils.isWalkingDevice() ||
                    DisplayUtils.isCyclingDevice() || DisplayUtils.isSwimmingDevice() ||
                    DisplayUtils.isIndoorDevice()))
            {
                startendflag = message[5];
            }
            if (DisplayUtils.isRunningDevice() || DisplayUtils.isWalkingDevice() ||
                    DisplayUtils.isCyclingDevice() || DisplayUtils.isSwimmingDevice() || DisplayUtils.isIndoorDevice()) {
                // cachedFlag must be non-null here, because synchronizing on null throws
                // NullPointerException. A start/end flag of 1 clears it; any other value,
                // including the default 0 for short messages, sets it and stamps almanacTimestamp
                // in seconds.
                synchronized (cachedFlag) {
                    if (startendflag == 1) {
                        cachedFlag = false;
                    }
                    else {
                        cachedFlag = true;
                        almanacTimestamp = DateUtils.getNowSeconds();
                    }
                }
            }
            requestConnectionPriority(0);

            LogUtil.logInfo(TAG13, "got pace running msg. paceId(%d), sportType(%d)", paceId, (int) sportType);

            Message msg =mainHandler2.obtainMessage(1016);
            Bundle bundle = new Bundle();
            bundle.putLong("paceId", paceId);
            bundle.putInt("sportType", sportType);
            // These three keys are the contract with the handler for message 1016.
            bundle.putInt("startendflag",startendflag);
            msg.setData(bundle);
            mainHandler2.sendMessage(msg);
        }
    }

    public void jresReceivedAccData(PERIPHERAL_GOGPS_ACC_DATA accData) {
        LogUtil.logInfo(TAG13, "jresReceivedAccData entered, AccData:" + accData.toString());
        getAvailableGOGPSAccData(accData);
    }

    public void jresReceivedPillStreamingData(PERIPHERAL_STREAMING_PILL_DATA pillStreamingData) {
        LogUtil.logInfo(TAG13, "jresReceivedPillStreamingData: " + pillStreamingData);

        int size=0;
        size = pillStreamingData.nSize;
        PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] entries = pillStreamingData.pillData;

        // nSize is clamped to the array length so the loop cannot index past the entries actually
        // delivered.
        if (entries != null && size > entries.length) {
            size = entries.length;
        }

        if(entries != null && size > 0)
        {
            ArrayList<String> remindEntry = new ArrayList<>();
            ArrayList<Map<String,Object>> confirmList = new ArrayList<>();

            for(int i=0;i<size;i++)
            {
                PERIPHERAL_STREAMING_PILL_ENTRY_DATA entry = entries[i];
                // Null entries and reminders with no local record are skipped, so they appear in
                // neither the confirm list nor the handler message.
                if (entry == null) {
                    continue;
                }
                PillReminder remindback = MedicineRemindDao.getInstance().findByLocalId(entry.reminderId);
                if (remindback == null) {
                    continue;
                }
                // Reminder time is the start of the entry's day plus the reminder's hour and
                // minute: 8:30 adds 8*3600 + 30*60 = 30600 seconds.
                long remindtime =DateUtils.getDayBeginSeconds(entry.timestamp);
                remindtime+=remindback.getHour()*3600;
                remindtime+=remindback.getMinute()*60;
                int uid  =  DeviceState.getInstance().getUserId();
                MedicineHistoryDao.getInstance().markFinished(remindtime,remindback.getReminderId(),uid);
                String remindinfo = "";
                // Each entry is "reminderId,remindTime", the format carried to the 1018 handler.
                remindinfo+=String.format("%d,%d",remindback.getReminderId(),remindtime);
                remindEntry.add(remindinfo);
                Map<String,Object> remind = new HashMap<>();
                remind.put("id",remindback.getReminderId());
                remind.put("time",remindtime);
                confirmList.add(remind);
            }
            // The confirm request and message 1018 go out even when every entry was skipped and
            // the lists are empty.
            if (deviceManager!=null){
                int uid  =  DeviceState.getInstance().getUserId();
                deviceManager.confirmRemind(uid, confirmList, networkCallback);
            }
            Message msg =mainHandler2.obtainMessage(1018);
            Bundle bundle =  new Bundle();

            for(String i:remindEntry)
                LogUtil.logInfo(TAG13, "before sendmessage pillremindinfo string is " + i);
            bundle.putStringArrayList("pillremindinfo",remindEntry);
            msg.setData(bundle);
            mainHandler2.sendMessage(msg);
        }

    }

    public void jresReceivedRejectCallMsg() {
        LogUtil.logInfo(TAG13, "jresReceivedRejectCallMsg entered");
        sendMessage(1019);
    }

    public void jresReceivedRriData(PERIPHERAL_GOGPS_RRI_DATA streamData) {
        LogUtil.logInfo(TAG13, "jresReceivedRriData entered, RriData:" + streamData.toString());
        getAvailableGOGPSRriData(streamData);
    }

    public void jresReceivedStreamRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA streamData) {
        // Ordinary stream packets are marked without time; only the end packet below is marked
        // with time.
        streamData.timeavailable = false;
        LogUtil.logInfo(TAG13, "jresReceivedStreamRriData entered, StreamRriData:" + streamData.toString());
        getAvailableGOGPSStreamRriData(streamData);
    }

    public void jresReceivedStreamRriDataV2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 streamRriData) {
        LogUtil.logInfo(TAG13, "jresReceivedStreamRriDataV2 entered, StreamRriData:" + streamRriData.toString());
        getAvailableGOGPSStreamRriDataV2(streamRriData);
    }

    public void jresReceivedStreamRriEnd(PERIPHERAL_GOGPS_STREAM_RRI_DATA streamRriEnd) {
        streamRriEnd.timeavailable = true;
        LogUtil.logInfo(TAG13, "jresReceivedStreamRriEnd entered, StreamRriEnd:" + streamRriEnd.toString());
        getAvailableGOGPSStreamRriEnd(streamRriEnd);
    }

    public void jresReceivedStreamRriParam(PERIPHERAL_GOGPS_STREAM_RRI_PARAM streamRriParam) {
        LogUtil.logInfo(TAG13, "jresReceivedStreamRriParam entered, StreamRriParam:" + streamRriParam.toString());
        getGOGPSStreamRriParam(streamRriParam);
    }

    public void jresReceivedTempAlarmMsg(int alertTemp) {
        LogUtil.logInfo(TAG13, "jresReceivedTempAlarmMsg entered, AlertTemp:" + alertTemp);
        ClingSharedPreferenceUtil.getInstance().setNewTempAlarm(alertTemp);
        sendMessage(1020);
    }

    public void jresSendBindingInfo(PERIPHERAL_ACCOUNT_BINDING_DATA info) {
        LogUtil.logInfo(TAG13, "jresSendBindingInfo() entered, info: " + info.toString());
        accountBindingData = info;
        sendBindingInfo();
    }

    public void jresSendPacket(byte[] packets, int length) {

        LogUtil.logInfo(TAG13, "sending packet: jresSendPacket");
        sendPackets(packets, length);
    }

    public void jresSetBodyAnswerAndSportType(int breathAnswer, int movingStatus, int sportType) {
        LogUtil.logInfo(TAG13, "kelvo ClingCommunicatorService jresSetBodyAnswerAndSportType BreathState is %d",breathAnswer);
        LogUtil.logInfo(TAG13, "kelvo ClingCommunicatorService jresSetBodyAnswerAndSportType BodyState is %d",movingStatus);
        LogUtil.logInfo(TAG13,"kelvo ClingCommunicatorService jresSetBodyAnswerAndSportType is SportType %d",sportType);
        GpsDataDao cdggpsudu = GpsDataDao.getInstance();
        if (cdggpsudu==null)
        {LogUtil.logInfo(TAG13, "kelvo ClingCommunicatorService cdggpsudu==null");}
        int typeAct = sportType;
        // Sport types 0, 1 and any unknown value map to 4000; only 2 maps to 4001.
        switch(typeAct)
        {
            case 0:typeAct = 4000;
                break;
            case 1:typeAct = 4000;
                break;
            case 2:typeAct = 4001;
                break;
            default:typeAct = 4000;
                break;
        }
        // Type 0 is never saved; the duration is lastEndTime minus nextExpectedTimestamp.
        if(sportType != 0) {
            cdggpsudu.saveTrailRecord(typeAct, nextExpectedTimestamp, lastEndTime, lastEndTime - nextExpectedTimestamp, lastDistance, lastKcal, movingStatus, breathAnswer);
        }
    }

    public void jresStreamingProgressUpdated(int current, int overall) {
        LogUtil.logInfo(TAG13, "jresStreamingProgressUpdated() entered, current=" + current + ", overall=" + overall);
        final DeviceState state = DeviceState.getInstance();
        // Integer percentage that truncates: current 3 of overall 12 gives 25, 2 of 3 gives 66,
        // and overall 0 or less gives -1.
        state.resultCode  =  overall > 0 ? (int) (current * 100 / overall) : -1;

        long nowMillis = DateUtils.getNowMillis();
        ClingSharedPreferenceUtil.getInstance().setLastSyncTime(nowMillis);
        sendMessage(1004);
        // Values 0 to 99 mean the stream is still running; 100, -1 or anything above 99 commits
        // the collected activities instead.
        if (state.resultCode >= 0 && state.resultCode < 100) {
            loadRequested = true;
        }
        else {
            commitActivities();
        }
        if (serviceListener!=null) {
            serviceListener.onHeartRateStart();
        }
    }

    public void jresUpdateDebugMsg(String msg) {
    }

    public void jresUpdateGoGPSUpBody(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 upstream) {
        LogUtil.logInfo(TAG13, "jresUpdateGoGPSUpBody is " + upstream.toString());
        updateGoGPSUpBodyEntry(upstream);
        // The zero check keeps the float division from reporting Infinity or NaN; deviceInfo and
        // upStreamHeader must already be set before any body arrives.
        if (deviceInfo.gpsBlockCnt != 0)
        {
            // finished blocks plus the fraction of the current 4096-byte block (16 bytes per entry)
            float finishedRate = ((float) upStreamHeader.blkIndex / deviceInfo.gpsBlockCnt) + commitCount * 16 * 1.0F / 4096.0F / deviceInfo.gpsBlockCnt;
            LogUtil.logInfo(TAG13, "GPSprocess : " + finishedRate);
            if (accountCallback != null)
            {
                accountCallback.onProgress(finishedRate);
            }
        }

        if(!trailRecordDisabled) {
            updateGogpsTrailRecord(upstream.timestamp);
        }

        bleControl.cwsActivityUpdateSemaphorePost();
    }

    public void jresUpdateGoGPSUpBodyList(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] upStreamBodyList, int arrSize) {
        LogUtil.logInfo(TAG13, "jresUpdateGoGPSUpBodyList size(%d) ", arrSize);
        // A null array or an arrSize larger than the array skips every entry, but the semaphore is
        // still posted.
        if (arrSize > 0 && upStreamBodyList!=null && upStreamBodyList.length >= arrSize) {
            for (int i = 0; i < arrSize; i ++) {
                updateGoGPSUpBodyEntry(upStreamBodyList[i]);
            }
            if(!trailRecordDisabled) {
                // Batches update the trail with the stored header's timestamp, while a single body
                // uses its own timestamp.
                updateGogpsTrailRecord(upStreamHeader.timestamp);
            }
        }

        // Posted on every path of this method, so each batch callback yields exactly one post.
        bleControl.cwsActivityUpdateSemaphorePost();
    }

    public void jresUpdateGoGPSUpBodyListWithHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 upstreamheader,
                                                    PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] upstreambodyArr, int arrSize, boolean ifContinuous) {
        LogUtil.logInfo(TAG13, "jresUpdateGoGPSUpBodyListWithHeader size(%d) ", arrSize);
        LogUtil.logInfo(TAG13, "jresUpdateGoGPSUpBodyListWithHeader gogpsUpHeader calories is " + upstreamheader.toString());
        updateGogpsHeader(upstreamheader, ifContinuous);
        // Both coordinates within 0.01 of zero count as no fix. The check runs after
        // updateGogpsHeader, so the header is already applied when the batch is dropped, and
        // returning here also skips the semaphore post below.
        if ((Math.abs(lastLatitude2) < 0.01) && (Math.abs(lastLongitude2) < 0.01))
        {
            LogUtil.logInfo(TAG13, "jresUpdateGoGPSUpBodyListWithHeader invalid position, exit");
            return;
        }
        if (arrSize > 0 && upstreambodyArr!=null && upstreambodyArr.length >= arrSize) {
            for (int i = 0; i < arrSize; i ++) {
                updateGoGPSUpBodyEntry(upstreambodyArr[i]);
            }
            if(!trailRecordDisabled) {
                updateGogpsTrailRecord(upStreamHeader.timestamp);
            }
        }

        bleControl.cwsActivityUpdateSemaphorePost();
    }
}
