// Stands in for com.pf.common.utility.VideoScaleTypeUtils of the vendor common library: shows a video in a TextureView
// with a scale type.
package com.pf.common.utility;

import android.graphics.Matrix;
import android.view.TextureView;

public final class VideoScaleTypeUtils {
    private VideoScaleTypeUtils() {
    }

    public enum ScaleType {
        /** The whole video inside the view, keeping its aspect ratio. */
        FIT_CENTER,
        /** The view filled, keeping the aspect ratio (the video may be cropped). */
        CENTER_CROP
    }

    /** Sets the view's transform so that a video of the given size shows as the scale type says. */
    public static void applyScaleType(TextureView view, int videoWidth, int videoHeight, ScaleType type) {
        int w = view.getWidth();
        int h = view.getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // The texture is stretched to the view; undo that, then scale the video as asked.
        float sx = (float) w / videoWidth;
        float sy = (float) h / videoHeight;
        float s = type == ScaleType.FIT_CENTER ? Math.min(sx, sy) : Math.max(sx, sy);
        Matrix m = new Matrix();
        m.setScale(videoWidth * s / w, videoHeight * s / h, w / 2f, h / 2f);
        view.setTransform(m);
    }
}
