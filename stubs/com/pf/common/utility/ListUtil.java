// Stands in for com.pf.common.utility.ListUtil of the vendor common library: list joining.
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ListUtil {
    private ListUtil() {
    }

    /** A new list of the lists' items in order (null lists count as empty). */
    @SafeVarargs
    public static <T> List<T> concat(List<? extends T>... lists) {
        List<T> out = new ArrayList<>();
        for (List<? extends T> l : lists) {
            if (l != null) {
                out.addAll(l);
            }
        }
        return out;
    }

    /** As concat, with each item once. */
    @SafeVarargs
    public static <T> List<T> merge(List<? extends T>... lists) {
        return new ArrayList<>(new LinkedHashSet<>(concat(lists)));
    }
}
