package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.dialogs;

/** Callbacks from a video consultation dialog. */
public interface VideoDialogCallback {
    void onShown();

    void onHidden();

    /**
     * Called when the dialog's state is reset.
     */
    void onReset();

    void onMessage(String action);
}
