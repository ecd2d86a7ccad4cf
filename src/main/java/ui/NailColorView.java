/*
 * Paints one colour in the shape of a mask bitmap, stretched over the view's padded area. The
 * SRC_IN colour filter swaps each pixel's colour for the given colour but keeps its alpha, so only
 * the mask's shape shows.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a colour in the shape of a mask bitmap: the bitmap's opaque pixels are painted in the
 * colour, scaled to fill the view.
 */
public class NailColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private Bitmap mask;

    public NailColorView(Context context) {
        super(context);
    }

    public NailColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view keeps a reference to the bitmap; if it is later recycled, onDraw skips it.
     */
    public void setColor(Bitmap mask, int color) {
        this.mask = mask;
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mask == null || mask.isRecycled()) {
            return;
        }
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // A null source rect draws the whole bitmap, scaled into the padded bounds without keeping
        // its aspect ratio.
        canvas.drawBitmap(mask, null, bounds, paint);
    }
}
