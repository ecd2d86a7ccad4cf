/*
 * Runs the double-eyelid editing panel: a grid of patterns and an intensity slider that both write
 * into the edit session's DoubleEyelidUnit and then queue a Stylist render. On activity creation
 * it records whether the session already had a unit, then builds the slider, then the grid
 * adapter, then fills both from the unit; later steps read seekBar and adapter, so this order
 * matters. Grid taps and user slider commits change the unit through applyPattern and
 * setToolbarVisibility, which get the unit from setupColorPicker, and then call applyBeautifier.
 * Templates and image-state events feed the same methods.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.doubleeyelid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.DoubleEyelidUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

public class DoubleEyelidPanel extends EditingSessionPanel {
    private RecyclerView gridView;
    private DoubleEyelidPatternAdapter adapter;
    private SeekBarUnit seekBar;
    /**
     * True when the session had no double-eyelid unit as the panel opened; updateCompareButton
     * then keeps the slider at its default of 50 rather than the unit's intensity.
     */
    private boolean initiallyEmpty;

    @NonNull
    private final SkuPanel.SkuPanelChangeListener skuPanelListener = new DoubleEyelidSkuListener(this);

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.DOUBLE_EYELID;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_double_eyelid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DataEditCenter editCenter = getEditSession();
        // This must be read before createTemplate, because setupColorPicker inside it creates and
        // stores a unit, so a later check would no longer see null.
        initiallyEmpty = editCenter.getDoubleEyelid() == null;

        createTemplate();
    }

    @NonNull
    @Override
    protected io.reactivex.Completable prepareTemplate(@NonNull TemplateSetting templateSetting) {
        // The template is applied only when the returned Completable is subscribed, on whatever
        // thread the subscriber uses.
        return io.reactivex.Completable.fromRunnable((Runnable) () -> DoubleEyelidPanel.this.applyTemplate(templateSetting));
    }

    private void applyTemplate(@NonNull TemplateSetting templateSetting) {
        // A template with a null or empty pattern guid leaves the panel unchanged.
        if (!TextUtils.isEmpty(templateSetting.getPatternGuid())) {
            selectPattern(templateSetting.getPatternGuid());

            // selectPattern only moves the grid selection; the unit changes in applyPattern, which
            // returns false when the unit already holds this guid, so then no render is queued.
            String curSelection = adapter.getSelectedPattern();

            if (applyPattern(curSelection)) {
                applyBeautifier(true, true);
            }

        }
    }

    private void createTemplate() {
        resetViewerBuffer();
        setupButtons();
        updateCompareButton();
    }

    private void resetViewerBuffer() {
        seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean fingerUp) {
                Log.d("DoubleEyelidPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fingerUp);
                if (fromUser) {
                    setToolbarVisibility(progress);
                    applyBeautifier(false, !fingerUp);
                }
            }
        };
        seekBar.setListener(ActivityTaskFactory.forEditor(this)
                .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .execute());
        // A newly built slider starts at intensity 50.
        seekBar.setProgress(50);
    }

    private void setupButtons() {
        gridView = (RecyclerView) findViewOf(R.id.theGridView);
        adapter = new DoubleEyelidPatternAdapter(this, gridView);
        BaseRecyclerAdapter.TriggerListener triggerListener = new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                // Moving from the none entry (empty guid) to a pattern resets the slider to 50, so
                // applyPattern then stores 50 rather than an older value. Moving between two
                // patterns keeps the current value, and a null current selection never triggers
                // the reset.
                if (isNewSelection(adapter.getSelectedPattern(), (adapter.getItem(holder.getItemPosition())).getGuid())) {
                    seekBar.setProgress(50);
                }

                adapter.setSelectedPosition(holder.getItemPosition());
                // Tapping the item whose guid the unit already holds returns false, so no second
                // render is queued.
                if (applyPattern(adapter.getSelectedPattern())) {
                    selectPattern(adapter.getSelectedPattern());
                    applyBeautifier(true, true);
                }

                return true;
            }
        };
        // Both view types share one listener, so the none entry takes the same path with an empty
        // guid.
        adapter.setTriggerListener(DoubleEyelidPatternAdapter.ViewType.NONE.ordinal(), triggerListener);
        adapter.setTriggerListener(DoubleEyelidPatternAdapter.ViewType.PATTERN.ordinal(), triggerListener);
        gridView.setAdapter(adapter);
    }

    private void updateCompareButton() {
        // For a brand-new unit the guid is empty, so selectPattern hides the slider and selects
        // the grid item with that guid, if any.
        final DoubleEyelidUnit u = setupColorPicker();
        selectPattern(u.getPatternGuid());
        if (!initiallyEmpty) {
            seekBar.setProgress(u.getIntensity());
        }

    }

    private static boolean isNewSelection(String currentPattern, String selectedPattern) {
        // Only the exact empty string counts as empty here; null does not.
        return isEmptyString(currentPattern) && !isEmptyString(selectedPattern);
    }

    private static boolean isEmptyString(String pattern) {
        return "".equals(pattern);
    }

    /**
     * Returns the session's DoubleEyelidUnit, first storing a new one with empty guid, intensity 0
     * and black colour when the session has none, so callers never get null.
     */
    private DoubleEyelidUnit setupColorPicker() {
        final DataEditCenter editCenter = getEditSession();
        DoubleEyelidUnit unit = editCenter.getDoubleEyelid();
        if (unit == null) {
            unit = new DoubleEyelidUnit("", 0.f, new YMKPrimitiveData.MakeupColor(Color.BLACK));
            editCenter.setDoubleEyelid(unit);
        }
        return unit;
    }

    private boolean applyPattern(@NonNull String selectedPattern) {
        final DoubleEyelidUnit u = setupColorPicker();
        if (selectedPattern.equals(u.getPatternGuid())) {
            return false;
        }

        u.setPatternGuid(selectedPattern);
        // The none entry forces intensity 0; a pattern takes the slider's current value, e.g. 50
        // right after a reset.
        int prog = !"".equals(selectedPattern) ? seekBar.getProgress() : 0;
        setToolbarVisibility(prog);

        return true;
    }

    /**
     * Writes the same progress into the unit's colour intensity and the unit's own intensity, e.g.
     * 70 into both; no view visibility changes here.
     */
    private void setToolbarVisibility(int progress) {
        final DoubleEyelidUnit ce = setupColorPicker();
        ce.getColor().setIntensity(progress);
        ce.setIntensity(progress);
    }

    private void applyBeautifier(boolean showBusyDialog, boolean highPriorityTask) {
        BeautifierTaskInfo wantedTasks = highPriorityTask
                ? BeautifierTaskInfo.builder().withFinalQuality().applyBeautify().withHistory().build()
                : BeautifierTaskInfo.builder().applyBeautify().build();
        // Tasks still pending are dropped first, so only the latest request is rendered.
        Stylist.getInstance().clearPendingTasks();
        Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(
                new DataEditCenter(getEditSession()), wantedTasks)
                .setShowBusy(showBusyDialog)
                .setCallback(Stylist.getInstance().taskCallback)
                .build();
        applyStyle(task);
    }

    private void selectPattern(String pattern) {
        // The none entry hides the slider with INVISIBLE, so it keeps its layout space.
        int vis = "".equals(pattern) ? View.INVISIBLE : View.VISIBLE;
        seekBar.setVisibility(vis);
        int pos = adapter.findPosition(pattern);
        // A guid the grid lacks clears the selection; this can happen before the adapter's
        // background load has added the pattern items.
        if (pos < 0) {
            adapter.clearSelection();
        } else {
            adapter.setSelectedPosition(pos);
            RecyclerViewHelper.scrollToPosition(gridView, pos);
        }

    }

    @Override
    public void onImageStateChanged(@NonNull ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        if (!event.isStateChanged()) {
            return;
        }

        // Events that report a change pull the unit back into the grid selection and the slider.
        final DoubleEyelidUnit u = setupColorPicker();

        selectPattern(u.getPatternGuid());
        seekBar.setProgress(u.getIntensity());

    }

    @NonNull
    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return skuPanelListener;
    }
}
