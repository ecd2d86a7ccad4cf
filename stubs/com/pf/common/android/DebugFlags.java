// Stands in for com.pf.common.android.DebugFlags of the vendor common library: whether this is a debuggable build.
package com.pf.common.android;

import com.pf.common.AppContext;

public final class DebugFlags {
    private DebugFlags() {
    }

    public static boolean isDebuggable() {
        return AppContext.isDebuggable();
    }
}
