/*
 * Ties one toolbar sub-item listener to the BeautyMode it is given. When entry completes, it
 * reports EyeBagRemoval twice: once through the all-features click event and once through the eye
 * click event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$13 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$13(MakeupMenuBottomToolbar toolbar, BeautyMode eye) {
        // SubItemClickListener is an inner class of the toolbar, so the toolbar must qualify this
        // super call.
        toolbar.super(eye);
    }

    /**
     * Sends the two events in order for EyeBagRemoval, all-features first.
     */
    @Override
    void onEnterComplete() {
        (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeBagRemoval)).send();
        (new EyeClicksEvent(YMKFeatures.EventFeature.EyeBagRemoval)).send();
    }
}
