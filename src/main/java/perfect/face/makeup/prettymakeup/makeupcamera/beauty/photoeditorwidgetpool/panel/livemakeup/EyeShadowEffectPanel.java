/*
 * Drives the live eye shadow look: picking a palette in the upper list rebuilds the pattern list
 * for it, and applying reads the picked palette and pattern, gives every palette colour the
 * camera's eye shadow intensity, saves the setting and sends the request to the attached camera
 * through EffectManager. The palette list is adapter and the pattern list is selectionTracker;
 * both must hold a selection before applyEffect runs, and the result reaches effectCallback on
 * whichever thread completes the future.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;

/**
 * Live-camera eye shadow panel: a list of multi-colour palettes (position 0 is "none") and the
 * patterns of the selected palette. All colours of the palette are applied with the pattern.
 */
public final class EyeShadowEffectPanel extends BasePanel {
    /**
     * Sends the eye shadow page-view event when the sku panel asks for it.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }

    @Override
    BeautyToolPanelItemAdapter createController() {
        return new PaletteAdapter(getActivity(), getBeautyMode());
    }

    @Override
    BeautyModeItemAdapter createAdapter() {
        // The first pattern list belongs to the palette the camera already holds for eye shadow,
        // so reopening the panel shows the patterns of the applied palette.
        return patternsOf(MakeupCameraManager.getInstance().getPaletteId(getBeautyMode()));
    }

    private BeautyModeItemAdapter patternsOf(String paletteId) {
        return new CustomEyeShadowPanelAdapter(getActivity(), getBeautyMode(), paletteId, null);
    }

    /**
     * Each palette has its own patterns, so a new palette brings a new pattern list with its first
     * pattern selected.
     */
    @Override
    void onItemSelected(int position) {
        // Replaces the pattern adapter outright; the old list's selection is not carried over to
        // the new palette.
        selectionTracker = patternsOf(adapter.getPanelId(position));
        selectionTracker.setSelectedPosition(0);
        if (recycler != null) {
            recycler.setAdapter(selectionTracker);
            // Item 0 is checked only when the new adapter accepted the selection of position 0.
            if (selectionTracker.getSelectedPosition() >= 0) {
                recycler.setItemChecked(0, true);
            }
        }
        // The new pattern count is reported even when there is no recycler to show it.
        onCountChanged(selectionTracker.getCount());
    }

    @Override
    void applyEffect() {
        final int colorPosition = adapter.getSelectedPosition();
        final String paletteId = adapter.getPanelId(colorPosition);
        final PatternItemView.PatternInfo patternInfo = selectionTracker.getItemAt(selectionTracker.getSelectedPosition());
        // The "none" palette, or a palette without patterns, takes the eye shadow off.
        if (paletteId == null || patternInfo == null) {
            clearEffect();
            return;
        }
        // Every colour of the palette is sent, each at one shared intensity: a three-colour
        // palette with intensity 60 sends three colours, each set to 60.
        final List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(PanelDataCenter.getPalette(paletteId));
        final int intensity = MakeupCameraManager.getIntensity(getBeautyMode());
        for (YMKPrimitiveData.Color color : colors) {
            color.setIntensity(intensity);
        }
        ApplyEffectCtrl.EffectRequestBuilder builder = ApplyEffectBuilder.newBuilder(getBeautyMode())
                .setPattern(patternInfo.path)
                .setPalette(paletteId)
                .setColors(colors);
        // The setting is saved before the apply finishes, so it holds this request even when the
        // future later fails.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));
        CallbackBinder.addCallback(EffectManager.getInstance().apply(builder.build()), effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupData.getEyeShadow();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    /** Shows every colour of each palette; position 0 is the "none" entry. */
    private static final class PaletteAdapter extends BeautyToolPanelItemAdapter {
        PaletteAdapter(Context context, BeautyMode beautyMode) {
            super(context, beautyMode);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return convertView instanceof NoneEyeShadowView ? convertView : new NoneEyeShadowView(context);
            }
            MultiColorPaletteView view = convertView instanceof MultiColorPaletteView
                    ? (MultiColorPaletteView) convertView : new MultiColorPaletteView(context);
            // Palette data starts after the "none" entry, so list position 3 draws panelData entry
            // 2.
            view.setColors(PanelDataCenter.getColors(panelData.get(position - 1)));
            return view;
        }
    }
}
