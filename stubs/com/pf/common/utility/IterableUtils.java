// Stands in for com.pf.common.utility.IterableUtils of the vendor common library: iterable joining and casting.
package com.pf.common.utility;

import com.google.common.collect.Iterables;

public final class IterableUtils {
    private IterableUtils() {
    }

    @SafeVarargs
    public static <T> Iterable<T> concat(Iterable<? extends T>... iterables) {
        return Iterables.concat(iterables);
    }

    /** The iterable seen with another item type (unchecked). */
    @SuppressWarnings("unchecked")
    public static <T> Iterable<T> cast(Iterable<?> iterable) {
        return (Iterable<T>) iterable;
    }
}
