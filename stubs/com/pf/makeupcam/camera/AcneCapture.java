// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;

import java.util.ArrayList;
import java.util.List;

/** An acne capture: the picture, and counts found in it (none here, there is no engine). */
public class AcneCapture {

    public static class Stats {

        public int getPimpleCount() {
            return 0;
        }

        public int getBlackheadCount() {
            return 0;
        }

        public int getPigmentedMarkCount() {
            return 0;
        }

        public int getGeaGrade() {
            return 0;
        }
    }

    public static class Result {

        private final Bitmap originalImage;
        private final Stats stats = new Stats();
        private final List<FaceRect> faces = new ArrayList<>();

        public Result(Bitmap originalImage) {
            this.originalImage = originalImage;
        }

        public Bitmap getOriginalImage() {
            return originalImage;
        }

        /** The picture with the findings drawn; the same picture here. */
        public Bitmap getResultImage() {
            return originalImage;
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
    }
}
