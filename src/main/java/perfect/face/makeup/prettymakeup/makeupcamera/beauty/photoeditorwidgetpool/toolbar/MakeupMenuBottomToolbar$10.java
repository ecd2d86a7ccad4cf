/*
 * Ties one toolbar sub-item listener to the BeautyMode it is given. When entry completes, it
 * reports EyeShadow twice: once through the all-features click event and once through the eye
 * click event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$10 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$10(MakeupMenuBottomToolbar toolbar, BeautyMode eye) {
        // The qualified super call is needed because SubItemClickListener is an inner class and
        // needs an enclosing toolbar.
        toolbar.super(eye);
    }

    /**
     * Sends the two events in order, all-features first.
     */
    @Override
    void onEnterComplete() {
        (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeShadow)).send();
        (new EyeClicksEvent(YMKFeatures.EventFeature.EyeShadow)).send();
    }
}
