/*
 * Builds the live eyeliner effect for the consultation camera from the selected palette row and
 * pattern, using a LivePaletteAdapter in EYE_LINE mode and the layout and adapters supplied by
 * ConsultationPanel. createLiveFilter resolves a single color for the selection and clears the
 * effect when there is none. Otherwise it saves the setting through PanelDataCenter and blocks
 * until the camera's effect controller has applied the request.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public final class EyelinerPanel2 extends ConsultationPanel {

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
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getRenderer().getLiveFilter();
        if (filter == null) {
            return null;
        }
        if (!isPatternSelected()) {
            return null;
        }
        // The palette row's guid goes to setPaletteGuid and the pattern item's guid in colorsName
        // to setPatternGuid.
        String patternGuid = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
        String colorsName = patternAdapter.getSelectedItem().getGuid();
        YMKPrimitiveData.Color color = getSelectedColor(skuController, getBeautyMode(), paletteAdapter);

        // When no color matches the selection, the eyeliner effect is cleared and no filter is
        // returned.
        if (color == null) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectRequestBuilder requestBuilder = cameraController.getApplyEffectCtrl().getRequestFactory()
                .create(getBeautyMode())
                .setPatternGuid(colorsName)
                .setPaletteGuid(patternGuid)
                .setColors(Collections.singletonList(color));
        // The setting is saved before the request is applied, so it stays stored even if applying
        // fails.
        PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder
                .getSetting(0) );
        ApplyEffectCtrl.EffectRequest request = requestBuilder.build();

        try {
            // get() blocks until the request is applied; an interrupt or failure is logged and
            // yields null.
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyelinerPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean canSwitchPattern() {
        // Pattern switching is refused when there is no palette adapter or when the none row is
        // selected.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isNoneItem(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        // Each call creates a new adapter instance.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getEyeLine();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }


}
