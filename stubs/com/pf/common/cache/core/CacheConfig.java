// Stands in for com.pf.common.cache.core.CacheConfig of the vendor common library: whether a cached value must be
// refreshed from the network.
package com.pf.common.cache.core;

public final class CacheConfig {
    public final boolean forceRefresh;

    private CacheConfig(Builder b) {
        this.forceRefresh = b.forceRefresh;
    }

    public static final class Builder {
        private boolean forceRefresh;

        public Builder forceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        public CacheConfig build() {
            return new CacheConfig(this);
        }
    }
}
