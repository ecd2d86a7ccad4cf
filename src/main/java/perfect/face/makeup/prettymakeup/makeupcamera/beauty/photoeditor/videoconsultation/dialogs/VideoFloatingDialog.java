package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility.VideoConsultationLogger;

import ui.dialogs.BaseDialog;
import ui.utility.DialogUtility;

import ycl.livecore.LiveCore;
import ycl.livecore.LiveStatus;

/** A floating dialog that shows and plays the introduction video. */
public final class VideoFloatingDialog extends BaseDialog {
    /**
     * The parent activity, used as the Glide request context for the cover image.
     */
    private final Activity activity;
    /**
     * Runs once per dismiss, after the player is released and subscriptions are disposed; it is
     * never null-checked, so a builder without setOnDone makes dismiss throw.
     */
    private final Runnable dismissAction;

    private AspectRatioFrameLayout videoFrame;
    private ImageView muteButton;
    private ImageView introPreview;
    private View playButton;
    private LivePlayer player;
    /**
     * Starts muted, matching the first loadIntro(true) call; volatile because the field is written
     * from click handlers and read when a later load is started.
     */
    private volatile boolean muted = true;

    /** Subscriptions owned by the dialog. */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** Plays or pauses the introduction video; without a network connection only shows the network error. */
    private final View.OnClickListener playClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click can arrive after the dialog has lost its activity; in that case
                    // nothing is done.
                    Activity context = getActivity();
                    if (context == null) {
                        return;
                    }

                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        VideoConsultationUtility.showNoNetworkDialog(getActivity());
                        return;
                    }
                    // A prepared player toggles between play and pause; an unprepared one, for
                    // example after playback ended and stop was called, fetches the video again.
                    if (player.isPrepared()) {
                        // A zero duration is treated as not yet playable, so the click pauses
                        // instead of starting playback.
                        if (player.getPlayerControl().getDuration() != 0 && !player.getPlayerControl().isPlaying()) {
                            player.play();
                            playButton.setVisibility(View.GONE);
                            introPreview.setVisibility(View.GONE);
                        } else {
                            player.pause();
                            playButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reuses the current mute state so a reload keeps what the user last
                        // chose.
                        loadIntro(muted);
                    }
                }
            };

    private final View.OnClickListener muteClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (player == null) {
                        return;
                    }
                    // Muting only toggles while the video is actually playing; clicks while paused
                    // or loading are ignored, so icon and player never disagree.
                    if (player.isPrepared() && player.getPlayerControl().isPlaying()) {
                        setMuted(!muted);
                        player.setMuted(muted);
                    }
                }
            };

    /** Listener of LivePlayer. */
    private final LivePlayer.Listener playerListener =
            new LivePlayer.SimpleListener() {
                @Override
                public void onRenderedFirstFrame() {
                    playButton.setVisibility(View.GONE);
                    introPreview.setVisibility(View.GONE);
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // State 4 is taken as the end of playback: the cover and play button return
                    // and the player is stopped, so the next play click goes through loadIntro.
                    if (state == 4) {
                        introPreview.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        player.stop();
                    }
                }
            };

    /**
     * Constructs a new floating video dialog instance.
     *
     * @param builder The builder of the dialog.
     */
    private VideoFloatingDialog(VideoFloatingDialogBuilder builder) {
        super(builder.activity, builder.layoutId);
        activity = builder.activity;
        dismissAction = builder.onDone;
        // The dialog can only be closed through the dismiss button, which guarantees dismissAction
        // and player release run.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttachedToWindow() {
        DialogUtility.onAttachedToWindow(this);
    }

    @Override
    public void dismiss() {
        // Teardown order: stop and release the player, dispose pending network subscriptions so
        // their callbacks cannot touch released views, then notify the caller.
        super.dismiss();
        releasePlayer();
        disposables.dispose();
        dismissAction.run();
        VideoConsultationLogger.info("VideoFloatingDialog", "VideoFloatingDialog dismiss.");
    }

    /**
     * Runs when initializing the views of the floating.
     */
    private void initViews() {
        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        playButton = findViewById(R.id.btnPlay);
        introPreview = (ImageView) findViewById(R.id.introVideoPreview);
        muteButton = (ImageView) findViewById(R.id.btnMute);
        View statusView = findViewById(R.id.status_view);
        View dismissButton = findViewById(R.id.btnDismiss);
        videoFrame.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        introPreview.setOnClickListener(playClickListener);
        muteButton.setOnClickListener(muteClickListener);
        dismissButton.setOnClickListener(this::onDismissClicked);
        // The player is created before any load is subscribed, so onIntroLoaded and the click
        // listeners can assume it is non-null.
        player =
                LivePlayer.create(
                        getActivity(),
                        videoFrame,
                        playerListener,
                        false,
                        LiveCore.getPlayerConfig());
        player.setAutoPlay(true);
        player.setStatusView(statusView, LiveStatus.getStatusConfig());

        // This subscription only fills the cover; the video itself is requested separately by
        // loadIntro right after.
        disposables.add(
                DoNetworkManager.getInstance()
                        .init()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::showIntro,
                                this::onIntroError));

        // The first load is always muted.
        loadIntro(true);
    }

    /**
     * Runs when clicking the dismiss button.
     */
    private void onDismissClicked(View view) {
        dismiss();
    }

    /**
     * Loads the cover of the introduction video.
     */
    private void showIntro(DoNetworkManager response) throws Exception {
        // Throwing here routes an incomplete response to onIntroError, which still reveals the
        // video frame.
        if (response == null || response.response == null || response.response.misc == null) {
            throw new IllegalArgumentException("The response is null");
        }

        loadCover(response.response.misc.introCover);
    }

    /**
     * Runs when fetching the introduction video fails.
     */
    private void onIntroError(Throwable e) throws Exception {
        // The frame is shown even when the request fails, so the status view and play button stay
        // reachable for a retry.
        videoFrame.setVisibility(View.VISIBLE);
        Log.e("VideoFloatingDialog", e.toString());
    }

    /**
     * Runs when loading the introduction video of the floating.
     */
    private void loadIntro(boolean muted) {
        disposables.add(
                DoNetworkManager.getInstance()
                        .init()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(manager -> onIntroLoaded(muted, manager), VideoFloatingDialog::logError));
    }

    /**
     * Runs when loaded the introduction video of the floating.
     */
    private void onIntroLoaded(boolean muted, DoNetworkManager manager) throws Exception {
        if (manager == null || manager.response == null || manager.response.misc == null) {
            return;
        }

        String playUrl = manager.response.misc.introVideo;
        String coverUrl = manager.response.misc.introCover;

        // The cover is loaded only if none is shown yet, so a replay does not reload it.
        if (introPreview.getDrawable() == null) {
            if (!StringUtils.isEmpty(coverUrl)) {
                loadCover(coverUrl);
            }
        }
        // A null video address leaves the dialog with only the cover; an empty string is still
        // parsed and passed on.
        if (playUrl != null) {
            Uri playUri = Uri.parse(playUrl);
            // The content type is inferred from the last path segment, so the file extension
            // decides the stream format.
            playVideo(playUri, Util.inferContentType(playUri.getLastPathSegment()), muted);
        }
    }

    /**
     * Runs to log the error.
     */
    private static void logError(Throwable e) throws Exception {
        Log.e("VideoFloatingDialog", e.toString());
    }

    /**
     * Loads the cover image of the introduction video into the preview.
     *
     * @param url the address to load.
     */
    private void loadCover(String url) {
        // Every outcome of the load, including failure and clearing, makes the video frame
        // visible, so the dialog never stays blank.
        GlideApp.with(activity)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(
                        new CustomViewTarget<ImageView, Drawable>(introPreview) {
                            @Override
                            protected void onResourceCleared(Drawable placeholder) {
                                introPreview.setImageDrawable(null);
                                videoFrame.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadFailed(Drawable drawable) {
                                videoFrame.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onResourceReady(Drawable image, Transition<? super Drawable> transition) {
                                introPreview.setImageDrawable(image);
                                videoFrame.setVisibility(View.VISIBLE);
                            }
                        });
    }

    /**
     * Plays the video of the floating.
     *
     * @param playUri the address of video.
     * @param playType the content type inferred from the file name.
     * @param muted whether the video plays muted.
     */
    private void playVideo(Uri playUri, int playType, boolean muted) {
        Activity context = getActivity();
        // Skips preparing when the activity fails the check, so a closing activity gets no new
        // player work.
        if (!PromisedTaskUtils.check(context).pass()) {
            return;
        }

        player.prepare(context, true, playUri, playType, LivePlayer.VideoControlMode.NORMAL);
        // The player and the button icon are updated together, keeping the muted field in step
        // with what is heard.
        player.setMuted(muted);
        setMuted(muted);
    }

    /**
     * Changes the state of muting.
     *
     * @param muted the muting state after changing.
     */
    private void setMuted(boolean muted) {
        this.muted = muted;
        muteButton.setImageResource(
                muted
                        ? R.drawable.btn_1on1_intro_video_sound_off
                        : R.drawable.btn_1on1_intro_video_sound_on);
    }

    /**
     * Releases the player after dialog was closed.
     */
    private void releasePlayer() {
        pausePlayback();
        player.release();
    }

    /**
     * Stops the video and shows the play button and the preview again.
     */
    private void pausePlayback() {
        // Tolerates a dismiss before the views were created, when the player does not exist yet.
        if (player == null) return;
        if (player.isPrepared()) {
            player.stop();
            playButton.setVisibility(View.VISIBLE);
            introPreview.setVisibility(View.VISIBLE);
        }
    }

    /** The builder of the floating video dialog. */
    public static class VideoFloatingDialogBuilder {
        private final Activity activity;
        private final int layoutId;
        private Runnable onDone;

        /**
         * Constructs a new builder instance.
         *
         * @param activity The parent activity of the dialog.
         */
        public VideoFloatingDialogBuilder(Activity activity) {
            this.activity = activity;
            this.layoutId = R.layout.dialog_floating_video;
        }

        /**
         * Sets the action runs after the dismiss of the dialog.
         *
         * @param runnable The action runs when the dialog is dismissed.
         */
        public VideoFloatingDialogBuilder setOnDone(Runnable runnable) {
            onDone = runnable;
            return this;
        }

        /**
         * Same as {@link #setOnDone(Runnable)}: the action runs when the dialog is dismissed.
         */
        public VideoFloatingDialogBuilder setOnDismiss(Runnable runnable) {
            return setOnDone(runnable);
        }

        /**
         * Generates a floating video dialog with the builder configuration.
         *
         * @return An instance of {@link VideoFloatingDialog} object initialized with the {@link VideoFloatingDialogBuilder}
         * object.
         */
        public VideoFloatingDialog build() {
            return new VideoFloatingDialog(this);
        }

        /**
         * Generates the floating video dialog with the builder configuration and show it.
         *
         * @return An instance of {@link VideoFloatingDialog} object initialized with the {@link VideoFloatingDialogBuilder}
         * object.
         */
        public VideoFloatingDialog show() {
            final VideoFloatingDialog dialog = build();
            dialog.show();
            VideoConsultationLogger.info("VideoFloatingDialog", "VideoFloatingDialog show.");
            return dialog;
        }
    }
}
