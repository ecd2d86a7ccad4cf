// Stands in for com.pf.common.utility.References of the vendor common library: reference helpers.
package com.pf.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class References {
    private References() {
    }

    /** A reference to nothing. */
    public static <T> Reference<T> empty() {
        return new WeakReference<>(null);
    }
}
