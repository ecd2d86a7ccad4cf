// Stands in for com.pf.common.base.Checks of the vendor common library: null checks.
package com.pf.common.base;

public final class Checks {
    private Checks() {
    }

    public static <T> T requireNonNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
