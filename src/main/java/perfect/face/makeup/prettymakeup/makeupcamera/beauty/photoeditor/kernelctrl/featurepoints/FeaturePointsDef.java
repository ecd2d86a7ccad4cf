/*
 * Names the facial landmark points as one enum and groups them into fixed, ordered lists, one
 * static method per face region or level of detail. Each getter builds a fresh mutable Guava
 * ArrayList, so a caller may add, remove or reorder entries without affecting later calls or other
 * callers. The lists overlap heavily: every region list except the eye-edge one is a subset of the
 * 55-point basic list. The 60-point full list adds the lower ear and forehead points to the basic
 * list. getAllPoints adds the last four points, which no other list carries. The class holds no
 * state and needs no call order.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.featurepoints;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import static perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.featurepoints.FeaturePointsDef.FeaturePoints.*;

/**
 * Holds only static members: the two enums and the point-list factories, which share nothing
 * between calls.
 */
public class FeaturePointsDef
{
    /**
     * 64 landmarks. getAllPoints returns them in exactly this order, so inserting or moving a
     * constant shifts positions in that list and changes ordinal() for every constant after it.
     */
    public static enum FeaturePoints {
        LEFT_EYE_CENTER,
        LEFT_EYE_LEFT,
        LEFT_EYE_TOP,
        LEFT_EYE_RIGHT,
        LEFT_EYE_BOTTOM,

        RIGHT_EYE_CENTER,
        RIGHT_EYE_LEFT,
        RIGHT_EYE_TOP,
        RIGHT_EYE_RIGHT,
        RIGHT_EYE_BOTTOM,

        NOSE_TOP,
        NOSE_RIGHT,
        NOSE_BOTTOM,
        NOSE_LEFT,
        NOSE_BRIDGE_TOP,

        LEFT_SHAPE_TOP,
        LEFT_SHAPE_BOTTOM,
        RIGHT_SHAPE_TOP,
        RIGHT_SHAPE_BOTTOM,
        LEFT_EAR_TOP,
        LEFT_EAR_BOTTOM,
        RIGHT_EAR_TOP,
        RIGHT_EAR_BOTTOM,
        CHIN_CENTER,

        MOUTH_LEFT_CORNER,
        MOUTH_RIGHT_CORNER,
        MOUTH_TOP_LIP_1,
        MOUTH_TOP_LIP_2,
        MOUTH_BOTTOM_LIP_1,
        MOUTH_BOTTOM_LIP_2,

        MOUTH_INTERP_TOP_LEFT,
        MOUTH_INTERP_TOP_RIGHT,
        MOUTH_INTERP_BOTTOM_LEFT,
        MOUTH_INTERP_BOTTOM_RIGHT,
        MOUTH_INTERP_LOWER_RIGHT,
        MOUTH_INTERP_LOWER_LEFT,
        MOUTH_INTERP_UPPER_RIGHT,
        MOUTH_INTERP_UPPER_LEFT,
        MOUTH_INTERP_INNER_RIGHT,
        MOUTH_INTERP_INNER_LEFT,

        /**
         * MOUTH_CENTER, like MOUTH_BOTTOM_LIP_2 above, appears in no region list in this class;
         * only getAllPoints returns it.
         */
        MOUTH_CENTER,

        RIGHT_EYEBROW_LEFT,
        RIGHT_EYEBROW_TOP,
        RIGHT_EYEBROW_RIGHT,
        /**
         * The two *_EYEBROW_BOTTOM points are also left out of every list except getAllPoints,
         * including getEyebrowPoints.
         */
        RIGHT_EYEBROW_BOTTOM,
        LEFT_EYEBROW_LEFT,
        LEFT_EYEBROW_TOP,
        LEFT_EYEBROW_RIGHT,
        LEFT_EYEBROW_BOTTOM,

        BROW_3D_RIGHT_OUTER,
        BROW_3D_RIGHT_TOP_OUTER,
        BROW_3D_RIGHT_TOP_MIDDLE,
        BROW_3D_RIGHT_TOP_INNER,
        BROW_3D_RIGHT_INNER,
        BROW_3D_RIGHT_BOTTOM,

        BROW_3D_LEFT_OUTER,
        BROW_3D_LEFT_TOP_OUTER,
        BROW_3D_LEFT_TOP_MIDDLE,
        BROW_3D_LEFT_TOP_INNER,
        BROW_3D_LEFT_INNER,
        BROW_3D_LEFT_BOTTOM,

        /**
         * The three forehead points appear only in the full, all-face and all-points lists; the
         * basic list ends at the 3D brow points.
         */
        FOREHEAD_MIDDLE,
        FOREHEAD_LEFT,
        FOREHEAD_RIGHT
    }

    /**
     * Twelve set kinds; no method of this class takes or returns one of these values.
     */
    public static enum FeatureSets {
        SKIN_SET,
        RESHAPE_SET,
        PIMPLE_SET,
        EYE_SET,
        CONTOUR_NOSE_SET,
        MOUTH_SET,

        EYEBROW_SET,
        LOOK_SET,
        FACE_TATTOO_SET,
        HAIR_SET,
        EYE_FEATURE_SET,

        ACCESSORY_SET
    }

    /**
     * Builds a 55-point list in this order: the two eye centres and the five contour points, then
     * the eye corners, then 15 mouth, 5 nose, the two upper ear points, 6 eyebrow and 12 3D brow
     * points. The eye corners run left, right, top, bottom, not in the enum's order of left, top,
     * right, bottom. The list equals getFullFacePoints without the two lower ear points and the
     * three forehead points, so its first 37 entries match that list index for index.
     */
    public static List<FeaturePoints> getBasicFacePoints() {
        return Lists.newArrayList(
            FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM,
            FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER,
            FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_BOTTOM,
            FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_BOTTOM,
            FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1,
            FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT,
            FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT,
            FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2,
            FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePoints.NOSE_TOP,
            FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP,
            FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP, FeaturePoints.RIGHT_EYEBROW_LEFT,
            FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT,
            FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER,
            FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER,
            FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER,
            FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER,
            FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM);
    }

    /**
     * Five jaw-line points, both shape pairs then the chin; they are the same five that follow the
     * eye centres at indices 2 to 6 of getBasicFacePoints.
     */
    public static List<FeaturePoints> getFaceContourPoints() {

        return Lists.newArrayList(
            FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM,
            FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER
        );
    }

    /**
     * Returns a new zero-capacity mutable list rather than a shared empty constant, so a caller
     * that adds to it does not change what later calls return.
     */
    public static List<FeaturePoints> getEmptyPoints ( ) { return new ArrayList<FeaturePoints>(0); }

    /**
     * Ten points, left eye then right, each in enum order: centre, left, top, right, bottom.
     */
    public static List<FeaturePoints> getEyePoints() {

        return Lists.newArrayList(
            LEFT_EYE_CENTER, LEFT_EYE_LEFT, LEFT_EYE_TOP, LEFT_EYE_RIGHT,
            LEFT_EYE_BOTTOM, RIGHT_EYE_CENTER, RIGHT_EYE_LEFT, RIGHT_EYE_TOP,
            RIGHT_EYE_RIGHT, RIGHT_EYE_BOTTOM
        );
    }

    /**
     * 17 points: the ten of getEyePoints in the same order, the five nose points, then
     * LEFT_EAR_TOP and RIGHT_EAR_TOP.
     */
    public static List<FeaturePoints> getEyeNosePoints() {

        return Lists.newArrayList(
            LEFT_EYE_CENTER, LEFT_EYE_LEFT, LEFT_EYE_TOP, LEFT_EYE_RIGHT,
            LEFT_EYE_BOTTOM, RIGHT_EYE_CENTER, RIGHT_EYE_LEFT, RIGHT_EYE_TOP,
            RIGHT_EYE_RIGHT, RIGHT_EYE_BOTTOM, NOSE_TOP, NOSE_RIGHT,
            NOSE_BOTTOM, NOSE_LEFT, NOSE_BRIDGE_TOP, LEFT_EAR_TOP, RIGHT_EAR_TOP
        );
    }

    /**
     * 15 mouth points in the same order as the mouth run of the basic and full lists;
     * MOUTH_BOTTOM_LIP_2 and MOUTH_CENTER are not included.
     */
    public static List<FeaturePoints> getMouthPoints() {

        return Lists.newArrayList(
            MOUTH_LEFT_CORNER, MOUTH_RIGHT_CORNER, MOUTH_TOP_LIP_1,
            MOUTH_INTERP_TOP_LEFT, MOUTH_INTERP_TOP_RIGHT, MOUTH_INTERP_BOTTOM_LEFT,
            MOUTH_INTERP_BOTTOM_RIGHT, MOUTH_INTERP_LOWER_RIGHT, MOUTH_INTERP_LOWER_LEFT,
            MOUTH_INTERP_UPPER_RIGHT, MOUTH_INTERP_UPPER_LEFT, MOUTH_TOP_LIP_2,MOUTH_BOTTOM_LIP_1, MOUTH_INTERP_INNER_RIGHT, MOUTH_INTERP_INNER_LEFT
        );
    }

    /**
     * 20 points: the left, top and right point of each 2D eyebrow with no bottom point, all 12 3D
     * brow points, then the two upper ear points.
     */
    public static List<FeaturePoints> getEyebrowPoints() {

        return Lists.newArrayList(RIGHT_EYEBROW_LEFT, RIGHT_EYEBROW_TOP, RIGHT_EYEBROW_RIGHT,
                                      LEFT_EYEBROW_LEFT, LEFT_EYEBROW_TOP, LEFT_EYEBROW_RIGHT, BROW_3D_RIGHT_OUTER, BROW_3D_RIGHT_TOP_OUTER, BROW_3D_RIGHT_TOP_MIDDLE, BROW_3D_RIGHT_TOP_INNER,
                                      BROW_3D_RIGHT_INNER, BROW_3D_RIGHT_BOTTOM , BROW_3D_LEFT_OUTER, BROW_3D_LEFT_TOP_OUTER, BROW_3D_LEFT_TOP_MIDDLE, BROW_3D_LEFT_TOP_INNER,
                                      BROW_3D_LEFT_INNER, BROW_3D_LEFT_BOTTOM, LEFT_EAR_TOP, RIGHT_EAR_TOP
                                      );
    }

    /**
     * 14 points: the eight eye corners without the centres, the two upper shape points, then the
     * lower ear pair before the upper ear pair.
     */
    public static List<FeaturePoints> getEyeEdgePoints() {

    return Lists.newArrayList(
    	LEFT_EYE_LEFT, LEFT_EYE_TOP, LEFT_EYE_RIGHT, LEFT_EYE_BOTTOM,
    	RIGHT_EYE_LEFT, RIGHT_EYE_TOP, RIGHT_EYE_RIGHT, RIGHT_EYE_BOTTOM,
        LEFT_SHAPE_TOP, RIGHT_SHAPE_TOP,
        LEFT_EAR_BOTTOM, RIGHT_EAR_BOTTOM, LEFT_EAR_TOP, RIGHT_EAR_TOP
        );
    }

    /**
     * 60 points, the union of every region list above. Only MOUTH_BOTTOM_LIP_2, MOUTH_CENTER and
     * both *_EYEBROW_BOTTOM points are left out. The ear points come as both tops, then both
     * bottoms.
     */
    public static List<FeaturePoints> getFullFacePoints() {
        return Lists.newArrayList(
            LEFT_EYE_CENTER, RIGHT_EYE_CENTER, LEFT_SHAPE_TOP, LEFT_SHAPE_BOTTOM,
            RIGHT_SHAPE_TOP, RIGHT_SHAPE_BOTTOM, CHIN_CENTER
            ,LEFT_EYE_LEFT, LEFT_EYE_RIGHT, LEFT_EYE_TOP, LEFT_EYE_BOTTOM,
            RIGHT_EYE_LEFT, RIGHT_EYE_RIGHT, RIGHT_EYE_TOP, RIGHT_EYE_BOTTOM,

            MOUTH_LEFT_CORNER, MOUTH_RIGHT_CORNER, MOUTH_TOP_LIP_1,
            MOUTH_INTERP_TOP_LEFT, MOUTH_INTERP_TOP_RIGHT, MOUTH_INTERP_BOTTOM_LEFT,
            MOUTH_INTERP_BOTTOM_RIGHT, MOUTH_INTERP_LOWER_RIGHT, MOUTH_INTERP_LOWER_LEFT,
            MOUTH_INTERP_UPPER_RIGHT, MOUTH_INTERP_UPPER_LEFT, MOUTH_TOP_LIP_2,MOUTH_BOTTOM_LIP_1,
            MOUTH_INTERP_INNER_RIGHT, MOUTH_INTERP_INNER_LEFT,

            NOSE_TOP, NOSE_RIGHT, NOSE_BOTTOM, NOSE_LEFT, NOSE_BRIDGE_TOP,

            LEFT_EAR_TOP, RIGHT_EAR_TOP, LEFT_EAR_BOTTOM, RIGHT_EAR_BOTTOM,

            RIGHT_EYEBROW_LEFT, RIGHT_EYEBROW_TOP, RIGHT_EYEBROW_RIGHT,
            LEFT_EYEBROW_LEFT, LEFT_EYEBROW_TOP, LEFT_EYEBROW_RIGHT,
            BROW_3D_RIGHT_OUTER, BROW_3D_RIGHT_TOP_OUTER, BROW_3D_RIGHT_TOP_MIDDLE, BROW_3D_RIGHT_TOP_INNER,
            BROW_3D_RIGHT_INNER, BROW_3D_RIGHT_BOTTOM , BROW_3D_LEFT_OUTER, BROW_3D_LEFT_TOP_OUTER, BROW_3D_LEFT_TOP_MIDDLE, BROW_3D_LEFT_TOP_INNER,
            BROW_3D_LEFT_INNER, BROW_3D_LEFT_BOTTOM,
            FOREHEAD_LEFT, FOREHEAD_MIDDLE, FOREHEAD_RIGHT
        );
    }

    /**
     * Holds the same 60 points as getFullFacePoints in the same order, except the middle two ear
     * entries: 0-based indices 36 and 37 hold LEFT_EAR_BOTTOM and RIGHT_EAR_TOP here, but
     * RIGHT_EAR_TOP and LEFT_EAR_BOTTOM there. The two lists cannot be swapped where a caller
     * matches points to coordinates by position.
     */
    public static List<FeaturePoints> getAllFacePoints() {
        return Lists.newArrayList(
            LEFT_EYE_CENTER, RIGHT_EYE_CENTER, LEFT_SHAPE_TOP, LEFT_SHAPE_BOTTOM,
            RIGHT_SHAPE_TOP, RIGHT_SHAPE_BOTTOM, CHIN_CENTER
            ,LEFT_EYE_LEFT, LEFT_EYE_RIGHT, LEFT_EYE_TOP, LEFT_EYE_BOTTOM,
            RIGHT_EYE_LEFT, RIGHT_EYE_RIGHT, RIGHT_EYE_TOP, RIGHT_EYE_BOTTOM,

            MOUTH_LEFT_CORNER, MOUTH_RIGHT_CORNER, MOUTH_TOP_LIP_1,
            MOUTH_INTERP_TOP_LEFT, MOUTH_INTERP_TOP_RIGHT, MOUTH_INTERP_BOTTOM_LEFT,
            MOUTH_INTERP_BOTTOM_RIGHT, MOUTH_INTERP_LOWER_RIGHT, MOUTH_INTERP_LOWER_LEFT,
            MOUTH_INTERP_UPPER_RIGHT, MOUTH_INTERP_UPPER_LEFT, MOUTH_TOP_LIP_2,MOUTH_BOTTOM_LIP_1,
            MOUTH_INTERP_INNER_RIGHT, MOUTH_INTERP_INNER_LEFT,

            NOSE_TOP, NOSE_RIGHT, NOSE_BOTTOM, NOSE_LEFT, NOSE_BRIDGE_TOP,

            LEFT_EAR_TOP, LEFT_EAR_BOTTOM, RIGHT_EAR_TOP, RIGHT_EAR_BOTTOM,

            RIGHT_EYEBROW_LEFT, RIGHT_EYEBROW_TOP, RIGHT_EYEBROW_RIGHT,
            LEFT_EYEBROW_LEFT, LEFT_EYEBROW_TOP, LEFT_EYEBROW_RIGHT,
            BROW_3D_RIGHT_OUTER, BROW_3D_RIGHT_TOP_OUTER, BROW_3D_RIGHT_TOP_MIDDLE, BROW_3D_RIGHT_TOP_INNER,
            BROW_3D_RIGHT_INNER, BROW_3D_RIGHT_BOTTOM , BROW_3D_LEFT_OUTER, BROW_3D_LEFT_TOP_OUTER, BROW_3D_LEFT_TOP_MIDDLE, BROW_3D_LEFT_TOP_INNER,
            BROW_3D_LEFT_INNER, BROW_3D_LEFT_BOTTOM,
            FOREHEAD_LEFT, FOREHEAD_MIDDLE, FOREHEAD_RIGHT
        );
    }

    /**
     * Copies all 64 constants from values(), which returns a new array on each call, into a new
     * list in declaration order. It is the only list that holds the four points every other list
     * omits.
     */
    public static List<FeaturePoints> getAllPoints() {
        return Lists.newArrayList(FeaturePoints.values());
    }

}
