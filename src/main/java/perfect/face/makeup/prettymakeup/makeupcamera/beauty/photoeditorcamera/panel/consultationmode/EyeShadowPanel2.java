/*
 * Builds and applies the live eye-shadow effect for a panel whose color list holds sub-palette
 * color rows and a none item. createMakeupFilter reads the selected palette item and pattern,
 * fills the palette's colors from referenced colors or from the stored palette color setting, and
 * picks the colors named by the SKU's color indices. It then saves the effect parameter and blocks
 * until the effect is applied. Taps on sub-palette colors, SKU visibility changes and index
 * changes all end in syncSelectionRange, which keeps a two-position selection in the adapter and
 * scrolls to it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.text.TextUtils;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.base.StringNormalizer;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraEyeShadowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public final class EyeShadowPanel2 extends LiveOneBrandPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }


    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getLiveFilterHolder().getMakeupLiveFilter();
        // No request is built when no live filter exists yet or canApplyEffect refuses; both cases
        // return null.
        if (filter == null) {
            return null;
        }

        if (!canApplyEffect()) {
            return null;
        }

        BaseColorAdapter.ColorItem paletteItem = (BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem();
        PaletteAdapterHost.PatternItemBase patternItem = patternAdapter.getSelectedItem();
        StringNormalizer.requireNonNull(paletteItem);
        StringNormalizer.requireNonNull(patternItem);

        String subPaletteId = paletteItem.getPaletteGuid();
        String patternId = patternItem.getGuid();
        List<YMKPrimitiveData.MakeupColor> colors = paletteItem.getMakeupColors();

        // With a color reference, the i-th referenced color is written into the palette color at
        // the SKU's i-th color index, and pairs past the end of either list are skipped. Example:
        // indices [0, 2], referenced [c0, c1] and three colors give colors[0]=c0 and colors[2]=c1;
        // with only [c0], colors[2] keeps its old value.
        if (!TextUtils.isEmpty(paletteItem.getSku().getColorReference())) {
            List<Integer> iMakeupColor = PanelDataCenter.queryReferencedColors(patternId, subPaletteId, paletteItem.getSku().getColorReference()).getValue();
            for (int i = 0; i < paletteItem.getSku().getColorIndices().size(); i++) {
                if (i < iMakeupColor.size() && paletteItem.getSku().getColorIndices().get(i) < colors.size()) {
                    colors.get(paletteItem.getSku().getColorIndices().get(i)).setColor(iMakeupColor.get(i));
                }
            }
        }
        else {
            // Without a color reference, the stored color setting for this pattern and sub-palette
            // is applied onto the palette colors instead.
            TemplateConsts.ColorUtils.applyPaletteColors(colors, PanelDataCenter.getPaletteColorSetting(patternId, subPaletteId), 0);
        }

        // Without a reference every palette color is sent. With one, only the colors at the SKU's
        // indices are sent, in index order, and out-of-range indices are dropped.
        List<YMKPrimitiveData.MakeupColor> selectedColor = colors;
        if (!TextUtils.isEmpty(paletteItem.getSku().getColorReference())) {
            selectedColor = new ArrayList<>();
            for (int i = 0; i < paletteItem.getSku().getColorIndices().size(); i++) {
                if (paletteItem.getSku().getColorIndices().get(i) < colors.size()) {
                    selectedColor.add(colors.get(paletteItem.getSku().getColorIndices().get(i)));
                }
            }
        }

        // syncSelectionRange changes the adapter and scrolls the list, so it is posted to the UI
        // thread instead of running on this thread.
        AppContext.runOnUiThread(this::syncSelectionRange);


        ApplyEffectCtrl.EffectRequestBuilder builder = cameraController.getApplyEffectCtrl().getRequestFactory().newBuilder(getBeautyMode())
                .setPatternGuid(patternId)
                .setPaletteGuid(subPaletteId)
                .setColors(selectedColor);

        // The first effect parameter is saved before the eye-shadow data is attached and before
        // applying, so it is stored even if applying fails below.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getEffectParam(0));

        // The eye-shadow data gets the full colors list plus the SKU's indices, while setColors
        // above received only the selected subset.
        ApplyEffectCtrl.EffectRequest request = builder.setEyeShadowParam(CameraEyeShadowPanel.buildMakeupData(patternId, subPaletteId, colors, paletteItem.getSku().getColorIndices()))
                .build();



        try {
            // get() waits for the effect to finish. An interruption or failure is logged and the
            // method returns null instead of the filter.
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyeShadowPanel", "", e);
            return null;
        }
        return filter;
    }


    @Override
    protected boolean isFlingEnabled() {
        // Fling is allowed only when the adapter exists and the current selection is not the none
        // item.
        return colorAdapter != null && !((LiveEyeShadowPaletteAdapter) colorAdapter).isNoneItem(colorAdapter.getSelectedPosition());
    }

    @Override
    protected void setSkuVisible(boolean visibility) {
        // After the base class handles visibility, the two-position selection is reapplied.
        super.setSkuVisible(visibility);
        syncSelectionRange();
    }

    @Override
    protected BaseColorAdapter<?, ?> getSubAdapter() {
        return new LiveEyeShadowPaletteAdapter(getActivity());
    }

    @Override
    void initSkuFlow() {
        super.initSkuFlow();

        // One listener serves all five sub-palette color view types, so a tap on any color row
        // goes through onColorTriggered.
        BaseRecyclerAdapter.TriggerListener trigger = this::onColorTriggered;
        colorAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), trigger);
        colorAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), trigger);
        colorAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), trigger);
        colorAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), trigger);
        colorAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), trigger);
    }

    /**
     * Logs the user's selection and moves to the tapped position; returning true reports the tap
     * as handled.
     */
    private boolean onColorTriggered(BaseRecyclerAdapter.BaseViewHolder holder) {
        logTryoutUserSelected();
        setSubItemIndex(holder.getItemPosition());
        return true;
    }

    @Override
    void loadMakeupFilterFuture() {
        super.loadMakeupFilterFuture();
        // Removing the item animator stops RecyclerView from animating item changes when the
        // selection range is redrawn.
        paletteView.setItemAnimator(null);
    }

    @Override
    protected void setSubItemIndex(int index) {
        super.setSubItemIndex(index);
        // Each index change also refreshes the two-position selection.
        syncSelectionRange();
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditCenter() {
        return LiveMakeupData.getEyeShadow();
    }

    @Override
    protected boolean isBrandHidden() {
        return false;
    }

    /**
     * Sends the EyeShadow page-view event when the SKU panel asks to log a page view.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new OneBrandBasePanel.TryoutPanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    // Selects the chosen color together with its neighbouring position and scrolls to the later of the two.
    private void syncSelectionRange() {
        int index = colorAdapter.getSelectedPosition();
        // Position 0 and negative positions leave the selection untouched.
        if (index > 0) {
            List<Integer> selections = new ArrayList<>();
            selections.add(index);
            BaseColorAdapter.ColorItem item = (BaseColorAdapter.ColorItem) colorAdapter.getItem(index);
            int neighbor = ((LiveEyeShadowPaletteAdapter) colorAdapter).indexOfPalette(item.getPaletteGuid());
            // If the palette's own index equals the chosen position, the next position becomes its
            // partner; otherwise the palette's index does. Example: chosen 4 with palette index 3
            // gives {4, 3} and scrolls to 4; chosen 3 with palette index 3 gives {3, 4} and
            // scrolls to 4.
            selections.add(neighbor == index ? index + 1 : neighbor);
            colorAdapter.setSelectedPositions(selections);

            int target = Math.max(selections.get(0), selections.get(1));
            RecyclerViewHelper.scrollToPosition(getPaletteRecyclerView(), target);
        }
    }
}
