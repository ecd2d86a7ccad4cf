/*
 * Hat version of the accessory panel, linking the session's hat state to AccessoryPanelUtil, the
 * stylist hat slot and the preview drawing. createTemplate applies the session and refreshes the
 * hat. When a hat state exists, it restores the auto-enabled flag under the raw pattern id and
 * marks the template ready. A picked SKU gets a fresh state with an empty guid and auto-enabled
 * off. A pattern change stores the drawing info or null and clears the drawing for an empty guid,
 * and updateCompareButton copies the utility's state back into the session.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExtraDownloadActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

public class HatPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAT;
    }

    @Override
    protected void createTemplate() {
        // The session is applied and the hat refreshed before the flag is restored below.
        AccessoryPanelUtil.applyHat(this.getEditSession(), this.saveLookState());
        AccessoryPanelUtil.refreshHat();
        if (this.getEditSession().getHatState() != null) {
            boolean autoEnableHat = getEditSession().getHatState().isAutoEnabled();
            // Keyed by the raw pattern id, not a normalized guid as in the earrings panel.
            AccessoryPanelUtil.setHatAutoEnabled(getPatternId(), autoEnableHat);
            AccessoryPanelUtil.setTemplateReady(true);
        }
    }

    @Override
    @Nullable
    protected String getPatternId() {
        // Null when the session holds no hat state.
        return this.getEditSession().getHatState() == null ? null : this.getEditSession().getHatState().getPatternGuid();
    }

    @Override
    @Nullable
    protected YMKPrimitiveData.Mask getMask() {
        return this.getEditSession().getHatState() == null ? null : this.getEditSession().getHatState().getMask();
    }

    @Override
    protected void configureIntent(@NonNull Intent intent) {
        // Without an attached activity the intent is left as it was passed in.
        if (this.getActivity() != null) {
            // Uses the plain download screen and asks it to hide its top new tab, as the earrings
            // panel does.
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.HAT));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_hat));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAT);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void onPatternChanged(String guid) {
        // Drawing info is taken from the controller for the HAT mode only when VenusHelper has hat
        // data; otherwise null is stored.
        AccessoryPanelUtil.setHatDrawing((VenusHelper.getInstance().getHatData() == null) ? null : AccessoryDrawingCtrl.forMode(getBeautyMode()).getDrawingInfo());
        // Only the empty or null case changes the drawing; a non-empty guid leaves it as it is.
        if (TextUtils.isEmpty(guid)) {
            AccessoryDrawingCtrl.clearDrawing();
        }
    }

    @Override
    protected void updateCompareButton() {
        DataEditCenter.HatState editState = AccessoryPanelUtil.getHatState();
        // Replaces the session's hat state with the utility's current one.
        getEditSession().setHatState(editState);
    }

    @Override
    void onSkuSelected(SkuMetadata sku) {
        NativeMakeupParams nativeMakeupParams = new NativeMakeupParams();
        // Starts from an empty pattern guid, a new NativeMakeupParams and auto-enabled false.
        getEditSession().setHatState(new DataEditCenter.HatState(
                sku,
                "",
                nativeMakeupParams,
                false));
    }

    @Override
    void setupColorPicker() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Hat).send();
    }

    @Override
    Stylist.StylistSlot getSlot() {
        return Stylist.getInstance().hatSlot;
    }

    @Override
    DataEditCenter getEditCenter() {
        DataEditCenter dataEditCenter = new DataEditCenter(this.getEditSession());
        // When the session has a hat state, the center's hat pattern guid is set to the empty
        // string before the center is returned.
        if (this.getEditorState() != null) {
            dataEditCenter.getHatState().setPatternGuid("");
        }
        return dataEditCenter;
    }

    @Override
    DataEditCenter.EditorState getEditorState() {
        return getEditSession().getHatState();
    }

    @Override
    protected void setPanelEnabled(boolean enabled) {
        AccessoryPanelUtil.setHatEnabled(enabled);
    }

    @Override
    void configureSession() {
        // Same apply step that opens createTemplate, without the refresh or the flag restore.
        AccessoryPanelUtil.applyHat(this.getEditSession(), this.saveLookState());
    }
}
