/*
 * Applies the eyelash effect to the camera from the selected palette shade and pattern, and keeps
 * a color picker in step with the applied colors. The apply path reads both adapters, builds one
 * color, saves the first setting through PanelDataCenter, then sends the request to
 * ApplyEffectCtrl. The picker is created in canApplyNow, which onActivityCreated calls after the
 * superclass setup. Its callback drives preview, reset, save and apply through the same adapters
 * and the live eyelash data item. SKU panel events go to an EyelashesSkuPanelListener bound to
 * this panel.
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
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.BeautyModeItemAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.callback.ColorPickerCallback;

public final class CameraEyelashesPanel extends CameraPatternPalettePanel
{
    /**
     * Assigned only in canApplyNow; onSkuApplied, onPreUiInit, applyColors and the apply
     * completion callback all dereference it without a null check.
     */
    private ColorPickerUnit colorPicker;
    SkuPanel.SkuPanelChangeListener skuListener = new EyelashesSkuPanelListener(this);

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        canApplyNow();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        // Both adapters must already have a selected item, because the selections are read without
        // a check.
        final String skuGuid = paletteAdapter.getSelectedItem().getSkuGuid();
        final String pattern = patternAdapter.getSelectedItem().getSubSkuId();
        final YMKPrimitiveData.MakeupColor makeupColor = buildColor(skuUnit, getBeautyMode(), paletteAdapter);

        // When buildColor gives null, applyBeautyFuture still runs and the caller gets an already
        // failed future, so no eyelash request is sent.
        if (makeupColor == null) {
            applyBeautyFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        ApplyEffectCtrl.EffectRequestBuilder builder = applyEffectCtrl.newRequestBuilder()
                .setBeautyMode(getBeautyMode())
                .setSubSkuId(pattern)
                .setSkuGuid(skuGuid)
                .setColors(Collections.singletonList(makeupColor))
                .setDefaults(effectDefaults.getDefaults());

        // The first setting from the builder is persisted before the request is built and applied.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.getSettingAt(0));

        final ApplyEffectCtrl.EffectRequest request = builder.build();
        final ListenableFuture<ApplyEffectCtrl.EffectRequest> future = applyEffectCtrl.applyRequest(request);

            // Runs on the main thread once the apply future completes. Colors are pushed to the
            // picker only while it is inactive, so an open picker keeps the user's colors instead
            // of taking the palette color.
            CallbackBinder.bind(future, new CallbackAdapter<ApplyEffectCtrl.EffectRequest>() {
                @Override
                public void onComplete() {
                    if (!colorPicker.isActive())
                        applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }, CallingThread.MAIN);

        return future;
    }

    @Override
    void updatePatternVisibility() { initLocalSku2(getPatternAdapter().getItemCount() > 1); }

    @Override
    protected List<SkuController.PatternData> createLocalSkuCompletable() {
        List<SkuController.PatternData> list;
        // For a local SKU, one PatternData is built per id collected for EYE_LASHES, and all of
        // them share this SKU's metadata. Any other SKU uses the superclass list.
        if (skuUnit.isLocalSku()) {
            list = new ArrayList<>();
            for (final String id : BeautyModeItemAdapter.collectIds(getBeautyMode()))
                list.add(new SkuController.PatternData(skuUnit.getSkuMetadata(), id));
        } else
            list = super.createLocalSkuCompletable();

        return list;
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() { return paletteAdapter; }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean eraserInclude) {
        // The EYELASHES subtype gets the eyelash adapter, and every other subtype gets the live
        // palette adapter. Both receive the same eraser flag.
        return ItemSubType.of(getBeautyMode(), skuUnit.getSkuMetadata().getItemSubType()) == ItemSubType.EYELASHES
                ? new CameraPaletteAdapter.EyelashesAdapter(getActivity(), eraserInclude)
                : new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), eraserInclude);
    }

    @Override
    protected DataEditCenter.DataEditItem getEditData() { return LiveMakeupData.getEyeLash(); }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuListener;
    }

    private void canApplyNow() {
        // The picker reports color changes, apply, save, reset, preview and edit through this
        // callback. Each handler works on the selected palette and pattern items.
        colorPicker = ColorPickerUnit.create(this, new ColorPickerCallback<YMKPrimitiveData.MakeupColor>() {
            // item to restore when the preview ends
            private AtomicReference<DataEditCenter.DataEditItem> pendingItem = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors) {
                applyCurrentEffect();
            }

            @Override
            public Completable onApply() {
                final SkuController.ColorSku colorItem = getPaletteAdapter().getSelectedItem().getSku();
                // The selected color SKU guid and sub-SKU id are recorded in the picker session
                // before the apply completable is built.
                ColorPickerSession.getInstance().setSessionColors(colorItem.getSkuGuid(), colorItem.getSubSkuId());

                return createApplyCompletable();
            }

            @Override
            public void onSave() { saveState(); }

            @Override
            public void onHairLayoutChanged() { paletteAdapter.useLargeHairLayout(); }

            @Override
            public void onReset() {
                // Builds the eyelash item with any stored picker colors. With no colors the method
                // returns early and leaves the picker as it is.
                final DataEditCenter.DataEditItem etiqueta = prepareDataEditCenter().getEyeLashes();
                final List<YMKPrimitiveData.MakeupColor> colors = etiqueta.getColors();
                if (CollectionUtils.isEmpty(colors))
                    return;

                applyColors(colors, etiqueta.getIntensity());
                // The session is fetched before the async apply and closed in doFinally, whether
                // the apply succeeds or fails. On success the colors go back through
                // onColorsChanged, which reapplies the current effect.
                final Session session = getSession();
                ColorPickerSession.getInstance().begin(etiqueta.getSkuGuid(), etiqueta.getPatternGuid());
                addDisposable(createApplyCompletable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> applyColorList(colors), error -> logResetError(error)));
            }

            private void logResetError(final Throwable error) throws Exception {
                Log.e("CameraEyelashesPanel", "[onReset] failed.", error);
            }

            private void applyColorList(final List<YMKPrimitiveData.MakeupColor> colors) throws Exception {
                onColorsChanged(colors);
            }

            @Override
            public void onPreview() {
                // Preview applies the rebuilt item after saving the live item, so onPreviewEnd can
                // put it back. When there is no item, nothing is saved and the preview end does
                // nothing.
                final DataEditCenter.DataEditItem etiqueta = prepareDataEditCenter().getEyeLashes();
                if (etiqueta != null) {
                    pendingItem.set(LiveMakeupData.getEyeLash());
                    applyEffectAsync(applyEditItem(etiqueta));
                }
            }

            @Override
            public void onPreviewEnd() {
                final DataEditCenter.DataEditItem pending = pendingItem.getAndSet(null);
                if (pending != null)
                    applyEffectAsync(applyEditItem(pending));
            }

            @Override
            public void onEdit() { openEditView(); }

            Completable createApplyCompletable() {
                if (paletteAdapter.hasSelection()) {
                    // The selected palette item takes the picker's current color, and the
                    // selection is set again at the same index. This happens before the
                    // completable reads the selected palette and pattern data.
                    paletteAdapter.getSelectedItem().setColor(colorPicker.getSelectedColor());
                    paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedIndex());
                }

                return PanelDataCenter.createApplyCompletable(
                        getPaletteAdapter().getSelectedItem().getSku().getData(),
                        getPatternAdapter().getSelectedItem().getPattern().getData(),
                        MakeupCameraManager.getInstance().getConfig(),
                        getBeautyMode());
            }

            DataEditCenter prepareDataEditCenter() {
                final YMKPrimitiveData.Palette shade = paletteAdapter.getSelectedItem().getSku().getData();
                final YMKPrimitiveData.Pattern pattern = patternAdapter.getSelectedItem().getPattern().getData();

                final DataEditCenter dataEditCenter = LiveMakeupData.buildMakeupData();
                // When the freshly built data has no eyelash item, the live eyelash item is used
                // instead, so the getEyeLashes call below has an item to update.
                dataEditCenter.setEyelash(dataEditCenter.getEyeLashes() != null ? dataEditCenter.getEyeLashes() : LiveMakeupData.getEyeLash());

                // Stored picker colors, looked up by shade guid and pattern guid, replace the
                // item's colors. The item's intensity comes from the first one; for example,
                // stored colors at intensity 60 set the item to 60.
                final List<YMKPrimitiveData.MakeupColor> shadeColors = ColorPickerManager.getInstance().getColors(shade.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(shadeColors)) {
                    final DataEditCenter.DataEditItem etiqueta = dataEditCenter.getEyeLashes();
                    etiqueta.setColors(shadeColors);
                    etiqueta.setIntensity(shadeColors.get(0).getIntensity());
                    dataEditCenter.setEyelash(etiqueta);
                }
                return dataEditCenter;
            }

            // stores the current colors once per sku/sub-sku, unless a state already exists
            void saveState() {
                // Uses the live eyelash item's SKU guid and pattern guid as the key, so a state is
                // written only the first time for that pair.
                final DataEditCenter.DataEditItem etiqueta = LiveMakeupData.getEyeLash();
                if (!ColorPickerManager.getInstance().hasState(etiqueta.getSkuGuid(), etiqueta.getPatternGuid())) {
                    final ColorPickerManager.ColorPickerState currentState = ColorPickerManager.getInstance().getState(etiqueta.getSkuGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.MakeupColor> builder = ImmutableList.builder();
                    List<YMKPrimitiveData.MakeupColor> colors;
                    // An existing state for the SKU is reused only when it has the same number of
                    // colors as the item. For example, a state with 2 colors and an item with 3
                    // means the item's 3 colors are used.
                    if (currentState == null || (currentState.getColors().size() != etiqueta.getColors().size()))
                        colors = etiqueta.getColors();
                    else
                        colors = currentState.getColors();

                    for (int i = 0; i < colors.size(); i++) {
                        // A new MakeupColor is built from each source color and given the item's
                        // intensity, so every stored color shares one intensity.
                        final YMKPrimitiveData.MakeupColor addSize = new YMKPrimitiveData.MakeupColor(colors.get(i));
                        addSize.setIntensity(etiqueta.getIntensity());
                        builder.add(addSize);
                    }

                    final ColorPickerManager.ColorPickerState newState = new ColorPickerManager.ColorPickerState.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setSkuGuid(etiqueta.getSkuGuid())
                            .setPatternGuid(etiqueta.getPatternGuid())
                            .setColors(builder.build())
                            .build();
                    ColorPickerManager.getInstance().putState(newState);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEditItem(final DataEditCenter.DataEditItem etiqueta)
            {
                final List<YMKPrimitiveData.MakeupColor> colors = etiqueta.getColors();
                // A null or empty list yields a failed future before get(0) below.
                if (CollectionUtils.isEmpty(colors)) {
                    applyBeautyFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // applyColors changes the passed list in place, setting every color to the first
                // color's intensity before the request is built.
                applyColors(colors, colors.get(0).getIntensity());

                ApplyEffectCtrl.EffectRequestBuilder builder = applyEffectCtrl.newRequestBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setSubSkuId(etiqueta.getPatternGuid())
                        .setSkuGuid(etiqueta.getSkuGuid())
                        .setColors(colors)
                        .setDefaults(effectDefaults.getDefaults()
                        );
                // As in the main apply path, the first setting is saved before the request is
                // built.
                PanelDataCenter.saveSetting(getBeautyMode(), builder.getSettingAt(0));

                final ApplyEffectCtrl.EffectRequest request = builder.build();
                return applyEffectCtrl.applyRequest(request);
            }

        });
        // Called once the callback is attached, after the picker is created.
        colorPicker.initialize();
    }

    @Override
    void onSkuApplied(final SkuMetadata sku) { colorPicker.setSkuGuid(sku.getGuid()); }

    @Override
    protected void onPreUiInit() {
        // The picker stays disabled during UI setup; onPostUiInit turns it back on only when it
        // has colors.
        colorPicker.setEnabled(false);
    }

    @Override
    protected void onPostUiInit() {

        List<YMKPrimitiveData.MakeupColor> colors;

        // Downloaded colors are used while the color-picker SKU downloader is active; otherwise
        // default colors are built for the same SKU and palette.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive())
            colors = buildDownloadedColors(skuUnit, getBeautyMode(), paletteAdapter);
        else
            colors = buildDefaultColors(skuUnit, getBeautyMode(), paletteAdapter);

        // The first color's intensity is taken when there is one; an empty list only disables
        // the picker in applyColors.
        applyColors(colors, CollectionUtils.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    /**
     * Sets every color in the given list to the given intensity, in place, then hands the list to
     * the picker and enables it. For example, intensities 40 and 70 with a default of 40 both
     * become 40. A null or empty list only disables the picker.
     */
    private void applyColors(final List<YMKPrimitiveData.MakeupColor> colors, int defaultIntensity)
    {
        if (!CollectionUtils.isEmpty(colors))
        {
            for (final YMKPrimitiveData.MakeupColor color : colors)
                color.setIntensity(defaultIntensity);
            colorPicker.setColors(colors);
            colorPicker.setEnabled(true);
        }
        else
            colorPicker.setEnabled(false);
    }
}
