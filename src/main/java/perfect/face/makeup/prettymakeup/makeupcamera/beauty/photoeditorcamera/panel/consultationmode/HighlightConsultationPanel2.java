/*
 * Highlight variant of the contour panel, which reports the highlight item subtype and supplies
 * its own SKU listener that logs a face-highlight page view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;

public class HighlightConsultationPanel2 extends ContourPanel {

    @Override
    public ItemSubType getSubItemType() {
        return ItemSubType.HIGHLIGHT;
    }

    /**
     * getSkuListener returns this field, so callers going through that getter get this listener's
     * logPageView.
     */
    SkuPanel.SkuPanelChangeListener skuListener2 = new PanelListener() {

        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).log();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener2;
    }


}
