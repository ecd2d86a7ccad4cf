// Stands in for com.pf.common.utility.ViewAnimationUtils of the vendor common library: fade animations and listener
// adapters (default durations are the system's short animation time).
package com.pf.common.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pf.common.AppContext;

public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    /** An animation listener whose methods do nothing unless overridden. */
    public abstract static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** Listens for the end only. */
    public abstract static class AnimationEndListener extends AnimationListenerAdapter {
        @Override
        public abstract void onAnimationEnd(Animation animation);
    }

    private static long shortTime() {
        return AppContext.get().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    private static Animation fade(float from, float to, long duration) {
        Animation a = new AlphaAnimation(from, to);
        a.setDuration(duration);
        return a;
    }

    public static Animation fadeInWithDuration(long duration) {
        return fade(0f, 1f, duration);
    }

    public static Animation fadeOutWithDuration(long duration) {
        Animation a = fade(1f, 0f, duration);
        a.setFillAfter(true);
        return a;
    }

    public static Animation fadeIn() {
        return fadeInWithDuration(shortTime());
    }

    public static Animation fadeOut() {
        return fadeOutWithDuration(shortTime());
    }

    public static Animation createFadeInAnimation() {
        return fadeIn();
    }

    public static Animation createInAnimation() {
        return fadeIn();
    }

    public static Animation createOutAnimation() {
        return fadeOut();
    }

    public static Animation createShowAnimation() {
        return fadeIn();
    }

    public static Animation createHideAnimation() {
        return fadeOut();
    }

    /** Shows the view, fading it in. */
    public static void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fadeIn());
    }

    /** Plays the animation resource on the view. */
    public static void playAnimation(View view, int animRes) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animRes));
    }
}
