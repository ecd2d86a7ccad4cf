/*
 * Drives the skin toner beauty mode in the live camera. The selected palette color becomes an
 * effect request on the camera's ApplyEffectCtrl, its first effect parameter is saved through
 * PanelDataCenter, and a ColorPickerUnit is kept showing the same colors. The picker is created in
 * onActivityCreated after the superclass sets up, and the methods that touch colorPickerUnit rely
 * on that having run. The picker's callback handles open, preview, apply, reset and cancel; it
 * reads the live skin toner from LiveMakeupData and stores picker colors per palette in
 * ColorPickerManager. onPreUiInit disables the picker, and onPostUiInit refills it from the
 * selected palette.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerContract;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

public final class SkinTonerPanel extends CameraPatternPalettePanel
{
    private ColorPickerUnit colorPickerUnit;
    /**
     * Created with the panel itself, so the listener's outer instance is this panel;
     * getSkuListener returns it.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new SkinTonerPanelListener(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        canApplyNow();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    /**
     * Builds the request from the selected palette item's style id and color. With no color,
     * applyBeautyFuture runs and a failed future is returned, so callers see the failure.
     * Otherwise the first effect parameter is saved before the request is built, and the request
     * is applied. Once the request completes on the main thread, the applied color and its
     * intensity are pushed into the picker. If the picker is showing, its colors are left as they
     * are.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        String styleId = paletteAdapter.getSelectedItem().getStyleId();
        final YMKPrimitiveData.MakeupColor makeupColor = getMakeupColor(skuUnit, getBeautyMode(), paletteAdapter);
        if (makeupColor == null) {
            applyBeautyFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        } else {
            ApplyEffectCtrl.EffectRequestBuilder requestBuilder = cameraController.getApplyEffectCtrl().newRequestBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(styleId).setColors(Collections.singletonList(makeupColor)).setEffectMode(effectConfig.getEffectMode());
            PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder.getEffectParam(0));
            ApplyEffectCtrl.EffectRequest request = requestBuilder.build();
            ListenableFuture future = cameraController.getApplyEffectCtrl().applyEffect(request);
            CallbackBinder.addCallback(future, new CallbackAdapter<ApplyEffectCtrl.EffectRequest>() {
                @Override
                public void onComplete() {
                    if(!colorPickerUnit.isShowing()) {
                        SkinTonerPanel.this.applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                    }

                }
            }, CallingThread.MAIN);
            return future;
        }
    }

    /**
     * Creates the picker with a callback that reads and writes the panel's palette adapter, then
     * initializes it. onActivityCreated calls it once.
     */
    private void canApplyNow() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerContract.ApplyCallback() {
            // Holds the skin toner that was live before a preview began. onPreviewEnd takes it
            // with getAndSet(null), so it is restored once, and an end without a matching start
            // does nothing.
            private AtomicReference<DataEditCenter.FoundationData> pendingItem = new AtomicReference();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors) {
                SkinTonerPanel.this.applyCurrentEffect();
            }

            @Override
            public Completable onApply() {
                // Commits the picker session under the selected SKU's guid and id before writing
                // the picked colors into the palette.
                SkuController.ColorSku colorSku = SkinTonerPanel.this.getPaletteAdapter().getSelectedItem().getSku();
                ColorPickerSession.getInstance().commit(colorSku.getSkuGuid(), colorSku.getId());
                return this.applyPickedColors();
            }

            @Override
            public void onOpen() {
                this.saveOriginalState();
            }

            @Override
            public void onCancel() {
                SkinTonerPanel.this.paletteAdapter.restoreSelectedItem();
            }

            @Override
            public void onReset() {
                // Acts only when the picker's stored state yields foundation colors. Those colors
                // go back into the picker, a session is opened, the picker session is reset for
                // the selected SKU, and the palette is reapplied. On success, back on the main
                // thread, onColorsChanged reapplies the effect. doFinally closes the session on
                // success or error, and the panel tracks the disposable.
                SkuController.ColorSku colorSku = SkinTonerPanel.this.getPaletteAdapter().getSelectedItem().getSku();
                DataEditCenter.FoundationData editItem = this.buildEditCenter().getFoundationData();
                final List<YMKPrimitiveData.MakeupColor> pImageColors = editItem != null ? editItem.getColors() : null;
                if (!CollectionUtils.isEmpty(pImageColors)) {
                    SkinTonerPanel.this.applyColors((List)pImageColors, editItem.getIntensity());
                    final Session session = SkinTonerPanel.this.openSession();
                    ColorPickerSession.getInstance().reset(colorSku.getSkuGuid(), colorSku.getId());
                    final ColorPickerContract.ApplyCallback self = this;
                    SkinTonerPanel.this.addDisposable(this.applyPickedColors().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(
                            () -> self.onColorsChanged(pImageColors),
                            e -> Log.e("CameraFoundationPanel", "[onReset] failed.", e)));
                }
            }

            @Override
            public void onPreviewStart() {
                // Does nothing when the edit center has no foundation data. Otherwise it saves the
                // live toner, then previews the picker's colors.
                DataEditCenter.FoundationData editItem = this.buildEditCenter().getFoundationData();
                if(editItem != null) {
                    // Keep the current skin toner so that onPreviewEnd can restore it.
                    pendingItem.set(LiveMakeupData.getSkinToner());
                    SkinTonerPanel.this.applyEffectAsync(this.applyItem(editItem));
                }

            }

            @Override
            public void onPreviewEnd() {
                DataEditCenter.FoundationData editItem = pendingItem.getAndSet(null);
                if(editItem != null) {
                    SkinTonerPanel.this.applyEffectAsync(this.applyItem(editItem));
                }

            }

            @Override
            public void onEdit() {
                SkinTonerPanel.this.openEditView();
            }

            // Writes the picker's colors into the selected palette item and refreshes that row. It
            // then applies the selected SKU's palette to the live settings for this beauty mode.
            Completable applyPickedColors() {
                if(SkinTonerPanel.this.paletteAdapter.isItemSelected()) {
                    SkinTonerPanel.this.paletteAdapter.getSelectedItem().setPickedColors(SkinTonerPanel.this.colorPickerUnit.getColors());
                    SkinTonerPanel.this.paletteAdapter.refreshItem(SkinTonerPanel.this.paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.applyPalette(SkinTonerPanel.this.getPaletteAdapter().getSelectedItem().getSku().getData(), MakeupCameraManager.getInstance().getLiveSettings(), SkinTonerPanel.this.getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                // Without a picker state for the selected palette, returns a new DataEditCenter.
                // Otherwise it starts from the live makeup, falls back to the live skin toner for
                // foundation, and overrides the colors with the picker's. Intensity comes from the
                // first color: picker colors at 60 and 40 give a foundation intensity of 60.
                YMKPrimitiveData.Palette productData = SkinTonerPanel.this.getPaletteAdapter().getSelectedItem().getSku().getData();
                ColorPickerManager.ColorPickerState pickerState = ColorPickerManager.getInstance().getState(productData.getPaletteGuid());
                if (pickerState == null) {
                    return new DataEditCenter();
                } else {
                    DataEditCenter editCenter = LiveMakeupData.buildMakeupData();
                    editCenter.setFoundationData(editCenter.getFoundationData() != null?editCenter.getFoundationData():LiveMakeupData.getSkinToner());
                    List colors = pickerState.getColors();
                    if(!CollectionUtils.isEmpty(colors)) {
                        DataEditCenter.FoundationData editItem = editCenter.getFoundationData();
                        editItem.setColors(colors);
                        editItem.setIntensity(((YMKPrimitiveData.MakeupColor)colors.get(0)).getIntensity());
                        editCenter.setFoundationData(editItem);
                    }

                    return editCenter;
                }
            }

            void saveOriginalState() {
                // Records the live skin toner as the default-pattern picker state for its palette,
                // but only if none is stored yet. A stored state's colors are reused only when
                // their count matches the live colors; for example, one live color against two
                // stored ones uses the live color. Each entry is a new MakeupColor built from the
                // chosen one and set to the live intensity.
                DataEditCenter.DataEditItem editItem = LiveMakeupData.getSkinToner();
                if(!ColorPickerManager.getInstance().hasState(editItem.getPaletteGuid(), YMKPrimitiveData.Pattern.DEFAULT.getGuid())) {
                    ColorPickerManager.ColorPickerState pickerState = ColorPickerManager.getInstance().getState(editItem.getPaletteGuid());
                    ImmutableList.Builder builder = ImmutableList.builder();
                    List colors;
                    if(pickerState != null && pickerState.getColors().size() == editItem.getColors().size()) {
                        colors = pickerState.getColors();
                    } else {
                        colors = editItem.getColors();
                    }

                    for(int i = 0; i < colors.size(); ++i) {
                        YMKPrimitiveData.MakeupColor colorItem = new YMKPrimitiveData.MakeupColor((YMKPrimitiveData.MakeupColor)colors.get(i));
                        colorItem.setIntensity(editItem.getIntensity());
                        builder.add(colorItem);
                    }

                    ColorPickerManager.ColorPickerState newState = (new ColorPickerManager.ColorPickerState.Builder()).setBeautyMode(SkinTonerPanel.this.getBeautyMode()).setPaletteGuid(editItem.getPaletteGuid()).setPatternGuid(YMKPrimitiveData.Pattern.DEFAULT.getGuid()).setColors(builder.build()).build();
                    ColorPickerManager.getInstance().putState(newState);
                }

            }

            private ListenableFuture<ApplyEffectCtrl.EffectRequest> applyItem(DataEditCenter.MakeupItem editItem) {
                // Null colors mean applyBeautyFuture runs and a failed future is returned.
                // Otherwise the picker gets the item's colors at the first color's intensity, and
                // a request for the item's palette guid is saved and applied.
                List makeupColors = editItem.getColors();
                if(makeupColors == null) {
                    SkinTonerPanel.this.applyBeautyFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                } else {
                    SkinTonerPanel.this.applyColors(makeupColors, ((YMKPrimitiveData.MakeupColor)makeupColors.get(0)).getIntensity());
                    ApplyEffectCtrl.EffectRequestBuilder requestBuilder = cameraController.getApplyEffectCtrl().newRequestBuilder().setBeautyMode(getBeautyMode()).setPaletteGuid(editItem.getPaletteGuid()).setColors(makeupColors).setEffectMode(effectConfig.getEffectMode());
                    PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder.getEffectParam(0));
                    ApplyEffectCtrl.EffectRequest request = requestBuilder.build();
                    return cameraController.getApplyEffectCtrl().applyEffect(request);
                }
            }
        });
        this.colorPickerUnit.initialize();
    }

    @Override
    void onSkuMetadataLoaded(SkuMetadata metadata) {
        // Passes the SKU's extra info to the picker.
        colorPickerUnit.setSkuExtraInfo(metadata.getExtraInfo());
    }

    @Override
    boolean isPatternItemReady() {
        // The palette can be applied once an item is selected.
        return paletteAdapter.isItemSelected();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean largeDivider) {
        return new CameraPaletteAdapter.LivePaletteAdapter(this.getActivity(), largeDivider);
    }

    @Override
    DataEditCenter.MakeupItem getEditData() {
        return LiveMakeupData.getSkinToner();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    @Override
    protected void onPreUiInit() {
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onPostUiInit() {
        List colors;
        // Colors come from the SKU while the color-picker SKU downloader is active, and from the
        // palette otherwise. The first color's intensity is applied to all of them.
        if(SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colors = getSkuColors(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colors = getPaletteColors(skuUnit, getBeautyMode(), paletteAdapter);
        }

        this.applyColors(colors, ((YMKPrimitiveData.MakeupColor)colors.get(0)).getIntensity());
    }

    private void applyColors(List<YMKPrimitiveData.MakeupColor> colors, int intensity) {
        // Sets every color to one intensity in place, so the caller's MakeupColor objects change
        // too, then loads them into the picker and enables it. An empty list disables the picker
        // instead.
        if(!CollectionUtils.isEmpty(colors)) {
            Iterator colorItem = colors.iterator();

            while(colorItem.hasNext()) {
                YMKPrimitiveData.MakeupColor color = (YMKPrimitiveData.MakeupColor)colorItem.next();
                color.setIntensity(intensity);
            }

            colorPickerUnit.setColors(colors);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }

    }
}
