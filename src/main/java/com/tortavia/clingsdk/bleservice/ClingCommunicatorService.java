package com.tortavia.clingsdk.bleservice;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.text.TextUtils;

import util.ClingAppState;
import app.util.ClingBindCache;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import util.DeviceRecordUtil;
import app.util.LogUtil;
import util.TimestampStore;
import app.gps.db.GpsDataDao;
import app.gps.db.TrackTotalDao;
import app.net.ClingApi;
import app.net.ResponseListener;
import app.net.ServerRequest;
import database.DatabaseHelper;
import tracking.ActivityRecord;
import tracking.GpsProgressListener;
import transfer.TransferSession;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_PARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Service for communicating with BLE fitness devices: device binding, server unbinding,
 * time zone settings and GPS trail records.
 */
public final class ClingCommunicatorService extends ClingBleService {

  public interface DeviceEventListener {
    void onBindingChanged();

    void onRegistered();

    void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);

    void onAlarmUpdated();

    /**
     * Also called with the current adding flag and false when binding data received from the
     * device is invalid.
     */
    void onStatusChanged(boolean bAdding, boolean bSuccess);

    void onProgress(int nPercent);

    void onConnectionReady();

    void onMinuteData(MinuteData minData);

    void onStatusChanged2(boolean bStreaming, boolean bSuccess);

    void onBindSucceeded();

    void onSyncStarted();

    void onHeartRateStart();

    void onDistanceUpdate(double fDistanceKm);

    void onSyncFinished();

    void onDailyActivityUpdated();
  }

  public interface LocationFormatter {
    String format(double latitude, double longitude);
  }

  public interface AccDataListener {
    void onAccData(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY accData);
  }

  public interface RriDataListener {
    void onRriData(PERIPHERAL_GOGPS_RRI_DATA rriData);
  }

  /**
   * Receives RRI data in streaming mode.
   */
  public interface StreamRriListener {
    void onStreamRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA streamData);

    void onStreamRriBatch(PERIPHERAL_GOGPS_STREAM_RRI_DATA upStreams);

    void onStreamRriDataV2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 streamData);

    void onStreamRriParam(PERIPHERAL_GOGPS_STREAM_RRI_PARAM rriParam);
  }

  /**
   * Inner non-static class, so each instance holds a reference to the enclosing service.
   */
  private class PendingCommand {
    String fileName;
    String address;
    byte[] payload;
    int length;
    int offset;
    ActivityRecord activityRecord;
  }

  public static final String ACTION_CLING_ACTIVITY_UPDATE_RT =
      "com.tortavia.cling.bleservice.ACTION_CLING_ACTIVITY_UPDATE_RT";
  public static final String ACTION_CLING_ALERT_NOTIFICATION_FIND_PHONE_MESSAGE =
      "com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_FIND_PHONE_MESSAGE";
  public static final String ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE =
      "com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE";
  public static final String ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND =
      "com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND";
  public static final String ACTION_CLING_AURA_PILLREMIND_CONFIRMED =
      "com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED";
  public static final String ACTION_CLING_BLE_CONNECTION_STATUS =
      "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS";
  public static final String ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE =
      "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE";
  public static final String ACTION_CLING_DAILY_INFO_AVAILABLE =
      "com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE";
  public static final String ACTION_CLING_DAY_TOTAL_UPDATE =
      "com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE";
  public static final String ACTION_CLING_DEREGISTER =
      "com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER";
  public static final String ACTION_CLING_DEVICE_INFO_AVAILABLE =
      "com.tortavia.cling.bleservice.ACTION_CLING_DEVICE_INFO_AVAILABLE";
  public static final String ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED =
      "com.tortavia.cling.bleservice.ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED";
  public static final String ACTION_CLING_LEAP_ALMANAC_DOWNLOADED =
      "com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED";
  public static final String ACTION_CLING_MINUTE_DATA_COMMITED =
      "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED";
  public static final String ACTION_CLING_MINUTE_DATA_DBG =
      "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG";
  public static final String ACTION_CLING_MINUTE_DATA_DBG_ALL =
      "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG_ALL";
  public static final String ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED =
      "com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED";
  public static final String ACTION_CLING_SCAN_DEVICE_FOUND =
      "com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND";
  public static final String ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED =
      "com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED";
  public static final String ACTION_CLING_SOS_MESSAGE_RECEIVED =
      "com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED";
  public static final String ACTION_CLING_STREAMING_PROGRESS =
      "com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS";
  public static final String ACTION_CLING_TEMP_ALARM =
      "com.tortavia.cling.bleservice.ACTION_CLING_TEMP_ALARM";
  private static final String TAG13;
  public static final int ID_SYSTEM_CALENDAR = 5;
  public static final int ID_SYSTEM_EMAIL = 6;
  public static final int ID_SYSTEM_ENTERTAINMENT = 11;
  public static final int ID_SYSTEM_FINANCE = 9;
  public static final int ID_SYSTEM_FITNESS_HEALTH = 8;
  public static final int ID_SYSTEM_INCOMING_CALL = 1;
  public static final int ID_SYSTEM_LOCATION = 10;
  public static final int ID_SYSTEM_MISSED_CALL = 2;
  public static final int ID_SYSTEM_NEWS = 7;
  public static final int ID_SYSTEM_SNS = 4;
  public static final int ID_SYSTEM_VOICE_MAIL = 3;
  public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE =
      "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE";
  public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE =
      "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE";
  private static String lastDeviceId;
  private static DatabaseHelper dbHelper;
  private static Runnable pendingTask;
  private static final String ALMANAC_LOG_TAG;
  private static final String SLEEP_LOG_TAG;
  private static int sRetryCount;
  public static boolean mbClingCommServiceStarted;
  private static float lastDistanceKm;
  private static long lastEndTime;
  private static long walkStartTime;
  private static float lastDistance;
  private static float lastKcalAmount;
  private static int lastRunSteps;
  private static ClingNetWorkService networkService;
  private static ClingApi deviceManager;
  private static ArrayList foundDeviceList;
  private static ArrayList pairedDeviceList;
  private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
  private static PERIPHERAL_ACCOUNT_BINDING_DATA accountBindingData;
  private static int incomingCallCount;
  private static int missedCallCount;
  private static boolean registered;
  private static ClingBleControl bleControl;
  private static Handler handler;
  private static Handler deregisterHandler;
  private static Handler mainHandler2;
  private static Handler delayHandler;
  private static boolean activityCommitting;
  private static int bindDeviceRetries;
  private static int failCounter;
  private static boolean isAddingDevice;
  private static boolean serverBound;
  private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader;
  private static boolean newTrackStarted;
  private static Boolean cachedFlag;
  private static long almanacTimestamp;
  private static PendingCommand pendingCommand;
  private static DeviceEventListener serviceListener;
  private static AccDataListener accCallback;
  private static RriDataListener deviceStatusCallback;
  private static StreamRriListener dataSyncCallback;
  private static boolean loadRequested;
  private static ActivityRecord currentActivityRecord;
  private static double downloadProgress;
  private static int lastBindingState;
  private static int lastRegState;
  static Boolean bindStatusFlag;
  private static double lastLatitude2;
  private static double lastLongitude2;
  private static int lastSwimLapIndex;
  private static int downloadAttempts;
  private static long gpsTrailTimestamp;
  private static int commitCount;
  private static boolean trailRecordDisabled;
  private static long lastDisconnectTime;
  private static boolean almanacRequested;
  private static int commitCount2;
  private static boolean streamingActive;
  private static int uploadRetryCount;
  private static double almanacProgress;
  private static long lastDeviceSyncTime;
  private static int disconnectCount2;
  private static GpsProgressListener gpsProgressListener;
  private int connectAttempts = 0;
  private int mReconnectCount = 0;
  private TransferSession transferSession = null;
  private long lastScanTime = 0L;
  private final long creationTime;
  final int mMaxRetries;
  final int mRetryDelayMs;
  final int mSyncIntervalSec;
  final int mScanTimeoutSec;
  final int mConnectTimeoutSec;
  final int mStreamTimeoutSec;
  final int mCommitTimeoutSec;
  private final int mAckCode;
  private final int defaultMode;
  private final int mMaxPacketSize;
  private Runnable reconnectRunnable;
  private Runnable autoConnectTask;
  private Runnable mSyncTask;
  private Thread streamingThread;
  private boolean streamingStopped;
  private ResponseListener networkCallback;
  protected final BroadcastReceiver bleReceiver;
  private final long mScanPeriodMs;
  private boolean deviceDataRequested;
  private final long mSyncDelayMs;
  private long lastSyncTime;
  private Runnable commitRetryTask;
  private int mRetryCount;
  private Runnable autoSyncTask;
  private boolean deregisterNetFlag;
  private LocationFormatter commLocationFormatter;
  private long lastActionTime;
  private long lastLostCheckTime;
  final long mMaxSyncWaitMs;
  final long mLostTimeoutMs;

  static {
    TAG13 = "ClingCommunicatorService";
    String simpleName = ClingCommunicatorService.class.getSimpleName();
    ALMANAC_LOG_TAG = simpleName + "_EPH";
    SLEEP_LOG_TAG = simpleName + "_SLP";
    sRetryCount = 0;
    mbClingCommServiceStarted = false;
    lastDistanceKm = 0.0F;
    lastEndTime = 0L;
    walkStartTime = 0L;
    lastDistance = 0.0F;
    lastKcalAmount = 0.0F;
    lastRunSteps = 0;
    networkService = null;
    deviceManager = null;
    foundDeviceList = null;
    pairedDeviceList = null;
    deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
    accountBindingData = new PERIPHERAL_ACCOUNT_BINDING_DATA();
    incomingCallCount = 0;
    missedCallCount = 0;
    registered = false;
    bleControl = null;
    handler = null;
    deregisterHandler = null;
    mainHandler2 = null;
    delayHandler = null;
    activityCommitting = false;
    // The bind retry counter starts at 1, not 0.
    bindDeviceRetries = 1;
    failCounter = 0;
    isAddingDevice = false;
    serverBound = false;
    gogpsUpHeader = null;
    newTrackStarted = true;
    // cachedFlag and bindStatusFlag both start as Boolean.FALSE.
    Boolean falseValue = cachedFlag = Boolean.FALSE;
    almanacTimestamp = 0L;
    pendingCommand = null;
    serviceListener = null;
    accCallback = null;
    deviceStatusCallback = null;
    dataSyncCallback = null;
    loadRequested = false;
    currentActivityRecord = null;
    downloadProgress = -1.0;
    lastBindingState = -1;
    lastRegState = -1;
    bindStatusFlag = falseValue;
    lastLatitude2 = 0.0;
    lastLongitude2 = 0.0;
    lastSwimLapIndex = 0;
    downloadAttempts = 0;
    gpsTrailTimestamp = 0L;
    commitCount = 0;
    trailRecordDisabled = false;
    lastDisconnectTime = -1L;
    almanacRequested = false;
    commitCount2 = 0;
    streamingActive = false;
    uploadRetryCount = 0;
    almanacProgress = -1.0;
    lastDeviceSyncTime = 0L;
    disconnectCount2 = 0;
    gpsProgressListener = null;
  }

  /**
   * Inserts one upstream GPS block keyed by the given timestamp, using the shared writable
   * database.
   */
  private void saveGpsUpstreamData(PERIPHERAL_GOGPS_UPSTREAMDATA upstreamData, long timestamp) {
    GpsDataDao.getInstance().insertUpstreamData(
        DatabaseHelper.getInstance().getWritableDatabase(), upstreamData, timestamp);
  }

  /**
   * Applies the binding data received from the device. It saves the binding locally, stores the
   * device id as clingId, answers the device with an auth token, and records the registered id.
   * Invalid binding data only reports failure to the listener, with the current adding flag.
   */
  private void sendBindingInfo() {
    if (isBindingDataValid(accountBindingData)) {
      String peripheralMacAddress = getPeripheralMacAddress();
      String bleTag = ClingBleService.TAG;
      LogUtil.debug(bleTag, "sendBindingInfo: mRegBindingInfo.deviceID is: %s",
          accountBindingData.deviceID);
      LogUtil.debug(bleTag,
          "sendBindingInfo, mstrTriedToConnectDeviceName: "
              + ClingBleService.mstrTriedToConnectDeviceName + ", clingid: "
              + ClingAppState.getInstance().clingId);
      ClingBindCache.getInstance().saveBinding(ClingAppState.getInstance().getUserId(),
          accountBindingData.deviceID, peripheralMacAddress);
      DeviceRecordUtil.recordDevice(ClingAppState.getInstance().getAccount().accountName,
          accountBindingData.deviceID);
      // The assignment sets ClingAppState.clingId, and the same value is written to preferences.
      ClingSharedPreferenceUtil.setDeviceId(
          ClingAppState.getInstance().clingId = accountBindingData.deviceID);
      ClingBleControl control = bleControl;
      if (control != null) {
        LogUtil.debug(TAG13, "sendBindingInfo: Code_Key is set");
      } else {
        LogUtil.debug(TAG13, "sendBindingInfo: mBleCtrl==null");
      }
      // The token is built from the same binding data and user id that were just cached. It is
      // only sent when bleControl is set.
      serverAuthResponse(buildAuthToken(accountBindingData, ClingAppState.getInstance().getUserId()));
      setRegisteredDeviceID(accountBindingData.deviceID);
      LogUtil.debug(bleTag,
          "sendBindingInfo 2, mstrTriedToConnectDeviceName: "
              + ClingBleService.mstrTriedToConnectDeviceName + ", clingid: "
              + ClingAppState.getInstance().clingId);
      // Completion is skipped when skipSync is set. The binding is then stored, but
      // onBindingFinished is not called.
      if (!ClingSharedPreferenceUtil.skipSync) {
        onBindingFinished();
      }
    } else {
      DeviceEventListener listener = serviceListener;
      if (listener != null) {
        listener.onStatusChanged(isAddingDevice, false);
      }
    }
  }

  /**
   * handler is static and starts as null. It must be assigned before any message is sent, or this
   * call throws NullPointerException.
   */
  private void sendHandlerMessage(int what) {
    handler.sendEmptyMessage(what);
  }

  private void sendEventAvailableMessage() {
    sendHandlerMessage(1014);
  }

  private void serverAuthResponse(String token) {
    LogUtil.debug(TAG13, "serverAuthResponse()");
    ClingBleControl control = bleControl;
    if (control != null) {
      control.cwsFinishBinding(token);
    }
  }

  private void saveSyncTimestamp(long timestamp) {
    TimestampStore.getInstance().setSyncTimestamp(timestamp);
  }

  /**
   * Pushes the phone's DST offset and then its GMT offset to the device. Unlike
   * serverAuthResponse, this does not check bleControl for null.
   */
  private void syncTimeZoneOffsets() {
    int dstOffset = DateUtils.getDstOffset();
    String tag = TAG13;
    LogUtil.debug(tag, "setDstOffset noffset  is " + dstOffset);
    bleControl.cwsSetDstOffset(dstOffset);
    LogUtil.debug(tag, "diffsec: get timezone: " + DateUtils.getGmtOffset());
    bleControl.cwsSetGmtOffset(DateUtils.getGmtOffset());
  }

  private void saveStreamTimestamp(long timestamp) {
    TimestampStore.getInstance().setStreamTimestamp(timestamp);
  }

  /**
   * Clears binding state in this order: register state 0, no current device, deRegister, user info
   * reset, and cached binding removed for the user. It then posts message 1006.
   */
  private void clearLocalBinding() {
    ClingSharedPreferenceUtil.setRegisterState(0);
    ClingAppState.getInstance().currentDevice = null;
    deRegister();
    ClingAppState.getInstance().getUserInfo().reset();
    int userId = ClingAppState.getInstance().getUserId();
    ClingBindCache.getInstance().removeBinding(userId);
    sendHandlerMessage(1006);
  }

  /**
   * Asks the server to unbind the current device. Nothing happens at all in local-only mode. If
   * the network service is missing or building the request throws, message 1007 is sent instead. A
   * queued request returns early, so 1007 is not sent in that case.
   */
  private void unbindDeviceWithServer() {
    if (!ClingSharedPreferenceUtil.localOnly) {
      if (networkService != null) {
        // Both flags are cleared before the request is queued, so they read false until the
        // response arrives through networkCallback.
        serverBound = false;
        deregisterNetFlag = false;
        try {
          String tag = TAG13;
          LogUtil.debug(tag, "unbinding device with server");
          Map map = new HashMap<>();
          prepareUnbinding();
          map.put("userid",
              String.format("%d", Integer.valueOf(ClingAppState.getInstance().getUserInfo().userId)));
          int deviceType = ClingSharedPreferenceUtil.getDeviceType();
          String deviceName = ClingSharedPreferenceUtil.getDeviceName(deviceType);
          // heart rate straps are unbound as "heart", everything else as "cling"
          map.put("type",
              deviceType == 12 && deviceName.equals("Polar H7")
                  || deviceType == 13 && deviceName.equals("BT_HRM")
                  || deviceType == 14 && deviceName.equals("GM101")
                  || deviceType == 15 && deviceName.equals("HRM_Sensor")
                  || deviceType == 16 && deviceName.equals("BT-HRM") ? "heart" : "cling");
          String emptyParam = "";
          if (getmRegDeviceInfo() == null) {
            LogUtil.debug(tag, "unbinding device with server getmRegDeviceInfo()==null");
          } else {
            LogUtil.debug(tag, "unbinding device with server getmRegDeviceInfo()!=null");
          }
          // If there is no registered device info, or its clingId is empty, an empty string is
          // sent as param.
          map.put("param",
              getmRegDeviceInfo() != null && !TextUtils.isEmpty(getmRegDeviceInfo().clingId)
                  ? getmRegDeviceInfo().clingId : emptyParam);
          ServerRequest request = new ServerRequest("unbindDevice", map, networkCallback);
          networkService.addRequest(request);
          return;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      sendHandlerMessage(1007);
    }
  }

  /**
   * Merges a device GPS header into the stored one and detects track boundaries. A header whose
   * timestamp differs from the stored one starts a new track, and so does the very first header,
   * because no header is stored yet and the flag also starts true. On a new track the commit
   * counter and the disconnect time are reset. Requires deviceInfo to be non-null.
   */
  private void updateGoGpsHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header, boolean updatePosition) {
    checkGpsStreamState();
    header.check();
    String tag = TAG13;
    LogUtil.debug(tag, "updateGoGpsHeader is " + header.toString());
    PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 currentHeader = gogpsUpHeader;
    if (currentHeader == null) {
      // The first header is stored as a new instance built from the argument, so later calls
      // update that instance through setByModel.
      gogpsUpHeader = new PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(header);
      newTrackStarted = true;
    } else {
      if (header.timestamp != currentHeader.timestamp) {
        newTrackStarted = true;
      }
      currentHeader.setByModel(header);
    }
    if (newTrackStarted) {
      commitCount = 0;
      lastDisconnectTime = -1L;
    }
    // Position is read from the stored header after the merge, so it reflects the fields just set
    // from this header.
    if (updatePosition) {
      PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 storedHeader = gogpsUpHeader;
      lastLatitude2 = storedHeader.latitude;
      lastLongitude2 = storedHeader.longitude;
    }
    // A track whose timestamp already has a saved total is flagged so it is not recorded again.
    if (TrackTotalDao.getInstance().findByTimestamp(header.timestamp) != null) {
      trailRecordDisabled = true;
    } else {
      trailRecordDisabled = false;
    }
    int gpsBlockCnt = deviceInfo.gpsBlockCnt;
    // Progress is skipped when the block count is zero. The cast to float before dividing keeps
    // the fraction, for example blkIndex 5 of 20 blocks gives 0.25, where integer division would
    // give 0.
    if (gpsBlockCnt != 0) {
      float progress = (float) gogpsUpHeader.blkIndex / gpsBlockCnt;
      LogUtil.debug(tag, "GPSprocess : " + progress);
      GpsProgressListener listener = gpsProgressListener;
      if (listener != null) {
        listener.onProgress(progress);
      }
    }
  }

  /**
   * Selects the sport type conversion by device family. Peak watch, band and tracker take
   * priority, then NB-IoT, and all other devices use the Cling conversion. gogpsUpHeader must be
   * set, because the log line dereferences it.
   */
  private void updateGogpsTrailRecord(long startTime, long duration, float distance, float calories) {
    GpsDataDao gpsDataDao = GpsDataDao.getInstance();
    String tag = TAG13;
    LogUtil.debug(tag, "updateGogpsTrailRecord mGogpsUpHeader.workoutType is " + gogpsUpHeader.workoutType);
    int sportType;
    if (!ClingSharedPreferenceUtil.isPeakWatch() && !ClingSharedPreferenceUtil.isPeakBand()
        && !ClingSharedPreferenceUtil.isPeakTracker()) {
      if (ClingSharedPreferenceUtil.isNbIotDevice()) {
        sportType = NBIOTSportTypeConversion();
      } else {
        sportType = ClingSportTypeConversion();
      }
    } else {
      sportType = PeakSportTypeConversion();
    }
    LogUtil.debug(tag, "updateGogpsTrailRecord nSportType is " + sportType);
    // The end time is startTime plus duration, for example 1000 and 600 give 1600, in whatever
    // unit the caller passes. The two trailing arguments are always 0 here.
    gpsDataDao.updateTrailRecord(sportType, startTime, startTime + duration, duration, distance, calories, 0, 0);
  }

  private void updateGogpsTrailRecordPeakSwim(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo) {
    GpsDataDao gpsDataDao = GpsDataDao.getInstance();
    int peakSportType = PeakSportTypeConversion();
    // For swim records, an NB-IoT device overrides the Peak conversion, even though the Peak value
    // has already been computed.
    int sportType = ClingSharedPreferenceUtil.isNbIotDevice() ? NBIOTSportTypeConversion() : peakSportType;
    LogUtil.debug(TAG13, "updateGogpsTrailRecord_PeakSwim gogpsUpTrackInfo is " + trackInfo.toString());
    gpsDataDao.updateSwimTrailRecord(sportType, trackInfo);
  }
}
