package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

/**
 * Holds the edit data of one image state.
 */
public final class DataEditor {

    private final DataEditCenter dataEditCenter;

    public DataEditor(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    /** The engine settings of the edit data, fitted to the current face. */
    public BeautifierSetting getSettings() {
        return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist.getInstance()
                .toSetting(dataEditCenter);
    }
}
