/*
 * Drives the eye-colour editing panel. A SKU controller supplies patterns and their palettes, and
 * two grids, switched by a two-tab flipper, show them. Two seek bars hold colour intensity and
 * size. Picking a pattern loads its palettes off the main thread, then chooses a palette on the
 * main thread. applyEyeColor writes pattern, palette and both seek-bar values into the shared
 * DataEditCenter edit data, which refreshPreview copies into a Stylist task. A colour-picker unit
 * can override the palette colours. Its callbacks write back into the same edit data and palette
 * items, then re-run the preview.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyecolor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pf.common.debug.NotAnError;
import com.pf.common.rx.ErrorHandlers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerContract;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import ui.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

/**
 * Setup order matters: onActivityCreated builds the seek bars, the SKU controller, the tabs and
 * the colour picker, but the grids exist only once prepareTemplate runs. Code reached from the
 * tabs must therefore cope with null recyclers.
 */
public final class EyeColorPanel extends EditingSessionPanel {

    private ViewFlipper categoryFlipper;
    private RecyclerView paletteRecycler;
    private RecyclerView patternRecycler;
    private EyeColorPaletteAdapter paletteAdapter;
    private EyeColorPatternAdapter patternAdapter;
    /**
     * Pattern/colour tab pair that drives categoryFlipper; created in setupCategoryTabs.
     */
    private TabUnit categoryTabs;
    /**
     * Wraps the pattern adapter so SKU items can be deleted; its onItemDeleted re-applies the
     * pattern that stays selected.
     */
    private SkuUnit skuSelectUnit;
    private SeekBarUnit sizeSeekBar;
    private SeekBarUnit colorSeekBar;
    /**
     * Package-private so EyeColorSkuCallback can hand it to the SKU panel.
     */
    SkuController skuController;

    /**
     * True when the template was opened through the use-template download path.
     * applyPatternPreview clears it the first time it restores the template's own palette, so
     * later pattern changes fall back to each pattern's default palette.
     */
    private boolean usingTemplate;
    private ColorPickerUnit colorPicker;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected Completable prepareTemplate(final TemplateSetting setting) {
        // initSku emits a Boolean that becomes the applyPreview flag for the first pattern/palette
        // load.
        return initSku(skuController).flatMapCompletable(b -> applyTemplate(setting, b));
    }

    /**
     * Builds the grids and starts the asynchronous load, but returns an already-complete
     * Completable. Template preparation therefore does not wait for patterns and palettes;
     * finishTemplateLoad runs later on the main thread.
     */
    private CompletableSource applyTemplate(TemplateSetting setting, Boolean b)
            throws Exception {
        final TemplateSetting s = setting;

        usingTemplate = s.getDownloadUse() instanceof DownloadUseUtils.UseTemplate;
        colorPicker.setSkuGuid(skuController.getSelectedSku().getGuid());

        // Recreates both seek-bar units against the inflated view, replacing the instances built
        // in setupButtons.
        setupSeekBars();
        // Pattern grid first: setupPaletteGrid does not depend on it, but the load below reads
        // patternAdapter and paletteAdapter, so both must exist before it is subscribed.
        setupPatternGrid();
        setupPaletteGrid();
        loadPatternsAndPalettesAsync(b.booleanValue())
                .subscribe(RxUtils.onComplete(EyeColorPanel.this::finishTemplateLoad));

        return Completable.complete();
    }

    private void finishTemplateLoad() throws Exception {
        // Runs after the grids are filled, so the bars show the stored edit data and the tab strip
        // matches whether a SKU is present.
        syncSeekBars();
        applyDefaultSku(skuController);
        updateTabVisibility();
    }

    /**
     * Size bar gets the edit data's size and colour bar its intensity; the float size is
     * truncated, e.g. 37.9 becomes 37.
     */
    private void syncSeekBars() {
        DataEditCenter.EditData data = getCurrentEditData();
        int colorP = data.getIntensity();
        int sizeP = (int) data.getSize();

        sizeSeekBar.setProgress(sizeP);
        colorSeekBar.setProgress(colorP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup aRoot, Bundle aSavedInstanceState) {
        return inflater.inflate(
                R.layout.panel_eyecolor,
                aRoot, false);
    }

    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        super.onActivityCreated(aSavedInstanceState);

        setupButtons();
        createColorPicker();
    }

    /**
     * Order is required: the SKU controller builder registers both seek bars, so they must exist
     * first, and SkuUnit needs the controller's SKU panel.
     */
    private void setupButtons() {
        setupSeekBars();
        createSkuController();
        setupCategoryTabs();
        skuSelectUnit = new SkuUnit(skuController.getSkuPanel()) {
            @Override
            protected void onItemDeleted(boolean selectedItemDeleted, String guid) {
                // Only when the deleted item was the selected one does the panel re-apply whatever
                // pattern the adapter now marks as selected, keeping the preview in step.
                if (selectedItemDeleted) {
                    applyPatternItem((PaletteAdapterHost.PatternItemBase) patternAdapter.getSelectedItem())
                            .subscribe(RxUtils.ignore());
                }
            }
        };
    }

    private void setupSeekBars() {
        // Size bar. On user changes it stores the value into the edit data's size field through
        // saveAlpha. It fully materialises resources only when dragging has ended (isTracking
        // false); while dragging, it re-renders the preview alone.
        sizeSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int aProgress, boolean isUser, boolean isTracking) {
                Log.d("EyeColorPanel", "[onProgressChanged] pattern progress:" + aProgress +
                        " fromUser:" + isUser +
                        " isTracking:" + isTracking);
                // Programmatic setProgress calls also reach here with isUser false and must not
                // write back into the edit data.
                if(isUser) {
                    YMKApplyBaseEvent.markApplied();
                    saveAlpha(aProgress);
                    refreshPreview(false, !isTracking);
                }
            }
        };
        sizeSeekBar.setListener(ActivityTaskFactory.forEditor(this)
                .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());
        sizeSeekBar.setTitle(R.string.beautifier_size);

        // Colour bar: user changes go through saveSize, which stores the value as the edit data's
        // intensity, then refresh the preview the same way as the size bar.
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean isUser, boolean isTracking) {
                Log.d("EyeColorPanel", "[onProgressChanged] palette progress:" + progress + " fromUser:" + isUser + " isTracking:" + isTracking);
                if(isUser) {
                    YMKApplyBaseEvent.markApplied();
                    saveSize(progress);
                    refreshPreview(false, !isTracking);
                }
            }
        };
        colorSeekBar.setListener(ActivityTaskFactory.forEditor(this)
                .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());
        colorSeekBar.setTitle(R.string.beautifier_color);
    }

    private void setupCategoryTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        // Both tab handlers flip to the page given by flipIndex and scroll that grid to its
        // selected item. The null checks cover tab selection before prepareTemplate has created
        // the recyclers.
        categoryTabs = new TabUnit(getView()) {

            @Override
            void onPatternTabSelected(View selectedView, int flipIndex,
                    boolean isInitialSelection) {
                categoryFlipper.setDisplayedChild(flipIndex);
                if (patternRecycler != null) {
                    RecyclerViewHelper.scrollToPosition(patternRecycler,
                            ((BaseRecyclerAdapter) patternRecycler.getAdapter()).getSelectedPosition());
                }
            }

            @Override
            void onColorTabSelected(View selectedView, int flipIndex,
                    boolean isInitialSelection) {
                categoryFlipper.setDisplayedChild(flipIndex);
                if (paletteRecycler != null) {
                    RecyclerViewHelper.scrollToPosition(paletteRecycler,
                            ((BaseRecyclerAdapter) paletteRecycler.getAdapter()).getSelectedPosition());
                }
            }

        };

        categoryTabs.setup();
        // Starts on the pattern page.
        categoryTabs.selectTab(categoryTabs.patternTab);
    }

    /**
     * Patterns can be deleted only while the editor accepts edits.
     */
    private boolean isEditable() {
        final EditViewActivity activity = getEditViewActivity();
        return activity != null && activity.canEdit();
    }

    /**
     * Two-tab strip over FeatureTabUnit whose concrete Tab objects forward selection to the
     * abstract hooks, letting the panel decide what each tab shows.
     */
    private abstract static class TabUnit extends FeatureTabUnit {

        private final View containerView;
        private final PatternTab patternTab;
        private final ColorTab colorTab;
        private final List<Tab> tabs;

        TabUnit(View aPage) {
            super(aPage);
            containerView = aPage.findViewById(R.id.tabContainerView);

            patternTab = new PatternTab() {
                @Override
                public void onTabSelected(View selectedView, int flipIndex, boolean isInitialSelection) {
                    onPatternTabSelected(selectedView, flipIndex, isInitialSelection);
                }
            };

            colorTab = new ColorTab() {
                @Override
                public void onTabSelected(View selectedView, int flipIndex, boolean isInitialSelection) {
                    onColorTabSelected(selectedView, flipIndex, isInitialSelection);
                }

            };

            // Fixed order, pattern then colour, returned by getTabs for FeatureTabUnit to bind.
            tabs = Arrays.asList(patternTab, colorTab);
        }

        /**
         * Hides or shows the whole tab container rather than single tabs.
         */
        final void setVisibility(int visible) {
            containerView.setVisibility(visible);
        }

        /**
         * Hooks up the tab clicks.
         */
        final void setup() {
            bindTabs();
        }

        abstract void onPatternTabSelected(View selectedView, int flipIndex,
                boolean isInitialSelection);

        abstract void onColorTabSelected(View selectedView, int flipIndex,
                boolean isInitialSelection);

        @Override
        protected List<Tab> getTabs() {
            return tabs;
        }

    }

    private void updateTabVisibility() {
        // The tab strip is shown only while the controller has a SKU; whenever one exists, the
        // pattern tab is reselected too.
        categoryTabs.setVisibility(skuController.hasSku() ? View.VISIBLE : View.GONE);

        if (skuController.hasSku()) {
            categoryTabs.selectTab(categoryTabs.patternTab);
        }
    }

    private void createSkuController() {
        // Colour bar is registered at index 0 and size bar at 1. isSkuSelected is passed as a
        // checker the builder may call before this assignment finishes.
        skuController = new SkuController.SkuBuilder(this)
                        .setOnSkuSelectedListener(EyeColorPanel.this::onSkuSelected)
                        .addSeekBar(0, colorSeekBar)
                        .addSeekBar(1, sizeSeekBar)
                        .setSelectionChecker(EyeColorPanel.this::isSkuSelected)
                        .withDefaults().build();
    }

    /**
     * On a new SKU the panel resets to the pattern tab and first flipper page, points the picker
     * at the SKU, then reloads patterns and palettes with the preview applied.
     */
    private void onSkuSelected(SkuController controller, SkuMetadata metadata,
            boolean completely) {
        applyDefaultSku(controller);
        categoryTabs.selectTab(categoryTabs.patternTab);
        updateTabVisibility();
        categoryFlipper.setDisplayedChild(0);

        colorPicker.setSkuGuid(metadata.getGuid());
        loadPatternsAndPalettesAsync(true).subscribe(RxUtils.ignore());
    }

    private boolean isSkuSelected() {
        // The builder asks this while it builds the controller, before skuController is set.
        return skuController != null && skuController.getPatternHolder() != SkuController.PatternData.NONE;
    }

    /**
     * Item animations are turned off on the palette grid.
     */
    private void setupPaletteGrid() {
        paletteRecycler = (RecyclerView) findView(R.id.colorGridView);
        paletteRecycler.setItemAnimator(null);

        paletteAdapter = new EyeColorPaletteAdapter(getActivity());
        paletteRecycler.setAdapter(paletteAdapter);

        registerPaletteTrigger();
    }

    private void setupPatternGrid() {
        patternRecycler = (RecyclerView) findView(R.id.patternGridView);
        patternAdapter = new EyeColorPatternAdapter(this, patternRecycler);
        // The second setAdapter below replaces this wrapper with one that also carries delete
        // callbacks; deletion is allowed only while isEditable holds, and a barrier covers the
        // grid during it.
        patternRecycler.setAdapter(skuSelectUnit.wrap(patternAdapter));

        registerPatternTrigger();
        patternRecycler.setAdapter(skuSelectUnit.wrap(patternAdapter, new SkuUnit.DeleteCallback() {
            @Override
            public boolean canProceed() {
                return isEditable();
            }

            @Override
            public void onFocusChanged(BarrierView.OnBarrierTouchListener focus) {
                showBarrier(patternRecycler, focus);
            }

            @Override
            public void onFinish() {
                hideBarrier();
            }
        }));
    }

    private void registerPaletteTrigger() {
        final BaseRecyclerAdapter.TriggerListener listener = new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                return onPaletteItemClicked(holder);
            }
        };

        // Only rows of the COLOR view type respond to taps.
        paletteAdapter.setTrigger(EyeColorPaletteAdapter.ViewType.COLOR.ordinal(), listener);
    }

    /**
     * Returns true in every case, so the tap counts as handled; tapping the already selected
     * palette does nothing else.
     */
    private boolean onPaletteItemClicked(BaseRecyclerAdapter.BaseViewHolder holder) {
        final int position = holder.getItemPosition();
        if (position == paletteAdapter.getSelectedPosition()) {
            return true;
        }

        YMKApplyBaseEvent.markApplied();
        paletteAdapter.setSelectedPosition(position);
        final EyeColorPaletteAdapter.PaletteItem selected =
                paletteAdapter.getSelectedItem();

        skuController.setSelectedPalette(selected.getPalette());

        // A blank selected pattern guid means the selected pattern carries no pattern data, so the
        // adapter's default pattern is selected and stored in the controller before the colour is
        // applied.
        if (isBlank(patternAdapter.getSelectedGuid())) {
            patternAdapter.setSelectedPosition(patternAdapter.getDefaultPosition());
            skuController.setPatternHolder(
                    patternAdapter.getSelectedItem().getPattern());
        }

        applyEyeColor();

        return true;
    }

    private void registerPatternTrigger() {
        BaseRecyclerAdapter.TriggerListener listener = new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                return onPatternItemClicked(holder);
            }
        };

        patternAdapter.setItemTrigger(listener);
    }

    /**
     * Re-tapping the selected pattern is ignored. Otherwise the new pattern is selected and
     * applyPatternItem reloads its palettes and previews it; errors are dropped.
     */
    private boolean onPatternItemClicked(BaseRecyclerAdapter.BaseViewHolder holder) {
        final int position = holder.getItemPosition();
        if (position == patternAdapter.getSelectedPosition()) {
            return true;
        }

        YMKApplyBaseEvent.markApplied();
        patternAdapter.setSelectedPosition(position);

        applyPatternItem((PaletteAdapterHost.PatternItemBase) patternAdapter.getSelectedItem())
                .subscribe(RxUtils.ignore());
        return true;
    }

    /**
     * Fetching patterns from the controller and loading them into the pattern adapter run on the
     * io scheduler. Applying the result switches to the main thread because it touches the
     * adapters and recyclers.
     */
    private Completable loadPatternsAndPalettesAsync(final boolean applyPreview) {
        return Single.fromCallable(this::fetchPatterns)
                .flatMap(EyeColorPanel.this::applyPaletteList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(list -> applyPatternsAndPalettes(applyPreview, list));
    }

    private List fetchPatterns() throws Exception {
        return skuController.getPatterns();
    }

    private SingleSource<List> applyPaletteList(List aList) throws Exception {
        return patternAdapter.loadPatterns(aList);
    }

    private CompletableSource applyPatternsAndPalettes(boolean applyPreview, List colors)
            throws Exception {
        // Selects the pattern the controller holds, or the first one if it is missing.
        selectPattern(skuController.getPatternHolder().getData());
        // With a preview requested and a selected pattern, the full pattern apply path runs, which
        // also loads palettes. Otherwise only the palette list is refreshed and nothing is written
        // to the edit data.
        if (applyPreview && patternAdapter.hasSelection()) {
            return applyPatternItem((PaletteAdapterHost.PatternItemBase) patternAdapter.getSelectedItem());
        }

        return loadPaletteList();
    }

    private Completable loadPaletteList() {
        // clearSessionState runs on the subscribing thread, because this chain sets no scheduler.
        return Single.fromCallable(this::clearSessionState).flatMapCompletable(this::applyPaletteListTask);
    }

    private CompletableSource applyPaletteListTask(List<SkuController.ColorSku> colors) throws Exception {
        final List<SkuController.ColorSku> c = colors;

        return Completable.fromRunnable(() -> applyPaletteColors(c));
    }

    /**
     * Replaces the palette rows, then marks the controller's held palette if it is in the new
     * list.
     */
    private void applyPaletteColors(List<SkuController.ColorSku> colors) {
        paletteAdapter.setPalettes(colors);
        selectPalette(skuController.getPaletteHolder());
    }

    /**
     * Falls back to the first pattern when the guid is absent, e.g. 5 patterns and an unknown guid
     * selects index 0. With no patterns at all, the selection is left unchanged.
     */
    private void selectPattern(YMKPrimitiveData.Pattern data) {
        int index = patternAdapter.indexOf(data.getGuid());
        if (index == -1) {
            if (patternAdapter.getDataCount() == 0) {
                return;
            }
            index = 0;
        }

        patternAdapter.setSelectedPosition(index);
        RecyclerViewHelper.scrollToPosition(patternRecycler, index);
    }

    private void selectPalette(SkuController.ColorSku sel) {
        // A selected pattern with a blank guid takes no palette, so the palette grid shows nothing
        // selected.
        if(patternAdapter.hasSelection() && isBlank(patternAdapter.getSelectedGuid())) {
            paletteAdapter.clearSelection();
            return;
        }

        int index = paletteAdapter.indexOf(sel);

        if (index == -1) {
            paletteAdapter.clearSelection();
            return;
        }

        paletteAdapter.setSelectedPosition(index);
        RecyclerViewHelper.scrollToPosition(paletteRecycler, index);
    }

    /**
     * Chooses the palette source: a custom pattern item gets palettes from the pattern adapter,
     * and any other pattern gets them from the controller.
     */
    private List<SkuController.ColorSku> clearSessionState() {

        return hasPatternSelection()
                ? patternAdapter.getPalettes(skuController)
                : skuController.getPalettes();
    }

    private boolean hasPatternSelection() {
        return patternAdapter.isCustomItem(patternAdapter.getSelectedPosition());
    }

    /**
     * Controller state is updated synchronously before the palette fetch. The fetch runs on io,
     * and applyPatternPreview then runs on the main thread.
     */
    private Completable applyPatternItem(final PaletteAdapterHost.PatternItemBase item) {
        skuController.setPatternHolder(item.getPattern());
        skuController.setPatternChanged(true);
        final SkuController.PatternData data = item.getPattern();

        return Single.fromCallable(EyeColorPanel.this::clearSessionState)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMapCompletable(list -> EyeColorPanel.this.applyPatternPreview(data, list));
    }

    private CompletableSource applyPatternPreview(SkuController.PatternData data, List<SkuController.ColorSku> colors)
            throws Exception {
        final SkuController.PatternData d = data;
        final List<SkuController.ColorSku> c = colors;

        paletteAdapter.setPalettes(c);

        // A blank pattern id means no pattern: the controller's palette becomes NONE, and
        // applyEyeColor below still runs with no palette selected.
        if (isBlank(d.getId())) {
            paletteAdapter.clearSelection();
            skuController.setPaletteHolder(SkuController.ColorSku.NONE);
            paletteAdapter.clearSelection();
        } else {
            int index = -1;
            // Palette choice order: first the template's saved palette if it belongs to this SKU's
            // palettes (paired patterns, template session only), then the pattern's default
            // palette, then the palette the controller already holds, then the first COLOR row.
            if (d.isPaired()) {
                if (usingTemplate && isPaletteSelected(skuController.getPaletteHolder().getId())) {
                    usingTemplate = false;
                    index = paletteAdapter.indexOf(skuController.getPaletteHolder().getId());
                } else {
                    index = paletteAdapter.indexOf(PanelDataCenter.getDefaultPaletteGuid(d.getId()));
                }
            }

            if (index == -1) {
                final SkuController.ColorSku color = skuController.getPaletteHolder();
                index = paletteAdapter.indexOf(color.getId());
            }

            if (index < 0) {
                paletteAdapter.clearSelection();
                Log.e("EyeColorPanel", "updatePreviewForPalettesAndPattern::index couldn't be invalid");

                // With no matching palette the first COLOR row is chosen; if the adapter has none,
                // the method returns without applying anything.
                index = findColorPaletteIndex();
                if (index == -1) {
                    Log.warn("EyeColorPanel", "is there no palette in adapter?", new NotAnError());
                    return Completable.complete();
                }
            }

            paletteAdapter.setSelectedPosition(index);
            final SkuController.ColorSku color =
                    paletteAdapter.getSelectedItem().getPalette();
            skuController.setPaletteHolder(color);
            selectPalette(color);
        }

        applyEyeColor();

        return Completable.complete();
    }

    /**
     * Linear scan returning the first COLOR row's position, or -1, skipping other row types.
     */
    private int findColorPaletteIndex() {
        for (int i = 0; i < paletteAdapter.getDataCount(); ++i) {
            if (paletteAdapter.getItemViewType(i) == EyeColorPaletteAdapter.ViewType.COLOR
                    .ordinal()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Checks only the controller's full palette list, not the rows currently in the adapter.
     */
    private boolean isPaletteSelected(String paletteId) {
        for (SkuController.ColorSku item : skuController.getPalettes()) {
            if (paletteId.equals(item.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Seeds the controller query with the stored intensity, or 40 without a SKU, and shows the
     * intensity the controller returns on the colour bar.
     */
    private void checkGeneralSetting() {
        final int min_alpha = skuController.hasSku() ? getCurrentEditData().getIntensity() : 40;
        SkuController.ColorQuery query = new SkuController.ColorQuery.ColorQueryBuilder().setFirstValue(min_alpha).build();

        int alpha = skuController.query(query).getIntensity();
        colorSeekBar.setProgress(alpha);
    }

    /**
     * Same as checkGeneralSetting for size, seeded from the stored size or 0 without a SKU.
     */
    private void syncSizeSeekBar() {
        final int min_size = skuController.hasSku() ? (int) getCurrentEditData().getSize() : 0;
        SkuController.ColorQuery query = new SkuController.ColorQuery.ColorQueryBuilder().setSecondValue(min_size).build();

        int size = skuController.query(query).getSize();
        sizeSeekBar.setProgress(size);
    }

    /**
     * Creates edit data on first use with the selected SKU, empty pattern and palette guids, no
     * colours, intensity 40 and size 0, then re-reads it so the caller holds the instance the
     * center returns.
     */
    private DataEditCenter.EditData getCurrentEditData() {

        final DataEditCenter center = getDataEditCenter();
        DataEditCenter.EditData e = center.getEditData();
        if (e == null) {
            e = new DataEditCenter.EditData(skuController.getSelectedSku(),
                    "", "",
                    Collections.emptyList(), 40.0F, 0.0F);

            center.setColorInfo(e);
            e = center.getEditData();
        }

        return e;
    }

    private SavingResult savePatternChange(SkuController.PatternData p) {
        DataEditCenter.EditData e = getCurrentEditData();

        String prevGuid = e.getPatternGuid();
        // Same pattern id: nothing is written.
        if (p.getId().equals(prevGuid)) {
            return SavingResult.UNCHANGED;
        }

        // Builds a new EditData rather than mutating the old one. Custom pattern items are stored
        // under PERFECT_SKU and others under the pattern's own SKU; palette, colours, intensity
        // and size carry over.
        final DataEditCenter.EditData newEditData = new DataEditCenter.EditData(hasPatternSelection()
                ? SkuManager2.PERFECT_SKU
                : p.getSku(), p.getId(),
                e.getPaletteGuid(),
                e.getColors(),
                e.getIntensity(),
                e.getSize());
        getDataEditCenter().setColorInfo(newEditData);

        return SavingResult.MODIFIED;
    }

    private SavingResult savePaletteSelection(SkuController.ColorSku sel) {
        DataEditCenter.EditData e = getCurrentEditData();

        String prevGuid = e.getPaletteGuid();
        // Unlike savePatternChange, this mutates the existing edit data in place. It stores the
        // palette guid and the colours PanelDataCenter derives from the palette data.
        if (sel.getId().equals(prevGuid)) {
            return SavingResult.UNCHANGED;
        }

        e.setPaletteGuid(sel.getId());
        final YMKPrimitiveData.Palette data = sel.getData();
        e.setColors(PanelDataCenter.getColors(data));

        return SavingResult.MODIFIED;
    }

    /**
     * Writes the intensity field. The int is compared with the stored float, so 40 against 40.0
     * counts as UNCHANGED.
     */
    private SavingResult saveSize(int size) {
        DataEditCenter.EditData e = getCurrentEditData();

        final float prevSize = e.getIntensity();
        if (size == prevSize) {
            return SavingResult.UNCHANGED;
        }

        e.setIntensity(size);
        return SavingResult.MODIFIED;
    }

    /**
     * Writes the size field, with the same int/float comparison as saveSize.
     */
    private SavingResult saveAlpha(int alpha) {
        DataEditCenter.EditData e = getCurrentEditData();

        final float prevAlpha = e.getSize();
        if (alpha == prevAlpha) {
            return SavingResult.UNCHANGED;
        }

        e.setSize(alpha);
        return SavingResult.MODIFIED;
    }

    /**
     * Central apply step. It resets the stylist, refreshes both bars from the controller, then
     * saves pattern, palette, intensity and size into the edit data. A render is requested only
     * when a pattern is selected.
     */
    private void applyEyeColor() {
        Stylist.getInstance().resetState();

        syncSizeSeekBar();
        checkGeneralSetting();

        SkuController.PatternData pattern = null;
        boolean isPatternUpdated = false;
        if (patternAdapter.hasSelection()) {
            pattern = patternAdapter.getSelectedItem()
                    .getPattern();
            SavingResult r = savePatternChange(pattern);
            // isSuccess is true for both UNCHANGED and MODIFIED, and these save methods return
            // nothing else, so the flag ends up true whenever they run.
            isPatternUpdated = r.isSuccess;
            Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + r.name());
        }

        SkuController.ColorSku color;

        if (paletteAdapter.hasSelection()) {
            color = paletteAdapter.getSelectedItem().getPalette();
        } else if (paletteAdapter.getDataCount() > 0) {
            Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::None pattern with fake palette");
            color = skuController.getPaletteHolder();
        } else {
            Log.e("EyeColorPanel", "applyWhenPatternOrPaletteChanged::palette list couldn't be empty");
            return;
        }

        final SavingResult resPalette = savePaletteSelection(color);
        isPatternUpdated |= resPalette.isSuccess;
        Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + resPalette.name());

        // The colour bar feeds intensity and the size bar feeds size, matching the seek-bar
        // handlers.
        final SavingResult resSize = saveSize(colorSeekBar.getProgress());
        isPatternUpdated |= resSize.isSuccess;

        final SavingResult resAlpha = saveAlpha(sizeSeekBar.getProgress());
        isPatternUpdated |= resAlpha.isSuccess;

        if (isPatternUpdated && pattern != null) {
            refreshPreview(true, true);
        }
    }

    /**
     * While the picker is active, its colours and the first colour's intensity override the edit
     * data; otherwise the picker is resynced from the edit data. The Stylist task gets a copy of
     * the DataEditCenter, so later edits do not change a task already queued.
     */
    private void refreshPreview(boolean useKernel, boolean materializeResource) {
        applyDefaultSku(skuController);

        if (colorPicker.isActive()) {
            final DataEditCenter.EditData editData = getCurrentEditData();
            editData.setColors(colorPicker.getColors());
            editData.setIntensity(colorPicker.getColors().get(0).getIntensity());
        } else {
            syncColorPicker(getCurrentEditData());
        }

        // A materialising refresh asks for refresh, preview and resources; otherwise only the
        // preview is rebuilt, as happens while a seek bar is being dragged.
        final BeautifierTaskInfo taskInfoBuilder = materializeResource
                ? BeautifierTaskInfo.builder().withRefresh().withPreview().withResources().build()
                : BeautifierTaskInfo.builder().withPreview().build();

        applyStyle(new Stylist.StylistTask.StylistTaskBuilder(

                new DataEditCenter(getDataEditCenter()), taskInfoBuilder)
                .setCallback(Stylist.getInstance().taskCallback)
                .setUseKernel(useKernel)
                .build());
    }

    @Override
    public void maybeResetStylist(final ImageStateChangedEvent e) {
        super.maybeResetStylist(e);
        final SessionState s = e.getSessionState();
        if (!e.isStateChanged()) {
            return;
        }

        // The SKU guid is captured before the controller handles the new session state.
        // applySessionState can then tell whether undo/redo switched SKU.
        final String initialPattern = skuController.getSelectedSku().getGuid();
        addDisposable(skuController.onSessionStateChanged(s)
                .toSingleDefault(Boolean.valueOf(true))
                .flatMapCompletable(c -> EyeColorPanel.this.applySessionState(initialPattern, c))
                .subscribe(EyeColorPanel.this::reloadAfterSessionChange,
                        ErrorHandlers.DEFAULT));
    }

    /**
     * If the SKU is unchanged, only the pattern selection and palettes are refreshed, and a blank
     * pattern clears the palette selection. If the SKU changed, patterns reload without preview,
     * followed by the palette list.
     */
    private CompletableSource applySessionState(String initialPattern, Boolean c) throws Exception {
        final String curPattern = skuController.getSelectedSku().getGuid();
        syncSeekBars();

        final YMKPrimitiveData.Pattern p = skuController.getPatternHolder().getData();

        Completable job = Completable.complete();

        if (curPattern.equals(initialPattern)) {
            selectPattern(p);

            if (isBlank(p.getGuid())) {
                paletteAdapter.clearSelection();
            } else {
                job = loadPaletteList();
            }
        } else {
            job = loadPatternsAndPalettesAsync(false).andThen(loadPaletteList());
        }

        return job;
    }

    /**
     * Runs after the session job completes, re-applying the default SKU and tab visibility.
     */
    private void reloadAfterSessionChange() throws Exception {
        applyDefaultSku(skuController);

        updateTabVisibility();
    }

    private static boolean isBlank(String s) {

        return TextUtils.isEmpty(s);
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return skuListener;
    }

    private void createColorPicker() {
        // The handler compares the picker's edit against the unedited image when the picker opens
        // or closes.
        final ColorPickerUnit.EditCompareHandler host = new ColorPickerUnit.EditCompareHandler(EyeColorPanel.this);

        colorPicker = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {

                    @Override
                    public Completable onSave() {
                        // Commits the picker session under the current SKU guid and pattern guid,
                        // then persists the colours.
                        final DataEditCenter.EditData e = getCurrentEditData();

                        ColorPickerSession.getInstance().commit(e.getSku().getGuid(),
                                e.getPatternGuid());
                        return saveAndApply();
                    }

                    @Override
                    public void onReset() {
                        resetColorPicker();
                    }

                    void resetColorPicker() {
                        // Stores a picker state only if none exists for this palette/pattern pair,
                        // with each colour's intensity set to the edit data's intensity first.
                        DataEditCenter.EditData e = getDataEditCenter().getEditData();
                        if (e == null) {
                            return;
                        }

                        if (!ColorPickerManager.getInstance().hasState(e.getPaletteGuid(),
                                e.getPatternGuid())) {
                            List<YMKPrimitiveData.Color> colors = e.getColors();

                            for (YMKPrimitiveData.Color c : colors) {
                                c.setIntensity(e.getIntensity());
                            }

                            ColorPickerManager.ColorPickerState state = new ColorPickerManager.ColorPickerState.Builder()
                                    .setBeautyMode(getBeautyMode())
                                    .setPaletteGuid(e.getPaletteGuid()).setPatternGuid(e.getPatternGuid())
                                    .setColors(colors).build();
                            ColorPickerManager.getInstance().putState(state);
                        }
                    }

                    @Override
                    public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> rgbs) {
                        refreshPreview(true, true);
                    }

                    Completable saveAndApply() {
                        // Needs at least one picker colour, because the colour bar takes the first
                        // colour's intensity. Palette and pattern rows are redrawn only when their
                        // selected positions are valid, and the new colours are then saved through
                        // PanelDataCenter.
                        colorSeekBar.setProgress(colorPicker.getColors().get(0).getIntensity());
                        if (paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition())) {
                            paletteAdapter.getSelectedItem()
                                    .setColors(colorPicker.getColors());
                            paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                        }

                        if (patternAdapter.isValidPosition(patternAdapter.getSelectedPosition())) {
                            patternAdapter.refreshItem(patternAdapter.getSelectedPosition());
                        }

                        return PanelDataCenter.updatePaletteColors(
                                paletteAdapter.getSelectedItem()
                                        .getPalette().getData(),
                                PanelDataCenter.getPattern(getCurrentEditData().getPatternGuid()),
                                getDataEditCenter().getSessionInfo(), getBeautyMode());
                    }

                    @Override
                    public void onPatternsRefresh() {
                        patternAdapter.reload();
                    }

                    @Override
                    public void onSyncFromPicker() {
                        // Copies the edit data with colours stored in the picker state for the
                        // current palette/pattern pair. With no stored colours, the sync stops
                        // before anything changes.
                        DataEditCenter center = buildEditData();

                        final DataEditCenter.EditData e = center.getEditData();
                        List<YMKPrimitiveData.Color> colors = e.getColors();

                        if (CollectionUtils.isEmpty((Collection) colors)) {
                            return;
                        }

                        paletteAdapter.getSelectedItem()
                                .getPalette().getData().setColors(colors);
                        getCurrentEditData().setColors(colors);

                        getDataEditCenter().setColorInfo(e);

                        syncColorPicker(e);

                        // The busy indicator closes in doFinally, on success or error. A
                        // successful save re-renders the preview with the synced colours.
                        final Session session = showBusyIndicator();

                        final ColorPickerSession picker = ColorPickerSession.getInstance();
                        picker.reset(e.getSku().getGuid(),
                                e.getPatternGuid());

                        EyeColorPanel.this.addDisposable(saveAndApply()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(session::close)
                                .subscribe(() -> onReset(colors), this::logResetError));
                    }

                    private void onReset(List<YMKPrimitiveData.Color> colors) throws Exception {

                        onColorsChanged(PanelDataCenter.toColorList(colors));
                    }

                    private void logResetError(Throwable e) throws Exception {
                        Log.e("EyeColorPanel", "[onReset] failed.", e);
                    }

                    // Returns a copy of the DataEditCenter. Colours and intensity come from the
                    // picker manager when it has colours for the selected palette and pattern;
                    // otherwise the copy keeps its current values.
                    DataEditCenter buildEditData() {

                        final YMKPrimitiveData.Palette palette =
                                paletteAdapter.getSelectedItem().getPalette().getData();
                        final YMKPrimitiveData.Pattern pattern =
                                patternAdapter.getSelectedItem().getPattern().getData();
                        final DataEditCenter center = new DataEditCenter(getDataEditCenter());

                        final List<YMKPrimitiveData.Color> colorResults = ColorPickerManager.getInstance()
                                .getColors(palette.getGuid(), pattern.getGuid());
                        if (!CollectionUtils.isEmpty((Collection) colorResults)) {
                            final DataEditCenter.EditData editData = center.getEditData();
                            editData.setColors(colorResults);
                            editData.setIntensity(colorResults.get(0).getIntensity());
                            center.setColorInfo(editData);
                        }

                        return center;
                    }

                    @Override
                    public void onOpenPicker() {

                        host.showCompare(colorPicker, buildEditData());
                    }

                    @Override
                    public void onClosePicker() {

                        host.hideCompare(colorPicker);
                    }

                    @Override
                    public void onConfirm() {
                        final YMKPrimitiveData.Palette palette =
                                paletteAdapter.getSelectedItem().getPalette().getData();
                        final YMKPrimitiveData.Pattern pattern =
                                patternAdapter.getSelectedItem().getPattern().getData();

                        // Opens the camera with the current SKU, pattern and palette. The pattern
                        // guid is passed as both SkuItemGuid and PatternGuid.
                        startActivity(new Intent(getContext(), CameraActivity.class)
                                .putExtra(
                                        getResources().getString(R.string.BACK_TARGET_FINISH),
                                        true)
                                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", skuController.getSelectedSku().getGuid())
                                .putExtra("SkuItemGuid", pattern.getGuid())
                                .putExtra("PatternGuid", pattern.getGuid())
                                .putExtra("PaletteGuid", palette.getGuid()));
                    }

        });

        // The picker takes over the same two bars the panel uses.
        colorPicker.bindSeekBars(colorSeekBar, sizeSeekBar);

        final DataEditCenter.EditData c = getDataEditCenter().getEditData();
        if (c != null) {
            syncColorPicker(c);
        }
    }

    /**
     * When data has colours, the current edit data's intensity is stamped on each non-null colour
     * in the current edit data. The picker then receives data's colours and is switched on;
     * otherwise it is switched off.
     */
    private void syncColorPicker(DataEditCenter.EditData data) {
        if (!CollectionUtils.isEmpty((Collection) data.getColors())) {
            for (YMKPrimitiveData.Color color : getCurrentEditData().getColors()) {
                if (color == null) {
                    continue;
                }
                color.setIntensity(getCurrentEditData().getIntensity());
            }
            colorPicker.setColors(data.getColors());
            colorPicker.setActive(true);
        } else {
            colorPicker.setActive(false);
        }
    }

    /**
     * Built at field initialisation, before onActivityCreated creates skuController, so the
     * callback reads that field lazily.
     */
    private final SkuPanel.SkuPanelChangeListener skuListener = new EyeColorSkuCallback(this);

    // Compares two ARGB colors while ignoring the alpha channel.
    public static boolean isSameRgb(int argb1, int argb2) {
        // The XOR leaves set bits only where the two differ, and the mask drops the alpha byte.
        // For example 0x80FF0000 and 0xFFFF0000 XOR to 0x7F000000, which masks to 0, so they
        // match.
        return ((argb1 ^ argb2) & 0x00FFFFFF) == 0;
    }

    /**
     * Result of a save into the edit data; only ERROR_OCCURRED reports isSuccess false.
     */
    private enum SavingResult {
        UNCHANGED(true),
        MODIFIED(true),
        ERROR_OCCURRED(false);

        public final boolean isSuccess;

        SavingResult(boolean success) {
            isSuccess = success;
        }

    }

}
