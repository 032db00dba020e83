/*
 * Requests location permission at start-up whenever PermissionUtil reports that any required
 * permission is missing, even if location itself is already granted.
 */
package startup;

import android.app.Activity;

import app.util.PermissionUtil;

/**
 * The main screen's start-up check: the permissions it runs on (location, and those this Android
 * version asks for) are requested when they are missing.
 */
public abstract class StartupHelper {
    public static void check(Activity activity) {
        if (!PermissionUtil.hasAllPermissions(activity)) {
            PermissionUtil.requestLocationPermission(activity);
        }
    }
}
