// Stand-in for the vendor service SDK LocalStorage (not rebuilt): a small key-value store in the app's private preferences.
package com.perfectcorp.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContextHolder;

public final class LocalStorage {
    private LocalStorage() {
    }

    private static SharedPreferences prefs(boolean shared) {
        return AppContextHolder.getContext().getSharedPreferences(shared ? "local_storage_shared" : "local_storage",
                Context.MODE_PRIVATE);
    }

    public static String read(boolean shared, String key) {
        return key != null ? prefs(shared).getString(key, null) : null;
    }

    public static void write(boolean shared, String value, String key) {
        if (key != null) {
            prefs(shared).edit().putString(key, value).apply();
        }
    }
}
