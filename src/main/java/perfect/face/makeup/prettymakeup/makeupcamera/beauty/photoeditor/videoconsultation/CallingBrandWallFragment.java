/*
 * Shows the one-on-one video consultation page for a single brand, with an intro cover and video
 * in a LivePlayer, a call button or a remind-me state, and the user's coin balance. onCreateView
 * binds every view field, and onActivityCreated then creates the player, sizes the frame and loads
 * the cover. onResume reloads user info and calls refreshBrand, which joins three network requests
 * in resolveBrand and passes the chosen brand to applyBrand, then initCredit, refreshUserCredit
 * and showBrandPage. The call button's CallNowClickListener checks network, app version, age,
 * permissions and balance before startCall gets a call id and launches the call. Fields such as
 * brandResult, serverTimeOffset, minAge, userInfo, coinBalance and callFree carry state between
 * these steps, so view binding must come before any refresh.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.CreatePostUsage;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.text.StringNormalizer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EventTracker;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Collections;
import java.util.Date;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneCallingEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneConsultationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.OneOnOneRemindService;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;

import ui.RoundedColorLayout;
import ui.dialogs.AlertDialog;

import ycl.livecore.LiveCoreConfig;
import ycl.livecore.LiveCoreStatus;

/**
 * The page's view fields are filled in onCreateView and are used without null checks by later
 * callbacks, so those callbacks depend on the view existing.
 */
public class CallingBrandWallFragment extends BaseBrandWallFragment
{
    private AspectRatioFrameLayout videoFrame;
    /**
     * Cleared by the first showBrandPage, so only the first brand load auto-starts the intro
     * video; later refreshes leave playback to the user.
     */
    private boolean introPending = true;

    private DoNetworkBrand.BrandResult brandResult;
    /**
     * Server clock minus local clock in milliseconds, added to the local time when checking
     * service hours. For example, server 1_000_500 and local 1_000_000 give +500, so the check
     * uses the local time plus 500.
     */
    private long serverTimeOffset;

    private LivePlayer livePlayer;
    /**
     * True while a brand request started by refreshBrand is in flight; onRefresh reads it to avoid
     * starting a second request.
     */
    private volatile boolean refreshing;
    /**
     * Set from getUserVisibleHint on resume and forced true by markSeen.
     */
    private volatile boolean hasBeenSeen;
    /**
     * Filled from the server config in resolveBrand and read by CallNowClickListener for the app
     * version check and the minimum age check.
     */
    private String minAppVersion;
    private int minAge;

    /**
     * Holds the page-title subscriptions started by showBrandPage, so onDestroy can dispose of
     * them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Hides the cover and play button once real frames render. At the end of playback it restores
     * both and stops the player, so a tap on the cover plays the video again from the start.
     */
    private final LivePlayer.Listener playerListener = new LivePlayer.SimpleListener()
    {
        @Override
        public void onRenderedFirstFrame()
        {
            CallingBrandWallFragment.this.playButton.setVisibility(View.GONE);
            CallingBrandWallFragment.this.introVideoPreview.setVisibility(View.GONE);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState)
        {
            if (playbackState == LivePlayer.STATE_ENDED) {
                CallingBrandWallFragment.this.introVideoPreview.setVisibility(View.VISIBLE);
                CallingBrandWallFragment.this.playButton.setVisibility(View.VISIBLE);
                CallingBrandWallFragment.this.livePlayer.stop();
            }
        }
    };

    /**
     * Up to API 23 the video is stopped on pause. From API 24 an activity can stay visible while
     * paused in multi-window mode, so the stop moves to onStop there.
     */
    @Override
    public void onPause()
    {
        Log.d("CallingBrandWallFragment", getClass().getName() + " Lifecycle: onPause");
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            pauseVideo();
        }
    }

    @Override
    public void onStop()
    {
        Log.d("CallingBrandWallFragment", getClass().getName() + " Lifecycle: onStop");
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            pauseVideo();
        }
    }

    /**
     * Reads user info again on every resume so that a login made elsewhere takes effect, then
     * reloads the brand. The refresh itself returns early while the underage page is shown.
     */
    @Override
    public void onResume()
    {
        Log.d("CallingBrandWallFragment", getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        hasBeenSeen = getUserVisibleHint();
        Log.d("CallingBrandWallFragment", "getUserVisibleHint in onResume: " + hasBeenSeen);
        userInfo = AccountManager.getUserInfo();
        refreshBrand();
    }

    /**
     * The player renders into videoFrame, which belongs to the destroyed view, so the player is
     * released here.
     */
    @Override
    public void onDestroyView()
    {
        Log.d("CallingBrandWallFragment", getClass().getName() + " Lifecycle: onDestroyView");
        super.onDestroyView();
        releasePlayer();
    }

    /**
     * Disposes of pending page-title requests so that their callbacks cannot touch views after the
     * fragment is gone.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * When a pager scrolls this page out of sight, the intro video stops. Becoming visible does
     * not restart it. stopVideo tolerates a player that has not been created yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            stopVideo();
        }
    }

    /**
     * Stops first so the cover and play button come back, then frees the player created in
     * onActivityCreated.
     */
    protected void releasePlayer()
    {
        stopVideo();
        livePlayer.release();
    }

    /**
     * Acts only on a prepared player. It then shows the cover and play button again so the user
     * can restart playback with a tap.
     */
    protected void stopVideo()
    {
        if (livePlayer != null && livePlayer.isPrepared()) {
            livePlayer.stop();
            playButton.setVisibility(View.VISIBLE);
            introVideoPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented as a full stop rather than a pause, so coming back to the page shows the cover
     * instead of resuming mid-video.
     */
    protected void pauseVideo()
    {
        stopVideo();
    }

    /**
     * Runs after onCreateView, so videoFrame and statusView are already bound when the player is
     * created around them.
     */
    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        livePlayer = LivePlayer.create(getActivity(), videoFrame, playerListener, false, LiveCoreConfig.playerConfig());
        livePlayer.setKeepScreenOn(true);
        livePlayer.setStatusView(statusView, LiveCoreStatus.statusConfig());

        // Devices without hardware keys get a smaller video frame.
        if (hasNoHardwareKeys(getActivity())) {
            // Square frame sized from the display width. A 1080 px display gives 756 px here, and
            // 864 px in the other branch.
            videoFrame.getLayoutParams().height = (int) (ResourceUtils.getDisplayWidth() * 0.7);
            videoFrame.getLayoutParams().width = (int) (ResourceUtils.getDisplayWidth() * 0.7);
        } else {
            videoFrame.getLayoutParams().height = (int) (ResourceUtils.getDisplayWidth() * 0.8);
            videoFrame.getLayoutParams().width = (int) (ResourceUtils.getDisplayWidth() * 0.8);
        }
        // The layout params were changed in place, so a new layout pass is requested to apply the
        // new size.
        videoFrame.requestLayout();

        // Fetches the server config only to get the intro cover. The frame is made visible whether
        // the cover loads or the request fails.
        DoNetworkManager.fetch().toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::applyIntroData, this::onManagerError);

        setupRefreshLayout();
    }

    /**
     * Throws on a missing config. The play and mute buttons are offered only when the intro video
     * URL is non-empty.
     */
    private void applyIntroData(DoNetworkManager manager) throws Exception
    {
        if (manager == null || manager.response == null || manager.response.misc == null) {
            throw new IllegalArgumentException("The response is null");
        }

        loadIntroCover(manager.response.misc.introCover, !StringUtils.isEmpty(manager.response.misc.introVideo));
    }

    /**
     * Makes the frame visible even when the config fetch fails, so the area does not stay hidden.
     */
    private void onManagerError(Throwable throwable) throws Exception
    {
        videoFrame.setVisibility(View.VISIBLE);
        Log.d("CallingBrandWallFragment", throwable.toString());
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' layout space when there is no video. The frame
     * is made visible on both success and failure of the image load, so it appears only once the
     * cover attempt has settled.
     */
    private void loadIntroCover(String url, boolean supportVideo)
    {
        playButton.setVisibility(supportVideo ? View.VISIBLE : View.INVISIBLE);
        muteButton.setVisibility(supportVideo ? View.VISIBLE : View.INVISIBLE);
        GlideApp.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(new SimpleTarget<Drawable>()
            {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition)
                {
                    introVideoPreview.setImageDrawable(resource);
                    videoFrame.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadFailed(Drawable placeholder)
                {
                    videoFrame.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * Binds every view field and the click handlers. All later methods assume these fields are
     * set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_calling_wall, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        callButton = (RoundedColorLayout) view.findViewById(R.id.btnCall);
        promptText = (TextView) view.findViewById(R.id.prompt);
        coinPerMinText = (TextView) view.findViewById(R.id.coinPerMin);
        balanceText = (TextView) view.findViewById(R.id.balancePrompt);
        freePromptText = (TextView) view.findViewById(R.id.freePrompt);
        coinPerMinArea = view.findViewById(R.id.coinPerMinArea);
        noBrandPage = view.findViewById(R.id.no_brand_page);
        underagePage = view.findViewById(R.id.underage_page);
        videoFrame = (AspectRatioFrameLayout) view.findViewById(R.id.video_frame);
        playButton = view.findViewById(R.id.btnPlay);
        statusView = view.findViewById(R.id.status_view);
        introVideoPreview = (ImageView) view.findViewById(R.id.introVideoPreview);
        remindMeButton = view.findViewById(R.id.btnRemindMe);
        noBAPrompt = (TextView) view.findViewById(R.id.noBAPrompt);
        remindMeText = (TextView) view.findViewById(R.id.textRemindMe);
        remindCheckIcon = view.findViewById(R.id.iconCheck);
        muteButton = (ImageView) view.findViewById(R.id.btnMute);

        videoFrame.setOnClickListener(videoClickListener);
        playButton.setOnClickListener(videoClickListener);
        introVideoPreview.setOnClickListener(videoClickListener);
        muteButton.setOnClickListener(muteClickListener);
        return view;
    }

    /**
     * Decides what a tap on the video area does. An unprepared player loads the intro. A prepared
     * player with zero duration retries if the network is up and shows an error otherwise. A
     * prepared player with real duration ignores the tap. The current muted value is passed on, so
     * a replay keeps the user's sound choice.
     */
    final View.OnClickListener videoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (getActivity() == null) {
                return;
            }
            // Control video player.
            if (livePlayer.isPrepared()) {
                if (livePlayer.getPlayer().getDuration() == 0) { // video is not ready, try to start it again.
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        loadIntroVideo(muted);
                    } else {
                        VideoConsultationUtility.showErrorDialog(getActivity());
                    }
                }
            } else {
                loadIntroVideo(muted);
            }
        }
    };

    /**
     * Toggles sound only while the video is actually playing. The stored flag and icon are updated
     * first, then the new value is applied to the player.
     */
    final View.OnClickListener muteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (livePlayer == null) {
                return;
            }

            if (livePlayer.isPrepared() && livePlayer.getPlayer().isPlaying()) {
                setMuted(!muted);
                livePlayer.setMuted(muted);
            }
        }
    };

    /**
     * Starts true, so the first automatic playback is silent until the user unmutes.
     */
    private volatile boolean muted = true;

    /**
     * Keeps the stored flag and the mute icon in step; it does not touch the player.
     */
    private void setMuted(boolean muted)
    {
        this.muted = muted;
        muteButton.setImageResource(muted ? R.drawable.btn_1on1_intro_video_sound_off
            : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private SwipeRefreshLayout refreshLayout;
    private RoundedColorLayout callButton;
    private TextView promptText;
    private TextView coinPerMinText;
    private TextView balanceText;
    private TextView freePromptText;
    private View coinPerMinArea;
    private View noBrandPage;
    private View underagePage;
    private View playButton;
    private View statusView;
    private ImageView introVideoPreview;
    private View remindMeButton;
    private TextView noBAPrompt;
    private TextView remindMeText;
    private View remindCheckIcon;
    private ImageView muteButton;

    /**
     * Passing the same color four times makes the spinner a single color.
     */
    private void setupRefreshLayout()
    {
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(
                R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(onRefreshListener);
        }
    }

    /**
     * Held in a field so that one listener instance is registered for the lifetime of the
     * fragment.
     */
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = this::onRefresh;

    /**
     * A swipe made while a brand request is still running starts nothing new. It only clears the
     * flag and hides the spinner.
     */
    private void onRefresh()
    {
        if (!isRefreshing()) {
            refreshBrand();
        } else {
            // The brand list is loading.
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing()
    {
        return refreshing;
    }
    /**
     * Only clearing touches the widget. Setting true leaves the spinner to the swipe gesture that
     * is already showing it.
     */
    protected void setRefreshing(boolean value)
    {
        refreshing = value;
        if (!refreshing) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Replaces this screen with the launcher. It does nothing once the fragment is detached.
     */
    private void backToLauncher()
    {
        if (getActivity() == null) {
            return;
        }
        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * After login, checks whether the account is an advisor account. A regular user reloads the
     * brand with the new account. An advisor account, or a missing user id, goes back to the
     * launcher. A failed check shows an error dialog whose button also returns to the launcher.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener()
    {
        @Override
        public void onLoginSuccess(String ticket)
        {
            final Long uid = AccountManager.getUserId();
            if (uid == null) {
                backToLauncher();
                return;
            }
            DoNetworkBA.checkIsBA(uid).addCallback(new PromisedTask.TaskCallback<DoNetworkBA.Result>()
            {
                private void onErrorDialogClick(DialogInterface dialog, int which)
                {
                    backToLauncher();
                }

                @Override
                protected void onError(PromisedTask.TaskError error)
                {
                    DoNetworkManager.getInstance().logError("CallingBrandWallFragment", "[onError]isBA:" + error);
                    if (getActivity() != null) {
                        VideoConsultationUtility.showErrorDialog(getActivity(), this::onErrorDialogClick);
                    }
                }

                @Override
                protected void onDone(DoNetworkBA.Result result)
                {
                    // A null result, or a result with no inner value, is treated as a regular
                    // user.
                    DoNetworkBA.IsBAResult isBAResult = result != null
                        ? ((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) result).getResult() : null;
                    if (null == isBAResult) {
                        // Is user
                        refreshBrand();
                        return;
                    }

                    // Is BA
                    backToLauncher();
                }
            });
        }

        // Cancelled or failed logins leave the page as it is.
        @Override
        public void onLoginCancel()
        {

        }

        @Override
        public void onLoginFail()
        {

        }
    };

    /**
     * Requests a call id on the main thread. With no user info, the call is a guest call only if
     * the response has a guest id other than -1 and a non-empty guest token. Otherwise the
     * logged-in user's id, token and name are used. The MeetingInfo is outgoing, call type 0,
     * carries the brand id and the callFree flag, and the host activity finishes once the call
     * starts. A missing call id only shows a toast.
     */
    private void startCall(UserInfo userInfo)
    {
        final android.app.Activity activity = getActivity();
        if (activity != null) {
            DoNetworkCall.getCallId()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object result) throws Exception {
                        onCallId((DoNetworkCall.GetCallIdResponse) result);
                    }

                    public void onCallId(DoNetworkCall.GetCallIdResponse result) throws Exception {
                        // Records the calling page as the source before the call screen opens, so
                        // the calling event reports where it came from.
                        YMKOneToOneCallingEvent.previousPage = YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;
                        boolean isGuest = userInfo == null && result != null && result.getGuestId() != -1 && !StringUtils.isEmpty(result.getGuestToken());
                        if ((isGuest || userInfo != null) && !StringUtils.isEmpty(result.getCallId())) {
                            final MeetingInfo meetingInfo = new MeetingInfo.Builder()
                                .setCallId(result.getCallId())
                                .setGuest(isGuest)
                                .setIncoming(false)
                                .setUserId(isGuest ? result.getGuestId() : userInfo.id)
                                .setToken(isGuest ? result.getGuestToken() : AccountManager.getAccountToken())
                                .setDisplayName(isGuest ?
                                    AppContext.get().getString(R.string.guest_caller):
                                    userInfo.displayName).setBrandId(String.valueOf(brandResult.getBrandId()))
                                .setCallType(0)
                                .setFree(callFree)
                                .build();

                            VideoConsultationUtility.startVideoCall(
                                getActivity(), meetingInfo, false);
                            activity.finish();
                                return;
                        }
                        ToastUtils.show("Something wrong. !isGuest && userInfo == null");
                    }
                }, RxUtils.LOG_ERROR);
        }
    }

    /**
     * Disables pull-to-refresh and swaps the brand page for the underage page. Because
     * refreshBrand returns early while this page is visible, it stays for this fragment instance.
     * Its buttons lead to the camera, after permission, or to the search tab.
     */
    private void showUnderagePage()
    {
        refreshLayout.setEnabled(false);
        underagePage.setVisibility(View.VISIBLE);
        noBrandPage.setVisibility(View.GONE);
        View launchMakeupCamBtn = underagePage.findViewById(R.id.launcherMakeupCamBtn);
        if (launchMakeupCamBtn != null) {
            launchMakeupCamBtn.setOnClickListener(new View.OnClickListener()
            {
                // Prepares text normalization for the activity, then builds a request for the
                // camera's required and optional permissions, with a failure message.
                private PermissionUtils buildCameraPermission(Activity activity)
                {
                    StringNormalizer.prepare(activity);
                    return PermissionHelper.createPermissionDialog(activity, R.string.permission_camera_fail)
                        .setPermissions(CameraCtrl.getRequiredPermissions())
                        .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                        .build();
                }

                @Override
                public void onClick(View v)
                {
                    if (PromisedTaskUtils.isActivityAlive(getActivity())) {
                        final PermissionUtils perTask = buildCameraPermission(getActivity());
                        perTask.request().subscribe(new PermissionUtils.RequestCallback(perTask, 1)
                        {
                            @Override
                            public void onGranted()
                            {
                                CameraCtrl.launch(getActivity(), perTask);
                                ActivityHelper.onCameraLaunched((Context) getActivity());
                            }
                        }, RxUtils.LOG_ERROR);
                    }
                }
            });
        }

        // The view may not exist in this layout, so it is checked before use.
        TextView textHotTrend = (TextView) underagePage.findViewById(R.id.btn_browse_hot_trend);
        if (textHotTrend != null ) {
            // The HTML entities add a space and a greater-than sign after the label, and
            // Html.fromHtml renders them as text.
            String labelHtml = ResourceUtils.getString(R.string.underage_browse_hot_trend_btn) + "&nbsp&gt";
            textHotTrend.setText(Html.fromHtml(labelHtml));
            textHotTrend.setOnClickListener(view -> openSearchTab(view));
        }
    }

    /**
     * Opens the launcher on the search tab through the TabPage extra and closes this screen, but
     * only while the activity is alive.
     */
    private void openSearchTab(View view)
    {
        if (PromisedTaskUtils.isActivityAlive(getActivity())) {
            Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            intent.putExtra("TabPage", MainActivity.TabPage.SEARCH);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Sets the refreshing flag before any check so that each early exit can clear it. Only a live
     * activity with network access starts the request.
     */
    private void refreshBrand()
    {
        if (underagePage.getVisibility() == View.VISIBLE) {
            // If underage, stop video chat.
            return;
        }

        setRefreshing(true);
        if (getActivity() == null) {
            setRefreshing(false);
            return;
        } else if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }

        // zip waits for the config, the server time and the brand list, and passes them to
        // resolveBrand together. A failure of any of the three goes to onBrandError. The work runs
        // on the IO scheduler and the result is delivered on the main thread.
        Single.zip(
            DoNetworkManager.fetch().toSingle(),
            DoNetworkMisc.getServerTime().toSingle(),
            DoNetworkBrand
                .listBrands(AccountManager.getAccountKey(), 0L, 1)
                .toSingle(),
            this::resolveBrand)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::applyBrand, this::onBrandError);
    }

    /**
     * Runs off the main thread. The clock offset is stored before any check, so it is updated even
     * when a later check throws. An unsupported feature throws IllegalStateException, which
     * handleBrandError tells apart to show the not-supported dialog. A missing brand list throws
     * IllegalArgumentException and only gets the generic error. The first listed brand is chosen,
     * or the default brand when the list is empty.
     */
    private DoNetworkBrand.BrandResult resolveBrand(
        DoNetworkManager manager,
        DoNetworkMisc.ServerTime serverTime,
        DoNetworkBrand.ListBrandResult brands) throws Exception
    {
        serverTimeOffset = serverTime.getTime() - System.currentTimeMillis();
        if (!isOneOnOneSupported(manager)) {
            throw new IllegalStateException("1 on 1 not supported");
        }

        // Safe to read here because isOneOnOneSupported has just confirmed that misc and appVer
        // are non-null.
        minAppVersion = manager.response.misc.appVer.minimum;
        minAge = manager.response.misc.minAge;

        if (brands == null || brands.getDefaultBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }

        if (CollectionUtils.isEmpty(brands.getResults())) {
            return brands.getDefaultBrand();
        } else {
            return brands.getResults().get(0);
        }
    }

    /**
     * Clears the refreshing state first so the spinner stops on every path. A zero per-minute rate
     * puts credit into free mode. The value passed to showBrandPage is whether at least one
     * advisor is available, and updateCallButton enables the call button only when it is true.
     */
    private void applyBrand(DoNetworkBrand.BrandResult brand) throws Exception
    {
        setRefreshing(false);
        brandResult = brand;
        if (getActivity() == null) {
            return;
        }
        if (brandResult == null) {
            showBrandPage(false);
            VideoConsultationUtility.showErrorDialog(getActivity());
            return;
        }
        initCredit(0 == brandResult.getCoinPerMin());
        refreshUserCredit();

        showBrandPage(0 < brandResult.getAvailableBACount());
    }

    /**
     * Clears the spinner, then shows the dialogs for the error type.
     */
    private void onBrandError(Throwable throwable) throws Exception
    {
        setRefreshing(false);
        handleBrandError(throwable);
    }

    /**
     * Requires a config with a non-empty minimum app version, consultation switched on in the
     * response, and the device fast-path capability. A false result from any of these makes
     * resolveBrand fail.
     */
    private static boolean isOneOnOneSupported(DoNetworkManager response)
    {
        return
            response != null &&
            response.response != null &&
            response.response.misc != null &&
            response.response.misc.appVer != null &&
            !TextUtils.isEmpty(response.response.misc.appVer.minimum) &&
            response.response.enableConsult &&
            DeviceCapability2.isFastPathEnabled();
    }

    /**
     * Shown only when the activity passes PermissionChecker. Its OK button leaves for the
     * launcher.
     */
    private static void showNotSupportedDialog(final Activity activity)
    {
        if (PermissionChecker.check(activity).pass()) {
            new AlertDialog.AlertDialogBuilder(activity)
                .hideTitle()
                .setMessage(R.string.not_support_video_consultation)
                .setPositiveButton(R.string.dialog_Ok, (dialog, i) -> closeAfterDialog(activity, dialog, i)).show();
        }
    }

    /**
     * Dismisses the dialog, opens the launcher, then finishes the current activity.
     */
    private static void closeAfterDialog(Activity activity, DialogInterface dialog, int which)
    {
        dialog.dismiss();
        ActivityHelper.openLauncher((Context) activity);
        activity.finish();
    }

    /**
     * An IllegalStateException gets the not-supported dialog in addition to the generic error
     * dialog posted at the end. Every error is logged and the brand page is shown with advisors
     * marked unavailable.
     */
    private void handleBrandError(Throwable throwable)
    {
        if (getActivity() == null) {
            return;
        }
        if (throwable instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }
        DoNetworkManager.getInstance().logError("CallingBrandWallFragment", "[onError] initUI listBrands: " + throwable);
        showBrandPage(false);
        Globals.runOnUiThread(() -> showLoadError());
    }

    private void showLoadError()
    {
        VideoConsultationUtility.showErrorDialog(getActivity());
    }

    /**
     * Set on resume and by refreshUserCredit. Null means no logged-in user, which leads to the
     * guest or login path when calling.
     */
    private UserInfo userInfo;
    /**
     * Fixed once by initCredit. When true, calls skip the balance checks.
     */
    private boolean callFree;
    private long coinBalance;
    /**
     * Makes initCredit run once per fragment instance, so later refreshes do not reset callFree or
     * the initial balance.
     */
    private boolean creditPending = true;

    /**
     * Balance is the sum of regular credit and time-limited coins. For example, 120 and 30 give
     * 150, and a missing user or credit gives 0. Free mode comes from a zero brand rate or the
     * test configuration switch.
     */
    private void initCredit(boolean freeMode)
    {
        if (creditPending) {
            creditPending = false;
            coinBalance = (userInfo == null || userInfo.credit == null) ?
                0: NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin);
            callFree = freeMode || TestConfigHelper.getInstance().isVideoConsultationFreeMode();
        }
    }

    /**
     * Skipped for guests and free calls. The request runs asynchronously and only updates userInfo
     * and coinBalance. The balance text is rewritten the next time updateCallButton runs.
     */
    @Override
    public void refreshUserCredit()
    {
        final Long uid = AccountManager.getUserId();
        if (uid != null && !callFree) {
            final String token = AccountManager.getAccountToken();
            NetworkUser.queryUserInfo(uid, uid, token).addCallback(new PromisedTask.TaskCallback<UserInfo>()
            {
                @Override
                protected void onDone(UserInfo result)
                {
                    applyUserInfo(result);
                }

                // Ignores a null response, keeping the previous user info and balance. Otherwise
                // it stores the fresh user and recomputes the balance with the same formula as
                // initCredit.
                protected void applyUserInfo(UserInfo v)
                {
                    if (null != v) {
                        userInfo = v;
                        AccountManager.updateUserInfo(token, v, false);
                        coinBalance = (userInfo.credit == null) ?
                            0: NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin);
                    }
                }
            });
        }
    }

    @Override
    public void markSeen()
    {
        Log.d("CallingBrandWallFragment", "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    /**
     * Makes the brand page visible and auto-plays the intro on the first call only. Service hours
     * are checked against the local clock adjusted by serverTimeOffset. Inside the hours the call
     * button is set up; outside them, or with no brand, the remind-me state is shown. It then
     * fetches the page title for the current locale, and any failure falls back to the bundled
     * prompt.
     */
    private void showBrandPage(boolean isFree)
    {
        if (getActivity() == null) {
            return;
        }

        noBrandPage.setVisibility(View.VISIBLE);

        if (introPending) {
            introPending = false;
            loadIntroVideo(true);
        }

        if (brandResult != null && VideoConsultationUtility.isInServiceHours(
            brandResult.getServiceHours(), System.currentTimeMillis() + serverTimeOffset)) {
            updateCallButton(isFree);
        } else {
            showRemindState();
        }
        disposables.add(DoNetworkMisc
            .getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE), LocaleUtils.getLocale())
            .toSingle()
            .map(CallingBrandWallFragment::extractPageTitle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::showPageTitle, this::showFreePrompt));
    }

    /**
     * Uses the first returned text only. A null, empty or blank-valued response throws, so the
     * subscriber's error path shows the fallback prompt.
     */
    private static String extractPageTitle(DoNetworkMisc.ServerTexts texts) throws Exception
    {
        final String theCallPageTitleFromServer =
            (texts == null || CollectionUtils.isEmpty(texts.getTexts())
                || TextUtils.isEmpty(texts.getTexts().get(0).getValue())) ? null : texts.getTexts().get(0).getValue();

        if (theCallPageTitleFromServer == null) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }

        return theCallPageTitleFromServer;
    }

    private void showPageTitle(String title) throws Exception
    {
        Log.d("CallingBrandWallFragment", "theCallPageTitleFromServer: " + title);
        promptText.setText(title);
    }

    /**
     * Fallback used for any error from the page-title request, including an empty title.
     */
    private void showFreePrompt(Throwable throwable) throws Exception
    {
        Log.e("CallingBrandWallFragment", "Something wrong when getServerText", throwable);
        promptText.setText(Html.fromHtml(ResourceUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    /**
     * Returns 0 when no brand is loaded, which canCallFree treats as a free call.
     */
    private int getCoinPerMin()
    {
        return brandResult != null ? brandResult.getCoinPerMin() : 0;
    }

    /**
     * A call is free when free mode is on, when the rate is zero, or when there is no logged-in
     * user. That last case covers the guest path, which does not use coins.
     */
    private boolean canCallFree()
    {
        return callFree || getCoinPerMin() == 0 || userInfo == null;
    }

    /**
     * Holds the per-minute rate captured when updateCallButton created it, so the balance check
     * uses the rate shown at that time.
     */
    private class CallNowClickListener implements View.OnClickListener
    {
        private final int coinCost;

        CallNowClickListener(int coinCost)
        {
            this.coinCost = coinCost;
        }

        /**
         * Analytics are sent before any check, so every tap is counted. After the network and
         * app-version checks, a logged-in user goes through the age check, permissions and
         * balance. A user who is not logged in gets the guest age confirmation when guest calls
         * are enabled, and the login prompt otherwise.
         */
        @Override
        public void onClick(View v)
        {
            EventTracker.getInstance().logEvent("BA1on1_call_now_click");
            EventTracker.getInstance().trackCode("BA11");
            new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW).send();
            if (null == getActivity()) {
                return;
            }
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
                return;
            }
            if (VideoConsultationUtility.isAppVersionTooLow(minAppVersion)) {
                VideoConsultationUtility.showUpdateDialog(getActivity(), null);
            } else if (userInfo != null) {
                // Compares the account's age today with the server's minimum. The message shows
                // that minimum, and the call is not started.
                if (AccountManager.getAge(new Date()) < minAge) {
                    VideoConsultationUtility.showMessageDialog(
                        getActivity(), String.format(getString(R.string.min_age_prompt), minAge), null);
                    return;
                }

                // Permissions are requested only after the age check has passed.
                PermissionUtils perTask = VideoConsultationUtility.permissionRequest(getActivity()).build();

                perTask
                    .request()
                    .subscribe(new PermissionUtils.GrantedCallback(perTask) {
                        @Override
                        public void onGranted()
                        {
                            // The rate and balance are in coins, and the quotient uses integer
                            // division. With a rate of 10: a balance of 9 is insufficient; 45
                            // gives 4 minutes, under 5, so a low-balance dialog asks first; 50
                            // gives 5 and calls directly. A zero rate or free mode skips all of
                            // this.
                            if (coinCost != 0 && !callFree) {
                                if (coinBalance < coinCost) {
                                    VideoConsultationUtility.showInsufficientBalanceDialog(getActivity(), null, null);
                                } else if (coinBalance / coinCost < 5) {
                                    VideoConsultationUtility.showLowBalanceDialog(getActivity(), null, this::onLowBalanceConfirmed, coinBalance, coinCost);
                                } else {
                                    startCall(userInfo);
                                }
                            } else {
                                startCall(userInfo);
                            }
                        }
                        // Confirming the low-balance dialog starts the call anyway.
                        private void onLowBalanceConfirmed(DialogInterface dialog, int which)
                        {
                            startCall(userInfo);
                        }
                    }, RxUtils.LOG_ERROR);
            } else {

                // Guests confirm their age first. Confirming leads to startGuestCall, and
                // declining shows the underage page.
                if (VideoConsultationUtility.isGuestCallEnabled()) {
                    VideoConsultationUtility.showAgeConfirmDialog(getActivity(), CallNowClickListener.this::startGuestCall, CallNowClickListener.this::onUnderage);
                } else {
                    CreatePostUsage.sourceType = "1to1_call_limit"; // For CLF
                    AccountManager.requestLogin(
                        new AccountManager.LoginOptions.Builder(getActivity(), accountListener)
                            .setTitle(getString(R.string.user_main_register_title))
                            .setDescription(getString(R.string.user_main_register_desc))
                            .build());
                }
            }
        }

        private void onUnderage()
        {
            showUnderagePage();
        }

        /**
         * Requests the call permissions, then calls with null user info so that startCall takes
         * the guest branch.
         */
        private void startGuestCall()
        {
            PermissionUtils perTask = VideoConsultationUtility.permissionRequest(getActivity()).build();
            perTask
                .request()
                .subscribe(new PermissionUtils.GrantedCallback(perTask) {
                    @Override
                    public void onGranted()
                    {
                        startCall((UserInfo) null);
                    }
                }, RxUtils.LOG_ERROR);
        }
    }

    /**
     * Adds the brand's own text on a new line under the fixed prompt when it has one. For example,
     * the fixed prompt followed by a newline and the server text.
     */
    private String buildNoBaPrompt()
    {
        String noLiveBaPrompt = brandResult != null ? brandResult.getNoBAPrompt() : null;
        return getString(R.string.no_ba_prompt) + (noLiveBaPrompt != null ? ("\n" + noLiveBaPrompt) : "");
    }

    /**
     * The parameter means advisors are available. When true, the button is enabled with the
     * per-minute listener. Free calls hide the rate and balance. Paid calls show the whole minutes
     * affordable: 95 coins at 10 per minute gives 9. The division cannot be by zero, because a
     * zero rate makes canCallFree true. When false, the button is disabled and greyed with the
     * no-advisor text.
     */
    private void updateCallButton(boolean isFree)
    {
        coinPerMinText.setText(String.format(getString(R.string.coin_per_min), String.valueOf(getCoinPerMin())));

        noBAPrompt.setVisibility(View.GONE);
        remindMeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.VISIBLE);

        if (isFree) {
            callButton.setEnabled(true);
            callButton.setColor(getResources().getColor(R.color.receive_call_btn_background));
            callButton.setOnClickListener(new CallNowClickListener(getCoinPerMin()));
            if (canCallFree()) {
                coinPerMinArea.setVisibility(View.GONE);
                balanceText.setVisibility(View.GONE);
                freePromptText.setVisibility(View.VISIBLE);
            } else {
                String balancePrompt = String.format(getString(R.string.your_call_minutes_available_without_balance),
                    String.valueOf(coinBalance / getCoinPerMin()));
                balanceText.setText(balancePrompt);
                coinPerMinArea.setVisibility(View.VISIBLE);
                balanceText.setVisibility(View.VISIBLE);
                freePromptText.setVisibility(View.GONE);
            }
        } else {
            callButton.setEnabled(false);
            callButton.setColor(getResources().getColor(R.color.call_btn_disable_background));
            coinPerMinArea.setVisibility(View.GONE);
            freePromptText.setVisibility(View.GONE);
            balanceText.setText(R.string.no_beauty_advisors_are_available_now);
            balanceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the call area and shows the no-advisor prompt with the reminder button. The reminder
     * service is read for each of the alpha, the text and the check icon. A fresh click listener
     * replaces the old one on every call.
     */
    private void showRemindState()
    {
        noBAPrompt.setVisibility(View.VISIBLE);
        remindMeButton.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.GONE);

        balanceText.setVisibility(View.GONE);
        freePromptText.setVisibility(View.GONE);
        coinPerMinArea.setVisibility(View.GONE);

        noBAPrompt.setText(buildNoBaPrompt());
        remindMeButton.setAlpha(OneOnOneRemindService.isReminderSet() ? 0.5F : 1.0F);
        remindMeText.setText(OneOnOneRemindService.isReminderSet() ?
            R.string.you_have_set_up_a_reminder : R.string.remind_me_when_service_hours_begin);
        remindCheckIcon.setVisibility(OneOnOneRemindService.isReminderSet() ? View.VISIBLE : View.GONE);
        remindMeButton.setOnClickListener(new RemindMeClickListener());
    }

    /**
     * On tap, the current reminder state is flipped through toggleReminder, the service result is
     * checked, and then the UI is updated. reminderBusy blocks further toggles from the first tap
     * until the OK button of the result or error dialog clears it.
     */
    public class RemindMeClickListener implements View.OnClickListener
    {
        private boolean reminderSet;
        private boolean reminderBusy;

        @Override
        public void onClick(View v)
        {
            // A busy listener yields false from toggleReminder, which the filter drops.
            // defaultIfEmpty then gives false, and applyReminderState changes nothing.
            Single.just(OneOnOneRemindService.isReminderSet())
                .flatMap(this::toggleReminder)
                .filter(this::checkReminderResult)
                .defaultIfEmpty(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyReminderState, this::onReminderError);
        }

        /**
         * Records the intended state as the opposite of the current one and logs the matching
         * analytics event. It then registers or unregisters the reminder for the loaded brand id.
         */
        private SingleSource<Boolean> toggleReminder(Boolean original) throws Exception
        {
            if (reminderBusy) {
                return Single.just(false);
            } else {
                reminderBusy = true;
                reminderSet = !original;
                if (reminderSet) {
                    EventTracker.getInstance().logEvent("BA1on1_remind_me_click");
                    EventTracker.getInstance().trackCode("BA11");
                    new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).send();
                    return OneOnOneRemindService.register(String.valueOf(brandResult.getBrandId()));
                }
                EventTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.YMKOneToOneConsultationEventBuilder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).send();
                return OneOnOneRemindService.unregister(String.valueOf(brandResult.getBrandId()));
            }
        }

        /**
         * A success whose stored state differs from the intended one throws, which sends the chain
         * to the error dialog. Reaching the return means the states match, so it yields true.
         */
        private boolean checkReminderResult(Boolean success) throws Exception
        {
            if (success) {
                if (reminderSet != OneOnOneRemindService.isReminderSet()) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                }
                return reminderSet == OneOnOneRemindService.isReminderSet();
            } else {
                return false;
            }
        }

        /**
         * Updates the alpha, text and check icon from the intended state, then shows the register
         * or unregister dialog whose OK button clears the busy flag.
         */
        private void applyReminderState(Boolean success) throws Exception
        {
            if (success) {

                remindMeButton.setAlpha(reminderSet ? 0.5F : 1.0F);
                remindMeText.setText(reminderSet ? R.string.you_have_set_up_a_reminder :
                    R.string.remind_me_when_service_hours_begin);
                remindCheckIcon.setVisibility(reminderSet ? View.VISIBLE : View.GONE);

                showRegisterDialog(reminderSet, this::clearBusyFromDialog);
            }
        }

        /**
         * Shows an error dialog whose button clears the busy flag, so the user can try again.
         */
        private void onReminderError(Throwable throwable) throws Exception
        {
            Log.d("CallingBrandWallFragment", "Click Remind Me button fail, throwable: " + throwable);
            VideoConsultationUtility.showErrorDialog(getActivity(), this::clearBusy);
        }

        private void clearBusy(DialogInterface dialog, int which)
        {
            reminderBusy = false;
        }

        private void clearBusyFromDialog(DialogInterface dialog, int which)
        {
            reminderBusy = false;
        }
    }

    /**
     * Registering shows a titled dialog and unregistering shows an untitled one. It cannot be
     * cancelled, so the OK listener is the only way to dismiss it and always runs.
     */
    public void showRegisterDialog(boolean registerDialog, android.content.DialogInterface.OnClickListener dialog)
    {
        if (getActivity() != null) {
            AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getActivity());
            if (registerDialog) {
                builder.setTitle(R.string.reminded_register_title);
            } else {
                builder.hideTitle();
            }

            builder.setMessage(registerDialog ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                .setPositiveButton(R.string.dialog_Ok, dialog)
                .setCancelable(false)
                .show();
        }
    }

    /**
     * Fetches the server config again on each call to get the current video and cover URLs. Errors
     * are only logged.
     */
    private void loadIntroVideo(boolean autoPlay)
    {
        DoNetworkManager.fetch().toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(introVideoConsumer(autoPlay), CallingBrandWallFragment::logError);
    }

    /**
     * Loads the cover only when the preview is still empty, so an existing cover is not reloaded.
     * The content type for playback is inferred from the URL's last path segment. Without a video
     * URL nothing plays.
     */
    private Consumer<DoNetworkManager> introVideoConsumer(final boolean autoPlay)
    {
        return manager -> {
            if (manager == null || manager.response == null || manager.response.misc == null) {
                return;
            }
            String videoUrl = manager.response.misc.introVideo;
            String coverUrl = manager.response.misc.introCover;

            if (introVideoPreview.getDrawable() == null && coverUrl != null) {
                loadIntroCover(coverUrl, videoUrl != null);
            }

            if (videoUrl != null) {
                final Uri uri = Uri.parse(videoUrl);
                playIntro(uri, Util.inferContentType(uri.getLastPathSegment()), autoPlay);
            }
        };
    }

    private static void logError(Throwable thr) throws Exception
    {
        Log.d("CallingBrandWallFragment", thr.toString());
    }

    /**
     * Plays only while the activity passes its check. The autoPlay argument also becomes the mute
     * state: the first automatic start passes true and stays silent, while taps pass the current
     * muted value and keep the user's choice.
     */
    private void playIntro(Uri uri, int type, boolean autoPlay)
    {
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (PromisedTaskUtils.checkActivity(activity).pass()) {
            livePlayer.play(activity, true, uri, type, LivePlayer.VideoControlMode.NORMAL);
            livePlayer.setMuted(autoPlay);
            setMuted(autoPlay);
        }
    }

    /**
     * True only when the device reports neither a permanent menu key nor a hardware back key,
     * meaning navigation is on screen; the frame is then made smaller.
     */
    private static boolean hasNoHardwareKeys(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }
}
