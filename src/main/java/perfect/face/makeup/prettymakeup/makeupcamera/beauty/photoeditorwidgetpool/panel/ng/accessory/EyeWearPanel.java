/*
 * Eyewear version of the accessory panel, linking the session's single eyewear state to
 * AccessoryPanelUtil, the stylist eyewear slot and the preview drawing. createTemplate applies the
 * session and refreshes the eyewear. When a state exists, it restores the auto-enabled flag and
 * marks the template ready. A picked SKU gets a fresh state with an empty guid and auto-enabled
 * off, and a pattern change stores the drawing info or null. updateCompareButton copies the
 * utility's state back into the session.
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExtraDownloadCategoryActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

public class EyeWearPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_WEAR;
    }

    @Override
    protected void createTemplate() {
        // The session is applied and the eyewear refreshed before the flag is restored below.
        AccessoryPanelUtil.applyEyeWear(this.getEditSession(), this.saveLookState());
        AccessoryPanelUtil.refreshEyeWear();
        if (this.getEditSession().getEyeWearState() != null) {
            boolean autoEnableEyeWear = getEditSession().getEyeWearState().isAutoEnabled();
            // Keyed by the raw pattern id from the session, not a normalized guid as in the
            // earrings panel.
            AccessoryPanelUtil.setEyeWearAutoEnabled(getPatternId(), autoEnableEyeWear);
            AccessoryPanelUtil.setTemplateReady(true);
        }
    }

    @Override
    @Nullable
    protected String getPatternId() {
        // Null when the session holds no eyewear state.
        return this.getEditSession().getEyeWearState() == null ? null : this.getEditSession().getEyeWearState().getPatternGuid();
    }

    @Override
    @Nullable
    protected YMKPrimitiveData.Mask getMask() {
        return this.getEditSession().getEyeWearState() == null ? null : this.getEditSession().getEyeWearState().getMask();
    }

    @Override
    protected void configureIntent(@NonNull Intent intent) {
        if (this.getActivity() != null) {
            // Opens the category download screen rather than the plain download screen, and sets
            // no hide-new-tab extra.
            intent.setClass(this.getActivity(), ExtraDownloadCategoryActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.EYE_WEAR));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_eyewear));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EYE_WEAR);
        }
    }

    @Override
    protected void onPatternChanged(String guid) {
        // Drawing info comes from the controller for this panel's beauty mode, and only when
        // VenusHelper has eyewear data; otherwise null is stored.
        AccessoryPanelUtil.setEyeWearDrawing(VenusHelper.getInstance().getEyeWearData() == null ? null : AccessoryDrawingCtrl.forMode(getBeautyMode()).getDrawingInfo());
        // Only the empty or null case changes the drawing here; a non-empty guid leaves it as it
        // is.
        if (TextUtils.isEmpty(guid)) {
            AccessoryDrawingCtrl.clearDrawing();
        }
    }

    @Override
    protected void updateCompareButton() {
        DataEditCenter.EyeWearState editState = AccessoryPanelUtil.getEyeWearState();
        // Replaces the session's eyewear state with the utility's current one.
        getEditSession().setEyeWearState(editState);
    }

    @Override
    void onSkuSelected(SkuMetadata sku) {
        NativeMakeupParams nativeMakeupParams = new NativeMakeupParams();
        // Starts from an empty pattern guid, a new NativeMakeupParams and auto-enabled false.
        getEditSession().setEyeWearState(new DataEditCenter.EyeWearState(
                sku,
                "",
                nativeMakeupParams,
                false
        ));
    }

    @Override
    void setupColorPicker() {
        // Only sends the EyeWear feature page-view event.
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeWear).send();
    }

    @Override
    Stylist.StylistSlot getSlot() {
        return Stylist.getInstance().eyeWearSlot;
    }

    @Override
    protected void setPanelEnabled(boolean enabled) {
        AccessoryPanelUtil.setEyeWearEnabled(enabled);
    }

    @Override
    DataEditCenter getEditCenter() {
        DataEditCenter dataEditCenter = new DataEditCenter(this.getEditSession());
        // When the session has an eyewear state, the center's eyewear pattern guid is set to the
        // empty string before the center is returned.
        if (this.getEditorState() != null) {
            dataEditCenter.getEyeWearState().setPatternGuid("");
        }
        return dataEditCenter;
    }

    @Override
    DataEditCenter.EditorState getEditorState() {
        return getEditSession().getEyeWearState();
    }

    @Override
    void configureSession() {
        // Same apply step that opens createTemplate, without the refresh or the flag restore.
        AccessoryPanelUtil.applyEyeWear(this.getEditSession(), this.saveLookState());
    }
}
