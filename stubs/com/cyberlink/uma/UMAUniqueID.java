// Stand-in for the analytics SDK UMAUniqueID (not rebuilt): an install id, made at random once and kept in the app's private preferences.
package com.cyberlink.uma;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class UMAUniqueID {
    private UMAUniqueID() {
    }

    public static synchronized String getId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("uma_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public static String getUniqueId(Context context) {
        return getId(context);
    }
}
