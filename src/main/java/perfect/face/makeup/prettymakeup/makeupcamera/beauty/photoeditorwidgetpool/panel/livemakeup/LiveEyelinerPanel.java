/*
 * Applies eyeliner on the live camera from the colour list and the pattern list: the picked
 * colour, or the equal one the camera already applies, gets the eyeliner intensity, and the
 * request and its saved setting carry the pattern path and the colour's panel id as a palette.
 * EffectManager forwards the request to the attached camera and the outcome reaches
 * effectCallback.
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

/**
 * Live-camera eyeliner panel: one colour with the selected pattern, at the camera's eyeliner
 * intensity (there are no seek bars).
 */
public final class LiveEyelinerPanel extends BasePanel {
    /**
     * Sends the eyeliner page-view event when the sku panel asks for it.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    int getLayoutId() {
        // Same lists as the eyelash panel: patterns above, colours below.
        return R.layout.panel_camera_livemakeup_eyelashes;
    }

    @Override
    void applyEffect() {
        int colorPosition = adapter.getSelectedPosition();
        YMKPrimitiveData.Color color = adapter.getColorItem(colorPosition);
        YMKPrimitiveData.Color applied = MakeupCameraManager.getInstance().getColor(getBeautyMode());
        // An equal applied colour is reused so the intensity below lands on that object.
        if (applied != null && applied.equals(color)) {
            color = applied;
        }
        // Without a colour at the selected position the eyeliner is cleared, and nothing is saved
        // or sent.
        if (color == null) {
            clearEffect();
            return;
        }
        // A missing pattern still applies the colour, with a null pattern path.
        PatternItemView.PatternInfo patternInfo = selectionTracker.getItemAt(selectionTracker.getSelectedPosition());
        color.setIntensity(MakeupCameraManager.getIntensity(BeautyMode.EYE_LINES));
        ApplyEffectCtrl.EffectRequestBuilder builder = ApplyEffectBuilder.newBuilder(getBeautyMode())
                .setPattern(patternInfo != null ? patternInfo.path : null)
                .setPalette(adapter.getPanelId(colorPosition))
                .setColors(Collections.singletonList(color));
        // buildSetting(0) is stored before the request is built and sent, so it stays even if the
        // apply fails.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));
        CallbackBinder.addCallback(EffectManager.getInstance().apply(builder.build()), effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupData.getEyeLine();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }
}
