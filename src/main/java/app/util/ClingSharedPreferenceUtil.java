/*
 * Wraps one private Android SharedPreferences store named "cling" behind a lazily created
 * singleton, with typed get and put helpers that many of the accessors below use. Most settings
 * are kept per user by adding an id to the key. userScopedKey adds the shared helper's status
 * after an underscore, and appendUserId adds getCurrentUserId() with no separator, so changing the
 * user in DeviceState changes which stored values are seen. Structured data is flattened into
 * strings: reminders and profile fields into string sets, the health-tile order into a list
 * string, content maps into JSON, login accounts into "name,pass" entries. Every access first
 * checks the static preferences handle, and while it is null storage writes are dropped and reads
 * fall back to each method's default. Every write is committed synchronously with commit().
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonUtil;
import app.model2.DayGoals;
import app.model2.MemberProfile;

/**
 * Manages shared preferences
 */
public class ClingSharedPreferenceUtil
{
    /**
     * Keys are used in two ways: as given, so one value is shared by every user on the device, or
     * passed through userScopedKey or appendUserId so each user gets a separate entry. Changing
     * any of these strings leaves values already on disk under the old key, where nothing reads
     * them.
     */
    private static final String KEY_LAST_USED_SERVER_DOMAIN = "com.tortavia.cling.clingsdk.util.ClingSharedPReferenceUtil.last_used_server_domain";
    private static final String KEY_LAST_SYNC_TIME = "cling_last_sync_time";
    private static final String KEY_LAST_UPLOAD_TIME = "lastUploadTime";
    private static final String KEY_LOGIN_FLAG = "cling_login_flag";
    /**
     * KEY_LOGIN_NAME and KEY_LOGIN_PASS are only used as map keys in the maps built by
     * getLoginAccountMap and getLoginAccounts and read by getLoginNameFromMap and
     * getLoginPassFromMap; no preference is stored under them here.
     */
    private static final String KEY_LOGIN_NAME = "cling_login_name";
    private static final String KEY_LOGIN_PASS = "cling_login_pass";
    /**
     * Appears as the first comma field of the login entry whose second field names the default
     * account; getLoginAccountMap looks for it and getLoginAccounts skips it.
     */
    private static final String KEY_ACCOUNT_DEFAULT_NAME = "default_cling_login_name";

    private static final String KEY_PRIVACY_POLICY = "cling_privacy_policy_key";

    /**
     * The enable flag and begin and end hours go through userScopedKey, while the exist flag and
     * the weekday bits below go through appendUserId, so the two groups use different key shapes
     * for the same user.
     */
    private static final String KEY_OCLOCKENABLE = "cling_oclockenable_key";
    private static final String KEY_OCLOCKTIME_BEGINHOUR = "cling_oclocktime_beginhour_key";
    private static final String KEY_OCLOCKTIME_ENDHOUR = "cling_oclocktime_endhour_key";
    private static final String KEY_OCLOCKEXIST_FLAG = "cling_reminder_OclockExist_flag";
    private static final String KEY_OCLOCKWEEKDAYS = "cling_reminder_oclock_weekdays";



    /**
     * Holds a string set with one entry per reminder under the user-scoped key; the reminder
     * methods read the whole set, change it in memory and write it back whole.
     */
    private static final String KEY_REMINDER = "cling_reminder_key";
    private static final String KEY_BUBBLE_SET_RUN_TIME = "bubble_set_run_time";
    private static final String KEY_BUBBLE_SET_WALK_TIME = "bubble_set_walk_time";

    private static final String KEY_DISCONNECT_COUNT = "cling_disconnect_count_key";

    /**
     * 血压
     */
    private static final String KEY_BLOODPRESSURE_HIGH = "cling_bloodpressure_hp_key";
    private static final String KEY_BLOODPRESSURE_LOW = "cling_bloodpressure_lp_key";
    private static final String KEY_BLOODPRESSURE_TIME = "cling_bloodpressure_time_key";

    private static final String KEY_USER_ACCESS_TOKEN = "cling_user_access_token_key";

    /**
     * Content cache keys are this prefix, the member id, "_" and the caller's prefix; member 42
     * with prefix "feed" gives "cling_user_content_key_42_feed".
     */
    private static final String KEY_USER_CONTENT_PREFIX = "cling_user_content_key_";

    private static final String KEY_MOST_RECENT_AVATAR = "cling_most_recent_avatar_key";
    private static final String KEY_CLING_DIALOG_NO_PROMPT = "cling_dialog_no_prompt";
    private static final String KEY_CLING_APP_LANGUAGE_CHANGED = "app_language_changed";
    private static final String KEY_CLING_APP_NEW_VERSION_AVAILABLE = "cling_app_new_version_available";
    private static final String KEY_CLING_LOGIN_NAME_PASS = "cling_login_name_pass";
    private static final String KEY_CLING_SANDBOX_EMAIL_ADDRESS = "cling_sandbox_email_address_key";
    private static final String KEY_CLING_SANDBOX_UPLOAD_KEY = "Sandbox_Minute_Data_Upload_Key";
    private static final String KEY_CLING_BLE_LAST_EMAIL_MINUTE_DATA_DAY_TIME = "cling_ble_last_email_minute_data_day_count_key";
    private static final String KEY_CLING_BLE_DEVICE_ADDR = "cling_ble_device_address_key";
    private static final String KEY_CLING_LAUNCHTIME = "cling_launchtime_key";
    private static final String KEY_CLING_LOGOUT_FLAG = "cling_logout_flag_key";
    private static final String KEY_CLING_WEATHER_FORECAST = "cling_weather_forecast_key";
    private static final String KEY_CLING_LAST_UPLOAD_DAY_TOTAL_TIME="lastUploadDayTotalTime";
    private static final String KEY_CLING_LAST_UPLOAD_SPORT_TIME="lastUploadSportTime";
    /**
     * The key is extended with the user's status and the year start, as
     * "<key>_<status>_<yearStart>", so each user and year keeps its own latest day.
     */
    private static final String KEY_CLING_ANNUAL_DAY_TOTAL_LATEST_TIMESTAMP = "cling_annual_day_total_latest_timestamp";

    private static final String KEY_APP_BACKGROUNDING = "cling_app_backgrounding_key";
    private static final String KEY_PULL_REFRESH_TIMESTAMP = "cling_pull_refresh_timestamp_key";
    /**
     * Latitude and longitude are stored as floats and read back with 1000.0F as the value when
     * nothing is stored.
     */
    private static final String KEY_LAST_USER_LATITUDE = "lastUserLatitude";
    private static final String KEY_LAST_USER_LONGITUDE = "lastUserLongitude";
    private static final String KEY_LAST_ADDRESS = "cling_last_address_key";
    /**
     * setLastAddress sets this to true, setLastUserLocation sets it to false, and a missing key
     * reads as false.
     */
    private static final String KEY_LAST_ADDRESS_IS_DIRTY = "cling_last_address_dirty_key";
    private static final String KEY_LAST_ABBR_ADDRESS = "cling_last_abbr_address_key";
    private static final String KEY_LAST_PROVINCE_NAME = "cling_last_province_name";
    private static final String KEY_LAST_CITY_NAME = "cling_last_city_name";
    private static final String KEY_YQL_COUNTRY = "cling_yql_country_key";
    private static final String KEY_YQL_CITY = "cling_yql_city_key";
    private static final String KEY_YQL_REGION = "cling_yql_region_key";

    private static final String KEY_LOCATION_ALERT_MAIN_ACTI = "cling_Location_Alert_In_MainActi_key";
    private static final String KEY_LOCATION_ALERT_SIGN_IN = "cling_Location_Alert_In_SignInActi_key";
    private static final String KEY_USERID = "current_userid";
    private static final String KEY_CLING_PREWRITE_USER_PROFILE = "cling_prewriteuserprofile";

    private static final String KEY_USER_DAILY_GOAL_STEP = "cloud_daily_goal_step";
    private static final String KEY_USER_DAILY_GOAL_CAL= "cloud_daily_goal_cal";
    private static final String KEY_USER_DAILY_GOAL_SLEEP = "cloud_daily_goal_sleep";

    private static final String KEY_GROUP_STEPGOAL = "cling_group_stepgoal";
    private static final String KEY_GROUP_STEPGOAL_TIME = "cling_group_stepgoal_time";
    private static final String KEY_GROUP_STEPGOAL_OPEN = "cling_group_stepgoal_open";

    private static final String KEY_TODAYHEALTHINFO_ORDER = "cling_todayhealthinfo_order";
    private static final String KEY_WEATHER_AQI = "cling_weather_aqi_key";

    private static final String KEY_MAP_LAST_SPORT_TYPE_SELECTED = "map_last_sport_type_selected";
    private static final String KEY_MAP_USING_LAST_SPORT_TYPE = "map_using_last_sport_type";
    private static final String KEY_HAS_TRAIL_RECORD = "has_trail_record";

    private static final String KEY_MAIN_PAGE_BLACK_BG = "default_cling_mainpage_blackbg";
    private static final String KEY_MEDICINE_DEFAULT_IMAGE = "medicine_default_image";
    private static final String KEY_SELECT_NEW_CALORIES_STANDARD = "NewCaloriesStandard";
    private static final String KEY_SELECT_BLE_FW_VERSION = "cling_skip_fmware_version_key";
    private static final String KEY_CLING_CHECK_SDK_SUCCESS_TIME = "check_sdk_success_time";
    private static final String KEY_CLING_STRUCTURE_MAP_USERS_DOMAINS = "strmap_users_domains";
    private static final String KEY_CLING_GOOGLE_MAP_SETTING = "google_map_setting_key";
    private static final String KEY_CLING_LOCATION_SOURCE_SETTING = "location_source_setting_key";
    private static final String KEY_CLING_SLEEP_REMINDER_LEAD_BEDTIME = "sleepreminderweekday_leadbedtime_Key";
    private static final String KEY_CLING_SLEEP_REMINDER_LEAD_WAKEUP = "sleepreminderweekday_leadwakeuptime_Key";

    /**
     * Used alone when no folder name is given; KEY_CLING_LAST_FOLDERNAME_DISKFORMAT is the same
     * text with a trailing underscore and is followed by the folder name.
     */
    private static final String KEY_CLING_LASTDISKFORMAT = "cling_last_disk_format_key";
    private static final String KEY_CLING_LAST_FOLDERNAME_DISKFORMAT = "cling_last_disk_format_key_";
    /**
     * Labels for the pre-written profile taken from DeviceState.getHelper(); each stored entry is
     * a label, the separator ":-:" and the value.
     */
    private static final String KEY_PROFILESHAREDHELPER_ID = "preuserid";
    private static final String KEY_PROFILESHAREDHELPER_NICKNAME = "prenickname";
    private static final String KEY_PROFILESHAREDHELPER_AVATAR = "preavatar";
    private static final String KEY_PROFILESHAREDHELPER_GENDER = "pregender";
    private static final String KEY_PROFILESHAREDHELPER_HEIGHT = "preheight";
    private static final String KEY_PROFILESHAREDHELPER_WEIGHT = "preweight";
    private static final String KEY_PROFILESHAREDHELPER_LOCATION = "prelocation";
    private static final String KEY_PROFILESHAREDHELPER_PROVINCE = "preprovince";
    private static final String KEY_PROFILESHAREDHELPER_CITY = "precity";
    private static final String KEY_PROFILESHAREDHELPER_SIGN = "presignature";
    private static final String KEY_PROFILESHAREDHELPER_BIRTHDATE = "prebirthdate";
    private static final String KEY_PROFILESHAREDHELPER_INDUSTRY = "preindustry";

    /**
     * Labels for the pre-written profile taken from DeviceState.getSharedHelper(), in the same
     * "label:-:value" form as the pre* labels.
     */
    private static final String KEY_PROFILEUPMHELPER_ID = "upmuserid";
    private static final String KEY_PROFILEUPMHELPER_NICKNAME = "upmnickname";
    private static final String KEY_PROFILEUPMHELPER_AVATAR = "upmavatar";
    private static final String KEY_PROFILEUPMHELPER_GENDER = "upmgender";
    private static final String KEY_PROFILEUPMHELPER_HEIGHT = "upmheight";
    private static final String KEY_PROFILEUPMHELPER_WEIGHT = "upmweight";
    private static final String KEY_PROFILEUPMHELPER_LOCATION = "upmlocation";
    private static final String KEY_PROFILEUPMHELPER_PROVINCE = "upmprovince";
    private static final String KEY_PROFILEUPMHELPER_CITY = "upmcity";
    private static final String KEY_PROFILEUPMHELPER_SIGN = "upmsignature";
    private static final String KEY_PROFILEUPMHELPER_BIRTHDATE = "upmbirthdate";
    private static final String KEY_PROFILEUPMHELPER_INDUSTRY = "upmindustry";

    private static final String KEY_LAST_WRONG_SKUTYPE_HARDWAREID = "cling_skip_SNS_Notif_key";
    /**
     * The background resource id and index go through userScopedKey, but the blur and version keys
     * are stored unscoped, so one blur entry is shared by every user.
     */
    private static final String KEY_MIANBG_RESID = "cling_mianbg_resid_key";
    private static final String KEY_MIANBG_INDEX = "cling_mianbg_resid_index_key";
    private static final String KEY_MIANBG_BLUR = "cling_mianbg_resid_blur_key";
    private static final String KEY_MIANBG_VERSION = "cling_mianbg_version_key";

    private static final String KEY_ETE_CONFIG_SERVER_ADDR = "ETE_Config_Server_Addr";
    private static final String KEY_ETE_CONFIG_SERVER_PORT = "ETE_Config_Server_Port";
    private static final String KEY_ETE_CONFIG_SERVER_DONE = "ETE_Config_Server_Done";

    private static final String KEY_NEW_TEMP_ALARM = "NewTempAlarm";
    private static final String KEY_HELA_SWEAT_LACTIC="HelaSweatLacticFlag";

    private static final String KEY_STATICEPHEMERIS_UPDATE_TIME = "com.tortavia.clingsdk.util.ClingSharedPreferenceUtil.staticephemeris_last_update_timestamp";

    private static final String KEY_EPHERMERIS_UPDATE_TIME = "com.tortavia.clingsdk.util.ClingSharedPreferenceUtil.ephemeris_last_update_timestamp";

    private static final String KEY_APP_LANGUAGE = "app_language";

    /**
     * One handle shared by the singleton and the static methods. It stays null until
     * DisplayUtils.getAppContext() returns a context, and every accessor tests it before touching
     * storage.
     */
    private static SharedPreferences preferences = null;

    /**
     * Created on the first getInstance call and never cleared afterwards.
     */
    private static ClingSharedPreferenceUtil instance = null;
    private static String TAG = "ClingSharedPreferenceUtil";

    /**
     * Private, so instances only come from getInstance; it enables logging for TAG and tries to
     * open the store.
     */
    private ClingSharedPreferenceUtil() {
        LogUtil.enableTag(TAG);
        initPreferences();
    }

    /**
     * Synchronized singleton creation.
     *
     * @return
     */
    public synchronized static ClingSharedPreferenceUtil getInstance() {
        // initPreferences runs on every call, not only when the instance is first built, so a
        // store that could not be opened earlier because there was no app context yet is tried
        // again each time the singleton is requested.
        initPreferences();
        if (instance == null) {
            instance = new ClingSharedPreferenceUtil();
        }

        return instance;
    }

    /**
     * Static synchronized, so it takes the same class lock as getInstance, and two threads cannot
     * both open the store. If no context is available the handle stays null and the next call
     * tries again.
     */
    private synchronized static void initPreferences() {
        if (preferences == null) {
            final Context context = DisplayUtils.getAppContext();
            if (context != null) {
                preferences = context.getSharedPreferences("cling", Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * Get or set a shared pref. Everyone else should use these directly.
     *
     * @param strKey   is the shared preference key
     * @param strValue is the value to store
     */
    public final void putString2(String strKey, String strValue) {
        // Writes one string and commits at once. A null value removes the key, as Android's Editor
        // treats a null string.
        if (ClingSharedPreferenceUtil.preferences != null) {
            ClingSharedPreferenceUtil.preferences.edit().putString(strKey, strValue).commit();
        }
    }

    /**
     * Returns the stored string, null when the key is absent, and "" when the preferences handle
     * is not open.
     */
    public final String getStringPref(String strKey) {
        if (ClingSharedPreferenceUtil.preferences != null) {
            return ClingSharedPreferenceUtil.preferences.getString(strKey, null);
        }

        return "";
    }

    public final void putBool(String strKey, boolean bValue) {
        if (ClingSharedPreferenceUtil.preferences != null) {
            final SharedPreferences.Editor editor = ClingSharedPreferenceUtil.preferences.edit();
            editor.putBoolean(strKey, bValue);
            editor.commit();
        }
    }

    /**
     * Logs every key it reads at info level; a missing key or a missing handle both give false.
     */
    public final boolean getBooleanPref(final String strKey) {
        LogUtil.logInfo(TAG, "strKey: " + strKey);
        if (ClingSharedPreferenceUtil.preferences != null) {
            return ClingSharedPreferenceUtil.preferences.getBoolean(strKey, false);
        }

        return false;
    }

    public final void putInt2(final String strKey, int nValue) {
        if (ClingSharedPreferenceUtil.preferences != null) {
            final SharedPreferences.Editor editor = ClingSharedPreferenceUtil.preferences.edit();
            editor.putInt(strKey, nValue);
            editor.commit();
        }
    }

    /**
     * Missing keys and a missing handle both read as 0, so callers cannot tell an unset value from
     * a stored zero.
     */
    public final int getIntPref(String strKey) {
        if (ClingSharedPreferenceUtil.preferences != null) {
            return ClingSharedPreferenceUtil.preferences.getInt(strKey, 0);
        }

        return 0;
    }

    public final void putLong(final String strKey, long nValue) {
        if (ClingSharedPreferenceUtil.preferences != null) {
            final SharedPreferences.Editor editor = ClingSharedPreferenceUtil.preferences.edit();
            editor.putLong(strKey, nValue);
            editor.commit();
        }
    }

    /**
     * Missing keys and a missing handle read as 0.
     */
    public final long getLongPref(String strKey) {
        if (ClingSharedPreferenceUtil.preferences != null) {
            return ClingSharedPreferenceUtil.preferences.getLong(strKey, 0);
        }

        return 0;
    }

    /**
     * In this class only setLastUserLocation writes floats.
     */
    public final void putFloat(String strKey, float nValue) {
        if (ClingSharedPreferenceUtil.preferences != null) {
            final SharedPreferences.Editor editor = ClingSharedPreferenceUtil.preferences.edit();
            editor.putFloat(strKey, nValue);
            editor.commit();
        }
    }

    /**
     * Example: for user status 42, a secDay inside some day D of a year starting at Y stores the
     * text of D's begin seconds under "cling_annual_day_total_latest_timestamp_42_Y". A later save
     * in the same year overwrites it.
     */
    public void saveAnnualDayTotal(long secDay) {
        long secDayBegin = DateUtils.getDayBeginSeconds(secDay);
        long secYear = DateUtils.getYearStartSeconds(secDay);
        MemberProfile mp = DeviceState.getInstance().getSharedHelper();
        String key = String.format(Locale.US, "%s_%d_%d", KEY_CLING_ANNUAL_DAY_TOTAL_LATEST_TIMESTAMP, mp.status, secYear);
        putString2(key, String.valueOf(secDayBegin));
    }

    /**
     * True when the stored day begin for this user and year is at or after the begin of secDay's
     * day. If day D was saved, a query for any time in D or an earlier day of that year gives
     * true, and a later day gives false.
     */
    public boolean isAnnualDayTotalLatest(long secDay) {
        long secDayBegin = DateUtils.getDayBeginSeconds(secDay);
        long secYear = DateUtils.getYearStartSeconds(secDay);
        MemberProfile mp = DeviceState.getInstance().getSharedHelper();
        String key = String.format(Locale.US, "%s_%d_%d", KEY_CLING_ANNUAL_DAY_TOTAL_LATEST_TIMESTAMP, mp.status, secYear);
        String value = getStringPref(key);
        // Absent or empty text returns false before Integer.valueOf is reached.
        return ((value != null) && (value.length() > 0) && (Integer.valueOf(value) >= secDayBegin));
    }

    public final void setLoginFlag(boolean bValue)
    {
        // sensorReady is set first, so the in-memory flag changes even when the store is not open.
        DeviceState.getInstance().sensorReady = bValue;
        putBool(KEY_LOGIN_FLAG, bValue);

        // On false the key is removed instead of being kept as false. loadLoginFlag reads a
        // missing key as false, so it gives the same result.
        if (!bValue)
        {
            if (ClingSharedPreferenceUtil.preferences != null)
            {
                ClingSharedPreferenceUtil.preferences.edit().remove(KEY_LOGIN_FLAG).commit();
            }
        }
        else
        {
            putBool(KEY_LOGIN_FLAG, bValue);
        }
    }

    public final boolean loadLoginFlag()
    {
        if (ClingSharedPreferenceUtil.preferences == null)
        {
            return false;
        }

        // Reading also overwrites DeviceState's sensorReady, so this call refreshes the in-memory
        // flag from storage. When the handle is missing, sensorReady is left unchanged and false
        // is returned.
        DeviceState.getInstance().sensorReady = ClingSharedPreferenceUtil.preferences.getBoolean(KEY_LOGIN_FLAG, false);

        return DeviceState.getInstance().sensorReady;
    }

    public final long getPullRefreshTimestamp(final String tab) {
        // The tab name follows the user-scoped key directly; for user 42 and tab "home" the key is
        // "cling_pull_refresh_timestamp_key_42home". Without a stored value -1 is returned.
        String key = userScopedKey(KEY_PULL_REFRESH_TIMESTAMP) + tab;
        if (ClingSharedPreferenceUtil.preferences != null) {
            return ClingSharedPreferenceUtil.preferences.getLong(key, -1);
        }

        return -1;
    }

    public final void setPullRefreshTimestamp(final String tab) {
        // A null tab is ignored, so no "null"-suffixed key is written.
        if (tab != null) {
            String key = userScopedKey(KEY_PULL_REFRESH_TIMESTAMP) + tab;
            // Stores milliseconds from DateUtils.getNowMillis().
            putLong(key, DateUtils.getNowMillis());
        }
    }

    public final float getLastUserLatitude() {
        if (ClingSharedPreferenceUtil.preferences == null) {
            // 1000.0F lies outside the valid latitude and longitude ranges of ±90 and ±180; the
            // same value is returned when the handle is missing or nothing was stored.
            return 1000.0F;
        }

        return ClingSharedPreferenceUtil.preferences.getFloat(KEY_LAST_USER_LATITUDE, 1000.0F);
    }

    public final float getLastUserLongitude() {
        if (ClingSharedPreferenceUtil.preferences == null) {
            return 1000.0F;
        }

        return ClingSharedPreferenceUtil.preferences.getFloat(KEY_LAST_USER_LONGITUDE, 1000.0F);
    }

    public final void setLastUserLocation(float fLastUserLatitude, float fLastUserLongitude) {
        // Latitude and longitude go through two separate commits, and the dirty flag is cleared
        // after both.
        putFloat(KEY_LAST_USER_LATITUDE, fLastUserLatitude);
        putFloat(KEY_LAST_USER_LONGITUDE, fLastUserLongitude);

        /**
         * Clear the dirty address flag
         */
        putBool(KEY_LAST_ADDRESS_IS_DIRTY, false);
    }

    public final boolean isAddressDirty() {
        // Reads false when no address was ever set or after a newer location was stored.
        return getBooleanPref(KEY_LAST_ADDRESS_IS_DIRTY);
    }

    public final String getLastCityName() {
        return getStringPref(KEY_LAST_CITY_NAME);
    }

    public final void setLastCityName(String strLastCityName) {
        // A null name is ignored, so a stored name cannot be cleared through this setter; the
        // other location setters below follow the same rule.
        if (strLastCityName != null) {
            putString2(KEY_LAST_CITY_NAME, strLastCityName);
        }
    }

    public final String getLastAddress() {
        return getStringPref(KEY_LAST_ADDRESS);
    }

    public final void setLastAddress(String strLastAddress) {
        if (strLastAddress != null) {
            // Storing an address marks it dirty until the next setLastUserLocation call.
            putString2(KEY_LAST_ADDRESS, strLastAddress);
            putBool(KEY_LAST_ADDRESS_IS_DIRTY, true);
        }
    }

    public final String getLastAbbrAddress() {
        String abbrAddress = getStringPref(KEY_LAST_ABBR_ADDRESS);
        if ((abbrAddress != null) && (abbrAddress.length() > 0)) {
            // Every " {}," sequence is removed; "Main St {}, Town" becomes "Main St Town". A null
            // or empty value is returned as it is.
            abbrAddress = abbrAddress.replace(" {},", "");
        }

        return abbrAddress;
    }

    public final void setLastAbbrAddress(String strLastAbbrAddress) {
        if (strLastAbbrAddress != null) {
            putString2(KEY_LAST_ABBR_ADDRESS, strLastAbbrAddress);
        }
    }

    public final String getLastProvinceName() {
        return getStringPref(KEY_LAST_PROVINCE_NAME);
    }

    public final void setLastProvinceName(String strLastProvinceName) {
        if (strLastProvinceName != null) {
            putString2(KEY_LAST_PROVINCE_NAME, strLastProvinceName);
        }
    }

    public final int getCurrentUserId() {
        // A positive status on the shared helper takes priority over the stored id.
        MemberProfile mp = DeviceState.getInstance().getSharedHelper();
        if (mp.status > 0) {
            return mp.status;
        } else {
            if (ClingSharedPreferenceUtil.preferences != null) {
                // When the helper's status is 0 or negative, the id saved by setCurrentUserId is
                // used; for example status 0 and a stored 42 give 42, and no stored id gives -1.
                return ClingSharedPreferenceUtil.preferences.getInt(KEY_USERID, -1);
            }
        }

        return -1;
    }

    public final void setCurrentUserId(int nUserId) {
        // Stored unscoped; clearUserData writes 0 here on logout.
        putInt2(KEY_USERID, nUserId);
    }

    private PERIPHERAL_USER_REMINDER_CONTEXT parseReminder(String strReminder) {
        // Expects at least five comma-separated fields, each "label:value". Only the part after
        // the first colon is used, by position: hour, minute, name, repeat-daily flag, o'clock
        // flag. Example "h:8,m:30,n:Pills,r:true,o:false" gives 8:30, name "Pills", daily repeat,
        // not o'clock.
        PERIPHERAL_USER_REMINDER_CONTEXT aReminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
        String[] fields = strReminder.split(",");
        // Fewer than five fields returns null, and getReminders2 drops that entry.
        if (fields.length < 5) {
            return null;
        }

        for (int i = 0; i < fields.length; ++i) {
            final String[] items = fields[i].split(":");
            // Any field without a colon, including one past the fifth, rejects the whole string.
            if (items.length < 2) {
                return null;
            }

            switch (i) {
                case 0:
                    // Integer.valueOf throws NumberFormatException on non-numeric text; it is not
                    // caught here or in getReminders2.
                    aReminder.hour = Integer.valueOf(items[1]);
                    break;
                case 1:
                    aReminder.minute = Integer.valueOf(items[1]);
                    break;
                case 2:
                    // Only the text between the first and second colon is kept, so a name
                    // containing ':' is cut at that colon.
                    aReminder.name = items[1];
                    break;
                case 3:
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text gives false.
                    aReminder.bRepeatDaily = Boolean.valueOf(items[1]);
                    break;
                case 4:
                    aReminder.isOclockAlarm = Boolean.valueOf(items[1]);
                    break;
            }
        }

        return aReminder;
    }

    protected String lastSyncTimeKey() {
        // userScopedKey never returns null, so the null checks on this key in the sync-time
        // accessors always pass.
        return userScopedKey(KEY_LAST_SYNC_TIME);
    }

    public final long getLastSyncTime() {
        final String key = lastSyncTimeKey();
        if (key != null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                // -1 marks a user that has never synced; it is also returned when the handle is
                // missing.
                return ClingSharedPreferenceUtil.preferences.getLong(key, -1);
            }
        }

        return -1;
    }

    public final void setLastSyncTime(long nLastUploadTime) {
        final String key = lastSyncTimeKey();
        if (key != null) {
            putLong(key, nLastUploadTime);
        }
    }

    private String lastUploadTimeKey() {
        return userScopedKey(KEY_LAST_UPLOAD_TIME);
    }

    public final void setLastUploadTime(long nLastUploadTime) {
        // Future times are clamped; with the current time at 1000 seconds, a value of 1500 is
        // stored as 1000.
        long nowSeconds = DateUtils.getNowSeconds();
        if (nLastUploadTime > nowSeconds) {
            nLastUploadTime = nowSeconds;
        }

        putLong(lastUploadTimeKey(), nLastUploadTime);
    }

    public final long getLastUploadTime() {
        final String key = lastUploadTimeKey();
        long lastTime = 0;
        if (ClingSharedPreferenceUtil.preferences != null) {
            try {
                // The value may have been stored as a float under this key; getLong then throws
                // ClassCastException, and the float is read and truncated to long.
                lastTime = ClingSharedPreferenceUtil.preferences.getLong(key, 0);
            } catch (ClassCastException ex) {
                lastTime = (long) ClingSharedPreferenceUtil.preferences.getFloat(key, 0);
            }
        }
        return lastTime;
    }

    public final void setMianbgResidId(int nMianbgResid) {
        // Negative ids are not stored, but setMianbgBlur still runs below with the same value.
        if (nMianbgResid >= 0) {
            putInt2(userScopedKey(KEY_MIANBG_RESID), nMianbgResid);
        }

        // The blur entry is updated even when the id was rejected, so isMianbgBlurMatch reflects
        // the last argument, not the last stored id.
        setMianbgBlur(nMianbgResid);
    }

    public final int getMianbgResidId() {
        String key = userScopedKey(KEY_MIANBG_RESID);
        int retInt = 0;
        if (ClingSharedPreferenceUtil.preferences != null) {
            retInt = ClingSharedPreferenceUtil.preferences.getInt(key, 0);
        }
        return retInt;
    }

    public final void setMapLastSportType(int nLastSportType) {
        putInt2(userScopedKey(KEY_MAP_LAST_SPORT_TYPE_SELECTED), nLastSportType);
    }

    public final int getMapSportType() {
        final String key = userScopedKey(KEY_MAP_LAST_SPORT_TYPE_SELECTED);
        if (ClingSharedPreferenceUtil.preferences != null) {
            // 3 is the value when the user never chose a sport type or the handle is missing.
            return ClingSharedPreferenceUtil.preferences.getInt(key, 3);
        }
        return 3;
    }

    public final void setMapUsingLastSport(boolean bUsingLastSport) {
        putBool(userScopedKey(KEY_MAP_USING_LAST_SPORT_TYPE), bUsingLastSport);
    }

    public final void setHasTrailRecord(boolean hasTrailRecord) {
        putBool(userScopedKey(KEY_HAS_TRAIL_RECORD), hasTrailRecord);
    }

    public final void setMianbgResidIndex(int nMianbgResidIndex) {
        // Negative indexes are ignored, leaving the previous index.
        if (nMianbgResidIndex >= 0) {
            putInt2(userScopedKey(KEY_MIANBG_INDEX), nMianbgResidIndex);
        }
    }

    public final int getMianbgResidIndex() {

        if (ClingSharedPreferenceUtil.preferences != null) {
            // The index is per user and reads 0 when unset.
            return ClingSharedPreferenceUtil.preferences.getInt(userScopedKey(KEY_MIANBG_INDEX), 0);
        }
        return 0;
    }

    public final void setMianbgBlur(int nMianbgResid) {
        // The version is written as 1 before the blur id; isMianbgBlurMatch accepts the blur id
        // only when the version reads 1.
        putInt2(KEY_MIANBG_VERSION, 1);
        putInt2(KEY_MIANBG_BLUR, nMianbgResid);
    }

    public final boolean isMianbgBlurMatch(int nMianbgResid) {
        // Example: after setMianbgBlur(5), a call with 5 gives true and a call with 6 gives false.
        // With neither key stored, both reads give -1, so any argument gives false.
        boolean bIsMatch = false;
        if (ClingSharedPreferenceUtil.preferences != null) {
            int nVersion = ClingSharedPreferenceUtil.preferences.getInt(KEY_MIANBG_VERSION, -1);
            if ((nVersion == 1) && (ClingSharedPreferenceUtil.preferences.getInt(KEY_MIANBG_BLUR, -1) == nMianbgResid)) {
                bIsMatch = true;
            }
        }
        return bIsMatch;
    }

    public final boolean isLogoutFlag() {
        if (ClingSharedPreferenceUtil.preferences != null) {
            return ClingSharedPreferenceUtil.preferences.getBoolean(KEY_CLING_LOGOUT_FLAG, false);
        }
        return false;
    }

    public void setLogoutFlag() {
        if (ClingSharedPreferenceUtil.preferences != null) {
            // The flag is written unscoped, so it applies to the device, not to one user.
            ClingSharedPreferenceUtil.preferences.edit().putBoolean(KEY_CLING_LOGOUT_FLAG, true).commit();
        }
    }

    public void removeLogoutFlag() {
        if (ClingSharedPreferenceUtil.preferences != null) {
            // Removing the key makes isLogoutFlag read false again.
            ClingSharedPreferenceUtil.preferences.edit().remove(KEY_CLING_LOGOUT_FLAG).commit();
        }
    }

    public final boolean isNewVersionAvailable() {
        return getBooleanPref(KEY_CLING_APP_NEW_VERSION_AVAILABLE);
    }

    public final void setNewVersionAvailable(boolean bNewVersionAvailable) {
        putBool(KEY_CLING_APP_NEW_VERSION_AVAILABLE, bNewVersionAvailable);
    }

    public final void setUserAccessToken(String strAccessToken) {
        // A null token removes the key, so getStringPref reads null afterwards; clearUserData goes
        // through this path.
        if (strAccessToken == null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                ClingSharedPreferenceUtil.preferences.edit().remove(KEY_USER_ACCESS_TOKEN).commit();
            }
        } else {
            putString2(KEY_USER_ACCESS_TOKEN, strAccessToken);
        }
    }

    /**
     * Cache a content map of the current user as JSON
     */
    public void saveContentMap(String prefix, Map map) {
        // Uses the shared helper's status as member id, so the key matches what loadContentMap and
        // removeContentMap compute for the same user.
        saveMemberContentMap(DeviceState.getInstance().getSharedHelper().status, prefix, map);
    }

    public void saveMemberContentMap(int memberId, String prefix, Map map) {
        // A null map is ignored and leaves any cached JSON in place.
        if (map != null) {
            GsonBuilder builder = new GsonBuilder();
            // With this option Gson writes only fields marked @Expose on objects inside the map;
            // other fields are not in the cached JSON.
            builder.excludeFieldsWithoutExposeAnnotation();
            String strJson = builder.create().toJson(map);
            String key = KEY_USER_CONTENT_PREFIX + memberId + "_" + prefix;
            putString2(key, strJson);
            LogUtil.logInfo(TAG, "ContentCache: save map with key: " + key);
        }
    }

    public Map loadContentMap(String prefix) {
        return loadMemberContentMap(DeviceState.getInstance().getSharedHelper().status, prefix);
    }

    public Map loadMemberContentMap(int memberId, String prefix) {
        // Stays null when nothing is cached, the value is empty, the handle is missing or the JSON
        // fails to parse, so callers must check for null.
        HashMap map = null;
        try {
            String key = KEY_USER_CONTENT_PREFIX + memberId + "_" + prefix;
            LogUtil.logInfo(TAG, "ContentCache: load map with key: " + key);
            String strJson = null;
            if (ClingSharedPreferenceUtil.preferences != null) {
                strJson = ClingSharedPreferenceUtil.preferences.getString(key, "");
            }
            if ((strJson != null) && (strJson.length() > 0)) {
                // A JSONException from invalid text is caught below, and the method then returns
                // null.
                JSONObject jsonObject = new JSONObject(strJson);
                map = new HashMap<>();
                // The map is filled by JsonUtil.toMap from the parsed object.
                JsonUtil.toMap(jsonObject, map, null);
                LogUtil.logInfo(TAG, "loadMap(): gotmap: prefix: %s, body: %s", prefix, map.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public void removeContentMap(String prefix) {
        removeMemberContentMap(DeviceState.getInstance().getSharedHelper().status, prefix);
    }

    public void removeMemberContentMap(int memberId, String prefix) {
        // Any exception during removal is caught and printed, so this never throws.
        try {
            if (ClingSharedPreferenceUtil.preferences != null) {
                ClingSharedPreferenceUtil.preferences.edit().remove(KEY_USER_CONTENT_PREFIX + memberId + "_" + prefix).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the pre-written user profiles back into the helpers, then drop them
     */
    public final void loadPreWriteUserProfile() {
        // helpermp receives the pre* entries and upmp the upm* entries. The key is computed here
        // once, from the shared helper's status before the loop changes anything.
        MemberProfile helpermp = DeviceState.getInstance().getHelper();
        MemberProfile upmp = DeviceState.getInstance().getSharedHelper();
        final String key = userScopedKey(KEY_CLING_PREWRITE_USER_PROFILE);
        Set<String> prewriteuserprofileset = null;
        if (ClingSharedPreferenceUtil.preferences != null) {
            prewriteuserprofileset = ClingSharedPreferenceUtil.preferences.getStringSet(key, null);
        }
        if (prewriteuserprofileset == null) {
            LogUtil.logInfo(TAG, "prewriteuserprofileset is null");
        } else {
            LogUtil.logInfo(TAG, "prewriteuserprofileset.size is " + prewriteuserprofileset.size());
        }
        // A missing or empty set skips loading, but the removal at the end still runs.
        if ((prewriteuserprofileset != null) && (prewriteuserprofileset.size() > 0)) {
            LogUtil.logInfo(TAG, "prewriteuserprofileset.size in load is " + prewriteuserprofileset.size());
            Iterator<String> iter = prewriteuserprofileset.iterator();
            while (iter.hasNext()) {
                String strInfo = iter.next();
                // Each entry splits on ":-:" into label and value, e.g. "preuserid:-:42" sets
                // helpermp.status to 42. An entry with nothing after the separator splits to one
                // element, because trailing empty strings are dropped, and is skipped. A value
                // containing ":-:" keeps only the part before it.
                String[] data = strInfo.split(":-:");
                if (data.length > 1) {
                    // savePreWriteUserProfile writes each label once, so the set's unspecified
                    // iteration order does not change the result.
                    if (data[0].equals(KEY_PROFILESHAREDHELPER_ID)) {
                        // Integer.parseInt and Float.parseFloat throw on malformed text, which is
                        // not caught, so later entries and the removal at the end are skipped.
                        helpermp.status = Integer.parseInt(data[1]);
                        LogUtil.logInfo(TAG, "upmprewrite.mMemberId in load is " + helpermp.status);
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_ID)) {
                        upmp.status = Integer.parseInt(data[1]);
                        LogUtil.logInfo(TAG, "upm.mMemberId in load is " + upmp.status);
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_NICKNAME)) {
                        helpermp.nickname = data[1];
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_NICKNAME)) {
                        upmp.nickname = data[1];
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_AVATAR)) {
                        helpermp.avatar = data[1];
                        LogUtil.logInfo(TAG, "upmprewrite.mAvatar in load is " + helpermp.avatar);
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_AVATAR)) {
                        upmp.avatar = data[1];
                        LogUtil.logInfo(TAG, "upm.mAvatar in load is " + upmp.avatar);
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_GENDER)) {
                        helpermp.gender = Integer.parseInt(data[1]);
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_GENDER)) {
                        upmp.gender = Integer.parseInt(data[1]);
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_HEIGHT)) {
                        helpermp.height = Float.parseFloat(data[1]);
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_HEIGHT)) {
                        upmp.height = Float.parseFloat(data[1]);
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_WEIGHT)) {
                        helpermp.weight = Float.parseFloat(data[1]);
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_WEIGHT)) {
                        upmp.weight = Float.parseFloat(data[1]);
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_LOCATION)) {
                        helpermp.location = data[1];
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_LOCATION)) {
                        upmp.location = data[1];
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_PROVINCE)) {
                        helpermp.province = data[1];
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_PROVINCE)) {
                        upmp.province = data[1];
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_CITY)) {
                        helpermp.city = data[1];
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_CITY)) {
                        upmp.city = data[1];
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_SIGN)) {
                        helpermp.signature = data[1];
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_SIGN)) {
                        upmp.signature = data[1];
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_BIRTHDATE)) {
                        helpermp.birthday = data[1];
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_BIRTHDATE)) {
                        upmp.birthday = data[1];
                    } else if (data[0].equals(KEY_PROFILESHAREDHELPER_INDUSTRY)) {
                        helpermp.industry = data[1];
                        LogUtil.logInfo(TAG, "upmprewrite.mIndustry in load is " + helpermp.industry);
                    } else if (data[0].equals(KEY_PROFILEUPMHELPER_INDUSTRY)) {
                        upmp.industry = data[1];
                    }
                }
            }
        }
        // Runs even when nothing was loaded, so a stored pre-written profile is applied at most
        // once.
        this.removePreWriteUserProfile();
    }

    /**
     * Writes the fields of both helpers as one string set under the user-scoped key, replacing any
     * earlier set. The SIGN entries are written only when signature is non-null. Other fields are
     * concatenated as they are, so a null field is stored as the text "null".
     */
    public void savePreWriteUserProfile() {
        // Both profiles are read from DeviceState when this is called; later changes to them are
        // not stored until it runs again.
        MemberProfile helpermp = DeviceState.getInstance().getHelper();
        MemberProfile upmp = DeviceState.getInstance().getSharedHelper();
        if (ClingSharedPreferenceUtil.preferences != null) {
            SharedPreferences.Editor editor = ClingSharedPreferenceUtil.preferences.edit();
            LogUtil.logInfo(TAG, "upmprewrite.mMemberId in save is " + helpermp.status);
            LogUtil.logInfo(TAG, "upmprewrite.mAvatar in save is " + helpermp.avatar);
            LogUtil.logInfo(TAG, "upmprewrite.mProvince in save is " + helpermp.province);
            final Set<String> prewriteuserprofileset = new HashSet<>();
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_ID + ":-:" + helpermp.status);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_ID + ":-:" + upmp.status);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_NICKNAME + ":-:" + helpermp.nickname);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_NICKNAME + ":-:" + upmp.nickname);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_AVATAR + ":-:" + helpermp.avatar);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_AVATAR + ":-:" + upmp.avatar);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_GENDER + ":-:" + helpermp.gender);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_GENDER + ":-:" + upmp.gender);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_HEIGHT + ":-:" + helpermp.height);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_HEIGHT + ":-:" + upmp.height);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_WEIGHT + ":-:" + helpermp.weight);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_WEIGHT + ":-:" + upmp.weight);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_LOCATION + ":-:" + helpermp.location);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_LOCATION + ":-:" + upmp.location);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_PROVINCE + ":-:" + helpermp.province);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_PROVINCE + ":-:" + upmp.province);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_CITY + ":-:" + helpermp.city);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_CITY + ":-:" + upmp.city);
            if (helpermp.signature != null) {
                prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_SIGN + ":-:" + helpermp.signature);
            }
            if (upmp.signature != null) {
                prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_SIGN + ":-:" + upmp.signature);
            }
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_BIRTHDATE + ":-:" + helpermp.birthday);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_BIRTHDATE + ":-:" + upmp.birthday);
            prewriteuserprofileset.add(KEY_PROFILESHAREDHELPER_INDUSTRY + ":-:" + helpermp.industry);
            prewriteuserprofileset.add(KEY_PROFILEUPMHELPER_INDUSTRY + ":-:" + upmp.industry);
            // The key uses the shared helper's status at save time and loadPreWriteUserProfile
            // reads under the status at load time, so both must run while the same user is
            // current.
            editor.putStringSet(userScopedKey(KEY_CLING_PREWRITE_USER_PROFILE), prewriteuserprofileset);
            editor.commit();
        }
    }

    public final void removePreWriteUserProfile() {
        if (ClingSharedPreferenceUtil.preferences != null) {
            SharedPreferences.Editor editor = ClingSharedPreferenceUtil.preferences.edit();
            editor.remove(userScopedKey(KEY_CLING_PREWRITE_USER_PROFILE));
            editor.commit();
        }
    }

    public void setGroupStepGoalOpen(int groupId, int goalOpen) {
        // appendUserId adds the user id with no separator and the group id follows; user 42 and
        // group 7 give "cling_group_stepgoal_open427".
        String key = appendUserId(KEY_GROUP_STEPGOAL_OPEN) + groupId;
        putInt2(key, goalOpen);
    }

    public void enableGroupStepGoalOpen(int groupId) {
        String key = appendUserId(KEY_GROUP_STEPGOAL_OPEN) + groupId;
        // Writes the fixed value 3, which getGroupStepGoalOpen returns afterwards for this group.
        putInt2(key, 3);
    }

    public int getGroupStepGoalOpen(int groupId) {
        String key = appendUserId(KEY_GROUP_STEPGOAL_OPEN) + groupId;

        // Reads 0 for a group that was never set.
        return getIntPref(key);
    }

    public void setGroupStepGoal(int groupId, int nGoalStep) {
        String key = appendUserId(KEY_GROUP_STEPGOAL) + groupId;
        putInt2(key, nGoalStep);
    }

    public int getGroupStepGoal(int groupId) {
        String key = appendUserId(KEY_GROUP_STEPGOAL) + groupId;
        // 0 when no goal was stored for the group.
        return getIntPref(key);
    }

    public void removeGroupStepGoal(int groupId) {
        String key = appendUserId(KEY_GROUP_STEPGOAL) + groupId;
        if (ClingSharedPreferenceUtil.preferences != null) {
            ClingSharedPreferenceUtil.preferences.edit().remove(key).commit();
        }
    }

    public void setGroupStepGoalTime(int groupId, String nGoalTime) {
        String key = appendUserId(KEY_GROUP_STEPGOAL_TIME) + groupId;
        // A null time removes the entry, as putString2 passes it to putString.
        putString2(key, nGoalTime);
    }

    public String getGroupStepGoalTime(int groupId) {
        String key = appendUserId(KEY_GROUP_STEPGOAL_TIME) + groupId;
        return getStringPref(key);
    }

    public void removeGroupStepGoalTime(int groupId) {
        String key = appendUserId(KEY_GROUP_STEPGOAL_TIME) + groupId;
        if (ClingSharedPreferenceUtil.preferences != null) {
            ClingSharedPreferenceUtil.preferences.edit().remove(key).commit();
        }
    }

    public void removeTodayHealthInfo() {
        // The key ends with getBindName(); when that returns null, string concatenation appends
        // the text "null".
        String key = appendUserId(KEY_TODAYHEALTHINFO_ORDER) + getBindName();
        if (ClingSharedPreferenceUtil.preferences != null) {
            ClingSharedPreferenceUtil.preferences.edit().remove(key).commit();
            // Also removes the key without the bind name, so entries stored under either shape are
            // cleared, each with its own commit.
            ClingSharedPreferenceUtil.preferences.edit().remove(appendUserId(KEY_TODAYHEALTHINFO_ORDER)).commit();
        }

    }

    public void saveTodayHealthInfoOrder(ArrayList<Integer> todayHealthInfoOrder) {
        // Stores the list's toString, so [3, 1, 2] is saved as "[3, 1, 2]"; the old entry is
        // removed first in a separate commit.
        String key = appendUserId(KEY_TODAYHEALTHINFO_ORDER) + getBindName();
        removePref(key);
        // A null list throws NullPointerException here, after the old value was already removed.
        putString2(key, todayHealthInfoOrder.toString());
    }

    public final ArrayList getTodayHealthInfoOrder() {
        // Returns an empty list, never null, when nothing is stored.
        ArrayList todayHealthInfoOrder = new ArrayList();
        try {
            String key = appendUserId(KEY_TODAYHEALTHINFO_ORDER) + getBindName();
            String todayHealthInfoOrderstr = getStringPref(key);
            if (todayHealthInfoOrderstr != null) {
                // Braces and brackets are stripped, then the text splits on commas and each part
                // is trimmed; "[3, 1, 2]" becomes the list 3, 1, 2.
                todayHealthInfoOrderstr = todayHealthInfoOrderstr.replace("{", "");
                todayHealthInfoOrderstr = todayHealthInfoOrderstr.replace("}", "");
                todayHealthInfoOrderstr = todayHealthInfoOrderstr.replace("[", "");
                todayHealthInfoOrderstr = todayHealthInfoOrderstr.replace("]", "");
                String[] todayHealthInfoOrderstrs = todayHealthInfoOrderstr.split(",");
                for (int i = 0; i < todayHealthInfoOrderstrs.length; ++i) {
                    // A part that is not an integer throws, and the catch below returns whatever
                    // was parsed so far. A stored "[]" leaves one empty part, so the list stays
                    // empty.
                    todayHealthInfoOrder.add(Integer.valueOf(todayHealthInfoOrderstrs[i].trim()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return todayHealthInfoOrder;
    }

    public final boolean isPrivacyPolicyAccepted() {
        if (ClingSharedPreferenceUtil.preferences == null) {
            return false;
        }
        // Stored unscoped, so acceptance is shared by every user on the device.
        return ClingSharedPreferenceUtil.preferences.getBoolean(KEY_PRIVACY_POLICY, false);
    }

    public final void setPrivacyPolicy(boolean bValue) {
        putBool(KEY_PRIVACY_POLICY, bValue);
    }

    public final void setOclockEnabled(boolean bEnabled) {
        // Per user through userScopedKey; the one-argument getReminders2 reads this to decide
        // whether o'clock alarms are returned.
        putBool(userScopedKey(KEY_OCLOCKENABLE), bEnabled);
    }

    public final boolean isOclockEnabled() {
        return getBooleanPref(userScopedKey(KEY_OCLOCKENABLE));
    }

    public final int[] getOclockTimeRange() {
        String keyBeginHour = userScopedKey(KEY_OCLOCKTIME_BEGINHOUR);
        String keyEndHour = userScopedKey(KEY_OCLOCKTIME_ENDHOUR);
        // Both slots stay 0 when the handle is missing, since a new int array starts at zero.
        int[] retInt = new int[2];

        if (ClingSharedPreferenceUtil.preferences != null) {
            // Unset hours read as 9 and 17.
            retInt[0] = ClingSharedPreferenceUtil.preferences.getInt(keyBeginHour, 9);
            retInt[1] = ClingSharedPreferenceUtil.preferences.getInt(keyEndHour, 17);
        }
        return retInt;
    }

    public final void setOclockTimeRange(int nStartHour, int nEndHour) {
        String keyBeginHour = userScopedKey(KEY_OCLOCKTIME_BEGINHOUR);
        String keyEndHour = userScopedKey(KEY_OCLOCKTIME_ENDHOUR);
        if (ClingSharedPreferenceUtil.preferences != null) {
            // Begin and end hours go through two separate commits.
            ClingSharedPreferenceUtil.preferences.edit().putInt(keyBeginHour, nStartHour).commit();
            ClingSharedPreferenceUtil.preferences.edit().putInt(keyEndHour, nEndHour).commit();
        }
    }

    public final void setOclockExistFlag(boolean bState) {
        // Uses appendUserId, the no-separator key shape, unlike the other o'clock settings.
        putBool(appendUserId(KEY_OCLOCKEXIST_FLAG), bState);
    }

    public final boolean hasOclockReminder() {
        return getBooleanPref(appendUserId(KEY_OCLOCKEXIST_FLAG));
    }

    public final void setReminderWeekdays(int nWeekdayFlag) {
        putInt2(appendUserId(KEY_OCLOCKWEEKDAYS), nWeekdayFlag);
    }

    public final int getReminderWeekdays() {
        int retFlag = getIntPref(appendUserId(KEY_OCLOCKWEEKDAYS));
        // An unset, zero or negative value is replaced by 0x7f, which has the low seven bits set;
        // a stored 0 cannot be read back as 0.
        if (retFlag <= 0) {
            retFlag = 0x7f;
        }

        return retFlag;
    }

    // save/get/remove user specified keyed string to/from shared preferene as a Set()
    public final void saveReminderSet(Set<PERIPHERAL_USER_REMINDER_CONTEXT> reminders) {

        // Stays null when the input holds no non-null reminders; saveReminders then writes
        // nothing, so after removeReminders the key stays absent.
        Set<String> reminderSet = null;
        for (final PERIPHERAL_USER_REMINDER_CONTEXT reminder : reminders) {
            if (reminder != null) {
                if (reminderSet == null) {
                    reminderSet = new HashSet<>();
                }
                // Each reminder is stored as its toString text, and getReminders2 parses entries
                // with parseReminder.
                reminderSet.add(reminderToString(reminder));
            }
        }

        saveReminders(reminderSet);
    }

    public final void saveReminders(Set<String> reminderSet) {
        // A null set is ignored, so the stored set is left as it is.
        if (reminderSet == null) {
            return;
        }

        final String strKey = userScopedKey(KEY_REMINDER);
        if (ClingSharedPreferenceUtil.preferences != null) {
            // Replaces the whole stored set with this one in one commit.
            ClingSharedPreferenceUtil.preferences.edit().putStringSet(strKey, reminderSet).commit();
        }
    }

    public final String reminderToString(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
        // The stored text comes from the reminder type's own toString.
        return reminder.toString();
    }

    public final void addReminder2(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
        // The rewrite below replaces the whole stored set, so the set is read with its o'clock
        // alarms even while o'clock reminders are disabled, and they are written back.
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> setReminders = getReminders2(true, true);
        if (setReminders == null) {
            setReminders = new HashSet<>();
        }

        // Duplicates are matched on hour and minute only; the stored reminder takes the new name
        // and keeps its other fields. Stored 8:30 "A" plus a new 8:30 "B" leaves one 8:30 reminder
        // named "B".
        boolean bIsDup = false;
        Iterator<PERIPHERAL_USER_REMINDER_CONTEXT> iter = setReminders.iterator();
        while (iter.hasNext()) {
            PERIPHERAL_USER_REMINDER_CONTEXT aReminder = iter.next();
            if (aReminder == null) {
                continue;
            }

            if ((aReminder.hour == reminder.hour) && (aReminder.minute == reminder.minute)) {
                aReminder.name = reminder.name;
                bIsDup = true;
                break;
            }
        }

        if (!bIsDup) {
            setReminders.add(reminder);
        }

        LogUtil.logInfo(TAG, "addReminder() total reminders: " + setReminders.size());
        // The key is removed and then rewritten from the changed set; the set holds at least the
        // new or renamed reminder here, so something is always written back.
        removeReminders();
        saveReminderSet(setReminders);
    }

    public final void removeReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
        // With nothing stored, the method returns before any removal or write.
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> setReminders = getReminders2(true, true);
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> currentReminders = new HashSet<>();
        if (setReminders == null) {
            return;
        }

        Iterator<PERIPHERAL_USER_REMINDER_CONTEXT> iter = setReminders.iterator();
        while (iter.hasNext()) {
            PERIPHERAL_USER_REMINDER_CONTEXT aReminder = iter.next();

            // Removal needs hour, minute and name to match and the stored reminder not to be an
            // o'clock alarm, so o'clock alarms are never removed here.
            if ((aReminder.hour == reminder.hour) && (aReminder.minute == reminder.minute)
                    && aReminder.name.equals(reminder.name) && !aReminder.isOclockAlarm) {
                LogUtil.logInfo(TAG, "delete is on ");
                continue;
            }

            currentReminders.add(aReminder);
        }

        // If every reminder matched, the set is empty: the key is removed and saveReminderSet
        // writes nothing, so the key stays absent.
        removeReminders();
        saveReminderSet(currentReminders);
    }

    public final void removeNonOclockReminders() {
        // Reads with isOclockEnabled(); when that is false the o'clock alarms are already filtered
        // out, and the loop below drops any that remain.
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> setReminders = getReminders2(true);
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> currentReminders = new HashSet<>();

        // An absent or empty stored set returns without writing anything.
        if ((setReminders == null) || (setReminders.size() == 0)) {
            return;
        }

        Iterator<PERIPHERAL_USER_REMINDER_CONTEXT> iter = setReminders.iterator();
        while (iter.hasNext()) {
            PERIPHERAL_USER_REMINDER_CONTEXT aReminder = iter.next();
            /**
             * Skip over all Oclock Alarms
             */
            if (aReminder.isOclockAlarm) {
                LogUtil.logInfo(TAG, "Try to remove alarm: " + aReminder.toString());
                continue;
            } else {
                currentReminders.add(aReminder);
            }
        }

        // Rewrites the set with only non-o'clock reminders; if all were o'clock alarms the key
        // ends up absent.
        removeReminders();
        saveReminderSet(currentReminders);
    }

    public final void removeReminders() {
        final String strKey = userScopedKey(KEY_REMINDER);
        if (ClingSharedPreferenceUtil.preferences != null) {
            ClingSharedPreferenceUtil.preferences.edit().remove(strKey).commit();
        }
    }

    public final Set<PERIPHERAL_USER_REMINDER_CONTEXT> getReminders2(boolean bIncludeOclockAlarms) {
        // Passes the user's current o'clock setting as the second flag.
        return getReminders2(bIncludeOclockAlarms, isOclockEnabled());
    }

    // addReminder2 and removeReminder rewrite the whole stored set, so they read it with
    // bOclockEnabled true and keep the o'clock alarms while o'clock reminders are disabled.
    private Set<PERIPHERAL_USER_REMINDER_CONTEXT> getReminders2(boolean bIncludeOclockAlarms, boolean bOclockEnabled) {
        /**
         * Serialized set of strings
         */
        final String key = userScopedKey(KEY_REMINDER);
        HashSet<String> reminders = null;
        if (ClingSharedPreferenceUtil.preferences != null) {
            reminders = (HashSet<String>) ClingSharedPreferenceUtil.preferences.getStringSet(key, null);
        }

        // Returns null when the key is absent, which differs from an empty set; the reminder
        // methods above check for null first.
        if (reminders == null) {
            LogUtil.logInfo(TAG, "reminder key =" + key + ", got null");
            return null;
        }

        // The TreeSet orders entries by the reminder type's own ordering, and entries that compare
        // equal collapse into one.
        final Set<PERIPHERAL_USER_REMINDER_CONTEXT> validReminders = new TreeSet<>();

        for (String strReminder : reminders) {
            PERIPHERAL_USER_REMINDER_CONTEXT aReminder = parseReminder(strReminder);
            // Entries parseReminder rejects are skipped without notice.
            if (null != aReminder) {
                validReminders.add(aReminder);
                LogUtil.logInfo(TAG, "getReminders(%s): %d:%d", strReminder, aReminder.hour, aReminder.minute);
            }
        }

        // With bIncludeOclockAlarms true, o'clock alarms are returned only while bOclockEnabled is
        // true; otherwise they are filtered out below even though the caller asked for them.
        if (bIncludeOclockAlarms && bOclockEnabled) {
            LogUtil.logInfo(TAG, "got all alarms: " + validReminders.size());
            return validReminders;
        }

        // Example: stored {8:00 o'clock, 9:30 custom} with o'clock alarms excluded returns only
        // the 9:30 reminder.
        int count = 0;
        final Set<PERIPHERAL_USER_REMINDER_CONTEXT> customReminders = new TreeSet<>();
        Iterator<PERIPHERAL_USER_REMINDER_CONTEXT> iter = validReminders.iterator();
        while (iter.hasNext()) {
            PERIPHERAL_USER_REMINDER_CONTEXT aReminder = iter.next();
            if (!aReminder.isOclockAlarm) {
                customReminders.add(aReminder);
                ++count;
            }
        }
        LogUtil.logInfo(TAG, "NoOclockcount: " + count);
        return customReminders;
    }

    public final void setBubbleSetRunTime(int nRunTime) {
        String key = userScopedKey(KEY_BUBBLE_SET_RUN_TIME);
        if (key != null) {
            putInt2(key, nRunTime);
        }
    }

    public final int getBubbleSetRunTime() {
        final String key = userScopedKey(KEY_BUBBLE_SET_RUN_TIME);
        if (ClingSharedPreferenceUtil.preferences != null) {
            // 5 is returned when unset or when the handle is missing; the walk time below uses the
            // same default.
            return ClingSharedPreferenceUtil.preferences.getInt(key, 5);
        }
        return 5;
    }

    public final void setBubbleSetWalkTime(int nWalkTime) {
        String key = userScopedKey(KEY_BUBBLE_SET_WALK_TIME);
        if (key != null) {
            putInt2(key, nWalkTime);
        }
    }

    public final int getBubbleSetWalkTime() {
        final String key = userScopedKey(KEY_BUBBLE_SET_WALK_TIME);
        if (ClingSharedPreferenceUtil.preferences != null) {
            return ClingSharedPreferenceUtil.preferences.getInt(key, 5);
        }
        return 5;
    }

    public final void removePref(String strKey) {
        // A null key is ignored.
        if (strKey != null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                ClingSharedPreferenceUtil.preferences.edit().remove(strKey).commit();
            }
        }
    }

    /**
     * Key of the last disk format time for the given folder
     *
     * @param folderName
     * @return the preference key
     */
    private String diskFormatKey(String folderName) {
        // Example: folder "My Folder" gives "cling_last_disk_format_key_My_Folder"; a null or
        // empty folder uses the base key without the trailing underscore.
        String key = KEY_CLING_LASTDISKFORMAT;

        if ((folderName != null) && (folderName.length() > 0)) {
            String replaceSpaceFolderName = folderName.replace(" ", "_");
            key = KEY_CLING_LAST_FOLDERNAME_DISKFORMAT + replaceSpaceFolderName;
        }
        return key;
    }

    public final boolean isDiskFormatDoneToday(final String strFolderName) {
        final String strKey = diskFormatKey(strFolderName);
        // A folder that was never formatted reads 0, which is compared with the current seconds by
        // DateUtils.isSameDay.
        final long lastDiskFormatTime = getLongPref(strKey);
        return DateUtils.isSameDay(lastDiskFormatTime, DateUtils.getNowSeconds());
    }

    public final void setLastDiskFormatTime(final String strFolderName) {
        final long nowSeconde = DateUtils.getNowSeconds();
        final String strKey = diskFormatKey(strFolderName);
        // Stores the current time in seconds for that folder.
        putLong(strKey, nowSeconde);
    }

    public final String getSkipFirmwareVersion() {
        return getStringPref(KEY_SELECT_BLE_FW_VERSION);
    }

    public final void setSkipFirmwareVersion(String strVersion) {
        putString2(KEY_SELECT_BLE_FW_VERSION, strVersion);
    }

    public final void setClingId(String clingId) {
        // Stored under the literal key "clingid", which clearBinding removes.
        putString2("clingid", clingId);
    }

    public final void removeLoginNamePass() {
        if (ClingSharedPreferenceUtil.preferences != null) {
            ClingSharedPreferenceUtil.preferences.edit().remove(KEY_CLING_LOGIN_NAME_PASS).commit();
        }
    }

    public final Set<String> getLoginNamePass() {
        final String key = KEY_CLING_LOGIN_NAME_PASS;
        Set<String> loginNamePassSet = new HashSet<>();
        if (ClingSharedPreferenceUtil.preferences != null) {
            // The default is an empty set, so with the handle open this does not return null; the
            // methods in this class only read the returned set.
            loginNamePassSet = ClingSharedPreferenceUtil.preferences.getStringSet(key, new HashSet<String>());
        }

        return loginNamePassSet;
    }

    public final void setAppLanguage(int strLanguage) {
        // Per user; getAppLanguage reads 0 for a user who never chose.
        String strKey = userScopedKey(KEY_APP_LANGUAGE);
        if (strKey != null) {
            putInt2(strKey, strLanguage);
        }
    }

    public final boolean isGoogleMapSetting() {
        final String key = userScopedKey(KEY_CLING_GOOGLE_MAP_SETTING);
        return getBooleanPref(key);
    }

    public final void setGoogleMapSetting(boolean isGoogleMapSetting) {
        final String key = userScopedKey(KEY_CLING_GOOGLE_MAP_SETTING);
        putBool(key, isGoogleMapSetting);
    }

    public final boolean isLocationSourceSetting() {
        final String key = userScopedKey(KEY_CLING_LOCATION_SOURCE_SETTING);
        return getBooleanPref(key);
    }

    public final int getSleepLeadBedtime() {
        /**
         * Default to 0 min
         */
        final String key = userScopedKey(KEY_CLING_SLEEP_REMINDER_LEAD_BEDTIME);
        // getIntPref reads 0 for an unset value, which gives that default.
        return getIntPref(key);
    }

    public final void setSleepLeadBedtime(int nminute) {
        // Only 0 to 30 inclusive is stored; 45 or -1 is ignored and leaves the previous value.
        if (nminute < 0 || nminute > 30) {
            return;
        }
        final String key = userScopedKey(KEY_CLING_SLEEP_REMINDER_LEAD_BEDTIME);
        putInt2(key, nminute);
    }

    public final int getSleepLeadWakeup() {
        /**
         * Default to 0 min
         */
        final String key = userScopedKey(KEY_CLING_SLEEP_REMINDER_LEAD_WAKEUP);
        return getIntPref(key);
    }

    public final void setSleepLeadWakeup(int nminute) {
        // Same 0 to 30 range as the bedtime lead.
        if (nminute < 0 || nminute > 30) {
            return;
        }
        final String key = userScopedKey(KEY_CLING_SLEEP_REMINDER_LEAD_WAKEUP);
        putInt2(key, nminute);
    }

    public final int getAppLanguage() {
        String strKey = userScopedKey(KEY_APP_LANGUAGE);
        if (strKey != null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                return ClingSharedPreferenceUtil.preferences.getInt(strKey, 0);
            }
        }
        return 0;
    }

    public final String getMedicineDefaultImage() {
        return getStringPref(userScopedKey(KEY_MEDICINE_DEFAULT_IMAGE));
    }

    public final void setMedicineDefaultImage(String strVersion) {
        putString2(userScopedKey(KEY_MEDICINE_DEFAULT_IMAGE), strVersion);
    }

    public final boolean isMainpageBlackBg() {
        String strKey = userScopedKey(KEY_MAIN_PAGE_BLACK_BG);
        if (strKey != null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                return ClingSharedPreferenceUtil.preferences.getBoolean(strKey, false);
            }
        }
        return false;
    }

    public final void setMainpageBlackBg(boolean isBlack) {
        String strKey = userScopedKey(KEY_MAIN_PAGE_BLACK_BG);
        if (strKey != null) {
            putBool(strKey, isBlack);
        }
    }

    public final boolean isAppLanguageChanged() {
        String strKey = userScopedKey(KEY_CLING_APP_LANGUAGE_CHANGED);
        if (strKey != null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                return ClingSharedPreferenceUtil.preferences.getBoolean(strKey, false);
            }
        }
        return false;
    }

    public final void setAppLanguageChanged(boolean appLanguageChanged) {
        String strKey = userScopedKey(KEY_CLING_APP_LANGUAGE_CHANGED);
        if (strKey != null) {
            putBool(strKey, appLanguageChanged);
        }
    }

    public final boolean isDialogNoPrompt() {
        // Stored unscoped, so the choice is shared by every user.
        return getBooleanPref(KEY_CLING_DIALOG_NO_PROMPT);
    }

    public final void setDialogNoPrompt(boolean dialogNoPrompt) {
        putBool(KEY_CLING_DIALOG_NO_PROMPT, dialogNoPrompt);
    }

    public final Map<String, String> getLoginAccountMap() {
        // Entries are "name,pass" texts, plus one marker entry "default_cling_login_name,<name>"
        // that names the default. The first loop finds that name, and the second returns the entry
        // whose first field equals it. Example: {"default_cling_login_name,user1", "user1,pw1"}
        // gives cling_login_name=user1 and cling_login_pass=pw1.
        Map<String, String> loginInfoMap = new HashMap<>();
        Set<String> loginNamePassSet = getLoginNamePass();
        if (loginNamePassSet == null) {
            return null;
        }
        String strDefaultLoginInfo = null;
        for (String loginNamePass : loginNamePassSet) {
            if (loginNamePass == null) {
                continue;
            }

            String[] loginStrings = loginNamePass.split(",");
            // Entries with fewer than two comma fields are skipped; only the first two fields are
            // used.
            if (loginStrings.length < 2) {
                continue;
            }

            if (loginStrings[0].equals(KEY_ACCOUNT_DEFAULT_NAME)) {
                strDefaultLoginInfo = loginStrings[1];
            }
        }

        if (strDefaultLoginInfo != null) {
            for (String loginNamePass : loginNamePassSet) {
                if (loginNamePass == null) {
                    continue;
                }

                String[] loginStrings = loginNamePass.split(",");
                if (loginStrings.length < 2) {
                    continue;
                }

                if (loginStrings[0].equals(strDefaultLoginInfo)) {
                    loginInfoMap.put(KEY_LOGIN_NAME, loginStrings[0]);
                    loginInfoMap.put(KEY_LOGIN_PASS, loginStrings[1]);
                    return loginInfoMap;
                }
            }
        }

        // An empty map, not null, is returned when there is no default marker or no entry matches
        // it.
        return loginInfoMap;
    }

    public final Set<Map<String, String>> getLoginAccounts() {
        Set<String> loginNamePassSet = getLoginNamePass();
        if (loginNamePassSet == null) {
            return null;
        }

        // Stays null when every entry is skipped, so callers get null instead of an empty set.
        Set<Map<String, String>> loginInfos = null;
        for (String loginNamePass : loginNamePassSet) {
            if (loginNamePass == null) {
                continue;
            }

            String[] loginStrings = loginNamePass.split(",");
            if (loginStrings.length < 2) {
                continue;
            }

            // The default marker is not an account and is left out.
            if (loginStrings[0].equals(KEY_ACCOUNT_DEFAULT_NAME)) {
                continue;
            } else {
                Map<String, String> loginInfoMap = new HashMap<>();
                loginInfoMap.put(KEY_LOGIN_NAME, loginStrings[0]);
                loginInfoMap.put(KEY_LOGIN_PASS, loginStrings[1]);
                if (loginInfos == null) {
                    loginInfos = new HashSet<>();
                }

                // Maps with the same name and password are equal, so such entries collapse into
                // one.
                loginInfos.add(loginInfoMap);
            }
        }

        return loginInfos;
    }

    public final void saveBleDeviceAddress(String strDeviceAddr, String strDeviceName) {
        // Either value null skips the save.
        if (strDeviceAddr == null || strDeviceName == null) {
            return;
        }

        // An address that findBleDeviceAddress already resolves to a non-empty name is not stored
        // again.
        String strExist = findBleDeviceAddress(strDeviceAddr);
        if (strExist != null) {
            return;
        }

        HashSet<String> bleDevAddrSet = null;
        if (ClingSharedPreferenceUtil.preferences != null) {
            // The set from getStringSet must not be modified, so entries are added to a copy that
            // is then written back whole.
            bleDevAddrSet = new HashSet<>(ClingSharedPreferenceUtil.preferences.getStringSet(KEY_CLING_BLE_DEVICE_ADDR, new HashSet<String>()));
            bleDevAddrSet.add(strDeviceAddr + "," + strDeviceName);

            for (String s : bleDevAddrSet) {
                LogUtil.logInfo(TAG, "saved device addr: " + s);
            }

            ClingSharedPreferenceUtil.preferences.edit().putStringSet(KEY_CLING_BLE_DEVICE_ADDR, bleDevAddrSet).commit();
        }
    }

    public final String findBleDeviceAddress(String strDeviceAddr) {
        HashSet<String> bleDevAddrSet = null;
        if (ClingSharedPreferenceUtil.preferences != null) {
            // Missing key or handle gives null, and so does the method.
            bleDevAddrSet = (HashSet<String>) ClingSharedPreferenceUtil.preferences.getStringSet(KEY_CLING_BLE_DEVICE_ADDR, null);
        }

        if (bleDevAddrSet == null) {
            return null;
        }

        String bleDevName = null;
        String[] bleDev = null;
        for (String s : bleDevAddrSet) {
            if (s == null) {
                continue;
            }
            bleDev = s.split(",");
            if (bleDev.length < 2) {
                continue;
            }

            // Matching uses contains, so the query may be part of the stored address: a stored
            // "dev-01,Tracker" queried with "dev-0" returns "Tracker". The first match with a
            // non-empty name in the set's iteration order wins.
            if (bleDev[0].contains(strDeviceAddr)) {
                bleDevName = bleDev[1];
                if ((bleDevName != null) && (bleDevName.length() > 0)) {
                    return bleDev[1];
                }
            }
        }

        return null;
    }

    public final String getSandboxEmail() {
        if (ClingSharedPreferenceUtil.preferences != null) {
            // Returns null when no email is stored but "" when the handle is missing.
            return ClingSharedPreferenceUtil.preferences.getString(KEY_CLING_SANDBOX_EMAIL_ADDRESS, null);
        }
        return "";
    }

    public final void setSandboxEmail(String email) {
        putString2(KEY_CLING_SANDBOX_EMAIL_ADDRESS, email);
    }

    public final String getSandboxMinuteUploadKey() {
        return getStringPref(KEY_CLING_SANDBOX_UPLOAD_KEY);
    }

    public final void setSandboxMinuteUploadKey(String strUploadKey) {
        // A null key is ignored, so the stored key cannot be cleared through this setter.
        if (strUploadKey != null) {
            putString2(KEY_CLING_SANDBOX_UPLOAD_KEY, strUploadKey);
        }
    }

    public final String getBleEmailDayCount() {
        return getStringPref(KEY_CLING_BLE_LAST_EMAIL_MINUTE_DATA_DAY_TIME);
    }

    public final void setBleEmailDayCount(final String dayCount) {
        putString2(KEY_CLING_BLE_LAST_EMAIL_MINUTE_DATA_DAY_TIME, dayCount);
    }

    public final String getYqlRegion() {
        return getStringPref(KEY_YQL_REGION);
    }

    public final void setYqlRegion(String strLocationInfo) {
        if (strLocationInfo != null) {
            putString2(KEY_YQL_REGION, strLocationInfo);
        }
    }

    public final String getYqlCity() {
        return getStringPref(KEY_YQL_CITY);
    }

    public final void setYqlCity(String strLocationInfo) {
        if (strLocationInfo != null) {
            putString2(KEY_YQL_CITY, strLocationInfo);
        }
    }

    public final void setYqlCountry(String strLocationInfo) {
        if (strLocationInfo != null) {
            putString2(KEY_YQL_COUNTRY, strLocationInfo);
        }
    }

    public final String getWeatherForecast() {
        return getStringPref(weatherForecastKey());
    }

    public String weatherForecastKey() {
        // The key includes the begin of today, e.g. "cling_weather_forecast_key_T" for a day
        // beginning at T seconds, so it changes when the date changes.
        return KEY_CLING_WEATHER_FORECAST + "_" + DateUtils.getTodayBeginSeconds();
    }

    public final boolean isWeatherForecastCurrent() {
        final String strKey = weatherForecastKey();
        // The base key holds the day-specific key of the last forecast saved, and the forecast is
        // current only when that equals today's key.
        final String strWeatherForecastKey = getStringPref(KEY_CLING_WEATHER_FORECAST);
        return ((strWeatherForecastKey != null) && (strKey.equals(strWeatherForecastKey)));
    }

    public final void removeWeatherForecast() {
        // Removes the forecast that the base key points to, not today's; the base key itself
        // stays.
        final String strKey = getStringPref(KEY_CLING_WEATHER_FORECAST);
        if ((strKey != null) && (strKey.length() > 0)) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                ClingSharedPreferenceUtil.preferences.edit().remove(strKey).commit();
            }
        }
    }

    public final void setWeatherForecast(final String strWeatherForecast) {
        final String strKey = weatherForecastKey();
        // The forecast is written before the pointer under the base key, in two commits.
        putString2(strKey, strWeatherForecast);
        putString2(KEY_CLING_WEATHER_FORECAST, strKey);
    }

    public final void setLaunchTime(long nLaunchTime) {
        putLong(KEY_CLING_LAUNCHTIME, nLaunchTime);
    }

    public final String getBindName() {
        // Example: a hardware version "ABCDE1234" gives "1234". Null or fewer than five characters
        // gives null.
        final String strVersion = DeviceState.getInstance().hardwareVersion;

        if (null == strVersion) {
            return null;
        }

        if (strVersion.length() < 5) {
            return null;
        }
        return strVersion.substring(strVersion.length() - 4);
    }

    public final boolean isAccountBound() {
        // Depends only on getBindName, so a hardware version of five or more characters counts as
        // bound.
        String strBindName = getBindName();
        if (strBindName == null) {
            LogUtil.logInfo(TAG, "isAccountBounded(), bindname=null");
            return false;
        }

        LogUtil.logInfo(TAG, "isAccountBounded(), bindname=" + strBindName);
        return true;
    }

    public final boolean isLoggedIn() {
        // Depends only on DeviceState's serialNumber, not on the stored login flag.
        if (DeviceState.getInstance().serialNumber == null) {
            return false;
        }

        return true;
    }

    public final void setAppBackgrounding(boolean isBackgrounding) {
        // Stored unscoped, shared by every user.
        putBool(KEY_APP_BACKGROUNDING, isBackgrounding);
    }

    public final boolean isAppBackgrounding() {
        return getBooleanPref(KEY_APP_BACKGROUNDING);
    }

    public final boolean isSkipSnsNotif() {

        return getBooleanPref(KEY_LAST_WRONG_SKUTYPE_HARDWAREID);
    }

    public final void setSkipSnsNotif(boolean bIsSkipSnsNotif) {
        putBool(KEY_LAST_WRONG_SKUTYPE_HARDWAREID, bIsSkipSnsNotif);
    }

    public final String getEteConfigServerAddr() {
        return getStringPref(KEY_ETE_CONFIG_SERVER_ADDR);
    }

    public final void setEteServerAddr(String strEteServerAddr) {
        // Null or empty text is ignored, so the address cannot be cleared here; the port setter
        // below works the same way.
        if (!TextUtils.isEmpty(strEteServerAddr)) {
            putString2(KEY_ETE_CONFIG_SERVER_ADDR, strEteServerAddr);
        }
    }

    public final String getEteConfigServerPort() {
        return getStringPref(KEY_ETE_CONFIG_SERVER_PORT);
    }

    public final void setEteServerPort(String strEteServerPort) {
        if (!TextUtils.isEmpty(strEteServerPort)) {
            putString2(KEY_ETE_CONFIG_SERVER_PORT, strEteServerPort);
        }
    }

    public final boolean isEteConfigServerDone() {
        return getBooleanPref(KEY_ETE_CONFIG_SERVER_DONE);
    }

    public final void setEteConfigDone(boolean bIsEteConfigDone) {
        putBool(KEY_ETE_CONFIG_SERVER_DONE, bIsEteConfigDone);
    }

    public final void setNewTempAlarm(int temperature) {
        String key = userScopedKey(KEY_NEW_TEMP_ALARM);
        // userScopedKey always returns non-empty text, so TextUtils checks on its result always
        // pass.
        if (!TextUtils.isEmpty(key)) {
            putInt2(key, temperature);
        }
    }

    public final void setHelaSweatLactic(boolean openFlag) {
        String key = userScopedKey(KEY_HELA_SWEAT_LACTIC);
        if (!TextUtils.isEmpty(key)) {
            putBool(key, openFlag);
        }
    }

    public final void setNewCaloriesStandard(boolean bNewCaloriesStandard) {
        String key = userScopedKey(KEY_SELECT_NEW_CALORIES_STANDARD);
        if (key != null) {
            putBool(key, bNewCaloriesStandard);
        }
    }

    public final boolean isNewCaloriesStandard() {
        String key = userScopedKey(KEY_SELECT_NEW_CALORIES_STANDARD);
        if (key != null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                return ClingSharedPreferenceUtil.preferences.getBoolean(key, false);
            }
        }
        return false;
    }

    public final void setCheckSdkSuccessTime(long nCheckSdkSuccessTime) {
        String key = userScopedKey(KEY_CLING_CHECK_SDK_SUCCESS_TIME);
        if (!TextUtils.isEmpty(key)) {
            putLong(key, nCheckSdkSuccessTime);
        }
    }

    public final long getCheckSdkSuccessTime() {
        long lastCheckSdkSuccessTime = 0L;
        final String key = userScopedKey(KEY_CLING_CHECK_SDK_SUCCESS_TIME);
        if (ClingSharedPreferenceUtil.preferences != null) {
            lastCheckSdkSuccessTime = ClingSharedPreferenceUtil.preferences.getLong(key, 0);
            LogUtil.logInfo(TAG, "lastCheckSdkSuccessTime" + lastCheckSdkSuccessTime);
        }
        return lastCheckSdkSuccessTime;
    }

    public final long getLastUploadDayTotalTime() {
        // Stored in milliseconds, unlike the upload time above; setLastUploadDayTimeIfValid
        // converts between the two units.
        final String key = userScopedKey(KEY_CLING_LAST_UPLOAD_DAY_TOTAL_TIME);
        long lastTime = 0;
        if (ClingSharedPreferenceUtil.preferences != null) {
            try {
                // Same float fallback as getLastUploadTime for values stored as floats.
                lastTime = ClingSharedPreferenceUtil.preferences.getLong(key, 0);
            } catch (ClassCastException ex) {
                lastTime = (long) ClingSharedPreferenceUtil.preferences.getFloat(key, 0);
            }
        }
        return lastTime;
    }

    public final void setLastUploadDayTotalTime(long lastUploadTime) {
        final String key = userScopedKey(KEY_CLING_LAST_UPLOAD_DAY_TOTAL_TIME);
        if (key != null) {
            putLong(key, lastUploadTime);
        }
    }

    public final long getLastUploadSportTime() {
        // 0 when no sport upload time was stored; setLastUploadSportTimeIfValid relies on this
        // value.
        final String key = userScopedKey(KEY_CLING_LAST_UPLOAD_SPORT_TIME);
        long lastTime = 0;
        if (ClingSharedPreferenceUtil.preferences != null) {
            try {
                lastTime = ClingSharedPreferenceUtil.preferences.getLong(key, 0);
            } catch (ClassCastException ex) {
                lastTime = (long) ClingSharedPreferenceUtil.preferences.getFloat(key, 0);
            }
        }
        return lastTime;
    }

    public final void setLastUploadSportTime(long lastUploadSportTime) {
        final String key = userScopedKey(KEY_CLING_LAST_UPLOAD_SPORT_TIME);
        if (key != null) {
            putLong(key, lastUploadSportTime);
        }
    }

    public final void setLocationAlertMainActi(boolean bIsCommand) {
        final String key = userScopedKey(KEY_LOCATION_ALERT_MAIN_ACTI);
        if (null != key) {
            putBool(key, bIsCommand);
        }
    }

    public final void setLocationAlertSignIn(boolean bIsCommand) {
        final String key = userScopedKey(KEY_LOCATION_ALERT_SIGN_IN);
        if (null != key) {
            putBool(key, bIsCommand);
        }
    }

    public final boolean isLocationAlertMainActi() {
        final String key = userScopedKey(KEY_LOCATION_ALERT_MAIN_ACTI);
        if (key != null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                return ClingSharedPreferenceUtil.preferences.getBoolean(key, false);
            }
        }
        return false;
    }

    public final boolean isLocationAlertSignIn() {
        final String key = userScopedKey(KEY_LOCATION_ALERT_SIGN_IN);
        if (key != null) {
            if (ClingSharedPreferenceUtil.preferences != null) {
                return ClingSharedPreferenceUtil.preferences.getBoolean(key, false);
            }
        }
        return false;
    }

    public final void setDailyGoals(int step, int cal, int sleep) {
        // The three goals are written in three separate commits, so a failure part way can leave
        // them mixed.
        String strKey = userScopedKey(KEY_USER_DAILY_GOAL_STEP);
        if (!TextUtils.isEmpty(strKey)) {
            putInt2(strKey, step);
        }
        strKey = userScopedKey(KEY_USER_DAILY_GOAL_CAL);
        if (!TextUtils.isEmpty(strKey)) {
            putInt2(strKey, cal);
        }
        strKey = userScopedKey(KEY_USER_DAILY_GOAL_SLEEP);
        if (!TextUtils.isEmpty(strKey)) {
            putInt2(strKey, sleep);
        }
    }

    public DayGoals getDailyGoals() {
        final DayGoals goals = new DayGoals();
        // Defaults apply to any goal never stored, and to all three when the handle is missing.
        goals.stepsGoal = 5000;
        goals.caloriesGoal = 3000;
        goals.sleepGoal = 25200;

        if (ClingSharedPreferenceUtil.preferences == null) {
            return goals;
        }

        String strKey = userScopedKey(KEY_USER_DAILY_GOAL_STEP);
        if (!TextUtils.isEmpty(strKey)) {
            goals.stepsGoal = ClingSharedPreferenceUtil.preferences.getInt(strKey, 5000);
        }
        strKey = userScopedKey(KEY_USER_DAILY_GOAL_CAL);
        if (!TextUtils.isEmpty(strKey)) {
            goals.caloriesGoal = ClingSharedPreferenceUtil.preferences.getInt(strKey, 3000);
        }
        strKey = userScopedKey(KEY_USER_DAILY_GOAL_SLEEP);
        if (!TextUtils.isEmpty(strKey)) {
            goals.sleepGoal = ClingSharedPreferenceUtil.preferences.getInt(strKey, 25200);
        }

        return goals;
    }

    public final void setBloodPressure(int nHigh, int nLow, long secSync) {
        // High, low and sync time are stored separately per user; the getters below read 0 for
        // anything unset.
        final String keyHigh = userScopedKey(KEY_BLOODPRESSURE_HIGH);
        final String keyLow = userScopedKey(KEY_BLOODPRESSURE_LOW);
        final String keyTime = userScopedKey(KEY_BLOODPRESSURE_TIME);
        if (keyHigh != null) {
            putInt2(keyHigh, nHigh);
        }
        if (keyLow != null) {
            putInt2(keyLow, nLow);
        }
        if (keyTime != null) {
            putLong(keyTime, secSync);
        }
    }

    public final int getBloodPressureHp() {
        int iRetVal = 0;
        String strKey = userScopedKey(KEY_BLOODPRESSURE_HIGH);
        if (null != strKey) {
            if (ClingSharedPreferenceUtil.preferences != null)
                iRetVal = ClingSharedPreferenceUtil.preferences.getInt(strKey, 0);
        }
        return iRetVal;
    }

    public final int getBloodPressureLp() {
        int iRetVal = 0;
        String strKey = userScopedKey(KEY_BLOODPRESSURE_LOW);
        if (null != strKey) {
            if (ClingSharedPreferenceUtil.preferences != null)
                iRetVal = ClingSharedPreferenceUtil.preferences.getInt(strKey, 0);
        }
        return iRetVal;
    }

    public final long getBloodPressureTime() {
        long iRetVal = 0;
        String strKey = userScopedKey(KEY_BLOODPRESSURE_TIME);
        if (null != strKey) {
            if (ClingSharedPreferenceUtil.preferences != null)
                iRetVal = ClingSharedPreferenceUtil.preferences.getLong(strKey, 0);
        }
        return iRetVal;
    }

    private String disconnectCountKey() {
        // The hardware version is appended with no separator, and a null version gives the suffix
        // "null". The count is kept per device, not per user.
        return KEY_DISCONNECT_COUNT + DeviceState.getInstance().hardwareVersion;
    }

    public final void incrementDisconnectCount() {
        String strKey = disconnectCountKey();
        // A missing count reads 0, so the first call stores 1.
        int iValue = getIntPref(strKey);
        iValue += 1;
        putInt2(strKey, iValue);
    }

    public final void setWeatherAqi(String strWeatherAqi) {
        putString2(KEY_WEATHER_AQI, strWeatherAqi);
    }

    public final String getWeatherAqi() {
        return getStringPref(KEY_WEATHER_AQI);
    }

    public void setStructureMapUsersDomains(String strUserDomains) {
        if (strUserDomains != null) {
            // A null value is ignored, so the stored domains cannot be cleared through this
            // setter.
            putString2(KEY_CLING_STRUCTURE_MAP_USERS_DOMAINS, strUserDomains);
        }
    }

    public String getStructureMapUsersDomains() {
        return getStringPref(KEY_CLING_STRUCTURE_MAP_USERS_DOMAINS);
    }

    public void setStaticEphemerisUpdateTime(long secUpdateTime) {
        final String key = userScopedKey(KEY_STATICEPHEMERIS_UPDATE_TIME);
        if (key != null) {
            putLong(key, secUpdateTime);
        }
    }

    public long getStaticEphemerisUpdateTime() {
        final String key = userScopedKey(KEY_STATICEPHEMERIS_UPDATE_TIME);
        long lastTime = 0;
        if (ClingSharedPreferenceUtil.preferences != null) {
            lastTime = ClingSharedPreferenceUtil.preferences.getLong(key, 0);
        }
        return lastTime;
    }

    public void setEphemerisUpdateTime(long secUpdateTime) {
        final String key = userScopedKey(KEY_EPHERMERIS_UPDATE_TIME);
        if (key != null) {
            putLong(key, secUpdateTime);
        }
    }

    public long getEphemerisUpdateTime() {
        final String key = userScopedKey(KEY_EPHERMERIS_UPDATE_TIME);
        long lastTime = 0;
        if (ClingSharedPreferenceUtil.preferences != null) {
            lastTime = ClingSharedPreferenceUtil.preferences.getLong(key, 0);
        }
        return lastTime;
    }

    private String userScopedKey(String strKey) {
        // Example: key "cling_reminder_key" with status 42 gives "cling_reminder_key_42". A null
        // shared helper gives the id 0.
        int iUid = 0;
        final MemberProfile mp = DeviceState.getInstance().getSharedHelper();
        if (mp != null) {
            iUid = mp.status;
        }
        return String.format(Locale.US, "%s_%d", strKey, iUid);
    }

    /**
     * Helper function to append the current user id to keys
     *
     * @param key
     * @return
     */
    public String appendUserId(final String key) {
        // Example: "cling_group_stepgoal" for user 42 gives "cling_group_stepgoal42". A null key
        // returns null instead of "null42".
        if (key == null) {
            return null;
        }
        return key + getCurrentUserId();
    }

    public void saveRecentAvatars(String strMac, Set<String> occurringValues) {
        if (strMac == null) {
            return;
        }
        // Keys are per user and per strMac, with strMac appended directly to the scoped key.
        final String key = userScopedKey(KEY_MOST_RECENT_AVATAR) + strMac;

        if (ClingSharedPreferenceUtil.preferences != null) {
            SharedPreferences.Editor editor = null;
            // A null or empty set removes the stored entry; when there is no entry to remove, the
            // method returns without an empty commit.
            if ((occurringValues != null) && (occurringValues.size() > 0)) {
                editor = ClingSharedPreferenceUtil.preferences.edit().putStringSet(key, occurringValues);
            } else {
                if (!ClingSharedPreferenceUtil.preferences.contains(key)) {
                    return;
                }
                editor = ClingSharedPreferenceUtil.preferences.edit().remove(key);
            }
            editor.commit();
        }
    }

    public Set<String> getRecentAvatars(String strMac) {
        if (strMac == null) {
            return null;
        }
        final String key = userScopedKey(KEY_MOST_RECENT_AVATAR) + strMac;
        // Returns the stored set or null when nothing is stored, and an empty set only when the
        // handle is missing.
        Set<String> avatarSet = new HashSet<>();
        if (ClingSharedPreferenceUtil.preferences != null) {
            avatarSet = ClingSharedPreferenceUtil.preferences.getStringSet(key, null);
        }
        return avatarSet;
    }

    public String getLoginPassFromMap(Map<String, String> userMap) {
        if (userMap == null) {
            return null;
        }

        // A map without this key gives null.
        return userMap.get(KEY_LOGIN_PASS);
    }

    public String getLoginNameFromMap(Map<String, String> userMap) {
        if (userMap == null) {
            return null;
        }

        return userMap.get(KEY_LOGIN_NAME);
    }

    /**
     * Only accept upload times after the minimum valid time and before the stored one
     */
    public void setLastUploadTimeIfValid(long nLastUploadTime) {
        // Only moves the stored time backward: the value must be above the sec2014 bound and below
        // the stored time. With nothing stored the stored time reads 0, so no value is accepted.
        long sec2014 = 1388505600;
        long seclastuploadtime = getLastUploadTime();
        if ((nLastUploadTime > sec2014) && (nLastUploadTime < seclastuploadtime)) {
            // setLastUploadTime also clamps to the current time before storing.
            setLastUploadTime(nLastUploadTime);
        }
    }

    public void setLastUploadDayTimeIfValid(long nLastUploadDayTime) {
        long sec2014 = 1388505600;
        // The stored value is in milliseconds and is compared in seconds. A stored
        // 1,500,000,000,000 ms compares as 1,500,000,000 s, so an argument of 1,400,000,000 passes
        // and is stored as 1,400,000,000,000 ms.
        long seclastuploaddaytime = getLastUploadDayTotalTime() / 1000;
        if ((nLastUploadDayTime > sec2014) && (nLastUploadDayTime < seclastuploaddaytime)) {
            setLastUploadDayTotalTime(nLastUploadDayTime * 1000);
        }
    }

    public void setLastUsedServerDomain(String strServerDomain) {
        // Null or empty text is ignored.
        if (!TextUtils.isEmpty(strServerDomain)) {
            putString2(KEY_LAST_USED_SERVER_DOMAIN, strServerDomain);
        }
    }

    public final String getLastUsedServerDomain() {
        String strDomain = getStringPref(KEY_LAST_USED_SERVER_DOMAIN);
        // A trailing "/" is added when missing, so "host" reads back as "host/".
        if (!TextUtils.isEmpty(strDomain) && !strDomain.endsWith("/")) {
            strDomain = strDomain + "/";
        }
        return strDomain;
    }

    private static final String KEY_LAST_DATA_TIME = "cling_last_data_time";
    private static final String KEY_LAST_SLEEP_CALCULATED_TIME = "cling_last_sleep_calculated_time";
    private static final String KEY_REGISTER_STATE = "cling_register_state";
    private static final String KEY_WRIST_ON = "cling_wrist_on";
    private static final String KEY_APP_ACTIVE = "cling_app_active";
    private static final String KEY_UNIT_TYPE = "cling_unit_type";
    private static final String KEY_TIME_FORMAT_TYPE = "cling_time_format_type";

    /**
     * With skipSync a binding is stored without the server call that completes it, with localOnly
     * an unbinding stays on the phone.
     */
    public static boolean skipSync = false;
    public static boolean localOnly = false;

    public static void setRegisterState(int state) {
        // Static, so it goes through getInstance and may create the singleton; the state is stored
        // unscoped.
        getInstance().putInt2(KEY_REGISTER_STATE, state);
    }

    // the bound device's model, from the device type DisplayUtils keeps
    public static boolean isPeakWatch() {
        // Each of these four reads DisplayUtils.getClingDeviceType() anew and compares it with a
        // different fixed code, so for one device type value at most one of them is true.
        return DisplayUtils.getClingDeviceType() == 21;
    }

    public static boolean isPeakBand() {
        return DisplayUtils.getClingDeviceType() == 22;
    }

    public static boolean isPeakTracker() {
        return DisplayUtils.getClingDeviceType() == 23;
    }

    public static boolean isNbIotDevice() {
        return DisplayUtils.getClingDeviceType() == 24;
    }

    public final int getProductType() {
        // Returns the raw device type code without mapping it.
        return DisplayUtils.getClingDeviceType();
    }

    /**
     * The firmware version the bound band reported.
     */
    public final String getOtaName() {
        // Read from DeviceState's device info on each call; nothing is stored.
        return DeviceState.getInstance().getDeviceInfo().softwareVersion;
    }

    public final void setLastDataTime(long secTime) {
        // Per user through userScopedKey.
        putLong(userScopedKey(KEY_LAST_DATA_TIME), secTime);
    }

    public final long getLastSleepCalculatedTime() {
        // Reads 0 when the value was never stored.
        return getLongPref(userScopedKey(KEY_LAST_SLEEP_CALCULATED_TIME));
    }

    /**
     * Same backward-only rule as setLastUploadTimeIfValid, applied to the sport upload time.
     */
    public void setLastUploadSportTimeIfValid(long nLastUploadSportTime) {
        long sec2014 = 1388505600;
        // Reads the stored sport time fresh on each call; with nothing stored it reads 0 and no
        // value is accepted.
        if ((nLastUploadSportTime > sec2014) && (nLastUploadSportTime < getLastUploadSportTime())) {
            setLastUploadSportTime(nLastUploadSportTime);
        }
    }

    // the units and the time format of the user's profile
    public final int getUnitType() {
        // Both the unit type and the time format read 0 when unset.
        return getIntPref(userScopedKey(KEY_UNIT_TYPE));
    }

    public final int getTimeFormatType() {
        return getIntPref(userScopedKey(KEY_TIME_FORMAT_TYPE));
    }

    // height in cm and weight in kg of the signed-in user
    public final int getUserHeight() {
        // The cast truncates toward zero, so a height of 175.9 gives 175; the weight getter below
        // does the same.
        return (int) DeviceState.getInstance().getSharedHelper().height;
    }

    public final int getUserWeight() {
        return (int) DeviceState.getInstance().getSharedHelper().weight;
    }

    public final void setWristOn(boolean bWristOn) {
        // The in-memory flag is updated before the per-user stored flag, so it changes even when
        // the store is not open.
        DeviceState.getInstance().wristOn = bWristOn;
        putBool(userScopedKey(KEY_WRIST_ON), bWristOn);
    }

    public final void setActive(boolean bActive) {
        // Stored unscoped, unlike the wrist flag above.
        putBool(KEY_APP_ACTIVE, bActive);
    }

    /**
     * Forgets the bound band of the signed-in user.
     */
    public final void clearBinding() {
        // Removing the cling id and nulling the hardware version makes getBindName return null, so
        // isAccountBound gives false and disconnectCountKey uses the "null" suffix.
        removePref("clingid");
        DeviceState.getInstance().hardwareVersion = null;
    }

    /**
     * Forgets the signed-in user on logout: tokens, login flag and current user; the stored
     * accounts stay for the next sign-in.
     */
    public final void clearUserData() {
        // Order: the access token key is removed, the login flag key is removed and sensorReady
        // set to false, and the stored user id becomes 0. If the shared helper's status is also 0,
        // getCurrentUserId then returns 0, not -1.
        setUserAccessToken(null);
        setLoginFlag(false);
        setCurrentUserId(0);
    }
}
