package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer;

/**
 * The buffers that the image viewer loads from the view engine, and how to load them.
 */
public final class ImageLoader {

    /**
     * Not instantiable. The class only groups the nested buffer and option types.
     */
    private ImageLoader() {
    }

    /** The viewer's buffers. */
    public enum BufferName {
        /** The image shown now, with the edits. */
        curView
    }

    /** How a buffer is loaded. */
    public static final class LoadOptions {
        /** Loads the buffer again even when the viewer holds it already. */
        public boolean forceUpdate;
    }
}
