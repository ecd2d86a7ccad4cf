package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.UMA;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pf.common.ApplicationHolder;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.SettingsRegistry;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CLFlurryAgentHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHeartbeatEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionEnd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionStart;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse.ProductItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse.ResponseMisc;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActivityForegroundTimer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl.LiveCategory;

import ui.dialogs.AlertDialog;

public class ConsultationModeUnit {
    // Stage of the app migration; picks which migration dialog is shown.
    private static volatile int migrationState = 1;
    /**
     * SimpleDateFormat is not thread-safe; sharing this instance across threads needs outside
     * synchronization.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public static final class Session {
        public static void start() {
            // A start time of 0 means no session is open, so repeated start calls send only one
            // SessionStart event.
            if (SessionStart.getStartTime() == 0L) {
                // Wall-clock time and nanoTime are stored together; nanoTime is monotonic, so a
                // duration measured from it is not affected by clock changes.
                SessionStart.setStartTime(System.currentTimeMillis());
                SessionStart.setStartNanoTime(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void end() {
            // End sends SessionEnd only for an open session, then resets both times to 0 so the
            // next start opens a new one.
            if (SessionStart.getStartTime() > 0L) {
                new SessionEnd().send();
                SessionStart.setStartTime(0L);
                SessionStart.setStartNanoTime(0L);
            }
        }
    }

    @JsonKeep
    public static final class ExtraInfo {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ExtraInfo() {}
    }

    public static class LookBannerInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * optString returns an empty string, not null, for missing keys, so the getters never
         * return null for absent fields.
         */
        LookBannerInfo(JSONObject jo) {
            guid = jo.optString("guid");
            lookButtonType = jo.optString("lookButtonType");
            lookButtonLink = jo.optString("lookButtonLink");
            promotionButtonThumbnail = jo.optString("promotionButtonThumbnail");
            promotionButtonLink = jo.optString("promotionButtonLink");
        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    private static final class ItemListHolder {
        private final int count;
        private final List<CompletableSource> items;

        private ItemListHolder(final int count, final List<CompletableSource> items) {
            this.count = count;
            // Null lists fail here, so items is never null.
            this.items = Objects.requireNonNull(items);
        }
    }

    public static Completable activateBrandAtLaunch(final Activity activity) {
        final String brandId = getBrandId();
        // Activation is attempted only when a brand id is set, launch-time activation is on, and
        // the brand is not yet activated; otherwise an already-complete Completable is returned.
        if (!TextUtils.isEmpty(brandId)
                && isActivateAtLaunch() && !isBrandActivated()) {
            testLog("Test_Log", "activateBrandAtLaunch");
            if (isOnlineActivation()) {
                // Online path: the returned Completable ignores the activation result, so a failed
                // request still runs finishActivation.
                return activateBrand(brandId)
                        .a(AndroidSchedulers.mainThread())
                        .d(error -> onActivationError(activity, error))
                        .c((Consumer<BrandActivationResponse>) response -> onActivationSuccess(activity, response))
                        .a(Schedulers.b())
                        .b((Action) ConsultationModeUnit::finishActivation)
                        .e()
                        .f();
            } else {
                // Offline activation runs synchronously on the caller's thread before the
                // Completable is even subscribed; only finishActivation is deferred to a
                // background scheduler.
                activateBrandOffline(brandId);
                return Completable.fromAction((Action) ConsultationModeUnit::finishActivation).b(Schedulers.b());
            }
        }
        return Completable.b();
    }

    private static void onActivationError(final Activity activity, final Throwable error) throws Exception {
        BaseFragmentActivity.Support.hideBusyIndicator(activity);
    }

    private static void onActivationSuccess(final Activity activity, final BrandActivationResponse response) throws Exception {
        BaseFragmentActivity.Support.hideBusyIndicator(activity);
    }

    public static Completable applyBrandSetting() {
        return Completable.fromRunnable(ConsultationModeUnit::doApplyBrandSetting)
                .b(AndroidSchedulers.mainThread());
    }

    private static void doApplyBrandSetting() {
        final BrandSetting brandSetting = getBrandSetting();

        SettingsRegistry.register(new SettingsRegistry.Config.Builder()
                .setModeId(brandSetting.modeId)
                .setListener(new BrandSettingListener(brandSetting))
                .build());
    }

    /**
     * The API key is switched before the periodic tasks are registered, so periodic flushes report
     * under the new key.
     */
    public static CompletableSource setupConsultationMode() {
        return Completable.fromAction(ConsultationModeUnit::switchApiKey)
                .b(Completable.fromAction(ConsultationModeUnit::registerPeriodicTasks));
    }

    private static void switchApiKey() throws Exception {
        Log.debug("ConsultationModeUnit", "Api key changed because of enter CM");
        CLFlurryAgentHelper.changeApiKey();
    }

    /**
     * Both timers are activity lifecycle callbacks. The event sender interval is in milliseconds;
     * the device status interval from the test config is in minutes.
     */
    private static void registerPeriodicTasks() throws Exception {
        Log.debug("ConsultationModeUnit", "register PeriodicalEventSender");
        Globals.getApplication()
                .registerActivityLifecycleCallbacks(new ActivityForegroundTimer.Builder(
                        new ActivityForegroundTimer.NamedTask("PeriodicalEventSender", () -> flushEvents()), getBrandSetting().getEventSendingInterval(), TimeUnit.MILLISECONDS).buildAndStart());
        Globals.getApplication()
                .registerActivityLifecycleCallbacks(new ActivityForegroundTimer.Builder(
                        new ActivityForegroundTimer.NamedTask("PeriodicalDeviceStatusChecking",
                            ConsultationStatusMonitor::checkDeviceStatus),
                        Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).intValue(), TimeUnit.MINUTES).buildAndStart());
    }

    /**
     * Runs on the foreground timer's thread at the brand setting's event interval, so the sleep
     * blocks only that thread.
     */
    private static void flushEvents() {
        Log.debug("PeriodicalEventSender", "UMA.flush");
        new YMKHeartbeatEvent.Builder(YMKHeartbeatEvent.Operation.FLUSH).setInfo(getHeartbeatInfo()).send();
        // The heartbeat event is queued first, and the 500 ms pause gives it time before UMA.flush
        // sends pending events. An interrupt is logged and the flush still runs.
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (final Throwable error) {
            Log.e("ConsultationModeUnit", "PeriodicalEventSender sleep before flush event error", error);
        }
        UMA.flush();
    }

    /**
     * Nothing is shown when the migration app is already installed or consultation mode is off.
     */
    public static void showMigrationDialog(final Activity activity) {
        if (!PackageUtils.isMigrationAppInstalled() && QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled()) {
            final DialogInterface.OnClickListener listener = (di, which) -> onMigrationDownloadClicked(activity, di, which);
            // State 1 shows a dismissable dialog once, recorded when it is shown. State 2 shows a
            // dialog with only a download button on every call. Any other state shows nothing.
            switch (migrationState) {
                case 1:
                    if (!isMigrationDialogShown()) {
                        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.migration_dialog_title)
                                .setPositiveButton(R.string.common_download_now, listener)
                                .setNegativeButton(R.string.common_next_time, (di, which) -> onNextTimeClicked(di, which))
                                .setMessage(R.string.migration_dialog_message_during)
                                .setCancelable(false).create();
                        // The shown flag is set on display, not on a button click, so the dialog
                        // counts as shown even if the app is closed while it is open.
                        dialog.setOnShowListener(di -> onMigrationDialogShown(di));
                        dialog.show();
                    }
                    break;
                case 2:
                    new AlertDialog.Builder(activity).setNoTitle()
                            .setPositiveButton(R.string.common_download_now, listener)
                            .setMessage(R.string.migration_dialog_message_after_launcher)
                            .setCancelable(false).show();
                    break;
                default:
                    break;
            }
        }
    }

    private static void onMigrationDownloadClicked(final Activity activity, final DialogInterface di, final int which) {
        PackageUtils.launchStorePage(activity, "xxxxxxxxxxxxxx", "", "");
    }

    private static void onMigrationDialogShown(final DialogInterface di) {
        setMigrationDialogShown();
    }

    /**
     * State 0 continues the normal launch. States 1 and 2 show a download dialog, and launch does
     * not continue from here.
     */
    public static void checkMigration(final Activity activity, final BaseFragmentActivity.Support support) {
        if (PackageUtils.isMigrationAppInstalled()) {
            return;
        }
        switch (migrationState) {
            case 0:
                continueLaunch(activity, support);
                break;
            case 1:
            case 2:
                // This dialog is cancelable by default and does not call continueLaunch when
                // dismissed.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.migration_dialog_title)
                        .setPositiveButton(R.string.common_download_now,
                                (di, which) -> onSupportDownloadClicked(activity, di, which))
                        .setMessage(R.string.migration_dialog_message_during)
                        .show();
                break;
            default:
                break;
        }
    }

    private static void onSupportDownloadClicked(final Activity activity, final DialogInterface di, final int which) {
        PackageUtils.launchStorePage(activity, "xxxxxxxxxxxxxx", "", "");
    }

    /**
     * Fails right away when there is no logged-in account or its unique id is empty, because that
     * id is the fetch parameter.
     */
    public static Single<String> createSecretPage() {
        if (AccountManager.getAccount() == null
                || StringUtils.isEmpty(AccountManager.getAccount().uniqueId)) {
            return Single.error(new RuntimeException("BC account not logged in!"));
        }

        return new NetworkApi.FetchItemTask(AccountManager.getAccount().uniqueId)
                .fetch()
                .e(new Function() {
                    @Override
                    public Object apply(Object response) throws Exception {
                        return createPage((BrandListResponse2) response);
                    }

                    // The production flag only picks the Server query value; the link always asks
                    // not to activate and names a required app version.
                    private Uri buildEntryUri(String brandId, boolean production) {
                        return new Uri.Builder()
                                .scheme(ApplicationHolder.getContext().getString(R.string.appscheme))
                                .authority(ApplicationHolder.getContext().getString(R.string.host_consultation))
                                .appendQueryParameter("BrandId", brandId)
                                .appendQueryParameter("Server", production ? "production" : "testbed")
                                .appendQueryParameter("Activate", "false").appendQueryParameter("requiredAppVer", "5.46.0")
                                .build();
                    }

                    // Brand id and description come from the network and are HTML-encoded before
                    // they go into the page. A null stays null, and String.format then writes
                    // "null".
                    private String escapeHtml(String text) {
                        return text == null ? null : TextUtils.htmlEncode(text);
                    }

                    private void writeHeaderRow(Writer writer) throws IOException {
                        writer.append("<tr>\n");
                        writer.append("<td style=\"width: 20%;\">\n");
                        writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Brand Id</span></strong></span></h1>\n");
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 40%;\">\n");
                        writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Description</span></strong></span></h1>\n");
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                        writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Test Server</span></strong></span></h1>\n");
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                        writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Production</span></strong></span></h1>\n");
                        writer.append("</td>\n");
                        writer.append("</tr>\n");
                    }

                    private void writeBrandRow(Writer writer, BrandListResponse2.Brand brand) throws IOException {
                        writer.append("<tr>\n");
                        writer.append("<td style=\"width: 20%;\">\n");
                        writer.append(String.format("<h1>%s</h1>", escapeHtml(brand.brandId)));
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 40%;\">\n");
                        writer.append(String.format("<h1>%s</h1>", escapeHtml(brand.description)));
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                        if (brand.testbed) {
                            // The href is built by the Uri builder, which encodes the query
                            // values, so it is not HTML-escaped again.
                            writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n",
                                    buildEntryUri(brand.brandId, false).toString()));
                        } else {
                            writer.append("<h1>N/A</h1>\n");
                        }
                        writer.append("</td>\n");
                        writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                        if (brand.production) {
                            writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n",
                                    buildEntryUri(brand.brandId, true).toString()));
                        } else {
                            writer.append("<h1>N/A</h1>\n");
                        }
                        writer.append("</td>\n");
                        writer.append("</tr>\n");
                    }

                    public String createPage(BrandListResponse2 response) throws Exception {
                        if (response != null && !CollectionUtils.isEmpty(response.getBrands())) {
                            File file = new File(ApplicationHolder.getContext().getCacheDir().getPath() + File.separator
                                    + "cm_secret.html");
                            // The file is deleted first so that each call writes a fresh page with
                            // no leftover content.
                            if (file.exists()) {
                                file.delete();
                            }
                            file.createNewFile();
                            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                            writer.append("<!doctype html>\n");
                            writer.append("<html>\n");
                            writer.append("<head><title></title></head>");
                            writer.append("<body>\n");
                            writer.append("<table border=\"1\" style=\"border-collapse: collapse; width: 100%;\">\n");
                            writer.append("<tbody>\n");
                            List<BrandListResponse2.Brand> brands = response.getBrands();
                            writeHeaderRow(writer);
                            for (BrandListResponse2.Brand brand : brands) {
                                writeBrandRow(writer, brand);
                            }
                            writer.append("</tbody>\n");
                            writer.append("</table>\n");
                            writer.append("</body>\n");
                            writer.append("</html>\n");
                            // The writer is closed only on success; an IOException from append
                            // leaves it open and propagates into the Single's error.
                            writer.close();
                            return "file://" + file.getAbsolutePath();
                        }
                        return "";
                    }
                });
    }

    public static boolean isBrandSettingEnabled() {
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled() && getBrandSetting().isEnabled();
    }

    // "Next time" only closes the dialog.
    private static void onNextTimeClicked(final DialogInterface di, final int which) {}

    private static final class TimestampedKey {
        private final String key;
        private final long timestamp;

        private TimestampedKey(final String key, final long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    public static class AiRecommendHelper {
        @JsonKeep
        private static class RecommendationResponse {
            private final String photoURL;
            private final List<ProductItem> products;
            private final ResponseMisc misc;

            /**
             * Gson fills these final fields reflectively. The defaults here give an empty product
             * list when the JSON leaves out products.
             */
            private RecommendationResponse() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new ResponseMisc();
            }
        }

        /**
         * Starts as EMPTY, so retainRecommendedCategories before any update finds no products and
         * clears the list.
         */
        private static RecommendResult cachedResult = RecommendResult.EMPTY;

        public static final List<BeautyMode> recommendedModes = ImmutableList.of
                (BeautyMode.EYE_SHADOW,
                 BeautyMode.LIP_STICK,
                 BeautyMode.BLUSH);

        /**
         * Keys are SKU type XML names. Eye lash and mascara are not here; they are mapped from the
         * variant type instead.
         */
        private static final Map<String, LiveCategory> categoryBySkuType = ImmutableMap.<String, LiveCategory>builder()
                .put(SkuTypeName.EYE_SHADOW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                .put(SkuTypeName.EYE_LINE.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_LINER)
                .put(SkuTypeName.LIPSTICK.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                .put(SkuTypeName.BLUSH.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.BLUSH)
                .put(SkuTypeName.EYE_CONTACT.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                .put(SkuTypeName.SKIN_TONER.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.FOUNDATION)
                .put(SkuTypeName.EYE_BROW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_BROW)
                .build();

        private static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().c();

        /**
         * Narrows the categories in place to those that have at least one recommended product. An
         * empty or null JSON leaves the collection unchanged.
         */
        public static void filterCategories(final Collection<LiveCategory> categories, final String jsonResult) {
            if (TextUtils.isEmpty(jsonResult)) {
                return;
            }

            final List<ProductItem> products = parseRecommendation(jsonResult).products;
            final Collection<LiveCategory> availableCategories = EnumSet.noneOf(LiveCategory.class);

            for (final ProductItem product : products) {
                final String skuType = product.getSkuType();
                final String skuVariantType = product.getSkuVariantType();

                LiveCategory liveCategory;

                // Eye lash and mascara are told apart by the variant type, not the SKU type.
                if (SkuTypeName.EYE_LASH.matches(skuVariantType)
                        || SkuTypeName.MASCARA.matches(skuVariantType)) {
                    liveCategory = getCategoryForVariant(skuVariantType);
                } else {
                    // SKU types missing from the map give null and are skipped, so unknown types
                    // never add a category.
                    liveCategory = categoryBySkuType.get(skuType);
                }

                if (liveCategory != null) {
                    availableCategories.add(liveCategory);
                }
            }

            // If no product maps to a category, retainAll empties the caller's collection.
            categories.retainAll(availableCategories);
        }

        /**
         * Uses the cached result, not fresh JSON. Only eye shadow, lipstick and blush count, and
         * only via the SKU type map, not variant types.
         */
        public static void retainRecommendedCategories(final List<LiveCategory> categories) {
            final List<ProductItem> products = cachedResult.getProducts();
            final Collection<LiveCategory> recommendedCategories = EnumSet.noneOf(LiveCategory
                    .class);

            for (final ProductItem product : products) {
                final String skuType = product.getSkuType();
                final LiveCategory liveCategory = categoryBySkuType.get(skuType);
                final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(skuType);

                if (liveCategory != null && recommendedModes.contains(beautyMode)) {
                    recommendedCategories.add(liveCategory);
                }
            }

            categories.retainAll(recommendedCategories);

            // The ALL entry is added at the front only when two or more categories remain. With
            // exactly one, the list holds just that category.
            if (recommendedCategories.size() > 1) {
                categories.add(0, LiveCategoryCtrl.LiveCategory.ALL);
            }
        }

        /**
         * The raw JSON is saved before parsing, so isAiRecommendEnabled turns true even when the
         * brand setting has no AI recommend.
         */
        public static void applyRecommendation(final String jsonResult) {
            if (TextUtils.isEmpty(jsonResult)) {
                return;
            }

            QuickLaunchPreferenceHelper.QuickLaunchDefaults.setAiRecommendResult(jsonResult);

            final RecommendationResponse responseItems = parseRecommendation(jsonResult);

            // The cached result changes only when the brand has AI recommend; older cached results
            // remain otherwise.
            if (ConsultationModeUnit.getBrandSetting().hasAiRecommend) {
                updateResult(new RecommendResult(responseItems.products, responseItems.misc, responseItems.photoURL));
            }

            final List<ProductItem> products = responseItems.products;

            // Previous SKUs, items and images are cleared before the new products are added, so
            // results from earlier calls never mix in.
            SkuController.clearRecommendedSkus();
            SkuController.clearRecommendedItems();
            SkuController.clearRecommendedImages();

            for (final ProductItem item : products) {
                final String imageUrl = item.getImageUrl();
                final String skuName = item.getSkuName();
                final String skuType = item.getSkuType();

                // Each image URL is added once; an empty URL is skipped.
                if (!TextUtils.isEmpty(imageUrl)
                        && !SkuController.hasImage(imageUrl)) {
                    SkuController.addImage(imageUrl);
                }

                // A SKU name is saved only when both type and name are non-empty.
                if (!TextUtils.isEmpty(skuType)
                        && !TextUtils.isEmpty(skuName)) {
                    saveSkuName(skuType, skuName);
                }
            }
        }

        public static boolean isAiRecommendEnabled() {
            return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationModeEnabled()
                    && !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getAiRecommendResult());
        }
    }

    public static final class BrandConfig {
        private final boolean activate;
        private final boolean forceUpdate;
        private final boolean testServer;
        private final boolean skipLaunch;

        private BrandConfig(final Builder builder) {
            this.activate = builder.activate;
            this.forceUpdate = builder.forceUpdate;
            this.testServer = builder.testServer;
            this.skipLaunch = builder.skipLaunch;
        }

        private boolean isActivate() {
            return activate;
        }

        private boolean isForceUpdate() {
            return forceUpdate;
        }

        /**
         * A test server flag maps to TEST_BED; otherwise PRODUCTION.
         */
        private Server getServer() {
            return testServer ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isSkipLaunch() {
            return skipLaunch;
        }

        public static final class Builder {
            private boolean activate;
            private boolean forceUpdate;
            private boolean testServer;
            private boolean skipLaunch;

            public Builder setActivate(final boolean activate) {
                this.activate = activate;
                return this;
            }

            public Builder setForceUpdate(final boolean forceUpdate) {
                this.forceUpdate = forceUpdate;
                return this;
            }

            public Builder setTestServer(final boolean testServer) {
                this.testServer = testServer;
                return this;
            }

            public Builder setSkipLaunch(final boolean skipLaunch) {
                this.skipLaunch = skipLaunch;
                return this;
            }

            public BrandConfig build() {
                return new BrandConfig(this);
            }
        }
    }
}
