/*
 * Serves as a ScaleGestureDetector listener that turns pinches into zoom levels of an
 * android.hardware.Camera, and draws the current zoom ratio centred on the view. setCamera must
 * come first: it reads the camera's max zoom, ratio table and current level. While maxZoom stays
 * 0, every zoom call and pinch is ignored. A pinch accumulates a fractional zoom and applies it to
 * the camera only when the rounded level changes. The label appears on each scale step, and a
 * posted runnable hides it one second after the pinch ends.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;
import java.util.Locale;

/**
 * Pinch zoom of the camera preview: a pinch changes the camera's zoom, and this view shows the
 * zoom ratio ("x1.5") while the pinch lasts and a moment after.
 */
public class CameraZoomView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "CameraZoomView";
    private static final long HIDE_DELAY_MS = 1000L;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Posted by onScaleEnd and cancelled by show, so the label stays up while any pinch goes on.
     */
    private final Runnable hideRunnable = () -> {
        showing = false;
        invalidate();
    };

    private Camera camera;
    private int maxZoom;
    /**
     * Zoom ratios indexed by zoom level; null when zoom is unsupported, which also stops the label
     * from drawing.
     */
    private List<Integer> zoomRatios;
    private int zoomLevel;
    /** The zoom, as a fraction of maxZoom, that the pinch changes smoothly. */
    private float zoomFraction;
    private boolean showing;

    public CameraZoomView(Context context) {
        this(context, null);
    }

    public CameraZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setShadowLayer(2f, 0f, 0f, Color.BLACK);
    }

    /** The camera to zoom; null when the camera is closed. The zoom starts at none. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        // Resetting first means a null camera, a camera without zoom, or a failing getParameters
        // all leave maxZoom at 0, which disables setZoomLevel and pinching.
        maxZoom = 0;
        zoomRatios = null;
        zoomLevel = 0;
        zoomFraction = 0f;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                maxZoom = parameters.getMaxZoom();
                zoomRatios = parameters.getZoomRatios();
                zoomLevel = parameters.getZoom();
                // For example, level 15 with a max of 30 gives 0.5.
                zoomFraction = maxZoom > 0 ? (float) zoomLevel / maxZoom : 0f;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setCamera", e);
        }
    }

    /** Sets the camera's zoom to the level (0 for none), clamped to what the camera allows. */
    public void setZoomLevel(int level) {
        if (camera == null || maxZoom <= 0) {
            return;
        }
        // With a max of 30, level 45 becomes 30 and -3 becomes 0.
        int clamped = Math.max(0, Math.min(maxZoom, level));
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(clamped);
            camera.setParameters(parameters);
            // The fields change only after setParameters succeeds, so after a failure they still
            // hold the last applied level.
            zoomLevel = clamped;
            zoomFraction = (float) clamped / maxZoom;
        } catch (RuntimeException e) {
            Log.e(TAG, "setZoomLevel", e);
        }
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (camera == null || maxZoom <= 0) {
            return false;
        }
        // The scale factor is the span ratio since the last event, so each step adds its excess
        // over 1: fraction 0.5 and factor 1.1 give 0.6, which is level 18 of 30.
        zoomFraction = Math.max(0f, Math.min(1f, zoomFraction + (detector.getScaleFactor() - 1f)));
        int level = Math.round(zoomFraction * maxZoom);
        if (level != zoomLevel) {
            float keep = zoomFraction;
            setZoomLevel(level);
            // setZoomLevel snaps the fraction to level over max; restoring the pinch's exact value
            // keeps later steps adding to it, where 0.52 at max 30 would otherwise become 16/30,
            // about 0.533.
            zoomFraction = keep;
        }
        show();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false makes the detector skip the gesture while there is no zoom to change.
        return camera != null && maxZoom > 0;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    private void show() {
        // Cancelling a pending hide keeps a new pinch's label from vanishing one second after the
        // previous pinch ended.
        removeCallbacks(hideRunnable);
        showing = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The size check keeps get from throwing when the level lies past the ratio list.
        if (!showing || zoomRatios == null || zoomLevel >= zoomRatios.size()) {
            return;
        }
        // The camera's zoom ratios are in hundredths (100 is no zoom).
        String text = String.format(Locale.US, "x%.1f", zoomRatios.get(zoomLevel) / 100f);
        // The baseline sits on the vertical middle, so the text appears just above centre; a ratio
        // of 150 reads x1.5, with Locale.US keeping the decimal point on any device locale.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, textPaint);
    }
}
