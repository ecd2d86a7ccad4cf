/*
 * Runs the live camera's eye-liner panel. It turns the selected palette and pattern into an effect
 * request for the camera's apply controller, and it offers a color picker for previewing and
 * confirming custom colors. The picker is built in onActivityCreated, and its callback reads the
 * panel's palette and pattern adapters. Picked colors are kept as ColorPickerManager states keyed
 * by palette and pattern; on confirm they are applied to the live setting, committed, saved
 * through PanelDataCenter, then cleared for that color sku. updateColorPicker is the shared step:
 * it stamps one intensity on every color and then enables or disables the picker.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.BeautyModeItemAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerContract;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

public final class EyeLinesPanel extends CameraPatternPalettePanel {
    /**
     * Assigned only in canApplyNow, which runs from onActivityCreated. onPreUiInit, onSkuApplied,
     * updateColorPicker and the apply callback all dereference it, so they need that call to have
     * happened first.
     */
    private ColorPickerUnit colorPickerUnit;
    /** The camera's live settings, whose makeup mode the eye line requests carry. */
    private final EffectSettings effectSetting = effectParams;

    /**
     * Returned by getSkuListener; its only override sends an eye-liner feature page view.
     */
    SkuPanel.SkuPanelChangeListener panelListener = new CameraBasePanel.SkuPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The picker and its callback are created here, after the superclass setup.
        canApplyNow();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        // Both adapters must have a selected item, since their guids are read without a check.
        final String color = paletteAdapter.getSelectedItem().getPaletteGuid();
        final String style = patternAdapter.getSelectedItem().getGuid();
        final YMKPrimitiveData.MakeupColor color1 = getMakeupColor(skuUnit, getBeautyMode(), paletteAdapter);
        // If no makeup color can be resolved, applyBeautyFuture still runs, but nothing is sent to
        // the camera and the returned future fails at once with IllegalArgumentException.
        if (color1 == null) {
            applyBeautyFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        final ApplyEffectCtrl.EffectRequestBuilder configNormal = cameraController.getApplyEffectCtrl().newRequestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(style)
                .setPaletteGuid(color)
                .setColors(Collections.singletonList(color1))
                .setMode(effectSetting.getMode());

        // The request's first effect param is saved as this beauty mode's setting before the
        // request is built and applied.
        PanelDataCenter.saveSetting(getBeautyMode(), configNormal.getEffectParam(0));
        final ApplyEffectCtrl.EffectRequest configLive = configNormal.build();

        final ListenableFuture future = cameraController.getApplyEffectCtrl().apply(configLive);
        // When the apply finishes, the picker is refreshed on the main thread with the applied
        // color and its intensity. This is skipped while the picker is showing, so setColors does
        // not replace what the user is editing.
        com.pf.common.futures.FutureUtils.addCallback(future, new com.pf.common.futures.AbstractFutureCallback<ApplyEffectCtrl.EffectRequest>() {
            @Override
            public void onDone() {
                if (!colorPickerUnit.isShowing()) {
                    EyeLinesPanel.this.updateColorPicker(Collections.singletonList(color1), color1.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    @Override
    protected List<SkuController.PatternData> createLocalSkuCompletable() {
        // In sku mode, each id collected for this beauty mode is paired with the current sku guid.
        // For example, three ids give three PatternData entries that share one sku guid. Outside
        // sku mode the superclass builds the list.
        if (skuUnit.isSkuMode()) {
            final List<SkuController.PatternData> list = new ArrayList<>();
            for (final String id : BeautyModeItemAdapter.collectIds(getBeautyMode())) {
                list.add(new SkuController.PatternData(skuUnit.getSkuGuid(), id));
            }
            return list;
        }
        else {
            return super.createLocalSkuCompletable();
        }
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean shouldGoWithRecommendationFirst) {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), shouldGoWithRecommendationFirst);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditData() {
        return LiveMakeupData.getEyeLine();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return panelListener;
    }

    private void canApplyNow() {
        // The callback's methods share previousItem and the panel's adapters. Each stored picker
        // state is keyed by a palette guid and a pattern guid.
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            // Live item kept aside while the picked colors are previewed
            private AtomicReference<DataEditCenter.DataEditItem> previousItem = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> list) {
                EyeLinesPanel.this.onCustomColorsChanged();
            }

            @Override
            public Completable onOpen() {
                // A ColorPickerSession begins for the selected color sku, then the picker's
                // current colors are written into the palette item and applied to the live
                // setting.
                final SkuController.ColorSku color = EyeLinesPanel.this.getPaletteAdapter().getSelectedItem().getSku();
                ColorPickerSession.getInstance().begin(color.getSkuGuid(), color.getId());
                return applyColors();
            }

            @Override
            public void onPrepare() {
                // Snapshots the live eye line into ColorPickerManager before editing starts, so
                // confirm and revert have a baseline.
                saveInitialState();
            }

            @Override
            public void onRefresh() {
                EyeLinesPanel.this.paletteAdapter.refresh();
            }

            @Override
            public void onConfirm() {
                // The color sku, pattern and merged eye-liner item are captured here, before the
                // asynchronous chain starts, so the chain works on these values and not on
                // whatever is selected when it runs.
                final SkuController.ColorSku color = EyeLinesPanel.this.getPaletteAdapter().getSelectedItem().getSku();

                final SkuController.PatternData pattern = EyeLinesPanel.this.getPatternAdapter().getSelectedItem().getPattern();

                final DataEditCenter.DataEditItem dataEditCenter = buildEditCenter().getEyeLiner();
                final List<YMKPrimitiveData.MakeupColor> list = dataEditCenter.getColors();
                final Session session = EyeLinesPanel.this.openSession();

                // The session is committed right away; the colors are applied and saved afterwards
                // by the chain below.
                ColorPickerSession.getInstance().commit(color.getSkuGuid(), color.getId());

                // Runs in order: apply and commit the picked colors, then save every stored state
                // for this color sku. The session is then closed on the main thread whatever the
                // outcome, and the states are cleared only on success. defer builds each step only
                // on subscription, so saving reads the states after the commit.
                EyeLinesPanel.this.addDisposable(Completable.defer(() -> applyPickedColors(list, dataEditCenter, color, pattern))
                        .andThen(Completable.defer(() -> saveCustomColors(color)))
                        .observeOn(AndroidSchedulers.mainThread()).doFinally(session::close)
                        .subscribe(() -> clearState(color), RxErrorHandlers.DEFAULT));
            }

            private CompletableSource applyPickedColors(List<YMKPrimitiveData.MakeupColor> list, DataEditCenter.DataEditItem dataEditCenter, SkuController.ColorSku color, SkuController.PatternData pattern) throws Exception {
                // A null or empty list skips both applying and committing, and the chain still
                // moves on to saving.
                if (!CollectionUtils.isEmpty(list)) {
                    EyeLinesPanel.this.updateColorPicker(list, dataEditCenter.getIntensity());
                    // The picker takes the edit item's intensity first. The commit runs on the
                    // main thread only after the live setting has been applied.
                    return this.applyColors().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> {
                        commitColors(list, color, pattern);
                    }));
                }
                else {
                    return Completable.complete();
                }
            }

            private void commitColors(List<YMKPrimitiveData.MakeupColor> list, SkuController.ColorSku color, SkuController.PatternData pattern) {
                // onColorsChanged applies the current effect again. The state is then recorded
                // under the color id and pattern id.
                onColorsChanged(list);
                ColorPickerManager.getInstance().commitState(color.getId(), pattern.getId());
            }

            private CompletableSource saveCustomColors(SkuController.ColorSku color) throws Exception {
                // Turns each stored state for the color id into one save. The result completes
                // when all saves complete and fails as soon as one fails.
                return io.reactivex.Observable.fromIterable(ColorPickerManager.getInstance().getStates(color.getId())).flatMapCompletable(state -> saveState(state));
            }

            private CompletableSource saveState(ColorPickerManager.ColorPickerState state) throws Exception {
                // Each state's colors are converted to a color list and saved under that state's
                // palette and pattern guids.
                return PanelDataCenter.saveColors(state.getPaletteGuid(), state.getPatternGuid(), PanelDataCenter.toColorList((Iterable) state.getColors()));
            }

            private void clearState(SkuController.ColorSku color) throws Exception {
                ColorPickerManager.getInstance().clearStates(color.getId());
            }

            @Override
            public void onApplyPreview() {
                // The current live eye line is kept in previousItem before the preview is applied,
                // so onRevertPreview can restore it. A null merged item previews nothing.
                final DataEditCenter.DataEditItem editItem = buildEditCenter().getEyeLiner();
                if (editItem != null) {
                    previousItem.set(LiveMakeupData.getEyeLine());
                    EyeLinesPanel.this.applyEffectAsync(applyEditItem(editItem));
                }
            }

            @Override
            public void onRevertPreview() {
                // getAndSet(null) makes revert one-shot: a second revert with no preview in
                // between finds null and does nothing.
                final DataEditCenter.DataEditItem editItem = previousItem.getAndSet(null);
                if (editItem != null) {
                    EyeLinesPanel.this.applyEffectAsync(applyEditItem(editItem));
                }
            }

            @Override
            public void onDismiss() {
                EyeLinesPanel.this.onColorPickerClosed();
            }

            Completable applyColors() {
                // The selected palette item takes the picker's colors and only its row is redrawn.
                // The live setting call below reads the selected items without this check.
                if (EyeLinesPanel.this.paletteAdapter.hasSelectedItem()) {
                    EyeLinesPanel.this.paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    EyeLinesPanel.this.paletteAdapter.refreshItem(EyeLinesPanel.this.paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.applyLiveSetting(
                        EyeLinesPanel.this.getPaletteAdapter().getSelectedItem().getSku().getData(),
                        EyeLinesPanel.this.getPatternAdapter().getSelectedItem().getPattern().getData(),
                        MakeupCameraManager.getInstance().getCurrentState(),
                        EyeLinesPanel.this.getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                final YMKPrimitiveData.Palette sku = paletteAdapter.getSelectedItem().getSku().getData();
                final YMKPrimitiveData.Pattern pattern = patternAdapter.getSelectedItem().getPattern().getData();

                final DataEditCenter dataEditCenter = LiveMakeupData.buildMakeupData();
                // Falls back to the live eye line when the built makeup data has no eye liner.
                dataEditCenter.setEyeLiner(dataEditCenter.getEyeLiner() != null ? dataEditCenter.getEyeLiner() : LiveMakeupData.getEyeLine());

                final List<YMKPrimitiveData.MakeupColor> list = ColorPickerManager.getInstance().getColors(sku.getGuid(), pattern.getGuid());
                // Stored custom colors for this palette and pattern replace the eye liner's
                // colors, and the first color's intensity becomes the item's intensity. For
                // example, colors at 60 and 40 give an item intensity of 60.
                if (!CollectionUtils.isEmpty(list)) {
                    final DataEditCenter.DataEditItem dataEditItem = dataEditCenter.getEyeLiner();
                    dataEditItem.setColors(list);
                    dataEditItem.setIntensity(list.get(0).getIntensity());
                    dataEditCenter.setEyeLiner(dataEditItem);
                }
                return dataEditCenter;
            }

            void saveInitialState() {
                final DataEditCenter.DataEditItem editItem = LiveMakeupData.getEyeLine();
                // Only the first prepare for a palette and pattern pair stores a state; later
                // prepares keep the edits already stored.
                if (!ColorPickerManager.getInstance().hasState(editItem.getPaletteGuid(), editItem.getPatternGuid())) {
                    final ColorPickerManager.ColorPickerState state = ColorPickerManager.getInstance().getState(editItem.getPaletteGuid());

                    ImmutableList.Builder<YMKPrimitiveData.MakeupColor> builder = ImmutableList.builder();
                    // A state found by palette guid alone is reused only when it has as many
                    // colors as the live item. For example, a two-color state against a
                    // three-color item falls back to the item's own colors.
                    final List<YMKPrimitiveData.MakeupColor> list = (state != null && state.getColors().size() == editItem.getColors().size()) ? state.getColors() : editItem.getColors();

                    for (int i = 0; i < list.size(); ++i) {
                        // Each color is rebuilt and given the item's intensity, so with an item
                        // intensity of 50 every stored color gets 50.
                        final YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(list.get(i));
                        color.setIntensity(editItem.getIntensity());
                        builder.add(color);
                    }

                    final ColorPickerManager.ColorPickerState colorPickerState = new ColorPickerManager.ColorPickerState.Builder()
                            .setBeautyMode(EyeLinesPanel.this.getBeautyMode())
                            .setPaletteGuid(editItem.getPaletteGuid())
                            .setPatternGuid(editItem.getPatternGuid())
                            .setColors(builder.build()).build();
                    ColorPickerManager.getInstance().putState(colorPickerState);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEditItem(DataEditCenter.DataEditItem dataEditItem) {
                final List<YMKPrimitiveData.MakeupColor> list = dataEditItem.getColors();
                // A null or empty list fails the future before get(0) below.
                if (CollectionUtils.isEmpty(list)) {
                    EyeLinesPanel.this.applyBeautyFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The picker is refreshed with the item's colors at the first color's intensity.
                EyeLinesPanel.this.updateColorPicker(list, list.get(0).getIntensity());

                final ApplyEffectCtrl.EffectRequestBuilder configNormal = cameraController.getApplyEffectCtrl().newRequestBuilder()
                        .setBeautyMode(EyeLinesPanel.this.getBeautyMode())
                        .setPatternGuid(dataEditItem.getPatternGuid())
                        .setPaletteGuid(dataEditItem.getPaletteGuid())
                        .setColors(list)
                        .setMode(effectSetting.getMode());

                // Builds the request the same way as createApplyTask, but takes the guids from the
                // edit item and applies its full color list.
                PanelDataCenter.saveSetting(EyeLinesPanel.this.getBeautyMode(), configNormal.getEffectParam(0));
                final ApplyEffectCtrl.EffectRequest configLive = configNormal.build();

                return cameraController.getApplyEffectCtrl().apply(configLive);
            }
        });
        colorPickerUnit.initialize();
    }

    @Override
    void onSkuApplied(SkuMetadata skuMetadata) {
        // Each applied sku decides, through its metadata, whether the picker is usable.
        colorPickerUnit.setEnabled(skuMetadata.isColorPickerEnabled());
    }

    @Override
    protected void onPreUiInit() {
        // The picker starts disabled; onPostUiInit enables it again only if colors are found.
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onPostUiInit() {
        final List<YMKPrimitiveData.MakeupColor> list;
        // While the color-picker sku downloader is active, the edited palette colors are used
        // instead of the plain palette colors.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            list = getEditedPaletteColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        else {
            list = getPaletteColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        // Takes the first color's intensity when there is one. An empty or null list only
        // disables the picker in updateColorPicker.
        updateColorPicker(list, CollectionUtils.isEmpty(list) ? 0 : list.get(0).getIntensity());
    }

    /**
     * size is an intensity written into every color of the list in place, so the caller's color
     * objects change too; for example, 70 sets each one to 70. The colors are then handed to the
     * picker and it is enabled. An empty or null list only disables the picker.
     */
    private void updateColorPicker(List<YMKPrimitiveData.MakeupColor> list, int size) {
        if (!CollectionUtils.isEmpty(list)){
            for (YMKPrimitiveData.MakeupColor c : list) {
                c.setIntensity(size);
            }
            colorPickerUnit.setColors(list);
            colorPickerUnit.setEnabled(true);
        }
        else {
            colorPickerUnit.setEnabled(false);
        }
    }

    /** The picker's colors changed: the effect is applied again with them. */
    private void onCustomColorsChanged() {
        applyCurrentEffect();
    }
}
