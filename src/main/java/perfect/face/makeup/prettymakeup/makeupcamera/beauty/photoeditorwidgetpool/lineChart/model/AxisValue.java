/*
 * Pairs a fixed axis position with a changeable label. The label is never null, because a null
 * label is stored as an empty string, which is also the starting label.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model;

/**
 * A labelled position on an axis, in chart units.
 */
public class AxisValue {
    private final float value;
    private String label = "";

    public AxisValue(final float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public AxisValue setLabel(final String label) {
        this.label = label != null ? label : "";
        return this;
    }
}
