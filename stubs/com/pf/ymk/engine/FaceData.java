// Stand-in for the makeup engine's face data (not available here): only what this project calls.
package com.pf.ymk.engine;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceInfo;
import com.cyberlink.youcammakeup.jniproxy.FaceLine;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.ShapePoints;

/** One detected face of an image: its rectangle, points and attributes, as the face detector gave them. */
public class FaceData {

    /** A face attribute value. */
    public static class AttributeValue {

        private final int value;

        public AttributeValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What the detector tells of a face besides its geometry. */
    public static class Attributes {

        private AttributeValue primaryColor = new AttributeValue(0);
        private AttributeValue secondaryColor = new AttributeValue(0);
        private int faceType;
        private int skinType;
        private int skinTone;

        /** The colours the detector measured: the skin's (primary) and the lips' (secondary). */
        void setColors(int primary, int secondary) {
            primaryColor = new AttributeValue(primary);
            secondaryColor = new AttributeValue(secondary);
        }

        public AttributeValue getPrimaryColor() {
            return primaryColor;
        }

        public AttributeValue getSecondaryColor() {
            return secondaryColor;
        }

        public int getFaceType() {
            return faceType;
        }

        public int getSkinType() {
            return skinType;
        }

        public int getSkinTone() {
            return skinTone;
        }
    }

    public final FaceRect faceRect = new FaceRect();
    public final FaceInfo faceInfo = new FaceInfo();
    private final int index;
    private final Attributes attributes = new Attributes();
    private FeaturePoints featurePoints = new FeaturePoints();
    private ShapePoints firstShape = new ShapePoints();
    private ShapePoints secondShape = new ShapePoints();
    private final FaceLine firstLine = new FaceLine();
    private final FaceLine secondLine = new FaceLine();
    private int width;
    private int height;

    public FaceData(int index) {
        this.index = index;
    }

    /** A deep copy of the points (null stays null). */
    public static FeaturePoints copyFeaturePoints(FeaturePoints points) {
        return points == null ? null : new FeaturePoints(points);
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    /** The face's rectangle in image pixels; absent when the detector found none (an empty rectangle). */
    public com.google.common.base.Optional<android.graphics.Rect> getFaceRect() {
        return com.google.common.base.Optional.fromNullable(faceRect.or(null));
    }

    public FaceRect getRect() {
        return faceRect;
    }

    public FaceAlignData getAlignData() {
        return faceInfo.getAlignData();
    }

    public FaceAlignData getAlignment() {
        return faceInfo.getAlignData();
    }

    public FeaturePoints getFeaturePoints() {
        return featurePoints;
    }

    public void setFeaturePoints(FeaturePoints featurePoints) {
        this.featurePoints = featurePoints;
    }

    public ShapePoints getFirstShape() {
        return firstShape;
    }

    public ShapePoints getSecondShape() {
        return secondShape;
    }

    public void setShapes(ShapePoints first, ShapePoints second) {
        this.firstShape = first;
        this.secondShape = second;
    }

    public FaceLine getFirstLine() {
        return firstLine;
    }

    public FaceLine getSecondLine() {
        return secondLine;
    }

    /** Where the face was found: the size of that image. */
    void setImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The size of the image the face was found in. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Attributes getAttributes() {
        return attributes;
    }
}
