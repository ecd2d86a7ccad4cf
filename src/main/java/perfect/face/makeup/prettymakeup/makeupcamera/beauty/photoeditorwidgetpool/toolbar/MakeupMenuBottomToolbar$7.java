/*
 * Click listener for one beauty-mode sub-item of the makeup bottom toolbar. Once entering the item
 * completes, it records a Mustache click through three events, in order: the all-features click,
 * the face click and a feature-room page view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FaceClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;

class MakeupMenuBottomToolbar$7 extends MakeupMenuBottomToolbar.SubItemClickListener {
    /**
     * toolbar.super ties this inner-class listener to the given toolbar instance.
     */
    MakeupMenuBottomToolbar$7(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Mustache).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.Mustache).report();
        new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache).report();
    }
}
