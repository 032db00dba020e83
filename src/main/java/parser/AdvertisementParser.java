/*
 * The body is empty: context is not read, and calling it any number of times has no effect.
 */
package parser;

import android.content.Context;

/**
 * Multidex start-up hook, called from ClingApp.attachBaseContext. From Android 5.0 (API 21, the
 * app's minimum) the runtime loads every dex file of the package itself, so there is nothing to do.
 */
public abstract class AdvertisementParser {
    public static void install(Context context) {
    }
}
