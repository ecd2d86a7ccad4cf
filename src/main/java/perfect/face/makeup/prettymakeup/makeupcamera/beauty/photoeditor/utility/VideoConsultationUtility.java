package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.DialogInterface;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.permission.AppSettingsDialog;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.ReplaySubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneConsultationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OneOnOneAd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.VideoConsultationActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import ui.dialogs.AlertDialog;

/**
 * The video consultation of the app's user with a beauty adviser. Until prepare() the instance is
 * a no-op one and isEnabled() answers false; release() ends the consultation and goes back to it.
 */
public class VideoConsultationUtility {
    private static final String TAG = "VideoConsultation";

    /** The instance in use when no consultation is prepared. */
    private static final VideoConsultationUtility NOP = new VideoConsultationUtility();
    /**
     * Volatile, so getInstance sees the current instance without locking. It is written only under
     * the class lock, in prepare and release.
     */
    private static volatile VideoConsultationUtility instance = NOP;

    /** Logs the consultation's steps under one tag prefix, so a call can be followed in the log. */
    public static final class VideoConsultationLogger {
        private VideoConsultationLogger() {
        }

        public static void debug(String tag, String msg) {
            // Tags read as "VideoConsultation.<tag>".
            Log.debug(TAG + "." + tag, msg);
        }

        public static void info(String tag, String msg) {
            Log.info(TAG + "." + tag, msg);
        }

        public static void warn(String tag, String msg) {
            Log.w(TAG + "." + tag, msg);
        }

        public static void error(String tag, String msg) {
            Log.e(TAG + "." + tag, msg);
        }
    }

    public static VideoConsultationUtility getInstance() {
        return instance;
    }

    /** Sets up a consultation instance, unless one is already prepared. */
    public static synchronized void prepare() {
        // Calling again keeps the prepared instance and its products.
        if (instance == NOP) {
            instance = new VideoConsultationUtility();
            VideoConsultationLogger.info("VideoConsultationUtility", "prepared");
        }
    }

    /** True while a consultation is prepared. */
    public static boolean isEnabled() {
        // An identity test against NOP: what counts is which instance is current.
        return instance != NOP;
    }

    /** Verbose logging of the call, when the debug log of the tag is switched on. */
    public static boolean isDebugLogEnabled() {
        // Checks the bare TAG, not the "VideoConsultation.<tag>" tags that the logger writes
        // under.
        return android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
    }

    /** True when the app is older than the given minimum version of the consultation service. */
    public static boolean isAppVersionTooLow(CharSequence minimumVersion) {
        return VersionUtils.isUpdateAvailable(Value.getAppVersion(), minimumVersion);
    }

    /**
     * Tells the user a newer app is needed: "update" opens the app's store page, "later" calls the
     * given listener (which may be null).
     */
    public static void showUpdateDialog(Activity activity, DialogInterface.OnClickListener onLater) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_update_title)
                .setMessage(R.string.Message_Dialog_required_app_ver)
                .setNegativeButton(R.string.dialog_Later, onLater)
                .setPositiveButton(R.string.dialog_update_btn, (dialog, which) -> Analytics.openAppStore(activity))
                .show();
    }

    /** A message with an OK button; the listener (which may be null) is told of the OK. */
    public static void showMessageDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.AlertDialogBuilder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .show();
    }

    public static void showErrorDialog(Activity activity) {
        showErrorDialog(activity, null);
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        // A null activity gives a null message, but showMessageDialog then returns without showing
        // anything.
        showMessageDialog(activity, activity != null ? activity.getString(R.string.more_error) : null, onOk);
    }

    public static void showErrorDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, message, onOk);
    }

    public static void showNoNetworkDialog(Activity activity) {
        showNoNetworkDialog(activity, null);
    }

    public static void showNoNetworkDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, activity != null ? activity.getString(R.string.network_not_available) : null, onOk);
    }

    /** Why a query fails: the video-call service of this build connects nowhere. */
    private static final String NOT_CONNECTED = "the video consultation service is not connected";

    /**
     * In the order of Calendar.DAY_OF_WEEK - 1: Sunday is 0 and Saturday is 6.
     */
    private static final List<String> DAYS = Arrays.asList("sun", "mon", "tue", "wed", "thu", "fri", "sat");

    /** The products of the consultation, keyed by each of their ids (product, SKU, SKU item). */
    private final Map<String, QueryProductBySkuResponse> products = new ConcurrentHashMap<>();

    /** The products known to this consultation, keyed by product id, SKU guid and SKU item guid. */
    public Map<String, QueryProductBySkuResponse> getProducts() {
        return products;
    }

    /** The product known under the id (a product id, SKU guid or SKU item guid), or null. */
    public QueryProductBySkuResponse getCachedProduct(String id) {
        // The null is checked first because ConcurrentHashMap.get throws on a null key.
        return id == null ? null : products.get(id);
    }

    /** Whether the consultation knows any product. */
    public boolean hasProducts() {
        return !products.isEmpty();
    }

    /** Forgets the products of the consultation. */
    public static void clearVideoConsultationProducts() {
        // Clears only the current instance's products; while none is prepared, that is NOP's own
        // map.
        getInstance().products.clear();
    }

    /**
     * Whether the time falls in the service hours, written as "Mon-Fri 10-18, Sat 12-16" (days as a
     * range or one day, then hours as "H-H" or "H:MM-H:MM", in the device's time zone). Hours that
     * do not parse count as closed.
     */
    public static boolean isInServiceHours(String serviceHours, Long time) {
        if (serviceHours == null || time == null) {
            return false;
        }
        // The day and hour follow the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar counts Sunday as 1, so this gives 0 for Sunday, as in DAYS.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // For example, 14:30 is 870.
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (String part : serviceHours.split(",")) {
            // Each part needs exactly one days field and one hours field. "Mon-Fri 10-18" is read;
            // "Mon - Fri 10-18" is skipped.
            String[] fields = part.trim().split("\\s+");
            if (fields.length != 2) {
                continue;
            }
            String[] days = fields[0].toLowerCase(Locale.US).split("-");
            String[] hours = fields[1].split("-");
            if (hours.length != 2) {
                continue;
            }
            // Only the first three letters count, so "Monday" and "mon" both match. Shorter or
            // unknown names give -1 and skip the part.
            int first = days[0].length() < 3 ? -1 : DAYS.indexOf(days[0].substring(0, 3));
            // A single day is a range of one day.
            int last = days.length < 2 ? first : days[1].length() < 3 ? -1 : DAYS.indexOf(days[1].substring(0, 3));
            int start = toMinutes(hours[0]);
            int end = toMinutes(hours[1]);
            if (first < 0 || last < 0 || start < 0 || end < 0) {
                continue;
            }
            // A range whose first day comes after its last wraps the week: "Fri-Mon" covers
            // Friday, Saturday, Sunday and Monday.
            boolean inDays = first <= last ? day >= first && day <= last : day >= first || day <= last;
            // The end is exclusive, so "10-18" is open from minute 600 through 1079. A part whose
            // end is not after its start never matches, so hours past midnight are never open.
            if (inDays && minute >= start && minute < end) {
                return true;
            }
        }
        return false;
    }

    /** "10" or "10:30" as minutes of the day; -1 when it does not parse. */
    private static int toMinutes(String hour) {
        try {
            String[] fields = hour.trim().split(":");
            int minutes = Integer.parseInt(fields[0]) * 60;
            // "10:30" gives 630; any field after the second is ignored.
            return fields.length > 1 ? minutes + Integer.parseInt(fields[1]) : minutes;
        } catch (NumberFormatException e) {
            // The caller then skips the whole part.
            return -1;
        }
    }

    /** A call length as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(long millis) {
        // Negative lengths show as "0:00".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0, millis));
        long hours = seconds / 3600;
        // For example, 65,000 ms is "1:05" and 3,725,000 ms is "1:02:05".
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The minimum age that the consultation service sets (0: none, or not initialised). */
    private static int getMinAge() {
        DoNetworkManager manager = DoNetworkManager.getInstance();
        // Any missing link of the chain gives 0, so there is no age check until the service has
        // answered.
        return manager != null && manager.initResponse != null && manager.initResponse.misc != null
                ? manager.initResponse.misc.minAge : 0;
    }

    /** Whether a user who is not signed in must confirm the legal age first (the service sets one). */
    public static boolean needsLegalAgeCheck() {
        return getMinAge() > 0;
    }

    /** Whether a user who is not signed in may call, after confirming the age: the service is on. */
    public static boolean isGuestCallEnabled() {
        DoNetworkManager manager = DoNetworkManager.getInstance();
        // False until the service's init response has arrived.
        return manager != null && manager.initResponse != null && manager.initResponse.enableConsult;
    }

    /** Asks a guest to confirm the legal age: confirming runs onConfirm, declining onUnderage. */
    public static void showAgeConfirmDialog(Activity activity, Runnable onConfirm, Runnable onUnderage) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // With a minimum age the prompt names it; otherwise a general legal-age prompt is shown.
        new AlertDialog.AlertDialogBuilder(activity)
                .setMessage(getMinAge() > 0
                        ? activity.getString(R.string.min_age_prompt, String.valueOf(getMinAge()))
                        : activity.getString(R.string.legal_age_prompt))
                .setNegativeButton(R.string.dialog_Cancel, (dialog, which) -> onUnderage.run())
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onConfirm.run())
                .show();
    }

    /** Logs that the signed-in user may use the consultation. */
    public static void logEligible() {
        VideoConsultationLogger.info("VideoConsultationUtility", "user is eligible for the consultation");
    }

    /** The consultation has no brand to call: the user is told so. */
    public static void showNoBrandDialog(Activity activity) {
        showErrorDialog(activity);
    }

    /** The balance cannot pay for one minute of the call. */
    public static void showInsufficientBalanceDialog(Activity activity, DialogInterface.OnClickListener onCancel,
            DialogInterface.OnClickListener onOk) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.AlertDialogBuilder(activity)
                .setMessage(activity.getString(R.string.your_call_minutes_available_without_balance, "0"))
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .show();
    }

    /** The balance pays for only a few minutes (balance / cost per minute); OK goes on with the call. */
    public static void showLowBalanceDialog(Activity activity, DialogInterface.OnClickListener onCancel,
            DialogInterface.OnClickListener onOk, long balance, long costPerMinute) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Whole minutes, rounded down: a balance of 250 at 100 per minute shows 2. A cost of 0 or
        // less shows 0 instead of dividing by it.
        long minutes = costPerMinute > 0 ? balance / costPerMinute : 0;
        new AlertDialog.AlertDialogBuilder(activity)
                .setMessage(activity.getString(R.string.your_call_minutes_available_without_balance, String.valueOf(minutes)))
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .show();
    }

    /** The request for the permissions of a video call: camera and microphone. */
    public static AppSettingsDialog.Builder permissionRequest(Activity activity) {
        // Camera and microphone are asked for together, in one request.
        return PermissionHelper.createPermissionDialog(activity, R.string.camera_permission_warning_message)
                .setPermissions(Arrays.asList(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO));
    }

    /**
     * Opens the call screen for the meeting; a call that is no preview prepares the consultation
     * first.
     */
    public static void startVideoCall(Activity activity, MeetingInfo meeting, boolean preview) {
        // prepare() runs before the screen starts, so isEnabled() is already true when it opens.
        // The activity must not be null.
        if (!preview) {
            prepare();
        }
        activity.startActivity(new Intent(activity, VideoConsultationActivity.class).putExtra("MEETING_INFO", meeting));
    }

    /** The action URL that opens the consultation from the given place. */
    public static Uri buildUri(YMKOneToOneConsultationEvent.Source source) {
        // Gives <SCHEME>://action/videoconsultation?SourceType=<source value>.
        return new Uri.Builder().scheme(ActionUrlHelper.SCHEME).authority("action").appendPath("videoconsultation")
                .appendQueryParameter("SourceType", source.getValue()).build();
    }

    /** Whether the user is a beauty adviser, as the service answers (it fails while not connected). */
    public static ListenableFuture<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> queryIsBA(long userId, boolean skipCache) {
        return toFuture(DoNetworkBA.isBA(userId, skipCache));
    }

    /** Forgets the adviser's brand and products, as when the user is no (longer an) adviser. */
    public static void clearBaInfo() {
        clearVideoConsultationProducts();
    }

    /** A page of the call history; the service of this build connects nowhere, so it fails. */
    public static ListenableFuture<DoNetworkCall.CallHistoryResponse> queryCallHistory(long userId,
            DoNetworkManager.UserRole role, long targetId, Long cursor, boolean loadMore) {
        // Fails at once whatever the arguments, and callers get the IOException through the
        // future.
        return Futures.immediateFailedFuture(new IOException(NOT_CONNECTED));
    }

    /** The products of the looks of a call; the service of this build connects nowhere, so it fails. */
    public static ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(List<String> productIds) {
        return Futures.immediateFailedFuture(new IOException(NOT_CONNECTED));
    }

    /** The product of the id (matched on its SKU item, SKU or look guid) in the list, or null. */
    public static QueryProductByLookResponse findProduct(List<QueryProductByLookResponse> products, String id) {
        if (products == null || id == null) {
            return null;
        }
        for (QueryProductByLookResponse product : products) {
            // The first match wins, comparing the SKU item, SKU and look guids in that order. Null
            // entries are skipped.
            if (product != null && (id.equals(product.skuItemGuid) || id.equals(product.skuGuid) || id.equals(product.lookGuid))) {
                return product;
            }
        }
        return null;
    }

    private static <T> ListenableFuture<T> toFuture(PromisedTask<?, ?, T> task) {
        SettableFuture<T> future = SettableFuture.create();
        // The future completes when the Single does. Cancelling the future does not stop the task.
        task.toSingle().subscribe(future::set, future::setException);
        return future;
    }

    /** The kinds of product that a consultation offers, as far as its panels depend on them. */
    public enum ProductType {
        ONLY_ONE_MAKEUP
    }

    /** The kinds of product of the consultation; products of any kind are queried from the call. */
    public static final class ProductTypeHelper {
        private final Set<ProductType> productTypes = EnumSet.noneOf(ProductType.class);

        public Set<ProductType> getProductTypes() {
            return productTypes;
        }

        public boolean contains(ProductType type) {
            return productTypes.contains(type);
        }

        public boolean needsProductQuery() {
            // getProductTypes hands out the live set, so callers that add types change this
            // answer.
            return !productTypes.isEmpty();
        }
    }

    /** The looks that the adviser shares in the call. */
    public static final class Session {
        private final List<LookEffectItem.LookItem> lookItems = new ArrayList<>();

        public List<LookEffectItem.LookItem> getLookItems() {
            return lookItems;
        }
    }

    /** Loads the brand of an adviser, from the consultation service. */
    public static final class SkuLoader {
        public Single<DoNetworkBrand.Result<DoNetworkBrand.BrandResult>> load(long brandId, boolean skipCache) {
            return DoNetworkBrand.queryBrand(brandId).toSingle();
        }
    }

    private static final SkuLoader SKU_LOADER = new SkuLoader();

    public final ProductTypeHelper productTypeHelper = new ProductTypeHelper();

    /** The product query of the call: true once the products are known. */
    public final Observable<Boolean> productQuery = Observable.error(new IOException(NOT_CONNECTED));

    /** The categories whose assets arrived in the call, each once as it arrives. */
    public final ReplaySubject<LiveCategoryCtrl.LiveCategory> categoryObservable = ReplaySubject.create();

    private final Session session = new Session();
    private final Set<LiveCategoryCtrl.LiveCategory> downloadedCategories = new LinkedHashSet<>();
    private final List<LiveCategoryCtrl.LiveCategory> providedCategories = new ArrayList<>();
    private final List<LiveCategoryCtrl.LiveCategory> selectedFeatures = new ArrayList<>();
    private final Set<SkuBeautyMode.FeatureType> unsupportedFeatures = new HashSet<>();
    /**
     * ConcurrentHashMap takes no null key, hence the null check in getLookProducts.
     */
    private final Map<String, QueryProductByLookResponse> lookProducts = new ConcurrentHashMap<>();

    public static Session getSession() {
        return getInstance().session;
    }

    public static SkuLoader getSkuLoader() {
        return SKU_LOADER;
    }

    /** Outside a consultation every look is allowed; in one, only the looks of the call. */
    public static boolean isLookAllowed(LookEffectItem.LookItem look) {
        // Matching goes by LookItem's equals against the session's list.
        return !isEnabled() || getSession().getLookItems().contains(look);
    }

    /** Shows the consultation's panel, unless it is shown already. */
    public static void showPanel(OneOnOneAd panel) {
        // A null panel is ignored, and a panel already shown is not shown again.
        if (panel != null && !panel.isShown()) {
            panel.show();
        }
    }

    /** The coin balance lives on the consultation service, which this build does not reach. */
    public static void openBalancePage(Activity activity) {
        showNoNetworkDialog(activity);
    }

    /** Whether the products come by the brand flow (the app-wide setting) or by the look's products. */
    public boolean isUseBrandFlow() {
        return ConsultationModeUnit.isBrandFlowEnabled();
    }

    /** The products of the meeting's brand, from the consultation service. */
    public Single<DoNetworkBrand.ProductObjects> createBrandObservable(MeetingInfo meeting) {
        return Single.error(new IOException(NOT_CONNECTED + ": brand " + meeting.brandId));
    }

    /** The products of the look, from the consultation service. */
    public Single<DoNetworkBrand.ProductObjects> createProductObservable(String lookId, boolean isHost) {
        return Single.error(new IOException(NOT_CONNECTED + ": look " + lookId));
    }

    public Set<LiveCategoryCtrl.LiveCategory> getDownloadedCategories() {
        return downloadedCategories;
    }

    /** The makeup categories that the products of the call provide. */
    public List<LiveCategoryCtrl.LiveCategory> getProvidedCategories() {
        return providedCategories;
    }

    /** The provided categories whose feature the other side supports. */
    public List<LiveCategoryCtrl.LiveCategory> getValidFeatureTypes() {
        // A new list on each call, in the order of providedCategories.
        List<LiveCategoryCtrl.LiveCategory> valid = new ArrayList<>();
        for (LiveCategoryCtrl.LiveCategory category : providedCategories) {
            if (isFeatureSupported(category.getFeatureType())) {
                valid.add(category);
            }
        }
        return valid;
    }

    public List<LiveCategoryCtrl.LiveCategory> getSelectedFeatures() {
        return selectedFeatures;
    }

    public boolean isAllFeaturesSupported() {
        return unsupportedFeatures.isEmpty();
    }

    public boolean isFeatureSupported(SkuBeautyMode.FeatureType featureType) {
        return !unsupportedFeatures.contains(featureType);
    }

    /** Whether the call has a look with products. */
    public boolean hasLook() {
        return !lookProducts.isEmpty();
    }

    /** The products of the look (article) of the call, or null. */
    public QueryProductByLookResponse getLookProducts(String articleId) {
        return articleId == null ? null : lookProducts.get(articleId);
    }

    /** Outside a consultation shopping follows the app; in one, it needs products of the call. */
    public boolean isShoppingEnabled() {
        return !isEnabled() || hasProducts();
    }

    /** The SKU guids of the consultation's products. */
    public Collection<String> getSkuIds() {
        // The map holds a product under several ids, so the set keeps each guid once, in the map's
        // iteration order.
        Set<String> ids = new LinkedHashSet<>();
        for (QueryProductBySkuResponse product : products.values()) {
            if (product.skuGuid != null) {
                ids.add(product.skuGuid);
            }
        }
        return ids;
    }

    /** Ends the consultation: back to the no-op instance. */
    public void release() {
        // The same lock as the synchronized static prepare(), so the two cannot interleave.
        synchronized (VideoConsultationUtility.class) {
            // Only the current instance can release itself. Releasing a stale instance, or NOP,
            // changes nothing.
            if (instance == this && this != NOP) {
                instance = NOP;
                VideoConsultationLogger.info("VideoConsultationUtility", "released");
            }
        }
    }

    /**
     * How the brand wall shows a consultation brand: the colour of its card and its service-hours
     * text. A brand code without an entry of its own is shown as {@link #DEFAULT}.
     */
    public enum POCBrand {
        DEFAULT(R.color.bc_color_main_style);

        private final int colorRes;

        POCBrand(int colorRes) {
            this.colorRes = colorRes;
        }

        /**
         * Matched by name, ignoring case. A null or unknown code gives DEFAULT.
         */
        public static POCBrand fromCode(String code) {
            for (POCBrand brand : values()) {
                if (brand.name().equalsIgnoreCase(code)) {
                    return brand;
                }
            }
            return DEFAULT;
        }

        public int getColor() {
            return com.pf.common.AppContext.get().getResources().getColor(colorRes);
        }

        public String getServiceHoursText(String hours) {
            return com.pf.common.AppContext.get().getString(R.string.service_hours_text, hours);
        }

        public String getBrandServiceHoursText(String hours, String brandName) {
            return com.pf.common.AppContext.get().getString(R.string.brand_service_hours_text, hours, brandName);
        }
    }
}
