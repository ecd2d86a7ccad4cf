/*
 * Runs the camera's eye-contact (BeautyMode.EYE_CONTACT) panel, where the user picks a pattern and
 * a palette from two adapters and each choice is stored in skuUnit before the live effect is
 * re-applied. createApplyTask turns the selected pattern and palette GUIDs, the resolved colors
 * and the stored intensity into an EffectRequest, saves it as the mode's setting and hands it to
 * applyEffectCtrl. A color picker unit created in onActivityCreated shows the applied colors, and
 * its callbacks save, reset, undo and redo edits through PanelDataCenter, ColorPickerSession and
 * ColorPickerManager. Extra color and size seek bars exist only when the SKU debug flag is on, and
 * they then override the colors' intensities.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.callback.ColorPickerCallback;

/**
 * Keeps the debug seek bars and the color picker unit as per-instance state, and works on the
 * pattern and palette adapters and skuUnit that it shares with the parent panel.
 */
public final class CameraEyeColorPanel extends CameraPatternPalettePanel {
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit sizeSeekBar;
    /**
     * Sends a feature page-view event tagged EyeColor each time the SKU panel reports this feature
     * as shown.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new SkuPanelListener() {
        @Override
        public void onFeatureShown() {

            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    
    /**
     * The color picker is built right after the parent setup, so later callbacks can dereference
     * colorPickerUnit. The seek bars are created only under the same debug flag that getLayoutId,
     * onPostUiInit and createApplyTask check, so with the flag off colorSeekBar and sizeSeekBar
     * stay null and are never read.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshPreviewAndPurchaseBar();
        if (TestConfigHelper.getInstance().isSkuDebugInfoEnabled()) {
            canApplyNow();
        }
    }

    /**
     * With the SKU debug flag on, picks a layout that holds the two seek bars, in a video or a
     * camera variant; otherwise keeps the parent's layout.
     */
    @Override
    protected int getLayoutId() {
        if (TestConfigHelper.getInstance().isSkuDebugInfoEnabled()) {
            return cameraController.isVideoMode() ? R.layout.panel_unit_live_2gridview_video_seekbar :
                    R.layout.panel_unit_live_2gridview_camera_seekbar;
        }

        return super.getLayoutId();
    }

    // Creates the color and size seek bars
    private void canApplyNow() {
        // Only changes made by the user build a new apply task, so progress set from code does not
        // start another apply.
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int percent, final boolean byUser, final boolean notInUiThread) {
                if (byUser) {
                    CameraEyeColorPanel.this.createApplyTask();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        sizeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int percent, final boolean byUser, final boolean notInUiThread) {
                if (byUser) {
                    CameraEyeColorPanel.this.createApplyTask();
                }
            }
        };
        sizeSeekBar.setTitle(R.string.beautifier_size);

        // During video consultation both seek bars are force-hidden even though they still exist.
        if (VideoConsultationUtility.isEnabled()) {
            colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            sizeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }

    }

    /** The SKU's palette and pattern lists are prepared before the panel enters. */
    private void prepareSkuData() {
        prepareSkuUnit();
    }

    /**
     * SKU data is prepared synchronously before the color picker starts, and doEnter runs only
     * once that asynchronous init has completed.
     */
    @Override
    Completable createEnterCompletable() {
        prepareSkuData();

        return initColorPickerAsync().doOnComplete(this::doEnter);
    }

    /**
     * Refills the palette holders and clears the old selection before any palettes are loaded, so
     * a stale position is not carried over. Palettes are read from skuUnit only in palette mode or
     * when a pattern other than NONE is selected. The adapter is attached before the triggers are
     * registered and the activated position is restored.
     */
    @Override
    void doEnter() {
        {
            final DebugTrace.TraceSpan span = DebugTrace.begin("CameraEyeColorPanel", "initPaletteRecyclerView");

            populatePaletteHolders();

            paletteAdapter.clearSelection();
            if (skuUnit.isPaletteMode() || skuUnit.getSelectedPattern() != SkuController.PatternData.NONE) {
                final DebugTrace.TraceSpan span1 = DebugTrace.begin("CameraEyeColorPanel", "getPalettes");
                final List<SkuController.ColorSku> list = skuUnit.getPalettes();
                span1.close();

                {
                    final DebugTrace.TraceSpan span2 = DebugTrace.begin("CameraEyeColorPanel", "setPalettes");
                    paletteAdapter.setPalettes(list);
                    span2.close();
                }
            }
            getRecyclerView().setAdapter(paletteAdapter);
            registerPaletteTriggers();
            initPaletteActivatedPosition();

            span.close();
        }
    }

    
    /**
     * After the parent changes visibility, re-attaches the right adapter and scrolls to the
     * current selection.
     */
    @Override
    protected void updatePanelVisibility(final boolean to) {
        super.updatePanelVisibility(to);
        {
            final DebugTrace.TraceSpan span = DebugTrace.begin("CameraEyeColorPanel", "switchMainMenu");
            scrollToSelectedPattern();
            span.close();
        }
    }

    
    /**
     * Ignores the passed flag and always hands the parent skuUnit's palette mode instead.
     */
    @Override
    void initLocalSku2(final boolean enabled) {
        super.initLocalSku2(skuUnit.isPaletteMode());
    }

    
    /**
     * Shows the palette adapter in palette mode and the pattern adapter otherwise. When a pattern
     * is selected in palette mode, syncPalette restores and scrolls to the palette; in every other
     * case the list scrolls to the pattern adapter's selected position.
     */
    private void scrollToSelectedPattern() {
        final boolean palette = skuUnit.isPaletteMode();
        getRecyclerView().setAdapter(palette ? paletteAdapter : patternAdapter);
        if (palette && patternAdapter.hasSelection()) {
            syncPalette();
        } else {
            RecyclerViewHelper.scrollToPosition(getRecyclerView(), patternAdapter.getSelectedPosition());
        }
        refreshLayout();
    }

    /**
     * Returns -1 when palette mode has the NONE palette selected or when the selected palette's id
     * is empty; otherwise the parent's lookup decides. For example, in palette mode with NONE
     * selected the result is -1 without a search.
     */
    @Override
    protected int findPaletteIndex() {
        final boolean palette = skuUnit.isPaletteMode();
        final SkuController.ColorSku sku = skuUnit.getSelectedPalette();
        return ((palette && sku == SkuController.ColorSku.NONE) || TextUtils.isEmpty(sku.getId()) ? -1 : super.findPaletteIndex());
    }

    
    /**
     * Does nothing unless video consultation is enabled. Then it builds a temporary SkuUnit of the
     * same SKU type on the host's SKU panel, gives it getPatternList as its palette condition and
     * binds it to the pattern adapter.
     */
    @Override
    void tryLeaveExclusiveMode() {
        if (!VideoConsultationUtility.isEnabled()) {
            return;
        }

        final SkuUnit tmp = new SkuUnit(skuUnit.getSkuType(), panelHost.getSkuPanel());

        tmp.setPaletteCondition(this::getPatternList);
        tmp.bind(patternAdapter);
    }

    
    /**
     * True when the camera controller is not restricted; used as the palette condition in
     * tryLeaveExclusiveMode.
     */
    private boolean getPatternList() {
        return !cameraCtrl.isRestricted();
    }

    
    /**
     * Stores the new pattern in skuUnit and marks it changed, then sets panel visibility from
     * whether the pattern is paired. Outside palette mode the palette list is reloaded for the new
     * pattern before syncPalette restores the palette selection, and only then are the effect and
     * preview applied, so they use the updated selection.
     */
    @Override
    public final void selectPattern(final int position) {
        patternAdapter.setSelectedPosition(position);
        {
            final SkuController.PatternData patternData = patternAdapter.getSelectedItem().getPattern();
            skuUnit.setSelectedPattern(patternData);
            skuUnit.setPatternChanged(true);

            updatePanelVisibility(patternData.isPaired());
        }
        if (!skuUnit.isPaletteMode()) {
            paletteAdapter.setPalettes(skuUnit.getPalettes());
            refreshPalettes();
        }
        syncPalette();
        applyCurrentEffect();
        applyCurrentPreview();
    }

    /**
     * A palette needs a real pattern: if the pattern selection is below 1 (0, which
     * checkPermissionAndReset uses when clearing, or -1 for none), position 1 is selected first.
     * For example, with the pattern at 0, picking a palette moves the pattern to 1 and stores that
     * pattern in skuUnit before applying.
     */
    @Override
    public void selectPalette(final int position) {
        paletteAdapter.setSelectedPosition(position);
        {
            final SkuController.ColorSku colorSku = paletteAdapter.getSelectedItem().getSku();
            skuUnit.setSelectedPalette(colorSku);
            if (1 > patternAdapter.getSelectedPosition()) {
                patternAdapter.setSelectedPosition(1);
            }
            skuUnit.setSelectedPattern(patternAdapter.getSelectedItem().getPattern());
        }

        applyCurrentEffect();
        applyCurrentPreview();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    /**
     * Builds and starts the live effect for the current palette and pattern. Colors come from
     * resolveSkuColors while ColorPickerSkuDownloader.isIgnoreStatus() is true and from the
     * fallback otherwise. With no colors it applies the beauty future and returns a failed future.
     * A stored intensity of -1 becomes 0. The setting is saved from buildForIndex(0) before the
     * full request is applied.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        final BaseColorAdapter.ColorItem ci = paletteAdapter.getSelectedItem();
        final PaletteAdapterHost.PatternItemBase pi = patternAdapter.getSelectedItem();

        final String primitiveSkuGuid = ci.getPaletteGuid();
        final String multiColorSkuGuid = pi.getGuid();

        final List<YMKPrimitiveData.Color> colors = SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus() ?
                resolveSkuColors(skuUnit, getBeautyMode(), paletteAdapter) : resolveSkuColorsFallback(skuUnit, getBeautyMode(), paletteAdapter);
        if (CollectionUtils.isEmpty(colors)) {
            applyBeautyFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("colors == null"));
        }

        int progress = PanelDataCenter.getIntensity(multiColorSkuGuid, primitiveSkuGuid);
        if (progress == -1) {
            progress = 0;
        }

        // Debug mode only: the color bar sets the first color's intensity and the size bar
        // replaces the request intensity.
        if (TestConfigHelper.getInstance().isSkuDebugInfoEnabled()) {
            colors.get(0).setIntensity(colorSeekBar.getProgress());
            progress = sizeSeekBar.getProgress();
        }

        final ApplyEffectCtrl.EffectRequestBuilder builder = applyEffectCtrl.createRequestBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(multiColorSkuGuid)
                .setPaletteGuid(primitiveSkuGuid)
                .setColors(colors)
                .setIntensity(progress)
                .setParams(effectParams.getParams());
        PanelDataCenter.saveSetting(getBeautyMode(), builder.buildForIndex(0));
        final ApplyEffectCtrl.EffectRequest request = builder.build();
        final ListenableFuture<ApplyEffectCtrl.EffectRequest> future = applyEffectCtrl.apply(request);
        // Once the apply future is done, on the main thread, the applied colors are pushed into
        // the picker unless the picker is showing, so an open picker is not overwritten by its own
        // edits.
        CallbackBinder.addCallback(future, new CallbackAdapter<ApplyEffectCtrl.EffectRequest>() {
            @Override
            public void onDone() {
                if (!colorPickerUnit.isShowing()) {
                    CameraEyeColorPanel.this.applyColors(colors);
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    /**
     * Supplies the eye-color pattern adapter whose view types initColorPicker uses to route taps.
     */
    @Override
    protected CameraPatternAdapter createPatternAdapter(final RecyclerView recyclerView, final boolean liveMode) {
        return new CameraPatternAdapter.CameraEyeColorPatternAdapter(this, recyclerView, liveMode);
    }

    /**
     * Returns skuUnit's current pattern list directly.
     */
    @Override
    protected List<SkuController.PatternData> createLocalSkuCompletable() {
        return skuUnit.getPatterns();
    }

    /**
     * Supplies the live color palette adapter bound to the hosting activity.
     */
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean liveMode) {
        return new CameraPaletteAdapter.LiveColorPaletteAdapter(getActivity(), liveMode);
    }

    
    /**
     * Routes taps by view type: both kinds of NONE item go to onNoneItemSelected and both kinds of
     * pattern item go to onPatternItemSelected.
     */
    @Override
    protected void initColorPicker() {
        final BaseRecyclerAdapter.TriggerListener listener1 = this::onNoneItemSelected;
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_SKU.ordinal(), listener1);
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_BUILT_IN.ordinal(), listener1);

        final BaseRecyclerAdapter.TriggerListener listener2 = this::onPatternItemSelected;
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_MAIN_SKU.ordinal(), listener2);
        patternAdapter.setTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_BUILT_IN.ordinal(), listener2);
    }

    /**
     * Always returns true, so the tap counts as handled even when it is ignored. A tap on the
     * already selected item or while effect params are locked changes nothing. Otherwise it logs
     * the try-out, selects the item with no palette, updates state, applies the beauty future and
     * sends an empty control message.
     */
    private boolean onNoneItemSelected(final BaseRecyclerAdapter.BaseViewHolder baseHolder) {
        if (baseHolder.getItemPosition() == patternAdapter.getSelectedPosition()) {
            return true;
        }
        if (effectParams.isLocked()) {
            return true;
        }

        logTryoutUserSelected();
        setSelectedPosition(baseHolder.getItemPosition());
        updateSelectionState();
        applyBeautyFuture();
        sendControlMessage("", "", "");
        return true;
    }

    /**
     * Same guards as onNoneItemSelected; a new pattern then goes through selectPattern, which also
     * applies the effect.
     */
    private boolean onPatternItemSelected(final BaseRecyclerAdapter.BaseViewHolder baseHolder) {
        if (baseHolder.getItemPosition() == patternAdapter.getSelectedPosition()) {
            return true;
        }
        if (effectParams.isLocked()) {
            return true;
        }

        logTryoutUserSelected();
        selectPattern(baseHolder.getItemPosition());
        return true;
    }

    /**
     * Moving the pattern selection also drops the palette selection, so the two never point at a
     * stale pair.
     */
    private void setSelectedPosition(final int position) {
        patternAdapter.setSelectedPosition(position);
        paletteAdapter.clearSelection();
    }

    
    /**
     * Does nothing if the permission check fails; otherwise selects pattern position 0 with no
     * palette and clears skuUnit's selection.
     */
    @Override
    public void checkPermissionAndReset() {
        if (!PermissionChecker.check(this).pass()) {
            return;
        }

        setSelectedPosition(0);
        updateSelectionState();
        skuUnit.clearSelection();
    }

    /**
     * Binds the seek bars to skuUnit only under the debug flag that created them in
     * onActivityCreated.
     */
    @Override
    protected void onPostUiInit() {
        super.onPostUiInit();

        if (TestConfigHelper.getInstance().isSkuDebugInfoEnabled()) {
            skuUnit.bindSeekBars(colorSeekBar, sizeSeekBar);
        }
    }

    /**
     * Only left and right flings are handled. They step through palettes in palette mode and
     * through patterns otherwise.
     */
    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
        if (skuUnit == null) {
            return;
        }

        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }
        if (skuUnit.isPaletteMode()) {
            onFlingPalette(direction);
        } else {
            onFlingPattern(direction);
        }
    }

    /**
     * Skipped while no adapter or items exist or while a live makeup apply is running. Passes 1
     * where onFlingPalette passes 0, together with the count and the current selection. A result
     * of -1 leaves everything unchanged; any other index is scrolled to on the pattern list and
     * selected.
     */
    private void onFlingPattern(final FlingGestureListener.Direction direction) {
        final CameraPatternAdapter mAdapter = getPatternAdapter();
        if (mAdapter == null || mAdapter.getCount() == 0 || LiveMakeupCtrl.isApplying()) {
            return;
        }

        final int nextIndex = getNextPatternIndex(direction, 1, mAdapter.getCount(), java.util.Collections.singleton(mAdapter.getSelectedPosition()));
        if (nextIndex != -1) {
            RecyclerViewHelper.scrollToPosition(getPatternRecyclerView(), nextIndex);
            selectPattern(nextIndex);
        }
    }

    /**
     * Like onFlingPattern but on the palette adapter, passing 0 and scrolling getRecyclerView
     * before selectPalette applies the effect.
     */
    private void onFlingPalette(final FlingGestureListener.Direction direction) {
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        if (adapter == null || adapter.getCount() == 0 || LiveMakeupCtrl.isApplying()) {
            return;
        }

        final int nextIndex = getNextPatternIndex(direction, 0, adapter.getCount(), java.util.Collections.singleton(adapter.getSelectedPosition()));
        if (nextIndex != -1) {
            RecyclerViewHelper.scrollToPosition(getRecyclerView(), nextIndex);
            selectPalette(nextIndex);
        }
    }

    /**
     * Looks up skuUnit's palette in the adapter and selects that index. When an item is selected,
     * the adapter's own SKU object is written back into skuUnit so both refer to the same
     * instance. It then scrolls to the palette position in palette mode and to the pattern
     * position otherwise.
     */
    private void syncPalette() {
        final int i = paletteAdapter.indexOf(skuUnit.getSelectedPalette());
        paletteAdapter.setSelectedPosition(i);
        updatePaletteState();

        if (paletteAdapter.hasSelectedItem()) {
            skuUnit.setSelectedPalette(paletteAdapter.getSelectedItem().getSku());
        }
        RecyclerViewHelper.scrollToPosition(getRecyclerView(), skuUnit.isPaletteMode() ? paletteAdapter.getSelectedPosition() : patternAdapter.getSelectedPosition());
    }

    /**
     * The edit data for this panel is the live eye-contact item.
     */
    @Override
    DataEditCenter.DataEditItem getEditData() {
        return LiveMakeupData.getEyeContact();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    /**
     * Assigned in refreshPreviewAndPurchaseBar from onActivityCreated; applyColors, onSkuApplied,
     * resetColorPicker and the apply callback dereference it.
     */
    private ColorPickerUnit colorPickerUnit;

    // Creates the color picker unit and its callbacks
    private void refreshPreviewAndPurchaseBar() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallback<YMKPrimitiveData.Color>() {
            // Holds the eye-contact data captured by onUndo. onRedo takes it with getAndSet(null),
            // so each undo allows at most one redo.
            private final AtomicReference<DataEditCenter.ColorInfo> pendingState = new AtomicReference<>();

            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.Color> colors) {
                applyCurrentEffect();
            }

            // Commits the picker session under the selected pattern's SKU GUID and id, then saves
            // through createSaveCompletable.
            @Override
            public Completable onApply() {
                final SkuController.PatternData patternData = getPatternAdapter().getSelectedItem().getPattern();
                ColorPickerSession.getInstance().commit(patternData.getSkuGuid(), patternData.getId());

                return createSaveCompletable();
            }

            // Cancelling records the current eye-contact colors as picker state, if none is stored
            // for that palette and pattern.
            @Override
            public void onCancel() {
                saveState();
            }

            @Override
            public void onClear() {
                patternAdapter.clearColors();
            }

            // Does nothing if the edit center has no reset colors. Otherwise it writes them into
            // the selected palette's data, shows them, resets the session and saves. After the
            // save, on the main thread, onColorsChanged re-applies them; errors are logged, and
            // the session closes in doFinally on either path. addDisposable keeps the
            // subscription.
            @Override
            public void onReset() {
                final DataEditCenter center = buildEditCenterItem();
                final DataEditCenter.ColorInfo resetInfo = center.getColorInfo();
                final List<YMKPrimitiveData.Color> reset = resetInfo != null ? resetInfo.getColors() : null;
                if (CollectionUtils.isEmpty(reset)) {
                    return;
                }

                final SkuController.ColorSku palette = getPaletteAdapter().getSelectedItem().getSku();
                palette.getData().setColors(reset);

                applyColors(reset);

                ColorPickerSession.getInstance().reset(palette.getSkuGuid(), palette.getId());

                final Session session = getSession();
                addDisposable(createSaveCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> reapplyColors(reset), e -> logResetError(e)));
            }

            private void reapplyColors(final List<YMKPrimitiveData.Color> reset) throws Exception {
                onColorsChanged(reset);
            }

            private void logResetError(final Throwable e) {
                Log.e("CameraEyeColorPanel", "[onReset] failed.", e);
            }

            // Does nothing if buildEditCenterItem has no color info. Otherwise it stores the
            // current eye-contact data in pendingState for redo before applying the picker's
            // stored colors.
            @Override
            public void onUndo() {
                final DataEditCenter.ColorInfo info = buildEditCenterItem().getColorInfo();
                if (info != null) {
                    pendingState.set(LiveMakeupData.getEyeContact());
                    applyEffectAsync(applyEditItem(info));
                }
            }

            @Override
            public void onRedo() {
                final DataEditCenter.ColorInfo info = pendingState.getAndSet(null);
                if (info != null) {
                    applyEffectAsync(applyEditItem(info));
                }
            }

            @Override
            public void onDismiss() {
                dismissColorPicker();
            }

            // Copies the picker's colors into the selected palette item and redraws it, and
            // redraws the pattern item if it was modified. It then saves the selected palette and
            // pattern data with the camera's current setting.
            Completable createSaveCompletable() {
                if (paletteAdapter.hasSelectedItem()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                }

                if (patternAdapter.isItemModified(patternAdapter.getSelectedPosition())) {
                    patternAdapter.refreshItem(patternAdapter.getSelectedPosition());
                }

                final YMKPrimitiveData.Palette palette = getPaletteAdapter().getSelectedItem().getSku().getData();
                final YMKPrimitiveData.Pattern pattern = getPatternAdapter().getSelectedItem().getPattern().getData();
                return PanelDataCenter.saveColors(palette, pattern, MakeupCameraManager.getInstance().getCurrentSetting(), getBeautyMode());
            }

            // With no picker state for the selected palette's GUID, returns an empty
            // DataEditCenter, which is why onReset and onUndo check for missing color info.
            // Otherwise it starts from the live makeup data, uses the eye-contact info when color
            // info is missing, and replaces its colors with a copy of the stored ones, taking the
            // intensity from the first color.
            DataEditCenter buildEditCenterItem() {
                final YMKPrimitiveData.Palette p = getPaletteAdapter().getSelectedItem().getSku().getData();
                final ColorPickerManager.ColorPickerState state = ColorPickerManager.getInstance().getState(p.getGuid());
                if (state == null) {
                    return new DataEditCenter();
                }
                final DataEditCenter center = LiveMakeupData.buildMakeupData();
                center.setColorInfo(center.getColorInfo() != null ? center.getColorInfo() : LiveMakeupData.getEyeContact());

                final List<YMKPrimitiveData.Color> colors = new java.util.ArrayList<YMKPrimitiveData.Color>(state.getColors());
                if (!CollectionUtils.isEmpty(colors)) {
                    final DataEditCenter.ColorInfo info = center.getColorInfo();
                    info.setColors(colors);
                    info.setIntensity(colors.get(0).getIntensity());
                    center.setColorInfo(info);
                }
                return center;
            }

            // Acts only when no state is stored for this palette and pattern pair. It uses the
            // palette's cached colors only when their count matches the item's: for example, 2
            // cached and 2 current uses the cache, while 3 cached and 2 current uses the item's.
            // Each color is copied with the item's intensity and stored as a new state.
            void saveState() {
                final DataEditCenter.DataEditItem item = LiveMakeupData.getEyeContact();
                if (!ColorPickerManager.getInstance().hasState(item.getPaletteGuid(), item.getPatternGuid())) {
                    final ColorPickerManager.ColorPickerState cachedState = ColorPickerManager.getInstance().getState(item.getPaletteGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.Color> builder = ImmutableList.builder();
                    final List<YMKPrimitiveData.Color> colors = cachedState != null && cachedState.getColors().size() == item.getColors().size() ?
                            new java.util.ArrayList<YMKPrimitiveData.Color>(cachedState.getColors()) : item.getColors();
                    for (int i = 0; i < colors.size(); i++) {
                        final YMKPrimitiveData.Color color = new YMKPrimitiveData.Color(colors.get(i));
                        color.setIntensity(item.getIntensity());
                        builder.add(color);
                    }

                    final ColorPickerManager.ColorPickerState prevState = new ColorPickerManager.ColorPickerState.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(item.getPaletteGuid())
                            .setPatternGuid(item.getPatternGuid())
                            .setColors(builder.build())
                            .build();
                    ColorPickerManager.getInstance().putState(prevState);
                }
            }

            // Null colors apply the beauty future and return a failed future. Otherwise it shows
            // the colors and applies a request that, unlike createApplyTask, sets no intensity,
            // saving the setting from buildForIndex(0) first.
            private ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEditItem(final DataEditCenter.ColorInfo item) {
                final List<YMKPrimitiveData.Color> colors = item.getColors();
                if (colors == null) {
                    applyBeautyFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                applyColors(colors);

                final ApplyEffectCtrl.EffectRequestBuilder builder = applyEffectCtrl.createRequestBuilder().setBeautyMode(getBeautyMode())
                        .setPatternGuid(item.getPatternGuid())
                        .setPaletteGuid(item.getPaletteGuid())
                        .setColors(colors)
                        .setParams(effectParams.getParams());

                PanelDataCenter.saveSetting(getBeautyMode(), builder.buildForIndex(0));
                final ApplyEffectCtrl.EffectRequest request = builder.build();
                return applyEffectCtrl.apply(request);
            }
        });

        // Initialized only after create returns, so the callbacks above are attached first.
        colorPickerUnit.initialize();
    }

    
    /**
     * The picker is visible only for SKUs that enable it.
     */
    @Override
    void onSkuApplied(final SkuMetadata sku) {
        colorPickerUnit.setVisible(sku.isColorPickerEnabled());
    }

    @Override
    protected void resetColorPicker() {
        colorPickerUnit.setVisible(false);
    }

    /**
     * Chooses the resolver by ColorPickerSkuDownloader.isActive(), while createApplyTask checks
     * isIgnoreStatus().
     */
    @Override
    protected void applyPaletteColors() {
        final List<YMKPrimitiveData.Color> colors =
                SkuDownloader.ColorPickerSkuDownloader.isActive() ?
                        resolveSkuColors(skuUnit, getBeautyMode(), paletteAdapter) :
                        resolveSkuColorsFallback(skuUnit, getBeautyMode(), paletteAdapter);
        applyColors(colors);
    }

    /**
     * Null or empty colors hide the picker; otherwise it gets the colors and is shown.
     */
    private void applyColors(final List<YMKPrimitiveData.Color> colors) {
        if (!CollectionUtils.isEmpty(colors)) {
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setVisible(true);
        } else {
            colorPickerUnit.setVisible(false);
        }
    }
}
