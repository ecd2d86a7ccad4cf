/*
 * Drives the app's home screen as a list fragment: the ListView carries header views for the
 * banner area, the tile row and camera buttons, an optional live-show card and a cards layout,
 * with a post feed below them. Lifecycle and tab callbacks (onCreateView, onActivityCreated,
 * onStart, onResume, onTabSelected, then onPause, onTabUnselected, onStop, onDestroy) wire the
 * views, start analytics sessions and refresh the rotating banners and the dfp and one-on-one
 * tiles, and later undo much of that work. Tile clicks share the clickLocked flag and
 * setTilesClickable, so a tap that starts navigating blocks further taps until onResume unlocks
 * them. Visibility trackers and static shown flags turn scroll and layout changes into one show
 * event per change from hidden to shown. Network and RxJava work runs off the main thread, and its
 * disposables are handed to the host activity's registry.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BaseArcMenuActivity;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.adapter.FollowingPostListAdapter;
import com.cyberlink.beautycircle.controller.adapter.HoroscopeAdapter;
import com.cyberlink.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.cyberlink.beautycircle.controller.card.live.LiveBrandScheduleCard;
import com.cyberlink.beautycircle.controller.card.live.LiveScheduleCard;
import com.cyberlink.beautycircle.controller.clflurry.BcPageSource;
import com.cyberlink.beautycircle.controller.clflurry.PostImpressionEvent;
import com.cyberlink.beautycircle.controller.fragment.BasePostListFragment;
import com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.Tags;
import com.cyberlink.beautycircle.model.network.ServerMetadata;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RefreshManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.view.widgetpool.common.ObservableRelativeLayout;
import com.cyberlink.uma.countly.callback.EventCallback;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.DebugFlags;
import com.pf.common.android.DeviceUtils;
import com.pf.common.callback.CallbackAdapter;
import com.pf.common.check.StringNormalizer;
import com.pf.common.database.KeyValueStore;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.gl.GLInfo;
import com.pf.common.glide.module.GlideHelper;
import com.pf.common.network.download.DownloadRequestBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.rx.schedulers.MoreSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AnalyticsLogger;
import com.pf.common.utility.BaiduAutoUpdateUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkStateChecker;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Observable;
import io.reactivex.SingleSource;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DisposableRegistry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Meri_Add_Wali_Class;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.appindex.AppIndexClient;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDailyHoroscopeEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherBannerEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherCardEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherPromoteTileEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherTileClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneConsultationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKResultPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSkincareLivecam;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core.VenusModelLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Camera;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.LiveDemoConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.TaskLimits;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.state.NewBadgeState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRequester;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.LiveShowCardController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.NewBadgeHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.AcneDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ResultPageBCActionUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ConsultationConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LauncherUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LowMemoryRestriction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.RemoteModelLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VisibilityTracker;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdInitParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdListener2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerPrototype;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.RotatingBanner;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.BAChatMenuActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.VideoConsultationUserActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

import ui.HorizontalScrollView;
import ui.IndicatorView;
import ui.ScrollView;
import ui.TileTouchListener;
import ui.dialogs.AlertDialog;

public class LauncherFragment extends BasePostListFragment implements BaseArcMenuActivity.ArcMenuHost, NetworkManager.Listener {

    /**
     * Random id created once when the class loads and passed as the source argument on each
     * StatusManager image-id call made in this class.
     */
    public static final UUID sourceId = UUID.randomUUID();
    /**
     * Counts refreshBanner calls made while banner ads are enabled, shared by all instances for
     * the life of the process; updateBannerAdState compares it with adThresholdMin, and
     * onTabSelected passes it to LiveShowCardController.
     */
    private static int adShowCount;
    /**
     * Set before the manufacturer and model check runs for the first time, so the system-update
     * prompt is considered at most once per process, even when the fragment is created again.
     */
    private static boolean huaweiDialogShown;
    /**
     * Static so the nested event callback class can clear it. onCreateView sets it back to true,
     * and refreshBanner and updateBannerAdState read it to choose between the launch-count rules
     * for the banner ad and keeping the previous ad state.
     */
    private static boolean bannerNeedRefresh = true;
    /**
     * One second, used as the duration of the cards slide-in animation in showCardsLayout.
     */
    private static final long translateDurationMs = TimeUnit.SECONDS.toMillis(1L);
    /**
     * Only the first cards slide-in of the process uses the overshoot interpolator;
     * showCardsLayout clears this flag after starting that animation.
     */
    private static boolean firstCardAnimation = true;

    /**
     * Handles the native ad shown in nativeAdTile: it is attached in onActivityCreated, told about
     * showing and hiding by onLauncherVisible and endLauncherEvent, and destroyed in onDestroyView
     * or when ads are switched off.
     */
    private final AdHelper adManager = AdHelper.create(this);

    TextView tryMoreButton;
    /**
     * dfpPending and oneOnOnePending let updateDfpTile and updateOneOnOneTile do their work once
     * per visible period; onPause and onTabUnselected set both back to true.
     */
    private boolean dfpPending = true;
    private boolean oneOnOnePending = true;

    private ObservableRelativeLayout brandWallButton;
    private View makeupCamButton;
    private View extraButton;
    private View settingButton;
    private ObservableRelativeLayout skinCareTile;
    private View skinCareCamButton;
    private ObservableRelativeLayout naturalMakeupTile;
    private ObservableRelativeLayout oneOnOneTile;
    private ObservableRelativeLayout oneOnOneBaTile;
    private ImageView oneOnOneImage;
    private ImageView oneOnOneBackground;
    private TextView oneOnOneTitle;
    private ObservableRelativeLayout dfpTile;
    private ObservableRelativeLayout nativeAdTile;
    private ObservableRelativeLayout promoteTile1;
    private ObservableRelativeLayout promoteTile2;
    private ViewPager bannerViewPager;
    private LiveViewPager liveOverlayPager;
    private LauncherBannerRequest.BannerPagerController bannerRequest;
    private IndicatorView bannerIndicator;
    private AppIndexClient appIndexer;
    private AppIndexClient.AppIndexAction appIndexAction;
    /**
     * Set in onActivityCreated and cleared by the first onStart, which then refreshes the banner
     * even if no user-visible hint has arrived yet.
     */
    private boolean firstStart;
    /**
     * When true, the next launcher SHOW event is marked as a first show. It is set again whenever
     * the launcher becomes hidden or the user leaves through the natural-makeup tile.
     */
    private boolean launcherShowPending;
    /**
     * The first onResume with the tab selected only clears this flag; later resumes call
     * onLauncherVisible and reset card show tracking.
     */
    private boolean firstResume = true;
    /**
     * Guards setupPromoteTiles so both promote tiles are configured once per visible period;
     * onPause and onTabUnselected clear it.
     */
    private boolean tileInitialized;
    private ListView listView;
    private Observable<Boolean> adStateObservable;
    private View.OnLayoutChangeListener dfpLayoutListener;
    private View.OnLayoutChangeListener oneOnOneLayoutListener;
    /**
     * Number of onResume calls on this instance. Every resume after the first sends the show event
     * with isSavingPage set to true.
     */
    private int resumeCount;
    private HoroscopeFragment horoscopeFragment;
    private LinearLayout cardsLayout;
    private View horoscopeView;
    private LiveScheduleCard liveScheduleCard;
    private LiveBrandScheduleCard brandScheduleCard;
    private ResultPageBCActionUnit resultPageUnit;
    private View mainHeaderView;
    private View cameraHeaderView;
    private float bottomSpace;
    private View noNetworkView;
    private View liveShowCardView;
    private LiveShowCardController liveShowHelper;
    private boolean liveShowExpanded;
    private boolean receiverRegistered;
    private PfBasePostListAdapter postAdapter;
    private boolean launcherOpenReported;
    private VisibilityTracker tileTracker;
    private VisibilityTracker bannerTracker;
    private ImageView tileBannerImage;
    /**
     * Wall-clock times at which the current dfp banner (here) and one-on-one banner
     * (oneOnOneShownAt) were bound; the rotation checks measure display time from them.
     */
    private long tileBannerShownAt;
    private RotatingBanner dfpBannerManager;
    private RotatingBanner oneOnOneBannerManager;
    private BannerPrototype.BannerInfo dfpBanner;
    private HorizontalScrollView tilesScrollView;
    private long oneOnOneShownAt;
    private BannerPrototype.BannerInfo oneOnOneBanner;
    /**
     * Filled by fetchServiceHours from the consultation init response. The click handlers compare
     * the app version with minimumAppVersion, and checkBaAndShowTile compares the account age with
     * minAge, which stays 0 until that response arrives.
     */
    private String minimumAppVersion;
    private int minAge;
    private AdController adController;
    /**
     * Defaults that apply when the ad config is missing or holds non-positive values: the banner
     * ad may appear once adShowCount reaches adThresholdMin, and only while the stored show count
     * stays below adThresholdMax.
     */
    private int adThresholdMin = 2;
    private int adThresholdMax = 2;
    /**
     * Mirrors the persisted show count of the launcher banner placement; showBannerAd is the
     * decision that updateBannerAdState makes and loadLauncherBanner hands to the pager
     * controller.
     */
    private int bannerAdShowCount;
    private boolean showBannerAd;
    private boolean adEnabledFlag;
    /**
     * Set once the horoscope card, or its empty state with a network, has produced content. While
     * it is true, onTabSelected and reload no longer rebuild the cards layout.
     */
    boolean dailyHoroscopeVisible;
    private boolean userVisible;
    private LauncherScrollView scrollContainer;
    /**
     * Shared by all tile and button click handlers: the first accepted click sets it and disables
     * the tiles, so later taps are ignored until onResume or a cancel path clears it.
     */
    boolean clickLocked;
    Meri_Add_Wali_Class meraAD;

    /**
     * Maps the card keys returned by the preset fetch to view ids inside cardsLayout. Keys that
     * are not in this map, such as card_trending, are skipped by the hiding and reordering code.
     */
    private final Map<String, Integer> cardViewIdsMap = new ImmutableMap.Builder<String, Integer>()
            .put("card_horoscope", R.id.launcher_card_horoscope)
            .put("card_live_brand_schedule", R.id.live_brand_schedule_cards)
            .put("card_live_schedule", R.id.live_schedule_container)
            .put("card_target", R.id.bcCardTarget)
            .put("card_feature_room", R.id.bcCardFeatureRoom)
            .build();

    /**
     * The banner cache reports whether its content changed. A change schedules a banner rebuild
     * 200 ms later, and the rebuild happens only if the activity still passes the permission
     * check, has a session, a pager controller exists and the fragment is resumed at that moment.
     */
    private final LauncherBannerRequest.CacheCallback bannerListener = new LauncherBannerRequest.CacheCallback() {
        @Override
        public void onCacheUpdated(boolean needRefresh) {
            Log.debug("LauncherFragment", "needRefresh:" + needRefresh);
            if (!needRefresh) {
                return;
            }
            // Read now but used after the delay, so refreshLauncherBanner checks the activity and
            // the fragment state again when it runs.
            final LauncherActivity activity = (LauncherActivity) LauncherFragment.this.getActivity();
            if (activity != null) {
                AppContext.postDelayed(() -> refreshLauncherBanner(activity), 200L);
            }
        }

        private void refreshLauncherBanner(LauncherActivity activity) {
            if (PermissionChecker.of(activity).pass()
                    && activity.hasSession() &&
                    bannerRequest != null && isResumed()) {
                Log.debug("LauncherFragment", "refresh launcher banner");
                // Resets the controller's banners before refreshBanner releases it and builds a
                // new one with the current static refresh flag.
                LauncherBannerRequest.resetBanners(bannerRequest);
                refreshBanner(LauncherFragment.bannerNeedRefresh);
            }
        }
    };

    /**
     * Runs on the first activity emission after onActivityCreated, on the background scheduler
     * chosen in subscribeStartup. It loads the remote model, starts the Venus model init on a
     * thread-pool thread and runs the device system-update check.
     */
    private final io.reactivex.functions.Consumer<Object> startupConsumer = new io.reactivex.functions.Consumer<Object>() {
        @Override
        public void accept(Object event) throws Exception {
            loadRemoteModel();
            initVenusModel();
            checkHuaweiSystemUpdate();
        }

        private void loadRemoteModel() {
            RemoteModelLoader.loadModel();
        }

        private void initVenusModel() {
            // The init runs on the shared AsyncTask thread pool, and any Throwable it raises is
            // only logged, so a failure never reaches the Rx chain.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        VenusModelLoader.init();
                    } catch (Throwable e) {
                        Log.e("LauncherFragment", "VenusModel init failed.", e);
                    }
                }
            });
        }
    };

    /**
     * Runs on every activity emission because the subscription has no take limit. It clears the
     * consultation config cache on the io scheduler and then refreshes BA info and SKU state on
     * the main thread. IapConfig is refreshed right after that chain is subscribed, without
     * waiting for it.
     */
    private final io.reactivex.functions.Consumer<Object> iapConsumer = new io.reactivex.functions.Consumer<Object>() {
        @Override
        public void accept(Object event) throws Exception {
            observeConsultation();
            IapConfig.IapConfigHolder.refresh();
        }

        private void observeConsultation() {
            io.reactivex.Completable.fromRunnable((Runnable) ConsultationConfig.Cache::clearConfig)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> ensureSkuAndIap(), RxUtils.ERROR_CONSUMER);
        }

        // A signed-in user gets a BA info refresh; a guest gets the cached BA info cleared. SKU
        // data is requested once per launching intent: FLAG_QUERY_SKU defaults to true and is
        // written back as false before the load, so later emissions with the same intent skip it.
        // The SKU controller cache and the exclusive SKU set ids are cleared on every call.
        private void ensureSkuAndIap() throws Exception {
            final UserInfo userInfo = AccountManager.getAccount();
            if (userInfo != null) {
                refreshBaInfo(userInfo.id);
            } else {
                VideoConsultationUtility.clearBaInfo();
            }

            if (getActivity() != null && getActivity().getIntent() != null) {
                final Intent intent = getActivity().getIntent();
                if (intent.getBooleanExtra("FLAG_QUERY_SKU", true)) {
                    intent.putExtra("FLAG_QUERY_SKU", false);
                    SkuRequester.loadSkuData(getActivity());
                }
            }
            SkuController.clearCache();
            SkuSetUnit.clearExclusiveSkuSetIds();
        }
    };

    /**
     * Both rotation runnables are posted with a delay when a banner is bound and are also run
     * directly by sendTileShowEvents. A run rotates only if the tile is visible and its period has
     * passed, and it does not reschedule itself otherwise.
     */
    private final Runnable dfpRotationRunnable = () -> checkDfpRotation();

    private final Runnable oneOnOneRotationRunnable = () -> checkOneOnOneRotation();

    /**
     * Registered while the launcher is paused or its tab is unselected, and removed in
     * onTabSelected. It updates the stored follow state only for users the adapter already tracks,
     * then redraws all post views.
     */
    private final RefreshManager.Listener followRefreshListener = new RefreshManager.Listener() {
        @Override
        public void onEvent(final Bundle bundle) {
            if (bundle != null) {
                final boolean followFlag = bundle.getBoolean("followFlag");
                final long userId = bundle.getLong("userId");
                if (postAdapter != null && postAdapter.followStates != null && postAdapter.followStates.get(userId) != null) {
                    postAdapter.updateFollowState(userId, followFlag);
                }
                if (postAdapter != null) {
                    postAdapter.refreshViews();
                }
            }
        }
    };

    /**
     * Registered by showCardsLayout when the cards are shown without network content. The first
     * broadcast that finds a connection unregisters it, clears receiverRegistered so onDestroy
     * does not unregister it again, and calls reload to rebuild the cards.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (NetworkStateChecker.isConnected() && context != null) {
                receiverRegistered = false;
                NetworkStateChecker.unregister(context.getApplicationContext(), LauncherFragment.this.networkReceiver);
                reload();
            }
        }
    };

    /**
     * Passed to the ad controller and the banner pager controller; it adds no callbacks of its own
     * to AdListener2.
     */
    private final AdListener2 bannerAdListener = new AdListener2() {};

    /**
     * Besides the click lock, this handler needs a context. It opens the brand wall URL without
     * finishing the activity, so the tiles stay locked until onResume runs again.
     */
    private final View.OnClickListener brandWallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (clickLocked || getContext() == null) {
                return;
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BRAND_WALL, YMKLauncherEvent.Operation.CLICK).send();
            clickLocked = true;
            setTilesClickable(false);
            String url = LauncherUtility.getBrandWallUrl();
            ActivityHelper.openUrl(getContext(), url);
        }
    };

    /**
     * Sets the saving-page and result-page analytics sources, clears the current image selection,
     * opens the library picker in the editView state and finishes the launcher.
     * launcherShowPending is set so that the next launcher show counts as a first show.
     */
    private final View.OnClickListener naturalMakeupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickLocked) {
                return;
            }
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.NaturalMakeup).send();
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NATURAL, YMKLauncherEvent.Operation.CLICK).send();
            YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.NATURAL);
            YMKResultPageEvent.setSource(YMKResultPageEvent.Source.EDIT_PHOTO);
            clickLocked = true;
            setTilesClickable(false);
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                EventHelper.setCamType(EventHelper.CamType.PHOTO_MAKEUP);
            }
            // Old image id -1 and a null id list leave no image selected before the picker opens.
            StatusManager.getCurrent().setImageIdOld(-1L);
            StatusManager.getCurrent().setImageIds(null, sourceId);
            LibraryPickerActivity.State state = new LibraryPickerActivity.State("editView");
            Intent launcherNaturalMakeupIntent = ActivityHelper.createLibraryPickerIntent(getContext(), null, state);
            startActivity(launcherNaturalMakeupIntent);
            meraAD.ADD_Chalao();
            finishActivity();
            launcherShowPending = true;
        }
    };

    /**
     * The minimum version stored by fetchServiceHours is checked first; a version that is too low
     * shows the update dialog, and its button unlocks the tiles. Otherwise the consultation
     * permissions are requested; a grant opens the BA chat menu with CLEAR_TOP and finishes the
     * launcher, and a request error unlocks the tiles.
     */
    private final View.OnClickListener beautyAdvisorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (clickLocked) {
                return;
            }
            clickLocked = true;
            setTilesClickable(false);
            if (VideoConsultationUtility.isAppVersionTooLow((CharSequence) minimumAppVersion)) {
                VideoConsultationUtility.showUpdateDialog(getActivity(), (dialog, which) -> {
                    clickLocked = false;
                    setTilesClickable(true);
                });
            } else {
                new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BEAUTY_ADVISER, YMKLauncherEvent.Operation.CLICK).send();
                final PermissionRequest request = VideoConsultationUtility.permissionRequest(getActivity()).build();
                request.request().subscribe(new PermissionRequest.GrantedCallback(request) {
                    @Override
                    public void onGranted() {
                        final Intent intent = new Intent(getAppContext(), BAChatMenuActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finishActivity();
                    }
                }, throwable -> {
                    clickLocked = false;
                    setTilesClickable(true);
                });
            }
        }
    };

    /**
     * The NEW-badge state of the extras item is stored in YMKLauncherEvent before the LOOKS click
     * event is built and sent; then the more-makeup screen opens and the launcher finishes.
     */
    private final View.OnClickListener extraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (clickLocked) {
                return;
            }
            clickLocked = true;
            setTilesClickable(false);
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Templates).send();

            NetworkManager networkManager = NetworkManager.getInstance();
            if (networkManager != null && networkManager.getNewBadgeState().isNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
                YMKLauncherEvent.setNewBadgeShown(true);
            }

            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LOOKS, YMKLauncherEvent.Operation.CLICK).send();
            Intent intent = new Intent(getAppContext(), MoreMakeupActivity.class);
            startActivity(intent);
            finishActivity();
        }
    };

    /**
     * Both promote tiles take the click lock and run the listener's action against the activity;
     * they do not finish the activity themselves.
     */
    private final LauncherUtility.PromoteTileClickListener promoteTile1ClickListener = new LauncherUtility.PromoteTileClickListener() {
        @Override
        public void onClick(View view) {
            if (clickLocked) {
                return;
            }
            clickLocked = true;
            setTilesClickable(false);
            getAction().execute(getActivity());
        }
    };

    private final LauncherUtility.PromoteTileClickListener promoteTile2ClickListener = new LauncherUtility.PromoteTileClickListener() {
        @Override
        public void onClick(View view) {
            if (clickLocked) {
                return;
            }
            clickLocked = true;
            setTilesClickable(false);
            getAction().execute(getActivity());
        }
    };

    /**
     * Consumes every touch on the camera button by returning true, so a click happens only through
     * the explicit performClick on ACTION_UP. DOWN dims the button to 25% alpha; UP restores full
     * alpha and clicks only if the finger lifts inside the view; CANCEL only restores alpha.
     * onResume sends a synthetic CANCEL to reset the alpha.
     */
    private final View.OnTouchListener camTouchListener = new View.OnTouchListener() {

        private void doAnimation(final View v, final boolean inBound) {
            v.setAlpha(inBound ? 1.f : .25f);
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Log.debug("YMK173022-0001", "ACTION_DOWN");
                    doAnimation(v, false);
                    Log.debug("YMK173022-0001", "ACTION_DOWN after doAnimation");
                    break;

                case MotionEvent.ACTION_UP:
                    Log.debug("YMK173022-0001", "ACTION_UP");
                    final float mx = event.getX();
                    final float my = event.getY();
                    // Coordinates are local to the view, so lifting at x = -5 or at x = width + 1
                    // skips the click but still restores alpha.
                    if (mx >= 0 && mx <= v.getWidth() && my >= 0 && my <= v.getHeight()) {
                        Log.debug("YMK173022-0001", "ACTION_UP performClick start");
                        v.performClick();
                        Log.debug("YMK173022-0001", "ACTION_UP performClick end");
                        doAnimation(v, true);
                    } else {
                        doAnimation(v, true);
                    }
                    Log.debug("YMK173022-0001", "ACTION_UP after doAnimation");
                    break;

                case MotionEvent.ACTION_CANCEL:
                    Log.debug("YMK173022-0001", "ACTION_CANCEL");
                    doAnimation(v, true);
                    Log.debug("YMK173022-0001", "ACTION_CANCEL after doAnimation");
                    break;
            }
            return true;
        }
    };

    /**
     * Requires a device with camera support (isDeviceUnsupported shows a toast when there is
     * none), no click lock and a live activity; it then locks the tiles, logs the click, marks the
     * camera type as photo makeup, launches the camera and finishes the launcher.
     */
    private final View.OnClickListener camClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (isDeviceUnsupported() || clickLocked || !ActivityChecker.isAlive(getActivity())) {
                return;
            }
            clickLocked = true;
            setTilesClickable(false);
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.YMK_CAM, YMKLauncherEvent.Operation.CLICK).send();
            EventHelper.setCamType(EventHelper.CamType.PHOTO_MAKEUP);
            ActivityHelper.launchCamera(getActivity(), null);
            finishActivity();
        }
    };

    /**
     * Same lock-then-navigate flow as the extras tile; the launcher-setting badge state is stored
     * before the SETTING click event is sent.
     */
    private final View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (clickLocked) {
                return;
            }
            clickLocked = true;
            setTilesClickable(false);

            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Setting).send();
            NetworkManager networkManager = NetworkManager.getInstance();
            if (networkManager != null && networkManager.getNewBadgeState().isNew(NewBadgeState.BadgeItemType.LauncherSettingItem)) {
                YMKLauncherEvent.setNewBadgeShown(true);
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SETTING, YMKLauncherEvent.Operation.CLICK).send();
            final Intent intent = new Intent(getAppContext(), SettingActivity.class);
            startActivity(intent);
            finishActivity();
        }
    };

    /**
     * Opens the uri that bindDfpBanner stored as the image tag and logs a click for the current
     * dfpBanner; this handler does not take the click lock.
     */
    private final View.OnClickListener tileBannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            openDeeplink((Uri) view.getTag());
            logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner);
        }
    };

    /**
     * Any account change drops the cached follow states and BA info; for a signed-in user,
     * refreshBaInfo then fetches the BA info again.
     */
    private final AccountManager.AccountListener accountChangeListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(final UserInfo userInfo) {
            if (postAdapter != null && postAdapter.followStates != null) {
                postAdapter.followStates.clear();
            }
            VideoConsultationUtility.clearBaInfo();

            if (userInfo != null) {
                refreshBaInfo(userInfo.id);
            }
        }
    };

    /**
     * Dims a pressed tile to 25% alpha. setPressListeners installs this listener in onResume and
     * clears the pressed state at the same time.
     */
    private final ObservableRelativeLayout.OnPressStateChangeListener pressStateListener = new ObservableRelativeLayout.OnPressStateChangeListener() {
        @Override
        public void onPressStateChanged(final ObservableRelativeLayout view, final boolean pressed) {
            view.setAlpha(pressed ? .25f : 1f);
        }
    };

    /**
     * Registered in onCreateView and removed in onDestroy. It marks the post adapter for reload
     * and empties it. The card order is fetched again at once only when the tab is selected and
     * the fragment is resumed; otherwise onResume picks up needReload.
     */
    private final AccountManager.AccountListener accountRefreshListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(final UserInfo userInfo) {
            Log.debug();
            if (postAdapter != null) {
                postAdapter.needReload = true;
                postAdapter.clearPosts();
            }
            if (tabSelected && isResumed()) {
                loadCardOrder();
            }
        }
    };

    /**
     * Requests the camera's required and optional permissions with request code 1. After a grant,
     * startSkinCare checks the fragment again before it opens skin care.
     */
    private final View.OnClickListener skinCareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (isDeviceUnsupported() || clickLocked || !ActivityChecker.isAlive(getActivity())) {
                return;
            }
            YMKSkincareLivecam.setSource(YMKSkincareLivecam.Source.LAUNCHER);

            clickLocked = true;
            setTilesClickable(false);
            final PermissionRequest request =
                    PermissionHelper.createPermissionDialog(getActivity(), R.string.permission_camera_fail)
                            .permissions(CameraCtrl.getRequiredPermissions())
                            .optionalPermissions(CameraCtrl.getOptionalPermissions())
                            .build();
            request.request().subscribe(new PermissionRequest.GrantedWithCodeCallback(request, 1) {
                @Override
                public void onGranted() {
                    startSkinCare();
                }
            }, RxUtils.ERROR_CONSUMER);
        }
    };

    /**
     * Builds the list with the header views, drops the footer when the feed is not used, registers
     * the account refresh listener, creates the banner ad controller and reads its config, and may
     * start the animation download.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final DebugTrace.TraceSpan trace = DebugTrace.begin("LauncherFragment", "onCreateView");
        adStateObservable = adManager.observeLoaded();
        View view = inflater.inflate(R.layout.fragment_launcher, container, false);
        // initListView from the base class builds the pull list and its footer; the fields below
        // reuse the list it created.
        initListView(inflater, view, null, Integer.valueOf(R.layout.bc_view_pf_footer));
        customHeader = true;
        listView = (ListView) pullListView;
        // Consultation mode and normal mode inflate different main and camera header layouts; both
        // views are added to the list below as non-selectable headers.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            mainHeaderView = inflater.inflate(R.layout.launcher_main_layout, listView, false);
            cameraHeaderView = inflater.inflate(R.layout.launcher_camera_layout, listView, false);
        } else {
            mainHeaderView = inflater.inflate(R.layout.launcher_main_new_layout, listView, false);
            cameraHeaderView = inflater.inflate(R.layout.launcher_camera_new_layout, listView, false);
            if (!LowMemoryRestriction.isBannerDisabled()) {
            }
        }
        // The footer is removed in consultation mode or when the BC page is disabled, which
        // matches the zero bottom space used in computeCameraHeight.
        if (shouldHideFooter()) {
            listView.removeFooterView(footerView);
        }
        // Header order sets the list positions: main header, camera header, then the optional
        // live-show card; addCardsLayout later appends the cards layout after these.
        listView.addHeaderView(mainHeaderView, null, false);
        listView.addHeaderView(cameraHeaderView, null, false);
        if (liveShowCardView != null) {
            listView.addHeaderView(liveShowCardView, null, false);
        }
        listView.setHeaderDividersEnabled(false);

        // Only the normal layout has its header sized by the layout listener.
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            addTrendingLayoutListener();
        }

        AccountManager.addListener(accountRefreshListener);
        adController = new AdController();
        readBannerAdConfig();
        // Each new view starts with the refresh flag set, so the first banner refresh uses the
        // launch-count rules for the banner ad.
        bannerNeedRefresh = true;
        trace.close();

        // The acne animation is downloaded only when the feature is enabled and its folder does
        // not exist yet; the disposable is handed to the activity's registry.
        File f = new File(DownloadFolderHelper.getAcneAnimationFolder());
        if (AcneDaily.isEnabled() && !f.exists()) {
            DisposableRegistry registry = (DisposableRegistry) getActivity();
            if (registry != null) {
                registry.addDisposable(startAcneDownload());
            }
        }

        meraAD = new Meri_Add_Wali_Class(getActivity());
        return view;
    }

    /**
     * Static pipeline: fetch the download list for one guid, then, on the computation scheduler,
     * take the first item's URL, download it into the temp folder and unzip it into the animation
     * folder. Errors at either stage are only logged.
     */
    public static io.reactivex.disposables.Disposable startAcneDownload() {
        return new NetworkApi.FetchGuidsBaseTask(Lists.newArrayList(new String[]{"ymk_acne_turn_head_animation"}))
                .fetch()
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe((io.reactivex.functions.Consumer<UrlListResponse>) response -> onDownloadItems(response),
                        (io.reactivex.functions.Consumer<Throwable>) error -> logDownloadItemError(error));
    }

    private static void onDownloadItems(UrlListResponse response) throws Exception {
        Log.debug("LauncherFragment", "GetDownloadItemResponse success");
        // Only the first item is used; an empty item list makes get(0) throw inside the consumer,
        // and RxJava passes that exception to the error consumer, which logs it.
        downloadAndUnzip(response.getItems().get(0).url);
    }

    private static void logDownloadItemError(Throwable error) throws Exception {
        Log.e("LauncherFragment", "GetDownloadItemResponse error" + error);
    }

    /**
     * The download goes to the temp folder and is unzipped from there into the animation folder,
     * whose existence onCreateView checks before starting another download.
     */
    private static io.reactivex.disposables.Disposable downloadAndUnzip(URI url) {
        final File file = new File(DownloadFolderHelper.getTempAcneAnimationFolder());
        return new DownloadRequestBuilder()
                .url(url)
                .destination(file)
                .maxConcurrency(TaskLimits.getMaxConcurrency())
                .taskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                .build()
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe((io.reactivex.functions.Consumer<DownloadResult>) result -> unzipDownloaded(file, result),
                        (io.reactivex.functions.Consumer<Throwable>) error -> logDownloadError(error));
    }

    private static void unzipDownloaded(File src, DownloadResult result) throws Exception {
        Log.debug("LauncherFragment", "download success");
        String folderPath = DownloadFolderHelper.getAcneAnimationFolder();
        File folder = new File(folderPath);
        // mkdirs also creates any missing parent folders.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        UnzipHelper.unzip(src, folder);
    }

    private static void logDownloadError(Throwable error) throws Exception {
        Log.e("LauncherFragment", "download error " + error);
    }

    @Override
    public void onDestroy() {
        // Removes registrations made earlier in the fragment's life: the account refresh listener,
        // the follow listener and, if it is still registered, the network receiver.
        AccountManager.removeListener(accountRefreshListener);
        RefreshManager.FOLLOW.unregister(followRefreshListener);
        if (receiverRegistered) {
            receiverRegistered = false;
            NetworkStateChecker.unregister(AppContext.get(), networkReceiver);
        }
        dailyHoroscopeVisible = false;
        // Releases the banner ad controller against the current activity before destroying it, as
        // onTabUnselected does.
        if (adController != null) {
            adController.release(getActivity());
            adController.destroy();
        }
        if (liveShowHelper != null) {
            liveShowHelper.release();
        }

        // Banners are reset here only when the activity has no session; when it has one, onStop
        // has already reset them.
        final LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null && !activity.hasSession() && bannerRequest != null) {
            LauncherBannerRequest.resetBanners(bannerRequest);
        }
        super.onDestroy();
    }

    @Override
    public void setupFooter() {
        super.setupFooter();
        footerView.setBackgroundColor(Color.parseColor("#DFDFDF"));
    }

    /**
     * The first call inflates the cards layout and adds it as a list header after the headers
     * added in onCreateView. Later calls reuse it.
     */
    private void addCardsLayout() {
        // Without a context nothing can be inflated, so the call does nothing.
        if (getContext() == null) {
            return;
        }

        // The layout is inflated once and added as a header only on that first pass, so repeated
        // calls do not add it to the list again.
        if (cardsLayout == null) {
            cardsLayout = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.launcher_cards_layout, listView, false);
            listView.addHeaderView(cardsLayout, null, false);
        }

        // A hidden cards layout in normal mode starts the horoscope fragment and card setup, which
        // later show the layout through showCardsLayout. A visible layout, or consultation mode,
        // only refreshes the impression tracking of every card group.
        if (cardsLayout.getVisibility() != View.VISIBLE && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            setupHoroscopeFragment();
            setupHoroscopeCard();
        } else {
            updateCardsVisibility(true, true, true, true);
        }
    }

    /**
     * True in consultation mode or when the BC page is disabled; onCreateView then removes the
     * footer, and computeCameraHeight uses a bottom space of 0.
     */
    private boolean shouldHideFooter() {
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() || LowMemoryRestriction.isBcPageDisabled();
    }

    // Sizes the header and camera areas once the list has been laid out
    private void addTrendingLayoutListener() {
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Width-to-height divisors for the header and camera areas. Example: a width of 1080
            // px gives a header of 1080 / 1.1428572 = 945 px and a camera area of 1080 / 1.3333334
            // = 810 px.
            final float headerRatio = 1.1428572F;
            final float cameraRatio = 1.3333334F;

            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right,
                    final int bottom, final int oldLeft, final int oldTop, final int oldRight,
                    final int oldBottom) {
                final DebugTrace.TraceSpan trace = DebugTrace.begin("LauncherFragment", "mTrendingList.onLayoutChange");
                final Activity activity = getActivity();
                if (ActivityChecker.isAlive(activity)) {
                    // The header height is the screen width in dp, converted to pixels and divided
                    // by headerRatio.
                    int headerHeight = (int) (ResourceUtils.dpToPx(
                            activity.getResources().getConfiguration().screenWidthDp) / headerRatio);
                    int newHeight = computeCameraHeight(v, headerHeight);

                    if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                        setCameraAreaHeight(newHeight);
                    }
                    setHeaderHeight(headerHeight);

                    // The listener removes itself after its first run with a live activity, so the
                    // sizes are computed once; while the activity is not alive it stays registered
                    // and tries again on the next layout.
                    v.removeOnLayoutChangeListener(this);
                }
                trace.close();
            }

            // Return the expected height of camera area
            private int computeCameraHeight(View v, int headerHeight) {
                int bottomSpace = (shouldHideFooter()) ? 0 :
                        ((int) Globals.getInstance().getResources().
                                getDimension(R.dimen.launcher_bottom_space));
                // Example: a measured list of 1800 px, a header of 945 and a bottom space of 0
                // give 855. If that is below the camera container's minimum height, the camera
                // size becomes widthPixels / 1.3333334, for example 810, and the result is 1800 -
                // 810 - 0 = 990.
                int newHeight = v.getMeasuredHeight() - headerHeight - bottomSpace;
                if (newHeight < Globals.getInstance().getResources().
                        getDimension(R.dimen.launcher_camera_area_container_height)) {
                    int cameraHeight = (int) (Globals.getInstance().getResources().getDisplayMetrics().widthPixels / cameraRatio);
                    newHeight = v.getMeasuredHeight() - cameraHeight - bottomSpace;
                }
                return newHeight;
            }

            private void setCameraAreaHeight(int newHeight) {
                // The layout params are reassigned only when the height actually changes, so an
                // unchanged height requests no new layout.
                if (cameraHeaderView.getLayoutParams().height != newHeight) {
                    ViewGroup.LayoutParams params = cameraHeaderView.getLayoutParams();
                    params.height = newHeight;
                    cameraHeaderView.setLayoutParams(params);
                }
            }

            private void setHeaderHeight(int headerHeight) {
                final AbsListView.LayoutParams params = (AbsListView.LayoutParams) mainHeaderView.getLayoutParams();
                params.height = headerHeight;
                // The new header height is applied in a runnable posted to the UI thread, not
                // directly inside the layout callback.
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainHeaderView.setLayoutParams(params);
                    }
                });
            }
        });
    }

    /**
     * Finds and wires every tile, button and pager, builds the trackers and the post adapter,
     * resets the shared editing status, runs first-launch defaults and starts the startup and IAP
     * subscriptions.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        final DebugTrace.TraceSpan trace = DebugTrace.begin("LauncherFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Set first so the first onStart refreshes the banner.
        firstStart = true;

        // A helper view used only for its visibility checks against listView; this class never
        // adds it to a layout.
        scrollContainer = new LauncherScrollView(getContext());
        bannerViewPager = (ViewPager) findView(R.id.launcher_banner_viewpager);
        liveOverlayPager = (LiveViewPager) findView(R.id.liveOverlayPager);
        // Touches on the live overlay pager are passed to the banner pager first; see
        // LiveViewPager.
        liveOverlayPager.setDelegateView(bannerViewPager);
        bannerIndicator = (IndicatorView) findView(R.id.launcher_banner_viewpager_indicator);
        extraButton = findView(R.id.launcherExtra);
        settingButton = findView(R.id.launcherSettingButton);
        naturalMakeupTile = (ObservableRelativeLayout) findView(R.id.launcherNaturalMakeupBtn);
        oneOnOneTile = (ObservableRelativeLayout) findView(R.id.one_on_one);
        oneOnOneBaTile = (ObservableRelativeLayout) findView(R.id.one_on_one_ba);
        oneOnOneImage = (ImageView) findView(R.id.one_to_one_tile_image_view);
        oneOnOneBackground = (ImageView) findView(R.id.one_to_one_tile_background);
        oneOnOneTitle = (TextView) findView(R.id.one_to_one_tile_title);
        dfpTile = (ObservableRelativeLayout) findView(R.id.launcher_dfp_parent);
        nativeAdTile = (ObservableRelativeLayout) findView(R.id.launcher_native_ad_tile);
        adManager.attach(nativeAdTile);
        promoteTile1 = (ObservableRelativeLayout) findView(R.id.launcherPromoteTile1);
        promoteTile2 = (ObservableRelativeLayout) findView(R.id.launcherPromoteTile2);
        // In consultation mode the skin-care camera button is looked up and hidden by its own mode
        // check; in normal mode the skin-care tile is shown and given its click handler.
        setupBrandWallTile();
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            setupSkinCareCamButton();
        } else {
            setupSkinCareTile();
        }
        makeupCamButton = findView(R.id.launcherMakeupCamBtn);
        makeupCamButton.setOnTouchListener(camTouchListener);
        makeupCamButton.setOnClickListener(camClickListener);

        // The try-more label shows until the preference records that it has been shown; on API 19
        // and lower it uses a different string.
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !PreferenceHelper.hasShownTryMore()) {
            tryMoreButton = (TextView) findView(R.id.tryMoreCamBtn);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                tryMoreButton.setText(R.string.skin_makeup_try_them);
            }
            tryMoreButton.setVisibility(View.VISIBLE);
        }

        tileBannerImage = (ImageView) findView(R.id.launcher_banner_tile);

        // promoteTile1 gets its click listener from setupPromoteTiles rather than here.
        naturalMakeupTile.setOnClickListener(naturalMakeupClickListener);
        oneOnOneBaTile.setOnClickListener(beautyAdvisorClickListener);
        promoteTile2.setOnClickListener(promoteTile2ClickListener);
        extraButton.setOnClickListener(extraClickListener);
        settingButton.setOnClickListener(settingClickListener);

        // A ListView holds only one scroll listener, so this wrapper passes each callback to the
        // trending listener and then to the bottom-bar listener.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            final private List<AbsListView.OnScrollListener> listeners =
                    ImmutableList.of(new TrendingScrollListener(),
                            new BottomBarScrollListener());

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                for (final AbsListView.OnScrollListener listener : listeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                for (final AbsListView.OnScrollListener listener : listeners) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        tilesScrollView = (HorizontalScrollView) findView(R.id.launcherTilesScrollView);
        final ViewGroup v = (ViewGroup) findView(R.id.launcherTilesRegion);
        // The tile row scrolls through TileTouchListener; in normal mode its idle callback sends
        // tile show events.
        final TileTouchListener tileTouchListener = new TileTouchListener(tilesScrollView, v, false, null, true);
        tilesScrollView.setOnTouchListener(tileTouchListener);

        // tileTracker watches the promote-type tiles inside the tile region, and bannerTracker
        // watches the banner pager inside the main area; onDestroyView releases both.
        tileTracker = new VisibilityTracker(v, dfpTile,
                brandWallButton, nativeAdTile, promoteTile1, promoteTile2, oneOnOneTile, oneOnOneBaTile);
        bannerTracker = new VisibilityTracker(findView(R.id.launcher_main_area), bannerViewPager);

        launcherShowPending = true;

        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            tileTouchListener.setOnScrollStateChangedListener(scrollState -> onScrollStateChangedForTile(scrollState));
        }
        if (!StoreProvider.CURRENT.isChina()) {
            YMKNetworkAPI.init(getActivity());
        }

        registerListeners();

        Log.debug("LauncherFragment", "setIntentFromCamera to false");

        // Resets the shared editing status so the launcher starts from a neutral state: not
        // processing, not aborted, not mirrored, no detected faces and undefined beauty and makeup
        // modes.
        StatusManager.getCurrent().setProcessing(false);
        StatusManager.getCurrent().setAborted(false);
        StatusManager.getCurrent().setMirrored(false);
        StatusManager.getCurrent().setDetectedFaces((Collection) Collections.emptyList());
        StatusManager.getCurrent().setBeautyMode(BeautyMode.UNDEFINED);
        StatusManager.getCurrent().setMakeupMode(MakeupMode.UNDEFINED, true);
        // The GL maximum texture size is read from GLInfo only while the stored value is 0 and is
        // then cached in preferences, so later launches read the stored value.
        final int cachedGLMaxTextureSize = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        final int GL_MAX_TEXTURE_SIZE;
        if (cachedGLMaxTextureSize == 0) {
            GL_MAX_TEXTURE_SIZE = GLInfo.MAX_TEXTURE_SIZE;
            PreferenceHelper.setInt("TEXTURE_MAX_SIZE", GL_MAX_TEXTURE_SIZE);
        } else
            GL_MAX_TEXTURE_SIZE = cachedGLMaxTextureSize;
        Log.debug("LauncherFragment", "GL_MAX_TEXTURE_SIZE=" + GL_MAX_TEXTURE_SIZE);

        // The first launch sets high photo quality and the default general and camera settings.
        if (PreferenceHelper.isFirstLaunch()) {
            PreferenceHelper.setPhotoQuality(PhotoQuality.HIGH);
            PreferenceHelper.initDefaultSettings();
            PreferenceHelper.initDefaultCameraSettings();
            final Integer systemRamMb = DeviceUtils.getSystemRamMb();
            if (systemRamMb != null) {
                systemRamMb.toString();
            }
        }

        ConsultationModeUnit.setPreviewText(findView(R.id.consultation_mode_preview_text));

        // When consultation is the quick-launch default but the activity is not in consultation
        // mode, a configured promotion action URL may open another screen and finish the launcher.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !isConsultationMode()) {
            handleDeeplinkPromotion();
        }

        setupAppIndexing();
        // The adapter overrides setLoadEnabled so loading stays off whenever trending is disabled
        // for low memory, whatever value the caller passes.
        postAdapter = new FollowingPostListAdapter(getActivity(), listView,
                R.layout.bc_view_item_following_post, null, null,
                new BasePostListFragment.TouchCallback()) {
            @Override
            public void setLoadEnabled(final boolean enabled) {
                super.setLoadEnabled(!LowMemoryRestriction.isTrendingDisabled() && enabled);
            }
        };
        // Pull-to-refresh starts disabled; enableTrendingCard turns it on when the card list
        // includes trending.
        swipeRefreshLayout.setEnabled(false);

        BaiduAutoUpdateUtils.INSTANCE.checkUpdate(getActivity());

        setupStartupSubscriptions();
        trace.close();

        // In debuggable or beta builds, tapping the logo opens the test settings screen.
        if (DebugFlags.isDebuggable() || TestConfigHelper.getInstance().isBeta()) {
            findView(R.id.launcherLogo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getAppContext(), TestSettingActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Only the idle state counts, so tile show events are sent once the tile row stops moving.
     */
    private void onScrollStateChangedForTile(int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.debug("LauncherTileBanner", "send show event from OnScrollStateChangedListener");
            sendTileShowEvents();
        }
    }

    /**
     * The host activity must implement ActivityProvider and DisposableRegistry, or the casts
     * throw. Startup work subscribes for one emission and IAP work for every emission, and both
     * disposables go to the activity.
     */
    private void setupStartupSubscriptions() {
        FragmentActivity a = getActivity();
        if (ActivityChecker.isAlive(a)) {
            ActivityProvider activityProvider = (ActivityProvider) a;
            DisposableRegistry disposableRegistry = (DisposableRegistry) a;
            Observable<Activity> o = activityProvider.observeActivity();
            disposableRegistry.addDisposable(subscribeStartup(o));
            disposableRegistry.addDisposable(subscribeIap(o));
        }
        ToastUtils.setBackgroundColor(ResourceUtils.getColor(R.color.alert_dialog_background_color_pink));
    }

    /**
     * take(1) limits startupConsumer to the first activity emission; errors go to an empty
     * consumer.
     */
    private io.reactivex.disposables.Disposable subscribeStartup(Observable<Activity> o) {
        return o
                .take(1L)
                .observeOn(MoreSchedulers.background())
                .subscribe(startupConsumer, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * With no take limit, iapConsumer runs for each emission of observeActivity.
     */
    private io.reactivex.disposables.Disposable subscribeIap(Observable<Activity> o) {
        return o
                .observeOn(MoreSchedulers.background())
                .subscribe(iapConsumer, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    private void setupSkinCareTile() {
        skinCareTile = (ObservableRelativeLayout) findView(R.id.launcherSkinCareTile);
        // onActivityCreated calls this only outside consultation mode, so this branch is the one
        // that shows the tile and sets its click handler.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            skinCareTile.setVisibility(View.GONE);
        } else {
            skinCareTile.setVisibility(View.VISIBLE);
            skinCareTile.setOnClickListener(skinCareClickListener);
        }
    }

    private void setupSkinCareCamButton() {
        skinCareCamButton = findView(R.id.launcherSkinCareCamBtn);
        // onActivityCreated calls this only in consultation mode, so this check hides the camera
        // button there.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            skinCareCamButton.setVisibility(View.GONE);
        } else {
            skinCareCamButton.setVisibility(View.VISIBLE);
            skinCareCamButton.setOnClickListener(skinCareClickListener);
        }
    }

    private void setupBrandWallTile() {
        brandWallButton = (ObservableRelativeLayout) findView(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            brandWallButton.setVisibility(View.GONE);
        } else {
            brandWallButton.setOnClickListener(brandWallClickListener);
        }
    }

    /**
     * Shows the last known answer at once from a per-user key in the key-value store, then asks
     * the server metadata. The answer is stored under the same key and applied to the tile; a
     * metadata error leaves the cached state showing.
     */
    private void refreshBrandWallVisibility() {
        // Looked up again on each call, replacing the reference set by setupBrandWallTile.
        brandWallButton = (ObservableRelativeLayout) findView(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            // No need to query cache and server
            return;
        }
        final String cacheKey = AccountManager.getUserKey("CUSTOM_KEY_LAUNCHER_BRAND_CACHE");
        if (KeyValueStore.getInstance().getBoolean(cacheKey)) {
            brandWallButton.setVisibility(View.VISIBLE);
        } else {
            brandWallButton.setVisibility(View.GONE);
        }
        ServerMetadata.fetch().done(new PromisedTask.Callback() {
            @Override
            protected void onDone(final Object model) {
                onMetadata((ServerMetadata) model);
            }

            protected void onMetadata(ServerMetadata metadata) {
                boolean show = LauncherUtility.hasBrandWall(metadata);
                KeyValueStore.getInstance().putBoolean(cacheKey, show);
                brandWallButton.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onError(final PromisedTask.TaskError error) {
                super.onError(error);
            }
        });
    }

    @Override
    public void onStart() {
        final DebugTrace.TraceSpan trace = DebugTrace.begin("LauncherFragment", "onStart");
        super.onStart();
        // Marks the shared status as being on the launcher.
        StatusManager.getCurrent().setImagePath("launcher");
        StatusManager.getCurrent().setLegacyFlag(true);
        // App indexing connects and starts the launcher action on every start; onStop ends the
        // action and disconnects.
        if (appIndexer != null) {
            appIndexer.connect();
            appIndexer.start(appIndexAction);
        }
        // Banners are rebuilt only when the fragment is user-visible or on its first start, using
        // the current static refresh flag.
        if (userVisible || firstStart) {
            firstStart = false;
            refreshBanner(bannerNeedRefresh);
        }
        trace.close();
    }

    @Override
    public void onStop() {
        if (appIndexer != null) {
            appIndexer.end(appIndexAction);
            appIndexer.disconnect();
        }

        // The pending page flip of the banner pager is cancelled; when the activity has a session,
        // the banners are also reset.
        if (bannerRequest != null) {
            bannerRequest.cancelNextPage();
        }
        final LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null && activity.hasSession()
                && bannerRequest != null) {
            LauncherBannerRequest.resetBanners(bannerRequest);
        }
        super.onStop();
    }

    /**
     * Ends the visible period: ends analytics for a visible launcher, reports viewed posts for a
     * selected tab, resets the tile guards and removes pending rotation runnables and one-shot
     * layout listeners.
     */
    @Override
    public void onPause() {
        // The follow listener stays registered while the launcher is away, so follow changes made
        // on other screens reach the adapter; onTabSelected removes it.
        RefreshManager.FOLLOW.register(followRefreshListener);
        if (userVisible) {
            endLauncherEvent();
        }
        if (tabSelected) {
            reportPostsViewed();
        }
        // Records that the launcher has been paused once; onUpdate shows the settings badge for
        // new notices only after this is true.
        PreferenceHelper.setBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", true);
        // Clearing these guards makes the next onResume or tab selection set up the promote tiles,
        // the dfp tile and the one-on-one tile again.
        tileInitialized = false;
        Globals.getInstance().setPausedPage("launcher");
        dfpPending = true;
        Globals.removeCallbacks(dfpRotationRunnable);
        oneOnOnePending = true;
        Globals.removeCallbacks(oneOnOneRotationRunnable);
        if (dfpLayoutListener != null) {
            dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }
        if (oneOnOneLayoutListener != null) {
            oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }
        super.onPause();
    }

    /**
     * Runs once per visible period, as set by oneOnOnePending. The index advances before the
     * check, so each new visit starts from the next one-on-one banner; showOneOnOneTile carries
     * that index into its new RotatingBanner.
     */
    private void updateOneOnOneTile() {
        if (!oneOnOnePending) {
            return;
        }
        oneOnOnePending = false;

        if (oneOnOneBannerManager != null) {
            oneOnOneBannerManager.advanceIndex();
        }

        checkOneOnOneTileShow();
    }

    private void checkOneOnOneTileShow() {
        // The user id is read before the network chain starts, so the decision uses the account
        // that was signed in when the check began.
        final Long userId = AccountManager.getUserId();
        final DisposableRegistry disposableRegistry = (DisposableRegistry) getActivity();
        // Without an activity nothing is checked and both tiles keep their current state.
        if (disposableRegistry == null) {
            return;
        }
        // Chain: initialize the consultation manager, let fetchServiceHours validate it and
        // combine service hours with server time, all on io; the Boolean result or any error
        // arrives on the main thread. Every exception in the chain, including the ones
        // fetchServiceHours throws on purpose, hides both one-on-one tiles.
        disposableRegistry.addDisposable(DoNetworkManager.initialize().toSingle()
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<DoNetworkManager, SingleSource>) manager -> fetchServiceHours(manager)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<Boolean>) serviceHoursValid -> onServiceHoursChecked(userId, serviceHoursValid),
                        (io.reactivex.functions.Consumer<Throwable>) throwable -> onOneOnOneCheckError(throwable)));
    }

    /**
     * Rejects by throwing: for an unsupported device, for consultation disabled in the init
     * response, or for a guest when a legal-age check is needed. It also stores the minimum app
     * version and minimum age from the init response. A missing init response or app version skips
     * those reads and the consult check instead of failing.
     */
    private SingleSource fetchServiceHours(DoNetworkManager doNetworkManager) throws Exception {
        if (!DeviceCapability2.isFastPathEnabled()) {
            throw new Exception("Device not supported");
        }
        if (doNetworkManager != null &&
                doNetworkManager.initResponse != null && doNetworkManager.initResponse.misc != null &&
                doNetworkManager.initResponse.misc.appVer != null) {
            minimumAppVersion = doNetworkManager.initResponse.misc.appVer.minimum;
            minAge = doNetworkManager.initResponse.misc.minAge;
            if (!doNetworkManager.initResponse.enableConsult) {
                throw new Exception("doNetworkManager.initResponse.enableConsult = " + doNetworkManager.initResponse);
            }
        }

        if (VideoConsultationUtility.needsLegalAgeCheck() &&
                AccountManager.getAccount() == null) {
            throw new Exception("Guest user under valid age");
        }

        // Both requests run, and the result comes only from their combined data through
        // isInServiceHours.
        return io.reactivex.Single.zip(DoNetworkBrand.serviceHours().toSingle(),
                DoNetworkMisc.serverTime().toSingle(),
                (serviceHoursResult, serverTime) -> isInServiceHours(serviceHoursResult, serverTime));
    }

    /**
     * A null result from either request becomes an exception, so the chain's error path hides the
     * tiles.
     */
    private static Boolean isInServiceHours(DoNetworkBrand.ServiceHoursResult serviceHoursResult,
            DoNetworkMisc.ServerTime serverTime) throws Exception {
        if (serviceHoursResult == null || serverTime == null) {
            throw new IllegalArgumentException("serviceHoursResult == null || serverTime == null");
        }
        return VideoConsultationUtility.isInServiceHours(serviceHoursResult.getData(), serverTime.getData());
    }

    /**
     * A null user id means a guest, who gets the regular tile directly; a signed-in user goes
     * through the BA check first.
     */
    private void onServiceHoursChecked(Long userId, Boolean serviceHoursValid) throws Exception {
        if (userId == null) {
            // visitor
            showOneOnOneTile(serviceHoursValid);
        } else {
            checkBaAndShowTile(userId.longValue(), serviceHoursValid);
        }
    }

    private void onOneOnOneCheckError(Throwable throwable) throws Exception {
        DoNetworkManager.logger().error("LauncherFragment", "[checkOneOnOneTileShow] onError:" + throwable);
        AppContext.runOnMainThread(() -> hideOneOnOneTiles());
    }

    private void checkBaAndShowTile(final long userId, final Boolean serviceHoursValid) {
        // Outcomes in order: a BA record shows the BA tile; otherwise an account age of at least
        // minAge shows the regular tile and logs eligibility; otherwise both tiles hide. Example:
        // minAge 18 and age 17 hide them, while a minAge never filled in stays 0.
        DoNetworkBA.isBA(userId, true).done(new PromisedTask.Callback() {
            @Override
            protected void onDone(final Object data) {
                onResult((DoNetworkBA.Result) data);
            }

            protected void onResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                if ((DoNetworkBA.IsBAResult) result.getData() != null) {
                    showOneOnOneBaTile();
                } else if (AccountManager.getAge(new Date()) >= minAge) {
                    showOneOnOneTile(serviceHoursValid);
                    VideoConsultationUtility.logEligible();
                } else {
                    hideOneOnOneTiles();
                }
            }

            @Override
            protected void onError(final PromisedTask.TaskError error) {
                DoNetworkManager.logger().error("LauncherFragment", "[onError]isBA:" + error);
                // The tile update is posted to the UI thread.
                Globals.runOnUiThread(() -> showTileIfOnline(serviceHoursValid));
            }

            // Still show the tile when the BA query fails but the network is available
            private void showTileIfOnline(Boolean valid) {
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    showOneOnOneTile(valid);
                } else {
                    hideOneOnOneTiles();
                }
            }
        });
    }

    private void showOneOnOneBaTile() {
        oneOnOneBaTile.setVisibility(View.VISIBLE);
        oneOnOneTile.setVisibility(View.GONE);
    }

    private void showOneOnOneTile(final Boolean serviceHoursValid) {
        // Banner content is rebuilt only when the activity passes the permission check; otherwise
        // the tile is shown with the content it already has.
        if (PermissionChecker.of(getActivity()).pass()) {
            // The previous manager's index is carried into the new RotatingBanner so rotation
            // continues from there; the first call starts at 0.
            int oneOnOneBannerIndex = 0;
            if (oneOnOneBannerManager != null) {
                oneOnOneBannerIndex = oneOnOneBannerManager.getCurrentIndex();
            }
            oneOnOneBannerManager = new RotatingBanner(BannerUtils.BannerAdUnitType.ONE_ON_ONE,
                    oneOnOneBannerIndex);
            final BannerPrototype.BannerInfo banner = oneOnOneBannerManager.loadBanners();
            // With no banner data the tile shows the built-in icon and default title, clears the
            // background and gets a click with no uri, which takes the version and login path in
            // onOneOnOneClick; no rotation is scheduled.
            if (banner == null) {
                GlideHelper.with(oneOnOneTile)
                        .load(Integer.valueOf(R.drawable.ico_tile_ba_01_n))
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .into(oneOnOneImage);
                oneOnOneImage.setVisibility(View.VISIBLE);
                oneOnOneTitle.setText(R.string.one_on_one_consultation_tile_default_new);
                oneOnOneBackground.setImageDrawable(null);
                oneOnOneTile.setOnClickListener(new OneOnOneClickListener(null));
                oneOnOneBanner = null;
            } else {
                GlideHelper.with(oneOnOneTile)
                        .load(banner.path)
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .into(oneOnOneBackground);
                oneOnOneImage.setVisibility(View.GONE);
                oneOnOneTitle.setText(banner.name);
                oneOnOneShownAt = System.currentTimeMillis();
                oneOnOneBanner = banner;
                oneOnOneTile.setOnClickListener(new OneOnOneClickListener(banner.uri));
                Globals.removeCallbacks(oneOnOneRotationRunnable);
                postDelayed(oneOnOneRotationRunnable,
                        BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(),
                                oneOnOneBanner.position - 1));
            }
        }
        // If the tile is already visible, SHOW is logged at once (repeats of the same position are
        // dropped in logPromoteTileEvent); otherwise a one-shot layout listener logs it after the
        // next layout if the tile is visible then.
        oneOnOneTile.setVisibility(View.VISIBLE);
        if (tileTracker.isVisible(oneOnOneTile)) {
            YMKLauncherPromoteTileEvent.setShown(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), true);
            logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW,
                    BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner);
            Log.debug("LauncherTileBanner", "send mOneOnOneBtn show event in showVideoConsultationUserTile");
        } else {
            if (oneOnOneLayoutListener == null) {
                oneOnOneLayoutListener = new OneOnOneLayoutListener();
            }
            oneOnOneTile.addOnLayoutChangeListener(oneOnOneLayoutListener);
        }

        View newIconView = oneOnOneTile.findViewById(R.id.one_to_one_new_icon);
        if (newIconView != null) {
            newIconView.setVisibility(LauncherUtility.isBadgeNew("TILE_NEW_BADGE_ONE_TO_ONE") ?
                    View.VISIBLE : View.GONE);
        }

        // serviceHoursValid is null when the rotation check calls this, and the in-service icon is
        // then left as it is. Otherwise the icon shows only within service hours and while no NEW
        // badge is showing.
        View serviceHoursView = oneOnOneTile.findViewById(R.id.in_service_hours_icon);
        if (serviceHoursView != null && serviceHoursValid != null) {
            serviceHoursView.setVisibility(!serviceHoursValid.booleanValue() || LauncherUtility.isBadgeNew("TILE_NEW_BADGE_ONE_TO_ONE") ?
                    View.GONE : View.VISIBLE);
        }

        oneOnOneBaTile.setVisibility(View.GONE);
    }

    private void hideOneOnOneTiles() {
        oneOnOneBaTile.setVisibility(View.GONE);
        oneOnOneTile.setVisibility(View.GONE);
    }

    /**
     * Only a LauncherActivity host preloads its leave ad; any other host is ignored.
     */
    private void preloadLeaveAd() {
        FragmentActivity a = getActivity();
        if (a instanceof LauncherActivity) {
            DebugTrace.TraceSpan trace = DebugTrace.begin("LauncherFragment", "preloadLeaveAd");
            ((LauncherActivity) a).preloadLeaveAd();
            trace.close();
        }
    }

    /**
     * Consultation mode always hides the dfp tile. Otherwise the setup runs once per visible
     * period and, unlike the one-on-one tile, starts again from index 0 on each visit.
     */
    private void updateDfpTile() {
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            dfpTile.setVisibility(View.GONE);
            return;
        }
        if (!dfpPending) {
            return;
        }
        dfpPending = false;

        if (dfpBannerManager != null) {
            dfpBannerManager.setCurrentIndex(0);
        }

        setupDfpBanner();
    }

    /**
     * Skipped until onActivityCreated has found tileBannerImage. A new RotatingBanner is built
     * with the current index on every call.
     */
    private void setupDfpBanner() {
        if (tileBannerImage == null) {
            return;
        }

        int dfpBannerIndex = 0;
        if (dfpBannerManager != null) {
            dfpBannerIndex = dfpBannerManager.getCurrentIndex();
        }
        dfpBannerManager = new RotatingBanner(BannerUtils.BannerAdUnitType.DEDEFP,
                dfpBannerIndex);
        BannerPrototype.BannerInfo banner = dfpBannerManager.loadBanners();

        // No downloaded banner yet: the tile hides and a listener waits for the download, then
        // runs this setup again on the UI thread.
        if (banner == null) {
            Log.debug("TileBanner", "No Data, Add Callback and wait");
            dfpTile.setVisibility(View.GONE);
            dfpBannerManager.setListener(() -> onDfpBannerDownloaded());
        } else {
            Log.debug("TileBanner", "Get banner: " + banner.path);
            bindDfpBanner(banner);
            // Removes any pending rotation post before scheduling the next one.
            Globals.removeCallbacks(dfpRotationRunnable);
            postDelayed(dfpRotationRunnable,
                    BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(),
                            dfpBanner.position - 1));
        }
    }

    /**
     * The listener clears itself first, so one download triggers one setup.
     */
    private void onDfpBannerDownloaded() {
        Log.debug("TileBanner", "Banner Downloaded");
        dfpBannerManager.setListener(null);
        Globals.runOnUiThread(() -> refreshDfpBanner());
    }

    private void refreshDfpBanner() {
        setupDfpBanner();
    }

    /**
     * Binds the image, click handler and deeplink tag, records the display time and the current
     * banner, then logs SHOW now if the tile is visible or after the next layout otherwise.
     */
    private void bindDfpBanner(BannerPrototype.BannerInfo banner) {
        tileBannerImage.setImageDrawable(banner.getDrawable());
        dfpTile.setVisibility(View.VISIBLE);
        tileBannerImage.setOnClickListener(tileBannerClickListener);
        if (banner.uri != null) {
            tileBannerImage.setTag(banner.uri);
        }

        tileBannerShownAt = System.currentTimeMillis();
        dfpBanner = banner;
        if (tileTracker.isVisible(dfpTile)) {
            YMKLauncherPromoteTileEvent.setShown(BannerUtils.BannerAdUnitType.DEDEFP.getType(), true);
            logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW,
                    BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner);
            Log.debug("LauncherTileBanner", "send mDfpBtn show event in setupTileBannerContent");
        } else {
            if (dfpLayoutListener == null) {
                dfpLayoutListener = new DfpLayoutListener();
            }
            dfpTile.addOnLayoutChangeListener(dfpLayoutListener);
        }
    }

    /**
     * A null banner logs nothing. SHOW events are dropped when the tile type's last logged
     * position is the same: showing position 3 twice in a row sends one event, and moving to
     * position 4 sends another. CLICK events are always sent.
     */
    private static void logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation operation, String tileName, BannerPrototype.BannerInfo banner) {
        if (banner == null) {
            return;
        }
        if (operation == YMKLauncherPromoteTileEvent.Operation.SHOW) {
            if (YMKLauncherPromoteTileEvent.getLastPosition(tileName) == banner.position) {
                return;
            }
            YMKLauncherPromoteTileEvent.setLastPosition(tileName, banner.position);
        }
        YMKLauncherPromoteTileEvent.Builder builder = new YMKLauncherPromoteTileEvent.Builder(operation).setBanner(banner);
        new YMKLauncherPromoteTileEvent(builder).send();
    }

    private static void postDelayed(Runnable r, long durationMs) {
        Globals.postDelayed(r, durationMs);
    }

    private void checkDfpRotation() {
        if (dfpBanner == null) {
            return;
        }
        // Elapsed time and period are compared in whole seconds. Example: a 5000 ms period after
        // 4.9 s on screen gives 4 >= 5, which is false, so there is no rotation; at 5.0 s it
        // rotates. A tile the tracker does not see never rotates here.
        if (tileTracker.isVisible(dfpTile) && (int) ((System.currentTimeMillis() - tileBannerShownAt) / 1000L)
                >= BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner.position - 1) / 1000L) {
            setupDfpBanner();
        }
    }

    private void checkOneOnOneRotation() {
        // Same rule as the dfp check, also requiring a current banner; passing null for service
        // hours leaves the in-service icon as it is.
        if (tileTracker.isVisible(oneOnOneTile) && oneOnOneBanner != null && (int) ((System.currentTimeMillis() - oneOnOneShownAt) / 1000L)
                >= BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner.position - 1) / 1000L) {
            showOneOnOneTile((Boolean) null);
        }
    }

    private boolean isConsultationMode() {
        return ConsultationModeUnit.isConsultationMode(getActivity());
    }

    /**
     * Skipped without an activity or when the launching intent sets FLAG_PREVENT_GO_PROMOTION. On
     * success the launcher finishes; a failure is logged twice and a dismissible
     * unsupported-deeplink dialog is shown, leaving the launcher open.
     */
    private void handleDeeplinkPromotion() {
        if (getActivity() == null ||
                getActivity().getIntent().getBooleanExtra("FLAG_PREVENT_GO_PROMOTION", false)) {
            return;
        }

        if (ConsultationModeUnit.getPromotionActionUrl().hasActionUrl()) {
            try {
                ActionUrlHelper.startActivityByActionUrl(ConsultationModeUnit.getPromotionActionUrl().getActionUrl(), getActivity(), new Intent());
                getActivity().finish();
            } catch (Throwable throwable) {
                Log.debug("LauncherFragment", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ConsultationLogger.logDebugWithError("LauncherFragment", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ActionUrlHelper.showMessageDialog(getActivity(), R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * The indexed URI combines the package name, the launcher host string and fixed query
     * parameters; onStart and onStop start and end this action.
     */
    private void setupAppIndexing() {
        appIndexer = AppIndexClient.getInstance();
        appIndexAction = appIndexer.createAction(
                Uri.parse("android-app://" + AppContext.get().getPackageName() + "/ymk/" +
                        getResources().getString(R.string.host_launcher) +
                        "/?Type=&SourceType=appindexing&SourceId=launcher"),
                getResources().getString(R.string.appindex_title_launcher),
                "Face Makeup  - Makeover Studio");
    }

    /**
     * Paired with unregisterListeners in onDestroyView; this fragment receives onUpdate calls
     * while a NetworkManager instance exists.
     */
    private void registerListeners() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            networkManager.addListener(this);
        }
        AccountManager.addListener(accountChangeListener);
    }

    private void unregisterListeners() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            networkManager.removeListener(this);
        }
        AccountManager.removeListener(accountChangeListener);
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached and dropped first, so later callbacks see a null postAdapter;
        // then the listeners, banner caches, native ad and both trackers are released before the
        // base class destroys the view.
        listView.setAdapter(null);
        postAdapter = null;
        unregisterListeners();
        LauncherBannerRequest.clearBannerCaches();
        adManager.onDestroy();
        tileTracker.release();
        bannerTracker.release();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        final DebugTrace.TraceSpan trace = DebugTrace.begin("LauncherFragment", "onResume");
        // Counted before the base call; the first resume sends the show event with isSavingPage
        // false, later resumes with true.
        ++resumeCount;
        super.onResume();
        if (liveShowHelper != null) {
            liveShowHelper.resume();
        }
        BrandCampaignPreference.getInstance().refresh();

        // Clears any press state left by the tap that led away and installs the dimming listener
        // again on the tiles that exist.
        dfpTile.setPressed(false);
        nativeAdTile.setPressed(false);
        setPressListeners(naturalMakeupTile, oneOnOneBaTile, oneOnOneTile, skinCareTile,
                promoteTile1, promoteTile2, brandWallButton);

        setupPromoteTiles();
        // A synthetic ACTION_CANCEL at (-1, -1) makes camTouchListener restore the camera button
        // to full alpha.
        long now = System.currentTimeMillis();
        makeupCamButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, -1.0f, -1.0f, 0));

        if (userVisible || firstStart) {
            sendLauncherShowEvent(resumeCount != 1);
        }
        // The first resume with the tab selected only clears firstResume; later ones repeat the
        // launcher-visible work and reset card show tracking.
        if (tabSelected) {
            if (firstResume) {
                firstResume = false;
            } else {
                onLauncherVisible(true);
                updateCardsVisibility(true, true, true, true);
            }
        }
        Globals.getInstance().setPausedPage((String) null);

        // Tiles become clickable and the click lock is released; every navigation handler relies
        // on this when the launcher comes back.
        setTilesClickable(true);
        clickLocked = false;
        updateNewBadges();
        // The image of the last edit is released from the view engine and the status cache is
        // cleared, leaving no current image (id -1 and no id list).
        final long imageId = StatusManager.getCurrent().getImageId();
        ViewEngine.getInstance().release(imageId);
        StatusManager.getCurrent().clearStatusCache();
        StatusManager.getCurrent().setImageId(-1L, sourceId);
        StatusManager.getCurrent().setImageIds(null, sourceId);
        BaseActivity.setLastPageId("");
        // With the live demo auto-start enabled, the landscape camera opens after 2 s and the
        // launcher finishes.
        if (LiveDemoConfigHelper.getInstance().isEnabled() && LiveDemoConfigHelper.getInstance().isAutoStart()) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(getAppContext(), CameraLandscapeActivity.class);
                    startActivity(intent);
                    finishActivity();
                }
            }, 2000L);
        }
        // The account refresh listener sets needReload; fetching the card order again lets the
        // adapter reload.
        if (postAdapter != null && postAdapter.needReload) {
            loadCardOrder();
        }
        // Visible positions, brand-wall visibility and the dfp tile are refreshed at the end of
        // each resume; updateDfpTile does nothing unless the tile is pending.
        logVisiblePositions();
        refreshBrandWallVisibility();
        updateDfpTile();
        trace.close();
    }

    /**
     * Null tiles are skipped, such as skinCareTile in consultation mode, where it is never looked
     * up.
     */
    private void setPressListeners(final ObservableRelativeLayout... views) {
        for (ObservableRelativeLayout view : views) {
            if (view != null) {
                view.setOnPressStateChangeListener(pressStateListener);
                view.setPressed(false);
            }
        }
    }

    /**
     * The cards layout starts shifted down by the bottom-space dimension, and showCardsLayout
     * later animates translationY back to 0; then the card order is fetched.
     */
    private void setupHoroscopeCard() {
        horoscopeView = findView(R.id.daily_horo_fragment);
        noNetworkView = findView(R.id.launcher_horoscope_no_network);

        bottomSpace = Globals.getInstance().getResources().
                getDimension(R.dimen.launcher_bottom_space);
        cardsLayout.setTranslationY(bottomSpace);
        loadCardOrder();
    }

    /**
     * Fetches the ordered card keys and applies them on the main thread; fetch errors go to an
     * empty consumer, so the current order stays.
     */
    private void loadCardOrder() {
        new NetworkApi.FetchPresetTask()
                .fetch()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<String>>() {
                    @Override
                    public void accept(final List<String> cardList) throws Exception {
                        updateCardOrder(cardList);
                    }
                }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * Returns false without changes when either the list or the cards layout is missing;
     * loadCardOrder ignores the result.
     */
    private boolean updateCardOrder(final Collection<String> cardList) {
        if (cardList == null || cardsLayout == null) {
            return false;
        }
        hideUnselectedCards(cardList);
        reorderCards(cardList);
        enableTrendingCard(cardList);
        return true;
    }

    private void hideUnselectedCards(final Collection<String> cardList) {
        // The live schedule card is enabled or disabled by membership in the list instead of being
        // hidden, which is why the loop below skips its key.
        if (liveScheduleCard != null) {
            liveScheduleCard.setEnabled(new HashSet<>(cardList).contains("card_live_schedule"));
        }

        // Hide the cards that are not included in the list
        for (final String key : cardViewIdsMap.keySet()) {
            if ("card_live_schedule".equals(key) ||
                    cardList.contains(key)) {
                continue;
            }
            final Integer id = cardViewIdsMap.get(key);
            if (id == null) {
                continue;
            }
            final View view = cardsLayout.findViewById(id);
            if (view == null) {
                continue;
            }
            // Example: with the list [card_target, card_horoscope], the brand schedule and feature
            // room cards become GONE; this code never makes a hidden card visible again.
            view.setVisibility(View.GONE);
        }
    }

    private void reorderCards(final Iterable<String> cardList) {
        // Reorder cards according to the list
        for (final String key : cardList) {
            final Integer id = cardViewIdsMap.get(key);
            if (id == null) {
                continue;
            }
            final View view = cardsLayout.findViewById(id);
            if (view == null) {
                continue;
            }
            // Removing and adding again moves each listed card to the end in list order, so listed
            // cards end up after all others. Example: [card_target, card_horoscope] leaves target,
            // then horoscope, last. A repeated key moves its card to the end again.
            cardsLayout.removeView(view);
            cardsLayout.addView(view);
        }
    }

    private void enableTrendingCard(final Collection<String> cardList) {
        // Enable the trending card if the list includes it
        if (cardList.contains("card_trending") &&
                postAdapter != null &&
                !LowMemoryRestriction.isTrendingDisabled() && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            // Post loading and pull-to-refresh are turned on only when every condition holds;
            // nothing here turns them off.
            postAdapter.setLoadEnabled(true);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    private void showCardsLayout(boolean showNewsFeeds) {
        // Returns when the activity check fails or the layout is already visible, so the slide-in
        // runs once each time the layout becomes visible.
        if (!ActivityChecker.check(getActivity()).pass() ||
                cardsLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // An expanded live-show card makes the horoscope collapse first.
        if (liveShowExpanded) {
            horoscopeFragment.setExpanded(false);
        }
        // The animation waits until the horoscope fragment is ready and the activity still passes
        // the permission check; it moves translationY from its current offset to 0 over one second
        // after a 100 ms delay.
        horoscopeFragment.runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (!PermissionChecker.of(getActivity()).pass()) {
                    return;
                }

                ObjectAnimator animator = ObjectAnimator.ofFloat(cardsLayout,
                        View.TRANSLATION_Y,
                        new float[]{0.0F})
                        .setDuration(translateDurationMs);
                animator.setStartDelay(100L);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Result-page cards, the leave-ad preload and the first post page start
                        // only after the slide-in ends.
                        setupResultPageCards();
                        preloadLeaveAd();

                        if (postAdapter != null && !LowMemoryRestriction.isTrendingDisabled()) {
                            postAdapter.loadFirstPage();
                        }
                        super.onAnimationEnd(animation);
                    }
                });
                if (firstCardAnimation) {
                    animator.setInterpolator(new OvershootInterpolator(4.0F));
                }
                animator.start();
                firstCardAnimation = false;
            }
        });

        // Visibility is set at once, before the animation runs, and the early return above checks
        // it.
        cardsLayout.setVisibility(View.VISIBLE);
        noNetworkView.setVisibility(showNewsFeeds ? View.GONE : View.VISIBLE);

        // Without news feeds the no-network view shows and the receiver waits for a connection,
        // then calls reload.
        if (!showNewsFeeds) {
            Context c = getAppContext();
            if (c != null) {
                receiverRegistered = true;
                NetworkStateChecker.register(c, networkReceiver);
            }
        }
    }

    /**
     * Each flag selects one group to check. With reset the group's show tracking is cleared first,
     * so the next visible check sends its SHOW event again; without reset, a group already
     * reported stays silent. Visibility comes from scrollContainer's checks against listView.
     */
    private void updateCardsVisibility(boolean reset, boolean postAndResult,
            boolean horoscope, boolean liveCard) {
        if (horoscope && horoscopeView != null &&
                horoscopeView.getVisibility() == View.VISIBLE) {
            if (reset) {
                HoroscopeShowTracker.reset();
            }
            // The recommendation counts as shown only when the horoscope is visible and its bottom
            // edge lies inside the list.
            boolean postVisible = scrollContainer.isViewShown(horoscopeView);
            HoroscopeShowTracker.onShow(postVisible, postVisible && scrollContainer.isViewBottomShown(horoscopeView));
        }

        if (liveCard && liveScheduleCard != null && liveScheduleCard.isShown()) {
            if (reset) {
                CardShowTracker.reset();
            }
            CardShowTracker.onShow(scrollContainer.isViewShown(liveScheduleCard.getView()));
        }

        if (postAndResult && resultPageUnit != null) {
            if (reset) {
                resultPageUnit.resetCards();
            }
            resultPageUnit.updateVisibility(scrollContainer);
        }
    }

    /**
     * Skipped when the horoscope is disabled for low memory or the activity is gone. The fragment
     * and its listeners are created once and put into daily_horo_fragment with
     * commitAllowingStateLoss, which does not throw after state saving; later calls only refresh
     * it.
     */
    private void setupHoroscopeFragment() {
        if (LowMemoryRestriction.isHoroscopeDisabled() ||
                !ActivityChecker.isAlive(getActivity())) {
            return;
        }

        if (horoscopeFragment == null) {
            horoscopeFragment = new HoroscopeFragment();
            // Both show listeners mark the horoscope as visible and show the cards. The first also
            // makes the horoscope view visible and resets horoscope tracking; the second passes no
            // group to updateCardsVisibility, so it only shows the cards.
            horoscopeFragment.setOnShowListeners(new Runnable() {
                @Override
                public void run() {
                    dailyHoroscopeVisible = true;
                    showCardsLayout(true);
                    if (horoscopeView != null) {
                        horoscopeView.setVisibility(View.VISIBLE);
                    }
                    updateCardsVisibility(true, false, true, false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    dailyHoroscopeVisible = true;
                    showCardsLayout(true);
                    updateCardsVisibility(true, false, false, false);
                }
            });
            // An empty horoscope with a network still counts as visible and goes straight to the
            // result-page cards, whose onReady shows the layout.
            horoscopeFragment.setOnEmptyListener(new Runnable() {
                @Override
                public void run() {
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        dailyHoroscopeVisible = true;
                        setupResultPageCards();
                    } else {
                        dailyHoroscopeVisible = false;
                        // If no network found, just show news feeds
                        showCardsLayout(false);
                    }
                }
            });
            horoscopeFragment.setOnItemClickListener(
                    new HoroscopeAdapter.OnItemClickListener() {
                        @Override
                        public void onRelatedPostsClick(final Tags.RelatedPosts data) {
                            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                    .setClickedCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE).send();
                        }

                        @Override
                        public void onPostClick(final Post post) {
                            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.SEE_MORE_HOROSCOPE)
                                    .send();
                        }
                    }
            );
            horoscopeFragment.setOnPageChangeListener(
                    new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.SLIP).send();
                        }
                    }
            );

            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.daily_horo_fragment, horoscopeFragment);
                transaction.commitAllowingStateLoss();
            }
        } else {
            horoscopeFragment.refresh();
        }

        // The live schedule cards are built again on every call, not only with the first fragment.
        brandScheduleCard = new LiveBrandScheduleCard(getActivity(),
                (ViewGroup) findView(R.id.live_brand_schedule_cards));

        liveScheduleCard = new LiveScheduleCard(getActivity(),
                findView(R.id.live_schedule_container), new LiveScheduleCard.OnLoadedListener() {
            @Override
            public void onLoaded() {
                // Once the schedule loads, live card tracking is reset and checked again.
                updateCardsVisibility(true, false, false, true);
            }
        });

        liveScheduleCard.setOnCardClickListener(new LiveScheduleCard.OnCardClickListener() {
            @Override
            public void onClick() {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.CLICK).send();
            }
        });
    }

    /**
     * With cards disabled for low memory, only the leave ad is preloaded. Otherwise the stored
     * picture labels, picture names and session id feed a new ResultPageBCActionUnit, whose
     * onReady shows the cards layout.
     */
    private void setupResultPageCards() {
        if (LowMemoryRestriction.isCardsDisabled()) {
            preloadLeaveAd();
            return;
        }

        final LauncherActivity activity = (LauncherActivity) getActivity();
        if (!ActivityChecker.isAlive(activity)) {
            return;
        }

        final String pictureLabels = PreferenceHelper.getPictureLabels();
        // Copied into a new ArrayList before it is handed to the unit.
        final List<String> pictureS3Names =
                new ArrayList<>(PreferenceHelper.getPictureS3Names());
        final String sessionUUID = PreferenceHelper.getSessionUuid();

        resultPageUnit = new ResultPageBCActionUnit(pictureLabels,
                pictureS3Names, sessionUUID, activity.getLoadingUnit());
        resultPageUnit.setOnReady(new Runnable() {
            @Override
            public void run() {
                showCardsLayout(true);
            }
        });
        resultPageUnit.initCards(activity, findView(R.id.launcher_cards_area),
                scrollContainer, false);
    }

    /**
     * Releases the previous pager controller, starts the banner fetch, updates the banner-ad
     * decision when banner ads are enabled, then builds a new pager controller through
     * loadLauncherBanner.
     */
    public void refreshBanner(final boolean needRefresh) {
        if (bannerRequest != null) {
            bannerRequest.release();
        }
        // A non-empty test banner id turns on test mode: a loading session opens, and the callback
        // either loads the banner once (the done flag blocks repeats) or shows an error dialog
        // naming the id, closing the session in both cases.
        boolean testMode = !TextUtils.isEmpty(LauncherBannerRequest.getTestBannerId());
        CallbackAdapter cb = null;
        if (testMode && ActivityChecker.isAlive(getActivity())) {
            final Session session = ((LauncherActivity) getActivity()).getLoadingUnit().show();
            cb = new CallbackAdapter() {
                private boolean done;

                @Override
                public void onSuccess(final Object data) {
                    onBannerFileReady((File) data);
                }

                public void onBannerFileReady(final File bannerFile) {
                    Globals.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!done && PermissionChecker.of(getActivity()).pass()) {
                                done = true;
                                loadLauncherBanner();
                                session.close();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable t) {
                    Globals.post(new Runnable() {
                        @Override
                        public void run() {
                            done = true;
                            if (ActivityChecker.isAlive(getActivity())) {
                                new AlertDialog.AlertDialogBuilder(getActivity())
                                        .setMessage((CharSequence) ("Error happens while downloading banner '" +
                                                LauncherBannerRequest.getTestBannerId() + "'\n" + String.valueOf(t)))
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .show();
                            }
                            session.close();
                        }
                    });
                }
            };
        }
        LauncherBannerRequest.fetchBanners(cb,
                LauncherBannerRequest.LoadCallback.NO_OP,
                bannerListener);
        if (AdController.isBannerAdEnabled()) {
            // Counts this refresh and stores the caller's flag before deciding whether the banner
            // ad shows.
            ++adShowCount;
            LauncherFragment.bannerNeedRefresh = needRefresh;
            updateBannerAdState();
        }
        loadLauncherBanner();
    }

    /**
     * When ads are not to be shown, the native ad tile is hidden and its helper destroyed.
     */
    public void onHideTile() {
        if (!IAPInfo.getInstance().shouldShowAds()) {
            nativeAdTile.setVisibility(View.GONE);
            adManager.onDestroy();
        }
    }

    /**
     * When ads are not to be shown, the posts are made active again 300 ms later through the
     * list's handler.
     */
    public void onShowTile() {
        if (!IAPInfo.getInstance().shouldShowAds()) {
            listView.postDelayed(() -> refreshPosts(), 300L);
        }
    }

    private void refreshPosts() {
        if (postAdapter != null) {
            setListActive(true);
            postAdapter.resumeQuery();
            postAdapter.refreshImpression();
        }
    }

    /**
     * An IAP change first hides the ad tile, then schedules the post refresh.
     */
    public void onIapChanged() {
        onHideTile();
        onShowTile();
    }

    /**
     * Loads the banner ad only if its placement is enabled in the ad config.
     */
    private void loadBannerAdIfAllowed() {
        if (!AdController.isPlacementEnabled("ymk_android_launcher_banner_ad2")) {
            return;
        }

        loadBannerAd();
    }

    /**
     * The same listener is passed to load and then set as the ad listener.
     */
    private void loadBannerAd() {
        if (adController != null) {
            adController.load(getActivity(), bannerAdListener, AdInitParams.getRewardParams(), true);
            adController.setAdListener(bannerAdListener);
        }
    }

    /**
     * Missing config keeps the current thresholds. Non-positive values fall back to 2:
     * showAfterLaunchCount 3 gives a minimum of 3, while 0 gives 2.
     */
    private void readBannerAdConfig() {
        final AdInitParams.AdSettings config = AdController.getConfig("ymk_android_launcher_banner_ad2");
        if (config == null) {
            return;
        }

        adThresholdMin = config.showAfterLaunchCount > 0 ? config.showAfterLaunchCount : 2;
        adThresholdMax = config.maxShowCount > 0 ? config.maxShowCount : 2;
    }

    /**
     * The ad counts as ready only when the controller has a loaded ad view. With the refresh flag
     * set, it shows only when ready, after enough refreshes and under the stored cap: adShowCount
     * 2, minimum 2 and stored count 1 under a maximum of 2 show it, stored count 2 does not. With
     * the flag cleared and adEnabledFlag set, readiness alone decides; otherwise showBannerAd
     * keeps its previous value.
     */
    private void updateBannerAdState() {
        bannerAdShowCount = PreferenceHelper.getAdShowCount("ymk_android_launcher_banner_ad2");

        final boolean adReady = adController != null && adController.getAdView() != null && adController.getAdView().isLoaded();
        if (adEnabledFlag && !bannerNeedRefresh) {
            showBannerAd = adReady;
        } else if (bannerNeedRefresh) {
            showBannerAd = adReady && adShowCount >= adThresholdMin && bannerAdShowCount < adThresholdMax;
        }
    }

    /**
     * Builds a new pager controller with the current ad decision and refresh flag; refreshBanner
     * releases the old one first.
     */
    private void loadLauncherBanner() {
        bannerRequest = LauncherBannerRequest.createViewPagerController(getActivity(), this,
                bannerViewPager, liveOverlayPager, bannerIndicator, bannerAdListener, showBannerAd, bannerNeedRefresh);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        // Becoming visible resets all card tracking. Becoming hidden ends the launcher event once
        // views exist, cancels the banner's next page and marks the next show as a first show.
        if (isVisibleToUser) {
            updateCardsVisibility(true, true, true, true);
        } else {
            if (tileBannerImage != null) {
                endLauncherEvent();
            }
            if (bannerRequest != null) {
                bannerRequest.cancelNextPage();
            }
            launcherShowPending = true;
        }
    }

    /**
     * Logs 1-based feed positions by subtracting the header count. Example: a first visible
     * position of 5 with 4 headers logs 2. It runs only while visible, with a non-empty adapter
     * and a last position at or after the first.
     */
    private void logVisiblePositions() {
        if (userVisible && listAdapter != null && listAdapter.getCount() > 0 && listView.getLastVisiblePosition() > 0
                && listView.getLastVisiblePosition() >= listView.getFirstVisiblePosition()) {
            YMKLauncherEvent.logVisiblePosition(listView.getFirstVisiblePosition() - listView.getHeaderViewsCount() + 1);
            YMKLauncherEvent.logVisiblePosition(listView.getLastVisiblePosition() - listView.getHeaderViewsCount() + 1);
        }
    }

    /**
     * Hides the native ad and sends a leave event listing the tiles the tracker saw, then clears
     * the scrolled flag for the next session.
     */
    private void endLauncherEvent() {
        adManager.onHide();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NONE, YMKLauncherEvent.Operation.NONE)
                .setShownViews(tileTracker.getVisibleViews()).setLeave().send();
        YMKLauncherEvent.setHasScrolled(false);
    }

    /**
     * Starts a new launcher analytics session. The first SHOW after launcherShowPending was set is
     * marked as a first show and clears the flag. A separate status event records whether an
     * access token exists.
     */
    public void sendLauncherShowEvent(final boolean isSavingPage) {
        YMKLauncherEvent.resetSession();
        YMKLauncherEvent.fromSavingPage = isSavingPage;
        final YMKLauncherEvent.Builder eventBuilder =
                new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LAUNCHER, YMKLauncherEvent.Operation.SHOW);
        if (launcherShowPending) {
            eventBuilder.markFirstShow();
            launcherShowPending = false;
        }
        eventBuilder.send();
        final Bundle param = new Bundle();
        param.putString("BC_login_status", AccountManager.getAccessToken() == null ? "false" : "true");
        AnalyticsLogger.getInstance().logEvent("status", param);
    }

    /**
     * Clears the MORE badge, then shows the extras and settings NEW icons from the badge state;
     * INVISIBLE keeps their space in the layout.
     */
    private void updateNewBadges() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            NewBadgeState badgeState = networkManager.getNewBadgeState();
            badgeState.clear(NewBadgeState.BadgeItemType.MoreItem);

            View newImageView = findView(R.id.launcherExtraNewIcon);
            if (newImageView != null) {
                if (badgeState.isNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
                    newImageView.setVisibility(View.VISIBLE);
                } else {
                    newImageView.setVisibility(View.INVISIBLE);
                }
            }

            newImageView = findView(R.id.launcherNoticeNewIcon);
            if (newImageView != null) {
                newImageView.setVisibility(badgeState.isNew(NewBadgeState.BadgeItemType.LauncherSettingItem)
                        ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * The order of checks matters. A banner uri opens its deeplink first. A too-low app version
     * shows the update dialog, which unlocks the tiles. Without an
     * access token, brands are listed before choosing a screen. A signed-in user goes straight to
     * the consultation activity.
     */
    private void onOneOnOneClick(Uri uri) {
        // Analytics are sent before any branch, so every accepted click is logged whichever path
        // follows.
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE, YMKLauncherEvent.Operation.CLICK).send();
        logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.ONE_ON_ONE
                .getType(), oneOnOneBanner);

        YMKOneToOneConsultationEvent.send(YMKOneToOneConsultationEvent.Source.LAUNCHER_TILE.getValue(), null);
        if (uri != null) {
            openDeeplink(uri);
        } else if (VideoConsultationUtility.isAppVersionTooLow((CharSequence) minimumAppVersion)) {
            // The dialog's button runs unlockTiles, releasing the lock taken by the click
            // listener.
            VideoConsultationUtility.showUpdateDialog(getActivity(), (dialog, which) -> unlockTiles(dialog, which));
        } else if (AccountManager.getAccessToken() == null) {
            // Guests first get a brand list for the account id, and handleBrandResult picks the
            // next screen on the main thread.
            final Activity a = getActivity();
            if (ActivityChecker.isAlive(a)) {
                ((DisposableRegistry) a).addDisposable(DoNetworkBrand
                        .listBrands(AccountManager.getAccountId(), 0L, 2)
                        .toSingle()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((io.reactivex.functions.Consumer<DoNetworkBrand.ListBrandResult>) listBrandResult -> handleBrandResult(a, listBrandResult),
                                (io.reactivex.functions.Consumer<Throwable>) throwable -> handleBrandError(a, throwable)));
            }
        } else {
            // A signed-in user opens the consultation screen and the launcher finishes.
            startActivity(new Intent(getAppContext(), VideoConsultationUserActivity.class));
            finishActivity();
        }
    }

    private void unlockTiles(DialogInterface dialog, int which) {
        clickLocked = false;
        setTilesClickable(true);
    }

    /**
     * Exactly one brand opens the consultation screen and more than one opens the brand list;
     * either way the given activity finishes. An empty or null result shows the no-brand dialog
     * and unlocks the tiles.
     */
    private void handleBrandResult(Activity activity, DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        if (listBrandResult != null && !CollectionUtils.isEmpty((Collection) listBrandResult.getData())) {
            if (listBrandResult.getData().size() == 1) {
                activity.startActivity(new Intent(activity, VideoConsultationUserActivity.class));
            } else {
                ActivityHelper.openBrandList(getActivity(), false);
            }
            activity.finish();
            return;
        }
        VideoConsultationUtility.showNoBrandDialog(activity);
        clickLocked = false;
        setTilesClickable(true);
    }

    private static void handleBrandError(Activity a, Throwable throwable) throws Exception {
        VideoConsultationUtility.showNoBrandDialog(a);
        a.finish();
    }

    private void openDeeplink(final Uri uri) {
        Intents.openDeepLink(getActivity(), uri, "deeplink", "launcher_banner");
    }

    /**
     * Covers the natural makeup tile, both one-on-one tiles, extras, both promote tiles and the
     * brand wall; the camera, settings and skin-care controls rely on clickLocked alone.
     */
    final void setTilesClickable(boolean enable) {
        naturalMakeupTile.setClickable(enable);
        oneOnOneTile.setClickable(enable);
        oneOnOneBaTile.setClickable(enable);
        extraButton.setClickable(enable);
        promoteTile1.setClickable(enable);
        promoteTile2.setClickable(enable);
        brandWallButton.setClickable(enable);
    }

    /**
     * NetworkManager callback: shows the extras badge when it is new, and shows the settings badge
     * for a new notice item only after the launcher has been paused once.
     */
    @Override
    public void onUpdate() {
        if (NewBadgeHelper.isNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
            NewBadgeHelper.showBadge(getActivity(), findView(R.id.launcherExtraNewIcon), NewBadgeState.BadgeItemType.ExtrasItem);
        }
        if (NewBadgeHelper.isNew(NewBadgeState.BadgeItemType.NoticeItem)
                && PreferenceHelper.getBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", false)) {
            NewBadgeHelper.showBadge(getActivity(), findView(R.id.launcherNoticeNewIcon), NewBadgeState.BadgeItemType.LauncherSettingItem);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 48148 only redraws the posts.
        if (requestCode == 48148) {
            if (postAdapter != null) {
                postAdapter.refreshViews();
            }
            return;
        }
        // A result for request 100 with RESULT_OK takes the captured photo path and clears it, so
        // the same capture is not opened twice; the status is marked as processing with image id
        // -9, and the edit view receives the file as an ACTION_SEND stream.
        if (requestCode != 100) {
            return;
        }
        Log.e("onActivityResult", "resultCode = " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String capturedPath = Camera.getInstance().getCapturedPath();
        if (capturedPath == null) {
            Log.e("onActivityResult", "capturedPath is null");
            return;
        }
        Camera.getInstance().setCapturedPath((String) null);
        StatusManager.getCurrent().setProcessing(true);
        StatusManager.getCurrent().setImageId(-9L, sourceId);
        Intent intent = new Intent(getContext(), EditViewActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(capturedPath)));
        intent.setAction(Intent.ACTION_SEND);
        startActivity(intent);
    }

    /**
     * The impression check is needed only when the feed was scrolled past the headers. Animated
     * scrolling also sets position 0 directly after 300 ms, so the list ends at the top.
     */
    public void scrollToTop(boolean animate) {
        boolean needCheckImpression = postAdapter != null && listView.getFirstVisiblePosition() > listView.getHeaderViewsCount();
        if (animate) {
            listView.smoothScrollToPosition(0, 0);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(0);
                }
            }, 300L);
        } else {
            listView.setSelection(0);
            listView.smoothScrollBy(0, 0);
        }
        if (needCheckImpression) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (postAdapter != null) {
                        setListActive(true);
                        postAdapter.refreshImpression();
                    }
                }
            }, 300L);
        }
        // Banner impressions and, outside consultation mode, tile impressions are checked again at
        // the top position.
        checkBannerImpression();
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            Log.debug("LauncherTileBanner", "send show event from scrollToTop");
            sendTileShowEvents();
        }
    }

    private void resetTileTracker() {
        tileTracker.update();
    }

    /**
     * Reports the current banner only when it changes from hidden to shown, using the shared shown
     * flag, so a banner that stays visible is not reported again.
     */
    private void checkBannerImpression() {
        bannerTracker.update();
        boolean bannerViewPagerShow = bannerTracker.getVisibleViews().contains(bannerViewPager);
        boolean bannerViewPagerShown = YMKLauncherBannerEvent.isShown();
        YMKLauncherBannerEvent.setShown(bannerViewPagerShow);
        if (bannerViewPagerShow && !bannerViewPagerShown) {
            if (bannerRequest != null) {
                bannerRequest.reportCurrentBanner();
            }
        }
    }

    /**
     * Example: hidden then visible logs SHOW; visible twice logs once; becoming hidden resets the
     * flag so the next appearance logs again, subject to the position check in
     * logPromoteTileEvent.
     */
    private void updateTileImpression(View view, String type, BannerPrototype.BannerInfo data) {
        boolean show = tileTracker.isVisible(view);
        boolean shown = YMKLauncherPromoteTileEvent.isShown(type);
        YMKLauncherPromoteTileEvent.setShown(type, show);
        if (show && !shown) {
            logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, type, data);
            if (data != null) {
                Log.debug("LauncherTileBanner", data.name + " send show event in in updateTileBannerByImpression");
            }
        }
    }

    /**
     * After the impression checks, both rotation checks run on the UI thread, which is how a tile
     * scrolled back into view resumes rotating.
     */
    private void sendTileShowEvents() {
        updateTileImpression(dfpTile, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner);
        updateTileImpression(oneOnOneTile, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner);
        Globals.runOnUiThread(dfpRotationRunnable);
        Globals.runOnUiThread(oneOnOneRotationRunnable);
    }

    /**
     * Returning true also shows the unsupported-device toast.
     */
    final boolean isDeviceUnsupported() {
        if (!CameraUtils.isCameraSupported()) {
            ToastUtils.show(R.string.Message_Dialog_Unsupport_Device);
            return true;
        }
        return false;
    }

    /**
     * Looks in the fragment's root view first, then the main header, the camera header and the
     * cards layout, in that order. requireNonNull throws when the fragment has no view yet, an
     * unknown id returns null, and the unchecked cast does not verify the caller's type.
     */
    private <V extends View> V findView(final int id) {
        View ret = StringNormalizer.requireNonNull(getView()).findViewById(id);
        if (ret == null && mainHeaderView != null) {
            ret = mainHeaderView.findViewById(id);
        }
        if (ret == null && cameraHeaderView != null) {
            ret = cameraHeaderView.findViewById(id);
        }
        if (ret == null && cardsLayout != null) {
            ret = cardsLayout.findViewById(id);
        }
        return (V) ret;
    }

    /**
     * Null when the fragment has no context.
     */
    private Context getAppContext() {
        final Context context = getContext();
        return (context != null) ? context.getApplicationContext() : null;
    }

    final void finishActivity() {
        final Activity a = getActivity();
        if (a != null) {
            a.finish();
        }
    }

    @Override
    public void onTabSelected(final int position) {
        super.onTabSelected(position);
        // A live-show controller is created on each selection when the card view exists, using the
        // current refresh count.
        if (getActivity() != null && liveShowCardView != null) {
            liveShowHelper = new LiveShowCardController(getActivity(), liveShowCardView, adShowCount, listView,
                    new LiveShowCardController.Callback() {
                        @Override
                        public void onExpanded() {
                            if (horoscopeFragment != null) {
                                horoscopeFragment.setExpanded(false);
                            }
                            liveShowExpanded = true;
                        }
                    });
        }
        // The config is read again, and the banner ad is loaded only while the stored show count
        // is below the maximum.
        readBannerAdConfig();
        if (bannerAdShowCount < adThresholdMax) {
            loadBannerAdIfAllowed();
        }

        // The follow listener registered while the launcher was away is removed now that it shows.
        RefreshManager.FOLLOW.unregister(followRefreshListener);

        // The cards layout is set up again only until the horoscope has shown.
        if (!dailyHoroscopeVisible) {
            addCardsLayout();
        }
        // firstSelection comes from the base class; when it is true, the launch-complete work
        // waits for the first activity emission.
        onLauncherVisible(firstSelection);

        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(true);
        }
        if (brandScheduleCard != null) {
            brandScheduleCard.setActive(true);
        }
        // Promote tiles, brand wall and dfp tile are refreshed; their guards make repeated calls
        // within one visit do nothing.
        setupPromoteTiles();
        refreshBrandWallVisibility();
        updateDfpTile();
    }

    private void setupPromoteTiles() {
        if (!tileInitialized) {
            LauncherUtility.setupPromoteTile(getActivity(), promoteTile1, promoteTile1ClickListener, LauncherUtility.PROMOTE_TILE_1);
            LauncherUtility.setupPromoteTile(getActivity(), promoteTile2, promoteTile2ClickListener, LauncherUtility.PROMOTE_TILE_2);
            tileInitialized = true;
        }
    }

    @Override
    public void onTabUnselected() {
        super.onTabUnselected();

        // Mirrors onPause: registers the follow listener, makes the live cards inactive, resets
        // and releases the banners, reports posts, resets the tile guards, removes rotation
        // runnables and layout listeners, and releases the banner ad and live-show helper.
        RefreshManager.FOLLOW.register(followRefreshListener);
        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(false);
        }
        if (brandScheduleCard != null) {
            brandScheduleCard.setActive(false);
        }
        if (bannerRequest != null) {
            LauncherBannerRequest.resetBanners(bannerRequest);
            bannerRequest.release();
        }

        tileInitialized = false;
        reportPostsViewed();
        dfpPending = true;
        Globals.removeCallbacks(dfpRotationRunnable);
        oneOnOnePending = true;
        Globals.removeCallbacks(oneOnOneRotationRunnable);
        if (dfpLayoutListener != null) {
            dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }
        if (oneOnOneLayoutListener != null) {
            oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }
        if (adController != null) {
            adController.release(getActivity());
            adController.destroy();
        }
        if (liveShowHelper != null) {
            liveShowHelper.release();
        }
    }

    /**
     * Lets the open event be reported again for this visit: it is reported now if the feed is
     * already scrolled, otherwise the trending scroll listener reports it when scrolling leaves
     * position 0.
     */
    private void onLauncherVisible(boolean launchStart) {
        launcherOpenReported = false;
        if (listView != null && listView.getFirstVisiblePosition() > 0) {
            reportLauncherOpen();
        }
        BcPageSource.source = "launcher";
        adManager.onShow();
        // On first selection the tracker, impression and one-on-one work waits for the first
        // activity emission; otherwise it runs at once.
        if (launchStart) {
            FragmentActivity a = getActivity();
            if (ActivityChecker.isAlive(a)) {
                ActivityProvider activityProvider = (ActivityProvider) a;
                ((DisposableRegistry) a).addDisposable(activityProvider
                        .observeActivity()
                        .take(1L)
                        .subscribe(new io.reactivex.functions.Consumer<Object>() {
                            @Override
                            public void accept(Object event) throws Exception {
                                onLaunchComplete();
                            }
                        }, io.reactivex.internal.functions.Functions.emptyConsumer()));
            }
        } else {
            onLaunchComplete();
        }
    }

    /**
     * The one-on-one tile check and the warm-up run only on devices with the fast path enabled.
     */
    private void onLaunchComplete() {
        resetTileTracker();
        checkBannerImpression();
        if (DeviceCapability2.isFastPathEnabled()) {
            updateOneOnOneTile();
            Globals.Warmup.of(true).run();
        }
    }

    /**
     * launcherOpenReported limits this to one open event per visible period.
     */
    private void reportLauncherOpen() {
        if (!launcherOpenReported) {
            launcherOpenReported = true;
            new PostImpressionEvent("show", "launcher", null, false, 0L);
        }
    }

    /**
     * Each viewed post id gets its own impression event.
     */
    public void reportPostsViewed() {
        if (postAdapter != null) {
            for (Long id : postAdapter.viewedPostIds) {
                new PostImpressionEvent("launcher", id.toString());
            }
        }
    }

    /**
     * The cards are set up again only when the horoscope has not shown and the network is connected.
     */
    @Override
    public void reload() {
        if (!dailyHoroscopeVisible && NetworkStateChecker.isConnected()) {
            addCardsLayout();
        }
        super.reload();
    }

    /**
     * The fragment is checked again after the permission grant, before logging and opening skin
     * care; the launcher then finishes.
     */
    private void startSkinCare() {
        if (PermissionChecker.of(this).pass()) {
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SKINCARE, YMKLauncherEvent.Operation.CLICK).send();
            ActivityHelper.startSkinCare(getActivity());
            finishActivity();
        }
    }

    /**
     * Runs only when the permission check passes and the host is a registry. The BA query runs on
     * io; a BA result loads that brand's SKUs, and any other result or an error clears the cached
     * BA info.
     */
    private void refreshBaInfo(long userId) {
        final FragmentActivity a = getActivity();
        if (PermissionChecker.of(a).pass() && a instanceof DisposableRegistry) {
            ((DisposableRegistry) a).addDisposable(io.reactivex.Single.fromFuture(VideoConsultationUtility.queryIsBA(userId, false))
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<DoNetworkBA.Result, SingleSource>) result -> fetchBaBrand(result)))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .cache()
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) throwable -> onBaInfoError(throwable)));
        }
    }

    /**
     * A result with data loads the SKUs of the BA's brand; otherwise the cached BA info is
     * cleared.
     */
    private static SingleSource fetchBaBrand(DoNetworkBA.Result result) throws Exception {
        if (result != null && result.getData() != null) {
            return VideoConsultationUtility.getSkuLoader().load(((DoNetworkBA.IsBAResult) result.getData()).getBrandId(), true);
        }
        VideoConsultationUtility.clearBaInfo();
        return null;
    }

    private static void onBaInfoError(Throwable throwable) throws Exception {
        Log.debug("LauncherFragment", "", throwable);
        VideoConsultationUtility.clearBaInfo();
    }

    /**
     * Runs at most once per process. It finds the first entry that matches both manufacturer and
     * model, ignoring case, and compares the leading digits of the incremental build version with
     * that entry's validOSVer: the incremental "123.0.1" gives 123 and prompts when validOSVer is
     * 150. A version without leading digits never prompts.
     */
    private void checkHuaweiSystemUpdate() {
        if (!ActivityChecker.isAlive(getActivity()) || huaweiDialogShown) {
            return;
        }
        huaweiDialogShown = true;
        final LauncherActivity activity = (LauncherActivity) getActivity();
        boolean inVersion = false;
        for (ABTestController.HuaweiVersion huaweiVersion : ABTestController.getHuaweiVersions()) {
            if (huaweiVersion.manufacturer.equalsIgnoreCase(Build.MANUFACTURER) &&
                    huaweiVersion.model.equalsIgnoreCase(Build.MODEL)) {
                final Matcher matcher =
                        Pattern.compile("^(\\d+)")
                                .matcher(Build.VERSION.INCREMENTAL);
                if (matcher.find() && Integer.parseInt(matcher.group(1)) < huaweiVersion.validOSVer) {
                    inVersion = true;
                }
                break;
            }
        }
        if (inVersion) {
            // The OK button only dismisses; the other button looks up the system update screen.
            new AlertDialog.AlertDialogBuilder(activity)
                    .removeTitle()
                    .setNegativeButton(R.string.dialog_Ok, null)
                    .setPositiveButton(R.string.dialog_huawei_system_update_btn,
                            (dialog, which) -> openSystemUpdate(activity, dialog, which))
                    .setMessageResource(R.string.dialog_system_update_hint)
                    .show();
        }
    }

    /**
     * A loading session covers the lookup and is closed in doFinally on success, error or
     * disposal; the intent found is started from the activity on the main thread.
     */
    private void openSystemUpdate(final LauncherActivity activity, DialogInterface dialog, int which) {
        final Session session = activity.getLoadingUnit().show();
        activity.addDisposable(io.reactivex.Single.fromCallable((Callable<Intent>) () -> findSystemUpdateIntent())
                .compose(RxHangUpSingle.of(PermissionChecker.of(this)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe((io.reactivex.functions.Consumer<Intent>) activity::startActivity, RxUtils.ERROR_CONSUMER));
    }

    /**
     * Starts from the generic system-update settings intent; if one of the activities that resolve
     * it belongs to the expected package, that activity is targeted directly, otherwise the
     * generic intent is returned.
     */
    private static Intent findSystemUpdateIntent() throws Exception {
        Intent intent = new Intent(Settings.ACTION_SYSTEM_UPDATE_SETTINGS);
        for (ResolveInfo info : Globals.getInstance()
                .getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if ("com.huawei.android.hwouc".equals(info.activityInfo.packageName)) {
                intent = new Intent().setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                break;
            }
        }
        return intent;
    }

    /**
     * When an analytics event ends, clears the static refresh flag, so later banner refreshes keep
     * the previous ad state; event starts are ignored.
     */
    public static class CountlyEventListener implements EventCallback {
        @Override
        public void onEventEnd(String key, String value) {
            LauncherFragment.bannerNeedRefresh = false;
        }

        @Override
        public void onEventStart(String key, String value) {}
    }

    private class LauncherScrollView extends ScrollView {
        public LauncherScrollView(final Context context) {
            super(context);
        }

        @Override
        public boolean isViewShown(final View view) {
            // A view counts as shown when it has a visible local rectangle with a non-negative top
            // and at least one header is still in the list's visible range; once the feed is
            // scrolled past all headers, every card counts as hidden.
            if (listView == null) {
                return false;
            }
            Rect bounds = new Rect();
            listView.getHitRect(bounds);
            return view.getLocalVisibleRect(bounds) && bounds.top >= 0 &&
                    listView.getHeaderViewsCount() > listView.getFirstVisiblePosition();
        }

        @Override
        public boolean isViewBottomShown(View view) {
            // A zero-height view never counts. The bottom edge is raised by each ancestor's Y
            // offset up the parent chain and counts as shown when it lies within listView's
            // drawing rectangle. Example: a card at y 40 with height 200 inside a header at y 600
            // has its bottom at 840.
            if (view.getHeight() == 0) {
                return false;
            }
            int bottom = Math.round(view.getY() + view.getHeight());
            while (true) {
                ViewParent parent = view.getParent();
                if (!(parent instanceof View) || parent == this) {
                    break;
                }
                view = (View) parent;
                bottom += view.getY();
            }

            Rect r = new Rect();
            listView.getDrawingRect(r);
            return r.top <= bottom && r.bottom >= bottom;
        }
    }

    private class OneOnOneClickListener implements View.OnClickListener {
        final Uri uri;

        OneOnOneClickListener(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onClick(View v) {
            // The NEW badge is cleared before the lock check, so a tap while locked still clears
            // it.
            View newIconView = oneOnOneTile.findViewById(R.id.one_to_one_new_icon);
            if (newIconView != null) {
                newIconView.setVisibility(View.GONE);
            }
            LauncherUtility.clearBadge("TILE_NEW_BADGE_ONE_TO_ONE");
            if (clickLocked) {
                return;
            }
            clickLocked = true;
            setTilesClickable(false);
            onOneOnOneClick(uri);
        }
    }

    /**
     * Static, so the card SHOW event is sent once until updateCardsVisibility resets it with the
     * reset flag.
     */
    private static class CardShowTracker {
        static boolean shown;

        static void reset() {
            shown = false;
        }

        static void onShow(boolean hasShow) {
            if (hasShow && !shown) {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.SHOW).send();
                shown = true;
            }
        }
    }

    /**
     * Two independent once-only flags: one for the horoscope card SHOW and one for the
     * recommendation SHOW, which also needs the card to be visible.
     */
    private static class HoroscopeShowTracker {
        static boolean postShown;
        static boolean recommendShown;

        static void reset() {
            postShown = false;
            recommendShown = false;
        }

        static void onShow(boolean hasShow, boolean hasRecommendation) {
            if (hasShow && !postShown) {
                new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                        .setShownCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE)
                        .send();
                postShown = true;
            }

            if (hasShow && hasRecommendation && !recommendShown) {
                new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                        .setRecommendShowCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE)
                        .send();
                recommendShown = true;
            }
        }
    }

    /**
     * One-shot: on its first layout it removes itself and clears the field, then logs SHOW only if
     * the tile is visible at that point. The trending scroll listener also removes it when the
     * user scrolls before that layout.
     */
    private class OneOnOneLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(final View v, final int left, final int top,
                final int right, final int bottom, final int oldLeft, final int oldTop,
                final int oldRight, final int oldBottom) {
            oneOnOneTile.removeOnLayoutChangeListener(this);
            oneOnOneLayoutListener = null;

            if (tileTracker.isVisible(oneOnOneTile)) {
                logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW,
                        BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner);
            }
        }
    }

    /**
     * Same one-shot logging as the one-on-one listener, for the dfp tile and the current
     * dfpBanner.
     */
    private class DfpLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(final View v, final int left, final int top,
                final int right, final int bottom, final int oldLeft, final int oldTop,
                final int oldRight, final int oldBottom) {
            dfpTile.removeOnLayoutChangeListener(this);
            dfpLayoutListener = null;

            if (tileTracker.isVisible(dfpTile)) {
                logPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW,
                        BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner);
            }
        }
    }

    /**
     * Activates the bottom bar's add tab whenever the list is scrolled away from its very top.
     * Example: first item 0 with top 0 is inactive, top -10 or first item 1 is active, and a list
     * with no visible items is inactive.
     */
    private final class BottomBarScrollListener implements AbsListView.OnScrollListener {
        private final View bottomBarTab;

        BottomBarScrollListener() {
            final Activity activity = getActivity();
            bottomBarTab = activity != null ? activity.findViewById(R.id.bottom_bar_tab_add) : null;
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            if (bottomBarTab != null) {
                bottomBarTab.setActivated(visibleItemCount != 0 && !(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0));
            }
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {}
    }

    /**
     * Tracks the scroll state and the previous first visible item; liveCardPosition is looked up
     * once and stays -1 until found or when the lookup fails.
     */
    private final class TrendingScrollListener implements AbsListView.OnScrollListener {
        private int scrollState;
        private int lastFirstVisible;
        private int liveCardPosition = -1;

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            this.scrollState = scrollState;
            // When idle: banner and tile impressions are checked again and post impressions
            // refreshed.
            if (scrollState == SCROLL_STATE_IDLE) {
                checkBannerImpression();
                if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                    Log.debug("LauncherTileBanner", "send show event from LauncherOnScrollListener");
                    sendTileShowEvents();
                }
                maybeRefreshPosts(view);
            }
        }

        private void maybeRefreshPosts(final AbsListView view) {
            if (postAdapter != null && postAdapter.isImpressionEnabled()
                    && (view.getChildCount() != 0 ? -view.getChildAt(0).getTop() : 0) > 50) {
                postAdapter.refreshImpression();
            }
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            // Every scroll is passed to the horoscope and live-show helpers, and card visibility
            // is checked again without resetting tracking.
            if (horoscopeFragment != null) {
                horoscopeFragment.onParentScroll();
                final HoroscopeAdapter horoscopeAdapter = horoscopeFragment.getAdapter();
                if (horoscopeAdapter != null) {
                    horoscopeAdapter.setScrolled(true);
                }
            }
            logVisiblePositions();

            updateCardsVisibility(false, true, true, true);
            if (liveShowHelper != null) {
                liveShowHelper.onScroll();
            }
            // During a touch or fling scroll: mark the session as scrolled, check the banner again
            // when the first item changes or is 0, and drop pending layout listeners so their
            // delayed SHOW is not logged.
            if (scrollState != SCROLL_STATE_IDLE) {
                YMKLauncherEvent.setHasScrolled(true);
                if (lastFirstVisible != firstVisibleItem || firstVisibleItem == 0) {
                    checkBannerImpression();
                }

                if (dfpLayoutListener != null) {
                    dfpTile.removeOnLayoutChangeListener(dfpLayoutListener);
                    dfpLayoutListener = null;
                }
                if (oneOnOneLayoutListener != null) {
                    oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
                    oneOnOneLayoutListener = null;
                }
            }
            // An empty feed still checks impressions on each scroll.
            if (postAdapter != null && postAdapter.getCount() == 0) {
                maybeRefreshPosts(view);
            }

            // Leaving position 0 reports the launcher open event.
            if (lastFirstVisible != firstVisibleItem) {
                if (lastFirstVisible == 0) {
                    reportLauncherOpen();
                }

                if (liveCardPosition == -1) {
                    try {
                        liveCardPosition = listView.getPositionForView(liveShowCardView);
                    } catch (Throwable e) {
                        Log.e("LauncherFragment", "getPositionForView(liveShowCardView) " + e);
                    }
                }

                // The live-show card is toggled only when the first visible item crosses its
                // position. Example: with position 2, moving from 1 to 3 hides it and moving back
                // from 3 to 2 shows it. While the position is -1, neither test can pass.
                if ((lastFirstVisible <= liveCardPosition && firstVisibleItem > liveCardPosition) ||
                        (lastFirstVisible > liveCardPosition && firstVisibleItem <= liveCardPosition)) {
                    if (liveShowHelper != null) {
                        liveShowHelper.setVisible(firstVisibleItem > liveCardPosition ? false : true);
                    }
                }
                lastFirstVisible = firstVisibleItem;
            }
        }
    }

    /**
     * ViewPager that also passes its touch events to a delegate view; onActivityCreated sets the
     * banner pager as that delegate.
     */
    public static final class LiveViewPager extends ViewPager {
        private View delegateView;

        public LiveViewPager(final Context context, final AttributeSet attr) {
            super(context, attr);
        }

        public void setDelegateView(final View delegateView) {
            this.delegateView = delegateView;
        }

        @Override
        public boolean dispatchTouchEvent(final MotionEvent event) {
            boolean handled1 = false;
            boolean handled2 = false;
            if (delegateView != null) {
                try {
                    handled1 = delegateView.dispatchTouchEvent(event);
                } catch (Throwable e) {
                    Log.e("LauncherFragment", "dispatchTouchEvent", e);
                }
            }
            try {
                handled2 = super.dispatchTouchEvent(event);
            } catch (Throwable e) {
                Log.e("LauncherFragment", "super.dispatchTouchEvent", e);
            }
            return handled1 || handled2;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
        }
    }
}
