/*
 * An EditText holding an integer kept within 0 to 255 that can be typed or stepped by vertical
 * drags. The private value field is the source of truth. setValue and drags clamp it, rewrite the
 * text through showValue and report onValueChanged, while typed text updates it without rewriting
 * the field. The Done action and focus loss rewrite the text from the value and report
 * onValueChangeFinished, and the end of a drag reports it too.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * A number field for a color channel (0-255): the value can be typed, or changed by dragging up
 * and down over the field.
 */
public class ScrollableNumberPicker extends EditText {
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 255;
    /**
     * Drag distance for one step, in dp.
     */
    private static final float STEP_DP = 4f;

    private ColorPickerValueListener listener;
    private int value = MIN_VALUE;
    /**
     * True only while showValue writes text, so the watcher does not read that text back as
     * typing.
     */
    private boolean settingText;
    private float dragStartY;
    private int dragStartValue;
    private boolean dragging;

    public ScrollableNumberPicker(final Context context) {
        this(context, null);
    }

    public ScrollableNumberPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        showValue();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (!settingText) {
                    onTyped(s.toString());
                }
            }
        });
        setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Repairs typed text the value does not match: for example, "300" has already set
                // the value to 255 but still shows until here.
                showValue();
                finish();
            }
            return false;
        });
        setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                showValue();
                finish();
            }
        });
    }

    public void setListener(final ColorPickerValueListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    public int getMinValue() {
        return MIN_VALUE;
    }

    public int getMaxValue() {
        return MAX_VALUE;
    }

    /**
     * Sets the value, kept inside the range, and tells the listener.
     */
    public void setValue(final int value, final boolean fromTextField) {
        this.value = clamp(value);
        showValue();
        if (listener != null) {
            listener.onValueChanged(this.value, fromTextField);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getY();
                dragStartValue = value;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                // One step in pixels, for example 4dp at density 2 gives 8px.
                final float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STEP_DP, getResources().getDisplayMetrics());
                // Upward movement is positive, and the cast truncates toward zero. For example,
                // starting at 100 and moving up 20px with 8px steps gives 2, so the value becomes
                // 102.
                final int steps = (int) ((dragStartY - event.getY()) / step);
                // Until the finger has moved one full step, events go to EditText for cursor and
                // focus handling. Once dragging, every move is consumed, even after returning to
                // zero steps.
                if (steps != 0 || dragging) {
                    dragging = true;
                    // Counted from the drag start rather than the last move, so moving back
                    // returns exactly to the start value.
                    final int newValue = clamp(dragStartValue + steps);
                    if (newValue != value) {
                        setValue(newValue, true);
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A plain tap never set dragging, so it falls through to EditText.
                if (dragging) {
                    dragging = false;
                    finish();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void onTyped(final String text) {
        // A cleared field leaves the value unchanged; the text is restored on Done or focus loss.
        if (text.isEmpty()) {
            return;
        }
        try {
            // The clamped value is not written back, so the field keeps showing the typed digits.
            final int typed = clamp(Integer.parseInt(text));
            if (typed != value) {
                value = typed;
                if (listener != null) {
                    listener.onValueChanged(value, true);
                }
            }
        } catch (NumberFormatException e) {
            // Text parseInt rejects, such as digits beyond int range, is replaced by the current
            // value.
            showValue();
        }
    }

    private void finish() {
        if (listener != null) {
            listener.onValueChangeFinished();
        }
    }

    private void showValue() {
        settingText = true;
        setText(String.valueOf(value));
        settingText = false;
    }

    private static int clamp(final int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }
}
