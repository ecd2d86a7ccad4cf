package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots: {@link #setCount(int)} dots, of which the one at {@link #setIndex(int)} is
 * drawn with the selected drawable. The row is centred in the view.
 */
public class IndicatorView extends View {

    private static final float DEFAULT_SPACING_DP = 6f;

    private Drawable normalDot;
    private Drawable selectedDot;
    private float spacing;
    private int count;
    private int index;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default spacing in pixels. For example, 6dp at density 3 is 18px.
        spacing = DEFAULT_SPACING_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the dots, the page count and the spacing between dots (in dp), and selects the first.
     */
    public static void setup(IndicatorView view, int count, int normalDotRes, int selectedDotRes, float spacingDp) {
        // Spacing is set here because the other overload leaves it as it is.
        view.spacing = spacingDp * view.getResources().getDisplayMetrics().density;
        setup(view, count, normalDotRes, selectedDotRes);
    }

    /**
     * Sets the dots and the page count, and selects the first.
     */
    public static void setup(IndicatorView view, int count, int normalDotRes, int selectedDotRes) {
        view.normalDot = view.getResources().getDrawable(normalDotRes);
        view.selectedDot = view.getResources().getDrawable(selectedDotRes);
        // The index is reset before setCount so the first dot is the selected one.
        view.index = 0;
        view.setCount(count);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        // A negative count becomes zero. An index past the end moves to the last dot, or to 0 when
        // there are none.
        this.count = Math.max(count, 0);
        if (index >= this.count) {
            index = Math.max(this.count - 1, 0);
        }
        invalidate();
    }

    public void setIndex(int index) {
        // The index is not clamped. Outside 0..count-1, no dot is drawn as selected.
        this.index = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0 || normalDot == null || selectedDot == null) {
            return;
        }
        // Every slot takes the larger of the two sizes, so dots line up whichever one is selected.
        int dotWidth = Math.max(width(normalDot), width(selectedDot));
        int dotHeight = Math.max(height(normalDot), height(selectedDot));
        // For example, 3 dots 10px wide with 6px spacing give 3*10 + 2*6 = 42px.
        float rowWidth = count * dotWidth + (count - 1) * spacing;
        // A row wider than the view gets a negative left edge and is cut equally on both sides.
        float left = (getWidth() - rowWidth) / 2f;
        int top = (getHeight() - dotHeight) / 2;
        for (int i = 0; i < count; i++) {
            Drawable dot = i == index ? selectedDot : normalDot;
            int x = Math.round(left + i * (dotWidth + spacing));
            dot.setBounds(x, top, x + dotWidth, top + dotHeight);
            dot.draw(canvas);
        }
    }

    private int width(Drawable d) {
        // A drawable with no intrinsic size uses the view's height for both sides, giving a square
        // slot.
        return d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getHeight();
    }

    private int height(Drawable d) {
        return d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getHeight();
    }
}
