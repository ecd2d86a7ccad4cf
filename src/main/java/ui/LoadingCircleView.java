/*
 * Draws a white 270-degree arc that turns once a second after start records a start time. Each
 * draw computes the angle from the time since start and, while the view is shown, asks for the
 * next animation frame. The spinning needs no timer and stops asking for frames once the view is
 * not shown.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A spinning arc shown while something loads. It spins from {@link #start()} for as long as it
 * is shown.
 */
public class LoadingCircleView extends View {

    private static final long TURN_MILLIS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * -1 means not started; onDraw draws nothing until start sets it.
     */
    private long startedAt = -1;

    public LoadingCircleView(Context context) {
        this(context, null);
    }

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * A circle of 48dp, centred in a frame layout parent, not yet spinning.
     */
    public static LoadingCircleView create(Activity activity, ViewGroup parent) {
        LoadingCircleView view = new LoadingCircleView(activity);
        // 48dp in pixels, e.g. 96px at density 2.
        int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return view;
    }

    public void start() {
        startedAt = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Same as start.
     */
    public void startLoading() {
        start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startedAt < 0) {
            return;
        }
        // Inset by half the stroke so the whole stroke stays inside the padded area.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // Fraction of the current turn: 2500ms after start gives 500 / 1000 = 0.5, so the arc
        // begins at 0.5 × 360 − 90 = 90 degrees.
        float turn = ((SystemClock.uptimeMillis() - startedAt) % TURN_MILLIS) / (float) TURN_MILLIS;
        // The −90 puts the arc's start at the top at time zero; it then sweeps 270 degrees
        // clockwise.
        canvas.drawArc(oval, turn * 360f - 90f, 270f, false, paint);
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
