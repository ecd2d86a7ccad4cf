package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.pip;

/** Hears when the picture-in-picture camera panel of a page shows or hides. */
public interface CameraPanelListener {
    /**
     * The value is true once the panel has shown and false once it has hidden. It is called after
     * the move ends, not when it starts.
     */
    void onCameraPanelVisibilityChanged(boolean show);
}
