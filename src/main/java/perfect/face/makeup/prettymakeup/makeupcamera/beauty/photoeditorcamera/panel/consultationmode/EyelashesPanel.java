/*
 * Eyelash panel without a pattern list: its pattern-related overrides return null or do nothing,
 * so the color list is the only selector. initPanel creates a fresh palette adapter, fills it with
 * the controller's color SKUs, wires color and none taps, and installs it on the palette
 * RecyclerView, and setSkuVisible runs it every time. Choosing an index updates the adapter, the
 * SKU controller and the SKU info, then calls applyMakeupFilter. createMakeupFilter builds a
 * single-color request from the controller's pattern and the selected sub-palette, saves it and
 * waits for it to apply.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraPatternPalettePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

public final class EyelashesPanel extends OneBrandBasePanel {
    /**
     * Replaced with a new instance on every initAdapter call, so references held from before go
     * stale.
     */
    private OneBrandLiveEyelashesPaletteAdapter paletteAdapter;
    private RecyclerView recyclerView;

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternView) {
        // Returns null here; getPatternRecycler and getPatternAdapter also return null and
        // setPatternIndex is empty, because this panel has no pattern selection.
        return null;
    }

    @Override
    protected void setPatternIndex(int index) {

    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected boolean isBrandHidden() {
        return false;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getLiveFilterHolder().getMakeupLiveFilter();
        if (filter == null) {
            return null;
        }
        if (!canApplyEffect()) {
            return null;
        }

        // The sub-palette comes from the selected list item, while the pattern comes from
        // skuController because there is no pattern adapter.
        String subPaletteId = paletteAdapter.getSelectedItem().getPaletteGuid();
        SkuController.PatternData pattern = skuController.getPattern();
        YMKPrimitiveData.MakeupColor color = getSelectedColor(skuController, getBeautyMode(), paletteAdapter);
        // With no color the eyelash effect is cleared and nothing is saved or applied.
        if (color == null) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectRequestBuilder builder = cameraController.getApplyEffectCtrl().getRequestFactory().newBuilder(getBeautyMode())
                .setPatternGuid(pattern.getId())
                .setPaletteGuid(subPaletteId)
                .setColors(Collections.singletonList(color));

        // The setting is saved before applying, so it stays stored even if applying fails below.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getEffectParam(0));

        ApplyEffectCtrl.EffectRequest request = builder.build();
        try {
            // Waits for the effect to finish; an interruption or failure is logged and null is
            // returned.
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyelashesPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected void setupViews() {
        // The adapter and RecyclerView references are set during view setup, before the other
        // methods read them.
        super.setupViews();
        initAdapter();
    }

    @Override
    protected void setSkuVisible(boolean visibility) {
        // Every visibility change rebuilds the adapter and reapplies the selected item's SKU. The
        // filter is reapplied only when the panel becomes visible.
        initPanel();
        updatePatternSelection();
        if (paletteAdapter != null) {
            applySkuItem(paletteAdapter.getSelectedItem().getSku());
        }
        if (visibility) {
            applyMakeupFilter();
        }
    }

    @Override
    public ItemSubType getSkuSubItem() {
        return ItemSubType.EYELASHES;
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        return new OneBrandLiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        BaseColorAdapter<?, ?> adapter = getPaletteAdapter();

        // A fling is ignored when there is no adapter, the list is empty, or an effect is still
        // being applied.
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isApplyingEffect()) {
            return;
        }

        // The next index comes from the fling direction, item count and current index; the list
        // scrolls there and selects it through setSubItemIndex.
        int index = CameraPatternPalettePanel.getNextPatternIndex(direction,
                1,
                adapter.getItemCount(),
                adapter.getCurrentIndex());

        RecyclerViewHelper.scrollToPosition(getPaletteRecyclerView(), index);
        setSubItemIndex(index);
    }

    /**
     * Order: new adapter, attach it to the SKU panel, load the color SKUs, register both tap
     * listeners, and only then hand it to the RecyclerView.
     */
    private void initPanel() {
        initAdapter();
        new SkuUnit(skuController.getSkuPanel()).attachItem(paletteAdapter);
        paletteAdapter.setItems(skuController.getColorSkus());
        paletteAdapter.setTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), colorTriggerListener);
        paletteAdapter.setTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneTriggerListener);
        recyclerView.setAdapter(paletteAdapter);
    }

    private void initAdapter() {
        recyclerView = getPaletteRecyclerView();
        paletteAdapter = (OneBrandLiveEyelashesPaletteAdapter) getSubAdapter();
    }

    // Adapter Trigger begin //
    private final BaseRecyclerAdapter.TriggerListener colorTriggerListener = new BaseRecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
            LiveMakeupPanel.logTryoutUserSelected();
            setSubItemIndex(holder.getItemPosition());
            return true;
        }
    };

    /**
     * A none tap resets the panel before marking the none position selected. It calls neither
     * applySkuItem nor applyMakeupFilter.
     */
    private final BaseRecyclerAdapter.TriggerListener noneTriggerListener = new BaseRecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
            LiveMakeupPanel.logTryoutUserSelected();
            resetPanel();
            paletteAdapter.setSelectedPosition(holder.getItemPosition());
            return true;
        }
    };

    // Adapter Trigger end //
    @Override
    protected void setSubItemIndex(int index) {
        // Selection and scrolling come first so getSelectedItem returns the tapped item. The
        // controller receives the SKU before it is applied and before its info is shown, and the
        // filter is applied last so it sees the new state.
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewHelper.scrollToPositionWithRetry(recyclerView, index);
        SkuController.ColorSku colorSku = paletteAdapter.getSelectedItem().getSku();
        skuController.setColorSku(colorSku);
        skuController.setUserSelected(true);
        applySkuItem(colorSku);
        updateSkuInfo(colorSku.getSkuInfo());
        applyMakeupFilter();
    }

    /** Shows the chosen SKU's info; the controller already holds that SKU, so its panel is refreshed. */
    private void updateSkuInfo(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata sku) {
        if (sku != null) {
            skuController.updateSkuInfo();
        }
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getEyeLash();
    }

    /**
     * Sends the FakeEyelashes page-view event when the SKU panel asks to log a page view.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new OneBrandBasePanel.TryoutPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

}
