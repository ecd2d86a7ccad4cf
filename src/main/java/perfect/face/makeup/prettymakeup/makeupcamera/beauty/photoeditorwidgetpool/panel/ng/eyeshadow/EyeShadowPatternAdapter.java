/*
 * Shows eye shadow patterns as a list, built on PaletteAdapterHost, which holds the items and the
 * selection. Each PatternItem wraps one pattern's data, and rows are found by the pattern's id
 * through the host's indexOf. Long presses go from PatternViewHolder to the adapter's onLongPress.
 * That method looks up a listener by the row's view type in a sparse array filled through
 * setLongPressListener. Plain clicks go to the single trigger listener set on the host.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

final class EyeShadowPatternAdapter extends PaletteAdapterHost<EyeShadowPatternAdapter.PatternItem, EyeShadowPatternAdapter.PatternViewHolder> {
    EyeShadowPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        // All ViewType values are registered, so each enum ordinal is a view type number the host
        // can create a holder for.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(EyeShadowPatternAdapter.PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The base binding runs first, then the holder draws the pattern of the item at this
        // position.
        holder.bindPattern(this.getItem(position).getPattern());
    }

    /**
     * Passes the list to the host's updateItems; nothing is filtered or copied here.
     */
    public void setItems(List<? extends PatternItem> items) {
        updateItems(items);
    }

    /**
     * Both lookups go through the host's indexOf keyed by pattern id. findPosition takes the id
     * directly, while indexOfPattern reads it from the pattern data.
     */
    int findPosition(String patternGuid) {
        return indexOf(patternGuid);
    }

    int indexOfPattern(SkuController.PatternData pattern) {
        return indexOf(pattern.getId());
    }

    @Override
    protected int getDefaultViewType() {
        // PATTERN is the only constant, so the default view type is 0.
        return EyeShadowPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @Override
    public String toString() {
        // The selected item is listed first only when the host has a selection. Items are joined
        // with ", " using each PatternItem's toString, which is the pattern's default name.
        return this.hasSelection() ? "{ activated=" + this.getSelectedItem() + ", mItems=" + Joiner.on(", ").join(this.items) + " }" : "{ mItems=" + Joiner.on(", ").join(this.items) + " }";
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_edit, parent, false);
                return new PatternViewHolder(v);
            }
        };
    }

    public static final class PatternItem extends PaletteAdapterHost.PatternItemBase {
        PatternItem(SkuController.PatternData patternData) {
            super(patternData);
        }

        @Override
        public String toString() {
            // The pattern's default name makes the item readable in the adapter's toString.
            return this.getPattern().getData().getNames().getDefault();
        }

        /**
         * Pattern items always report themselves as selectable.
         */
        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * Long-press listeners by view type; a view type without one ignores long presses.
     */
    private final android.util.SparseArray<BaseRecyclerAdapter.TriggerListener> longPressListeners = new android.util.SparseArray<>();

    /**
     * A second call for the same view type replaces the earlier listener.
     */
    void setLongPressListener(int viewType, BaseRecyclerAdapter.TriggerListener listener) {
        longPressListeners.put(viewType, listener);
    }

    /**
     * The listener for clicks on rows of any view type without a listener of their own.
     */
    void setDefaultTriggerListener(BaseRecyclerAdapter.TriggerListener listener) {
        setTriggerListener(listener);
    }

    boolean onLongPress(BaseRecyclerAdapter.BaseViewHolder holder) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the holder is not bound to
        // a current row, so the range check returns false instead of calling getItem with a bad
        // index.
        final int position = holder.getAdapterPosition();
        if (position < 0 || position >= getItemCount()) {
            return false;
        }
        // The listener is picked by the row's view type. The result is false when none is set for
        // that type or when the listener returns false.
        final BaseRecyclerAdapter.TriggerListener listener = longPressListeners.get(getItemViewType(position));
        return listener != null && listener.onTrigger(holder);
    }

    static class PatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        PatternViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected boolean onLongClicked() {
            // The holder's adapter field is typed as a general adapter, so the instanceof check
            // guards the cast. Any other adapter gets false.
            return adapter instanceof EyeShadowPatternAdapter && ((EyeShadowPatternAdapter) adapter).onLongPress(this);
        }
    }
}
