/*
 * Draws one filled, anti-aliased oval inside the view's padding, in the colour last passed to
 * setColor, which repaints the view.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one colour as a circle (an oval when the view is not square) filling the view.
 */
public class RoundedColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedColorView(Context context) {
        this(context, null);
    }

    public RoundedColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts transparent, so nothing shows until setColor is called.
        paint.setColor(Color.TRANSPARENT);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval fills the padded area; with 10px padding on a 100x60 view it spans (10,10) to
        // (90,50).
        canvas.drawOval(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom(), paint);
    }
}
