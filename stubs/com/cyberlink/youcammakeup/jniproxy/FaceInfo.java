// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** What the face detector found of one face. */
public class FaceInfo {

    public int faceIndex;
    private final FaceAlignData alignData = new FaceAlignData();
    private final FaceRect rect = new FaceRect();
    private final FeaturePoints points = new FeaturePoints();
    private final VenusData venusData = new VenusData();
    private final VenusData venusAltData = new VenusData();

    /** A value the detector measured for the face (its shape or skin tone). */
    public static class ValueInfo {
        private final int value;

        public ValueInfo(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private ValueInfo shapeInfo;
    private ValueInfo toneInfo;

    /** The face shape the detector measured; null when it gave none (always, without the engine). */
    public ValueInfo getShapeInfo() {
        return shapeInfo;
    }

    public void setShapeInfo(ValueInfo shapeInfo) {
        this.shapeInfo = shapeInfo;
    }

    /** The skin tone the detector measured; null when it gave none (always, without the engine). */
    public ValueInfo getToneInfo() {
        return toneInfo;
    }

    public void setToneInfo(ValueInfo toneInfo) {
        this.toneInfo = toneInfo;
    }

    public FaceAlignData getAlignData() {
        return alignData;
    }

    public FaceRect getRect() {
        return rect;
    }

    public FeaturePoints getPoints() {
        return points;
    }

    public VenusData getVenusData() {
        return venusData;
    }

    public VenusData getVenusAltData() {
        return venusAltData;
    }
}
