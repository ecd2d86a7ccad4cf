/*
 * Runs the blush editing panel. It keeps a palette grid (position 0 is the "none" entry), a
 * pattern grid, one intensity seek bar and a color picker in step with the blush item of the edit
 * session. Palettes, colors and patterns are loaded through PrioritizedTask.executeAsync and
 * handed over in SettableFutures. BlushFetchTask callbacks consume them: they rebuild the
 * adapters, restore the selection, and then the save helpers read the current DataEditItem, change
 * one field and write it back. applyColorsToSession passes a new DataEditCenter built from the
 * session to the Stylist through applyStyle. The shared SkuController skuUnit holds the selected
 * sku, palette and pattern, and initViews must build it before setupColorPicker, prepareTemplate
 * or any event handler reads it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.blush;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AbstractFutureCallback;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PrioritizedTask;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.MakeupColor;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewAnimationUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerContract;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;

import ui.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

/**
 * A final panel bound to BeautyMode.BLUSH. Its state lives in the adapters, skuUnit and the edit
 * center, and the private helpers below change them in fixed orders.
 */
public final class BlushPanel
    extends EditingSessionPanel
{
    private static final String LOG_TAG = "BlushPanel";

    /**
     * Fallback color that savePalette stores when the chosen palette yields no colors from
     * PanelDataCenter.getColors.
     */
    private static final MakeupColor DEFAULT_COLOR = new MakeupColor(Color.parseColor("#fc288f"));

    /**
     * Package-visible so BlushPanelListener can return it from getPrimarySkuPanel. It is assigned
     * in initSkuUnit during onActivityCreated and is null before then.
     */
    SkuController skuUnit;

    /**
     * The panel's edit session.
     */
    private DataEditCenter getEditCenter() {
        return getEditSession();
    }

    /**
     * Wraps the palette and pattern adapters so their items can be attached and deleted. It is
     * built from skuUnit's sku panel, so it must be created after skuUnit.
     */
    private SkuUnit skuSelector;

    private ViewFlipper categoryFlipper;

    private RecyclerView colorGrid;

    /**
     * Replaced by a new, wrapped adapter on every setPalettes call. isNoneSelected treats selected
     * position 0 as the "none" palette.
     */
    private BlushPaletteAdapter paletteAdapter;

    private RecyclerView patternGrid;

    /**
     * Reassigned inside fetchPatterns' background step, then wired up on success by
     * initPatternAdapter. Every initPatternAdapter call must therefore follow a completed
     * fetchPatterns.
     */
    private BlushPatternAdapter patternAdapter;

    private SeekBarUnit seekBar;

    /**
     * Created in setupColorPicker, which runs after initViews. finishApply, applyEditState and
     * applyColorsToSession read it.
     */
    private ColorPickerUnit colorPicker;

    /**
     * Shown or made invisible by onItemCountChanged, depending on whether the selector count is
     * zero.
     */
    private ViewGroupHelper manualButton;

    /**
     * Created at field initialization, before skuUnit exists. The listener therefore reads skuUnit
     * through its owner only when asked.
     */
    private final SkuPanel.SkuPanelChangeListener skuPanelListener = new BlushPanelListener(this);

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.BLUSH;
    }

    @Override
    protected io.reactivex.Completable prepareTemplate(final TemplateSetting setting)
    {
        // applyTemplate emits whether the template carries a default sku. That flag becomes
        // refreshPanel's userTouched argument, so a default sku causes the selected palette to be
        // applied rather than only shown.
        return applyTemplate(skuUnit).flatMapCompletable(hasDefaultSku -> finishApply(hasDefaultSku));
    }

    /**
     * Points the picker at the selected sku's guid before the grids refresh. The Completable it
     * returns completes at once, while the palette, color and pattern fetches started by
     * refreshPanel finish later in their own callbacks.
     */
    private CompletableSource finishApply(final boolean hasDefaultSku)
    {
        colorPicker.setSkuGuid(skuUnit.getSelectedSku().getGuid());

        refreshPanel(hasDefaultSku);

        return io.reactivex.Completable.complete();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_blush, root, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // super runs first. initViews must come before setupColorPicker because the picker binds
        // seekBar and its initial state comes from the edit center through applyEditState.
        super.onActivityCreated(savedInstanceState);

        initViews();
        setupColorPicker();
    }

    /**
     * Only position 0 counts as "none". A selection of -1 (nothing selected) returns false.
     */
    private boolean isNoneSelected()
    {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Binds both grid views, then reloads the palettes without saving state. The flag passed to
     * onFetchFinished decides whether updatePanel reloads the patterns: it does not when
     * applyColors has already done so.
     */
    private void refreshPanel(final boolean userTouched)
    {
        initColorGrid();
        initPatternGrid();

        refreshPalettes(userTouched, false, new FetchFinishedListener()
        {
            @Override
            public void onFetchFinished(final boolean fireUpdate)
            {
                updatePanel(fireUpdate);
            }
        });
    }

    /**
     * Loads the palettes, rebuilds the palette adapter and selects skuUnit's palette holder,
     * falling back to position 0. If userTouched is set and a palette is selected, applyPalette
     * takes over and calls the listener itself. Otherwise the holder is saved to the edit item and
     * the listener gets userTouched directly.
     */
    private void refreshPalettes(final boolean userTouched, final boolean saveState, final FetchFinishedListener listener)
    {
        CallbackBinder.addCallback(fetchPalettes(),
                new BlushFetchTask<List<SkuController.ColorSku>>(showBusyIndicator())
                {
                    @Override
                    public void onSuccess(final List<SkuController.ColorSku> result)
                    {
                        setPalettes(result);

                        SkuController.ColorSku selectedPalette = skuUnit.getPaletteHolder();

                        selectPaletteItem(selectedPalette);

                        // The -1 check keeps the apply path from running when selectPaletteItem
                        // selected nothing, which happens for an empty palette list.
                        if (userTouched && paletteAdapter.getSelectedPosition() != -1) {
                            applyPalette(paletteAdapter.getSelectedItem(), saveState, listener);
                            return;
                        }

                        savePalette(skuUnit.getPaletteHolder());

                        listener.onFetchFinished(userTouched);
                    }
                });
    }

    /**
     * Records the palette on skuUnit before the fetch so later reads of the palette holder see it,
     * then loads that palette's colors and passes them to applyColors together with the captured
     * sku.
     */
    private void applyPalette(final BaseColorAdapter.ColorItem item,
                              final boolean saveState,
                              final FetchFinishedListener listener)
    {
        skuUnit.setSelectedPalette(item.getPalette());

        final SkuController.ColorSku sku = item.getPalette();

        CallbackBinder.addCallback(fetchColors(sku.getData()),
                new BlushFetchTask<List<MakeupColor>>(showBusyIndicator())
                {
                    @Override
                    public void onSuccess(final List<MakeupColor> result)
                    {
                        applyColors(result, sku, saveState, listener);
                    }
                });
    }

    /**
     * Has two paths. With no colors (for example the "none" palette), it sets the intensity, saves
     * intensity, palette and pattern, reloads the patterns and reselects the holder's pattern
     * without applying to the session. With colors, it returns early if this palette is already
     * saved; otherwise it applies palette and pattern once the patterns have reloaded.
     */
    private void applyColors(final Collection<MakeupColor> colors,
                             final SkuController.ColorSku sku,
                             final boolean saveState,
                             final FetchFinishedListener listener)
    {
        // The same 35 serves as the fallback in initSeekBarValue and getIntensity.
        final int DEFAULT_BLUSH_INTENSITY = 35;

        if (CollectionUtils.isEmpty(colors)) {
            // If saveState is set and skuUnit has a default intensity, the query starts from 35;
            // otherwise it starts from the saved intensity. Example: saveState true with a default
            // gives a query value of 35, but the seek bar shows whatever intensity skuUnit.query
            // returns for it.
            applyColorQuery(saveState && skuUnit.hasDefaultIntensity() ?
                    DEFAULT_BLUSH_INTENSITY :
                    getIntensity());

            // The value is read back from the seek bar, so the saved intensity is the one the
            // query produced, not the raw input.
            saveIntensity(seekBar.getProgress());
            savePalette(skuUnit.getPaletteHolder());
            savePattern(skuUnit.getPatternHolder());

            CallbackBinder.addCallback(fetchPatterns(),
                    new BlushFetchTask<List<SkuController.PatternData>>(showBusyIndicator())
                    {

                        @Override
                        public void onSuccess(final List<SkuController.PatternData> result)
                        {
                            initPatternAdapter();

                            YMKPrimitiveData.Pattern selected =
                                    skuUnit.getPatternHolder().getData();

                            selectPatternFromData(selected);

                            listener.onFetchFinished(true);
                        }
                    });

            return;
        }

        // getPaletteGuid returns "" instead of null, so the equals call below compares against a
        // string.
        final String currentGuid = getPaletteGuid();
        // If the palette is already the saved one, nothing is re-applied, but the listener still
        // runs with true so the caller's follow-up goes ahead.
        if (sku.getData().getGuid().equals(currentGuid)) {
            listener.onFetchFinished(true);
            return;
        }

        final BeautyMode beautyMode = getBeautyMode();
        Log.debug(LOG_TAG, "MultiColorToolPanelMenu changePalette" +
                ", BeautyMode = " + (beautyMode == null ? "null" : beautyMode) +
                " , palette = " + (sku.getId() == null ? "null" : sku.getId()));

        // The pattern is captured before the asynchronous fetch, so the success callback saves and
        // selects this pattern even if the holder changes in the meantime.
        final SkuController.PatternData pattern = skuUnit.findSelectedPattern(true);
        final YMKPrimitiveData.Pattern patternData = pattern.getData();

        applyColorQuery(saveState && skuUnit.hasDefaultIntensity() ?
                DEFAULT_BLUSH_INTENSITY :
                getIntensity());

        // Intensity is saved at once; pattern and palette are saved only after the pattern list is
        // rebuilt.
        saveIntensity(seekBar.getProgress());

        CallbackBinder.addCallback(fetchPatterns(),
                new BlushFetchTask<List<SkuController.PatternData>>(showBusyIndicator())
                {
                    @Override
                    public void onSuccess(final List<SkuController.PatternData> result)
                    {
                        // Order: wire the new adapter, restore the selection, save pattern then
                        // palette, then apply as a transient change with preview, refresh and
                        // history.
                        initPatternAdapter();
                        selectPatternFromData(patternData);
                        savePattern(pattern);
                        savePalette(sku);
                        applyColorsToSession(true, true);

                        listener.onFetchFinished(true);
                    }
                });

    }

    /**
     * When saveState is false, the patterns are reloaded, the holder's pattern is saved and
     * reselected, and the seek bar is reset from the saved intensity. When it is true, applyColors
     * has already reloaded the patterns, so only the final step runs.
     */
    private void updatePanel(final boolean saveState)
    {
        if (!saveState) {
            CallbackBinder.addCallback(fetchPatterns(),
                    new BlushFetchTask<List<SkuController.PatternData>>(showBusyIndicator())
                    {

                        @Override
                        public void onSuccess(final List<SkuController.PatternData> result)
                        {
                            initPatternAdapter();

                            YMKPrimitiveData.Pattern selected =
                                    skuUnit.getPatternHolder().getData();

                            savePattern(skuUnit.getPatternHolder());

                            selectPatternFromData(selected);

                            resetSeekBar();
                            finishRefreshSelection();
                        }
                    });
            return;
        }
        finishRefreshSelection();
    }

    /**
     * Refreshes the sku views from skuUnit, and hides the seek bar and the picker button when the
     * "none" palette is selected.
     */
    private void finishRefreshSelection()
    {
        refreshSku(skuUnit);

        if (isNoneSelected()) {
            hideSeekBar();
        }
    }

    /**
     * Wraps PanelDataCenter.getColors for one palette in a PrioritizedTask. A result or an error
     * is copied into the SettableFuture, and CallbackBinder delivers it to a BlushFetchTask.
     * Errors are logged before they are set on the future.
     */
    private static ListenableFuture<List<MakeupColor>>
            fetchColors(final YMKPrimitiveData.Palette palette)
    {
        final SettableFuture<List<MakeupColor>> future = SettableFuture.create();

        new PrioritizedTask<Void, Void, List<MakeupColor>>()
        {
            @Override
            protected List<MakeupColor> doInBackground(final Void... params)
            {
                return PanelDataCenter.getColors(palette);
            }

        }.executeAsync(new PrioritizedTask.Callback<List<MakeupColor>>()
        {
            @Override
            public void onComplete(
                    final PrioritizedTask<?, ?, List<MakeupColor>> task,
                    final List<MakeupColor> content)
            {
                future.set(content);
            }

            @Override
            public void onError(
                    final PrioritizedTask<?, ?, List<MakeupColor>> task,
                    final Throwable error)
            {
                Log.e(LOG_TAG, "getColors", error);
                future.setException(error);
            }

        }, new Void[0]);

        return future;
    }

    /**
     * Picks the pattern source: paletteAdapter.getPatterns(skuUnit) when "none" is selected,
     * otherwise skuUnit.getPatterns(). The null check covers calls made before setPalettes has
     * created an adapter. The new BlushPatternAdapter built here replaces the field as a side
     * effect.
     */
    private ListenableFuture<List<SkuController.PatternData>> fetchPatterns()
    {
        final SettableFuture<List<SkuController.PatternData>> future = SettableFuture.create();

        new PrioritizedTask<Void, Void, List<SkuController.PatternData>>()
        {
            @Override
            protected List<SkuController.PatternData> doInBackground(final Void... params)
            {
                final List<SkuController.PatternData> patterns =
                    paletteAdapter != null && isNoneSelected() ?
                    paletteAdapter.getPatterns(skuUnit) :
                    skuUnit.getPatterns();

                patternAdapter = new BlushPatternAdapter(BlushPanel.this, patternGrid, patterns);

                return patterns;
            }
        }.executeAsync(new PrioritizedTask.Callback<List<SkuController.PatternData>>()
        {
            @Override
            public void onComplete(
                    final PrioritizedTask<?, ?, List<SkuController.PatternData>> task,
                    final List<SkuController.PatternData> content)
            {
                future.set(content);
            }

            @Override
            public void onError(
                    final PrioritizedTask<?, ?, List<SkuController.PatternData>> task,
                    final Throwable error)
            {
                Log.e(LOG_TAG, "getPatterns", error);
                future.setException(error);
            }
        }, new Void[0]);

        return future;
    }

    /**
     * Reads skuUnit's palette list inside a PrioritizedTask, reporting the list or the logged
     * error through the returned future.
     */
    private ListenableFuture<List<SkuController.ColorSku>> fetchPalettes()
    {
        final SettableFuture<List<SkuController.ColorSku>> future = SettableFuture.create();

        new PrioritizedTask<Void, Void, List<SkuController.ColorSku>>()
        {
            @Override
            protected List<SkuController.ColorSku> doInBackground(final Void... params)
            {
                return skuUnit.getPalettes();
            }
        }.executeAsync(new PrioritizedTask.Callback<List<SkuController.ColorSku>>()
        {
            @Override
            public void onComplete(
                    final PrioritizedTask<?, ?, List<SkuController.ColorSku>> task,
                    final List<SkuController.ColorSku> content)
            {
                future.set(content);
            }

            @Override
            public void onError(
                    final PrioritizedTask<?, ?, List<SkuController.ColorSku>> task,
                    final Throwable error)
            {
                Log.e(LOG_TAG, "getPalettes", error);
                future.setException(error);
            }
        }, new Void[0]);

        return future;
    }

    /**
     * Builds the picker with a listener that ties it to the selected palette and pattern, the edit
     * center and ColorPickerManager's per-palette states. The picker then drives the single seek
     * bar and is loaded from the current edit item, which enables or disables it.
     */
    private void setupColorPicker()
    {
        final ColorPickerUnit.EditCompareHandler controller = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerContract.Listener()
        {
            @Override
            public void onColorsChanged(final List<MakeupColor> colors)
            {
                // Any color edit from the picker is applied as a transient change with refresh and
                // history.
                applyColorsToSession(true, true);
            }
            @Override
            public io.reactivex.Completable onApply()
            {
                // Starts a ColorPickerSession keyed by the selected palette's sku guid and id
                // before the apply task is built.
                final ColorSku sku = paletteAdapter.getSelectedItem().getPalette();
                ColorPickerSession.getInstance().begin(sku.getSkuGuid(), sku.getId());
                return createApplyTask();
            }
            @Override
            public void onSaveState()
            {
                saveColorState();
            }
            @Override
            public void onRefresh()
            {
                paletteAdapter.refresh();
            }
            @Override
            public void onConfirm()
            {
                // Palette, pattern, edit item and colors are all captured before the asynchronous
                // chain, so selection changes made while it runs don't alter what is committed.
                final SkuController.ColorSku sku = paletteAdapter.getSelectedItem().getPalette();
                final SkuController.PatternData pattern = patternAdapter.getSelectedItem().getPattern();
                final DataEditCenter.DataEditItem item = buildEditItem().getBlush();
                final List<MakeupColor> colors = item.getColors();

                final Session session = showBusyIndicator();

                // The picker session is committed before the chain starts, so loadColorState later
                // reads the committed state for this palette id.
                ColorPickerSession.getInstance().commit(sku.getSkuGuid(), sku.getId());

                // defer builds each step only when the chain runs. The chain applies the colors,
                // then persists the committed state, then clears the picker states on the main
                // thread. doFinally closes the busy indicator on success and on error, and errors
                // are logged.
                addDisposable(io.reactivex.Completable.defer(new Callable<CompletableSource>()
                        {
                            @Override
                            public CompletableSource call()
                                    throws Exception
                            {
                                return applyColorsTask(colors, item, sku, pattern);
                            }
                        })
                        .andThen(io.reactivex.Completable.defer(new Callable<CompletableSource>()
                        {
                            @Override
                            public CompletableSource call()
                                    throws Exception
                            {
                                return loadColorState(sku);
                            }
                        }))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearColorState(sku), RxUtils.LOG_ERRORS));
            }

            // Completes at once when there are no colors. Otherwise it loads the item into the
            // picker, runs the apply task, and then on the main thread saves the colors and
            // commits the picker state for this palette and pattern.
            private CompletableSource applyColorsTask(
                final List<MakeupColor> colors,
                final DataEditCenter.DataEditItem item,
                final ColorSku sku,
                final SkuController.PatternData pattern)
                        throws Exception
            {
                if (!CollectionUtils.isEmpty(colors)) {
                    applyEditState(item);

                    return createApplyTask().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(io.reactivex.Completable.fromRunnable(new Runnable() {
                            @Override
                            public void run() {
                                saveColorsAndLink(colors, sku, pattern);
                            }
                        }));
                }

                return io.reactivex.Completable.complete();
            }

            private void saveColorsAndLink(
                final List<MakeupColor> colors,
                final ColorSku sku,
                final SkuController.PatternData pattern)
            {
                // saveColor also copies this first color's intensity into the edit item, before
                // onColorsChanged applies the session.
                saveColor(colors.get(0));
                onColorsChanged(colors);
                ColorPickerManager.getInstance().commitState(sku.getId(), pattern.getId());
            }

            // Persists the colors of the committed state for its palette and pattern guids through
            // PanelDataCenter.saveColors.
            private CompletableSource loadColorState(final ColorSku sku)
                throws Exception
            {
                return Observable.just(ColorPickerManager.getInstance().getCommittedState(sku.getId()))
                        .flatMapCompletable(state -> buildPatternColors(state));
            }

            private CompletableSource buildPatternColors(final ColorPickerManager.ColorPickerState state)
                throws Exception
            {
                return PanelDataCenter.saveColors(
                        state.getPaletteGuid(),
                        state.getPatternGuid(),
                        PanelDataCenter.toColorList(state.getColors()));
            }

            // Runs only when the whole confirm chain completes, so the states for this palette id
            // are kept if a step fails.
            private void clearColorState(final ColorSku sku)
                throws Exception
            {
                ColorPickerManager.getInstance().clearStates(sku.getId());
            }

            @Override
            public void onOpenCamera()
            {
                // Opens the camera with the feature type, the selected sku guid and the palette
                // and pattern guids. The palette guid is sent under both SkuItemGuid and
                // PaletteGuid.
                final YMKPrimitiveData.Palette palette =
                        paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern pattern =
                        patternAdapter.getSelectedItem().getPattern().getData();

                startActivity(new Intent(getContext(), CameraActivity.class)
                    .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                    .putExtra("SkuType",
                            BlushPanel.this.getBeautyMode().getFeatureType().toString())
                    .putExtra("SkuGuid", skuUnit.getSelectedSku().getGuid())
                    .putExtra("SkuItemGuid", palette.getGuid())
                    .putExtra("PatternGuid", pattern.getGuid())
                    .putExtra("PaletteGuid", palette.getGuid())
                    .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onOpen()
            {
                // The comparison uses buildEditItem's copy, so the compare view shows the picker's
                // stored colors, not only the saved session.
                controller.showCompare(colorPicker, buildEditItem());
            }

            @Override
            public void onClose()
            {
                controller.hideCompare(colorPicker);
            }

            // Moves the seek bar to the intensity of the picker's selected color, writes the
            // picker colors into the selected palette item and redraws it. It then returns
            // PanelDataCenter.applyColors for the selected palette and pattern with the session's
            // face info.
            io.reactivex.Completable createApplyTask()
            {
                setSeekBarProgress(((MakeupColor) colorPicker.getColors().get(colorPicker.getSelectedIndex())).getIntensity());

                if (paletteAdapter.hasSelectedItem()) {
                    paletteAdapter.getSelectedItem().setColors(colorPicker.getColors());
                    paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.applyColors(
                        paletteAdapter.getSelectedItem().getPalette().getData(),
                        patternAdapter.getSelectedItem().getPattern().getData(),
                        getEditCenter().getFaceInfo(),
                        getBeautyMode());
            }

            // Returns a new DataEditCenter built from the session. Its blush item takes the colors
            // ColorPickerManager holds for the current palette and pattern guid pair, with the
            // first color's intensity. With no stored colors, the blush item is left as built.
            DataEditCenter buildEditItem()
            {
                final YMKPrimitiveData.Palette palette =
                        paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.Pattern pattern =
                        patternAdapter.getSelectedItem().getPattern().getData();

                final DataEditCenter editCenter = new DataEditCenter(getEditCenter());

                final List<MakeupColor> colors = ColorPickerManager.getInstance()
                                .getColors(palette.getGuid(), pattern.getGuid());

                if (!CollectionUtils.isEmpty(colors)) {
                    final DataEditItem editItem = editCenter.getBlush();

                    editItem.setColors(colors);
                    editItem.setIntensity(colors.get(0).getIntensity());

                    editCenter.setBlush(editItem);
                }

                return editCenter;
            }

            // Stores a picker state for the saved palette and pattern only if none exists yet. The
            // hues come from an earlier state for the same palette when it has as many colors as
            // the item, otherwise from the item, and each gets the item's intensity. Example: the
            // item has 2 colors at 50 and the old state has 2, so the old hues are stored at 50;
            // if the old state has 3, the item's own hues are used.
            void saveColorState()
            {
                DataEditItem item = getEditCenter().getItem();
                if (item == null) {
                    return;
                }

                if (ColorPickerManager.getInstance().hasState(item.getPaletteGuid(), item.getPatternGuid())) {
                    return;
                }

                ColorPickerManager.ColorPickerState oldItem = ColorPickerManager.getInstance().getState(item.getPaletteGuid());

                final ImmutableList.Builder<MakeupColor> colorList = ImmutableList.builder();

                List<MakeupColor> oldColorList = oldItem != null && oldItem.getColors().size() == item.getColors().size() ?
                        oldItem.getColors() :
                        item.getColors();

                for (int i = 0; i < oldColorList.size(); ++i) {
                    MakeupColor color = new MakeupColor(oldColorList.get(i));
                    color.setIntensity(item.getIntensity());
                    colorList.add(color);
                }

                ColorPickerManager.ColorPickerState newItem = new ColorPickerManager.ColorPickerState.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(item.getPaletteGuid())
                        .setPatternGuid(item.getPatternGuid())
                        .setColors(colorList.build())
                        .build();

                ColorPickerManager.getInstance().putState(newItem);
            }
        });
        // The picker shares the panel's only seek bar.
        colorPicker.setSeekBars(new SeekBarUnit[]{seekBar});

        // Syncs the picker with the edit item as it stands when the panel is created.
        applyEditState(getCurrentEditState());
    }

    /**
     * Disables the picker when the item has no colors or its palette guid is the NONE palette's
     * id. Otherwise it sets the item's intensity on each color in the item's list before loading
     * the list into the picker; for example, intensity 40 sets all colors to 40.
     */
    private void applyEditState(final DataEditItem item)
    {
        final List<MakeupColor> colors = item.getColors();

        if (CollectionUtils.isEmpty(colors)
                || SkuController.ColorSku.NONE.getId().equals(item.getPaletteGuid())) {
            colorPicker.setEnabled(false);

        } else {
            for (final MakeupColor color : colors) {
                color.setIntensity(item.getIntensity());
            }

            colorPicker.setColors(colors);

            colorPicker.setEnabled(true);
        }
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event)
    {
        super.onImageStateChanged(event);

        // The target state is read before the change check, and only a changed state leads to a
        // restore.
        final SessionState targetState = event.getSessionState();

        if (!event.isStateChanged()) {
            return;
        }

        // Captured before restore so onSessionRestored can tell whether the restore switched skus.
        final String prevSkuGuid = skuUnit.getSelectedSku().getGuid();

        // Restore errors go to an empty consumer, so a failed restore leaves the panel as it was.
        addDisposable(skuUnit.restore(targetState).subscribe(
                () -> onSessionRestored(prevSkuGuid, targetState),
                io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * A seamless switch means the sku guid is the same after the restore. Without edit data, the
     * palette list goes back to position 0. With edit data and a different sku, palettes and
     * patterns are refetched before the history sync. With the same sku, the holders are
     * reselected and the history sync runs at once.
     */
    private void onSessionRestored(final String prevSkuGuid, final SessionState targetState)
            throws Exception
    {
        boolean seamlessSwitch = skuUnit.getSelectedSku().getGuid().equals(prevSkuGuid);

        if (!hasEditData(targetState)) {
            // The palettes are refetched only when the sku changed; otherwise the current adapter
            // is reused.
            refreshPaletteList(!seamlessSwitch);
            return;
        }

        // Reloads the seek bar from the restored item's intensity, with 35 for a negative value,
        // before any refetch.
        resetSeekBar();

        final HistoryChangeListener callback = new HistoryChangeListener() {
            @Override
            public void onPostHistoryChanged() {
                notifyHistoryChanged();
            }
        };

        if (!seamlessSwitch) {
            refreshWithHistory(false, false, callback);
            return;
        }

        selectPaletteItem(skuUnit.getPaletteHolder());
        selectPatternFromData(skuUnit.getPatternHolder().getData());

        callback.onPostHistoryChanged();
    }

    /**
     * Writes skuUnit's palette and pattern and the current seek bar value into the edit item, then
     * redraws the sku views.
     */
    private void notifyHistoryChanged()
    {
        savePalette(skuUnit.getPaletteHolder());
        savePattern(skuUnit.getPatternHolder());
        saveIntensity(seekBar.getProgress());

        refreshSku(skuUnit);
    }

    @Override
    public void onItemCountChanged(final SkuController controller, final int selector)
    {
        super.onItemCountChanged(controller, selector);

        // INVISIBLE keeps the button's layout space when the selector count is zero.
        manualButton.setVisibility(selector == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Checks both levels, because either the data edit or its edit data may be missing in a
     * restored state.
     */
    private static boolean hasEditData(final SessionState state)
    {
        return state.getDataEdit() != null
                && state.getDataEdit().getEditData() != null;
    }

    /**
     * Chains the palette fetch, then the pattern fetch, then the callback. The userTouched value
     * that onFetchFinished receives is ignored by refreshWithHistoryListener.
     */
    private void refreshWithHistory(
        final boolean userTouched,
        final boolean saveState,
        final HistoryChangeListener callback)
    {
        refreshPalettes(userTouched, saveState, new FetchFinishedListener() {
            @Override
            public void onFetchFinished(final boolean userTouched) {
                refreshWithHistoryListener(callback, userTouched);
            }
        });
    }

    private void refreshWithHistoryListener(
            final HistoryChangeListener callback,
            final boolean userTouched)
    {
        refreshPatternsWithHistory(callback);
    }

    /**
     * Both paths end by selecting position 0 ("none") without applying it to the session. With
     * saveState set, a new palette list is loaded first.
     */
    private void refreshPaletteList(final boolean saveState)
    {
        if (saveState) {
            CallbackBinder.addCallback(fetchPalettes(),
                    new BlushFetchTask<List<SkuController.ColorSku>>(showBusyIndicator())
                    {
                        @Override
                        public void onSuccess(final List<SkuController.ColorSku> result)
                        {
                            setPalettes(result);
                            selectPalette(0, false);
                        }
                    });
            return;
        }

        selectPalette(0, false);
    }

    private void refreshPatternsWithHistory(final HistoryChangeListener callback)
    {
        CallbackBinder.addCallback(fetchPatterns(),
                new BlushFetchTask<List<SkuController.PatternData>>(showBusyIndicator())
                {

                    @Override
                    public void onSuccess(final List<SkuController.PatternData> result)
                    {
                        initPatternAdapter();

                        final YMKPrimitiveData.Pattern selected =
                                skuUnit.getPatternHolder().getData();

                        savePattern(skuUnit.getPatternHolder());
                        selectPatternFromData(selected);

                        callback.onPostHistoryChanged();
                    }
                });
    }

    /**
     * Selects and scrolls to a palette position, reloads the patterns and clears the pattern
     * selection. applyUpdate then resets skuUnit, saves the holders, applies the session only when
     * saveState is set, and hides the seek bar.
     */
    private void selectPalette(final int which, final boolean saveState)
    {
        paletteAdapter.setSelectedPosition(which);
        RecyclerViewHelper.scrollToPosition(colorGrid, which);

        CallbackBinder.addCallback(fetchPatterns(), new BlushFetchTask<List<SkuController.PatternData>>(showBusyIndicator())
        {
            @Override
            public void onSuccess(final List<SkuController.PatternData> result)
            {
                initPatternAdapter();

                patternAdapter.clearSelection();

                applyUpdate(saveState);
            }
        });
    }

    /**
     * Sends the value to skuUnit as the first value of a ColorQuery. The seek bar takes the
     * intensity of the result, which may differ from the input.
     */
    private void applyColorQuery(final int value)
    {
        final SkuController.ColorQuery colorQuery =
            new SkuController.ColorQuery.ColorQueryBuilder()
                .setFirstValue(value)
                .build();

        setSeekBarProgress(skuUnit.query(colorQuery).getIntensity());
    }

    /**
     * Writes the saved intensity back as well, so a stored negative value becomes 35 in the edit
     * item too.
     */
    private void resetSeekBar()
    {
        final int intensity = getIntensity();

        setSeekBarProgress(intensity);
        saveIntensity(intensity);
    }

    private void setSeekBarProgress(final int value)
    {
        seekBar.setProgress(value);
    }

    private void initViews()
    {
        // seekBar must exist before initSkuUnit registers it as seek bar 0, and skuUnit must exist
        // before initSkuSelector reads its sku panel.
        initSeekBar();
        initSkuUnit();
        initSkuSelector();

        setupCategoryFlipper();

        manualButton = ViewGroupHelper.of(getView(), R.id.editingManualButton);
    }

    private void initSeekBar()
    {
        // Only changes made by the user go further: the apply event is reset, the intensity saved
        // and the session applied as transient. preLinked is !fromTouchGesture, so refresh,
        // history and the stylist callback are added only when the change did not come from a
        // touch gesture.
        seekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressCommitted(
                    final int progress,
                    final boolean fromUser,
                    final boolean fromTouchGesture)
            {
                Log.debug(LOG_TAG, "fromUser: " + fromUser);

                if (!fromUser) {
                    return;
                }

                clearSession();

                saveIntensity(progress);
                applyColorsToSession(false, !fromTouchGesture);
            }
        };

        // The listener comes from ActivityTaskFactory and shows the PROCESSING busy text.
        seekBar.setListener(ActivityTaskFactory.forEditor(this)
                .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .execute());

        initSeekBarValue();
    }

    private void initSeekBarValue()
    {
        // Uses the saved intensity, or 35 when the edit center has no item yet.
        DataEditCenter.DataEditItem item = getEditCenter().getItem();

        setSeekBarProgress(item != null ? item.getIntensity() : 35);
    }

    /**
     * The seek bar value is saved first, but when the picker is enabled saveColor then replaces it
     * with the intensity of the picker's first color. When the picker is disabled, it is reloaded
     * from the edit item instead. preLinked adds refresh and history and the Stylist callback, and
     * the task gets a new DataEditCenter built from the session.
     */
    private void applyColorsToSession(final boolean transient_, final boolean preLinked)
    {
        refreshSku(skuUnit);
        saveIntensity(seekBar.getProgress());

        if (colorPicker.isEnabled()) {
            saveColor((MakeupColor) colorPicker.getColors().get(0));
        }
        else {
            applyEditState(getCurrentEditState());
        }

        final BeautifierTaskInfo cur = preLinked ?
                BeautifierTaskInfo.builder().withPreview().withRefresh().withHistory().build() :
                BeautifierTaskInfo.builder().withPreview().build();

        applyStyle(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditCenter()), cur)
            .setCallback(preLinked ? Stylist.getInstance().taskCallback : null)
            .setTransient(transient_)
            .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .build());
    }

    /**
     * Sets up the color and pattern tabs with fade animations over one ViewFlipper, then opens on
     * the color tab.
     */
    private void setupCategoryFlipper()
    {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);

        categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());

        final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab()
        {
            @Override
            public void onTabSelected(
                    final View indicator,
                    final int previous,
                    final boolean back)
            {
                // The flipper shows the child at the index given in the previous argument.
                categoryFlipper.setDisplayedChild(previous);

                // The grids are found only in refreshPanel, so a tab can be selected before they
                // exist.
                if (colorGrid != null) {
                    RecyclerViewHelper.scrollToPosition(
                            colorGrid,
                            ((BaseRecyclerAdapter) colorGrid.getAdapter()).getSelectedPosition());
                }
            }
        };

        final FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab()
        {
            @Override
            public void onTabSelected(
                    final View indicator,
                    final int previous,
                    final boolean back)
            {
                categoryFlipper.setDisplayedChild(previous);

                if (patternGrid != null) {
                    RecyclerViewHelper.scrollToPosition(
                            patternGrid,
                            ((BaseRecyclerAdapter) patternGrid.getAdapter()).getSelectedPosition());
                }
            }
        };

        final FeatureTabUnit categoryTab = new FeatureTabUnit(getView())
        {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs()
            {
                return Arrays.asList(colorTab, patternTab);
            }
        };
        categoryTab.init();
        categoryTab.selectTab(colorTab);
    }

    private void initSkuUnit()
    {
        // The seek bar is registered at index 0 so skuUnit's queries and restores move it. Sku
        // changes go to onSkuChanged.
        skuUnit = new SkuController.SkuBuilder(this)
            .setOnSkuChangedListener((skuCtrl, metadata, userTouched) ->
                    onSkuChanged(skuCtrl, metadata, userTouched))
            .addSeekBar(0, seekBar)
            .useDefaults()
            .build();
    }

    private void onSkuChanged(
        final SkuController skuCtrl,
        final SkuMetadata metadata,
        final boolean userTouched)
    {
        // reloadPalettes passes userTouched and saveState as true, so the new sku's palette is
        // applied and starts from 35 when skuUnit has a default intensity. The picker is then
        // rekeyed to the new sku guid.
        refreshSku(skuCtrl);

        reloadPalettes();

        colorPicker.setSkuGuid(metadata.getGuid());
    }

    private void initSkuSelector()
    {
        skuSelector = new SkuUnit(skuUnit.getSkuPanel())
        {
            @Override
            protected void onItemDeleted(final boolean wasSelected, final String guid)
            {
                // When the deleted item was selected, the pattern now selected in patternAdapter
                // is applied again.
                if (wasSelected) {
                    applyPatternSelection((PaletteAdapterHost.PatternItemBase) patternAdapter.getSelectedItem());
                }
            }
        };
    }

    private void initColorGrid()
    {
        colorGrid = (RecyclerView) findView(R.id.colorGridView);
        // A null item animator turns off change animations when grid items are refreshed.
        colorGrid.setItemAnimator(null);
    }

    private void setPalettes(final List<SkuController.ColorSku> skuList)
    {
        // Click listeners are bound to the plain adapter, which attachItem then wraps; the wrapped
        // adapter replaces the field and is set on the grid.
        paletteAdapter = new BlushPaletteAdapter(getActivity(), skuList);

        bindColorTypeClicks();

        paletteAdapter = skuSelector.attachItem(paletteAdapter);

        colorGrid.setAdapter(paletteAdapter);
    }

    private void bindColorTypeClicks()
    {
        paletteAdapter.setClickListener(BlushPaletteAdapter.ViewType.NONE.ordinal(),
                item -> onNoneItemClicked(item));

        paletteAdapter.setClickListener(BlushPaletteAdapter.ViewType.COLOR.ordinal(),
                item -> onColorItemClicked(item));
    }

    /**
     * Clicking the selected "none" item does nothing. Otherwise selectPalette with saveState true
     * applies the cleared state to the session and hides the seek bar. It returns true for both
     * cases.
     */
    private boolean onNoneItemClicked(final BaseRecyclerAdapter.BaseViewHolder item)
    {
        if (paletteAdapter.getSelectedPosition() != item.getItemPosition()) {
            clearSession();

            selectPalette(item.getItemPosition(), true);
        }

        return true;
    }

    /**
     * A new color palette shows the seek bar, then applyPalette runs with saveState false, so the
     * intensity comes from the saved item rather than the default 35.
     */
    private boolean onColorItemClicked(final BaseRecyclerAdapter.BaseViewHolder item)
    {
        if (paletteAdapter.getSelectedPosition() != item.getItemPosition()) {
            clearSession();

            showSeekBar();

            paletteAdapter.setSelectedPosition(item.getItemPosition());

            applyPalette(paletteAdapter.getSelectedItem(), false, FetchFinishedListener.NO_OP);
        }

        return true;
    }

    private void initPatternGrid()
    {
        patternGrid = (RecyclerView) findView(R.id.patternGridView);
    }

    private void initPatternAdapter()
    {
        // The click listener goes on the unwrapped adapter before attachDeletableItem wraps it,
        // and the wrapper is what the grid shows.
        patternAdapter.setOnItemClickListener(item -> onPatternClicked(item));

        patternAdapter = skuSelector.attachDeletableItem(patternAdapter,
            new SkuUnit.DeleteCallback()
            {

                @Override
                public boolean canProceed()
                {
                    // Deletion goes ahead only while the editor activity exists and reports that
                    // it can edit.
                    return isDeleteAllowed();
                }

                @Override
                public void onFocusChanged(final BarrierView.OnBarrierTouchListener callback)
                {
                    showBarrier(patternGrid, callback);
                }

                @Override
                public void onFinish()
                {
                    disableEditingTools();
                }
            });

        patternGrid.setAdapter(patternAdapter);
    }

    /**
     * A click on the selected pattern does nothing; any other resets the apply event, shows the
     * seek bar and applies the clicked pattern.
     */
    private boolean onPatternClicked(final BaseRecyclerAdapter.BaseViewHolder item)
    {
        if (patternAdapter.getSelectedPosition() != item.getItemPosition()) {
            clearSession();

            showSeekBar();

            patternAdapter.setSelectedPosition(item.getItemPosition());

            applyPatternSelection((PaletteAdapterHost.PatternItemBase) patternAdapter.getSelectedItem());
        }

        return true;
    }

    /**
     * Read, change one field, write back, as the other save helpers do; the pattern's id is stored
     * as the pattern guid.
     */
    private void savePattern(final SkuController.PatternData pattern)
    {
        final DataEditItem item = getCurrentEditState();
        item.setPatternGuid(pattern.getId());
        getEditCenter().setItem(item);
    }

    /**
     * Builds an item for the palette's sku, or NO_SKU when "none" is selected, carrying over the
     * saved guids, color and intensity. It then sets the palette id, the palette's first color (or
     * DEFAULT_COLOR) and the seek bar's intensity. PanelDataCenter.getColors runs on the calling
     * thread here.
     */
    private void savePalette(final SkuController.ColorSku sku)
    {
        final DataEditItem item = copyEditItem(
                getCurrentEditState(),
                !isNoneSelected() ?
                        sku.getSku() :
                        SkuManager2.NO_SKU);

        item.setPaletteGuid(sku.getId());

        final List<MakeupColor> colors = PanelDataCenter.getColors(sku.getData());

        item.setColor(!CollectionUtils.isEmpty(colors) ?
                colors.get(0) :
                DEFAULT_COLOR);

        item.setIntensity(seekBar.getProgress());

        getEditCenter().setItem(item);
    }

    @Deprecated
    private void saveColor(final MakeupColor color) {
        // Besides the color, the color's own intensity replaces the saved intensity.
        final DataEditItem item = getCurrentEditState();
        item.setColor(color);

        item.setIntensity(color.getIntensity());

        getEditCenter().setItem(item);
    }

    private void saveIntensity(final int intensity)
    {
        final DataEditItem item = getCurrentEditState();
        item.setIntensity(intensity);

        getEditCenter().setItem(item);
    }

    private DataEditItem getCurrentEditState()
    {
        // With no stored item a fresh DataEditItem is returned; otherwise one built from the
        // stored item. Callers change it and store it with setItem.
        final DataEditItem state = getEditCenter().getItem();
        return state == null ?
                new DataEditItem() :
                new DataEditItem(state);
    }

    private static DataEditItem copyEditItem(final DataEditItem state, final SkuMetadata sku)
    {
        // Only palette guid, pattern guid, color and intensity are carried over to the item built
        // for the given sku.
        final DataEditItem item = new DataEditItem(sku);
        item.setPaletteGuid(state.getPaletteGuid());
        item.setPatternGuid(state.getPatternGuid());
        item.setColor(state.getColor());
        item.setIntensity(state.getIntensity());

        return item;
    }

    private void reloadPalettes()
    {
        // Applies the selected palette with saveState true and no follow-up.
        refreshPalettes(true, true, FetchFinishedListener.NO_OP);
    }

    private void applyPatternSelection(final PaletteAdapterHost.PatternItemBase item)
    {
        final SkuController.PatternData pattern = item.getPattern();

        // Re-selecting the saved pattern does nothing; getPatternGuid gives "" for a missing guid.
        if (pattern.getData().getGuid().equals(getPatternGuid())) {
            return;
        }

        skuUnit.setPatternHolder(pattern);

        // A pattern needs a palette, so leave the "none" entry for the first real one.
        if (isNoneSelected()) {
            // Example: with "none" at 0, position 1 becomes selected and its palette is set on
            // skuUnit before the palette holder is read below.
            paletteAdapter.setSelectedPosition(1);
            skuUnit.setSelectedPalette(paletteAdapter.getSelectedItem().getPalette());
        }

        final SkuController.ColorSku sku = skuUnit.getPaletteHolder();

        // Queries again with the current seek bar value so skuUnit and the seek bar agree for the
        // new pattern.
        applyColorQuery(seekBar.getProgress());

        saveIntensity(seekBar.getProgress());
        savePattern(pattern);
        savePalette(sku);

        applyColorsToSession(true, true);
    }

    private void applyUpdate(final boolean commit)
    {
        // skuUnit is reset before its holders are saved, so the saved palette and pattern are
        // those after the reset.
        skuUnit.reset();

        savePalette(skuUnit.getPaletteHolder());
        savePattern(skuUnit.getPatternHolder());

        if (commit) {
            applyColorsToSession(true, true);
        }

        hideSeekBar();
    }

    private void hideSeekBar()
    {
        // Hiding the seek bar also hides the editor's color picker button. INVISIBLE keeps the
        // layout space.
        clearSession2();
        seekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the editor's color adjust (picker) button, which needs a selected color.
     */
    private void clearSession2()
    {
        final EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.setColorPickerButtonVisible(false);
        }
    }

    /**
     * Patterns can be deleted only while the editor accepts edits.
     */
    private boolean isDeleteAllowed()
    {
        final EditViewActivity activity = getEditViewActivity();
        return activity != null && activity.canEdit();
    }

    private void showSeekBar()
    {
        seekBar.setVisibility(View.VISIBLE);
    }

    private void selectPatternFromData(final YMKPrimitiveData.Pattern pattern)
    {
        selectPatternByGuid(pattern.getGuid());
    }

    private void selectPatternByGuid(final String guid)
    {
        // A guid missing from the list clears the selection instead of leaving an old one.
        final int which = patternAdapter.indexOf(guid);

        if (which == -1) {
            patternAdapter.clearSelection();
            return;
        }

        patternAdapter.setSelectedPosition(which);
        RecyclerViewHelper.scrollToPosition(patternGrid, which);
    }

    private void selectPaletteItem(final SkuController.ColorSku item)
    {
        // A palette not in the list falls back to position 0; an empty list leaves the selection
        // untouched.
        int which = paletteAdapter.indexOf(item);

        if (which == -1) {
            if (paletteAdapter.getCount() == 0) {
                return;
            }

            which = 0;
        }

        paletteAdapter.setSelectedPosition(which);
        RecyclerViewHelper.scrollToPosition(colorGrid, which);
    }

    private String getPaletteGuid()
    {
        // Returns "" for a missing guid so callers can use equals without a null check.
        final String guid = getCurrentEditState().getPaletteGuid();
        return guid != null ? guid : "";
    }

    private String getPatternGuid()
    {
        final String guid = getCurrentEditState().getPatternGuid();
        return guid != null ? guid : "";
    }

    private int getIntensity()
    {
        final int intensity = getCurrentEditState().getIntensity();

        // A negative saved intensity, such as -1, becomes 35; zero stays 0.
        return intensity >= 0 ? intensity : 35;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode()
    {
        // Returns the listener created at field initialization, which reads skuUnit when asked.
        return skuPanelListener;
    }

    private static void clearSession()
    {
        // Static, it resets the shared YMKApplyBaseEvent state before each user-driven change.
        YMKApplyBaseEvent.reset();
    }

    /**
     * Future callback that closes the busy indicator once the fetch is done.
     */
    private abstract static class BlushFetchTask<Result>
        extends AbstractFutureCallback<Result>
    {
        /**
         * The busy session opened by showBusyIndicator when the callback is constructed, that is
         * before the fetch starts.
         */
        final Session unit;

        BlushFetchTask(final Session unit)
        {
            this.unit = unit;
        }

        @Override
        public void onCleanup()
        {
            // Called by the callback base after onSuccess or failure, so each fetch closes its own
            // indicator.
            unit.close();
        }
    }

    private interface FetchFinishedListener
    {
        /**
         * For callers that need no follow-up once a palette apply finishes.
         */
        FetchFinishedListener NO_OP = new FetchFinishedListener()
        {
            @Override
            public void onFetchFinished(final boolean userTouched) {}
        };

        /**
         * updatePanel receives the argument as its saveState flag.
         */
        void onFetchFinished(boolean userTouched);
    }

    private interface HistoryChangeListener
    {
        /**
         * Runs once palette, pattern and intensity have been synced after an undo or redo restore.
         */
        void onPostHistoryChanged();
    }
}
