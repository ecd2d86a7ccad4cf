/*
 * Runs the foundation makeup panel, which has an intensity seek bar, a SKU controller and a colour
 * grid backed by FaceFoundationAdapter, where grid position 0 is treated as the no-palette entry.
 * A SKU change or a template reload calls loadPalettes. When the selected SKU differs from
 * selectedSku, loadPalettes fetches colour SKUs on a background task, rebuilds the adapter and
 * then restores a selection. Picking a grid item writes FoundationData into the edit session
 * through applyAndStylize and savePaletteEdit, then hands a Stylist task to applyStyle. A colour
 * picker unit can override the palette's first colour and keeps per-palette state in
 * ColorPickerManager and ColorPickerSession. onActivityCreated must build the bar and SKU
 * controller before the picker, because the picker links to the bar.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.foundation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.util.Iterator;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import ui.dialogs.BusyIndicatorDialog;

/**
 * Panel shared state: adapter, selectedSku, intensityBar and colorPicker are read and replaced
 * across the selection, template, image-state and picker callbacks, so each path assumes the
 * others left them consistent.
 */
public class FaceFoundationPanel extends EditingSessionPanel {
    /**
     * Colour query built with first value 20. selectColor passes it to skuPanel.queryColor and
     * uses the returned colour's intensity as the bar's starting progress for a newly picked
     * palette.
     */
    public static final SkuController.ColorQuery DEFAULT_OPTIONS = new SkuController.ColorQuery.ColorQueryBuilder().setFirstValue(20).build();
    private FoundationBubbleController helper;
    private FaceFoundationAdapter adapter;
    /**
     * Package-private so skuListener's getPrimarySkuPanel can hand this controller out as the
     * primary SKU panel.
     */
    SkuController skuPanel;
    private SkuUnit skuAdapter;
    private SeekBarUnit intensityBar;
    private RecyclerView colorGrid;
    private ColorPickerUnit colorPicker;
    /**
     * SKU whose palettes the current adapter holds. loadPalettes compares it with the controller's
     * selection to decide whether to rebuild the grid. It stays null until palettes have loaded,
     * and the COLOR trigger refuses taps while it is null.
     */
    private SkuMetadata selectedSku;
    /**
     * Returned by getSkuPanelMode. It sends a Foundation page-view event and exposes skuPanel as
     * the primary SKU panel.
     */
    private final SkuPanel.SkuPanelChangeListener skuListener = new SkuPanelCallback() {
        @Override
        public void logPageView() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
        }

        @Override
        public SkuController getPrimarySkuPanel() {
            return FaceFoundationPanel.this.skuPanel;
        }
    };

    /**
     * This mode keys the palette load, the colour picker state and the SkuType extra sent to the
     * camera.
     */
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_foundation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first: it creates intensityBar and skuPanel, which setupButtons links into the
        // colour picker and reads inside its callbacks.
        this.updateCompareButton();
        this.setupButtons();
    }

    /**
     * Creates the colour picker and its callback, which handles compare, save, reset, apply and
     * camera launch. It then attaches the intensity bar and seeds the picker from any foundation
     * data already in the edit session.
     */
    private void setupButtons() {
        // Shows the picker against a comparison edit centre on entry and removes that view on
        // exit.
        ColorPickerUnit.EditCompareHandler ft = new ColorPickerUnit.EditCompareHandler(this);
        this.colorPicker = ColorPickerUnit.create(this, new ColorPickerController.ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> colors) {
                // Reset and full stylize with fromUser false, so savePaletteEdit writes the NORMAL
                // intensity mode.
                applyAndStylize(true, true, false);
            }

            // Moves the bar to the intensity of the picker's selected colour and copies the picker
            // colours into the selected grid item, repainting only that row. It then returns the
            // palette load for the selected item's data against the session's SKU set.
            Completable buildApplyCompletable() {
                FaceFoundationPanel.this.intensityBar.setProgress(FaceFoundationPanel.this.colorPicker.getColors().get(FaceFoundationPanel.this.colorPicker.getSelectedIndex()).getIntensity());
                if(FaceFoundationPanel.this.adapter.hasSelectedItem()) {
                    FaceFoundationPanel.this.adapter.getSelectedItem().setColors(FaceFoundationPanel.this.colorPicker.getColors());
                    FaceFoundationPanel.this.adapter.refreshItem(FaceFoundationPanel.this.adapter.getSelectedPosition());
                }

                return PanelDataCenter.loadPalette(FaceFoundationPanel.this.adapter.getSelectedItem().getSku().getData(), FaceFoundationPanel.this.getEditSession().getSkuSet(), FaceFoundationPanel.this.getBeautyMode());
            }

            // Builds an edit centre from the session in which the foundation colours are replaced
            // by the picker colours stored for this palette under the DEFAULT type, with intensity
            // taken from the first one. If no colours are stored, the foundation data is left as
            // built.
            DataEditCenter buildColorEditCenter() {
                SkuController.ColorSku selected = FaceFoundationPanel.this.adapter.getSelectedItem().getSku();
                YMKPrimitiveData.Palette palette = selected.getData();
                DataEditCenter editCenter = new DataEditCenter(FaceFoundationPanel.this.getEditSession());
                List<YMKPrimitiveData.Color> colors = ColorPickerManager.getInstance().getColors(palette.getGuid(), YMKPrimitiveData.PaletteType.DEFAULT.getKey());
                if(!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.FoundationData data = editCenter.getFoundationData();
                    data.setColors(colors);
                    data.setIntensity(colors.get(0).getIntensity());
                    editCenter.setFoundationData(data);
                }

                return editCenter;
            }

            // On save, records a picker state for the session's foundation palette only when
            // ColorPickerManager has none for that palette guid and DEFAULT type. Each colour gets
            // the foundation intensity first, and an existing state is left untouched.
            void applyColorEdit() {
                DataEditCenter.MakeupData selected = FaceFoundationPanel.this.getEditSession().getFoundationData();
                if(selected != null) {
                    if(!ColorPickerManager.getInstance().hasState(selected.getPaletteGuid(), YMKPrimitiveData.PaletteType.DEFAULT.getKey())) {
                        List<YMKPrimitiveData.Color> colors = selected.getColors();
                        Iterator<YMKPrimitiveData.Color> iterator = colors.iterator();

                        while(iterator.hasNext()) {
                            YMKPrimitiveData.Color data = iterator.next();
                            data.setIntensity(selected.getIntensity());
                        }

                        // State is keyed by beauty mode, palette guid and DEFAULT palette type,
                        // the same key buildColorEditCenter reads back.
                        ColorPickerManager.ColorPickerState state = (new ColorPickerManager.ColorPickerState.Builder()).setBeautyMode(FaceFoundationPanel.this.getBeautyMode()).setPaletteGuid(selected.getPaletteGuid()).setPaletteType(YMKPrimitiveData.PaletteType.DEFAULT.getKey()).setColors(colors).build();
                        ColorPickerManager.getInstance().putState(state);
                    }

                }
            }

            @Override
            public void onSave() {
                applyColorEdit();
            }

            @Override
            public void onRefresh() {
                FaceFoundationPanel.this.adapter.refreshAll();
            }

            @Override
            public void onEnterPicker() {
                ft.showCompare(FaceFoundationPanel.this.colorPicker, this.buildColorEditCenter());
            }

            @Override
            public void onExitPicker() {
                ft.hideCompare(FaceFoundationPanel.this.colorPicker);
            }

            @Override
            public void onOpenCamera() {
                // Opens the camera with the SKU type, the controller's selected SKU guid, and the
                // selected palette data guid sent as both SkuItemGuid and PaletteGuid.
                FaceFoundationPanel.this.startActivity((new Intent(FaceFoundationPanel.this.getContext(), CameraActivity.class)).putExtra(FaceFoundationPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true).putExtra("SkuType", FaceFoundationPanel.this.getBeautyMode().getFeatureType().toString()).putExtra("SkuGuid", FaceFoundationPanel.this.skuPanel.getSelectedSku().getGuid()).putExtra("SkuItemGuid", FaceFoundationPanel.this.adapter.getSelectedItem().getSku().getData().getGuid()).putExtra("PaletteGuid", FaceFoundationPanel.this.adapter.getSelectedItem().getSku().getData().getGuid()));
            }

            @Override
            public Completable onApply() {
                // Commits the picker session for this palette's SKU guid and id before building
                // the apply step.
                SkuController.ColorSku selection = FaceFoundationPanel.this.adapter.getSelectedItem().getSku();
                ColorPickerSession.getInstance().commit(selection.getSkuGuid(), selection.getId());
                return this.buildApplyCompletable();
            }

            @Override
            public void onReset() {
                // Restores the colours stored for the selected palette. When that list is empty
                // nothing happens. Otherwise the picker is refilled, its session reset and the
                // apply step run, and on the main thread the first colour is saved and re-applied.
                final SkuController.ColorSku selection = FaceFoundationPanel.this.adapter.getSelectedItem().getSku();
                DataEditCenter.FoundationData data = (this.buildColorEditCenter()).getFoundationData();
                final List<YMKPrimitiveData.Color> recommendPair = data.getColors();
                if(!CollectionUtils.isEmpty(recommendPair)) {
                    FaceFoundationPanel.this.updateColorPicker(data);
                    // Captured before the async step so doFinally closes this same session on
                    // success, error or disposal.
                    final Session session = FaceFoundationPanel.this.getSession();
                    ColorPickerSession.getInstance().reset(selection.getSkuGuid(), selection.getId());
                    FaceFoundationPanel.this.addDisposable(this.buildApplyCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> {
                        this.applyPaletteColors(selection, recommendPair);
                    }, (error) -> {
                        logResetError(error);
                    }));
                }
            }

            // Saves the first colour with needReset true, then onColorsChanged runs
            // applyAndStylize, which saves again from the current picker colours.
            private void applyPaletteColors(final SkuController.ColorSku selection, final List<YMKPrimitiveData.Color> recommendPair) throws Exception {
                FaceFoundationPanel.this.savePaletteEdit(selection, recommendPair.get(0), true);
                this.onColorsChanged(recommendPair);
            }

            private void logResetError(Throwable error) throws Exception {
                Log.e("FaceFoundationPanel", "[onReset] failed.", error);
            }
        });
        // Ties the intensity bar to the picker so slider changes follow the picker's selected
        // colour.
        this.colorPicker.setSeekBars(new SeekBarUnit[]{this.intensityBar});
        // With no foundation data yet, the picker keeps the state ColorPickerUnit.create gave it.
        if(this.getEditSession().getFoundationData() != null) {
            this.updateColorPicker(this.getEditSession().getFoundationData());
        }

    }

    /**
     * Enables the picker with the data's colours only when there are colours and the SKU is not
     * NO_SKU. Otherwise it disables the picker without touching its colours. savePaletteEdit
     * writes NO_SKU whenever position 0 is selected, so the no-palette entry disables the picker.
     */
    private void updateColorPicker(DataEditCenter.FoundationData data) {
        if(!CollectionUtils.isEmpty(data.getColors()) && data.getSku() != SkuManager2.NO_SKU) {
            this.colorPicker.setColors(data.getColors());
            this.colorPicker.setEnabled(true);
        } else {
            this.colorPicker.setEnabled(false);
        }

    }

    /**
     * Finds the colour grid and builds the intensity bar, the SKU controller, the SkuUnit wrapper
     * and the bubble helper. updateCompareButton, setupButtons and loadPalettes rely on all of
     * these fields being set afterwards.
     */
    private void updateCompareButton() {
        this.colorGrid = (RecyclerView)this.findView(R.id.colorGridView);
        // A null item animator turns off RecyclerView change animations, so refreshItem and
        // selection changes repaint in place.
        this.colorGrid.setItemAnimator((RecyclerView.ItemAnimator)null);
        this.intensityBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean immediately) {
                // Only user changes apply. An immediate commit runs preview only (stylize false),
                // while a final commit runs the full makeup with history. fromUser true keeps the
                // previous intensity mode.
                if(fromUser) {
                    recordApplyEvent();
                    applyAndStylize(false, !immediately, true);
                }

            }
        };
        this.intensityBar.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());
        // On a series change, refreshes the SKU panel and reloads palettes with selection enabled
        // and no template data, then points the picker at the new SKU guid. The bar is registered
        // at slot 0.
        this.skuPanel = (new SkuController.SkuBuilder(this)).setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
            @Override
            public void onSeriesChange(SkuController skuPanel, SkuMetadata selection, boolean firstLoad) {
                updateSkuPanel(skuPanel);
                loadPalettes(true, false, (DataEditCenter) null, OnFinishedCallback.NO_OP);
                colorPicker.setSkuGuid(selection.getGuid());
            }
        }).addSeekBar(0, this.intensityBar).useDefaultLayout().build();
        this.skuAdapter = new SkuUnit(this.skuPanel.getSkuView());
        this.helper = new FoundationBubbleController(this);
    }

    /**
     * enabled becomes restoreSelection's defaultSelection, which decides whether the chosen item
     * is applied, and reset forces the no-palette entry when dataEditCenter lacks foundation data.
     * When the selected SKU is unchanged, selection is restored at once. Otherwise a new adapter
     * is built and filled after the background fetch. callback runs only after selection has been
     * restored.
     */
    private void loadPalettes(final boolean enabled, final boolean reset, final DataEditCenter dataEditCenter, final OnFinishedCallback callback) {
        // When not applying, the bar first takes the template's foundation intensity, so the
        // restored selection shows the saved value.
        if(!enabled) {
            DataEditCenter.MakeupData item;
            if(dataEditCenter != null && (item = dataEditCenter.getFoundationData()) != null) {
                this.intensityBar.setProgress(getSkuIntensity(item));
            }
        }

        final SkuMetadata sku = this.skuPanel.getSelectedSku();
        // A null selectedSku, set on hide or view destruction, never matches, so those cases
        // always rebuild the adapter.
        if(!SkuMetadata.isSame(this.selectedSku, sku)) {
            this.adapter = new FaceFoundationAdapter(this.getActivity());
            // No-palette tap: hides the bubble and, only when the tapped position differs from the
            // current one, marks the apply event and selects none with stylize.
            this.adapter.setTriggerListener(FaceFoundationAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                    helper.hide();
                    if(holder.getItemPosition() != adapter.getSelectedPosition()) {
                        recordApplyEvent();
                        selectNone(holder.getItemPosition(), false, true);
                    }

                    return true;
                }
            });
            // Palette tap: refused with false before palettes have loaded. Otherwise it shows the
            // bubble for the loaded SKU and selects the tapped palette only if it is not already
            // selected.
            this.adapter.setTriggerListener(FaceFoundationAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                    if(selectedSku == null) {
                        return false;
                    } else {
                        helper.show(selectedSku);
                        if(holder.getItemPosition() != adapter.getSelectedPosition()) {
                            recordApplyEvent();
                            selectColor(holder.getItemPosition(), false, true);
                        }

                        return true;
                    }
                }
            });
            // ClosingTask closes the current session in onDone after the palette callback.
            CallbackBinder.addCallback(this.fetchPalettes(), new ClosingTask(this.getSession()) {
                @Override
                public void onSuccess(Object result) {
                    onPalettesLoaded((List) result);
                }

                public void onPalettesLoaded(List<SkuController.ColorSku> skus) {
                    // Items come from a fresh skuPanel.getColorSkus call, and the grid receives
                    // the adapter wrapped by skuAdapter.
                    adapter.setItems(skuPanel.getColorSkus());
                    colorGrid.setAdapter(skuAdapter.wrap(adapter));
                    selectedSku = sku;
                    restoreSelection(enabled, reset, dataEditCenter);
                    callback.onFinished();
                }
            });
        } else {
            this.restoreSelection(enabled, reset, dataEditCenter);
            callback.onFinished();
        }

    }

    /**
     * hasIntensity is true only when the template's foundation data uses an enhanced intensity
     * mode. Example: apply true and no foundation data selects index 0, the no-palette entry.
     * Otherwise the controller's selected palette guid is looked up, and a guid not in the adapter
     * gives -1, which falls back to 0. The bubble is then hidden on position 0 and shown for
     * selectedSku otherwise.
     */
    private void restoreSelection(boolean defaultSelection, final boolean apply, final DataEditCenter dataFromTemplate) {
        boolean hasIntensity = dataFromTemplate != null && dataFromTemplate.getFoundationData() != null && dataFromTemplate.getFoundationData().getIntensityMode().isEnhanced();
        int selectedIndex;
        if(apply && (dataFromTemplate == null || dataFromTemplate.getFoundationData() == null)) {
            selectedIndex = 0;
            this.selectNone(selectedIndex, hasIntensity, defaultSelection);
        } else {
            selectedIndex = this.adapter.indexOf(this.skuPanel.getSelectedPaletteGuid());
            if(selectedIndex == -1) {
                selectedIndex = 0;
            }

            if(selectedIndex >= 0) {
                this.selectColor(selectedIndex, hasIntensity, defaultSelection);
            }
        }

        if(this.setupColorPickerButton()) {
            this.helper.hide();
        } else {
            this.helper.show(this.selectedSku);
        }

    }

    /**
     * Applies the template to the SKU controller, then reloads palettes with the returned flag.
     * The Completable completes as soon as the reload is started, not when palettes finish
     * loading.
     */
    @Override
    protected Completable prepareTemplate(TemplateSetting setting) {
        return this.applyTemplate(this.skuPanel).flatMapCompletable((b) -> {
            return refreshOnReady(b);
        });
    }

    /**
     * Uses the edit session as template data and runs isColorPickerEnabled once selection has been
     * restored.
     */
    private CompletableSource refreshOnReady(Boolean b) throws Exception {
        loadPalettes(b, false, this.getEditSession(), () ->
                isColorPickerEnabled());
        return Completable.complete();
    }

    /**
     * Runs after a template reload: points the picker at the current SKU and refreshes the SKU
     * panel. If the no-palette entry ended up selected, it hides the adjust button and the
     * intensity bar.
     */
    private void isColorPickerEnabled() {
        this.colorPicker.setSkuGuid(this.skuPanel.getSelectedSku().getGuid());
        this.updateSkuPanel(this.skuPanel);
        if(this.setupColorPickerButton()) {
            this.setupQuickLaunch();
        }

    }

    /**
     * Bridges BackgroundTask to a ListenableFuture: the result of skuPanel.getColorSkus completes
     * the future, and an error is logged and set as the future's exception.
     */
    private ListenableFuture<List<SkuController.ColorSku>> fetchPalettes() {
        final SettableFuture<List<SkuController.ColorSku>> task = SettableFuture.create();
        (new BackgroundTask<Void, Void, List<SkuController.ColorSku>>() {
            @Override
            protected List<SkuController.ColorSku> run(Void... voids) throws Throwable {
                return skuPanel.getColorSkus();
            }
        }).executeWithCallback(new BackgroundTask.Callback<List<SkuController.ColorSku>>() {
            @Override
            public void onDone(BackgroundTask<?, ?, List<SkuController.ColorSku>> source, List<SkuController.ColorSku> result) {
                task.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuController.ColorSku>> source, Throwable error) throws Throwable {
                Log.e("FaceFoundationPanel", "getPalettes", error);
                task.setException(error);
            }
        }, new Void[0]);
        return task;
    }

    /**
     * True when position 0 is selected. That position is treated throughout as no palette, using
     * NO_SKU in savePaletteEdit and ColorSku.NONE in applyAndStylize.
     */
    private boolean setupColorPickerButton() {
        return this.adapter.getSelectedPosition() == 0;
    }

    /**
     * Selects the palette at the given position.
     *
     * @param selectedIndex index of the palette in the adapter
     * @param hasIntensity  passed on to the adapter selection and the edit
     * @param needStylize   whether to reset the intensity and apply the palette
     */
    private void selectColor(int selectedIndex, boolean hasIntensity, boolean needStylize) {
        // Positions the adapter reports as not selectable change nothing, not even the scroll.
        if(this.adapter.isSelectable(selectedIndex)) {
            this.adapter.setSelectedPosition(selectedIndex, hasIntensity);
            this.skuPanel.selectColorSku(this.adapter.getItem(selectedIndex).getSku());
            if(needStylize) {
                // The bar is reset to DEFAULT_OPTIONS' intensity before applying, so a newly
                // picked palette starts at that value rather than the old one.
                this.intensityBar.setProgress(this.skuPanel.queryColor(DEFAULT_OPTIONS).getIntensity());
                this.applyAndStylize(true, true, hasIntensity);
            }

            RecyclerViewHelper.scrollToPosition(this.colorGrid, selectedIndex);
        }

    }

    /**
     * Marks the position, clears the controller's colour selection and optionally applies. With
     * position 0, applying stores ColorSku.NONE at intensity 0. It then scrolls and hides the
     * adjust button and the bar.
     */
    private void selectNone(int selectedIndex, boolean hasIntensity, boolean needStylize) {
        this.adapter.isSelectable(selectedIndex);
        this.adapter.setSelectedPosition(selectedIndex, hasIntensity);
        this.skuPanel.clearColorSelection();
        if(needStylize) {
            this.applyAndStylize(true, true, hasIntensity);
        }

        RecyclerViewHelper.scrollToPosition(this.colorGrid, selectedIndex);
        this.setupQuickLaunch();
    }

    private void setupQuickLaunch() {
        this.hideAdjustControls();
        // INVISIBLE, not GONE, so the bar keeps its layout space while hidden.
        this.intensityBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the editor's colour adjust (picker) button.
     */
    private void hideAdjustControls() {
        final EditViewActivity activity = this.getEditViewActivity();
        if (activity != null) {
            activity.setColorPickerButtonVisible(false);
        }
    }

    @Override
    protected void onPanelHidden() {
        // Clearing selectedSku makes the following reload rebuild the adapter and fetch palettes
        // again, without applying.
        this.selectedSku = null;
        this.loadPalettes(false, false, (DataEditCenter)null, OnFinishedCallback.NO_OP);
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if(event.isStateChanged()) {
            // Only a real state change restores the SKU controller and then reloads. Restore
            // errors are swallowed by the empty consumer, and the disposable is tracked by the
            // panel.
            this.addDisposable(this.skuPanel.restoreState(state).subscribe(() -> {
                this.initEditSession(state);
            }, Functions.emptyConsumer()));
        }
    }

    /**
     * Reloads with reset true using the restored state's edit data, so a state without foundation
     * data selects the no-palette entry.
     */
    private void initEditSession(SessionState state) throws Exception {
        this.updateSkuPanel(this.skuPanel);
        this.loadPalettes(false, true, state.getDataEdit(), OnFinishedCallback.NO_OP);
    }

    @Override
    public void onDestroyView() {
        // Forces the next view to rebuild the adapter, since the old grid belongs to the destroyed
        // view.
        this.selectedSku = null;
        super.onDestroyView();
    }

    private static int getSkuIntensity(DataEditCenter.MakeupData item) {
        // Intensity of the item's single colour, used to seed the bar from template data.
        return item.getColor().getIntensity();
    }

    /**
     * Stores the selected palette, color and intensity in the edit session and runs the stylist.
     *
     * @param reset    passed on to the stylist task
     * @param stylize  whether to run the full beautifier task
     * @param fromUser whether to keep the current intensity mode
     */
    private void applyAndStylize(boolean reset, boolean stylize, boolean fromUser) {
        SkuController.ColorSku selectedPalette;
        YMKPrimitiveData.Color pair;
        int selectedPosition = this.adapter.getSelectedPosition();
        // Position above 0 copies the palette's first colour with the bar's intensity. Example:
        // bar at 40 on position 3 stores that colour at intensity 40. Position 0 stores colour 0
        // at intensity 0.
        if(selectedPosition > 0) {
            selectedPalette = this.adapter.getItem(selectedPosition).getSku();
            List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(selectedPalette.getData());
            pair = new YMKPrimitiveData.Color(colors.get(0));
            pair.setIntensity(this.intensityBar.getProgress());
        } else {
            selectedPalette = SkuController.ColorSku.NONE;
            pair = new YMKPrimitiveData.Color(0);
            pair.setIntensity(0);
        }
        this.updateSkuPanel(this.skuPanel);
        // An enabled picker overrides the palette colour with its own first colour and intensity.
        if(this.colorPicker.isEnabled()) {
            YMKPrimitiveData.Color colorSlider = new YMKPrimitiveData.Color(this.colorPicker.getColors().get(0));
            colorSlider.setIntensity(this.colorPicker.getColors().get(0).getIntensity());
            this.savePaletteEdit(selectedPalette, colorSlider, fromUser);
        } else {
            this.savePaletteEdit(selectedPalette, pair, fromUser);
            // Re-evaluates the picker from the data just saved, so choosing the no-palette entry
            // disables it through NO_SKU.
            this.updateColorPicker(this.getEditSession().getFoundationData());
        }

        // A full stylize applies makeup with preview and history and uses the Stylist's stylize
        // callback. Otherwise it runs preview only with no callback.
        BeautifierTaskInfo.Builder builder = stylize?BeautifierTaskInfo.builder().applyMakeup().withPreview().withHistory():BeautifierTaskInfo.builder().withPreview();
        BeautifierTaskInfo taskBundle = builder.build();
        this.applyStyle((new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(this.getEditSession()), taskBundle)).setCallback(stylize?Stylist.getInstance().stylizeCallback:null).setResetAll(reset).build());
    }

    /**
     * Builds fresh FoundationData for the selection's SKU, or NO_SKU when position 0 is selected,
     * with the palette id, colour and intensity. The intensity mode is copied from the session's
     * previous foundation data only when needReset is true and such data exists; otherwise it is
     * NORMAL.
     */
    private void savePaletteEdit(SkuController.ColorSku selection, YMKPrimitiveData.Color pair, boolean needReset) {
        DataEditCenter.FoundationData data = new DataEditCenter.FoundationData(!this.setupColorPickerButton()? selection.getSku():SkuManager2.NO_SKU);
        data.setPaletteGuid(selection.getId());
        data.setColor(pair);
        data.setIntensity(pair.getIntensity());
        data.setIntensityMode(needReset && this.getEditSession().getFoundationData() != null? this.getEditSession().getFoundationData().getIntensityMode():YMKPrimitiveData.FoundationIntensityMode.NORMAL);
        this.getEditSession().setFoundationData(data);
    }

    // Raises the intensity by 20, capped at 100, and applies it again.
    void createTemplate() {
        // Holds the bar's progress, not an index. Example: 85 becomes 100 and is re-applied; at
        // 100 or above nothing runs.
        int selectedPaletteIndex = this.intensityBar.getProgress();
        if(selectedPaletteIndex < 100) {
            selectedPaletteIndex = Math.min(selectedPaletteIndex + 20, 100);
            this.intensityBar.setProgress(selectedPaletteIndex);
            this.applyAndStylize(true, true, false);
        }

    }

    @Override
    public void onItemCountChanged(SkuController skuPanel, int selectction) {
        super.onItemCountChanged(skuPanel, selectction);
        // Shows the bubble when the count is non-zero and either no adapter exists yet or a real
        // palette is selected. Otherwise it hides it.
        if(selectction != 0 && (this.adapter == null || !this.setupColorPickerButton())) {
            this.helper.show(skuPanel.getSelectedSku());
        } else {
            this.helper.hide();
        }

    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return this.skuListener;
    }

    /**
     * Called before user-initiated selections and intensity commits so the apply is marked before
     * the edit runs.
     */
    private static void recordApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Run by loadPalettes after restoreSelection. NO_OP is used when the caller needs no
     * follow-up.
     */
    private interface OnFinishedCallback {
        OnFinishedCallback NO_OP = new OnFinishedCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    // Closes the given session once the callback is done.
    private abstract static class ClosingTask<Result> extends CallbackAdapter<Result> {
        /**
         * Session handed in by the caller and closed in onDone.
         */
        final Session closeable;

        ClosingTask(Session closeable) {
            this.closeable = closeable;
        }

        @Override
        public void onDone() {
            this.closeable.close();
        }
    }
}
