/*
 * Runs the face-art panel of the photo editor: a RecyclerView of face paint patterns where up to
 * three can be active at once, backed by the pattern id list kept in the DataEditCenter's
 * FacePaintData. On activity creation the adapter is built and wired, attached to the list, and
 * seeded from the stored ids; onStart reloads the items and realigns the selection. Taps,
 * deletions and incoming templates change the adapter's selection and its unlisted patterns.
 * saveMakeupState then writes the combined id list, and saveLookState re-renders through the
 * Stylist only when that list changed. Usage checks and deletions run asynchronously and report
 * back on the main thread.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facepaint;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFacePaintStoreEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.MoreMakeupButton;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExtraDownloadActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.GridHolders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.SimpleToast;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

import ui.BarrierView;
import ui.dialogs.AlertDialog;
import ui.dialogs.BusyIndicatorDialog;

public class FacePaintPanel extends EditingSessionPanel {
    /**
     * Toast shown whenever adding a pattern would go past the three-pattern cap.
     */
    private final SimpleToast.ToastBuilder maxPatternTip = new SimpleToast.ToastBuilder(R.string.face_tattoo_maximum_pattern_warning_message);

    /**
     * Created in updateCompareButton during onActivityCreated; most methods use it without a null
     * check, so they need that call to have run.
     */
    @Nullable
    private FacePaintPatternAdapter adapter;
    /**
     * Set by resetViewerBuffer; holds the button that opens the face paint download page.
     */
    @Nullable
    private MoreMakeupButton moreButtonHelper;
    /**
     * Looked up in onActivityCreated before the adapter is built, because the adapter and the
     * scroll helpers take this view.
     */
    @Nullable
    private RecyclerView recyclerView;

    public FacePaintPanel() {
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_ART;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_paint, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list must be fetched first: updateCompareButton hands it to the new adapter,
        // setupColorPicker attaches the adapter to it, and setupColorPickerButton scrolls it.
        this.recyclerView = (RecyclerView) findViewOf(R.id.patternRecyclerView);
        updateCompareButton();
        setupColorPicker();
        setupColorPickerButton();
    }

    @Override
    protected Completable prepareTemplate(final TemplateSetting patternToAdd) {
        // Defers the pattern change until the Completable is subscribed, so nothing happens if it
        // never is.
        return Completable.fromRunnable(() -> onPatternChanged(patternToAdd));
    }

    /**
     * Adds the template's pattern to the current selection, unless it is already there or the cap
     * is reached. A template with no pattern id only resets to row 0, and only when no pattern ids
     * are stored.
     */
    private void onPatternChanged(final TemplateSetting setting) {
        if (TextUtils.isEmpty(setting.getPatternId())) {
            if (CollectionUtils.isEmpty(isColorPickerEnabled().getPatternGuids())) {
                selectItem(0, false);
            }
            return;
        }

        // Already selected: the template brings nothing new, so neither the selection nor the
        // stored list changes.
        final List<String> list = adapter.getPatternNames();
        if (list.contains(setting.getPatternId())) {
            return;
        }

        list.addAll(adapter.getUnlistedPatterns());
        // The cap of three is checked on the count that includes the unlisted patterns. For
        // example, 2 listed plus 1 unlisted gives 3, so a new pattern is refused.
        if (list.size() >= 3) {
            showMaxPatternWarning();
            return;
        }
        list.add(setting.getPatternId());
        // Rebuilds the adapter selection from the new id list, then stores it and re-renders only
        // if the stored list actually changed.
        refreshSelection(list);
        if (saveMakeupState(adapter.getPatternNames())) {
            saveLookState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupQuickLaunch();
    }

    /**
     * Tells the hosting activity that panel editing ended; the adapter leaves its delete mode only
     * if the activity then reports it is no longer in edit mode. With no activity attached nothing
     * happens.
     */
    public void exitEditing() {
        final EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.onPanelEditEnd();
            if (!activity.isInEditMode()) {
                adapter.exitEditMode();
            }
        }
    }

    private void resetViewerBuffer() {
        // Rebuilds the more-makeup button. Its extra click leaves delete mode, logs a store visit
        // from the feature room and opens the download page.
        moreButtonHelper = new MoreMakeupButton(findViewOf(R.id.moreButtonView), getBeautyMode());
        moreButtonHelper.setExtraClickListener(getClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                adapter.exitEditMode();
                exitEditing();
                YMKFacePaintStoreEvent.send(YMKFacePaintStoreEvent.Source.FEATURE_ROOM);
                setupButtons();
            }
        }));
    }

    private void setupButtons() {
        // Opens the download screen on the face paint category with the DownloadUseUtils
        // download-and-use flag set; the back-to-main and hide-new-tab extras are both false.
        Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 7420137L);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.beautifier_face_art));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.FACE_PAINT);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);

        DownloadUseUtils.setDownloadAndUse(intent, true);
        startActivity(intent);
    }

    private void updateCompareButton() {
        // Builds the pattern adapter for the list and registers its listeners for each row type.
        this.adapter = new FacePaintPatternAdapter(this, recyclerView);
        final FacePaintPatternAdapter adapter = this.adapter;
        // Row type NONE: tapping it when it is not the current row marks an apply and makes it the
        // only selection, storing and re-rendering if the list changed. Tapping the current row
        // does nothing but is still consumed.
        adapter.setOnClickListener(FacePaintPatternAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                if (adapter.getCurrentPosition() != holder.getItemPosition()) {
                    FacePaintPanel.onApplyDone();
                    selectItem(holder.getItemPosition(), true);
                }
                return true;
            }
        });

        // Pattern row tap: in delete mode the tap only ends editing; otherwise it toggles the row
        // and stores the result, re-rendering on a change.
        final BaseRecyclerAdapter.TriggerListener patternItem = new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                final FacePaintPatternAdapter adapter = FacePaintPanel.this.adapter;
                if (adapter.isEditMode()) {
                    exitEditing();
                    return true;
                }
                togglePattern(adapter, holder.getItemPosition());

                if (saveMakeupState(FacePaintPanel.this.adapter.getPatternNames())) {
                    saveLookState();
                }
                return true;
            }
        };
        adapter.setOnClickListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), patternItem);
        // Pattern row long-press: enters delete mode only for deletable rows and shows a touch
        // barrier tied to the list. Returning false leaves the long-press unhandled.
        final BaseRecyclerAdapter.TriggerListener patternImage = new BaseRecyclerAdapter.TriggerListener() {
            private final BarrierView.BarrierTouchListener barrierListener = new BarrierView.BarrierTouchListener() {
                @Override
                public boolean onBarrierTouch(final View v, final MotionEvent event, final boolean inside) {
                    // Touches inside the barrier are not consumed, so the list still receives
                    // them; any touch outside ends editing.
                    if (inside) {
                        return false;
                    }

                    exitEditing();
                    return true;
                }
            };

            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                final FacePaintPatternAdapter adapter = FacePaintPanel.this.adapter;
                if (adapter.isEditMode()) {
                    return false;
                }

                if (adapter.isDeletable(holder.getItemPosition())) {
                    adapter.enterEditMode();
                    showBarrier(recyclerView, barrierListener);
                    return true;
                }

                return false;
            }
        };
        adapter.setOnLongClickListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), patternImage);
        // Delete button: asks PanelDataCenter whether the pattern is in use and handles the answer
        // on the main thread; errors go to RxUtils.ERROR_CONSUMER.
        final BaseRecyclerAdapter.TriggerListener delete = new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                final String pattern = adapter.getItem(holder.getItemPosition()).getPatternId();
                PanelDataCenter.isPatternUsed(pattern)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(isUsed -> onUsageChecked(pattern, isUsed), RxUtils.ERROR_CONSUMER);
                return true;
            }

            private void onUsageChecked(final String pattern, final Boolean isUsed) throws Exception {
                // A pattern in use asks for confirmation first, and "No" keeps it. If the pattern
                // is unused, or the activity is no longer alive, it is deleted at once.
                if (isUsed && PromisedTaskUtils.isActivityAlive(getActivity())) {
                    new AlertDialog.AlertDialogBuilder(getActivity())
                            .useTwoButtons()
                            .setMessage(R.string.beautifier_download_delete_warning)
                            .setPositiveButton(R.string.btn_yes, (dialog, which) -> onDeleteConfirmed(pattern, dialog, which))
                            .setNegativeButton(R.string.btn_no, null)
                            .show();
                } else {
                    deletePattern(pattern);
                }
            }

            private void onDeleteConfirmed(final String pattern, final DialogInterface dialog, final int which) {
                deletePattern(pattern);
            }

            private void deletePattern(final String pattern) {
                requestDelete(pattern);

                // With no deletable rows left, delete mode ends.
                if (!adapter.hasDeletableItems()) {
                    exitEditing();
                }
            }

            private void requestDelete(final String pattern) {
                // Handles the deletion result on the main thread; errors go to
                // RxUtils.ERROR_CONSUMER.
                PanelDataCenter.deletePattern(pattern, true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(deleted -> onPatternDeleted(pattern, deleted), RxUtils.ERROR_CONSUMER);
            }

            // Drops the deleted row from the selection and shifts the rows after it up by one.
            private void onPatternDeleted(final String pattern, final Boolean ignored) throws Exception {
                // Example: selected {1, 3, 5} with row 3 deleted gives affected true and a result
                // of {1, 4}. If the pattern has no row, position is -1, nothing is removed and
                // nothing shifts.
                final Set<Integer> selectedItems = adapter.getSelectedPositions();
                // Works on a copy, so the set returned by the adapter is not changed here.
                final Set<Integer> backup = new LinkedHashSet<>(selectedItems);
                final int position = adapter.findPosition(pattern);
                final Set<Integer> resultSet = new LinkedHashSet<>();
                final boolean affected = backup.remove(position);
                for (final int selectedItem : backup) {
                    int newSelectedItem = selectedItem;
                    if (position >= 0 && selectedItem > position) {
                        --newSelectedItem;
                        resultSet.add(newSelectedItem);
                    } else {
                        resultSet.add(newSelectedItem);
                    }
                }
                adapter.setSelectedPositions(resultSet);
                adapter.reloadItems();
                // Stores and re-renders only when the deleted pattern was selected; otherwise the
                // active pattern names are unchanged.
                if (affected) {
                    if (saveMakeupState(adapter.getPatternNames())) {
                        saveLookState();
                    }
                }
            }
        };

        adapter.setOnDeleteListener(delete);
    }

    /**
     * Makes position the only selection, drops the unlisted patterns and scrolls to it. The stored
     * list and the render are updated only when save is true.
     */
    private void selectItem(final int position, final boolean save) {
        adapter.clearSelection();
        adapter.clearUnlistedPatterns();
        adapter.selectSingle(position);
        RecyclerViewHelper.scrollToPosition(recyclerView, position);
        if (save) {
            if (saveMakeupState(adapter.getPatternNames())) {
                saveLookState();
            }
        }
    }

    private void setupColorPicker() {
        // Attaches the adapter built in updateCompareButton, which must run first.
        recyclerView.setAdapter(adapter);
    }

    private void setupColorPickerButton() {
        // Keeps only the stored ids that PanelDataCenter still has pattern info for, so patterns
        // without info drop out of the stored list.
        final List<String> list = new ArrayList<>();
        for (final String pattern : isColorPickerEnabled().getPatternGuids()) {
            if (PanelDataCenter.getPatternInfo(pattern) != null) {
                list.add(pattern);
            }
        }
        refreshSelection(list);

        // Turns the FACE_ART feature off in the shared Stylist instance.
        Stylist.getInstance().setFeatureEnabled(BeautyMode.FACE_ART, false);
        // Writes back the filtered list plus any unlisted patterns. The return value is ignored,
        // so no re-render follows.
        saveMakeupState(list);
        resetViewerBuffer();
    }

    /**
     * Toggles the pattern at idx, keeping row 0 apart from real patterns and the total at three or
     * fewer.
     */
    private void togglePattern(final FacePaintPatternAdapter adapter, final int idx) {
        // Read before row 0 is cleared, so the toggle direction reflects the state at the time of
        // the tap.
        final boolean selected = adapter.isSelected(idx);
        if (adapter.isSelected(0)) {
            adapter.removeSelection(0);
        }
        if (selected) {
            FacePaintPanel.onApplyDone();
            adapter.removeSelection(idx);
        } else {
            // Unlisted patterns count toward the cap: 2 selected rows plus 1 unlisted pattern make
            // 3, so the new row is refused and a warning is shown.
            if (adapter.getSelectionCount() + adapter.getUnlistedPatterns().size() >= 3) {
                showMaxPatternWarning();
            } else {
                FacePaintPanel.onApplyDone();
                adapter.addSelection(idx);
            }
        }
        // Falls back to row 0 when nothing remains active, for example after deselecting the only
        // selected pattern.
        if (adapter.getSelectedPositions().isEmpty() && adapter.getUnlistedPatterns().isEmpty()) {
            adapter.selectSingle(0);
        }
    }

    /**
     * Replaces the selection with the rows of the given ids. An id with no row is kept as an
     * unlisted pattern when its pattern info's apply flag is YES; otherwise it is dropped.
     */
    private void refreshSelection(final Iterable<String> list) {
        adapter.clearSelection();
        adapter.clearUnlistedPatterns();
        int lastIdx = -1;
        for (final String pattern : list) {
            lastIdx = adapter.findPosition(pattern);
            adapter.addSelection(lastIdx);
            if (lastIdx < 0) {
                final YMKPrimitiveData.PatternInfo style = PanelDataCenter.getPatternInfo(pattern);
                if (style != null) {
                    switch (style.getApplyFlag()) {
                        case YES:
                            adapter.addUnlistedPattern(pattern);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Scrolls only when the last id has a row; an empty list leaves lastIdx at -1 and skips
        // scrolling.
        if (lastIdx < 0) {
            return;
        }
        final int position = lastIdx;
        // Posted to the view's message queue, so the scroll runs after the current work on the UI
        // thread instead of during this call.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(position);
            }
        });
    }

    /**
     * Reloads the adapter items when the panel starts and keeps the selection on the same patterns
     * by shifting every selected row by the change in row count.
     */
    private void setupQuickLaunch() {
        final Set<Integer> selectedRows = adapter.getSelectedPositions();
        final Set<Integer> newSelectItems = new HashSet<>();

        final int oldPatternCount = adapter.getPatternCount();
        adapter.reloadItems();
        final int newPatternCount = adapter.getPatternCount();

        // The shift is skipped when the row count did not change or no pattern ids are stored; the
        // existing positions are then kept as they are.
        if (oldPatternCount != newPatternCount && !isColorPickerEnabled().getPatternGuids().isEmpty()) {
            // shift the selected rows by the number of rows added or removed by the reload
            final int rowOffset = newPatternCount - oldPatternCount;
            // Example: 10 rows before and 12 after give an offset of 2, turning {2, 5} into {4,
            // 7}.
            for (final int selected : selectedRows) {
                newSelectItems.add(selected + rowOffset);
            }
        } else {
            newSelectItems.addAll(selectedRows);
        }

        adapter.setSelectedPositions(newSelectItems);
    }

    private void showMaxPatternWarning() {
        maxPatternTip.showResource(getActivity(), 2000, false);
    }

    /**
     * Returns the face paint data from the session's DataEditCenter, first creating and storing an
     * empty one if none exists, so callers never get null.
     */
    private DataEditCenter.FacePaintData isColorPickerEnabled() {
        final DataEditCenter center = getDataEditCenter();
        DataEditCenter.FacePaintData config = center.getFacePaintData();
        if (config == null) {
            config = new DataEditCenter.FacePaintData();
            center.setFacePaintData(config);
        }

        return config;
    }

    /**
     * Stores the given names followed by the unlisted patterns and reports whether that changed
     * the stored list; callers re-render only on true.
     */
    private boolean saveMakeupState(final List<String> mPatternName) {
        final List<String> patternNames = new ArrayList<>();
        patternNames.addAll(mPatternName);
        patternNames.addAll(adapter.getUnlistedPatterns());
        Log.debug("FacePaintPanel", "saveMakeupState::" + patternNames, new Throwable());

        final DataEditCenter.FacePaintData config = isColorPickerEnabled();
        // List equality is order-sensitive, so the same ids in another order still count as a
        // change.
        if (config.getPatternGuids().equals(patternNames)) {
            return false;
        }

        config.setPatternGuids(patternNames);
        return true;
    }

    /**
     * Re-renders: builds a task on the source image and preview that applies makeup, and runs it
     * through applyStyle with a busy indicator showing the processing text and the Stylist's
     * shared callback.
     */
    private void saveLookState() {
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder()
                .withSourceImage()
                .withPreview()
                .applyMakeup()
                .build();
        // Passes a new DataEditCenter made from the current one, not the session's instance
        // itself.
        applyStyle(new Stylist.StylistTask.StylistTaskBuilder(
                new DataEditCenter(getDataEditCenter()),
                info)
                .setShowBusy(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setCallback(Stylist.getInstance().taskCallback)
                .build()
        );
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        // Ignores events where the image state did not change.
        if (!event.isStateChanged()) {
            return;
        }
        final SessionState state = event.getSessionState();
        // With no edit data or no face paint data in the new state, the panel falls back to row 0
        // without storing anything. Otherwise it reloads the selection from the stored ids.
        if (state.getDataEdit() == null || state.getDataEdit().getFacePaintData() == null) {
            selectItem(0, false);
            return;
        }
        refreshSelection(isColorPickerEnabled().getPatternGuids());
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Logs a feature-room page view for face art when the SKU panel asks.
     */
    private final SkuPanel.SkuPanelChangeListener skuListener = new SkuPanel.SkuPanelActions() {
        @Override
        public void logPageView() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceArt).send();
        }
    };

    /**
     * Called before a tap changes the selection, to mark the apply event.
     */
    private static void onApplyDone() {
        YMKApplyBaseEvent.markApplied();
    }
}
