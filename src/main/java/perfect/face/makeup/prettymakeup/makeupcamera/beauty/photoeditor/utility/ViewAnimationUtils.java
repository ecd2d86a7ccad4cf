/*
 * Factories for view animations of two kinds: legacy Animation objects (alpha fades, self-relative
 * slides, resource animations) and Animator sets built from ObjectAnimators on alpha, scale and
 * rotation. Every fade helper and alias ends in fadeIn(long) or fadeOut(long), with 200 ms
 * defaults. pulse and ViewWiggler both use addScaleAnimators to pair scaleX and scaleY with a main
 * animator. Most methods only return animations; playAnimation, showWithFade and hideWithFade
 * start them at once, and wiggle also moves the view's pivot.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

public final class ViewAnimationUtils {

    /**
     * Scale keyframes for pulse on both axes: the view starts enlarged at 1.3, grows to 1.5, then
     * settles at its normal 1.0.
     */
    private static final float[] PULSE_SCALES = new float[]{1.3f, 1.5f, 1.0f};
    private static final float[] FADE_ALPHAS = new float[]{0.0f, 1.0f};

    public static Animation slideAnimation(SlideDirection direction) {
        return SlideDirection.create(direction);
    }

    public static Animation fadeIn() {
        return fadeIn(200L);
    }

    public static Animation fadeIn(long duration) {
        // Goes from fully transparent (0) to fully shown (1) over duration milliseconds, applied
        // on top of the view's own alpha.
        Animation animation = new AlphaAnimation(0, 1.0f);
        animation.setDuration(duration);
        return animation;
    }

    public static Animation fadeOut() {
        return fadeOut(200L);
    }

    /**
     * Animation of a view coming in, e.g. the next page of a flipper: {@link #fadeIn()}.
     */
    public static Animation createInAnimation() {
        return fadeIn();
    }

    /**
     * Animation of a view going out: {@link #fadeOut()}.
     */
    public static Animation createOutAnimation() {
        return fadeOut();
    }

    public static Animation fadeOut(long duration) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(duration);
        return animation;
    }

    public static Animation fadeInWithDuration(long duration) {
        return fadeIn(duration);
    }

    public static Animation fadeOutWithDuration(long duration) {
        return fadeOut(duration);
    }

    /**
     * Animation of a view being shown: {@link #fadeIn()}.
     */
    public static Animation createShowAnimation() {
        return fadeIn();
    }

    /**
     * Animation of a view being hidden: {@link #fadeOut()}.
     */
    public static Animation createHideAnimation() {
        return fadeOut();
    }

    public static Animator pulse(View view, long duration) {
        // setDuration on the set overrides each child's duration, so the fade and both scale
        // animators run together; the three scale values are evenly spaced keyframes, peaking at
        // 1.5 halfway through.
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", FADE_ALPHAS);
        AnimatorSet animatorSet = new AnimatorSet()
                .setDuration(duration);
        AnimatorSet.Builder builder = animatorSet.play(fade);
        addScaleAnimators(builder, view, PULSE_SCALES);
        return animatorSet;
    }

    /**
     * builder must come from AnimatorSet.play; both scale animators get the same values and start
     * with the builder's anchor animator.
     */
    public static void addScaleAnimators(AnimatorSet.Builder builder, View view,
                                         float... scales) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scales);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scales);
        builder.with(scaleX).with(scaleY);
    }

    /**
     * Centres the pivot so rotation and scale happen around the middle, e.g. a 200 by 80 view
     * pivots at (100, 40); the listener stays registered, so each later layout re-centres it.
     */
    public static Animator wiggle(final View view) {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float centerX = view.getWidth() * 0.5f;
                float centerY = view.getHeight() * 0.5f;
                view.setPivotX(centerX);
                view.setPivotY(centerY);
            }
        };

        // Set pivot immediately (initially layout may not finish)
        layoutListener.onGlobalLayout();
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        ViewWiggler viewWiggler = new ViewWiggler(view);
        return viewWiggler.wiggleSequence();
    }

    public static void playAnimation(View view, int resourceId) {
        if (view != null) {
            view.clearAnimation();
            view.startAnimation(AnimationUtils.loadAnimation(Globals.getInstance(), resourceId));
        }
    }

    public static void showWithFade(View v, long duration) {
        v.setVisibility(View.VISIBLE);
        v.clearAnimation();
        v.startAnimation(fadeIn(duration));
    }

    public static void hideWithFade(View v, long duration) {
        // ViewGroup still draws a non-visible child while it has an animation, so the fade-out
        // stays visible until it ends; clearAnimation first cancels any running one.
        v.setVisibility(View.INVISIBLE);
        v.clearAnimation();
        v.startAnimation(fadeOut(duration));
    }

    public enum SlideDirection {
        UP_IN {
            @Override
            protected Animation createAnimation() {
                // Arguments are fromX, toX, fromY, toY, each relative to the view's own size:
                // UP_IN starts one full height below its place and rises to 0.
                return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation
                        .RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1, Animation
                        .RELATIVE_TO_SELF, 0.0f);
            }
        },
        DOWN_IN {
            @Override
            protected Animation createAnimation() {
                // Starts one height above (-1) and drops into place.
                return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation
                        .RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1, Animation
                        .RELATIVE_TO_SELF, 0.0f);
            }
        },
        UP_OUT {
            @Override
            protected Animation createAnimation() {
                // Leaves by moving up one full height, from 0 to -1.
                return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation
                        .RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation
                        .RELATIVE_TO_SELF, -1);
            }
        },
        DOWN_OUT {
            @Override
            protected Animation createAnimation() {
                return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation
                        .RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation
                        .RELATIVE_TO_SELF, 1);
            }
        };

        protected abstract Animation createAnimation();

        /**
         * Every slide gets a fixed 300 ms; a null direction throws NullPointerException.
         */
        public static Animation create(SlideDirection direction) {
            Animation animation = direction.createAnimation();
            animation.setDuration(300L);
            return animation;
        }
    }

    private static class ViewWiggler {
        private final View target;

        private ViewWiggler(View target) {
            this.target = target;
        }

        private Animator fadeTo(long duration) {
            AnimatorSet animatorSet = new AnimatorSet();
            // A single value makes ObjectAnimator start from the property's current value, so
            // alpha and scale return to 1 from wherever earlier steps left them.
            ObjectAnimator fade = ObjectAnimator.ofFloat(target, "alpha", new float[]{1.0f});
            AnimatorSet.Builder builder = animatorSet.play(fade);
            addScaleAnimators(builder, target, 1.0f);
            return animatorSet.setDuration(duration);
        }

        private Animator rotate(long duration, float angle, float scale) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator fade = ObjectAnimator.ofFloat(target, "rotation", new float[]
                    {angle});
            AnimatorSet.Builder builder = animatorSet.play(fade);
            addScaleAnimators(builder, target, scale);
            return animatorSet.setDuration(duration);
        }

        private Animator wiggleSequence() {
            AnimatorSet animatorSet = new AnimatorSet();
            // Swings between -9 and 9 degrees at 1.1 scale for 150 + 6 x 100 + 150 = 900 ms,
            // ending at 0 degrees and scale 1, then a 3400 ms step holds alpha and scale at 1,
            // 4300 ms in all.
            animatorSet.playSequentially(rotate(150L, -9f, 1.1f),
                    rotate(100L, 0f, 1.1f),
                    rotate(100L, 9f, 1.1f),
                    rotate(100L, 0f, 1.1f),
                    rotate(100L, -9f, 1.1f),
                    rotate(100L, 0f, 1.1f),
                    rotate(100L, 9f, 1.1f),
                    rotate(150L, 0f, 1f),
                    fadeTo(3400L));
            // The set passes this interpolator to every child, so each step moves at constant
            // speed.
            animatorSet.setInterpolator(new LinearInterpolator());
            return animatorSet;
        }
    }

    /**
     * Empty AnimationListener, so callers override only the callbacks they need.
     */
    public static class SimpleAnimationListener implements Animation.AnimationListener {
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
}
