/*
 * Earrings version of the accessory panel, linking the edit session's earrings state to
 * AccessoryPanelUtil, the stylist earrings slot and the earring preview drawing. createTemplate
 * applies the session to the look and refreshes both ears. If an earrings state exists, it then
 * copies each ear's auto-enabled and enabled flags, keyed by the normalized pattern id, before
 * marking the template ready. Picking a SKU writes a fresh state with an empty guid, two new
 * native params and all four flags off. A pattern change turns both ears on and then updates or
 * clears the drawing, and updateCompareButton copies the utility's current state back into the
 * session.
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

public class EarringsPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EARRINGS;
    }

    @Override
    protected void createTemplate() {
        // The session is applied and both ears refreshed before any flags are restored below.
        AccessoryPanelUtil.applyEarrings(this.getEditSession(), this.saveLookState());
        AccessoryPanelUtil.refreshLeftEarring();
        AccessoryPanelUtil.refreshRightEarring();
        // With no earrings state, the flags are not restored and the template is not marked ready
        // by this method.
        if (this.getEditSession().getEarringsState() != null) {
            boolean autoEnableLeftEarring = getEditSession().getEarringsState().isLeftEarringAutoEnabled();
            boolean autoEnableRightEarring = getEditSession().getEarringsState().isRightEarringAutoEnabled();
            boolean enableLeftEarring = getEditSession().getEarringsState().isLeftEarringEnabled();
            boolean enableRightEarring = getEditSession().getEarringsState().isRightEarringEnabled();

            // Normalized the same way as in onPatternChanged, so both paths key the ear flags by
            // the same form of the id.
            String patternId = Stylist.normalizeGuid(this.getPatternId());
            AccessoryPanelUtil.setLeftEarringAutoEnabled(patternId, autoEnableLeftEarring);
            AccessoryPanelUtil.setRightEarringAutoEnabled(patternId, autoEnableRightEarring);
            AccessoryPanelUtil.setLeftEarringEnabled(patternId, enableLeftEarring);
            AccessoryPanelUtil.setRightEarringEnabled(patternId, enableRightEarring);
            AccessoryPanelUtil.setTemplateReady(true);
        }
    }

    @Override
    @Nullable
    protected String getPatternId() {
        // Null when the session holds no earrings state.
        return this.getEditSession().getEarringsState() == null ? null : this.getEditSession().getEarringsState().getPatternGuid();
    }

    @Override
    @Nullable
    protected YMKPrimitiveData.Mask getMask() {
        return this.getEditSession().getEarringsState() == null ? null : this.getEditSession().getEarringsState().getMask();
    }

    @Override
    protected void configureIntent(@NonNull Intent intent) {
        // Without an attached activity the intent is left as it was passed in.
        if (this.getActivity() != null) {
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            // The extras give the download page the earrings category id, title and type, and ask
            // it to hide its top new tab.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.EARRINGS));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_earrings));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EARRINGS);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void onPatternChanged(String guid) {
        String patternId = Stylist.normalizeGuid(guid);
        // A new pattern turns both ears on, replacing any enabled flags restored from the session.
        AccessoryPanelUtil.setLeftEarringEnabled(patternId, true);
        AccessoryPanelUtil.setRightEarringEnabled(patternId, true);
        // Each ear gets drawing info only when VenusHelper holds data for that ear; otherwise null
        // is stored for it.
        AccessoryPanelUtil.setLeftEarringDrawing((VenusHelper.getInstance().getLeftEarringData() == null) ? null : AccessoryDrawingCtrl.forType(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).getDrawingInfo());
        AccessoryPanelUtil.setRightEarringDrawing(VenusHelper.getInstance().getRightEarringData() == null ? null : AccessoryDrawingCtrl.forType(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).getDrawingInfo());
        // An empty or null guid clears the drawing. Any other guid calls updateDrawing, which the
        // eyewear and hat panels do not do.
        if (TextUtils.isEmpty(guid)) {
            AccessoryDrawingCtrl.clearDrawing();
        } else {
            AccessoryDrawingCtrl.updateDrawing();
        }
    }

    @Override
    protected void updateCompareButton() {
        DataEditCenter.EarringsState editState = AccessoryPanelUtil.getEarringsState();
        // Replaces the session's earrings state with the utility's current one.
        getEditSession().setEarringsState(editState);
    }

    @Override
    void onSkuSelected(SkuMetadata sku) {
        NativeMakeupParams nativeMakeupParams1 = new NativeMakeupParams();
        NativeMakeupParams nativeMakeupParams2 = new NativeMakeupParams();
        // Starts from an empty pattern guid, two new NativeMakeupParams objects and all four
        // booleans false.
        getEditSession().setEarringsState(new DataEditCenter.EarringsState(
                sku,
                "",
                nativeMakeupParams1,
                nativeMakeupParams2,
                false,
                false,
                false,
                false
        ));
    }

    @Override
    void setupColorPicker() {
        // Only sends the Earrings feature page-view event; no picker is built in this class.
        new FeatureRoomPageView(YMKFeatures.EventFeature.Earrings).send();
    }

    @Override
    Stylist.StylistSlot getSlot() {
        // Returns the earrings slot of the shared Stylist instance.
        return Stylist.getInstance().earringsSlot;
    }

    @Override
    DataEditCenter getEditCenter() {
        DataEditCenter dataEditCenter = new DataEditCenter(this.getEditSession());
        // When the session has an earrings state, the center's earrings pattern guid is set to the
        // empty string before the center is returned.
        if (this.getEditorState() != null) {
            dataEditCenter.getEarringsState().setPatternGuid("");
        }
        return dataEditCenter;
    }

    @Override
    DataEditCenter.EditorState getEditorState() {
        return getEditSession().getEarringsState();
    }

    @Override
    protected void setPanelEnabled(boolean enabled) {
        AccessoryPanelUtil.setEarringsEnabled(enabled);
    }

    @Override
    void configureSession() {
        // Same apply step that opens createTemplate, without refreshing the ears or restoring
        // flags.
        AccessoryPanelUtil.applyEarrings(this.getEditSession(), this.saveLookState());
    }
}
