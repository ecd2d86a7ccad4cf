/*
 * Blush panel for consultation mode. It supplies the BLUSH beauty mode, the palette adapter, the
 * live-makeup data item and a page-view listener. createMakeupFilter reads the selected colour and
 * pattern and builds a one-primitive apply request. It saves that request's params, waits for the
 * apply to finish and returns the renderer's live filter, or null when nothing could be applied.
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

public final class BlushConsultationPanel extends ConsultationBasePanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    /**
     * Panel listener whose only override reports a Blush page view to the analytics event.
     */
    SkuPanel.SkuPanelChangeListener eventListener = new OneBrandBasePanel.TryoutPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getPanelListener() {
        return eventListener;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        // A null live filter means the renderer has nothing to draw into yet, so no request is
        // built.
        CLMakeupLiveFilter makeupFilter = cameraController.getApplyEffectCtrl().getRenderer().getLiveFilter();
        if (makeupFilter == null) {
            return null;
        }
        if (!canApply()) {
            return null;
        }

        // Both selections are dereferenced without a null check, so this step runs only after
        // canApply() has returned true.
        BaseColorAdapter.ColorItem palette = (BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        PaletteAdapterHost.PatternItemBase patternItem = patternAdapter.getSelectedItem();

        String colorGuid = palette.getId();
        String patternGuid = patternItem.getGuid();

        // With no primitive data for the current selection, any blush already drawn for this mode
        // is cleared instead of being left on screen.
        YMKPrimitiveData.ColorData blushData = getPrimitiveData(skuController, getBeautyMode(), paletteAdapter);
        if (blushData == null) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.RequestBuilder builder = cameraController.getApplyEffectCtrl().newRequestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternId(patternGuid)
                .setColorId(colorGuid)
                .setPrimitives(Collections.singletonList(blushData));
        // The builder's params are saved under BLUSH before the request is built, so the stored
        // setting matches what is sent to the renderer.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getParams(0));
        ApplyEffectCtrl.ApplyRequest request = builder.build();
        try {
            // get() blocks the calling thread until the apply completes; an interrupt or a failed
            // apply is logged and null is returned instead of the filter.
            cameraController.getApplyEffectCtrl().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandBlushPanel", "", e);
            return null;
        }
        return makeupFilter;
    }

    @Override
    protected boolean isFlingEnabled() {
        if (paletteAdapter == null) {
            return false;
        }
        // The cast relies on paletteAdapter being the LivePaletteExAdapter made by getSubAdapter.
        // Flinging is allowed only while the selected palette item is not shown.
        OneBrandPaletteAdapter.LivePaletteExAdapter adapter = (OneBrandPaletteAdapter.LivePaletteExAdapter) paletteAdapter;
        return !adapter.isItemShown(paletteAdapter.getSelectedIndex());
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }


    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getBlush();
    }
}
