package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Animations that slide the pattern list of a consultation panel in and out above its toggle
 * button. The returned animators are not started.
 */
public final class PatternPanelAnimator {
    /**
     * Shared by show and hide, so both directions take the same time.
     */
    private static final long DURATION_MS = 250L;

    private PatternPanelAnimator() {
    }

    /**
     * Shows the list: it becomes visible, then fades in while sliding up from its own height.
     */
    public static Animator createShowAnimator(@Nullable final View list, @Nullable final View button,
                                              @Nullable final Animator.AnimatorListener listener) {
        final AnimatorSet set = new AnimatorSet();
        set.setDuration(DURATION_MS);
        if (list != null) {
            // Read when the animator is built, not when it starts. A list not laid out yet has
            // height 0, so it then only fades and does not slide.
            final float distance = list.getHeight();
            set.playTogether(
                    ObjectAnimator.ofFloat(list, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(list, View.TRANSLATION_Y, distance, 0f));
            // Visibility is set at the start, and the first frame sets alpha 0, so the list is
            // visible for the whole fade-in.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    list.setVisibility(View.VISIBLE);
                }
            });
        }
        // The caller's listener is added after the internal one, so on start it already sees the
        // list visible.
        if (listener != null) {
            set.addListener(listener);
        }
        return set;
    }

    /**
     * Hides the list: it fades out while sliding down by its own height, then becomes gone and is
     * reset, so a later show starts from a clean state.
     */
    public static Animator createHideAnimator(@Nullable final View list, @Nullable final View button,
                                              @Nullable final Animator.AnimatorListener listener) {
        final AnimatorSet set = new AnimatorSet();
        set.setDuration(DURATION_MS);
        if (list != null) {
            final float distance = list.getHeight();
            set.playTogether(
                    ObjectAnimator.ofFloat(list, View.ALPHA, 1f, 0f),
                    ObjectAnimator.ofFloat(list, View.TRANSLATION_Y, 0f, distance));
            // Runs before the caller's listener, which therefore sees the list already gone,
            // opaque and back at offset 0.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list.setVisibility(View.GONE);
                    list.setAlpha(1f);
                    list.setTranslationY(0f);
                }
            });
        }
        if (listener != null) {
            set.addListener(listener);
        }
        return set;
    }
}
