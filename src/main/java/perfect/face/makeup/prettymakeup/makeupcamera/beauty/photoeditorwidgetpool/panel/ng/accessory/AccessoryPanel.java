/*
 * Drives an accessory editing panel: the user picks a pattern, then a color (mask) for it, and the
 * choice is previewed and applied to the photo through the Stylist. Patterns come from the SKU
 * controller's item set and are loaded on an I/O thread into a pattern adapter. Choosing a pattern
 * loads that pattern's panel data into a color adapter and sets the stylist's pattern and mask. A
 * BeautifierTaskInfo is then built and run as a StylistTask in the subclass's slot. Dragging the
 * on-photo accessory view and lifting the finger pushes the drawn parameters into the stylist and
 * applies a new task. The `updating` flag and the abstract hooks tie the steps together, and most
 * methods assume onActivityCreated has already built the views and the SKU controller.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.lang.StringNormalizer;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.MoreMakeupButton;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuCatalog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview.AccessoryView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ReadyStateProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.TaskInfoProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.TopToolBar;

import ui.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

/**
 * Subclasses supply the pattern id, mask, slot, edit centers, editor state and SKU hooks through
 * the abstract methods. isGateOpen answers for the palette adapters, and isLoaded reports
 * readiness once the first pattern load has finished.
 */
abstract class AccessoryPanel extends EditingSessionPanel implements PaletteAdapterHost.Gate, ReadyStateProvider, TaskInfoProvider {
    /**
     * Taken from Stylist.getInstance() once in the constructor. Some methods below call
     * Stylist.getInstance() directly instead of using this field.
     */
    protected final Stylist stylist;
    /**
     * Child positions follow the tab order in initCategoryTabs: the pattern list is child 0 and
     * the color list is child 1. Several paths reset the flipper to 0 to return to the pattern
     * list.
     */
    private ViewFlipper categoryFlipper;
    private AccessoryPatternAdapter patternAdapter;
    private AccessoryColorAdapter colorAdapter;
    private RecyclerView patternRecycler;
    private RecyclerView colorRecycler;
    private FeatureTabUnit.PatternTab tabListener;
    private FeatureTabUnit featureTabUnit;
    /**
     * True once an edit has been started by loadTaskInfo or loadCustom. Selecting a pattern or
     * color, or lifting a finger on the accessory view, clears it. While false, loadTaskInfo
     * starts a new edit and loadCustom calls beginEdit. While true, loadTaskInfo defers to the
     * parent class and loadCustom continues the current edit.
     */
    private boolean updating;

    private MoreMakeupButton moreButtonUnit;
    /**
     * Stays true until loadInitialState has done its first full reset and apply. isLoaded returns
     * its negation.
     */
    private boolean firstLoad;
    /**
     * Built in initSkuManager, which runs from onActivityCreated. Nearly every method dereferences
     * it, so none of them may run before that.
     */
    SkuController skuManager;
    /**
     * Handed out by getSkuPanelMode. Its color-picker refresh goes to the subclass's
     * setupColorPicker.
     */
    private final SkuPanel.SkuPanelChangeListener skuListener = new SkuPanelCallback() {
        @Override
        public SkuController getPrimarySkuPanel() {
            return skuManager;
        }

        @Override
        public void refreshColorPicker() {
            setupColorPicker();
        }
    };

    AccessoryPanel() {
        stylist = Stylist.getInstance();
        // The first pattern load uses this flag to do a full resetPanel and applyPatternAsync
        // instead of a plain reselect.
        firstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_accessory, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are wired only after the activity exists, because initAccessoryView looks up the
        // activity's top tool bar and pan-zoom viewer.
        super.onActivityCreated(savedInstanceState);
        setupButtonsInternal();
    }

    /**
     * Unlocks the stylist, builds the subclass template, then drops queued tasks and cancels
     * running ones so no earlier work overwrites the reset. When there is no editor state, every
     * accessory drawing for this beauty mode is hidden. With setupPreview, the stylist's pattern
     * is pointed at the adapter item whose id matches the current product. If that id is not in
     * the list (index -1), the pattern is left as it was.
     */
    private void resetPanel(boolean setupPreview) {
        stylist.setLocked(false);
        createTemplate();
        stylist.clearPendingTasks();
        stylist.cancelAll();
        clearAccessoryDrawing();

        if (getEditorState() == null) {
            for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode())) {
                AccessoryDrawingCtrl.get(type).setVisible(false);
            }
        }
        setPanelEnabled(true);
        getEditingTools().setEnabled(true);

        if (setupPreview) {
            String patternId = skuManager.getCurrentProduct().getId();
            int index = patternAdapter.indexOf(patternId);
            if (index != -1) {
                AccessoryPatternAdapter.PatternItem item = patternAdapter.getItem(index);
                Stylist.getInstance().setPattern(item.getPatternData());
                updateCompareButton();
            }
        }
    }

    /**
     * Requires non-null panel data with at least one entry and a non-null first mask; otherwise
     * the stylist's mask is not touched. When that holds, the mask at index is used, not the first
     * one. For example, with three masks and index 2, the pattern gets getMask(2).
     */
    private void setMaskForIndex(String pattern, PanelDataCenter.PanelData panelData, int index) {
        if (panelData != null && panelData.size() > 0 && panelData.getMask(0) != null) {
            stylist.setMask(pattern, panelData.getMask(index));
        }
    }

    /**
     * When the subclass has a pattern id, it is recorded as the session's single name, selected
     * without reloading, and the stylist gets the selected item's pattern. Otherwise the current
     * product's id is selected. The pattern id is then read from the selection, or from EMPTY when
     * nothing is selected. That pattern's color data is loaded asynchronously before the mask and
     * preview are applied.
     */
    private void applyPatternAsync(boolean force) {
        if (!TextUtils.isEmpty(getPatternId())) {
            StatusManager.getCurrent().setSingleName(getPatternId());
            setActivePattern(getPatternId(), false);
            SkuController.PatternData data = patternAdapter.hasSelection() ? patternAdapter.getSelectedItem().getPatternData() : SkuController.PatternData.EMPTY;
            Stylist.getInstance().setPattern(data);
        } else {
            setActivePattern(skuManager.getCurrentProduct().getId(), false);
        }
        final String pattern;
        if (patternAdapter.hasSelection()) {
            SkuController.PatternData data = patternAdapter.getSelectedItem().getPatternData();
            pattern = data.getId();
        } else {
            pattern = SkuController.PatternData.EMPTY.getId();
        }
        // The subscription is registered through addDisposable. force travels through to
        // updatePreview, where it decides whether the second pass commits at final quality.
        addDisposable(loadPanelData(pattern).subscribe(() -> applyMaskAndRefresh(pattern, force), RxErrorHandlers.DEFAULT));
    }

    /**
     * The subclass's mask takes priority. When it is null and there is a pattern, the first mask
     * of the freshly loaded color data is used instead. After that, the color list selection
     * follows the stylist's mask and the preview is rebuilt.
     */
    private void applyMaskAndRefresh(String pattern, boolean force) throws Exception {
        YMKPrimitiveData.Mask mask = getMask();
        if (mask == null && pattern != null) {
            setMaskForIndex(pattern, colorAdapter.getDefault(), 0);
        } else {
            stylist.setMask(pattern, mask);
        }
        loadColorSelection(pattern);
        updatePreview(force);
    }

    // Returns -1 when the current image state cannot be read.
    static int getFaceIndexSafe() {
        try {
            // Every task built by newTaskInfoBuilder takes its face index from here, so a failed
            // read sends -1 into those tasks.
            return KernelFacade.getCurrentImageState().selectedIndex;
        } catch (Throwable e) {
            Log.e("AccessoryPanel", "faceIndex exception: " + e);
            return -1;
        }
    }

    /**
     * Runs in two passes. The first is a forced task on the subclass's edit center with edit info.
     * If it succeeds while the panel is still available, the pattern is reselected and a second
     * forced task runs in the panel slot. Failures of the first pass are ignored, and then no
     * second pass runs.
     */
    private void updatePreview(boolean force) {
        if (!hasAccessorySelected()) {
            // With no selected product pattern, all accessory drawings are cleared before the
            // per-type reset below.
            AccessoryDrawingCtrl.clearAll();
        }
        clearAccessoryDrawing();

        BeautifierTaskInfo taskInfo = newTaskInfoBuilder().getEditInfo().build();
        Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(getEditCenter(), taskInfo).setForced(true).build();

        applyStyle(task, new CallbackAdapter<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                if (isPanelAvailable()) {
                    applyAfterPreview(force);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }

            private void applyAfterPreview(boolean commit) {
                // The selection is restored after the first pass so the stylist's pattern matches
                // the adapter before the slot task is built.
                setActivePattern(getPatternId(), false);
                SkuController.PatternData data = patternAdapter.hasSelection()
                        ? patternAdapter.getSelectedItem().getPatternData()
                        : SkuController.PatternData.EMPTY;
                Stylist.getInstance().setPattern(data);

                // Without an editor state, only the pattern is restored and no slot task is
                // applied.
                if (getEditorState() == null) {
                    return;
                }
                BeautifierTaskInfo.Builder builder = newTaskInfoBuilder();
                // Only a forced preview opens a new edit at final quality. A plain preview
                // (loadDefault passes false) builds the task info without beginEdit.
                if (commit) {
                    builder.beginEdit().withFinalQuality();
                }
                BeautifierTaskInfo info = builder.build();
                // The stylist is prepared before each slot task, as it is in applyTaskInfo and
                // updatePreviewAndToolBar.
                stylist.prepare();
                getEditingTools().setEnabled(true);
                Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSource()), info)
                        .setSlot(getSlot())
                        .setForced(true)
                        .build();
                applyStyle(task);
            }
        });
    }


    /**
     * The recycler views are found before anything that uses them. The flipper, tab unit and
     * pattern tab used by loadPatterns and loadInitialState are created before the SKU controller
     * whose change callback calls loadPatterns.
     */
    private void setupButtonsInternal() {
        findPanelView(R.id.editingManualButton).setVisibility(View.GONE);
        patternRecycler = (RecyclerView) findPanelView(R.id.patternRecyclerView);
        colorRecycler = (RecyclerView) findPanelView(R.id.colorRecyclerView);
        setupMoreButton();
        initAccessoryView();
        initCategoryTabs();
        initSkuManager();
    }

    private void setupMoreButton() {
        moreButtonUnit = new MoreMakeupButton(findPanelView(R.id.moreButtonView), getBeautyMode());
        // The extra click listener is throttled through ToolBarHelper.wrap, so repeated taps
        // within 400 ms are dropped.
        moreButtonUnit.setExtraClickListener(getToolBarHelper().wrap(this::onMoreClick));
    }

    private void onMoreClick(View view) {
        // Clears the pattern selection and any delete barrier before leaving for the download
        // page, so the list does not show a stale choice on return.
        patternAdapter.deselectAll();
        hideBarrier();
        skuListener.onMoreClicked();
        openDownloadPage();
    }

    private void updateMoreVisibility() {
        moreButtonUnit.setButtonVisibility(isMoreVisible() ? View.VISIBLE : View.GONE);
    }

    private boolean isMoreVisible() {
        // The More button is hidden whenever the SKU controller is inactive, and always in HAT
        // mode.
        return skuManager.isActive() && getBeautyMode() != BeautyMode.HAT;
    }

    private void initAccessoryView() {
        ImageViewer imageViewer = (ImageViewer) StringNormalizer.getContentRoot(getActivity()).findViewById(R.id.panZoomViewer);
        View topBar = getActivity().findViewById(R.id.topToolBar);
        // The preview area is padded by the top bar's height at the top and by the bottom bar
        // height plus the minimum panel height at the bottom. This keeps the drawable region
        // between the two bars.
        View panelView = findPanelView(R.id.accessoryPreviewView);
        panelView.setPadding(
                0, topBar.getHeight(), 0,
                (int) ResourceUtils.sumDimensions(R.dimen.edit_bottom_bar_height, R.dimen.edit_panel_min_height));
        AccessoryView view = (AccessoryView) panelView.findViewById(R.id.accessoryView);
        view.setOnDeleteClickListener(new AccessoryView.DeleteClickListener() {
            @Override
            public void onDeleteClick() {
                // Deleting clears the apply event, re-enables the bar, returns the flipper to the
                // pattern list, and then posts the actual clearing to the UI thread.
                AccessoryPanel.resetApplyEvent();
                AccessoryPanel.this.getToolBarHelper().clearAll();
                if (categoryFlipper.getDisplayedChild() != 0) {
                    categoryFlipper.setDisplayedChild(0);
                }
                Globals.runOnUiThread(this::clearCallback);
            }

            private void clearCallback() {
                clearAccessory();
            }

            @Override
            public boolean isDeleteEnabled() {
                // The delete control works only while the top bar is enabled, so it is locked out
                // while a task has disabled the bar.
                return AccessoryPanel.this.getToolBarHelper().isEnabled();
            }
        });
        view.setImageViewer(imageViewer);
        AccessoryDrawingCtrl.setView(view);
        view.setOnTouchListener(new AccessoryView.TouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift does anything; every other event is consumed. In order, the
                // drawn parameters are pushed to the stylist, updating is cleared so the next load
                // starts a new edit, and the task is committed.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    applyAccessories();
                    updating = false;
                    commitAccessories();
                }
                return true;
            }

            // Types that VenusHelper does not support are skipped. For each other type, the drawn
            // parameters are stored both in AccessoryDrawingCtrl and in the stylist, and then the
            // on-screen drawing is hidden and reset.
            private void applyAccessories() {
                for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode())) {
                    if (!VenusHelper.getInstance().isSupported(type)) {
                        continue;
                    }
                    AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.get(type);
                    NativeMakeupParams params = ctrl.getParams();
                    AccessoryDrawingCtrl.setParams(type, params);
                    ctrl.setVisible(false);
                    ctrl.reset();
                    Stylist.getInstance().setAccessoryParams(type, params);
                }
            }

            private void commitAccessories() {
                // The selection check runs on the background scheduler because it queries
                // PanelDataCenter. Its result comes back on the main thread, where the task is
                // applied.
                addDisposable(Single.fromCallable(this::checkHasAccessory)
                        .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onCommit, RxErrorHandlers.DEFAULT));
            }

            private Boolean checkHasAccessory() throws Exception {
                return AccessoryPanel.this.hasAccessorySelected();
            }

            private void onCommit(Boolean hasAccessory) throws Exception {
                // Applies the task only if the panel is still available when the result arrives
                // and an accessory is actually selected.
                if (isPanelAvailable() && hasAccessory) {
                    AccessoryPanel.this.applyCurrentTaskAsync();
                }
            }
        });
    }

    private boolean isPanelAvailable() {
        // True only when both the hosting activity and this fragment pass PermissionChecker.
        return PermissionChecker.both(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)).pass();
    }

    private boolean hasAccessorySelected() {
        // Requires a non-empty current product id that PanelDataCenter knows as a pattern. An
        // empty id therefore means no accessory.
        return !TextUtils.isEmpty(skuManager.getCurrentProduct().getId())
                && PanelDataCenter.hasPattern(skuManager.getCurrentProduct().getId());
    }

    /**
     * Order matters here. The selection and tabs are cleared, the drawings are wiped, and then the
     * controller and stylist are set to the EMPTY pattern. Only after that does
     * updatePreviewAndToolBar apply a task without the accessory.
     */
    private void clearAccessory() {
        deselectPattern();
        updateTabVisibility((PanelDataCenter.PanelData) null);
        AccessoryDrawingCtrl.clearAll();
        resetSelection();
        updatePreviewAndToolBar();
    }

    private void resetSelection() {
        // Both the controller and the stylist are set to EMPTY so the next task and the SKU state
        // agree.
        skuManager.setPatternData(SkuController.PatternData.EMPTY);
        Stylist.getInstance().setPattern(SkuController.PatternData.EMPTY);
    }

    private void deselectPattern() {
        // Finds the first position the adapter reports as selected, sets it as the selected
        // position, scrolls it into view after layout, and stops. Nothing happens when no item is
        // selected.
        for (int i = 0; i < patternAdapter.getItemCount(); i++) {
            if (!patternAdapter.isSelected(i)) {
                continue;
            }
            patternAdapter.setSelectedPosition(i);
            RecyclerViewHelper.scrollToPositionAfterLayout(patternRecycler, i, true);
            break;
        }
    }

    private void initSkuManager() {
        // On each SKU change, the controller's default SKU is applied, the More button is
        // refreshed, and the patterns are reloaded into a new adapter.
        skuManager = new SkuController.SkuBuilder(this)
                .onChange((controller, skuMetadata, recycle) -> {
                    applySkuSelection(controller);
                    updateMoreVisibility();
                    // selectFirst is true when the subclass's pattern id differs from the current
                    // product. For example, pattern "A" with product "B" flips to the pattern list
                    // and, on the first load, resets the panel with a preview.
                    loadPatterns(!isSkuDownloaded(controller), false)
                            .subscribe(RxUtils.emptyObserver());
                })
                .build().getController();
    }

    private boolean isSkuDownloaded(SkuController controller) {
        // Compares the ids with StringNormalizer.isSameId, not plain equals.
        return StringNormalizer.isSameId(getPatternId(),
                controller.getCurrentProduct().getId());
    }

    @Override
    public void onItemCountChanged(SkuController controller, int position) {
        super.onItemCountChanged(controller, position);
        // A change in the number of items clears every accessory drawing and keeps the manual
        // button hidden.
        AccessoryDrawingCtrl.clearAll();
        findPanelView(R.id.editingManualButton).setVisibility(View.GONE);
    }

    private io.reactivex.Completable loadPatterns(boolean selectFirst, boolean recycle) {
        // The flip happens at once, when this method is called. Everything else waits for a
        // subscriber.
        if (selectFirst) {
            categoryFlipper.setDisplayedChild(0);
        }
        // The session is taken now and closed in doFinally, so it is released however the chain
        // ends.
        Session session = getSession();
        // The item set is fetched on an I/O thread and turned into adapter items. Afterwards,
        // loadInitialState runs on the main thread.
        return Single.fromCallable(this::fetchPatterns)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapCompletable(list -> buildPatternList(recycle, list))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromCallable(() -> loadInitialState(selectFirst)))
                .doFinally(session::close);
    }

    private List fetchPatterns() throws Exception {
        return skuManager.getItemSet();
    }

    private CompletableSource buildPatternList(boolean recycle, List itemSet) throws Exception {
        List catalog;
        // Only the SKU with id "Perfect" has its items merged with the SkuCatalog entries for this
        // beauty mode. Other SKUs use a copy of the item set.
        if ("Perfect".equals(skuManager.getSelectedSku().getId())) {
            catalog = SkuCatalog.mergeCatalog(getBeautyMode(), itemSet);
        } else {
            catalog = new ArrayList<>(itemSet);
        }
        // recycle refills the existing adapter. Otherwise a new adapter is created and its
        // listeners are attached.
        return recycle ? patternAdapter.loadItems(catalog).toCompletable() : setupPatternAdapter(catalog);
    }

    private Object loadInitialState(boolean selectFirst) throws Exception {
        // Always switches to the pattern tab first.
        featureTabUnit.selectTab(tabListener);
        if (firstLoad) {
            // The first load runs a full reset and apply. Later loads only reselect the current
            // product, reloading it when selectFirst is set.
            resetPanel(selectFirst);
            applyPatternAsync(selectFirst);
            firstLoad = false;
        } else {
            setActivePattern(skuManager.getCurrentProduct().getId(), selectFirst);
        }
        // Completable.fromCallable discards this return value; only completion or an exception
        // counts.
        return io.reactivex.Completable.complete();
    }

    @Override
    public boolean isLoaded() {
        return !firstLoad;
    }

    private io.reactivex.Completable setupPatternAdapter(List<SkuController.PatternData> pattern) {
        // A new adapter is created on each non-recycled load. It is attached to the recycler only
        // after its items are loaded and its listeners are set.
        patternAdapter = new AccessoryPatternAdapter(this, patternRecycler);
        return patternAdapter.loadItems(pattern)
                .toCompletable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromCallable(this::setupPatternListeners));
    }

    private Object setupPatternListeners() throws Exception {
        // The NONE view type clears the accessory and the PATTERN view type selects a pattern.
        patternAdapter.setTriggerListener(AccessoryPatternAdapter.ViewType.NONE.ordinal(), this::onNoneSelected);
        patternAdapter.setTriggerListener(AccessoryPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternSelected);
        SkuUnit unit = new SkuUnit(skuManager.getSkuPanel()) {
            @Override
            protected void onItemDeleted(boolean isSameDownloadPattern, String deleteProductId) {
                // When the deleted item was the downloaded pattern in use, the selected item is
                // reselected by name with a full reload.
                if (isSameDownloadPattern) {
                    setActivePattern(patternAdapter.getSelectedItem().getName(), true);
                }
            }
        };
        unit.attachDeletableItem(patternAdapter, new SkuUnit.DeleteCallback() {
            @Override
            public boolean canProceed() {
                // Deleting is allowed only while the edit activity exists and reports that it can
                // edit. A barrier covers the pattern list until the delete finishes.
                return canEdit();
            }

            @Override
            public void onFocusChanged(BarrierView.OnBarrierTouchListener callback) {
                showBarrier(patternRecycler, callback);
            }

            @Override
            public void onFinish() {
                hideBarrier();
            }
        });
        unit.attachItem(patternAdapter);
        patternRecycler.setAdapter(patternAdapter);
        return io.reactivex.Completable.complete();
    }

    private boolean onNoneSelected(final BaseRecyclerAdapter.BaseViewHolder holder) {
        // Tapping None when None is already selected does nothing, but the tap is still reported
        // as handled.
        if (holder.getPosition() != patternAdapter.getSelectedPosition()) {
            resetApplyEvent();
            clearAccessory();
        }
        return true;
    }

    private boolean onPatternSelected(final BaseRecyclerAdapter.BaseViewHolder holder) {
        resetApplyEvent();
        selectPattern(holder.getPosition());
        return true;
    }

    /**
     * Applies the color at position. The color is selected, updating is cleared, the pattern gets
     * the mask at that position, and the drawings are reset. The subclass is then told the pattern
     * changed, and a committing task runs.
     */
    private void setToolbarVisibility(int position) {
        colorAdapter.setSelectedPosition(position);
        updating = false;
        // Reads the name of the selected pattern item, so a pattern must already be selected.
        String pattern = patternAdapter.getItem(patternAdapter.getSelectedPosition()).getName();
        PanelDataCenter.PanelData data = colorAdapter.getDefault();
        setMaskForIndex(pattern, data, position);
        setPanelEnabled(true);
        clearAccessoryDrawing();
        onPatternChanged(pattern);
        updatePreviewAndToolBar();
    }

    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findPanelView(R.id.categoryFlipper);
        // The pattern tab is listed first and the color tab second. A tab's position is also the
        // flipper child it shows.
        FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int position, boolean force) {
                categoryFlipper.setDisplayedChild(position);
                if (colorRecycler != null) {
                    // After flipping, the color list is centered on its selected item.
                    RecyclerViewHelper.scrollToCenter(colorRecycler,
                            ((BaseRecyclerAdapter)colorRecycler.getAdapter()).getSelectedPosition());
                }
            }
        };

        this.tabListener = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int position, boolean force) {
                categoryFlipper.setDisplayedChild(position);
                if (patternRecycler != null) {
                    RecyclerViewHelper.scrollToCenter(patternRecycler,
                            ((BaseRecyclerAdapter)patternRecycler.getAdapter()).getSelectedPosition());
                }
            }
        };
        this.featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(tabListener, colorTab);
            }
        };
        this.featureTabUnit.bindTabs();
    }

    private void openDownloadPage() {
        // The subclass fills in the target. The extras then mark it as download-and-use without
        // returning to the main page.
        Intent intent = new Intent();
        configureIntent(intent);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        DownloadUseUtils.setDownloadAndUse(intent, true);
        startActivity(intent);
    }

    private io.reactivex.Completable loadPanelData(String pattern) {
        // The pattern's panel data is queried on an I/O thread and installed into a new color
        // adapter on the main thread. The result is composed with RxHangUpCompletable under the
        // same fragment and activity checks as isPanelAvailable.
        return Single.fromCallable(() -> loadPanelDataSync(pattern))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(this::setupColorAdapter)
                .compose(RxHangUpCompletable.create(
                        PermissionChecker.both(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity()))));
    }

    private static PanelDataCenter.PanelData loadPanelDataSync(String pattern) throws Exception {
        return PanelDataCenter.queryPanelData(pattern);
    }

    private CompletableSource setupColorAdapter(PanelDataCenter.PanelData colorSource) throws Exception {
        FragmentActivity activity = getActivity();
        // When the activity fails the check, nothing is installed and the previous color adapter
        // stays in place.
        if (PermissionChecker.forActivity(activity).pass()) {
            colorAdapter = new AccessoryColorAdapter(activity, colorSource);
            colorAdapter.setTriggerListener(AccessoryColorAdapter.ViewType.COLOR.ordinal(), this::onColorSelected);
            colorRecycler.setAdapter(colorAdapter);
            // The tabs appear only when an accessory is selected and the new color data has more
            // than one entry.
            updateTabVisibility(colorAdapter.getDefault());
        }
        return io.reactivex.Completable.complete();
    }

    private boolean onColorSelected(BaseRecyclerAdapter.BaseViewHolder holder) {
        // Tapping the color that is already selected is ignored and reported as not handled.
        if (holder.getPosition() == colorAdapter.getSelectedPosition()) {
            return false;
        }
        resetApplyEvent();
        setToolbarVisibility(holder.getPosition());
        return true;
    }

    private void selectPattern(final int position) {
        // Ignored when the panel is unavailable or the position is already selected.
        if (!isPanelAvailable() || position == patternAdapter.getSelectedPosition()) {
            return;
        }
        this.updating = false;
        final TopToolBar toolBar = getToolBar();
        // The top bar stays disabled until the pattern's color data has loaded. onPatternLoaded
        // re-enables it.
        toolBar.setEnabled(false);
        patternAdapter.setSelectedPosition(position);
        AccessoryPatternAdapter.PatternItem item = patternAdapter.getItem(position);
        item.markSelected();
        // The chosen item is pushed to the controller, the session name and the stylist in that
        // order, before its color data is loaded.
        skuManager.setPatternData(item.getPatternData());
        final String patternId = item.getName();
        StatusManager.getCurrent().setSingleName(patternId);
        Stylist.getInstance().setPattern(patternAdapter.getSelectedItem().getPatternData());
        loadPanelData(patternId).subscribe(RxUtils.completeObserver(() -> this.onPatternLoaded(toolBar, patternId)));
    }

    private void onPatternLoaded(TopToolBar toolBar, String patternId) throws Exception {
        // The bar is re-enabled before the availability check, so it never stays disabled if the
        // panel has gone away.
        toolBar.setEnabled(true);
        if (!isPanelAvailable()) {
            return;
        }
        loadColorSelection(patternId);
        // If the stylist already holds a mask for this pattern, that color is reapplied at the
        // position loadColorSelection found. Otherwise the pattern gets the first mask of its
        // color data.
        if (stylist.getMask(patternId) != null) {
            setToolbarVisibility(colorAdapter.getSelectedPosition());
        } else {
            this.setMaskForIndex(patternId, colorAdapter.getDefault(), 0);
            setPanelEnabled(true);
            clearAccessoryDrawing();
            onPatternChanged(patternId);
            updatePreviewAndToolBar();
        }
    }

    private void clearAccessoryDrawing() {
        // Resets every drawing for this beauty mode. clearAll and release are the other, separate
        // ways of clearing.
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode())) {
            AccessoryDrawingCtrl.get(type).reset();
        }
    }

    private void updateTabVisibility(PanelDataCenter.PanelData panelData) {
        // Example: data with one color, or null as passed by clearAccessory, hides the tab row.
        // With three colors and a selected product, the row is shown.
        boolean show = hasAccessorySelected() && panelData != null && panelData.size() > 1;
        findPanelView(R.id.tabContainerView).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateSelectionState() {
        // With no pattern selected (-1), or when the selected position reports itself selected,
        // the controller's SKU is started again with no item. Otherwise the controller's default
        // SKU is applied.
        int pattern = patternAdapter.getSelectedPosition();
        if (pattern == -1 || patternAdapter.isSelected(pattern)) {
            selectSku(skuManager.getSelectedSku().getId(), "");
        } else {
            applySkuSelection(skuManager);
        }
    }

    @Override
    public void maybeResetStylist(ImageStateChangedEvent event) {
        super.maybeResetStylist(event);
        SessionState newSessionState = event.getSessionState();
        // Events that do not change the state are ignored after the parent class has handled them.
        if (!event.isStateChanged()) {
            return;
        }
        // The SKU controller is reloaded for the new session state. Then the session is prepared
        // and the patterns and colors are reloaded.
        addDisposable(skuManager.loadFor(newSessionState).subscribe(this::refreshAfterLoad, RxErrorHandlers.DEFAULT));
    }

    private void refreshAfterLoad() throws Exception {
        prepareSession();
        refreshAfterLoadInner();
    }

    private void refreshAfterLoadInner() {
        // Reloads into a new adapter without selecting the first item, then loads the current
        // product's color data.
        loadPatterns(false, false).subscribe(RxUtils.completeObserver(this::refreshSelectionInner));
    }

    private void refreshSelectionInner() throws Exception {
        // Loads and installs the color data for the current product, then selects in it.
        addDisposable(loadPanelData(skuManager.getCurrentProduct().getId()).subscribe(this::refreshColorSelection, RxErrorHandlers.DEFAULT));
    }

    private void refreshColorSelection() {
        // When the subclass has a mask, the color list selects the editor state's mask. The SKU
        // selection is then brought in line.
        if (getMask() != null) {
            setColorSelection(getEditorState().getMask());
        }
        updateSelectionState();
    }

    private void updatePreviewAndToolBar() {
        final TopToolBar toolBar = getToolBar();

        // The top bar is disabled until the task's onDone, or until a failure while building the
        // task. Both paths re-enable it.
        toolBar.setEnabled(false);
        updateSelectionState();
        updateCompareButton();
        getEditingTools().setEnabled(true);
        try {
            // Opens a new edit at final quality and shows the accessory busy text while the task
            // runs.
            BeautifierTaskInfo info = newTaskInfoBuilder().beginEdit().withFinalQuality().build();
            stylist.prepare();
            Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSource()), info)
                    .setSlot(getSlot())
                    .setForced(true)
                    .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build();
            CallbackBinder.bind(applyStyle(task), new CallbackAdapter<BeautifierTaskInfo>() {
                @Override
                public void onDone() {
                    toolBar.setEnabled(true);
                }
            });
        } catch (Throwable e) {
            Log.g("AccessoryPanel", "updatePreview", e);
            toolBar.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after the first non-recycled pattern load, hence the null check.
        if (patternAdapter != null) {
            patternAdapter.resume();
        }
    }

    @Override
    protected io.reactivex.Completable prepareTemplate(TemplateSetting setting) {
        // applyTemplate reports whether a session was loaded. If it was, updating is cleared and
        // the patterns are reloaded with the first item selected. If not, updating is set and the
        // patterns are reloaded without a forced selection. Afterwards the More button and
        // selection are refreshed.
        return loadSkuSession(skuManager)
                .flatMapCompletable(this::onTemplateLoaded)
                .doOnComplete(this::onTemplateApplied);
    }

    private CompletableSource onTemplateLoaded(Boolean didLoadSession) throws Exception {
        this.updating = !didLoadSession;
        return loadPatterns(didLoadSession, false);
    }

    private void onTemplateApplied() throws Exception {
        updateMoreVisibility();
        updateSelectionState();
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> loadTaskInfo() {
        // The first call of an edit sets updating, refreshes the compare button and disables the
        // tools before running a begin-edit task.
        if (!updating) {
            this.updating = true;
            this.updateCompareButton();
            this.getEditingTools().setEnabled(false);
            BeautifierTaskInfo b = newTaskInfoBuilder().beginEdit().getEditInfo().build();
            Stylist.StylistTask t = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(this.getEditSource()), b).build();
            final SettableFuture f = SettableFuture.create();
            this.applyStyle(t, new CallbackAdapter<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo result) {
                    // A successful result is saved to the look history.
                    handleResult(result);
                }

                public void handleResult(BeautifierTaskInfo info) {
                    AccessoryPanel.this.saveLookState(info);
                }

                @Override
                public void onDone() {
                    // When the task is done, the parent class's load runs and the future completes
                    // with the requested info b, not with the task's result.
                    AccessoryPanel.super.loadTaskInfo();
                    f.set(b);
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
            return f;
        } else {
            // While an edit is already running, this mode's accessory overlays are released and
            // the parent class's result is returned.
            this.releaseFeatureRoom();
            return super.loadTaskInfo();
        }
    }

    private void applyCurrentTaskAsync() {
        // Opens a new edit for the current selection and applies it in the slot.
        applyTaskInfo(newTaskInfoBuilder().beginEdit().build());
    }

    @Override
    public void onPanelReset() {
        ((AccessoryView) findPanelView(R.id.accessoryView)).clear();
        AccessoryDrawingCtrl.setView(null);
        getEditingTools().setEnabled(false);
        clearAccessoryDrawing();
        setPanelEnabled(true);
        stylist.release();
        super.onPanelReset();
    }

    private void setActivePattern(String id, boolean forceReload) {
        // A null or empty id is looked up as "". The selection is cleared before the new position
        // is set.
        int index = patternAdapter.indexOf(TextUtils.isEmpty(id) ? "" : id);
        patternAdapter.clearSelection();
        if (index == -1) {
            // If the id is not in the list, nothing is selected when the list is empty or the
            // controller is inactive. Otherwise position 1 is used. For example, an unknown id in
            // a five-item list selects position 1.
            if (patternAdapter.getItemCount() <= 0 || !skuManager.isActive()) {
                return;
            }
            index = 1;
        }
        RecyclerViewHelper.scrollToCenter(patternRecycler, index);
        // forceReload runs the full selectPattern path, which loads the colors and applies a task.
        // Otherwise only the adapter's marker moves.
        if (forceReload) {
            selectPattern(index);
        } else {
            patternAdapter.setSelectedPosition(index);
        }
    }

    private void loadColorSelection(String pattern) {
        // Uses the stylist's mask for this pattern to find the color position. When there is no
        // mask, or it is not in the list, position 0 is used. For example, a mask at position 3
        // selects 3 and scrolls there.
        YMKPrimitiveData.Mask mask = stylist.getMask(pattern);
        int index = 0;
        if (mask != null) {
            int i = colorAdapter.indexOf(mask);
            if (i != -1) {
                index = i;
            }
        }
        colorAdapter.setSelectedPosition(index);
        colorRecycler.smoothScrollToPosition(index);
    }

    private void setColorSelection(YMKPrimitiveData.Mask mask) {
        // Unlike loadColorSelection, a mask that is not found clears the selection instead of
        // falling back to position 0.
        int index = colorAdapter.indexOf(mask);
        if (index == -1) {
            colorAdapter.clearSelection();
            return;
        }
        colorAdapter.setSelectedPosition(index);
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> loadCustom() {
        final SettableFuture f = SettableFuture.create();
        // Fails the future at once when the activity or the fragment is unavailable.
        if (!this.isPanelAvailable()) {
            f.setException(new Throwable("activity or panel is not available."));
            return f;
        } else {
            this.updateCompareButton();
            BeautifierTaskInfo.Builder builder = newTaskInfoBuilder().getEditInfo();
            // beginEdit is called only when no edit is running, so calls that follow extend the
            // same edit. updating is then set either way.
            if (!this.updating) {
                builder.beginEdit();
            }

            this.updating = true;
            final BeautifierTaskInfo b = builder.build();
            Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(this.getEditSource()), b).build();
            this.applyStyle(task, new CallbackAdapter<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo result) {
                    handleResult(result);
                }

                public void handleResult(BeautifierTaskInfo info) {
                    AccessoryPanel.this.saveLookState(info);
                }

                @Override
                public void onDone() {
                    // The future completes with the requested info once the task is done.
                    f.set(b);
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
            return f;
        }
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return skuListener;
    }

    @Override
    protected void onPanelHidden() {
        // Refills the existing adapter without selecting the first item.
        loadPatterns(false, true).subscribe(RxUtils.emptyObserver());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> loadDefault() {
        // Starts a non-committing preview and returns a plain info at once, without waiting for
        // it.
        updatePreview(false);
        BeautifierTaskInfo b = newTaskInfoBuilder().build();
        return Futures.immediateFuture(b);
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> loadPending() {
        return loadCustom();
    }

    private ListenableFuture<BeautifierTaskInfo> prepareSession() {
        if (getEditorState() != null) {
            getEditingTools().setEnabled(true);
        } else {
            onSkuSelected(skuManager.getSelectedSku());
        }

        // getEditorState is dereferenced here, so onSkuSelected must leave an editor state in
        // place when there was none.
        if (!getEditorState().isReady()) {
            getEditingTools().setEnabled(false);
        }

        configureSession();
        // The overlays are released before the default preview starts. The returned future is not
        // used by refreshAfterLoad.
        clearAccessoryStateAll();
        return loadDefault();
    }

    private void clearAccessoryStateAll() {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(getBeautyMode())) {
            // Releases each drawing for this beauty mode rather than only resetting it.
            AccessoryDrawingCtrl.get(type).release();
        }
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> loadSpecial() {
        // Once loadCustom's future completes, the tools are disabled and the drawings reset on the
        // completing thread, and the info is passed through unchanged.
        return Futures.transform(loadCustom(), this::finishLoad, MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo finishLoad(BeautifierTaskInfo result) {
        getEditingTools().setEnabled(false);
        clearAccessoryDrawing();
        return result;
    }

    private static void resetApplyEvent() {
        YMKApplyBaseEvent.reset();
    }

    private static BeautifierTaskInfo.Builder newTaskInfoBuilder() {
        // Every task info starts with the current face index, or with -1 when it cannot be read.
        return BeautifierTaskInfo.builder().setFaceIndex(getFaceIndexSafe());
    }

    @Override
    public boolean isGateOpen() {
        // The palette gate is open only while the panel is available and the top bar is not busy.
        return isPanelAvailable() && !getToolBar().isBusy();
    }

    private <V extends View> V findPanelView(int id) {
        // The cast to V is unchecked, so the caller's type must match the view's real class.
        return findViewOf(id);
    }

    /**
     * The top bar's editing tools, turned off while an accessory is being applied.
     */
    private TopToolBar getEditingTools() {
        return getTopToolbar();
    }

    private TopToolBar getToolBar() {
        // Returns the same bar as getEditingTools.
        return getTopToolbar();
    }

    private ToolBarHelper getToolBarHelper() {
        // A new helper on each call; it keeps no state of its own.
        return new ToolBarHelper();
    }

    /**
     * The session the accessory tasks copy their data from.
     */
    private DataEditCenter getEditSource() {
        return getEditSession();
    }

    private boolean canEdit() {
        final EditViewActivity activity = getEditViewActivity();
        // False when there is no edit activity.
        return activity != null && activity.canEdit();
    }

    /**
     * Lets go of this mode's accessory overlays once the panel defers to the parent's load.
     */
    private void releaseFeatureRoom() {
        clearAccessoryStateAll();
    }

    /**
     * Applies the accessory in this panel's slot with the given task.
     */
    private void applyTaskInfo(BeautifierTaskInfo info) {
        stylist.prepare();
        applyStyle(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSource()), info)
                .setSlot(getSlot())
                .setForced(true)
                .build());
    }

    /**
     * Loads the template's sku into the controller; true when a session was loaded.
     */
    private Single<Boolean> loadSkuSession(SkuController loader) {
        return applyTemplate(loader);
    }

    /**
     * Starts the accessory afresh on the SKU of skuId (the controller's own SKU when it has that
     * id); an empty itemGuid means no product of the SKU is picked yet.
     */
    private void selectSku(String skuId, String itemGuid) {
        final SkuMetadata selected = skuManager.getSelectedSku();
        final SkuMetadata sku = selected != null && selected.getId().equals(skuId)
                ? selected : perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2.getInstance().getSku(skuId, true);
        if (sku != null) {
            onSkuSelected(sku);
        }
    }

    /**
     * Shows the product page of the item the controller has selected.
     */
    private void applySkuSelection(SkuController controller) {
        applyDefaultSku(controller);
    }

    /**
     * The look state the accessory editor starts from: what the session holds for this accessory.
     */
    DataEditCenter.EditorState saveLookState() {
        return getEditorState();
    }

    /**
     * Keeps the applied accessory in the look and the history.
     */
    private void saveLookState(BeautifierTaskInfo info) {
        saveGlobalHistory(info);
    }

    /**
     * The top bar as the accessory preview uses it: throttled clicks, and deleting only while the
     * bar is usable.
     */
    private final class ToolBarHelper {
        /**
         * A click goes through only when getClickWrapper does not report the view as throttled
         * within a 400 ms window.
         */
        View.OnClickListener wrap(View.OnClickListener listener) {
            return v -> {
                if (!getClickWrapper().isThrottled(400L, java.util.concurrent.TimeUnit.MILLISECONDS, v)) {
                    listener.onClick(v);
                }
            };
        }

        /**
         * Back to a usable bar with no pending click, before the accessory is deleted.
         */
        void clearAll() {
            getClickWrapper().reset();
            getTopToolbar().setEnabled(true);
        }

        boolean isEnabled() {
            // Delete is allowed only while this returns true.
            return getTopToolbar().isEnabled();
        }
    }

    /**
     * Called by resetPanel after the stylist is unlocked and before pending tasks are cleared.
     */
    abstract void createTemplate();

    /**
     * Compared with the current product's id, and treated as no pattern when empty.
     */
    abstract String getPatternId();

    /**
     * Null makes applyMaskAndRefresh fall back to the first color mask.
     */
    abstract YMKPrimitiveData.Mask getMask();

    abstract void updateCompareButton();

    /**
     * The stylist slot every applied task targets.
     */
    abstract Stylist.StylistSlot getSlot();

    /**
     * Used only for the first, non-slot pass of updatePreview.
     */
    abstract DataEditCenter getEditCenter();

    /**
     * Null means there is no accessory state. resetPanel then hides the drawings, and
     * updatePreview skips its slot task.
     */
    abstract DataEditCenter.EditorState getEditorState();

    abstract void configureSession();

    /**
     * Called when a SKU is chosen from selectSku or prepareSession.
     */
    abstract void onSkuSelected(SkuMetadata metadata);

    abstract void setupColorPicker();

    abstract void configureIntent(Intent intent);

    /**
     * Called after the mask for patternId has been set and the drawings reset, before the
     * committing task.
     */
    abstract void onPatternChanged(String patternId);

    @Override
    public void onPositionSelected(int position) {
        // Scrolls to the position, then runs the full selection, which ignores the position if it
        // is already selected.
        patternRecycler.smoothScrollToPosition(position);
        selectPattern(position);
    }

    /**
     * resetPanel, onPanelReset and the pattern and color paths all call this with true.
     */
    abstract void setPanelEnabled(boolean enabled);
}
