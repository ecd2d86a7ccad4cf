/*
 * Drives the lipstick try-on panel for the live camera. It takes the selected palette color and
 * pattern, builds the lipstick effects, saves the matching panel settings, and applies them
 * through the kernel, blocking until the kernel finishes. createMakeupFilter reads the selections
 * from the inherited paletteAdapter and patternAdapter, so loadMakeupFilterFuture must first
 * attach, fill and bind the palette adapter. The listener logs a lip color page view, and
 * isFlingEnabled allows swipes only while the selected palette item is not hidden.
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.PanelHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

/**
 * One brand lipstick panel.
 */
public final class LipstickPanel2 extends LipstickBasePanel {
    /**
     * Listener handed out by getListener. Its only override sends a lip color feature-room page
     * view.
     */
    SkuPanel.SkuPanelChangeListener listener = new TryoutPanelListener() {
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
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter renderer = panelEnv.getKernel().getRenderer().getLiveFilter();
        // With no live filter or no loaded patterns it returns null before touching the kernel, so
        // nothing is saved or applied.
        if (renderer == null || !hasPatterns()) {
            return null;
        }

        // Assumes the palette selection is a ColorItem. Any other item type makes this cast throw.
        final BaseColorAdapter.ColorItem item = (BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final PaletteAdapterHost.PatternItemBase pattern = patternAdapter.getSelectedItem();
        final String colorId = item.getId();
        final String patternId = pattern.getGuid();

        // Get effects list
        List<YMKPrimitiveData.Effect> effects = buildEffects(skuController, getBeautyMode(), paletteAdapter);
        // A null effects list is logged through PanelHelper and yields null before any settings
        // are stored.
        if (effects == null) {
            PanelHelper.logMissingEffect(panelEnv, getBeautyMode());
            return null;
        }

        // Apply the effect
        final ApplyEffectCtrl.EffectParams effectParams = new ApplyEffectCtrl.EffectParams.Builder()
                .setMode(getBeautyMode())
                .setColorId(colorId)
                .setPatternId(patternId)
                .build();
        // The same colorId and patternId feed both the EffectParams-based panel data and the
        // builder's guids, so the stored setting matches what is rendered.
        final ApplyEffectCtrl.EffectRequestBuilder requestBuilder =
               panelEnv.getKernel()
                .getEffectCtrl()
                .newBuilder(getBeautyMode())
                .setSkuGuid(patternId)
                .setColorGuid(colorId)
                .setEffects(effects)
                .setPanelData(PanelDataCenter.createPanelData(effectParams));

        // Store panel data
        PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder.getPanelData(0));

        final ApplyEffectCtrl.EffectRequest request = requestBuilder.build();
        try {
            // Blocks on the kernel future. The settings were saved just above, so they stay stored
            // even if the apply is interrupted or fails.
            panelEnv.getKernel().applyEffect(request).get();
            return renderer;
        } catch (final InterruptedException | ExecutionException e) {
            Log.e("OneBrandLipstickPanel", "", e);
            return null;
        }

    }

    @Override
    protected boolean isFlingEnabled() {
        // The cast assumes paletteAdapter came from getSubAdapter. A null adapter disables fling
        // instead of throwing.
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LipstickPaletteAdapter2) paletteAdapter).isItemHidden(paletteAdapter.getSelectedIndex());
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        // Each call creates a new adapter bound to the current activity.
        return new OneBrandPaletteAdapter.LipstickPaletteAdapter2(getActivity());
    }

    @Override
    void loadMakeupFilterFuture() {
        // Order matters here: the SKU context is attached, the adapter is reset, the pattern data
        // for the controller's current guid is loaded, and only then is the adapter bound to the
        // list.
        new SkuUnit(skuController.getSkuContext()).attachItem(paletteAdapter);
        paletteAdapter.reset();
        paletteAdapter.setSkuItem(skuController.getPatternData(skuController.getGuid()));
        recyclerView.setAdapter(paletteAdapter);
        initAdapters();
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getLipstick();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getListener() {
        return listener;
    }
}
