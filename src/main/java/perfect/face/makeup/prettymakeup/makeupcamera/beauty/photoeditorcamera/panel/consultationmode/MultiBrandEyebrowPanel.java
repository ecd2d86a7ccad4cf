/*
 * Drives the eyebrow panel of the consultation camera: a color palette, a list of eyebrow patterns
 * and four tabs that switch between the color menu and the arch, thickness and placement sliders.
 * Two shared stores hold the edit state. patternValues keeps the color and shape intensity pair
 * under THREE_D, and eyebrowValues keeps arch, thickness, position, gap and view. Picking a
 * pattern or a color runs buildUpdateEffect, which may load defaults from the pattern's first mask
 * or from a cached setting. Then restoreEyebrowValues copies both stores onto the seek bars and
 * the effect is reapplied. createLiveFilter reads the bars and eyebrowValues, saves the setting
 * and applies the effect, blocking until it finishes. The seek bars are only created in
 * refreshPreview, so that must run before anything calls restoreEyebrowValues or createLiveFilter.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ColorResolver;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ValueScale;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.EyebrowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.AccessibilitySeekBar;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;

/**
 * Eyebrow variant of ConsultationPanel. Slider commits write straight into the two state stores
 * below and call loadFilterAsync, while selections go through buildUpdateEffect first.
 */
public final class MultiBrandEyebrowPanel extends ConsultationPanel {
    private TextView colorTabText;
    private TextView archTabText;
    private TextView thickTabText;
    private TextView placementTabText;
    private View archSliderView;
    private View thicknessSliderView;
    private View placementView;
    private View advanceView;

    private SeekBarUnit.TitledSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.TitledSeekBarUnit topBottomSeekBar;
    private FeatureTabUnit.Tab archTab;
    private FeatureTabUnit.Tab thickTab;
    private FeatureTabUnit.Tab placementTab;
    private FeatureTabUnit.Tab colorTab;
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    /**
     * Only the THREE_D entry is read or written here. Its first value is the color intensity and
     * its second is the shape intensity, in the order putPatternValue receives them.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Starts at the ORIGINAL eyebrow values and is changed in place by the sliders and by
     * setEyebrowValues. It is final, so the same instance is passed to storeEyebrowValues and is
     * later read by createLiveFilter.
     */
    private final EyebrowPanel.ShapeValues eyebrowValues =
            new EyebrowPanel.ShapeValues(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getHorizontal(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getVertical(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getGap(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getView());
    /**
     * The only override sends a new Eyebrows feature-room page view event on every call.
     */
    SkuPanel.SkuPanelChangeListener skuChangeListener = new MultiBrandBasePanel.PanelListener() {
        @Override
        public void logPageView() {
            LiveCamFeatureRoomPageView eyebrowsFeatureRoomPageView = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows);
            eyebrowsFeatureRoomPageView.send();
        }
    };
    /**
     * Read once per onCreateView. setTabBarVisibility can show the tab bar only while this is
     * true.
     */
    private boolean showTabs;
    private View liveMakeupTabView;
    private View liveMakeupMainMenuView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base setup runs first because findView and rootView, used below and returned at the
        // end, come from the base panel.
        super.onCreateView(inflater, container, savedInstanceState);
        // Must be set before initTabs, whose first step calls setTabBarVisibility.
        showTabs = ConsultationModeUnit.getInstance().isLiveMakeupEnabled();
        liveMakeupTabView = findView(R.id.liveMakeupTab);
        liveMakeupMainMenuView = findView(R.id.live_makeup_main_menu);
        archSliderView = findView(R.id.archSliderView);
        thicknessSliderView = findView(R.id.thicknessSliderView);
        placementView = findView(R.id.placementView);
        advanceView = findView(R.id.advanceView);
        // Runs last because the tab callbacks and the accessibility styling use the views looked
        // up just above.
        initTabs();
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void refreshWhenReady() {
        // The ORIGINAL row and the PATTERN rows share one path into selectPattern. Returning true
        // reports the trigger as handled.
        patternAdapter.setTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder vh) {
                LiveMakeupPanel.onItemSelected();
                MultiBrandEyebrowPanel.this.selectPattern(vh.getItemPosition());
                return true;
            }
        });
        patternAdapter.setTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder vh) {
                LiveMakeupPanel.onItemSelected();
                MultiBrandEyebrowPanel.this.selectPattern(vh.getItemPosition());
                return true;
            }
        });
    }

    @Override
    void setupPanel() {
        // A color row shows the tab bar again, which a NONE pick may have hidden, and passes the
        // palette position to onPatternScrolled.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder vh) {
                LiveMakeupPanel.onItemSelected();
                MultiBrandEyebrowPanel.this.setTabBarVisibility(View.VISIBLE);
                MultiBrandEyebrowPanel.this.onPatternScrolled(vh.getItemPosition());
                return true;
            }
        });
        // Choosing NONE marks that row as selected before the effect is cleared, so from here on
        // canSwitchPattern returns false. The pattern selection is cleared last, after the rows
        // have been redrawn.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder vh) {
                LiveMakeupPanel.onItemSelected();
                MultiBrandEyebrowPanel.this.setTabBarVisibility(View.GONE);
                MultiBrandEyebrowPanel.this.paletteAdapter.setSelectedPosition(vh.getItemPosition());

                MultiBrandEyebrowPanel.this.clearEffect();
                MultiBrandEyebrowPanel.this.patternButton.setVisibility(View.GONE);
                MultiBrandEyebrowPanel.this.refreshPatternState();

                MultiBrandEyebrowPanel.this.patternAdapter.clearSelection();
                return true;
            }
        });
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // With no makeup filter there is nothing to drive, so null is returned and the effect is
        // left untouched.
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getLiveFilterHolder().getMakeupFilter();
        if (filter == null) {
            return null;
        }

        // A position of -1 means no pattern is selected. The eyebrow effect is cleared so that no
        // stale look stays on the preview.
        if (patternAdapter.getSelectedPosition() == -1) {
            Log.e("MultiBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }

        // The cast assumes a color row is selected, which holds once a COLOR trigger or
        // selectPattern has set a palette position.
        String colorGuid = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
        String patternGuid = patternAdapter.getSelectedItem().getGuid();
        YMKPrimitiveData.ColorValue sku = findColorValue(skuUnit, getBeautyMode(), paletteAdapter);
        // A missing color value, or the controller's EMPTY pattern or color marker, clears the
        // effect instead of applying one that is only half set.
        if (sku == null ||
                (skuUnit.getSelectedPattern() == SkuController.PatternData.EMPTY || skuUnit.getSelectedColor() == SkuController.ColorSku.EMPTY)) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }

        // Color strength comes from the color bar and shape strength from the shape bar. Arch,
        // thickness, position, gap and view come from eyebrowValues.
        sku.setIntensity(colorSeekBar.getProgress());
        EffectParams effectParams = new EffectParams.Builder()
                .setArch(eyebrowValues.arch)
                .setThickness(eyebrowValues.thickness)
                .setHorizontal(eyebrowValues.horizontal)
                .setVertical(eyebrowValues.vertical)
                .setShapeIntensity(shapeSeekBar.getProgress())
                .setGap(eyebrowValues.gap)
                .setView(eyebrowValues.view)
                .build();

        ApplyEffectCtrl.EffectRequestBuilder effectRequestBuilder = cameraController.getApplyEffectCtrl()
                .newRequest(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(colorGuid)
                .setColors(Collections.singletonList(sku))
                .setEffectParams(effectParams);

        // The setting is saved before the effect is applied, so it stays saved even when the apply
        // below fails or is interrupted.
        PanelDataCenter.saveSetting(getBeautyMode(), effectRequestBuilder.buildSetting(0));

        ApplyEffectCtrl.EffectRequest request = effectRequestBuilder.build();
        try {
            // get() blocks the calling thread until the apply completes. On interruption or
            // failure the error is logged and null is returned, and the saved setting is kept.
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyebrowPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected boolean canSwitchPattern() {
        // Pattern switching is allowed only when a palette adapter exists and its selected row is
        // not NONE. The cast relies on createPaletteAdapter always building a LivePaletteAdapter.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isNoneItem(paletteAdapter.getSelectedPosition());
    }

    /** Redraws the pattern rows so they show the palette's current state. */
    private void refreshPatternState() {
        if (patternAdapter != null) {
            patternAdapter.notifyItemsChanged();
        }
    }

    @Override
    protected BaseColorAdapter<?, ?> createPaletteAdapter() {
        // Builds a new eyebrow-mode adapter on each call.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    /** The base class builds the palette list's adapter through this; the same as createPaletteAdapter. */
    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        // Each call therefore yields a new adapter instance, not a cached one.
        return createPaletteAdapter();
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView subMenuRecyclerView) {
        // The adapter gets this panel and the sub-menu list so its rows can be bound to this
        // panel.
        return new MultiBrandPatternAdapter.LiveEyebrowPatternAdapter(this, subMenuRecyclerView);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        // Supplies the live makeup eyebrow item as the panel's edit data.
        return LiveMakeupData.getEyeBrow();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuChangeListener;
    }

    @Override
    protected void refreshPreview() {
        initSeekBars();
        EyebrowPanel.storeEyebrowValues(patternValues, eyebrowValues);
        addTask(buildUpdateEffect(false)
                .subscribe(() -> refreshPreviewWithoutSelection()));
    }

    /**
     * The seek bars are restored before the base refresh runs, so the base refresh sees the
     * restored progress.
     */
    private void refreshPreviewWithoutSelection() throws Exception {
        restoreEyebrowValues(false);
        super.refreshPreview();
    }

    @Override
    protected void selectPattern(int position) {
        // The row is selected and redrawn first, so getSelectedItem below returns the row just
        // tapped.
        patternAdapter.setSelectedPosition(position);
        patternAdapter.refreshPosition(position);
        // When no color is selected, the first palette row is used so that createLiveFilter has a
        // color to read.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }
        skuUnit.setPattern(patternAdapter.getSelectedItem().getPattern());
        RecyclerViewHelper.scrollToPositionWithRetry(subMenuRecyclerView, position);
        // Passing true reloads the intensities and shape values for the new pattern before
        // applyEyebrowState copies them onto the bars and reapplies.
        addTask(buildUpdateEffect(true)
                .subscribe(() -> applyEyebrowState()));
    }

    /**
     * Keeps the color and shape intensity loaded for a newly picked pattern (ORIGINAL when none
     * is loaded), along with the arch, thickness and position just loaded.
     */
    private void applyEyebrowState() throws Exception {
        restoreEyebrowValues(false);
        applyCurrentEffect();
    }

    @Override
    protected void onPatternScrolled(int position) {
        // The position here is a palette position. Only the palette is selected and scrolled.
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.refreshPosition(position);
        RecyclerViewHelper.scrollToPositionWithRetry(paletteRecyclerView, position);
        setSkuItem(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
        // The reading order is rebuilt here because the COLOR trigger may have just changed the
        // tab bar visibility that onReadingOrderSetup branches on.
        onReadingOrderSetup(getActivity());
        // buildUpdateEffect(false) loads nothing, so a color change keeps the shape values loaded
        // for the current pattern. Only getEffectTask's work comes before the seek bars are
        // restored.
        addTask(getEffectTask()
                .andThen(buildUpdateEffect(false))
                .subscribe(() -> restoreEyebrowState()));
    }

    /**
     * Copies the stored values onto the seek bars before applyCurrentEffect runs.
     */
    private void restoreEyebrowState() throws Exception {
        restoreEyebrowValues(false);
        applyCurrentEffect();
    }

    @Override
    protected float getPreviewAlpha() {
        return advanceView.getY();
    }

    /**
     * If resetToOriginal is true or no THREE_D pair is stored, both intensities become the
     * ORIGINAL color and shape intensities. The pair is then written back, so afterward a THREE_D
     * entry always exists. For example, with pair (40, 60) and false, the color bar gets 40 and
     * the shape bar gets 60. All callers shown pass false.
     */
    private void restoreEyebrowValues(boolean resetToOriginal) {
        EyebrowsPanel.EyebrowPair pair = EyebrowPanel.getPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D);
        SkuController.ColorQuery selection = new SkuController.ColorQuery.ColorQueryBuilder()
                .setFirstValue(resetToOriginal || pair == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : pair.first)
                .setSecondValue(resetToOriginal || pair == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : pair.second)
                .build();
        EyebrowPanel.putPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D, selection.getFirstValue(), selection.getSecondValue());
        colorSeekBar.setProgress(selection.getFirstValue());
        shapeSeekBar.setProgress(selection.getSecondValue());

        // The four slider bars take eyebrowValues converted with ValueScale.toProgress, the
        // inverse of the toValue used when the user commits them.
        archSeekBar.setProgress(ValueScale.toProgress(eyebrowValues.arch));
        thicknessSeekBar.setProgress(ValueScale.toProgress(eyebrowValues.thickness));
        leftRightSeekBar.setProgress(ValueScale.toProgress(eyebrowValues.horizontal));
        topBottomSeekBar.setProgress(ValueScale.toProgress(eyebrowValues.vertical));
    }

    private io.reactivex.Completable buildUpdateEffect(final boolean updateSkuSelection) {
        // Only a pattern selection (true) loads anything. With false the method completes at once
        // and both stores are left as they are.
        if (updateSkuSelection) {
            // The pair starts from ORIGINAL; the intensities loaded below replace it.
            EyebrowPanel.putPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D,
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity());
            // Pattern and color guids are read now, so the async chain below works with the
            // selection made at call time.
            final String patternName = skuUnit.getSelectedPattern().getGuid();
            final String colorName = skuUnit.getSelectedColor().getGuid();
            final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(patternName);
            // A pattern without masks keeps the ORIGINAL pair just written and leaves
            // eyebrowValues unchanged.
            if (CollectionUtils.isEmpty(masks)) {
                return io.reactivex.Completable.complete();
            }

            // Only the first mask supplies defaults, even when the pattern has several.
            final YMKPrimitiveData.Mask mask = masks.get(0);
            // In this mode the mask values go through setEyebrowValues as they are, and no stored
            // intensities or cached setting are loaded.
            if (skuUnit.useMaskDefaults()) {
                setEyebrowValues(
                        mask.getShapeIntensity(),
                        mask.getArch(),
                        mask.getThickness(),
                        mask.getHorizontal(),
                        mask.getVertical(),
                        mask.getGap(),
                        mask.getView());
                return io.reactivex.Completable.complete();
            }

            // The intensities are stored on the main thread, the cached setting is read on the
            // background scheduler, and the results are written back on the main thread, so the
            // panel state is only changed on the main thread.
            return PanelDataCenter.getColorIntensities(patternName, colorName)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap((io.reactivex.functions.Function<List, io.reactivex.SingleSource<Boolean>>) config ->
                            applyColorIndex(config)
                    )
                    .observeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .flatMap((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource<ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData>>) result ->
                            queryPatternSet(patternName, colorName, result)
                    )
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMapCompletable(cached ->
                            applyMaskOverride(mask, cached)
                    );
        }
        return io.reactivex.Completable.complete();
    }

    /**
     * Element 0 of the list becomes the color intensity and the current
     * eyebrowValues.shapeIntensity becomes the shape intensity. For example, [55] with a shape
     * intensity of 30 stores (55, 30). An empty list throws here, and the chain carries that as an
     * error.
     */
    private io.reactivex.SingleSource applyColorIndex(List opResult) throws Exception {
        EyebrowPanel.putPatternValue(
                patternValues,
                EyebrowsPanel.PatternMode.THREE_D,
                (Integer) opResult.get(0),
                eyebrowValues.shapeIntensity);
        return io.reactivex.Single.just(true);
    }

    /**
     * The Boolean only orders this step after applyColorIndex and is ignored. Single.just rejects
     * null, so a null cached setting ends the chain with an error.
     */
    private static io.reactivex.SingleSource queryPatternSet(String sku, String pattern, Boolean task) throws Exception {
        return io.reactivex.Single.just(PanelDataCenter.getCachedSetting(sku, pattern));
    }

    /**
     * Each cached value wins unless it holds the unset marker (-1 for shape, -1000 for the rest),
     * in which case the mask's value is used. For example, a cached arch of -1000 with a mask arch
     * of 12 gives 12. If the mask also holds -1000, setEyebrowValues falls back to ORIGINAL.
     */
    private CompletableSource applyMaskOverride(YMKPrimitiveData.Mask mask, ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData cached) throws Exception {
        setEyebrowValues(
                cached.getShape() != -1 ? cached.getShape() : mask.getShapeIntensity(),
                cached.getArch() != -1000 ? cached.getArch() : mask.getArch(),
                cached.getThickness() != -1000 ? cached.getThickness() : mask.getThickness(),
                cached.getHorizontal() != -1000 ? cached.getHorizontal() : mask.getHorizontal(),
                cached.getVertical() != -1000 ? cached.getVertical() : mask.getVertical(),
                cached.getGap() != -1000 ? cached.getGap() : mask.getGap(),
                cached.getView() != -1000 ? cached.getView() : mask.getView());
        return io.reactivex.Completable.complete();
    }

    // -1 and -1000 mark unset values; those fall back to the original eyebrow defaults.
    private void setEyebrowValues(int ey, int arch, int thick, int horizontal, int vertical, int gap, int view) {
        // Only the exact marker is replaced. For example, ey = 0 is kept as 0, while ey = -1
        // becomes the ORIGINAL shape intensity.
        eyebrowValues.shapeIntensity = ey == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : ey;
        eyebrowValues.arch = arch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch() : arch;
        eyebrowValues.thickness = thick == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thick;
        eyebrowValues.horizontal = horizontal == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHorizontal() : horizontal;
        eyebrowValues.vertical = vertical == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getVertical() : vertical;
        eyebrowValues.gap = gap == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getGap() : gap;
        eyebrowValues.view = view == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getView() : view;
    }

    /**
     * The bar is shown only when VISIBLE is asked for and showTabs is true. Any other request,
     * INVISIBLE included, gives GONE.
     */
    private void setTabBarVisibility(int visLivePal) {
        liveMakeupTabView.setVisibility(visLivePal == View.VISIBLE && showTabs ? View.VISIBLE : View.GONE);
    }

    private void initTabs() {
        // Starts shown (subject to showTabs), matching the color tab selected below.
        setTabBarVisibility(View.VISIBLE);

        colorTabText = (TextView) findView(R.id.room_tab_color_text);
        // The color tab shows the palette and pattern menu. showSection then hides advanceView.
        // None of the four tabs gives a feature name.
        colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            protected String getFeatureName() {
                return null;
            }

            @Override
            public void onTabSelected(View view, int selected, boolean reselect) {
                showSection(liveMakeupMainMenuView);

                highlightTab(colorTabText);
            }
        };

        archTabText = (TextView) findView(R.id.room_tab_arch_text);
        // The arch, thickness and placement tabs each show their own slider section, and
        // showSection makes advanceView visible for them.
        archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            protected String getFeatureName() {
                return null;
            }

            @Override
            public void onTabSelected(View view, int selected, boolean reselect) {
                showSection(archSliderView);
                highlightTab(archTabText);
            }
        };

        thickTabText = (TextView) findView(R.id.room_tab_thick_text);
        thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            protected String getFeatureName() {
                return null;
            }

            @Override
            public void onTabSelected(View view, int selected, boolean reselect) {
                showSection(thicknessSliderView);
                highlightTab(thickTabText);
            }
        };

        placementTabText = (TextView) findView(R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            protected String getFeatureName() {
                return null;
            }

            @Override
            public void onTabSelected(View view, int selected, boolean reselect) {
                showSection(placementView);
                highlightTab(placementTabText);
            }
        };

        // The tab order in this list is the order passed to the tab unit.
        FeatureTabUnit tabUnit = new FeatureTabUnit(liveMakeupTabView) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(colorTab, archTab, thickTab, placementTab);
            }
        };
        // Tabs are bound before one is selected, and the panel starts on the color tab.
        tabUnit.bindTabs();
        tabUnit.selectTab(colorTab);

        // In accessibility mode the first and last tabs get left and right edge backgrounds, and
        // the middle tabs get the plain one.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            advanceView.setBackgroundResource(R.color.accessibility_panel_background);
            for (View tab : ViewGroupHelper.findViews(rootView,
                    R.id.room_tab_color,
                    R.id.room_tab_arch,
                    R.id.room_tab_thick,
                    R.id.room_tab_placement)) {
                // findViews may hand back null for an id it cannot find, so each entry is checked.
                if (tab != null) {
                    if (tab.getId() == R.id.room_tab_color) {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (tab.getId() == R.id.room_tab_placement) {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            for (View tab : ViewGroupHelper.of(colorTabText,
                    archTabText,
                    thickTabText,
                    placementTabText)) {
                // The instanceof check also skips the text views that findView did not find.
                if (tab instanceof TextView) {
                    ((TextView) tab).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    private void showSection(View section) {
        // All four sections are hidden first, so exactly one of them ends up visible when it is
        // passed one of them.
        ViewGroupHelper.of(liveMakeupMainMenuView, archSliderView, thicknessSliderView, placementView).hideAll();
        section.setVisibility(View.VISIBLE);

        if (section.equals(liveMakeupMainMenuView)) {
            // INVISIBLE, not GONE, keeps advanceView's space in the layout while the color menu is
            // showing.
            advanceView.setVisibility(View.INVISIBLE);
        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    private void highlightTab(View selectedTabText) {
        // Bold marks the selected tab only in accessibility mode. The match is by reference, so
        // the TextView field itself must be passed.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            for (View tab : ViewGroupHelper.of(colorTabText,
                    archTabText,
                    thickTabText,
                    placementTabText)) {
                if (tab instanceof TextView) {
                    ((TextView) tab).setTypeface(null, (selectedTabText == tab ? Typeface.BOLD : Typeface.NORMAL));
                }
            }
        }
    }

    private void initSeekBars() {
        // Each call builds new seek bar units and replaces the fields. refreshPreview calls this,
        // so the bars do not exist before the first refresh.
        View seekBarContainer = findView(R.id.seekBarContainer);
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(seekBarContainer) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean stopped) {
                // Only user commits update the THREE_D pair, taking the shape bar's current
                // progress as the other half. Progress set in code does not reach the filter this
                // way.
                if (fromUser) {
                    EyebrowPanel.putPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());
                    loadFilterAsync();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(seekBarContainer) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean stopped) {
                if (fromUser) {
                    // Mirrors the color bar: the color bar's progress goes in as the first value
                    // and this bar's progress as the second.
                    EyebrowPanel.putPatternValue(patternValues, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                    loadFilterAsync();
                }
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);

        // In accessibility mode the two intensity bars stay hidden and are not given to skuUnit.
        // In any other mode skuUnit receives them.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            seekBarContainer.setVisibility(View.INVISIBLE);
        } else {
            skuUnit.setSeekBars(colorSeekBar, shapeSeekBar);
        }

        boolean isAccessibilityMode = ConsultationModeUnit.isAccessibilityMode();

        // This is a color resource id, resolved through ColorResolver.getColor2 for each of the
        // four sliders below.
        int thumbAndTrackColor = isAccessibilityMode ? R.color.white : R.color.seek_bar_progress_bg_feature_room;

        archSeekBar = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean stopped) {
                if (fromUser) {
                    // The progress runs from 0 to the max of 200 set below and is stored through
                    // ValueScale.toValue. The label also shows the converted value, not the raw
                    // progress.
                    eyebrowValues.arch = ValueScale.toValue(progress);
                    loadFilterAsync();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        archSeekBar.setProgressColor(ColorResolver.getColor2(thumbAndTrackColor));
        archSeekBar.setMax(200);
        // The initial position is whatever progress ValueScale maps the value 0 to.
        // restoreEyebrowValues later replaces it with the stored arch.
        archSeekBar.setProgress(ValueScale.toProgress(0));
        setSeekBarDescription(findView(R.id.archSliderView), AppContext.get().getString(R.string.accessibility_arch));

        thicknessSeekBar = new SeekBarUnit(rootView, R.id.thicknessSliderView) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean stopped) {
                if (fromUser) {
                    // Works like the arch bar, writing eyebrowValues.thickness.
                    eyebrowValues.thickness = ValueScale.toValue(progress);
                    loadFilterAsync();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        thicknessSeekBar.setProgressColor(ColorResolver.getColor2(thumbAndTrackColor));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgress(ValueScale.toProgress(0));
        setSeekBarDescription(findView(R.id.thicknessSliderView), AppContext.get().getString(R.string.accessibility_thickness));

        leftRightSeekBar = new SeekBarUnit.TitledSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean stopped) {
                if (fromUser) {
                    // Works like the arch bar, writing eyebrowValues.horizontal. Its labels come
                    // from the left and right strings.
                    eyebrowValues.horizontal = ValueScale.toValue(progress);
                    loadFilterAsync();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        leftRightSeekBar.setProgressColor(ColorResolver.getColor2(thumbAndTrackColor));
        leftRightSeekBar.setLabels(ResourceUtils.getString(R.string.seek_bar_left),
                ResourceUtils.getString(R.string.seek_bar_right));
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgress(ValueScale.toProgress(0));
        setSeekBarDescription(findView(R.id.seek_bar_unit_left_right), AppContext.get().getString(R.string.accessibility_position_together_apart));


        topBottomSeekBar = new SeekBarUnit.TitledSeekBarUnit(rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean stopped) {
                if (fromUser) {
                    // Works like the arch bar, writing eyebrowValues.vertical. Its labels run from
                    // bottom to top, and lowercased copies serve as content descriptions.
                    eyebrowValues.vertical = ValueScale.toValue(progress);
                    loadFilterAsync();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        String bottom = ResourceUtils.getString(R.string.seek_bar_bottom);
        String top = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSeekBar.setLabels(bottom, top);
        topBottomSeekBar.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        topBottomSeekBar.setProgressColor(ColorResolver.getColor2(thumbAndTrackColor));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgress(ValueScale.toProgress(0));
        setSeekBarDescription(findView(R.id.seek_bar_unit_top_bottom), AppContext.get().getString(R.string.accessibility_position_down_up));

        // White, matching the white track used in accessibility mode.
        if (isAccessibilityMode) {
            archSeekBar.setTextColor(Color.WHITE);
            thicknessSeekBar.setTextColor(Color.WHITE);
            leftRightSeekBar.setTextColor(Color.WHITE);
            topBottomSeekBar.setTextColor(Color.WHITE);
        }
    }

    @Override
    SkuController.SkuBuilder createSeriesController() {
        // Adds the EYEBROW supported mode and turns on editing on top of the base controller
        // builder.
        return super.createSeriesController().setSupportedMode(SupportedMode.EYEBROW).enableEditing();
    }

    private void setSeekBarDescription(View seekBarGroup, String description) {
        // A missing group, or a seek bar that is not an AccessibilitySeekBar, gets no description.
        if (seekBarGroup != null) {
            View seekBar = seekBarGroup.findViewById(R.id.unitSeekBar);
            if (seekBar instanceof AccessibilitySeekBar) {
                seekBar.setContentDescription(description);
                ((AccessibilitySeekBar) seekBar).setConverter(ValueScale::toValue);
            }
        }
    }

    @Override
    public void onReadingOrderSetup(Activity activity) {
        // Traversal order is set only when the permission check passes. Otherwise the views keep
        // their default order.
        if (PermissionChecker.of(activity).pass()) {
            View topBar = findView(R.id.cameraTopBarContainer);
            View brand = activity.findViewById(R.id.brand_watermark_container);
            View consultationText = activity.findViewById(R.id.consultation_mode_preview_text);
            View tabs = activity.findViewById(R.id.liveMakeupTab);
            View mainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View category = activity.findViewById(R.id.liveCameraCategoryContainer);
            View media = activity.findViewById(R.id.cameraMediaButtonContainer);
            View trayButton = activity.findViewById(R.id.liveCamShowPatternButton);
            View subMenu = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

            // Each setTraversalBefore call places one view ahead of the view with the given id,
            // forming a chain from the top bar down to the camera mode container.
            AccessibilityHelper.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
            AccessibilityHelper.setTraversalBefore(consultationText, R.id.brand_watermark_container);
            // When the tab bar is visible it is put into the chain. The brand goes before the
            // product brand name or the tabs, and the tabs go before the back button. When it is
            // hidden, the brand and the sub-menu link straight to the back button.
            if (tabs.getVisibility() == View.VISIBLE) {
                AccessibilityHelper.setTraversalBefore(brand, isBrandNameShown() ? R.id.product_brand_name : R.id.liveMakeupTab);
                AccessibilityHelper.setTraversalBefore(tabs, R.id.onebrand_back_button);
                AccessibilityHelper.setTraversalBefore(trayButton, R.id.livePanelSubMenuRecyclerView);
                AccessibilityHelper.setTraversalBefore(subMenu, R.id.liveMakeupTab);
            } else {
                AccessibilityHelper.setTraversalBefore(brand, R.id.onebrand_back_button);
                AccessibilityHelper.setTraversalBefore(trayButton, R.id.livePanelSubMenuRecyclerView);
                AccessibilityHelper.setTraversalBefore(subMenu, R.id.onebrand_back_button);
            }

            AccessibilityHelper.setTraversalBefore(mainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityHelper.setTraversalBefore(category, R.id.cameraMediaButtonContainer);
            AccessibilityHelper.setTraversalBefore(media, R.id.cameraModeContainer);
        }
    }

    @Override
    protected int getLayoutId() {
        // This layout must hold every id looked up above, such as the tab, slider and seek bar
        // containers.
        return R.layout.panel_unit_live_2gridview_multibrand_eyebrow;
    }
}
