/*
 * Connects the eye-colour panel to the shared SKU panel. It sends the eye-colour feature page-view
 * event and supplies the panel's SKU controller as the primary SKU panel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyecolor;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

class EyeColorSkuCallback extends EditingSessionPanel.SkuPanelCallback {

    EyeColorSkuCallback(EyeColorPanel p) {
        // SkuPanelCallback is an inner class of EditingSessionPanel, so the panel is passed in as
        // its enclosing instance.
        p.super();
        eyeColorPanel = p;
    }

    final EyeColorPanel eyeColorPanel;

    @Override
    public void logPageView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
    }

    @Override
    public SkuController getPrimarySkuPanel() {
        // Read at call time, so the result is null until the panel's onActivityCreated has built
        // the controller.
        return eyeColorPanel.skuController;
    }
}
