/*
 * Gives static access to the face layers of the current image's session state and keeps
 * process-wide caches of face points. Face lists come from the status manager's global or local
 * status for the current image id and fall back to an empty list. Current-face lookups fall back
 * to a shared empty face, so these getters don't return null. Static fields keep engine points, UI
 * points and a shape pair for later write-back onto a FaceData, plus the latest align data and 3D
 * eyebrow points. FeaturePointCache holds the engine and UI point pairs that the stylist maps fall
 * back to.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.PointGroup;
import com.cyberlink.youcammakeup.jniproxy.ShapePoints;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionStatus;

public final class FaceDataUnit {

    /**
     * Immutable; it is returned when the state isn't ready, so callers must not add to it.
     */
    private static final List<FaceData> emptyFaceList = Collections.emptyList();
    /**
     * Sentinel returned by the current-face getters; isEmptyFace compares against it by identity.
     */
    public static final FaceData emptyFace = new FaceData(0);

    /**
     * Null until set by the cache methods and again after clearCache; while null, the matching
     * update or apply method does nothing.
     */
    private static FeaturePoints cachedEnginePoints;
    private static FeaturePoints cachedUiPoints;
    private static FeaturePointPair cachedPointPair;

    public static List<FaceData> getUiFaces() {
        return getUiFaces(SessionType.GLOBAL);
    }

    public static List<FaceData> getUiFaces(SessionType sessionType) {
        // Both the current status and the session's state must be ready; otherwise an error is
        // logged and the empty list is returned.
        if (KernelFacade.statusManager.getCurrentStatus().isInitialized()) {
            final ImageStateInfo imageStateInfo = getSessionInfo(sessionType);
            if (imageStateInfo != null) {
                return imageStateInfo.getLayers();
            }
        }

        Log.e("FaceDataUnit", "#sessionUiFaceList, face info is not initialized");
        return emptyFaceList;
    }

    public static List<FaceData> getEngineFaces() {
        return getEngineFaces(SessionType.GLOBAL);
    }

    public static List<FaceData> getEngineFaces(SessionType sessionType) {
        if (KernelFacade.statusManager.getCurrentStatus().isInitialized()) {
            // A session that is not initialized is only logged; its state is still read and may
            // still supply the alt layers.
            if (!getSessionStatus(sessionType).isInitialized()) {
                Log.e("FaceDataUnit", "sessionType "+sessionType + " face info is not initialized");
            }
            final ImageStateInfo imageStateInfo = getSessionInfo(sessionType);
            if (imageStateInfo != null) {
                // Engine faces are the state's alt layers, while UI faces are its plain layers.
                return imageStateInfo.getAltLayers();
            }
        }

        Log.e("FaceDataUnit", "#sessionEngineFaceList, face info is not initialized");
        return emptyFaceList;
    }

    @Nullable
    public static ImageStateInfo getSessionInfo(SessionType sessionType) {
        return getSessionStatus(sessionType).getState();
    }

    @NonNull
    private static SessionStatus getSessionStatus(SessionType sessionType) {
        // FINE_TUNE reads the local status for the current image id; GLOBAL, and any other value,
        // reads the main status.
        switch (sessionType) {
            case FINE_TUNE:
                return KernelFacade.statusManager.getLocalStatus(KernelFacade.statusManager.getImageId());
            case GLOBAL:
            default:
                return KernelFacade.statusManager.getStatus(KernelFacade.statusManager.getImageId());
        }
    }

    public static int getCurrentFaceIndex() {
        // Returns -2 when uninitialized; used as a list index, that value throws, and the
        // current-face getters turn the throw into emptyFace.
        return KernelFacade.statusManager.getCurrentStatus().isInitialized() ? KernelFacade.statusManager.getCurrentStatus().getState().selectedIndex : -2;
    }

    @NonNull
    public static FaceData getCurrentUiFace() {
        return getCurrentUiFace(SessionType.GLOBAL);
    }

    @NonNull
    private static FaceData getCurrentUiFace(@NonNull SessionType sessionType) {
        try {
            // Any failure, such as a bad index or a state without layers, is caught and logged,
            // and emptyFace is returned.
            return getUiFaces(sessionType).get(getCurrentFaceIndex());
        } catch (Throwable e) {
            Log.e("FaceDataUnit", "#currentUiFace, index: " + getCurrentFaceIndex() + ", face list size: " + getUiFaces().size());
        }
        return emptyFace;
    }

    @NonNull
    public static FaceData getCurrentEngineFace() {
        return getCurrentEngineFace(SessionType.GLOBAL);
    }

    @NonNull
    public static FaceData getCurrentEngineFace(@NonNull SessionType sessionType) {
        try {
            return getEngineFaces(sessionType).get(getCurrentFaceIndex());
        } catch (Throwable e) {
            Log.e("FaceDataUnit", "#currentEngineFace, index: " + getCurrentFaceIndex() + ", face list size: " + getEngineFaces().size());
        }
        return emptyFace;
    }

    public static void cacheEnginePoints(@NonNull FeaturePoints points) {
        Log.debug("FaceDataUnit", "cache EngineFeaturePoints");
        cachedEnginePoints = FaceData.copyFeaturePoints(points);
    }

    public static void updateEnginePoints(@NonNull FaceData face) {
        if (cachedEnginePoints == null) {
            return;
        }

        Log.debug("FaceDataUnit", "updateEngineFeaturePoints");
        face.setFeaturePoints(cachedEnginePoints);
    }

    public static void cacheUiPoints(@NonNull FeaturePoints points) {
        Log.debug("FaceDataUnit", "cache UiFeaturePoints");
        cachedUiPoints = FaceData.copyFeaturePoints(points);
    }

    public static void updateUiPoints(@NonNull FaceData face) {
        if (cachedUiPoints == null) {
            return;
        }

        Log.debug("FaceDataUnit", "updateUiFeaturePoints");
        face.setFeaturePoints(cachedUiPoints);
    }

    /**
     * Clears only the three point caches; align data, 3D eyebrow points and FeaturePointCache are
     * left as they are.
     */
    public static void clearCache() {
        cachedUiPoints = null;
        cachedEnginePoints = null;
        cachedPointPair = null;
    }

    // replaces the face's point groups with the cached UI point groups
    public static void copyUiPoints(@Nullable FaceData face) {
        if (face == null || cachedUiPoints == null) {
            return;
        }

        // Starts from the face's own points so that everything except the two groups is kept, then
        // swaps in the cached groups.
        FeaturePoints copiedPoints = FaceData.copyFeaturePoints(face.getFeaturePoints());
        copiedPoints.setFirstGroup(cachedUiPoints.getFirstGroup());
        copiedPoints.setSecondGroup(cachedUiPoints.getSecondGroup());
        face.setFeaturePoints(copiedPoints);
    }

    public static void cachePointPair(@NonNull FeaturePointPair pointPair) {
        // Rebuilds the pair through the getters and the constructor rather than keeping the
        // caller's object.
        cachedPointPair = new FeaturePointPair(pointPair.getFirstPoints(), pointPair.getSecondPoints());
    }

    public static void applyPointPair(@NonNull FaceData face) {
        if (cachedPointPair == null) {
            return;
        }

        face.setShapes(cachedPointPair.getFirstPoints(), cachedPointPair.getSecondPoints());
    }

    public static boolean isEmptyFace(@Nullable FaceData face) {
        // An identity check, so only the shared sentinel counts, not some other FaceData built
        // with 0.
        return face == null || face == emptyFace;
    }

    public static boolean hasDistinctPoints(@Nullable FaceRect points) {
        // False for null or for a rectangle with zero height or zero width, for example top 10 and
        // bottom 10.
        return points != null && points.getTop() != points.getBottom() && points.getLeft() != points.getRight();
    }

    /**
     * Volatile, unlike the point caches above, so a value written on one thread is visible to
     * reads on another.
     */
    private static volatile FaceAlignData resultAlignData;
    private static volatile FaceAlignData shaperAlignData;
    private static volatile FeaturePointPair eyebrow3dPoints;

    /** Keeps the face align data the engine gave with its last makeup result. */
    public static void setResultAlignData(FaceAlignData alignData) {
        resultAlignData = alignData;
    }

    public static FaceAlignData getResultAlignData() {
        return resultAlignData;
    }

    /** Keeps the face align data the face shaper gave last. */
    public static void setShaperAlignData(FaceAlignData alignData) {
        shaperAlignData = alignData;
    }

    public static FaceAlignData getShaperAlignData() {
        return shaperAlignData;
    }

    /** Keeps the 3D eyebrow points the engine gave last. */
    public static void setEyebrow3dPoints(FeaturePointPair points) {
        eyebrow3dPoints = points;
    }

    public static FeaturePointPair getEyebrow3dPoints() {
        return eyebrow3dPoints;
    }

    /**
     * Passes both shape point sets through VenusHelper.copyShapePoints on the way in and on each
     * get.
     */
    public static final class FeaturePointPair {

        private ShapePoints firstPoints;
        private ShapePoints secondPoints;

        public FeaturePointPair(ShapePoints firstPoints, ShapePoints secondPoints) {
            this.firstPoints = VenusHelper.copyShapePoints(firstPoints);
            this.secondPoints = VenusHelper.copyShapePoints(secondPoints);
        }

        public ShapePoints getFirstPoints() {
            return VenusHelper.copyShapePoints(firstPoints);
        }

        public ShapePoints getSecondPoints() {
            return VenusHelper.copyShapePoints(secondPoints);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            FeaturePointPair that = (FeaturePointPair)obj;

            // Two null sides count as equal, while a null on only one side leaves that result
            // false. Non-null sides are compared with isSame.
            boolean isFirstPointsEqual = firstPoints == null && that.firstPoints == null;
            boolean isSecondPointsEqual = secondPoints == null && that.secondPoints == null;

            if (this.firstPoints != null && that.firstPoints != null) {
                isFirstPointsEqual = this.firstPoints.isSame(that.firstPoints);
            }

            if (this.secondPoints != null && that.secondPoints != null) {
                isSecondPointsEqual = this.secondPoints.isSame(that.secondPoints);
            }
            return isFirstPointsEqual && isSecondPointsEqual;
        }

        @Override
        public int hashCode() {
            // Hashes the x and y of all six points of both sets: 24 values, in a fixed order.
            return Objects.hash(
                    firstPoints.getFirstPoint().getX(), firstPoints.getFirstPoint().getY(), firstPoints.getSecondPoint().getX(), firstPoints.getSecondPoint().getY(),
                    firstPoints.getThirdPoint().getX(), firstPoints.getThirdPoint().getY(), firstPoints.getFourthPoint().getX(), firstPoints.getFourthPoint().getY(),
                    firstPoints.getFifthPoint().getX(), firstPoints.getFifthPoint().getY(), firstPoints.getSixthPoint().getX(), firstPoints.getSixthPoint().getY(),
                    secondPoints.getFirstPoint().getX(), secondPoints.getFirstPoint().getY(), secondPoints.getSecondPoint().getX(), secondPoints.getSecondPoint().getY(),
                    secondPoints.getThirdPoint().getX(), secondPoints.getThirdPoint().getY(), secondPoints.getFourthPoint().getX(), secondPoints.getFourthPoint().getY(),
                    secondPoints.getFifthPoint().getX(), secondPoints.getFifthPoint().getY(), secondPoints.getSixthPoint().getX(), secondPoints.getSixthPoint().getY()
            );
        }
    }

    public static class UiPointPair {

        /**
         * Built from two empty point groups and used as the starting value of both
         * FeaturePointCache fields.
         */
        public static UiPointPair DEFAULT = new UiPointPair(new PointGroup(), new PointGroup());

        private final PointGroup firstPoints;
        private final PointGroup secondPoints;

        public UiPointPair(PointGroup firstPoints, PointGroup secondPoints) {
             this.firstPoints = VenusHelper.copyPointGroup(firstPoints);
             this.secondPoints = VenusHelper.copyPointGroup(secondPoints);
        }

        public PointGroup getFirstPoints() {
            return VenusHelper.copyPointGroup(firstPoints);
        }

        public PointGroup getSecondPoints() {
            return VenusHelper.copyPointGroup(secondPoints);
        }
    }

    public static class FeaturePointCache {

        /**
         * Both start at DEFAULT and are replaced by refresh; setEngineCache can also replace the
         * engine side, with any value including null.
         */
        private static UiPointPair engineCache = UiPointPair.DEFAULT;
        private static UiPointPair uiCache = UiPointPair.DEFAULT;

        public static void refresh() {
            final ImageStateInfo info = FaceDataUnit.getSessionInfo(SessionType.GLOBAL);
            // With no global state, both caches keep their previous values.
            if (info != null) {
                engineCache = new UiPointPair(info.getFirstPointGroup(), info.getSecondPointGroup());
                uiCache = new UiPointPair(info.getFirstPointGroup(), info.getSecondPointGroup());
            }
        }

        public static UiPointPair getEngineCache() {
            return engineCache;
        }

        public static void setEngineCache(UiPointPair engineCache) {
            FeaturePointCache.engineCache = engineCache;
        }

        public static UiPointPair copyUiCache() {
            // Returns a new pair built from uiCache's getters rather than uiCache itself; refresh
            // is the only method that replaces uiCache.
            return new UiPointPair(uiCache.getFirstPoints(), uiCache.getSecondPoints());
        }
    }

    /**
     * GLOBAL selects the image's main status, and FINE_TUNE selects its local status.
     */
    public enum SessionType {
        GLOBAL,
        FINE_TUNE,
    }
}
