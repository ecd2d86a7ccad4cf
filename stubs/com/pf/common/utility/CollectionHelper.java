// Stands in for com.pf.common.utility.CollectionHelper of the vendor common library: null-safe collection checks.
package com.pf.common.utility;

import java.util.Collection;

public final class CollectionHelper {
    private CollectionHelper() {
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
