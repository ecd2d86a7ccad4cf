/*
 * Keeps process-wide static state for an exclusive mode that is entered in one of two ways: enter
 * asks the server for a mode config by entry point and parses it with Gson, while enterFromBarcode
 * builds a BarcodeConfig from a scanned barcode. Both paths then fetch sku metadata and download
 * the skus, and finish on the main thread. On finishing, enter opens the config's action URL and
 * the barcode path opens the camera on the sku. The getters read whichever config fromBarcode
 * selects, so fromBarcode must match the config that is set. loadedSkuGuids records skus already
 * resolved; while it is empty and the mode is active with items, needsUpdate reports true and
 * update reloads them in the background.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuTaskParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public class ExclusiveModeUnit {

    /**
     * Entry point given to enter and used as the request key; set to an empty string on barcode
     * entry and to null by reset.
     */
    private static String entryPoint;
    private static BarcodeConfig barcodeConfig;
    private static ModeConfig modeConfig;
    /**
     * Selects which config the getters read. It is true after setBarcodeConfig, and false after a
     * barcode failure or reset; enter never changes it.
     */
    private static boolean fromBarcode;
    /**
     * Guids recorded by loadAllSkuGuids and mergeSkuGuids; only reset clears it, and its emptiness
     * drives needsUpdate.
     */
    private static final Set<String> loadedSkuGuids = new HashSet<>();

    /**
     * Snapshot of one scanned barcode plus three action URIs that are built once in the
     * constructor.
     */
    public static class BarcodeConfig {

        private final String barcodeActionUri;

        private final String skuGuid;
        private final String skuItemGuid;
        private final String skuType;
        private final String barcode;
        private final String backUri;
        private final String enterUri;

        BarcodeConfig(final BarcodeListResponse.Barcode barcode) {
            this.barcode = barcode.barcode;
            this.skuGuid = barcode.skuGUID;
            this.skuItemGuid = barcode.skuItemGUID;
            this.skuType = barcode.type;

            // The sku fields must be assigned above before this call, because buildEnterUri reads
            // skuType and both guids.
            this.enterUri = buildEnterUri();
            this.barcodeActionUri = buildBarcodeActionUri();
            this.backUri = buildBackUri();
        }

        private String buildEnterUri() {
            final Uri uri =
                new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getInstance().getString(R.string.host_makeupcam))
                    .appendPath(skuType)
                    .appendQueryParameter("SkuGuid", skuGuid)
                    .appendQueryParameter("SkuItemGuid", skuItemGuid)
                    .build();
            return uri.toString();
        }

        /**
         * Reads no barcode field, so every BarcodeConfig gets the same URI, made of the action
         * authority and the barcode_v2 path segment.
         */
        private static String buildBarcodeActionUri() {
            final Uri uri =
                new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getInstance().getString(R.string.action))
                    .appendPath(Globals.getInstance().getString(R.string.barcode_v2))
                    .build();
            return uri.toString();
        }

        /**
         * Only the scheme and the launcher host, with no path or query.
         */
        private static String buildBackUri() {
            final Uri uri =
                new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getInstance().getString(R.string.host_launcher))
                    .build();
            return uri.toString();
        }
    }

    /**
     * One item of the server's list, filled by Gson in parseItems; keys absent from the JSON keep
     * these empty-string defaults.
     */
    @JsonKeep
    public static class ItemEntry {
        String type = "";
        String guid = "";
        String waterMarkURL = "";
    }

    /**
     * Mode config parsed from the response result; actionURL is the enter target and backURL the
     * back target, both used only when not in barcode mode.
     */
    @JsonKeep
    public static class ModeConfig {
        String actionURL = "";
        String backURL = "";

        List<ItemEntry> itemList = new ArrayList<>();
    }

    /**
     * These strings are matched case-insensitively against ItemEntry.type in getSkuGuids, so
     * "SKUSET" also counts as SKU_SET.
     */
    public enum ItemType {
        SKU("sku"),
        SKU_SET("skuset");

        private final String type;

        ItemType(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public static String getEntryPoint() {
        return entryPoint;
    }

    /**
     * Gives Uri.EMPTY when the config of the current mode is missing, and openEnterUrl then starts
     * nothing.
     */
    private static Uri getEnterUri() {
        if (isFromBarcode()) {
            return barcodeConfig != null ? Uri.parse(barcodeConfig.enterUri) : Uri.EMPTY;
        } else {
            return modeConfig != null ? Uri.parse(modeConfig.actionURL) : Uri.EMPTY;
        }
    }

    public static Uri getBarcodeActionUri() {
        return barcodeConfig != null ? Uri.parse(barcodeConfig.barcodeActionUri) : Uri.EMPTY;
    }

    public static Uri getBackUri() {
        if (isFromBarcode()) {
            return barcodeConfig != null ? Uri.parse(barcodeConfig.backUri) : Uri.EMPTY;
        } else {
            return modeConfig != null ? Uri.parse(modeConfig.backURL) : Uri.EMPTY;
        }
    }

    public static String getSkuType() {
        // Returns the barcode string itself from the barcode config, or an empty string outside
        // barcode mode.
        return isFromBarcode() && barcodeConfig != null ? barcodeConfig.barcode : "";
    }

    /**
     * Linear search for the first item whose guid matches exactly; Uri.EMPTY when there is no mode
     * config or no match, which includes barcode mode.
     */
    public static Uri getWaterMarkUri(final String guid) {
        if (modeConfig != null) {
            for (ItemEntry item :
                modeConfig.itemList) {
                if (item.guid.equals(guid)) {
                    return Uri.parse(item.waterMarkURL);
                }
            }
        }
        return Uri.EMPTY;
    }

    /**
     * In barcode mode the result is the barcode's single sku guid whatever itemType is asked for.
     * Otherwise it holds the guids of matching items in list order, duplicates kept; for example
     * items [sku A, skuset B, SKU C] with ItemType.SKU give [A, C].
     */
    public static List<String> getSkuGuids(final ItemType itemType) {
        if (isFromBarcode()) {
            return Collections.singletonList(barcodeConfig.skuGuid);
        }

        if (modeConfig == null) {
            return Collections.emptyList();
        }

        final List<String> list = new ArrayList<>();

        for (ItemEntry item :
            modeConfig.itemList) {
            if (itemType.getType().equalsIgnoreCase(item.type)) {
                list.add(item.guid);
            }
        }

        return list;
    }

    /**
     * A read-only view, so callers see later additions and the clear done by reset.
     */
    public static Set<String> getLoadedSkuGuids() {
        return Collections.unmodifiableSet(loadedSkuGuids);
    }

    /**
     * In barcode mode, true when the barcode has no sku guid; otherwise true when there is no
     * config or its item list is empty.
     */
    private static boolean hasNoItems() {
        if (isFromBarcode()) {
            return TextUtils.isEmpty(barcodeConfig.skuGuid);
        }

        return modeConfig == null || CollectionUtils.isEmpty(modeConfig.itemList);
    }

    /**
     * Either config counts here; fromBarcode is not consulted.
     */
    public static boolean isActive() {
        return modeConfig != null || barcodeConfig != null;
    }

    /** Whether the exclusive mode is on but its skus are not loaded (for example after a restart). */
    public static boolean needsUpdate() {
        return isActive() && !hasNoItems() && loadedSkuGuids.isEmpty();
    }

    /** Loads the skus of the exclusive mode again, in the background; a failure is only logged. */
    public static void update() {
        // defer builds the chain only at subscription, so the guids are read from the config
        // current at that moment on the io thread.
        io.reactivex.Single.defer(ExclusiveModeUnit::loadSkuGuidsFromSets)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(guids -> Log.debug("ExclusiveModeUnit", "update, skus: " + guids.size()),
                e -> Log.error("ExclusiveModeUnit", "update failed", e));
    }

    public static boolean isFromBarcode() {
        return fromBarcode;
    }

    /**
     * Nothing runs until the returned Completable is subscribed. The request runs on the io
     * scheduler; parseItems stores the config, toSkuSource loads the skus, and only completion is
     * passed on. doOnError sits before observeOn, so its cleanup runs on the thread that raised
     * the error. doOnComplete follows observeOn, so openEnterUrl starts the activity on the main
     * thread.
     */
    public static io.reactivex.Completable enter(final Activity activity, final String entryPoint) {
        // Stored before the request, so getEntryPoint reports this attempt even when it fails.
        ExclusiveModeUnit.entryPoint = entryPoint;

        return RequestBuilderHelper.c(ExclusiveModeUnit.entryPoint)
            .toSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
            .map(response -> parseItems(response))
            .flatMap((io.reactivex.functions.Function<BaseResponse2, io.reactivex.SingleSource<List<String>>>) response -> toSkuSource(response))
            .ignoreElement()
            .doOnError(error -> logEnterError(error))
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnComplete(() -> openEnterUrl(activity));
    }

    /**
     * A non-OK status throws before any config is stored. An OK result with no items also throws,
     * and the doOnError in enter then clears the modeConfig that was just parsed. hasNoItems is
     * judged in whichever mode fromBarcode selects.
     */
    private static BaseResponse2 parseItems(final BaseResponse2 response) throws Exception {
        if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
            throw new IllegalStateException("GetExclusiveModeItemsTask status: " + response.getStatus().name());
        } else {
            ExclusiveModeUnit.modeConfig =
                new com.google.gson.GsonBuilder().create().fromJson(
                    response.getResult().toString(), ExclusiveModeUnit.ModeConfig.class);
            if (hasNoItems()) {
                throw new IllegalArgumentException("Items is empty");
            }
        }

        return response;
    }

    /**
     * The response is not read here; the choice of sku source depends only on fromBarcode.
     */
    private static io.reactivex.SingleSource<List<String>> toSkuSource(final BaseResponse2 response)
        throws Exception {
        if (isFromBarcode()) {
            return fetchSkuItems(Collections.singletonList(barcodeConfig.skuGuid));
        } else {
            // Mode config path: turns sku sets and sku items into guids, then fetches and
            // downloads them.
            return loadSkuGuidsFromSets();
        }
    }

    private static void logEnterError(final Throwable error) throws Exception {
        Log.e("ExclusiveModeUnit", "ExclusiveModeUnit#enter", error);
        // Dropping the config makes isActive false unless a barcode config is still set.
        modeConfig = null;
    }

    /**
     * The activity's own intent is handed along with the action URL.
     */
    private static void openEnterUrl(final Activity activity) throws Exception {
        final String url = getEnterUri().toString();
        if (!TextUtils.isEmpty(url)) {
            ActionUrlHelper.startActivityByActionUrl(url, activity, activity.getIntent());
        }
    }

    /**
     * subscribeOn(io) makes setBarcodeConfig run on the io thread at subscription, before
     * fetchSkuItems is subscribed. The barcode config is therefore live during the fetch, and the
     * getters already answer in barcode mode. Here doOnError follows observeOn, so the error
     * cleanup runs on the main thread.
     */
    public static io.reactivex.Completable enterFromBarcode(
        final Activity activity, final BarcodeListResponse.Barcode barcode) {
        return io.reactivex.Completable.fromRunnable((Runnable) () -> ExclusiveModeUnit.setBarcodeConfig(barcode))
            .andThen(fetchSkuItems(Collections.singletonList(barcode.skuGUID)))
            .ignoreElement()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnError(error -> logBarcodeEnterError(error))
            .doOnComplete(() -> ExclusiveModeUnit.onBarcodeEntered(activity));
    }

    /**
     * Switches wholly to barcode mode: the mode config and entry point are dropped, while
     * loadedSkuGuids is kept.
     */
    private static void setBarcodeConfig(final BarcodeListResponse.Barcode item) {
        entryPoint = "";
        fromBarcode = true;
        modeConfig = null;
        barcodeConfig = new BarcodeConfig(item);
    }

    private static void logBarcodeEnterError(final Throwable error) throws Exception {
        Log.e("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode", error);
        // Reverting both fields sends the getters back to mode-config reads; modeConfig was
        // already cleared by setBarcodeConfig.
        fromBarcode = false;
        barcodeConfig = null;
    }

    private static void onBarcodeEntered(final Activity activity) throws Exception {
        Log.debug("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode complete");
        Log.debug(
            "ExclusiveModeUnit",
            "ExclusiveModeUnit(): sBarcodeModeConfiguration.skuType = "
                + barcodeConfig.skuType);
        // An empty skuType means no camera launch, and the barcode mode flag is left as it was.
        if (!TextUtils.isEmpty(barcodeConfig.skuType)) {
            PreferenceHelper.setBarcodeModeFlag(false);
            launchSkuPage(activity, activity.getIntent());
        }
    }

    /**
     * The only place loadedSkuGuids is cleared, so after reset needsUpdate stays false until a
     * config is set again.
     */
    public static void reset() {
        entryPoint = null;
        modeConfig = null;
        barcodeConfig = null;
        fromBarcode = false;

        loadedSkuGuids.clear();
    }

    private static void launchSkuPage(
        final Activity activity, final Intent intent) {
        SkuController.setCurrentSku(barcodeConfig.skuGuid);

        // Starts from all extras of the given intent, and later putExtra calls overwrite keys of
        // the same name. The last four values come from the activity's intent, which
        // onBarcodeEntered also passes as intent, so they repeat what putExtras copied.
        final Intent skuIntent =
            new Intent()
                .putExtras(intent)
                .putExtra("SkuType", barcodeConfig.skuType)
                .putExtra("SkuGuid", barcodeConfig.skuGuid)
                .putExtra("SkuItemGuid", barcodeConfig.skuItemGuid)
                .putExtra("format", activity.getIntent().getStringExtra("format"))
                .putExtra("CampaignID", activity.getIntent().getStringExtra("CampaignID"))
                .putExtra("StoreID", activity.getIntent().getStringExtra("StoreID"))
                .putExtra("CustomerID", activity.getIntent().getStringExtra("CustomerID"));

        // Tags the intent with the barcode-scan source before the camera is launched.
        YMKLiveCamEvent.Source.BARCODE_SCAN.writeTo(skuIntent);
        ActivityHelper.launchCamera(activity, skuIntent);
    }

    /**
     * Works in two stages: metadata for the guids is fetched with forced update at high priority,
     * then the skus in that metadata are downloaded at low priority. Each download result becomes
     * its string result, or "" when it failed, so one failed download does not fail the list. A
     * failure in the metadata stage fails the whole Single.
     */
    private static io.reactivex.Single<List<String>> fetchSkuItems(
        final Collection<String> guids) {
        return SkuManager2.getInstance()
            .fetchMetadata(
                guids,
                new SkuTaskParams.SkuTaskParamsBuilder()
                    .setForceUpdate(true)
                    .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .build())
            .map((io.reactivex.functions.Function<SkuResult<Collection<SkuMetadata>>, Collection>) SkuResult::getResult)
            .flatMapObservable(guids1 -> fetchSkuMetadata(guids1))
            .map(h -> getValueOrEmpty(h))
            .toList();
    }

    private static io.reactivex.ObservableSource<SkuResult<String>> fetchSkuMetadata(
        final Collection guids)
        throws Exception {
        return SkuManager2.getInstance()
            .downloadSkus(
                guids,
                new SkuTaskParams.SkuTaskParamsBuilder()
                    .setForceUpdate(true)
                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                    .build());
    }

    private static String getValueOrEmpty(SkuResult h) throws Exception {
        return h.isSuccess() ? (String) h.getResult() : "";
    }

    /**
     * Resolves the guid set first, then fetches and downloads it, emitting the download results.
     */
    private static io.reactivex.SingleSource<List<String>> loadSkuGuidsFromSets() {
        return loadAllSkuGuids()
            .flatMap((io.reactivex.functions.Function<Set<String>, io.reactivex.SingleSource<? extends List<String>>>) collection -> fetchSkuItems(collection));
    }

    private static io.reactivex.Single<Set<String>> loadAllSkuGuids() {
        // Without sku sets, the plain sku guids are recorded as loaded before any fetch, so
        // needsUpdate turns false even if the later fetch fails; duplicates collapse in the
        // HashSet.
        if (CollectionUtils.isEmpty(getSkuGuids(ItemType.SKU_SET))) {
            loadedSkuGuids.addAll(getSkuGuids(ItemType.SKU));
            return io.reactivex.Single.just(new HashSet<>(getSkuGuids(ItemType.SKU)));
        } else {
            // Sku sets are requested in chunks of 30 ids.
            return io.reactivex.Observable.fromIterable(
                Lists.partition(
                    getSkuGuids(ItemType.SKU_SET),
                    30))
                .flatMapSingle(list -> requestSkuSets(list))
                .flatMapIterable(SkuSetListResponse::convert)
                .toList()
                .flatMapCompletable(list -> cacheSkuSets(list))
                .andThen(PanelDataCenter.SkuSetCenter.getSkuGuids(getSkuGuids(ItemType.SKU_SET)))
                .map(set -> mergeSkuGuids(set));
        }
    }

    /**
     * One request per chunk, made in the EXCLUSIVE mode of GetSkuSetList.
     */
    private static io.reactivex.SingleSource<SkuSetListResponse> requestSkuSets(List list) throws Exception {
        return new NetworkApi.FetchSkuSetTask(list)
            .mode(GetSkuSetList.Mode.EXCLUSIVE)
            .fetch();
    }

    /**
     * Logs each set id and returns the save Completable; the cast expects the SkuSetEntry elements
     * that SkuSetListResponse::convert produces.
     */
    private static CompletableSource cacheSkuSets(final List list) throws Exception {
        for (Object setEntry : list) {
            Log.debug(
                "ExclusiveModeUnit",
                "getSkuSetList, skuSetId: " + ((SkuSetListResponse.SkuSetEntry) setEntry).skuSetId);
        }

        return PanelDataCenter.SkuSetCenter.saveSkuSets(list);
    }

    /**
     * Adds the plain sku items to the set from PanelDataCenter and records the union as loaded;
     * for example sets giving {A, B} and sku items [B, C] yield {A, B, C}.
     */
    private static Set mergeSkuGuids(final Set set) throws Exception {
        set.addAll(getSkuGuids(ItemType.SKU));
        loadedSkuGuids.addAll(set);

        return set;
    }
}
