/*
 * Maps the stored language code to a Locale, and can apply a Locale to a context's resources.
 * getLocale, getLocaleByType, getAppLocale and getLocale(Context) all end in getLocaleForType.
 * setLocale is the only method that changes any state.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.util.ClingSharedPreferenceUtil;

/**
 * The app language setting (ClingSharedPreferenceUtil.getAppLanguage) as a Locale: 1 English,
 * 2 simplified Chinese, 3 traditional Chinese, anything else follows the system.
 */
public abstract class LocaleUtil {

    /**
     * Any code other than 1 to 3, including 0 and negative values, falls to the default branch.
     */
    public static Locale getLocaleForType(int type) {
        switch (type) {
            case 1:
                return Locale.ENGLISH;
            case 2:
                return Locale.SIMPLIFIED_CHINESE;
            case 3:
                return Locale.TRADITIONAL_CHINESE;
            default:
                // Reads the system-wide Resources, so this gives the device language even after
                // setLocale has changed the app's own resources.
                return Resources.getSystem().getConfiguration().locale;
        }
    }

    public static Locale getLocale(int type) {
        return getLocaleForType(type);
    }

    public static Locale getLocaleByType(int type) {
        return getLocaleForType(type);
    }

    public static Locale getAppLocale(Context context) {
        return getLocaleForType(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
    }

    public static Locale getLocale(Context context) {
        return getAppLocale(context);
    }

    /**
     * Changes the JVM default locale and the configuration of this context's Resources.
     */
    public static void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
