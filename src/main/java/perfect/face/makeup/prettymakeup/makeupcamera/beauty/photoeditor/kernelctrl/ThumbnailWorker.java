package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;

import com.pf.common.utility.AssetUtils;

/**
 * Loads small images (masks, thumbnails) from the assets or from files and keeps them in a shared
 * memory cache, so list rows that show the same image decode it only once.
 */
public final class ThumbnailWorker {
    /** Cache size in kilobytes: an eighth of the memory the app may use. */
    private static final int CACHE_KB = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

    private static volatile ThumbnailWorker instance;

    private final Context context;
    /**
     * Sizes are counted in kilobytes to match CACHE_KB. A 48x48 ARGB_8888 bitmap is 9216 bytes, so
     * it counts as 9. Anything under 1 KB, or a drawable with no bitmap, counts as 1, so every
     * entry uses up some room.
     */
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(CACHE_KB) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            final Bitmap bitmap = value.getBitmap();
            return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    private ThumbnailWorker(Context context) {
        // The application context is kept, so the shared instance never holds on to the activity
        // or view it was first asked from.
        this.context = context.getApplicationContext();
    }

    public static ThumbnailWorker getInstance(Context context) {
        // The first caller's context is the one used; contexts passed in later calls are ignored.
        // The field is volatile so that the unlocked read sees a fully built instance.
        if (instance == null) {
            synchronized (ThumbnailWorker.class) {
                if (instance == null) {
                    instance = new ThumbnailWorker(context);
                }
            }
        }
        return instance;
    }

    public static ThumbnailWorker forView(View view) {
        return getInstance(view.getContext());
    }

    /**
     * The image at the path (an assets:// path or a file path), or null when the path is empty or
     * the image can't be decoded. Failed loads are not cached, so they are tried again next time.
     */
    public BitmapDrawable getDrawable(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // The lock is not held between get and put. Two callers that miss at once both decode, and
        // the later put replaces the earlier drawable.
        BitmapDrawable drawable = cache.get(path);
        if (drawable != null) {
            return drawable;
        }
        final Bitmap bitmap = AssetUtils.isAssetsPath(path) ? AssetUtils.loadBitmap(path) : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        drawable = new BitmapDrawable(context.getResources(), bitmap);
        cache.put(path, drawable);
        return drawable;
    }

    /**
     * No entryRemoved override, so drawables already handed out keep their bitmaps and stay
     * drawable after eviction.
     */
    public void clear() {
        cache.evictAll();
    }
}
