// Stands in for com.pf.common.ApplicationHolder of the vendor common library: hands out the app's context.
package com.pf.common;

import android.content.Context;

public final class ApplicationHolder {
    private ApplicationHolder() {
    }

    public static Context getContext() {
        return AppContext.get();
    }
}
