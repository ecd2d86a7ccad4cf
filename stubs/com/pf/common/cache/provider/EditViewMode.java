// Stands in for com.pf.common.cache.provider.EditViewMode of the vendor common library: a single cached text, kept as
// its CachePolicy says.
package com.pf.common.cache.provider;

public abstract class EditViewMode extends PolicyCache {
    /** The stored text, or null. */
    public String get() {
        return getRaw();
    }

    public void put(String value) {
        putRaw(value);
    }
}
