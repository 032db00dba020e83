/*
 * Builds a context whose resources use a given locale. It copies the base configuration, sets the
 * locale on the copy and creates a configuration context from that copy.
 */
package app.util2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public abstract class LocaleContextWrapper extends ContextWrapper {
    public static ContextWrapper wrapWithLocale(Context base, Locale newLocale) {

        Configuration config = base.getResources().getConfiguration();
        Configuration overrideConfiguration;
        int sdk = Build.VERSION.SDK_INT;

        // This is a copy of config, so setLocale does not change the Configuration returned
        // by base.getResources().
        overrideConfiguration = new Configuration(config);
        overrideConfiguration.setLocale(newLocale);

        // On API 24 and later the locale list is set as well, so resources resolve against a list
        // holding only the new locale.
        if (sdk >= Build.VERSION_CODES.N) {
            overrideConfiguration.setLocales(LocaleListCompat.toLocaleList(new Locale[]{newLocale}));
        }

        base = base.createConfigurationContext(overrideConfiguration);
        return new ContextWrapper(base);
    }

    protected LocaleContextWrapper() {
        super(null);
    }
}
