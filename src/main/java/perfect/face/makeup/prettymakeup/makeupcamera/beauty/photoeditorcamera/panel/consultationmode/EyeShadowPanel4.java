/*
 * Builds the live eye shadow effect for the consultation camera from the selected palette row and
 * pattern, restoring stored intensities before the request goes to the camera's effect controller.
 * createLiveFilter reads the selected color item and pattern item from the two adapters inherited
 * from ConsultationPanel. It saves the resulting setting through PanelDataCenter and blocks until
 * the effect is applied. Taps on the five sub-palette color row types, pattern scrolls and preview
 * refreshes all end in scrollToPaletteSelection, which redraws the selected row and its palette
 * entry and scrolls the list to them.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.AppContext;
import com.pf.common.util.StringNormalizer;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;

public final class EyeShadowPanel4 extends ConsultationPanel {

    /**
     * Overrides only logPageView, so opening this panel reports the eye shadow feature.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener() {
        @Override
        public void logPageView() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_eyeshadow, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // With no live filter on the renderer there is nothing to return, so the method stops
        // before touching the adapters or saving any setting.
        CLMakeupLiveFilter filter = cameraController.getApplyEffectCtrl().getRenderer().getLiveFilter();
        if (filter == null) {
            return null;
        }
        if (!isPatternSelected()) {
            return null;
        }
        // Both casts and the requireNonNull calls rely on isPatternSelected having just reported a
        // selection.
        BaseColorAdapter.ColorItem colorItem = (BaseColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        PaletteAdapterHost.PatternItemBase patternItem = patternAdapter.getSelectedItem();
        StringNormalizer.requireNonNull(colorItem);
        StringNormalizer.requireNonNull(patternItem);
        // The color item's palette guid is kept in patternGuid and later passed to setPaletteGuid,
        // while the pattern item's guid in colorsName goes to setPatternGuid.
        String patternGuid = colorItem.getPaletteGuid();
        String colorsName = patternItem.getGuid();
        List<YMKPrimitiveData.Color> mColors = colorItem.getColors();
        List<YMKPrimitiveData.Color> appliedColors;
        // A non-empty color set guid on the SKU means only the colors named by its color indexes
        // are applied; otherwise every color of the item gets the one stored palette intensity.
        if (!TextUtils.isEmpty(colorItem.getSku().getColorSetGuid())) {
            // Restore the stored intensities of the colors that belong to the color set
            List<Integer> arrayList = PanelDataCenter.getColorSetIntensities(colorsName, patternGuid, colorItem.getSku().getColorSetGuid()).getValues();
            // Entry i of the stored intensities belongs to the color at color index i, so indexes
            // [0, 2, 5] with stored [40, 60] and four colors give color 0 intensity 40 and color 2
            // intensity 60, while index 5 is skipped because the stored list has only two entries.
            for (int i = 0; i < colorItem.getSku().getColorIndexes().size(); i++) {

                if (i >= arrayList.size()) {
                    continue;
                }
                int index = colorItem.getSku().getColorIndexes().get(i);
                // An index past the end of the item's colors is skipped rather than thrown on.
                if (index >= mColors.size()) {
                    continue;

                }
                // setIntensity is called on the entries of the list that colorItem.getColors
                // returned, and that same list later feeds the makeup data.
                mColors.get(colorItem.getSku().getColorIndexes().get(i)).setIntensity(arrayList.get(i));
            }
            // Collects the colors in color-index order and drops out-of-range indexes; with the
            // example above the applied list is colors 0 and 2.
            List<YMKPrimitiveData.Color> recordMColors = new ArrayList<>();
            for (int i = 0; i < colorItem.getSku().getColorIndexes().size(); i++) {
                if (colorItem.getSku().getColorIndexes().get(i) < mColors.size()) {
                    recordMColors.add(mColors.get(colorItem.getSku().getColorIndexes().get(i)));
                }
            }
            appliedColors = recordMColors;

        } else {
            TemplateConsts.IntensityUtils.applyIntensity(mColors, PanelDataCenter.getPaletteIntensity(colorsName, patternGuid), 0);
            appliedColors = mColors;
        }
        // The adapter notify and scroll are posted to the UI thread, whatever thread is building
        // the filter.
        AppContext.runOnUiThread(() -> {
            scrollToPaletteSelection();
        });

        ApplyEffectCtrl.EffectRequestBuilder requestBuilder = cameraController.getApplyEffectCtrl().getRequestFactory()
                .create(getBeautyMode())
                .setPatternGuid(colorsName)
                .setPaletteGuid(patternGuid)
                .setColors(appliedColors);
        // The saved setting is taken from the builder before setMakeupData is called, so it holds
        // the pattern, palette and applied colors only.
        PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder
                .getSetting(0));
        // The makeup data receives all of the item's colors together with the SKU color indexes,
        // not just the applied subset.
        ApplyEffectCtrl.EffectRequest request = requestBuilder
                .setMakeupData(CameraEyeShadowPanel.buildMakeupData(colorsName, patternGuid, BaseColorAdapter.toMakeupColors(mColors), colorItem.getSku().getColorIndexes()))
                .build();


        try {
            // get() blocks until the controller has applied the request; an interrupt or failure
            // is logged and yields null, so the caller gets no filter.
            cameraController.getApplyEffectCtrl().applyEffect(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyeShadowPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean canSwitchPattern() {
        // Pattern switching is refused when there is no palette adapter or when the selected row
        // is the none item.
        return paletteAdapter != null && !((LiveEyeShadowPaletteAdapter) paletteAdapter).isNoneItem(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected void refreshPreview() {
        super.refreshPreview();
        scrollToPaletteSelection();
    }

    @Override
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {

        // Each call builds a new adapter instance.
        return new LiveEyeShadowPaletteAdapter(getActivity()) {
            @Override
            public void onBindViewHolder(EyeShadowPaletteAdapter.EyeShadowViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Every bound row has its indicator set visible, whatever the base adapter
                // chose.
                holder.setIndicatorVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    void setupPanel() {
        super.setupPanel();
        // One listener serves all five sub-palette color row types, so a tap on any of them logs
        // the selection and goes through onPatternScrolled, which also re-scrolls to the palette
        // selection.
        BaseRecyclerAdapter.TriggerListener triggerListener = this::onPaletteTriggered;
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), triggerListener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), triggerListener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), triggerListener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), triggerListener);
        paletteAdapter.setTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), triggerListener);
    }

    private boolean onPaletteTriggered(BaseRecyclerAdapter.BaseViewHolder holder) {
        logTryoutUserSelected();
        onPatternScrolled(holder.getItemPosition());
        return true;
    }

    @Override
    void initSkuFromIntent() {
        super.initSkuFromIntent();
        // With no item animator, the notifyItemsChanged calls in scrollToPaletteSelection redraw
        // rows without change animations.
        paletteRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void onPatternScrolled(int position) {
        super.onPatternScrolled(position);
        scrollToPaletteSelection();
    }

    @Override
    protected DataEditCenter.DataEditItem getDataEditSource() {
        return LiveMakeupData.getEyeShadow();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    private void scrollToPaletteSelection() {
        int selectedIndex = paletteAdapter.getSelectedPosition();
        // A selection at position 0 or a negative position leaves the list untouched.
        if (selectedIndex > 0) {
            // Refresh the selected item together with its palette entry and show the later of the two
            List<Integer> changedList = new ArrayList<>();
            BaseColorAdapter.ColorItem colorItem = (BaseColorAdapter.ColorItem) paletteAdapter.getItemAt(selectedIndex);
            int currentColor = ((LiveEyeShadowPaletteAdapter) paletteAdapter).getPositionByGuid(colorItem.getPaletteGuid());
            // When the selected row is the palette entry itself, the row after it is refreshed
            // instead: selected 3 with palette at 3 gives [4, 3] and a scroll to 4, while selected
            // 5 with palette at 2 gives [5, 2] and a scroll to 5.
            changedList.add(currentColor == selectedIndex ? selectedIndex + 1 : selectedIndex);
            changedList.add(currentColor);
            paletteAdapter.notifyItemsChanged(changedList);
            int finalPosition = Math.max(changedList.get(0), changedList.get(1));
            RecyclerViewHelper.scrollToPosition(getRecyclerView(), finalPosition);
        }

    }

    @Override
    protected boolean isLiveBrandSupported() {
        return true;
    }
}
