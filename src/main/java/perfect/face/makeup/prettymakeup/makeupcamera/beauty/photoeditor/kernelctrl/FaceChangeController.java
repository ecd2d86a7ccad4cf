package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

/**
 * Choosing another face of the photo being edited.
 */
public final class FaceChangeController {

    /**
     * Not instantiable: the class only carries the Source enum.
     */
    private FaceChangeController() {
    }

    /** What made the face change, as the edit view reports it to its panels. */
    public enum Source {
        /** The switch-face button. */
        SWITCH_FACE_BUTTON
    }
}
