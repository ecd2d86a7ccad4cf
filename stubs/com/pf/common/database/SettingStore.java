// Stands in for com.pf.common.database.SettingStore of the vendor common library: string settings kept in the app's
// SharedPreferences.
package com.pf.common.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class SettingStore {
    private static volatile SettingStore prefs;
    private final SharedPreferences store;

    private SettingStore(SharedPreferences store) {
        this.store = store;
    }

    public static SettingStore getPrefs() {
        if (prefs == null) {
            synchronized (SettingStore.class) {
                if (prefs == null) {
                    prefs = new SettingStore(AppContext.get().getSharedPreferences(
                            "com.pf.common.database.SettingStore", Context.MODE_PRIVATE));
                }
            }
        }
        return prefs;
    }

    /** The value, or null when unset. */
    public String get(String key) {
        return store.getString(key, null);
    }

    public void put(String key, String value) {
        store.edit().putString(key, value).apply();
    }
}
