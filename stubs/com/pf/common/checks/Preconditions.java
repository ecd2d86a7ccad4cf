// Stands in for com.pf.common.checks.Preconditions of the vendor common library: null checks.
package com.pf.common.checks;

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
