package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.widget;

/**
 * Told about a number picker's value.
 */
public interface ColorPickerValueListener {
    /**
     * @param fromTextField true when the user typed or dragged the value, false when it was set in
     *                      code
     */
    void onValueChanged(int value, boolean fromTextField);

    /**
     * The user finished changing the value.
     */
    void onValueChangeFinished();
}
