/*
 * Backs a RecyclerView of face art patterns. Row 0 is a default "none" item, followed by one row
 * for each face art panel key that has a pattern. Several rows can be selected at once; they are
 * tracked by position in the order chosen, alongside a separate set of selected keys and a list of
 * applied pattern ids with no row. Edit mode shows delete buttons on downloaded patterns. View
 * holders reach back through their adapter to fire the long-click and delete listeners.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

final class FacePaintPatternAdapter
        extends FragmentColorAdapter<PaletteAdapterHost.PatternItemBase, FacePaintPatternAdapter.PatternViewHolder> {
    /**
     * Kept apart from the positions. findDefaultViewPosition hands out this live set, while
     * clearSelection empties it together with the positions.
     */
    private final Set<String> selectedKeys = new HashSet<>();
    /**
     * Selected rows in the order they were chosen; several patterns can be applied at once.
     */
    private final Set<Integer> selectedPositions = new LinkedHashSet<>();
    /**
     * Applied patterns that have no row in the list.
     */
    private final List<String> unlistedPatterns = new ArrayList<>();
    /**
     * Both start as NONE, so triggering never meets a missing listener.
     */
    private BaseRecyclerAdapter.TriggerListener longClickListener = BaseRecyclerAdapter.TriggerListener.NONE;
    private BaseRecyclerAdapter.TriggerListener deleteListener = BaseRecyclerAdapter.TriggerListener.NONE;
    private boolean editMode;

    public FacePaintPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        // Rows are loaded in the constructor, so the list has at least the default row before the
        // first bind.
        loadPatterns();
    }

    Set<String> findDefaultViewPosition() {
        return selectedKeys;
    }

    @Override
    public void clearSelection() {
        selectedKeys.clear();
        selectedPositions.clear();
        // Both local sets are cleared before the base selection, and then every row is rebound so
        // that no row stays activated.
        super.clearSelection();
        notifyItemsChanged();
    }

    void addSelectedKey(String selected) {
        selectedKeys.add(selected);
    }

    public void setOnClickListener(int viewType, BaseRecyclerAdapter.TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    /**
     * Long presses are only reported for rows of the given view type.
     */
    void setOnLongClickListener(int viewType, BaseRecyclerAdapter.TriggerListener listener) {
        // Any viewType other than PATTERN leaves the current listener in place.
        longClickListener = viewType == ViewType.PATTERN.ordinal() ? orNone(listener) : longClickListener;
    }

    void setOnDeleteListener(BaseRecyclerAdapter.TriggerListener listener) {
        deleteListener = orNone(listener);
    }

    /**
     * Positions outside the list are ignored, so a pattern without a row never becomes selected.
     */
    void addSelection(int position) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        // Re-adding an already selected position does not move it in the order. For example,
        // adding 3, then 5, then 3 keeps the order {3, 5}, so the current position is 5.
        selectedPositions.add(position);
        notifyItemChanged(position);
    }

    void removeSelection(int position) {
        // A row is only refreshed if it was actually selected.
        if (selectedPositions.remove(position)) {
            notifyItemChanged(position);
        }
    }

    boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /**
     * The clear does not notify by itself; the final refresh deactivates the rows that were
     * selected before. An out-of-range position leaves nothing selected.
     */
    void selectSingle(int position) {
        selectedPositions.clear();
        addSelection(position);
        notifyItemsChanged();
    }

    int getSelectionCount() {
        return selectedPositions.size();
    }

    /**
     * A copy, so callers may keep it across reloads.
     */
    Set<Integer> getSelectedPositions() {
        return new LinkedHashSet<>(selectedPositions);
    }

    void setSelectedPositions(Set<Integer> positions) {
        selectedPositions.clear();
        for (Integer position : positions) {
            // Null and out-of-range entries are dropped; the others keep the input's iteration
            // order.
            if (position != null && position >= 0 && position < getItemCount()) {
                selectedPositions.add(position);
            }
        }
        notifyItemsChanged();
    }

    /**
     * The row chosen last, or -1 when nothing is selected.
     */
    int getCurrentPosition() {
        // Walks to the last element of the insertion-ordered set. For example, {2, 7, 4} gives 4.
        int current = -1;
        for (int position : selectedPositions) {
            current = position;
        }
        return current;
    }

    /**
     * Linear scan that skips the default row and returns the first row whose guid matches, or -1
     * if none does.
     */
    int findPosition(String patternId) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (!isDefaultAt(i) && getItem(i).getGuid().equals(patternId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Number of pattern rows, not counting the leading "none" row.
     */
    int getPatternCount() {
        // One row (only "none") gives 0, and the max keeps an empty list at 0 rather than -1.
        return Math.max(0, getItemCount() - 1);
    }

    void addUnlistedPattern(String patternId) {
        // Duplicates are ignored, and the first-added order is kept.
        if (!unlistedPatterns.contains(patternId)) {
            unlistedPatterns.add(patternId);
        }
    }

    void clearUnlistedPatterns() {
        unlistedPatterns.clear();
    }

    List<String> getUnlistedPatterns() {
        // A read-only view, so it reflects later additions and clears.
        return Collections.unmodifiableList(unlistedPatterns);
    }

    /**
     * Downloaded patterns can be deleted; built-in ones and the "none" row cannot.
     */
    boolean isDeletable(int position) {
        // The bounds are checked before getItem, so out-of-range positions return false instead of
        // being looked up.
        return position >= 0 && position < getItemCount() && !isDefaultAt(position)
                && getItem(position).getPattern().getData().getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD;
    }

    boolean hasDeletableItems() {
        for (int i = 0; i < getItemCount(); ++i) {
            if (isDeletable(i)) {
                return true;
            }
        }
        return false;
    }

    public void enterEditMode() {
        editMode = true;
        notifyItemsChanged();
    }

    public void exitEditMode() {
        editMode = false;
        notifyItemsChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Reloads the rows from the stored face art patterns; the selection is kept by position.
     */
    void reloadItems() {
        loadPatterns();
    }

    /**
     * Builds a fresh list: the default item first, then panel keys in their given order, skipping
     * keys without a pattern. Each pattern row is created under SkuManager2.PERFECT_SKU.
     */
    public void loadPatterns() {
        List<PaletteAdapterHost.PatternItemBase> items = new ArrayList<>();
        items.add(defaultItem);
        List<String> panelKeys = PanelDataCenter.getPanelKeys(BeautyMode.FACE_ART, true);
        for (int i = 0; i < panelKeys.size(); ++i) {
            if (!PanelDataCenter.hasPattern(panelKeys.get(i))) {
                continue;
            }
            items.add(new PaletteAdapterHost.PatternItemBase(new SkuController.PatternData(SkuManager2.PERFECT_SKU, panelKeys.get(i))));
        }
        replaceItems(items);
    }

    public List<String> getPatternNames() {
        List<String> list = new ArrayList<>();
        for (Integer pos : selectedPositions) {
            // The default row and rows with an empty guid are skipped; ids come out in selection
            // order.
            if (isDefaultAt(pos) || TextUtils.isEmpty(getItem(pos).getGuid())) {
                continue;
            }
            list.add(getItem(pos).getGuid());
        }
        return list;
    }

    @Override
    protected PaletteAdapterHost.PatternItemBase createItem(SkuController.PatternData patternData) {
        return new PaletteAdapterHost.PatternItemBase(patternData);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The activated state mirrors the position selection.
        holder.itemView.setActivated(isSelected(position));
        // The default row has no pattern to bind.
        if (!isDefaultAt(position)) {
            holder.bindPattern(getItem(position).getPattern());
        }
        // Delete buttons appear only in edit mode, and only on downloaded pattern rows.
        holder.setDeleteVisible(editMode && isDeletable(position));
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // The default row uses the NONE layout; every other row uses PATTERN.
        return isDefaultAt(position) ? ViewType.NONE.ordinal() : ViewType.PATTERN.ordinal();
    }


    static class PatternViewHolder extends PaletteAdapterHost.PatternHolderBase {

        private final View deleteButton;

        public PatternViewHolder(View itemView) {
            super(itemView);
            // Layouts without a deleteBtn view get no delete handling.
            deleteButton = findView(R.id.deleteBtn);
            if (deleteButton != null) {
                deleteButton.setOnClickListener(wrapClickListener(v -> onDeleteClicked()));
            }
        }

        void setDeleteVisible(boolean visible) {
            if (deleteButton != null) {
                deleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Returns false when the holder is not attached to this adapter type; otherwise it returns
         * what triggerAny reports.
         */
        private boolean onDeleteClicked() {
            return adapter instanceof FacePaintPatternAdapter
                    && triggerAny(this, ((FacePaintPatternAdapter) adapter).deleteListener);
        }

        @Override
        protected boolean onLongClicked() {
            // Long presses fire only on PATTERN rows, matching the filter in
            // setOnLongClickListener.
            return adapter instanceof FacePaintPatternAdapter
                    && getItemViewType() == ViewType.PATTERN.ordinal()
                    && triggerAny(this, ((FacePaintPatternAdapter) adapter).longClickListener);
        }
    }

    /**
     * Ordinals serve as view type ids (NONE = 0, PATTERN = 1), so reordering the constants changes
     * the ids that getItemViewType and the listener setters compare.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_paint, parent, false);
                return new PatternViewHolder(view);
            }
        };
    }
}
