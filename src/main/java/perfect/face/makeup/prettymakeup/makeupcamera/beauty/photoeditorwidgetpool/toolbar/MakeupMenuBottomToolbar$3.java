/*
 * Ties one toolbar sub-item listener to both a BeautyMode and an ItemSubType. When entry
 * completes, it reports FaceHighlight twice: once through the all-features click event and once
 * through the face click event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FaceClicksEvent;

class MakeupMenuBottomToolbar$3 extends MakeupMenuBottomToolbar.SubItemClickListener {
    MakeupMenuBottomToolbar$3(MakeupMenuBottomToolbar toolbar, BeautyMode face, ItemSubType subType) {
        // This uses the two-argument super constructor, passing the subtype along with the mode.
        // It must be qualified by the toolbar because SubItemClickListener is an inner class.
        toolbar.super(face, subType);
    }

    /**
     * Sends the two events in order for FaceHighlight, all-features first.
     */
    @Override
    void onEnterComplete() {
        (new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight)).send();
        (new FaceClicksEvent(YMKFeatures.EventFeature.FaceHighlight)).send();
    }
}
