/*
 * Holds process-wide static settings for the SDK layer. init only records whether a key was given
 * and keeps nothing of the context, key or secret.
 */
package app.cling.sdk;

import android.content.Context;

/**
 * Start-up settings of the band SDK layer: the debug switch that LogUtil reads and the init
 * type (2 = SDK hosted by another app with its own key, user tables under the fixed id 1000;
 * 1 = this app, tables per signed-in user).
 */
public abstract class ClingSdk {
    public static boolean debugMode = false;
    public static int initType = 0;
    public static int userHeightResId;
    public static int clickAreaResId;

    public static void init(Context ctx, String key, String secret) {
        // Only a null key selects type 1. initType stays 0 until init runs.
        initType = key != null ? 2 : 1;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setUserHeight(int resId) {
        userHeightResId = resId;
    }

    public static void setClickAreaResource(int resId) {
        clickAreaResId = resId;
    }
}
