/*
 * Keeps two per-style caches of face data in step with the current image state and with points
 * that callers hand in. One cache is keyed by look id and the other by eyebrow pattern id, and
 * each holds UI point groups, shape point pairs and flags. The entry points choose which cache to
 * write by asking the status manager whether the current beauty mode is eyebrow. The two task
 * classes read the selected face layer and push its points and flag, in a fixed order, into the
 * chosen cache. LooksMap and EyebrowMap share the PairCache base of plain hash maps and sets, and
 * they redirect writes for the original pattern or the default original looks id to the shared
 * engine cache in FaceDataUnit.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face;

import android.text.TextUtils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.PointGroup;
import com.cyberlink.youcammakeup.jniproxy.ShapePoints;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

/**
 * Holds no instance state; every public entry point is static and writes through the maps returned
 * by the Stylist singleton.
 */
public class FaceDataApplier {

    /**
     * Refresh the looks or eyebrow map from the given image state.
     */
    public static void applyStateInfo(@Nullable ImageStateInfo imageState) {
        // Returns early unless the state, its data editor, its edit center and its eyebrow
        // descriptor are all non-null, so the tasks below can follow that chain without checks.
        if (!hasFaceInfo(imageState)) {
            return;
        }

        // Outside eyebrow mode the task keyed by look guid runs and writes only the looks map; in
        // eyebrow mode the other task writes the eyebrow map under the pattern guid and also
        // writes the looks map when a look guid is present.
        if (isNotEyebrowMode()) {
            new EyebrowStylistTask(imageState).run();
        } else {
            new DefaultStylistTask(imageState).run();
        }
    }

    /**
     * Update style feature point pair and feature points into stylist.
     */
    public static void applyFeaturePoints(@Nullable BeautifierTaskInfo beautifierTaskInfo, @Nullable PointGroup firstUiPoints, @Nullable PointGroup secondUiPoints, @Nullable ShapePoints firstPoints, @Nullable ShapePoints secondPoints) {
        // Shape points may be null here; PairCache.putPointPair treats a pair with a missing side
        // as a removal of that key.
        if (beautifierTaskInfo == null || firstUiPoints == null || secondUiPoints == null) {
            return;
        }

        boolean isNotEyebrowMode = isNotEyebrowMode();
        // In non-eyebrow modes the key is the task info's look id; in eyebrow mode it comes from
        // resolveStylistKey. An empty key means nothing at all is written.
        @Nullable String styleId = isNotEyebrowMode() ? beautifierTaskInfo.getLookId() : resolveStylistKey();
        if (TextUtils.isEmpty(styleId)) {
            return;
        }
        if (isNotEyebrowMode) {
            Stylist.getInstance().getLooksMap().updatePoints(styleId, new FaceDataUnit.UiPointPair(firstUiPoints, secondUiPoints));
            Stylist.getInstance().getLooksMap().updatePointPair(styleId, new FaceDataUnit.FeaturePointPair(firstPoints, secondPoints));
            // Flags are only set here, never cleared, so an entry flagged earlier stays flagged
            // when a later task is not flagged.
            if (beautifierTaskInfo.isFlagged()) {
                Stylist.getInstance().getLooksMap().setFlag(styleId, true);
            }
        } else {
            Stylist.getInstance().getEyebrowMap().updatePoints(styleId, new FaceDataUnit.UiPointPair(firstUiPoints, secondUiPoints));
            Stylist.getInstance().getEyebrowMap().updatePointPair(styleId, new FaceDataUnit.FeaturePointPair(firstPoints, secondPoints));
            if (beautifierTaskInfo.isFlagged()) {
                Stylist.getInstance().getEyebrowMap().setFlag(styleId, true);
                // A flagged eyebrow edit that also carries a look id gets its points, shape pair
                // and flag written a second time into the looks map under that look id.
                if (!TextUtils.isEmpty(beautifierTaskInfo.getLookId())) {
                    String yyId = beautifierTaskInfo.getLookId();
                    Stylist.getInstance().getLooksMap().updatePoints(yyId, new FaceDataUnit.UiPointPair(firstUiPoints, secondUiPoints));
                    Stylist.getInstance().getLooksMap().updatePointPair(yyId, new FaceDataUnit.FeaturePointPair(firstPoints, secondPoints));
                    Stylist.getInstance().getLooksMap().setFlag(yyId, true);
                }
            }
        }
    }

    /**
     * Resolve stylist key by status manager, falling back to the pattern id of the current image state.
     */
    @Nullable
    private static String resolveStylistKey() {
        // Prefers the status manager's first name. If that is empty, it reads the eyebrow pattern
        // guid of the current image's state, and it returns null or empty when that state lacks
        // face info.
        @Nullable String styleId = KernelFacade.statusManager.getFirstName();
        if (TextUtils.isEmpty(styleId)) {
            final long imageId = StatusManager.getCurrent().getImageId();
            final ImageStateInfo imageStateInfo = KernelFacade.statusManager.getStatus(imageId).getState();
            if (hasFaceInfo(imageStateInfo)) {
                styleId = imageStateInfo.getDataEditor().getDataEditCenter().getEyebrow().getPatternGuid();
            }
        }
        return styleId;
    }

    /**
     * Whether the image state carries a style descriptor.
     */
    private static boolean hasFaceInfo(@Nullable ImageStateInfo imageStateInfo) {
        // Checks each link of the chain separately because any of them may be null.
        return imageStateInfo != null && imageStateInfo.getDataEditor() != null && imageStateInfo.getDataEditor().getDataEditCenter() != null && imageStateInfo.getDataEditor().getDataEditCenter().getEyebrow() != null;
    }

    /**
     * Whether the current beauty mode is anything but eyebrow.
     */
    private static boolean isNotEyebrowMode() {
        return StatusManager.getCurrent().getBeautyMode() != BeautyMode.EYE_BROW;
    }

    /**
     * Whether the current look or eyebrow pattern is flagged in the stylist maps.
     */
    public static boolean hasStylistEntry(DataEditCenter dataEditCenter) {
        // Any exception from the lookup, such as a null edit center or a null eyebrow descriptor,
        // is reported as no entry.
        try {
            boolean isNotEyebrowMode = isNotEyebrowMode();
            @Nullable String styleId = isNotEyebrowMode ? dataEditCenter.getLookGuid() : dataEditCenter.getEyebrow().getPatternGuid();
            if (TextUtils.isEmpty(styleId)) {
                return false;
            }

            return isNotEyebrowMode ?
                    Stylist.getInstance().getLooksMap().isFlagged(styleId) :
                    Stylist.getInstance().getEyebrowMap().isFlagged(styleId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies a looks map entry from one id to another: lock state, UI points, shape pair and flag.
     * A locked source locks the target, but an unlocked source leaves the target's lock as it was.
     * When the source has no points of its own, getPoints returns the engine cache, so that is
     * what gets copied. A missing shape pair removes the target's pair.
     */
    public static void copyStylistEntry(String fromId, String toId) {
        if (TextUtils.isEmpty(fromId) || TextUtils.isEmpty(toId)) {
            return;
        }

        final LooksMap looksMap = Stylist.getInstance().getLooksMap();

        if (!looksMap.isUnlocked(fromId)) {
            looksMap.lockKey(toId);
        }

        FaceDataUnit.UiPointPair pair = looksMap.getPoints(fromId);
        if (pair != null) {
            looksMap.updatePoints(toId, new FaceDataUnit.UiPointPair(pair.getFirstPoints(), pair.getSecondPoints()));
        } else {
            looksMap.updatePoints(toId, null);
        }

        FaceDataUnit.FeaturePointPair pointPair = looksMap.getPointPair(fromId);
        if (pointPair != null) {
            looksMap.updatePointPair(toId, new FaceDataUnit.FeaturePointPair(pointPair.getFirstPoints(), pointPair.getSecondPoints()));
        } else {
            looksMap.updatePointPair(toId, null);
        }

        // The flag mirrors the source, so copying from an unflagged id clears any flag on the
        // target.
        looksMap.setFlag(toId, looksMap.isFlagged(fromId));
    }

    /**
     * Refreshes the stylist maps from an image state.
     */
    private abstract static class StylistApplyTask implements Runnable {

        /**
         * Never null in practice, because applyStateInfo builds tasks only after hasFaceInfo has
         * passed.
         */
        protected final ImageStateInfo imageState;

        StylistApplyTask(@NonNull ImageStateInfo imageState) {
            this.imageState = imageState;
        }

        @Override
        public void run() {
            // The key may be null or empty, and each subclass decides what that means. For
            // example, for a state with no look guid, EyebrowStylistTask's key is empty, so
            // LooksMap sends the points to the engine cache instead of to a keyed entry.
            String styleId = getStylistKey();
            FaceData faceData = imageState.getLayers().get(imageState.selectedIndex);
            applyFeaturePoints(styleId, faceData.getFeaturePoints().getFirstGroup(), faceData.getFeaturePoints().getSecondGroup());
            applyPointPair(styleId, faceData.getFirstShape(), faceData.getSecondShape());
            setStylistFlag(styleId, imageState.isFlagged());
        }

        @Nullable
        protected abstract String getStylistKey();

        protected abstract void applyPointPair(@Nullable String styleId, @NonNull ShapePoints firstPoints, @NonNull ShapePoints secondPoints);

        protected abstract void applyFeaturePoints(@Nullable String styleId, @NonNull PointGroup firstUiPoints, @NonNull PointGroup secondUiPoints);

        protected abstract void setStylistFlag(@Nullable String styleId, boolean flag);
    }

    /**
     * Runs in eyebrow mode. It keys the eyebrow map by the eyebrow pattern guid and, when the edit
     * center also has a look guid, writes the same data into the looks map under that guid.
     */
    private final static class DefaultStylistTask extends StylistApplyTask {

        DefaultStylistTask(@NonNull ImageStateInfo imageState) {
            super(imageState);
        }

        @Nullable
        @Override
        protected String getStylistKey() {
            return imageState.getDataEditor().getDataEditCenter().getEyebrow().getPatternGuid();
        }

        @Nullable
        private String getSecondaryStylistKey() {
            return imageState.getDataEditor().getDataEditCenter().getLookGuid();
        }

        @Override
        protected void applyFeaturePoints(@Nullable String styleId, @NonNull PointGroup firstUiPoints, @NonNull PointGroup secondUiPoints) {
            Stylist.getInstance().getEyebrowMap().updatePoints(styleId, new FaceDataUnit.UiPointPair(firstUiPoints, secondUiPoints));
            @Nullable String secondaryId = getSecondaryStylistKey();
            if (!TextUtils.isEmpty(secondaryId)) {
                Stylist.getInstance().getLooksMap().updatePoints(secondaryId, new FaceDataUnit.UiPointPair(firstUiPoints, secondUiPoints));
            }
        }

        @Override
        protected void applyPointPair(@Nullable String styleId, @NonNull ShapePoints firstPoints, @NonNull ShapePoints secondPoints) {
            Stylist.getInstance().getEyebrowMap().updatePointPair(styleId, new FaceDataUnit.FeaturePointPair(firstPoints, secondPoints));
            @Nullable String secondaryId = getSecondaryStylistKey();
            if (!TextUtils.isEmpty(secondaryId)) {
                Stylist.getInstance().getLooksMap().updatePointPair(secondaryId, new FaceDataUnit.FeaturePointPair(firstPoints, secondPoints));
            }
        }

        @Override
        protected void setStylistFlag(@Nullable String styleId, boolean flag) {
            // Unlike the static applyFeaturePoints, this passes the flag through as given, so a
            // false flag clears both entries.
            Stylist.getInstance().getEyebrowMap().setFlag(styleId, flag);
            @Nullable String secondaryId = getSecondaryStylistKey();
            if (!TextUtils.isEmpty(secondaryId)) {
                Stylist.getInstance().getLooksMap().setFlag(secondaryId, flag);
            }
        }
    }

    /**
     * Runs outside eyebrow mode and writes only the looks map, keyed by the look guid.
     */
    private final static class EyebrowStylistTask extends StylistApplyTask {

        EyebrowStylistTask(@NonNull ImageStateInfo imageState) {
            super(imageState);
        }

        @Nullable
        @Override
        protected String getStylistKey() {
            return imageState.getDataEditor().getDataEditCenter().getLookGuid();
        }

        @Override
        protected void applyFeaturePoints(@Nullable String styleId, @NonNull PointGroup firstUiPoints, @NonNull PointGroup secondUiPoints) {
            Stylist.getInstance().getLooksMap().updatePoints(styleId, new FaceDataUnit.UiPointPair(firstUiPoints, secondUiPoints));
        }

        @Override
        protected void applyPointPair(@Nullable String styleId, @NonNull ShapePoints firstPoints, @NonNull ShapePoints secondPoints) {
            Stylist.getInstance().getLooksMap().updatePointPair(styleId, new FaceDataUnit.FeaturePointPair(firstPoints, secondPoints));
        }

        @Override
        protected void setStylistFlag(@Nullable String styleId, boolean flag) {
            Stylist.getInstance().getLooksMap().setFlag(styleId, flag);
        }
    }

    /**
     * Its constructor seeds an entry for the current eyebrow pattern from the current UI face and
     * locks that key; with no pattern it starts empty.
     */
    public static class EyebrowMap extends PairCache {

        /**
         * Built when the class is first loaded, so the seed reads whatever data edit center and
         * face are current at that moment.
         */
        public static final EyebrowMap INSTANCE = new EyebrowMap();

        public EyebrowMap() {
            final DataEditCenter.StyleDescriptor styleDescriptor = KernelFacade.getCurrentDataEditCenter().getEyebrow();
            if (styleDescriptor == null || TextUtils.isEmpty(styleDescriptor.getPatternGuid())) {
                return;
            }

            lockKey(styleDescriptor.getPatternGuid());

            // getCurrentUiFace falls back to FaceDataUnit.emptyFace rather than returning null.
            final FaceData currentUiFace = FaceDataUnit.getCurrentUiFace();
            final FeaturePoints uiPoints = currentUiFace.getFeaturePoints();

            this.updatePoints(styleDescriptor.getPatternGuid(), new FaceDataUnit.UiPointPair(uiPoints.getFirstGroup(), uiPoints.getSecondGroup()));
            this.updatePointPair(styleDescriptor.getPatternGuid(), new FaceDataUnit.FeaturePointPair(currentUiFace.getFirstShape(), currentUiFace.getSecondShape()));

            final ImageStateInfo info = KernelFacade.getCurrentImageState();
            // Stores true only when a current image state exists and is flagged.
            this.updateFlag(styleDescriptor.getPatternGuid(), info != null && info.isFlagged());
        }

        @Override
        protected final void updatePoints(String id, FaceDataUnit.UiPointPair points) {
            // Ids are resolved to panel patterns. An id with no pattern is logged with the current
            // modes and a stack trace, and nothing is stored.
            final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(id);
            if (pattern == null) {
                Log.warn("EyebrowMap", "updatePair, pattern is null, id: " + id + ", makeupMode: " + KernelFacade.statusManager.getMakeupMode() + ", beautyMode: " + KernelFacade.statusManager.getBeautyMode(), new Throwable("Eyebrow updatePair, pattern is null! pattern id: " + id));
                return;
            }

            // An ORIGINAL pattern gets no keyed entry; its points replace the shared engine cache,
            // which getPoints returns for any id without an entry.
            switch (pattern.getPatternType()) {
                case ORIGINAL:
                    FaceDataUnit.FeaturePointCache.setEngineCache(points);
                    break;
                default:
                    this.putPoints(id, points);
                    break;
            }
        }

        @Override
        protected final void updatePointPair(String id, FaceDataUnit.FeaturePointPair pointPair) {
            putPointPair(id, pointPair);
        }

        @Override
        protected final void updateFlag(String id, boolean active) {
            setFlag(id, active);
        }

    }

    /**
     * The default original looks id always reads the engine cache, and both that id and an empty
     * id write to it. Shape pairs and flags for these ids are still stored by key.
     */
    public static class LooksMap extends PairCache {

        public final static LooksMap INSTANCE = new LooksMap();

        @Override
        public final FaceDataUnit.UiPointPair getPoints(String id) {
            if ("default_original_looks".equals(id)) {
                return FaceDataUnit.FeaturePointCache.getEngineCache();
            }
            return super.getPoints(id);
        }

        @Override
        protected final void updatePoints(String id, FaceDataUnit.UiPointPair points) {
            if (TextUtils.isEmpty(id) || "default_original_looks".equals(id)) {
                FaceDataUnit.FeaturePointCache.setEngineCache(points);
            } else {
                this.putPoints(id, points);
            }
        }

        @Override
        protected final void updatePointPair(String id, FaceDataUnit.FeaturePointPair pointPair) {
            putPointPair(id, pointPair);
        }

        @Override
        protected final void updateFlag(String id, boolean active) {
            setFlag(id, active);
        }

    }

    /**
     * Each subclass instance has its own unsynchronized set of locked keys, map of UI point pairs,
     * map of shape pairs and set of active flags. The four are independent, so a key can be
     * flagged with no points. Lock state is only recorded and queried; the put methods don't
     * consult it.
     */
    private abstract static class PairCache {

        private final Set<String> lockedKeyPool = new HashSet<>();
        private final Map<String, FaceDataUnit.UiPointPair> pointsCache = new HashMap<>();
        private final Map<String, FaceDataUnit.FeaturePointPair> pointPairCache = new HashMap<>();
        private final Set<String> activeKeys = new HashSet<>();

        public final boolean isUnlocked(String id) {
            return !lockedKeyPool.contains(id);
        }

        public final void lockKey(String id) {
            lockedKeyPool.add(id);
        }

        /**
         * Stores the pair as given, null included. A stored null is then returned by getPoints
         * instead of the engine cache, because containsKey is true.
         */
        void putPoints(String id, FaceDataUnit.UiPointPair points) {
            pointsCache.put(id, points);
        }

        public FaceDataUnit.UiPointPair getPoints(String id) {
            // Ids without an entry fall back to the shared engine cache.
            return pointsCache.containsKey(id) ? pointsCache.get(id) : FaceDataUnit.FeaturePointCache.getEngineCache();
        }

        void putPointPair(String id, FaceDataUnit.FeaturePointPair pointPair) {
            // A null pair, or one whose getters return null, removes the key, so getPointPair then
            // returns null.
            if (pointPair == null || pointPair.getFirstPoints() == null || pointPair.getSecondPoints() == null) {
                pointPairCache.remove(id);
            } else {
                pointPairCache.put(id, pointPair);
            }
        }

        public final FaceDataUnit.FeaturePointPair getPointPair(String id) {
            // Returns null for unknown ids; unlike getPoints, there is no fallback.
            return pointPairCache.containsKey(id) ? pointPairCache.get(id) : null;
        }

        public void setFlag(String id, boolean active) {
            if (active) {
                activeKeys.add(id);
            } else {
                activeKeys.remove(id);
            }
        }

        public boolean isFlagged(String id) {
            return activeKeys.contains(id);
        }

        /**
         * Subclass hooks decide where a write lands; the put methods above do the storing.
         */
        protected abstract void updatePointPair(String id, FaceDataUnit.FeaturePointPair pointPair);

        protected abstract void updatePoints(String id, FaceDataUnit.UiPointPair points);

        protected abstract void updateFlag(String id, boolean active);

    }
}
