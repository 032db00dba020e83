/*
 * Exposes the functions of the native ClingSDK library to Java through one shared instance. The
 * static block loads the library as soon as the class is initialized, which getInstance triggers,
 * so the library is in place before any native method can be called on the returned object. Every
 * public method except getInstance is declared native, with its body in that library. Several come
 * in pairs where an update method takes a model object and a matching send method takes nothing,
 * so whatever the send method transmits is not passed from Java.
 */
package com.tortavia.clingsdk.bleservice;

import app.util.LogUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRI_REQPARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;

public final class ClingBleControl {
    /**
     * Instance field rather than static, but since only one instance exists it is computed once.
     */
    private final String TAG = ClingBleControl.class.getSimpleName();


    /**
     * Private so that the holder below creates the only instance; it also turns on logging for
     * this class's tag.
     */
    private ClingBleControl() {
        LogUtil.enableTag(TAG);
        LogUtil.logInfo(TAG, "ClingBleControl() entered");
    }

    // Use singleton inner holder class to imply the encapsulation of static *_instance object.
    private static abstract class InstanceHolder {
        /**
         * Built when InstanceHolder is first touched, which happens on the first getInstance call;
         * JVM class initialization makes this creation happen once even with concurrent callers.
         */
        private static ClingBleControl INSTANCE = new ClingBleControl();
    }

    public static ClingBleControl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static {
        // Throws UnsatisfiedLinkError during class initialization if the library cannot be found,
        // and then no native method here can be used.
        System.loadLibrary("ClingSDK");
    }


	public native void cwsInit();

	public native void cwsPeripheralConnect();

	public native void cwsLoadDeviceInfo();

	public native void cwsSetupDevice();

	public native int cwsStartBindingWithUserId(int userId);

	public native int cwsStartBinding(PERIPHERAL_STREAMING_DATA protoData);

	public native int cwsFinishBinding(String authCode);

	/**
	 * The byte array and its length are passed separately; nothing on the Java side checks nMsgLen
	 * against bMsg.length.
	 */
	public native void cwsQueuePacket(byte[] bMsg, int nMsgLen);

	public native void cwsSendCommand(int cmdId, byte[] data, int len);

	public native void cwsSendFinanceCommand(byte[] data, int len);

	public native void cwsSendEmptyCmd(int cmdId, boolean dataType);

	public native void cwsReloadData();

	public native int cwsUnbindPeripheral();

	/**
	 * Returns a long, while the binding call takes the user id as an int.
	 */
	public native long cwsGetBondAccountUserID();

	public native void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT context);

	public native void cwsGetDailyActivityInfo(PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT context);

	public native int cwsGgetRegisterationState();

	public native int cwsGetBindingState();

	public native void cwsPeripheralDisconnect();

	public native void cwsFormatDisk();

	public native void cwsEnableLog(int iLogLevel);

	public native void cwsDeinit();

	public native void cwsSendPillReminder();

	public native void cwsSendUserReminder();

	public native void cwsSendNewUserReminder();

	public native void cwsClearPillReminders();

	public native void cwsClearUserReminders();

	public native void cwsClearNewUserReminders();

	public native void cwsSendLocationData();

	public native void cwsSendAirData();

	public native void cwsSendWeather();

	public native void cwsSetPillReminder(PERIPHERAL_PILL_REMINDER_CONTEXT context, int iIndex, boolean bEnable);

	public native void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int iIndex, boolean bEnable);

	public native void cwsSetNewUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int iIndex, boolean bEnable);

	public native void cwsUpdateVibraData(PERIPHERAL_GOGPS_VIBRATION vibraData);

	/**
	 * Takes the RRI configuration object; the matching cwsSendRRIConfig has no parameters, so Java
	 * passes nothing when sending and cannot say which configuration is sent.
	 */
	public native void cwsUpdateRRIConfig(PERIPHERAL_GOGPS_RRIDATACONFIG RRIConfig);

	public native void cwsSendRRIConfig();

	public native void cwsUpdateAccDataConfig(PERIPHERAL_GOGPS_ACCDATACONFIG accDataConfig);

	public native void cwsSendAccDataConfig();

	public native void cwsSendVibraData();

	public native void cwsSendStreamRRIConfig();

	public native void cwsSendGoGPSDownStreamData();

	public native void cwsUpdateArrowData(PERIPHERAL_GOGPS_ARROW arrowData);

	public native void cwsSendArrowData();

	public native void cwsUpdateStreamRRIConfig(PERIPHERAL_GOGPS_STREAMRRIDATACONFIG streamRRIConfig);

	public native void cwsUpdateAirData(PERIPHERAL_VOC_AIRINFO airInfo);

	public native void cwsUpdateLocationData(PERIPHERAL_VOC_LOCATIONINFO locationInfo);

	/**
	 * Unlike the other update methods this one takes an index, so a forecast is supplied one slot
	 * at a time.
	 */
	public native void cwsUpdateWeatherForecast(PERIPHERAL_WEATHER_DATA weatherData, int iIndex);

	public native void cwsSendWorkoutMsg(int iMsgType, int iValue);

	public native void cwsSendWorkoutGpsStatus(int iValue);

	public native void cwsSetGoGPSDownStreamData(PERIPHERAL_GOGPS_DOWNSTREAMDATA goGPSDownStreamData);

	public native int cwsUpdatePeripheralFirmware(byte[] fwBuffer, int fwLen) ;

	public native void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT configuration);

	public native void cwsSetSmartNotificationMode(boolean bEnable);

	/**
	 * hWMagic is an int here but a short in cwsSetANCSCapability, so a caller passing the same
	 * value to both must fit it in 16 bits.
	 */
	public native void cwsTrySmartNotification(boolean bIsCallingOrSMS, int iEventNumber, int hWMagic, int id);

	public native void cwsTrySmartNotificationWithContent(boolean bIsCallingOrSMS, int iEventNumber, int hWMagic, int id, String sender, String content);

	public native void cwsSetStreamingMode(boolean bStartStreaming);

	public native void cwsUpdatePhoneCallerInfo(String phoneNumber, String name);

	public native void cwsUpdateSmsInfo(String sender, String content);

	public native void cwsEnableStreamingMode(boolean bWithStreaming);

	public native void cwsSetUserProfileDirectly();

	public native void cwsSetLanguageTypeDirectly();

	public native void cwsSendSimulation(int iSimulationType);

	public native void cwsFormatMinuteData(byte[] pData);

	public native void cwsSetFirmwareUpgradeState(int iState);

	public native int cwsGetFirmwareUpgradeState();

	/**
	 * The only native method here without the cws prefix; it takes the auth token and URL as
	 * Strings and a key as a byte array with no separate length.
	 */
	public native int  updateFileDownloadParams(String stCwsAuthTokenCode, String stUrlPath, byte[] fileDownloadKey, int nOTAFlag,  int hWMagic);

	public native String cwsGetAuthTokenCodeKey();

	public native void cwsSendGpsDataInfo(long nlCollectTimestamp, double fLatitude, double fLongitude, double fAltitude);

	public native void cwsUpdateUserProfile(int nHeight, int nWeight, int nAge);

	public native void cwsSetLanguageType(int iLanguageType);

	public native void cwsUpdateUserProfileCfg(PERIPHERAL_USER_PROFILE profileData);

	public native void cwsSetGoGPSBloodPressureCalibration(int iHighPressure, int iLowPressure);

	public native void cwsSendGoGPSBloodPressureCalibration();

	public native void cwsReqStreamRRIParam();

	public native void cwsUpdateStreamRRIParam(PERIPHERAL_GOGPS_STREAMRRI_REQPARAM goGPSStreamRRIReqParam);

	public native void cwsSetGmtOffset(int nGmtOffset);

	public native void cwsSetMtuSize(int iMtuSize);

	public native void cwsSetDstOffset(int nDstoffset);

	/**
	 * All buffers are int arrays, including single values such as encodeStartWeekTimestamp, which
	 * lets the native code write results back through them; uidLength is the only plain int.
	 */
	public native void cwsSleepAlg(int [] runningDataBuffer, int [] stepDataBuffer , int [] encodeStartWeekTimestamp, int [] bleSdkRevision,
									 boolean isNeedUpload, int [] outputBuffer, int uidLength);

	public native String cwsGetProtocolName(int iCmdType);

	public native String cwsGetSystemCmdName(int cmdId);


	public native void cwsSetANCSCapability(boolean bIsNotificationOnly, short hWMagic);

	public native int cwsSetFirmwareParams(byte[] fwUpdateAuth, int fwUpdateAuthLen);

	public native void cwsActivityUpdateSemaphorePost();
}
