// Stands in for com.pf.common.rx.hangup.RxHangUpCompletable of the vendor common library: a transformer that holds back
// a Completable's outcome (the downstream never hears of it) once the given token no longer passes.
package com.pf.common.rx.hangup;

import com.pf.common.utility.check.TokenTask;

import io.reactivex.Completable;
import io.reactivex.CompletableTransformer;

public final class RxHangUpCompletable {
    private RxHangUpCompletable() {
    }

    public static CompletableTransformer create(final TokenTask token) {
        return upstream -> upstream
                .onErrorResumeNext(e -> token.pass() ? Completable.error(e) : Completable.never())
                .andThen(Completable.defer(() -> token.pass() ? Completable.complete() : Completable.never()));
    }
}
