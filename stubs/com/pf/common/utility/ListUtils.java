// Stands in for com.pf.common.utility.ListUtils of the vendor common library: list building.
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    /** A new list of the items followed by the item. */
    public static <T> List<T> append(List<? extends T> items, T item) {
        List<T> out = new ArrayList<>(items);
        out.add(item);
        return out;
    }
}
