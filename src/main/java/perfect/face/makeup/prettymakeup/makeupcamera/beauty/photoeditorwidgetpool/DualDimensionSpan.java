/*
 * Reserves a fixed leading margin on every line and paints a filled circle only on a paragraph's
 * first line, using the same radius for both the width and the drawing.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * A bullet before each paragraph, given by two dimensions: the bullet's radius and the gap between
 * the bullet and the text.
 */
public class DualDimensionSpan implements LeadingMarginSpan {
    private final float radius;
    private final float gap;

    public DualDimensionSpan(float radius, float gap) {
        this.radius = radius;
        this.gap = gap;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Margin is the bullet's diameter plus the gap; radius 4 and gap 6.5 give 14.5, truncated
        // to 14 by the cast.
        return (int) (2 * radius + gap);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        if (first) {
            // The paint's style is saved and restored so the text drawn with the same paint
            // afterwards is not left in fill mode.
            Paint.Style style = p.getStyle();
            p.setStyle(Paint.Style.FILL);
            // dir is the line's direction, so the center sits one radius inward from x on either
            // side, halfway between top and bottom.
            c.drawCircle(x + dir * radius, (top + bottom) / 2f, radius, p);
            p.setStyle(style);
        }
    }
}
