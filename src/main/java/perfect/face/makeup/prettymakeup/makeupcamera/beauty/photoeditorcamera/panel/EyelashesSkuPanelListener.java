/*
 * SKU panel listener for the eyelash panel; on a page view it sends an eyelashes live-camera
 * feature event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

class EyelashesSkuPanelListener extends CameraBasePanel.SkuPanelListener {
    final CameraEyelashesPanel panel;

    EyelashesSkuPanelListener(final CameraEyelashesPanel panel) {
        // Makes the given panel the enclosing instance of the inherited inner listener class.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void logPageView() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
    }
}
