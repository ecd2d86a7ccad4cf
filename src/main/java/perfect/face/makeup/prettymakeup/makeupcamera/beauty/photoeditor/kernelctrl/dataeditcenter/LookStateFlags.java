package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

/**
 * The flags of the look being edited: whether its points are flagged (kept under the look's id)
 * and whether the edits are to be saved into the look.
 */
public final class LookStateFlags {

    /**
     * Both flags are false until set. Each access is atomic, but reading one flag and then setting
     * another is not.
     */
    private boolean flagEnabled;
    private boolean saveToLook;

    public synchronized boolean isFlagEnabled() {
        return flagEnabled;
    }

    public synchronized void setFlagEnabled(boolean enabled) {
        flagEnabled = enabled;
    }

    public synchronized boolean isSaveToLook() {
        return saveToLook;
    }

    public synchronized void setSaveToLook(boolean save) {
        saveToLook = save;
    }
}
