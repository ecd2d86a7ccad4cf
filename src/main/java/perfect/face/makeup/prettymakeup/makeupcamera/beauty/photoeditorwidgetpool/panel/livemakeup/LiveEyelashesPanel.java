/*
 * Drives the live-camera eyelashes panel. The adapter's selected category gives the color and
 * palette, selectionTracker gives the pattern, and applyEffect saves the setting and sends the
 * request to EffectManager. Intensity is fixed at the EYE_LASHES default and is not taken from any
 * control.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;

public final class LiveEyelashesPanel extends BasePanel {
    /**
     * Only logs an Eyelashes page view; everything else comes from PanelListener.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }

    @Override
    void applyEffect() {
        int categoryPosition = adapter.getSelectedPosition();
        YMKPrimitiveData.Color data = adapter.getColorItem(categoryPosition);
        // An equal color already applied for EYE_LASHES replaces the adapter's item, so the
        // default intensity set below lands on the applied instance.
        YMKPrimitiveData.Color appliedData = MakeupCameraManager.getInstance().getColor(getBeautyMode());
        if (appliedData != null && appliedData.equals(data)) {
            data = appliedData;
        }
        // A missing color for the selected category clears the effect instead of sending a
        // request.
        if (data == null) {
            clearEffect();
        } else {
            int patternPosition = selectionTracker.getSelectedPosition();
            // The pattern comes from selectionTracker, not the adapter. A null item sends a null
            // pattern path.
            PatternItemView.PatternInfo patternInfo = selectionTracker.getItemAt(patternPosition);
            data.setIntensity(MakeupCameraManager.getDefaultIntensity(BeautyMode.EYE_LASHES));
            ApplyEffectCtrl.EffectRequestBuilder builder =
                    ApplyEffectBuilder.newBuilder(getBeautyMode())
                            .setPattern(patternInfo != null ? patternInfo.path : null)
                            .setPalette(adapter.getPanelId(categoryPosition))
                            .setColors(Collections.singletonList(data));
            // The setting is saved from the builder before the request is built and applied,
            // keeping the stored setting in step with what is sent.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));
            ApplyEffectCtrl.EffectRequest req = builder.build();
            // effectCallback is attached to the future returned by EffectManager with
            // CallingThread.ANY.
            CallbackBinder.addCallback(EffectManager.getInstance().apply(req), effectCallback, CallingThread.ANY);
        }
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupData.getEyeLash();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    @Override
    void onShown(int patternPosition) {

    }
}
