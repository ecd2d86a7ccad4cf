package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.checks.Preconditions;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.Subscribers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PrioritizedTask;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewAnimationUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerCallbacks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.photopicker.PhotoPickerDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import ui.dialogs.BusyIndicatorDialog;

public class FaceContourPanel extends EditingSessionPanel {

    /**
     * Holds the selected SKU with its palette and pattern holders; nearly every method reads it,
     * so initSkuController must run in onActivityCreated before the adapters, the style unit and
     * the colour picker are built.
     */
    protected SkuController skuController;
    /**
     * Shows the palettes in SKU mode and keeps the selected palette's colours and intensities; it
     * starts hidden and applyPanelMode hides it again outside SKU mode.
     */
    private PerfectStyleUnit styleUnit;
    /**
     * The SKU the palette adapter was last built for; applyPanelMode compares it with
     * SkuMetadata.isSame to skip the palette query when the SKU has not changed.
     */
    private SkuMetadata currentMetadata;
    private ViewFlipper categoryFlipper;
    private FaceContourPaletteAdapter paletteAdapter;
    private FaceContourPatternAdapter patternAdapter;
    private RecyclerView paletteRecycler;
    private RecyclerView patternRecycler;
    /**
     * Helper views built in initCancelToken that show SKU info, the brand palette, the colour
     * choices and the shimmer; its palette click switches to the colour tab.
     */
    private FaceContourViews cancelToken;
    /**
     * Seek bar 0 of the SKU builder; a user change writes its progress as the intensity of the
     * highlight item's selected colour.
     */
    private SeekBarUnit highlightSeekBar;
    /**
     * Seek bar 1 of the SKU builder; a user change writes its progress as the intensity of the
     * contour item's selected colour.
     */
    private SeekBarUnit contourSeekBar;
    private ColorPickerUnit colorPicker;
    /**
     * The current status's contour state, refreshed by resetStatusSession; its loaded flag decides
     * whether the style unit is given the held pattern or the stored intensity map.
     */
    private ContourColorState contourState;
    /**
     * True when the template being prepared came from a download; applyPalettes then keeps the
     * template's pattern and palette instead of the first palette.
     */
    private boolean fromTemplateDownload;
    private View tabContainer;
    private FeatureTabUnit tabUnit;
    /**
     * Set by markInitializing at the end of applyPanelMode and cleared by clearInitializing when
     * the fetch chain finishes or one of its queries comes back empty.
     */
    private boolean initializing;
    /**
     * Checker for this panel; fetchPatternsAndApply and PatternFetchCallback.onDone stop when it
     * does not pass.
     */
    private final PromisedTaskUtils.TokenTask tokenTask = PermissionChecker.create(this);
    /**
     * Replaced by restoreFlags from the activity and handed back in onPanelReset, so its one-shot
     * flags outlive a panel reset.
     */
    private PanelFlags panelFlags = new PanelFlags();
    /**
     * False while a template's stored selection does not match its palette; the next series change
     * then loads with DONT_SELECT_ITEMS once and sets it back to true.
     */
    private boolean selectionsValid = true;

    /**
     * Tab taps pass their interactive flag on, so in SKU mode the style unit gets switchCategory
     * for user taps and setCategory otherwise.
     */
    private final FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab() {
        @Override
        public void onTabSelected(View v, int key, boolean interactive) {
            selectCategory(Category.PATTERN, interactive);
        }
    };

    private final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
        @Override
        public void onTabSelected(View v, int key, boolean interactive) {
            selectCategory(Category.COLOR, interactive);
        }
    };

    /**
     * The tabs are in Category order (PATTERN, then COLOR), so a tab index maps to
     * Category.values()[index], as restoreHistory and onPaletteClick rely on.
     */
    private final List<FeatureTabUnit.Tab> tabs = Arrays.asList(patternTab, colorTab);

    /**
     * Always active; activate shows the series panel outside SKU mode and the recommend panel in
     * it, reset shows the colour panel outside SKU mode and the pattern panel in it.
     * getSkuPanelMode returns it.
     */
    private final SkuPanel.SkuPanelChangeListener panelChangeListener = new SkuPanel.SkuPanelActions() {
        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public void activate() {
            if (!skuController.isSkuMode()) {
                skuController.showSkuSeriesPanel();
                return;
            }
            skuController.showRecommendPanel();
        }

        @Override
        public void reset() {
            if (!skuController.isSkuMode()) {
                skuController.showColorPanel();
                return;
            }
            skuController.showPatternPanel();
        }
    };

    /**
     * Gives each colour that has no texture of its own the neutral pattern at its index, in place
     * (the first colour the first pattern, and so on); colours past the patterns stay as they are.
     */
    public static void mergeColors(List<YMKPrimitiveData.Color> colors, List<String> neutralPatterns) {
        // A null list on either side leaves the colours untouched.
        if (colors == null || neutralPatterns == null) {
            return;
        }
        // The loop stops at the shorter list; with 3 colours and 2 neutral patterns only the first
        // two colours can change.
        for (int i = 0; i < colors.size() && i < neutralPatterns.size(); i++) {
            final YMKPrimitiveData.Color color = colors.get(i);
            // Null entries and colours that already have a texture id are skipped; the result of
            // withTextureId is stored back with set, so the list must support set.
            if (color != null && TextUtils.isEmpty(color.getTextureId())) {
                colors.set(i, color.withTextureId(neutralPatterns.get(i)));
            }
        }
    }

    /**
     * Called for every user edit (seek bars, pattern taps, style changes) to mark that makeup was
     * applied.
     */
    static void onUserAction() {
        logApplyEvent();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected Completable prepareTemplate(final TemplateSetting template) {
        return applyTemplate(skuController).flatMapCompletable(flag -> applyTemplateInternal(template, flag));
    }

    private CompletableSource applyTemplateInternal(final TemplateSetting template, Boolean buildPreview) throws Exception {
        // Recorded first because applyPalettes, reached later through applyPanelMode, reads it to
        // keep the template's own palette and pattern.
        fromTemplateDownload = template.getSource() instanceof DownloadUseUtils.UseTemplate;
        colorPicker.setSkuGuid(skuController.getSelectedSku().getGuid());
        // For a colour picker selection the palette's colours are queried asynchronously and
        // pushed into the palette adapter's sub palette rows when they arrive; the subscription is
        // kept with the panel's disposables.
        if (template.getSource() instanceof ColorPickerUnit.ColorPickerSelection) {
            final YMKPrimitiveData.Palette palette = skuController.getPaletteHolder().getItem();
            addDisposable(PanelDataCenter.queryColors(palette).subscribe(colors -> applyColorSubPalette(palette, colors)));
        }
        // An invalid selection updates the SKU to its default, derives the category title while
        // the holders are still set, loads without selecting items and then clears the
        // controller's selection.
        selectionsValid = hasValidSelection();
        if (!selectionsValid) {
            skuController.updateSku(false, SkuController.SkuUpdate.DEFAULT);
            prepareSelection();
            applyPanelMode(InitMode.DONT_SELECT_ITEMS);
            skuController.clearSelection();
        } else {
            // A valid selection first rewrites both session items for the selected SKU; the mode
            // is BUILD_IMAGE when the preview must be built, RESTORE_SKU_EXPIRED when the saved
            // palette is no longer among the controller's palettes, else RESTORE.
            saveMakeupState(skuController.getSelectedSku());
            prepareSelection();
            applyPanelMode(buildPreview.booleanValue() ? InitMode.BUILD_IMAGE
                    : isSkuExpired() ? InitMode.RESTORE_SKU_EXPIRED : InitMode.RESTORE);
        }
        applyAltSku(skuController);

        // The seek bar container is shown for every template, whatever mode was chosen.
        findViewOf(R.id.seekBarContainer).setVisibility(View.VISIBLE);
        return Completable.complete();
    }

    private void applyColorSubPalette(YMKPrimitiveData.Palette palette, List colors) throws Exception {
        // The raw list from the query is handed on as is, keyed by the palette's guid.
        paletteAdapter.updateColors(colors, palette.getGuid());
    }

    /**
     * True when nothing was saved, when both items share one palette and pattern and a palette is
     * held, when the held palette has one colour, or when it has one colour index and the pattern
     * stored at the subtype's position is the one already saved.
     */
    private boolean hasValidSelection() {
        if (TextUtils.isEmpty(getContourHolder().getPaletteGuid()) && TextUtils.isEmpty(getHighlightHolder().getPaletteGuid())) {
            return true;
        }
        if (isSameColorSelection() && skuController.getPaletteHolder() != ColorSku.NONE) {
            return true;
        }
        if (skuController.getPaletteHolder().getItem().getColorCount() == 1) {
            return true;
        }
        if (skuController.getPaletteHolder().getColorIndexes().size() == 1) {
            // getItemSubType returns CONTOUR in this class, so the CONTOUR position and the
            // contour item are the ones compared.
            int position = (getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT
                    : TemplateConsts.PatternPosition.CONTOUR).getValue();
            // blockingGet runs the pattern query on the calling thread and waits for its result.
            List<String> patternIds = (List) PanelDataCenter.queryPatternGuids(skuController.getPaletteHolder().getId(),
                    skuController.getPaletteHolder().getSubPalette(),
                    Collections.singletonList(Integer.valueOf(position)), null).blockingGet();
            DataEditCenter.ColorItem colorItem = getItemSubType() == ItemSubType.HIGHLIGHT ? getHighlightHolder() : getContourHolder();
            // An empty query result counts as invalid; otherwise only the first pattern guid is
            // compared with the saved one.
            return !CollectionUtils.isEmpty(patternIds) && patternIds.get(0).equals(colorItem.getPatternGuid());
        }
        return false;
    }

    /**
     * True only when a palette guid is saved and no palette of the controller has that id; for
     * example a saved guid "p9" with controller palettes "p1" and "p2" is expired.
     */
    private boolean isSkuExpired() {
        DataEditCenter.DataEditItem colorItem = getPrimaryHolderItem();
        if (colorItem == null || TextUtils.isEmpty(colorItem.getPaletteGuid())) {
            return false;
        }

        String oldColorSkuId = colorItem.getPaletteGuid();
        for (ColorSku colorSku : skuController.getPalettes()) {
            if (oldColorSkuId.equals(colorSku.getId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void maybeResetStylist(ImageStateChangedEvent event) {
        // Only a real state change with a session restores the controller; the restore's errors go
        // to an empty consumer, so a failed restore leaves the panel as it was.
        super.maybeResetStylist(event);
        SessionState session = event.getSessionState();
        if (event.isStateChanged() && session != null) {
            addDisposable(skuController.restoreSession(session, getItemSubType())
                    .subscribe(this::restoreHistory, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }
    }

    private void restoreHistory() throws Exception {
        // Reloads with HISTORY_CHANGE, then reselects the current tab's category without user
        // interaction so the panels and the flipper match the restored state.
        applyPanelMode(InitMode.HISTORY_CHANGE);
        selectCategory(Category.values()[tabUnit.getSelectedIndex()], false);
        applyAltSku(skuController);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_contour, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The order is needed: the pattern recycler is found before its adapter is built, seek
        // bars exist before the SKU builder registers them, the controller exists before the
        // adapters bind to its panel, and the colour picker comes last because it reads both
        // adapters.
        super.onActivityCreated(savedInstanceState);

        patternRecycler = (RecyclerView) findViewOf(R.id.patternRecyclerView);

        resetStatusSession();
        restoreFlags();
        initCategoryFlipper();
        initSeekBars();
        initSkuController();
        initPaletteAdapter();
        bindPaletteRecycler();
        initPatternAdapter();
        bindPatternRecycler();
        initPerfectStyleUnit();
        initCancelToken();
        ensureSelectionExists();
        initColorPicker();
    }

    @Override
    protected void onPanelReset() {
        // The flags are handed to the activity before the base reset, so restoreFlags can take
        // them back afterwards.
        getCallbacks().putPanelState(getBeautyMode(), panelFlags);
        super.onPanelReset();
    }

    /**
     * Reinitialises the contour state and the flags and runs a stylist task with noBuffer set; the
     * callback only logs success, failure and completion.
     */
    public void initRecommendationAndFlags() {
        Log.info("FaceContourPanel", "initRecommendationAndFlags");
        resetStatusSession();
        restoreFlags();
        prepareStylist(true, new CallbackAdapter() {
            @Override
            public void onSuccess(Object o) {
                onBufferReady((BeautifierTaskInfo) o);
            }

            public void onBufferReady(BeautifierTaskInfo info) {
                Log.info("FaceContourPanel", "initImageBuffer succeed");
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("FaceContourPanel", "initImageBuffer error", t);
            }

            @Override
            public void onComplete() {
                Log.info("FaceContourPanel", "initImageBuffer finish");
            }
        });
    }

    private void resetStatusSession() {
        // The state is initialised and then read back, so contourState is the state the current
        // status holds after the reset.
        StatusManager.getCurrent().getCurrentStatus().initContourColorState();
        contourState = StatusManager.getCurrent().getCurrentStatus().getContourColorState();
    }

    private void restoreFlags() {
        // Falls back to fresh flags when the activity has none stored for face contour.
        panelFlags = getCallbacks().getPanelState(getBeautyMode()) != null ?
                (PanelFlags) getCallbacks().getPanelState(getBeautyMode()) :
                new PanelFlags();
    }

    private void initColorPicker() {
        // Used by onCompareStart and onCompareEnd to show and hide the comparison with the picked
        // colours.
        final ColorPickerUnit.EditCompareHandler pickerBridge = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerCallbacks() {
            @Override
            public void updateColors(List colors) {
                // The picker hands over an untyped list, cast here to colour infos.
                onColorsChanged((List<YMKPrimitiveData.ColorInfo>) colors);
            }

            /**
             * Writes the picked colors into the palette slots of the selected color SKU and
             * previews them.
             */
            void onColorsChanged(List<YMKPrimitiveData.ColorInfo> colors) {
                ColorSku colorSku = skuController.getPaletteHolder();
                // Colours are written only when the palette has sub pattern indices and there is
                // one picked colour per index; otherwise only the seek bars, sub palette rows and
                // preview refresh.
                if (!CollectionUtils.isEmpty(colorSku.getSubPatternIndices()) && colorSku.getSubPatternIndices().size() == colors.size()) {
                    List<YMKPrimitiveData.ColorInfo> currentColors = colorSku.getData().getColors();
                    // A palette without loaded colours has them queried on this thread and copied,
                    // so the slots below can be set.
                    if (CollectionUtils.isEmpty(currentColors)) {
                        currentColors = new ArrayList<>((Collection) PanelDataCenter.queryColors(colorSku.getData()).blockingGet());
                    }
                    int size = colorSku.getSubPatternIndices().size();
                    // Two equal indices mean highlight and contour share one palette slot. The
                    // selected picked colour goes into that slot, and one deep copy is made per
                    // palette intensity; with indices [2, 2] and intensities [40, 70] the first
                    // copy has slot 2 at 40, the second at 70.
                    if (size == 2 && colorSku.getSubPatternIndices().get(0).equals(colorSku.getSubPatternIndices().get(1))) {
                        int selectIndex = colorPicker.getSelectedIndex();
                        List<List<YMKPrimitiveData.ColorInfo>> colorLists = new ArrayList<>();
                        currentColors.set(colorSku.getSubPatternIndices().get(selectIndex), colors.get(selectIndex));
                        for (int index = 0; index < colorSku.getData().getIntensities().size(); ++index) {
                            List<YMKPrimitiveData.ColorInfo> cloned = new ArrayList<>();
                            for (YMKPrimitiveData.ColorInfo c : currentColors) {
                                cloned.add(new YMKPrimitiveData.ColorInfo(c));
                            }
                            cloned.get(colorSku.getSubPatternIndices().get(index))
                                    .setIntensity(colorSku.getData().getIntensities().get(index).intValue());
                            colorLists.add(cloned);
                        }
                        // In HIGHLIGHT_CONTOUR applyColorLists gives the first copy to the
                        // highlight item and the second to the contour item.
                        applyColorLists(colorLists);
                    } else {
                        // Distinct indices map picked colour i to slot indices[i]; with indices
                        // [0, 3] and picked colours a and b, slot 0 becomes a and slot 3 becomes
                        // b.
                        for (int i = 0; i < colors.size(); ++i) {
                            currentColors.set(colorSku.getSubPatternIndices().get(i), colors.get(i));
                        }
                        applyColorItems(currentColors);
                    }
                }
                // After any write the seek bars, an open sub palette and the preview (with a
                // buffer reset) follow the new colours.
                refreshSeekBars();
                if (paletteAdapter.isSubPaletteOpen()) {
                    paletteAdapter.updateColors(colorSku.getData().getColors(),
                            colorSku.getData().getGuid());
                }

                updatePreview(true, true);
            }

            @Override
            public Completable commitColors() {
                // The picker's selected index picks the palette slot through the sub pattern
                // indices, and the session stores the selected colour for that slot before the
                // palette is saved.
                ColorSku colorSku = skuController.getPaletteHolder();
                int skinTone = colorSku.getSubPatternIndices().get(colorPicker.getSelectedIndex());
                ColorPickerSession.getInstance().updateColor(colorSku.getSkuType(), colorSku.getId(), skinTone,
                        getSelectedColors().get(colorPicker.getSelectedIndex()));
                return saveColorsCompletable();
            }

            @Override
            public void resetColors() {
                // Resetting only seeds the picker manager's state when none is stored yet; see
                // applyColorState.
                applyColorState();
            }

            /**
             * Once uploaded, the picked colors are the palette's own, so the rows drop their
             * hand-picked overrides.
             */
            @Override
            public void onUploaded() {
                paletteAdapter.resetCustomColors();
            }

            /**
             * Closing the picker applies and saves the picked colors.
             */
            @Override
            public void onPickerVisibilityChanged(int visibility) {
                if (visibility != View.VISIBLE) {
                    onApply();
                }
            }

            /**
             * Face contour palettes have no patterns, shimmer or 3D brow to adjust in the picker,
             * so these have nothing to apply.
             */
            @Override
            public Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern) {
                return Completable.complete();
            }

            @Override
            public Completable applyShimmer(int first, int second, int third, int fourth, int fifth, int sixth, int varyLipColor) {
                return Completable.complete();
            }

            @Override
            public Completable apply3dBrow(int arch, int thickness, int definition, int headLocation, int tailLocation) {
                return Completable.complete();
            }

            @Override
            public void onColorEdited() {
                refreshSeekBars();
            }

            @Override
            public void openPhotoPicker() {
                new PhotoPickerDialog(getActivity(), false).show();
            }

            /**
             * Face contour has no SKU sets to upload.
             */
            @Override
            public Completable requestSkuSetUpload() {
                return Completable.error(new UnsupportedOperationException("face contour has no sku set"));
            }

            void onApply() {
                // Colours are taken from a fresh DataEditCenter holding the picker manager's
                // colours; the busy session opened here is closed in doFinally whatever the
                // outcome.
                final ColorSku colorSku = skuController.getPaletteHolder();
                final PatternData patternData = skuController.getPatternHolder();
                final List<YMKPrimitiveData.ColorInfo> colors = getActiveColors(buildDataEdit().getHighlight(),
                        buildDataEdit().getContour());
                final Session session = openSession();

                // Colour i is saved as applied under slot subPatternIndices[i], so the palette
                // needs at least as many sub pattern indices as there are colours.
                for (int i = 0; i < colors.size(); ++i) {
                    int skinTone = colorSku.getSubPatternIndices().get(i);
                    ColorPickerSession.getInstance().saveApplied(colorSku.getSkuType(), colorSku.getId(), skinTone, colors.get(i));
                }

                // Order: save the palette and commit the selection, then save the pending state as
                // custom colours, then on the main thread clear the stored states; clearing runs
                // only on success, and errors are logged.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyAndSave(colors, colorSku, patternData))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> fetchCachedColors(colorSku)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> deleteColorPicks(colorSku), RxUtils.LOG_ERROR));
            }

            private CompletableSource applyAndSave(List<YMKPrimitiveData.ColorInfo> colors, ColorSku colorSku,
                    PatternData patternData) throws Exception {
                // An empty colour list saves nothing and completes at once.
                if (!CollectionUtils.isEmpty(colors)) {
                    updateColorPicker(colors);
                    // The selection is written on the main thread after the palette save
                    // completes, because onColorsChanged updates views.
                    return saveColorsCompletable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable((Runnable) () -> saveSelection(colors, colorSku, patternData)));
                }
                return Completable.complete();
            }

            private void saveSelection(List<YMKPrimitiveData.ColorInfo> colors, ColorSku colorSku, PatternData patternData) {
                // Writes the colours into the session and preview, then commits the picker manager
                // state for this palette, pattern and sub pattern.
                onColorsChanged(colors);
                ColorPickerManager.getInstance().commitState(colorSku.getId(), patternData.getId(), colorSku.getSubPatternId());
            }

            private CompletableSource fetchCachedColors(ColorSku colorSku) throws Exception {
                // Observable.just rejects null, so a missing pending state fails the chain, and
                // the subscriber in onApply logs it.
                return Observable.just(ColorPickerManager.getInstance()
                        .getPendingState(colorSku.getId(), colorSku.getSubPatternId()))
                        .flatMapCompletable(state -> toPanelData(state));
            }

            private CompletableSource toPanelData(ColorPickerManager.ColorPickerState state) throws Exception {
                // Saves the pending state's colours as custom colours for its palette and pattern
                // guids.
                return PanelDataCenter.saveCustomColors(
                        state.getPaletteGuid(),
                        state.getPatternGuid(),
                        PanelDataCenter.toColorList((Iterable) state.getColors())
                );
            }

            private void deleteColorPicks(ColorSku colorSku) throws Exception {
                // Runs only after both saves succeed, dropping the picker manager's states for
                // this palette and sub pattern.
                ColorPickerManager.getInstance().clearStates(colorSku.getId(), colorSku.getSubPatternId());
            }

            @Override
            public void onCompareStart() {
                // Compares against a DataEditCenter carrying the picked colours, showing only the
                // colours that match the current selection.
                pickerBridge.showCompareWithColors(colorPicker, buildDataEdit(),
                        getActiveColors(buildDataEdit().getHighlight(), buildDataEdit().getContour()));
            }

            @Override
            public void onCompareEnd() {
                pickerBridge.hideCompare(colorPicker);
            }

            @Override
            public void openCamera() {
                // Needs a selected row in both adapters; the palette guid is sent both as the SKU
                // item guid and as the palette guid.
                YMKPrimitiveData.Palette color = paletteAdapter.getSelectedItem()
                        .getColorSku().getItem();
                YMKPrimitiveData.Pattern pattern = patternAdapter.getSelectedItem()
                        .getPatternData().getItem();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuController.getSelectedSku().getGuid())
                        .putExtra("SkuItemGuid", color.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", color.getGuid())
                        .putExtra("subPalette", skuController.getPaletteHolder().getSubPalette())
                        .putExtra("subType", getItemSubType().getId())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                );
            }

            Completable saveColorsCompletable() {
                // A visible style unit gets the picked colours and the selected index first, so it
                // shows them before the palette is saved.
                if (styleUnit.isShown()) {
                    final List<YMKPrimitiveData.ColorInfo> currentColors = colorPicker.getColors();
                    styleUnit.setIntensity(colorPicker.getSelectedIndex());
                    styleUnit.updateColorsAndSelection((Iterable) currentColors);
                }
                // The selected palette's sub palette row is opened when it has one.
                if (paletteAdapter.hasSubPalette(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.openSubPalette(paletteAdapter.getSelectedPosition());
                }
                final List<YMKPrimitiveData.ColorInfo> colors = colorPicker.getColors();
                final List indexes = skuController.getPaletteHolder().getColorIndexes();
                final YMKPrimitiveData.Palette color = skuController.getPaletteHolder().getItem();
                // The pattern saved with the palette is the one stored on the primary item, not
                // the pattern adapter's selection.
                final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(getPrimaryHolderItem().getPatternGuid());
                // Without colour indices the picked colours replace the palette's colours
                // outright.
                if (CollectionUtils.isEmpty(indexes)) {
                    color.setColors(colors);
                } else {
                    // With indices the default colours are copied and picked colour i goes to slot
                    // indexes[i]; with indexes [1, 4] and picked a (30) and b (60), slots 1 and 4
                    // become a and b and the intensities become [30, 60].
                    final List<YMKPrimitiveData.ColorInfo> cloneColor = new ArrayList<>((Collection) PanelDataCenter
                            .getDefaultColors(color).blockingGet());
                    for (int i = 0; i < colors.size(); ++i) {
                        cloneColor.set((Integer) indexes.get(i), colors.get(i));
                    }

                    int selectIndex = colorPicker.getSelectedIndex();
                    cloneColor.set((Integer) indexes.get(selectIndex), colors.get(selectIndex));
                    color.setColors(cloneColor);
                    color.setColorIndexes(indexes);
                    final List<Integer> alphas = new ArrayList<>();
                    for (YMKPrimitiveData.ColorInfo c : colors) {
                        alphas.add(Integer.valueOf(c.getIntensity()));
                    }
                    color.setIntensities(alphas);
                }
                // The returned completable saves the changed palette with the pattern, the
                // session's face info and this beauty mode.
                return PanelDataCenter.saveCustomPalette(
                        skuController.getPaletteHolder().getItem(),
                        pattern,
                        getEditSession().getFaceInfo(),
                        getBeautyMode());
            }

            private void setColorAt(DataEditCenter.ColorItem colorItem, YMKPrimitiveData.ColorInfo color) {
                // Replaces the colour at the item's colour index in a copy and stores the copy
                // back on the item; an empty colour list stays empty.
                List<YMKPrimitiveData.ColorInfo> data = new ArrayList<>(colorItem.getColors());
                for (int i = 0; i < data.size(); ++i) {
                    data.set(colorItem.getColorIndex(), color);
                }
                colorItem.setColors(data);
            }

            DataEditCenter buildDataEdit() {
                // Starts from a copy of the edit session and adds the picker manager's colours for
                // the held palette, pattern and sub palette; with none stored the copy is returned
                // unchanged.
                final YMKPrimitiveData.Palette color = skuController.getPaletteHolder().getItem();
                final YMKPrimitiveData.Pattern pattern = skuController.getPatternHolder().getItem();
                final DataEditCenter dataEditCenter = new DataEditCenter(getEditSession());
                final List<YMKPrimitiveData.ColorInfo> colors = ColorPickerManager.getInstance()
                        .getColors(color.getGuid(), pattern.getGuid(), skuController.getPaletteHolder().getSubPalette());
                if (!CollectionUtils.isEmpty(colors)) {
                    // One picked colour goes to the primary item, which is the contour item in
                    // this class; two or more put colour 0 on the highlight item and colour 1 on
                    // the contour item.
                    if (colors.size() < 2) {
                        final DataEditCenter.ColorItem primaryHolder = getPrimaryHolderItem();
                        // setColorAt changes the session's own item, which is then also set on the
                        // copy.
                        setColorAt(primaryHolder, colors.get(0));
                        if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                            dataEditCenter.setHighlight(primaryHolder);
                        } else {
                            dataEditCenter.setContour(primaryHolder);
                        }
                    } else {
                        final DataEditCenter.ColorItem highlightHolder = getHighlightHolder();
                        final DataEditCenter.ColorItem contourHolder = getContourHolder();
                        setColorAt(highlightHolder, colors.get(0));
                        setColorAt(contourHolder, colors.get(1));
                        dataEditCenter.setHighlight(highlightHolder);
                        dataEditCenter.setContour(contourHolder);
                    }
                }
                return dataEditCenter;
            }

            void applyColorState() {
                // Nothing happens without a primary item or when a state already exists for its
                // palette, pattern and sub palette.
                final DataEditCenter.ColorItem primaryItem = getPrimaryHolderItem();
                if (primaryItem == null) {
                    return;
                }
                if (!ColorPickerManager.getInstance().hasState(primaryItem.getPaletteGuid(), primaryItem.getPatternGuid(),
                        skuController.getPaletteHolder().getSubPalette())) {
                    ColorPickerManager.ColorPickerState opState = ColorPickerManager.getInstance()
                            .getState(primaryItem.getPaletteGuid(), skuController.getPaletteHolder().getSubPalette());
                    ImmutableList.Builder<YMKPrimitiveData.ColorInfo> opColors = ImmutableList.builder();
                    // A palette-wide state with as many colours as the selection supplies the
                    // colours, each copied but keeping the current intensity; e.g. stored red (80)
                    // with current intensity 40 becomes red (40). Otherwise the current colours
                    // are used.
                    if (opState != null && opState.getColors().size() == getSelectedColors().size()) {
                        for (int i = 0; i < opState.getColors().size(); ++i) {
                            YMKPrimitiveData.ColorInfo newC = new YMKPrimitiveData.ColorInfo((YMKPrimitiveData.ColorInfo) opState.getColors().get(i));
                            newC.setIntensity(getSelectedColors().get(i).getIntensity());
                            opColors.add(newC);
                        }
                    } else {
                        opColors.addAll(getSelectedColors());
                    }
                    // The seeded state is keyed by beauty mode, palette, pattern and sub palette,
                    // so hasState finds it the next time.
                    ColorPickerManager.ColorPickerState state = new ColorPickerManager.ColorPickerState.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(primaryItem.getPaletteGuid())
                            .setPatternGuid(primaryItem.getPatternGuid())
                            .setSubPalette(skuController.getPaletteHolder().getSubPalette())
                            .setColors(opColors.build())
                            .build();
                    ColorPickerManager.getInstance().putState(state);
                }
            }
        });
        // The seek bars are attached before the picker is filled, so its intensity control works
        // on them from the start.
        colorPicker.setSeekBarUnits(highlightSeekBar, contourSeekBar);
        colorPicker.setIntensityEnabled(true);
        updateColorPicker(getSelectedColors());
    }

    private List<YMKPrimitiveData.ColorInfo> getSelectedColors() {
        // The colours shown in the picker, from the session's current highlight and contour items.
        return getActiveColors(getHighlightHolder(), getContourHolder());
    }

    private List<YMKPrimitiveData.ColorInfo> getActiveColors(DataEditCenter.ColorItem highlightItem, DataEditCenter.ColorItem contourItem) {
        List<YMKPrimitiveData.ColorInfo> colors = new ArrayList<>();
        // Row 0 of both adapters is the none row, so colours are matched only when a real palette
        // and pattern are selected; otherwise the primary item's whole colour list is returned as
        // it is.
        if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() > 0) {
            final ColorSku colorSku = paletteAdapter.getSelectedItem().getColorSku();
            final PatternData patternData = patternAdapter.getSelectedItem().getPatternData();
            // Each item contributes its selected colour only when its palette and pattern are the
            // selected ones, giving 0 to 2 colours, highlight first; e.g. only the contour item
            // matching yields just the contour colour.
            if (!TextUtils.isEmpty(highlightItem.getPaletteGuid())
                    && !TextUtils.isEmpty(highlightItem.getPatternGuid())
                    && highlightItem.getPaletteGuid().equals(colorSku.getId())
                    && highlightItem.getPatternGuid().equals(patternData.getId())) {
                colors.add(highlightItem.<YMKPrimitiveData.ColorInfo>getColors().get(highlightItem.getColorIndex()));
            }
            if (!TextUtils.isEmpty(contourItem.getPaletteGuid())
                    && !TextUtils.isEmpty(contourItem.getPatternGuid())
                    && contourItem.getPaletteGuid().equals(colorSku.getId())
                    && contourItem.getPatternGuid().equals(patternData.getId())) {
                colors.add(contourItem.<YMKPrimitiveData.ColorInfo>getColors().get(contourItem.getColorIndex()));
            }
        } else {
            colors = getPrimaryHolderItem().getColors();
        }
        return colors;
    }

    private void updateColorPicker(List<YMKPrimitiveData.ColorInfo> colors) {
        // The picker shows only with colours and a primary item whose SKU status is not NO_SKU;
        // otherwise it is hidden.
        if (!CollectionUtils.isEmpty(colors) && getPrimaryHolderItem().getSkuStatus() != SkuManager2.NO_SKU) {
            colorPicker.setColors(colors);
            colorPicker.setVisible(true);

            // A selected index past the new list falls back to 0, e.g. index 1 when only one
            // colour is left.
            if (colorPicker.getSelectedIndex() >= colors.size()) {
                colorPicker.setSelectedIndex(0);
            }
        } else {
            colorPicker.setVisible(false);
        }
    }

    public static int intensityFrom(DataEditCenter.ColorItem colorNode, List<YMKPrimitiveData.ColorInfo> colors) {
        if (!CollectionUtils.isEmpty(colors)) {
            int selectIndex = colorNode.getColorIndex();
            // The intensity of the colour at the item's colour index, or 50 when the list is
            // empty, the index is -1 or past the end; index 1 of a one-colour list gives 50.
            return selectIndex != -1 && selectIndex < colors.size() ? colors.get(selectIndex).getIntensity() : 50;
        }
        return 50;
    }

    private void initSeekBars() {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean isTracking) {
                Log.d("FaceContourPanel", "[onProgressChanged] progress:" + progress
                        + " fromUser:" + fromUser
                        + " isTracking:" + isTracking);

                // Only user changes write intensities; programmatic setProgress calls from
                // refreshSeekBars do not.
                if (fromUser) {
                    FaceContourPanel.onUserAction();
                    DataEditCenter.ColorItem colorItem = getHighlightHolder();
                    // The new list copies only references, so setIntensity also changes the colour
                    // object the highlight item already holds.
                    List<YMKPrimitiveData.ColorInfo> colors = new ArrayList<>(colorItem.getColors());
                    if (!CollectionUtils.isEmpty(colors)) {
                        // An item with colour index -1 keeps its colours and only gets the copied
                        // list back.
                        if (colorItem.getColorIndex() > -1) {
                            colors.get(colorItem.getColorIndex()).setIntensity(progress);
                        }
                        colorItem.setColors(colors);
                    }
                    // In SKU mode the style unit gets the selected colours, so its palette row
                    // shows the new intensity.
                    if (skuController.isSkuMode()) {
                        styleUnit.updateColors((Iterable) getSelectedColorList());
                    }
                    // The preview keeps the buffer during a drag and resets it only once tracking
                    // ends, e.g. on release.
                    updatePreview(false, !isTracking);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        // The seek bar's listener runs its work through an editor task that shows the processing
        // text.
        highlightSeekBar.setListener(ActivityTaskFactory.forEditor(this)
                .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .execute());

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean isTracking) {
                Log.d("FaceContourPanel", "[onProgressChanged] progress:" + progress
                        + " fromUser:" + fromUser
                        + " isTracking:" + isTracking);

                // Mirrors the highlight bar but writes the contour item's selected colour.
                if (fromUser) {
                    FaceContourPanel.onUserAction();
                    DataEditCenter.ColorItem colorItem = getContourHolder();
                    List<YMKPrimitiveData.ColorInfo> colors = new ArrayList<>(colorItem.getColors());
                    if (!CollectionUtils.isEmpty(colors)) {
                        if (colorItem.getColorIndex() > -1) {
                            colors.get(colorItem.getColorIndex()).setIntensity(progress);
                        }
                        colorItem.setColors(colors);
                    }
                    if (skuController.isSkuMode()) {
                        styleUnit.updateColors((Iterable) getSelectedColorList());
                    }
                    updatePreview(false, !isTracking);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);
        contourSeekBar.setListener(ActivityTaskFactory.forEditor(this)
                .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .execute());
    }

    private boolean hasActiveSelection() {
        // In SKU mode the style unit's palette decides; otherwise a palette row past the none row
        // must be selected.
        if (skuController.isSkuMode()) {
            return styleUnit.hasPaletteSelected();
        } else {
            return paletteAdapter != null && paletteAdapter.getSelectedPosition() > 0;
        }
    }

    private void refreshSeekBars() {
        // Seek bars get values only with an active selection; this never hides them.
        if (hasActiveSelection()) {
            DataEditCenter.ColorItem highlightNode = getHighlightHolder();
            DataEditCenter.ColorItem contourNode = getContourHolder();
            // The subtype comes from the palette and pattern, unless the style unit reports one in
            // SKU mode.
            ItemSubType type = currentSubType(skuController);
            if (skuController.isSkuMode() && styleUnit.getSubType() != null) {
                type = styleUnit.getSubType();
            }
            // Each bar is set only when its item has a palette guid; HIGHLIGHT_CONTOUR needs both,
            // so with only the highlight item set neither bar changes.
            if (type == ItemSubType.HIGHLIGHT_CONTOUR && !TextUtils.isEmpty(highlightNode.getPaletteGuid()) && !TextUtils.isEmpty(contourNode.getPaletteGuid())) {
                highlightSeekBar.setProgress(intensityFrom(highlightNode, highlightNode.getColors()));
                contourSeekBar.setProgress(intensityFrom(contourNode, contourNode.getColors()));
            } else if (type == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlightNode.getPaletteGuid())) {
                highlightSeekBar.setProgress(intensityFrom(highlightNode, highlightNode.getColors()));
            } else if (type == ItemSubType.CONTOUR && !TextUtils.isEmpty(contourNode.getPaletteGuid())) {
                contourSeekBar.setProgress(intensityFrom(contourNode, contourNode.getColors()));
            }
        }
    }

    @Override
    public void onItemCountChanged(SkuController controller, int skuTab) {
        super.onItemCountChanged(controller, skuTab);

        // On SKU tab 0 the manual button is invisible, keeping its layout space; other tabs show
        // it.
        int newVisibility = skuTab == 0 ? View.INVISIBLE : View.VISIBLE;
        ViewGroupHelper.of(getView(), Integer.valueOf(R.id.editingManualButton)).setVisibility(newVisibility);

        cancelToken.showSkuInfo(controller);
    }

    private void initCategoryFlipper() {
        categoryFlipper = (ViewFlipper) findViewOf(R.id.categoryFlipper);
        // The flipper fades between the pattern and colour pages.
        categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());

        tabContainer = findViewOf(R.id.tabContainerView);
        // The tab unit takes its tabs from this panel's list, in Category order.
        tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return FaceContourPanel.this.tabs;
            }
        };
        tabUnit.init();
    }

    private void setTabContainerVisibility(int newVisibility) {
        tabContainer.setVisibility(newVisibility);
    }

    /**
     * 返回对应这个色系的pattern列表
     */
    private List<PatternData> getPatternsFor(final YMKPrimitiveData.Palette colorPrimitive) {
        // The pattern guids stored for the palette are queried from the readable database with no
        // source type and each is wrapped with the selected SKU.
        List<PatternData> result = new ArrayList<>();
        List<String> patternGuidList = ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getReadableDatabase(),
                colorPrimitive.getGuid(), (YMKPrimitiveData.SourceType) null);
        if (!CollectionUtils.isEmpty(patternGuidList)) {
            for (String patternGuid : patternGuidList) {
                result.add(new PatternData(skuController.getSelectedSku(), patternGuid));
            }
        }
        // With no stored patterns the controller's own patterns are used.
        return result.isEmpty() ? skuController.getPatterns() : result;
    }

    private void restoreDefaultSelection() {
        // Only the colour tab title changes: it is derived from row 1 (the first real row) of each
        // adapter when present, else from the controller's first item or the default; nothing is
        // selected.
        YMKPrimitiveData.Palette color;
        if (paletteAdapter.getDataCount() > 1) {
            color = paletteAdapter.getItemAt(1).getColorSku().getItem();
        } else {
            color = firstOrDefault(skuController.getPalettes(), YMKPrimitiveData.Palette.DEFAULT);
        }
        YMKPrimitiveData.Pattern pattern;
        if (patternAdapter.getDataCount() > 1) {
            pattern = patternAdapter.getItemAt(1).getPatternData().getItem();
        } else if (skuController.isSkuMode()) {
            pattern = firstOrDefault(skuController.getPatterns(), YMKPrimitiveData.Pattern.DEFAULT);
        } else {
            pattern = firstOrDefault(getPatternsFor(color), YMKPrimitiveData.Pattern.DEFAULT);
        }
        updateCategoryTitle(pattern, color);
    }

    private static <V, IH extends SkuController.SkuProduct<V>> V firstOrDefault(List<IH> list, V defaultItem) {
        // The first product's item, or the default for an empty list.
        return !list.isEmpty() ? list.get(0).getItem() : defaultItem;
    }

    private void updateCategoryTitle(YMKPrimitiveData.Pattern pattern, YMKPrimitiveData.Palette color) {
        // A one-colour palette titles the tab contour or highlight by its pattern's first mask:
        // CONTOUR gives the contour title, any other position, including no masks, gives the
        // highlight title. A palette with more colours gets the colour title.
        final boolean isCustomOrDefaultColor = color.getColorCount() == 1;
        final int text;
        if (isCustomOrDefaultColor) {
            final List<YMKPrimitiveData.Mask> maskList = PanelDataCenter.getMasks(pattern.getGuid());
            YMKPrimitiveData.Mask.Position position = !maskList.isEmpty() ? maskList.get(0).getPosition()
                    : YMKPrimitiveData.Mask.Position.NONE;
            text = position == YMKPrimitiveData.Mask.Position.CONTOUR
                    ? R.string.face_contour_category_contour : R.string.face_contour_category_highlight;
        } else {
            text = R.string.face_contour_category_color;
        }
        View view = tabUnit.getTabView(colorTab);
        // The text goes to every direct TextView child of the colour tab's view.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                View child = vg.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setText(text);
                }
            }
        }
    }

    private void selectCategory(Category category, boolean interactive) {
        // In SKU mode the style unit changes category first, then the recommend panel is shown
        // when enabled, else the pattern or colour panel.
        if (skuController.isSkuMode()) {
            styleUnit.beforeCategoryChange();
            if (interactive) {
                styleUnit.switchCategory(category);
            } else {
                styleUnit.setCategory(category);
            }
            if (category == Category.PATTERN) {
                if (skuController.isRecommendEnabled()) {
                    skuController.showRecommendPanel();
                } else {
                    skuController.showPatternPanel();
                }
            } else {
                if (skuController.isRecommendEnabled()) {
                    skuController.showRecommendPanel();
                } else {
                    skuController.showColorPanel();
                }
            }
        } else {
            // Outside SKU mode the pattern category also shows the SKU info.
            if (category == Category.PATTERN) {
                skuController.showPatternPanel();
                cancelToken.showSkuInfo(skuController);
            } else {
                skuController.showColorPanel();
            }
        }
        // In SKU mode the flipper always shows the pattern page, since the style unit shows the
        // colours; otherwise the category's ordinal is the page.
        int currentDisplayChild = skuController.isSkuMode() ? Category.PATTERN.ordinal() : category.ordinal();
        if (categoryFlipper.getDisplayedChild() != currentDisplayChild) {
            categoryFlipper.setDisplayedChild(currentDisplayChild);
        }
        scrollToCategory(category);
    }

    private void scrollToCategory(Category category) {
        // The palette recycler is null until bindPaletteRecycler runs, in which case nothing
        // scrolls.
        final RecyclerView recycler = category != Category.PATTERN ? paletteRecycler : patternRecycler;
        if (recycler != null) {
            // SKU-mode colours are scrolled by the style unit; otherwise the recycler scrolls to
            // its adapter's selected row.
            if (skuController.isSkuMode() && category != Category.PATTERN) {
                styleUnit.scrollToSelected();
            } else {
                RecyclerViewHelper.scrollToPosition(recycler, ((BaseRecyclerAdapter) recycler.getAdapter()).getSelectedPosition());
            }
        }
    }

    private void initPerfectStyleUnit() {
        styleUnit = new PerfectStyleUnit(this, Preconditions.checkNotNull(getView()), getItemSubType());
        // Hidden at first; applyPanelMode and the SKU mode decide when it shows.
        styleUnit.hide();
        styleUnit.setStyleUnitListener(new PerfectStyleUnit.StyleUnitListener() {
        });
        styleUnit.setOnStyleChangedListener(new PerfectStyleUnit.StyleChangedListener() {
            @Override
            public void onStyleChanged(PerfectStyleUnit.PaletteState paletteState, boolean byPalette) {
                Log.info("FaceContourPanel", "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + paletteState.getColorSku().getGuid());
                FaceContourPanel.onUserAction();

                // Both branches select the palette and rebuild with BUILD_IMAGE; only a
                // non-expired palette also refreshes the colour choices.
                if (isSkuExpired()) {
                    applySkuPalette(paletteState.getColorSku());
                    fetchPatternsAndApply(InitMode.BUILD_IMAGE, byPalette);
                } else {
                    applySkuPalette(paletteState.getColorSku());
                    fetchPatternsAndApply(InitMode.BUILD_IMAGE, byPalette);
                    syncColorCancelToken();
                }
            }
        });
        styleUnit.setOnColorSelectedListener(new PerfectStyleUnit.ColorSelectedListener() {
            @Override
            public void onColorSelected(int skinToneIndex) {
                // Seek bars refresh on every pick, but the picker's index changes only when it
                // differs.
                refreshSeekBars();
                if (colorPicker.getSelectedIndex() == skinToneIndex) {
                    return;
                }
                colorPicker.setSelectedIndex(skinToneIndex);
            }
        });
        styleUnit.setOnVisibilityChangedListener(new PerfectStyleUnit.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                refreshSeekBars();
                // The tab container is hidden while the style unit is visible and shown otherwise.
                setTabContainerVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        styleUnit.setPaletteActionListener(new PerfectStyleUnit.PaletteActionListener() {
            @Override
            public boolean isActive() {
                // Active only when a real pattern row (past the none row) is selected.
                return patternAdapter.hasSelection() &&
                        !isNoPatternSelected();
            }

            @Override
            public void activate() {
                // Selects the style unit's palette and the first real pattern row, saves the
                // pattern into the items and hands it to the style unit.
                applySkuPalette(styleUnit.getState().getColorSku());
                patternAdapter.setSelectedPosition(1);
                PatternData patternData = patternAdapter.getSelectedItem().getPatternData();
                skuController.selectPattern(patternData);
                Log.info("FaceContourPanel", "onNoPattern patternSavingResult: " + savePattern(patternData).name());
                applyPatternSelection(skuController.getPatternHolder());
            }

            @Override
            public void reset() {
                applyPatternSelection(skuController.getPatternHolder());
            }
        });
        styleUnit.setResetListener(new PerfectStyleUnit.ResetListener() {
            @Override
            public void onReset() {
                // Selecting the none pattern row saves the NONE pattern into the items and
                // refreshes the seek bars.
                patternAdapter.setSelectedPosition(0);
                PatternData patternData = patternAdapter.getSelectedItem().getPatternData();
                skuController.selectPattern(patternData);
                Log.info("FaceContourPanel",
                        "on Perfect palette none selected patternSavingResult: " + savePattern(patternData).name());
                refreshSeekBars();
            }
        });
    }

    protected SkuController.SkuBuilder createSkuBuilder() {
        return new SkuController.SkuBuilder(this)
                .setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
                    @Override
                    public void onSeriesChange(SkuController controller, SkuMetadata metadata, boolean skuModified) {
                        // On a series change the alternate SKU and brand palette are refreshed
                        // before the session items are rewritten for the new SKU.
                        applyAltSku(controller);
                        cancelToken.showBrandPalette(controller.isSkuMode());
                        // Compared before saveMakeupState; a changed palette or pattern reloads
                        // with BUILD_IMAGE, an unchanged one with BUILD_IMAGE_NO_APPLY, which
                        // loads the lists without applying.
                        final boolean selectionChanged = isSelectionChanged(controller);
                        if (selectionsValid) {
                            saveMakeupState(metadata);
                            applyPanelMode(selectionChanged ? InitMode.BUILD_IMAGE : InitMode.BUILD_IMAGE_NO_APPLY);
                        } else {
                            // An invalid template selection is loaded once with DONT_SELECT_ITEMS,
                            // and the flag goes back to true for later series changes.
                            selectionsValid = true;
                            applyPanelMode(InitMode.DONT_SELECT_ITEMS);
                        }
                        colorPicker.setSkuGuid(metadata.getGuid());
                    }
                })
                .setItemCallback(new SkuController.SkuItemChangeCallback() {
                    @Override
                    public void onItemChanged(SkuController controller, SkuMetadata metadata) {
                    }
                })
                .setSeekBar(0, highlightSeekBar)
                .setSeekBar(1, contourSeekBar)
                .enableSeekBars()
                .setSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    private void initSkuController() {
        skuController = createSkuBuilder().build();
    }

    private boolean shouldApplyOnInit(InitMode mode) {
        // Applies on init only for a recommending, applying mode in SKU mode with a palette or
        // pattern held, and only until the panel's first recommendation is done.
        return mode.isQueryRecommendPalettes()
                && !panelFlags.initialized.isDone()
                && mode.isDoApply()
                && skuController.isSkuMode()
                && !isNoSelection();
    }

    private boolean isSelectionChanged(SkuController controller) {
        DataEditCenter.ColorItem dataEditItem = getPrimaryHolderItem();
        // Empty guids count as "", so an empty item equals holders whose ids are "".
        String colorSkuId = TextUtils.isEmpty(dataEditItem.getPaletteGuid()) ? "" : dataEditItem.getPaletteGuid();
        String patternSkuId = TextUtils.isEmpty(dataEditItem.getPatternGuid()) ? "" : dataEditItem.getPatternGuid();
        return !colorSkuId.equals(controller.getPaletteHolder().getId())
                || !patternSkuId.equals(controller.getPatternHolder().getId());
    }

    private boolean isNoSelection() {
        // True only when the controller holds neither a palette id nor a pattern id.
        return TextUtils.isEmpty(skuController.getPaletteHolder().getId())
                && TextUtils.isEmpty(skuController.getPatternHolder().getId());
    }

    private void processPendingFlags() {
        // Arming and consuming in one call shows the first recommendation at once when the
        // conditions hold.
        armRecommendation();
        consumeRecommendation();
    }

    private void armRecommendation() {
        // Arms only before the first recommendation, in SKU mode, with something selected.
        if (!panelFlags.initialized.isDone()
                && skuController.isSkuMode()
                && !isNoSelection()) {
            panelFlags.pending.arm();
        }
    }

    private void consumeRecommendation() {
        // Consumes the pending flag once: marks the panel initialised so it is never armed again,
        // shows the face detect hint, and arms the detect hint and, when recommendation is
        // enabled, the recommend hint.
        if (panelFlags.pending.isArmed()) {
            panelFlags.pending.disarm();
            panelFlags.initialized.markDone();
            showFaceDetectHint();
            panelFlags.detectHint.arm();
            if (skuController.isRecommendEnabled()) {
                panelFlags.recommendHint.arm();
            }
        }
    }

    private void applyPalettes(List<ColorSku> result, InitMode mode) {
        // The style unit always gets the palettes; an expired SKU falls back to the controller's
        // first pattern.
        styleUnit.setPalettes(result);
        if (mode.isSkuExpired() && !CollectionUtils.isEmpty(skuController.getPatterns())) {
            styleUnit.setPattern(skuController.getPatterns().get(0));
        }
        if (mode.isQueryRecommendPalettes()) {
            // A downloaded template keeps its held pattern; on the first load the held pattern is
            // given and the state marked loaded, and the recommendation consumed; later loads
            // restore the stored intensity map.
            if (fromTemplateDownload) {
                styleUnit.setPattern(skuController.getPatternHolder());
            } else if (!contourState.isLoaded()) {
                if (!TextUtils.isEmpty(skuController.getPatternHolder().getId())) {
                    styleUnit.setPattern(skuController.getPatternHolder());
                    contourState.markLoaded();
                }
                consumeRecommendation();
            } else {
                styleUnit.setIntensityMap(contourState.getIntensities());
            }

            if (mode.isDoApply()) {
                if (fromTemplateDownload) {
                    // paletteIndexOf is 1-based and returns 0 when not found, so only a found
                    // palette whose pattern exists is selected.
                    int selectIndex = paletteIndexOf(skuController.getPaletteHolder().getId());
                    if (selectIndex > 0 && PanelDataCenter.hasPattern(skuController.getPatternHolder().getId())) {
                        styleUnit.selectPalette(selectIndex);
                    }
                } else if (!TextUtils.isEmpty(skuController.getPatternHolder().getId())) {
                    styleUnit.selectFirstPalette();
                }
                // The style unit's palette is selected, saved into the items and its colours
                // stored, and the colour choices refreshed.
                applySkuPalette(styleUnit.getState().getColorSku());
                savePalette(styleUnit.getState().getColorSku());
                applyColorItems(styleUnit.getState().getColors());
                syncColorCancelToken();
            }
        }
        // With no selection in the style unit or no held palette, the unit shows none when both
        // items are empty and restores its selection otherwise.
        if (!styleUnit.hasSelection() || TextUtils.isEmpty(skuController.getPaletteHolder().getId())) {
            if (TextUtils.isEmpty(getHighlightHolder().getPaletteGuid())
                    && TextUtils.isEmpty(getContourHolder().getPaletteGuid())) {
                styleUnit.selectNone();
            } else {
                styleUnit.restoreSelection();
            }
            syncColorCancelToken();
        }
        // Modes set up from saved settings select the held palette without notifying, then push
        // its colours and the stored intensities; an expired SKU only restores the unit's
        // selection.
        if (mode.isSetupBySetting() && !TextUtils.isEmpty(skuController.getPaletteHolder().getId())) {
            if (mode.isSkuExpired()) {
                styleUnit.restoreSelection();
            } else {
                styleUnit.selectColorSku(skuController.getPaletteHolder(), false);
                styleUnit.updateColors((Iterable) getSelectedColorList());
                styleUnit.applyIntensities(skuController.getPatternHolder(), styleUnit.getState().getIntensities());
                syncColorCancelToken();
            }
        }
    }

    private List<YMKPrimitiveData.ColorInfo> getSelectedColorList() {
        List<YMKPrimitiveData.ColorInfo> colors = new ArrayList<>();
        // When both items share a palette the highlight colour comes first, then the contour
        // colour; each is added only if its colour index is inside its list.
        if (!TextUtils.isEmpty(getHighlightHolder().getPaletteGuid())
                && !TextUtils.isEmpty(getContourHolder().getPaletteGuid())
                && getHighlightHolder().getPaletteGuid().equals(getContourHolder().getPaletteGuid())) {
            if (!CollectionUtils.isEmpty(getHighlightHolder().getColors())
                    && getHighlightHolder().getColorIndex() >= 0
                    && getHighlightHolder().getColorIndex() < getHighlightHolder().getColors().size()) {
                colors.add(getHighlightHolder().<YMKPrimitiveData.ColorInfo>getColors().get(getHighlightHolder().getColorIndex()));
            }
            if (!CollectionUtils.isEmpty(getContourHolder().getColors())
                    && getContourHolder().getColorIndex() >= 0
                    && getContourHolder().getColorIndex() < getContourHolder().getColors().size()) {
                colors.add(getContourHolder().<YMKPrimitiveData.ColorInfo>getColors().get(getContourHolder().getColorIndex()));
            }
        } else if (!CollectionUtils.isEmpty(getPrimaryHolderItem().getColors())
                && getPrimaryHolderItem().getColorIndex() >= 0
                && getPrimaryHolderItem().getColorIndex() < getPrimaryHolderItem().getColors().size()) {
            colors.add(getPrimaryHolderItem().<YMKPrimitiveData.ColorInfo>getColors().get(getPrimaryHolderItem().getColorIndex()));
        }
        return colors;
    }

    private int paletteIndexOf(String skuGuid) {
        // Counting starts at 1 because row 0 of the palette adapter is the none row; the second
        // palette gives 2, and 0 means not found.
        int index = 1;
        for (ColorSku colorSku : skuController.getPalettes()) {
            if (skuGuid.equals(colorSku.getId())) {
                return index;
            }
            index++;
        }
        return 0;
    }

    private void initPaletteAdapter() {
        // A new adapter is made each time the SKU changes, bound to the controller's SKU panel,
        // with one trigger listener per row type.
        paletteAdapter = new FaceContourPaletteAdapter(getActivity());
        new SkuUnit(skuController.getSkuPanel()).bind(paletteAdapter, getItemSubType());
        paletteAdapter.setTriggerListener(FaceContourPaletteAdapter.ViewType.NONE.ordinal(), FaceContourPanel.this::onNoneTriggered);
        paletteAdapter.setTriggerListener(FaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), FaceContourPanel.this::onPaletteTriggered);
        paletteAdapter.setTriggerListener(FaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), FaceContourPanel.this::onSubPaletteTriggered);
    }

    private boolean onNoneTriggered(BaseRecyclerAdapter.BaseViewHolder holder) {
        // Selecting none only acts when another row was selected; it resets and reloads the
        // patterns. Every trigger returns true.
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            logApplyEvent();
            resetSelection(true);
        }
        return true;
    }

    private boolean onPaletteTriggered(BaseRecyclerAdapter.BaseViewHolder holder) {
        // A new palette row selects it and rebuilds; the scroll is adjusted even when the row was
        // already selected.
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            logApplyEvent();
            selectPaletteIndex(holder.getItemPosition());
        }
        adjustPaletteScroll();
        return true;
    }

    private boolean onSubPaletteTriggered(BaseRecyclerAdapter.BaseViewHolder holder) {
        // Sub palette rows select the same way as palette rows.
        if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
            logApplyEvent();
            selectPaletteIndex(holder.getItemPosition());
        }
        adjustPaletteScroll();
        return true;
    }

    private void adjustPaletteScroll() {
        int selectIndex = paletteAdapter.getSelectedPosition();
        // Only for a selected real row inside the adapter: the selected row and its opened sub
        // palette row are highlighted, and the recycler scrolls to the later one.
        if (selectIndex > 0 && paletteAdapter.getDataCount() > selectIndex) {
            List<Integer> indexes = new ArrayList<>();
            indexes.add(Integer.valueOf(selectIndex));
            BaseColorAdapter.ColorItem colorItem = (BaseColorAdapter.ColorItem) paletteAdapter.getItemAt(selectIndex);
            int subPaletteIndex = paletteAdapter.openSubPalette(paletteAdapter.indexOfPalette(colorItem.getSku().getId()));
            // When openSubPalette returns the selected row itself, the next row is highlighted
            // instead; e.g. selected 3 and returned 3 gives [3, 4] and a scroll to 4.
            indexes.add(Integer.valueOf(subPaletteIndex == selectIndex ? selectIndex + 1 : subPaletteIndex));
            paletteAdapter.setHighlightedPositions(indexes);

            int scrollPosition = Math.max(indexes.get(0).intValue(), indexes.get(1).intValue());
            RecyclerViewHelper.scrollToPosition(paletteRecycler, scrollPosition);
        }
    }

    private boolean isNoPaletteAndNotSku() {
        // Outside SKU mode: no palette row, or only the none row, selected.
        return !skuController.isSkuMode() && paletteAdapter.getSelectedPosition() <= 0;
    }

    private boolean isSkuResetSelected() {
        return skuController.isSkuMode() && styleUnit.isResetSelected();
    }

    private boolean isSkuPaletteSelected() {
        return skuController.isSkuMode() && styleUnit.hasPaletteSelected();
    }

    private boolean isSkuNoPaletteSelected() {
        return skuController.isSkuMode() && !styleUnit.hasPaletteSelected();
    }

    private boolean isNoPatternSelected() {
        // True for the none row and for no selection (-1).
        return patternAdapter.getSelectedPosition() <= 0;
    }

    private void resetSelection(boolean updatePanelMode) {
        // NONE palette and pattern go into both items whatever the subtype, and both adapters go
        // back to the none row.
        final ColorSku colorSku = ColorSku.NONE;
        PatternData patternData = PatternData.NONE;
        skuController.clearSelection();
        savePalette(colorSku, ItemSubType.HIGHLIGHT_CONTOUR);
        savePattern(patternData, ItemSubType.HIGHLIGHT_CONTOUR);
        if (skuController.isSkuMode()) {
            styleUnit.selectNone();
        }
        patternAdapter.setSelectedPosition(0);
        paletteAdapter.setSelectedPosition(0);
        // Reloading uses UPDATE_ITEMS, which has no flags, so the pattern load only restores the
        // default title.
        if (updatePanelMode) {
            fetchPatternsAndApply(InitMode.UPDATE_ITEMS, true);
        }
        // Both seek bars are hidden, and the preview is rebuilt with a reset buffer.
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
        updatePreview(true, true);
    }

    private boolean isSameColorSelection() {
        // True when both items have the same non-empty palette guid and the same pattern; the
        // contour pattern guid must not be null there.
        DataEditCenter.ColorItem contourColor = getContourHolder();
        DataEditCenter.ColorItem highlightItem = getHighlightHolder();
        return !TextUtils.isEmpty(contourColor.getPaletteGuid())
                && !TextUtils.isEmpty(highlightItem.getPaletteGuid())
                && contourColor.getPaletteGuid().equals(highlightItem.getPaletteGuid())
                && contourColor.getPatternGuid().equals(highlightItem.getPatternGuid());
    }

    private void selectPaletteIndex(int index) {
        // Selects the row, makes its palette the held one and rebuilds with the patterns for it.
        paletteAdapter.setSelectedPosition(index);
        applySkuPalette(paletteAdapter.getSelectedItem().getColorSku());
        fetchPatternsAndApply(InitMode.BUILD_IMAGE, true);
    }

    private void applySkuPalette(ColorSku colorSku) {
        // Every palette selection from the panel is marked modified on the controller.
        skuController.selectPalette(colorSku);
        skuController.setPaletteModified(true);
    }

    private void bindPatternRecycler() {
        patternRecycler.setAdapter(patternAdapter);
    }

    private void bindPaletteRecycler() {
        paletteRecycler = (RecyclerView) findViewOf(R.id.paletteRecyclerView);
        paletteRecycler.setAdapter(paletteAdapter);
    }

    private void initPatternAdapter() {
        // The pattern adapter is built again before each pattern load by rebindPatternAdapter, so
        // listeners are set here each time.
        patternAdapter = new FaceContourPatternAdapter(this, patternRecycler);
        patternAdapter.setTriggerListener(FaceContourPatternAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                // Tapping the selected none row does nothing; another tap resets without reloading
                // the patterns.
                if (holder.getItemPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }
                FaceContourPanel.onUserAction();
                resetSelection(false);
                return true;
            }
        });

        patternAdapter.setTriggerListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                // A pattern tap is ignored when that row is already selected or no palettes are
                // loaded.
                if (holder.getItemPosition() == patternAdapter.getSelectedPosition() || paletteAdapter.getDataCount() <= 0) {
                    return true;
                }

                FaceContourPanel.onUserAction();
                onPatternSelected(holder.getItemPosition());
                return true;
            }
        });

        patternAdapter.setSecondaryListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                // Secondary taps on pattern rows, and taps with no listener for their type, return
                // false.
                return false;
            }
        });

        patternAdapter.setDefaultListener(new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                return false;
            }
        });
    }

    private void onPatternSelected(int index) {
        // Selects the row and makes its pattern the held one.
        patternAdapter.setSelectedPosition(index);
        FaceContourPatternAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
        skuController.selectPattern(patternItem.getPatternData());

        // In SKU mode a real pattern is handed to the style unit, or its stored intensities
        // restored.
        if (skuController.isSkuMode() && !TextUtils.isEmpty(skuController.getPatternHolder().getId())) {
            applyPatternSelection(skuController.getPatternHolder());
        }

        // In SKU mode with no palette held the first palette is selected and any pending
        // recommendation runs.
        if (skuController.isSkuMode() && TextUtils.isEmpty(skuController.getPaletteHolder().getId())) {
            styleUnit.selectFirstPalette();
            applySkuPalette(styleUnit.getState().getColorSku());
            processPendingFlags();
        }

        // Outside SKU mode the first real palette row is selected when none was; in SKU mode the
        // first palette is selected when the style unit has none.
        if (isNoPaletteAndNotSku()) {
            paletteAdapter.setSelectedPosition(1);
            adjustPaletteScroll();
            applySkuPalette(paletteAdapter.getSelectedItem().getColorSku());
        } else if (isSkuNoPaletteSelected()) {
            styleUnit.selectFirstPalette();
        }

        // The style unit's palette and contour colours are saved into the items before
        // updateSelectionChanges reads them.
        if (skuController.isSkuMode() && !TextUtils.isEmpty(skuController.getPatternHolder().getId())) {
            applySkuPalette(styleUnit.getState().getColorSku());
            styleUnit.applyContourColors();
            savePalette(styleUnit.getState().getColorSku());
            applyColorItems(styleUnit.getState().getColors());
        }

        updateSelectionChanges();
    }

    private void applyPatternSelection(PatternData patternData) {
        // The first pattern given to the style unit sets it; later ones restore the stored
        // intensity map instead.
        if (!contourState.isLoaded()) {
            styleUnit.setPattern(patternData);
            contourState.markLoaded();
        } else {
            styleUnit.setIntensityMap(contourState.getIntensities());
        }
    }

    private void prepareSelection() {
        // With nothing held only the default title is shown; otherwise the title follows the held
        // pattern and palette.
        if (isNoSelection()) {
            restoreDefaultSelection();
        } else {
            updateCategoryTitle(skuController.getPatternHolder().getItem(),
                    skuController.getPaletteHolder().getItem());
        }
    }

    private void applyPanelMode(final InitMode mode) {
        // Modes that fetch patterns refresh the brand palette, hide the style unit outside SKU
        // mode and, when asked, go back to the pattern tab.
        if (mode.isFetchPattern()) {
            cancelToken.showBrandPalette(skuController.isSkuMode());
            if (!skuController.isSkuMode()) {
                styleUnit.hide();
            }
            if (mode.isResetCategory()) {
                tabUnit.selectTab(patternTab);
            }
        }

        final SkuMetadata metadata = skuController.getSelectedSku();
        // The same SKU without FETCH_PALETTE skips the query and goes straight on to finishInit
        // through ensurePaletteBuffer.
        if (SkuMetadata.isSame(currentMetadata, metadata) && !mode.isFetchPalette()) {
            ensurePaletteBuffer(mode);
        } else {
            currentMetadata = metadata;
            initPaletteAdapter();
            bindPaletteRecycler();

            // Armed before the query, so the recommendation runs once the palettes arrive.
            boolean buildImage = shouldApplyOnInit(mode);
            if (buildImage) {
                panelFlags.pending.arm();
            }

            // Palettes are queried off the main thread; the busy indicator shows at once when
            // applying and after 1500 ms otherwise.
            new PrioritizedTask<Void, Void, List<ColorSku>>() {
                @Override
                protected List<ColorSku> run(Void... params) throws Throwable {
                    List<ColorSku> result = new ArrayList<>();
                    result.addAll(skuController.queryPalettes(2));
                    return result;
                }
            }.execute(new PaletteFetchCallback(mode, openSession(buildImage ? 0L : 1500L, 0)), new Void[0]);
        }
        markInitializing();
    }

    private void markInitializing() {
        initializing = true;
    }

    private void clearInitializing() {
        initializing = false;
    }

    private void ensurePaletteBuffer(final InitMode mode) {
        final long imageId = StatusManager.getCurrent().getImageId();
        // When the image buffer is not ready a stylist task builds it first, and finishInit runs
        // from its onComplete; otherwise finishInit runs at once.
        if (!StatusManager.getCurrent().getStatus(imageId).isBufferReady()) {
            Log.info("FaceContourPanel", "postFetchPalettes initImageBuffer");
            prepareStylist(false, new CallbackAdapter() {
                @Override
                public void onSuccess(Object o) {
                    onBufferReady((BeautifierTaskInfo) o);
                }

                public void onBufferReady(BeautifierTaskInfo info) {
                    Log.info("FaceContourPanel", "initImageBuffer succeed");
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("FaceContourPanel", "initImageBuffer error", t);
                }

                @Override
                public void onComplete() {
                    Log.info("FaceContourPanel", "initImageBuffer finish");
                    finishInit(mode);
                }
            });
        } else {
            finishInit(mode);
        }
    }

    private ListenableFuture<BeautifierTaskInfo> prepareStylist(boolean noBuffer, FutureCallback<BeautifierTaskInfo> callback) {
        // An empty DataEditCenter with a preview task info; noBuffer is passed through to the
        // stylist task.
        BeautifierTaskInfo info = BeautifierTaskInfo.builder().withPreview().build();
        return CallbackBinder.bind(applyStyle(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(), info)
                .setNoBuffer(noBuffer)
                .build()), callback);
    }

    private void finishInit(InitMode mode) {
        final List<ColorSku> result = skuController.getPalettes();
        final ColorSku selectSku = skuController.getPaletteHolder();
        // The held palette's row is selected and scrolled to when found; with both items empty the
        // none row is selected and NONE held; otherwise no row is selected (-1), which makes
        // onPatternsLoaded skip selection.
        final int index = paletteAdapter.indexOf(selectSku);
        if (!mode.isDontSelectPatternPalette()) {
            if (index >= 0) {
                paletteAdapter.setSelectedPosition(index);
                RecyclerViewHelper.scrollToPosition(paletteRecycler, index);
                adjustPaletteScroll();
                applySkuPalette(paletteAdapter.getSelectedItem().getColorSku());
            } else if (TextUtils.isEmpty(getHighlightHolder().getPaletteGuid())
                    && TextUtils.isEmpty(getContourHolder().getPaletteGuid())) {
                paletteAdapter.setSelectedPosition(0);
                skuController.selectPalette(ColorSku.NONE);
            } else {
                paletteAdapter.setSelectedPosition(-1);
            }
        }

        // In SKU mode the style unit is filled and selected from the fetched palettes.
        if (skuController.isSkuMode()) {
            applyPalettes(result, mode);
        }

        if (mode.isSetupBySetting()) {
            refreshSeekBars();
        }

        // Modes that fetch patterns continue the chain; others end initialising here.
        if (mode.isFetchPattern()) {
            fetchPatternsAndApply(mode, true);
        } else {
            clearInitializing();
        }
    }

    private void fetchPatternsAndApply(final InitMode mode, final boolean byPalette) {
        // The task is not started when the panel's checker does not pass.
        if (!tokenTask.pass()) {
            return;
        }
        PrioritizedTask<Void, Void, List<PatternData>> patternFetchTask = new PrioritizedTask<Void, Void, List<PatternData>>() {
            @Override
            protected List<PatternData> run(Void... params) throws Throwable {
                // With a palette selected the controller's patterns are used; otherwise the
                // palette adapter collects them.
                if (!isNoPaletteAndNotSku() && !isSkuNoPaletteSelected()) {
                    return skuController.getPatterns();
                } else {
                    return paletteAdapter.collectPatterns(skuController);
                }
            }
        };

        // The busy indicator appears if loading takes more than 1500 ms.
        patternFetchTask.execute(new PatternFetchCallback(mode, byPalette, openSession(1500L, 0)), new Void[0]);
    }

    private void initCancelToken() {
        cancelToken = new FaceContourViews(this) {
            @Override
            void onPaletteClick() {
                int tabIndex = tabUnit.getSelectedIndex();
                // No selected tab (-1) ignores the click; otherwise the colour tab is selected
                // unless it already is.
                if (tabIndex == -1) {
                    return;
                }
                if (Category.values()[tabIndex] != Category.COLOR) {
                    tabUnit.selectTab(colorTab);
                }
            }
        };
    }

    private void ensureSelectionExists() {
        DataEditCenter dataEditCenter = getEditSession();
        // Gives the session a contour item so later reads do not see null.
        if (dataEditCenter.getContour() == null) {
            dataEditCenter.setContour(new DataEditCenter.ColorItem());
        }
    }

    private void syncColorCancelToken() {
        // Only a visible style unit updates the choices; with no colours it shows the first
        // palette's colours, or none when there are no palettes.
        if (styleUnit.isShown()) {
            if (styleUnit.getState().getColors().isEmpty()) {
                cancelToken.showColorChoices(!skuController.getPalettes().isEmpty()
                        ? skuController.getPalettes().get(0).getColors()
                        : Collections.<YMKPrimitiveData.ColorInfo>emptyList());
            } else {
                cancelToken.showColorChoices(styleUnit.getState().getColors());
            }
        }
    }

    private void updateSelectionChanges() {
        ColorSku colorSku = ColorSku.NONE;
        // In SKU mode the held palette and the style unit's colours are saved; otherwise the
        // selected palette row, if any.
        if (skuController.isSkuMode()) {
            colorSku = skuController.getPaletteHolder();
            SavingResult result = savePalette(colorSku);
            applyColorItems(styleUnit.getState().getColors());
            Log.info("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + result.name());
        } else if (paletteAdapter.hasSelection()) {
            colorSku = paletteAdapter.getSelectedItem().getColorSku();
            Log.info("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + savePalette(colorSku).name());
        }

        PatternData patternData = PatternData.NONE;
        // The selected pattern row is saved when there is one.
        if (patternAdapter.hasSelection()) {
            patternData = patternAdapter.getSelectedItem().getPatternData();
            Log.info("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + savePattern(patternData).name());
        }

        // With both chosen, non-custom palettes get their intensities from the pattern data, and
        // the title, preview and seek bars follow.
        if (colorSku != ColorSku.NONE && patternData != PatternData.NONE) {
            String patternId = patternData.getId();
            String colorId = colorSku.getId();
            if (!colorSku.isCustom()) {
                List<YMKPrimitiveData.ColorInfo> colors = colorSku.getColors();
                if (!CollectionUtils.isEmpty(colorSku.getSubPatternIndices())) {
                    // With sub pattern indices, one list per intensity where only slot indices[i]
                    // takes it; colours [a, b, c], intensities [40, 70] and indices [0, 2] give
                    // [a40, b50, c50] and [a50, b50, c70].
                    applyColorLists(buildIndexedColorLists(colors,
                            (List) PanelDataCenter.querySubPaletteIntensities(patternId, colorId, colorSku.getSubPatternId()).blockingGet(),
                            colorSku.getSubPatternIndices()));
                } else {
                    // buildIntensityLists sets each colour's intensity in place (50 past the
                    // queried list), and applyColorItems then stores those colours.
                    buildIntensityLists(colors, (List) PanelDataCenter.queryIntensities(patternId, colorId).blockingGet());
                    applyColorItems(colors);
                }
            }
            if (styleUnit.isShown()) {
                syncColorCancelToken();
            }
            updateCategoryTitle(patternData.getData(), colorSku.getData());
            updatePreview(true, true);
            refreshSeekBars();
        } else if (isNoPaletteAndNotSku() || isSkuResetSelected()) {
            restoreDefaultSelection();
            updatePreview(true, true);
            refreshAfterEmpty();
        }
    }

    private void refreshAfterEmpty() {
        stopPage();
        refreshSeekBars();
    }

    private void updatePreview(final boolean noBuffer, boolean resetImageBuffer) {
        // The alternate SKU and the picker are refreshed before the task is built, so both show
        // the new selection.
        applyAltSku(skuController);
        updateColorPicker(getSelectedColors());
        // A buffer reset adds reset and refresh to the preview; seek bar drags pass false and keep
        // the buffer.
        BeautifierTaskInfo info = resetImageBuffer ? BeautifierTaskInfo.builder()
                .withReset()
                .withPreview()
                .withRefresh()
                .build()
                : BeautifierTaskInfo.builder()
                .withPreview()
                .build();
        // The task works on a copy of the session, in the face contour slot since the subtype is
        // CONTOUR in this class.
        Stylist.StylistTask.StylistTaskBuilder builder = new Stylist.StylistTask.StylistTaskBuilder(
                new DataEditCenter(getEditSession()), info);
        Stylist.StylistTask task = builder.setSlot(getItemSubType() == ItemSubType.CONTOUR
                        ? Stylist.getInstance().faceContourFeature : Stylist.getInstance().faceHighlightFeature)
                .setNoBuffer(noBuffer)
                .build();
        CallbackBinder.bind(applyStyle(task), new CallbackAdapter() {
            @Override
            public void onSuccess(Object o) {
                onBufferReady((BeautifierTaskInfo) o);
            }

            public void onBufferReady(BeautifierTaskInfo info) {
                // Each successful preview may start the pending detect and recommend hints.
                showDetectHintIfNeeded();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("FaceContourPanel", "updatePreview", t);
            }
        });
    }

    private void showDetectHintIfNeeded() {
        // Disarmed before polling, so later previews do not start another poll; the runnable
        // checks at once, then every 100 ms while the detect view is visible, and stops if the
        // panel's checker fails.
        if (panelFlags.detectHint.isArmed()) {
            panelFlags.detectHint.disarm();

            // Waits until the detect hint is gone before showing the recommendation.
            new Runnable() {
                final View detectView = findViewOf(R.id.faceContourDetectView);

                @Override
                public void run() {
                    if (!PermissionChecker.create(FaceContourPanel.this).pass()) {
                        return;
                    }
                    if (detectView.getVisibility() == View.VISIBLE) {
                        Globals.postDelayed(this, 100L);
                    } else {
                        showRecommendView();
                    }
                }
            }.run();
        }
    }

    private void showRecommendView() {
        final View recommendView = findViewOf(R.id.faceContourRecommendView);
        // Fades in over 150 ms, stays 3000 ms, then fades out and starts the shimmer once.
        recommendView.setVisibility(View.VISIBLE);
        recommendView.startAnimation(ViewAnimationUtils.fadeInWithDuration(150L));
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                recommendView.startAnimation(ViewAnimationUtils.fadeOutWithDuration(150L));
                recommendView.setVisibility(View.INVISIBLE);
                hideRecommendationFlag();
            }
        }, 3000L);
    }

    private void hideRecommendationFlag() {
        // The shimmer starts only the first time after the recommend hint was armed.
        if (panelFlags.recommendHint.isArmed()) {
            panelFlags.recommendHint.disarm();
            cancelToken.startShimmer();
        }
    }

    public static List<List<YMKPrimitiveData.ColorInfo>> buildIntensityLists(List<YMKPrimitiveData.ColorInfo> paletteColors, List<Integer> intensityData) {
        // Sets the intensities on the given colours in place and returns that same list once per
        // colour; colours [a, b, c] with intensities [20] become 20, 50, 50, and the result holds
        // the list three times.
        List<List<YMKPrimitiveData.ColorInfo>> result = new ArrayList<>();
        for (int i = 0; i < paletteColors.size(); ++i) {
            int intensity = i < intensityData.size() ? intensityData.get(i).intValue() : 50;
            paletteColors.get(i).setIntensity(intensity);
            result.add(paletteColors);
        }
        return result;
    }

    public static List<List<YMKPrimitiveData.ColorInfo>> buildIndexedColorLists(List<YMKPrimitiveData.ColorInfo> paletteColors,
            List<Integer> intensityData, List<Integer> indexData) {
        List<List<YMKPrimitiveData.ColorInfo>> result = new ArrayList<>();
        for (int i = 0; i < intensityData.size(); ++i) {
            final int indexValue = indexData.get(i).intValue();
            final List<YMKPrimitiveData.ColorInfo> colors = new ArrayList<>();
            for (int j = 0; j < paletteColors.size(); ++j) {
                final YMKPrimitiveData.ColorInfo newConfig = new YMKPrimitiveData.ColorInfo(paletteColors.get(j));
                newConfig.setIntensity(indexValue == j ? intensityData.get(i).intValue() : 50);
                colors.add(newConfig);
            }
            result.add(colors);
        }
        return result;
    }

    private SavingResult savePalette(ColorSku selectColorSku) {
        // Saves into the items the current subtype chooses.
        return savePalette(selectColorSku, currentSubType(skuController));
    }

    private SavingResult savePalette(ColorSku colorSku, ItemSubType currentSubType) {
        DataEditCenter.DataEditItem contourNode = getContourHolder();
        DataEditCenter.DataEditItem highlightNode = getHighlightHolder();
        // UNCHANGED when both items already hold this palette id; the palette's id must not be
        // null.
        if (colorSku.getId().equals(contourNode.getPaletteGuid())
                && colorSku.getId().equals(highlightNode.getPaletteGuid())) {
            return SavingResult.UNCHANGED;
        }
        // saveMakeupState replaces the items, so the holders are read again before the palette
        // guid is set.
        if (saveMakeupState(skuController.getSelectedSku()).isSuccess()) {
            contourNode = getContourHolder();
            highlightNode = getHighlightHolder();
        }
        // CONTOUR and HIGHLIGHT set one item; any other subtype sets both.
        switch (currentSubType) {
            case CONTOUR:
                contourNode.setPaletteGuid(colorSku.getId());
                break;
            case HIGHLIGHT:
                highlightNode.setPaletteGuid(colorSku.getId());
                break;
            default:
                highlightNode.setPaletteGuid(colorSku.getId());
                contourNode.setPaletteGuid(colorSku.getId());
                break;
        }
        return SavingResult.MODIFIED;
    }

    private SavingResult savePattern(PatternData patternData) {
        return savePattern(patternData, currentSubType(skuController));
    }

    private SavingResult savePattern(PatternData patternData, ItemSubType currentSubType) {
        // Works like savePalette, for the pattern guid.
        DataEditCenter.DataEditItem contourNode = getContourHolder();
        DataEditCenter.DataEditItem highlightNode = getHighlightHolder();
        if (patternData.getId().equals(contourNode.getPatternGuid())
                && patternData.getId().equals(highlightNode.getPatternGuid())) {
            return SavingResult.UNCHANGED;
        }
        if (saveMakeupState(skuController.getSelectedSku()).isSuccess()) {
            contourNode = getContourHolder();
            highlightNode = getHighlightHolder();
        }
        switch (currentSubType) {
            case CONTOUR:
                contourNode.setPatternGuid(patternData.getId());
                break;
            case HIGHLIGHT:
                highlightNode.setPatternGuid(patternData.getId());
                break;
            default:
                highlightNode.setPatternGuid(patternData.getId());
                contourNode.setPatternGuid(patternData.getId());
                break;
        }
        return SavingResult.MODIFIED;
    }

    private void applyColorLists(List<List<YMKPrimitiveData.ColorInfo>> colorListList) {
        // The items are rebuilt first, and the holders read after, so the lists go to the new
        // items.
        saveMakeupState(skuController.getSelectedSku());
        ItemSubType itemType = currentSubType(skuController);
        switch (itemType) {
            case CONTOUR:
                getContourHolder().setColors(colorListList.get(0));
                break;
            case HIGHLIGHT:
                getHighlightHolder().setColors(colorListList.get(0));
                break;
            // Both items change only when there are exactly two lists, highlight first; one list
            // in this subtype changes nothing.
            case HIGHLIGHT_CONTOUR:
                if (colorListList.size() == 2) {
                    getHighlightHolder().setColors(colorListList.get(0));
                    getContourHolder().setColors(colorListList.get(1));
                }
                break;
            default:
                break;
        }
    }

    private void applyColorItems(List<YMKPrimitiveData.ColorInfo> colors) {
        // One copied list is stored; in HIGHLIGHT_CONTOUR both items hold the same copy.
        final List<YMKPrimitiveData.ColorInfo> colorData = new ArrayList<>(colors);
        saveMakeupState(skuController.getSelectedSku());
        DataEditCenter.ColorItem contourNode = getContourHolder();
        DataEditCenter.ColorItem highlightNode = getHighlightHolder();
        ItemSubType itemType = currentSubType(skuController);
        switch (itemType) {
            case CONTOUR:
                contourNode.setColors(colorData);
                break;
            case HIGHLIGHT:
                highlightNode.setColors(colorData);
                break;
            default:
                highlightNode.setColors(colorData);
                contourNode.setColors(colorData);
                break;
        }
    }

    private SavingResult saveMakeupState(SkuMetadata metadata) {
        // Rebuilds the highlight and contour items for the given SKU, keeping their guids, colours
        // and SKU item and set guids; the colour index comes from the palette's colour indexes,
        // e.g. [2, 5] gives highlight 2 and contour 5, or 0 and 1 without indexes.
        DataEditCenter.ColorItem contourNode = getContourHolder();
        DataEditCenter.ColorItem highlightNode = getHighlightHolder();
        // With no palette held the panel's own subtype (CONTOUR here) decides.
        ItemSubType currentSubType = (skuController.getPaletteHolder() == ColorSku.NONE) ? getItemSubType() : currentSubType(skuController);
        final List<Integer> indexedPos = skuController.getPaletteHolder().getColorIndexes();
        switch (currentSubType) {
            case CONTOUR: {
                DataEditCenter.ColorItem contourColorItem = new DataEditCenter.ColorItem(metadata,
                        contourNode.getPatternGuid(), contourNode.getPaletteGuid(), contourNode.getColors(),
                        contourNode.getSkuItemGuid(), contourNode.getSkuSetGuid(),
                        0, CollectionUtils.isEmpty(indexedPos) ? 0 : indexedPos.get(0).intValue());
                getEditSession().setContour(contourColorItem);
                break;
            }
            case HIGHLIGHT: {
                DataEditCenter.ColorItem highlightColorItem = new DataEditCenter.ColorItem(metadata,
                        highlightNode.getPatternGuid(), highlightNode.getPaletteGuid(), highlightNode.getColors(),
                        highlightNode.getSkuItemGuid(), highlightNode.getSkuSetGuid(),
                        0, CollectionUtils.isEmpty(indexedPos) ? 0 : indexedPos.get(0).intValue());
                getEditSession().setHighlight(highlightColorItem);
                break;
            }
            case HIGHLIGHT_CONTOUR: {
                // A two-item subtype with exactly one colour index leaves the items as they were
                // and reports UNCHANGED.
                if (!CollectionUtils.isEmpty(indexedPos) && indexedPos.size() < 2) {
                    Log.e("FaceContourPanel", "saveMakeupState paletteColorIndexes size is wrong");
                    return SavingResult.UNCHANGED;
                }
                DataEditCenter.ColorItem highlightColorItem = new DataEditCenter.ColorItem(metadata,
                        highlightNode.getPatternGuid(), highlightNode.getPaletteGuid(), highlightNode.getColors(),
                        highlightNode.getSkuItemGuid(), highlightNode.getSkuSetGuid(),
                        0, CollectionUtils.isEmpty(indexedPos) ? 0 : indexedPos.get(0).intValue());
                DataEditCenter.ColorItem contourColorItem = new DataEditCenter.ColorItem(metadata,
                        contourNode.getPatternGuid(), contourNode.getPaletteGuid(), contourNode.getColors(),
                        contourNode.getSkuItemGuid(), contourNode.getSkuSetGuid(),
                        1, CollectionUtils.isEmpty(indexedPos) ? 1 : indexedPos.get(1).intValue());
                getEditSession().setContour(contourColorItem);
                getEditSession().setHighlight(highlightColorItem);
                break;
            }
            default:
                break;
        }
        // Every other case reports MODIFIED, including subtypes that rebuild nothing.
        return SavingResult.MODIFIED;
    }

    public static ItemSubType subTypeOf(String patternGuid) {
        // The first mask of the pattern decides: HIGHLIGHT or CONTOUR masks give that subtype, no
        // masks or any other position give HIGHLIGHT_CONTOUR.
        ItemSubType result = ItemSubType.HIGHLIGHT_CONTOUR;
        final List<YMKPrimitiveData.Mask> maskList = PanelDataCenter.getMasks(patternGuid);
        YMKPrimitiveData.Mask.Position position = !maskList.isEmpty() ? maskList.get(0).getPosition()
                : YMKPrimitiveData.Mask.Position.NONE;
        switch (position) {
            case HIGHLIGHT:
                result = ItemSubType.HIGHLIGHT;
                break;
            case CONTOUR:
                result = ItemSubType.CONTOUR;
                break;
            default:
                break;
        }
        return result;
    }

    public static ItemSubType currentSubType(SkuController from) {
        // A one-colour palette or one with a single colour index lets the pattern's mask decide;
        // otherwise both are edited. E.g. a two-colour palette without indexes gives
        // HIGHLIGHT_CONTOUR, a one-colour palette with a CONTOUR mask gives CONTOUR.
        ItemSubType result = ItemSubType.HIGHLIGHT_CONTOUR;
        List<Integer> indexedPos = from.getPaletteHolder().getColorIndexes();
        int colorCount = from.getPaletteHolder().getItem().getColorCount();
        return (!CollectionUtils.isEmpty(indexedPos) && indexedPos.size() < 2) || colorCount < 2
                ? subTypeOf(from.getPatternHolder().getId()) : result;
    }

    /**
     * The activity, which keeps the panel's flags across panel resets.
     */
    private EditViewActivity getCallbacks() {
        return getEditViewActivity();
    }

    /**
     * The activity's busy indicator, shown after showDelayMs for at least minVisibleMs.
     */
    private Session openSession(long showDelayMs, int minVisibleMs) {
        final EditViewActivity activity = getEditViewActivity();
        return activity != null ? activity.openSession(showDelayMs, minVisibleMs) : Session.NONE;
    }

    /**
     * Sets color i's intensity to intensities[i], in place; colors past the end of the
     * intensities keep theirs.
     */
    static void applyIntensities(List<? extends YMKPrimitiveData.Color> colors, List<Integer> intensities) {
        for (int i = 0; i < colors.size() && i < intensities.size(); ++i) {
            colors.get(i).setIntensity(intensities.get(i));
        }
    }

    /**
     * Copies of intensity maps, so that neither side sees the other's later changes.
     */
    static final class IntensityMaps {
        private IntensityMaps() {
        }

        static Map<PerfectStyleUnit.ContourColorType, List<Integer>> copyOf(Map<PerfectStyleUnit.ContourColorType, List<Integer>> map) {
            // Null lists stay null in the copy; every other list is copied.
            final Map<PerfectStyleUnit.ContourColorType, List<Integer>> copy = new EnumMap<>(PerfectStyleUnit.ContourColorType.class);
            for (Map.Entry<PerfectStyleUnit.ContourColorType, List<Integer>> e : map.entrySet()) {
                copy.put(e.getKey(), e.getValue() != null ? new ArrayList<>(e.getValue()) : null);
            }
            return copy;
        }
    }

    /**
     * The name the camera panels use for currentSubType.
     */
    /** Same as {@link #getSubPaletteType}: the consultation contour panel's name. */
    public static ItemSubType getContourOptions(SkuController from) {
        return getSubPaletteType(from);
    }

    /**
     * The colour lists of the contour items, as {@link #buildIntensityLists} makes them: the
     * palette's colours (copies) take the intensities of the pattern's colours (50 past their end),
     * and every entry is that one list.
     */
    public static List<List<YMKPrimitiveData.MakeupColor>> groupColors(List<YMKPrimitiveData.MakeupColor> paletteColors,
            List<? extends YMKPrimitiveData.Color> patternColors) {
        final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
        for (int i = 0; i < paletteColors.size(); ++i) {
            // Colour i keeps pattern intensity i; e.g. 3 palette colours and pattern intensities
            // [30] give 30, 50, 50.
            colors.add(new YMKPrimitiveData.MakeupColor(paletteColors.get(i), i < patternColors.size() ? patternColors.get(i).getIntensity() : 50));
        }
        final List<List<YMKPrimitiveData.MakeupColor>> result = new ArrayList<>();
        for (int i = 0; i < colors.size(); ++i) {
            result.add(colors);
        }
        return result;
    }

    /**
     * As {@link #buildIndexedColorLists}: one list per index, holding all palette colours at
     * intensity 50 except slot indexes[i], which takes the intensity of the pattern's colour i (50
     * past their end).
     */
    public static List<List<YMKPrimitiveData.MakeupColor>> groupColors(List<YMKPrimitiveData.MakeupColor> paletteColors,
            List<? extends YMKPrimitiveData.Color> patternColors, List<Integer> indexes) {
        final List<List<YMKPrimitiveData.MakeupColor>> result = new ArrayList<>();
        // An index outside the palette gives a list with every colour at 50; e.g. indexes [0, 9]
        // over 3 colours give [p30, 50, 50] and [50, 50, 50] for a pattern intensity of 30 at
        // position 0.
        for (int i = 0; i < indexes.size(); ++i) {
            final int index = indexes.get(i);
            final int intensity = i < patternColors.size() ? patternColors.get(i).getIntensity() : 50;
            final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
            for (int j = 0; j < paletteColors.size(); ++j) {
                colors.add(new YMKPrimitiveData.MakeupColor(paletteColors.get(j), j == index ? intensity : 50));
            }
            result.add(colors);
        }
        return result;
    }

    /**
     * One colour list per colour position of the palette (list 0 for the highlight, list 1 for the
     * contour): the row's colour where it has one, else the palette's own.
     */
    public static List<List<YMKPrimitiveData.MakeupColor>> getMakeupColors(List<YMKPrimitiveData.MakeupColor> colors, List<? extends YMKPrimitiveData.Color> paletteColors) {
        final List<List<YMKPrimitiveData.MakeupColor>> result = new ArrayList<>();
        // The count is the longer list, where a null list counts as empty; two row colours over a
        // three-colour palette give three lists, the third from the palette.
        final int count = Math.max(colors != null ? colors.size() : 0, paletteColors != null ? paletteColors.size() : 0);
        for (int i = 0; i < count; ++i) {
            result.add(Collections.singletonList(toMakeupColor(colors, paletteColors, i)));
        }
        return result;
    }

    /**
     * One colour list per index of the sub palette, in the order of the indices: the row's colour
     * at that index where it has one, else the palette's own; indices past both lists are left out.
     */
    public static List<List<YMKPrimitiveData.MakeupColor>> getMakeupColorsWithIndices(List<YMKPrimitiveData.MakeupColor> colors, List<? extends YMKPrimitiveData.Color> paletteColors, List<Integer> indices) {
        final List<List<YMKPrimitiveData.MakeupColor>> result = new ArrayList<>();
        final int count = Math.max(colors != null ? colors.size() : 0, paletteColors != null ? paletteColors.size() : 0);
        for (Integer index : indices) {
            // Null, negative and too-large indices are skipped.
            if (index != null && index >= 0 && index < count) {
                result.add(Collections.singletonList(toMakeupColor(colors, paletteColors, index)));
            }
        }
        return result;
    }

    private static YMKPrimitiveData.MakeupColor toMakeupColor(List<? extends YMKPrimitiveData.Color> colors, List<? extends YMKPrimitiveData.Color> paletteColors, int index) {
        // The row's colour is used when the row has one at that index; a colour that is already a
        // MakeupColor is returned as it is, anything else is wrapped.
        final YMKPrimitiveData.Color color = colors != null && index < colors.size() ? colors.get(index) : paletteColors.get(index);
        return color instanceof YMKPrimitiveData.MakeupColor ? (YMKPrimitiveData.MakeupColor) color : new YMKPrimitiveData.MakeupColor(color);
    }

    public static ItemSubType getSubPaletteType(SkuController from) {
        return currentSubType(from);
    }

    /** Same as {@link #getSubPaletteType}: which of highlight and contour the intensities are for. */
    public static ItemSubType getIntensityMode(SkuController from) {
        return getSubPaletteType(from);
    }

    /** The contour items' colour lists; {@link #groupColors(List, List)}. */
    public static List<List<YMKPrimitiveData.MakeupColor>> buildPatternColors(List<YMKPrimitiveData.MakeupColor> paletteColors,
            List<? extends YMKPrimitiveData.Color> patternColors) {
        return groupColors(paletteColors, patternColors);
    }

    /** The contour items' colour lists for the selected positions; {@link #groupColors(List, List, List)}. */
    public static List<List<YMKPrimitiveData.MakeupColor>> buildPatternColorsAt(List<YMKPrimitiveData.MakeupColor> paletteColors,
            List<? extends YMKPrimitiveData.Color> patternColors, List<Integer> positions) {
        return groupColors(paletteColors, patternColors, positions);
    }

    /**
     * A view of this panel's layout, or null before the view exists.
     */
    View findViewById(int id) {
        final View root = getView();
        return root != null ? root.findViewById(id) : null;
    }

    private DataEditCenter.ColorItem getPrimaryHolderItem() {
        // getItemSubType returns CONTOUR in this class, so this is the contour item.
        return getItemSubType() == ItemSubType.CONTOUR ? getContourHolder() : getHighlightHolder();
    }

    private DataEditCenter.ColorItem getContourHolder() {
        // Never null: a missing contour item is created empty and stored in the session.
        DataEditCenter dataEditCenter = getEditSession();
        DataEditCenter.ColorItem contourNode = dataEditCenter.getContour();
        if (contourNode == null) {
            contourNode = new DataEditCenter.ColorItem();
            dataEditCenter.setContour(contourNode);
        }
        return contourNode;
    }

    private DataEditCenter.ColorItem getHighlightHolder() {
        // Never null: a missing highlight item is created empty and stored in the session.
        DataEditCenter dataEditCenter = getEditSession();
        DataEditCenter.ColorItem highlightItem = dataEditCenter.getHighlight();
        if (highlightItem == null) {
            highlightItem = new DataEditCenter.ColorItem();
            dataEditCenter.setHighlight(highlightItem);
        }
        return highlightItem;
    }

    private void showFaceDetectHint() {
        // Shown only when both the panel's and the activity's checkers pass; it fades in over 150
        // ms and out after 1500 ms.
        if (!PermissionChecker.combine(PermissionChecker.create(this), PermissionChecker.create(getActivity())).pass()) {
            return;
        }

        final View detectView = findViewOf(R.id.faceContourDetectView);
        detectView.setVisibility(View.VISIBLE);
        detectView.startAnimation(ViewAnimationUtils.fadeInWithDuration(150L));
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                detectView.startAnimation(ViewAnimationUtils.fadeOutWithDuration(150L));
                detectView.setVisibility(View.INVISIBLE);
            }
        }, 1500L);
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return panelChangeListener;
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Flags that outlive panel resets: initialized is set once after the first recommendation;
     * pending, detectHint and recommendHint are armed and disarmed as each hint is due and shown.
     */
    private static final class PanelFlags implements EditViewActivity.PanelState {
        final OneShotFlag initialized = new OneShotFlag();
        final ToggleFlag pending = new ToggleFlag();
        final ToggleFlag detectHint = new ToggleFlag();
        final ToggleFlag recommendHint = new ToggleFlag();

        static final class OneShotFlag {
            private boolean done;

            boolean isDone() {
                return done;
            }

            void markDone() {
                done = true;
            }
        }

        static final class ToggleFlag {
            private boolean armed;

            void arm() {
                armed = true;
            }

            boolean isArmed() {
                return armed;
            }

            void disarm() {
                armed = false;
            }
        }
    }

    /**
     * Both keys always hold a list: they start empty, copyOf turns a null list into an empty one
     * and copies the rest, and getIntensities returns a copy, so callers cannot change the stored
     * lists.
     */
    public static final class ContourColorState {
        private boolean loaded;
        private final Map<PerfectStyleUnit.ContourColorType, List<Integer>> intensities =
                new EnumMap<>(PerfectStyleUnit.ContourColorType.class);

        public ContourColorState() {
            intensities.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, Collections.<Integer>emptyList());
            intensities.put(PerfectStyleUnit.ContourColorType.CONTOUR, Collections.<Integer>emptyList());
        }

        void setIntensities(Map<PerfectStyleUnit.ContourColorType, List<Integer>> intensities) {
            this.intensities.clear();
            this.intensities.putAll(copyOf(intensities));
        }

        static Map<PerfectStyleUnit.ContourColorType, List<Integer>> copyOf(Map<PerfectStyleUnit.ContourColorType, List<Integer>> source) {
            final Map<PerfectStyleUnit.ContourColorType, List<Integer>> dest = new EnumMap<>(PerfectStyleUnit.ContourColorType.class);
            final List<Integer> highlight = source.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT);
            final List<Integer> contour = source.get(PerfectStyleUnit.ContourColorType.CONTOUR);
            dest.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT,
                    highlight == null ? Collections.<Integer>emptyList() : new ArrayList<>(highlight));
            dest.put(PerfectStyleUnit.ContourColorType.CONTOUR,
                    contour == null ? Collections.<Integer>emptyList() : new ArrayList<>(contour));
            return dest;
        }

        Map<PerfectStyleUnit.ContourColorType, List<Integer>> getIntensities() {
            return copyOf(intensities);
        }

        private boolean isLoaded() {
            return loaded;
        }

        private void markLoaded() {
            loaded = true;
        }
    }

    /**
     * isSuccess is true only for MODIFIED, which savePalette and savePattern use to read the
     * rebuilt items again.
     */
    private enum SavingResult {
        UNCHANGED(false),
        MODIFIED(true);

        private final boolean isSuccess;

        SavingResult(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }

    /**
     * Each mode is a set of flags; e.g. BUILD_IMAGE fetches patterns, applies and recommends,
     * RESTORE sets up from the saved items, UPDATE_ITEMS has no flags, and SAVE_CUSTOM_PALETTE
     * only forces a palette query.
     */
    private enum InitMode {
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY,
                Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        BUILD_IMAGE_NO_APPLY(Flag.FETCH_PATTERN,
                Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        SAVE_CUSTOM_PALETTE(Flag.FETCH_PALETTE),
        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING),
        RESTORE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING,
                Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        RESTORE_SKU_EXPIRED(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING,
                Flag.RESET_CATEGORY, Flag.SKU_EXPIRED),
        DONT_SELECT_ITEMS(Flag.FETCH_PATTERN,
                Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY, Flag.DONT_SELECT_PATTERN_PALETTE),
        UPDATE_ITEMS;

        private enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_BY_SETTING,
            QUERY_RECOMMEND_PALETTES,
            RESET_CATEGORY,
            SKU_EXPIRED,
            DONT_SELECT_PATTERN_PALETTE,
        }

        private final Set<Flag> flags;

        InitMode() {
            this.flags = EnumSet.noneOf(Flag.class);
        }

        InitMode(Flag flag, Flag... others) {
            // EnumSet.of takes the first flag and the rest, so duplicates collapse into one flag.
            this.flags = EnumSet.of(flag, others);
        }

        public final boolean isFetchPalette() {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean isFetchPattern() {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean isDoApply() {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean isSetupBySetting() {
            return flags.contains(Flag.SETUP_BY_SETTING);
        }

        public final boolean isQueryRecommendPalettes() {
            return flags.contains(Flag.QUERY_RECOMMEND_PALETTES);
        }

        public final boolean isResetCategory() {
            return flags.contains(Flag.RESET_CATEGORY);
        }

        public final boolean isSkuExpired() {
            return flags.contains(Flag.SKU_EXPIRED);
        }

        public final boolean isDontSelectPatternPalette() {
            return flags.contains(Flag.DONT_SELECT_PATTERN_PALETTE);
        }
    }

    private class PatternFetchCallback extends FetchCallback<List<PatternData>> {
        /**
         * True when the load follows a palette choice; only then does SKU mode push the pattern's
         * intensities to the style unit.
         */
        private final boolean applySelection;

        public PatternFetchCallback(InitMode mode, boolean applySelection, Session session) {
            super(mode, session);
            this.applySelection = applySelection;
        }

        @Override
        public void onDone(PrioritizedTask<?, ?, List<PatternData>> task, List<PatternData> result) {
            if (!tokenTask.pass()) {
                return;
            }
            // The pattern adapter is rebuilt and rebound before the new patterns are set, so no
            // earlier row stays selected.
            rebindPatternAdapter();
            if (result != null && !result.isEmpty()) {
                // setPatterns returns an observable; the selection runs on the main thread once it
                // emits.
                patternAdapter.setPatterns(result)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Subscribers.of(list -> onPatternsLoaded(list)));
                return;
            }
            // An empty or null result ends initialising without selecting.
            clearInitializing();
        }

        private void onPatternsLoaded(List list) throws Exception {
            // Applying modes look up the held pattern; others the pattern saved on the primary
            // item. indexOf returns -1 when it is not listed.
            String patternGuid = mode.isDoApply()
                    ? fromTemplateDownload ? skuController.getPatternHolder().getId() : skuController.getPatternHolder().getId()
                    : getPrimaryHolderItem().getPatternGuid();
            int selectIndex = patternAdapter.indexOf(patternGuid);
            // A pattern row is selected only when a palette row is selected (not -1) or the style
            // unit has a palette, and the mode allows selection.
            if (!mode.isDontSelectPatternPalette() && (paletteAdapter.getSelectedPosition() >= 0 || isSkuPaletteSelected())) {
                PatternData selectPatternData;
                // The found row is used when a palette is chosen; otherwise the none row, whose
                // pattern becomes the held one.
                if (!isNoPaletteAndNotSku() && !isSkuResetSelected() && selectIndex >= 0) {
                    patternAdapter.setSelectedPosition(selectIndex);
                    selectPatternData = patternAdapter.getSelectedItem().getPatternData();
                    RecyclerViewHelper.scrollToPosition(patternRecycler, selectIndex);
                } else {
                    patternAdapter.setSelectedPosition(0);
                    skuController.selectPattern(patternAdapter.getSelectedItem().getPatternData());
                    selectPatternData = skuController.getPatternHolder();
                }
                if (skuController.isSkuMode() && applySelection) {
                    // Stored intensities are passed only in modes set up from saved settings;
                    // others let the style unit use the pattern's own.
                    List intensityList = mode.isSetupBySetting() ? styleUnit.getState().getIntensities() : null;
                    styleUnit.applyIntensities(selectPatternData, intensityList);
                    styleUnit.setPattern(skuController.getPatternHolder());
                    styleUnit.applyContourColors();
                }
            }

            // Applying modes save and preview the selection; others only set the title, or restore
            // the default when nothing is selected.
            if (mode.isDoApply()) {
                updateSelectionChanges();
            } else if (!isNoPaletteAndNotSku() && !isSkuResetSelected()) {
                updateCategoryTitle(skuController.getPatternHolder().getItem(),
                        skuController.getPaletteHolder().getItem());
            } else {
                restoreDefaultSelection();
                refreshAfterEmpty();
            }
            clearInitializing();
        }

        private void rebindPatternAdapter() {
            initPatternAdapter();
            bindPatternRecycler();
        }

        @Override
        public void onError(PrioritizedTask<?, ?, List<PatternData>> task, Throwable e) throws Throwable {
            Log.e("FaceContourPanel", "PatternFetchCallback", e);
        }
    }

    private class PaletteFetchCallback extends FetchCallback<List<ColorSku>> {
        PaletteFetchCallback(InitMode mode, Session session) {
            super(mode, session);
        }

        @Override
        public void onDone(PrioritizedTask<?, ?, List<ColorSku>> task, List<ColorSku> result) {
            // Palettes go to the adapter before the buffer check and finishInit, which select a
            // row; an empty result ends initialising.
            if (result != null && !result.isEmpty()) {
                paletteAdapter.setPalettes(result);
                ensurePaletteBuffer(mode);
                return;
            }
            clearInitializing();
        }

        @Override
        public void onError(PrioritizedTask<?, ?, List<ColorSku>> task, Throwable e) throws Throwable {
            Log.e("FaceContourPanel", "PaletteFetchCallback", e);
        }
    }

    /**
     * Shares the mode with both fetch callbacks and closes the busy session when the task
     * finishes.
     */
    private abstract static class FetchCallback<Result>
            extends PrioritizedTask.TaskCallback<Result> {
        final InitMode mode;
        private final Session session;

        FetchCallback(InitMode mode, Session session) {
            this.mode = mode;
            this.session = session;
        }

        @Override
        public final void onFinish(PrioritizedTask<?, ?, Result> task, Result result) {
            session.close();
        }
    }

    /**
     * The ordinals are used both as tab indices and as flipper page indices.
     */
    enum Category {
        PATTERN,
        COLOR
    }
}
