// Stands in for com.pf.common.android.DebugMode of the vendor common library: whether this is a debuggable build.
package com.pf.common.android;

import com.pf.common.AppContext;

public final class DebugMode {
    private DebugMode() {
    }

    public static boolean isEnabled() {
        return AppContext.isDebuggable();
    }
}
