// Stands in for com.pf.common.utility.DatabaseSharedPreferences of the vendor common library: named preference stores
// for cached data (kept here in the app's SharedPreferences files).
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class DatabaseSharedPreferences {
    private DatabaseSharedPreferences() {
    }

    public static SharedPreferences open(String name) {
        return AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getInstance(String name) {
        return open(name);
    }
}
