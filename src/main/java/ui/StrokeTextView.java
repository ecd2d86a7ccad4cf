package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Outlined text whose fill and stroke colours are set apart, and whose text size can follow the
 * view's height.
 */
public class StrokeTextView extends OutlineTextView {

    private float textHeightRatio;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 2 dp outline in pixels: density 3 gives 6 px.
        setOutlineWidth(Math.round(2 * getResources().getDisplayMetrics().density));
    }

    public void setTextFillColor(int color) {
        setTextColor(color);
    }

    public void setTextStrokeColor(int color) {
        setOutlineColor(color);
    }

    /**
     * Sizes the text to the given share of the view's height; 0 keeps the size as set.
     */
    public void setTextHeightRatio(float ratio) {
        textHeightRatio = ratio;
        // The ratio is applied in onSizeChanged.
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is skipped while the height is 0, which would give zero-size text. For example,
        // height 90 px and ratio 0.5 give 45 px text.
        if (textHeightRatio > 0 && h > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textHeightRatio);
        }
    }
}
