// Stand-in for the camera view library (not available here): only what this project calls.
package com.pf.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pf.cameraview.utils.PictureCallback;
import com.pf.makeupcam.camera.FramePicture;

import java.io.ByteArrayOutputStream;

/**
 * A camera preview view. No camera device here: the live view shows the picture that FramePicture names, and a
 * taken picture is that picture as JPEG.
 */
public class BaseCamera extends View {

    /** What the live view is opened with. */
    public static class Params {

        public final boolean frontFacing;

        public Params(boolean frontFacing) {
            this.frontFacing = frontFacing;
        }
    }

    public interface CameraLiveViewEventsListener {
        void onLiveViewStarted(BaseCamera camera);

        void onLiveViewStopped(BaseCamera camera);

        void onError(Throwable t);
    }

    /** Takes pictures of the live view. */
    public class Controller {

        public void takePicture(PictureCallback callback) {
            Bitmap picture = frame;
            if (picture == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            callback.onPictureTaken(out.toByteArray());
        }
    }

    private final Controller controller = new Controller();
    private final Rect dst = new Rect();
    private CameraLiveViewEventsListener listener;
    private Bitmap frame;
    private boolean liveViewStarted;

    public BaseCamera(Context context) {
        super(context);
    }

    public BaseCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraLiveViewEventsListener(CameraLiveViewEventsListener listener) {
        this.listener = listener;
    }

    public Controller getController() {
        return liveViewStarted ? controller : null;
    }

    public boolean isLiveViewStarted() {
        return liveViewStarted;
    }

    /** Shows the picture that stands for the camera; without one the listener hears of an error. */
    public void startLiveView(Params params) {
        frame = FramePicture.load();
        if (frame == null) {
            if (listener != null) {
                listener.onError(new IllegalStateException("No camera picture: set the system property " + FramePicture.PROPERTY));
            }
            return;
        }
        liveViewStarted = true;
        invalidate();
        if (listener != null) {
            listener.onLiveViewStarted(this);
        }
    }

    public void stopLiveView() {
        if (!liveViewStarted) {
            return;
        }
        liveViewStarted = false;
        if (listener != null) {
            listener.onLiveViewStopped(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frame;
        if (!liveViewStarted || bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        float scale = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(bitmap, null, dst, null);
    }
}
