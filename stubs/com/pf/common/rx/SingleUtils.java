// Stands in for com.pf.common.rx.SingleUtils of the vendor common library: combines Singles.
package com.pf.common.rx;

import java.util.List;

import io.reactivex.Single;

public final class SingleUtils {
    private SingleUtils() {
    }

    /** The values of the singles that succeed, in order; failed ones are left out. */
    public static <T> Single<List<T>> successfulAsList(List<? extends Single<? extends T>> singles) {
        return Singles.successfulAsList(singles);
    }
}
