package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;

/**
 * One-brand consultation panel with the palettes of the selected series in the main menu and
 * their patterns in a sub menu behind the pattern button. Picking a palette or a pattern applies
 * the makeup at once.
 */
public abstract class ConsultationBasePanel extends OneBrandBasePanel {

    protected BaseColorAdapter<?, ?> paletteAdapter;
    protected OneBrandPatternAdapter patternAdapter;
    protected RecyclerView paletteRecyclerView;
    protected RecyclerView patternRecyclerView;
    /** The same recycler views as paletteRecyclerView and patternRecyclerView, under the names some panels use. */
    protected RecyclerView paletteRecycler;
    protected RecyclerView patternRecycler;
    /** The same recycler view as paletteRecyclerView. */
    protected RecyclerView recyclerView;
    /** The pattern button; hidden while the selected palette has no pattern to choose. */
    protected View patternContainer;

    /** The listener that logs this panel's page view and tryouts. */
    public abstract SkuPanel.SkuPanelChangeListener getPanelListener();

    @Override
    public SkuPanel.SkuPanelChangeListener getListener() {
        return getPanelListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(initPanel(), container, false);
        return rootView;
    }

    /** The layout the panel inflates; panels with their own layout override this or getLayoutId. */
    protected int initPanel() {
        return getLayoutId();
    }

    /** The panel layout; it holds the main menu and sub menu recycler views and the pattern button. */
    protected int getLayoutId() {
        return R.layout.panel_live_cam_base_onebrand;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        paletteRecyclerView = view.findViewById(R.id.livePanelMainMenuRecyclerView);
        patternRecyclerView = view.findViewById(R.id.livePanelSubMenuRecyclerView);
        patternContainer = view.findViewById(R.id.liveCamShowPatternButton);
        // The aliases copy the references found above, so they must be set after the lookups.
        // Reassigning paletteRecyclerView later does not update them.
        paletteRecycler = paletteRecyclerView;
        patternRecycler = patternRecyclerView;
        recyclerView = paletteRecyclerView;
        // Both adapters must exist before the setAdapter calls and bindMainMenu below.
        // bindMainMenu binds nothing while paletteAdapter is null.
        paletteAdapter = getSubAdapter();
        patternAdapter = createPatternAdapter(patternRecyclerView);
        if (paletteRecyclerView != null) {
            // getGridAdapter may be overridden, so the main menu can show an adapter other than
            // paletteAdapter.
            paletteRecyclerView.setAdapter(getGridAdapter());
        }
        if (patternRecyclerView != null) {
            patternRecyclerView.setAdapter(patternAdapter);
        }
        // The base triggers are bound before initSkuFlow adds the panel's own. onPreUiInit runs
        // last, once the adapters and triggers are in place.
        bindMainMenu();
        initSkuFlow();
        onPreUiInit();
    }

    /** Sets the panel's own triggers on the lists once they are bound; nothing beyond the base by default. */
    void initSkuFlow() {
    }

    /** The none item was picked: the panel's makeup is cleared. */
    protected void onNoneSelected() {
        resetPanel();
    }

    /** A pattern's SKU was picked: it becomes the controller's selected SKU, whose palettes the panel then shows. */
    protected void applySkuItem(SkuMetadata sku) {
        skuController.selectSku(sku);
    }

    /** The selected SKU item changed: it becomes the panel's makeup. */
    protected void onSkuChanged(SkuController.ColorSku sku) {
        applySkuItem(sku);
    }

    /** The adapter shown in the main menu grid: the palettes, unless a panel shows its patterns there. */
    protected ListAdapter<?, ?> getGridAdapter() {
        return paletteAdapter;
    }

    /** Picking a palette in the main menu applies it. */
    protected void bindMainMenu() {
        if (paletteAdapter != null) {
            paletteAdapter.setTriggerListener(holder -> {
                // This runs before setSubItemIndex, so the tryout logged when the palette is
                // applied counts as the user's choice.
                notifyItemClicked();
                setSubItemIndex(holder.getItemPosition());
                return true;
            });
        }
    }

    /** Clears what the panel itself keeps for the selection; nothing beyond the base by default. */
    public void reset() {
    }

    @Override
    protected void resetPanel() {
        // The base state is cleared first, then the panel's own state.
        super.resetPanel();
        reset();
    }

    /** Brings the menus' selection in line with the controller's selected SKU and item. */
    protected void refreshSelection() {
        updatePatternSelection();
    }

    /** Runs once the adapters exist and before the SKUs load; nothing to do by default. */
    void onPreUiInit() {
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter() {
        return paletteAdapter;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    /** Plain pattern rows; panels with their own pattern layout override this. */
    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LivePatternAdapter(this, recyclerView);
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return patternRecyclerView;
    }

    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        return paletteAdapter;
    }

    /** Makeup is applied only while both a palette and a pattern are selected. */
    protected boolean canApply() {
        // Both adapters must exist and both must have a selection; picking only a palette or only
        // a pattern applies nothing.
        return paletteAdapter != null && paletteAdapter.hasSelection()
                && patternAdapter != null && patternAdapter.hasSelection();
    }

    /** The user picked an item: the next tryout event counts as the user's own choice. */
    protected void notifyItemClicked() {
        logTryoutUserSelected();
    }

    @Override
    protected void setPatternIndex(int index) {
        // Selecting here also applies the pattern; setPatternSelection selects without applying.
        patternAdapter.setSelectedPosition(index);
        applyMakeupFilter();
    }

    @Override
    protected void setSubItemIndex(int index) {
        // Selecting here also applies the palette.
        paletteAdapter.setSelectedPosition(index);
        applyMakeupFilter();
    }

    /** Reloads the palettes of the selected SKU into the main menu; panels that load their own palettes override this. */
    void loadMakeupFilterFuture() {
        if (paletteRecyclerView != null) {
            paletteRecyclerView.setAdapter(getGridAdapter());
        }
    }

    /** Loads the patterns of the selected SKU into the sub menu; completes at once for panels that load none. */
    Completable sendTryoutEvent() {
        return Completable.complete();
    }

    /** Reloads the palettes, then loads the patterns; completes once both menus show them. */
    protected Completable getCompletable() {
        // The palettes reload when the Completable is subscribed, and the patterns load after
        // them. Because of defer, sendTryoutEvent is called only after loadMakeupFilterFuture has
        // run, once per subscription.
        return Completable.fromAction(this::loadMakeupFilterFuture).andThen(Completable.defer(this::sendTryoutEvent));
    }

    /** Opens the busy session held while the panel reloads; the caller closes (releases) it when the load ends. */
    protected Session releaseBusySession() {
        return openSession();
    }

    /** The position in the pattern list of the controller's selected item; -1 when it is not listed. */
    protected int getPatternSelection() {
        return findSubItemIndex();
    }

    /** Selects the pattern at the position without applying it; -1 clears the selection. */
    protected void setPatternSelection(int position) {
        if (patternAdapter == null) {
            return;
        }
        // Any negative position, not only -1, clears the selection.
        if (position > -1) {
            patternAdapter.setSelectedPosition(position);
        } else {
            patternAdapter.clearSelection();
        }
    }

    /** Whether the live camera supports the consultation's makeup. */
    protected boolean isLiveSupported() {
        return ConsultationModeUnit.isLiveSupported();
    }

    /** Hides the camera's media buttons (capture, album) while the panel shows. */
    protected void hideCameraMediaButtons() {
        setActivityViewGone(R.id.cameraMediaButtons);
    }

    /** Hides the container of the panel's close button. */
    protected void hideCloseContainer() {
        setActivityViewGone(R.id.livePanelCloseBtnContainer);
    }

    private void setActivityViewGone(int id) {
        // With no activity (the panel is detached), nothing is hidden.
        final View view = getActivity() == null ? null : getActivity().findViewById(id);
        if (view != null) {
            // GONE also frees the view's layout space.
            view.setVisibility(View.GONE);
        }
    }

    /** Sets the adapters on the main and sub menu lists and binds the main menu's triggers. */
    protected void initAdapters() {
        if (paletteRecyclerView != null) {
            paletteRecyclerView.setAdapter(getGridAdapter());
        }
        if (patternRecyclerView != null) {
            patternRecyclerView.setAdapter(patternAdapter);
        }
        bindMainMenu();
    }

    /** Keeps the subscription for the panel's life; it is disposed with the panel. */
    protected void runCompletable(Disposable disposable) {
        // The subscription is not disposed here; it stays alive until the panel disposes it.
        addDisposable(disposable);
    }

    /** An effect was applied on the preview: counts as a tryout. */
    protected void onEffectApplied() {
        getSessionUnit().onEffectApplied();
    }

    /** Completes once the panel's initial load is done and the panel shows. */
    protected Completable getPanelReadyCompletable() {
        return initialTask;
    }

    /** Selects the palette at the position of the main menu and applies it. */
    protected void selectPalette(int position) {
        setSubItemIndex(position);
    }

    @Override
    protected void setSkuVisible(boolean visible) {
        if (patternContainer != null) {
            // INVISIBLE keeps the button's space, so the layout does not shift as the selected
            // palette gains or loses patterns.
            patternContainer.setVisibility(visible && hasPatterns() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The colors of the selected palette, -1 values filled from the SKU, with the selected
     * pattern; null when the palette has no colors.
     */
    protected YMKPrimitiveData.ColorData getPrimitiveData(final SkuController skuController, final BeautyMode beautyMode,
                                                         final BaseColorAdapter<?, ?> colorAdapter) {
        final List<YMKPrimitiveData.Color> colors = resolveSkuColors(skuController, beautyMode, colorAdapter);
        // A null or empty color list returns before the palette's selection is read.
        if (CollectionUtils.isEmpty(colors)) {
            return null;
        }
        // This is reached only with colors present. The selected item must be a
        // BaseColorAdapter.ColorItem; any other type throws ClassCastException.
        final String paletteGuid = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getPaletteGuid();
        return new YMKPrimitiveData.ColorData(getSelectedPatternGuid(), paletteGuid, colors);
    }

    /** The same data as getPrimitiveData, as a list; empty when the palette has no colors. */
    protected List<YMKPrimitiveData.ColorData> getPrimitiveDataList(final SkuController skuController, final BeautyMode beautyMode,
                                                                   final BaseColorAdapter<?, ?> colorAdapter) {
        final YMKPrimitiveData.ColorData data = getPrimitiveData(skuController, beautyMode, colorAdapter);
        // Both lists are immutable, so callers cannot add to the result.
        return data == null ? Collections.<YMKPrimitiveData.ColorData>emptyList() : Collections.singletonList(data);
    }

    private String getSelectedPatternGuid() {
        if (patternAdapter == null || !patternAdapter.hasSelection()) {
            // With no pattern selected, the data is still built, with an empty pattern guid.
            return "";
        }
        return patternAdapter.getSelectedItem().getGuid();
    }
}
