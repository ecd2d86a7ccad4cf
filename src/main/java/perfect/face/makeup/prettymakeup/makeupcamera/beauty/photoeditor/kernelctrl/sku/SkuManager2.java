/*
 * Keeps the SKU catalogue (brand products with their shade items) usable per display language: it
 * requests metadata from the server, downloads and parses SKU archives, fills an in-memory cache,
 * and removes SKU rows and files again. A download request runs from requestSkuMetadataByGuids
 * into downloadSkuByMetadata, then into chainSku. chainSku picks one of five paths per SKU:
 * already ready, update, download only, download then parse, or report ready. The parse and update
 * work runs one task at a time on a priority-ordered unzip executor. Local loading walks a shared
 * priority queue of feature types, reads their SKUs from the database and announces each loaded
 * type on a replay subject that boostPriority waits on. Every path checks the block flags and
 * compares the request language with CommonParams' current language, cancelling when they differ.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pf.common.concurrent.NamedThreadFactoryBuilder;
import com.pf.common.concurrent.ThreadUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.lang.StringNormalizer;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao.SkuCacheDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao.SkuMetadataDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDbTransaction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.SkuItemDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.BuildMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

/**
 * Sku unit wrapper class, including sku downloading, inserting metadata, and resource management.
 */
public final class SkuManager2 {
    /**
     * The holder class is initialised on first use, so the single instance is built then; the
     * static helpers below reach instance state through this call.
     */
    public static SkuManager2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** The database the SKU metadata is stored in, for reading. */
    public static SQLiteDatabase getStorage() {
        return AppContextHolder.getReadableDatabase();
    }

    /**
     * These sentinel objects are compared by reference in isNoSku, isPerfectSku, isBuiltinSku and
     * isDefaultSku, so a SkuMetadata built elsewhere with the same guid does not count as the
     * sentinel; isNoSkuId and isPerfectSkuId compare the guid string instead.
     */
    public static final SkuMetadata NO_SKU = new SkuMetadata("NO_SKU_ID");
    public static final SkuMetadata PERFECT_SKU = new SkuMetadata("Perfect");
    /**
     * SKU_SET is matched only through its guid, in isStandardSkuId.
     */
    public static final SkuMetadata SKU_SET = new SkuMetadata("SKU_SET_SKU_ID");
    /** Sentinel sku of edit items made from a preset (not from a downloaded sku); compared by identity. */
    public static final SkuMetadata PRESET = new SkuMetadata("PRESET_SKU_ID");
    /** Sentinel sku of a feature's default item; compared by identity. */
    public static final SkuMetadata DEFAULT = new SkuMetadata("DEFAULT_SKU_ID");

    /** The built-in (Perfect) style; {@link #PERFECT_SKU}. */
    public static final SkuMetadata PERFECT_STYLE_SKU = PERFECT_SKU;
    /** No SKU; {@link #NO_SKU}. */
    public static final SkuMetadata EMPTY_SKU = NO_SKU;
    /** No SKU; {@link #NO_SKU}. */
    public static final SkuMetadata EMPTY_METADATA = NO_SKU;
    /** The default SKU; {@link #DEFAULT}. */
    public static final SkuMetadata DEFAULT_SKU = DEFAULT;

    /** Whether the SKU is one of the app's own (the "Perfect" or the preset one), not a brand's. */
    public static boolean isBuiltinSku(SkuMetadata skuMetadata) {
        // Reference comparison only: a copy of PERFECT_SKU or PRESET read from a database row
        // gives false here.
        return skuMetadata == PERFECT_SKU || skuMetadata == PRESET;
    }

    /** Whether the SKU is the default one, or a SKU the server marks as default. */
    public static boolean isDefaultSku(SkuMetadata skuMetadata) {
        // The null check guards only the metadata's own flag; a null argument is simply not
        // default.
        return skuMetadata == DEFAULT || (skuMetadata != null && skuMetadata.isDefaultSku());
    }

    /** Whether the SKU is the app's own style; {@link #PERFECT_STYLE_SKU}. */
    public static boolean isPerfectStyle(SkuMetadata skuMetadata) {
        return isPerfectSku(skuMetadata);
    }

    /** Whether the SKU is no brand's product: none, the "Perfect" one or a default one. */
    public static boolean isDefaultType(SkuMetadata skuMetadata) {
        // A null argument counts as default type, so callers need no null check before asking.
        return skuMetadata == null || isNoSku(skuMetadata) || isPerfectSku(skuMetadata) || isDefaultSku(skuMetadata);
    }

    /** The SKUs of the display language; {@link #getDefaultSkuUnit()}. */
    public static SkuManager getManager() {
        // Each call wraps the display-language cache in a new SkuManager, so holding the result
        // does not follow later language changes.
        return getDefaultSkuUnit();
    }

    /**
     * Same result as getManager; a new SkuManager over the display-language type cache on each
     * call.
     */
    public static SkuManager getMetadataStore() {
        return getDefaultSkuUnit();
    }

    /** Waits for the local SKUs; {@link #waitForSkuReady}. */
    public static SkuManager2 getReadyNotifier() {
        // Returns the shared instance itself; the waiting is done through waitForSkuReady on it.
        return getInstance();
    }

    /** Completes when the local SKUs of the language are loaded (loading them if needed). */
    public Completable waitForSkuReady(String type, String language) {
        // Once the local load has completed this returns at once. Otherwise it starts the shared
        // load, or joins one already started, because loadLocalSkus keeps a single cached
        // completable.
        return isLocalSkuReady() ? Completable.complete() : initLocalSku(type, language);
    }

    /** Loads the local SKUs of the language; {@link #loadLocalSkus}. */
    public Completable initLocalSku(String type, String language) {
        // The language becomes the one entry that createLocalSkuCompletable loads. The current
        // language is passed as the request language, so the language check in loadLocalSkus
        // passes unless it changes before that check runs.
        return loadLocalSkus(Collections.singleton(language), CommonParams.getCurrentLanguage());
    }

    /** Requests the SKU metadata of the consultation's languages; {@link #requestAllSkuMetadata}. */
    public Single<SkuResult<Map<String, Collection<SkuMetadata>>>> initConsultationSku(
            CategoryListResponse response, Collection<String> languages) {
        // The response is passed on unchanged; requestAllSkuMetadata caches it only after every
        // language's request has answered.
        return requestAllSkuMetadata(response, languages);
    }

    /** Sets the display languages the SKUs are kept for, dropping the cache when they changed. */
    public void setDisplayNames(Set<String> displayNames) {
        // The memory cache is dropped only under the narrow conditions in checkLanguageChanged;
        // most calls change nothing.
        checkLanguageChanged(displayNames);
    }

    /**
     * Same as setDisplayNames.
     */
    public void updateSkuIdSet(Set<String> displayNames) {
        setDisplayNames(displayNames);
    }

    /** Downloads the SKUs; {@link #downloadSkuByGuids(Collection)}. */
    public Observable<SkuResult<String>> downloadSkus(Set<String> guids) {
        // Uses HIGH priority and default options through the one-argument downloadSkuByGuids.
        return downloadSkuByGuids(guids);
    }

    /** Downloads the SKUs of the metadata; {@link #downloadSkuByMetadata(Collection, SkuTaskParams)}. */
    public Observable<SkuResult<String>> downloadSkus(Collection<SkuMetadata> metadatas, SkuTaskParams options) {
        // Not generic: the generic-cancel checks in the chain are skipped for these SKUs.
        return downloadSkuByMetadata(metadatas, options);
    }

    /** Requests the metadata of the SKUs; {@link #requestSkuMetadataByGuids(Collection, SkuTaskParams)}. */
    public Single<SkuResult<Collection<SkuMetadata>>> fetchMetadata(Collection<String> guids, SkuTaskParams options) {
        // Runs on the single SkuManagerThread scheduler, unlike downloadSkuByGuids, which uses the
        // io scheduler.
        return requestSkuMetadataByGuids(guids, options);
    }

    /**
     * Same as download: metadata is requested first, then the SKUs are downloaded on the io
     * scheduler.
     */
    public Observable<SkuResult<String>> fetchSkus(Collection<String> guids, SkuTaskParams options) {
        return downloadSkuByGuids(guids, options);
    }

    /** Downloads the SKUs of the metadata; {@link #downloadSkuByMetadata}. */
    public Observable<SkuResult<String>> downloadSkuMetadata(Collection<SkuMetadata> metadatas,
            SkuTaskParams options, boolean isGeneric) {
        // With isGeneric true, each SKU is checked against the running generic task and dropped
        // once that task is cancelled.
        return downloadSkuByMetadata(metadatas, options, isGeneric);
    }

    /** Stops the generic downloads; {@link #cancelGenericAndClearDfp()}. */
    public void cancelAllDownloads() {
        // The cancel is fire-and-forget, while the DFP data of the display-language cache is
        // cleared at once, before the cancel has finished.
        cancelGenericAndClearDfp();
    }

    /**
     * Reloads the local SKUs of the languages: the generic downloads stop, the local load state
     * resets (as {@link #clearAll2()} does) and the SKUs load again for the current language. The
     * country is part of the server's requests, which read it themselves.
     */
    public Completable updateSkus(final Collection<String> languages, final String countryCode) {
        // resetSkuCacheAsync first waits for a running generic flow to end and only then cancels,
        // so the load state below resets after the generic work has stopped.
        return resetSkuCacheAsync()
                .andThen(Completable.fromAction(() -> {
                    localInitState.set(new LocalLoadState());
                    // A fresh LocalLoadState and a null completable make the deferred
                    // loadLocalSkus build a new load instead of returning at once from the old
                    // finished state. The defer reads the current language only at subscription,
                    // after this reset.
                    localInitCompletable.set(null);
                }))
                .andThen(Completable.defer(() -> loadLocalSkus(languages, CommonParams.getCurrentLanguage())));
    }

    /** Deletes the SKUs and their caches; {@link #clearAll2()}. */
    public void clearAll() {
        // clearAll2 checks that it runs on a background thread, so this wrapper has the same
        // precondition.
        clearAll2();
    }

    /** The SKUs of the type with one of the sub types. */
    public List<SkuMetadata> findSkus(String type, ItemSubType... subTypes) {
        // A SKU matches when its type equals the type and it has any of the sub types; with no sub
        // types given, matchesAnySubType accepts every SKU of the type.
        return getDefaultSkuUnit().getSkusOfTypes(type, subTypes);
    }

    public List<SkuMetadata> filterSkus(SkuFilterSetting filterSetting) {
        // Works on the display-language cache only.
        return getDefaultSkuUnit().getSkusWithFilter(filterSetting);
    }

    /** The vendors of the SKUs the filter keeps, each once. */
    public List<SkuInfo3> filterVendors(SkuFilterSetting filterSetting) {
        // Uniqueness comes from SkuManager.getSkuVendorsUnique; this only picks the
        // display-language cache.
        return getDefaultSkuUnit().getSkuVendorsUnique(filterSetting);
    }

    /** The SKU of the type that lists the item. */
    public SkuMetadata querySkuMetadata(String type, String itemGuid, List<String> deletedIncludedSkuIds) {
        // SKU ids in deletedIncludedSkuIds are searched even when marked deleted; others are
        // searched only when not deleted.
        return getDefaultSkuUnit().findSku(type, itemGuid, deletedIncludedSkuIds);
    }

    /** One of the SKU's items, or null. */
    public SkuMetadata.ItemInfo getAssetRef(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        // Reads the display-language cache only, not the database.
        return getDefaultSkuUnit().getSkuItem(skuGuid, itemGuid, includeDeletedSkus);
    }

    /**
     * Same as getAssetRef.
     */
    public SkuMetadata.ItemInfo getSkuAssetRef(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        return getAssetRef(skuGuid, itemGuid, includeDeletedSkus);
    }

    /** The downloaded image of one of the SKU's items, "" when there is none. */
    public String getPaletteImagePath(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        // Both ids are needed: the path comes from the item entry of that SKU.
        return getDefaultSkuUnit().getPaletteImagePath(skuGuid, itemGuid, includeDeletedSkus);
    }

    public String getItemIcon(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        // Same as getPaletteImagePath.
        return getPaletteImagePath(skuGuid, itemGuid, includeDeletedSkus);
    }

    public String getItemPaletteIcon(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        // Same as getPaletteImagePath.
        return getPaletteImagePath(skuGuid, itemGuid, includeDeletedSkus);
    }

    /** The SKU's downloaded main image, "" when there is none. */
    public String getProductImagePath(String skuGuid, boolean includeDeletedSkus) {
        // The empty string, rather than null, signals that nothing is downloaded.
        return getDefaultSkuUnit().getImagePath(skuGuid, includeDeletedSkus);
    }

    public String getProductIcon(String skuGuid, boolean includeDeletedSkus) {
        // Reads the thumbnail path, unlike getProductIcon's neighbour getProductImagePath, which
        // reads the main image.
        return getDefaultSkuUnit().getThumbPath(skuGuid, includeDeletedSkus);
    }

    /**
     * The name of an item: {@code skuOrType} is the guid of the SKU that has the item, or the type
     * of the SKUs to look for one listing it. "" when none has it.
     */
    public String getItemName(String skuOrType, String itemGuid, boolean includeDeletedSkus) {
        // findItem may return null; it becomes "", so callers never get null. An item with a null
        // name still yields null.
        SkuMetadata.ItemInfo item = findItem(skuOrType, itemGuid, includeDeletedSkus);
        return item == null ? "" : item.getName();
    }

    /**
     * Two tries. First skuOrType is used as a SKU guid. If no SKU has that guid, or that SKU lacks
     * the item, skuOrType is used as a type and a SKU of that type listing the item is searched
     * for. Example: getItemName("LIPSTICK", "i1", false) finds no SKU with guid "LIPSTICK", so
     * findSku("LIPSTICK", "i1", []) finds SKU s1, and i1's entry in s1 is returned.
     */
    private SkuMetadata.ItemInfo findItem(String skuOrType, String itemGuid, boolean includeDeletedSkus) {
        SkuManager unit = getDefaultSkuUnit();
        if (unit.getSku(skuOrType, includeDeletedSkus) != null) {
            SkuMetadata.ItemInfo item = getAssetRef(skuOrType, itemGuid, includeDeletedSkus);
            if (item != null) {
                return item;
            }
        }
        // No deleted SKU ids are allowed in this type lookup, whatever includeDeletedSkus says;
        // that flag applies only to the item lookup that follows.
        SkuMetadata sku = unit.findSku(skuOrType, itemGuid, Collections.<String>emptyList());
        // A match on PERFECT_SKU gives null instead of an item lookup by its guid.
        return sku == null || isPerfectSku(sku) ? null : getAssetRef(sku.getGuid(), itemGuid, includeDeletedSkus);
    }

    /** The name of the SKU's item as the current language shows it; {@link #getItemName}. */
    public String getLocalizedItemName(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        // Names come from the display-language cache, which is the language they are already in;
        // no translation step is done here.
        return getItemName(skuGuid, itemGuid, includeDeletedSkus);
    }

    /** The long name of the SKU's palette item; {@link #getProductShadeLongName}. */
    public String getPaletteDisplayName(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        // The result is the SKU's long name (or name) followed by the item's name; see
        // getProductShadeLongName.
        return getProductShadeLongName(skuGuid, itemGuid, includeDeletedSkus);
    }

    /** The SKU's downloaded main image; {@link #getProductImagePath}. */
    public String getImagePath(String skuGuid, boolean includeDeletedSkus) {
        // Same as getProductImagePath.
        return getProductImagePath(skuGuid, includeDeletedSkus);
    }

    public List<SkuMetadata> querySkus(SkuFilterSetting filterSetting) {
        // Same as filterSkus.
        return filterSkus(filterSetting);
    }

    /** The SKU of the type that lists the item; {@link #querySkuMetadata}. */
    public SkuMetadata findSkuMetadata(String type, String itemGuid, List<String> deletedIncludedSkuIds) {
        // Same as querySkuMetadata.
        return querySkuMetadata(type, itemGuid, deletedIncludedSkuIds);
    }

    public SkuMetadata getSkuMetadata(String type, String itemGuid, List<String> deletedIncludedSkuIds) {
        // Same as querySkuMetadata.
        return querySkuMetadata(type, itemGuid, deletedIncludedSkuIds);
    }

    /** The manager that answers the SKU data queries. */
    public static SkuManager2 getDataHandler() {
        // Same instance as getInstance.
        return getInstance();
    }

    public static boolean isPerfectSku(String guid) {
        // String comparison, unlike isPerfectSku(SkuMetadata), which needs the PERFECT_SKU object.
        return isPerfectSkuId(guid);
    }

    /**
     * The brand's name followed by the long name of the item of a SKU of the type; "" when no SKU
     * of the type lists the item or the SKU names no brand.
     */
    public String getFullName(String type, String itemGuid, boolean includeDeletedSkus) {
        // The type lookup allows no deleted SKUs; includeDeletedSkus only affects the name lookup
        // below.
        SkuMetadata sku = getDefaultSkuUnit().findSku(type, itemGuid, Collections.<String>emptyList());
        if (sku == null || TextUtils.isEmpty(sku.getBrandName())) {
            return "";
        }
        // Example: brand "B", long name "Matte", shade "Red" gives "B Matte Red".
        return sku.getBrandName() + " " + getProductShadeLongName(sku.getGuid(), itemGuid, includeDeletedSkus);
    }

    /** The long name of the item of a SKU of the type; {@link #getProductShadeLongName}. */
    public String getDisplayName(String type, String itemGuid, boolean includeDeletedSkus) {
        SkuMetadata sku = getDefaultSkuUnit().findSku(type, itemGuid, Collections.<String>emptyList());
        // Unlike getFullName, no brand is prefixed, and a SKU without a brand still gets a name.
        return sku == null ? "" : getProductShadeLongName(sku.getGuid(), itemGuid, includeDeletedSkus);
    }

    /** The SKU's preview url, "" when it has none. */
    public String getPreviewUri(String skuGuid, String featureType, boolean includeDeletedSkus) {
        // A null url becomes "", so callers get a non-null string; featureType is not part of the
        // lookup.
        String url = getDefaultSkuUnit().getPreviewUrl(skuGuid, includeDeletedSkus);
        return url == null ? "" : url;
    }

    /** The SKU's image url, for a SKU without a preview. */
    public String getFallbackPreviewUri(String skuGuid, String featureType, boolean includeDeletedSkus) {
        // Also normalised to "" when the SKU has no image url or is unknown.
        String url = getDefaultSkuUnit().getImageUrl(skuGuid, includeDeletedSkus);
        return url == null ? "" : url;
    }
    /**
     * One thread, so work observed or subscribed on this scheduler runs strictly one item at a
     * time in submission order; it is the default request scheduler and the observe scheduler of
     * requestAllSkuMetadata.
     */
    static final Scheduler scheduler = Schedulers
            .from(Executors.newSingleThreadExecutor(new NamedThreadFactoryBuilder().name("SkuManagerThread").priority(Thread.MAX_PRIORITY).build()));
    /**
     * Guards the drain-and-refill of taskQueue and the check-and-remove on priorityBoostedIds
     * together. Without it a task could be queued while the queue is drained, and its boost would
     * be lost.
     */
    private static final Object DRAIN_LOCK = new Object();
    /**
     * With no comparator, a PriorityBlockingQueue orders by the elements' natural order, so each
     * task offered must be Comparable. Here that is SkuDownloadTask, whose order carries the
     * priority.
     */
    private static final BlockingQueue<Runnable> taskQueue = new PriorityBlockingQueue<>();
    /**
     * One core and one maximum thread with the unbounded priority queue, so archives are parsed
     * and inserted one at a time. Waiting tasks are taken in priority order, not in submission
     * order.
     */
    private static final Executor unzipExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, taskQueue, new NamedThreadFactoryBuilder()
            .name("SkuManagerUnzipThread").priority(Thread.MAX_PRIORITY).build());

    /**
     * Used when the download toast is off, so downloadSkuByMetadata can call the listener without
     * a null check.
     */
    private static final SkuDownloadListener NO_OP_LISTENER = new SkuDownloadListener() {
        @Override
        void onSkusQueued(Collection<SkuMetadata> skus) {
            // no-op
        }

        @Override
        void onSkuReady(String skuGuid) {
            // no-op
        }
    };

    /**
     * Static so DownloadProgressListener can ask whether an activity is resumed. It only learns of
     * events once registered with the Application through getActivityLifecycleCallbacks.
     */
    static final ActivityResumeTracker lifecycleCallbacks = new ActivityResumeTracker();
    private LanguageSetting languageSetting;

    /**
     * Pairs the shared pendingTasks queue with one database read of the language's metadata map,
     * so every type polled during that language's load is checked against the same map.
     */
    private static final class LocalSkuSource {
        private final Queue<PrioritizedSkuTask> queue;
        /**
         * Keyed by SKU guid; filled by SkuMetadataDao.getSkuMetadataMap for one language.
         */
        private final Map<String, SkuMetadata> metadataMap;

        private LocalSkuSource(Queue<PrioritizedSkuTask> queue, Map<String, SkuMetadata> metadataMap) {
            this.queue = queue;
            this.metadataMap = metadataMap;
        }
    }

    /**
     * Emitted on localLoadSubject after one feature type has loaded for one language;
     * awaitLocalSku compares its type with the guid argument it was given.
     */
    private static final class LocaleSkuKey {
        private final String type;
        private final String language;

        private LocaleSkuKey(String type, String language) {
            this.type = type;
            this.language = language;
        }
    }

    /**
     * A queued feature type for local loading. Equality and hash use only the key, so remove(new
     * PrioritizedSkuTask(key, NORMAL)) finds a queued entry with that key at any priority; queue
     * order comes from PrioritizedTask's priority.
     */
    private static final class PrioritizedSkuTask extends PrioritizedTask {
        private final String key;

        private PrioritizedSkuTask(String guid, NetworkTaskManager.TaskPriority priority) {
            super(priority);

            this.key = guid;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PrioritizedSkuTask)) {
                return false;
            }

            // Priority is left out of equality on purpose, so a probe with another priority still
            // matches.
            if (this.key.equals(((PrioritizedSkuTask) o).key)) {
                return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // The hash depends only on key, matching equals.
            return StringNormalizer.hash(key);
        }
    }

    /**
     * One object per load attempt. The completable marks the state it was built with, so after a
     * reset installs a new state, a late completion of the old load cannot mark the new one
     * loaded.
     */
    private static final class LocalLoadState {
        /**
         * volatile so a load finished on an io thread is seen by isLocalSkuReady and loadLocalSkus
         * on other threads.
         */
        private volatile boolean loaded;
    }

    /**
     * Provides thread safety for initialization. This instance is lazy loaded and therefore
     * thread safe by definition.
     */
    private static class InstanceHolder {
        private static final SkuManager2 INSTANCE = new SkuManager2();
    }

    /**
     * Guids added through addExtraSkuId; sent as extra guids with the generic-type fetch when
     * options.filterGenericSkus is set.
     */
    final List<String> extraSkuIds = new ArrayList<>();

    /**
     * Guards languageSetting, including the lazy fallback to LanguageSetting.DEFAULT that several
     * methods apply.
     */
    private final Object languageLock = new Object();
    /**
     * Makes chainSku's read of downloaders and pending chains, and its registration of new ones,
     * one step. Two requests for the same SKU then share one chain instead of starting two
     * downloads.
     */
    private final Object downloadLock = new Object();

    /**
     * Holds the one running generic task. initGenericSku's compareAndSet(null, ...) lets only one
     * start, and the task's doFinally clears it.
     */
    private AtomicReference<GenericSkuTask> genericDownload = new AtomicReference<>();
    /**
     * Set by the first download batch with compareAndSet and cleared when that batch's stream
     * ends; a batch started meanwhile reports to the listener already set.
     */
    private final AtomicReference<SkuDownloadListener> currentListener = new AtomicReference<>();
    /**
     * Guids boosted while their unzip task was not queued yet; processSku removes a guid when it
     * queues that task, and queues it HIGH.
     */
    final Set<String> priorityBoostedIds = new CopyOnWriteArraySet<>();

    /**
     * Replaced by setSkuResponse; hasEmptyItemsFor and containsItem read its hidden-SKU list.
     */
    private StoreSettingResponse skuResponse = new StoreSettingResponse();

    /**
     * skuUris, ecLinkMap, productPreviewMap and linkKey are read and written only in synchronized
     * methods of this instance.
     */
    private final Map<String, URI> skuUris = new HashMap<>();
    /**
     * Outer key is the link id (the store key that getEcLink selects with linkKey); inner key is a
     * SKU guid; the list holds that SKU's links in arrival order.
     */
    private final Map<String, Map<String, List<GetReplacedECLinkResponse.ECLinkItem>>> ecLinkMap = new HashMap<>();
    /**
     * Maps a SKU's external id to the preview id, filled by updateProductPreviews and
     * addPreviewSkuIds.
     */
    private final Map<String, Long> productPreviewMap = new HashMap<>();

    /**
     * Feature types waiting to be loaded from the database, highest priority first; shared across
     * languages and reordered by the boost methods.
     */
    private final Queue<PrioritizedSkuTask> pendingTasks = new PriorityBlockingQueue<>();

    /**
     * Swapped for a new object on every reset, so loads built before the reset mark the old
     * object.
     */
    private final AtomicReference<LocalLoadState> localInitState = new AtomicReference<>(
            new LocalLoadState());
    /**
     * The single cached load; null means no load was built since the last reset.
     */
    private final AtomicReference<Completable> localInitCompletable = new AtomicReference<>();
    /**
     * A ReplaySubject, so a waiter that subscribes after a type has loaded still sees its key.
     * toSerialized because keys arrive from the load streams of several threads. clearAll2
     * completes it and installs a new one.
     */
    private final AtomicReference<Subject<LocaleSkuKey>> localLoadSubject = new AtomicReference<>(
            ReplaySubject.<LocaleSkuKey>create().toSerialized());
    /**
     * Checked only when a generic flow starts; a flow already running goes on.
     */
    AtomicBoolean genericDownloadBlocked = new AtomicBoolean(false);
    /**
     * Checked at the start of each download and load path and per item during local loading.
     */
    private final AtomicBoolean skuDownloadBlocked = new AtomicBoolean(false);
    /**
     * Completes when the running generic flow ends; cancelGenericDownload waits on it before
     * cancelling.
     */
    private final AtomicReference<Completable> genericCompletable = new AtomicReference<>();

    /**
     * A ConcurrentHashMap, so the key-list methods need no lock; the lists themselves are stored
     * as given.
     */
    private final Map<String, List<String>> skuGuidsByKey = new ConcurrentHashMap<>();

    /**
     * All per-language type caches; getTypeCache and getOrLoadTypeCache hand them out.
     */
    private final SkuMemoryCache cache = new SkuMemoryCache(this);

    private SkuManager2() {
    }


    /**
     * Returns the toString of every FeatureType except UNDEFINED, in enum order;
     * createLoadLocalSkuObservable queues each one as a type to load.
     */
    public static List<String> getDefaultLanguages() {
        List<String> list = new ArrayList<>();
        for (SkuBeautyMode.FeatureType featureType : SkuBeautyMode.FeatureType.values()) {
            if (featureType != SkuBeautyMode.FeatureType.UNDEFINED) {
                list.add(featureType.toString());
            }
        }
        return list;
    }

    public void setLanguageSetting(LanguageSetting language) {
        // The first set wins; later calls are only logged. The lazy fallback in other methods also
        // counts as a set, so a call after any of them only logs. checkNotNull rejects null.
        synchronized (languageLock) {
            if (languageSetting == null) {
                languageSetting = StringNormalizer.checkNotNull(language);
            } else {
                ConsultationModeUnit
                        .log("SkuManager", "Should not set languageSetting twice", new NotAnError());
            }
        }
    }

    /**
     * All four conditions must hold for the memory cache to be cleared. Example: with a
     * non-default setting and {"en"}, where SkuCache has all SKUs for "en", the cache is cleared;
     * with two names, an empty collection or the default setting, nothing happens.
     */
    public void checkLanguageChanged(Collection<String> skuGuids) {
        synchronized (languageLock) {
            if (languageSetting == null) {
                ConsultationModeUnit.log("SkuManager",
                        "language is empty, set to default setting before query or download");
                languageSetting = LanguageSetting.DEFAULT;
            }

            if (!languageSetting.isDefault()
                    && !CollectionUtils.isEmpty(skuGuids)
                    && (skuGuids.size() == 1)
                    && SkuCache.hasAllSkus(skuGuids)) {
                resetMemoryCache();
            }
        }
    }

    /** Whether the SKUs are read in the default language (no other language was set). */
    public boolean usesDefaultLanguage() {
        return isDefaultLanguage();
    }

    private boolean isDefaultLanguage() {
        // Reading also fixes the setting: before any setLanguageSetting call it becomes DEFAULT
        // for good.
        synchronized (languageLock) {
            if (languageSetting == null) {
                ConsultationModeUnit.log("SkuManager",
                        "language is empty, set to default setting before query or download");
                languageSetting = LanguageSetting.DEFAULT;
            }
            return languageSetting.isDefault();
        }
    }

    public void addExtraSkuId(String guid) {
        // Not synchronized; the list is read when a generic-filtered metadata request is built.
        extraSkuIds.add(guid);
    }

    public Single<SkuResult<Map<String, Collection<SkuMetadata>>>> requestAllSkuMetadata(
            final CategoryListResponse response,
            final Collection<String> languages) {
        // Languages here are checked like display names, so this may clear the memory cache before
        // the requests start.
        checkLanguageChanged(languages);
        Collection<Single<SkuResult<SkuMetadataRequest.Response>>> requests = Lists.newArrayList();
        for (String language : languages) {
            // The non-default flag comes from languageSetting, not from the languages asked for;
            // each result is observed on the SkuManagerThread scheduler.
            requests.add(SkuMetadataRequest.requestAll(response, language,
                    !isDefaultLanguage(), CommonParams.getCurrentLanguage()).observeOn(scheduler));
        }
        // Single.merge collects results in completion order, not language order. Any request that
        // signals an error, instead of returning a failed SkuResult, fails the whole Single.
        return Single.merge(requests).toList()
                .map(results -> {
                    // These run before the failure check below, so the response and languages are
                    // cached even when a language failed.
                    SkuFetcher.cacheResponse(response);
                    SkuCache.putLanguages(new SkuLanguages(languages));
                    return results;
                })
                .map(results -> {
                    Map<String, Collection<SkuMetadata>> metadataByLanguage = new HashMap<>();
                    for (SkuResult<SkuMetadataRequest.Response> result : results) {
                        if (result.isSuccess()) {
                            metadataByLanguage.put(result.getResult().language, result.getResult().metadatas);
                            continue;
                        }
                        // The first failure in completion order replaces the whole map; results
                        // already gathered for other languages are dropped.
                        return new SkuResult<Map<String, Collection<SkuMetadata>>>(result.getError());
                    }
                    return new SkuResult<Map<String, Collection<SkuMetadata>>>(metadataByLanguage);
                });
    }

    public static Single<Collection<String>> fetchSkuGuidsByType(String type) {
        // The category list is fetched first at HIGH priority; fetchAllSkus then asks SkuFetcher
        // for the guids of this one type in the display language.
        return fetchAllSkus(new SkuMetadataRequest.Params.Builder()
                .types(Collections.singleton(type))
                .priority(NetworkTaskManager.TaskPriority.HIGH)
                .language(DisplayNameResolver.resolveDisplayName())
                .build());
    }

    public Single<SkuResult<Collection<SkuMetadata>>> requestSkuMetadataByGuids(Collection<String> guids,
            SkuTaskParams options) {
        // The public entry uses the single SkuManagerThread scheduler; downloadSkuByGuids passes
        // the io scheduler instead.
        return requestSkuMetadataByGuids(guids, options, scheduler);
    }

    private Single<SkuResult<Collection<SkuMetadata>>> requestSkuMetadataByGuids(final Collection<String> guids,
            final SkuTaskParams options, final Scheduler requestScheduler) {
        // A null collection becomes a failed SkuResult delivered as success, while an all-invalid
        // collection below becomes an error signal.
        if (guids == null) {
            NullPointerException npe = new NullPointerException();
            Log.e("SkuManager", "requestSkuMetadataByGuids error", npe);
            ConsultationModeUnit.log("SkuManager", "requestSkuMetadataByGuids error", npe);
            return Single.just(new SkuResult<Collection<SkuMetadata>>(npe));
        }
        // Only the display name is checked for a language change, not each guid.
        checkLanguageChanged(Collections.singleton(options.displayName));
        // Collections2.filter returns a live filtered view of guids, recomputed on each use.
        Collection<String> validGuids = Collections2.filter(guids, guid -> isValidGuid(guid));
        // Null or empty guids are logged with the full list and dropped; the request goes on with
        // the rest.
        if (validGuids.size() != guids.size()) {
            Log.e("SkuManager", "guids validate failed!",
                    new Throwable(Joiner.on(",").useForNull("null").join(guids)));
            ConsultationModeUnit.log("SkuManager", "guids validate failed!",
                    new Throwable(Joiner.on(",").useForNull("null").join(guids)));
        }
        // Only when every guid is invalid does the request fail, with IllegalArgumentException as
        // an error signal.
        if (CollectionUtils.isEmpty(validGuids)) {
            return Single.error(new IllegalArgumentException("empty guid collection"));
        }
        Collection<Single<SkuResult<Collection<SkuMetadata>>>> requests = Lists.newArrayList();
        // The builder is shared by both branches; requestGuids starts empty and only the
        // filterGenericSkus branch fills it.
        final SkuMetadataRequest.Params.Builder builder = new SkuMetadataRequest.Params.Builder()
                .guids(validGuids).requestGuids(Collections.emptySet()).tempApply(options.preview)
                .priority(options.priority).tag(options.tag).scope(options.scope).source(options.source)
                .mode(options.type).language(options.displayName).requestLanguage(options.requestLanguage)
                .origin(options.origin);
        // Two steps: the guids of every generic SKU type (plus extraSkuIds) are fetched first,
        // then only the asked guids outside that set are requested. Example: guids {a, b, c} with
        // generic guids {b} gives requestGuids {a, c}, while guids() keeps the valid set.
        if (options.filterGenericSkus) {
            requests.add(fetchAllSkus(new SkuMetadataRequest.Params.Builder()
                    .types(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getGenericSkuTypes())
                    .extraGuids(extraSkuIds).priority(options.priority).language(options.displayName)
                    .requestLanguage(options.requestLanguage).origin(options.origin).build())
                    .flatMap((io.reactivex.functions.Function<Collection<String>, SingleSource<SkuResult<Collection<SkuMetadata>>>>) genericGuids -> {
                        // request only the guids that are not part of the generic sku list
                        Collection<String> remainingGuids = Collections2.filter(guids,
                                guid -> !genericGuids.contains(guid));
                        // The remaining guids are filtered from the original collection, not from
                        // validGuids.
                        return new SkuMetadataRequest(builder.requestGuids(remainingGuids).build())
                                .request(requestScheduler).map(result -> {
                            if (!result.isSuccess()) {
                                return new SkuResult<Collection<SkuMetadata>>(result.getError());
                            }
                            return new SkuResult<Collection<SkuMetadata>>(result.getResult().metadatas);
                        });
                    }));
        } else {
            requests.add(new SkuMetadataRequest(builder.build())
                    .request(requestScheduler).map(result -> {
                if (!result.isSuccess()) {
                    return new SkuResult<Collection<SkuMetadata>>(result.getError());
                }
                return new SkuResult<Collection<SkuMetadata>>(result.getResult().metadatas);
            }));
        }
        // Exactly one request is ever added, so concat, toList and get(0) just unwrap that single
        // result.
        return Single.concat(requests).toList().map(results -> results.get(0));
    }

    private static boolean isValidGuid(String guid) {
        return !TextUtils.isEmpty(guid);
    }

    Observable<SkuResult<String>> initGenericSku(final CategoryListResponse response,
            final SkuTaskParams options) {
        // A null response gives one failed result, so subscribers get onNext rather than onError.
        if (response == null) {
            NullPointerException npe = new NullPointerException();
            Log.e("SkuManager", "initGenericSku error", npe);
            ConsultationModeUnit.log("SkuManager", "initGenericSku error", npe);
            return Observable.just(new SkuResult<String>(npe));
        }
        // All three gates must pass: generic downloads allowed, downloads allowed, and the request
        // language current; otherwise a single CancellationException result is emitted.
        if (!genericDownloadBlocked.get() && !isSkuDownloadBlocked() && !isNotCurrentLanguage(options.requestLanguage)) {
            checkLanguageChanged(Collections.singleton(options.displayName));
            Log.d("SkuManager", "start download generic sku flow");
            // Read before the compare-and-set, so when the set fails this is the task that won. It
            // can be null if the read came before that task was set or after it cleared itself;
            // then the call starts over.
            GenericSkuTask currentTask = genericDownload.get();
            // The winner creates the completion subject and loads local SKUs first. Only then does
            // it subscribe to the task's observable, whose doFinally completes the subject and
            // clears both references so a later call can start a new task.
            if (genericDownload.compareAndSet(null,
                    new GenericSkuTask(this, response, options, !isDefaultLanguage()))) {
                final CompletableSubject subject = CompletableSubject.create();
                // compareAndSet keeps an existing completable if one is still set.
                genericCompletable.compareAndSet(null, subject);
                return loadLocalSkus(Collections.singleton(options.displayName), options.requestLanguage)
                        .andThen(genericDownload.get().observable.doFinally(() -> {
                            subject.onComplete();
                            genericDownload.set(null);
                            genericCompletable.set(null);
                        }));
            }
            // The recursion ends once a compareAndSet succeeds or a running task is seen.
            return currentTask != null ? currentTask.observable : initGenericSku(response, options);
        }
        Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
        return Observable.just(new SkuResult<String>(new CancellationException()));
    }

    /** Downloads the SKUs of the guids with the options; {@link #downloadSkuByGuids(Collection, SkuTaskParams)}. */
    public Observable<SkuResult<String>> download(Collection<String> guids, SkuTaskParams options) {
        // Same as downloadSkuByGuids(guids, options).
        return downloadSkuByGuids(guids, options);
    }

    public Observable<SkuResult<String>> downloadSkuByGuids(String... guids) {
        // HIGH priority is the default for the varargs and collection forms.
        return downloadSkuByGuids(Lists.newArrayList(guids),
                new SkuTaskParams.SkuTaskParamsBuilder().priority(NetworkTaskManager.TaskPriority.HIGH).build());
    }

    public Observable<SkuResult<String>> downloadSkuByGuids(SkuTaskParams options, String... guids) {
        // The options are used unchanged; only the guids are collected into a list.
        return downloadSkuByGuids(Lists.newArrayList(guids), options);
    }

    public Observable<SkuResult<String>> downloadSkuByGuids(Collection<String> guids) {
        // HIGH priority with other options at their defaults.
        return downloadSkuByGuids(guids,
                new SkuTaskParams.SkuTaskParamsBuilder().priority(NetworkTaskManager.TaskPriority.HIGH).build());
    }

    public Observable<SkuResult<String>> downloadSkuByGuids(final Collection<String> guids,
            final SkuTaskParams options) {
        // Null is reported as a failed result, like the other entry points.
        if (guids == null) {
            NullPointerException npe = new NullPointerException();
            Log.e("SkuManager", "downloadSkuByGuids error", npe);
            ConsultationModeUnit.log("SkuManager", "downloadSkuByGuids error", npe);
            return Observable.just(new SkuResult<String>(npe));
        }
        // Downloads blocked or a stale request language cancel the whole request with one
        // CancellationException result.
        if (!isSkuDownloadBlocked() && !isNotCurrentLanguage(options.requestLanguage)) {
            Log.d("SkuManager", "begin query deeplink sku " + guids);
            // The io scheduler is used for both the metadata request and the downloads, instead of
            // the SkuManagerThread scheduler of the public downloadSkuByMetadata.
            final Scheduler requestScheduler = Schedulers.io();
            return requestSkuMetadataByGuids(guids, options, requestScheduler).toObservable()
                    .compose((io.reactivex.ObservableTransformer<SkuResult<Collection<SkuMetadata>>, SkuResult<String>>) upstream -> upstream
                            .flatMap(result -> {
                                // A failed metadata request passes through as one failed result,
                                // and no download starts.
                                if (!result.isSuccess()) {
                                    return Observable.just(new SkuResult<String>(result.getError()));
                                }
                                Log.d("SkuManager", "begin download deeplink sku " + guids);
                                // Deep-link downloads are never generic, so cancelling the generic
                                // task does not stop them.
                                return downloadSkuByMetadata(result.getResult(), options, false, requestScheduler);
                            }));
        }
        Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
        return Observable.just(new SkuResult<String>(new CancellationException()));
    }

    private Observable<SkuMetadata> emitMetadata(final Collection<SkuMetadata> metadatas,
            final SkuBeautyMode.FeatureType priorType, final boolean isGeneric, final String language) {
        // updateTypeOrder runs when the stream is subscribed, then each metadata is emitted. With
        // a prior type the stream is sorted. The comparator gives -1 when only the first item has
        // the prior type, so with LIPSTICK, [BLUSH x, LIPSTICK y] becomes [y, x]. Ties give 0, and
        // the stable sort keeps them in input order. sorted waits for every item before emitting.
        Observable<SkuMetadata> observable = Observable.fromCallable(() -> {
            cache.getTypeCache(language).updateTypeOrder(metadatas, isGeneric);
            return metadatas;
        }).flatMap(ignored -> Observable.fromIterable(metadatas));
        // metadata of the prior type goes first
        return priorType != null
                ? observable.sorted((Comparator<SkuMetadata>) (first, second) ->
                        (priorType.toString().equalsIgnoreCase(second.getType()) ? 1 : 0)
                                - (priorType.toString().equalsIgnoreCase(first.getType()) ? 1 : 0))
                : observable;
    }

    private io.reactivex.functions.Function<SkuMetadata, SkuResult<SkuMetadata>> createMetadataValidator(
            final boolean isGeneric, final boolean isTempApply) {
        // Stale or cancelled SKUs become failed results instead of errors, so one bad SKU does not
        // end the stream of the others.
        return metadata -> {
            // isTempApply true skips the date check; downloadSkuByMetadata passes preview or
            // ignoreStatus for it.
            if (isOutOfDate(metadata, isTempApply)) {
                ConsultationModeUnit.log("SkuManager", "sku " + metadata.getGuid() + " out od date");
                return new SkuResult<SkuMetadata>(new YMKNetworkAPI.TemplateOutOfDateException());
            }
            // Only generic streams check the generic task; a task that is absent or not cancelled
            // lets the SKU through.
            if (isGeneric) {
                GenericSkuTask task = genericDownload.get();
                if (task != null && task.isCancelled()) {
                    ConsultationModeUnit.log("SkuManager", "sku  download canceled");
                    return new SkuResult<SkuMetadata>(new CancellationException());
                }
            }
            return new SkuResult<SkuMetadata>(metadata);
        };
    }

    public Observable<SkuResult<String>> downloadSkuByMetadata(Collection<SkuMetadata> metadatas,
            SkuTaskParams options) {
        // Not generic, on the SkuManagerThread scheduler.
        return downloadSkuByMetadata(metadatas, options, false);
    }

    public Observable<SkuResult<String>> downloadSkuByMetadata(Collection<SkuMetadata> metadatas,
            SkuTaskParams options, boolean isGeneric) {
        // The public entries always use the SkuManagerThread scheduler; only downloadSkuByGuids
        // passes the io one.
        return downloadSkuByMetadata(metadatas, options, isGeneric, scheduler);
    }

    private Observable<SkuResult<String>> downloadSkuByMetadata(final Collection<SkuMetadata> metadatas,
            final SkuTaskParams options, final boolean isGeneric, final Scheduler requestScheduler) {
        Log.d("SkuManager", "begin download sku by metadata");
        // Null metadata gives one failed result, as in the other entry points.
        if (metadatas == null) {
            NullPointerException npe = new NullPointerException();
            Log.e("SkuManager", "downloadSkuByMetadata error", npe);
            ConsultationModeUnit.log("SkuManager", "downloadSkuByMetadata error", npe);
            return Observable.just(new SkuResult<String>(npe));
        }
        // Checked when the stream is built; chainSku checks the language again for each SKU.
        if (!isNotCurrentLanguage(options.requestLanguage) && !isSkuDownloadBlocked()) {
            final String language = options.displayName;
            // The first batch installs a listener for its language; a concurrent batch's
            // compareAndSet fails and it reports to the existing one.
            currentListener.compareAndSet(null, createDownloadListener(language));
            SkuDownloadListener listener = currentListener.get();
            if (listener != null) {
                // The whole batch is queued at once, so the toast's total counts every SKU of the
                // batch not already cached.
                listener.onSkusQueued(metadatas);
            }
            // Makes sure a type cache exists for this language before chainSku and putSkuInfo call
            // getTypeCache.
            cache.ensureTypes(Collections.singleton(language));
            // LIPSTICK SKUs are handled first.
            return emitMetadata(metadatas, SkuBeautyMode.FeatureType.LIPSTICK, isGeneric, language).subscribeOn(requestScheduler)
                    .map(createMetadataValidator(isGeneric, options.preview || options.ignoreStatus))
                    .flatMap(result -> chainSku(options, isGeneric, language, requestScheduler, result))
                    .doOnNext((Consumer<SkuResult<String>>) result -> {
                        // Only successful results count toward the toast progress.
                        SkuDownloadListener readyListener = currentListener.get();
                        if (readyListener != null && result.isSuccess()) {
                            readyListener.onSkuReady(result.getResult());
                        }
                    }).doFinally(() -> {
                        // Cleared when this batch ends for any reason, so the next batch creates a
                        // new listener.
                        currentListener.set(null);
                    });
        }
        return Observable.just(new SkuResult<String>(new CancellationException()));
    }

    private ObservableSource<SkuResult<String>> chainSku(final SkuTaskParams options,
            final boolean isGeneric, final String language, final Scheduler requestScheduler,
            final SkuResult<SkuMetadata> result) {
        // Failures from the validator pass on as failed results without touching the cache.
        if (!result.isSuccess()) {
            return Observable.just(new SkuResult<String>(result.getError()));
        }
        // Checked again here because the language may have changed while the metadata was waiting.
        if (isNotCurrentLanguage(options.requestLanguage)) {
            return Observable.just(new SkuResult<String>(new CancellationException()));
        }
        final SkuMetadata metadata = result.getResult();
        if (isGeneric) {
            // The generic task is re-read for each SKU, so cancelling it stops SKUs that have not
            // reached this point.
            GenericSkuTask task = genericDownload.get();
            if (task != null && task.isCancelled()) {
                Log.d("SkuManager", "generic sku been canceled, cancel downlaod sku " + metadata.getGuid());
                return Observable.just(new SkuResult<String>(new CancellationException()));
            }
        }
        // Everything below, from the lookups to putPending, runs under downloadLock, so no other
        // request can register a chain for the same guid in between.
        synchronized (downloadLock) {
            Log.d("SkuManager", "begin check if sku " + metadata.getGuid() + " is ready");
            final SkuMemoryCache.TypeCache typeCache = cache.getTypeCache(language);
            SkuDownloader downloader = typeCache.getDownloader(metadata.getGuid());
            // An active downloader means files are still arriving; for HIGH requests its pause
            // method is called.
            if (downloader != null) {
                Log.d("SkuManager", metadata.getGuid() + " is downloading");
                if (options.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    downloader.pause();
                }
            }
            // A chain in progress is shared: the caller gets the cached chain instead of a new
            // one. A HIGH request also raises the priority of that SKU's queued unzip task.
            Observable<SkuResult<String>> processing = typeCache.getPending(metadata.getGuid());
            if (processing != null) {
                Log.d("SkuManager", metadata.getGuid() + " is processing");
                if (options.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    boostQueuedTask(metadata.getGuid());
                }
                return processing;
            }
            // An up-to-date SKU returns its guid at once; a generic request also marks it generic
            // in the cache.
            boolean ready = typeCache.isUpToDate(metadata);
            Log.d("SkuManager", "finish check if sku " + metadata.getGuid() + " is ready");
            ConsultationModeUnit.log("SkuManager", "sku is ready=" + ready);
            if (ready) {
                if (isGeneric) {
                    typeCache.markGeneric(metadata);
                }
                ConsultationModeUnit.log("SkuManager", "return  sku " + metadata.getGuid() + " is ready");
                return Observable.just(new SkuResult<String>(metadata.getGuid()));
            }
            // Cases are tried in order. Completely downloaded files lead to an update. A metadata
            // row in the database with no active download leads to report-then-download. A SKU
            // that has a row or an active download, or has no templates and no items, is
            // downloaded and parsed. Otherwise, meaning no row, nothing active, but templates or
            // items already stored, the SKU is reported ready from the metadata alone.
            Observable<SkuResult<String>> chain;
            if (isSkuDownloaded(metadata, language)) {
                ConsultationModeUnit.log("SkuManager", "isJustUpdate id: " + metadata.getGuid());
                chain = chainUpdate(metadata, options.priority, isGeneric, options, requestScheduler);
            } else if (isJustDownload(metadata, language)) {
                ConsultationModeUnit.log("SkuManager", "isJustDownload id: " + metadata.getGuid());
                SkuDownloader skuDownloader = new SkuDownloader(metadata, language, options);
                // The downloader is registered before download() is called, so a later chainSku
                // call for this guid sees it.
                typeCache.putDownloader(metadata.getGuid(), skuDownloader);
                chain = chainJustDownload(metadata, skuDownloader.download(), options);
            } else if (isNeedDownloadAndProcess(metadata, language)) {
                ConsultationModeUnit.log("SkuManager", "isNeedDownloadAndProcess id: " + metadata.getGuid());
                SkuDownloader skuDownloader = new SkuDownloader(metadata, language, options);
                typeCache.putDownloader(metadata.getGuid(), skuDownloader);
                // The downloaded archive is parsed on the unzip executor by processSku.
                chain = chainDownloadAndProcess(metadata, skuDownloader.download(), options.priority, isGeneric,
                        options, requestScheduler);
            } else {
                ConsultationModeUnit.log("SkuManager", "chainReportReady id: " + metadata.getGuid());
                chain = chainReportReady(metadata, options);
            }
            // doFinally comes before cache(), so the pending entry is removed once, when the
            // shared run ends, and a later request then judges the SKU again. cache() makes every
            // subscriber share one run.
            Observable<SkuResult<String>> sharedChain = chain.doFinally(() -> {
                typeCache.removePending(metadata.getGuid());
            }).cache();
            // Registered inside the lock before returning; that is what lets the next chainSku
            // call find this chain.
            typeCache.putPending(metadata.getGuid(), sharedChain);
            return sharedChain;
        }
    }

    private void boostQueuedTask(String skuGuid) {
        // The whole queue is drained and refilled, which makes the queue order the boosted copy
        // again. Every runnable this class gives unzipExecutor is a SkuDownloadTask, which the
        // cast relies on.
        synchronized (DRAIN_LOCK) {
            boolean found = false;
            Collection<Runnable> queuedTasks = new ArrayList<>();
            taskQueue.drainTo(queuedTasks);
            for (Runnable runnable : queuedTasks) {
                SkuDownloadTask task = (SkuDownloadTask) runnable;
                if (TextUtils.equals(task.getMetadata().getGuid(), skuGuid)) {
                    // The queued task is replaced by a HIGH copy rather than changed in place,
                    // because a PriorityBlockingQueue only orders an element when it is inserted.
                    SkuDownloadTask boostedTask = SkuDownloadTask.withPriority(task, NetworkTaskManager.TaskPriority.HIGH);
                    taskQueue.offer(boostedTask);
                    found = true;
                    continue;
                }
                taskQueue.offer(task);
            }
            // not queued yet, boost when the task is created
            if (!found) {
                priorityBoostedIds.add(skuGuid);
            }
        }
    }

    private static boolean isJustDownload(SkuMetadata metadata, String language) {
        Log.d("SkuManager", "check sku " + metadata.getGuid() + " just need download");
        // Reads the metadata row for this guid and language from the database.
        SkuMetadata metaInDb = SkuMetadataDao.getSkuMetadata(AppContextHolder.getReadableDatabase(),
                metadata.getGuid(), language);
        // True only when a row exists, no download is active for it, and the SKU test mode is off.
        return metaInDb != null
                && !SkuDownloader.isAnyActive(metaInDb, language)
                && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isSkuTestEnabled();
    }

    private static boolean isDownloadedInMap(
            SkuMetadata metadata,
            Map<String, SkuMetadata> metaMap,
            String guid) {
        // Same test as isJustDownload, but against the preloaded map instead of a database read;
        // the third argument is what isAnyActive receives.
        SkuMetadata metaInDb = metaMap.get(metadata.getGuid());
        return metaInDb != null
                && !SkuDownloader.isAnyActive(metaInDb, guid)
                && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isSkuTestEnabled();
    }

    public static boolean isSkuDownloaded(SkuMetadata metadata, String language) {
        // SkuDownloader.isComplete decides; the metadata is from the server or the cache.
        return SkuDownloader.isComplete(metadata, language);
    }

    private static boolean isNeedDownloadAndProcess(SkuMetadata metadata, String language) {
        // Neither a row nor an active download: then templates or items already stored mean no
        // download is needed, and only when both are absent is one needed. Any row or active
        // download means yes.
        if (!SkuMetadataDao.contains(AppContextHolder.getReadableDatabase(), metadata.getGuid(), language)
                && !SkuDownloader.isAnyActive(metadata, language)) {
            if (PanelDataCenter.getSkuTemplates(metadata.getGuid(), new ItemSubType[0]).size() != 0) {
                return false;
            }
            return SkuItemDao.Queries.getItemsBySkuGuid(AppContextHolder.getReadableDatabase(),
                    metadata.getGuid()).size() == 0;
        }
        return true;
    }

    private static boolean isNeedDownloadInMap(
            SkuMetadata metadata,
            Map<String, SkuMetadata> metaMap,
            String guid) {
        // True when the map has the guid or a download is active for it.
        return metaMap.containsKey(metadata.getGuid())
                || SkuDownloader.isAnyActive(metadata, guid)
        ;
    }

    private ObservableSource<SkuResult<SkuMetadata>> chainDownload(final SkuMetadata metadata,
            Single<SkuMetadata> download, final String language, Scheduler requestScheduler) {
        // The downloader is removed on success, error or disposal alike. The result carries the
        // metadata passed in, not the downloaded value; errors pass on as errors for the caller's
        // onErrorReturn.
        return download.observeOn(requestScheduler).doFinally(() -> {
            SkuMemoryCache.TypeCache typeCache = cache.getTypeCache(language);
            ConsultationModeUnit.log("SkuManager", "chainDownload#doFinally");
            typeCache.removeDownloader(metadata.getGuid());
        }).map(downloaded -> new SkuResult<SkuMetadata>(metadata))
                .doOnSuccess((Consumer<SkuResult<SkuMetadata>>) result -> {
                    ConsultationModeUnit.log("SkuManager", "download sku success " + metadata.getGuid());
                }).doOnError(error -> {
                    ConsultationModeUnit.log("SkuManager", "download sku failed " + metadata.getGuid());
                }).toObservable();
    }

    private Observable<SkuResult<String>> chainJustDownload(final SkuMetadata metadata,
            final Single<SkuMetadata> download, final SkuTaskParams options) {
        // The stored row is what becomes usable at once; the new metadata's attachment and extra
        // are copied onto it so the cached entry carries them.
        SkuMetadata metadataInDb = SkuMetadataDao.getSkuMetadata(AppContextHolder.getReadableDatabase(),
                metadata.getGuid(), options.displayName);
        if (metadataInDb != null) {
            metadataInDb.setAttachment(metadata.getAttachment());
            metadataInDb.setExtra(metadata.getExtra());
        }
        // The SKU is first put in memory from its stored row and then the new files are
        // downloaded, observed on the SkuManagerThread scheduler. The emitted guid comes from the
        // new metadata. Download errors become failed results.
        return chainReportReady(metadataInDb, options)
                .flatMap(result -> chainDownload(metadata, download, options.displayName, scheduler))
                .map(result -> new SkuResult<String>(result.getResult().getGuid()))
                .onErrorReturn(error -> {
                    ConsultationModeUnit.log("SkuManager", "chainJustDownload", error);
                    return new SkuResult<String>(error);
                });
    }

    private Observable<SkuResult<String>> chainDownloadAndProcess(final SkuMetadata metadata,
            Single<SkuMetadata> download, final NetworkTaskManager.TaskPriority priority, final boolean isGeneric,
            final SkuTaskParams options, Scheduler requestScheduler) {
        // Download, then parse on the unzip executor, then back on the request scheduler; any
        // error, including the CancellationException from processSku, becomes a failed result.
        return Single.fromObservable(chainDownload(metadata, download, options.displayName, requestScheduler))
                .flatMap((io.reactivex.functions.Function<SkuResult<SkuMetadata>, SingleSource<SkuResult<String>>>) result -> {
                    SkuMetadata downloaded = result.getResult();
                    // The downloaded metadata is the one parsed, and its guid is the result on
                    // success.
                    return processSku(new SkuResult<String>(downloaded.getGuid()), downloaded, priority,
                            isGeneric, options);
                }).observeOn(requestScheduler)
                .doOnSuccess((Consumer<SkuResult<String>>) result -> {
                    Log.d("SkuManager", "sku " + metadata.getGuid() + " chainDownloadAndProcess success");
                }).onErrorReturn(error -> {
                    ConsultationModeUnit.log("SkuManager", "chainDownloadAndProcess", error);
                    return new SkuResult<String>(error);
                }).toObservable();
    }

    private Single<SkuResult<String>> processSku(final SkuResult<String> readyResult, final SkuMetadata metadata,
            final NetworkTaskManager.TaskPriority priority, boolean isGeneric, final SkuTaskParams options) {
        // Checked before queuing; the task checks cancellation and language again when it runs.
        if (isGeneric) {
            GenericSkuTask task = genericDownload.get();
            if (task != null && task.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }
        if (isNotCurrentLanguage(options.requestLanguage)) {
            return Single.error(new CancellationException());
        }
        // The task reports through this subject; lastOrError makes its onNext and onComplete the
        // Single's value and its onError the Single's error.
        final Subject<SkuResult<String>> subject = PublishSubject.<SkuResult<String>>create().toSerialized();
        // The boost check and the enqueue form one step under DRAIN_LOCK, so boostQueuedTask
        // either finds the queued task or leaves its guid for this check.
        synchronized (DRAIN_LOCK) {
            NetworkTaskManager.TaskPriority taskPriority;
            // remove is true only if the guid was boosted; the boost is used up, so a later
            // download of the same SKU starts at its own priority.
            if (priorityBoostedIds.remove(metadata.getGuid())) {
                taskPriority = NetworkTaskManager.TaskPriority.HIGH;
            } else {
                taskPriority = priority;
            }
            final NetworkTaskManager.TaskPriority queuedPriority = taskPriority;
            unzipExecutor.execute(new SkuDownloadTask(new SkuDownloadTask.CancellableTask() {
                @Override
                public void run() {
                    try {
                        // Checked again at run time, since the task may have waited in the queue
                        // while the language changed or it was cancelled.
                        if (!isCancelled() && !SkuManager2.isNotCurrentLanguage(options.requestLanguage)) {
                            Log.d("SkuManager",
                                    "begin parse sku and insert db " + metadata.getGuid() + " with priority "
                                    + String.valueOf(queuedPriority));
                            // HIGH work runs at the default thread priority. The finally block puts the
                            // thread back to background priority for the next job.
                            if (priority == NetworkTaskManager.TaskPriority.HIGH) {
                                Log.d("SkuManager",
                                        "change thread priority, old:"
                                        + android.os.Process.getThreadPriority(android.os.Process.myTid())
                                        + ", new:0");
                                // The caller's priority decides this, not queuedPriority, so a
                                // task raised to HIGH through priorityBoostedIds keeps the
                                // background thread priority.
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                            }
                            // Files being downloaded and no metadata row means a first parse of
                            // the whole archive; otherwise updateSkus drops the old templates and
                            // files and parses again.
                            if (SkuDownloader.isAnyActive(metadata, options.displayName)
                                    && !SkuMetadataDao.contains(AppContextHolder.getReadableDatabase(),
                                    metadata.getGuid(), options.displayName)) {
                                Log.d("SkuManager", "sku " + metadata.getGuid() + " begin parse sku");
                                new SkuDownloadHandlers.SkuDownloadAllHandler(metadata, options.displayName).run();
                            } else {
                                Log.d("SkuManager", "sku " + metadata.getGuid() + " begin update sku");
                                SkuManager2.this.updateSkus(Collections.singletonList(metadata), options.displayName);
                            }
                            Log.d("SkuManager", "finish parse sku and insert db" + metadata.getGuid());
                            // putSkuInfo throws CancellationException if the language changed
                            // during parsing; the catch below turns it into the Single's error.
                            SkuManager2.this.putSkuInfo(SkuManager2.putPendingSku(metadata, options.displayName), options);
                            ConsultationModeUnit.log("SkuManager", "load sku success " + metadata.getGuid());
                            // The result prepared by the caller is emitted, so the Single yields
                            // the downloaded SKU's guid.
                            subject.onNext(readyResult);
                            subject.onComplete();
                        } else {
                            subject.onError(new CancellationException());
                        }
                    } catch (Throwable t) {
                        // Any failure reaches the subscriber as an error instead of escaping the
                        // executor thread.
                        subject.onError(t);
                    } finally {
                        // restore the background priority of the unzip thread
                        if (android.os.Process.getThreadPriority(android.os.Process.myTid()) != android.os.Process.THREAD_PRIORITY_BACKGROUND) {
                            // Always restored, so the next queued task starts at background
                            // priority whatever this one did.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        }
                    }
                }
            }, metadata, taskPriority));
        }
        return subject.lastOrError();
    }

    private Observable<SkuResult<String>> chainUpdate(final SkuMetadata metadata,
            final NetworkTaskManager.TaskPriority priority, final boolean isGeneric,
            final SkuTaskParams options, Scheduler requestScheduler) {
        // updateSku is deferred through flatMap so the task is queued only on subscription; errors
        // become failed results.
        return Single.just(metadata)
                .flatMap((io.reactivex.functions.Function<SkuMetadata, SingleSource<SkuResult<String>>>) ignored ->
                        updateSku(metadata, priority, isGeneric, options))
                .observeOn(requestScheduler)
                .onErrorReturn(error -> {
                    ConsultationModeUnit.log("SkuManager", "chainUpdate", error);
                    return new SkuResult<String>(error);
                }).toObservable();
    }

    /**
     * Like processSku but with no boost lookup and no thread-priority change; updateSkus runs on
     * the unzip thread at the caller's priority.
     */
    private Single<SkuResult<String>> updateSku(final SkuMetadata metadata,
            NetworkTaskManager.TaskPriority priority, boolean isGeneric, final SkuTaskParams options) {
        if (isGeneric) {
            GenericSkuTask task = genericDownload.get();
            if (task != null && task.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }
        if (isNotCurrentLanguage(options.requestLanguage)) {
            return Single.error(new CancellationException());
        }
        final Subject<SkuResult<String>> subject = PublishSubject.<SkuResult<String>>create().toSerialized();
        unzipExecutor.execute(new SkuDownloadTask(new SkuDownloadTask.CancellableTask() {
            @Override
            public void run() {
                // Checked when the task runs; a cancelled or stale task reports
                // CancellationException.
                if (!isCancelled() && !SkuManager2.isNotCurrentLanguage(options.requestLanguage)) {
                    try {
                        // Removes the SKU from memory, deletes its templates and files, then
                        // parses again; see updateSkus.
                        SkuManager2.this.updateSkus(Collections.singletonList(metadata), options.displayName);
                        SkuManager2.this.putSkuInfo(SkuManager2.putPendingSku(metadata, options.displayName), options);
                        ConsultationModeUnit.log("SkuManager", "update sku success " + metadata.getGuid());
                        subject.onNext(new SkuResult<String>(metadata.getGuid()));
                        subject.onComplete();
                    } catch (Throwable t) {
                        subject.onError(t);
                    }
                    return;
                }
                subject.onError(new CancellationException());
            }
        }, metadata, priority));
        return subject.lastOrError();
    }

    private Observable<SkuResult<String>> chainReportReady(final SkuMetadata metadata,
            final SkuTaskParams options) {
        // No download: SkuInfo is built from the metadata and stored at once. The language check
        // runs at subscription; a change by then becomes a failed result.
        return Single.just(metadata).map(readyMetadata -> {
            if (isNotCurrentLanguage(options.requestLanguage)) {
                throw new CancellationException();
            }
            putSkuInfo(putPendingSku(readyMetadata, options.displayName), options);
            return new SkuResult<String>(readyMetadata.getGuid());
        }).onErrorReturn(error -> {
            ConsultationModeUnit.log("SkuManager", "chainReportReady", error);
            return new SkuResult<String>(error);
        }).toObservable();
    }

    private void putSkuInfo(SkuInfo info, SkuTaskParams options) {
        // Throws instead of returning, so callers inside Rx chains turn it into an error or a
        // failed result.
        if (isNotCurrentLanguage(options.requestLanguage)) {
            throw new CancellationException();
        }
        ConsultationModeUnit.log("SkuManager", "put sku " + info.getMetadata().getGuid() + " into memory cache");
        // Stored in the type cache of the display name, not of the request language.
        cache.getTypeCache(options.displayName).putInMemory(info);
    }

    static SkuInfo putPendingSku(SkuMetadata metadata, String language) {
        // Only file paths are built here; new File does not touch the disk.
        File imageZip = new File(SkuDownloader.getTypeFolderPath(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, language));
        File emptyFile = SkuInfo.EMPTY_FILE;
        // The DFP zip path is used only when the metadata has a DFP url with a non-empty path;
        // otherwise SkuInfo.EMPTY_FILE.
        File dfpZip = metadata.getDfpUrl() != null && !TextUtils.isEmpty(metadata.getDfpUrl().getPath())
                ? new File(SkuDownloader.getTypeFolderPath(metadata, SkuDownloader.DownloadType.DFP_ZIP, language))
                : emptyFile;
        return new SkuInfo(metadata, imageZip, dfpZip, metadata.getAttachment());
    }

    /** The metadata of the SKU (deleted ones too when asked) in the current language's cache. */
    public SkuMetadata getSkuMetadata(String guid, boolean includeDeletedSkus) {
        // Read from the cache getOrLoadTypeCache gives for the display language.
        return getDefaultSkuUnit2().getSku(guid, includeDeletedSkus);
    }

    /** The SKU store of the current language; {@link #getDefaultSkuUnit()}. */
    public static SkuManager getSkuCache() {
        // Same as getDefaultSkuUnit: a new SkuManager wrapper on each call.
        return getDefaultSkuUnit();
    }

    /** {@link #getSkuMetadata(String, boolean)}. */
    public SkuMetadata getSku(String guid, boolean includeDeletedSkus) {
        // Same as getSkuMetadata(guid, includeDeletedSkus).
        return getSkuMetadata(guid, includeDeletedSkus);
    }

    /** The name of the SKU's item (shade), "" when the SKU or item is unknown. */
    public String getShadeLongName(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        // Either id null gives "" without a lookup.
        final SkuMetadata.ItemInfo item = skuGuid == null || itemGuid == null ? null
                : getDefaultSkuUnit2().getSkuItem(skuGuid, itemGuid, includeDeletedSkus);
        return item != null && item.getName() != null ? item.getName() : "";
    }

    /** The SKU's long name followed by its item's (shade's) name, "" when the SKU is unknown. */
    public String getProductShadeLongName(String skuGuid, String itemGuid, boolean includeDeletedSkus) {
        final SkuMetadata sku = skuGuid == null ? null : getDefaultSkuUnit2().getSku(skuGuid, includeDeletedSkus);
        if (sku == null) {
            return "";
        }
        // An empty long name falls back to the short name. Example: long name "Silk Lip" with
        // shade "Rose" gives "Silk Lip Rose"; with no shade name, "Silk Lip".
        final String product = !TextUtils.isEmpty(sku.getLongName()) ? sku.getLongName() : sku.getName();
        final String shade = getShadeLongName(skuGuid, itemGuid, includeDeletedSkus);
        return TextUtils.isEmpty(shade) ? product : product + " " + shade;
    }

    public static boolean isNoSkuId(String guid) {
        // String comparison, so any metadata with this guid matches, while isNoSku needs the
        // NO_SKU object.
        return "NO_SKU_ID".equals(guid);
    }

    public static boolean isNoSku(SkuMetadata skuMetadata) {
        return NO_SKU == skuMetadata;
    }

    /** Whether the id is one of the stand-in ids (no SKU, SKU set) rather than a real SKU's. */
    public static boolean isStandardSkuId(String guid) {
        // SKU_SET's guid is read from the constant rather than repeated.
        return isNoSkuId(guid) || SKU_SET.getGuid().equals(guid);
    }

    public static boolean isPerfectSkuId(String guid) {
        // Compares the guid PERFECT_SKU was built with.
        return "Perfect".equals(guid);
    }

    public static boolean isPerfectSku(SkuMetadata skuMetadata) {
        // Reference comparison: only the PERFECT_SKU object itself.
        return PERFECT_SKU == skuMetadata;
    }

    public void setSkuResponse(StoreSettingResponse skuResponse) {
        // The whole response is replaced, not merged with the previous one.
        this.skuResponse = skuResponse;
    }

    boolean hasEmptyItemsFor(CharSequence skuGuid) {
        // True when a hidden-SKU entry for this guid lists no items; an entry with items for the
        // guid does not count.
        for (StoreSettingResponse.HiddenSku skuItem : skuResponse.getHideSkus()) {
            if (TextUtils.equals(skuItem.skuGUID, skuGuid) && CollectionUtils.isEmpty(skuItem.items)) {
                return true;
            }
        }

        return false;
    }

    public boolean containsItem(String skuGuid, String itemGuid) {
        // True when a hidden-SKU entry for this SKU lists the item guid.
        for (StoreSettingResponse.HiddenSku skuItem : skuResponse.getHideSkus()) {
            if (TextUtils.equals(skuGuid, skuItem.skuGUID) && skuItem.items.contains(itemGuid)) {
                return true;
            }
        }

        return false;
    }

    public synchronized void putSkuUri(String key, String uri) {
        // An empty key is ignored; an empty uri removes the key's entry.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        if (TextUtils.isEmpty(uri)) {
            skuUris.remove(key);
            return;
        }

        try {
            // URI.create throws IllegalArgumentException for a malformed uri; it is logged and the
            // previous entry, if any, stays.
            skuUris.put(key, URI.create(uri));
        } catch (Exception e) {
            ConsultationModeUnit.log("SkuManager", "", e);
        }
    }

    public synchronized URI getSkuUri(String guid) {
        // Null when no uri was stored for the guid.
        return skuUris.get(guid);
    }


    /**
     * Picks which outer ecLinkMap entry getEcLink reads; while null, getEcLink returns null.
     */
    private String linkKey;

    public synchronized void setLinkKey(String storeKey) {
        // Only the key is stored; the map is not checked for it.
        this.linkKey = storeKey;
    }

    public synchronized void updateEcLinks(List<GetReplacedECLinkResponse.ECLink> links) {
        synchronized (ecLinkMap) {
            // Cleared first, so a null list leaves the map empty. Links with the same id merge
            // into one inner map, and items are grouped by guid in list order. Example: [{id "s",
            // items [g1:a, g1:b]}] gives {"s": {g1: [a, b]}}.
            ecLinkMap.clear();
            if (links == null) {
                return;
            }

            // outer list
            for (GetReplacedECLinkResponse.ECLink link : links) {
                // check if id exists
                Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> itemMap;
                // The containsKey check groups repeated ids into the same inner map.
                if (!ecLinkMap.containsKey(link.id)) {
                    itemMap = new HashMap<>();
                    ecLinkMap.put(link.id, itemMap);
                } else {
                    itemMap = ecLinkMap.get(link.id);
                }

                if (itemMap != null) {
                    // inner list
                    for (GetReplacedECLinkResponse.ECLinkItem item : link.items) {
                        List<GetReplacedECLinkResponse.ECLinkItem> items;
                        // Items of one SKU guid collect in one list, in the order they arrive.
                        if (!itemMap.containsKey(item.guid)) {
                            items = new ArrayList<>();
                            itemMap.put(item.guid, items);
                        } else {
                            items = itemMap.get(item.guid);
                        }

                        if (items != null) {
                            items.add(item);
                        }
                    }
                }
            }
        }
    }

    public synchronized Uri getEcLink(String guid, String skuItemGuid) {
        // No link key, no key in the map, or no list for the SKU each give null.
        if (linkKey == null) {
            return null;
        }
        Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> linkItemMap = ecLinkMap.get(linkKey);
        if (linkItemMap == null) {
            return null;
        }

        List<GetReplacedECLinkResponse.ECLinkItem> list = linkItemMap.get(guid);
        if (list == null) {
            return null;
        }

        for (GetReplacedECLinkResponse.ECLinkItem item : list) {
            // The first matching item in list order wins. An item with a null or empty item guid
            // matches any shade, and a null skuItemGuid matches the first non-null item.
            if (    item != null &&
                    (
                        skuItemGuid == null ||
                        item.itemGuid == null ||
                        item.itemGuid.isEmpty() ||
                        item.itemGuid.equals(skuItemGuid)
                    )
                ) {
                return item.link;
            }
        }

        return null;
    }

    public synchronized void clearProductPreviews() {
        // Empties the map; getProductPreviewId then returns null for every guid.
        productPreviewMap.clear();
    }

    public synchronized void updateProductPreviews(List<Sku.SkuId> previewList) {
        // A null list keeps the old entries; a non-null one replaces them all, even when it is
        // empty.
        if (previewList == null) {
            return;
        }

        clearProductPreviews();

        for (Sku.SkuId skuId : previewList) {
            // Keyed by the external SKU id; a later entry with the same id overwrites an earlier
            // one.
            if (skuId != null && skuId.exSkuId != null) {
                productPreviewMap.put(skuId.exSkuId, skuId.id);
            }
        }
        ConsultationModeUnit.log("SkuManager", "productPreviewMap.size=" + productPreviewMap.size());
    }

    /**
     * Adds previews to the ones already known, as the pages of a preview sync arrive; entries with
     * no external id are skipped.
     */
    public synchronized void addPreviewSkuIds(List<Sku.SkuId> previewList) {
        // Adds without clearing, so earlier pages stay; same keys overwrite.
        for (Sku.SkuId skuId : previewList) {
            if (skuId != null && skuId.exSkuId != null) {
                productPreviewMap.put(skuId.exSkuId, skuId.id);
            }
        }
    }

    public synchronized Long getProductPreviewId(String guid) {
        // An empty or null guid gives null without a lookup.
        return TextUtils.isEmpty(guid) ? null : productPreviewMap.get(guid);
    }

    public synchronized boolean isPreviewOnlySku(String guid, String itemGuid) {
        // Preview-only means there is no EC link under the current link key, no store uri, but a
        // preview id. The calls re-enter this object's monitor, which Java allows.
        return  getEcLink(guid, itemGuid) == null &&
                getSkuUri(guid) == null &&
                getProductPreviewId(guid) != null;
    }

    public void initLocalSkus(final Collection<String> defaultLanguages) {
        synchronized (languageLock) {
            // The same lazy DEFAULT fallback as checkLanguageChanged.
            if (languageSetting == null) {
                ConsultationModeUnit.log("SkuManager",
                        "language is empty, set to default setting before query or download");
                languageSetting = LanguageSetting.DEFAULT;
            }
            // The same four conditions that make checkLanguageChanged clear the memory cache here
            // reset the local load state instead, so the load below runs again.
            if (!languageSetting.isDefault()
                    && !CollectionUtils.isEmpty(defaultLanguages)
                    && (defaultLanguages.size() == 1)
                    && SkuCache.hasAllSkus(defaultLanguages)) {
                localInitCompletable.set(null);
                localInitState.set(new LocalLoadState());
            }
        }
        String currentLanguage = CommonParams.getCurrentLanguage();
        // A load already built since the last reset, running or finished, is not started again.
        if (localInitCompletable.get() == null && !isSkuDownloadBlocked()
                && !isNotCurrentLanguage(currentLanguage)) {
            // Fire-and-forget: errors such as CancellationException go to the silent observer.
            loadLocalSkus(defaultLanguages, currentLanguage).subscribe(RxObservers.silent());
        }
    }

    /**
     * Boost the priority to high for a sku. Replace the sku download task in the queue with a
     * higher priority task if exist, then wait until the sku is loaded.
     *
     * @param skuGuid  guid of the sku
     */
    public Completable boostPriority(final String skuGuid, final String language) {
        // On an io thread, the type is moved to HIGH in pendingTasks, then the Completable waits
        // until localLoadSubject emits a key with this type and language. It also completes when
        // that subject completes, as clearAll2 makes it do.
        return Completable
                .fromRunnable(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Only reorders a type still queued; a type already polled is not
                                // queued again.
                                boostPriorityNow(skuGuid);
                            }
                        })
                .andThen(awaitLocalSku(skuGuid, language))
                .subscribeOn(Schedulers.io());
    }

    private void boostPriorityNow(String skuGuid) {
        // The NORMAL priority of the probe does not matter, since equality uses only the key;
        // re-offering only after a successful remove keeps a polled type from being queued twice.
        if (pendingTasks.remove(new PrioritizedSkuTask(skuGuid, NetworkTaskManager.TaskPriority.NORMAL))) {
            pendingTasks.offer(new PrioritizedSkuTask(skuGuid, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    private Completable awaitLocalSku(final String skuGuid, final String language) {
        // The subject is read when boostPriority is called, so waiting follows the subject current
        // at that moment. Its replay means a key already emitted completes the wait at once.
        // takeUntil includes the matching key, and toList and ignoreElement complete right after
        // it.
        return localLoadSubject
                .get()
                .takeUntil((Predicate<LocaleSkuKey>) localeSkuKey -> TextUtils
                        .equals(skuGuid, localeSkuKey.type)
                        && TextUtils.equals(language, localeSkuKey.language))
                .toList()
                .ignoreElement()
        ;
    }

    public void boostPriorityAsync(final String skuGuid) {
        // Fire-and-forget: unlike boostPriority it does not wait for the type to load.
        Completable
                .fromRunnable(
                        new Runnable() {
                            @Override
                            public void run() {
                                moveToHighPriority(skuGuid);
                            }
                        })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void moveToHighPriority(String skuGuid) {
        // Same reordering as boostPriorityNow.
        if (pendingTasks.remove(new PrioritizedSkuTask(skuGuid, NetworkTaskManager.TaskPriority.NORMAL))) {
            pendingTasks.offer(new PrioritizedSkuTask(skuGuid, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    public Completable loadLocalSkus(final Collection<String> guids, final String currentLanguage) {
        // Fast path: a finished load returns at once, even for other guids or a new current
        // language.
        if (localInitState.get().loaded) {
            ConsultationModeUnit.log("SkuManager", "init local sku already complete, just complete init.");
            return Completable.complete();
        }

        // Here blocking or a stale language is an error signal, unlike the download methods, which
        // emit a failed result.
        if (isSkuDownloadBlocked() || isNotCurrentLanguage(currentLanguage)) {
            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
            return Completable.error(new CancellationException());
        }

        // The candidate is built even when the set fails; it is lazy and unsubscribed, so the
        // loser is discarded with no work done.
        localInitCompletable.compareAndSet(
                null,
                createLocalSkuCompletable(guids, localInitState.get(), currentLanguage)
        );

        Completable res = localInitCompletable.get();
        // Null only if a reset cleared the field between the set and this read; the call then
        // completes without loading.
        if (res == null) {
            ConsultationModeUnit.log("SkuManager", "init local sku completable is null, just complete init.");
        }

        // Subscribed on io, so the database reads in the load run off the caller's thread.
        return (res == null ? Completable.complete() : res)
                .subscribeOn(Schedulers.io());
    }

    private Completable createLocalSkuCompletable(
            final Iterable<String> guids,
            final LocalLoadState localState,
            final String currentLanguage) {
        Collection<Observable<String>> observableCollection = Lists.newArrayList();
        // One stream per language; concat below runs them one after another.
        for (String guid : guids) {
            observableCollection.add(createLoadLocalSkuObservable(guid, currentLanguage));
        }

        // Type caches are ensured first, then each language loads in turn, and only when all
        // complete is the state captured at build time marked loaded. cache() runs the load once
        // and replays its end, an error included, until a reset clears localInitCompletable.
        return Completable
                .fromRunnable(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadLocalSkuIds(guids);
                            }
                        })
                .andThen(Completable.fromObservable(Observable.concat(observableCollection)))
                .doOnComplete(() -> markLocalSkuLoaded(localState))
                .cache()
                ;
    }

    private void loadLocalSkuIds(final Iterable<String> guids) {
        // Creates the type caches that chainLocalSku later gets through getTypeCache.
        cache.ensureTypes(guids);
    }

    private static void markLocalSkuLoaded(
            final LocalLoadState localState) throws Exception {
        // Marks only the state object passed in, which may no longer be the current one after a
        // reset.
        localState.loaded = true;
    }

    private Observable<String> createLoadLocalSkuObservable(
            final String guid, final String currentLanguage) {
        ConsultationModeUnit.log("SkuManager", "createLoadLocalSkuObservable for language " + guid);
        // The subject is captured when the stream is built, so a reset that installs a new subject
        // does not redirect this load's keys.
        final Subject<LocaleSkuKey> skuLoader = localLoadSubject.get();

        return Observable
                .fromCallable(
                        new Callable<LocalSkuSource>() {
                            @Override
                            public LocalSkuSource call() throws Exception {
                                // Every feature type is queued at NORMAL when this language's turn
                                // starts; the queue is shared, so boostPriority can reorder them
                                // while they wait.
                                for (String defaultLanguage : getDefaultLanguages()) {
                                    pendingTasks.offer(
                                            new PrioritizedSkuTask(defaultLanguage, NetworkTaskManager.TaskPriority.NORMAL));
                                }

                                // One database read of the language's metadata map, reused for
                                // every type of this language.
                                return new LocalSkuSource(
                                        pendingTasks,
                                        SkuMetadataDao.getSkuMetadataMap(AppContextHolder.getReadableDatabase(), guid)
                                );
                            }
                        })
                .flatMap(
                        new io.reactivex.functions.Function<LocalSkuSource, ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(
                                    final LocalSkuSource localSkuSource) throws Exception {
                                return Observable
                                        .fromCallable(
                                                new Callable<PrioritizedSkuTask>() {
                                                    @Override
                                                    public PrioritizedSkuTask call() throws Exception {
                                                        // Takes the highest-priority type left in the shared
                                                        // queue.
                                                        return localSkuSource.queue.poll();
                                                    }
                                                })
                                        .flatMap(
                                                new io.reactivex.functions.Function<PrioritizedSkuTask, ObservableSource<String>>() {
                                                    @Override
                                                    public ObservableSource<String> apply(PrioritizedSkuTask task) throws Exception {
                                                        // The type is loaded for this language, and the
                                                        // stream emits the type name when done.
                                                        return chainLocalSku(task.key, localSkuSource.metadataMap, guid, currentLanguage)
                                                                .toObservable();
                                                    }
                                                })
                                        .map(
                                                new io.reactivex.functions.Function<String, String>() {
                                                    @Override
                                                    public String apply(String skuType) throws Exception {
                                                        // Checked once per type: a throw ends the whole load
                                                        // with an error, so the loaded flag is not set and
                                                        // the cached completable replays the error.
                                                        if (isSkuDownloadBlocked() || isNotCurrentLanguage(currentLanguage)) {
                                                            Log.d("SkuManager", "ignore sku download, cancel download sku directly.");
                                                            throw new CancellationException();
                                                        }
                                                        // Announced only after the type's SKUs are handled,
                                                        // which is what boostPriority waits for.
                                                        skuLoader.onNext(new LocaleSkuKey(skuType, guid));
                                                        return skuType;
                                                    }
                                                })
                                        .repeatUntil(
                                                new BooleanSupplier() {
                                                    @Override
                                                    public boolean getAsBoolean() throws Exception {
                                                        // repeatUntil re-runs the poll chain after each type
                                                        // until the queue is empty. Example: with types A,
                                                        // B, C queued, A is loaded and announced, the queue
                                                        // is not empty so B follows, then C, and the stream
                                                        // completes.
                                                        return pendingTasks.isEmpty();
                                                    }
                                                })
                                        ;
                            }
                        });
    }

    private Single<String> chainLocalSku(
            final String sku,
            final Map<String, SkuMetadata> metaMap,
            final String guid,
            final String currentLanguage) {
        // Each SKU of one type is read from the SkuCache for this language, validated with no date
        // bypass, and either put in memory or left for the download path. The failed results are
        // collected and ignored; the Single always yields the type name, however many SKUs failed.
        return Single.just(sku)
                .map(
                        new io.reactivex.functions.Function<String, Collection<SkuMetadata>>() {
                            @Override
                            public Collection<SkuMetadata> apply(String ignored) throws Exception {
                                // The guid argument is passed as the language of this type query.
                                Collection<SkuMetadata> queryResults = SkuCache.getSkuMetadataByTypes(Collections.singleton(sku), guid);
                                ConsultationModeUnit.log("SkuManager", "get local sku by type return skus " + queryResults);
                                return queryResults;
                            }
                        })
                .toObservable()
                .flatMap(
                        new io.reactivex.functions.Function<Collection<SkuMetadata>, ObservableSource<SkuMetadata>>() {
                            @Override
                            public ObservableSource<SkuMetadata> apply(
                                    Collection<SkuMetadata> skuMetadatas) throws Exception {
                                // No prior type, not generic; updateTypeOrder runs for this
                                // language's cache.
                                return emitMetadata(skuMetadatas, null, false, guid);
                            }
                        })
                .map(createMetadataValidator(false, false))
                .flatMap(
                        new io.reactivex.functions.Function<SkuResult<SkuMetadata>, ObservableSource<SkuResult<String>>>() {
                            @Override
                            public ObservableSource<SkuResult<String>> apply(
                                    final SkuResult<SkuMetadata> skuResult) throws Exception {
                                // Invalid metadata, blocked downloads or a stale language turn the
                                // SKU into a failed result; the stream for the type goes on.
                                if (!skuResult.isSuccess() || isSkuDownloadBlocked() || isNotCurrentLanguage(currentLanguage)) {
                                    return Observable.just(new SkuResult<String>(skuResult.getError()));
                                }

                                final SkuMetadata metadata = skuResult.getResult();

                                // The read lock is held across the checks and putInMemory, so a
                                // change under the cache's write lock cannot run between them.
                                Lock readLock = cache.getReadLock();
                                readLock.lock();
                                try {
                                    // This local shadows the cache field; the rest of the block
                                    // uses the type cache.
                                    SkuMemoryCache.TypeCache cache = SkuManager2.this.cache.getTypeCache(guid);
                                    if (cache == null) {
                                        return Observable.just(new SkuResult<String>(new RuntimeException("Template not ready")));
                                    }
                                    // Already in memory counts as ready.
                                    if (cache.containsSku(metadata.getGuid())) {
                                        ConsultationModeUnit.log("SkuManager", "return  sku " + metadata.getGuid() + " is ready");
                                        return Observable.just(new SkuResult<String>(metadata.getGuid()));
                                    }

                                    // SKUs being downloaded, already downloaded, in the metadata
                                    // map, or with an active download are left out as not ready;
                                    // chainSku handles them when a download is asked for.
                                    if (cache.hasDownloader(metadata.getGuid())) {
                                        ConsultationModeUnit.log("SkuManager", "is downloading id: " + metadata.getGuid());
                                        return Observable.just(new SkuResult<String>(new RuntimeException("Template not ready")));
                                    }

                                    if (isSkuDownloaded(metadata, guid)) {
                                        ConsultationModeUnit.log("SkuManager", "isJustUpdate id: " + metadata.getGuid());
                                        return Observable.just(new SkuResult<String>(new RuntimeException("Template not ready")));
                                    }

                                    if (isDownloadedInMap(metadata, metaMap, guid)) {
                                        ConsultationModeUnit.log("SkuManager", "isJustDownload id: " + metadata.getGuid());
                                        return Observable.just(new SkuResult<String>(new RuntimeException("Template not ready")));
                                    }

                                    if (isNeedDownloadInMap(metadata, metaMap, guid)) {
                                        ConsultationModeUnit.log("SkuManager", "isNeedDownloadAndProcess id: " + metadata.getGuid());
                                        return Observable.just(new SkuResult<String>(new RuntimeException("Template not ready")));
                                    }

                                    ConsultationModeUnit.log("SkuManager", "chainReportReady id: " + metadata.getGuid());
                                    // Only SKUs with none of those states reach memory here, built
                                    // from file paths without any download.
                                    cache.putInMemory(putPendingSku(metadata, guid));
                                    return Observable.just(new SkuResult<String>(metadata.getGuid()));
                                } finally {
                                    readLock.unlock();
                                }
                            }
                        })
                .toList()
                .map(results -> sku)
        ;
    }

    public boolean isLocalSkuReady() {
        // The current state object only; a reset installs a new one with loaded false.
        return localInitState.get().loaded;
    }

    public static void resetSkuCache() {
        // Clears the SkuCache caches only; the memory cache and the local load state are
        // untouched.
        SkuCache.clearSkuCaches();
    }

    public void allowGenericSkuDownload() {
        Log.d("SkuManager", "allowDownloadGenericSku");
        // Only flows started after this call see the flag.
        genericDownloadBlocked.set(false);
    }

    public void blockGenericSkuDownload() {
        Log.d("SkuManager", "blockDownloadGenericSku");
        // Checked when a generic flow starts, not by one already running.
        genericDownloadBlocked.set(true);
    }

    public void allowSkuDownload() {
        Log.d("SkuManager", "allowDownloadSku");
        // Only checked at the start of later calls and at per-item checks.
        skuDownloadBlocked.set(false);
    }

    public void blockSkuDownload() {
        Log.d("SkuManager", "blockDownloadSku");
        // New downloads and loads cancel themselves; streams past their checks run on, apart from
        // the per-item checks in local loading.
        skuDownloadBlocked.set(true);
    }

    private boolean isSkuDownloadBlocked() {
        return skuDownloadBlocked.get();
    }

    public Completable resetSkuCacheAsync() {
        // On io, since the cancel may wait for a running generic flow.
        return cancelGenericDownload().subscribeOn(Schedulers.io());
    }

    private Completable cancelGenericDownload() {
        // genericCompletable is read now, when this method is called, so a flow started after this
        // point is not waited on.
        Completable serial = genericCompletable.get();

        // The wait on the running flow comes first and the cancel runs after it; once that flow's
        // doFinally has cleared genericDownload, the cancel finds no task and returns.
        return Completable.concatArray(
                serial == null ? Completable.complete() : serial,
                Completable.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        GenericSkuTask task = genericDownload.get();
                        // Nothing to do without a task or with one already cancelled.
                        if (task == null || task.isCancelled()) {
                            return;
                        }
                        task.cancel();
                        // Downloads are cancelled in the cache first, then the queued unzip tasks
                        // of the same SKUs.
                        cancelGenericDownloads(task.getSkuNames());
                        removeQueuedTasks(task.getSkuNames());
                    }

                    private void cancelGenericDownloads(Collection<String> genericSkuIds) {
                        cache.cancelDownloads(genericSkuIds);
                    }

                    private void removeQueuedTasks(Collection<String> genericSkuIds) {
                        synchronized (DRAIN_LOCK) {
                            Collection<Runnable> activeTasks = new ArrayList<>();
                            // Tasks of the generic SKUs are cancelled and lose their boosts; all
                            // are put back in the queue, cancelled ones too, so the executor still
                            // takes them.
                            taskQueue.drainTo(activeTasks);

                            for (Runnable runnable : activeTasks) {
                                SkuDownloadTask task = (SkuDownloadTask) runnable;
                                SkuMetadata metadata = task.getMetadata();
                                if (genericSkuIds.contains(metadata.getGuid())) {
                                    task.cancel();
                                    priorityBoostedIds.remove(metadata.getGuid());
                                }
                            }

                            for (Runnable runnable : activeTasks) {
                                taskQueue.offer(runnable);
                            }
                        }
                    }
                })
        );
    }

    public void cancelDownloads(Iterable<String> ids) {
        // Forwards the ids to the memory cache; queued unzip tasks are left alone.
        cache.cancelDownloads(ids);
    }

    private SkuDownloadListener createDownloadListener(String guid) {
        // The toast listener is used only when the test configuration asks for it.
        if (TestConfigHelper.getInstance().isShowSkuDownloadToast()) {
            return new DownloadProgressListener(guid);
        }

        return NO_OP_LISTENER;
    }

    public static Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        // The same static tracker for every caller, so registering it once is enough.
        return lifecycleCallbacks;
    }

    public static void markSkusDeleted(List<String> guids, final String language) {
        // Null guids are dropped before any database work.
        List<String> idsToMark = Lists.newArrayList(Iterables.filter(guids, Predicates.notNull()));
        SQLiteDatabase ymkDatabase = AppContextHolder.getWritableDatabase();
        // Marks the rows deleted in the cache table; the result is only logged.
        boolean write = SkuCacheDao.markAsDeleted(ymkDatabase, idsToMark);
        ConsultationModeUnit.log("SkuManager",
                "SkuCacheDAO.markAsDeleted success=" + write + " marked ids:" + idsToMark);

        // Lists.transform is a lazy view, so each lookup runs when removeSkuInternal reads the
        // list.
        List<SkuMetadata> skusToDelete =
                Lists.transform(
                        ImmutableList.copyOf(idsToMark),
                        new Function<String, SkuMetadata>() {
                            @Override
                            public SkuMetadata apply(String guid) {
                                return lookupSkuMetadata(language, guid);
                            }
                        });

        // thorough is false, so the SKUs leave only the memory cache; templates and files stay,
        // which lets unmarkSkusDeleted restore them.
        getInstance().removeSkuInternal(ymkDatabase, skusToDelete, false, language);
        TemplateUtils.refreshTemplates();
    }

    private static SkuMetadata lookupSkuMetadata(
            final String languageSkuGuid, final String guid) {
        StringNormalizer.checkNotNull(guid);

        SkuManager skuUnit = getSkuUnit(languageSkuGuid);
        // Reads the type cache of the language key passed as languageSkuGuid.
        return skuUnit.getSku(guid);
    }

    public static void unmarkSkusDeleted(List<String> guids) {
        // The guids are not null-filtered here, unlike markSkusDeleted.
        boolean write = SkuCacheDao.unmarkDeleted(AppContextHolder.getWritableDatabase(), guids);

        // Restored in the display-language cache only.
        getInstance().cache.getTypeCache(DisplayNameResolver.resolveDisplayName()).restoreSkus(guids);
        ConsultationModeUnit.log(
                "SkuManager", "SkuCacheDAO.unmarkDeleted success=" + write + " unmarked ids:" + guids);

        TemplateUtils.refreshTemplates();
    }

    private static Single<Collection<String>> fetchAllSkus(final SkuMetadataRequest.Params params) {
        // The category list is fetched at the params' priority before the guid query; its response
        // is not used by the query.
        return new NetworkApi.FetchAllTask()
                .setPriority(params.priority)
                .fetch()
                .flatMap(
                        new io.reactivex.functions.Function<CategoryListResponse, SingleSource<? extends Collection<String>>>() {
                            @Override
                            public SingleSource<? extends Collection<String>> apply(CategoryListResponse r)
                                    throws Exception {
                                return SkuFetcher.fetchGuids(params);
                            }
                        })
                ;
    }

    /**
     * Servers return SKUs of every status (unreleased ones too) in SECRET builds or sku test mode.
     */
    public static boolean isIgnoreStatusEnabled() {
        // Either condition alone is enough.
        return BuildMode.SECRET.isCurrent() || QuickLaunchPreferenceHelper.QuickLaunchDefaults.isSkuTestEnabled();
    }

    public static boolean isDateCheckBypassed() {
        boolean result = BuildMode.SECRET.isCurrent() || QuickLaunchPreferenceHelper.QuickLaunchDefaults.isSkuTestEnabled();
        // SECRET builds and test mode always bypass. Otherwise the test config file, when present,
        // decides. Example: a normal build with a config file saying bypass gives true; without a
        // config file, false.
        return TestConfigHelper.getInstance().hasConfigFile() && !result
                ? TestConfigHelper.getInstance().isSkuBypassDateCheck()
                : result;
    }

    void resetMemoryCache() {
        ConsultationModeUnit.log("SkuManager", "reset memory cache in SkuManager", new NotAnError());
        // Clears every language's type cache, not only the display language's.
        cache.clearAll();
    }

    public void cancelGenericAndClearDfp() {
        // Not awaited: the DFP clear below runs before the cancel finishes.
        cancelGenericDownload().subscribe(RxObservers.silent());

        cache.getTypeCache(DisplayNameResolver.resolveDisplayName()).clearDfp();
    }

    public void clearAll2() {
        // Throws on the main thread; the work below touches the database and files.
        ThreadUtils.checkBackgroundThread();

        ConsultationModeUnit.log("SkuManager", "clearAll()", new NotAnError());
        DebugTrace.TraceSpan span = DebugTrace.begin("SkuManager", "cleanSkuAndAllCaches");
        DebugTrace.TraceSpan subSpan = DebugTrace.begin("SkuManager", "YMKDatabase.getWritableDatabase");
        final SQLiteDatabase ymkDatabase = AppContextHolder.getWritableDatabase();
        subSpan.close();

        // A null database ends the call with nothing cleared and the load state kept.
        if (ymkDatabase == null) {
            Log.e(
                    "SkuManager", "YMKDatabase.getWritableDatabase returns null!", new NullPointerException());
            return;
        }

        // Loaded once, and used for every language below.
        final NotRemovableSkus notRemovableTable = NotRemovableSkus.load(ymkDatabase);

        subSpan = DebugTrace.begin("SkuManager", "SkuCacheDAO.getAllIds");
        // One pass per recorded language: pick the unprotected SKUs, delete their templates in a
        // transaction, then delete their files.
        for (String guid : SkuCache.getLanguageRecord().getLanguages()) {
            List<String> oldSku = SkuCacheDao.getSkuGuids(ymkDatabase, guid);
            subSpan.close();

            final List<String> skuToClean = new ArrayList<>();
            // With no protected SKU ids, every stored SKU of the language is cleaned.
            if (CollectionUtils.isEmpty(notRemovableTable.notRemovableSkuIds)) {
                skuToClean.addAll(oldSku);
                ConsultationModeUnit.log(
                        "SkuManager",
                        "delete all sku data and downloaded files, because notRemovableTable.notRemovableSkuIds is empty");
            } else {
                for (String id : oldSku) {
                    if (!notRemovableTable.notRemovableSkuIds.contains(id)) {
                        skuToClean.add(id);
                        ConsultationModeUnit.log(
                                "SkuManager", "delete sku data and download files, id: " + id);
                    } else {
                        ConsultationModeUnit.log("SkuManager", "keep sku data and download files, id: " + id);
                    }
                }
            }

            // Template rows are deleted in one transaction per language.
            boolean result = CursorUtil
                    .callInTransaction(
                            ymkDatabase,
                            () -> {
                                DebugTrace.TraceSpan ts = DebugTrace
                                        .begin("SkuManager",
                                                "TemplateUtils.deleteSkuTemplates, " + skuToClean.size() + " skus will be deleted...")
                                ;
                                boolean result1 = PanelDataCenter.deleteSkuTemplates(ymkDatabase, skuToClean, notRemovableTable.notRemovablePatternPaletteIds);
                                ts.close();
                                return result1;
                            },
                            YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA_AND_TEMPLATE)
                    ;

            // A failed transaction ends the whole call: file deletion, the SkuCache eviction and
            // the state resets are skipped for this and later languages.
            if (!result) {
                return;
            }

            for (String id : skuToClean) {
                subSpan = DebugTrace.begin("SkuManager", "getSkuMetadataByGUID");
                // Deleted SKUs are included only for ids SkuController.isInWhiteList accepts.
                SkuMetadata metadata = getDefaultSkuUnit2().getSku(id, SkuController.isInWhiteList(id));
                subSpan.close();

                // When the memory lookup gives PERFECT_SKU, the SkuCacheDao row for this language
                // is tried instead.
                if (metadata == PERFECT_SKU) {
                    metadata = SkuCacheDao.getSkuMetadata(ymkDatabase, id, guid);
                    if (metadata == null) {
                        metadata = PERFECT_SKU;
                    }
                }

                // Files are deleted only for a real metadata object, never for the PERFECT_SKU
                // sentinel.
                if (metadata == PERFECT_SKU) {
                    continue;
                }

                subSpan = DebugTrace.begin("SkuManager", "deleteDownloadFiles");
                // The folders without a language part; deleteLanguageDownloadFiles handles the
                // per-language ones.
                deleteDownloadFiles(metadata);
                subSpan.close();

            }
        }

        subSpan = DebugTrace.begin("SkuManager", "SkuCacheHelper.evictAll");
        // The SkuCache metadata goes after all files, and only if every language's transaction
        // succeeded.
        boolean result = SkuCache.deleteAllSkuMetadata();
        subSpan.close();
        ConsultationModeUnit.log("SkuManager", "SkuCacheHelper.evictAll() return " + result);

        localInitState.set(new LocalLoadState());
        // A new state and no cached completable make the next loadLocalSkus load from scratch.
        localInitCompletable.set(null);
        // The old subject is swapped out and completed, so boostPriority waiters on it finish
        // instead of waiting forever.
        localLoadSubject.getAndSet(ReplaySubject.<LocaleSkuKey>create().toSerialized())
                .onComplete();

        subSpan = DebugTrace.begin("SkuManager", "resetData");
        // Memory cache and product preview cache are cleared last, after the database and files.
        resetMemoryCache();
        subSpan.close();

        subSpan = DebugTrace.begin("SkuManager", "SkuRequester.RequestProductPreview.cleanCache");
        SkuRequester.ProductPreviewSync.resetPreviewCache();
        subSpan.close();

        ConsultationModeUnit.log("SkuManager", "end of clearAll()");

        span.close();
    }

    public void removeSku(final SkuMetadata metadata, final String guid) {
        // thorough is true: memory, template rows and files all go, except for protected SKUs.
        removeSkuInternal(AppContextHolder.getWritableDatabase(), Collections.singletonList(metadata), true, guid);
    }

    private void removeSkuInternal(SQLiteDatabase ymkDatabase, List<SkuMetadata> metadataList,
            boolean thorough, String guid) {
        // An empty or null list is logged and ignored.
        if (CollectionUtils.isEmpty(metadataList)) {
            NullPointerException npe = new NullPointerException();
            Log.e("SkuManager", "removeSku error", npe);
            ConsultationModeUnit.log("SkuManager", "removeSku error", npe);
            return;
        }

        ConsultationModeUnit.log("SkuManager",
                "[removeSku] sku ids: " + Lists.transform(metadataList, SkuMetadata::getGuid));

        // The memory cache is always updated, thorough or not.
        cache.getTypeCache(guid).removeSkus(metadataList, thorough);

        if (thorough) {
            // Protected SKU ids keep their templates and files; only the protected pattern palette
            // ids are passed down for template deletion.
            NotRemovableSkus table = NotRemovableSkus.load(ymkDatabase);

            List<SkuMetadata> toDeleteMetas = new ArrayList<>();
            for (SkuMetadata metadata : metadataList) {
                if (!table.notRemovableSkuIds.contains(metadata.getGuid())) {
                    toDeleteMetas.add(metadata);
                }
            }

            List<String> skuIdsToDelete = Lists.transform(toDeleteMetas, SkuMetadata::getGuid);
            boolean deleteSuccess = PanelDataCenter.deleteSkuTemplates(ymkDatabase, skuIdsToDelete, table.notRemovablePatternPaletteIds);
            // Files are deleted only after template deletion succeeds, so rows never point at
            // removed files.
            if (deleteSuccess) {
                for (SkuMetadata metadata : toDeleteMetas) {
                    deleteDownloadFiles(metadata);
                }
            }

            ConsultationModeUnit.log("SkuManager", "[removeSku] delete data sku ids: " + skuIdsToDelete);
        }
    }

    public void updateSkus(final List<SkuMetadata> skusToUpdate,
            final String guid) {
        // The runnable below runs at once on the calling thread; it is not posted anywhere.
        final SQLiteDatabase ymkDatabase = AppContextHolder.getWritableDatabase();
        new Runnable() {
            @Override
            public void run() {
                // Memory first, then templates and files, then a new parse; a failure in the
                // middle step throws before any parsing.
                removeSkuInternal(ymkDatabase, skusToUpdate, false, guid);
                deleteTemplatesAndFiles();
                parseAndClearMetadata();
            }

            void deleteTemplatesAndFiles() {
                NotRemovableSkus table = NotRemovableSkus.load(ymkDatabase);

                // Templates are deleted for every SKU in the list, protected ones included, with
                // only protected palette ids spared.
                boolean deleteSuccess =
                        PanelDataCenter
                                .deleteSkuTemplates(
                                        ymkDatabase,
                                        Lists.transform(skusToUpdate, SkuMetadata::getGuid),
                                        table.notRemovablePatternPaletteIds);
                if (!deleteSuccess) {
                    // A failed delete throws, so the caller sees the update fail and no parse
                    // runs.
                    throw new SQLiteException();
                }

                for (SkuMetadata metadata : skusToUpdate) {
                    // Protected SKUs keep their files.
                    if (table.notRemovableSkuIds.contains(metadata.getGuid())) {
                        continue;
                    }

                    // The stored row, when present, gives the folders of the old download.
                    SkuMetadata metadataInDb =
                            SkuMetadataDao.getSkuMetadata(AppContextHolder.getReadableDatabase(), metadata.getGuid(), guid)
                            ;

                    if (metadataInDb != null) {
                        metadata = metadataInDb;
                    }
                    // The folders of this language only.
                    deleteLanguageDownloadFiles(metadata, guid);
                }
            }

            void parseAndClearMetadata() {
                for (SkuMetadata metadata : skusToUpdate) {
                    // The handler runs for each SKU, then its metadata row for the language is
                    // deleted.
                    new SkuDownloadHandlers.SkuDownloadAllHandler(metadata, guid).run();
                    SkuMetadataDao.delete(AppContextHolder.getWritableDatabase(), metadata.getGuid(), guid);
                }
            }
        }.run();
    }

    public void removeUnusedSkus(SQLiteDatabase ymkDatabase) {
        // Throws on the main thread; the BA query below blocks for up to 5 seconds.
        ThreadUtils.checkBackgroundThread();

        try {
            List<String> vcSkuList =
                    QuickLaunchPreferenceHelper
                            .getStringList("PREFERENCE_KEY_VIDEO_CONSULTATION_SKUS")
                            ;
            // With no saved consultation SKUs, every stored SKU is removed.
            if (CollectionUtils.isEmpty(vcSkuList)) {
                removeSkus(ymkDatabase, SkuCacheDao.getAllSkuIds(ymkDatabase));
                return;
            }

            boolean isPurchased = false;
            // With no current user, id -1 is sent; the query waits at most 5 seconds and a timeout
            // goes to the catch below.
            DoNetworkBA.Result<DoNetworkBA.IsBAResult> isB = VideoConsultationUtility.queryIsBA(
                    AccountManager.getCurrentUser() != null ? AccountManager.getCurrentUser().id : -1L,
                    false).get(5L, TimeUnit.SECONDS);
            // Any non-null result counts, whatever its content.
            if (isB != null && isB.getResult() != null) {
                isPurchased = true;
            }

            // A BA keeps the consultation SKUs; anyone else has every stored SKU removed.
            removeSkus(
                    ymkDatabase, SkuCacheDao.getAllSkuIds(ymkDatabase),
                    isPurchased ? vcSkuList : Collections.<String>emptyList());
        } catch (Throwable tr) {
            // Any failure, a timeout included, removes every stored SKU.
            ConsultationModeUnit.log("SkuManager", "", tr);
            removeSkus(ymkDatabase, SkuCacheDao.getAllSkuIds(ymkDatabase));
        }
    }

    private void removeSkus(SQLiteDatabase ymkDatabase, List<String> skuList) {
        // No preservation list, so every listed SKU goes.
        removeSkus(ymkDatabase, skuList, null);
    }

    /**
     * skuMetadatas is not cleared between languages: the first language's pass deletes the cache
     * rows of every language, so later languages reuse the entries found before. Skus the lookup
     * does not find are skipped.
     */
    private void removeSkus(SQLiteDatabase ymkDatabase, List<String> skuList,
            List<String> preservationList) {
        List<String> skuIds = new ArrayList<>();
        for (String skuId : skuList) {
            // A null or empty preservation list preserves nothing.
            if (CollectionUtils.isEmpty(preservationList) || !preservationList.contains(skuId)) {
                skuIds.add(skuId);
            }
        }
        // Nothing left to remove ends the call early.
        if (CollectionUtils.isEmpty(skuIds)) {
            return;
        }

        List<SkuMetadata> skuMetadatas = new ArrayList<>();
        for (String guid : SkuCache.getLanguageRecord().getLanguages()) {

            for (String skuId : skuIds) {
                // The row is read before the deletes below remove it, since its metadata is needed
                // for the file paths.
                SkuMetadata metadata = SkuCacheDao.getSkuMetadata(ymkDatabase, skuId, guid);
                // Deleted without a language, so the first language's pass removes the cache rows
                // of every language.
                SkuCacheDao.delete(ymkDatabase, skuId);
                SkuMetadataDao.delete(ymkDatabase, skuId, guid);

                if (metadata != null) {
                    skuMetadatas.add(metadata);
                }
            }

            // Each pass runs on everything gathered so far, so SKUs found in an earlier language
            // are removed again for this one.
            removeSkuInternal(ymkDatabase, skuMetadatas, true, guid);

        }
    }

    private static boolean deleteLanguageDownloadFiles(SkuMetadata metadata, String languageKey) {
        // Starts true and ands in each folder's result; after the first failure && skips the
        // remaining deletes and the result is false.
        boolean fileRemoved = true;
        for (SkuDownloader.DownloadType type : SkuDownloader.DownloadType.values()) {
            fileRemoved = fileRemoved
                    && StreamUtils.deleteFile(new File(SkuDownloader.getTypeFolderPath(metadata, type, languageKey)));
        }
        // True only if every folder of every type was deleted.
        return fileRemoved;
    }

    private static boolean deleteDownloadFiles(SkuMetadata metadata) {
        // Same walk as deleteLanguageDownloadFiles with a null language, for the folders without a
        // language part.
        boolean fileRemoved = true;
        for (SkuDownloader.DownloadType type : SkuDownloader.DownloadType.values()) {
            fileRemoved = fileRemoved
                    && StreamUtils.deleteFile(new File(SkuDownloader.getTypeFolderPath(metadata, type, null)));
        }
        return fileRemoved;
    }

    public static SkuManager getSkuUnit(final String key) {
        // A new SkuManager over the key's type cache on each call; no cache is loaded here.
        return getInstance().createSkuUnit(key);
    }

    public static SkuManager getDefaultSkuUnit() {
        // Goes through the instance so the display-language cache is loaded if needed.
        return getInstance().getDefaultSkuUnit2();
    }

    private SkuManager createSkuUnit(final String guid) {
        // getTypeCache, unlike getOrLoadTypeCache, does not load a missing cache.
        final SkuMemoryCache.TypeCache cache = this.cache.getTypeCache(guid);
        return new SkuManager(cache);
    }

    public SkuManager getDefaultSkuUnit2() {
        // The display language is resolved on every call, so the wrapper follows the language in
        // effect at the time of the call.
        final SkuMemoryCache.TypeCache cache = this.cache.getOrLoadTypeCache(DisplayNameResolver.resolveDisplayName());
        return new SkuManager(cache);
    }

    /**
     * @return true if the sku is out of its valid date range, only when isTempApply == false
     * and the date check is not bypassed
     */
    static boolean isOutOfDate(
            SkuMetadata metadata,
            boolean isTempApply) {
        long currentUtcTime = System.currentTimeMillis();
        long startTime = metadata.getStartTime();
        long endTime = metadata.getEndTime()
                ;
        // Example: start 1000, end 2000 and now 2500 gives expired; now 1500 does not.
        boolean isExpire = startTime > currentUtcTime || endTime < currentUtcTime;
        // Expired counts only when not a temp apply and the date check is not bypassed.
        return !isTempApply && !isDateCheckBypassed() && isExpire;
    }

    public static boolean matchesAnySubType(SkuMetadata metadata,
            Collection<ItemSubType> types) {
        // No sub types means any SKU matches.
        if (types.isEmpty()) {
            return true;
        }

        for (ItemSubType type : types) {
            // The first sub type the SKU has ends the search.
            if (SkuTemplateUtils.hasSubType(metadata, type)) {
                return true;
            }
        }
        return false;
    }

    public void putSkuIdsForKey(String storeKey, List<String> skuIds) {
        // The list is stored as given, so later changes by the caller show here.
        skuGuidsByKey.put(storeKey, skuIds);
    }

    public List<String> getSkuIdsForKey(String storeKey) {
        List<String> res = skuGuidsByKey.get(storeKey);
        // A missing or empty list gives an immutable empty list, never null.
        if (CollectionUtils.isEmpty(res)) {
            return Collections.emptyList();
        }
        return res;
    }

    public void clearSkuIdsByKey() {
        skuGuidsByKey.clear();
    }

    public boolean containsSkuIdForKey(String storeKey, String skuId) {
        List<String> res = skuGuidsByKey.get(storeKey);
        return !CollectionUtils.isEmpty(res) && !res.contains(skuId);
    }

    /**
     * Shows "Sku Downloads ready/queued" toasts. onSkusQueued collects guids not yet cached and
     * onSkuReady counts each once. Counts are buffered in 100 ms windows, and only the last count
     * of each window is shown, on the main thread while an activity is resumed.
     */
    private final class DownloadProgressListener extends SkuDownloadListener {
        private final PublishSubject<Integer> progressSubject = PublishSubject.create();
        /**
         * Only changed inside the synchronized onSkuReady.
         */
        private volatile int readyCount;
        private final Collection<String> readyIds = new ArrayList<>();
        private final String languageKey;
        /**
         * Immutable lists, replaced whole on each queue call so the map step can read size() under
         * the same monitor.
         */
        private Collection<String> queuedIds;

        private DownloadProgressListener(String languageKey) {
            // The subscription lasts as long as this listener; a window with no counts is filtered
            // out.
            progressSubject
                    .buffer(100L, 100L, TimeUnit.MILLISECONDS)
                    .filter(
                            new Predicate<List<Integer>>() {
                                @Override
                                public boolean test(List<Integer> list) throws Exception {
                                    return !CollectionUtils.isEmpty(list);
                                }
                            })
                    .map(
                            new io.reactivex.functions.Function<List<Integer>, CharSequence>() {
                                @Override
                                public CharSequence apply(List<Integer> list) throws Exception {
                                    synchronized (DownloadProgressListener.this) {
                                        // Only the last count in the window is shown. Example:
                                        // counts [3, 4, 5] in one window with 12 queued show "Sku
                                        // Downloads 5/12" once.
                                        int progress = list.get(list.size() - 1);
                                        return Joiner.on("/")
                                                .appendTo(
                                                        new StringBuilder("Sku Downloads "),
                                                        Integer.valueOf(progress),
                                                        Integer.valueOf(queuedIds.size()));
                                    }
                                }
                            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<CharSequence>() {
                                @Override
                                public void accept(CharSequence message) {
                                    // Toasts appear only while an activity is resumed; counts from
                                    // other times are dropped.
                                    if (lifecycleCallbacks.isInForeground()) {
                                        new ToastUtils.ToastBuilder().defaults().message(message).show();
                                    }
                                }
                            },
                            io.reactivex.internal.functions.Functions.emptyConsumer());
            this.languageKey = languageKey;
        }

        @Override
        synchronized void onSkusQueued(Collection<SkuMetadata> skus) {
            // A null metadata entry becomes an empty guid.
            Collection<String> guids = Collections2.transform(skus, new Function<SkuMetadata, String>() {
                @Override
                public String apply(SkuMetadata metadata) {
                    return metadata != null ? metadata.getGuid() : "";
                }
            });

            SkuMemoryCache.TypeCache cache = SkuManager2.this.cache.getTypeCache(languageKey);
            // The first batch takes the guids not already cached; later batches add only guids
            // neither cached nor queued, keeping their order.
            if (CollectionUtils.isEmpty(queuedIds)) {
                queuedIds =
                        ImmutableList.copyOf(Collections2.filter(guids, Predicates.not(Predicates.in(cache.getAllSkuIds()))));
            } else {
                Collection<String> addition =
                        ImmutableList
                                .copyOf(Collections2.filter(
                                        guids,
                                        Predicates.not(Predicates.or(Predicates.in(cache.getAllSkuIds()), Predicates.in(queuedIds)))));
                queuedIds = ImmutableList.copyOf(Iterables.concat(queuedIds, addition));
            }
        }

        @Override
        synchronized void onSkuReady(String guid) {
            // Guids not queued or already counted are ignored, so the count never exceeds the
            // queued total.
            if (!queuedIds.contains(guid) || readyIds.contains(guid)) {
                return;
            }

            readyIds.add(guid);
            progressSubject.onNext(++readyCount);
        }
    }

    /**
     * Both callbacks come from downloadSkuByMetadata: onSkusQueued once per batch before any
     * download, onSkuReady per successful SKU.
     */
    private abstract static class SkuDownloadListener {
        abstract void onSkuReady(String guid);

        abstract void onSkusQueued(Collection<SkuMetadata> skus);
    }

    static final class ActivityResumeTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Written by the resume and pause callbacks and read by the toast subscriber on the main
         * thread.
         */
        private boolean resumed;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // A resume sets it; the next pause clears it.
            resumed = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        boolean isInForeground() {
            // True between a resume and the next pause.
            return resumed;
        }
    }

    static boolean isNotCurrentLanguage(CharSequence language) {
        // TextUtils.equals treats two nulls as equal. Example: current "en" and request "en" gives
        // false, so work goes on; request "fr" or null gives true, so it is cancelled.
        return !TextUtils.equals(CommonParams.getCurrentLanguage(), language);
    }
}
