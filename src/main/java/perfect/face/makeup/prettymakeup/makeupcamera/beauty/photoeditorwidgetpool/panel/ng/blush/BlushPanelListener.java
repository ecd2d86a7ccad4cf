package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.blush;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

/**
 * Panel callback for the blush SKU UI; it gets the controller from the panel and logs a Blush page
 * view.
 */
class BlushPanelListener
        extends EditingSessionPanel.SkuPanelCallback
{
    final BlushPanel owner;

    BlushPanelListener(final BlushPanel owner)
    {
        // The callback is an inner class of the panel, so it is bound to the owning panel.
        owner.super();
        // Kept so getPrimarySkuPanel can read skuUnit, which the panel fills in after this object is
        // created.
        this.owner = owner;
    }

    @Override
    public SkuController getPrimarySkuPanel()
    {
        return owner.skuUnit;
    }

    @Override
    public void logPageView()
    {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
    }

    /**
     * Dismissal needs no action from this panel.
     */
    @Override
    public void onDismiss() {}
}
