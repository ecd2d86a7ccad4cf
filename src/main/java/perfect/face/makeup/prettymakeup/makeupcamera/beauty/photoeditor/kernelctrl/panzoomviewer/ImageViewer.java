package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.ymk.engine.FaceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;

/**
 * Shows the current image of the view engine, fitted into the view and centred, together with
 * what is known of its faces.
 */
public class ImageViewer extends View {

    /** How the image is fitted into the view. */
    public enum FitOption {
        /** The image fills the view; its edges may be cut (it touches the view from outside). */
        TOUCH_FROM_OUTSIDE
    }

    /** How a viewer is set up. */
    public static class InitParam {
        /** Null fits the whole image inside the view. */
        public FitOption fitOption;
    }

    /** The faces of the image shown and which one is chosen (-2: none chosen yet). */
    public static class ImageInfo {
        /**
         * Starts empty rather than null, so readers of the faces never need a null check.
         */
        private List<FaceData> faces = Collections.emptyList();
        public int selectedIndex = -2;

        /**
         * Keeps a copy of the list, so later changes to the caller's list do not show here. Null
         * is stored as an empty list.
         */
        public void setFaces(List<FaceData> faces) {
            this.faces = faces == null ? Collections.<FaceData>emptyList() : new ArrayList<>(faces);
        }

        public void setCurrentFaceIndex(int index) {
            selectedIndex = index;
        }
    }

    public final ImageInfo imageInfo = new ImageInfo();

    /**
     * Bitmap filtering smooths the image when the matrix scales it up or down.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix drawMatrix = new Matrix();
    private Bitmap image;
    private SettableFuture<Boolean> readyFuture = SettableFuture.create();

    public ImageViewer(Context context) {
        super(context);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the buffer of the current image from the view engine and shows it. Without
     * forceUpdate an image already shown is kept.
     */
    public void reloadBuffer(ImageLoader.BufferName bufferName, ImageLoader.LoadOptions options) {
        // With an image shown and no forceUpdate, nothing is reloaded and no buffer is dispatched.
        if (image != null && (options == null || !options.forceUpdate)) {
            return;
        }
        // The document is released in the finally block, even when reading or copying its bitmap
        // throws.
        EditDocument document = ViewEngine.getInstance().getDocument(StatusManager.getCurrent().getImageId());
        try {
            Bitmap bitmap = document == null ? null : document.getBitmap();
            // The view keeps its own copy, so the image stays valid after the document is
            // released. The copy is ARGB_8888 and immutable. No document or no bitmap clears the
            // image.
            setImage(bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false));
        } finally {
            if (document != null) {
                document.release();
            }
        }
        // Dispatched only after the new image is set, so listeners already see it.
        StatusManager.getCurrent().dispatchBuffer(bufferName);
    }

    void setImage(Bitmap bitmap) {
        image = bitmap;
        if (bitmap != null) {
            // A SettableFuture can be set only once. After the first image, each new image gets a
            // fresh future that is already done. Anyone holding the old future keeps the old one.
            // A null bitmap leaves the future as it is.
            if (readyFuture.isDone()) {
                readyFuture = SettableFuture.create();
            }
            readyFuture.set(true);
        }
        invalidate();
    }

    /** The image shown, or null before one is loaded. */
    public Bitmap getCurrentImage() {
        return image;
    }

    /** Done with true once an image is shown. */
    public ListenableFuture<Boolean> getReadyFuture() {
        return readyFuture;
    }

    /** Maps the image into the view; subclasses add their own transform after the fit. */
    protected void computeImageMatrix(Matrix matrix) {
        matrix.reset();
        // Before layout the size is zero. The matrix then stays the identity, and nothing can be
        // fitted yet.
        if (image == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fits the whole image inside the view. Example: a 1080x1920 view and a 2000x1000 image
        // give scale min(0.54, 1.92) = 0.54, so the image is drawn at 1080x540. It is moved down
        // by (1920 - 540) / 2 = 690 to centre it.
        float scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - image.getWidth() * scale) / 2f, (getHeight() - image.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing a recycled bitmap throws, so it is skipped.
        if (image == null || image.isRecycled()) {
            return;
        }
        computeImageMatrix(drawMatrix);
        canvas.drawBitmap(image, drawMatrix, paint);
    }
}
