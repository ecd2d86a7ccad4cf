// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/**
 * The settings of one makeup edit that go to the engine: the face, the background, the shape and the quads.
 * With no engine here it only holds what it is given.
 */
public class MakeupSetter {

    private FaceRect faceRect = new FaceRect();
    private FaceAlignData alignData = new FaceAlignData();
    private FaceLine firstLine = new FaceLine();
    private FaceLine secondLine = new FaceLine();
    private EyeFeaturePoints leftEye;
    private EyeFeaturePoints rightEye;
    private boolean hasBackground;
    private int backgroundType;
    private float backgroundStrength;
    private int backgroundSize;
    private BackgroundPattern backgroundPattern;
    private BackgroundColor backgroundStartColor;
    private BackgroundColor backgroundEndColor;
    private Quad eyeQuad;
    private Quad lipQuad;
    private boolean hasShape;
    private NativeMakeupParams shapeParams = new NativeMakeupParams();
    private boolean firstApply = true;
    private boolean mirrored;
    private boolean lipShaping;
    private boolean eyeballShaping;
    private int makeupCacheMode = -1;
    private int effectState;

    public MakeupSetter() {
    }

    public MakeupSetter(MakeupSetter other) {
        faceRect = new FaceRect(other.faceRect);
        alignData = new FaceAlignData(other.alignData);
        firstLine = other.firstLine == null ? null : new FaceLine(other.firstLine);
        secondLine = other.secondLine == null ? null : new FaceLine(other.secondLine);
        leftEye = other.leftEye;
        rightEye = other.rightEye;
        hasBackground = other.hasBackground;
        backgroundType = other.backgroundType;
        backgroundStrength = other.backgroundStrength;
        backgroundSize = other.backgroundSize;
        backgroundPattern = other.backgroundPattern;
        backgroundStartColor = other.backgroundStartColor;
        backgroundEndColor = other.backgroundEndColor;
        eyeQuad = other.eyeQuad;
        lipQuad = other.lipQuad;
        hasShape = other.hasShape;
        shapeParams = other.shapeParams;
        firstApply = other.firstApply;
        mirrored = other.mirrored;
        lipShaping = other.lipShaping;
        eyeballShaping = other.eyeballShaping;
        makeupCacheMode = other.makeupCacheMode;
        effectState = other.effectState;
    }

    public void setFaceInfo(FaceRect faceRect, FaceAlignData alignData, FaceLine firstLine, FaceLine secondLine) {
        this.faceRect = faceRect;
        this.alignData = alignData;
        this.firstLine = firstLine;
        this.secondLine = secondLine;
    }

    /** The same with the face's rectangle as found in an image (an empty one when absent). */
    public void setFaceInfo(com.google.common.base.Optional<android.graphics.Rect> faceRect, FaceAlignData alignData, FaceLine firstLine, FaceLine secondLine) {
        setFaceInfo(FaceRect.of(faceRect), alignData, firstLine, secondLine);
    }

    public FaceRect getFaceRect() {
        return faceRect;
    }

    public FaceAlignData getAlignData() {
        return alignData;
    }

    public FaceLine getFirstLine() {
        return firstLine;
    }

    public FaceLine getSecondLine() {
        return secondLine;
    }

    public void setEyeLandmarks(EyeFeaturePoints leftEye, EyeFeaturePoints rightEye) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
    }

    public boolean hasBackground() {
        return hasBackground;
    }

    public void setBackground(int type, float strength, int size, BackgroundPattern pattern, BackgroundColor startColor,
            BackgroundColor endColor) {
        hasBackground = true;
        backgroundType = type;
        backgroundStrength = strength;
        backgroundSize = size;
        backgroundPattern = pattern;
        backgroundStartColor = startColor;
        backgroundEndColor = endColor;
    }

    public int getBackgroundType() {
        return backgroundType;
    }

    public float getBackgroundStrength() {
        return backgroundStrength;
    }

    public int getBackgroundSize() {
        return backgroundSize;
    }

    public BackgroundPattern getBackgroundPattern() {
        return backgroundPattern;
    }

    public BackgroundColor getBackgroundStartColor() {
        return backgroundStartColor;
    }

    public BackgroundColor getBackgroundEndColor() {
        return backgroundEndColor;
    }

    public boolean hasQuads() {
        return eyeQuad != null && lipQuad != null;
    }

    /** Copies the quads into the given ones. */
    public void getQuads(Quad eye, Quad lip) {
        copy(eyeQuad, eye);
        copy(lipQuad, lip);
    }

    private static void copy(Quad from, Quad to) {
        if (from == null) {
            return;
        }
        to.getFirstPoint().setX(from.getFirstPoint().getX());
        to.getFirstPoint().setY(from.getFirstPoint().getY());
        to.getSecondPoint().setX(from.getSecondPoint().getX());
        to.getSecondPoint().setY(from.getSecondPoint().getY());
        to.getThirdPoint().setX(from.getThirdPoint().getX());
        to.getThirdPoint().setY(from.getThirdPoint().getY());
        to.getFourthPoint().setX(from.getFourthPoint().getX());
        to.getFourthPoint().setY(from.getFourthPoint().getY());
    }

    public void setQuads(Quad eye, Quad lip) {
        eyeQuad = eye;
        lipQuad = lip;
    }

    public boolean hasShape() {
        return hasShape;
    }

    public void setHasShape(boolean hasShape) {
        this.hasShape = hasShape;
    }

    public void prepareShape() {
    }

    /** Copies the shape parameters into the given ones. */
    public void getShapeParams(NativeMakeupParams params) {
        params.setSize(shapeParams.getSize());
    }

    public void setShapeParams(NativeMakeupParams params) {
        shapeParams = params;
    }

    public NativeMakeupParams getShapeData() {
        return hasShape ? shapeParams : null;
    }

    public void getFaceTransform(FaceTransform transform) {
    }

    public void getTrimap(Trimap trimap) {
    }

    public boolean isFirstApply() {
        return firstApply;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isLipShaping() {
        return lipShaping;
    }

    public boolean isEyeballShaping() {
        return eyeballShaping;
    }

    public int getMakeupCacheMode() {
        return makeupCacheMode;
    }

    public int getEffectState() {
        return effectState;
    }

    private final java.util.Map<String, int[]> effects = new java.util.HashMap<>();

    /** One effect to draw: its colour (ARGB) and intensity. */
    public void setEffect(String name, int color, int intensity) {
        effects.put(name, new int[] {color, intensity});
    }

    /** The colour and intensity set for the effect; null when none. */
    public int[] getEffect(String name) {
        return effects.get(name);
    }
}
