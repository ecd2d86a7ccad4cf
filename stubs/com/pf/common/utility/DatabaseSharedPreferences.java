// Stands in for com.pf.common.utility.DatabaseSharedPreferences of the vendor common library: named preference stores
// for cached data (kept here in the app's SharedPreferences files).
package com.pf.common.utility;

import android.content.SharedPreferences;

public final class DatabaseSharedPreferences {
    private DatabaseSharedPreferences() {
    }

    /** The store of the running app, asked on each use, so that a store kept in a static follows the app. */
    public static SharedPreferences open(String name) {
        return new TagLogger(name);
    }

    public static SharedPreferences getInstance(String name) {
        return open(name);
    }
}
