package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.NativeImage;
import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An image being edited, held as a mutable ARGB bitmap that the engine reads and writes through
 * {@link #getImage()}. It is reference counted: it starts with one reference, {@link #retain()}
 * adds one, {@link #release()} drops one and frees the pixels at zero; {@link #destroy()} frees
 * them at once.
 */
public class EditDocument {

    private Bitmap bitmap;
    /**
     * The creator holds the first reference, so a new document needs one release to be freed.
     */
    private int references = 1;

    public EditDocument() {
    }

    /** A document with a copy of the bitmap's pixels. */
    public EditDocument(Bitmap bitmap) {
        loadBitmap(bitmap);
    }

    /** Sets the document to the given encoded image, or to a blank image of the size when it can't be decoded. */
    public synchronized void init(int width, int height, byte[] data) {
        // An empty or null array is never handed to the decoder. Data the decoder can't read comes
        // back null and falls through to a blank image.
        Bitmap decoded = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (decoded == null) {
            // A width or height of zero or less leaves the document empty, since createBitmap
            // would reject such a size.
            bitmap = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
        } else {
            // Decoded bitmaps are usually immutable, and the engine writes into these pixels, so a
            // mutable ARGB one is needed.
            bitmap = toMutable(decoded);
        }
    }

    /**
     * Sets the document to a blank (transparent) image of the size. One byte a pixel gives an
     * alpha-only image, as for a mask; otherwise ARGB.
     */
    public synchronized void allocate(long width, long height, long bytesPerPixel) {
        bitmap = Bitmap.createBitmap((int) width, (int) height,
                bytesPerPixel == 1 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888);
        // Allocating into a released or destroyed document brings it back with one reference, so a
        // later release can free it again.
        if (references <= 0) {
            references = 1;
        }
    }

    /**
     * Returns the same bitmap when it is already mutable ARGB_8888, so no pixels are copied.
     * Otherwise it returns a mutable ARGB copy.
     */
    private static Bitmap toMutable(Bitmap source) {
        if (source.isMutable() && source.getConfig() == Bitmap.Config.ARGB_8888) {
            return source;
        }
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }

    public synchronized long getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public synchronized long getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /** The pixels as an engine image over the same bitmap; null when the document is empty. */
    public synchronized NativeImage getImage() {
        return bitmap == null ? null : new NativeImage(bitmap);
    }

    /** The pixels as an engine buffer over the same bitmap; null when the document is empty. */
    public synchronized UIImageBuffer getImageBuffer() {
        return bitmap == null ? null : new UIImageBuffer(bitmap);
    }

    /** The document's own bitmap (not a copy); valid while the caller holds a reference. */
    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    /** Replaces the pixels with a copy of the given bitmap. */
    public synchronized void loadBitmap(Bitmap source) {
        bitmap = source == null ? null : source.copy(Bitmap.Config.ARGB_8888, true);
        if (references <= 0) {
            references = 1;
        }
    }

    /** Replaces the pixels with a copy of the other document's. */
    public void copyFrom(EditDocument other) {
        Bitmap source;
        // The copy is taken under the other document's lock alone and stored under this one's
        // alone. The two locks are never held together, so copies run both ways between two
        // documents can't deadlock.
        synchronized (other) {
            source = other.bitmap == null ? null : other.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        synchronized (this) {
            bitmap = source;
            if (references <= 0) {
                references = 1;
            }
        }
    }

    /** Draws the document into the target bitmap, scaled to fill it. */
    public synchronized void copyTo(Bitmap target) {
        if (bitmap == null || target == null) {
            return;
        }
        Canvas canvas = new Canvas(target);
        // A null source rect takes the whole bitmap, and the filter flag smooths the scaling.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, target.getWidth(), target.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Writes the image to the file: JPEG for a ".jpg" or ".jpeg" path, else PNG. Only the
     * orientation the engine has (no rotation) is supported. False when nothing was written.
     */
    public synchronized boolean save(String path, UIImageOrientation orientation) {
        if (bitmap == null) {
            return false;
        }
        // Locale.US keeps the case folding the same whatever the device language is.
        String lower = path.toLowerCase(java.util.Locale.US);
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 95 matters only for JPEG, because PNG is lossless and ignores it.
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void retain() {
        references++;
    }

    /** Drops one reference; the pixels are freed when none is left. */
    public synchronized void release() {
        // The guard keeps the count from going below zero. Extra releases after the pixels are
        // freed do nothing.
        if (references > 0 && --references == 0) {
            bitmap = null;
        }
    }

    /** Frees the pixels whatever references are held. */
    public synchronized void destroy() {
        // Once the count is zero, further releases do nothing. Loading new pixels starts the count
        // again at one.
        references = 0;
        bitmap = null;
    }

    /** The document as a project file: the image, which {@link Project#load} reads back. */
    public Project getProject() {
        return new Project();
    }

    /** The document as the engine's native document. */
    public NativeDocument getNativeDocument() {
        return new NativeDocument();
    }

    public final class Project {
        private Project() {
        }

        public boolean save(String path) {
            return EditDocument.this.save(path, UIImageOrientation.ImageRotate0);
        }

        public boolean load(String path) {
            // The file is decoded before the lock is taken, so a slow read doesn't block other
            // users of the document.
            Bitmap decoded = BitmapFactory.decodeFile(path);
            if (decoded == null) {
                return false;
            }
            synchronized (EditDocument.this) {
                bitmap = toMutable(decoded);
            }
            return true;
        }
    }

    public final class NativeDocument {
        private NativeDocument() {
        }

        /** Writes the document's alpha channel, the mask the engine edits, as a PNG image. */
        public boolean saveMask(String path) {
            Bitmap mask;
            synchronized (EditDocument.this) {
                if (bitmap == null) {
                    return false;
                }
                // extractAlpha makes a separate alpha-only bitmap. It is taken under the lock and
                // encoded outside it.
                mask = bitmap.extractAlpha();
            }
            try (FileOutputStream out = new FileOutputStream(path)) {
                return mask.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return false;
            } finally {
                // The mask belongs to this call alone, so it is recycled whatever the outcome.
                mask.recycle();
            }
        }
    }
}
