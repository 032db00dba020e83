/*
 * Holds app-wide session, device and settings state in one lazily created instance reached through
 * getInstance. resetState swaps in a new instance and carries over only keepAlive, so any
 * reference kept to the old instance goes stale. A few fields are static: the session notice, the
 * device list, the connection state and the shared profile. These outlive resetState. Most getters
 * create an empty object on first use instead of returning null.
 */
package app.util;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACCDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ARROW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRI_REQPARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_VIBRATION;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_AIRINFO;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_VOC_LOCATIONINFO;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;

import app.model2.AccountInfo;
import app.model2.CallNotice;
import app.model2.DayGoals;
import app.model2.HealthRecord;
import app.model2.UpdateInfo;
import app.model2.UserProfile;

public class DeviceState {
    private static String TAG = "DeviceState";

    /**
     * Static, so every instance shares it; getSharedHelper and setSharedHelper use it, and
     * resetSession nulls it.
     */
    private static UserProfile sharedHelper;

    /**
     * Public and static, so setCurrentSession writes this shared field rather than state held per
     * instance.
     */
    public static CallNotice currentSession;

    public static ArrayList deviceList;

    /**
     * Static, so the connection state survives resetState.
     */
    private static int connectionState;

    public PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo;

    public int resultCode;

    public int sequenceNumber;

    private UserProfile helper;

    public String version;
    public String firmwareVersion;
    public String hardwareVersion;
    public String serialNumber;
    public String modelName;
    public String requestToken;

    public boolean alarmSet;

    public String userName;

    public HealthRecord dailyStats;
    public HealthRecord weeklyStats;

    public int retries;

    public DayGoals currentGoal;

    public int pageIndex = 0;

    private static final int SLOT_COUNT = 6;
    /**
     * The constructor fills this with fresh Slot objects, so no entry is null right after
     * creation.
     */
    public Slot[] slots = new Slot[SLOT_COUNT];

    public boolean enabled = false;

    public String[] names = null;

    public String pendingId = null;

    public DayGoals pendingGoal = new DayGoals();

    public boolean autoSync = false;
    public boolean sensorReady = false;
    public boolean wristOn = false;
    public boolean boardConfigured = false;
    public boolean charging = false;

    public float airDensity = 1.204F;

    public long timestamp = 0;

    public ClingNetWorkService networkService;
    public ClingCommunicatorService communicatorService;
    public DisplayMetrics displayMetrics;
    public String description;

    public ArrayList scanResults;

    public PERIPHERAL_GOGPS_ARROW         arrowInfo;
    public PERIPHERAL_GOGPS_RRIDATACONFIG rriDataConfig;
    public PERIPHERAL_GOGPS_STREAMRRIDATACONFIG   streamRriConfig;
    public PERIPHERAL_GOGPS_STREAMRRI_REQPARAM    streamRriRequest;
    public PERIPHERAL_GOGPS_VIBRATION     vibrationInfo;
    public PERIPHERAL_GOGPS_ACCDATACONFIG accDataConfig;
    public PERIPHERAL_VOC_AIRINFO         vocAirInfo;
    public PERIPHERAL_VOC_LOCATIONINFO    vocLocationInfo;

    public boolean debugMode = false;
    public boolean locked = false;

    public UpdateInfo updateInfo;

    private ArrayList listCache;                // used as a tmp list object that can be shared everywhere

    public boolean notifyEnabled = false;
    public boolean busy = false;
    public boolean reconnectAllowed = true;
    public boolean syncing = false;
    public boolean uploading = false;
    public boolean downloading = false;
    public boolean firstRun = true;

    public AccountInfo profile = null;

    public long lastSyncTime = 0;

    /**
     * Read by nothing: queryAverageGap measures the first gap from launchTime, set by the main screen.
     */
    public long baseTime = 0;

    /**
     * Set when the instance is built, so resetState gives it a new value.
     */
    public long creationTime = DateUtils.getNowSeconds();                // in seconds instead of milliseconds

    public boolean keepAlive = false;

    public int progress = 0;

    public Bitmap avatarBitmap;
    public Bitmap thumbnailBitmap;

    public boolean initialized;

    // objects dropped on logout
    public Object userInfo;
    public Object userProfile;
    public Object familyInfo;
    public Object sessionInfo;
    public Object session;
    public Object currentDevice;
    public Object connectedDeviceInfo;
    public Object autoSignInAccount;

    public String heartMac;
    public String macAddress;
    public String userPhone;
    public String statusText;
    public boolean authenticated = false;
    public boolean lastServerDomainUsed = false;
    public boolean useAndroidGeocoder = false;
    public boolean weatherRequesting = false;
    public boolean weatherDisabled = false;
    public boolean googleMapSelected = false;
    public boolean googleMapBlocked = false;
    public boolean locationSharing = false;
    public boolean bleServiceStarted = false;
    public boolean trailSyncPending = false;
    public boolean measureWriteDelay = false;
    public boolean hasData = false;
    public int mode;
    public int unitType;
    public int timeFormatType;
    /**
     * queryAverageGap measures the first disconnect gap from this time, so a later launchTime
     * makes that gap smaller.
     */
    public long launchTime;
    public long recordCreationTime;
    public float minuteSyncProgress;

    /**
     * Drops the signed-in user's session: tokens, account and profiles.
     */
    public void resetSession() {
        // Device fields such as macAddress, the connection state and keepAlive are left as they
        // are.
        userName = null;
        requestToken = null;
        serialNumber = null;
        // getProfile creates the AccountInfo if needed, so the object is kept and only its
        // contents are cleared.
        getProfile().clear();
        helper = null;
        sharedHelper = null;
        dailyStats = null;
        weeklyStats = null;
    }

    /**
     * An inner class that is not static, so each Slot is tied to the DeviceState that built it; it
     * starts with -1 values and a null label.
     */
    public class Slot {
        public int minValue = -1;
        public int maxValue = -1;
        public String label = null;
        public int state = -1;
    }

    public static DeviceState getInstance() {
        return StateHolder.getInstance();
    }

    public void resetState() {
        StateHolder.recreate();
    }

    private abstract static class StateHolder {
        public static DeviceState instance;     // lazy creation

        public static DeviceState getInstance() {
            if(instance == null) {
                instance = new DeviceState();
            }
            return instance;
        }

        /**
         * Keeps keepAlive from the old instance, or false when no instance exists yet; every other
         * field starts over.
         */
        public static void recreate() {
            boolean thii = instance != null ? instance.keepAlive : false;

            instance = new DeviceState();

            // keepAlive 状态保留
            instance.keepAlive = thii;
        }
    }

    /**
     * Private, so instances come only from StateHolder; the constructor marks the instance
     * initialized and fills every slot.
     */
    private DeviceState() {
        LogUtil.enableTag(TAG);

        initialized = true;

        for(int i = 0; i < SLOT_COUNT; i++) {
            slots[i] = new Slot();
        }
    }

    public void setCurrentSession(CallNotice currentSession) {
        this.currentSession = currentSession;
    }

    public CallNotice getCurrentSession() {
        return currentSession;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Creates an empty AccountInfo on first use; resetSession clears its contents but keeps the
     * object.
     */
    public AccountInfo getProfile() {
        if(profile == null) {
            profile = new AccountInfo();
        }
        return profile;
    }

    public ArrayList getListCache() {
        if(listCache == null) {
            listCache = new ArrayList();
        }
        return listCache;
    }

    public PERIPHERAL_DEVICE_INFO_CONTEXT getDeviceInfo() {
        if(deviceInfo == null) {
            deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        }
        return deviceInfo;
    }

    /**
     * The next getDeviceInfo call creates a fresh empty object.
     */
    public void clearDeviceInfo() {
        this.deviceInfo = null;
    }

    public ArrayList getDeviceList() {
        return deviceList;
    }

    /**
     * deviceList is static, so the list set here survives resetState.
     */
    public void setDeviceList(ArrayList deviceList) {
        this.deviceList = deviceList;
    }

    /**
     * Read from shared preferences on each call rather than stored here.
     */
    public int getUserId() {
        return ClingSharedPreferenceUtil.getInstance().getCurrentUserId();
    }

    /**
     * Unlike getSharedHelper, this profile belongs to the instance, so resetState drops it.
     */
    public UserProfile getHelper() {
        if(helper == null) {
            helper = new UserProfile();
        }
        return helper;
    }

    public void setHelper(UserProfile helper) {
        this.helper = helper;
    }

    public HealthRecord getWeeklyStats() {
        // A stored record whose beginTime is before today's start is replaced with a new one, so
        // weekly stats also restart once a day passes.
        if(weeklyStats == null || weeklyStats.beginTime < DateUtils.getTodayBeginSeconds()) {
            weeklyStats = new HealthRecord();
        }
        return weeklyStats;
    }

    public HealthRecord getDailyStats() {
        if(dailyStats == null || dailyStats.beginTime < DateUtils.getTodayBeginSeconds()) {      // 保存的记录是昨天的记录
            dailyStats = new HealthRecord();
        }
        return dailyStats;
    }

    /**
     * No date check is made here; a stale record set this way is replaced on the next
     * getDailyStats call.
     */
    public void setDailyStats(HealthRecord dailyStats) {
        this.dailyStats = dailyStats;
    }

    public UserProfile getSharedHelper() {
        if (sharedHelper == null) {
            sharedHelper = new UserProfile();
        }

        return sharedHelper;
    }

    /**
     * Writes the static field, so the profile is shared by all instances and survives resetState.
     */
    public void setSharedHelper(UserProfile helper) {
        this.sharedHelper = helper;
    }

}
