package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Before and after of a skin analysis in one picture: the after image, with the before image
 * shown left of a divider. While comparing, the divider sweeps across the picture and back.
 */
public class SkinCareCompareView extends View {

    private static final long SWEEP_DURATION_MS = 1500L;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private Bitmap beforeImage;
    private Bitmap afterImage;
    /** Where the divider is, from 0 (left edge: all after) to 1 (right edge: all before). */
    private float divider;
    private ValueAnimator sweep;

    public SkinCareCompareView(Context context) {
        this(context, null);
    }

    public SkinCareCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dividerPaint.setColor(Color.WHITE);
        // A 2 dp line: 6 px at density 3.
        dividerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setBeforeImage(Bitmap beforeImage) {
        this.beforeImage = beforeImage;
        invalidate();
    }

    public void setAfterImage(Bitmap afterImage) {
        this.afterImage = afterImage;
        invalidate();
    }

    /** Back to no images and no comparing. */
    public void reset() {
        stopCompare();
        beforeImage = null;
        afterImage = null;
        invalidate();
    }

    /** Lets go of the images; they belong to the caller, who recycles them. */
    public void release() {
        reset();
    }

    /** Sweeps the divider across the picture and back until {@link #stopCompare()}. */
    public void startCompare() {
        stopCompare();
        // 0 to 1 over 1.5 s, then back again (REVERSE), so a full back-and-forth takes 3 s and
        // repeats forever.
        sweep = ValueAnimator.ofFloat(0f, 1f);
        sweep.setDuration(SWEEP_DURATION_MS);
        sweep.setInterpolator(new LinearInterpolator());
        sweep.setRepeatMode(ValueAnimator.REVERSE);
        sweep.setRepeatCount(ValueAnimator.INFINITE);
        sweep.addUpdateListener(a -> {
            divider = (float) a.getAnimatedValue();
            invalidate();
        });
        sweep.start();
    }

    /** Stops the sweep and shows the after image alone. */
    public void stopCompare() {
        if (sweep != null) {
            sweep.cancel();
            sweep = null;
        }
        // At 0 onDraw stops after the base image, so only the after image shows.
        divider = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach keeps the endless animator from invalidating a detached view.
        stopCompare();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The after image is the base. With only a before image, that image is shown alone without
        // a divider.
        Bitmap base = afterImage != null ? afterImage : beforeImage;
        if (base == null || base.isRecycled()) {
            return;
        }
        fitCenter(base);
        canvas.drawBitmap(base, src, dst, bitmapPaint);
        // The before half needs both images and a divider past the left edge.
        if (beforeImage == null || beforeImage.isRecycled() || afterImage == null || divider <= 0f) {
            return;
        }
        // With dst from 100 to 500 and divider 0.25, x is 200.
        float x = dst.left + dst.width() * divider;
        canvas.save();
        canvas.clipRect(dst.left, dst.top, x, dst.bottom);
        // src and dst are refitted for the before image, but the clip keeps the base image's
        // bounds.
        fitCenter(beforeImage);
        canvas.drawBitmap(beforeImage, src, dst, bitmapPaint);
        canvas.restore();
        canvas.drawLine(x, dst.top, x, dst.bottom, dividerPaint);
    }

    private void fitCenter(Bitmap bitmap) {
        src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Fits the whole bitmap, centred. In a 1080x1920 view a 540x540 bitmap gets scale min(2,
        // 3.56) = 2, so it is drawn 1080x1080 with top 420.
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f;
        dst.set(left, top, left + w, top + h);
    }
}
