// Stands in for com.pf.common.cache.provider.CancelToken of the vendor common library: the base of the app's network
// caches kept in preferences: a cache can be told to refresh, be cleared, and tells whether it must be refreshed.
package com.pf.common.cache.provider;

import com.pf.common.cache.core.CacheConfig;
import com.pf.common.cache.state.CacheState;

public abstract class CancelToken {
    /** Makes the next config ask for a network refresh. */
    public abstract void refresh();

    public abstract void clear();

    /** Whether the cache must be refreshed now. */
    protected abstract boolean isExpired();

    /** Whether anything besides expiry makes the cache stale. */
    protected boolean isStale() {
        return false;
    }

    public CacheConfig getRefreshConfig() {
        return new CacheConfig.Builder().forceRefresh(isExpired() || isStale()).build();
    }

    public CacheConfig getConfig() {
        return getRefreshConfig();
    }

    public CacheConfig getDefaultConfig() {
        return new CacheConfig.Builder().forceRefresh(isExpired()).build();
    }

    public CacheState getCacheState() {
        return new CacheState.Builder().expired(isExpired()).build();
    }
}
