// Stands in for com.pf.common.cache.ModifiedTimestamp of the vendor common library: a stored "last modified" value that
// expires a period after it was updated (by default a day, as the app's other caches).
package com.pf.common.cache;

import com.pf.common.utility.TagLogger;

import java.util.concurrent.TimeUnit;

public final class ModifiedTimestamp {
    private final TagLogger storage;
    private final String key;
    private final long expireMillis;

    private ModifiedTimestamp(Builder b) {
        this.storage = b.storage;
        this.key = b.key;
        this.expireMillis = b.expireMillis;
    }

    public void update(String value) {
        storage.edit().putString(key, value).putLong(key + "__updated_at", System.currentTimeMillis()).apply();
    }

    /** The stored value, or null. */
    public String getValue() {
        return storage.getString(key, null);
    }

    public boolean isExpired() {
        long at = storage.getLong(key + "__updated_at", -1L);
        return at < 0 || System.currentTimeMillis() - at >= expireMillis;
    }

    public static final class Builder {
        private final TagLogger storage;
        private final String key;
        private long expireMillis = TimeUnit.DAYS.toMillis(1);

        public Builder(TagLogger storage, String key) {
            this.storage = storage;
            this.key = key;
        }

        /** Expiry of a day. */
        public Builder useDefaults() {
            expireMillis = TimeUnit.DAYS.toMillis(1);
            return this;
        }

        public ModifiedTimestamp build() {
            return new ModifiedTimestamp(this);
        }
    }
}
