package app.util;

import android.os.Build;

/**
 * Android version checks. Each platform level has one check; the other names callers use for the
 * same level delegate to it.
 */
public abstract class VersionUtil {

    private static boolean atLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /** Lollipop (21): BluetoothLeScanner, status bar colour. */
    public static boolean isBleScanSupported() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean supportsStatusBarColor() {
        return isBleScanSupported();
    }

    /** Notification.category and Notification.extras exist from Lollipop (21) and KitKat (19). */
    public static boolean supportsNotificationCategory() {
        return isBleScanSupported();
    }

    public static boolean supportsNotificationExtras() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean supportsCallNotification() {
        return supportsNotificationExtras();
    }

    /** Lollipop only (21, 22): the phones before runtime permissions. */
    public static boolean isLegacyVersion() {
        return isBleScanSupported() && !isAndroidM();
    }

    /** Marshmallow (23): runtime permissions, BLE scans need location, TRANSPORT_LE. */
    public static boolean isAndroidM() {
        return atLeast(Build.VERSION_CODES.M);
    }

    public static boolean isNewerVersion() {
        return isAndroidM();
    }

    public static boolean needsLocationCheck() {
        return isAndroidM();
    }

    public static boolean isTransportLeSupported() {
        return isAndroidM();
    }

    /** Nougat (24): file:// URIs may no longer leave the app. */
    public static boolean isAtLeastNougat() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isNougatOrLater() {
        return isAtLeastNougat();
    }

    public static boolean isAndroidNOrLater() {
        return isAtLeastNougat();
    }

    public static boolean isAndroid7OrLater() {
        return isAtLeastNougat();
    }

    public static boolean needsFileProvider() {
        return isAtLeastNougat();
    }

    public static boolean usesFileProvider() {
        return isAtLeastNougat();
    }

    public static boolean useFileProvider() {
        return isAtLeastNougat();
    }

    public static boolean requiresFileProvider() {
        return isAtLeastNougat();
    }

    public static boolean needsFileUriExposureWorkaround() {
        return isAtLeastNougat();
    }

    public static boolean isAndroid8OrLater() {
        return atLeast(Build.VERSION_CODES.O);
    }

    public static boolean isAndroid9OrLater() {
        return atLeast(Build.VERSION_CODES.P);
    }

    public static boolean isAndroid10OrLater() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    public static boolean isAndroidQPlus() {
        return isAndroid10OrLater();
    }

    public static boolean isAndroidQOrAbove() {
        return isAndroid10OrLater();
    }

    public static boolean isAndroid11OrLater() {
        return atLeast(Build.VERSION_CODES.R);
    }

    public static boolean isAndroidR() {
        return isAndroid11OrLater();
    }

    /** Android 12 (31): BLUETOOTH_SCAN / BLUETOOTH_CONNECT. */
    public static boolean isAndroid12OrLater() {
        return atLeast(Build.VERSION_CODES.S);
    }

    public static boolean isAndroidS() {
        return isAndroid12OrLater();
    }

    public static boolean needsBluetoothPermission() {
        return isAndroid12OrLater();
    }

    public static boolean isAndroidSv2() {
        return atLeast(Build.VERSION_CODES.S_V2);
    }

    /** Android 13 (33): READ_MEDIA_IMAGES, POST_NOTIFICATIONS, receiver export flags. */
    public static boolean isAndroid13OrLater() {
        return atLeast(Build.VERSION_CODES.TIRAMISU);
    }

    public static boolean isAtLeastTiramisu() {
        return isAndroid13OrLater();
    }

    public static boolean isTiramisuOrAbove() {
        return isAndroid13OrLater();
    }

    public static boolean isAndroid13Plus() {
        return isAndroid13OrLater();
    }

    public static boolean isAndroid13OrHigher() {
        return isAndroid13OrLater();
    }

    public static boolean isAndroidT() {
        return isAndroid13OrLater();
    }

    public static boolean isApi33OrAbove() {
        return isAndroid13OrLater();
    }

    public static boolean usesMediaImagesPermission() {
        return isAndroid13OrLater();
    }

    public static boolean needsMediaPermission() {
        return isAndroid13OrLater();
    }

    /**
     * Signature permission declared and used in the manifest. Receivers for the app's own actions
     * are registered with it where RECEIVER_NOT_EXPORTED is not used, so only this app and the
     * system can send to them.
     */
    public static final String RECEIVER_PERMISSION = "com.tortavia.cling.permission.INTERNAL_BROADCAST";

    public static boolean supportsReceiverFlags() {
        return isAndroid13OrLater();
    }

    public static boolean supportsReceiverExportFlags() {
        return isAndroid13OrLater();
    }

    public static boolean needsReceiverExportFlag() {
        return isAndroid13OrLater();
    }

    public static boolean isAndroid14OrLater() {
        return atLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
    }
}
