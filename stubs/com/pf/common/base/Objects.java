// Stands in for com.pf.common.base.Objects of the vendor common library: null checks.
package com.pf.common.base;

public final class Objects {
    private Objects() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
