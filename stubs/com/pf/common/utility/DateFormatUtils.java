// Stands in for com.pf.common.utility.DateFormatUtils of the vendor common library: date and time formatting.
package com.pf.common.utility;

import java.util.Date;

public final class DateFormatUtils {
    private DateFormatUtils() {
    }

    public static String formatDate(Date d) {
        return DateUtils.formatDate(d);
    }

    public static String formatTime(Date d) {
        return DateUtils.formatTime(d);
    }
}
