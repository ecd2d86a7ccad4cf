// Stands in for com.pf.common.push.PushSettings of the vendor common library: whether push notifications are wanted,
// kept in the app's SharedPreferences.
package com.pf.common.push;

import android.content.Context;

import com.pf.common.AppContext;

public final class PushSettings {
    private PushSettings() {
    }

    public static void setEnabled(boolean enabled) {
        AppContext.get().getSharedPreferences("com.pf.common.push.PushSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
    }
}
