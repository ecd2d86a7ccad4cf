// Stands in for com.pf.common.rx.Singles of the vendor common library: combines Singles.
package com.pf.common.rx;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;

public final class Singles {
    private Singles() {
    }

    /** The values of the singles that succeed, in order; failed ones are left out. */
    public static <T> Single<List<T>> successfulAsList(List<? extends Single<? extends T>> singles) {
        return Observable.fromIterable(singles)
                .concatMapMaybe(s -> s.<T>map(v -> v).toMaybe().onErrorComplete())
                .toList();
    }
}
