/*
 * Drives the face contour panel of the consultation camera. It turns the palette and pattern
 * selections into highlight and contour colour parameters, submits them to the live effect
 * pipeline, and mirrors them onto two seek bars. createLiveFilter builds the parameters, posts a
 * seek-bar sync to the UI thread and then blocks until the effect request finishes. The SKU series
 * callback records seriesChanged and calls refreshPreview. After a tryout event is logged,
 * refreshPreview reselects the SKU and reloads the filter, then clears the flag. Palette clicks
 * are routed by view type, and the none row wipes the stored FACE_CONTOUR parameters that
 * shouldSkipApply reads.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.rx.Observers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.makeupcam.camera.MakeupCamParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraFaceContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPanel;

public class ContourPanel extends ConsultationPanel {

    // [Face Highlight]
    private SeekBarUnit highlightSeekBar;

    // [Face Contour]
    private SeekBarUnit contourSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container attaches the view itself. The inherited rootView
        // keeps it for later findView lookups.
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_contour, container, false);
        return rootView;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // With no live filter yet there is nothing to render into, so no request is built or
        // submitted.
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getRenderer().getLiveFilter();
        if (filter == null) {
            return null;
        }
        // Position -1 means nothing is selected, so the colour and pattern ids stay null and the
        // contour colours become an empty list.
        BaseColorAdapter.ColorItem colorItem = (paletteAdapter.getSelectedPosition() == -1) ? null : (BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        PaletteAdapterHost.PatternItemBase patternItem = (patternAdapter.getSelectedPosition() == -1) ? null : patternAdapter.getSelectedItem();
        String colorId = colorItem == null ? null : colorItem.getPaletteGuid();
        String patternId = patternItem == null ? null : patternItem.getGuid();
        List<YMKPrimitiveData.MakeupColor> contourItems = new ArrayList<>();
        // Default uses color from palette
        contourItems = colorItem == null ? Collections.emptyList() : colorItem.getMakeupColors();

        // A null colour item gives null positions, which count as empty. The else branch below is
        // therefore reached only when a palette item is selected.
        final List<Integer> selPatternPos = colorItem == null ? null : colorItem.getSku().getPatternPositions();
        final boolean isSelPatternEmpty = CollectionUtils.isEmpty((Collection<?>) selPatternPos);

        final List<List<YMKPrimitiveData.MakeupColor>> facePatternItems;

        // Without pattern positions, the colours are paired with every pattern colour item.
        // Otherwise they are placed only at the listed positions, looked up with the SKU's colour
        // set guid.
        if (isSelPatternEmpty) {
            facePatternItems = FaceContourPanel.buildPatternColors(contourItems,
                PanelDataCenter.getPatternColors(patternId, colorId).getItems());
        } else {
            facePatternItems = FaceContourPanel.buildPatternColorsAt(contourItems,
                (PanelDataCenter.getPatternColorsFor(patternId, colorId, ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku()
                    .getColorSetGuid()).getItems()), selPatternPos);
        }

        final MakeupCamParams params = CameraFaceContourPanel.buildMakeupParams(skuUnit, colorId, patternId, facePatternItems, selPatternPos);
        // Queues the seek-bar sync on the UI thread before the blocking submit below, so the bars
        // show the new values even if the submit fails.
        applyEffectAsync(params);
        final ApplyEffectCtrl.EffectRequest req;
        // Having neither a highlight nor a contour disables the mode, yet the params are still
        // stored in MakeupCameraManager for shouldSkipApply. Otherwise they are saved through
        // PanelDataCenter.
        if (params.getHighlight() == null && params.getContour() == null) {
            req = cameraController.getApplyEffectCtrl().newRequest().forMode(getBeautyMode()).setEnabled(false).buildRequest();
            MakeupCameraManager.getInstance().setParams(getBeautyMode(), params);
        } else {
            final ApplyEffectCtrl.EffectRequestBuilder b =
                cameraController.getApplyEffectCtrl().newRequest().forMode(getBeautyMode()).setParams(params);
            PanelDataCenter.saveSetting(getBeautyMode(), params);
            req = b.build();
        }
        // get() blocks the calling thread until the effect is applied. An interruption or failure
        // is logged and returns null instead of the filter.
        try {
            cameraController.getApplyEffectCtrl().submit(req).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandContourPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        // showBarrier and setupPanel cast to LiveFaceContourPaletteAdapter and use its view types,
        // so this must stay that adapter type.
        return new LiveFaceContourPaletteAdapter(getActivity(),  getSubItemType());
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView subMenuRecyclerView) {
        return new MultiBrandPatternAdapter.LiveContourPatternAdapter(this, subMenuRecyclerView);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getFaceContour(getSubItemType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getSubItemType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The seek bars are built after the superclass step because they need getView() to find
        // their widgets.
        initSeekBars();
    }

    private void initSeekBars() {
        // [Face Highlight]
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()){
            @Override
            protected void onProgressCommitted(final int progress, final boolean fromUser, final boolean isTracking) {
                Log.d("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyContourValues(progress, -1, cameraController);
                }
            }
        };

        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

        // [Face Contour]
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(final int progress, final boolean fromUser, final boolean isTracking) {
                Log.d("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    // This mirrors the highlight bar, with -1 leaving the highlight value
                    // unchanged.
                    CameraFaceContourPanel.applyContourValues(-1, progress, cameraController);
                }
            }
        };

        contourSeekBar.setTitle(R.string.beautifier_contour_face);
        // In consultation mode the container is made INVISIBLE, which keeps its layout space. The
        // bars are then not bound to the SKU unit.
        if (ConsultationModeUnit.isEnabled()) {
            // Hide the whole seekBarContainer
            final View seekBarContainer = findView(R.id.seekBarContainer);
            if(seekBarContainer != null) {
                seekBarContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            this.skuUnit.bindSeekBars(highlightSeekBar, contourSeekBar);
        }
    }

    @Override
    protected void refreshPreview() {
        // The session stays open until the tryout event terminates. doAfterTerminate closes it on
        // both success and error.
        final Session s = openSession();
        initSeekBars();
        // initViews runs on the main thread only after logTryoutEvent completes.
        this.logTryoutEvent()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doAfterTerminate(() -> s.close())
            .subscribe(Observers.fromAction(this::initViews));
    }

    /**
     * The order matters: the tryout event and selection are synced first. A selected palette row
     * then selects its SKU and reloads the filter, and otherwise the SKU is cleared. seriesChanged
     * is reset last, so getCurrentPatternIndex still sees it during this pass.
     */
    private void initViews() throws Exception {
        this.buildTryoutEvent();
        syncSelection();
        showBarrier();
        if (paletteAdapter.getSelectedPosition() != -1) {
            this.selectSku(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
            loadFilterAsync();
        } else {
            skuUnit.clearSelectedSku();
            skuUnit.updateSkuInfo();
        }
        seriesChanged = false;
    }

    @Override
    protected int getCurrentPatternIndex() {
        // Returns the selected SKU's index only when shouldSkipApply is true or the series just
        // changed. In every other case it returns -1.
        if (getMainAdapter() == null) {
            return -1;
        }

        return shouldSkipApply(this.getSubItemType(), this.skuUnit) || seriesChanged ?
            getMainAdapter().indexOf(skuUnit.getSelectedSku()) : -1;
    }

    /**
     * Set by the series-change callback and cleared at the end of initViews.
     */
    private boolean seriesChanged;

    SkuPanel.SkuPanelChangeListener skuListener = new ContourPanelListener(this);

    @Override
    SkuController.SkuBuilder createSeriesController() {
        // The callback records the flag and selects the controller's current SKU, but it refreshes
        // the preview only on a real series change.
        SkuController.SkuBuilder skuBuilder = new SkuController.SkuBuilder(this)
            .setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
                @Override
                public void onSeriesChange(SkuController controller, SkuMetadata metadata, boolean seriesChange) {
                    seriesChanged = seriesChange;
                    selectSku(controller.getSelectedSku());
                    if (seriesChange) {
                        refreshPreview();
                    }
                }
            });

        // With this class's overrides, the first branch is taken: CONTOUR and HIGHLIGHT_CONTOUR
        // are both registered with MULTI_TYPE support.
        if (this.getSubItemType() != null) {
            if (this.getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                skuBuilder.setItemSubTypes(this.getSubItemType(), ItemSubType.HIGHLIGHT_CONTOUR).setSupportedMode(SupportedMode.MULTI_TYPE);
            } else {
                skuBuilder.setItemSubTypes(this.getSubItemType());
            }
        }

        if (this.hasFixedSku()) {
            skuBuilder.lockSku();
        }

        return skuBuilder;
    }

    // Updates the seek bars on the UI thread
    private void applyEffectAsync(MakeupCamParams params) {
        AppContext.runOnUiThread(() -> {
                updateSeekBars(params);
            }
        );
    }

    private void updateSeekBars(MakeupCamParams params) {
        // Null params pass null highlight and contour values. showBarrier then repositions the
        // palette barriers.
        CameraFaceContourPanel.syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.getIntensityMode(skuUnit),
            params != null ? params.getHighlight() : null,
            params != null ? params.getContour() : null);
        showBarrier();
    }

    private void showBarrier() {
        int selected = paletteAdapter.getSelectedPosition();
        // Positions -1 and 0 add no barriers. Example: selecting 5 under parent 3 gives barriers
        // [5,3] and scrolls to 5, while selecting parent 3 itself gives [4,3] and scrolls to 4.
        if (selected > 0) {
            List<Integer> stacks = new ArrayList<>();

            BaseColorAdapter.ColorItem colorItem = (BaseColorAdapter.ColorItem) paletteAdapter.getItem(selected);
            int parentPosition = ((LiveFaceContourPaletteAdapter) paletteAdapter).getParentPosition(colorItem.getPaletteGuid());

            if (parentPosition == selected)  {
                selected++;
            }

            stacks.add(selected);
            stacks.add(parentPosition);
            paletteAdapter.setBarriers(stacks);

            int scrollTo = Math.max(stacks.get(0), stacks.get(1));
            RecyclerViewHelper.scrollToPosition(getItemRecyclerView(), scrollTo);
        }
    }

    @Override
    void setupPanel() {
        // Palette and sub-palette rows both select by position. The none row gets its own clearing
        // handler.
        paletteAdapter.setOnClickListener(
            LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), baseViewHolder -> onPaletteSelected(baseViewHolder));
        paletteAdapter.setOnClickListener(
            LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), baseViewHolder -> onSubPaletteSelected(baseViewHolder));
        paletteAdapter.setOnClickListener(
            LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), baseViewHolder -> onNoneSelected(baseViewHolder));
    }

    private boolean onPaletteSelected(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
        onUserInteraction();
        selectPalette(baseViewHolder.getItemPosition());
        return true;
    }

    private boolean onSubPaletteSelected(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
        onUserInteraction();
        selectPalette(baseViewHolder.getItemPosition());
        return true;
    }

    private boolean onNoneSelected(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
        onUserInteraction();
        // The last selected position is saved as well. reloadPanel hides both seek bars, the
        // pattern list is cleared, and the stored FACE_CONTOUR params become null, so
        // shouldSkipApply then returns true.
        paletteAdapter.setSelectedPosition(baseViewHolder.getItemPosition());
        paletteAdapter.setLastSelectedPosition(paletteAdapter.getSelectedPosition());
        reloadPanel();
        patternButton.setVisibility(View.GONE);
        this.buildTryoutEvent();
        patternAdapter.clear();
        MakeupCameraManager.getInstance().setParams(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }

    @Override
    protected void reloadPanel() {
        // Extends the base reload so the seek bars are hidden whenever the panel reloads.
        super.reloadPanel();
        hideBarrier();
    }

    private void hideBarrier() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    /**
     * Checks in order and returns true on the first match: no stored params; identical highlight
     * and contour items while a palette other than NONE is selected; a one-colour pattern; or one
     * pattern position whose first colour id equals the stored colour. For CONTOUR, the stored
     * colour is the contour colour at the CONTOUR position.
     */
    static boolean shouldSkipApply(ItemSubType consultationFunction, SkuController skuController) {
        final MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getParams(BeautyMode.FACE_CONTOUR);
        if (params == null) {
            return true;
        }

        if (CameraFaceContourPanel.isSameItem(params.getHighlight(), params.getContour()) &&
            skuController.getSelectedPalette() != SkuController.ColorSku.NONE) {
            return true;
        }

        if (skuController.getSelectedSku().getPatternInfo().getColorCount() == 1) {
            return true;
        }

        if (skuController.getSelectedSku().getPatternPositions().size() == 1) {
            TemplateConsts.PatternPosition patternPosition = consultationFunction == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR;

            List<String> contourColor = PanelDataCenter.getColorIds(skuController.getSelectedSku().getPatternGuid(), skuController.getSelectedSku().getColorSetGuid(), Collections.singletonList(patternPosition.getIndex()), null).getItems();

            MakeupCamParams.ColorItem consultationColor = consultationFunction == ItemSubType.HIGHLIGHT ? params.getHighlight() : params.getContour();

            // Only the first id is compared. An empty list falls through to false.
            if (!CollectionUtils.isEmpty((Collection<?>) contourColor) && contourColor.get(0).equals(consultationColor.getId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }
}
