// Stands in for com.pf.common.utility.CollectionUtils of the vendor common library: null-safe collection checks.
package com.pf.common.utility;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** For a value of unknown type: empty when null, or an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return value == null;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return isEmpty(c);
    }

    /** Shrunk name of {@link #isEmpty(Collection)}. */
    public static boolean a(Collection<?> c) {
        return isEmpty(c);
    }

    /** Shrunk name of {@link #isEmpty(Map)}. */
    public static boolean a(Map<?, ?> m) {
        return isEmpty(m);
    }

    /** Adds the items, if any, to the collection; true when it changed. */
    public static <T> boolean addAll(Collection<? super T> target, Collection<? extends T> items) {
        return items != null && target.addAll(items);
    }
}
