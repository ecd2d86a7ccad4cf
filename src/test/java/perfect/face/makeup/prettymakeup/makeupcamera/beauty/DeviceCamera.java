package perfect.face.makeup.prettymakeup.makeupcamera.beauty;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.pf.makeupcam.camera.FramePicture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera (host's part, registered in robolectric.properties): while it previews, it hands the preview
 * callback a frame every 100 ms, as a device's camera does: what it sees is the picture that makeupcam.picture names
 * (the camera stand-in's picture), fitted into the preview size, as NV21.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * 100 ms between frames, about ten frames a second.
     */
    private static final long FRAME_MILLIS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and drop a pending frame.
     */
    private final Runnable frame = this::deliver;

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        // Dropped first, so a second startPreview does not start a second chain of frames.
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, FRAME_MILLIS);
    }

    private void deliver() {
        // Ends the chain once the preview stops or the camera is released.
        if (!isPreviewing() || isReleased()) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        invokePreviewCallback(nv21(FramePicture.load(), size.width, size.height));
        // Checked again: the preview callback may have stopped the preview or released the camera.
        if (isPreviewing() && !isReleased()) {
            handler.postDelayed(frame, FRAME_MILLIS);
        }
    }

    /** The picture fitted (centred, its shape kept) into a black frame of the size, as NV21. */
    static byte[] nv21(Bitmap picture, int width, int height) {
        int[] argb = new int[width * height];
        if (picture != null) {
            int pw = picture.getWidth();
            int ph = picture.getHeight();
            int[] source = new int[pw * ph];
            picture.getPixels(source, 0, pw, 0, 0, pw, ph);
            // E.g. a 480×640 picture in a 640×480 preview: scale = min(1.333, 0.75) = 0.75, giving
            // 360×480 placed at left 140, top 0.
            float scale = Math.min((float) width / pw, (float) height / ph);
            int w = Math.round(pw * scale);
            int h = Math.round(ph * scale);
            int left = (width - w) / 2;
            int top = (height - h) / 2;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Nearest-neighbour sampling; the min keeps rounding from reading past the
                    // picture's last row or column.
                    argb[(top + y) * width + left + x] = source[Math.min(ph - 1, (int) (y / scale)) * pw + Math.min(pw - 1, (int) (x / scale))];
                }
            }
        }
        // NV21 is a full-size Y plane followed by interleaved V and U at half resolution in each
        // direction, e.g. 640×480 gives 460800 bytes.
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                // Integer BT.601 luma, offset to start at 16; the clamp keeps the value within a
                // byte.
                out[y * width + x] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // One chroma pair per 2×2 block, taken from its top-left pixel; each chroma
                    // row holds width bytes.
                    int uv = width * height + (y / 2) * width + x;
                    // NV21 stores V (Cr) before U (Cb).
                    out[uv] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    out[uv + 1] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                }
            }
        }
        return out;
    }
}
