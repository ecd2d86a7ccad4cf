// Stands in for com.pf.common.cache.state.CacheState of the vendor common library: whether a cached value has expired.
package com.pf.common.cache.state;

public final class CacheState {
    public final boolean expired;

    private CacheState(Builder b) {
        this.expired = b.expired;
    }

    public static final class Builder {
        private boolean expired;

        public Builder expired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public CacheState build() {
            return new CacheState(this);
        }
    }
}
