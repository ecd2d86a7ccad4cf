/*
 * Gives the shared AccessoryPanel flow its necklace behaviour by sending state reads and writes to
 * the edit session's necklace state and AccessoryPanelUtil's necklace helpers. A chosen SKU or a
 * compare refresh replaces the necklace through setNecklace. createTemplate and configureSession
 * both run the necklace editor setup with saveLookState(), and the mask and pattern GUID getters
 * yield null until a necklace state exists. onPatternChanged updates the necklace preview drawing
 * from VenusHelper and clears it when no pattern is active.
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

public class NecklaceAccessoryPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.NECKLACE;
    }

    @Override
    protected void createTemplate() {
        // Setup runs before the state is read below, and the necklace-specific pattern reset runs
        // before the flags are set.
        AccessoryPanelUtil.initNecklaceEditor(getEditSession(), saveLookState());
        AccessoryPanelUtil.resetNecklacePatternState();
        // If no necklace state exists, both flags keep their reset values.
        if (getEditSession().getNecklaceState() != null) {
            boolean isSelect = getEditSession().getNecklaceState().isReady();
            // Unlike the pattern-keyed selection call, only the ready flag is passed here, and
            // applied becomes true even when the state is not ready.
            AccessoryPanelUtil.setNecklaceSelection(isSelect);
            AccessoryPanelUtil.setPatternApplied(true);
        }
    }

    @Override
    protected void setPanelEnabled(boolean isEnabled) {
        AccessoryPanelUtil.setNecklaceEnabled(isEnabled);
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return getEditSession().getNecklaceState() == null ? null : getEditSession().getNecklaceState().getMask();
    }

    @Override
    protected String getPatternId() {
        return getEditSession().getNecklaceState() == null ? null : getEditSession().getNecklaceState().getPatternGuid();
    }

    @Override
    void setupColorPicker() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Necklace).send();
    }

    @Override
    DataEditCenter.EditorState getEditorState() {
        return getEditSession().getNecklaceState();
    }

    @Override
    protected void configureIntent(Intent intent) {
        // A detached fragment has no Context for setClass, so the intent is left as given.
        if (getActivity() == null) {
            return;
        }
        intent.setClass(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.NECKLACE));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_necklace));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.NECKLACE);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
    }

    @Override
    Stylist.StylistSlot getSlot() {
        return Stylist.getInstance().necklaceSlot;
    }

    @Override
    void onSkuSelected(SkuMetadata sku) {
        NativeMakeupParams paramPillow = new NativeMakeupParams();
        // A fresh NativeMakeupParams, an empty string and false go with the SKU in each request,
        // and the request overwrites the session's necklace.
        getEditSession().setNecklace(new DataEditCenter.NecklaceEditRequest(sku, "", paramPillow, false));
    }

    @Override
    protected void updateCompareButton() {
        // The request comes wholly from AccessoryPanelUtil and is passed straight to the session.
        DataEditCenter.NecklaceEditRequest request = AccessoryPanelUtil.createNecklaceRequest();
        getEditSession().setNecklace(request);
    }

    @Override
    void configureSession() {
        AccessoryPanelUtil.initNecklaceEditor(getEditSession(), saveLookState());
    }

    @Override
    DataEditCenter getEditCenter() {
        DataEditCenter center = new DataEditCenter(getEditSession());
        // The null test is on the session's necklace state, yet the empty GUID is written to the
        // new center's copy; when the session has no necklace state, the center is returned
        // unchanged.
        if (getEditorState() != null) {
            center.getNecklaceState().setPatternGuid("");
        }
        return center;
    }

    @Override
    protected void onPatternChanged(String activePattern) {
        VenusHelper venusHelper = VenusHelper.getInstance();
        // This panel checks the necklace data, where the hair band panel checks the hair band data; if it is null, the necklace
        // drawing is set to null.
        AccessoryPanelUtil.setNecklaceDrawing(venusHelper.getNecklaceData() == null ? null : AccessoryDrawingCtrl.forMode(getBeautyMode()).getDrawingInfo());
        // A null or empty pattern clears the drawing, and this happens after setNecklaceDrawing
        // has already received the latest drawing info.
        if (TextUtils.isEmpty(activePattern)) {
            AccessoryDrawingCtrl.clearDrawing();
        }
    }
}
