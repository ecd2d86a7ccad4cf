/*
 * Keeps one shared, static cache of shop look items and their makeup metadata, and answers the
 * look panels' questions about which looks to show and which thumbnail, image or link each has.
 * Items arrive as a JSON array stored in CacheSlot.SHOP_LOOK. loadShopItems parses that array into
 * shopItems, and a filtered network request then fills metadataById by guid. Most per-id lookups
 * go through findItem, which finds nothing for an id without metadata, so looks stay invisible
 * until their metadata is loaded. Recently used ids are persisted as JSON in preferences and hide
 * in-place items from getItems. getItems, fetch and fetchItems check isEnabled first and return
 * nothing or fail fast when it is false.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.concurrent.CallbackAdapter;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.concurrent.FluentFuture2;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProfileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;

/**
 * All state is static, so every caller shares one cache. fetchMakeupItems fills it on
 * AsyncTask.THREAD_POOL_EXECUTOR, which is why the collections are concurrent types.
 */
public class CloudLookUnit {
    // Cached shop look items.
    private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();

    /**
     * Keyed by item guid. onMetadataLoaded replaces the whole map, while storeMetadata only adds
     * to it. A guid present here is what lets findItem return its item.
     */
    private static final Map<String, MakeupItemMetadata> metadataById = new ConcurrentHashMap<>();

    // Recent used look item id, never push null or repeated item id.
    private static final List<String> recentIds = new CopyOnWriteArrayList<>();

    private static String inPlaceItemId = "";
    /**
     * When this equals the queried id, the item's not-in-place image and link take precedence over
     * the in-place ones.
     */
    private static String notInPlaceItemId = "";
    /** The cloud-look event the camera was opened for; empty when none. */
    private static String currentEventId = "";

    /**
     * Null is stored as an empty string, so getCurrentEventId never returns null.
     */
    public static void setCurrentEventId(final String eventId) {
        currentEventId = eventId == null ? "" : eventId;
    }

    public static String getCurrentEventId() {
        return currentEventId;
    }

    /**
     * Get look items from cache.
     */

    public static Collection<ShopItem> getItems() {
        return getItems(PanelDataCenter.SupportMode.ALL);
    }

    /**
     * Builds a fresh list on each call holding in-place items that are not recent. For any mode
     * other than ALL it returns a Guava filtered view, which checks isSupported against
     * metadataById each time it is iterated. Example: Y is in place and not recent and its
     * metadata is live-only, X is in place but recent, and Z is not in place. ALL and LIVE give
     * [Y]; any other mode gives [], because Y's metadata reports no photo support.
     */
    public static Collection<ShopItem> getItems(final PanelDataCenter.SupportMode supportMode) {
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        Collection<ShopItem> filtered = new ArrayList<>();
        for (ShopItem item : shopItems) {
            // Keep in-place items that were not used recently.
            if (item.isInplace() && (!isRecent(item.getGuid()))) {
                filtered.add(item);
            }
        }
        if (supportMode != PanelDataCenter.SupportMode.ALL) {
            return Collections2.filter(filtered, item -> isSupported(supportMode, item));
        } else {
            return filtered;
        }
    }

    /**
     * An item with no metadata counts as unsupported. LIVE checks live support, and every other
     * mode checks photo support.
     */
    private static boolean isSupported(PanelDataCenter.SupportMode supportMode, ShopItem item) {
        if (null == item) {
            return false;
        }
        MakeupItemMetadata meta = metadataById.get(item.getGuid());
        if (null == meta) {
            return false;
        } else {
            if (supportMode == PanelDataCenter.SupportMode.LIVE) {
                return meta.isLiveSupported();
            } else {
                return meta.isPhotoSupported();
            }
        }
    }

    public static MakeupItemMetadata getMetadata(String id, MakeupItemMetadata defaultMetadata) {
        MakeupItemMetadata meta = metadataById.get(id);
        return meta == null ? defaultMetadata : meta;
    }

    /**
     * The empty check also keeps a null id away from the ConcurrentHashMap, whose containsKey
     * throws on a null key.
     */
    public static boolean hasMetadata(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return metadataById.containsKey(id);
    }

    /**
     * Checks if this look is inplace
     */

    public static boolean isInPlace(final String id) {
        ShopItem lookItem = findItem(id);
        return lookItem != null && lookItem.isInplace();
    }

    /**
     * Linear scan where the first guid match wins. It returns null before scanning when the id has
     * no metadata, so an item whose metadata has not arrived is unknown to isInPlace, the
     * thumbnail, image and link getters, getButtonRoute and contains.
     */
    private static ShopItem findItem(String id) {
        if (!hasMetadata(id)) {
            return null;
        }

        for (ShopItem item : shopItems) {
            if (item.getGuid().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Uri.EMPTY when the item is unknown.
     */
    public static Uri getThumbnailUri(String id) {
        ShopItem lookItem = findItem(id);
        return lookItem != null ? Uri.parse(lookItem.getThumbnailURL()) : Uri.EMPTY;
    }

    /**
     * The not-in-place image wins only for the id set by setNotInPlaceItemId and only when that
     * URL is non-empty. Otherwise an in-place item's action image is used, and the result is
     * Uri.EMPTY if neither applies. Example: take an in-place item with both URLs. While
     * notInPlaceItemId equals its id it gets the not-in-place URL; after another id is set, it
     * gets the in-place URL.
     */
    public static Uri getActionImageUri(String id) {
        ShopItem lookItem = findItem(id);
        if (lookItem == null) {
            return Uri.EMPTY;
        }

        if (notInPlaceItemId.equals(id) && (!TextUtils.isEmpty(lookItem.getNotInplaceActionImageURL()))) {
            // not in place
            return Uri.parse(lookItem.getNotInplaceActionImageURL());
        } else if (lookItem.isInplace() && (!TextUtils.isEmpty(lookItem.getActionImageURL()))) {
            // in place
            return Uri.parse(lookItem.getActionImageURL());
        }

        return Uri.EMPTY;
    }

    /**
     * Uses the same precedence as getActionImageUri, applied to the links. getButtonRoute mirrors
     * these branches.
     */
    public static Uri getActionLinkUri(String id) {
        ShopItem lookItem = findItem(id);
        if (lookItem == null) {
            return Uri.EMPTY;
        }

        // check not inplace first
        if (notInPlaceItemId.equals(id) && (!TextUtils.isEmpty(lookItem.getNotInplaceActionLink()))) {
            return Uri.parse(lookItem.getNotInplaceActionLink());
        } else if (lookItem.isInplace() && (!TextUtils.isEmpty(lookItem.getActionLink()))) {
            return Uri.parse(lookItem.getActionLink());
        } else {
            return Uri.EMPTY;
        }
    }

    public static boolean hasActionImage(String id) {
        // Uri.EMPTY prints as an empty string, so this is false exactly when getActionImageUri
        // found no image.
        Uri actionImageUri = getActionImageUri(id);
        return !TextUtils.isEmpty(actionImageUri.toString());
    }

    /**
     * Starts the internal or external action link by itemId.
     */

    public static void startActionLink(Activity activity, String itemId) {
        // Without the required permissions it returns silently and opens nothing.
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }

        if (hasMetadata(itemId)) {
            Uri actionLinkUri = getActionLinkUri(itemId);
            if (TextUtils.isEmpty(actionLinkUri.toString())) {
                return;
            }
            // A link whose scheme matches bc_appscheme and whose host is "post" opens the post by
            // the numeric last path segment. For example, a path of "/123" opens post 123. A
            // non-numeric segment or any other failure falls back to the generic URL handling.
            if (isBcPostUri(actionLinkUri) && actionLinkUri.getLastPathSegment() != null) {
                try {
                    long postId = Long.parseLong(actionLinkUri.getLastPathSegment());
                    Intents.openPost(activity, postId, true, 0, "ymk", null, getSourceTag(activity));
                } catch (Throwable e) {
                    Log.e("CloudLookUnit", "startActionLink#BCPost exception", e);
                    openUri(activity, actionLinkUri);
                }
            } else {
                openUri(activity, actionLinkUri);
            }
        }
    }

    /**
     * Any Throwable raised while starting the activity is logged twice. The user then sees the
     * unsupported-deeplink dialog, whose button only dismisses it.
     */
    private static void openUri(Activity activity, Uri actionLinkUri) {
        try {
            Intent intent = new Intent();
            ActionUrlHelper.startActivityByActionUrl(actionLinkUri.toString(), activity, intent);
        } catch (Throwable e) {
            Log.debug("CloudLookUnit", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logDebugWithError("CloudLookUnit", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, CloudLookUnit::dismissDialog);
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Both the scheme and the host are compared case-insensitively, and a URI with no scheme never
     * matches.
     */
    private static boolean isBcPostUri(Uri actionLinkUri) {
        return (actionLinkUri.getScheme() != null && actionLinkUri.getScheme().equalsIgnoreCase(Globals.getInstance().getString(R.string.bc_appscheme))) && "post".equalsIgnoreCase(actionLinkUri.getHost());
    }

    public static boolean isBcPostIntent(Intent intent) {
        // Extras are checked first, so an intent without extras is rejected before reading the
        // "from" extra.
        if (intent == null || intent.getExtras() == null) {
            return false;
        }
        return "BCPost".equalsIgnoreCase(intent.getStringExtra("from"));
    }

    /**
     * Returns A for the selected not-in-place item with a not-in-place link, B for an in-place
     * item with an action link, and C otherwise, including unknown ids.
     */
    public static YMKLiveCamEvent.ButtonRoute getButtonRoute(String itemId) {
        ShopItem findItem = findItem(itemId);
        if (findItem == null) {
            return YMKLiveCamEvent.ButtonRoute.C;
        }
        if (notInPlaceItemId.equals(itemId) && (!TextUtils.isEmpty(findItem.getNotInplaceActionLink()))) {
            // not in place
            return YMKLiveCamEvent.ButtonRoute.A;
        } else if (findItem.isInplace() && (!TextUtils.isEmpty(findItem.getActionLink()))) {
            // in place
            return YMKLiveCamEvent.ButtonRoute.B;
        } else {
            return YMKLiveCamEvent.ButtonRoute.C;
        }
    }

    /**
     * Source tag passed to openPost. Activities other than these two get an empty tag.
     */
    private static String getSourceTag(Activity activity) {
        if (activity instanceof CameraActivity) {
            return "YMK_Cam";
        }
        if (activity instanceof EditViewActivity) {
            return "YMK_Lobby";
        }
        return "";
    }

    /**
     * Shop looks are off while the quick-launch defaults or a brand campaign are active.
     */
    public static boolean isEnabled() {
        return !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isActive() && !BrandCampaignPreference.getInstance().isActive();
    }

    /**
     * Fire-and-forget: success and failure are both ignored, and only the side effect of
     * refreshing the cache slot remains.
     */
    public static void prefetch() {
        fetch(new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                onResult((Void) result);
            }

            public void onResult(Void result) {
                // ignored.
            }

            @Override
            public void onFailure(Throwable t) {
                // ignored.
            }
        });
    }

    /**
     * On success it chains fetchMakeupItems, so the returned future completes only after items are
     * parsed and metadata is requested. When disabled, fetch reports failure and the future is
     * cancelled.
     */
    public static ListenableFuture<Void> prefetchFuture() {
        final SettableFuture<Void> future = SettableFuture.create();
        fetch(new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                onResult((Void) result);
            }

            public void onResult(Void result) {
                future.setFuture(fetchMakeupItems());
            }

            @Override
            public void onFailure(Throwable t) {
                future.cancel(false);
            }
        });
        return future;
    }

    /**
     * When disabled, it reports a CancellationException. When the slot is not expired, it calls
     * onSuccess at once on the calling thread. Otherwise an invalid slot also empties both
     * in-memory caches, and the network response is written to the slot.
     */
    private static void fetch(final FutureCallback<?> callback) {
        if (!isEnabled()) {                // Check if disabled
            callback.onFailure(new CancellationException());
            return;
        }
        if (CacheSlot.SHOP_LOOK.isExpired()) {
            if (CacheSlot.SHOP_LOOK.isInvalid()) {
                shopItems.clear();
                metadataById.clear();
            }
            final NetworkApi.FetchLookTask fetchTask = new NetworkApi.FetchLookTask(CacheSlot.SHOP_LOOK, true);
            // doAfterTerminate runs after either success or error, so the callback gets onSuccess
            // even when the request fails, and the callback proceeds with whatever the slot holds.
            fetchTask.setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build().doAfterTerminate(() -> {
                notifySuccess(callback);
            }).subscribe(RxObservers.from(response -> storeResponse(response)));
            return;
        }
        callback.onSuccess(null);
    }

    private static void notifySuccess(FutureCallback callback) throws Exception {
        callback.onSuccess(null);
    }

    /**
     * The slot is replaced only when the response has an "itemList" array. A JSON error is logged
     * and leaves the slot untouched.
     */
    private static void storeResponse(ProfileResponse response) throws Exception {
        try {
            JSONObject jsonResponse = response.getJson();
            JSONArray jsonArray = jsonResponse.getJSONArray("itemList");

            CacheSlot.SHOP_LOOK.clear();
            CacheSlot.SHOP_LOOK.put(jsonArray);
        } catch (JSONException e) {
            Log.e("CloudLookUnit", "queryShopTheLook error", e);
        }
    }

    /**
     * There are three paths. When disabled, it emits the live shopItems collection. When expired,
     * it merges network results, emits the current items on error, and switches to a second
     * fetchFromNetworkCache if nothing arrives within 5 seconds. When fresh, it loads recents and
     * items from the slot, requests metadata only for the missing ids, prefetches if nothing
     * loaded, then emits shopItems.
     */
    public static Single<Collection<ShopItem>> fetchItems() {
        if (isEnabled()) {
            if (CacheSlot.SHOP_LOOK.isExpired()) {
                if (CacheSlot.SHOP_LOOK.isInvalid()) {
                    shopItems.clear();
                    metadataById.clear();
                }
                // Falls back to another network fetch after 5 seconds.
                return fetchFromNetworkCache().onErrorReturnItem(shopItems).timeout(5L, TimeUnit.SECONDS, fetchFromNetworkCache());
            } else {
                return Completable.fromCallable((Callable<Object>) () -> ioLoadRecentIds())
                        .andThen(Completable.fromCallable((Callable<Object>) () -> ioLoadItems()))
                        .andThen(loadMissingMetadata())
                        .doOnComplete(() -> checkEmptyAndPrefetch())
                        .toSingle(() -> returnItems());
            }
        }
        return Single.just(shopItems);
    }

    /**
     * Completable.fromCallable discards the returned value, so these wrappers exist only to run
     * the loader and turn its exceptions into an error.
     */
    private static Object ioLoadRecentIds() throws Exception {
        loadRecentIds();
        return Completable.complete();
    }

    private static Object ioLoadItems() throws Exception {
        loadShopItems();
        return Completable.complete();
    }

    /**
     * The Single still emits the empty collection. The prefetch only refreshes the slot in the
     * background for later calls.
     */
    private static void checkEmptyAndPrefetch() throws Exception {
        if (CollectionUtils.isEmpty(shopItems)) {
            prefetch();
        }
    }

    private static Collection returnItems() throws Exception {
        return shopItems;
    }

    /**
     * Two FetchLookTasks that differ only in their boolean flag are zipped, so both must succeed.
     * Their lists are merged and written to the slot, the in-memory caches are reloaded, and
     * metadata for new guids is loaded before shopItems is emitted.
     */
    public static Single<Collection<ShopItem>> fetchFromNetworkCache() {
        if (CacheSlot.SHOP_LOOK.isInvalid()) {
            shopItems.clear();
            metadataById.clear();
        }

        final Single<ProfileResponse> cache = new NetworkApi.FetchLookTask(CacheSlot.SHOP_LOOK, true).setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build();
        final Single<ProfileResponse> fetch = new NetworkApi.FetchLookTask(CacheSlot.SHOP_LOOK, false).setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build();

        return Single.zip(cache, fetch, (response1, response2) -> mergeResponses(response1, response2))
                .map(array -> refreshCache(array))
                .flatMapCompletable(items -> toCompletable(items))
                .toSingle(() -> returnItemsOnError());
    }

    /**
     * The result is response2's itemList with response1's entries appended and no de-duplication.
     * Example: [a,b] plus [c,a] gives [a,b,c,a]. Any error yields an empty array, which
     * refreshCache still writes to the slot, emptying shopItems.
     */
    private static JSONArray mergeResponses(ProfileResponse response1, ProfileResponse response2) throws Exception {
        JSONArray result;
        try {
            JSONObject jsonResponse1 = response1.getJson();
            final JSONArray features = jsonResponse1.getJSONArray("itemList");

            final JSONObject jsonResponse2 = response2.getJson();
            result = jsonResponse2.getJSONArray("itemList");

            for (int i = 0; i < features.length(); ++i) {
                result.put(features.get(i));
            }
        } catch (Throwable t) {
            result = new JSONArray();
            Log.e("CloudLookUnit", "queryShopTheLook error", t);
        }
        return result;
    }

    /**
     * The slot is written before the reload because loadShopItems parses the slot, not the array
     * passed here.
     */
    private static Collection refreshCache(JSONArray array) throws Exception {
        // Save to cache
        CacheSlot.SHOP_LOOK.clear();
        CacheSlot.SHOP_LOOK.put(array);

        loadRecentIds();
        loadShopItems();
        return shopItems;
    }

    /**
     * The collection argument is ignored; the step only waits for missing metadata.
     */
    private static CompletableSource toCompletable(Collection collection) throws Exception {
        return loadMissingMetadata();
    }

    /**
     * Supplies the emitted value once metadata loading completes.
     */
    private static Collection returnItemsOnError() throws Exception {
        return shopItems;
    }

    /**
     * With no slot value, the future is set at once. Otherwise the items are reloaded on the
     * thread pool and all metadata is fetched. Failures are only logged and the returned future is
     * only ever set to null, so callers never see an exception from it.
     */
    private static ListenableFuture<Void> fetchMakeupItems() {
        final SettableFuture<Void> future = SettableFuture.create();
        if (CacheSlot.SHOP_LOOK.getValue() == null) {
            future.set(null);
            return future;
        }

        ListenableFutureTask<Void> task = ListenableFutureTask.create(() -> fetchAndStore());

        CallbackBinder.addCallback(FluentFuture2.from(task).transformAsync((AsyncFunction<Void, Object>) v -> afterFetch(v)), new CallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                onResult((Void) result);
            }

            public void onResult(Void result) {
                // ignored.
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("CloudLookUnit", "fetchMakeupItems#onFailure", t);
            }

            @Override
            public void onComplete() {
                future.set(null);
            }
        });

        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return future;
    }

    /**
     * Recent ids load before items, matching the order used in fetchItems and refreshCache.
     */
    private static Void fetchAndStore() throws Exception {
        loadRecentIds();
        loadShopItems();
        return null;
    }

    private static ListenableFuture afterFetch(Void v) throws Exception {
        return fetchMetadata();
    }

    private static boolean containsId(Iterable<ShopItem> items, String itemId) {
        for (ShopItem shopItem : items) {
            if (shopItem.getGuid().equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    private static void loadShopItems() {
        // With no slot value, the current list is left as it is rather than cleared.
        if (CacheSlot.SHOP_LOOK.getValue() == null) {
            return;
        }

        final Gson gson = new Gson();
        final Type itemListType = new TypeToken<Collection<ShopItem>>() {
        }.getType();
        // Gson builds each item through ShopItem's private no-arg constructor, so fields missing
        // from the JSON keep their empty defaults.
        Collection<ShopItem> items = gson.fromJson(CacheSlot.SHOP_LOOK.getValue().toString(), itemListType);

        shopItems.clear();
        shopItems.addAll(items);
    }

    /**
     * Requests metadata for every cached guid, not only the missing ones. On success the map is
     * replaced, so guids the server leaves out lose their metadata and drop out of findItem. On
     * failure tempMap is still empty, so the map is cleared. With no items, the map is left
     * untouched.
     */
    private static ListenableFuture<Void> fetchMetadata() {
        SettableFuture<Void> future = SettableFuture.create();

        final Map<String, MakeupItemMetadata> tempMap = new HashMap<>();
        final List<String> itemIds = new ArrayList<>();
        for (ShopItem item : shopItems) {
            itemIds.add(item.getGuid());
        }

        if (!itemIds.isEmpty()) {
            Single<List<MakeupItemMetadata>> request = new NetworkApi.FetchFilteredTask(itemIds).build();
            request.subscribe(new ConsumerSingleObserver<>(list -> onMetadataLoaded(tempMap, future, list), e -> onMetadataFailed(tempMap, future, e)));
        } else {
            future.set(null);
        }

        return future;
    }

    /**
     * Fills the temporary map before swapping it in, so metadataById is cleared only after all
     * results are collected.
     */
    private static void onMetadataLoaded(Map tempMap, SettableFuture future, List list) throws Exception {
        for (MakeupItemMetadata metadata : (List<MakeupItemMetadata>) list) {
            tempMap.put(metadata.getGuid(), metadata);
        }
        metadataById.clear();
        metadataById.putAll(tempMap);
        future.set(null);
    }

    private static void onMetadataFailed(Map tempMap, SettableFuture future, Throwable e) throws Exception {
        metadataById.clear();
        metadataById.putAll(tempMap);
        future.setException(e);
    }

    /**
     * Missing ids are collected when the Completable is subscribed, not when it is built, so it
     * sees the items loaded just before it in the chain.
     */
    public static Completable loadMissingMetadata() {
        return Single.fromCallable((Callable<List>) () -> collectMissingIds())
                .flatMapCompletable(itemIds -> loadMissing(itemIds));
    }

    private static List collectMissingIds() throws Exception {
        final List<String> itemIds = new ArrayList<>();     // Collect item ids which does not have metadata.
        for (ShopItem item : shopItems) {
            if (!metadataById.containsKey(item.getGuid())) {
                itemIds.add(item.getGuid());
            }
        }
        return itemIds;
    }

    private static CompletableSource loadMissing(List itemIds) throws Exception {
        // When no ids are missing, it completes without a network request.
        if (!itemIds.isEmpty()) {
            return new NetworkApi.FetchFilteredTask(itemIds).build().flatMapCompletable(metas -> storeMetadata(metas));
        } else {
            return Completable.complete();
        }
    }

    /**
     * Adds entries without removing others. A guid repeated in the list keeps its last entry.
     */
    private static CompletableSource storeMetadata(List list) throws Exception {
        for (MakeupItemMetadata metadata : (List<MakeupItemMetadata>) list) {
            metadataById.put(metadata.getGuid(), metadata);
        }
        Log.debug("CloudLookUnit", "fetchMakeupItems complete!");

        return Completable.complete();
    }

    /**
     * Only ids that getItems currently returns are accepted, and those exclude recent ids, so an
     * id already recent is never added again and a null id is never added. Example: with 20 ids
     * stored, adding one more makes 21, so the oldest at index 0 is dropped. Each accepted add is
     * saved to preferences.
     */
    public static void addRecent(String id) {
        if (!containsId(getItems(), id)) {
            return;
        }

        recentIds.add(id);
        if (recentIds.size() > 20) {
            recentIds.remove(0);
        }
        saveRecentIds();
    }

    public static boolean isRecent(String id) {
        return recentIds.contains(id);
    }

    /**
     * Replaces the in-memory list with the persisted JSON list of ids.
     */
    private static void loadRecentIds() {
        final String gsonString = PreferenceHelper.getCloudLookRecentIds();

        final Gson gson = new Gson();
        final Type stringListType = new TypeToken<List<String>>() {
        }.getType();
        List<String> itemIds = gson.fromJson(gsonString, stringListType);

        recentIds.clear();
        recentIds.addAll(itemIds);
    }

    private static void saveRecentIds() {
        final Gson gson = new Gson();
        PreferenceHelper.setCloudLookRecentIds(gson.toJson(recentIds));
    }

    /**
     * Saves the in-place item id.
     */
    public static void setInPlaceItemId(final String itemId) {
        inPlaceItemId = itemId;
    }

    /**
     * Gets the itemId saved in setInPlaceItemId(itemId).
     */
    public static String getInPlaceItemId() {
        return inPlaceItemId;
    }

    /**
     * Saves itemId to show an not-in-place item.
     */
    public static void setNotInPlaceItemId(final String itemId) {
        // This selection stays until it is set again, and it changes the results of
        // getActionImageUri, getActionLinkUri and getButtonRoute for that id.
        notInPlaceItemId = itemId;
    }

    // The look panels ask for the shop looks by these names.

    /** The shop looks, as getItems gives them. */
    public static Collection<ShopItem> getShopItems() {
        return getItems();
    }

    /** The shop looks that the given mode supports, as getItems gives them. */
    public static Collection<ShopItem> getShopItems(final PanelDataCenter.SupportMode supportMode) {
        return getItems(supportMode);
    }

    /** Whether the id is a shop look promoted in place in the look list. */
    public static boolean isPromotionLook(String id) {
        return isInPlace(id);
    }

    /** The shop link of the look of the id (Uri.EMPTY when there is none). */
    public static Uri getShopUri(String id) {
        return getActionLinkUri(id);
    }

    /** Selects the shop item shown in place (an empty id clears the selection). */
    public static void setSelectedGuid(final String guid) {
        setInPlaceItemId(guid);
    }

    /** Whether the id is a shop look with metadata. */
    public static boolean contains(String id) {
        return findItem(id) != null;
    }

    /** Whether the look of the id comes from the cloud shop. */
    public static boolean isCloudLook(String id) {
        return contains(id);
    }

    /** Whether the id is a shop look. */
    public static boolean isShopLook(String id) {
        return contains(id);
    }

    /** The badge image a shop look shows over its thumbnail: its action image. */
    public static Uri getBadge(String id) {
        return getActionImageUri(id);
    }

    /** Drops the shop look of the id from the list (its look was deleted). */
    public static void remove(String id) {
        // Removes every item with this guid. The snapshot iterator allows removal during the loop,
        // and the id's metadata stays in metadataById.
        for (ShopItem item : shopItems) {
            if (item.getGuid().equals(id)) {
                shopItems.remove(item);
            }
        }
    }

    /** The shop look of the id was deleted by the user; it leaves the list. */
    public static void onShopLookDeleted(String id) {
        remove(id);
    }
}
