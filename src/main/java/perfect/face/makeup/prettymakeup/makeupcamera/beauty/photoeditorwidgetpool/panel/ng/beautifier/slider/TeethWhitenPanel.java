/*
 * Connects the beauty slider to the teeth-whitening strength in the edit session, passing the
 * committed slider integer to setTeethWhiten unchanged and reading the stored value back for
 * display. It also sends a feature-room page view for the teeth whitener and returns the stylist's
 * teethWhitenSlot to the base panel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public class TeethWhitenPanel extends BeautySliderPanel {

    @Override
    void createTemplate() {
        final FeatureRoomPageView featureRoomPageView = new FeatureRoomPageView(YMKFeatures.EventFeature.TeethWhitener);
        featureRoomPageView.send();
    }

    @Override
    protected void writeValue(final DataEditCenter notNullEdit, final int productToCommit) {
        notNullEdit.setTeethWhiten(productToCommit);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.TEETH_WHITENER;
    }

    @Override
    protected float readValue(final DataEditCenter notNullEdit) {
        // A null edit or a negative stored value reads as 0. Zero and positive values pass through
        // as stored.
        return notNullEdit != null && notNullEdit.getTeethWhiten() >= 0 ? notNullEdit.getTeethWhiten() : 0;
    }

    @Override
    Stylist.StylistSlot resetViewerBuffer() {
        return Stylist.getInstance().teethWhitenSlot;
    }
}
