/*
 * Drives the eyelashes panel of the consultation camera with one palette list of SKU colors plus a
 * none row and no separate pattern list, so the pattern hooks of MultiBrandBasePanel return null
 * or do nothing. refreshPreview and setupMenuButtons call initAdapter, which replaces the recycler
 * and adapter fields with a fresh adapter. refreshWhenReady then fills it from the SkuController
 * items and attaches the tap listeners. A color tap or a fling goes through onPatternScrolled,
 * which updates the adapter, the SKU selection and the accessibility order before loading the
 * filter asynchronously. createLiveFilter turns the selected color into one effect request and
 * blocks until it is applied.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraPatternPalettePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

public final class EyelashesPanel2 extends MultiBrandBasePanel {

    /**
     * Both fields are reassigned by every initAdapter call, so items, listeners and the recycler
     * binding must be set on the new adapter again afterwards, as refreshWhenReady does.
     */
    private RecyclerView recyclerView;
    private LiveEyelashesPaletteAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base_eyelashes, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    /**
     * Color rows log the tryout selection and take the full onPatternScrolled path.
     */
    private final BaseRecyclerAdapter.TriggerListener selectListener = new BaseRecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
            LiveMakeupPanel.logTryoutUserSelected();
            onPatternScrolled(holder.getItemPosition());
            return true;
        }
    };
    /**
     * The none row only moves the selected and current positions and reloads the panel; it neither
     * sets the SKU selection nor loads a filter itself.
     */
    private final BaseRecyclerAdapter.TriggerListener noneListener = new BaseRecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
            LiveMakeupPanel.logTryoutUserSelected();
            adapter.setSelectedPosition(holder.getItemPosition());
            adapter.setCurrentPosition(adapter.getSelectedPosition());
            reloadPanel();
            return true;
        }
    };

    /**
     * Overrides logPageView, so opening the panel reports the fake eyelashes feature.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes).send();
        }
    };

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getRenderer().getLiveFilter();
        if (filter == null) {
            return null;
        }
        if (!isPatternSelected()) {
            return null;
        }
        // The palette guid comes from the selected adapter row, while the pattern guid comes from
        // the pattern held by the SkuController, since this panel has no pattern list.
        String patternGuid = adapter.getSelectedItem().getPaletteGuid();
        SkuController.PatternData pattern = skuController.getPatternHolder();
        YMKPrimitiveData.Color color = getSelectedColor(skuController, getBeautyMode(), adapter);
        // With no color for the selection the eyelashes effect is cleared and no filter is
        // returned.
        if (color == null) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.EffectRequestBuilder requestBuilder = cameraController.getApplyEffectCtrl().getRequestFactory()
                .create(getBeautyMode())
                .setPatternGuid(pattern.getId())
                .setPaletteGuid(patternGuid)
                .setColors(Collections.singletonList(color));
        // The setting is saved before the request is built and applied, so it is stored even if
        // applying later fails.
        PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder
                .getSetting(0) );
        ApplyEffectCtrl.EffectRequest request = requestBuilder.build();

        // get() blocks until the request is applied; an interrupt or failure is logged and returns
        // null.
        try {
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyelashesPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected void setupMenuButtons() {
        super.setupMenuButtons();
        initAdapter();
    }

    @Override
    protected void refreshPreview() {
        // Rebuilds the adapter first, so the selection sync and the SKU apply that follow work on
        // the new instance.
        refreshWhenReady();
        syncSelection();
        LiveEyelashesPaletteAdapter adapter = this.adapter;
        // The field is copied once into a local for both the null check and the SKU lookup.
        if (adapter != null) {
            applySkuItem(adapter.getSelectedItem().getSku());
        }
        loadFilterAsync();
    }

    @Override
    public ItemSubType getSubItemType() {
        return ItemSubType.EYELASHES;
    }

    private void refreshWhenReady() {
        initAdapter();
        // The SkuUnit is attached before setItems and setAdapter, so the new adapter is wired to
        // the SKU panel before it first binds rows.
        new SkuUnit(skuController.getSkuPanel()).attachItem(adapter);
        adapter.setItems(skuController.getItems());
        // Trigger listeners are keyed by view-type ordinal, so COLOR rows and the NONE row get
        // different handlers.
        adapter.setTriggerListener(LiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), selectListener);
        adapter.setTriggerListener(LiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneListener);
        recyclerView.setAdapter(adapter);
    }

    private void initAdapter() {
        recyclerView = getRecyclerView();
        adapter = (LiveEyelashesPaletteAdapter) getPaletteAdapter();
    }

    @Override
    protected void onPatternScrolled(int position) {
        // Selected and current positions are set together; onFling reads the current position to
        // compute the next index.
        adapter.setSelectedPosition(position);
        adapter.setCurrentPosition(position);
        RecyclerViewHelper.scrollToPositionWithRetry(recyclerView, position);
        // Stores the tapped row's SKU in the controller and marks the selection as changed.
        skuController.setSelectedItem(adapter.getSelectedItem().getSku());
        skuController.setChanged(true);
        applySkuItem(adapter.getSelectedItem().getSku());
        // Reading order is set after the selection is stored because isBrandNameValid reads the
        // selected row's SKU name.
        onReadingOrderSetup(getActivity());
        loadFilterAsync();
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter() {
        return adapter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        return new LiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        BaseColorAdapter<?, ?> adapter = getMainAdapter();
        // Flings are ignored while there is no adapter, the list is empty or a capture is in
        // progress.
        if (adapter == null || adapter.getDataCount() == 0 || LiveMakeupCtrl.isCapturing()) {
            return;
        }
        // The next index is computed from the fling direction, the list size and the current
        // position, then scrolled to and selected as if tapped.
        int standardIndex = CameraPatternPalettePanel.getNextPatternIndex(direction, 1, adapter.getDataCount(), adapter.getCurrentPosition());
        RecyclerViewHelper.scrollToPosition(getRecyclerView(), standardIndex);
        onPatternScrolled(standardIndex);
    }

    /**
     * These four overrides switch off the pattern list: no sub-menu recycler, no pattern adapter
     * and no pattern selection.
     */
    @Override
    protected RecyclerView getSubMenuRecycler() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView patternRecycler) {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected void selectPattern(int position) {
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getEyeLash();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    @Override
    public void onReadingOrderSetup(Activity activity) {
        // The traversal order is set only when PermissionChecker passes for the activity.
        if (PermissionChecker.of(activity).pass()) {
            View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View brand_watermark_container = activity.findViewById(R.id.brand_watermark_container);
            View consultation_mode_preview_text = activity.findViewById(R.id.consultation_mode_preview_text);
            View live_makeup_main_menu = activity.findViewById(R.id.live_makeup_main_menu);
            View liveCameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View liveCamShowPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);

            // Each call places the first view before the view with the given id in accessibility
            // traversal, chaining the top bar, the preview text and the watermark, then the menu,
            // category, media and mode containers.
            AccessibilityHelper.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityHelper.setTraversalBefore(consultation_mode_preview_text, R.id.brand_watermark_container);
            // The watermark points to the brand name only when isBrandNameValid holds; otherwise
            // traversal moves on to the back button.
            AccessibilityHelper.setTraversalBefore(brand_watermark_container, isBrandNameValid() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityHelper.setTraversalBefore(live_makeup_main_menu, R.id.liveCameraCategoryContainer);
            AccessibilityHelper.setTraversalBefore(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityHelper.setTraversalBefore(cameraMediaButtonContainer,R.id.cameraModeContainer);
            AccessibilityHelper.setTraversalBefore(liveCamShowPatternButton, R.id.livePanelSubMenuRecyclerView);
        }
    }

    boolean isBrandNameValid() {
        // No adapter or no selection gives -1, which is reported as not valid.
        int colorIndex = adapter != null ? adapter.getSelectedPosition() : -1;
        if (colorIndex == -1) {
            return false;
        }
        String brandName = skuController.getBrandInfo().getName();
        String colorName = adapter.getSelectedItem().getSku().getName();

        // Valid only when the brand name is non-empty and differs from the one literal excluded
        // here, and the selected SKU has a name; an empty color name alone makes it false.
        return !"Perfect".equals(brandName)&&
                !TextUtils.isEmpty(brandName)&&
                !TextUtils.isEmpty(colorName);

    }

    @Override
    protected boolean isLiveBrandSupported() {
        return true;
    }

}
