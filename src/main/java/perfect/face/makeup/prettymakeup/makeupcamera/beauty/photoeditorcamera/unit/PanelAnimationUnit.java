package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit;

import android.app.Activity;
import android.view.View;

import com.pf.common.utility.PromisedTaskUtils;

/**
 * Slides a camera panel in from below the screen edge and back out again. The height passed to
 * each call is how far the panel travels, normally the panel's own height.
 */
public final class PanelAnimationUnit {
    private static final long DURATION_MS = 300;

    private final Activity activity;
    private final View panelView;

    public PanelAnimationUnit(final Activity activity, final View panelView) {
        this.activity = activity;
        this.panelView = panelView;
    }

    /**
     * Moves the panel out of sight, ready for {@link #animateEnter}.
     */
    public void prepare(final float height) {
        // Cancelling first stops a slide that is still running from moving the panel away from
        // this position once it ends.
        panelView.animate().cancel();
        panelView.setTranslationY(height);
    }

    /**
     * Slides the panel up into place, then runs onEntered. When the screen was opened without
     * its bottom container there is nothing to slide over, so the panel is put in place at once.
     */
    public void animateEnter(final float height, final Runnable onEntered, final boolean withoutBottomContainer) {
        // Cancelling drops the end action of a slide still running, so an earlier exit can't run
        // its callback after this enter.
        panelView.animate().cancel();
        if (withoutBottomContainer) {
            panelView.setTranslationY(0);
            runIfAlive(onEntered);
            return;
        }
        // Jumping to the start point first makes the slide run the full height, wherever the panel
        // was before.
        panelView.setTranslationY(height);
        panelView.animate().translationY(0).setDuration(DURATION_MS).withEndAction(() -> runIfAlive(onEntered)).start();
    }

    /**
     * Slides the panel down out of sight, then runs onExited. Without a bottom container the
     * panel leaves at once.
     */
    public void animateExit(final float height, final Runnable onExited, final boolean withoutBottomContainer) {
        panelView.animate().cancel();
        if (withoutBottomContainer) {
            panelView.setTranslationY(height);
            runIfAlive(onExited);
            return;
        }
        // There is no jump here, so the slide starts from wherever the panel is and an exit during
        // an enter carries on smoothly.
        panelView.animate().translationY(height).setDuration(DURATION_MS).withEndAction(() -> runIfAlive(onExited)).start();
    }

    /**
     * Slides the panel out without a follow-up action.
     */
    public void exit(final float height) {
        panelView.animate().cancel();
        panelView.animate().translationY(height).setDuration(DURATION_MS).start();
    }

    private void runIfAlive(final Runnable action) {
        // Both callbacks may be null. If the activity finished during the 300 ms slide, its
        // callback is skipped.
        if (action != null && PromisedTaskUtils.isActivityAlive(activity)) {
            action.run();
        }
    }
}
