package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A looping row of labels with the selected one in the middle, drawn in the highlight colour. The
 * row wraps around, so past the last label comes the first again. A tap on a label selects it and
 * brings it to the middle.
 */
public class TextLoopView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private List<String> labels = new ArrayList<>();
    private float displayCount = 3f;
    private int visibleCount = 3;
    private int normalColor;
    private int highlightColor;
    private int index;
    private OnIndexChangeListener listener;

    public TextLoopView(Context context) {
        this(context, null);
    }

    public TextLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        // The detector turns raw touches into taps. The tap position decides which label is
        // picked.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector receive the rest of the gesture, so
                // it can report the tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Tap distance from the centre, in slots. For example, width 300 and displayCount
                // 3 give 100 px slots, so a tap at x = 260 gives round(1.1) = 1, the label to the
                // right of the middle.
                int offset = Math.round((e.getX() - getWidth() / 2f) / slotWidth());
                // Only labels that are drawn can be picked. visibleCount 3 allows offsets -1 to 1.
                if (Math.abs(offset) <= visibleCount / 2) {
                    select(index + offset, true);
                }
                return true;
            }
        });
    }

    public void setCategoryList(List<String> labels) {
        // The caller's list is copied, so later changes to it do not reach the view.
        this.labels = new ArrayList<>(labels);
        // A new list starts at the first label without calling the listener.
        index = 0;
        invalidate();
    }

    /**
     * How many label slots the width is divided into.
     */
    public void setDisplayCount(float displayCount) {
        this.displayCount = displayCount;
        invalidate();
    }

    /**
     * How many labels are drawn, the selected one in the middle.
     */
    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
        invalidate();
    }

    public void setNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }

    private void select(int newIndex, boolean fromUser) {
        if (labels.isEmpty()) {
            return;
        }
        // The modulo is taken twice, so negative indexes wrap too. For example, -1 with 5 labels
        // gives 4.
        int wrapped = ((newIndex % labels.size()) + labels.size()) % labels.size();
        boolean changed = wrapped != index;
        index = wrapped;
        invalidate();
        // The listener hears every selection, including a tap on the middle label; changed is then
        // false.
        if (listener != null) {
            listener.onIndexChanged(index, changed, fromUser);
        }
    }

    private float slotWidth() {
        // A count below one is treated as one, so a slot is never wider than the view.
        return getWidth() / Math.max(displayCount, 1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onDown returns true, so the detector takes every gesture and super only sees events the
        // detector declines.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (labels.isEmpty()) {
            return;
        }
        // Centres the text vertically; ascent is negative. For example, ascent -30 and descent 8
        // put the baseline 11 px below the middle.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        // An even count draws one label more than asked: 4 gives offsets -2 to 2.
        int half = visibleCount / 2;
        for (int offset = -half; offset <= half; offset++) {
            // With fewer labels than slots, labels repeat around the loop.
            int i = ((index + offset) % labels.size() + labels.size()) % labels.size();
            paint.setColor(offset == 0 ? highlightColor : normalColor);
            canvas.drawText(labels.get(i), getWidth() / 2f + offset * slotWidth(), baseline, paint);
        }
    }

    public interface OnIndexChangeListener {

        /**
         * @param changed  whether the index differs from the one before.
         * @param fromUser whether the user picked it.
         */
        void onIndexChanged(int index, boolean changed, boolean fromUser);
    }
}
