package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;

/**
 * The server's URLs for each call, the parameters every call carries, and the errors of the network layer.
 * <p>
 * The server's base URL is read in one place, {@link #getServerUrl()}: the system property
 * {@value #SERVER_URL_PROPERTY}, else this machine's loopback address.
 */
public final class YMKNetworkAPI {
    private static final String TAG = "YMKNetworkAPI";

    /** The system property that holds the server's base URL (scheme, host and port, no trailing slash). */
    public static final String SERVER_URL_PROPERTY = "ymk.server.url";
    /**
     * This address is used when the property is unset or blank.
     */
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";
    private static final String SERVICE = "/service/V2/";

    private YMKNetworkAPI() {
    }

    /** The status a response reports in its "status" field. */
    public enum ResponseStatus {
        /**
         * UNKNOWN_STATUS is one of the values, next to the statuses the server reports.
         */
        OK, ERROR, INVALIDFACE, NOTFOUND, EXPIRED, EXCEEDLIMITATION, NOTALLOWED, UNKNOWN_STATUS
    }

    // ------------------------------------------------------------------ server

    /** The server's base URL, from the system property {@value #SERVER_URL_PROPERTY}. */
    public static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        // A property holding only spaces counts as unset.
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_SERVER_URL;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The domain the other libraries (e.g. the community one) talk to: the server's base URL. */
    public static String getDomain() {
        return getServerUrl();
    }

    /** Whether the app was switched to the test server in the test settings. */
    public static boolean isTestServer() {
        return TestConfigHelper.getInstance().isUseTestServer();
    }

    /** The notice text marks an app that runs against the test server. */
    public static boolean isNoticeEnabled() {
        return isTestServer();
    }

    private static String service(String name) {
        return getServerUrl() + SERVICE + name;
    }

    // ------------------------------------------------------------------ init

    /** Starts the network layer (its init request runs once, when the task manager is first made). */
    public static void init(Activity activity) {
        Log.d(TAG, "init from " + (activity != null ? activity.getClass().getSimpleName() : "null"));
        // The activity is only logged here and is not kept.
        NetworkManager.getInstance();
    }

    /** Completes with the init response's JSON once the first init request has run. */
    public static ListenableFuture<String> getInitDomainTask() {
        return NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture();
    }

    /** Sends the init request again (e.g. after the server or the consultation settings changed). */
    public static ListenableFuture<String> initServer() {
        final YMKInitDomainHandler handler = new YMKInitDomainHandler();
        // Each call submits a new handler at HIGH priority. When it succeeds, it replaces the
        // response kept by YMKInitDomainHandler.
        return NetworkTaskManagerProvider.getNetworkTaskManager().submit(handler::init, NetworkTaskManager.TaskPriority.HIGH);
    }

    // ------------------------------------------------------------------ network state

    /** Whether the device has a connected network. */
    public static boolean isNetworkAvailable() {
        Context context = Globals.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and that is reported as no network.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // There is no active network info when the device has no default network.
        return info != null && info.isConnected();
    }

    // ------------------------------------------------------------------ parameters

    /** The parameters that every call carries: the platform, the product and the OS version. */
    public static void addCommonParams(UrlBuilder builder) {
        builder.addParameter("platform", "Android");
        // The product is "" when no context is set.
        builder.addParameter("product", Globals.getContext() != null ? Globals.getContext().getPackageName() : "");
        builder.addParameter("osVersion", Build.VERSION.RELEASE);
    }

    /** The common parameters, and the content version of the given kind of content. */
    public static void addVersionParams(UrlBuilder builder, Value.VersionType type) {
        addCommonParams(builder);
        // contentVer is added after the common parameters, so every versioned call also carries
        // platform, product and osVersion.
        builder.addParameter("contentVer", type.getContentVersion());
        if (type == Value.VersionType.MAKEUP_COLLECTION) {
            // Only the collection kind adds this flag. DEFAULT sends just contentVer.
            builder.addParameter("makeupCollection", "1");
        }
    }

    /** The id of the signed-in member, or 0. */
    public static long getMid() {
        Long id = AccountManager.getUserId();
        // A null id is unboxed as 0, so callers never get null.
        return id != null ? id : 0L;
    }

    /** The folder the downloads of the network layer go under. */
    public static String getStorageDirectory() {
        Context context = Globals.getContext();
        // External files can be unavailable, and then the app's internal files folder is used.
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /** A message (the kind of error and its detail) for an error of a network call, shown to the user. */
    public static String getErrorMessage(Throwable error) {
        if (error == null) {
            return "";
        }
        // Losing the network is reported as NoConnection only for errors outside this layer, e.g.
        // an IOException. A NetworkException subclass such as StatusErrorException keeps its own
        // message even offline. With no context the device also counts as offline.
        if (error instanceof NoConnectionException || (!isNetworkAvailable() && !(error instanceof NetworkException))) {
            return "NoConnection";
        }
        String message = error.getMessage();
        // A StatusErrorException with message "init: ERROR" gives "StatusErrorException: init:
        // ERROR". A null or empty message gives just the class name.
        return error.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    // ------------------------------------------------------------------ URLs

    public static String getCategoryUrl() { return service("getCategory"); }
    public static String getItemListUrl() { return service("getItemList"); }
    public static String getItemsByGuidsUrl() { return service("getItemsByGuids"); }
    public static String getMakeupItemListUrl() { return service("getMakeupItemList"); }
    public static String getMakeupItemByGuidsUrl(boolean collectionApi) {
        // The collection call has its own name on the server, selected by the flag.
        return service(collectionApi ? "getMakeupCollectionItemByGuids" : "getMakeupItemByGuids");
    }
    public static String getMakeupCollectionUrl() { return service("getMakeupCollection"); }
    public static String getMakeupTreeUrl() { return service("getMakeupTree"); }
    /**
     * With an API type the call becomes ".../getSkuByGuids/<type>". With none, the URL is the same
     * as without the suffix.
     */
    public static String getSkuByGuidsUrl(String apiType) { return service("getSkuByGuids") + apiTypeSuffix(apiType); }
    public static String getSkuByGuidsMainBodyUrl(String apiType) { return service("getSkuByGuidsMainBody") + apiTypeSuffix(apiType); }
    public static String getSkuByGuidsV2Url() { return service("getSkuByGuidsV2"); }
    public static String getSkuTreeUrl() { return service("getSkuTree"); }
    public static String getLuxuryStatusUrl() { return service("getLuxuryStatus"); }
    public static String getNoticeUrl() { return service("getNotice"); }
    public static String getStatusUrl() { return service("getStatus"); }
    public static String getAlbumCountUrl() { return service("getAlbumCount"); }
    public static String getSkuSetUrl() { return service("getSkuSet"); }
    public static String getSkuSetListUrl() { return service("getSkuSetList"); }
    public static String getSkinCareStatusUrl() { return service("getSkinCareStatus"); }
    public static String getSkinCareBrandListUrl() { return service("getSkinCareBrandList"); }
    public static String getSkinCareBrandInfoUrl() { return service("getSkinCareBrandInfo"); }
    public static String getSkinCareProductInfoUrl() { return service("getSkinCareProductInfo"); }
    public static String getServerTimestampUrl() { return service("getServerTimestamp"); }
    public static String getAppInfoUrl() { return service("getAppInfo"); }
    public static String getMkIdsUrl() { return service("getMkIds"); }
    public static String getTidsUrl() { return service("getTids"); }
    public static String getColorCodeUrl() { return service("getColorCode"); }
    public static String getItemSettingUrl() { return service("getItemSetting"); }
    public static String getCustomerUrl() { return service("getCustomer"); }
    public static String getCustomerInfoUrl() { return service("getCustomerInfo"); }
    public static String getLauncherFeedUrl() { return service("getLauncherFeed"); }
    public static String getFilmIdsUrl() { return service("getFilmIds"); }
    public static String getTemplateUrl() { return service("getTemplate"); }
    public static String getTemplatesByIdsUrl() { return service("getTemplatesByIds"); }
    public static String getContentUrl() { return service("getContent"); }
    public static String getLangSettingUrl() { return service("getLangSetting"); }
    public static String getLangUrl() { return service("getLang"); }
    public static String getExclusiveUrl() { return service("getExclusive"); }
    public static String getPhoneUrl() { return service("getPhone"); }
    public static String getEventsUrl() { return service("getEvents"); }
    public static String getInplaceUrl() { return service("getInplace"); }
    public static String getContestUrl() { return service("getContest"); }
    public static String getPayloadUrl() { return service("getPayload"); }
    public static String payloadUrl() { return service("payload"); }
    public static String getSendMessageUrl() { return service("sendMessage"); }
    public static String getSubscriptionIdsUrl() { return service("getSubscriptionIds"); }
    public static String getIbonSettingUrl() { return service("getIbonSetting"); }
    public static String getBrandPayloadUrl() { return service("getBrandPayload"); }
    public static String brandPayloadUrl() { return service("brandPayload"); }
    public static String getBrandSettingsUrl() { return service("getBrandSettings"); }
    public static String getUrlListUrl() { return service("getUrlList"); }
    public static String getGuidListUrl() { return service("getGuidList"); }
    public static String getStoreSettingUrl() { return service("getStoreSetting"); }
    public static String getBarcodeUrl() { return service("getBarcode"); }
    public static String bannerUrl() { return service("getBanner"); }
    public static String brandInfoUrl() { return service("getBrandInfo"); }
    public static String brandListUrl() { return service("getBrandList"); }
    public static String brandActivationUrl() { return service("activateBrand"); }
    public static String switchBrandUrl() { return service("switchBrand"); }
    public static String adUnitUrl() { return service("getAdUnit"); }
    public static String adUnitContentUrl() { return service("getAdUnitContent"); }
    public static String contentListUrl() { return service("getContentList"); }
    public static String categoryContentUrl() { return service("getCategoryContent"); }
    public static String detailUrl() { return service("getDetail"); }
    public static String pageListUrl() { return service("getPageList"); }
    public static String replacedEcLinkUrl() { return service("getReplacedECLink"); }
    public static String storeInfoUrl() { return service("getStoreInfo"); }
    public static String warmUpUrl() { return service("warmUp"); }
    public static String uploadZipUrl() { return service("uploadZip"); }
    public static String uploadFileUrl() { return service("uploadFile"); }
    public static String uploadForAiUrl() { return service("uploadForAi"); }
    public static String uploadForAiBaUrl() { return service("uploadForAiBa"); }
    public static String aiRecommendProductsUrl() { return service("aiRecommendProducts"); }

    private static String apiType(String apiType) {
        // A null type is treated as "", and spaces around a type are dropped.
        return apiType == null ? "" : apiType.trim();
    }

    /** An API type (e.g. of a store) selects its own variant of a call: ".../getSkuByGuids/<type>". */
    private static String apiTypeSuffix(String apiType) {
        String type = apiType(apiType);
        // " store " gives "/store", while null, "" or spaces give no suffix.
        return type.isEmpty() ? "" : "/" + type;
    }

    // ------------------------------------------------------------------ downloads of single files

    /** A file to download into the thumbnail folder of its type, grouped by its key or else by its id. */
    public static class ThumbnailRequest {
        private final Object id;
        private final String key;
        private final String type;
        private final URI uri;

        /**
         * The constructor is protected, so requests are made through the subclasses. All of them
         * pass a null key, so they are grouped by id.
         */
        protected ThumbnailRequest(Object id, String key, String type, URI uri) {
            this.id = id;
            this.key = key;
            this.type = type;
            this.uri = uri;
        }

        public Object getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        public URI getUri() {
            return uri;
        }
    }

    /** A file to download into the thumbnail folder of its category, grouped by its id. */
    public interface AlternateThumbnailRequest {
        Object getId();

        String getCategory();

        URI getUri();
    }

    /** A file requested at the given time (the time groups it). */
    public static final class DownloadRequest extends ThumbnailRequest {
        public DownloadRequest(long requestTime, String type, URI uri) {
            // The request time is boxed into the id, so two requests made at the same millisecond
            // share a group.
            super(requestTime, null, type, uri);
        }
    }

    /** The logo of an item. */
    public static final class LogoDownloadRequest extends ThumbnailRequest {
        public LogoDownloadRequest(Object itemId, String type, URI uri) {
            super(itemId, null, type, uri);
        }
    }

    /** The QR code of a consultation. */
    public static final class QrCodeRequest extends ThumbnailRequest {
        public QrCodeRequest(Object consultationId, String type, URI uri) {
            super(consultationId, null, type, uri);
        }
    }

    /** The logo of a series. */
    public static final class SeriesLogoDownloadRequest implements AlternateThumbnailRequest {
        private final Object series;
        private final String category;
        private final URI uri;

        public SeriesLogoDownloadRequest(Object series, String category, URI uri) {
            this.series = series;
            this.category = category;
            this.uri = uri;
        }

        @Override
        public Object getId() {
            return series;
        }

        @Override
        public String getCategory() {
            return category;
        }

        @Override
        public URI getUri() {
            return uri;
        }
    }

    // ------------------------------------------------------------------ errors

    /** An error of the network layer. */
    public static class NetworkException extends RuntimeException {
        public NetworkException() {
        }

        public NetworkException(String message) {
            super(message);
        }
    }

    /** There is no network connection. */
    public static class NoConnectionException extends NetworkException {
        public NoConnectionException() {
        }

        public NoConnectionException(String message) {
            super(message);
        }
    }

    /** The response reported an error status. */
    public static class StatusErrorException extends NetworkException {
        public StatusErrorException() {
        }

        public StatusErrorException(String message) {
            super(message);
        }
    }

    /** A download did not complete. */
    public static class DownloadFailedException extends NetworkException {
        public DownloadFailedException() {
        }

        public DownloadFailedException(String message) {
            super(message);
        }
    }

    /** The server holds no template (look, sku) of the asked id. */
    public static class TemplateNotFoundException extends NetworkException {
        public TemplateNotFoundException() {
        }

        public TemplateNotFoundException(String message) {
            super(message);
        }
    }

    /** The template needs a newer app than this one. */
    public static class TemplateVersionTooLowException extends NetworkException {
        public TemplateVersionTooLowException() {
        }

        public TemplateVersionTooLowException(String message) {
            super(message);
        }
    }

    /** The template is newer than the one held locally. */
    public static class TemplateOutOfDateException extends NetworkException {
        public TemplateOutOfDateException() {
        }

        public TemplateOutOfDateException(String message) {
            super(message);
        }
    }

    /** The template is of a kind this app does not support. */
    public static class TemplateNotSupportException extends NetworkException {
        public TemplateNotSupportException() {
        }

        public TemplateNotSupportException(String message) {
            super(message);
        }
    }
}
