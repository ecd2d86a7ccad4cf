/*
 * Drives the blush panel of the live makeup camera: it turns the selected palette and pattern into
 * an effect request and keeps a color picker in step with that choice. createApplyTask resolves
 * the selected color, saves the request's setting, applies it and, once it completes, pushes the
 * color into the picker. setUpColorPicker builds the picker with a callback that opens and commits
 * a ColorPickerSession, seeds and reads per-palette state in ColorPickerManager, previews edit
 * items on the camera and persists committed colors. applyColors is the shared path that stamps
 * one intensity on a color list and enables or disables the picker. colorPicker is only assigned
 * from onActivityCreated, so every method that touches it relies on that having run first.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerContract;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

public final class BlushPanel extends CameraPatternPalettePanel {
    /**
     * Assigned once in setUpColorPicker and null before it; every picker call in this class goes
     * through it.
     */
    private ColorPickerUnit colorPicker;
    /** The camera's live settings, as the blush requests carry them. */
    private final EffectSettings effectSettings = effectParams;
    /**
     * Anonymous listener that only overrides page-view logging; getSkuListener hands this same
     * instance out.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new SkuPanelListener() {
        @Override
        public void logPageView() {
            // Sends a page-view event tagged with the Blush feature each time the listener is
            // asked to log.
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        // This mode tags every request, saved setting, persisted selection and picker state built
        // in this class.
        return BeautyMode.BLUSH;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the superclass setup so the picker exists before UI init hooks and applies
        // call into it.
        setUpColorPicker();
    }


    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        // Both adapters' selected items are dereferenced directly, so a selection is expected in
        // each.
        String paletteItemGuid = paletteAdapter.getSelectedItem().getGuid();
        String patternData = patternAdapter.getSelectedItem().getGuid();

        // The color comes from the SKU unit and the palette selection, not from the picker.
        YMKPrimitiveData.MakeupColor makeupColor = getMakeupColor(skuUnit, getBeautyMode(), paletteAdapter);

        if (makeupColor == null) {
            // With no color, the beauty future is still triggered and a failed future is returned;
            // no setting is saved and no effect is requested.
            applyBeautyFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        ApplyEffectCtrl.EffectRequestBuilder request = cameraController.getApplyEffectCtrl().newRequestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternData)
                .setPaletteGuid(paletteItemGuid)
                .setColors(Collections.singletonList(makeupColor))
                .setSettings(effectSettings.getSettings());
        // The setting is saved before the apply is issued, so the stored setting matches the
        // request whatever the apply's outcome.
        PanelDataCenter.saveSetting(getBeautyMode(), request.buildSetting(0));

        ListenableFuture<ApplyEffectCtrl.EffectRequest> task = cameraController.getApplyEffectCtrl().applyEffect(request.build());

        // The callback is bound to the main thread, where the picker widget is touched.
        CallbackBinder.addCallback(task, new CallbackAdapter<ApplyEffectCtrl.EffectRequest>() {
            @Override
            public void onComplete() {
                // While the picker is open its colors are left alone, so the single palette color
                // does not replace what the user is editing.
                if (!colorPicker.isShowing()) {
                    // Passing the color's own intensity means applyColors leaves that intensity as
                    // it was and only updates and enables the picker.
                    applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);

        return task;
    }

    private void setUpColorPicker() {
        // The callback below holds the picker's whole lifecycle: start, prepare, preview, apply
        // and edit-view requests.
        colorPicker = ColorPickerUnit.create(this,
                new ColorPickerContract.StartCallback() {

                    // Holds the live blush between onPreviewStart and onPreviewEnd;
                    // getAndSet(null) at the end makes the restore happen once per preview.
                    private AtomicReference<DataEditCenter.DataEditItem> pendingItem = new AtomicReference<>();

                    @Override
                    public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors) {
                        // Any color change from the picker re-applies the current effect instead
                        // of building a request here.
                        applyCurrentEffect();
                    }

                    @Override
                    public Completable onStart() {
                        SkuController.ColorSku colorSku = getPaletteAdapter().getSelectedItem().getSku();
                        // The session is opened with the SKU guid and id; onApply commits the same
                        // pair.
                        ColorPickerSession.getInstance().begin(colorSku.getSkuGuid(), colorSku.getId());
                        return buildPanelDataCompletable();
                    }

                    @Override
                    public void onPrepare() {
                        // Seeds picker state from the live blush before the picker shows.
                        syncColorState();
                    }

                    @Override
                    public void onRefresh() {
                        paletteAdapter.refresh();
                    }

                    @Override
                    public void onApply() {
                        SkuController.ColorSku colorSku = getPaletteAdapter().getSelectedItem().getSku();
                        SkuController.PatternData patternData = getPatternAdapter().getSelectedItem().getPattern();

                        // save state
                        DataEditCenter.DataEditItem editItem = getEditCenter().getBlush();
                        // Colors are read from the merged edit center, so picker colors for this
                        // palette and pattern win over live ones.
                        final List<YMKPrimitiveData.MakeupColor> colors = editItem.getColors();
                        // Closed by doFinally, so it ends on completion, error or disposal of the
                        // chain.
                        final Session session = createSession();
                        ColorPickerSession.getInstance().commit(colorSku.getSkuGuid(), colorSku.getId());

                        // Apply the picked colors, persist the committed picker state, then clear it
                        addDisposable(Completable.defer((Callable<CompletableSource>) () -> {
                                    // defer postpones the apply until subscription; persisting
                                    // then runs only after it completes.
                                    return applyPickedColors(colors, editItem, colorSku, patternData);
                                }).andThen(Completable.defer((Callable<CompletableSource>) () -> persistCommittedState(colorSku)))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doFinally(session::close)
                                        .subscribe(() -> clearPickerState(colorSku), RxUtils.ERROR_CONSUMER)
                        );
                    }

                    private CompletableSource applyPickedColors(List<YMKPrimitiveData.MakeupColor> colors, DataEditCenter.DataEditItem editItem, SkuController.ColorSku colorSku, SkuController.PatternData patternData) throws Exception {
                        // Null or empty colors complete at once, but the chain still goes on to
                        // persist the committed state.
                        if (!CollectionUtils.isEmpty(colors)) {
                            applyColors(colors, editItem.getIntensity());
                            // Persists the panel selection, then on the main thread re-applies and
                            // commits picker state.
                            return buildPanelDataCompletable().observeOn(AndroidSchedulers.mainThread())
                                    .andThen(Completable.fromRunnable(() -> saveColors(colors, colorSku, patternData)));
                        } else {
                            return Completable.complete();
                        }
                    }

                    private void saveColors(List<YMKPrimitiveData.MakeupColor> colors, SkuController.ColorSku colorSku, SkuController.PatternData patternData) {
                        // Re-applies the effect first, then commits picker state keyed by the
                        // color SKU id and the pattern id.
                        onColorsChanged(colors);
                        ColorPickerManager.getInstance().commitState(colorSku.getId(), patternData.getId());
                    }

                    private CompletableSource persistCommittedState(SkuController.ColorSku colorSku) throws Exception {
                        // Reads the state committed for this SKU id and hands it to persistState.
                        return io.reactivex.Observable.just(ColorPickerManager.getInstance().getCommittedState(colorSku.getId())).flatMapCompletable(state -> persistState(state));
                    }

                    private CompletableSource persistState(ColorPickerManager.ColorPickerState state) throws Exception {
                        // Stores the state's colors under its own palette and pattern guids, after
                        // converting them with toColorList.
                        return PanelDataCenter.saveColors(state.getPaletteGuid(), state.getPatternGuid(), PanelDataCenter.toColorList((Iterable<YMKPrimitiveData.MakeupColor>) state.getColors()));
                    }

                    private void clearPickerState(SkuController.ColorSku colorSku) throws Exception {
                        // Runs only from subscribe's success branch, so states for this SKU id
                        // survive an error in the chain.
                        ColorPickerManager.getInstance().clearStates(colorSku.getId());
                    }

                    @Override
                    public void onPreviewStart() {
                        // Previews the merged edit item, which carries any picker colors for the
                        // current palette and pattern.
                        DataEditCenter.DataEditItem editItem = getEditCenter().getBlush();
                        if (editItem != null) {
                            // Remember the live item so that onPreviewEnd can restore it
                            pendingItem.set(LiveMakeupData.getBlush());
                            applyEffectAsync(applyEditItem(editItem));
                        }
                    }

                    @Override
                    public void onPreviewEnd() {
                        // Clearing the reference means a second onPreviewEnd without a new start
                        // does nothing.
                        DataEditCenter.DataEditItem editItem = pendingItem.getAndSet(null);
                        if (editItem != null) {
                            applyEffectAsync(applyEditItem(editItem));
                        }
                    }

                    @Override
                    public void onOpenEditView() {
                        BlushPanel.this.openEditView();
                    }

                    Completable buildPanelDataCompletable() {
                        // Copies the picker's colors into the selected palette item and redraws
                        // only that position.
                        if (paletteAdapter.hasSelection()) {
                            paletteAdapter.getSelectedItem().setColors(colorPicker.getColors());
                            paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                        }
                        // Persists the selected palette and pattern data together with the current
                        // look guid and this panel's mode.
                        return PanelDataCenter.persistSelection(getPaletteAdapter().getSelectedItem().getSku().getData(),
                                getPatternAdapter().getSelectedItem().getPattern().getData(),
                                MakeupCameraManager.getInstance().getLookGuid(),
                                BlushPanel.this.getBeautyMode()
                        );
                    }

                    DataEditCenter getEditCenter() {
                        final YMKPrimitiveData.Palette makeupItem = paletteAdapter.getSelectedItem().getSku().getData();
                        final YMKPrimitiveData.Pattern blushItem = patternAdapter.getSelectedItem().getPattern().getData();

                        // Starts from live makeup data; when it has no blush, the live blush item
                        // is put in its place.
                        DataEditCenter editCenter = LiveMakeupData.buildMakeupData();
                        editCenter.setBlush(editCenter.getBlush() != null ? editCenter.getBlush() : LiveMakeupData.getBlush());

                        // Picker colors for this palette and pattern pair replace the item's
                        // colors, and the first color sets the intensity.
                        List<YMKPrimitiveData.MakeupColor> colors = ColorPickerManager.getInstance()
                                .getColors(makeupItem.getPaletteGuid(), blushItem.getPatternGuid());
                        if (!CollectionUtils.isEmpty(colors)) {
                            DataEditCenter.DataEditItem editItem = editCenter.getBlush();
                            editItem.setColors(colors);
                            editItem.setIntensity(colors.get(0).getIntensity());
                            editCenter.setBlush(editItem);
                        }
                        return editCenter;
                    }


                    // Creates state only when none exists for the live blush's palette and pattern
                    // pair. It reuses a palette-level state's colors when the count matches,
                    // otherwise the live item's colors. Example: live blush with one color at
                    // intensity 60 and a palette state with one color gives one new color from the
                    // state at 60; a state with two colors falls back to the live color.
                    void syncColorState() {
                        final DataEditCenter.DataEditItem editItem = LiveMakeupData.getBlush();
                        if (!ColorPickerManager.getInstance().hasState(editItem.getPaletteGuid(), editItem.getPatternGuid())) {
                            ColorPickerManager.ColorPickerState state = ColorPickerManager.getInstance().getState(editItem.getPaletteGuid());
                            ImmutableList.Builder<YMKPrimitiveData.MakeupColor> builder = ImmutableList.builder();
                            List<YMKPrimitiveData.MakeupColor> colors = (state != null && state.getColors().size() == editItem.getColors().size()) ? state.getColors() : editItem.getColors();
                            for (int i = 0; i < colors.size(); ++i) {
                                // A new color is built from each source and only the new one gets
                                // the edit item's intensity.
                                YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(colors.get(i));
                                color.setIntensity(editItem.getIntensity());
                                builder.add(color);
                            }

                            ColorPickerManager.ColorPickerState newState = new ColorPickerManager.ColorPickerState.Builder().setBeautyMode(BlushPanel.this.getBeautyMode())
                                    .setPaletteGuid(editItem.getPaletteGuid())
                                    .setPatternGuid(editItem.getPatternGuid())
                                    .setColors(builder.build())
                                    .build();
                            // Registers the built state under this mode and the live item's
                            // palette and pattern guids.
                            ColorPickerManager.getInstance().putState(newState);
                        }
                    }

                    private ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEditItem(DataEditCenter.DataEditItem editItem) {
                        List<YMKPrimitiveData.MakeupColor> colors = editItem.getColors();
                        // Null colors take the same failure path as createApplyTask, with no
                        // setting saved.
                        if (colors == null) {
                            applyBeautyFuture();
                            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                        }

                        // The picker is updated with the first color's intensity before the
                        // request is built.
                        applyColors(colors, colors.get(0).getIntensity());
                        ApplyEffectCtrl.EffectRequestBuilder request = cameraController.getApplyEffectCtrl().newRequestBuilder()
                                .setBeautyMode(BlushPanel.this.getBeautyMode())
                                .setPatternGuid(editItem.getPatternGuid())
                                .setPaletteGuid(editItem.getPaletteGuid())
                                .setColors(colors)
                                .setSettings(effectSettings.getSettings());
                        // Saved the same way as in createApplyTask, from a setting built at index
                        // 0.
                        PanelDataCenter.saveSetting(BlushPanel.this.getBeautyMode(), request.buildSetting(0));

                        return cameraController.getApplyEffectCtrl().applyEffect(request.build());
                    }
                });
        colorPicker.initialize();
    }

    @Override
    void onSkuApplied(SkuMetadata skuMetadata) {
        // Keeps the picker pointed at the SKU that was just applied.
        colorPicker.setSkuGuid(skuMetadata.getGuid());
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean needMore) {
        // The pattern list uses the live extended adapter with this panel as host.
        return new CameraPatternAdapter.LivePatternExAdapter(this, recyclerView, needMore);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean needMore) {
        return new CameraPaletteAdapter.LivePaletteExAdapter(getActivity(), needMore);
    }

    /**
     * Edit data always comes from the live blush item.
     */
    @Override
    DataEditCenter.DataEditItem getEditData() {
        return LiveMakeupData.getBlush();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    @Override
    protected void onPreUiInit() {
        // The picker stays disabled until onPostUiInit supplies colors.
        colorPicker.setEnabled(false);
    }

    @Override
    protected void onPostUiInit() {
        List<YMKPrimitiveData.MakeupColor> colors;

        // While the color-picker SKU downloader is active, edited palette colors are used instead
        // of the plain palette colors.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colors = getEditedPaletteColors(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colors = getPaletteColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        // The first colour's intensity is taken when there is one; an empty list only disables
        // the picker in applyColors.
        applyColors(colors, CollectionUtils.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    /**
     * Stamps the same intensity on every color in place, then hands the list to the picker and
     * enables it. Example: colors at 40 and 70 with reserve 55 both become 55. Null or empty lists
     * only disable the picker.
     */
    private void applyColors(List<YMKPrimitiveData.MakeupColor> colors, int reserve) {
        if (!CollectionUtils.isEmpty(colors)) {
            for (YMKPrimitiveData.MakeupColor color : colors) {
                color.setIntensity(reserve);
            }
            colorPicker.setColors(colors);
            colorPicker.setEnabled(true);
        } else {
            colorPicker.setEnabled(false);
        }
    }
}
