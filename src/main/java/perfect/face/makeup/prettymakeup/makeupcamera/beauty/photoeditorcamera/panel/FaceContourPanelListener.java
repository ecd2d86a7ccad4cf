/*
 * Gives the face contour panel its own SKU panel listener, which sends a live camera feature room
 * page view for the face contour pattern feature whenever a page view is logged.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

class FaceContourPanelListener extends CameraBasePanel.SkuPanelListener
{
    FaceContourPanelListener(CameraFaceContourPanel panel)
    {
        panel.super();
    }

    @Override
    public void logPageView()
    {
        LiveCamFeatureRoomPageView skuPageView = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern);
        skuPageView.send();
    }
}
