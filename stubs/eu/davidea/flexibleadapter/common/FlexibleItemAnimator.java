// Stand-in for FlexibleAdapter's FlexibleItemAnimator (eu.davidea:flexible-adapter, not served for the support libraries here): only what the project uses.
package eu.davidea.flexibleadapter.common;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * An item animator whose add and remove animations subclasses define: the pre-animate hook sets
 * the start state, the animate hook starts a view property animation (with the item's index in the
 * batch, for staggering) that ends through {@link DefaultAddVpaListener} or
 * {@link DefaultRemoveVpaListener}. By default items fade. Moves and changes are not animated.
 */
public class FlexibleItemAnimator extends SimpleItemAnimator {

    protected Interpolator mInterpolator = new LinearInterpolator();

    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    /**
     * Sets the start state of a removal.
     *
     * @return whether the removal is animated
     */
    protected boolean preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {
        return true;
    }

    protected void animateRemoveImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView).alpha(0f).setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator).setListener(new DefaultRemoveVpaListener(holder)).start();
    }

    /**
     * Sets the start state of an addition.
     *
     * @return whether the addition is animated
     */
    protected boolean preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setAlpha(0f);
        return true;
    }

    protected void animateAddImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView).alpha(1f).setDuration(getAddDuration())
                .setInterpolator(mInterpolator).setListener(new DefaultAddVpaListener(holder)).start();
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (!preAnimateRemoveImpl(holder)) {
            dispatchRemoveFinished(holder);
            return false;
        }
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (!preAnimateAddImpl(holder)) {
            dispatchAddFinished(holder);
            return false;
        }
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // Moves are reported started and finished at once with no animation in this stub, unlike
        // FlexibleAdapter's animator, which slides the item's view to its new place.
        dispatchMoveStarting(holder);
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        // Changes are reported finished at once in this stub, with no cross-fade between the old
        // and new holder, unlike FlexibleAdapter's animator, which animates them.
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        List<RecyclerView.ViewHolder> removals = new ArrayList<>(pendingRemovals);
        List<RecyclerView.ViewHolder> additions = new ArrayList<>(pendingAdditions);
        pendingRemovals.clear();
        pendingAdditions.clear();
        for (int i = 0; i < removals.size(); i++) {
            running.add(removals.get(i));
            animateRemoveImpl(removals.get(i), i);
        }
        // Additions start in the same pass as removals in this stub, unlike FlexibleAdapter's
        // animator, which delays additions until the removals, moves and changes have run.
        for (int i = 0; i < additions.size(); i++) {
            running.add(additions.get(i));
            animateAddImpl(additions.get(i), i);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        if (pendingRemovals.remove(holder)) {
            reset(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            reset(holder.itemView);
            dispatchAddFinished(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdditions)) {
            endAnimation(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !running.isEmpty();
    }

    private void finished(RecyclerView.ViewHolder holder, boolean removal) {
        reset(holder.itemView);
        if (removal) {
            dispatchRemoveFinished(holder);
        } else {
            dispatchAddFinished(holder);
        }
        running.remove(holder);
        dispatchFinishedWhenDone();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    private static void reset(View view) {
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    /** The animator of the list that holds the item's view, when it is one of these. */
    private static FlexibleItemAnimator animatorOf(RecyclerView.ViewHolder holder) {
        ViewParent parent = holder.itemView.getParent();
        if (parent instanceof RecyclerView
                && ((RecyclerView) parent).getItemAnimator() instanceof FlexibleItemAnimator) {
            return (FlexibleItemAnimator) ((RecyclerView) parent).getItemAnimator();
        }
        return null;
    }

    /**
     * Ends an add animation: tells the list the item was added.
     */
    public static class DefaultAddVpaListener implements ViewPropertyAnimatorListener {

        private final RecyclerView.ViewHolder holder;
        private final FlexibleItemAnimator animator;

        public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
            this.animator = animatorOf(holder);
        }

        @Override
        public void onAnimationStart(View view) {
            if (animator != null) {
                animator.dispatchAddStarting(holder);
            }
        }

        @Override
        public void onAnimationEnd(View view) {
            if (animator != null) {
                animator.finished(holder, false);
            } else {
                reset(view);
            }
        }

        @Override
        public void onAnimationCancel(View view) {
            reset(view);
        }
    }

    /**
     * Ends a remove animation: tells the list the item was removed.
     */
    public static class DefaultRemoveVpaListener implements ViewPropertyAnimatorListener {

        private final RecyclerView.ViewHolder holder;
        private final FlexibleItemAnimator animator;

        public DefaultRemoveVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
            this.animator = animatorOf(holder);
        }

        @Override
        public void onAnimationStart(View view) {
            if (animator != null) {
                animator.dispatchRemoveStarting(holder);
            }
        }

        @Override
        public void onAnimationEnd(View view) {
            if (animator != null) {
                animator.finished(holder, true);
            } else {
                reset(view);
            }
        }

        @Override
        public void onAnimationCancel(View view) {
            reset(view);
        }
    }
}
