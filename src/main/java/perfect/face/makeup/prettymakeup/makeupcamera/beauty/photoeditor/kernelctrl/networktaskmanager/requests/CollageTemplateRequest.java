package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.UrlSupplier;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.template.TemplateMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.IdSystemDataHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

/**
 * Asks the template server for the collage templates of a SKU, an event or a brand. The answers
 * are kept per key (sku id, event id, sku guid or brand id) for the app's run and handed to
 * {@link CollageTemplateSource}; without a server every answer is a failure and no template is
 * added.
 */
public final class CollageTemplateRequest {

    private static final String TAG = "CollageTemplateRequest";
    private static final String TYPE_COLLAGE = "collage";

    /**
     * Answers are kept per cacheKey for the life of the process. Only deleteDownloadContent clears
     * them.
     */
    private static final Map<String, Response> CACHE = new ConcurrentHashMap<>();

    private CollageTemplateRequest() {
    }

    /** The answer of one request: whether it came and the templates it listed. */
    public static class Result {
        private final boolean success;
        private final List<TemplateMetadata> templates;

        Result(boolean success, List<TemplateMetadata> templates) {
            this.success = success;
            this.templates = templates;
        }

        public boolean isSuccess() {
            return success;
        }

        public List<TemplateMetadata> getTemplates() {
            return templates;
        }
    }

    /** The answer of a request for one key, as the callbacks get it. */
    public static final class Response extends Result {
        private final long lastModified;

        Response(boolean success, List<TemplateMetadata> templates, long lastModified) {
            super(success, templates);
            this.lastModified = lastModified;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    /**
     * Told of each answer with the request's sku id and key; a callback overrides the form it
     * needs.
     */
    public interface Callback {
        default void onResult(long skuId, String key, Response response) {
            onResult(skuId, key, (Result) response);
        }

        default void onResult(long skuId, String key, Result result) {
        }
    }

    static String cacheKey(long skuId, String eventId, String key) {
        // Null and "" give the same key: cacheKey(12, null, "abc") and cacheKey(12, "", "abc") are
        // both "12//abc".
        return skuId + "/" + (eventId == null ? "" : eventId) + "/" + (key == null ? "" : key);
    }

    /** True when the templates for this key were already answered in this run. */
    public static boolean isCached(long skuId, String eventId, String skuGuid) {
        final Response response = CACHE.get(cacheKey(skuId, eventId, skuGuid));
        // Only answered requests are stored, since the error path puts nothing. A failed key
        // therefore reads as not cached and can be asked again.
        return response != null && response.isSuccess();
    }

    /** Requests the collage templates of a SKU (or of an event); the callback, if any, gets the answer. */
    public static void request(long skuId, String eventId, String skuGuid, @Nullable Callback callback, ConsultationModeUnit.SimpleListener listener) {
        // The sku guid is both the cache key and a parameter, and brandId is "", so no brandId
        // parameter is sent.
        load(skuId, eventId, skuGuid, new BrandRequest(0, skuId, eventId, "").withSkuGuid(skuGuid), callback, listener);
    }

    /** Requests the collage templates of a brand; the callback gets the answer. */
    public static void requestCollages(long skuId, String eventId, String brandId, @Nullable Callback callback, ConsultationModeUnit.SimpleListener listener) {
        // The brand id is both the cache key and the brandId parameter.
        load(skuId, eventId, brandId, new BrandRequest(0, skuId, eventId, brandId), callback, listener);
    }

    private static void load(final long skuId, final String eventId, final String key, final BrandRequest request,
                             @Nullable final Callback callback, final ConsultationModeUnit.SimpleListener listener) {
        final String cacheKey = cacheKey(skuId, eventId, key);
        // onEnter is called before the request. onExit is called exactly once, on success or on
        // error.
        listener.onEnter();
        request.fetchResponse()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The cache and date are stored before templates are added and before the
                    // callback. A callback that calls isCached or getLastModified then sees this
                    // answer.
                    CACHE.put(cacheKey, response);
                    CollageLastModifiedDateHelper.setLastModified(skuId, eventId, key, response.getLastModified());
                    CollageTemplateSource.getInstance().addTemplates(skuId, key, response.getTemplates());
                    if (!TextUtils.isEmpty(eventId)) {
                        CollageTemplateSource.getInstance().addEventTemplates(eventId, response.getTemplates());
                    }
                    listener.onExit();
                    if (callback != null) {
                        // The callback gets the composite cache key, e.g. "12/ev/abc", not the raw
                        // key passed to load.
                        callback.onResult(skuId, cacheKey, response);
                    }
                }, error -> {
                    Log.e(TAG, "request failed: " + cacheKey, error);
                    listener.onExit();
                    if (callback != null) {
                        // A failure caches nothing, adds no template and reports an empty list
                        // with date 0.
                        callback.onResult(skuId, cacheKey, new Response(false, Collections.emptyList(), 0));
                    }
                });
    }

    /**
     * Downloads the collage templates with the given GUIDs (asked for the sku id, event and brand
     * given) into the download folder, one zip each, and emits the files. A template already
     * downloaded is not fetched again. The callback, if any, gets the list the server answered.
     */
    public static Single<List<File>> downloadTemplates(final long skuId, final String eventId, final String brandId,
                                                       @Nullable final Callback callback, final List<String> guids) {
        // With no GUIDs, nothing is requested and the callback is not called.
        if (guids == null || guids.isEmpty()) {
            return Single.just(Collections.<File>emptyList());
        }
        return new GuidsRequest(guids, brandId).fetch()
                .doOnSuccess(templates -> {
                    if (callback != null) {
                        // The callback runs before any download, keyed by the brand id, with date
                        // 0.
                        callback.onResult(skuId, cacheKey(skuId, eventId, brandId), new Response(true, new ArrayList<>(templates), 0));
                    }
                })
                .flatMapObservable(Observable::fromIterable)
                .filter(template -> template.getDownloadUri() != null)
                .concatMapSingle(CollageTemplateRequest::downloadTemplate)
                .toList();
    }

    /** Deletes the downloaded collage templates and forgets the answers kept in this run. */
    public static void deleteDownloadContent() {
        CACHE.clear();
        // The dates go with the cache, so a template list and its date are never left half
        // cleared.
        CollageLastModifiedDateHelper.LAST_MODIFIED.clear();
        com.pf.common.utility.StreamUtils.delete(new File(DownloadFolderHelper.getDownloadFolder() + "/" + TYPE_COLLAGE));
    }

    private static Single<File> downloadTemplate(TemplateMetadata template) {
        final File target = new File(DownloadFolderHelper.getDownloadFolder() + "/" + TYPE_COLLAGE + "/" + template.getGuid() + ".zip");
        // A file already at the path is returned as-is and not fetched again.
        if (target.exists()) {
            return Single.just(target);
        }
        return IdSystemDataHelper.downloadTo(template.getDownloadUri(), target, NetworkTaskManager.TaskPriority.NORMAL);
    }

    private static Response parse(String body) {
        try {
            final JSONObject json = new JSONObject(body);
            final JSONArray results = json.optJSONArray("results");
            final List<TemplateMetadata> templates = new ArrayList<>();
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    // An entry that is not a JSON object throws, and the whole list fails rather
                    // than skipping it.
                    templates.add(new TemplateMetadata(results.getJSONObject(i)));
                }
            }
            // A missing lastModified is stored as 0.
            return new Response(true, templates, json.optLong("lastModified", 0));
        } catch (Throwable t) {
            // Any parse error becomes an IllegalStateException, which fails the returned Single.
            throw new IllegalStateException("bad collage template list", t);
        }
    }

    private static Single<Response> execute(UrlSupplier supplier) {
        return NetworkApi.newTask(supplier, CollageTemplateRequest::parse)
                .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io());
    }

    /** The collage templates with the given GUIDs. */
    public static final class GuidsRequest {
        private final Collection<String> guids;
        private final String brandId;

        public GuidsRequest(Collection<String> guids, String brandId) {
            this.guids = guids;
            this.brandId = brandId;
        }

        public Single<Collection<TemplateMetadata>> fetch() {
            return execute(() -> {
                final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplatesByIdsUrl());
                YMKNetworkAPI.addCommonParams(builder);
                // The GUIDs are joined with commas, e.g. ["a", "b"] gives "a,b".
                builder.addParameter("ids", TextUtils.join(",", guids));
                builder.addParameter("type", TYPE_COLLAGE);
                if (!TextUtils.isEmpty(brandId)) {
                    builder.addParameter("brandId", brandId);
                }
                return builder;
            }).map(Result::getTemplates);
        }
    }

    /** The collage templates of a brand (or of a SKU or event), from the given offset. */
    public static final class BrandRequest {
        private final int offset;
        private final long skuId;
        private final String eventId;
        private final String brandId;
        /**
         * The default is "", so no skuGuid parameter is sent unless withSkuGuid sets one.
         */
        private String skuGuid = "";

        public BrandRequest(int offset, long skuId, String eventId, String brandId) {
            this.offset = offset;
            this.skuId = skuId;
            this.eventId = eventId;
            this.brandId = brandId;
        }

        /**
         * This changes the request and returns it, so it can be chained right after the
         * constructor.
         */
        BrandRequest withSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid == null ? "" : skuGuid;
            return this;
        }

        Single<Response> fetchResponse() {
            return execute(() -> {
                final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplateUrl());
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("type", TYPE_COLLAGE);
                // The offset is always sent. The request methods above pass 0.
                builder.addParameter("offset", String.valueOf(offset));
                builder.addParameter("skuId", String.valueOf(skuId));
                if (!TextUtils.isEmpty(eventId)) {
                    builder.addParameter("eventId", eventId);
                }
                if (!TextUtils.isEmpty(skuGuid)) {
                    builder.addParameter("skuGuid", skuGuid);
                }
                if (!TextUtils.isEmpty(brandId)) {
                    builder.addParameter("brandId", brandId);
                }
                return builder;
            });
        }

        public Single<Collection<TemplateMetadata>> fetch() {
            return fetchResponse().map(Result::getTemplates);
        }
    }

    /**
     * The collage templates (of a brand, when one is given) that fit photos of the given aspect
     * ratios, such as "4:3"; with no ratio any template fits.
     */
    public static final class RatioRequest {
        private final List<String> ratios;
        private final String brandId;

        public RatioRequest(Collection<String> ratios, String brandId) {
            // The ratios are copied at construction, so later changes to the caller's collection
            // do not affect the request. A null collection throws here.
            this.ratios = new ArrayList<>(ratios);
            this.brandId = brandId;
        }

        public Single<Collection<TemplateMetadata>> fetch() {
            return execute(() -> {
                final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplateUrl());
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("type", TYPE_COLLAGE);
                builder.addParameter("offset", "0");
                builder.addParameter("skuId", String.valueOf(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3.DEFAULT.getOrder()));
                if (!TextUtils.isEmpty(brandId)) {
                    builder.addParameter("brandId", brandId);
                }
                if (!ratios.isEmpty()) {
                    // Several ratios are sent comma-joined, e.g. "4:3,16:9". With none, the
                    // parameter is left out.
                    builder.addParameter("ratio", TextUtils.join(",", ratios));
                }
                return builder;
            }).map(Result::getTemplates);
        }
    }

    /** When the server last changed the collage list of a key, as it said in the last answer. */
    public static final class CollageLastModifiedDateHelper {
        /**
         * Dates are kept under the same keys as the answer cache.
         */
        private static final Map<String, Long> LAST_MODIFIED = new ConcurrentHashMap<>();

        private CollageLastModifiedDateHelper() {
        }

        public static long getLastModified(long skuId, String eventId, String key) {
            final Long value = LAST_MODIFIED.get(cacheKey(skuId, eventId, key));
            // The value is 0 when the key was never answered or the server gave no date.
            return value != null ? value : 0L;
        }

        static void setLastModified(long skuId, String eventId, String key, long lastModified) {
            LAST_MODIFIED.put(cacheKey(skuId, eventId, key), lastModified);
        }
    }
}
