/*
 * Runs the hair-dye panel of the live makeup camera. It turns either a one- or two-colour palette
 * choice or a SKU-set choice into a MakeupScheme and an effect request for applyEffectCtrl. When
 * the current SKU's guid equals SKU_SET_SKU_ID, the panel is in SKU-set mode, and createApplyTask,
 * onFling, switchPanelState and onSkuApplied branch on that test. A SKU series change calls
 * switchPanelState, which calls initPanelContent. That rebuilds the colour palette through an Rx
 * chain, then the SKU-set grid, then shows one of the two. The category field and the endless
 * categoryCycle iterator must stay aligned, and swapped-colour flags are shared through the
 * MakeupCameraManager singleton.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ActivityUtils;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.rx.RxErrorConsumers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.makeupcam.camera.MakeupScheme;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuSetProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.TwoProductsShoppingCartBottomBar;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FeatureFlags;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.skuset.palette.SkuSetPaletteAdapter;

/**
 * Hair-dye specialisation of CameraPatternPalettePanel with two grids: paletteAdapter in
 * getRecyclerView() for colour SKUs, and paletteAdapter2 in recyclerView for SKU sets.
 */
public class CameraHairPanel extends CameraPatternPalettePanel {
    private static final String TAG = "CameraHairPanel";
    /**
     * Marker guid. A current SKU carrying it means the user picked a SKU set, so colours come from
     * the selected set's pattern instead of from the palette adapter.
     */
    private static final String SKU_SET_SKU_ID = "SKU_SET_SKU_ID";

    /**
     * Iterables.cycle yields ONE_COLOR, TWO_COLORS, ONE_COLOR, … without end. This field must stay
     * declared above category, whose initializer calls next() on it.
     */
    final Iterator<Category> categoryCycle = Iterables.cycle(Category.ONE_COLOR, Category.TWO_COLORS).iterator();
    /**
     * One listener shared by the COLOR and TWO_COLORS view types, so both go through the same
     * bounds, busy and selectable checks.
     */
    private final BaseRecyclerAdapter.TriggerListener colorEventListener = this::onOneOrTwoColorsTrigger;
    /**
     * The SKU-set grid found by initPaletteRecyclerView. It is null until then, which
     * syncPaletteSelection guards against; getRecyclerView() is the other grid.
     */
    private RecyclerView recyclerView;
    /**
     * Takes the first cycle value, ONE_COLOR, so the next call to categoryCycle.next() returns
     * TWO_COLORS.
     */
    Category category = categoryCycle.next();
    /**
     * Set to true by selectSkuSetData each time a SKU set, or the empty set, is chosen.
     */
    protected boolean skuSetApplied = false;
    /**
     * Created anew on every initPaletteRecyclerView call. It is null before the first call, so
     * resetSelection and onFling check it.
     */
    protected SkuSetPaletteAdapter paletteAdapter2;
    private View switchColorButton;
    /**
     * Rebuilt by updateProductItemInfo only when missing or outdated for the current SkuSetUnit;
     * otherwise the same unit is shown again.
     */
    SkuSetProductItemInfoUnit productItemInfoUnit;
    private TwoProductsShoppingCartBottomBar exclusiveModeView;

    /**
     * Both bars are built in initSeekBars during onActivityCreated. Only the single-colour path of
     * createApplyTask reads their progress.
     */
    protected SeekBarUnit colorSeekBar;
    protected SeekBarUnit shineSeekBar;

    /**
     * Returned by getSkuListener; its change callback does nothing.
     */
    SkuPanel.SkuPanelChangeListener skuPanelListener = new SkuPanelListener() {
        @Override
        public void onSkuPanelChanged() {
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        // In SKU-set mode patternGuid stays empty and the pattern guid goes into patternName
        // instead; in palette mode both come from the selected palette.
        List<YMKPrimitiveData.MakeupColor> makeupColorList = new ArrayList<>();
        String patternGuid = "";
        String patternName = "";
        String skuSetUniqueId = "";

        MakeupScheme.Builder schemeBuilder = new MakeupScheme.Builder();
        // getCurrentSku() is dereferenced without a null check, so this method expects a current
        // SKU to exist.
        if (SKU_SET_SKU_ID.equals(skuUnit.getCurrentSku().getSkuGuid())) {
            SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getSelectedData();
            skuSetUniqueId = data.getSkuSetInfo().getGuid();

            List<String> patternGuids = new ArrayList<>();
            float ombreRange = 0;
            float ombreLineOffset = 0;
            // The EMPTY sentinel leaves the colour list and pattern guids empty, and both ombre
            // values stay 0.
            if (data != SkuSetUnit.SkuSetData.EMPTY) {
                SkuSetSupportedPattern pattern = data.getPattern();
                makeupColorList.addAll(SkuSetUnit.getMakeupColors(pattern));
                patternGuids = SkuSetUnit.SkuSetData.getPatternGuids(pattern);
                if (pattern != null) {
                    patternName = pattern.getGuid();
                    String ombreRangeStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing metadata entry counts as 0; otherwise the string is parsed, e.g.
                    // "0.35" gives 0.35f, and a non-numeric value throws NumberFormatException.
                    ombreRange = Float.valueOf(ombreRangeStr == null ? "0" : ombreRangeStr);
                    String ombreLineOffsetStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    ombreLineOffset = Float.valueOf(ombreLineOffsetStr == null ? "0" : ombreLineOffsetStr);
                }
            }
            schemeBuilder.setColors(MakeupScheme.createColors(patternGuids, makeupColorList))
                    .setOmbreLineOffset(ombreLineOffset)
                    .setOmbreRange(ombreRange);
        } else {
            // -1 means no selection. The effect is cleared and a failed future is returned instead
            // of throwing, so callers see the error through the future.
            if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
                Log.e(TAG, "[applyEffect] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
                clearEffect();
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }

            patternGuid = paletteAdapter.getSelectedItem().getPatternGuid();
            SkuController.ColorSku sku = paletteAdapter.getSelectedItem().getSku();
            // Two-colour SKUs build the scheme from cached colour data and SKU ids; other SKUs
            // take the single-colour branch below.
            if (sku.getData().getColorCount() == 2) {
                makeupColorList.addAll(sku.getColors());

                YMKPrimitiveData.Pattern primitiveData = PanelDataCenter.getPattern(patternGuid);
                // Asks for SKU ids for the pattern, passing the same SKU id as both bounds.
                List<Integer> skuIds = (List) PanelDataCenter.getSkuIds(primitiveData.getGuid(), sku.getId(), sku.getId()).get();
                ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData cachedLipstickData = PanelDataCenter.getCachedColorData(primitiveData.getGuid(), sku.getId());
                List<Integer> makeupColors = new ArrayList<>();
                String colors = cachedLipstickData.getColors();
                // The cached colours are a comma-separated integer list. For example "-65536,
                // -16776961" becomes [-65536, -16776961] after trimming, and any non-integer entry
                // throws NumberFormatException.
                String[] colorAry = colors.split(",");
                for (String colorStr : colorAry) {
                    makeupColors.add(Integer.parseInt(colorStr.trim()));
                }
                float ombreRange = primitiveData.getOmbreRange();
                float ombreOffset = primitiveData.getOmbreLineOffset();
                // -1.0f marks an unset value, so the builder is only told about ombre range or
                // offset when the pattern defines one.
                if (-1.0f != ombreRange)
                    schemeBuilder.setOmbreRange(ombreRange);
                if (-1.0f != ombreOffset)
                    schemeBuilder.setOmbreLineOffset(ombreOffset);
                schemeBuilder.setColors(MakeupScheme.createTwoColors(Collections.singletonList(patternGuid), skuIds, makeupColors));
                // The swap state is read by SKU guid, the same key onSwitchColorClick toggles.
                schemeBuilder.setColorSwapped(MakeupCameraManager.getInstance().isColorSwapped(sku.getId()));
                patternName = primitiveData.getGuid();
            } else {
                // Single-colour path: a null colour clears the effect and fails the future, just
                // like a missing selection.
                YMKPrimitiveData.MakeupColor makeupColor = getMakeupColor(skuUnit, getBeautyMode(), paletteAdapter);
                if (makeupColor == null) {
                    clearEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The seek bars (initially 50) set intensity and shine only here; the two-colour
                // and SKU-set paths ignore them.
                makeupColor.setIntensity(colorSeekBar.getProgress());
                makeupColor.setShineIntensity(shineSeekBar.getProgress());
                makeupColorList.add(makeupColor);
                schemeBuilder.setColors(MakeupScheme.createColors(Collections.singletonList(patternGuid), makeupColorList));
            }
        }

        // The same request serves all three paths; the scheme built above carries the colours,
        // ombre values and swap flag.
        ApplyEffectCtrl.EffectRequestBuilder effectRequestBuilder = applyEffectCtrl.newRequestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPatternName(patternName)
                .setSkuSetGuid(skuSetUniqueId)
                .setMakeupColors(makeupColorList)
                .setScheme(schemeBuilder.build())
                .setInitialized(panelCtrl.isInitialized());
        // The setting is saved from buildParams(0) before the request is applied, so it is stored
        // even if the returned future later fails.
        PanelDataCenter.saveSetting(getBeautyMode(), effectRequestBuilder.buildParams(0));
        ApplyEffectCtrl.EffectRequest effectRequest = effectRequestBuilder.build();

        return applyEffectCtrl.apply(effectRequest);
    }

    @Override
    boolean isPaletteSelected() {
        return paletteAdapter.hasSelection();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isNoneAdapter) {
        // isNoneAdapter is passed through unchanged; preparePaletteHolders sets it from the
        // camera's video mode.
        return new CameraPaletteAdapter.LiveHairPaletteAdapter(getActivity(), isNoneAdapter);
    }

    @Override
    DataEditCenter.DataEditItem getEditData() {
        return LiveMakeupData.getHairDye();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuPanelListener;
    }

    @Override
    protected void resetPanelState() {
        super.resetPanelState();
        // The switch button is hidden on reset and shown again only by
        // updateSwitchButtonVisibility when a two-colour SKU is selected.
        setSwitchButtonVisibility(View.GONE);
    }


    @Override
    void doEnter() {
        // Entering rebuilds the colour thumbnails with no follow-up action.
        initHairDyeColorThumbnails(Runnables.doNothing());
    }

    /**
     * Rebuilds the colour palette for the current category. The completion action runs only after
     * the palette is filled and the intensities are loaded.
     */
    private void initHairDyeColorThumbnails(Runnable onFinish) {
        populatePaletteHolders();
        paletteAdapter.clearSelection();
        // For example, TWO_COLORS with SKU data available asks for SKUs with 2 colours; every
        // other case asks for 1-colour SKUs.
        final List<SkuController.ColorSku> newColorSkus = skuUnit.getColorSkus(isTwoColorsCategory() ? 2 : 1);

        // Errors from the palette task are logged and turned into completion by onSkuFailed, so
        // the adapter is still filled. Work after observeOn continues on an io thread.
        HairDyePaletteAdapter.createApplyPaletteTask(newColorSkus)
                .onErrorResumeNext(CameraHairPanel::onSkuFailed)
                .andThen(io.reactivex.Completable.fromRunnable(() -> setPatternHoldersAsync(newColorSkus)))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(HairDyePanel.loadIntensities(skuUnit, colorSeekBar, shineSeekBar))
                .andThen(io.reactivex.Completable.fromRunnable(onFinish))
                .subscribe(RxUtils.completeObserver(CameraHairPanel::logPaletteInitComplete));

    }

    private static CompletableSource onSkuFailed(Throwable throwable) throws Exception {
        Log.e(TAG, "Something wrong when initHairDyeColorThumbnails", throwable);
        // The returned source completes its observer at once, so the chain goes on as if the
        // palette task had succeeded.
        return CompletableObserver::onComplete;
    }

    private void setPatternHoldersAsync(List<SkuController.ColorSku> colorSkus) {
        Log.b(TAG, "CameraHairPanel - initHairDyeColorThumbnails complete.");
        // Items must be set before selectDefaultPalette, which looks up the selected SKU's index
        // in them.
        paletteAdapter.setItems(colorSkus);

        // The category toggle is offered only when SKU data exists; without it isTwoColorsCategory
        // is always false.
        setCategoryButtonVisible(skuUnit.isSkuAvailable());

        getRecyclerView().setAdapter(paletteAdapter);
        if (skuUnit.isSkuAvailable())
            selectDefaultPalette();
        // Triggers are registered after the adapter is attached and a default is selected.
        registerPaletteTriggers();
        onPaletteInitialized();
    }

    private static void logPaletteInitComplete() throws Exception{
        Log.b(TAG, "CameraHairPanel - initPaletteRecyclerView complete.");
    }

    @Override
    void registerPaletteTriggers() {
        // Listeners are keyed by view-type ordinal. Colour and two-colour items share
        // colorEventListener, and the NONE item goes to onColorSelected.
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal(), colorEventListener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.TWO_COLORS.ordinal(), colorEventListener);
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.NONE.ordinal(), this::onColorSelected);
    }

    /**
     * Handles the NONE item. It always returns true so the tap counts as consumed, even when it is
     * ignored.
     */
    private boolean onColorSelected(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
        // Tapping the already-selected item, or tapping while the panel controller is busy,
        // changes nothing.
        if (baseViewHolder.getAdapterPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }

        if (panelCtrl.isBusy()) {
            return true;
        }

        scrollToSelectedPattern();
        selectNonePalette(baseViewHolder.getAdapterPosition());
        setSwitchButtonVisibility(View.GONE);

        clearEffect();
        // Empty guids report that no hair colour is applied after the effect is cleared.
        sendControlMessage("", "", "");
        return true;
    }

    private boolean onOneOrTwoColorsTrigger(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
        int position = baseViewHolder.getAdapterPosition();
        // A holder position can be at or past the item count when the list changed after binding,
        // so such taps are logged and dropped.
        if (paletteAdapter == null || position >= paletteAdapter.getItemCount()) {

            Log.e(TAG, "[oneOrTwoColorsEventListener onTrigger] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is: " + position + ", bigger or equal than palette adapter size: " +paletteAdapter.getItemCount() ));
            return true;
        }

        if (position == paletteAdapter.getSelectedPosition()) {
            return true;
        }

        if (panelCtrl.isBusy()) {
            return true;
        }

        // Positions the adapter marks unselectable are consumed without changing the selection.
        if (paletteAdapter.isSelectable(position)) {
            scrollToSelectedPattern();
            selectPalette(position);
        }
        return true;
    }

    boolean isTwoColorsCategory() {
        // Two-colour mode needs an available SKU as well as the TWO_COLORS category; otherwise the
        // panel acts as one-colour.
        return skuUnit != null && skuUnit.isSkuAvailable() && category == Category.TWO_COLORS;
    }

    void selectDefaultPalette() {
        // indexOf gives the position of the SKU unit's selected colour, which may be unselectable,
        // for example when it is not in the list.
        final int selectedPosition = paletteAdapter.indexOf(skuUnit.getSelectedColorSku());
        if (!paletteAdapter.isSelectable(selectedPosition)) {
            // Falls back to position 0 when no hair pattern has been applied and the feature flag
            // is on, otherwise to the adapter's default. The choice is then written back to the
            // SKU unit.
            int activePosition = (TextUtils.isEmpty(MakeupCameraManager.getInstance().getPatternGuid(getBeautyMode())) && FeatureFlags.isEnabled()) ? 0 : paletteAdapter.getDefaultPosition();
            paletteAdapter.setSelectedPosition(activePosition);
            skuUnit.setSelectedColorSku(paletteAdapter.getSelectedItem().getSku());
        }
    }

    // Switch button appear on two color category panel only
    private void updateSwitchButtonVisibility() {
        final SkuController.ColorSku selectedColorSku = skuUnit.getSelectedColorSku();
        // Depends on the selected SKU's colour count, not on the category field: visible only when
        // SKU data exists and that SKU has exactly 2 colours.
        setSwitchButtonVisibility(skuUnit.isSkuAvailable() && selectedColorSku.getData().getColorCount() == 2 ? View.VISIBLE : View.GONE);
    }

    /** Select the clicked position of the palette */
    @Override
    public void selectPalette(int position) {
        // Records the selection and updates the seek-bar visibility and switch button. The effect
        // is applied only after the intensities load; if loading fails, RxErrorConsumers.DEFAULT
        // gets the error and nothing is applied.
        onPaletteSelected(position);
        refreshIntensityPanel();

        updateSwitchButtonVisibility();
        HairDyePanel.loadIntensities(skuUnit, colorSeekBar, shineSeekBar).subscribe(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                applyCurrentEffect();
                updateSkuSelection(skuUnit);
                if (panelVisible || panelEntering)
                    refreshPreview();
            }
        }, RxErrorConsumers.DEFAULT);
    }

    @Override
    void onPaletteSelected(int position) {
        // The SKU unit's selection is cleared before the base class records the new position.
        skuUnit.clearSelection();
        super.onPaletteSelected(position);
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        if (skuUnit != null)
            skuUnit.clearSelection();

        if(paletteAdapter2 != null){
            // The SKU-set grid goes back to its first item.
            paletteAdapter2.setSelectedPosition(0);
        }
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Only horizontal flings move the selection.
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT)
            return;

        // Chooses which grid to step through: the SKU-set grid in SKU-set mode, the colour palette
        // otherwise.
        boolean isSkuSet = skuUnit != null && skuUnit.getCurrentSku() != null && SKU_SET_SKU_ID.equals(skuUnit.getCurrentSku().getSkuGuid());

        final BaseRecyclerAdapter palette;
        final RecyclerView recyclerView;
        if (isSkuSet) {
            palette = paletteAdapter2;
            recyclerView = this.recyclerView;
        } else {
            palette = getPaletteAdapter();
            recyclerView = getRecyclerView();
        }

        if (palette == null || palette.getItemCount() == 0 || LiveMakeupCtrl.isBusy())
            return;

        // When the adapter reports no disabled positions, position 0 is excluded anyway, so
        // flinging never lands on it.
        final Collection<Integer> disableSet = palette.hasDisabledPositions() ? palette.getDisabledPositions() : Collections.singleton(0);
        // -1 means there is no next index, and nothing changes.
        final int newPosition = getNextPatternIndex(direction, 1, palette.getItemCount(), disableSet);
        if (newPosition != -1) {
            RecyclerViewHelper.scrollToPosition(recyclerView, newPosition);
            if (isSkuSet) {
                // SKU-set mode applies through applyPaletteSelection; palette mode goes through
                // selectPalette, which first loads intensities.
                applyPaletteSelection(newPosition);
            }else {
                selectPalette(newPosition);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The bottom bar and SKU panel are enabled before the base setup runs.
        setBottomBarEnabled(true);

        setSkuPanelEnabled(true);
        super.onActivityCreated(savedInstanceState);

        // Product display is switched on only while the feature flag is off; onDestroy switches it
        // off under the same test.
        if(!FeatureFlags.isEnabled()){
            applyEffectCtrl.getOptions().setProductEnabled(true);
        }

        // These bind views found through findView and the fragment's view, so they run after
        // super.onActivityCreated.
        bindCategoryButton();
        initSeekBars();
        initSwitchColorButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(!FeatureFlags.isEnabled()){
            applyEffectCtrl.getOptions().setProductEnabled(false);
        }
    }

    @Override
    protected void initUiAfterSkuReady() {
        super.initUiAfterSkuReady();
        // Runs once SKU data is ready. The seek bars take the SKU's values, then the category and
        // switch button follow the selected SKU.
        skuUnit.updateSeekBars(colorSeekBar, shineSeekBar);

        updateCategoryFromSku();
        updateSwitchButtonVisibility();
    }

    @Override
    public void refreshPanel() {
        markLocalSkuComplete();
    }

    private void bindCategoryButton() {
        // The click goes through the activity permission check before onCategoryClick runs.
        findView(R.id.makeupCamHairDyeCategory).setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()), PanelClickListener.of(this::onCategoryClick)));
    }

    private void onCategoryClick(View v) {
        // Toggles the category, e.g. ONE_COLOR to TWO_COLORS, then reloads the thumbnails for the
        // new colour count and reselects once they are ready.
        setCategory(categoryCycle.next());
        setCategoryText(category.stringId);
        initHairDyeColorThumbnails(this::reselectCurrentPalette);
    }

    private void reselectCurrentPalette() {
        // Runs selectPalette again on whatever position the rebuilt adapter now holds, so
        // intensities and the effect are applied again.
        selectPalette(paletteAdapter.getSelectedPosition());
    }

    private void initSeekBars() {
        // Committed user changes rebuild and apply the effect directly. The analytics event is
        // skipped for drops, and cameraController must be a CameraCtrl for the cast.
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int intensity, boolean fromUser, boolean drop) {
                if (fromUser) {
                    CameraHairPanel.this.createApplyTask();
                    if (!drop)
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.COLOR_INTENSITY, ((CameraCtrl) cameraController).getMode(), ((CameraCtrl) cameraController).getTabCategory()).send();
                }
            }
        };
        // 50 is the starting intensity; resetIntensityIfNeeded also returns both bars to 50.
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);


        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int intensity, boolean fromUser, boolean drop) {
                if (fromUser) {
                    CameraHairPanel.this.createApplyTask();
                    if (!drop)
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SHINE_INTENSITY, ((CameraCtrl) cameraController).getMode(), ((CameraCtrl) cameraController).getTabCategory()).send();
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
    }

    //Init switch button for use
    private void initSwitchColorButton() {
        switchColorButton = findView(R.id.switchColorButton);
        // The click needs both the activity and the fragment permission checks to pass.
        switchColorButton.setOnClickListener(PermissionChecker.wrap(PermissionChecker.combine(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)), (View.OnClickListener) this::onSwitchColorClick));
    }

    private void onSwitchColorClick(View v) {
        // Without a selected palette there is no SKU to toggle, so the click is logged and
        // ignored.
        if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
            Log.e(TAG, "[switchColorButton onClick] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
            return;
        }

        String guid = paletteAdapter.getSelectedItem().getSku().getId();

        // The swap flag is stored per SKU id in MakeupCameraManager and flipped, e.g. false to
        // true. Reselecting rebuilds the scheme, which reads that flag. An empty id leaves the
        // flag unchanged.
        if (!TextUtils.isEmpty(guid)) {
            boolean isSelected = !MakeupCameraManager.getInstance().isColorSwapped(guid);
            MakeupCameraManager.getInstance().setColorSwapped(guid, isSelected);
            selectPalette(paletteAdapter.getSelectedPosition());
        }
    }

    private void setSwitchButtonVisibility(int visibility) {
        // Null until initSwitchColorButton runs, yet resetPanelState and onColorSelected may call
        // this earlier.
        if (switchColorButton != null) {
            switchColorButton.setVisibility(visibility);
        }
    }

    @Override
    SkuController.SkuBuilder createSkuControllerBuilder(TemplateSetting templateSetting) {
        SkuController.SkuBuilder skuBuilder = new SkuController.SkuBuilder(this)
                .setSkuPanelHost(cameraCtrl.getSkuPanelHost())
                .setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
                    @Override
                    public void onSeriesChange(SkuController sender, SkuMetadata currentSku, boolean needFlush) {

                        // On each series change the SKU is applied, intensities may reset to 50,
                        // and the panel is rebuilt with force set. The panel counts as entering
                        // while the controller is not initialized yet.
                        CameraHairPanel.this.onSkuApplied(currentSku);
                        resetIntensityIfNeeded(sender);

                        switchPanelState(!panelCtrl.isInitialized(), true, CameraHairPanel.this::initUiAfterSkuReady);
                    }

                    private void resetIntensityIfNeeded(SkuController skuController) {
                        if (skuController.shouldResetIntensity()) {
                            colorSeekBar.setProgress(50);
                            shineSeekBar.setProgress(50);
                        }
                    }
                })
                .setSkuSetUnit(createSkuSetUnit())
                .setSingleColorChecker(CameraHairPanel.this::isSingleColorCategory);


        if (getItemSubType() != null) {
            skuBuilder.setItemSubTypes(new ItemSubType[]{getItemSubType()});
        }

        // Perfect SKUs are used only when video consultation is enabled; consultation mode is
        // turned on whenever that utility is enabled.
        boolean skuIdPerfect = SkuManager2.isPerfectSku(templateSetting.getSkuGuid());

        if (VideoConsultationUtility.isEnabled()) {
            if (skuIdPerfect) {
                skuBuilder.usePerfectSku();
            }
            skuBuilder.useVideoConsultation();
        }

        // The template is applied before the builder is returned, so it is in place before the
        // controller is built.
        SkuTemplateUtils.applyTemplate(getActivity(), templateSetting);
        return skuBuilder.setSupportedMode(ExclusiveModeUnit.isActive() ? SupportedMode.EXCLUSIVE : SupportedMode.NORMAL);
    }

    private boolean isSingleColorCategory() {
        return !isTwoColorsCategory();
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    protected void updatePanelVisibility(boolean panelEnter) {
        // Without force, an applied hair pattern keeps the category derived from the selected SKU.
        switchPanelState(panelEnter, false, this::updateSwitchButtonVisibility);
    }

    /**
     * @param force Switch to the two colors category whenever there is sku data,
     *              without keeping the category of the applied palette.
     */
    private void switchPanelState(final boolean panelEnter, final boolean force, final Runnable onFinishHandler) {
        if (skuUnit.isSkuAvailable()) {
            // Forced rebuilds, no applied hair effect, or an empty applied pattern guid all switch
            // to TWO_COLORS; otherwise the category follows the selected SKU.
            if (force || !MakeupCameraManager.getInstance().isApplied(getBeautyMode()) || TextUtils.isEmpty(MakeupCameraManager.getInstance().getPatternGuid(getBeautyMode()))) {
                switchCategory(Category.TWO_COLORS);
            } else {
                updateCategoryFromSku();
            }
        }
        // When getCurrentSku() returns null, an empty guid is passed on.
        if (skuUnit.getCurrentSku() == null || !SKU_SET_SKU_ID.equals(skuUnit.getCurrentSku().getSkuGuid())) {
            // Both branches rebuild the colour palette and SKU-set grid first; the chosen content
            // is shown once that finishes.
            initPanelContent(() -> showPaletteContent(panelEnter, onFinishHandler));
            identitySkuGuid(skuUnit.getCurrentSku() == null ? "" : skuUnit.getCurrentSku().getSkuGuid());
        } else {
            initPanelContent(() -> showSkuSetContent(panelEnter, onFinishHandler));
            identitySkuGuid(skuUnit.getSkuSetUnit().getSelectedData().getSkuSetInfo().getGuid());
        }
    }

    private void showSkuSetContent(boolean panelEnter, Runnable onFinishHandler) {
        // The palette selection is cleared and the colour grid hidden. The SKU-set grid stays
        // hidden until onSkuSetLoaded fades it in. onFinishHandler runs before that asynchronous
        // load ends.
        skuUnit.clearPaletteSelection();
        recyclerView.setVisibility(View.GONE);
        paletteContainer.setVisibility(View.GONE);
        setSwitchButtonVisibility(View.GONE);

        loadSkuSetContent(panelEnter);
        onFinishHandler.run();
    }

    private void showPaletteContent(boolean panelEnter, Runnable onFinishHandler) {
        // The intent-apply flag follows panelEnter; the SKU-set selection is cleared and only the
        // colour container is shown.
        setNeedToApplyFromIntent(panelEnter);

        skuUnit.clearSkuSetSelection();
        recyclerView.setVisibility(View.GONE);
        paletteContainer.setVisibility(View.VISIBLE);
        onFinishHandler.run();
    }

    private void loadSkuSetContent(final boolean panelEnter) {
        final Session session = getSession();
        // Loads the set's SKUs into paletteAdapter2, selects the default set, prepares it on an io
        // thread, then finishes on the main thread. The session closes on success or error.
        io.reactivex.Single.fromCallable(CameraHairPanel.this::loadSelectedSkus)
                .flatMapCompletable(CameraHairPanel.this::createSkuSetObservable)
                .andThen(io.reactivex.Completable.fromCallable(CameraHairPanel.this::prepareSkuSet))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) CameraHairPanel.this::getSkuSetObservable))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(RxUtils.completeObserver(() -> onSkuSetLoaded(panelEnter)));
    }

    private List loadSelectedSkus() throws Exception {
        // Requires a current SKU; only the SKU-set branch of switchPanelState reaches here.
        return skuUnit.getSkuSetUnit().getSkus(skuUnit.getCurrentSku().getSkuSetId());
    }

    private CompletableSource createSkuSetObservable(List skuList) throws Exception {
        return paletteAdapter2.loadItems(skuList);
    }

    private Boolean prepareSkuSet() throws Exception {
        selectPaletteItemFromSkuSet();
        // fromCallable needs a value to return, so true is returned after the selection is made.
        return true;
    }

    private CompletableSource getSkuSetObservable() throws Exception {
        return skuUnit.getSkuSetUnit().getSelectedData().prepare();
    }

    private void onSkuSetLoaded(boolean panelEnter) throws Exception {
        // The grid starts fully transparent and fades to opaque.
        recyclerView.setAlpha(0);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.animate().alpha(1);

        applyCurrentSku();
        updateProductItemInfo(skuUnit.getSkuSetUnit());
        initExclusiveModeView();
        // Entering applies the selected set's effect; otherwise the previous effect is restored.
        if (panelEnter) {
            applyCurrentEffect();
        } else {
            restoreEffect();
        }
        syncPaletteSelection(true);
    }

    private int getDefaultSkuSetPosition() {
        SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getSelectedData();
        int position = paletteAdapter2.indexOf(data);
        // Position 0 is treated like "not found", so 1 is returned. For example, indexOf giving 3
        // returns 3, while 0 or -1 returns 1.
        if (position != -1 && position != 0) {
            return position;
        }
        return 1;
    }

    private void selectPaletteItemFromSkuSet() {
        int position = getDefaultSkuSetPosition();
        // An empty adapter selects the EMPTY sentinel, which clears the SKU unit's selection.
        SkuSetUnit.SkuSetData data = paletteAdapter2.getItemCount() > 0 ? paletteAdapter2.getItem(position).getSkuSetData() : SkuSetUnit.SkuSetData.EMPTY;
        selectSkuSetData(data);
    }

    private void syncPaletteSelection(boolean scrollPalette) {
        SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getSelectedData();
        int position = paletteAdapter2.indexOf(data);
        // An unknown selection falls back to position 0, or nothing happens if the grid is empty.
        if (position == -1) {
            if (paletteAdapter2.getItemCount() == 0) {
                return;
            }
            position = 0;
        }
        if (recyclerView == null) {
            return;
        }
        final int pos = position;
        paletteAdapter2.setSelectedPosition(pos);
        if (scrollPalette) {
            scrollPaletteTo(pos);
        }
    }

    private void scrollPaletteTo(final int pos) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastPost = layoutManager.findLastCompletelyVisibleItemPosition();
        // Only positions that are not fully visible cause a scroll. For example, with items 2 to 5
        // fully visible, pos 7 scrolls and pos 4 does not.
        if (pos < firstPos || pos > lastPost) {
            // Posting delays the scroll until after pending layout; the layout manager must be a
            // LinearLayoutManager for the cast above.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(pos);
                }
            });
        }
    }

    @Override
    io.reactivex.Completable loadPanel() {
        // fromCallable needs a non-null result, so loadPanelContent returns true.
        return io.reactivex.Completable.fromCallable(CameraHairPanel.this::loadPanelContent);
    }

    private Object loadPanelContent() throws Exception {
        initPanelContent(Runnables.doNothing());
        return true;
    }

    private void initPanelContent(final Runnable onFinishHandler) {
        // The adapter and container must exist before the thumbnails fill them; the SKU-set views
        // are built only after that.
        preparePaletteHolders();
        initHairDyeColorThumbnails(() -> initSkuSetViews(onFinishHandler));
    }

    private void initSkuSetViews(Runnable onFinishHandler) {
        // The SKU-set load is subscribed and left running while the grid is rebuilt. Each call
        // creates a new paletteAdapter2, so earlier grid selection is not kept.
        initSkuSetAsync().subscribe(RxUtils.emptyObserver());
        initPaletteRecyclerView();

        onFinishHandler.run();
    }

    private SkuSetUnit createSkuSetUnit() {
        Log.b(TAG, "initSkuSetUnit");
        final Session session = getSession();
        // The listener sends SKU-set changes to onSkuSetChanged, and the unit's load is observed
        // on the main thread with the session closed when it ends.
        final SkuSetUnit skuSetUnit = new SkuSetUnit.SkuSetUnitBuilder(getActivity(), BeautyMode.HAIR_DYE)
                .setListener(this::onSkuSetChanged)
                .build();
        skuSetUnit.getSkuSetObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(RxUtils.emptyObserver());
        return skuSetUnit;
    }

    private void onSkuSetChanged(SkuSetUnit sender, SkuMetadata selectedSku, boolean desc) {
        // A SKU-set change rebuilds the panel as if entering, without forcing the category.
        updatePanelVisibility(true);
    }

    private void initPaletteRecyclerView() {
        recyclerView = (RecyclerView) findView(R.id.multiColorGridView);

        // The NONE item layout depends on exclusive mode; colour items use one layout in both
        // modes.
        final int noneViewTypeId = ExclusiveModeUnit.isActive() ? R.layout.item_color_none_hair_dye_camera : R.layout.item_color_hairdye_sku_set_none_live_generic;
        final int colorViewTypeId = R.layout.item_color_hairdye_sku_set_color_live_generic;
        paletteAdapter2 = new SkuSetPaletteAdapter(getActivity(),
                new SkuSetPaletteAdapter.ViewTypes.NoneViewType(noneViewTypeId),
                new SkuSetPaletteAdapter.ViewTypes.ColorViewType(colorViewTypeId));
        recyclerView.setAdapter(paletteAdapter2);

        bindPaletteClickListener();
    }

    private void bindPaletteClickListener() {
        paletteAdapter2.setItemTriggerListener(this::onPaletteItemSelected);
    }

    private boolean onPaletteItemSelected(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
        // Always consumes the tap.
        applyPaletteSelection(baseViewHolder.getAdapterPosition());
        return true;
    }

    private void applyPaletteSelection(int toPosition) {
        // The position is set first, so getSelectedItem returns the tapped set.
        paletteAdapter2.setSelectedPosition(toPosition);
        selectSkuSetData(paletteAdapter2.getSelectedItem().getSkuSetData());

        productItemInfoUnit.show();
        if (ExclusiveModeUnit.isActive()) {
            exclusiveModeView.show();
        }
        applyCurrentEffect();
    }

    private void selectSkuSetData(SkuSetUnit.SkuSetData data) {
        // The single-SKU selection is always cleared. The EMPTY sentinel clears everything, while
        // a real set is stored with its pattern data, using an empty pattern id when the set has
        // no pattern.
        skuUnit.clearSkuSelection();
        if (data == SkuSetUnit.SkuSetData.EMPTY){
            skuUnit.clearSelection();
        }else {
            skuUnit.getSkuSetUnit().setSelectedData(data);
            final String patternId = data.getPattern() == null ? "" : data.getPattern().getGuid();
            skuUnit.getSkuSetUnit().setPatternData(new SkuController.PatternData(SkuSetUnit.getPaletteGuid(data), patternId, getBeautyMode()));
        }
        skuSetApplied = true;

        // Reads the guid back from the SKU-set unit, so the EMPTY case reports whatever that unit
        // now holds.
        identitySkuGuid(skuUnit.getSkuSetUnit().getSelectedData().getSkuSetInfo().getGuid());
    }

    private void applyCurrentSku() {
        SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getSelectedData();

        // Publishes pattern data for the already selected set again, as selectSkuSetData does, but
        // without changing the selection.
        final String patternId = data.getPattern() == null ? "" : data.getPattern().getGuid();
        skuUnit.getSkuSetUnit().setPatternData(new SkuController.PatternData(SkuSetUnit.getPaletteGuid(data), patternId, getBeautyMode()));
    }

    protected void updateProductItemInfo(SkuSetUnit skuSetUnit) {
        // Without a fragment view there is nothing to attach the info unit to.
        if (getView() == null)
            return;

        if (productItemInfoUnit == null || productItemInfoUnit.isOutdated(skuSetUnit)) {
            productItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), skuSetUnit, true);
        }
        productItemInfoUnit.show();
    }

    private void initExclusiveModeView() {
        final View content = getView();
        final FragmentActivity activity = getActivity();
        // Needs a view, a live activity and active exclusive mode. The bar is built once and shown
        // on every later call.
        if (content == null || !ActivityUtils.isAlive(activity) || !ExclusiveModeUnit.isActive()) {
            return;
        }

        if (exclusiveModeView == null) {
            exclusiveModeView = new TwoProductsShoppingCartBottomBar.Builder(activity, content, skuUnit.getSkuSetUnit(), getBeautyMode())
                    .setColorsProvider(CameraHairPanel.this::getExclusiveColorsObservable)
                    .build();
        }
        exclusiveModeView.show();
    }

    private io.reactivex.Observable getExclusiveColorsObservable() {
        final SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getSelectedData();
        // The colour stream belongs to the grid position of the selected set, using
        // paletteAdapter2's current contents.
        final int position = this.paletteAdapter2.indexOf(data);
        return this.paletteAdapter2.getColorsObservable(position);
    }

    @Override
    void onSkuApplied(SkuMetadata sender) {
        // Product info is hidden first. In SKU-set mode this panel shows its own info unit and
        // exclusive bar again instead of calling the base class.
        hideProductInfo();
        if (skuUnit.getCurrentSku() == null || !SKU_SET_SKU_ID.equals(skuUnit.getCurrentSku().getSkuGuid())) {
            super.onSkuApplied(sender);
        } else {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.show();
            }
            if (exclusiveModeView != null && ExclusiveModeUnit.isActive()) {
                exclusiveModeView.show();
            }
        }
    }

    @Override
    protected void hideProductInfo() {
        super.hideProductInfo();
        // Either unit may not exist yet, so both are null-checked.
        if (productItemInfoUnit != null) {
            productItemInfoUnit.hide();
        }
        if (exclusiveModeView != null) {
            exclusiveModeView.hide();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_unit_live_2gridview_camera_hair;
    }

    private void setCategoryButtonVisible(boolean isCheck) {
        findView(R.id.makeupCamHairDyeCategory).setVisibility(isCheck ? View.VISIBLE : View.GONE);
    }

    private void setCategory(Category newCategory) {
        category = newCategory;
    }

    private void setCategoryText(int stringId) {
        ((TextView) findView(R.id.makeupCamHairDyeCategoryText)).setText(Globals.getContext().getString(stringId));
    }

    private void advanceCategoryCycle() {
        // Consumes values until the iterator returns the current category, so the next next()
        // gives the other one. For example, with TWO_COLORS current and ONE_COLOR due, it stops
        // after two steps.
        while (category != categoryCycle.next())
            ; //Advance to change category
    }

    /**
     * Does nothing here. It is called with the SKU guid or SKU-set guid whenever the panel's
     * selection changes, so subclasses can react.
     */
    protected void identitySkuGuid(String skuGuid){
    }

    private void updateCategoryFromSku() {
        // The NONE colour SKU keeps the current category.
        switchCategory(getCategory(skuUnit.getSelectedColorSku(), category));
    }

    private void switchCategory(Category category) {
        setCategory(category);
        // Without this the next button click could return the category just set and leave the
        // category unchanged.
        advanceCategoryCycle(); // Advance cycle for next change
        setCategoryText(category.stringId);
    }

    private static Category getCategory(SkuController.ColorSku colorSku, Category current) {
        if (SkuController.ColorSku.NONE == colorSku)
            return current;
        else
            return colorSku.getData().getColorCount() <= 1 ? Category.ONE_COLOR : Category.TWO_COLORS;
    }

    /** The container of the palette grid: shown for palettes, hidden while a SKU set is listed. */
    private View paletteContainer;

    /** The palette grid is filled: it shows the selected palette and the switch button that fits it. */
    private void onPaletteInitialized() {
        // The container is taken again here because the palette grid has just been filled.
        paletteContainer = getColorContainerView();
        if (paletteAdapter.hasSelection()) {
            RecyclerViewHelper.scrollToPosition(getRecyclerView(), paletteAdapter.getSelectedPosition());
        }
        updateSwitchButtonVisibility();
    }

    /** Brings the selected palette into view before the selection moves on from it. */
    private void scrollToSelectedPattern() {
        if (paletteAdapter != null && paletteAdapter.hasSelection()) {
            // Scrolls after layout, so it also works when the grid has not been laid out yet.
            RecyclerViewHelper.scrollToPositionAfterLayout(getRecyclerView(), paletteAdapter.getSelectedPosition(), true);
        }
    }

    /**
     * Only the single-colour path takes its intensity and shine from the seek bars, so they are
     * shown only while a single-colour palette is selected.
     */
    private void refreshIntensityPanel() {
        // NONE means no colour is selected, so the bars are hidden as they are in two-colour mode.
        final boolean singleColor = skuUnit != null && !isTwoColorsCategory()
                && skuUnit.getSelectedColorSku() != SkuController.ColorSku.NONE;
        final int visibility = singleColor ? View.VISIBLE : View.GONE;
        if (colorSeekBar != null) {
            colorSeekBar.setVisibility(visibility);
        }
        if (shineSeekBar != null) {
            shineSeekBar.setVisibility(visibility);
        }
    }

    /** The palette adapter exists before the thumbnails are put into it. */
    private void preparePaletteHolders() {
        if (paletteAdapter == null) {
            // Video mode decides the isNoneAdapter flag of the new adapter.
            paletteAdapter = createPaletteAdapter(cameraController != null && cameraController.isVideoMode());
        }
        if (paletteContainer == null) {
            paletteContainer = getColorContainerView();
        }
    }

    /** Loads the SKU sets of the hair dye panel; the SKU-set list shows them once loaded. */
    private io.reactivex.Completable initSkuSetAsync() {
        // Results are delivered on the main thread, where the grid views live.
        return skuUnit.getSkuSetUnit().getSkuSetObservable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private enum Category {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);
        /**
         * The text shown on the category button after each switch.
         */
        private final int stringId;
        private final int colorCount;

        Category(int stringId, int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }
}
