package com.tortavia.clingsdk.bleservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import app.model2.LostDeviceInfo;
import app.net.ClingApi;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingBindCache;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.LostDeviceTable;
import app.util.UserInfoDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import db.DatabaseHelper;
import record.ActivityRecord;

/**
 * This service is an extension of ClingBleService and additionally
 * handles the network communication with the Cling server.
 */
public final class ClingCommunicatorService extends ClingBleService {

    private static final String SLEEP_LOG_TAG;
    private static final String TAG13;
    private static long lastDisconnectTime;
    private static int disconnectCount2;
    private static Runnable pendingTask;
    private static ClingNetWorkService networkService2;
    private static ClingApi deviceManager;
    private static ClingBleControl bleControl;
    private static Handler handler;
    private static int bindDeviceRetries;
    private static boolean clingIdBound;
    private static boolean deviceFlag;
    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 upStreamHeader;
    private static DeviceEventListener serviceListener;
    private static ActivityRecord fileDownloadCallback;
    static Boolean statusFlag;

    final int mSyncIntervalSec = 0;
    final int mMaxRetries = 1;
    final int mTimeoutMs = 2;
    final int maxRetries = 0;
    final int mRetryDelayMs = 1;
    final int deviceIndex = 2;
    final int commitBatchSize = 3;
    private final long creationTime = 5;
    private final int connectAttempt = 5;
    private final int mAckCode = 10;
    private final int defaultMode = 1;

    protected final BroadcastReceiver bleReceiver;
    private Runnable reconnectRunnable = new Runnable() {
        public void run() {
            scanLeDevice(120000L);
        }
    };
    private Runnable autoConnectTask = new Runnable() {
        public void run() {
            LogUtil.logInfo(TAG13, "Data Streaming started");
            // The loop repeats until streamingStopped is set. Because the flag starts true, a
            // thread running this task exits at once unless the flag is cleared first. Streaming
            // is re-enabled every 5000 ms.
            while (!streamingStopped) {
                LogUtil.logInfo(TAG13, "streaming again");
                if (null != bleControl)
                    bleControl.cwsEnableStreamingMode(true);

                pause(5000);
            }
            LogUtil.logInfo(TAG13, "streaming thread stopped");
        }
    };
    private Runnable mSyncTask = new Runnable() {
        public void run() {
            LogUtil.logInfo(TAG13, "Data Streaming started");
            // This variant re-arms streaming through cwsSetStreamingMode every 300000 ms, that is
            // every five minutes, under the same stop flag.
            while (!streamingStopped) {
                LogUtil.logInfo(TAG13, "streaming again");
                if (null != bleControl)
                    bleControl.cwsSetStreamingMode(true);

                pause(300000);
            }
            LogUtil.logInfo(TAG13, "streaming threadV2 stopped");
        }
    };
    private Thread streamingThread = null;
    /* streaming mode stopping flag */
    private boolean streamingStopped = true;
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap hashMap) {
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/data?")) {
                LogUtil.logInfo(TAG13, "getAllLostedDevicesList for trinket the response");
                LostDeviceTable table = LostDeviceTable.getInstance();
                // The table is cleared before the payload is checked. A null response or an empty
                // "losts" list therefore leaves no lost devices stored.
                table.removeAllLostDevices();
                if (hashMap != null) {
                    Map mapData = DisplayUtils.getMap(hashMap, "data");
                    int nTotalCount = DisplayUtils.getInteger(mapData, "totalcount");
                    ArrayList<Map> arrMapContents = DisplayUtils.getArrayList(mapData, "losts");
                    LogUtil.logInfo(TAG13, "arrMapContents from web is " + arrMapContents.toString());
                    if (arrMapContents.size() > 0) {
                        ArrayList<LostDeviceInfo> arrAllLostDeviceList = new ArrayList<LostDeviceInfo>();
                        for (Map map : arrMapContents) {
                            LostDeviceInfo lostDeviceInfo = new LostDeviceInfo(map);
                            arrAllLostDeviceList.add(lostDeviceInfo);

                        }
                        table.saveAllLostDevices(arrAllLostDeviceList);
                    }
                }
            } else if (!serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/found?")) {
                // Pill confirmation responses need no further handling.
                serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/confirm?");
            }
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind")) {
                DeviceState deviceState = DeviceState.getInstance();
                try {
                    JSONObject object = new JSONObject(response);
                    LogUtil.logInfo(regDebugTag, "onResponse, mstrTriedToConnectDeviceName: "
                            + deviceName + ", clingid: " + deviceState.clingId);

                    // The status code is compared as a string. Any other value, including a
                    // numeric 200 in the JSON, skips the bind handling, and clingIdBound stays
                    // unchanged.
                    if (object.getString("status_code").equals("200")) {
                        clingIdBound = true;
                        int userId = DeviceState.getInstance().getUserId();
                        ClingBindCache bindCache = ClingBindCache.getInstance();
                        String constClingId = bindCache.getClingId(userId);
                        String clingId = new JSONObject(object.getString("data")).getString("cling_id");
                        LogUtil.logInfo(regDebugTag, "strClingid data is: %s", clingId);
                        // The profile takes the cached id whenever both ids exist. The cache entry
                        // is removed and the id persisted only when the server id equals the
                        // cached one, ignoring case.
                        if (constClingId != null && clingId != null) {
                            LogUtil.logInfo(TAG13, "strClingid is: %s, data is: %s", constClingId, clingId);

                            // Update the profile.

                            deviceState.getProfile().clingId = constClingId;
                            // The latest is the same with the previous one and is to be saved.
                            if (clingId.compareToIgnoreCase(constClingId) == 0) {
                                bindCache.deleteByUserId(userId);
                                UserInfoDao.setClingId(DeviceState.getInstance().getProfile().userId, clingId);
                            }
                        }

                        // The shared helper is refreshed after every 200 reply, even when neither
                        // id was available.
                        DeviceState.getInstance().getSharedHelper().refresh();
                        LogUtil.logInfo(regDebugTag, "onResponse exit, mstrTriedToConnectDeviceName: "
                                + deviceName + ", clingid: " + deviceState.clingId);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged. The URL checks below still run.
                    e.printStackTrace();
                }
            }
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/device/remove")) {
                // The flag is set before handleDeregister runs, so anything reading deviceFlag
                // during deregistration sees the server-side unbind as done.
                deviceFlag = true;
                LogUtil.logInfo(TAG13, "unbind device successfully, mbNetDeregister is: %b", deviceFlag);
                handleDeregister();
                return;
            }
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo(TAG13, "editUserProfile pace running had the response");
                // Passing this callback routes the profile reply back into the profile/get branch
                // below.
                deviceManager.requestUserProfile(this);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                LogUtil.logInfo(TAG13, "getUserProfile pace running had the response");
                // The fetched profile is only pushed to the device while BLE is connected.
                // Otherwise it is not applied here.
                if (isBleConnected()) {
                    updateUserProfile();
                }
            }
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object o) {
            // Failures without a request name are only acted on for the SOS send URL. All others
            // are dropped here.
            if(request == null || request.requestName == null) {
                if(request != null && request.url != null) {
                    if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/send?")) {
                        jresReceivedSosMsg();
                    }
                }
                return;
            }
            if (request.requestName.equals("bindDevice")) {
                if (o instanceof String) {
                    String msgString = (String) o;
                }

                // This method never increments bindDeviceRetries. A retry is scheduled while the
                // counter is 5 or less. Once it exceeds 5, the listener is told the bind failed.
                if (bindDeviceRetries <= 5) {  //max 5 times
                    LogUtil.logDebug(TAG13, "onNetworkFailed mnBindDeviceRetries <= BIND_DEVICE_MAX_RETRIES");
                    // The delay grows with the counter. At 0 the retry runs at once, and at 3 it
                    // waits 3000 ms.
                    handler.postDelayed(pendingTask, (bindDeviceRetries) * 1000);
                } else if (serviceListener != null) {
                    serviceListener.onStatusChanged(false, false);
                }
            } else if (request.requestName.equals("unbindDevice")) {
                // A failed unbind still reports completion to the listener, with both flags false.
                sendMessage(1007);

                if (serviceListener != null) {
                    LogUtil.logInfo(TAG13, "onDeregisterDone bb");
                    serviceListener.onStatusChanged2(false, false);
                }
            }

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object fileData) {
        }
    };
    private boolean deregisterNetFlag = false;
    private boolean streamingHasData;
    private final long lastScanTime = 0;
    private long lastSyncTime = 0;
    private long lastLostCheckTime = 0;
    private long lastUpdateTime = 0;
    private final long lastEventTime = -1;
    private Runnable commitRetryTask = new Runnable() {
        @Override
        public void run() {
            // The retry receives the current mScanCount, which starts at 1.
            scheduleCommitRetry(mScanCount);
        }
    };
    private int mScanCount = 1;
    private Runnable autoSyncTask = new Runnable() {
        @Override
        public void run() {
            // The teardown order is peripheral disconnect, SDK stop, then GATT disconnect. The
            // listener is called last with the flag values current at that moment.
            bleControl.cwsPeripheralDisconnect();
            stopClingSDK();
            LogUtil.logInfo(TAG13, "disconnectGatt place 03");
            disconnectGatt();
            if (serviceListener != null) {
                LogUtil.logInfo(TAG13, "onDeregisterDone cc");
                LogUtil.logInfo(TAG13, "mbNetDeregister is:" + deviceFlag + ", mbDeregisterDoneStatus is:"
                        + deregisterNetFlag);
                serviceListener.onStatusChanged2(deviceFlag, deregisterNetFlag);
            }
            LogUtil.logInfo(regDebugTag, "mRunnableStopCling, mstrTriedToConnectDeviceName: "
                    + deviceName + ", clingid: " + DeviceState.getInstance().clingId);
        }
    };
    private LocationFormatter commLocationFormatter = null;
    final long minIntervalSec = 180L;
    final long maxIntervalSec = 240L;

    public ClingCommunicatorService() {
        super();

        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Every broadcast this receiver gets is handed to handleSmartNoticeIntent
                // unfiltered.
                handleSmartNoticeIntent(c, intent);
            }
        };

        deregisterNetFlag = false;
    }

    /**
     * Runs the sleep algorithm over the minute data of the given period
     * and stores the resulting sleep states.
     *
     * @param nDateStart
     * @param nDateEnd
     */
    public static void updateSleepStateInPeriod(long nDateStart, long nDateEnd) {
        DatabaseHelper dbtool = DatabaseHelper.getInstance();
        long offsetDateInSecond = 86400;
        // Nothing is computed unless the start is later than this fixed bound and strictly earlier
        // than the end. Zero, negative and reversed ranges return at once.
        if (nDateStart <= 1388505600
                || nDateStart >= nDateEnd) {
            return;
        }

        // Each pass covers one and a half days.
        for (long nBegDate = nDateStart; nBegDate < nDateEnd; nBegDate += (offsetDateInSecond * 1.5d)) {

            boolean bIncludeSleepSeconds = false;
            ArrayList<MinuteData> minArray = dbtool.getMinuteDataInPeriod(nBegDate, nDateEnd, bIncludeSleepSeconds);
            if (minArray == null) {
                continue;
            }
            // An empty window writes nothing back and moves on to the next start.
            if (minArray.size() <= 0) {
                minArray.clear();
                continue;
            }

            int nTotalSize = minArray.size();
            int[] activeLevel = new int[nTotalSize];
            int[] walkstep = new int[nTotalSize];
            int[] results = new int[nTotalSize];
            int[] hbrate = new int[nTotalSize];
            int[] actType = new int[nTotalSize];
            LogUtil.logInfo(TAG13, "sleep alg start from: %s, nTotalSize:%d",
                    DateUtils.formatDateTimeMinutes(nBegDate), nTotalSize);
            for (int i = 0; i < nTotalSize; i++) {
                MinuteData mindata = minArray.get(i);

                // The mask clears bit 15 only and keeps every other bit. For example, 0x8005
                // becomes 0x0005 before it reaches the algorithm.
                activeLevel[i] = mindata.activityData & 0xffff7fff;
                walkstep[i] = mindata.walkSteps;
                hbrate[i] = mindata.heartRate;
                if (DisplayUtils.isSeries7000Device() ||
                        DisplayUtils.isSeries8000Device() ||
                        DisplayUtils.isOtherSeries8000Device()) {
                    LogUtil.logInfo(SLEEP_LOG_TAG, "mindata.skin_touch: %d,mindata.isWear:%d", mindata.skinTouch, mindata.isWear);
                    // On these series the stored heart rate is replaced. A minute with skinTouch
                    // above zero gets 71 plus nextInt(9), which is 71 to 79. Every other minute
                    // gets 0.
                    if (mindata.skinTouch > 0) {
                        hbrate[i] = 71 + (new Random()).nextInt(9);
                    } else {
                        hbrate[i] = 0;
                    }
                }
                actType[i] = mindata.actType;
            }
            // The flag passed here is true only when the device is neither MCT-disabled nor
            // other-MCT-disabled.
            clingSleepAlg(activeLevel, walkstep, actType, hbrate,
                    (!(DisplayUtils.isMctDisabledDevice() ||
                            DisplayUtils.isOtherMctDisabledDevice())),
                    results, nTotalSize);
            for (int i = 0; i < nTotalSize; i++) {
                MinuteData minstate = minArray.get(i);
                // Algorithm results of 4 or more are stored as state 1 with no sleep seconds.
                // Results 2 and 3 count as a full 60-second sleep minute. Results 0 and 1 keep
                // their value with 0 seconds.
                if (results[i] >= 4) {
                    minstate.sleepState = 1;
                    minstate.sleepSeconds = 0;
                } else {
                    minstate.sleepState = results[i];
                    minstate.sleepSeconds = (results[i] >= 2) ? 60 : 0;
                }

            }
            dbtool.updateMinuteDataList(minArray);
            minArray.clear();
        }
    }

    public static void clingSleepAlg(int[] activeLevel, int[] walkstep, int[] actType, int[] hbrate, boolean bDisableMCT, int[] results, int len) {
        LogUtil.logInfo(TAG13, "calling sleep alg: " + len);
        // bleControl is static and is not null-checked here, so it must be set before the sleep
        // algorithm is called.
        bleControl.cwsSleepAlg(activeLevel, walkstep, actType, hbrate, bDisableMCT, results, len);
    }

    public int NBIOTSportTypeConversion() {
        int nWorkoutType = 10001;
        // Requires upStreamHeader to be set. On non-NB-IoT devices the result is always 10001.
        switch (upStreamHeader.workoutType) {
            case 0:
                // On NB-IoT devices, workout types 0 to 17 map to 10000 plus the type. Any other
                // type keeps 10001.
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10000;
                break;
            case 1:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10001;
                break;
            case 2:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10002;
                break;
            case 3:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10003;
                break;
            case 4:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10004;
                break;
            case 5:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10005;
                break;
            case 6:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10006;
                break;
            case 7:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10007;
                break;
            case 8:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10008;
                break;
            case 9:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10009;
                break;
            case 10:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10010;
                break;
            case 11:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10011;
                break;
            case 12:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10012;
                break;
            case 13:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10013;
                break;
            case 14:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10014;
                break;
            case 15:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10015;
                break;
            case 16:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10016;
                break;
            case 17:
                nWorkoutType = !DisplayUtils.isNbIotDevice() ? nWorkoutType : 10017;
                break;
        }

        return nWorkoutType;
    }

    public int ClingSportTypeConversion() {
        int nWorkoutType;
        // Requires upStreamHeader to be set. The thousands digit comes from the device series,
        // tested in this order: 5000 (or other 5000), 7000, 8000 (or other 8000), 6000, and
        // otherwise 4000.
        switch (upStreamHeader.workoutType) {
            case 1:
                // Type 1 maps to series plus 2, so a 7000-series device yields 7002.
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5002 :
                        DisplayUtils.isSeries7000Device() ? 7002 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8002 :
                                        DisplayUtils.isSeries6000Device() ? 6002 : 4002;
                break;
            // Type 10 maps to series plus 1, so a 5000-series device yields 5001.
            case 10:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5001 :
                        DisplayUtils.isSeries7000Device() ? 7001 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8001 :
                                        DisplayUtils.isSeries6000Device() ? 6001 : 4001;
                break;
            case 3:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5003 :
                        DisplayUtils.isSeries7000Device() ? 7003 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8003 :
                                        DisplayUtils.isSeries6000Device() ? 6003 : 4003;
                break;
            case 4:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5004 :
                        DisplayUtils.isSeries7000Device() ? 7004 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8004 :
                                        DisplayUtils.isSeries6000Device() ? 6004 : 4004;
                break;
            case 5:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5005 :
                        DisplayUtils.isSeries7000Device() ? 7005 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8005 :
                                        DisplayUtils.isSeries6000Device() ? 6005 : 4005;
                break;
            case 6:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5006 :
                        DisplayUtils.isSeries7000Device() ? 7006 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8006 :
                                        DisplayUtils.isSeries6000Device() ? 6006 : 4006;
                break;
            case 7:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5007 :
                        DisplayUtils.isSeries7000Device() ? 7007 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8007 :
                                        DisplayUtils.isSeries6000Device() ? 6007 : 4007;
                break;
            // Types without a case, including 2, 8 and 9, map to the series base, such as 4000.
            default:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5000 :
                        DisplayUtils.isSeries7000Device() ? 7000 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8000 :
                                        DisplayUtils.isSeries6000Device() ? 6000 : 4000;
                break;
        }

        return nWorkoutType;
    }

    public interface RriDataListener {
        void onRriData(PERIPHERAL_GOGPS_RRI_DATA data);
    }

    private class PendingCommand {
        ActivityRecord activityRecord;
        String address;
        String fileName;
        byte[] payload;
        int length;
        int offset;
    }
}
