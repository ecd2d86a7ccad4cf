package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The touch surface over the photo on which the accessories are moved. The panel's touch listener
 * gets the drags; a double tap asks to delete the accessory.
 */
public class AccessoryView extends View {
    public interface DeleteClickListener {
        void onDeleteClick();

        /**
         * Asked on every double tap, so the panel can allow or refuse deleting as its state
         * changes.
         */
        boolean isDeleteEnabled();
    }

    /**
     * The panel's listener for the drags on the surface.
     */
    public interface TouchListener extends View.OnTouchListener {
    }

    private DeleteClickListener deleteClickListener;
    private ImageViewer imageViewer;
    private final GestureDetector gestureDetector;

    public AccessoryView(Context context) {
        this(context, null);
    }

    public AccessoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccessoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only double taps are handled; other gestures keep the default handling and do nothing
        // here.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                requestDelete();
                return true;
            }
        });
    }

    public void setOnDeleteClickListener(DeleteClickListener listener) {
        this.deleteClickListener = listener;
    }

    /**
     * The viewer showing the photo the accessories are placed on.
     */
    public void setImageViewer(ImageViewer imageViewer) {
        this.imageViewer = imageViewer;
    }

    public ImageViewer getImageViewer() {
        return imageViewer;
    }

    /**
     * Deletes the accessory when the panel allows it.
     */
    public void requestDelete() {
        // With no listener set, a double tap does nothing.
        if (deleteClickListener != null && deleteClickListener.isDeleteEnabled()) {
            deleteClickListener.onDeleteClick();
        }
    }

    /**
     * Removes what is drawn over the photo.
     */
    public void clear() {
        // postInvalidate may be called from any thread and only asks for a redraw.
        postInvalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gesture detector sees every touch before the panel's listener consumes it.
        gestureDetector.onTouchEvent(event);
        // The detector's result is ignored, so a double tap still reaches the panel's listener.
        return super.dispatchTouchEvent(event);
    }
}
