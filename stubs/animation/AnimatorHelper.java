// Stand-in for the app maker's animation helper library (not served here): only the two animators its one caller uses.
package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Animators that open and close a list laid out under other views: the list slides and fades
 * while the views that follow its edge move with it.
 */
public final class AnimatorHelper {

    private static final long DURATION_MILLIS = 300;

    private AnimatorHelper() {
    }

    /**
     * Slides the list down out of sight and then hides it (GONE); the followers move down with its
     * top edge and are put back once the layout closes the gap.
     */
    public static Animator createCollapseAnimator(final View list, final View... followers) {
        final float distance = list.getHeight();
        AnimatorSet set = new AnimatorSet();
        AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(list, View.ALPHA, 1f, 0f));
        builder.with(ObjectAnimator.ofFloat(list, View.TRANSLATION_Y, 0f, distance));
        for (View follower : followers) {
            if (follower != null) {
                builder.with(ObjectAnimator.ofFloat(follower, View.TRANSLATION_Y, 0f, distance));
            }
        }
        set.setDuration(DURATION_MILLIS);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                list.setVisibility(View.GONE);
                list.setTranslationY(0f);
                list.setAlpha(1f);
                for (View follower : followers) {
                    if (follower != null) {
                        follower.setTranslationY(0f);
                    }
                }
            }
        });
        return set;
    }

    /**
     * Shows the list (VISIBLE) and slides it up into place; the followers start where they stood
     * before it opened and move up with its top edge.
     */
    public static Animator createExpandAnimator(final View list, final View... followers) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(DURATION_MILLIS);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                list.setVisibility(View.VISIBLE);
            }
        });
        // The list's height is known only once it has been laid out visible, so the moves are
        // built from its last measured height.
        final float distance = list.getMeasuredHeight();
        AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(list, View.ALPHA, 0f, 1f));
        builder.with(ObjectAnimator.ofFloat(list, View.TRANSLATION_Y, distance, 0f));
        for (View follower : followers) {
            if (follower != null) {
                builder.with(ObjectAnimator.ofFloat(follower, View.TRANSLATION_Y, distance, 0f));
            }
        }
        return set;
    }
}
