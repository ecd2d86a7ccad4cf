/*
 * Draws the text twice per frame, first stroked in the outline colour and then filled in the text
 * colour on top, so the outline shows around the glyphs.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that draws an outline of the given width and colour around its text.
 */
public class OutlineTextView extends TextView {

    private int outlineWidth;
    private int outlineColor;
    /**
     * True only inside onDraw, while the text colour is swapped for the outline pass.
     */
    private boolean drawingOutline;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOutlineWidth(int width) {
        outlineWidth = width;
        invalidate();
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Colour changes made while drawing the outline must not ask for another frame.
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A width of zero or less draws only the plain text.
        if (outlineWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        drawingOutline = true;
        // The current colour is saved so the fill pass can restore it.
        int textColors = getCurrentTextColor();
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke straddles the glyph edge, so about half its width shows outside once the fill
        // covers the inner half.
        paint.setStrokeWidth(outlineWidth);
        setTextColor(outlineColor);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);
        drawingOutline = false;
    }
}
