/*
 * Connects the beauty slider to the skin-smoothing strength in the edit session, reading it back
 * for display and storing each committed slider integer as a float, for example 40 as 40.0. It
 * also sends a feature-room page view for the skin smoothener and returns the stylist's
 * skinSmoothSlot to the base panel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public class SkinSmoothPanel extends BeautySliderPanel {

    @Override
    void createTemplate() {
        final FeatureRoomPageView featureRoomPageView = new FeatureRoomPageView(YMKFeatures.EventFeature.SkinSmoothener);
        featureRoomPageView.send();
    }

    @Override
    protected void writeValue(final DataEditCenter notNullEdit, final int productToCommit) {
        notNullEdit.setSkinSmooth((float)productToCommit);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_SMOOTHER;
    }

    @Override
    protected float readValue(final DataEditCenter notNullEdit) {
        // A null edit and a negative stored value both read as 0.
        return notNullEdit != null && notNullEdit.getSkinSmooth() >= 0 ? notNullEdit.getSkinSmooth() : 0;
    }

    @Override
    Stylist.StylistSlot resetViewerBuffer() {
        return Stylist.getInstance().skinSmoothSlot;
    }
}
