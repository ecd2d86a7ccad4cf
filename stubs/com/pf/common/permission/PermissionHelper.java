// Stands in for com.pf.common.permission.PermissionHelper of the vendor common library: permission checks and request
// builders.
package com.pf.common.permission;

import android.app.Activity;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return PermissionUtils.hasPermission(activity, permission);
    }
}
