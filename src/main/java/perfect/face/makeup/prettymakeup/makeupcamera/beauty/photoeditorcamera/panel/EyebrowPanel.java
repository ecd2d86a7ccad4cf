/*
 * Runs the eyebrow try-on panel of the live camera: the user picks an eyebrow pattern and a color
 * palette, tunes color intensity and shape on two seek bars, and the panel sends the result to the
 * camera's effect controller as an eyebrow request. The mutable eyebrowValues geometry and the
 * THREE_D color/shape pair in patternValues are shared by the seek bars, the color picker
 * callbacks and buildUpdateEffect, and every apply reads them. onActivityCreated must build the
 * seek bars before the color picker, because the picker is handed both bars. initUiAfterSkuReady
 * then binds them to the sku unit and seeds the shared values from the applied eyebrow. Pattern
 * and palette taps change the selection, rebuild these values from the pattern's masks or cached
 * data, and apply the effect again.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.guava.FutureUtils;
import com.pf.common.guava.SuccessCallback;
import com.pf.common.rx.ActionObserver;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.rx.NoOpObserver;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.makeupcam.camera.LiveMakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ValueScale;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternItemBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.BaseViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.TriggerListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerCallbacks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager.ColorPickerState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

/**
 * Eyebrow version of the camera's pattern/palette panel. It adds a color picker with 3D adjustment
 * and keeps the eyebrow geometry in step between the picker, the seek bars and the effect
 * requests.
 */
public class EyebrowPanel extends CameraPatternPalettePanel {
    /**
     * Color intensity bar, created in initSeekBars. createApplyTask copies its progress into the
     * color's intensity, and buildUpdateEffect sets it from the THREE_D pair or the loaded
     * patterns.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Shape bar. Its progress, not eyebrowValues.shape, is what createApplyTask and
     * scrollToSelectedPattern send as the shape.
     */
    private SeekBarUnit shapeSeekBar;
    /**
     * Created in canApplyNow, so it is null until onActivityCreated has run. Callers such as
     * createApplyTask and updateColorPicker rely on that order.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Geometry of the current eyebrow, starting from the ORIGINAL mode values. setEyebrowValues,
     * onAdjustChanged and applyColorsAsync replace the object. The static patternValues writes
     * into its fields when the applied eyebrow is 3D.
     */
    private EyebrowValues eyebrowValues = new EyebrowValues(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getLength(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getTilt(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPosition(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getSpacing(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness()
    );
    /**
     * Only the THREE_D key is ever written here, and only by patternValues or storeEyebrowValues.
     * putPatternValue replaces existing keys and adds none, so seek bar commits change nothing
     * until initUiAfterSkuReady has seeded the entry.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues = new EnumMap<>(EyebrowsPanel.PatternMode.class);

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        // -1 means no pattern row is picked. The exclusive buttons are reset and the failed future
        // carries the reason, with no request sent.
        if (patternAdapter.getSelectedPosition() == -1) {
            initExclusiveActionButtons();
            return Futures.immediateFailedFuture(new IllegalArgumentException("can't find valid pattern in the pattern list"));
        }
        String paletteGuid = paletteAdapter.getDataSource().getPaletteGuid();
        String patternGuid = patternAdapter.getDataSource().getGuid();
        // A null color also fails early after the same button reset, so no request ever carries a
        // missing color.
        YMKPrimitiveData.MakeupColor color = getMakeupColor(this.skuUnit, getBeautyMode(), paletteAdapter);
        if (color == null) {
            initExclusiveActionButtons();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // The color's own intensity is replaced by the seek bar's progress. A bar at 45 sends
        // intensity 45, whatever the palette stored.
        color.setIntensity(colorSeekBar.getProgress());
        // Width, length, tilt, position, spacing and thickness come from eyebrowValues; only the
        // shape is read live from its seek bar.
        EyebrowSetting setting = new EyebrowSetting.Builder()
                .setWidth(eyebrowValues.width)
                .setLength(eyebrowValues.length)
                .setTilt(eyebrowValues.tilt)
                .setPosition(eyebrowValues.position)
                .setShape(shapeSeekBar.getProgress())
                .setSpacing(eyebrowValues.spacing)
                .setThickness(eyebrowValues.thickness)
                .build();
        ApplyEffectCtrl.EffectRequestBuilder builder = cameraController.getApplyEffectCtrl().getApplyEffectCtrl().newRequest()
                .setBeautyMode(getBeautyMode())
                .setSkuGuid(patternGuid).setPaletteGuid(paletteGuid)
                .setColors(Collections.singletonList(color))
                .setSessionId(sessionState.getSessionId())
                .setRequest(setting);
        // The first effect is stored as the mode's saved setting before the request is built and
        // submitted, so the saved setting reflects this apply even if the submit later fails.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.EffectRequest effectRequest = builder.build();
        ListenableFuture<ApplyEffectCtrl.EffectRequest> future = cameraController.getApplyEffectCtrl().getApplyEffectCtrl().submit(effectRequest);
        // While the picker is open it owns its colors, so only a closed picker is refreshed from
        // the applied color, on the main thread after the submit succeeds.
        if (!colorPicker.isActive()) {
            FutureUtils.addCallback(future, new SuccessCallback<ApplyEffectCtrl.EffectRequest>() {
                @Override
                public void onSuccess() {
                    EyebrowPanel.this.updateColorPicker(Collections.singletonList(color));
                }
            }, CallingThread.MAIN);
        }
        return future;
    }

    @Override
    protected int getLayoutId() {
        // Video and photo camera modes use different layouts with the same two grids and seek
        // bars.
        return cameraController.isVideoMode() ? R.layout.panel_unit_live_2gridview_video_seekbar : R.layout.panel_unit_live_2gridview_camera_seekbar;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isVideo) {
        return new CameraPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView, isVideo);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideo) {
        return new CameraPaletteAdapter.LiveColorSkuPaletteAdapter(getActivity(), isVideo);
    }

    /**
     * Registers the tap handlers of the pattern row, one per view type. Each handler returns true
     * in every branch, and a tap while the session is busy changes nothing.
     */
    @Override
    protected void initColorPicker() {
        //pattern selection
        this.patternAdapter.registerTrigger(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.NONE.ordinal(), new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder viewHolder) {
                if (viewHolder.getPosition() != patternAdapter.getSelectedPosition()) {
                    if (session.isBusy()) {
                        return true;
                    }

                    LiveMakeupPanel.logTryoutUserSelected();

                    selectPattern2(viewHolder.getPosition());
                    initExclusiveActionButtons();
                    applySku("", "", "");
                }
                return true;
            }
        });
        // Tapping the ORIGINAL item again is ignored. A new tap selects it like any pattern, but
        // without the logging-free shortcut the other handlers lack.
        this.patternAdapter.registerTrigger(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder viewHolder) {
                if (viewHolder.getPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }

                if (session.isBusy()) {
                    return true;
                }

                LiveMakeupPanel.logTryoutUserSelected();

                selectPattern(viewHolder.getPosition());

                return true;
            }
        });
        // A regular pattern item. A tap on the already selected row does nothing.
        this.patternAdapter.registerTrigger(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder viewHolder) {
                if (viewHolder.getPosition() != patternAdapter.getSelectedPosition()) {
                    if (session.isBusy()) {
                        return true;
                    }

                    LiveMakeupPanel.logTryoutUserSelected();

                    selectPattern(viewHolder.getPosition());
                }
                return true;
            }
        });
    }

    /**
     * Handles the NONE pick. It selects the row, drops the palette pick, refreshes the selection
     * UI, removes the eyebrow effect and resets the sku unit. onPreUiInit then hides the color
     * picker.
     */
    private void selectPattern2(int position) {
        patternAdapter.setSelectedPosition(position);
        paletteAdapter.resetSelection();
        refreshSelection();
        clearSelection();
        this.skuUnit.reset();
        // Only a panel opened from a camera intent is expanded here.
        if (this.startedFromCameraIntent) {
            this.setPanelExpanded(true);
        }
        this.onPreUiInit();

        // In video consultation mode the pattern list is rebuilt on the background scheduler and
        // pushed into the adapter. The result is dropped by the no-op observer, so errors are not
        // surfaced here.
        if (VideoConsultationUtility.isEnabled()) {
            io.reactivex.Single.fromCallable((Callable<List>) this::getPatternList)
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .flatMap((Function) (Function<List, io.reactivex.SingleSource>) this::setPatternHoldersAsync)
                    .subscribe(NoOpObserver.create());
        }
    }

    private io.reactivex.SingleSource setPatternHoldersAsync(List holders) throws Exception {
        return patternAdapter.setPatternHoldersAsync(holders);
    }

    /**
     * A tap on a different palette row selects it unless the session is busy. Re-tapping the
     * current row does nothing.
     */
    @Override
    void registerPaletteTriggers() {
        this.paletteAdapter.registerDefaultTrigger(new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder viewHolder) {
                if (viewHolder.getPosition() != paletteAdapter.getSelectedPosition()) {
                    if (session.isBusy()) {
                        return true;
                    }

                    LiveMakeupPanel.logTryoutUserSelected();

                    selectPalette(viewHolder.getPosition());
                }
                return true;
            }
        });
    }

    @Override
    DataEditCenter.MakeupItem getEditData() {
        return LiveMakeupData.getEyeBrow();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    /**
     * initSeekBars must run before canApplyNow, which passes both bars to the new color picker.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initSeekBars();

        canApplyNow();
    }

    /**
     * Creates the color picker and its callback, which reads and writes the panel's shared state:
     * eyebrowValues, the seek bars and the adapters.
     */
    private void canApplyNow() {
        colorPicker = ColorPickerUnit.create(this,
                new ColorPickerCallbacks.ColorPickerCallback<YMKPrimitiveData.MakeupColor>() {
                    // Style item captured by onOpen. onPreview applies it again, and it stays null
                    // until the picker has been opened with a saved state.
                    private DataEditCenter.StyleItem snapshot;

                    @Override
                    public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors) {
                        EyebrowPanel.this.applyCurrentEffect();
                    }

                    @Override
                    public Completable onAdjustChanged(int width, int len, int shape, int space, int thick) {
                        DataEditCenter.StyleItem d = LiveMakeupData.getEyeBrow();
                        if (TextUtils.isEmpty(d.getSkuGuid()) || TextUtils.isEmpty(d.getPaletteGuid())) {
                            return Completable.complete();
                        }

                        // Shape is kept as given. Width, length, spacing and thickness pass
                        // through ValueScale.toProgress, the inverse of the toValue used by
                        // applyDataItem and scrollToSelectedPattern. Tilt and position keep their
                        // current values.
                        shapeSeekBar.setProgress(shape);
                        EyebrowPanel.this.eyebrowValues = new EyebrowValues(shape, ValueScale.toProgress(width), ValueScale.toProgress(len),
                                EyebrowPanel.this.eyebrowValues.tilt, EyebrowPanel.this.eyebrowValues.position,
                                ValueScale.toProgress(space), ValueScale.toProgress(thick));

                        d.setShape(EyebrowPanel.this.eyebrowValues.shape);
                        d.setWidth(EyebrowPanel.this.eyebrowValues.width);
                        d.setLength(EyebrowPanel.this.eyebrowValues.length);
                        d.setSpacing(EyebrowPanel.this.eyebrowValues.spacing);
                        d.setThickness(EyebrowPanel.this.eyebrowValues.thickness);
                        // The stored geometry is written back to the applied item and then saved
                        // under its sku and palette guids. The returned Completable finishes when
                        // that save does.
                        return PanelDataCenter.saveLipstickData(d.getSkuGuid(), d.getPaletteGuid(), toLipstickData(d));
                    }

                    // Only the geometry fields are filled, each as a decimal string; for example
                    // width 30 becomes "30". The other string slots are left empty.
                    private ColorCacheEntryHolder.CachedLipstickData toLipstickData(DataEditCenter.StyleItem d) {
                        return toLipstickData(d.getWidth(), d.getLength(), d.getShape(), d.getTilt(), d.getPosition(),
                                d.getCurvature(), d.getSpacing(), d.getThickness());
                    }

                    private ColorCacheEntryHolder.CachedLipstickData toLipstickData(int width, int length, int shape, int tilt, int position,
                                                                          int curvature, int spacing, int thickness) {
                        return new ColorCacheEntryHolder.CachedLipstickData("", "", "", "", "", String.valueOf(width),
                                String.valueOf(length), String.valueOf(tilt), String.valueOf(position), String.valueOf(shape),
                                String.valueOf(curvature), String.valueOf(spacing), String.valueOf(thickness), "");
                    }

                    @Override
                    public Completable onApply() {
                        final SkuController.ColorSku colorSku = paletteAdapter.getDataSource().getSku();
                        ColorPickerSession.getInstance().saveSelection(colorSku.getId(), colorSku.getId());
                        return createPanelCompletable();
                    }

                    @Override
                    public void onCancel() {
                        savePickerState();
                    }

                    @Override
                    public void onClose() {
                        EyebrowPanel.this.paletteAdapter.clearSelection();
                    }

                    @Override
                    public void onRestore() {
                        final DataEditCenter.StyleItem saved = currentState().getStyleItem();
                        if (saved == null || CollectionUtils.isEmpty(saved.getColors())) {
                            return;
                        }

                        final SkuController.ColorSku colorSku = EyebrowPanel.this.paletteAdapter.getDataSource().getSku();
                        final SkuController.PatternData patternData = EyebrowPanel.this.patternAdapter.getDataSource().getPattern();
                        List<YMKPrimitiveData.MakeupColor> restoreColors = saved.getColors();
                        // The edit session is closed in doFinally, so it ends on success and on
                        // error alike.
                        final Session editSession = createSession();

                        // The picker session is reset before the deferred steps run. The states
                        // are cleared only on success, in the subscribe callback.
                        ColorPickerSession.getInstance().reset(colorSku.getId(), colorSku.getId());
                        addDisposable(Completable.defer(
                                (Callable<CompletableSource>) () -> applyColorsAsync(restoreColors, saved, colorSku, patternData))
                                .andThen(Completable.defer((Callable<CompletableSource>) () -> restoreColors(colorSku)))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(editSession::close)
                                .subscribe(() -> resetColorPickerSession(colorSku), ErrorConsumers.DEFAULT));
                    }

                    // Runs when the deferred chain subscribes. An empty color list completes with
                    // no change. Otherwise it sets shape, width and length from the saved item,
                    // keeps tilt, position, spacing and thickness, and updates the picker.
                    private CompletableSource applyColorsAsync(
                            List<YMKPrimitiveData.MakeupColor> restoreColors, DataEditCenter.StyleItem saved,
                            SkuController.ColorSku colorSku, SkuController.PatternData patternData) throws Exception {
                        if (CollectionUtils.isEmpty(restoreColors)) {
                            return Completable.complete();
                        }

                        EyebrowPanel.this.shapeSeekBar.setProgress(saved.getShape());
                        EyebrowPanel.this.eyebrowValues = new EyebrowValues(saved.getShape(), saved.getWidth(), saved.getLength(),
                                EyebrowPanel.this.eyebrowValues.tilt, EyebrowPanel.this.eyebrowValues.position,
                                EyebrowPanel.this.eyebrowValues.spacing, EyebrowPanel.this.eyebrowValues.thickness);

                        updateColorPicker(saved.getColors());

                        // The panel data is refreshed first; the effect is re-applied and the
                        // state committed only afterwards, on the main thread.
                        return createPanelCompletable().observeOn(AndroidSchedulers.mainThread())
                                .andThen(Completable.fromRunnable(() -> applyColorsNow(restoreColors, colorSku, patternData)));
                    }

                    // Re-applies the effect, then commits the picker state under the color sku id
                    // and the pattern id.
                    private void applyColorsNow(List<YMKPrimitiveData.MakeupColor> restoreColors, SkuController.ColorSku colorSku,
                                                SkuController.PatternData patternData) {
                        onColorsChanged(restoreColors);
                        ColorPickerManager.getInstance().commitState(colorSku.getId(), patternData.getId());
                    }

                    // Issues one color save per state held for this color sku and completes when
                    // all of them have. With no states it completes at once.
                    private CompletableSource restoreColors(SkuController.ColorSku colorSku) throws Exception {
                        return io.reactivex.Observable.fromIterable(ColorPickerManager.getInstance().getStates(colorSku.getId()))
                            .flatMapCompletable(state -> buildPaletteCompletable(state));
                    }

                    // Converts a state's colors into sku data and saves them under that state's
                    // sku and palette guids.
                    private CompletableSource buildPaletteCompletable(ColorPickerState state) throws Exception {
                        return PanelDataCenter.saveColors(state.getSkuGuid(), state.getPaletteGuid(),
                                PanelDataCenter.toSkuDataList((Iterable) state.getColors()));
                    }

                    // Drops the color sku's picker states once restoring has succeeded.
                    private void resetColorPickerSession(SkuController.ColorSku colorSku) throws Exception {
                        ColorPickerManager.getInstance().clearStates(colorSku.getId());
                    }

                    @Override
                    public void onOpen() {
                        final DataEditCenter.StyleItem d = currentState().getStyleItem();
                        if (d != null) {
                            this.snapshot = d;
                            applyEffectAsync(applyPendingSku(d));
                        }
                    }

                    @Override
                    public void onPreview() {
                        DataEditCenter.StyleItem item = this.snapshot;
                        if (item != null) {
                            applyEffectAsync(applyPendingSku(item));
                        }
                    }

                    @Override
                    public void onColorPickerDone() {
                        openEditView();
                    }

                    // Moves the color bar to the intensity of the picker's selected color. With a
                    // palette picked, the picker's colors are copied into it and the same row is
                    // selected again so the grid shows them. It then builds the panel Completable
                    // from palette, pattern, live setting and mode.
                    Completable createPanelCompletable() {
                        EyebrowPanel.this.colorSeekBar.setProgress(((YMKPrimitiveData.MakeupColor) EyebrowPanel.this.colorPicker.getColors()
                                .get(EyebrowPanel.this.colorPicker.getSelectedIndex())).getIntensity());
                        if (paletteAdapter.hasSelection()) {
                            paletteAdapter.getDataSource().setColors(colorPicker.getColors());
                            paletteAdapter.select(paletteAdapter.getSelectedPosition());
                        }
                        return PanelDataCenter.createPanelCompletable(
                                paletteAdapter.getDataSource().getSku().getData(),
                                patternAdapter.getDataSource().getPattern().getPrimitive(),
                                LiveMakeupState.getInstance().getCurrentSetting(), getBeautyMode());
                    }

                    // Rebuilds the edit data for the current palette/pattern pair from the picker
                    // manager. With no state it returns a fresh DataEditCenter.
                    DataEditCenter currentState() {
                        YMKPrimitiveData.Palette colorPrimitive = paletteAdapter.getDataSource().getSku().getData();
                        YMKPrimitiveData.Pattern patternPrimitive = patternAdapter.getDataSource().getPattern().getPrimitive();
                        ColorPickerState state = ColorPickerManager.getInstance().getState(colorPrimitive.getGuid(), patternPrimitive.getGuid());
                        if (state == null) {
                            return new DataEditCenter();
                        }

                        DataEditCenter editCenter = LiveMakeupData.buildMakeupData();

                        ColorCacheEntryHolder.CachedLipstickData cachedData = state.getCachedData();
                        List<YMKPrimitiveData.MakeupColor> list = ColorPickerManager.getInstance().getColors(colorPrimitive.getGuid(), patternPrimitive.getGuid());

                        // Only a non-empty color list fills the eyebrow item. Otherwise the built
                        // makeup data is returned unchanged.
                        if (!CollectionUtils.isEmpty(list)) {
                            DataEditCenter.StyleItem item = editCenter.getStyleItem();
                            item.setColors(list);
                            // The overall intensity is the first color's; colors at 60 and 40 give
                            // 60.
                            item.setColorIntensity((float) list.get(0).getIntensity());
                            item.setWidth(cachedData.getWidth());
                            item.setLength(cachedData.getLength());
                            item.setShape(cachedData.getShape());
                            item.setSpacing(cachedData.getSpacing());
                            item.setThickness(cachedData.getThickness());
                            editCenter.setEyebrow(item);
                        }

                        return editCenter;
                    }

                    // Stores the applied eyebrow as a picker state so a later restore can return
                    // to it. If a state already exists for its guids, nothing is written.
                    void savePickerState() {
                        final DataEditCenter.StyleItem d = LiveMakeupData.getEyeBrow();
                        if (ColorPickerManager.getInstance().hasState(d.getPaletteGuid(), d.getSkuGuid())) {
                            return;
                        }

                        ColorPickerState state = ColorPickerManager.getInstance().getState(d.getPaletteGuid());
                        final ImmutableList.Builder<YMKPrimitiveData.MakeupColor> builder = ImmutableList.builder();
                        // The palette's stored colors are used only when their count matches the
                        // eyebrow's. Three stored against two applied falls back to the applied
                        // colors.
                        List<YMKPrimitiveData.MakeupColor> list = (state != null && state.getColors().size() == d.getColors().size()) ?
                                state.getColors() : d.getColors();
                        for (int i = 0; i < list.size(); i++) {
                            YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(list.get(i));
                            // Every color takes the eyebrow's overall intensity cast to int, so
                            // 72.9 becomes 72.
                            color.setIntensity((int) d.getColorIntensity());
                            builder.add(color);
                        }
                        ColorPickerState newState = new ColorPickerState.Builder()
                                .setBeautyMode(getBeautyMode())
                                .setPaletteGuid(d.getPaletteGuid())
                                .setSkuGuid(d.getSkuGuid())
                                .setColors(builder.build())
                                .setCachedData(toLipstickData(d))
                                .build();

                        ColorPickerManager.getInstance().putState(newState);
                    }

                    // Applies a style item directly. Null colors give a failed future after the
                    // button reset, with no request sent. Otherwise the picker is updated, a
                    // request config is built from the item's values, saved as the mode's setting
                    // and submitted.
                    private ListenableFuture<ApplyEffectCtrl.EffectRequest> applyPendingSku(DataEditCenter.StyleItem d) {
                        List<YMKPrimitiveData.MakeupColor> colors = d.getColors();
                        if (colors == null) {
                            initExclusiveActionButtons();
                            return Futures.immediateFailedFuture(
                                    new IllegalArgumentException("makeupColor == null"));
                        }

                        applyDataItem(d);

                        ApplyEffectCtrl.ApplyRequest request = new ApplyEffectCtrl.ApplyRequest.Builder()
                                .setBeautyMode(getBeautyMode())
                                .setPaletteGuid(d.getPaletteGuid()).setSkuGuid(d.getSkuGuid())
                                .setWidth(d.getWidth())
                                .setHeight(d.getShape())
                                .setArch(d.getLength())
                                .setTilt(d.getTilt())
                                .setSpacing(d.getPosition())
                                .setThickness(d.getSpacing())
                                .setOverride(d.getThickness())
                                .build();
                        ApplyEffectCtrl.EffectRequestBuilder builder = cameraController.getApplyEffectCtrl().getApplyEffectCtrl().newRequest()
                                .setBeautyMode(getBeautyMode())
                                .setSkuGuid(d.getSkuGuid()).setPaletteGuid(d.getPaletteGuid())
                                .setColors(colors)
                                .setSessionId(sessionState.getSessionId()).
                                        setRequest(PanelDataCenter.toRequestConfig(request));
                        PanelDataCenter.saveSetting(getBeautyMode(), builder.getEffect(0));
                        ApplyEffectCtrl.EffectRequest effectRequest = builder.build();
                        return cameraController.getApplyEffectCtrl().getApplyEffectCtrl().submit(effectRequest);
                    }
                });
        // The picker drives both seek bars, which is why initSeekBars has to have run before this
        // point.
        this.colorPicker.setSeekBarUnits(this.shapeSeekBar, this.colorSeekBar);
        this.colorPicker.setVisible(true);
    }

    @Override
    protected void onPreUiInit() {
        super.onPreUiInit();

        this.colorPicker.setVisible(false);
    }

    @Override
    protected void onPostUiInit() {
        updateColorPicker(SkuDownloader.ColorPickerSkuDownloader.isActive()
                ? getEditedPaletteColors(this.skuUnit, getBeautyMode(), this.paletteAdapter)
                : getPaletteColors(this.skuUnit, getBeautyMode(), this.paletteAdapter));
    }

    /**
     * Pushes an item's colors and 3D values into the picker. Shape goes in unscaled, the other
     * four through ValueScale.toValue.
     */
    private void applyDataItem(DataEditCenter.StyleItem d) {
        updateColorPicker(d.getColors());
        colorPicker.set3dValues(ValueScale.toValue(d.getWidth()),
                ValueScale.toValue(d.getLength()),
                d.getShape(),
                ValueScale.toValue(d.getSpacing()),
                ValueScale.toValue(d.getThickness()));
    }

    /**
     * A null or empty list hides the picker. Any colors show it and refresh its 3D state.
     */
    private void updateColorPicker(List<YMKPrimitiveData.MakeupColor> colors) {
        if (!CollectionUtils.isEmpty(colors)) {
            this.colorPicker.setColors(colors);
            this.colorPicker.setVisible(true);
            scrollToSelectedPattern();
        } else {
            this.colorPicker.setVisible(false);
        }
    }

    /**
     * Turns the picker's 3D mode on or off depending on whether the selected pattern is
     * adjustable. Only an adjustable pattern also gets the current geometry.
     */
    private void scrollToSelectedPattern() {
        boolean adjustable = skuUnit.getSelectedPattern().getPrimitive().getPatternAttributes().isAdjustable();
        colorPicker.set3dMode(adjustable);
        if (adjustable) {
            int width = ValueScale.toValue(eyebrowValues.width);
            int len = ValueScale.toValue(eyebrowValues.length);
            int shape = this.shapeSeekBar.getProgress();
            int space = ValueScale.toValue(eyebrowValues.spacing);
            int thick = ValueScale.toValue(eyebrowValues.thickness);
            colorPicker.set3dValues(width, len, shape, space, thick);
        }
    }

    @Override
    void onSkuApplied(SkuMetadata metadata) {
        colorPicker.setSkuGuid(metadata.getGuid());
    }

    @Override
    protected void initUiAfterSkuReady() {
        super.initUiAfterSkuReady();

        this.skuUnit.bindSeekBars(this.colorSeekBar, this.shapeSeekBar);
        patternValues(this.patternValues, this.eyebrowValues);
    }

    @Override
    protected void updatePanelVisibility(boolean showPatterns) {
        addDisposable(refreshPreviewAndPurchaseBar().andThen(buildUpdateEffect(true, !showPatterns))
                .subscribe(() -> refreshPatterns(showPatterns), io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    private void refreshPatterns(boolean showPatterns) throws Exception {
        loadPatternGrid(showPatterns);
    }

    @Override
    public void selectPattern(int position) {
        this.patternAdapter.setSelectedPosition(position);
        RecyclerViewHelper.scrollToPosition(getPatternRecyclerView(), position);

        this.skuUnit.setPattern(this.patternAdapter.getDataSource().getPattern());
        updatePreview();

        if (this.paletteAdapter.hasSelection()) {
            SkuController.ColorSku colorSku = this.paletteAdapter.getDataSource().getSku();
            updateColorPicker(colorSku.getColors());
            this.skuUnit.setColor(colorSku);
        }

        // updateColor true with restoreUI false resets the pair to the original color and shape
        // for the new pattern before reloading.
        addDisposable(buildUpdateEffect(true, false).subscribe(this::reloadAfterPatternChange, io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    /**
     * Refreshes the selection and re-applies effect and preview. The camera preview is refreshed
     * only for an intent launch or a waiting update.
     */
    private void reloadAfterPatternChange() throws Exception {
        refreshSelection();
        applyCurrentEffect();
        applyCurrentPreview();
        if (this.startedFromCameraIntent || this.pendingUpdate) {
            refreshEffect();
        }
    }

    @Override
    public void selectPalette(int position) {
        selectPaletteIndex(position);
        refreshPatternSelection();

        addDisposable(buildUpdateEffect(!skuUnit.getSelectedPattern().getGuid().equals(LiveMakeupState.getInstance().getAppliedPatternGuid(getBeautyMode())), false)
                .subscribe(this::getPatternListAndRefresh, io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    /**
     * The effect is re-applied only after the pattern list for the new palette has loaded.
     */
    private void getPatternListAndRefresh() throws Exception {
        refreshSelection();
        loadPatterns().subscribe(ActionObserver.of(() -> this.refreshAfterPatternChange()));
    }

    private void refreshAfterPatternChange() throws Exception {
        applyCurrentEffect();
        applyCurrentPreview();
        if (this.startedFromCameraIntent || this.pendingUpdate) {
            refreshEffect();
        }
    }

    /**
     * Seeds the THREE_D pair and, for a 3D eyebrow, the geometry in s from the applied eyebrow.
     * Without an applied pattern the pair holds the original color and shape, and s is left
     * untouched.
     */
    public static void patternValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues, EyebrowValues s) {
        DataEditCenter.StyleItem d = LiveMakeupData.getEyeBrow();
        boolean isEffect = d.isAvailable() && (d.getPatternGuid() != null);
        if (!isEffect) {
            EyebrowsPanel.EyebrowPair pair = new EyebrowsPanel.EyebrowPair(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape()
            );
            patternValues.put(EyebrowsPanel.PatternMode.THREE_D, pair);
            return;
        }

        boolean is3D = d.isThreeD();

        // The float intensity is truncated; 55.8 becomes 55.
        int color = (int) d.getColorIntensity();
        int shape = is3D ? d.getShape() : d.getShape();
        // A non-3D applied eyebrow still gets an entry, holding the original values.
        EyebrowsPanel.EyebrowPair pair = new EyebrowsPanel.EyebrowPair(is3D ? color : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor(),
                is3D ? shape : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape());
        patternValues.put(EyebrowsPanel.PatternMode.THREE_D, pair);

        // Fields of s are written in place, so the caller's object, such as the panel's
        // eyebrowValues, sees the values.
        if (is3D) {
            s.shape = d.getShape();
            s.width = d.getWidth();
            s.length = d.getLength();
            s.tilt = d.getTilt();
            s.position = d.getPosition();
            s.spacing = d.getSpacing();
            s.thickness = d.getThickness();
        }
    }

    private boolean isColorAdjustable() {
        return skuUnit.isColorAdjustable();
    }

    /**
     * Mutable geometry of one eyebrow. onAdjustChanged stores picker values here after
     * ValueScale.toProgress, and scrollToSelectedPattern reads them back through
     * ValueScale.toValue. Shape is stored as is.
     */
    public static class EyebrowValues {
        public int shape;
        public int width;
        public int length;
        public int tilt;
        public int position;
        public int spacing;
        public int thickness;

        public EyebrowValues(int shape, int width, int length, int tilt, int position, int spacing, int thickness) {
            this.shape = shape;
            this.width = width;
            this.length = length;
            this.tilt = tilt;
            this.position = position;
            this.spacing = spacing;
            this.thickness = thickness;
        }
    }

    /**
     * The eyebrow shape values of the consultation eyebrow panel: shape intensity, arch, thickness,
     * left/right and top/bottom position, gap and view, in the effect's units.
     */
    public static class ShapeValues {
        public int shapeIntensity;
        public int arch;
        public int thickness;
        public int horizontal;
        public int vertical;
        public int gap;
        public int view;

        public ShapeValues(int shapeIntensity, int arch, int thickness, int horizontal, int vertical, int gap, int view) {
            this.shapeIntensity = shapeIntensity;
            this.arch = arch;
            this.thickness = thickness;
            this.horizontal = horizontal;
            this.vertical = vertical;
            this.gap = gap;
            this.view = view;
        }
    }

    /**
     * Like {@link #patternValues}, for the consultation panel's values: fills the THREE_D entry with the
     * applied eyebrow's color intensity and shape and copies its shape values into s. With no eyebrow
     * applied the entry holds the original color and shape intensities and s is left as it is.
     */
    public static void storeEyebrowValues(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues, ShapeValues s) {
        DataEditCenter.StyleItem d = LiveMakeupData.getEyeBrow();
        if (!d.isAvailable() || d.getPatternGuid() == null) {
            patternValues.put(EyebrowsPanel.PatternMode.THREE_D, new EyebrowsPanel.EyebrowPair(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity()));
            return;
        }
        // A shape of -1 falls back to the original shape intensity.
        int shape = d.getShape() == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : d.getShape();
        patternValues.put(EyebrowsPanel.PatternMode.THREE_D, new EyebrowsPanel.EyebrowPair((int) d.getColorIntensity(), shape));
        s.shapeIntensity = shape;
        s.arch = d.getArch();
        s.thickness = d.getThickness();
        s.gap = d.getSpacing();
        // Horizontal and vertical positions exist only on a StyleDescriptor. For other items s
        // keeps its earlier values.
        if (d instanceof DataEditCenter.StyleDescriptor) {
            s.horizontal = ((DataEditCenter.StyleDescriptor) d).getLeftRight();
            s.vertical = ((DataEditCenter.StyleDescriptor) d).getTopBottom();
        }
    }

    /**
     * Replaces the pair only for a mode already in the map. A missing mode is ignored, so this
     * never adds entries.
     */
    public static void putPatternValue(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues, EyebrowsPanel.PatternMode mode, int first, int second) {
        if (patternValues.containsKey(mode)) {
            patternValues.put(mode, new EyebrowsPanel.EyebrowPair(first, second));
        }
    }

    /**
     * Falls back to the THREE_D entry. That lookup gives null when the map is still empty.
     */
    public static EyebrowsPanel.EyebrowPair getPatternValue(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues, EyebrowsPanel.PatternMode patternMode) {
        if (patternValues.containsKey(patternMode)) {
            return patternValues.get(patternMode);
        }
        return patternValues.get(EyebrowsPanel.PatternMode.THREE_D);
    }

    /**
     * Sets the color/shape pair and geometry for the selected pattern. Non-adjustable patterns
     * complete at once.
     */
    private Completable buildUpdateEffect(boolean updateColor, boolean restoreUI) {
        boolean supportAdjustment = this.skuUnit.getSelectedPattern().getPrimitive().getPatternAttributes().isAdjustable();
        if (!supportAdjustment) {
            return Completable.complete();
        }

        EyebrowsPanel.PatternMode mode = EyebrowsPanel.PatternMode.THREE_D;
        EyebrowsPanel.EyebrowPair pair = getPatternValue(this.patternValues, mode);
        // The condition reads (updateColor && !restoreUI) || pair == null. For (true, false) or a
        // missing pair the original color and shape are used; (true, true) and (false, false) keep
        // the stored pair.
        SkuController.ColorQuery params = new SkuController.ColorQuery.ColorQueryBuilder()
                .setFirstValue(updateColor && !restoreUI || pair == null
                        ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor() : pair.first)
                .setSecondValue(updateColor && !restoreUI || pair == null
                        ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : pair.second)
                .build();
        // The chosen pair is written back, a no-op before the map is seeded.
        putPatternValue(this.patternValues, mode, params.getFirstValue(), params.getSecondValue());

        // Restoring only moves the two seek bars and loads nothing.
        if (restoreUI) {
            this.colorSeekBar.setProgress(params.getFirstValue());
            this.shapeSeekBar.setProgress(params.getSecondValue());
            return Completable.complete();
        }

        // skuId holds the selected pattern's guid and pattern holds the selected color's guid.
        // Both are the keys for masks and cached data.
        final String skuId = this.skuUnit.getSelectedPattern().getGuid(), pattern = this.skuUnit.getSelectedColor().getGuid();
        List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(skuId);
        // With no masks there is no geometry to apply, so the current values stay.
        if (CollectionUtils.isEmpty(masks)) {
            return Completable.complete();
        }

        YMKPrimitiveData.Mask mask = masks.get(0);
        final EyebrowPanel tThis = this;
        // For a color-adjustable sku the first mask supplies the geometry with the chosen shape,
        // but only when updateColor is set. Otherwise nothing changes.
        if (this.isColorAdjustable()) {
            if (updateColor) {
                this.colorSeekBar.setProgress(params.getFirstValue());
                setEyebrowValues(params.getSecondValue(), mask.getWidth(), mask.getLength(), mask.getTilt(), mask.getPositionValue(),
                        mask.getSpacing(), mask.getThickness());
            }
            return Completable.complete();
        } else {
            // For other skus the loaded patterns set the color bar on the main thread, cached data
            // is read on the background scheduler, and the mask settings are applied back on the
            // main thread.
            return PanelDataCenter.loadSkuPatterns(skuId, pattern)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((Function) (Function<List, io.reactivex.SingleSource>) tThis::applyColorProgress)
                    .observeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .flatMap((Function) (Function<Boolean, io.reactivex.SingleSource>) b -> queryPatterns(skuId, pattern, b))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable((Function) (Function<ColorCacheEntryHolder.CachedLipstickData, CompletableSource>) cachedData -> tThis.applyMaskSettings(mask, cachedData));
        }
    }

    /**
     * The first element is cast to Integer for the color bar. An empty list makes get(0) throw,
     * which ends the chain with an error.
     */
    private io.reactivex.SingleSource applyColorProgress(List patternHolders) throws Exception {
        this.colorSeekBar.setProgress((Integer) patternHolders.get(0));
        return io.reactivex.Single.just(true);
    }

    /**
     * Returns the cached geometry for the sku/color pair when its pattern is ready, and the EMPTY
     * holder otherwise.
     */
    private static io.reactivex.SingleSource queryPatterns(String skuId, String pattern, Boolean b) throws Exception {
        return io.reactivex.Single.just(PanelDataCenter.isPatternReady(skuId, pattern) ? PanelDataCenter.getCachedLipstick(skuId, pattern) : ColorCacheEntryHolder.EMPTY);
    }

    /**
     * Each cached field is used unless it is unset, in which case the mask's value is used. For
     * example, a cached width of -1000 with a mask width of 20 gives 20. setEyebrowValues then
     * falls back to ORIGINAL if the mask value is unset too.
     */
    private CompletableSource applyMaskSettings(YMKPrimitiveData.Mask mask, ColorCacheEntryHolder.CachedLipstickData cachedData) throws Exception {
        setEyebrowValues(cachedData.getShape() != -1 ? cachedData.getShape() : mask.getShape(),
                cachedData.getWidth() != -1000 ? cachedData.getWidth() : mask.getWidth(),
                cachedData.getLength() != -1000 ? cachedData.getLength() : mask.getLength(),
                cachedData.getTilt() != -1000 ? cachedData.getTilt() : mask.getTilt(),
                cachedData.getPosition() != -1000 ? cachedData.getPosition() : mask.getPositionValue(),
                cachedData.getSpacing() != -1000 ? cachedData.getSpacing() : mask.getSpacing(),
                cachedData.getThickness() != -1000 ? cachedData.getThickness() : mask.getThickness());
        return Completable.complete();
    }

    // -1 (shape) and -1000 (others) mark unset values, which fall back to the original eyebrow mode
    private void setEyebrowValues(int shape, int width, int length, int tilt, int position, int spacing, int thickness) {
        int shapeValue = shape != -1 ? shape : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape();
        if (width == -1000) {
            width = YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth();
        }
        if (length == -1000) {
            length = YMKPrimitiveData.EyebrowMode.ORIGINAL.getLength();
        }
        if (tilt == -1000) {
            tilt = YMKPrimitiveData.EyebrowMode.ORIGINAL.getTilt();
        }
        if (position == -1000) {
            position = YMKPrimitiveData.EyebrowMode.ORIGINAL.getPosition();
        }
        if (spacing == -1000) {
            spacing = YMKPrimitiveData.EyebrowMode.ORIGINAL.getSpacing();
        }
        int thicknessValue = thickness != -1000 ? thickness : YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness();
        // A new object replaces eyebrowValues instead of editing it in place.
        eyebrowValues = new EyebrowValues(shapeValue, width, length, tilt, position, spacing, thicknessValue);
        // The shape bar shows the same value stored as shapeValue.
        shapeSeekBar.setProgress(shape == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : shape);
    }

    private void initSeekBars() {
        // Only user commits update the THREE_D pair and re-apply the effect. Programmatic
        // setProgress calls from buildUpdateEffect or the picker do not, so they cause no apply
        // loop.
        this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean seekBy) {
                if (!fromUser) {
                    return;
                }

                // The pair stores the new color progress with the shape bar's current value; the
                // shape bar below does the reverse.
                EyebrowPanel.putPatternValue(EyebrowPanel.this.patternValues, EyebrowsPanel.PatternMode.THREE_D, progress,
                        EyebrowPanel.this.shapeSeekBar.getProgress());
                EyebrowPanel.this.applyCurrentEffect();
            }
        };

        this.colorSeekBar.setTitle(R.string.beautifier_color);

        this.shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean seekBy) {
                if (!fromUser) {
                    return;
                }

                EyebrowPanel.putPatternValue(EyebrowPanel.this.patternValues, EyebrowsPanel.PatternMode.THREE_D,
                        EyebrowPanel.this.colorSeekBar.getProgress(), progress);
                EyebrowPanel.this.applyCurrentEffect();
            }
        };

        this.shapeSeekBar.setTitle(R.string.beautifier_shape);

        // In video consultation mode both bars stay hidden, while their values still feed the
        // requests.
        if (VideoConsultationUtility.isEnabled()) {
            this.colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            this.shapeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    @Override
    SkuController.SkuBuilder createSkuControllerBuilder(TemplateSetting templateSetting) {
        SkuController.SkuBuilder builder = super.createSkuControllerBuilder(templateSetting);
        return builder.setMode(SupportedMode.EYEBROW_3D).setSkuId("3D_Eyebrow_12");
    }

    @Override
    protected void resetPanelState() {
        super.resetPanelState();
        initExclusiveActionButtons();
    }

    /** The camera session the eyebrow requests belong to: the makeup engine's session. */
    private final EngineSession sessionState = new EngineSession();
    /** A palette was picked while the panel was hidden, so the effect is applied again when asked. */
    private boolean pendingUpdate;

    /**
     * Reads the engine's session id on every call instead of keeping a copy.
     */
    private static final class EngineSession {
        long getSessionId() {
            return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.NativeMakeupEngine.getInstance().getSessionId();
        }
    }

    /** The pattern row is ready: its none, original and pattern items get their taps. */
    @Override
    protected void onPatternAdapterSetup() {
        initColorPicker();
    }

    /** The exclusive buttons, the product info and the color picker follow the current pick. */
    private void refreshSelection() {
        updateSelectionState();
    }

    /** The camera drops the panel's eyebrow: an empty request for the mode turns it off. */
    private void clearSelection() {
        applyBeautyFuture();
    }

    /** The pattern row shows (expanded) or hides (collapsed), and the panel is laid out again. */
    private void setPanelExpanded(boolean expanded) {
        initLocalSku2(expanded);
        refreshLayout();
    }

    /** Tells the consultation side what is applied, as sendControlMessage does. */
    private boolean applySku(String patternGuid, String paletteGuid, String colorNo) {
        return sendControlMessage(patternGuid, paletteGuid, colorNo);
    }

    /**
     * Supplies the pattern list that selectPattern2 reloads in consultation mode.
     */
    private List<SkuController.PatternData> getPatternList() throws Exception {
        return createLocalSkuCompletable();
    }

    /** Applies the effect and the consultation preview again, and the purchase bar follows. */
    private Completable refreshPreviewAndPurchaseBar() {
        return Completable.fromAction(() -> {
            applyCurrentEffect();
            applyCurrentPreview();
            if (isShoppingEnabled || isYcsShopping) {
                updatePurchaseBottomBar();
            }
        });
    }

    /**
     * Builds the panel's rows as every pattern-palette panel does (its adapters, the palettes,
     * then the pattern row) once the eyebrow values are in place.
     */
    private void loadPatternGrid(boolean showPatterns) {
        super.updatePanelVisibility(showPatterns);
    }

    /** The pattern was set on the sku: a palette row is picked for it if none is. */
    private void updatePreview() {
        refreshPatternIndex();
    }

    /** The camera preview shows the panel's makeup again, and no update waits any more. */
    private void refreshEffect() {
        pendingUpdate = false;
        refreshPreview();
    }

    /** Picks the palette row; a pick while the panel is hidden leaves an update waiting. */
    private void selectPaletteIndex(int position) {
        onPaletteSelected(position);
        if (!panelVisible) {
            pendingUpdate = true;
        }
    }

    /** Loads the pattern list for the picked palette into the pattern row. */
    private Completable loadPatterns() {
        return initPatternRecyclerView();
    }
}
