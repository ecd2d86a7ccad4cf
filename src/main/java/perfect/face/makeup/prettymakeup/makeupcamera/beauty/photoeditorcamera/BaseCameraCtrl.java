package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.graphics.Rect;

/**
 * Geometry shared by the camera controllers: fitting camera frames to the preview area.
 */
public final class BaseCameraCtrl {
    private BaseCameraCtrl() {
    }

    /**
     * The centred part of a camera frame that has the preview's aspect ratio. The frame is
     * landscape and shown rotated, so inputViewport is the frame height over its width and
     * outputViewport is the preview width over its height. The crop has even edges and sizes, as
     * NV21 buffers need.
     */
    public static Rect getCroppingRect(int frameWidth, int frameHeight, float inputViewport, float outputViewport) {
        int cropWidth = frameWidth;
        int cropHeight = frameHeight;
        // A ratio of 0 or less keeps the whole frame.
        if (outputViewport > 0) {
            if (inputViewport > outputViewport) {
                // The rotated frame is too wide: keep the full frame width, cut the frame height.
                cropHeight = Math.round(frameWidth * outputViewport);
            } else if (inputViewport < outputViewport) {
                // The rotated frame is too tall: keep the full frame height, cut the frame width.
                cropWidth = Math.round(frameHeight / outputViewport);
            }
        }
        // Clamped to the frame, then rounded down to even: 641 becomes 640.
        cropWidth = Math.min(frameWidth, cropWidth) & ~1;
        cropHeight = Math.min(frameHeight, cropHeight) & ~1;
        // Offsets are even too; in the example top is (720 - 640) / 2 = 40 and left is 0.
        final int left = ((frameWidth - cropWidth) / 2) & ~1;
        final int top = ((frameHeight - cropHeight) / 2) & ~1;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /**
     * Padding that centres a preview of the parent's width and scaledHeight pixels high inside the
     * parent (parentWidth x parentHeight); visibleHeight is the height the preview may take. The
     * frame size (targetWidth x targetHeight) gives no padding when it is empty.
     */
    public static Rect getPaddingRect(int targetWidth, int targetHeight, int parentWidth, int parentHeight,
                                      int scaledHeight, int visibleHeight) {
        // Any empty size gives zero padding.
        if (targetWidth <= 0 || targetHeight <= 0 || parentWidth <= 0 || parentHeight <= 0) {
            return new Rect();
        }
        final int height = Math.min(scaledHeight, visibleHeight);
        final int spare = Math.max(0, parentHeight - height);
        // Example: parent 1000 high, preview 700 gives spare 300, top 150, bottom 150; with spare
        // 301 the odd pixel goes to the bottom.
        final int top = spare / 2;
        return new Rect(0, top, 0, spare - top);
    }
}
