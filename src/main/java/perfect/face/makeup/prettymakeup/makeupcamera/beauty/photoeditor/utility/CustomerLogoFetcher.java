/*
 * Downloads customer logo images for SKUs and SKU series, keeps the resulting id-to-file-path maps
 * in process-wide static maps, and turns those maps to and from a flat string form. Each Type and
 * SkuSeriesType constant owns one of these maps plus a download folder. Downloads fill the map of
 * the constant passed in, and lookups read it, first filling it from an encoded string when it is
 * empty. The download methods return a future that completes with the shared map once every
 * requested download has finished, whether it succeeded or failed. fetchSkuCustomerInfo separately
 * gathers customer ids from SKU metadata and fetches their info over the network.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.reactivestreams.Publisher;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.FileDownloadTasks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuLogoKey;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public class CustomerLogoFetcher {
    /**
     * There is one process-wide map per constant of Type and SkuSeriesType. The static block below
     * creates them, and they are handed to the enum constructors, which is how the enums share
     * state with these static methods.
     */
    private static final CustomerLogoFetcher.IdLocalPathMap generalLocalPaths;
    private static final CustomerLogoFetcher.IdLocalPathMap consultationLocalPaths;
    private static final CustomerLogoFetcher.SkuSeriesIdImageUrlMap generalUrls;
    private static final CustomerLogoFetcher.SkuSeriesIdImageUrlMap consultationUrls;
    private static final CustomerLogoFetcher.SkuSeriesIdLocalPathMap generalSeriesLocalPaths;
    private static final CustomerLogoFetcher.SkuSeriesIdLocalPathMap consultationSeriesLocalPaths;

    public CustomerLogoFetcher() {
    }

    /**
     * Starts one logo download per SKU, using the SKU's label as the image URL and its itemId as
     * the key, and returns a future that completes with type.map once every download has
     * terminated. A SKU whose download fails gets no map entry but still counts toward completion.
     * Results accumulate in the shared map across calls. URI.create throws
     * IllegalArgumentException for a label that is not a valid URI, before the future is returned.
     */
    public static ListenableFuture<CustomerLogoFetcher.IdLocalPathMap> downloadLogos(final Type type, final Collection<SkuEntry> skuInfos, final ConsultationModeUnit.ActionCallback callback) {
        final SettableFuture future = SettableFuture.create();
        // The counter is a one-element array so that the anonymous callbacks can increment it.
        final int[] counter = new int[]{0};
        Iterator iterator = skuInfos.iterator();

        while (iterator.hasNext()) {
            final SkuEntry skuInfo = (SkuEntry) iterator.next();
            YMKNetworkAPI.LogoDownloadRequest request = new YMKNetworkAPI.LogoDownloadRequest(skuInfo.itemId, type.downloadFolder, URI.create(skuInfo.label));
            (new FileDownloadTasks.ThumbnailDownloadTask(request)).fetch().doAfterTerminate(new Action() {
                @Override
                public void run() throws Exception {
                    // doAfterTerminate sits upstream of doOnSuccess and subscribe, so this runs
                    // after the success consumer has stored the path, and the future sees the last
                    // download's entry. Example: with three SKUs and one failure, the future is
                    // set on the third termination and holds two entries.
                    counter[0]++;
                    if (counter[0] == skuInfos.size()) {
                        future.set(type.map);
                    }

                }
            }).doOnSuccess(new Consumer() {
                @Override
                public void accept(Object value) throws Exception {
                    this.onFileReady((File) value);
                }

                public void onFileReady(File file) throws Exception {
                    // Runs for each successful file, before the subscriber below records its path.
                    callback.onEnter();
                }
            }).subscribe(new Consumer() {
                @Override
                public void accept(Object value) throws Exception {
                    this.onDownloaded((File) value);
                }

                public void onDownloaded(File file) throws Exception {
                    Log.debug("CustomerLogoFetcher", "download#success, id:" + skuInfo.itemId + ", path:" + file.getPath());
                    // Keyed by itemId; a repeated itemId overwrites the earlier path.
                    type.map.put(skuInfo.itemId, file.getPath());
                }
            }, new Consumer() {
                @Override
                public void accept(Object value) throws Exception {
                    this.onFailed((Throwable) value);
                }

                public void onFailed(Throwable e) throws Exception {
                    // Errors are only logged, so the SKU gets no new map entry.
                    if (e instanceof CancellationException) {
                        Log.e("CustomerLogoFetcher", "download#cancel");
                    } else {
                        Log.e("CustomerLogoFetcher", "download#error: id = " + skuInfo.itemId + ", imgURL = " + skuInfo.label, e);
                    }

                }
            });
        }

        return future;
    }

    /**
     * Looks up the local logo path for itemId. When the shared map is empty, it is first filled
     * from logoUrl, decoded as the comma-separated id|path string that encodeIdLocalPaths
     * produces; once the map has any entry, logoUrl is ignored. Example: with an empty map and
     * logoUrl "5|/a.png,9|/b.png", itemId 9 gives "/b.png", while itemId 3 logs an error and gives
     * "". A non-numeric id in logoUrl makes Long.parseLong throw NumberFormatException.
     */
    public static String getImagePath(Type type, long itemId, String logoUrl) {
        if (type.map.isEmpty()) {
            type.map.putAll(decodeIdLocalPaths(logoUrl));
        }

        if (!type.map.isEmpty() && type.map.containsKey(itemId)) {
            return type.map.get(itemId);
        } else {
            Log.e("CustomerLogoFetcher", "can't getImagePath, id:" + itemId);
            return "";
        }
    }

    /** Same as {@link #getImagePath(Type, long, String)} for an id given as text; "" for one that is not a number. */
    public static String getImagePath(Type type, String itemId, String logoUrl) {
        try {
            return getImagePath(type, Long.parseLong(itemId), logoUrl);
        } catch (NumberFormatException e) {
            Log.e("CustomerLogoFetcher", "can't getImagePath, id:" + itemId);
            return "";
        }
    }

    // Encodes the map as comma-separated "id|path" pairs.
    public static String encodeIdLocalPaths(CustomerLogoFetcher.IdLocalPathMap idLocalPathMap) {
        // HashMap order is unspecified, so the pair order in the output can vary; decoding accepts
        // any order. Example: {7=/a.png, 8=/b.png} gives "7|/a.png,8|/b.png" or the reverse, and
        // an empty map gives "".
        Set set = idLocalPathMap.keySet();
        String builder = "";
        for (Long aLong : (Iterable<Long>) set) {
            if (!builder.isEmpty()) {
                builder =builder+",";
            }

             builder =builder +aLong + "|" + idLocalPathMap.get(aLong);
        }

        return builder;
    }

    /**
     * Parses the string written by encodeIdLocalPaths into a fresh map. Parsing is all-or-nothing:
     * if any pair lacks a '|', the shared EMPTY map is returned instead of a partial result. An
     * entry round-trips only when neither its id nor its path contains ',' or '|'; any parts after
     * the second are dropped.
     */
    public static CustomerLogoFetcher.IdLocalPathMap decodeIdLocalPaths(String logoUrl) {
        String[] idLocalPathPairArray = logoUrl.split(",");
        // Only a string of commas alone, such as ",,", splits to zero parts. An empty string
        // splits to one empty part and also yields EMPTY, through the length check below.
        if (idLocalPathPairArray.length == 0) {
            return CustomerLogoFetcher.IdLocalPathMap.EMPTY;
        } else {
            CustomerLogoFetcher.IdLocalPathMap map = new CustomerLogoFetcher.IdLocalPathMap();
            String[] pairs = idLocalPathPairArray;
            int count = idLocalPathPairArray.length;

            for (int i = 0; i < count; ++i) {
                String pair = pairs[i];
                String[] idLocalPathArray = pair.split("\\|");
                if (idLocalPathArray.length < 2) {
                    return CustomerLogoFetcher.IdLocalPathMap.EMPTY;
                }

                // A non-numeric id throws NumberFormatException here, and it propagates to the
                // caller.
                map.put(Long.parseLong(idLocalPathArray[0]), idLocalPathArray[1]);
            }

            return map;
        }
    }

    /**
     * Applies the downloadLogos pattern to SKU series: each key's getSeries() value is the map
     * key, and its getType() value is the image URL. Before each download, the series-to-URL pair
     * is recorded in type.urlMap. Each download is retried through retryDownload, and the future
     * completes with type.map after every download, successful or not, has terminated.
     */
    public static ListenableFuture<CustomerLogoFetcher.SkuSeriesIdLocalPathMap> downloadSeriesLogos(final CustomerLogoFetcher.SkuSeriesType type, final Collection<SkuLogoKey> collection) {
        final SettableFuture future = SettableFuture.create();
        // An AtomicInteger keeps the count exact even if termination callbacks run on different
        // threads.
        final AtomicInteger counter = new AtomicInteger(0);
        for (final SkuLogoKey logoKey : collection) {
            type.urlMap.put(logoKey.getSeries(), logoKey.getType());
            YMKNetworkAPI.SeriesLogoDownloadRequest request = new YMKNetworkAPI.SeriesLogoDownloadRequest(logoKey.getSeries(), type.downloadFolder, URI.create(logoKey.getType()));
            (new FileDownloadTasks.NetworkDownloadTask(request))
                    .fetch().retryWhen(flowable -> retryDownload(flowable)).doAfterTerminate(new Action() {
                        @Override
                        public void run() throws Exception {
                            // Runs after the subscriber's success or error consumer, so the last
                            // path is already in type.map when the future is set.
                            onSeriesDownloadProgress(counter, collection, future, type);
                        }
                    }).subscribe(new Consumer() {
                @Override
                public void accept(Object value) throws Exception {
                    onSeriesLogoDownloaded(logoKey, type, (File) value);
                }
            }, new Consumer() {
                @Override
                public void accept(Object value) throws Exception {
                    onSeriesLogoFailed(logoKey, (Throwable) value);
                }

            });
        }
        // Persists the whole shared URL map, including entries from earlier calls, right after the
        // loop and without waiting for the downloads.
        type.saveUrlMap(type.urlMap);
        return future;
    }

    // Retries a failed download up to three times before passing the error on.
    private static Publisher retryDownload(Flowable errors) throws Exception {
        // Each incoming error is paired with the next index from the list. Each pair is then
        // mapped to either a retry signal or a final error.
        return errors.zipWith(Arrays.asList( 0 ,  1 ,  2 ,
                3), (BiFunction<Throwable, Integer, Pair>)Pair::create)
                .flatMap( (Function<Pair, Publisher>) (pair) -> retryOrFail( pair ) ) ;
    }

    private static Publisher retryOrFail(Pair attempt) throws Exception {
        // Indexes 0, 1 and 2 emit a value, which makes retryWhen resubscribe. Example: the third
        // failure arrives paired with 2 and is retried, while the fourth arrives paired with 3 and
        // is re-raised as the download's error, so each download is tried at most four times.
        return  attempt.second != null && ((Integer)attempt.second).intValue() < 3?Flowable.just( 0 ):Flowable.error((Throwable) Objects.requireNonNull(attempt.first));
    }

    /**
     * Counts one terminated download. The call that brings the count up to the collection size
     * completes the future with the shared series map.
     */
    private static void onSeriesDownloadProgress(AtomicInteger counter, Collection collection, SettableFuture future, CustomerLogoFetcher.SkuSeriesType type) throws Exception {
        if (counter.incrementAndGet() == collection.size()) {
            Log.debug("CustomerLogoFetcher", "finish downloadSeriesLogos set map to future");
            future.set(type.map);
        }

    }

    private static void onSeriesLogoDownloaded(SkuLogoKey logoKey, CustomerLogoFetcher.SkuSeriesType type, File file) throws Exception {
        Log.debug("CustomerLogoFetcher", "download#success, series customer id:" + logoKey.getSeries() + ", path:" + file.getPath());
        // Keyed by series; a repeated series overwrites the earlier path.
        type.map.put(logoKey.getSeries(), file.getPath());
    }

    private static void onSeriesLogoFailed(SkuLogoKey logoKey, Throwable e) throws Exception {
        // Failures are only logged: the series gets no new path entry, but its URL is already in
        // urlMap.
        if (e instanceof CancellationException) {
            Log.e("CustomerLogoFetcher", "download#cancel");
        } else {
            Log.e("CustomerLogoFetcher", "download#error: series customer id = " + logoKey.getSeries() + ", imgURL = " + logoKey.getType(), e);
        }
    }

    /**
     * This is the series counterpart of getImagePath. It fills the shared series map from the
     * encoded logoUrl only while the map is empty, then returns the path for series, or logs and
     * returns "" when the series is absent.
     */
    public static String getSkuSeriesImagePath(CustomerLogoFetcher.SkuSeriesType type, String series, String logoUrl) {
        if (type.map.isEmpty()) {
            type.map.putAll(decodeSkuSeriesLocalPaths(logoUrl));
        }

        if (!type.map.isEmpty() && type.map.containsKey(series)) {
            return type.map.get(series);
        } else {
            Log.e("CustomerLogoFetcher", "can't getSkuSeriesImagePath, id: " + series);
            return "";
        }
    }

    /**
     * Writes series|path pairs joined by ',' in unspecified HashMap order.
     * decodeSkuSeriesLocalPaths reverses it.
     */
    public static String encodeSkuSeriesLocalPaths(CustomerLogoFetcher.SkuSeriesIdLocalPathMap seriesIdLocalPathMap) {
        Set set = seriesIdLocalPathMap.keySet();
        String builder = "";
        for (String s : (Iterable<String>) set) {
            if (!builder.isEmpty()) {
                builder =builder+",";
            }

             builder =builder+ s + "|" + seriesIdLocalPathMap.get(s);
        }

        return builder;
    }

    /**
     * Uses the same all-or-nothing parsing as decodeIdLocalPaths, but keys stay strings, so no
     * NumberFormatException can arise.
     */
    public static CustomerLogoFetcher.SkuSeriesIdLocalPathMap decodeSkuSeriesLocalPaths(String logoUrl) {
        String[] idLocalPathPairArray = logoUrl.split(",");
        if (idLocalPathPairArray.length == 0) {
            return CustomerLogoFetcher.SkuSeriesIdLocalPathMap.EMPTY;
        } else {
            CustomerLogoFetcher.SkuSeriesIdLocalPathMap map = new CustomerLogoFetcher.SkuSeriesIdLocalPathMap();
            String[] pairs = idLocalPathPairArray;
            int count = idLocalPathPairArray.length;

            for (int i = 0; i < count; ++i) {
                String pair = pairs[i];
                String[] idLocalPathArray = pair.split("\\|");
                if (idLocalPathArray.length < 2) {
                    return CustomerLogoFetcher.SkuSeriesIdLocalPathMap.EMPTY;
                }

                map.put(idLocalPathArray[0], idLocalPathArray[1]);
            }

            return map;
        }
    }

    /**
     * Encodes the series-to-URL map as series|url pairs joined by ','; saveUrlMap stores this
     * string. decodeSkuSeriesUrls recovers an entry only if neither side contains ',' or '|'.
     */
    public static String encodeSkuSeriesUrls(CustomerLogoFetcher.SkuSeriesIdImageUrlMap series_customer_info_key) {
        Set set = series_customer_info_key.keySet();
        String builder = "";
        for (String s : (Iterable<String>) set) {
            if (!builder.isEmpty()) {
                builder =builder+",";
            }

            builder =builder+s + "|" + series_customer_info_key.get(s);
        }

        return builder;
    }

    /**
     * Reverses encodeSkuSeriesUrls under the same all-or-nothing rule: a single pair without '|'
     * yields the shared EMPTY map.
     */
    public static CustomerLogoFetcher.SkuSeriesIdImageUrlMap decodeSkuSeriesUrls(String logoUrl) {
        String[] idLocalPathPairArray = logoUrl.split(",");
        if (idLocalPathPairArray.length == 0) {
            return CustomerLogoFetcher.SkuSeriesIdImageUrlMap.EMPTY;
        } else {
            CustomerLogoFetcher.SkuSeriesIdImageUrlMap builder = new CustomerLogoFetcher.SkuSeriesIdImageUrlMap();
            String[] pairs = idLocalPathPairArray;
            int count = idLocalPathPairArray.length;

            for (int i = 0; i < count; ++i) {
                String pair = pairs[i];
                String[] idLocalPathArray = pair.split("\\|");
                if (idLocalPathArray.length < 2) {
                    return CustomerLogoFetcher.SkuSeriesIdImageUrlMap.EMPTY;
                }

                builder.put(idLocalPathArray[0], idLocalPathArray[1]);
            }

            return builder;
        }
    }

    /**
     * Builds a Single that, on subscription, collects the distinct non-empty customer ids from the
     * metadata and fetches their info in one network request. When no metadata has a customer id,
     * it succeeds with CustomerInfoResponse.empty() and makes no request. The null check runs at
     * call time, but iterating metadataList waits until subscription.
     */
    public static Single<CustomerInfoResponse> fetchSkuCustomerInfo(final Iterable<SkuMetadata> metadataList) {
        Objects.requireNonNull(metadataList);
        return Single.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                return this.collectCustomerIds();
            }

            public Collection<String> collectCustomerIds() throws Exception {
                // A HashSet drops duplicate ids, so each customer is requested once.
                Collection customerIds = new HashSet();
                for (SkuMetadata data : metadataList) {
                    if (!TextUtils.isEmpty( data.getCustomerId())) {
                        customerIds.add( data.getCustomerId());
                    }
                }

                return customerIds;
            }
        }).flatMap(new Function() {
            @Override
            public Object apply(Object value) throws Exception {
                return this.fetchCustomers((Collection) value);
            }

            public SingleSource<CustomerInfoResponse> fetchCustomers(Collection<String> customerIds) throws Exception {
                return CollectionUtils.isEmpty(customerIds) ? Single.just(CustomerInfoResponse.empty()) : (new NetworkApi.FetchCollectionTask(customerIds)).fetch();
            }
        });
    }

    static {
        // The enum constants below receive these instances, so each constant's map lives for the
        // whole process and is shared by every call that names that constant.
        generalLocalPaths = new CustomerLogoFetcher.IdLocalPathMap();
        consultationLocalPaths = new CustomerLogoFetcher.IdLocalPathMap();
        generalUrls = new CustomerLogoFetcher.SkuSeriesIdImageUrlMap();
        consultationUrls = new CustomerLogoFetcher.SkuSeriesIdImageUrlMap();
        generalSeriesLocalPaths = new CustomerLogoFetcher.SkuSeriesIdLocalPathMap();
        consultationSeriesLocalPaths = new CustomerLogoFetcher.SkuSeriesIdLocalPathMap();
    }

    public static class SkuSeriesIdImageUrlMap extends HashMap<String, String> {
        /**
         * Shared sentinel that decodeSkuSeriesUrls returns for unparsable input.
         */
        public static final CustomerLogoFetcher.SkuSeriesIdImageUrlMap EMPTY = new CustomerLogoFetcher.SkuSeriesIdImageUrlMap();

        public SkuSeriesIdImageUrlMap() {
        }
    }

    public static class SkuSeriesIdLocalPathMap extends HashMap<String, String> {
        public static final CustomerLogoFetcher.SkuSeriesIdLocalPathMap EMPTY = new CustomerLogoFetcher.SkuSeriesIdLocalPathMap();

        public SkuSeriesIdLocalPathMap() {
        }
    }

    /**
     * Each constant pairs a download folder with its URL map and path map and decides where
     * saveUrlMap persists the encoded URLs: GENERAL through PreferenceHelper, CONSULTATION through
     * the quick-launch defaults.
     */
    public static enum SkuSeriesType {
        GENERAL("series_customer_info", CustomerLogoFetcher.generalUrls, CustomerLogoFetcher.generalSeriesLocalPaths) {
            @Override
            public void saveUrlMap(CustomerLogoFetcher.SkuSeriesIdImageUrlMap urlMap) {
                PreferenceHelper.setSeriesCustomerUrls(CustomerLogoFetcher.encodeSkuSeriesUrls(urlMap));
            }
        },
        CONSULTATION("series_consultation_customer", CustomerLogoFetcher.consultationUrls, CustomerLogoFetcher.consultationSeriesLocalPaths) {
            @Override
            public void saveUrlMap(CustomerLogoFetcher.SkuSeriesIdImageUrlMap urlMap) {
                QuickLaunchPreferenceHelper.QuickLaunchDefaults.setSeriesCustomerUrls(CustomerLogoFetcher.encodeSkuSeriesUrls(urlMap));
            }
        };

        private final String downloadFolder;
        private final CustomerLogoFetcher.SkuSeriesIdImageUrlMap urlMap;
        private final CustomerLogoFetcher.SkuSeriesIdLocalPathMap map;

        private SkuSeriesType(String downloadFolder, CustomerLogoFetcher.SkuSeriesIdImageUrlMap urlMap, CustomerLogoFetcher.SkuSeriesIdLocalPathMap map) {
            this.downloadFolder = downloadFolder;
            this.urlMap = urlMap;
            this.map = map;
        }

        public abstract void saveUrlMap(CustomerLogoFetcher.SkuSeriesIdImageUrlMap urlMap);
    }

    public static class IdLocalPathMap extends HashMap<Long, String> {
        public static final IdLocalPathMap EMPTY = new IdLocalPathMap();

        public IdLocalPathMap() {
        }
    }

    /**
     * Each constant pairs a download folder name with its process-wide id-to-path map;
     * downloadLogos and getImagePath both use them.
     */
    public static enum Type {
        GENERAL("customer_info", CustomerLogoFetcher.generalLocalPaths),
        CONSULTATION("consultation_customer", CustomerLogoFetcher.consultationLocalPaths);

        private final String downloadFolder;
        private final CustomerLogoFetcher.IdLocalPathMap map;

        private Type(String downloadFolder, CustomerLogoFetcher.IdLocalPathMap map) {
            this.downloadFolder = downloadFolder;
            this.map = map;
        }
    }
}
