/*
 * Ties one toolbar sub-item listener to the BeautyMode it is given. When entry completes, it
 * reports Blush twice: once through the all-features click event and once through the face click
 * event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$32 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$32(MakeupMenuBottomToolbar toolbar, BeautyMode face) {
        // SubItemClickListener is an inner class of the toolbar, so the toolbar must qualify this
        // super call.
        toolbar.super(face);
    }

    /**
     * Sends the two events in order for Blush, all-features first.
     */
    @Override
    void onEnterComplete() {
        (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Blush)).send();
        (new FaceClicksEvent(YMKFeatures.EventFeature.Blush)).send();
    }
}
