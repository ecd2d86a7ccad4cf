/*
 * Supplies the hair dye panel's SKU callbacks: page views are reported as the hair dye feature,
 * and the primary SKU controller is the panel's skuSeriesManager.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

class HairDyePanel$14 extends EditingSessionPanel.SkuPanelCallback {

    final HairDyePanel hairDyePanel;

    HairDyePanel$14(HairDyePanel panel) {
        // SkuPanelCallback is an inner class of EditingSessionPanel, so it is constructed with the
        // panel as its enclosing instance.
        panel.super();
        this.hairDyePanel = panel;
    }

    @Override
    public void logPageView() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.HairDye)).report();
    }

    @Override
    public SkuController getPrimarySkuPanel() {
        return this.hairDyePanel.skuSeriesManager;
    }

}
