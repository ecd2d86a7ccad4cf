// Stands in for com.pf.common.cache.provider.CacheProvider of the vendor common library: a single cached text whose
// storage, expiry and checks a Cache describes.
package com.pf.common.cache.provider;

import com.pf.common.cache.Cache;
import com.pf.common.cache.CachePolicy;

public abstract class CacheProvider extends EditViewMode {
    protected abstract Cache getCache();

    @Override
    protected CachePolicy createPolicy() {
        return getCache().policy;
    }

    /** The stored text, or null. */
    public String readCache() {
        return get();
    }

    /** Stores the text. */
    public void onSave(String data) {
        put(data);
    }
}
