// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;

import java.util.ArrayList;
import java.util.List;

/** An acne capture: the picture, the face found in it, and what the acne detection found there (LiveMakeupCtrl.detectAcne). */
public class AcneCapture {

    public static class Stats {
        private final int geaGrade;
        private final int blackheadCount;
        private final int pimpleCount;
        private final int pigmentedMarkCount;

        /** Nothing found. */
        public Stats() {
            this(0, 0, 0, 0);
        }

        public Stats(int geaGrade, int blackheadCount, int pimpleCount, int pigmentedMarkCount) {
            this.geaGrade = geaGrade;
            this.blackheadCount = blackheadCount;
            this.pimpleCount = pimpleCount;
            this.pigmentedMarkCount = pigmentedMarkCount;
        }

        public int getPimpleCount() {
            return pimpleCount;
        }

        public int getBlackheadCount() {
            return blackheadCount;
        }

        public int getPigmentedMarkCount() {
            return pigmentedMarkCount;
        }

        public int getGeaGrade() {
            return geaGrade;
        }
    }

    public static class Result {

        private final Bitmap originalImage;
        private Stats stats = new Stats();
        private Bitmap resultImage;
        private final List<FaceRect> faces = new ArrayList<>();

        public Result(Bitmap originalImage) {
            this.originalImage = originalImage;
        }

        public Bitmap getOriginalImage() {
            return originalImage;
        }

        /** What the detection found: its counts, and the picture with the findings drawn. */
        void setFindings(Stats stats, Bitmap resultImage) {
            this.stats = stats;
            this.resultImage = resultImage;
        }

        /** The picture with the findings drawn (the picture itself before the detection). */
        public Bitmap getResultImage() {
            return resultImage != null ? resultImage : originalImage;
        }

        /** The picture after the analysis (same as {@link #getResultImage()}). */
        public Bitmap getAfterImage() {
            return getResultImage();
        }

        public Stats getStats() {
            return stats;
        }

        public List<FaceRect> getFaces() {
            return faces;
        }
    }

    public interface CheckListener {
        void onSkinCareCheck(SkinCare.SkinCareCheckResult result, float degree);
    }

    public interface CaptureCallback {
        void onCaptured(Result result);

        /** The shutter fired: the picture is taken, its analysis follows. */
        default void onImageReady() {
        }
    }
}
