/*
 * Runs the eye shadow editing panel. It keeps the shared eye shadow edit item in the
 * DataEditCenter in step with the palette list, the pattern list, the category strip, the palette
 * browser and the custom color picker, and re-renders the photo through applyEffect. A refresh
 * runs in stages: palettes load on a background thread (PaletteFetchCallback), then
 * initPaletteAndPattern resolves the palette selection, then patterns load (PatternFetchCallback),
 * which may write and apply the selection before calling endRefresh. While a refresh runs,
 * requestRefresh keeps only the newest requested mode and starts it from endRefresh. InitMode
 * flags decide which stages a refresh runs, and the save helpers report through SavingResult
 * whether they changed the edit item.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import com.pf.ymk.model.YMKFeatures;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.base.StringNormalizer;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.EyeShadowItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionStatus;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewAnimationUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.BaseViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.TriggerListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.FavoriteDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerCallback;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;

import ui.dialogs.AlertDialog;

/**
 * Answers the EditingSessionPanel hooks: getBeautyMode, onCreateView, onActivityCreated,
 * prepareTemplate, onItemCountChanged, onSkuListChanged, onImageStateChanged and getSkuPanelMode;
 * everything else is private wiring among the fields below.
 */
public final class EyeShadowPanel extends EditingSessionPanel {
    /**
     * Built in initPaletteBrowserAdapter; its palette and pattern holders are what the rest of the
     * panel treats as the current palette and pattern, and isPerfectStyle() chooses between the
     * two adapter kinds and most branches below.
     */
    SkuController skuController;
    /**
     * SKU whose palettes were last loaded into paletteAdapter; refresh compares it with the
     * controller's selected SKU to decide whether palettes must be reloaded. It starts null.
     */
    private SkuMetadata currentSku;
    private View paletteBrowserContainer;
    private RecyclerView categoryRecyclerView;
    private View paletteCategoryContainer;
    private RecyclerView paletteRecyclerView;
    private RecyclerView patternRecyclerView;
    private EyeShadowEditor editor;
    private EyeShadowPatternAdapter patternAdapter;
    /**
     * Replaced in initTabs on every palette reload, either by the editor's perfect-style adapter
     * or by an EyeShadowPaletteAdapter, so code that needs one kind checks with instanceof first.
     */
    private DefaultItemColorAdapter<? extends ColorItem, ?> paletteAdapter;
    private EyeShadowPaletteCategoryAdapter categoryAdapter;
    private ViewFlipper categoryFlipper;
    private EyeShadowTabUnit tabUnit;
    private SkuUnit skuUnit;
    private ColorPickerUnit colorPicker;
    private PreviewUnit previewUnit;
    private PaletteBrowser paletteBrowser;
    private ViewGroupHelper colorWidgetGroup;
    private ViewGroupHelper manualButtonGroup;
    /**
     * Set by beginRefresh and cleared by endRefresh; while it is true, requestRefresh defers
     * instead of starting a second refresh.
     */
    private boolean refreshing;
    /**
     * Token from PermissionChecker.tokenFor(this); refresh, fetchPatterns, applyEffect and the
     * palette select listener do nothing when pass() returns false.
     */
    private final PromisedTaskUtils.TokenTask rateLimiter = PermissionChecker.tokenFor(this);
    /**
     * At most one deferred refresh: a newer request overwrites an older one, and endRefresh runs
     * it once and resets it to a no-op.
     */
    private Runnable pendingRefresh = Runnables.doNothing();
    /**
     * Returned by getSkuPanelMode; it exposes skuController as the primary panel and sends the eye
     * shadow page-view event.
     */
    private final SkuPanel.SkuPanelChangeListener panelListener = new EditingSessionPanel.SkuPanelCallback() {
        @Override
        public SkuController getPrimarySkuPanel() {
            return skuController;
        }

        @Override
        public void logPageView() {
            (new FeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow)).send();
        }
    };

    /**
     * Loads the template's SKU into the controller; true when a session was loaded.
     */
    private io.reactivex.Single<Boolean> prepareSku(SkuController controller) {
        return applyTemplate(controller);
    }

    /**
     * The activity's busy indicator, shown after showDelayMs for at least minVisibleMs.
     */
    private Session openDelayedSession(long showDelayMs, int minVisibleMs) {
        final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity activity = getEditViewActivity();
        // When there is no activity, Session.NONE is returned so callers can still close the
        // result without a null check.
        return activity != null ? activity.openSession(showDelayMs, minVisibleMs) : Session.NONE;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.panel_eye_shadow, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The setup calls must stay in this order: skuController is built before
        // setupColorPickerButton and initTabs read it, tabUnit exists before the editor's index
        // listener can fire, paletteAdapter exists before initPaletteRecycler binds it,
        // categoryAdapter before initCategoryRecycler, and ensureEditData runs before
        // resetViewerBuffer reads the edit item.
        super.onActivityCreated(savedInstanceState);
        this.setupButtons();
        this.initPaletteBrowserAdapter();
        this.setupColorPickerButton();
        this.initEditor();
        this.initTabs();
        this.initPaletteRecycler();
        this.initPatternRecycler();
        this.initPatternRecyclerView();
        this.initCategoryAdapter();
        this.initCategoryRecycler();
        this.initPreviewUnitWrapper();
        this.initPreviewUnit();
        this.ensureEditData();
        this.resetViewerBuffer();
    }
    /**
     * One instance serves both as the color picker callback in resetViewerBuffer and as the
     * editor's ColorPickerHost in initEditor, so both see the same pickerHelper.
     */
    private final EyeShadowPanel.ColorPickerListener colorPickerListener = new EyeShadowPanel.ColorPickerListener();
    /**
     * Creates the color picker, links it to the editor's slider so both drive the same value, and
     * loads it with the colors of the current edit item.
     */
    private void resetViewerBuffer() {
        this.colorPicker = ColorPickerUnit.create(this, this.colorPickerListener);
        this.colorPicker.setSeekBarUnits(new SeekBarUnit[]{this.editor.getSliderUnit()});
        this.setColorPickerData(this.getEditData());
    }

    /**
     * An item with no colors disables the picker and leaves its previous colors untouched; only a
     * non-empty list is pushed into it.
     */
    private void setColorPickerData(EyeShadowItem item) {
        if (!CollectionUtils.isEmpty(item.getColors())) {
            this.colorPicker.setColors(item.getColors());
            this.colorPicker.setEnabled(true);
        } else {
            this.colorPicker.setEnabled(false);
        }

    }

    /**
     * The flipper child index equals the tab index (0 for palette, 1 for pattern) because both tab
     * handlers pass their index to setDisplayedChild; refreshTabState relies on child 0 meaning
     * the palette page.
     */
    private void setupButtons() {
        this.categoryFlipper = (ViewFlipper)this.findView(R.id.categoryFlipper);
        this.categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        this.categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());
        this.tabUnit = new EyeShadowTabUnit(this.getView()) {
            @Override
            void onPaletteTabSelected(View tabView, int index, boolean reSelected) {
                // While the editor is open, only a reselect of the palette tab leaves editing and
                // shows the SKU panel; a first selection keeps the editor open.
                if (EyeShadowPanel.this.editor.isEditing()) {
                    if (reSelected) {
                        EyeShadowPanel.this.editor.setEditing(false);
                        EyeShadowPanel.this.skuController.showSkuPanel();
                    }
                } else {
                    EyeShadowPanel.this.skuController.showSkuPanel();
                }

                this.setBrowserButtonVisible(EyeShadowPanel.this.skuController.isPerfectStyle());
                // The browser button is clickable on the palette tab only; onPatternTabSelected
                // turns it back off.
                this.setBrowserButtonClickable(true);
                EyeShadowPanel.this.categoryFlipper.setDisplayedChild(index);
                EyeShadowPanel.scrollToSelectedPosition(EyeShadowPanel.this.paletteRecyclerView);
            }

            @Override
            void onPatternTabSelected(View tabView, int index, boolean reSelected) {
                EyeShadowPanel.this.categoryFlipper.setDisplayedChild(index);
                // Uses the tab's reselect flag, so reselecting the pattern tab on a perfect-style
                // SKU reopens the editor.
                EyeShadowPanel.this.refreshTabState(reSelected);
                this.setBrowserButtonVisible(EyeShadowPanel.this.skuController.isPerfectStyle());
                this.setBrowserButtonClickable(false);
                EyeShadowPanel.scrollToSelectedPosition(EyeShadowPanel.this.patternRecyclerView);
            }

            @Override
            void onBrowserClick(View v) {
                EyeShadowPanel panel = EyeShadowPanel.this;
                // The browser selection is brought up to date before it is shown, so it matches
                // the editor's current colors.
                panel.syncPaletteBrowser(panel.skuController.getSelectedSku());
                EyeShadowPanel.this.paletteBrowser.show();
                (new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.UNFOLD)).send();
            }
        };
        this.tabUnit.initialize();
    }

    /**
     * Acts only while the pattern page (flipper child other than 0) is shown. For a perfect-style
     * SKU a reselect enters editing; for any other SKU the SKU panel is hidden and the preview
     * unit receives the controller's SKU.
     */
    private void refreshTabState(boolean reSelected) {
        if (this.categoryFlipper.getDisplayedChild() != 0) {
            if (this.skuController.isPerfectStyle()) {
                if (reSelected) {
                    this.editor.setEditing(true);
                    this.applyPendingPalette();
                }
            } else {
                this.skuController.hideSkuPanel();
                this.previewUnit.updateSku(this.skuController);
            }

        }
    }

    /**
     * Hides the SKU panel and redraws the preview only when a real palette row, not the none row,
     * is selected; otherwise the SKU panel stays visible.
     */
    private void applyPendingPalette() {
        if (!this.paletteAdapter.isNonePosition(this.paletteAdapter.getSelectedPosition()) && this.paletteAdapter.hasSelection()) {
            this.skuController.hideSkuPanel();
            this.refreshPreview();
        } else {
            this.skuController.showSkuPanel();
        }

    }

    private void initPaletteBrowserAdapter() {
        // Series change: show the product page, store the new SKU and run a SERIES_CHANGE refresh
        // through changeSku, then point the color picker at the new SKU guid. Item change: the
        // category strip is shown only for perfect-style SKUs.
        this.skuController = (new SkuController.SkuBuilder(this)).setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
            @Override
            public void onSeriesChange(SkuController controller, SkuMetadata skuMetadata, boolean isUserAction) {
                EyeShadowPanel.this.showSkuSelection(controller);
                EyeShadowPanel.this.changeSku(skuMetadata);
                EyeShadowPanel.this.colorPicker.setSkuGuid(skuMetadata.getGuid());
            }
        }).setItemCallback(new SkuController.SkuItemChangeCallback() {
            @Override
            public void onItemChanged(SkuController controller, SkuMetadata skuMetadata) {
                EyeShadowPanel.this.paletteCategoryContainer.setVisibility(SkuManager2.isPerfectStyle(skuMetadata) ? View.VISIBLE : View.GONE);
            }
        }).build().init();
    }

    /**
     * Controller first, edit data second, refresh last: the refresh reads the controller's
     * selected SKU and compares it with currentSku to decide that palettes must be reloaded.
     */
    private void changeSku(SkuMetadata sku) {
        this.skuController.setSku(sku);
        this.saveSku(sku);
        this.refresh(InitMode.SERIES_CHANGE);
    }

    private void setupColorPickerButton() {
        // Builds the SkuUnit used by the palette adapter and the palette browser; isDeleteAllowed
        // returns false for it.
        this.skuUnit = new SkuUnit(this.skuController.getOwner()) {
            @Override
            protected void onItemDeleted(final boolean showBrowser, final String skuGuid) {
                final Session session = EyeShadowPanel.this.openSession();
                // The busy session closes in doFinally, so it ends on error as well as on success.
                EyeShadowPanel.this.loadPalette(skuGuid).doFinally(session::close).subscribe(RxActions.fromAction(() -> {
                    this.finishLoading(showBrowser);
                }));
            }

            // With showBrowser the browser is expanded; otherwise, if the palette list has become
            // empty, the panel falls back to the 5-color category.
            private void finishLoading(boolean showBrowser) throws Exception {
                if (showBrowser) {
                    EyeShadowPanel.this.paletteBrowser.expand();
                } else {
                    if (EyeShadowPanel.this.paletteAdapter.isEmpty()) {
                        EyeShadowPanel.this.showFiveColorCategory();
                    }

                }
            }

            @Override
            protected boolean isDeleteAllowed() {
                return false;
            }
        };
    }

    /**
     * Click throttle for the category and browser views.
     */
    private ClickThrottler getCategoryView() {
        return getClickThrottler();
    }

    /**
     * Shows the product page of the controller's selected SKU.
     */
    private void showSkuSelection(SkuController controller) {
        updateSkuPanel(controller);
    }

    /**
     * Closes the product page: no SKU is selected.
     */
    private void clearSkuSelection() {
        stopPage();
    }

    /**
     * Only perfect-style SKUs have a browser selection. When the editor colors differ from the
     * palette's own colors the browser selection is cleared with ColorSku.NONE, otherwise it shows
     * the state's display SKU.
     */
    private void syncPaletteBrowser(SkuMetadata metadata) {
        if (SkuManager2.isPerfectStyle(metadata)) {
            EyeShadowEditor.ColorState state = this.editor.getColorState();
            boolean changed = this.hasColorChanges(state);
            this.paletteBrowser.selectPalette(changed ? ColorSku.NONE : state.getDisplaySku());
        }
    }

    @Override
    public void onItemCountChanged(SkuController controller, int panelChildIndex) {
        super.onItemCountChanged(controller, panelChildIndex);
        // Child 0 resets the editor, hides the manual button and color widgets, and rebuilds the
        // category list with its current category kept; any other child shows the manual button
        // again.
        if (panelChildIndex == 0) {
            this.editor.reset();
            this.setupPaletteBrowserContainer();
            this.setupPatternTab();
        } else {
            this.initWithEditorVisibility();
        }

        this.paletteCategoryContainer.setVisibility(!controller.isPerfectStyle() ? View.GONE : panelChildIndex);
    }

    private void setupPaletteBrowserContainer() {
        // The helper is built once on first use and reused afterwards; INVISIBLE keeps the
        // widgets' layout space.
        if (colorWidgetGroup == null) {
            colorWidgetGroup = ViewGroupHelper.of(getView(), R.id.editingManualButton, R.id.colorWidgets);
        }

        this.colorWidgetGroup.setVisibility(View.INVISIBLE);
    }

    private void initWithEditorVisibility() {
        // Built lazily like colorWidgetGroup, covering only the manual button.
        if (manualButtonGroup == null) {
            manualButtonGroup = ViewGroupHelper.of(getView(), R.id.editingManualButton);
        }

        this.manualButtonGroup.setVisibility(View.VISIBLE);
    }

    private void setupPatternTab() {
        // The category must be read before initCategoryAdapter replaces the adapter, because the
        // new adapter has no selection and getCurrentCategory would then return UNDEFINED.
        EyeShadowPanel.PaletteCategory category = this.getCurrentCategory();
        this.initCategoryAdapter();
        this.initCategoryRecycler();
        // findCategoryIndex falls back to the 3-color default and then to 0, so a category missing
        // from the new adapter still yields a valid position.
        int categoryIndex = findCategoryIndex(this.categoryAdapter, category);
        this.categoryAdapter.setSelectedPosition(categoryIndex);
        RecyclerViewHelper.scrollToPosition(this.categoryRecyclerView, categoryIndex, true);
    }

    /**
     * Runs on every palette reload, so listeners are registered on each new adapter; the recycler
     * must be rebound afterwards, which refresh does through initPaletteRecycler. On the first
     * call from onActivityCreated categoryAdapter is still null, so getCurrentCategory gives
     * UNDEFINED.
     */
    private void initTabs() {
        this.paletteAdapter = this.skuController.isPerfectStyle() ? this.editor.createPaletteAdapter(this.getActivity(), this.getCurrentCategory()) : new EyeShadowPaletteAdapter(this.getActivity());
        this.skuUnit.setAdapter(this.paletteAdapter);
        // The none row: choosing it when it is not yet selected clears the palette through
        // applyPaletteChange; reselecting it only updates the scroll.
        this.paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.NONE.ordinal(), new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                int position = holder.getItemPosition();
                if (position != EyeShadowPanel.this.paletteAdapter.getSelectedPosition()) {
                    EyeShadowPanel.this.paletteAdapter.setSelectedPosition(position);
                    EyeShadowPanel.resetApplyEvent();
                    EyeShadowPanel.this.applyPaletteChange();
                }

                EyeShadowPanel.this.updatePaletteScroll();
                return true;
            }
        });
        // One handler serves the palette rows and all five sub-palette color rows, so a tap on any
        // of them selects that row the same way.
        TriggerListener onPaletteSelected = holder -> {
            return this.onPaletteTriggered(holder);
        };
        this.paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.PALETTE.ordinal(), onPaletteSelected);
        this.paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), onPaletteSelected);
        this.paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), onPaletteSelected);
        this.paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), onPaletteSelected);
        this.paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), onPaletteSelected);
        this.paletteAdapter.setTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), onPaletteSelected);
    }

    /**
     * A new position resets the apply event, selects the palette, loads its patterns and scrolls
     * the browser to the same SKU; tapping the selected row only updates the expansion and scroll.
     */
    private boolean onPaletteTriggered(BaseViewHolder holder) {
        int position = holder.getItemPosition();
        if (position != this.paletteAdapter.getSelectedPosition()) {
            EyeShadowPanel.resetApplyEvent();
            this.selectPaletteAt(position);
            this.paletteBrowser.scrollToPalette(this.paletteAdapter.getItem(position).getSku());
        }

        this.updatePaletteScroll();
        return true;
    }

    /**
     * Applies to EyeShadowPaletteAdapter only and to a selected position above 0 inside the list,
     * so -1 and row 0 are skipped.
     */
    private void updatePaletteScroll() {
        int pos = this.paletteAdapter.getSelectedPosition();
        if (pos > 0 && this.paletteAdapter.getCount() > pos && this.paletteAdapter instanceof EyeShadowPaletteAdapter) {
            List<Integer> targetPositions = new ArrayList<>();
            targetPositions.add(pos);
            ColorItem selectedItem = this.paletteAdapter.getItem(pos);
            int subPalettePos = ((EyeShadowPaletteAdapter)this.paletteAdapter).findSubPalettePosition(selectedItem.getPaletteGuid());
            // If the sub-palette lookup returns the selected row itself, the next row is expanded
            // instead. Example: selected 3, lookup 3 gives expanded [3, 4] and a scroll to 4;
            // lookup 7 gives [3, 7] and a scroll to 7.
            targetPositions.add(subPalettePos == pos ? pos + 1 : subPalettePos);
            this.paletteAdapter.setExpandedPositions(targetPositions);
            int current = Math.max(targetPositions.get(0), targetPositions.get(1));
            RecyclerViewHelper.scrollIntoView(this.paletteRecyclerView, current);
        }

    }

    /**
     * Reached from the none row. It resets the editor colors, sets the pattern to NONE, writes the
     * palette and pattern to both the controller and the edit data, stores EMPTY_SKU and an empty
     * color list, reloads patterns with UPDATE_ITEMS, applies the full style and closes the
     * product page.
     */
    private void applyPaletteChange() {
        ColorSku selectedPalette = this.paletteAdapter.getSelectedItem().getSku();
        PatternData selectedPattern = PatternData.NONE;
        this.editor.resetColorState();
        if (this.skuController.isPerfectStyle()) {
            this.editor.setPalette(selectedPalette);
            this.editor.setPattern(selectedPattern, null);
        }

        this.patternAdapter.clearSelection();
        this.skuController.setPaletteHolder(selectedPalette);
        this.savePaletteId(selectedPalette);
        this.skuController.setPatternHolder(selectedPattern);
        this.savePatternId(selectedPattern);
        this.saveSku(SkuManager2.EMPTY_SKU);
        this.saveColors(Collections.emptyList());
        this.fetchPatterns(InitMode.UPDATE_ITEMS);
        this.applyEffect(true, true);
        this.clearSkuSelection();
    }

    /**
     * Looks the views up again on each call, because initCategoryAdapter builds a new adapter that
     * must be attached to the recycler.
     */
    private void initCategoryRecycler() {
        this.paletteCategoryContainer = this.findView(R.id.eyeshadow_palette_category_container);
        this.categoryRecyclerView = (RecyclerView)this.paletteCategoryContainer.findViewById(R.id.theGridView);
        this.categoryRecyclerView.setAdapter(this.categoryAdapter);
    }

    /**
     * A new adapter starts with no selection, so callers that need the old category read it before
     * calling this.
     */
    private void initCategoryAdapter() {
        this.categoryAdapter = new EyeShadowPaletteCategoryAdapter(this.getActivity());
        this.categoryAdapter.setTriggerListener(EyeShadowPaletteCategoryAdapter.ViewType.CATEGORY.ordinal(), new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                // Selecting a category switches to PERFECT_STYLE_SKU through changeSku; its
                // SERIES_CHANGE refresh reloads palettes, and loadPalettes reads this newly
                // selected category's color count.
                EyeShadowPaletteCategoryAdapter.CategoryItem item = EyeShadowPanel.this.categoryAdapter.getItem(holder.getItemPosition());
                EyeShadowPanel.this.skuController.logCategoryClick(item.category.eventName);
                EyeShadowPanel.this.categoryAdapter.setSelectedPosition(holder.getItemPosition());
                EyeShadowPanel.this.paletteCategoryContainer.setVisibility(View.GONE);
                EyeShadowPanel.this.changeSku(SkuManager2.PERFECT_STYLE_SKU);
                EyeShadowPanel.this.skuController.notifyCategoryChanged();
                return true;
            }
        });
    }

    /**
     * Patterns are fetched with BUILD_IMAGE, whose DO_APPLY flag makes PatternFetchCallback write
     * and apply the palette and pattern once the patterns arrive.
     */
    private void selectPaletteAt(int position) {
        this.paletteAdapter.setSelectedPosition(position);
        this.setPatternDataWrapper(this.paletteAdapter.getSelectedItem().getSku());
        this.fetchPatterns(InitMode.BUILD_IMAGE);
    }

    /**
     * Sets the palette holder and flags it as changed in one step; every palette selection in this
     * class goes through here.
     */
    private void setPatternDataWrapper(ColorSku paletteSku) {
        this.skuController.setPaletteHolder(paletteSku);
        this.skuController.setPaletteChanged(true);
    }

    private void initPaletteRecycler() {
        this.paletteRecyclerView = (RecyclerView)this.findView(R.id.paletteRecyclerView);
        this.paletteRecyclerView.setAdapter(this.paletteAdapter);
    }

    /**
     * Passes patternRecyclerView as it is at call time; on the first run initPatternRecyclerView
     * assigns that field only afterwards.
     */
    private void initPatternRecycler() {
        this.patternAdapter = new EyeShadowPatternAdapter(this, this.patternRecyclerView);
        this.patternAdapter.setTriggerListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                // A pattern needs a palette to color it, so with no selection (-1) or the none row
                // the first palette row is selected first.
                int paletteIndex = EyeShadowPanel.this.paletteAdapter.getSelectedPosition();
                if (paletteIndex == -1 || EyeShadowPanel.this.paletteAdapter.isNonePosition(paletteIndex)) {
                    EyeShadowPanel.this.paletteAdapter.setSelectedPosition(EyeShadowPanel.this.paletteAdapter.getFirstPalettePosition());
                    EyeShadowPanel.this.updatePaletteScroll();
                }

                int position = holder.getItemPosition();
                if (position != EyeShadowPanel.this.patternAdapter.getSelectedPosition()) {
                    EyeShadowPanel.resetApplyEvent();
                    EyeShadowPanel.this.selectPatternAt(position);
                }

                return true;
            }
        });
        // Long press and untyped rows get no-op listeners, so only a normal tap on a pattern row
        // does anything.
        this.patternAdapter.setLongPressListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), TriggerListener.NO_OP);
        this.patternAdapter.setDefaultTriggerListener(TriggerListener.NO_OP);
    }

    /**
     * Order matters: the holder and editor get the pattern before refreshTabState(true) may reopen
     * the editor, and applySelectedPaletteAndPattern reads the new selection from patternAdapter.
     */
    private void selectPatternAt(int position) {
        this.patternAdapter.setSelectedPosition(position);
        PatternData pattern = this.patternAdapter.getSelectedItem().getPattern();
        this.skuController.setPatternHolder(pattern);
        if (this.skuController.isPerfectStyle()) {
            this.editor.setPattern(pattern, null);
        }

        this.refreshTabState(true);
        this.applySelectedPaletteAndPattern();
    }

    private void initPatternRecyclerView() {
        this.patternRecyclerView = (RecyclerView)this.findView(R.id.patternRecyclerView);
        this.patternRecyclerView.setAdapter(this.patternAdapter);
    }

    private void initEditor() {
        // The root view is required here, so a missing view fails at this point rather than later.
        this.editor = new EyeShadowEditor(this, StringNormalizer.checkNotNull(this.getView()));
        this.editor.setIndexListener(new EyeShadowEditor.IndexListener() {
            @Override
            public void onIndexChanged(int index) {
                // Editor index 0 hides the tab row and any other index shows it.
                EyeShadowPanel.this.tabUnit.setContainerVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // The same PaletteListener handles both live color changes and committed ones.
        EyeShadowPanel.PaletteListener paletteListener = new PaletteListener();
        this.editor.setColorCommitListener((EyeShadowEditor.ColorCommitListener)paletteListener);
        this.editor.setColorChangeListener((EyeShadowEditor.ColorChangeListener)paletteListener);
        this.editor.setPaletteSelectListener(new EyeShadowEditor.PaletteSelectListener() {
            @Override
            public void onPaletteSelected(View view, PerfectStylePaletteAdapter.PaletteItem item) {
                // An activated view saves the palette as a favorite, shows the favorite dialog and
                // logs FAVORITE; otherwise the current palette is reloaded from its file.
                if (EyeShadowPanel.this.rateLimiter.pass()) {
                    if (view.isActivated()) {
                        EyeShadowPanel.this.savePalette(item);
                        (new FavoriteDialog(EyeShadowPanel.this.getActivity())).show();
                        (new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FAVORITE)).send();
                    } else {
                        EyeShadowPanel.this.reloadCurrentPalette();
                    }

                }
            }
        });

        this.editor.setColorPickerHost(this.colorPickerListener);
    }

    private void initPreviewUnitWrapper() {
        // The browser starts hidden; its container is clickable only while the browser is shown,
        // so a tap outside it closes it through hideBrowser.
        this.paletteBrowser = (new PaletteBrowser.Builder()).setPanel(this).setView(this.findView(R.id.paletteBrowser)).setSkuController(this.skuController).setSkuUnit(this.skuUnit).build();
        this.paletteBrowser.hide();
        final View categoryView = this.initBrowserContainer();
        this.paletteBrowser.setVisibilityListener(new PaletteBrowser.VisibilityListener() {
            @Override
            public void onShown(boolean refreshed) {
                categoryView.setClickable(true);
            }

            @Override
            public void onHidden(boolean refreshed) {
                categoryView.setClickable(false);
            }
        });
        this.paletteBrowser.setSelectListener(new PaletteBrowser.SelectListener() {
            @Override
            public void onPaletteSelected(ColorSku palette, boolean deleted) {
                // A deletion that empties the palette list falls back to the 5-color category; any
                // other pick selects the palette and loads its patterns with BUILD_IMAGE, which
                // applies it.
                if (deleted && EyeShadowPanel.this.paletteAdapter.isEmpty()) {
                    EyeShadowPanel.this.showFiveColorCategory();
                } else {
                    EyeShadowPanel.resetApplyEvent();
                    EyeShadowPanel.this.selectBrowserPalette(palette);
                    EyeShadowPanel.this.fetchPatterns(InitMode.BUILD_IMAGE);
                }

            }
        });
        // The store button is wrapped by the same click throttler as the browser container, so
        // rapid taps do not open it twice.
        this.paletteBrowser.setMoreButtonListener(this.getCategoryView().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EyeShadowPanel.this.skuUnit.openStore(CategoryType.EYE_SHADOWS, EyeShadowPanel.this.getString(R.string.beautifier_eye_shadow));
            }
        }));
    }

    private View initBrowserContainer() {
        this.paletteBrowserContainer = this.findView(R.id.paletteBrowserContainer);
        // A tap on the container hides the browser; it starts not clickable until onShown enables
        // it.
        this.paletteBrowserContainer.setOnClickListener(this.getCategoryView().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EyeShadowPanel.this.hideBrowser();
            }
        }));
        this.paletteBrowserContainer.setClickable(false);
        return this.paletteBrowserContainer;
    }

    /**
     * Clears the container's clickable flag here as well, since hide may not call the visibility
     * listener.
     */
    private void hideBrowser() {
        this.paletteBrowser.hide();
        this.paletteBrowserContainer.setClickable(false);
    }

    /**
     * Selects the 5-color category, then changeSku starts a SERIES_CHANGE refresh whose palette
     * load reads that category's color count of 5.
     */
    private void showFiveColorCategory() {
        this.categoryAdapter.setSelectedPosition(this.categoryAdapter.indexOf(EyeShadowPanel.PaletteCategory.COLOR_5));
        this.changeSku(SkuManager2.PERFECT_STYLE_SKU);
    }

    /**
     * Fallback chain: the requested category, else the default 3-color category, else 0. Example:
     * UNDEFINED is never in the adapter, so it yields the COLOR_3 position, or 0 if that is absent
     * too.
     */
    private static int findCategoryIndex(EyeShadowPaletteCategoryAdapter adapter, EyeShadowPanel.PaletteCategory category) {
        int categoryIndex = adapter.indexOf(category);
        if (categoryIndex < 0) {
            categoryIndex = findDefaultCategoryIndex(adapter);
        }

        return categoryIndex < 0 ? 0 : categoryIndex;
    }

    private static int findDefaultCategoryIndex(EyeShadowPaletteCategoryAdapter adapter) {
        return adapter.indexOf(EyeShadowPanel.PaletteCategory.DEFAULT_CATEGORY);
    }

    /**
     * The editor selects first; if the palette adapter then has no selection, NONE is used for the
     * holder and for the adapter lookup that follows.
     */
    private void selectBrowserPalette(ColorSku palette) {
        this.editor.selectPalette(palette);
        if (!this.paletteAdapter.hasSelection()) {
            palette = ColorSku.NONE;
        }

        this.setPatternDataWrapper(palette);
        this.refreshPreview();
        int index = this.paletteAdapter.findPosition(palette.getId());
        this.paletteAdapter.setSelectedPosition(index);
        this.paletteAdapter.expandByGuid(palette.getId());
        scrollToSelectedPosition(this.paletteRecyclerView);
    }

    private void initPreviewUnit() {
        this.previewUnit = new PreviewUnit(this);
    }

    /**
     * Guarantees a non-null eye shadow item before resetViewerBuffer and the save helpers read it.
     */
    private void ensureEditData() {
        DataEditCenter center = this.getDataEditCenter();
        if (center.getEyeShadow() == null) {
            center.setEyeShadow(new EyeShadowItem());
        }

    }

    /**
     * The preview is updated from the editor only while the editor is open.
     */
    private void refreshPreview() {
        if (this.editor.isEditing()) {
            this.previewUnit.updateColors(this.editor.getColorState().getColors());
        }

    }

    /**
     * UNDEFINED while the category adapter has not been built or has no selection, for example
     * during the first initTabs call.
     */
    private PaletteCategory getCurrentCategory() {
        if (this.categoryAdapter != null && this.categoryAdapter.hasSelection()) {
            EyeShadowPaletteCategoryAdapter.CategoryItem currentCategoryItem = this.categoryAdapter.getSelectedItem();
            return currentCategoryItem.category;
        } else {
            return PaletteCategory.UNDEFINED;
        }
    }

    /**
     * Called before each user-driven change.
     */
    private static void resetApplyEvent() {
        YMKApplyBaseEvent.reset();
    }

    /**
     * Second refresh stage, entered after palettes load or directly when the SKU did not change.
     * Every path ends in fetchPatterns or endRefresh, so the refreshing flag is cleared by one of
     * them.
     */
    private void initPaletteAndPattern(InitMode mode) {
        ColorSku paletteSku = this.resolvePalette(mode, this.skuController.getPaletteHolder());
        this.updateSkuSelection(paletteSku);
        if (this.skuController.isPerfectStyle()) {
            this.editor.update();
            // Every mode except UPDATE_ITEMS resets the perfect-style state and reloads the
            // browser, re-selecting the display SKU only when the colors are unedited;
            // UPDATE_ITEMS, the only mode that fetches palettes without this flag, takes the else
            // branch and syncs the browser after it reloads.
            if (mode.resetsPerfectStyleUnit()) {
                this.editor.resetPerfectStyle();
                this.setupPerfectStyle(paletteSku, mode);
                EyeShadowEditor.ColorState state = this.editor.getColorState();
                ColorSku skuToPick = state.getDisplaySku();
                this.reloadBrowser(this.hasColorChanges(state) ? null : skuToPick);
            } else if (mode.fetchesPalette()) {
                CallbackBinder.addCallback(this.reloadBrowser(null), PermissionChecker.bind(PermissionChecker.tokenFor(this), new CallbackAdapter<Boolean>() {
                    @Override
                    public void onSuccess(Boolean refreshed) {
                        EyeShadowPanel panel = EyeShadowPanel.this;
                        panel.syncPaletteBrowser(panel.skuController.getSelectedSku());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }));
            }
        }

        // All modes except SAVE_CUSTOM_PALETTE fetch patterns; that mode ends the refresh here.
        if (mode.fetchesPattern()) {
            this.fetchPatterns(mode);
        } else {
            this.endRefresh();
        }

    }

    /**
     * If the palette is in the list it is selected and scrolled to, except that a perfect-style
     * SERIES_CHANGE with a NONE holder picks the first palette. If it is missing: a perfect-style
     * SERIES_CHANGE picks the first palette, the history modes clear the selection but keep the
     * holder's palette, and any other mode falls back to NONE.
     */
    private ColorSku resolvePalette(InitMode mode, ColorSku paletteSku) {
        int index = this.findPalettePosition(paletteSku);
        if (index >= 0) {
            if (this.skuController.isPerfectStyle() && mode == InitMode.SERIES_CHANGE && paletteSku == ColorSku.NONE) {
                paletteSku = this.selectDefaultPalette();
            } else {
                this.paletteAdapter.setSelectedPosition(index);
                scrollToSelectedPosition(this.paletteRecyclerView);
                this.updatePaletteScroll();
            }
        } else if (this.skuController.isPerfectStyle() && mode == InitMode.SERIES_CHANGE) {
            paletteSku = this.selectDefaultPalette();
        } else if (mode.handlesHistoryChange()) {
            this.paletteAdapter.clearSelection();
        } else {
            paletteSku = ColorSku.NONE;
            this.setPatternDataWrapper(paletteSku);
        }

        return paletteSku;
    }

    /**
     * The perfect-style adapter is searched by row id first and then by palette index, since the
     * SKU may be a sub-palette entry; other adapters match the SKU itself.
     */
    private int findPalettePosition(ColorSku sku) {
        if (this.paletteAdapter instanceof PerfectStylePaletteAdapter) {
            int index = this.paletteAdapter.findPosition(sku.getId());
            if (index < 0) {
                index = ((PerfectStylePaletteAdapter)this.paletteAdapter).findPaletteIndex(sku.getId());
            }

            return index;
        } else {
            return this.paletteAdapter.findSkuPosition(sku);
        }
    }

    /**
     * For the perfect-style adapter the first row's display SKU is used rather than its own SKU.
     * With no palette rows the result is NONE, and the selection is set from the lookup of NONE's
     * id.
     */
    private ColorSku selectDefaultPalette() {
        ColorSku paletteSku;
        int index = this.paletteAdapter.getFirstPalettePosition();
        if (index >= 0) {
            if (this.paletteAdapter instanceof PerfectStylePaletteAdapter) {
                PerfectStylePaletteAdapter adapter = (PerfectStylePaletteAdapter)this.paletteAdapter;
                PerfectStylePaletteAdapter.PaletteItem paletteItem = adapter.getItem(index);
                paletteSku = paletteItem.getColorState().getDisplaySku();
            } else {
                paletteSku = this.paletteAdapter.getItem(index).getSku();
            }
        } else {
            paletteSku = ColorSku.NONE;
        }

        this.paletteAdapter.setSelectedPosition(this.paletteAdapter.findPosition(paletteSku.getId()));
        this.setPatternDataWrapper(paletteSku);
        return paletteSku;
    }

    private void updateSkuSelection(ColorSku sku) {
        // NONE closes the product page; any other palette shows it for the controller's SKU.
        if (sku == ColorSku.NONE) {
            this.clearSkuSelection();
        } else {
            this.showSkuSelection(this.skuController);
        }

    }

    private boolean isRefreshing() {
        return this.refreshing;
    }

    private void beginRefresh() {
        this.refreshing = true;
    }

    /**
     * The flag is cleared before the pending run so that the deferred refresh starts as a new
     * refresh; the runnable is then reset so it runs only once.
     */
    private void endRefresh() {
        this.refreshing = false;
        this.pendingRefresh.run();
        this.pendingRefresh = Runnables.doNothing();
    }

    /**
     * Rate-limited; when the token does not pass, nothing happens and the refreshing flag is not
     * set.
     */
    private void refresh(final InitMode mode) {
        if (this.rateLimiter.pass()) {
            this.beginRefresh();
            // Modes that fetch patterns clear the editor pattern first; BUILD_IMAGE, REENTER_PANEL
            // and SERIES_CHANGE also jump to the palette tab, while the modes with
            // DO_NOT_CHANGE_TAB keep the current tab.
            if (mode.fetchesPattern()) {
                this.editor.resetPattern();
                if (!mode.keepsTab()) {
                    this.tabUnit.selectTab(this.tabUnit.paletteTab);
                }
            }

            SkuMetadata sku = this.skuController.getSelectedSku();
            // Same SKU and a mode without FETCH_PALETTE skips the palette reload and goes straight
            // to the second stage.
            if (SkuMetadata.isSame(this.currentSku, sku) && !mode.fetchesPalette()) {
                this.initPaletteAndPattern(mode);
            } else {
                this.currentSku = sku;
                // A new palette adapter is built and bound before the load, and
                // PaletteFetchCallback later fills it through setSkus.
                this.initTabs();
                this.initPaletteRecycler();
                ListenableFutureTask<List<ColorSku>> task = ListenableFutureTask.create(new Callable<List<ColorSku>>() {
                    @Override
                    public List<ColorSku> call() throws Exception {
                        List<ColorSku> set = this.loadPalettes();
                        // Load palette data and colors in the background before they are shown.
                        for (ColorSku palette : set) {
                            palette.getData();
                            palette.getColors();
                        }

                        return set;
                    }

                    private List<ColorSku> loadPalettes() {
                        // Non-perfect-style SKUs use the controller's palettes. Perfect-style ones
                        // use favorites when the favorite category is selected, else palettes by
                        // the category's color count, for example 4 for COLOR_4.
                        if (!EyeShadowPanel.this.skuController.isPerfectStyle()) {
                            return EyeShadowPanel.this.skuController.getPalettes();
                        } else {
                            return EyeShadowPanel.this.categoryAdapter.isFavorite(EyeShadowPanel.this.categoryAdapter.getSelectedPosition()) ? EyeShadowPanel.this.skuController.getFavoritePalettes() : EyeShadowPanel.this.skuController.getPalettesByColorCount(EyeShadowPanel.this.getCurrentCategory().colorCount);
                        }
                    }
                });
                // The callback runs on the main thread and is bound to a token for this panel; the
                // busy indicator appears only if loading takes over 1500 ms and is closed by
                // FetchCallback.onComplete.
                CallbackBinder.addCallbackOnThread(task, PermissionChecker.bind(PermissionChecker.tokenFor(this), new EyeShadowPanel.PaletteFetchCallback(mode, this.openDelayedSession(1500L, 0))), CallingThread.MAIN);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }

        }
    }

    /**
     * Rate-limited; when the token does not pass, no pattern load starts and the refresh continues
     * only if something else calls endRefresh.
     */
    private void fetchPatterns(final InitMode mode) {
        if (this.rateLimiter.pass()) {
            EyeShadowPanel panel = this;
            ListenableFutureTask<List<EyeShadowPatternAdapter.PatternItem>> task = ListenableFutureTask.create(() -> {
                return panel.loadPatternItems();
            });
            CallbackBinder.addCallbackOnThread(task, PermissionChecker.bind(PermissionChecker.tokenFor(this), new EyeShadowPanel.PatternFetchCallback(mode, this.openDelayedSession(1500L, 0))), CallingThread.MAIN);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    private List loadPatternItems() throws Exception {
        // With the none row selected, patterns come from the adapter, otherwise from the
        // controller. Lists.transform returns a lazy view, so each PatternItem is created when the
        // list is read.
        return Lists.transform(this.paletteAdapter.isNonePosition(this.paletteAdapter.getSelectedPosition()) ? this.paletteAdapter.getPatterns(this.skuController) : this.skuController.getPatterns(), EyeShadowPatternAdapter.PatternItem::new);
    }

    /**
     * Writes palette id, pattern id and, when both are set, the colors into the edit item; the
     * effect is applied only if at least one write reports MODIFIED.
     */
    private void applySelectedPaletteAndPattern() {
        ColorSku paletteSku = this.getCurrentPalette();
        SavingResult paletteResult = this.savePaletteId(paletteSku);
        boolean modified = paletteResult.isSuccess();
        Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + paletteResult.name());
        PatternData patternData;
        if (this.patternAdapter.hasSelection()) {
            patternData = this.patternAdapter.getSelectedItem().getPattern();
        } else {
            patternData = PatternData.NONE;
        }

        SavingResult patternResult = this.savePatternId(patternData);
        modified |= patternResult.isSuccess();
        Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + patternResult.name());
        if (paletteSku != ColorSku.NONE && patternData != PatternData.NONE) {
            String patternId = patternData.getId();
            String paletteGuid = paletteSku.getId();
            // Custom palettes take their colors from the editor's color state; any other palette
            // uses its own colors.
            List<YMKPrimitiveData.MakeupColor> colors = paletteSku.isCustom() ? this.editor.getColorState().getPaletteColors() : paletteSku.getColors();
            SavingResult result;
            if (!TextUtils.isEmpty(paletteSku.getSubPatternId())) {
                // For a sub-pattern palette the i-th value returned by loadSubColorIndices is set
                // as the intensity of the color at the i-th sub-pattern index; the index must be
                // below the color count and i below the number of returned values.
                List<Integer> oriIndices = (List) PanelDataCenter.loadSubColorIndices(patternId, paletteGuid, paletteSku.getSubPatternId()).blockingGet();

                for (int i = 0; i < paletteSku.getSubPatternIndices().size(); ++i) {
                    if (i < oriIndices.size() && paletteSku.getSubPatternIndices().get(i) < colors.size()) {
                        colors.get(paletteSku.getSubPatternIndices().get(i)).setIntensity(oriIndices.get(i));
                    }
                }

                // One mapper per in-range sub-pattern index, with the loop position as its
                // position. Example: indices [0, 2, 5] over 4 colors give mappers for colors 0 and
                // 2 at positions 0 and 1; 5 is skipped.
                List<EyeShadowItem.EyeShadowColorMapper> mappers = new ArrayList<>();

                for (int i = 0; i < paletteSku.getSubPatternIndices().size(); ++i) {
                    if (paletteSku.getSubPatternIndices().get(i) < colors.size()) {
                        mappers.add(new EyeShadowItem.EyeShadowColorMapper(patternId, paletteGuid, paletteSku.getSubPatternIndices().get(i), i, colors));
                    }
                }

                result = this.saveColorMappers(mappers);
            } else {
                // Without a sub-pattern, the whole color list is reordered by the stored order for
                // this pattern and palette before saving.
                applyColorOrder(colors, PanelDataCenter.loadColorIndices(patternId, paletteGuid));
                result = this.saveColors(colors);
            }

            modified |= result.isSuccess();
            Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(colors)=" + result.name());
        }

        if (modified) {
            this.applyEffect(true, true);
        }

    }

    /**
     * The perfect-style adapter reports the selected row's display SKU, which may be a sub-palette
     * entry; other adapters report the row's SKU, and no selection gives NONE.
     */
    private ColorSku getCurrentPalette() {
        if (!this.paletteAdapter.hasSelection()) {
            return ColorSku.NONE;
        } else if (this.paletteAdapter instanceof PerfectStylePaletteAdapter) {
            PerfectStylePaletteAdapter adapter = (PerfectStylePaletteAdapter)this.paletteAdapter;
            PerfectStylePaletteAdapter.PaletteItem paletteItem = adapter.getSelectedItem();
            return paletteItem.getColorState().getDisplaySku();
        } else {
            return this.paletteAdapter.getSelectedItem().getSku();
        }
    }

    /**
     * Creates and stores an empty item when none exists, so callers never receive null.
     */
    private EyeShadowItem getEditData() {
        DataEditCenter dataEditCenter = this.getDataEditCenter();
        EyeShadowItem item = dataEditCenter.getEyeShadow();
        if (item == null) {
            item = new EyeShadowItem();
            dataEditCenter.setEyeShadow(item);
        }

        return item;
    }

    /**
     * Two empty ids, for example null and "", count as unchanged and are stored as "". A changed
     * id first stores the selected SKU, because saveSku may replace the edit item; the id is then
     * written to whichever item is current.
     */
    private SavingResult savePaletteId(ColorSku paletteSku) {
        EyeShadowItem item = this.getEditData();
        String id1 = item.getPaletteGuid();
        String id2 = paletteSku.getId();
        if (TextUtils.isEmpty(id1) && TextUtils.isEmpty(id2)) {
            item.setPaletteGuid("");
            return EyeShadowPanel.SavingResult.UNCHANGED;
        } else if (TextUtils.equals(id1, id2)) {
            return EyeShadowPanel.SavingResult.UNCHANGED;
        } else {
            EyeShadowItem newItem = this.saveSku(this.skuController.getSelectedSku()).isSuccess() ? this.getEditData() : item;
            newItem.setPaletteGuid(paletteSku.getId());
            return EyeShadowPanel.SavingResult.MODIFIED;
        }
    }

    /**
     * Same rules as savePaletteId, applied to the pattern guid.
     */
    private SavingResult savePatternId(PatternData pattern) {
        EyeShadowItem item = this.getEditData();
        String id1 = item.getPatternGuid();
        String id2 = pattern.getId();
        if (TextUtils.isEmpty(id1) && TextUtils.isEmpty(id2)) {
            item.setPatternGuid("");
            return EyeShadowPanel.SavingResult.UNCHANGED;
        } else if (TextUtils.equals(id1, id2)) {
            return EyeShadowPanel.SavingResult.UNCHANGED;
        } else {
            EyeShadowItem newItem = this.saveSku(this.skuController.getSelectedSku()).isSuccess() ? this.getEditData() : item;
            newItem.setPatternGuid(pattern.getId());
            return EyeShadowPanel.SavingResult.MODIFIED;
        }
    }

    /**
     * Compared with sameColorList, so the stored list and the new list must both be non-null. A
     * changed SKU is stored first so the colors land on the item that saveSku may have put in
     * place.
     */
    private SavingResult saveColors(List<YMKPrimitiveData.MakeupColor> colors) {
        DataEditItem item = this.getEditData();
        if (sameColorList(item.getColors(), colors)) {
            return EyeShadowPanel.SavingResult.UNCHANGED;
        } else {
            DataEditItem newItem = this.saveSku(this.skuController.getSelectedSku()).isSuccess() ? this.getEditData() : item;
            newItem.setColors(colors);
            return EyeShadowPanel.SavingResult.MODIFIED;
        }
    }

    /**
     * Same replace-then-write order as saveColors, compared mapper by mapper with isSame.
     */
    private SavingResult saveColorMappers(List<EyeShadowItem.EyeShadowColorMapper> colorMappers) {
        EyeShadowItem item = this.getEditData();
        if (sameColorMappers(item.getColorMappers(), colorMappers)) {
            return EyeShadowPanel.SavingResult.UNCHANGED;
        } else {
            EyeShadowItem newItem = this.saveSku(this.skuController.getSelectedSku()).isSuccess() ? this.getEditData() : item;
            newItem.setColorMappers(colorMappers);
            return EyeShadowPanel.SavingResult.MODIFIED;
        }
    }

    /**
     * Compared by SKU guid. The replacement item is built only from the new SKU and the old item's
     * color mappers, so callers write palette, pattern and colors after this call.
     */
    private SavingResult saveSku(SkuMetadata sku) {
        EyeShadowItem item = this.getEditData();
        if (TextUtils.equals(item.getSku().getGuid(), sku.getGuid())) {
            return EyeShadowPanel.SavingResult.UNCHANGED;
        } else {
            EyeShadowItem newItem = new EyeShadowItem(sku, item.getColorMappers());
            this.getDataEditCenter().setEyeShadow(newItem);
            return EyeShadowPanel.SavingResult.MODIFIED;
        }
    }

    /**
     * Rate-limited. Full style runs applyAll with preview and refresh; otherwise only a preview is
     * built. The task gets a new DataEditCenter constructed from the current one, so edits made
     * after this call are not part of it.
     */
    private void applyEffect(boolean showLoading, boolean applyPerfectStyle) {
        if (this.rateLimiter.pass()) {
            if (this.paletteAdapter.hasSelection()) {
                this.updateSkuSelection(this.getCurrentPalette());
            }

            this.setColorPickerData(this.getEditData());
            BeautifierTaskInfo taskInfo = applyPerfectStyle ? BeautifierTaskInfo.builder().applyAll().withPreview().withRefresh().build() : BeautifierTaskInfo.builder().withPreview().build();
            this.applyStyle(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(this.getDataEditCenter()), taskInfo).setExecutor(Stylist.getInstance().scheduler).setShowBusy(showLoading).build());
        }
    }

    /**
     * True when the state's colors differ from the palette's own colors. The expected list is the
     * full palette, or only the colors at in-range sub-pattern indices, reordered by the stored
     * order for the current pattern. Example: indices [1, 3] on a 4-color palette give [c1, c3]
     * before reordering.
     */
    private boolean hasColorChanges(EyeShadowEditor.ColorState colorState) {
        List<YMKPrimitiveData.MakeupColor> currentColors = colorState.getColors();
        ColorSku skuToPick = colorState.getPaletteSku();
        List skuColors = skuToPick.getColors();
        List targetColors = new ArrayList<>();
        if (TextUtils.isEmpty(skuToPick.getSubPatternId())) {
            targetColors.addAll(skuToPick.getColors());
        } else {
            for (Object index : skuToPick.getSubPatternIndices()) {
                int idx = (Integer) index;
                if (idx < skuColors.size()) {
                    targetColors.add(skuColors.get(idx));
                }
            }
        }

        applyColorOrder(targetColors, !TextUtils.isEmpty(skuToPick.getSubPatternId()) ? (List) PanelDataCenter.loadSubColorIndices(this.skuController.getPatternHolder().getId(), skuToPick.getId(), skuToPick.getSubPatternId()).blockingGet() : PanelDataCenter.loadColorIndices(this.skuController.getPatternHolder().getId(), skuToPick.getId()));
        return !sameColorList(targetColors, currentColors);
    }

    /**
     * Order matters, and besides equals the shine intensity, intensity and transparency must match
     * at every position; lists of different length are never equal.
     */
    private static boolean sameColorList(List<YMKPrimitiveData.MakeupColor> list1, List<YMKPrimitiveData.MakeupColor> list2) {
        if (list1.size() != list2.size()) {
            return false;
        } else {
            for(int i = 0; i < list1.size(); ++i) {
                YMKPrimitiveData.MakeupColor c1 = list1.get(i);
                YMKPrimitiveData.MakeupColor c2 = list2.get(i);
                if (!c1.equals(c2) || c1.getShineIntensity() != c2.getShineIntensity() || c1.getIntensity() != c2.getIntensity() || c1.getTransparency() != c2.getTransparency()) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Position by position with isSame; lists of different length never match.
     */
    private static boolean sameColorMappers(List<EyeShadowItem.EyeShadowColorMapper> list1, List<EyeShadowItem.EyeShadowColorMapper> list2) {
        if (list1.size() != list2.size()) {
            return false;
        } else {
            for(int i = 0; i < list1.size(); ++i) {
                if (!list1.get(i).isSame(list2.get(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    private void updateEditorVisibility(final EyeShadowEditor.ColorState newState) {
        EyeShadowPanel panel = this;
        // hasColorChanges may block on a stored-order lookup, so it runs on the thread pool and
        // only the view updates return to the main thread.
        ListenableFutureTask<Pair<Boolean, Boolean>> task = ListenableFutureTask.create(() -> {
            return panel.checkEditorVisibility(newState);
        });
        CallbackBinder.addCallbackOnThread(task, PermissionChecker.bind(PermissionChecker.tokenFor(this), new CallbackAdapter<Pair<Boolean, Boolean>>() {
            @Override
            public void onSuccess(Pair<Boolean, Boolean> visibility) {
                boolean editorVisible = visibility.first;
                boolean recoverNeeded = visibility.second;
                int paletteTabEditorVisibility = editorVisible ? View.VISIBLE : View.GONE;
                // Recoverable needs a predefined display SKU and either a hidden editor or a
                // display SKU whose guid differs from the palette SKU's guid.
                boolean recoverable = recoverNeeded && (!editorVisible || !newState.getDisplaySku().getGuid().equals(newState.getPaletteSku().getGuid()));
                EyeShadowPanel.this.editor.setEditorVisibility(paletteTabEditorVisibility, recoverable);
                EyeShadowPanel.scrollToSelectedPosition(EyeShadowPanel.this.paletteRecyclerView);
            }
        }), CallingThread.MAIN);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * First value: the colors differ from the palette's own; second value: the display SKU guid is
     * predefined.
     */
    private Pair<Boolean, Boolean> checkEditorVisibility(EyeShadowEditor.ColorState newState) throws Exception {
        return new Pair<>(this.hasColorChanges(newState), PanelDataCenter.isPredefined(newState.getDisplaySku().getGuid()));
    }

    /**
     * The editor and browser always get the palette; the stored colors and the pattern with the
     * state's color indices are restored only for modes with SETUP_PERFECT_STYLE_BY_SETTING.
     */
    private void setupPerfectStyle(ColorSku paletteSku, InitMode mode) {
        this.editor.setPalette(paletteSku);
        this.paletteBrowser.selectPalette(paletteSku);
        if (mode.setsUpPerfectStyle()) {
            DataEditItem dataEditItem = this.getEditData();
            this.editor.setPaletteColors(paletteSku, dataEditItem.getColors());
            this.editor.setPattern(this.skuController.getPatternHolder(), this.editor.getColorState().getColorIndices());
        }

    }

    /**
     * A pattern that is not in the list leaves the current selection unchanged.
     */
    private void selectPattern(PatternData pattern) {
        int index = this.patternAdapter.indexOfPattern(pattern);
        if (index >= 0) {
            this.patternAdapter.setSelectedPosition(index);
        }

    }

    @Override
    protected io.reactivex.Completable prepareTemplate(TemplateSetting templateSetting) {
        EyeShadowPanel panel = this;
        // The Boolean from prepareSku is passed on to onSkuPrepared, which turns it into a refresh
        // mode.
        return this.prepareSku(this.skuController).flatMapCompletable((b1) -> {
            return panel.onSkuPrepared(b1);
        });
    }

    private CompletableSource onSkuPrepared(Boolean prevCategoryUndefined) throws Exception {
        this.colorPicker.setSkuGuid(this.skuController.getSelectedSku().getGuid());
        this.saveSku(this.skuController.getSelectedSku());
        this.selectCurrentPerfectStylePalette();
        boolean categoryChanged = this.updateCategory();
        // true gives SERIES_CHANGE when the SKU is perfect-style and the category changed,
        // otherwise BUILD_IMAGE; false gives REENTER_PANEL. requestRefresh defers this if a
        // refresh is already running.
        this.requestRefresh(prevCategoryUndefined ? (this.skuController.isPerfectStyle() && categoryChanged ? InitMode.SERIES_CHANGE : InitMode.BUILD_IMAGE) : InitMode.REENTER_PANEL);
        this.hideBrowser();
        return io.reactivex.Completable.complete();
    }

    /**
     * Only for the perfect-style adapter, and only when the holder's palette is in it.
     */
    private void selectCurrentPerfectStylePalette() {
        if (this.paletteAdapter instanceof PerfectStylePaletteAdapter && ((PerfectStylePaletteAdapter)this.paletteAdapter).findPaletteIndex(this.skuController.getPaletteHolder().getId()) >= 0) {
            this.selectBrowserPalette(this.skuController.getPaletteHolder());
        }

    }

    /**
     * Rebuilds the category adapter and selects the default 3-color category, unless the SKU is
     * perfect-style: a custom palette with a favorite entry gives FAVORITE, a set holder gives the
     * category for its color count (sub-palette index count if any, else the palette's), and a
     * NONE holder keeps the previous category.
     */
    private boolean updateCategory() {
        PaletteCategory category = this.getCurrentCategory();
        this.initCategoryAdapter();
        this.initCategoryRecycler();
        int newIndex = findDefaultCategoryIndex(this.categoryAdapter);
        if (this.skuController.isPerfectStyle()) {
            PaletteCategory newCategory;
            if (this.skuController.getPaletteHolder().getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM && this.categoryAdapter.indexOf(EyeShadowPanel.PaletteCategory.FAVORITE) >= 0) {
                newCategory = EyeShadowPanel.PaletteCategory.FAVORITE;
            } else if (this.skuController.getPaletteHolder() != ColorSku.NONE) {
                // Example: a holder with 4 sub-palette indices maps to COLOR_4 even if its palette
                // holds 5 colors; a count with no category gives UNDEFINED, which
                // findCategoryIndex turns into the default.
                newCategory = EyeShadowPanel.PaletteCategory.fromColorCount(CollectionUtils.isEmpty(this.skuController.getPaletteHolder().getSubPaletteIndices()) ? this.skuController.getPaletteHolder().getData().getColorCount() : this.skuController.getPaletteHolder().getSubPaletteIndices().size());
            } else {
                newCategory = category;
            }

            newIndex = findCategoryIndex(this.categoryAdapter, newCategory);
        }

        this.categoryAdapter.setSelectedPosition(newIndex);
        RecyclerViewHelper.scrollToPosition(this.categoryRecyclerView, newIndex, true);
        // true only when the selected category differs from the previous one and the previous one
        // was defined, so the first selection never counts as a change.
        return this.categoryAdapter.getSelectedItem().category != category && category != PaletteCategory.UNDEFINED;
    }

    /**
     * While a refresh runs, only the last requested mode is kept; earlier deferred requests are
     * dropped.
     */
    private void requestRefresh(final InitMode mode) {
        if (!this.isRefreshing()) {
            this.refresh(mode);
        } else {
            this.pendingRefresh = new Runnable() {
                @Override
                public void run() {
                    EyeShadowPanel.this.refresh(mode);
                }
            };
        }

    }

    @Override
    protected void onSkuListChanged() {
        // The favorite list is skipped here; only other categories reload with UPDATE_ITEMS.
        if (this.getCurrentCategory() != PaletteCategory.FAVORITE) {
            this.requestRefresh(InitMode.UPDATE_ITEMS);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if (event.isStateChanged()) {
            EyeShadowPanel panel = this;
            // The controller's state is restored first and the panel follows on completion; errors
            // are swallowed by the empty consumer, and the subscription is kept with
            // addDisposable.
            this.addDisposable(this.skuController.restoreState(state).subscribe(() -> {
                panel.onSessionRestored(state, event);
            }, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }
    }

    private void onSessionRestored(SessionState state, ImageStateChangedEvent event) throws Exception {
        // A restored state whose edit data has no eye shadow item means no eye shadow, so the
        // empty SKU is stored.
        if (state.getDataEdit() != null && state.getDataEdit().getEyeShadow() == null) {
            this.saveSku(SkuManager2.EMPTY_SKU);
        }

        boolean categoryChanged = this.updateCategory();
        boolean cancelledNewColor = this.hasCustomPaletteChange(event);
        // Read as (perfect style and category changed) or custom palette change; either gives
        // HISTORY_CHANGE_FOR_PERFECT_STYLE, which also reloads palettes.
        this.refresh(this.skuController.isPerfectStyle() && categoryChanged || cancelledNewColor ? InitMode.HISTORY_CHANGE_FOR_PERFECT_STYLE : InitMode.HISTORY_CHANGE);
        this.showSkuSelection(this.skuController);
    }

    private static String getPaletteName(SessionState state) {
        // Any missing level gives "", which the caller treats as no palette.
        return state != null && state.getDataEdit() != null && state.getDataEdit().getEyeShadow() != null ? state.getDataEdit().getEyeShadow().getPaletteGuid() : "";
    }

    private boolean hasCustomPaletteChange(ImageStateChangedEvent event) {
        String newName = getPaletteName(event.getSessionState());
        String oldName = getPaletteName(event.getPreviousState());
        // A new palette guid that is not in the list means a palette was added; an old
        // non-predefined guid that differs from the new one and is still listed means the addition
        // was undone.
        boolean addedNewColor = !TextUtils.isEmpty(newName) && this.paletteAdapter.findPosition(newName) < 0;
        boolean cancelledNewColor = !TextUtils.isEmpty(oldName) && !PanelDataCenter.isPredefined(oldName) && !TextUtils.equals(newName, oldName) && this.paletteAdapter.findPosition(oldName) >= 0;
        return addedNewColor || cancelledNewColor;
    }

    /**
     * The helper returns nothing, so callers read the reordered result from the same list they
     * passed in.
     */
    protected static void applyColorOrder(List<YMKPrimitiveData.MakeupColor> colors, List<Integer> newOrder) {
        TemplateConsts.ColorHelper.applyOrder(colors, newOrder, 0);
    }

    private void savePalette(PerfectStylePaletteAdapter.PaletteItem folderItem) {
        // Favorites are capped at 100; at the cap only a dialog is shown.
        if (PromisedTaskUtils.isAlive(this.getActivity()) && this.skuController.getFavoritePalettes().size() >= 100) {
            (new AlertDialog.AlertDialogBuilder(this.getActivity())).setNoTitle().setMessage(R.string.beautifier_my_palette_reach_maximum).setPositiveButton(R.string.dialog_Ok, null).show();
        } else {
            String newPaletteGuid = PanelDataCenter.createPaletteId(folderItem.getSku().getData(), this.skuController.getPatternHolder().getData(), folderItem.getColorState().getColors());
            // An empty id means the palette file could not be created, so the editor's favorite
            // toggle is reverted and an error dialog is shown.
            if (PromisedTaskUtils.isAlive(this.getActivity()) && TextUtils.isEmpty(newPaletteGuid)) {
                this.editor.revertFavorite();
                (new AlertDialog.AlertDialogBuilder(this.getActivity())).setNoTitle().setMessage(R.string.CAF_Message_Info_Save_Error).setPositiveButton(R.string.dialog_Ok, null).show();
            } else {
                String previewPaletteGuid = this.getEditData().getPaletteGuid();
                String folderItemGuid = folderItem.getGuid();
                String folderSubItemGuid = folderItem.getColorState().getDisplaySku().getGuid();
                // The saved palette is selected only if the previewed palette guid matches the
                // folder item or its display sub-item.
                boolean selected = TextUtils.equals(previewPaletteGuid, folderItemGuid) || TextUtils.equals(previewPaletteGuid, folderSubItemGuid);
                ColorSku favoriteSku = new ColorSku(SkuManager2.PERFECT_STYLE_SKU, newPaletteGuid);
                this.editor.setFavoritePalette(favoriteSku, folderItem);
                if (selected) {
                    this.selectFavoritePalette(favoriteSku);
                }

            }
        }
    }

    /**
     * Order: palette id, holder, colors, then the session's style editor, and finally a
     * SAVE_CUSTOM_PALETTE refresh, which does not fetch patterns and so ends inside
     * initPaletteAndPattern.
     */
    private void selectFavoritePalette(ColorSku favoriteSku) {
        this.savePaletteId(favoriteSku);
        this.setPatternDataWrapper(favoriteSku);
        this.saveColors(this.editor.getColorState().getColors());
        this.updateStyleItem();
        this.refresh(InitMode.SAVE_CUSTOM_PALETTE);
    }

    /**
     * A null target only reloads the list and keeps the browser's selection; failures are ignored.
     * The returned future is the one from addCallback, so callers can add further callbacks.
     */
    private ListenableFuture<Boolean> reloadBrowser(final ColorSku targetSku) {
        return CallbackBinder.addCallback(this.paletteBrowser.loadCategory(this.getCurrentCategory()), PermissionChecker.bind(PermissionChecker.tokenFor(this), new CallbackAdapter<Boolean>() {
            @Override
            public void onSuccess(Boolean refreshed) {
                if (targetSku != null) {
                    EyeShadowPanel.this.paletteBrowser.selectPalette(targetSku);
                }

            }

            @Override
            public void onFailure(Throwable t) {
            }
        }));
    }

    private void updateStyleItem() {
        // Copies the panel's edit data into the session's style editor when both exist; otherwise
        // nothing happens.
        SessionStatus status = StatusManager.getCurrent().getCurrentStatus();
        if (status.getSessionState() != null && status.getSessionState().getStyleEditor() != null) {
            status.getSessionState().getStyleEditor().apply(this.getDataEditCenter());
        }
    }

    private void reloadCurrentPalette() {
        this.reloadPalette(this.getEditData().getPaletteGuid());
    }

    /**
     * The palette file is reloaded and handled on the main thread; errors are logged.
     */
    private void reloadPalette(String targetId) {
        EyeShadowPanel panel = this;
        PanelDataCenter.loadPaletteFile(targetId, true).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<Boolean>) (refreshed) -> {
            panel.onPaletteReloaded(targetId, refreshed);
        }, RxUtils.ERROR_LOGGER);
    }

    /**
     * The found row is cast to PerfectStylePaletteAdapter.PaletteItem, so this expects the
     * perfect-style adapter. The browser entry is refreshed even when the row is not found.
     */
    private void onPaletteReloaded(String targetId, Boolean refreshed) throws Exception {
        int targetIndex = this.paletteAdapter.findPosition(targetId);
        if (targetIndex >= 0) {
            PerfectStylePaletteAdapter.PaletteItem target = (PerfectStylePaletteAdapter.PaletteItem)this.paletteAdapter.getItem(targetIndex);
            ColorSku targetSku = target.getSku();
            this.savePaletteId(targetSku);
            this.editor.setFavoritePalette(targetSku, target);
            this.paletteBrowser.selectPalette(targetSku);
        }

        this.paletteBrowser.refreshPalette(targetId);
    }

    /**
     * Unlike reloadPalette, the caller subscribes; onItemDeleted does so and closes its busy
     * session in doFinally.
     */
    private Observable<Boolean> loadPalette(String targetId) {
        EyeShadowPanel panel = this;
        return PanelDataCenter.loadPaletteFile(targetId, true).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map((b1) -> {
            return panel.onPaletteLoaded(targetId, b1);
        });
    }

    /**
     * Only the perfect-style adapter is handled: the palette's row is removed and the selection
     * moves as PaletteSelectionTask decides. The flag passes through unchanged.
     */
    private Boolean onPaletteLoaded(String targetId, Boolean refreshed) throws Exception {
        if (this.paletteAdapter instanceof PerfectStylePaletteAdapter) {
            PerfectStylePaletteAdapter adapter = (PerfectStylePaletteAdapter)this.paletteAdapter;
            int targetIndex = adapter.findPaletteIndex(targetId);
            if (targetIndex >= 0) {
                (new PaletteSelectionTask(adapter, targetIndex) {
                    @Override
                    void onIndexSelected(int index) {
                        EyeShadowPanel.this.selectPaletteAt(index);
                    }
                }).run();
            }
        }

        return refreshed;
    }

    /**
     * A null view is ignored. The adapter is assumed to be a BaseRecyclerAdapter that knows its
     * selected position.
     */
    private static void scrollToSelectedPosition(RecyclerView recyclerView) {
        if (recyclerView != null) {
            RecyclerViewHelper.centerOnPosition(recyclerView, ((BaseRecyclerAdapter)recyclerView.getAdapter()).getSelectedPosition());
        }

    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return this.panelListener;
    }

    /**
     * Pending picker edits are stored in ColorPickerManager keyed by palette, pattern and
     * sub-palette guid; per-color originals go to ColorPickerSession keyed by SKU guid, palette id
     * and color index.
     */
    private final class ColorPickerListener extends ColorPickerCallback.Adapter implements EyeShadowEditor.ColorPickerHost {
        /**
         * Shows and hides the before/after compare for the picker.
         */
        ColorPickerUnit.EditCompareHandler pickerHelper = new ColorPickerUnit.EditCompareHandler(EyeShadowPanel.this);

        @Override
        public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors) {
            PatternData pattern = EyeShadowPanel.this.skuController.getPatternHolder();
            ColorSku palette = EyeShadowPanel.this.skuController.getPaletteHolder();
            // For a sub-pattern palette the passed colors are not stored: colors are rebuilt from
            // the palette data with its stored intensities and saved as mappers, one per in-range
            // sub-pattern index. Example: indices [2, 4] over 5 colors give mappers for colors 2
            // and 4 at positions 0 and 1.
            if (!CollectionUtils.isEmpty(palette.getSubPatternIndices())) {
                List<YMKPrimitiveData.MakeupColor> paletteColors = PanelDataCenter.getColors(palette.getData());
                for (int i = 0; i < palette.getData().getIntensities().size(); i++) {
                    if (i < palette.getSubPatternIndices().size() && palette.getSubPatternIndices().get(i).intValue() < paletteColors.size()) {
                        paletteColors.get(palette.getSubPatternIndices().get(i))
                                .setIntensity(palette.getData().getIntensities().get(i).intValue());
                    }
                }
                List mappers = new ArrayList<>();
                for (int i = 0; i < palette.getSubPatternIndices().size(); i++) {
                    if (palette.getSubPatternIndices().get(i).intValue() < paletteColors.size()) {
                        mappers.add(new EyeShadowItem.EyeShadowColorMapper(pattern.getId(),
                                palette.getId(), palette.getSubPatternIndices().get(i).intValue(), i, paletteColors));
                    }
                }
                EyeShadowPanel.this.saveColorMappers(mappers);
            } else {
                // Without sub-pattern indices, the picker's colors are saved as they are.
                EyeShadowPanel.this.saveColors(colors);
            }
            EyeShadowPanel.this.applyEffect(true, true);
        }

        @Override
        public io.reactivex.Completable onApply() {
            ColorSku palette = EyeShadowPanel.this.skuController.getPaletteHolder();
            // The picker's selected index is used to pick an entry from the color mappers list,
            // and that mapper's color at its own color index is recorded.
            EyeShadowItem.EyeShadowColorMapper mapper = EyeShadowPanel.this.getEditData()
                    .getColorMappers().get(EyeShadowPanel.this.colorPicker.getSelectedIndex());
            ColorPickerSession.getInstance()
                    .updateColor(palette.getSkuGuid(), palette.getId(), mapper.getColorIndex(), (YMKPrimitiveData.MakeupColor) mapper.getColors().get(mapper.getColorIndex()));
            return this.applyColors();
        }

        @Override
        public void onOpen() {
            // Stores a picker state for the current palette, pattern and sub-palette before
            // editing starts, if none exists yet.
            this.cacheOriginalColors();
        }

        @Override
        public void onRefresh() {
            EyeShadowPanel.this.paletteAdapter.refreshItems();
        }

        @Override
        public void onColorSelected(int index) {
            // Reselecting the current color does nothing.
            if (EyeShadowPanel.this.colorPicker.getSelectedIndex() == index) {
                return;
            }
            EyeShadowPanel.this.colorPicker.setSelectedIndex(index);
        }

        @Override
        public void onSave() {
            ColorSku palette = EyeShadowPanel.this.skuController.getPaletteHolder();
            PatternData pattern = EyeShadowPanel.this.skuController.getPatternHolder();
            EyeShadowItem item = this.buildEditCenter().getEyeShadow();
            List colors = item.getColors();
            Session session = EyeShadowPanel.this.openSession();
            for (int i = 0; i < colors.size(); i++) {
                // With a sub-pattern, color i is recorded at the i-th sub-pattern index. Example:
                // indices [0, 2, 4] and i = 1 record color 2.
                int colorIndex = !TextUtils.isEmpty(palette.getSubPatternId()) ? palette.getSubPatternIndices().get(i).intValue() : i;
                ColorPickerSession.getInstance()
                        .updateColor(palette.getSkuGuid(), palette.getId(), colorIndex, (YMKPrimitiveData.MakeupColor) colors.get(i));
            }
            // Chain: apply and commit when there are colors, then save every pending state for
            // this palette, switch to the main thread, close the busy session in any case, and
            // clear the pending states only on success; errors are logged.
            EyeShadowPanel.this.addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> this.applyIfChanged(colors, item, palette, pattern))
                    .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> this.updatePendingColors(palette))).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close)
                    .subscribe(() -> this.clearPendingColors(palette), RxUtils.ERROR_LOGGER));
        }

        private CompletableSource applyIfChanged(List colors, EyeShadowItem item, ColorSku palette, PatternData pattern) throws Exception {
            // An empty list completes at once, so only the pending states are saved.
            if (!CollectionUtils.isEmpty(colors)) {
                EyeShadowPanel.this.setColorPickerData(item);
                return this.applyColors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> {
                    this.commitColors(colors, palette, pattern);
                }));
            }
            return io.reactivex.Completable.complete();
        }

        private void commitColors(List colors, ColorSku palette, PatternData pattern) {
            // Colors are written to the edit item and applied before the pending state is
            // committed for this palette, pattern and sub-pattern.
            this.onColorsChanged(colors);
            ColorPickerManager.getInstance()
                    .commitState(palette.getId(), pattern.getId(), palette.getSubPatternId());
        }

        private CompletableSource updatePendingColors(ColorSku palette) throws Exception {
            // One save per pending state; the completable finishes when all of them have finished.
            return Observable.fromIterable(ColorPickerManager.getInstance()
                    .getStates(palette.getId(), palette.getSubPatternId())).flatMapCompletable(entry -> this.saveEntry(entry));
        }

        private CompletableSource saveEntry(ColorPickerManager.ColorPickerState entry) throws Exception {
            return PanelDataCenter.saveColors(entry.getPaletteGuid(), entry.getPatternGuid(), PanelDataCenter.toColorList((Iterable) entry.getColors()));
        }

        private void clearPendingColors(ColorSku palette) throws Exception {
            ColorPickerManager.getInstance()
                    .clearStates(palette.getId(), palette.getSubPatternId());
        }

        @Override
        public void onOpenCamera() {
            YMKPrimitiveData.Palette palette = EyeShadowPanel.this.skuController.getPaletteHolder().getData();
            YMKPrimitiveData.Pattern pattern = EyeShadowPanel.this.skuController.getPatternHolder().getData();
            EyeShadowPanel panel = EyeShadowPanel.this;
            // Opens the camera with the SKU, palette, pattern and sub-palette guids as extras.
            panel.startActivity(new Intent(panel.getContext(), CameraActivity.class)
                    .putExtra(EyeShadowPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                    .putExtra("SkuType", EyeShadowPanel.this.getBeautyMode().getFeatureType().toString())
                    .putExtra("SkuGuid", EyeShadowPanel.this.skuController.getSelectedSku().getGuid()).putExtra("SkuItemGuid", palette.getGuid())
                    .putExtra("PatternGuid", pattern.getGuid()).putExtra("PaletteGuid", palette.getGuid())
                    .putExtra("subPalette", EyeShadowPanel.this.skuController.getPaletteHolder().getSubPaletteGuid()));
        }

        @Override
        public void onShowPicker() {
            this.pickerHelper.showCompare(EyeShadowPanel.this.colorPicker, this.buildEditCenter());
        }

        @Override
        public void onHidePicker() {
            this.pickerHelper.hideCompare(EyeShadowPanel.this.colorPicker);
        }

        io.reactivex.Completable applyColors() {
            // While the editor is open, it receives the picker's colors and selected index first.
            if (EyeShadowPanel.this.editor.isEditing()) {
                List<YMKPrimitiveData.MakeupColor> pickerColors = EyeShadowPanel.this.colorPicker.getColors();
                EyeShadowPanel.this.editor.setSelectedColorIndex(EyeShadowPanel.this.colorPicker.getSelectedIndex());
                EyeShadowPanel.this.editor.setColors(pickerColors);
            }
            List colors = EyeShadowPanel.this.colorPicker.getColors();
            YMKPrimitiveData.Palette palette = EyeShadowPanel.this.skuController.getPaletteHolder().getData();
            YMKPrimitiveData.Pattern pattern = EyeShadowPanel.this.skuController.getPatternHolder().getData();
            List paletteColors = PanelDataCenter.getColors(palette);
            // The holder is set to the current palette selection before its sub-palette guid and
            // indices are read.
            EyeShadowPanel.this.skuController.setPaletteHolder(EyeShadowPanel.this.getCurrentPalette());
            // With a sub-palette, picker color i replaces the palette color at indices[i].
            // Example: indices [1, 3] and picker colors [a, b] put a at 1 and b at 3; without one,
            // the picker list becomes the palette's colors.
            if (!TextUtils.isEmpty(EyeShadowPanel.this.skuController.getPaletteHolder().getSubPaletteGuid())) {
                List indices = EyeShadowPanel.this.skuController.getPaletteHolder().getSubPaletteIndices();
                for (int i = 0; i < colors.size(); i++) {
                    if (i < indices.size()) {
                        paletteColors.set((Integer) indices.get(i), colors.get(i));
                    }
                }
                palette.setSubPaletteIndices(indices);
            } else {
                paletteColors = colors;
            }
            palette.setColors(paletteColors);
            // The adapter row is updated in place only for an editable position in an
            // EyeShadowPaletteAdapter.
            if (EyeShadowPanel.this.paletteAdapter.isEditablePosition(EyeShadowPanel.this.paletteAdapter.getSelectedPosition())
                    && EyeShadowPanel.this.paletteAdapter instanceof EyeShadowPaletteAdapter) {
                ((EyeShadowPaletteAdapter) EyeShadowPanel.this.paletteAdapter).updateColors(paletteColors, palette.getGuid());
            }
            // Intensities are taken from the picker colors in picker order.
            List<Integer> intensities = new ArrayList<>();
            for (YMKPrimitiveData.MakeupColor color : (List<YMKPrimitiveData.MakeupColor>) colors) {
                intensities.add(Integer.valueOf(color.getIntensity()));
            }
            palette.setIntensities(intensities);
            return PanelDataCenter.saveCustomPalette(EyeShadowPanel.this.skuController.getPaletteHolder().getData(), pattern,
                    EyeShadowPanel.this.getDataEditCenter().getSessionKey(), EyeShadowPanel.this.getBeautyMode());
        }

        DataEditCenter buildEditCenter() {
            YMKPrimitiveData.Palette palette = EyeShadowPanel.this.skuController.getPaletteHolder().getData();
            YMKPrimitiveData.Pattern pattern = EyeShadowPanel.this.skuController.getPatternHolder().getData();
            // Starts from a new DataEditCenter built from the panel's; when pending picker colors
            // exist, every mapper is rebuilt with the same fields but those colors.
            DataEditCenter center = new DataEditCenter(EyeShadowPanel.this.getDataEditCenter());
            List<YMKPrimitiveData.MakeupColor> colors = ColorPickerManager.getInstance()
                    .getColors(palette.getGuid(), pattern.getGuid(), EyeShadowPanel.this.skuController.getPaletteHolder().getSubPaletteGuid());
            if (!CollectionUtils.isEmpty(colors)) {
                EyeShadowItem item = center.getEyeShadow();
                List<EyeShadowItem.EyeShadowColorMapper> mappers = new ArrayList<>();
                for (EyeShadowItem.EyeShadowColorMapper mapper : item.getColorMappers()) {
                    mappers.add(new EyeShadowItem.EyeShadowColorMapper(mapper.getPatternGuid(),
                            mapper.getPaletteGuid(), mapper.getColorIndex(), mapper.getPosition(), colors));
                }
                item.setColorMappers(mappers);
                center.setEyeShadow(item);
            }
            return center;
        }

        void cacheOriginalColors() {
            EyeShadowItem item = EyeShadowPanel.this.getDataEditCenter().getEyeShadow();
            // Nothing is cached while there is no eye shadow item.
            if (item == null) {
                return;
            }
            if (!ColorPickerManager.getInstance()
                    .hasEntry(item.getPaletteGuid(), item.getPatternGuid(), EyeShadowPanel.this.skuController.getPaletteHolder().getSubPaletteGuid())) {
                // A state for the same palette and sub-palette under any pattern is reused: its
                // colors are copied with the intensities of the first mapper's colors at the same
                // positions. This reads mapper 0, so at least one color mapper must exist.
                ColorPickerManager.ColorPickerState entry = ColorPickerManager.getInstance()
                        .findEntry(item.getPaletteGuid(), EyeShadowPanel.this.skuController.getPaletteHolder().getSubPaletteGuid());
                ImmutableList.Builder builder = ImmutableList.builder();
                if (entry != null) {
                    for (int i = 0; i < entry.getColors().size(); i++) {
                        YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor((YMKPrimitiveData.MakeupColor) entry.getColors().get(i));
                        color.setIntensity(((YMKPrimitiveData.MakeupColor) item.getColorMappers()
                                .get(0).getColors().get(i)).getIntensity());
                        builder.add(color);
                    }
                } else {
                    // Without such a state, each mapped color is replaced by its recorded original
                    // (keeping the current intensity) when the session marks it adjusted and has
                    // one; otherwise the mapper's own color is used.
                    List colors = new ArrayList<>(item.getColorMappers()
                            .get(0).getColors());
                    for (EyeShadowItem.EyeShadowColorMapper mapper : item.getColorMappers()) {
                        if (ColorPickerSession.getInstance()
                                .isAdjusted(EyeShadowPanel.this.skuController.getPaletteHolder().getSkuGuid(), EyeShadowPanel.this.skuController.getPaletteHolder().getId(), mapper.getColorIndex())) {
                            YMKPrimitiveData.MakeupColor original = ColorPickerSession.getInstance()
                                    .getColor(EyeShadowPanel.this.skuController.getPaletteHolder().getSkuGuid(), EyeShadowPanel.this.skuController.getPaletteHolder().getId(), mapper.getColorIndex());
                            if (original != null) {
                                YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(original);
                                color.setIntensity(((YMKPrimitiveData.MakeupColor) mapper.getColors().get(mapper.getColorIndex())).getIntensity());
                                colors.set(mapper.getColorIndex(), color);
                            } else {
                                colors.set(mapper.getColorIndex(), mapper.getColors().get(mapper.getColorIndex()));
                            }
                        } else {
                            colors.set(mapper.getColorIndex(), mapper.getColors().get(mapper.getColorIndex()));
                        }
                    }
                    builder.addAll(colors);
                }
                // The cached state is keyed by the item's palette and pattern guids and the
                // holder's sub-palette guid.
                ColorPickerManager.ColorPickerState newEntry = new ColorPickerManager.ColorPickerState.Builder()
                        .setBeautyMode(EyeShadowPanel.this.getBeautyMode()).setPaletteGuid(item.getPaletteGuid()).setPatternGuid(item.getPatternGuid())
                        .setSubPaletteGuid(EyeShadowPanel.this.skuController.getPaletteHolder().getSubPaletteGuid())
                        .setColors(builder.build()).build();
                ColorPickerManager.getInstance()
                        .putState(newEntry);
            }
        }
    }

    /**
     * Each mode is a fixed set of flags read by refresh, initPaletteAndPattern, resolvePalette and
     * PatternFetchCallback.
     */
    private static enum InitMode {
        /**
         * After a palette pick: load patterns, apply once they arrive, and reset the perfect-style
         * state; it keeps the palette list.
         */
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT),
        /**
         * After saving a favorite: restore the perfect-style state from the edit data; it fetches
         * nothing, so the refresh ends in initPaletteAndPattern.
         */
        SAVE_CUSTOM_PALETTE(Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT),
        REENTER_PANEL(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT,
                Flag.ON_HISTORY_CHANGE),
        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT,
                Flag.DO_NOT_CHANGE_TAB, Flag.ON_HISTORY_CHANGE),
        /**
         * Also reloads palettes, used when undo or redo changed the category or a custom palette.
         */
        HISTORY_CHANGE_FOR_PERFECT_STYLE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING,
                Flag.RESET_PERFECT_STYLE_UNIT, Flag.DO_NOT_CHANGE_TAB, Flag.ON_HISTORY_CHANGE),
        /**
         * Reloads palettes and patterns without resetting the editor or changing tab.
         */
        UPDATE_ITEMS(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_NOT_CHANGE_TAB),
        /**
         * A new SKU or category: reload everything, reset, apply, and pick the first palette for
         * perfect-style SKUs without a match.
         */
        SERIES_CHANGE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT);
        private final Set<Flag> flags;

        /**
         * EnumSet.of needs at least one flag, which the first parameter guarantees.
         */
        private InitMode(Flag f, Flag... moreFlags) {
            this.flags = EnumSet.of(f, moreFlags);
        }

        public final boolean fetchesPalette() {
            return this.flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean fetchesPattern() {
            return this.flags.contains(Flag.FETCH_PATTERN);
        }

        /**
         * In PatternFetchCallback this makes the controller's pattern the selection target and
         * writes and applies the result.
         */
        public final boolean appliesStyle() {
            return this.flags.contains(Flag.DO_APPLY);
        }

        public final boolean setsUpPerfectStyle() {
            return this.flags.contains(Flag.SETUP_PERFECT_STYLE_BY_SETTING);
        }

        public final boolean resetsPerfectStyleUnit() {
            return this.flags.contains(Flag.RESET_PERFECT_STYLE_UNIT);
        }

        public final boolean keepsTab() {
            return this.flags.contains(Flag.DO_NOT_CHANGE_TAB);
        }

        public final boolean handlesHistoryChange() {
            return this.flags.contains(Flag.ON_HISTORY_CHANGE);
        }

        private static enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_PERFECT_STYLE_BY_SETTING,
            RESET_PERFECT_STYLE_UNIT,
            DO_NOT_CHANGE_TAB,
            ON_HISTORY_CHANGE
        }
    }

    /**
     * isSuccess is true only when a save helper changed the edit item; callers combine results
     * with |= to decide whether to apply.
     */
    private static enum SavingResult {
        UNCHANGED(false),
        MODIFIED(true);

        private final boolean isSuccess;

        private SavingResult(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess() {
            return this.isSuccess;
        }
    }

    /**
     * colorCount is -1 for UNDEFINED and 0 for FAVORITE; the others match their palette size and
     * are passed to getPalettesByColorCount.
     */
    enum PaletteCategory {
        UNDEFINED(-1, "", 0, ""),
        FAVORITE(0, SkuTemplateUtils.getAssetPath("img_favorite_color.png"), R.string.eye_shadow_category_favorite, "Eyeshadow_favorite_color"),
        COLOR_5(5, SkuTemplateUtils.getAssetPath("img_5color.png"), R.string.eye_shadow_category_5_colors, "Eyeshadow_5color"),
        COLOR_4(4, SkuTemplateUtils.getAssetPath("img_4color.png"), R.string.eye_shadow_category_4_colors, "Eyeshadow_4color"),
        COLOR_3(3, SkuTemplateUtils.getAssetPath("img_3color.png"), R.string.eye_shadow_category_3_colors, "Eyeshadow_3color"),
        COLOR_2(2, SkuTemplateUtils.getAssetPath("img_2color.png"), R.string.eye_shadow_category_2_colors, "Eyeshadow_2color"),
        COLOR_1(1, SkuTemplateUtils.getAssetPath("img_1color.png"), R.string.eye_shadow_category_1_colors, "Eyeshadow_1color");
        static final PaletteCategory DEFAULT_CATEGORY;
        public final int colorCount;
        public final String imagePath;
        public final int textRes;
        public final String eventName;
        /**
         * Runs at class initialization and yields COLOR_3; without a 3-color entry the enum would
         * fail to load with AssertionError.
         */
        private static PaletteCategory findDefaultCategory() {
            for (EyeShadowPanel.PaletteCategory category : values()) {
                if (category.colorCount == 3) {
                    return category;
                }
            }

            throw new AssertionError();
        }

        static {
            DEFAULT_CATEGORY = findDefaultCategory();
        }

        PaletteCategory(int colorCount, String imagePath, int textRes, String eventName) {
            this.colorCount = colorCount;
            this.imagePath = imagePath;
            this.textRes = textRes;
            this.eventName = eventName;
        }

        /**
         * First entry with that count, for example 4 gives COLOR_4 and 0 gives FAVORITE; an
         * unknown count such as 6 gives UNDEFINED.
         */
        public static EyeShadowPanel.PaletteCategory fromColorCount(int colorCount) {
            for (EyeShadowPanel.PaletteCategory category : values()) {
                if (category.colorCount == colorCount) {
                    return category;
                }
            }

            return UNDEFINED;
        }
    }

    private final class PaletteListener implements EyeShadowEditor.ColorChangeListener, EyeShadowEditor.ColorCommitListener {
        @Override
        public void onColorChanged(EyeShadowEditor.ColorState newState, boolean confirmed, boolean editorButtonVisible) {
            // Unconfirmed changes are ignored. Confirmed ones apply without the busy indicator,
            // and with the full style only when the editor button is hidden.
            if (confirmed) {
                this.applyColorState(newState);
                EyeShadowPanel.this.applyEffect(false, !editorButtonVisible);
            }

        }

        @Override
        public void onColorCommitted(EyeShadowEditor.ColorState newState) {
            // A commit always applies the full style with the busy indicator.
            this.applyColorState(newState);
            EyeShadowPanel.this.applyEffect(true, true);
        }

        /**
         * Keeps the pattern list in step with the controller, saves the colors and palette id, and
         * casts the selected row to PerfectStylePaletteAdapter.PaletteItem, so it expects the
         * perfect-style adapter.
         */
        private void applyColorState(EyeShadowEditor.ColorState colorState) {
            EyeShadowPanel.resetApplyEvent();
            EyeShadowPanel.this.selectPattern(EyeShadowPanel.this.skuController.getPatternHolder());
            EyeShadowPanel.this.saveColors(colorState.getColors());
            EyeShadowPanel.this.savePaletteId(colorState.getPaletteSku());
            if (EyeShadowPanel.this.paletteAdapter.hasSelection()) {
                PerfectStylePaletteAdapter.PaletteItem paletteItem = (PerfectStylePaletteAdapter.PaletteItem)EyeShadowPanel.this.paletteAdapter.getSelectedItem();
                EyeShadowPanel.this.editor.setFavoritePalette(paletteItem.getSku(), paletteItem);
                EyeShadowPanel.this.updateEditorVisibility(paletteItem.getColorState());
            }

        }

    }

    private final class PatternFetchCallback extends FetchCallback<List<EyeShadowPatternAdapter.PatternItem>> {
        PatternFetchCallback(final InitMode mode, final Session ownership) {
            super(mode, ownership);
        }

        @Override
        public void onSuccess(List<EyeShadowPatternAdapter.PatternItem> items) {
            // A new adapter and recycler are built each time, so no previous pattern selection
            // survives; it is rebuilt below from the target guid.
            this.rebuildPatternList();
            if (items != null && !items.isEmpty()) {
                EyeShadowPanel.this.patternAdapter.setItems(items);
                String currentPatternGuid;
                // Modes that apply take the controller's pattern as target; the others restore the
                // pattern guid stored in the edit item.
                if (this.mode.appliesStyle()) {
                    currentPatternGuid = EyeShadowPanel.this.skuController.getPatternHolder().getId();
                } else {
                    currentPatternGuid = EyeShadowPanel.this.getEditData().getPatternGuid();
                }

                int currentIndex = EyeShadowPanel.this.patternAdapter.findPosition(currentPatternGuid);
                PatternData current;
                // The pattern is kept only if it is found and the palette selection is valid;
                // otherwise the controller's pattern is reset to NONE and nothing is selected.
                if (currentIndex >= 0 && EyeShadowPanel.this.paletteAdapter.hasValidSelection()) {
                    EyeShadowPanel.this.patternAdapter.setSelectedPosition(currentIndex);
                    current = EyeShadowPanel.this.patternAdapter.getSelectedItem().getPattern();
                    EyeShadowPanel.scrollToSelectedPosition(EyeShadowPanel.this.patternRecyclerView);
                } else {
                    current = PatternData.NONE;
                    EyeShadowPanel.this.skuController.setPatternHolder(current);
                    EyeShadowPanel.this.patternAdapter.clearSelection();
                }

                if (EyeShadowPanel.this.skuController.isPerfectStyle()) {
                    // The state's color indices are passed only for modes that set up perfect
                    // style from the edit data; other modes pass null.
                    List colorIndices = this.mode.setsUpPerfectStyle() ? EyeShadowPanel.this.editor.getColorState().getColorIndices() : null;
                    EyeShadowPanel.this.editor.setPattern(current, colorIndices);
                    EyeShadowPanel.this.syncPaletteBrowser(EyeShadowPanel.this.skuController.getSelectedSku());
                    EyeShadowPanel.this.updateEditorVisibility(EyeShadowPanel.this.editor.getColorState());
                }

                EyeShadowPanel.this.refreshTabState(true);
                if (this.mode.appliesStyle()) {
                    EyeShadowPanel.this.applySelectedPaletteAndPattern();
                }

                // endRefresh runs on both branches so a deferred refresh can start; an empty
                // result leaves the freshly built adapter without items.
                EyeShadowPanel.this.endRefresh();
            } else {
                EyeShadowPanel.this.endRefresh();
            }

        }

        private void rebuildPatternList() {
            EyeShadowPanel.this.initPatternRecycler();
            EyeShadowPanel.this.initPatternRecyclerView();
        }

        /**
         * A failure logs and ends the refresh, because onSuccess is not called.
         */
        @Override
        public void onFailure(Throwable ex) {
            Log.e("EyeShadowPanel", "PatternFetchCallback", ex);
            EyeShadowPanel.this.endRefresh();
        }
    }

    private final class PaletteFetchCallback extends FetchCallback<List<ColorSku>> {
        PaletteFetchCallback(InitMode mode, Session ownership) {
            super(mode, ownership);
        }

        @Override
        public void onSuccess(List<ColorSku> colorSkus) {
            // A non-empty list fills the palette adapter and continues to the second stage, which
            // later calls endRefresh; an empty list ends the refresh here.
            if (colorSkus != null && !colorSkus.isEmpty()) {
                EyeShadowPanel.this.paletteAdapter.setSkus(colorSkus);
                EyeShadowPanel.this.initPaletteAndPattern(this.mode);
            } else {
                EyeShadowPanel.this.endRefresh();
            }

        }

        @Override
        public void onFailure(Throwable ex) {
            // Logs and ends the refresh so deferred refreshes are not blocked.
            Log.e("EyeShadowPanel", "PaletteFetchCallback", ex);
            EyeShadowPanel.this.endRefresh();
        }
    }

    /**
     * onComplete closes the busy session held in tabUnit, passed in as ownership, after success or
     * failure.
     */
    private abstract static class FetchCallback<Result> extends CallbackAdapter<Result> {
        final InitMode mode;
        private final Session tabUnit;

        FetchCallback(InitMode mode, Session ownership) {
            this.mode = mode;
            this.tabUnit = ownership;
        }

        @Override
        public void onComplete() {
            this.tabUnit.close();
        }
    }

    /**
     * Holds the palette tab and the pattern tab in that order and the browser button; the panel
     * supplies the three abstract handlers.
     */
    private abstract static class EyeShadowTabUnit extends FeatureTabUnit {
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EyeShadowTabUnit.this.onBrowserClick(v);
            }
        };
        private final View tabContainer;
        private final ColorTab paletteTab;
        private final PatternTab patternTab;
        private final List<Tab> tabs;
        private final View browserButton;

        EyeShadowTabUnit(View root) {
            super(root);
            this.tabContainer = root.findViewById(R.id.tabContainerView);
            this.paletteTab = new ColorTab() {
                @Override
                public void onTabSelected(final View tabView, final int index, final boolean reSelected) {
                    EyeShadowTabUnit.this.onPaletteTabSelected(tabView, index, reSelected);
                }

                @Override
                protected String getFeatureName() {
                    return FeatureTab.PALETTE.getName();
                }
            };
            this.patternTab = new PatternTab() {
                @Override
                public void onTabSelected(final View tabView, final int index, final boolean reSelected) {
                    EyeShadowTabUnit.this.onPatternTabSelected(tabView, index, reSelected);
                }

            };
            // The list order gives the palette tab index 0 and the pattern tab index 1, the
            // indices the handlers pass to the flipper.
            this.tabs = Arrays.asList(new Tab[]{this.paletteTab, this.patternTab});
            this.browserButton = root.findViewById(R.id.openPaletteBrowserBtn);
            this.browserButton.setOnClickListener(this.tabClickListener);
        }

        void setBrowserButtonVisible(boolean visible) {
            this.browserButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        void setBrowserButtonClickable(boolean clickable) {
            this.browserButton.setClickable(clickable);
        }

        @Override
        protected List<Tab> getTabs() {
            return this.tabs;
        }

        /**
         * Binds the tab clicks; same as {@link #init()}.
         */
        final void initialize() {
            init();
        }

        final void setContainerVisibility(int visibility) {
            this.tabContainer.setVisibility(visibility);
        }

        abstract void onBrowserClick(View view);

        abstract void onPaletteTabSelected(View tabView, int index, boolean reSelected);

        abstract void onPatternTabSelected(View tabView, int index, boolean reSelected);
    }

    /**
     * Removes one palette row and moves the selection. The guids are captured before removal
     * because positions after the removed row shift down by one.
     */
    private abstract static class PaletteSelectionTask implements Runnable {
        private String fallbackName;
        private String previousName;
        private final PerfectStylePaletteAdapter adapter;
        private final int index;

        PaletteSelectionTask(final PerfectStylePaletteAdapter adapter, final int index) {
            this.adapter = adapter;
            this.index = index;
        }

        @Override
        public final void run() {
            this.capturePreviousName();
            this.adapter.removeItem(this.index);
            this.applySelection();
        }

        private void capturePreviousName() {
            // Removing the selected row sets a fallback guid; removing a row before it stores the
            // selected guid. Example: selection 4 and removal of 2 store the guid at 4, which is
            // found at 3 afterwards. A removal after the selection captures nothing.
            if (this.adapter.hasSelection()) {
                int selected = this.adapter.getSelectedPosition();
                if (this.index == selected) {
                    this.captureFallbackName();
                } else if (this.index < selected) {
                    PerfectStylePaletteAdapter.PaletteItem palette = this.adapter.getSelectedItem();
                    this.previousName = palette.getGuid();
                }
            }

        }

        private void captureFallbackName() {
            PerfectStylePaletteAdapter.PaletteItem palette;
            // Prefers the next row, then the previous row unless it is the none row, then the
            // first palette row if it is not the removed one. Example: 6 rows, removing selected 4
            // picks row 5's guid, which sits at 4 afterwards.
            if (this.index + 1 < this.adapter.getCount()) {
                palette = this.adapter.getItem(this.index + 1);
                this.fallbackName = palette.getGuid();
            } else if (this.index - 1 >= 0 && !this.adapter.isNonePosition(this.index - 1)) {
                palette = this.adapter.getItem(this.index - 1);
                this.fallbackName = palette.getGuid();
            } else if (!this.adapter.isEmpty() && this.adapter.getFirstPalettePosition() != this.index) {
                palette = this.adapter.getItem(this.adapter.getFirstPalettePosition());
                this.fallbackName = palette.getGuid();
            }

        }

        private void applySelection() {
            // A fallback selects through onIndexSelected, so the panel loads patterns for it; a
            // stored previous guid only moves the adapter's selection to its new position.
            if (this.fallbackName != null) {
                this.onIndexSelected(this.adapter.findPaletteIndex(this.fallbackName));
            } else if (!TextUtils.isEmpty(this.previousName)) {
                int previousIndex = this.adapter.findPaletteIndex(this.previousName);
                this.adapter.setSelectedPosition(previousIndex);
            }

        }

        abstract void onIndexSelected(int index);
    }
}
