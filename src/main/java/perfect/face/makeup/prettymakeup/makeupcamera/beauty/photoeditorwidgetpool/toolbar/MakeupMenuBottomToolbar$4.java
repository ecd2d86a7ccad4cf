/*
 * Click listener for one beauty-mode sub-item of the makeup bottom toolbar. Once entering the item
 * completes, it records a FaceContourPattern click: the all-features event is sent first, then the
 * face event is reported.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$4 extends MakeupMenuBottomToolbar.SubItemClickListener {
    /**
     * Passes a sub-type as well as the mode to the listener base, and toolbar.super ties it to
     * that toolbar instance.
     */
    MakeupMenuBottomToolbar$4(MakeupMenuBottomToolbar toolbar, BeautyMode mode, ItemSubType subType) {
        toolbar.super(mode, subType);
    }

    @Override
    void onEnterComplete() {
        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
        new FaceClicksEvent(YMKFeatures.EventFeature.FaceContourPattern).report();
    }
}
