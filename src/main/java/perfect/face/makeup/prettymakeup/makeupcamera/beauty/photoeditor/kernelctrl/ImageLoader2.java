/*
 * Keeps one image loader per activity, each backed by a memory-only bitmap cache, and decodes
 * images from asset paths through AssetUtils. Callers get a loader through forView or forActivity,
 * which build one with createFor on first use and store it in a static map until release drops it.
 * getDrawable decodes synchronously on the caller's thread and fills the cache returned by
 * getImageCache. withSize builds on getDrawable to keep square, scaled copies of the gloss mask in
 * that same cache.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.helper.StringNormalizer;
import com.pf.common.utility.AssetUtils;

import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photozoompage.imageloader.BitmapCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photozoompage.imageloader.PhotoLoader;

public class ImageLoader2 extends PhotoLoader {
    /**
     * Static map from activity to its loader. Because the map holds the activity itself as the
     * key, release must be called when the activity goes away, or the activity and its cache stay
     * reachable.
     */
    private static final Map<Activity, ImageLoader2> instances = new java.util.HashMap<Activity, ImageLoader2>();

    public static ImageLoader2 forView(View v) {
        // The view's context must itself be an Activity; any other context fails the cast with a
        // ClassCastException.
        return forActivity((Activity) v.getContext());
    }

    public static ImageLoader2 forActivity(Activity activity) {
        ImageLoader2 imgLoader = instances.get(StringNormalizer.normalize(activity));
        // On a miss a new loader is built with its own cache and stored under the activity.
        if (imgLoader == null) {
            imgLoader = createFor(activity);
            instances.put(activity, imgLoader);
        }
        return imgLoader;
    }

    public static ImageLoader2 createFor(Activity activity) {
        // Memory-only cache: disk caching is turned off and the memory cache is requested at a
        // fraction of 0.15, so decoded bitmaps are never written to storage.
        BitmapCache.Builder builder = new BitmapCache.Builder(activity, null);
        builder.diskCacheEnabled = false;
        builder.setMemCacheSizePercent(0.15f);

        ImageLoader2 imageLoader = new ImageLoader2(activity);
        // The cast requires a FragmentActivity, because the cache is attached through its support
        // fragment manager.
        imageLoader.addImageCache(((FragmentActivity) activity).getSupportFragmentManager(), builder);
        return imageLoader;
    }

    public static void release(Activity activity) {
        // Only the map entry is dropped; nothing here clears or closes the loader's cache.
        ImageLoader2 imgLoader = instances.get(StringNormalizer.normalize(activity));
        if (imgLoader != null) {
            instances.remove(StringNormalizer.normalize(activity));
        }
    }

    private ImageLoader2(Activity activity) {
        super(activity);
    }

    @Override
    public Bitmap decodeImage(Object target, boolean loadOriginal) {
        // loadOriginal is ignored. The target's string form is used as the asset path, so a null
        // target is decoded as the text "null".
        return AssetUtils.decodeBitmap(String.valueOf(target));
    }

    public static void show(ImageView view, String url) {
        ImageLoader2.forView(view).loadUrlInto(url, view);
    }

    @Deprecated
    @Override
    public void loadInto(Object target, ImageView view, Object extra) {
        super.loadInto(target, view, extra);
    }

    public void loadUrlInto(String target, ImageView view) {
        // The literal false travels as the extra object (a boxed Boolean) into the inherited
        // loadInto.
        loadInto(target, view, false);
    }

    public BitmapDrawable getDrawable(String path) {
        // A null or empty path returns null before any cache lookup or decode.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapDrawable bitmapDrawable = null;
        BitmapCache bitmapCache = getImageCache();
        if (bitmapCache != null) {
            bitmapDrawable = bitmapCache.get(getCacheKey(path));
        }
        if (bitmapDrawable == null) {
            // Reached only on a cache miss. A failed decode returns null and stores nothing, so
            // the next call tries to decode again.
            Bitmap bitmap = decodeImage(path, false);
            if (bitmap != null) {
                bitmapDrawable = new BitmapDrawable(resources, bitmap);
                if (bitmapCache != null) {
                    bitmapCache.put(getCacheKey(path), bitmapDrawable);
                }
            }
        }
        return bitmapDrawable;
    }

    /** Stores the drawable in the memory cache under the key of the path (no-op without a cache). */
    public void putCache(String path, BitmapDrawable drawable) {
        BitmapCache bitmapCache = getImageCache();
        if (bitmapCache != null && !TextUtils.isEmpty(path) && drawable != null) {
            bitmapCache.put(getCacheKey(path), drawable);
        }
    }

    /**
     * The lipstick gloss mask drawn at size x size pixels, kept in the memory cache; null when the
     * mask cannot be decoded or the size is not positive.
     */
    public BitmapDrawable withSize(int size) {
        if (size <= 0) {
            return null;
        }
        final String maskPath = com.pf.ymk.model.YMKPrimitiveData.getGlossMaskPath();
        final String key = maskPath + "@" + size;
        final BitmapCache bitmapCache = getImageCache();
        final BitmapDrawable cached = bitmapCache != null ? bitmapCache.get(getCacheKey(key)) : null;
        if (cached != null) {
            return cached;
        }
        final BitmapDrawable mask = getDrawable(maskPath);
        if (mask == null || mask.getBitmap() == null) {
            return null;
        }
        // Scaled to a size x size square whatever the mask's aspect ratio, with filtering on.
        final BitmapDrawable scaled = new BitmapDrawable(resources, Bitmap.createScaledBitmap(mask.getBitmap(), size, size, true));
        // Without a cache putCache stores nothing, so every call then rescales the mask.
        putCache(key, scaled);
        return scaled;
    }

    public void loadUrlWithListener(String target, ImageView view, PhotoLoader.CropOptions options) {
        super.loadUrlWithListener(target, view, options);
    }

}
