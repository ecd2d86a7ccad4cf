// Stands in for com.pf.common.cache.core.ObjectCache of the vendor common library: a keyed cache of serialized objects.
package com.pf.common.cache.core;

import com.pf.common.cache.provider.CacheStore;

public abstract class ObjectCache extends CacheStore {
    /** The stored text, or null. */
    public String get(String key) {
        return getRaw(key);
    }

    public void put(String key, String value) {
        putRaw(key, value);
    }
}
