// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The numbered points of a face part (up to sixteen). */
abstract class PointSet {

    private final FacePoint[] points;

    PointSet(int count) {
        points = new FacePoint[count];
        for (int i = 0; i < count; i++) {
            points[i] = new FacePoint();
        }
    }

    PointSet(PointSet other) {
        points = new FacePoint[other.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new FacePoint(other.points[i]);
        }
    }

    /** Whether both have the same points (same coordinates); null is never the same. */
    static boolean same(PointSet a, PointSet b) {
        if (a == null || b == null || a.points.length != b.points.length) {
            return false;
        }
        for (int i = 0; i < a.points.length; i++) {
            if (a.points[i].getX() != b.points[i].getX() || a.points[i].getY() != b.points[i].getY()) {
                return false;
            }
        }
        return true;
    }

    private FacePoint point(int index) {
        return points[index];
    }

    /** How many points the part has. */
    public int getPointCount() {
        return points.length;
    }

    /** The point of that number (0 is the first). */
    public FacePoint getPoint(int index) {
        return point(index);
    }

    public FacePoint getFirstPoint() {
        return point(0);
    }

    public FacePoint getSecondPoint() {
        return point(1);
    }

    public FacePoint getThirdPoint() {
        return point(2);
    }

    public FacePoint getFourthPoint() {
        return point(3);
    }

    public FacePoint getFifthPoint() {
        return point(4);
    }

    public FacePoint getSixthPoint() {
        return point(5);
    }

    public FacePoint getSeventhPoint() {
        return point(6);
    }

    public FacePoint getEighthPoint() {
        return point(7);
    }

    public FacePoint getNinthPoint() {
        return point(8);
    }

    public FacePoint getTenthPoint() {
        return point(9);
    }

    public FacePoint getEleventhPoint() {
        return point(10);
    }

    public FacePoint getTwelfthPoint() {
        return point(11);
    }

    public FacePoint getThirteenthPoint() {
        return point(12);
    }

    public FacePoint getFourteenthPoint() {
        return point(13);
    }

    public FacePoint getFifteenthPoint() {
        return point(14);
    }

    public FacePoint getSixteenthPoint() {
        return point(15);
    }
}
