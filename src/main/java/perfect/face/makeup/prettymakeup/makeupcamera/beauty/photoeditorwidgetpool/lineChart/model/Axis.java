/*
 * Keeps an axis's labelled values and its text and line style; it only stores them, and each
 * setter returns this so calls chain.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis with its labelled values.
 */
public class Axis {
    /**
     * A null list becomes a new empty one, so getValues never returns null; a given list is kept,
     * not copied, so later edits to it show through.
     */
    private final List<AxisValue> values;
    /**
     * Defaults: 12 sp text, no label cutting, light gray text and line.
     */
    private int textSize = 12;
    private int maxLabelChars;
    private int textColor = Color.LTGRAY;
    private int lineColor = Color.LTGRAY;

    public Axis(final List<AxisValue> values) {
        this.values = values != null ? values : new ArrayList<>();
    }

    public List<AxisValue> getValues() {
        return values;
    }

    /**
     * @param textSize in sp
     */
    public Axis setTextSize(final int textSize) {
        this.textSize = textSize;
        return this;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Labels longer than this are cut; 0 keeps them whole.
     */
    public Axis setMaxLabelChars(final int maxLabelChars) {
        this.maxLabelChars = maxLabelChars;
        return this;
    }

    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    public Axis setTextColor(final int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public Axis setLineColor(final int lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    public int getLineColor() {
        return lineColor;
    }
}
