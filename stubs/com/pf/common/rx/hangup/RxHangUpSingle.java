// Stands in for com.pf.common.rx.hangup.RxHangUpSingle of the vendor common library: a transformer that holds back a
// Single's outcome (the downstream never hears of it) once the given token no longer passes.
package com.pf.common.rx.hangup;

import com.pf.common.utility.check.TokenTask;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;

public final class RxHangUpSingle {
    private RxHangUpSingle() {
    }

    public static <T> SingleTransformer<T, T> create(final TokenTask token) {
        return upstream -> upstream
                .onErrorResumeNext(e -> token.pass() ? Single.<T>error(e) : Single.<T>never())
                .flatMap(v -> token.pass() ? Single.just(v) : Single.<T>never());
    }

    public static <T> SingleTransformer<T, T> of(TokenTask token) {
        return create(token);
    }

    public static <T> SingleTransformer<T, T> bind(TokenTask token) {
        return create(token);
    }

    public static <T> SingleTransformer<T, T> bindTo(TokenTask token) {
        return create(token);
    }
}
