/*
 * Stand-in for the missing native library libClingSDK, not that library: a Robolectric shadow of the
 * native cws* methods of ClingBleControl (registered in robolectric.properties; Robolectric turns the
 * class's System.loadLibrary("ClingSDK") into a no-op once the class is shadowed).
 * Like the native side it turns the app's calls into packets that the app writes to the band
 * (jresSendPacket), reads the band's notifications (cwsQueuePacket) and calls the service's jres*
 * methods back by name, as JNI does. Its answers are what the band (VirtualBand) reported, what the
 * app set, and the clock. The service is handed in with attach(), as the native side holds it.
 */
package com.tortavia.stub.band;

import android.os.Handler;
import android.os.Looper;

import com.tortavia.clingsdk.bleservice.ClingBleControl;
import com.tortavia.clingsdk.devicemodel.CLING_BLE_COMMAND_TYPE;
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ClingBleControl.class)
public class ShadowClingBleControl {
    private static final byte[] TX0_TAG = {(byte) 0xFF, (byte) 0xE5};
    private static final int FW_CHUNK = 57;

    private static Object host;
    private static boolean linked;
    private static final ArrayDeque<byte[]> out = new ArrayDeque<>();
    private static BandLink.Reader reader = new BandLink.Reader();
    private static Map<String, String> info = new HashMap<>();
    private static Map<String, String> dayInfo = new HashMap<>();
    private static int bindingState = 5;
    /** The native registration step (2-15 while binding runs, as the app's progress reads it). */
    private static int registration;
    private static long bondUserId = -1;
    private static int syncTotal;
    private static int syncCount;
    private static int upgradeState;
    private static byte[] firmware;
    private static int gmtOffset;
    private static int dstOffset;
    private static int languageType;
    private static final Map<String, String> pending = new TreeMap<>();

    /** Gives the native side the service whose jres* methods it calls, as the real library holds it. */
    public static void attach(Object service) {
        host = service;
    }

    @Resetter
    public static void reset() {
        host = null;
        linked = false;
        out.clear();
        reader = new BandLink.Reader();
        info = new HashMap<>();
        dayInfo = new HashMap<>();
        bindingState = 5;
        registration = 0;
        bondUserId = -1;
        upgradeState = 0;
        firmware = null;
        pending.clear();
    }

    // ---- the link to the band

    private static void send(String message) {
        if (!linked) {
            return;
        }
        for (byte[] p : BandLink.frame(message)) {
            byte[] packet = new byte[TX0_TAG.length + p.length];
            System.arraycopy(TX0_TAG, 0, packet, 0, TX0_TAG.length);
            System.arraycopy(p, 0, packet, TX0_TAG.length, p.length);
            out.add(packet);
        }
        pump();
    }

    /** One packet at a time: the next goes once the service confirms the last one was written. */
    private static void pump() {
        while (!out.isEmpty() && host != null) {
            if (!Boolean.TRUE.equals(call("jresPacketSentConfirmed"))) {
                new Handler(Looper.getMainLooper()).post(ShadowClingBleControl::pump);
                return;
            }
            byte[] p = out.poll();
            call("jresSendPacket", p, p.length);
        }
    }

    private static Object call(String name, Object... args) {
        if (host == null) {
            return null;
        }
        for (Method m : host.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(host, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalStateException("the service has no " + name + "/" + args.length);
    }

    private static Object newParam(String method, int index) {
        for (Method m : host.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                try {
                    return m.getParameterTypes()[index].getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("the service has no " + method);
    }

    /** Copies values into the public fields of a device struct that carry their names. */
    static void fill(Object struct, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            try {
                Field f = struct.getClass().getField(e.getKey());
                Class<?> t = f.getType();
                String v = e.getValue();
                if (t == int.class) {
                    f.setInt(struct, (int) Double.parseDouble(v));
                } else if (t == long.class) {
                    f.setLong(struct, (long) Double.parseDouble(v));
                } else if (t == double.class) {
                    f.setDouble(struct, Double.parseDouble(v));
                } else if (t == boolean.class) {
                    f.setBoolean(struct, Boolean.parseBoolean(v));
                } else if (t == String.class) {
                    f.set(struct, v);
                } else if (t == byte[].class) {
                    byte[] b = new byte[v.length() / 2];
                    for (int i = 0; i < b.length; i++) {
                        b[i] = (byte) Integer.parseInt(v.substring(2 * i, 2 * i + 2), 16);
                    }
                    f.set(struct, b);
                }
            } catch (NoSuchFieldException ignored) {
                // a value this struct does not carry
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private static int intOf(Map<String, String> f, String key, int otherwise) {
        String v = f.get(key);
        return v == null ? otherwise : Integer.parseInt(v);
    }

    /** What the band answered, turned into the service's callbacks. */
    private static void onBandMessage(String m) {
        Map<String, String> f = BandLink.fields(m);
        switch (BandLink.op(m)) {
            case "INFO":
                boolean first = info.isEmpty();
                info = f;
                bindingState = intOf(f, "bindingState", bindingState);
                bondUserId = intOf(f, "bondUserID", (int) bondUserId);
                call("jresDeviceInfoAvailable");
                if (first) {
                    call("jresBindingStateChanged");
                }
                break;
            case "BINDING":
                bindingState = 4;
                registration = 8;
                call("jresBindingStateChanged");
                Object data = newParam("jresSendBindingInfo", 0);
                fill(data, f);
                fill(data, java.util.Collections.singletonMap("version", info.get("softwareVersion")));
                call("jresSendBindingInfo", data);
                break;
            case "BOUND":
                bindingState = 3;
                registration = 15;
                bondUserId = intOf(f, "bondUserID", -1);
                info.put("bondUserID", String.valueOf(bondUserId));
                call("jresBindingCompleted");
                break;
            case "BINDFAIL":
                bindingState = 5;
                registration = 0;
                call("jresBindingStateChanged");
                break;
            case "UNBOUND":
                bindingState = 5;
                registration = 0;
                bondUserId = -1;
                info.put("bondUserID", "-1");
                call("jresDeregisterDone", true);
                break;
            case "SYNC":
                syncTotal = intOf(f, "total", 0);
                syncCount = 0;
                break;
            case "MIN":
                PERIPHERAL_STREAMING_DATA psd = new PERIPHERAL_STREAMING_DATA();
                fill(psd, f);
                call("jresActivityUpdated", psd, false, psd.entries);
                if (++syncCount < syncTotal) {
                    call("jresStreamingProgressUpdated", syncCount, syncTotal);
                }
                break;
            case "DAY":
                dayInfo = f;
                Object total = newParam("jresActivityDailyUpdated", 0);
                fill(total, f);
                fill(total, Map.of("calories", String.valueOf(intOf(f, "caloriesActive", 0) + intOf(f, "caloriesIdle", 0)),
                        "sleepSeconds", String.valueOf(intOf(f, "sleepLightSeconds", 0) + intOf(f, "sleepSoundSeconds", 0)),
                        "skinTemperature", String.valueOf(intOf(f, "skinTempeature", 0) / 10.0)));
                call("jresActivityDailyUpdated", total);
                call("jresDailyActivityInfoAvailable");
                break;
            case "END":
                call("jresStreamingProgressUpdated", syncTotal, syncTotal);
                call("jresCommitActivities");
                break;
            case "FWACK":
                int n = intOf(f, "n", 0);
                if (n == 0) {
                    upgradeState = 3;
                    for (int at = 0; at < firmware.length; at += FW_CHUNK) {
                        byte[] chunk = java.util.Arrays.copyOfRange(firmware, at, Math.min(firmware.length, at + FW_CHUNK));
                        send(BandLink.message("FWD", "b", Base64.getEncoder().encodeToString(chunk)));
                    }
                    upgradeState = 4;
                } else {
                    call("jresFirmwareUpdateProgress", (double) n / firmware.length);
                    if (n == firmware.length) {
                        upgradeState = 5;
                        CRC32 crc = new CRC32();
                        crc.update(firmware);
                        send(BandLink.message("FWEND", "size", firmware.length, "crc", crc.getValue()));
                    }
                }
                break;
            case "FWOK":
                for (upgradeState = 6; upgradeState < 9; upgradeState++) {
                    call("jresFirmwareUpdateProgress", 1.0);
                }
                info.put("softwareVersion", f.get("softwareVersion"));
                firmware = null;
                call("jresFirmwareUpdateCompleted");
                break;
            case "FWBAD":
                upgradeState = 0;
                firmware = null;
                call("jresFirmwareUpdateFailed", 5);
                break;
            case "FILEOK":
                call("jresFileDownloadProgress", 1.0);
                call("jresFileDownloadCompleted");
                break;
            default:
                // ACK of a setting, NAK of an unknown command: nothing to report
        }
    }

    private static void set(String kind, Object... keyValues) {
        Object[] kv = new Object[keyValues.length + 2];
        kv[0] = "kind";
        kv[1] = kind;
        System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
        send(BandLink.message("SET", kv));
    }

    private static void set(String kind, Object struct) {
        send("SET kind=" + kind + ";" + BandLink.fieldsOf(struct));
    }

    /** Keeps a slot the app set until its send call pushes the whole list. */
    private static void slot(String list, int index, boolean enable, Object struct) {
        pending.put(list + index, "on=" + enable + ";" + BandLink.fieldsOf(struct));
    }

    private static void flush(String list) {
        for (Map.Entry<String, String> e : pending.entrySet()) {
            if (e.getKey().startsWith(list) && Character.isDigit(e.getKey().charAt(list.length()))) {
                send("SET kind=" + e.getKey() + ";" + e.getValue());
            }
        }
    }

    /** A reminder list sent replaces the band's: a clear, then the slots set since the last send, which the next send starts without. */
    private static void replace(String list) {
        set(list, "clear", true);
        flush(list);
        dropSlots(list);
    }

    /** Forgets the list's pending slots (list0, list1, ...). */
    private static void dropSlots(String list) {
        pending.keySet().removeIf(k -> k.startsWith(list) && Character.isDigit(k.charAt(list.length())));
    }

    private static void clear(String list) {
        dropSlots(list);
        set(list, "clear", true);
    }

    // ---- connection and identity

    @Implementation
    protected void cwsInit() {
        reader = new BandLink.Reader();
        call("jresInit");
    }

    @Implementation
    protected void cwsDeinit() {
        linked = false;
        out.clear();
    }

    @Implementation
    protected void cwsEnableLog(int level) {
    }

    @Implementation
    protected void cwsPeripheralConnect() {
        linked = true;
        info = new HashMap<>();
        send(BandLink.message("HELLO", "time", System.currentTimeMillis() / 1000, "gmt", gmtOffset, "dst", dstOffset));
    }

    @Implementation
    protected void cwsPeripheralDisconnect() {
        linked = false;
        out.clear();
    }

    @Implementation
    protected void cwsLoadDeviceInfo() {
        send("INFO?");
    }

    @Implementation
    protected void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT context) {
        fill(context, info);
    }

    @Implementation
    protected void cwsGetDailyActivityInfo(PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT context) {
        fill(context, dayInfo);
    }

    @Implementation
    protected void cwsQueuePacket(byte[] msg, int len) {
        String m = reader.push(java.util.Arrays.copyOf(msg, len), 2);
        if (m != null) {
            onBandMessage(m);
        }
    }

    /** Packets are always BandLink's 20 bytes. */
    @Implementation
    protected void cwsSetMtuSize(int size) {
    }

    @Implementation
    protected void cwsSetGmtOffset(int offset) {
        gmtOffset = offset;
        set("time", "gmt", gmtOffset, "dst", dstOffset);
    }

    @Implementation
    protected void cwsSetDstOffset(int offset) {
        dstOffset = offset;
    }

    @Implementation
    protected String cwsGetProtocolName(int type) {
        return "BandLink";
    }

    @Implementation
    protected String cwsGetSystemCmdName(int cmdId) {
        for (Field f : CLING_BLE_COMMAND_TYPE.class.getFields()) {
            try {
                if (f.getType() == int.class && f.getInt(null) == cmdId) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "CMD_" + cmdId;
    }

    // ---- binding

    @Implementation
    protected int cwsGetBindingState() {
        return bindingState;
    }

    @Implementation
    protected int cwsGgetRegisterationState() {
        return registration;
    }

    @Implementation
    protected long cwsGetBondAccountUserID() {
        return bondUserId;
    }

    @Implementation
    protected String cwsGetAuthTokenCodeKey() {
        String id = info.get("clingId");
        return id == null ? null : VirtualBand.codeKey(id);
    }

    @Implementation
    protected int cwsStartBindingWithUserId(int userId) {
        if (!linked) {
            return 1;
        }
        send(BandLink.message("BIND", "uid", userId));
        registration = 6;
        return 0;
    }

    @Implementation
    protected int cwsStartBinding(PERIPHERAL_STREAMING_DATA protoData) {
        return cwsStartBindingWithUserId(-1);
    }

    @Implementation
    protected int cwsFinishBinding(String authCode) {
        if (!linked || bindingState != 4 || authCode == null) {
            return 1;
        }
        send(BandLink.message("AUTH", "code", authCode));
        registration = 11;
        return 0;
    }

    @Implementation
    protected int cwsUnbindPeripheral() {
        if (!linked) {
            return 0;
        }
        send("UNBIND");
        return 1;
    }

    // ---- minute data

    @Implementation
    protected void cwsReloadData() {
        send("SYNC");
    }

    /** The records are handed over one by one as they come, so no one waits on this. */
    @Implementation
    protected void cwsActivityUpdateSemaphorePost() {
    }

    @Implementation
    protected void cwsFormatDisk() {
        send("FORMAT");
    }

    /** A live minute frame (first byte 0x08 or 0x09): epoch, steps and pulse, little-endian. */
    @Implementation
    protected void cwsFormatMinuteData(byte[] data) {
        if (data == null || data.length < 8) {
            return;
        }
        PERIPHERAL_STREAMING_DATA psd = new PERIPHERAL_STREAMING_DATA();
        psd.epoch = (data[1] & 0xFFL) | (data[2] & 0xFFL) << 8 | (data[3] & 0xFFL) << 16 | (data[4] & 0xFFL) << 24;
        psd.walking = (data[5] & 0xFF) | (data[6] & 0xFF) << 8;
        psd.heartRate = data[7] & 0xFF;
        call("jresActivityUpdated", psd, true, 1);
    }

    @Implementation
    protected void cwsSetStreamingMode(boolean start) {
        set("streaming", "on", start);
    }

    @Implementation
    protected void cwsEnableStreamingMode(boolean withStreaming) {
        set("streaming", "on", withStreaming);
    }

    /**
     * Sleep staging over a run of minutes: a minute lies in sleep when it is part of at least 20 still
     * minutes (no steps, low activity); inside sleep, a pulse under the run's mean is deep (3), else
     * light (2); awake minutes are 1, or 0 when steps were taken.
     */
    @Implementation
    protected void cwsSleepAlg(int[] activeLevel, int[] walkSteps, int[] actType, int[] heartRate, boolean withMct,
                               int[] results, int len) {
        int i = 0;
        while (i < len) {
            int j = i;
            while (j < len && walkSteps[j] == 0 && activeLevel[j] < 20) {
                j++;
            }
            if (j - i >= 20) {
                long sum = 0;
                int counted = 0;
                for (int k = i; k < j; k++) {
                    if (heartRate[k] > 0) {
                        sum += heartRate[k];
                        counted++;
                    }
                }
                double mean = counted == 0 ? 0 : (double) sum / counted;
                for (int k = i; k < j; k++) {
                    results[k] = heartRate[k] > 0 && heartRate[k] < mean ? 3 : 2;
                }
            } else {
                for (int k = i; k < j; k++) {
                    results[k] = 1;
                }
            }
            if (j < len) {
                results[j] = walkSteps[j] > 0 ? 0 : 1;
                j++;
            }
            i = j;
        }
    }

    // ---- commands, settings and reminders

    @Implementation
    protected void cwsSendCommand(int cmdId, byte[] data, int len) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; data != null && i < len; i++) {
            hex.append(String.format("%02x", data[i]));
        }
        set("cmd" + cmdId, "data", hex);
    }

    @Implementation
    protected void cwsSendFinanceCommand(byte[] data, int len) {
        cwsSendCommand(CLING_BLE_COMMAND_TYPE.CPAPI_COMMAND_FINANCE_DATA, data, len);
    }

    @Implementation
    protected void cwsSendEmptyCmd(int cmdId, boolean dataType) {
        set("cmd" + cmdId, "type", dataType);
    }

    @Implementation
    protected void cwsSetupDevice() {
        set("setup", "time", System.currentTimeMillis() / 1000, "gmt", gmtOffset, "dst", dstOffset, "language", languageType);
    }

    @Implementation
    protected void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT configuration) {
        set("config", configuration);
    }

    @Implementation
    protected void cwsSetPillReminder(PERIPHERAL_PILL_REMINDER_CONTEXT context, int index, boolean enable) {
        slot("pill", index, enable, context);
    }

    @Implementation
    protected void cwsSendPillReminder() {
        replace("pill");
    }

    @Implementation
    protected void cwsClearPillReminders() {
        clear("pill");
    }

    @Implementation
    protected void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int index, boolean enable) {
        slot("reminder", index, enable, context);
    }

    @Implementation
    protected void cwsSendUserReminder() {
        replace("reminder");
    }

    @Implementation
    protected void cwsClearUserReminders() {
        clear("reminder");
    }

    @Implementation
    protected void cwsSetNewUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT context, int index, boolean enable) {
        slot("newreminder", index, enable, context);
    }

    @Implementation
    protected void cwsSendNewUserReminder() {
        replace("newreminder");
    }

    @Implementation
    protected void cwsClearNewUserReminders() {
        clear("newreminder");
    }

    @Implementation
    protected void cwsUpdateWeatherForecast(PERIPHERAL_WEATHER_DATA weatherData, int index) {
        slot("weather", index, true, weatherData);
    }

    @Implementation
    protected void cwsSendWeather() {
        flush("weather");
    }

    @Implementation
    protected void cwsUpdateAirData(PERIPHERAL_VOC_AIRINFO airInfo) {
        slot("air", 0, true, airInfo);
    }

    @Implementation
    protected void cwsSendAirData() {
        flush("air");
    }

    @Implementation
    protected void cwsUpdateLocationData(PERIPHERAL_VOC_LOCATIONINFO locationInfo) {
        slot("location", 0, true, locationInfo);
    }

    @Implementation
    protected void cwsSendLocationData() {
        flush("location");
    }

    @Implementation
    protected void cwsSendGpsDataInfo(long collectTimestamp, double latitude, double longitude, double altitude) {
        set("gps", "time", collectTimestamp, "lat", latitude, "lng", longitude, "alt", altitude);
    }

    @Implementation
    protected void cwsUpdateVibraData(PERIPHERAL_GOGPS_VIBRATION vibraData) {
        slot("vibra", 0, true, vibraData);
    }

    @Implementation
    protected void cwsSendVibraData() {
        flush("vibra");
    }

    @Implementation
    protected void cwsUpdateRRIConfig(PERIPHERAL_GOGPS_RRIDATACONFIG config) {
        slot("rri", 0, true, config);
    }

    @Implementation
    protected void cwsSendRRIConfig() {
        flush("rri");
    }

    @Implementation
    protected void cwsUpdateAccDataConfig(PERIPHERAL_GOGPS_ACCDATACONFIG config) {
        slot("acc", 0, true, config);
    }

    @Implementation
    protected void cwsSendAccDataConfig() {
        flush("acc");
    }

    @Implementation
    protected void cwsUpdateStreamRRIConfig(PERIPHERAL_GOGPS_STREAMRRIDATACONFIG config) {
        slot("streamrri", 0, true, config);
    }

    @Implementation
    protected void cwsSendStreamRRIConfig() {
        flush("streamrri");
    }

    @Implementation
    protected void cwsReqStreamRRIParam() {
        set("streamrriparam", "request", true);
    }

    @Implementation
    protected void cwsUpdateStreamRRIParam(PERIPHERAL_GOGPS_STREAMRRI_REQPARAM param) {
        set("streamrriparam", param);
    }

    @Implementation
    protected void cwsUpdateArrowData(PERIPHERAL_GOGPS_ARROW arrowData) {
        slot("arrow", 0, true, arrowData);
    }

    @Implementation
    protected void cwsSendArrowData() {
        flush("arrow");
    }

    @Implementation
    protected void cwsSetGoGPSDownStreamData(PERIPHERAL_GOGPS_DOWNSTREAMDATA data) {
        slot("downstream", 0, true, data);
    }

    @Implementation
    protected void cwsSendGoGPSDownStreamData() {
        flush("downstream");
    }

    @Implementation
    protected void cwsSetGoGPSBloodPressureCalibration(int high, int low) {
        pending.put("bpcal0", "high=" + high + ";low=" + low);
    }

    @Implementation
    protected void cwsSendGoGPSBloodPressureCalibration() {
        flush("bpcal");
    }

    @Implementation
    protected void cwsSendWorkoutMsg(int msgType, int value) {
        set("workout", "type", msgType, "value", value);
    }

    @Implementation
    protected void cwsSendWorkoutGpsStatus(int value) {
        set("workoutgps", "value", value);
    }

    @Implementation
    protected void cwsUpdateUserProfile(int height, int weight, int age) {
        pending.put("profile0", "height=" + height + ";weight=" + weight + ";age=" + age);
    }

    @Implementation
    protected void cwsUpdateUserProfileCfg(PERIPHERAL_USER_PROFILE profileData) {
        slot("profile", 0, true, profileData);
    }

    @Implementation
    protected void cwsSetUserProfileDirectly() {
        flush("profile");
    }

    @Implementation
    protected void cwsSetLanguageType(int type) {
        languageType = type;
    }

    @Implementation
    protected void cwsSetLanguageTypeDirectly() {
        set("language", "type", languageType);
    }

    @Implementation
    protected void cwsSendSimulation(int type) {
        set("simulation", "type", type);
    }

    // ---- smart notifications

    @Implementation
    protected void cwsSetSmartNotificationMode(boolean enable) {
        set("notification", "on", enable);
    }

    @Implementation
    protected void cwsSetANCSCapability(boolean notificationOnly, short hwMagic) {
        set("ancs", "notificationOnly", notificationOnly, "magic", hwMagic);
    }

    @Implementation
    protected void cwsTrySmartNotification(boolean callOrSms, int eventNumber, int hwMagic, int id) {
        set("notice", "call", callOrSms, "event", eventNumber, "id", id);
    }

    @Implementation
    protected void cwsTrySmartNotificationWithContent(boolean callOrSms, int eventNumber, int hwMagic, int id,
                                                      String sender, String content) {
        set("notice", "call", callOrSms, "event", eventNumber, "id", id, "sender", clean(sender), "content", clean(content));
    }

    @Implementation
    protected void cwsUpdatePhoneCallerInfo(String phoneNumber, String name) {
        set("caller", "number", clean(phoneNumber), "name", clean(name));
    }

    @Implementation
    protected void cwsUpdateSmsInfo(String sender, String content) {
        set("sms", "sender", clean(sender), "content", clean(content));
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace(';', ',').replace('=', ':');
    }

    // ---- firmware and files

    @Implementation
    protected int cwsUpdatePeripheralFirmware(byte[] fwBuffer, int fwLen) {
        if (!linked) {
            return 1;
        }
        if (fwBuffer == null || fwBuffer.length == 0 || firmware != null) {
            return 3;
        }
        // fwLen: the length of the image in the buffer (a downloaded file's trailing CRC left out)
        firmware = java.util.Arrays.copyOf(fwBuffer, Math.min(fwLen, fwBuffer.length));
        upgradeState = 2;
        send(BandLink.message("FW", "size", firmware.length));
        return 0;
    }

    @Implementation
    protected void cwsSetFirmwareUpgradeState(int state) {
        upgradeState = state;
    }

    @Implementation
    protected int cwsGetFirmwareUpgradeState() {
        return upgradeState;
    }

    @Implementation
    protected int cwsSetFirmwareParams(byte[] fwUpdateAuth, int len) {
        return fwUpdateAuth == null || len <= 0 ? 1 : 0;
    }

    @Implementation
    protected int updateFileDownloadParams(String authTokenCode, String urlPath, byte[] fileDownloadKey, int otaFlag,
                                           int hwMagic) {
        if (!linked || urlPath == null) {
            return 1;
        }
        send(BandLink.message("FILE", "url", clean(urlPath), "ota", otaFlag));
        return 0;
    }
}
