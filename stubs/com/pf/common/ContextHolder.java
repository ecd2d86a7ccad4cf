// Stands in for com.pf.common.ContextHolder of the vendor common library: hands out the app's context.
package com.pf.common;

import android.content.Context;

public final class ContextHolder {
    private ContextHolder() {
    }

    public static Context get() {
        return AppContext.get();
    }
}
