/*
 * Receives a chart point selection as line index, index within that line and the point, or a
 * deselection.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.listener;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.PointValue;

public interface LineChartOnValueSelectListener {
    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
