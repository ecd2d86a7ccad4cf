/*
 * Draws a pad bitmap that pops up where the user touches down, with a scale animation, a short
 * vibration and listener callbacks. On ACTION_DOWN, startBubble centers baseRect and drawRect on
 * the touch point and starts two animators in sequence; both animators rescale drawRect about
 * baseRect's center. The same call posts two runnables on one Handler: one stops drawing after
 * 1500 ms, and the other stops vibration and animation and reports idle after 3500 ms. Each new
 * touch removes and re-posts both runnables, so repeated taps restart the timers.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.foundation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.pf.common.utility.BitmapUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class FoundationBubbleView extends View {

    private final RectF baseRect = new RectF();
    private final RectF drawRect = new RectF();
    /**
     * The null interpolator set later makes this run linearly through 1.5, 1, 1.2 and 0.8 over 300
     * ms. The bounce then carries 0.8 back to 1 in 200 ms, so the bubble ends at the bitmap's own
     * size.
     */
    private final ValueAnimator expandAnimator = ValueAnimator.ofFloat(1.5f, 1f, 1.2f, 0.8f).setDuration(300);
    private final ValueAnimator bounceAnimator = ValueAnimator.ofFloat(0.8f, 1f).setDuration(200);
    private final AnimatorSet animatorSet = new AnimatorSet();

    /**
     * The pattern waits 0 ms, vibrates 100 ms, pauses 200 ms and vibrates 100 ms; the repeat index
     * of -1 in startBubble plays it once.
     */
    private static final long[] VIBRATE_PATTERN = {
            0, 100, 200, 100,
    };
    private Bitmap bubbleBitmap;
    private Vibrator vibrator;
    BubbleListener listener;

    final Handler handler = new Handler();
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            vibrator.cancel();
            animatorSet.cancel();
            if (listener != null) {
                listener.onBubbleIdle();
            }
            invalidate();
        }
    };
    private boolean showing;
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            showing = false;
            invalidate();
        }
    };

    // Scales the bubble around the center of the touched position.
    private final ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            final float f = (Float) animation.getAnimatedValue();
            // The offsets keep the scaled rect centered. For example, with a 100 px wide bitmap
            // and f = 1.5, scale is -0.5 and dx is -25, so left moves 25 px outward and the width
            // becomes 150.
            final float scale = 1f - f;
            final float dx = bubbleBitmap.getWidth() * scale / 2;
            final float dy = bubbleBitmap.getHeight() * scale / 2;
            drawRect.left = baseRect.left + dx;
            drawRect.top = baseRect.top + dy;
            drawRect.right = drawRect.left + bubbleBitmap.getWidth() * f;
            drawRect.bottom = drawRect.top + bubbleBitmap.getHeight() * f;
            invalidate();
        }
    };

    public FoundationBubbleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoundationBubbleView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (isInEditMode()) {
            return;
        }

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        bubbleBitmap = BitmapUtils.decodeResource(getResources(), R.drawable.pad);

        expandAnimator.addUpdateListener(animationUpdateListener);
        expandAnimator.setInterpolator(null);
        bounceAnimator.addUpdateListener(animationUpdateListener);
        bounceAnimator.setInterpolator(new BounceInterpolator());

        // Grouping both animators in one set lets a single cancel or start control the whole
        // sequence.
        animatorSet.playSequentially(expandAnimator, bounceAnimator);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startBubble(event);
                // Returning true claims the gesture; every other action falls through to the
                // default handling.
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startBubble(final MotionEvent event) {
        drawRect.left = event.getX() - bubbleBitmap.getWidth() / 2f;
        drawRect.top = event.getY() - bubbleBitmap.getHeight() / 2f;
        drawRect.right = drawRect.left + bubbleBitmap.getWidth();
        drawRect.bottom = drawRect.top + bubbleBitmap.getHeight();
        baseRect.set(drawRect);

        showing = true;
        // Cancelling first restarts the sequence from the expand phase when a tap lands
        // mid-animation.
        animatorSet.cancel();
        animatorSet.start();
        vibrator.vibrate(VIBRATE_PATTERN, -1);
        if (listener != null) {
            listener.onShow();
        }
        handler.removeCallbacks(resetRunnable);
        handler.postDelayed(resetRunnable, 1500);

        handler.removeCallbacks(hideRunnable);
        // The idle report comes 2000 ms after the bitmap stops being drawn.
        handler.postDelayed(hideRunnable, 1500 + 2000);
    }

    /**
     * Runs the idle steps at once: vibration and animation stop, the listener gets onBubbleIdle,
     * and the view redraws.
     */
    void dismiss() {
        hideRunnable.run();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (!showing) {
            return;
        }

        canvas.drawBitmap(bubbleBitmap, null, drawRect, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any vibration and animation still running before the view leaves its window.
        dismiss();
        super.onDetachedFromWindow();
    }

}
