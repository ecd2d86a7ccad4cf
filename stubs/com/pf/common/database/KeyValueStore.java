// Stands in for com.pf.common.database.KeyValueStore of the vendor common library: a key-value store kept in the app's
// SharedPreferences.
package com.pf.common.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class KeyValueStore {
    private static volatile KeyValueStore instance;
    private final SharedPreferences prefs;

    private KeyValueStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static KeyValueStore getInstance() {
        if (instance == null) {
            synchronized (KeyValueStore.class) {
                if (instance == null) {
                    instance = new KeyValueStore(AppContext.get().getSharedPreferences(
                            "com.pf.common.database.KeyValueStore", Context.MODE_PRIVATE));
                }
            }
        }
        return instance;
    }

    /** False when unset. */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
