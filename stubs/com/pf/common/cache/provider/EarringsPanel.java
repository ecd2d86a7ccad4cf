// Stands in for com.pf.common.cache.provider.EarringsPanel of the vendor common library: a single cached JSON object,
// kept as its CachePolicy says.
package com.pf.common.cache.provider;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EarringsPanel extends PolicyCache {
    /** The stored object, or null when missing or unreadable. */
    public JSONObject get() {
        String raw = getRaw();
        try {
            return raw == null ? null : new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    public void put(JSONObject value) {
        putRaw(value.toString());
    }
}
