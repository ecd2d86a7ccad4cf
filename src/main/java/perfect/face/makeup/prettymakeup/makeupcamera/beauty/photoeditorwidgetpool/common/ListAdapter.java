package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

public class ListAdapter<ITEM extends ListAdapter.ListItem, VH extends BaseRecyclerAdapter.BaseViewHolder> extends BaseRecyclerAdapter<VH> {
    /**
     * Defaults to an immutable empty list; removeItem on that list or on any other immutable list
     * passed in will throw.
     */
    protected List<? extends ITEM> items;

    public ListAdapter(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        this(activity, viewTypeFactory, Collections.emptyList());
    }

    public ListAdapter(final Activity activity,
                       final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory,
                       final List<? extends ITEM> items
    ) {
        super(activity, viewTypeFactory);
        this.items = items;
    }

    /**
     * Replacing a non-empty list still works but logs a warning; the list is kept by reference,
     * not copied.
     */
    public final void replaceItems(final List<? extends ITEM> items) {
        if (!this.items.isEmpty()) {
            Log.d("ListRecyclerViewAdapter", "CAUTION: Reusing Adapter instances is considered a bad practice because it is error prone.\n" +
                    "Supporting of this usage is subject to be removed in near future.");
        }

        this.items = items;
        notifyItemsChanged();
    }

    /**
     * Empties the list and drops the selection, so an adapter can be filled again for another SKU
     * without the warning replaceItems gives for a non-empty list.
     */
    public void clear() {
        this.items = Collections.emptyList();
        clearSelection();
        notifyItemsChanged();
    }

    public final ITEM getItem(final int index) {
        return items.get(index);
    }

    public final ITEM getItemAt(final int index) {
        return getItem(index);
    }

    /** A row that says it is not selectable can't be picked. */
    @Override
    protected boolean isPositionDisabled(final int position) {
        return !getItem(position).isSelectable();
    }

    public final boolean isValidPosition(final int position) {
        return position >= 0 && position < getItemCount();
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Throws if nothing is selected and the selected position is -1.
     */
    public final ITEM getSelectedItem() {
        return getItem(getSelectedPosition());
    }

    /** The item of the selected row, the data the panel applies; the same as {@link #getSelectedItem()}. */
    public final ITEM getDataSource() {
        return getSelectedItem();
    }

    public void removeItem(final int index) {
        items.remove(index);
        notifyItemsChanged();
    }

    public static interface ListItem {
        /**
         * Whether tapping the row selects it; rows are selectable unless they say otherwise.
         */
        default boolean isSelectable() {
            return true;
        }
    }
}
