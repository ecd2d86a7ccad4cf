// Stand-in for FlexibleAdapter's AnimatorHelper (eu.davidea:flexible-adapter, not served for the support libraries here): only what the project uses.
package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public final class AnimatorHelper {

    private AnimatorHelper() {
    }

    /**
     * Adds an animator that slides the view in from the left, from the given share of the list's
     * width.
     */
    public static void slideInFromLeftAnimator(List<Animator> animators, View view, RecyclerView recyclerView,
                                               float percent) {
        float width = recyclerView != null ? recyclerView.getLayoutManager().getWidth() : view.getWidth();
        animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -width * percent, 0f));
    }
}
