/*
 * Runs the eye shadow camera panel: a palette list, a pattern list, a shimmer toggle and a color
 * picker that all feed one eye shadow effect. Choosing a palette loads its colors in the
 * background to set the shimmer button, then createApplyTask reads the selected palette and
 * pattern, sets intensities and hands an effect request to applyEffectCtrl. When that request
 * finishes, the highlight is refreshed and the applied colors go to the picker. The shimmer toggle
 * sets inTryout and pendingActivated, rewrites the shimmer flags of every non-NONE palette item,
 * and only then queues an apply on the camera executor. The anonymous picker callback handles
 * preview, reset and saving through ColorPickerManager, ColorPickerSession and PanelDataCenter,
 * and restores the stashed effect when a preview ends.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.MainThread;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.future.CallbackAdapter;
import com.pf.common.future.FutureUtils;
import com.pf.common.rx.RxConverters;
import com.pf.common.rx.RxUtils;
import com.pf.common.text.StringNormalizer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraExecutors;
import com.pf.makeupcam.camera.EyeShadowEffectData;
import com.pf.makeupcam.camera.MakeupState;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.common.utility.Log;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMK1To1TryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FeatureSwitch;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.CustomEyeShadowPanelAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerContract;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

public final class CameraEyeShadowPanel extends CameraPatternPalettePanel {
    /**
     * getSkuListener returns this instance, so the SKU panel logs page views through
     * EyeShadowEventListener.
     */
    SkuPanel.SkuPanelChangeListener listener = new EyeShadowEventListener(this);
    private ColorPickerUnit colorPickerUnit;
    private ViewGroupHelper menuGroup;
    private View patternMenuContainer;

    private View shimmerSwitcherBtn;
    /**
     * Set to true by the shimmer click and set back to false only by initEditingColorPickerStub.
     * While it is true, loadColorsAt skips reading stored colors and percentFor returns 0 or 100
     * instead of the stored intensity.
     */
    private boolean inTryout;
    /**
     * The shimmer state the user asked for. The button, applyColorsAt and the default branch of
     * createApplyTask all copy it into the colors.
     */
    private boolean pendingActivated;
    /**
     * Holds the color SKU captured by resetPanelState until selectPendingSku consumes it.
     * selectPendingSku always sets it back to NONE.
     */
    private SkuController.ColorSku pendingSku = SkuController.ColorSku.NONE;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker is built here, before any callback that calls setColorPickerColors or
        // colorPickerUnit can run.
        initColorPickerUnit();
    }

    public void initEditingColorPickerStub() {
        // Ends tryout mode, so the button shows the stored shimmer state again and intensities
        // come from the stored colors.
        inTryout = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shimmerSwitcherBtn = findView(R.id.eyeShadowShimmerSwitcherBtn);
        // Clicks reach onShimmerClick.
        shimmerSwitcherBtn.setOnClickListener(this::onShimmerClick);

        patternMenuContainer = findView(R.id.camera_pattern_menu_container);
        // Groups the pattern container, the shimmer button and the divider so refreshPanelState
        // can show or hide them together.
        menuGroup = ViewGroupHelper.create(patternMenuContainer, shimmerSwitcherBtn, R.id.divider);
    }

    private void onShimmerClick(View v) {
        inTryout = true;
        // The requested state is the opposite of what the button shows now. For example, an
        // inactive button gives true.
        pendingActivated = !shimmerSwitcherBtn.isActivated();
        // The effect is applied only after scrollToSelectedPattern has finished rewriting the
        // colors of every palette item, and the completion runs on the main thread.
        addDisposable(scrollToSelectedPattern()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::isCartEnabled)
                .subscribe());
    }

    private void isCartEnabled() {
        // createApplyTask runs on the camera executor inside a ListenableFutureTask. The future it
        // returns (the apply future) is not awaited here.
        ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.EffectRequest>> request = ListenableFutureTask.create(this::createApplyTask);
        CameraExecutors.DEFAULT.execute(request);
        // The tryout event is sent as soon as the task is queued, whether or not the apply
        // succeeds.
        sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
    }

    @Override
    void registerPaletteTriggers() {
        // Palette rows and all five sub-palette color view types share one handler. The NONE view
        // type gets handleTryoutClick instead.
        BaseRecyclerAdapter.TriggerListener paletteClickListener = vh -> handleColorClick(vh);

        paletteAdapter.setTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.PALETTE.ordinal(), paletteClickListener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), paletteClickListener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), paletteClickListener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), paletteClickListener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), paletteClickListener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), paletteClickListener);

        paletteAdapter.setTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.NONE.ordinal(), vh -> handleTryoutClick(vh));
    }

    /**
     * Returns true on every path. Clicking the row that is already selected, or clicking while the
     * session is busy, changes nothing.
     */
    private boolean handleColorClick(BaseRecyclerAdapter.BaseViewHolder vh) {
        if (vh.getItemPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (session.isBusy()) {
            return true;
        }
        logTryoutUserSelected();
        selectPalette(vh.getItemPosition());

        return true;
    }

    /**
     * Handles the NONE row. Outside video mode and video consultation it resets the panel state
     * first, which also stores pendingSku. It then selects the row through the base class, resets
     * the beauty effect and sends an empty control message.
     */
    private boolean handleTryoutClick(BaseRecyclerAdapter.BaseViewHolder vh) {
        if (vh.getItemPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (session.isBusy()) {
            return true;
        }
        logTryoutUserSelected();
        if (!this.cameraController.isVideoMode() && !VideoConsultationUtility.isEnabled()) {
            resetPanelState();
        }
        super.onPaletteItemSelected(vh.getItemPosition());
        applyBeautyFuture();
        sendControlMessage("", "", "");
        return true;
    }

    @Override
    public void selectPalette(int index) {
        // Loading starts before the base selection so the shimmer button can follow the new
        // palette. In tryout it only shows pendingActivated.
        loadColorsAt(index);
        super.selectPalette(index);
        // Highlighting runs last because it reads the position the base class just selected.
        refreshPreviewAndPurchaseBar();
    }

    /**
     * Highlights the selected row plus the row that indexOfSku returns for that row's palette
     * guid. If both are the same row, the next row is used instead. For example, selected 4 with
     * indexOfSku 4 highlights rows 4 and 5 and scrolls to 5. Selected 4 with indexOfSku 2
     * highlights rows 4 and 2 and scrolls to 4.
     */
    private void refreshPreviewAndPurchaseBar() {
        if (this.paletteAdapter == null) {
            return;
        }
        int selectIndex = this.paletteAdapter.getSelectedPosition();
        // Position 0 (or no selection) is never highlighted, and only the SKU palette adapter
        // provides indexOfSku.
        if (selectIndex <= 0 || !(this.paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter)) {
            return;
        }
        List<Integer> indexList = new ArrayList<>();
        indexList.add(selectIndex);

        BaseColorAdapter.ColorItem item = this.paletteAdapter.getItem(selectIndex);
        int noneIndex = ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) this.paletteAdapter).indexOfSku(item.getPaletteGuid());
        if (noneIndex == selectIndex) {
            noneIndex++;
        }
        indexList.add(noneIndex);
        this.paletteAdapter.setHighlightPositions(indexList);
        int secondPos = Math.max(indexList.get(0), indexList.get(1));
        RecyclerViewHelper.scrollToPosition(getRecyclerView(), secondPos);
    }

    private void loadColorsAt(int index) {
        // In tryout the stored shimmer flags are not loaded, so the button keeps the requested
        // state.
        if (inTryout) {
            shimmerSwitcherBtn.setActivated(pendingActivated);
            return;
        }
        final BaseColorAdapter paletteAdapter = getPaletteAdapter();
        // An index outside 0 to count-1 is ignored. This includes -1, which the adapter may report
        // when nothing is selected.
        if (paletteAdapter == null || index < 0 || index >= paletteAdapter.getCount()) {
            return;
        }
        // Colors are read on the background scheduler and the button is updated on the main
        // thread. Errors go to the shared error consumer.
        addDisposable(((BaseColorAdapter.ColorItem) paletteAdapter.getItem(index))
                .loadColors()
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<YMKPrimitiveData.MakeupColor>>) this::setPatternHoldersAsync, RxUtils.ERROR_CONSUMER)
        );
    }

    private void setPatternHoldersAsync(List<YMKPrimitiveData.MakeupColor> colors) {
        // The button is active only when every color has shimmer enabled.
        shimmerSwitcherBtn.setActivated(allActivated(colors));
    }

    // Reloads the colors of every palette item with the pending shimmer state applied.
    private Completable scrollToSelectedPattern() {
        // The button shows the requested state right away, before any color load finishes.
        shimmerSwitcherBtn.setActivated(pendingActivated);
        final List<io.reactivex.Single> list = new ArrayList<>();
        for (int position = 0; position < paletteAdapter.getCount(); position++) {
            BaseColorAdapter.ColorItem item = paletteAdapter.getItem(position);
            // NONE rows have no colors to rewrite.
            if (item.getSku() == SkuController.ColorSku.NONE) {
                continue;
            }

            // cache() lets the subscription below and the Completable returned at the end share a
            // single load per item.
            io.reactivex.Single task = item.loadColors().cache();
            list.add(task);
            final int index = position;
            // Each load result is written into its own row on the main thread. index is a final
            // copy of the loop variable.
            addDisposable(
                    task.subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<List<YMKPrimitiveData.MakeupColor>>) l -> applyColorsAt(index, l),
                                RxUtils.ERROR_CONSUMER));
        }

        // The concatenation completes only after every cached load has completed, and it fails if
        // any load fails. With no non-NONE rows it completes at once.
        return Completable.concat(RxConverters.toCompletables((List) list));
    }

    /**
     * Sets the shimmer flag and intensity on each loaded color, stores the colors in the row and
     * redraws it. percentFor reads the button, which already shows pendingActivated, so in tryout
     * the intensities become 100 or 0.
     */
    private void applyColorsAt(int position, List<YMKPrimitiveData.MakeupColor> colors) {
        final BaseColorAdapter.ColorItem item = paletteAdapter.getItem(position);
        for (YMKPrimitiveData.MakeupColor color : colors) {
            color.setShimmerEnabled(pendingActivated);
            color.setShimmerIntensity(percentFor(color));
        }
        item.setColors(colors);
        paletteAdapter.refreshItem(position);
    }

    /**
     * Collects the distinct flag values and returns true only when that set is exactly {true}. For
     * example, [true, true] gives true, [true, false] gives false (set size 2), and an empty list
     * gives false (set size 0).
     */
    private static boolean allActivated(Iterable<YMKPrimitiveData.MakeupColor> colors) {
        Set<Boolean> activateSet = new HashSet<>();
        for (YMKPrimitiveData.MakeupColor color : colors) {
            activateSet.add(color.isShimmerEnabled());
        }

        return activateSet.size() == 1 && activateSet.iterator().next();
    }

    /**
     * Outside tryout the color's own shimmer intensity is kept. In tryout the button decides: 100
     * when active, else 0.
     */
    private int percentFor(YMKPrimitiveData.MakeupColor color) {
        if (!inTryout) {
            return color.getShimmerIntensity();
        }
        return shimmerSwitcherBtn.isActivated() ? 100 : 0;
    }

    @Override
    protected void updatePanelVisibility(final boolean panelVisible) {
        // In tryout every palette color is rewritten first, and the base visibility change runs
        // only after that completes.
        if (inTryout) {
            addDisposable(scrollToSelectedPattern()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> super.updatePanelVisibility(panelVisible))
                    .subscribe());

        } else {
            super.updatePanelVisibility(panelVisible);
        }
    }

    @Override
    protected void refreshPanelState(boolean firstTime) {
        DebugTrace.TraceSpan trace = DebugTrace.begin("CameraEyeShadowPanel", "afterInitRecyclerView");
        // The base refresh runs first so the selected position and the pattern list visibility are
        // up to date before they are read below.
        super.refreshPanelState(firstTime);
        loadColorsAt(getPaletteAdapter().getSelectedPosition());
        // The menu group, including the shimmer button, appears only while a SKU is selected.
        menuGroup.setVisibility(skuUnit.isSkuSelected() ? View.VISIBLE : View.GONE);
        // This runs after the group call, so the pattern container follows the pattern list's
        // visibility even when the group was just made visible.
        patternMenuContainer.setVisibility(getPatternRecyclerView().getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        trace.close();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        try {
            BaseColorAdapter.ColorItem paletteItem = paletteAdapter.getSelectedItem();
            PaletteAdapterHost.PatternItemBase patternItem = patternAdapter.getSelectedItem();
            StringNormalizer.checkNotNull(paletteItem);
            StringNormalizer.checkNotNull(patternItem);

            String colorSkuId = paletteItem.getPaletteGuid();
            String patternSkuId = patternItem.getGuid();

            List<YMKPrimitiveData.MakeupColor> colors = paletteItem.getColors();
            List<YMKPrimitiveData.MakeupColor> makeupColor;
            // A custom id selects stored per-color intensities, which are indexed through the
            // SKU's sub-pattern indices.
            if (!TextUtils.isEmpty(paletteItem.getSku().getCustomId())) { // 用户自己保存的颜色
                List<Integer> percentList = PanelDataCenter.getCustomColorSetting(patternSkuId, colorSkuId, paletteItem.getSku().getCustomId()).getIntensities();
                // Intensity i goes to the color at subPatternIndices[i], and only if both indices
                // are in range. For example, indices [0, 2, 5], 4 colors and intensities [30, 40]
                // give colors[0] 30 and colors[2] 40, and index 5 is skipped.
                for (int i = 0; i < paletteItem.getSku().getSubPatternIndices().size(); i++) {
                    if (i < percentList.size() && paletteItem.getSku().getSubPatternIndices().get(i) < colors.size()) {
                        colors.get(paletteItem.getSku().getSubPatternIndices().get(i)).setIntensity(percentList.get(i));
                    }
                }
                makeupColor = new ArrayList<>();
                // Only in-range sub-pattern colors are sent. With the example above, the request
                // gets [colors[0], colors[2]].
                for (int i = 0; i < paletteItem.getSku().getSubPatternIndices().size(); i++) {
                    if (paletteItem.getSku().getSubPatternIndices().get(i) < colors.size()) {
                        makeupColor.add(colors.get(paletteItem.getSku().getSubPatternIndices().get(i)));
                    }
                }
            } else {
                // Without a custom id, default intensities for the pattern and palette pair are
                // applied from offset 0 to the whole color list.
                List<Integer> percent = PanelDataCenter.getDefaultIntensities(patternSkuId, colorSkuId);
                // Shimmer is rewritten only in tryout and only for palettes that support shimmer,
                // and the row keeps the rewritten colors.
                if (inTryout && paletteItem.getSkuInfo().isShimmerSupported()) {
                    for (YMKPrimitiveData.MakeupColor color : colors) {
                        color.setShimmerEnabled(pendingActivated);
                        color.setShimmerIntensity(percentFor(color));
                    }
                    paletteItem.setColors(colors);
                }
                TemplateConsts.ColorHelper.applyIntensities(colors, percent, 0);
                makeupColor = colors;
            }

            // Posted because this method runs on the camera executor, while the highlight touches
            // the adapter and the RecyclerView.
            MainThread.post(this::refreshPreviewAndPurchaseBar);

            final ApplyEffectCtrl.EffectRequestBuilder builder =
                    applyEffectCtrl.newRequest()
                            .setBeautyMode(getBeautyMode())
                            .setPatternGuid(patternSkuId)
                            .setPaletteGuid(colorSkuId)
                            .setColors(makeupColor)
                            .setTarget(session.getTarget());

            // The setting is saved from the builder at index 0 before the makeup data is attached.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.withIndex(0));
            // The makeup data gets the full color list with the sub-pattern indices, while
            // setColors above got only the selected subset.
            final ApplyEffectCtrl.EffectRequest request = builder.setMakeupData(buildMakeupData(patternSkuId, colorSkuId, colors, paletteItem.getSku().getSubPatternIndices())).build();
            final ListenableFuture<ApplyEffectCtrl.EffectRequest> result = applyEffectCtrl.apply(request);
            final List<YMKPrimitiveData.MakeupColor> appliedColors = makeupColor;

            // Runs on the main thread after the apply completes. The applied colors go to the
            // picker unless it is showing, so an open picker keeps its current colors.
            FutureUtils.addCallback(result, new CallbackAdapter<ApplyEffectCtrl.EffectRequest>() {
                @Override
                public void onDone() {
                    refreshPreviewAndPurchaseBar();

                    if (colorPickerUnit.isShowing()) {
                        return;
                    }

                    setColorPickerColors(appliedColors);
                }
            }, CallingThread.MAIN);
            return result;
        } catch (Throwable t) {
            return applyBeautyFuture();
        }
    }

    /**
     * Creates one color item per sub-pattern index, or one per color when the index list is empty.
     * Item i uses color index sublist[i] when that is in range, else i, at position i. For
     * example, sublist [1, 3] with 4 colors gives (1, 0) and (3, 1). An empty sublist with 3
     * colors gives (0, 0), (1, 1) and (2, 2).
     */
    public static Object buildMakeupData(String patternSku, String colorSku, List<YMKPrimitiveData.MakeupColor> palaAllColor, List<Integer> sublist) {
        List<EyeShadowEffectData.EyeShadowColorItem> eyeShadowColorItems = new ArrayList<>();
        int size = !CollectionUtils.isEmpty(sublist) ? sublist.size() : palaAllColor.size();

        for (int i = 0; i < size; i++) {
            eyeShadowColorItems.add(
                new EyeShadowEffectData.EyeShadowColorItem(patternSku, colorSku, i < sublist.size() && sublist.get(i) < palaAllColor.size() ? sublist.get(i) : i, i, palaAllColor));
        }
        return PanelDataCenter.createMakeupData(
            new ApplyEffectCtrl.EffectParams.Builder()
                .setColorItems(eyeShadowColorItems)
                .setPaletteGuid(colorSku)
                .setBeautyMode(BeautyMode.EYE_SHADOW)
                .build());
    }

    /** The user asked to edit the colors further: the photo editor opens with the panel's makeup. */
    void showColorEditor() {
        // In this class openEditView only disables the color picker.
        openEditView();
    }

    @Override
    void doEnter() {
        super.doEnter();
        // With no item animator, refreshItem and refreshAll redraw rows without change animations.
        paletteRecyclerView.setItemAnimator(null);
    }

    @Override
    Completable loadPaletteData() {
        // The highlight is refreshed once the base class has finished loading palette data.
        return super.loadPaletteData().doOnComplete(this::refreshPreviewAndPurchaseBar);
    }

    @Override
    protected List<SkuController.PatternData> createLocalSkuCompletable() {
        // With a SKU selected and no custom color id, patterns come from the panel ids collected
        // for the color and main item guids. If no ids are found, the adapter's textures are used
        // instead.
        if (skuUnit.isSkuSelected() && TextUtils.isEmpty(skuUnit.getColorSku().getCustomId())) {
            List<SkuController.PatternData> list = new ArrayList<>();
            for (String skuGuid : CustomEyeShadowPanelAdapter.collectPanelIds(skuUnit.getColorSku().getItemGuid(), skuUnit.getMainSku().getItemGuid())) {
                list.add(new SkuController.PatternData(skuUnit.getSkuSource(), skuGuid));
            }
            return list.isEmpty() ? paletteAdapter.getTextures(skuUnit) : list;
        }
        // Otherwise a custom palette uses the SKU unit's own patterns, and any other palette uses
        // the adapter textures.
        return paletteAdapter.isCustomPalette() ? skuUnit.getPatterns() : paletteAdapter.getTextures(skuUnit);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isCamera) {
        // Perfect SKUs get an adapter whose refresh listener reruns the tryout recoloring. Other
        // sources get the SKU adapter, the only type refreshPreviewAndPurchaseBar acts on.
        if (skuUnit.getSkuSource() == SkuManager2.PERFECT_SKU) {
            CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter adapter =
                    new CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter(getActivity(), isCamera);
            adapter.setRefreshListener(this::resetSkuCacheAsyncForEyeShadow);
            return adapter;
        }
        return new CameraPaletteAdapter.EyeShadowSkuPaletteAdapter(getActivity(), isCamera);
    }

    private void resetSkuCacheAsyncForEyeShadow() {
        // Only in tryout. Completion does nothing and errors go to the shared error consumer.
        if (inTryout) {
            addDisposable(scrollToSelectedPattern()
                    .subscribe(Functions.EMPTY_ACTION, RxUtils.ERROR_CONSUMER));
        }
    }

    @Override
    DataEditCenter.DataEditItem getEditData() {
        return LiveMakeupData.getEyeShadow();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return listener;
    }

    @Override
    protected void resetPanelState() {
        // Remembers the current color SKU before the base reset so syncPaletteSelection can select
        // it again afterwards.
        pendingSku = skuUnit.getColorSku();
        super.resetPanelState();
    }

    @Override
    void syncPaletteSelection() {
        selectPendingSku();
    }

    /**
     * Selects the first selectable row whose SKU id and custom id both match pendingSku. Because
     * of the finally block, pendingSku is cleared and the base sync runs for non-custom palettes
     * even after the early returns.
     */
    private void selectPendingSku() {
        try {
            if (pendingSku == SkuController.ColorSku.NONE) {
                return;
            }
            if (paletteAdapter.isCustomPalette()) {
                return;
            }
            String subSkuGuid = pendingSku.getId();
            if (TextUtils.isEmpty(subSkuGuid)) {
                return;
            }
            for (int i = 0; i < paletteAdapter.getCount(); i++) {
                SkuController.ColorSku colorSku = paletteAdapter.getItem(i).getSku();
                if (paletteAdapter.isUnselectable(i)) {
                    continue;
                }
                if (!StringNormalizer.isEqual(subSkuGuid, colorSku.getId())) {
                    continue;
                }
                // Rows with the same SKU id but a different custom id are passed over.
                if (pendingSku.getCustomId().equals(colorSku.getCustomId())) {
                    paletteAdapter.setSelectedPosition(i);
                    RecyclerViewHelper.scrollToPosition(getRecyclerView(), i);
                    break;
                }
            }
        } finally {
            pendingSku = SkuController.ColorSku.NONE;
            if (!paletteAdapter.isCustomPalette()) {
                super.syncPaletteSelection();
            }
        }
    }

    private void initColorPickerUnit() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            // Holds the effect that was current when a preview started, so onPreviewEnd can put it
            // back.
            private AtomicReference<EyeShadowEffectData> lookRef = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors) {
                CameraEyeShadowPanel.this.applyCurrentEffect();
                if (CameraEyeShadowPanel.this.paletteAdapter.isCustomPalette()) {
                    YMKPrimitiveData.Palette primitiveData = CameraEyeShadowPanel.this.getPaletteAdapter().getSelectedItem().getSku().getData();
                    ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) CameraEyeShadowPanel.this.paletteAdapter).updateSubPalette(primitiveData.getColors(), primitiveData.getGuid());
                }
            }

            @Override
            public Completable onColorApplied() {
                // Records in ColorPickerSession the color at the picker's selected index, read
                // from the cached eye shadow effect, then saves the picker colors.
                SkuController.ColorSku colorSku = CameraEyeShadowPanel.this.getPaletteAdapter().getSelectedItem().getSku();
                EyeShadowEffectData cache = (EyeShadowEffectData) MakeupState.getInstance().getEffect(BeautyMode.EYE_SHADOW);
                EyeShadowEffectData.EyeShadowColorItem eyeShadowItem = cache.getColorItems().get(colorPickerUnit.getSelectedIndex());
                ColorPickerSession.getInstance().updateColor(colorSku.getSkuGuid(), colorSku.getId(), eyeShadowItem.getColorIndex(), eyeShadowItem.getColors().get(eyeShadowItem.getColorIndex()));
                return buildColorsForSave();
            }

            @Override
            public void onCacheColors() {
                persistColorsToCache();
            }

            @Override
            public void onReset() {
                // Redraws every palette row after a reset.
                CameraEyeShadowPanel.this.paletteAdapter.refreshAll();
            }

            @Override
            public void onSaveColors() {
                final SkuController.ColorSku colorSku = CameraEyeShadowPanel.this.getPaletteAdapter().getSelectedItem().getSku();
                final SkuController.PatternData patternData = CameraEyeShadowPanel.this.getPatternAdapter().getSelectedItem().getPattern();
                final List<DataEditCenter.EyeShadowItem.EyeShadowColorMapper> mappers = Lists.transform(currentLook().getColorItems(), this::toEyeShadowItem);

                final List<YMKPrimitiveData.MakeupColor> resultColor = new DataEditCenter.EyeShadowItem(LiveMakeupData.getMakeupItem(BeautyMode.EYE_SHADOW, ItemSubType.NONE), mappers).getColors();
                final Session session = CameraEyeShadowPanel.this.getSession();

                for (int i = 0; i < resultColor.size(); i++) {
                    // With a custom id, result i is stored at sub-pattern index i. For example,
                    // indices [2, 4] store results 0 and 1 at indices 2 and 4. Without one, i is
                    // used as is.
                    final int index = !TextUtils.isEmpty(colorSku.getCustomId()) ? colorSku.getSubPatternIndices().get(i) : i;
                    ColorPickerSession.getInstance().updateColor(colorSku.getSkuGuid(), colorSku.getId(), index, resultColor.get(i));
                }

                // defer holds each step until the step before it completes. The states are cleared
                // only on success.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> saveColors(resultColor, colorSku, patternData))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> loadSavedColors(colorSku)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearSavedColors(colorSku), RxUtils.ERROR_CONSUMER)
                );
            }

            private DataEditCenter.EyeShadowItem.EyeShadowColorMapper toEyeShadowItem(EyeShadowEffectData.EyeShadowColorItem eyeShadowColorItem) {
                return new DataEditCenter.EyeShadowItem.EyeShadowColorMapper(
                        Objects.requireNonNull(eyeShadowColorItem).getPatternGuid(),
                        eyeShadowColorItem.getPaletteGuid(),
                        eyeShadowColorItem.getColorIndex(),
                        eyeShadowColorItem.getPosition(),
                        eyeShadowColorItem.getColors()
                );
            }

            private CompletableSource saveColors(List<YMKPrimitiveData.MakeupColor> resultColor, SkuController.ColorSku colorSku, SkuController.PatternData patternData) {
                // An empty result completes without touching the picker or saving anything.
                if (!CollectionUtils.isEmpty(resultColor)) {
                    setColorPickerColors(resultColor);
                    return buildColorsForSave()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() ->
                                    applyColors(resultColor, colorSku, patternData)
                            ));
                }
                return Completable.complete();
            }

            private void applyColors(List<YMKPrimitiveData.MakeupColor> resultColor, SkuController.ColorSku colorSku, SkuController.PatternData patternData) {
                onColorsChanged(resultColor);
                // The picker state is committed only after the colors have been reapplied.
                ColorPickerManager.getInstance().commitState(colorSku.getId(), patternData.getId(), colorSku.getCustomId());
            }

            private CompletableSource loadSavedColors(SkuController.ColorSku colorSku) {
                // Reads the pending state for the color id and custom id and writes its colors
                // through PanelDataCenter.
                return io.reactivex.Observable.just(ColorPickerManager.getInstance().getPendingState(colorSku.getId(), colorSku.getCustomId()))
                        .flatMapCompletable(state -> toPanelData(state));
            }

            private CompletableSource toPanelData(ColorPickerManager.ColorPickerState state) {
                return PanelDataCenter.saveColors(state.getPaletteGuid(), state.getPatternGuid(), PanelDataCenter.toColorList(state.getColors()));
            }

            private void clearSavedColors(SkuController.ColorSku colorSku) {
                ColorPickerManager.getInstance().clearStates(colorSku.getId(), colorSku.getCustomId());
            }

            @Override
            public void onPreviewStart() {
                // The current effect is stashed before the picker look is applied, so the preview
                // can be undone.
                EyeShadowEffectData look = currentLook();
                if (look != null) {
                    lookRef.set((EyeShadowEffectData) MakeupState.getInstance().getEffect(BeautyMode.EYE_SHADOW));
                    applyEffectAsync(applyLookAsync(look));
                }
            }

            @Override
            public void onPreviewEnd() {
                // getAndSet(null) means a second end without a new start does nothing.
                EyeShadowEffectData look = lookRef.getAndSet(null);
                if (look != null) {
                    applyEffectAsync(applyLookAsync(look));
                }
            }

            @Override
            public void onEditRequested() {
                // This leads to openEditView, which disables the picker.
                showColorEditor();
            }

            // Saves the picker's colors into the selected palette. With a custom id, picker color
            // i replaces cached color subPatternIndices[i]. For example, indices [1, 3], picker
            // colors [a, b] and cache [c0, c1, c2, c3] give [c0, a, c2, b]. Without one, the
            // picker colors replace the whole list.
            Completable buildColorsForSave() {
                List<YMKPrimitiveData.MakeupColor> colorsToDraw = PanelDataCenter.toColorList(colorPickerUnit.getColors());
                List<Integer> percentLoop = getPaletteAdapter().getSelectedItem().getSku().getSubPatternIndices();

                YMKPrimitiveData.Palette palette = getPaletteAdapter().getSelectedItem().getSku().getData();
                YMKPrimitiveData.Pattern pattern = getPatternAdapter().getSelectedItem().getPattern().getData();
                List<YMKPrimitiveData.MakeupColor> colorsFromCache = PanelDataCenter.getColors(palette);
                if (!TextUtils.isEmpty(skuUnit.getColorSku().getCustomId())) {
                    for (int i = 0; i < colorsToDraw.size(); i++) {
                        if (i < percentLoop.size()) {
                            colorsFromCache.set(percentLoop.get(i), colorsToDraw.get(i));
                        }
                    }
                    palette.setColorIndexes(percentLoop);
                } else {
                    colorsFromCache = colorsToDraw;
                }

                // Custom palettes on the SKU adapter also show the merged colors in their
                // sub-palette rows.
                if (paletteAdapter.isCustomPalette() && paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) {
                    ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter).updateSubPalette(colorsFromCache, palette.getGuid());
                }

                // The saved intensities come from the picker colors, in picker order.
                List<Integer> percentList = new ArrayList<>();
                for (YMKPrimitiveData.MakeupColor color : colorsToDraw) {
                    percentList.add(color.getIntensity());
                }
                palette.setIntensities(percentList);

                return PanelDataCenter.saveCustomColors(palette, pattern, MakeupState.getInstance().getCurrentLook(), getBeautyMode());
            }

            // Builds the look from the picker manager's colors for the selected palette, pattern
            // and custom id. If there are none, it returns the stored eye shadow effect.
            EyeShadowEffectData currentLook() {
                final YMKPrimitiveData.Palette palette = paletteAdapter.getSelectedItem().getSku().getData();
                final YMKPrimitiveData.Pattern pattern = patternAdapter.getSelectedItem().getPattern().getData();

                DataEditCenter editCenter = LiveMakeupData.buildMakeupData();
                editCenter.setEyeShadow(editCenter.getEyeShadow() != null ? editCenter.getEyeShadow() : LiveMakeupData.getEyeShadow());
                List<YMKPrimitiveData.MakeupColor> makeupColor = ColorPickerManager.getInstance().getColors(palette.getGuid(), pattern.getGuid(),
                        paletteAdapter.getSelectedItem().getSku().getCustomId());
                if (CollectionUtils.isEmpty(makeupColor)) {
                    return (EyeShadowEffectData) MakeupState.getInstance().getEffect(BeautyMode.EYE_SHADOW);
                }
                DataEditCenter.EyeShadowItem eyeShadow = editCenter.getEyeShadow();
                List<DataEditCenter.EyeShadowItem.EyeShadowColorMapper> eyeShadowColorMapperList = new ArrayList<>();
                for (DataEditCenter.EyeShadowItem.EyeShadowColorMapper color : eyeShadow.getColorMappers()) {
                    // Every mapper keeps its guids, color index and position but gets the picker's
                    // full color list.
                    eyeShadowColorMapperList.add(new DataEditCenter.EyeShadowItem.EyeShadowColorMapper(color.getPatternGuid(), color.getPaletteGuid(),
                        color.getColorIndex(), color.getPosition(), makeupColor));
                }
                eyeShadow.setColorMappers(eyeShadowColorMapperList);
                editCenter.setEyeShadow(eyeShadow);

                return (EyeShadowEffectData) CameraEyeShadowPanel.buildMakeupData(
                        editCenter.getEyeShadow().getPatternGuid(),
                        editCenter.getEyeShadow().getPaletteGuid(),
                        makeupColor, paletteAdapter.getSelectedItem().getSku().getSubPatternIndices()
                );
            }

            void persistColorsToCache() {
                // Nothing is stored when there is no eye shadow item, or when a state already
                // exists for its palette, pattern and custom id.
                DataEditCenter.EyeShadowItem eyeShadowItem = LiveMakeupData.getEyeShadow();
                if (eyeShadowItem == null) {
                    return;
                }

                if (ColorPickerManager.getInstance().hasState(eyeShadowItem.getPaletteGuid(), eyeShadowItem.getPatternGuid(), skuUnit.getColorSku().getCustomId())) {
                    return;
                }

                final ColorPickerManager.ColorPickerState state = ColorPickerManager.getInstance().getState(eyeShadowItem.getPaletteGuid(), skuUnit.getColorSku().getCustomId());
                ImmutableList.Builder<YMKPrimitiveData.MakeupColor> builder = ImmutableList.builder();

                // An existing palette state is copied color by color, and each copy takes the
                // intensity of the first mapper's color at the same index.
                if (state != null) {
                    for (int i = 0; i < state.getColors().size(); i++) {
                        YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor((YMKPrimitiveData.MakeupColor) state.getColors().get(i));
                        color.setIntensity(((YMKPrimitiveData.MakeupColor) eyeShadowItem.getColorMappers().get(0).getColors().get(i)).getIntensity());
                        builder.add(color);
                    }
                } else {
                    // Otherwise the list starts from the first mapper's colors. Each mapper's
                    // color index is then overwritten with the session-adjusted color (keeping the
                    // mapper's intensity) or with the mapper's own color.
                    List<YMKPrimitiveData.MakeupColor> list = new ArrayList<>(eyeShadowItem.getColorMappers().get(0).getColors());
                    for (DataEditCenter.EyeShadowItem.EyeShadowColorMapper eyeShadowColor : eyeShadowItem.getColorMappers()) {
                        if (ColorPickerSession.getInstance().isAdjusted(skuUnit.getColorSku().getSkuGuid(), skuUnit.getColorSku().getItemGuid(), eyeShadowColor.getColorIndex())) {
                            YMKPrimitiveData.MakeupColor savedColor = ColorPickerSession.getInstance().getColor(skuUnit.getColorSku().getSkuGuid(), skuUnit.getColorSku().getItemGuid(), eyeShadowColor.getColorIndex());
                            if (savedColor != null) {
                                YMKPrimitiveData.MakeupColor paletteColor = new YMKPrimitiveData.MakeupColor((savedColor));
                                paletteColor.setIntensity(((YMKPrimitiveData.MakeupColor) eyeShadowColor.getColors().get(eyeShadowColor.getColorIndex())).getIntensity());
                                list.set(eyeShadowColor.getColorIndex(), paletteColor);
                            } else {
                                list.set(eyeShadowColor.getColorIndex(), (YMKPrimitiveData.MakeupColor) eyeShadowColor.getColors().get(eyeShadowColor.getColorIndex()));
                            }
                        } else {
                            list.set(eyeShadowColor.getColorIndex(), (YMKPrimitiveData.MakeupColor) eyeShadowColor.getColors().get(eyeShadowColor.getColorIndex()));
                        }
                    }
                    builder.addAll(list);
                }

                ColorPickerManager.ColorPickerState savedState = new ColorPickerManager.ColorPickerState.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(eyeShadowItem.getPaletteGuid())
                        .setPatternGuid(eyeShadowItem.getPatternGuid())
                        .setCustomId(skuUnit.getColorSku().getCustomId())
                        .setColors(builder.build())
                        .build();
                // The built state is stored under the eye shadow item's palette and pattern guids
                // and the current custom id.
                ColorPickerManager.getInstance().putState(savedState);

            }

            // Applies a look built by the picker. An empty item list resets the beauty effect and
            // returns a failed future.
            private ListenableFuture<ApplyEffectCtrl.EffectRequest> applyLookAsync(EyeShadowEffectData camera) {
                if (CollectionUtils.isEmpty(camera.getColorItems())) {
                    applyBeautyFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // Lists.transform gives a lazy view: each item maps to the color at its own color
                // index.
                List<YMKPrimitiveData.MakeupColor> makeupColor = Lists.transform(camera.getColorItems(), new Function<EyeShadowEffectData.EyeShadowColorItem, YMKPrimitiveData.MakeupColor>() {
                    @Override
                    public YMKPrimitiveData.MakeupColor apply(EyeShadowEffectData.EyeShadowColorItem input) {
                        return Objects.requireNonNull(input).getColors().get(input.getColorIndex());
                    }
                });
                setColorPickerColors(makeupColor);
                ApplyEffectCtrl.EffectRequestBuilder builder =
                        applyEffectCtrl.newRequest()
                                .setBeautyMode(getBeautyMode())
                                .setPatternGuid(camera.getColorItems().get(0).getPatternGuid())
                                .setPaletteGuid(camera.getColorItems().get(0).getPaletteGuid())
                                .setColors(makeupColor)
                                .setTarget(session.getTarget());

                PanelDataCenter.saveSetting(getBeautyMode(), builder.withIndex(0));
                final ApplyEffectCtrl.EffectRequest request = builder.setMakeupData(camera).build();
                return applyEffectCtrl.apply(request);
            }
        });
        colorPickerUnit.initialize();
    }

    @Override
    void onSkuMetadataLoaded(SkuMetadata metadata) {
        // The picker is enabled or disabled from the SKU metadata flag.
        colorPickerUnit.setEnabled(metadata.isColorPickerEnabled());
    }

    @Override
    protected void openEditView() {
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onPostUiInit() {
        // The feature switch decides whether the picker colors are read off the main thread or
        // right away.
        addDisposable(FeatureSwitch.PanelSwitch.isOn() ? loadPanelDataAsync(skuUnit, getBeautyMode(), paletteAdapter) :
                loadPanelData(skuUnit, getBeautyMode(), paletteAdapter));
    }

    /** The colors of the picked palette for the picker: as edited while the picker is active, else as stored. */
    private static List<YMKPrimitiveData.MakeupColor> loadPickerColors(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        // While the color picker downloader is active, the edited colors are used. Otherwise the
        // stored palette colors are used.
        return SkuDownloader.ColorPickerSkuDownloader.isActive()
                ? getEditedPaletteColors(controller, mode, adapter) : getPaletteColors(controller, mode, adapter);
    }

    /** Gives the picker the colors of the picked palette at once. */
    private io.reactivex.disposables.Disposable loadPanelData(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        setColorPickerColors(loadPickerColors(controller, mode, adapter));
        // Returns an already-disposed handle because the work is done by the time this returns.
        return io.reactivex.disposables.Disposables.disposed();
    }

    /** Gives the picker the colors of the picked palette once they are read off the main thread. */
    private io.reactivex.disposables.Disposable loadPanelDataAsync(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        return io.reactivex.Single.fromCallable(() -> loadPickerColors(controller, mode, adapter))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setColorPickerColors, e -> Log.e("CameraEyeShadowPanel", "[loadPanelDataAsync] failed.", e));
    }

    private void setColorPickerColors(List<YMKPrimitiveData.MakeupColor> colors) {
        // An empty list disables the picker. A non-empty list fills it and enables it.
        if (!CollectionUtils.isEmpty(colors)) {
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }


    @Override
    boolean shouldSkipPatternSetup() {
        // This panel always skips the base pattern setup.
        return true;
    }

    @Override
    protected int getLayoutId() {
        // Video mode and video consultation both use the video layout. Otherwise the camera layout
        // is used.
        return cameraController.isVideoMode() || VideoConsultationUtility.isEnabled()
                ? R.layout.panel_unit_live_2gridview_video_eye_shadow
                : R.layout.panel_unit_live_2gridview_camera_eye_shadow;
    }
}
