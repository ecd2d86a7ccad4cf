/*
 * Draws a hue and saturation wheel and turns touches on it into a color. onSizeChanged builds the
 * wheel shader and radius; onDraw paints the wheel and a ring marker from the shared hsv array.
 * Touches and setColor both write that array and the color field, then notify the optional
 * listener. Until the view has a positive radius, nothing is drawn and touches are ignored.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue and saturation wheel: the angle picks the hue, the distance from the center the
 * saturation, at full brightness. The chosen color is marked with a ring.
 */
public class ColorWheelView extends View {
    public interface OnColorChangedListener {
        /**
         * @param fromTouch     true when the user picked the color
         * @param isTrackingEnd true when the finger was lifted
         */
        void onColorChanged(int color, boolean fromTouch, boolean isTrackingEnd);
    }

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the marked color as hue, saturation and value; the start value of hue 0, saturation 0,
     * brightness 1 is white, matching the color field. Drawing reads only hue and saturation.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private OnColorChangedListener listener;
    private int color = Color.WHITE;
    private float centerX;
    private float centerY;
    private float radius;

    public ColorWheelView(final Context context) {
        this(context, null);
    }

    public ColorWheelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        markerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(final OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    /**
     * Shows the color's hue and saturation on the wheel and tells the listener.
     */
    public void setColor(final int color) {
        this.color = color;
        // Brightness is stored here but the wheel is always drawn at full brightness, so a dark
        // color's marker shows only its hue and saturation.
        Color.colorToHSV(color, hsv);
        invalidate();
        if (listener != null) {
            // Reports fromTouch false, so listeners can tell a color set in code from one the user
            // picked.
            listener.onColorChanged(color, false, false);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Half the smaller padded side: for 300 by 200 with 10 padding on each side, min(280, 180)
        // / 2 gives 90. The center itself ignores padding.
        radius = Math.max(0f, Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f);
        if (radius <= 0) {
            return;
        }
        // Thirteen stops at 0, 30 … 360 degrees; the last wraps to 0, so the sweep ends red as it
        // began and shows no seam.
        final int[] hues = new int[13];
        for (int i = 0; i < hues.length; ++i) {
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        final Shader sweep = new SweepGradient(centerX, centerY, hues, null);
        // Opaque white at the center fading to transparent at the rim, so saturation grows with
        // distance.
        final Shader radial = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        // SRC_OVER lays the white fade over the hue sweep.
        wheelPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        final double angle = Math.toRadians(hsv[0]);
        final float distance = hsv[1] * radius;
        final float markerX = centerX + (float) (Math.cos(angle) * distance);
        final float markerY = centerY + (float) (Math.sin(angle) * distance);
        // The ring's radius is four stroke widths, 8dp with the 2dp stroke.
        canvas.drawCircle(markerX, markerY, markerPaint.getStrokeWidth() * 4, markerPaint);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (radius <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pick(event.getX(), event.getY(), false);
                return true;
            case MotionEvent.ACTION_UP:
                pick(event.getX(), event.getY(), true);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps the color unchanged but still reports the gesture as ended.
                if (listener != null) {
                    listener.onColorChanged(color, true, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void pick(final float x, final float y, final boolean trackingEnd) {
        final float dx = x - centerX;
        final float dy = y - centerY;
        // atan2 gives -180 to 180 degrees; a touch straight above the center (dx 0, dy -50) gives
        // -90, shifted to 270.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360f;
        }
        hsv[0] = hue;
        // Touches outside the wheel are clamped to full saturation: at distance 150 with radius
        // 90, 1.67 becomes 1.
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        // A picked color always has full brightness, replacing any brightness setColor stored.
        hsv[2] = 1f;
        color = Color.HSVToColor(hsv);
        invalidate();
        if (listener != null) {
            listener.onColorChanged(color, true, trackingEnd);
        }
    }
}
