/*
 * Drives the live-camera foundation panel, which maps to the SKIN_TONER beauty mode. The adapter's
 * selected category gives the color and palette, and applyEffect saves the setting and sends the
 * request to EffectManager. No pattern is set on the request, and intensity is fixed at the
 * SKIN_TONER default.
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

public final class LiveFoundationPanel extends BasePanel {
    /**
     * Only logs a Foundation page view; the rest of the listener comes from PanelListener.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_foundation;
    }

    @Override
    void applyEffect() {
        int categoryPosition = adapter.getSelectedPosition();
        YMKPrimitiveData.Color data = adapter.getColorItem(categoryPosition);
        // An equal color already applied for SKIN_TONER replaces the adapter's item, so the
        // intensity set below is written onto the applied instance.
        YMKPrimitiveData.Color appliedData = MakeupCameraManager.getInstance().getColor(getBeautyMode());
        if (appliedData != null && appliedData.equals(data)) {
            data = appliedData;
        }
        // A missing color for the selected category clears the effect and sends nothing.
        if (data == null) {
            clearEffect();
        } else {
            data.setIntensity(MakeupCameraManager.getDefaultIntensity(BeautyMode.SKIN_TONER));
            // Unlike the eyelash and eyebrow panels, only palette and colors are set, with no
            // pattern or SKU request.
            ApplyEffectCtrl.EffectRequestBuilder builder =
                    ApplyEffectBuilder.newBuilder(getBeautyMode())
                            .setPalette(adapter.getPanelId(categoryPosition))
                            .setColors(Collections.singletonList(data));
            // The setting is saved before the request is built and applied, so both use the same
            // builder state.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));
            ApplyEffectCtrl.EffectRequest req = builder.build();
            CallbackBinder.addCallback(EffectManager.getInstance().apply(req), effectCallback, CallingThread.ANY);
        }
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupData.getSkinToner();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    @Override
    void onShown(int patternPosition) {

    }
}
