// Stands in for com.pf.common.utility.NumberUtils of the vendor common library: lenient number parsing.
package com.pf.common.utility;

import java.math.BigDecimal;

public final class NumberUtils {
    private NumberUtils() {
    }

    /** Throws NumberFormatException for a text that isn't an integer. */
    public static int parseInt(String text) {
        return Integer.parseInt(text);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The number in the text (decimals cut off), or 0 when there is none. */
    public static long toLong(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return new BigDecimal(text.trim()).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A coin amount given as text, in whole coins. */
    public static long toCoinValue(String text) {
        return toLong(text);
    }
}
