// Stands in for com.pf.common.CommonContext of the vendor common library: hands out the app's context.
package com.pf.common;

import android.content.Context;

public final class CommonContext {
    private CommonContext() {
    }

    public static Context getApplicationContext() {
        return AppContext.get();
    }
}
