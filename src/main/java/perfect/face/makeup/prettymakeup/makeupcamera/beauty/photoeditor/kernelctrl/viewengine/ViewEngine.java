package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DevelopSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;

/**
 * Holds the images that the editing views show, by image id: for each the source (the image as
 * loaded, before editing) and the current document (with the edits), plus documents cached in
 * numbered slots (such as the before and after images of a result page) and the export options of
 * each image. Images that only the engine holds (a camera capture, the compare images) have
 * negative ids; database images have positive ones.
 *
 * <p>Documents handed out carry a reference for the caller, who releases them.
 */
public final class ViewEngine {

    private static final ViewEngine INSTANCE = new ViewEngine();

    private final Map<Long, EditDocument> sources = new HashMap<>();
    private final Map<Long, EditDocument> documents = new HashMap<>();
    private final Map<Long, EditDocument> cached = new HashMap<>();
    private final Map<Long, Exporter.ExportOptions> exportOptions = new HashMap<>();
    private long activeView;

    private ViewEngine() {
    }

    public static ViewEngine getInstance() {
        return INSTANCE;
    }

    /** Ids of images that only the engine holds, not the database. */
    public static final class ImageIds {
        private ImageIds() {
        }

        /** The image is held only by the engine, so its pixels change between uses and caches of it go stale. */
        public static boolean needsRefresh(long imageId) {
            // Negative ids belong to engine-held images, and positive ids to database images.
            return imageId < 0;
        }
    }

    /** Which export sessions are engine images rather than database projects. */
    public static final class SessionCheck {
        private SessionCheck() {
        }

        /** The session exports an engine image (such as the compare state), not a database project. */
        public static boolean isCompareSession(long sessionId) {
            return ImageIds.needsRefresh(sessionId);
        }
    }

    /** The images the engine holds. */
    public static final class Images {
        private Images() {
        }

        public static boolean contains(long imageId) {
            return INSTANCE.hasImage(imageId);
        }
    }

    /** The hair dye mask of an image: its size and one alpha byte a pixel. */
    public static final class MaskPair {
        public final Size size;
        public final byte[] data;

        MaskPair(Size size, byte[] data) {
            this.size = size;
            this.data = data;
        }
    }

    public static final class Size {
        public final int width;
        public final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    synchronized boolean hasImage(long imageId) {
        return documents.containsKey(imageId) || sources.containsKey(imageId);
    }

    private static EditDocument retained(EditDocument document) {
        if (document != null) {
            document.retain();
        }
        return document;
    }

    private static void drop(EditDocument document) {
        if (document != null) {
            document.release();
        }
    }

    /** The view whose image is shown now. */
    public synchronized void setActiveView(long imageId) {
        activeView = imageId;
    }

    // region Current documents

    /**
     * Makes the document the image's current one; the engine takes over the caller's reference.
     * The first document of an image is also kept as its source (the image as loaded).
     */
    public synchronized void putDocument(long imageId, EditDocument document) {
        // The first document of an image also goes in as its source. It takes an extra reference
        // because each map owns one.
        if (!sources.containsKey(imageId)) {
            sources.put(imageId, retained(document));
        }
        // The engine's reference to the previous current document is given up. Putting the same
        // document again keeps its count unchanged.
        drop(documents.put(imageId, document));
    }

    /** The image's current document (else its source), with a reference for the caller; null when none. */
    public synchronized EditDocument getDocument(long imageId) {
        EditDocument document = documents.get(imageId);
        // Falls back to the source when no edited document was put for the image.
        return retained(document != null ? document : sources.get(imageId));
    }

    /**
     * A new document with the image's current pixels scaled by the factor, for the caller to
     * release; null when the engine holds no image for the id.
     */
    public EditDocument getDocument(long imageId, double scale, DevelopSetting setting) {
        // This reference keeps the pixels alive while they are scaled, even if the image is
        // released meanwhile. The finally block gives it back even when scaling throws.
        EditDocument document = getDocument(imageId);
        try {
            return scaled(document, scale);
        } finally {
            drop(document);
        }
    }

    private static EditDocument scaled(EditDocument document, double scale) {
        if (document == null || document.getBitmap() == null) {
            return null;
        }
        EditDocument result = new EditDocument();
        Bitmap bitmap = document.getBitmap();
        // Example: a 1000x750 bitmap at scale 0.5 gives 500x375. Math.max(1, ...) turns a result
        // that rounds to 0 (300 at 0.001) into 1, because createScaledBitmap rejects a zero size.
        int width = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
        // At the same size the pixels are copied as they are, with no resampling.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            result.copyFrom(document);
        } else {
            // The size differs from the source here, so this is a new bitmap and not the
            // document's own. loadBitmap copies it, so it can be recycled right after.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            result.loadBitmap(scaledBitmap);
            scaledBitmap.recycle();
        }
        return result;
    }

    /** A new document with the document's pixels scaled by the factor, for the caller to release. */
    public EditDocument scaleDocument(EditDocument document, float scale) {
        return scaled(document, scale);
    }

    // endregion

    // region Sources

    /**
     * Makes the engine's result the document the view shows for the image (its current one), with
     * the engine's own reference; the image's source stays as loaded.
     */
    public synchronized void setSourceBuffer(long imageId, EditDocument document) {
        // Unlike putDocument, the caller keeps its own reference, and the engine takes one of its
        // own. The source is not touched.
        drop(documents.put(imageId, retained(document)));
    }

    /**
     * A new document with the image's source pixels scaled by the factor, for the caller to
     * release; null when the engine holds no source for the id.
     */
    public EditDocument getSourceBuffer(long imageId, double scale, DevelopSetting setting) {
        EditDocument source;
        synchronized (this) {
            // The reference is taken under the engine's lock, so release(imageId) can't free the
            // source before scaling ends.
            source = retained(sources.get(imageId));
        }
        try {
            return scaled(source, scale);
        } finally {
            drop(source);
        }
    }

    /** The hair dye mask of the image's current document, from its alpha channel; null when none. */
    public MaskPair getHairDyeMask(long imageId) {
        EditDocument document = getDocument(imageId);
        try {
            Bitmap bitmap = document == null ? null : document.getBitmap();
            if (bitmap == null) {
                return null;
            }
            Bitmap alpha = bitmap.extractAlpha();
            // ALPHA_8 holds one byte a pixel, so a 640x480 mask fills 307200 bytes.
            byte[] data = new byte[alpha.getWidth() * alpha.getHeight()];
            alpha.copyPixelsToBuffer(java.nio.ByteBuffer.wrap(data));
            MaskPair pair = new MaskPair(new Size(alpha.getWidth(), alpha.getHeight()), data);
            alpha.recycle();
            return pair;
        } finally {
            drop(document);
        }
    }

    // endregion

    // region Cached documents

    /** Keeps the document in the slot, with the engine's own reference, in place of the one before. */
    public synchronized void cacheDocument(long slot, EditDocument document) {
        // The new document is retained before the old one is dropped. Caching the same document
        // again in its slot therefore never brings its count to zero.
        drop(cached.put(slot, retained(document)));
    }

    /** The document in the slot, with a reference for the caller; null when the slot is empty. */
    public synchronized EditDocument getCachedDocument(long slot) {
        return retained(cached.get(slot));
    }

    /** Empties the slot; destroy frees the pixels at once even while others hold the document. */
    public synchronized void removeCachedDocument(long slot, boolean destroy) {
        EditDocument document = cached.remove(slot);
        if (document != null) {
            if (destroy) {
                // destroy frees the pixels under any other holder. release only gives up the
                // engine's reference.
                document.destroy();
            } else {
                document.release();
            }
        }
    }

    public void clearCache(long slot) {
        removeCachedDocument(slot, false);
    }

    // endregion

    // region Export options

    public synchronized void setExportOptions(long imageId, Exporter.ExportOptions options) {
        exportOptions.put(imageId, options);
    }

    /** The export options set for the image, else the default ones. */
    public synchronized Exporter.ExportOptions getExportOptions(long imageId) {
        Exporter.ExportOptions options = exportOptions.get(imageId);
        return options != null ? options : Exporter.ExportOptions.DEFAULT;
    }

    /**
     * The export options of a photo quality setting: full JPEG quality, at most the size the
     * setting saves photos in on this device.
     */
    public Exporter.ExportOptions getExportOptions(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality quality) {
        // A negative output size becomes 0, which means no size limit.
        return new Exporter.ExportOptions(Exporter.ExportOptions.DEFAULT.getJpegQuality(),
                Math.max(0, perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality.getOutputSize(quality)));
    }

    /** What the image is exported with: its export options; there is no original photo to take EXIF tags from. */
    public Exporter.ExportParams getExportParams(long imageId) {
        return new Exporter.ExportParams(getExportOptions(imageId), null);
    }

    // endregion

    /** Drops the image's current document, its source and its export options. */
    public synchronized void release(long imageId) {
        // Both of the engine's references are given up. The pixels go only when no caller still
        // holds them.
        drop(documents.remove(imageId));
        drop(sources.remove(imageId));
        exportOptions.remove(imageId);
    }
}
