/*
 * Drives the eyelash picker grid of a makeup panel, which lists either the selected SKU's patterns
 * or its color palettes, as hasPatterns() decides on each call. Loaders fetch the list as a Guava
 * future, build a fresh adapter, install it in gridView and then restore, reset or apply the
 * selection. Applying an item writes the color and pattern into the SKU panel and ends with
 * applySkuUnitWithCallback, which is handed the caller's OnFinishedCallback. Pattern choices are
 * coordinated with the panel's mascara state: the commit may wait for a mascara callback or a
 * session observable, or run at once. Because adapters are rebuilt on every load, their trigger
 * listeners and download wrapping are reattached each time.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.concurrent.FutureUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.view.ViewFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.MoreMakeupButton;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

import ui.BarrierView;

/**
 * Picker logic for eyelashes, built by EyelashesPanel2 and working through the inherited gridView,
 * getPanel() and getSkuPanel().
 */
class EyelashesController extends EyelashesPanel {
    /**
     * Its "more" button is made visible after each pattern load and hidden when a palette adapter
     * is built.
     */
    private MoreMakeupButton adjustBar;
    /**
     * Replaced by initPaletteAdapter on every palette load, so listeners bound to an older
     * instance no longer reach the grid.
     */
    private EyelashesPaletteAdapter paletteAdapter;
    /**
     * Replaced by initPatternAdapter on every pattern load; the field holds the adapter returned
     * by attachDeletableItem, not the bare one.
     */
    private EyelashesPatternAdapter patternAdapter;
    /**
     * Opens the extra-download screen and wraps adapters; after a successful deletion it reapplies
     * the pattern the adapter then has selected.
     */
    private final SkuUnit itemDownloadHelper;

    @Override
    protected void onSkuApplied(boolean reset, SkuController.SkuUpdate update) {
        if (reset) {
            getPanel().setModified(false);
        }
        getPanel().prepareApply();
        // Finishing the apply reports success to the SKU update through this method reference.
        FinishedCallbacks callback = update::onSuccess;
        if (getPanel().hasMascara() && hasPatterns()) {
            // A non-default mascara color yields the controller's current color; a default one is
            // applied itself. commitPattern makes the same choice.
            SkuController.ColorSku mascaraColor = getPanel().getMascaraColor();
            applyColor(!mascaraColor.isDefault() ? getColor() : mascaraColor);
            applyChanges(reset, true, false, true, callback);
        } else {
            applyChanges(reset, reset, false, true, callback);
        }
    }

    /**
     * The guid is read before the asynchronous restore so onStateRestored can tell whether the
     * selected SKU changed meanwhile; the subscription is tied to the panel's disposables.
     */
    final void restoreState(SessionState state, FinishedCallbacks callback) {
        String guid = getSkuPanel().getSelectedSku().getGuid();
        getPanel().addDisposable(getSkuPanel().restoreState(state).subscribe(() -> onStateRestored(guid, state, callback), RxUtils.LOG_ERROR));
    }

    // The selected sku may have changed while the state was being restored.
    private void onStateRestored(String guid, SessionState state, FinishedCallbacks callback) {
        if (getSkuPanel().getSelectedSku().getGuid().equals(guid)) {
            applyRestoredState(state, callback);
        } else {
            reloadForState(state, callback);
        }
    }

    /**
     * With no eyelash edit in the session, entry 0 is selected without applying; otherwise the
     * stored pattern or palette is highlighted, allowing it to be missing from the list.
     */
    private void applyRestoredState(SessionState state, EyelashesPanel.OnFinishedCallback callback) {
        if (!hasState(state)) {
            hasPatterns();
            selectPatternIndex(0, false, callback);
            return;
        }
        refreshPattern(true);
        callback.onFinished();
    }

    /**
     * Runs when the SKU changed during the restore, so the list is reloaded: with no eyelash edit
     * it selects entry 0, otherwise it restores the selection without applying and allows it to be
     * missing.
     */
    private void reloadForState(SessionState state, FinishedCallbacks callback) {
        if (!hasState(state)) {
            loadItems(callback);
            return;
        }
        applyChanges(false, true, true, false, callback);
    }

    @Override
    protected boolean isEnabled() {
        // True when the palette adapter sits on position 0.
        return this.paletteAdapter.getSelectedPosition() == 0;
    }

    private boolean isPatternEmpty() {
        return this.patternAdapter.getSelectedPosition() == 0;
    }

    /**
     * Asks the adapter of the current mode; for example, with patterns present and the pattern
     * adapter on position 0 it returns true whatever the palette adapter holds.
     */
    final boolean isEmpty() {
        return hasPatterns() ? isPatternEmpty() : isEnabled();
    }

    EyelashesController(EyelashesPanel2 eyelashesPanel2, View view) {
        super(eyelashesPanel2, view, R.id.eyelashContainer, ItemSubType.EYELASHES, true);
        // Starts with an empty palette adapter so both adapter fields are non-null before the
        // first load.
        this.paletteAdapter = new EyelashesPaletteAdapter(eyelashesPanel2.getActivity(), Collections.emptyList());
        this.patternAdapter = new EyelashesPatternAdapter(eyelashesPanel2, this.gridView);
        this.itemDownloadHelper = new SkuUnit(getSkuPanel().getSkuPanel()) {
            @Override
            protected void onItemDeleted(boolean deleted, String guid) {
                // Only a successful deletion reapplies, with intensity not kept and nothing
                // waiting on completion.
                if (deleted) {
                    Log.debug("OnItemDeleted", "activatedPosition: " + EyelashesController.this.patternAdapter.getSelectedPosition() + " totalSize: " + EyelashesController.this.patternAdapter.getItemCount());
                    EyelashesController eyelashesController = EyelashesController.this;
                    eyelashesController.applyPatternItem((PaletteAdapterHost.PatternItemBase) eyelashesController.patternAdapter.getSelectedItem(), false, FinishedCallbacks.NO_OP);
                }
            }
        };
        // Runs last because MoreMakeupButton is built from the panel's view.
        initViews();
    }

    /**
     * Re-highlights the current SKU's pattern or palette in the adapter already installed; nothing
     * is reloaded or applied.
     */
    void refreshPattern(boolean allowMissing) {
        if (hasPatterns()) {
            showPattern(getPattern().getData(), allowMissing);
        } else {
            showPalette(getColor().getData());
        }
    }

    /**
     * applyItem applies the entry after loading, restoreSelection restores the SKU's selection
     * instead of resetting it, allowMissing tolerates a pattern absent from the list,
     * keepIntensity keeps the current intensity; the palette path ignores the last two.
     */
    void applyChanges(boolean applyItem, boolean restoreSelection, boolean allowMissing, boolean keepIntensity, FinishedCallbacks callback) {
        if (hasPatterns()) {
            loadPatterns(applyItem, restoreSelection, allowMissing, keepIntensity, callback);
        } else {
            loadPaletteColorsInternal(applyItem, restoreSelection, callback);
        }
    }

    private void loadPatterns(final boolean applyItem, final boolean restoreSelection, final boolean allowMissing, final boolean keepIntensity, final EyelashesPanel.OnFinishedCallback callback) {
        // A fresh adapter is built before the load, so each load rebinds listeners and the
        // deletable wrapper.
        initPatternAdapter(getPanel());
        // The direct executor builds the adapter items on whichever thread completes the patterns
        // future.
        FutureUtils.addCallback(Futures.transformAsync(getPatterns(), list -> Futures.immediateFuture(patternAdapter.buildItems(list)), MoreExecutors.directExecutor()), new EyelashesPanel.ClosingTask(getPanel().getResource()) {
            @Override
            public void onSuccess(Object result) {
                onLoaded((List) result);
            }

            public void onLoaded(List<EyelashesPatternAdapter.EyelashesPatternItem> list) {
                EyelashesController.this.patternAdapter.updateItems(list);
                EyelashesController.this.gridView.setAdapter(EyelashesController.this.patternAdapter);
                // Without restoring, checkGeneralSetting chooses between selecting entry 0 and
                // clearing the selection; neither branch applies anything.
                if (restoreSelection) {
                    EyelashesController.this.finishPatternSelection(applyItem, allowMissing, keepIntensity, callback);
                } else if (EyelashesController.this.getPanel().checkGeneralSetting()) {
                    EyelashesController.this.resetPatternIndex();
                    callback.onFinished();
                } else {
                    EyelashesController.this.resetPattern();
                    callback.onFinished();
                }
                // The "more" button is shown only in pattern mode, and
                // initPaletteAdapter() hides it with View.GONE.
                EyelashesController.this.adjustBar.setButtonVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads the list for the current mode and selects entry 0 without applying; selectPatternIndex
     * routes to the palette adapter when there are no patterns.
     */
    private void loadItems(final EyelashesPanel.OnFinishedCallback callback) {
        if (hasPatterns()) {
            initPatternAdapter(getPanel());
            FutureUtils.addCallback(Futures.transformAsync(getPatterns(), list -> Futures.immediateFuture(patternAdapter.buildItems(list)), MoreExecutors.directExecutor()), new EyelashesPanel.ClosingTask(getPanel().getResource()) {
                @Override
                public void onSuccess(Object result) {
                    onLoaded((List) result);
                }

                public void onLoaded(List<EyelashesPatternAdapter.EyelashesPatternItem> list) {
                    EyelashesController.this.patternAdapter.updateItems(list);
                    EyelashesController.this.gridView.setAdapter(EyelashesController.this.patternAdapter);
                    EyelashesController eyelashesController = EyelashesController.this;
                    eyelashesController.hasPatterns();
                    eyelashesController.selectPatternIndex(0, false, callback);
                    EyelashesController.this.adjustBar.setButtonVisibility(View.VISIBLE);
                }
            });
        } else {
            FutureUtils.addCallback(getColors(), new EyelashesPanel.ClosingTask(getPanel().getResource()) {
                @Override
                public void onSuccess(Object result) {
                    onLoaded((List) result);
                }

                public void onLoaded(List<SkuController.ColorSku> list) {
                    EyelashesController eyelashesController = EyelashesController.this;
                    eyelashesController.initPaletteAdapter(eyelashesController.getPanel().getActivity(), list);
                    EyelashesController.this.gridView.setAdapter(EyelashesController.this.paletteAdapter);
                    EyelashesController controller = EyelashesController.this;
                    controller.hasPatterns();
                    controller.selectPatternIndex(0, false, callback);
                }
            });
        }
    }

    /**
     * Palette counterpart of loadPatterns with the same three outcomes; building the palette
     * adapter also hides the "more" button.
     */
    private void loadPaletteColorsInternal(final boolean applyItem, final boolean restoreSelection, final EyelashesPanel.OnFinishedCallback callback) {
        FutureUtils.addCallback(getColors(), new EyelashesPanel.ClosingTask(getPanel().getResource()) {
            @Override
            public void onSuccess(Object result) {
                onLoaded((List) result);
            }

            public void onLoaded(List<SkuController.ColorSku> list) {
                EyelashesController eyelashesController = EyelashesController.this;
                eyelashesController.initPaletteAdapter(eyelashesController.getPanel().getActivity(), list);
                EyelashesController.this.gridView.setAdapter(EyelashesController.this.paletteAdapter);
                if (restoreSelection) {
                    EyelashesController.this.finishPaletteSelection(applyItem, callback);
                } else if (EyelashesController.this.getPanel().checkGeneralSetting()) {
                    EyelashesController.this.resetPaletteIndex();
                    callback.onFinished();
                } else {
                    EyelashesController.this.resetPalette();
                    callback.onFinished();
                }
            }
        });
    }

    /**
     * Highlights the SKU's pattern first so the adapter's selection matches it; then applies it,
     * or reselects entry 0 when on position 0 (applying only if intensity is not kept), or just
     * finishes.
     */
    private void finishPatternSelection(boolean applyItem, boolean allowMissing, boolean keepIntensity, EyelashesPanel.OnFinishedCallback callback) {
        showPattern(getPattern().getData(), allowMissing);
        if (applyItem && hasPatternSelected()) {
            applyPatternItem((PaletteAdapterHost.PatternItemBase) this.patternAdapter.getSelectedItem(), keepIntensity, callback);
        } else if (applyItem && isPatternEmpty()) {
            selectPatternIndex(0, !keepIntensity, callback);
        } else {
            callback.onFinished();
        }
    }

    /**
     * When applyItem is set and nothing is selected, entry 0 is chosen and applied unless
     * checkGeneralSetting returns true.
     */
    private void finishPaletteSelection(boolean applyItem, EyelashesPanel.OnFinishedCallback callback) {
        showPalette(getColor().getData());
        if (applyItem && hasPaletteSelected()) {
            applyPalettePattern((PaletteSource.SourceItem) this.paletteAdapter.getSelectedItem(), callback);
        } else if (applyItem && !hasPaletteSelected()) {
            selectPatternIndex(0, !getPanel().checkGeneralSetting(), callback);
        } else {
            callback.onFinished();
        }
    }

    private void initViews() {
        this.adjustBar = new MoreMakeupButton(ViewFinder.from(getPanel().getView()), BeautyMode.EYE_LASHES);
        this.adjustBar.setExtraClickListener(view -> onMoreClicked(view));
    }

    /**
     * Clears the pattern selection and hides the categories before opening the eyelash download
     * screen with its localized title.
     */
    private void onMoreClicked(View view) {
        this.patternAdapter.clearSelection();
        getPanel().hideCategories();
        getPanel().setOpeningMore(true);
        this.itemDownloadHelper.openExtraDownload(CategoryType.EYE_LASHES, getPanel().getString(R.string.beautifier_eye_lashes));
    }

    /**
     * Adapters are built against the host's fragment.
     */
    private void initPatternAdapter(EyelashesPanelHost host) {
        initPatternAdapter(host.asFragment());
    }

    private void initPatternAdapter(Fragment fragment) {
        this.patternAdapter = new EyelashesPatternAdapter(fragment, this.gridView);
        // Deleting is allowed only while compare is enabled on the panel; the barrier is bound to
        // gridView while an item is in delete focus.
        this.patternAdapter = this.itemDownloadHelper.attachDeletableItem(this.patternAdapter, new SkuUnit.DeleteCallback() {
            @Override
            public boolean canProceed() {
                return EyelashesController.this.getPanel().isCompareEnabled();
            }

            @Override
            public void onFocusChanged(BarrierView.OnBarrierTouchListener barrier) {
                EyelashesController.this.getPanel().bindBarrier(EyelashesController.this.gridView, barrier);
            }

            @Override
            public void onFinish() {
                EyelashesController.this.getPanel().hideCategories();
            }
        });
        // Must follow the wrapping, since the listeners go on the adapter the field now holds.
        bindPatternListeners();
    }

    private void initPaletteAdapter(Activity activity, List<SkuController.ColorSku> list) {
        this.paletteAdapter = new EyelashesPaletteAdapter(activity, list);
        this.paletteAdapter = this.itemDownloadHelper.attachItemWithType(this.paletteAdapter, ItemSubType.EYELASHES);
        this.adjustBar.setButtonVisibility(View.GONE);
        bindPaletteListeners();
    }

    /**
     * Triggers are keyed by view-type ordinal: PATTERN entries apply directly, NONE entries go
     * through selectPatternIndex with apply on.
     */
    private void bindPatternListeners() {
        this.patternAdapter.setTriggerListener(EyelashesPatternAdapter.ViewType.PATTERN.ordinal(), holder -> onPatternSelected(holder));
        this.patternAdapter.setTriggerListener(EyelashesPatternAdapter.ViewType.NONE.ordinal(), holder -> onPatternClicked(holder));
    }

    /**
     * Tapping the entry already selected does nothing; the handler always reports the tap as
     * consumed.
     */
    private boolean onPatternSelected(BaseRecyclerAdapter.BaseViewHolder holder) {
        if (this.patternAdapter.getSelectedPosition() != holder.getItemPosition()) {
            EyelashesPanel2.resetStatusEvent();
            this.patternAdapter.setSelectedPosition(holder.getItemPosition());
            getPanel().setModified(false);
            applyPatternItem((PaletteAdapterHost.PatternItemBase) this.patternAdapter.getSelectedItem(), false, FinishedCallbacks.NO_OP);
        }
        return true;
    }

    /**
     * Taps on the NONE entry select it by index and apply through finishSelection.
     */
    private boolean onPatternClicked(BaseRecyclerAdapter.BaseViewHolder holder) {
        if (this.patternAdapter.getSelectedPosition() != holder.getItemPosition()) {
            EyelashesPanel2.resetStatusEvent();
            selectPatternIndex(holder.getItemPosition(), true, FinishedCallbacks.NO_OP);
        }
        return true;
    }

    /**
     * Mirrors bindPatternListeners for the palette adapter with the same two view types.
     */
    private void bindPaletteListeners() {
        this.paletteAdapter.setTriggerListener(EyelashesPaletteAdapter.ViewType.NONE.ordinal(), holder -> onPaletteClicked(holder));
        this.paletteAdapter.setTriggerListener(EyelashesPaletteAdapter.ViewType.PATTERN.ordinal(), holder -> onPaletteSelected(holder));
    }

    private boolean onPaletteClicked(BaseRecyclerAdapter.BaseViewHolder holder) {
        if (this.paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            EyelashesPanel2.resetStatusEvent();
            selectPatternIndex(holder.getItemPosition(), true, FinishedCallbacks.NO_OP);
        }
        return true;
    }

    private boolean onPaletteSelected(BaseRecyclerAdapter.BaseViewHolder holder) {
        if (this.paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            EyelashesPanel2.resetStatusEvent();
            this.paletteAdapter.setSelectedPosition(holder.getItemPosition());
            getPanel().setModified(false);
            applyPalettePattern((PaletteSource.SourceItem) this.paletteAdapter.getSelectedItem(), FinishedCallbacks.NO_OP);
        }
        return true;
    }

    /**
     * Position -1 means nothing is selected, so it only finishes; a pattern whose id equals the
     * saved look state also finishes without applying.
     */
    private void applyPatternItem(PaletteAdapterHost.PatternItemBase patternItemBase, final boolean keepIntensity, final EyelashesPanel.OnFinishedCallback callback) {
        if (this.patternAdapter.getSelectedPosition() == -1) {
            callback.onFinished();
            return;
        }
        if (!getPanel().getMascaraColor().isDefault()) {
            getPanel().hideMascara();
        }
        if (patternItemBase.getPattern().getId().equals(getPanel().getSavedLookState())) {
            callback.onFinished();
            return;
        }
        final SkuController.PatternData patternData = patternItemBase.getPattern();
        // The pattern is set at once, but the commit waits: with mascara inactive it runs from the
        // mascara callback on success or failure, with a status reset it runs when the session
        // observable finishes, otherwise immediately.
        applyPattern(patternData);
        if (!getPanel().isMascaraActive()) {
            getPanel().setMascaraCallback(new SkuController.SkuUpdate() {
                @Override
                public void onSuccess() {
                    EyelashesController.this.commitPattern(patternData, keepIntensity, callback);
                }

                @Override
                public void onFailure() {
                    EyelashesController.this.commitPattern(patternData, keepIntensity, callback);
                }
            });
        } else if (getPanel().resetStatusManager()) {
            getPanel().createSessionObservable((MascaraController.FinishListener) () -> commitPattern(patternData, keepIntensity, callback));
        } else {
            commitPattern(patternData, keepIntensity, callback);
        }
    }

    /**
     * Mascara is cleared unless releaseSkuPanel returns true, then follows the new pattern before
     * color, intensity and the final apply.
     */
    private void commitPattern(SkuController.PatternData patternData, boolean keepIntensity, EyelashesPanel.OnFinishedCallback callback) {
        if (!getPanel().releaseSkuPanel()) {
            getPanel().clearMascara();
        }
        getPanel().selectMascaraPattern(patternData);
        applyColor(getPanel().getMascaraColor().isDefault() ? getPanel().getMascaraColor() : getColor());
        getPanel().refreshSkuIntensity(getSkuPanel(), keepIntensity);
        getPanel().applySkuUnitWithCallback(getSkuPanel(), true, true, callback);
    }

    /**
     * Position -1, or a palette without color patterns, finishes without applying;
     * hasColorPatterns logs the latter.
     */
    private void applyPalettePattern(PaletteSource.SourceItem entry, EyelashesPanel.OnFinishedCallback callback) {
        if (this.paletteAdapter.getSelectedPosition() == -1) {
            callback.onFinished();
            return;
        }
        getPanel().hideMascara();
        SkuController.ColorSku colorSku = entry.getSku();
        if (!hasColorPatterns(colorSku.getData())) {
            callback.onFinished();
            return;
        }
        SQLiteDatabase database = AppContextHolder.getWritableDatabase();
        String guid = colorSku.getData().getGuid();
        String patternGuid = null;
        // Only the first pattern guid returned for the palette is compared with the saved look
        // state. An empty result leaves patternGuid null, so the palette is then always applied.
        List<String> query = ColorPatternRepository.ColorPatternQuery.query(database, guid, (YMKPrimitiveData.SourceType) null);
        if (!CollectionUtils.isEmpty(query)) {
            patternGuid = query.get(0);
        }
        if (patternGuid != null && patternGuid.equals(getPanel().getSavedLookState())) {
            callback.onFinished();
            return;
        }
        // Color goes in before the pattern, and intensity is recomputed rather than kept.
        applyColor(colorSku);
        applyPattern(getSelectedPattern());
        getPanel().refreshSkuIntensity(getSkuPanel(), false);
        getPanel().applySkuUnitWithCallback(getSkuPanel(), true, true, callback);
    }

    /**
     * NONE selects entry 0, and FROM_LOOK is replaced by the saved look state's guid before
     * lookup; a guid unknown to PanelDataCenter clears the selection.
     */
    private void showPattern(YMKPrimitiveData.Pattern pattern, boolean allowMissing) {
        Log.debug("EyelashesController", "pattern is: " + pattern);
        if (pattern == YMKPrimitiveData.Pattern.NONE) {
            resetPatternIndex();
            return;
        }
        String guid = pattern.getGuid();
        if (guid.equals(YMKPrimitiveData.Pattern.FROM_LOOK.getGuid())) {
            guid = getPanel().getSavedLookState();
        }
        if (!PanelDataCenter.hasPattern(guid)) {
            resetPattern();
            return;
        }
        int indexOfItem = this.patternAdapter.indexOfItem(guid);
        // An empty adapter returns untouched, since the list is not loaded yet; otherwise the
        // selection is cleared before being set to the found index.
        if (indexOfItem == -1 && !allowMissing && hasPatterns()) {
            if (this.patternAdapter.getItemCount() == 0) {
                return;
            }
            resetPattern();
        }
        // The index may be -1 here; scrolling happens only for a real position.
        this.patternAdapter.setSelectedPosition(indexOfItem);
        if (indexOfItem != -1) {
            RecyclerViewHelper.scrollToPosition(this.gridView, indexOfItem);
        }
        getPanel().updateCompareButton();
    }

    /**
     * NONE selects entry 0; a palette without color patterns leaves the selection as it was.
     */
    private void showPalette(YMKPrimitiveData.Palette palette) {
        if (palette == YMKPrimitiveData.Palette.NONE) {
            resetPaletteIndex();
            return;
        }
        if (!hasColorPatterns(palette)) {
            return;
        }
        // This query feeds only the debug log; the adapter is searched by the palette's own guid.
        List query = ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getWritableDatabase(), palette.getGuid(), (YMKPrimitiveData.SourceType) null);
        Log.debug("EyelashesController", "patternGUID: " + (!CollectionUtils.isEmpty(query) ? (String) query.get(0) : null));
        String guid = palette.getGuid();
        int indexOfItem = this.paletteAdapter.indexOfItem(guid);
        this.paletteAdapter.setSelectedPosition(indexOfItem);
        if (indexOfItem != -1) {
            RecyclerViewHelper.scrollToPosition(this.gridView, indexOfItem);
        }
        getPanel().updateCompareButton();
    }

    /**
     * In pattern mode with mascara inactive the selection is deferred to the mascara callback,
     * while the scroll below still runs at once.
     */
    void selectPatternIndex(final int position, final boolean apply, final EyelashesPanel.OnFinishedCallback callback) {
        if (hasPatterns()) {
            if (!getPanel().isMascaraActive()) {
                getPanel().setMascaraCallback(new SkuController.SkuUpdate() {
                    @Override
                    public void onSuccess() {
                        EyelashesController.this.patternAdapter.setSelectedPosition(position);
                        EyelashesController.this.finishSelection(apply, callback);
                    }

                    @Override
                    public void onFailure() {
                        EyelashesController.this.patternAdapter.setSelectedPosition(position);
                        EyelashesController.this.finishSelection(apply, callback);
                    }
                });
            } else {
                this.patternAdapter.setSelectedPosition(position);
                finishSelection(apply, callback);
            }
        } else {
            this.paletteAdapter.setSelectedPosition(position);
            finishSelection(apply, callback);
        }
        RecyclerViewHelper.scrollToPosition(this.gridView, position);
    }

    /**
     * Resets and pauses mascara, detaches the view engine and refreshes buttons on every path,
     * then applies the SKU or finishes directly.
     */
    private void finishSelection(boolean apply, EyelashesPanel.OnFinishedCallback callback) {
        getPanel().resetMascara();
        getPanel().pauseMascara();
        getSkuPanel().detachViewEngine();
        getPanel().setupButtons();
        if (apply) {
            getPanel().applySkuUnitWithCallback(getSkuPanel(), true, true, callback);
        } else {
            callback.onFinished();
        }
    }

    final boolean hasSelectedItem() {
        if (hasPatterns()) {
            return hasPatternSelected();
        }
        return hasPaletteSelected();
    }

    boolean hasPatternSelected() {
        return this.patternAdapter.hasSelection();
    }

    private boolean hasPaletteSelected() {
        return this.paletteAdapter.hasSelection();
    }

    final void resetSelection() {
        if (hasPatterns()) {
            resetPattern();
        } else {
            resetPalette();
        }
    }

    private void resetPattern() {
        this.patternAdapter.clearSelection();
    }

    private void resetPalette() {
        this.paletteAdapter.clearSelection();
    }

    /**
     * Example: with three items it returns item 1's pattern; with one item it returns NONE.
     */
    final SkuController.PatternData getSecondPattern() {
        return this.patternAdapter.getItemCount() > 1 ? this.patternAdapter.getItem(1).getPatternData() : SkuController.PatternData.NONE;
    }

    /**
     * The pattern mascara falls back to when no eyelash pattern is chosen: the first real entry.
     */
    final SkuController.PatternData getDefaultMascaraPattern() {
        return getSecondPattern();
    }

    final SkuController.PatternData getCurrentPattern() {
        if (hasPatternSelected()) {
            return this.patternAdapter.getSelectedItem().getPatternData();
        }
        return SkuController.PatternData.NONE;
    }

    // Skips the leading "none" entry when there is more than one item.
    final void selectPrimaryPattern() {
        // Example: a single item selects position 0, two or more select position 1; the pattern is
        // set but not committed.
        int position = this.patternAdapter.getItemCount() == 1 ? 0 : 1;
        this.patternAdapter.setSelectedPosition(position);
        applyPattern(this.patternAdapter.getSelectedItem().getPatternData());
    }

    final void resetPaletteIndex() {
        this.paletteAdapter.setSelectedPosition(0);
    }

    final void resetPatternIndex() {
        this.patternAdapter.setSelectedPosition(0);
    }

    /**
     * Queries the color-pattern repository by palette guid with no source type; an empty result
     * logs an error with a throwable so the call stack is recorded.
     */
    private static boolean hasColorPatterns(YMKPrimitiveData.Palette palette) {
        if (!CollectionUtils.isEmpty(ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getWritableDatabase(), palette.getGuid(), (YMKPrimitiveData.SourceType) null))) {
            return true;
        }
        Log.error("EyelashesController", "palette has no any pattern", new Throwable());
        return false;
    }

    /**
     * The selected SKU comes with patterns, which the grid lists; otherwise the grid lists its
     * color palettes.
     */
    final boolean hasPatterns() {
        // Evaluated fresh on each call, so the mode follows whichever SKU is selected now.
        return !CollectionUtils.isEmpty(getSkuPanel().getPatterns());
    }

    /**
     * Whether the session holds an eyelash edit to restore.
     */
    final boolean hasState(SessionState state) {
        // isSessionUsable is checked first, before the session's edit data is read.
        return isSessionUsable(state) && state.getDataEdit().getEyeLashes() != null;
    }

    /**
     * Resolves to the inherited no-argument loadPatterns, not the private five-argument method of
     * the same name.
     */
    private com.google.common.util.concurrent.ListenableFuture<List<SkuController.PatternData>> getPatterns() {
        return loadPatterns();
    }

    private com.google.common.util.concurrent.ListenableFuture<List<SkuController.ColorSku>> getColors() {
        return loadColors();
    }

    // The names below are the ones EyelashesPanel2 calls; each one is the member it forwards to.

    final void loadMenu(boolean applyItem, boolean restoreSelection, boolean allowMissing, boolean keepIntensity, FinishedCallbacks callback) {
        applyChanges(applyItem, restoreSelection, allowMissing, keepIntensity, callback);
    }

    final void updateRecyclerView(int position, boolean apply, FinishedCallbacks callback) {
        selectPatternIndex(position, apply, callback);
    }

    /**
     * Reloads the list and shows the current selection again, allowing it to be missing.
     */
    final void updateItems() {
        applyChanges(false, true, true, false, FinishedCallbacks.NO_OP);
    }

    /**
     * Unlike updateItems, a pattern absent from the list is not allowed here.
     */
    final void refreshList() {
        refreshPattern(false);
    }

    final SkuController.ColorSku getSelectedColorSku() {
        return getColor();
    }

    final SkuController.PatternData getAppliedPattern() {
        return getCurrentPattern();
    }

    /**
     * Sets the pattern on the SKU panel without touching either adapter.
     */
    final void select(SkuController.PatternData pattern) {
        applyPattern(pattern);
    }

    final void select(SkuController.ColorSku colorSku) {
        applyColor(colorSku);
    }

    final boolean isSkuSelected() {
        return hasSelectedItem();
    }

    final void clearSelection() {
        resetSelection();
    }

    /**
     * Same effect as clearSelection.
     */
    final void deselect() {
        resetSelection();
    }

    /**
     * NO_OP serves tap handlers and reapplies that have nothing to run on completion.
     */
    interface FinishedCallbacks extends EyelashesPanel.OnFinishedCallback {
        FinishedCallbacks NO_OP = () -> {
        };
    }
}
