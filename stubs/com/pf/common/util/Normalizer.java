// Stands in for com.pf.common.util.Normalizer of the vendor common library: null checks.
package com.pf.common.util;

public final class Normalizer {
    private Normalizer() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
