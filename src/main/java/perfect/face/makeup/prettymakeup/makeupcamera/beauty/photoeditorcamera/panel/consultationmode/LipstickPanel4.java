/*
 * Lipstick panel for consultation mode. createLiveFilter reads the selected palette color and
 * pattern and gathers their colors through getColors. It saves the first effect of the request as
 * the lipstick setting, then blocks until the camera's effect controller has applied it before
 * returning the live filter. It returns null when no live filter exists, no pattern is chosen, the
 * colors are missing (the lipstick effect is then cleared) or the apply fails. initSkuFromIntent
 * fills the palette list from the selected SKU and only then runs setupPanel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public final class LipstickPanel4 extends ConsultationPanel {
    /**
     * Returned by getEventListener; its one override reports a lip color page view.
     */
    SkuPanel.SkuPanelChangeListener eventListener = new MultiBrandBasePanel.PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getFilterHolder().getLiveFilter();
        if (filter == null || !isPatternSelected()) {
            return null;
        }

        // Both selections are read straight from the adapters, relying on the isPatternSelected
        // check above having passed.
        final BaseColorAdapter.ColorItem colorItem = (BaseColorAdapter.ColorItem)paletteAdapter.getSelectedItem();
        PaletteAdapterHost.PatternItemBase patternItem = patternAdapter.getSelectedItem();

        String colorName = colorItem.getPaletteGuid();
        String patternName = patternItem.getGuid();
        // Colors come from the SKU controller for this mode and the current palette selection.
        List<YMKPrimitiveData.Color> pressureLevels = getColors(skuController, getBeautyMode(), paletteAdapter);
        // With no colors for the selection, the lipstick effect is removed from the camera instead
        // of leaving the previous look on screen, and no filter is returned.
        if(pressureLevels == null){
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }

        // This config is used only to look up the effect parameters for this mode, palette and
        // pattern from PanelDataCenter.
        ApplyEffectCtrl.EffectConfig effectInfo = new ApplyEffectCtrl.EffectConfig.Builder().setBeautyMode(getBeautyMode()).setPaletteGuid(colorName).setPatternGuid(patternName).build();
        ApplyEffectCtrl.EffectRequestBuilder effectRequestBuilder
                = cameraController.getApplyEffectCtrl().newRequestBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(patternName).setPaletteGuid(colorName).setColors(pressureLevels)
                .setEffectParams(PanelDataCenter.getEffectParams(effectInfo));
        // The first effect is saved before build, so the stored setting matches the request that
        // is about to be applied.
        PanelDataCenter.saveSetting(getBeautyMode(), effectRequestBuilder.effectAt(0));
        ApplyEffectCtrl.EffectRequest effectRequest = effectRequestBuilder.build();
        try {
            // get() blocks the caller until the apply finishes; an interruption or failure is
            // logged and yields null instead of the filter.
            cameraController.getApplyEffectCtrl().apply(effectRequest).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandLipstickPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean canSwitchPattern() {
        if (null == paletteAdapter) {
            return false;
        }
        // Pattern switching is off when the adapter does not exist yet, or when its selection sits
        // on the none entry.
        return !((MultiBrandPaletteAdapter.LipstickPaletteAdapter2)paletteAdapter).isNonePosition(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter2(getActivity());
    }

    @Override
    void initSkuFromIntent() {
        // Order matters: attach the SKU panel, replace the items with the selected SKU's palettes,
        // bind the list, and only then let setupPanel run on the filled adapter.
        new SkuUnit(skuController.getSkuPanel()).attachItem(paletteAdapter);
        paletteAdapter.clear();
        paletteAdapter.setItems(skuController.getPaletteItems(skuController.getSelectedSku()));
        paletteRecyclerView.setAdapter(paletteAdapter);

        setupPanel();
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getLipstick();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getEventListener() {
        return eventListener;
    }
}
