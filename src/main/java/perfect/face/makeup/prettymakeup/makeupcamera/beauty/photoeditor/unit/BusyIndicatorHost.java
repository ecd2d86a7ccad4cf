package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

/**
 * A screen that can show its busy indicator.
 */
public interface BusyIndicatorHost {

    /**
     * Shows the busy indicator with the text of the resource id; it closes with the returned
     * session, or by itself after timeoutMs.
     */
    Session showBusyIndicator(long timeoutMs, int textResId);
}
