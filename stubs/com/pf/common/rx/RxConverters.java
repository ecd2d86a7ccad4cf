// Stands in for com.pf.common.rx.RxConverters of the vendor common library: converts Rx sources.
package com.pf.common.rx;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

public final class RxConverters {
    private RxConverters() {
    }

    /** One Completable per Single, completing when it succeeds. */
    public static List<Completable> toCompletables(List<? extends Single<?>> singles) {
        List<Completable> out = new ArrayList<>(singles.size());
        for (Single<?> s : singles) {
            out.add(s.ignoreElement());
        }
        return out;
    }
}
