/*
 * Click listener for one beauty-mode sub-item of the makeup bottom toolbar. Once entering the item
 * completes, it records a SkinSmoothener click: the all-features event is sent first, then the
 * face event is reported.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$35 extends MakeupMenuBottomToolbar.SubItemClickListener {
    /**
     * toolbar.super ties this inner-class listener to the given toolbar instance.
     */
    MakeupMenuBottomToolbar$35(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.SkinSmoothener).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.SkinSmoothener).report();
    }
}
