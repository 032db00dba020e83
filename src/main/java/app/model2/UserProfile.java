/*
 * Builds a user's profile from a server response map: loadFromMap copies top-level keys into this
 * class and its MemberProfile base, clamping or defaulting several values, and hands nested maps
 * to the privacy, notification, device, app, health and pace config objects. The feature mask
 * lives in two fields: featureMaskDefault comes from the hib key, featureMask is copied from it,
 * and applyFeatureMask then clears the bits that featureAbilityMask derives from device checks.
 * toMap sends a subset of fields back for an edit request. Two static defaults, set in a static
 * block, seed each new AppConfig and SyncConfig.
 */
package app.model2;

import android.util.Log;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.ClingSharedPreferenceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Field initializers below create the nested config objects before any constructor body runs,
 * which loadFromMap relies on because it writes into privacy and appConfig without null checks.
 */
public class UserProfile extends MemberProfile implements Cloneable {

    private static final String TAG = "UserProfile";

    public int level;       // 会员等级, 对应 level2
    public int rank;       // "rank"
    public int points;     // "points",
    public int steps;      // "steps",
    /**
     * Compared against 0, 1 and 3 by the isRelation methods.
     */
    public int relationship;  // 关注的关系
    public int distance;     // "distance",
    // "check_param"
    public int checkParam;
    // "ismission"
    public int isMission = 0;

    /**
     * Stays -1 until loadFromMap reads isgroup.
     */
    public int isGroup = -1; // 是否是群
    public long syncTime = 0;
    public float lat;    //纬度
    public float lng;    //经度

    public String verify;

    /**
     * 年龄， 由 birthday 计算而得
     */
    public int age2 = -1;

    /**
     * 对应 id 字段
     */
    public int profileId;

    /**
     * 最后称重时间
     */
    public long lastWeighTime;

    /**
     * 首次称重时间
     */
    public long firstWeighTime;

    /**
     * 记步历史总数
     */
    public int totalSteps;

    /**
     * 记步历史距离
     */
    public int totalDistance;

    /**
     * 使用天数
     */
    public int useDays;

    /**
     * 用户注册时间
     */
    public long signupTime;

    /**
     * 隐私设置
     */
    public PrivacySettings privacy = new PrivacySettings();

    /**
     * 通知配置
     */
    public NotificationConfig devicePush = new NotificationConfig();

    /**
     * 设备配置
     */
    public DeviceConfig deviceCfg = new DeviceConfig();

    /**
     * 应用配置
     */
    public AppConfig appConfig = new AppConfig();

    /**
     * 步数汇总
     */
    public StepSummary stepSummary = null;

    /**
     * 健康评分
     */
    public HealthScores healthScores = new HealthScores();

    public int articleCount;
    public int followCount;
    public int fanCount;
    public int enableFollow;
    public int bothFollow;
    public int friendPrivacy;
    public int myPrivacy;
    public int follow;
    /**
     * pace_cfg 配置
     **/
    public PaceConfig paceConfig;
    public int checkMission = 1;
    // 功能掩码
    public long featureMask = 16383L;

    // 服务器下发的默认掩码，featureMask不会大于featureMaskDefault
    public long featureMaskDefault = 16383L;


    public int restingHeartRate;
    public int totalCalories;
    // values of the social lists a profile appears in
    public int score;
    public int count;
    public int chatEnabled;
    public int hidden;
    public int friendRequestId;
    public String infoText;
    public String district;
    // state of the screens that show or edit a profile
    public int checkFlag;
    public String avatarPath;
    public String mDeviceName;
    // the legacy connect screen's defaults: goal type and the band's night
    public int goalType;
    public int sleepHour;
    public int sleepMinute;
    public int wakeHour;
    public int wakeMinute;


    /**
     * Copies the appcfg map into appConfig; a null map leaves appConfig as it was, and the sync
     * sub-map is read only when present.
     */
    private void loadAppConfig(Map mapAppcfg) {
        if (mapAppcfg == null) return;
        Log.d(TAG, "mapAppcfg != null");

        appConfig.dynamicBg = DisplayUtils.getInt(mapAppcfg, "dynamicbg");
        // Small and round screen devices always get dynamicBg 0, whatever the map says.
        if (DisplayUtils.isSmallScreenDevice() || DisplayUtils.isRoundScreenDevice()) {
            appConfig.dynamicBg = 0;
        }
        appConfig.wifiBg = DisplayUtils.getInt(mapAppcfg, "wifibg");
        appConfig.streamingEnabled = DisplayUtils.getInt(mapAppcfg, "streamingen");
        appConfig.tto = DisplayUtils.getInt(mapAppcfg, "tto");
        // A sync value that is not a Map throws ClassCastException at this cast.
        Map mapAppcfgSync = (Map) mapAppcfg.get("sync");
        if (mapAppcfgSync != null) {
            Log.d(TAG, "mapAppcfgSync != null");
            // Any nonzero enable value turns sync on.
            appConfig.sync.enabled = (DisplayUtils.getInt(mapAppcfgSync, "enable") == 0) ? false : true;

            // Only the first two characters are used as the hour, so "0730" gives 7. Hours outside
            // 0..23 and strings shorter than two characters leave beginHour unchanged, and a
            // non-numeric prefix makes parseInt throw NumberFormatException.
            String temp = DisplayUtils.getString(mapAppcfgSync, "btime");
            if (temp != null && temp.length() >= 2) {
                temp = temp.substring(0, 2);
                if (Integer.parseInt(temp) >= 0 && Integer.parseInt(temp) <= 23)
                    appConfig.sync.beginHour = Integer.parseInt(temp);
            }

            // Same two-character hour rule as btime, applied to endHour.
            temp = DisplayUtils.getString(mapAppcfgSync, "etime");
            if (temp != null && temp.length() >= 2) {
                temp = temp.substring(0, 2);
                if (Integer.parseInt(temp) >= 0 && Integer.parseInt(temp) <= 23)
                    appConfig.sync.endHour = Integer.parseInt(temp);
            }

            // Overwrites the defaultWaitSeconds value that SyncConfig was constructed with.
            appConfig.sync.spDuration = DisplayUtils.getInt(mapAppcfgSync, "sp");
        }
    }

    /**
     * Object.clone copies field references, so the clone shares privacy, devicePush, deviceCfg,
     * appConfig, healthScores, stepSummary and paceConfig with this profile; clone those
     * separately before changing them on one copy.
     */
    @Override
    public UserProfile clone() throws CloneNotSupportedException {
        return (UserProfile) super.clone();
    }

    /**
     * relationship 1 counts as both active and followed, 3 as active only and 0 as none; any other
     * value matches none of these three checks.
     */
    public boolean isRelationActive() {
        return (relationship == 3 || relationship == 1);
    }

    public boolean isRelationFollowed() {
        return (relationship == 1);
    }

    public boolean isRelationNone() {
        return (relationship == 0);
    }

    /**
     * Does nothing for a null map. Otherwise every top-level field is overwritten, while nested
     * objects are loaded in place or replaced as the branches below decide. featureMask ends up
     * equal to featureMaskDefault, so call applyFeatureMask afterwards if the device's unsupported
     * bits should be cleared.
     */
    public void loadFromMap(Map mapProfile) {
        if (mapProfile == null) return;

        profileId = DisplayUtils.getInt(mapProfile, "id");
        status = DisplayUtils.getInt(mapProfile, "userid");
        // memberName is always reset to an empty string, and no key is read for it.
        memberName = "";
        memberAccount = DisplayUtils.getString(mapProfile, "email");
        isSignUpByEmail = DisplayUtils.getInt(mapProfile, "isemail") > 0;
        nickname = DisplayUtils.getString(mapProfile, "nickname");
        signature = DisplayUtils.getString(mapProfile, "signature");
        phone = DisplayUtils.getString(mapProfile, "phone");
        bindPhone = DisplayUtils.getString(mapProfile, "bindphone");

        height = DisplayUtils.getFloat(mapProfile, "height");
        weight = DisplayUtils.getFloat(mapProfile, "weight");
        avatar = DisplayUtils.getString(mapProfile, "avatar");
        gender = DisplayUtils.getInt(mapProfile, "gender");
        stepLength = DisplayUtils.getFloat(mapProfile, "stridelength");
        firstWeighTime = DisplayUtils.getLong(mapProfile, "firstweighttime");
        lastWeighTime = DisplayUtils.getLong(mapProfile, "lastweighttime");
        // Values under 10 fall back to 75; for example, 0 becomes 75.
        if (stepLength < 10) stepLength = 75;

        // Same pattern, with a fallback of 105 below 10.
        runLength = DisplayUtils.getInt(mapProfile, "runlength");
        if (runLength < 10) runLength = 105;

        // Reads the runindoorlen key into age; values below 10 fall back to 100.
        age = DisplayUtils.getInt(mapProfile, "runindoorlen");
        if (age < 10) age = 100;

        // The threshold here is 50, not 10, so 49 becomes 172.
        runStepRate = DisplayUtils.getInt(mapProfile, "runsteprate");
        if (runStepRate < 50) runStepRate = 172;

        // Values below 10 fall back to 90.
        hrAlarmRate = DisplayUtils.getInt(mapProfile, "hralarm");
        if (hrAlarmRate < 10) hrAlarmRate = 90;

        hrAlarmValue = (DisplayUtils.getInt(mapProfile, "hralarmvalue"));
        tempAlarmValue = DisplayUtils.getFloat(mapProfile, "tempalarmvalue");
        lowTempAlarmValue = DisplayUtils.getFloat(mapProfile, "lowtempalarmvalue");

        // Only exactly 0 is replaced by 134; negative values pass through.
        pcAlarm = DisplayUtils.getInt(mapProfile, "pcalarm");
        if (pcAlarm == 0) pcAlarm = 134;


        calmEnabled = DisplayUtils.getInt(mapProfile, "calmen");
        calmValue = DisplayUtils.getInt(mapProfile, "calmv");
        // Clamped into 1000..10000, so 500 becomes 1000 and 12000 becomes 10000.
        if(calmValue < 1000){
            calmValue = 1000;
        }else if(calmValue > 10000){
            calmValue = 10000;
        }
        salmEnabled = DisplayUtils.getInt(mapProfile, "salmen");
        salmValue = DisplayUtils.getInt(mapProfile, "salmv");
        // Clamped into 10000..30000 in the same way.
        if(salmValue < 10000){
            salmValue = 10000;
        }else if(salmValue > 30000){
            salmValue = 30000;
        }

        dateLocal = DisplayUtils.getString(mapProfile, "datelocal");
        location = DisplayUtils.getString(mapProfile, "location");
        province = DisplayUtils.getString(mapProfile, "province");
        city = DisplayUtils.getString(mapProfile, "city");
        industry = DisplayUtils.getString(mapProfile, "industry");
        career = DisplayUtils.getString(mapProfile, "career");

        birthday = DisplayUtils.getString(mapProfile, "birthdate");
        // age2 takes the age key first and is replaced by the age computed from birthdate whenever
        // birthdate is non-null.
        age2 = DisplayUtils.getInt(mapProfile, "age");
        if (birthday != null) {
            age2 = DateUtils.getAge(birthday);
        }

        // level comes from the level2 key.
        level = DisplayUtils.getInt(mapProfile, "level2");
        points = DisplayUtils.getInt(mapProfile, "points");
        steps = DisplayUtils.getInt(mapProfile, "steps");
        relationship = DisplayUtils.getInt(mapProfile, "relationship");
        distance = DisplayUtils.getInt(mapProfile, "distance");
        lat = DisplayUtils.getFloat(mapProfile, "lat");
        lng = DisplayUtils.getFloat(mapProfile, "lng");
        verify = DisplayUtils.getString(mapProfile, "verify");
        // 拓展属性掩码默认值
        featureMaskDefault = DisplayUtils.getLong(mapProfile, "hib");
        // When none of the low 14 bits (0x3FFF) is set, the default becomes 16383, which is
        // 0x3FFF. For hib 0x4000 this gives 16383, while hib 0x1 is kept as 1.
        if ((featureMaskDefault & 0x3FFF) == 0)
            featureMaskDefault = 16383L;
        // Any mask applied before this call is discarded here.
        featureMask = featureMaskDefault;

        // 隐私设置
        Map mapPrivacy = DisplayUtils.getMap(mapProfile, "privacy");
        // Without a privacy map, the previous privacy values are kept.
        if (mapPrivacy != null) {

            privacy.openTodaySteps = DisplayUtils.getInt(mapPrivacy, "opentodaysteps");
            privacy.openTodayHeartTemp = DisplayUtils.getInt(mapPrivacy, "opentodayhearttemp");
            privacy.openTodaySportSleep = DisplayUtils.getInt(mapPrivacy, "opentodaysportsleep");
            privacy.autoPostHealthTotal = DisplayUtils.getInt(mapPrivacy, "autoposthealthtotal");
            privacy.prLoc = DisplayUtils.getInt(mapPrivacy, "prloc");
        }

        // 设备通知配置
        Map mapDevicePush = (Map) mapProfile.get("devicepush");

        // A non-null devicepush map is loaded into the existing devicePush; otherwise devicePush
        // is replaced by a new NotificationConfig constructed from the null map.
        if ((mapDevicePush == null)) {
            devicePush = new NotificationConfig(mapDevicePush);
        } else {
            this.devicePush.load(mapDevicePush);
        }

        // 设备配置
        Map<String, Object> map = (Map) mapProfile.get("device_cfg");
        // deviceCfg starts non-null from its initializer, so the load branch runs unless the field
        // was set to null; without device_cfg it is left untouched.
        if (map != null) {
            if (deviceCfg == null)
                deviceCfg = new DeviceConfig(map);
            else
                deviceCfg.load(map);
        }

        //应用配置
        loadAppConfig((Map) mapProfile.get("appcfg"));
        // A missing health map leaves the existing scores unchanged, since
        // HealthScores.loadFromMap ignores null.
        Map mapHealth = (Map) mapProfile.get("health");
        if (healthScores == null) {
            healthScores = new HealthScores(mapHealth);
        } else {
            this.healthScores.loadFromMap(mapHealth);
        }

        units = DisplayUtils.getInt(mapProfile, "units");
        totalSteps = DisplayUtils.getInt(mapProfile, "totalsteps");
        totalDistance = DisplayUtils.getInt(mapProfile, "totaldistance");
        useDays = DisplayUtils.getInt(mapProfile, "usedays");
        signupTime = DisplayUtils.getLong(mapProfile, "signuptime");


        // Counts and flags for the social screens; the both key fills bothFollow.
        articleCount = DisplayUtils.getInt(mapProfile, "article_count");
        followCount = DisplayUtils.getInt(mapProfile, "follow_count");
        fanCount = DisplayUtils.getInt(mapProfile, "fan_count");
        enableFollow = DisplayUtils.getInt(mapProfile, "enable_follow");
        bothFollow = DisplayUtils.getInt(mapProfile, "both");
        friendPrivacy = DisplayUtils.getInt(mapProfile, "friendprivacy");
        myPrivacy = DisplayUtils.getInt(mapProfile, "myprivacy");
        follow = DisplayUtils.getInt(mapProfile, "follow");

        // checkMission is overwritten here, so its initial 1 lasts only for profiles never loaded
        // from a map.
        rank = DisplayUtils.getInt(mapProfile, "rank");
        checkParam = DisplayUtils.getInt(mapProfile, "check_param");
        isMission = DisplayUtils.getInt(mapProfile, "ismission");
        checkMission = DisplayUtils.getInt(mapProfile, "checkmission");
        isGroup = DisplayUtils.getInt(mapProfile, "isgroup");
        syncTime = DisplayUtils.getLong(mapProfile, "synctime");
        totalCalories = DisplayUtils.getInt(mapProfile, "totalcalories");
        score = DisplayUtils.getInt(mapProfile, "score");
        count = DisplayUtils.getInt(mapProfile, "count");
        chatEnabled = DisplayUtils.getInt(mapProfile, "chat");
        hidden = DisplayUtils.getInt(mapProfile, "hidden");
        friendRequestId = DisplayUtils.getInt(mapProfile, "friendrequestid");
        infoText = DisplayUtils.getString(mapProfile, "info");
        district = DisplayUtils.getString(mapProfile, "district");

        // paceConfig is replaced only when pace_cfg is present; otherwise the previous object, or
        // null, stays.
        Map pace_cfg_map = DisplayUtils.getMap(mapProfile, "pace_cfg");
        if (pace_cfg_map != null) {
            paceConfig = new PaceConfig(pace_cfg_map);
        }
    }

    /**
     * Starts again from featureMaskDefault on each call and then clears every bit that
     * featureAbilityMask reports, so calling it twice gives the same result. Take a lite device
     * that has both sensors and matches none of the watch-type or screen checks: it gives bits 3,
     * 4 and 10 (0x418), and 0x3FFF & ~0x418 is 0x3BE7.
     */
    public void applyFeatureMask() {
        featureMask = featureMaskDefault;
        featureMask &= ~featureAbilityMask();
    }

    /**
     * ORs into mask the ability bits that the default also allows, forcing them on. With the
     * example above, 0x3BE7 | (0x418 & 0x3FFF) is 0x3FFF again.
     */
    public long maskWithFeatures(long mask) {
        return (mask | (featureAbilityMask() & featureMaskDefault));
    }

    // 根据设备类型计算需要屏蔽的功能位
    public long featureAbilityMask() {
        // Builds the set of bits to clear from the device checks. The branches of the first
        // if/else chain are exclusive, so a device matching isLiteDevice gets only bits 3 and 4
        // from that chain even if a later test would also match.
        long maskFeatureAbility = 0x00L;

        if (DisplayUtils.isLiteDevice()) {
            maskFeatureAbility |= (0x01L << 3) | (0x01L << 4);
        } else if (DisplayUtils.isBandDevice() || DisplayUtils.isWatchDevice()
                || DisplayUtils.isPendantDevice() || DisplayUtils.isRingDevice()
                || DisplayUtils.isTrackerDevice()
                || DisplayUtils.isBraceletDevice() || DisplayUtils.isSportWatchDevice() || DisplayUtils.isClipDevice()
                || DisplayUtils.isKidsWatchDevice()) {
            maskFeatureAbility |= (0x01L << 4);
        } else if (DisplayUtils.isBasicDevice()) {
            // Basic devices clear bits 0 through 5, which is 0x3F.
            maskFeatureAbility |= (0x01L << 0) |
                    (0x01L << 1)|
                    (0x01L << 2)|
                    (0x01L << 3)|
                    (0x01L << 4)|
                    (0x01L << 5);
        }

        // Bit 7 is cleared without a heart rate sensor, and bit 6 without a temperature sensor.
        if (!DisplayUtils.hasHeartRateSensor())
            maskFeatureAbility |= (0x01L << 7);

        if (!DisplayUtils.hasTemperatureSensor())
            maskFeatureAbility |= (0x01L << 6);

        // The empty branch means bit 10 is cleared for every device outside this list.
        if (DisplayUtils.isWatchDevice() || DisplayUtils.isBraceletDevice() || DisplayUtils.isSportWatchDevice() || DisplayUtils.isKidsWatchDevice() || DisplayUtils.isPendantDevice()
                || DisplayUtils.isRingDevice() || DisplayUtils.isPatchDevice() || DisplayUtils.isTrackerDevice()) {
        } else {
            maskFeatureAbility |= (0x01L << 10);
        }
        // Bit 3 can also be added here for monochrome, small or round screens; ORing a bit that is
        // already set changes nothing.
        if (DisplayUtils.isMonochromeDevice() || DisplayUtils.isSmallScreenDevice() || DisplayUtils.isRoundScreenDevice())
            maskFeatureAbility |= (0x01L << 3);

        return maskFeatureAbility;

    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing UserProfile and can only
     * be created from one.
     */
    public class HealthScores {
        public int cLevel;
        public int begScore;
        public int begDay;
        public int norScore;
        public int norDay;
        public int actScore;
        public int actDay;
        public int hdScore;
        public int hdDay;
        public int totalScore;

        public HealthScores() {

        }

        /**
         * A null map leaves every score as it was.
         */
        public void loadFromMap(Map mapHealth) {
            if (mapHealth != null) {
                cLevel = DisplayUtils.getInt(mapHealth, "clevel");
                begScore = DisplayUtils.getInt(mapHealth, "begScore");
                norScore = DisplayUtils.getInt(mapHealth, "norScore");
                actScore = DisplayUtils.getInt(mapHealth, "actScore");
                hdScore = DisplayUtils.getInt(mapHealth, "hdScore");
                totalScore = DisplayUtils.getInt(mapHealth, "totalScore");

                begDay = DisplayUtils.getInt(mapHealth, "begDay");
                norDay = DisplayUtils.getInt(mapHealth, "norDay");
                actDay = DisplayUtils.getInt(mapHealth, "actDay");
                hdDay = DisplayUtils.getInt(mapHealth, "hdDay");
            }
        }

        public HealthScores(Map mapHealth) {
            loadFromMap(mapHealth);
        }
    }

    static {
        // Runs once at class initialization, before any AppConfig or SyncConfig reads these
        // values. The declarations below have no initializers; adding one would override these
        // values, since static initializers run in text order.
        defaultSyncSeconds = 300;
        defaultWaitSeconds = 7200;
    }

    public static int defaultSyncSeconds;
    public static int defaultWaitSeconds;

    /**
     * A shallow clone is enough here because every field is an int.
     */
    public class PrivacySettings implements Cloneable {
        public int openTodaySteps;
        public int openTodayHeartTemp;
        public int openTodaySportSleep;
        public int autoPostHealthTotal;
        public int prLoc;

        public PrivacySettings() {
        }

        @Override
        public PrivacySettings clone() throws CloneNotSupportedException {
            return (PrivacySettings) super.clone();
        }
    }

    /**
     * Static nested class, so it can be built without a UserProfile; UserProfile leaves
     * stepSummary null and does not load it itself.
     */
    public static class StepSummary {
        public int useDays;
        public int totalSteps;
        public int totalDistance;
        public int userId;
        public long signupTime;
        public long lastUpdateTime;
        public int totalWSteps;
        public int totalRSteps;
        public int totalCalories;

        public StepSummary(Map map) {
            loadFromMap(map);
        }

        @SuppressWarnings("unchecked")
        public void loadFromMap(Map map) {
            // Reads everything from the nested data map; a null argument throws
            // NullPointerException at map.get.
            Map temp = (Map) map.get("data");
            useDays = DisplayUtils.getInt(temp, "usedays");
            totalSteps = DisplayUtils.getInt(temp, "totalsteps");
            totalDistance = DisplayUtils.getInt(temp, "totoaldistance");

            userId = DisplayUtils.getInt(temp, "userid");
            signupTime = DisplayUtils.getLong(temp, "signuptime");
            lastUpdateTime = DisplayUtils.getLong(temp, "lastupdatetime");
            totalWSteps = DisplayUtils.getInt(temp, "totalwsteps");
            totalRSteps = DisplayUtils.getInt(temp, "totalrsteps");
        }

        public StepSummary() {
        }
    }

    /**
     * 应用配置
     */
    public class AppConfig implements Cloneable {
        /**
         * Inner class tied to the enclosing profile; a clone keeps that same enclosing profile.
         */
        public int dynamicBg;
        public int wifiBg;
        public int streamingEnabled;
        public SyncConfig sync;
        /**
         * Starts at defaultSyncSeconds (300) until loadAppConfig reads tto.
         */
        public int tto = defaultSyncSeconds;

        public AppConfig() {
            sync = new SyncConfig();
        }

        @Override
        public AppConfig clone() throws CloneNotSupportedException {
            // sync is cloned separately so the copy does not share the SyncConfig object; the
            // remaining fields are ints.
            AppConfig c = (AppConfig) super.clone();
            c.sync = sync.clone();
            return c;
        }
    }

    /**
     * 同步配置
     */
    public class SyncConfig implements Cloneable {
        public boolean enabled;
        //开始时间（h）
        public int beginHour;
        //结束时间(h)
        public int endHour;
        //同步时间间隔
        public int spDuration;

        public SyncConfig() {
            // spDuration starts at defaultWaitSeconds (7200) until loadAppConfig reads sp; the
            // other fields start at false or 0.
            spDuration = defaultWaitSeconds;
        }

        @Override
        public SyncConfig clone() throws CloneNotSupportedException {
            return (SyncConfig) super.clone();
        }
    }

    /**
     * Holds the pace_cfg settings. loadFromMap mixes map values with four values taken from the
     * shared preferences.
     */
    public static class PaceConfig implements Cloneable {
        public String name;
        public int screen;
        public int weekChoice;
        public int sleepHourB;
        public int sleepMinB;
        public int sleepHourE;
        public int sleepMinE;
        public int page;
        // 触摸震动
        public int touchVibration;
        /**
         * These defaults apply until loadFromMap overwrites them: autoOutdoorRstride 1, runPage
         * 119 and page2 0xFFFF.
         */
        public int autoOutdoorRstride = 1;
        public int runPage = 119;
        public int page2 = 0xFFFF;
        public int userHeight;//用户身高
        public int userWeight;//用户体重
        // minutes of the sleep reminder before bedtime and after wake-up
        public int startSleepThreshold;
        public int endSleepThreshold;
        /**
         * Only ever set to true, by loadFromMap when bit 0x80 of week_choice is set; a later load
         * with that bit clear does not reset it.
         */
        public boolean hasWeekFlag = false;
        // the band's own goals and training targets, edited on the device settings screen
        public int gender;
        public int activityLevel;
        public int stepGoal;
        public int calorieGoal;
        public int distanceGoal;
        public int sleepGoal;
        public int paceUnit;
        public int trainingPace;
        public int trainingDistance;
        public int trainingDuration;

        public PaceConfig(Map map) {
            loadFromMap(map);
        }

        @Override
        public PaceConfig clone() throws CloneNotSupportedException {
            return (PaceConfig) super.clone();
        }

        /**
         * A null map leaves every field unchanged, including the four preference-backed ones.
         */
        public void loadFromMap(Map map) {
            if (map != null) {

                name = DisplayUtils.getString(map, "name");
                screen = DisplayUtils.getInt(map, "screen");
                // week_choice is read as a long and narrowed to int. For example, 0x85 sets
                // hasWeekFlag because 0x85 & 0x80 is nonzero.
                weekChoice = (int) DisplayUtils.getLong(map, "week_choice").longValue();
                if ((weekChoice & 0x80) > 0) {
                    hasWeekFlag = true;
                }

                sleepHourB = DisplayUtils.getInt(map, "sleep_hour_b");
                // Hours 0 through 24 are kept, including 24; anything else, such as 30, becomes
                // 23.
                if (sleepHourB > 24 || sleepHourB < 0) {
                    sleepHourB = 23;
                }
                sleepMinB = DisplayUtils.getInt(map, "sleep_min_b");
                // Minutes 0 through 60 are kept and anything else becomes 0. The end-of-sleep
                // fields below follow the same rule, with 6 as the fallback hour.
                if (sleepMinB > 60 || sleepMinB < 0) {
                    sleepMinB = 0;
                }
                sleepHourE = DisplayUtils.getInt(map, "sleep_hour_e");
                if (sleepHourE > 24 || sleepHourE < 0) {
                    sleepHourE = 6;
                }
                sleepMinE = DisplayUtils.getInt(map, "sleep_min_e");
                if (sleepMinE > 60 || sleepMinE < 0) {
                    sleepMinE = 0;
                }
                // The page key fills page2; the page field itself is not set here.
                page2 = (int) DisplayUtils.getLong(map, "page").longValue();
                touchVibration = DisplayUtils.getInt(map, "touch_vibration");
                autoOutdoorRstride = DisplayUtils.getInt(map, "auto_outdoor_rstride");
                runPage = DisplayUtils.getInt(map, "run_page");
                gender = DisplayUtils.getInt(map, "gender");
                activityLevel = DisplayUtils.getInt(map, "activity_level");
                stepGoal = DisplayUtils.getInt(map, "step_goal");
                calorieGoal = DisplayUtils.getInt(map, "calorie_goal");
                distanceGoal = DisplayUtils.getInt(map, "distance_goal");
                sleepGoal = DisplayUtils.getInt(map, "sleep_goal");
                paceUnit = DisplayUtils.getInt(map, "pace_unit");
                trainingPace = DisplayUtils.getInt(map, "training_pace");
                trainingDistance = DisplayUtils.getInt(map, "training_distance");
                trainingDuration = DisplayUtils.getInt(map, "training_duration");

                // These four come from the shared-preferences singleton, not from the map, and
                // toMap does not write them back.
                userHeight = ClingSharedPreferenceUtil.getInstance().getUserHeight();
                userWeight = ClingSharedPreferenceUtil.getInstance().getUserWeight();
                startSleepThreshold = ClingSharedPreferenceUtil.getInstance().getSleepLeadBedtime();
                endSleepThreshold = ClingSharedPreferenceUtil.getInstance().getSleepLeadWakeup();

            }
        }

        /**
         * Wraps the settings under a single pace_cfg key, so the returned map has exactly one
         * entry.
         */
        public Map toMap() {

            Map config = new HashMap();
            config.put("name", name);
            config.put("screen", screen);
            config.put("touch_vibration", touchVibration);
            config.put("auto_outdoor_rstride", autoOutdoorRstride);
            config.put("page", page2);
            config.put("run_page", runPage);
            // A weekChoice of -1 is changed to 0x7F on this object itself, not only in the output.
            if (weekChoice == -1) {
                weekChoice = 0x7F;
            }
            config.put("week_choice", weekChoice);
            config.put("sleep_hour_b", sleepHourB);
            config.put("sleep_min_b", sleepMinB);
            config.put("sleep_hour_e", sleepHourE);
            config.put("sleep_min_e", sleepMinE);
            config.put("gender", gender);
            config.put("activity_level", activityLevel);
            config.put("step_goal", stepGoal);
            config.put("calorie_goal", calorieGoal);
            config.put("distance_goal", distanceGoal);
            config.put("sleep_goal", sleepGoal);
            config.put("pace_unit", paceUnit);
            config.put("training_pace", trainingPace);
            config.put("training_distance", trainingDistance);
            config.put("training_duration", trainingDuration);

            Map pace_cfg = new HashMap();
            pace_cfg.put("pace_cfg", config);

            return pace_cfg;
        }
    }

    /**
     * The user/profile/edit request for the fields loadFromMap reads under the same keys.
     */
    public Map toMap() {
        // Each call builds a new map. hib carries featureMask, the possibly narrowed mask, while
        // loadFromMap reads hib back into featureMaskDefault, so a round trip makes the sent mask
        // the new default.
        Map map = new HashMap();
        map.put("nickname", nickname);
        map.put("gender", gender);
        map.put("height", height);
        map.put("weight", weight);
        map.put("birthdate", birthday);
        map.put("stridelength", stepLength);
        map.put("runlength", runLength);
        map.put("units", units);
        map.put("hib", featureMask);
        return map;
    }

    /**
     * Field initializers have already set featureMask to 16383; on lite devices it is then ANDed
     * with 0x327, keeping only the bits set in both.
     */
    public UserProfile() {
        if (DisplayUtils.isLiteDevice()) {
            featureMask &= 0x327;
        }
    }

    /**
     * Skips the lite-device narrowing done by the no-arg constructor; featureMask ends up equal to
     * featureMaskDefault from the hib key.
     */
    public UserProfile(Map mapProfile) {
        LogUtil.enableTag(TAG);
        loadFromMap(mapProfile);
    }

}
