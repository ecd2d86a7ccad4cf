// Stands in for com.pf.common.utility.af of the vendor common library (shrunk name): whether the app runs for mainland
// China, where WeChat takes the place of Facebook.
package com.pf.common.utility;

import java.util.Locale;

public final class af {
    private af() {
    }

    /** True when the app's locale is in mainland China. */
    public static boolean d() {
        return Locale.CHINA.getCountry().equals(LocaleUtils.getLocale().getCountry());
    }
}
