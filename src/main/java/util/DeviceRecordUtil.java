/*
 * Stores, per account name, the id of the last device bound to it.
 */
package util;

import app.util.ClingSharedPreferenceUtil;

/** Remembers which band an account was last bound to. */
public class DeviceRecordUtil {
    private static final String KEY_PREFIX = "bound_device_";

    public static void recordDevice(String accountName, String deviceId) {
        if (accountName == null || deviceId == null) {
            return;
        }
        // Each account has one key, so a later bind overwrites the earlier device id; null
        // arguments write nothing.
        ClingSharedPreferenceUtil.getInstance().putString2(KEY_PREFIX + accountName, deviceId);
    }
}
