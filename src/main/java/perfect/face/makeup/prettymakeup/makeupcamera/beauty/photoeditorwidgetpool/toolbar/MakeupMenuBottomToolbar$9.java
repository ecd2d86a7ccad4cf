/*
 * Click listener for one beauty-mode sub-item of the makeup bottom toolbar. Once entering the item
 * completes, it records an Eyelashes click: the all-features event is sent first, then the eye
 * event is reported.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EyeClicksEvent;

class MakeupMenuBottomToolbar$9 extends MakeupMenuBottomToolbar.SubItemClickListener {
    /**
     * toolbar.super ties this inner-class listener to the given toolbar instance.
     */
    MakeupMenuBottomToolbar$9(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Eyelashes).send();
        new EyeClicksEvent(YMKFeatures.EventFeature.Eyelashes).report();
    }
}
