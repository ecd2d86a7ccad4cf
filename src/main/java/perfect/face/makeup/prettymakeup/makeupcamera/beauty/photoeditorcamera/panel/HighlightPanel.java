/*
 * Sets up the live camera's highlight panel on top of the face-contour panel. Its sku controller
 * builder keeps the superclass settings but adds live mode and the highlight and highlight-contour
 * item subtypes. The panel reports the highlight subtype and logs a face-highlight page view
 * through its sku listener.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;

public class HighlightPanel extends CameraFaceContourPanel {
    /**
     * Returned by getSkuListener; it sends a face-highlight feature page view.
     */
    SkuPanel.SkuPanelChangeListener panelListener = new CameraBasePanel.SkuPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    SkuController.SkuBuilder createSkuControllerBuilder(TemplateSetting templateSetting) {
        // Starts from the superclass builder, then sets live mode and accepts both highlight
        // subtypes for sku items.
        return super.createSkuControllerBuilder(templateSetting)
            .setSupportedMode(SupportedMode.LIVE)
            .setItemSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        // Returns only HIGHLIGHT, even though the builder accepts HIGHLIGHT_CONTOUR items as well.
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return panelListener;
    }
}
