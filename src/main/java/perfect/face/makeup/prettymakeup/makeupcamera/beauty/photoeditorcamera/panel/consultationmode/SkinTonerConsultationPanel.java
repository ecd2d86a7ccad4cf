/*
 * Drives a live-camera skin-tone try-out panel. It builds a palette adapter over the SKU items,
 * binds it to the main menu recycler, and turns a tapped color into a blocking apply-effect
 * request on the camera's live filter. Control runs from the adapter's trigger listeners through
 * setSubItemIndex to applySkuItem and the inherited applyMakeupFilter. The recycler and adapter
 * fields are shared state that is replaced each time bindMainMenu runs. The pattern-recycler hooks
 * return null or do nothing, so this panel has no separate pattern list.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public class SkinTonerConsultationPanel extends OneBrandBasePanel {

    /**
     * Reassigned by initPanel on every bindMainMenu, so a reference kept from before a rebind
     * points at the old view state.
     */
    protected RecyclerView recyclerView;
    /**
     * Replaced with a new instance by each initPanel call, because getSubAdapter constructs a new
     * adapter every time.
     */
    protected BaseColorAdapter<?, ?> adapter;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    // Applies the selected item and waits for the effect before handing out the filter.
    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        // Fetched before any other work, so a missing live filter or an empty pattern set returns
        // null without touching the effect pipeline.
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getFilterProvider().getLiveFilter();

        if (filter == null || !hasPatterns())
            return null;

        // The view name of the selected swatch travels with the request, so the applied effect is
        // tagged with that swatch.
        String viewName = ((BaseColorAdapter.ColorItem)adapter.getSelectedItem()).getViewName();
        YMKPrimitiveData.Pattern pattern = findPattern(skuHandler, getBeautyMode(), adapter);

        // With no matching pattern, the skin-toner effect is cleared and null is returned, so the
        // preview does not keep an earlier tone.
        if (pattern == null) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.EffectRequestBuilder requestBuilder = cameraController.getApplyEffectCtrl().newRequest().setBeautyMode(getBeautyMode()).setPaletteGuid("").setViewName(viewName).setPatterns(Collections.singletonList(pattern));
        // The setting is saved from the builder's first item before build(); the request holds
        // exactly one pattern.
        PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder.getItemAt(0));

        ApplyEffectCtrl.EffectRequest request = requestBuilder.build();
        try {
            // get() blocks the calling thread until the effect finishes; on interruption or
            // failure the error is logged and null is returned instead of the filter.
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandFoundationPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        initSkuFlow();
    }

    protected void initSkuFlow(){
        initPanel();
    }


    @Override
    protected void setSkuVisible(boolean visible) {
        // Rebinding comes first, so updatePatternSelection and the selection check below read the
        // freshly built adapter.
        bindMainMenu();
        updatePatternSelection();
        // A position of -1 means no selection, and then neither the SKU nor the filter is applied.
        if(adapter.getSelectedPosition() != -1) {
            applySkuItem(((BaseColorAdapter.ColorItem)adapter.getSelectedItem()).getSku());
            // The SKU is applied whether or not the panel is shown, but the filter is only pushed
            // while it is visible.
            if (visible) {
                applyMakeupFilter();
            }
        }
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter() {
        return adapter;
    }

    protected void initPanel() {
        recyclerView = getMainMenuRecycler();
        adapter = getSubAdapter();

    }

    protected void bindMainMenu() {
        initPanel();
        // The steps run in order: attach the SKU unit, fill the items, install the adapter on the
        // recycler, then register the tap listeners.
        new SkuUnit(skuHandler.getSkuPanel()).attachItem(adapter);
        adapter.setSkuItems(skuHandler.getSkuItems());
        recyclerView.setAdapter(adapter);
        loadMakeupFilterFuture();
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    protected void loadMakeupFilterFuture() {
        // COLOR rows route to setSubItemIndex, which selects the swatch, applies its SKU and
        // re-renders the filter.
        adapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder viewHolder) {
                LiveMakeupPanel.logTryoutUserSelected();
                setSubItemIndex(viewHolder.getItemPosition());
                return true;
            }
        });

        // The NONE row only records its position and resets the panel, and no SKU is applied.
        adapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder viewHolder) {

                LiveMakeupPanel.logTryoutUserSelected();
                adapter.setSelectedPosition(viewHolder.getItemPosition());
                resetPanel();

                return true;
            }
        });
    }

    @Override
    protected void setSubItemIndex(int index) {
        adapter.setSelectedPosition(index);

        // For example, tapping item 5 selects index 5, scrolls the recycler to it, and applies
        // item 5's color SKU.
        RecyclerViewHelper.scrollToPositionWithRetry(recyclerView, index);

        SkuController.ColorSku colorSku = ((BaseColorAdapter.ColorItem)adapter.getSelectedItem()).getSku();
        applySkuItem(colorSku);
        // setPatternIndex is empty in this class, so the SKU's pattern index changes nothing here.
        setPatternIndex(colorSku.getPatternIndex());
        // The selection is recorded on the SKU handler before applyMakeupFilter runs.
        skuHandler.selectSku(colorSku);

        applyMakeupFilter();
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getSkinToner();
    }

    SkuPanel.SkuPanelChangeListener listener = new TryoutPanelListener() {
        @Override
        public void logPageView() {
            // The page view is reported under the Foundation feature event.
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getListener() {
        return listener;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecycler) {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected void setPatternIndex(int index) {

    }

    @Override
    protected boolean isBrandHidden() {
        // Returns true in every case, so brand hiding is always requested for this panel.
        return true;
    }
}
