/*
 * Holds, for one beauty mode, the SKU sets loaded from the panel data center, indexed by guid and
 * by category, plus the selected set and a brand pattern setting guarded by a fair read-write
 * lock. getSkuSetObservable builds one cached load of the mode's sets, and registerSkuSet fills
 * the maps as each set arrives, so the lookups find nothing until that load has run. Each
 * SkuSetData starts loading its items when built and loads its patterns on demand, both as cached
 * Rx sources. Static helpers fetch set ids from the brand setting or the server, fetch and save
 * the sets in chunks, decode palette colours from a pattern's metadata, and track excluded set
 * ids.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSet;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuSetProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchConfigListTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchSkuSetTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public class SkuSetUnit {
    /**
     * Shared instance with no activity and the UNDEFINED mode, whose listener is the no-op one.
     */
    @SuppressLint("StaticFieldLeak")
    public static final SkuSetUnit DEFAULT = new SkuSetUnitBuilder(null, BeautyMode.UNDEFINED).build();

    public static final String hairMenuIcon = SkuTemplateUtils.getAssetPath("img_menu_hair_sku_l.png");

    @FunctionalInterface
    public interface SeriesChangeListener {

        /**
         * A listener that does nothing. The builder uses it by default and in place of null.
         */
        SeriesChangeListener NO_OP = (skuSetUnit, sku, fromUser) -> ignoreSeriesChange(skuSetUnit, sku, fromUser);

        static void ignoreSeriesChange(final SkuSetUnit skuUnit, final SkuMetadata sku, final boolean fromUser) {
        }

        void onSeriesChange(final SkuSetUnit skuUnit, final SkuMetadata sku, boolean fromUser);

    }

    private final BeautyMode beautyMode;
    private final SeriesChangeListener listener;
    private final Activity activity;

    /**
     * Maps each category to a one-element list holding the placeholder SKU made for the first set
     * seen in that category.
     */
    private final Map<String, List<SkuMetadata>> skuMetadataMap = new ConcurrentHashMap<>();
    /**
     * Maps each category to every set registered for it, in arrival order.
     */
    private final Map<String, List<SkuSetData>> skuSetDataMap = new ConcurrentHashMap<>();
    /**
     * Maps each set guid to its data. A later set with the same guid replaces the entry here but
     * is still appended to its category list.
     */
    private final Map<String, SkuSetData> skuSetDataById = new ConcurrentHashMap<>();
    private SkuController.PatternData brandSetting = SkuController.PatternData.EMPTY;

    private SkuSetData currentSkuSetData = SkuSetData.EMPTY;

    /**
     * Built once by getSkuSetObservable and volatile for the double-checked creation there.
     */
    private volatile Completable loadCompletable;

    /**
     * Fair mode, so waiting threads get the lock roughly in arrival order.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Guards only the lazy creation of loadCompletable.
     */
    private final Object syncLock = new Object();

    SkuSetUnit(SkuSetUnitBuilder builder) {
        this.beautyMode = builder.mode;
        this.listener = builder.listener;
        this.activity = builder.activity;
    }

    public SkuSetData getCurrentSkuSetData() {
        return callLocked(readLock, this::readCurrentSkuSetData);
    }

    private SkuSetData readCurrentSkuSetData() throws Exception {
        return currentSkuSetData;
    }

    public void setBrandSetting(SkuController.PatternData patternData) {
        callLocked(writeLock, () -> storeBrandSetting(patternData));
    }

    private SkuController.PatternData storeBrandSetting(SkuController.PatternData patternData) throws Exception {
        brandSetting = patternData;
        return patternData;
    }

    /** The selected SKU set; {@link #getCurrentSkuSetData()}. */
    public SkuSetData getSelectedData() {
        return getCurrentSkuSetData();
    }

    /** Selects the SKU set; {@link #setCurrentSkuSetData}. */
    public void setSelectedData(SkuSetData skuSetData) {
        setCurrentSkuSetData(skuSetData);
    }

    /** The brand setting; {@link #setBrandSetting}. */
    public void setPatternData(SkuController.PatternData patternData) {
        setBrandSetting(patternData);
    }

    /** The SKU that stands for the set's palette; {@link #toSkuMetadata(SkuSetData)}. */
    public static SkuMetadata getPaletteGuid(SkuSetData skuSetData) {
        return toSkuMetadata(skuSetData);
    }

    /** The pattern's palette colours ({@link #getPaletteColors}) as makeup colours. */
    public static List<YMKPrimitiveData.MakeupColor> getMakeupColors(SkuSetSupportedPattern skuSetSupportedPattern) {
        List<YMKPrimitiveData.MakeupColor> makeupColors = new ArrayList<>();
        for (YMKPrimitiveData.Color color : getPaletteColors(skuSetSupportedPattern)) {
            makeupColors.add(color instanceof YMKPrimitiveData.MakeupColor ? (YMKPrimitiveData.MakeupColor) color
                    : new YMKPrimitiveData.MakeupColor(color));
        }
        return makeupColors;
    }

    public void setCurrentSkuSetData(SkuSetData skuSetData) {
        callLocked(writeLock, () -> storeCurrentSkuSetData(skuSetData));
        // Runs after the write lock is released, except when called from reset, where the outer
        // write lock is still held.
        showDebugInfo();
    }

    private SkuSetData storeCurrentSkuSetData(SkuSetData skuSetData) throws Exception {
        currentSkuSetData = skuSetData;
        return skuSetData;
    }

    public void reset() {
        runLocked(writeLock, this::resetInternal);
    }

    private void resetInternal() {
        // Each setter takes the write lock again while reset already holds it. This works because
        // the write lock is reentrant.
        setCurrentSkuSetData(SkuSetData.EMPTY);
        setBrandSetting(SkuController.PatternData.EMPTY);
    }

    public List<SkuMetadata> getSkuMetadataList(String category) {
        // Returns the stored list itself, or null when no set of that category was registered.
        return skuMetadataMap.get(category);
    }

    public List<SkuSetData> getSkuSetDataList(String category) {
        // Returns the stored live list or null. Unlike loadSkuSets, it neither copies the list nor
        // defaults to an empty one.
        return skuSetDataMap.get(category);
    }

    /** The sets of the key: the set of that guid, else the sets of that category; empty when none. */
    public List<SkuSetData> loadSkuSets(String key) {
        // ConcurrentHashMap rejects null keys, hence the null checks. A guid match wins over a
        // category with the same text, and the category list is copied so callers cannot change
        // the stored one.
        final SkuSetData byId = key == null ? null : skuSetDataById.get(key);
        if (byId != null) {
            return Collections.singletonList(byId);
        }
        final List<SkuSetData> byCategory = key == null ? null : skuSetDataMap.get(key);
        return byCategory == null ? Collections.<SkuSetData>emptyList() : new ArrayList<>(byCategory);
    }

    /** The SKU sets listed under the key; {@link #loadSkuSets(String)}. */
    public List<SkuSetData> getSkus(String skuSetKey) {
        return loadSkuSets(skuSetKey);
    }

    /** The known SKUs of the guids, in that order; unknown guids are left out. */
    public List<SkuMetadata> getSkus(Collection<String> skuGuids) {
        final List<SkuMetadata> skus = new ArrayList<>();
        for (String guid : skuGuids) {
            // Looks each guid up in the default SKU unit and keeps the input order. Duplicate
            // guids in the input give duplicate entries.
            final SkuMetadata sku = SkuManager2.getDefaultSkuUnit().getSku(guid, true);
            if (sku != null) {
                skus.add(sku);
            }
        }
        return skus;
    }

    public SkuSetData getSkuSetData(String skuSetId) {
        // Null when the load has not registered a set with that guid.
        return skuSetDataById.get(skuSetId);
    }

    /**
     * The known SKUs of the set's palette items; empty for an unknown set. Waits for the set's items,
     * so it must run off the main thread.
     */
    public List<SkuMetadata> getSetSkuMetadataList(String skuSetId) {
        final SkuSetData data = skuSetId == null ? null : skuSetDataById.get(skuSetId);
        return data == null ? new ArrayList<SkuMetadata>() : getSkus(data.getPaletteSkuGuids());
    }

    private void showDebugInfo() {
        // Debug output appears only when the test config enables it and the activity is alive.
        // Nothing happens for the EMPTY selection or when the layout has no debug text view.
        if (TestConfigHelper.getInstance().isShowSkuDebugInfo() && PromisedTaskUtils.isAlive(activity)) {
            final TextView textView = (TextView) activity.findViewById(R.id.sku_debug_info_text);
            if (textView != null && currentSkuSetData != SkuSetData.EMPTY) {
                // The items come from the set's cached source and are shown on the main thread.
                currentSkuSetData.getSkuSetInfoObservable()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(RxObservers.of(dummy -> updateDebugInfo(textView, dummy)));
                return;
            }
        }
    }

    /**
     * Shows the selected set's guid, then one line per item with its SKU guid and SKU item guid.
     * It touches views, so it runs on the main thread.
     */
    private void updateDebugInfo(TextView textView, Collection dummy) throws Exception {
        textView.setVisibility(View.VISIBLE);

        StringBuilder sb = new StringBuilder();
        sb.append("sku set id: ");
        sb.append(currentSkuSetData.getSkuSet().getGuid());
        sb.append("\n");

        for (SkuSetItem skuSetItem : (Collection<SkuSetItem>) dummy) {
            sb.append("sku guid: ");
            sb.append(skuSetItem.getSkuGuid());
            sb.append(", ");
            sb.append("sku item guid: ");
            sb.append(skuSetItem.getSkuItemGuid());
            sb.append("\n");
        }

        textView.setText(sb.toString());
    }

    public static SkuMetadata toSkuMetadata(SkuSetData skuSetData) {
        return toSkuMetadata(skuSetData.getSkuSet());
    }

    public static SkuMetadata toSkuMetadata(SkuSet skuSet) {
        // Every set maps to the same fixed SKU id, so these SKUs differ only by the name, type,
        // category and set guid copied here.
        return new SkuMetadata.Builder("SKU_SET_SKU_ID")
                .setName(skuSet.getName())
                .setType(skuSet.getType())
                .setCategory(skuSet.getCategory())
                .setSkuSetGuid(skuSet.getGuid())
                .build();
    }

    /**
     * Queries the mode's sets by its feature type name, flattens each emitted collection into
     * single sets and registers each one. cache() makes the query run on the first subscription
     * only, and later subscribers get the replayed completion.
     */
    private Completable buildSkuSetObservable() {
        return PanelDataCenter.SkuSetCenter.getSkuSets(
                beautyMode.getFeatureType().toString())
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .map(this::registerSkuSet)
                .ignoreElements()
                .cache();
    }

    /**
     * Returns true only to fit map, and ignoreElements discards the result. For example, sets A
     * and B of category c give one placeholder SKU under c, A and B under their guids, and [A, B]
     * under c. Unlike toSkuMetadata, the placeholder carries no set guid.
     */
    private Boolean registerSkuSet(SkuSet skuSet) throws Exception {
        String category = skuSet.getCategory();

        List<SkuMetadata> existingSkus = skuMetadataMap.get(category);
        if (existingSkus == null) {
            SkuMetadata sku = new SkuMetadata.Builder("SKU_SET_SKU_ID")
                    .setName(skuSet.getName())
                    .setType(skuSet.getType())
                    .setCategory(skuSet.getCategory())
                    .build();
            skuMetadataMap.put(category, Lists.newArrayList(sku));
        }

        SkuSetData skuSetData = new SkuSetData(skuSet);
        skuSetDataById.put(skuSet.getGuid(), skuSetData);
        List<SkuSetData> skuSetDataList = skuSetDataMap.get(category);
        if (skuSetDataList != null) {
            skuSetDataList.add(skuSetData);
            skuSetDataMap.put(category, skuSetDataList);
        } else {
            skuSetDataList = Lists.newArrayList(skuSetData);
            skuSetDataMap.put(category, skuSetDataList);
        }

        return true;
    }

    public Completable getSkuSetObservable() {
        // The volatile read skips locking once the load is built. The second check inside syncLock
        // keeps two threads from building two loads.
        if (loadCompletable == null) {
            synchronized (syncLock) {
                if (loadCompletable == null) {
                    return loadCompletable = buildSkuSetObservable();
                }
            }
        }

        return loadCompletable;
    }

    protected void notifySeriesChange(SkuMetadata metadata, boolean fromUser) {
        listener.onSeriesChange(this, metadata, fromUser);
    }

    public static List<YMKPrimitiveData.Color> getPaletteColors(SkuSetSupportedPattern skuSetSupportedPattern) {
        // A null pattern, or a reference list that parses empty, gives an empty list.
        if (skuSetSupportedPattern == null) {
            return Collections.emptyList();
        }

        String references = skuSetSupportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);

        // The COLOR_REFERENCES metadata value is JSON for a list of ColorReference, each naming a
        // palette guid with a colour intensity and a shine intensity.
        List<SkuSetSupportedPattern.ColorReference> colorReferenceList = (List<SkuSetSupportedPattern.ColorReference>) BaseResponse.GSON.fromJson(
                references, new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>(){}.getType());
        if (CollectionUtils.isEmpty(colorReferenceList)) {
            return Collections.emptyList();
        }

        List<YMKPrimitiveData.Color> ymkColors = new ArrayList<>();
        for (SkuSetSupportedPattern.ColorReference ref : colorReferenceList) {
            // Each colour of a referenced palette gets that reference's intensities set on the
            // returned colour objects, and palettes are appended in reference order. For example,
            // references to palettes of 2 and 3 colours give 5 colours, the first 2 carrying the
            // first reference's intensities.
            List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(PanelDataCenter.getPalette(ref.paletteGuid));
            for (YMKPrimitiveData.Color c : colors) {
                c.setColorIntensity(ref.colorIntensity);
                c.setShineIntensity(ref.shineIntensity);
            }

            ymkColors.addAll(colors);
        }

        return ymkColors;
    }

    /**
     * Adapts a Runnable to callLocked by returning null as the Void result.
     */
    private static void runLocked(Lock lock, Runnable runnable) {
        callLocked(lock, () -> runRunnable(runnable));
    }

    private static Void runRunnable(Runnable runnable) throws Exception {
        runnable.run();
        return null;
    }

    /**
     * Runs the callable while holding the lock and releases it in finally. Any throwable is passed
     * to ExceptionUtils.propagate and its result is thrown.
     */
    private static <T> T callLocked(Lock lock, Callable<T> callable) {
        try {
            lock.lock();
            return callable.call();
        } catch (Throwable e) {
            throw ExceptionUtils.propagate(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * This method loads SkuSet data from BrandSetting or fetching from server.
     */
    public static Completable loadSkuSets() {
        // Log the SkuSetIDs of the brand setting
        List<String> ids = ConsultationModeUnit.getInstance().getSkuSetIds();
        // The brand-setting ids are only logged here. The chain below picks its own source, and
        // since just takes its value eagerly, the one-brand choice is fixed when this method is
        // called. It then fetches ids in chunks of 30, one chunk after another, and saves all
        // returned sets in one call. For example, 65 ids make requests of 30, 30 and 5, while no
        // ids make no request and an empty save.
        for (String id : ids) {
            Log.d("SkuSetUnit", "SkuSetID: " + id);
        }
        // Load SkuSet IDs from BrandSetting in one-brand mode,
        // otherwise from the server
        return Observable.just(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isOneBrandMode())
                .flatMap(SkuSetUnit::selectSource)
                .map(skuSetIds -> Lists.partition(skuSetIds, 30))
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .concatMapSingle((List<String> skuSetIds)->fetchSkuSets(skuSetIds))
                .concatMapIterable(SkuSetListResponse::convert)
                .toList()
                .flatMapCompletable(skuSets -> loadSkuSetsByIds(skuSets));
    }

    /** Fetches the SKU set list and stores it in the database; {@link #loadSkuSets()}. */
    public static Completable querySkuSetListAndInsertToDB() {
        return loadSkuSets();
    }

    private static ObservableSource<List<String>> selectSource(Boolean aBoolean) throws Exception {
        if (aBoolean) {
            return localSkuSetIds();  // Take the SkuSet IDs from the brand setting
        } else {
            return remoteSkuSetIds();  // Fetch the SkuSet IDs from the server
        }
    }

    private static SingleSource<SkuSetListResponse> fetchSkuSets(List<String> ids) throws Exception {
        // Makes one request for a chunk of at most 30 ids.
        return new FetchSkuSetTask(ids).fetch();
    }

    private static CompletableSource loadSkuSetsByIds(List<SkuSetListResponse.SkuSetEntry> ids) throws Exception {
        // Logs each entry and hands the whole list to saveSkuSets, whose completion ends
        // loadSkuSets.
        for (SkuSetListResponse.SkuSetEntry item : ids) {
            Log.d("SkuSetUnit", "getSkuSetList, skuSetId: " + item.skuSetId);
        }
        return PanelDataCenter.SkuSetCenter.saveSkuSets(ids);
    }
    private static Observable<List<String>> localSkuSetIds() {
        Log.d("SkuSetUnit", "getSkuSetIDListFromBrandSetting");
        // fromCallable defers reading the brand-setting ids until subscription.
        return Observable.fromCallable((Callable<List<String>>) SkuSetUnit::getBrandSettingSkuSetIds);
    }

    private static List getBrandSettingSkuSetIds() throws Exception {
        return ConsultationModeUnit.getInstance().getSkuSetIds();
    }

    private static Observable<List<String>> remoteSkuSetIds() {
        Log.d("SkuSetUnit", "getSkuSetIDListFromServer");
        // Takes the set ids from the config list response, in response order.
        return new FetchConfigListTask().fetch()
                .toObservable()
                .map(SkuSetUnit::extractSkuSetIds);
    }

    private static List extractSkuSetIds(SkuSetListResponse rsp) throws Exception {
        final List<String> ids = new ArrayList<>();
        for (SkuSetListResponse.SkuSet2 skuSet : rsp.getSkuSets()) {
            ids.add(skuSet.skuSetId);
        }
        return ids;
    }

    public static class SkuSetUnitBuilder {
        private final BeautyMode mode;
        /**
         * Defaults to NO_OP, so a unit built without setListener still has a listener.
         */
        private SeriesChangeListener listener = SeriesChangeListener.NO_OP;
        private final Activity activity;

        public SkuSetUnitBuilder(Activity activity, BeautyMode mode) {
            this.mode = mode;
            this.activity = activity;
        }

        public SkuSetUnitBuilder setListener(SeriesChangeListener listener) {
            // Null is replaced with NO_OP, so notifySeriesChange can call the listener without a
            // check.
            if (listener == null) {
                this.listener = SeriesChangeListener.NO_OP;
            } else {
                this.listener = listener;
            }
            return this;
        }

        public SkuSetUnit build() {
            return createSkuSetUnit(mode);
        }

        private SkuSetUnit createSkuSetUnit(BeautyMode beautyMode) {
            // HAIR_DYE gets the HairDyeSkuSetUnit subclass, and every other mode, UNDEFINED
            // included, gets the base class.
            switch(beautyMode) {
                case HAIR_DYE:
                    return new HairDyeSkuSetUnit(this);
                default:
                    return new SkuSetUnit(this);
            }
        }
    }

    public static class HairDyeSkuSetUnit extends SkuSetUnit {
        public HairDyeSkuSetUnit(SkuSetUnitBuilder builder) {
            super(builder);
        }
    }

    /**
     * One SKU set with its lazily loaded items and patterns. EMPTY wraps SkuSet.EMPTY and never
     * loads anything.
     */
    public static class SkuSetData {
        public static final SkuSetData EMPTY = new SkuSetData();

        private final SkuSet skuSet;
        /**
         * Replaced as a whole by setItemInfos, and readers get a read-only view of it.
         */
        private final List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.SkuItemInfo> itemInfos = new ArrayList<>();
        /**
         * Guards the lazy creation of the two cached sources and the storing of patterns.
         */
        private final Object lock = new Object();
        private volatile Single<Collection<SkuSetItem>> skuSetInfoSource;
        private volatile Collection<SkuSetSupportedPattern> patterns;
        private volatile Completable patternsObservable;

        private SkuSetData() {
            this.skuSet = SkuSet.EMPTY;
        }

        SkuSetData(SkuSet skuSet) {
            this.skuSet = skuSet;
            // Item loading starts as soon as a real set is wrapped.
            loadSkuSetInfo();
        }

        final void loadSkuSetInfo() {
            if (this.skuSet == SkuSet.EMPTY) {
                return;
            }

            if (skuSetInfoSource == null) {
                synchronized (lock) {
                    if (skuSetInfoSource == null) {
                        // cache() makes the query run once and replays its result. Subscribing
                        // with an empty observer starts the query now instead of at first use.
                        skuSetInfoSource = PanelDataCenter.SkuSetCenter.getSkuSetItems(skuSet.getGuid()).cache();
                        skuSetInfoSource.subscribe(RxObservers.empty());
                    }
                }
            }
        }

        public Completable loadPatterns() {
            if (skuSet == SkuSet.EMPTY) {
                return Completable.complete();
            }

            // A pattern query is built only while patterns is empty and none has been built. For
            // example, once setPatterns stores a non-empty collection before any load, this
            // returns Completable.complete() without querying.
            if (CollectionUtils.isEmpty(patterns)) {
                if (patternsObservable == null) {
                    synchronized (lock) {
                        if (patternsObservable == null) {
                            // @formatter:off
                            return patternsObservable = PanelDataCenter.SkuSetCenter.getSupportedPatterns(skuSet.getGuid())
                                    .map(this::storePatterns)
                                    .ignoreElement()
                                    .cache();
                            // @formatter:on
                        }
                    }
                }
            }

            // Later calls return the same cached load, which replays its completion, or complete()
            // when no load was ever built.
            final Completable cached = patternsObservable;
            return cached == null ? Completable.complete() : cached;
        }

        /**
         * Stores the query result under the lock. ignoreElement then drops the returned value.
         */
        private Collection storePatterns(Collection thePatterns) throws Exception {
            synchronized (lock) {
                this.patterns = thePatterns;
            }
            return thePatterns;
        }

        public SkuSet getSkuSet() {
            return skuSet;
        }

        /** The set; {@link #getSkuSet()}. */
        public SkuSet getSkuSetInfo() {
            return getSkuSet();
        }

        /** The set's pattern: its first one, or null before the patterns load or when there is none. */
        public SkuSetSupportedPattern getPattern() {
            return CollectionUtils.isEmpty(patterns) ? null : getFirstPattern();
        }

        public SkuSetSupportedPattern getSelectedPattern() {
            return getPattern();
        }

        /** Loads the set's patterns; {@link #loadPatterns()}. */
        public Completable prepare() {
            return loadPatterns();
        }

        public Completable loadContent() {
            return loadPatterns();
        }

        /** The set's items; {@link #getSkuSetInfoObservable()}. */
        public Single<Collection<SkuSetItem>> getItems() {
            return getSkuSetInfoObservable();
        }

        public Single<Collection<SkuSetItem>> loadItems() {
            return getSkuSetInfoObservable();
        }

        /** The guid of the pattern, as a list; empty without a pattern. */
        public static List<String> getPatternGuids(SkuSetSupportedPattern skuSetSupportedPattern) {
            return skuSetSupportedPattern == null ? Collections.<String>emptyList()
                    : Collections.singletonList(skuSetSupportedPattern.getGuid());
        }

        /**
         * The guids of the set's SKUs whose set item is a palette, in item order. Waits for the
         * set's items, so it must run off the main thread.
         */
        public List<String> getPaletteSkuGuids() {
            final List<String> guids = new ArrayList<>();
            // Blocks until the set's items are loaded and keeps only the first occurrence of each
            // SKU guid. For example, items s1 (palette), s2 (no palette) and s1 (palette) give
            // [s1].
            for (SkuSetItem item : getSkuSetInfoObservable().blockingGet()) {
                if (PanelDataCenter.hasPalette(item.getSkuItemGuid()) && !guids.contains(item.getSkuGuid())) {
                    guids.add(item.getSkuGuid());
                }
            }
            return guids;
        }

        public Single<Collection<SkuSetItem>> getSkuSetInfoObservable() {
            // The EMPTY set has no source and yields an empty collection.
            return skuSetInfoSource == null ? Single.just(Collections.emptyList()) : skuSetInfoSource;
        }

        public Collection<SkuSetSupportedPattern> getPatterns() {
            return patterns;
        }

        public void setPatterns(Collection<SkuSetSupportedPattern> patterns) {
            this.patterns = patterns;
        }

        public SkuSetSupportedPattern getFirstPattern() {
            if (patterns == null) {
                return null;
            }
            // Guava's Iterables.get throws on an empty collection, which is why getPattern checks
            // emptiness first.
            return Iterables.get(patterns, 0);
        }

        /**
         * Parses the same COLOR_REFERENCES JSON as getPaletteColors and returns each reference's
         * palette guid in order, keeping duplicates.
         */
        public static List<String> getPaletteGuids(SkuSetSupportedPattern skuSetSupportedPattern) {
            if (skuSetSupportedPattern == null) {
                return Collections.emptyList();
            }

            String references = skuSetSupportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);

            List<SkuSetSupportedPattern.ColorReference> colorReferenceList = (List<SkuSetSupportedPattern.ColorReference>) BaseResponse.GSON.fromJson(
                    references,
                    new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                    }.getType());
            if (CollectionUtils.isEmpty(colorReferenceList)) {
                return Collections.emptyList();
            }

            List<String> paletteGuids = new ArrayList<>();
            for (SkuSetSupportedPattern.ColorReference ref : colorReferenceList) {
                paletteGuids.add(ref.paletteGuid);
            }

            return paletteGuids;
        }

        public List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.SkuItemInfo> getItemInfos() {
            // A read-only view over the live list, so later setItemInfos calls show through it.
            return Collections.unmodifiableList(itemInfos);
        }

        public void setItemInfos(List<SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.SkuItemInfo> itemInfos) {
            // Copies the given entries, so later changes to the caller's list do not reach this
            // set.
            this.itemInfos.clear();
            this.itemInfos.addAll(itemInfos);
        }
    }

    /**
     * Shared by all units and changed only by the static add and clear methods.
     */
    private static final Set<String> exclusiveSkuSetIds = new HashSet<>();

    public static void addExclusiveSkuSetIds(Collection<String> ids) {
        exclusiveSkuSetIds.addAll(ids);
    }

    public static boolean isSkuSetExcluded(String id) {
        // getExclusiveSkuSetIds returns a fresh list, so adding to it leaves both sources
        // unchanged. An id counts as excluded when it is among exclusive mode's SKU-set guids
        // while that mode is active, or when it was added through addExclusiveSkuSetIds.
        List<String> ids = getExclusiveSkuSetIds();
        ids.addAll(exclusiveSkuSetIds);
        return ids.contains(id);
    }

    public static void clearExclusiveSkuSetIds() {
        exclusiveSkuSetIds.clear();
    }

    private static List<String> getExclusiveSkuSetIds() {
        List<String> ids = new ArrayList<>();
        if (ExclusiveModeUnit.isActive()) {
            ids.addAll(ExclusiveModeUnit.getSkuGuids(ExclusiveModeUnit.ItemType.SKU_SET));
        }
        return ids;
    }


    /**
     * Non-deleted SKU sets are shown only outside exclusive mode and video consultation.
     */
    public static boolean shouldShowNonDeletedSkuSets() {
        Log.d("SkuSetUnit", "check is need to show NonDeletedSkuSet" +
                " ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive()+
                " VideoConsultationUtility enable " + VideoConsultationUtility.isEnabled());
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled();
    }
}
