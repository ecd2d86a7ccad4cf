/*
 * Holds the chart's lines and its optional bottom and left axes, which LineChartView reads on
 * every draw. The lines list is never null, and the axes stay null until set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a chart and its axes.
 */
public class LineChartData {
    private final List<Line> lines;
    private Axis axisXBottom;
    private Axis axisYLeft;

    public LineChartData(final List<Line> lines) {
        // A null list becomes a new empty list, so callers can always iterate getLines().
        this.lines = lines != null ? lines : new ArrayList<>();
    }

    public List<Line> getLines() {
        // This returns the held list itself, so adding to or removing from it changes what the
        // chart draws.
        return lines;
    }

    public Axis getAxisXBottom() {
        return axisXBottom;
    }

    /**
     * It returns this so that both axis setters can be chained; an axis left null is skipped when
     * drawing.
     */
    public LineChartData setAxisXBottom(final Axis axisXBottom) {
        this.axisXBottom = axisXBottom;
        return this;
    }

    public Axis getAxisYLeft() {
        return axisYLeft;
    }

    public LineChartData setAxisYLeft(final Axis axisYLeft) {
        this.axisYLeft = axisYLeft;
        return this;
    }
}
