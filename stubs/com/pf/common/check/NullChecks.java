// Stands in for com.pf.common.check.NullChecks of the vendor common library: null checks.
package com.pf.common.check;

public final class NullChecks {
    private NullChecks() {
    }

    public static <T> T nonNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T b(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
