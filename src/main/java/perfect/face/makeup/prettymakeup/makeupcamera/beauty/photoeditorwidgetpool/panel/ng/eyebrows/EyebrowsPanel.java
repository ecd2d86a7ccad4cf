/*
 * Runs the eyebrow editing panel: a palette grid, a pattern grid, color and shape sliders, arch,
 * thickness and placement sliders for 3D brows, and a color picker. A SkuController built in
 * resetStatusManager holds the selected SKU, palette and pattern. Each selection is pushed into
 * Stylist, written into the edit buffer by updateStyleDescriptor, and rendered by updatePreview
 * through applyStyle. Template application, SKU changes and image-state events all rebuild the
 * grids through loadColorGrid, loadPaletteColors and loadPatterns, with loading on background
 * schedulers and UI work on the main thread. patternValues keeps a color and shape pair per
 * PatternMode, so a pattern switch can restore earlier slider values.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.pf.common.AppContext;
import com.pf.common.callback.CallbackAdapter;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.rx.RxObservers;
import com.pf.common.text.StringNormalizer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ColorResolver;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ValueScale;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import ui.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

public class EyebrowsPanel extends EditingSessionPanel {
    /**
     * Default color intensity ("start") and shape ("end") for non-3D ORIGINAL and ART_DESIGN
     * patterns. getDefaultColor, getDefaultShape, applyInitialValues, restoreDefaults and
     * initDefaultPatternsValues all fall back to these four values.
     */
    public static final int originalStartValue = YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultColor();
    public static final int originalEndValue = YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultShape();
    public static final int artDesignStartValue = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getDefaultColor();
    public static final int artDesignEndValue = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getDefaultShape();

    /**
     * SKU guids that set kaiEnabled, and only when the template came from a try-it URL. kaiEnabled
     * makes onPatternsLoaded open the pattern tab instead of the color tab; the first successful
     * render clears it.
     */
    private static final Set<String> kaiEyebrowIds = ImmutableSet.of("KAIDEL_20151217_BR_01", "KAIDEL_20151217_BR_02",
            "KAIDEL_20151217_BR_03", "KAIDEL_20151217_BR_04");
    /**
     * Index 0 holds the color tab and index 1 the pattern tab. selectTab indexes this list by
     * TabCategory ordinal, so the order must match COLOR and PATTERN in TabCategory.
     */
    private final List<FeatureTabUnit.Tab> featureTabList = new ArrayList<>();
    private EyeBrowsTabCategoryAdapter tabAdapter;
    private ViewFlipper categoryFlipper;
    private RecyclerView colorGridView;
    private RecyclerView patternGridView;
    private RecyclerView tabRecycler;
    private View tabContainer;
    private View toolView;
    private EyebrowsPaletteAdapter paletteAdapter;
    private EyebrowsPatternAdapter patternAdapter;
    private View placementView;
    private SeekBarUnit.TitledSeekBarUnit leftRightSlider;
    private SeekBarUnit.TitledSeekBarUnit topBottomSlider;
    private SeekBarUnit colorSlider;
    private SeekBarUnit shapeSlider;
    private SeekBarUnit archSlider;
    private SeekBarUnit thicknessSlider;
    /**
     * Created in resetStatusManager during onActivityCreated. Almost every method dereferences it,
     * so no panel logic may run before that point.
     */
    SkuController skuUnit;
    private FeatureTabUnit featureTabs;
    /**
     * Copied from the refresh flag in applyTemplate. onSkuApplied uses its inverse as forceEffect,
     * and applyInitialValues uses it to allow SKU active values on the first apply. It is cleared
     * after patterns load, after a pattern is applied and after a palette index is reselected.
     */
    private boolean pendingReload;
    /**
     * True from applyTemplate until applyInitialValues runs once. While it is set, initial slider
     * values come from the saved image status, and SKU active values are skipped unless
     * pendingReload is also set.
     */
    private boolean firstApply;
    /**
     * Mask flags stored by applyMaskState and written into the 3D style descriptor by
     * updateStyleDescriptor.
     */
    private boolean firstFlag, secondFlag;
    private boolean isTryItUrl;
    private boolean kaiEnabled;
    /**
     * Receives the mask index argument of applyMaskState, not a palette position.
     * updateStyleDescriptor writes it into the 3D descriptor. It stays -1 until a mask state is
     * applied.
     */
    private int pendingPaletteIndex = -1;

    private SkuUnit skuHelper;
    /**
     * The render task most recently built by updatePreview. While it is non-null, selectPattern
     * ignores pattern changes. Each render callback clears it only when it is still the same
     * object that callback submitted.
     */
    private BeautifierTaskInfo pendingTask;
    /**
     * -1000 marks these two as unset. applyMaskState replaces -1000 with the ORIGINAL default mask
     * value. on3dBrowValuesUpdate overwrites both with picker values converted through
     * ValueScale.toValue.
     */
    private int archValue = -1000;
    private int thicknessValue = -1000;

    /**
     * Created in setupColorPicker, so it is null until onActivityCreated has finished.
     * applyTemplate, onSkuApplied and updatePreview all dereference it.
     */
    private ColorPickerUnit colorPicker;

    /**
     * Returned by getSkuPanelMode. It reports skuUnit as the primary SKU panel and sends an
     * eyebrow page-view event.
     */
    private final SkuPanel.SkuPanelChangeListener skuListener = new EditingSessionPanel.SkuPanelCallback() {
        @Override
        public SkuController getPrimarySkuPanel() {
            return skuUnit;
        }

        @Override
        public void logPageView() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    /**
     * Set from the template's pattern id in applyTemplate. checkGeneralSetting compares it with
     * the current style's pattern to choose the busy text for a render.
     */
    private KaiPattern kaiPattern;
    private enum KaiPattern
    {
        NONE("none"),
        YOUTHFUL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_01"),
        TAKEN_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_02"),
        TOP_MODEL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_03"),

        YOUTHFUL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_01"),
        TAKEN_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_02"),
        TOP_MODEL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_03");

        private final String mId;

        KaiPattern(String id)
        {
            mId = id;
        }

        /**
         * Matches case-insensitively against every constant except NONE. An id that matches
         * nothing, or a null id, gives NONE, because equalsIgnoreCase returns false for null.
         */
        public static KaiPattern fromId(String id)
        {
            for (KaiPattern pattern : values()) {
                if (pattern != NONE && pattern.mId.equalsIgnoreCase(id)) {
                    return pattern;
                }
            }
            return NONE;
        }
    }


    /**
     * Color and shape pair last used for each PatternMode. initDefaultPatternsValues fills all
     * five keys. putPatternValues only replaces keys that already exist, so any write made before
     * seeding is dropped.
     */
    private final Map<PatternMode, EyebrowPair> patternValues = new EnumMap<>(PatternMode.class);
    /**
     * Selects which remembered slider pair applies. storeSliderValues picks THREE_D for 3D
     * patterns; otherwise it picks USER or DESIGN by original versus art-design mode, and PERFECT
     * or SKU by skuUnit.isPerfect().
     */
    public enum PatternMode {
        PERFECT_USER,
        PERFECT_DESIGN,
        SKU_USER,
        SKU_DESIGN,
        THREE_D
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected Completable prepareTemplate(final TemplateSetting templateSetting) {
        return initSku(skuUnit)
                .flatMapCompletable(b -> applyTemplate(templateSetting, b));
    }

    /**
     * Resets per-template flags, then starts the palette grid reload without returning it. The
     * returned Completable therefore completes before palettes and patterns have loaded. Once the
     * grid finishes, the alt SKU is applied if the view still exists. If the none palette ended up
     * selected, the panel is reset to that state, rendering only when refresh is true.
     */
    private CompletableSource applyTemplate(TemplateSetting templateSetting, Boolean refresh) throws Exception {
        pendingReload = refresh;
        firstApply = true;

        isTryItUrl = (templateSetting.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);

        // For a color picker selection, the live-makeup 3D values are copied into the saved status
        // and the current buffer before reloading, so the reload starts from them.
        if (templateSetting.getSource() instanceof ColorPickerUnit.ColorPickerSelection) {
            resetViewerBuffer();
        }

        // Requires both a try-it URL source and a selected SKU guid in kaiEyebrowIds.
        kaiEnabled = (isTryItUrl && kaiEyebrowIds.contains(skuUnit.getSelectedSku().getGuid()));

        kaiPattern = KaiPattern.fromId(templateSetting.getPatternId());

        // reset color picker
        colorPicker.resetForSku(skuUnit.getSelectedSku().getGuid());
        // initColorGrid(refresh, false) reloads the grid. Its subscription is not added to the
        // panel's disposables.
        initColorGrid(refresh, false).subscribe(RxObservers.fromAction(() -> {
            if (getView() != null) {
                applyAltSku(skuUnit);
            }

            if (setupButtons()) {
                resetSelection(0, refresh);
            }
        }));
        return Completable.complete();
    }

    /**
     * The id of the image whose saved status the panel reads.
     */
    private long getSessionId() {
        return getImageId();
    }

    /**
     * Patterns can be deleted only while the editor accepts edits.
     */
    private boolean canEditSku() {
        final EditViewActivity activity = getEditViewActivity();
        return activity != null && activity.canEdit();
    }

    /**
     * Covers the editor with the barrier while a pattern of the grid is being deleted.
     */
    private void updateBarrier(final View target, final BarrierView.OnBarrierTouchListener listener) {
        showBarrier(target, listener);
    }

    /**
     * Records the rendered result in the editor's history.
     */
    private void applyDisplayTask(final BeautifierTaskInfo taskInfo) {
        onBeautifierComplete(taskInfo);
    }

    /**
     * Copies arch, thickness, 3D shape, arch value and thickness value from the live-makeup
     * eyebrow descriptor into two targets: the saved status style for this image and the current
     * edit buffer style. copySettings skips a null target, but the live-makeup source must not be
     * null.
     */
    private void resetViewerBuffer() {
        DataEditCenter.StyleDescriptor liveMakeupDescriptor = LiveMakeupData.getEyeBrow();
        DataEditCenter.StyleDescriptor statusDescriptor = StatusManager.getCurrent()
                .getStatus(getSessionId())
                .getImageStateInfo()
                .getDataEdit().getStyle();
        DataEditCenter.StyleDescriptor colorPickerDescriptor = getDataEditCenter().getStyle();

        copySettings(liveMakeupDescriptor, statusDescriptor);
        copySettings(liveMakeupDescriptor, colorPickerDescriptor);
    }

    /**
     * Returns early when the destination is null. The source is read without a check. Colors,
     * intensity and placement are not copied.
     */
    private static void copySettings(DataEditCenter.StyleDescriptor s, DataEditCenter.StyleDescriptor d) {
        if (d == null) {
            return;
        }

        d.setArch(s.getArch());
        d.setThickness(s.getThickness());
        d.set3dShape(s.get3dShape());
        d.setArchValue(s.getArchValue());
        d.setThicknessValue(s.getThicknessValue());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyebrows, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupColorPickerButton();
        setupColorPicker();
    }

    /**
     * True when the palette grid's first position is selected. resetSelection(0, …) pairs this
     * position with applyNone, and the rest of the panel treats it as the none state. In that
     * state updateStyleDescriptor writes an empty descriptor, syncPatternSelection forces pattern
     * 0, and selectPattern moves the palette to position 1. paletteAdapter must already exist.
     */
    private boolean setupButtons() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Creates the picker with a callback that feeds its edits back into the sliders, the edit
     * buffer and the palette grid. It then binds the shape and color sliders to the picker and,
     * when a style exists, loads that style's colors into it.
     */
    private void setupColorPicker() {
        final ColorPickerUnit.EditCompareHandler colorPickerFrame = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerHost.ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors) {
                updatePreview(true, true);
            }

            @Override
            public Completable on3dBrowValuesUpdate(int pos1, int pos2, int shape, int mask1, int mask2) {
                // Update SeekBar
                shapeSlider.setProgress(shape);
                archSlider.setProgress(pos1);
                thicknessSlider.setProgress(pos2);

                archValue = ValueScale.toValue(mask1);
                thicknessValue = ValueScale.toValue(mask2);

                DataEditCenter.StyleDescriptor currentStyle = getDataEditCenter().getStyle();
                if (currentStyle == null) {
                    Log.e("EyebrowsPanel", "[on3dBrowValuesUpdate] setting is null");
                    return Completable.complete();
                } else {
                    updateStyleDescriptor();
                    DataEditCenter.StyleDescriptor updatedStyle = getDataEditCenter().getStyle();

                    return PanelDataCenter.saveLipstickData(updatedStyle.getPatternGuid(), updatedStyle.getPaletteGuid(), toMaskData(updatedStyle));
                }
            }

            // Maps descriptor fields into createMaskData by position: left-right goes in as mask1,
            // top-bottom as mask2, mask index as mask3, and arch and thickness values as mask4 and
            // mask5.
            private CachedLipstickData toMaskData(DataEditCenter.StyleDescriptor descriptor) {
                return createMaskData(
                        descriptor.getArch(),
                        descriptor.getThickness(),
                        descriptor.get3dShape(),
                        descriptor.getLeftRight(),
                        descriptor.getTopBottom(),
                        descriptor.getMaskIndex(),
                        descriptor.getArchValue(),
                        descriptor.getThicknessValue()
                );
            }

            // The order of arguments to CachedLipstickData decides which field each value fills.
            // The shape goes in after the two placement values and before mask index, arch value
            // and thickness value. The five leading strings and the last one are empty.
            private CachedLipstickData createMaskData(int pos1, int pos2, int shape, int mask1, int mask2, int mask3, int mask4, int mask5) {
                return new CachedLipstickData("", "", "", "", "",
                        String.valueOf(pos1),       // pos1: arch
                        String.valueOf(pos2),       // pos2: thickness
                        String.valueOf(mask1),
                        String.valueOf(mask2),
                        String.valueOf(shape),      // index: shape
                        String.valueOf(mask3),
                        String.valueOf(mask4),
                        String.valueOf(mask5),
                        "");
            }

            @Override
            public Completable onApply() {
                SkuController.ColorSku colorSku = paletteAdapter.getSelectedItem().getSku();
                ColorPickerSession.getInstance().commit(colorSku.getId(), colorSku.getId());
                return applyPickerColors();
            }

            @Override
            public void onBeginEdit() {
                // Takes a backup before the first edit, so onReset and the compare view can return
                // to the state before picking.
                backupCurrentState();
            }

            @Override
            public void onRefreshColors() {
                // Update color grid
                paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReset() {
                // Reset to original setting
                DataEditCenter.StyleDescriptor resetSetting = getCompareState().getEyebrow();
                if (resetSetting == null) {
                    Log.e("EyebrowsPanel", "[onReset] resetSetting is null");
                    return;
                } else {
                    final SkuController.ColorSku colorSku = paletteAdapter.getSelectedItem().getSku();
                    final SkuController.PatternData patternData = patternAdapter.getSelectedItem().getPattern();
                    final List<YMKPrimitiveData.MakeupColor> colors = resetSetting.getColors();

                    // The session opens before the chain is built and closes in doFinally, which
                    // runs on completion, error or disposal.
                    final Session session = EyebrowsPanel.this.startSession();

                    ColorPickerSession.getInstance().reset(colorSku.getId(), colorSku.getId());

                    addDisposable(Completable.defer((Callable<CompletableSource>) () -> resetToBackup(colors, resetSetting, colorSku, patternData))
                            .andThen(Completable.defer((Callable<CompletableSource>) () -> restoreBackups(colorSku)))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(session::close)
                            .subscribe(() -> clearBackups(colorSku), ErrorConsumers.LOG));
                }
            }

            // With an empty backup color list, nothing is reset here, although restoreBackups
            // still runs afterwards. Otherwise it applies the backed-up mask values to the sliders
            // and fields and reloads the picker. It then saves the picker colors, and after that,
            // on the main thread, re-renders and removes this palette and pattern backup.
            private CompletableSource resetToBackup(final List colors, DataEditCenter.StyleDescriptor resetSetting, final SkuController.ColorSku colorSku, final SkuController.PatternData patternData) throws Exception {
                if (!CollectionUtils.isEmpty(colors)) {
                    // Step.1 - reset
                    applyMaskState(
                            resetSetting.get3dShape(),
                            resetSetting.getArch(),
                            resetSetting.getThickness(),
                            resetSetting.getLeftRight(),
                            resetSetting.getTopBottom(),
                            resetSetting.getMaskIndex(),
                            resetSetting.getFirstFlag(),
                            resetSetting.getSecondFlag(),
                            resetSetting.getArchValue(),
                            resetSetting.getThicknessValue()
                    );
                    syncColorPicker(resetSetting);

                    return applyPickerColors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    // Step.2 - remove backup
                        .andThen(Completable.fromRunnable((Runnable) () -> applyResetColors(colors, colorSku, patternData)));
                } else {
                    return Completable.complete();
                }
            }

            private void applyResetColors(final List colors, final SkuController.ColorSku colorSku, final SkuController.PatternData patternData) {
                onColorsChanged(colors);
                ColorPickerManager.getInstance().removeBackup(colorSku.getId(), patternData.getId());
            }

            // Saves the colors of each stored state for the palette. flatMapCompletable subscribes
            // to every save and completes only after all of them complete.
            private CompletableSource restoreBackups(final SkuController.ColorSku colorSku) throws Exception {
                return Observable.fromIterable(ColorPickerManager.getInstance().getStates(colorSku.getId())).flatMapCompletable(state -> restoreBackup(state));
            }
            private CompletableSource restoreBackup(ColorPickerManager.ColorPickerState state) throws Exception {
                return PanelDataCenter.saveColors(state.getPaletteGuid(), state.getPatternGuid(), PanelDataCenter.toColorData(state.getColors()));
            }
            private void clearBackups(final SkuController.ColorSku colorSku) throws Exception {
                ColorPickerManager.getInstance().clearStates(colorSku.getId());
            }

            @Override
            public void onTryInCamera() {
                YMKPrimitiveData.Palette colorDescriptor = paletteAdapter.getSelectedItem().getSku().getData();
                YMKPrimitiveData.Pattern patternDescriptor = patternAdapter.getSelectedItem().getPattern().getDescriptor();

                //Go to Beauty Camera with same effect
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSelectedSku().getGuid())
                        .putExtra("SkuItemGuid", colorDescriptor.getGuid())
                        .putExtra("PatternGuid", patternDescriptor.getGuid())
                        .putExtra("PaletteGuid", colorDescriptor.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onShowCompare() {
                final DataEditCenter.StyleDescriptor style = getCompareState().getEyebrow();
                if (style != null) {
                    colorPicker.set3dValues(
                            ValueScale.toProgress(style.getArch()),
                            ValueScale.toProgress(style.getThickness()),
                            style.get3dShape(),
                            style.getArchValue(),
                            style.getThicknessValue()
                    );
                }

                colorPickerFrame.showCompare(colorPicker, getCompareState());
            }

            @Override
            public void onShowCurrent() {
                final DataEditCenter.StyleDescriptor style = getDataEditCenter().getStyle();
                if (style != null) {
                    colorPicker.set3dValues(
                            ValueScale.toProgress(style.getArch()),
                            ValueScale.toProgress(style.getThickness()),
                            style.get3dShape(),
                            style.getArchValue(),
                            style.getThicknessValue()
                    );
                }

                colorPickerFrame.hideCompare(colorPicker);
            }

            // Sets the color slider to the intensity of the picker's selected color, so the
            // picker's colors must be non-empty and its index valid. It copies the picker colors
            // into the selected palette item and redraws that item. It then rebuilds the
            // descriptor and stores the palette colors for the current pattern type.
            Completable applyPickerColors() {
                colorSlider.setProgress(colorPicker.getColors().get(colorPicker.getSelectedIndex()).getIntensity());

                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPicker.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                updateStyleDescriptor();

                return PanelDataCenter.updatePaletteColors(paletteAdapter.getSelectedItem().getSku().getData(), PanelDataCenter.getPatternType(getDataEditCenter().getStyle().getPatternGuid()), getDataEditCenter().getExtraSettings(), getBeautyMode());
            }

            // Without a backup it logs and returns a new, empty DataEditCenter. Otherwise it
            // builds a new edit center from the current one. When the backup has colors, it
            // replaces the eyebrow colors, takes the intensity from the first color and applies
            // the backed-up mask values, so compare shows the state before picking.
            DataEditCenter getCompareState() {
                final YMKPrimitiveData.Palette colorDescriptor = paletteAdapter.getSelectedItem().getSku().getData();
                final YMKPrimitiveData.Pattern patternDescriptor = patternAdapter.getSelectedItem().getPattern().getDescriptor();
                ColorPickerManager.ColorPickerState backup = ColorPickerManager.getInstance().getState(colorDescriptor.getGuid(), patternDescriptor.getGuid());
                if (backup == null) {
                    Log.e("EyebrowsPanel", "[getCompareState] backeup is null");
                    return new DataEditCenter();
                } else {
                    DataEditCenter de = new DataEditCenter(getDataEditCenter());
                    final CachedLipstickData mask = backup.getMaskData();
                    final List<YMKPrimitiveData.MakeupColor> newColors = ColorPickerManager.getInstance().getColors(colorDescriptor.getGuid(), patternDescriptor.getGuid());
                    if (!CollectionUtils.isEmpty(newColors)) {
                        DataEditCenter.StyleDescriptor style = de.getEyebrow();
                        style.setColors(newColors);
                        style.setColorIntensity((float) newColors.get(0).getIntensity());
                        style.setArch(mask.getArch());
                        style.setThickness(mask.getThickness());
                        style.set3dShape(mask.getShape());
                        style.setArchValue(mask.getArchValue());
                        style.setThicknessValue(mask.getThicknessValue());
                        de.setEyebrow(style);
                    }
                    return de;
                }
            }

            // Keeps one backup per palette and pattern pair; when one already exists it is left as
            // is, so later edits cannot overwrite the pre-edit state. The colors come from the
            // palette-level backup when its color count matches the style's, else from the style.
            // Example: style with 2 colors and a backup with 3 → the style's colors are used. Each
            // copy gets the style's intensity cast to int.
            void backupCurrentState() {
                final DataEditCenter.StyleDescriptor style = getDataEditCenter().getStyle();
                if (style == null) {
                    return;
                }

                final String id = style.getPaletteGuid();
                if (ColorPickerManager.getInstance().hasState(id, style.getPatternGuid())) {
                    return;
                }

                final ColorPickerManager.ColorPickerState backup = ColorPickerManager.getInstance().getState(id);

                final ImmutableList.Builder<YMKPrimitiveData.MakeupColor> colors = ImmutableList.builder();
                final List<YMKPrimitiveData.MakeupColor> baseColors = (backup != null && backup.getColors().size()
                        == style.getColors().size()) ? backup.getColors() : style.getColors();
                for (int i = 0; i < baseColors.size(); ++i) {
                    final YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(baseColors.get(i));
                    color.setIntensity((int) style.getColorIntensity());
                    colors.add(color);
                }

                final ColorPickerManager.ColorPickerState state = new ColorPickerManager.ColorPickerState.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(id)
                        .setPatternGuid(style.getPatternGuid())
                        .setColors(colors.build())
                        .setMaskData(toMaskData(style)).build();
                ColorPickerManager.getInstance().putState(state);
            }
        });

        // Binds the shape and color sliders to the picker, so picker edits and slider edits stay
        // in step.
        colorPicker.bindSliders(shapeSlider, colorSlider);

        final DataEditCenter.StyleDescriptor style = getDataEditCenter().getStyle();
        if (style != null) {
            syncColorPicker(style);
        }
    }

    /**
     * The picker is enabled only when the style has colors. Enabling it also updates its 3D mode
     * from the current pattern.
     */
    private void syncColorPicker(DataEditCenter.StyleDescriptor style) {
        if (!CollectionUtils.isEmpty(style.getColors())) {
            colorPicker.setColors(style.getColors());
            colorPicker.setPickerEnabled(true);
            update3dBrowPicker();
        } else {
            colorPicker.setPickerEnabled(false);
        }
    }

    /**
     * Switches the picker's 3D mode to match the selected pattern. In 3D mode it passes the slider
     * positions directly and the stored mask values through ValueScale.toProgress.
     */
    private void update3dBrowPicker() {
        boolean show3dBrows = skuUnit.getPattern().getDescriptor().get3dInfo().isEnabled();

        colorPicker.set3dMode(show3dBrows);

        if (show3dBrows) {
            int pos1 = archSlider.getProgress();
            int pos2 = thicknessSlider.getProgress();
            int shape = shapeSlider.getProgress();
            colorPicker.set3dValues(pos1, pos2, shape, ValueScale.toProgress(archValue), ValueScale.toProgress(thicknessValue));
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        SessionState state = event.getSessionState();

        if (!event.isStateChanged())
            return;

        // Holds the selected SKU guid from before syncState, so the lambda can tell whether the
        // sync switched SKUs.
        final String curePatternGUID = skuUnit.getSelectedSku().getGuid();

        addDisposable(
                skuUnit.syncState(state)
                        .toSingleDefault(true)
                        .flatMapCompletable(state1 -> {

                            boolean samePattern = skuUnit.getSelectedSku().getGuid()
                                    .equals(curePatternGUID);
                            YMKPrimitiveData.Pattern patternData = skuUnit.getPattern().getDescriptor();
                            boolean show3dBrows = patternData.get3dInfo().isEnabled();
                            DataEditCenter buffer3D = state.getDataEdit();

                            // No stored eyebrow: sliders go to default values (3D ones for a 3D
                            // pattern), and the palette grid is rebuilt only when the SKU changed.
                            if (!initEditSession(state)) {
                                resetToDefault(show3dBrows, !samePattern);
                                saveLookState();
                                return Completable.complete();
                            }

                            DataEditCenter.StyleDescriptor bufferSetting = buffer3D.getEyebrow();

                            Completable sliders;
                            // Non-3D patterns take color and shape from the buffer, or from the
                            // mode defaults. 3D patterns take every mask value from the buffer,
                            // where an intensity of -1 means the 3D default color. Without a
                            // buffer they load mask defaults.
                            if (!show3dBrows) {

                                SkuController.ColorQuery query = new SkuController.ColorQuery.ColorQueryBuilder()
                                        .setColor(bufferSetting != null ? (int) bufferSetting.getColorIntensity() : getDefaultColor(false, isOriginalMode()))
                                        .setSecondValue(bufferSetting != null ? bufferSetting.getShape() : getDefaultShape(false, isOriginalMode()))
                                        .build();
                                colorSlider.setProgress(query.getColor());
                                shapeSlider.setProgress(query.getSecondValue());
                                sliders = Completable.complete();
                            } else if (bufferSetting != null) {
                                colorSlider.setProgress(bufferSetting.getColorIntensity() != -1 ? (int) bufferSetting.getColorIntensity() : getDefaultColor(true, isOriginalMode()));
                                applyMaskState(bufferSetting.get3dShape(),
                                        bufferSetting.getArch(),
                                        bufferSetting.getThickness(),
                                        bufferSetting.getLeftRight(),
                                        bufferSetting.getTopBottom(),
                                        bufferSetting.getMaskIndex(),
                                        bufferSetting.getFirstFlag(),
                                        bufferSetting.getSecondFlag(),
                                        bufferSetting.getArchValue(),
                                        bufferSetting.getThicknessValue());
                                sliders = Completable.complete();
                            } else {
                                sliders = applyMaskDefaults(false);
                            }

                            Completable end;
                            // Same SKU: the palette and pattern already in the controller are
                            // pushed into Stylist and the grids, and their ids are saved, without
                            // reloading the palette list.
                            if (samePattern) {
                                // Step 1
                                SkuController.ColorSku curPalette = skuUnit.getPalette();

                                Stylist.getInstance().setPalette(curPalette);
                                selectCurrentPalette(curPalette);

                                List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors(curPalette.getData());
                                if (!CollectionUtils.isEmpty(colors)) {
                                    Stylist.getInstance().setColors(colors);
                                }

                                // Step 2
                                SkuController.PatternData pattern = skuUnit.getPattern();
                                YMKPrimitiveData.Pattern patternDescriptor = pattern.getData();

                                Stylist.getInstance().setPattern(pattern);

                                syncPatternSelection(patternDescriptor);

                                saveMakeupState(pattern.getId(), curPalette.getId());

                                end = Completable.complete();
                            } else {
                                end = initColorGrid(false, true);
                            }

                            saveLookState();

                            // The slider values must settle before the grid work runs, so saving
                            // in end sees the loaded mask values.
                            return sliders.andThen(end);
                        })
                        .subscribe(() -> {
                            if (setupButtons()) {
                                hideSliders();
                            } else {
                                updateSliderVisibility();
                                applyAltSku(skuUnit);
                            }
                        }, ErrorConsumers.LOG)
        );
    }

    /**
     * True only when the state has edit data that includes an eyebrow style.
     */
    private static boolean initEditSession(final SessionState state) {
        return state.getDataEdit() != null
                && state.getDataEdit().getEyebrow() != null;
    }

    /**
     * Example: viewer3D false with originalMode true gives originalStartValue; viewer3D true with
     * originalMode false gives ART_DESIGN's default 3D color.
     */
    private static int getDefaultColor(boolean viewer3D, boolean originalMode) {
        if (viewer3D) {
            YMKPrimitiveData.EyebrowMode mode = originalMode ? YMKPrimitiveData.EyebrowMode.ORIGINAL : YMKPrimitiveData.EyebrowMode.ART_DESIGN;
            return mode.getDefault3dColor();
        } else {
            return originalMode ? originalStartValue : artDesignStartValue;
        }
    }

    private static int getDefaultShape(boolean viewer3D, boolean originalMode) {
        if (viewer3D) {
            YMKPrimitiveData.EyebrowMode mode = originalMode ? YMKPrimitiveData.EyebrowMode.ORIGINAL : YMKPrimitiveData.EyebrowMode.ART_DESIGN;
            return mode.getDefault3dShape();
        }
        return originalMode ? originalEndValue : artDesignEndValue;
    }

    /**
     * Call order is required. Views are looked up first, then the sliders are created, then the
     * tabs. The controller is built next because it takes the color and shape sliders. Default
     * pattern values are seeded from the buffer after that. Last, skuHelper wraps the controller's
     * SKU panel.
     */
    private void setupColorPickerButton() {
        setupQuickLaunch();

        clearSessionState();

        setupTabCategories();

        setupFeatureTabs();

        resetStatusManager();

        initDefaultPatterns();

        skuHelper = new SkuUnit(skuUnit.getSkuPanel()) {
            @Override
            protected void onItemDeleted(boolean currentFavoriteGuidRemoved, String defaultId) {
                // When the deleted item was the current favorite, the pattern at position 1 is
                // selected without forcing default values.
                if (currentFavoriteGuidRemoved) {
                    patternAdapter.setSelectedPosition(1);

                    EyebrowsPatternAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
                    selectPattern(patternItem.getPattern(), false);
                }
            }
        };
    }

    private void setupQuickLaunch() {
        tabContainer = findViewOf(R.id.tabContainerView);
        tabRecycler = (RecyclerView) findViewOf(R.id.tabRecyclerView);
        toolView = findViewOf(R.id.toolView);
        categoryFlipper = (ViewFlipper) findViewOf(R.id.categoryFlipper);
        placementView = findViewOf(R.id.placementView);
    }

    /**
     * Both tabs only switch the visible category. The color tab is selected at start.
     */
    private void setupFeatureTabs() {
        FeatureTabUnit.ColorTab tab1 = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int pos, boolean programmatic) {
                showCategory(TabCategory.COLOR);
            }
        };
        FeatureTabUnit.PatternTab tab2 = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int pos, boolean programmatic) {
                showCategory(TabCategory.PATTERN);
            }
        };

        featureTabList.add(tab1);
        featureTabList.add(tab2);

        featureTabs = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return featureTabList;
            }
        };

        featureTabs.bindTabs();
        featureTabs.selectTab(featureTabList.get(0));
    }

    /**
     * Each ordinal is both the tab adapter position and, for COLOR and PATTERN, the ViewFlipper
     * child and the featureTabList index. Reordering the constants breaks all three.
     */
    enum TabCategory {
        COLOR(R.string.general_category_color),
        PATTERN(R.string.general_category_style),
        ARCH(R.string.eyebrow_category_arch),
        THICKNESS(R.string.eyebrow_category_thickness),
        PLACEMENT(R.string.eyebrow_category_placement);

        public final int textRes;

        TabCategory(int textRes) {
            this.textRes = textRes;
        }
    }

    /**
     * A click position below zero, such as the no-position value, is clamped to 0. A missing item
     * falls back to COLOR.
     */
    private void setupTabCategories() {
        tabAdapter = new EyeBrowsTabCategoryAdapter(getActivity());
        tabAdapter.setOnItemClickListener(c -> {
            int position = c.getAdapterPosition();
            if (position <= 0) {
                position = 0;
            }

            EyeBrowsTabCategoryAdapter.TabCategoryItem item = tabAdapter.getCategoryItem(position);
            TabCategory category = item != null ? item.getCategory() : TabCategory.COLOR;
            selectTab(category);
            return true;
        });

        // Runs once, after the first layout, because the recycler's width is only known then; the
        // listener removes itself first. Each tab is measured at its natural width, and the
        // leftover width is shared among them. Example: width 1000 and five tabs of 150 leave 250,
        // so offset is 50; the first four get 200, and the last gets 150 + 250 − 50·4 = 200. With
        // a leftover of 253, the last tab gets 203.
        tabRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                tabRecycler.removeOnLayoutChangeListener(this);

                tabRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

                List<Integer> itemWidths = new ArrayList<>();
                int totalItemWidth = tabRecycler.getWidth();

                for (int sku = 0; sku < tabAdapter.getItemCount(); sku++) {
                    int viewType = tabAdapter.getItemViewType(sku);
                    EyeBrowsTabCategoryAdapter.TabViewHolder holder = tabAdapter.createViewHolder(tabRecycler, viewType);
                    tabAdapter.bindViewHolder(holder, sku);

                    holder.itemView.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(tabRecycler.getHeight(), View.MeasureSpec.AT_MOST)
                    );
                    holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());

                    int width = holder.itemView.getWidth();
                    itemWidths.add(width);
                    totalItemWidth -= width;
                }

                int offset = totalItemWidth / tabAdapter.getItemCount();
                // When the tabs already fill or overflow the width, their natural widths are kept.
                if (totalItemWidth > 0) {
                    for (int sku = 0; sku < itemWidths.size(); ++sku) {
                        if (sku == itemWidths.size() - 1) {
                            itemWidths.set(sku, itemWidths.get(sku) + totalItemWidth - offset * (tabAdapter.getItemCount() - 1));
                        } else {
                            itemWidths.set(sku, itemWidths.get(sku) + offset);
                        }
                    }
                    tabAdapter.setItemWidths(itemWidths);
                }

                // Posted so the adapter is set outside this layout pass.
                AppContext.postToMainThread(() -> tabRecycler.setAdapter(tabAdapter));
            }
        });
    }

    /**
     * Chooses between two tab bars. When compare is available, the category recycler is shown.
     * Otherwise the feature tabs are shown, and any selected arch, thickness or placement category
     * falls back to COLOR, because only color and pattern exist there. An invalid selected
     * position leaves the selection as it is.
     */
    private void saveLookState() {
        if (isCompareAvailable()) {
            tabContainer.setVisibility(View.GONE);
            tabRecycler.setVisibility(View.VISIBLE);
        } else {
            tabContainer.setVisibility(View.VISIBLE);
            tabRecycler.setVisibility(View.GONE);

            int pos = tabAdapter.getSelectedPosition();
            if (!tabAdapter.isValidPosition(pos)) {
                return;
            } else {
                TabCategory category = tabAdapter.getCategoryItem(pos).getCategory();

                switch (category) {
                    case COLOR:
                    case PATTERN:
                        break;
                    default:
                        category = TabCategory.COLOR;
                }
                selectTab(category);
            }
        }
    }

    /**
     * COLOR and PATTERN are routed through the feature tabs, whose listeners call showCategory.
     * Other categories are shown directly.
     */
    private void selectTab(TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                featureTabs.selectTab(featureTabList.get(category.ordinal()));
                break;
            default:
                showCategory(category);
                break;
        }
    }

    /**
     * True only for a 3D pattern whose guid is not in Stylist's eyebrow cache.
     */
    private boolean isCompareAvailable() {
        YMKPrimitiveData.Pattern p = skuUnit.getPattern().getDescriptor();
        boolean show3dBrows = p.get3dInfo().isEnabled();

        boolean perfect = false;
        if (show3dBrows) {
            perfect = Stylist.getInstance().getEyebrowCache().contains(p.getGuid());
        }
        return show3dBrows && !perfect;
    }

    /**
     * Syncs the tab highlight and scroll, flips to the matching grid, and scrolls that grid to its
     * selected item. The other categories only change which controls are visible.
     */
    private void showCategory(TabCategory category) {
        tabAdapter.setSelectedPosition(category.ordinal());
        RecyclerViewHelper.scrollToPosition(tabRecycler, tabAdapter.getSelectedPosition());
        switch (category) {
            case COLOR:
                categoryFlipper.setDisplayedChild(TabCategory.COLOR.ordinal());
                if (colorGridView != null) {
                    RecyclerViewHelper.scrollToPosition(colorGridView, ((BaseRecyclerAdapter) colorGridView.getAdapter()).getSelectedPosition());
                }
                break;
            case PATTERN:
                categoryFlipper.setDisplayedChild(TabCategory.PATTERN.ordinal());
                if (patternGridView != null) {
                    RecyclerViewHelper.scrollToPosition(patternGridView, ((BaseRecyclerAdapter) patternGridView.getAdapter()).getSelectedPosition());
                }
                break;
            default:
                break;
        }
        updateControlVisibility(category);
    }

    /**
     * Color and pattern show the toolbar and grids and hide the 3D controls. Each of the other
     * three shows exactly one 3D control and hides the rest.
     */
    private void updateControlVisibility(TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                toolView.setVisibility(View.VISIBLE);
                categoryFlipper.setVisibility(View.VISIBLE);

                archSlider.setVisibility(View.GONE);
                thicknessSlider.setVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case ARCH:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);

                archSlider.setVisibility(View.VISIBLE);
                thicknessSlider.setVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case THICKNESS:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);

                archSlider.setVisibility(View.GONE);
                thicknessSlider.setVisibility(View.VISIBLE);
                placementView.setVisibility(View.GONE);
                break;
            case PLACEMENT:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);

                archSlider.setVisibility(View.GONE);
                thicknessSlider.setVisibility(View.GONE);
                placementView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Slider slot 0 is the color slider and slot 1 the shape slider. Both must already exist, so
     * clearSessionState runs first.
     */
    private void resetStatusManager() {
        skuUnit = new SkuController.SkuBuilder(this)
                .setDefaultGuid("Eyebrow_general")
                .setOnSkuAppliedListener((skuUnit, skuMetadata, isNone) -> onSkuApplied(skuUnit, skuMetadata, isNone))
                .setSlider(0, colorSlider)
                .setSlider(1, shapeSlider)
                .enableDefaults()
                .build();
    }

    /**
     * Reloads the palette grid after an SKU is applied. The reload forces an effect unless a
     * template reload is pending. The reload is subscribed without being tracked, and the picker
     * is reset for the new SKU right away, before palettes load.
     */
    private void onSkuApplied(SkuController skuUnit, SkuMetadata skuMetadata, boolean isNone) {
        Stylist.getInstance().resetApplyState();
        applyAltSku(skuUnit);

        initColorGrid((!pendingReload), false)
                .subscribe(RxObservers.empty());

        colorPicker.resetForSku(skuMetadata.getGuid());
    }

    /**
     * Creates all six sliders. Color and shape store their pair in patternValues on every commit.
     * All six sliders log, save and re-render only when triggerChanged is set. A commit with
     * initial set still renders, but refreshPreview receives false.
     */
    private void clearSessionState() {
        colorSlider = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int newProgress, boolean triggerChanged, boolean initial) {
                super.onProgressCommitted(newProgress, triggerChanged, initial);
                storeSliderValues((float) newProgress, (float) shapeSlider.getProgress());

                if (triggerChanged) {
                    logApplyEvent();
                    saveMakeupOnSeekBar();
                    refreshPreview(!initial);
                }
            }
        };
        colorSlider.setTitle(R.string.beautifier_color);
        colorSlider.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());

        shapeSlider = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int newProgress, boolean triggerChanged, boolean initial) {
                super.onProgressCommitted(newProgress, triggerChanged, initial);
                storeSliderValues((float) colorSlider.getProgress(), (float) newProgress);

                if (triggerChanged) {
                    logApplyEvent();
                    saveMakeupOnSeekBar();
                    refreshPreview(!initial);
                }
            }
        };
        shapeSlider.setTitle(R.string.beautifier_shape);
        shapeSlider.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());

        // Range 0–200. The label shows the progress converted by ValueScale.toValue, and the
        // slider starts at the progress that maps to value 0.
        archSlider = new SeekBarUnit(StringNormalizer.normalize(getView()), R.id.archSliderView) {
            @Override
            protected void onProgressCommitted(int newProgress, boolean triggerChanged, boolean initial) {
                if (triggerChanged) {
                    logApplyEvent();
                    saveMakeupOnSeekBar();
                    refreshPreview(!initial);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        archSlider.bindZeroText(ColorResolver.getColor2(R.color.seek_bar_progress_bg_feature_room));
        archSlider.setMax(200);
        archSlider.setProgress(ValueScale.toProgress(0));
        archSlider.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());

        thicknessSlider = new SeekBarUnit(getView(), R.id.thicknessSliderView) {
            @Override
            protected void onProgressCommitted(int newProgress, boolean triggerChanged, boolean initial) {
                if (triggerChanged) {
                    logApplyEvent();
                    saveMakeupOnSeekBar();
                    refreshPreview(!initial);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        thicknessSlider.bindZeroText(ColorResolver.getColor2(R.color.seek_bar_progress_bg_feature_room));
        thicknessSlider.setMax(200);
        thicknessSlider.setProgress(ValueScale.toProgress(0));
        thicknessSlider.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());

        // Left to right
        leftRightSlider = new SeekBarUnit.TitledSeekBarUnit(getView(), R.id.seek_bar_unit_left_right, Color.BLACK) {
            @Override
            protected void onProgressCommitted(int newProgress, boolean triggerChanged, boolean initial) {
                if (triggerChanged) {
                    logApplyEvent();
                    saveMakeupOnSeekBar();
                    refreshPreview(!initial);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };
        leftRightSlider.bindZeroText(ColorResolver.getColor2(R.color.seek_bar_progress_bg_feature_room));
        leftRightSlider.setTitles(ResourceUtils.getString(R.string.seek_bar_left), ResourceUtils.getString(R.string.seek_bar_right));
        leftRightSlider.setMax(200);
        leftRightSlider.setProgress(ValueScale.toProgress(0));
        leftRightSlider.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());

        // Top to bottom
        topBottomSlider = new SeekBarUnit.TitledSeekBarUnit(getView(), R.id.seek_bar_unit_top_bottom, Color.BLACK) {
            @Override
            protected void onProgressCommitted(int newProgress, boolean triggerChanged, boolean initial) {
                if (triggerChanged) {
                    logApplyEvent();
                    saveMakeupOnSeekBar();
                    refreshPreview(!initial);
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(ValueScale.toValue(progress));
            }
        };

        // Bottom is the first title and top the second. The lower-cased titles serve as
        // descriptions.
        final String firstTitle = ResourceUtils.getString(R.string.seek_bar_bottom);
        final String secondTitle = ResourceUtils.getString(R.string.seek_bar_top);

        topBottomSlider.setTitles(firstTitle, secondTitle);
        topBottomSlider.setDescriptions(firstTitle.toLowerCase(), secondTitle.toLowerCase());
        topBottomSlider.bindZeroText(ColorResolver.getColor2(R.color.seek_bar_progress_bg_feature_room));
        topBottomSlider.setMax(200);
        topBottomSlider.setProgress(ValueScale.toProgress(0));
        topBottomSlider.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());
    }

    /**
     * Perfect mode is synchronous: it applies mask 0's values with the ORIGINAL 3D shape, but only
     * when apply is true. Otherwise the apply flag is not read. Stored color values load and set
     * the color slider on the main thread. Stored mask data then loads on the background scheduler
     * and is applied on the main thread, with mask 0 filling unset fields. The pattern must have
     * at least one mask.
     */
    private Completable applyMaskDefaults(boolean apply) {
        final String patternGUID = skuUnit.getPattern().getGuid();
        final String paletteGUID = skuUnit.getPalette().getGuid();

        final YMKPrimitiveData.Mask mask0 = PanelDataCenter.getMasks(patternGUID).get(0);

        if (isPerfectMode()) {
            if (apply) {
                applyMaskState(
                        YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape(),
                        mask0.getArch(),
                        mask0.getThickness(),
                        mask0.getLeftRight(),
                        mask0.getTopBottom(),
                        mask0.getMaskIndex(),
                        mask0.hasFirstFlag(),
                        mask0.hasSecondFlag(),
                        mask0.getArchValue(),
                        mask0.getThicknessValue()
                );
            }
            return Completable.complete();
        } else {
            return PanelDataCenter.loadColorValues(patternGUID, paletteGUID)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> applyFirstItemValue(list)))
                    .observeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, SingleSource>) b -> loadMaskSettings(patternGUID, paletteGUID, b)))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMapCompletable(b -> applyMaskValues(mask0, (CachedLipstickData) b));
        }
    }

    // Step.1 - Reset SeekBar color
    private SingleSource applyFirstItemValue(List list) throws Exception
    {
        colorSlider.setProgress((Integer) list.get(0));
        return Single.just(true);
    }

    // Step.2 - Load mask settings
    private static SingleSource loadMaskSettings(String patternGUID, String paletteGUID, Boolean b) throws Exception {
        return Single.just(PanelDataCenter.getMaskData(patternGUID, paletteGUID));
    }

    // Step.3 - Apply mask settings
    private CompletableSource applyMaskValues(YMKPrimitiveData.Mask mask0, CachedLipstickData mask) throws Exception {
        applyMaskState(
                mask.getShape() != -1  ? mask.getShape()  : mask0.getShapeIndex(),
                mask.getArch() != -1000   ? mask.getArch()  : mask0.getArch(),
                mask.getThickness() != -1000   ? mask.getThickness()  : mask0.getThickness(),
                mask.getHorizontal() != -1000   ? mask.getHorizontal()  : mask0.getLeftRight(),
                mask.getVertical() != -1000   ? mask.getVertical()  : mask0.getTopBottom(),
                mask0.getMaskIndex(),
                mask0.hasFirstFlag(),
                mask0.hasSecondFlag(),
                mask.getArchValue() != -1000   ? mask.getArchValue()  : mask0.getArchValue(),
                mask.getThicknessValue() != -1000   ? mask.getThicknessValue()  : mask0.getThicknessValue());
        return Completable.complete();
    }

    /**
     * Arguments in order: shape, arch, thickness, left-right, top-bottom, mask index, two flags,
     * arch value, thickness value. Sentinels (-1 for shape, -1000 otherwise) become ORIGINAL
     * defaults. Shape is set as raw progress, while arch, thickness and placement go through
     * ValueScale.toProgress. It only sets sliders and fields; it does not render.
     */
    private void applyMaskState(int mask0,
                                int mask5,
                                int mask6,
                                int mask1,
                                int mask2,
                                int mask7,
                                boolean firstColo,
                                boolean secondColo,
                                int archCol,
                                int thickCol) {
        shapeSlider.setProgress(mask0 == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape() : mask0);

        archSlider.setProgress(ValueScale.toProgress(mask5 == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultArch() : mask5));
        thicknessSlider.setProgress(ValueScale.toProgress(mask6 == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultThickness() : mask6));

        leftRightSlider.setProgress(ValueScale.toProgress(mask1 == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultLeftRight() : mask1));
        topBottomSlider.setProgress(ValueScale.toProgress(mask2 == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultTopBottom() : mask2));

        pendingPaletteIndex = mask7;
        firstFlag = firstColo;
        secondFlag = secondColo;
        archValue = archCol == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultMaskValue() : archCol;
        thicknessValue = thickCol == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultMaskValue() : thickCol;
    }

    /**
     * Always renders with recipe false. Its argument becomes updatePreview's debounce flag, which
     * selects the high-priority start task.
     */
    private void refreshPreview(boolean recipe) {
        updatePreview(false, recipe);
    }


    /**
     * Clears Stylist's pattern state before seeding patternValues from the current buffer.
     */
    private void initDefaultPatterns() {
        Stylist.getInstance().clearPatternState();
        initDefaultPatternsValues();
    }

    // Color init
    private Completable initColorGrid(final boolean forceEffect, final boolean hasPreviewItem) {
        colorGridView = (RecyclerView) findViewOf(R.id.colorGridView);
        colorGridView.setItemAnimator(null);

        return loadColorGrid(forceEffect, hasPreviewItem);
    }

    /**
     * Creates a new pattern adapter, with click handlers per view type and delete support, on each
     * call. Every pattern reload therefore drops the previous adapter and its selection.
     */
    private void releaseFeatureRoom() {
        patternGridView = (RecyclerView) findViewOf(R.id.patternGridView);

        patternAdapter = new EyebrowsPatternAdapter(this, patternGridView);
        // None
        patternAdapter
                .setClickListener(
                        EyebrowsPatternAdapter.ViewType.NONE.ordinal(),
                        c -> onNonePatternClicked(c)
                );
        // Original
        patternAdapter
                .setClickListener(
                        EyebrowsPatternAdapter.ViewType.ORIGINAL.ordinal(),
                        c -> onOriginalPatternClicked(c)
                );
        // Pattern
        patternAdapter
                .setClickListener(
                        EyebrowsPatternAdapter.ViewType.PATTERN.ordinal(),
                        c -> onPatternClicked(c)
                );
        // Deletion proceeds only while the editor can edit. A barrier covers the grid during the
        // delete and is removed when the delete finishes.
        skuHelper.attachDeletableItem(patternAdapter,
                new SkuUnit.DeleteCallback() {
                    @Override
                    public boolean canProceed() {
                        return canEditSku();
                    }

                    @Override
                    public void onFocusChanged(BarrierView.OnBarrierTouchListener pos) {
                        updateBarrier(patternGridView, pos);
                    }

                    @Override
                    public void onFinish() {
                        hideBarrier();
                    }
                });
        skuHelper.attachItem(patternAdapter);
        patternGridView.setAdapter(patternAdapter);
    }

    private boolean onNonePatternClicked(BaseRecyclerAdapter.BaseViewHolder c) {
        selectNonePalette(c);
        return true;
    }

    private boolean onOriginalPatternClicked(BaseRecyclerAdapter.BaseViewHolder c) {
        selectPatternItem(c);
        return true;
    }

    private boolean onPatternClicked(BaseRecyclerAdapter.BaseViewHolder c) {
        selectPatternItem(c);
        return true;
    }

    /**
     * A click on the already selected item is ignored. Otherwise the sliders are shown and the
     * pattern is applied with user-launch defaults.
     */
    private void selectPatternItem(BaseRecyclerAdapter.BaseViewHolder c) {
        if (patternAdapter.getSelectedPosition() != c.getAdapterPosition()) {
            logApplyEvent();
            showSliders();
            patternAdapter.setSelectedPosition(c.getAdapterPosition());

            EyebrowsPatternAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
            selectPattern(patternItem.getPattern(), true);
        }
    }

    /**
     * Colors are read on the io scheduler; registration and the pattern load continue on the main
     * thread.
     */
    private CompletableSource loadPaletteColors(SkuController.ColorSku colorSku, boolean needRefresh, boolean forceEffect) {
        return Single.fromCallable((Callable<List>) () -> getPaletteColorsOf(colorSku))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(list -> onPaletteColorsLoaded(colorSku, forceEffect, needRefresh, list));
    }

    private static List getPaletteColorsOf(SkuController.ColorSku colorSku) throws Exception {
        return PanelDataCenter.getColors(colorSku.getData());
    }

    /**
     * With an empty color list, it logs and loads patterns without registering the palette or
     * forcing an effect. Otherwise it registers the palette in the status, the controller and
     * Stylist before loading patterns.
     */
    private CompletableSource onPaletteColorsLoaded(SkuController.ColorSku colorSku, boolean needRefresh, boolean forceEffect, List list) throws Exception {
        if (CollectionUtils.isEmpty(list)) {
            Log.debug("EyebrowsPanel", "[initPalette]", new Throwable(colorSku + " color list is empty " ));
            return loadPatterns(false, needRefresh);
        }
        setPaletteGuid(colorSku.getId());
        skuUnit.setPaletteHolder(colorSku);

        Stylist.getInstance().setPalette(colorSku);
        Stylist.getInstance().setColors(list);

        return loadPatterns(forceEffect, needRefresh);
    }

    /**
     * The adapter is rebuilt on the calling thread. The list is built and loaded into it on the io
     * scheduler, and the result is handled on the main thread.
     */
    private CompletableSource loadPatterns(final boolean forceEffect, final boolean  recipe) {
        releaseFeatureRoom();

        return Single.fromCallable((Callable<List>) () -> getPatternSource())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> submitPatterns(list)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess((io.reactivex.functions.Consumer<List>) list -> onPatternsLoaded(forceEffect, recipe, list))
                .toCompletable();
    }

    /**
     * The none state uses the palette adapter's built list; otherwise it uses the controller's
     * patterns.
     */
    private List getPatternSource() throws Exception {
        return paletteAdapter != null && setupButtons() ? paletteAdapter.buildPatternList(skuUnit) : skuUnit.getPatterns();
    }

    private SingleSource submitPatterns(List list) throws Exception {
        return patternAdapter.loadItems(list);
    }

    /**
     * Selects the controller's pattern in the grid. If no real pattern ends up selected, it logs
     * and stops. Otherwise it registers the pattern and seeds slider values on a forced effect or
     * the first apply. It saves the state, renders when forced, and picks the pattern tab for
     * enabled ids or else the color tab, unless recipe is set. The finally block updates tabs and
     * sliders on every path.
     */
    private void onPatternsLoaded(boolean forceEffect, boolean recipe, List list) throws Exception {
        try {
            final YMKPrimitiveData.Pattern patternDescriptor = skuUnit.getPattern().getDescriptor();

            syncPatternSelection(patternDescriptor);

            SkuController.PatternData patternHolder = SkuController.PatternData.NONE;
            if (patternAdapter.isSelectionValid()) {
                patternHolder = patternAdapter.getSelectedItem().getPattern();
            }

            if (patternHolder == SkuController.PatternData.NONE) {
                Log.e("EyebrowsPanel", "[initPattern]", new Throwable(patternHolder + "patternHolder is null!"));
                return;
            }

            setPatternGuid(patternHolder.getId());
            skuUnit.setPatternHolder(patternHolder);
            Stylist.getInstance().setPattern(patternHolder);

            if (forceEffect || firstApply) {
                applyInitialValues();
            }

            saveMakeupState(patternHolder.getId(), skuUnit.getPalette().getGuid());

            if (forceEffect) {
                updatePreview(true, true);
            }

            pendingReload = false;
            patternDescriptor.get3dInfo().isEnabled();

            update3dBrowPicker();

            if (!recipe) {
                selectTab(kaiEnabled ? TabCategory.PATTERN : TabCategory.COLOR);
            }
        } finally {
            saveLookState();
            updateSliderVisibility();
        }
    }

    // ------------ Color List Handling ---------------
    private void selectPalette(SkuController.ColorSku colorSku) {
        List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors(colorSku.getData());
        if (CollectionUtils.isEmpty(colors)) {
            return;
        }
        String lastPaletteId = getPaletteGuid();
        if (colorSku.getData().getGuid().equals(lastPaletteId)) {
            return;
        }

        setPaletteGuid(colorSku.getId());
        skuUnit.setPaletteHolder(colorSku);
        skuUnit.setModified(true);

        Stylist.getInstance().setPalette(colorSku);
        Stylist.getInstance().setColors(colors);

        reloadPatterns();
    }

    /**
     * Skipped while a render is pending or when the pattern has no data. In the none state, the
     * palette moves to position 1 so the pattern has colors to draw with. Slider defaults are
     * restored before the pattern is saved and rendered. The finally block updates tabs and
     * sliders even on the early returns.
     */
    private void selectPattern(SkuController.PatternData patternData, boolean needRefresh) {
        try {
            // While a preview task is still pending, pattern changes are ignored until the current
            // task ends and clears it.
            if (pendingTask != null) {
                return;
            }

            if (patternData.getData() == null) {
                return;
            }

            setPatternGuid(patternData.getId());
            skuUnit.setPatternHolder(patternData);

            Stylist.getInstance().setPattern(patternData);

            if (setupButtons()) {
                paletteAdapter.setSelectedPosition(1);
                skuUnit.setPaletteHolder(paletteAdapter.getSelectedItem().getSku());

                SkuController.ColorSku curPalette = skuUnit.getPalette();

                Stylist.getInstance().setPalette(curPalette);

                List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors(curPalette.getData());
                if (!CollectionUtils.isEmpty(colors)) {
                    Stylist.getInstance().setColors(colors);
                }
            }

            addDisposable(
                    restoreDefaults(needRefresh).subscribe(() -> onPatternApplied(patternData))
                   );
        } finally {
            saveLookState();
            updateSliderVisibility();
        }
    }

    /**
     * Saves the ids and descriptor, then renders with recipe and debounce. A template reload
     * counts as handled from here on.
     */
    private void onPatternApplied(SkuController.PatternData patternData) throws Exception {
        saveMakeupState(patternData.getId(), skuUnit.getPalette().getGuid());
        Stylist.getInstance().resetApplyState();

        updatePreview(true, true);

        pendingReload = false;
    }

    /**
     * Custom picker colors take precedence over the palette's colors in Stylist; without them, the
     * picker is re-synced from the style. With debounce set, the task also gets the start flag and
     * high priority. The render uses a new edit center built from the current one. KAI_EYEBROW
     * busy text is used only outside the none state and when checkGeneralSetting holds. Any
     * exception clears pendingTask.
     */
    private void updatePreview(final boolean recipe, final boolean debounce) {
        applyAltSku(skuUnit);

        if (colorPicker.hasCustomColors()) {
            Stylist.getInstance().setColors(colorPicker.getColors());
        } else {
            final DataEditCenter.StyleDescriptor style = getDataEditCenter().getStyle();
            syncColorPicker(style);
        }

        try {
            pendingTask = (debounce ?
                    BeautifierTaskInfo.builder().withStart().withFinalQuality().withHighPriority().withRefresh() :
                    BeautifierTaskInfo.builder().withFinalQuality().withRefresh()).build();
            // Kept so each callback can check, by reference, whether its own task is still the
            // pending one.
            final BeautifierTaskInfo submittedTask = pendingTask;

            DataEditCenter dataEdit = new DataEditCenter(getDataEditCenter());

            Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(dataEdit, pendingTask)
                    .setFaceData(Stylist.getInstance().faceData)
                    .setRecipe(recipe)
                    .setBusyText((setupButtons() || !checkGeneralSetting()) ?
                            BusyIndicatorDialog.Text.PROCESSING.stringResId : BusyIndicatorDialog.Text.KAI_EYEBROW.stringResId)
                    .build();

            applyStyle(task, new CallbackAdapter() {
                @Override
                public void onSuccess(Object result) {
                    BeautifierTaskInfo taskInfo = (BeautifierTaskInfo) result;
                    applyDisplayTask(taskInfo);
                    // Cleared after the first successful render, so later pattern loads open the
                    // color tab.
                    kaiEnabled = false;

                    // Only the latest task clears pendingTask; a result from an older, replaced
                    // task leaves it set. The result is the engine's copy, so the task submitted
                    // is compared.
                    if (isCurrentTask(submittedTask)) {
                        pendingTask = null;
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("EyebrowsPanel", "applyStyle failure", t);
                    if (isCurrentTask(submittedTask)) {
                        pendingTask = null;
                    }
                }

                @Override
                public void onCancelled() {
                    resetStylist();
                    if (isCurrentTask(submittedTask)) {
                        pendingTask = null;
                    }
                }
            });
        } catch (Throwable t) {
            Log.warn("EyebrowsPanel", "updatePreview", t);
            pendingTask = null;
        }
    }

    /**
     * True when the template set a pattern id from the enum and the current style's pattern guid
     * maps to the same constant. Example: template TAKEN_FEMALE and a style guid equal to its id
     * in any letter case → true. No style → false.
     */
    private boolean checkGeneralSetting()
    {
        DataEditCenter.StyleDescriptor descriptor = getDataEditCenter().getStyle();
        if (descriptor == null) {
            return false;
        }

        KaiPattern pattern = KaiPattern.fromId(getDataEditCenter().getStyle().getPatternGuid());
        return (kaiPattern != KaiPattern.NONE && kaiPattern == pattern);
    }

    /**
     * Chooses a PatternMode branch and seeds its pair. On the first apply the values come from the
     * saved status style; otherwise from constants, and the SKU branches then let the controller's
     * active values override them. Example: non-3D art design in SKU mode with firstApply false →
     * artDesignStartValue/artDesignEndValue, overridden by applyActiveValues and stored under
     * SKU_DESIGN.
     */
    private void applyInitialValues() {
        DataEditCenter.StyleDescriptor descriptor = null;
        if (firstApply) {
            descriptor = StatusManager.getCurrent().getStatus(getSessionId()).getImageStateInfo().getDataEdit().getStyle();
        }

        YMKPrimitiveData.Pattern p = skuUnit.getPattern().getDescriptor();
        boolean show3dBrows = p.get3dInfo().isEnabled();

        SkuController.ColorQuery cQuery = null;
        if (show3dBrows) {
            cQuery = new SkuController.ColorQuery.ColorQueryBuilder()
                    .setColor(descriptor != null ? (int) descriptor.getColorIntensity() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dColor())
                    .setSecondValue(descriptor != null ? descriptor.get3dShape() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape())
                    .build();
            putPatternValues(PatternMode.THREE_D, cQuery.getColor(), cQuery.getSecondValue());
        } else if (isOriginalMode()) {
            if (isPerfectMode()) {
                cQuery = new SkuController.ColorQuery.ColorQueryBuilder()
                        .setColor(descriptor != null ? (int) descriptor.getColorIntensity() : originalStartValue)
                        .setSecondValue(descriptor != null ? descriptor.getShape() : originalEndValue)
                        .build();

                putPatternValues(PatternMode.PERFECT_USER, cQuery.getColor(), cQuery.getSecondValue());
            } else {
                cQuery = new SkuController.ColorQuery.ColorQueryBuilder()
                        .setColor(descriptor != null ? (int) descriptor.getColorIntensity() : originalStartValue)
                        .setSecondValue(descriptor != null ? descriptor.getShape() : originalEndValue)
                        .build();

                if (!firstApply || pendingReload) {
                    cQuery = skuUnit.applyActiveValues(cQuery);
                }

                putPatternValues(PatternMode.SKU_USER, cQuery.getColor(), cQuery.getSecondValue());
            }
        } else {
            if (isPerfectMode()) {
                cQuery = new SkuController.ColorQuery.ColorQueryBuilder()
                        .setColor(descriptor != null ? (int) descriptor.getColorIntensity() : artDesignStartValue)
                        .setSecondValue(descriptor != null ? descriptor.getShape() : artDesignEndValue)
                        .build();

                putPatternValues(PatternMode.PERFECT_DESIGN, cQuery.getColor(), cQuery.getSecondValue());
            } else {
                cQuery = new SkuController.ColorQuery.ColorQueryBuilder()
                        .setColor(descriptor != null ? (int) descriptor.getColorIntensity() : artDesignStartValue)
                        .setSecondValue(descriptor != null ? descriptor.getShape() : artDesignEndValue)
                        .build();

                if (!firstApply || pendingReload) {
                    cQuery = skuUnit.applyActiveValues(cQuery);
                }

                putPatternValues(PatternMode.SKU_DESIGN, cQuery.getColor(), cQuery.getSecondValue());
            }
        }

        // Cleared before any mask loading finishes, so a second call in the meantime uses
        // constants.
        firstApply = false;
        colorSlider.setProgress(cQuery.getColor());

        Completable masks = Completable.complete();
        if (!show3dBrows) {
            shapeSlider.setProgress(cQuery.getSecondValue());
        } else if (descriptor != null) {
            applyMaskState(
                    descriptor.get3dShape(),
                    descriptor.getArch(),
                    descriptor.getThickness(),
                    descriptor.getLeftRight(),
                    descriptor.getTopBottom(),
                    descriptor.getMaskIndex(),
                    descriptor.getFirstFlag(),
                    descriptor.getSecondFlag(),
                    descriptor.getArchValue(),
                    descriptor.getThicknessValue()
            );
        } else {
            masks = applyMaskDefaults(false);
        }

        final SkuController.ColorQuery appliedQuery = cQuery;
        // The pair is stored only after the masks finish applying; errors go to RxJava's default
        // error consumer.
        addDisposable(masks
                .subscribe(() -> applyQuery(appliedQuery), io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    private void applyQuery(SkuController.ColorQuery cQuery) throws Exception {
        storeSliderValues((float) cQuery.getColor(), (float) cQuery.getSecondValue());
    }

    /**
     * Picks the PatternMode key the same way applyInitialValues does and stores the pair as ints.
     */
    private void storeSliderValues(float colorV, float shapeV) {
        final YMKPrimitiveData.Pattern p = skuUnit.getPattern().getDescriptor();
        if (p.get3dInfo().isEnabled()) {
            putPatternValues(PatternMode.THREE_D, (int) colorV, (int) shapeV);
        } else if (isOriginalMode()) {
            putPatternValues(isPerfectMode() ? PatternMode.PERFECT_USER : PatternMode.SKU_USER, (int) colorV, (int) shapeV);
        } else {
            putPatternValues(isPerfectMode() ? PatternMode.PERFECT_DESIGN : PatternMode.SKU_DESIGN, (int) colorV, (int) shapeV);
        }

        new ArrayList<>().add((int) colorV);
    }

    /**
     * With userLaunch set, the perfect and 3D branches ignore stored pairs and use defaults. The
     * SKU branches always start from the stored pair and then apply the controller's active
     * values. Non-3D patterns set both sliders and finish at once. 3D patterns set the color
     * slider only for perfect mode with userLaunch, then load mask defaults.
     */
    private Completable restoreDefaults(final boolean userLaunch) {
        SkuController.ColorQuery query;

        YMKPrimitiveData.Pattern p = skuUnit.getPattern().getDescriptor();
        boolean show3DBrows = p.get3dInfo().isEnabled();

        if (show3DBrows) {
            final EyebrowPair values = getPatternValues(PatternMode.THREE_D);

            query = new SkuController.ColorQuery.ColorQueryBuilder()
                    .setColor(userLaunch || values == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dColor() : values.first)
                    .setSecondValue(userLaunch || values == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape() : values.second)
                    .build();

            putPatternValues(PatternMode.THREE_D, query.getColor(), query.getSecondValue());
        } else if (isOriginalMode()) {
            if (isPerfectMode()) {
                final EyebrowPair values = getPatternValues(PatternMode.PERFECT_USER);

                query = new SkuController.ColorQuery.ColorQueryBuilder()
                        .setColor(userLaunch || values == null ? originalStartValue : values.first)
                        .setSecondValue(userLaunch || values == null ? originalEndValue : values.second)
                        .build();

                putPatternValues(PatternMode.PERFECT_USER, query.getColor(), query.getSecondValue());
            } else {
                final EyebrowPair values = getPatternValues(PatternMode.SKU_USER);

                query = new SkuController.ColorQuery.ColorQueryBuilder()
                        .setColor(values != null ? values.first : originalStartValue)
                        .setSecondValue(values != null ? values.second : originalEndValue)
                        .build();

                query = skuUnit.applyActiveValues(query);

                putPatternValues(PatternMode.SKU_USER, query.getColor(), query.getSecondValue());
            }
        } else {
            if (isPerfectMode()) {
                final EyebrowPair values = getPatternValues(PatternMode.PERFECT_DESIGN);
                query = new SkuController.ColorQuery.ColorQueryBuilder()
                        .setColor(userLaunch || values == null ? artDesignStartValue : values.first)
                        .setSecondValue(userLaunch || values == null ? artDesignEndValue : values.second)
                        .build();

                putPatternValues(PatternMode.PERFECT_DESIGN, query.getColor(), query.getSecondValue());
            } else {
                final EyebrowPair values = getPatternValues(PatternMode.SKU_DESIGN);
                query = new SkuController.ColorQuery.ColorQueryBuilder()
                        .setColor(values != null ? values.first : artDesignStartValue)
                        .setSecondValue(values != null ? values.second : artDesignEndValue)
                        .build();

                query = skuUnit.applyActiveValues(query);

                putPatternValues(PatternMode.SKU_DESIGN, query.getColor(), query.getSecondValue());
            }
        }

        if (!show3DBrows) {
            colorSlider.setProgress(query.getColor());
            shapeSlider.setProgress(query.getSecondValue());
            return Completable.complete();
        } else {
            if (isPerfectMode() && userLaunch) {
                colorSlider.setProgress(query.getColor());
            }

            return applyMaskDefaults(userLaunch);
        }
    }

    // ------------ Palette Handling ---------------
    private void submitPalettes(final List<SkuController.ColorSku> colors) {
        paletteAdapter = new EyebrowsPaletteAdapter(getActivity(), colors);
        skuHelper.attachItem(paletteAdapter);

        paletteAdapter
                .setClickListener(
                        EyebrowsPaletteAdapter.ViewType.NONE.ordinal(),
                        c -> onNonePaletteClicked(c)
                );
        paletteAdapter
                .setClickListener(
                        EyebrowsPaletteAdapter.ViewType.COLOR.ordinal(),
                        c -> onPaletteClicked(c)
                );
    }

    private boolean onNonePaletteClicked(BaseRecyclerAdapter.BaseViewHolder c) {
        selectNonePalette(c);
        return true;
    }

    /**
     * A click on the selected palette is ignored. Otherwise the sliders are shown and the palette
     * is selected.
     */
    private boolean onPaletteClicked(BaseRecyclerAdapter.BaseViewHolder c) {
        if (paletteAdapter.getSelectedPosition() != c.getAdapterPosition()) {
            logApplyEvent();
            showSliders();
            paletteAdapter.setSelectedPosition(c.getAdapterPosition());
            selectPalette(paletteAdapter.getSelectedItem().getSku());
        }
        return true;
    }

    /**
     * The none items of both grids come here. When the clicked position differs from the selected
     * palette position, it resets to that position with a render and updates the tab bars.
     */
    private void selectNonePalette(BaseRecyclerAdapter.BaseViewHolder c) {
        if (paletteAdapter.getSelectedPosition() != c.getAdapterPosition()) {
            logApplyEvent();
            resetSelection(c.getAdapterPosition(), true);
            saveLookState();
        }
    }

    /**
     * skipPatternReload picks the 3D defaults for the two sliders. With init set, the palette grid
     * is rebuilt from the controller. It ends in the none state without rendering.
     */
    private void resetToDefault(boolean skipPatternReload, boolean init) {
        final SkuController.ColorQuery cQuery = new SkuController.ColorQuery.ColorQueryBuilder()
                .setColor(getDefaultColor(skipPatternReload, isOriginalMode()))
                .setSecondValue(getDefaultShape(skipPatternReload, isOriginalMode()))
                .build();

        colorSlider.setProgress(cQuery.getColor());
        shapeSlider.setProgress(cQuery.getSecondValue());

        if (init) {
            submitPalettes(skuUnit.getPalettes());
            colorGridView.setAdapter(paletteAdapter);
        }

        resetSelection(0, false);
    }

    private void resetSelection(int ci, boolean patternReload) {
        reloadPatternsFor(ci);
        applyNone(patternReload);
    }

    /**
     * The pattern load is subscribed without being tracked, so applyNone in resetSelection runs
     * before the patterns arrive.
     */
    private void reloadPatternsFor(final int ci) {
        paletteAdapter.setSelectedPosition(ci);

        releaseFeatureRoom();
        Single.fromCallable((Callable<List>) () -> getPaletteList())
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> submitPatternsAsync(list)))
                .toCompletable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        RxObservers.fromAction(() -> selectPaletteIndex(ci)));
    }

    private List getPaletteList() throws Exception {
        return paletteAdapter.buildPatternList(skuUnit);
    }

    private SingleSource submitPatternsAsync(List list) throws Exception {
        return patternAdapter.loadItems(list);
    }

    /**
     * Selects the first pattern, clears pendingReload, and scrolls both grids to the chosen
     * positions.
     */
    private void selectPaletteIndex(final int ci) throws Exception {
        patternAdapter.setSelectedPosition(0);
        pendingReload = false;

        RecyclerViewHelper.scrollToPosition(colorGridView, ci);
        RecyclerViewHelper.scrollToPosition(patternGridView, 0);
    }


    /**
     * Selects none in the controller, pushes its palette and pattern into Stylist and saves their
     * guids. It renders only when apply is set, then hides the sliders.
     */
    private void applyNone(boolean apply) {
        skuUnit.selectNone();

        Stylist.getInstance().setPalette(skuUnit.getPalette());
        Stylist.getInstance().setPattern(skuUnit.getPattern());

        saveMakeupState(skuUnit.getPattern().getGuid(), skuUnit.getPalette().getGuid());

        if (apply) {
            Stylist.getInstance().resetApplyState();
            updatePreview(true, true);
        }

        hideSliders();

    }

    private void hideSliders() {
        stopPage();
        showControls();
    }

    private void showControls() {
        // INVISIBLE rather than GONE, so the sliders keep their layout space.
        colorSlider.setVisibility(View.INVISIBLE);
        shapeSlider.setVisibility(View.INVISIBLE);
    }

    private void showSliders() {
        colorSlider.setVisibility(View.VISIBLE);
        shapeSlider.setVisibility(View.VISIBLE);
    }

    /**
     * No pattern hides both sliders; otherwise the controller decides which sliders show.
     */
    private void updateSliderVisibility() {
        if (skuUnit.getPattern() == SkuController.PatternData.NONE) {
            showControls();
        } else {
            skuUnit.updateSliders();
        }
    }

    // ------------ Color List Handling ---------------
    private Completable loadColorGrid(final boolean forceEffect, final boolean hasPreviewItem) {
        Session session = startSession();

        return Single.fromCallable((Callable<List>) () -> getPalettes())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(list -> onColorsLoaded(forceEffect, hasPreviewItem, list))
                .doFinally(session::close);
    }

    private List getPalettes() throws Exception {
        return skuUnit.getPalettes();
    }

    /**
     * Installs a new palette adapter and selects the controller's palette, falling back to
     * position 0. When the grid has items, it loads the selected palette's colors.
     */
    private CompletableSource onColorsLoaded(boolean forceEffect, boolean hasPreviewItem, List list) throws Exception {
        submitPalettes(list);
        colorGridView.setAdapter(paletteAdapter);

        selectCurrentPalette(skuUnit.getPalette());

        if (paletteAdapter.getItemCount() > 0) {
            return loadPaletteColors(paletteAdapter.getSelectedItem().getSku(), forceEffect, hasPreviewItem);
        } else {
            return Completable.complete();
        }
    }

    /**
     * Loads the controller's patterns into the existing adapter, then reselects and reapplies the
     * current pattern on the main thread.
     */
    private void reloadPatterns() {
        patternAdapter.loadItems(skuUnit.getPatterns())
                .toCompletable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        RxObservers.fromAction(() -> onPatternRefreshed()));
    }

    private void onPatternRefreshed() throws Exception {
        final YMKPrimitiveData.Pattern patternDescription = skuUnit.getPattern().getDescriptor();
        syncPatternSelection(patternDescription);

        selectPattern(skuUnit.getPattern(), false);
    }

    /**
     * Compares by reference, so an equal but distinct task does not count.
     */
    protected boolean isCurrentTask(BeautifierTaskInfo taskInfo) {
        return pendingTask != null && pendingTask == taskInfo;
    }

    /**
     * The none state always selects position 0. Otherwise it selects the guid's position, or
     * position 1 when the guid is missing and the grid has more than one item. Example: three
     * items and an absent guid → position 1; a single item → selection left unchanged.
     */
    private void syncPatternSelection(YMKPrimitiveData.Pattern d) {
        if (setupButtons()) {
            patternAdapter.setSelectedPosition(0);
            return;
        }
        String curId = d.getGuid();
        int index = patternAdapter.indexOf(curId);

        if (index == -1) {
            if (patternAdapter.getItemCount() > 1) {
                index = 1;
            } else {
                return;
            }
        }

        patternAdapter.setSelectedPosition(index);
        scrollPatternIntoView(index);
    }

    /**
     * Scrolls only when the index is not fully visible. The scroll is posted so it runs after the
     * pending layout. The grid must use a LinearLayoutManager.
     */
    private void scrollPatternIntoView(final int index) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) patternGridView.getLayoutManager();
        int start = layoutManager.findFirstCompletelyVisibleItemPosition();
        int end = layoutManager.findLastCompletelyVisibleItemPosition();

        if (index < start || index > end) {
            patternGridView.post(() -> scrollPatternGridTo(index));
        }
    }

    private void scrollPatternGridTo(final int index) {
        patternGridView.scrollToPosition(index);
    }

    /**
     * A palette not found in the adapter selects position 0.
     */
    private void selectCurrentPalette(SkuController.ColorSku currentSku) {
        int currentIndex = paletteAdapter.indexOf(currentSku);
        if (currentIndex == -1) {
            currentIndex = 0;
        }

        paletteAdapter.setSelectedPosition(currentIndex);

        // auto scroll
        scrollPaletteIntoView(currentIndex);
    }

    /**
     * Scrolls only when the index is not fully visible; posted like the pattern grid scroll.
     */
    private void scrollPaletteIntoView(final int index) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) colorGridView.getLayoutManager();
        int start = layoutManager.findFirstCompletelyVisibleItemPosition();
        int end = layoutManager.findLastCompletelyVisibleItemPosition();

        if (index < start || index > end) {
            colorGridView.post(() -> scrollPaletteGridTo(index));
        }
    }

    private void scrollPaletteGridTo(final int index) {
        colorGridView.scrollToPosition(index);
    }

    /**
     * Reads the palette guid from the status's eyebrow style, or returns an empty string when
     * there is none.
     */
    private static String getPaletteGuid() {
        final DataEditCenter.StyleDescriptor style = StatusManager.getCurrent().getDataEdit().getEyebrow();
        return style != null ? style.getPaletteGuid() : "";
    }

    // ------------ Style Handling ---------------

    // called when seek bar updated
    private void saveMakeupOnSeekBar() {
        if (skuUnit == null) {
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] SkuUnit is null!");
            return;
        }

        SkuController.PatternData currentPattern = skuUnit.getPattern();
        SkuController.ColorSku currentPalette = skuUnit.getPalette();

        if (currentPattern == null || currentPalette == null) {
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] patternHolder: " + currentPattern);
            Log.debug("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] paletteHolder: " + currentPalette);
            return;
        }

        saveMakeupState(currentPattern.getId(), currentPalette.getId());
    }

    /**
     * Missing or empty ids return false without saving, except in the none state, where they are
     * stored as given. The guids are written to the status and the descriptor is rebuilt.
     */
    private boolean saveMakeupState(String patternGUID, String paletteGUID) {
        if (patternGUID == null || paletteGUID == null || patternGUID.isEmpty() || paletteGUID.isEmpty()) {
            if (!setupButtons()) {
                Log.debug("EyebrowsPanel", "[saveMakeupState]", new Throwable("patternGUID or paletteGUID is null. "
                        + "patternGUID: " + patternGUID
                        + ",paletteGUID: " + paletteGUID
                ));
                return false;
            }
        }

        setPatternGuid(patternGUID);
        setPaletteGuid(paletteGUID);

        updateStyleDescriptor();
        return true;
    }

    /**
     * Builds the eyebrow descriptor from slider positions. The first palette color's intensity is
     * set to the color slider value. 3D patterns add arch, thickness and placement, converted from
     * progress through ValueScale.toValue, plus the stored mask fields. The none state replaces
     * everything with an empty descriptor using -1 intensity and shape. The result always replaces
     * the eyebrow in the edit center.
     */
    private void updateStyleDescriptor() {
        int color = colorSlider.getProgress();
        int shape = shapeSlider.getProgress();

        DataEditCenter dataEdit = getDataEditCenter();
        List<YMKPrimitiveData.MakeupColor> result = PanelDataCenter.getColors(skuUnit.getPalette().getDescriptor());
        if (!CollectionUtils.isEmpty(result)) {
            YMKPrimitiveData.MakeupColor perfectColor = result.get(0);
            perfectColor.setIntensity(color);
        }

        DataEditCenter.StyleDescriptor style;

        boolean show3dBrows = skuUnit.getPattern().getDescriptor().get3dInfo().isEnabled();
        if (show3dBrows) {
            style = new DataEditCenter.StyleDescriptor(skuUnit.getPalette().getSkuGuid(),
                    skuUnit.getPattern().getGuid(),
                    skuUnit.getPalette().getGuid(),
                    result,
                    color,
                    ValueScale.toValue(archSlider.getProgress()),
                    ValueScale.toValue(thicknessSlider.getProgress()),
                    ValueScale.toValue(leftRightSlider.getProgress()),
                    ValueScale.toValue(topBottomSlider.getProgress()),
                    shape,
                    pendingPaletteIndex,
                    archValue,
                    thicknessValue,
                    firstFlag,
                    secondFlag);
        } else {
            style = new DataEditCenter.StyleDescriptor(skuUnit.getPalette().getSkuGuid(),
                    skuUnit.getPattern().getGuid(),
                    skuUnit.getPalette().getGuid(),
                    result,
                    color,
                    shape);
        }


        if (setupButtons()) {
            style = new DataEditCenter.StyleDescriptor(SkuManager2.NO_SKU,
                    SkuController.PatternData.NONE.getId(),
                    SkuController.ColorSku.NONE.getId(),
                    Collections.emptyList(),
                    -1.0F,
                    -1);
        }

        dataEdit.setEyebrow(style);
    }

    private static void setPatternGuid(String pattenrGUID) {
        StatusManager.getCurrent().setSingleName(pattenrGUID);
    }

    private static void setPaletteGuid(String paletteGUID) {
        StatusManager.getCurrent().setEditName(paletteGUID);
    }

    private boolean isPerfectMode() {
        return skuUnit.isPerfect();
    }

    /**
     * Compares the selected pattern's mode id with ORIGINAL's; any other mode counts as art
     * design.
     */
    private boolean isOriginalMode() {
        YMKPrimitiveData.Pattern p = skuUnit.getPattern().getDescriptor();
        return p.getModeInfo().getModeId() == YMKPrimitiveData.EyebrowMode.ORIGINAL.getModeId();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return skuListener;
    }

    // ------------ Pattern Values ---------------

    private void initDefaultPatternsValues() {
        final DataEditCenter.StyleDescriptor vMode = getDataEditCenter().getStyle() != null ? getDataEditCenter().getStyle() : null;
        if (vMode != null) {
            boolean original = "Eyebrow_general".equals(getDataEditCenter().getStyle().getPatternGuid());
            boolean show3dBrows = getDataEditCenter().getStyle().is3d();
            int cVal = (int) getDataEditCenter().getStyle().getColorIntensity();
            int sVal = !show3dBrows ? getDataEditCenter().getStyle().getShape() : getDataEditCenter().getStyle().get3dShape();

            EyebrowPair perfectUser = new EyebrowPair(original ? cVal : originalStartValue, original ? sVal : originalEndValue);
            EyebrowPair perfectDesign = new EyebrowPair(original ? artDesignStartValue : cVal, original ? artDesignEndValue : sVal);

            EyebrowPair skuUser = perfectUser;
            EyebrowPair skuDesign = perfectDesign;

            EyebrowPair _3d = new EyebrowPair(!show3dBrows ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dColor() : cVal,
                    !show3dBrows ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape() : sVal);

            patternValues.put(PatternMode.PERFECT_USER, perfectUser);
            patternValues.put(PatternMode.PERFECT_DESIGN, perfectDesign);
            patternValues.put(PatternMode.SKU_USER, skuUser);
            patternValues.put(PatternMode.SKU_DESIGN, skuDesign);

            patternValues.put(PatternMode.THREE_D, _3d);
        } else {
            EyebrowPair perfectUser = new EyebrowPair(originalStartValue, originalEndValue);
            EyebrowPair perfectDesign = new EyebrowPair(artDesignStartValue, artDesignEndValue);

            EyebrowPair skuUser = perfectUser;
            EyebrowPair skuDesign = perfectDesign;

            EyebrowPair _3d = new EyebrowPair(YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dColor(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefault3dShape());

            patternValues.put(PatternMode.PERFECT_USER, perfectUser);
            patternValues.put(PatternMode.PERFECT_DESIGN, perfectDesign);
            patternValues.put(PatternMode.SKU_USER, skuUser);
            patternValues.put(PatternMode.SKU_DESIGN, skuDesign);

            patternValues.put(PatternMode.THREE_D, _3d);
        }
    }

    /**
     * Only existing keys are replaced; a key never seeded stays absent.
     */
    private void putPatternValues(PatternMode patternMode, int value1, int value2) {
        if (patternValues.containsKey(patternMode)) {
            patternValues.put(patternMode, new EyebrowPair(value1, value2));
        }
    }

    /**
     * A missing key falls back to PERFECT_DESIGN; before seeding this returns null.
     */
    private EyebrowPair getPatternValues(PatternMode patternMode) {
        if (patternValues.containsKey(patternMode)) {
            return patternValues.get(patternMode);
        }
        return patternValues.get(PatternMode.PERFECT_DESIGN);
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    @Override
    protected void onSkuClosed() {
        super.onSkuClosed();

        Log.debug("EyebrowsPanel", "onFineTunePageClosed");

        if (!isCompareAvailable()) {
            selectTab(TabCategory.COLOR);
        }

        saveLookState();
    }

    /**
     * first holds the color intensity and second the shape, as stored by putPatternValues.
     */
    public static class EyebrowPair extends Pair<Integer, Integer> {
        public EyebrowPair(Integer first, Integer second) {
            super(first, second);
        }
    }
}
