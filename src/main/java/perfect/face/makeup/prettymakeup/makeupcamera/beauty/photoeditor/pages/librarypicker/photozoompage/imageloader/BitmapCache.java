package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photozoompage.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * A memory cache of decoded images, sized as a share of the app's memory and counted in bytes.
 * (No disk cache is kept; {@link Builder#diskCacheEnabled} is only read as the caller's wish.)
 */
public final class BitmapCache {
    private final LruCache<String, BitmapDrawable> memoryCache;

    private BitmapCache(Builder builder) {
        // The cache is counted in KB, so every entry's size must be in KB as well.
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 256 MB heap is 262144 KB, and 10% of it is 26214 KB. The cache is never
        // smaller than 1024 KB.
        final int sizeKb = Math.max(1024, Math.round(maxKb * builder.memCacheSizePercent));
        memoryCache = new LruCache<String, BitmapDrawable>(sizeKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                final Bitmap bitmap = value.getBitmap();
                // At least 1, so even a bitmap under 1 KB, or none, takes room in the cache.
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** The cached image of the key, or null. */
    public BitmapDrawable get(String key) {
        // LruCache rejects null keys, so a null key returns null here instead.
        return key == null ? null : memoryCache.get(key);
    }

    public void put(String key, BitmapDrawable drawable) {
        // Null keys and images are ignored, since LruCache does not take them.
        if (key != null && drawable != null) {
            memoryCache.put(key, drawable);
        }
    }

    public void clear() {
        memoryCache.evictAll();
    }

    /** The settings of a cache. */
    public static final class Builder {
        public boolean diskCacheEnabled = true;
        private float memCacheSizePercent = 0.1f;

        /** The name is the folder a disk cache would use; only the memory cache is kept. */
        public Builder(Context context, String uniqueName) {
        }

        /** The share of the app's memory the cache may take, between 0.01 and 0.8. */
        public Builder setMemCacheSizePercent(float percent) {
            // Out-of-range shares are clamped. For example, 0.9 becomes 0.8 and 0 becomes 0.01.
            memCacheSizePercent = Math.max(0.01f, Math.min(0.8f, percent));
            return this;
        }

        /** The same as {@link #setMemCacheSizePercent(float)}: the share of the app's memory, e.g. 0.15. */
        public Builder setMemoryCacheRatio(float ratio) {
            return setMemCacheSizePercent(ratio);
        }

        public BitmapCache build() {
            return new BitmapCache(this);
        }
    }
}
