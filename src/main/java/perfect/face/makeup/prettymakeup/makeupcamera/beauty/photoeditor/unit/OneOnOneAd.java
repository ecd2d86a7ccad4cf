/*
 * Inflates an ad card into a container found by id, anchored at bottom-end. It also adds a
 * full-window BarrierView over the decor view, targeted at the card. The card's position is set as
 * translationX, a fraction of its own width, through one shared update listener. show() slides it
 * from 0 to -0.236 widths; a click toggles it between -0.236 (collapsed) and -1.0 (expanded) and
 * runs the matching callback; a barrier touch that is not a barrier hit collapses it without a
 * callback. After the first slide-in, a delayed pulse may wobble the card, but the pulsing flag is
 * static, so the first click or pulse run turns pulsing off for every later instance in the
 * process.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

import ui.BarrierView;

/**
 * This is a helper class for showing the 1on1 ad unit.
 */
public class OneOnOneAd {
    private final int bottomMarginRes;
    private final Activity activity;
    private final Drawable avatarDrawable;
    private final String text;
    private final View adView;
    private final Runnable collapseAction;
    private final Runnable expandAction;
    private final ViewManager container;
    private final long delayMillis;

    /**
     * True while slid out to -1.0 widths; the click and barrier handlers read it to choose the
     * direction.
     */
    private volatile boolean expanded;
    /**
     * Set by the first show() that actually runs and never cleared, not even by hide(), so isShown
     * reports whether the ad was ever shown.
     */
    private volatile boolean shown;
    /**
     * Static and only ever set to false, so once a click or runPulse clears it, later ads skip the
     * pulse as well.
     */
    private static volatile boolean pulsing = true;

    /**
     * Swings twice between -0.236 and -0.336 widths within 400 ms, which moves the card a tenth of
     * its width further left and back.
     */
    private final ValueAnimator pulseAnimator = ValueAnimator.ofFloat(-0.236f, -0.336f, -0.236f, -0.336f, -0.236f)
            .setDuration(400);

    /**
     * Turns the animated fraction into pixels: -0.236 on a 300 px wide card gives translationX
     * -70.8 px. Every animator in this class shares this listener.
     */
    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float offset = (float) animation.getAnimatedValue();
            adView.setTranslationX(offset * adView.getWidth());
        }
    };

    OneOnOneAd(OneOnOneAdBuilder builder) {
        bottomMarginRes = builder.bottomMarginRes;
        activity = builder.activity;
        avatarDrawable = builder.avatarDrawable;
        text = builder.text;
        // Inflating with a null parent drops the layout root's own params; attachViews supplies
        // FrameLayout params instead.
        adView = activity.getLayoutInflater().inflate(builder.layoutRes, null);
        collapseAction = builder.collapseAction;
        expandAction = builder.expandAction;
        delayMillis = builder.delayMillis;

        // containerId is auto-unboxed here, so it must not be null, and the view must be a
        // ViewManager that accepts FrameLayout params.
        container = (ViewManager) activity.findViewById(builder.containerId);

        attachViews();
    }

    private void attachViews() {
        TextView infoView = (TextView) adView.findViewById(R.id.oneOnOneADText);
        ImageView avatarView = (ImageView) adView.findViewById(R.id.oneOnOneADAvatar);

        // to make sure we are inserting the barrier view to the correct place (the root)
        ViewManager rootView = (ViewManager) activity.getWindow().getDecorView();
        // The barrier is added over the whole window and targets the card; its touch callback,
        // onBarrierTouch, decides whether to collapse.
        BarrierView barrierView = new BarrierView(activity);
        barrierView.setTargetView(adView);

        infoView.setText(text);
        avatarView.setImageDrawable(avatarDrawable);
        adView.setOnClickListener(this::onAdClick);
        barrierView.setOnBarrierTouchListener(this::onBarrierTouch);

        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchored bottom-end with a fixed right margin; all slide and pulse motion happens
        // through translationX from this anchor.
        adLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        adLayoutParams.bottomMargin = ResourceUtils.getDimensionPixelSize(bottomMarginRes);
        adLayoutParams.rightMargin = ResourceUtils.getDimensionPixelSize(R.dimen.t_170dp);

        container.addView(adView, adLayoutParams);
        rootView.addView(barrierView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void onAdClick(View view) {
        // stop the pulse animation
        pulsing = false;

        // Collapsing by click runs the callback and animates back. Collapsing by
        // touching outside animates but skips the callback.
        if (expanded) {
            expanded = false;

            if (collapseAction != null) {
                collapseAction.run();
            }

            // Starts from the expanded position -1.0 rather than the current translation and
            // returns to -0.236 over 500 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(-1.0f, -0.236f);
            animator.setDuration(500L);
            animator.addUpdateListener(updateListener);
            animator.setTarget(adView);
            animator.start();
        } else {
            expanded = true;

            if (expandAction != null) {
                expandAction.run();
            }

            // Cancels the pulse and strips its listeners; otherwise the pulse's shared update
            // listener would pull the card back to the -0.236 to -0.336 range while it is
            // expanded.
            stopPulse();

            ValueAnimator animator = ValueAnimator.ofFloat(-0.236f, -1.0f);
            animator.setDuration(500L);
            animator.addUpdateListener(updateListener);
            animator.setTarget(adView);
            animator.start();
        }
    }

    /**
     * Returns false in every branch. A touch with barrierHit true does nothing; any other touch
     * collapses an expanded card without running collapseAction.
     */
    private boolean onBarrierTouch(View view, MotionEvent event, boolean barrierHit) {
        if (barrierHit) {
            return false;
        }

        if (expanded) {
            expanded = false;

            ValueAnimator animator = ValueAnimator.ofFloat(-1.0f, -0.236f);
            animator.setDuration(500L);
            animator.addUpdateListener(updateListener);
            animator.setTarget(adView);
            animator.start();
        }

        return false;
    }

    public void show() {
        // Returns early when the card is already visible, so repeated calls neither restart the
        // slide-in nor attach more pulse listeners.
        if (adView.getVisibility() == View.VISIBLE) {
            return;
        }

        adView.setVisibility(View.VISIBLE);
        shown = true;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, -0.236f);
        animator.setDuration(1000L);
        animator.addUpdateListener(updateListener);
        animator.setTarget(adView);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // to play pulse when we first show the ad (and didn't expand yet)
                if (pulsing) {
                    startPulse();
                }
            }
        });
    }

    public void hide() {
        // Only resets visibility and translation; expanded, shown and any pending pulse are left
        // as they are.
        adView.setVisibility(View.GONE);
        adView.setTranslationX(0f);
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * The end listener counts finished runs and restarts after 1600 ms until three have ended: run
     * 1 ends (count 1), restart; run 2 ends (count 2), restart; run 3 ends (count 3), stop.
     */
    private void startPulse() {
        pulseAnimator.addUpdateListener(updateListener);
        pulseAnimator.setTarget(adView);
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int repeatCount;

            @Override
            public void onAnimationEnd(Animator animation) {
                if (++repeatCount < 3) {
                    pulseAnimator.setStartDelay(1600);
                    pulseAnimator.start();
                }
            }
        });
        // delayMillis is read as seconds, so setDelay(2) posts runPulse after 2000 ms; left unset
        // it is 0.
        Globals.postDelayed(this::runPulse, TimeUnit.SECONDS.toMillis(delayMillis));
    }

    private void runPulse() {
        // double check the status:
        if (pulsing) {
            pulsing = false;
            pulseAnimator.start();
        }
    }

    /**
     * Removing all listeners also drops the shared update listener and the repeat counter, so a
     * new pulse would need startPulse to add them again.
     */
    private void stopPulse() {
        pulseAnimator.cancel();
        pulseAnimator.removeAllUpdateListeners();
        pulseAnimator.removeAllListeners();
    }

    /**
     * Collects the settings for a OneOnOneAd.
     */
    public static class OneOnOneAdBuilder {
        private final Activity activity;
        private final int layoutRes;
        private final int bottomMarginRes;
        private String text;
        private Drawable avatarDrawable;
        private Runnable collapseAction;
        private Runnable expandAction;
        /**
         * Boxed here and unboxed in the OneOnOneAd constructor, where a null value throws.
         */
        private final Integer containerId;
        private long delayMillis;

        /**
         * Layout, text and avatar come from fixed resources; only the callbacks and the delay can
         * be set afterwards.
         */
        public OneOnOneAdBuilder(Activity activity, int bottomMarginRes, Integer containerId) {
            this.activity = activity;
            this.layoutRes = R.layout.one_on_one_ad_unit;
            this.bottomMarginRes = bottomMarginRes;
            this.text = ResourceUtils.getString(R.string.one_on_one_ad_text);
            this.avatarDrawable = ResourceUtils.getDrawable(R.drawable.ico_1on1_newentry_avatar);
            this.containerId = containerId;
        }

        public OneOnOneAdBuilder setCollapseAction(Runnable collapseAction) {
            this.collapseAction = collapseAction;
            return this;
        }

        public OneOnOneAdBuilder setExpandAction(Runnable expandAction) {
            this.expandAction = expandAction;
            return this;
        }

        /**
         * startPulse treats this value as a number of seconds.
         */
        public OneOnOneAdBuilder setDelay(long delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public OneOnOneAd build() {
            return new OneOnOneAd(this);
        }
    }
}
