/*
 * Face-contour consultation panel that treats highlight and contour as one paired selection.
 * createMakeupFilter groups the selected palette's colours into LiveMakeupParams and posts them to
 * the seek bars and palette on the UI thread. When neither a highlight nor a contour setting
 * results, it only records the params without overriding the effect; otherwise it saves and
 * applies them. setSkuVisible rebuilds the seek bars and, once getCompletable finishes on the main
 * thread, restores the palette pair, pattern and SKU state. A series callback sets seriesSelected,
 * which findPatternIndex reads and setSkuVisible clears. Palette clicks are routed by view type
 * from onPreUiInit.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.rx.RxActions;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupParams;
import com.pf.makeupcam.camera.LiveMakeupSettings;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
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

public class ContourConsultationPanel extends ConsultationBasePanel {

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupFilter = cameraController.getApplyEffectCtrl().getRenderer().getLiveFilter();
        if (makeupFilter == null) {
            return null;
        }

        // A selected index of -1 means nothing is chosen. Unlike the blush panel, either item and
        // either GUID may be null from here on.
        BaseColorAdapter.ColorItem paletteItem = (paletteAdapter.getSelectedIndex() == -1) ? null : (BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        PaletteAdapterHost.PatternItemBase patternItem = (patternAdapter.getSelectedIndex() == -1) ? null : patternAdapter.getSelectedItem();

        final String colorGuid = (paletteItem == null) ? null : paletteItem.getId();
        final String patternGuid = (patternItem == null) ? null : patternItem.getGuid();

        // This empty list is always replaced by the grouping below.
        List<List<YMKPrimitiveData.MakeupColor>> contourGroupInfo = new ArrayList<>();
        List<YMKPrimitiveData.MakeupColor> paletteGroupInfo = (paletteItem == null) ? Collections.emptyList() : paletteItem.getPrimitives();

        // With no palette selected, there are no color indexes.
        List<Integer> contourIndexes = (paletteItem == null) ? Collections.emptyList() : paletteItem.getSku().getColorIndexes();
        // A null palette item gives empty indexes, so the second branch is reached only with a
        // selected palette. That makes its extra cast and getSku call run on a real item. Without
        // indexes, colours are grouped from the plain colour info; with them, from the colour info
        // for the SKU's colour mode, limited to those indexes.
        contourGroupInfo = (CollectionUtils.isEmpty(contourIndexes)) ?
                    FaceContourPanel.groupColors(paletteGroupInfo, PanelDataCenter.getColorInfo(patternGuid, colorGuid).getColors()):
                    FaceContourPanel.groupColors(paletteGroupInfo,
                            PanelDataCenter.getColorInfoForMode(patternGuid, colorGuid, ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku().getColorMode()).getColors(),
                            contourIndexes);

        LiveMakeupParams params = CameraFaceContourPanel.buildMakeupParams(skuController, colorGuid, patternGuid,
                contourGroupInfo, contourIndexes);

        // The seek bars and palette are updated on the UI thread before the apply, whether or not
        // the apply below succeeds.
        applyParamsAsync(params);
        ApplyEffectCtrl.ApplyRequest request;
        // With neither setting, the request is built with override off, and the params are stored
        // only in LiveMakeupSettings, not in PanelDataCenter.
        if (params.getHighlightSetting() == null && params.getContourSetting() == null) {
            request = cameraController.getApplyEffectCtrl().newRequestBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setOverride(false)
                    .buildRequest();
            LiveMakeupSettings.getInstance()
                    .setParams(getBeautyMode(), params);
        } else {
            ApplyEffectCtrl.RequestBuilder builder = cameraController.getApplyEffectCtrl().newRequestBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setParams(params);
            PanelDataCenter.saveSetting(getBeautyMode(), params);
            request = builder.build();
        }
        try {
            // Blocks until the apply completes; an interrupt or failure is logged and null is
            // returned.
            cameraController.getApplyEffectCtrl().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandContourPanel", "", e);
            return null;
        }

        return makeupFilter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        return new LiveFaceContourPaletteAdapter(getActivity(), getSkuSubItem());
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LiveContourPatternAdapter(this, recyclerView);
    }

    /**
     * Both seek bars are assigned only by initSeekBars, which setSkuVisible calls. hideSeekBars
     * and applyContourResult use them.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    @Override
    DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getFaceContour(getSkuSubItem());
    }

    /**
     * Set by the series callback, cleared at the end of setSkuVisible's main-thread work, and read
     * by findPatternIndex.
     */
    private boolean seriesSelected;
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getSkuSubItem() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected void setSkuVisible(boolean visible) {
        // The busy session is closed after the completable terminates, whether it completes or
        // fails.
        Session session = releaseBusySession();
        initSeekBars();
        getCompletable()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doAfterTerminate(session::close)
                .subscribe(RxActions.wrap(() -> {
                    hideCameraMediaButtons();
                    hideCloseContainer();
                    // The palette pair is synced before the selected index is read below.
                    syncPaletteIndexes();
                    if (paletteAdapter.getSelectedIndex() != -1) {
                        setPatternSelection(getPatternSelection());
                        applySkuItem(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSku());
                        if (visible) {
                            refreshSelection();
                        }
                    } else {
                        skuController.reset();
                        skuController.clear();
                        skuController.hide();
                    }
                    seriesSelected = false;
                    // Reapplies the stored FACE_CONTOUR params to the controls. onNoneSelected
                    // stores null, and applyContourResult then passes null settings.
                    applyParamsAsync((LiveMakeupParams) LiveMakeupSettings.getInstance().getParams(BeautyMode.FACE_CONTOUR));
                    skuController.show();
                }));
    }

    /**
     * Runs only for a selected index above 0. It selects the item together with the index
     * indexOfPalette finds for its id, taking the next item when both are equal. Example: selected
     * 3 and found 3 gives [3, 4], scrolling to 4; selected 3 and found 1 gives [3, 1], scrolling
     * to 3.
     */
    private void syncPaletteIndexes() {
        int selectedIndex = paletteAdapter.getSelectedIndex();
        if (selectedIndex > 0) {
            List<Integer> indexes = new ArrayList<>();
            indexes.add(selectedIndex);
            BaseColorAdapter.ColorItem selectedItem = (BaseColorAdapter.ColorItem) paletteAdapter.getItem(selectedIndex);
            int defaultIndex = ((LiveFaceContourPaletteAdapter) paletteAdapter).indexOfPalette(selectedItem.getId());
            indexes.add(defaultIndex == selectedIndex ? selectedIndex + 1 : defaultIndex);
            paletteAdapter.setSelectedIndexes(indexes);
            int scrollPosition = Math.max(indexes.get(0), indexes.get(1));
            RecyclerViewHelper.scrollToPosition(getMainMenuRecycler(), scrollPosition);
        }
    }

    @Override
    protected int findPatternIndex() {
        if (getPaletteAdapter() == null) {
            return -1;
        }
        return (ContourPanel.shouldSkipApply(getSkuSubItem(), skuController) || seriesSelected) ?
                getPaletteAdapter().indexOf(skuController.getSelectedItem())
                : -1;
    }

    @Override
    SkuController.SkuBuilder buildSkuController() {
        // On a series change the flag is stored and the selected SKU item applied. A selection
        // then reruns setSkuVisible(true), which clears the flag again once its main-thread work
        // finishes.
        SkuController.SkuBuilder builder = new SkuController.SkuBuilder(this).setSeriesCallback(new SkuController.SkuSeriesChangeCallback() {
            @Override
            public void onSeriesChange(SkuController skuController, SkuMetadata skuMetadata, boolean selected) {
                seriesSelected = selected;
                applySkuItem(skuController.getSelectedItem());
                if (selected) {
                    setSkuVisible(true);
                }
            }
        }).enableSeries();

        if (getSkuSubItem() != null) {
            // In this class getBeautyMode always returns FACE_CONTOUR, so the first branch is
            // taken and both contour sub-items are loaded.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubItems(getSkuSubItem(), ItemSubType.HIGHLIGHT_CONTOUR)
                        .setSupportedMode(SupportedMode.FACE_CONTOUR);
            } else {
                builder.setSubItems(getSkuSubItem());
            }
        }
        // SKU data is loaded only when live mode is supported.
        if(isLiveSupported()) {
            builder.load();
        }
        return builder;
    }

    /**
     * Each bar sends only its own value and -1 for the other, and only commits made by the user
     * are applied to the camera.
     */
    private void initSeekBars() {
        // Contour Image:
        // SeekBar1 : Highlight
        // SeekBar2 : Contour
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean isTracking) {
                Log.d("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyContourValues(progress, -1, cameraController);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean isTracking) {
                Log.d("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyContourValues(-1, progress, cameraController);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);
        // In live-supported consultation mode the seek-bar container is hidden and the bars are
        // not given to the SKU controller; otherwise the controller drives them.
        if (ConsultationModeUnit.isLiveSupported()) {
            final View container = findView(R.id.seekBarContainer);
            if (container != null) {
                container.setVisibility(View.INVISIBLE);
            }
        } else {
            skuController.setSeekBars(highlightSeekBar, contourSeekBar);
        }
    }

    /**
     * Posts to the UI thread, so createMakeupFilter and setSkuVisible can call it from any thread.
     */
    private void applyParamsAsync(final LiveMakeupParams params) {
        AppContext.runOnUiThread(() -> applyContourResult(params));
    }

    private void applyContourResult(final LiveMakeupParams params) {
        // Null params pass null highlight and contour settings; the palette pair is resynced
        // afterwards.
        CameraFaceContourPanel.applyContourSelection(paletteAdapter,
                highlightSeekBar, contourSeekBar,
                FaceContourPanel.getContourOptions(skuController),
                (params != null) ? params.getHighlightSetting() : null,
                (params != null) ? params.getContourSetting() : null);
        syncPaletteIndexes();
    }

    @Override
    void onPreUiInit() {

        // Listeners are keyed by the ViewType ordinal. Palette and sub-palette clicks both go to
        // selectPalette.
        paletteAdapter.setViewHolderListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), item ->
                onPaletteSelected(item)
        );

        paletteAdapter.setViewHolderListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), item ->
                onSubPaletteSelected(item)
        );

        paletteAdapter.setViewHolderListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), item ->
                onNoneSelected(item)
        );
    }

    private boolean onPaletteSelected(final BaseRecyclerAdapter.BaseViewHolder item) {
        notifyItemClicked();
        selectPalette(item.getItemPosition());
        return true;
    }

    private boolean onSubPaletteSelected(final BaseRecyclerAdapter.BaseViewHolder item) {

        notifyItemClicked();
        selectPalette(item.getItemPosition());

        return true;
    }


    /**
     * Selects the none item, resets the panel and hides the seek bars, then stores null
     * FACE_CONTOUR params so that later restores pass no settings.
     */
    private boolean onNoneSelected(BaseRecyclerAdapter.BaseViewHolder item) {
        notifyItemClicked();
        paletteAdapter.selectItem(item.getItemPosition());

        resetPanel();

        LiveMakeupSettings.getInstance().setParams(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }


    @Override
    protected void resetPanel() {
        // Calls hideSeekBars after the base reset, so the seek bars must already have been built
        // by initSeekBars.
        super.resetPanel();
        hideSeekBars();
    }

    private void hideSeekBars() {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    /**
     * Panel listener that reports a FaceContourPattern page view.
     */
    SkuPanel.SkuPanelChangeListener eventListener = new OneBrandBasePanel.TryoutPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getPanelListener() {
        return eventListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_unit_live_2gridview_onebrand_contour;
    }

}
