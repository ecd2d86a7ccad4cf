/*
 * Sends the eye colour page-view event for an EyeColorPanel2. It is bound as an inner
 * PanelListener of that panel through the qualified super call, and logPageView sends an EyeColor
 * feature-room page view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

class EyeColorPanelListener extends MultiBrandBasePanel.PanelListener {
    final EyeColorPanel2 eyeColorPanel;

    EyeColorPanelListener(EyeColorPanel2 eyeColorPanel) {
        eyeColorPanel.super();
        this.eyeColorPanel = eyeColorPanel;
    }

    @Override
    public void logPageView() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
    }
}
