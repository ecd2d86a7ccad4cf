/*
 * Drives the live hair-dye try-out panel of consultation mode. It fills a palette list from the
 * SKU controller and keeps two seek bars for color and shine strength, then turns the selected
 * palette item and both seek-bar values into a hair-dye effect request for the camera. Picking a
 * color, moving a seek bar and refreshing the preview all end in loadFilterAsync, which leads to
 * createLiveFilter. refreshPreview must run findMainMenuRecycler before refreshWhenReady, because
 * the seek bars it creates are passed to HairDyePanel.create and bound to the SKU controller.
 * While the performance check is not done, the filter manager is switched on when the activity is
 * created and off on destroy.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveEffectExtra;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FeatureFlags;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyePanel;

public final class HairDyeConsultationPanel2 extends MultiBrandBasePanel {
    /**
     * Every setupPanel call replaces this with a fresh adapter, so its items, list binding and
     * trigger listeners have to be set again after each replacement.
     */
    protected BaseColorAdapter<?, ?> paletteAdapter;

    /**
     * Both seek bars stay null until findMainMenuRecycler runs; their progress values become the
     * color and shine intensity of each effect request.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the seek bars and the list are looked up from this view later.
        rootView = inflater.inflate(R.layout.panel_live_cam_base_hair_dye, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The filter is enabled only while the performance check has not been done, and onDestroy
        // disables it under the same condition, so the two checks must stay matched.
        if(!FeatureFlags.isPerformanceCheckDone()) {
            cameraController.getApplyEffectCtrl().getFilterManager().setFilterEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!FeatureFlags.isPerformanceCheckDone()) {
            cameraController.getApplyEffectCtrl().getFilterManager().setFilterEnabled(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null when the manager has no live filter, when no palette item is selected, when
        // no primitive can be built, or when applying fails or is interrupted; otherwise it
        // returns this same live filter once the effect is in place.
        final CLMakeupLiveFilter liveFilter = cameraController.getApplyEffectCtrl().getFilterManager().getLiveFilter();
        if (liveFilter != null) {
            if (!isPatternSelected()) {
                return null;
            }

            final List<YMKPrimitiveData.Item> items = new ArrayList<>();
            LiveEffectExtra.Builder metaData = new LiveEffectExtra.Builder();

            // The cast assumes the selected palette item is a ColorItem; the GUID is read once and
            // used both for the extra data and for the request.
            final String skuGuid = ((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuGuid();

            final YMKPrimitiveData.Item item = buildPrimitiveData(skuController, getBeautyMode(), paletteAdapter);
            // With no primitive there is nothing to show, so any hair-dye effect already on the
            // camera is cleared rather than left in place.
            if (item == null) {
                CameraBasePanel.clearEffect(cameraController, getBeautyMode());
                return null;
            }
            // Seek-bar progress is copied into the primitive; with the starting progress of 50 set
            // in findMainMenuRecycler, an untouched panel sends 50 for both color and shine.
            item.setColorIntensity(colorSeekBar.getProgress());
            item.setShineIntensity(shineSeekBar.getProgress());

            items.add(item);

            metaData.set(LiveEffectExtra.fromSkus(Collections.singletonList(skuGuid), items));

            // Shine intensity goes both into the primitive above and onto the request itself.
            final ApplyEffectCtrl.EffectRequestBuilder builder = cameraController.getApplyEffectCtrl()
                    .getEffectManager()
                    .newRequest(getBeautyMode())
                    .setSkuGuid(skuGuid)
                    .setSkuSetGuid("")
                    .setPrimitives(items)
                    .setShineIntensity(shineSeekBar.getProgress())
                    .setExtra(metaData.build());
            // The first primitive is saved as the panel setting before the request is built and
            // applied, so it is stored even if applying then fails.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.getPrimitive(0));
            final ApplyEffectCtrl.EffectRequest request = builder.build();
            try {
                // wait until the effect is applied before handing out the filter
                cameraController.getApplyEffectCtrl()
                        .applyEffect(request)
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                // Both failure kinds are logged, and the caller gets null instead of a filter.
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
        // setupPanel creates the first adapter and finds the list, so later calls have an adapter
        // and a list to work on.
        setupPanel();
    }

    @Override
    protected void refreshPreview() {
        // Order matters: the seek bars must exist before refreshWhenReady passes them to
        // HairDyePanel.create, and the adapter must be filled before syncSelection runs against
        // it.
        findMainMenuRecycler();
        refreshWhenReady();
        syncSelection();
        // A position of -1 means nothing is selected, so the panel status and the filter are
        // refreshed only for a real selection.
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
        // Builds a new adapter on each call instead of returning the stored one; getMainAdapter is
        // the accessor for the current instance.
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getHairDye();
    }

    /**
     * This panel logs no page view: the override does nothing.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {

        @Override
        public void logPageView() {
        }

    };

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    private void setupPanel() {
        recyclerView = findRecyclerView();
        paletteAdapter = getPaletteAdapter();
    }

    private void refreshWhenReady() {
        // Starts from a new adapter, so the SKU unit, items, list binding and trigger listeners
        // below are set up again on each refresh.
        setupPanel();

        new SkuUnit(skuController.isInWhiteList()).attachItem(paletteAdapter);
        paletteAdapter.setItems(skuController.getItems());
        recyclerView.setAdapter(paletteAdapter);
        initSkuFromIntent();
        // The result is subscribed with an empty completion action here, whereas onPatternScrolled
        // reloads the filter when it completes.
        HairDyePanel.create(skuController, colorSeekBar, shineSeekBar).subscribe(Functions.EMPTY_ACTION, RxUtils.scheduler);
    }

    private void initSkuFromIntent() {
        // Registers a click handler per view type: a color cell selects and applies that item,
        // while the NONE cell only moves the selection and reloads the panel.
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
                // No effect is built here; the reloadPanel call below also hides both seek bars.
                paletteAdapter.setSelectedPosition(holder.getPosition());
                reloadPanel();
                return true;
            }
        });

    }

    @Override
    protected void onPatternScrolled(int position) {
        // The selection is stored first because every later step reads the selected item back from
        // the adapter.
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewHelper.scrollToPositionWithRetry(recyclerView, position);
        applyStatusToPanel(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getLookEffect());
        // The look effect goes both to the panel status and to the SKU controller.
        skuController.applyStatus(((BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getLookEffect());
        // The filter reload sits in the completion action, so it runs only after
        // HairDyePanel.create has finished with the seek bars.
        HairDyePanel.create(skuController, colorSeekBar, shineSeekBar).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                loadFilterAsync();
            }
        }, RxUtils.scheduler);
    }

    @Override
    protected void reloadPanel() {
        super.reloadPanel();
        // The helper only changes visibility and leaves progress alone.
        setSeekBarsProgress(View.INVISIBLE);
    }

    /**
     * Builds the two seek bars from the panel view, and each one rebuilds the filter on
     * user-committed changes. It sets both to 50 and binds them to the SKU controller, and each
     * call replaces the previous seek-bar objects.
     */
    private void findMainMenuRecycler () {
        View view = getView();

        // second
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(view) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fromHuman) {
                // Only user changes rebuild the filter. The filter is loaded asynchronously.
                // The event is logged only when fromHuman is
                // false.
                if (fromUser) {
                    loadFilterAsync();
                    if (!fromHuman) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        // first
        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(view) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fromHuman) {
                // Same rule as the color bar: only changes marked fromUser reload the filter, and
                // the shine event is sent only when fromHuman is false.
                if (fromUser) {
                    loadFilterAsync();
                    if (!fromHuman) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        // Binding comes after both bars exist and have their starting values.
        skuController.bindSeekBars(colorSeekBar, shineSeekBar);
    }

    private void setSeekBarsProgress(int visibility) {
        // The null check covers calls made before findMainMenuRecycler has created the bars.
        if (colorSeekBar != null && shineSeekBar != null) {
            colorSeekBar.setVisibility(visibility);
            shineSeekBar.setVisibility(visibility);
        }
    }

    @Override
    SkuController.SkuBuilder createSeriesController() {
        // Limits the SKU controller built by the base class to hair-dye items.
        return super.createSeriesController().setSupportedMode(SupportedMode.HAIR_DYE);
    }

    @Override
    YMKTryoutEvent.Page getEventPage(){
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    /**
     * This panel has no pattern sub-menu: selecting a pattern does nothing, and the sub-menu
     * recycler and both pattern adapter methods below return null.
     */
    @Override
    protected void selectPattern(int position){
    }

    @Override
    protected RecyclerView getSubMenuRecycler(){
        return null;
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
}
