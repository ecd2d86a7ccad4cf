// Stands in for com.pf.common.utility.TagLogger of the vendor common library: the app's SharedPreferences file of the
// given name, with shorthand writes.
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class TagLogger implements SharedPreferences {
    private final String name;
    private SharedPreferences prefs;

    public TagLogger(String name) {
        this.name = name;
    }

    /** Uses the given preferences. */
    public TagLogger(SharedPreferences prefs) {
        this.name = null;
        this.prefs = prefs;
    }

    /** Asked of the running app each time (it hands back the same file's preferences), so a logger kept in a static follows the app. */
    private synchronized SharedPreferences prefs() {
        return prefs != null ? prefs : AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override public Map<String, ?> getAll() { return prefs().getAll(); }
    @Override public String getString(String key, String def) { return prefs().getString(key, def); }
    @Override public Set<String> getStringSet(String key, Set<String> def) { return prefs().getStringSet(key, def); }
    @Override public int getInt(String key, int def) { return prefs().getInt(key, def); }
    @Override public long getLong(String key, long def) { return prefs().getLong(key, def); }
    @Override public float getFloat(String key, float def) { return prefs().getFloat(key, def); }
    @Override public boolean getBoolean(String key, boolean def) { return prefs().getBoolean(key, def); }
    @Override public boolean contains(String key) { return prefs().contains(key); }
    @Override public Editor edit() { return prefs().edit(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { prefs().registerOnSharedPreferenceChangeListener(l); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { prefs().unregisterOnSharedPreferenceChangeListener(l); }

    public void putString(String key, String value) { edit().putString(key, value).apply(); }
    public void put(String key, String value) { putString(key, value); }
    public void put(String key, long value) { putLong(key, value); }
    public void putStringSet(String key, Set<String> value) { edit().putStringSet(key, value).apply(); }
    public void putInt(String key, int value) { edit().putInt(key, value).apply(); }
    public void setInt(String key, int value) { putInt(key, value); }
    public void putLong(String key, long value) { edit().putLong(key, value).apply(); }
    public void putBoolean(String key, boolean value) { edit().putBoolean(key, value).apply(); }
    public void remove(String key) { edit().remove(key).apply(); }

    public void removeKeys(Collection<String> keys) {
        Editor e = edit();
        for (String k : keys) {
            e.remove(k);
        }
        e.apply();
    }

    /** Stores the value under the key (a log entry kept in the file). */
    public void log(String key, String value) { putString(key, value); }

    public void clear() { edit().clear().apply(); }

    /** Clears at once, before returning. */
    public void clearNow() { edit().clear().commit(); }
}
