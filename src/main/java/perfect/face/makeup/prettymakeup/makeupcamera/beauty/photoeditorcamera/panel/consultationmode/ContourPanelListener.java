/*
 * Sends the face contour page-view event for a ContourPanel. It is bound as an inner PanelListener
 * of that panel through the qualified super call, and logPageView sends a FaceContourPattern
 * feature-room page view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

class ContourPanelListener extends MultiBrandBasePanel.PanelListener {
    final ContourPanel contourPanel;

    ContourPanelListener(ContourPanel contourPanel) {
        contourPanel.super();
        this.contourPanel = contourPanel;
    }

    @Override
    public void logPageView() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
    }
}
