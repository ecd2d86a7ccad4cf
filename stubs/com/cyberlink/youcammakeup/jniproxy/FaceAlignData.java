// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The alignment points of a face, part by part; setPart sets a left (or single) part, setRightPart a right one. */
public class FaceAlignData {

    private EyeFeaturePoints leftEye = new EyeFeaturePoints();
    private EyeFeaturePoints rightEye = new EyeFeaturePoints();
    private EyebrowFeaturePoints leftEyebrow = new EyebrowFeaturePoints();
    private EyebrowFeaturePoints rightEyebrow = new EyebrowFeaturePoints();
    private NoseFeaturePoints nose = new NoseFeaturePoints();
    private MouthFeaturePoints mouth = new MouthFeaturePoints();
    private FaceLine leftCheek = new FaceLine();
    private FaceLine rightCheek = new FaceLine();
    private ChinFeaturePoints chin = new ChinFeaturePoints();
    private EarFeaturePoints leftEar = new EarFeaturePoints();
    private EarFeaturePoints rightEar = new EarFeaturePoints();
    private ForeheadFeaturePoints forehead = new ForeheadFeaturePoints();

    public FaceAlignData() {
    }

    public FaceAlignData(FaceAlignData other) {
        leftEye = new EyeFeaturePoints(other.leftEye);
        rightEye = new EyeFeaturePoints(other.rightEye);
        leftEyebrow = new EyebrowFeaturePoints(other.leftEyebrow);
        rightEyebrow = new EyebrowFeaturePoints(other.rightEyebrow);
        nose = new NoseFeaturePoints(other.nose);
        mouth = new MouthFeaturePoints(other.mouth);
        leftCheek = new FaceLine(other.leftCheek);
        rightCheek = new FaceLine(other.rightCheek);
        chin = new ChinFeaturePoints(other.chin);
        leftEar = new EarFeaturePoints(other.leftEar);
        rightEar = new EarFeaturePoints(other.rightEar);
        forehead = new ForeheadFeaturePoints(other.forehead);
    }

    public EyeFeaturePoints getLeftEye() {
        return leftEye;
    }

    public EyeFeaturePoints getRightEye() {
        return rightEye;
    }

    public EyebrowFeaturePoints getLeftEyebrow() {
        return leftEyebrow;
    }

    public EyebrowFeaturePoints getRightEyebrow() {
        return rightEyebrow;
    }

    public NoseFeaturePoints getNose() {
        return nose;
    }

    public MouthFeaturePoints getMouth() {
        return mouth;
    }

    public FaceLine getLeftCheek() {
        return leftCheek;
    }

    public FaceLine getRightCheek() {
        return rightCheek;
    }

    public ChinFeaturePoints getChin() {
        return chin;
    }

    public EarFeaturePoints getLeftEar() {
        return leftEar;
    }

    public EarFeaturePoints getRightEar() {
        return rightEar;
    }

    public ForeheadFeaturePoints getForehead() {
        return forehead;
    }

    public void setPart(EyeFeaturePoints points) {
        leftEye = points;
    }

    public void setPart(EyebrowFeaturePoints points) {
        leftEyebrow = points;
    }

    public void setPart(NoseFeaturePoints points) {
        nose = points;
    }

    public void setPart(MouthFeaturePoints points) {
        mouth = points;
    }

    public void setPart(FaceLine points) {
        leftCheek = points;
    }

    public void setPart(ChinFeaturePoints points) {
        chin = points;
    }

    public void setPart(EarFeaturePoints points) {
        leftEar = points;
    }

    public void setPart(ForeheadFeaturePoints points) {
        forehead = points;
    }

    public void setRightPart(EyeFeaturePoints points) {
        rightEye = points;
    }

    public void setRightPart(EyebrowFeaturePoints points) {
        rightEyebrow = points;
    }

    public void setRightPart(FaceLine points) {
        rightCheek = points;
    }

    public void setRightPart(EarFeaturePoints points) {
        rightEar = points;
    }

    /** Whether both have the same points. */
    public boolean sameAs(FaceAlignData other) {
        return other != null && PointSet.same(leftEye, other.leftEye) && PointSet.same(rightEye, other.rightEye)
                && PointSet.same(leftEyebrow, other.leftEyebrow) && PointSet.same(rightEyebrow, other.rightEyebrow)
                && PointSet.same(nose, other.nose) && PointSet.same(mouth, other.mouth)
                && PointSet.same(leftCheek, other.leftCheek) && PointSet.same(rightCheek, other.rightCheek)
                && PointSet.same(chin, other.chin) && PointSet.same(leftEar, other.leftEar)
                && PointSet.same(rightEar, other.rightEar) && PointSet.same(forehead, other.forehead);
    }
}
