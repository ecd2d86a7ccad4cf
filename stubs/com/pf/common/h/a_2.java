// Stands in for com.pf.common.h.a_2 of the vendor common library (shrunk name): a runtime permission request, as made
// by PermissionUtils.
package com.pf.common.h;

import com.pf.common.permission.PermissionUtils;

import io.reactivex.Single;

public interface a_2 {
    /** Asks for the permissions. */
    Single<PermissionUtils.Result> a();

    /** A builder of the request. */
    interface b_2 {
        PermissionUtils c();
    }

    /** The result's callback: {@link #a()} when granted, {@link #b()} when not. */
    abstract class c extends PermissionUtils.Callback {
        public c(a_2 request) {
            super((PermissionUtils) request);
        }

        public abstract void a();

        public abstract void b();

        @Override
        public void onGranted() {
            a();
        }

        @Override
        public void onDenied() {
            b();
        }
    }
}
