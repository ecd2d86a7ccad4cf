// Stands in for com.pf.common.AppContextHolder of the vendor common library: hands out the app's context.
package com.pf.common;

import android.content.Context;

public final class AppContextHolder {
    private AppContextHolder() {
    }

    public static Context getContext() {
        return AppContext.get();
    }
}
