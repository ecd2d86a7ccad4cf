/*
 * Provides the eye shadow panel's SKU listener. Logging a page view sends a live camera feature
 * room page view for eye shadow.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

class EyeShadowEventListener extends CameraBasePanel.SkuPanelListener {

    EyeShadowEventListener(CameraEyeShadowPanel panel) {
        panel.super();
    }

    @Override
    public void logPageView() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
    }
}
