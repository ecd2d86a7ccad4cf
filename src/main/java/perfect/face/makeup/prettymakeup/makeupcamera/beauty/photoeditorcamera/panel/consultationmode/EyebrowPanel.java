/*
 * Runs the eyebrow try-on panel in consultation mode: a pattern list, a palette, a color/shape
 * seek bar pair, and arch, thickness, left-right and top-bottom sliders split across four tabs.
 * Two pieces of state are shared: patternValues holds the THREE_D pair behind the color and shape
 * sliders, and effectParams holds seven shape values; both start from the ORIGINAL defaults.
 * Picking a pattern or palette item sets it on skuController, buildApplyCompletable reloads values
 * from the mask and cache, and applyEyebrowParams then copies them onto the sliders. Each slider
 * commit made by the user updates the shared state and calls createMakeupFilter, which builds an
 * effect request and blocks until the camera has applied it. initSeekBars must run before
 * applyEyebrowParams because it creates the sliders.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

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
import com.pf.common.rx.RxSubscribers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowShapeSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ColorResolver;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ValueScale;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.EyebrowPatternHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.PanelHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

public final class EyebrowPanel extends ConsultationBasePanel {
    /**
     * Per-mode (first, second) pairs. This class reads and writes only THREE_D, where first feeds
     * the color slider and second feeds the shape slider.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.EyebrowPair> patternValues = new EnumMap<>(EyebrowsPanel.PatternMode.class);

    private View mainMenuView;
    private View archView;
    private View thicknessView;
    private View placementView;
    private View advanceView;
    private View tabContainer;

    private FeatureTabUnit.Tab colorTab;
    private FeatureTabUnit.Tab archTab;
    private FeatureTabUnit.Tab thickTab;
    private FeatureTabUnit.Tab placementTab;

    private TextView colorTabText;
    private TextView archTabText;
    private TextView thickTabText;
    private TextView placementTabText;

    private SeekBarUnit colorSlider;
    private SeekBarUnit shapeSlider;
    private SeekBarUnit archSlider;
    private SeekBarUnit thicknessSlider;
    private SeekBarUnit.TitledSeekBarUnit leftRightSlider;
    private SeekBarUnit.TitledSeekBarUnit topBottomSlider;
    /**
     * The seven shape values sent with each effect request. Sliders write height, width, tilt and
     * spacing. Color, arch and thickness change only through setEyebrowParams.
     */
    private final EyebrowPatternHelper.EyebrowValues effectParams = new EyebrowPatternHelper.EyebrowValues(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getTilt(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getSpacing(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness());
    /**
     * Read once in onCreateView. When false, setTabVisibility keeps the tab bar GONE whatever is
     * requested.
     */
    private boolean consultationEnabled;

    /**
     * Returned by getPanelListener; its only addition is logging an Eyebrows page view.
     */
    SkuPanel.SkuPanelChangeListener panelListener = new EyebrowsFeatureLogger(this);

    /**
     * Calls super first, then looks up the tab container and the four content views that
     * showPanelView switches between. initTabs runs last because its tab callbacks and
     * accessibility styling use these views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        consultationEnabled = ConsultationModeUnit.getInstance().isFeatureTabEnabled();
        tabContainer = findView(R.id.liveMakeupTab);
        mainMenuView = findView(R.id.live_makeup_main_menu);
        archView = findView(R.id.archSliderView);
        thicknessView = findView(R.id.thicknessSliderView);
        placementView = findView(R.id.placementView);
        advanceView = findView(R.id.advanceView);

        initTabs();
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void bindMainMenu() {
        // The ORIGINAL entry and the pattern entries share one handler, so the original look is
        // applied through setPatternIndex like any other pattern.
        patternAdapter.setTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                LiveMakeupPanel.logTryoutUserSelected();
                setPatternIndex(holder.getItemPosition());
                return true;
            }
        });
        patternAdapter.setTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                LiveMakeupPanel.logTryoutUserSelected();
                setPatternIndex(holder.getItemPosition());
                return true;
            }
        });
    }

    @Override
    void initSkuFlow() {
        // A color item applies its SKU through setSubItemIndex and shows the tabs. The NONE item
        // is only marked selected, is handed to onNoneSelected, and hides the tabs.
        paletteAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                LiveMakeupPanel.logTryoutUserSelected();
                setSubItemIndex(holder.getItemPosition());
                setTabVisibility(View.VISIBLE);
                return true;
            }
        });
        paletteAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                LiveMakeupPanel.logTryoutUserSelected();
                paletteAdapter.setSelection(holder.getItemPosition());
                onNoneSelected();
                setTabVisibility(View.GONE);
                return true;
            }
        });
    }

    /**
     * Returns the live filter after the effect has been applied, or null when there is no filter,
     * no selected pattern, no resolvable color, or the apply fails.
     */
    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter currentFilter = activity.getCameraCtrl().getRenderer().getMakeupLiveFilter();
        if (currentFilter == null) {
            return null;
        }

        // -1 means no pattern is selected, so there is nothing valid to apply.
        if (patternAdapter.getSelectedPosition() == -1) {
            Log.e("OneBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            PanelHelper.onApplyFailed(activity, getBeautyMode());
            return null;
        }
        // Assumes the selected palette item is a ColorItem; the NONE path never reaches this
        // method through the triggers above.
        String selectedColor = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
        String selectedPattern = patternAdapter.getSelectedItem().getGuid();

        YMKPrimitiveData.MakeupColor color = getSelectedColor(skuController, getBeautyMode(), paletteAdapter);
        if (color == null) {
            PanelHelper.onApplyFailed(activity, getBeautyMode());
            return null;
        }

        // The color slider's progress becomes the color's intensity.
        color.setIntensity(colorSlider.getProgress());

        // This local hides the field of the same name, which is why the values are read through
        // this.effectParams. Shape comes from the shape slider, not from the field.
        EyebrowShapeSetting effectParams = new EyebrowShapeSetting.Builder()
                .setHeight(this.effectParams.height)
                .setWidth(this.effectParams.width)
                .setTilt(this.effectParams.tilt)
                .setSpacing(this.effectParams.spacing)
                .setShape(shapeSlider.getProgress())
                .setArch(this.effectParams.arch)
                .setThickness(this.effectParams.thickness)
                .build();
        ApplyEffectCtrl.EffectRequestBuilder builder = activity.getCameraCtrl()
                .getApplyEffectCtrl()
                .newRequestBuilder(getBeautyMode())
                .setPatternGuid(selectedPattern)
                .setPaletteGuid(selectedColor)
                .setColors(Collections.singletonList(color))
                .setEyebrowSetting(effectParams);

        // The request's first setting is stored before the apply is tried, so it is stored even
        // when the apply below throws.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getSetting(0));

        ApplyEffectCtrl.EffectRequest request = builder.build();
        try {
            // get() blocks the calling thread until the apply finishes. Interruption or an
            // execution failure is logged, and the method then returns null.
            activity.getCameraCtrl().applyEffect(request).get();
            return currentFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyebrowPanel", "", e);
        }
        return null;
    }

    @Override
    protected boolean isFlingEnabled() {
        // Fling is allowed only when an adapter exists and the selected palette position is not
        // the NONE item.
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter)paletteAdapter).isNoneItem(paletteAdapter.getSelectedPosition());
    }

    /**
     * Builds a new eyebrow palette adapter each time it is called.
     */
    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getEyeBrow();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getPanelListener() {
        return panelListener;
    }

    /**
     * Rebuilds the sliders, seeds patternValues from effectParams, and only then calls super.
     * Passing false makes buildApplyCompletable complete at once, so the sliders just show the
     * stored values.
     */
    @Override
    protected void setSkuVisible(final boolean animatedHide) {
        initSeekBars();

        EyebrowPatternHelper.initPatternValues(patternValues, effectParams);

        runCompletable(buildApplyCompletable(false).subscribe(() -> {
            applyEyebrowParams(false);
            EyebrowPanel.super.setSkuVisible(animatedHide);
        }));
    }

    @Override
    protected void setPatternIndex(int index) {
        // If no palette item is selected yet, the first one is picked, so createMakeupFilter has a
        // color to resolve.
        patternAdapter.setSelection(index);
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelection(0);
        }

        RecyclerViewHelper.scrollToPosition(patternRecycler, index);

        // The new pattern goes to skuController before the completable is built, because
        // buildApplyCompletable reads its guid from there.
        SkuController.PatternData pattern = patternAdapter.getSelectedItem().getPattern();
        skuController.setPattern(pattern);
        // true forces the mask and cache values to reload for the new pattern. The sliders then
        // take the SKU's loaded pair, or the ORIGINAL defaults when none is loaded.
        runCompletable(buildApplyCompletable(true).subscribe(() -> {
            applyEyebrowParams(true);
            onEffectApplied();
        }));
    }

    @Override
    protected void setSubItemIndex(int index) {
        // The palette selection and scroll are updated first, so getSelectedItem returns the
        // tapped item.
        paletteAdapter.setSelection(index);
        RecyclerViewHelper.scrollToPosition(paletteRecycler, index);

        final SkuController.ColorSku newSku = ((BaseColorAdapter.ColorItem)paletteAdapter.getSelectedItem()).getSku();
        skuController.setSku(newSku);
        // Read after setSku, so oldSku is the guid of the SKU just set, before updateSelection
        // runs.
        String oldSku = skuController.getSku().getGuid();
        skuController.updateSelection(true);
        // needUpdate is true only when updateSelection(true) leaves the guid unchanged. In that
        // case values are reloaded and the sliders are reset. Otherwise the sliders keep their
        // current values.
        final boolean needUpdate = Objects.equals(skuController.getSku().getGuid(), oldSku);

        onSkuChanged(newSku);

        showSkuInfo(newSku.getInfo());

        // Waits until the panel is ready before reloading values, then updates the sliders and
        // signals that the effect was applied.
        getPanelReadyCompletable().andThen(buildApplyCompletable(needUpdate))
                .subscribe(RxSubscribers.onComplete(() -> {
                    applyEyebrowParams(needUpdate);
                    onEffectApplied();
                }));
    }

    @Override
    protected float getPreviewAlpha() {
        return advanceView.getY();
    }

    /**
     * When no THREE_D pair is stored, the color and shape sliders take the
     * ORIGINAL intensity and color. The result is written back as the new pair.
     */
    private void applyEyebrowParams(boolean useSkuValue) {
        // getPair can return null when no THREE_D pair has been stored yet; the builder below
        // falls back to the ORIGINAL values in that case.
        final EyebrowsPanel.EyebrowPair eyebrowPair = EyebrowPatternHelper.getPair(patternValues, EyebrowsPanel.PatternMode.THREE_D);

        SkuController.ColorQuery values = new SkuController.ColorQuery.ColorQueryBuilder()
                .setFirstValue(eyebrowPair != null ? eyebrowPair.first : YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity())
                .setSecondValue(eyebrowPair != null ? eyebrowPair.second : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor())
                .build();
        // Storing the pair back means the next call finds it even if it came from the defaults.
        EyebrowPatternHelper.putPair(patternValues, EyebrowsPanel.PatternMode.THREE_D, values.getFirstValue(), values.getSecondValue());

        colorSlider.setProgress(values.getFirstValue());
        shapeSlider.setProgress(values.getSecondValue());
        // The arch slider shows effectParams.height and the thickness slider shows
        // effectParams.width, matching what their commit handlers write.
        archSlider.setProgress(ValueScale.toProgress(effectParams.height));
        thicknessSlider.setProgress(ValueScale.toProgress(effectParams.width));
        leftRightSlider.setProgress(ValueScale.toProgress(effectParams.tilt));
        topBottomSlider.setProgress(ValueScale.toProgress(effectParams.spacing));
    }

    /**
     * With needUpdate false, neither patternValues nor effectParams is touched. With needUpdate
     * true, the THREE_D pair is reset, and effectParams is updated when masks exist for the
     * current color guid.
     */
    private io.reactivex.Completable buildApplyCompletable(boolean needUpdate) {
        if (!needUpdate) {
            return io.reactivex.Completable.complete();
        }
        // The pair starts from ORIGINAL; the SKU's loaded intensity replaces it below.
        EyebrowPatternHelper.putPair(patternValues, EyebrowsPanel.PatternMode.THREE_D,
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor());

        final String colorId = skuController.getSku().getGuid();
        final String patternId = skuController.getPattern().getGuid();

        // Masks are looked up by color guid. With none, only the reset pair remains and
        // effectParams keeps its previous values.
        final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(colorId);
        if (CollectionUtils.isEmpty(masks)) {
            return io.reactivex.Completable.complete();
        }

        final YMKPrimitiveData.Mask origin = masks.get(0);
        // Default values come straight from the first mask, so the completable finishes at once.
        if (skuController.usesDefaultValues()) {
            setEyebrowParams(origin.getEyebrowColor(),
                    origin.getEyebrowHeight(),
                    origin.getEyebrowWidth(),
                    origin.getEyebrowTilt(),
                    origin.getEyebrowSpacing(),
                    origin.getEyebrowArch(),
                    origin.getEyebrowThickness());
            return io.reactivex.Completable.complete();
        } else {
            // Loads the pattern intensities and stores the first one as the pair's first value on
            // the main thread. It then reads the cached eyebrow data on the background scheduler
            // and sets effectParams back on the main thread.
            return PanelDataCenter.loadPatternIntensities(colorId, patternId)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, io.reactivex.SingleSource>) list -> {
                        // effectParams.color is read here, before the cached color is applied
                        // further down the chain.
                        EyebrowPatternHelper.putPair(patternValues,
                                EyebrowsPanel.PatternMode.THREE_D,
                                (int) list.get(0),
                                effectParams.color);
                        return io.reactivex.Single.just(Boolean.TRUE);
                    }))
                    .observeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) aBoolean ->
                            io.reactivex.Single.just(PanelDataCenter.getCachedEyebrowData(colorId, patternId))))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMapCompletable((io.reactivex.functions.Function<ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData, CompletableSource>) data -> {
                        // -1 and -1000 mark values missing from the cache; the mask's values are used instead
                        setEyebrowParams(data.getColor() != -1 ? data.getColor() : origin.getEyebrowColor(),
                                data.getHeight() != -1000 ? data.getHeight() : origin.getEyebrowHeight(),
                                data.getWidth() != -1000 ? data.getWidth() : origin.getEyebrowWidth(),
                                data.getTilt() != -1000 ? data.getTilt() : origin.getEyebrowTilt(),
                                data.getSpacing() != -1000 ? data.getSpacing() : origin.getEyebrowSpacing(),
                                data.getArch() != -1000 ? data.getArch() : origin.getEyebrowArch(),
                                data.getThickness() != -1000 ? data.getThickness() : origin.getEyebrowThickness());
                        return io.reactivex.Completable.complete();
                    });
        }
    }

    /**
     * Copies the values into effectParams and replaces the -1 color and -1000 sentinels with
     * ORIGINAL defaults. For example, height -1000 becomes ORIGINAL height, while height 30 is
     * kept as 30.
     */
    private void setEyebrowParams(final int color,
                                  final int height,
                                  final int width,
                                  final int tilt,
                                  final int spacing,
                                  final int arch,
                                  final int thickness) {
        effectParams.color = color == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor() : color;
        effectParams.height = height == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight() : height;
        effectParams.width = width == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth() : width;
        effectParams.tilt = tilt == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getTilt() : tilt;
        effectParams.spacing = spacing == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getSpacing() : spacing;
        effectParams.arch = arch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch() : arch;
        effectParams.thickness = thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thickness;
    }

    /**
     * After the base handling, the controller's selected state is refreshed.
     */
    @Override
    public void onSkuSelectionChange(SkuController sku, int attribute) {
        super.onSkuSelectionChange(sku, attribute);
        skuController.updateSelectedState();
    }

    private void setTabVisibility(int visibility) {
        // The bar is VISIBLE only when VISIBLE is requested and consultation tabs are enabled;
        // every other case gives GONE.
        tabContainer.setVisibility(visibility == View.VISIBLE && consultationEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Four tabs each show one content view and update the label typeface. The color tab is
     * selected first, which shows the main menu and hides advanceView.
     */
    private void initTabs() {
        setTabVisibility(View.VISIBLE);
        colorTabText = (TextView) findView(R.id.room_tab_color_text);
        colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            public void onTabSelected(View currentTab, int position, boolean fromUser) {
                showPanelView(mainMenuView);
                updateTabTypeface(colorTabText);
            }

            @Override
            protected String getFeatureName() {
                return null;
            }
        };

        archTabText = (TextView) findView(R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            public void onTabSelected(View currentTab, int position, boolean fromUser) {
                showPanelView(archView);
                updateTabTypeface(archTabText);
            }

            @Override
            protected String getFeatureName() {
                return null;
            }
        };

        thickTabText = (TextView) findView(R.id.room_tab_thick_text);
        thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            public void onTabSelected(View currentTab, int position, boolean fromUser) {
                showPanelView(thicknessView);
                updateTabTypeface(thickTabText);
            }

            @Override
            protected String getFeatureName() {
                return null;
            }
        };

        placementTabText = (TextView) findView(R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            public void onTabSelected(View currentTab, int position, boolean fromUser) {
                showPanelView(placementView);
                updateTabTypeface(placementTabText);
            }

            @Override
            protected String getFeatureName() {
                return null;
            }
        };

        // Tab order is color, arch, thickness, placement.
        FeatureTabUnit tabUnit = new FeatureTabUnit(tabContainer) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(colorTab, archTab, thickTab, placementTab);
            }
        };
        tabUnit.init();
        tabUnit.select(colorTab);

        // In accessibility mode, the first and last tabs get left and right backgrounds, the
        // middle two get the plain one, and all labels use the accessibility text colors.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            advanceView.setBackgroundResource(R.color.accessibility_panel_background);
            for (View view : ViewGroupHelper.findViews(rootView, R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick, R.id.room_tab_placement)) {
                if (view != null) {
                    if (view.getId() == R.id.room_tab_color) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (view.getId() == R.id.room_tab_placement) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            for (View view : ViewGroupHelper.of(colorTabText, archTabText, thickTabText, placementTabText)) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    /**
     * Hides all four content views and then shows the chosen one. advanceView is INVISIBLE only
     * for the main menu, so it stays in the layout.
     */
    private void showPanelView(View view) {
        ViewGroupHelper.of(mainMenuView, archView, thicknessView, placementView).hide();
        view.setVisibility(View.VISIBLE);
        if (view.equals(mainMenuView)) {
            advanceView.setVisibility(View.INVISIBLE);
        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only in accessibility mode: the selected label is bold and the other three are normal.
     */
    private void updateTabTypeface(View selectedTab) {
        if (ConsultationModeUnit.isAccessibilityMode()) {
            for (View view : ViewGroupHelper.of(colorTabText, archTabText, thickTabText, placementTabText)) {
                if (view instanceof TextView) {
                    ((TextView) view).setTypeface(null, selectedTab == view ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Runs on every setSkuVisible, so the slider objects are rebuilt each time the SKU panel is
     * shown.
     */
    private void initSeekBars() {
        View seekBarView = findView(R.id.seekBarContainer);
        // The color and shape sliders share one container. Each commit stores its own progress
        // together with the other slider's current progress as the THREE_D pair, then reapplies
        // the effect.
        colorSlider = new SeekBarUnit.FirstSeekBarUnit(seekBarView) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fingerReleased) {
                // Only user moves are committed, so setProgress calls from applyEyebrowParams do
                // not trigger an apply.
                if (fromUser) {
                    EyebrowsPanel.PatternMode mode = EyebrowsPanel.PatternMode.THREE_D;
                    EyebrowPatternHelper.putPair(patternValues, mode, progress, shapeSlider.getProgress());

                    createMakeupFilter();
                }
            }
        };
        colorSlider.setTitle(R.string.beautifier_color);

        shapeSlider = new SeekBarUnit.SecondSeekBarUnit(seekBarView) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fingerReleased) {
                if (fromUser) {
                    EyebrowsPanel.PatternMode mode = EyebrowsPanel.PatternMode.THREE_D;
                    EyebrowPatternHelper.putPair(patternValues, mode, colorSlider.getProgress(), progress);

                    createMakeupFilter();
                }
            }
        };
        shapeSlider.setTitle(R.string.beautifier_shape);

        // In accessibility mode, the color/shape pair is hidden and is not bound to skuController.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            seekBarView.setVisibility(View.INVISIBLE);
        } else {
            skuController.bindSeekBars(colorSlider, shapeSlider);
        }

        // p marks accessibility mode and picks the zero-text color.
        boolean p = ConsultationModeUnit.isAccessibilityMode();
        int colorId = p ? R.color.white : R.color.seek_bar_progress_bg_feature_room;

        // The four shape sliders run from 0 to 200 and start at ValueScale.toProgress(0). Commits
        // convert progress with ValueScale.toValue, and the text shows the converted value. Arch
        // writes height, thickness writes width, left-right writes tilt, and top-bottom writes
        // spacing.
        archSlider = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fingerReleased) {
                if (fromUser) {
                    effectParams.height = ValueScale.toValue(progress);
                    createMakeupFilter();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        archSlider.bindZeroText(ColorResolver.getColor2(colorId));
        archSlider.setMax(200);
        archSlider.setProgress(ValueScale.toProgress(0));
        setSeekBarDescription(findView(R.id.archSliderView), AppContext.get().getString(R.string.accessibility_arch));

        thicknessSlider = new SeekBarUnit(rootView, R.id.thicknessSliderView) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fingerReleased) {
                if (fromUser) {
                    effectParams.width = ValueScale.toValue(progress);
                    createMakeupFilter();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        thicknessSlider.bindZeroText(ColorResolver.getColor2(colorId));
        thicknessSlider.setMax(200);
        thicknessSlider.setProgress(ValueScale.toProgress(0));
        setSeekBarDescription(findView(R.id.thicknessSliderView), AppContext.get().getString(R.string.accessibility_thickness));

        leftRightSlider = new SeekBarUnit.TitledSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fingerReleased) {
                if (fromUser) {
                    effectParams.tilt = ValueScale.toValue(progress);
                    createMakeupFilter();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        leftRightSlider.bindZeroText(ColorResolver.getColor2(colorId));
        leftRightSlider.setTitles(ResourceUtils.getString(R.string.seek_bar_left), ResourceUtils.getString(R.string.seek_bar_right));
        leftRightSlider.setMax(200);
        leftRightSlider.setProgress(ValueScale.toProgress(0));
        setSeekBarDescription(findView(R.id.seek_bar_unit_left_right), AppContext.get().getString(R.string.accessibility_position_together_apart));

        topBottomSlider = new SeekBarUnit.TitledSeekBarUnit(rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fingerReleased) {
                if (fromUser) {
                    effectParams.spacing = ValueScale.toValue(progress);
                    createMakeupFilter();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };

        String bottom = ResourceUtils.getString(R.string.seek_bar_bottom);
        String top = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSlider.setTitles(bottom, top);
        // Lower-cased copies of the titles serve as their content descriptions.
        topBottomSlider.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        topBottomSlider.bindZeroText(ColorResolver.getColor2(colorId));
        topBottomSlider.setMax(200);
        topBottomSlider.setProgress(ValueScale.toProgress(0));
        setSeekBarDescription(findView(R.id.seek_bar_unit_top_bottom), AppContext.get().getString(R.string.accessibility_position_down_up));

        // In accessibility mode, the zero text on all four shape sliders is white.
        if (p) {
            archSlider.setZeroTextColor(Color.WHITE);
            thicknessSlider.setZeroTextColor(Color.WHITE);
            leftRightSlider.setZeroTextColor(Color.WHITE);
            topBottomSlider.setZeroTextColor(Color.WHITE);
        }
    }

    /**
     * Adds eyebrow mode and seek-bar support to the base controller builder.
     */
    @Override
    SkuController.SkuBuilder buildSkuController() {
        return super.buildSkuController().setSupportedMode(SupportedMode.EYEBROW).enableSeekBars();
    }

    /**
     * Does nothing when the container or the seek bar inside it is missing.
     */
    private void setSeekBarDescription(View seekBarView, String description) {
        if (seekBarView == null) {
            return;
        }

        View seekBar = seekBarView.findViewById(R.id.unitSeekBar);
        if (seekBar == null) {
            return;
        }

        seekBar.setContentDescription(description);
    }

    /**
     * Layout inflated for this panel.
     */
    @Override
    protected int initPanel() {
        return R.layout.panel_unit_live_2gridview_onebrand_eyebrow;
    }

}
