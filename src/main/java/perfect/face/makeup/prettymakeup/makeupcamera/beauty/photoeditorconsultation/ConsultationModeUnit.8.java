package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.text.TextUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import io.reactivex.e_2;
import io.reactivex.u;
import io.reactivex.y;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionEnd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionStart;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchDefaults;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.DownloadProgressDialog;

public class ConsultationModeUnit {
    private static volatile int state = 1;
    private static boolean downloadRunning;
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER,
    }

    public static final class ClflurryTimer {
        public static void start() {
            if (SessionStart.getStartTime() == 0L) {
                SessionStart.setStartTime(System.currentTimeMillis());
                SessionStart.setEndTime(System.nanoTime());
                new SessionStart().report();
            }
        }

        public static void stop() {
            if (SessionStart.getStartTime() > 0L) {
                new SessionEnd().report();
                SessionStart.setStartTime(0L);
                SessionStart.setEndTime(0L);
            }
        }
    }

    public static class NoFaceIdleHelper {
        private final int timeoutSeconds = getBrandSetting().getToleranceTime();
        private boolean running;
        private final Runnable timeoutTask = this::onTimeout;

        private NoFaceIdleHelper() {}

        private void onTimeout() {
            ClflurryTimer.stop();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return SingletonHolder.instance;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean canStart() {
            return timeoutSeconds != 0 && !isRunning();
        }

        public void start() {
            new ToastUtils.ToastBuilder().text("NoFaceIdleHelper.start()").duration().build().show();
            stop();
            running = true;
            Globals.postDelayed(timeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(timeoutTask);
        }

        private static final class SingletonHolder {
            private static final NoFaceIdleHelper instance = new NoFaceIdleHelper();
        }
    }

    private static final class LookItem {
        private final String guid;
        private final String itemType;

        private LookItem(final JSONObject json) {
            this.guid = json.optString("guid");
            this.itemType = json.optString("itemType");
        }

        private boolean isCollage() {
            return TextUtils.equals("Collages", this.itemType);
        }
    }

    @JsonKeep
    public static final class ExtraInfo {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ExtraInfo() {}
    }

    @JsonKeep
    public static final class TypeGuidList {
        private final String type;
        private final List<String> guidList;

        public TypeGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return this.type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(this.guidList);
        }
    }

    public static class LookBannerInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookBannerInfo(final JSONObject json) {
            this.guid = json.optString("guid");
            this.lookButtonType = json.optString("lookButtonType");
            this.lookButtonLink = json.optString("lookButtonLink");
            this.promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            this.promotionButtonLink = json.optString("promotionButtonLink");
        }

        public String getGuid() {
            return this.guid;
        }

        public String getLookButtonType() {
            return this.lookButtonType;
        }

        public String getLookButtonLink() {
            return this.lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return this.promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return this.promotionButtonLink;
        }
    }

    private static final class DownloadCoordinator {
        private final Activity activity;
        private final boolean checkUpdate;
        private final DownloadProgressDialog progressDialog;

        private final LookDownloadUnit lookDownloadUnit = new LookDownloadUnit();
        private final SkuDownloader skuDownloader = new SkuDownloader();

        private final SimpleListener listener =
                new SimpleListener() {
                    private int completed;

                    @Override
                    public void onEnter() {
                        ++this.completed;
                        runOnUi(this::reportProgress);
                    }

                    private void reportProgress() {
                        progressDialog.updateProgress(this.completed);
                    }

                    @Override
                    public void onExit() {}
                };

        private DownloadCoordinator(
                final Activity activity,
                final DownloadProgressDialog progressDialog,
                final boolean checkUpdate) {
            this.activity = Objects.requireNonNull(activity);
            this.progressDialog = Objects.requireNonNull(progressDialog);
            this.checkUpdate = checkUpdate;
        }

        private io.reactivex.a_2 downloadAll() {
            return io.reactivex.n
                    .b((Callable<Boolean>) DownloadCoordinator::checkConsultationEnabled)
                    .b(
                            new io.reactivex.b.g<Boolean, e_2>() {
                        @Override
                        public e_2 apply(Boolean enabled) {
                            if (!enabled.booleanValue()) {
                                log(
                                        "Test_Log",
                                        "consultation didn't enable abort downloadSkuAndCustomerLogos");
                                return io.reactivex.a_2.b();
                            } else {
                                log(
                                        "Test_Log",
                                        "need check update before download " + checkUpdate);
                                String brandId = getBrandId();
                                String storeId = getStoreId();
                                if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(storeId)) {
                                    SkuManager2.getInstance().isNoSku(SkuCache.getBrandStoreSetting(brandId, storeId));
                                }
                                return (e_2)
                                        (checkUpdate
                                                ? this.checkAndDownload()
                                                : this.downloadOrSkip(false));
                            }
                        }

                        private e_2 checkAndDownload() {
                            return checkBrandSetting().d((logoUpdated) -> this.afterCheck(logoUpdated));
                        }

                        private e_2 afterCheck(Boolean logoUpdated) throws Exception {
                            log(
                                    "Test_Log",
                                    "finish check setting, sku and collage for update, start download sku and others");
                            return this.downloadOrSkip(logoUpdated.booleanValue());
                        }

                        private e_2 downloadOrSkip(boolean logoUpdated) {
                            boolean complete = QuickLaunchDefaults.isDownloadDone();
                            if (logoUpdated || !complete) {
                                QuickLaunchDefaults.markDownloadStarted();
                                log("Test_Log", "start get download counts");
                                return countDownloads();
                            } else {
                                log("Test_Log", "no need to download, begin init sku local cache");
                                return SkuDownloader.initLocalCache();
                            }
                        }
                    },
                            true)
                    .b(() -> onDownloadComplete())
                    .e(() -> resetDownloadRunning())
                    .b(io.reactivex.f.a_2.b());
        }

        private static Boolean checkConsultationEnabled() throws Exception {
            log("Test_Log", "downloadSkuAndCustomerLogos check consultation enabled");
            return QuickLaunchDefaults.isConsultationEnabled();
        }

        private static void onDownloadComplete() throws Exception {
            log("Test_Log", "download complete, set finish");
            QuickLaunchDefaults.markDownloadComplete();
            if (!QuickLaunchDefaults.isFinished()) {
                QuickLaunchDefaults.setFinished();
            }
        }

        private static void resetDownloadRunning() throws Exception {
            downloadRunning = false;
        }

        private e_2 countDownloads() {
            return u.a(countTasks(), mapCounts())
                    .a(io.reactivex.a.b.a_2.a())
                    .e((holder) -> this.applyTotals(holder))
                    .a(io.reactivex.f.a_2.b())
                    .d((holder) -> this.startDownloads(holder));
        }

        private ItemListHolder applyTotals(ItemListHolder holder) throws Exception {
            log("Test_Log", "set total counts to progress dialog");
            this.progressDialog.setMaxProgress(holder.count);
            return holder;
        }

        private e_2 startDownloads(ItemListHolder holder) throws Exception {
            return io.reactivex.a_2.a((Callable<e_2>) () -> this.runDownloads(holder));
        }

        private e_2 runDownloads(ItemListHolder holder) throws Exception {
            return io.reactivex.a_2.a(holder.items).b(() -> this.completeDownload());
        }

        private void completeDownload() throws Exception {
            log("Test_Log", "complete download completable");
            this.listener.onExit();
        }

        private u<Boolean> checkBrandSetting() {
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                log("Test_Log", "no network, skip brand setting checking");
                return u.b(false);
            } else {
                return prepareBrandCheck()
                        .b(checkBrandChanged())
                        .f((ex) -> falseOnError(ex))
                        .a((io.reactivex.b.g<Boolean, y<? extends Boolean>>)
                                (brandUpdated) -> this.afterBrandCheck(brandUpdated));
            }
        }

        private static Boolean falseOnError(Throwable ex) throws Exception {
            return false;
        }

        private y afterBrandCheck(Boolean brandUpdated) throws Exception {
            log("Test_Log", "finish check brand setting for update");
            if (brandUpdated.booleanValue()) {
                QuickLaunchDefaults.markDownloadStarted();
                return u.b(true);
            } else {
                log(
                        "Test_Log",
                        "setting didn't change, start check collage and sku");
                return u.a(
                                CollageUnit.checkUpdate(),
                                this.skuDownloader.checkSkuUpdate(),
                                checkLogoUpdate(),
                                (collageUpdated, skuUpdated, logoUnchanged) ->
                                        shouldUpdate(collageUpdated, skuUpdated, logoUnchanged))
                        .a((io.reactivex.b.g) ((io.reactivex.b.g<Boolean, y>)
                                (logoUpdated) -> afterSkuCheck(logoUpdated)));
            }
        }

        private static Boolean shouldUpdate(
                Boolean collageUpdated, Boolean skuUpdated, Boolean logoUnchanged) throws Exception {
            log("Test_Log", "finish check sku and collage update status");
            return collageUpdated || skuUpdated || !logoUnchanged;
        }

        private static y afterSkuCheck(Boolean logoUpdated) throws Exception {
            log("Test_Log", "finish check setting, sku and collage for update");
            if (logoUpdated.booleanValue()) {
                log(
                        "Test_Log",
                        "need update sku ot collages, delete old files");
                return deleteOldFiles().b(u.b(true));
            } else {
                return u.b(logoUpdated);
            }
        }

        private io.reactivex.b.g<Object[], ItemListHolder> mapCounts() {
            return (os) -> this.combineCounts(os);
        }

        // Sums the counts and keeps only the download tasks that have something to fetch.
        private ItemListHolder combineCounts(Object[] os) throws Exception {
            List<e_2> tasks = downloadTasks();
            List<e_2> pending = new ArrayList<>();
            int total = 0;
            int index = 0;
            for (Object o : os) {
                Integer count = (Integer) o;
                total += count.intValue();
                if (count.intValue() > 0) {
                    pending.add(tasks.get(index));
                }
                index++;
            }
            log("Test_Log", "finish get download counts, total " + total);
            return new ItemListHolder(total, pending);
        }

        private List<u<Integer>> countTasks() {
            return ImmutableList.of(
                    this.skuDownloader.countSkuDownloads(),
                    CustomerLogoUnit.getCustomerLogoCount(),
                    SeriesLogoUnit.countDownloads(),
                    WebPageDownloader.countWebPageDownloads(),
                    CollageUnit.countDownloads(),
                    ConsultationLookHowToUnit.countDownloads(),
                    LauncherBannerUnit.countBanners(),
                    CategoryUnit.countDownloads(),
                    PromotionPageHelper.countPromotionPageDownloads(),
                    ShopImageUnit.countDownloads(),
                    this.lookDownloadUnit.countLookDownloads());
        }

        private List<e_2> downloadTasks() {
            return ImmutableList.of(
                    this.skuDownloader.downloadSku(this.activity, this.listener),
                    CustomerLogoUnit.downloadCustomerLogos(this.listener),
                    SeriesLogoUnit.downloadLogos(this.listener),
                    WebPageDownloader.downloadWebPages(this.listener),
                    CollageUnit.downloadCollages(this.listener),
                    ConsultationLookHowToUnit.downloadLookHowTo(this.listener),
                    LauncherBannerUnit.downloadBanners(this.listener),
                    CategoryUnit.downloadCategories(this.listener),
                    PromotionPageHelper.downloadPromotionPageIfNeeded(this.listener),
                    ShopImageUnit.downloadImages(this.listener),
                    this.lookDownloadUnit.downloadLooks(this.activity, this.listener));
        }

        private void runOnUi(final Runnable runnable) {
            if (PermissionChecker.check(this.activity).pass()) {
                this.activity.runOnUiThread(runnable);
            }
        }
    }

    private static final class ItemListHolder {
        private final int count;
        private final List<e_2> items;

        private ItemListHolder(final int count, final List<e_2> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    public static final class ConsultationConfig {
        private final boolean activate;
        private final boolean forceUpdate;
        private final boolean testServer;
        private final boolean skipLaunch;

        private ConsultationConfig(final Builder builder) {
            this.activate = builder.activate;
            this.forceUpdate = builder.forceUpdate;
            this.testServer = builder.testServer;
            this.skipLaunch = builder.skipLaunch;
        }

        private boolean isActivate() {
            return this.activate;
        }

        private boolean isForceUpdate() {
            return this.forceUpdate;
        }

        private Server getServer() {
            return this.testServer ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isSkipLaunch() {
            return this.skipLaunch;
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

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    public interface SimpleListener {
        SimpleListener NONE = new SimpleListener() {
            @Override
            public void onEnter() {}

            @Override
            public void onExit() {}
        };

        void onEnter();

        void onExit();
    }

    private static final class TimestampedKey {
        private final String key;
        private final long timestamp;

        private TimestampedKey(final String key, final long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(final String message) {
            super(message);
        }

        private BrandActivationFailedException(final Throwable cause) {
            super(getActivationFailedMessage(), cause);
        }
    }

    public enum Server {
        PRODUCTION("production") {
            @Override
            public ListenableFuture<String> activate(final boolean onOff) {
                ConsultationModeUnit.setTestServerMode(this.isTestServer());
                return super.activate(true);
            }

            @Override
            public boolean isTestServer() {
                return false;
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        },
        TEST_BED("testbed") {
            @Override
            public ListenableFuture<String> activate(final boolean onOff) {
                ConsultationModeUnit.setTestServerMode(this.isTestServer());
                return super.activate(onOff);
            }

            @Override
            public boolean isTestServer() {
                return true;
            }

            @Override
            public boolean isDebugEnabled() {
                return true;
            }
        },
        NONE("") {
            @Override
            public ListenableFuture<String> activate(final boolean onOff) {
                ConsultationModeUnit.setTestServerMode(this.isTestServer());
                return super.activate(onOff);
            }
        };

        final String name;

        private Server(final String name) {
            this.name = name;
        }

        public static Server fromName(final String name) {
            for (Server server : values()) {
                if (server.name.equals(name)) {
                    return server;
                }
            }

            return NONE;
        }

        public ListenableFuture<String> activate(final boolean onOff) {
            log("Test_Log", "set up server to " + this.name + " activate is " + onOff);
            applyActivation(onOff);
            return YMKNetworkAPI.initServer();
        }

        public boolean isTestServer() {
            return YMKNetworkAPI.isTestServer();
        }

        public boolean isDebugEnabled() {
            return YMKNetworkAPI.isTestServer();
        }
    }
}
