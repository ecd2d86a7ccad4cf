/*
 * Drives the live-camera eyebrow panel: the adapter's selected category gives the palette and
 * color, selectionTracker gives the pattern, and two seek bars supply color intensity and shape.
 * Each user commit on either bar stores the pair in patternValues under THREE_D and rebuilds the
 * effect through applyEffect, which saves the setting and sends the request to EffectManager.
 * Selecting an item resets both bars and loads the pattern's first mask into defaultValues, which
 * then supplies the eyebrow geometry of every later request. The bars exist only after
 * onActivityCreated.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.View;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.makeupcam.camera.SkuRequest;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.EyebrowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.EyebrowPatternHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

public final class LiveEyebrowPanel extends BasePanel {
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    // first -> color seek bar value, second -> shape seek bar value
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Per-attribute eyebrow geometry sent with every request. It starts from the ORIGINAL eyebrow
     * mode and is overwritten by applyPatternValues whenever a selected item's pattern has a mask.
     * It also seeds patternValues in onActivityCreated.
     */
    private final EyebrowPatternHelper.EyebrowValues defaultValues = new EyebrowPatternHelper.EyebrowValues(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getTilt(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getSpacing(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness()
    );

    /**
     * Only logs an Eyebrows page view for the live camera feature room; all other listener
     * behaviour comes from PanelListener.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    @Override
    BeautyModeItemAdapter createAdapter() {
        return new LiveEyebrowPatternAdapter(this.getActivity());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_brow;
    }

    @Override
    void applyEffect() {
        // Color and palette are read from the adapter's selected category, while the pattern is
        // read from selectionTracker, so the two selections are taken independently.
        int categoryPosition = adapter.getSelectedPosition();
        YMKPrimitiveData.Color data = adapter.getColorItem(categoryPosition);
        // If the camera already holds an equal color for EYE_BROW, the returned applied instance
        // is used instead, so the intensity set below is written onto that instance.
        YMKPrimitiveData.Color appliedData = MakeupCameraManager.getInstance().getColor(getBeautyMode());
        if (appliedData != null && appliedData.equals(data)) {
            data = appliedData;
        }

        // With no color for the selected category, the eyebrow effect is cleared and no request is
        // sent.
        if (data == null) {
            clearEffect();
            return;
        }

        // Intensity comes straight from the color bar's progress, so the bar must already exist,
        // which means onActivityCreated has run.
        data.setIntensity(this.colorSeekBar.getProgress());
        int patternPosition = selectionTracker.getSelectedPosition();

        PatternItemView.PatternInfo patternInfo = selectionTracker.getItemAt(patternPosition);
        String patternName = adapter.getPanelId(categoryPosition);

        // Only the shape comes from a control (the shape bar). Height, width, tilt, spacing, arch
        // and thickness are whatever applyPatternValues last left in defaultValues, or the
        // ORIGINAL values if no mask has been loaded yet.
        SkuRequest skuRequest = new SkuRequest.Builder()
                .setHeight(defaultValues.height)
                .setWidth(defaultValues.width)
                .setTilt(defaultValues.tilt)
                .setSpacing(defaultValues.spacing)
                .setShape(shapeSeekBar.getProgress())
                .setArch(defaultValues.arch)
                .setThickness(defaultValues.thickness)
                .build();
        // A null pattern item yields a null pattern path in the request.
        ApplyEffectCtrl.EffectRequestBuilder builder =
                ApplyEffectBuilder.newBuilder(getBeautyMode())
                        .setPattern(patternInfo != null ? patternInfo.path : null)
                        .setPalette(patternName)
                        .setColors(Collections.singletonList(data))
                        .setSkuRequest(skuRequest);
        // The setting is saved from the same builder before the request is built, so the stored
        // setting and the applied request describe the same effect.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));
        ApplyEffectCtrl.EffectRequest req = builder.build();
        // The apply call returns a future, and effectCallback is attached to it with
        // CallingThread.ANY.
        CallbackBinder.addCallback(EffectManager.getInstance().apply(req), effectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupData.getEyeBrow();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The seek bars are built first, and then patternValues is seeded from defaultValues.
        // Every method that touches the bars depends on this having run.
        this.initSeekBars();
        EyebrowPatternHelper.initPatternValues(patternValues, defaultValues);
    }

    @Override
    void onItemSelected(int position, PatternItemView item) {
        super.onItemSelected(position, item);
        // After the base selection handling, both bars go back to the ORIGINAL values and the
        // pattern's mask is loaded into defaultValues. The bars are then shown.
        syncSeekBars(true);
        setSeekBarVisibility(View.VISIBLE);
    }

    @Override
    void onCountChanged(int count) {
        super.onCountChanged(count);
        // INVISIBLE rather than GONE keeps the bars' layout space when the list has no items.
        setSeekBarVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    void onShown(int patternPosition) {
    }

    /**
     * Both units attach to the panel's view, so getView must already be non-null here.
     */
    private void initSeekBars() {
        this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressCommitted(int value, boolean fromUser, boolean touch) {
                // Only commits flagged as from the user store the pair and reapply. The stored
                // pair takes this bar's new value and the other bar's current progress, always
                // under the THREE_D mode.
                if (fromUser) {
                    EyebrowPanel.putPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D, value, shapeSeekBar.getProgress());
                    LiveEyebrowPanel.this.applyEffect();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        this.shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressCommitted(int value, boolean fromUser, boolean touch) {
                if (fromUser) {
                    EyebrowPanel.putPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), value);
                    LiveEyebrowPanel.this.applyEffect();
                }
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);
    }

    @Override
    protected void onReset() {
        // Reset restores the stored pair (or the ORIGINAL values if none is stored) to the bars
        // and does not reload any mask.
        syncSeekBars(false);
    }

    private void syncSeekBars(final boolean isUpdatedFromSeekBar) {
        // sync seek bars with the stored pattern values
        EyebrowsPanel.EyebrowPair p = EyebrowPanel.getPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D);
        // From item selection (true), or when no pair is stored, both bars start from the ORIGINAL
        // eyebrow values: color intensity on the first bar and color on the second. Otherwise the
        // stored pair is restored unchanged.
        SkuController.ColorQuery skuData = new SkuController.ColorQuery.ColorQueryBuilder()
                .setFirstValue(isUpdatedFromSeekBar || p == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : p.first)
                .setSecondValue(isUpdatedFromSeekBar || p == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor() : p.second)
                .build();
        // The chosen pair is written back before the bars are set, so patternValues matches the
        // bars even when the defaults were chosen.
        EyebrowPanel.putPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D, skuData.getFirstValue(), skuData.getSecondValue());
        colorSeekBar.setProgress(skuData.getFirstValue());
        shapeSeekBar.setProgress(skuData.getSecondValue());

        // load the selected pattern's mask values
        if (!isUpdatedFromSeekBar) {
            return;
        }
        YMKPrimitiveData.Mask mask = null;
        // Both the position and the item come from selectionTracker, that is, the selected pattern
        // item.
        int categoryPosition = selectionTracker.getSelectedPosition();
        PatternItemView.PatternInfo patternInfo = selectionTracker.getItemAt(categoryPosition);
        List<YMKPrimitiveData.Mask> maskSet = PanelDataCenter.getPatternMasks(patternInfo != null ? patternInfo.path : null);
        // Only the first mask is used. When the list is reported empty, defaultValues keeps
        // whatever geometry it held before.
        if (!CollectionUtils.isEmpty(maskSet)) {
            mask = maskSet.get(0);
        }
        if (mask != null) {
            this.applyPatternValues(
                    mask.getEyebrowColor(),
                    mask.getEyebrowHeight(),
                    mask.getEyebrowWidth(),
                    mask.getEyebrowTilt(),
                    mask.getEyebrowSpacing(),
                    mask.getEyebrowArch(),
                    mask.getEyebrowThickness()
            );
        }
    }

    private void setSeekBarVisibility(int visibility) {
        colorSeekBar.setVisibility(visibility);
        shapeSeekBar.setVisibility(visibility);
    }

    // -1 (color) and -1000 (others) mean unset; those fall back to the original eyebrow values
    private void applyPatternValues(
            final int patternColor,
            final int patternHeight,
            final int patternWidth,
            final int patternTilt,
            final int patternSpacing,
            final int patternArch,
            final int patternThickness
    ) {
        // Worked case: a mask height of -1000 resets height to the ORIGINAL height, while a height
        // of 20 is stored as 20. Color uses -1 as its unset marker instead of -1000.
        defaultValues.color = patternColor == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor() : patternColor;
        defaultValues.height = patternHeight == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight() : patternHeight;
        defaultValues.width = patternWidth == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth() : patternWidth;
        defaultValues.tilt = patternTilt == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getTilt() : patternTilt;
        defaultValues.spacing = patternSpacing == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getSpacing() : patternSpacing;
        defaultValues.arch = patternArch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch() : patternArch;
        defaultValues.thickness = patternThickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : patternThickness;
    }
}
