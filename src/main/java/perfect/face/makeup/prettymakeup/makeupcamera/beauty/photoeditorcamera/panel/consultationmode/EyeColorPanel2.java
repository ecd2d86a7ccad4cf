/*
 * Runs the EYE_CONTACT consultation panel, where the pattern list is shown in the palette recycler
 * and choosing a pattern loads that pattern's palette items. findMainMenuRecycler loads the SKU
 * patterns into the pattern adapter. Then, on the main thread, it moves the adapter into
 * paletteRecyclerView and wires the clicks through refreshWhenReady. selectPattern stores the
 * pattern in the SKU unit, resets the palette to index 1 and reloads the filter. createLiveFilter
 * reads both selections, saves the settings and blocks until the effect request completes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public final class EyeColorPanel2 extends ConsultationPanel {
    private final boolean initialized = false;

    SkuPanel.SkuPanelChangeListener skuListener = new EyeColorPanelListener(this);

    public EyeColorPanel2() {
    }
    
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected void refreshWhenReady() {
        // A pattern row click calls selectPattern with the clicked position.
        patternAdapter.setOnItemClickListener((holder) -> onPaletteSelected(holder));
    }

    private boolean onPaletteSelected(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
        onUserInteraction();
        selectPattern(baseViewHolder.getItemPosition());
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getRenderer().getLiveFilter();
        // Without a live filter or a selection, null is returned and nothing is submitted.
        if (filter == null || !hasSelection()) {
            return null;
        }

        BaseColorAdapter.ColorItem materialColor = (BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        PaletteAdapterHost.PatternItemBase patternItem  = patternAdapter.getSelectedItem();
        String colorId = materialColor.getPaletteGuid();
        String patternId = patternItem.getGuid();
        List<YMKPrimitiveData.MakeupColor> srcItems = getSelectedColors(skuUnit, getBeautyMode(), paletteAdapter);
        // An empty colour list clears the EYE_CONTACT effect instead of applying one.
        if (CollectionUtils.isEmpty((Collection<?>) srcItems)) {
            CameraBasePanel.clearEffect(cameraController, this.getBeautyMode());
            return null;
        }
        int intensity = PanelDataCenter.getIntensity(patternId, colorId);
        // A -1 from getIntensity is treated as zero intensity.
        if (intensity == -1) {
            intensity = 0;
        }

        ApplyEffectCtrl.EffectRequestBuilder b =
            cameraController.getApplyEffectCtrl().newRequest().forMode(this.getBeautyMode()).setPattern(patternId).setPalette(colorId).setColors(srcItems).setIntensity(intensity);

        // The settings from buildParams(0) are saved before the request is built and submitted.
        PanelDataCenter.saveSetting(this.getBeautyMode(), b.buildParams(0));
        ApplyEffectCtrl.EffectRequest req = b.build();
        // Blocks until the effect is applied. Interruption or failure is logged and returns null.
        try {
            cameraController.getApplyEffectCtrl().submit(req).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyeColorPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView subMenuRecyclerView) {
        return new MultiBrandPatternAdapter.LiveEyeColorPatternAdapter(this, subMenuRecyclerView);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getEyeContact();
    }

    @Override
    void initSkuFromIntent() {
        // Refills the palette from the SKU unit and binds it to subMenuRecyclerView before
        // setupPanel wires its handlers.
        paletteAdapter.clear();
        paletteAdapter.setItems(skuUnit.getPaletteItems());

        subMenuRecyclerView.setAdapter(paletteAdapter);
        setupPanel();
    }

    @Override
    io.reactivex.Completable findMainMenuRecycler() {
        // Attaches the pattern adapter to a new SkuUnit on the same SKU panel. The view changes
        // below run on the main thread only after the items load.
        new SkuUnit(skuUnit.getSkuPanel()).attachItem(patternAdapter);
        patternAdapter.clear();
        return patternAdapter.loadItems(skuUnit.getPatternItems())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .toCompletable()
            .andThen(io.reactivex.Completable.fromCallable(() -> {
                patternButton.setVisibility(View.GONE);
                patternButton.setActivated(false);
                // The sub-menu recycler is hidden because the patterns now fill
                // paletteRecyclerView.
                setVisibilityForIds(View.GONE,
                    R.id.livePanelSubMenuRecyclerView);
                paletteRecyclerView.setAdapter(patternAdapter);
                refreshWhenReady();
                return io.reactivex.Completable.complete();
            }));
    }

    @Override
    protected void selectPattern(int position) {
        patternAdapter.setSelectedPosition(position);
        PaletteAdapterHost.PatternItemBase currPatternItem = patternAdapter.getSelectedItem();
        SkuController.PatternData patternData = currPatternItem.getPattern();
        // The NONE pattern reloads the panel and empties the palette, skipping the SKU update and
        // the filter load.
        if (patternData == SkuController.PatternData.NONE) {
            reloadPanel();
            paletteAdapter.clear();
            return;
        }

        skuUnit.setPattern(patternData);
        skuUnit.setPatternSelected(true);
        skuUnit.setPatternGuid(patternData.getId());
        // A fixed palette keeps its current items, and only the selection is reset.
        if (!skuUnit.isPaletteFixed()) {
            paletteAdapter.setItems(skuUnit.getPaletteItems());
        }
        resetPaletteSelection();
        selectSku(skuUnit.getSelectedSku());
        loadFilterAsync();
    }

    private void resetPaletteSelection() {
        final int DEFAULT_SELECTED_INDEX = 1;
        paletteAdapter.setSelectedPosition(DEFAULT_SELECTED_INDEX);
    }

    @Override
    protected void syncSelection() {
        super.syncSelection();
        // Each scroll runs only when its adapter exists: the sub-menu goes to the pattern index
        // and the item recycler to the selected item.
        if (this.getMainAdapter() != null) {
            RecyclerViewHelper.scrollToPosition(this.getSubMenuRecycler(), this.getCurrentPatternIndex());
        }

        if (this.getPatternAdapter() != null) {
            RecyclerViewHelper.scrollToPosition(this.getItemRecyclerView(), this.getSelectedItemIndex());
        }
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }
}
