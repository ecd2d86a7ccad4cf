package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

/**
 * Callbacks a camera panel exposes so the host can reset its effect or tell it the panel was
 * hidden.
 */
public interface PanelCallbacks {
    void resetEffect();

    void onPanelHidden();
}
