package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows two to four colours side by side: two split the view into left and right halves; three put
 * the left and right halves over the given share of the height and the third colour below; four
 * fill the quarters (top left, top right, bottom left, bottom right).
 */
public class MultiColorView extends View {

    private final Paint paint = new Paint();
    /**
     * Empty until a setter runs, and nothing is drawn while fewer than two colours are set.
     */
    private int[] colors = new int[0];
    private float topRatio = 1f;

    public MultiColorView(Context context) {
        super(context);
    }

    public MultiColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int left, int right) {
        colors = new int[]{left, right};
        // Two colours take the full height.
        topRatio = 1f;
        invalidate();
    }

    /**
     * @param topRatio share of the height taken by the left and right colours.
     */
    public void setColors(int left, int right, int bottom, float topRatio) {
        colors = new int[]{left, right, bottom};
        // The ratio is not clamped. At 1 or more the bottom colour has no room left.
        this.topRatio = topRatio;
        invalidate();
    }

    public void setColors(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        colors = new int[]{topLeft, topRight, bottomLeft, bottomRight};
        // Four colours always split the height in half.
        topRatio = 0.5f;
        invalidate();
    }

    /** Same as {@link #setColors(int, int)}. */
    public void setTwoColors(int left, int right) {
        setColors(left, right);
    }

    /** Same as {@link #setColors(int, int, int, float)}. */
    public void setThreeColors(int left, int right, int bottom, float topRatio) {
        setColors(left, right, bottom, topRatio);
    }

    /** Same as {@link #setColors(int, int, int, int)}. */
    public void setFourColors(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        setColors(topLeft, topRight, bottomLeft, bottomRight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colors.length < 2) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        // For example, a height of 200 with ratio 0.25 puts the split at 50.
        float split = h * topRatio;
        fill(canvas, colors[0], 0, 0, w / 2, split);
        // Float halves meet with no gap or overlap on odd widths.
        fill(canvas, colors[1], w / 2, 0, w, split);
        if (colors.length == 3) {
            fill(canvas, colors[2], 0, split, w, h);
        } else if (colors.length == 4) {
            fill(canvas, colors[2], 0, split, w / 2, h);
            fill(canvas, colors[3], w / 2, split, w, h);
        }
    }

    private void fill(Canvas canvas, int color, float l, float t, float r, float b) {
        paint.setColor(color);
        canvas.drawRect(l, t, r, b, paint);
    }
}
