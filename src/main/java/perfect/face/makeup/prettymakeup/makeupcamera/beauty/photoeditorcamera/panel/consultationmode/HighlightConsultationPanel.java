/*
 * Highlight variant of the contour consultation panel. It reports HIGHLIGHT as its SKU sub-item
 * and supplies a listener whose page-view log sends a face highlight feature-room event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;

public class HighlightConsultationPanel extends ContourConsultationPanel {
    @Override
    public ItemSubType getSkuSubItem() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getPanelListener() {
        return skuPanelListener;
    }

    /**
     * The page view is logged under the face highlight feature.
     */
    SkuPanel.SkuPanelChangeListener skuPanelListener = new TryoutPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };
}
