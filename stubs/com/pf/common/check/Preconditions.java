// Stands in for com.pf.common.check.Preconditions of the vendor common library: null checks.
package com.pf.common.check;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
