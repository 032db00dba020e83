/*
 * Keeps named permission arrays and checks or requests them through AndroidX ActivityCompat and
 * ContextCompat. hasAllPermissions and requestPermissions share the static currentPermissions,
 * which updatePermissionList rewrites from VersionUtil's checks before each use, so the set that
 * is checked is also the set that is requested. The remaining helpers check or request an explicit
 * permission or array instead. The getters hand out the shared static arrays themselves.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionUtil {
    
	/**
	 * The four wake-lock arrays have the same content; updatePermissionList chooses among them by
	 * platform version.
	 */
	private static String[] wakeLockPermsDefault = {
        android.Manifest.permission.WAKE_LOCK
    };

    private static String[] wakeLockPermsOld = {
            android.Manifest.permission.WAKE_LOCK
    };

    private static String[] wakeLockPermsQ = {
            android.Manifest.permission.WAKE_LOCK
    };

    private static String[] wakeLockPermsS = {
            android.Manifest.permission.WAKE_LOCK
    };

    /**
     * With this empty list, hasAllPermissions returns true and requestPermissions asks for
     * nothing.
     */
    private static String[] noPermissions = {

    };

    private static String[] notificationPermissions = {
            android.Manifest.permission.POST_NOTIFICATIONS
    };

	public static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	public static String[] backgroundLocationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
	};

	public static String[] contactsPermissions = {
		android.Manifest.permission.READ_CONTACTS,
		android.Manifest.permission.ANSWER_PHONE_CALLS
	};

	public static String[] bluetoothPermissions = {
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
            android.Manifest.permission.BLUETOOTH_CONNECT
	};

	/**
	 * Holds the value until the first updatePermissionList call, and is overwritten on every later
	 * call.
	 */
	private static String[] currentPermissions = wakeLockPermsOld;

	public static boolean hasBluetoothPermissions(Context context) {
		// Checks the three Bluetooth permissions on every version, unlike getBluetoothPermissions,
		// which returns null below its version check.
		return hasPermissions(context, new String[] {
				android.Manifest.permission.BLUETOOTH_SCAN,
				android.Manifest.permission.BLUETOOTH_ADVERTISE,
				android.Manifest.permission.BLUETOOTH_CONNECT
		});
	}

	public static void requestLocationPermission(Activity activity) {
		// Goes through requestPermissions, so what is actually requested is whatever
		// currentPermissions holds after refreshing. The result reaches the activity's permission
		// callback with request code 0.
		final int locationRequestCode = 0;
		requestPermissions(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, locationRequestCode);
	}

	public static void requestPermissions(Activity activity, String permission, int requestCode) {
		// Refreshed right before the request so that it matches the running version.
		updatePermissionList();
		ActivityCompat.requestPermissions(activity, currentPermissions, requestCode);
	}

	public static boolean hasAllPermissions(Activity activity) {
        LogUtil.enableTag("ClingPermissionUtil");
        updatePermissionList();
		boolean permissionsGranted = true;
		// There is no early exit, so every ungranted entry is logged. Null entries are skipped,
		// and an empty list gives true.
		for(int i=0; i<currentPermissions.length; i++) {
			if (currentPermissions[i] != null && ContextCompat.checkSelfPermission(activity, currentPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.logInfo("ClingPermissionUtil", "the Ungranted permission is " + currentPermissions[i]);
				permissionsGranted = false;
			}

		}
		return permissionsGranted;
	}

	public static boolean hasPermissions(Context context, String[] permission) {
        LogUtil.enableTag("ClingPermissionUtil");
		boolean permissionGranted = true;
		// permission must be non-null; null entries inside it are skipped, and an empty array
		// gives true.
		for(String p: permission) {
			if (p != null && ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
				permissionGranted = false;
		}
		return permissionGranted;
	}

	public static boolean hasPermission(Activity activity, String permission) {
        LogUtil.enableTag("ClingPermissionUtil");
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isPermissionGranted(Context context, String permission) {
		final PackageManager packageManager = context.getPackageManager();
		// Asks PackageManager about the app's own package name rather than checking through the
		// Context.
		if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}

		return false;
	}

	public static String[] getBluetoothPermissions() {
		// Below the version check this gives null, so callers must handle null before iterating.
		if (VersionUtil.isAndroid12OrLater())
			return bluetoothPermissions;
		return null;
	}

	public static String[] getLocationPermissions() {
		// ACCESS_BACKGROUND_LOCATION is added on top of fine and coarse location from the Android
		// 10 check onward.
		if (VersionUtil.isAndroid10OrLater()) //For Android 10 +
			return backgroundLocationPermissions;
		return locationPermissions;
	}

	public static String[] getWakeLockPermissions() {
        return wakeLockPermsS;
    }

    public static String[] getNoPermissions(){
        return noPermissions;
    }

	public static String[] getNotificationPermissions(){return notificationPermissions;}
    
    //permissions be update depend on the  system version
	public static void updatePermissionList() {
        // The first branch whose check passes wins, so the order of tests decides the list; for
        // example, a device that passes isAndroid13OrLater gets only POST_NOTIFICATIONS.
        if (VersionUtil.isAndroid13OrLater())
            currentPermissions = notificationPermissions;
        else if (VersionUtil.isAndroid8OrLater()||VersionUtil.isAndroid12OrLater())
            currentPermissions = noPermissions;
        else if (VersionUtil.isAndroid11OrLater())
            currentPermissions = wakeLockPermsS;
        else if (VersionUtil.isAndroid10OrLater())
            currentPermissions = wakeLockPermsQ;
        else if(!VersionUtil.isAndroid9OrLater())
                currentPermissions = wakeLockPermsOld;
            else
                currentPermissions = wakeLockPermsDefault;

    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // Requests unconditionally, even when the permission is already granted, unlike
        // requestPermissionIfNeeded below.
        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
    }

    public static void requestPermissionIfNeeded(Activity activity, String permission, int requestCode) {
    	// An already granted permission is skipped, so no request is made and no result callback
    	// follows.
    	if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.requestPermissions(
    			activity,
    			new String[] {permission},
    			requestCode);
    	}
    }
}
