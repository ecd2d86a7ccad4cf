/*
 * Maps the points of a LineChartData from the current viewport into a pixel content rectangle that
 * is recomputed on each draw. The rectangle is the view size less padding, margins, axis label
 * room and a pad for the largest point. AxesRenderer draws first and ChartRenderer second, and
 * both share this view's paints, path and viewport through the pixel mapping. The viewports follow
 * the data's bounds on each setLineChartData unless that is disabled. A tap is hit-tested against
 * the same mapping, and a data animation moves each point from its origin towards its target.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.listener.LineChartOnValueSelectListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.Axis;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.AxisValue;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.Line;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.LineChartData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.PointValue;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.SelectedValue;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.Viewport;

/**
 * Draws the lines of a {@link LineChartData} with a bottom and a left axis, inside the current
 * viewport. A tap on a point selects it when value selection is enabled. The chart neither zooms
 * nor scrolls by touch.
 */
public class LineChartView extends View {
    private static final long ANIMATION_DURATION_MS = 300L;
    /**
     * This is the radius in dp around a point's pixel position within which a tap selects it.
     */
    private static final int TOUCH_TOLERANCE_DP = 24;
    /**
     * This is the gap between the axis labels and the content area, used both for sizing and for
     * placing labels.
     */
    private static final int AXIS_LABEL_MARGIN_DP = 4;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One path is shared by every line; buildPath resets it before each use.
     */
    private final Path path = new Path();
    /**
     * It is empty until the first draw, so a tap before any draw maps against a zero rectangle.
     */
    private final Rect contentRect = new Rect();

    /**
     * This is never null: both this default and setLineChartData supply an empty data object.
     */
    private LineChartData data = new LineChartData(null);
    private ChartRenderer chartRenderer = new ChartRenderer();
    private final AxesRenderer axesRenderer = new AxesRenderer();
    private LineChartOnValueSelectListener onValueTouchListener;
    /**
     * Indices of -1 mean nothing is selected, and such a selection never matches a drawn point.
     */
    private SelectedValue selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.LINE);
    private Viewport maximumViewport = new Viewport();
    /**
     * Both viewports start at all zeros, so the mapping places every point at the content centre
     * until real bounds are set.
     */
    private Viewport currentViewport = new Viewport();
    private boolean viewportCalculationEnabled = true;
    private boolean valueSelectionEnabled;
    /**
     * The zoom and scroll flags are only stored and returned; onTouchEvent does not read them.
     */
    private boolean zoomEnabled;
    private boolean scrollEnabled;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    /**
     * This stays null until the first startDataAnimation.
     */
    private ValueAnimator dataAnimator;

    public LineChartView(final Context context) {
        this(context, null);
    }

    public LineChartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        areaPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStyle(Paint.Style.FILL);
        axisLinePaint.setStyle(Paint.Style.STROKE);
        axisLinePaint.setStrokeWidth(dp(1));
    }

    public void setLineChartData(final LineChartData data) {
        this.data = data != null ? data : new LineChartData(null);
        // The old selection indices refer to the previous data, so they are cleared.
        selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.LINE);
        // When calculation is off, the viewports keep their earlier values even if the new points
        // fall outside them.
        if (viewportCalculationEnabled) {
            calculateViewport();
        }
        invalidate();
    }

    public LineChartData getLineChartData() {
        return data;
    }

    public void setOnValueTouchListener(final LineChartOnValueSelectListener listener) {
        this.onValueTouchListener = listener;
    }

    /**
     * When enabled, the viewports follow the data's bounds; when disabled they stay as set.
     */
    public void setViewportCalculationEnabled(final boolean enabled) {
        // The flag is only read by setLineChartData, so changing it does not recompute the current
        // viewports.
        this.viewportCalculationEnabled = enabled;
    }

    public void setValueSelectionEnabled(final boolean enabled) {
        this.valueSelectionEnabled = enabled;
        // Turning selection off clears any highlight; turning it on leaves the state as it is.
        if (!enabled) {
            selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.LINE);
            invalidate();
        }
    }

    public boolean isValueSelectionEnabled() {
        return valueSelectionEnabled;
    }

    public void setZoomEnabled(final boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setScrollEnabled(final boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    /**
     * Margins around the drawing, in pixels.
     */
    public void setChartMargins(final int left, final int top, final int right, final int bottom) {
        // Pixel margins are added to the padding in computeContentRect, and the bottom margin also
        // sets the baseline of the x labels.
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        invalidate();
    }

    public ChartRenderer getChartRenderer() {
        return chartRenderer;
    }

    public void setChartRenderer(final ChartRenderer renderer) {
        // A null renderer is replaced by a default one, so onDraw can always call draw.
        this.chartRenderer = renderer != null ? renderer : new ChartRenderer();
        invalidate();
    }

    public AxesRenderer getAxesRenderer() {
        return axesRenderer;
    }

    public void setMaximumViewport(final Viewport viewport) {
        // The viewport is copied, and the current viewport is not clamped again here, so set the
        // maximum before the current one.
        maximumViewport = new Viewport(viewport);
        invalidate();
    }

    public Viewport getMaximumViewport() {
        return maximumViewport;
    }

    /**
     * The shown part, kept inside the maximum viewport.
     */
    public void setCurrentViewport(final Viewport viewport) {
        // This clamps against the maximum in place at call time. With maximum (0,10,6,0) and input
        // (-2,12,4,3) the result is (0,10,4,3). Input lying wholly outside can give a negative
        // width, and then onDraw draws nothing.
        currentViewport = new Viewport(
                Math.max(viewport.left, maximumViewport.left),
                Math.min(viewport.top, maximumViewport.top),
                Math.min(viewport.right, maximumViewport.right),
                Math.max(viewport.bottom, maximumViewport.bottom));
        invalidate();
    }

    public Viewport getCurrentViewport() {
        return currentViewport;
    }

    /**
     * Selects the point and tells the listener, when the point exists.
     */
    public void selectValue(final SelectedValue value) {
        // An unset, null or out-of-range selection is ignored: nothing changes and the listener is
        // not told.
        if (pointAt(value) == null) {
            return;
        }
        selectedValue = value;
        invalidate();
        if (onValueTouchListener != null) {
            // The listener hears about it again even when the same point is re-selected.
            onValueTouchListener.onValueSelected(value.getFirstIndex(), value.getSecondIndex(), pointAt(value));
        }
    }

    public SelectedValue getSelectedValue() {
        return selectedValue;
    }

    /**
     * Moves every point to its target (see {@link PointValue#setTarget}) in a short animation.
     */
    public void startDataAnimation() {
        // On Android's ValueAnimator, cancel also delivers onAnimationEnd, so the running
        // animation's end listener calls finish on every point first.
        if (dataAnimator != null) {
            dataAnimator.cancel();
        }
        dataAnimator = ValueAnimator.ofFloat(0f, 1f);
        dataAnimator.setDuration(ANIMATION_DURATION_MS);
        dataAnimator.addUpdateListener(animation -> {
            // For each frame, each point moves to origin plus diff times scale. Origin (2,4) with
            // diff (6,-2) at scale 0.5 gives (5,3).
            final float scale = (float) animation.getAnimatedValue();
            for (final Line line : data.getLines()) {
                for (final PointValue point : line.getValues()) {
                    point.update(scale);
                }
            }
            invalidate();
        });
        dataAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final android.animation.Animator animation) {
                // This walks whatever data the view holds when the animation ends. finish sets
                // each point to its target and zeroes its diff.
                for (final Line line : data.getLines()) {
                    for (final PointValue point : line.getValues()) {
                        point.finish();
                    }
                }
                invalidate();
            }
        });
        dataAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops frame callbacks on a detached view, and the end callback
        // still places the points at their targets.
        if (dataAnimator != null) {
            dataAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // A zero width or height is still drawn through the centre mapping; only a negative one
        // stops the axes and the lines.
        if (currentViewport.width() < 0 || currentViewport.height() < 0) {
            return;
        }
        // Both renderers map through contentRect, so it must be current before either runs. Axes
        // go first so the lines are painted over them.
        computeContentRect();
        axesRenderer.draw(canvas);
        chartRenderer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // With selection off, taps fall through to View's default handling.
        if (!valueSelectionEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning true for the down event is what makes Android deliver the matching up
            // event here.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Hit-testing uses the contentRect and viewport of the last draw.
            final SelectedValue touched = findTouchedValue(event.getX(), event.getY());
            if (touched != null) {
                selectValue(touched);
            } else if (selectedValue.isSet()) {
                selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.LINE);
                invalidate();
                if (onValueTouchListener != null) {
                    onValueTouchListener.onValueDeselected();
                }
            }
            // The tap is also reported as a click, so click listeners and accessibility services
            // see it.
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Returns the closest point within the tolerance, or null. The strict less-than keeps the
     * earlier line or point on a tie. At density 2 the tolerance is 48 px, so points at 30 px and
     * 20 px from the tap yield the 20 px one.
     */
    private SelectedValue findTouchedValue(final float x, final float y) {
        final float tolerance = dp(TOUCH_TOLERANCE_DP);
        SelectedValue nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        final List<Line> lines = data.getLines();
        for (int lineIndex = 0; lineIndex < lines.size(); ++lineIndex) {
            final List<PointValue> points = lines.get(lineIndex).getValues();
            for (int pointIndex = 0; pointIndex < points.size(); ++pointIndex) {
                final float dx = toPixelX(points.get(pointIndex).getX()) - x;
                final float dy = toPixelY(points.get(pointIndex).getY()) - y;
                final float distance = (float) Math.hypot(dx, dy);
                if (distance <= tolerance && distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new SelectedValue(lineIndex, pointIndex, SelectedValue.SelectedValueType.LINE);
                }
            }
        }
        return nearest;
    }

    /**
     * Returns null for a null or unset selection and for a line or point index beyond the data.
     * Negative indices are already rejected by isSet.
     */
    private PointValue pointAt(final SelectedValue value) {
        if (value == null || !value.isSet() || value.getFirstIndex() >= data.getLines().size()) {
            return null;
        }
        final List<PointValue> points = data.getLines().get(value.getFirstIndex()).getValues();
        return value.getSecondIndex() < points.size() ? points.get(value.getSecondIndex()) : null;
    }

    /**
     * Takes the bounding box of every point's current position, which is a mid-animation value if
     * an animation is running. Points (0,5), (3,1) and (6,9) give left 0, top 9, right 6, bottom
     * 1. A single point gives zero width and height.
     */
    private void calculateViewport() {
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (final Line line : data.getLines()) {
            for (final PointValue point : line.getValues()) {
                left = Math.min(left, point.getX());
                right = Math.max(right, point.getX());
                bottom = Math.min(bottom, point.getY());
                top = Math.max(top, point.getY());
            }
        }
        // The extremes cross only when no point was visited, so data without points leaves both
        // viewports as they were.
        if (left > right) {
            return;
        }
        maximumViewport = new Viewport(left, top, right, bottom);
        // The current viewport is a separate copy, so clamping it later does not change the
        // maximum.
        currentViewport = new Viewport(maximumViewport);
    }

    private void computeContentRect() {
        final Axis axisY = data.getAxisYLeft();
        final Axis axisX = data.getAxisXBottom();
        int labelWidth = 0;
        if (axisY != null) {
            applyLabelStyle(axisY);
            // Each y label is measured with the y axis's own text style, after truncation, and the
            // widest sets the left room.
            for (final AxisValue value : axisY.getValues()) {
                labelWidth = Math.max(labelWidth, (int) Math.ceil(labelPaint.measureText(label(axisY, value))));
            }
            labelWidth += dp(AXIS_LABEL_MARGIN_DP);
        }
        int labelHeight = 0;
        if (axisX != null) {
            applyLabelStyle(axisX);
            // A single row of x labels needs the font's line spacing plus the label gap.
            labelHeight = (int) Math.ceil(labelPaint.getFontSpacing()) + dp(AXIS_LABEL_MARGIN_DP);
        }
        // Room for the largest point so edge points are not cut.
        final int pad = dp(maxPointRadius() + 2);
        contentRect.set(getPaddingLeft() + marginLeft + labelWidth + pad,
                getPaddingTop() + marginTop + pad,
                getWidth() - getPaddingRight() - marginRight - pad,
                getHeight() - getPaddingBottom() - marginBottom - labelHeight - pad);
    }

    /**
     * This is 0 when there are no lines. It counts every line's radius, including lines whose
     * points are not drawn.
     */
    private int maxPointRadius() {
        int radius = 0;
        for (final Line line : data.getLines()) {
            radius = Math.max(radius, line.getPointRadius());
        }
        return radius;
    }

    private float toPixelX(final float x) {
        if (currentViewport.width() == 0) {
            return contentRect.centerX(); // a single x slot (one day's one record) stands in the middle
        }
        // This maps linearly. With viewport x from 0 to 6 and content left 20 and width 300, x = 3
        // maps to 20 + 3 * 300 / 6 = 170.
        return contentRect.left + (x - currentViewport.left) * contentRect.width() / currentViewport.width();
    }

    private float toPixelY(final float y) {
        if (currentViewport.height() == 0) {
            return contentRect.centerY(); // a flat series stands in the middle
        }
        // Screen y grows downward, so the viewport bottom maps to contentRect.bottom. With y from
        // 1 to 9 and content bottom 500 and height 400, y = 5 maps to 500 - 4 * 400 / 8 = 300.
        return contentRect.bottom - (y - currentViewport.bottom) * contentRect.height() / currentViewport.height();
    }

    private void applyLabelStyle(final Axis axis) {
        // The axis text size is taken in sp and scaled by the display metrics, so it follows the
        // user's font scale.
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, axis.getTextSize(), getResources().getDisplayMetrics()));
        labelPaint.setColor(axis.getTextColor());
        // The typeface is reset to the regular one, which undoes the bold left by a highlighted x
        // label.
        labelPaint.setTypeface(Typeface.DEFAULT);
    }

    private static String label(final Axis axis, final AxisValue value) {
        final String label = value.getLabel();
        // With max 3, "Monday" becomes "Mon". A max of 0 or less leaves the label whole. A null
        // label throws NullPointerException at length().
        return axis.getMaxLabelChars() > 0 && label.length() > axis.getMaxLabelChars()
                ? label.substring(0, axis.getMaxLabelChars()) : label;
    }

    private int dp(final float value) {
        // This rounds to whole pixels: at density 2, 24 dp becomes 48 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Draws the lines, the area under filled lines and the points; the selected point is drawn in
     * the line's darken color.
     */
    public class ChartRenderer {
        /**
         * Lines are drawn in list order, so later lines cover earlier ones. Within each line the
         * order is area, then stroke, then points, so points stay on top.
         */
        void draw(final Canvas canvas) {
            final List<Line> lines = data.getLines();
            for (int lineIndex = 0; lineIndex < lines.size(); ++lineIndex) {
                final Line line = lines.get(lineIndex);
                final List<PointValue> points = line.getValues();
                if (points.isEmpty()) {
                    continue;
                }
                buildPath(line, points);
                if (line.isFilled()) {
                    // The area works on a copy so that closing it down to the axis does not change
                    // the path stroked below.
                    final Path area = new Path(path);
                    area.lineTo(toPixelX(points.get(points.size() - 1).getX()), contentRect.bottom);
                    area.lineTo(toPixelX(points.get(0).getX()), contentRect.bottom);
                    area.close();
                    areaPaint.setColor(line.getColor());
                    // The alpha is set after the colour because Paint.setColor also replaces the
                    // alpha.
                    areaPaint.setAlpha(line.getAreaTransparency());
                    canvas.drawPath(area, areaPaint);
                }
                if (line.hasLines()) {
                    linePaint.setColor(line.getColor());
                    // The stroke width is used as given, in pixels, while point radii go through
                    // dp.
                    linePaint.setStrokeWidth(line.getStrokeWidth());
                    canvas.drawPath(path, linePaint);
                }
                if (line.hasPoints()) {
                    for (int pointIndex = 0; pointIndex < points.size(); ++pointIndex) {
                        // An unset selection (-1) never equals a real index, so no point is then
                        // enlarged.
                        final boolean selected = selectedValue.getFirstIndex() == lineIndex && selectedValue.getSecondIndex() == pointIndex;
                        pointPaint.setColor(selected ? line.getDarkenColor() : line.getPointColor());
                        // A radius of 4 becomes 6 dp when selected, then whole pixels through dp.
                        final float radius = dp(selected ? line.getPointRadius() * 1.5f : line.getPointRadius());
                        canvas.drawCircle(toPixelX(points.get(pointIndex).getX()), toPixelY(points.get(pointIndex).getY()), radius, pointPaint);
                    }
                }
            }
        }

        /**
         * For cubic lines, both control points share the x midway between the two points and take
         * the previous and the next y. From (100,200) to (200,100) the controls are (150,200) and
         * (150,100), which gives flat tangents at each point. A single point leaves only a moveTo.
         */
        private void buildPath(final Line line, final List<PointValue> points) {
            path.reset();
            float prevX = toPixelX(points.get(0).getX());
            float prevY = toPixelY(points.get(0).getY());
            path.moveTo(prevX, prevY);
            for (int i = 1; i < points.size(); ++i) {
                final float x = toPixelX(points.get(i).getX());
                final float y = toPixelY(points.get(i).getY());
                if (line.isCubic()) {
                    final float midX = (prevX + x) / 2;
                    path.cubicTo(midX, prevY, midX, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
        }
    }

    /**
     * Draws the axes' labels and the bottom axis line; one bottom label can be highlighted.
     */
    public class AxesRenderer {
        /**
         * This is an index into the x axis values list; -1 highlights none.
         */
        private int highlightedLabel = -1;

        /**
         * Draws the bottom label at the index in bold, in the selected line's color.
         */
        public void highlightLabel(final int index) {
            // The index is not checked: one outside the list simply matches no label.
            highlightedLabel = index;
            invalidate();
        }

        void draw(final Canvas canvas) {
            final Axis axisY = data.getAxisYLeft();
            if (axisY != null) {
                applyLabelStyle(axisY);
                // Y labels are right-aligned, so the text ends just left of the content area
                // whatever its width.
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                for (final AxisValue value : axisY.getValues()) {
                    // Values outside the current viewport's y range are skipped, so no label
                    // floats beyond the content.
                    if (value.getValue() < currentViewport.bottom || value.getValue() > currentViewport.top) {
                        continue;
                    }
                    // Because ascent is negative, this centres the text on the value. Ascent -20
                    // and descent 5 move the baseline 7.5 px down.
                    final float y = toPixelY(value.getValue()) - (labelPaint.descent() + labelPaint.ascent()) / 2;
                    // This offset mirrors the label gap and point pad that computeContentRect
                    // added, so the widest label starts near the left padding and margin.
                    canvas.drawText(label(axisY, value), contentRect.left - dp(AXIS_LABEL_MARGIN_DP + maxPointRadius() + 2), y, labelPaint);
                }
            }
            final Axis axisX = data.getAxisXBottom();
            if (axisX != null) {
                axisLinePaint.setColor(axisX.getLineColor());
                // The axis line is drawn along the content bottom, and only when a bottom axis
                // exists.
                canvas.drawLine(contentRect.left, contentRect.bottom, contentRect.right, contentRect.bottom, axisLinePaint);
                final List<AxisValue> values = axisX.getValues();
                for (int i = 0; i < values.size(); ++i) {
                    final AxisValue value = values.get(i);
                    if (value.getValue() < currentViewport.left || value.getValue() > currentViewport.right) {
                        continue;
                    }
                    // The style is reapplied for each label so that one highlighted label's bold
                    // and colour do not carry on to the next.
                    applyLabelStyle(axisX);
                    labelPaint.setTextAlign(Paint.Align.CENTER);
                    if (i == highlightedLabel) {
                        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        labelPaint.setColor(highlightColor(axisX));
                    }
                    // The baseline sits above the bottom padding and margin by the descent, so
                    // descenders stay inside the view.
                    final float y = getHeight() - getPaddingBottom() - marginBottom - labelPaint.descent();
                    canvas.drawText(label(axisX, value), toPixelX(value.getValue()), y, labelPaint);
                }
            }
        }

        private int highlightColor(final Axis axis) {
            final List<Line> lines = data.getLines();
            // This uses the last line's darken colour, or the axis text colour when there are no
            // lines.
            return lines.isEmpty() ? axis.getTextColor() : lines.get(lines.size() - 1).getDarkenColor();
        }
    }
}
