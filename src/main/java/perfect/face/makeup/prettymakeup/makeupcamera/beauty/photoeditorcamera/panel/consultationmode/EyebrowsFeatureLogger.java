/*
 * Panel listener for EyebrowPanel that logs an Eyebrows feature page view; the qualified super
 * call binds it to the given panel instance.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

class EyebrowsFeatureLogger extends OneBrandBasePanel.TryoutPanelListener {
    EyebrowsFeatureLogger(EyebrowPanel panel) {
        panel.super();
    }

    @Override
    public void logPageView() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
    }
}
