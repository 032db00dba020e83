package com.tortavia.clingsdk.bleservice;

import android.content.Context;
import app.net.ClingApi;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_PARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import app.gps.db.MedicineRemindDao;
import database.DatabaseHelper;
import java.util.ArrayList;
import app.model2.NotificationConfig;
import model.PillReminder;
import record.ActivityRecord;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

public final class ClingCommunicatorService extends ClingBleService {
    private static final String TAG13;
    private static String registeredDeviceId;
    private static int sdkUserId;
    private static ClingNetWorkService networkService2;
    private static ClingApi deviceManager;
    private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
    private static int downloadState;

    private static ClingBleControl bleControl;
	private static DeviceEventListener serviceListener;
    private static AccDataListener accCallback;
    private static RriDataListener deviceStatusCallback;
    private static StreamRriListener dataSyncCallback;
    private static int downloadAttempts;
    private NotificationConfig deviceConfig = null;
    private long lastActionTime = 0;

    private Runnable reconnectRunnable;
    private Runnable autoConnectTask;
    private Runnable mSyncTask;
    private Thread streamingThread;
    private boolean streamingStopped;

    private long lastSyncTime;
    private LocationFormatter commLocationFormatter;

	public interface DeviceEventListener {
		void onSyncStarted();

		void onSyncFinished();

		void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);

		void onBindSucceeded();

		void onStatusChanged(boolean status, boolean flag);

		void onProgress(int progress);

		void onConnectionReady();

		void onMinuteData(MinuteData minuteData);

		void onStatusChanged2(boolean status, boolean flag);

		void onHeartRateStart();

		void onDailyActivityUpdated();

		void onAlarmUpdated();

		void onDistanceUpdate(double distance);

		void onRegistered();

		void onBindingChanged();
	}

	/**
	 * Arguments come longitude first, then latitude.
	 */
	public interface LocationFormatter {
		String format(double longitude, double latitude);
	}

	public interface AccDataListener {
		void onAccData(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY entry);
	}

	public interface RriDataListener {
		void onRriData(PERIPHERAL_GOGPS_RRI_DATA data);
	}

	/**
	 * There are separate callbacks for single samples, batches, the V2 format and stream
	 * parameters.
	 */
	public interface StreamRriListener {
		void onStreamRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA data);

		void onStreamRriBatch(PERIPHERAL_GOGPS_STREAM_RRI_DATA data);

		void onStreamRriDataV2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 data);

		void onStreamRriParam(PERIPHERAL_GOGPS_STREAM_RRI_PARAM param);
	}

    private class PendingEntry {
        String name;
        String path;
        byte[] data;
        int type;
        int length;
        ActivityRecord record;
    }

    public void sendBloodPressureCalibrationDirectly() {
        // Calibration is sent only to these device families and only while the link is up.
        if (this.bleControl != null && (DisplayUtils.isGoGpsDevice() || DisplayUtils.isGoGpsProDevice() || DisplayUtils.isGoGpsPlusDevice() || DisplayUtils.isGoGpsBpDevice() || DisplayUtils.isGoGpsHrDevice() || DisplayUtils.isBpWatchDevice() || DisplayUtils.isBpBandDevice() || DisplayUtils.isGoGpsLiteDevice()) && isBleConnected()) {
            this.bleControl.cwsSendGoGPSBloodPressureCalibration();
        }
    }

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
        // GPS data is sent only while the link is up. Otherwise it is dropped, not queued.
        if (isBleConnected()) {
            LogUtil.logDebug(TAG13, "sendGpsDataInfo() entered, timestamp=%d, dLon=%.6f, dLat=%.6f, speed=%.2f", Long.valueOf(timestamp), Double.valueOf(dLon), Double.valueOf(dLat), Double.valueOf(speed));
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
            // Old and new firmware reminder formats are chosen by device type on every send.
            if (!DisplayUtils.usesNewReminderProtocol()) {
                this.bleControl.cwsSendUserReminder();
            } else {
                this.bleControl.cwsSendNewUserReminder();
            }
            LogUtil.logInfo(TAG13, "REMINDER: update reminder now...");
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
            LogUtil.logDebug(TAG13, "sendWorkoutGpsStatus() entered, status=%d", Integer.valueOf(status));

            this.bleControl.cwsSendWorkoutGpsStatus(status);
        }
    }

    public void sendWorkoutMsg(int gpsDistance, int heartRate) {
        if (isBleConnected()) {
            LogUtil.logDebug(TAG13, "sendWorkoutMsg() entered, distance=%d, speed=%d", Integer.valueOf(gpsDistance), Integer.valueOf(heartRate));
            this.bleControl.cwsSendWorkoutMsg(gpsDistance, heartRate);
        }
    }

    public void setCommLocListener(LocationFormatter locationListener) {
        this.commLocationFormatter = locationListener;
    }

    public int setFirmwareParams(byte[] buffer, int bufferSize) {
        LogUtil.logInfo(TAG13, "setFirmwareParams entered. length=%d", Integer.valueOf(bufferSize));
        // The code starts at 1 so that a missing bleControl counts as a failure. In that case the
        // listener still receives onProgress(1).
        int retCode = 1;
        if (this.bleControl != null) {
            LogUtil.logInfo(TAG13, "call cwsSetFirmwareParams");
            // The download flag and the tx counter are reset before the params are handed over, so
            // the transfer starts counting from zero.
            firmwareDownloading = true;
            txCounter = 0;
            retCode = this.bleControl.cwsSetFirmwareParams(buffer, bufferSize);
        }
        if (retCode != 0) {
            LogUtil.logInfo(TAG13, "setFirmwareParams error: %d", Integer.valueOf(retCode));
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
        LogUtil.logInfo(TAG13, "setFirmwareUpgradeState: new state = %d", Integer.valueOf(state));
        if (this.bleControl != null) {
            txCounter = 0;
            this.bleControl.cwsSetFirmwareUpgradeState(state);
        }
    }

    public void setGoGPSBloodPressureCalibrationData(int nSYS, int nDIA) {
        // Calibration values outside 1..255 for either SYS or DIA are dropped without any log or
        // callback. The same happens when the device family does not match or the link is down.
        if (this.bleControl != null && (DisplayUtils.isGoGpsDevice() || DisplayUtils.isGoGpsProDevice() || DisplayUtils.isGoGpsPlusDevice() || DisplayUtils.isGoGpsBpDevice() || DisplayUtils.isGoGpsHrDevice() || DisplayUtils.isBpWatchDevice() || DisplayUtils.isBpBandDevice() || DisplayUtils.isGoGpsLiteDevice()) && nSYS > 0 && nSYS <= 255 && nDIA > 0 && nDIA <= 255 && isBleConnected()) {
            this.bleControl.cwsSetGoGPSBloodPressureCalibration(nSYS, nDIA);
        }
    }

    @Deprecated
    public void setGoGPSDownStreamData(Context context, PERIPHERAL_GOGPS_DOWNSTREAMDATA downstreamdata) {
        // Downstream data is sent only when checksumsize is at most 64. This device list has no BP
        // watch or BP band, unlike the calibration calls.
        if (this.bleControl != null && (DisplayUtils.isGoGpsDevice() || DisplayUtils.isGoGpsProDevice() || DisplayUtils.isGoGpsPlusDevice() || DisplayUtils.isGoGpsBpDevice() || DisplayUtils.isGoGpsHrDevice() || DisplayUtils.isGoGpsLiteDevice()) && downstreamdata.checksumsize <= 64 && isBleConnected()) {
            this.bleControl.cwsSetGoGPSDownStreamData(downstreamdata);
        }
    }

    public void setLanguageTypeDirectly() {
        if (DisplayUtils.supportsLanguageType() && this.bleControl != null) {
            this.bleControl.cwsSetLanguageTypeDirectly();
        }
    }

    public void setNetworkService(ClingNetWorkService networkService) {
        if (networkService == null) {
            LogUtil.logInfo(TAG13, "ClingNetWorkService is null");
            return;
        }
        // The service is stored even when Init fails. The api wrapper is replaced only after Init
        // succeeds.
        networkService2 = networkService;
        if (networkService2.Init()) {
            deviceManager = new ClingApi(networkService2);
            // Network state is set up here only if the sensor is already ready. Otherwise this
            // method does no further setup.
            if (DeviceState.getInstance().sensorReady) {
                initNetworkState();
                return;
            }
            return;
        }
        LogUtil.logError(TAG13, "Unable to initialize mClingNetWorkService");
    }

    public void setOclockAlarm() {
    }

    public void setPeripheralAccDataConfig(PERIPHERAL_GOGPS_ACCDATACONFIG config) {
        LogUtil.logInfo(TAG13, "setPeripheralAccDataConfig entered.");
        if (this.bleControl != null) {
            LogUtil.logInfo(TAG13, "setPeripheralAccDataConfig: acc data config ready.");
            // This config is stored and sent with no checkData call, unlike the other peripheral
            // setters.
            DeviceState.getInstance().accDataConfig = config;
            this.bleControl.cwsUpdateAccDataConfig(config);
            return;
        }
        LogUtil.logInfo(TAG13, "setPeripheralAccDataConfig: mBleCtrl == null");
    }

    public void setPeripheralAirInfo(PERIPHERAL_VOC_AIRINFO airinfo) {
        LogUtil.logInfo(TAG13, "setPeripheralAirInfo entered.");
        if (this.bleControl == null || !airinfo.checkData()) {
            LogUtil.logInfo(TAG13, "setPeripheralAirInfo: air info failed.");
            return;
        }
        LogUtil.logInfo(TAG13, "setPeripheralAirInfo: air info ready.");
        DeviceState.getInstance().vocAirInfo = airinfo;
        this.bleControl.cwsUpdateAirData(airinfo);
    }

    public void setPeripheralArrowData(PERIPHERAL_GOGPS_ARROW arrow) {
        LogUtil.logInfo(TAG13, "setPeripheralArrowData entered.");
        if (this.bleControl == null || !arrow.checkData()) {
            LogUtil.logInfo(TAG13, "setPeripheralArrowData: arrow info failed.");
            return;
        }
        LogUtil.logInfo(TAG13, "setPeripheralArrowData: arrow info ready.");
        DeviceState.getInstance().arrowInfo = arrow;
        this.bleControl.cwsUpdateArrowData(arrow);
    }

    public void setPeripheralLocationInfo(PERIPHERAL_VOC_LOCATIONINFO location) {
        LogUtil.logInfo(TAG13, "setPeripheralLocationInfo entered.");
        if (this.bleControl == null || !location.checkData()) {
            LogUtil.logInfo(TAG13, "setPeripheralLocationInfo: location info failed.");
            return;
        }
        LogUtil.logInfo(TAG13, "setPeripheralLocationInfo: location info ready.");
        DeviceState.getInstance().vocLocationInfo = location;
        this.bleControl.cwsUpdateLocationData(location);
    }

    public void setPeripheralRRIConfig(PERIPHERAL_GOGPS_RRIDATACONFIG config) {
        LogUtil.logInfo(TAG13, "setPeripheralRRIConfig entered.");
        if (this.bleControl == null || config == null || !config.checkData()) {
            LogUtil.logInfo(TAG13, "setPeripheralRRIConfig: rri config info failed.");
            return;
        }
        LogUtil.logInfo(TAG13, "setPeripheralRRIConfig: config info ready.");
        // The config is kept in DeviceState before it is pushed. Data that fails checkData leaves
        // the earlier stored value in place.
        DeviceState.getInstance().rriDataConfig = config;
        this.bleControl.cwsUpdateRRIConfig(config);
    }

    public void setPeripheralStreamRRIConfig(PERIPHERAL_GOGPS_STREAMRRIDATACONFIG config) {
        LogUtil.logInfo(TAG13, "setPeripheralStreamRRIConfig entered.");
        if (this.bleControl == null || config == null || !config.checkData()) {
            LogUtil.logInfo(TAG13, "setPeripheralStreamRRIConfig: streamrri config info failed.");
            return;
        }
        LogUtil.logInfo(TAG13, "setPeripheralStreamRRIConfig: streamconfig info ready.");
        DeviceState.getInstance().streamRriConfig = config;
        this.bleControl.cwsUpdateStreamRRIConfig(config);
    }

    public void setPeripheralUserReminderInfo() {
        // An empty or null reminder list clears every reminder on the device, using whichever
        // protocol the device uses.
        if (this.bleControl != null || isBleConnected()) {
            ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> remindList2 = DatabaseHelper.getInstance().getUserReminders(true);
            if (remindList2 == null || remindList2.size() <= 0) {
                LogUtil.logInfo(TAG13, "REMINDER: clear all reminders");
                if (!DisplayUtils.usesNewReminderProtocol()) {
                    LogUtil.logInfo(TAG13, "clear old reminder protocol");
                    this.bleControl.cwsClearUserReminders();
                } else {
                    LogUtil.logInfo(TAG13, "clear new reminder protocol");
                    this.bleControl.cwsClearNewUserReminders();
                }
            } else {
                // The slot index grows only for non-null entries, so null rows leave no gaps in
                // the device slots.
                int count = 0;
                for (PERIPHERAL_USER_REMINDER_CONTEXT context : remindList2) {
                    if (context != null) {
                        if (!DisplayUtils.usesNewReminderProtocol()) {
                            LogUtil.logInfo(TAG13, "set old reminder protocol");
                            this.bleControl.cwsSetUserReminder(context, count, true);
                        } else {
                            LogUtil.logInfo(TAG13, "set new reminder protocol");
                            this.bleControl.cwsSetNewUserReminder(context, count, true);
                        }
                        count++;
                        LogUtil.logInfo(TAG13, "REMINDER: set reminder: (%d:%02d, 0x%x, %b, %b)", context.hour, context.minute, context.weekday, context.isOclockAlarm, context.isEnable);
                    }
                }
            }
        }
    }

    public void setPeripheralVibraData(PERIPHERAL_GOGPS_VIBRATION vibration) {
        LogUtil.logInfo(TAG13, "setPeripheralVibraData entered.");
        if (this.bleControl == null || !vibration.checkData()) {
            LogUtil.logInfo(TAG13, "setPeripheralVibraData: vibra info failed.");
            return;
        }
        LogUtil.logInfo(TAG13, "setPeripheralVibraData: vibra info ready.");
        DeviceState.getInstance().vibrationInfo = vibration;
        this.bleControl.cwsUpdateVibraData(vibration);
    }

    public void setPeripheralWeatherInfo(ArrayList<PERIPHERAL_WEATHER_DATA> weatherInfo) {
        LogUtil.logInfo(TAG13, "setPeripheralWeatherInfo entered.");
        if (this.bleControl == null || weatherInfo == null || weatherInfo.size() <= 0) {
            LogUtil.logInfo(TAG13, "setPeripheralWeatherInfo: weather info NULL.");
            return;
        }
        LogUtil.logInfo(TAG13, "setPeripheralWeatherInfo: weather info ready.");
        // The whole list is kept in DeviceState before it is sent, so later code reads the latest
        // forecast even if the sends stop partway.
        DeviceState.getInstance().scanResults = weatherInfo;
        // The list position is used as the forecast slot index. An empty or null list is rejected,
        // so it does not clear forecasts already on the device.
        for (int i = 0; i < weatherInfo.size(); i++) {
            this.bleControl.cwsUpdateWeatherForecast(weatherInfo.get(i), i);
        }
    }

    public void setPillReminderInfo() {
        // The list comes sorted by time, so slot i follows reminder time order. An empty or null
        // list clears the pill reminders instead.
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

    public void setRegisteredDeviceID(String deviceId) {
        registeredDeviceId = deviceId;
        // A null id is saved to preferences as the text "null", not removed.
        if (deviceId != null) {
            ClingSharedPreferenceUtil.getInstance().setClingId(deviceId);
        } else {
            ClingSharedPreferenceUtil.getInstance().setClingId("null");
        }
        DeviceState.getInstance().hardwareVersion = deviceId;
        // The name is rebuilt after the id and hardwareVersion change, so it reflects the new id.
        deviceName = buildDeviceName();
    }

    public void setSdkUserId(int userId) {
        sdkUserId = userId;
        LogUtil.logInfo(TAG13, "setSdkUserId() mnSDKUserId is " + sdkUserId);
    }

    public void setSmartNotificationCapability() {
        // A config set on this instance wins over the shared one. Whichever is chosen must be
        // non-null, because its fields are read before any check.
        NotificationConfig config = this.deviceConfig != null ? this.deviceConfig : DeviceState.getInstance().getSharedHelper().notificationConfig;
        LogUtil.logInfo(TAG13, "devnot.incomingcall %d, devnot.missedcall %d, devnot.social %d", config.incomingCall, config.missedCall, config.social);
        // The mask is built by repeated doubling and adding. For flags of 0 or 1, incoming call
        // ends up at bit 10, missed call at bit 9 and social at bit 7.
        short note_call_val = (short) ((short) config.incomingCall * 2);
        short note_call_val2 = (short) ((short) ((short) (config.missedCall + note_call_val) * 2) * 2);
        // each notification type occupies its own bit in the capability mask
        short note_mask = (short) ((short) ((short) ((short) ((short) ((short) ((short) ((short) (config.social + note_call_val2) * 2) * 2) * 2) * 2) * 2) * 2) * 2);
        if (this.bleControl != null) {
            LogUtil.logInfo(TAG13, "mBleCtrl != null is in");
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
        deviceStatusCallback = listener;
    }

    public void setmStreamRriCallback(StreamRriListener listener) {
        dataSyncCallback = listener;
    }

    public void setupDeviceDirectly() {
        if (isBleConnected()) {
            this.bleControl.cwsSetupDevice();
        }
    }

    public void startClingSDK() {
        // Logging is turned on before init, and the time zone is pushed only after init.
        // bleControl must already be set here.
        this.bleControl.cwsEnableLog(1);
        this.bleControl.cwsInit();
        updateTimeZone();
    }

    public void startStreamingMode()
    {
        // A thread starts only while streamingStopped is true. The flag is cleared first, so a
        // repeat call without a stop does not start a second thread.
        if (this.streamingStopped)
        {
            this.streamingStopped = false;
            // Version 1 runs autoConnectTask. Version 2 runs mSyncTask, and the two stop calls use
            // different device commands.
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
        LogUtil.logInfo(TAG13, "JNI thread exits.");
    }

    public void stopStreamingMode()
    {
        // The flag is set even without bleControl, so a later start can still launch the thread.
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
}
