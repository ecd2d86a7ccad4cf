// Stands in for com.pf.common.utility.StringUtils of the vendor common library: null-safe string helpers.
package com.pf.common.utility;

public class StringUtils {
    protected StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    /** Null-safe equality. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text of the value, or "" for null. */
    public static String valueOf(Object value) {
        return value == null ? "" : value.toString();
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
