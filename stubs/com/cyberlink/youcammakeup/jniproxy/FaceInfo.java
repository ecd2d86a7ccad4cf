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
