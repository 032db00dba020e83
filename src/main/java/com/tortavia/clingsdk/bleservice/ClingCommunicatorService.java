/*
 * Runs as an Android bound service between the band control layer, reached through the static
 * bleControl, and the rest of the app. Band callbacks named jres* carry minute data, day totals,
 * GPS and swim trails, RRI samples and pill confirmations; the service stores them in the database
 * and DeviceState and reports them to one DeviceEventListener. Commands go out through cws* calls,
 * while events going back in mostly pass through messageHandler, which turns each MSG_CLING_* code
 * into a broadcast or a network upload. Nearly all state is static: binding data, device info, the
 * GPS header with its running trail totals, pending minute data and the handlers. onCreate must
 * run before anything sends a message or touches bleControl, and setNetworkService must run before
 * server binding, unbinding or uploads do anything.
 */
package com.tortavia.clingsdk.bleservice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import app.ble.GattUuids;
import app.gps.db.GpsDataDao;
import app.gps.db.MedicineHistoryDao;
import app.gps.db.MedicineRemindDao;
import app.gps.db.TrackTotalDao;
import app.model2.AddressRecord;
import app.model2.CallNotice;
import app.model2.DeviceConfig;
import app.model2.HealthRecord;
import app.model2.LostDeviceInfo;
import app.model2.LostItem;
import app.model2.MemberProfile;
import app.model2.NotificationConfig;
import app.model2.PillReminder;
import app.model2.UserProfile;
import app.model2.WeightedValue;
import broadcast.MessageBroadcaster;
import app.net.ClingApi;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingBindCache;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceCodeCrypto;
import app.util.DeviceState;
import app.util.DeviceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.LostDeviceTable;
import app.util.UserInfoDao;
import app.util.VersionUtil;
import app.widget.WidgetUpdater;
import callback.ActivityRecord;
import callback.DownloadCallback;
import callback.GpsDataListener;
import callback.GpsProgressListener;
import cling.db.DatabaseHelper;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRI_REQPARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_PARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODYNEW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_ENTRY_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import model.ClingMessage;
import util.DeviceRecordUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for communicating with BLE fitness devices: device binding, server unbinding,
 * time zone settings and GPS trail records.
 */
public final class ClingCommunicatorService extends ClingBleService {

  /**
   * Events of the band for the screens. Each event has the name the service calls; a screen may
   * implement it under another name it was written with (onDeviceInfoAvailable, onDeregisterDone,
   * ...), which the default body hands the event on to.
   */
  public interface DeviceEventListener {
    /**
     * Each default routes the event name the service calls to the older name a screen may
     * implement. Here onBindingChanged lands in onPerformRegistrationEnd, so a screen written
     * against either name receives the event.
     */
    default void onBindingChanged() {
      onPerformRegistrationEnd();
    }

    /**
     * performRegisteration calls this when the band is authorized and its bonded user id equals
     * the current account id. There is no forward, so a plain DeviceEventListener hears it only
     * under this name.
     */
    default void onRegistered() {
    }

    /**
     * updateDeviceInfo calls this with the DeviceState copy of the info after each read that
     * returns a clingId. The default passes it on to onDeviceInfoAvailable.
     */
    default void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
      onDeviceInfoAvailable(deviceInfo);
    }

    /** The collected minute data has been committed. */
    default void onAlarmUpdated() {
    }

    /**
     * Callers and their pairs: endRegistration passes (clingIdBound, true), sendBindingInfo passes
     * (isAddingDevice, false) when the binding data is incomplete, and the bindDevice network
     * failure passes (false, false) once retries run out. Both values go straight to
     * onEndRegistration.
     */
    default void onStatusChanged(boolean bAdding, boolean bSuccess) {
      onEndRegistration(bAdding, bSuccess);
    }

    /** The firmware upgrade failed with this code. */
    default void onProgress(int nPercent) {
      // This one entry carries several codes. It gets the failure code from
      // jresFirmwareUpdateFailed, 1 from setFirmwareParams, 3 through onFirmwareUpgradeRejected
      // and 1 through the int onFirmwareUpgradeProgress. A screen therefore sees all of them in
      // onFirmwareUpgradeFailed.
      onFirmwareUpgradeFailed(nPercent);
    }

    /**
     * performRegisteration calls this after deregistering an authorized band that has no
     * registered id for a signed-in member. The default passes it on to
     * onRegistrationDeregFinished.
     */
    default void onConnectionReady() {
      onRegistrationDeregFinished();
    }

    /**
     * processStreamingData calls this once per expanded minute, in timestamp order, before
     * appendMinuteDataList saves the batch. A listener may therefore see minutes that are not in
     * the database yet.
     */
    default void onMinuteData(MinuteData minData) {
    }

    /**
     * Callers and their pairs: the deferred stop task passes (deviceFlag, deregisterNetFlag),
     * deRegister passes (clingIdBound, deregisterNetFlag), and a failed unbind request passes
     * (false, false). The default hands the same pair to both onDeregisterDone and onStateChanged.
     */
    default void onDeregisterFinished(boolean bStreaming, boolean bSuccess) {
      onDeregisterDone(bStreaming, bSuccess);
      onStateChanged(bStreaming, bSuccess);
    }

    /**
     * jresFirmwareUpdateCompleted raises this event. The default forwards it to
     * onFirmwareUpgradeComplete.
     */
    default void onBindSucceeded() {
      onFirmwareUpgradeComplete();
    }

    /** The band is connected. */
    default void onSyncStarted() {
    }

    /**
     * jresStreamingProgressUpdated calls this after every progress report from the band, so it
     * fires many times during one sync. The default forwards it to onStreamingProgressUpdate.
     */
    default void onHeartRateStart() {
      onStreamingProgressUpdate();
    }

    /** Firmware upgrade progress, 0 to 1. */
    default void onDistanceUpdate(double fDistanceKm) {
      // jresFirmwareUpdateProgress passes its value as a double. That selects the double overload
      // of onFirmwareUpgradeProgress, not the int overload that reports a failure code.
      onFirmwareUpgradeProgress(fDistanceKm);
    }

    /** The band is disconnected. */
    default void onSyncFinished() {
    }

    /**
     * This has no default forward here. CommCallback routes it to onStreamingStopped and
     * onUserProfileSet.
     */
    default void onDailyActivityUpdated() {
    }

    /**
     * onGattReady calls this. The default maps it to onSyncStarted, so a screen implementing
     * onSyncStarted hears that the band is connected.
     */
    default void onDeviceConnected() {
      onSyncStarted();
    }

    /**
     * onDisconnectCleanup calls this after the band layer is stopped and pending minute data has
     * been committed. The default maps it to onSyncFinished.
     */
    default void onDeviceDisconnected() {
      onSyncFinished();
    }

    /**
     * updatePeripheralFirmwareNow calls this when the upgrade call returns 3. The default turns it
     * into onProgress(3), which a plain listener receives as onFirmwareUpgradeFailed(3).
     */
    default void onFirmwareUpgradeRejected() {
      onProgress(3);
    }

    /**
     * This is the int overload. updatePeripheralFirmwareNow passes the literal 1 here when the
     * upgrade call returns a non-zero code other than 3, so this path reports a failure code
     * through onProgress rather than a fraction.
     */
    default void onFirmwareUpgradeProgress(int nProgress) {
      onProgress(nProgress);
    }

    default void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
    }

    default void onEndRegistration(boolean bNetSuccess, boolean bBleSuccess) {
    }

    default void onFirmwareUpgradeFailed(int errorCode) {
    }

    default void onRegistrationDeregFinished() {
    }

    default void onDeregisterDone(boolean bNetSuccess, boolean bBleSuccess) {
    }

    default void onStateChanged(boolean bNetSuccess, boolean bBleSuccess) {
    }

    default void onFirmwareUpgradeComplete() {
    }

    default void onStreamingProgressUpdate() {
    }

    /**
     * This is the double overload, reached from onDistanceUpdate with the firmware progress value,
     * which is a fraction.
     */
    default void onFirmwareUpgradeProgress(double progress) {
    }

    default void onPerformRegistrationEnd() {
    }

    default void onForceUpgradeBeforeReg() {
    }
  }

  /**
   * The band events under the names the main screen and the pairing screen implement; set with
   * SetCommCallback like any DeviceEventListener.
   */
  public interface CommCallback extends DeviceEventListener {
    /**
     * Overrides the DeviceEventListener default so one device-info event reaches
     * onDeviceInfoAvailable and then onDeviceInfoReceived.
     */
    default void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
      onDeviceInfoAvailable(deviceInfo);
      onDeviceInfoReceived(deviceInfo);
    }

    /**
     * One commit event from jresCommitActivities reaches onStreamingCommitted and then
     * onDataSyncFinished.
     */
    default void onAlarmUpdated() {
      onStreamingCommitted();
      onDataSyncFinished();
    }

    /**
     * This boolean-pair overload fans out to three names. The onStatusChanged(int) overload below
     * is separate and is reached from onProgress.
     */
    default void onStatusChanged(boolean bNetSuccess, boolean bBleSuccess) {
      onEndRegistration(bNetSuccess, bBleSuccess);
      onSyncStateChanged(bNetSuccess, bBleSuccess);
      onRegistrationFinished(bNetSuccess, bBleSuccess);
    }

    /**
     * A failure code reaches onFirmwareUpgradeFailed, onStatusChanged(int) and onDataSyncProgress.
     * For example, a failing setFirmwareParams gives each of them 1.
     */
    default void onProgress(int errorCode) {
      onFirmwareUpgradeFailed(errorCode);
      onStatusChanged(errorCode);
      onDataSyncProgress(errorCode);
    }

    /**
     * The connection-ready event from performRegisteration reaches onRegistrationDeregFinished and
     * onStreamingStarted.
     */
    default void onConnectionReady() {
      onRegistrationDeregFinished();
      onStreamingStarted();
    }

    /**
     * Each minute built by processStreamingData reaches both onStreamingMinuteData and
     * onMinuteDataReceived, with the same object.
     */
    default void onMinuteData(MinuteData minData) {
      onStreamingMinuteData(minData);
      onMinuteDataReceived(minData);
    }

    /**
     * Unlike the DeviceEventListener default, this fan-out goes to onDeregisterDone,
     * onFileStateChanged and onConnectionStateChanged. onStateChanged is not called from here, so
     * a CommCallback that overrides only onStateChanged hears nothing when a deregister finishes.
     */
    default void onDeregisterFinished(boolean bNetSuccess, boolean bBleSuccess) {
      onDeregisterDone(bNetSuccess, bBleSuccess);
      onFileStateChanged(bNetSuccess, bBleSuccess);
      onConnectionStateChanged(bNetSuccess, bBleSuccess);
    }

    /**
     * A finished firmware update reaches onFirmwareUpgradeComplete, onDeviceReady and
     * onFirmwareUpgradeFinished, in that order.
     */
    default void onBindSucceeded() {
      onFirmwareUpgradeComplete();
      onDeviceReady();
      onFirmwareUpgradeFinished();
    }

    /**
     * Every streaming progress report reaches onStreamingProgressUpdate and onDataSyncStarted, so
     * onDataSyncStarted also fires many times during one sync.
     */
    default void onHeartRateStart() {
      onStreamingProgressUpdate();
      onDataSyncStarted();
    }

    /**
     * Firmware progress from jresFirmwareUpdateProgress reaches the double
     * onFirmwareUpgradeProgress and onUploadProgress with the same value.
     */
    default void onDistanceUpdate(double progress) {
      onFirmwareUpgradeProgress(progress);
      onUploadProgress(progress);
    }

    /**
     * The binding-changed event fans out to onPerformRegistrationEnd, onUploadFailed and
     * onDeviceSetupFinished.
     */
    default void onBindingChanged() {
      onPerformRegistrationEnd();
      onUploadFailed();
      onDeviceSetupFinished();
    }

    /**
     * A matching bond user id in performRegisteration reaches onUploadFinished and
     * onDeviceTimeSynced.
     */
    default void onRegistered() {
      onUploadFinished();
      onDeviceTimeSynced();
    }

    /**
     * The daily-activity event reaches onStreamingStopped and onUserProfileSet.
     */
    default void onDailyActivityUpdated() {
      onStreamingStopped();
      onUserProfileSet();
    }

    default void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
    }

    default void onDeviceReady() {
    }

    default void onSyncStateChanged(boolean bNetSuccess, boolean bBleSuccess) {
    }

    default void onStatusChanged(int errorCode) {
    }

    default void onStreamingStarted() {
    }

    default void onStreamingMinuteData(MinuteData minData) {
    }

    default void onFileStateChanged(boolean bNetSuccess, boolean bBleSuccess) {
    }

    default void onStreamingStopped() {
    }

    default void onStreamingCommitted() {
    }

    default void onUploadProgress(double progress) {
    }

    default void onUploadFinished() {
    }

    default void onUploadFailed() {
    }

    default void onDataSyncStarted() {
    }

    default void onDataSyncProgress(int errorCode) {
    }

    default void onMinuteDataReceived(MinuteData minData) {
    }

    default void onConnectionStateChanged(boolean bNetSuccess, boolean bBleSuccess) {
    }

    default void onDataSyncFinished() {
    }

    default void onDeviceSetupFinished() {
    }

    default void onFirmwareUpgradeFinished() {
    }

    default void onUserProfileSet() {
    }

    default void onDeviceTimeSynced() {
    }

    default void onRegistrationFinished(boolean bNetSuccess, boolean bBleSuccess) {
    }
  }



  /**
   * getLocationName asks the formatter set with setCommLocListener for a place name. When no
   * formatter is set, the name is null.
   */
  public interface LocationFormatter {
    String format(double latitude, double longitude);
  }

  /**
   * getAvailableGOGPSAccData calls this up to twice per packet with the same entry object, filled
   * first from sample 0 and then from sample 1. A listener that keeps the entry must copy it
   * before returning.
   */
  public interface AccDataListener {
    void onAccData(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY accData);
  }

  /**
   * Receives each RRI packet unchanged from jresReceivedRriData.
   */
  public interface RriDataListener {
    void onRriData(PERIPHERAL_GOGPS_RRI_DATA rriData);
  }

  /**
   * Receives RRI data in streaming mode.
   */
  public interface StreamRriListener {
    /**
     * Receives the closing stream packet from jresReceivedStreamRriEnd, which sets timeavailable
     * to true before the call.
     */
    void onStreamRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA streamData);

    /**
     * Receives ordinary stream packets from jresReceivedStreamRriData, which sets timeavailable to
     * false before the call.
     */
    void onStreamRriBatch(PERIPHERAL_GOGPS_STREAM_RRI_DATA upStreams);

    /**
     * Receives version-2 stream packets unchanged from jresReceivedStreamRriDataV2.
     */
    void onStreamRriDataV2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 streamData);

    /**
     * Receives the band's parameter reply from jresReceivedStreamRriParam. Implementing it is
     * optional.
     */
    default void onStreamRriParam(PERIPHERAL_GOGPS_STREAM_RRI_PARAM rriParam) {
    }
  }

  /**
   * Holds the parameters of one file transfer between downloadFile and the delayed
   * applyFileDownloadParams, which passes them to bleControl.updateFileDownloadParams. The address
   * field holds the second file name given by updateAlmanac, updateClockFace or
   * updateStaticAlmanac. length is 0 for both almanac files.
   */
  private class PendingCommand {
    String fileName;
    String address;
    byte[] payload;
    int length;
    int offset;
    ActivityRecord activityRecord;
  }

  /**
   * Action strings for local broadcasts. messageHandler sends them through sendActionBroadcast
   * using literals with the same text, and createBroadcastFilter repeats the background action.
   * Changing a value here means changing those literals too.
   */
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
  private static final String TAG;
  /**
   * Smart notification category numbers. handleSmartNoticeIntent passes 1 for incoming calls, 2
   * for missed calls and 4 for SMS as the category argument, matching ID_SYSTEM_INCOMING_CALL,
   * ID_SYSTEM_MISSED_CALL and ID_SYSTEM_SNS.
   */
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
  /**
   * Intent extra keys. commitFailedMinData puts the number of rows about to be saved under the
   * DATA_SIZE key of the ACTION_CLING_MINUTE_DATA_DBG broadcast.
   */
  public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE =
      "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE";
  public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE =
      "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE";
  /**
   * The bind retry runnable, created in onCreate. onNetworkFailed posts it through handler with a
   * delay of bindDeviceRetries seconds.
   */
  private static Runnable pendingTask;
  private static final String ALMANAC_LOG_TAG;
  private static final String SLEEP_LOG_TAG;
  private static int sRetryCount;
  /**
   * onStartCommand sets this to true. The shown code assigns it nowhere else after the static
   * initializer.
   */
  public static boolean mbClingCommServiceStarted;
  /**
   * Trail state kept by jresUpdateGoGPSUpData. lastDistanceKm is the previous point's distance,
   * handed to saveGogpsUpstreamData. nextExpectedTimestamp is one more than the session timestamp
   * of the current run of points.
   */
  private static float lastDistanceKm;
  /**
   * lastEndTime, lastDistance and lastKcal hold the latest GPS point.
   * jresSetBodyAnswerAndSportType writes them into a trail record, using nextExpectedTimestamp as
   * the start time.
   */
  private static long lastEndTime;
  private static long nextExpectedTimestamp;
  private static float lastDistance;
  private static float lastKcal;
  private static int lastRunSteps;
  /**
   * Set by setNetworkService. While it is null, server binding and unbinding, uploads, almanac
   * downloads and the connection-record upload are skipped or reported as failed.
   */
  private static ClingNetWorkService clingNetworkService;
  /**
   * Built from clingNetworkService in setNetworkService once Init succeeds. The profile,
   * lost-device, found-device and pill-confirm requests go through it.
   */
  private static ClingApi deviceManager;
  /**
   * Pending MinuteData rows. appendMinuteDataList adds to the list under its own lock, and
   * commitAllMinData saves and clears it under the same lock. The list is created on the first
   * append.
   */
  private static ArrayList foundDeviceList;
  private static ArrayList pairedDeviceList;
  /**
   * Latest device info read from the band. It starts as an empty object, but
   * setmRegDeviceInfo(null), called from onDisconnectCleanup and resetBle, sets it to null.
   * onLoopStart, jresForceAuthSignaled and isWriteOnlyMode check for that null.
   */
  private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
  /**
   * Binding data last passed to jresSendBindingInfo. sendBindingInfo, requestBindDevice and
   * jresBindingCompleted read its deviceID, token and version.
   */
  private static PERIPHERAL_ACCOUNT_BINDING_DATA accountBindingData;
  /**
   * Counts sent as the notification number. Each ring or missed call raises its count. Offhook and
   * missed-call events lower the incoming count, never below zero.
   */
  private static int incomingCallCount;
  private static int missedCallCount;
  /**
   * Set true when binding completes and cleared by disconnect and deRegister. While it is false,
   * jresBindingStateChanged runs performRegisteration.
   */
  private static boolean registered;
  /**
   * The band control singleton, set in onCreate after initialize succeeds. Every cws* call goes
   * through it, and several callers dereference it without a null check, so they need onCreate to
   * have set it.
   */
  private static ClingBleControl bleControl;
  private static Handler handler;
  /**
   * All four handlers are created in onCreate, so they post to the main thread. messageHandler
   * turns MSG_CLING_* codes into broadcasts and uploads. handler posts bind retries. delayHandler
   * posts commit retries and the stop task that runs after deregistration.
   */
  private static Handler deregisterHandler;
  private static Handler messageHandler;
  private static Handler delayHandler;
  /**
   * Guard that lets commitActivities do its work once until jresActivityDailyUpdated clears the
   * flag right after its own commitActivities call. isActivityCommitting exposes the flag.
   */
  private static boolean activityCommitting;
  /**
   * Bind retry counter, starting at 1. Trace of repeated failures: the first is retried after 1 s,
   * and pendingTask raises the counter to 2. The next retries follow after 2, 3, 4 and 5 s. A
   * failure with the counter at 6 goes to onStatusChanged(false, false) instead.
   */
  private static int bindDeviceRetries;
  /**
   * Counts firmware failures with code 3 that were handled by disconnecting. While it is 0, such a
   * failure disconnects the band instead of notifying the listener.
   */
  private static int failCounter;
  /**
   * Passed as the first value of onStatusChanged when sendBindingInfo finds the binding data
   * incomplete.
   */
  private static boolean isAddingDevice;
  private static boolean serverBound;
  /**
   * Copy of the latest GPS header. The sport type conversions, trail records and swim lap
   * distances all read it, so they need a header to have arrived first.
   */
  private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 upStreamHeader;
  /**
   * True when the next GPS body starts a new track. Headers set it. The first body handled
   * afterwards clears it and resets the running position and distance.
   */
  private static boolean newTrackStarted;
  /**
   * True while a pace-running session reported by the band is open. While it is true,
   * loadDeviceData and loadDeviceInfo do nothing. onPeriodicCheck clears it once more than 120 s
   * have passed since almanacTimestamp.
   */
  private static Boolean cachedFlag;
  /**
   * Time in seconds when cachedFlag was last set by jresReceivePaceRunningMsg.
   */
  private static long almanacTimestamp;
  private static PendingCommand pendingFileDownload;
  private static DeviceEventListener serviceListener;
  private static AccDataListener accCallback;
  private static RriDataListener rriCallback;
  private static StreamRriListener streamRriCallback;
  /**
   * Set by loadDeviceData and by progress reports below 100. The next commitActivities consumes it
   * to run the stride update, sleep calculation and uploads.
   */
  private static boolean loadRequested;
  /**
   * Callback of the file transfer in progress. Completion, failure, progress and connection
   * changes are reported to it.
   */
  private static ActivityRecord fileDownloadCallback;
  /**
   * Last progress value passed on. Starting at -1 makes sure a first report of 0 is still passed
   * on.
   */
  private static double downloadProgress;
  /**
   * Last logged binding and registration states. Starting at -1 makes sure the first readings are
   * logged.
   */
  private static int lastBindingState;
  private static int lastRegState;
  /**
   * One-shot guard for initNetworkState. The first call sets it, and later calls do nothing.
   */
  static Boolean bindStatusFlag;
  /**
   * Position taken from the header when updatePosition is true. It is in the units of the body
   * deltas, which updateGoGPSUpBodyEntry divides by 1000000 to get degrees. A value within 0.01 of
   * zero on both axes is treated as no position.
   */
  private static double headerLatitude;
  private static double headerLongitude;
  /**
   * Index of the last swim lap stored. A body with the same index, or index 0, is skipped.
   */
  private static int lastSwimLapIndex;
  /**
   * Number of error-7 file failures already absorbed for the current transfer. downloadFile and a
   * completed transfer set it back to 0.
   */
  private static int downloadAttempts;
  private static long gpsTrailTimestamp;
  /**
   * Used in the GPS progress fraction as the number of 16-byte entries done in the current
   * 4096-byte block. A new track resets it to 0.
   */
  private static int commitCount;
  /**
   * True when TrackTotalDao already holds a track for the current header timestamp. While it is
   * true, the body handlers do not rewrite the trail record.
   */
  private static boolean trailRecordDisabled;
  private static long lastDisconnectTime;
  private static boolean almanacRequested;
  private static int commitLogCount;
  private static boolean streamingActive;
  private static int uploadRetryCount;
  private static double almanacProgress;
  /**
   * Time of the last find-phone alert. Requests within 15 s of it are ignored.
   */
  private static long lastFindPhoneTime;
  private static int disconnectLogCount;
  /**
   * Set by setOnGetGPSProcessListener. It receives GPS upload progress as a fraction of
   * gpsBlockCnt.
   */
  private static GpsProgressListener gpsProgressListener;
  private int connectAttempts = 0;
  private int mReconnectCount = 0;
  private long lastScanTime = 0L;
  private boolean deviceDataRequested;
  private int mRetryCount;

  static {
    // TAG and the two derived tags. With simple name ClingCommunicatorService, the almanac tag is
    // ClingCommunicatorService_EPH and the sleep tag is ClingCommunicatorService_SLP.
    TAG = "ClingCommunicatorService";
    String simpleName = ClingCommunicatorService.class.getSimpleName();
    ALMANAC_LOG_TAG = simpleName + "_EPH";
    SLEEP_LOG_TAG = simpleName + "_SLP";
    sRetryCount = 0;
    mbClingCommServiceStarted = false;
    lastDistanceKm = 0.0F;
    lastEndTime = 0L;
    nextExpectedTimestamp = 0L;
    lastDistance = 0.0F;
    lastKcal = 0.0F;
    lastRunSteps = 0;
    clingNetworkService = null;
    deviceManager = null;
    foundDeviceList = null;
    pairedDeviceList = null;
    // deviceInfo and accountBindingData start as empty objects, so readers such as
    // jresActivityDailyUpdated and requestBindDevice find a non-null value before the band reports
    // anything.
    deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
    accountBindingData = new PERIPHERAL_ACCOUNT_BINDING_DATA();
    incomingCallCount = 0;
    missedCallCount = 0;
    registered = false;
    bleControl = null;
    handler = null;
    deregisterHandler = null;
    messageHandler = null;
    delayHandler = null;
    activityCommitting = false;
    bindDeviceRetries = 1;
    failCounter = 0;
    isAddingDevice = false;
    serverBound = false;
    upStreamHeader = null;
    newTrackStarted = true;
    // cachedFlag starts as Boolean.FALSE, and bindStatusFlag is given the same FALSE value a few
    // lines below.
    Boolean falseValue = cachedFlag = Boolean.FALSE;
    almanacTimestamp = 0L;
    pendingFileDownload = null;
    serviceListener = null;
    accCallback = null;
    rriCallback = null;
    streamRriCallback = null;
    loadRequested = false;
    fileDownloadCallback = null;
    downloadProgress = -1.0;
    lastBindingState = -1;
    lastRegState = -1;
    bindStatusFlag = falseValue;
    headerLatitude = 0.0;
    headerLongitude = 0.0;
    lastSwimLapIndex = 0;
    downloadAttempts = 0;
    gpsTrailTimestamp = 0L;
    commitCount = 0;
    trailRecordDisabled = false;
    // lastDisconnectTime uses -1 as its unset value, the same value updateGogpsHeader and
    // jresUpdateGoGPSUpTrackInfo reset it to.
    lastDisconnectTime = -1L;
    almanacRequested = false;
    commitLogCount = 0;
    streamingActive = false;
    uploadRetryCount = 0;
    almanacProgress = -1.0;
    lastFindPhoneTime = 0L;
    disconnectLogCount = 0;
    gpsProgressListener = null;
  }

  /**
   * Stores one swim lap through GpsDataDao.saveSwimData on a writable database.
   * updateGoGPSUpBodyEntrySwim passes trailStartTime as the timestamp, which ties each lap to its
   * session.
   */
  private void saveUpstreamData(PERIPHERAL_GOGPS_UPSTREAMDATA upstreamData, long timestamp) {
    GpsDataDao.getInstance().saveSwimData(
        DatabaseHelper.getInstance().getWritableDatabase(), upstreamData, timestamp);
  }

  /**
   * Finishes a band-initiated binding. With complete binding data, it caches the binding per user,
   * records the device, stores the id in preferences and DeviceState, sends the auth token to the
   * band, marks the id as registered and, unless skipSync is set, starts the server bind. With
   * incomplete data it only reports failure to the listener.
   */
  private void sendBindingInfo() {
    if (isAccountDataComplete(accountBindingData)) {
      String peripheralMacAddress = getPeripheralMacAddress();
      String bleTag = ClingBleService.regDebugTag;
      LogUtil.debug(bleTag, "sendBindingInfo: mRegBindingInfo.deviceID is: %s",
          accountBindingData.deviceID);
      LogUtil.debug(bleTag,
          "sendBindingInfo, mstrTriedToConnectDeviceName: "
              + ClingBleService.deviceName + ", clingid: "
              + DeviceState.getInstance().hardwareVersion);
      // The binding is cached per user before the server call, so requestBindDevice and
      // initNetworkState can rebuild the request from the cache later. The MAC is null when the
      // band is no longer connected.
      ClingBindCache.getInstance().saveBinding(DeviceState.getInstance().getUserId(),
          accountBindingData.deviceID, peripheralMacAddress);
      DeviceRecordUtil.recordDevice(DeviceState.getInstance().getProfile().username,
          accountBindingData.deviceID);
      // The assignment sets DeviceState.hardwareVersion (the registered id), and the same value is written to preferences.
      ClingSharedPreferenceUtil.getInstance().setClingId(
          DeviceState.getInstance().hardwareVersion = accountBindingData.deviceID);
      ClingBleControl control = bleControl;
      if (control != null) {
        LogUtil.debug(TAG, "sendBindingInfo: Code_Key is set");
      } else {
        LogUtil.debug(TAG, "sendBindingInfo: mBleCtrl==null");
      }
      // The token built from the band's code key, the binding token and the user id goes to the
      // band through cwsFinishBinding before any server request is made.
      serverAuthResponse(buildAuthToken(accountBindingData, DeviceState.getInstance().getUserId()));
      // setRegisteredDeviceID writes the same id to preferences again and rebuilds deviceName from
      // it.
      setRegisteredDeviceID(accountBindingData.deviceID);
      LogUtil.debug(bleTag,
          "sendBindingInfo 2, mstrTriedToConnectDeviceName: "
              + ClingBleService.deviceName + ", clingid: "
              + DeviceState.getInstance().hardwareVersion);
      // With skipSync set, the band still receives the token, but no server bind request is sent.
      if (!ClingSharedPreferenceUtil.skipSync) {
        requestBindDevice();
      }
    } else {
      DeviceEventListener listener = serviceListener;
      if (listener != null) {
        // Incomplete data (an empty deviceID, token or version) is reported as a failed
        // registration, with isAddingDevice as the first value.
        listener.onStatusChanged(isAddingDevice, false);
      }
    }
  }

  /**
   * messageHandler is static and starts as null. It must be assigned before any message is sent, or this
   * call throws NullPointerException.
   */
  private void sendMessage(int what) {
    messageHandler.sendEmptyMessage(what);
  }

  private void sendFindPhoneMessage() {
    sendMessage(MSG_CLING_FIND_PHONE_MESSAGE_RECEIVED);
  }

  /**
   * The token reaches the band only when bleControl exists. Otherwise it is dropped without a
   * report.
   */
  private void serverAuthResponse(String token) {
    LogUtil.debug(TAG, "serverAuthResponse()");
    ClingBleControl control = bleControl;
    if (control != null) {
      control.cwsFinishBinding(token);
    }
  }

  /**
   * Stores when the ephemeris was last loaded. checkAlmanac compares it with the current time
   * against 6900 s, and deRegister writes 0 here so the next check downloads again.
   */
  private void setEphemerisUpdateTime(long timestamp) {
    ClingSharedPreferenceUtil.getInstance().setEphemerisUpdateTime(timestamp);
  }

  /**
   * Sends the daylight-saving offset first and then the GMT offset. bleControl is dereferenced
   * without a check, so callers must run after onCreate: startClingSDK, or the foreground path
   * once it has checked bleControl.
   */
  private void updateTimeZone() {
    int dstOffset = DateUtils.getDstOffset();
    String tag = TAG;
    LogUtil.debug(tag, "setDstOffset noffset  is " + dstOffset);
    bleControl.cwsSetDstOffset(dstOffset);
    LogUtil.debug(tag, "diffsec: get timezone: " + DateUtils.getGmtOffset());
    bleControl.cwsSetGmtOffset(DateUtils.getGmtOffset());
  }

  /**
   * Stores the static almanac time. deRegister resets it to 0 together with the ephemeris time.
   */
  private void setStaticEphemerisUpdateTime(long timestamp) {
    ClingSharedPreferenceUtil.getInstance().setStaticEphemerisUpdateTime(timestamp);
  }

  /**
   * Clears binding state in this order: register state 0, no current device, deRegister, user info
   * reset, and cached binding removed for the user. It then posts MSG_CLING_DEVICE_UNBIND.
   */
  private void handleDeregister() {
    ClingSharedPreferenceUtil.setRegisterState(0);
    DeviceState.getInstance().currentDevice = null;
    // deRegister runs after currentDevice is cleared and before clearDeviceInfo. It stops
    // reconnecting and scanning, clears the ids, and unbinds the band when bleControl is set.
    deRegister();
    DeviceState.getInstance().clearDeviceInfo();
    int userId = DeviceState.getInstance().getUserId();
    ClingBindCache.getInstance().deleteByUserId(userId);
    // messageHandler turns this code into the CLING_ACTION_DEVICE_UNBIND broadcast, which tells
    // screens the local unbind is done.
    sendMessage(MSG_CLING_DEVICE_UNBIND);
  }

  /**
   * Asks the server to unbind the current device. Nothing happens at all in local-only mode. If
   * the network service is missing or building the request throws, MSG_CLING_SERVER_UNBIND_DEVICE_FAILED is sent instead. A
   * queued request returns early, so it is not sent in that case.
   */
  private void unbindFromServer() {
    if (!ClingSharedPreferenceUtil.localOnly) {
      if (clingNetworkService != null) {
        // serverBound and deregisterNetFlag are cleared before the request, so a later deregister
        // report starts from false.
        serverBound = false;
        deregisterNetFlag = false;
        try {
          String tag = TAG;
          LogUtil.debug(tag, "unbinding device with server");
          Map map = new HashMap<>();
          // prepareUnbinding commits pending minute data first, so it is saved before the server
          // is told about the unbind.
          prepareUnbinding();
          // The user id is sent as decimal text. For example, user 42 becomes "42".
          map.put("userid",
              String.format("%d", Integer.valueOf(DeviceState.getInstance().getUserId())));
          int deviceType = DisplayUtils.getClingDeviceType();
          String deviceName = DisplayUtils.getDeviceName(deviceType);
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
          // param carries the registered device's clingId, or an empty string when there is no
          // device info or its clingId is empty.
          map.put("param",
              getmRegDeviceInfo() != null && !TextUtils.isEmpty(getmRegDeviceInfo().clingId)
                  ? getmRegDeviceInfo().clingId : emptyParam);
          // The answer comes back through networkCallback. A failure for the name unbindDevice
          // sends MSG_CLING_SERVER_UNBIND_DEVICE_FAILED and reports onDeregisterFinished(false,
          // false).
          ServerRequest request = new ServerRequest("unbindDevice", map, networkCallback);
          clingNetworkService.addRequest(request);
          // Returning here skips the failure message. Control reaches the line after the try only
          // when there is no network service or building the request threw.
          return;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      sendMessage(MSG_CLING_SERVER_UNBIND_DEVICE_FAILED);
    }
  }

  /**
   * Takes in a GPS upload header. It raises the connection priority, validates the header, and
   * copies it into upStreamHeader or updates the stored copy. It then decides whether a new track
   * has begun, optionally takes the header position, checks whether the track is already stored,
   * and reports block progress.
   */
  private void updateGogpsHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header, boolean updatePosition) {
    reconnectIfIdle();
    header.check();
    String tag = TAG;
    LogUtil.debug(tag, "updateGoGpsHeader is " + header.toString());
    PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 currentHeader = upStreamHeader;
    // With no stored header, or with a header timestamp different from the stored one, a new track
    // begins. The same timestamp continues the current track, and newTrackStarted stays as it was.
    if (currentHeader == null) {
      upStreamHeader = new PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(header);
      newTrackStarted = true;
    } else {
      if (header.timestamp != currentHeader.timestamp) {
        newTrackStarted = true;
      }
      // The stored header is updated in place, so readers holding upStreamHeader see the new
      // values.
      currentHeader.setByModel(header);
    }
    // A new track restarts the per-block entry count used in progress and clears
    // lastDisconnectTime.
    if (newTrackStarted) {
      commitCount = 0;
      lastDisconnectTime = -1L;
    }
    // When updatePosition is false, the previous header position stays, and body decoding
    // continues from the earlier fix.
    if (updatePosition) {
      PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 storedHeader = upStreamHeader;
      headerLatitude = storedHeader.latitude;
      headerLongitude = storedHeader.longitude;
    }
    // A track already stored for this header timestamp stops the body handlers from rewriting the
    // trail record. A timestamp with no stored track lets them write it again.
    if (TrackTotalDao.getInstance().queryTrackInfo(header.timestamp) != null) {
      trailRecordDisabled = true;
    } else {
      trailRecordDisabled = false;
    }
    // Progress is the block index over the total block count. For example, blkIndex 3 of 12 blocks
    // gives 0.25. A block count of 0 skips the report, which also avoids dividing by zero.
    int gpsBlockCnt = deviceInfo.gpsBlockCnt;
    if (gpsBlockCnt != 0) {
      float progress = (float) upStreamHeader.blkIndex / gpsBlockCnt;
      LogUtil.debug(tag, "GPSprocess : " + progress);
      GpsProgressListener listener = gpsProgressListener;
      if (listener != null) {
        listener.onProgress(progress);
      }
    }
  }

  /**
   * Writes one trail record using the sport type for the current device family and the totals
   * passed in. Trail paths call it with totals derived from stored points, and
   * jresUpdateGoGPSUpTrackInfo calls it with totals reported by the band.
   */
  private void updateGogpsTrailRecord(long startTime, long duration, float distance, float calories) {
    GpsDataDao gpsDataDao = GpsDataDao.getInstance();
    String tag = TAG;
    LogUtil.debug(tag, "updateGogpsTrailRecord mGogpsUpHeader.workoutType is " + upStreamHeader.workoutType);
    int sportType;
    // Peak watch, band and tracker use PeakSportTypeConversion. Other devices use
    // NBIOTSportTypeConversion when isNbIotDevice is true, and ClingSportTypeConversion otherwise.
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
    // The end time is start plus duration. For example, start 1000 with duration 600 gives 1600.
    // The two trailing zeros fill the moving-status and breath slots that
    // jresSetBodyAnswerAndSportType fills with real values.
    gpsDataDao.saveTrailRecord(sportType, startTime, startTime + duration, duration, distance, calories, 0, 0);
  }

  /**
   * Stores band-reported track totals for the run and swim cases that jresUpdateGoGPSUpTrackInfo
   * picks out. The sport type comes from the Peak conversion, or from NBIOTSportTypeConversion
   * when isNbIotDevice is true.
   */
  private void updatePeakSwimTrailRecord(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo) {
    GpsDataDao gpsDataDao = GpsDataDao.getInstance();
    int peakSportType = PeakSportTypeConversion();
    int sportType = ClingSharedPreferenceUtil.isNbIotDevice() ? NBIOTSportTypeConversion() : peakSportType;
    LogUtil.debug(TAG, "updateGogpsTrailRecord_PeakSwim gogpsUpTrackInfo is " + trackInfo.toString());
    gpsDataDao.saveTrackInfo(sportType, trackInfo);
  }


    /**
     * Set true when the quick-bind response reports status 200. endRegistration passes it to the
     * listener and then clears it.
     */
    private static boolean clingIdBound;
    /**
     * Set true when the device-remove response arrives. The deferred stop task reports it as the
     * first value of onDeregisterFinished.
     */
    private static boolean deviceFlag;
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

    /**
     * Created in the constructor, registered in onCreate with createBroadcastFilter and
     * unregistered in onDestroy. It forwards every intent to handleSmartNoticeIntent.
     */
    protected final BroadcastReceiver bleReceiver;
    /**
     * Scans for 120000 ms (two minutes). messageHandler posts it 500 ms after
     * MSG_CLING_CONNECTED_RT, which tryToConnectDevice sends when no address is known.
     */
    private Runnable reconnectRunnable = new Runnable() {
        public void run() {
            scanLeDevice(120000L);
        }
    };
    /**
     * Loop body for startStreamingMode. It re-enables streaming mode every 5000 ms until
     * stopStreamingMode sets streamingStopped, then logs and ends its thread.
     */
    private Runnable autoConnectTask = new Runnable() {
        public void run() {
            LogUtil.logInfo(TAG, "Data Streaming started");
            while (!streamingStopped) {
                LogUtil.logInfo(TAG, "streaming again");
                if (null != bleControl)
                    bleControl.cwsEnableStreamingMode(true);

                pause(5000);
            }
            LogUtil.logInfo(TAG, "streaming thread stopped");
        }
    };
    /**
     * Loop body for startStreamingMode_V2. It uses cwsSetStreamingMode every 300000 ms (five
     * minutes) until stopStreamingMode_V2 sets streamingStopped.
     */
    private Runnable mSyncTask = new Runnable() {
        public void run() {
            LogUtil.logInfo(TAG, "Data Streaming started");
            while (!streamingStopped) {
                LogUtil.logInfo(TAG, "streaming again");
                if (null != bleControl)
                    bleControl.cwsSetStreamingMode(true);

                pause(300000);
            }
            LogUtil.logInfo(TAG, "streaming threadV2 stopped");
        }
    };
    /**
     * The thread running one of the streaming loops. A new thread starts only while
     * streamingStopped is true, so two loops are not started from the start methods.
     */
    private Thread streamingThread = null;
    /* streaming mode stopping flag */
    private boolean streamingStopped = true;
    /**
     * Handles every server request this service makes. URL prefixes, built from mServerBaseUrl,
     * select what to do with a reply. Failures are told apart by request name: bindDevice is
     * retried with a growing delay, and unbindDevice is reported as failed.
     */
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap hashMap) {
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/data?")) {
                LogUtil.logInfo(TAG, "getAllLostedDevicesList for trinket the response");
                LostDeviceTable table = LostDeviceTable.getInstance();
                // The local lost-device table is emptied before the response is read, so a
                // response without data leaves the table empty.
                table.removeAllLostDevices();
                if (hashMap != null) {
                    Map mapData = DisplayUtils.getMap(hashMap, "data");
                    int nTotalCount = DisplayUtils.getInteger(mapData, "totalcount");
                    ArrayList<Map> arrMapContents = DisplayUtils.getArrayList(mapData, "losts");
                    LogUtil.logInfo(TAG, "arrMapContents from web is " + arrMapContents.toString());
                    // Only a non-empty list is saved. Each entry becomes a LostDeviceInfo.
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
            // Quick-bind responses confirm the binding. On status 200, the cached id for this user
            // is compared with the id the server returns.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind")) {
                DeviceState deviceState = DeviceState.getInstance();
                try {
                    JSONObject object = new JSONObject(response);
                    LogUtil.logInfo(regDebugTag, "onResponse, mstrTriedToConnectDeviceName: "
                            + deviceName + ", clingid: " + deviceState.hardwareVersion);

                    // Only status_code 200 counts as success. Any other value leaves clingIdBound
                    // unchanged and the cache untouched.
                    if (object.getString("status_code").equals("200")) {
                        clingIdBound = true;
                        int userId = DeviceState.getInstance().getUserId();
                        ClingBindCache bindCache = ClingBindCache.getInstance();
                        // constClingId is the id cached for this user by saveBinding, and clingId
                        // is data.cling_id from the server.
                        String constClingId = bindCache.getClingId(userId);
                        String clingId = new JSONObject(object.getString("data")).getString("cling_id");
                        LogUtil.logInfo(regDebugTag, "strClingid data is: %s", clingId);
                        if (constClingId != null && clingId != null) {
                            LogUtil.logInfo(TAG, "strClingid is: %s, data is: %s", constClingId, clingId);

                            // Update the profile.

                            deviceState.getProfile().deviceId = constClingId;
                            // The latest is the same with the previous one and is to be saved.
                            if (clingId.compareToIgnoreCase(constClingId) == 0) {
                                // When the server's id matches the cached one, ignoring case, the
                                // cache entry is dropped and the id is stored against the
                                // username. The cached record therefore lasts only until the
                                // server confirms it.
                                bindCache.deleteByUserId(userId);
                                UserInfoDao.setClingId(DeviceState.getInstance().getProfile().username, clingId);
                            }
                        }

                        // The feature mask is applied after any status-200 response, whether or
                        // not the ids matched.
                        DeviceState.getInstance().getSharedHelper().applyFeatureMask();
                        LogUtil.logInfo(regDebugTag, "onResponse exit, mstrTriedToConnectDeviceName: "
                                + deviceName + ", clingid: " + deviceState.hardwareVersion);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A device-remove response finishes the unbind locally through handleDeregister and
            // skips the profile branches below.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/device/remove")) {
                deviceFlag = true;
                LogUtil.logInfo(TAG, "unbind device successfully, mbNetDeregister is: %b", deviceFlag);
                handleDeregister();
                return;
            }
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo(TAG, "editUserProfile pace running had the response");
                // An edit response triggers a profile read, and the read response below pushes the
                // profile to the band when it is connected. updatePaceStride starts this chain.
                deviceManager.requestUserProfile(this);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                LogUtil.logInfo(TAG, "getUserProfile pace running had the response");
                if (isBleConnected()) {
                    updateUserProfile();
                }
            }
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object o) {
            // Requests without a name are only checked for the SOS send URL, which calls
            // jresReceivedSosMsg and so broadcasts ACTION_CLING_SOS_MESSAGE_RECEIVED.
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

                // The delay grows with the retry count: 1000 ms after the first failure, then 2000
                // ms, and so on up to 5000 ms. After that, the listener is told the bind failed.
                if (bindDeviceRetries <= 5) {  //max 5 times
                    LogUtil.logDebug(TAG, "onNetworkFailed mnBindDeviceRetries <= BIND_DEVICE_MAX_RETRIES");
                    handler.postDelayed(pendingTask, (bindDeviceRetries) * 1000);
                } else if (serviceListener != null) {
                    serviceListener.onStatusChanged(false, false);
                }
            } else if (request.requestName.equals("unbindDevice")) {
                // A failed unbind request broadcasts the failure and tells the listener that
                // neither the network nor the band part succeeded.
                sendMessage(MSG_CLING_SERVER_UNBIND_DEVICE_FAILED);

                if (serviceListener != null) {
                    LogUtil.logInfo(TAG, "onDeregisterDone bb");
                    serviceListener.onDeregisterFinished(false, false);
                }
            }

        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object fileData) {
        }
    };
    /**
     * Holds the withNet value from jresDeregisterDone. The deferred stop task reports it as the
     * second value of onDeregisterFinished.
     */
    private boolean deregisterNetFlag = false;
    private boolean streamingHasData;
    private long lastSyncTime = 0;
    private long lastLostCheckTime = 0;
    private long lastUpdateTime = 0;
    /**
     * Runs scheduleCommitRetry with the countdown in mScanCount, which scheduleCommitRetry lowers
     * before posting this task.
     */
    private Runnable commitRetryTask = new Runnable() {
        @Override
        public void run() {
            scheduleCommitRetry(mScanCount);
        }
    };
    private int mScanCount = 1;
    /**
     * Posted 5000 ms after jresDeregisterDone. It disconnects the peripheral, stops the band layer
     * and closes GATT, then reports the deregister result pair to the listener.
     */
    private Runnable autoSyncTask = new Runnable() {
        @Override
        public void run() {
            bleControl.cwsPeripheralDisconnect();
            stopClingSDK();
            LogUtil.logInfo(TAG, "disconnectGatt place 03");
            disconnectGatt();
            if (serviceListener != null) {
                LogUtil.logInfo(TAG, "onDeregisterDone cc");
                LogUtil.logInfo(TAG, "mbNetDeregister is:" + deviceFlag + ", mbDeregisterDoneStatus is:"
                        + deregisterNetFlag);
                serviceListener.onDeregisterFinished(deviceFlag, deregisterNetFlag);
            }
            LogUtil.logInfo(regDebugTag, "mRunnableStopCling, mstrTriedToConnectDeviceName: "
                    + deviceName + ", clingid: " + DeviceState.getInstance().hardwareVersion);
        }
    };
    private LocationFormatter commLocationFormatter = null;
    final long minIntervalSec = 180L;
    final long maxIntervalSec = 240L;

    /**
     * The receiver only forwards to handleSmartNoticeIntent. It is not registered until onCreate,
     * so no intent arrives before then.
     */
    public ClingCommunicatorService() {
        super();

        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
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
        // A start at or below 1388505600, or a start not before the end, returns at once. For
        // example, start equal to end does nothing.
        if (nDateStart <= 1388505600
                || nDateStart >= nDateEnd) {
            return;
        }

        // Each pass covers one and a half days.
        for (long nBegDate = nDateStart; nBegDate < nDateEnd; nBegDate += (offsetDateInSecond * 1.5d)) {

            // Each pass advances the start by 1.5 days, 129600 s. The compound assignment adds a
            // double and stores the result back as a long.
            boolean bIncludeSleepSeconds = false;
            ArrayList<MinuteData> minArray = dbtool.getMinuteDataList(nBegDate, nDateEnd, bIncludeSleepSeconds);
            if (minArray == null) {
                continue;
            }
            // Empty passes are skipped without calling the algorithm, which is never given a zero
            // length from here.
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
            LogUtil.logInfo(TAG, "sleep alg start from: %s, nTotalSize:%d",
                    DateUtils.formatDateTimeMinutes(nBegDate), nTotalSize);
            for (int i = 0; i < nTotalSize; i++) {
                MinuteData mindata = minArray.get(i);

                // activityData has bit 15 cleared by the 0xffff7fff mask before it reaches the
                // algorithm. For example, 0x8005 becomes 5.
                activeLevel[i] = mindata.activityData & 0xffff7fff;
                walkstep[i] = mindata.walkSteps;
                hbrate[i] = mindata.heartRate;
                if (DisplayUtils.isSeries7000Device() ||
                        DisplayUtils.isSeries8000Device() ||
                        DisplayUtils.isOtherSeries8000Device()) {
                    LogUtil.logInfo(SLEEP_LOG_TAG, "mindata.skin_touch: %d,mindata.isWear:%d", mindata.skinTouch, mindata.isWear);
                    if (mindata.skinTouch > 0) {
                        // nextInt(9) returns 0 to 8, so worn minutes get a heart rate from 71 to
                        // 79 and unworn minutes get 0.
                        hbrate[i] = 71 + (new Random()).nextInt(9);
                    } else {
                        hbrate[i] = 0;
                    }
                }
                actType[i] = mindata.actType;
            }
            // The flag passed is true unless isMctDisabledDevice or isOtherMctDisabledDevice is
            // true. results is filled in place, one state per minute.
            clingSleepAlg(activeLevel, walkstep, actType, hbrate,
                    (!(DisplayUtils.isMctDisabledDevice() ||
                            DisplayUtils.isOtherMctDisabledDevice())),
                    results, nTotalSize);
            for (int i = 0; i < nTotalSize; i++) {
                MinuteData minstate = minArray.get(i);
                // Result mapping: 4 or more becomes state 1 with 0 sleep seconds; 2 and 3 keep
                // their value with 60 seconds; 0 and 1 keep their value with 0 seconds.
                if (results[i] >= 4) {
                    minstate.sleepState = 1;
                    minstate.sleepSeconds = 0;
                } else {
                    minstate.sleepState = results[i];
                    minstate.sleepSeconds = (results[i] >= 2) ? 60 : 0;
                }

            }
            // The list is written back with the new sleep fields and then cleared before the next
            // pass.
            dbtool.saveMinuteDataList(minArray, true);
            minArray.clear();
        }
    }

    /**
     * Runs the band layer's sleep algorithm over parallel arrays of length len. The outputs land
     * in results. It needs bleControl to be set.
     */
    public static void clingSleepAlg(int[] activeLevel, int[] walkstep, int[] actType, int[] hbrate, boolean bDisableMCT, int[] results, int len) {
        LogUtil.logInfo(TAG, "calling sleep alg: " + len);
        bleControl.cwsSleepAlg(activeLevel, walkstep, actType, hbrate, bDisableMCT, results, len);
    }

    /**
     * Maps the header's workout type for the NBIOT family. Types 0 to 17 become 10000 plus the
     * type when DisplayUtils.isNbIotDevice is true. Any other type, or a device that fails that
     * check, gives 10001. For example, type 5 gives 10005.
     */
    public int NBIOTSportTypeConversion() {
        int nWorkoutType = 10001;
        switch (upStreamHeader.workoutType) {
            case 0:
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

    /**
     * Maps the header's workout type to a series base plus an offset. The base is 5000, 7000, 8000
     * or 6000 by device series, with 4000 as fallback. Type 1 adds 2, type 10 adds 1, types 3 to 7
     * add their own number, and anything else adds 0. For example, a 7000-series device with type
     * 10 gives 7001.
     */
    public int ClingSportTypeConversion() {
        int nWorkoutType;
        switch (upStreamHeader.workoutType) {
            case 1:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5002 :
                        DisplayUtils.isSeries7000Device() ? 7002 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8002 :
                                        DisplayUtils.isSeries6000Device() ? 6002 : 4002;
                break;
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
            default:
                nWorkoutType = (DisplayUtils.isSeries5000Device() || DisplayUtils.isOtherSeries5000Device()) ? 5000 :
                        DisplayUtils.isSeries7000Device() ? 7000 :
                                (DisplayUtils.isSeries8000Device() || DisplayUtils.isOtherSeries8000Device()) ? 8000 :
                                        DisplayUtils.isSeries6000Device() ? 6000 : 4000;
                break;
        }

        return nWorkoutType;
    }


	/**
	 * Database helper set in onCreate. appendMinuteDataList, commitAllMinData and
	 * commitFailedMinData need it.
	 */
	private static DatabaseHelper dataDao;
	/**
	 * Id set by setSdkUserId. syncSdkUserId copies it into the shared profile when it is positive.
	 */
	private static int sdkUserId;
	private static ArrayList failedMinDataList;
	/**
	 * Set to 1 by jresActivityUpdated each time a streamed record arrives.
	 */
	private static int syncState;
	private static int syncStep;
	private static boolean almanacBusy;
	private static Boolean supportFlag;
	private static long savedTimestamp;
	/**
	 * Set by connectToPeripheral. The next updateDeviceInfo in a non-SDK build clears it and sends
	 * the phone settings, so they go out once per connection.
	 */
	private static boolean connecting;
	// latest action time
	private long lastActionTime = 0L;
	private Runnable periodicTask;
	private boolean hasStreamingData;
	private Runnable delayedTask;

	/**
	 * Recomputes sleep states for recent minute data. The range starts one day before the last
	 * calculated time, clamped to the earliest stored minute, and ends at the latest stored minute
	 * or now, whichever is earlier. The range is processed in 36-hour windows, and any exception
	 * is swallowed.
	 */
	private void calculateSleep() {
		try {
			long now = DateUtils.getNowSeconds();
			if (now - this.lastSyncTime >= -1L) {
				this.lastSyncTime = now;
				if (bleControl != null && !hasStreamingData) {
					DatabaseHelper db = DatabaseHelper.getInstance();
					long lastCalculatedTime = ClingSharedPreferenceUtil.getInstance().getLastSleepCalculatedTime();
					String sleepTag = SLEEP_LOG_TAG;
					LogUtil.logInfo(sleepTag, "SLEEP: last saved calculated time: %s",
							DateUtils.formatDateTime(lastCalculatedTime));
					long nowSeconds = DateUtils.getNowSeconds();
					// start one day before the last calculation
					long startTime = lastCalculatedTime - 86400L;
					// A last calculated time at or below 1388505600 counts as never calculated, so
					// the range starts one day before now instead.
					if (startTime <= 1388505600L) {
						startTime = nowSeconds - 86400L;
					}
					long firstDataTime = db.getEarliestMinuteTimestamp();
					if (startTime < firstDataTime) {
						// The start never falls before the first stored minute, so no window
						// begins where there is no data.
						startTime = firstDataTime;
					}
					long endTime = db.getLatestMinuteTimestamp();
					if (nowSeconds <= endTime) {
						// The end is capped at now, so stored minutes stamped in the future are
						// left out.
						endTime = nowSeconds;
					}
					LogUtil.logInfo(sleepTag, "sleep alg: %s, %s", DateUtils.formatTime(startTime),
							DateUtils.formatTime(endTime));
					if (startTime > 1388505600L && startTime < endTime) {
						long nextTime;
						// process the minute data in windows of 36 hours
						for (; startTime < endTime; startTime = nextTime) {
							// Each window spans 129600 s. For example, a two-day range gives
							// windows at start and at start plus 129600, and the second window
							// runs past the range end.
							nextTime = startTime + 129600L;
							ArrayList list = db.getMinuteDataList(startTime, nextTime, false);
							if (list != null && list.size() > 0) {
								int size = list.size();
								int[] stepValues = new int[size];
								int[] distanceValues = new int[size];
								int[] sleepStates = new int[size];
								int[] heartRates = new int[size];
								int[] activityTypes = new int[size];
								LogUtil.logInfo(TAG, "sleep alg start from: %s, nTotalSize:%d",
										DateUtils.formatDateTime(startTime), size);
								for (int i = 0; i < size; i++) {
									MinuteData data = (MinuteData) list.get(i);
									// ~0x8000 clears only bit 15, the same result as the mask in
									// updateSleepStateInPeriod.
									stepValues[i] = data.activityData & ~0x8000;
									distanceValues[i] = data.walkSteps;
									heartRates[i] = data.heartRate;
									if (DisplayUtils.isSkinTouchDevice() || DisplayUtils.isSkinTouchWatch()
											|| DisplayUtils.isSkinTouchBand()) {
										LogUtil.logInfo(SLEEP_LOG_TAG, "mindata.skin_touch: %d,mindata.isWear:%d",
												data.skinTouch, data.isWear);
										// these devices only report skin touch, so a heart rate is simulated
										if (data.skinTouch > 0) {
											heartRates[i] = new Random().nextInt(9) + 71;
										} else {
											heartRates[i] = 0;
										}
									}
									activityTypes[i] = data.actType;
								}
								// The flag passed is true unless this is an SDK build or a factory
								// build.
								clingSleepAlg(stepValues, distanceValues, activityTypes, heartRates,
										!DisplayUtils.isSdkBuild() && !DisplayUtils.isFactoryBuild(), sleepStates, size);
								for (int i = 0; i < size; i++) {
									MinuteData data = (MinuteData) list.get(i);
									// Only minutes at or after the last calculated time are
									// rewritten. Within the first 25200 s (7 hours) of the day,
									// every minute in the window is rewritten instead.
									if (data.minuteTimestamp >= lastCalculatedTime
											|| now <= DateUtils.getTodayBeginSeconds() + 25200L) {
										int state = sleepStates[i];
										if (state >= 4) {
											data.sleepState = 1;
											data.sleepSeconds = 0;
										} else {
											data.sleepState = state;
											if (state >= 2) {
												data.sleepSeconds = 60;
											} else {
												data.sleepSeconds = 0;
											}
										}
									}
								}
								db.saveMinuteDataList(list, true);
								// Both upload markers are offered the start time of each window
								// that had data.
								ClingSharedPreferenceUtil.getInstance().setLastUploadSportTimeIfValid(startTime);
								ClingSharedPreferenceUtil.getInstance().setLastUploadDayTimeIfValid(startTime);
							}
							hasStreamingData = true;
							list.clear();
						}
						hasStreamingData = false;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the server bind request for the band being registered. The id comes from the binding
	 * data or, failing that, from the per-user cache. The MAC comes from the live connection or,
	 * failing that, the cache. Version and token come from accountBindingData. With no id from
	 * either place, nothing is sent.
	 */
	private void requestBindDevice() {
		LogUtil.logInfo(TAG, "binddevice request map: entered");
		String bleTag = ClingBleService.regDebugTag;
		LogUtil.logInfo(bleTag, "bindDeviceWithServer, mstrTriedToConnectDeviceName: "
				+ ClingBleService.deviceName + ", clingid: " + DeviceState.getInstance().hardwareVersion);
		String deviceID = accountBindingData.deviceID;
		int memberId = DeviceState.getInstance().getUserId();
		if (TextUtils.isEmpty(deviceID)) {
			deviceID = ClingBindCache.getInstance().getClingId(memberId);
		}
		if (!TextUtils.isEmpty(deviceID)) {
			// hardwareVersion is filled only when it is still empty, so an id already in
			// DeviceState is kept.
			if (TextUtils.isEmpty(DeviceState.getInstance().hardwareVersion)) {
				DeviceState.getInstance().hardwareVersion = accountBindingData.deviceID;
			}
			DisplayUtils.saveClingId(accountBindingData.deviceID);
			String peripheralMacAddress = getPeripheralMacAddress();
			// When the band is disconnected, getPeripheralMacAddress returns null and the cached
			// MAC is used.
			String macAddress = TextUtils.isEmpty(peripheralMacAddress)
					? ClingBindCache.getInstance().getMac(memberId)
					: peripheralMacAddress;
			PERIPHERAL_ACCOUNT_BINDING_DATA data = accountBindingData;
			bindDeviceWithServer(deviceID, data.version, data.token, macAddress);
			LogUtil.logInfo(bleTag, "bindDeviceWithServer exit, mstrTriedToConnectDeviceName: "
					+ ClingBleService.deviceName + ", clingid: " + DeviceState.getInstance().hardwareVersion);
		}
	}

	/**
	 * Sends an intent carrying only the action. Receivers get no extras from this path.
	 */
	private void sendActionBroadcast(String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Lists every action bleReceiver hears: the SMS, call and other notification categories,
	 * adapter state changes, the back-from-background action and the ring-tone-end action.
	 * handleSmartNoticeIntent ignores the ring-tone-end action.
	 */
	protected static IntentFilter createBroadcastFilter() {
		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter
				.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS); // sms received
		broadcastFilter
				.addAction(
						ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL); // incoming call
		broadcastFilter
				.addAction(
						ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL); // missed call
		broadcastFilter
				.addAction(
						ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK); // offhook call
		// The adapter state action lets handleSmartNoticeIntent reconnect when Bluetooth comes
		// back on and tear the connection down when it goes off.
		broadcastFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		broadcastFilter
				.addAction(
						ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL);
		broadcastFilter
				.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR);
		broadcastFilter
				.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL);
		broadcastFilter
				.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS);
		broadcastFilter
				.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH);
		broadcastFilter
				.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE);
		broadcastFilter
				.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION);
		broadcastFilter
				.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT);
		broadcastFilter
				.addAction("com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND");
		broadcastFilter
				.addAction("com.tortavia.cling.clingsdk.util.ClingConst.ACTION_NOTIFICATION_RING_TONE_END");

		return broadcastFilter;
	}

	/**
	 * Commits pending minute data, with maxDelay as the save retry count. When maxDelay is
	 * positive and isCommitQueueEmpty reports false, it reposts itself after 5000 ms with one
	 * less. A start of 3 allows at most three further runs, with 2, 1 and 0.
	 */
	private void scheduleCommitRetry(int maxDelay) {
		commitAllMinData(maxDelay);
		if ((maxDelay <= 0) || (isCommitQueueEmpty() == true))
			return;
		mScanCount = maxDelay - 1;
		delayHandler.postDelayed(commitRetryTask, 5000L);
	}

	private boolean isCommitQueueEmpty() {
		ArrayList list = foundDeviceList;
		if (list != null) {
			list.size();
		}
		return true;
	}

	/**
	 * Does nothing unless SDK_ENABLE is set. With SDK_USE_DEFAULT_USER and no positive id set, the
	 * id becomes 1000. A positive id is copied into the shared profile's status, which the bind
	 * request later sends as userid.
	 */
	private void syncSdkUserId() {
		LogUtil.logInfo(TAG,
				"checkSdkUserId() ClingUtil.SDK_ENABLE  is " + DisplayUtils.SDK_ENABLE);
		if (DisplayUtils.SDK_ENABLE == false) {
			return;
		}

		MemberProfile upm = DeviceState.getInstance().getSharedHelper();
		LogUtil.logInfo(TAG, "checkSdkUserId() mnSDKUserId  is "
				+ sdkUserId);

		if (ClingCommunicatorService.sdkUserId <= 0 && DisplayUtils.SDK_USE_DEFAULT_USER == true) {
			ClingCommunicatorService.sdkUserId = 1000;
		}

		if (ClingCommunicatorService.sdkUserId > 0) {
			upm.status = ClingCommunicatorService.sdkUserId;
		}

		LogUtil.logInfo(TAG,
				"checkSdkUserId() upm.mMemberId  is " + upm.status);
	}

	/**
	 * Saves the rows in failedMinDataList. A broadcast announcing their count goes out first.
	 * After a successful save the list is cleared and the upload markers are updated.
	 */
	private void commitFailedMinData(int maxDelay) {
		if ((null == failedMinDataList) || (failedMinDataList.size() <= 0)) {
			return;
		}
		LogUtil.logInfo(TAG,
				"datadbg: commitFailedMinData %d.",
				failedMinDataList.size());

		// notify main application the size of data to be committed.
		Intent dataSizeIntent = new Intent(
				"com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG");
		dataSizeIntent.putExtra(
				"key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE",
				failedMinDataList.size());
		sendBroadcast(dataSizeIntent);

		boolean ret = false;
		int cnt = 0;
		// The save is tried up to maxDelay + 1 times. With maxDelay 1, a failure followed by a
		// success stops after the second try, and two failures also stop there.
		while (ret == false) {
			ret = dataDao.saveMinuteDataRaw(failedMinDataList);

			if (++cnt > maxDelay) {
				break;
			}
		}
		if (ret) {
			failedMinDataList.clear();

			long lastMinDataTime = minMinuteTimestamp(failedMinDataList);
			ClingSharedPreferenceUtil.getInstance().setLastUploadSportTimeIfValid(
					lastMinDataTime);
			ClingSharedPreferenceUtil.getInstance().setLastUploadDayTimeIfValid(
					lastMinDataTime);

		}
	}

	/**
	 * Reads the band's daily totals and rebuilds the day's HealthRecord from them, keeping the
	 * app-side fields of the previous record. It then posts MSG_CLING_DAILY_INFO_AVAILABLE.
	 * Nothing happens without bleControl.
	 */
	private void updateDailyActivityInfo()
	{
		if (null != bleControl){
			PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT deviceDetailInfo = new PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT();
			bleControl.cwsGetDailyActivityInfo(deviceDetailInfo);

			DeviceState deviceState = DeviceState.getInstance();
			HealthRecord drd = deviceState.getDailyStats();

			long timestamp = DateUtils.getTodayBeginSeconds();

			// Calories are idle plus active, truncated to int. For example, 1200.6 idle and 300.7
			// active give 1501.
			int calories =(int)(deviceDetailInfo.caloriesIdle + deviceDetailInfo.caloriesActive);
			int steps =(int) (deviceDetailInfo.steps );
			int distance =(int) (deviceDetailInfo.distance);

			int activehours = drd.sportsTimeTotal;
			int heartRate = deviceDetailInfo.heartRate;
			int restingSteps = drd.restStepTotal;
			// Sleep time is light, REM and sound sleep seconds added together.
			int sleepTime = (int) (deviceDetailInfo.sleepLightSeconds
					+ deviceDetailInfo.sleepRemSeconds
					+ deviceDetailInfo.sleepSoundSeconds);
			int wearSteps =(int) drd.wearStepTotal;

			int wakeups = drd.wakeupTimes;
			float sleepEffy = drd.sleepEfficiency;

			// The band reports skin temperature in tenths. For example, 365 becomes 36.5.
			float temperature = (float)deviceDetailInfo.skinTempeature/10.0f;

			double perciseCalories = (double)deviceDetailInfo.caloriesActive; //active
			double restingCalories=(double) deviceDetailInfo.caloriesIdle;

			// The new record replaces the day's stats but keeps, from the previous record, active
			// hours, resting and wear steps, wakeups, sleep efficiency and the blood pressure,
			// weight, body fat and blood sugar fields. hrv and stress from the band are halved, so
			// 80 becomes 40.0.
			drd = new HealthRecord(timestamp, calories, distance, heartRate,restingSteps,sleepTime,wearSteps,steps
					,temperature,wakeups,sleepEffy,perciseCalories,restingCalories,
					activehours, deviceDetailInfo.acttype, deviceDetailInfo.uv,deviceDetailInfo.bplp, deviceDetailInfo.bphp,deviceDetailInfo.uv,
					drd.bpTime,drd.bpCount,drd.weight,drd.bodyFat,drd.manualFlag,drd.bsTime,drd.bsCount,drd.clingId,drd.bodyTemperature,
					deviceDetailInfo.sweatsugar,DisplayUtils.convertSweatSugar(deviceDetailInfo.sweatsugar),deviceDetailInfo.lacticacid,deviceDetailInfo.spo2,deviceDetailInfo.hrv/2.0,deviceDetailInfo.stress/2.0,deviceDetailInfo.atm);
			deviceState.setDailyStats(drd);
			LogUtil.logInfo(TAG, "dailyActivityInfoUpdated: %s",drd.toString());
			sendMessage(MSG_CLING_DAILY_INFO_AVAILABLE);
		}

	}

	/**
	 * Reads device info from the band. It masks the clock face indices, stores the result in
	 * deviceInfo and DeviceState, and saves the clingId. On the first read after connecting in a
	 * non-SDK build it sends the phone settings, then it notifies the listener. A null clingId
	 * disconnects instead.
	 */
	private void updateDeviceInfo() {
		if (null != bleControl){
			PERIPHERAL_DEVICE_INFO_CONTEXT pInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
			bleControl.cwsGetDeviceInfo(pInfo);

			// A read without a clingId is treated as failed. The band is disconnected and nothing
			// is stored.
			if (pInfo.clingId == null) {
				LogUtil.logInfo(
						TAG,
						"deviceInfoUpdated: GetDeviceInfo clingid is null");
				disconnectBleDevice();
				return;
			}
			// check alarmIndex with mask
			pInfo.clkfaceIndex0 = pInfo.clkfaceIndex0 & 0xFFFF;
			// Each clock face index keeps its low 16 bits. For example, 0x00020007 becomes 7.
			pInfo.clkfaceIndex1 = pInfo.clkfaceIndex1 & 0xFFFF;
			pInfo.clkfaceIndex2 = pInfo.clkfaceIndex2 & 0xFFFF;
			pInfo.clkfaceIndex3 = pInfo.clkfaceIndex3 & 0xFFFF;
			// deviceInfo is replaced by the new object, while the DeviceState copy is updated in
			// place with setDevInfo.
			deviceInfo = pInfo;
			DeviceState deviceState = DeviceState.getInstance();
			if (deviceState != null) {
				PERIPHERAL_DEVICE_INFO_CONTEXT currentInfo = deviceState.getDeviceInfo();
				currentInfo.setDevInfo(pInfo);
				if (!TextUtils.isEmpty(pInfo.clingId)) {
					DisplayUtils.saveClingId(pInfo.clingId);
				}

				// connecting is cleared before sendPhoneSettings, so a second info read during the
				// same connection does not resend the settings.
				if(!DisplayUtils.isSdkBuild() && connecting){
					connecting = false;
					sendPhoneSettings();
				}

				DeviceEventListener listener = serviceListener;
				if (listener != null) {
					listener.onDeviceInfo(currentInfo);
				}

				LogUtil.logInfo(TAG, "updated: " + deviceState.deviceInfo.toString());
			}
		}
	}

	/**
	 * Starts an ephemeris transfer of content and adapts the transfer events to the optional
	 * DownloadCallback. Empty or null content returns false without a transfer. Every end event
	 * (success, failure, done, stopped) clears both downloading flags, so checkAlmanac can run
	 * again.
	 */
	private boolean updateAlmanacWithCallback(byte[] content,
			final DownloadCallback c) {
		boolean ret = false;
		if (content == null || content.length <= 0) {
			return ret;
		}
		ret = updateAlmanac(content, content.length, new ActivityRecord() {
			@Override
			public void onSucceeded() {
				LogUtil.logInfo(TAG, "on almanac DownloadSucceeded");
				LogUtil.logInfo(TAG, "on almanac DownloadSucceeded: "
						+ DateUtils.getNowSeconds());
				if (null != c)
					c.onSucceeded();
				setEphemerisUpdateTime(
						DateUtils.getNowSeconds());
				// On success the update time is stored before the broadcast message is posted, so
				// listeners of ACTION_CLING_LEAP_ALMANAC_DOWNLOADED see the new time.
				messageHandler.sendEmptyMessage(MSG_CLING_LEAP_ALMANAC_DOWNLOADED);
				ClingBleService.ephemerisDownloading = false;
				ClingBleService.fileDownloading = false;
			}

			@Override
			public void onProgressUpdate(Object progress) {
				double d = (Double) progress;
				// Progress is passed on only when it changes. almanacProgress starts at -1, so the
				// first value always goes through.
				if (almanacProgress != d) {
					almanacProgress = d;

					if (null != c)
						c.onProgress(d);

					LogUtil.logInfo(ALMANAC_LOG_TAG, "Almanac progress: "
							+ progress);
				}
			}

			@Override
			public void onFailed(int errorCode, String errorMessage) {
				if (null != c)
					c.onFailed(errorCode, errorMessage);
				ClingBleService.ephemerisDownloading = false;
				ClingBleService.fileDownloading = false;
			}

			@Override
			public void onDone() {
				ClingBleService.ephemerisDownloading = false;
				ClingBleService.fileDownloading = false;
			}

			@Override
			public void onStopped() {
				ClingBleService.ephemerisDownloading = false;
				ClingBleService.fileDownloading = false;
			}

		});
		return ret;
	}

	/**
	 * Downloads the almanac file from the server.
	 */
	private void downloadAlmanac() {
		// Downloads the almanac through the network service and hands non-empty content to
		// updateAlmanacWithCallback without a user callback. Without a network service, nothing
		// happens, and checkAlmanac's ephemerisDownloading stays set until some other path clears
		// it.
		ClingNetWorkService service = clingNetworkService;
		if (service != null) {
			service.startDownloadAlmanac(new FileDownloader.DownloadListener() {
				@Override
				public void onComplete(byte[] content) {
					if (content != null && content.length > 0) {
						LogUtil.logInfo(ALMANAC_LOG_TAG, "Almanac download succeeded, len "
								+ content.length);
						updateAlmanacWithCallback(content, null);
					}
				}

				@Override
				public void onProgress(long downloadedBytes) {
				}

				// The onStart callback logs a failure and clears ephemerisDownloading and
				// fileDownloading, the flags checkAlmanac set before calling here.
				@Override
				public void onStart() {
					LogUtil.logInfo(ALMANAC_LOG_TAG,
							"Almanac download failed");
					ClingBleService.ephemerisDownloading = false;
					ClingBleService.fileDownloading = false;
				}
			});
		}
	}

	/**
	 * Queues a file transfer to the band. It refuses when the band is disconnected, a transfer is
	 * running, or bleControl is missing. It marks a transfer as running, stores the callback and
	 * parameters, raises the connection priority, and applies the parameters 2000 ms later. true
	 * means accepted, not finished.
	 */
	private boolean downloadFile(String fileName, String address, byte[] payload,
			int offset, int length, ActivityRecord activityRecord) {

		boolean ret = true;

		LogUtil.logInfo(TAG,
				"download file(%s): len=%d, id=%d, busy:%b",
				fileName, offset, length, isDownloading());

		if (!isBleConnected() || isDownloading()) {
			ret = false;
		} else {
			if (bleControl == null) {
				ret = false;
			} else {
				// fileDownloading is set here, before the delayed start, so a second downloadFile
				// call in the next 2 seconds is refused by isDownloading.
				fileDownloading = true;
				txCounter = 0;

				downloadAttempts = 0;

				fileDownloadCallback = activityRecord;

				{
					reconnectIfIdle();
				}

				{
					pendingFileDownload = new PendingCommand();
					pendingFileDownload.fileName = fileName;
					pendingFileDownload.address = address;
					pendingFileDownload.payload = payload;
					pendingFileDownload.offset = offset;
					pendingFileDownload.length = length;
					pendingFileDownload.activityRecord = activityRecord;

					// The parameters reach the band 2 seconds after the priority request, not at
					// once.
					messageHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							applyFileDownloadParams();
						}
					}, 2000L);
				}
			}
		}

		return ret;
	}

	/**
	 * Hands the stored parameters to the band. It does nothing when bleControl or the pending
	 * command is gone by the time the delayed run happens.
	 */
	private  void applyFileDownloadParams() {
		if (bleControl != null) {
			if (pendingFileDownload != null) {
				bleControl.updateFileDownloadParams(
						pendingFileDownload.fileName,
						pendingFileDownload.address,
						pendingFileDownload.payload,
						pendingFileDownload.offset,
						pendingFileDownload.length);
			}
		}
	}

	/**
	 * Pushes the phone-side settings to a newly connected band in a fixed order: weather, user
	 * reminders, streaming mode on, clock alarm, device configuration from the shared profile,
	 * language, user profile and pill reminders. It is skipped entirely while a transfer is
	 * running.
	 */
	private void sendPhoneSettings() {
		LogUtil.logInfo(TAG, "downloadPhoneSetting() entered.");
		if (!isDownloading()) {
			LogUtil.logInfo(TAG, "downloadPhoneSetting() setPeripheralWeatherInfo.");
			setPeripheralWeatherInfo(DeviceState.getInstance().scanResults);

			setPeripheralUserReminderInfo();

			bleControl.cwsEnableStreamingMode(true);

			setOclockAlarm();

			setDeviceCfgCtx(false);

			updateLanguageType(
					DeviceState.getInstance().getSharedHelper().deviceCfg.languageId);

			updateUserProfile();

			setPillReminderInfo();
		}
	}

	/**
	 * Same adapter as updateAlmanacWithCallback, but the transfer goes through
	 * updateStaticAlmanac. On success it stores the ephemeris update time and posts the same
	 * downloaded message.
	 */
	private boolean updateStaticAlmanacWithCallback(byte[] content,
			final DownloadCallback c) {
		boolean ret = false;
		if (content == null || content.length <= 0) {
			return ret;
		}
		ret = updateStaticAlmanac(content, content.length,
				new ActivityRecord() {
					@Override
					public void onSucceeded() {
						LogUtil.logInfo(TAG, "on almanac DownloadSucceeded");
						LogUtil.logInfo(TAG, "on almanac DownloadSucceeded: "
								+ DateUtils.getNowSeconds());
						if (null != c)
							c.onSucceeded();
						setEphemerisUpdateTime(
								DateUtils.getNowSeconds());
						messageHandler.sendEmptyMessage(MSG_CLING_LEAP_ALMANAC_DOWNLOADED);
						ClingBleService.ephemerisDownloading = false;
						ClingBleService.fileDownloading = false;
					}

					@Override
					public void onProgressUpdate(Object progress) {
						double d = (Double) progress;
						if (almanacProgress != d) {
							almanacProgress = d;

							if (null != c)
								c.onProgress(d);

							LogUtil.logInfo(ALMANAC_LOG_TAG, "Almanac progress: "
									+ progress);
						}
					}

					@Override
					public void onFailed(int errorCode, String errorMessage) {
						if (null != c)
							c.onFailed(errorCode, errorMessage);
						ClingBleService.ephemerisDownloading = false;
						ClingBleService.fileDownloading = false;
					}

					@Override
					public void onDone() {
						ClingBleService.ephemerisDownloading = false;
						ClingBleService.fileDownloading = false;
					}

					@Override
					public void onStopped() {
						ClingBleService.ephemerisDownloading = false;
						ClingBleService.fileDownloading = false;
					}

				});
		return ret;
	}

	/**
	 * Requests a low-power connection, then, if no commit is in progress, saves pending minute
	 * data with up to three retry runs. If a load was requested, it also updates the running
	 * stride, recalculates sleep, refreshes the sports bubble and posts both uploads, and finally
	 * broadcasts that minute data was committed.
	 */
	private void commitActivities() {
		requestLowPowerConnection(1L);

		if(!activityCommitting)
		{
				LogUtil.logInfo(TAG, "_commit_activities entered");
				activityCommitting = true;
				lastActionTime = DateUtils.getNowSeconds();

				DeviceState.getInstance().resultCode = 100;

				// The pending minute data is saved before the sleep calculation, so the
				// calculation reads the new minutes from the database.
				scheduleCommitRetry(3);

				// loadRequested is cleared before the work, so a new request arriving during it is
				// kept for the next commit.
				if (loadRequested) {
					loadRequested = false;

						updatePaceStride();

						calculateSleep();
						LogUtil.logInfo(TAG, "update sports bubble & day total now");
						DisplayUtils.updateSportsBubble();

						requestSportsDataUpload();
						requestMinuteDataUpload();

						LogUtil.logInfo(TAG,
								"uploading day total & min data & bubble committed");
				}

				// The committed broadcast goes out whether or not the upload branch ran.
				sendMessage(MSG_CLING_MINUTE_DATA_COMMITED);
			}
	}


    /**
     * The id the app treats as registered. hasRegisteredDevice treats null, the text "null" and
     * anything of three characters or fewer as no registration.
     */
    private static String registeredDeviceId;
    private static boolean gattReady;
    private static int streamPacketCount;
    private static boolean streamActive;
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
    /**
     * Notification settings set by setDeviceNotification. When it is null, handleSmartNoticeIntent
     * and setSmartNotificationCapability fall back to the shared profile's devicePush.
     */
    private NotificationConfig deviceConfig = null;
    private Runnable timeoutRunnable;
    private Thread workerThread;
    private boolean waitingForData;

    /**
     * Asks the server for the lost-device list when that feature is enabled. The reply is handled
     * in networkCallback. deviceManager must be set, which onPeriodicUpdate checks before calling
     * here.
     */
    private void refreshLostDevices() {
        LogUtil.enableTag(TAG);
        if (DisplayUtils.isLostDeviceListEnabled()) {
            LogUtil.logInfo(TAG, "enter in get all losted devices list");
            deviceManager.requestLostDevicesList(networkCallback);
        }
    }

    /**
     * With data present, the token comes from DeviceCodeCrypto.buildBindingCode using the band's
     * code key, the binding token and the index, which callers pass as the user id.
     */
    private String buildAuthToken(PERIPHERAL_ACCOUNT_BINDING_DATA data, int index) {
        return data != null ? DeviceCodeCrypto.buildBindingCode(bleControl.cwsGetAuthTokenCodeKey(), data.token, index) : "EXAMPLETOKEN,EXAMPLESDK";
    }

    /**
     * Returns the largest minute timestamp in the list, or 0 for a null or empty list. For
     * example, 100, 220 and 160 give 220.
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
     * Returns the smallest minute timestamp in the list, or the current time for a null or empty
     * list. For example, 100, 220 and 160 give 100.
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
     * Turns one streamed record into MinuteData rows. Records stamped before 1388505600 give null.
     * Sleep seconds are set from the sleep state, then the device-specific adjustments run. A
     * real-time record only triggers a broadcast and gives null. Otherwise nMins2ndData
     * consecutive minutes are built, and a count of 0 gives null.
     */
    private ArrayList processStreamingData(PERIPHERAL_STREAMING_DATA psd, boolean fRealTime, int nMins2ndData) {
        dataLoading = false;

        // ignore data stamped before 2014-01-01 (epoch 1388505600)
        if (psd.epoch < 1388505600L) {
            // Old records are dropped before any field is touched, so psd is left unchanged.
            return null;
        }

        this.waitingForData = false;

        // sleep states 2, 3 and 4 count the whole minute as sleep
        if (psd.sleepState != 2 && psd.sleepState != 3 && psd.sleepState != 4) {
            psd.sleepSeconds = 0;
        } else {
            psd.sleepSeconds = 60;
        }

        // The device-specific adjustments run before any MinuteData is built, so every expanded
        // minute carries the cleared vitals and the scaled distance.
        clearHiddenVitals(psd);
        scaleZouqiDistance(psd);
        prepareStreamingData(psd);

        ArrayList vMinDataArray = null;
        // A real-time record updates no list and writes nothing. Receivers of
        // ACTION_CLING_ACTIVITY_UPDATE_RT read the current values elsewhere.
        if (fRealTime) {
            sendMessage(MSG_CLING_ACTIVITY_UPDATE_RT);
        } else if (nMins2ndData > 0) {
            // time format: unix-formated seconds (since 1970)
            ArrayList listCache = DeviceState.getInstance().getListCache();
            // A fresh list is returned to the caller, which appends it to the pending list and the
            // database.
            vMinDataArray = new ArrayList();

            final ClingSharedPreferenceUtil sharedPrefUtil = ClingSharedPreferenceUtil.getInstance();
            MinuteData md;
            boolean hasOxygen = false;
            boolean isOlder = true;
            long tsMin;

            int i;
            for (i = 0; i < nMins2ndData; i++) {
                // Each MinuteData copies the current psd, whose epoch moves on by 60 after each
                // copy. For example, epoch E with 3 entries gives minutes E, E+60 and E+120, and
                // leaves psd.epoch at E+180 for the caller.
                md = new MinuteData(psd);
                LogUtil.logInfo(TAG, "getMinuteDataList is " + md.toString());

                vMinDataArray.add(md);

                // update minute data cache array
                tsMin = md.minuteTimestamp;
                // Every minute timestamp is also added to DeviceState's list cache.
                listCache.add(tsMin);

                // we decide which sweat data to use
                if (md.lacticAcid > 0.0) {
                    // The last minute with sweat data decides the flag: lactic acid alone gives
                    // false and sweat sugar gives true. A minute with both gives true, because
                    // sugar is checked second. Without any sweat data, the preference is not
                    // written.
                    hasOxygen = true;
                    isOlder = false;
                }
                if (md.sweatSugar > 0.0) {
                    hasOxygen = true;
                    isOlder = true;
                }

                // Only the first, oldest minute of the record is offered to the upload markers.
                if (i == 0) {
                    sharedPrefUtil.setLastUploadSportTimeIfValid(md.minuteTimestamp);
                    sharedPrefUtil.setLastUploadDayTimeIfValid(md.minuteTimestamp);
                }
                psd.epoch += 60L;  /** advance to the next minute **/

                DeviceEventListener listener = serviceListener;
                if (listener != null) {
                    listener.onMinuteData(md);
                }
            }

            if (hasOxygen) {
                sharedPrefUtil.setHelaSweatLactic(isOlder);
            }
            // The first minute's TSV line is logged. The list always has at least one entry here
            // because nMins2ndData is positive.
            LogUtil.logInfo(TAG, "new min(" + vMinDataArray.size() + "): " + ((MinuteData) vMinDataArray.get(0)).toTsvLine());

        } else {
            LogUtil.logInfo(TAG, "jresActivityUpdated() getMinuteDataList entries: " + nMins2ndData);
        }

        return vMinDataArray;
    }

    /**
     * Reports whether a device is registered. It checks the in-memory id first, then falls back to
     * the bind name in preferences when the account is marked bound, loading that name into
     * registeredDeviceId.
     */
    private boolean hasRegisteredDevice() {
        if (registeredDeviceId != null && !registeredDeviceId.equalsIgnoreCase("null") && registeredDeviceId.length() > 3) {
            LogUtil.logInfo(TAG, "registeredDeviceID=" + registeredDeviceId);
            return true;
        } else if (ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            registeredDeviceId = ClingSharedPreferenceUtil.getInstance().getBindName();
            return true;
        }
        return false;
    }

    /**
     * Binding data counts as complete only with a non-empty deviceID, token and version. For
     * example, an empty version fails the check.
     */
    private boolean isAccountDataComplete(PERIPHERAL_ACCOUNT_BINDING_DATA ad) {

        return ad != null && ad.deviceID != null && ad.deviceID.length() > 0
                && ad.token != null && ad.token.length() > 0
                && ad.version != null && ad.version.length() > 0;
    }

    /**
     * Relays phone events to the band as smart notifications, and reacts to Bluetooth turning on
     * or off and to the app returning to the foreground. It is synchronized, so broadcasts are
     * handled one at a time. Without bleControl it returns before any branch.
     */
    private synchronized void handleSmartNoticeIntent(Context context, Intent intent) {
        LogUtil.logInfo(TAG, "onReceive is in");
        String incomingIntentAction = intent.getAction();
        if (bleControl == null) {
            return;
        }

        // The per-service override set by setDeviceNotification takes priority over the shared
        // profile's push settings.
        NotificationConfig config = deviceConfig;
        if (config == null) {
            config = DeviceState.getInstance().getSharedHelper().devicePush;
        }
        LogUtil.logInfo(TAG, "device cfg(smart notice): incoming=%d, sms=%d, missed=%d", config.incomingCall, config.social, config.missedCall);

        if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS.equals(incomingIntentAction)) {
            LogUtil.logInfo(TAG, "Got SMS");
            if (bleControl != null && !isFirmwareDownloading() && config.social != 0) {
                CallNotice ccsm = MessageBroadcaster.parseCallNotice(intent);

                // Content is sent only when detailed notices are on and the parsed notice is an
                // SMS with a title. Otherwise a bare SMS notification is sent.
                if (DisplayUtils.isSmartNoticeDetailed() && ccsm != null && ccsm.type == 4 && ccsm.title != null) {
                    try {
                        LogUtil.logInfo(TAG, "ccsm.mstrNameOrPhoneNo length is " + ccsm.title.getBytes("UTF-8").length);

                        // For the name-limited device kinds, titles longer than 25 UTF-8 bytes are
                        // cut to 25 bytes by DisplayUtils.truncateUtf8.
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

                    // The arguments after true are the add-or-remove selector (0 on the add paths,
                    // 1 on the paths that log deletion), the category from the ID_SYSTEM_* numbers
                    // and the count.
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
            if (bleControl != null && !isFirmwareDownloading() && isBleConnected() && config.incomingCall != 0) {
                // The count rises with each incoming-call broadcast, so a second ring while the
                // first is still on screen is sent as count 2.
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
                // Trace: a count of 1 drops to 0 and a delete is sent. A count of 0 drops to -1,
                // is reset to 0, and nothing is sent.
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
                    // A missed call first removes the incoming-call notice, then adds a
                    // missed-call notice with the running missed count when missed calls are
                    // enabled.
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
                // These categories only log and query the firmware flag. Nothing is sent to the
                // band for them.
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
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            // On power-up, a device that is neither bound nor named triggers an immediate scan.
            // Otherwise the service starts reconnecting to the known device.
            if (BluetoothAdapter.STATE_ON == bluetoothState) {
                DeviceState.getInstance().initialized = true;
                loadBondedDevices();
                final boolean hasRegistered = ClingSharedPreferenceUtil.getInstance().isAccountBound();
                if (!hasRegistered && (ClingBleService.deviceName == null || ClingBleService.deviceName.length() <= 0)) {
                    startLeScanNow();
                    return;
                } else {
                    LogUtil.logInfo(TAG, "startReconnectingThread 4");
                    startReconnecting();
                }
                LogUtil.logInfo(TAG, "bluetooth adapter turned on, adapter %d", ClingBleService.bluetoothAdapter.getState());
                return;
            }

            // On power-down, connecting and scanning stop, the connection is dropped, and the
            // discovery flags are reset so the next connection starts clean.
            if (BluetoothAdapter.STATE_OFF == bluetoothState) {
                LogUtil.logInfo(TAG, "bluetooth adapter turned off");
                DeviceState.getInstance().initialized = false;
                stopAutoConnecting();
                stopLeScanDevice();
                this.disconnectBleDevice();
                ClingBleService.servicesReady = false;
                ClingBleService.allCharacteristicsFound = false;
                ClingBleService.disconnecting = false;
                // In write-only mode, the mode is cleared and the adapter is switched back on 500
                // ms later.
                if (ClingBleService.writeOnlyMode && null != ClingBleService.bluetoothAdapter) {
                    ClingBleService.writeOnlyMode = false;

                    // turn the adapter back on shortly after it went off
                    messageHandler.postDelayed(new Runnable() {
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
            // On return to the foreground, the time zone is refreshed, and a data load starts if
            // more than 60 s have passed since lastSyncTime, which resetSyncTimeout and
            // calculateSleep advance.
            if (isBleConnected() && bleControl != null) {
                updateTimeZone();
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
     * Reports a lost device as found when the name stored for its code matches the scanned name or
     * id. The entry is removed from the local table and a found report is sent with the phone's
     * last known location and the current user id.
     */
    private void handleLostDeviceFound(String deviceName, String id, LostDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            String info = DisplayUtils.readStringPref(deviceInfo.code);
            syncSdkUserId();
            // A null stored value never matches, so lost entries without a stored code are
            // skipped.
            if (info != null && ((deviceName != null && deviceName.equals(info)) || (id !=
                    null && id.equals(info)))) {
                LostItem lostDevice = new LostItem();
                lostDevice.lostId = deviceInfo.lostId;
                lostDevice.lng = ClingSharedPreferenceUtil.getInstance().getLastUserLongitude();
                lostDevice.lat = ClingSharedPreferenceUtil.getInstance().getLastUserLatitude();
                lostDevice.address = ClingSharedPreferenceUtil.getInstance().getLastAddress();
                lostDevice.userId = DeviceState.getInstance().getUserId();
                LostDeviceTable lostTable = LostDeviceTable.getInstance();
                LogUtil.logInfo(TAG, "lostDeviceName: remove the lostDevice is " + deviceInfo);
                // The entry is removed locally before the server request is sent, so it is not
                // reported twice from this table.
                lostTable.removeLostDeviceById(deviceInfo.lostId);
                deviceManager.reportFoundDevice(lostDevice, networkCallback);
            }
        }
    }

    /**
     * Saves one GPS point. avgS is the session distance before this point, which each caller
     * passes separately from the point's own distance.
     */
    private void saveGogpsUpstreamData(PERIPHERAL_GOGPS_UPSTREAMDATA usdata, float avgS) {
        GpsDataDao.getInstance().saveUpstreamData(DatabaseHelper.getInstance().getWritableDatabase(), usdata, avgS);
    }

    /**
     * Decides write-only mode during a firmware download. It is true only on a special build with
     * a known software version and either the firmware gate with a version of at least 1.194 or
     * below 1.0, or any of the listed feature kinds. For example, version 1.200 with the gate
     * gives true.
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
     * Adds rows to the pending list and saves them at once as raw data. The list copy is kept for
     * commitAllMinData, which saves and verifies again before clearing it. Nothing happens before
     * onCreate sets dataDao.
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
                dataDao.saveMinuteDataRaw(value);
            }
        }
    }

    /**
     * Empty hook. processStreamingData calls it last among the per-record adjustments.
     */
    void prepareStreamingData(PERIPHERAL_STREAMING_DATA sd) {


    }

    /**
     * Marks GATT ready and tells the listener and any running file transfer that the band is
     * connected.
     */
    @Override
    void onGattReady() {
        gattReady = true;
        // The discovery flags are reset here, so service and characteristic discovery for this
        // connection starts from false.
        ClingBleService.disconnecting = false;
        ClingBleService.allCharacteristicsFound = false;
        ClingBleService.servicesReady = false;
        DeviceEventListener listener = serviceListener;
        if (listener != null) {
            listener.onDeviceConnected();
        }

        ActivityRecord callback = fileDownloadCallback;
        if (callback != null) {
            callback.onConnected();
        }
    }

    /**
     * Status 257 sends the connection-status broadcast and status 22 sends the bond-issue
     * broadcast. Other codes send nothing.
     */
    @Override
    void onConnectionError(int statusCode) {
        if (statusCode == 257) {
            sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS");
        } else if (statusCode == 22) {
            sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE");
        }
    }

    /**
     * Cleans up after a disconnect: it clears the pace-running flag, the discovery flags, the
     * registration state and the stored device info, and resets the result code. It then stops the
     * band layer, commits pending minute data, and tells the listener and any running file
     * transfer.
     */
    @Override
    void onDisconnectCleanup() {
        LogUtil.logInfo(TAG, "onBleDisconnected: entered");
        super.onDisconnectCleanup();
        /** Reset certain data for a clean start **/
        cachedFlag = Boolean.FALSE;
        ClingBleService.disconnecting = false;
        ClingBleService.allCharacteristicsFound = false;
        ClingBleService.servicesReady = false;
        registered = false;
        setmRegDeviceInfo(null);
        DeviceState.getInstance().resultCode = 0;
        ClingBleService.lastDiscoveryTime = 0L;
        LogUtil.logInfo(TAG, "onBleDisconnected: stop jni.");
        // The band layer is stopped before the commit, so no new minute data arrives while the
        // pending list is saved.
        stopClingSDK();
        commitAllMinData(3);
        if (serviceListener != null) {
            LogUtil.logInfo(TAG, "onBleDisconnected: callback SDK onDeviceDisconnected enter.");
            serviceListener.onDeviceDisconnected();
            LogUtil.logInfo(TAG, "onBleDisconnected: callback SDK onDeviceDisconnected exit.");
        }

        ActivityRecord callback = fileDownloadCallback;
        if (callback != null) {
            callback.onDisconnected();
        }
        LogUtil.logInfo(TAG, "onBleDisconnected: exit");
    }

    @Override
    protected void onConnectionPriorityChanged() {
    }

    /**
     * Once characteristics are found, the band layer is initialized before the connect command,
     * which needs it running.
     */
    @Override
    void onCharacteristicReady() {
        LogUtil.logInfo(TAG, "start cling sdk now.");
        startClingSDK();
        connectToPeripheral();
    }

    /**
     * The negotiated MTU is passed to the band layer so its packets fit the new size.
     */
    @Override
    protected void onMtuChange(int MTU) {
        ClingBleControl control = bleControl;
        if (control != null) {
            control.cwsSetMtuSize(MTU);
        }
    }

    /**
     * Raises the connection priority when it is not already high. The GPS and file transfer paths
     * call this before heavy traffic.
     */
    void reconnectIfIdle() {
        if (!isHighPriority()) {
            requestHighPriority();
        }
    }

    /**
     * A found device is announced through the ACTION_CLING_SCAN_DEVICE_FOUND broadcast.
     */
    @Override
    protected void onDeviceAdded() {
        sendMessage(MSG_CLING_SCAN_DEVICE_FOUND);
    }

    @Override
    void onDisconnectRequested() {
        stopClingSDK();
    }

    /**
     * Posts the minute data upload to messageHandler. It runs only when a network service is set.
     */
    void requestMinuteDataUpload() {
        // The day start is stored before the upload message is posted, so the handler sees today's
        // value.
        DisplayUtils.saveDayStart(DateUtils.getTodayBeginSeconds());
        sendMessage(MSG_CLING_NETWORK_MINUTE_DATAS_UPLOAD);
    }

    /**
     * Posts the sports bubble upload. The handler skips it without a network service.
     */
    void requestSportsDataUpload() {
        sendMessage(MSG_CLING_NETWORK_SPORTS_DATA_UPLOAD);
    }

    /**
     * Clears the pace-running flag once more than 120 s have passed since it was set, so data
     * loads can resume.
     */
    @Override
    protected void onPeriodicCheck() {

        synchronized (cachedFlag) {
            if (cachedFlag && DateUtils.getNowSeconds() - almanacTimestamp > 120L) {
                cachedFlag = Boolean.FALSE;
            }
        }
    }

    /**
     * With the lost-device feature enabled, the lost list is refreshed when more than 180 s have
     * passed, and a 60000 ms scan runs when more than 240 s have passed.
     */
    @Override
    protected void onPeriodicUpdate() {
        long nowInSeconds = DateUtils.getNowSeconds();
        if (DisplayUtils.isLostDeviceListEnabled()) {
            if (deviceManager != null && nowInSeconds - lastLostCheckTime > 180L) {
                refreshLostDevices();
                lastLostCheckTime = nowInSeconds;
            }

            if (nowInSeconds - lastScanTime > 240L) {
                this.scanLeDevice(60000L, true);
                lastScanTime = nowInSeconds;
            }
        }
    }

    /**
     * Sends the app's measured running stride and step rate to the server profile when they differ
     * from the stored ones. Nothing happens unless the member status is positive and a stride
     * value exists.
     */
    void updatePaceStride() {
        LogUtil.logInfo(TAG, "AUTOSTRIDE: enter in the pace running cal stride");
        syncSdkUserId();

        MemberProfile fc = DeviceState.getInstance().getSharedHelper();
        if (fc.status > 0) {
            WeightedValue wval = DisplayUtils.getPaceStride();
            if (wval != null) {
                int usingStride = (int) wval.value;
                // An update is sent when a positive stride differs from runLength or a positive
                // step rate differs from runStepRate. A zero value on either side never triggers
                // one.
                if ((usingStride > 0 && usingStride != fc.runLength) || (wval.count > 0 && wval.count != fc.runStepRate)) {
                    LogUtil.logInfo(TAG, "AUTOSTRIDE: pace running stride is: %d, step rate: %d", usingStride, wval.count);

                    HashMap hm = new HashMap();
                    hm.put("runlength", Integer.valueOf(usingStride));
                    hm.put("runsteprate", Integer.valueOf(wval.count));
                    // The server's reply starts the edit, read and band-update chain in
                    // networkCallback. deviceManager must be set here.
                    deviceManager.setUserProfile(hm, networkCallback);
                }
            }
        }
    }



    private long lastEventTime = 0;

    /**
     * Protocol and system command names for logs, answered by the band control layer.
     */
    @Override
    protected String getPidName(int pid) {
        return bleControl.cwsGetProtocolName(pid);
    }

    @Override
    protected String getSyscmdName(int syscmd) {
        return bleControl.cwsGetSystemCmdName(syscmd);
    }

    /**
     * Forwards a characteristic read to the band layer with a two-byte prefix. The first byte is
     * 0xFF and the second names the source characteristic (0xE1 to 0xE4), or stays 0 for an
     * unknown one. For example, 3 bytes read from read1Char are queued as FF E2 b0 b1 b2, length
     * 5.
     */
    @Override
    protected void onCharacteristicData(
        BluetoothGatt gatt_, BluetoothGattCharacteristic characteristic,
        int status) {
        byte[] dataread = characteristic.getValue();
        LogUtil.logInfo(TAG, "BLESYNCING: responseForCharacteristicRead dataread.length is %d",
            dataread.length);
        LogUtil.logBytes(TAG, dataread);
        byte[] realData = new byte[2 + dataread.length];

        realData[0] = -1;
        if (characteristic.getUuid().toString()
            .compareToIgnoreCase(GattUuids.read0Char) == 0) {
            realData[1] = (byte) 0xE1;
            // Reads from read0Char whose first byte is 0x08 or 0x09 are also handed to the
            // minute-data formatter before queueing.
            if ((dataread[0] == 0x8) || (dataread[0] == 0x9)) {
                LogUtil.logInfo(TAG, "MINDBG: got streaming minute data");
                bleControl.cwsFormatMinuteData(dataread);
            }
        } else if (characteristic.getUuid().toString()
            .compareToIgnoreCase(GattUuids.read1Char) == 0) {
            realData[1] = (byte) 0xE2;
        } else if (characteristic.getUuid().toString()
            .compareToIgnoreCase(GattUuids.read2Char) == 0) {
            realData[1] = (byte) 0xE3;
        } else if (characteristic.getUuid().toString()
            .compareToIgnoreCase(GattUuids.read3Char) == 0) {
            realData[1] = (byte) 0xE4;
        }
        LogUtil.logInfo(TAG, "responseForCharacteristicRead() from char 0x%02x%02x",
            realData[0], realData[1]);
        // The payload is copied after the two prefix bytes, so it keeps its original order.
        System.arraycopy(dataread, 0, realData, 2, dataread.length);
        bleControl.cwsQueuePacket(realData, realData.length);
    }

    /**
     * Returns the formatter's place name, or null when no formatter has been set.
     */
    @Override
    protected String getLocationName(double latitude, double longitude) {
        if (this.commLocationFormatter != null) {
            return this.commLocationFormatter.format(latitude, longitude);
        }
        return null;
    }

    /**
     * Zeroes vitals a device must not show. Skin temperature is cleared where hidesSkinTemperature
     * is true. Otherwise, on Zouqi devices, both blood pressure values are cleared.
     */
    void clearHiddenVitals(PERIPHERAL_STREAMING_DATA streamingData) {
        if (DisplayUtils.hidesSkinTemperature()) {
            streamingData.skinTemperature = 0.;
        } else if (DisplayUtils.isZouqiDevice()) {
            streamingData.bphp = 0;
            streamingData.bplp = 0;
        }
    }

    /**
     * Scales the reported distance on the two Zouqi kinds. For example, 150 becomes 1200 on an X8
     * device and 300 on the other kind. The X8 check comes first.
     */
    void scaleZouqiDistance(PERIPHERAL_STREAMING_DATA streamingData) {
        if (DisplayUtils.isZouqiX8Device()) {
            LogUtil.logInfo(TAG, "zouqi device distance multiply 8");
            streamingData.distance *= 8;
        } else if (DisplayUtils.isZouqiDevice()) {
            LogUtil.logInfo(TAG, "zouqi device distance multiply 2");
            streamingData.distance *= 2;
        }
    }

    /**
     * Downloads the static ephemeris from the given URL and hands non-empty content to
     * updateStaticAlmanacWithCallback with the caller's callback. Without a network service,
     * nothing happens and the callback is never called.
     */
    public void downloadStaticEphemerisFromWeb(String urlString,
                                               final DownloadCallback callback) {
        if (ClingCommunicatorService.clingNetworkService != null) {
            ClingCommunicatorService.clingNetworkService.startDownloadAlmanac(urlString,
                new FileDownloader.DownloadListener() {

                    @Override
                    public void onComplete(byte[] data) {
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
                    public void onStart() {
                        LogUtil.logInfo(ALMANAC_LOG_TAG,
                            "Almanac download failed");
                        ephemerisDownloading = false;
                        fileDownloading = false;
                    }
                });
        }
    }

    /**
     * Starts an automatic data load while connected, when the profile has sync enabled, the time
     * is inside the daily sync window, and more than spDuration seconds have passed since
     * lastActionTime.
     */
    @Override
    protected void onLoopWait() {
        LogUtil.logInfo(TAG, "checkAutoSync is in");
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            // auto sync loop
            this.syncSdkUserId();
            UserProfile mSharedHelper = DeviceState.getInstance()
                .getSharedHelper();
            if (mSharedHelper.status > 0 && mSharedHelper.appConfig != null
                && mSharedHelper.appConfig.sync != null
                && mSharedHelper.appConfig.sync.enabled) {
                // sync window in seconds from the start of the day; an end before the begin wraps past midnight
                int syncLowerBound = mSharedHelper.appConfig.sync.beginHour * 3600;
                // Trace with begin hour 22 and end hour 6: the lower bound is 79200 and the upper
                // bound is 21600 + 86400 = 108000, both measured from the start of today.
                int syncHigherBound = mSharedHelper.appConfig.sync.endHour * 3600;
                if (syncHigherBound < syncLowerBound) {
                    syncHigherBound += 3600 * 24;
                }

                int syncDurationInSecs = mSharedHelper.appConfig.sync.spDuration;
                long systemTime = DateUtils.getNowSeconds();
                long timeSinceLastTaskExecution = systemTime - lastActionTime;
                // lastActionTime is stamped again after the load, so the next auto sync waits
                // another spDuration seconds.
                if ((systemTime >= (DateUtils
                    .getDayBeginSeconds(systemTime) + syncLowerBound))
                    && (systemTime <= (DateUtils
                    .getDayBeginSeconds(systemTime) + syncHigherBound))
                    && (timeSinceLastTaskExecution > syncDurationInSecs)) {
                    LogUtil.logInfo(TAG,
                        "loadDeviceData() condition match");
                    loadDeviceData();
                    lastActionTime = DateUtils.getNowSeconds();
                }
            }
        }
    }

    /**
     * While connected but without a clingId, it asks for device info again every 5 s. The sixth
     * failed check disconnects the band and resets the count, so a connection that never reports
     * info is dropped after about half a minute.
     */
    @Override
    protected void onLoopStart() {
        if ((deviceInfo == null || TextUtils.isEmpty(deviceInfo.clingId))
            && connectionState == BluetoothProfile.STATE_CONNECTED) {
            LogUtil.logInfo(TAG, "device info is null, check time");
            long curTime = DateUtils.getNowSeconds();
            if (lastDiscoveryTime < 1388505600) {
                lastDiscoveryTime = curTime;
            }
            // A lastDiscoveryTime at or below 1388505600 is replaced by now first, so the first
            // check waits a full 5 seconds.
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
                if (bluetoothGatt != null && bluetoothGatt.getDevice() != null && bluetoothGatt.getDevice().getName() != null) {
                    DEVNAME = bluetoothGatt.getDevice().getName();
                    // The connected device's own name is used only when it equals DeviceState's
                    // pendingId. Otherwise only the scanned name is matched.
                    if (CLID == null || !CLID.equals(DEVNAME)) DEVNAME = null;
                }

                for (int i = 0; i < arrCldm.size(); i++) {
                    handleLostDeviceFound(devname, DEVNAME, arrCldm.get(i));
                }
            }
        }
    }

    /**
     * Counts disconnects for the log, and raises the disconnect alarm when the connection alarm is
     * enabled.
     */
    @Override
    protected void onReconnectCheck() {
        disconnectLogCount++;
        LogUtil.logInfo(TAG, "disconnected: %d", disconnectLogCount);
        if (DisplayUtils.isConnectionAlarmEnabled()) {
            this.sendMessage(MSG_CLING_DISCONNECT_ALARM_MESSAGE_RECEIVED);
        }
    }

    /**
     * Records the connection change locally and, when a network service is set, uploads it. This
     * happens only with the connection alarm enabled or debugging on.
     */
    @Override
    protected void onRecordUpdated(AddressRecord lastAddr) {
        if (DisplayUtils.isConnectionAlarmEnabled() || ClingBleService.debugEnabled) {
            DatabaseHelper db = DatabaseHelper.getInstance();
            db.writeConnectionRecord(db.getWritableDatabase(), lastAddr, false);

            if (ClingCommunicatorService.clingNetworkService != null) {
                ClingCommunicatorService.clingNetworkService.uploadAlarmConnectionStatus(lastAddr,
                    networkCallback);
            }
        }
    }

    public void sendMessageToCling(ClingMessage msg) {
    }

    /**
     * Converts the app's device settings into the band's configuration context and sends it.
     * Intervals go from minutes to milliseconds, switches become booleans, and a city name is
     * found through a chain of fallbacks. Nothing happens with a null config or without
     * bleControl.
     */
    public void setDeviceCfgCtx(DeviceConfig config) {
        if (config != null && bleControl != null) {
            PERIPHERAL_DEVICE_CONFIG_CONTEXT ctx = new PERIPHERAL_DEVICE_CONFIG_CONTEXT();
            // Minutes become milliseconds. For example, 10 minutes gives 600000.
            ctx.PPGDayIntervalMilliSec = config.hrDayInterval * 60 * 1000;
            ctx.PPGNightIntervalMilliSec = config.hrNightInterval * 60 * 1000;
            ctx.SkinTempDayIntervalMilliSec = config.tempDayInterval * 60 * 1000;
            ctx.SkinTempNightIntervalMilliSec = config.tempNightInterval * 60 * 1000;
            ctx.bUIScreenActivateWristFlip = (config.actFlip != 0) ? true : false;
            // Press-and-hold wakes the screen only with hold enabled and an interval of exactly 1
            // or 3. Any other interval sets neither flag.
            ctx.bUIScreenActivatePressHold1s = (config.actHold != 0) && (config.actHoldInterval == 1) ? true : false;
            ctx.bUIScreenActivatePressHold3s = (config.actHold != 0) && (config.actHoldInterval == 3) ? true : false;
            ctx.bUIScreenTapping = (config.actTap != 0) ? true : false;
            ctx.bUINavigationTapping = (config.navTap != 0) ? true : false;
            ctx.bUINavigationWristShaking = (config.navShake != 0) ? true : false;

            // A disabled idle alert sends zeros for the interval, start and end.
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
            // City name fallback order: last city, then yql city, then yql region, then last
            // address. The first non-empty one is used, and the listed province words are then
            // removed.
            String cityname = sp.getLastCityName();
            if (TextUtils.isEmpty(cityname)) {  // if can't get the city name, read yql city
                cityname = sp.getYqlCity();
            }
            if (TextUtils.isEmpty(cityname)) {  // if can't get yqlcity ,read region
                cityname = sp.getYqlRegion();
            }
            if (TextUtils.isEmpty(cityname)) {  // if can't get region ,read last address
                cityname = sp.getLastAddress();
            }
            if (!TextUtils.isEmpty(cityname)) {  // remove unnecessary words from cityname
                cityname = cityname.replaceAll("省", "");
                cityname = cityname.replaceAll("Province", "");
                cityname = cityname.replaceAll("province", "");
            }
            ctx.cityname = cityname;
            if (cityname != null) {
                // The length is the byte count in the platform's default charset, not the
                // character count, and is 0 when there is no name.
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

            // All fields reach the band in a single configuration call.
            bleControl.cwsConfigureDevice(ctx);

        }
    }

    /**
     * Stores the notification settings used by handleSmartNoticeIntent and pushes the resulting
     * capability mask to the band at once.
     */
    public void setDeviceNotification(NotificationConfig config) {
        this.deviceConfig = config;
        setSmartNotificationCapability();
    }

    public void setOnGetGPSDataListener(GpsDataListener callback) {
    }

    /**
     * The listener gets progress fractions from updateGogpsHeader and jresUpdateGoGPSUpBody.
     */
    public void setOnGetGPSProcessListener(GpsProgressListener callback) {
        ClingCommunicatorService.gpsProgressListener = callback;
    }

    /**
     * Starts an ephemeris transfer under the given file names, with length 0. The result is
     * downloadFile's answer on whether the transfer was accepted.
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

    /**
     * Sends the shared profile to the band when user profiles are supported and bleControl exists.
     */
    public void updateUserProfile() {
        if (DisplayUtils.isUserProfileSupported() && bleControl != null) {
            UserProfile mSharedHelper = DeviceState.getInstance()
                .getSharedHelper();
            PERIPHERAL_USER_PROFILE upCtx = new PERIPHERAL_USER_PROFILE(mSharedHelper);
            LogUtil.logInfo(TAG, "updateUserProfile(): " + upCtx.toString());
            this.updateUserProfile(upCtx);
        }
    }

    /**
     * Asks the band to resend its stored data. loadDeviceData reaches this only when no
     * pace-running session or transfer is active.
     */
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
            // Only totals stamped today or later are applied. Earlier days' totals are ignored
            // here.
            HealthRecord weekMinuteData = staticInstance.getWeeklyStats();
            HealthRecord todayData = staticInstance.getDailyStats();
            double sweatsugar = 0, lacticacid = 0;
            int spo2 = 0;
            double hrv = 0, stress = 0, atm = 0;
            long epochStartOfDay = DateUtils.getDayBeginSeconds(dayTotal.epoch);
            // Three layouts follow. Temperature devices take skin temperature from today's record
            // and pass the band's value as body temperature. Sweat sensor devices scale sweat
            // values. All other devices keep raw sweat values and halve hrv and stress.
            if (!DisplayUtils.isTemperatureDevice() && !DisplayUtils.isTemperatureBand()) {
                if (DisplayUtils.isSweatSensorDevice()) {
                    // Sweat values arrive in tenths on sweat sensor devices. For example, 55
                    // becomes 5.5. hrv and stress are sent as 0 for them.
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
                    // Other devices pass sweat values unchanged and halve hrv and stress. For
                    // example, 60 becomes 30.0.
                    sweatsugar = dayTotal.sweatsugar;
                    lacticacid = dayTotal.lacticacid;
                    spo2 = dayTotal.spo2;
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
                // Temperature devices send 0.0 for the converted sweat sugar and zero for the
                // values not read from dayTotal.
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

    /**
     * With preSet, the pre-written profile from getHelper is used. Otherwise the shared profile is
     * used. Either way, its deviceCfg goes to setDeviceCfgCtx.
     */
    public void setDeviceCfgCtx(boolean preSet) {
        UserProfile mHelper = null;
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

    /**
     * Sends the three basic profile values when profiles are supported. Without bleControl the
     * values are dropped.
     */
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



    /**
     * Maps the header's workout type for sport watches and the Peak series. Types 0 to 17 become
     * 9000 plus the type on sport watches or 11000 plus the type on Peak devices, with the sport
     * watch check first. Other types and devices keep 11001 for Peak devices and 9001 otherwise.
     * For example, a sport watch with type 4 gives 9004.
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

    private static int streamEntryCount;
    private static int streamEntryTotal;
    private static boolean upStreamHeaderReady;
    private static long upStreamStartTime;
    private static ActivityRecord currentRecord;
    private static boolean gpsTrailActive;
    private static double trailDistance;
    private static long trailStartTime;

    /**
     * Only one listener is kept. Setting a new one replaces the old, and null silences all events.
     */
    public void SetCommCallback(DeviceEventListener listener) {
        serviceListener = listener;
    }

    /**
     * Saves the pending minute rows with up to retry_count + 1 attempts, pausing briefly after
     * each failure. A save counts only when the rows between the list's earliest and latest
     * timestamps can be counted back afterwards. On success the list is cleared. On failure it is
     * kept for the next commit.
     */
    public void commitAllMinData(int retry_count) {
        LogUtil.logInfo(TAG, "commitAllMinData: entered");
        if (foundDeviceList != null && foundDeviceList.size() > 0) {

            LogUtil.logInfo(TAG, "commitAllMinData: sync arrlist");

            synchronized (foundDeviceList) {
                LogUtil.logInfo(TAG, "datadbg: commitAllMinData %d.", foundDeviceList.size());

                final long time_start = minMinuteTimestamp(foundDeviceList);
                final long time_end = maxMinuteTimestamp(foundDeviceList);

                boolean ret = false;
                int count = 0;
                while (!ret && count <= retry_count) {
                    ret = dataDao.saveMinuteDataRaw(foundDeviceList);
                    count++;
                    if (ret) {
                        // The saved range is counted back from the database. Fewer than one row
                        // there turns a reported success into a failure.
                        if (dataDao.countMinuteRecords(time_start, time_end) < 1)
                            ret = false;
                    }

                    if (!ret)
                        pause(5L);
                }
                if (ret) {
                    foundDeviceList.clear();
                } else {
                    LogUtil.logInfo(TAG, "datadbg: save minute data failed");
                }
            }
        }
        LogUtil.logInfo(TAG, "commitAllMinData: exit");
    }

    /**
     * Runs once per service lifetime. It uploads stale connection records when enabled and, for an
     * account not yet marked bound, replays a cached binding to the server without version or
     * token.
     */
    public void initNetworkState() {
        if (!bindStatusFlag) {
            bindStatusFlag = true;

            if (DisplayUtils.isBleConnectionUploadEnabled()) {
                clingNetworkService.uploadDirtyBleConnectionList();
            }

            LogUtil.logDebug(TAG, "check bind clingid");
            if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                int sdkUserId = DeviceState.getInstance().getUserId();
                String clingid = ClingBindCache.getInstance().getClingId(sdkUserId);
                LogUtil.logDebug(TAG, "check bind clingid  userid: " + sdkUserId + ", clingid " + clingid);
                if (!TextUtils.isEmpty(clingid)) {
                    String mac = ClingBindCache.getInstance().getMac(sdkUserId);
                    // The cached id and MAC come from the last saveBinding for this user. An empty
                    // cached id sends nothing.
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
        // Builds and queues the server bind request. It first caches id and MAC per user when both
        // are non-empty, then stops in offline mode. Otherwise it sends the non-null fields, the
        // member status as userid and the normalized MAC. Replies reach networkCallback, and
        // failures retry through pendingTask.
        LogUtil.logInfo(TAG, "binddevice request map: clingid=" + cling_id);
        LogUtil.logInfo(ClingBleService.regDebugTag, "bindDeviceWithServer(...), mstrTriedToConnectDeviceName: " + ClingBleService.deviceName + ", clingid: " + DeviceState.getInstance().hardwareVersion);
        if (!TextUtils.isEmpty(cling_id) && !TextUtils.isEmpty(mac)) {
            LogUtil.logInfo(ClingBleService.regDebugTag, "userid: " + DeviceState.getInstance().getUserId() + ", clingid is: " + cling_id + ", mac: " + mac);
            ClingBindCache.getInstance().saveBinding(DeviceState.getInstance().getUserId(), cling_id, mac);
            LogUtil.logInfo(TAG, "userid: " + DeviceState.getInstance().getUserId() + ", clingid is: " + ClingBindCache.getInstance().getClingId(DeviceState.getInstance().getUserId()) + ", mac: " + ClingBindCache.getInstance().getMac(DeviceState.getInstance().getUserId()));
        }
        // The cache write above happens even in offline mode, so an offline bind can be replayed
        // later by initNetworkState.
        if (DisplayUtils.offlineMode)
            return;

        Map<String, String> map = new HashMap<String, String>();
        MemberProfile member = DeviceState.getInstance().getSharedHelper();

        if (cling_id != null) {
            map.put("cling_id", cling_id);
            // registeredDeviceId is set from the request, before the server has answered.
            registeredDeviceId = cling_id;
        }
        if (version != null) {
            map.put("version", version);
        }
        if (token != null)
            map.put("token", token);

        syncSdkUserId();
        // syncSdkUserId runs first, so in SDK mode the userid is the SDK id copied into status.
        map.put("userid", String.format("%d", member.status));

        if (mac != null && mac.length() > 0) {
            // The MAC is sent without colons and in upper case. For example, aa:bb:cc:dd:ee:ff
            // becomes AABBCCDDEEFF.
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
        if (clingNetworkService != null) {
            try {
                LogUtil.logInfo(TAG, "Binding device with server");
                ServerRequest mActivityHistoryRequest = new ServerRequest("bindDevice",
                        map, networkCallback);
                clingNetworkService.addRequest(mActivityHistoryRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.logInfo(TAG, "mClingNetWorkService == null");
        }
    }

    /**
     * Reports the end of registration with the quick-bind result as the network flag and true for
     * the band, then clears clingIdBound for the next registration.
     */
    public void endRegistration() {
        LogUtil.logInfo(TAG, "endRegistration() entered.");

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

    /**
     * After the format command, the format time is recorded under DeviceState's pendingId, which
     * jresActivityDailyUpdated checks through isDiskFormatDoneToday.
     */
    public void formatDisk() {
        if (bleControl != null) {
            LogUtil.logInfo(TAG, "send formatdisk command");
            bleControl.cwsFormatDisk();
            ClingSharedPreferenceUtil.getInstance().setLastDiskFormatTime(DeviceState.getInstance().pendingId);
        }
    }

    /**
     * Clears pill reminders on the band only while connected. Otherwise the request is dropped.
     */
    public void clearPillReminder() {
        LogUtil.logInfo(TAG, "clearPillReminder entered");
        if (isBleConnected()) {
            bleControl.cwsClearPillReminders();
        }
    }

    public double getAlmanacProgress() {
        return almanacProgress;
    }

    /**
     * Starts an almanac download on GPS-capable devices when no transfer is running and 6900 s (1
     * h 55 min) or more have passed since the last update. When no download is in progress
     * afterwards, it requests a low-power connection.
     */
    public void checkAlmanac() {

        if (!isDownloading() && !isEphemerisDownloadingNow()) {
            if (DisplayUtils.isGpsBandDevice() || DisplayUtils.isSportWatchDevice() || DisplayUtils.isSportWatchV2Device() || DisplayUtils.isGpsTrackerDevice() || DisplayUtils.isPeakSeriesDevice() || DisplayUtils.isGpsWristDevice()) {
                if (!ephemerisDownloading) {
                    LogUtil.enableTag(ALMANAC_LOG_TAG);

                    long lastupdate = ClingSharedPreferenceUtil.getInstance().getEphemerisUpdateTime();

                    long gap = DateUtils.getNowSeconds() - lastupdate;

                    LogUtil.logInfo(ALMANAC_LOG_TAG, "checkAlmanac: elapsed: %d, due: %d", gap, 6900L);
                    // For example, 10000 s since the last update is due. deRegister's reset to 0
                    // makes the gap the whole current time, which is also due.
                    if (gap >= 6900L) {
                        LogUtil.logInfo(ALMANAC_LOG_TAG, "checkAlmanac: time elapsed due time, updating now");
                        ClingBleService.ephemerisDownloading = true; // This is to prevent it from processing again
                        downloadAlmanac();
                    } else {
                        ClingBleService.ephemerisDownloading = false;
                    }
                }
            }

            // ephemerisDownloading is set just before downloadAlmanac, so the low-power request is
            // skipped while a download starts.
            if (!ephemerisDownloading) {
                LogUtil.logInfo(TAG, "checkAlmanac postConnectionRequest low power.");
                requestLowPowerConnection(1L);
            }
        }
    }

    public boolean isActivityCommitting() {
        return activityCommitting;
    }

    /**
     * Handles the band's end-of-sync day total. It commits minute data, clears the commit guard,
     * saves the totals and broadcasts the update, then may format the band's disk and check the
     * almanac.
     */
    public void jresActivityDailyUpdated(PERIPHERAL_STREAMING_DAY_TOTAL dayTotal) {
        LogUtil.logInfo(TAG, "jresActivityDailyUpdated() entered, dayTotal: " + dayTotal.toString());

        // commitActivities runs before the guard is cleared, so this commit happens even if a
        // progress report already started one.
        commitActivities();
        activityCommitting = false;

        saveDayTotal(dayTotal);
        sendMessage(MSG_CLING_DAY_TOTAL_UPDATE);

        if (DisplayUtils.isDiskFormatSupported()) {
            // The format command is sent only when formatting is supported, isDiskFormatDoneToday
            // is true for this device, no minute files remain, and the device is not a GPS band.
            if (ClingSharedPreferenceUtil.getInstance().isDiskFormatDoneToday(DeviceState.getInstance().pendingId) && deviceInfo.minuteFileNum < 1) {
                if(!DisplayUtils.isGpsBandDevice()) {
                    LogUtil.logInfo(TAG, "jresActivityDailyUpdated: send format disk command now");
                    formatDisk();
                }
            }
        }

        // The almanac check waits until the band has no minute files left. Sport watches skip it
        // here.
        if (deviceInfo.minuteFileNum < 1) {
            if (!DisplayUtils.isSportWatchDevice())
                checkAlmanac();
        }
    }

    /**
     * Handles a batch of streamed records. It retries failed saves, expands every record into
     * minutes, appends them to the pending list, releases the band's update semaphore and reports
     * progress.
     */
    public void jresActivityUpdateList(PERIPHERAL_STREAMING_DATA[] activities,
                                       int activityCount,
                                       int progress, int total) {
        LogUtil.logInfo(TAG, "BLESYNCING: got min(%d)", activityCount);
        reconnectIfIdle();
        // Earlier failed saves are retried once more before the new batch is added.
        commitFailedMinData(1);

        ArrayList minuteDataList = null;

        // The batch is used only when the array holds at least activityCount records and the count
        // is positive. Otherwise no minutes are added, but the semaphore and progress steps still
        // run.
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

        // Releases the band layer's activity-update semaphore after the batch is stored, before
        // progress is reported upward.
        bleControl.cwsActivityUpdateSemaphorePost();

        // Pass it to upper layer
        jresStreamingProgressUpdated(progress, total);
    }

    /**
     * Finds the address of the bound band. With no bind name it uses the per-user cached id and
     * MAC. With one, it looks the address up by that name. The result lands in deviceAddress.
     */
    public void getBluetoothAddress() {
        String filteredName = ClingSharedPreferenceUtil.getInstance().getBindName();
        if (TextUtils.isEmpty(filteredName)) {
            filteredName = ClingBindCache.getInstance().getClingId(DeviceState.getInstance().getUserId());

            deviceAddress = ClingBindCache.getInstance().getMac(DeviceState.getInstance().getUserId());
        } else {
            if (filteredName != null)
                deviceAddress = ClingSharedPreferenceUtil.getInstance().findBleDeviceAddress(filteredName);
        }

        LogUtil.logInfo(TAG, "try to find device directly: " + filteredName + " " + deviceAddress);
    }


    /**
     * Splits one accelerometer packet into its two samples. Each goes to the listener only when it
     * holds data and a listener is set, with the shared heart rate copied into both.
     */
    public void getAvailableGOGPSAccData(
            PERIPHERAL_GOGPS_ACC_DATA mGOGPSAccData) {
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

    /**
     * RRI data is dropped when no listener is set.
     */
    public void getAvailableGOGPSRriData(PERIPHERAL_GOGPS_RRI_DATA mGOGPSRriData) {
        if (rriCallback != null)
            rriCallback.onRriData(mGOGPSRriData);
    }

    public void getAvailableGOGPSStreamRriData(
            PERIPHERAL_GOGPS_STREAM_RRI_DATA data) {
        if (streamRriCallback != null)
            streamRriCallback.onStreamRriBatch(data);
    }

    public void getAvailableGOGPSStreamRriDataV2(
            PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 data) {
        if (streamRriCallback != null)
            streamRriCallback.onStreamRriDataV2(data);
    }

    public void getAvailableGOGPSStreamRriEnd(
            PERIPHERAL_GOGPS_STREAM_RRI_DATA data) {
        if (streamRriCallback != null)
            streamRriCallback.onStreamRriData(data);
    }

    public void getGOGPSStreamRriParam(
            PERIPHERAL_GOGPS_STREAM_RRI_PARAM data) {
        if (streamRriCallback != null)
            streamRriCallback.onStreamRriParam(data);
    }

    /**
     * Validated parameters are kept in DeviceState before being sent. Invalid or null parameters,
     * or a missing bleControl, only log.
     */
    public void UpdateStreamRRIParam(
            PERIPHERAL_GOGPS_STREAMRRI_REQPARAM param) {
        LogUtil.logInfo(TAG, "UpdateStreamRRIParam entered.");
        if (bleControl != null && param != null && param.checkData()) {
            LogUtil.logInfo(TAG, "UpdateStreamRRIParam: streamrriparam info ready.");
            DeviceState.getInstance().streamRriRequest = param;
            bleControl.cwsUpdateStreamRRIParam(param);
        } else {
            LogUtil.logInfo(TAG, "UpdateStreamRRIParam: streamrriparam info failed.");
        }
    }

    /**
     * Maps the band's registration state to a percentage. States 2 to 15 map to 10 through 100,
     * for example 7 gives 55 and 11 gives 80. Binding state 3, unknown states and a disconnected
     * band give 0.
     */
    public int getRegistrationPercent() {
        // Map the registration state to a progress percentage
        int percent = 0;

        if (isBleConnected()) {

            int bindingState = bleControl.cwsGetBindingState();
            int regState = bleControl.cwsGgetRegisterationState();

            if (lastBindingState != bindingState && lastRegState != regState) {
                LogUtil.logInfo(TAG, String.format("Binding state=%d, reg state=%d", regState, bindingState));
                lastBindingState = bindingState;
                lastRegState = regState;
            }

            // Binding state 3 forces 0 regardless of the registration state.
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

    /**
     * Returns 0 when the band is not connected or bleControl is missing.
     */
    public int getFirmwareUpgradeState() {
        if (bleControl != null && isBleConnected()) {
            return bleControl.cwsGetFirmwareUpgradeState();
        }
        return 0;
    }

    /**
     * Marks a connect in progress, so the next device-info read sends the phone settings.
     */
    public void connectToPeripheral() {
        LogUtil.logInfo(TAG, "connectToPeripheral() entered");
        connecting = true;
        bleControl.cwsPeripheralConnect();
    }

    /**
     * Forgets the current band locally: it clears registration, names, addresses and the hardware
     * id, stops reconnecting and scanning, and drops the registered id. With bleControl set, it
     * also resets both ephemeris times and unbinds the band.
     */
    public void deRegister() {
        LogUtil.logInfo(TAG, "--- De-register this device");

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
            // Both ephemeris times go to 0, so the next band's first almanac check downloads.
            this.setEphemerisUpdateTime(0L);
            this.setStaticEphemerisUpdateTime(0L);
            // The listener is told and the connection state is reset only when the unbind call
            // returns non-zero. MSG_CLING_DEREGISTER is sent either way.
            if (bleControl.cwsUnbindPeripheral() != 0) {
                if (serviceListener != null) {
                    LogUtil.logInfo(TAG, "onDeregisterDone aa");
                    serviceListener.onDeregisterFinished(clingIdBound, deregisterNetFlag);
                }

                // Setting the connection state here lets later code treat the band as disconnected
                // at once, without waiting for a GATT callback.
                ClingBleService.connectionState = STATE_DISCONNECTED;
            }
            sendMessage(MSG_CLING_DEREGISTER);
        }
        LogUtil.logInfo(TAG, "--- De-register exit");
    }


    /**
     * May return null after a disconnect or resetBle.
     */
    public PERIPHERAL_DEVICE_INFO_CONTEXT getmRegDeviceInfo() {
        return deviceInfo;
    }



    public void jresActivityUpdateRawData(PERIPHERAL_STREAMING_DATA data) {
    }

    /**
     * Handles one streamed record. It refreshes the sync time, marks syncing, expands the record,
     * appends the minutes and releases the band's update semaphore.
     */
    public void jresActivityUpdated(PERIPHERAL_STREAMING_DATA data, boolean second, int entries) {
        LogUtil.logInfo(TAG, "jresActivityUpdated() entered, cling, datamindbg: " + data.toString() + ", bSecond=" + second + ", entries=" + entries);
        resetSyncTimeout();
        setSyncState(1);
        ArrayList minuteList = processStreamingData(data, second, entries);
        if (minuteList != null) {
            appendMinuteDataList(minuteList);
        }
        bleControl.cwsActivityUpdateSemaphorePost();
    }

    public void jresReceivedSosMsg() {
        LogUtil.logInfo(TAG, "got sos msg");
        sendMessage(MSG_CLING_SOS_MESSAGE_RECEIVED);
    }

    /**
     * Completes binding on the band's demand using the band's own clingId. The server bind is sent
     * when a device address is known, then registration ends and registered is set. Without device
     * info or a clingId, nothing happens.
     */
    public void jresForceAuthSignaled() {
        LogUtil.logInfo(TAG, "jresForceAuthSignaled entered");
        if (deviceInfo!=null && !TextUtils.isEmpty(deviceInfo.clingId)) {
            LogUtil.logInfo(TAG, "jresBindingCompleted() entered.");
            setRegisteredDeviceID(deviceInfo.clingId);
            String clingId = deviceInfo.clingId;
            if (!TextUtils.isEmpty(clingId) && !TextUtils.isEmpty(deviceAddress)) {
                bindDeviceWithServer(clingId, null, null, deviceAddress);
            }
            endRegistration();
            registered = true;
        }
    }

    /**
     * Marks the id from the binding data as registered and ends registration, without a server
     * request from here.
     */
    public void jresBindingCompleted() {
        LogUtil.logInfo(TAG, "jresBindingCompleted() entered.");
        setRegisteredDeviceID(accountBindingData.deviceID);
        endRegistration();
        registered = true;
    }

    /**
     * A binding change while unregistered restarts the registration checks. A change after
     * registration is ignored.
     */
    public void jresBindingStateChanged() {
        LogUtil.logInfo(TAG, "jresBindingStateChanged() entered.");
        if (!registered) {
            performRegisteration();
        }
        LogUtil.logInfo(TAG, "jresBindingStateChanged() exit.");
    }

    /**
     * The band asks for minute data to be committed. The commit runs first, then the listener
     * hears onAlarmUpdated.
     */
    public void jresCommitActivities() {
        // commitLogCount only numbers the calls in the log.
        LogUtil.logInfo(TAG, "jresCommitActivities() entered." + (commitLogCount++));
        commitActivities();
        if (serviceListener!=null) {
            serviceListener.onAlarmUpdated();
        }
    }

    public void jresCommitRawActivities() {
        LogUtil.logInfo(TAG, "jresCommitRawActivities() entered.");
    }

    public void jresDailyActivityInfoAvailable() {
        LogUtil.logInfo(TAG, "jresDailyActivityInfoAvailable() entered.");
        updateDailyActivityInfo();
    }

    /**
     * Records whether the network part of the deregister succeeded, then stops the connection 5000
     * ms later through autoSyncTask. Without bleControl nothing is scheduled.
     */
    public void jresDeregisterDone(boolean withNet) {
        LogUtil.logInfo(regDebugTag, "jresDeregisterDone, mstrTriedToConnectDeviceName: " +
                deviceName + ", clingid: " +
                DeviceState.getInstance().hardwareVersion);
        if (bleControl == null)
            return;

        this.deregisterNetFlag = withNet;
        LogUtil.logInfo(TAG, "unbind peripheral finished, mbNetDeregister: %b", deviceFlag);
        // The 5 s delay lets the band finish its side before the connection is torn down.
        delayHandler.postDelayed(autoSyncTask, 5000);
    }

    /**
     * The message is posted after updateDeviceInfo, even when a null clingId made it disconnect.
     */
    public void jresDeviceInfoAvailable() {
        LogUtil.logInfo(TAG, "jresDeviceInfoAvailable() entered.");
        updateDeviceInfo();
        sendMessage(MSG_CLING_DEVICE_INFO_AVAILABLE);
    }

    /**
     * Clears all three transfer flags and the retry count, tells the callback, then drops it so
     * late progress reports go nowhere.
     */
    public void jresFileDownloadCompleted() {
        LogUtil.logInfo(TAG, "jresFileDownloadCompleted() entered.");
        firmwareDownloading =  false;
        fileDownloading = false;
        ephemerisDownloading = false;
        downloadAttempts = 0;
        txCounter = 0;
        if (fileDownloadCallback != null) {
            fileDownloadCallback.onComplete();
        }
        fileDownloadCallback = null;
        LogUtil.logInfo(TAG, "jresFileDownloadCompleted postConnectionRequest low power.");
        requestLowPowerConnection(1L);
    }

    /**
     * Clears the transfer flags and requests a low-power connection, then reports the error. The
     * first error 7 of a transfer keeps the callback for a later attempt. Any other error, or a
     * second 7, drops the callback.
     */
    public void jresFileDownloadFailed(int errorCode) {
        LogUtil.logInfo(TAG, "jresFileDownloadFailed() entered: " + errorCode);
        firmwareDownloading =  false;
        fileDownloading = false;
        ephemerisDownloading = false;
        txCounter = 0;
        LogUtil.logInfo(TAG, "jresFileDownloadFailed postConnectionRequest low power.");
        requestLowPowerConnection(1L);
        if (downloadAttempts < 1 && errorCode == 7) {
            LogUtil.logInfo(TAG, "DF: load file list time out");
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

    /**
     * Progress is passed on only when it changes.
     */
    public void jresFileDownloadProgress(double progress) {
        if (downloadProgress != progress) {
            downloadProgress = progress;
            LogUtil.logInfo(TAG, "jresFileDownloadProgress() " + progress);
            if (fileDownloadCallback != null)
                fileDownloadCallback.onProgress(progress);
        }
    }

    /**
     * Clears the transfer flags, reports success through onBindSucceeded, and returns the link to
     * low power.
     */
    public void jresFirmwareUpdateCompleted() {
        LogUtil.logInfo(TAG, "jresFirmwareUpdateCompleted() entered.");
        firmwareDownloading =  false;
        fileDownloading = false;
        ephemerisDownloading = false;
        txCounter = 0;
        if (serviceListener!=null)
            serviceListener.onBindSucceeded();
        LogUtil.logInfo(TAG, "jresFirmwareUpdateCompleted postConnectionRequest low power.");
        requestLowPowerConnection(1L);
    }

    /**
     * Clears the transfer flags and requests low power. The first failure with code 3 disconnects
     * instead of reporting. Other codes, or later 3s, go to the listener through onProgress.
     */
    public void jresFirmwareUpdateFailed(int errorCode) {
        LogUtil.logInfo(TAG, "jresFirmwareUpdateFailed() entered." + errorCode);
        firmwareDownloading =  false;
        fileDownloading = false;
        ephemerisDownloading = false;
        txCounter = 0;
        LogUtil.logInfo(TAG, "jresFirmwareUpdateFailed postConnectionRequest low power.");
        requestLowPowerConnection(1L);
        if (failCounter < 1 && errorCode == 3) {
            LogUtil.logInfo(TAG, "load file list time out");
            ++failCounter;
            disconnectBleDevice();
        }
        else {
            if (serviceListener!=null) {
                serviceListener.onProgress(errorCode);
            }
        }
    }

    /**
     * Forwards firmware progress through onDistanceUpdate, which the listener defaults turn into
     * firmware progress callbacks.
     */
    public void jresFirmwareUpdateProgress(double progress) {
        LogUtil.logInfo(TAG, String.format("jresFirmwareUpdateProgress() entered, progress = %.4f", progress));
        if (serviceListener!=null) {
            serviceListener.onDistanceUpdate(progress);
        }
    }

    public void jresInit() {
        LogUtil.logInfo(TAG, "jresInit() entered.");
    }

    /**
     * Answers the band layer with the result of the base service's packetSentConfirmed.
     */
    public boolean jresPacketSentConfirmed() {
       return packetSentConfirmed();
    }

    /**
     * Raises the find-phone alert at most once per 15 s. For example, requests at 100 s and 110 s
     * give one alert, and one at 116 s gives another.
     */
    public void jresReceiveFindPhoneMsg() {
        long nowSeconds = DateUtils.getNowSeconds();
        LogUtil.logInfo(TAG, "got find phone msg");
        if (nowSeconds - lastFindPhoneTime > 15) {
            lastFindPhoneTime = nowSeconds;
            LogUtil.logInfo(TAG, "got find phone msg, sending notification");
            sendFindPhoneMessage();
        }
    }

    /**
     * Decodes a pace-running message of at least 5 bytes. The first four bytes form a big-endian
     * paceId, the fifth is the sport type, and the sixth, on the listed device kinds, is the
     * start/end flag. These are posted to messageHandler for broadcast.
     */
    public void jresReceivePaceRunningMsg(byte[] message, int len) {
        LogUtil.logInfo(TAG, "got pace running msg, length=%d", len);
        LogUtil.logBytes(TAG, message);

        if (len >= 5) {
            // get paceId and sportType, maybe there are more parameters in the command
            long paceId = 0L;
            // Bytes 00 00 01 02 give paceId 258. Masking with 0xff keeps bytes above 0x7F from
            // turning negative.
            for (int i = 0; i < 4; i ++) {
                paceId = (paceId << 8) | (message[i]&0xff);
            }
            byte sportType = message[4];
            byte startendflag = 0;
            // The sixth byte is read only when present and only on running, walking, cycling,
            // swimming or indoor devices. Otherwise the flag stays 0.
            if (len >= 6 && (DisplayUtils.isRunningDevice() || DisplayUtils.isWalkingDevice() ||
                    DisplayUtils.isCyclingDevice() || DisplayUtils.isSwimmingDevice() ||
                    DisplayUtils.isIndoorDevice()))
            {
                startendflag = message[5];
            }
            if (DisplayUtils.isRunningDevice() || DisplayUtils.isWalkingDevice() ||
                    DisplayUtils.isCyclingDevice() || DisplayUtils.isSwimmingDevice() || DisplayUtils.isIndoorDevice()) {
                // A flag of 1 ends the session. Any other flag, including the default 0, opens or
                // refreshes it and stamps the time that onPeriodicCheck measures 120 s from.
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
            // Connection priority 0 is requested for every pace message, whether it opens or ends
            // a session.
            requestConnectionPriority(0);

            LogUtil.logInfo(TAG, "got pace running msg. paceId(%d), sportType(%d)", paceId, (int) sportType);

            Message msg =messageHandler.obtainMessage(MSG_CLING_PACE_RUNNING_MESSAGE_RECEIVED);
            Bundle bundle = new Bundle();
            bundle.putLong("paceId", paceId);
            bundle.putInt("sportType", sportType);
            // These three keys are the contract with the handler for MSG_CLING_PACE_RUNNING_MESSAGE_RECEIVED.
            bundle.putInt("startendflag",startendflag);
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    public void jresReceivedAccData(PERIPHERAL_GOGPS_ACC_DATA accData) {
        LogUtil.logInfo(TAG, "jresReceivedAccData entered, AccData:" + accData.toString());
        getAvailableGOGPSAccData(accData);
    }

    /**
     * Confirms the pill doses reported by the band. Each entry is matched to its reminder by local
     * id, marked finished in history, collected for a server confirmation and listed for a
     * broadcast. Entries with no reminder are skipped.
     */
    public void jresReceivedPillStreamingData(PERIPHERAL_STREAMING_PILL_DATA pillStreamingData) {
        LogUtil.logInfo(TAG, "jresReceivedPillStreamingData: " + pillStreamingData);

        int size=0;
        size = pillStreamingData.nSize;
        PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] entries = pillStreamingData.pillData;

        // size is capped at the array length, so a count larger than the array cannot read past
        // its end.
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
                if (entry == null) {
                    continue;
                }
                PillReminder remindback = MedicineRemindDao.getInstance().findByLocalId(entry.reminderId);
                if (remindback == null) {
                    continue;
                }
                // The confirmed time is the day of the entry plus the reminder's hour and minute.
                // For example, a reminder at 08:30 adds 30600 s to the day start.
                long remindtime =DateUtils.getDayBeginSeconds(entry.timestamp);
                remindtime+=remindback.getHour()*3600;
                remindtime+=remindback.getMinute()*60;
                int uid  =  DeviceState.getInstance().getUserId();
                // History is marked per reminder id, dose time and current user.
                MedicineHistoryDao.getInstance().markFinished(remindtime,remindback.getReminderId(),uid);
                String remindinfo = "";
                // Each entry is "reminderId,remindTime", the format carried to the MSG_CLING_AURA_PILLREMIND_CONFIRMED handler.
                remindinfo+=String.format("%d,%d",remindback.getReminderId(),remindtime);
                remindEntry.add(remindinfo);
                Map<String,Object> remind = new HashMap<>();
                remind.put("id",remindback.getReminderId());
                remind.put("time",remindtime);
                confirmList.add(remind);
            }
            // The confirm request and the MSG_CLING_AURA_PILLREMIND_CONFIRMED message go out even when every entry was skipped and
            // the lists are empty.
            if (deviceManager!=null){
                int uid  =  DeviceState.getInstance().getUserId();
                deviceManager.confirmRemind(uid, confirmList, networkCallback);
            }
            Message msg =messageHandler.obtainMessage(MSG_CLING_AURA_PILLREMIND_CONFIRMED);
            Bundle bundle =  new Bundle();

            for(String i:remindEntry)
                LogUtil.logInfo(TAG, "before sendmessage pillremindinfo string is " + i);
            bundle.putStringArrayList("pillremindinfo",remindEntry);
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }

    }

    /**
     * A rejected call refreshes the home screen widget through MSG_CLING_NOTIFY_WIDGET.
     */
    public void jresReceivedRejectCallMsg() {
        LogUtil.logInfo(TAG, "jresReceivedRejectCallMsg entered");
        sendMessage(MSG_CLING_NOTIFY_WIDGET);
    }

    public void jresReceivedRriData(PERIPHERAL_GOGPS_RRI_DATA streamData) {
        LogUtil.logInfo(TAG, "jresReceivedRriData entered, RriData:" + streamData.toString());
        getAvailableGOGPSRriData(streamData);
    }

    /**
     * Stream packets are marked without time before delivery, and the end packet below is marked
     * with time, so a listener can tell them apart.
     */
    public void jresReceivedStreamRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA streamData) {
        streamData.timeavailable = false;
        LogUtil.logInfo(TAG, "jresReceivedStreamRriData entered, StreamRriData:" + streamData.toString());
        getAvailableGOGPSStreamRriData(streamData);
    }

    public void jresReceivedStreamRriDataV2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 streamRriData) {
        LogUtil.logInfo(TAG, "jresReceivedStreamRriDataV2 entered, StreamRriData:" + streamRriData.toString());
        getAvailableGOGPSStreamRriDataV2(streamRriData);
    }

    public void jresReceivedStreamRriEnd(PERIPHERAL_GOGPS_STREAM_RRI_DATA streamRriEnd) {
        streamRriEnd.timeavailable = true;
        LogUtil.logInfo(TAG, "jresReceivedStreamRriEnd entered, StreamRriEnd:" + streamRriEnd.toString());
        getAvailableGOGPSStreamRriEnd(streamRriEnd);
    }

    public void jresReceivedStreamRriParam(PERIPHERAL_GOGPS_STREAM_RRI_PARAM streamRriParam) {
        LogUtil.logInfo(TAG, "jresReceivedStreamRriParam entered, StreamRriParam:" + streamRriParam.toString());
        getGOGPSStreamRriParam(streamRriParam);
    }

    /**
     * The alarm temperature is stored before the broadcast is posted, so receivers can read it
     * from preferences.
     */
    public void jresReceivedTempAlarmMsg(int alertTemp) {
        LogUtil.logInfo(TAG, "jresReceivedTempAlarmMsg entered, AlertTemp:" + alertTemp);
        ClingSharedPreferenceUtil.getInstance().setNewTempAlarm(alertTemp);
        sendMessage(MSG_CLING_TEMP_ALARM);
    }

    /**
     * Keeps the band's binding data and finishes the binding with it.
     */
    public void jresSendBindingInfo(PERIPHERAL_ACCOUNT_BINDING_DATA info) {
        LogUtil.logInfo(TAG, "jresSendBindingInfo() entered, info: " + info.toString());
        accountBindingData = info;
        sendBindingInfo();
    }

    /**
     * Sends raw packets from the band layer through the base service.
     */
    public void jresSendPacket(byte[] packets, int length) {

        LogUtil.logInfo(TAG, "sending packet: jresSendPacket");
        sendPackets(packets, length);
    }

    /**
     * Saves one trail record from the last GPS point totals, with the moving status and breath
     * values. Sport types 0 and 1 map to 4000, 2 to 4001 and anything else to 4000. Type 0 saves
     * nothing.
     */
    public void jresSetBodyAnswerAndSportType(int breathAnswer, int movingStatus, int sportType) {
        LogUtil.logInfo(TAG, "kelvo ClingCommunicatorService jresSetBodyAnswerAndSportType BreathState is %d",breathAnswer);
        LogUtil.logInfo(TAG, "kelvo ClingCommunicatorService jresSetBodyAnswerAndSportType BodyState is %d",movingStatus);
        LogUtil.logInfo(TAG,"kelvo ClingCommunicatorService jresSetBodyAnswerAndSportType is SportType %d",sportType);
        GpsDataDao cdggpsudu = GpsDataDao.getInstance();
        if (cdggpsudu==null)
        {LogUtil.logInfo(TAG, "kelvo ClingCommunicatorService cdggpsudu==null");}
        int typeAct = sportType;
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
        // Start, end, distance and calories come from the last jresUpdateGoGPSUpData call, so this
        // must follow the GPS points it summarizes.
        if(sportType != 0) {
            cdggpsudu.saveTrailRecord(typeAct, nextExpectedTimestamp, lastEndTime, lastEndTime - nextExpectedTimestamp, lastDistance, lastKcal, movingStatus, breathAnswer);
        }
    }

    /**
     * Turns band progress into a percentage in DeviceState, stamps the sync time and broadcasts
     * it. Below 100 it only marks a load as requested, while 100 or more, or an unknown total,
     * commits at once. The listener is told after each report.
     */
    public void jresStreamingProgressUpdated(int current, int overall) {
        LogUtil.logInfo(TAG, "jresStreamingProgressUpdated() entered, current=" + current + ", overall=" + overall);
        final DeviceState state = DeviceState.getInstance();
        // Integer percent: 30 of 120 gives 25. A total of 0 or less gives -1, which triggers the
        // commit branch.
        state.resultCode  =  overall > 0 ? (int) (current * 100 / overall) : -1;

        long nowMillis = DateUtils.getNowMillis();
        ClingSharedPreferenceUtil.getInstance().setLastSyncTime(nowMillis);
        sendMessage(MSG_CLING_STREAMING_PROGRESS);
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

    /**
     * Stores one GPS body, reports progress including the part of the current block already done,
     * updates the trail record unless disabled, and releases the band's semaphore.
     */
    public void jresUpdateGoGPSUpBody(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 upstream) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBody is " + upstream.toString());
        updateGoGPSUpBodyEntry(upstream);
        if (deviceInfo.gpsBlockCnt != 0)
        {
            // finished blocks plus the fraction of the current 4096-byte block (16 bytes per entry)
            float finishedRate = ((float) upStreamHeader.blkIndex / deviceInfo.gpsBlockCnt) + commitCount * 16 * 1.0F / 4096.0F / deviceInfo.gpsBlockCnt;
            // Trace with blkIndex 2, 10 blocks and commitCount 128: 2/10 + 128*16/4096/10 = 0.2 +
            // 0.05 = 0.25.
            LogUtil.logInfo(TAG, "GPSprocess : " + finishedRate);
            if (gpsProgressListener != null)
            {
                gpsProgressListener.onProgress(finishedRate);
            }
        }

        if(!trailRecordDisabled) {
            updateGogpsTrailRecord(upstream.timestamp);
        }

        bleControl.cwsActivityUpdateSemaphorePost();
    }

    /**
     * Stores a list of GPS bodies. The trail record is updated once after the whole list, not per
     * body. The count is used only if the array holds at least arrSize entries.
     */
    public void jresUpdateGoGPSUpBodyList(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] upStreamBodyList, int arrSize) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyList size(%d) ", arrSize);
        if (arrSize > 0 && upStreamBodyList!=null && upStreamBodyList.length >= arrSize) {
            for (int i = 0; i < arrSize; i ++) {
                updateGoGPSUpBodyEntry(upStreamBodyList[i]);
            }
            if(!trailRecordDisabled) {
                updateGogpsTrailRecord(upStreamHeader.timestamp);
            }
        }

        bleControl.cwsActivityUpdateSemaphorePost();
    }

    /**
     * Takes a header with its bodies. updatePosition follows ifContinuous. A header position
     * within 0.01 of zero on both axes stops before any body is stored.
     */
    public void jresUpdateGoGPSUpBodyListWithHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 upstreamheader,
                                                    PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] upstreambodyArr, int arrSize, boolean ifContinuous) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeader size(%d) ", arrSize);
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeader gogpsUpHeader calories is " + upstreamheader.toString());
        updateGogpsHeader(upstreamheader, ifContinuous);
        // The check reads the stored header position, which keeps the earlier fix when
        // ifContinuous is false.
        if ((Math.abs(headerLatitude) < 0.01) && (Math.abs(headerLongitude) < 0.01))
        {
            LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeader invalid position, exit");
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


    /**
     * Message codes understood by messageHandler in onCreate. Each value must stay distinct, and
     * the handler's switch must have a case for each one that is sent.
     */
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
    private static boolean gogpsPending;
    private static double lastAltitude;
    private static int trailSegmentCount;
    private static long lastReconnectTime;
    private long lastTimestamp;
    /**
     * Set after registerReceiver in onCreate, so onDestroy unregisters only a receiver that was
     * registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Same flow as the header-with-bodies handler, but each body carries absolute coordinates and
     * goes through updateGoGPSUpBodyEntryNewProtocol.
     */
    public void jresUpdateGoGPSUpBodyListWithHeaderNEW(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader, PERIPHERAL_GOGPS_UP_STREAM_BODYNEW gogpsUpStreamBody[], int size, boolean bRetrieved) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeaderNEW size(%d) ", size);
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeaderNEW gogpsUpHeader calories is " + gogpsUpHeader.toString());
        updateGogpsHeader(gogpsUpHeader, bRetrieved);


        PERIPHERAL_GOGPS_UP_STREAM_BODYNEW[] bodynewArray = gogpsUpStreamBody;
        // As in the other header handler, a position near zero stops before any body is stored.
        if (Math.abs(headerLatitude) < 0.01 && Math.abs(headerLongitude) < 0.01) {
            // invalid position which we can do nothing
            LogUtil.logInfo(ClingCommunicatorService.TAG, "jresUpdateGoGPSUpBodyListWithHeaderNEW invalid position, exit");
            return;
        }
        if (size > 0 && bodynewArray != null && bodynewArray.length >= size) {
            for (int i = 0; i < size; ++i) {
                LogUtil.logInfo(ClingCommunicatorService.TAG, "jresUpdateGoGPSUpBodyListWithHeaderNEW %d: %s", i, bodynewArray[i].toString());
                updateGoGPSUpBodyEntryNewProtocol(bodynewArray[i]);
            }
            if (!trailRecordDisabled)
                updateGogpsTrailRecord(upStreamHeader.timestamp);
        }
        bleControl.cwsActivityUpdateSemaphorePost();

        return;
    }

    /**
     * Takes a swim header with its lap bodies. Laps are stored through updateGoGPSUpBodyEntrySwim
     * and the trail record is updated once afterwards. There is no position check here, since laps
     * carry no coordinates.
     */
    public void jresUpdateGoGPSUpBodyListWithHeaderSwim(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader, PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM gogpsUpStreamBody[], int size, boolean bRetrieved) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeader size(%d) ", size);
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpBodyListWithHeader gogpsUpHeader calories is " + gogpsUpHeader.calories);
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

    /**
     * Stores one GPS point with the previous point's distance, then records it as the latest point
     * for jresSetBodyAnswerAndSportType.
     */
    public void jresUpdateGoGPSUpData(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpStreamData) {
        LogUtil.logInfo(TAG, "ClingCommunicatorService gogpsUpStreamData.timestamp is " + gogpsUpStreamData.toString());

        //
        // Reset the past distance when this timestamp isn't consecutive to the previous one.
        //
        if (gogpsUpStreamData.timestamp + 1 != nextExpectedTimestamp) {
            // Trace: the first point with session timestamp T finds T+1 ≠ 0, resets the distance
            // and stores T+1. Later points with the same T match and keep the previous distance. A
            // point with a new T resets again.
            lastDistanceKm = 0f;
            nextExpectedTimestamp = gogpsUpStreamData.timestamp + 1;
        }

        saveGogpsUpstreamData(gogpsUpStreamData, lastDistanceKm);


        //
        // Checkup is complete, record current distance as the past distance
        //
        lastDistanceKm = gogpsUpStreamData.distance_km;


        //
        // Store the latest trail info.
        //
        lastEndTime = gogpsUpStreamData.timestamp + gogpsUpStreamData.secondindex;
        // The end time is the session timestamp plus the point's second index. For example, T plus
        // 300 gives T+300.
        lastDistance = gogpsUpStreamData.distance_km;
        lastKcal = gogpsUpStreamData.kcal;

        return;
    }

    /**
     * A lone header always takes its position.
     */
    public void jresUpdateGoGPSUpHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsUpHeader) {
        LogUtil.logInfo(TAG, "jresUpdateGoGPSUpHeader is " + gogpsUpHeader.toString());
        updateGogpsHeader(gogpsUpHeader, true);
    }

    /**
     * Stores band-reported totals for a finished track, then writes the trail record. Workout type
     * 16 on run, trail-run, hiking or swim kinds goes through the Peak swim path, and every other
     * case uses the four-value record. Finally it releases the band's semaphore.
     */
    public void jresUpdateGoGPSUpTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo) {
        LogUtil.logInfo(TAG, "got gps track info: " + trackInfo.toString());
        lastDisconnectTime = -1L;
        //
        // store this track info.
        //
        TrackTotalDao zoDao = TrackTotalDao.getInstance();
        zoDao.saveTrackInfo(trackInfo);
        // upStreamHeader must already be set, since its workout type picks the path.
        if (((DisplayUtils.isRunType() || DisplayUtils.isTrailRunType() || DisplayUtils.isHikingType()) && upStreamHeader.workoutType == 16) || (DisplayUtils.isSwimType() && upStreamHeader.workoutType == 16)) {
            updatePeakSwimTrailRecord(trackInfo);
        } else {
            updateGogpsTrailRecord(trackInfo.timestamp, trackInfo.totalTime, trackInfo.totalDistance, trackInfo.totalCal);
        }

        bleControl.cwsActivityUpdateSemaphorePost();

        return;
    }

    /**
     * Marks a load as requested, then asks the band to resend data unless a pace-running session
     * or a transfer is active. The request mark stays even when the load is skipped, so the next
     * commit still runs the uploads.
     */
    public void loadDeviceData() {
        loadRequested = true;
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

    /**
     * Asks the band for device info unless bleControl is missing, a transfer is running, or a
     * pace-running session is active.
     */
    public void loadDeviceInfo() {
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






    /**
     * Returns the LocalBinder created in onCreate. Clients call getService on it to reach this
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logInfo(TAG, "onBind() entered.");
        return binder;
    }

    /**
     * Sets up the service: it enables logging, initializes Bluetooth, then takes the band control
     * singleton and database, creates the handlers, binder and bind retry task, and registers the
     * broadcast receiver.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.enableTag(TAG);
        LogUtil.enableTag(ClingCommunicatorService.SLEEP_LOG_TAG);

        // If initialize fails, nothing below runs. bleControl, the handlers and the receiver stay
        // unset, and sendMessage would then fail.
        if (!initialize()) {
            return;
        }

        bleControl = ClingBleControl
                .getInstance();

        dataDao = DatabaseHelper.getInstance();


        deregisterHandler = new Handler();

        binder = new ClingCommunicatorService.LocalBinder();

        // Runs on the main thread and maps each message code to its broadcast, upload, alarm,
        // delayed scan or widget refresh. Codes without a case are ignored.
        messageHandler = new Handler() {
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
                        if (clingNetworkService != null) {
                            clingNetworkService.doMinuteDatasUpload();
                        }
                        break;
                    case MSG_CLING_NETWORK_DAY_TOTAL_DATA_UPLOAD:
                        if (clingNetworkService != null) {
                            LogUtil.logInfo(TAG,
                                    "msg_CLING_NETWORK_DAY_TOTAL_DATA_UPLOAD");
                        }
                        break;
                    case MSG_CLING_NETWORK_SPORTS_DATA_UPLOAD:
                        if (clingNetworkService != null) {
                            LogUtil.logInfo(TAG,
                                    "msg_CLING_NETWORK_SPORTS_DATA_UPLOAD");
                            clingNetworkService.doSportsDatasBubbleUpload();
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
                    // A new Handler is made here on the main thread, and the two-minute scan
                    // starts 500 ms later.
                    case MSG_CLING_CONNECTED_RT:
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
                    // The failure broadcast is sent only when DisplayUtils has an app context.
                    case MSG_CLING_SERVER_UNBIND_DEVICE_FAILED:
                        if (applicationContext != null) {
                            sendActionBroadcast("com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED");
                        }
                        break;
                    // The bundle built in jresReceivePaceRunningMsg is passed whole as the
                    // paceInfo extra.
                    case MSG_CLING_PACE_RUNNING_MESSAGE_RECEIVED: {
                        LogUtil.logInfo(TAG, "msg_CLING_PACE_RUNNING_MESSAGE_RECEIVED");

                        Bundle data = packet.getData();

                        Intent i = new Intent(
                                "com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED");
                        i.putExtra("paceInfo", data);
                        sendBroadcast(i);
                    }
                    break;
                    // The bundle is passed whole as the pillremindinfo extra, so receivers read
                    // the list from inside that bundle.
                    case MSG_CLING_AURA_PILLREMIND_CONFIRMED: {
                        LogUtil.logInfo(TAG, "msg_ACTION_CLING_AURA_PILLREMIND_CONFIRMED");
                        Bundle data = packet.getData();
                        Intent i = new Intent(
                                "com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED");
                        i.putExtra("pillremindinfo", data);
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
                    // The widget is refreshed with the service's application context.
                    case MSG_CLING_NOTIFY_WIDGET:
                        WidgetUpdater.update(getApplicationContext());
                        break;
                }
            }
        };
        handler = new Handler();
        // Each run sends the bind request again and then raises the counter that sets the next
        // delay.
        pendingTask = new Runnable() {
            public void run() {
                LogUtil.logDebug(ClingCommunicatorService.TAG,
                        "mRunnableDeviceBind run");
                requestBindDevice();
                bindDeviceRetries++;
            }
        };
        delayHandler = new Handler();
        // On API 33 and later, the receiver is registered with RECEIVER_NOT_EXPORTED, so only this
        // app's own broadcasts reach it. Older versions use the plain call.
        if (VersionUtil.isApi33OrAbove()) {
            // 使用 RECEIVER_NOT_EXPORTED 标志注册广播接收器
            registerReceiver(bleReceiver, createBroadcastFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, createBroadcastFilter());
        }
        receiverRegistered = true;


        LogUtil.logInfo(TAG, "onCreate() exited");

    }

    /**
     * Stops reconnecting and scanning, disconnects a connected band or closes GATT otherwise, and
     * unregisters the receiver if it was registered.
     */
    @Override
    public void onDestroy() {
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "onDestroy() entered.");
        super.onDestroy();

        stopAutoConnecting();
        stopDeviceLeScan();
        // A connected band goes through the full disconnect. Otherwise GATT is only closed.
        if (getConnectionState() == STATE_CONNECTED) {
            disconnectBleDevice();
        } else {
            closeGatt();
        }


        if (receiverRegistered) {
            unregisterReceiver(bleReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Marks the service as started. When no band is connected, it loads the bound id, builds the
     * pending id and, for a bound account, finds the address and tries to connect. A connected
     * band returns at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "onStartCommand() entered");
        mbClingCommServiceStarted = true;
        if (isBleConnected())
            return result;
        registeredDeviceId = ClingSharedPreferenceUtil
                .getInstance().getBindName();
        if (registeredDeviceId != null) {
            LogUtil.logInfo(
                    ClingCommunicatorService.TAG,
                    "registeredDeviceID=" + registeredDeviceId);
            // The pending id is the user name and the bound id joined by one space, the value
            // later compared with the connected device name.
            DeviceState.getInstance().pendingId = String.format("%s %s", DisplayUtils.getUserName(), registeredDeviceId);
        }
        if (ClingSharedPreferenceUtil.getInstance()
                .isAccountBound()) {
            getBluetoothAddress();
            tryToConnectDevice();
        }
        return result;
    }

    /**
     * Checks the band's binding state against the signed-in account and starts binding, waits,
     * accepts, or unbinds as needed. It needs bleControl and a positive account id. State 5 starts
     * binding, 4 waits, and 3 compares the band's bonded user with the account.
     */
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

        syncSdkUserId();

        int iAccountId = DeviceState.getInstance().getUserId();
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "account_id : " + iAccountId);
        if (null != bleControl) {
            LogUtil.logInfo(
                    ClingCommunicatorService.TAG,
                    "performRegisteration: Code_Key is: %s",
                    bleControl.cwsGetAuthTokenCodeKey());
        }
        if (iAccountId <= 0) {
            return;
        }

        int iPeriBindingState = bleControl.cwsGetBindingState();
        int iBondID = (int) bleControl.cwsGetBondAccountUserID();
        LogUtil.logInfo(ClingCommunicatorService.TAG,
                "performRegistration: 80, peribindingstate=" + iPeriBindingState
                        + ", dev_user_id=" + iBondID
                        + ", current user id account=" + iAccountId);

        PERIPHERAL_DEVICE_INFO_CONTEXT devInfoCtx = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        bleControl.cwsGetDeviceInfo(devInfoCtx);
        // With binding enabled and no registered id, the band's own clingId is taken as the
        // registered id.
        if (DisplayUtils.bindingEnabled && TextUtils.isEmpty(registeredDeviceId) && !TextUtils.isEmpty(devInfoCtx.clingId) ) {
            setRegisteredDeviceID(devInfoCtx.clingId);
        }

        // A band without a clingId in a state other than 0 or 1 is disconnected, but the checks
        // below still run.
        if (devInfoCtx.clingId == null && iPeriBindingState != 0 && iPeriBindingState != 1) {
            LogUtil.logInfo(TAG, "performRegisteration: GetDeviceInfo clingid is null");

            disconnectBleDevice();
        }

        if (iPeriBindingState == 5) {
            LogUtil.logInfo(ClingCommunicatorService.TAG,
                    "performRegistration: 100, PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED");
            //
            // PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED = 5,

            if (DisplayUtils.isFirmwareBugged() && (devInfoCtx.softwareVersion.compareTo("1.298") == 0 ||
                    devInfoCtx.softwareVersion.compareTo("1.299") == 0)) {
                // For firmware 1.298 or 1.299 when isFirmwareBugged is true, binding is not
                // started and the listener hears onSyncFinished.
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
            if (!hasRegisteredDevice()) {
                if (DeviceState.getInstance().sensorReady) {
                    MemberProfile sharedObject = DeviceState.getInstance()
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
                    // The band is bonded to this account, so the listener hears onRegistered and
                    // nothing else is sent.
                    if(serviceListener != null){
                        serviceListener.onRegistered();
                    }
                } else if (iBondID != Integer.MAX_VALUE) {

                    // A different bond id: -1 starts a fresh binding, and any other user id
                    // unbinds the band first. Integer.MAX_VALUE skips to the else branch, which
                    // starts binding.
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

    /**
     * Saves pending minutes before dropping everything, then stops reconnecting and scanning,
     * clears the registered id and device info, and disconnects.
     */
    public void resetBle() {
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


    private static int downloadState;

    /**
     * Sent only for the listed GPS and blood-pressure device kinds, and only while connected.
     */
    public void sendBloodPressureCalibrationDirectly() {
        if (this.bleControl != null && (DisplayUtils.isGoGpsDevice() || DisplayUtils.isGoGpsProDevice() || DisplayUtils.isGoGpsPlusDevice() || DisplayUtils.isGoGpsBpDevice() || DisplayUtils.isGoGpsHrDevice() || DisplayUtils.isBpWatchDevice() || DisplayUtils.isBpBandDevice() || DisplayUtils.isGoGpsLiteDevice()) && isBleConnected()) {
            this.bleControl.cwsSendGoGPSBloodPressureCalibration();
        }
    }

    /**
     * Passes a command id with no payload to the band. Nothing happens without bleControl.
     */
    public void sendClingCommand(int cmdId, boolean result) {
        if (this.bleControl != null) {
            this.bleControl.cwsSendEmptyCmd(cmdId, result);
        }
    }

    public void sendCommand(int cmdId, byte[] data, int dataSize) {
        if (this.bleControl != null) {
            this.bleControl.cwsSendCommand(cmdId, data, dataSize);
        }
    }

    public void sendFinanceCommand(byte[] data, int dataSize) {
        if (this.bleControl != null) {
            this.bleControl.cwsSendFinanceCommand(data, dataSize);
        }
    }

    @Deprecated
    public void sendGoGPSDownStreamData() {
        if (this.bleControl != null && (DisplayUtils.isGoGpsDevice() || DisplayUtils.isGoGpsProDevice() || DisplayUtils.isGoGpsPlusDevice() || DisplayUtils.isGoGpsBpDevice() || DisplayUtils.isGoGpsHrDevice() || DisplayUtils.isGoGpsLiteDevice()) && isBleConnected()) {
            this.bleControl.cwsSendGoGPSDownStreamData();
        }
    }

    public void sendGpsDataInfo(long timestamp, double dLon, double dLat, double speed) {
        if (isBleConnected()) {
            LogUtil.logDebug(TAG, "sendGpsDataInfo() entered, timestamp=%d, dLon=%.6f, dLat=%.6f, speed=%.2f", Long.valueOf(timestamp), Double.valueOf(dLon), Double.valueOf(dLat), Double.valueOf(speed));
            this.bleControl.cwsSendGpsDataInfo(timestamp, dLon, dLat, speed);
        }
    }

    public void sendLocationInfoDirectly() {
        if (this.bleControl != null) {
            this.bleControl.cwsSendLocationData();
        }
    }

    public void sendPillReminderInfo() {
        if (isBleConnected()) {
            this.bleControl.cwsSendPillReminder();
        }
    }

    public void sendRRIConfigDirectly() {
        if (this.bleControl != null) {
            this.bleControl.cwsSendRRIConfig();
        }
    }

    public void sendSimulation(int nDays) {
        if (this.bleControl != null) {
            this.bleControl.cwsSendSimulation(nDays);
        }
    }

    public void sendStreamRRIConfigDirectly() {
        if (this.bleControl != null) {
            this.bleControl.cwsSendStreamRRIConfig();
        }
    }

    public void sendUserReminder() {
        if (isBleConnected()) {
            if (!DisplayUtils.usesNewReminderProtocol()) {
                this.bleControl.cwsSendUserReminder();
            } else {
                this.bleControl.cwsSendNewUserReminder();
            }
            LogUtil.logInfo(TAG, "REMINDER: update reminder now...");
        }
    }

    public void sendVibraDirectly() {
        if (this.bleControl != null) {
            this.bleControl.cwsSendVibraData();
        }
    }

    public void sendWeatherDirectly() {
        if (this.bleControl != null) {
            this.bleControl.cwsSendWeather();
        }
    }

    public void sendWorkoutGpsStatus(int status) {
        if (isBleConnected()) {
            LogUtil.logDebug(TAG, "sendWorkoutGpsStatus() entered, status=%d", Integer.valueOf(status));

            this.bleControl.cwsSendWorkoutGpsStatus(status);
        }
    }

    public void sendWorkoutMsg(int gpsDistance, int heartRate) {
        if (isBleConnected()) {
            LogUtil.logDebug(TAG, "sendWorkoutMsg() entered, distance=%d, speed=%d", Integer.valueOf(gpsDistance), Integer.valueOf(heartRate));
            this.bleControl.cwsSendWorkoutMsg(gpsDistance, heartRate);
        }
    }

    public void setCommLocListener(LocationFormatter locationListener) {
        this.commLocationFormatter = locationListener;
    }

    /**
     * Hands firmware bytes to the band and marks a firmware transfer as running. It returns 1
     * without bleControl. A non-zero result reports failure code 1. On success, devices that need
     * it get a high-priority request, a 2000 ms wait, another request and a 100 ms wait, which
     * blocks the caller for about 2.1 s.
     */
    public int setFirmwareParams(byte[] buffer, int bufferSize) {
        LogUtil.logInfo(TAG, "setFirmwareParams entered. length=%d", Integer.valueOf(bufferSize));
        int retCode = 1;
        if (this.bleControl != null) {
            LogUtil.logInfo(TAG, "call cwsSetFirmwareParams");
            firmwareDownloading = true;
            txCounter = 0;
            retCode = this.bleControl.cwsSetFirmwareParams(buffer, bufferSize);
        }
        // Any non-zero result, including 1 for a missing bleControl, is reported as onProgress(1).
        if (retCode != 0) {
            LogUtil.logInfo(TAG, "setFirmwareParams error: %d", Integer.valueOf(retCode));
            if (serviceListener != null) {
                serviceListener.onProgress(1);
            }
        } else if (DisplayUtils.needsPriorityBoost()) {
            requestHighPriority();
            pause(2000L);
            requestHighPriority();
            pause(100L);
        }
        return retCode;
    }

    public void setFirmwareUpgradeState(int state) {
        LogUtil.logInfo(TAG, "setFirmwareUpgradeState: new state = %d", Integer.valueOf(state));
        if (this.bleControl != null) {
            txCounter = 0;
            this.bleControl.cwsSetFirmwareUpgradeState(state);
        }
    }

    /**
     * Both values must be between 1 and 255, and the device must be one of the listed kinds and
     * connected. Otherwise nothing is sent.
     */
    public void setGoGPSBloodPressureCalibrationData(int nSYS, int nDIA) {
        if (this.bleControl != null && (DisplayUtils.isGoGpsDevice() || DisplayUtils.isGoGpsProDevice() || DisplayUtils.isGoGpsPlusDevice() || DisplayUtils.isGoGpsBpDevice() || DisplayUtils.isGoGpsHrDevice() || DisplayUtils.isBpWatchDevice() || DisplayUtils.isBpBandDevice() || DisplayUtils.isGoGpsLiteDevice()) && nSYS > 0 && nSYS <= 255 && nDIA > 0 && nDIA <= 255 && isBleConnected()) {
            this.bleControl.cwsSetGoGPSBloodPressureCalibration(nSYS, nDIA);
        }
    }

    /**
     * Sent only when checksumsize is 64 or less, on the listed GPS kinds, while connected.
     */
    @Deprecated
    public void setGoGPSDownStreamData(Context context, PERIPHERAL_GOGPS_DOWNSTREAMDATA downstreamdata) {
        if (this.bleControl != null && (DisplayUtils.isGoGpsDevice() || DisplayUtils.isGoGpsProDevice() || DisplayUtils.isGoGpsPlusDevice() || DisplayUtils.isGoGpsBpDevice() || DisplayUtils.isGoGpsHrDevice() || DisplayUtils.isGoGpsLiteDevice()) && downstreamdata.checksumsize <= 64 && isBleConnected()) {
            this.bleControl.cwsSetGoGPSDownStreamData(downstreamdata);
        }
    }

    public void setLanguageTypeDirectly() {
        if (DisplayUtils.supportsLanguageType() && this.bleControl != null) {
            this.bleControl.cwsSetLanguageTypeDirectly();
        }
    }

    /**
     * A null service is ignored. When Init fails, deviceManager keeps its earlier value and an
     * error is logged. When the sensor is ready, initNetworkState runs at once.
     */
    public void setNetworkService(ClingNetWorkService networkService) {
        if (networkService == null) {
            LogUtil.logInfo(TAG, "ClingNetWorkService is null");
            return;
        }
        clingNetworkService = networkService;
        if (clingNetworkService.Init()) {
            deviceManager = new ClingApi(clingNetworkService);
            if (DeviceState.getInstance().sensorReady) {
                initNetworkState();
                return;
            }
            return;
        }
        LogUtil.logError(TAG, "Unable to initialize mClingNetWorkService");
    }

    public void setOclockAlarm() {
    }

    /**
     * Stores the config in DeviceState, then sends it. Without bleControl, the config is neither
     * stored nor sent.
     */
    public void setPeripheralAccDataConfig(PERIPHERAL_GOGPS_ACCDATACONFIG config) {
        LogUtil.logInfo(TAG, "setPeripheralAccDataConfig entered.");
        if (this.bleControl != null) {
            LogUtil.logInfo(TAG, "setPeripheralAccDataConfig: acc data config ready.");
            DeviceState.getInstance().accDataConfig = config;
            this.bleControl.cwsUpdateAccDataConfig(config);
            return;
        }
        LogUtil.logInfo(TAG, "setPeripheralAccDataConfig: mBleCtrl == null");
    }

    /**
     * The same pattern serves air, arrow, location, RRI, stream RRI and vibration data: validate,
     * store in DeviceState, send. Invalid data is neither stored nor sent.
     */
    public void setPeripheralAirInfo(PERIPHERAL_VOC_AIRINFO airinfo) {
        LogUtil.logInfo(TAG, "setPeripheralAirInfo entered.");
        if (this.bleControl == null || !airinfo.checkData()) {
            LogUtil.logInfo(TAG, "setPeripheralAirInfo: air info failed.");
            return;
        }
        LogUtil.logInfo(TAG, "setPeripheralAirInfo: air info ready.");
        DeviceState.getInstance().vocAirInfo = airinfo;
        this.bleControl.cwsUpdateAirData(airinfo);
    }

    public void setPeripheralArrowData(PERIPHERAL_GOGPS_ARROW arrow) {
        LogUtil.logInfo(TAG, "setPeripheralArrowData entered.");
        if (this.bleControl == null || !arrow.checkData()) {
            LogUtil.logInfo(TAG, "setPeripheralArrowData: arrow info failed.");
            return;
        }
        LogUtil.logInfo(TAG, "setPeripheralArrowData: arrow info ready.");
        DeviceState.getInstance().arrowInfo = arrow;
        this.bleControl.cwsUpdateArrowData(arrow);
    }

    public void setPeripheralLocationInfo(PERIPHERAL_VOC_LOCATIONINFO location) {
        LogUtil.logInfo(TAG, "setPeripheralLocationInfo entered.");
        if (this.bleControl == null || !location.checkData()) {
            LogUtil.logInfo(TAG, "setPeripheralLocationInfo: location info failed.");
            return;
        }
        LogUtil.logInfo(TAG, "setPeripheralLocationInfo: location info ready.");
        DeviceState.getInstance().vocLocationInfo = location;
        this.bleControl.cwsUpdateLocationData(location);
    }

    public void setPeripheralRRIConfig(PERIPHERAL_GOGPS_RRIDATACONFIG config) {
        LogUtil.logInfo(TAG, "setPeripheralRRIConfig entered.");
        if (this.bleControl == null || config == null || !config.checkData()) {
            LogUtil.logInfo(TAG, "setPeripheralRRIConfig: rri config info failed.");
            return;
        }
        LogUtil.logInfo(TAG, "setPeripheralRRIConfig: config info ready.");
        DeviceState.getInstance().rriDataConfig = config;
        this.bleControl.cwsUpdateRRIConfig(config);
    }

    public void setPeripheralStreamRRIConfig(PERIPHERAL_GOGPS_STREAMRRIDATACONFIG config) {
        LogUtil.logInfo(TAG, "setPeripheralStreamRRIConfig entered.");
        if (this.bleControl == null || config == null || !config.checkData()) {
            LogUtil.logInfo(TAG, "setPeripheralStreamRRIConfig: streamrri config info failed.");
            return;
        }
        LogUtil.logInfo(TAG, "setPeripheralStreamRRIConfig: streamconfig info ready.");
        DeviceState.getInstance().streamRriConfig = config;
        this.bleControl.cwsUpdateStreamRRIConfig(config);
    }

    /**
     * Sends all stored reminders using the old or new reminder protocol, or clears the band's
     * reminders when none are stored.
     */
    public void setPeripheralUserReminderInfo() {
        if (this.bleControl != null || isBleConnected()) {
            ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> remindList2 = DatabaseHelper.getInstance().getAllReminders(true);
            if (remindList2 == null || remindList2.size() <= 0) {
                LogUtil.logInfo(TAG, "REMINDER: clear all reminders");
                if (!DisplayUtils.usesNewReminderProtocol()) {
                    LogUtil.logInfo(TAG, "clear old reminder protocol");
                    this.bleControl.cwsClearUserReminders();
                } else {
                    LogUtil.logInfo(TAG, "clear new reminder protocol");
                    this.bleControl.cwsClearNewUserReminders();
                }
            } else {
                // Null entries do not use up an index. For example, A, null, B are sent as slots 0
                // and 1.
                int count = 0;
                for (PERIPHERAL_USER_REMINDER_CONTEXT context : remindList2) {
                    if (context != null) {
                        if (!DisplayUtils.usesNewReminderProtocol()) {
                            LogUtil.logInfo(TAG, "set old reminder protocol");
                            this.bleControl.cwsSetUserReminder(context, count, true);
                        } else {
                            LogUtil.logInfo(TAG, "set new reminder protocol");
                            this.bleControl.cwsSetNewUserReminder(context, count, true);
                        }
                        count++;
                        LogUtil.logInfo(TAG, "REMINDER: set reminder: (%d:%02d, 0x%x, %b, %b)", context.hour, context.minute, context.weekday, context.isOclockAlarm, context.isEnable);
                    }
                }
            }
        }
    }

    public void setPeripheralVibraData(PERIPHERAL_GOGPS_VIBRATION vibration) {
        LogUtil.logInfo(TAG, "setPeripheralVibraData entered.");
        if (this.bleControl == null || !vibration.checkData()) {
            LogUtil.logInfo(TAG, "setPeripheralVibraData: vibra info failed.");
            return;
        }
        LogUtil.logInfo(TAG, "setPeripheralVibraData: vibra info ready.");
        DeviceState.getInstance().vibrationInfo = vibration;
        this.bleControl.cwsUpdateVibraData(vibration);
    }

    /**
     * The list is kept in DeviceState for sendPhoneSettings, and each forecast is sent with its
     * position as the slot.
     */
    public void setPeripheralWeatherInfo(ArrayList<PERIPHERAL_WEATHER_DATA> weatherInfo) {
        LogUtil.logInfo(TAG, "setPeripheralWeatherInfo entered.");
        if (this.bleControl == null || weatherInfo == null || weatherInfo.size() <= 0) {
            LogUtil.logInfo(TAG, "setPeripheralWeatherInfo: weather info NULL.");
            return;
        }
        LogUtil.logInfo(TAG, "setPeripheralWeatherInfo: weather info ready.");
        DeviceState.getInstance().scanResults = weatherInfo;
        for (int i = 0; i < weatherInfo.size(); i++) {
            this.bleControl.cwsUpdateWeatherForecast(weatherInfo.get(i), i);
        }
    }

    /**
     * Sends reminders in time order as slots 0, 1, 2 and so on. An empty store clears them
     * instead, but only while connected.
     */
    public void setPillReminderInfo() {
        ArrayList<PillReminder> medReminds = MedicineRemindDao.getInstance().listSortedByTime();
        if (medReminds == null || medReminds.size() <= 0) {
            clearPillReminder();
            return;
        }
        for (int i = 0; i < medReminds.size(); i++) {
            PillReminder pillBox = (PillReminder) medReminds.get(i);
            PERIPHERAL_PILL_REMINDER_CONTEXT context = new PERIPHERAL_PILL_REMINDER_CONTEXT();
            context.hour = pillBox.getHour();
            context.minute = pillBox.getMinute();
            context.weekday = pillBox.getWeekday();
            context.reminderId = pillBox.getLocalId();
            this.bleControl.cwsSetPillReminder(context, i, true);
        }
    }

    /**
     * Sets the registered id in memory, preferences and DeviceState, then rebuilds deviceName. A
     * null id is stored in preferences as the text "null", which hasRegisteredDevice treats as no
     * registration.
     */
    public void setRegisteredDeviceID(String deviceId) {
        registeredDeviceId = deviceId;
        if (deviceId != null) {
            ClingSharedPreferenceUtil.getInstance().setClingId(deviceId);
        } else {
            ClingSharedPreferenceUtil.getInstance().setClingId("null");
        }
        DeviceState.getInstance().hardwareVersion = deviceId;
        deviceName = buildDeviceName();
    }

    public void setSdkUserId(int userId) {
        sdkUserId = userId;
        LogUtil.logInfo(TAG, "setSdkUserId() mnSDKUserId is " + sdkUserId);
    }

    /**
     * Builds the notification capability mask from the three settings and sends it. Each setting
     * is multiplied into its own bit: social lands in bit 7 (128), missed calls in bit 9 (512) and
     * incoming calls in bit 10 (1024).
     */
    public void setSmartNotificationCapability() {
        NotificationConfig config = this.deviceConfig != null ? this.deviceConfig : DeviceState.getInstance().getSharedHelper().devicePush;
        LogUtil.logInfo(TAG, "devnot.incomingcall %d, devnot.missedcall %d, devnot.social %d", config.incomingCall, config.missedCall, config.social);
        // Trace with all three at 1: 1*2 = 2, then (1+2)*4 = 12, then (1+12)*128 = 1664, which is
        // 128 + 512 + 1024.
        short note_call_val = (short) ((short) config.incomingCall * 2);
        short note_call_val2 = (short) ((short) ((short) (config.missedCall + note_call_val) * 2) * 2);
        // each notification type occupies its own bit in the capability mask
        short note_mask = (short) ((short) ((short) ((short) ((short) ((short) ((short) ((short) (config.social + note_call_val2) * 2) * 2) * 2) * 2) * 2) * 2) * 2);
        if (this.bleControl != null) {
            LogUtil.logInfo(TAG, "mBleCtrl != null is in");
            this.bleControl.cwsSetANCSCapability(true, note_mask);
        }
    }

    public void setSmartNotificationDirectly() {
        if (this.bleControl != null) {
            this.bleControl.cwsSetSmartNotificationMode(true);
        }
    }

    public void setUserProfileDirectly() {
        if (DisplayUtils.supportsUserProfile() && this.bleControl != null) {
            this.bleControl.cwsSetUserProfileDirectly();
        }
    }

    public void setmAccCallback(AccDataListener listener) {
        accCallback = listener;
    }

    public void setmRegDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT pdev_context) {
        deviceInfo = pdev_context;
    }

    public void setmRriCallback(RriDataListener listener) {
        rriCallback = listener;
    }

    public void setmStreamRriCallback(StreamRriListener listener) {
        streamRriCallback = listener;
    }

    public void setupDeviceDirectly() {
        if (isBleConnected()) {
            this.bleControl.cwsSetupDevice();
        }
    }

    /**
     * Enables band-layer logging, initializes the band layer, then sends the time zone. bleControl
     * must be set.
     */
    public void startClingSDK() {
        this.bleControl.cwsEnableLog(1);
        this.bleControl.cwsInit();
        updateTimeZone();
    }

    /**
     * Starts the 5-second streaming loop on a new thread only when no loop is marked running.
     */
    public void startStreamingMode()
    {
        if (this.streamingStopped)
        {
            this.streamingStopped = false;
            this.streamingThread = new Thread(this.autoConnectTask);
            this.streamingThread.start();
        }
    }

    public void startStreamingMode_V2() {
        if (this.streamingStopped) {
            this.streamingStopped = false;
            this.streamingThread = new Thread(this.mSyncTask);
            this.streamingThread.start();
        }
    }

    public void stopClingSDK() {
        this.bleControl.cwsDeinit();
        LogUtil.logInfo(TAG, "JNI thread exits.");
    }

    /**
     * Marks the loop to stop, then turns streaming off on the band. The loop thread ends after its
     * current 5-second wait.
     */
    public void stopStreamingMode()
    {
        this.streamingStopped = true;
        if (this.bleControl != null)
        {
            this.bleControl.cwsEnableStreamingMode(false);
        }
    }

    public void stopStreamingMode_V2() {
        this.streamingStopped = true;
        if (this.bleControl != null) {
            this.bleControl.cwsSetStreamingMode(false);
        }
    }


    /**
     * Name of the device found by scanning. tryToConnectDevice uses it to look up a saved address.
     */
    private static String foundDeviceName;
    private static float trailCalories;
    private static int firmwareProgress;
    private static ArrayList pendingList;

    private static int pendingCount;
    /**
     * Bodies seen in this process, counted before the duplicate check.
     */
    private static int entryCount;
    private static long lastEntrySecIndex; //sec index
    private static int lastSecIndex; //sec index
    private static float sessionDistance; // distance within one session of v2
    private static float trailRunDistance;
    static private long lastCheckTime;
    /**
     * Latest second covered by the current trail's points.
     */
    private static long trailEndTime;
    private static long swimLapStartTime;
    private static double lastLatitude; //latitude
    private static double lastLongitude; //longitude
    private static int streamState;
    private static int connectRetryCount;
    private Runnable connectRunnable;

    private long lastActiveTime = 0;
    /**
     * Uses deviceAddress if it is set. Otherwise it looks up the address saved for the found
     * device name. With no address it marks a search as running and posts MSG_CLING_CONNECTED_RT instead of
     * reconnecting.
     */
    public void tryToConnectDevice(){

        // With deviceAddress already set, it reconnects at once.
        if (deviceAddress != null) {
            LogUtil.log(TAG, "Connect device directly: " + deviceAddress);
            LogUtil.log(TAG, "startReconnectingThread 2");
        } else {
            if (foundDeviceName != null) {
                // The lookup key is the user key prefix, a space and the found name.
                String key = DisplayUtils.getUserKeyPrefix() +" "+ foundDeviceName;
                deviceAddress = getFoundDeviceAddress(key);

                // A found address is saved back under the key only when longer than 12 characters.
                // A 17-character colon-separated MAC passes, while a 12-character one does not.
                if((deviceAddress != null) && deviceAddress.length()>12) {
                    ClingSharedPreferenceUtil.getInstance().putString2(key, deviceAddress);
                }
                LogUtil.log(TAG,"regdevid: "+key );
            }
            if (deviceAddress == null) {
                synchronized (scanRunning) {
                    scanRunning = true;
                }
                messageHandler.sendMessage(messageHandler.obtainMessage(MSG_CLING_CONNECTED_RT));
                return;
            }
            LogUtil.log(TAG, "connect device from found list: " + foundDeviceName);
            LogUtil.log(TAG, "startReconnectingThread 3");
        }
        startReconnecting();
    }
    /**
     * Outside local mode, the server is asked to unbind first. In local mode, handleDeregister
     * finishes the unbind at once.
     */
    public void unbindDevice(){
        if(!DisplayUtils.isLocalMode) {
            unbindFromServer();
        } else {
            handleDeregister();
        }
    }
    /**
     * Decodes one GPS body holding two points stored as position deltas. It rebuilds absolute
     * positions, computes distance and speed, picks device-reported distance for some sport types,
     * and saves each point with the session distance before it.
     */
    public void updateGoGPSUpBodyEntry(final PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 gogpsUpBody) {
        reconnectIfIdle();
        gogpsUpBody.check();
        // The first body of a session resets the per-session accumulators and starts the last
        // position from the header position. lastEntrySecIndex is not reset here.
        if (newTrackStarted) {
            // The first body after a header starts from the header position, with distance, start
            // time, end time and second index reset.
            newTrackStarted = false;
            lastLatitude = headerLatitude;
            lastLongitude = headerLongitude;
            sessionDistance = 0;
            trailStartTime = gogpsUpBody.timestamp;
            trailEndTime = 0;
            lastSecIndex = 0;    // secIndex begins from 0
        }
        entryCount++;

        // A body whose first point repeats the last stored second index is treated as a duplicate
        // and skipped whole.
        if (gogpsUpBody.gpsdata[0].secIndex == lastEntrySecIndex) {
            LogUtil.log(TAG, "updateGoGPSUpBodyEntry duplicated entry: " + gogpsUpBody.toString());
            return;
        }
        LogUtil.log(TAG, "updateGoGPSUpBodyEntry update: " + gogpsUpBody.toString());

        lastEntrySecIndex = gogpsUpBody.gpsdata[0].secIndex;

        // A second index of 0xffff marks an empty slot, which is skipped without moving the
        // position.
        for (int i = 0; i < 2; i++) {
            if (gogpsUpBody.gpsdata[i].secIndex != (int) 0xffff) {
                // Deltas add to the last position in millionths of a degree, and the values are
                // divided by 1000000 before calcDistance.
                double lat = lastLatitude + gogpsUpBody.gpsdata[i].latDelta;
                double lon = lastLongitude + gogpsUpBody.gpsdata[i].lonDelta;

                float dis = DisplayUtils.calcDistance(lastLatitude / 1000000.0d, lastLongitude / 1000000.0d, lat / 1000000.0d, lon / 1000000.0d);
                LogUtil.log(TAG, "updateGoGPSUpBodyEntry: dis=" + dis);
                lastLatitude = lat;
                lastLongitude = lon;
                PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
                pgu.mSport_type=upStreamHeader.workoutType;
				float distance_km = sessionDistance + dis;
                // some devices report the distance themselves for these sport types
                if((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice())&& (pgu.mSport_type>=13 && pgu.mSport_type <=15))
                {
                    // Trail, ProT and program devices with sport types 13 to 15 use the distance
                    // the device reports instead of the computed sum. The bike and fitness
                    // branches below do the same for their types.
                    distance_km =gogpsUpBody.gpsdata[i].distance;
                }
                else if (DisplayUtils.isBikeDevice() && (pgu.mSport_type>=13 && pgu.mSport_type <=15)){
                    distance_km =gogpsUpBody.gpsdata[i].distance;
                }
                else if (DisplayUtils.isFitnessDevice()&&(pgu.mSport_type == 3))
                {
                    distance_km =gogpsUpBody.gpsdata[i].distance;
                }


                pgu.timestamp = gogpsUpBody.timestamp;
                pgu.secondindex = gogpsUpBody.gpsdata[i].secIndex;
                pgu.heartrate = (short) gogpsUpBody.gpsdata[i].heartrate;
                pgu.latitude = lastLatitude / 1000000.0d;
                pgu.longitude = lastLongitude / 1000000.0d;
                // The stored distance is truncated to an int. For example, 12.7 becomes 12.
                pgu.distance_km = (int) (distance_km);
                // Speed is distance over the seconds since the last point. For example, a gap from
                // second 10 to 15 with dis 20 gives 4. A zero or negative gap gives 0.
                pgu.speed = (pgu.secondindex - lastSecIndex) > 0 ? dis / (pgu.secondindex - lastSecIndex) : 0;
                if (((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice()|| DisplayUtils.isBikeDevice())&& pgu.mSport_type == 13)
                        || (DisplayUtils.isFitnessDevice() && pgu.mSport_type == 3)) {
                    // For the device-reported-distance cases, speed uses the change in reported
                    // distance instead of the computed step.
                    pgu.speed  = (pgu.secondindex - lastSecIndex) > 0 ? (distance_km-sessionDistance) /(pgu.secondindex - lastSecIndex) : 0;
                }
                lastSecIndex = pgu.secondindex;

                if(((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()||DisplayUtils.isProgramDevice())&& (pgu.mSport_type>=13 && pgu.mSport_type <=15))
                ) {
                    // In those cases, deltadis is the change in reported distance and steps come
                    // from the body. Otherwise deltadis is the computed step and steps stay unset.
                    pgu.deltadis = distance_km-sessionDistance;
                    pgu.steps = gogpsUpBody.gpsdata[i].steps;
                }
                else if (DisplayUtils.isBikeDevice() && (pgu.mSport_type>=13 && pgu.mSport_type <=15))
                {
                    pgu.deltadis = distance_km-sessionDistance;
                    pgu.steps = gogpsUpBody.gpsdata[i].steps;
                }
                else if (DisplayUtils.isFitnessDevice() && (pgu.mSport_type==3)){
                    pgu.deltadis = distance_km-sessionDistance;
                    pgu.steps = gogpsUpBody.gpsdata[i].steps;
                }
                else
                    pgu.deltadis = dis;
                // Altitude is copied for trail, ProT, program and bike devices only outside sport
                // types 13 to 15.
                if((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice())&&(pgu.mSport_type<13 || pgu.mSport_type >15)){
                    pgu.altitude = gogpsUpBody.gpsdata[i].altitude;
                } else if (DisplayUtils.isBikeDevice()&&(pgu.mSport_type<13 || pgu.mSport_type >15))
                {
                    pgu.altitude=gogpsUpBody.gpsdata[i].altitude;
                }

                LogUtil.log(TAG, "updateGoGPSUpBodyEntry: pgu is " + pgu.toString());
                LogUtil.log(TAG, "updateGoGPSUpBodyEntry: pgu.distance_km=" + distance_km + ", pre: " + sessionDistance);
                // The session distance before this point is saved with it, then replaced by this
                // point's distance.
                saveGogpsUpstreamData(pgu, sessionDistance);

                sessionDistance = distance_km;
                trailRunDistance=distance_km;

                // The trail end only moves forward, so out-of-order points cannot shorten it.
                if (trailEndTime < pgu.timestamp + pgu.secondindex)
                    trailEndTime = pgu.timestamp + pgu.secondindex;

            } else {
                LogUtil.log(TAG, "gogpsUpBody.gpsdata[i].secIndex == 0xffff");

            }
        }
    }
    /**
     * New-protocol bodies carry one point with absolute coordinates. Only trail, ProT, program and
     * bike devices with a workout type other than 13 are handled, and others return at once.
     */
    public void updateGoGPSUpBodyEntryNewProtocol(final PERIPHERAL_GOGPS_UP_STREAM_BODYNEW gogpsUpBody) {
        int tmpSportType = upStreamHeader.workoutType;
        boolean isTrail = DisplayUtils.isTrailDevice() && (tmpSportType != 13);
        boolean isProT = DisplayUtils.isProTDevice() && (tmpSportType != 13);
        boolean isprogram = DisplayUtils.isProgramDevice() && (tmpSportType != 13);
        boolean isBike = DisplayUtils.isBikeDevice() && tmpSportType != 13;
        // For device kinds outside these four, or workout type 13, the body is ignored without
        // raising the connection priority.
        if (!isTrail && !isProT && !isBike && !isprogram)
        {
            return ;
        }

        reconnectIfIdle();
        gogpsUpBody.check();
        if (newTrackStarted) {
            newTrackStarted = false;
            lastLatitude = headerLatitude;
            lastLongitude = headerLongitude;
            sessionDistance = 0;
            trailStartTime = gogpsUpBody.timestamp;
            trailEndTime = 0;
            lastSecIndex = 0;    // secIndex begins from 0
        }
        entryCount++;

        if (gogpsUpBody.secIndex == lastEntrySecIndex) {
            LogUtil.log(TAG, "updateGoGPSUpBodyEntry duplicated entry: " + gogpsUpBody.toString());
            return;
        }
        LogUtil.log(TAG, "updateGoGPSUpBodyEntry update: " + gogpsUpBody.toString());

        lastEntrySecIndex = gogpsUpBody.secIndex;


        if (gogpsUpBody.secIndex != 0xffff) {
            // The coordinates are absolute in millionths of a degree, so the position jumps
            // straight to them instead of adding deltas.
            double lat = gogpsUpBody.lat;
            double lon = gogpsUpBody.lon;

            float dis = DisplayUtils.calcDistance(lastLatitude / 1000000.0d, lastLongitude / 1000000.0d, lat / 1000000.0d, lon / 1000000.0d);
            LogUtil.log(TAG, "updateGoGPSUpBodyEntry: dis=" + dis);
            lastLatitude = lat;
            lastLongitude = lon;
            PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
            pgu.mSport_type=upStreamHeader.workoutType;
            float distance_km = sessionDistance + dis;

            pgu.timestamp = gogpsUpBody.timestamp;
            pgu.secondindex = gogpsUpBody.secIndex;
            pgu.heartrate = (short) gogpsUpBody.heartrate;
            pgu.latitude = lastLatitude / 1000000.0d;
            pgu.longitude = lastLongitude / 1000000.0d;
            pgu.distance_km = (int) (distance_km);
            // Speed and deltadis use the computed step between the two points, with the same
            // zero-gap rule as the delta protocol.
            pgu.speed = (pgu.secondindex - lastSecIndex) > 0 ? dis / (pgu.secondindex - lastSecIndex) : 0;
            lastSecIndex = pgu.secondindex;

            pgu.deltadis = dis;
            pgu.altitude = gogpsUpBody.altitude;
            pgu.accuracy=gogpsUpBody.accuracy;

            LogUtil.log(TAG, "updateGoGPSUpBodyEntry: pgu is " + pgu.toString());
            LogUtil.log(TAG, "updateGoGPSUpBodyEntry: pgu.distance_km=" + distance_km + ", pre: " + sessionDistance);
            saveGogpsUpstreamData(pgu, sessionDistance);

            sessionDistance = distance_km;
            trailRunDistance=distance_km;

            if (trailEndTime < pgu.timestamp + pgu.secondindex)
                trailEndTime = pgu.timestamp + pgu.secondindex;

        } else {
            LogUtil.log(TAG, "gogpsUpBody.gpsdata[i].secIndex == 0xffff");
        }
    }
    /**
     * Stores one swim lap. The first lap after a header resets the session, and repeated or zero
     * lap indexes are skipped. Each stored lap gets its pace-based speed, cumulative distance and
     * the header's calories.
     */
    public void updateGoGPSUpBodyEntrySwim(final PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM swimBody) {
        if (newTrackStarted) {
            newTrackStarted = false;
            sessionDistance = 0;
            trailStartTime = swimBody.timestamp;
            trailEndTime = 0;
            lastSwimLapIndex = 0;
            swimLapStartTime = swimBody.timestamp;
        }
        entryCount++;

        // Index 0 and the last stored index are skipped, so a resent lap is not stored twice.
        if (swimBody.swimlapindex == lastSwimLapIndex || swimBody.swimlapindex == 0) {
            LogUtil.log(TAG, "updateGoGPSUpBodyEntrySwim Filter same and 0" + swimBody.toString());
            return;
        }
        LogUtil.log(TAG, "updateGoGPSUpBodyEntrySwim update: " + swimBody.toString());

        PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
        pgu.heartrate = (short) swimBody.heartrate;
        pgu.swimtimeonelap = swimBody.swimtime;
        pgu.swimstrokeonelap = swimBody.swimstrokes;
        pgu.swimtype = swimBody.swimtype;
        pgu.swimavgstrokefreqonelap = swimBody.swimavgstrokefreq;
        pgu.swimmaxstrokefreqonelap = swimBody.swimmaxstrokefreq;
        pgu.swimswolfonelap = swimBody.swimswolf;
        pgu.swimavgpaceonelap = swimBody.swimavgpace;
        // Speed is 3600 divided by the average pace. For example, a pace of 120 gives 30.
        pgu.speed = 3600f / pgu.swimavgpaceonelap;
        pgu.swimlapindex = swimBody.swimlapindex;
        // Distance is the header's lap distance times the lap index. For example, lap 4 of 25
        // gives 100.
        pgu.distance_km = upStreamHeader.lapdistance * pgu.swimlapindex;
        pgu.kcal = (int) (upStreamHeader.calories);
        lastSwimLapIndex = pgu.swimlapindex;
        // each lap starts where the previous one ended
        pgu.timestamp = swimLapStartTime;
        // Lap times chain: with session start T and laps of 40 and 42, the laps are stamped T and
        // T+40, and the next starts at T+82.
        swimLapStartTime += pgu.swimtimeonelap;

        LogUtil.log(TAG, "swim gpsdata is " + pgu.toString());
        // Laps are saved under the session start time, which keeps them together as one session.
        saveUpstreamData(pgu, trailStartTime);
    }
    /**
     * Rebuilds the trail record for a session from its stored points. The latest point gives the
     * end, and the distance comes either from the trail sum or from the summed GPS distances,
     * depending on device and sport type. Without any stored point, nothing is written.
     */
    public void updateGogpsTrailRecord(long sportStartTime) {

        LogUtil.log(TAG, "mlGOGPSTrailStartTime: %d, mlGOGPSTrailEndTime: %d, mfGOGPSTrailRunDis: %.1f,mfGOGPSTrailCal: %.1f"
                , trailStartTime, trailEndTime, trailRunDistance, trailCalories);
        GpsDataDao gpsDataDao = GpsDataDao.getInstance();
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();

        // The latest stored point for the session sets the duration and the end of the trail-sum
        // range.
        PERIPHERAL_GOGPS_UPSTREAMDATA lastUpstreamData = gpsDataDao.queryLatestUpstreamData(sqLiteDatabase, sportStartTime);

        if (lastUpstreamData != null) {
            float distance = 0;
            long activityId = sportStartTime;
            long duration;
            float calories;

            // Device-reported-distance sport types (13 for trail, ProT, program and bike devices,
            // 3 for fitness devices, 1 otherwise) sum the trail table. Other types sum the stored
            // GPS distances.
            if (DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice()) {
                if (upStreamHeader.workoutType == 13) {
                    //fetch from trail db
                    distance = DatabaseHelper.getInstance().getDistanceSum(activityId, (lastUpstreamData.timestamp / 1000));
                } else {
                    //fetch from gogps db
                    distance = gpsDataDao.queryTotalDistance(sqLiteDatabase, activityId);
                }
            } else if (DisplayUtils.isBikeDevice()) {
                if (upStreamHeader.workoutType == 13) {
                    //fetch from trail db
                    distance = DatabaseHelper.getInstance().getDistanceSum(activityId, (lastUpstreamData.timestamp / 1000));
                } else {
                    //fetch from gogps db
                    distance = gpsDataDao.queryTotalDistance(sqLiteDatabase, activityId);
                }
            } else if (DisplayUtils.isFitnessDevice()) {
                if (upStreamHeader.workoutType == 3) {
                    //fetch from trail db
                    distance = DatabaseHelper.getInstance().getDistanceSum(activityId, (lastUpstreamData.timestamp / 1000));
                } else {
                    //fetch from gogps db
                    distance = gpsDataDao.queryTotalDistance(sqLiteDatabase, activityId);
                }
            } else {
                if (upStreamHeader.workoutType == 1) {
                    //fetch from trail db
                    distance = DatabaseHelper.getInstance().getDistanceSum(activityId, (lastUpstreamData.timestamp / 1000));
                } else {
                    //fetch from gogps db
                    distance = gpsDataDao.queryTotalDistance(sqLiteDatabase, activityId);
                }
            }

            if ((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice()|| DisplayUtils.isBikeDevice()|| DisplayUtils.isFitnessDevice())) {
                // The latest point's timestamp is divided by 1000 before the start seconds are
                // subtracted. Listed device kinds take calories from the header, and others take
                // trailCalories.
                duration = (lastUpstreamData.timestamp / 1000) - activityId;
                calories = (float) upStreamHeader.calories;
            } else {
                duration = (lastUpstreamData.timestamp / 1000) - activityId;
                calories = trailCalories;
            }
            updateGogpsTrailRecord(activityId, duration, distance, calories);
        }
    }
    /**
     * Sends the language code when language setting is supported and bleControl exists, then
     * stores it in the shared profile's device configuration so sendPhoneSettings sends the same
     * value later.
     */
    public void updateLanguageType(final int langCode) {
        if (DisplayUtils.supportsLanguageSetting()) {
            if (bleControl != null) {
                LogUtil.log(TAG, "updateLanguageType: %s", langCode == 0 ? "en" : (langCode == 1 ? "zh_cn" : "zh_tw"));
                bleControl.cwsSetLanguageType(langCode);
                DeviceState.getInstance().getSharedHelper().deviceCfg.languageId = langCode;
            }
        }
    }



    /**
     * Returns 1 without starting anything when the band is not connected or bleControl is missing.
     */
    public int updatePeripheralFirmware(byte[] newFW,int nFWVersion) {
        return  bleControl != null && isBleConnected() ?
                updatePeripheralFirmwareNow(newFW,nFWVersion):1;
    }

    // Returns 1 when no device is connected, otherwise the result of the firmware update.
    public int updatePeripheralFirmwareNow(byte[] newFW,int nFWVersion) {
        int result = 1;
        if (bleControl != null && isBleConnected()) {
            LogUtil.log(TAG, "start firmware upgrade");
            if (DisplayUtils.isWatchDevice() || DisplayUtils.isTrailDevice()|| DisplayUtils.isProTDevice()||DisplayUtils.isBikeDevice()||DisplayUtils.isProgramDevice())
            {
                reconnectIfIdle();
            }
            txCounter = 0;
            firmwareDownloading = true;
            firmwareProgress = 0;

            // The transfer flags are set before the call, so other transfers are refused while it
            // runs.
            result = bleControl.cwsUpdatePeripheralFirmware(newFW,nFWVersion);
            LogUtil.log(TAG, "updatePeripheralFirmware result is: " + result);
            if (result != 0) {
                LogUtil.log(TAG, "updatePeripheralFirmwareNow postConnectionRequest low power.");
                requestLowPowerConnection(1L);
                // Result 3 is reported as a rejection. Any other non-zero result goes through the
                // int onFirmwareUpgradeProgress(1), which listeners receive as failure code 1.
                if (3 == result) {
                    if (serviceListener != null)
                        serviceListener.onFirmwareUpgradeRejected();
                } else {
                    if (serviceListener != null)
                        serviceListener.onFirmwareUpgradeProgress(1);
                }
            }
        }
        return result;
    }




    /**
     * Sends SMS details only when message push is supported and bleControl exists.
     */
    public void updateSmsInfo(String number,String content){
        if(DisplayUtils.supportsMessagePush()){
            if (bleControl != null) {
                bleControl.cwsUpdateSmsInfo(number,content);
            }
       }
    }
    public void updatePhoneCallerInfo(String displayName,String number){
        if(DisplayUtils.supportsMessagePush())
        {
            if (bleControl != null) {
                bleControl.cwsUpdatePhoneCallerInfo(displayName,number);
            }
        }
    }
    /**
     * Binder that hands bound clients this service instance.
     */
    public class LocalBinder extends Binder {
        public ClingCommunicatorService getService() {
            return ClingCommunicatorService.this;
        }
    }

    /**
     * Stamps the time used by onLoopWait to space automatic syncs.
     */
    private void updateLastActionTime() {
        lastActionTime = DateUtils.getNowSeconds();
    }

    /**
     * Stamps lastSyncTime, which the foreground check compares against 60 s.
     */
    private void resetSyncTimeout() {
        lastSyncTime = DateUtils.getNowSeconds();
    }

    /**
     * Stores the sync state. jresActivityUpdated sets it to 1.
     */
    private void setSyncState(int state) {
        syncState = state;
    }

    /** Pending minute data is stored before the band is unbound from the account. */
    private void prepareUnbinding() {
        commitAllMinData(3);
    }
}
