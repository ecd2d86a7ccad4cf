package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

/**
 * Holds the edit data of one image state.
 */
public final class DataEditor {

    /**
     * Volatile so that a reference swapped in by update is seen by other threads. This class
     * replaces the held object and never changes it.
     */
    private volatile DataEditCenter dataEditCenter;

    public DataEditor(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    /** Holds a copy of the given edit data from now on. */
    public void update(DataEditCenter center) {
        // Copies so that later edits to center do not reach the held state.
        this.dataEditCenter = new DataEditCenter(center);
    }

    /** Writes every makeup item of the held edit data into target (copies, so target can be edited alone). */
    public void apply(DataEditCenter target) {
        for (java.util.Map.Entry<com.pf.ymk.model.BeautyMode, DataEditCenter.DataEditItem> e : dataEditCenter.getCurrentState().entrySet()) {
            // A null item is passed on as null, not skipped.
            target.setItem(e.getKey(), e.getValue() == null ? null : e.getValue().copy());
        }
    }

    /** The engine settings of the edit data, fitted to the current face. */
    public BeautifierSetting getSettings() {
        return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist.getInstance()
                .toSetting(dataEditCenter);
    }
}
