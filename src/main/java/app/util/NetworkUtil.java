/*
 * Reports connectivity from the active network returned by ConnectivityManager, logging under its
 * own tag. isNetworkAvailable enables that tag on every call, so its logInfo lines pass the tag
 * filter. Only logcat output still depends on ClingSdk.debugMode.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /**
     * True only when a context is given and the active network is both connected and available. A
     * missing service, no active network or any exception yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            String tag = TAG;
            LogUtil.enableTag(tag);
            if (context != null) {
                // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService("connectivity");
                if (manager == null) {
                    LogUtil.logInfo(tag, "active network: no connectivity service");
                    return false;
                }

                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                LogUtil.logInfo(tag, "active network: " + networkInfo);
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                    LogUtil.logInfo(tag, "connected network: " + networkInfo);
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only for a connected network of type TYPE_WIFI. Mobile and every other type return
     * false, and a null context or no active network also gives false.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }

                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return false;
                }

                LogUtil.logInfo(TAG, "strNetworkType is " + "");
            }
        }

        return false;
    }
}
