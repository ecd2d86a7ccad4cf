// Stands in for com.pf.common.utility.DeviceInfo of the vendor common library: device and locale facts.
package com.pf.common.utility;

import java.util.Locale;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The locale's code, e.g. "en_US"; "" for none. */
    public static String toLanguageCode(Locale locale) {
        return locale == null ? "" : locale.toString();
    }
}
