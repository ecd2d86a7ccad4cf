/*
 * Runs the app's main screen in one of two forms: a business launcher panel with a hidden settings
 * gesture, a SKU entry box, and contact and download links, or a tabbed host where a bottom bar
 * and MainViewFlipper switch between page fragments. The tabs list built by setupTabs is shared
 * with MainViewFlipper, which creates each page fragment the first time its position is shown and
 * then reports the change to pageChangeListener. That listener drives the bottom bar, page
 * shown/hidden calls, and the show, click, leave and stay analytics. Entering consultation chains
 * RxJava Completables (activate, domain and language, database, data, downloads) and then
 * relaunches the launcher in a cleared task. Lifecycle methods pair up: onCreate registers with
 * Globals and AccountManager and onDestroy undoes both, while onResume handles share intents,
 * brand-mode extras and the rate-us prompt.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.JobIntentService;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BaseArcMenuActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.activity.MainActivity.TabPage;
import com.cyberlink.beautycircle.controller.clflurry.BcEntrySource;
import com.cyberlink.beautycircle.controller.clflurry.BcPageSource;
import com.cyberlink.beautycircle.controller.clflurry.BcPageStayEvent;
import com.cyberlink.beautycircle.controller.clflurry.BcTabClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.BcTabEvent;
import com.cyberlink.beautycircle.controller.fragment.ArcMenuPageFragment;
import com.cyberlink.beautycircle.controller.fragment.BottomBarFragment;
import com.cyberlink.beautycircle.controller.fragment.BottomBarFragment.Tab;
import com.cyberlink.beautycircle.controller.fragment.DiscoverPageFragment;
import com.cyberlink.beautycircle.controller.fragment.LockablePage;
import com.cyberlink.beautycircle.controller.fragment.PageFragment;
import com.cyberlink.beautycircle.model.BCTileImage;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.service.notification.LocalNotificationServices;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.LoginGate;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.rulenotification.RuleNotificationHelper;
import com.perfectcorp.utility.FirebaseConfigFetcher;
import com.pf.common.android.PackageUtils;
import com.pf.common.check.StringNormalizer;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlBuilder;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DisposableRegistry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DisposableRegistryImpl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.AnalyticsEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAdPopupEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTabLauncherEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.IdSystemDataHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SwitchBrandResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.LanguageSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.NoticeTextUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.UpgradeNoticeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau.DauPromoteUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Analytics;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LowMemoryRestriction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VersionUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdInitParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationShareImageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.HeadsetMonitor;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationErrorDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.app.AppInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.DownloadProgressDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.RateUsDialog;

import ui.dialogs.AlertDialog;
import ui.dialogs.LeaveAdPresentDialog;

/**
 * Disposables, page tracking and activity observation are not kept here; they are delegated to the
 * support object, so a subscription added through addDisposable shares the lifetime that support
 * manages.
 */
public final class LauncherActivity extends BaseArcMenuActivity implements AccountManager.AccountInfoChangeListener, DisposableRegistry, ActivityProvider, ClickThrottle.Owner {
    /**
     * Helper that owns sessions, disposables and the shared lifecycle work; onCreate, onResume,
     * onPause, onDestroy and onSaveInstanceState each call into it, and onResume calls it before
     * super.onResume.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /**
     * Set only by setupPageFlipper, which runs only on the tabbed path; the business launcher
     * leaves it null, which is why most users check for null first.
     */
    private MainViewFlipper pageFlipper;
    /**
     * Read from the launching intent in setupLauncher and consumed once by restoreTabs, which then
     * forces the discovery index and clears the flag.
     */
    private boolean fromShareIntent;
    /**
     * Page entered by the last real tab change; "leave" events report on it, and onPageSelected
     * replaces it after logging click and leave.
     */
    private PageFragment activeFragment;
    /**
     * Start time that a "leave" BcTabEvent reports; it is restarted after each leave and again in
     * setupStatusBarAndShare on every resume.
     */
    private long tabEnterTimeMillis;
    /**
     * Taken from the DISPLAY_RATE_US extra in onCreate and cleared on the first onResume, so the
     * dialog appears at most once per creation.
     */
    private boolean displayRateUs;
    /**
     * Built lazily by showLeaveAdDialog or ahead of time by preloadLeaveAd; after each dismissal a
     * fresh instance replaces it, and it is released in onDestroy or once ads stop being shown.
     */
    LeaveAdPresentDialog leaveAdDialog;
    /**
     * Cleared in onActivityResult when request 48144 comes back with result 48256.
     */
    private boolean rateUsPending;
    /**
     * List order is the flipper's child order; positions must line up with tabForPosition and the
     * container switch in createPageFragment (0 Home through 5 Me in the full set).
     */
    private final List<TabEntry> tabs = new ArrayList();
    /**
     * Posts the delayed hide of the long-press tutorial on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tab whose stay time is being measured; onPageSelected compares it with currentTabIndex to
     * tell a real tab change from a repeat selection.
     */
    private int selectedTabIndex;
    /**
     * Tab just chosen by restoreTabs, onNewIntent or the bottom bar; saved as CurTabIdx in
     * onSaveInstanceState.
     */
    private int currentTabIndex;
    /**
     * Fallback page when nothing else picks one; setupTabs overwrites this initial value with
     * addTabIndex for the full set or 0 for the reduced one.
     */
    private int discoveryTabIndex = TabPage.DISCOVERY.getIndex();
    /**
     * Static, so it outlives the relaunch done in onConsultationReady; its negation is passed to
     * downloadSkuAndCustomerLogos, so the first download in the process gets true and later ones
     * get false.
     */
    private static boolean splashFlagSet = false;
    /**
     * Start of the current stay interval measured by reportTabStay; reset each time a stay is
     * reported.
     */
    private long launchTimeMillis;
    /**
     * Static name of the page most recently left (or "ymk_launcher" once the Add tab is wired);
     * sent as the previous page with each BcTabClickEvent.
     */
    private static String lastPageName = "home";
    /**
     * Shared by every TabEntry; onPageSelected calls its onReady on each selection, and it does
     * nothing.
     */
    private final LauncherActivity.Callback noopCallback = new LauncherActivity.Callback() {
        @Override
        public void onReady() {
        }
    };



    /**
     * Starts the stay tracking on the initial discovery index; initViews moves it to INVALID for
     * consumer builds before the first page selection happens.
     */
    public LauncherActivity() {
        this.selectedTabIndex = this.discoveryTabIndex;
    }

    /** Whether the splash screen was shown in this run of the app. */
    private static volatile boolean splashShown;

    /**
     * Static setter for splashShown; nothing in this class reads the flag.
     */
    public static void markSplashShown() {
        splashShown = true;
    }

    /** Cleared once the other activities were finished at the start of onCreate. */
    private static boolean activityFinishing;

    /** Tells that the app talks to a demo server; consumer builds never show it. */
    private TextView demoServerNotice;
    /**
     * Alias of demoServerNotice, assigned in initViews.
     */
    private View demoNoticeView;
    /**
     * Set to false in initViews for consumer builds.
     */
    private boolean showDemoNotice = true;

    /**
     * Disposed in onDestroy, which ends every subscription added to it.
     */
    private final LoadingUnit loadingUnit = new LoadingUnit();

    /** The launcher's busy indicator, which also holds the subscriptions of the launcher's cards. */
    public LoadingUnit getLoadingUnit() {
        return this.loadingUnit;
    }

    /** Whether a session opened through getLoadingUnit is still open. */
    public boolean hasSession() {
        return this.loadingUnit.openCount > 0;
    }

    /**
     * Shows the busy indicator of the launcher: each show opens a session and closing it ends it
     * (once). The subscriptions added to it are disposed when the launcher is destroyed.
     */
    public final class LoadingUnit extends DisposableRegistryImpl {
        /**
         * Number of sessions from show() not yet closed; hasSession tests it for a value above
         * zero.
         */
        private int openCount;

        /**
         * Opens an empty session on the support object and returns a wrapper. Closing the wrapper
         * decrements the count and closes the real session only once, so a second close is
         * ignored. Example: show twice gives count 2; closing the first wrapper twice leaves the
         * count at 1.
         */
        public Session show() {
            final Session busy = LauncherActivity.this.support.openEmptySession();
            ++this.openCount;
            return new Session() {
                // Guards against double close, which would otherwise push openCount below the
                // number of sessions that are really open.
                private boolean closed;

                @Override
                public void close() {
                    if (!this.closed) {
                        this.closed = true;
                        --LoadingUnit.this.openCount;
                        busy.close();
                    }
                }
            };
        }
    }

    /**
     * A share or search screen came back with its result, so the share the launcher was opened
     * with has been dealt with: its intent loses the send action, and the next resume does not
     * hand it to ShareUtils again.
     */
    private static void handleShareResult(Activity activity, Intent data) {
        Intent intent = activity.getIntent();
        // Only a share intent loses its action; any other launching intent is left as it is.
        if (ShareUtils.isShareIntent(intent)) {
            intent.setAction(null);
        }
    }

    /**
     * The Add tab always holds LauncherFragment. When the bottom bar exists, it gets the camera
     * and launcher actions for that tab, and in consultation mode or with BC pages disabled the
     * bar is hidden so only the launcher page can be reached.
     */
    private void addAddTab(Bundle bundle) {
        this.tabs.add(new TabEntry(Tab.Add, LauncherFragment.class, this.noopCallback, bundle));
        if (this.bottomBarFragment != null) {
            this.bottomBarFragment.setAddTabActions(true, this.new CameraTabRunnable(), this.new LauncherTabRunnable());
            // Makes the launcher the previous page named by the first click event.
            lastPageName = "ymk_launcher";
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() || LowMemoryRestriction.isBcPageDisabled()) {
                this.hideBottomBar();
            }

        }
    }

    /**
     * The full set adds Home, Search, Shop, Add, Notifications and Me in that order, matching
     * positions 0 to 5 of tabForPosition. The default page becomes the Add tab, so a plain launch
     * opens the launcher.
     */
    private void setupTabs(Bundle bundle) {
        if (!LowMemoryRestriction.isBcPageDisabled()) {
            this.tabs.add(new TabEntry(Tab.Home, BcLib.getHomeFragmentClass(), this.noopCallback, bundle));
            this.tabs.add(new TabEntry(Tab.Search, BcLib.getSearchFragmentClass(), this.noopCallback, bundle));
            this.tabs.add(new TabEntry(Tab.Shop, BcLib.getShopFragmentClass(), this.noopCallback, bundle));
            this.addAddTab(bundle);
            this.tabs.add(new TabEntry(Tab.Notifications, BcLib.getNotificationsFragmentClass(), this.noopCallback, bundle));
            this.tabs.add(new TabEntry(Tab.Me, BcLib.getMeFragmentClass(), this.noopCallback, bundle));
            this.discoveryTabIndex = addTabIndex;
        } else {
            // Reduced set: only the Add tab, at position 0. The flipper then maps any request, for
            // example position 3 (Add), to child 0.
            this.tabs.clear();
            this.addAddTab(bundle);
            this.discoveryTabIndex = 0;
        }

    }

    /**
     * Fragment of the Add tab, or null while that page has never been created; callers test the
     * result with instanceof LauncherFragment.
     */
    private PageFragment getAddTabFragment() {
        return addTabIndex <= this.tabs.size() ? this.tabs.get(addTabIndex).getFragment() : null;
    }


    @Override
    public void onAccountInfoChanged(UserInfo userInfo) {
        // Reapplies the stored country whenever account info changes; the listener is registered
        // in onCreate and removed in onDestroy.
        CountryPickerActivity.applyStoredCountry(this, this.support);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        this.support.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        this.support.removeDisposable(disposable);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Every step of creation is wrapped in a DebugTrace span; the spans are dumped from
        // onWindowFocusChanged.
        DebugTrace.TraceSpan createSpan = DebugTrace.begin("LauncherActivity", "onCreate");
        // Business builds run fullscreen; the flag is added before the content view exists.
        if (PackageUtils.isBusinessPackage()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.displayRateUs = intent.getBooleanExtra("DISPLAY_RATE_US", false);
        }

        DebugTrace.TraceSpan finishSpan = DebugTrace.begin("LauncherActivity", "Globals.finishAllActivity");
        // All other activities are finished before super.onCreate, so the launcher starts as the
        // only screen of the app; activityFinishing is then cleared.
        Globals.finishAllActivity();
        BaseActivity.finishAllActivities();
        finishSpan.close();
        activityFinishing = false;
        DebugTrace.TraceSpan superCreateSpan = DebugTrace.begin("LauncherActivity", "super.onCreate");
        // The superclass and then the support object must be created before the content view is
        // set and views are looked up.
        super.onCreate(bundle);
        superCreateSpan.close();
        DebugTrace.TraceSpan supportCreateSpan = DebugTrace.begin("LauncherActivity", "mBaseSupport.onCreate");
        this.support.onCreate(bundle);
        supportCreateSpan.close();
        DebugTrace.TraceSpan themeSpan = DebugTrace.begin("LauncherActivity", "setTheme");
        // The consultation theme must be applied before setContentView, since a theme set later
        // does not affect views already inflated.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            this.setTheme(R.style.AppTheme);
        }

        themeSpan.close();
        DebugTrace.TraceSpan contentSpan = DebugTrace.begin("LauncherActivity", "setContentView");
        this.setContentView(R.layout.activity_ymkbc_main_cl);
        contentSpan.close();
        // Needs the content view in place: it looks up the flipper, bottom bar, business panel and
        // tutorial stub.
        this.initViews(bundle);
        // Constructed only for what its constructor does with this activity; the instance is not
        // kept.
        new NoticeTextUnit(this);
        DebugTrace.TraceSpan oopsSpan = DebugTrace.begin("LauncherActivity", "checkOops");
        // Shows a dialog when the launching intent carries a restart message.
        this.showRestartDialog();
        oopsSpan.close();
        DebugTrace.TraceSpan setLauncherSpan = DebugTrace.begin("LauncherActivity", "Globals.getInstance().setLauncherActivity");
        // Registers this instance as the launcher; onDestroy sets it back to null.
        Globals.getInstance().setLauncherActivity(this);
        setLauncherSpan.close();
        DebugTrace.TraceSpan upgradeSpan = DebugTrace.begin("LauncherActivity", "UpgradePromotion.promptIfNeeded");
        UpgradeNoticeUnit.checkUpgrade(this);
        upgradeSpan.close();
        DebugTrace.TraceSpan accountSpan = DebugTrace.begin("LauncherActivity", "AccountManager.addAccountInfoChangeListener");
        AccountManager.addAccountInfoChangeListener(this);
        accountSpan.close();
        DebugTrace.TraceSpan eventSpan = DebugTrace.begin("LauncherActivity", "BaseEvent.setupEventSessionId");
        // Sets up the analytics session id from the launching intent; onNewIntent repeats this for
        // each new intent.
        AnalyticsEvent.setupEventSessionId(this.getIntent());
        eventSpan.close();
        DebugTrace.TraceSpan skinCareSpan = DebugTrace.begin("LauncherActivity", "SkinCareDaily.addAccountInfoChangeListener");
        SkinCareDaily.addAccountInfoChangeListener();
        skinCareSpan.close();
        DebugTrace.TraceSpan brandSpan = DebugTrace.begin("LauncherActivity", "stopBrandModeSession");
        // In consultation mode, ends any brand-mode session left open.
        initConsultationMode();
        brandSpan.close();
        createSpan.close();
    }

    /**
     * The consumer reset to INVALID happens before setupLauncher, so the first onPageSelected
     * counts as a tab change: it logs click and leave and sets activeFragment, while reportTabStay
     * skips the out-of-range index.
     */
    private void initViews(Bundle bundle) {
        this.setArcMenuEnabled(true);
        if (PackageUtils.isConsumerPackage()) {
            this.selectedTabIndex = TabPage.INVALID.getIndex();
        }

        this.setupLauncher(bundle);
        // Starts the first stay interval once the initial page is selected.
        this.launchTimeMillis = System.currentTimeMillis();
        demoServerNotice = (TextView) this.findViewById(R.id.demo_server_notice);
        demoNoticeView = demoServerNotice;
        // Looked up after setupLauncher, so the page selection made during setup finds no stub and
        // does not show the tutorial.
        tutorialStub = (ViewStub) this.findViewById(R.id.bc_long_press_tutorial_panel);
        if (PackageUtils.isConsumerPackage()) {
            showDemoNotice = false;
        }

    }

    @Override
    protected ViewGroup.LayoutParams createLayoutParams(int w, int h) {
        return new ConstraintLayout.LayoutParams(w, h);
    }

    /**
     * Business builds outside consultation mode get the business panel; every other case builds
     * the tabs. The arc menu is refreshed in both cases.
     */
    private void setupLauncher(Bundle bundle) {
        this.fromShareIntent = ShareUtils.isShareIntent(this.getIntent());
        if (PackageUtils.isBusinessPackage() && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            this.setupBusinessLauncher();
        } else {
            this.restoreTabs(bundle);
        }

        updateArcMenu();
    }

    /**
     * Each part of the panel is optional; a view missing from the layout just skips its setup.
     */
    private void setupBusinessLauncher() {
        ViewGroup launcher = (ViewGroup) this.findViewById(R.id.business_launcher);
        if (launcher != null) {
            launcher.setVisibility(View.VISIBLE);
            View hiddenSetting = launcher.findViewById(R.id.btn_hidden_setting);
            if (hiddenSetting != null) {
                // Enough taps in quick succession open the settings screen.
                hiddenSetting.setOnTouchListener(new View.OnTouchListener() {
                    private final int requiredTaps;
                    private int tapCount;
                    private boolean pressed;

                    {
                        // One tap opens settings in debug mode; otherwise five are needed.
                        this.requiredTaps = com.pf.common.AppContext.isDebugMode() ? 1 : 5;
                    }

                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        // The first press opens a 600 ms window and each press inside it adds one.
                        // Example: five presses within 600 ms open settings; four presses and then
                        // a pause reset the count to 0.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            if (!this.pressed) {
                                this.pressed = true;
                                this.tapCount = 0;
                                touchedView.postDelayed(()->{this.resetTaps();}, 600L);
                            }

                            ++this.tapCount;
                        }

                        // The count is checked on every touch event but grows only on presses, so
                        // the threshold is met on the press that reaches it.
                        if (this.tapCount >= this.requiredTaps) {
                            this.tapCount = 0;
                            Intent intent = new Intent(LauncherActivity.this.getApplicationContext(), SettingActivity.class);
                            LauncherActivity.this.startActivity(intent);
                            // Settings replaces the launcher, which is finished right after the
                            // start.
                            LauncherActivity.this.finish();
                        }

                        // Consumes every touch so the hidden button never passes events on.
                        return true;
                    }

                    private void resetTaps() {
                        this.pressed = false;
                        this.tapCount = 0;
                    }
                });
            }

            EditText inputSkuIdEditText = (EditText) launcher.findViewById(R.id.input_edit_text);
            if (inputSkuIdEditText != null) {
                // Routes the keyboard action of the SKU box to onEditorAction.
                inputSkuIdEditText.setOnEditorActionListener((v, actionId, event) -> {
                    return this.onEditorAction(v, actionId, event);
                });
            }

            TextView link = (TextView) launcher.findViewById(R.id.title_contact);
            if (link != null) {
                // The resource text must contain at least one link. The first link's range and
                // flags are reused for a ClickableSpan and a black color, and the original URLSpan
                // is removed, so a tap runs the lookup below instead of opening the link in the
                // text.
                CharSequence launcher_txt = Html.fromHtml(com.pf.common.AppContext.getContext().getString(R.string.business_launcher_contact, new Object[]{""}));
                SpannableStringBuilder builder = new SpannableStringBuilder(launcher_txt);
                URLSpan[] spans = builder.getSpans(0, launcher_txt.length(), URLSpan.class);
                int start = builder.getSpanStart(spans[0]);
                int end = builder.getSpanEnd(spans[0]);
                int flags = builder.getSpanFlags(spans[0]);
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        // Waits for the init domain task on an io thread, drops the result if the
                        // activity dies first, then reads the cached InitResponse on the main
                        // thread. A non-empty business contact URL is opened; a missing response
                        // or URL, or any error, shows the contact message dialog. The subscription
                        // is registered so it is disposed with the activity.
                        addDisposable(io.reactivex.Single.fromFuture(YMKNetworkAPI.getInitDomainTask()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).compose(RxHangUpSingle.create(PromisedTaskUtils.aliveCondition(LauncherActivity.this))).observeOn(AndroidSchedulers.mainThread()).subscribe((s) -> {
                            InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
                            if (initResponse != null && initResponse.getBusiness() != null && !TextUtils.isEmpty(initResponse.getBusiness().contactUrl)) {
                                ActivityHelper.openUrl(LauncherActivity.this, initResponse.getBusiness().contactUrl, true);
                            } else {
                                showErrorDialog();
                            }

                        }, (throwable) -> {
                            showErrorDialog();
                        }));
                    }

                    // Shows ConsultationModeUnit's contact message with an OK button whose handler
                    // does nothing itself.
                    private void showErrorDialog() {
                        (new AlertDialog.AlertDialogBuilder(LauncherActivity.this)).noTitle().setMessageText(ConsultationModeUnit.getContactMessage()).setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                            this.ignoreClick(dialog,which);
                        }).show();
                    }

                    private void ignoreClick(DialogInterface dialog, int which) {
                    }
                }, start, end, flags);
                builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, flags);
                builder.removeSpan(spans[0]);
                link.setText(builder);
                // Without LinkMovementMethod the spans would draw but taps would not reach them.
                link.setMovementMethod(LinkMovementMethod.getInstance());
            }

            TextView downloadLink = (TextView) launcher.findViewById(R.id.title_download_ymk);
            if (downloadLink != null) {
                // Builds the store URL with the app package as its id parameter and formats it
                // into the download text.
                UrlBuilder data = new UrlBuilder(Analytics.STORE_URL);
                data.appendQueryParameter("id", "perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor");
                downloadLink.setText(Html.fromHtml(com.pf.common.AppContext.getContext().getString(R.string.business_launcher_download, new Object[]{Uri.parse(data.build())})));
                downloadLink.setMovementMethod(LinkMovementMethod.getInstance());
            }

            TextView secretMenu = (TextView) this.findViewById(R.id.y4b_secret_menu);
            if (secretMenu != null) {
                // Shows the secret menu when the fetched value is non-empty; an empty value or an
                // error hides it.
                this.addDisposable(ConsultationModeUnit.getSecretMenuUrl().observeOn(AndroidSchedulers.mainThread()).subscribe((value) -> {
                    this.showSecretMenu(secretMenu, value);
                }, (error) -> {
                    this.hideSecretMenu(secretMenu, error);
                }));
            }

        }
    }

    /**
     * Only the Done action is handled. All whitespace is stripped first, so " AB 12 " becomes
     * "AB12". Blank input is consumed without starting anything; returning true stops further
     * handling of the Done key, and other actions return false.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String skuId = v.getText().toString().replaceAll("\\s+", "");
            if (!TextUtils.isEmpty(skuId)) {
                this.startConsultation(skuId);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The value from getSecretMenuUrl arrives as skuId and is passed straight to openWebView when
     * the "S" button is tapped.
     */
    private void showSecretMenu(TextView secretMenu, String skuId) throws Exception {
        if (!StringUtils.isEmpty(skuId)) {
            secretMenu.setVisibility(View.VISIBLE);
            secretMenu.setText("S");
            secretMenu.setOnClickListener((v) -> {
                this.openSecretPage(skuId, v);
            });
        } else {
            secretMenu.setVisibility(View.GONE);
        }

    }


    private void openSecretPage(String skuId, View v) {
        ActivityHelper.openWebView(this, skuId, "", "", false, "", null, true, 0L);
    }

    /**
     * Any error in fetching the URL just hides the menu.
     */
    private static void hideSecretMenu(TextView secretMenu, Throwable throwable) throws Exception {
        secretMenu.setVisibility(View.GONE);
    }

    /**
     * Runs only in consultation mode before initialization. The order is locale, SKU sets,
     * ID-system data, downloads, customer logos, then SKUs; each step starts only after the
     * previous one completes. An exception while building the chain is returned as
     * Completable.error so the subscriber's error path handles it. In every other case it
     * completes at once.
     */
    private Completable initConsultation(DownloadProgressDialog dialog) {
        ConsultationModeUnit.log("Test_Log", "initConsultation begin create consultation completable");
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !ConsultationModeUnit.isConsultationInitialized()) {
            try {
                // Wrapping the locale change in fromRunnable delays it until subscription and
                // keeps it before every download in the chain.
                return Completable.fromRunnable(() -> {
                    this.setLocaleBeforeDownload();
                }).andThen(SkuSetUnit.loadSkuSets()).andThen(IdSystemDataHelper.fetchIdSystemData(ConsultationModeUnit.getCustomerInfo().getIdSystemIds(), NetworkTaskManager.TaskPriority.NORMAL).ignoreElement()).andThen(this.createInitSteps(dialog)).andThen(ConsultationModeUnit.loadCustomerLogos()).andThen(ConsultationModeUnit.loadSkus());
            } catch (Throwable e) {
                ConsultationModeUnit.logError("Test_Log", "create init consultation completable failed", e);
                return Completable.error(e);
            }
        } else {
            ConsultationModeUnit.log("Test_Log", "consultation not enable, just complete init consultation flow");
            return Completable.complete();
        }
    }

    private void setLocaleBeforeDownload() {
        ConsultationModeUnit.log("Test_Log", "finish enter consultation mode, set locale before download");
        LocaleHelper.applyLocale(this, ConsultationModeUnit.getLocale(), false);
        ConsultationModeUnit.log("Test_Log", "finish enter consultation mode, finish set locale before download");
    }

    /**
     * With multi-download on, the SKU/logo download and the looks download run concurrently
     * through Completable.merge, which completes when both complete and fails as soon as either
     * fails. Otherwise only the SKU/logo download runs.
     */
    private CompletableSource createInitSteps(DownloadProgressDialog dialog) {
        return (CompletableSource) (ConsultationModeUnit.isMultiDownloadEnabled() ? Completable.merge(ImmutableList.of(ConsultationModeUnit.downloadSkuAndCustomerLogos(this, dialog, !splashFlagSet), ConsultationModeUnit.downloadLooks())) : ConsultationModeUnit.downloadSkuAndCustomerLogos(this, dialog, !splashFlagSet));
    }

    /**
     * The progress dialog appears only when the permission check passes. Domain and region are
     * read before activation and written back after it, so the stored values after activation
     * equal those read here.
     */
    private void startConsultation(String skuId) {
        ConsultationModeUnit.log("Test_Log", "startInitConsultation");
        DebugTrace.TraceSpan downloadSpan = DebugTrace.begin("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos");
        Log.debug("Test_Log", "before show progress");
        DownloadProgressDialog progress = new DownloadProgressDialog(this, true, R.layout.business_download_progress_dialog);
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isUpdatingSkus()) {
            progress.setMessage(R.string.splash_updating);
        }

        if (PermissionChecker.of(this).pass()) {
            progress.show();
        }

        Log.debug("Test_Log", "before call initConsultation");
        String domain = QuickLaunchPreferenceHelper.getDomain();
        String region = QuickLaunchPreferenceHelper.getRegion();
        // Each later step is wrapped in Completable.defer so its completable is built only when
        // the step before it completes, not at assembly time. The chain is subscribed on an io
        // thread.
        this.addDisposable(ConsultationModeUnit.activate(this, skuId).subscribeOn(io.reactivex.schedulers.Schedulers.io()).andThen(Completable.defer((Callable<CompletableSource>) () -> {
            return this.initSkuAndDomain(domain, region);
        })).andThen(Completable.defer((Callable<CompletableSource>) () -> {
            return this.loadConsultationData();
        })).andThen(Completable.defer((Callable<CompletableSource>) () -> {
            return this.runInitConsultation(progress);
        })).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(() -> {
            this.dismissProgress(progress);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            this.onConsultationReady();
        }, (throwable) -> {
            this.onConsultationFailed(progress, throwable);
        }));
        Log.debug("Test_Log", "after call initConsultation");
        // Network monitoring starts at once and does not wait for the chain.
        ConsultationShareImageUnit.startMonitorNetworkCondition();
        Log.debug("Test_Log", "after call startMonitorNetworkCondition");
        downloadSpan.close();
    }

    /**
     * Domain, region and SKU language must be set before prepareDatabase builds the completable
     * that the chain runs next.
     */
    private CompletableSource initSkuAndDomain(String domain, String region) throws Exception {
        QuickLaunchPreferenceHelper.setDomain(domain);
        QuickLaunchPreferenceHelper.setRegion(region);
        SkuManager2.getInstance().setLanguageSetting(new LanguageSetting(ConsultationModeUnit.getSkuLanguage()));
        return ConsultationModeUnit.prepareDatabase(this);
    }

    private static CompletableSource loadConsultationData() throws Exception {
        return ConsultationModeUnit.loadConsultationData();
    }

    private CompletableSource runInitConsultation(DownloadProgressDialog dialog) throws Exception {
        return this.initConsultation(dialog);
    }

    /**
     * The span that is begun and closed at once only marks this point in the trace.
     */
    private static void dismissProgress(DownloadProgressDialog progress) throws Exception {
        progress.dismiss();
        DebugTrace.begin("LauncherActivity", "setupInputSkuIdAfterDbInitialized").close();
    }

    /**
     * A failure to register the headset monitor is only logged. Setting splashFlagSet changes the
     * argument of later downloads. The new launcher starts with NEW_TASK and CLEAR_TASK, which
     * clears the current task, and this instance finishes.
     */
    private void onConsultationReady() throws Exception {
        if (ConsultationModeUnit.isAccessibilityEnabled()) {
            try {
                HeadsetMonitor.INSTANCE.register(com.pf.common.AppContext.getContext());
            } catch (Throwable e) {
                Log.e("Test_Log", "register head set monitor for accessibility failed", e);
            }
        }

        ConsultationModeUnit.log("Test_Log", "enter consultation and download finished, start set splash flag");
        splashFlagSet = true;
        ConsultationModeUnit.log("Test_Log", "enter consultation and download finished, complete set splash flag");
        Intent intent = new Intent(this.getApplicationContext(), LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Logs the error and, unless an expired notice is already shown, offers a dialog: leaving ends
     * the process, and closing dismisses the progress dialog.
     */
    private void onConsultationFailed(DownloadProgressDialog progress, Throwable throwable) throws Exception {
        ConsultationModeUnit.logError("Test_Log", "enter consultation and download failed", throwable);
        Log.e("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos", throwable);
        if (!BaseFragmentActivity.Support.isExpiredShown()) {
            new ConsultationErrorDialog(this, ConsultationModeUnit.getErrorMessage(throwable)).setOnLeaveListener((d, w) -> {
                this.exitAppOnDialog(d, w);
            }).setOnCloseListener((d, w) -> {
                dismissProgressOnCancel(progress, d, w);
            }).display();
        }

    }

    /**
     * Finishes every activity and then kills the process, so nothing of the app keeps running.
     */
    private void exitAppOnDialog(DialogInterface d, int w) {
        Globals.finishAllActivity();
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void dismissProgressOnCancel(DownloadProgressDialog progress, DialogInterface d, int w) {
        progress.dismiss();
    }

    /**
     * The bottom bar must be bound before setupTabs, because addAddTab wires its Add actions. The
     * page is chosen in this order: a share intent forces discovery, then the saved CurTabIdx,
     * then the intent's TabPage extra, then discoveryTabIndex. Example: no share, no saved state
     * and no extra give discoveryTabIndex, which is the Add tab in the full set.
     */
    private void restoreTabs(Bundle bundle) {
        this.BottomBarFragment_bind();
        this.tabs.clear();
        this.setupTabs(bundle);
        this.setupPageFlipper();
        if (this.fromShareIntent) {
            this.currentTabIndex = TabPage.DISCOVERY.getIndex();
            this.fromShareIntent = false;
        } else {
            this.currentTabIndex = bundle != null ? bundle.getInt("CurTabIdx", TabPage.INVALID.getIndex()) : TabPage.INVALID.getIndex();
        }

        if (this.currentTabIndex == TabPage.INVALID.getIndex()) {
            TabPage argTab = (TabPage) this.getIntent().getSerializableExtra("TabPage");
            if (argTab != null) {
                this.currentTabIndex = argTab.getIndex();
            } else {
                this.currentTabIndex = this.discoveryTabIndex;
            }
        }

        // Only a fragment restored from saved state exists this early; a page not yet created
        // leaves discoverFragment unchanged.
        if (this.currentTabIndex == TabPage.DISCOVERY.getIndex()) {
            PageFragment fragment = this.tabs.get(this.currentTabIndex).getFragment();
            if (fragment instanceof ArcMenuPageFragment) {
                this.discoverFragment = (ArcMenuPageFragment) fragment;
            }
        }

        // The flipper skips its listener on its first selection, so the listener is called here
        // directly to run the first page's setup and analytics.
        this.pageFlipper.setDisplayedChild(this.currentTabIndex);
        this.pageChangeListener.onPageSelected(this.currentTabIndex);
        this.loadAccountName();
        // On the first activity emission, inflates the extra layout stub once on the main thread;
        // errors are ignored.
        this.addDisposable(this.observeActivity().take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                ((ViewStub) LauncherActivity.this.findViewById(R.id.ymkbcExtraLayout)).inflate();
                LauncherActivity.this.initExtraLayout((Bundle) null);
            }
        }, io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    // Reports how long the previously selected tab was shown.
    private void reportTabStay() {
        // Runs only for an index inside the tab list, so INVALID or an empty list skip it. Only
        // the Home page at the discovery index produces an event: its scroll depth and counts are
        // read, its two touch counters are reset, and the bottom bar's tabClicked flag is read and
        // cleared. Example: a stay from 1000 to 6000 ms reports 5000.
        if (this.selectedTabIndex >= 0 && this.selectedTabIndex < this.tabs.size()) {
            long now = System.currentTimeMillis();
            long diff = now - this.launchTimeMillis;
            long scrollDepth = 0L;
            long releaseTouchCount = 0L;
            long directScrollCount = 0L;
            long scrollCount = 0L;
            String pageName = null;
            PageFragment fragment = this.tabs.get(this.selectedTabIndex).getFragment();
            if (this.selectedTabIndex == TabPage.DISCOVERY.getIndex() && BcLib.getHomeFragmentClass().isInstance(fragment)) {
                DiscoverPageFragment discoverFragment = (DiscoverPageFragment) fragment;
                scrollDepth = discoverFragment.getScrollDepth();
                releaseTouchCount = discoverFragment.releaseTouchCount;
                directScrollCount = discoverFragment.directScrollCount;
                scrollCount = discoverFragment.getScrollCount();
                discoverFragment.releaseTouchCount = 0L;
                discoverFragment.directScrollCount = 0L;
                pageName = "DiscoverPage";
            }

            boolean tabClicked = false;
            if (this.bottomBarFragment != null) {
                tabClicked = this.bottomBarFragment.tabClicked;
                this.bottomBarFragment.tabClicked = false;
            }

            if (pageName != null) {
                new BcPageStayEvent(pageName, diff, scrollDepth, releaseTouchCount, directScrollCount, tabClicked, scrollCount);
            }

            // The next stay is measured from now, whether or not an event was sent.
            this.launchTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Marks discover as the source for later BC events while the current tab is the discovery tab.
     */
    private void setDiscoverTag() {
        if (this.currentTabIndex == TabPage.DISCOVERY.getIndex()) {
            BcPageSource.value = "bc_discover";
        }

    }

    /**
     * "show" names the given fragment. "leave" names activeFragment with its enter time and then
     * restarts that timer. "click" names the given fragment with lastPageName. Page kinds are
     * matched with the BcLib fragment classes, and any other page is reported as "ymk_launcher".
     * "leave" and "click" do nothing while activeFragment is null.
     */
    private void logTabEvent(PageFragment fragment, String action) {
        if ("show".equals(action)) {
            if (fragment == null) {
                return;
            }

            if (BcLib.getHomeFragmentClass().isInstance(fragment)) {
                new BcTabEvent("home");
            } else if (BcLib.getSearchFragmentClass().isInstance(fragment)) {
                new BcTabEvent("search");
            } else if (BcLib.getShopFragmentClass().isInstance(fragment)) {
                new BcTabEvent("shop");
            } else if (BcLib.getNotificationsFragmentClass().isInstance(fragment)) {
                new BcTabEvent("notifications");
            } else if (BcLib.getMeFragmentClass().isInstance(fragment)) {
                new BcTabEvent("me");
            } else {
                new BcTabEvent("ymk_launcher");
            }
        } else if ("leave".equals(action)) {
            if (this.activeFragment == null) {
                return;
            }

            // Leave events also update lastPageName, so the next click names this page as the
            // previous one.
            Long leaveTime = System.currentTimeMillis();
            if (BcLib.getHomeFragmentClass().isInstance(this.activeFragment)) {
                new BcTabEvent("home", Long.valueOf(this.tabEnterTimeMillis), leaveTime);
                lastPageName = "home";
            } else if (BcLib.getSearchFragmentClass().isInstance(this.activeFragment)) {
                new BcTabEvent("search", Long.valueOf(this.tabEnterTimeMillis), leaveTime);
                lastPageName = "search";
            } else if (BcLib.getShopFragmentClass().isInstance(this.activeFragment)) {
                new BcTabEvent("shop", Long.valueOf(this.tabEnterTimeMillis), leaveTime);
                lastPageName = "shop";
            } else if (BcLib.getNotificationsFragmentClass().isInstance(this.activeFragment)) {
                new BcTabEvent("notifications", Long.valueOf(this.tabEnterTimeMillis), leaveTime);
                lastPageName = "notifications";
            } else if (BcLib.getMeFragmentClass().isInstance(this.activeFragment)) {
                new BcTabEvent("me", Long.valueOf(this.tabEnterTimeMillis), leaveTime);
                lastPageName = "me";
            } else {
                new BcTabEvent("ymk_launcher", Long.valueOf(this.tabEnterTimeMillis), leaveTime);
                lastPageName = "ymk_launcher";
            }

            this.tabEnterTimeMillis = System.currentTimeMillis();
        } else if ("click".equals(action)) {
            if (this.activeFragment == null) {
                return;
            }

            // Only Home and Search clicks also set the entry source to in_app.
            if (BcLib.getHomeFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("home", lastPageName);
                BcEntrySource.value = "in_app";
            } else if (BcLib.getSearchFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("search", lastPageName);
                BcEntrySource.value = "in_app";
            } else if (BcLib.getNotificationsFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("notifications", lastPageName);
            } else if (BcLib.getMeFragmentClass().isInstance(fragment)) {
                new BcTabClickEvent("me", lastPageName);
            } else {
                new BcTabClickEvent("ymk_launcher", lastPageName);
            }
        }

    }


    /**
     * The flipper takes the tabs list, fragment manager and default index from this activity, so
     * it must be set up after setupTabs has filled the list.
     */
    private void setupPageFlipper() {
        this.pageFlipper = (MainViewFlipper) this.findViewById(R.id.mainViewFlipper);
        this.pageFlipper.setActivity(this);
        this.pageFlipper.setOnPageChangeListener(this.pageChangeListener);
    }

    /**
     * Runs only while the network is available. It refreshes the arc menu and fetches the account
     * name on the shared background executor, off the main thread.
     */
    private void loadAccountName() {
        if (com.pf.common.android.NetworkState.isAvailable()) {
            this.updateArcMenu();
            class AccountNameTask extends AsyncTask<Void, Void, String> {
                @Override
                protected String doInBackground(Void... params) {
                    return AccountManager.getAccountName();
                }
            }

            new AccountNameTask().executeOnExecutor(PromisedTask.BACKGROUND_EXECUTOR, new Void[0]);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        MeTabItem.MeListMode mode = (MeTabItem.MeListMode) intent.getSerializableExtra("ListMode");
        if (mode != null) {
            Bundle args = new Bundle();
            args.putSerializable("ListMode", mode);
            this.applyMeListMode(args);
        }

        TabPage tabPage = (TabPage) intent.getSerializableExtra("TabPage");
        if (tabPage != null && tabPage.getIndex() != this.currentTabIndex && this.pageFlipper != null) {
            this.currentTabIndex = tabPage.getIndex();
            this.pageFlipper.setDisplayedChild(this.currentTabIndex);
            this.pageChangeListener.onPageSelected(this.currentTabIndex);
        }

        AnalyticsEvent.setupEventSessionId(this.getIntent());
        initConsultationMode();
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs in a fixed order: the bottom bar is released before reportTabStay, so the
        // last stay event reports tabClicked as false.
        if (this.leaveAdDialog != null) {
            this.leaveAdDialog.release();
        }

        AccountManager.removeAccountInfoChangeListener(this);
        this.support.onDestroyCleanup();
        this.loadingUnit.dispose();
        Globals.getInstance().setLauncherActivity((LauncherActivity) null);
        this.releaseBottomBar();
        this.releaseArcMenu();
        BcEntrySource.value = "in_app";
        this.reportTabStay();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Logs the leave of the current page, which restarts its timer; the billing listener is
        // unregistered here.
        this.support.onPauseCleanup();
        this.supportCallback.unregisterBillingListener();
        this.logTabEvent(this.activeFragment, "leave");
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The support object resumes before the superclass. The status bar setup and share
        // handling are posted, the launcher-show event is sent and brand extras are handled on
        // every resume, and the rate-us dialog appears once.
        DebugTrace.TraceSpan resumeSpan = DebugTrace.begin("LauncherActivity", "onResume");
        Log.debug("onBackSlow", "Enter launcher onResume, timestamp: " + System.currentTimeMillis());
        DebugTrace.TraceSpan supportResumeSpan = DebugTrace.begin("LauncherActivity", "mBaseSupport.onResume");
        this.support.onResume();
        supportResumeSpan.close();
        DebugTrace.TraceSpan superResumeSpan = DebugTrace.begin("LauncherActivity", "super.onResume");
        super.onResume();
        superResumeSpan.close();
        this.scheduleStatusBarSetup();
        DebugTrace.TraceSpan tabLauncherSpan = DebugTrace.begin("LauncherActivity", "new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send()");
        (new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW)).send();
        tabLauncherSpan.close();
        DebugTrace.TraceSpan consultationSpan = DebugTrace.begin("LauncherActivity", "enterConsultationMode");
        handleBrandIntent();
        consultationSpan.close();
        DebugTrace.TraceSpan fetchConfigSpan = DebugTrace.begin("LauncherActivity", "FirebaseUtils.fetchConfig");
        FirebaseConfigFetcher.fetchConfig(com.pf.common.AppContext.isDebugMode(), R.xml.remote_config_defaults);
        fetchConfigSpan.close();
        this.supportCallback.checkAccountHold();
        // Gives the billing helper an action that, run on the main thread, removes the leave ad
        // once ads are no longer shown.
        this.supportCallback.setPendingAction(() -> {
            this.scheduleDismissLeaveAd();
        });
        if (this.displayRateUs) {
            this.displayRateUs = false;
            this.showRateUsDialog();
        }

        resumeSpan.close();
    }

    /**
     * Marshals dismissLeaveAd to the main thread, since the billing helper may run it elsewhere.
     */
    private void scheduleDismissLeaveAd() {
        com.pf.common.AppContext.runOnMainThread(() -> {
            this.dismissLeaveAd();
        });
    }

    /**
     * Showing the dialog also marks it as shown and resets its counter and time.
     */
    private void showRateUsDialog() {
        (new RateUsDialog(this, true)).show();
        PreferenceHelper.markRateUsShown();
        PreferenceHelper.setRateUsCounter(0);
        PreferenceHelper.resetRateUsTime();
    }

    /**
     * Acts only when ads should no longer be shown: the launcher page is told about the purchase
     * change and the dialog is dropped. Its dismiss listener is cleared first so a dismissal
     * caused by release cannot build a replacement dialog.
     */
    private void dismissLeaveAd() {
        if (!IAPInfo.getInstance().shouldShowAds()) {
            PageFragment fragment = this.getAddTabFragment();
            if (fragment instanceof LauncherFragment) {
                ((LauncherFragment) fragment).onIapChanged();
            }

            if (this.leaveAdDialog != null) {
                this.leaveAdDialog.setOnDismissListener(null);
                this.leaveAdDialog.release();
                this.leaveAdDialog = null;
            }

        }
    }

    /**
     * Called from onCreate and onNewIntent; only consultation mode stops a brand-mode session.
     */
    private static void initConsultationMode() {
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            ConsultationModeUnit.stopBrandModeSession();
        }

    }

    /**
     * Consumer builds post on the flipper and others on the business panel. Posting runs the setup
     * after the current layout pass, and only if the permission guard passes; a missing view skips
     * it.
     */
    private void scheduleStatusBarSetup() {
        View view;
        if (PackageUtils.isConsumerPackage()) {
            view = this.pageFlipper;
        } else {
            view = this.findViewById(R.id.business_launcher);
        }

        if (view != null) {
            view.post(PermissionChecker.guard(PermissionChecker.of(this), () -> {
                this.setupStatusBarAndShare();
            }));
        }

    }

    /**
     * Both LoginGate outcomes hand the current intent to ShareUtils, so a share is handled whether
     * or not login succeeds. Consultation mode drops the status bar padding, and the tab enter
     * timer restarts.
     */
    private void setupStatusBarAndShare() {
        LoginGate.check(this, () -> {
            this.onShareSuccess();
        }, () -> {
            this.onShareFailure();
        });
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            this.findViewById(R.id.bc_status_bar_padding).setVisibility(View.GONE);
        }

        this.setDiscoverTag();
        this.tabEnterTimeMillis = System.currentTimeMillis();
        this.updateArcMenu();
    }

    private void onShareSuccess() {
        ShareUtils.handleShareIntent(this, this.getIntent());
    }

    private void onShareFailure() {
        ShareUtils.handleShareIntent(this, this.getIntent());
    }

    @Override
    protected void onPostResume() {
        // The superclass call is traced so its cost shows in the dump.
        DebugTrace.TraceSpan postResumeSpan = DebugTrace.begin("LauncherActivity", "onPostResume");
        super.onPostResume();
        postResumeSpan.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes dump all trace spans recorded so far and pass the focus state to the
        // support object.
        DebugTrace.TraceSpan focusSpan = DebugTrace.begin("LauncherActivity", "onWindowFocusChanged=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        focusSpan.close();
        DebugTrace.dump();
        this.support.setWindowFocus(hasFocus);
    }

    @Override
    public Observable<Activity> observeActivity() {
        return this.support.observeActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Iterator iterator = this.tabs.iterator();

        while (true) {
            TabEntry tabEntry;
            do {
                if (!iterator.hasNext()) {
                    if (this.pageFlipper != null) {
                        this.currentTabIndex = this.pageFlipper.getDisplayedChild();
                        outState.putInt("CurTabIdx", this.currentTabIndex);
                    }

                    this.support.saveInstanceState(outState);
                    return;
                }

                tabEntry = (TabEntry) iterator.next();
            } while (!tabEntry.isFragmentCreated());

            // Fragments that exist but are not attached are skipped, since the fragment manager
            // can save only added fragments.
            PageFragment fragment = StringNormalizer.requireNonNull(tabEntry.getFragment());
            if (fragment.isAdded()) {
                this.getSupportFragmentManager().putFragment(outState, tabEntry.fragmentClass.getName(), fragment);
            }
        }
    }

    @Override
    protected void onStart() {
        DebugTrace
                .TraceSpan startSpan = DebugTrace.begin("LauncherActivity",
                        "onStart");
        DebugTrace.TraceSpan superStartSpan = DebugTrace.begin("LauncherActivity", "super.onStart");
        super.onStart();
        superStartSpan.close();
        DebugTrace.TraceSpan notificationsSpan = DebugTrace.begin("LauncherActivity", "updateLocalNotifications");
        this.startLocalNotificationService();
        notificationsSpan.close();
        ConsultationModeUnit.checkSession(this);
        startSpan.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DauPromoteUnit.recordLaunch();
        DauPromoteUnit.schedule("LauncherActivity");
        RuleNotificationHelper.setLastLeaveTime(System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Post post;
        switch (requestCode) {
            case 48144:
                if (this.rateUsPending) {
                    boolean addFansSuccess = 48256 == resultCode;
                    if (addFansSuccess) {
                        this.rateUsPending = false;
                    }
                }
                break;
            case 48157:
                if (resultCode == 48256) {
                    handleShareResult(this, data);
                    if (data != null) {
                        // Runs only when result data is present; the JSON extra is parsed into a
                        // Post.
                        post = Model.parseFromJSON(Post.class, data.getStringExtra("ShareInPost"));
                        BCTileImage.setSharedPost(post);
                    }
                }
                break;
            case 48165:
                if (resultCode == RESULT_OK) {
                    handleShareResult(this, data);
                    if (data != null) {
                        Post searchPost = Model.parseFromJSON(Post.class, data.getStringExtra("Post"));
                        Log.debug("SearchPost result: ", searchPost);
                    }
                }
        }

        MainViewFlipper flipper = this.pageFlipper;
        if (flipper != null) {
            int currentChild = flipper.getDisplayedChild();
            // A displayed child outside the tab list, including any child in the business layout,
            // ends the method without forwarding.
            if (currentChild < 0 || currentChild >= this.tabs.size()) {
                return;
            }

            TabEntry entry = this.tabs.get(currentChild);
            if (entry.isFragmentCreated()) {
                PageFragment currentPage = StringNormalizer.requireNonNull(entry.getFragment());
                currentPage.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Bound from the layout in BottomBarFragment_bind; null when the layout has no bottom bar, or
     * after releaseBottomBar.
     */
    private BottomBarFragment bottomBarFragment;
    /**
     * Refuses the selection by returning false while the flipper is disabled. Otherwise it shows
     * the first entry with that tab and returns true, even when no entry matched. The flipper then
     * notifies pageChangeListener, since this is not its first selection.
     */
    private final BottomBarFragment.OnTabSelectListener tabSelectListener = new BottomBarFragment.OnTabSelectListener() {
        @Override
        public boolean onTabSelect(Tab tab) {
            if (!LauncherActivity.this.pageFlipper.isEnabled()) {
                return false;
            } else {
                for (int i = 0; i < LauncherActivity.this.tabs.size(); ++i) {
                    if (LauncherActivity.this.tabs.get(i).tab == tab) {
                        LauncherActivity.this.currentTabIndex = i;
                        LauncherActivity.this.pageFlipper.setDisplayedChild(i);
                        break;
                    }
                }

                return true;
            }
        }
    };

    private BottomBarFragment getBottomBar() {
        return this.bottomBarFragment;
    }

    /**
     * The shadow is shown only when the bottom bar fragment exists, so it never appears without a
     * bar.
     */
    private void BottomBarFragment_bind() {
        this.bottomBarFragment = (BottomBarFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_bottombar_panel);
        if (this.bottomBarFragment != null) {
            this.bottomBarFragment.setOnTabSelectListener(this.tabSelectListener);
        }

        View bottomBarShadow = this.findViewById(R.id.fragment_bottombar_shadow);
        if (bottomBarShadow != null) {
            bottomBarShadow.setVisibility(this.bottomBarFragment != null ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Unhooks the listener so the fragment no longer calls back into a destroyed activity.
     */
    private void releaseBottomBar() {
        if (this.bottomBarFragment != null) {
            this.bottomBarFragment.setOnTabSelectListener(null);
            this.bottomBarFragment = null;
        }

    }

    @Override
    public PageFragment getCurrentFragment() {
        MainViewFlipper pageFlipper = this.pageFlipper;
        if (pageFlipper != null) {
            int currentChild = pageFlipper.getDisplayedChild();
            if (currentChild >= 0 && currentChild < this.tabs.size()) {
                return this.tabs.get(currentChild).getFragment();
            }
        }

        return null;
    }

    /**
     * This reports whether the launcher is the root of its task, and shouldShowLeaveAd relies on it.
     */
    @Override
    public boolean isTaskRoot() {
        return super.isTaskRoot();
    }

    @Override
    public ClickThrottle getPageTracker() {
        return this.support.getCallbackSet();
    }

    @Override
    protected boolean handleBackPress() {
        if (this.pageFlipper != null && this.pageFlipper.getDisplayedChild() == addTabIndex) {
            (new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BACK, YMKLauncherEvent.Operation.CLICK)).send();
        }

        if (this.shouldShowLeaveAd()) {
            this.showLeaveAdDialog();
            return true;
        } else {
            return super.handleBackPress();
        }
    }

    /**
     * True only while the displayed page holds LauncherFragment.
     */
    public boolean isLauncherShowing() {
        return this.getCurrentFragment() instanceof LauncherFragment;
    }


    private void startLocalNotificationService() {
        try {
            JobIntentService.enqueueWork(this.getApplicationContext(), LocalNotificationServices.class, 1001, (new Intent("com.cyberlink.beautycircle.service.notification.REQUEST")).setClass(this.getApplicationContext(), LocalNotificationServices.class));
        } catch (Throwable e) {
            Log.warn("LauncherActivity", e);
        }

    }

    /**
     * A null message means the app was not restarted, and no dialog is shown.
     */
    private void showRestartDialog() {
        CharSequence strMessage = RestartService.getRestartMessage(this.getIntent());
        if (strMessage != null) {
            (new android.app.AlertDialog.Builder(this)).setTitle(R.string.app_restarted).setMessage(strMessage).setPositiveButton(R.string.dialog_Ok, null).show();
        }

    }

    /**
     * All five must hold: the leave ad unit is enabled, the launcher is the task root, back-key
     * ads are not disabled for low memory, no login gate is showing, and the current page is not
     * locked.
     */
    private boolean shouldShowLeaveAd() {
        return AdController.isAdEnabled(AdInitParams.getInstance().leaveAdUnitId) && this.isTaskRoot() && !LowMemoryRestriction.isBackKeyAdDisabled() && !LoginGate.isShowing() && !this.isCurrentPageLocked();
    }

    /**
     * Pages that are not LockablePage count as unlocked.
     */
    private boolean isCurrentPageLocked() {
        return this.getCurrentFragment() instanceof LockablePage ? ((LockablePage) this.getCurrentFragment()).isLocked() : false;
    }

    /**
     * Reuses a preloaded dialog when one exists. After dismissal a fresh dialog replaces the used
     * one so the next back press has one ready. The popup event is sent before the dialog shows.
     */
    private void showLeaveAdDialog() {
        if (this.leaveAdDialog == null) {
            this.leaveAdDialog = new LeaveAdPresentDialog(this);
        }

        this.leaveAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (LauncherActivity.this.leaveAdDialog != null) {
                    LauncherActivity.this.leaveAdDialog.setOnDismissListener(null);
                }

                LauncherActivity.this.leaveAdDialog = new LeaveAdPresentDialog(LauncherActivity.this);
            }
        });
        YMKAdPopupEvent.send(YMKAdPopupEvent.Page.LAUNCHER);
        this.leaveAdDialog.show();
    }

    /**
     * Runs through AdController's task queue and then posts to Globals, so the dialog is built
     * later and not during this call.
     */
    public void preloadLeaveAd() {
        AdController.postTask(new Runnable() {
            @Override
            public void run() {
                LauncherActivity.this.constructLeaveAdDialog();
            }
        });
    }

    private void constructLeaveAdDialog() {
        Globals.post(new Runnable() {
            @Override
            public void run() {
                DebugTrace.TraceSpan preloadSpan = DebugTrace.begin("LauncherActivity", " - onPreloadLeaveAd - Runnable.run");
                // Builds the dialog only when it could be shown and none exists yet.
                if (LauncherActivity.this.shouldShowLeaveAd()) {
                    if (LauncherActivity.this.leaveAdDialog == null) {
                        DebugTrace.TraceSpan constructSpan = DebugTrace.begin("LauncherActivity", " - onPreloadLeaveAd - construct LeaveAdPresentDialog");
                        LauncherActivity.this.leaveAdDialog = new LeaveAdPresentDialog(LauncherActivity.this);
                        constructSpan.close();
                    }

                }
                preloadSpan.close();
            }
        });
    }

    /**
     * Consumer builds get a blocking migration dialog instead of brand mode. Other builds with
     * requiredAppVer get a blocking update dialog when the current version is lower; if either
     * version parses to UNKNOWN, the check is skipped. Once either dialog is shown, brand mode
     * does not start.
     */
    private void handleBrandIntent() {
        Intent intent = this.getIntent();
        if (intent != null && intent.hasExtra("BrandId")) {
            AlertDialog shownDialog = null;
            if (PackageUtils.isConsumerPackage()) {
                shownDialog = (new AlertDialog.AlertDialogBuilder(this)).noTitle().setNegativeButton(R.string.confirm_leave, (dialog, which) -> {
                    this.exitAppOnConfirm(dialog,which);
                }).setPositiveButton(R.string.common_download_now, (dialog, which) -> {
                    this.openDownloadPage(dialog,which);
                }).setMessage(R.string.migration_dialog_message_after_launcher).setCancelable(false).show();
            } else if (intent.hasExtra("requiredAppVer")) {
                VersionUtils.Version requiredAppVersion = VersionUtils.parseVersion(intent.getStringExtra("requiredAppVer"));
                VersionUtils.Version currentAppVersion = VersionUtils.parseVersion(AppInfo.getVersionName());
                if (currentAppVersion != VersionUtils.Version.UNKNOWN && requiredAppVersion != VersionUtils.Version.UNKNOWN && VersionUtils.VERSION_COMPARATOR.compare(currentAppVersion, requiredAppVersion) < 0) {
                    shownDialog = (new AlertDialog.AlertDialogBuilder(this)).noTitle().setNegativeButton(R.string.confirm_leave, (dialog, which) -> {
                        noOpDialogClick(dialog,which);
                    }).setPositiveButton(R.string.dialog_update_btn, (dialog, which) -> {
                        this.openUpdatePage(dialog,which);
                    }).setMessage(R.string.Message_Dialog_required_app_ver).setCancelable(false).show();
                }
            }

            if (shownDialog != null) {
                return;
            }

            // Reads and then removes the brand extras, so a later resume with the same intent does
            // not enter brand mode again. The Activate extra counts only when present and true.
            // The server name decides force update and test server, and nothing runs once the
            // activity is gone.
            Runnable startBrandConsultation = new Runnable() {
                @Override
                public void run() {
                    if (PromisedTaskUtils.isActivityAlive(LauncherActivity.this)) {
                        String brandId = intent.getStringExtra("BrandId");
                        String serverName = intent.getStringExtra("Server");
                        boolean skipLaunch = intent.hasExtra("Activate") && intent.getBooleanExtra("Activate", false);
                        intent.removeExtra("BrandId");
                        intent.removeExtra("Server");
                        intent.removeExtra("Activate");
                        ConsultationModeUnit.Server server = ConsultationModeUnit.Server.fromName(serverName);
                        ConsultationModeUnit.BrandConfig brandConfig = (new ConsultationModeUnit.BrandConfig.Builder()).setSkipLaunch(skipLaunch).setActivate(true).setForceUpdate(server.isForceUpdate()).setTestServer(server.isTestServer()).build();
                        ConsultationModeUnit.enterBrandMode(LauncherActivity.this, LauncherActivity.this.support, brandId, brandConfig);
                    }

                }
            };
            // When a consultation is already activated, the server is asked whether switching to
            // the new brand is allowed. Allowed runs the brand switch; a refusal or an error shows
            // the already-enabled dialog, whose button restarts consultation with the current
            // activated id.
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !TextUtils.isEmpty(ConsultationModeUnit.getActivatedId())) {
                Runnable alreadyEnabledPrompt = new Runnable() {
                    @Override
                    public void run() {
                        if (PromisedTaskUtils.isActivityAlive(LauncherActivity.this)) {
                            (new AlertDialog.AlertDialogBuilder(LauncherActivity.this)).noTitle().setMessage(R.string.business_error_already_enabled).setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                                startBrandConsultation(dialog,which);
                            }).show();
                        }
                    }

                    private void startBrandConsultation(DialogInterface dialog, int which) {
                        LauncherActivity.this.startConsultation(ConsultationModeUnit.getActivatedId());
                    }
                };
                (new NetworkApi.FetchPairedItemTask(ConsultationModeUnit.getActivatedId(), intent.getStringExtra("BrandId"))).fetch().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        this.handleStatus((SwitchBrandResponse) o);
                    }

                    public void handleStatus(SwitchBrandResponse response) throws Exception {
                        if (response.isAllowed()) {
                            startBrandConsultation.run();
                        } else {
                            ConsultationModeUnit.showAlreadyEnabledDialog(LauncherActivity.this, (dialog, which) -> {
                                this.startBrandConsultation(dialog, which);
                            });
                        }

                    }

                    private void startBrandConsultation(DialogInterface dialog, int which) {
                        LauncherActivity.this.startConsultation(ConsultationModeUnit.getActivatedId());
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        this.handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        ConsultationModeUnit.showAlreadyEnabledDialog(LauncherActivity.this, (dialog, which) -> {
                            this.startBrandConsultation(dialog, which);
                        });
                    }

                    private void startBrandConsultation(DialogInterface dialog, int which) {
                        LauncherActivity.this.startConsultation(ConsultationModeUnit.getActivatedId());
                    }
                });
            } else {
                startBrandConsultation.run();
            }

        }
    }

    /**
     * Leaving from the migration dialog finishes every activity and ends the process.
     */
    private void exitAppOnConfirm(DialogInterface dialog, int which) {
        Globals.finishAllActivity();
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void openDownloadPage(DialogInterface dialog, int which) {
        PackageUtils.openPlayStore(this, "xxxxxxxxxxxxxx", "", "");
    }

    private void openUpdatePage(DialogInterface dialog,int which) {
        PackageUtils.openPlayStore(this, "xxxxxxxxxxxxxx", "", "");
    }


    /**
     * commitAllowingStateLoss keeps the hide from throwing when it runs after the state has been
     * saved.
     */
    private void hideBottomBar() {
        if (this.bottomBarFragment != null) {
            this.getSupportFragmentManager().beginTransaction().hide(this.bottomBarFragment).commitAllowingStateLoss();
        }

    }

    /**
     * ViewAnimator whose children are the page containers. It shares the activity's tabs list,
     * creates each page fragment on its first display, and marks the shown fragment as the
     * visible, menu-owning page.
     */
    public static final class MainViewFlipper extends ViewAnimator {
        private List<TabEntry> tabList;
        private LauncherActivity activity;
        private OnPageChangeListener pageListener;
        private FragmentManager fragmentManager;
        private Fragment primaryFragment;
        /**
         * Copied from discoveryTabIndex in setActivity; used when a requested position maps to no
         * tab in the current list.
         */
        private int defaultIndex;
        /**
         * Suppresses the listener on the first selection, since restoreTabs calls it directly
         * after that selection.
         */
        private boolean firstSelection = true;

        public MainViewFlipper(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setActivity(LauncherActivity activity) {
            // Must be called before any setDisplayedChild; a null activity or fragment manager
            // throws with the given message.
            this.activity = Preconditions.checkNotNull(activity, "activity can't be null");
            this.fragmentManager = Preconditions.checkNotNull(activity.getSupportFragmentManager(), "FragmentManager can't be null");
            this.tabList = activity.tabs;
            this.defaultIndex = activity.discoveryTabIndex;
        }

        public void setOnPageChangeListener(OnPageChangeListener listener) {
            this.pageListener = listener;
        }

        @Override
        public void setDisplayedChild(int whichChild) {
            // When the permission check fails, nothing changes and the listener is not called.
            if (!PermissionChecker.of(this.activity).pass()) {
                return;
            }

            int previousChild = this.getDisplayedChild();
            // Maps the index to a tab in the full layout and then to that tab's position in the
            // current list. Example: 3 is Add, which is position 3 in the full set and 0 in the
            // reduced set; an index above 5 maps to no tab and falls back to defaultIndex.
            int newChild = this.positionForTab(tabForPosition(whichChild));
            super.setDisplayedChild(newChild);
            this.setPrimaryPage(this.createPageFragment(newChild));
            // Notifies only on a real change and never on the first selection.
            if (newChild != previousChild && this.pageListener != null && !this.firstSelection) {
                this.pageListener.onPageSelected(newChild);
            }

            this.firstSelection = false;
        }

        /**
         * Fixed order of the full tab set; any other position has no tab.
         */
        private static Tab tabForPosition(int pos) {
            switch (pos) {
                case 0:
                    return Tab.Home;
                case 1:
                    return Tab.Search;
                case 2:
                    return Tab.Shop;
                case 3:
                    return Tab.Add;
                case 4:
                    return Tab.Notifications;
                case 5:
                    return Tab.Me;
                default:
                    return null;
            }
        }

        /**
         * Returns the first entry with the tab; a tab missing from the list, or null, falls back
         * to defaultIndex.
         */
        private int positionForTab(Tab tabId) {
            int index = 0;
            for (LauncherActivity.TabEntry entry : this.tabList) {
                if (entry.tab == tabId) {
                    return index;
                }
                index++;
            }

            return this.defaultIndex;
        }


        /**
         * An existing fragment is reused. Otherwise the position picks its container, a new
         * fragment is added with a tag such as "MainViewFlipper:<containerId>:3" and committed at
         * once, so it is attached before it becomes the primary page. Any failure is reported and
         * returns null, and setPrimaryPage then only clears the old page.
         */
        private Fragment createPageFragment(int position) {
            LauncherActivity.TabEntry entry = this.tabList.get(position);
            if (entry.isFragmentCreated()) {
                return entry.getFragment();
            }

            int containerId;
            switch (position) {
                case 0:
                    containerId = R.id.discoveryPageContainer;
                    break;
                case 1:
                    containerId = R.id.searchPageContainer;
                    break;
                case 2:
                    containerId = R.id.shopPageContainer;
                    break;
                case 3:
                    containerId = R.id.addPageContainer;
                    break;
                case 4:
                    containerId = R.id.notificationsPageContainer;
                    break;
                case 5:
                    containerId = R.id.mePageContainer;
                    break;
                default:
                    return null;
            }

            try {
                Fragment newFragment = entry.createFragment();
                String tag = fragmentTag(containerId, position);
                this.fragmentManager.beginTransaction().add(containerId, newFragment, tag).commitNowAllowingStateLoss();
                return newFragment;
            } catch (Throwable e) {
                Log.report("LauncherActivity", "commitCorrespondingPage exception, containerId: " + containerId + ", index: " + position + " + pageData: " + entry.tab + ", class: " + entry.fragmentClass, e);
                return null;
            }
        }

        private static String fragmentTag(int id, long index) {
            return "MainViewFlipper:" + id + ":" + index;
        }

        /**
         * The outgoing page loses its menu and visible hint and the incoming page gains both;
         * passing the current page again changes nothing.
         */
        private void setPrimaryPage(Fragment newPrimaryPage) {
            if (newPrimaryPage != this.primaryFragment) {
                if (this.primaryFragment != null) {
                    this.primaryFragment.setMenuVisibility(false);
                    this.primaryFragment.setUserVisibleHint(false);
                }

                if (newPrimaryPage != null) {
                    newPrimaryPage.setMenuVisibility(true);
                    newPrimaryPage.setUserVisibleHint(true);
                }

                this.primaryFragment = newPrimaryPage;
            }
        }


        /**
         * Receives the child index after a real page change.
         */
        public static interface OnPageChangeListener {
            void onPageSelected(int index);
        }
    }


    /**
     * One tab: its bottom bar id, page class and callback, plus the fragment once created. With
     * saved state, it first tries to recover the fragment stored under the class name by
     * onSaveInstanceState; an IllegalStateException leaves it null so the page is created later.
     */
    private class TabEntry {
        final Tab tab;
        final Class<?> fragmentClass;
        final LauncherActivity.Callback callback;
        PageFragment fragment;

        TabEntry(Tab tab, Class<?> fragmentClass, LauncherActivity.Callback callback, Bundle savedInstanceState) {
            // Only PageFragment subclasses are allowed; any other class fails at once.
            if (!PageFragment.class.isAssignableFrom(fragmentClass)) {
                throw new RuntimeException();
            } else {
                this.tab = tab;
                this.fragmentClass = fragmentClass;
                this.callback = callback;
                if (savedInstanceState != null) {
                    try {
                        this.fragment = (PageFragment) LauncherActivity.this.getSupportFragmentManager().getFragment(savedInstanceState, fragmentClass.getName());
                    } catch (IllegalStateException e) {
                        this.fragment = null;
                    }
                }

            }
        }

        PageFragment getFragment() {
            return this.fragment;
        }

        /**
         * Creates the page by reflection, which needs a public no-argument constructor. The
         * fragment is kept for reuse; a failure is logged and returns null.
         */
        PageFragment createFragment() {
            if (this.fragment != null) {
                return this.fragment;
            } else {
                try {
                    this.fragment = (PageFragment) this.fragmentClass.newInstance();
                    return this.fragment;
                } catch (Throwable e) {
                    Log.e("LauncherActivity", "createFragmentInstance", e);
                    return null;
                }
            }
        }

        boolean isFragmentCreated() {
            return this.fragment != null;
        }
    }

    /**
     * Exposes the support object as the host used by the launcher's pages.
     */
    public PhotoEditorHost getBaseSupport() {
        return this.support;
    }

    /**
     * The leave button of the update dialog runs no extra action.
     */
    private static void noOpDialogClick(DialogInterface dialog, int which) {

    }

    /**
     * Called each time its tab is selected.
     */
    private interface Callback {
        void onReady();
    }


    /**
     * Position of the Add tab, used as the default page, to hide the arc menu and to detect a back
     * press on the launcher.
     */
    private static final int addTabIndex;

    static {
        addTabIndex = TabPage.ADD.getIndex();
    }


    /**
     * Action wired to the Add tab in addAddTab; when the launcher page exists, it sends the camera
     * event and scrolls that page to the top.
     */
    private class CameraTabRunnable implements Runnable {
        private CameraTabRunnable() {
        }

        @Override
        public void run() {
            PageFragment fragment = LauncherActivity.this.getAddTabFragment();
            if (fragment instanceof LauncherFragment) {
                (new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_CAMERA)).send();
                ((LauncherFragment) fragment).scrollToTop(false);
            }

        }
    }

    /**
     * Action wired to the Add tab in addAddTab; when the launcher page exists, it refreshes the
     * banner, hides and shows the tiles again, and sends the launcher events.
     */
    private class LauncherTabRunnable implements Runnable {
        private LauncherTabRunnable() {
        }

        @Override
        public void run() {
            PageFragment fragment = LauncherActivity.this.getAddTabFragment();
            if (fragment instanceof LauncherFragment) {
                LauncherFragment launcherFragment = (LauncherFragment) fragment;
                launcherFragment.refreshBanner(true);
                launcherFragment.onHideTile();
                launcherFragment.onShowTile();
                (new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER)).send();
                launcherFragment.sendLauncherShowEvent(false);
            }

        }
    }

    /**
     * Inflated once from tutorialStub and reused for later showings.
     */
    private View tutorialView;
    private ViewStub tutorialStub;
    /**
     * Runs on each page change, from the flipper or directly from restoreTabs and onNewIntent. It
     * shows the tutorial, closes the stay of the previous tab, hides the arc menu on Add, selects
     * the bottom bar tab, tells each created page whether it is shown or hidden, and logs show,
     * click and leave events.
     */
    private final MainViewFlipper.OnPageChangeListener pageChangeListener = new MainViewFlipper.OnPageChangeListener() {
        // Turns the tutorial off for later launches, shows the pressed state, and hides the view
        // 800 ms later.
        private final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BcLib.setShowLongPressTutorial(false);
                LauncherActivity.this.tutorialView.setSelected(true);
                LauncherActivity.this.tutorialView.setPressed(true);
                LauncherActivity.this.mainHandler.postDelayed(hideTask, 800L);
            }
        };
        private final Runnable hideTask = new Runnable() {
            @Override
            public void run() {
                LauncherActivity.this.tutorialView.setVisibility(View.GONE);
            }
        };

        @Override
        public void onPageSelected(int newPageIndex) {
            // The tutorial appears only on the discovery index while BcLib still asks for it, and
            // only once the stub has been found.
            boolean showTutorial = BcLib.shouldShowLongPressTutorial() && newPageIndex == TabPage.DISCOVERY.getIndex();
            if (showTutorial && LauncherActivity.this.tutorialStub != null) {
                if (LauncherActivity.this.tutorialView == null) {
                    LauncherActivity.this.tutorialView = LauncherActivity.this.tutorialStub.inflate();
                }

                LauncherActivity.this.tutorialView.setVisibility(View.VISIBLE);
                View closeBtn = LauncherActivity.this.tutorialView.findViewById(R.id.bc_long_press_tutorial_close);
                closeBtn.setOnClickListener(this.closeListener);
            }

            int PageIndex;
            PageFragment DiscoveryPage;
            boolean shouldInvalidate = false;
            // A real tab change ends the old page's stay: the Home page at the discovery index
            // gets onLeavePage, the stay is reported, and the selected index catches up.
            // shouldInvalidate then allows the click and leave events below.
            if (LauncherActivity.this.selectedTabIndex != LauncherActivity.this.currentTabIndex) {
                if (LauncherActivity.this.selectedTabIndex == TabPage.DISCOVERY.getIndex()) {
                    PageIndex = LauncherActivity.this.selectedTabIndex;
                    DiscoveryPage = LauncherActivity.this.tabs.get(PageIndex).getFragment();
                    if (BcLib.getHomeFragmentClass().isInstance(DiscoveryPage)) {
                        ((DiscoverPageFragment) DiscoveryPage).onLeavePage();
                    }
                }

                LauncherActivity.this.reportTabStay();
                LauncherActivity.this.selectedTabIndex = LauncherActivity.this.currentTabIndex;
                shouldInvalidate = true;
            }

            // The arc menu is hidden on the Add tab and shown elsewhere.
            LauncherActivity.this.setArcMenuVisible(newPageIndex != TabPage.ADD.getIndex());
            LauncherActivity.this.onTabIndexChanged(newPageIndex);
            // An index outside the list skips the per-tab loop, so no page is told it is shown or
            // hidden.
            if (newPageIndex >= 0 && newPageIndex < LauncherActivity.this.tabs.size()) {
                for (PageIndex = 0; PageIndex < LauncherActivity.this.tabs.size(); ++PageIndex) {
                    final TabEntry entry = tabs.get(PageIndex);
                    if (entry != null) {
                        if (newPageIndex == PageIndex) {
                            BottomBarFragment bottomBar = LauncherActivity.this.getBottomBar();
                            if (bottomBar != null) {
                                bottomBar.selectTab(entry.tab, true);
                                bottomBar.refresh();
                            }

                            // Every entry has a callback; this one runs noopCallback.
                            if (entry.callback != null) {
                                entry.callback.onReady();
                            }

                            DiscoveryPage = entry.getFragment();
                            if (DiscoveryPage instanceof ArcMenuPageFragment) {
                                LauncherActivity.this.discoverFragment = (ArcMenuPageFragment) DiscoveryPage;
                            }

                            if (DiscoveryPage != null) {
                                DiscoveryPage.onTabShown(newPageIndex);
                            }

                            LauncherActivity.this.logTabEvent(DiscoveryPage, "show");
                            if (shouldInvalidate) {
                                // Click is logged before the old page's leave, so the click's
                                // previous page is whatever the last leave event stored in
                                // lastPageName.
                                LauncherActivity.this.logTabEvent(DiscoveryPage, "click");
                                LauncherActivity.this.logTabEvent(LauncherActivity.this.activeFragment, "leave");
                                LauncherActivity.this.activeFragment = DiscoveryPage;
                            }

                            LauncherActivity.this.setDiscoverTag();
                        } else if (entry.isFragmentCreated()) {
                            PageFragment fragment = entry.getFragment();
                            if (fragment != null) {
                                fragment.onTabHidden();
                            }
                        }
                    }
                }

            }
        }
    };
    private com.perfectcorp.billing.BillingHelper.BillingListener billingListener = new com.perfectcorp.billing.BillingHelper.BillingListener() {
    };
    /**
     * Billing helper whose session methods go to the support object; onResume uses it to check
     * account hold and set the pending action, and onPause unregisters its listener.
     */
    private final BaseFragmentActivity.BillingActivityHelper supportCallback = new BaseFragmentActivity.BillingActivityHelper(this) {
        @Override
        public Session openEmptySession() {
            return LauncherActivity.this.support.openEmptySession();
        }

        @Override
        public Session openSession(long delay, int runWhat) {
            return LauncherActivity.this.support.openSession(delay, runWhat);
        }
    };
}
