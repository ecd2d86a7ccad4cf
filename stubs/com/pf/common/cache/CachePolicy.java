// Stands in for com.pf.common.cache.CachePolicy of the vendor common library: where a cached entry is kept (preferences
// and key), when it expires, and validators that can declare it stale.
package com.pf.common.cache;

import com.pf.common.utility.TagLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CachePolicy {
    public final TagLogger storage;
    public final String key;
    public final long expireMillis;
    public final List<Validator> validators;

    private CachePolicy(Builder b) {
        this.storage = b.storage;
        this.key = b.key;
        this.expireMillis = b.expireMillis;
        List<Validator> v = new ArrayList<>();
        for (ValidatorFactory f : b.factories) {
            v.add(f.create(b.storage, b.key));
        }
        this.validators = v;
    }

    /** Checks a condition of a cached entry, kept next to it in the storage. */
    public abstract static class Validator {
        protected final TagLogger storage;
        protected final String key;

        protected Validator(TagLogger storage, String key) {
            this.storage = storage;
            this.key = key;
        }

        /** True when the entry must be fetched again. */
        protected abstract boolean isStale();

        /** Records the condition of a newly stored entry. */
        protected abstract void save();
    }

    public interface ValidatorFactory {
        Validator create(TagLogger storage, String key);
    }

    /** True when a validator says the entry is stale. */
    public boolean isStale() {
        for (Validator v : validators) {
            if (v.isStale()) {
                return true;
            }
        }
        return false;
    }

    /** Lets the validators record a newly stored entry. */
    public void onSaved() {
        for (Validator v : validators) {
            v.save();
        }
    }

    public static final class Builder {
        private final TagLogger storage;
        private final String key;
        private long expireMillis = Long.MAX_VALUE;
        private final List<ValidatorFactory> factories = new ArrayList<>();

        public Builder(TagLogger storage, String key) {
            this.storage = storage;
            this.key = key;
        }

        public Builder expireAfter(long amount, TimeUnit unit) {
            this.expireMillis = unit.toMillis(amount);
            return this;
        }

        public Builder addValidator(ValidatorFactory factory) {
            factories.add(factory);
            return this;
        }

        public CachePolicy build() {
            return new CachePolicy(this);
        }
    }
}
