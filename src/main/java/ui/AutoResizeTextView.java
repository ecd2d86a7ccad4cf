/*
 * Fits the text to the view by trying sizes from maxTextSize downward in one-pixel steps, building
 * a StaticLayout at each, until the text fits the line limit and the height, stopping at 8sp.
 * maxTextSize is the size last set through setTextSize, and onLayout applies its fitted size
 * through the superclass, so fitting never raises the ceiling. Text changes request a new layout
 * so the fit is redone.
 */
package ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text, down to a minimum size, until the text fits its width and
 * height. It never grows the text past the size it was given.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;
    private static final float STEP_PX = 1f;

    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from XML or the theme becomes the ceiling.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Nothing is fitted before the view has room or when there is no size.
        if (width <= 0 || height <= 0 || maxTextSize <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float size = maxTextSize;
        android.text.TextPaint paint = new android.text.TextPaint(getPaint());
        while (size > minSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            // Zero or negative max lines counts as no line limit.
            boolean fitsLines = getMaxLines() <= 0 || layout.getLineCount() <= getMaxLines();
            if (fitsLines && layout.getHeight() <= height) {
                break;
            }
            size -= STEP_PX;
        }
        // If no size fits, the loop ends at or just below the floor and this clamps it: with a
        // 30px ceiling and 8sp = 16px it tries 30 down to 17, then settles on 16.
        size = Math.max(size, minSize);
        if (size != getTextSize()) {
            // Set through the superclass so maxTextSize stays as the ceiling; unchanged sizes are
            // not set again.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Any size set from outside becomes the new ceiling, read back in pixels.
        maxTextSize = getTextSize();
    }
}
