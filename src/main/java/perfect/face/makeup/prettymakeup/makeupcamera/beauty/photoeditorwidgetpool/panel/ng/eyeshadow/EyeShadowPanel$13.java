package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

/**
 * Panel callback whose primary SKU panel is the owning panel's skuController; showing the panel
 * reports a page view for the eye shadow feature.
 */
class EyeShadowPanel$13 extends EditingSessionPanel.SkuPanelCallback {
    final EyeShadowPanel panel;

    EyeShadowPanel$13(EyeShadowPanel panel) {
        // Qualified superclass construction, needed because SkuPanelCallback is an inner class of
        // the panel.
        panel.super();
        this.panel = panel;
    }

    @Override
    public SkuController getPrimarySkuPanel() {
        return panel.skuController;
    }

    @Override
    public void onPanelShown() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow)).report();
    }

    /**
     * Nothing is done when the panel is hidden.
     */
    @Override
    public void onPanelHidden() {
    }
}
