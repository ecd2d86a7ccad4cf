// Stands in for com.pf.common.utility.NumberParser of the vendor common library: integer parsing.
package com.pf.common.utility;

public final class NumberParser {
    private NumberParser() {
    }

    public static int parseInt(String text) {
        return NumberUtils.parseInt(text);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        return NumberUtils.parseIntOrDefault(text, defaultValue);
    }
}
