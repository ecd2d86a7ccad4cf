/*
 * Eye-colour (EYE_CONTACT) consultation panel in which the pattern list is the main grid.
 * sendTryoutEvent loads the patterns, then hides the pattern container and binds clicks on the
 * main thread. A pattern click goes through setPatternIndex: it selects that SKU, reloads the
 * palette, picks palette position 1 and applies the result. createMakeupFilter applies the
 * selected colour's primitive list together with an intensity index taken from PanelDataCenter.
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
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public final class EyeColorConsultationPanel extends ConsultationBasePanel {

    /**
     * Set only by the one constructor, always to false.
     */
    private final boolean hasSeekBar;

    public EyeColorConsultationPanel() {
        hasSeekBar = false;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected void bindMainMenu() {
        // Clicks in the pattern grid select a pattern through setPatternIndex.
        patternAdapter.setOnItemClick(item -> onPaletteItemSelected(item));
    }

    private boolean onPaletteItemSelected(final BaseRecyclerAdapter.BaseViewHolder item) {
        notifyItemClicked();
        final int newIndex = item.getItemPosition();
        setPatternIndex(newIndex);
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupFilter = cameraController.getApplyEffectCtrl().getRenderer().getLiveFilter();
        if (makeupFilter == null) {
            return null;
        }
        if (!canApply()) {
            return null;
        }

        // These selections are dereferenced without a null check, so this step runs only after
        // canApply() has returned true.
        BaseColorAdapter.ColorItem palette = (BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        PaletteAdapterHost.PatternItemBase patternItem = patternAdapter.getSelectedItem();

        String colorGuid = palette.getId();
        String patternGuid = patternItem.getGuid();

        List<YMKPrimitiveData.ColorData> primitiveList = getPrimitiveDataList(skuController, getBeautyMode(), paletteAdapter);
        // An empty or null primitive list clears any eye-colour effect already drawn, and null is
        // returned.
        if (CollectionUtils.isEmpty(primitiveList)) {
            CameraBasePanel.clearEffect(cameraController, getBeautyMode());
            return null;
        }
        // The colour's index within the pattern becomes the intensity; when the colour is not
        // found (-1) it falls back to 0.
        int intensity = PanelDataCenter.indexOf(patternGuid, colorGuid);
        if (intensity == -1) {
            intensity = 0;
        }

        ApplyEffectCtrl.RequestBuilder builder =  cameraController.getApplyEffectCtrl().newRequestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternId(patternGuid)
                .setColorId(colorGuid)
                .setPrimitives(primitiveList)
                .setIndex(intensity);
        // Saved before the request is built, so the stored setting matches what is sent.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getParams(0));
        ApplyEffectCtrl.ApplyRequest request = builder.build();
        try {
            // Blocks until the apply completes; an interrupt or failure is logged and null is
            // returned.
            cameraController.getApplyEffectCtrl().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyeColorPanel", "", e);
            return null;
        }
        return makeupFilter;
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LiveEyeColorPatternAdapter(this, recyclerView);
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getEyeContact();
    }

    @Override
    void loadMakeupFilterFuture() {
        paletteAdapter.clear();
        paletteAdapter.load(skuController.getDefaultIndex());
        paletteRecyclerView.setAdapter(paletteAdapter);
        onPreUiInit();
    }

    @Override
    io.reactivex.Completable sendTryoutEvent() {
        (new SkuUnit(skuController.getSkuPanel())).attachItem(patternAdapter);
        patternAdapter.clear();
        return patternAdapter.load(skuController.getCount())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .toCompletable()
                .andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::showSubMenu));
    }

    private Object showSubMenu() throws Exception {
        // Hides the pattern container, sets the pattern adapter on its recycler and rebinds
        // clicks, so bindMainMenu runs only after the load.
        patternContainer.setVisibility(View.GONE);
        patternContainer.setActivated(false);
        setVisibilityAll(View.GONE, new int[]{R.id.livePanelSubMenuRecyclerView});
        patternRecyclerView.setAdapter(patternAdapter);
        bindMainMenu();
        return io.reactivex.Completable.complete();
    }

    @Override
    protected void setPatternIndex(int newIndex) {
        patternAdapter.selectItem(newIndex);
        SkuController.PatternData patternData = patternAdapter.getSelectedItem().getPattern();
        if (patternData == SkuController.PatternData.NONE) {
            resetPanel();
        } else {
            skuController.select(patternData);
            skuController.setAutoApply(true);
            applySkuItem(patternData.getSku());
            if (!skuController.isLocked()) {
                paletteAdapter.load(skuController.getDefaultIndex());
            }
            selectDefaultItem();
            applySkuItem(skuController.getSelectedItem());
            refreshSelection();
        }
    }

    @Override
    public void reset() {
        paletteAdapter.clear();
    }

    private void selectDefaultItem() {
        // Always selects position 1, not 0, as the default palette item.
        paletteAdapter.selectItem(1);
    }

    /**
     * Panel listener that reports an EyeColor page view.
     */
    SkuPanel.SkuPanelChangeListener eventListener = new OneBrandBasePanel.TryoutPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getPanelListener() {
        return eventListener;
    }

    @Override
    protected ListAdapter<?, ?> getGridAdapter() {
        return patternAdapter;
    }
}
