/*
 * Adapts the shared AccessoryPanel flow to the hair band accessory. Every state read and write
 * goes through the edit session's hair band state and AccessoryPanelUtil's hair band helpers.
 * Picking a SKU or refreshing the compare view replaces the hair band through setHairBand.
 * createTemplate and configureSession both initialise the hair band editor from saveLookState(),
 * and the mask and pattern GUID getters return null while no hair band state exists.
 * onPatternChanged keeps the preview drawing in step with VenusHelper's hair band data.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory;

import android.content.Intent;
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

public class HairBandAccessoryPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_BAND;
    }

    @Override
    protected void createTemplate() {
        // The editor is initialised before the null check below, so that check sees whatever state
        // this call leaves, and the pattern reset runs before the flags below are set.
        AccessoryPanelUtil.initHairBandEditor(getEditSession(), saveLookState());
        AccessoryPanelUtil.resetPatternState();
        // With no hair band state, the selection and applied flags stay as the reset left them.
        if (getEditSession().getHairBandState() != null) {
            boolean isSelect = getEditSession().getHairBandState().isReady();
            // Selection follows isReady and is keyed by the current pattern GUID, while applied is
            // set to true whether or not the state is ready.
            AccessoryPanelUtil.setPatternSelection(getPatternId(), isSelect);
            AccessoryPanelUtil.setPatternApplied(true);
        }
    }

    @Override
    protected void setPanelEnabled(boolean isEnabled) {
        AccessoryPanelUtil.setHairBandEnabled(isEnabled);
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return getEditSession().getHairBandState() == null ? null : getEditSession().getHairBandState().getMask();
    }

    @Override
    protected String getPatternId() {
        return getEditSession().getHairBandState() == null ? null : getEditSession().getHairBandState().getPatternGuid();
    }

    @Override
    void setupColorPicker() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.HairBand).send();
    }

    @Override
    DataEditCenter.EditorState getEditorState() {
        return getEditSession().getHairBandState();
    }

    @Override
    protected void configureIntent(Intent intent) {
        // Without an attached activity the intent is returned untouched, since setClass needs a
        // Context.
        if (getActivity() == null) {
            return;
        }
        intent.setClass(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.HAIR_BAND));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_hair_band));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAIR_BAND);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
    }

    @Override
    Stylist.StylistSlot getSlot() {
        return Stylist.getInstance().hairBandSlot;
    }

    @Override
    void onSkuSelected(SkuMetadata sku) {
        NativeMakeupParams paramPillow = new NativeMakeupParams();
        // Each pick sends a new request built from the SKU, an empty string, a fresh
        // NativeMakeupParams and false, replacing the hair band held by the session.
        getEditSession().setHairBand(new DataEditCenter.HairBandEditRequest(sku, "", paramPillow, false));
    }

    @Override
    protected void updateCompareButton() {
        // The request is built entirely by AccessoryPanelUtil, and this panel only hands it to the
        // session.
        DataEditCenter.HairBandEditRequest request = AccessoryPanelUtil.createHairBandRequest();
        getEditSession().setHairBand(request);
    }

    @Override
    void configureSession() {
        AccessoryPanelUtil.initHairBandEditor(getEditSession(), saveLookState());
    }

    @Override
    DataEditCenter getEditCenter() {
        DataEditCenter center = new DataEditCenter(getEditSession());
        // getEditorState reads the session, but the GUID is blanked on the new center's hair band
        // state, so the blanking happens only when the session has a hair band state; otherwise
        // the center is returned as built.
        if (getEditorState() != null) {
            center.getHairBandState().setPatternGuid("");
        }
        return center;
    }

    @Override
    protected void onPatternChanged(String activePattern) {
        VenusHelper venusHelper = VenusHelper.getInstance();
        // The drawing is set to null when VenusHelper's hair band data is null; otherwise it comes from the
        // controller for this beauty mode.
        AccessoryPanelUtil.setHairBandDrawing(venusHelper.getHairBandData() == null ? null : AccessoryDrawingCtrl.forMode(getBeautyMode()).getDrawingInfo());
        // TextUtils.isEmpty treats null and "" alike, so either one clears the drawing after the
        // drawing info above has been passed on.
        if (TextUtils.isEmpty(activePattern)) {
            AccessoryDrawingCtrl.clearDrawing();
        }
    }
}
