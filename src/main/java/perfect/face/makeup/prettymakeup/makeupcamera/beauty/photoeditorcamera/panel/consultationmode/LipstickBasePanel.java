package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;

/**
 * One-brand consultation panel for lip colors; the subclass names its listener through
 * getListener.
 */
public abstract class LipstickBasePanel extends ConsultationBasePanel {

    @Override
    public abstract SkuPanel.SkuPanelChangeListener getListener();

    /**
     * Bridges the base panel's listener hook to getListener, so both always return the same
     * listener.
     */
    @Override
    public SkuPanel.SkuPanelChangeListener getPanelListener() {
        return getListener();
    }
}
