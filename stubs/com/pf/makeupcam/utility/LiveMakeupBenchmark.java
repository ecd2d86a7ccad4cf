// Stand-in for the makeup camera library's utilities (not available here): only what this project calls.
package com.pf.makeupcam.utility;

import android.hardware.Camera;

import com.pf.pfcamera.camera.PreviewSize;

import java.util.List;

/** Picks a preview size for live makeup. There is no engine to measure here: the estimate is the fps it is given. */
public class LiveMakeupBenchmark {

    /** Frame sizes of the video encoder. */
    public enum EncodingProfile {
        VGA(640, 480), HD(1280, 720), FULL_HD(1920, 1080);

        public final int width;
        public final int height;

        EncodingProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Result {

        public PreviewSize previewSize = new PreviewSize(640, 480);
        public float estimatedFps;
        /** The video bit rate for the preview size and fps (0.1 bit per pixel and frame). */
        public int videoBitRate;
        public int bitRate;

        /** The estimated preview frame rate. */
        public float getFps() {
            return estimatedFps;
        }

        /** A score of 0..100 from the estimated fps (30 fps and more is 100). */
        int getScore() {
            return (int) Math.max(0F, Math.min(100F, estimatedFps * 100F / 30F));
        }
    }

    public static class LiveBenchmarkResult extends Result {

        LiveBenchmarkResult(float fps, float pixels) {
            estimatedFps = fps;
            int height = (int) Math.sqrt(Math.max(0F, pixels) * 3F / 4F);
            if (height > 0) {
                previewSize = new PreviewSize(height * 4 / 3, height);
            }
            updateBitRate();
        }

        void updateBitRate() {
            videoBitRate = (int) (previewSize.width * (long) previewSize.height * Math.max(0F, estimatedFps) / 10);
            bitRate = videoBitRate;
        }
    }

    /** The supported size nearest to the preferred pixel count whose aspect ratio is at most maxRatio (else the nearest). */
    public static LiveBenchmarkResult selectPreviewSize(List<Camera.Size> sizes, float maxRatio, float preferredPixels, float fps) {
        LiveBenchmarkResult result = new LiveBenchmarkResult(fps, preferredPixels);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            boolean fits = (float) Math.max(size.width, size.height) / Math.max(1, Math.min(size.width, size.height)) <= maxRatio + 0.01F;
            if (best == null || fits && Math.abs(size.width * size.height - preferredPixels) < Math.abs(best.width * best.height - preferredPixels)) {
                best = size;
            }
        }
        if (best != null) {
            result.previewSize = new PreviewSize(best.width, best.height);
            result.updateBitRate();
        }
        return result;
    }

    /** The size nearest to the area whose aspect ratio is at most maxRatio; the threshold is the fps to expect. */
    public static LiveBenchmarkResult GetOptimalPreviewSize(List<Camera.Size> sizes, float maxRatio, float area, float threshold) {
        return selectPreviewSize(sizes, maxRatio, area, threshold);
    }

    /** As above, preferring sizes of the given aspect ratio. */
    public static LiveBenchmarkResult GetOptimalPreviewSize(AspectRatio ratio, List<Camera.Size> sizes, float maxRatio, float area,
            float threshold) {
        float value = ratio == AspectRatio.RATIO_16_TO_9 ? 16F / 9F : 4F / 3F;
        return selectPreviewSize(sizes, Math.min(value, maxRatio), area, threshold);
    }

    public static LiveBenchmarkResult choosePreviewSize(List<Camera.Size> sizes, float maxRatio, float preferredPixels, float fps) {
        return selectPreviewSize(sizes, maxRatio, preferredPixels, fps);
    }
}
