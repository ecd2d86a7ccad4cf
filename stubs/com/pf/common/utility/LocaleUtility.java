// Stands in for com.pf.common.utility.LocaleUtility of the vendor common library: the app's locale.
package com.pf.common.utility;

import java.util.Locale;

public final class LocaleUtility {
    private LocaleUtility() {
    }

    public static Locale getCurrentLocale() {
        return LocaleUtils.getLocale();
    }
}
