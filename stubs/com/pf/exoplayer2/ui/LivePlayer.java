// Stand-in for the live video player library (not available here): only what this project calls.
package com.pf.exoplayer2.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;

/**
 * A video player in a view. No video decoder here: it keeps the play state and tells the listener, but shows no
 * frames (the media has no duration).
 */
public class LivePlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    public enum VideoControlMode {
        NORMAL
    }

    public interface Listener {
        void onStateChanged(int state);

        void onPlaybackStateChanged(int state);

        void onRenderedFirstFrame();
    }

    /** A listener that does nothing; override what is needed. */
    public static class SimpleListener implements Listener {

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onPlaybackStateChanged(int state) {
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    }

    public static class ListenerAdapter extends SimpleListener {
    }

    /** The playing media: its duration and whether it plays. */
    public class PlayerControl {

        public long getDuration() {
            return 0L;
        }

        public boolean isPlaying() {
            return playing;
        }
    }

    private final View frame;
    private final Listener listener;
    private final PlayerControl control = new PlayerControl();
    private Uri uri;
    private boolean prepared;
    private boolean playing;
    private boolean autoPlay;
    private boolean muted;
    private boolean showStatus;
    private View statusView;

    private LivePlayer(View frame, Listener listener) {
        this.frame = frame;
        this.listener = listener;
    }

    public static LivePlayer create(Context context, View frame, Listener listener, boolean useController, Object config) {
        return new LivePlayer(frame, listener);
    }

    public void setStatusView(View statusView, Object statusConfig) {
        this.statusView = statusView;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        if (frame != null) {
            frame.setKeepScreenOn(keepScreenOn);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setMute(boolean muted) {
        setMuted(muted);
    }

    /** Loads the media; it plays at once when playWhenReady (or auto play) is set. */
    public void prepare(Context context, boolean playWhenReady, Uri uri, int contentType, VideoControlMode mode) {
        this.uri = uri;
        prepared = true;
        setState(STATE_READY);
        if (playWhenReady || autoPlay) {
            play();
        }
    }

    public void play(Context context, boolean playWhenReady, Uri uri, int contentType, VideoControlMode mode) {
        prepare(context, playWhenReady, uri, contentType, mode);
    }

    public void play() {
        playing = prepared;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        prepared = false;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public PlayerControl getPlayer() {
        return control;
    }

    public PlayerControl getPlayerControl() {
        return control;
    }

    private void setState(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
            listener.onPlaybackStateChanged(state);
        }
    }
}
