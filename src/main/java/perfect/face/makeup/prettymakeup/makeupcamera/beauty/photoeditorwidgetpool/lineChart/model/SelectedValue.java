package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model;

/**
 * A selected point: the line and the point in it.
 */
public class SelectedValue {
    /**
     * An index of -1 means no selection.
     */
    private final int firstIndex;
    private final int secondIndex;
    private final SelectedValueType type;

    public SelectedValue(final int firstIndex, final int secondIndex, final SelectedValueType type) {
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.type = type;
    }

    /**
     * The line's index.
     */
    public int getFirstIndex() {
        return firstIndex;
    }

    /**
     * The point's index in the line.
     */
    public int getSecondIndex() {
        return secondIndex;
    }

    public SelectedValueType getType() {
        return type;
    }

    public boolean isSet() {
        // Both indexes must be 0 or more; either one at -1 makes the value unset.
        return firstIndex >= 0 && secondIndex >= 0;
    }

    public enum SelectedValueType {
        /**
         * This is the only type, and every selection in the view uses it.
         */
        LINE
    }
}
