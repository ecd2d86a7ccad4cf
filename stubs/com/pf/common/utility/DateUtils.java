// Stands in for com.pf.common.utility.DateUtils of the vendor common library: calendar-day comparisons and formatting.
package com.pf.common.utility;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    private static Calendar day(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && compareDays(a, b) == 0;
    }

    public static boolean isToday(Date d) {
        return isSameDay(d, new Date());
    }

    /** Negative, zero or positive as a's day is before, on or after b's. */
    public static int compareDays(Date a, Date b) {
        return day(a).compareTo(day(b));
    }

    public static String formatDate(Date d) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, LocaleUtils.getLocale()).format(d);
    }

    public static String formatTime(Date d) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, LocaleUtils.getLocale()).format(d);
    }
}
