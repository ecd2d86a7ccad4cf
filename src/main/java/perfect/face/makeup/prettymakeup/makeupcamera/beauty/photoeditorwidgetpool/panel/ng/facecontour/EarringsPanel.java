/*
 * Configures a face contour panel for highlight items. It narrows the inherited SKU builder to the
 * HIGHLIGHT and HIGHLIGHT_CONTOUR sub types and reports HIGHLIGHT as the panel's sub type. It also
 * supplies a SKU panel callback that exposes the inherited sku controller and logs a FaceHighlight
 * page view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

public class EarringsPanel extends FaceContourPanel {

    @Override
    protected SkuController.SkuBuilder createSkuBuilder() {
        return super.createSkuBuilder().setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    /**
     * Built once per instance and returned by getSkuPanelMode. getPrimarySkuPanel reads
     * skuController when it is called, so it returns whatever value the field holds at that
     * moment.
     */
    private final SkuPanel.SkuPanelChangeListener skuPanelListener = new EditingSessionPanel.SkuPanelCallback() {
        @Override
        public SkuController getPrimarySkuPanel() {
            return skuController;
        }

        @Override
        public void logPageView() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return skuPanelListener;
    }
}
