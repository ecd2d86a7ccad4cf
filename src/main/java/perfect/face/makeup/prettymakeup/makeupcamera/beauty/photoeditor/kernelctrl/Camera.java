package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

/**
 * What the camera leaves for the screens opened after it: the path of the photo it captured last,
 * until that photo is taken up.
 */
public final class Camera {

    /**
     * Created with the class, so every caller shares one holder.
     */
    private static final Camera INSTANCE = new Camera();

    /**
     * volatile so a path set on one thread is seen by a screen reading it on another.
     */
    private volatile String capturedPath;

    private Camera() {
    }

    public static Camera getInstance() {
        return INSTANCE;
    }

    /** The path of the photo captured last, or null when none waits. */
    public String getCapturedPath() {
        return capturedPath;
    }

    public void setCapturedPath(String path) {
        capturedPath = path;
    }
}
