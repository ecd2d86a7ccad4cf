/*
 * Supplies the face-contour panel's SKU callback: it returns the panel's skuController as the
 * primary SKU controller, and for page views it sends a FeatureRoomPageView event tagged
 * FaceContourPattern.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

class FaceContourPanel$21 extends EditingSessionPanel.SkuPanelCallback {

   final FaceContourPanel panel;

   FaceContourPanel$21(FaceContourPanel panel) {
      // The qualified super call ties this callback to the given panel instance, which
      // SkuPanelCallback needs as an inner class of EditingSessionPanel.
      panel.super();
      this.panel = panel;
   }

   @Override
   public SkuController getPrimarySkuPanel() {
      return this.panel.skuController;
   }


   @Override
   public void logPageView() {
      (new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern)).send();
   }

}
