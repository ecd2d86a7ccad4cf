/*
 * Supplies the red-eye-removal specifics to the toggle panel: the boxed flag in the edit session
 * is read, written and reset to false. Switching applies a beautify task with history and refresh
 * through the stylist's redEyeRemovalSlot. The manual editing button is shown, and
 * resetViewerBuffer sends a feature-room page view for red-eye removal.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautify.toggle;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public class RedEyeRemovalPanel extends ToggleFeaturePanel {

    @Override
    void resetViewerBuffer() {
        final FeatureRoomPageView featureRoomPageView = new FeatureRoomPageView(YMKFeatures.EventFeature.RedEyeRemoval);
        featureRoomPageView.send();
    }

    @Override
    protected void writeValue(final DataEditCenter productToCommit, final boolean newState) {
        productToCommit.setRedEyeRemoval(newState);
    }

    @Override
    boolean hasValue(final DataEditCenter mNotNullEdit) {
        // Only a non-null flag counts as a value. readValue relies on this check, because unboxing
        // a null flag into setToggled would throw.
        return mNotNullEdit != null && mNotNullEdit.getRedEyeRemoval() != null;
    }

    @Override
    void readValue(final DataEditCenter mNotNullEdit) {
        setToggled(mNotNullEdit.getRedEyeRemoval());
    }

    @Override
    void resetValue(final DataEditCenter mNotNullEdit) {
        // Reset stores false in the session as well as turning the switch off, so afterwards
        // hasValue sees a value.
        mNotNullEdit.setRedEyeRemoval(false);
        setToggled(false);
    }

    @Override
    Stylist.StylistSlot setupButtons() {
        return Stylist.getInstance().redEyeRemovalSlot;
    }

    @Override
    BeautifierTaskInfo updateCompareButton() {
        return BeautifierTaskInfo.builder().applyBeautify().withHistory().withRefresh().build();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.RED_EYE_REMOVAL;
    }

    @Override
    protected int createTemplate() {
        return View.VISIBLE;
    }
}
