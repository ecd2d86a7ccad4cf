/*
 * Runs the live eye contact panel, with a pattern list kept by selectionTracker and a color list
 * kept by adapter. Choosing a pattern clears the saved color and moves the color list to the first
 * color of that pattern's default palette. Choosing a color may also pick a pattern from the saved
 * pattern guid. applyEffect sends a single-color request at the saved intensity and saves the
 * setting before applying.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyecolor.EyeColorPanel;

public final class EyeContactEffectPanel extends BasePanel {
    /**
     * Sends the eye color page view whenever the SKU panel asks it to log.
     */
    SkuPanel.SkuPanelChangeListener panelListener = new EyeContactEffectPanelTracker(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    BeautyToolPanelItemAdapter createController() {
        return new SingleColorPanelAdapter(getActivity(), getBeautyMode());
    }

    @Override
    BeautyModeItemAdapter createAdapter() {
        return new LiveEyeContactPatternAdapter(getActivity(), getBeautyMode());
    }

    @Override
    void applyEffect() {
        // If the saved color equals the selected one, the saved instance is reused, so
        // setIntensity below changes that instance. A null color clears the effect instead.
        int selectedIndex = adapter.getSelectedPosition();
        YMKPrimitiveData.Color next = adapter.getColorItem(selectedIndex);
        YMKPrimitiveData.Color savedColor = MakeupCameraManager.getInstance().getColor(getBeautyMode());
        if (savedColor != null && savedColor.equals(next)) {
            next = savedColor;
        }

        if (null == next) {
            clearEffect();
            return;
        }

        next.setIntensity(MakeupCameraManager.getIntensity(getBeautyMode()));
        int selectedPosition = selectionTracker.getSelectedPosition();
        // The pattern guid comes from the selected pattern's path and is null when no pattern item
        // is selected. The palette guid comes from the selected color row.
        PatternItemView.PatternInfo patternInfo = selectionTracker.getItemAt(selectedPosition);
        String selectedGuid = adapter.getPanelId(selectedIndex);
        ApplyEffectCtrl.EffectRequestBuilder builder = ApplyEffectBuilder.newBuilder(getBeautyMode())
                .setPatternGuid(patternInfo == null ? null : patternInfo.path)
                .setPaletteGuid(selectedGuid)
                .setColors(Collections.singletonList(next))
                .setIndex(0);

        // The setting is saved from the same builder before the request is sent.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.buildParams(0));
        ApplyEffectCtrl.EffectRequest request = builder.build();
        CallbackBinder.addCallback(EffectManager.getInstance().apply(request), effectCallback, CallingThread.ANY);
    }

    @Override
    int findSelectedPosition() {
        YMKPrimitiveData.Color savedColor = MakeupCameraManager.getInstance().getColor(getBeautyMode());
        if (savedColor == null && adapter.getSelectedPosition() == getNonePosition()) {
            return 0;
        }

        String guid = MakeupCameraManager.getInstance().getPatternGuid(getBeautyMode());
        if (guid == null) {
            return 1;
        }

        for (int i = 0; i < selectionTracker.getCount(); i++) {
            if (selectionTracker.getItemAt(i) != null && selectionTracker.getItemAt(i).path.equals(guid)) {
                return i;
            }
        }
        return 1;
    }

    @Override
    int findCurrentPosition() {
        // The method returns -1 when there is no selection, or when the selected pattern has no
        // path.
        if (isEmptySelection()) return -1;

        String selectedPattern = selectionTracker.getSelectedPosition() > -1 ? selectionTracker.getItemAt(selectionTracker.getSelectedPosition()).path : "";
        if (TextUtils.isEmpty(selectedPattern)) return -1;

        YMKPrimitiveData.Color savedColor = MakeupCameraManager.getInstance().getColor(getBeautyMode());
        int color;
        // Without a saved color, the first color of the pattern's default palette is used; a
        // missing or empty palette yields -1.
        if (savedColor == null) {
            try {
                String palleteId = PanelDataCenter.getPaletteIdOfPattern(selectedPattern);
                if (TextUtils.isEmpty(palleteId) ) return -1;
                List<YMKPrimitiveData.Color> defaultColorSelections = PanelDataCenter.getColors(PanelDataCenter.getPalette(palleteId));
                if (defaultColorSelections.isEmpty()) return -1;
                color = defaultColorSelections.get(0).getColorValue();
            }
            catch (NoSuchElementException e) {
                Log.e("EyeContactEffectPanel", "getDefaultColorSelection no such color.");
                return -1;
            }
        } else {
            color = savedColor.getColorValue();
        }

        // Colors are compared with EyeColorPanel.isSameRgb rather than exact equality.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getColorItem(i) != null && EyeColorPanel.isSameRgb(adapter.getColorItem(i).getColorValue(), color)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void onItemSelected(final int position, final PatternItemView view) {
        selectionTracker.setSelectedPosition(position);
        if (selectionTracker.getItemViewType(position) == LiveEyeContactPatternAdapter.ViewType.NULL.ordinal()) {
            onNullPatternSelected();
        }

        // Clearing the saved color first makes findCurrentPosition choose the pattern's default
        // palette color.
        MakeupCameraManager.getInstance().setColor(getBeautyMode(), (YMKPrimitiveData.Color) null);
        int n = findCurrentPosition();
        adapter.setSelectedPosition(n);
        listView.setItemChecked(n, true);
        listView.smoothScrollToPosition(n);

        // The post defers hiding the item's new badge until after the current UI work finishes.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setNewIconVisible(false);
                selectionTracker.setItemSelected(position, false);
            }
        });
    }

    @Override
    void onItemSelected(int i) {
        adapter.setSelectedPosition(i);
        if (i > getNonePosition() && selectionTracker.getSelectedPosition() <= getDefaultPosition()) {
            int n = findSelectedPosition();
            selectionTracker.setSelectedPosition(n);
            recycler.setItemChecked(n, true);
        }
    }

    @Override
    DataEditCenter.DataEditItem getEditCenter() {
        return LiveMakeupData.getEyeContact();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return panelListener;
    }

    @Override
    void onItemChanged(int position) {

    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_contact;
    }

    @Override
    protected boolean supportsReset() {
        return false;
    }

    @Override
    protected int getDefaultPosition() {
        return 0;
    }

    /**
     * With -1 as the NONE position, no row of the color list stands for "none".
     */
    @Override
    protected int getNonePosition() {
        return -1;
    }
}
