/*
 * Describes one chart line as its points plus drawing options, in a mutable model whose setters
 * return this for chaining. It only keeps values for whatever renders the chart.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of points and how it is drawn.
 */
public class Line {
    /**
     * A null list becomes an empty one so getValues never returns null; a given list is kept by
     * reference, so edits to it change the line.
     */
    private final List<PointValue> values;
    /**
     * Defaults: dark gray line and points, a black selected point, circle shapes, straight
     * unfilled segments, with points and lines both shown.
     */
    private int color = Color.DKGRAY;
    private int pointColor = Color.DKGRAY;
    private int darkenColor = Color.BLACK;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean cubic;
    private boolean filled;
    private boolean hasPoints = true;
    private boolean hasLines = true;
    /**
     * Default stroke is 3 px and default point radius is 6 dp, each in the unit its getter
     * documents.
     */
    private int strokeWidth = 3;
    private int pointRadius = 6;
    /**
     * An alpha of 64 out of 255 is about a quarter opaque (64 / 255 ≈ 0.25).
     */
    private int areaTransparency = 64;

    public Line(final List<PointValue> values) {
        this.values = values != null ? values : new ArrayList<>();
    }

    public List<PointValue> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public Line setColor(final int color) {
        this.color = color;
        return this;
    }

    public int getPointColor() {
        return pointColor;
    }

    public Line setPointColor(final int pointColor) {
        this.pointColor = pointColor;
        return this;
    }

    /**
     * Color of the selected point.
     */
    public int getDarkenColor() {
        return darkenColor;
    }

    public Line setDarkenColor(final int darkenColor) {
        this.darkenColor = darkenColor;
        return this;
    }

    public ValueShape getShape() {
        return shape;
    }

    public Line setShape(final ValueShape shape) {
        this.shape = shape;
        return this;
    }

    public boolean isCubic() {
        return cubic;
    }

    public Line setCubic(final boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    /**
     * When set, the area under the line takes the alpha from getAreaTransparency.
     */
    public boolean isFilled() {
        return filled;
    }

    public Line setFilled(final boolean filled) {
        this.filled = filled;
        return this;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    public Line setHasPoints(final boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public boolean hasLines() {
        return hasLines;
    }

    public Line setHasLines(final boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    /**
     * @return in pixels
     */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    public Line setStrokeWidth(final int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    /**
     * @return in dp
     */
    public int getPointRadius() {
        return pointRadius;
    }

    public Line setPointRadius(final int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }

    /**
     * Alpha (0-255) of the area under a filled line.
     */
    public int getAreaTransparency() {
        return areaTransparency;
    }

    public Line setAreaTransparency(final int areaTransparency) {
        this.areaTransparency = areaTransparency;
        return this;
    }
}
