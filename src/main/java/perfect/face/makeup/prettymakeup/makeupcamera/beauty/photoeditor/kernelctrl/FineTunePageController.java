package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

/**
 * The fine-tune page of the edit view.
 */
public final class FineTunePageController {

    /**
     * Not instantiable: the class only carries the Source enum.
     */
    private FineTunePageController() {
    }

    /** What happened to the page, as the edit view reports it to its panels. */
    public enum Source {
        /** The page was closed. */
        CLOSE
    }
}
