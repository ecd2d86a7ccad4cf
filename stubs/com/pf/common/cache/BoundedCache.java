// Stands in for com.pf.common.cache.BoundedCache of the vendor common library: a memory cache of at most a number of
// bitmaps; a missing bitmap is made by create() (which subclasses override) and kept.
package com.pf.common.cache;

import android.graphics.Bitmap;

import android.util.LruCache;

public class BoundedCache<K> {
    private final LruCache<K, Bitmap> cache;

    public BoundedCache(int maxEntries) {
        cache = new LruCache<K, Bitmap>(maxEntries) {
            @Override
            protected Bitmap create(K key) {
                return BoundedCache.this.create(key);
            }
        };
    }

    /** The name only labels the cache. */
    public BoundedCache(int maxEntries, String name) {
        this(maxEntries);
    }

    /** Makes the value of a key not in the cache; null when there is none. */
    protected Bitmap create(K key) {
        return null;
    }

    public Bitmap get(K key) {
        return cache.get(key);
    }

    public void evictAll() {
        cache.evictAll();
    }
}
