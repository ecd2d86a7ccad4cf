/*
 * Sends the skin toner panel's SKU page view, logged under the Foundation feature.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

class SkinTonerPanelListener extends CameraBasePanel.SkuPanelListener {
    final SkinTonerPanel panel;

    SkinTonerPanelListener(SkinTonerPanel skinTonerPanel) {
        // The qualified super call binds the inner SkuPanelListener to this panel as its outer
        // instance.
        skinTonerPanel.super();
        this.panel = skinTonerPanel;
    }

    @Override
    public void logPageView() {
        (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation)).send();
    }
}
