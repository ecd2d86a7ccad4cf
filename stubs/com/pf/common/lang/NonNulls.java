// Stands in for com.pf.common.lang.NonNulls of the vendor common library: null checks.
package com.pf.common.lang;

public final class NonNulls {
    private NonNulls() {
    }

    public static <T> T require(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
