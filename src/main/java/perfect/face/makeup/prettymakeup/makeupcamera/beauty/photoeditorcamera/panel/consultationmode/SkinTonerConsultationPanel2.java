/*
 * Drives the live skin-toner panel of consultation mode. It fills a palette list from the SKU
 * controller, turns the selected item into a skin-toner effect request with one primitive, and
 * sets the screen-reader traversal order after each pick. Taps on palette cells lead through
 * trigger listeners to onPatternScrolled or reloadPanel, and onPatternScrolled and refreshPreview
 * end in loadFilterAsync, which reaches createLiveFilter. There are no intensity seek bars, so
 * only the selected item shapes the effect. The adapter field is rebuilt on each refresh, and
 * every step that reads the selection goes through the current instance.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

public final class SkinTonerConsultationPanel2 extends MultiBrandBasePanel {
    /**
     * Replaced on each refreshWhenReady call; it is null until setupMenuButtons has run, which
     * setupPanel checks for.
     */
    protected BaseColorAdapter<?, ?> paletteAdapter;
    private RecyclerView recyclerView;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {

        // Returns null without a live filter, without a selection, without a primitive, or on a
        // failed or interrupted apply; no intensity values are set on the primitive here.
        final CLMakeupLiveFilter liveFilter = cameraController.getApplyEffectCtrl().getFilterManager().getLiveFilter();
        if (liveFilter != null) {
            if (!isPatternSelected()) {
                return null;
            }
            // Assumes the selected item is a ColorItem.
            final String skuGuid = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuGuid();
            final YMKPrimitiveData.Item item = buildPrimitiveData(skuController, getBeautyMode(), paletteAdapter);
            if (item == null) {
                // Clears the skin-toner effect so the camera does not keep showing the previous
                // one.
                CameraBasePanel.clearEffect(cameraController, getBeautyMode());
                return null;
            }
            // The request carries exactly one primitive, so getPrimitive(0) below reads that item.
            final ApplyEffectCtrl.EffectRequestBuilder builder = cameraController.getApplyEffectCtrl()
                    .getEffectManager()
                    .newRequest(getBeautyMode())
                    .setSkuGuid(skuGuid)
                    .setSkuSetGuid("")
                    .setPrimitives(Collections.singletonList(item));
            // Saved before the apply, so the setting is kept even if the apply fails.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.getPrimitive(0));
            final ApplyEffectCtrl.EffectRequest request = builder.build();
            try {
                // wait until the effect is applied before handing out the filter
                cameraController.getApplyEffectCtrl()
                        .applyEffect(request)
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                // Both failure kinds yield null instead of the filter.
                Log.e("MultiBrandFoundationPanel", "", e);
                return null;
            }
        } else {
            return null;
        }
        return liveFilter;
    }

    @Override
    protected void setupMenuButtons() {
        super.setupMenuButtons();
        // Creates the first adapter and finds the list; items and listeners are added later in
        // initSkuFromIntent.
        refreshWhenReady();
    }

    @Override
    protected void refreshPreview() {
        // initSkuFromIntent builds, fills and wires a new adapter before syncSelection and the
        // selected-position check read from it.
        initSkuFromIntent();
        syncSelection();
        // -1 means no selection, in which case the panel status and filter are left unchanged.
        if (paletteAdapter.getSelectedPosition() != -1) {
            applyStatusToPanel(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getLookEffect());
            loadFilterAsync();
        }
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter() {
        return paletteAdapter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        // Each call returns a new adapter in skin-tone mode; getMainAdapter returns the stored
        // one.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getSkinToner();
    }

    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {

        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).log();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    /**
     * Only finds the list and replaces the adapter with a fresh, empty one.
     */
    private void refreshWhenReady() {
        recyclerView = findRecyclerView();
        paletteAdapter = getPaletteAdapter();
    }

    /**
     * Wires the palette's click handlers: a color cell goes to onPatternScrolled, while the NONE
     * cell only updates selection and current index and then reloads the panel.
     */
    private void findMainMenuRecycler() {
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                LiveMakeupPanel.logTryoutUserSelected();
                onPatternScrolled(holder.getPosition());
                return true;
            }
        });

        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                LiveMakeupPanel.logTryoutUserSelected();
                paletteAdapter.setSelectedPosition(holder.getPosition());
                // The current index is kept equal to the selected position, as in
                // onPatternScrolled.
                paletteAdapter.setCurrentIndex(paletteAdapter.getSelectedPosition());
                reloadPanel();
                return true;
            }
        });
    }

    @Override
    protected void selectPattern(int position){
    }

    @Override
    protected RecyclerView getSubMenuRecycler(){
        return null;
    }

    @Override
    protected void onPatternScrolled(int position) {
        // Selection and current index are both set to the tapped position before anything reads
        // the selected item back.
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.setCurrentIndex(position);

        RecyclerViewHelper.scrollToPositionWithRetry(recyclerView, position);
        applyStatusToPanel(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getLookEffect());
        loadFilterAsync();
        // Runs again after each pick because setupPanel, which the traversal order depends on,
        // looks at the new selection.
        onReadingOrderSetup(getActivity());
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter(){
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recycler){
        return null;
    }

    @Override
    protected boolean isLiveBrandSupported(){
        return true;
    }

    /**
     * Order matters: the adapter must be replaced, filled and bound to the list before
     * findMainMenuRecycler attaches listeners to that same instance.
     */
    private void initSkuFromIntent() {
        refreshWhenReady();
        new SkuUnit(skuController.isInWhiteList()).attachItem(paletteAdapter);
        paletteAdapter.setItems(skuController.getItems());
        recyclerView.setAdapter(paletteAdapter);
        findMainMenuRecycler();
    }

    @Override
    public void onReadingOrderSetup(final Activity activity) {
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }
        View topBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
        View tipsArea = activity.findViewById(R.id.brand_watermark_container);
        View consultationModePreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
        View mainMenuArea = activity.findViewById(R.id.live_makeup_main_menu);
        View categoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
        View mediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        View showPalette = activity.findViewById(R.id.liveCamShowPatternButton);

        AccessibilityHelper.setTraversalBefore(topBarContainer, R.id.consultation_mode_preview_text);
        AccessibilityHelper.setTraversalBefore(consultationModePreviewText, R.id.brand_watermark_container);

        boolean hasBrandName = setupPanel();
        // For example, with a selected item whose brand and title are both non-empty and allowed,
        // the tips area leads to the brand name; with no selection it leads to the back button.
        AccessibilityHelper.setTraversalBefore(tipsArea, hasBrandName ? R.id.product_brand_name : R.id.onebrand_back_button);

        AccessibilityHelper.setTraversalBefore(mainMenuArea, R.id.liveCameraCategoryContainer);
        AccessibilityHelper.setTraversalBefore(categoryContainer, R.id.cameraMediaButtonContainer);
        AccessibilityHelper.setTraversalBefore(mediaButtonContainer, R.id.cameraModeContainer);
        AccessibilityHelper.setTraversalBefore(showPalette, R.id.livePanelSubMenuRecyclerView);
    }

    /**
     * Returns true only when an item is selected, the SKU brand name is non-empty and differs from
     * the one literal excluded below, and the selected look has a non-empty title. With a null
     * adapter the index is taken as -1 and the result is false.
     */
    boolean setupPanel(){
        int index = paletteAdapter!= null? paletteAdapter.getSelectedPosition():-1;
        boolean hasSelect = index != -1;
        if (hasSelect) {
            String brand = skuController.getSkuInfo().getBrandName();
            String title = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getLookEffect().getTitle();
            if("Perfect".equals(brand) || TextUtils.isEmpty(brand) ||TextUtils.isEmpty(title)){
                return false;
            }
            return true;
        }
        return false;
    }

}
