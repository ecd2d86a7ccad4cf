package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the photo so the user can tap the face to edit: the listener gets the tapped point in
 * the photo's own pixel coordinates (the caller picks the face there), or a cancel when the
 * dialog is closed without a tap.
 */
public final class FaceSwitcherDialog extends Dialog {

    public interface Listener {
        /** The user tapped this point of the photo (pixels of the bitmap). */
        void onFaceSelected(PointF point);

        /** The dialog was closed without picking a face. */
        void onCancel();
    }

    private final ImageView imageView;
    private Listener listener;
    /**
     * Set before dismiss, so the dismiss listener does not report a cancel after a face was
     * picked.
     */
    private boolean picked;

    public FaceSwitcherDialog(Activity activity) {
        super(activity);
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Consuming every event keeps ACTION_UP coming to this listener. A tap is taken where the
        // finger lifts.
        imageView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onTapped(event.getX(), event.getY());
            }
            return true;
        });
        setOnDismissListener((DialogInterface dialog) -> {
            if (!picked && listener != null) {
                listener.onCancel();
            }
        });
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Maps the tap from the view back into the bitmap through the image's matrix. */
    private void onTapped(float x, float y) {
        // With no image set, there is nothing to map, so the tap is ignored.
        if (imageView.getDrawable() == null) {
            return;
        }
        final Matrix inverse = new Matrix();
        // A matrix that cannot be inverted (e.g. an image scaled to zero) gives no mapping, so the
        // tap is ignored.
        if (!imageView.getImageMatrix().invert(inverse)) {
            return;
        }
        // The image matrix works in the content area, so padding is removed first. Example: a tap
        // at (110, 60) with left padding 10 maps (100, 60). With the image drawn at half size,
        // that gives (200, 120) in the bitmap.
        final float[] point = {x - imageView.getPaddingLeft(), y - imageView.getPaddingTop()};
        inverse.mapPoints(point);
        // Taps on the margins around the fitted image land outside the drawable and are ignored,
        // so the dialog stays open.
        if (point[0] < 0 || point[1] < 0
                || point[0] > imageView.getDrawable().getIntrinsicWidth() || point[1] > imageView.getDrawable().getIntrinsicHeight()) {
            return;
        }
        // Set before the listener runs and before dismiss, so the dismiss listener sees it.
        picked = true;
        if (listener != null) {
            listener.onFaceSelected(new PointF(point[0], point[1]));
        }
        dismiss();
    }
}
