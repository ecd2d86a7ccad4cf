// Stand-in for the makeup camera library's utilities (not available here): only what this project calls.
package com.pf.makeupcam.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.List;

/** Camera helpers. No camera device here: one front (id 1) and one back (id 0) picture camera are reported. */
public class CameraUtils {

    public static boolean enabled = true;

    public static void init(Activity activity) {
    }

    public static void initialize(Activity activity) {
    }

    /** Keeps the screen on while the camera shows. */
    public static void setupCameraWindow(Activity activity) {
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void onCameraStart(Activity activity) {
    }

    public static void onCameraStop(Activity activity) {
    }

    public static boolean isCameraSupported() {
        return true;
    }

    public static boolean isRestricted() {
        return false;
    }

    public static boolean isLegacy() {
        return false;
    }

    /** The camera id of a facing (0 back, 1 front); ids equal facings here. */
    public static int findCameraId(int facing) {
        return facing;
    }

    public static int getCameraId(int facing) {
        return facing;
    }

    public static int getCameraFacing(int cameraId) {
        return cameraId;
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = cameraId;
        info.orientation = 0;
        return info;
    }

    /** Degrees to turn the preview for a display rotation (Surface.ROTATION_*). */
    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        int degrees = displayRotation * 90;
        return cameraId == 1 ? (360 - degrees) % 360 : degrees;
    }

    public static boolean supportsAutoFocus(Camera.Parameters parameters) {
        return hasFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static boolean isAutoFocusSupported(Camera.Parameters parameters) {
        return supportsAutoFocus(parameters);
    }

    public static boolean supportsContinuousFocus(Camera.Parameters parameters) {
        return hasFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public static boolean supportsContinuousPicture(Camera.Parameters parameters) {
        return hasFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public static boolean supportsContinuousPictureFocus(Camera.Parameters parameters) {
        return supportsContinuousPicture(parameters);
    }

    public static boolean isContinuousPictureSupported(Camera.Parameters parameters) {
        return supportsContinuousPicture(parameters);
    }

    public static boolean isFlashSupported(boolean facingBack, Camera.Parameters parameters) {
        List<String> modes = parameters == null ? null : parameters.getSupportedFlashModes();
        return facingBack && modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON);
    }

    private static boolean hasFocusMode(Camera.Parameters parameters, String mode) {
        List<String> modes = parameters == null ? null : parameters.getSupportedFocusModes();
        return modes != null && modes.contains(mode);
    }

    /** Picks the supported fps range closest to the target (in fps * 1000). */
    public static void setPreviewFpsRange(Camera.Parameters parameters, int targetFps) {
        List<int[]> ranges = parameters == null ? null : parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        int[] best = ranges.get(0);
        for (int[] range : ranges) {
            if (Math.abs(range[1] - targetFps) < Math.abs(best[1] - targetFps)) {
                best = range;
            }
        }
        parameters.setPreviewFpsRange(best[0], best[1]);
    }

    /** Crops an NV21 frame in place to the rectangle (even-aligned); the result starts at index 0. */
    public static void cropNV21(byte[] nv21, int width, int height, Rect crop) {
        int left = crop.left & ~1;
        int top = crop.top & ~1;
        int w = crop.width() & ~1;
        int h = crop.height() & ~1;
        int out = 0;
        for (int y = 0; y < h; y++) {
            System.arraycopy(nv21, (top + y) * width + left, nv21, out, w);
            out += w;
        }
        for (int y = 0; y < h / 2; y++) {
            System.arraycopy(nv21, width * height + (top / 2 + y) * width + left, nv21, out, w);
            out += w;
        }
    }

    public static void cropYuv(byte[] nv21, int width, int height, Rect crop) {
        cropNV21(nv21, width, height, crop);
    }

    public static void cropNv21(byte[] nv21, int width, int height, Rect crop) {
        cropNV21(nv21, width, height, crop);
    }

    /** A benchmark estimate from the measured fps and the frame's pixel count (facing: 0 back, 1 front). */
    public static LiveMakeupBenchmark.LiveBenchmarkResult estimateBenchmark(int facing, float fps, float pixels) {
        return new LiveMakeupBenchmark.LiveBenchmarkResult(fps, pixels);
    }

    public static LiveMakeupBenchmark.LiveBenchmarkResult createBenchmarkResult(int facing, float fps, float pixels) {
        return estimateBenchmark(facing, fps, pixels);
    }

    /** The benchmark level: 0 (under 10 fps), 1 (under 20 fps) or 2. */
    public static int toBenchmarkLevel(LiveMakeupBenchmark.Result result) {
        float fps = result == null ? 0F : result.estimatedFps;
        return fps < 10F ? 0 : fps < 20F ? 1 : 2;
    }

    public static int toBenchmarkScore(LiveMakeupBenchmark.Result result) {
        return result == null ? 0 : result.getScore();
    }

    public static int getScore(LiveMakeupBenchmark.Result result) {
        return toBenchmarkScore(result);
    }

    /** The benchmark level of the result, as the preferences keep it. */
    public static int formatBenchmark(LiveMakeupBenchmark.LiveBenchmarkResult result) {
        return toBenchmarkScore(result);
    }
}
