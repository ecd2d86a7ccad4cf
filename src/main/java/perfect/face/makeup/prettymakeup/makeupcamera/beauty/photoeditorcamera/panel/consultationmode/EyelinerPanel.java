/*
 * Eyeliner panel built on a pattern adapter plus a color adapter in eye-line mode.
 * createMakeupFilter reads the selected pattern and sub-palette and takes a single color from
 * getSelectedColor. It saves the effect parameter, then blocks until the effect is applied and
 * returns the live filter, or null when any step cannot proceed.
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

public final class EyelinerPanel extends LiveOneBrandPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getLiveFilterHolder().getMakeupLiveFilter();
        if (filter == null) {
            return null;
        }

        // A missing live filter or a refusal from canApplyEffect ends the build with null before
        // any adapter is read.
        if (!canApplyEffect()) {
            return null;
        }

        String subPaletteId = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getPaletteGuid();
        String patternId = patternAdapter.getSelectedItem().getGuid();
        // A null color clears the eyeliner effect and returns without saving a setting.
        YMKPrimitiveData.MakeupColor color = getSelectedColor(skuController, getBeautyMode(), colorAdapter);
        if (color == null) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectRequestBuilder builder = cameraController.getApplyEffectCtrl().getRequestFactory().newBuilder(getBeautyMode())
            .setPatternGuid(patternId)
            .setPaletteGuid(subPaletteId)
            .setColors(Collections.singletonList(color));

        // Saved before applying, so the setting stays stored even if applying fails.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getEffectParam(0));

        ApplyEffectCtrl.EffectRequest request = builder.build();
        try {
            // Waits for the effect; an interruption or failure is logged and null is returned
            // instead of the filter.
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyelinerPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean isFlingEnabled() {
        // Fling works only when the color adapter exists and its selection is not the none item.
        return colorAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter) colorAdapter).isNoneItem(colorAdapter.getSelectedPosition());
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getEyeLine();
    }

    /**
     * Sends the EyeLiner page-view event when the SKU panel asks to log a page view.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new OneBrandBasePanel.TryoutPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }
}
