/*
 * Supplies the blemish-removal specifics to the toggle panel: the boxed flag in the edit session
 * is read, written and reset to false, and an unset flag counts as having no value. The switch
 * applies a beautify task with history and refresh through the stylist's blemishRemovalSlot. The
 * manual editing button stays hidden, and resetViewerBuffer sends a feature-room page view for
 * blemish removal.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautify.toggle;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public class BlemishRemovalPanel extends ToggleFeaturePanel {

    @Override
    void resetViewerBuffer() {
        final FeatureRoomPageView featureRoomPageView = new FeatureRoomPageView(YMKFeatures.EventFeature.BlemishRemoval);
        featureRoomPageView.send();
    }

    @Override
    protected void writeValue(final DataEditCenter mNotNullEdit, final boolean newState) {
        mNotNullEdit.setBlemishRemoval(newState);
    }

    @Override
    boolean hasValue(final DataEditCenter mNotNullEdit) {
        // A null flag counts as no value, so the base panel resets to false instead of calling
        // readValue. Unboxing a null flag into setToggled would throw.
        return mNotNullEdit != null && mNotNullEdit.getBlemishRemoval() != null;
    }

    @Override
    void readValue(final DataEditCenter mNotNullEdit) {
        setToggled(mNotNullEdit.getBlemishRemoval());
    }

    @Override
    void resetValue(final DataEditCenter mNotNullEdit) {
        mNotNullEdit.setBlemishRemoval(false);
        setToggled(false);
    }

    @Override
    Stylist.StylistSlot setupButtons() {
        return Stylist.getInstance().blemishRemovalSlot;
    }

    @Override
    BeautifierTaskInfo updateCompareButton() {
        return BeautifierTaskInfo.builder().applyBeautify().withHistory().withRefresh().build();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLEMISH_REMOVAL;
    }

    @Override
    protected int createTemplate() {
        return View.INVISIBLE;
    }
}
