// Stands in for com.pf.common.cache.core.JsonCache of the vendor common library: a keyed cache of JSON objects.
package com.pf.common.cache.core;

import com.pf.common.cache.provider.CacheStore;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCache extends CacheStore {
    /** The stored object, or null when missing or unreadable. */
    public JSONObject get(String key) {
        String raw = getRaw(key);
        try {
            return raw == null ? null : new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    public void put(String key, JSONObject value) {
        putRaw(key, value.toString());
    }
}
