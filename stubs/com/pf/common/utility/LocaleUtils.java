// Stands in for com.pf.common.utility.LocaleUtils of the vendor common library: the app's locale and locale parsing.
package com.pf.common.utility;

import com.pf.common.AppContext;

import java.util.Locale;

public final class LocaleUtils {
    private LocaleUtils() {
    }

    /** The locale of the app's resources. */
    public static Locale getLocale() {
        return AppContext.get().getResources().getConfiguration().getLocales().get(0);
    }

    public static Locale getCurrentLocale() {
        return getLocale();
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /** "en", "en_US" or "en-US" as a Locale; null for an empty text. */
    public static Locale parseLocale(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] parts = text.trim().split("[_-]", 3);
        return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1])
                : new Locale(parts[0], parts[1], parts[2]);
    }

    public static Locale toLocale(String text) {
        return parseLocale(text);
    }
}
