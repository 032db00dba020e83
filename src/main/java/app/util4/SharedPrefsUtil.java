/*
 * Wraps the app's private SharedPreferences file in a lazily created singleton that stores paired
 * device addresses and per-user values. Per-user keys are a base key with the current user id
 * appended. That id comes from the in-memory UserSession when it is positive, or from the stored
 * current_userid otherwise. Device addresses live in one string set of "name,address" entries.
 * Writes use commit, so each finishes before its method returns.
 */
package app.util4;

import util.TagLog;

import app.util.DisplayUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;

public class SharedPrefsUtil {

    private static String TAG = "ClingSharedPreferenceUtil";
    /**
     * Stays null if DisplayUtils has no context at the moment the singleton is first created.
     */
    private SharedPreferences prefs;

    private SharedPrefsUtil() {
        TagLog.enableTag(TAG);
        Context context = DisplayUtils.getContext();
        if (context != null) {
            prefs = context.getSharedPreferences("cling", Context.MODE_PRIVATE);
        }
    }

    public static SharedPrefsUtil getInstance() {
        return PrefsHolder.INSTANCE;
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale. For example, base "abc" with
     * user 42 gives "abc_42", and an unknown user gives "abc_-1".
     */
    private String keyWithUserId(String keyBase) {
        int userId = getCurrentUserId();
        String key = String.format(Locale.US, "%s_%d", keyBase, userId);
        return key;
    }

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches PrefsHolder, and class
     * initialization guarantees this happens only once.
     */
    private static abstract class PrefsHolder {
        private static SharedPrefsUtil INSTANCE = new SharedPrefsUtil();
    }

    /**
     * Does nothing when either argument is null or when findDeviceAddress already finds an address
     * for the name, so a name that has an address keeps it.
     */
    public void saveDeviceAddress(String name, String address) {
        if (name != null && address != null) {
            if (findDeviceAddress(name) != null) {
                return;
            }

            HashSet<String> nameSet = (HashSet) prefs.getStringSet("cling_ble_device_address_key", null);
            if (nameSet == null) {
                nameSet = new HashSet<String>();
            } else {
                // the set returned by SharedPreferences must not be modified, so work on a copy
                nameSet = new HashSet<String>(nameSet);
            }

            // Each entry is a single "name,address" string that findDeviceAddress splits back
            // apart on commas.
            nameSet.add(name + "," + address);
            for (String s : nameSet) {
                TagLog.info(TAG, "saved device addr: " + s);
            }

            prefs.edit().putStringSet("cling_ble_device_address_key", nameSet).commit();
        }
    }

    public String findDeviceAddress(String name) {
        String address = null;
        HashSet<String> nameSet = (HashSet) prefs.getStringSet("cling_ble_device_address_key", null);
        if (nameSet == null) {
            return null;
        }

        // Set iteration order is not fixed, so when several entries match, the one returned can
        // vary. The first match with a non-empty address ends the loop. Matching uses contains, so
        // a stored "dev12" also answers a query for "dev1".
        for (String s : nameSet) {
            if (s == null) {
                continue;
            }

            String[] devs = s.split(",");
            if (devs.length < 2) {
                continue;
            }

            if (devs[0].contains(name)) {
                if (devs[1] != null && devs[1].length() > 0) {
                    address = devs[1];
                    break;
                }
            }
        }

        return address;
    }

    /**
     * Falls back to 70 when nothing is stored under the current user's key.
     */
    public int getRestingHeartRate() {
        int defaultHr = 70;
        String key = keyWithUserId("gomore_hr_resting");
        if (key != null) {
            return prefs.getInt(key, defaultHr);
        }
        return defaultHr;
    }

    /**
     * The type is appended after the user id, so user 42 and type "run" read the base key followed
     * by "_42run".
     */
    public String getLastChecksumType(String type) {
        String key = keyWithUserId("gomore_last_checksum_type_");
        if (key != null) {
            return prefs.getString(key + type, null);
        }
        return null;
    }

    public int getLastHrMaxType(String type) {
        String key = keyWithUserId("gomore_last_hrmax_type_");
        if (key != null) {
            return prefs.getInt(key + type, 0);
        }
        return 0;
    }

    /**
     * A positive session id wins. Otherwise the stored current_userid is used, or -1 if it was
     * never saved.
     */
    public int getCurrentUserId() {
        int userId = UserSession.getInstance().userId;
        if (userId > 0) return userId;
        return prefs.getInt("current_userid", -1);
    }

    /**
     * commit writes synchronously, and its boolean success result is ignored.
     */
    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void saveLastChecksumType(String checksum, String type) {
        String key = keyWithUserId("gomore_last_checksum_type_");
        if (key != null) {
            saveString(key + type, checksum);
        }
    }

    public void saveLastHrMaxType(int hrmax, String type) {
        String key = keyWithUserId("gomore_last_hrmax_type_");
        if (key != null) {
            saveInt(key + type, hrmax);
        }
    }

    /**
     * Uses the same key scheme as the checksum and hrmax savers: base key, then user id, then
     * type.
     */
    public void saveLastStaminaLevelType(int level, String type) {
        String key = keyWithUserId("gomore_last_stamina_level_type_");
        if (key != null) {
            saveInt(key + type, level);
        }
    }
}
