/*
 * Drives the eyelash (mascara) panel. It uses a single palette list of SKU colors and no pattern
 * list, so its pattern hooks return null or do nothing. A tap on a color entry goes through
 * setSubItemIndex, which updates the SKU controller and reapplies the item. A tap on the "none"
 * entry resets the panel. createMakeupFilter builds one effect, saves its panel data, and applies
 * it synchronously. initAdapters replaces the shared recyclerView and paletteAdapter fields both
 * in setupViews and on every initSkuPanel call, so each SKU refresh works on a freshly built
 * adapter.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.PanelHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

/**
 * Single brand eyelash makeup panel.
 */
public final class MascaraPanel extends OneBrandBasePanel {
    /**
     * Assigned only by initAdapters. It is null until setupViews has run.
     */
    private RecyclerView recyclerView;
    private OneBrandPaletteAdapter.LivePaletteAdapter paletteAdapter;
    SkuPanel.SkuPanelChangeListener listener = new TryoutPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    @Override
    protected void setupViews() {
        super.setupViews();
        initAdapters();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter renderer = panelEnv.getKernel().getRenderer().getLiveFilter();
        // Returns null without applying anything when no live filter exists or no patterns are
        // loaded.
        if (renderer == null || !hasPatterns()) {
            return null;
        }

        // The color guid comes from the palette selection, while the SKU guid comes from the
        // controller's pattern holder, since this panel has no pattern adapter.
        final String colorId = paletteAdapter.getSelectedItem().getId();
        final SkuController.PatternData patternData = skuController.getPatternHolder();
        final YMKPrimitiveData.Effect effect = buildEffect(skuController, getBeautyMode(), paletteAdapter);
        // A missing effect is logged through PanelHelper and yields null before any settings are
        // stored.
        if (effect == null) {
            PanelHelper.logMissingEffect(panelEnv, getBeautyMode());
            return null;
        }
        // The single effect is wrapped in an immutable one-element list.
        final ApplyEffectCtrl.EffectRequestBuilder requestBuilder =
                panelEnv.getKernel()
                .getEffectCtrl()
                .newBuilder(getBeautyMode())
                .setSkuGuid(patternData.getId())
                .setColorGuid(colorId)
                .setEffects(Collections.singletonList(effect));

        // Store panel data
        PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder.getPanelData(0));

        final ApplyEffectCtrl.EffectRequest request = requestBuilder.build();
        try {
            // Blocks until the kernel finishes. The settings saved above remain stored if this
            // throws.
            panelEnv.getKernel().applyEffect(request).get();
            return renderer;
        } catch (final InterruptedException | ExecutionException e) {
            Log.e("OneBrandMascaraPanel", "", e);
            return null;
        }

    }

    @Override
    protected void setSkuVisible(boolean visible) {
        // The adapters, pattern selection and SKU item are rebuilt whatever the value of visible.
        // Only the SKU view refresh depends on it.
        initSkuPanel();
        updatePatternSelection();
        applySkuItem(paletteAdapter.getSelectedItem().getSku());
        if (visible) {
            refreshSkuView();
        }
    }

    @Override
    protected boolean isBrandHidden() {
        // The brand row is hidden for this panel in every case.
        return true;
    }

    @Override
    public ItemSubType getSkuSubItem() {
        return ItemSubType.MASCARA;
    }

    private void initSkuPanel() {
        // A new adapter replaces the old one, so earlier items and triggers are dropped and
        // repopulated from the controller's color list.
        initAdapters();
        new SkuUnit(skuController.getSkuContext()).attachItem(paletteAdapter);
        paletteAdapter.setItems(skuController.getColorList());
        // A tap on a color entry routes its position through setSubItemIndex, which selects and
        // applies that entry's SKU.
        paletteAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                setSubItemIndex(holder.getPosition());
                return true;
            }
        });

        // A tap on the "none" entry only marks its position and resets the panel. It does not
        // change the SKU controller here.
        paletteAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                paletteAdapter.setSelectedPosition(holder.getPosition());
                resetPanel();
                return true;
            }
        });

        recyclerView.setAdapter(paletteAdapter);
    }

    @Override
    protected void setSubItemIndex(final int index) {
        // The steps run in this order: mark the selection, scroll to it with retries, read the
        // selected entry's SKU, apply it and show it in the controller, apply it in the panel,
        // then refresh the SKU view.
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewHelper.scrollToPositionWithRetry(recyclerView, index);
        final SkuController.ColorSku sku = paletteAdapter.getSelectedItem().getSku();
        skuController.applySkuItem(sku);
        skuController.setSkuVisible(true);
        applySkuItem(sku);
        // For this panel the call does nothing, because setPatternIndex is empty.
        setPatternIndex(sku.getPatternIndex());
        refreshSkuView();
    }

    @Override
    protected void setPatternIndex(final int patternIndex) {
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        // Returns null because this panel has no pattern list.
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    private void initAdapters() {
        recyclerView = getRecyclerView();
        // The cast holds because getSubAdapter here always creates a LivePaletteAdapter.
        paletteAdapter = (OneBrandPaletteAdapter.LivePaletteAdapter) getSubAdapter();
    }

    @Override
    protected BaseColorAdapter<?, ?> getMainAdapter() {
        // Returns the current field, so it is null before initAdapters has run.
        return paletteAdapter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        // Each call builds a new adapter in MASCARA feature mode.
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getEyeLash();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getListener() {
        return listener;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        // No pattern adapter is created, because eyelash colors carry their SKU directly.
        return null;
    }
}
