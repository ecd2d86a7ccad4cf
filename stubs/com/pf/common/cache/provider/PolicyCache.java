// Stands in for part of the vendor common library's cache providers: the base of the single-entry caches
// (EarringsPanel, EditViewMode) that a CachePolicy describes.
package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

abstract class PolicyCache extends CancelToken {
    private static final String TIME_SUFFIX = "__saved_at";
    private CachePolicy policy;

    protected abstract CachePolicy createPolicy();

    final synchronized CachePolicy policy() {
        if (policy == null) {
            policy = createPolicy();
        }
        return policy;
    }

    final String getRaw() {
        return policy().storage.getString(policy().key, null);
    }

    final void putRaw(String value) {
        CachePolicy p = policy();
        p.storage.edit().putString(p.key, value).putLong(p.key + TIME_SUFFIX, System.currentTimeMillis()).apply();
        p.onSaved();
    }

    @Override
    public void refresh() {
        policy().storage.remove(policy().key + TIME_SUFFIX);
    }

    @Override
    public void clear() {
        CachePolicy p = policy();
        p.storage.edit().remove(p.key).remove(p.key + TIME_SUFFIX).apply();
    }

    @Override
    protected boolean isExpired() {
        CachePolicy p = policy();
        long saved = p.storage.getLong(p.key + TIME_SUFFIX, -1L);
        return saved < 0 || System.currentTimeMillis() - saved >= p.expireMillis;
    }

    @Override
    protected boolean isStale() {
        return policy().isStale();
    }
}
