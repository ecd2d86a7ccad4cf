// Stands in for com.pf.common.cache.provider.CacheStore of the vendor common library: a keyed cache kept in the
// preferences the subclass creates; it must be refreshed when told to, or when an entry's period has passed.
package com.pf.common.cache.provider;

import com.pf.common.utility.TagLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class CacheStore extends CancelToken {
    private static final String REFRESH_KEY = "__refresh_requested";
    private static final String TIME_SUFFIX = "__saved_at";

    private final Map<String, Long> periods = new ConcurrentHashMap<>();
    private TagLogger storage;

    protected abstract TagLogger createStorage();

    protected final synchronized TagLogger storage() {
        if (storage == null) {
            storage = createStorage();
        }
        return storage;
    }

    /** Entries under the key expire this long after they were stored. */
    protected final void setPeriod(String key, long amount, TimeUnit unit) {
        periods.put(key, unit.toMillis(amount));
    }

    protected final String getRaw(String key) {
        return storage().getString(key, null);
    }

    protected final void putRaw(String key, String value) {
        storage().edit().putString(key, value).putLong(key + TIME_SUFFIX, System.currentTimeMillis())
                .remove(REFRESH_KEY).apply();
    }

    @Override
    public void refresh() {
        storage().putBoolean(REFRESH_KEY, true);
    }

    @Override
    public void clear() {
        storage().clear();
    }

    @Override
    protected boolean isExpired() {
        if (storage().getBoolean(REFRESH_KEY, false)) {
            return true;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> p : periods.entrySet()) {
            long saved = storage().getLong(p.getKey() + TIME_SUFFIX, -1L);
            if (saved < 0 || now - saved >= p.getValue()) {
                return true;
            }
        }
        return false;
    }

    /** This store. */
    public CacheStore getStore() {
        return this;
    }
}
