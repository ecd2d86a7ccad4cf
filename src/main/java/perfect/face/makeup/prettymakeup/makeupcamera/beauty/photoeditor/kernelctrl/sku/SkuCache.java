/*
 * Reads SKU metadata rows from the app database inside transactions, merges newly fetched SKU
 * records into those rows, and decides from stored preferences and a status cache slot whether the
 * SKU data must be fetched again. updateAllSkuMetadata runs the merge in one transaction and then
 * stores the current template version, which needsSkuRefresh later compares against. saveSkuStatus
 * writes the status array into CacheSlot.SKU_STATUS, and the SKU-tree cache's last-modified check
 * reads it back through isSkuStatusChanged to decide whether a cached tree is stale.
 * Preference-backed caches hold the SKU tree by type and the brand store settings;
 * deleteAllSkuMetadata and clearSkuCaches reset them along with the status slot.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.Cache;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.check.StringNormalizer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.TagLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDbTransaction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuStatus;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BrandStoreRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.SkuTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao.SkuCacheDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao.SkuMetadataDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ModifiedDateCacheUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.CacheProviders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public final class SkuCache {

    /**
     * Returns null when no readable database is available. Otherwise the DAO lookup by guid and
     * brand runs inside a read transaction tagged GET_VALID_SKU_METADATA, with the current time
     * passed along to the query.
     */
    public static SkuMetadata getSkuMetadata(String skuGuid, String brandId) {
        StringNormalizer.checkNotNull(skuGuid);
        final long currentDate = System.currentTimeMillis();
        final SQLiteDatabase db = AppContextHolder.getReadableDatabase();
        if (db == null) {
            return null;
        } else {
            // The lambda captures db, currentDate and brandId, so the query runs with the time
            // taken before the transaction opened.
            return CursorUtil.callInTransaction(db, () -> querySkuMetadata(db, skuGuid, currentDate,  brandId),
                    YMKDbTransaction.Source.GET_VALID_SKU_METADATA);
        }
    }

    private static SkuMetadata querySkuMetadata(SQLiteDatabase db, String skuGuid, long currentDate, String brandId) throws Exception {
        return SkuCacheDao.getSkuMetadata(db, skuGuid, currentDate,
                brandId);
    }

    /**
     * One timestamp is shared by every guid, so all lookups use the same cutoff. The DAO flag is
     * true when exclusive mode is active or video consultation is enabled. Each returned row is
     * replaced by a new SkuMetadata built by the copy constructor. addAll fills the list at once
     * rather than keeping a lazy transformed view, and guids with no rows add nothing.
     */
    public static Collection<SkuMetadata> getSkuMetadataList(Iterable<String> skuGuids, String brandId) {
        final long currentDate = System.currentTimeMillis();
        Collection<SkuMetadata> result = new ArrayList<>();
        for (String skuGuid : skuGuids) {
            result.addAll(Collections2.transform(SkuCacheDao.getSkuMetadataList(AppContextHolder.getReadableDatabase(), skuGuid, currentDate,
                            ExclusiveModeUnit.isActive() || VideoConsultationUtility.isEnabled(), brandId),
                    metadata -> copyMetadata(metadata)));
        }
        return result;
    }

    /**
     * Metadata is passed to checkNotNull before the copy constructor runs, so the caller gets a
     * distinct object rather than the DAO's instance.
     */
    private static SkuMetadata copyMetadata(SkuMetadata metadata) {
        StringNormalizer.checkNotNull(metadata);
        return new SkuMetadata(metadata);
    }

    /**
     * Unlike getSkuMetadataList, each guid gets its own transaction through getSkuMetadata, and
     * null results are added as they are. The returned collection therefore has exactly one entry
     * per input guid, some of which may be null.
     */
    static Collection<SkuMetadata> loadSkuMetadataList(final Iterable<String> skuGuids, String brandId) {
        Collection<SkuMetadata> skuMetadataList = new ArrayList<>();
        for (String skuGuid : skuGuids) {
            skuMetadataList.add(getSkuMetadata(skuGuid, brandId));
        }
        return skuMetadataList;
    }

    /** The stored, valid SKUs of the language (or brand) whose type is one of the given types. */
    static Collection<SkuMetadata> getSkuMetadataByTypes(final Set<String> types, String brandId) {
        // The filtered view is copied into a new ArrayList, so the result is independent of the
        // intermediate list. A SKU whose type is not in the set is dropped.
        return new ArrayList<>(Collections2.filter(getSkuMetadataList(getBrandSkuIds(brandId), brandId),
                metadata -> types.contains(metadata.getType())));
    }

    /** The valid SKUs stored in the database for the language. */
    public static Collection<SkuMetadata> getSkus(SQLiteDatabase db, String language) {
        // The language is used both as the key for the stored guid list and as the brandId for
        // each metadata lookup.
        return getSkuMetadataList(SkuCacheDao.getSkuGuids(db, language), language);
    }

    static Collection<String> getBrandSkuIds(String brandId) {
        return SkuCacheDao.getSkuGuids(AppContextHolder.getReadableDatabase(), brandId);
    }

    /**
     * Returns false when no writable database is available, without touching any cache. Only after
     * the delete transaction succeeds are the four dependent caches cleared: SKU tree, status
     * slot, brand SKU status keys and store settings. These are the deferred eviction variants;
     * clearSkuCaches uses the immediate ones.
     */
    static boolean deleteAllSkuMetadata() {
        final SQLiteDatabase db = AppContextHolder.getWritableDatabase();

        if (db == null) {
            return false;
        }

        boolean success = CursorUtil.callInTransaction(db, () -> deleteAllSkuRows(db),
                YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA);

        if (success) {
            SkuTreeByTypeCacheProvider.clearAllCache();
            CacheSlot.SKU_STATUS.clear();
            ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeCacheKeys();
            BrandStoreSettingCacheProvider.evictCache();
        }

        return success;
    }

    private static Boolean deleteAllSkuRows(SQLiteDatabase db) throws Exception {
        return SkuCacheDao.deleteAll(db);
    }

    // ------------------------------------------------------------------
    // SKU status

    static void saveSkuStatus(CategoryListResponse status) {
        // The array is wrapped under the key SKU_STATUS_ARRAY, the same key parseSkuStatusArray
        // reads back. Any Throwable is caught and ignored, so a failure can leave the slot holding
        // its earlier contents.
        try {
            final JSONObject json = new JSONObject().put(
                    "SKU_STATUS_ARRAY",
                    status.getSkuStatusArray());

            // The timestamp is renewed after the put, so the slot's expiry, which
            // isExclusiveSkuState checks, counts from this write.
            CacheSlot.SKU_STATUS.put(json);
            CacheSlot.SKU_STATUS.updateTimestamp();
        } catch (Throwable t) {
        }
    }

    static void updateSkuStatusDate(CategoryListResponse status) {
        // In consultation mode, isSkuStatusChanged compares a new response's last-modified time
        // against the value stored here.
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.setModifiedDate(status.getLastModified());
    }

    /**
     * The whole merge runs in one writable transaction. The template version is stored afterwards
     * even if the merge stopped early on cancellation, so differsFromTemplate returns false on the
     * next check.
     */
    static void updateAllSkuMetadata(Collection<SkuRecord> skuRecords, Iterable<String> allSkuIds, SkuRequest.SkuRequestParams skuRequestParams) {
        StringNormalizer.checkNotNull(skuRecords);
        CursorUtil.runInTransaction(AppContextHolder.getWritableDatabase(), () -> applySkuMetadataUpdates(allSkuIds, skuRecords, skuRequestParams),
                YMKDbTransaction.Source.UPDATE_ALL_SKU_METADATA);
        PreferenceHelper.setSkuTemplateVersion(TemplateUtils.VERSION);
    }

    private static void applySkuMetadataUpdates(Iterable allSkuIds, Collection skuDataList,
                                                SkuRequest.SkuRequestParams skuRequestParams) {
        final SQLiteDatabase db = AppContextHolder.getReadableDatabase();
        // A mutable copy lets preloaded guids be appended without altering the caller's iterable.
        final List<String> allSkuGuidsCopy = Lists.newArrayList(allSkuIds);
        for (SkuRecord skuData : (Collection<SkuRecord>) skuDataList) {
            // Cancellation is checked before each record. Records already merged stay written, and
            // the guid list is still saved below with whatever was added up to that point.
            if (SkuRequest.isCancelled(skuRequestParams.requestId)) {
                break;
            }

            SkuMetadata newMetaData = skuData.getMetadata();

            // The stored row is keyed by guid and request brand. Its absence selects the insert
            // branch, which uses the request's download status.
            SkuRecord dbRecord = SkuCacheDao.getSkuRecord(db,
                    newMetaData.getGuid(), skuRequestParams.brandId);
            SkuMetadata dbMetaData = dbRecord != null ? dbRecord.getMetadata() :
                    null;

            if (dbMetaData == null) {
                SkuCacheDao.insert(db,
                        newMetaData,
                        skuRequestParams.brandId,
                        skuData.getJson(),
                        skuRequestParams.downloadStatus);
            } else if (dbMetaData.getLastModified() != newMetaData.getLastModified()) {
                // The SKU's last modified time changed, so the pending or downloaded SKU is cancelled.
                String status = TextUtils.equals("DOWNLOAD", dbMetaData.getDownloadStatus()) ?
                        dbMetaData.getDownloadStatus() : skuRequestParams.downloadStatus;

                // The status chosen above keeps a stored "DOWNLOAD" and otherwise takes the
                // request's status. For example, stored "DOWNLOAD" with request status "PENDING"
                // stays "DOWNLOAD".
                SkuCacheDao.update(db,
                        newMetaData,
                        skuRequestParams.brandId,
                        skuData.getJson(),
                        status);

                // The previous version's metadata and JSON are copied into the SkuMetadataDao
                // table, but only when that table has no row yet for this guid and brand.
                saveSkuMetadataIfMissing(dbMetaData, skuRequestParams.brandId, dbRecord.getJson());
                // The old metadata is passed here, so cancellation concerns the version that was
                // replaced, not the new one.
                SkuDownloader.cancelIncomplete(dbMetaData, skuRequestParams.brandId);
            } else if (!dbMetaData.isDefaultSku() && newMetaData.isDefaultSku()) {
                String status = TextUtils.equals("DOWNLOAD", dbMetaData.getDownloadStatus()) ?
                        dbMetaData.getDownloadStatus() : skuRequestParams.downloadStatus;

                SkuCacheDao.update(db,
                        newMetaData,
                        skuRequestParams.brandId,
                        skuData.getJson(),
                        status);

            } else if (!TextUtils.equals("DOWNLOAD", dbMetaData.getDownloadStatus()) &&
                    TextUtils.equals("DOWNLOAD", newMetaData.getDownloadStatus())) {
                // Reached only when last-modified and the default flag give no reason to write,
                // but the incoming status upgrades to "DOWNLOAD". Any other unchanged record is
                // left untouched.
                SkuCacheDao.update(db,
                        newMetaData,
                        skuRequestParams.brandId,
                        skuData.getJson(),
                        newMetaData.getDownloadStatus());
            }

            // Outside consultation mode, a guid already in the list is marked included, and a
            // preloaded SKU not yet listed is marked and appended. This runs after the record's
            // insert or update, so the flag is set on the in-memory record object.
            if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                if (allSkuGuidsCopy.contains(newMetaData.getGuid())) {
                    newMetaData.setIncluded(true);
                } else if (newMetaData.isPreloaded()) {
                    newMetaData.setIncluded(true);
                    allSkuGuidsCopy.add(newMetaData.getGuid());
                }
            }
        }
        // The guid list is written only when non-empty and outside consultation mode, so an empty
        // list never replaces the stored one.
        if (!CollectionUtils.isEmpty(allSkuGuidsCopy) &&
                !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            SkuCacheDao.saveSkuGuids(db, allSkuGuidsCopy);
        }
    }

    /**
     * Existence is checked on the readable handle, and the insert goes through the writable
     * handle.
     */
    private static void saveSkuMetadataIfMissing(SkuMetadata metadata, String brandId, JSONObject json) {
        final SQLiteDatabase modifiersDb = AppContextHolder.getReadableDatabase();
        if(SkuMetadataDao.getSkuMetadata(modifiersDb, metadata.getGuid(), brandId) == null){
            SkuMetadataDao.insert(AppContextHolder.getWritableDatabase(), metadata, brandId, json);
        }
    }


    /**
     * True when the status slot has expired or the stored template version differs from
     * TemplateUtils.VERSION. With nothing stored, the version reads as 0.
     */
    static boolean needsSkuRefresh() {
        return isExclusiveSkuState() || differsFromTemplate(PreferenceHelper.getSkuTemplateVersion(0));
    }

    static boolean needsSkuUpdate(Iterable<SkuTreeResponse.SkuTreeEntry> skuList, String brandId) {
        // The checks short-circuit in order, so the per-entry database lookups in hasChangedSku
        // run only when no refresh is already needed.
        return needsSkuRefresh() || hasChangedSku(skuList, brandId) || shouldUseConsultationSku();

    }

    /**
     * Stops at the first entry whose stored row is missing or has a different last-modified time.
     * An empty list yields false. Each entry opens its own read transaction.
     */
    private static boolean hasChangedSku(Iterable<SkuTreeResponse.SkuTreeEntry> skuList, String brandId) {
        for (SkuTreeResponse.SkuTreeEntry e : skuList) {
            final SkuMetadata existingSkuMetadata = getSkuMetadata(e.getSkuGuid(), brandId);
            if (existingSkuMetadata == null || existingSkuMetadata.getLastModified() != e.getLastModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to the SkuStatusUpdate stored in preferences, which setSkuPreference replaces.
     */
    static boolean hasAllSkus(Collection<String> skuGuids) {
        return PreferenceHelper.getSkuStatusUpdate().hasSkus(skuGuids);
    }

    /** Records the languages whose SKU metadata is stored, replacing the earlier record. */
    static void putLanguages(SkuLanguages languages) {
        PreferenceHelper.setSkuLanguages(languages);
    }

    static SkuLanguages getLanguageRecord() {
        return PreferenceHelper.getSkuLanguages();
    }

    static void setSkuPreference(SkuStatusUpdate skuStatusUpdated) {
        PreferenceHelper.setSkuStatusUpdate(skuStatusUpdated);
    }

    public static SkuStatusUpdate getSkuPreference() {
        return PreferenceHelper.getSkuStatusUpdate();
    }

    /**
     * Compares the float versions exactly, so any difference at all counts as a change.
     */
    private static boolean differsFromTemplate(float version) {
        return TemplateUtils.VERSION != version;
    }

    /**
     * Requires both the quick-launch consultation default and an active consultation unit.
     */
    static boolean shouldUseConsultationSku() {
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() &&
                ConsultationModeUnit.isActive();
    }

    /**
     * Despite the name, this reports only whether the SKU status slot has expired, and
     * saveSkuStatus renews that slot.
     */
    private static boolean isExclusiveSkuState() {
        return CacheSlot.SKU_STATUS.isExpired();
    }

    /**
     * Uses the immediate eviction variants. Database rows and the stored template version are
     * kept.
     */
    static void clearSkuCaches() {
        // 1. sku status
        CacheSlot.SKU_STATUS.clear();

        // 2. sku tree by type
        SkuTreeByTypeCacheProvider.clearAllCacheNow();

        // 3. brand store setting
        BrandStoreSettingCacheProvider.evictCacheRightNow();

        // 4. brand sku status
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeCacheKeys();

        // sku metadata is not deleted
    }

    /**
     * Returns null when the key is missing, the array fails to parse, or json is null, since any
     * Exception is caught.
     */
    private static List<SkuStatus> parseSkuStatusArray(JSONObject json) {
        try {
            return CategoryListResponse.parseSkuStatusList(json.getJSONArray("SKU_STATUS_ARRAY"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or unparsable saved list, or a null new list, counts as changed. Next, the entries
     * for this brand are compared by version; for example, saved version 3 against new version 4
     * returns true. In consultation mode, a response newer than the stored brand SKU status date
     * also counts as changed.
     */
    private static boolean isSkuStatusChanged(CategoryListResponse skuStatus, CharSequence brandId) {
        List<SkuStatus> savedSkuStatus = parseSkuStatusArray(CacheSlot.SKU_STATUS.readJson());
        List<SkuStatus> newSkuStatus = skuStatus.getSkuStatusList();

        if (savedSkuStatus == null || newSkuStatus == null) {
            return true;
        }

        SkuStatus statusForBrand = findSkuStatus(savedSkuStatus, brandId);
        SkuStatus newStatusForBrand = findSkuStatus(newSkuStatus, brandId);
        if (hasDifferentVersion(statusForBrand, newStatusForBrand)) {
            return true;
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() &&
                skuStatus.getLastModified() > ModifiedDateCacheUtils.BRAND_SKU_STATUS.getModifiedDate()) {
            return true;
        }

        return false;
    }

    private static boolean hasDifferentVersion(final SkuStatus skuStatus,
                                               final SkuStatus skuStatus2) {
        // A brand absent from both lists is treated as unchanged.
        if (skuStatus == null && skuStatus2 == null) {
            return false;
        }
        // A brand present in only one list, or present in both with unequal versions, is treated
        // as changed.
        return skuStatus == null || skuStatus2 == null ||
                skuStatus.getVersion() != skuStatus2.getVersion();
    }

    private static SkuStatus findSkuStatus(final Iterable<SkuStatus> skuStatuses,
                                           final CharSequence brandId) {
        // Returns the first status whose key equals brandId. TextUtils.equals also matches a null
        // key with a null brandId.
        for (SkuStatus status : skuStatuses) {
            if (TextUtils.equals(status.getKey(), brandId)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Never returns null: a cache miss yields a new, empty StoreSettingResponse.
     */
    public static StoreSettingResponse getBrandStoreSetting(String brandId, String region) {
        StoreSettingResponse result =
                new BrandStoreSettingCacheProvider(brandId, region).loadBrandStoreSetting();
        if (result == null) {
            result = new StoreSettingResponse();
        }
        return result;
    }

    // ------------------------------------------------------------------
    // Caches

    static class SkuTreeByTypeCache extends CacheProviders.GsonCacheHelper<SkuTreeResponse, SkuTreeResponse> {

        SkuTreeByTypeCache(final CacheProvider cacheProvider) {
            // The anonymous TypeToken subclass keeps the generic type so Gson can deserialize
            // SkuTreeResponse.
            super(BaseResponse.GSON, new TypeToken<SkuTreeResponse>() {
            }, cacheProvider);
        }

        @Override
        public SkuTreeResponse store(final SkuTreeResponse response) {
            save(response);
            return response;
        }

        static SkuTreeByTypeCache create(CategoryListResponse skuStatusHolder,
                                         final String brandId,
                                         final SkuRequest.SkuRequestParams skuRequestParams) {
            // The status holder passed here drives the provider's last-modified check. A null
            // holder makes every check report the cache as modified.
            return new SkuTreeByTypeCache(new SkuTreeByTypeCacheProvider(
                    skuStatusHolder,
                    brandId,
                    skuRequestParams
            ));
        }
    }

    /**
     * Each provider reads from a preference file named by the constructor's brandId, under a key
     * built from the request's SKU type and brandId.
     */
    static class SkuTreeByTypeCacheProvider extends CacheProvider {
        private final CategoryListResponse skuStatusHolder;
        private final String brandId;
        private final SkuRequest.SkuRequestParams skuRequestParams;

        static void clearAllCache() {
            evictAllCache();
        }

        static void clearAllCacheNow() {
            evictAllCacheRightNow();
        }

        private SkuTreeByTypeCacheProvider(final CategoryListResponse skuStatusHolder,
                                           final String brandId,
                                           final SkuRequest.SkuRequestParams skuRequestParams) {
            this.skuStatusHolder = skuStatusHolder;
            this.brandId = brandId;
            this.skuRequestParams = skuRequestParams;
        }

        @Override
        protected Cache getCache() {
            // Entries expire after one day. The last-modified check below can also invalidate them
            // earlier, when the SKU status has changed.
            return new Cache.Builder(
                    openPreferences("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + brandId),
                    buildCacheKey(skuRequestParams.skuType,
                            skuRequestParams.brandId))
                    .expireAfter(1L, TimeUnit.DAYS)
                    .lastModifiedCheck(this::createLastModifiedCache)
                    .build();
        }

        /**
         * The check's state is stored under the cache key plus "_last_modified". onModified does
         * nothing extra.
         */
        private Cache.LastModifiedCheck createLastModifiedCache(final TagLogger logger, final String key) {
            return new Cache.LastModifiedCheck(logger, key + "_last_modified") {
                @Override
                protected boolean isModified() {
                    return skuStatusHolder == null ||
                            isSkuStatusChanged(skuStatusHolder, brandId);
                }

                @Override
                protected void onModified() {
                }
            };
        }

        private static TagLogger openPreferences(String preferenceName) {
            return new TagLogger(DatabaseSharedPreferences.getInstance(preferenceName));
        }

        /**
         * skipNulls drops null parts. For example, type "lips" with a null brand gives
         * "GetSkuTreeByTypeCacheProvider_lips", and with brand "b1" gives
         * "GetSkuTreeByTypeCacheProvider_lips_b1".
         */
        private static String buildCacheKey(String skuType, String brandId) {
            return Joiner.on("_").skipNulls().join("GetSkuTreeByTypeCacheProvider", skuType, brandId);
        }

        /**
         * Clears only the preference files whose suffix is one of the default languages. Any
         * failure, including from fetching the languages, is logged and not rethrown.
         */
        private static void evictAllCache() {
            try {
                Collection<String> typeNames = SkuManager2.getDefaultLanguages();
                for (String t : typeNames) {
                    openPreferences("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + t).edit().clear().apply();
                }
            } catch (Throwable t) {
                ConsultationLogger.logDebugWithError("GetSkuTreeByTypeCacheProvider", "evictAllCache failed", t);
            }
        }

        /**
         * Same set of files as evictAllCache, but each is cleared with clearNow instead of
         * edit().clear().apply().
         */
        private static void evictAllCacheRightNow() {
            try {
                Collection<String> typeNames = SkuManager2.getDefaultLanguages();
                for (String t : typeNames) {
                    openPreferences("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + t).clearNow();
                }
            } catch (Throwable t) {
                ConsultationLogger.logDebugWithError("GetSkuTreeByTypeCacheProvider", "evictAllCacheRightNow failed", t);
            }
        }
    }

    public static class BrandStoreSettingCache extends CacheProviders.GsonCacheHelper<StoreSettingResponse, StoreSettingResponse> {

        /**
         * Gson, type token and provider are supplied by the caller; create passes the shared
         * BaseResponse.GSON.
         */
        BrandStoreSettingCache(final Gson gson, final TypeToken<StoreSettingResponse> typeToken, final CacheProvider cacheProvider) {
            super(gson, typeToken, cacheProvider);
        }

        @Override
        public StoreSettingResponse store(final StoreSettingResponse response) {
            save(response);
            return response;
        }

        /**
         * One cache object per brand and region pair, backed by the provider below.
         */
        public static BrandStoreSettingCache create(String brand_id, String region) {
            return new BrandStoreSettingCache(BaseResponse.GSON, new TypeToken<StoreSettingResponse>() {
            }, new BrandStoreSettingCacheProvider(brand_id, region));
        }
    }

    /**
     * All brands share one preference file, and each entry is keyed by brand and region. For
     * example, brand "b1" and region "US" give "GetBrandStoreSettingCacheProvider_b1_US"; a null
     * brand appears as "null" in the key.
     */
    public static class BrandStoreSettingCacheProvider extends CacheProvider {
        private final String brand;
        private final String region;

        BrandStoreSettingCacheProvider(String brand, String region) {
            this.brand = brand;
            this.region = region;
        }

        @Override
        protected Cache getCache() {
            return createCache("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.GetBrandStoreSettingCacheProvider",
                    "GetBrandStoreSettingCacheProvider_" + brand + "_" + region);
        }

        static void evictCache() {
            evictAllCache();
        }

        static void evictCacheRightNow() {
            evictAllCacheRightNow();
        }

        @Override
        public void onSave(String data) {
            super.onSave(data);
        }

        private static Cache createCache(String preferenceName, String key) {
            return new Cache.Builder(new TagLogger(DatabaseSharedPreferences.getInstance(preferenceName)), key).build();
        }

        /**
         * A Cache on the shared preference file is built only to call evictAll on it. Errors are
         * logged, not thrown.
         */
        private static void evictAllCache() {
            try {
                createCache("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").evictAll();
            } catch (Throwable t) {
                ConsultationLogger.logDebugWithError("GetBrandStoreSettingCacheProvider", "evictAllCache failed", t);
            }
        }

        private static void evictAllCacheRightNow() {
            try {
                createCache("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").evictAllNow();
            } catch (Throwable t) {
                ConsultationLogger.logDebugWithError("GetBrandStoreSettingCacheProvider", "evictAllCacheRightNow failed", t);
            }
        }

        /**
         * Returns null when nothing is cached or the cached string is empty. Otherwise the JSON
         * goes through the brand store converter.
         */
        StoreSettingResponse loadBrandStoreSetting() {
            String json = readCache();
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return BrandStoreRequests.brandStoreConverter().convert(json);
        }
    }
}
