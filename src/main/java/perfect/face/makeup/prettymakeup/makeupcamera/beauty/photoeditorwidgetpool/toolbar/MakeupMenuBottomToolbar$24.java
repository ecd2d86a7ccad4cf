/*
 * Ties one toolbar sub-item listener to the BeautyMode it is given. When entry completes, it
 * reports EyeWear through the all-features click event only, with no eye click event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;

class MakeupMenuBottomToolbar$24 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$24(MakeupMenuBottomToolbar toolbar, BeautyMode loadingMode) {
        // The toolbar qualifies this super call because SubItemClickListener is its inner class.
        toolbar.super(loadingMode);
    }

    /**
     * Sends exactly one event.
     */
    @Override
    void onEnterComplete() {
        (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeWear)).send();
    }
}
