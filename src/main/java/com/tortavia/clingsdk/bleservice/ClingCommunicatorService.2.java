package com.tortavia.clingsdk.bleservice;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import app.util.ClingBindCache;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import java.util.ArrayList;
import java.util.Random;
import v5.DatabaseHelper;
import x5.ActivityRecord;
import x5.DownloadCallback;
import app.model2.HealthRecord;
import app.model2.MemberProfile;

/**
 * <h1>ClingCommunicatorService - the class allows the connection to the wearable
 * devices</h1>
 */

public final class ClingCommunicatorService extends ClingBleService {
	private final static String TAG13;
	private static DatabaseHelper dataDao;
	private static Runnable globalTask;
	private final static String ALMANAC_LOG_TAG;
	private final static String SLEEP_LOG_TAG;
	private static int sdkUserId;
	private static ClingNetWorkService networkService2;
	private static ArrayList failedMinDataList;
	private static ArrayList foundDeviceList;
	private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;
	private static PERIPHERAL_ACCOUNT_BINDING_DATA accountBindingData;
	private static ClingBleControl bleControl;
	private static Handler mainHandler2;
	private static Handler workHandler;
	private static Handler timerHandler;
	private static Handler delayHandler;
	private static boolean loadRequested;
	private static int syncState;
	private static int syncStep;
	private static boolean deviceFlag;
	private static boolean clingIdBound;
	private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 upStreamHeader;
	private static boolean almanacBusy;
	private static Boolean supportFlag;
	private static long savedTimestamp;
	private static PendingCommand pendingFileDownload;
	// listener for service
	private static DeviceEventListener serviceListener;
	private static boolean connecting;
	private static ActivityRecord fileDownloadCallback;
	private static double almanacProgress;
	private static long lastEventTime;
	private static boolean activityCommitting;
	private static int downloadAttempts;
	// latest action time
	private long lastActionTime = 0L;
	final int mRetryDelayMs;
	// device index
	final int deviceIndex;
	final int commitBatchSize;
	private final int maxRetries;
	private final int scanPeriod;
	private Runnable pendingTask;
	private Runnable periodicTask;
	private Thread streamingThread;
	protected final BroadcastReceiver bleReceiver;
	private boolean hasStreamingData;
	private long lastSyncTime;
	private Runnable commitRetryTask;
	private int mScanCount;
	private Runnable delayedTask;

	/**
	 * Callbacks from the service to the app about connection, binding, device info, sync progress
	 * and activity data.
	 */
	public static interface DeviceEventListener {
		void onConnectionReady();

		void onBindingChanged();

		void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT stContext);

		void onRegistered();

		void onStatusChanged(boolean bIsConnected, boolean bIsBinded);

		void onProgress(int nProgress);

		void onAlarmUpdated();

		void onMinuteData(MinuteData pkt);

		void onStatusChanged2(boolean bIsConnected, boolean bIsBinded);

		void onDailyActivityUpdated();

		void onSyncStarted();

		void onSyncFinished();

		void onDistanceUpdate(double distance);

		void onBindSucceeded();

		void onHeartRateStart();
	}

	public static interface RriDataListener {
		void onRriData(PERIPHERAL_GOGPS_RRI_DATA datas);
	}

	/**
	 * Holds the arguments of a file download until they are applied to the device after the delay
	 * in downloadFile.
	 */
	private class PendingCommand {
		String fileName;
		String address;
		byte[] payload;
		int offset;
		int length;
		ActivityRecord activityRecord;
	}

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
					// A start at or below this bound counts as no previous calculation, and the
					// window falls back to the last 24 hours.
					if (startTime <= 1388505600L) {
						startTime = nowSeconds - 86400L;
					}
					long firstDataTime = db.getFirstMinuteDataTime();
					// The window is clamped to the stored data: it never starts before the first
					// minute record and never ends after now.
					if (startTime < firstDataTime) {
						startTime = firstDataTime;
					}
					long endTime = db.getLastMinuteDataTime();
					if (nowSeconds <= endTime) {
						endTime = nowSeconds;
					}
					LogUtil.logInfo(sleepTag, "sleep alg: %s, %s", DateUtils.formatTime(startTime),
							DateUtils.formatTime(endTime));
					if (startTime > 1388505600L && startTime < endTime) {
						long nextTime;
						// process the minute data in windows of 36 hours
						for (; startTime < endTime; startTime = nextTime) {
							// Each pass takes 36 hours of minute data, e.g. a start of 0 reads 0
							// to 129600 and the next pass starts at 129600.
							nextTime = startTime + 129600L;
							ArrayList list = db.getMinuteDataList(startTime, nextTime, false);
							if (list != null && list.size() > 0) {
								int size = list.size();
								int[] stepValues = new int[size];
								int[] distanceValues = new int[size];
								int[] sleepStates = new int[size];
								int[] heartRates = new int[size];
								int[] activityTypes = new int[size];
								LogUtil.logInfo(TAG13, "sleep alg start from: %s, nTotalSize:%d",
										DateUtils.formatDateTime(startTime), size);
								for (int i = 0; i < size; i++) {
									MinuteData data = (MinuteData) list.get(i);
									// Bit 15 of the step count is cleared before the value reaches
									// the algorithm, e.g. 0x8005 becomes 5 steps.
									stepValues[i] = data.steps & ~0x8000;
									distanceValues[i] = data.distance;
									heartRates[i] = data.heartRate;
									if (DisplayUtils.isSkinTouchDevice() || DisplayUtils.isSkinTouchWatch()
											|| DisplayUtils.isSkinTouchBand()) {
										LogUtil.logInfo(SLEEP_LOG_TAG, "mindata.skin_touch: %d,mindata.isWear:%d",
												data.skinTouch, data.isWear);
										// these devices only report skin touch, so a heart rate is simulated
										if (data.skinTouch > 0) {
											// nextInt(9) yields 0 to 8, so the simulated rate is
											// always between 71 and 79 while skin contact is
											// reported, and 0 otherwise.
											heartRates[i] = new Random().nextInt(9) + 71;
										} else {
											heartRates[i] = 0;
										}
									}
									activityTypes[i] = data.activityType;
								}
								// The algorithm fills sleepStates with one value per minute, in
								// the same order as the list, so both arrays must keep the list's
								// size and order.
								clingSleepAlg(stepValues, distanceValues, activityTypes, heartRates,
										!DisplayUtils.isSdkBuild() && !DisplayUtils.isFactoryBuild(), sleepStates, size);
								for (int i = 0; i < size; i++) {
									MinuteData data = (MinuteData) list.get(i);
									// Rows older than the last calculated time were loaded only as
									// context and keep their stored values, unless the run happens
									// before 07:00 today (25200 seconds after midnight), when
									// every row in the window is rewritten.
									if (data.timestamp >= lastCalculatedTime
											|| now <= DateUtils.getTodayBeginSeconds() + 25200L) {
										int state = sleepStates[i];
										// States of 4 and above are stored as state 1 with quality
										// 0; states 2 and 3 keep their value with quality 60;
										// states 0 and 1 keep their value with quality 0.
										if (state >= 4) {
											data.sleepState = 1;
											data.sleepQuality = 0;
										} else {
											data.sleepState = state;
											if (state >= 2) {
												data.sleepQuality = 60;
											} else {
												data.sleepQuality = 0;
											}
										}
									}
								}
								db.updateMinuteDataList(list);
								ClingSharedPreferenceUtil.getInstance().setLastUploadSportTimeIfValid(startTime);
								ClingSharedPreferenceUtil.getInstance().setLastUploadDayTimeIfValid(startTime);
							}
							hasStreamingData = true;
							list.clear();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void requestBindDevice() {
		LogUtil.logInfo(TAG13, "binddevice request map: entered");
		String bleTag = ClingBleService.LOG_TAG;
		LogUtil.logInfo(bleTag, "bindDeviceWithServer, mstrTriedToConnectDeviceName: "
				+ ClingBleService.mstrTriedToConnectDeviceName + ", clingid: " + DeviceState.getInstance().clingId);
		// The device id falls back to the bind cache for the current member when the binding data
		// has none; nothing is sent to the server if both are empty.
		String deviceID = accountBindingData.deviceID;
		int memberId = DeviceState.getInstance().getMemberId();
		if (TextUtils.isEmpty(deviceID)) {
			deviceID = ClingBindCache.getInstance().getDeviceId(memberId);
		}
		if (!TextUtils.isEmpty(deviceID)) {
			if (TextUtils.isEmpty(DeviceState.getInstance().clingId)) {
				DeviceState.getInstance().clingId = accountBindingData.deviceID;
			}
			DisplayUtils.saveClingId(accountBindingData.deviceID);
			String peripheralMacAddress = getPeripheralMacAddress();
			// The connected peripheral's MAC address is preferred; the cached one is used only
			// when the peripheral reports none.
			String macAddress = TextUtils.isEmpty(peripheralMacAddress)
					? ClingBindCache.getInstance().getMacAddress(memberId)
					: peripheralMacAddress;
			PERIPHERAL_ACCOUNT_BINDING_DATA data = accountBindingData;
			bindDeviceWithServer(deviceID, data.version, data.token, macAddress);
			LogUtil.logInfo(bleTag, "bindDeviceWithServer exit, mstrTriedToConnectDeviceName: "
					+ ClingBleService.mstrTriedToConnectDeviceName + ", clingid: " + DeviceState.getInstance().clingId);
		}
	}

	private void sendActionBroadcast(String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * The filter covers the notification actions forwarded to the device, Bluetooth adapter state
	 * changes, the app's return from background and the end of a notification ring tone.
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

	private void scheduleCommitRetry(int maxDelay) {
		commitAllMinData(maxDelay);
		if ((maxDelay <= 0) || (isCommitQueueEmpty() == true))
			return;
		// The remaining retry count is kept in mScanCount for commitRetryTask, which runs 5
		// seconds later; a maxDelay of 0 commits once with no retry.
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

	private void syncSdkUserId() {
		LogUtil.logInfo(TAG13,
				"checkSdkUserId() ClingUtil.SDK_ENABLE  is " + DisplayUtils.SDK_ENABLE);
		if (DisplayUtils.SDK_ENABLE == false) {
			return;
		}

		MemberProfile upm = DeviceState.getInstance().getSharedHelper();
		LogUtil.logInfo(TAG13, "checkSdkUserId() mnSDKUserId  is "
				+ sdkUserId);

		// Only when no positive id is set and the default user is enabled does the fixed id 1000
		// apply.
		if (ClingCommunicatorService.sdkUserId <= 0 && DisplayUtils.SDK_USE_DEFAULT_USER == true) {
			ClingCommunicatorService.sdkUserId = 1000;
		}

		// A positive SDK user id always overrides the member id in the shared profile.
		if (ClingCommunicatorService.sdkUserId > 0) {
			upm.memberId = ClingCommunicatorService.sdkUserId;
		}

		LogUtil.logInfo(TAG13,
				"checkSdkUserId() upm.mMemberId  is " + upm.memberId);
	}

	private void commitFailedMinData(int maxDelay) {
		if ((null == failedMinDataList) || (failedMinDataList.size() <= 0)) {
			return;
		}
		LogUtil.logInfo(TAG13,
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
		while (ret == false) {
			ret = dataDao.saveMinuteDataList(failedMinDataList);

			// The save is tried up to maxDelay + 1 times, e.g. 3 gives four attempts and 0 gives
			// one; on failure the list is kept for the next call.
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

	private void updateDailyActivityInfo()
	{
		if (null != bleControl){
			PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT deviceDetailInfo = new PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT();
			bleControl.cwsGetDailyActivityInfo(deviceDetailInfo);

			DeviceState deviceState = DeviceState.getInstance();
			HealthRecord drd = deviceState.getDailyStats();

			long timestamp = DateUtils.getTodayBeginSeconds();

			int calories =(int)(deviceDetailInfo.caloriesIdle + deviceDetailInfo.caloriesActive);
			int steps =(int) (deviceDetailInfo.steps );
			int distance =(int) (deviceDetailInfo.distance);

			int activehours = drd.activeHours;
			int heartRate = deviceDetailInfo.heartRate;
			int restingSteps = drd.restingSteps;
			// Sleep time is the sum of light, REM and sound sleep seconds reported by the device.
			int sleepTime = (int) (deviceDetailInfo.sleepLightSeconds
					+ deviceDetailInfo.sleepRemSeconds
					+ deviceDetailInfo.sleepSoundSeconds);
			int wearSteps =(int) drd.wearSteps;

			int wakeups = drd.wakeups;
			float sleepEffy = drd.sleepEfficiency;

			// The device reports skin temperature in tenths of a degree, e.g. 365 becomes 36.5.
			float temperature = (float)deviceDetailInfo.skinTempeature/10.0f;

			double perciseCalories = (double)deviceDetailInfo.caloriesActive; //active
			double restingCalories=(double) deviceDetailInfo.caloriesIdle;

			// Active hours, resting steps, wear steps, wakeups, sleep efficiency and the location
			// fields are carried over from the previous record; the rest comes from the device.
			// HRV and stress are halved, e.g. 120 becomes 60.0.
			drd = new HealthRecord(timestamp, calories, distance, heartRate,restingSteps,sleepTime,wearSteps,steps
					,temperature,wakeups,sleepEffy,perciseCalories,restingCalories,
					activehours, deviceDetailInfo.acttype, deviceDetailInfo.uv,deviceDetailInfo.bplp, deviceDetailInfo.bphp,deviceDetailInfo.uv,
					drd.locationTimestamp,drd.locationSource,drd.longitude,drd.latitude,drd.altitude,drd.lastUpdateTime,drd.updateFlag,drd.description,drd.score,
					deviceDetailInfo.sweatsugar,DisplayUtils.convertSweatSugar(deviceDetailInfo.sweatsugar),deviceDetailInfo.lacticacid,deviceDetailInfo.spo2,deviceDetailInfo.hrv/2.0,deviceDetailInfo.stress/2.0,deviceDetailInfo.atm);
			deviceState.setDailyStats(drd);
			LogUtil.logInfo(TAG13, "dailyActivityInfoUpdated: %s",drd.toString());
			sendMessage(1005);
		}

	}

	private void updateDeviceInfo() {
		if (null != bleControl){
			PERIPHERAL_DEVICE_INFO_CONTEXT pInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
			bleControl.cwsGetDeviceInfo(pInfo);

			// A device that returns no cling id is disconnected, and no state or listener is
			// updated.
			if (pInfo.clingId == null) {
				LogUtil.logInfo(
						TAG13,
						"deviceInfoUpdated: GetDeviceInfo clingid is null");
				disconnectBleDevice();
				return;
			}
			// check alarmIndex with mask
			pInfo.clkfaceIndex0 = pInfo.clkfaceIndex0 & 0xFFFF;
			pInfo.clkfaceIndex1 = pInfo.clkfaceIndex1 & 0xFFFF;
			pInfo.clkfaceIndex2 = pInfo.clkfaceIndex2 & 0xFFFF;
			pInfo.clkfaceIndex3 = pInfo.clkfaceIndex3 & 0xFFFF;
			deviceInfo = pInfo;
			DeviceState deviceState = DeviceState.getInstance();
			if (deviceState != null) {
				PERIPHERAL_DEVICE_INFO_CONTEXT currentInfo = deviceState.getDeviceInfo();
				currentInfo.setDevInfo(pInfo);
				if (!TextUtils.isEmpty(pInfo.clingId)) {
					DisplayUtils.saveClingId(pInfo.clingId);
				}

				// The flag is cleared before the settings are sent, so phone settings go out once
				// per connection and never in SDK builds.
				if(!DisplayUtils.isSdkBuild() && connecting){
					connecting = false;
					sendPhoneSettings();
				}

				DeviceEventListener listener = serviceListener;
				if (listener != null) {
					listener.onDeviceInfo(currentInfo);
				}

				LogUtil.logInfo(TAG13, "updated: " + deviceState.deviceInfo.toString());
			}
		}
	}

	/**
	 * Empty or null content returns false without touching the device. Every terminal callback
	 * clears both download flags so that later downloads are not blocked.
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
				LogUtil.logInfo(TAG13, "on almanac DownloadSucceeded");
				LogUtil.logInfo(TAG13, "on almanac DownloadSucceeded: "
						+ DateUtils.getNowSeconds());
				if (null != c)
					c.onSucceeded();
				setSyncTimestamp(
						DateUtils.getNowSeconds());
				mainHandler2.sendEmptyMessage(1017);
				ClingBleService.almanacDownloading = false;
				ClingBleService.fileDownloading = false;
			}

			@Override
			public void onProgressUpdate(Object progress) {
				double d = (Double) progress;
				// Progress is forwarded only when the value changes, so repeated reports do not
				// reach the caller or the log.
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
				ClingBleService.almanacDownloading = false;
				ClingBleService.fileDownloading = false;
			}

			@Override
			public void onDone() {
				ClingBleService.almanacDownloading = false;
				ClingBleService.fileDownloading = false;
			}

			@Override
			public void onStopped() {
				ClingBleService.almanacDownloading = false;
				ClingBleService.fileDownloading = false;
			}

		});
		return ret;
	}

	/**
	 * Downloads the almanac file from the server.
	 */
	private void downloadAlmanac() {
		ClingNetWorkService service = networkService2;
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

				@Override
				public void onFailed() {
					LogUtil.logInfo(ALMANAC_LOG_TAG,
							"Almanac download failed");
					ClingBleService.almanacDownloading = false;
					ClingBleService.fileDownloading = false;
				}
			});
		}
	}

	/**
	 * Returns false without changes when the link is down, a download is already running, or there
	 * is no BLE control. True means the download was started, not that it finished.
	 */
	private boolean downloadFile(String fileName, String address, byte[] payload,
			int offset, int length, ActivityRecord activityRecord) {

		boolean ret = true;

		LogUtil.logInfo(TAG13,
				"download file(%s): len=%d, id=%d, busy:%b",
				fileName, offset, length, isDownloading());

		if (!isBleConnected() || isDownloading()) {
			ret = false;
		} else {
			if (bleControl == null) {
				ret = false;
			} else {
				// The busy flag is set before the delayed step, so a second call within the 2
				// second wait is refused.
				fileDownloading = true;
				txCounter = 0;

				downloadAttempts = 0;

				fileDownloadCallback = activityRecord;

				{
					// Preparation runs first; the file parameters reach the device only 2 seconds
					// later, read from pendingFileDownload.
					prepareFileDownload();
				}

				{
					pendingFileDownload = new PendingCommand();
					pendingFileDownload.fileName = fileName;
					pendingFileDownload.address = address;
					pendingFileDownload.payload = payload;
					pendingFileDownload.offset = offset;
					pendingFileDownload.length = length;
					pendingFileDownload.activityRecord = activityRecord;

					mainHandler2.postDelayed(new Runnable() {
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
	 * Does nothing if the BLE control or the pending command is gone by the time the delayed call
	 * runs.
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
	 * Skipped entirely while a download is in progress. bleControl is used without a null check,
	 * so callers must have checked it.
	 */
	private void sendPhoneSettings() {
		LogUtil.logInfo(TAG13, "downloadPhoneSetting() entered.");
		if (!isDownloading()) {
			LogUtil.logInfo(TAG13, "downloadPhoneSetting() setPeripheralWeatherInfo.");
			setPeripheralWeatherInfo(DeviceState.getInstance().weatherDataList);

			setPeripheralUserReminderInfo();

			bleControl.cwsEnableStreamingMode(true);

			setOclockAlarm();

			setDeviceCfgCtx(false);

			updateLanguageType(
					DeviceState.getInstance().getSharedHelper().deviceSettings.languageType);

			updateUserProfile();

			setPillReminderInfo();
		}
	}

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
						LogUtil.logInfo(TAG13, "on almanac DownloadSucceeded");
						LogUtil.logInfo(TAG13, "on almanac DownloadSucceeded: "
								+ DateUtils.getNowSeconds());
						if (null != c)
							c.onSucceeded();
						setSyncTimestamp(
								DateUtils.getNowSeconds());
						mainHandler2.sendEmptyMessage(1017);
						ClingBleService.almanacDownloading = false;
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
						ClingBleService.almanacDownloading = false;
						ClingBleService.fileDownloading = false;
					}

					@Override
					public void onDone() {
						ClingBleService.almanacDownloading = false;
						ClingBleService.fileDownloading = false;
					}

					@Override
					public void onStopped() {
						ClingBleService.almanacDownloading = false;
						ClingBleService.fileDownloading = false;
					}

				});
		return ret;
	}

	private void commitActivities() {
		// The low power connection is requested on every call, even when a commit is already
		// running.
		requestLowPowerConnection(1L);

		if(!activityCommitting)
		{
				LogUtil.logInfo(TAG13, "_commit_activities entered");
				activityCommitting = true;
				lastActionTime = DateUtils.getNowSeconds();

				DeviceState.getInstance().resultCode = 100;

				scheduleCommitRetry(3);

				// The flag is cleared before the work, so one load request triggers at most one
				// sleep calculation and status refresh.
				if (loadRequested) {
					loadRequested = false;

						updatePaceStride();

						// Sleep states are written to the database before the sports bubble is
						// updated from it.
						calculateSleep();
						LogUtil.logInfo(TAG13, "update sports bubble & day total now");
						DisplayUtils.updateSportsBubble();

						requestDeviceStatus();
						sendTimeSync();

						LogUtil.logInfo(TAG13,
								"uploading day total & min data & bubble committed");
				}

				sendMessage(1008);
			}
	}
}
