/*
 * Loads launcher banners from a cached or freshly requested server response, downloads their
 * images into per-banner folders, and shows them in two linked, auto-rotating ViewPagers. The
 * static list `banners` holds the state everything shares. `fetchBanners` clears expired caches,
 * rebuilds `banners` from the cached response and starts one network query at a time on
 * `ioScheduler`. That query downloads every image and then stores the response in the current or
 * next cache slot. `createViewPagerController` later filters `banners` into a display list, swaps
 * in pending image updates and wires the pagers. `resetBanners` moves the next cache slot into the
 * current one once the current is expired or every banner has been shown.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.BcLiveClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.BcLiveListClickEvent;
import com.cyberlink.beautycircle.controller.fragment.live.LiveFragments;
import com.cyberlink.beautycircle.utility.LiveLauncher;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.AppContext;
import com.pf.common.android.DebugMode;
import com.pf.common.cache.BoundedCache;
import com.pf.common.callback.CallbackAdapter;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.builder.DownloadTaskBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StreamUtils;
import com.pf.makeupcam.utility.CameraUtils;
import com.perfectcorp.utility.StringUtils;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherBannerEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.TaskLimits;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.task.TaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.BitmapUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LowMemoryRestriction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ScreenUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VersionUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdInitParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdListener2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WeekStarActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.app.AppInfo;

import ui.IndicatorView;

public final class LauncherBannerRequest {
    /**
     * When set, the next `clearCacheIfNeeded` wipes all banner caches, files and lists whether or
     * not the slot has expired, and then resets this flag to false.
     */
    public static boolean needsReset;
    /**
     * Set by `buildBannerList` when the ad banner is in the display list. While true,
     * auto-rotation is cancelled and the pager does not resume after the last shown banner.
     */
    private static boolean hasAdBanner = false;
    /**
     * Holds the on flag of the first generic ad unit from the last `fetchGenericBanner` response.
     * While true, the pager start position ignores the shown-banner history.
     */
    private static boolean racingModeOn = false;
    /**
     * Used only to render a banner's end date in the debug overlay of `BannerFragment`.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'(UTC)'");
    /**
     * Shared by every cache decode; the static block sets its sample size.
     */
    static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts with only the default banner. `addBannersFromBundle` replaces its contents and
     * `clearCacheIfNeeded` empties it. `BannerFragment` looks banners up in this list by id, so it
     * must hold the same objects the pagers display.
     */
    private static final List<Banner> banners = new LinkedList<Banner>(Collections.singletonList(Banner.DEFAULT_BANNER));
    /**
     * Single-thread scheduler, so banner request flows started by `queryBanners` subscribe on one
     * named worker thread.
     */
    private static final Scheduler ioScheduler = Schedulers.from(Executors.newSingleThreadExecutor(ThreadFactories.newFactory("LauncherBannerRequest")));
    /**
     * Sentinel meaning no request flow is running; identity comparison against it is how
     * in-progress state is detected.
     */
    private static final Disposable NO_DISPOSABLE = Disposables.empty();
    /**
     * Anything other than `NO_DISPOSABLE` means a query flow is in flight. `queryBanners` then
     * skips starting another, and `clearCacheIfNeeded` disposes it. The flow's `doFinally`
     * restores the sentinel.
     */
    private static Disposable currentDisposable = NO_DISPOSABLE;

    /**
     * Cache keys for the two built-in drawables; any other key given to `bitmapCache` is treated
     * as an image file path.
     */
    private static final String KEY_DEFAULT_IMAGE = "DEFAULT_IMAGE";
    private static final String KEY_BANNER_BACKGROUD = "BANNER_BACKGROUD";

    /**
     * Bitmap cache created in the static block; entries are decoded on first `get` and dropped by
     * `clearBannerCaches`.
     */
    private static final BoundedCache<String> bitmapCache;
    /**
     * Parsed result list of the cached server response; only its first bundle is used to build
     * banners.
     */
    private static List<AdUnitBundle> bannerItems = new ArrayList<>();

    /**
     * When non-empty, this id replaces the configured item id in banner requests. Queries also
     * short-circuit when it is the only banner's id.
     */
    private static String testBannerId;

    static {
        // A sample size of 2 makes the decoder return half the width and height, e.g. a 1920x1080
        // image decodes to 960x540, a quarter of the pixels.
        decodeOptions.inSampleSize = 2;

        bitmapCache = new BoundedCache<String>(4096, "LauncherBannerRequest") {

            @Override
            protected Bitmap create(String key) {
                return createBitmap(key);
            }

            // Screens 1080 px wide or more keep the decoded bitmap. Narrower screens get an 80%
            // copy, e.g. 960x540 becomes 768x432, and the source is recycled so only the smaller
            // copy stays in memory.
            private Bitmap scaleImageSize(Bitmap bitmap) {
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - ScreenUtils.getWidthInPixel(): " + ScreenUtils.getWidthInPixel());
                if (ScreenUtils.getWidthInPixel() >= 1080) {
                    return bitmap;
                }
                final Bitmap ret = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmap.getWidth() * 0.8),
                        (int) (bitmap.getHeight() * 0.8), true);
                // `createScaledBitmap` can return the same instance when the size does not change;
                // recycling it then would hand back a recycled bitmap.
                if (ret != bitmap){
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - bitmap.recycle");
                    bitmap.recycle();
                }
                return ret;
            }

            // Selects the decode source by key: the default launcher image, the ad background
            // drawable, or a banner image file at the path given by the key.
            protected Bitmap createBitmap(String key){
                if (KEY_DEFAULT_IMAGE.equals(key)){
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_DEFAULT_IMAGE");
                    return scaleImageSize(BitmapFactory.decodeResource(Globals.getInstance().getResources(),
                            R.drawable.launcher_images, decodeOptions));
                }else if (KEY_BANNER_BACKGROUD.equals(key)){
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_BANNER_BACKGROUD");
                    return scaleImageSize(BitmapFactory.decodeResource(Globals.getInstance().getResources(),
                            R.drawable.bg_banner_ad, decodeOptions));
                }else {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize BitmapUtilsWrapper");
                    return scaleImageSize(BitmapUtils.decodeBitmap(Globals.getInstance(), key, decodeOptions));
                }
            }

        };
    }

    private static boolean hasTestBannerId() {
        return !TextUtils.isEmpty(testBannerId);
    }

    public static void setTestBannerId(String intent) {
        testBannerId = intent;
    }

    public static String getTestBannerId() {
        return testBannerId;
    }

    /**
     * Drops the cached fragment of the first live banner and evicts every bitmap, so the next
     * `get` decodes again from resources or disk.
     */
    public static void clearBannerCaches() {
        final Banner.LiveBanner liveBanner = findLiveBanner(banners);
        if (liveBanner != null) {
            liveBanner.clearLiveFragment();
        }
        Log.d("FABRIC_94547_TAG", "cleanLiveAndBuiltInBanner - BITMAP_CACHE.evictAll");
        bitmapCache.evictAll();
    }

    /**
     * Entry point for refreshing banners. A null `loadCallback` becomes `NO_OP`. `cb` is used only
     * in the test-banner path of `queryBanners`, and `cacheCallback` fires after downloads, from
     * `updateBannerCache`.
     */
    public static void fetchBanners(CallbackAdapter<File> cb, LoadCallback loadCallback, CacheCallback cacheCallback) {
        if (loadCallback == null) {
            loadCallback = LoadCallback.NO_OP;
        }

        // Outside consultation mode, the low-memory restriction disables banners entirely: the
        // error is reported and no cache, file or network work happens.
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && LowMemoryRestriction.isBannerDisabled()) {
            loadCallback.onError(new RuntimeException("Low memory restriction"));
            return;
        }

        // The clear must run first, so that an expired response is wiped before `queryBanners`
        // parses the slot. The generic-banner fetch runs independently of the query flow.
        clearCacheIfNeeded();
        queryBanners(cb, loadCallback, cacheCallback);
        fetchGenericBanner();
    }

    /**
     * Returns how many banners the server offers in its first bundle, building `banners` from the
     * cache on the way. It resolves to 0 when banners are disabled, the cached JSON fails to
     * parse, or there is no network.
     */
    public static Single<Integer> queryDownloadCount() {
        ConsultationModeUnit.log("Test_Log", "start create launcher banner download count single");
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && LowMemoryRestriction.isBannerDisabled()) {
            ConsultationModeUnit.log("Test_Log", "No banner, return single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.log("Test_Log", "start delete cache if necessary");
        clearCacheIfNeeded();
        ConsultationModeUnit.log("Test_Log", "finish delete cache if necessary");

        ConsultationModeUnit.log("Test_Log", "start get launcher banner item list");
        // Consultation mode reads its own cache slot and requests its own ad unit type; both
        // values follow the same mode check.
        CacheSlot cacheSlot = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? CacheSlot.CONSULTATION_LAUNCHER_BANNER : CacheSlot.LAUNCHER_BANNER;
        final BannerUtils.BannerAdUnitType type = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        String originalCacheString = cacheSlot.getValue();

        try {
            // Unlike `queryBanners`, this parses the cache only when `bannerItems` is empty, so an
            // already parsed list is reused.
            if (CollectionUtils.isEmpty(bannerItems) && !TextUtils.isEmpty(originalCacheString)) {
                bannerItems = gson.fromJson(originalCacheString, ItemListResponse2.class).getResult();
            }
        } catch (Throwable e) {
            ConsultationModeUnit.log("Test_Log", "failed get launcher banner item list, return single with value 0");
            return Single.just(0);
        }

        if (!CollectionUtils.isEmpty(bannerItems)) {
            ConsultationModeUnit.log("Test_Log", "banner item list not empty");
            final AdUnitBundle bundle = bannerItems.get(0);
            // In test mode, when the only banner is the test banner, the count is 1 without
            // touching the network.
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
                ConsultationModeUnit.log("Test_Log", "banner item list not empty, in test mode, return single with value 1");
                return Single.just(1);
            }
            ConsultationModeUnit.log("Test_Log", "start fetch banner data");
            // Rebuilds `banners` from the cached bundle with no callback, so no image download
            // starts here.
            addBannersFromBundle(bundle, null);
            ConsultationModeUnit.log("Test_Log", "finish fetch banner data");
        }

        if (YMKNetworkAPI.isNetworkAvailable()) {
            ConsultationModeUnit.log("Test_Log", "start query download count from banner id");
            return requestDownloadCount(type);
        } else {
            ConsultationModeUnit.log("Test_Log", "no network, return single with value 0");
            return Single.just(0);
        }

    }

    /**
     * Wipes everything when the slot for the current mode has expired and still holds a value, or
     * when `needsReset` is set (the `&&` binds before the `||`). An expired but empty slot does
     * not trigger it. Afterwards `banners` is empty, not even the default banner, and
     * `buildBannerList` falls back to the default.
     */
    private static void clearCacheIfNeeded() {
        CacheSlot cacheSlot = (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? CacheSlot.CONSULTATION_LAUNCHER_BANNER : CacheSlot.LAUNCHER_BANNER);
        if (cacheSlot.isExpired() && cacheSlot.getValue() != null || needsReset) {
            // Stops the in-flight request flow before its slots are cleared, and marks the query
            // as idle so the next `queryBanners` can start a fresh one.
            if (currentDisposable != NO_DISPOSABLE) {
                currentDisposable.dispose();
                currentDisposable = NO_DISPOSABLE;
            }

            needsReset = false;
            if (!CollectionUtils.isEmpty(bannerItems)) {
                bannerItems.clear();
            }

            // Clears both the current-mode slot and the next slot, plus the shown history, so
            // rotation restarts with the next response.
            cacheSlot.clear();
            CacheSlot.NEXT_LAUNCHER_BANNER.clear();
            PreferenceHelper.clearShownBannerIds();

            // Each banner's `cancelDownload` also deletes its own folder and temp folder before
            // the whole banner directory is removed.
            for (Banner banner : banners) {
                banner.cancelDownload();
            }
            try {
                File fileToDelete = new File(DownloadFolderHelper.getLauncherBannerFolder());
                FileUtils.deleteDirectory(fileToDelete);
            } catch (IOException e) {
                Log.e("LauncherBannerRequest", "deleteDirectory", e);
            }

            // The list is emptied last because the loop above iterates it.
            banners.clear();
        }
    }

    /**
     * Returns the ids of cached banners whose stored priority differs from the server entry's
     * last-modified value with the same id (compared case-insensitively). Example: cached "A" with
     * priority 100 and server "A" with lastModified 120 yields ["A"]. Banners missing from the
     * server and default banners are never returned, and an empty server list yields an empty
     * result.
     */
    private static List<String> findChangedBannerIds(Iterable<Banner> cache, Collection<AdUnitBundle.Banner> server) {
        List<String> changedIds = new ArrayList<>();

        if (!CollectionUtils.isEmpty(server)) {
            for (Banner banner : cache) {
                if (banner.isDefaultBanner()) {
                    continue;
                }
                boolean updated = false;
                for (AdUnitBundle.Banner serverBanner : server) {
                    if (banner.getBannerId().equalsIgnoreCase(serverBanner.getAdUnitItemID())) {
                        if (banner.getPriority() != serverBanner.getLastModified()) {
                            updated = true;
                            break;
                        }
                    }
                }
                if (updated) {
                    changedIds.add(banner.getBannerId());
                }
            }
        }

        return changedIds;
    }

    /**
     * `Single.fromFuture` blocks an io thread until the request future completes, then maps the
     * response to a banner count.
     */
    private static Single<Integer> requestDownloadCount(BannerUtils.BannerAdUnitType type) {
        ConsultationModeUnit.log("Test_Log", "send get banner task to network manager");
        return Single.fromFuture(requestBannerTask(type)).subscribeOn(Schedulers.io()).map(response -> extractBannerCount(response));
    }

    /**
     * A null response gives 0. Otherwise the count is the size of the first bundle's raw server
     * list, e.g. one bundle with 3 banners gives 3. End dates, types and device support are not
     * filtered here.
     */
    private static Integer extractBannerCount(ItemListResponse2 response) throws Exception {
        ConsultationModeUnit.log("Test_Log", "banner task returned");
        if (response == null) {
            ConsultationModeUnit.log("Test_Log", "banner task return null, return count 0");
            return 0;
        }
        List<AdUnitBundle> getBannersResult = response.getResult();
        int bannerCount = 0;
        if (!CollectionUtils.isEmpty(getBannersResult)) {
            bannerCount = getBannersResult.get(0).getBanners().size();
        }
        ConsultationModeUnit.log("Test_Log", "return count from banner task result");
        return bannerCount;
    }

    /**
     * Bridges the reactive request into a `SettableFuture` completed with the response or the
     * error. The preload response is sent only when both the type and the current mode are
     * consultation. The test banner id, when set, replaces the configured item id.
     */
    private static ListenableFuture<ItemListResponse2> requestBannerTask(BannerUtils.BannerAdUnitType type) {
        SettableFuture<ItemListResponse2> resultFuture = SettableFuture.create();
        String preLoadResponse = (BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER == type && QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) ? QuickLaunchPreferenceHelper.Consultation.getPreloadResponse() : "";
        RequestBuilderHelper.a
                (type, TextUtils.isEmpty(getTestBannerId()) ? TestConfigHelper.getInstance().getBannerAdUnitItemId() : getTestBannerId(), preLoadResponse)
                    .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                    .subscribe(resultFuture::set, resultFuture::setException);
        return resultFuture;
    }

    /**
     * Validates the response, then creates a fresh Banner for every server entry and starts
     * fetching its image. Changed ids are forced to download again into the temp folder. No
     * visibility filtering happens here, so every server banner's image is downloaded.
     */
    private static SingleSource<List<File>> downloadBannerImages(ItemListResponse2 getBannersResponse, CacheSlot bannerAdUnitCache, CacheSlot nextBannerAdUnitCache, LoadCallback loadCallback, CacheCallback cacheCallback) {
        if (getBannersResponse == null || CollectionUtils.isEmpty(getBannersResponse.getResult()) || getBannersResponse.getResult().get(0) == null){
            return Single.error(new RuntimeException("Invalid getBannersResponse"));
        }

        List<ListenableFuture<File>> downloadTasks = new ArrayList<>();
        List<Banner> newBanners = new ArrayList<>();
        final List<AdUnitBundle.Banner> bundleBanners = Collections.unmodifiableList( getBannersResponse.getResult().get(0).getBanners() );

        final List<String> changedBannerIds = findChangedBannerIds(banners, bundleBanners);
        for (AdUnitBundle.Banner bannerBundle : bundleBanners) {
            Banner banner = Banner.create(bannerBundle);
            boolean forceDownload = changedBannerIds.contains(banner.getBannerId());

            newBanners.add(banner);
            downloadTasks.add(banner.fetchImage(null, loadCallback, forceDownload));
        }

        // A bundle with no banners produces no download futures and is reported as an error, so
        // the cache is not updated.
        if (CollectionUtils.isEmpty(downloadTasks)) {
            return Single.error(new RuntimeException("No downloadTasks"));
        } else {
            // The subject completes at the first successfully downloaded file. Its completion
            // posts `updateBannerCache` to the app context, so the response is stored as soon as
            // one image exists, not after all of them.
            final PublishSubject<File> subject = PublishSubject.create();
            final Disposable subscription = subject
                    .subscribeOn(Schedulers.io())
                    .doOnComplete(() -> {
                        Log.d("LauncherBannerRequest", "[QueryFlow] doOnComplete");
                        AppContext.post(() -> updateBannerCache(bannerAdUnitCache, getBannersResponse, cacheCallback, nextBannerAdUnitCache));
                    })
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxUtils.ERROR_CONSUMER);

            // `flatMapSingle` waits on all download futures at once and emits files in completion
            // order. A cancelled future, returned when a banner is already downloading, makes
            // `Future.get` throw, so the whole Single errors. `takeWhile` ends the stream at the
            // first null or missing file.
            return Observable.fromIterable(downloadTasks)
                    .flatMapSingle(future -> {
                        return Single.fromFuture(future);
                    })
                    .takeWhile(file -> {
                        return file != null && file.exists();
                    })
                    .doOnNext(file -> {
                        if (!subject.hasComplete()) {
                            subject.onComplete();
                        }
                    })
                    .toList()
                    .doFinally(() -> {
                        if (!subject.hasComplete()) {
                            subscription.dispose();
                        }
                    });
        }
    }

    /**
     * Chooses which slot receives the response. An empty current slot takes it, refreshes
     * `bannerItems` and reports true. Otherwise an empty next slot takes it and reports false. If
     * both hold values and either has expired, the next slot is overwritten and the report says
     * whether the current one expired. A filled, unexpired current slot is only replaced later, by
     * `resetBanners`.
     */
    private static void updateBannerCache(CacheSlot bannerAdUnitCache, ItemListResponse2 getBannersResponse, CacheCallback cacheCallback, CacheSlot nextBannerAdUnitCache) {
        if (TextUtils.isEmpty(bannerAdUnitCache.getValue())) {
            Log.d("LauncherBannerRequest", "[QueryFlow] update bannerAdUnitCache due to bannerAdUnitCache is empty");
            bannerAdUnitCache.put(gson.toJson(getBannersResponse, ItemListResponse2.class));
            bannerAdUnitCache.updateTimestamp();
            bannerItems = getBannersResponse.getResult();
            cacheCallback.onCacheUpdated(true);

        } else if (TextUtils.isEmpty(nextBannerAdUnitCache.getValue())) {
            Log.d("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache due to nextBannerAdUnitCache is empty.");
            nextBannerAdUnitCache.put(gson.toJson(getBannersResponse, ItemListResponse2.class));
            nextBannerAdUnitCache.updateTimestamp();
            cacheCallback.onCacheUpdated(false);

        } else if (bannerAdUnitCache.isExpired() || nextBannerAdUnitCache.isExpired()) {
            Log.d("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache, current needQuery:" + bannerAdUnitCache.isExpired() + ", next needQuery:" + nextBannerAdUnitCache.isExpired());
            nextBannerAdUnitCache.put(gson.toJson(getBannersResponse, ItemListResponse2.class));
            nextBannerAdUnitCache.updateTimestamp();
            cacheCallback.onCacheUpdated(bannerAdUnitCache.isExpired());

        } else {
            Log.d("LauncherBannerRequest", "[QueryFlow] No need update cache");
        }

    }

    /**
     * Adapter used by `flatMap` in `queryBanners` to turn the server response into the image
     * download Single.
     */
    private static SingleSource<List<File>> downloadAfterRequest(CacheSlot bannerAdUnitCache, CacheSlot nextBannerAdUnitCache, LoadCallback loadCallback, CacheCallback cacheCallback, ItemListResponse2 getBannersResponse) throws Exception {
        Log.d("LauncherBannerRequest", "[QueryFlow] requestBannerItemAsync complete");
        return downloadBannerImages(getBannersResponse, bannerAdUnitCache, nextBannerAdUnitCache, loadCallback, cacheCallback);
    }

    /**
     * Fetches the generic launcher banner ad unit settings; the first unit's on flag becomes
     * `racingModeOn`, and the result is handled on the main thread. When racing mode turns on
     * while the stored flag was off, every current banner is recorded as shown and the next slot
     * is cleared. Errors are only logged.
     */
    private static void fetchGenericBanner() {
        final NetworkApi.FetchBatchTask fetchBatchTask = new NetworkApi.FetchBatchTask(BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER.getAdUnitIds());
        fetchBatchTask.fetch()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response != null && !CollectionUtils.isEmpty(response.getAdUnits()) ) {
                        racingModeOn = response.getAdUnits().get(0).isOn();
                        if (racingModeOn && !PreferenceHelper.isRacingModeOn()) {
                            List<String> ids = new ArrayList<>();
                            for (Banner banner : banners) {
                                ids.add(banner.bannerId);
                            }
                            PreferenceHelper.addShownBannerIds(Objects.requireNonNull(ids.toArray(new String[0])));
                            CacheSlot.NEXT_LAUNCHER_BANNER.clear();
                        }
                        PreferenceHelper.setRacingModeOn(racingModeOn);
                    }
                }, e -> {
                    Log.e("LauncherBannerRequest","getRacingMode " +e);
                });
    }

    /**
     * Rebuilds `banners` from the current slot, then starts a network query when none is running
     * and the network is up. A query is needed when the current slot is empty, the next slot is
     * empty, or the current slot has expired. Unlike `queryDownloadCount`, a non-empty cache
     * string is always parsed again.
     */
    private static void queryBanners(CallbackAdapter<File> cb, final LoadCallback loadCallback, final CacheCallback cacheCallback) {
        final CacheSlot bannerAdUnitCache = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? CacheSlot.CONSULTATION_LAUNCHER_BANNER : CacheSlot.LAUNCHER_BANNER;
        final CacheSlot nextBannerAdUnitCache = CacheSlot.NEXT_LAUNCHER_BANNER;
        final BannerUtils.BannerAdUnitType type = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        String originalCacheString = bannerAdUnitCache.getValue();

        try {
            if (!TextUtils.isEmpty(originalCacheString)) {
                bannerItems = gson.fromJson(originalCacheString, ItemListResponse2.class).getResult();
            }
        } catch (Throwable e) {
            Log.e("LauncherBannerRequest", "[Banner] parse json error", e);
            loadCallback.onError(e);
            return;
        }

        if (!CollectionUtils.isEmpty(bannerItems)) {
            final AdUnitBundle bundle = bannerItems.get(0);
            // Test mode with the test banner as the only entry just downloads that banner's image
            // through `cb` and skips the server query.
            if (hasTestBannerId() && banners.size() == 1 && testBannerId.equals(banners.get(0).getBannerId())) {
                banners.get(0).downloadImage(cb, loadCallback);
                return;
            }
            addBannersFromBundle(bundle, cb);
        }

        // Only one query flow may run at a time; a second call while one is in flight only logs.
        if (currentDisposable == NO_DISPOSABLE) {

            if (!YMKNetworkAPI.isNetworkAvailable()) {
                loadCallback.onError(new RuntimeException("No network"));
                Log.d("LauncherBannerRequest", "[QueryFlow] no network, skip sendImpl");
                return;
            }

            // Expiry is read before the empty checks below, so an expired slot triggers a query
            // even when both slots hold values.
            final boolean needsQuery = bannerAdUnitCache.isExpired();

            if (TextUtils.isEmpty(bannerAdUnitCache.getValue()) || TextUtils.isEmpty(nextBannerAdUnitCache.getValue()) || needsQuery) {
                    Log.d("LauncherBannerRequest", "[QueryFlow] begin");
                    // The request future is awaited on the single `ioScheduler` thread, then
                    // flat-mapped into the image downloads. Results switch to the main thread,
                    // where `doFinally` marks the query idle again before success or error reaches
                    // `loadCallback`.
                    currentDisposable = Single.fromFuture(requestBannerTask(type)).subscribeOn(ioScheduler)
                            .flatMap(getBannersResponse -> downloadAfterRequest(bannerAdUnitCache, nextBannerAdUnitCache, loadCallback, cacheCallback, getBannersResponse))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(() -> {
                                Log.d("LauncherBannerRequest", "[QueryFlow] end");
                                currentDisposable = NO_DISPOSABLE;
                            })
                            .subscribe(pairs -> {
                                Log.d("LauncherBannerRequest", "[QueryFlow] onSuccess");
                                loadCallback.onSuccess();
                            }, e -> {
                                Log.d("LauncherBannerRequest", "[QueryFlow] onError:" + e);
                                loadCallback.onError(e);
                            });
                }

        } else {
            Log.d("LauncherBannerRequest", "[QueryFlow] in-progress, skip sendImpl");
        }
    }

    /**
     * Replaces `banners` with the entries of one bundle that have not ended and pass the
     * visibility checks. End dates are compared as epoch milliseconds. An unknown type string
     * makes `valueOf` throw and is logged and skipped. `AD_BANNER` and `MODEL` entries match no
     * case and are silently dropped.
     */
    private static void addBannersFromBundle(final AdUnitBundle bundle, final CallbackAdapter<File> callback) {
        banners.clear();
        for (final AdUnitBundle.Banner bannerBundle : bundle.getBanners()) {
            if (bannerBundle.getEndDate() < System.currentTimeMillis()) {
                Log.d("LauncherBannerRequest", "banner:" + bannerBundle.getAdUnitItemID() + " is overdue, no need to show it");
            } else {
                try {
                    final Type type = Type.valueOf(bannerBundle.getType());
                    switch (type){
                        // Feature, consultation and event banners also have their action URL
                        // checked; week-star and live banners skip that check.
                        case FEATURE_BANNER:
                        case CONSULTATION_BANNER:
                        case EVENT_BANNER:
                            addBannerIfVisible(true, bannerBundle);
                            break;

                        case WEEK_STAR_BANNER:
                        case LIVE_BANNER:
                            addBannerIfVisible(false, bannerBundle);
                            break;

                    }
                } catch (IllegalArgumentException e) {
                    Log.e("LauncherBannerRequest", "server return a type that is not define in our enum ");
                }
            }
        }
        // With nothing left to show, the shown history is cleared so the next set of banners
        // starts fresh.
        if (CollectionUtils.isEmpty(banners)){
            PreferenceHelper.clearShownBannerIds();
        }

    }

    /**
     * Adds the banner only when the device can serve it and the app version is within its range.
     * Tags are a semicolon list, e.g. "Camera;Video" requires both capabilities. With
     * `canPathCheck`, a camera or video action URL adds the matching requirement, and an
     * unparseable URL drops the banner.
     */
    private static void addBannerIfVisible(boolean canPathCheck, AdUnitBundle.Banner banner) {
        boolean needCameraSupport = false, needVideoSupport = false;

        if (!TextUtils.isEmpty(banner.getTag())) {
            for (String tag : banner.getTag().split(";")) {
                if ("Camera".equalsIgnoreCase(tag)) {
                    needCameraSupport = true;
                } else if ("Video".equalsIgnoreCase(tag)) {
                    needVideoSupport = true;
                }
            }
        }

        if (canPathCheck) {
            switch (ActionUrlHelper.parseActionType(banner.getActionURL())) {
                case CAMERA:
                    needCameraSupport = true;
                    break;
                case VIDEO:
                    needVideoSupport = true;
                    break;
                case PARSE_FAILED:
                    return;
            }
        }

        if (needCameraSupport && !CameraUtils.isCameraSupported()) {
            return;
        }

        if (needVideoSupport && !DeviceCapability2.isVideoSupported()) {
            return;
        }

        // The range check is inclusive, and an unknown version on either side disables that bound.
        // Example: app 5.2 with max 5.1 compares greater than 0 and is dropped, while app 5.0 with
        // min 5.0 compares 0 and is kept.
        VersionUtils.Version thisVersion = VersionUtils.parseVersion(AppInfo.getVersionName());
        VersionUtils.Version maxVersion = VersionUtils.parseVersion(banner.getMaxAppVersion());
        VersionUtils.Version minVersion = VersionUtils.parseVersion(banner.getMinAppVersion());

        if (thisVersion != VersionUtils.Version.UNKNOWN && maxVersion != VersionUtils.Version.UNKNOWN && VersionUtils.VERSION_COMPARATOR.compare(thisVersion, maxVersion) > 0) {
            return;
        }
        if (thisVersion != VersionUtils.Version.UNKNOWN && minVersion != VersionUtils.Version.UNKNOWN && VersionUtils.VERSION_COMPARATOR.compare(thisVersion, minVersion) < 0) {
            return;
        }

        banners.add(Banner.create(banner));
    }

    /**
     * Constant names are matched against server type strings with `valueOf`; `AD_BANNER` and
     * `MODEL` are used only by the built-in banners.
     */
    public enum Type {
        WEEK_STAR_BANNER,
        CONSULTATION_BANNER,
        EVENT_BANNER,
        FEATURE_BANNER,
        LIVE_BANNER,
        AD_BANNER,
        MODEL
    }

    /**
     * A displayable banner. Server entries carry their image URL, click URL, last-modified
     * priority, rotation period and end date. Per-instance mutable state tracks one download at a
     * time. Image files live in a folder derived from the banner id, with a sibling temp folder
     * for pending updates.
     */
    public static class Banner
    {
        ///////////////////////////////////////////////////////////////////////////
        // Builtin Banners
        ///////////////////////////////////////////////////////////////////////////
        //////////////
        static final Banner DEFAULT_BANNER = new Banner("", "", Type.MODEL, "feature_model_1")
        {
            @Override
            boolean isAvailable()
            {
                return true;
            }

            @Override
            public long getRotatePeriod()
            {
                return 0;
            }

            @Override
            boolean bindView(final Activity activity, final ImageView imageView, final View v)
            {
                showDefaultImage(imageView);
                return true;
            }

            @Override
            void cancelDownload()
            {

            }

            @Override
            void downloadImage(CallbackAdapter<File> cb, LoadCallback loadCallback)
            {

            }

        };

        //////////////
        public static final Banner AD_BANNER = new Banner(Type.AD_BANNER, "ad")
        {
            private Activity activity;
            private ImageView imageView;
            private ViewGroup adContainer;
            private AdListener2 adListener;
            private boolean adRequested;
            private boolean viewAttached;

            // Needs the fragment's root view to find the native ad container, which is why
            // `BannerFragment` passes its view here instead of null.
            @Override
            boolean bindView(Activity activity, ImageView imageView, View v)
            {
                this.activity = activity;
                this.imageView = imageView;
                adContainer = (ViewGroup) v.findViewById(R.id.background_native_ad_container);
                attachNativeAd(adContainer);
                return true;
            }

            @Override
            void setAdCallback(AdListener2 cb)
            {
                adListener = cb;
            }

            // When a loaded ad view exists, it is attached into the container with the stored
            // listener. A further ad is requested only once per process, because `adRequested` is
            // never reset. Without a loaded ad the default image is shown instead.
            private void attachNativeAd(ViewGroup adView)
            {
                viewAttached = true;
                final AdController adController = AdController.getInstance(activity);
                if (adController != null && adController.getAdView() != null && adController.getAdView().isLoaded())
                {
                    adController.attachAd(adView, R.id.native_ad_image);
                    adController.setAdListener(adListener);
                    if (!adRequested)
                    {
                        adRequested = true;
                        AdInitParams.AdRequest2 requestExtra = new AdInitParams.AdRequest2()
                        {

                        };
                        adController.requestAd(requestExtra, AdInitParams.getRewardParams(), activity);
                    }
                }
                else
                {
                    showDefaultImage(imageView);
                }
            }

            @Override
            void reportShown()
            {
                // The ad config's `adType` chooses whether the title or the call-to-action text is
                // reported with the show event.
                final AdInitParams.AdSettings settings = AdController.getConfig("ymk_android_launcher_banner_ad2");
                final String actionText = settings.adType == 26 ? settings.title : settings.callToAction;
                new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)
                        .setAdText(actionText).setBannerId(bannerId).setBanner(this).send();
            }

            @Override
            boolean isAvailable()
            {
                return true;
            }
        };
        ///////////////////////////////////////////////////////////////////////////
        // Server Banners And Live Banners
        ///////////////////////////////////////////////////////////////////////////
        private NetworkTask downloadTask;
        private SettableFuture<File> imageFuture;
        private boolean downloading;
        final String bannerId;
        final String folderPath;
        private final Type type;
        /**
         * Holds the server's last-modified value, which `findChangedBannerIds` compares to detect
         * a changed image.
         */
        private final long priority;
        private final boolean isDefault;
        private final String linkUrl;
        private final String clickUrl;
        private final long rotatePeriod;
        private final long endDate;
        /**
         * 1-based position and list size, set by `BannerListBuilder.getBanners` for event
         * reporting.
         */
        private int position;
        private int total;

        /**
         * Builds a server banner; the folder path comes from the id through a placeholder task, so
         * two banners with the same id share one folder.
         */
        private Banner(final AdUnitBundle.Banner banner)
        {
            bannerId = banner.getAdUnitItemID();
            linkUrl = banner.getAdImageURL();
            clickUrl = banner.getActionURL();
            folderPath = DownloadFolderHelper.getDownloadPath(LauncherBannerRequest.createPlaceholderBanner(bannerId));
            type = Type.valueOf(banner.getType());
            priority = banner.getLastModified();
            isDefault = false;
            rotatePeriod = banner.getRotationMS();
            endDate = banner.getEndDate();
        }

        /**
         * Built-in banner with fixed URLs and id. It is marked default, has zero priority and end
         * date, and never rotates.
         */
        private Banner(String linkUrl, String clickUrl, LauncherBannerRequest.Type type, String id)
        {
            bannerId = id;
            this.linkUrl = linkUrl;
            this.clickUrl = clickUrl;
            folderPath = DownloadFolderHelper.getDownloadPath(LauncherBannerRequest.createPlaceholderBanner(bannerId));
            this.type = type;
            priority = 0;
            isDefault = true;
            rotatePeriod = 0;
            endDate = 0;
        }

        /**
         * Built-in banner without URLs that is not marked default; used for the ad slot.
         */
        private Banner(LauncherBannerRequest.Type type, String id)
        {
            bannerId = id;
            linkUrl = "";
            clickUrl = "";
            folderPath = DownloadFolderHelper.getDownloadPath(LauncherBannerRequest.createPlaceholderBanner(bannerId));
            this.type = type;
            priority = 0;
            isDefault = false;
            rotatePeriod = 0;
            endDate = 0;
        }

        /**
         * Chooses the subclass from the server type: live and week-star entries get their own
         * click and fragment behavior, all others the base class.
         */
        public static Banner create(final AdUnitBundle.Banner banner)
        {
            final Type type = Type.valueOf(banner.getType());
            switch (type)
            {
                case LIVE_BANNER:
                    return new LiveBanner(banner);
                case WEEK_STAR_BANNER:
                    return new WeekStarBanner(banner);
                default:
                    return new Banner(banner);
            }
        }

        public long getEndDate()
        {
            return endDate;
        }

        String getFolderPath()
        {
            return folderPath;
        }

        public Type getType()
        {
            return type;
        }

        public String getBannerId()
        {
            return bannerId;
        }

        public long getPriority()
        {
            return priority;
        }

        boolean isDefaultBanner()
        {
            return isDefault;
        }

        /**
         * A banner is shown only once its image for the current screen aspect exists on disk;
         * `buildBannerList` filters on this.
         */
        boolean isAvailable()
        {
            return isImageReady();
        }

        public long getRotatePeriod()
        {
            return rotatePeriod;
        }

        /**
         * Returns whether the downloaded image was bound. Any failure while decoding or binding
         * falls back to the default image but still returns true. `v` is not read here, so callers
         * may pass null.
         */
        boolean bindView(final Activity activity, final ImageView imageView, final View v)
        {
            if (isImageReady())
            {
                imageView.setOnClickListener(createClickListener(activity));
                try
                {
                    Bitmap bitmap = bitmapCache.get(StringUtils.joinPath(getFolderPath(), getBannerImageName()));
                    // A recycled bitmap is only logged; it is still set on the view.
                    if (bitmap.isRecycled()){
                        Log.d("FABRIC_94547_TAG", "setupImage - bitmap isRecycled");
                    }
                    imageView.setImageBitmap(bitmap);
                } catch (Throwable exception) {
                    showDefaultImage(imageView);
                }
                return true;
            }
            else
            {
                showDefaultImage(imageView);
                return false;
            }
        }

        /**
         * Clears the click listener so taps on the default image do nothing. If the default bitmap
         * cannot be produced, the view is left empty.
         */
        static void showDefaultImage(ImageView imageView)
        {
            imageView.setOnClickListener(null);
            try {
                Bitmap bitmap = bitmapCache.get(KEY_DEFAULT_IMAGE);
                if (bitmap.isRecycled()){
                    Log.d("FABRIC_94547_TAG", "setDefaultImage - bitmap isRecycled");
                }
                imageView.setImageBitmap(bitmap);
            } catch (Throwable exception) {
                imageView.setImageDrawable(null);
            }
        }

        /**
         * Same fallback pattern as `showDefaultImage`, but with the ad background drawable.
         */
        static void showAdBackground(ImageView view)
        {
            view.setOnClickListener(null);
            try {
                Bitmap bitmap = bitmapCache.get(KEY_BANNER_BACKGROUD);
                if (bitmap.isRecycled()){
                    Log.d("FABRIC_94547_TAG", "setTopBannerAdBackgroundImage - bitmap isRecycled");
                }
                view.setImageBitmap(bitmap);

            } catch (Throwable exception) {
                view.setImageDrawable(null);
            }

        }

        /**
         * The status is attached only when it is not `NOT_LIVE`, which in the shown code happens
         * only for live banners.
         */
        void reportShown()
        {
            final YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)
                    .setBannerId(bannerId);

            final YMKLauncherBannerEvent.BannerStatus status = getStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(status);
            }

            builder.setBanner(this).send();
        }

        YMKLauncherBannerEvent.BannerStatus getStatus()
        {
            return YMKLauncherBannerEvent.BannerStatus.NOT_LIVE;
        }

        /**
         * The file name depends on the current screen aspect, so an image downloaded for one
         * aspect does not count as ready for the other.
         */
        private boolean isImageReady()
        {
            return new File(getFolderPath(), getBannerImageName()).exists();
        }

        /**
         * `cancel(false)` does not interrupt a running thread; the folders are deleted afterwards
         * regardless of whether the download stopped.
         */
        void cancelDownload()
        {
            if (imageFuture != null)
            {
                imageFuture.cancel(false);
            }

            if (downloadTask != null)
            {
                downloadTask.cancel();
            }

            deleteFiles();
        }

        final void deleteFiles()
        {
            try
            {
                FileUtils.deleteDirectory(getFolder());
                FileUtils.deleteDirectory(getTempFolder());
            } catch (IOException e) {
                Log.e("LauncherBannerRequest", "deleteDirectory", e);
            }
        }

        /**
         * Single-image download used by the test-banner path; it reports success immediately for
         * an existing image and refuses while another download runs. Callbacks run on the main
         * thread: `cb.onSuccess` or `onFailure` first, then `doFinally` calls
         * `loadCallback.onFinish` and `cb.onComplete` and resets the download state.
         */
        void downloadImage(CallbackAdapter<File> cb, final LoadCallback loadCallback)
        {
            if (isImageReady())
            {
                if (cb != null)
                {
                    cb.onSuccess(new File(getFolderPath(), getBannerImageName()));
                }
                return;
            }
            if (downloading)
            {
                if (cb != null)
                {
                    cb.onFailure(new Throwable("this banner is downloading"));
                }

                return;
            }

            File targetFile = DownloadFolderHelper.createTempDownloadFileOrNull(URI.create(linkUrl));
            if (targetFile == null)
            {
                if (cb != null)
                {
                    cb.onFailure(new Throwable("create download file failed"));
                }
                return;
            }
            final File targetFolder = getFolder();

            // The flag is set before subscribing, so a call arriving while the task runs is
            // rejected by the check above.
            downloading = true;
            imageFuture = SettableFuture.create();
            downloadTask = new DownloadTaskBuilder()
                    .setUri(URI.create(linkUrl))
                    .setDownloadFile(targetFile)
                    .setTargetFolder(getFolder())
                    .setMaxConcurrency(TaskLimits.getMaxConcurrency())
                    .build(NetworkTaskManagerProvider.getNetworkTaskManager());

            downloadTask.toSingle()
                    .map(response -> finishDownload(targetFolder, response))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> {
                        loadCallback.onFinish();
                        if (cb != null)
                        {
                            cb.onComplete();
                        }
                        downloading = false;
                        imageFuture = null;
                        downloadTask = null;
                    })
                    .subscribe(file -> {

                        imageFuture.set(file);

                        if (cb != null)
                        {
                            cb.onSuccess(file);
                        }

                    }, e -> {

                        imageFuture.setException(e);
                        if (cb != null)
                        {
                            cb.onFailure(e);
                        }

                    });
        }

        /**
         * Returns the target folder rather than the image file, so callers receive the banner
         * folder.
         */
        private File finishDownload(File targetFile, final DownloadResult response)
        {
            Log.d("LauncherBannerRequest", "[Banner] finish download image: " + linkUrl);
            return targetFile;
        }

        /**
         * Downloads the image into `desFolder`, which is either the banner folder or its temp
         * folder, and returns `imageFuture`. Success runs `loadCallback.onFinish` and
         * `cb.onSuccess`; failure runs `cb.onFailure`. `clearDownload` runs last on both paths.
         */
        private ListenableFuture<File> startDownload(final CallbackAdapter<File> cb, final LoadCallback loadCallback, File desFolder)
        {
            imageFuture = SettableFuture.create();

            // download to temp folder
            File targetFile = DownloadFolderHelper.createDownloadFileOrNull(DownloadFolderHelper.getTempTaskFolder(LauncherBannerRequest.createPlaceholderBanner(bannerId)), URI.create(linkUrl));

            if (targetFile == null)
            {
                // Fails without starting a task or setting `downloading`, so a later fetch may
                // retry.
                return Futures.immediateFailedFuture(new IOException("Create download file failed"));
            }

            Log.d("LauncherBannerRequest", "[Banner] [DownloadTask] start download image: " + linkUrl);
            downloadTask = new DownloadTaskBuilder()
                    .setUri(URI.create(linkUrl))
                    .setDownloadFile(targetFile)
                    .setMaxConcurrency(TaskLimits.getMaxConcurrency())
                    .setTargetFolder(desFolder)
                    .build(NetworkTaskManagerProvider.getNetworkTaskManager());

            downloadTask.toSingle()
                    .map(response -> finishDownloadImage(desFolder, response))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> clearDownload(cb))
                    .subscribe(file -> onDownloadSuccess(loadCallback, cb, file), e -> onDownloadFailed(cb, e));

            downloading = true;

            return imageFuture;
        }

        /**
         * Like `finishDownload`, yields the destination folder, and `downloadBannerImages` checks
         * that this folder exists.
         */
        private File finishDownloadImage(File targetFile, final DownloadResult result)
        {
            Log.d("LauncherBannerRequest", "[Banner] finish download image: " + linkUrl);
            return targetFile;
        }

        /**
         * Resets the download state after completion so a later fetch can start a new download.
         */
        private void clearDownload(CallbackAdapter cb) throws Exception {
            if (cb != null)
            {
                cb.onComplete();
            }
            downloading = false;
            imageFuture = null;
            downloadTask = null;
        }

        private void onDownloadSuccess(LoadCallback loadCallback, CallbackAdapter cb, File file) throws Exception {
            imageFuture.set(file);
            loadCallback.onFinish();
            if (cb != null)
            {
                cb.onSuccess(file);
            }
        }

        private void onDownloadFailed(CallbackAdapter cb, Throwable e) throws Exception {
            imageFuture.setException(e);
            if (cb != null)
            {
                cb.onFailure(e);
            }
        }

        /**
         * Temp folder path, e.g. ".../id" becomes ".../id_temp"; forced re-downloads land here
         * until `applyPendingUpdate` moves them into place.
         */
        final File getTempFolder()
        {
            return new File(folderPath + "_temp");
        }

        final File getFolder()
        {
            return new File(folderPath);
        }

        /**
         * Three outcomes. If the image is ready and no update is pending, it returns the existing
         * image file at once. If a download is running, it returns a cancelled future. Otherwise
         * it starts a download into the temp folder when an update is pending, or into the banner
         * folder otherwise.
         */
        ListenableFuture<File> fetchImage(CallbackAdapter<File> cb, LoadCallback loadCallback, boolean pendingUpdate)
        {
            if (isImageReady() && !pendingUpdate)
            {
                if (cb != null)
                {
                    cb.onSuccess(new File(folderPath, getBannerImageName()));
                }
                Log.v("LauncherBannerRequest", "[Banner] " + bannerId + " exist, return");

                return Futures.immediateFuture(new File(folderPath, getBannerImageName()));
            }

            if (downloading)
            {
                if (cb != null)
                {
                    cb.onFailure(new Throwable("this banner is downloading"));
                }

                Log.v("LauncherBannerRequest", "[Banner]" + bannerId + " is download, return");
                return Futures.immediateCancelledFuture();
            }
            else
            {
                if (pendingUpdate)
                {
                    return startDownload(cb, loadCallback, getTempFolder());
                }
                else
                {
                    return startDownload(cb, loadCallback, getFolder());
                }
            }
        }

        void setPosition(int position, int total)
        {
            this.position = position;
            this.total = total;
        }

        public int getPosition()
        {
            return position;
        }

        public int getTotal()
        {
            return total;
        }

        /**
         * Only the ad banner keeps the listener; other banners ignore it.
         */
        void setAdCallback(AdListener2 cb)
        {

        }

        /**
         * Replaces the banner folder with the temp folder's contents, then deletes the temp
         * folder. This happens only when no download is running and the current image exists.
         * Running from `createViewPagerController` means a changed image appears on the next pager
         * setup, not while it is shown.
         */
        void applyPendingUpdate()
        {
            if (!downloading)
            {
                if (isImageReady())
                {
                    File tempFolder = getTempFolder();
                    File orgFolder = getFolder();
                    if (tempFolder.exists() && tempFolder.isDirectory())
                    {
                        try
                        {
                            Log.v("LauncherBannerRequest", "[Banner] doPendingUpdate:" + getBannerId());
                            StreamUtils.delete(orgFolder);
                            StreamUtils.copy(tempFolder, orgFolder);
                            StreamUtils.delete(tempFolder);
                        } catch (IOException e)
                        {
                            Log.d("LauncherBannerRequest", "" + e);
                        }
                    }
                }
            }
        }

        /**
         * Returns null when the banner has no click URL, leaving the image untappable. Otherwise a
         * tap reports the click and then opens the action URL.
         */
        View.OnClickListener createClickListener(Activity activity)
        {
            if (TextUtils.isEmpty(clickUrl)){
                return null;
            }

            return new BannerClickListener(){
                @Override
                public void onClick(View v)
                {
                    super.onClick(v);
                    Intents.handleActionUrl(activity, Uri.parse(clickUrl), "ymk", "launcher_banner");
                }
            };
        }

        Fragment createFragment()
        {
            return BannerFragment.newInstance(getBannerId());
        }

        /**
         * Hook with no effect in the base class; `buildBannerList` calls it on the ad banner when
         * the age restriction applies.
         */
        void onPrepare()
        {

        }

        void reportClick()
        {
            final YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.CLICK)
                    .setBannerId(bannerId);

            final YMKLauncherBannerEvent.BannerStatus status = getStatus();
            if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(status);
            }

            builder.setBanner(this).send();
        }

        /**
         * Base listener that reports the click; subclasses call `super.onClick` first so the
         * report is sent before navigation.
         */
        private class BannerClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                reportClick();
            }
        }

        final String getClickUrl() {
            return clickUrl;
        }

        /**
         * A tap opens the week-star screen with the banner id, look GUIDs, button text and the
         * path of the try image in the banner folder, then finishes the current activity.
         */
        private static class WeekStarBanner extends Banner
        {
            final AdUnitBundle.Banner.BannerWeekStartPage weekStarInfo;

            WeekStarBanner(AdUnitBundle.Banner banner)
            {
                super(banner);
                weekStarInfo = banner.getWeekStartPage();
            }

            @Override
            View.OnClickListener createClickListener(Activity activity)
            {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);

                        Intent intent = new Intent(activity.getApplicationContext(), WeekStarActivity.class);
                        intent.putExtra("guid", getBannerId());
                        intent.putStringArrayListExtra("Guid", weekStarInfo.getLookGUID());
                        intent.putExtra("Button", weekStarInfo.getButtonText());
                        intent.putExtra("ImageURI", new File(folderPath, getTryImageName()).toString());

                        activity.startActivity(intent);
                        activity.finish();
                    }
                };
            }
        }

        /**
         * Live banner whose pager fragment is a live view created once and reused. When
         * `LiveFragments` returns null, a plain image fragment is created each time instead.
         */
        private static class LiveBanner extends Banner
        {
            Fragment liveFragment;

            LiveBanner(AdUnitBundle.Banner bundle)
            {
                super(bundle);
            }

            Fragment getLiveFragment()
            {
                if (liveFragment != null)
                {
                    return liveFragment;
                }
                liveFragment = LiveFragments.newInstance(null, getClickUrl(), false);
                if (liveFragment != null)
                {
                    return liveFragment;
                }
                else
                {
                    return super.createFragment();
                }
            }

            void clearLiveFragment()
            {
                liveFragment = null;
            }

            /**
             * Reports `IMAGE` unless a cached live fragment exists and plays live video, which
             * reports `VIDEO`.
             */
            @Override
            YMKLauncherBannerEvent.BannerStatus getStatus()
            {
                YMKLauncherBannerEvent.BannerStatus status = YMKLauncherBannerEvent.BannerStatus.IMAGE;

                if ((liveFragment != null) && LiveFragments.isLiveVideo(liveFragment)) {
                    status = YMKLauncherBannerEvent.BannerStatus.VIDEO;
                }

                return status;
            }

            /**
             * Builds a video fragment over the downloaded banner file. This path is used when the
             * banner is not handled as a cached live item, as in the primary pager.
             */
            @Override
            Fragment createFragment()
            {
                Fragment videoFragment = LiveFragments.newInstance(Uri.fromFile( new File(getFolderPath(), getBannerImageName()) ), getClickUrl(), true);
                if (videoFragment != null)
                {
                    return videoFragment;
                }

                return super.createFragment();

            }

            /**
             * A positive live id on a live-video fragment opens that live session without
             * autoplay; otherwise the live list opens. Each path sends its own click event.
             */
            @Override
            View.OnClickListener createClickListener(Activity activity) {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        final Long boardId = LiveFragments.getLiveId(liveFragment);

                        if (boardId > 0 && LiveFragments.isLiveVideo(liveFragment)) {
                            BcLiveClickEvent.send( "YMK_Launcher_Banner" );
                            LiveLauncher.openLive(activity).setAutoPlay(false).setLiveId(boardId).start();
                        } else {
                            BcLiveListClickEvent.send( "YMK_Launcher_Banner" );
                            LiveLauncher.openLiveList((Context) activity);
                        }
                    }
                };
            }
        }

    }

    /**
     * Minimal task description used only to derive download folders from a banner id and the
     * "launcher_banner" category. `getUri` throws, so it cannot describe a real download.
     */
    private static TaskInfo createPlaceholderBanner(String id)
    {
        return new TaskInfo()
        {
            @Override
            public String getId()
            {
                return id;
            }

            @Override
            public URI getUri()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getVersion()
            {
                return 0L;
            }

            @Override
            public String getCategory()
            {
                return "launcher_banner";
            }
        };
    }

    /**
     * Chooses the 16:9 or 4:3 image name from the screen shape; the same name is used when
     * checking, decoding and playing banner files.
     */
    private static String getBannerImageName()
    {
        return ScreenUtils.isWideScreen() ? "banner_16to9.jpg" : "banner_4to3.jpg";
    }

    static String getTryImageName()
    {
        return ScreenUtils.isWideScreen() ? "try_16to9.jpg" : "try_4to3.jpg";
    }

    /**
     * Applies every banner's pending update; a null or empty collection does nothing.
     */
    private static void applyPendingUpdates(Collection<Banner> banners)
    {
        if (CollectionUtils.isEmpty(banners))
        {
            return;
        }

        for (Banner banner : banners)
        {
            banner.applyPendingUpdate();
        }
    }

    /**
     * Both pagers share one banner list. The secondary adapter is built with `infiniteLoop` true,
     * which turns on cached live fragments. Existing page listeners are removed first, so repeated
     * setups do not stack duplicate handlers.
     */
    private static BannerPagerController setupViewPagers(final FragmentActivity activity, final Fragment fragment, List<Banner> availableBanners, final ViewPager pager, final ViewPager secondaryPager, final IndicatorView indicator)
    {
        final BannerPagerAdapter adapter = new BannerPagerAdapter(fragment, availableBanners, false);
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        final BannerPagerAdapter secondaryAdapter = new BannerPagerAdapter(fragment, availableBanners, true);
        secondaryPager.setAdapter(secondaryAdapter);
        secondaryAdapter.notifyDataSetChanged();
        final BannerPagerController controller = new BannerPagerController(activity, pager, secondaryPager, adapter, secondaryAdapter);

        pager.clearOnPageChangeListeners();
        secondaryPager.clearOnPageChangeListeners();
        pager.setOffscreenPageLimit(1);
        secondaryPager.setOffscreenPageLimit(1);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Idle restarts the rotation timer. Dragging sends a slip event when there is more
                // than one banner and then falls through to `default`, so the pending rotation is
                // cancelled as well.
                switch (state)
                {
                    case ViewPager.SCROLL_STATE_IDLE:
                        controller.scheduleNextPage();
                        Log.d("LauncherBannerRequest", "show next banner called from viewPager's @onPageScrollStateChanged, case: state idle");
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        if (availableBanners.size() > 1)
                        {
                            final Banner banner = availableBanners.get(pager.getCurrentItem() % availableBanners.size());

                            final YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SLIP);

                            if (banner.getStatus() != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                                builder.setStatus(banner.getStatus());
                            }

                            builder.setBanner(banner).send();
                        }
                    default:
                        controller.cancelNextPage();
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                // Page positions loop over the list, e.g. with 3 banners position 31 maps to
                // banner 1. The selected banner is reported and recorded as shown.
                final int truePos = position % availableBanners.size();
                indicator.setIndex(truePos);
                availableBanners.get(truePos).reportShown();
                PreferenceHelper.addShownBannerIds(new String[]{availableBanners.get(truePos).bannerId});

                // Without the required permissions, live click wiring and logo updates are
                // skipped.
                if (PermissionChecker.of(activity).pass())
                {
                    boolean isLiveBanner = availableBanners.get(truePos).getType() == Type.LIVE_BANNER;

                    if ( isLiveBanner )
                    {
                        // For a live item the secondary adapter returns its cached live fragment,
                        // whose view receives the click listener.
                        View v = secondaryAdapter.getItem(truePos).getView();
                        if (v != null)
                        {
                            v.setOnClickListener(availableBanners.get(truePos).createClickListener(activity));
                        }
                    }

                    updateLogoVisibility(availableBanners.get(truePos), activity.findViewById(R.id.launcherLogo));
                }
            }
        });

        // With several banners the pager starts in the middle of its loop: 3 banners give a count
        // of 60 and a start of 30, leaving room to move either way.
        if (availableBanners.size() > 1)
        {
            IndicatorView.setup(indicator, availableBanners.size(), R.drawable.shape_indicator_dot_launcher_banner, R.drawable.shape_indicator_dot_launcher_banner_focus, 7.0F);
            indicator.setVisibility(View.VISIBLE);
            final int groupNum = 10;

            final int initialPos = availableBanners.size() * groupNum;
            pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    int startPos = initialPos;
                    List<String> bannerList = PreferenceHelper.getShownBannerIds();

                    // Resumes after the last shown banner unless racing mode or the ad banner is
                    // active. Example: 3 banners with the last shown at index 1 start at 32, which
                    // is banner 2.
                    if (!CollectionUtils.isEmpty(bannerList) && !racingModeOn && !hasAdBanner) {
                        int lowestPos = adapter.indexOfBanner(bannerList.get(bannerList.size() - 1));
                        if (lowestPos >= 0) {
                            startPos += lowestPos + 1;
                        }
                    }

                    // Both pagers move without animation, so they stay on the same position.
                    pager.setCurrentItem(startPos, false);
                    secondaryPager.setCurrentItem(startPos, false);
                    PreferenceHelper.addShownBannerIds(new String[]{availableBanners.get(startPos % availableBanners.size()).bannerId});
                    controller.scheduleNextPage();
                    Log.d("LauncherBannerRequest", "show next banner called from @OnGlobalLayoutListener");

                    // Removing the listener makes the start position apply only at the first
                    // layout.
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        else
        {
            // A single banner has no indicator or rotation; it is reported and recorded as shown
            // right away.
            indicator.setVisibility(View.INVISIBLE);
            availableBanners.get(0).reportShown();
            updateLogoVisibility(availableBanners.get(0), activity.findViewById(R.id.launcherLogo));
            PreferenceHelper.addShownBannerIds(new String[]{availableBanners.get(0).bannerId});
        }

        return controller;
    }

    /**
     * The launcher logo is hidden over live and ad banners and shown for all other types.
     */
    private static void updateLogoVisibility(Banner banner, View launcherLogo)
    {
        boolean isLiveBanner = banner.getType() == Type.LIVE_BANNER;
        boolean isAdBanner = banner.getType() == Type.AD_BANNER;

        if (launcherLogo != null)
        {
            launcherLogo.setVisibility((isLiveBanner || isAdBanner) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Builds the display list once at construction and numbers it on `getBanners`.
     */
    private static class BannerListBuilder
    {
        final List<Banner> banners;

        /**
         * The ad banner, when enabled, always comes first, followed by every banner whose image is
         * ready. An empty result falls back to the default banner. This method also sets the
         * shared `hasAdBanner` flag that controls rotation.
         */
        private static List<Banner> buildBannerList(Iterable<Banner> banners, AdListener2 adCallback, boolean enable, boolean ageRestrict)
        {
            final List<Banner> availableBanners = new LinkedList<>();

            if (enable)
            {
                if (ageRestrict)
                {
                    // Under the age restriction, the ad banner is prepared and its stored ad unit
                    // state is reset before it is added.
                    Banner.AD_BANNER.onPrepare();
                    PreferenceHelper.resetAdUnit("ymk_android_launcher_banner_ad2");
                }
                Banner.AD_BANNER.setAdCallback(adCallback);
                availableBanners.add(Banner.AD_BANNER);
                hasAdBanner = true;
            } else {
                hasAdBanner = false;
            }

            for (LauncherBannerRequest.Banner banner : banners)
            {
                if (banner.isAvailable())
                {
                    availableBanners.add(banner);
                }
            }

            if (availableBanners.isEmpty())
            {
                Log.d("LauncherBannerRequest", "available banner is empty, use default banner");
                availableBanners.add(Banner.DEFAULT_BANNER);
            }

            return availableBanners;
        }

        /**
         * Numbers the banners 1-based, e.g. 3 banners get (1,3), (2,3) and (3,3). This mutates the
         * shared Banner objects, including the built-in singletons.
         */
        public List<Banner> getBanners()
        {
            for (int i = 0; i < banners.size(); i++)
            {
                banners.get(i).setPosition(i + 1, banners.size());
            }
            return banners;
        }

        BannerListBuilder(List<Banner> serverBanners, AdListener2 adCallback, boolean enableAdBanner, boolean ageRestrict)
        {
            banners = buildBannerList(serverBanners, adCallback, enableAdBanner, ageRestrict);
        }
    }

    /**
     * Drives timed rotation of both pagers through a runnable posted to the main handler;
     * `release` must be called to stop it and free cached fragments.
     */
    public static class BannerPagerController
    {
        private final Activity activity;
        private final ViewPager viewPager;
        private final ViewPager secondaryPager;
        private final BannerPagerAdapter pagerAdapter;
        private final BannerPagerAdapter secondaryAdapter;

        private BannerPagerController(Activity activity, ViewPager viewPager, ViewPager secondaryPager, BannerPagerAdapter adapter, BannerPagerAdapter secondaryAdapter)
        {
            this.activity = activity;
            this.viewPager = viewPager;
            this.secondaryPager = secondaryPager;
            this.pagerAdapter = adapter;
            this.secondaryAdapter = secondaryAdapter;
        }

        /**
         * Skips the step when permissions fail or there is at most one page, but otherwise always
         * reschedules. At the last page it jumps back to the middle: with 3 banners and 60 pages,
         * 59 (banner 2) goes to 30 (banner 0), so the sequence continues in order. Otherwise it
         * advances one page only while the pager is on screen.
         */
        private final Runnable showNextPageRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (!PermissionChecker.of(activity).pass() || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 1)
                {
                    return;
                }

                if (pagerAdapter.getCount() - 1 <= viewPager.getCurrentItem()){
                    final int pos = pagerAdapter.banners.size() * 10;
                    viewPager.setCurrentItem(pos, false);
                    secondaryPager.setCurrentItem(pos, false);
                }else if (viewPager.isShown()){
                    final int pos = viewPager.getCurrentItem() + 1;
                    viewPager.setCurrentItem(pos, false);
                    secondaryPager.setCurrentItem(pos, false);
                }

                scheduleNextPage();
                Log.d("LauncherBannerRequest", "show next banner called from ViewPagerCtrl.showNextPageRunnable");
            }
        };

        /**
         * Never rotates while the ad banner is present. The delay is the current banner's rotate
         * period; cancelling before posting keeps at most one pending step. A zero period, as for
         * the built-in banners, schedules nothing.
         */
        void scheduleNextPage()
        {
            if (hasAdBanner)
            {
                cancelNextPage();
                return;
            }

            long time = pagerAdapter.getRotatePeriod(viewPager.getCurrentItem());

            if (time > 0)
            {
                cancelNextPage();

                Globals.postDelayed(showNextPageRunnable, time);
                Log.v("LauncherBannerRequest", "Show next banner. RotatePeriod: " + time + ". Pager index: " + viewPager.getCurrentItem());
            }
        }

        public void cancelNextPage()
        {
            Globals.removeCallbacks(showNextPageRunnable);
        }

        /**
         * Stops rotation before removing cached live fragments and page listeners, so no pending
         * step runs against released pagers.
         */
        public void release()
        {
            cancelNextPage();
            pagerAdapter.clearFragments();
            secondaryAdapter.clearFragments();
            viewPager.clearOnPageChangeListeners();
            secondaryPager.clearOnPageChangeListeners();
        }

        /**
         * Sends a show event for the current page, but only when permissions pass.
         */
        public void reportCurrentBanner()
        {
            if (!PermissionChecker.of(activity).pass())
            {
                return;
            }

            if ((pagerAdapter != null) && (viewPager != null))
            {
                pagerAdapter.reportShown(viewPager.getCurrentItem());
            }
        }
    }

    /**
     * `FragmentStatePagerAdapter` over a fixed banner snapshot. With `infiniteLoop` set, as for
     * the secondary pager, live banners use one cached fragment per banner index that survives
     * page destruction. Other items get a new fragment per page.
     */
    private static class BannerPagerAdapter extends FragmentStatePagerAdapter
    {
        private final boolean infiniteLoop;
        /**
         * Keyed by banner index, not page position, so every looped page of a live banner reuses
         * the same fragment.
         */
        private final Map<Integer, Fragment> fragmentCache = new ConcurrentHashMap<>();
        private final List<Banner> banners;
        private final FragmentManager fragmentManager;

        BannerPagerAdapter(Fragment fragment, Collection<Banner> banners, boolean infiniteLoop)
        {
            super(fragment.getChildFragmentManager());
            // Immutable snapshot, so later changes to the shared `banners` list do not alter this
            // adapter's count or order.
            this.banners = ImmutableList.copyOf(banners);
            this.fragmentManager = fragment.getChildFragmentManager();
            this.infiniteLoop = infiniteLoop;
        }

        private int toBannerIndex(int position) {
            return position % banners.size();
        }


        private boolean isLiveItem(int position) {
            return infiniteLoop && banners.get(toBannerIndex(position)).getType() == Type.LIVE_BANNER;
        }

        /**
         * Live items come from the cache or are created once through the banner and stored; other
         * items always get a new fragment.
         */
        @Override
        public Fragment getItem(int position)
        {
            final int truePos = toBannerIndex(position);

            if (isLiveItem(truePos)) {
                if (fragmentCache.containsKey(truePos)) {
                    return fragmentCache.get(truePos);
                }

                final Banner.LiveBanner liveBanner = (Banner.LiveBanner) banners.get(truePos);
                final Fragment fragment = liveBanner.getLiveFragment();
                fragmentCache.put(truePos, fragment);
                return fragment;
            } else {
                return banners.get(truePos).createFragment();
            }
        }

        /**
         * A single banner gives one page and no looping. Otherwise the count is 20 times the size,
         * e.g. 3 banners give 60 pages. An empty list gives 0.
         */
        @Override
        public int getCount()
        {
            return banners.size() != 1 ? banners.size() * 20 : 1;
        }

        /**
         * `POSITION_NONE` makes `notifyDataSetChanged` recreate every page instead of keeping old
         * fragments.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        /**
         * A cached live fragment is returned directly, bypassing the parent's fragment
         * transaction, so its single instance is shared across positions.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            if (isLiveItem(position) && fragmentCache.containsKey(toBannerIndex(position))) {
                return Objects.requireNonNull( fragmentCache.get(toBannerIndex(position)) );
            } else {
                return super.instantiateItem(container, position);
            }
        }

        /**
         * Live fragments are not destroyed on scroll, so playback state survives; they are removed
         * only in `clearFragments`.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            if (!isLiveItem(position)) {
                super.destroyItem(container, position, object);
            }
        }

        /**
         * Removes each cached fragment synchronously, even after state has been saved, then
         * empties the cache.
         */
        void clearFragments()
        {
            for (Fragment fragment : fragmentCache.values()) {
                fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
            fragmentCache.clear();
        }

        long getRotatePeriod(int position)
        {
            return banners.get(toBannerIndex(position)).getRotatePeriod();
        }

        /**
         * Case-insensitive id lookup returning the first matching index, or -1 when no banner
         * matches.
         */
        int indexOfBanner(String banner) {
            for (Banner item: banners)
            {
                if (item.bannerId.equalsIgnoreCase(banner))
                {
                    return banners.indexOf(item);
                }
            }
            return -1;
        }

        /**
         * Ignores negative positions; the modulo keeps any other position within the list.
         */
        void reportShown(int position){
            if ( position >= 0 && toBannerIndex(position) < banners.size() )
            {
                Banner fragmentBanner = banners.get(toBannerIndex(position));
                final YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)
                        .setBannerId(fragmentBanner.getBannerId());

                final YMKLauncherBannerEvent.BannerStatus status = fragmentBanner.getStatus();
                if (status != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                    builder.setStatus(status);
                }

                builder.setBanner(fragmentBanner).send();
            }
        }
    }

    /**
     * Shows one banner's image. The banner is looked up by id in the shared `banners` list. The id
     * "ad" binds the ad banner over the ad background, and anything else falls back to the default
     * image.
     */
    public static class BannerFragment extends Fragment
    {
        private String bannerId;
        private ImageView bannerImage;

        public static Fragment newInstance(String bannerId)
        {
            Fragment fragment = new BannerFragment();
            Bundle args = new Bundle();
            args.putString(ARG_BANNER_ID, bannerId);
            fragment.setArguments(args);
            return fragment;
        }

        ///////////////////////////////////////////////////////////////////////////
        // private members
        ///////////////////////////////////////////////////////////////////////////
        private static final String ARG_BANNER_ID = "BannerFragment_ARG_BANNER_ID";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_launcher_banner, container, false);
            bannerImage = (ImageView) view.findViewById(R.id.banner_image);

            if (getArguments() != null)
            {
                bannerId = getArguments().getString(ARG_BANNER_ID);
            }

            // A missing id falls back to the default banner's id. If that id is not in the current
            // list, the default image is shown anyway.
            if (TextUtils.isEmpty(bannerId))
            {
                bannerId = Banner.DEFAULT_BANNER.getBannerId();
            }

            Banner banner = findBannerById(banners, bannerId);

            if (banner != null)
            {
                Log.v("BannerFragment", "[BannerFragment] onCreateView banner:" + banner.getBannerId());

                // The base `bindView` does not read the view argument, so null is passed.
                banner.bindView(getActivity(), bannerImage, null);
            }
            else if (bannerId.equals("ad"))
            {
                Banner.AD_BANNER.bindView(getActivity(), bannerImage, view);
                Banner.showAdBackground(bannerImage);
            }
            else
            {

                Banner.showDefaultImage(bannerImage);
            }

            // The debug overlay shows the id and end date; any failure there is ignored so it
            // cannot break the banner.
            if (DebugMode.isEnabled() && banner != null)
            {
                ViewGroup debugArea = (ViewGroup) view.findViewById(R.id.launcher_banner_debug_area);
                try
                {
                    ((TextView) debugArea.findViewById(R.id.launcher_banner_debug_id)).setText("id: " + bannerId);
                    ((TextView) debugArea.findViewById(R.id.launcher_banner_debug_enddate)).setText("endDate: " + DATE_FORMAT.format(new Date(banner.getEndDate())));

                } catch (Throwable e)
                {
                    // do nothing
                }
            }

            return view;
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            // Releases the view's reference to the cached bitmap once the view is destroyed.
            bannerImage.setImageDrawable(null);
            Log.v("BannerFragment", "[BannerFragment] onDestroyView banner:" + bannerId);
        }

    }

    /**
     * Exact, case-sensitive match, unlike the case-insensitive `indexOfBanner`.
     */
    private static Banner findBannerById(Iterable<Banner> list, String bannerId)
    {
        for (Banner banner : list)
        {
            if (banner.getBannerId().equals(bannerId))
            {
                return banner;
            }
        }
        return null;
    }

    /**
     * Returns the first live banner only; any later live banners are not found.
     */
    private static Banner.LiveBanner findLiveBanner(Iterable<Banner> list)
    {
        for (Banner banner : list)
        {
            if (banner.getType() == Type.LIVE_BANNER)
            {
                return ((Banner.LiveBanner) banner);
            }
        }
        return null;
    }

    /**
     * Order matters: the filtered list is built first, pending image updates are applied to it,
     * and only then are the pagers wired.
     */
    public static BannerPagerController createViewPagerController(final FragmentActivity activity, final Fragment fragment, final ViewPager viewPager, final ViewPager secondaryViewPager, final IndicatorView indicator, final AdListener2 adListener, boolean enableAdBanner, boolean ageRestrict)
    {
        final List<Banner> availableBanners = new BannerListBuilder(banners, adListener, enableAdBanner, ageRestrict).getBanners();
        applyPendingUpdates(availableBanners);
        return setupViewPagers(activity, fragment, availableBanners, viewPager, secondaryViewPager, indicator);
    }

    /**
     * True only when every banner id is in the shown history; an empty list counts as all shown.
     */
    private static boolean allBannersShown(List<Banner> availableBanners)
    {
        List<String> shownBanners = PreferenceHelper.getShownBannerIds();
        boolean flag = true;

        for (Banner banner : availableBanners)
        {
            flag = flag & shownBanners.contains(banner.bannerId);
        }

        return flag;
    }

    /**
     * Checks only the generic launcher slot. A stored next response is promoted to current, and
     * the parsed items and shown history are cleared so the next parse uses it. Without a next
     * response, a refresh is requested with no-op callbacks.
     */
    public static void resetBanners(final BannerPagerController controller)
    {
        if (CacheSlot.LAUNCHER_BANNER.isExpired() || allBannersShown(controller.pagerAdapter.banners))
        {
            if (!TextUtils.isEmpty(CacheSlot.NEXT_LAUNCHER_BANNER.getValue()))
            {
                Log.d("LauncherBannerRequest", "[resetBanners] replace by next");
                CacheSlot.LAUNCHER_BANNER.put(CacheSlot.NEXT_LAUNCHER_BANNER.getValue());
                bannerItems.clear();
                CacheSlot.NEXT_LAUNCHER_BANNER.clear();
                PreferenceHelper.clearShownBannerIds();
            }
            else
            {
                Log.d("LauncherBannerRequest", "[resetBanners] request next");
                fetchBanners(null, LoadCallback.NO_OP, CacheCallback.NO_OP);
            }
        }
    }

    /**
     * `onFinish` is called after each single image download, in addition to the overall
     * `onSuccess` or `onError` of a query.
     */
    public interface LoadCallback {
        void onSuccess();
        void onError(Throwable error);
        void onFinish();
        LoadCallback NO_OP = new LoadCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Throwable error) {

            }

            @Override
            public void onFinish() {

            }
        };
    }

    /**
     * `changed` is true when the current slot received the response, or when the current slot had
     * expired at the time of the update.
     */
    public interface CacheCallback {
        void onCacheUpdated(boolean changed);
        CacheCallback NO_OP = new CacheCallback() {
            @Override
            public void onCacheUpdated(boolean changed) {

            }
        };
    }
}
