package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model;

/**
 * How the points of a line are drawn.
 */
public enum ValueShape {
    /**
     * This is the only shape defined.
     */
    CIRCLE
}
