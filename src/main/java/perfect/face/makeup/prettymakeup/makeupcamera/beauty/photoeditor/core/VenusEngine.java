// Stand-in for the face engine (native, not available here): the Venus face-model engine. It names the
// stand-in model files shipped in src/main/assets/model/ (so the models are set up as usual). Its image
// calls take and keep what they are given and hand the image back unchanged (no makeup rendered, no face
// reshaped); shade matching orders the palette colours by their distance (CIE76 delta E) to the target colour.
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceLine;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.MakeupSetter;
import com.cyberlink.youcammakeup.jniproxy.NativeImage;
import com.cyberlink.youcammakeup.jniproxy.PointGroup;
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode;
import com.cyberlink.youcammakeup.jniproxy.StringVector;
import com.pf.ymk.engine.ShadeNeighborResult;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.shadefinder.ShadeFinderPalette;

/** The Venus face engine: face models, hair dye and acne models, shade matching. */
public class VenusEngine {
    private ShadeFinderMode shadeFinderMode;
    private MakeupSetter makeupSetter;
    private NativeImage detectedImage;
    private FaceRect detectedFace;
    private FaceAlignData detectedAlignData;
    private PointGroup shaperUiPoints;
    private PointGroup shaperEyeballPoints;

    /** Prepares the engine for use; pairs with {@link #release()}. */
    public void initialize() {
    }

    /** Frees what {@link #initialize()} took. */
    public void release() {
    }

    /** Fills the names of the cade, regressor and classifier models; 0 on success, else an error code. */
    public int getInternalModelVersion(StringVector result) {
        result.add("YMK_Davinci_standin.cade");
        result.add("YMK_Venus_standin.regressor");
        result.add("");
        return 0;
    }

    /** Fills the name of the hair colour model. */
    public boolean getHairColorModelVersion(StringVector result) {
        result.add("seg_init_net_standin_android.bin");
        return true;
    }

    /** Fills the names of the acne segmentation and level models. */
    public boolean getAcneDetectionModelVersion(StringVector result) {
        result.add("acne_seg_init_net_standin.bin");
        result.add("acne_level_init_net_standin.bin");
        return true;
    }

    public void setInternalModelPaths(String cadePath, String regressorPath, String classifierPath) {
    }

    public boolean setHairDyeModelPaths(String hairDyePath) {
        return false;
    }

    public boolean setHairDyeLiveModelPaths(String hairDyePath) {
        return false;
    }

    public boolean setAcneDetectionModelPaths(String acneSegPath, String acneLevelPath) {
        return false;
    }

    public void setShadeFinderMode(ShadeFinderMode mode) {
        shadeFinderMode = mode;
    }

    /** Drops the engine's cached makeup results. */
    public void resetCache() {
    }

    /** How far the running makeup render is, in percent; 0 with no engine. */
    public int getMakeupProgress() {
        return 0;
    }

    /** Restarts the progress count of the makeup render; false with no engine. */
    public boolean resetMakeupProgress() {
        return false;
    }

    /** Renders the makeup the setter describes from src into dst: the setter is kept, dst is left as it is (a copy of src). */
    public boolean getMakeupImage(NativeImage src, NativeImage dst, MakeupSetter setter) {
        makeupSetter = setter;
        return src != null && dst != null;
    }

    /** Hands the engine the image and the face found in it (kept); false without an image or a face. */
    public boolean setDetectedImage(NativeImage image, FaceRect faceRect, FaceAlignData alignData, FaceLine firstLine, FaceLine secondLine) {
        detectedImage = image;
        detectedFace = faceRect;
        detectedAlignData = alignData;
        return image != null && faceRect != null && faceRect.or(null) != null;
    }

    /** The same with the face's rectangle as found in an image (an empty one when absent). */
    public boolean setDetectedImage(NativeImage image, com.google.common.base.Optional<android.graphics.Rect> faceRect, FaceAlignData alignData, FaceLine firstLine, FaceLine secondLine) {
        return setDetectedImage(image, FaceRect.of(faceRect), alignData, firstLine, secondLine);
    }

    /** Reshapes the face in the image by the UI and eyeball points: the points and the setter are kept, the image stays as it is. */
    public boolean applyShaper(NativeImage image, MakeupSetter setter, PointGroup uiPoints, PointGroup eyeballPoints) {
        makeupSetter = setter;
        shaperUiPoints = uiPoints;
        shaperEyeballPoints = eyeballPoints;
        return image != null;
    }

    /** Tells the engine that the hair dye mask is no longer used. */
    public void finishHairDye(NativeImage mask) {
    }

    /**
     * Orders the palettes by how well their colours match the target colour: each palette gets its rank (0 the
     * nearest) and its colour's delta E (CIE76, in Lab) to the target. False when the arrays don't pair up.
     */
    public boolean findShadeMatches(int targetColor, int[] colors, ShadeFinderPalette[] palettes) {
        if (colors == null || palettes == null || colors.length != palettes.length) {
            return false;
        }
        final double[] target = lab(targetColor);
        final double[] distance = new double[colors.length];
        java.util.List<Integer> order = new java.util.ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            distance[i] = deltaE(lab(colors[i]), target);
            order.add(i);
        }
        java.util.Collections.sort(order, (a, b) -> Double.compare(distance[a], distance[b]));
        for (int rank = 0; rank < order.size(); rank++) {
            int i = order.get(rank);
            palettes[i].setOrder(rank);
            palettes[i].setDeltaE((float) distance[i]);
        }
        return true;
    }

    /**
     * Finds the neighbours of the best matching colour: the nearest (in delta E) of those lighter and darker (Lab
     * L*), warmer and cooler (Lab b*, yellow against blue), each with its delta E to the best match (-1: none).
     */
    public boolean findNeighborShades(int[] colors, int bestMatchIndex, ShadeNeighborResult result) {
        if (colors == null || bestMatchIndex < 0 || bestMatchIndex >= colors.length) {
            return false;
        }
        double[] best = lab(colors[bestMatchIndex]);
        for (int i = 0; i < colors.length; i++) {
            if (i == bestMatchIndex) {
                continue;
            }
            double[] c = lab(colors[i]);
            double d = deltaE(c, best);
            if (c[0] > best[0] && (result.lighter_item_index < 0 || d < result.lighter_item_delta_e)) {
                result.lighter_item_index = i;
                result.lighter_item_delta_e = d;
            }
            if (c[0] < best[0] && (result.darker_item_index < 0 || d < result.darker_item_delta_e)) {
                result.darker_item_index = i;
                result.darker_item_delta_e = d;
            }
            if (c[2] > best[2] && (result.warmer_item_index < 0 || d < result.warmer_item_delta_e)) {
                result.warmer_item_index = i;
                result.warmer_item_delta_e = d;
            }
            if (c[2] < best[2] && (result.cooler_item_index < 0 || d < result.cooler_item_delta_e)) {
                result.cooler_item_index = i;
                result.cooler_item_delta_e = d;
            }
        }
        return true;
    }

    private static double deltaE(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    /** sRGB (alpha ignored) to CIE Lab, D65 white. */
    private static double[] lab(int color) {
        double r = linear((color >> 16) & 0xFF);
        double g = linear((color >> 8) & 0xFF);
        double b = linear(color & 0xFF);
        double x = f((r * 0.4124 + g * 0.3576 + b * 0.1805) / 0.95047);
        double y = f(r * 0.2126 + g * 0.7152 + b * 0.0722);
        double z = f((r * 0.0193 + g * 0.1192 + b * 0.9505) / 1.08883);
        return new double[] {116 * y - 16, 500 * (x - y), 200 * (y - z)};
    }

    private static double linear(int c) {
        double v = c / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116;
    }

    /**
     * Fills the live makeup metadata of each mode from the engine and marks the modes it changed.
     * With no engine nothing is filled or marked, and the call reports failure.
     */
    public boolean updateLiveMetadata(com.cyberlink.clgpuimage.CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContact,
            com.cyberlink.clgpuimage.CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeup,
            com.cyberlink.clgpuimage.CLMakeupLiveLipStickFilter.LipstickData[] lipstick,
            com.cyberlink.clgpuimage.CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blush,
            com.cyberlink.clgpuimage.CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooth,
            com.cyberlink.clgpuimage.CLMakeupLiveFilter.LiveFrameInformation[] frameInformation,
            com.cyberlink.clgpuimage.CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation,
            com.cyberlink.clgpuimage.CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshape,
            com.cyberlink.clgpuimage.CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortion,
            com.cyberlink.clgpuimage.CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarp,
            com.cyberlink.clgpuimage.CLMakeupLive3DFilter.LiveObject3DMetadata[] object3D,
            com.cyberlink.clgpuimage.CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArt,
            com.cyberlink.clgpuimage.CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRange,
            com.cyberlink.clgpuimage.CLStickerLiveFilter.StickerData[] sticker,
            com.cyberlink.clgpuimage.CLMakeupLiveHairDyeFilter.HairDyeData[] hairDye,
            com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3D,
            com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3D,
            com.cyberlink.clgpuimage.CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContour,
            boolean[] changed) {
        return false;
    }
}
