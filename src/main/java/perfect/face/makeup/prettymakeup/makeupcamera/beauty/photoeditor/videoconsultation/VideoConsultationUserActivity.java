/*
 * Builds the video-consultation landing screen, where signed-in users get brand and advisor tabs
 * and guests get a single brand wall after a legal-age prompt. Each onResume reads the account
 * again and picks a path. Guests load only the brand list through an Rx subscription. Signed-in
 * users run a chained PromisedTask sequence (user stats, brand list, called advisors) that fills a
 * fresh UserPageState, which applyPageState then turns into tabs, balance, rating and cart views.
 * The tab build, the balance view and the gift-dialog check run only while needsRefresh is set,
 * which starts true and is set true again by checkBaStatus after the one handled activity result.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.ViewGroupHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneConsultationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.dialogs.PouDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;

import ui.dialogs.AlertDialog;

public class VideoConsultationUserActivity extends BaseActivity {
    private static final String TAG = "VideoConsultationUserActivity";
    private TextView titleText;
    private TextView userRateText, balanceText;
    /**
     * Sum of the regular credit and the time-limited coins after NumberUtils.toCoinValue, shown as
     * plain digits in balanceText.
     */
    private long coinBalance;
    /**
     * Set by updateBalanceView; once true, refreshUserCredit hides the balance area instead of
     * fetching credit.
     */
    private boolean hideBalance;
    private View balanceArea, ratingScoreArea, checkoutCartArea;
    private View checkoutCart;
    private TextView checkoutCartIndicatorText;
    private View bottomBarShadow;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private UserInfo userInfo;
    /**
     * Gates initUserState so tabs and balance are built once per refresh cycle; onResume runs on
     * every return, but later loads only re-run the steps after it.
     */
    private boolean needsRefresh = true;
    /**
     * Holds the balance, rating, cart and shadow views so hideBottomBar can hide the whole bottom
     * bar for guests in one call.
     */
    private ViewGroupHelper visibilityGroup;
    private View shoppingCartPopupPrompt;
    private View titleDivider, divider;
    /**
     * Checked by applyPageState and setBalanceVisible; cart, credit and rating refreshes run only
     * when it is true.
     */
    private boolean bottomBarEnabled;
    /**
     * Shared by reference with the current TabPagerAdapter, so setupTabs clears and refills this
     * same list before building a new adapter.
     */
    private final List<String> tabTitles = new ArrayList<>();

    TabPagerAdapter pagerAdapter;

    /**
     * Per-load holder that is created fresh by each load, filled step by step as network results
     * arrive, and read once by applyPageState and the tab listener.
     */
    private static class UserPageState {
        private DoNetworkUser.Stats stats;
        private DoNetworkBrand.BrandResult brandResult;
        private int onlineCount;
        private boolean consultant;
        private boolean multipleBrands;

        void setStats(DoNetworkUser.Stats stats) {
            this.stats = stats;
        }

        DoNetworkBrand.BrandResult getBrandResult() {
            return brandResult;
        }

        boolean isConsultant() {
            return consultant;
        }

        void setBrandResult(DoNetworkBrand.BrandResult brandResult) {
            this.brandResult = brandResult;
        }

        void setConsultant(boolean consultant) {
            this.consultant = consultant;
        }

        int getOnlineCount() {
            return onlineCount;
        }

        void setOnlineCount(int onlineCount) {
            this.onlineCount = onlineCount;
        }

        /**
         * Set true when the brand list is null, empty or has exactly one entry, and false when it
         * has two or more; TabPagerAdapter receives it as showHistoryOnly.
         */
        boolean hasMultipleBrands() {
            return multipleBrands;
        }

        void setMultipleBrands(boolean multipleBrands) {
            this.multipleBrands = multipleBrands;
        }
    }

    /**
     * Pager with at most two pages: position 0 is a brand wall and position 1 the advisors list;
     * getCount follows the shared title list, which setupTabs fills with one or two entries.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<String> titles;
        private final SparseArray<Fragment> fragmentCache = new SparseArray<>();
        private final boolean showHistoryOnly;

        TabPagerAdapter(FragmentManager fm, List<String> titles, boolean showHistoryOnly) {
            super(fm);
            this.titles = titles;
            this.showHistoryOnly = showHistoryOnly;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Selects the brand wall variant: with showHistoryOnly true the plain
                    // CallingBrandWallFragment is used, otherwise CallingBrandWallFragment2 with
                    // ONLY_DEFAULT_BRAND set to false.
                    if (showHistoryOnly) {
                        return new CallingBrandWallFragment();
                    } else {
                        Bundle args = new Bundle();
                        args.putBoolean("ONLY_DEFAULT_BRAND", false);
                        CallingBrandWallFragment2 brandWall = new CallingBrandWallFragment2();
                        brandWall.setArguments(args);
                        return brandWall;
                    }
                case 1:
                    return AdvisorsFragment.newInstance(AdvisorsFragment.Page.ONE_ON_ONE_TAB.getValue());
                default:
                    return null;
            }
        }

        /**
         * FragmentPagerAdapter may hand back a fragment the FragmentManager already holds instead
         * of calling getItem, so the instance returned here is recorded as the live one for
         * getCachedFragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        /**
         * Returns null until the page at that position has been instantiated; callers check for
         * null before using it.
         */
        Fragment getCachedFragment(int position) {
            return fragmentCache.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Inflates the custom tab with a null parent; TabLayout attaches it through setCustomView,
         * and its tabTitle view is later recolored by updateTabTitleColor.
         */
        View createTabView(Activity activity, int position) {
            LayoutInflater mInflater = LayoutInflater.from(activity);
            View mCustomTab = mInflater.inflate(R.layout.vc_user_tab_title_layout, null);
            TextView title = (TextView) mCustomTab.findViewById(R.id.tabTitle);
            title.setText(titles.get(position));
            return mCustomTab;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the stored account on every resume so a sign-in or sign-out made elsewhere changes
        // the path taken below.
        userInfo = AccountManager.getUserInfo(); // Always fetch newly.
        // With no account, either the legal-age prompt is shown or the guest path hides the bottom
        // bar and loads brands only; a signed-in user gets the full stats, brands and advisors
        // load.
        if (userInfo == null) {
            if (VideoConsultationUtility.needsLegalAgeCheck()) {
                showLegalAgeDialog(this);
            } else {
                hideBottomBar();
                loadBrandList();
            }
        } else {
            loadUserAndTabs();
        }
    }

    /**
     * Shows the prompt only when PermissionChecker passes for the activity; the dialog cannot be
     * cancelled and has just one button, so the only way out is confirming.
     */
    private static void showLegalAgeDialog(final Activity activity) {
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }
        new AlertDialog.AlertDialogBuilder(activity)
                .setMessage(R.string.legal_age_prompt)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onLegalAgeConfirmed(activity, dialog, which))
                .setCancelable(false)
                .show();
    }

    /**
     * Confirming leaves this screen: the launcher is opened and this activity finished, so guests
     * needing the age check never reach the brand list here.
     */
    private static void onLegalAgeConfirmed(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityHelper.openLauncher((Context) activity);
        activity.finish();
    }

    private final View.OnClickListener balanceClickListener = v -> onBalanceClick(v);
    private final View.OnClickListener ratingClickListener = v -> onRatingClick(v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_consultation_user);
        // Turns off a default behavior of BaseActivity for this screen.
        enableDefaultBehavior = false;

        ImageView backButton = (ImageView) findViewById(R.id.btnChatMenuBack);
        titleText = (TextView) findViewById(R.id.title);
        titleDivider = findViewById(R.id.dividerForTitle);
        divider = findViewById(R.id.divider);
        userRateText = (TextView) findViewById(R.id.userRate);
        balanceText = (TextView) findViewById(R.id.balance);

        balanceArea = findViewById(R.id.balanceArea);
        balanceArea.setOnClickListener(balanceClickListener);

        ratingScoreArea = findViewById(R.id.ratingScoreArea);
        ratingScoreArea.setOnClickListener(ratingClickListener);

        checkoutCartArea = findViewById(R.id.checkoutCartArea);
        checkoutCart = findViewById(R.id.checkoutCart);
        checkoutCartIndicatorText = (TextView) findViewById(R.id.checkoutCartIndicatorText);
        bottomBarShadow = findViewById(R.id.bottomBarShadow);
        // Groups the bottom-bar views so guests can have all four hidden at once.
        visibilityGroup = ViewGroupHelper.createGroup(new View[]{balanceArea, ratingScoreArea, checkoutCartArea, bottomBarShadow});

        shoppingCartPopupPrompt = findViewById(R.id.shoppingCartPopupPrompt);
        backButton.setOnClickListener(backClickListener);
        viewPager = (ViewPager) findViewById(R.id.userPageViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        setupCheckoutCart();
        // Called last, after every view reference above has been looked up.
        VideoConsultationUtility.prepare();
    }

    /**
     * Builds the cart widget around the checkout cart view; on a successful server response the
     * returned URL string is rebuilt with UrlBuilder and opened in the shopping cart page, and
     * failures are only logged.
     */
    private void setupCheckoutCart() {
        new ShoppingCartWidget.ShoppingCartWidgetBuilder(this, checkoutCart)
                .setIndicatorText(checkoutCartIndicatorText)
                .setOnClick(v -> onCheckoutCartClick(v))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        onCartResult(result);
                    }

                    public void onCartResult(String urlString) {
                        String url = new UrlBuilder(urlString).build();
                        Log.debug(TAG, "OnCheckoutCartCallback: " + url);
                        ShoppingCartWidget.show(VideoConsultationUserActivity.this, url, 1,
                                0L, AppContext.get().getString(R.string.ycs_shopping_cart_title));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "shoppingCartWidget checkout cart server response error.", t);
                    }
                }).setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    /**
     * Logs the cart click with the current tab, then stops and hides the popup prompt that
     * updateCheckoutCart may have started.
     */
    private void onCheckoutCartClick(View v) {
        new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.SHOP_CART)
                .setTab(getCurrentTabName())
                .send();
        shoppingCartPopupPrompt.clearAnimation();
        shoppingCartPopupPrompt.setVisibility(View.GONE);
    }

    /**
     * Reaches into the TabLayout view tree: child 0 is taken as the tab strip and its child 1 as
     * the second tab, so this needs two tabs to exist; onTabLayoutChanged only calls it when the
     * recents tab title is present.
     */
    private void setTabBadgeVisible(boolean visible) {
        ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
        View badge = slidingTabStrip.getChildAt(1).findViewById(R.id.badge);
        badge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onBalanceClick(View v) {
        new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.BALANCE)
                .setTab(getCurrentTabName())
                .send();
        VideoConsultationUtility.openBalancePage(this);

    }

    /**
     * Shows a fixed informational dialog with a single OK button and no action beyond closing.
     */
    private void onRatingClick(View v) {
        new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.RATING)
                .setTab(getCurrentTabName())
                .send();
        new AlertDialog.AlertDialogBuilder(this)
                .setTitle(R.string.your_rating)
                .setMessage(R.string.rating_prompt)
                .setPositiveButton(R.string.skin_care_detect_result_ok, null)
                .show();
    }

    /**
     * Maps the selected tab to its analytics name; position 0 is CALL, 1 is RECENT_SHOW, and
     * anything else, such as -1 when no tab is selected yet, gives an empty string.
     */
    private String getCurrentTabName() {
        int index = tabLayout.getSelectedTabPosition();
        switch (index) {
            case 0:
                return YMKOneToOneConsultationEvent.Tab.CALL.getValue();
            case 1:
                return YMKOneToOneConsultationEvent.Tab.RECENT_SHOW.getValue();
            default:
                return "";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Lets the base class handle the back press first, then logs the BACK event with the tab still
     * selected; it always reports the press as handled.
     */
    @Override
    public boolean handleBackPressed() {
        super.handleBackPressed();
        new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.BACK)
                .setTab(getCurrentTabName())
                .send();
        return true;
    }

    /**
     * Starts the launcher with a slide-out transition and finishes this activity, used when the
     * user is signed out or the BA check returns data or fails.
     */
    private void returnToLauncher() {
        final Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.bc_slide_in_left, R.anim.bc_slide_out_right);
        finish();
    }

    /**
     * The timestamp log lets the back-click time be compared with later back-handling logs under
     * the same tag.
     */
    private void onBackButtonClick(View view) {
        Log.debug("onBackSlow", "Click back button in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private final View.OnClickListener backClickListener = v -> onBackButtonClick(v);

    private void hideBottomBar() {
        visibilityGroup.setVisibility(View.GONE);
    }

    private void setRatingScoreVisible(boolean visible) {
        ratingScoreArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The shadow is only switched on here, never off: it is shown when the balance becomes
     * visible, the bottom bar is enabled and the shadow was gone; hiding the balance leaves the
     * shadow as it was.
     */
    private void setBalanceVisible(boolean visible) {
        if (bottomBarShadow.getVisibility() == View.GONE && visible && bottomBarEnabled) {
            bottomBarShadow.setVisibility(View.VISIBLE);
        }
        balanceArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Guest load path: checks the network, shows a busy indicator, then requests the brand list
     * and applies it on the main thread.
     */
    private void loadBrandList() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(this, (dialog, which) -> onNoNetworkOkClick(dialog, which));
            return;
        }
        // A cancel listener is attached only on the first load, before any adapter exists;
        // cancelling the busy indicator then backs out of the screen, while later reloads pass
        // none.
        final DialogInterface.OnCancelListener onCancel = (pagerAdapter == null ? dialog -> onCancelBrandLoad(dialog) : null);
        showBusyIndicator(onCancel);
        DoNetworkManager.getInstance().log(TAG, "open BusyIndicator");
        final UserPageState state = new UserPageState();

        // Results are moved to the main thread because applyBrandResult touches views directly.
        DoNetworkBrand.listBrands(AccountManager.getDoNetworkToken(), 0L, 2)
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listBrandResult -> applyBrandResult(state, listBrandResult)
                        , throwable -> handleBrandLoadFailure(throwable));
    }

    private void onNoNetworkOkClick(DialogInterface dialog, int which) {
        Log.debug("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onCancelBrandLoad(DialogInterface dialog) {
        handleBackPressed();
    }

    /**
     * Fills the state from the brand response and marks the guest as non-consultant, which later
     * gives the single one-on-one tab layout; the finally block dismisses the busy indicator even
     * if applying the state throws.
     */
    private void applyBrandResult(UserPageState state, DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        try {
            state.setBrandResult(listBrandResult.getBrandResult());
            state.setStats(listBrandResult.getStats());
            // Example: 3 brands gives multipleBrands false and the CallingBrandWallFragment2 page;
            // 1 brand, 0 brands or a null list gives true and the plain CallingBrandWallFragment
            // page.
            if (!CollectionUtils.isEmpty(listBrandResult.getBrands()) && listBrandResult.getBrands().size() != 1) {
                state.setMultipleBrands(false);
            } else {
                state.setMultipleBrands(true);
            }
            state.setConsultant(false);
            // The state is applied only if PermissionChecker still passes for this activity when
            // the response arrives.
            if (PermissionChecker.check(this).pass()) {
                applyPageState(state);
            }
        } finally {
            DoNetworkManager.getInstance().log(TAG, "close BusyIndicator");
            dismissBusyIndicator();
        }
    }

    private void showBrandLoadError() {
        VideoConsultationUtility.showErrorDialog(this, (dialog, which) -> onBrandErrorOk(dialog, which));
    }

    /**
     * Posts the error dialog and the busy-indicator dismissal to the UI thread; the finally block
     * makes sure the dismissal is posted even if posting the dialog fails.
     */
    private void handleBrandLoadFailure(Throwable throwable) throws Exception {
        try {
            Globals.runOnUiThread(() -> showBrandLoadError());
        } finally {
            DoNetworkManager.getInstance().log(TAG, "close BusyIndicator");
            Globals.runOnUiThread(() -> closeBusyIndicator());
        }
    }

    private void onBrandErrorOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    private void closeBusyIndicator() {
        dismissBusyIndicator();
    }

    /**
     * Signed-in load path: a four-step PromisedTask chain where each step runs a blocking network
     * call and passes its result on, all writing into one shared UserPageState.
     */
    private void loadUserAndTabs() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(this, (dialog, which) -> onNoNetworkConfirmed(dialog, which));
            return;
        }
        // As in the guest path, cancelling the busy indicator backs out of the screen only on the
        // first load, when pagerAdapter is still null.
        final DialogInterface.OnCancelListener onCancel = (pagerAdapter == null ? dialog -> onCancelNoNetwork(dialog) : null);
        showBusyIndicator(onCancel);
        DoNetworkManager.getInstance().log(TAG, "open BusyIndicator");
        final UserPageState state = new UserPageState();

        DoNetworkUser.getUserStats(userInfo.id).then(new PromisedTask<DoNetworkUser.Result<DoNetworkUser.Stats>, Object, DoNetworkBrand.ListBrandResult>() {
            @Override
            protected DoNetworkBrand.ListBrandResult run(DoNetworkUser.Result<DoNetworkUser.Stats> result) {
                // A null stats response is stored as null stats rather than stopping the chain.
                state.setStats(result != null ? result.getData() : null);
                try {
                    // execute() runs the brand request synchronously inside this step; any
                    // exception is reported as a task error, and null is returned.
                    return DoNetworkBrand.listBrands(AccountManager.getDoNetworkToken(), 0L, 2).execute();
                } catch (Throwable t) {
                    reportError(new PromisedTask.TaskError(t));
                    VideoConsultationUtility.VideoConsultationLogger.error(TAG, "something wrong when listBrands: " + t);
                }
                return null;
            }
        }).then(new PromisedTask<DoNetworkBrand.ListBrandResult, Object, DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
            @Override
            protected DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> run(DoNetworkBrand.ListBrandResult listBrandResult) {
                // A null brand result means the previous step failed; it is reported and null
                // passed on.
                if (listBrandResult == null) {
                    reportError(new PromisedTask.TaskError().setMessage("listBrandResult is null"));
                    return null;
                }
                state.setBrandResult(listBrandResult.getBrandResult());
                // Replaces the stats stored in the first step with the stats that come with the
                // brand response, so updateRating sees this value.
                state.setStats(listBrandResult.getStats());
                if (!CollectionUtils.isEmpty(listBrandResult.getBrands()) && listBrandResult.getBrands().size() != 1) {
                    state.setMultipleBrands(false);
                } else {
                    state.setMultipleBrands(true);
                }
                try {
                    // Asks for the advisors this user has called; a non-empty list in the next
                    // step makes the user a consultant, which gives the two-tab layout.
                    return (DoNetworkUser.Result) DoNetworkUser.listCalledBAs(userInfo.id, 1, null, false).execute();
                } catch (Throwable t) {
                    reportError(new PromisedTask.TaskError(t));
                    VideoConsultationUtility.VideoConsultationLogger.error(TAG, "something wrong when listCalledBA: " + t);
                }
                return null;
            }
        }).then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>, Object, UserPageState>() {
            @Override
            protected UserPageState run(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> baResult) {
                if (baResult == null) {
                    reportError(new PromisedTask.TaskError().setMessage("listCalledBAResult is null"));
                    return null;
                }
                // Example: one previously called advisor makes isConsultant true, so setupTabs
                // hides the title and adds the history and recents tabs; an empty or null list
                // keeps the single tab.
                state.setConsultant(!CollectionUtils.isEmpty(baResult.getData()));
                return state;
            }
        }).then(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object o) {
                onPageReady((UserPageState) o);
            }

            // Applies the state only while PermissionChecker still passes for the activity, and
            // always dismisses the busy indicator afterwards, here directly rather than through
            // Globals.runOnUiThread as in onError.
            protected void onPageReady(UserPageState state) {
                try {
                    if (PermissionChecker.check(VideoConsultationUserActivity.this).pass()) {
                        applyPageState(state);
                    }
                } finally {
                    DoNetworkManager.getInstance().log(TAG, "close BusyIndicator");
                    dismissBusyIndicator();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError e) {
                try {
                    if (PermissionChecker.check(VideoConsultationUserActivity.this).pass()) {
                       onUserLoadError(e);
                    }
                } finally {
                    DoNetworkManager.getInstance().log(TAG, "close BusyIndicator");
                    Globals.runOnUiThread(() -> dismissBusy());
                }
            }

            private void dismissBusy() {
                dismissBusyIndicator();
            }
        });
    }

    private void onNoNetworkConfirmed(DialogInterface dialog, int which) {
        Log.debug("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onCancelNoNetwork(DialogInterface dialog) {
        handleBackPressed();
    }

    /**
     * Logs the chain error and posts an error dialog whose OK button backs out of the screen.
     */
    private void onUserLoadError(PromisedTask.TaskError e) {
        DoNetworkManager.getInstance().logError(TAG, "[onError] initUI listBrands (get default brand): " + e);
        Globals.runOnUiThread(() -> showBrandFallbackError());
    }

    private void showBrandFallbackError() {
        VideoConsultationUtility.showErrorDialog(VideoConsultationUserActivity.this, (dialog, which) -> onBrandFallbackOk(dialog, which));
    }

    private void onBrandFallbackOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    /**
     * A missing brand result is treated as a failed load: an error dialog is shown and no views
     * are changed; otherwise the one-time setup runs, then optional bottom-bar refresh, then tab
     * analytics.
     */
    private void applyPageState(UserPageState state) {
        if (state.getBrandResult() == null) {
            VideoConsultationUtility.showErrorDialog(this, (dialog, which) -> onUserErrorOk(dialog, which));
            return;
        }

        initUserState(state);
        if (bottomBarEnabled) {
            refreshPageState(state);
        }
        updateTabs(state);
    }

    private void onUserErrorOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    /**
     * Rebuilds the tab titles and adapter: consultants get two tabs with the screen title hidden;
     * everyone else gets one tab whose title is also shown as the screen title.
     */
    private void setupTabs(UserPageState state) {
        tabTitles.clear();
        if (state.isConsultant()) {
            titleText.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            tabTitles.add(getString(R.string.history_call));
            tabTitles.add(getString(R.string.recents_call));
        } else {
            tabTitles.add(getString(R.string.beauty_advisor_one_on_one));
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.beauty_advisor_one_on_one);
            titleDivider.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        // The adapter keeps a reference to tabTitles rather than a copy, so the list must not be
        // changed again while this adapter is in use.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles, state.hasMultipleBrands());
        viewPager.setAdapter(pagerAdapter);
        setupTabLayout(state);
    }

    /**
     * setupWithViewPager creates one tab per adapter title, so it must run after the adapter is
     * set; the loop afterwards replaces each tab with the custom view and colors it by its
     * selection state.
     */
    private void setupTabLayout(UserPageState state) {
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabTitleColor(false, tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Fetched before the switch because only position 0 uses it; it may be null if
                // that page has not been instantiated yet.
                final BaseBrandWallFragment historyFragment =
                        (BaseBrandWallFragment) pagerAdapter.getCachedFragment(0);
                switch (tab.getPosition()) {
                    case 0:
                        // The event chosen depends on the online count: SHOW when it is above
                        // zero, NO_ONLINE_SHOW otherwise.
                        new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(
                                state.getOnlineCount() > 0 ? YMKOneToOneConsultationEvent.Operation.SHOW
                                        : YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW)
                                .send();
                        if (historyFragment != null) {
                            historyFragment.onShow();
                        }
                        break;
                    case 1:
                        new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW).send();
                        // Opening the recents tab records it as seen for this user and hides its
                        // badge straight away.
                        PreferenceHelper.setRecentShowSeen(userInfo.id, true);
                        setTabBadgeVisible(false);
                        break;
                }
                updateTabTitleColor(true, tab.getPosition());
            }
        });
        // The badge lookup needs the laid-out tab views, so it runs on layout changes and only
        // when the recents tab is present.
        tabLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onTabLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.createTabView(this, i));
                updateTabTitleColor(tab.isSelected(), tab.getPosition());
            }
        }
    }

    private void onTabLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (tabTitles.contains(getString(R.string.recents_call))) {
            setTabBadgeVisible(PreferenceHelper.isRecentShowBadgeVisible(userInfo.id));
        }
    }

    /**
     * Sends the analytics event for whichever tab is selected after a load; a position other than
     * 0 or 1 sends nothing.
     */
    private void updateTabs(UserPageState state) {
        int index = tabLayout.getSelectedTabPosition();
        switch (index) {
            case 0:
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(state.getOnlineCount() > 0 ?
                        YMKOneToOneConsultationEvent.Operation.SHOW : YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW).send();
                break;
            case 1:
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW).send();
                break;
        }
    }

    /**
     * The flag means selected rather than scrolling: true gives the highlight color and false the
     * black text color; tabs without a tabTitle view are left unchanged.
     */
    private void updateTabTitleColor(boolean isScroll, int position) {
        ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
        View slidingTabImpl = slidingTabStrip.getChildAt(position);
        TextView titleTextView = (TextView) slidingTabImpl.findViewById(R.id.tabTitle);
        if (titleTextView != null){
            titleTextView.setTextColor(ContextCompat.getColor(this, isScroll ?
                    R.color.main_style_color_ex : R.color.call_panel_text_color_black));
        }
    }

    /**
     * Runs only on the first load after needsRefresh is set; later resumes skip the balance, gift
     * check and tab build.
     */
    private void initUserState(UserPageState state) {
        if (needsRefresh) {
            needsRefresh = false;
            // Example: credit and timeLimitCoin converting to 120 and 30 give a balance of 150; a
            // null credit object gives 0.
            coinBalance = userInfo != null && userInfo.credit != null ?
                    (NumberUtils.toCoinValue(userInfo.credit.credit)
                            + NumberUtils.toCoinValue(userInfo.credit.timeLimitCoin)) : 0;
            // Users whose brand result reports zero calls have the balance hidden.
            updateBalanceView(state.getBrandResult().getCallCount() == 0);
            setupTabs(state);
        }
    }

    /**
     * Hides the balance when there is no call history or the test config turns on free mode, then
     * checks for an enter-page gift unless there is no user id or the intent asks to skip it.
     */
    private void updateBalanceView(boolean noHistoryCall) {
        hideBalance = noHistoryCall || TestConfigHelper.getInstance().isVideoConsultationFreeMode();

        balanceText.setText(String.valueOf(coinBalance));
        balanceArea.setVisibility(hideBalance ? View.GONE : View.VISIBLE);
        Long userId = AccountManager.getUserId();
        if (userId == null || getIntent().getBooleanExtra("NO_SHOW_POU", false)) {
            return;
        }
        checkPouGift(userId);
    }

    /**
     * Looks for the first gift group whose type and on-value match POU_ENTER_CONSULTATION, fetches
     * that group's gift details, and shows a PouDialog if one detail matches how many times the
     * user has entered this page.
     */
    private void checkPouGift(final Long userId) {
        DoNetworkUser.listGiftGroups()
            .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>>, Void, DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
                @Override
                protected DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> run(DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>> giftGroupResult) {
                    if (giftGroupResult != null && giftGroupResult.getData() != null) {
                        for (DoNetworkUser.GiftGroup gift : giftGroupResult.getData()) {
                            // Groups without info or with a different type or on-value are
                            // skipped; only the first matching group that returns without throwing
                            // is used.
                            if (gift.getInfo() == null ||
                                    !DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getType().equals(gift.getInfo().getType()) ||
                                    !DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getOnValue().equals(gift.getInfo().getOnValue())) {
                                continue;
                            }
                            try {
                                VideoConsultationUtility.VideoConsultationLogger.info(TAG, "listGiftGroup result - type: " + gift.getInfo().getType() + " on: " + gift.getInfo().getOnValue());
                                return (DoNetworkUser.Result) DoNetworkUser.listGiftDetails(gift.getGroupId(), userId.longValue()).execute();
                            } catch (Throwable t) {
                                reportError(new PromisedTask.TaskError(t));
                                VideoConsultationUtility.VideoConsultationLogger.error(TAG, "something wrong when listGiftGroup: " + t);
                            }
                        }
                    } else {
                        VideoConsultationUtility.VideoConsultationLogger.error(TAG, "listGiftGroup result is null");
                        return null;
                    }
                    return null;
                }
            })
            .then(new PromisedTask.Callback() {
                @Override
                protected void onDone(Object o) {
                    onGiftDetailResult((DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>) o);
                }

                protected void onGiftDetailResult(DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> giftDetailResult) {
                    VideoConsultationUtility.VideoConsultationLogger.info(TAG, "Times of entering VC user page: " + PreferenceHelper.getEnterCount(userId.longValue()));
                    if (!PermissionChecker.check(VideoConsultationUserActivity.this).pass()) {
                        VideoConsultationUtility.VideoConsultationLogger.info(TAG, "Already leave VideoConsultationUserActivity when GiftDetail result get");
                        return;
                    }
                    if (giftDetailResult != null && giftDetailResult.getData() != null) {
                        for (DoNetworkUser.GiftDetail gift : giftDetailResult.getData()) {
                            // A detail qualifies only if its info id equals the stored enter count
                            // and it has not been claimed; example: an enter count of 3 matches
                            // only the detail whose info id is 3.
                            if(gift.getInfo() == null ||
                               PreferenceHelper.getEnterCount(userId.longValue()) != gift.getInfo().getId() ||
                               gift.isClaimed()) {
                                continue;
                            }
                            VideoConsultationUtility.VideoConsultationLogger.info(TAG, "Call POUDialog");
                            new PouDialog.PouDialogBuilder(VideoConsultationUserActivity.this, gift)
                                    .setOnDone(() -> onPouDismissed(userId))
                                    .setShowPrompt(true)
                                    .show();
                            // At most one dialog is shown per check, and the enter count is reset
                            // later in onPouDismissed rather than here.
                            return;
                        }
                        VideoConsultationUtility.VideoConsultationLogger.info(TAG, "Didn't fit conditions of calling POUDialog");
                        // When no detail matches, or the detail result is null, the enter count is
                        // reset to start a new count.
                        PreferenceHelper.resetEnterCount(userId.longValue());
                    } else {
                        VideoConsultationUtility.VideoConsultationLogger.error(TAG, "getGiftDetail result is null");
                        PreferenceHelper.resetEnterCount(userId.longValue());
                    }
                }

                // After the gift dialog closes, the enter count is reset, the credit refreshed so
                // a granted gift shows in the balance, and the brand wall reloaded if its page
                // exists.
                private void onPouDismissed(Long userId) {
                    PreferenceHelper.resetEnterCount(userId.longValue());
                    refreshUserCredit();
                    BaseBrandWallFragment brandFragment = (BaseBrandWallFragment) pagerAdapter.getCachedFragment(0);
                    if (brandFragment != null) {
                        brandFragment.reload();
                    }
                }

                @Override
                protected void onError(PromisedTask.TaskError e) {
                    VideoConsultationUtility.VideoConsultationLogger.error(TAG, "listGiftGroup fail, task error: " + e);
                }
            });
    }

    /**
     * Fetches the account again to update the balance, but only for a signed-in user whose balance
     * is not hidden; otherwise the balance area is hidden.
     */
    public void refreshUserCredit() {
        Long userId = AccountManager.getUserId();
        if (userId != null && !hideBalance) {
            setBalanceVisible(true);
            final String token = AccountManager.getAccessToken();

            NetworkUser.fetchUser(userId.longValue(), userId, token).then(new PromisedTask.Callback() {
                @Override
                protected void onDone(Object o) {
                    onUserFetched((UserInfo) o);
                }

                protected void onUserFetched(UserInfo result) {
                    if (result != null) {
                        userInfo = result;
                        // The fetched account is saved back through AccountManager so the next
                        // onResume reads the same values.
                        AccountManager.saveUserInfo(token, userInfo, false);
                        coinBalance = userInfo.credit != null ?
                                (NumberUtils.toCoinValue(userInfo.credit.credit)
                                        + NumberUtils.toCoinValue(userInfo.credit.timeLimitCoin)) : 0;
                        balanceText.setText(String.valueOf(coinBalance));
                    }
                }
            });
        } else {
            setBalanceVisible(false);
        }
    }

    private void updateRating(DoNetworkUser.Stats stats) {
        // Fewer than 3 ratings, or no stats, hides the score; example: a sum of 14 over 3 ratings
        // gives 4.666…, shown as 4.7 with one fraction digit in the current locale's format.
        if (stats == null || stats.getCount() < 3L) {
            setRatingScoreVisible(false);
            return;
        }
        setRatingScoreVisible(true);
        float average = stats.getScoreSum() / (float) stats.getCount();
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);
        userRateText.setText(String.valueOf(numberFormat.format(average)));
    }

    /**
     * The cart and shadow appear only for consultants; a null state or a non-consultant hides
     * both.
     */
    private void updateCheckoutCart(UserPageState state) {
        if (state == null || !state.isConsultant()) {
            checkoutCartArea.setVisibility(View.GONE);
            bottomBarShadow.setVisibility(View.GONE);
            return;
        }
        checkoutCartArea.setVisibility(View.VISIBLE);
        bottomBarShadow.setVisibility(View.VISIBLE);
        // The extra is removed once read, so the cart prompt animation plays once per launching
        // intent and not again on later loads.
        if (getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
            getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");
            shoppingCartPopupPrompt.setVisibility(View.VISIBLE);
            Animation shopCartPromptAnim = AnimationUtils.loadAnimation(Globals.getContext(), R.anim.shopping_cart_prompt);
            shoppingCartPopupPrompt.startAnimation(shopCartPromptAnim);
        }
    }

    /**
     * Runs the bottom-bar updates in order: cart visibility, credit fetch, then rating from the
     * stats stored in the state.
     */
    private void refreshPageState(UserPageState state) {
        updateCheckoutCart(state);
        refreshUserCredit();
        updateRating(state.stats);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this one request and result code pair leads to the BA check; any other result is
        // ignored.
        if (requestCode != 48144 || resultCode != 48256) {
            return;
        }
        checkBaStatus();
    }

    /**
     * Sends signed-out users to the launcher; otherwise it sets needsRefresh so the onResume that
     * follows the activity result rebuilds tabs and balance, then checks whether the user is a BA.
     */
    private void checkBaStatus() {
        final Long userId = AccountManager.getUserId();
        if (userId == null) {
            returnToLauncher();
            return;
        }

        userInfo = AccountManager.getUserInfo(); // Always fetch newly, mark needsRefresh as true.
        needsRefresh = true;
        DoNetworkBA.checkIsBA(userId.longValue()).then(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object o) {
                onBaResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) o);
            }

            protected void onBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                // Any BA result with data sends the user back to the launcher; a null result or
                // null data keeps them on this screen.
                if (result != null && result.getData() != null) {
                    returnToLauncher();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError e) {
                DoNetworkManager.getInstance().logError(TAG, "[onError]isBA:" + e);
                VideoConsultationUtility.showErrorDialog(VideoConsultationUserActivity.this,
                        (dialog, which) -> onErrorConfirmed(dialog, which));
            }

            private void onErrorConfirmed(DialogInterface dialog, int which) {
                returnToLauncher();
            }
        });
    }
}
