/*
 * Shows the lipstick colours as a selectable grid plus an intensity seek bar, and keeps both in
 * step with the edit session's lipstick item. A tap on a row or a committed seek bar change writes
 * the session's lipstick, then applyLipstick clears the stylist's pending tasks and submits one
 * new task built from the session. Setup order matters: the seek bar and the adapter must exist
 * before showSessionLipstick reads them. The same sync runs again after each image state change,
 * so the selection follows what is in the session.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.lipstick;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

/**
 * Editing panel of the lipstick: a grid of the lipstick colours (a "none" row first, then the one
 * and two colour palettes) and an intensity seek bar, kept in step with the edit session's
 * lipstick item. Choosing a colour wears it with the first pattern of its palette.
 */
public class LipstickPanel extends EditingSessionPanel {
    /** The intensity a lipstick starts with when none was set before. */
    private static final int DEFAULT_INTENSITY = 50;

    private RecyclerView colorGridView;
    /**
     * Row 0 is treated as the "none" row: showSessionLipstick falls back to it and reads any
     * position above 0 as a worn palette.
     */
    private LipstickPaletteAdapter paletteAdapter;
    private SeekBarUnit seekBar;

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.panel_lipstick, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both calls must run before showSessionLipstick, which dereferences seekBar and
        // paletteAdapter.
        initSeekBar();
        initColorGrid();
        showSessionLipstick();
    }

    private void initSeekBar() {
        seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fingerUp) {
                // Only user drags act, so the setProgress calls made by this panel (default value,
                // session sync) never change the session or start a render.
                if (fromUser) {
                    final DataEditCenter.LipstickItem item = getEditSession().getLipstick();
                    if (item != null) {
                        item.setIntensity(progress);
                        // While the finger is down only a preview is rendered; lifting it renders
                        // the final picture and saves the history.
                        applyLipstick(false, fingerUp);
                    }
                }
            }
        };
        seekBar.setListener(ActivityTaskFactory.forEditor(this)
                .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .execute());
        // wearPalette reads this value, so the first colour picked starts at 50 unless the bar was
        // moved or synced first.
        seekBar.setProgress(DEFAULT_INTENSITY);
    }

    private void initColorGrid() {
        colorGridView = (RecyclerView) findViewOf(R.id.colorGridView);
        // Without an item animator, changing the selected row rebinds it without a change
        // animation.
        colorGridView.setItemAnimator(null);
        final List<SkuController.ColorSku> colorSkus = new ArrayList<>();
        // One-colour palettes are listed first, then two-colour ones, each in the order
        // PanelDataCenter returns them; every row uses PERFECT_SKU.
        for (int colorCount = 1; colorCount <= 2; colorCount++) {
            for (String paletteId : PanelDataCenter.getPaletteIds(BeautyMode.LIP_STICK, colorCount)) {
                colorSkus.add(new SkuController.ColorSku(SkuManager2.PERFECT_SKU, paletteId));
            }
        }
        paletteAdapter = new LipstickPaletteAdapter(getActivity(), colorSkus);
        // Tapping the row that is already selected does nothing; either way the tap is reported as
        // handled by returning true.
        paletteAdapter.setTriggerListener(LipstickPaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
                    paletteAdapter.setSelectedPosition(holder.getItemPosition());
                    // Clearing the session's lipstick and rendering in final quality with history
                    // makes "none" an undoable step.
                    getEditSession().setLipstick(null);
                    seekBar.setVisibility(View.INVISIBLE);
                    applyLipstick(true, true);
                }
                return true;
            }
        });
        paletteAdapter.setTriggerListener(LipstickPaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                if (paletteAdapter.getSelectedPosition() != holder.getItemPosition()) {
                    paletteAdapter.setSelectedPosition(holder.getItemPosition());
                    // The adapter item at the tapped position gives the palette, and wearPalette
                    // replaces the session's lipstick before the render is requested.
                    wearPalette(paletteAdapter.getItem(holder.getItemPosition()));
                    applyLipstick(true, true);
                }
                return true;
            }
        });
        colorGridView.setAdapter(paletteAdapter);
    }

    /** Puts the palette's colours, worn with its first pattern, into the session at the seek bar's intensity. */
    private void wearPalette(BaseColorAdapter.ColorItem item) {
        final String paletteGuid = item.getPaletteGuid();
        final List<String> patterns = PanelDataCenter.getPatternIdsForPalette(paletteGuid, null);
        // A palette with patterns [p1, p2] is worn with p1; one with no patterns gets an empty
        // pattern id, and the lipstick type is derived from that same id.
        final String patternGuid = patterns.isEmpty() ? "" : patterns.get(0);
        final List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(paletteGuid);
        // The intensity comes from the seek bar, so switching colours keeps the current intensity
        // instead of resetting it.
        getEditSession().setLipstick(new DataEditCenter.LipstickItem(item.getSku().getSku(), patternGuid, paletteGuid, "",
                colors, seekBar.getProgress(), YMKPrimitiveData.LipstickType.fromPatternId(patternGuid), null));
        seekBar.setVisibility(View.VISIBLE);
    }

    /** Selects the session's lipstick in the grid (the "none" row when it has none) and shows its intensity. */
    private void showSessionLipstick() {
        final DataEditCenter.LipstickItem item = getEditSession().getLipstick();
        int position = 0;
        // Without a lipstick or a palette id, position stays 0 and the "none" row is selected.
        if (item != null && !TextUtils.isEmpty(item.getPaletteGuid())) {
            for (int i = 0; i < paletteAdapter.getItemCount(); i++) {
                // Default rows are skipped before getItem is read. The first row with an equal
                // palette id wins; if none matches, position stays 0 and the bar is hidden even
                // though the session holds a lipstick.
                if (!paletteAdapter.isDefaultItemAt(i) && item.getPaletteGuid().equals(paletteAdapter.getItem(i).getPaletteGuid())) {
                    position = i;
                    break;
                }
            }
        }
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewHelper.scrollToPosition(colorGridView, position);
        if (position > 0) {
            // position can only be above 0 when item was non-null, so this read is guarded; the
            // progress is set from code, so no render follows.
            seekBar.setProgress(item.getIntensity());
            seekBar.setVisibility(View.VISIBLE);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
        }
    }

    private void applyLipstick(boolean showBusyDialog, boolean finalQuality) {
        // A final render adds final quality and a history entry; a preview only restyles and
        // refreshes the picture.
        final BeautifierTaskInfo wantedTasks = finalQuality
                ? BeautifierTaskInfo.builder().withFinalQuality().withStylist().withRefresh().withHistory().build()
                : BeautifierTaskInfo.builder().withStylist().withRefresh().build();
        // Clearing tasks not yet run means a quick run of drags or taps renders only the latest
        // session state.
        Stylist.getInstance().clearPendingTasks();
        final Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(
                new DataEditCenter(getEditSession()), wantedTasks)
                .setShowBusy(showBusyDialog)
                .setCallback(Stylist.getInstance().taskCallback)
                .build();
        applyStyle(task);
    }

    @Override
    public void onImageStateChanged(@NonNull ImageStateChangedEvent event) {
        // The base class handles the event first, then the grid and bar are re-synced.
        super.onImageStateChanged(event);
        // An undo or redo changes the session's lipstick, so the grid and bar follow it.
        if (event.isStateChanged()) {
            showSessionLipstick();
        }
    }
}
