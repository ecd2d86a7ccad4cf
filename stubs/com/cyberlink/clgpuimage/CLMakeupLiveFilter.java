// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

import android.content.res.AssetManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * The live makeup filter. It keeps the metadata and settings it is handed; it draws nothing over the frame
 * (there is no makeup engine here).
 */
public class CLMakeupLiveFilter extends GPUImageFilter {

    public enum MakeupLiveFeatures {
        COLOR
    }

    public static class LiveFrameInformation {
    }

    public static class LiveDynamicRangeMetadata {
    }

    private final Set<MakeupLiveFeatures> enabledFeatures = EnumSet.noneOf(MakeupLiveFeatures.class);
    private IBeautyFilter2.EffectMode colorEffect;
    private boolean[] changedModes = new boolean[0];
    private int frameWidth;
    private int frameHeight;

    public synchronized void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void setInputSize(int width, int height) {
        setFrameSize(width, height);
    }

    private String demoParams;
    private java.util.List<String> demoVideos;

    /** Demo-mode settings of the filter (kept only). */
    public synchronized void setDemoParams(String params) {
        demoParams = params;
    }

    public void setDemoParameter(String params) {
        setDemoParams(params);
    }

    public synchronized void setDemoVideos(java.util.List<String> videos) {
        demoVideos = videos;
    }

    public synchronized void setFeatureEnabled(MakeupLiveFeatures feature, boolean enabled) {
        if (enabled) {
            enabledFeatures.add(feature);
        } else {
            enabledFeatures.remove(feature);
        }
    }

    /** Sets (or, when disabled, clears) the colour effect; the assets would hold its lookup tables. */
    public synchronized void setColorEffect(boolean enabled, IBeautyFilter2.EffectMode effectMode, AssetManager assets) {
        colorEffect = enabled ? effectMode : null;
    }

    /** Takes the per-mode metadata of one frame (arrays of modeCount entries) and which modes changed. */
    public synchronized void setLiveMetadata(CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContact,
            CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeup, CLMakeupLiveLipStickFilter.LipstickData[] lipstick,
            CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blush, CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooth,
            CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3D,
            CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3D, LiveFrameInformation[] frameInformation,
            CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation,
            CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshape,
            CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortion,
            CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarp, CLMakeupLive3DFilter.LiveObject3DMetadata[] object3D,
            CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArt, LiveDynamicRangeMetadata[] dynamicRange,
            CLStickerLiveFilter.StickerData[] stickers, CLMakeupLiveHairDyeFilter.HairDyeData[] hairDye,
            CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContour, boolean[] changed, int modeCount) {
        // Of the frame's data only a copy of the changed flags is kept; every metadata array and
        // modeCount are ignored, unlike the library's live filter, which renders the makeup from
        // them. A null changed array throws NullPointerException here.
        changedModes = changed.clone();
    }
}
