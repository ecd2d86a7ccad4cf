// Stands in for com.pf.common.utility.LocaleHelper of the vendor common library: reads and applies the app's locale.
package com.pf.common.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static Locale getLocale() {
        return LocaleUtils.getLocale();
    }

    public static Locale getCurrentLocale() {
        return LocaleUtils.getLocale();
    }

    /** The current locale as a url parameter, e.g. "en_US". */
    public static String getLocaleParam() {
        return getLocale().toString();
    }

    /**
     * Makes the activity's resources (and, when alsoApplication, the application's) use the locale; a null locale
     * changes nothing.
     */
    public static void applyLocale(Activity activity, Locale locale, boolean alsoApplication) {
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        apply(activity, locale);
        if (alsoApplication) {
            apply(activity.getApplicationContext(), locale);
        }
    }

    /** As {@link #applyLocale(Activity, Locale, boolean)}, the locale given as "en_US" or "en-US". */
    public static void applyLocale(Activity activity, String locale, boolean alsoApplication) {
        applyLocale(activity, LocaleUtils.parseLocale(locale), alsoApplication);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
