/*
 * Drives the eyeliner editor: a palette grid, a pattern grid, an intensity seek bar and a color
 * picker, all feeding the shared Stylist singleton and the panel's data edit center. A template
 * load goes prepareTemplate, then checkNeedApply, then onPickItem, then showPaletteAndPattern.
 * That step loads palettes on a background task and builds the palette adapter, then calls
 * showPageAndNotify, which loads patterns (building a fresh pattern adapter), resolves a pattern,
 * runs a follow-up task and may render a preview. Selection state is shared between the adapters
 * and the series controller's palette and pattern holders, and most user actions re-render through
 * updatePreview. initViews must run before initColorPicker, because the picker binds the seek bar
 * that initSeekBar creates.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeliner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.d.CallbackAdapter;
import com.pf.common.d.CallbackBinder;
import com.pf.common.f.StringNormalizer;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent.FeatureClickEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.MoreMakeupButton;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewAnimationUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import ui.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

/**
 * Palette position 0 is treated as the "no palette" entry throughout, and the adapters are rebuilt
 * on each load rather than updated in place.
 */
public class EyelinerPanel extends EditingSessionPanel
{

    /**
     * Returns the series controller's current pattern holder unchanged; used when a reload should
     * keep whatever pattern is already held.
     */
    private final CurrentPatternResolver currentPatternResolver;
    /**
     * A PatternResolver, so it keeps the grid's selected pattern only if that pattern is still in
     * the freshly loaded list, and otherwise resets the pattern.
     */
    private final CurrentPatternResolver patternResolver;
    /**
     * Runs nothing; used after a pattern reload when no size or intensity follow-up is wanted.
     */
    private final NullableTask defaultTask;
    /**
     * Re-queries the seek bar's current progress through the series controller after patterns
     * load.
     */
    private final NullableTask sizeTask;
    /**
     * Applies 50 for the default series, or the current seek bar progress otherwise, after the
     * series changes.
     */
    private final NullableTask sizeDefaultTask;
    /**
     * Reloads the seek bar from the eyeliner intensity stored in the data edit center.
     */
    private final NullableTask previewTask;
    /**
     * Gives the SKU panel the series controller as its primary controller and sends an eyeliner
     * feature-click event on page view; its reset hook does nothing.
     */
    private final SkuPanel.SkuPanelChangeListener skuPanelListener = new SkuPanelCallback()
    {

        @Override
        public SkuController getPrimarySkuPanel()
        {
            return seriesController;
        }

        @Override
        public void logPageView()
        {
            (new FeatureClickEvent(YMKFeatures.EventFeature.EyeLiner)).send();
        }

        @Override
        public void onReset()
        {
        }
    };
    /**
     * Its child index matches the tab index set in initTabs: 0 shows colors and 1 shows patterns.
     */
    private ViewFlipper categoryFlipper;
    private SeekBarUnit seekBarUnit;
    /**
     * Owns the palette and pattern holders that the Stylist, the status manager and the edit item
     * are built from.
     */
    SkuController seriesController;
    private RecyclerView colorGridView;
    /**
     * Replaced on every palette load by setPalettes; position 0 is the "none" entry checked by
     * isNonePaletteSelected.
     */
    private EyelinerPaletteAdapter paletteAdapter;
    private SkuUnit skuController;
    private RecyclerView patternGridView;
    /**
     * Recreated inside loadPatterns on the background thread, so it can only be used once that
     * load has reported success.
     */
    private EyelinerPatternAdapter patternAdapter;
    private MoreMakeupButton lineUnit;
    /**
     * Set when the More button opens the extra download screen; onResume consumes it to reload
     * patterns, and prepareTemplate clears it.
     */
    private boolean pendingPatternMenu;

    private ColorPickerUnit colorPickerUnit;

    /**
     * The follow-up tasks are all NullableTask subclasses and the resolvers share
     * CurrentPatternResolver, so showPageAndNotify can accept any of them.
     */
    public EyelinerPanel()
    {
        this.currentPatternResolver = new CurrentPatternResolver();
        this.patternResolver = new PatternResolver();
        this.defaultTask = new NullableTask();
        this.sizeTask = new ApplySizeTask();
        this.sizeDefaultTask = new ResetSizeTask();
        this.previewTask = new RefreshPreviewTask();
    }

    /**
     * Needs seekBarUnit to exist already, since the picker binds to it at the end; if an edit item
     * is present, its colors are loaded into the picker afterwards.
     */
    private void initColorPicker()
    {
        final ColorPickerUnit.EditCompareHandler colorPickerHost = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerController.ColorPickerCallback()
        {

            @Override
            public void onColorChanged(List<YMKPrimitiveData.Color> pickedColors)
            {
                // Each picked color change re-renders with the fast filter and a changed bitmap.
                EyelinerPanel.this.updatePreview(true, true);
            }

            // Opens a picker session keyed by the selected palette's SKU guid and id, then pushes
            // the picker colors into the palette.
            @Override
            public Completable onApply()
            {
                SkuController.ColorSku currentPalette = paletteAdapter.getSelectedItem().getSku();
                ColorPickerSession.getInstance().begin(currentPalette.getSkuGuid(), currentPalette.getId());

                return applyColors();
            }

            @Override
            public void onBackup()
            {
                backupColors();
            }

            @Override
            public void onCancel()
            {
                paletteAdapter.notifyColorsChanged();
            }

            // Reads the colors before any work starts, through buildDataEditCenter, so the chain
            // below runs on that snapshot. The chain applies and persists those colors, then saves
            // every stored picker state for this palette, and finally clears those states.
            // doFinally closes the busy session on both success and error, but clearSavedColors
            // runs only when the whole chain succeeds.
            @Override
            public void onDone()
            {
                final SkuController.ColorSku palette = paletteAdapter.getSelectedItem().getSku();
                final SkuController.PatternData pattern = patternAdapter.getSelectedItem().getPattern();
                final DataEditCenter.DataEditItem editItem = buildDataEditCenter().getEyeLiner();
                final List<YMKPrimitiveData.Color> colors = editItem.getColors();

                final Session session = EyelinerPanel.this.openBusySession();
                ColorPickerSession.getInstance().commit(palette.getSkuGuid(), palette.getId());

                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyAndPersist(colors, editItem, palette, pattern))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> restoreSavedColors(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearSavedColors(palette), RxUtils.ERROR_CONSUMER));
            }

            // Returns an empty completion when the snapshot has no colors. Otherwise it loads them
            // into the picker, updates the palette colors, and persists them on the main thread
            // once that update completes.
            private CompletableSource applyAndPersist(List<YMKPrimitiveData.Color> colors, DataEditCenter.DataEditItem editItem, final SkuController.ColorSku palette, final SkuController.PatternData pattern) throws Exception {
                if (!CollectionUtils.isEmpty(colors)) {
                    applyDataEditItem(editItem);

                    final List<YMKPrimitiveData.Color> backupList = colors;

                    return applyColors().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(new Runnable() {
                        @Override
                        public void run() {
                            persistColors(backupList, palette, pattern);
                        }
                    }));
                }
                return Completable.complete();
            }

            // Re-renders through onColorChanged first, then commits the picker state for this
            // palette id and pattern id pair.
            private void persistColors(List<YMKPrimitiveData.Color> colors, final SkuController.ColorSku palette, SkuController.PatternData pattern) {
                onColorChanged(colors);
                ColorPickerManager.getInstance().commitState(palette.getId(), pattern.getId());
            }

            // Turns each stored state for this palette into a save of its colors;
            // flatMapCompletable completes only after every save has completed, and fails as soon
            // as any save fails.
            private CompletableSource restoreSavedColors(final SkuController.ColorSku palette)
                    throws Exception
            {
                return Observable.fromIterable(ColorPickerManager.getInstance().getStates(palette.getId()))
                        .flatMapCompletable((ColorPickerManager.ColorPickerState colorPickerState) -> saveState(colorPickerState));
            }

            private CompletableSource saveState(final ColorPickerManager.ColorPickerState colorPickerState)
                    throws Exception
            {
                return PanelDataCenter.saveColors(colorPickerState.getPaletteGuid(), colorPickerState.getPatternGuid(),
                        PanelDataCenter.toColorList(colorPickerState.getColors()));
            }

            private void clearSavedColors(SkuController.ColorSku colorSku)
                    throws Exception
            {
                ColorPickerManager.getInstance().clearStates(colorSku.getId());
            }

            // Opens the camera with the selected series, palette and pattern guids. SkuItemGuid
            // and PaletteGuid both carry the palette guid, and the flag skips clearing the session
            // and buffer.
            @Override
            public void onOpenCamera()
            {
                YMKPrimitiveData.Palette palette =
                        paletteAdapter.getSelectedItem()
                                .getSku().getData();
                YMKPrimitiveData.Pattern pattern =
                        patternAdapter.getSelectedItem().getPattern()
                                .getPrimitive();

                EyelinerPanel.this
                        .startActivity(new Intent(getContext(), CameraActivity.class)
                                .putExtra(getResources()
                                                .getString(R.string.BACK_TARGET_FINISH),
                                        true)
                                .putExtra("SkuType", getBeautyMode()
                                        .getFeatureType().toString())
                                .putExtra("SkuGuid", seriesController.getSelectedSku().getGuid())
                                .putExtra("SkuItemGuid", palette.getGuid())
                                .putExtra("PatternGuid", pattern.getGuid())
                                .putExtra("PaletteGuid", palette.getGuid())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onShowPicker()
            {
                colorPickerHost.showCompare(EyelinerPanel.this.colorPickerUnit, buildDataEditCenter());
            }

            @Override
            public void onHidePicker()
            {
                colorPickerHost.hideCompare(EyelinerPanel.this.colorPickerUnit);
            }

            // Sets the seek bar to the intensity of the picker's selected color, writes the picker
            // colors into the selected palette item and redraws that one cell. It then asks
            // PanelDataCenter to update the palette for the edit item's pattern and the current
            // face data.
            Completable applyColors()
            {
                seekBarUnit.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());

                if (paletteAdapter.hasSelection())
                {
                    paletteAdapter.getSelectedItem()
                            .setColors(colorPickerUnit.getColors());

                    paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.updatePaletteColors(
                        paletteAdapter.getSelectedItem()
                                .getSku().getData(),
                        PanelDataCenter.getPattern(getEditPatternGuid()),
                        getDataEditCenter().getFaceData(), getBeautyMode());
            }

            // Works on a copy of the data edit center, so the panel's own center is left as it
            // was. When the picker holds colors for this palette and pattern pair, the copy's
            // eyeliner item takes those colors and the first color's intensity; for intensities
            // [70, 40], the item intensity becomes 70.
            DataEditCenter buildDataEditCenter()
            {
                YMKPrimitiveData.Palette palette = paletteAdapter
                        .getSelectedItem().getSku().getData();
                YMKPrimitiveData.Pattern pattern = patternAdapter
                        .getSelectedItem().getPattern().getPrimitive();

                final DataEditCenter center = new DataEditCenter(getDataEditCenter());

                List<YMKPrimitiveData.Color> colors =
                        ColorPickerManager.getInstance().getColors(palette.getGuid(), pattern.getGuid());

                if (!CollectionUtils.isEmpty(colors))
                {
                    DataEditCenter.DataEditItem item = center.getEyeLiner();
                    item.setColors(colors);
                    item.setIntensity(colors.get(0).getIntensity());
                    center.setEyeLiner(item);
                }

                return center;
            }

            // Stores a picker state for the edit item's palette and pattern pair only when none
            // exists yet. It does nothing when there is no edit item.
            void backupColors()
            {
                DataEditCenter.DataEditItem editItem = getDataEditCenter().getEditItem();

                if (editItem == null)
                {
                    return;
                }

                if (!ColorPickerManager.getInstance()
                        .hasState(editItem.getPaletteGuid(), editItem.getPatternGuid()))
                {
                    ColorPickerManager.ColorPickerState state = ColorPickerManager.getInstance()
                            .getState(editItem.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.Color> builder =
                            ImmutableList.builder();

                    // Uses the palette-level state's colors only when that state exists with the
                    // same number of colors as the edit item. Example: an edit item with 2 colors
                    // against a state with 3 colors falls back to the edit item's 2 colors.
                    List<YMKPrimitiveData.Color> originColors =
                            (state == null)
                                    || (state.getColors().size() != editItem.getColors()
                                    .size()) ? editItem.getColors() :
                                    new java.util.ArrayList<YMKPrimitiveData.Color>(state.getColors());
                    // Each color is copied before its intensity is overwritten with the edit
                    // item's single intensity, so the source lists keep their own values; with an
                    // intensity of 60, every backed-up color gets 60.
                    for (int i = 0; i < originColors.size(); i++)
                    {
                        YMKPrimitiveData.Color input =
                                new YMKPrimitiveData.Color(originColors
                                        .get(i));
                        input.setIntensity(editItem.getIntensity());
                        builder.add(input);
                    }

                    state = new ColorPickerManager.ColorPickerState.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(editItem.getPaletteGuid())
                            .setPatternGuid(editItem.getPatternGuid())
                            .setColors(builder.build()).build();

                    ColorPickerManager.getInstance().putState(state);
                }

            }

        });
        // Links the picker to the panel's one seek bar so intensity edits reach the picker colors.
        colorPickerUnit.bindSeekBars(new SeekBarUnit[] { seekBarUnit });
        if (getDataEditCenter().getEditItem() != null)
        {
            applyDataEditItem(getDataEditCenter().getEditItem());
        }
    }

    /**
     * Custom colors are enabled only when the item carries colors; an item with an empty or
     * missing color list switches the picker back to palette colors.
     */
    private void applyDataEditItem(DataEditCenter.DataEditItem item)
    {
        if (!CollectionUtils.isEmpty(item.getColors()))
        {
            colorPickerUnit.setColors(item.getColors());
            colorPickerUnit.setCustomColorsEnabled(true);
        }
        else
        {
            colorPickerUnit.setCustomColorsEnabled(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    /**
     * Clearing the flag stops a later onResume from reloading patterns for an outdated download.
     */
    @Override
    protected Completable prepareTemplate(TemplateSetting setting)
    {
        pendingPatternMenu = false;
        return checkNeedApply(seriesController)
                .flatMapCompletable(isApply -> onPickItem(isApply));
    }

    /**
     * When there is nothing to apply, previewTask restores the seek bar from the edit center;
     * otherwise sizeTask re-queries the current progress. The flag is also passed as
     * showPaletteAndPattern's update flag, so a preview renders only when applying. The grids are
     * looked up before loading starts, because setPalettes and setupPatternGrid attach adapters to
     * them.
     */
    private CompletableSource onPickItem(final Boolean isNeedApply) throws Exception {
        Log.d("EyelinerPanel", "onPickItem isNeedApply: " + isNeedApply);

        colorPickerUnit.setSkuGuid(seriesController.getSelectedSku().getGuid());

        final NullableTask patternDataCallable = !isNeedApply ? previewTask : sizeTask;
        initMoreButton();
        initColorGrid();
        initPatternGrid();
        showPaletteAndPattern(isNeedApply, currentPatternResolver, patternDataCallable, new OnFinishCallback()
        {

            // Runs after both grids are loaded; the "none" palette has nothing to adjust, so the
            // controls are hidden.
            @Override
            public void onFinish()
            {
                applyAltSku(seriesController);
                if (isNonePaletteSelected())
                {
                    resetControls();
                }
            }
        });

        return Completable.complete();
    }

    /**
     * Runs when the panel comes back from the extra download screen: it reloads patterns with the
     * current pattern and no follow-up task, and renders no preview.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("EyelinerPanel", "onResume: " + pendingPatternMenu);
        if (pendingPatternMenu)
        {
            pendingPatternMenu = false;
            Log.d("EyelinerPanel", "setPatternMenu");
            showPageAndNotify(false, currentPatternResolver, defaultTask, OnDoneCallback.NO_OP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_eyeliner, container, false);
    }

    /**
     * The view lookups in initViews need the inflated view, and initColorPicker needs the seek bar
     * created there.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initColorPicker();
    }

    /**
     * Ignores events that report no state change. The selected series guid is read before
     * restoreFromState runs, so the later comparison shows whether the restore switched the
     * series. Errors from the restore are dropped by the empty consumer.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent e)
    {
        super.onImageStateChanged(e);

        final SessionState state = e.getSessionState();
        if (!e.isStateChanged())
        {
            return;
        }

        final String featurename = seriesController.getSelectedSku().getGuid();
        addDisposable(seriesController.restoreFromState(state).subscribe(
                () -> onEditSessionChanged(featurename, state), Functions.emptyConsumer()));
    }

    /**
     * With no eyeliner edit in the state, the palette list is reloaded only if the series changed;
     * otherwise the "none" palette is simply reselected. With an edit, the seek bar takes the
     * stored intensity. The same series only moves the grids to the held items, while a changed
     * series reloads both grids before refreshing.
     */
    private void onEditSessionChanged(String featurename, SessionState state) throws Exception
    {
        boolean isSelectedFeature = seriesController.getSelectedSku().getGuid().equals(featurename);
        if (!hasEditState(state))
        {
            showPalettes(!isSelectedFeature);
            return;
        }

        applyEditCenter(state.getDataEdit());
        SkuController.PatternData pattern = seriesController.getPatternHolder();
        SkuController.ColorSku palette = seriesController.getPaletteHolder();

        if (isSelectedFeature)
        {
            scrollToPalette(palette);
            scrollToPattern(pattern.getData());
            refreshState();
        }
        else
        {
            showPaletteAndPattern(false, currentPatternResolver, previewTask, new EyelinerPanel.OnFinishCallback()
            {

                @Override
                public void onFinish()
                {
                    refreshState();
                }
            });
        }
    }

    /**
     * Pushes the held palette and pattern and the seek bar progress into the Stylist singleton,
     * then reapplies the alternate SKU; it does not render.
     */
    private void refreshState()
    {
        applyStylistTask(seriesController.getPaletteHolder(),
                seriesController.getPatternHolder(),
                seekBarUnit.getProgress());
        applyAltSku(seriesController);
    }

    /**
     * INVISIBLE rather than GONE keeps the manual button's space in the layout when the count is
     * 0.
     */
    @Override
    public void onItemCountChanged(SkuController seriesController, int progress)
    {
        super.onItemCountChanged(seriesController, progress);
        int visibility = progress == 0 ? View.INVISIBLE : View.VISIBLE;
        View view = getView();
        ViewFinder.find(view, Integer.valueOf(R.id.editingManualButton)).setVisibility(visibility);

    }

    /*
     * True when the session state carries a data edit item.
     */
    private static boolean hasEditState(SessionState state)
    {
        return (state.getDataEdit() != null) && (state.getDataEdit().getEyeLiner() != null);
    }

    /**
     * Position 0 is the "none" entry; loadPatterns, applyPatternItem, updatePreview,
     * updateEditItem and applyCurrentSku all branch on this check.
     */
    private boolean isNonePaletteSelected()
    {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Either reloads the palette adapter and then selects position 0, or selects position 0 in the
     * existing adapter; in both cases selectPalette is called without applying a preview.
     */
    private void showPalettes(boolean needApply)
    {

        if (needApply)
        {
            CallbackBinder.bind(loadPalettes(), new CloseableTask<List<SkuController.ColorSku>>(openBusySession())
            {
                @Override
                public void onSuccess(List<SkuController.ColorSku> result)
                {
                    setPalettes(result);
                    selectPalette(0, false);
                }

            });
        }
        else
        {
            selectPalette(0, false);
        }

    }

    /**
     * Order matters: the seek bar must exist before the series controller registers it at index 0,
     * and the SKU unit is built from the controller's item type.
     */
    private void initViews()
    {
        initSeekBar();
        initSkuController();
        initSkuUnit();
        initTabs();
    }

    /**
     * Only user-made commits play the touch hook and render. When the commit reports a change,
     * fastFilter is false and a full refresh runs; otherwise the fast filter path renders. The
     * starting progress is 50.
     */
    private void initSeekBar()
    {
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView())
        {

            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean change)
            {
                if (!fromUser)
                {
                    return;
                }
                onTouchSound();
                updatePreview(false, !change);
            }
        };
        seekBarUnit.setListener(ActivityTaskFactory.forEditor(this)
                .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());

        setSeekBarProgress(50);
    }

    /**
     * Each tab passes its own index to the flipper; the color tab is listed first and is selected
     * at start.
     */
    private void initTabs()
    {

        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab()
        {

            @Override
            public void onTabSelected(View v, int index, boolean fromUser)
            {
                EyelinerPanel.this.categoryFlipper.setDisplayedChild(index);
                // The color grid is only looked up in onPickItem, which runs after initTabs, so it
                // can still be null here.
                if (colorGridView != null)
                    RecyclerViewHelper.scrollToPosition(colorGridView, paletteAdapter.getSelectedPosition());
            }
        };

        FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab()
        {

            @Override
            public void onTabSelected(View v, int index, boolean fromUser)
            {
                EyelinerPanel.this.categoryFlipper.setDisplayedChild(index);
                // The pattern grid and adapter are created only after a template load, so an early
                // tap on this tab just flips the page.
                if (patternGridView != null && patternAdapter != null)
                {
                    RecyclerViewHelper.scrollToPosition(patternGridView, patternAdapter.getSelectedPosition());
                    setToolbarVisibility(patternAdapter.getSelectedPosition());
                }

            }
        };

        FeatureTabUnit.Tab[] tabs;

        tabs = new FeatureTabUnit.Tab[] { colorTab, patternTab };

        findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
        FeatureTabUnit tabController = new FeatureTabUnit(getView())
        {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs()
            {
                return Arrays.asList(tabs);
            }
        };

        tabController.init();
        tabController.selectTab(colorTab);
    }

    // Scrolls the pattern grid back to its start for the first few pattern positions.
    private void setToolbarVisibility(final int toolbarType)
    {
        RecyclerView gridView = patternGridView;
        // Only positions 1 to 3 trigger the scroll; position 0, -1 and anything from 4 up are left
        // alone.
        if (gridView != null && toolbarType > 0 && toolbarType < 4)
        {
            // Posting runs the scroll after the grid's pending layout instead of during it.
            gridView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    patternGridView.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * On each series change, the alternate SKU is reapplied and the patterns are reloaded,
     * resetting the size to 50 for the default series. The picker is then keyed to the new series
     * guid.
     */
    private void initSkuController()
    {
        seriesController = new SkuController.SkuBuilder(this)
                .setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback()
                {
                    @Override
                    public void onSeriesChange(SkuController seriesController,
                                               SkuMetadata metadata, boolean changeFromUI)
                    {
                        applyAltSku(seriesController);
                        reloadPatterns();

                        colorPickerUnit.setSkuGuid(metadata.getGuid());
                    }

                })
                .addSeekBar(0, seekBarUnit)
                .withDefaults().build();
    }

    /**
     * A successful delete re-applies the pattern item the adapter now reports as selected, so the
     * preview follows the pattern list after the removal.
     */
    private void initSkuUnit()
    {
        skuController = new SkuUnit(seriesController.getItemType())
        {
            @Override
            protected void onItemDeleted(boolean deleted, String deletedGuid)
            {
                if (deleted)
                {
                    applyPatternItem((PaletteAdapterHost.PatternItemBase) patternAdapter.getSelectedItem());
                }
            }

        };
    }

    /**
     * Uses an update that renders a preview (unless the "none" palette is selected), with the
     * current pattern holder and sizeDefaultTask.
     */
    private void reloadPatterns()
    {
        showPaletteAndPattern(true, currentPatternResolver, sizeDefaultTask, OnFinishCallback.NO_OP);
    }

    /**
     * With no item animator, refreshItem and selection changes redraw cells without change
     * animations.
     */
    private void initColorGrid()
    {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
    }

    /**
     * Listeners go on the new adapter before attachItem wraps it, so the wrapped grid triggers
     * them.
     */
    private void setPalettes(List<SkuController.ColorSku> colorSkus)
    {
        paletteAdapter = new EyelinerPaletteAdapter(getActivity(), colorSkus);
        initPaletteListeners();
        colorGridView.setAdapter(skuController.attachItem(paletteAdapter));
    }

    /**
     * Listeners are per view type: the NONE cell goes through selectPalette, which reloads
     * patterns and renders, while COLOR cells go through applyPaletteColor. Tapping the already
     * selected position does nothing, but the tap is still consumed by returning true.
     */
    private void initPaletteListeners()
    {
        paletteAdapter.setTriggerListener(EyelinerPaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener()
        {

            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {
                if (paletteAdapter.getSelectedPosition() != holder.getItemPosition())
                {
                    onTouchSound();

                    int index = holder.getItemPosition();
                    selectPalette(index, true);
                }
                return true;
            }
        });

        paletteAdapter.setTriggerListener(EyelinerPaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener()
        {

            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {

                if (paletteAdapter.getSelectedPosition() != holder.getItemPosition())
                {
                    onTouchSound();

                    paletteAdapter.setSelectedPosition(holder.getItemPosition());

                    applyPaletteColor(paletteAdapter.getSelectedItem());
                }
                return true;
            }
        });
    }

    /**
     * Selects and scrolls first, because loadPatterns reads the selection to choose its source:
     * the "none" palette takes its patterns from the palette adapter. Once patterns load, the grid
     * is rebuilt with no pattern selected.
     */
    private void selectPalette(int index, final boolean needApply)
    {
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewHelper.scrollToPosition(colorGridView, index);

        CallbackBinder.bind(loadPatterns(), new CloseableTask<List<SkuController.PatternData>>(openBusySession())
        {
            @Override
            public void onSuccess(List<SkuController.PatternData> result)
            {
                setupPatternGrid();
                patternAdapter.clearSelection();
                onPaletteSelected(needApply);
            }

        });
    }

    /**
     * With needApply, a full preview is rendered; without it, only the Stylist, status manager and
     * edit item are updated. Either way the seek bar and picker button are hidden afterwards.
     */
    private void onPaletteSelected(boolean needApply)
    {
        seriesController.applySelection();
        if (needApply)
        {
            updatePreview(true, true);
        }
        else
        {
            applyCurrentSku();
        }

        resetControls();
    }

    /**
     * Applies the template to the series controller; the flag tells whether it had anything to
     * apply.
     */
    private Single<Boolean> checkNeedApply(SkuController controller)
    {
        return initSku(controller);
    }

    /**
     * The seek bar is made INVISIBLE, not GONE, so the panel layout does not shift.
     */
    private void resetControls()
    {
        resetPanel();
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the editor's color adjust (picker) button, which needs a selected color.
     */
    private void resetPanel()
    {
        final EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.setColorPickerButtonVisible(false);
        }
    }

    /**
     * Patterns stay in delete mode only while the editor accepts edits.
     */
    private boolean isDeleteMode()
    {
        final EditViewActivity activity = getEditViewActivity();
        return activity != null && activity.canEdit();
    }

    /**
     * Leaves delete mode: the barrier over the editor goes away.
     */
    private void exitDeleteMode()
    {
        hideBarrier();
    }

    /**
     * A click clears the pattern delete state and barrier before leaving, and sets
     * pendingPatternMenu so onResume reloads patterns on return.
     */
    private void initMoreButton()
    {
        lineUnit = new MoreMakeupButton(StringNormalizer.wrap(getView()), BeautyMode.EYE_LINES);
        lineUnit.setClickListener(
                clickGuard()
                        .wrap(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                patternAdapter.resetDeleteState();
                                exitDeleteMode();

                                pendingPatternMenu = true;
                                skuController.openExtraDownload(CategoryType.EYE_LINES,
                                        getString(R.string.beautifier_eye_lines));
                            }
                        }));
    }

    private void initPatternGrid()
    {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
    }

    /**
     * Must run after loadPatterns succeeds, since it attaches the adapter that the load just
     * created. The More button is shown only for the default series, and deleting is allowed only
     * while isDeleteMode holds.
     */
    private void setupPatternGrid()
    {
        lineUnit.setVisibility(seriesController.isDefaultSeries() ? View.VISIBLE : View.GONE);

        initPatternListener();
        patternGridView.setAdapter(skuController.attachDeletableItem(patternAdapter, new SkuUnit.DeleteCallback()
        {
            @Override
            public boolean canProceed()
            {
                return EyelinerPanel.this.isDeleteMode();
            }

            @Override
            public void onFocusChanged(BarrierView.OnBarrierTouchListener focus)
            {
                // The barrier is placed over the pattern grid with the delete unit's touch
                // listener, and exitDeleteMode removes it again.
                showBarrier(patternGridView, focus);
            }

            @Override
            public void onFinish()
            {
                EyelinerPanel.this.exitDeleteMode();
            }
        }));
    }

    /**
     * A tap on the already selected pattern is consumed without reapplying it.
     */
    private void initPatternListener()
    {
        patternAdapter.setItemTriggerListener(new BaseRecyclerAdapter.TriggerListener()
        {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder)
            {
                if (patternAdapter.getSelectedPosition() != holder.getItemPosition())
                {
                    onTouchSound();
                    patternAdapter.setSelectedPosition(holder.getItemPosition());
                    PaletteAdapterHost.PatternItemBase item =
                            (PaletteAdapterHost.PatternItemBase) patternAdapter.getSelectedItem();

                    applyPatternItem(item);
                }
                return true;
            }
        });
    }

    /**
     * Skips the work when the pattern matches the edit item's pattern, unless the "none" palette
     * is selected. From "none", the palette moves to position 1, the first real entry, so the
     * pattern has colors. The seek bar is re-queried before the preview renders.
     */
    private void applyPatternItem(PaletteAdapterHost.PatternItemBase item)
    {
        SkuController.PatternData newPattern = item.getPattern();

        if (newPattern.getData().getGuid().equals(getCurrentPatternGuid()) && !isNonePaletteSelected())
        {
            return;
        }

        seriesController.setPatternHolder(newPattern);

        if (isNonePaletteSelected())
        {
            paletteAdapter.setSelectedPosition(1);

            SkuController.ColorSku palette = paletteAdapter.getSelectedItem()
                    .getSku();
            seriesController.setPaletteHolder(palette);
        }

        applyProgress(seekBarUnit.getProgress());

        updatePreview(true, true);
    }

    /**
     * Compares the SKU id with the edit item's palette guid, so tapping the active palette does
     * nothing. Otherwise the pattern is reset for the new palette before patterns reload.
     */
    private void applyPaletteColor(BaseColorAdapter.ColorItem newItem)
    {
        if (newItem.getSku().getId().equals(getCurrentPaletteGuid()))
        {
            return;
        }

        seriesController.setPaletteHolder(newItem.getSku());
        seriesController.resetPattern(true);
        changePalette(newItem.getSku());

    }

    /**
     * A palette not found in the adapter falls back to position 0, the "none" entry; an empty
     * adapter leaves the selection untouched.
     */
    private void scrollToPalette(SkuController.ColorSku palette)
    {
        int i = paletteAdapter.indexOf(palette);
        if (i == -1)
        {
            if (paletteAdapter.getItemCount() == 0)
            {
                return;
            }
            i = 0;
        }

        if (colorGridView != null)
        {
            paletteAdapter.setSelectedPosition(i);
            RecyclerViewHelper.scrollToPosition(colorGridView, i);
        }
    }

    /**
     * The NONE pattern clears the selection, and ORIGINAL is swapped for the edit item's own
     * pattern guid before the lookup. Example: an ORIGINAL pattern while the edit item holds guid
     * "X" selects and scrolls to the index of "X".
     */
    private void scrollToPattern(YMKPrimitiveData.Pattern newPattern)
    {
        if (patternGridView == null || patternAdapter == null)
        {
            return;
        }

        if (newPattern == YMKPrimitiveData.Pattern.NONE)
        {
            patternAdapter.clearSelection();
            return;
        }

        String patternGUID = newPattern.getGuid();
        Log.d("EyelinerPanel", "patternGUID: " + patternGUID);
        if (patternGUID.equals(YMKPrimitiveData.Pattern.ORIGINAL.getGuid()))
        {
            Log.d("EyelinerPanel", "patternGUID equals Original");
            patternGUID = getEditPatternGuid();
        }

        int patternIndex = patternAdapter.indexOf(patternGUID);
        Log.d("EyelinerPanel", "patternIndex: " + patternIndex);

        if (patternGridView != null)
        {
            patternAdapter.setSelectedPosition(patternIndex);
            RecyclerViewHelper.scrollToPosition(patternGridView, patternIndex);
            setToolbarVisibility(patternIndex);
        }

    }

    /**
     * Reads the pattern guid straight from the edit item; callers reach it only while an edit item
     * is expected to exist.
     */
    private String getEditPatternGuid()
    {
        DataEditCenter.DataEditItem dataEditItem = getDataEditCenter().getEditItem();

        return dataEditItem.getPatternGuid();
    }

    /**
     * Exits early when the palette has no colors, or when its guid is already the edit item's
     * palette. Otherwise patterns reload with PatternResolver, keeping the selected pattern if the
     * new list still has it. sizeTask then reapplies the progress, and the update flag renders a
     * preview.
     */
    private void changePalette(SkuController.ColorSku palette)
    {
        List<YMKPrimitiveData.Color> origColors =
                PanelDataCenter.getColors(palette.getData());

        if (CollectionUtils.isEmpty(origColors))
        {
            return;
        }

        String originColorId = getCurrentPaletteGuid();

        if (palette.getData().getGuid().equals(originColorId))
        {
            return;
        }

        BeautyMode beautyMode = getBeautyMode();
        com.pf.common.utility.Log.debug("EyelinerPanel", "MultiColorToolPanelMenu changePalette, BeautyMode = " +
                (beautyMode == null ? "null" : beautyMode) + " , palette = " +
                (palette.getId() != null ? palette.getId() : "null"));
        showPageAndNotify(true, patternResolver, sizeTask, OnDoneCallback.NO_OP);

    }

    /**
     * Returns an empty string without an edit item, so no real palette id matches it and a change
     * always goes ahead.
     */
    private String getCurrentPaletteGuid()
    {
        DataEditCenter.DataEditItem dataEditItem = getDataEditCenter().getEditItem();

        return dataEditItem != null ? dataEditItem.getPaletteGuid() : "";
    }

    /**
     * Same empty-string fallback as the palette guid, so applyPatternItem proceeds when nothing
     * has been edited yet.
     */
    private String getCurrentPatternGuid()
    {
        DataEditCenter.DataEditItem dataEditItem = getDataEditCenter().getEditItem();
        return dataEditItem != null ? dataEditItem.getPatternGuid() : "";
    }

    /**
     * After patterns load: rebuild the grid, resolve and hold the pattern, select it in the grid,
     * and run the follow-up task. A preview then renders only if update is set and a real palette
     * is selected, and the callback fires last. The busy session closes through CloseableTask.
     */
    private void showPageAndNotify(final boolean update, final CurrentPatternResolver r, final NullableTask callable, final OnDoneCallback callback)
    {
        CallbackBinder.bind(loadPatterns(), new CloseableTask<List<SkuController.PatternData>>(openBusySession())
        {
            @Override
            public void onSuccess(List<SkuController.PatternData> result)
            {
                setupPatternGrid();
                SkuController.PatternData pattern = r.resolve();
                seriesController.setPatternHolder(pattern);

                scrollToPattern(pattern.getData());
                callable.execute();

                if (update && !isNonePaletteSelected())
                {
                    updatePreview(true, true);
                }
                callback.onDone();
            }

        });
    }

    /**
     * The pattern source depends on the palette selection: the "none" palette asks the palette
     * adapter, any other asks the series controller. As a side effect, the background work also
     * replaces patternAdapter. The future completes with the list, or fails with the background
     * error after logging it.
     */
    private ListenableFuture<List<SkuController.PatternData>> loadPatterns()
    {
        final SettableFuture<List<SkuController.PatternData>> settableFuture = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuController.PatternData>>()
        {
            @Override
            protected List<SkuController.PatternData> doInBackground(Void... params)
                    throws Throwable
            {
                List<SkuController.PatternData> patterns;

                if ((paletteAdapter != null) && (isNonePaletteSelected()))
                {
                    patterns = paletteAdapter.getPatterns(seriesController);
                }
                else
                {
                    patterns = seriesController.getPatterns();
                }

                patternAdapter = new EyelinerPatternAdapter(EyelinerPanel.this,
                        patternGridView, patterns);

                return patterns;

            }
        }
                .execute(new BackgroundTask.TaskCallback<List<SkuController.PatternData>>()
                {
                    @Override
                    public void onDone(BackgroundTask<?, ?, List<SkuController.PatternData>> task,
                                       List<SkuController.PatternData> result)
                    {
                        settableFuture.set(result);
                    }

                    @Override
                    public void onError(BackgroundTask<?, ?, List<SkuController.PatternData>> task,
                                        Throwable e) throws Throwable
                    {
                        Log.e("EyelinerPanel", "getPatterns", e);
                        settableFuture.setException(e);
                    }
                }, new Void[0]);
        return settableFuture;
    }

    /**
     * Loads palettes first, selects the held palette, then loads patterns, so the finish callback
     * runs only after both grids are rebuilt.
     */
    private void showPaletteAndPattern(final boolean update, final CurrentPatternResolver patternResolver,
                                       final NullableTask callable, final OnFinishCallback callback)
    {
        CallbackBinder.bind(loadPalettes(), new CloseableTask<List<SkuController.ColorSku>>(openBusySession())
        {
            @Override
            public void onSuccess(List<SkuController.ColorSku> result)
            {
                setPalettes(result);

                SkuController.ColorSku palette = seriesController.getPaletteHolder();
                Log.d("EyelinerPanel", "palette id: " + palette.getId());
                scrollToPalette(palette);
                showPageAndNotify(update, patternResolver, callable, new OnDoneCallback()
                {
                    @Override
                    public void onDone()
                    {
                        callback.onFinish();
                    }
                });
            }

        });
    }

    /**
     * Fetches palettes from the series controller off the main thread and completes the returned
     * future with the list or the error.
     */
    private ListenableFuture<List<SkuController.ColorSku>> loadPalettes()
    {
        final SettableFuture<List<SkuController.ColorSku>> settableFuture = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuController.ColorSku>>()
        {
            @Override
            protected List<SkuController.ColorSku> doInBackground(Void... params)
                    throws Throwable
            {
                return seriesController.getPalettes();
            }
        }
        .execute(new BackgroundTask.TaskCallback<List<SkuController.ColorSku>>()
        {
            @Override
            public void onDone(BackgroundTask<?, ?, List<SkuController.ColorSku>> task,
                               List<SkuController.ColorSku> result)
            {
                settableFuture.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuController.ColorSku>> task, Throwable e)
                    throws Throwable
            {
                Log.e("EyelinerPanel", "getPalettes", e);
                settableFuture.setException(e);
            }
        }, new Void[0]);
        return settableFuture;
    }

    /**
     * Without an eyeliner item, the seek bar falls back to 50.
     */
    private void applyEditCenter(DataEditCenter center)
    {
        final DataEditCenter.DataEditItem editItem = center.getEyeLiner();

        int progress = editItem == null ? 50 : editItem.getIntensity();

        setSeekBarProgress(progress);
    }

    /**
     * The seek bar receives the progress returned by the controller's query, not the value passed
     * in, so the two can differ.
     */
    private void applyProgress(int progress)
    {
        SkuController.ColorQuery query = new SkuController.ColorQuery.ColorQueryBuilder().setFirstValue(progress).build();
        setSeekBarProgress(seriesController.query(query).getProgress());
    }

    private void setSeekBarProgress(int progress)
    {
        seekBarUnit.setProgress(progress);
    }

    private static void updateStatusManager(String paletteId, String patternId)
    {
        StatusManager.getCurrent().setPaletteGuid(paletteId);
        StatusManager.getCurrent().setPatternGuid(patternId);
    }

    /**
     * Colors come from the palette's own data, not from the picker, and the intensity list holds
     * just the one progress value; progress 50 gives [50].
     */
    private static void applyStylistTask(SkuController.ColorSku palette, final SkuController.PatternData pattern, int progress)
    {
        Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);
        stylist.setColors(PanelDataCenter.getColors(palette.getData()));
        stylist.setIntensity(progress);

        List<Integer> values = new ArrayList<Integer>();
        values.add(progress);
        stylist.setIntensities(values);
    }

    /**
     * With a real palette, the Stylist builds the edit item from what applyStylistTask just set.
     * With the "none" palette, the item is built by hand with NO_SKU, the held pattern and palette
     * ids, the palette's colors and the seek bar progress.
     */
    private void updateEditItem()
    {
        DataEditCenter.DataEditItem editItem = !isNonePaletteSelected() ? Stylist.getInstance().createEditItem()
                : new DataEditCenter.DataEditItem(SkuManager2.NO_SKU, seriesController.getPatternHolder().getId(),
                seriesController.getPaletteHolder().getId(), null,
                PanelDataCenter.getColors(seriesController.getPaletteHolder().getPrimitive()),
                seekBarUnit.getProgress());
        getDataEditCenter().setEditItem(editItem);
    }

    /**
     * -1 means the adapter has nothing selected.
     */
    private static boolean isGridSelected(BaseRecyclerAdapter helper)
    {
        return helper.getSelectedPosition() != -1;
    }

    /**
     * Skips palettes with no colors unless the "none" palette is selected. The status manager is
     * updated before the Stylist, and the Stylist before updateEditItem, because the edit item is
     * created from the Stylist's state.
     */
    private void applyCurrentSku()
    {
        SkuController.ColorSku palette = seriesController.getPaletteHolder();
        final SkuController.PatternData pattern = seriesController.getPatternHolder();
        YMKPrimitiveData.Palette backup = palette.getData();
        YMKPrimitiveData.Pattern patternBackup = pattern.getData();

        if (CollectionUtils.isEmpty(PanelDataCenter.getColors(backup)) && !isNonePaletteSelected())
        {
            return;
        }

        updateStatusManager(backup.getGuid(), patternBackup.getGuid());

        applyStylistTask(palette, pattern, seekBarUnit.getProgress());
        updateEditItem();
    }

    /**
     * Reapplies the alternate SKU, fills in a pattern if none is selected, syncs the Stylist and
     * edit item, and lays picker colors over them when custom colors are on. It then prepares the
     * Stylist and submits a render task on a copy of the data edit center.
     */
    private void updatePreview(boolean bitmapChanged, boolean fastFilter)
    {
        applyAltSku(seriesController);

        EyelinerPatternAdapter.EyelinerPatternItem patternItem = isGridSelected(patternAdapter)
                ? patternAdapter.getSelectedItem() : null;
        // No code path assigns the slot, so the full render below always passes null and only the
        // fast path passes the Stylist's current slot.
        Stylist.StylistSlot slot = null;
        // With no pattern selected, a real palette and at least two pattern items, the item at
        // position 1 becomes the held pattern and the selection.
        if ((patternItem == null) && (patternAdapter.getItemCount() > 1) && !isNonePaletteSelected())
        {
            EyelinerPatternAdapter.EyelinerPatternItem tempItem = patternAdapter.getItemAt(1);
            SkuController.PatternData tempData = tempItem.getPattern();
            seriesController.setPatternHolder(tempData);

            YMKPrimitiveData.Pattern tempPattern = tempData
                    .getData();
            scrollToPattern(tempPattern);
        }

        applyCurrentSku();

        // Picker colors replace the palette colors set by applyCurrentSku, and only the first
        // color's intensity goes into the intensity list; colors with intensities [80, 30] give
        // [80].
        if (colorPickerUnit.isCustomColorsEnabled())
        {
            Stylist stylist = Stylist.getInstance();

            List<YMKPrimitiveData.Color> tmpColors = colorPickerUnit.getColors();

            stylist.setColors(tmpColors);

            List<Integer> colorNumbers = new ArrayList<Integer>();
            colorNumbers.add(tmpColors.get(0).getIntensity());
            stylist.setIntensities(colorNumbers);
        }
        else
        {
            // Without custom colors, the picker is resynced from the edit item that
            // applyCurrentSku just stored.
            DataEditCenter.DataEditItem editItem = getDataEditCenter().getEditItem();
            applyDataEditItem(editItem);
        }

        Stylist.getInstance().prepare();

        try
        {
            // The fast filter path skips the refresh and reuses the current Stylist slot; the full
            // path uses the default task info.
            final BeautifierTaskInfo taskInfo =
                    fastFilter ? BeautifierTaskInfo
                            .builder()
                            .withFastFilter().withStylist()
                            .withoutRefresh().build()
                            : BeautifierTaskInfo.builder().withStylist().build();

            applyStyle(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getDataEditCenter()), taskInfo)
                    .setSlot(fastFilter ? Stylist.getInstance().currentSlot : slot)
                    .setBitmapChanged(bitmapChanged).setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                    .build());
        }
        catch (Throwable t)
        {
            // Any failure while building or submitting the task is logged and swallowed, so the
            // panel stays usable without a render.
            Log.wtf("EyelinerPanel", "updatePreview", t);
        }

    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode()
    {
        return skuPanelListener;
    }

    /**
     * Only calls YMKApplyBaseEvent.markApplied, once for each user-made selection or seek bar
     * commit.
     */
    private static void onTouchSound()
    {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * The base task runs nothing; call forwards to execute, so subclasses override execute alone,
     * and showPageAndNotify invokes execute directly.
     */
    private static class NullableTask implements Callable
    {
        @Override
        public Object call() throws Exception
        {
            return execute();
        }

        public Void execute()
        {
            return null;
        }
    }

    /**
     * Fired by showPaletteAndPattern once both palettes and patterns have loaded.
     */
    private static interface OnFinishCallback
    {
        static final OnFinishCallback NO_OP = new OnFinishCallback()
        {

            @Override
            public void onFinish()
            {
            }
        };

        void onFinish();
    }

    /**
     * Fired by showPageAndNotify after the pattern grid, the follow-up task and any preview have
     * run.
     */
    private static interface OnDoneCallback
    {
        static final OnDoneCallback NO_OP = new OnDoneCallback()
        {
            @Override
            public void onDone()
            {

            }
        };

        void onDone();

    }


    /**
     * Restores the seek bar from the eyeliner intensity in the data edit center, or 50 if there is
     * none.
     */
    private final class RefreshPreviewTask extends NullableTask
    {

        @Override
        public Object call() throws Exception
        {

            return execute();
        }

        @Override
        public Void execute()

        {
            applyEditCenter(getDataEditCenter());
            return null;
        }
    }

    /**
     * The base resolver keeps the held pattern; resolve is what showPageAndNotify uses.
     */
    private class CurrentPatternResolver implements Callable
    {

        @Override
        public Object call() throws Exception
        {

            return resolve();
        }

        public SkuController.PatternData resolve()
        {
            return seriesController.getPatternHolder();
        }
    }

    /**
     * Feeds the current seek bar progress back through the series controller's query.
     */
    private final class ApplySizeTask extends NullableTask
    {

        @Override
        public Object call() throws Exception
        {
            return execute();
        }

        @Override
        public Void execute()
        {
            applyProgress(seekBarUnit.getProgress());
            return null;
        }
    }

    /**
     * Keeps the pattern selected in the grid when its guid is still found in the adapter.
     * Otherwise, including when nothing is selected, the series controller's reset pattern is
     * used. Example: a selected guid "A" that is missing after a palette change falls back to
     * resetPattern(true).
     */
    private final class PatternResolver extends CurrentPatternResolver
    {

        @Override
        public Object call() throws Exception
        {

            return resolve();
        }

        @Override
        public SkuController.PatternData resolve()
        {
            String previous =
                    patternAdapter.getSelectedPosition() != -1 ?
                            patternAdapter.getSelectedItem().getGuid() :
                            null;

            if (previous == null || patternAdapter.indexOf(previous) == -1)
            {
                return seriesController.resetPattern(true);

            }
            else
            {
                return patternAdapter.getSelectedItem().getPattern();
            }
        }

    }

    /**
     * The default series restarts at 50; any other series keeps the seek bar's progress, and in
     * both cases the value goes through the controller's query.
     */
    private final class ResetSizeTask extends NullableTask
    {
        @Override
        public Object call() throws Exception
        {
            return execute();
        }

        @Override
        public Void execute()
        {
            int i = seriesController.isDefaultSeries() ? 50 : seekBarUnit.getProgress();

            applyProgress(i);
            return null;
        }
    }

    /**
     * Each load opens a busy session and hands it to one of these tasks, which closes it when
     * onComplete is invoked.
     */
    private static abstract class CloseableTask<Result> extends CallbackAdapter<Result>
    {
        final Session session;

        CloseableTask(Session session)
        {
            this.session = session;
        }

        @Override
        public void onComplete()
        {
            session.close();
        }

    }



}
