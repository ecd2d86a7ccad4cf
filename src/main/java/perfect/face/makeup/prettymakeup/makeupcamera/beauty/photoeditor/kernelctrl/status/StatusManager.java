/*
 * Keeps the editor's shared status: the current image id and path, makeup, beauty and sub-type
 * modes, applied guids, selection and origin flags, and per-image saved states. A Guava
 * LoadingCache maps a key to one manager. The private NULL_KEY sentinel maps to a lazily built
 * singleton, and any other key gets its own instance until releaseInstance drops it. Setters store
 * values and post observer callbacks to a main-looper Handler, copying each observer list under
 * the instance lock first. Per-image SessionStatus objects are made on demand and saved
 * synchronously or on an executor, while the face methods push detected or supplied faces into the
 * viewer, the ImageStateInfo and the Stylist.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.youcammakeup.jniproxy.FaceResult;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.debug.NotAnError;
import com.pf.common.lang.StringNormalizer;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import io.reactivex.functions.BiFunction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActionCallback;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.PanZoomViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face.FaceDataUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ConfigValues;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.FineTuneToolBar;

public class StatusManager {

    /**
     * Starts true; it is only stored and returned by the deprecated legacy-flag accessors further
     * down.
     */
    private boolean legacyFlag = true;
    private List<YmkFilm> dbImages = null;
    private long legacyId = -1;
    private String legacyName = null;
    /**
     * Final list, changed only through replaceNames, so it always holds what the last
     * setSingleName call put there.
     */
    private final List<String> names = new ArrayList<>();
    private DataEditCenter dataEditCenter = null;
    private String editName = null;

    /**
     * Created once when the class is initialised, so every manager in the process shares the same
     * value.
     */
    public static final UUID SESSION_ID = UUID.randomUUID();

    /**
     * getUnchecked runs the CacheLoader on the first request for a key. NULL_KEY yields the
     * singleton, and any other key yields a new manager that is reused for that key until it is
     * invalidated.
     */
    public static StatusManager getCurrent() {
        return STATUS_CACHE.getUnchecked(currentKey);
    }

    /**
     * currentKey is assigned before KernelFacade.refreshStatusManager is called, so the refresh
     * already sees the new key; a null key is rejected with the given message.
     */
    public static void setKey(Object key) {
        currentKey = StringNormalizer.checkNotNull(key, "key can't be null");
        KernelFacade.refreshStatusManager();
    }

    /**
     * The key given to setKey (the film the playback screen shows, for one), or the singleton's key
     * when none is set.
     */
    public static Object getKey() {
        return currentKey;
    }

    /**
     * Only moves back to the singleton; the cache entry of the old key stays, so setting that key
     * again returns the same manager with its old state (releaseInstance drops it instead).
     */
    public static void resetKey() {
        currentKey = NULL_KEY;
        KernelFacade.refreshStatusManager();
    }

    @Deprecated
    public void setDbImages(List<YmkFilm> imgs) {
        // Keeps the caller's list reference as given, without a copy.
        dbImages = imgs;
    }

    @Deprecated
    public List<YmkFilm> getDbImages() {
        return dbImages;
    }

    @Deprecated
    public long getLegacyId() {
        return legacyId;
    }

    @Deprecated
    public void setLegacyId(long id) {
        legacyId = id;
    }

    @Deprecated
    public String getLegacyName() {
        return legacyName;
    }

    @Deprecated
    public void setLegacyName(String name) {
        legacyName = name;
    }

    @Deprecated
    public DataEditCenter getDataEdit() {
        return dataEditCenter;
    }

    @Deprecated
    public void setDataEdit(DataEditCenter dedit) {
        dataEditCenter = dedit;
    }

    /** The setting being edited; {@link #setDataEdit}. */
    public void setCurrentSetting(DataEditCenter setting) {
        setDataEdit(setting);
    }

    /** Makes this the only face of the current image; {@link #applyFaceData}. */
    public void setCurrentFace(FaceData faceData) {
        applyFaceData(faceData);
    }

    /** The state of the current image, or null when none is saved. */
    public ImageStateInfo getState() {
        return getCurrentStatus().getState();
    }

    /**
     * Makes {@code state} the current image's state (saving it with the cached image when it is a
     * new one) and tells the image state observers.
     */
    public void setState(ImageStateInfo state) {
        SessionStatus status = getCurrentStatus();
        if (state != null && state != status.getState()) {
            // Saves only a non-null state that is a different object from the stored one
            // (identity, not equals), using the status's cached image and tab type NONE. Passing
            // null or the same object skips the save but still goes on to the event below.
            status.saveState(state, status.getCachedImage(), FineTuneToolBar.FineTuneTabType.NONE);
        }
        // An event may be pending even when nothing was saved just now; it is only dispatched when
        // one is returned, and dispatch runs later on the main thread.
        ImageStateChangedEvent event = status.loadImageStateChangedEvent();
        if (event != null) {
            dispatchImageStateChanged(event);
        }
    }

    /**
     * Volatile so a value set on one thread is seen on others; the setters turn null into "", so
     * these getters never return null.
     */
    private volatile String skuGuid = "";
    private volatile String patternGuid = "";
    private volatile String paletteGuid = "";

    /** The guids of the sku, pattern and palette the editor last applied. */
    public String getSkuGuid() {
        return skuGuid;
    }

    public void setSkuGuid(String skuGuid) {
        // Example: setSkuGuid(null) followed by getSkuGuid() returns "" rather than null.
        this.skuGuid = skuGuid == null ? "" : skuGuid;
    }

    public String getPatternGuid() {
        return patternGuid;
    }

    public void setPatternGuid(String patternGuid) {
        this.patternGuid = patternGuid == null ? "" : patternGuid;
    }

    /** The pattern (style) id; {@link #setPatternGuid}. */
    public void setPatternId(String patternId) {
        setPatternGuid(patternId);
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }

    public void setPaletteGuid(String paletteGuid) {
        this.paletteGuid = paletteGuid == null ? "" : paletteGuid;
    }

    /** The colour id; {@link #setPaletteGuid}. */
    public void setColorId(String colorId) {
        setPaletteGuid(colorId);
    }

    @Deprecated
    public void setSingleName(String name) {
        // Collections.singletonList accepts null, so setSingleName(null) stores one null entry and
        // getFirstName then returns null, not "".
        replaceNames(Collections.singletonList(name));
    }

    @Deprecated
    public String getFirstName() {
        // Returns "" only when no name was ever stored (or replaceNames got null).
        return names.isEmpty() ? "" : names.get(0);
    }

    @Deprecated
    private void replaceNames(List<String> newNames) {
        // Clears before adding, so a null list leaves the names empty instead of keeping the old
        // ones.
        names.clear();
        if (newNames != null) {
            names.addAll(newNames);
        }
    }

    @Deprecated
    public void setEditName(String editName) {
        this.editName = editName;
    }

    private boolean intentFromCamera;
    private boolean fromLiveCamera;
    /**
     * Starts as the immutable empty list; setSelectedImages always swaps in a fresh ArrayList, so
     * this field is never modified in place.
     */
    private List<Object> selectedImages = Collections.emptyList();

    /** Whether the editor was opened with a photo the camera just took. */
    private volatile String activeView = "";
    private volatile String currentPage = "";

    /** Records the view of the app that is in front now, e.g. "cameraView". */
    public void setActiveView(String activeView) {
        // Unlike the guid setters there is no null mapping, so null can be stored and returned.
        this.activeView = activeView;
    }

    public String getActiveView() {
        return activeView;
    }

    /** Records the page of the app that is shown now, e.g. "photoQRCode". */
    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setIntentFromCamera(boolean intentFromCamera) {
        this.intentFromCamera = intentFromCamera;
    }

    public boolean isIntentFromCamera() {
        return intentFromCamera;
    }

    /** Whether the editor was opened from the live makeup camera. */
    public void setFromLiveCamera(boolean fromLiveCamera) {
        this.fromLiveCamera = fromLiveCamera;
    }

    /** Same as {@link #setFromLiveCamera(boolean)}. */
    public void setFromLiveCam(boolean fromLiveCamera) {
        setFromLiveCamera(fromLiveCamera);
    }

    public boolean isFromLiveCamera() {
        return fromLiveCamera;
    }

    /** The images picked in the photo picker; the camera clears them when it opens. */
    public void setSelectedImages(Collection<?> selectedImages) {
        // Copies the collection, so later changes to the caller's collection do not show here; a
        // null collection makes the ArrayList constructor throw NullPointerException.
        this.selectedImages = new ArrayList<Object>(selectedImages);
    }

    public List<Object> getSelectedImages() {
        // The read-only view wraps the list of the time of the call; a later setSelectedImages
        // replaces the field, so an earlier view keeps showing the old selection.
        return Collections.unmodifiableList(selectedImages);
    }

    /** The picked items, as the camera screens name them: the same selection as the images. */
    public void setSelectedItems(Collection<?> selectedItems) {
        setSelectedImages(selectedItems);
    }

    private List<Object> selectedFaces = Collections.emptyList();
    private boolean intentFromDeepLink;

    /** The faces a capture found, that the look being saved is made for. */
    public void setSelectedFaces(Collection<?> selectedFaces) {
        // Same copy rule as setSelectedImages: the caller's collection is copied and null is not
        // accepted.
        this.selectedFaces = new ArrayList<Object>(selectedFaces);
    }

    public List<Object> getSelectedFaces() {
        return Collections.unmodifiableList(selectedFaces);
    }

    /** Back to a fresh screen: nothing picked, not opened from the camera or a deep link. */
    public void resetState() {
        // Leaves the image id, path, modes, guids, names and saved states untouched; only the
        // selection and the three origin flags go back to their defaults.
        selectedImages = Collections.emptyList();
        selectedFaces = Collections.emptyList();
        intentFromCamera = false;
        fromLiveCamera = false;
        intentFromDeepLink = false;
    }

    /** Drops the manager of the current key (a screen's own one) and goes back to the singleton. */
    public static void releaseInstance() {
        // The key is read once into a local, so the check and the invalidate use the same key even
        // if another thread changes currentKey in between. After invalidation a later setKey with
        // that key builds a fresh, empty manager.
        final Object key = currentKey;
        if (key != NULL_KEY) {
            // The singleton's entry is left in the cache; only non-NULL_KEY managers are dropped.
            STATUS_CACHE.invalidate(key);
        }
        resetKey();
    }

    /** Whether the editor was opened by a deep link. */
    public void setIntentFromDeepLink(boolean intentFromDeepLink) {
        this.intentFromDeepLink = intentFromDeepLink;
    }

    public boolean isIntentFromDeepLink() {
        return intentFromDeepLink;
    }

    private boolean loading;
    /**
     * Bound to the main looper, so every callback posted by the dispatch methods runs on the main
     * thread whichever thread called the setter.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This and the other observer lists are guarded by this instance's lock in the add, remove and
     * dispatch methods; dispatchers iterate over a copy taken under the lock.
     */
    private final List<MakeupRecordObserver> listeners = new ArrayList<>();
    private final List<ImageChangeObserver> imageChangeObservers = new ArrayList<>();
    private final List<ModelObserver> modelObservers = new ArrayList<>();
    private final List<GestureObserver> gestureObservers = new ArrayList<>();
    private final List<ConfigObserver> configObservers = new ArrayList<>();
    private final List<FaceResultObserver> faceResultObservers = new ArrayList<>();
    private final List<PathObserver> pathObservers = new ArrayList<>();
    private final List<BufferObserver> bufferObservers = new ArrayList<>();
    private final List<ToggleObserver> toggleObservers = new ArrayList<>();
    private final List<ImageDataObserver> imageDataObservers = new ArrayList<>();
    private final List<ImageIdObserver> imageIdObservers = new ArrayList<>();
    private final List<ImageStateObserver> imageStateObservers = new ArrayList<>();
    private final List<ViewerObserver> viewerObservers = new ArrayList<>();
    private final List<NullPathObserver> nullPathObservers = new ArrayList<>();
    private final List<ReadyObserver> readyObservers = new ArrayList<>();
    private final List<MakeupModeObserver> makeupModeObservers = new ArrayList<>();
    private final List<BooleanObserver> booleanObservers = new ArrayList<>();
    private final List<ToolValueObserver> toolValueObservers = new ArrayList<>();
    private final List<MarkerObserver> markerObservers = new ArrayList<>();
    private final List<MotionChangeObserver> motionChangeObservers = new ArrayList<>();
    private final List<WigWarpObserver> wigWarpObservers = new ArrayList<>();
    private final List<RefreshObserver> refreshObservers = new ArrayList<>();
    private YmkFilm currentMakeup;

    /**
     * -1 is the starting value; setImageId logs a debug trace whenever it is set back to -1.
     */
    private long imageId = -1;
    private String imagePath;
    private long imageIdOld = -1;
    /**
     * Reset to 0 by setImageIdOld when the old image id changes; setFaceIndex sets it without any
     * check or notification.
     */
    private int faceIndex;

    private MakeupMode makeupMode = MakeupMode.UNDEFINED;
    private BeautyMode beautyMode = BeautyMode.UNDEFINED;
    private ItemSubType itemSubType = ItemSubType.NONE;

    /**
     * The builder sets no size or expiry limit, so entries stay until releaseInstance invalidates
     * them. Keys are matched with equals, which for the NULL_KEY sentinel is identity.
     */
    private static final LoadingCache<Object, StatusManager> STATUS_CACHE = CacheBuilder.newBuilder().build(new CacheLoader<Object, StatusManager>() {
        @Override
        public StatusManager load(Object key) throws Exception {
            return create(key);
        }

        // NULL_KEY always resolves to SingletonHolder.INSTANCE, so even if its entry were dropped
        // a reload would return the same object.
        public StatusManager create(Object key) throws Exception {
            if (key == NULL_KEY) {
                return StatusManager.SingletonHolder.INSTANCE;
            } else {
                return new StatusManager();
            }
        }
    });
    /**
     * A private plain Object compared by identity, so no caller-supplied key can ever equal it.
     */
    private static final Object NULL_KEY = new Object();
    /**
     * Volatile so getCurrent on any thread sees the key set by setKey, resetKey or
     * releaseInstance.
     */
    private static volatile Object currentKey = NULL_KEY;

    private List<Long> imageIds;
    public static final BiFunction<ImageStateInfo, ImageStateInfo, Boolean>
            SAME_STATE_PREDICATE = (lhs, rhs) -> {
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            return false;
        }
        if (lhs == null || rhs == null) {
            return true;
        }
        // both states share an adapt type that overrides the session
        if( ( lhs.type == rhs.type ) && lhs.type.shouldOverrideSession ) {
            return true;
        }
        // face contour also needs the same tab type
        boolean faceContourMatch = (lhs.beautyMode != BeautyMode.FACE_CONTOUR || rhs.beautyMode != BeautyMode.FACE_CONTOUR)
                || (lhs.tabType == rhs.tabType);
        // Example: two FACE_CONTOUR states with equal index, sub type and type but different tab
        // types give faceContourMatch false, so the result is false. If only one side is
        // FACE_CONTOUR the beautyMode check fails anyway.
        return lhs.selectedIndex == rhs.selectedIndex &&
                lhs.itemSubType == rhs.itemSubType &&
                lhs.beautyMode == rhs.beautyMode &&
                faceContourMatch &&
                lhs.type == rhs.type;
    };

    /**
     * Private, so instances come only from the cache loader or the singleton holder.
     */
    private StatusManager() {
    }

    /**
     * Holder idiom: INSTANCE is built the first time the loader asks for NULL_KEY, not when
     * StatusManager itself is loaded.
     */
    private static class SingletonHolder {
        private static final StatusManager INSTANCE = new StatusManager();
    }

    /**
     * The contains check keeps each observer in the list at most once (compared with equals); the
     * lock keeps the add from overlapping a dispatcher's copy of the list.
     */
    public void addMakeupRecordObserver(MakeupRecordObserver m) {
        synchronized(this) {
            if (!listeners.contains(m))
                listeners.add(m);
        }
    }

    /**
     * Removing an observer that is not registered does nothing. A callback already copied into a
     * dispatcher's list may still run once after removal.
     */
    public void removeMakeupRecordObserver(MakeupRecordObserver m) {
        synchronized(this) {
            if (listeners.contains(m))
                listeners.remove(m);
        }
    }

    /**
     * These observers are called from setImageId with the id, the path captured at that moment and
     * the session id.
     */
    public void addImageChangeObserver(ImageChangeObserver i) {
        synchronized(this) {
            if(!imageChangeObservers.contains(i))
                imageChangeObservers.add(i);
        }
    }

    public void removeImageChangeObserver(ImageChangeObserver i) {
        synchronized(this) {
            if(imageChangeObservers.contains(i))
                imageChangeObservers.remove(i);
        }
    }

    public void addModelObserver(ModelObserver i) {
        synchronized(this) {
        if(!modelObservers.contains(i))
            modelObservers.add(i);
        }
    }

    public void removeModelObserver(ModelObserver i) {
        synchronized(this) {
        if(modelObservers.contains(i))
            modelObservers.remove(i);
        }
    }

    public void addGestureObserver(GestureObserver i) {
        synchronized(this) {
        if(!gestureObservers.contains(i))
            gestureObservers.add(i);
        }
    }

    public void removeGestureObserver(GestureObserver i) {
        synchronized(this) {
        if(gestureObservers.contains(i))
            gestureObservers.remove(i);
        }
    }

    public void addConfigObserver(ConfigObserver i) {
        synchronized(this) {
        if(!configObservers.contains(i))
            configObservers.add(i);
        }
    }

    /**
     * Receives what dispatchFaceResult posts.
     */
    public void addFaceResultObserver(FaceResultObserver i) {
        synchronized(this) {
        if(!faceResultObservers.contains(i))
            faceResultObservers.add(i);
        }
    }

    public void removeFaceResultObserver(FaceResultObserver i) {
        synchronized(this) {
        if(faceResultObservers.contains(i))
            faceResultObservers.remove(i);
        }
    }

    /**
     * Receives the buffer names posted by dispatchBuffer.
     */
    public void addBufferObserver(BufferObserver i) {
        synchronized(this) {
        if(!bufferObservers.contains(i))
            bufferObservers.add(i);
        }
    }

    public void removeBufferObserver(BufferObserver i) {
        synchronized(this) {
        if(bufferObservers.contains(i))
            bufferObservers.remove(i);
        }
    }

    /**
     * Notified by setLoading with the new loading value.
     */
    public void addToggleObserver(ToggleObserver i) {
        synchronized(this) {
        if(!toggleObservers.contains(i))
            toggleObservers.add(i);
        }
    }

    public void removeToggleObserver(ToggleObserver i) {
        synchronized(this) {
        if(toggleObservers.contains(i))
            toggleObservers.remove(i);
        }
    }

    /**
     * Notified through dispatchImageStateChanged, which setState calls when an image state event
     * is pending.
     */
    public void addImageStateObserver(ImageStateObserver i) {
        synchronized(this) {
        if(!imageStateObservers.contains(i))
            imageStateObservers.add(i);
        }
    }

    public void removeImageStateObserver(ImageStateObserver i) {
        synchronized(this) {
        if(imageStateObservers.contains(i))
            imageStateObservers.remove(i);
        }
    }

    /**
     * Notified by setImageIdOld with the new old-image id.
     */
    public void addImageIdObserver(ImageIdObserver i) {
        synchronized(this) {
        if(!imageIdObservers.contains(i))
            imageIdObservers.add(i);
        }
    }

    public void removeImageIdObserver(ImageIdObserver i) {
        synchronized(this) {
        if(imageIdObservers.contains(i))
            imageIdObservers.remove(i);
        }
    }

    /**
     * Receives the view state and index posted by dispatchViewer.
     */
    public void addViewerObserver(ViewerObserver i) {
        synchronized(this) {
        if(!viewerObservers.contains(i))
            viewerObservers.add(i);
        }
    }

    public void removeViewerObserver(ViewerObserver i) {
        synchronized(this) {
        if(viewerObservers.contains(i))
            viewerObservers.remove(i);
        }
    }

    /**
     * Called with no arguments by dispatchNullImagePath.
     */
    public void addNullPathObserver(NullPathObserver i) {
        synchronized(this) {
        if(!nullPathObservers.contains(i))
            nullPathObservers.add(i);
        }
    }

    public void removeNullPathObserver(NullPathObserver i) {
        synchronized(this) {
        if(nullPathObservers.contains(i))
            nullPathObservers.remove(i);
        }
    }

    /**
     * Called by dispatchReady.
     */
    public void addReadyObserver(ReadyObserver i) {
        synchronized(this) {
        if(!readyObservers.contains(i))
            readyObservers.add(i);
        }
    }

    public void removeReadyObserver(ReadyObserver i) {
        synchronized(this) {
        if(readyObservers.contains(i))
            readyObservers.remove(i);
        }
    }

    public void addMarkerObserver(MarkerObserver i) {
        synchronized(this) {
        if(!markerObservers.contains(i))
            markerObservers.add(i);
        }
    }

    public void removeMarkerObserver(MarkerObserver i) {
        synchronized(this) {
        if(markerObservers.contains(i))
            markerObservers.remove(i);
        }
    }

    /**
     * Called by dispatchRefresh.
     */
    public void addRefreshObserver(RefreshObserver i) {
        synchronized(this) {
        if(!refreshObservers.contains(i))
            refreshObservers.add(i);
        }
    }

    public void removeRefreshObserver(RefreshObserver i) {
        synchronized(this) {
        if(refreshObservers.contains(i))
            refreshObservers.remove(i);
        }
    }

    /**
     * Receives the motion name and start flag posted by dispatchMotionChange.
     */
    public void addMotionChangeObserver(MotionChangeObserver i) {
        synchronized(this) {
        if(!motionChangeObservers.contains(i))
            motionChangeObservers.add(i);
        }
    }

    public void removeMotionChangeObserver(MotionChangeObserver i) {
        synchronized(this) {
        if(motionChangeObservers.contains(i))
            motionChangeObservers.remove(i);
        }
    }

    /**
     * Receives the states posted by dispatchWigWarp.
     */
    public void addWigWarpObserver(WigWarpObserver i) {
        synchronized(this) {
        if(!wigWarpObservers.contains(i))
            wigWarpObservers.add(i);
        }
    }

    public void removeWigWarpObserver(WigWarpObserver i) {
        synchronized(this) {
        if(wigWarpObservers.contains(i))
            wigWarpObservers.remove(i);
        }
    }

    public YmkFilm getCurrentMakeup() {
        return currentMakeup;
    }

    /**
     * Posts on every call, even when the value is unchanged.
     */
    public void setCurrentMakeup(final YmkFilm currentMakeup) {
        this.currentMakeup = currentMakeup;

        // The runnable reads the field when it runs rather than a captured copy, so two quick
        // calls can both deliver the later makeup.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Copies the list under the lock and calls observers outside it, like the other
                // dispatchers, so a callback can add or remove makeup observers.
                List<MakeupRecordObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList<>(listeners);
                }
                for(MakeupRecordObserver m : target)
                    m.onMakeupRecordChanged(StatusManager.this.currentMakeup);
            }
        });
    }

    public long getImageId() {
        return imageId;
    }

    /**
     * Returns early for an unchanged id, so observers see only real changes; sessionID is handed
     * to them unchanged.
     */
    public void setImageId(final long imageId, final UUID sessionID) {

        if (this.imageId == imageId) {
            return;
        }
        if (imageId == -1) {
            // The Throwable is only created to log the caller's stack trace; it is not thrown.
            Log.debug("StatusManager", "#setImageID", new Throwable("#setImageID -1"));
        }
        this.imageId = imageId;

        // Id and path are captured before posting, so observers get the values of this call even
        // if they change before the runnable runs.
        final long snapshotId = this.imageId;
        // The path is whatever setImagePath last stored, so call setImagePath before setImageId or
        // the event carries the previous path.
        final Object snapshotPath = this.imagePath;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ImageChangeObserver> target;
                synchronized (StatusManager.this) {
                    target = new ArrayList(imageChangeObservers);
                }
                for (ImageChangeObserver i : target) {
                    i.onImageChanged(snapshotId, snapshotPath, sessionID);
                }
            }
        });
    }

    public List<Long> getImageIds() {
        // Null until setImageIds is called; otherwise a read-only view over the caller's list,
        // since setImageIds keeps the reference without a copy, so later changes by the caller
        // show through.
        return imageIds == null ? null : java.util.Collections.unmodifiableList(imageIds);
    }

    public void setImageIds(final List<Long> imageIds, final UUID sessionID) {
        // Identity check only: an equal but different list is still stored. No observer is
        // notified either way.
        if (this.imageIds == imageIds) {
            return;
        }
        this.imageIds = imageIds;
    }

    public void setImagePath(String imagePath) {
        // Returns early when StringNormalizer.isEqual judges the new path equal to the current
        // one, so path observers are posted only on a change.
        if (StringNormalizer.isEqual(this.imagePath, imagePath)) {
            return;
        }
        this.imagePath = imagePath;

        // Captured before posting so each callback gets the path of its own call.
        final Object snapshotPath = this.imagePath;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<PathObserver> target;
                synchronized (StatusManager.this) {
                    target = new ArrayList(pathObservers);
                }
                for (PathObserver i : target) {
                    i.onPathChanged(snapshotPath);
                }
            }
        });

    }

    public long getImageIdOld() {
        return imageIdOld;
    }

    public void setImageIdOld(final long imageIdOld) {
        // Nothing happens on an unchanged id, including the face index reset.
        if (this.imageIdOld == imageIdOld) return;
        this.imageIdOld = imageIdOld;
        // Example: with faceIndex 2, moving the old id from 3 to 5 sets faceIndex to 0; calling
        // again with 5 leaves the index alone.
        this.faceIndex = 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ImageIdObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList(imageIdObservers);
                }
                for(ImageIdObserver i : target)
                    i.onImageIdChanged(imageIdOld);
            }
        });
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    /**
     * @param notify whether dispatching this message
     */
    public void setMakeupMode(MakeupMode makeupMode, boolean notify) {
        // The mode is stored even when notify is false; only the posted callback depends on the
        // flag.
        this.makeupMode = makeupMode;
        if (notify) {
            dispatchMakeupMode(this.makeupMode);
        }
    }

    public BeautyMode getBeautyMode() { return beautyMode; }

    public ItemSubType getItemSubType() { return itemSubType; }

    public void setItemSubType(ItemSubType subType) {
        // Stored without notifying anyone, as is setBeautyMode.
        this.itemSubType = subType;
    }

    public void setBeautyMode(BeautyMode beautyMode) { this.beautyMode = beautyMode; }

    @SuppressWarnings("unused")
    public void dispatchImageData(final long imageId, final SavedLook data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ImageDataObserver> target;
                synchronized (StatusManager.this) {
                    target = new ArrayList(imageDataObservers);
                }
                for (ImageDataObserver i : target)
                    i.onImageDataChanged(imageId, data);
            }
        });
    }

    /**
     * Package-private; setState calls it after loading a pending event.
     */
    void dispatchImageStateChanged(final ImageStateChangedEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ImageStateObserver> target;
                synchronized (StatusManager.this) {
                    target = new ArrayList(imageStateObservers);
                }
                for (ImageStateObserver i : target)
                    i.onImageStateChanged(event);
            }
        });
    }

    /**
     * The result, point pair and task info are handed to observers as the same objects, not
     * copied, on a later main-thread run.
     */
    public void dispatchFaceResult(final FaceResult result, final FaceDataUnit.FeaturePointPair outerRingPair, final BeautifierTaskInfo taskInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<FaceResultObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList(faceResultObservers);
                }
                for(FaceResultObserver i: target) {
                    i.onFaceResult(result, outerRingPair, taskInfo);
                }
            }
        });
    }

    /**
     * Each call is posted separately, so observers see buffer names in the order they were
     * dispatched.
     */
    public void dispatchBuffer(final ImageLoader.BufferName bufferName) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BufferObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList(bufferObservers);
                }
                for(BufferObserver i : target)
                    i.onBufferChanged(bufferName);
            }
        });
    }

    public void dispatchRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<RefreshObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList<>(refreshObservers);
                }
                for(RefreshObserver r: target)
                    r.onRefresh();
            }
        });
    }

    /**
     * The index arrives in the observer's faceIndex parameter.
     */
    public void dispatchViewer(final PanZoomViewer.ViewState state, final int index) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ViewerObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList(viewerObservers);
                }
                for(ViewerObserver i : target) {
                    i.onViewerChanged(state, index);
                }
            }
        });
    }

    public void dispatchNullImagePath() {
        // NotAnError is only logged to record who asked for the dispatch; it is not thrown.
        Log.debug("StatusManager", "dispatchNullImagePathObserver", new NotAnError());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<NullPathObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList(nullPathObservers);
                }
                for(NullPathObserver i : target) {
                    i.onNullPath();
                }
            }
        });
    }

    public void dispatchReady() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ReadyObserver> target;
                synchronized (StatusManager.this) {
                    target = new ArrayList(readyObservers);
                }
                for (ReadyObserver i : target) {
                    i.onReady();
                }
            }
        });
    }

    @Deprecated
    public static void applyConfig(ConfigValues config) {
        // Does nothing when no edit-view activity is registered.
        EditViewActivity activity = (EditViewActivity) Globals.getInstance().getActivity(Globals.ActivityType.EditView);
        if (activity != null) {
            activity.applyConfig(config);
        }
    }

    public void dispatchEditView() {
        // The buttons belong to the edit-view activity, so with no such activity open nothing is
        // updated.
        EditViewActivity activity = (EditViewActivity) Globals.getInstance().getActivity(Globals.ActivityType.EditView);
        if (activity == null) {
            return;
        }

        // The image id comes from getCurrent(), the manager of the current key, not necessarily
        // from this instance.
        final long imageID = getCurrent().getImageId();
        // While fine tuning, the face and motion flags come from the local session of that image;
        // otherwise from the global status, which getStatus creates if missing.
        SessionStatus sessionStatus = isActivityFineTuning() ? getLocalStatus(imageID)
                                                             : getStatus(imageID);

        final boolean hasFace = sessionStatus.hasFace();
        final boolean hasMotion = sessionStatus.hasMotion();
        // The flags are computed on the calling thread; only the button updates run on the UI
        // thread.
        final boolean canAdjust = hasFace || hasMotion;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getBeautyMode is read when the runnable runs. In wig mode the adjust button also
                // turns on when a wig is present. Example: no face, no motion, wig present, not
                // compact gives updateButtons(false, false, false, true).
                if (getBeautyMode() == BeautyMode.WIG) {
                    final Stylist.WigData wigData = Stylist.getInstance().getWigData();
                    final boolean hasWig = wigData != null ? wigData.hasWig() : false;
                    if (activity.isCompactMode()) {
                        activity.updateCompactButtons(hasFace, hasMotion);
                    } else {
                        activity.updateButtons(hasFace, hasFace, hasMotion, canAdjust || hasWig);
                    }
                } else if (activity.isCompactMode()) {
                    activity.updateCompactButtons(hasFace, hasMotion);
                } else {
                    activity.updateButtons(hasFace, hasFace, hasMotion, canAdjust);
                }
            }
        });
    }

    private static boolean isActivityFineTuning() {
        EditViewActivity activity = (EditViewActivity) Globals.getInstance().getActivity(Globals.ActivityType.EditView);
        // False when the edit-view activity is not open.
        return activity != null && activity.isFineTuning();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        // Posts on every call, even when the value is unchanged; the value is captured so each
        // toggle observer gets the value of its own call.
        this.loading = loading;

        final boolean value = this.loading;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ToggleObserver> target;
                synchronized (StatusManager.this) {
                    target = new ArrayList(toggleObservers);
                }
                for (ToggleObserver observer : target) {
                    observer.onToggle(value);
                }
            }
        });
    }

    @Deprecated
    public void setLegacyFlag(boolean isLegacy) {
        this.legacyFlag = isLegacy;
    }

    @Deprecated
    public boolean getLegacyFlag() {
        return this.legacyFlag;
    }    /////////////////////////////#region ImageState///////////////////////////////

    /**
     * Concurrent map from image id to its SessionStatus; clearStatusCache swaps in a new map
     * rather than emptying this one.
     */
    private Map<Long, SessionStatus> statusByImageId = new ConcurrentHashMap<>();

    @Deprecated
    /**
     * After the engine moved the face's landmarks (or its 3D eyebrow points) in a task: the
     * current image's state and the stylist keep the new align data.
     */
    public void updateFaceData(FaceAlignData alignData, FaceDataUnit.FeaturePointPair eyebrow3dPoints, BeautifierTaskInfo info) {
        // getStatus creates an entry when none exists, so after this call the current image always
        // has a status.
        final SessionStatus status = getStatus(getImageId());
        final ImageStateInfo state = status != null ? status.getState() : null;
        if (state != null) {
            // The state's face params get the new align data only when a state was saved.
            state.getFaceParams().setAlignData(alignData);
        }
        // The stylist is given the align data whether or not a state exists.
        Stylist.getInstance().setAlignData(alignData, false);
    }

    /**
     * Creates the SessionStatus, tagged "_global", the first time an id is asked for, so any id
     * (even -1) becomes a map entry once queried.
     */
    public SessionStatus getStatus(long imageId) {
        if (!statusByImageId.containsKey(imageId)) {
            statusByImageId.put(imageId, new SessionStatus(imageId, "_global"));
        }
        return statusByImageId.get(imageId);
    }

    public SessionStatus getCurrentStatus() {
        return getStatus(getImageId());
    }

    /** Puts the saved hair dye back into the current state's edit data; nothing happens before a state was saved. */
    public void restoreStatus(DataEditCenter.HairDyeItem saved) {
        final SessionState state = getCurrentStatus().getSessionState();
        if (state != null && saved != null) {
            // A copy of the saved item is stored, so later changes to saved do not reach the
            // state.
            state.getDataEdit().setHairDye(new DataEditCenter.HairDyeItem(saved));
        }
    }

    public void removeStatus(long imageId) {
        // An unknown id is ignored; otherwise the status is cleared before its entry goes.
        SessionStatus statusInfo = statusByImageId.get(imageId);
        if (statusInfo == null) {
            return;
        }
        statusInfo.clear();
        statusByImageId.remove(imageId);
    }

    public void clearStatusCache() {
        // An empty map returns early, so no new map is made.
        if (statusByImageId.size() == 0) {
            return;
        }
        // Every status is cleared first; the old map is then replaced, and a reader still holding
        // it sees the cleared statuses.
        for(SessionStatus s : statusByImageId.values()) {
            s.clear();
        }
        statusByImageId = new ConcurrentHashMap<>();
    }

    public boolean hasStatus(long imageId) {
        // containsKey is checked first so that asking about an unknown id does not create an entry
        // through getStatus.
        return statusByImageId.containsKey(imageId) && getStatus(imageId).getState() != null;
    }

    public ImageStateInfo getStatusInfo(long imageId) {
        // Unlike hasStatus this creates an entry for an unknown id, and returns null when that
        // status has no saved state.
        return getStatus(imageId).getState();
    }

    public void saveState(final ImageStateInfo state, EditDocument document) {
        // Saved under the state's own image id, not the current one, on the calling thread with
        // tab type NONE. The boolean result is not checked and no same-state predicate is passed;
        // a null state throws NullPointerException.
        getStatus(state.imageId).saveState(state, document, FineTuneToolBar.FineTuneTabType.NONE);
    }

    public ListenableFuture<ImageStateInfo> saveStateAsync(final ImageStateInfo newState, final EditDocument document) {
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in submission order, so saves
        // made this way finish in the order they were asked for.
        return saveStateAsync(newState, document, AsyncTask.SERIAL_EXECUTOR);
    }

    public ListenableFuture<ImageStateInfo> saveStateAsync(final ImageStateInfo newState,
                                                           final EditDocument document,
                                                           final Executor executor) {
        // Looked up on the calling thread, so the entry exists before the task runs, and the task
        // saves into this object even if clearStatusCache replaces the map meanwhile.
        final SessionStatus status = getStatus(newState.imageId);
        ListenableFutureTask<ImageStateInfo> task =
                ListenableFutureTask.create(new Callable<ImageStateInfo>() {
                    @Override
                    public ImageStateInfo call() throws Exception {
                        // SAME_STATE_PREDICATE decides whether newState counts as the same as the
                        // stored one; a false result from saveState becomes an IOException, which
                        // fails the returned future.
                        if (!status.saveState(newState,
                                      document,
                                      FineTuneToolBar.FineTuneTabType.NONE,
                                      SAME_STATE_PREDICATE)) {
                            throw new IOException("save image state failed...");
                        }
                        // The future completes with the very state object passed in.
                        return newState;
                    }
                });
        // The task is queued before it is returned, so it may already be done when the caller adds
        // listeners.
        executor.execute(task);
        return task;
    }

    public static void clearAllSessions() {
        // Deletes the local, global and older image-buffer folders under the cache folder, on the
        // calling thread; the in-memory statuses are not touched.
        String sessionLocalPath = Globals.getCacheFolder() + "/session_local";
        // Same folder getGlobalSessionPath returns, so this also removes that folder.
        String sessionGlobalPath = Globals.getCacheFolder() + "/session_global";
        String oldSessionPath = Globals.getCacheFolder() + "/_imagebuffer_saved";
        StreamUtils.delete(new File(sessionLocalPath));
        StreamUtils.delete(new File(sessionGlobalPath));
        StreamUtils.delete(new File(oldSessionPath));
    }

    public static void clearFineTuneFiles() {
        // Only the fine-tune folder goes; the in-memory local sessions stay until
        // clearLocalSessions.
        String fineTunePath = Globals.getCacheFolder() + "/session_fine_tune";
        StreamUtils.delete(new File(fineTunePath));
    }

    /** The folder of the editing session's files; {@link #getGlobalSessionPath()}. */
    public static String getSessionDir() {
        return getGlobalSessionPath();
    }

    /** The folder the states' project files are kept in. */
    public static String getProjectDir() {
        // Rebuilt from Globals.getCacheFolder on every call, like the other path helpers.
        return Globals.getCacheFolder() + "/project";
    }

    public static String getGlobalSessionPath() {
        return Globals.getCacheFolder() + "/session_global";
    }

    public static String getLargePhotoPath() {
        return Globals.getCacheFolder() + "/largephoto";
    }

    public void applyFaceData(FaceData faceData) {
        // Null face data leaves everything as it was.
        if (faceData == null) {
            return;
        }

        Long multiFaceImageId = getImageId();

        // An image whose id needs a refresh and is not yet in ViewEngine's images has nothing to
        // apply faces to, so the call stops.
        if (ViewEngine.ImageIds.needsRefresh(multiFaceImageId)
                && !ViewEngine.Images.contains(multiFaceImageId)) {
            return;
        }

        // The state is read through KernelFacade.statusManager, not through this instance.
        ImageStateInfo imageStateInfo = KernelFacade.statusManager.getCurrentStatus().getState();

        if (imageStateInfo == null) {
            return;
        }

        // Without the edit-view activity there is no viewer, so nothing is changed.
        final BaseFragmentActivity activity = (EditViewActivity) Globals.getInstance().getActivity(Globals.ActivityType.EditView);
        if (activity == null) {
            return;
        }
        final ImageViewer imageViewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // The state is only updated inside this block, so with no viewer found neither the viewer
        // nor the state changes.
        if (imageViewer != null) {
            List<FaceData> newFaces = new ArrayList<>();
            newFaces.add(faceData);
            imageViewer.imageInfo.setFaces(newFaces);
            // The single face always becomes index 0.
            imageViewer.imageInfo.setCurrentFaceIndex(0);

            // apply faces to image state info
            imageStateInfo.selectLayer(newFaces, 0);
            imageStateInfo.setAltLayers(newFaces);
            // Only the face params get the align data here; unlike applyFacesToState, the Stylist
            // is not updated.
            imageStateInfo.getFaceParams().setAlignData(newFaces.get(0).getFaceInfo().getAlignData());
        }
    }

    public void detectFaces(final VenusHelper.FaceDetectCallback callback) {
        Long multiFaceImageID = getImageId();
        // Each early exit calls onError when a callback is given; callback may be null throughout.
        if (ViewEngine.ImageIds.needsRefresh(multiFaceImageID)
                && !ViewEngine.Images.contains(multiFaceImageID)) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        // Detection is refused while the current status is locked; the applyFaces methods skip
        // this check.
        if (getCurrentStatus().isLocked()) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        final BaseFragmentActivity activity = (EditViewActivity) Globals.getInstance().getActivity(Globals.ActivityType.EditView);
        if (activity == null) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        int currentFaceIndex = FaceDataUnit.getCurrentFaceIndex();
        final ImageViewer imageViewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // -2: no face selected yet, so the faces still have to be detected
        if (currentFaceIndex != -2) {
            if (imageViewer != null) {
                // A face is already chosen, so the faces FaceDataUnit already holds are reused and
                // no detection runs.
                imageViewer.imageInfo.setFaces(FaceDataUnit.getUiFaces());
                imageViewer.imageInfo.setCurrentFaceIndex(currentFaceIndex);
            }

            if (callback != null) {
                callback.onComplete(FaceDataUnit.getUiFaces());
            }
        }
        else {
            // Document at scale 1.0; from here every exit path releases it, including the
            // missing-state case and both detection callbacks.
            EditDocument editDocument = ViewEngine.getInstance().getDocument(multiFaceImageID, 1.0, null);
            if (editDocument == null) {
                if (callback != null) {
                    callback.onError();
                }
                return;
            }

            final ImageStateInfo imageStateInfo = getCurrentStatus().getState();
            if (imageStateInfo == null) {
                editDocument.release();
                if (callback != null) {
                    callback.onError();
                }
                return;
            }
            // Detection uses the state's orientation; the callback may come later, and the viewer
            // and state captured now are the ones updated then.
            VenusHelper.getInstance().detectFaces(editDocument, imageStateInfo.orientation, new VenusHelper.FaceDetectCallback() {
                @Override
                public void onComplete(List<FaceData> faceNumber) {
                    Log.debug("StatusManager", "detectFaces onComplete start");
                    // Records the detected faces on this manager before the viewer and state are
                    // touched, so getDetectedFaces returns them.
                    StatusManager.this.setDetectedFaces(faceNumber);

                    // An empty result gives index -1, which applyFacesToState passes to
                    // selectLayer while skipping every Stylist update.
                    final Integer newFaceIndex = !faceNumber.isEmpty() ?
                            VenusHelper.getDefaultFaceIndex(faceNumber):
                            -1;

                    if (imageViewer != null) {
                        imageViewer.imageInfo.setFaces(faceNumber);
                        imageViewer.imageInfo.setCurrentFaceIndex(newFaceIndex);
                    }
                    applyFacesToState(imageStateInfo, faceNumber, newFaceIndex);

                    // Released before the caller's callback, so the callback must not use this
                    // document.
                    editDocument.release();
                    Log.debug("StatusManager", "detectFaces onComplete end");

                    if (callback != null) {
                        callback.onComplete(faceNumber);
                    }
                }

                @Override
                public void onError() {
                    editDocument.release();
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
        }
    }

    /**
     * Same flow as detectFaces, but uses the given faces instead of running detection; it also
     * needs an existing state in every case, while detectFaces needs one only to detect.
     */
    public void applyFaces(final VenusHelper.FaceDetectCallback callback, final List<FaceData> newFaceData) {
        // Same guard order as detectFaces minus the lock check, but the state is checked before
        // the activity.
        Long multiFaceImageID = getImageId();
        if (ViewEngine.ImageIds.needsRefresh(multiFaceImageID)
                && !ViewEngine.Images.contains(multiFaceImageID)) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        SessionStatus status = getCurrentStatus();
        final ImageStateInfo imageStateInfo = status.getState();
        if (imageStateInfo == null) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        final BaseFragmentActivity activity = (EditViewActivity) Globals.getInstance().getActivity(Globals.ActivityType.EditView);
        if (activity == null) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        int currentFaceIndex = FaceDataUnit.getCurrentFaceIndex();
        final ImageViewer imageViewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        if (currentFaceIndex != -2) {
            // already selected face, just get uiFaceData
            if (imageViewer != null) {
                imageViewer.imageInfo.setFaces(FaceDataUnit.getUiFaces());
                imageViewer.imageInfo.setCurrentFaceIndex(currentFaceIndex);
            }

            if (callback != null) {
                callback.onComplete(FaceDataUnit.getUiFaces());
            }
        } else {
            // newFaceData must not be null here, since isEmpty is called on it; an empty list
            // gives index -1.
            final Integer newFaceIndex = !newFaceData.isEmpty() ?
                    VenusHelper.getDefaultFaceIndex(newFaceData):
                    -1;

            if (imageViewer != null) {
                imageViewer.imageInfo.setFaces(newFaceData);
                imageViewer.imageInfo.setCurrentFaceIndex(newFaceIndex);
            }

            // apply faces to image state info
            applyFacesToState(imageStateInfo, newFaceData, newFaceIndex);

            if (callback != null) {
                callback.onComplete(newFaceData);
            }
        }

    }

    // same as applyFaces, but leaves the viewer untouched
    public void applyFacesWithoutViewer(final VenusHelper.FaceDetectCallback callback, final List<FaceData> newFaceData) {
        // Needs no activity, so it also works while the edit screen is not open.
        Long multiFaceImageID = getImageId();
        if (ViewEngine.ImageIds.needsRefresh(multiFaceImageID)
                && !ViewEngine.Images.contains(multiFaceImageID)) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        SessionStatus status = getCurrentStatus();
        final ImageStateInfo imageStateInfo = status.getState();
        if (imageStateInfo == null) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }

        int currentFaceIndex = FaceDataUnit.getCurrentFaceIndex();
        // With a face already chosen, the given faces are ignored and the stored UI faces go to
        // the callback instead.
        if (currentFaceIndex != -2) {
            // already selected face, just get uiFaceData
            if (callback != null) {
                callback.onComplete(FaceDataUnit.getUiFaces());
            }
        } else {
            // Same index rule as applyFaces: empty list gives -1, otherwise VenusHelper's default
            // index.
            final Integer newFaceIndex = !newFaceData.isEmpty() ?
                    VenusHelper.getDefaultFaceIndex(newFaceData):
                    -1;

            // apply faces to image state info
            applyFacesToState(imageStateInfo, newFaceData, newFaceIndex);

            if (callback != null) {
                callback.onComplete(newFaceData);
            }
        }

    }

    /**
     * Layer and alternate layers are always set, even for index -1.
     */
    private static void applyFacesToState(final ImageStateInfo imageStateInfo, final List<FaceData> newFaceData, final int newFaceIndex) {
        imageStateInfo.selectLayer(newFaceData, newFaceIndex);
        imageStateInfo.setAltLayers(newFaceData);

        // Shape and tone values are each pushed to the Stylist only when the chosen face carries
        // them. Example: three faces with default index 1 send face 1's shape, tone, align data,
        // rect and points.
        if (newFaceIndex >= 0 &&
                newFaceData.get(newFaceIndex) != null &&
                newFaceData.get(newFaceIndex).getFaceInfo().getShapeInfo() != null) {
            Stylist.getInstance().setShapeValue(newFaceData.get(newFaceIndex).getFaceInfo().getShapeInfo().getValue());
        }
        if (newFaceIndex >= 0 &&
                newFaceData.get(newFaceIndex) != null &&
                newFaceData.get(newFaceIndex).getFaceInfo().getToneInfo() != null) {
            Stylist.getInstance().setToneValue(newFaceData.get(newFaceIndex).getFaceInfo().getToneInfo().getValue());
        }
        if (newFaceIndex >= 0 && newFaceData.get(newFaceIndex) != null) {
            Stylist.getInstance().setAlignData(newFaceData.get(newFaceIndex).getFaceInfo().getAlignData(), false);
            Stylist.getInstance().setFaceGeometry(newFaceData.get(newFaceIndex).getFaceInfo().getRect(), newFaceData.get(newFaceIndex).getFaceInfo().getPoints());
            // The state takes its align data back from the Stylist after the set, so it holds
            // whatever the Stylist keeps.
            imageStateInfo.getFaceParams().setAlignData(Stylist.getInstance().getAlignData());
        }
    }

    /////////////////////////////#region LocalSession///////////////////////////////

    private final SessionManagerLocal localSessions =
            new SessionManagerLocal(SessionManagerLocal.LocalSessionType.FINE_TUNE);

    public SessionStatus getLocalStatus(long imageId) {
        return localSessions.getStatus(imageId);
    }

    public void clearLocalSessions() { localSessions.clear(); }

    public boolean hasLocalSession(long imageId) {
        return localSessions.hasSession(imageId);
    }

    public ImageStateInfo getLocalSessionInfo(long imageId) {
        return localSessions.getSessionInfo(imageId);
    }

    public void saveLocalState(final ImageStateInfo state, EditDocument document, FineTuneToolBar.FineTuneTabType tabType) {
        // Delegates to the local session manager with the given tab type, unlike the global
        // saveState, which always uses NONE.
        localSessions.saveState(state, document, tabType);
    }

    public void saveLocalState(final ImageStateInfo state, EditDocument document, FineTuneToolBar.FineTuneTabType tabType, ActionCallback callback) {
        localSessions.saveState(state, document, tabType, callback);
    }

    @SuppressWarnings("unused")
    interface ImageDataObserver {
        void onImageDataChanged(long imageId, SavedLook data);
    }

    ///////////////////////////MakeUpMode/////////////////////

    public interface MakeupModeObserver {
        /**
         * Called only when setMakeupMode is given notify true.
         */
        void onMakeupModeChange(MakeupMode makeupMode);
    }

    public void addMakeupModeObserver(MakeupModeObserver m) {
        synchronized(this) {
            if(!makeupModeObservers.contains(m))
                makeupModeObservers.add(m);
        }
    }

    public void removeMakeupModeObserver(MakeupModeObserver m) {
        synchronized(this) {
            if(makeupModeObservers.contains(m))
                makeupModeObservers.remove(m);
        }
    }

    /**
     * The mode passed in is the value stored by setMakeupMode at call time, not re-read when the
     * callback runs.
     */
    private void dispatchMakeupMode(final MakeupMode makeupMode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<MakeupModeObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList<>(makeupModeObservers);
                }
                for(MakeupModeObserver i : target) {
                    i.onMakeupModeChange(makeupMode);
                }
            }
        });
    }

    /**
     * @deprecated 請新增對象，不要使用這個版本
     */
    @SuppressWarnings("unused")
    @Deprecated
    interface ToolValueObserver {
        void onToolValueChanged(String name, boolean transferValueToJNI , Float... values);
    }

    /**
     * Notifies the boolean observer list with the motion start flag.
     */
    public void notifyMotionMode(final boolean isMotionStart) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BooleanObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList<>(booleanObservers);
                }
                for(BooleanObserver i : target) {
                    i.onChanged(isMotionStart);
                }
            }
        });
    }

    /**
     * @deprecated 請新增對象，不要使用這個版本
     */
    @Deprecated
    public void dispatchToolValue(final String toolName, final boolean transferValueToJNI, final Float... value) {
        // The varargs array is passed to observers as is, without a copy.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ToolValueObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList<>(toolValueObservers);
                }
                for(ToolValueObserver i:target) {
                    i.onToolValueChanged(toolName,transferValueToJNI, value);
                }
            }
        });
    }

    public interface MakeupRecordObserver {
        void onMakeupRecordChanged(YmkFilm makeup);
    }

    /**
     * Declares no methods, so a registered marker observer is only kept in its list; the same
     * holds for the model, gesture and config observers.
     */
    public interface MarkerObserver {}

    public interface ImageChangeObserver {
        void onImageChanged(long imageId, Object path, UUID sessionId);
    }

    public interface ModelObserver {}

    public interface GestureObserver {}

    public interface ConfigObserver {}

    public interface FaceResultObserver {
        void onFaceResult(FaceResult result, FaceDataUnit.FeaturePointPair outerRingPair, BeautifierTaskInfo taskInfo);
    }

    interface PathObserver {
        void onPathChanged(Object path);
    }

    public interface BufferObserver {
        void onBufferChanged(ImageLoader.BufferName bufferName);
    }

    public interface ToggleObserver {
        void onToggle(boolean isLoading);
    }

    public interface ImageStateObserver {
        void onImageStateChanged(ImageStateChangedEvent event);
    }

    public interface ImageIdObserver {
        void onImageIdChanged(long imageId);
    }

    public interface ViewerObserver {
        void onViewerChanged(PanZoomViewer.ViewState state, int faceIndex);
    }

    public interface NullPathObserver {
        void onNullPath();
    }

    public interface ReadyObserver {
        void onReady();
    }

    interface BooleanObserver {
        void onChanged(boolean isOn);
    }

    public interface RefreshObserver {
        void onRefresh();
    }

    /**
     * Plain fields, set and read without notifying any observer.
     */
    private boolean processing;
    private boolean aborted;
    /**
     * Final list filled by setDetectedFaces and copied out by getDetectedFaces.
     */
    private final List<FaceData> detectedFaces = new ArrayList<>();
    private boolean mirrored;

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public void setDetectedFaces(Collection<FaceData> faces) {
        // Cleared before adding, so a null collection throws from addAll and leaves the list
        // empty.
        detectedFaces.clear();
        detectedFaces.addAll(faces);
    }

    public List<FaceData> getDetectedFaces() {
        // A new list each time, so callers can change it without touching the stored one; the
        // FaceData objects themselves are shared.
        List<FaceData> cpy = new ArrayList<>();
        cpy.addAll(detectedFaces);
        return cpy;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void dispatchMotionChange(final Stylist.MotionName motionName, final boolean isMotionStart) {
        // The NotAnError is only logged to record the caller's stack.
        Log.debug("StatusManager", "dispatchMotionChangObserver", new NotAnError());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<MotionChangeObserver> target;
                synchronized(StatusManager.this) {
                    target = new ArrayList<>(motionChangeObservers);
                }
                for(MotionChangeObserver m : target) {
                    m.onMotionChange(motionName, isMotionStart);
                }
            }
        });
    }

    public interface  MotionChangeObserver {
        void onMotionChange(Stylist.MotionName motionName, boolean isMotionStart);
    }

    public interface WigWarpObserver {
        void onWigWarp(WigWarpState state);
    }

    /**
     * Posts the state to every wig-warp observer on the main thread in call order.
     */
    public void dispatchWigWarp(final WigWarpState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<WigWarpObserver> target;
                synchronized (StatusManager.this) {
                    target = new ArrayList<>(wigWarpObservers);
                }
                for (WigWarpObserver o : target) {
                    o.onWigWarp(state);
                }
            }
        });
    }

    @Deprecated
    public enum WigWarpState {
        START,
        CONTINUE,
        END
    }
}
