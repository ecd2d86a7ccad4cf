/*
 * Holds one reusable set of live makeup metadata objects, with three slots per effect kind, and
 * moves it between the engine and a live filter. The constructor fills every slot once, and the
 * same objects are reused for every later update. updateMetadata hands all arrays and the change
 * flags to the engine. applyChanges then passes the same arrays and those flags to the filter,
 * while applyWithoutChanges passes them with all-false flags. For the filter to see the contents
 * from the latest update, updateMetadata has to run before either apply method.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core;

import com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowFilter;
import com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowWarpFilter;
import com.cyberlink.clgpuimage.CLMakeupLive3DFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveBlushFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveEyeContactFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveEyeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceArtFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceContourFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceDistortionFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceReshapeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFoundationFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveHairDyeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveLipStickFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveObject3DWarpFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveSmoothFilter;
import com.cyberlink.clgpuimage.CLStickerLiveFilter;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class MakeupMetadataSet {
    private final VenusEngine engine;
    private final CLMakeupLiveFilter liveFilter;

    /**
     * One flag per slot index, matching the three-slot length of every metadata array. Nothing in
     * this class writes to it: its values are whatever the engine call in updateMetadata leaves,
     * and applyChanges forwards them as they are.
     */
    private final boolean[] changed = new boolean[3];

    private final CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContactMetadata = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[3];
    /**
     * Unlike the other arrays this one is two-dimensional: each of the three slots holds an inner
     * array of two eye makeup objects, created in initMetadata.
     */
    private final CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeupMetadata = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[3][];
    private final CLMakeupLiveLipStickFilter.LipstickData[] lipstickData = new CLMakeupLiveLipStickFilter.LipstickData[3];
    private final CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blushData = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata[3];
    private final CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smoothMetadata = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata[3];
    private final CLMakeupLiveFilter.LiveFrameInformation[] frameInformation = new CLMakeupLiveFilter.LiveFrameInformation[3];
    private final CLMakeupLiveFoundationFilter.LiveFoundationData[] foundationData = new CLMakeupLiveFoundationFilter.LiveFoundationData[3];
    private final CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshapeMetadata = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[3];
    private final CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortionMetadata = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[3];
    private final CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarpMetadata = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[3];
    private final CLMakeupLive3DFilter.LiveObject3DMetadata[] object3DMetadata = new CLMakeupLive3DFilter.LiveObject3DMetadata[3];
    private final CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArtMetadata = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[3];
    private final CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRangeMetadata = new CLMakeupLiveFilter.LiveDynamicRangeMetadata[3];
    private final CLStickerLiveFilter.StickerData[] stickerData = new CLStickerLiveFilter.StickerData[3];
    private final CLMakeupLiveHairDyeFilter.HairDyeData[] hairDyeData = new CLMakeupLiveHairDyeFilter.HairDyeData[3];
    private final CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3DMetadata = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[3];
    private final CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3DMetadata = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[3];
    private final CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContourMetadata = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[3];

    /**
     * Shared by every instance and never written here, so it stays all false; applyWithoutChanges
     * hands it to the filter in place of the real flags.
     */
    private static final boolean[] noChanges = new boolean[3];

    public MakeupMetadataSet(VenusEngine venusEngine, CLMakeupLiveFilter liveFilter) {
        this.engine = venusEngine;
        this.liveFilter = liveFilter;
        initMetadata();
    }

    /**
     * Allocates every slot of every array, including both inner eye makeup entries, so no element
     * is null when the arrays reach the engine or the filter. getStickerData also relies on this,
     * because ImmutableList rejects null elements.
     */
    private void initMetadata() {
        for (int mode = 0; mode < 3; ++mode) {

            eyeContactMetadata[mode] = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata();
            eyeMakeupMetadata[mode] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[2];
            for (int j = 0; j < 2; j++) {
                eyeMakeupMetadata[mode][j] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            }
            lipstickData[mode] = new CLMakeupLiveLipStickFilter.LipstickData();
            blushData[mode] = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata();
            smoothMetadata[mode] = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata();
            frameInformation[mode] = new CLMakeupLiveFilter.LiveFrameInformation();
            foundationData[mode] = new CLMakeupLiveFoundationFilter.LiveFoundationData();
            faceReshapeMetadata[mode] = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata();
            faceDistortionMetadata[mode] = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata();
            object3DWarpMetadata[mode] = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata();
            object3DMetadata[mode] = new CLMakeupLive3DFilter.LiveObject3DMetadata();
            faceArtMetadata[mode] = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata();
            dynamicRangeMetadata[mode] = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
            stickerData[mode] = new CLStickerLiveFilter.StickerData();
            hairDyeData[mode] = new CLMakeupLiveHairDyeFilter.HairDyeData();
            eyebrow3DMetadata[mode] = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata();
            eyebrowWarp3DMetadata[mode] = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata();
            faceContourMetadata[mode] = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata();
        }
    }

    /**
     * Passes all eighteen metadata arrays and the change flags to the engine in one call and
     * returns the engine's boolean result unchanged. The argument order differs from
     * applyToFilter, where the two eyebrow arrays come right after the smooth data, so each list
     * must follow its own callee's signature.
     */
    public boolean updateMetadata() {
        return engine.updateLiveMetadata(eyeContactMetadata, eyeMakeupMetadata, lipstickData, blushData, smoothMetadata, frameInformation, foundationData, faceReshapeMetadata, faceDistortionMetadata, object3DWarpMetadata, object3DMetadata, faceArtMetadata, dynamicRangeMetadata, stickerData, hairDyeData, eyebrow3DMetadata, eyebrowWarp3DMetadata, faceContourMetadata, changed);
    }

    public void applyChanges() {
        applyToFilter(changed);
    }

    /**
     * Sends the same arrays as applyChanges but with the shared all-false flags, so the filter
     * receives the data with every slot marked unchanged.
     */
    public void applyWithoutChanges() {
        applyToFilter(noChanges);
    }

    private void applyToFilter(boolean[] changed) {
        // The final argument 3 equals the length of every per-slot array and of both flag arrays.
        liveFilter.setLiveMetadata(eyeContactMetadata, eyeMakeupMetadata, lipstickData, blushData, smoothMetadata, eyebrow3DMetadata, eyebrowWarp3DMetadata, frameInformation, foundationData, faceReshapeMetadata, faceDistortionMetadata, object3DWarpMetadata, object3DMetadata, faceArtMetadata, dynamicRangeMetadata, stickerData, hairDyeData, faceContourMetadata, changed, 3);
    }

    /**
     * Returns a new immutable list built from the current array. The list itself is a fresh copy,
     * but its elements are the same StickerData objects passed to later updateMetadata and apply
     * calls, so changes made to those objects show through the list.
     */
    public List<CLStickerLiveFilter.StickerData> getStickerData() {
        return ImmutableList.copyOf(stickerData);
    }
}
