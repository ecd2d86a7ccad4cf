/*
 * Plays one of three favorite feedback animations (add, remove, delete), each tied to its own
 * container, Lottie view and label found under the root view. Each play builds a new sequential
 * alpha animation on the label. When it starts, the container is shown and the Lottie animation
 * begins. When it ends, the container is hidden again and a callback fires. Only the add animation
 * reports its end to the caller; remove and delete pass a shared callback that does nothing.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

class FavoriteAnimationController(private val rootView: View) {
    /**
     * All nine ids must resolve in rootView when the controller is built, because each view is
     * looked up once here and then kept.
     */
    private val addFavoriteButton = FavoriteButton(this.rootView.findViewById(R.id.addFavoriteContainer), this.rootView.findViewById(R.id.addFavoriteAnimationView), this.rootView.findViewById(R.id.addFavoriteTextView))
    private val removeFavoriteButton = FavoriteButton(this.rootView.findViewById(R.id.removeFavoriteContainer), this.rootView.findViewById(R.id.removeFavoriteAnimationView), this.rootView.findViewById(R.id.removeFavoriteTextView))
    private val deleteFavoriteButton = FavoriteButton(this.rootView.findViewById(R.id.deleteFavoriteContainer), this.rootView.findViewById(R.id.deleteFavoriteAnimationView), this.rootView.findViewById(R.id.deleteFavoriteTextView))

    interface AddAnimationListener {
        fun onAddAnimationEnd()
    }

    fun playAddAnimation(callback: AddAnimationListener) {
        this.addFavoriteButton.playAnimation(object : FavoriteButton.ButtonAnimationCallback {
            override fun onAnimationEnd() {
                callback.onAddAnimationEnd()
            }
        })
    }

    fun playRemoveAnimation() {
        this.removeFavoriteButton.playAnimation(FavoriteButton.noOpCallback)
    }

    fun playDeleteAnimation() {
        this.deleteFavoriteButton.playAnimation(FavoriteButton.noOpCallback)
    }

    private class FavoriteButton internal constructor(val container: View, val animationView: LottieAnimationView, private val textView: TextView) {
        interface ButtonAnimationCallback {
            fun onAnimationEnd()
        }

        fun playAnimation(callback: ButtonAnimationCallback) {
            val set = AnimatorSet()
            // The label fades from 0.3 to full alpha in 231 ms, holds at 1.0 for 759 ms, then
            // fades out in 330 ms, so one play lasts 1320 ms before the end listener runs.
            set.playSequentially(AlphaAnimatorFactory.buildAlphaAnimator(231, this.textView, 0.3f, 1.0f), AlphaAnimatorFactory.buildAlphaAnimator(759, this.textView, 1.0f, 1.0f), AlphaAnimatorFactory.buildAlphaAnimator(330, this.textView, 1.0f, 0.0f))
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    this@FavoriteButton.container.setVisibility(View.VISIBLE)
                    this@FavoriteButton.animationView.playAnimation()
                }

                override fun onAnimationEnd(animator: Animator) {
                    // The container is hidden before the callback runs, so the caller's end
                    // handler sees the button already gone.
                    this@FavoriteButton.container.setVisibility(View.GONE)
                    callback.onAnimationEnd()
                }
            })
            set.start()
        }

        companion object AlphaAnimatorFactory {
            val noOpCallback: ButtonAnimationCallback = object : ButtonAnimationCallback {
                override fun onAnimationEnd() {

                }
            }

            private fun buildAlphaAnimator(durationMs: Long, view: View, startAlpha: Float, endAlpha: Float): Animator {
                return ObjectAnimator.ofFloat(view, View.ALPHA, *floatArrayOf(startAlpha, endAlpha)).setDuration(durationMs)
            }
        }
    }

    companion object FavoriteAnimationFactory {
        /**
         * Exposed as a static field so Java callers can pass it to playAddAnimation when they need
         * no end notification.
         */
        @JvmField
        val noOpListener: AddAnimationListener = object : AddAnimationListener {
            override fun onAddAnimationEnd() {

            }
        }
    }
}
