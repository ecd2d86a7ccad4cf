/*
 * Ties one toolbar sub-item listener to the BeautyMode it is given. When entry completes, it
 * reports Eyebrows twice: once through the all-features click event and once through the eye click
 * event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$15 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$15(MakeupMenuBottomToolbar toolbar, BeautyMode eye) {
        // SubItemClickListener is an inner class of the toolbar, so the toolbar must qualify this
        // super call.
        toolbar.super(eye);
    }

    /**
     * Eyebrows is sent through the eye click event here, not through a separate one.
     */
    @Override
    void onEnterComplete() {
        (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Eyebrows)).send();
        (new EyeClicksEvent(YMKFeatures.EventFeature.Eyebrows)).send();
    }
}
