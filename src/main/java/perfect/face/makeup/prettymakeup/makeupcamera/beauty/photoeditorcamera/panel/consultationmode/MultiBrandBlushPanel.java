/*
 * Blush panel for consultation mode. It turns the selected palette, pattern style and color data
 * into one blush effect request, applies it, and returns the live filter for the base callback.
 * Page views are logged under the Blush feature.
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

public final class MultiBrandBlushPanel extends ConsultationPanel {
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    /**
     * Runs on the base class's worker thread, so the blocking get() does not hold up the main
     * thread. It returns null when there is no live filter or no selection, and clears the effect
     * when there are no colors.
     */
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getLiveCtrl().getLiveFilter();
        if (null == filter) {
            return null;
        }
        if (!isPatternSelected()) {
            return null;
        }
        String effectId = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getEffectId();
        String styleId = patternAdapter.getSelectedItem().getStyleId();
        YMKPrimitiveData.ColorData colorAdjustData = buildColorData(skuController, getBeautyMode(), paletteAdapter);
        if (null == colorAdjustData) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectRequestBuilder builder = cameraController.getApplyEffectCtrl().newRequestBuilder().setBeautyMode(getBeautyMode())
                .setStyleId(styleId).setEffectId(effectId).setColorData(Collections.singletonList(colorAdjustData));
        // The intensity of the first entry is saved before the request is built and applied.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getIntensityEntry(0));

        ApplyEffectCtrl.EffectRequest request = builder.build();

        try {
            cameraController.getApplyEffectCtrl().apply(request).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandBlushPanel", "", e);
        }
        return null;
    }

    protected boolean canSwitchPattern() {
        // The palette adapter must be a MultiBrandPaletteExAdapter; patterns can't be flung while
        // its empty item is selected.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter) paletteAdapter).isEmptyItem(paletteAdapter.getSelectedPosition());
    }

    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        // Returns a new adapter on every call, not the paletteAdapter field that createLiveFilter
        // reads.
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getBlush();
    }

    /**
     * Adds blush page-view logging to the base listener's pause and tryout handling.
     */
    SkuPanel.SkuPanelChangeListener changeListener = new PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    public SkuPanel.SkuPanelChangeListener getChangeListener() {
        return changeListener;
    }
}
