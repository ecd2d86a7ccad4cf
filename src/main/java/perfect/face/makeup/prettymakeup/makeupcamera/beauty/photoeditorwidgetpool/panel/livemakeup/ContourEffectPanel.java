/*
 * Runs the live-camera face contour panel, with one list of palettes, one list of the selected
 * palette's patterns, and two seek bars for highlight and contour intensity. onActivityCreated
 * fills the palette list synchronously, restores the selection from the params already held by
 * MakeupCameraManager, and reloads that palette's patterns asynchronously. Tapping a palette loads
 * its patterns, selects the first one and applies it, while tapping a pattern applies it directly.
 * Applying fetches color data for the palette and pattern pair, builds new params, updates the
 * seek bars, saves the setting and then sends the effect request. The NONE entry clears the params
 * and applies an empty request.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCamParams;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import io.reactivex.functions.Consumer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraFaceContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternItemBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.BaseViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.TriggerListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPanel;

public class ContourEffectPanel extends LiveMakeupPanel {

    private ContourPatternAdapter patternAdapter;
    private ContourPaletteAdapter paletteAdapter;
    private RecyclerView patternRecycler, paletteRecycler;
    /**
     * Both bars are created in initSeekBars. updateSeekBars must not run before that call.
     */
    private SeekBarUnit highlightSeekBar, contourSeekBar;
    private View rootView;

    @Override
    public boolean showFeatureRoom() {
        return true;
    }

    @Override
    public void onFling(FlingGestureListener.Direction dir) {
        // do nothing
    }

    @Override
    public void onGestureEnd() {
        // do nothing
    }

    /** Flings do nothing on this panel, so it takes no gesture. */
    @Override
    public boolean consumesGesture() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_camera_livemakeup_contour, container,false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        paletteRecycler = (RecyclerView) rootView.findViewById(R.id.cameraContourPaletteRecyclerView);
        patternRecycler = (RecyclerView) rootView.findViewById(R.id.cameraContourPatternRecyclerView);
        paletteAdapter = new ContourPaletteAdapter(getActivity());
        patternAdapter = new ContourPatternAdapter(this, patternRecycler);
        // A palette tap selects the tapped row and looks up that palette's pattern ids with a null
        // source type. The result is delivered on the main thread before the adapters are touched,
        // and any error is only logged.
        paletteAdapter.setTriggerListener(ContourPaletteAdapter.ViewType.PALETTE.ordinal(), new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                paletteAdapter.setSelectedPosition(holder.getItemPosition());
                final ColorSku sku = paletteAdapter.getSelectedItem().getSku();
                addDisposable(PanelDataCenter.loadPatternIdsForPalette(sku.getId(), (YMKPrimitiveData.SourceType) null).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> showPatterns(sku, list), ContourEffectPanel::logPatternError));
                return false;
            }

            // Each pattern id is wrapped in a PatternData tied to the tapped palette's SKU. The
            // pattern list is then replaced and the first entry is applied.
            private void showPatterns(@NonNull ColorSku sku, @NonNull List<String> list) throws Exception {
                Collection<PatternData> collection = new ArrayList<>();
                for (String s : list) {
                    collection.add(new PatternData(sku, SkuManager2.PERFECT_SKU, s, getBeautyMode()));
                }

                patternAdapter.setItems(collection);
                // Position 0 is selected before applySelection, so a palette tap always applies
                // the first pattern of the new palette.
                patternAdapter.setSelectedPosition(0);
                applySelection();
            }
        });

        // The NONE row empties the pattern list, nulls the FACE_CONTOUR params and applies an
        // empty request built for this mode.
        paletteAdapter.setTriggerListener(ContourPaletteAdapter.ViewType.NONE.ordinal(), new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                paletteAdapter.setSelectedPosition(holder.getItemPosition());
                patternAdapter.setItems(Collections.<PatternData>emptyList());
                // Because the params become null here, the next createEffectState keeps no saved
                // item and falls back to intensity 50.
                MakeupCameraManager.getInstance().setParams(getBeautyMode(), (Object) null);
                ApplyEffectCtrl.EffectRequest request = applyEffectBuilder.forMode(getBeautyMode()).buildEmpty();
                effectManager.getApplyEffectCtrl().apply(request);
                return false;
            }
        });

        patternAdapter.setItemTriggerListener(new TriggerListener() {
            @Override
            public boolean onTrigger(BaseViewHolder holder) {
                patternAdapter.setSelectedPosition(holder.getItemPosition());
                ContourEffectPanel.this.applySelection();
                return false;
            }
        });

        paletteRecycler.setAdapter(paletteAdapter);
        patternRecycler.setAdapter(patternAdapter);
        // Pattern ids from both queries are joined into one list before palettes are gathered for
        // them.
        List<String> initializedPatterns = PanelDataCenter.getPatternIds(getBeautyMode(), 1);
        initializedPatterns.addAll(PanelDataCenter.getPatternIds(getBeautyMode(), 2));

        Collection<ColorSku> palettes = new ArrayList<>();
        // Each palette id becomes its own ColorSku bound to the pattern it came from. A palette
        // reachable from two patterns is therefore listed twice, and indexOfPattern finds only the
        // first copy.
        for (String pattern: initializedPatterns) {
            // blockingGet waits on the calling thread for each query. The whole list is therefore
            // built before setItems, filtered by the positions from patternPositions.
            List<String> palette = PanelDataCenter.getPaletteIds(pattern, patternPositions()).blockingGet();
            if (CollectionUtils.isEmpty((Collection) palette)) {
                continue;
            }
            for (String p:palette) {
                palettes.add(new ColorSku(PatternData.DEFAULT, SkuManager2.PERFECT_SKU, p, pattern));
            }
        }
        paletteAdapter.setItems(palettes);
        // This must come before updateSeekBars below, because the seek bars are created here.
        initSeekBars();

        MakeupCamParams params = (MakeupCamParams)MakeupCameraManager.getInstance().getParams(BeautyMode.FACE_CONTOUR);
        selectPalette(palettes, params);
        // A restore needs a real palette (position above 0, where 0 is NONE and -1 is no match)
        // and saved params. The saved item is chosen by getItemSubType, which is the contour item
        // in this class.
        if (paletteAdapter.getSelectedPosition() > 0 && params != null) {
            final MakeupCamParams.ColorItem item = getItemSubType() == ItemSubType.HIGHLIGHT ? params.getHighlight() : params.getContour();
            updateSeekBars(item.getColors(), params);
            // The saved palette's patterns are reloaded asynchronously, and restorePatterns marks
            // the saved pattern once they arrive.
            addDisposable(PanelDataCenter.loadPatternIdsForPalette(item.getPaletteGuid(), (YMKPrimitiveData.SourceType)null).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<List<String>>)list -> restorePatterns(item, list), ContourEffectPanel::logPatternError));
        }
        // The panel is marked ready before the asynchronous pattern reload above has finished.
        setPanelReady(true);
    }

    /**
     * Rebuilds the pattern list for the current palette and selects the saved pattern guid.
     * indexOf gives -1 when that guid is absent. applySelection is not called, so a restore sends
     * no new effect.
     */
    private void restorePatterns(@NonNull MakeupCamParams.ColorItem item, List<String> list) throws Exception {
        Collection<PatternData> collection = new ArrayList<>();
        for (String s : list) {
            collection.add(new PatternData(paletteAdapter.getSelectedItem().getSku(), SkuManager2.PERFECT_SKU, s, getBeautyMode()));
        }
        patternAdapter.setItems(collection);

        int index = list.indexOf(item.getPatternGuid());
        patternAdapter.setSelectedPosition(index);
    }

    private static void logPatternError(Throwable throwable) throws Exception {
        Log.e("ContourEffectPanel","getPatternIdsSingle " + throwable);
    }

    /**
     * No params, or neither item set, selects NONE at position 0. A palette shared by both items
     * wins first, then a single-color item matching the subtype, and otherwise -1 leaves nothing
     * selected. Example: highlight and contour on different two-color palettes, with subtype
     * CONTOUR, selects -1.
     */
    private void selectPalette(@NonNull Iterable<ColorSku> palettes, @Nullable MakeupCamParams params) {
        if (params == null || (params.getHighlight() == null && params.getContour() == null)) {
            paletteAdapter.setSelectedPosition(0);
        } else {
            MakeupCamParams.ColorItem highlight = params.getHighlight();
            MakeupCamParams.ColorItem contour = params.getContour();

            if (highlight != null && contour != null && highlight.getPaletteGuid().equals(contour.getPaletteGuid())) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, highlight.getPaletteGuid()));
            } else if (highlight != null && highlight.getColors().size() == 1 && getItemSubType() == ItemSubType.HIGHLIGHT) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, highlight.getPaletteGuid()));
            } else if (contour != null && contour.getColors().size() == 1 && getItemSubType() == ItemSubType.CONTOUR) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, contour.getPaletteGuid()));
            } else {
                paletteAdapter.setSelectedPosition(-1);
            }
        }
    }

    // Positions start at 1 because the first adapter item is the "none" entry.
    private static int indexOfPattern(@NonNull Iterable<ColorSku> palettes, @NonNull String patternId) {
        int i = 1;
        for (ColorSku sku:palettes) {
            if (sku.getId().equals(patternId)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Returns when neither list has a selection or no pattern item is behind the selection; if
     * just the palette side is -1 the casts below still run on that side's selected item.
     */
    private void applySelection() {
        if ((patternAdapter.getSelectedPosition() == -1 && paletteAdapter.getSelectedPosition() == -1) || patternAdapter.getSelectedItem() == null) {
            return;
        }

        // The palette id, pattern id and palette colors are read before the asynchronous call. The
        // effect therefore uses the selection as it stood when applySelection ran.
        final String gid = paletteAdapter.getSelectedItem().getSku().getId();
        final String pid = patternAdapter.getSelectedItem().getPattern().getId();
        final List<YMKPrimitiveData.Color> colors =  paletteAdapter.getSelectedItem().getColors();
        // The color data list for the pattern and palette pair is fetched, then handed to
        // applyEffect on the main thread. Failures are only logged.
        addDisposable(PanelDataCenter.getColorDataSingle(pid, gid).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> applyEffect(colors, gid, pid, list), throwable -> Log.e("ContourEffectPanel", "getColorDataSingle " + throwable)));
    }

    /**
     * The color list passed on after mergeColors is the same list object that was given to
     * mergeColors. The order is: build params, update the bars, save the setting, then apply.
     */
    private void applyEffect(List<YMKPrimitiveData.Color> colors, String gid, String pid, List<String> neutralPatterns) throws Exception {
        FaceContourPanel.mergeColors(colors, neutralPatterns);

        MakeupCamParams params = createEffectState(gid, pid, colors);
        updateSeekBars(colors, params);
        ApplyEffectCtrl.EffectRequestBuilder builder = effectManager.getApplyEffectCtrl().newBuilder()
                .forMode(BeautyMode.FACE_CONTOUR)
                .setParams(params);

        PanelDataCenter.saveSetting(BeautyMode.FACE_CONTOUR, params);
        effectManager.getApplyEffectCtrl().apply(builder.build());

    }

    /**
     * Builds new FACE_CONTOUR params from the saved ones. A single-subtype change replaces only
     * its own item and keeps the other saved item. An empty guid yields a null item, and the
     * intensity is carried over or defaults to 50. Example: saved highlight H, subtype CONTOUR and
     * one color gives a new contour item with H kept.
     */
    public MakeupCamParams createEffectState(final String guid, final String pid, List<YMKPrimitiveData.Color> colors) {
        MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getParams(BeautyMode.FACE_CONTOUR);
        MakeupCamParams.ColorItem beforeHighlight = params == null  ? null : params.getHighlight();
        MakeupCamParams.ColorItem beforeDeepen =   params == null  ? null : params.getContour();
        MakeupCamParams.ColorItem highlight = null;
        MakeupCamParams.ColorItem deepen = null;


        // A two-color palette always sets both items from the same list, whatever the subtype. The
        // contour item gets 1, 1 where the highlight item gets 0, 0.
        ItemSubType sub = colors.size() == 2 ? ItemSubType.HIGHLIGHT_CONTOUR : getItemSubType();
        switch (sub) {
            case HIGHLIGHT:
                highlight = TextUtils.isEmpty(guid)?null:new MakeupCamParams.ColorItem(pid, guid,
                        colors, ItemSubType.HIGHLIGHT, 0, 0, true);
                deepen =  beforeDeepen;
                break;
            case CONTOUR:
                deepen = TextUtils.isEmpty(guid)?null:new MakeupCamParams.ColorItem(pid, guid,
                        colors, ItemSubType.CONTOUR, 0, 0, true);
                highlight =  beforeHighlight;
                break;
            case HIGHLIGHT_CONTOUR:
                highlight = TextUtils.isEmpty(guid)?null:new MakeupCamParams.ColorItem(pid, guid,
                        colors, ItemSubType.HIGHLIGHT, 0, 0, true);
                deepen = TextUtils.isEmpty(guid)?null:new MakeupCamParams.ColorItem(pid, guid,
                        colors, ItemSubType.CONTOUR, 1, 1, true);
                break;
            // Any subtype other than the three handled cases keeps both saved items unchanged.
            default:
                highlight = beforeHighlight;
                deepen = beforeDeepen;
                break;
        }

        return new MakeupCamParams.Builder()
                .setHighlight(highlight)
                .setContour(deepen)
                .setIntensity(params == null ? 50 : params.getIntensity())
                .build();
    }

    /**
     * Each bar sends its progress to applyContourValues with -1 in the other bar's slot, and only
     * on user changes, so setProgress calls made by code send nothing. Initial progress comes from
     * the saved item's color at its color index.
     */
    private void initSeekBars() {
         // getView() is used, so this must run after onCreateView has returned the root view.
         highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean isTracking) {
                Log.d("ContourEffectPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyContourValues(progress, -1, effectManager);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean isTracking) {
                Log.d("ContourEffectPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyContourValues(-1, progress, effectManager);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);

        MakeupCamParams params = (MakeupCamParams) MakeupCameraManager.getInstance().getParams(BeautyMode.FACE_CONTOUR);
        if (params == null) {
            return;
        }
        MakeupCamParams.ColorItem highlight = params.getHighlight();
        MakeupCamParams.ColorItem contour = params.getContour();


        if (highlight != null && hasValidIndex(highlight)) {
            int progress = highlight.getColors().get(highlight.getColorIndex()).getIntensity();
            highlightSeekBar.setProgress(progress);
        }

        if (contour != null && hasValidIndex(contour)) {
            int progress = contour.getColors().get(contour.getColorIndex()).getIntensity();
            contourSeekBar.setProgress(progress);
        }
    }

    /**
     * The index must lie in [0, size). Example: two colors with index 2 is rejected, which avoids
     * the get call throwing.
     */
    private static boolean hasValidIndex(MakeupCamParams.ColorItem item) {
        return item.getColorIndex() >= 0 && item.getColorIndex() < item.getColors().size();
    }

    /**
     * Two colors show both bars, fed from colors 0 and 1. Otherwise only the subtype's bar is
     * shown, fed from the color at the saved item's color index. In that case params and the
     * matching item must be non-null. An empty list changes nothing.
     */
    private void updateSeekBars(@NonNull List<YMKPrimitiveData.Color> colors, @Nullable MakeupCamParams params) {
        if (colors.size() == 2) {
            highlightSeekBar.setProgress(colors.get(0).getIntensity());
            contourSeekBar.setProgress(colors.get(1).getIntensity());
            highlightSeekBar.setVisibility(View.VISIBLE);
            contourSeekBar.setVisibility(View.VISIBLE);
        } else if (getItemSubType() == ItemSubType.HIGHLIGHT && !CollectionUtils.isEmpty((Collection) colors)) {
            MakeupCamParams.ColorItem highlight = params.getHighlight();
            highlightSeekBar.setProgress(colors.get(highlight.getColorIndex()).getIntensity());
            highlightSeekBar.setVisibility(View.VISIBLE);
            contourSeekBar.setVisibility(View.GONE);
        } else if (getItemSubType() == ItemSubType.CONTOUR && !CollectionUtils.isEmpty((Collection) colors)) {
            MakeupCamParams.ColorItem contour = params.getContour();
            contourSeekBar.setProgress(colors.get(contour.getColorIndex()).getIntensity());
            highlightSeekBar.setVisibility(View.GONE);
            contourSeekBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A feature-room page view for the face contour pattern feature is sent on every resume.
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
    }

    @Override
    public View getExtraView() {
        return null;
    }

    @Override
    public String getExtraText() {
        return null;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public View getPanelView() {
        return rootView;
    }

    @Override
    public String getScreenName() {
        return getBeautyMode().name();
    }

    @Override
    public void reset() {

    }

    /**
     * Returns the subtype's own position value plus the combined CONTOUR and HIGHLIGHT value.
     * Palettes for both single-area and two-area patterns are therefore listed.
     */
    private List<Integer> patternPositions() {
        TemplateConsts.PatternPosition normal = getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR;
        int
                first = normal.getValue(),
                second = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        return Arrays.asList(first, second);
    }

    /**
     * The result is always CONTOUR here. Because the method is public and not final, an override
     * switches the branches in selectPalette, patternPositions, createEffectState and
     * updateSeekBars.
     */
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }
}
