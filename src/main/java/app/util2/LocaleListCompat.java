/*
 * Wraps a Locale array in a platform LocaleList, which needs API 24.
 */
package app.util2;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListCompat {
    public static LocaleList toLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
