/*
 * Runs the live-camera hair dye panel, which offers two ways to pick a color: a single-color
 * palette list and a grid of two-color (ombre) sets. Category tabs switch between the two views by
 * flipping a ViewFlipper. Taps in either list update the shared skuController selection.
 * createMakeupFilter then builds an effect request from whichever mode is active, saves it through
 * PanelDataCenter and waits for the camera to apply it. Loading is an Rx chain: SKU list, first
 * SKU's metadata, set grid, then the current set's patterns, with view work kept on the main
 * thread. The set grid exists only after the first SKU loads, so several of its uses check for
 * null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuSetProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FeatureFlags;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.skuset.adapter.MultiColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyePanel;

public final class HairDyeConsultationPanel extends
        OneBrandBasePanel {
    /**
     * Adapter for the single-color list. bindMainMenu replaces it with a fresh adapter each time
     * it runs, so its items and click handlers must be set again afterwards, as
     * loadMakeupFilterFuture does.
     */
    protected BaseColorAdapter<?, ?> paletteAdapter;
    private RecyclerView paletteView;
    /**
     * Shown when the SKU selection index is non-zero and hidden at index 0 (see
     * onSkuSelectionChange).
     */
    private View mainMenuView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached to the container, and it is kept in the
        // inherited rootView field.
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand_hair_dye, container, false);
        return rootView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the flag off, the filter controller stays enabled for the panel's lifetime;
        // onDestroy disables it under the same condition, so the two checks must stay matched.
        if (!FeatureFlags.isEnabled()) {
            cameraController.getApplyEffectCtrl().getFilterController().setEnabled(true);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!FeatureFlags.isEnabled()) {
            cameraController.getApplyEffectCtrl().getFilterController().setEnabled(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * Builds and applies the hair dye effect on the calling thread and returns the live filter. It
     * returns null when there is no live filter, when neither branch applies, when no single color
     * resolves, or when applying fails. A selected SKU guid of "SKU_SET_SKU_ID" selects the
     * two-color set path. Otherwise the single-color path runs only if hasPatterns() is true.
     */
    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getFilterController().getLiveFilter();
        if (filter == null) {
            return null;
        }

        List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        EffectParams.Builder params = new EffectParams.Builder();
        SkuSetUnit.SkuSetData skuSetData = null;
        // The three guids start empty so the request builder always gets non-null strings; each
        // branch fills only the ones it uses.
        String patternGuid = "", skuGuid = "", skuSetGuid = "";
        if ("SKU_SET_SKU_ID".equals(this.skuController.getSelectedSku().getGuid())) {
            // Posted to the UI thread, so the SKU and the palette selection are cleared later,
            // after the guid check above has already been made.
            AppContext.runOnUiThread(this::resetAdapterState);
            skuSetData = this.skuController.getSkuSetUnit().getCurrentSkuSetData();
            skuSetGuid = skuSetData.getSkuSet().getGuid();
            List<String> paletteGuids = new ArrayList<>();
            float range = 0.0f;
            float lineOffset = 0.0f;
            // An EMPTY set still produces a palette, with no colors, no guids, and range and line
            // offset of 0.
            if (skuSetData != SkuSetUnit.SkuSetData.EMPTY) {
                SkuSetSupportedPattern pattern = skuSetData.getFirstPattern();
                colors.addAll(SkuSetUnit.getPaletteColors(pattern));
                paletteGuids = SkuSetUnit.SkuSetData.getPaletteGuids(pattern);
                if (pattern != null) {
                    patternGuid = pattern.getGuid();
                    String rangeStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // Metadata values are strings, and a missing key counts as 0. For example, an
                    // OMBRE_RANGE of "0.35" gives a range of 0.35f. Text that cannot be parsed
                    // makes Float.valueOf throw NumberFormatException.
                    range = Float.valueOf(rangeStr == null ? "0" : rangeStr);
                    String lineOffsetStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    lineOffset = Float.valueOf(lineOffsetStr == null ? "0" : lineOffsetStr);
                }
            }
            params.setPalette(EffectParams.create(paletteGuids, colors))
                    .setLineOffset(lineOffset)
                    .setRange(range);
        } else if (hasPatterns()) {
            // Clears the two-color selection on the UI thread so that only the single color
            // remains selected.
            AppContext.runOnUiThread(this::clearMultiColorSelection);
            // With nothing selected in the palette, skuGuid stays "" and the palette entry is sent
            // with an empty guid.
            if (paletteAdapter.getSelectedItem() != null) {
                skuGuid = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
            }

            YMKPrimitiveData.Color pattern = findPrimitiveData(
                    this.skuController, this.getBeautyMode(), paletteAdapter);
            // If no color resolves, the hair dye effect is cleared from the camera instead of
            // leaving the previous one in place.
            if (pattern == null) {
                CameraBasePanel.clearEffect(cameraController, this.getBeautyMode());
                return null;
            }

            // Intensity and shine are read from the seek bars at the moment of the call;
            // setupSeekBars starts both at 50.
            pattern.setIntensity(colorSeekBar.getProgress());
            pattern.setShineIntensity(shineSeekBar.getProgress());
            colors.add(pattern);
            // The palette pairs one guid with one color.
            params.setPalette(EffectParams.create(Collections.singletonList(skuGuid), colors));
        } else {
            // With neither a set nor patterns, nothing is saved or applied.
            return null;
        }

        ApplyEffectCtrl.EffectRequestBuilder requestBuilder =
                cameraController.getApplyEffectCtrl()
                        .newEffectRequestBuilder()
                        .setMode(this.getBeautyMode())
                        .setPatternGuid(patternGuid)
                        .setSkuGuid(skuGuid)
                        .setSkuSetGuid(skuSetGuid)
                        .setColors(colors)
                        .setParams(params.build());
        // skuSetData is non-null only on the set path, even when it is EMPTY, so set metadata is
        // saved only for two-color selections.
        if (skuSetData != null) {
            // The setting is saved before the effect is applied, so it is stored even if applying
            // fails below.
            PanelDataCenter.saveSetting(
                    this.getBeautyMode(),
                    requestBuilder.buildFor(0),
                    SkuSetUnit.toSkuMetadata(skuSetData));
        } else {
            PanelDataCenter.saveSetting(this.getBeautyMode(), requestBuilder.buildFor(0));
        }

        ApplyEffectCtrl.EffectRequest request = requestBuilder.build();
        try {
            // get() blocks until the effect future finishes. Interruption or failure is logged and
            // gives null instead of the filter.
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandFoundationPanel", "", e);
            return null;
        }

        return filter;
    }

    /**
     * Used when a set drives the effect: it drops the controller's SKU and the single-color
     * selection.
     */
    private void resetAdapterState() {
        skuController.clearSku();
        paletteAdapter.resetSelection();
    }

    /**
     * multiColorAdapter is null until the first SKU load creates the grid, hence the check.
     */
    private void clearMultiColorSelection() {
        skuController.clearSelection();
        if (multiColorAdapter != null) {
            multiColorAdapter.clearSelection();
        }
    }

    /** The palette clicks' name for clearMultiColorSelection: drops the SKU and two-color selection. */
    private void clearSkuSelection() {
        clearMultiColorSelection();
    }

    @Override
    protected void setupViews() {
        // The base setup runs first because bindMainMenu takes its list from getRecyclerView().
        super.setupViews();
        this.mainMenuView = findView(R.id.live_makeup_main_menu);
        initCategoryTabs();
        bindMainMenu();
    }

    /**
     * Emits showAnimation on the main thread once the load chain completes. If the chain's filter
     * drops the SKU list, the chain completes without loading, and the value is still emitted.
     */
    @Override
    protected io.reactivex.Single<Boolean> singleOf(
            final boolean showAnimation) {
        return createLoadChain(
                this.skuController.getSkuSetUnit())
                .toSingleDefault(showAnimation)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    protected void refreshSkuPanel(boolean showAnimation) {
        // A non-empty guid stored by the camera manager for this mode means a saved two-color set
        // should be restored.
        String skuGuid = MakeupCameraManager.getInstance().getSkuGuid(this.getBeautyMode());
        // && binds tighter than ||, so this reads as (a SKU exists and none is selected) or a
        // saved guid exists. For example, with a selected SKU and a saved guid, the else branch
        // below still runs.
        if (skuController.hasSku() && !skuController.isSkuSelected() || !TextUtils.isEmpty(skuGuid)) {
            if (TextUtils.isEmpty(skuGuid)) {
                setSkuVisible(showAnimation);
                // With no saved set, the single-color UI is shown and the controller's default SKU
                // is applied.
                skuController.applyDefaultSku();
            } else {
                // Switches to the two-color tab and selects the saved set's position;
                // multiColorAdapter must already exist here.
                categoryTabs.setSelectedTab(categoryTabs.twoColorsTab);
                SkuSetUnit.SkuSetData data = this.skuController.getSkuSetUnit().getSkuSetData(skuGuid);
                selectColorMode(multiColorAdapter.indexOf(data));
            }
        }
    }

    /**
     * Selects grid position index and refreshes the controller's panel. NONE resets the panel and
     * hides product info. Any other selection applies its set, shows its product info and rebuilds
     * the effect on the calling thread, which blocks until it is applied.
     */
    private void selectColorMode(
            final int index) {
        this.multiColorAdapter.setSelectedIndex(index);
        MultiColorAdapter.Selection selection = this.multiColorAdapter.getSelection();
        this.skuController.refreshPanel();
        if (selection == MultiColorAdapter.Selection.NONE) {
            this.resetPanel();
            this.hideProductInfo();
        } else {
            this.applySkuSet(selection.getSkuSetData());
            this.showProductInfo(this.skuController.getSkuSetUnit());
            this.createMakeupFilter();
        }
    }

    /**
     * The order matters: the seek bars are created before the palette adapter is rebound and
     * filled. The selected color is applied only when the palette has a selection (position not
     * -1), and the effect is rebuilt only when showAnimation is true.
     */
    @Override
    protected void setSkuVisible(
            boolean showAnimation) {
        setupSeekBars();
        loadMakeupFilterFuture();
        updatePatternSelection();
        if (paletteAdapter.getSelectedPosition() != -1) {
            SkuController.ColorSku sku = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku();
            applySkuItem(sku);
            if (showAnimation) {
                applyMakeupFilter();
            }
        }
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        // Returns a new adapter on every call, so each call replaces whatever list adapter was
        // bound before.
        return new OneBrandPaletteAdapter.LiveHairPaletteAdapter(
                this.getActivity());
    }

    private void bindMainMenu() {
        this.paletteView = this.getRecyclerView();
        this.paletteAdapter = this.getSubAdapter();
    }

    /**
     * Rebinds a fresh adapter and applies a SkuUnit condition check to it. It then fills the
     * adapter with the controller's color items, attaches it to the list and registers click
     * handlers. The handlers must come last because the adapter is new.
     */
    private void loadMakeupFilterFuture() {
        this.bindMainMenu();

        new SkuUnit(this.skuController.getPanel())
                .setConditionCheck(this.paletteAdapter);
        this.paletteAdapter.setItems(this.skuController.getColorItems());
        this.paletteView.setAdapter(this.paletteAdapter);

        sendTryoutEvent();
    }

    /**
     * Registers click handlers by view type: COLOR rows go to onSingleColorClick and NONE rows go
     * to onNoneClick.
     */
    private void sendTryoutEvent() {
        this.paletteAdapter.setHandler(
                OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                this::onSingleColorClick);
        this.paletteAdapter.setHandler(
                OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                this::onNoneClick);
    }

    private boolean onSingleColorClick(BaseRecyclerAdapter.BaseViewHolder holder) {
        // The set selection is cleared first, so that choosing a single color leaves no two-color
        // set selected.
        this.clearSkuSelection();
        this.setSubItemIndex(holder.getItemPosition());
        return true;
    }

    /**
     * Clears the set selection, then resets the panel: the seek bars are hidden and the palette
     * goes back to position 0.
     */
    private boolean onNoneClick(BaseRecyclerAdapter.BaseViewHolder holder) {
        this.clearSkuSelection();
        this.resetPanel();
        return true;
    }

    /**
     * Selects the palette position, scrolls to it and pushes its color SKU into the panel and the
     * controller. It then binds the seek bars to that SKU and re-applies the effect when the
     * binding emits. The position must hold a ColorItem, because the selected item is cast without
     * a check.
     */
    @Override
    protected void setSubItemIndex(int itemIndex) {
        this.paletteAdapter.setSelectedPosition(itemIndex);
        RecyclerViewHelper.scrollToPositionWithRetry(this.paletteView, itemIndex);
        SkuController.ColorSku colorSku = ((BaseColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getSku();
        this.applySkuItem(colorSku);
        this.applySku(colorSku.getSku());
        this.skuController.setSku(colorSku.getSku());
        this.skuController.setColorSku(((BaseColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getSku());
        HairDyePanel.bindSeekBars(this.skuController, this.colorSeekBar, this.shineSeekBar)
                .subscribe(RxUtils.consumer(this::applyMakeupFilter));
    }

    /**
     * Hides the seek bars, selects the first palette item, clears the controller's selection and,
     * if the grid exists, selects its first item.
     */
    @Override
    protected void resetPanel() {
        super.resetPanel();
        this.setSeekBarsVisibility(View.INVISIBLE);
        paletteAdapter.setSelectedPosition(0);
        skuController.clearSelection();
        if (this.multiColorAdapter != null)
            this.multiColorAdapter.setSelectedIndex(0);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getHairDye();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getListener() {
        return this.panelListener;
    }

    /**
     * Only logPageView is overridden, and as a no-op, so this panel logs no page view through the
     * listener.
     */
    SkuPanel.SkuPanelChangeListener panelListener = new TryoutPanelListener() {
        @Override
        public void logPageView() {}
    };

    SkuSetProductItemInfoUnit productItemInfoUnit;

    /**
     * Index 0 hides the preview, the main menu and the seek bars; any other index shows all three.
     */
    @Override
    public void onSkuSelectionChange(SkuController controller, int index) {
        this.setPreviewVisible(index != 0);
        this.skuController.notifyChanged();

        if (index != 0) {
            this.mainMenuView.setVisibility(View.VISIBLE);
            this.animationHelper.show();
        } else {
            this.mainMenuView.setVisibility(View.INVISIBLE);
            this.animationHelper.hide();
        }
    }

    /**
     * Created in setupSeekBars and null before then, which setSeekBarsVisibility checks for.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;

    /** Shows the seek bars for a single color and hides them for two-color sets and when no SKU is picked. */
    private final AnimationHelper animationHelper = new AnimationHelper();

    /**
     * Only toggles seek bar visibility; no animation runs here.
     */
    private final class AnimationHelper {
        void show() {
            setSeekBarsVisibility(View.VISIBLE);
        }

        void hide() {
            setSeekBarsVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates new bars on each call, and both start at 50. A committed change (isStopTracking)
     * rebuilds the effect, and the hair cam event is sent only for commits where fromUser is
     * false.
     */
    private void setupSeekBars() {
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressCommitted(int percentageProgress, boolean isStopTracking, boolean fromUser) {
                if (isStopTracking) {
                    createMakeupFilter();
                    if (!fromUser) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressCommitted(int percentageProgress, boolean isStopTracking, boolean fromUser) {
                if (isStopTracking) {
                    createMakeupFilter();
                    if (!fromUser) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);

        // Binding hands both bars to the controller along with the SKU selection.
        skuController.bindSeekBars(colorSeekBar, shineSeekBar);
    }

    /**
     * Calls made before setupSeekBars has run do nothing.
     */
    private void setSeekBarsVisibility(int visibility) {
        if(this.colorSeekBar == null || this.shineSeekBar == null) {
            return;
        }
        colorSeekBar.setVisibility(visibility);
        shineSeekBar.setVisibility(visibility);
    }

    /**
     * Adds the hair dye mode and this panel's set unit to the base controller setup.
     */
    @Override
    SkuController.SkuBuilder buildSkuController() {
        return super.buildSkuController()
                .setSupportedMode(SupportedMode.HAIR_DYE)
                .setSkuSetUnit(createSkuManager());
    }

    @Override
    YMKTryoutEvent.Page getPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    private SkuSetUnit createSkuManager() {
        return new SkuSetUnit.SkuSetUnitBuilder(this.getActivity(), BeautyMode.HAIR_DYE).build();
    }

    /**
     * Waits for the set unit's observable, then loads the SKU list. The filter ends the chain
     * quietly when the list is empty or its first SKU has no metadata. On the main thread,
     * onFirstSkuLoaded reveals the tabs and builds the grid, then the first SKU's sets are loaded.
     */
    private io.reactivex.Completable createLoadChain(
            final SkuSetUnit skuSetUnit) {
        return skuSetUnit.getSkuSetObservable()
                .toSingle(this::loadSkuList)
                .filter((io.reactivex.functions.Predicate<List>) list -> isValidSkuList(skuSetUnit, list))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::onFirstSkuLoaded)
                .flatMapCompletable(selectedSku ->
                        loadSkuItems(skuSetUnit, selectedSku));
    }

    private List<SkuInfo3> loadSkuList() throws Exception {
        return this.skuController.getSkuList();
    }

    private static boolean isValidSkuList(
            final SkuSetUnit skuSetUnit, final List<SkuInfo3> list)
            throws Exception {
        // An empty list returns false before get(0) can be reached. The first SKU's localized name
        // is the key for the metadata lookup.
        return !CollectionUtils.isEmpty(list) &&
                !CollectionUtils.isEmpty(
                        skuSetUnit.getSkuMetadataList(
                                list.get(0).getLocalizedName()));
    }

    /**
     * Touches views, so it runs on the main thread. The first SKU's localized name it returns keys
     * the metadata load.
     */
    private String onFirstSkuLoaded(
            final List<SkuInfo3> list)
            throws Exception {
        categoryTabs.setSelectedTabVisibility(View.VISIBLE);
        initMultiColorView();
        return list.get(0).getLocalizedName();
    }

    private CompletableSource loadSkuItems(
            final SkuSetUnit skuSetUnit, final String selectedSku)
            throws Exception {
        return loadSkuSetFlow(skuSetUnit, selectedSku);
    }

    /**
     * Loads the metadata on the io.reactivex.schedulers.Schedulers.io() scheduler, fills the set grid on the main
     * thread, then loads the patterns of the current set.
     */
    private io.reactivex.Completable loadSkuSetFlow(
            final SkuSetUnit skuSetUnit, final String selectedSku) {
        return io.reactivex.Single.fromCallable((Callable<List<SkuMetadata>>) () ->
                        loadSkus(skuSetUnit, selectedSku))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(this::updatePatterns)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.defer(
                        (Callable<CompletableSource>) this::loadCurrentSkuSet));
    }

    private static List<SkuMetadata> loadSkus(
            SkuSetUnit skuSetUnit, String selectedSku)
            throws Exception {
        return skuSetUnit.getSkuMetadataList(selectedSku);
    }

    /**
     * Fills the grid with the sets and waits for the adapter's completable.
     */
    private CompletableSource updatePatterns(
            final List<SkuMetadata> skuMetadataList)
            throws Exception {
        return multiColorAdapter.setSkuSets(getSkuSets(skuMetadataList));
    }

    /** The sets of the SKUs' categories, in order. */
    private List<SkuSetUnit.SkuSetData> getSkuSets(final List<SkuMetadata> skuMetadataList) {
        final List<SkuSetUnit.SkuSetData> sets = new ArrayList<>();
        for (SkuMetadata sku : skuMetadataList) {
            final List<SkuSetUnit.SkuSetData> categorySets = skuController.getSkuSetUnit().getSkuSetDataList(sku.getCategory());
            if (categorySets != null) {
                sets.addAll(categorySets);
            }
        }
        return sets;
    }

    /**
     * Deferred, so the current set is read only after the grid has been filled.
     */
    private CompletableSource loadCurrentSkuSet() throws Exception {
        return skuController.getSkuSetUnit().getCurrentSkuSetData().loadPatterns();
    }

    /**
     * Created by initMultiColorView after the first SKU load and null before then.
     */
    private RecyclerView multiColorView;
    private MultiColorAdapter multiColorAdapter;

    private void initMultiColorView() {
        multiColorView = (RecyclerView) findView(R.id.multiColorGridView);
        multiColorAdapter = new MultiColorAdapter(
                this.getActivity(),
                new MultiColorAdapter.ItemLayouts.NoneLayout(R.layout.item_color_hairdye_sku_set_none_live_y4b),
                new MultiColorAdapter.ItemLayouts.ColorLayout(R.layout.item_color_hairdye_sku_set_color_live_y4b));
        // The click handler is installed right after the adapter is attached, so grid taps go to
        // selectColorMode.
        multiColorView.setAdapter(multiColorAdapter);

        setupMultiColorListener();
    }

    private void setupMultiColorListener() {
        multiColorAdapter.setHandler(this::onMultiColorClick);
    }

    private boolean onMultiColorClick(BaseRecyclerAdapter.BaseViewHolder holder) {
        selectColorMode(holder.getItemPosition());
        return true;
    }

    /**
     * An EMPTY set, or a set without SKUs, clears the controller's selection. Otherwise the set's
     * first SKU is selected and the set becomes current. The brand setting is stored with the
     * first pattern's guid, or "" if there is none.
     */
    private void applySkuSet(SkuSetUnit.SkuSetData data) {
        if (data == SkuSetUnit.SkuSetData.EMPTY) {
            skuController.clearSelection();
            return;
        }

        List<SkuMetadata> skuList = skuController.getSkuSetUnit().getSetSkuMetadataList(data.getSkuSet().getSetId());
        if (CollectionUtils.isEmpty(skuList)) {
            skuController.clearSelection();
        } else {
            SkuMetadata skuMetadata = skuList.get(0);
            skuController.setSku(skuMetadata);
            skuController.getSkuSetUnit().setCurrentSkuSetData(data);

            String patternGuid = data.getFirstPattern() == null ? "" : data.getFirstPattern().getGuid();
            skuController.getSkuSetUnit().setBrandSetting(
                            new SkuController.PatternData(
                                    SkuSetUnit.toSkuMetadata(data),
                                    patternGuid,
                                    getBeautyMode()));
        }
    }

    /**
     * The info unit is reused unless none exists yet or it is bound to a different set unit.
     */
    protected void showProductInfo(
            final SkuSetUnit skuSetUnit) {
        if (productItemInfoUnit == null ||
                productItemInfoUnit.hasDifferentHolder(skuSetUnit)) {
            productItemInfoUnit = new SkuSetProductItemInfoUnit(
                    getActivity(),
                    getBeautyMode(),
                    this.getView(),
                    skuSetUnit,
                    false);
        }
        productItemInfoUnit.show();
    }

    /**
     * Used on tab switches, so it never creates an info unit.
     */
    protected void showProductInfoIfCreated() {
        if (productItemInfoUnit != null) {
            productItemInfoUnit.show();
        }
    }

    protected void hideProductInfo() {
        if (productItemInfoUnit != null) {
            productItemInfoUnit.hide();
        }
    }

    /**
     * The single-color tab hides product info and shows the seek bars; the two-color tab does the
     * reverse. The flipper child follows the tab index. The tab strip stays hidden until
     * onFirstSkuLoaded makes it visible.
     */
    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryTabs = new CategoryTabs(getView()) {
            @Override
            void onSingleColorTabSelected(View selectedTabView, int index, boolean sendClf) {
                categoryFlipper.setDisplayedChild(index);
                hideProductInfo();
                animationHelper.show();
            }

            @Override
            void onTwoColorTabSelected(View selectedTabView, int index, boolean sendClf) {
                categoryFlipper.setDisplayedChild(index);
                showProductInfoIfCreated();
                animationHelper.hide();
            }
        };
        categoryTabs.init();
        categoryTabs.setSelectedTabVisibility(View.GONE);
        categoryTabs.setSelectedTab(categoryTabs.singleColorTab);
    }

    private ViewFlipper categoryFlipper;
    private CategoryTabs categoryTabs;

    /**
     * Holds the two tabs, single color first, and forwards each tab's selection to the abstract
     * callbacks the panel implements.
     */
    private static abstract class CategoryTabs
            extends FeatureTabUnit {
        private final View selectedTabView;
        private final List<Tab> tabs;

        CategoryTabs(View parentView) {
            super(parentView);
            this.selectedTabView = parentView.findViewById(R.id.selectedTab);
            this.singleColorTab = new SingleColorTab() {
                @Override
                public void onTabSelected(View lastSelectedTabView, int index, boolean sendClf) {
                    CategoryTabs.this.onSingleColorTabSelected(lastSelectedTabView, index, sendClf);
                }
            };
            this.twoColorsTab = new TwoColorsTab() {
                @Override
                public void onTabSelected(View lastSelectedTabView, int index, boolean sendClf) {
                    CategoryTabs.this.onTwoColorTabSelected(lastSelectedTabView, index, sendClf);
                }
            };
            // The list order is the order getTabs reports to FeatureTabUnit.
            this.tabs = Arrays.asList(new Tab[]{singleColorTab, twoColorsTab});
        }

        private final SingleColorTab singleColorTab;
        private final TwoColorsTab twoColorsTab;

        @Override
        protected List<Tab> getTabs() {
            return tabs;
        }

        abstract void onSingleColorTabSelected(View view, int index, boolean sendClf);

        abstract void onTwoColorTabSelected(View view, int index, boolean sendClf);

        final void setSelectedTabVisibility(int visibility) {
            selectedTabView.setVisibility(visibility);
        }

        /** Selects the tab, as a tap on it does. */
        final void setSelectedTab(Tab tab) {
            selectTab(tab);
        }

        private static abstract class SingleColorTab extends Tab {
            SingleColorTab() {
                super(R.id.room_tab_single_color);
            }

            @Override
            protected String getFeatureName() {
                return ResourceUtils.getString(R.string.hair_dye_multi_color_tab_single_color);
            }
        }

        private static abstract class TwoColorsTab extends Tab {
            TwoColorsTab() {
                super(R.id.room_tab_two_colors);
            }

            @Override
            protected String getFeatureName() {
                return ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors);
            }
        }
    }

    /**
     * This panel has no pattern list, so the pattern adapter and recycler hooks return null and
     * setPatternIndex does nothing.
     */
    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected void setPatternIndex(int index) {

    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    /**
     * The brand is always hidden for this panel.
     */
    @Override
    protected boolean isBrandHidden() {
        return true;
    }
}
