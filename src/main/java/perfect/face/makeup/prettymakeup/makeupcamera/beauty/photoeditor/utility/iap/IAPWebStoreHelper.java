/*
 * Connects an in-app web store page to the native app: it builds store, collection and item-page
 * URLs from the domains in the init response, handles the events the page sends, and reports
 * results back as listener events. handleWebEvent is the entry point. Page UI events go straight
 * to the listeners, while data requests first parse a DeeplinkParams from the URI and then run a
 * download, a database lookup, a deletion or a billing query, mostly as RxJava chains observed on
 * the Android main thread. Each request ends in notifyListeners with the page's eid and a payload
 * model, so only activities registered in the static listener set see the replies. Purchase and
 * restore paths refresh the promoted collections before they report an outcome, and a small
 * visitor builds the action URLs used to apply an item.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.perfectcorp.billing.Billing;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.json.JsonKeep;
import com.pf.common.json.JsonUtils;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.SingleObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkStateChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.Observable;
import io.reactivex.SingleSource;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.PopupSubscribeEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.collection.CollectionInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.collection.CollectionSubItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PrivacyRedirector;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.AppInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.BCEventAppRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.BCEventItemInfoRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.FreeTryResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.IapItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.IapPurchase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.InitObject;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PayloadAppInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PayloadDeeplinkPreviewInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PayloadDownload;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PayloadIapPurchase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PayloadIapRestore;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PayloadIapState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PayloadItemInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PayloadPreviewInfoRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.PidList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.SubscribedList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.TemplateVerList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.TrialDay;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.UseItemResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.IAPWebViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LivePreviewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;

public final class IAPWebStoreHelper {

    /**
     * Whitelist of path segments that buildStorePathUrl may append; any other segment is dropped
     * and the root store page is used instead. Index 0 is the segment used by getSupportedPaths.
     */
    private static final List<String> STORE_PATHS = ImmutableList.of("makeupcollection",
            "hd",
            "watermarkvideo",
            "watermarkphoto",
            "adfree",
            "selectphoto",
            "savephoto",
            "popup");

    /**
     * Shared by every static method here. Because it is a HashSet, adding the same listener twice
     * keeps one copy, and iteration order is not defined. The set has no synchronization, so adds,
     * removes and notifications belong on one thread. Removing a listener while notifyListeners is
     * iterating throws ConcurrentModificationException.
     */
    private static final HashSet<EventListener> listeners = new HashSet<>();

    /**
     * Status strings placed in PayloadDownload results; sendPurchaseResult also compares
     * purchase.status against SUCCESS_STATUS.
     */
    private static String SUCCESS_STATUS = "success";
    private static String FAIL_STATUS = "fail";

    /**
     * Feature types of the live-camera categories. handleUseItem checks an item's feature type
     * against this list to choose a live camera URL (contained) or a pick-photo editing URL (not
     * contained).
     */
    private static final List<SkuBeautyMode.FeatureType> SKU_FEATURE_TYPES = ImmutableList.of(LiveCategoryCtrl.LiveCategory.HAIR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_LINER.getFeatureType(), LiveCategoryCtrl.LiveCategory.EYELASHES.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_SHADOW.getFeatureType(), LiveCategoryCtrl.LiveCategory.LIP_COLOR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.BLUSH.getFeatureType(), LiveCategoryCtrl.LiveCategory.EYE_CONTACT.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.FOUNDATION.getFeatureType());

    /**
     * Returns null when no store domain is known. Only the listed sources add a path segment,
     * while any non-empty source is still sent as utm_source. For example, "click_photo_watermark"
     * gives <store domain>/watermarkphoto?utm_source=click_photo_watermark&lang=…&appversion=…,
     * and an unlisted source gives the bare domain with the same query.
     */
    public static String buildStoreUrl(String source) {
        String storeUrl = getDomain(false);
        if (TextUtils.isEmpty(storeUrl)) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        // encodedPath takes the domain string as it is, without re-encoding; segments added later
        // with appendPath are encoded.
        uriBuilder.encodedPath(storeUrl);

        // An empty or null source skips both the path segment and utm_source. The guard also keeps
        // null out of the string switch, which would throw NullPointerException.
        if (!TextUtils.isEmpty(source)) {
            switch (source) {
                case "setting_photo_watermark":
                case "click_photo_watermark":
                    uriBuilder.appendPath("watermarkphoto");
                    break;
                case "setting_photo_quality":
                    uriBuilder.appendPath("hd");
                    break;
                case "remove_video_watermark":
                case "setting_video_watermark":
                    uriBuilder.appendPath("watermarkvideo");
                    break;
            }
            if (!TextUtils.isEmpty(source)) {
                uriBuilder.appendQueryParameter("utm_source", source);
            }
        }

        // lang and appversion are appended on every successful build, with or without a source.
        uriBuilder.appendQueryParameter("lang", Value.getLanguage());
        uriBuilder.appendQueryParameter("appversion", Value.getAppVersion());
        return uriBuilder.build().toString();
    }

    /** The store page of the makeup collections (the premium looks), or null when the store has no domain. */
    public static String getSupportedPaths() {
        // Passes an empty source, so the URL carries utm_source with an empty value.
        return buildStorePathUrl(STORE_PATHS.get(0), "");
    }

    /**
     * Same domain lookup as buildStoreUrl, but the segment comes straight from the caller and must
     * appear in STORE_PATHS. For example, "hd" gives <domain>/hd, while "foo" gives <domain> with
     * no segment. Unlike buildStoreUrl, utm_source is always appended, even when the source is
     * empty.
     */
    public static String buildStorePathUrl(String storePath, String source) {
        String storeUrl = getDomain(false);
        if (TextUtils.isEmpty(storeUrl)) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(storeUrl);

        if (!TextUtils.isEmpty(storePath)) {
            if (STORE_PATHS.contains(storePath)) {
                uriBuilder.appendPath(storePath);
            }
        }

        uriBuilder.appendQueryParameter("utm_source", source);
        uriBuilder.appendQueryParameter("lang", Value.getLanguage());
        uriBuilder.appendQueryParameter("appversion", Value.getAppVersion());
        return uriBuilder.build().toString();
    }

    /**
     * Uses the collection domain rather than the store domain. A non-empty guid adds
     * MakeupCollection/<guid>, for example <collection
     * domain>/MakeupCollection/abc?lang=…&appversion=…; an empty guid yields the collection root
     * page.
     */
    public static String buildCollectionUrl(String guid) {
        String collectionUrl = getDomain(true);
        if (TextUtils.isEmpty(collectionUrl)) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(collectionUrl);

        if (!TextUtils.isEmpty(guid)) {
            uriBuilder.appendPath("MakeupCollection").appendPath(guid);
        }
        uriBuilder.appendQueryParameter("lang", Value.getLanguage());
        uriBuilder.appendQueryParameter("appversion", Value.getAppVersion());
        return uriBuilder.build().toString();
    }

    /**
     * Fixed listing path type/MakeupCollection under the collection domain, with the usual lang
     * and appversion query.
     */
    public static String buildTypeUrl() {
        String typeUrl = getDomain(true);
        if (TextUtils.isEmpty(typeUrl)) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(typeUrl);
        uriBuilder.appendPath("type");
        uriBuilder.appendPath("MakeupCollection");
        uriBuilder.appendQueryParameter("lang", Value.getLanguage());
        uriBuilder.appendQueryParameter("appversion", Value.getAppVersion());
        return uriBuilder.build().toString();
    }

    /**
     * Prefers the in-memory init response, and on each hit writes its JSON back to preferences so
     * the fallback branch has data next time. Without it, the saved JSON's "info" object is parsed
     * instead. Any failure, including no saved response, yields null, which every URL builder
     * treats as "no store". YMKNetworkAPI.isTestServer() picks the testbed URL over the production
     * URL.
     */
    private static String getDomain(boolean isCollectionUrl) {
        InitResponse cache = YMKInitDomainHandler.getInitResponse();
        if (cache == null) {
            try {
                JSONObject domainJson = new JSONObject(PreferenceHelper.getInitResponse());
                InitResponse.DomainInfo domainInfo = new InitResponse.DomainInfo(domainJson.optJSONObject("info"));
                return isCollectionUrl ? (YMKNetworkAPI.isTestServer() ? domainInfo.collectionTestbedUrl : domainInfo.collectionUrl)
                                       : (YMKNetworkAPI.isTestServer() ? domainInfo.storeTestbedUrl : domainInfo.storeUrl);
            } catch (Throwable ignore) {
            }
            return null;
        } else {
            // Persisting on every call keeps the preference copy in step with the latest live init
            // response.
            PreferenceHelper.setInitResponse(cache.toJsonString());
            return isCollectionUrl ? (YMKNetworkAPI.isTestServer() ? cache.getDomainInfo().collectionTestbedUrl : cache.getDomainInfo().collectionUrl)
                                   : (YMKNetworkAPI.isTestServer() ? cache.getDomainInfo().storeTestbedUrl : cache.getDomainInfo().storeUrl);
        }
    }

    /**
     * Builds an item-page URL. Only "MakeupCollection" and "Look" add the mode and guid segments,
     * for example <item page domain>/Look/<guid>?lang=…; any other mode gives the bare domain.
     * Unlike the other builders, no appversion parameter is added.
     */
    public static String buildModeUrl(String mode, String guid) {
        String storeUrl = getCollectionDomain();
        if (TextUtils.isEmpty(storeUrl)) {
            return null;
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(storeUrl);

        if (!TextUtils.isEmpty(mode)) {
            switch (mode) {
                case "MakeupCollection":
                case "Look":
                    uriBuilder.appendPath(mode).appendPath(guid);
                    break;
            }
        }
        uriBuilder.appendQueryParameter("lang", Value.getLanguage());
        return uriBuilder.build().toString();
    }

    /**
     * Same live-then-saved lookup as getDomain, but it returns the item-page URL (production or
     * testbed) and returns null when parsing fails.
     */
    private static String getCollectionDomain() {
        InitResponse cache = YMKInitDomainHandler.getInitResponse();
        if (cache == null) {
            try {
                JSONObject domainJson = new JSONObject(PreferenceHelper.getInitResponse());
                InitResponse.DomainInfo domain = new InitResponse.DomainInfo(domainJson.optJSONObject("info"));
                return YMKNetworkAPI.isTestServer() ? domain.itemPageTestbedUrl : domain.itemPageUrl;
            } catch (Throwable ignore) {
            }
            return null;
        } else {
            PreferenceHelper.setInitResponse(cache.toJsonString());
            return YMKNetworkAPI.isTestServer() ? cache.getDomainInfo().itemPageTestbedUrl : cache.getDomainInfo().itemPageUrl;
        }
    }

    /**
     * Works in two stages. The first switch covers page UI events that need no eid; these are
     * forwarded and return at once. The second switch covers data requests, which parse only the
     * query keys they use. A type matched by neither switch does nothing. type must be non-null,
     * because a string switch on null throws NullPointerException.
     */
    public static void handleWebEvent(final Activity activity,
                                      String type, Uri uri, IAPUtils iapUtils,
                                      PrivacyRedirector privacyRedirector) {
        switch (type) {
            case "web_ready":
                notifyListeners("", type, null);
                return;
            case "action_back":
                notifyListeners("", type, null);
                return;
            case "action_skip":
                notifyListeners("", type, null);
                return;
            case "action_redirect": {
                // RedirectUrl is URL-decoded after Uri already decoded it once. A missing
                // parameter leaves redirectUrl null, so nothing is opened.
                DeeplinkParams params = new DeeplinkParams().setUri(uri).parseRedirectUrl();
                if (!TextUtils.isEmpty(params.getRedirectUrl())) {
                    privacyRedirector.openUrl(activity, params.getRedirectUrl());
                }
                return;
            }
            case "layout": {
                // The topbar flag defaults to true when absent, and it reaches listeners as the
                // message string "true" or "false".
                final boolean topBar = uri.getBooleanQueryParameter("topbar", true);
                notifyListeners(String.valueOf(topBar), type, null);
                return;
            }
        }

        // BC APIs

        final DeeplinkParams param = new DeeplinkParams().setUri(uri);

        switch (type) {
            case "app_info":
                param.parseEid();
                sendAppInfo(param.getEid());
                break;
            case "item_info":
                param.parseEid().parseParam("ids").parseType();
                handleItemInfo(param.getParam(), param.getType(), param.getEid(), iapUtils);
                break;
            case "iap_state":
                param.parseEid();
                sendIapState(param);
                break;
            case "iap_info":
                param.parseEid().parseParam("ids");
                handleIapInfo(param, iapUtils);
                break;
            case "iap_purchase":
                // restore=true sends the request down the ownership-query path instead of a new
                // purchase. The source type is recorded for analytics before either branch runs.
                param.parseEid().parseRestore().parseParam("item").parseItemParam("target").parseSourceType();
                PopupSubscribeEvent.updateSource(param.getSourceType());

                if (param.isRestore()) {
                    queryIapOwnership(param, iapUtils, activity, true, privacyRedirector);
                } else {
                    // The snapshot captures the purchased and restricted flags at the moment the
                    // purchase starts.
                    startPurchase(param, iapUtils, activity, new PurchaseSnapshot());
                }
                break;
            case "iap_restore":
                param.parseEid().parseParam("item");
                queryIapOwnership(param, iapUtils, activity, false, privacyRedirector);
                break;
            case "preview_info":
                param.parseEid().parseParam("guid").parseType();
                showPreviewForGuid(param.getParam(), param.getType(), param.getEid());
                break;
            case "delete_item":
                param.parseEid().parseParam("item").parseType();
                deleteItem(param.getParam(), param.getType(), param.getEid());
                break;
            case "action":
                // The raw URI is passed on; handleDeeplink checks its first path segment itself.
                handleDeeplink(activity, uri);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing and sends no event unless the item has a guid, its payload has sub-items and
     * the action type is exactly "MakeupCollection"; meta.payload must be non-null. eid and
     * actionType are stored on meta so that both callbacks can answer the same page request. The
     * result is observed on the main thread.
     */
    public static void downloadItem(final ItemMetaData meta, String eid, String actionType) {
        if (TextUtils.isEmpty(meta.guid) || CollectionUtils.isEmpty((Collection<?>) meta.payload.subItems)
                || TextUtils.isEmpty(actionType) || !"MakeupCollection".equals(actionType)) {
            return;
        }

        meta.eid = eid;
        meta.actionType = actionType;

        CollectionDownloader.downloadCollection(meta.payload, meta.type)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(
                        success -> onDownloadSuccess(meta, success),
                        error -> onDownloadError(meta, error)
                ));
    }

    /**
     * A completed download reports success; a download that finishes with false reports fail, the
     * same status as an error.
     */
    static private void onDownloadSuccess(ItemMetaData meta, Boolean isDownloadCompleted) throws Exception {
        Log.debug("IAPWebStoreHelper", "downloadItem success: " + isDownloadCompleted);
        if (isDownloadCompleted) {
            sendDownloadEvent(meta, true, meta.actionType);
        } else {
            sendDownloadEvent(meta, false, meta.actionType);
        }
    }

    static private void onDownloadError(ItemMetaData meta, Throwable throwable) throws Exception {
        Log.e("IAPWebStoreHelper", "downloadItem error: ", throwable);
        sendDownloadEvent(meta, false, meta.actionType);
    }

    /**
     * Applies a sub-item of a collection and returns silently unless the type is
     * "MakeupCollection" and a subItem is present. There are three branches: SKU items open a SKU
     * action URL, looks either resume a try-on or open the look live or in the editor, and any
     * other item opens a mode action URL.
     */
    static public void handleUseItem(Activity activity, UseItemResponse use) {
        if (TextUtils.isEmpty(use.guid) || TextUtils.isEmpty(use.type) || !"MakeupCollection".equals(use.type) || use.subItem == null) {
            return;
        }

        final SubItemInfo subItem = use.subItem;
        final String apiType = subItem.apiType;
        final String type = subItem.type;
        final ActionUrlBuilder actionUrlBuilder = new ActionUrlBuilder();
        if (ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
            // The SKU type is resolved as a deep-link type. An item whose feature type is a live
            // category gets the camera host; any other gets the pick-photo path.
            boolean isLive = SKU_FEATURE_TYPES.contains(BeautyMode.valueOfDeepLinkType(type).getFeatureType());
            String action = new SkuUrlRequest(subItem.skuGUID, subItem.skuItemGUID, type, isLive).accept(actionUrlBuilder);
            openUseItemUrl(activity, action, use);
            return;
        }
        if (MakeupMode.fromType(type) == MakeupMode.LOOKS) {
            // Use Look
            Intent i = activity.getIntent();
            if (null == i) {
                return;
            }

            // Try-On
            String tryOnCollection = i.getStringExtra("TRY_MAKEUP_COLLECTION");
            String editMode = i.getStringExtra("editMode");
            // A pending try-on takes priority. "Edit" reopens it in the editor, while "Live" and
            // any other value reopen it live.
            if (!TextUtils.isEmpty(tryOnCollection) && !TextUtils.isEmpty(editMode)) {
                switch (editMode) {
                    case "Edit":
                        ActionUrlHelper.tryEditCollection(activity, Uri.parse(tryOnCollection), i);
                        break;

                    case "Live":
                    default:
                        ActionUrlHelper.tryLiveCollection(activity, Uri.parse(tryOnCollection), i);
                }

                return;
            }

            // use look from webiap
            if (TextUtils.isEmpty(editMode) || !"Edit".equals(editMode)) {
                String action = new CollectionUrlRequest(use.guid, subItem.guid, true).accept(actionUrlBuilder);
                ActionUrlHelper.tryLiveCollection(activity, Uri.parse(action), i);
            } else if ("Edit".equals(editMode)) { // look is edit panel
                // The edit path does not use an action URL; it starts the home screen and hands
                // over the look as a UseTemplate in the EXTRA_KEY_DOWNLOADED_TEMPLATE extra.
                DownloadUseUtils.setEnabled(false);

                DownloadUseUtils.UseTemplate useTemplate = new DownloadUseUtils.UseTemplate(subItem.guid, MakeupMode.LOOKS,
                        BeautyMode.UNDEFINED, true, use.guid);
                Intent homeIntent = ActivityHelper.createHomeIntent((Context) activity);
                homeIntent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", useTemplate);
                activity.startActivity(homeIntent);
            }

            return;
        }
        // Non-look makeup items resolve their BeautyMode from the makeup item type, unlike SKU
        // items, which resolve it from the deep-link type.
        BeautyMode beautyMode = BeautyMode.valueOfMakeupItemType(type);
        boolean isLive = SKU_FEATURE_TYPES.contains(beautyMode.getFeatureType());
        openUseItemUrl(activity, new ModeUrlRequest(subItem.guid, beautyMode, isLive).accept(actionUrlBuilder), use);
    }

    /**
     * Opens LivePreviewActivity in preview mode, typed "Look" or "MakeupCollection" by the flag,
     * and carries the try-on URL and collection guid. It uses the same request code as
     * openItemPreview, so results from both come back through one handler.
     */
    static public void openLivePreview(Activity activity, String tryCollectionUrl,
                                  String previewCollectionGuid, boolean isLookCollection, String source) {
        String type = isLookCollection ? "Look" : "MakeupCollection";
        Intent intent = new Intent(activity, LivePreviewActivity.class);
        intent.putExtra("LIVE_PREVIEW_MODE", true);
        intent.putExtra("LIVE_PREVIEW_TYPE", type);
        intent.putExtra("TRY_MAKEUP_COLLECTION", tryCollectionUrl);
        intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", previewCollectionGuid);
        intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        intent.putExtra("UTM_SOURCE", source);
        activity.startActivityForResult(intent, 1205);
    }

    static public void handleFreeTry(Activity activity, FreeTryResponse freeTry) {
        ItemMetaData meta = freeTry.item;
        String itemGuid = freeTry.itemGUID;
        // The free-try response supplies both the item metadata and the specific item guid to
        // preview.
        openItemPreview(activity, meta, itemGuid);
    }

    /**
     * If the activity is an IAPWebViewActivity, it receives the metadata and is removed from the
     * listeners before the preview starts. The download event sent afterwards therefore reaches
     * only the remaining listeners.
     */
    static private void openItemPreview(Activity activity, ItemMetaData meta,
                                        String itemGuid) {
        // pass metadata to IAPWebViewActivity
        if (IAPWebViewActivity.class.isInstance(activity)) {
            ((IAPWebViewActivity)activity).setItemMetaData(meta);
            IAPWebStoreHelper.removeListener((EventListener) activity);
        }

        activity.startActivityForResult(
                buildItemPreviewIntent(activity, meta, itemGuid), 1205);
        // Success is reported as soon as the preview is launched, not when the preview ends.
        sendDownloadEvent(meta, true, meta.actionType);
    }

    /**
     * The metadata travels as the string form of meta.toString(), next to the type and the
     * collection and item guids.
     */
    static private Intent buildItemPreviewIntent(Activity activity, ItemMetaData meta,
                                                 String itemGuid) {
        Intent intent = new Intent(activity, LivePreviewActivity.class);
        intent.putExtra("LIVE_PREVIEW_MODE", true);
        intent.putExtra("LIVE_PREVIEW_TYPE", meta.type);
        intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", meta.guid);
        intent.putExtra("LIVE_PREVIEW_ITEM_GUID", itemGuid);
        intent.putExtra("LIVE_PREVIEW_ITEM_METADATA", meta.toString());
        intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        return intent;
    }

    /**
     * Builds a minimal ItemMetaData whose actionType equals the use type, so the later event is
     * typed "MakeupCollection". The back intent points at the collection's store page, which the
     * action URL's target receives as BACK_TARGET_INTENT. If launching fails, an unsupported-link
     * dialog is shown and no event is sent.
     */
    static private void openUseItemUrl(Activity activity, String actionUri,
                                       UseItemResponse use) {
        ItemMetaData meta = new ItemMetaData();
        meta.eid = use.eid;
        meta.guid = use.guid;
        meta.type = use.type;
        meta.actionType = use.type;

        try {
            // pass metadata to IAPWebViewActivity
            if (IAPWebViewActivity.class.isInstance(activity)) {
                ((IAPWebViewActivity)activity).setItemMetaData(meta);
                IAPWebStoreHelper.removeListener((EventListener) activity);
            }
            String collectionUrl = IAPWebStoreHelper.buildCollectionUrl(use.guid);
            Intent back = ActivityHelper.createWebStoreIntent(activity, collectionUrl);
            ActionUrlHelper.startActivityByActionUrl(actionUri, activity, new Intent().putExtra(
                    activity.getString(R.string.BACK_TARGET_INTENT), back));
        } catch (Throwable e) {
            Log.debugWithThrowable("IAPWebStoreHelper", "openDeeplinkUrl ActionUrlHelper.startActivityByActionUrl failed", e);
            // Posted to the main thread so the dialog is shown from the UI thread, whatever thread
            // this method runs on.
            AppContext.runOnMainThread(() -> showUnsupportedDeeplink(activity));
            return;
        }
        sendDownloadEvent(meta, true, meta.actionType);
    }

    static private void showUnsupportedDeeplink(Activity activity) {
        ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * The listener event type comes from meta.actionType, for example "MakeupCollection" after a
     * download or "delete_item" after a deletion. tryOn selects the success or fail status that is
     * sent with the guid.
     */
    static private void sendDownloadEvent(ItemMetaData meta, boolean tryOn, String actionType) {
        BCEventAppRequest request = new BCEventAppRequest();
        switch (actionType) {
            case "MakeupCollection":
            default:
                break;
        }
        request.eid = meta.eid;
        request.payload = new PayloadDownload(meta.guid, tryOn ? SUCCESS_STATUS : FAIL_STATUS);
        notifyListeners("", meta.actionType, request);
    }

    /**
     * Replies to app_info with device and locale data plus the init object; initObj is null when
     * no init data can be read.
     */
    static private void sendAppInfo(String eid) {
        PayloadAppInfo payload = new PayloadAppInfo();
        payload.appInfo = buildAppInfo();
        payload.initObj = buildInitObject();

        BCEventAppRequest request = new BCEventAppRequest();
        request.eid = eid;
        request.payload = payload;

        notifyListeners("", "app_info", request);
    }

    /**
     * Parses a JSON array of items and drops null entries. For each item it sets the type and
     * resolves the download state. flatMapSingle runs these lookups concurrently, so the list may
     * come back in completion order rather than input order. The collected list is handled on the
     * main thread.
     */
    static private void handleItemInfo(final String param, final String type, final String eid, final IAPUtils iapUtils) {
        // get ItemMetaData from param of json format
        Observable.fromIterable(Collections2.filter(Model.listFromJson(ItemMetaData.class, param), IAPWebStoreHelper::isValidItem))
                .flatMapSingle(meta -> IAPWebStoreHelper.downloadWithType(type, meta))
                .toList()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(SingleObservers.fromConsumer(metaList ->
                        IAPWebStoreHelper.onItemsReady(eid, iapUtils, type, metaList)));
    }

    /**
     * Mutates meta in place: the type is set before the status lookup, because getDownloadStatus
     * reads it.
     */
    static private SingleSource<ItemMetaData> downloadWithType(String type, ItemMetaData meta) throws Exception {
        meta.type = type;
        return getDownloadStatus(meta).map(downloadState -> withDownloadState(meta, downloadState));
    }

    private static ItemMetaData withDownloadState(ItemMetaData meta, String downloadState) throws Exception {
        meta.download = downloadState;
        return meta;
    }

    /**
     * Only null entries are rejected; items with empty fields pass through.
     */
    private static boolean isValidItem(ItemMetaData meta) {
        return meta != null;
    }

    /**
     * The type parameter is passed along unchanged.
     */
    static private void onItemsReady(String eid, IAPUtils iapUtils, String type, List<ItemMetaData> metaList) throws Exception {
        queryOrSendItemInfo(metaList, eid, iapUtils, type);
    }

    /**
     * Only "MakeupCollection" and "Look" guids are previewed; other types and empty input send
     * nothing. Looks take the first emission of getLookAsync, collections read their stored
     * CollectionInfo, and both reply on the main thread.
     */
    static private void showPreviewForGuid(String guid, String type, String eid) {
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(type)) {
            return;
        }

        if (!"MakeupCollection".equals(type) && !"Look".equals(type)) {
            return;
        }

        if (MakeupMode.fromType(type) == MakeupMode.LOOKS) {
            PanelDataCenter.getLookAsync(guid).firstOrError()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(SingleObservers.fromConsumer(look -> sendLookPreview(eid, look)));
        } else {
            PanelDataCenter.getCollectionInfo(guid)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(SingleObservers.fromConsumer(info -> sendCollectionPreview(eid, info)));
        }
    }

    /**
     * A look counts as a single item, so itemSize is 1 and the selected index is 0.
     */
    static private void sendLookPreview(String eid, YMKPrimitiveData.Look look) throws Exception {
        ItemMetaData meta = new ItemMetaData();
        meta.contentTitle = look.getName().getValue();
        meta.itemSize = 1;
        meta.selectedIndex = 0;
        sendPreviewInfo(meta, eid);
    }

    /**
     * The stored collection meta is parsed with Gson as a Payload; the item count is the number of
     * its sub-items and selection starts at 0.
     */
    static private void sendCollectionPreview(String eid, CollectionInfo info) throws Exception {
        Payload payload = JsonUtils.GSON.fromJson(info.getCollectionMeta(), Payload.class);
        ItemMetaData meta = new ItemMetaData();
        meta.contentTitle = payload.title;
        meta.itemSize = payload.subItems.size();
        meta.selectedIndex = 0;
        sendPreviewInfo(meta, eid);
    }


    /**
     * Refused with a dialog when StoreProvider.CURRENT.isChina() holds. Otherwise the first path
     * segment must equal the host_iap_page string. The link then starts with the activity's own
     * intent as the base, and any launch failure shows the same unsupported-link dialog.
     */
    static private void handleDeeplink(Activity activity, Uri uri) {
        List<String> pathSegments;
        if (StoreProvider.CURRENT.isChina()) {
            ActionUrlHelper.showMessageDialog(activity, R.string.bc_live_coin_billing_not_support,
                    (dialog, which) -> dialog.dismiss());
            return;
        }
        pathSegments = uri.getPathSegments();
        if (CollectionUtils.isEmpty(pathSegments) ||
                !activity.getString(R.string.host_iap_page).equals(pathSegments.get(0))) {
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    (dialog, which) -> dialog.dismiss());
            return;
        }

        try {
            ActionUrlHelper.startActivityByActionUrl(uri.toString(), activity, activity.getIntent());
        } catch (Throwable e) {
            Log.debugWithThrowable("IAPWebStoreHelper", "handleDeeplink ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    (dialog, which) -> dialog.dismiss());
        }
    }

    /**
     * Replies to preview_info with the title, item count and selected index gathered by the two
     * preview senders.
     */
    static private void sendPreviewInfo(ItemMetaData meta, String eid) {
        PayloadPreviewInfoRequest request = new PayloadPreviewInfoRequest();
        request.eid = eid;
        request.payload = new PayloadDeeplinkPreviewInfo(meta.contentTitle, meta.itemSize, meta.selectedIndex);
        notifyListeners("", "preview_info", request);
    }

    /**
     * Deletes a single item parsed from JSON, and returns without an event when the JSON does not
     * yield an item. Only "MakeupCollection", matched here case-insensitively, is actually
     * deleted; any other type reports failure at once. The returned Disposable is not kept, and
     * with no observeOn the callbacks run on whatever thread deleteCollection completes on.
     */
    @SuppressLint("CheckResult")
    static private void deleteItem(String param, String type, String eid) {
        // get ItemMetaData from param of json format
        ItemMetaData meta = loadItem(param, type, eid);
        if (meta == null) {
            return;
        }

        // Setting actionType makes sendDownloadEvent emit the result as a "delete_item" event.
        meta.actionType = "delete_item";
        if ("MakeupCollection".equalsIgnoreCase(type)) {
            PanelDataCenter.deleteCollection(meta.guid)
                    .subscribe(
                            () -> IAPWebStoreHelper.onDeleteSuccess(meta),
                            throwable -> IAPWebStoreHelper.onDeleteError(meta, throwable)
                    );
        } else {
            sendDownloadEvent(meta, false, meta.actionType);
        }
    }

    static private void onDeleteSuccess(ItemMetaData meta) throws Exception {
        sendDownloadEvent(meta, true, meta.actionType);
    }

    static private void onDeleteError(ItemMetaData meta, Throwable throwable) throws Exception {
        Log.e("IAPWebStoreHelper", "deleteItem guid= " + meta.guid, throwable);
        sendDownloadEvent(meta, false, meta.actionType);
    }

    /**
     * Returns null when Model.fromJson yields no object; otherwise it stamps the request type and
     * eid onto the parsed item.
     */
    static private ItemMetaData loadItem(String param, String type, String eid) {
        ItemMetaData meta = Model.fromJson(ItemMetaData.class, param);
        if (meta == null) {
            return null;
        }
        meta.type = type;
        meta.eid = eid;
        return meta;
    }

    /**
     * Returns "" for an item without a type, and otherwise "downloaded" or "not". Only
     * "MakeupCollection" items are checked against the database, so every other type reports
     * "not".
     */
    public static io.reactivex.Single<String> getDownloadStatus(final ItemMetaData meta) {
        if (TextUtils.isEmpty(meta.type)) {
            return io.reactivex.Single.just("");
        }

        return isItemDownloaded(meta).map(isDownloaded -> IAPWebStoreHelper.toDownloadStatus(isDownloaded));
    }

    private static String toDownloadStatus(Boolean isDownloaded) throws Exception {
        return isDownloaded ? "downloaded" : "not";
    }

    private static io.reactivex.Single<Boolean> isItemDownloaded(final ItemMetaData meta) {
        if ("MakeupCollection".equals(meta.type)) {
            return PanelDataCenter.isCollectionDownloaded(meta.guid);
        }

        return io.reactivex.Single.just(false);
    }

    /**
     * When there are product ids and nothing has been purchased, it queries the billing inventory
     * and returns without sending item_info. When the app is already purchased, collectPurchaseIds
     * has marked every item as purchased and returned no ids, so item_info is sent straight away.
     */
    static private void queryOrSendItemInfo(List<ItemMetaData> metaList, String eid, IAPUtils iapUtils, String type) {
        ArrayList<String> purchaseIds = collectPurchaseIds(metaList);
        if (!CollectionUtils.isEmpty((Collection<?>) purchaseIds) &&
                !IAPInfo.getInstance().isPurchased()) {
            iapUtils.queryInventory(purchaseIds, new Billing.ResultListener() {});
            return;
        }
        sendItemInfo(metaList, eid);
    }

    static private void sendItemInfo(List<ItemMetaData> metaList, String eid) {
        BCEventItemInfoRequest request = new BCEventItemInfoRequest();
        request.eid = eid;
        request.payload = toPayloadItemInfos(metaList);
        notifyListeners("", "item_info", request);
    }

    /**
     * Keeps metaList order, with one PayloadItemInfo of guid, download state and purchase flag for
     * each item.
     */
    static private List<PayloadItemInfo> toPayloadItemInfos(List<ItemMetaData> metaList) {
        List<PayloadItemInfo> payload = new ArrayList<>();
        for (ItemMetaData meta : metaList) {
            PayloadItemInfo info = new PayloadItemInfo(
                    meta.guid, meta.download, meta.purchase);
            payload.add(info);
        }
        return payload;
    }


    /**
     * Collects build, device, locale and capability values for the page. When
     * StoreProvider.CURRENT.isChina() holds, buildType is set to "CN" and iap to false; otherwise
     * iap is true and buildType is left unset. templateVer is the string form of a one-element
     * list, not a JSON array that is built by hand.
     */
    private static AppInfo buildAppInfo() {
        AppInfo appInfo = new AppInfo();
        Globals globals = Globals.getInstance();
        String buildTimestamp = Value.getAppVersion();
        String umaId = UMAUniqueID.getId(globals);
        String hwid = Value.getHwId(globals);
        String timezone = Value.getTimezone();
        String lang = Value.getLanguage();
        String country = CommonParams.getCountryCode();
        String product = "Face Makeup ";
        String model = Value.MODEL;
        String phoneid = Value.getPhoneId();
        String resolution = Value.getResolution(globals);
        String version = "1.0";
        String versiontype = "for Android";
        String vendor = Value.VENDOR;
        String platform = "Android";
        appInfo.appversion = buildTimestamp;
        appInfo.hwid = hwid;
        appInfo.lang = lang;
        appInfo.country = country;
        appInfo.model = model;
        appInfo.phoneid = phoneid;
        appInfo.platform = platform;
        appInfo.product = product;
        appInfo.resolution = resolution;
        appInfo.sr = Value.getSr(globals);
        appInfo.timezone = timezone;
        appInfo.vendor = vendor;
        appInfo.version = version;
        appInfo.versiontype = versiontype;
        appInfo.umaId = umaId;
        appInfo.osversion = Build.VERSION.SDK_INT;

        if (StoreProvider.CURRENT.isChina()) {
            appInfo.buildType = "CN";
            appInfo.iap = false;
        } else {
            appInfo.iap = true;
        }

        appInfo.hd = PhotoQuality.isHd();
        appInfo.subscribeVer = "2.0";
        List<TemplateVerList> templateList = new ArrayList<>();
        // Float.valueOf("4.0") gives 4.0f as the version paired with "MakeupCollection".
        templateList.add(new TemplateVerList("MakeupCollection", Float.valueOf("4.0")));
        appInfo.templateVer = templateList.toString();
        appInfo.videoRecord = DeviceCapability2.isLowEndDevice();
        appInfo.adUnitContetVer = "7.0";

        return appInfo;
    }

    /**
     * Uses the same live-then-saved order as getDomain. A live response is copied field by field,
     * with the country taken from CommonParams; otherwise the whole saved JSON is mapped onto
     * InitObject. Any parse failure returns null. Unlike getDomain, this method does not write the
     * live response back to preferences.
     */
    private static IAPStruct.InitObject buildInitObject() {
        InitObject initObject;
        InitResponse cache = YMKInitDomainHandler.getInitResponse();
        if (cache == null) {
            try {
                String initString = PreferenceHelper.getInitResponse();
                final JSONObject json = new JSONObject(initString);
                initObject = Model.fromJsonObject(InitObject.class, json);
            } catch (Exception ignore) {
                return null;
            }
        } else {
            initObject = new InitObject();
            initObject.status = cache.getStatus().toString();
            initObject.adDomain = cache.getAdDomain();
            initObject.adTestbedDomain = cache.getAdTestbedDomain();
            initObject.feedbackdomain = cache.getFeedbackDomain();
            initObject.feedbacktestbeddomain = cache.getFeedbackTestbedDomain();
            initObject.productiondomain = cache.getProductionDomain();
            initObject.testbeddomain = cache.getTestbedDomain();
            initObject.appVersion = cache.getAppVersion();
            initObject.sendFeedback = cache.getSendFeedback();
            initObject.countryCode = CommonParams.getCountryCode();
            initObject.adHours = cache.getAdHours();
            initObject.heServerDomain = cache.getHeServerDomain();
            String amazonCDN = cache.getAmazonCdnDomain();
            initObject.amazonCDNDomain = amazonCDN;
            initObject.allowNotifyEndHour = cache.getAllowNotifyEndHour();
            initObject.allowNotifyStartHour = cache.getAllowNotifyStartHour();
            initObject.pollMins = cache.getPollMins();
            initObject.perfectcorpdomain = cache.getPerfectcorpDomain();
            initObject.perfectcorptestbeddomain = cache.getPerfectcorpTestbedDomain();
        }
        return initObject;
    }

    /**
     * Reports the current purchased and restricted flags as they stand when the request arrives.
     */
    static private void sendIapState(DeeplinkParams param) {
        PayloadIapState iapState = new PayloadIapState(
                IAPInfo.getInstance().isPurchased(),
                IAPInfo.getInstance().isRestricted());

        BCEventAppRequest request = new BCEventAppRequest();
        request.eid = param.getEid();
        request.payload = iapState;
        notifyListeners("", "iap_state", request);
    }

    /**
     * When no ids are collected, the page receives an "iap_error" event whose message explains
     * why. That includes the case where the app is already purchased, since collectPurchaseIds
     * then returns an empty list.
     */
    static private void handleIapInfo(DeeplinkParams param, final IAPUtils iapUtils) {
        // get ItemMetaData from param of json format
        List<ItemMetaData> metaList = Model.listFromJson(ItemMetaData.class, param.getParam());
        ArrayList<String> purchaseIds = collectPurchaseIds(metaList);
        if (CollectionUtils.isEmpty((Collection<?>) purchaseIds)) {
            String error = "[getIapInfo] getPurchaseIdList is empty";
            notifyListeners(error, "iap_error", null);
            return;
        }

        iapUtils.queryInventory(purchaseIds, new Billing.ResultListener() {});
    }

    /**
     * Has a side effect. When IAPInfo reports a purchase, every item is marked purchased and no
     * ids are collected. Otherwise it collects non-empty pids in order and keeps duplicates; for
     * example, pids "a", "" and "a" give ["a", "a"].
     */
    private static ArrayList<String> collectPurchaseIds(List<ItemMetaData> metaList) {
        ArrayList<String> purchaseIds = new ArrayList<>();
        for (ItemMetaData meta : metaList) {
            if (IAPInfo.getInstance().isPurchased()) {
                meta.purchase = true;
                continue;
            }
            if (!TextUtils.isEmpty(meta.pid)) {
                purchaseIds.add(meta.pid);
            }
        }
        return purchaseIds;
    }

    /**
     * Parses the page's subscribe list and replaces a missing object or list with an empty one. A
     * non-empty product id is appended last, so a list of [x] with product id p becomes [x, p].
     */
    private static SubscribedList buildSubscribedList(String purchaseId, DeeplinkParams param) {
        SubscribedList subscribedList = Model.fromJson(SubscribedList.class, param.getParam());
        if (subscribedList == null) {
            subscribedList = new SubscribedList();
        }
        if (subscribedList.subscribe == null) {
            subscribedList.subscribe = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(purchaseId)) {
            subscribedList.subscribe.add(new IapItem(purchaseId));
        }
        return subscribedList;
    }

    /**
     * Restore mode requires the request's own restore flag and throws otherwise. Non-empty pids go
     * into a set, so duplicates collapse. An empty set goes straight to the failure path.
     * Otherwise the ids fetched from NetworkApi are merged in, and billing is set up on the main
     * thread; a fetch error also takes the failure path.
     */
    @SuppressLint("CheckResult")
    static private void queryIapOwnership(DeeplinkParams param, IAPUtils utils, Activity activity, boolean restore, PrivacyRedirector privacyRedirector) {
        if (restore && !param.isRestore()) {
            throw new RuntimeException("Don't need to restore and call wrong function");
        }

        final SubscribedList subscribedList = buildSubscribedList(IAPHelper.getProductId(), param);
        final Set<String> mergeAllPidSet = new HashSet<>();
        for (IapItem item: subscribedList.subscribe){
            if (!TextUtils.isEmpty(item.pid)){
                mergeAllPidSet.add(item.pid);
            }
        }
        if(mergeAllPidSet.isEmpty()){
            handleNetworkFailure(param,activity,restore);
        }else{
            NetworkApi.fetchAllUrls()
                    .map(new io.reactivex.functions.Function<ArrayList<String>, ArrayList<String>>() {
                        @Override
                        public ArrayList<String> apply(ArrayList<String> networkPids) {
                            // Runs on the fetch's thread and mutates the captured set. The set is
                            // created per call and used only by this chain.
                            mergeAllPidSet.addAll(networkPids);
                            return new ArrayList<>(mergeAllPidSet);
                        }
                    })
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<ArrayList<String>>() {
                        @Override
                        public void accept(ArrayList<String> purchaseIds) {
                            setupBillingForRestore(param, purchaseIds, utils, activity, restore, privacyRedirector);
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            handleNetworkFailure(param,activity,restore);
                        }
                    });
        }
    }

    /**
     * Billing is set up with the merged id list; the restore flag and the redirector are passed
     * along unchanged but not forwarded to setupBilling.
     */
    static private void setupBillingForRestore(DeeplinkParams param, ArrayList<String> purchaseIds, final IAPUtils utils,
                                               final Activity activity, final boolean restore, final PrivacyRedirector privacyRedirector) {
        boolean isRestricted = IAPInfo.getInstance().isRestricted();
        utils.setupBilling(true, purchaseIds, new Billing.ResultListener() {});
    }

    /**
     * The toast separates "server unavailable", when the network is up, from "no network". The UI
     * is then refreshed from a fresh snapshot. With restore true, finishPurchase reports a null
     * purchase, which counts as "no"; with restore false, finishRestore reports the snapshot's pid
     * list.
     */
    static private void handleNetworkFailure(DeeplinkParams param, Activity activity, boolean restore){
        ToastUtils.show(NetworkStateChecker.isNetworkAvailable() ? R.string.network_server_not_available : R.string.network_not_available);
        // use current status update error UI
        final PurchaseSnapshot snapshot = new PurchaseSnapshot();
        if (restore) {
            finishPurchase(null, null, snapshot.iapState, param, activity);
        } else {
            finishRestore(snapshot.iapState, snapshot.pidList.pids, param, activity);
        }
    }

    /**
     * The item JSON is parsed twice, once as IapItem for the pid and once as TrialDay.
     * requireNonNull throws if the same JSON does not parse as a TrialDay. A missing pid takes the
     * failure path with restore true, so the page gets an iap_purchase reply carrying the current
     * state.
     */
    static private void startPurchase(DeeplinkParams param, final IAPUtils utils,
                                      final Activity activity, final PurchaseSnapshot snapshot) {
        IapItem iapItem = Model.fromJson(IapItem.class, param.getItemParam());
        TrialDay trialDay = Model.fromJson(TrialDay.class, param.getItemParam());
        int trialPeriod = 0;
        boolean reportProductId = true;

        if (iapItem != null && !TextUtils.isEmpty(iapItem.pid)) {
            trialPeriod = clampDays(Objects.requireNonNull(trialDay).getTrialDay());
            utils.purchase(activity, iapItem.pid, reportProductId, new Billing.PurchaseListener() {});
        } else {
            handleNetworkFailure(param,activity,true);
            Log.debug("IAPWebStoreHelper", "Purchase fail. Parse Error.");
        }
    }

    /**
     * Each registered listener receives the same triple: message is extra text such as the topbar
     * flag or an error, type is the event name, and model is the payload or null.
     */
    static private void notifyListeners(String message, String type, Model model) {
        for (EventListener listener : listeners) {
            listener.onWebEvent(message, type, model);
        }
    }

    /**
     * Refreshes every promoted collection in PanelDataCenter, then saves their guids and metadata
     * to preferences. The guids are saved in completion order, because flatMapSingle does not keep
     * input order. An error from any update ends the chain before saveMetadata runs, and the
     * shared error handler sees every terminal event.
     */
    private static io.reactivex.Completable prepareCollections() {
        final IapCollectionHelper.CollectionResult snapshot = IAPPromotionHelper.getPromotedCollections();

        final Collection<Payload> payloads = snapshot.getPayloads();
        final Map<String, MakeupItemMetadata> metadataMap = snapshot.getMetadataMap();

        // collection => (download, saveCollectionId)
        return Observable.fromIterable(payloads)
                .flatMapSingle(payload -> IAPWebStoreHelper.downloadPayloadCollection(payload))
                .toList()
                .flatMapCompletable(ids -> IAPWebStoreHelper.saveMetadata(metadataMap, ids))
                .doOnEvent(AppContextHolder.ERROR_HANDLER);
    }

    /**
     * Emits the collection guid only after updateCollection completes, so the id list holds only
     * collections that were updated.
     */
    static private SingleSource<String> downloadPayloadCollection(final Payload payload) throws Exception {
        return PanelDataCenter.updateCollection(payload).andThen(io.reactivex.Single.just(payload.collectionGUID));
    }

    /**
     * Saves the guid list first, then a guid-to-JSON-string map, skipping null metadata entries.
     * Gson writes that map as a JSON object. Both writes happen before the returned Completable,
     * which is already complete.
     */
    static private CompletableSource saveMetadata(Map<String, MakeupItemMetadata> metadataMap,
                                    List<String> iap_collection_guids) throws Exception {
        PreferenceHelper.setIapCollectionGuids(iap_collection_guids);

        Map<String, String> json = new HashMap<>();
        for (String guid : metadataMap.keySet()) {
            MakeupItemMetadata metadata = metadataMap.get(guid);
            if (metadata != null) {
                json.put(guid, metadata.getJson().toString());
            }
        }

        PreferenceHelper.setIapCollectionMetadata(JsonUtils.GSON.toJson(json));
        return io.reactivex.Completable.complete();
    }

    /**
     * Limits the trial length to the range 0 to 366: -5 becomes 0, 400 becomes 366, and 7 stays 7.
     */
    private static int clampDays(final int trialDay) {
        if (trialDay < 0) {
            return 0;
        }
        if (366 < trialDay) {
            return 366;
        }
        return trialDay;
    }

    /**
     * Waits for prepareCollections before reporting. If that chain fails, the action does not run
     * and no iap_purchase event is sent.
     */
    static private void finishPurchase(final IapPurchase purchase, final PidList pids, final PayloadIapState state,
                                       final DeeplinkParams param, final Activity activity) {

        prepareCollections()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(CompletableObservers.fromAction(() ->
                        IAPWebStoreHelper.sendPurchaseResult(purchase, activity, param, pids, state)));
    }

    /**
     * Success requires a non-null purchase whose status equals SUCCESS_STATUS. The activity result
     * is then RESULT_OK and analytics logs "yes" with the pid; every other case logs "no". The
     * page always receives the purchase, pid list and state, even when they are null.
     */
    static private void sendPurchaseResult(IapPurchase purchase, Activity activity, DeeplinkParams param, final PidList pids,
                                           final PayloadIapState state) throws Exception{
        if (purchase != null && purchase.status.equals(SUCCESS_STATUS)) {
            activity.setResult(Activity.RESULT_OK);
            new PopupSubscribeEvent.Builder("yes", purchase.pid).send();
        } else {
            new PopupSubscribeEvent.Builder("no", null).send();
        }
        BCEventAppRequest request = new BCEventAppRequest();
        request.eid = param.getEid();
        request.payload = new PayloadIapPurchase(purchase, pids, state);
        notifyListeners("", "iap_purchase", request);
    }

    /**
     * Like finishPurchase, the restore result is sent only after the promoted collections have
     * been refreshed.
     */
    static private void finishRestore(final PayloadIapState state, final ArrayList<IapItem> restoreList,
                                      final DeeplinkParams param, final Activity activity) {
        prepareCollections()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(CompletableObservers.fromAction(() -> {
                    IAPWebStoreHelper.sendRestoreResult(restoreList, activity, param, state);
                }));
    }

    /**
     * Any non-null list sets RESULT_OK, even an empty one; a null list leaves the activity result
     * unchanged.
     */
    static private void sendRestoreResult(ArrayList restoreList,final Activity activity, final DeeplinkParams param, final PayloadIapState state) throws Exception {
        if (restoreList != null) {
            activity.setResult(Activity.RESULT_OK);
        }

        BCEventAppRequest request = new BCEventAppRequest();
        request.eid = param.getEid();
        request.payload = new PayloadIapRestore(restoreList,state);
        notifyListeners("", "iap_restore", request);
    }

    /**
     * Null is ignored, and registering a listener that is already present has no effect.
     */
    public static void addListener(IAPWebStoreHelper.EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Null is ignored; removing a listener that is not registered does nothing.
     */
    public static void removeListener(IAPWebStoreHelper.EventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Nested thumbnail fields shared by Payload, SubItemInfo and the item metadata models.
     */
    @JsonKeep
    public static class ThumbnailInfo extends Model {
        public String list;
        public String viewPage;
    }

    /**
     * apiType is compared case-insensitively with ApiType values; skuGUID and skuItemGUID are read
     * only for SKU items; type feeds the BeautyMode and MakeupMode lookups in handleUseItem.
     */
    @JsonKeep
    public static class SubItemInfo extends Model {
        public String apiType;
        public String description;
        public String guid;
        public String title;
        public String type;
        public ThumbnailInfo thumbnail;
        public String categoryName;
        public String skuGUID;
        public String skuItemGUID;
    }

    /**
     * Collection description parsed from stored collection meta and passed to the collection
     * downloader and to PanelDataCenter.updateCollection.
     */
    @JsonKeep
    public static class Payload extends Model {
        public String collectionGUID;
        public String title;
        public String description;
        public ThumbnailInfo thumbnail;
        public List<SubItemInfo> subItems;

        /**
         * Linear scan that returns the first sub-item whose guid matches, or null when none does.
         * TextUtils.equals treats two nulls as equal, and subItems must be non-null.
         */
        public SubItemInfo findSubItem(CharSequence subItemGuid) {
            for (SubItemInfo subItem : subItems) {
                if (TextUtils.equals(subItem.guid, subItemGuid)) {
                    return subItem;
                }
            }
            return null;
        }
    }

    /**
     * Holds the same first eight fields as ItemMetaData, without the request and preview fields.
     */
    public static class DownloadItemMetadata extends Model {
        public String guid;
        public String price;
        public String expiredDate;
        public ThumbnailInfo thumbnail;
        public String download;
        public boolean purchase;
        public Payload payload;
        public long lastModified;
    }

    /**
     * Mixes fields parsed from the page's JSON with fields that this class fills in while handling
     * a request.
     */
    public static class ItemMetaData extends Model {
        public String guid;
        public String price;
        public String expiredDate;
        public ThumbnailInfo thumbnail;
        public String download;
        public boolean purchase;
        public Payload payload;
        public long lastModified;

        /**
         * Purchase-related fields from the page; pid is what collectPurchaseIds gathers for
         * billing queries.
         */
        public String amount;
        public int months;
        public String pid;
        public String eid;

        /**
         * Filled locally: type and eid come from the request, and actionType chooses the event
         * type of sendDownloadEvent. The last three feed preview_info replies.
         */
        public String type;
        public String actionType;
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;
    }

    /**
     * Receives every web reply and UI event; type names the event and model is its payload, or
     * null for UI events.
     */
    public interface EventListener {
        void onWebEvent(String message, String type, Model model);
    }

    /**
     * Field initializers run in declaration order, before the constructor body. Both flags are
     * therefore read first, iapState is built from them, and then the body fills pidList. With
     * both flags true, pidList holds two items: the product id followed by the purchased product
     * id.
     */
    public static class PurchaseSnapshot {
        final boolean restricted = IAPInfo.getInstance().isRestricted();
        final boolean purchased = IAPInfo.getInstance().isPurchased();

        PayloadIapState iapState = new PayloadIapState(purchased, restricted);
        PidList pidList = new PidList();

        PurchaseSnapshot() {

            if (restricted) {
                pidList.pids.add(new IapItem(IAPHelper.getProductId()));
            }

            if (purchased) {
                pidList.pids.add(new IapItem(IapPurchaseHelper.getPurchasedProductId()));
            }
        }
    }

    /**
     * Fluent parser for the query of a web event URI; each parse method fills one field and
     * returns this. Uri.getQueryParameter has already decoded the value once, and URLDecoder
     * decodes it again, so "%2541" becomes "%41" and then "A", and "+" becomes a space. A missing
     * parameter makes decode throw, and the field becomes "" (redirectUrl becomes null).
     */
    private static class DeeplinkParams {

        private String eid;
        private String param;
        private String type;
        private String itemParam;
        private String sourceType;
        private boolean restore;
        private String redirectUrl;
        Uri uri;

        public DeeplinkParams setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public String getEid() {
            return eid;
        }

        public String getParam() {
            return param;
        }

        String getType() {
            return type;
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getItemParam() {
            return itemParam;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public boolean isRestore() {
            return restore;
        }

        private DeeplinkParams parseEid() {
            try {
                this.eid = URLDecoder.decode(this.uri.getQueryParameter("eid"), "UTF-8");
            } catch (Exception e) {
                this.eid = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParams parseParam(String key) {
            try {
                this.param = URLDecoder.decode(uri.getQueryParameter(key), "UTF-8");
            } catch (Exception e) {
                this.param = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParams parseItemParam(String key) {
            try {
                this.itemParam = URLDecoder.decode(uri.getQueryParameter(key), "UTF-8");
            } catch (Exception e) {
                this.itemParam = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParams parseType() {
            try {
                this.type = URLDecoder.decode(this.uri.getQueryParameter("type"), "UTF-8");
            } catch (Exception e) {
                this.type = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Unlike the other parse methods, a failure leaves null rather than "", and it is logged
         * through Log instead of the stack trace.
         */
        private DeeplinkParams parseRedirectUrl() {
            try {
                this.redirectUrl = URLDecoder.decode(this.uri.getQueryParameter("RedirectUrl"), "UTF-8");
            } catch (Exception e) {
                redirectUrl = null;
                Log.logThrowable(e);
            }
            return this;
        }

        private DeeplinkParams parseSourceType() {
            try {
                this.sourceType = URLDecoder.decode(this.uri.getQueryParameter("SourceType"), "UTF-8");
            } catch (Exception e) {
                this.sourceType = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Android's getBooleanQueryParameter returns false when the key is absent or its value is
         * "false" or "0" in any case, and true for any other value.
         */
        private DeeplinkParams parseRestore() {
            this.restore = this.uri.getBooleanQueryParameter("restore", false);
            return this;
        }
    }

    /**
     * Visitor-based request type: each accept calls visitor.visit(this), so the compiler picks the
     * visit overload matching the concrete class and ActionUrlBuilder gets one method per URL
     * shape.
     */
    @FunctionalInterface
    private interface ActionUrlRequest {

        interface Visitor {

            String visit(CollectionUrlRequest request);

            String visit(ModeUrlRequest request);

            String visit(SkuUrlRequest request);
        }

        String accept(Visitor visitor);
    }

    /**
     * Holds the collection guid, the look's guid and whether the look opens live or in the editor.
     */
    private static class CollectionUrlRequest implements ActionUrlRequest {
        private final String lkGuid;
        private String guid;
        private final boolean live;

        CollectionUrlRequest(String guid, String lkGuid, boolean live) {
            this.guid = guid;
            this.lkGuid = lkGuid;
            this.live = live;
        }

        @Override
        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * Holds an item guid, its resolved BeautyMode and the live flag used to pick a camera or
     * pick-photo URL.
     */
    private static class ModeUrlRequest implements ActionUrlRequest {
        private final String guid;
        private final BeautyMode beautyMode;
        private final boolean live;

        ModeUrlRequest(String guid, BeautyMode beautyMode, boolean live) {
            this.guid = guid;
            this.beautyMode = beautyMode;
            this.live = live;
        }

        @Override
        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * Holds the SKU and SKU-item guids, the type used as a path segment, and the live flag.
     */
    private static class SkuUrlRequest implements ActionUrlRequest {
        private final String skuGuid;
        private final String type;
        private final boolean live;
        private final String skuItemGuid;

        SkuUrlRequest(String skuGuid, String skuItemGuid, String type, boolean live) {
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.type = type;
            this.live = live;
        }

        @Override
        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * Turns each request into an app-scheme action URL string, using hosts and paths read from
     * string resources.
     */
    private static class ActionUrlBuilder implements ActionUrlRequest.Visitor {

        @Override
        public String visit(CollectionUrlRequest request) {
            // The collection URL always uses the action host and the try-collection path; guid is
            // added only when non-empty, and editMode is "Live" or "Edit" from the flag.
            final Uri.Builder builder = new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.action))
                    .path(ResourceUtils.getString(R.string.tryMakeupCollection));
            if (!TextUtils.isEmpty(request.guid)) {
                builder.appendQueryParameter("guid", request.guid);
            }
            builder.appendQueryParameter("LkGuid", request.lkGuid)
                    .appendQueryParameter("editMode", request.live ? "Live" : "Edit")
                    .appendQueryParameter("MkVer", "38.0")
                    .appendQueryParameter("CoVer", "4.0");
            return builder.build().toString();
        }

        @Override
        public String visit(ModeUrlRequest request) {
            // Live requests use the camera host with no base path. Other requests use the action
            // host plus the pick-photo path. The deep-link type is appended after either one.
            final Uri.Builder builder = baseBuilder(request.live);
            if (!request.live) {
                builder.path(ResourceUtils.getString(R.string.a_pickphoto));
            }

            // Modes that use a palette carry their guid as PaletteGuid; every other mode uses
            // PatternGuid.
            String guidType = DownloadUseUtils.UseTemplate.usesPalette(request.beautyMode) ?
                    "PaletteGuid" : "PatternGuid";
            String deepLinkType = request.beautyMode.getDeepLinkType();
            // Without a deep-link type, neither the segment nor the guid is added, and the URL
            // points only at the base host or path.
            if (!TextUtils.isEmpty(deepLinkType)) {
                builder.appendPath(deepLinkType).appendQueryParameter(guidType, request.guid);
            } else {
                Log.debug("IAPWebStoreHelper", "useItem deepLinkType is null");
            }
            return builder.build().toString();
        }

        @Override
        public String visit(SkuUrlRequest request) {
            final Uri.Builder builder = baseBuilder(request.live);
            if (!request.live) {
                builder.path(ResourceUtils.getString(R.string.a_pickphoto));
            }
            // The SKU type becomes the final path segment, for example
            // <base>/<type>?SkuGuid=…&SkuItemGuid=….
            builder.appendPath(request.type)
                    .appendQueryParameter("SkuGuid", request.skuGuid)
                    .appendQueryParameter("SkuItemGuid", request.skuItemGuid);
            return builder.build().toString();
        }

        private static Uri.Builder baseBuilder(boolean live) {
            return live ? makeupCamBuilder() : actionBuilder();
        }

        private static Uri.Builder actionBuilder() {
            return new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.action));
        }

        private static Uri.Builder makeupCamBuilder() {
            return new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.host_makeupcam));
        }
    }

    /**
     * Sub-item API kinds; each value is matched case-insensitively against the apiType strings in
     * collection data.
     */
    public enum ApiType {
        MAKEUP_ITEM("makeupitem"),
        SKU("sku");

        private final String value;

        ApiType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * Guid buckets filled by categorizeItems; each list starts empty and keeps insertion order.
     */
    public static class CategorizedIds {
        public List<String> skuGuids = new ArrayList<>();
        public List<String> lookGuids = new ArrayList<>();
        public List<String> categoryGuids = new ArrayList<>();
        public List<String> otherGuids = new ArrayList<>();
    }

    /**
     * Sorts collection sub-items into buckets. SKU items add their SKU guid, not their item guid.
     * Looks go to lookGuids. Other makeup items go to categoryGuids or otherGuids, depending on
     * CategoryType.isCategorized. Items with an undefined BeautyMode or an unknown apiType are
     * skipped, and duplicates are kept.
     */
    public static CategorizedIds categorizeItems(Iterable<CollectionSubItem> subItems) {
        final CategorizedIds response = new CategorizedIds();
        for (final CollectionSubItem item : subItems) {
            if (ApiType.SKU.getValue().equalsIgnoreCase(item.getApiType())) {
                response.skuGuids.add(item.getSkuGuid());
            } else if (ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(item.getApiType())) {
                if (MakeupMode.fromType(item.getType()) == MakeupMode.LOOKS) {
                    response.lookGuids.add(item.getGuid());
                } else {
                    if (BeautyMode.valueOfMakeupItemType(item.getType()) != BeautyMode.UNDEFINED) {
                        // The BeautyMode is resolved again from the type and mapped to a
                        // CategoryType; only categorized types count as category guids.
                        final CategoryType categoryType = CategoryType.fromBeautyMode(BeautyMode.valueOfMakeupItemType(item.getType()));
                        if (CategoryType.isCategorized(categoryType)) {
                            response.categoryGuids.add(item.getGuid());
                        } else {
                            response.otherGuids.add(item.getGuid());
                        }
                    }
                }
            }
        }

        return response;
    }

}
