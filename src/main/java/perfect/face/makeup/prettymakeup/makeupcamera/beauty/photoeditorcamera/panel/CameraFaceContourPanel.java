/*
 * Drives the face contour panel of the live camera, turning the selected palette and pattern into
 * highlight and contour colour items, then saving and applying them through the effect controller.
 * The parameters stored in MakeupCameraManager under FACE_CONTOUR are the shared state: the apply
 * task, the seek bars, the colour picker callback and the palette and pattern index lookups all
 * read them, and most of them write them back. Two seek bars change the highlight and contour
 * intensities through applyContourValues. A colour picker previews, applies and commits edited
 * colours. The seriesChanged and notSupported flags steer findPaletteIndex and findPatternIndex
 * while a series change is in progress. onActivityCreated must create the seek bars before the
 * picker, because the picker is handed both bars, and the picker must exist before onPreUiInit and
 * showColors use it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.text.StringNormalizer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCamParams;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMK1To1TryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerContract;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPanel;

public class CameraFaceContourPanel extends CameraPatternPalettePanel
{
    /**
     * Set when a series change callback arrives with ready set, and cleared in
     * initUiAfterSkuReady. While it is set, findPaletteIndex returns 0 or 1 and findPatternIndex
     * returns 0 or -1, without matching against the stored params.
     */
    private boolean seriesChanged;
    /**
     * Set by findPaletteIndex when the stored params fit none of the selected palette's cases.
     * While it is set, both index lookups return -1 and the series callback hides the panel.
     */
    private boolean notSupported;
    /**
     * Created in initSeekBars and bound to the SKU unit and the colour picker. It shows the
     * highlight intensity, or the only intensity for a HIGHLIGHT sub-palette.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    /**
     * Null until scrollToSelectedPattern runs from onActivityCreated, so showColors, onSkuApplied
     * and onPreUiInit must not run before that.
     */
    private ColorPickerUnit colorPicker;

    /**
     * Returned by getSkuListener. It is built against this panel instance when the field is
     * initialised.
     */
    SkuPanel.SkuPanelChangeListener listener = new FaceContourPanelListener(this);

    /**
     * Returns a cancelled future when neither adapter has a selection. When only one of the two is
     * selected, the ids stay empty, so buildMakeupParams clears the item or items for the current
     * sub-palette type.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask()
    {
        if (patternAdapter.getSelectedPosition() != -1 || paletteAdapter.getSelectedPosition() != -1)
        {
            String paletteId = "";
            String patternId = "";
            // An empty index list makes buildMakeupParams fall back to colour index 0 for the
            // first item and 1 for the second.
            List<Integer> selectedIndex = Collections.emptyList();
            List<List<YMKPrimitiveData.MakeupColor>> makeupColor = new ArrayList<>();

            if (paletteAdapter.getSelectedPosition() != -1 && patternAdapter.getSelectedPosition() != -1)
            {
                paletteId = paletteAdapter.getSelectedItem().getPaletteGuid();
                patternId = patternAdapter.getSelectedItem().getGuid();

                List<YMKPrimitiveData.MakeupColor> colors = paletteAdapter.getSelectedItem().getColors();
                selectedIndex = paletteAdapter.getSelectedItem().getSku().getColorIndices();
                // Without colour indices the whole palette colour list is combined with the
                // colours stored for pattern and palette. Otherwise only the listed indices of the
                // selected sub-palette are used.
                if (CollectionUtils.isEmpty(selectedIndex))
                {
                    makeupColor = FaceContourPanel.getMakeupColors(colors, (List) PanelDataCenter.getPaletteColors(patternId, paletteId).getValue());
                }
                else
                {
                    makeupColor = FaceContourPanel.getMakeupColorsWithIndices(colors, (List) PanelDataCenter.getSubPaletteColors(patternId, paletteId, paletteAdapter.getSelectedItem().getSku().getSubPaletteIndex()).getValue(), selectedIndex);
                }
            }

            final MakeupCamParams makeupParams = buildMakeupParams(skuUnit, paletteId, patternId, makeupColor, selectedIndex);
            // Posted to the main thread because it moves seek bars and changes palette highlight
            // positions in the recycler view.
            AppContext.runOnMainThread(() -> applyParams(makeupParams));
            // No highlight and no contour leaves nothing to draw, so the effect is cleared rather
            // than sending empty parameters.
            if (makeupParams.getHighlight() == null && makeupParams.getContour() == null)
            {
                return clearEffect();
            }
            else
            {
                ApplyEffectCtrl.RequestBuilder builder = applyEffectCtrl.createRequestBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setMakeupParams(makeupParams);
                // The parameters are saved under the panel's beauty mode before the request is
                // dispatched, so later reads of the stored params already see them.
                PanelDataCenter.saveMakeupParams(getBeautyMode(), makeupParams);

                ListenableFuture<ApplyEffectCtrl.EffectRequest> result = applyEffectCtrl.apply(builder.build());
                // Once the request finishes, the colour picker is refilled on the main thread from
                // whatever params are then stored.
                CallbackBinder.addCallback(result, new CallbackAdapter<ApplyEffectCtrl.EffectRequest>()
                {
                    @Override
                    public void onDone()
                    {
                        showColors(getCurrentColors());
                    }
                }, CallingThread.MAIN);
                return result;
            }
        }
        else
        {
            return Futures.immediateCancelledFuture();
        }
    }

    /**
     * Moves the seek bars to the intensities in the new params, using the SKU's sub-palette type,
     * then re-marks the selected and paired palette positions.
     */
    private void applyParams(MakeupCamParams params)
    {
        syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.getSubPaletteType(skuUnit), params.getHighlight(), params.getContour());
        applyCurrentSkuIfAny();
    }

    /**
     * Static so that it can be called with any CameraController. A negative progress means "leave
     * that side unchanged", and each seek bar passes -1 for the other side. The intensity is
     * written into the colour list of the stored item, and a new params object is then built
     * around the same items and saved. With no stored params both items are null and the intensity
     * defaults to 50.
     */
    public static void applyContourValues(int highlightProgress, int contourProgress, CameraController cameraView)
    {
        final MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getMakeupParams(BeautyMode.FACE_CONTOUR);
        MakeupCamParams.ColorItem highlight = params == null ? null : params.getHighlight();
        MakeupCamParams.ColorItem contour = params == null ? null : params.getContour();

        List<YMKPrimitiveData.MakeupColor> colors;
        if (highlight != null && highlightProgress >= 0)
        {
            colors = highlight.getColors();
            // A negative colour index falls back to the first colour. For example, with index -1
            // and a progress of 70, colors[0] gets intensity 70.
            int index = highlight.getColorIndex() >= 0 ? highlight.getColorIndex() : 0;
            colors.get(index).setIntensity(highlightProgress);
            highlight.setColors(colors);
        }
        // If default color palette (colors.size() == 1) is being used, only update the first color.
        if (contour != null && contourProgress >= 0)
        {
            colors = contour.getColors();
            // The fallback for contour is the second colour. For example, with index -1 and two
            // colours, colors[1] is updated, but with a single default colour, colors[0] is
            // updated.
            int index = contour.getColorIndex() >= 0 ? contour.getColorIndex() : (colors.size() == 1 ? 0 : 1);
            colors.get(index).setIntensity(contourProgress);
            contour.setColors(colors);
        }
        final MakeupCamParams newMakeupCamParams = new MakeupCamParams.Builder()
                .setHighlight(highlight)
                .setContour(contour)
                .setIntensity(params != null ? params.getIntensity() : 50)
                .build();

        // The request goes through the controller's own ApplyEffectCtrl after the params are
        // saved. Its future is not observed, so a failed apply goes unreported here.
        ApplyEffectCtrl.RequestBuilder builder = cameraView.getApplyEffectCtrl().createRequestBuilder()
                .setBeautyMode(BeautyMode.FACE_CONTOUR)
                .setMakeupParams(newMakeupCamParams);
        PanelDataCenter.saveMakeupParams(BeautyMode.FACE_CONTOUR, newMakeupCamParams);
        cameraView.getApplyEffectCtrl().apply(builder.build());
    }

    /**
     * Starts from the stored items so that the side not covered by the sub-palette type survives.
     * For example, a CONTOUR sub-palette replaces only the contour item and keeps any stored
     * highlight. An empty paletteId clears the affected item or items. A non-empty paletteId needs
     * makeupColor to hold one list, or two for HIGHLIGHT_CONTOUR. Intensity is carried over from
     * the stored params, or 50 when there are none.
     */
    public static MakeupCamParams buildMakeupParams(SkuController sku, String paletteId, String patternId, List<List<YMKPrimitiveData.MakeupColor>> makeupColor, List<Integer> selectedIndex)
    {
        final MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getMakeupParams(BeautyMode.FACE_CONTOUR);
        MakeupCamParams.ColorItem highlightItem = params == null ? null : params.getHighlight();
        MakeupCamParams.ColorItem contourItem = params == null ? null : params.getContour();

        ItemSubType subPaletteType = FaceContourPanel.getSubPaletteType(sku);
        // Reads the blender option from the SKU's current pattern holder, so a pattern holder with
        // data must already be set.
        boolean enableBlender = sku.getPatternHolder().getData().getOptions().isBlenderEnabled();
        switch (subPaletteType)
        {
            case HIGHLIGHT:
                if (TextUtils.isEmpty(paletteId))
                {
                    highlightItem = null;
                }
                else
                {
                    // The single item takes position 0. Its colour index is the first selected
                    // index, or 0 when there are none.
                    highlightItem = new MakeupCamParams.ColorItem(patternId,
                            paletteId,
                            makeupColor.get(0),
                            subPaletteType,
                            0,
                            CollectionUtils.isEmpty(selectedIndex) ? 0 : selectedIndex.get(0),
                            enableBlender);
                }
                break;
            case CONTOUR:
                if (TextUtils.isEmpty(paletteId))
                {
                    contourItem = null;
                }
                else
                {
                    contourItem = new MakeupCamParams.ColorItem(patternId,
                            paletteId,
                            makeupColor.get(0),
                            subPaletteType,
                            0,
                            CollectionUtils.isEmpty(selectedIndex) ? 0 : selectedIndex.get(0),
                            enableBlender);
                }
                break;
            // A paired sub-palette fills both items from one palette. The highlight takes list 0
            // at position 0 and the contour takes list 1 at position 1. Their colour indices are
            // selectedIndex[0] and selectedIndex[1], or 0 and 1 by default, so a non-empty
            // selectedIndex must hold two entries.
            case HIGHLIGHT_CONTOUR:
                if (TextUtils.isEmpty(paletteId))
                {
                    highlightItem = null;
                }
                else
                {
                    highlightItem = new MakeupCamParams.ColorItem(patternId,
                            paletteId,
                            makeupColor.get(0),
                            subPaletteType,
                            0,
                            CollectionUtils.isEmpty(selectedIndex) ? 0 : selectedIndex.get(0),
                            enableBlender);
                }
                if (TextUtils.isEmpty(paletteId))
                {
                    contourItem = null;
                }
                else
                {
                    contourItem = new MakeupCamParams.ColorItem(patternId,
                            paletteId,
                            makeupColor.get(1),
                            subPaletteType,
                            1,
                            CollectionUtils.isEmpty(selectedIndex) ? 1 : selectedIndex.get(1),
                            enableBlender);
                }
                break;
            // Other sub-types leave both stored items unchanged.
            default:
                break;
        }
        return new MakeupCamParams.Builder()
                .setHighlight(highlightItem)
                .setContour(contourItem)
                .setIntensity(params != null ? params.getIntensity() : 50)
                .build();
    }

    /**
     * Each bar re-applies only commits that have fromUser set. It passes -1 for the other side, so
     * applyContourValues changes just its own intensity.
     */
    private void initSeekBars()
    {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fromTracking)
            {
                Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser  + " isTracking:" + fromTracking);
                if (fromUser)
                {
                    applyContourValues(progress, -1, cameraController);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView())
        {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fromTracking)
            {
                Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser  + " isTracking:" + fromTracking);
                if (fromUser)
                {
                    applyContourValues(-1, progress, cameraController);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);
    }

    /**
     * PERFECT_SKU types get the perfect palette adapter and every other type gets the SKU palette
     * adapter. applyCurrentSkuIfAny acts only with the latter.
     */
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean includeSkuTag)
    {
        if (skuUnit.getSkuType() == SkuManager2.PERFECT_SKU)
        {
            return new CameraPaletteAdapter.FaceContourPerfectPaletteAdapter(getActivity(), includeSkuTag);
        }
        else
        {
            return new CameraPaletteAdapter.FaceContourSkuPaletteAdapter(getActivity(), includeSkuTag);
        }
    }

    @Override
    DataEditCenter.DataEditItem getEditData()
    {
        return LiveMakeupData.getFaceContour(getItemSubType());
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.FACE_CONTOUR;
    }

    /**
     * Always CONTOUR, so the checks against HIGHLIGHT in getColorsFor, currentMakeupParams,
     * findPaletteIndex and sendTryoutEvent take their contour branch.
     */
    @Override
    public ItemSubType getItemSubType()
    {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean videoMode)
    {
        return new CameraPatternAdapter.LiveContourPatternAdapter(this, recyclerView, videoMode);
    }

    @Override
    protected int getLayoutId()
    {
        // Video mode and photo mode use different layouts.
        return cameraController.isVideoMode() ? R.layout.panel_unit_live_2gridview_video_contour
                : R.layout.panel_unit_live_2gridview_camera_contour;
    }

    @Override
    protected float getAnimationHeight()
    {
        // The height is the sum of three dimension resources plus 1.
        return ResourceUtils.getDimensionSum(new int[]{R.dimen.t32dp,
                R.dimen.t77dp,
                R.dimen.t70dp}) + 1f;
    }

    @Override
    SkuController.SkuBuilder createSkuControllerBuilder(TemplateSetting template)
    {
        // The callback runs its steps in order. It marks the change, gives the picker the SKU
        // guid, runs applySeries (which may set notSupported), computes visibility from
        // notSupported, and only then lets initUiAfterSkuReady reset the flags. Moving the reset
        // earlier would show panels the check had rejected. The builder is limited to camera mode
        // and the CONTOUR and HIGHLIGHT_CONTOUR sub-types.
        return super.createSkuControllerBuilder(template)
                .setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback()
                {
                    @Override
                    public void onSeriesChange(SkuController unit, SkuMetadata sku, boolean ready)
                    {
                        if (ready)
                        {
                            seriesChanged = true;
                        }
                        onSkuApplied(sku);
                        applySeries(unit);
                        updatePanelVisibility(!(session.isLookMode() || notSupported));
                        initUiAfterSkuReady();
                    }
                })
                .setSupportedMode(SupportedMode.CAMERA)
                .setItemSubTypes(ItemSubType.CONTOUR,
                        ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The seek bars must exist first, because scrollToSelectedPattern hands them to the colour
        // picker.
        initSeekBars();
        scrollToSelectedPattern();
    }

    /**
     * Creates the colour picker and its callback, attaches both seek bars and initialises it. The
     * callback keeps originalParams between a preview start and a preview stop.
     */
    private void scrollToSelectedPattern()
    {
        colorPicker = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback()
        {
            // Captured at preview start so that preview stop can restore it. If no preview has
            // started, it stays null and stopping does nothing.
            private MakeupCamParams originalParams;

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors)
            {
                // Re-applies the current effect, then refreshes the selected entry in the SKU
                // palette adapter by its SKU guid and palette guid.
                applyCurrentEffect();
                if (paletteAdapter.hasSelection())
                {
                    YMKPrimitiveData.Palette palette = getPaletteAdapter().getSelectedItem().getSku().getData();
                    ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter).updateItem(palette.getSkuGuid(), palette.getGuid());
                }
            }

            @Override
            public io.reactivex.Completable onColorPicked()
            {
                // The picker's selected slot is mapped to a palette index through the SKU's
                // sub-pattern indices. For example, slot 1 with indices [2,5] updates colour 5 in
                // the session.
                int skuIndex = colorPicker.getSelectedIndex();
                SkuController.ColorSku colorSku = getPaletteAdapter().getSelectedItem().getSku();
                int paletteIndex = colorSku.getSubPatternIndices().get(skuIndex);
                ColorPickerSession.getInstance().updateColor(colorSku.getSkuGuid(), colorSku.getId(), paletteIndex, colorPicker.<YMKPrimitiveData.MakeupColor>getColors().get(skuIndex));
                return applyPickedColors();
            }
            
            @Override
            public void onStart()
            {
                initColorPickerState();
            }

            @Override
            public void onRefresh()
            {
                paletteAdapter.refresh();
            }

            @Override
            public void onApply()
            {
                // The colours come from currentMakeupParams, so they include picker edits. Each
                // one is recorded in the session under its sub-pattern index, which needs at least
                // as many indices as colours.
                final SkuController.ColorSku sku = getPaletteAdapter().getSelectedItem().getSku();
                final SkuController.PatternData pattern = getPatternAdapter().getSelectedItem().getPattern();
                final List<YMKPrimitiveData.MakeupColor> colors = getColorsFor(currentMakeupParams());
                final Session session = createSession();

                for (int i = 0; i < colors.size(); ++i)
                {
                    int index = sku.getSubPatternIndices().get(i);
                    ColorPickerSession.getInstance().updateColor(sku.getSkuGuid(), sku.getId(), index, colors.get(i));
                }

                // Deferred so that nothing runs until subscription. On success the steps run in
                // order: apply the colours, persist the picker state, then clear it on the main
                // thread. On error the state is kept and the error goes to ERROR_CONSUMER, while
                // the session is closed either way.
                addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> applyColors(colors, sku, pattern))
                        .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> saveColorPickerState(sku)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearColorPickerState(sku), RxUtils.ERROR_CONSUMER));
            }

            @Override
            public void onStartPreview()
            {
                // Remembers the currently stored params, then applies the edited ones as the
                // preview.
                MakeupCamParams params = currentMakeupParams();
                if (params != null)
                {
                    originalParams = (MakeupCamParams) MakeupCameraManager.getInstance().getMakeupParams(getBeautyMode());
                    ListenableFuture<ApplyEffectCtrl.EffectRequest> result = applyMakeupParams(params);
                    applyEffectAsync(result);
                }
            }

            @Override
            public void onStopPreview()
            {
                // Puts back the params captured when the preview started.
                if (originalParams != null)
                {
                    ListenableFuture<ApplyEffectCtrl.EffectRequest> result = applyMakeupParams(originalParams);
                    applyEffectAsync(result);
                }
            }

            @Override
            public void onOpenEditor()
            {
                openEditView();
            }

            // An empty list completes at once. Otherwise the colours are shown and applied, then
            // committed on the main thread.
            private CompletableSource applyColors(List<YMKPrimitiveData.MakeupColor> colors, SkuController.ColorSku sku, SkuController.PatternData pattern) throws Exception
            {
                if (!CollectionUtils.isEmpty(colors))
                {
                    showColors(colors);
                    return applyPickedColors()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> commitColors(colors, sku, pattern)));
                }
                return io.reactivex.Completable.complete();
            }

            // Re-runs the colour-changed handling and then commits the picker state keyed by SKU
            // id, pattern id and sub-pattern id.
            private void commitColors(List<YMKPrimitiveData.MakeupColor> colors, SkuController.ColorSku sku, SkuController.PatternData pattern)
            {
                onColorsChanged(colors);
                ColorPickerManager.getInstance().commitState(sku.getId(), pattern.getId(), sku.getSubPatternId());
            }

            private CompletableSource saveColorPickerState(SkuController.ColorSku colorSku)
                    throws Exception
            {
                // Looks up the picker state by SKU id and sub-pattern id and persists its colours
                // under that state's palette and pattern guids.
                return io.reactivex.Observable.just(ColorPickerManager.getInstance()
                        .getState(colorSku.getId(), colorSku.getSubPatternId()))
                        .flatMapCompletable(state -> saveState(state));
            }

            private CompletableSource saveState(ColorPickerManager.ColorPickerState state) throws Exception
            {
                return PanelDataCenter.saveColors(state.getPaletteGuid(), state.getPatternGuid(), PanelDataCenter.toColorList(state.getColors()));
            }

            // Runs last in onApply, after the state has been saved, so that the saved colours are
            // read before the state is dropped.
            private void clearColorPickerState(SkuController.ColorSku colorSku) throws Exception
            {
                ColorPickerManager.getInstance().clearStates(colorSku.getId(), colorSku.getSubPatternId());
            }

            /**
             * Get current makeup param, considering the editing state.
             */
            MakeupCamParams currentMakeupParams()
            {
                // Each stored item is rebuilt as a new ColorItem, and setColorAt replaces the
                // copy's list, so the stored params are not edited. Picker colours are then
                // overlaid. A single colour goes to this panel's sub-type item, which is the
                // contour here. With two or more colours, colour 0 goes to the highlight and
                // colour 1 to the contour. For example, [A,B] puts A at the highlight's colour
                // index and B at the contour's.
                final YMKPrimitiveData.Palette colorSku = skuUnit.getSelectedPalette().getPrimitiveData();
                final YMKPrimitiveData.Pattern patternSku = skuUnit.getSelectedPattern().getPrimitiveData();
                final MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getMakeupParams(getBeautyMode());
                final List<YMKPrimitiveData.MakeupColor> colors = ColorPickerManager.getInstance().getColors(colorSku.getGuid(), patternSku.getGuid(), skuUnit.getSelectedPalette().getSubPaletteIndex());
                final MakeupCamParams newMakeupCamParams;
                if (params != null)
                {
                    MakeupCamParams.ColorItem src = params.getHighlight();
                    MakeupCamParams.ColorItem highlightItem = src == null ? null : new MakeupCamParams.ColorItem(src.getPatternGuid(), src.getPaletteGuid(), src.getColors(), src.getSubType(), src.getPosition(), src.getColorIndex(), src.isBlenderEnabled());
                    src = params.getContour();
                    MakeupCamParams.ColorItem contourItem = src == null ? null : new MakeupCamParams.ColorItem(src.getPatternGuid(), src.getPaletteGuid(), src.getColors(), src.getSubType(), src.getPosition(), src.getColorIndex(), src.isBlenderEnabled());
                    newMakeupCamParams = new MakeupCamParams.Builder()
                            .setHighlight(highlightItem)
                            .setContour(contourItem)
                            .setIntensity(params.getIntensity())
                            .build();
                }
                else
                {
                    newMakeupCamParams = new MakeupCamParams.Builder().build();
                }

                if (!CollectionUtils.isEmpty(colors))
                {
                    if (colors.size() < 2)
                    {
                        MakeupCamParams.ColorItem item = getItemSubType() == ItemSubType.HIGHLIGHT ? newMakeupCamParams.getHighlight() : newMakeupCamParams.getContour();
                        setColorAt(item, colors.get(0));
                    }
                    else
                    {
                        final MakeupCamParams.ColorItem highlight = newMakeupCamParams.getHighlight();
                        final MakeupCamParams.ColorItem contour = newMakeupCamParams.getContour();
                        setColorAt(highlight, colors.get(0));
                        setColorAt(contour, colors.get(1));
                    }
                }
                return newMakeupCamParams;
            }

            void initColorPickerState()
            {
                // Does nothing without contour edit data, or when a state already exists for this
                // palette, pattern and sub-palette.
                DataEditCenter.ColorItem colorItem = LiveMakeupData.getFaceContour(getItemSubType());
                if (colorItem == null)
                {
                    return;
                }
                if (!ColorPickerManager.getInstance()
                        .hasState(colorItem.getPaletteGuid(),
                                colorItem.getPatternGuid(),
                                skuUnit.getSelectedPalette().getSubPaletteIndex()))
                {
                    // An earlier state for the same palette and sub-palette, from any pattern, is
                    // reused only when its colour count matches the current colours. Its hues are
                    // kept but the current intensities are copied in. For example, stored hues
                    // [X,Y] with current intensities 40 and 60 give X at 40 and Y at 60. Otherwise
                    // the current colours are used as they are.
                    ColorPickerManager.ColorPickerState colorPickerState = ColorPickerManager.getInstance().getState(
                            colorItem.getPaletteGuid(),
                            skuUnit.getSelectedPalette().getSubPaletteIndex());
                    ImmutableList.Builder<YMKPrimitiveData.MakeupColor> builder = ImmutableList.builder();
                    if (colorPickerState != null
                            && colorPickerState.getColors().size() == getCurrentColors().size())
                    {
                        for (int i = 0; i < colorPickerState.getColors().size(); ++i)
                        {
                            YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor((YMKPrimitiveData.MakeupColor) colorPickerState.getColors().get(i));
                            color.setIntensity(getCurrentColors().get(i).getIntensity());
                            builder.add(color);
                        }
                    }
                    else
                    {
                        builder.addAll(getCurrentColors());
                    }
                    final ColorPickerManager.ColorPickerState newSate = new ColorPickerManager.ColorPickerState.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(colorItem.getPaletteGuid())
                            .setPatternGuid(colorItem.getPatternGuid())
                            .setColors(builder.build())
                            .setSubPaletteIndex(skuUnit.getSelectedPalette().getSubPaletteIndex())
                            .build();
                    ColorPickerManager.getInstance().putState(newSate);
                }
            }

            io.reactivex.Completable applyPickedColors()
            {
                // Resets a modified palette entry before writing the picker colours into the
                // palette SKU data.
                if (paletteAdapter.isItemModified(paletteAdapter.getSelectedPosition()))
                {
                    paletteAdapter.resetItem(paletteAdapter.getSelectedPosition());
                }

                final List<YMKPrimitiveData.MakeupColor> allColors = colorPicker.getColors();
                final List<Integer> subsetIndices = skuUnit.getSelectedPalette().getColorIndices();
                final YMKPrimitiveData.Palette colorSku = getPaletteAdapter().getSelectedItem().getSku().getData();
                final YMKPrimitiveData.Pattern patternSku = getPatternAdapter().getSelectedItem().getPattern().getData();
                // Without colour indices the picker list becomes the whole palette colour list.
                if (CollectionUtils.isEmpty(subsetIndices))
                {
                    colorSku.setColors(allColors);
                }
                else
                {
                    // With indices, the palette starts from its default colours and only the
                    // selected slot is replaced. For example, indices [2,5] with slot 1 give
                    // colors[5] = picker[1]. Intensities come from every picker colour, in picker
                    // order.
                    final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>((Collection<YMKPrimitiveData.MakeupColor>) PanelDataCenter.getDefaultColors(colorSku).getValue());
                    int subsetIndex = colorPicker.getSelectedIndex();
                    colors.set(subsetIndices.get(subsetIndex), allColors.get(subsetIndex));
                    colorSku.setColors(colors);
                    colorSku.setColorIndices(subsetIndices);
                    List<Integer> scale = new ArrayList<>();
                    for (YMKPrimitiveData.MakeupColor color : allColors)
                    {
                        scale.add(color.getIntensity());
                    }
                    colorSku.setIntensities(scale);
                }
                // Applies the edited palette and pattern with the current camera settings for this
                // beauty mode.
                return PanelDataCenter.applyColors(colorSku, patternSku, MakeupCameraManager.getInstance().getCameraSettings(), getBeautyMode());
            }

            // Writes the colour at the item's colour index into a fresh copy of its list and gives
            // the copy to the item. The index must lie within the list.
            private void setColorAt(MakeupCamParams.ColorItem item, YMKPrimitiveData.MakeupColor color)
            {
                List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>(item.getColors());
                for (int i = 0; i < colors.size(); ++i)
                {
                    colors.set(item.getColorIndex(), color);
                }
                item.setColors(colors);
            }

            // Shows the colours the params give for the current selection, saves the params, and
            // applies them with the session's look mode. In the other branch it clears the effect
            // and returns a failed future.
            private ListenableFuture<ApplyEffectCtrl.EffectRequest> applyMakeupParams(MakeupCamParams params)
            {
                List<YMKPrimitiveData.MakeupColor> makeupColor = getColorsFor(params);
                if (makeupColor != null)
                {
                    showColors(makeupColor);
                    ApplyEffectCtrl.RequestBuilder builder = applyEffectCtrl.createRequestBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setLookMode(session.isLookMode())
                            .setMakeupParams(params);
                    PanelDataCenter.saveMakeupParams(getBeautyMode(), params);
                    ApplyEffectCtrl.EffectRequest request = builder.build();
                    return applyEffectCtrl.apply(request);
                }
                clearEffect();
                return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
            }

        });
        // The seek bars are attached before initialize.
        colorPicker.setSeekBarUnits(highlightSeekBar, contourSeekBar);
        colorPicker.initialize();
    }

    @Override
    protected void openEditView()
    {
        DataEditCenter.DataEditItem editCenterItem = getEditData();
        // Passes the SKU guid and type, the palette and pattern guids of the contour edit data and
        // the selected sub-palette index to the editor activity. The edit data must not be null.
        Intent intent = new Intent(getContext(), EditViewActivity.class)
                .putExtra("COLOR_PICKER_SKU_ID", editCenterItem.getSku().getGuid())
                .putExtra("COLOR_PICKER_SKU_TYPE", editCenterItem.getSku().getType())
                .putExtra("COLOR_PICKER_PALETTE_ID", editCenterItem.getPaletteGuid())
                .putExtra("COLOR_PICKER_PATTERN_ID", editCenterItem.getPatternGuid())
                .putExtra("COLOR_PICKER_SUB_PALETTE_INDEX", skuUnit.getSelectedPalette().getSubPaletteIndex());
        startActivity(intent);
    }

    @Override
    protected void onPreUiInit()
    {
        super.onPreUiInit();
        // The picker stays hidden until showColors has a non-empty list for it.
        colorPicker.setVisible(false);
    }

    @Override
    protected void onPostUiInit()
    {
        if (paletteAdapter.hasSelection())
        {
            // While the colour picker SKU downloader is active, the edited palette colours are
            // shown instead of the plain ones.
            List<YMKPrimitiveData.MakeupColor> colors = SkuDownloader.ColorPickerSkuDownloader.isActive() ? getEditedPaletteColors(skuUnit, getBeautyMode(), paletteAdapter) : getPaletteColors(skuUnit, getBeautyMode(), paletteAdapter);
            showColors(colors);
        }
    }

    private void showColors(List<YMKPrimitiveData.MakeupColor> colors)
    {
        // An empty list hides the picker. A selected slot past the new list is moved back to 0, so
        // slot 1 with a one-colour list becomes slot 0.
        if (!CollectionUtils.isEmpty(colors))
        {
            colorPicker.setColors(colors);
            if (colorPicker.getSelectedIndex() >= colors.size())
            {
                colorPicker.setSelectedIndex(0);
            }
            colorPicker.setVisible(true);
        }
        else
        {
            colorPicker.setVisible(false);
        }
    }

    @Override
    void onSkuApplied(SkuMetadata sku)
    {
        // Keeps the picker keyed to the SKU that was just applied.
        colorPicker.setSkuGuid(sku.getGuid());
    }

    private List<YMKPrimitiveData.MakeupColor> getCurrentColors()
    {
        MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getMakeupParams(getBeautyMode());
        // Returns an empty list when nothing is stored for this beauty mode.
        return getColorsFor(params);
    }

    private List<YMKPrimitiveData.MakeupColor> getColorsFor(MakeupCamParams params)
    {
        List<YMKPrimitiveData.MakeupColor> makeupColor = new ArrayList<>();
        if (params == null)
        {
            return Collections.emptyList();
        }
        // With a palette past position 0 and a pattern selected, at most two colours are
        // collected, highlight first and then contour. Each item contributes the colour at its own
        // colour index, and only when its palette and pattern guids equal the selected SKU's ids.
        // Otherwise the whole colour list of the contour item is returned, which is the item's own
        // list and not a copy.
        if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() >= 0)
        {
            final SkuController.ColorSku paletteSku = paletteAdapter.getSelectedItem().getSku();
            final SkuController.PatternData patternSku = patternAdapter.getSelectedItem().getPattern();
            final MakeupCamParams.ColorItem highlightItem = params.getHighlight();
            final MakeupCamParams.ColorItem contourItem = params.getContour();
            if (highlightItem != null
                    && !TextUtils.isEmpty(highlightItem.getPaletteGuid())
                    && !TextUtils.isEmpty(highlightItem.getPatternGuid())
                    && highlightItem.getPaletteGuid().equals(paletteSku.getId())
                    && highlightItem.getPatternGuid().equals(patternSku.getId()))
            {
                makeupColor.add(highlightItem.<YMKPrimitiveData.MakeupColor>getColors().get(highlightItem.getColorIndex()));
            }
            if (contourItem != null
                    && !TextUtils.isEmpty(contourItem.getPaletteGuid())
                    && !TextUtils.isEmpty(contourItem.getPatternGuid())
                    && contourItem.getPaletteGuid().equals(paletteSku.getId())
                    && contourItem.getPatternGuid().equals(patternSku.getId()))
            {
                makeupColor.add(contourItem.<YMKPrimitiveData.MakeupColor>getColors().get(contourItem.getColorIndex()));
            }
        }
        else
        {
            MakeupCamParams.ColorItem item = getItemSubType() == ItemSubType.HIGHLIGHT ? params.getHighlight() : params.getContour();
            makeupColor = item != null ? item.getColors() : Collections.<YMKPrimitiveData.MakeupColor>emptyList();
        }
        return makeupColor;
    }

    /** Same as {@link #syncSeekBars}: the consultation contour panel's name. */
    public static void applyContourSelection(BaseColorAdapter<?, ?> paletteAdapter, SeekBarUnit highlightSeekBar, SeekBarUnit contourSeekBar, ItemSubType itemSubType, MakeupCamParams.ColorItem highlight, MakeupCamParams.ColorItem contour)
    {
        syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, itemSubType, highlight, contour);
    }

    /**
     * Does nothing without a palette selection. HIGHLIGHT_CONTOUR moves both bars only when both
     * items are non-empty, with default colour indices 0 and 1. A single-type sub-palette moves
     * its own bar with default index 0. Every other case leaves both bars where they are.
     */
    public static void syncSeekBars(BaseColorAdapter<?, ?> paletteAdapter, SeekBarUnit highlightSeekBar, SeekBarUnit contourSeekBar, ItemSubType itemSubType, MakeupCamParams.ColorItem highlight, MakeupCamParams.ColorItem contour)
    {
        if (paletteAdapter != null && paletteAdapter.getSelectedPosition() > -1)
        {
            if (itemSubType == ItemSubType.HIGHLIGHT_CONTOUR
                    && !isEmptyItem(highlight)
                    && !isEmptyItem(contour))
            {
                highlightSeekBar.setProgress(CameraFaceContourPanel.getProgressValue(highlight, highlight.getColors(), 0));
                contourSeekBar.setProgress(CameraFaceContourPanel.getProgressValue(contour, contour.getColors(), 1));
            }
            else if (itemSubType == ItemSubType.HIGHLIGHT && !isEmptyItem(highlight))
            {
                highlightSeekBar.setProgress(CameraFaceContourPanel.getProgressValue(highlight, highlight.getColors(), 0));
            }
            else if (itemSubType == ItemSubType.CONTOUR && !isEmptyItem(contour))
            {
                contourSeekBar.setProgress(CameraFaceContourPanel.getProgressValue(contour, contour.getColors(), 0));
            }
        }
    }

    /**
     * Falls back to 50 when the list is empty or the index is past its end. For example, with
     * colour index -1 and default 1, two colours give colors[1]'s intensity, but one colour gives
     * 50. The item must not be null when the list is non-empty.
     */
    public static int getProgressValue(MakeupCamParams.ColorItem item, List<YMKPrimitiveData.MakeupColor> colors, int defaultIndex)
    {
        int progress = 50;
        if (!CollectionUtils.isEmpty(colors))
        {
            int index = item.getColorIndex() >= 0 ? item.getColorIndex() : defaultIndex;
            progress = index < colors.size() ? colors.get(index).getIntensity() : 50;
        }
        return progress;
    }

    public static boolean isSameItem(MakeupCamParams.ColorItem highlight, MakeupCamParams.ColorItem contour)
    {
        // Two items count as the same only when both are non-empty and share their palette guid
        // and pattern guid.
        if (isEmptyItem(contour) || isEmptyItem(highlight))
        {
            return false;
        }
        return contour.getPaletteGuid().equals(highlight.getPaletteGuid()) && contour.getPatternGuid().equals(highlight.getPatternGuid());
    }

    private static boolean isEmptyItem(MakeupCamParams.ColorItem item)
    {
        // An item without a palette guid counts as empty, just like null.
        return item == null || TextUtils.isEmpty(item.getPaletteGuid());
    }

    private void updateScrollPosition()
    {
        // Does the same as applyParams, but from the stored params, and skips both steps when
        // nothing is stored.
        MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getMakeupParams(getBeautyMode());
        if (params != null)
        {
            syncSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.getSubPaletteType(skuUnit), params.getHighlight(), params.getContour());
            applyCurrentSkuIfAny();
        }
    }

    @Override
    protected void updatePanelVisibility(boolean visible)
    {
        super.updatePanelVisibility(visible);
    }

    /**
     * A new series is picked: unless it is only being loaded, the stored params are checked
     * against its palettes, which marks the panel unsupported when none of them fits.
     */
    private void applySeries(SkuController unit)
    {
        // The flag is reset first so each series starts unsupported-free. Only findPaletteIndex's
        // side effect matters here, and its return value is discarded.
        notSupported = false;
        if (!seriesChanged && unit.hasSku())
        {
            findPaletteIndex();
        }
    }

    @Override
    protected void initUiAfterSkuReady()
    {
        super.initUiAfterSkuReady();
        // Binds the seek bars to the SKU unit, then clears both flags so that later index lookups
        // match against the stored params again.
        skuUnit.bindSeekBars(highlightSeekBar, contourSeekBar);
        seriesChanged = false;
        notSupported = false;
    }

    @Override
    io.reactivex.Completable enterPanelAsync()
    {
        // Preparation and entering run at once. finishEnter runs on the main thread only after the
        // enter completable completes.
        prepareSkuUnit();
        doEnter();
        return createEnterCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(() -> finishEnter());
    }

    private void finishEnter() throws Exception
    {
        // Marks the paired palette positions first, falls back to the SKU's default when nothing
        // is selected, then moves the seek bars.
        applyCurrentSkuIfAny();
        if (!paletteAdapter.hasSelection())
        {
            skuUnit.selectDefault();
        }
        updateScrollPosition();
    }

    @Override
    public void resetPanelState()
    {
        super.resetPanelState();
        // Drops the stored FACE_CONTOUR params, so later reads of the stored params find none.
        MakeupCameraManager.getInstance().setMakeupParams(getBeautyMode(), null);
        hideSeekBars();
    }

    @Override
    protected List<SkuController.PatternData> createLocalSkuCompletable()
    {
        // When the adapter's selection differs from the SKU unit's palette in id or sub-palette
        // index, the SKU unit is updated on the main thread. The caller blocks until that is done,
        // and the patterns are then read again. When they already match, the SKU unit's patterns
        // are used, and without a selection the adapter's patterns are used.
        if (paletteAdapter.hasSelection())
        {
            if (paletteAdapter.getSelectedItem() == null
                    || !StringNormalizer.isEqual(skuUnit.getSelectedPalette().getId(), paletteAdapter.getSelectedItem().getSku().getId())
                    || !StringNormalizer.isEqual(skuUnit.getSelectedPalette().getSubPaletteIndex(), paletteAdapter.getSelectedItem().getSku().getSubPaletteIndex()))
            {
                final List<SkuController.PatternData> patterns = paletteAdapter.getPatterns(skuUnit);
                final io.reactivex.Completable task = io.reactivex.Completable.fromRunnable((Runnable) () -> setPatternHoldersAsync(patterns));
                task.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).blockingAwait();
                return paletteAdapter.getPatterns(skuUnit);
            }
            else
            {
                return skuUnit.getPatterns();
            }
        }
        else
        {
            return paletteAdapter.getPatterns(skuUnit);
        }
    }

    private void setPatternHoldersAsync(List<SkuController.PatternData> patterns)
    {
        // Selects the adapter's palette and the first pattern, so the pattern list must not be
        // empty.
        skuUnit.setSelectedPalette(paletteAdapter.getSelectedItem().getSku());
        skuUnit.setSelectedPattern(patterns.get(0));
    }

    private void applyCurrentSkuIfAny()
    {
        if (paletteAdapter == null)
        {
            return;
        }
        int selection = paletteAdapter.getSelectedPosition();
        // Only the SKU palette adapter, with a selection past position 0, gets paired highlight
        // positions.
        if (selection > 0 && paletteAdapter instanceof CameraPaletteAdapter.FaceContourSkuPaletteAdapter)
        {
            List<Integer> selectedIndex = new ArrayList<>();
            selectedIndex.add(selection);

            BaseColorAdapter.ColorItem colorItem = paletteAdapter.getItem(selection);
            int defaultIndex = ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter).findPairedPosition(colorItem.getPaletteGuid());
            // A palette paired with itself is marked together with the next position. For example,
            // selection 3 paired with 3 gives [3,4] and scrolls to 4, while selection 5 paired
            // with 2 gives [5,2] and scrolls to 5.
            if (defaultIndex == selection)
            {
                defaultIndex++;
            }
            selectedIndex.add(defaultIndex);
            paletteAdapter.setHighlightPositions(selectedIndex);

            int position = selectedIndex.get(0) > selectedIndex.get(1) ? selectedIndex.get(0) : selectedIndex.get(1);
            RecyclerViewHelper.scrollToPosition(getRecyclerView(), position);
        }
    }

    @Override
    protected int findPaletteIndex()
    {
        // During a series change the result is 0 only when the selected palette sits at index 0,
        // and 1 otherwise, including when it is not found.
        if (seriesChanged)
        {
            return paletteAdapter.indexOf(skuUnit.getSelectedPalette()) != 0 ? 1 : 0;
        }
        else if (notSupported)
        {
            return -1;
        }
        else
        {
            MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getMakeupParams(BeautyMode.FACE_CONTOUR);
            // Nothing stored, or stored highlight and contour taken from the same palette and
            // pattern, or a single-colour palette, all keep the selected palette's index.
            if (params == null || params.getContour() == null && params.getHighlight() == null)
            {
                return paletteAdapter.indexOf(skuUnit.getSelectedPalette());
            }
            else if (isSameItem(params.getHighlight(), params.getContour())
                    && skuUnit.getSelectedPalette() != SkuController.ColorSku.EMPTY)
            {
                return paletteAdapter.indexOf(skuUnit.getSelectedPalette());
            }
            else if (skuUnit.getSelectedPalette().getPrimitiveData().getColorCount() == 1)
            {
                return paletteAdapter.indexOf(skuUnit.getSelectedPalette());
            }
            else if (skuUnit.getSelectedPalette().getColorIndices().size() == 1)
            {
                // For a palette with one colour index, the first pattern guid at the contour
                // position of that palette and sub-palette must equal the stored contour's pattern
                // guid.
                TemplateConsts.PatternPosition position = getItemSubType() == ItemSubType.HIGHLIGHT
                        ? TemplateConsts.PatternPosition.HIGHLIGHT
                        : TemplateConsts.PatternPosition.CONTOUR;
                List<String> videos = PanelDataCenter.getPatternGuids(skuUnit.getSelectedPalette().getGuid(),
                        skuUnit.getSelectedPalette().getSubPaletteIndex(),
                        Collections.singletonList(position.getValue()),
                        null).getValue();
                MakeupCamParams.ColorItem contour = getItemSubType() == ItemSubType.HIGHLIGHT ? params.getHighlight() : params.getContour();
                if (contour != null
                        && !CollectionUtils.isEmpty(videos)
                        && videos.get(0).equals(contour.getPatternGuid()))
                {
                    return paletteAdapter.indexOf(skuUnit.getSelectedPalette());
                }
            }

            // No case matched, so the panel is marked unsupported, the series is deselected and -1
            // is returned.
            notSupported = true;
            skuUnit.setSeriesSelected(false, SkuController.SkuUpdate.DEFAULT);
            return -1;
        }
    }

    @Override
    protected int findPatternIndex()
    {
        if (seriesChanged)
        {
            // After a series change the first pattern is picked only when a palette past position
            // 0 is selected.
            return paletteAdapter.getSelectedPosition() > 0 ? 0 : -1;
        }
        else if (notSupported)
        {
            return -1;
        }
        else
        {
            return paletteAdapter.getSelectedPosition() > 0
                    ? patternAdapter.indexOf(skuUnit.getSelectedPattern())
                    : -1;
        }
    }

    @Override
    protected void registerPaletteTriggers()
    {
        // PALETTE and SUB_PALETTE items both go to onPaletteSelected, and the NONE type goes to
        // onSubPaletteSelected.
        paletteAdapter.setOnItemClickListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.PALETTE.ordinal(), holder -> onPaletteSelected(holder));
        paletteAdapter.setOnItemClickListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), holder -> onPaletteSelected(holder));
        paletteAdapter.setOnItemClickListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), holder -> onSubPaletteSelected(holder));
    }

    private boolean onPaletteSelected(BaseRecyclerAdapter.BaseViewHolder holder)
    {
        // Every click is reported as handled, but clicks on the current item and clicks while the
        // session is busy change nothing.
        if (holder.getItemPosition() == paletteAdapter.getSelectedPosition())
        {
            return true;
        }
        else if (session.isBusy())
        {
            return true;
        }
        else
        {
            logTryoutUserSelected();
            selectPalette(holder.getItemPosition());
            return true;
        }
    }

    private boolean onSubPaletteSelected(BaseRecyclerAdapter.BaseViewHolder holder)
    {
        if (holder.getItemPosition() == paletteAdapter.getSelectedPosition())
        {
            return true;
        }
        else if (session.isBusy())
        {
            return true;
        }
        else
        {
            logTryoutUserSelected();
            // After the item is selected, the stored params, the effect and the control message
            // are all cleared.
            onPaletteItemSelected(holder.getItemPosition());
            MakeupCameraManager.getInstance().setMakeupParams(BeautyMode.FACE_CONTOUR, null);
            clearEffect();
            sendControlMessage("", "", "");
            return true;
        }
    }

    private void hideSeekBars()
    {
        highlightSeekBar.setVisibility(View.GONE);
        contourSeekBar.setVisibility(View.GONE);
    }

    @Override
    protected void sendTryoutEvent(YMK1To1TryoutEvent.Operation action)
    {
        // In video mode, a TRYOUT is skipped whenever the session's modified state has just
        // flipped in either direction.
        if (videoMode
                && YMK1To1TryoutEvent.Operation.TRYOUT == action
                && (session.isModified() && !session.wasModified()
                || !session.isModified() && session.wasModified()))
        {
            return;
        }

        YMKFeatures.EventFeature feature;
        if (getItemSubType() == ItemSubType.CONTOUR)
        {
            feature = YMKFeatures.EventFeature.FaceContourPattern;
        }
        else
        {
            feature = YMKFeatures.EventFeature.FaceHighlight;
        }

        YMKTryoutEvent tryoutEvent = EventHelper.createTryoutEvent(feature,
                getTryoutPage(),
                session,
                action);
        // Both the highlight and the contour edit data are attached to the event, whichever
        // feature is reported.
        YMKApplyBaseEvent.setItems(feature,
                Arrays.asList(LiveMakeupData.getFaceContour(ItemSubType.HIGHLIGHT), LiveMakeupData.getFaceContour(ItemSubType.CONTOUR)),
                tryoutEvent);
        tryoutEvent.buildEvent().send();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener()
    {
        return listener;
    }

    @Override
    boolean shouldSkipPatternSetup()
    {
        // Always true for this panel.
        return true;
    }

    @Override
    boolean isPatternItemReady()
    {
        // Always true, so pattern items are treated as ready at once.
        return true;
    }
}
