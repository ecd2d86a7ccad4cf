/*
 * Shows a pull-to-refresh wall of one or two brand cards. From a card, a signed-in user can start
 * a one-on-one video call or set a reminder for when the brand's advisors are available. onResume
 * checks the account, then loadBrands zips server config, server time and the brand list into the
 * brand fields, and updateBrandUi requests the page title. When that request ends, bindBrandCards
 * binds each BrandCardHolder against the server-adjusted clock and renders either a call state or
 * a remind state. Card clicks go to BrandCallClickListener, which leads to startCall and
 * startVideoCall, or to RemindMeClickListener. All Rx subscriptions share one CompositeDisposable,
 * and brand impressions gathered in brandShown are sent on pause.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.cyberlink.beautycircle.controller.clflurry.CreatePostUsage;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.EventLogger;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneCallOtherBAPopupEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneCallingEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneConsultationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.OneOnOneRemindService;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;

import ui.dialogs.AlertDialog;

/**
 * Fragment that keeps the brand wall in step with the account, the server config and the brand
 * list across the lifecycle, and routes card clicks to calling, reminders or dialogs.
 */
public class CallingBrandWallFragment2 extends BaseBrandWallFragment {

    @Override
    public void onResume() {
        // Every resume re-reads the visible hint and the account, so coming back from a login or a
        // call reloads the brands again instead of reusing earlier results.
        Log.d(CallingBrandWallFragment2.TAG, getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        hasBeenSeen = getUserVisibleHint();
        Log.d(CallingBrandWallFragment2.TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);
        // A missing account sends the user through promptLogin, which either loads the brands or
        // leaves for the launcher. It never shows the wall without a user.
        userInfo = AccountManager.getUserInfo();
        if (userInfo == null) {
            promptLogin();
        } else {
            loadBrands();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushing the impressions here means one visit to the page yields at most one BRAND_SHOW
        // event per brand id, and the map starts empty on the next resume.
        reportBrandShown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending network calls and the endless review interval, which would
        // otherwise keep ticking and touching views of a destroyed fragment.
        disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refreshLayout is assigned in onCreateView, which runs before onActivityCreated, so the
        // listener and colors are attached to the real view here.
        applyRefreshColors();
        // The network fetch runs on the io scheduler and the interval ticks elsewhere, so results
        // are moved to the main thread before they touch customerReviewView. A failure at any
        // stage shows the default review instead.
        disposables.add(
                CallingBrandWallFragment2.createCustomerReviewStream()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(this::showCustomerReview, this::showCustomerReviewError)
        );
    }

    private void showCustomerReview(final String review) throws Exception {
        // The review is placed into the customer_review format string and the result is parsed as
        // HTML, so markup in the review text is rendered rather than shown literally.
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), review)));
        // Each new review, one every five seconds, restarts the fade from fully transparent.
        CallingBrandWallFragment2.fadeIn(customerReviewView);
    }

    private void showCustomerReviewError(final Throwable throwable) throws Exception {
        Log.e(CallingBrandWallFragment2.TAG, "Something wrong when get customer review.", throwable);
        // On failure the view shows the same default text set in onCreateView, and no fade is
        // started.
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
    }

    private static void fadeIn(final View view) {
        // Animates from 0 to 1 over 1000 ms. applyAlpha copies each frame's value into the view's
        // alpha.
        ValueAnimator fadeIn = ValueAnimator.ofFloat(0F, 1F).setDuration(1000);
        fadeIn.addUpdateListener(animation -> CallingBrandWallFragment2.applyAlpha(view, animation));
        fadeIn.setTarget(view);
        fadeIn.start();
    }

    private static void applyAlpha(final View view, final ValueAnimator animation) {
        // The cast holds because an animator made by ofFloat reports Float values.
        view.setAlpha((Float) animation.getAnimatedValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, or the flag absent, the two-brand layout is inflated and the
        // secondary card is set up.
        onlyDefaultBrand = getArguments() != null && getArguments().getBoolean("ONLY_DEFAULT_BRAND");

        final View rootView;
        if (onlyDefaultBrand) {
            rootView = inflater.inflate(R.layout.fragment_calling_wall_poc_one_brand, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_calling_wall_poc_two_brand, container, false);
        }
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mainPage = rootView.findViewById(R.id.mainPage);
        promptView = (TextView) rootView.findViewById(R.id.prompt);
        customerReviewView = (TextView) rootView.findViewById(R.id.customerReview);
        // Default review text stays visible until the review stream emits its first item.
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
        // setupBrandViews reads onlyDefaultBrand, so the flag must be set before this call.
        setupBrandViews(rootView);
        introVideoPreview = (ImageView) rootView.findViewById(R.id.introVideoPreview);
        introVideoPlayIcon = rootView.findViewById(R.id.introVideoPlayIcon);
        // Config is fetched again here only for the intro video fields. The result is observed on
        // the main thread because loadIntroVideo touches views.
        disposables.add(
                DoNetworkManager.fetch().toSingle()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::loadIntroVideo, RxUtils.ON_ERROR)
        );
        return rootView;
    }

    private void loadIntroVideo(final DoNetworkManager result) throws Exception {
        // A response without the misc section leaves the preview empty and without click
        // listeners.
        if (result == null || result.response == null || result.response.misc == null) {
            return;
        }
        String video = result.response.misc.introVideo;
        String cover = result.response.misc.introCover;
        // The cover is loaded whenever a URL is given, even if there is no video to play.
        if (!StringUtils.isEmpty(cover)) {
            showIntroCover(cover, StringUtils.isEmpty(video));
        }
        // Click handlers are attached only when a video URL exists, so a cover without a video
        // stays a static image.
        if (!StringUtils.isEmpty(video)) {
            introVideoPreview.setOnClickListener(introVideoClickListener);
            introVideoPlayIcon.setOnClickListener(introVideoClickListener);
        }
    }

    private void showIntroCover(final String cover, final boolean imageOnly) {
        // The play icon is hidden while the cover loads. DiskCacheStrategy.ALL lets Glide cache
        // both the source and the transformed image.
        introVideoPlayIcon.setVisibility(View.INVISIBLE);
        GlideApp.with(this)
                .load(cover)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .into((SimpleTarget<Drawable>) new SimpleTarget<Drawable>(){
                    @Override
                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        introVideoPreview.setImageDrawable(drawable);
                    }

                    // A failed load leaves whatever image the preview already had.
                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                    }
                });
    }

    /**
     * Logs the intro-video event, hides the preview and the icon while the floating video dialog
     * is up, and restores both views when that dialog is dismissed.
     */
    private void onIntroVideoClicked(View view) {
        new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation
                .INTRO_VIDEO).send();
        introVideoPreview.setVisibility(View.INVISIBLE);
        introVideoPlayIcon.setVisibility(View.INVISIBLE);
        new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.dialogs.VideoFloatingDialog.VideoFloatingDialogBuilder(getActivity())
                .setOnDismiss(new Runnable() {
                    @Override
                    public void run() {
                        introVideoPreview.setVisibility(View.VISIBLE);
                        introVideoPlayIcon.setVisibility(View.VISIBLE);
                    }
                })
                .show();
    }
    
    /**
     * Events are sent only if the page was actually seen. The map is cleared in both cases, so
     * impressions from an unseen visit are dropped rather than carried over.
     */
    private void reportBrandShown() {
        if (hasBeenSeen) {
            for (Map.Entry<String, Boolean> pair : brandShown.entrySet()) {
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.BRAND_SHOW)
                        .setBrandId(pair.getKey())
                        .setOnline(pair.getValue())
                        .send();
            }
        }
        brandShown.clear();
    }

    /**
     * Only brands with enabled brand info are counted, and the first value recorded for an id
     * wins. For example, brand 7 recorded with 2 online stays true even if a refresh shows 0
     * online, until the map is cleared on pause.
     */
    private void recordBrandShown(final DoNetworkBrand.BrandResult brand) {
        if (brand != null && brand.getBrandInfo() != null && brand.getBrandInfo().isEnabled() && !brandShown.containsKey(String.valueOf(brand.getId()))) {
            brandShown.put(String.valueOf(brand.getId()), brand.getOnlineCount() > 0);
        }
    }

    private void setupBrandViews(View rootView) {
        // findViewById returns null when the inflated layout lacks a view, and hideRemindPopups
        // tolerates a null secondary popup.
        final View mainRemindMePopup = rootView.findViewById(R.id.mainRemindMePopupPrompt);
        final View secondaryRemindMePopup = rootView.findViewById(R.id.secondaryRemindMePopupPrompt);
        // Both cards share one runnable, so any card click or render hides both remind popups
        // together.
        Runnable hideRemindPopups = () -> CallingBrandWallFragment2.hideRemindPopups(mainRemindMePopup, secondaryRemindMePopup);
        mainBrandHolder = new BrandCardHolder(
                rootView.findViewById(R.id.btnBrandCallMain), mainRemindMePopup, true, hideRemindPopups);
        if (!onlyDefaultBrand) {
            secondaryBrandHolder = new BrandCardHolder(
                    rootView.findViewById(R.id.btnBrandCallSecondary), secondaryRemindMePopup, false, hideRemindPopups);
            redDotView = rootView.findViewById(R.id.redDotForPromoting);
            // The red dot shows unless the promoting click time stored by markBrandSeen falls on
            // today, so tapping a promoted brand hides it until the next day.
            setRedDotVisible(!DateUtils.isToday(PreferenceHelper.getPromotingClickTime()));
        }
    }

    private static void hideRemindPopups(final View primary, final View secondary) {
        primary.setVisibility(View.GONE);
        if (secondary != null) {
            secondary.setVisibility(View.GONE);
        }
    }

    private void setRedDotVisible(boolean visible) {
        // redDotView is assigned only in two-brand mode, so this call does nothing in the
        // one-brand layout.
        if (redDotView == null) {
            return;
        }
        redDotView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Static, so the stream holds no fragment reference. The list captured here is filled once by
     * collectReviews and read by pickReview on every tick of the interval.
     */
    private static Observable<String> createCustomerReviewStream() {
        final List<String> reviewList = new ArrayList<>();
        return DoNetworkUser.getCustomerReviews(AccountManager.getAccountToken()).toSingle()
                .flatMapObservable((final DoNetworkUser.Result r) -> CallingBrandWallFragment2.collectReviews(reviewList, r))
                .map((final Long period) -> CallingBrandWallFragment2.pickReview(reviewList, period));
    }

    private static Observable<Long> collectReviews(
            final List<String> reviewList,
            final DoNetworkUser.Result result) throws Exception {

        // A null or empty review list fails the stream, and the subscriber's error handler then
        // shows the default review.
        if (result == null || CollectionUtils.isEmpty((Collection) result.getReviews())) {
            throw new IllegalArgumentException("The customer review is empty.");
        }
        reviewList.addAll((Collection) result.getReviews());
        // The first tick fires at once and later ticks every five seconds. The stream never
        // completes on its own and stops only when the disposable is disposed.
        return Observable.interval(0L, 5L, TimeUnit.SECONDS);
    }

    private static String pickReview(final List<String> reviewList, final long period) throws Exception {
        Log.d(CallingBrandWallFragment2.TAG, "period: " + period + ", reviewList: " + reviewList);
        // The modulo cycles through the list. With 3 reviews, ticks 0, 1, 2, 3, 4 pick indices 0,
        // 1, 2, 0, 1. The list is non-empty because collectReviews threw otherwise.
        return reviewList.get((int) (period % reviewList.size()));
    }

    private void applyRefreshColors() {
        if (refreshLayout != null) {
            // The same color is passed four times, so every step of the spinner animation uses one
            // color.
            refreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style, R.color.bc_color_main_style,
                    R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    private void onRefresh() {
        // A swipe while a load is running starts no second load. It only stops the spinner and
        // clears the flag, so a later swipe can start a new load before the first one ends.
        if (!isRefreshing()) {
            loadBrands();
        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    protected void setRefreshing(final boolean refreshing) {
        // Passing true only records the flag. The spinner is shown by the layout's own swipe
        // gesture, and only false tells it to stop.
        this.refreshing = refreshing;
        if (!this.refreshing && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void fetchUserCredit() {
        // Skipped with no user or when skipCreditCheck is set. skipCreditCheck is decided in
        // initCredit, which updateBrandUi calls just before this method.
        final Long userId = AccountManager.getUserId();
        if (userId == null || skipCreditCheck) {
            return;
        }

        final String token = AccountManager.getToken();
        NetworkUser.queryUserInfo(userId.longValue(), userId, token).done(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object o) {
                // The callback receives an untyped result, which is cast to UserInfo before it is
                // handled.
                onUserInfoReceived((UserInfo) o);
            }

            protected void onUserInfoReceived(final UserInfo userInfo) {
                if (userInfo != null) {
                    // The fresh UserInfo replaces both the fragment's copy and the one cached by
                    // AccountManager, so later calls to startCall use the updated user.
                    CallingBrandWallFragment2.this.userInfo = userInfo;
                    AccountManager.setUserInfo(token, CallingBrandWallFragment2.this.userInfo, false);
                    // Spendable credit is the regular credit plus the time-limited coins. For
                    // example, credit 30 and time-limited coins 20 give 50. Without a credit
                    // section the total is 0.
                    credit = userInfo.credit == null ? 0 :
                            NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin);
                }
            }
        });
    }

    @Override
    public void markSeen() {
        // Called from outside the fragment to mark the page as seen. This lets the next
        // reportBrandShown send its events even if the visible hint was false.
        Log.d(TAG, "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    private void goToLauncher() {
        // Does nothing when the fragment is detached. Otherwise it opens the launcher and finishes
        // the host, so back does not return to this page.
        if (getActivity() == null) {
            return;
        }
        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    private void promptLogin() {
        // Tags the login request source before the login screen opens.
        CreatePostUsage.source = "1to1call";
        AccountManager.requestLogin(getActivity(), getString(R.string.login_to_call_ba), new AccountManager.LoginCallback() {
            @Override
            public void onSuccess(String ticket) {
                // The login ticket is not used. The user id is read back from AccountManager, and
                // a missing id leaves the page.
                final Long userId = AccountManager.getUserId();
                if (userId == null) {
                    goToLauncher();

                } else {
                    DoNetworkBA.isBA(userId).done(new PromisedTask.Callback() {
                        @Override
                        protected void onDone(final Object o) {
                            handleResult((DoNetworkBA.Result) o);
                        }

                        protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                            // Any non-null result carrying a non-null payload sends the user to
                            // the launcher. Only an empty result goes on to loadBrands.
                            if (result != null && result.getResult() != null) {
                                goToLauncher();
                            } else {
                                loadBrands();
                            }
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            DoNetworkManager.getLogger().e(TAG, "[onError]isBA:" + error);
                            if (getActivity() != null) {
                                // The error dialog's button leads to the launcher, so a failed
                                // check never leaves the user on an empty wall.
                                VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> onErrorDialogClicked(dialog, which));
                            }
                        }

                        private void onErrorDialogClicked(DialogInterface dialog, int which) {
                            goToLauncher();
                        }
                    });
                }
            }

            // A failed or cancelled login leaves the page, because the wall needs a signed-in
            // account.
            @Override
            public void onFail() {
                goToLauncher();
            }

            @Override
            public void onCancel() {
                goToLauncher();
            }
        });
    }

    private void loadBrands() {
        // The flag is raised first so that onRefresh sees a load in progress, and each early exit
        // lowers it again.
        setRefreshing(true);
        if (getActivity() == null) {
            setRefreshing(false);
            return;
        }
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }
        // zip emits only after all three requests succeed, and any single failure goes to
        // handleBrandError. doFinally clears the refreshing flag on both paths.
        disposables.add(
                io.reactivex.Single.zip(
                        DoNetworkManager.fetch().toSingle(),
                        DoNetworkMisc.getServerTime().toSingle(),
                        DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 2).toSingle(),
                        this::combineBrandData)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(this::onBrandsLoaded)
                        .subscribe(
                             this::applyBrands,
                             this::handleBrandError));
    }

    private DoNetworkBrand.ListBrandResult combineBrandData(
            final DoNetworkManager ba,
            final DoNetworkMisc.ServerTime time,
            final DoNetworkBrand.ListBrandResult brands) throws Exception {
        // Offset of the server clock from the device clock. For example, server time 1_000_500 ms
        // against device time 1_000_000 ms gives +500, which bindBrandCards adds to the device
        // time. It is stored before the support check, so it is kept even when loading fails.
        serverTimeOffset = time.getTime() - System.currentTimeMillis();
        if (!isOneOnOneSupported(ba)) {
            // handleBrandError picks its dialog by exception type. IllegalStateException means
            // consultation is unsupported. IllegalArgumentException, for a missing default brand,
            // only gets the generic error path.
            throw new IllegalStateException("1 on 1 not supported");
        }
        // isOneOnOneSupported has already confirmed that response, misc and appVer are non-null,
        // so these reads cannot hit a null.
        minAppVersion = ba.response.misc.appVer.minimum;
        minAge = ba.response.misc.minAge;
        if (brands == null || brands.getDefaultBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }
        return brands;
    }

    private void onBrandsLoaded() throws Exception {
        DoNetworkManager.getLogger().d(TAG, "initUI listBrands done");
        setRefreshing(false);
    }

    private void applyBrands(final DoNetworkBrand.ListBrandResult brands) throws Exception {
        // The primary card falls back to the default brand when the list is empty. With a list of
        // [A, B], primary is A and secondary is B in two-brand mode. With [A], secondary is null
        // and its card renders as unavailable.
        defaultBrand = brands.getDefaultBrand();
        if (CollectionUtils.isEmpty((Collection) brands.getBrands())) {
            primaryBrand = defaultBrand;
        } else {
            primaryBrand = brands.getBrands().get(0);
            if (!onlyDefaultBrand) {
                secondaryBrand = brands.getBrands().size() > 1 ? brands.getBrands().get(1) : null;
            }
        }
        // Brands are stored first, because updateBrandUi and the later bindBrandCards read these
        // fields.
        updateBrandUi();
    }

    private void loadCallTitle(boolean refreshAll) {
        if (getActivity() == null) {
            return;
        }
        // doFinally calls showContent whether the title succeeds or fails, so the page and the
        // cards appear either way. refreshAll decides whether the cards show real brand states.
        disposables.add(
                DoNetworkMisc.getServerTexts(
                        Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE),
                        LocaleUtils.getLocale()).toSingle()
                .map(CallingBrandWallFragment2::extractCallTitle)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> showContent(refreshAll))
                .subscribe(
                     this::setCallTitle,
                     this::showCallTitleError));
    }

    private static String extractCallTitle(DoNetworkMisc.ServerTexts serverTs) throws Exception {
        // Only the first returned text is used. A null, empty or blank result throws, so the error
        // handler puts the bundled bold prompt in place.
        if (serverTs == null
                || CollectionUtils.isEmpty((Collection) serverTs.getTexts())
                || TextUtils.isEmpty(serverTs.getTexts().get(0).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }
        return serverTs.getTexts().get(0).getText();
    }

    private void showContent(final boolean refreshAll) throws Exception {
        // The main page stays hidden until the first title request ends, so users never see
        // unbound cards.
        mainPage.setVisibility(View.VISIBLE);
        bindBrandCards(refreshAll);
    }

    private void setCallTitle(final String title) throws Exception {
        Log.d(TAG, "theCallPageTitleFromServer: " + title);
        promptView.setText(title);
    }

    private void showCallTitleError(final Throwable throwable) throws Exception {
        Log.e(TAG, "Something wrong when getServerText", throwable);
        promptView.setText(Html.fromHtml(ResourceUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    private void updateBrandUi() {
        if (getActivity() == null) {
            return;
        }
        // Runs in this order: initCredit decides skipCreditCheck, then fetchUserCredit reads it.
        // defaultBrand is non-null here because combineBrandData rejects a list without one.
        initCredit(defaultBrand.getCoins() == 0);
        fetchUserCredit();
        loadCallTitle(false);
    }

    private void initCredit(boolean brandNoCoinRequired) {
        // Runs once per fragment instance. Later refreshes keep the first skipCreditCheck decision
        // and rely on fetchUserCredit to update credit.
        if (firstInit) {
            firstInit = false;
            if (userInfo != null && userInfo.credit != null) {
                // Starts from the cached account credit so a call can be priced before the fresh
                // credit query returns.
                credit = NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin);
            } else {
                credit = 0;
            }
            // Skip the client-side credit check when the default brand needs no coins.
            skipCreditCheck = brandNoCoinRequired || TestConfigHelper.getInstance().isVideoConsultationFreeMode();
        }
    }

    private void bindBrandCards(final boolean refreshAll) {
        // Each card is judged against device time plus the server offset, so service hours follow
        // the server clock. A null secondary brand binds as not callable.
        mainBrandHolder.bind(primaryBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
        mainBrandHolder.renderBrand(refreshAll);
        // Recording after rendering counts only brands whose cards were bound during this visit.
        recordBrandShown(primaryBrand);
        if (!onlyDefaultBrand) {
            secondaryBrandHolder.bind(secondaryBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
            secondaryBrandHolder.renderBrand(refreshAll);
            recordBrandShown(secondaryBrand);
        }
    }

    /**
     * The title appears only when a reminder was set. The dialog cannot be cancelled, so
     * dismissListener always runs through the OK button, and that is where RemindMeClickListener
     * resets its handled flag.
     */
    public void showRemindDialog(boolean remindEnabled, DialogInterface.OnClickListener dismissListener) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        if (remindEnabled) {
            dialogBuilder.setTitle(R.string.reminded_register_title);
        } else {
            dialogBuilder.withoutTitle();
        }
        dialogBuilder
                .setMessage(remindEnabled ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                .setPositiveButton(R.string.dialog_Ok, dismissListener)
                .setCancelable(false)
                .show();
    }

    private void handleBrandError(final Throwable throwable) {
        if (getActivity() == null) {
            return;
        }
        // The unsupported dialog appears only for the support-check failure, and every error then
        // goes on to retryLoad.
        if (throwable instanceof IllegalStateException) {
            showUnsupportedDialog(getActivity());
        }
        DoNetworkManager.getLogger().e(TAG, "[onError] initUI listBrands: " + throwable);
        // The error is already delivered on the main thread, so this posts the retry to run after
        // the current dispatch.
        Globals.runOnUiThread(() -> retryLoad());
    }

    private void retryLoad() {
        // Brands are not requested again. Cards render in the disabled state with the error dialog
        // on top, and a swipe starts a real reload.
        loadCallTitle(true);
        VideoConsultationUtility.showErrorDialog(getActivity());
    }

    private void startCall(final Activity attachedActivity, final DoNetworkBrand.BrandResult brand, boolean remindLater) {
        // Checks run in a fixed order: network, minimum app version, signed-in user, age, runtime
        // permissions, then coin balance. The first failing check shows its dialog and stops the
        // call.
        if (false == YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(attachedActivity);

        } else if (VideoConsultationUtility.isAppVersionTooLow((CharSequence) minAppVersion)) {
            VideoConsultationUtility.showUpdateDialog(attachedActivity, null);

        } else if (userInfo != null) {

            // Age is computed for today's date. minAge stays 0 until a config load succeeds, and
            // in that case no age is rejected.
            final int age = AccountManager.getAge(new Date());
            if (age < minAge) {
                VideoConsultationUtility.showMessageDialog(
                        attachedActivity,
                        String.format(getString(R.string.min_age_prompt), minAge),
                        null);
                return;
            }

            final PermissionUtils permissionUtils = VideoConsultationUtility.permissionRequest(attachedActivity).build();
            permissionUtils.request()
                    .subscribe(new PermissionUtils.Callback(permissionUtils) {
                        @Override
                        public void onGranted() {

                            // Free brands skip the balance check. For a brand costing 20 coins:
                            // credit 10 gives the insufficient-balance dialog, credit 60 gives
                            // 60/20 = 3, under 5, so the low-balance dialog asks to confirm, and
                            // credit 100 gives 5 and calls at once.
                            final int brandCoins = brand.getCoins();
                            if (brandCoins == 0) {
                                startVideoCall(userInfo, brand, remindLater);

                            } else if (credit < brandCoins) {
                                VideoConsultationUtility.showInsufficientBalanceDialog(attachedActivity, null, null);
                            } else if (credit / brandCoins < 5) {
                                VideoConsultationUtility.showLowBalanceDialog(
                                        attachedActivity,
                                        null,
                                        (dialog, which) -> onLowCreditConfirmed(brand, remindLater, dialog, which),
                                        credit,
                                        brandCoins
                                );
                            } else {
                                startVideoCall(userInfo, brand, remindLater);
                            }
                        }

                        // Confirming the low-balance dialog proceeds with the same brand and
                        // remind flag.
                        private void onLowCreditConfirmed(DoNetworkBrand.BrandResult brand, boolean remindLater, DialogInterface dialog, int which) {
                            startVideoCall(userInfo, brand, remindLater);
                        }
                    }, RxUtils.ON_ERROR);

        } else {
            // With no cached user, the login flow runs instead, and on success it reloads the
            // brands rather than resuming this call.
            promptLogin();
        }
    }

    /**
     * Requests a call id, builds the meeting description and hands it to the call screen. The
     * activity is captured up front because it is finished once the call starts.
     */
    private void startVideoCall(final UserInfo userInfo, final DoNetworkBrand.BrandResult brand, boolean remindLater) {
        final Activity activity = getActivity();
        if (activity != null) {
            DoNetworkCall.getCallId().toSingle()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
                        @Override
                        public void accept(DoNetworkCall.GetCallIdResponse e) throws Exception {
                            handleResponse(e);
                        }

                        public void handleResponse(DoNetworkCall.GetCallIdResponse response) throws Exception {
                            // A call started from the offer to use the default brand, where
                            // remindLater is true, is logged with the no-advisor-online previous
                            // page.
                            YMKOneToOneCallingEvent.previousPage = remindLater ?
                                    YMKOneToOneCallingEvent.PreviousPage.BA_NO_ONLINE.name :
                                    YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;

                            // Guest mode needs no cached user, a guest id other than -1 and a
                            // non-empty guest token from the response.
                            boolean isGuest = (userInfo == null
                                    && response != null
                                    && response.getGuestId() != -1
                                    && false == StringUtils.isEmpty(response.getGuestToken()));

                            // Brand code and live-chat URL are filled only when the brand info is
                            // enabled, and otherwise are empty strings. A null logo URL becomes
                            // "", and the call is marked free when the brand costs 0 coins.
                            if ((isGuest || userInfo != null) && false == StringUtils.isEmpty(response.getCallId())) {
                                final MeetingInfo meeting = new MeetingInfo.Builder()
                                        .setCallId(response.getCallId()).setGuest(isGuest).setIncoming(false)
                                        .setUserId(isGuest ? response.getGuestId() : userInfo.id)
                                        .setToken(isGuest ? response.getGuestToken() : AccountManager.getToken())
                                        .setDisplayName(isGuest ? AppContext.get().getString(R.string.guest_caller) : userInfo.displayName)
                                        .setBrandId(String.valueOf(brand.getId())).setDefaultBrandId(String.valueOf(defaultBrand.getId())).setCallType(0)
                                        .setBrandName(brand.getBrand().getName())
                                        .setBrandLogoUrl(brand.getBrand().getLogoUrl() != null ? brand.getBrand().getLogoUrl() : "")
                                        .setFree(brand.getCoins() == 0)
                                        .setBrandCode((brand.getBrandInfo() != null &&
                                                    brand.getBrandInfo().isEnabled() == true ? brand.getBrandInfo().getBrandCode() : ""))
                                        .setLiveChatUrl((brand.getBrandInfo() != null &&
                                                    brand.getBrandInfo().isEnabled() == true ? brand.getBrandInfo().getLiveChatUrl() : ""))
                                        .build();

                                VideoConsultationUtility.startVideoCall(getActivity(), meeting, false);
                                // The host activity is finished so that leaving the call does not
                                // return to this wall.
                                activity.finish();

                            } else {
                                ToastUtils.show("Something wrong. !isGuest && userInfo == null");
                            }
                        }
                    }, RxUtils.ON_ERROR);
        }
    }

    /**
     * Consultation is available only when the config has a non-empty minimum app version, the
     * server flag enables consultation, and the device reports fast path support. Any missing
     * config section counts as unsupported.
     */
    private static boolean isOneOnOneSupported(final DoNetworkManager result) {
        return result != null
                && result.response != null
                && result.response.misc != null
                && result.response.misc.appVer != null
                && !TextUtils.isEmpty(result.response.misc.appVer.minimum)
                && result.response.enableConsult
                && DeviceCapability2.isFastPathEnabled();
    }

    private static void showUnsupportedDialog(final Activity activity) {
        // The dialog appears only when the permission check passes. Its OK button dismisses it,
        // opens the launcher and finishes the activity.
        if (PermissionChecker.check(activity).pass()) {
            new AlertDialog.Builder(activity)
                    .withoutTitle()
                    .setMessage(R.string.not_support_video_consultation)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onUnsupportedConfirmed(activity, dialog, which))
                    .show();
        }
    }

    private static void onUnsupportedConfirmed(final Activity activity,final DialogInterface dialog, final int i) {
        dialog.dismiss();
        ActivityHelper.openLauncher((Context) activity);
        activity.finish();
    }

    /**
     * Decides what a call-card tap does. If the card's brand has advisors online, call it. Else,
     * if the default brand has advisors online, offer a call to the default brand. Otherwise
     * explain that no advisor is free.
     */
    private class BrandCallClickListener implements View.OnClickListener {
        private final DoNetworkBrand.BrandResult brand;

        BrandCallClickListener(final DoNetworkBrand.BrandResult brand) {
            this.brand = brand;
        }

        @Override
        public void onClick(View view) {
            final Activity attachedActivity = getActivity();
            // A card bound with no brand, or a tap before the default brand has loaded, is
            // ignored.
            if (attachedActivity == null || brand == null || CallingBrandWallFragment2.this.defaultBrand == null) {
                return;
            }
            if (brand.getOnlineCount() > 0) {
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation
                        .CALL_NOW).setOnline(true).setBrandId(String.valueOf(brand.getId())).send();
                startCall(attachedActivity, brand, false);
            } else if (CallingBrandWallFragment2.this.defaultBrand.getOnlineCount() > 0) {
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation
                        .CALL_NOW).setOnline(false).setBrandId(String.valueOf(brand.getId())).send();
                new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation
                        .SHOW).setBrandId(String.valueOf(brand.getId())).send();
                new AlertDialog.Builder(getActivity())
                        .withoutTitle()
                        .setMessageText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.check_if_need_call_default_brand), brand.getBrand().getName())))
                        .setPositiveButton(R.string.call_now, (dialog, which) -> onCallOtherConfirmed(dialog, which))
                        .setNegativeButton(R.string.later, null)
                        .setCancelable(false)
                        .show();
            } else {
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(
                        YMKOneToOneConsultationEvent.Operation.CALL_NOW).setOnline(false).setBrandId(String.valueOf(brand.getId())).send();
                new AlertDialog.Builder(attachedActivity)
                        .withoutTitle()
                        .setMessageText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.no_beauty_advisors_are_available_now_from_the_specific_brand), brand.getBrand().getName())))
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setCancelable(false)
                        .show();
            }
        }

        /**
         * Logs acceptance of the offer and starts the call to the default brand, not to the tapped
         * brand.
         */
        private void onCallOtherConfirmed(final DialogInterface dialog, final int which) {
            new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation
                    .CALL_NOW).setBrandId(String.valueOf(brand.getId())).send();
            startCall(getActivity(), defaultBrand, true);
        }
    }

    /**
     * Toggles the reminder for one brand id. remindEnabled holds the target state, and handled
     * blocks repeated taps until the result or error dialog is dismissed. showRemind creates a new
     * listener on each render, so a rebind starts with fresh flags.
     */
    private class RemindMeClickListener implements View.OnClickListener {

        private final String brandId;
        private boolean remindEnabled;
        private boolean handled;

        RemindMeClickListener(final String id) {
            this.brandId = id;
        }

        @Override
        public void onClick(View view) {
            // isRemindSet is evaluated on the tapping thread before subscribeOn applies. The
            // toggle's result is then checked, an empty filter result becomes false, and the
            // outcome is observed on the main thread.
            disposables.add(
                    Single.just(OneOnOneRemindService.isRemindSet(brandId))
                        .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) this::toggleRemind)
                        .filter((Predicate<Boolean>) this::verifyRemind)
                        .defaultIfEmpty(false)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onRemindResult, this::onRemindError));
        }

        private SingleSource<Boolean> toggleRemind(final Boolean isRemindMeEnabled) throws Exception {

            // A second tap while handled is set emits false. verifyRemind drops it, defaultIfEmpty
            // turns it back into false, and onRemindResult does nothing.
            if (handled) {
                return Single.just(Boolean.FALSE);
            }
            handled = true;
            // The target is the opposite of the stored state. A brand with no reminder gets
            // setRemind, and one with a reminder gets cancelRemind.
            remindEnabled = !isRemindMeEnabled;
            SingleSource result;
            if (remindEnabled) {
                EventLogger.getInstance().logEvent("BA1on1_remind_me_click");
                EventLogger.logCode("BA11");
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation
                        .REMIND_ME).setBrandId(brandId).send();
                result = OneOnOneRemindService.setRemind(brandId);

            } else {
                EventLogger.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation
                        .CANCEL_REMINDER).setBrandId(brandId).send();
                result = OneOnOneRemindService.cancelRemind(brandId);
            }
            return result;
        }

        /**
         * Only a true service result is checked against the stored state. A mismatch throws and
         * reaches onRemindError, so when the comparison below runs it is always true.
         */
        private boolean verifyRemind(final Boolean result) throws Exception {
            boolean verified = false;
            if (result) {
                if (remindEnabled != OneOnOneRemindService.isRemindSet(brandId)) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                }
                verified = remindEnabled == OneOnOneRemindService.isRemindSet(brandId);
            }
            return verified;
        }

        /**
         * A verified change rebinds the cards so they show the new reminder state, then confirms
         * it in a dialog.
         */
        private void onRemindResult(final Boolean verified) throws Exception {
            if (verified) {
                bindBrandCards(false);
                showRemindDialog(remindEnabled, (dialog, which) -> onReminderDismissed(dialog, which));
            }
        }

        private void onReminderDismissed(final DialogInterface dialog, final int which) {
            // Unblocks the listener for the next tap once the user closes the confirmation dialog.
            handled = false;
        }

        private void onRemindError(final Throwable throwable) throws Exception {
            Log.d(TAG, "Click Remind Me button fail, throwable: " + throwable);
            // The error dialog's dismissal also resets handled, so the user can try again.
            VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> onErrorDismissed(dialog, which));
        }

        private void onErrorDismissed(final DialogInterface dialog, final int which) {
            handled = false;
        }
    }

    /**
     * Holds the views of one brand card; isMain picks the main or secondary set of view ids. bind
     * stores the brand and its derived flags, renderBrand draws either the call state or the
     * remind state from them, and both fragment-level card listeners are attached from here.
     */
    private class BrandCardHolder {

        private final View root;
        private final boolean isMain;
        private final Runnable onHidePopups;
        private final ImageView icon;
        private final ImageView brandImage;
        private final TextView brandNameView;
        private final TextView callNowButton;
        private final TextView remindMeButton;
        private final TextView serviceHoursView;
        private final View serviceMask;
        private final TextView liveChatLink;
        private final View remindPopup;
        private final View descriptionContainer;
        private DoNetworkBrand.BrandResult brand;
        private boolean callable;
        private boolean inCallWindow;

        BrandCardHolder(final View root, final View remindDialog, final Boolean isMain, final Runnable onHidePopups) {
            this.root = root;
            this.isMain = isMain;
            this.remindPopup = remindDialog;
            this.onHidePopups = onHidePopups;
            if (isMain) {
                brandImage = (ImageView) root.findViewById(R.id.mainBrandImage);
                callNowButton = (TextView) root.findViewById(R.id.mainCallNow);
                remindMeButton = (TextView) root.findViewById(R.id.mainRemindMe);
                serviceMask = root.findViewById(R.id.mainServicePromptMask);
                descriptionContainer = root.findViewById(R.id.mainDescriptionContainer);
                brandNameView = (TextView) root.findViewById(R.id.mainBrandName);
                icon = (ImageView) root.findViewById(R.id.mainIcon);
                serviceHoursView = (TextView) root.findViewById(R.id.mainServiceHours);
                liveChatLink = (TextView) root.findViewById(R.id.mainLiveChatLink);
            } else {
                brandImage = (ImageView) root.findViewById(R.id.secondaryBrandImage);
                callNowButton = (TextView) root.findViewById(R.id.secondaryCallNow);
                remindMeButton = (TextView) root.findViewById(R.id.secondaryRemindMe);
                serviceMask = root.findViewById(R.id.secondaryServicePromptMask);
                descriptionContainer = root.findViewById(R.id.secondaryDescriptionContainer);
                brandNameView = (TextView) root.findViewById(R.id.secondaryBrandName);
                icon = (ImageView) root.findViewById(R.id.secondaryIcon);
                serviceHoursView = (TextView) root.findViewById(R.id.secondaryServiceHours);
                liveChatLink = (TextView) root.findViewById(R.id.secondaryLiveChatLink);
            }
        }

        /**
         * A card is callable when its brand or the default brand has anyone online. For example, 0
         * online for the brand and 3 for the default counts as callable, because the tap can offer
         * the default brand. inCallWindow checks the brand's service time against the supplied
         * time.
         */
        void bind(final DoNetworkBrand.BrandResult brand, DoNetworkBrand.BrandResult defaultBrand, long now) {
            this.brand = brand;
            if (brand == null || defaultBrand == null) {
                callable = false;
                inCallWindow = false;
            } else {
                callable = (brand.getOnlineCount() > 0 || defaultBrand.getOnlineCount() > 0);
                inCallWindow = VideoConsultationUtility.isInServiceHours(brand.getServiceTime(), now);
            }
        }

        private void renderBrand(final boolean refreshAll) {
            // With no brand, or when refreshAll is set after a load error, the card shows the call
            // layout in the disabled color and the brand name and image are left as they were.
            if (brand == null || refreshAll) {
                showUnavailable(true);
                return;
            }
            brandNameView.setText(brand.getBrand().getName());
            if (brand.getBrandInfo() != null) {
                // The one-brand layout shows the full brand image, and the two-brand layout the
                // small one. A missing URL makes the image invisible while keeping its space.
                if (onlyDefaultBrand) {
                    final String brandImageUrl = brand.getBrandInfo().getImageUrl();
                    if (TextUtils.isEmpty(brandImageUrl)) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brandImageUrl));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    final String smallImageUrl = brand.getBrandInfo().getSmallImageUrl();
                    if (TextUtils.isEmpty(smallImageUrl)) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(smallImageUrl));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The brand-colored call state needs both conditions. Outside service hours, or with
            // nobody online, the card switches to the remind state.
            if (inCallWindow && callable) {
                showUnavailable(false);
            } else {
                showRemind();
            }
        }

        /**
         * Always shows the call button. shouldRefresh picks the disabled background, and otherwise
         * the color comes from the brand code. Taps first run markBrandSeen and then
         * BrandCallClickListener.
         */
        private void showUnavailable(final boolean shouldRefresh) {
            icon.setImageResource(R.drawable.ico_1on1_phone_white_m);
            serviceMask.setVisibility(View.GONE);
            callNowButton.setVisibility(View.VISIBLE);
            remindMeButton.setVisibility(View.GONE);
            root.setOnClickListener(new RunnableClickListener(
                    new BrandCallClickListener(brand), () -> markBrandSeen()));
            String brandCode = "";
            // With no enabled brand info the code stays the empty string when it is passed to
            // POCBrand.fromCode.
            if (brand != null && brand.getBrandInfo() != null && brand.getBrandInfo().isEnabled()) {
                brandCode = brand.getBrandInfo().getBrandCode();
            }
            if (!shouldRefresh) {
                descriptionContainer.setBackgroundColor(VideoConsultationUtility.POCBrand.fromCode(brandCode).getColor());
            } else {
                descriptionContainer.setBackgroundColor(CallingBrandWallFragment2.this.getResources().getColor(
                        R.color.call_btn_disable_background));
            }
            // Rendering the call state itself runs the shared hide runnable, so both remind popups
            // are hidden as soon as any card renders this way.
            finishClick(false);
        }

        private void showRemind() {
            // The reminder key is the brand id as a string, the same key RemindMeClickListener and
            // OneOnOneRemindService use.
            final String remindMeKey = String.valueOf(brand.getId());
            final boolean remindEnabled = OneOnOneRemindService.isRemindSet(remindMeKey);
            root.setOnClickListener(
                    new RunnableClickListener(
                            new RemindMeClickListener(remindMeKey), () -> onRemindClick()));
            serviceMask.setVisibility(View.VISIBLE);
            // Only the first separator is turned into a line break. For "10:00-18:00, Mon-Fri" the
            // text becomes "10:00-18:00," then "Mon-Fri" on the next line. Parts after the second
            // are dropped, and a string without ", " is used whole.
            final String[] hoursParts = brand.getServiceHours().split(", ");
            final String hours = hoursParts.length > 1 ? hoursParts[0] + ",\n" + hoursParts[1] : hoursParts[0];
            String brandName;
            // The catch turns a missing brand info into a null code, so fromCode is still called.
            try {
                brandName = brand.getBrandInfo().getBrandCode();
            } catch (Throwable e) {
                brandName = null;
            }
            // One-brand mode shows plain service hours. Two-brand mode also names the brand, since
            // two cards are side by side.
            serviceHoursView.setText(
                    onlyDefaultBrand ?
                            VideoConsultationUtility.POCBrand.fromCode(brandName).getServiceHoursText(hours) :
                            VideoConsultationUtility.POCBrand.fromCode(brandName).getBrandServiceHoursText(hours, brand.getBrand().getName()));
            bindLiveChat();
            callNowButton.setVisibility(View.GONE);
            remindMeButton.setVisibility(View.VISIBLE);

            // A card with a reminder already set shows the disabled background and the check icon.
            // Otherwise it shows the remind color and the bell icon, and may show the one-time
            // popup.
            if (remindEnabled) {
                descriptionContainer.setBackgroundColor(CallingBrandWallFragment2.this.getResources().getColor(
                        R.color.call_btn_disable_background));
                icon.setImageResource(R.drawable.ico_1on1_v_white_s);
            } else {
                descriptionContainer.setBackgroundColor(CallingBrandWallFragment2.this.getResources().getColor(
                        R.color.rating_submit));
                icon.setImageResource(R.drawable.ico_1on1_bell_white_m);
                // With two brands listed, only the secondary card shows the remind-me popup.
                if (!PreferenceHelper.isRemindPopupShown() && (onlyDefaultBrand || !isMain)) {
                    remindPopup.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Runs before RemindMeClickListener. It stamps the promoting click time, records that the
         * popup was shown, and hides both popups so the popup does not come back.
         */
        private void onRemindClick() {
            markBrandSeen();
            finishClick(true);
        }

        /**
         * The link stays hidden unless the brand info is enabled, has a live-chat URL and the
         * fragment is attached. The click is wrapped in the permission check of the captured
         * activity.
         */
        private void bindLiveChat() {
            final Activity activity = getActivity();
            if (brand.getBrandInfo() == null || !brand.getBrandInfo().isEnabled()
                    || TextUtils.isEmpty(brand.getBrandInfo().getLiveChatUrl())
                    || activity == null) {
                liveChatLink.setVisibility(View.GONE);
                return;
            }
            liveChatLink.setVisibility(View.VISIBLE);
            liveChatLink.setOnClickListener(
                    PermissionChecker.wrap(PermissionChecker.check(activity), (View view) -> {
                        new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent
                                .Operation.EL_WEB_MESSAGE).send();
                        // The URL is read again at click time from the card's current brand.
                        final String url = brand.getBrandInfo().getLiveChatUrl();
                        // The back-target intent points at VideoConsultationUserActivity with
                        // NO_SHOW_POU set, and the web viewer receives it under the
                        // BACK_TARGET_INTENT key.
                        final Intent gotoUserActivity = new Intent(AppContext.get(), VideoConsultationUserActivity.class);
                        gotoUserActivity.putExtra("NO_SHOW_POU", true);

                        final Intent intent = new Intent(activity, WebViewerExActivity.class);
                        intent.putExtra("RedirectUrl", url)
                                .putExtra("Title", AppContext.get().getResources().getString(R.string.el_live_chat_title))
                                .putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_INTENT), gotoUserActivity);
                        activity.startActivity(intent);
                    }));
        }

        /**
         * Only brands with enabled info update the promoting click time. setupBrandViews compares
         * that time with today when it decides the red dot.
         */
        private void markBrandSeen() {
            if (brand != null && brand.getBrandInfo() != null && brand.getBrandInfo().isEnabled()) {
                PreferenceHelper.setPromotingClickTime(System.currentTimeMillis());
            }
        }

        private void finishClick(final boolean remindMe) {
            // Only the remind path marks the popup as shown. Both paths hide the popups.
            if (remindMe) {
                PreferenceHelper.setRemindPopupShown(true);
            }
            onHidePopups.run();
        }

        /**
         * Runs afterClick before the delegate, so preferences and popups are updated before a call
         * or a reminder toggle begins.
         */
        private class RunnableClickListener implements View.OnClickListener {

            private final View.OnClickListener delegate;
            private final Runnable afterClick;

            RunnableClickListener(final View.OnClickListener delegate, final Runnable onClick) {
                this.afterClick = onClick;
                this.delegate = delegate;
            }

            @Override
            public void onClick(View view) {
                afterClick.run();
                delegate.onClick(view);
            }
        }
    }

    private static final String TAG = "CallingBrandWallFragment";

    /**
     * Holds every subscription made by the fragment and the remind listener, and is disposed in
     * onDestroy.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private boolean onlyDefaultBrand;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Lets onRefresh tell whether a load is already running. It is raised in loadBrands and
     * lowered on each exit path.
     */
    private volatile boolean refreshing;

    private View mainPage;
    private TextView promptView;
    private TextView customerReviewView;
    private ImageView introVideoPreview;
    private View introVideoPlayIcon;

    private UserInfo userInfo;
    /**
     * Set from the visible hint on each resume or by markSeen, and read only by reportBrandShown.
     */
    private volatile boolean hasBeenSeen;
    /**
     * Once set in initCredit, fetchUserCredit stops querying, and startCall uses the credit from
     * the first load.
     */
    private boolean skipCreditCheck;
    private boolean firstInit = true;
    /**
     * Regular plus time-limited coins, compared with a brand's coin price in startCall.
     */
    private long credit;
    private String minAppVersion;
    /**
     * Minimum caller age from server config; 0 until the first successful load.
     */
    private int minAge;
    private DoNetworkBrand.BrandResult defaultBrand;
    private DoNetworkBrand.BrandResult primaryBrand;
    private DoNetworkBrand.BrandResult secondaryBrand;

    /**
     * Server time minus device time in milliseconds, added to the device clock when checking
     * service hours.
     */
    private long serverTimeOffset;

    /**
     * Maps a brand id to whether it had advisors online when first recorded; cleared by
     * reportBrandShown.
     */
    private final Map<String, Boolean> brandShown = new HashMap<>();

    private BrandCardHolder mainBrandHolder;
    private BrandCardHolder secondaryBrandHolder;
    private View redDotView;

    /**
     * One listener instance serves both the intro preview and its play icon.
     */
    private final View.OnClickListener introVideoClickListener = view -> onIntroVideoClicked(view);
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> onRefresh();
}
