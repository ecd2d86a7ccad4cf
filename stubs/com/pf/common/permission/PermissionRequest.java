// Stands in for com.pf.common.permission.PermissionRequest of the vendor common library: a runtime permission request
// (made by PermissionUtils).
package com.pf.common.permission;

import io.reactivex.Single;

public interface PermissionRequest {
    Single<PermissionUtils.Result> request();

    /** Calls {@link #onGranted()} when the required permissions are granted. */
    abstract class GrantedCallback extends PermissionUtils.Callback {
        public GrantedCallback(PermissionRequest request) {
            super((PermissionUtils) request);
        }
    }

    /** As GrantedCallback, with the code of the request. */
    abstract class GrantedWithCodeCallback extends PermissionUtils.Callback {
        public GrantedWithCodeCallback(PermissionRequest request, int requestCode) {
            super((PermissionUtils) request, requestCode);
        }
    }
}
