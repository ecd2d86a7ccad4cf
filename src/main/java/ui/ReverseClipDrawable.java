package ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * The opposite of a ClipDrawable: at level L (0 to 10000) it hides the first L/10000 of the
 * wrapped drawable, from the left (horizontal) or the top (vertical), and shows the rest. Level 0
 * shows it all and level 10000 nothing.
 */
public class ReverseClipDrawable extends DrawableWrapper {

    private static final int MAX_LEVEL = 10000;

    private final Orientation orientation;
    private final Rect clip = new Rect();

    public ReverseClipDrawable(Drawable drawable, Orientation orientation) {
        super(drawable);
        this.orientation = orientation;
    }

    @Override
    protected boolean onLevelChange(int level) {
        super.onLevelChange(level);
        // Repaints at the new level; returning true tells the framework the drawable's look
        // changed.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Share of the drawable that is hidden. For example, level 2500 on bounds 200 px wide
        // hides round(200 * 0.25) = 50 px, so the clip starts 50 px in from the left.
        float hidden = getLevel() / (float) MAX_LEVEL;
        if (orientation == Orientation.HORIZONTAL) {
            clip.set(b.left + Math.round(b.width() * hidden), b.top, b.right, b.bottom);
        } else {
            clip.set(b.left, b.top + Math.round(b.height() * hidden), b.right, b.bottom);
        }
        // At level 10000 the clip is empty, so nothing is drawn and the canvas is left as it was.
        if (clip.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.clipRect(clip);
        super.draw(canvas);
        canvas.restore();
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }
}
