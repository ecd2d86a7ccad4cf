/*
 * Handles SKU-panel callbacks for the double-eyelid panel: it provides no primary SKU controller,
 * does nothing when the SKU panel hides, and logs a page view as a DoubleEyelid
 * FeatureRoomPageView event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.doubleeyelid;

import android.support.annotation.Nullable;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

class DoubleEyelidSkuListener extends EditingSessionPanel.SkuPanelCallback {
    final DoubleEyelidPanel panel;

    DoubleEyelidSkuListener(DoubleEyelidPanel panel) {
        // SkuPanelCallback is an inner class of EditingSessionPanel, so its constructor is invoked
        // on the panel as enclosing instance.
        panel.super();
        this.panel = panel;
    }

    @Nullable
    @Override
    public SkuController getPrimarySkuPanel() {
        // Returns null because no primary SKU controller exists here.
        return null;
    }

    @Override
    public void onSkuHidden() {
    }

    @Override
    public void logPageView() {
        FeatureRoomPageView pv = new FeatureRoomPageView(YMKFeatures.EventFeature.DoubleEyelid);
        pv.send();
    }
}
