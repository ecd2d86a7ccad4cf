package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

import eu.davidea.flexibleadapter.common.FlexibleItemAnimator;

/**
 * Animates the makeup menu as groups expand and collapse, and runs an action once the running
 * animations are over.
 */
public class MenuItemAnimator extends FlexibleItemAnimator {

    /**
     * The one action waiting for the animations to end; null when none is.
     */
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener pending;

    public MenuItemAnimator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /**
     * Runs the action when no animation runs any more, at once when none does. A later call
     * replaces an action still waiting.
     */
    public void runAfterAnimations(final Runnable action) {
        // Stored before asking isRunning, because isRunning calls back at once when nothing runs
        // and the action must already be there.
        b(action::run);
        // Calls back at once when no animation runs, otherwise when the running ones end.
        isRunning(this::onAnimationsFinished);
    }

    /**
     * Sets what runs when the running animations are over; null drops the one waiting.
     */
    public void b(RecyclerView.ItemAnimator.ItemAnimatorFinishedListener listener) {
        pending = listener;
    }

    private void onAnimationsFinished() {
        RecyclerView.ItemAnimator.ItemAnimatorFinishedListener listener = pending;
        // Cleared before the call, so the action runs once even when several earlier calls left
        // callbacks waiting; those find null.
        pending = null;
        if (listener != null) {
            listener.onAnimationsFinished();
        }
    }
}
