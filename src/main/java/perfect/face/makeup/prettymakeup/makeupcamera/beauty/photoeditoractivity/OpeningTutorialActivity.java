/*
 * Runs a first-run tutorial screen on top of an in-app web store view. A ViewPager is filled with
 * slides chosen by intent extras: one login slide with an intro video for one-to-one mode, one
 * cloud-album slide, or three default slides. The pager auto-advances every three seconds, and a
 * row of indicator dots follows the selected page. A gesture view passes touches to the pager, and
 * on the last page a detected gesture ends or skips the tutorial. Login buttons start login
 * activities, and onActivityResult sends a successful result to the launcher, the main activity or
 * a video consultation screen.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.CreatePostUsage;
import com.cyberlink.beautycircle.controller.clflurry.RegisterClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.RegisterShowEvent;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.view.widgetpool.common.ParallaxPageTransformer;
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.concurrent.CallbackAdapter;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlBuilder;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.PopupSubscribeEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneConsultationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOpeningTutorialEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.VideoConsultationUserActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.wigpreviewview.TutorialGestureDetector;

import ui.dialogs.AlertDialog;

import ycl.livecore.LiveCoreConfig;
import ycl.livecore.LiveCoreStatus;

/**
 * Extends the web store activity so the store web view sits behind the tutorial content. It
 * listens for account info changes so the stored country can be applied again.
 */
public class OpeningTutorialActivity extends IAPWebViewActivity implements AccountManager.AccountInfoListener
{
  /**
   * Lifecycle helper that is called from onCreate, onResume, onPause, onStart, onStop, onDestroy,
   * focus changes and state saving. Its stopped state is also what isTaskRoot returns.
   */
  private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
  private ViewPager viewPager;
  private TutorialContentFragment.TutorialAdapter tutorialAdapter;
  private LinearLayout indicatorContainer;
  private View contentView;
  private LivePlayer videoPlayer;
  private View adVideoArea, playButton;
  private ImageView videoPreview, muteButton;
  /**
   * Holds the mute state last applied through updateSoundIcon. The play and mute listeners read it
   * to choose the next mute value. It starts true, so the first load is muted.
   */
  private volatile boolean soundOff = true;
  /**
   * True until setupIntroVideo makes its first loadIntroVideo call, so that automatic first load
   * happens only once.
   */
  private boolean introVideoPending = true;
  private boolean oneToOneLogin;
  /**
   * When set, a successful one-to-one login goes to the launcher instead of the consultation
   * screen, even for a user.
   */
  private boolean toBaPage;
  /**
   * Lets onResume skip page-view tracking on the first resume, because the manual
   * onPageSelected(0) call already tracks page 0 when a dot exists for it.
   */
  private boolean firstResume;
  /**
   * Records whether contentView was last faded in. It starts false, so the first onPageSelected
   * runs a fade-in.
   */
  private boolean indicatorVisible;
  /**
   * Set by enableFinalPage. It moves the auto-scroll stop point back one page and makes
   * contentView fade out on the last page.
   */
  private boolean tutorialCompleted;

  /**
   * The pager does not report its initial page through onPageSelected, so onResume calls it once
   * for page 0 while this flag is set.
   */
  private boolean pendingFirstSelect;
  private boolean onlyShowCloudAlbum;
  /**
   * Index of the selected page. It is written by onPageSelected and autoScrollTask, and read by
   * tracking, auto-scroll and gesture handling.
   */
  private int currentPage;
  /**
   * In default mode the skip button goes through skipTutorial. In one-to-one or cloud-album mode
   * the back or cancel button logs a back click and calls handleBack.
   */
  private final View.OnClickListener backClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if (!oneToOneLogin && !onlyShowCloudAlbum) {
        skipTutorial();
      } else {
        new RegisterClickEvent("back");
        handleBack();
      }
    }
  };
  private final View.OnClickListener getStartedClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // The current page is logged before completeTutorial finishes this activity.
      new YMKOpeningTutorialEvent.Builder(YMKOpeningTutorialEvent.Operation.GET_STARTED)
              .setPage(currentPage).send();
      completeTutorial();
    }
  };
  /**
   * The email, Weibo, WeChat, Facebook and have-account listeners differ only in the integer
   * arguments passed to startLoginActivity and in the click label logged. Each one forwards
   * oneToOneLogin, and each result returns through onActivityResult.
   */
  private final View.OnClickListener emailLoginClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      Intents.startLoginActivity(OpeningTutorialActivity.this, 0, 0, 0, oneToOneLogin);
      new RegisterClickEvent("email");
    }
  };
  private final View.OnClickListener weiboLoginClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      Intents.startLoginActivity(OpeningTutorialActivity.this, 2, 2, 0, oneToOneLogin);
      new RegisterClickEvent("weibo");
    }
  };
  private final View.OnClickListener wechatLoginClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      Intents.startLoginActivity(OpeningTutorialActivity.this, 2, 5, 0, oneToOneLogin);
      new RegisterClickEvent("wechat");
    }
  };
  private final View.OnClickListener facebookLoginClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      Intents.startLoginActivity(OpeningTutorialActivity.this, 2, 1, 0, oneToOneLogin);
      new RegisterClickEvent("facebook");
    }
  };
  /**
   * Shared by the three "more" buttons in setupLoginPanel.
   */
  private final View.OnClickListener moreLoginClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      DialogUtils.showMoreLoginDialog(OpeningTutorialActivity.this, oneToOneLogin);
    }
  };
  private final View.OnClickListener haveAccountClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      Intents.startLoginActivity(OpeningTutorialActivity.this, 1, 0, 0, oneToOneLogin);
      new RegisterClickEvent("log_in_here");
    }
  };
  /**
   * Advances one page, and only while the pager is not on the last page. With 3 pages and
   * currentPage 1, the value becomes 2 % 3 = 2. The guard keeps the increment at or below count -
   * 1, so the modulo never wraps to 0. The task does not re-post itself; the next post comes from
   * startAutoScroll in onPageSelected.
   */
  private final Runnable autoScrollTask = new Runnable()
  {
    @Override
    public void run()
    {
      if (viewPager != null && currentPage < tutorialAdapter.getCount() - 1) {
        currentPage = ++currentPage % tutorialAdapter.getCount();
        if (currentPage >= 0) {
          viewPager.setCurrentItem(currentPage, true);
        }
      }
    }
  };

  private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
  {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position)
    {
      // Positions with no dot skip the dot, tracking and currentPage update. This happens when
      // updateIndicatorDots returned early and created no dots.
      if (position < indicatorContainer.getChildCount()) {
        // The container's tag holds the previously selected dot index. Selecting the same position
        // again returns early, so no tracking is repeated and auto-scroll is not rescheduled.
        Integer previousIndex = (Integer)indicatorContainer.getTag();
        if (previousIndex != null) {
          if (previousIndex.intValue() == position) {
            return;
          }
          ImageView previousIndicator = (ImageView)indicatorContainer.getChildAt(previousIndex.intValue());
          if (previousIndicator != null) {
            previousIndicator.setImageResource(R.drawable.welcome_indicator_dot);
            previousIndicator.setSelected(false);
          }
        }
        ImageView currentPageIndicator = (ImageView)indicatorContainer.getChildAt(position);
        if (currentPageIndicator != null) {
          currentPageIndicator.setImageResource(R.drawable.welcome_indicator_dot);
          currentPageIndicator.setSelected(true);
        }
        // The tag is stored before currentPage is updated. The next selection uses it to clear
        // this dot.
        indicatorContainer.setTag(Integer.valueOf(position));
        currentPage = position;
        trackPageView();
      }
      // Without completion, auto-scroll stops on the last page. After enableFinalPage it stops at
      // count - 2: with 4 pages it stops at index 2 and never advances onto index 3 by itself.
      if (viewPager.getAdapter() != null && currentPage >= viewPager.getAdapter()
              .getCount() - (tutorialCompleted ? 2 : 1)) {
        stopAutoScroll();
      } else {
        startAutoScroll();
      }
      // Show/hide all content with fade animation if necessary
      if (tutorialCompleted && currentPage >= viewPager.getAdapter().getCount() - 1) {
        animateContent(false);
      } else {
        animateContent(true);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    // Does nothing when the requested state matches indicatorVisible, so repeated selections do
    // not restart the animation. The view becomes VISIBLE when a fade-in starts and GONE only when
    // a fade-out ends, so the fade-out is seen while the view is still shown.
    private void animateContent(final boolean visible)
    {
      if (indicatorVisible != visible) {
        Animation anim = AnimationUtils.loadAnimation(OpeningTutorialActivity.this, visible ?
                R.anim.bc_fade_in_short : R.anim.bc_fade_out_short);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation)
          {
            if (visible)
              contentView.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation)
          {
            if (!visible)
              contentView.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}
        });
        contentView.startAnimation(anim);
        indicatorVisible = visible;
      }
    }
  };

  /**
   * In one-to-one or cloud-album mode this opens the launcher and finishes when isTaskRoot is
   * true. isTaskRoot here reports the support helper's stopped state. In every other case the
   * superclass decides.
   */
  @Override
  protected boolean handleBack()
  {
    if (oneToOneLogin || onlyShowCloudAlbum) {
      if (isTaskRoot()) {
        finishWithFade();
        return true;
      }
    }
    return super.handleBack();
  }

  /**
   * Returns at once in one-to-one or cloud-album mode. In default mode it logs the skip click and
   * shows a confirmation dialog only when no account token is held. Its positive button completes
   * the tutorial, and its negative button just closes the dialog. When a token exists, only the
   * click is logged.
   */
  private void skipTutorial()
  {
    if (oneToOneLogin || onlyShowCloudAlbum) {
      return;
    } else {
      new RegisterClickEvent("skip");
      if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
        new AlertDialog.Builder(this)
        .setTitle(R.string.tutorial_dialog_skip_login)
        .setMessage(R.string.tutorial_dialog_skip_login_description)
        .setPositiveButton(R.string.tutorial_skip, (di, i) -> onSkipDialogConfirmed(di, i))
        .setNegativeButton(R.string.tutorial_back, null)
        .show();
        return;
      }
    }
  }

  private void onSkipDialogConfirmed(DialogInterface di, int i)
  {
    completeTutorial();
  }

  /**
   * Pending posts are removed before a new one is queued, so at most one auto-scroll runs three
   * seconds after the latest selection or resume. A single-page adapter never auto-scrolls.
   */
  private void startAutoScroll()
  {
    if (viewPager != null && tutorialAdapter.getCount() > 1) {
      viewPager.removeCallbacks(autoScrollTask);
      viewPager.postDelayed(autoScrollTask, 3000L);
    }
  }

  private void stopAutoScroll()
  {
    if (viewPager != null) {
      viewPager.removeCallbacks(autoScrollTask);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The superclass sets up the web store layout first. The preview container it provides
    // receives the tutorial layout.
    super.onCreate(savedInstanceState);

    support.onCreate(savedInstanceState);

    ViewGroup previewFrameView = (ViewGroup) findViewById(R.id.layout_preview_container);
    previewFrameView.setVisibility(View.VISIBLE);

    // Throws NullPointerException if the inflater service is unavailable, instead of failing
    // later.
    LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    // With attachToRoot true, inflate returns the root. contentView is therefore the preview
    // container itself, and the fades in animateContent apply to the whole container.
    contentView = inflater.inflate(R.layout.activity_opening_tutorial, previewFrameView, true);

    // Extras are read before the adapter is filled because they decide which slides are added and
    // which buttons are wired.
    oneToOneLogin = getIntent().getBooleanExtra("OneToOneLogin", false);
    onlyShowCloudAlbum = getIntent().getBooleanExtra("ONLY_SHOW_CLOUD_ALBUM_TUTORIAL", false);
    toBaPage = getIntent().getBooleanExtra("TO_BA_PAGE", false);

    //Setup tutorial pager
    viewPager = (ViewPager) contentView.findViewById(R.id.tutorialPager);
    viewPager.setBackgroundColor(Color.BLACK);
    // Each page's background view moves at 0.75 of the page scroll to give a parallax effect.
    ParallaxPageTransformer transformer = new ParallaxPageTransformer(R.id.opening_tutorial_background);
    transformer.setParallaxRate(0.75f);
    viewPager.setPageTransformer(false, transformer);
    replaceScroller(); // Adjust scroll duration of view pager.
    tutorialAdapter = new TutorialContentFragment.TutorialAdapter(getSupportFragmentManager());
    tutorialAdapter.setViewPager(viewPager);

    // One-to-one mode shows a single white slide with black text and no icon, plus the intro video
    // area.
    if (oneToOneLogin) {
      tutorialAdapter.addTutorial(
              new TutorialContentFragment.Tutorial(R.color.white, null,
                      R.string.login_for_one_to_one_service).setBackgroundMode()
                      .setShowIcon(false)
                      .setTextColor(R.color.call_panel_text_color_black));

      setupIntroVideo();
    } else if (onlyShowCloudAlbum) {
      tutorialAdapter.addTutorial( // cloud album
              new TutorialContentFragment.Tutorial(R.drawable.tutorial_02_cloud_album, R.string.empty_string, R.string.tutorial_title_cloud_album));
    } else {
      tutorialAdapter.addTutorial( // makeup cam
              new TutorialContentFragment.Tutorial(R.drawable.tutorial_01_makeupcam,
                      null, R.string.tutorial_title_makeup_cam));
      tutorialAdapter.addTutorial( // cloud album
              new TutorialContentFragment.Tutorial(R.drawable.tutorial_02_cloud_album, R.string.empty_string, R.string.tutorial_title_cloud_album));
      tutorialAdapter.addTutorial( // skin care
              new TutorialContentFragment.Tutorial(R.drawable.tutorial_03_skincare, R.string.empty_string, R.string.tutorial_title_skin_care));
    }

    // The adapter is attached only after every slide has been added, so getCount is final until
    // enableFinalPage.
    viewPager.setAdapter(tutorialAdapter);

    // change icon color for oneToOneLogin
    if (oneToOneLogin) {
      // The white back icon is tinted black with SRC_ATOP so it stays visible on the white
      // one-to-one slide.
      Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.android_btn_backwhite_n, null);
      assert drawable != null;
      drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

      ImageView backBtn = (ImageView) findViewById(R.id.tutorialBackButton);
      backBtn.setOnClickListener(backClickListener);
      backBtn.setImageDrawable(drawable);
      backBtn.setVisibility(View.VISIBLE);
    } else if (onlyShowCloudAlbum) {
      ImageView cancel = (ImageView) findViewById(R.id.tutorialCancelBtn);
      cancel.setOnClickListener(backClickListener);
      cancel.setVisibility(View.VISIBLE);
    } else {
      View skipBtn = findViewById(R.id.tutorialSkipBtn);
      skipBtn.setOnClickListener(backClickListener);
    }

    // Hides the skip button when logged in or in a special mode. onActivityResult calls it again
    // after a login attempt.
    hideSkipButtonIfLoggedIn();

    indicatorContainer = (LinearLayout) findViewById(R.id.bc_view_indicator);
    this.currentPage = 0;
    tutorialAdapter.setOnPageChangeListener(pageChangeListener);
    // Dots are created before any page is selected. The manual onPageSelected(0) in onResume
    // depends on them.
    updateIndicatorDots(tutorialAdapter.getCount());

    setupLoginPanel();

    // Gesture control to invoke viewPager
    GestureTouchListener touchListener = new GestureTouchListener();
    findViewById(R.id.tutorialGestureView).setOnTouchListener(touchListener);

    CountryPickerActivity.applyStoredCountry(this, support);

    firstResume = true;
    pendingFirstSelect = true;

    AccountManager.addAccountInfoListener(this);

    // The web view stays hidden and the web store router disabled until enableFinalPage shows the
    // store page.
    if (webView != null) {
      webView.setVisibility(View.INVISIBLE);
    }
    webStoreRouter.setEnabled(false);
  }

  /**
   * Sizes the video area as a square: 70% of the display width on devices without hardware menu
   * and back keys, 80% otherwise. On a 1080-pixel-wide display that is 756 or 864 pixels.
   */
  private void setupIntroVideo()
  {
    adVideoArea = findViewById(R.id.adVideoViewArea);
    if (isSoftKeyDevice(this)) {
      adVideoArea.getLayoutParams().height = (int) (ResourceUtils.getDisplayWidth() * 0.7);
      adVideoArea.getLayoutParams().width = (int) (ResourceUtils.getDisplayWidth() * 0.7);
    } else {
      adVideoArea.getLayoutParams().height = (int) (ResourceUtils.getDisplayWidth() * 0.8);
      adVideoArea.getLayoutParams().width = (int) (ResourceUtils.getDisplayWidth() * 0.8);
    }
    AspectRatioFrameLayout adVideoFrameView = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
    View statusTextView = findViewById(R.id.status_view);
    videoPreview = (ImageView) findViewById(R.id.introVideoPreview);
    playButton = findViewById(R.id.btnPlay);
    muteButton = (ImageView) findViewById(R.id.btnMute);
    // Shows the cover image once the network response arrives. An error still makes the video area
    // visible.
    DoNetworkManager.getInstance().getResponseObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((Consumer<DoNetworkManager>) manager -> showIntroMedia(manager),
                (Consumer<Throwable>) e -> onIntroVideoError(e));
    adVideoFrameView.setOnClickListener(videoPlayClickListener);
    playButton.setOnClickListener(videoPlayClickListener);
    videoPreview.setOnClickListener(videoPlayClickListener);
    muteButton.setOnClickListener(muteClickListener);

    // The player is created here, so releaseIntroVideo may only be called in one-to-one mode.
    videoPlayer = LivePlayer.create(this, adVideoFrameView, playerListener, false, LiveCoreConfig.getPlayerConfig());
    videoPlayer.setShowStatus(true);
    videoPlayer.setStatusView(statusTextView, LiveCoreStatus.getStatusTexts());
    if (introVideoPending) {
      introVideoPending = false;
      loadIntroVideo(true);
    }
  }

  /**
   * Throwing on an incomplete response makes RxJava route the exception to the error consumer, so
   * onIntroVideoError shows the video area.
   */
  private void showIntroMedia(DoNetworkManager manager) throws Exception {
    if (manager == null || manager.response == null || manager.response.misc == null)
      throw new IllegalArgumentException("The response is null");
    String introCoverUrl = manager.response.misc.introCover;
    loadIntroCover(introCoverUrl, !StringUtils.isNullOrEmpty(manager.response.misc.introVideo));
  }

  private void onIntroVideoError(Throwable e) throws Exception {
    adVideoArea.setVisibility(View.VISIBLE);
    Log.d("OpeningTutorialActivity", e.toString());
  }

  /**
   * Glide caches the cover on disk with the ALL strategy. When the cover is ready, the area is
   * shown; play and mute appear only if a video URL exists. A failed load leaves every view
   * unchanged.
   */
  private void loadIntroCover(String introCoverUrl, boolean bHasVideo) {
    GlideApp.with(this)
            .load(introCoverUrl)
            .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
            .into(new SimpleTarget<Drawable>() {
              @Override
              public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                videoPreview.setImageDrawable(drawable);
                adVideoArea.setVisibility(View.VISIBLE);
                playButton.setVisibility(bHasVideo ? View.VISIBLE : View.INVISIBLE);
                muteButton.setVisibility(bHasVideo ? View.VISIBLE : View.INVISIBLE);
              }

              @Override
              public void onLoadFailed(Drawable drawable) {}
            });
  }

  /**
   * True only when the device reports neither a permanent menu key nor a hardware back key.
   */
  private static boolean isSoftKeyDevice(Context context)
  {
    boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
    boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    return !hasMenuKey && !hasBackKey;
  }

  /**
   * The play argument is passed through to playVideo, which uses it as the mute value.
   */
  private void loadIntroVideo(final boolean play) {
    DoNetworkManager.getInstance().getResponseObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((Consumer<DoNetworkManager>) manager -> playIntroVideo(play, manager),
                (Consumer<Throwable>) e -> logNetworkError(e));
  }

  private void playIntroVideo(boolean play, DoNetworkManager manager) throws Exception {
    if (manager == null || manager.response == null || manager.response.misc == null)
      return;
    String introVideoUrl = manager.response.misc.introVideo;
    String introCoverUrl = manager.response.misc.introCover;
    // The cover is loaded here only if none is shown yet, which covers the case where
    // showIntroMedia has not set it.
    if (videoPreview.getDrawable() == null && !StringUtils.isNullOrEmpty(introCoverUrl)) {
      loadIntroCover(introCoverUrl, !StringUtils.isNullOrEmpty(introVideoUrl));
    }
    if (introVideoUrl != null) {
      Uri videoUri = Uri.parse(introVideoUrl);
      // ExoPlayer picks the stream type (DASH, HLS, SmoothStreaming or other) from the last path
      // segment of the URL.
      int videoType = Util.inferContentType(videoUri.getLastPathSegment());
      playVideo(videoUri, videoType, play);
    }
  }

  private static void logNetworkError(Throwable e) throws Exception {
    com.pf.common.utility.Log.log("OpeningTutorialActivity", e.toString());
  }

  /**
   * Hides the cover and play button once the first frame is drawn. When playback ends it shows
   * them again and pauses, so the next tap can replay the video.
   */
  private final LivePlayer.Listener playerListener = new LivePlayer.ListenerAdapter() {
    @Override
    public void onStateChanged(int state) {
      // 4: playback ended
      if (state == 4) {
        videoPreview.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        videoPlayer.pause();
      }
    }

    @Override
    public void onRenderedFirstFrame() {
      playButton.setVisibility(View.GONE);
      videoPreview.setVisibility(View.GONE);
    }
  };

  /**
   * Keeps soundOff and the mute icon in step. Callers set the player's mute state separately.
   */
  private void updateSoundIcon(boolean isMute)
  {
    soundOff = isMute;
    muteButton.setImageResource(isMute
            ? R.drawable.btn_1on1_intro_video_sound_off
            : R.drawable.btn_1on1_intro_video_sound_on);
  }

  /**
   * The boolean is applied as the mute flag. setupIntroVideo passes true, so the first playback
   * starts muted, and later loads reuse soundOff.
   */
  private void playVideo(Uri uri, int videoType, boolean play) {
    videoPlayer.prepare(this, true, uri, videoType, LivePlayer.VideoControlMode.NORMAL);
    videoPlayer.setMute(play);
    updateSoundIcon(play);
  }

  /**
   * Reloads the video when the player is not prepared. When it is prepared but reports zero
   * duration, it reloads only if the network is available and otherwise shows a no-network dialog.
   * A prepared player with a nonzero duration is not touched here.
   */
  final View.OnClickListener videoPlayClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (!videoPlayer.isPrepared()) {
        loadIntroVideo(soundOff);
      } else if (videoPlayer.getPlayer().getDuration() == 0) {
        if (YMKNetworkAPI.isNetworkAvailable()) {
          loadIntroVideo(soundOff);
        } else {
          VideoConsultationUtility.showNoNetworkDialog(OpeningTutorialActivity.this);
        }
      }
    }
  };

  /**
   * Toggles sound only while the video is actually playing. soundOff is flipped first, and its new
   * value is then applied to the player.
   */
  final View.OnClickListener muteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (videoPlayer == null) {
        return;
      }
      if (videoPlayer.isPrepared() && videoPlayer.getPlayer().isPlaying()) {
        updateSoundIcon(!soundOff);
        videoPlayer.setMute(soundOff);
      }
    }
  };

  /**
   * Pauses before releasing. It is only reached from onDestroy in one-to-one mode, where
   * videoPlayer exists.
   */
  protected void releaseIntroVideo()
  {
    pauseIntroVideo();
    videoPlayer.release();
  }

  protected void pauseIntroVideo() {
    if (videoPlayer != null && videoPlayer.isPrepared()) {
      videoPlayer.pause();
      playButton.setVisibility(View.VISIBLE);
      videoPreview.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Called from onPause on API level 23 and below, and from onStop above it.
   */
  protected void pauseIntroVideoOnLeave()
  {
    pauseIntroVideo();
  }

  private void hideSkipButtonIfLoggedIn()
  {
    // A non-empty token, one-to-one mode or cloud-album mode each hides the skip button. It stays
    // INVISIBLE, so the layout keeps its space.
    if (!TextUtils.isEmpty(AccountManager.getAccountToken()) || oneToOneLogin || onlyShowCloudAlbum) {
      View skipBtn = findViewById(R.id.tutorialSkipBtn);
      skipBtn.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Adds or removes dots to match count. With 3 dots and count 4, diff is 1 and one dot is
   * inflated. With count 2, diff is -1 and the view at index 2 is removed. It returns early when
   * the permission check does not pass, leaving no dots.
   */
  private void updateIndicatorDots(int count)
  {
    if (indicatorContainer == null || !PermissionChecker.of(this).pass()) {
      return;
    }
    int diff = count - indicatorContainer.getChildCount();
    if (diff > 0) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      while (diff-- > 0) {
        if (inflater != null) {
          ImageView newDot = (ImageView) inflater.inflate(R.layout.tutorial_dot, indicatorContainer, false);
          indicatorContainer.addView(newDot);
        }
      }
    } else if (diff < 0) {
      indicatorContainer.removeViews(indicatorContainer.getChildCount() + diff, -diff);
    }
    // A single page shows no dots.
    if (indicatorContainer.getChildCount() > 1) {
      indicatorContainer.setVisibility(View.VISIBLE);
    } else {
      indicatorContainer.setVisibility(View.GONE);
    }
  }

  /**
   * With a token, only the get-started button is shown and every login option is hidden. Without
   * one, the sign-up text and login buttons are set up. When WeChat login is enabled, the email
   * and WeChat panels remain; otherwise the email and Facebook panels remain. The Weibo panel is
   * hidden in both cases.
   */
  private void setupLoginPanel()
  {
    View loginPanel = findViewById(R.id.bc_login_panel);
    if (loginPanel == null) {
      return;
    }
    View weiboPanel = findViewById(R.id.bc_weibo_login_panel);
    View emailPanel = findViewById(R.id.bc_email_login);
    View facebookPanel = findViewById(R.id.bc_fb_login_panel);
    View wechatPanel = findViewById(R.id.bc_wechat_login_panel);
    PostContentTextView desc = (PostContentTextView) findViewById(R.id.welcome_description);
    if (AccountManager.getAccountToken() != null) {
      View getStartedButton = loginPanel.findViewById(R.id.getStartBtn);
      getStartedButton.setOnClickListener(getStartedClickListener);
      getStartedButton.setVisibility(View.VISIBLE);

      // Hide login panel in this situation
      weiboPanel.setVisibility(View.GONE);
      emailPanel.setVisibility(View.GONE);
      facebookPanel.setVisibility(View.GONE);
      wechatPanel.setVisibility(View.GONE);
      desc.setVisibility(View.GONE);
    } else {
      if (oneToOneLogin) {
        desc.setTextColor(getResources().getColor(R.color.call_panel_text_color_black));
        desc.setLinkTextColor(getResources().getColor(R.color.call_panel_text_color_black));
      }
      // The terms and privacy URL strings are inserted into the sign-up text, which is then parsed
      // as HTML for links.
      desc.setText(Html.fromHtml(String.format(Locale.US,
              getResources().getString(R.string.bc_register_desc_sign_up),
              String.format(ResourceUtils.getString(R.string.bc_url_terms_of_service), Locale.US),
              String.format(ResourceUtils.getString(R.string.bc_url_privacy_policy), Locale.US))));
      desc.setLinkBcSession(false);

      loginPanel.findViewById(R.id.bc_email_login).setOnClickListener(emailLoginClickListener);
      loginPanel.findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginClickListener);
      loginPanel.findViewById(R.id.bc_weibo_more).setOnClickListener(moreLoginClickListener);
      loginPanel.findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginClickListener);
      loginPanel.findViewById(R.id.bc_wechat_more).setOnClickListener(moreLoginClickListener);
      loginPanel.findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginClickListener);
      loginPanel.findViewById(R.id.bc_fb_more).setOnClickListener(moreLoginClickListener);
      TextView hasAccBtn = (TextView) loginPanel.findViewById(R.id.bc_have_an_account);
      hasAccBtn.setVisibility(View.VISIBLE);
      hasAccBtn.setOnClickListener(haveAccountClickListener);

      if (oneToOneLogin) {
        hasAccBtn.setTextColor(getResources().getColor(R.color.call_panel_text_color_black));
      }

      if (AccountManager.isWeChatLoginEnabled()) {
        facebookPanel.setVisibility(View.GONE);
        weiboPanel.setVisibility(View.GONE);
      } else {
        weiboPanel.setVisibility(View.GONE);
        wechatPanel.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the tracking source for pages 0 to 2. Any other index leaves the previous source in
   * place.
   */
  private static void setTutorialTrackingName(int position) {
    switch (position) {
      case 0:
        CreatePostUsage.source = "tutorial_cam";
        break;
      case 1:
        CreatePostUsage.source = "tutorial_cloudalbum";
        break;
      case 2:
        CreatePostUsage.source = "tutorial_skincare";
        break;
      default:
    }
  }

  @Override
  public void onResume()
  {
    // The support helper resumes before the superclass.
    support.onResume();

    super.onResume();
    Globals.getInstance().setPausedPage((String) null);
    // Fires the initial selection only once, which sets the first dot, tracks page 0 and schedules
    // auto-scroll.
    if (pendingFirstSelect) {
      pageChangeListener.onPageSelected(0);
      pendingFirstSelect = false;
    }
    // Restarts the auto-scroll that onPause stopped, unless the pager is on the last page.
    if (currentPage < tutorialAdapter.getCount() - 1) {
      startAutoScroll();
    }

    if (!firstResume) {
      // Track page view in other places
      trackPageView();
    }
    firstResume = false;
  }

  /**
   * Logged-out users get a register show event with a source taken from the page, or "1to1" in
   * one-to-one mode. Logged-in users get a tutorial SHOW event with the page index.
   */
  private void trackPageView()
  {
    if (AccountManager.getAccountToken() == null) {
      if (!oneToOneLogin) {
        setTutorialTrackingName(currentPage);
      } else {
        CreatePostUsage.source = "1to1";
      }
      new RegisterShowEvent(false);
    } else {
      new YMKOpeningTutorialEvent.Builder(YMKOpeningTutorialEvent.Operation.SHOW)
              .setPage(currentPage)
              .send();
    }
  }

  /**
   * Marks the URL as loaded only after loadUrl was called on an existing web view.
   */
  protected void loadStoreUrl()
  {
    if (webView == null)
      return;
    webView.loadUrl(storeUrl);
    storeUrlLoaded = true;
  }

  @Override
  public void onPause()
  {
    // Marks this screen as paused and stops auto-scroll before cleaning up the helper and calling
    // the superclass.
    Globals.getInstance().setPausedPage("openingTutorial");
    stopAutoScroll();
    support.onPauseCleanup();
    super.onPause();
    if (oneToOneLogin && Util.SDK_INT <= Build.VERSION_CODES.M) {
      pauseIntroVideoOnLeave();
    }
  }

  @Override
  public void onDestroy()
  {
    // Both listeners are removed so neither can call into this activity after it is destroyed.
    AccountManager.removeAccountInfoListener(this);
    if (viewPager != null) {
      viewPager.removeOnPageChangeListener(pageChangeListener);
    }
    support.onDestroyCleanup();
    super.onDestroy();
    if (oneToOneLogin) {
      releaseIntroVideo();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Any other request and result pair only rechecks the skip button, because a login may have
    // happened anyway.
    if (requestCode != 48144 || resultCode != 48256) {
      hideSkipButtonIfLoggedIn();
      return;
    }
    if (oneToOneLogin) {
      handleOneToOneResult(data, this);
    } else if (onlyShowCloudAlbum) {
      Intents.startMainActivity(this, MainActivity.TabPage.ME);
      finish();
    } else {
      completeTutorial();
    }
  }

  private void handleOneToOneResult(Intent data, Activity activity)
  {
    // A result without the isUser flag, or any result with toBaPage set, goes straight to the
    // launcher.
    if (!data.getBooleanExtra("isUser", false) || toBaPage) {
      goToLauncher();
    } else {
      DoNetworkManager.getInstance().getResponse(new PromisedTask.TaskCallback() {
        @Override
        protected void onDone(Object result) {
          handleManager((DoNetworkManager) result);
        }

        protected void handleManager(DoNetworkManager manager) {
          if (manager == null || manager.response == null || manager.response.misc == null) {
            goToLauncher();
          } else if (manager.response.misc.minAge > AccountManager.getUserAge(new Date())) {
            VideoConsultationUtility.showMessageDialog(activity,
                    String.format(getString(R.string.min_age_prompt), manager.response.misc.minAge),
                    (di, i) -> onMinAgeDismissed(di, i));
          } else {
            // Old enough: the click is logged, the registration page is marked YES, and the
            // consultation screen replaces this one.
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE, YMKLauncherEvent.Operation.CLICK).send();
            YMKOneToOneConsultationEvent.registerPage = YMKOneToOneConsultationEvent
                    .RegisterPage.YES.getValue();
            Intent intent = new Intent(getApplicationContext(), VideoConsultationUserActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
            finish();
          }
        }
        private void onMinAgeDismissed(DialogInterface di, int i) {
          goToLauncher();
        }
      });
    }
  }

  /**
   * NEW_TASK together with CLEAR_TASK clears the existing task, so the launcher becomes its only
   * activity.
   */
  private void goToLauncher()
  {
    Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
    finish();
  }

  private void completeTutorial()
  {
    // The shown flag is saved before finishing, so it is stored even if the launcher fails to
    // open.
    QuickLaunchPreferenceHelper.setTutorialShown(true);
    finishWithFade();
  }

  private void finishWithFade()
  {
    ActivityHelper.openLauncher((Context) this);
    overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
    finish();
  }

  @Override
  public void onAccountInfoChanged(UserInfo accountInfo)
  {
    CountryPickerActivity.applyStoredCountry(this, support);
  }

  /**
   * Ignores the duration passed to startScroll and always uses the one given to the constructor.
   */
  public static class ScrollerWithDuration extends Scroller
  {
    private final int duration;

    ScrollerWithDuration(Context context, int duration)
    {
      super(context);
      this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration)
    {
      super.startScroll(startX, startY, dx, dy, this.duration);
    }
  }

  /**
   * Adjust scroll duration of ViewPager
   */
  private void replaceScroller()
  {
    try {
      // Replaces the pager's private mScroller field through reflection. Any failure is logged and
      // the default scroller stays in place.
      Field currentScrollerField = ViewPager.class.getDeclaredField("mScroller");
      currentScrollerField.setAccessible(true);
      ScrollerWithDuration newScroller = new ScrollerWithDuration(viewPager.getContext(), 1000);
      currentScrollerField.set(viewPager, newScroller);
    } catch (Exception e) {
      Log.e("OpeningTutorialActivity", "error of change scroller ", e);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    support.setWindowFocus(hasFocus);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    support.saveInstanceState(outState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    support.getSupportState();
  }

  @Override
  protected void onStop()
  {
    support.onStopLog();
    super.onStop();
    if (oneToOneLogin && Util.SDK_INT > Build.VERSION_CODES.M) {
      pauseIntroVideoOnLeave();
    }
  }

  @Override
  public boolean isTaskRoot()
  {
    // handleBack relies on this returning the support helper's stopped state.
    return support.isStoppedState();
  }

  @Override
  public void loadPage(String overridePage)
  {
    // Only when the store tutorial is allowed, and the override page is empty or the blank URL,
    // does the store page load.
    if (!canShowStoreTutorial()) {
      return;
    }
    if (!TextUtils.isEmpty(overridePage) && !overridePage.equals(BLANK_URL)) {
      return;
    }
    // Show store tutorial first
    loadingTask = CallbackBinder.addCallback(NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture(), new CallbackAdapter() {
      @Override
      public void onSuccess(Object param) {
        onStoreReady((String)param);
      }

      public void onStoreReady(String webPage)
      {
        storeUrl = IAPWebStoreHelper.buildStoreUrl("tutorial");
        if (!TextUtils.isEmpty(storeUrl)) {
          UrlBuilder overrideUrlUrlBuilder = new UrlBuilder(storeUrl);
          storeUrl = overrideUrlUrlBuilder.build();
        }
        if (!TextUtils.isEmpty(storeUrl)) {
          loadStoreUrl();
        }
      }
    });
  }

  /**
   * Left empty, so no network error dialog is shown from this screen.
   */
  @Override
  public void showNetworkErrorDialog()
  {
  }

  private boolean canShowStoreTutorial()
  {
    // Requires a non-China store, default mode, and no completed purchase.
    return !StoreProvider.CURRENT.isChina() && !oneToOneLogin && !onlyShowCloudAlbum
            && !IAPInfo.getInstance().isPurchased();
  }

  @Override
  public void onWebEvent(String target, String event, Model data)
  {
    // action_skip goes to skipTutorial. Every other event goes to the superclass.
    if ("action_skip".equals(event)) {
      skipTutorial();
    } else {
      super.onWebEvent(target, event, data);
    }
    // The first event that arrives while webReady is set enables the final page. After that,
    // tutorialCompleted stops later events from doing it again.
    if (!webReady || tutorialCompleted) {
      return;
    }
    // Allow pager to go to final page
    enableFinalPage();
  }

  /**
   * Adds the last fragment, resizes the dots to the new count, and shows the web view. It then
   * sets the subscribe popup source. Nothing happens without an adapter.
   */
  private void enableFinalPage()
  {
    if (tutorialAdapter != null) {
      tutorialAdapter.enableLastFragment();
      updateIndicatorDots(tutorialAdapter.getCount());
      tutorialCompleted = true;
      if (webView != null) {
        webView.setVisibility(View.VISIBLE);
      }
      PopupSubscribeEvent.updateSource("tutorial");
    }
  }

  /**
   * Each touch goes straight to the pager. A copy is posted to a handler so the gesture detector
   * sees it after the current dispatch. The framework may recycle the original event after onTouch
   * returns, so only the copy is kept and recycled.
   */
  private class GestureTouchListener implements View.OnTouchListener, TutorialGestureDetector.Listener {
    private final TutorialGestureDetector gestureHelper;
    private final Handler messageHandler;

    GestureTouchListener()
    {
      this.gestureHelper = new TutorialGestureDetector(getResources());
      this.gestureHelper.setListener(this);
      this.messageHandler = new Handler(new TouchMessageCallback());
    }

    @Override
    public void onGesture(MotionEvent event) {
      // Only acts on the last page. Without a token it goes through skipTutorial and its dialog;
      // with one it completes the tutorial directly.
      if (currentPage >= Objects.requireNonNull(viewPager.getAdapter()).getCount() - 1) {
        if (TextUtils.isEmpty(AccountManager.getAccountToken()))
          skipTutorial();
        else
          completeTutorial();
      }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Exceptions from the pager's touch handling are logged so they do not end touch delivery.
      try {
        viewPager.dispatchTouchEvent(event);
      } catch (Throwable t) {
        Log.e("OpeningTutorialActivity", "ViewPagerGesture#onTouch", t);
      }
      final MotionEvent eventCopy = MotionEvent.obtain(event);
      Message message = messageHandler.obtainMessage(2, eventCopy);
      messageHandler.sendMessage(message);
      // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
      return true;
    }

    private class TouchMessageCallback implements Handler.Callback {
      @Override
      public boolean handleMessage(Message msg) {
        // Message code 2 is the one posted in onTouch. Any other message is left unhandled.
        if (msg.what == 2) {
          MotionEvent event = (MotionEvent) msg.obj;
          gestureHelper.onTouchEvent(event);
          event.recycle();
          return true;
        }
        return false;
      }
    }
  }
}
