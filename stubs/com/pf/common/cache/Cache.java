// Stands in for com.pf.common.cache.Cache of the vendor common library: a cached entry in preferences (as a
// CachePolicy) that expires, and that a last-modified check can declare stale.
package com.pf.common.cache;

import com.pf.common.utility.TagLogger;

import java.util.concurrent.TimeUnit;

public final class Cache {
    public final CachePolicy policy;

    private Cache(CachePolicy policy) {
        this.policy = policy;
    }

    /** Declares the entry stale when the source has changed since it was stored. */
    public abstract static class LastModifiedCheck extends CachePolicy.Validator {
        protected LastModifiedCheck(TagLogger storage, String key) {
            super(storage, key);
        }

        protected abstract boolean isModified();

        /** Called when a new entry is stored. */
        protected abstract void onModified();

        @Override
        protected boolean isStale() {
            return isModified();
        }

        @Override
        protected void save() {
            onModified();
        }
    }

    /** Removes every entry of the cache's preferences (written in the background). */
    public void evictAll() {
        policy.storage.clear();
    }

    /** As evictAll, written before returning. */
    public void evictAllNow() {
        policy.storage.clearNow();
    }

    public static final class Builder {
        private final CachePolicy.Builder policy;

        public Builder(TagLogger storage, String key) {
            policy = new CachePolicy.Builder(storage, key);
        }

        public Builder expireAfter(long amount, TimeUnit unit) {
            policy.expireAfter(amount, unit);
            return this;
        }

        public Builder lastModifiedCheck(CachePolicy.ValidatorFactory factory) {
            policy.addValidator(factory);
            return this;
        }

        public Cache build() {
            return new Cache(policy.build());
        }
    }
}
