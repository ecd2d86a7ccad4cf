/*
 * Runs the live-camera lipstick panel. A LipstickAdapter lists colours and selectionTracker lists
 * lipstick patterns identified by path. applyEffect joins the selected colour and pattern into one
 * request, saves it and sends it to EffectManager. findSelectedPosition chooses which pattern to
 * mark from the camera's current style. findCurrentPosition locates the applied colour's row,
 * which onItemChanged keeps selected when the lipstick type changes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;

/**
 * For Lipstick
 */

public final class LipColorEffectPanel extends BasePanel
{

    /**
     * Each page view reported through the SKU listener sends a LipColor feature event.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener()
    {
        @Override
        public void logPageView()
        {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    void onItemChanged(int id)
    {
        ((LipstickAdapter) adapter).setLipstickType(YMKPrimitiveData.LipstickType.fromId(id));
        // The selected position stays on the applied colour's item when the type changes.
        adapter.setSelectedPosition(findCurrentPosition());
        // Rows are redrawn because LipstickAdapter draws differently for the holographic type.
        adapter.notifyDataSetChanged();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.LIP_STICK;
    }

    @Override
    int findSelectedPosition()
    {
        // With no colour applied and row 0 selected, the GLOSS ordinal is returned as the pattern
        // index.
        if (null == MakeupCameraManager.getInstance().getColor(getBeautyMode()) && 0 == adapter.getSelectedPosition())
        {
            return YMKPrimitiveData.LipstickType.GLOSS.ordinal();
        }

        String styleId = MakeupCameraManager.getInstance().getCurrentStyleId(getBeautyMode());
        if (null == styleId)
        {
            // With no current style, this fixed pattern path is looked up instead.
            styleId = "patten_lipstick_03";
        }

        // Linear search of the tracker for the pattern whose path matches; with no match the base
        // class decides.
        for (int i = 0; i < selectionTracker.getCount(); ++i)
        {
            if (null != selectionTracker.getItemAt(i) && selectionTracker.getItemAt(i).path.equals(styleId))
            {
                return i;
            }
        }
        return super.findSelectedPosition();
    }

    @Override
    int findCurrentPosition()
    {
        // The applied colour is matched by equals against each row; a null colour or no match
        // falls back to the base class.
        YMKPrimitiveData.Color c = MakeupCameraManager.getInstance().getColor(getBeautyMode());
        if (null == c)
        {
            return super.findCurrentPosition();
        }
        for (int i = 0; i < adapter.getCount(); ++i)
        {
            if (null != adapter.getColorItem(i) && adapter.getColorItem(i).equals(c))
            {
                return i;
            }
        }
        return super.findCurrentPosition();
    }

    @Override
    void applyEffect()
    {
        final int currentPosition = adapter.getSelectedPosition();
        YMKPrimitiveData.Color selItem = adapter.getColorItem(currentPosition);
        YMKPrimitiveData.Color curItem = MakeupCameraManager.getInstance().getColor(getBeautyMode());

        // Reusing the applied instance keeps its state, including intensity, when it equals the
        // selection.
        if (null != curItem && curItem.equals(selItem))
        {
            selItem = curItem;
        }
        // No colour at the selected row clears the effect and skips saving.
        if (null == selItem)
        {
            clearEffect();
            return;
        }
        int position = selectionTracker.getSelectedPosition();
        PatternItemView.PatternInfo patternInfo = selectionTracker.getItemAt(position);
        int defaultIntensity = MakeupCameraManager.getDefaultIntensity(BeautyMode.LIP_STICK);
        // An intensity of 0 or less is replaced by the lipstick default; a positive value is kept.
        selItem.setIntensity(selItem.getIntensity() > 0 ? selItem.getIntensity() : defaultIntensity);
        final String styleId;
        // With no pattern selected, the style id is null.
        if (null != patternInfo)
        {
            styleId = patternInfo.path;
        }
        else
        {
            styleId = null;
        }
        final String itemGuid = adapter.getPanelId(currentPosition);

        // The spec identifies mode, item and style so that PanelDataCenter.buildParams can derive
        // the effect parameters.
        ApplyEffectCtrl.EffectSpec spec = new ApplyEffectCtrl.EffectSpec.Builder().setMode(getBeautyMode()).setItemId(itemGuid).setStyleId(styleId).build();
        final ApplyEffectCtrl.EffectRequestBuilder colorEntryHolderBuilder =
                ApplyEffectBuilder.newBuilder(getBeautyMode())
                        .setStyleId(styleId)
                        .setItemId(itemGuid)
                        .setColors(Collections.singletonList(selItem))
                        .setParams(PanelDataCenter.buildParams(spec));
        // The first entry is saved as the setting before the request is built and applied
        // asynchronously.
        PanelDataCenter.saveSetting(getBeautyMode(), colorEntryHolderBuilder.get(0));
        final ApplyEffectCtrl.EffectRequest applyRequest = colorEntryHolderBuilder.build();
        CallbackBinder.addCallback(EffectManager.getInstance().apply(applyRequest), effectCallback, CallingThread.ANY);
    }

    @Override
    public void onLayoutReady()
    {
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter()
    {
        return LiveMakeupData.getLipstick();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener()
    {
        return skuListener;
    }

    @Override
    BeautyToolPanelItemAdapter createController()
    {
        return new LipstickAdapter(getActivity(), getBeautyMode());
    }

    @Override
    int getLayoutId()
    {
        return R.layout.panel_camera_livemakeup_lip_color;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction)
    {
    }
}
