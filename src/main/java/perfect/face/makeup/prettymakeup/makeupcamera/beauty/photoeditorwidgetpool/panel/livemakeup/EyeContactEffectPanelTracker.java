/*
 * Sends the eye color feature-room page view on behalf of the eye contact panel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

class EyeContactEffectPanelTracker extends BasePanel.PanelListener {

    EyeContactEffectPanelTracker(EyeContactEffectPanel panel) {
        // The qualified super call binds this inner PanelListener to the given panel.
        panel.super();
    }

    @Override
    public void logPageView() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
    }
}
