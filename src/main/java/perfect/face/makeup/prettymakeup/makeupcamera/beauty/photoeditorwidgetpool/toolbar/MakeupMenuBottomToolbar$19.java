/*
 * Ties one toolbar sub-item listener to the BeautyMode it is given. When entry completes, it
 * reports LipColor through the all-features click event only, with no second category event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$19 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$19(MakeupMenuBottomToolbar toolbar, BeautyMode lip) {
        // The toolbar qualifies this super call because SubItemClickListener is its inner class.
        toolbar.super(lip);
    }

    /**
     * Sends exactly one event.
     */
    @Override
    void onEnterComplete() {
        (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.LipColor)).send();
    }
}
