package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photozoompage.imageloader;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads images into image views off the main thread, through a memory cache. Subclasses say how a
 * target is decoded ({@link #decodeImage}); a crop can be applied before the image is shown.
 */
public class PhotoLoader {
    /**
     * Two decoder threads shared by every loader. Decodes queue behind each other, so one slow
     * file delays the others.
     */
    private static final Executor DECODER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final Resources resources;
    private BitmapCache imageCache;
    /** Freshly decoded images fade in when they are shown; off for grids that rebind often. */
    private boolean fadeIn = true;

    /**
     * Only the resources are kept, not the activity.
     */
    public PhotoLoader(Activity activity) {
        this.resources = activity.getResources();
    }

    /** Uses a memory cache built from the settings. */
    public void addImageCache(FragmentManager fragmentManager, BitmapCache.Builder builder) {
        // Each call replaces the cache; the fragment manager is not used.
        imageCache = builder.build();
    }

    /**
     * Turns the fade-in of freshly decoded images on or off (on by default); images from the
     * memory cache always show at once.
     */
    public void setEnabled(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public BitmapCache getImageCache() {
        return imageCache;
    }

    /** The cache key of a path. */
    public String getCacheKey(String path) {
        return String.valueOf(path);
    }

    /** Decodes the target (a file path here), the original size or not; null when it cannot be read. */
    public Bitmap decodeImage(Object target, boolean loadOriginal) {
        return BitmapFactory.decodeFile(String.valueOf(target));
    }

    /** Shows the target's image in the view (the extra is not used). */
    public void loadInto(Object target, ImageView view, Object extra) {
        load(target, view, null);
    }

    /** Shows the target's image in the view, cropped as asked. */
    public void loadUrlWithListener(String target, ImageView view, CropOptions options) {
        load(target, view, options);
    }

    private void load(final Object target, final ImageView view, final CropOptions options) {
        // The crop's key keeps the same path cropped in different ways apart in the cache, e.g.
        // "/a.jpg#square8" beside plain "/a.jpg".
        final String key = getCacheKey(String.valueOf(target)) + (options != null ? "#" + options.getKey() : "");
        final BitmapDrawable cached = imageCache != null ? imageCache.get(key) : null;
        // The tag is set before the cache hit returns. A decode still running for an earlier
        // target of this view then sees a different key and leaves the view alone.
        view.setTag(key);
        if (cached != null) {
            view.setImageDrawable(cached);
            return;
        }
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a decoder thread, so an overriding decodeImage must not touch views.
                Bitmap bitmap = decodeImage(target, false);
                if (bitmap != null && options != null) {
                    bitmap = options.crop(bitmap);
                }
                // An unreadable target leaves the view showing whatever it showed before.
                if (bitmap == null) {
                    return;
                }
                final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                if (imageCache != null) {
                    // Cached even if the view has moved on, so the next bind of this key shows at
                    // once.
                    imageCache.put(key, drawable);
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may show another target by now.
                        if (key.equals(view.getTag())) {
                            view.setImageDrawable(drawable);
                            // Read when the post runs, so a change of fadeIn also affects decodes
                            // already under way.
                            if (fadeIn) {
                                view.setAlpha(0f);
                                view.animate().alpha(1f).setDuration(200).start();
                            }
                        }
                    }
                });
            }
        });
    }

    /** How a loaded image is cut before it is shown. */
    public interface CropOptions {
        /** Tells crops apart in the cache. */
        String getKey();

        Bitmap crop(Bitmap source);
    }

    /** Cuts the middle square out of the image and rounds its corners by the radius (in pixels). */
    public static class SquareCropOptions implements CropOptions {
        private final int cornerRadius;

        public SquareCropOptions(int cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        @Override
        public String getKey() {
            return "square" + cornerRadius;
        }

        @Override
        public Bitmap crop(Bitmap source) {
            final int size = Math.min(source.getWidth(), source.getHeight());
            // The offsets centre the square. A 400x300 image gives size 300, x offset 50, y offset
            // 0.
            final Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The result starts transparent, so the corners outside the rounded rect stay
            // transparent.
            new Canvas(result).drawRoundRect(new RectF(0, 0, size, size), cornerRadius, cornerRadius, paint);
            return result;
        }
    }
}
