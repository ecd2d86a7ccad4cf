/*
 * Mascara panel that shows SKU palettes in one palette list with no pattern submenu: the pattern
 * adapter, the submenu recycler and pattern creation all return null. initAdapter rebuilds the
 * recyclerView and adapter fields, and refreshWhenReady then attaches the SKU panel, loads the
 * palettes and installs tap handlers. A color tap goes through onPatternScrolled, which updates
 * the selection in both the adapter and the SKU controller, applies the SKU, redoes the
 * accessibility order and starts loadFilterAsync. createLiveFilter then builds a one-color request
 * from the selected palette and the controller's pattern holder and waits for it to be applied.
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
import com.pf.ymk.model.ItemSubType;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

public final class MascaraPanel2 extends MultiBrandBasePanel {
    private RecyclerView recyclerView;
    /**
     * Replaced on every initAdapter call, so its items and tap listeners must be set again
     * afterwards, as refreshWhenReady does.
     */
    private MultiBrandPaletteAdapter.LivePaletteAdapter adapter;
    /**
     * Reports an eyelashes page view when asked to log.
     */
    SkuPanel.SkuPanelChangeListener eventListener = new MultiBrandBasePanel.PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };
    @Override
    protected void setupMenuButtons() {
        super.setupMenuButtons();
        // The adapter is created only after the base setup, so getMainAdapter returns null until
        // this point.
        initAdapter();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getFilterHolder().getLiveFilter();
        if (filter == null || !isPatternSelected()) {
            return null;
        }

        // The pattern id comes from the SKU controller's pattern holder rather than a pattern
        // adapter, because this panel has none.
        final String colorName = adapter.getSelectedItem().getPaletteGuid();
        final SkuController.PatternData patternData = skuController.getPatternHolder();
        // Mascara takes a single color, which is wrapped in a one-item list for the request; a
        // null color clears the eyelash effect and returns null.
        YMKPrimitiveData.Color pressureLevels = getColor(skuController, getBeautyMode(), adapter);
        if(pressureLevels == null){
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectRequestBuilder effectRequestBuilder
                = cameraController.getApplyEffectCtrl().newRequestBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(patternData.getId()).setPaletteGuid(colorName)
                .setColors(Collections.singletonList(pressureLevels));
        // The first effect is saved before build, so the stored setting matches what gets applied.
        PanelDataCenter.saveSetting(getBeautyMode(), effectRequestBuilder.effectAt(0));
        ApplyEffectCtrl.EffectRequest effectRequest = effectRequestBuilder.build();
        try {
            // Blocks until the apply completes; on interruption or failure it logs and returns
            // null.
            cameraController.getApplyEffectCtrl().apply(effectRequest).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandMascaraPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected void refreshPreview() {
        // The adapter is recreated and refilled first, so the selected item read below comes from
        // the new adapter.
        refreshWhenReady();
        syncSelection();
        applySkuItem(adapter.getSelectedItem().getSku());
        loadFilterAsync();
    }

    @Override
    public ItemSubType getSubItemType() {
        return ItemSubType.MASCARA;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    /**
     * Called with a palette position by the color tap handler. It selects and redraws that item,
     * scrolls to it with retries, marks the SKU selection as changed, applies the SKU, refreshes
     * the traversal order and reloads the filter.
     */
    @Override
    protected void onPatternScrolled(int position) {
        adapter.setSelectedPosition(position);
        adapter.refreshItem(position);
        RecyclerViewHelper.scrollToPositionWithRetry(recyclerView, position);
        skuController.setSelectedItem(adapter.getSelectedItem().getSku());
        skuController.setSelectionChanged(true);
        applySkuItem(adapter.getSelectedItem().getSku());
        onReadingOrderSetup(getActivity());
        loadFilterAsync();
    }

    private void refreshWhenReady() {
        initAdapter();

        new SkuUnit(skuController.getSkuPanel()).attachItem(adapter);
        adapter.setItems(skuController.getPalettes());
        // A color tap runs the full onPatternScrolled path, so the effect is reapplied.
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder viewHolder) {
                LiveMakeupPanel.logTryoutUserSelected();
                onPatternScrolled(viewHolder.getItemPosition());
                return true;
            }
        });
        // A none tap only moves and redraws the selection and calls reloadPanel, skipping
        // applySkuItem and loadFilterAsync.
        adapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder viewHolder) {
                LiveMakeupPanel.logTryoutUserSelected();
                adapter.setSelectedPosition(viewHolder.getItemPosition());
                adapter.refreshItem(adapter.getSelectedPosition());
                reloadPanel();
                return true;
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void initAdapter() {
        recyclerView = findPaletteRecyclerView();
        // getPaletteAdapter builds a fresh mascara adapter on each call, so any earlier adapter
        // and its listeners are dropped here.
        adapter = (MultiBrandPaletteAdapter.LivePaletteAdapter)getPaletteAdapter();
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter() {
        return adapter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getEyeLash();
    }

    @Override
    protected RecyclerView getSubMenuRecycler() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView subMenuRecycler) {
        return null;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getEventListener() {
        return eventListener;
    }

    /**
     * True when a color is selected, its product has a name and its brand
     * is set and differs from the default brand.
     */
    boolean isThirdPartyBrandShown(){
        // False before initAdapter has run, or when the position is -1, meaning nothing is
        // selected.
        final boolean ready = adapter != null && adapter.getSelectedPosition() != -1;

        if(!ready){
            return false;
        }

        final String brandName = skuController.getBrand().getName();
        final String productName = adapter.getSelectedItem().getSku().getName();

        return !"Perfect".equals(brandName) && !TextUtils.isEmpty(brandName) && !TextUtils.isEmpty(productName);
    }

    @Override
    public void onReadingOrderSetup(Activity activity) {
        // The traversal order is set only when the activity's permission check passes; otherwise
        // nothing changes.
        if (PermissionChecker.forActivity(activity).pass()) {
            View topBarViews = activity.findViewById(R.id.cameraTopBarContainer);
            View brandPanel = activity.findViewById(R.id.brand_watermark_container);
            View consultationText = activity.findViewById(R.id.consultation_mode_preview_text);
            View liveMakeupMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View mainMenu = activity.findViewById(R.id.liveCameraCategoryContainer);
            View captureButton = activity.findViewById(R.id.cameraMediaButtonContainer);
            View trialButton = activity.findViewById(R.id.liveCamShowPatternButton);

            // Each call sets a view to be traversed before the given id, forming a chain from the
            // top bar through the preview text, brand panel, menus and capture button to the
            // pattern button.
            AccessibilityHelper.setTraversalBefore(topBarViews,
                    R.id.consultation_mode_preview_text);
            AccessibilityHelper.setTraversalBefore(consultationText,
                    R.id.brand_watermark_container);
            // The brand panel's next id depends on isThirdPartyBrandShown: the product brand name
            // when a third-party brand is shown, otherwise the back button.
            AccessibilityHelper.setTraversalBefore(brandPanel,
                    isThirdPartyBrandShown() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityHelper.setTraversalBefore(liveMakeupMainMenu,
                    R.id.liveCameraCategoryContainer);
            AccessibilityHelper.setTraversalBefore(mainMenu,
                    R.id.cameraMediaButtonContainer);
            AccessibilityHelper.setTraversalBefore(captureButton,
                    R.id.cameraModeContainer);
            AccessibilityHelper.setTraversalBefore(trialButton,
                    R.id.livePanelSubMenuRecyclerView);
        }
    }

    @Override
    protected boolean isLiveBrandSupported() {
        return true;
    }

    @Override
    protected void selectPattern(int position) {

    }
}
