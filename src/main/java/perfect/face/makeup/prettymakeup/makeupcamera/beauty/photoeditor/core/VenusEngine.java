// Stand-in for the face engine (native, not available here): the Venus face-model engine. It names the
// stand-in model files shipped in src/main/assets/model/ (so the models are set up as usual); every
// image call reports failure (no makeup rendered, no face reshaped, no shade matches).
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

    /** Renders the makeup the setter describes from src into dst; false with no engine (dst is left as it is). */
    public boolean getMakeupImage(NativeImage src, NativeImage dst, MakeupSetter setter) {
        return false;
    }

    /** Hands the engine the image and the face found in it; false with no engine. */
    public boolean setDetectedImage(NativeImage image, FaceRect faceRect, FaceAlignData alignData, FaceLine firstLine, FaceLine secondLine) {
        return false;
    }

    /** The same with the face's rectangle as found in an image (an empty one when absent). */
    public boolean setDetectedImage(NativeImage image, com.google.common.base.Optional<android.graphics.Rect> faceRect, FaceAlignData alignData, FaceLine firstLine, FaceLine secondLine) {
        return setDetectedImage(image, FaceRect.of(faceRect), alignData, firstLine, secondLine);
    }

    /** Reshapes the face in the image by the UI and eyeball points, writing into the setter; false with no engine. */
    public boolean applyShaper(NativeImage image, MakeupSetter setter, PointGroup uiPoints, PointGroup eyeballPoints) {
        return false;
    }

    /** Tells the engine that the hair dye mask is no longer used. */
    public void finishHairDye(NativeImage mask) {
    }

    /** Orders the palettes by how well their colours match the target colour. */
    public boolean findShadeMatches(int targetColor, int[] colors, ShadeFinderPalette[] palettes) {
        return false;
    }

    /** Finds the cooler, lighter, darker and warmer neighbours of the best matching colour. */
    public boolean findNeighborShades(int[] colors, int bestMatchIndex, ShadeNeighborResult result) {
        return false;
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
