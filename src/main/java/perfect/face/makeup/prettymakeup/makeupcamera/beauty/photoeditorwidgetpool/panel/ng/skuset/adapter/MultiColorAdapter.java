/*
 * Backs the SKU-set list as rows that each wrap one SkuSetData, with the EMPTY sentinel marking
 * the "none" row. EMPTY decides the row's view type, and getSelection maps it to Selection.NONE.
 * setSkuSets rebuilds the rows on the main thread, and indexOf finds a set by identity or by GUID.
 * The two constructor pairs take the row factories of the editor or of the live camera, always
 * "none" first and colour second, matching NONE_TYPE and COLOR_TYPE.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.skuset.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;

/**
 * The multi-color (SKU set) list of the hair dye panel: a "none" row at position 0, then one row
 * per SKU set.
 */
public class MultiColorAdapter extends ListAdapter<MultiColorAdapter.Item, MultiColorAdapter.ViewHolder> {
    /**
     * getItemViewType returns these numbers, and each constructor lists its factories in this same
     * order.
     */
    private static final int NONE_TYPE = 0;
    private static final int COLOR_TYPE = 1;

    public MultiColorAdapter(final Activity activity, final ViewTypes.NoneEditType noneType, final ViewTypes.ColorEditType colorType) {
        super(activity, Arrays.<BaseRecyclerAdapter.ViewTypeFactory<ViewHolder>>asList(noneType, colorType));
    }

    /** The same list with the live camera's row layouts. */
    public MultiColorAdapter(final Activity activity, final ItemLayouts.NoneLayout noneType, final ItemLayouts.ColorLayout colorType) {
        super(activity, Arrays.<BaseRecyclerAdapter.ViewTypeFactory<ViewHolder>>asList(noneType, colorType));
    }

    /** Selects the row at the index (-1 for none). */
    public void setSelectedIndex(final int index) {
        // Delegates to setSelectedPosition, so the index is an adapter position with the "none"
        // row at 0.
        setSelectedPosition(index);
    }

    /** The selected set: {@link Selection#NONE} when nothing or the "none" row is selected. */
    public Selection getSelection() {
        final int position = getSelectedPosition();
        // The range check keeps getItem from being called with -1 or a stale position; for example
        // position 0 (the "none" row) gives NONE, and position 2 gives the second set.
        if (position < 0 || position >= getItemCount()
                || getItem(position).getSkuSetData() == SkuSetUnit.SkuSetData.EMPTY) {
            return Selection.NONE;
        }
        return new Selection(getItem(position).getSkuSetData());
    }

    /** What the list has selected: a set, or NONE. */
    public static final class Selection {
        /**
         * The constructor is private and getSelection returns this instance for every EMPTY case,
         * so callers can compare a selection with NONE by reference.
         */
        public static final Selection NONE = new Selection(SkuSetUnit.SkuSetData.EMPTY);

        private final SkuSetUnit.SkuSetData skuSetData;

        private Selection(final SkuSetUnit.SkuSetData skuSetData) {
            this.skuSetData = skuSetData;
        }

        public SkuSetUnit.SkuSetData getSkuSetData() {
            return skuSetData;
        }
    }

    /**
     * Replaces the rows with "none" followed by the given sets; the rows change on the main thread
     * when the returned task runs.
     */
    public Completable setSkuSets(final List<SkuSetUnit.SkuSetData> skuSets) {
        // Nothing happens until the Completable is subscribed; subscribeOn makes the rebuild run
        // on the main thread.
        return Completable.fromRunnable(() -> {
            final List<Item> items = new ArrayList<>();
            items.add(new Item(SkuSetUnit.SkuSetData.EMPTY));
            for (final SkuSetUnit.SkuSetData skuSet : skuSets) {
                // EMPTY entries in the input are dropped, so exactly one "none" row exists, at
                // position 0: input [A, EMPTY, B] gives rows [none, A, B].
                if (skuSet != SkuSetUnit.SkuSetData.EMPTY) {
                    items.add(new Item(skuSet));
                }
            }
            // The selection is cleared first, so an old position cannot end up highlighting a
            // different set in the new rows.
            clearSelection();
            replaceItems(items);
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Position of the row of the set, or -1.
     */
    public int indexOf(final SkuSetUnit.SkuSetData skuSet) {
        // The first pass matches the same object, so EMPTY finds the "none" row at 0.
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).getSkuSetData() == skuSet) {
                return i;
            }
        }
        // The second pass matches by set GUID, which finds a row whose data is an equal but
        // different object; null and EMPTY skip it and give -1 when the first pass failed.
        if (skuSet != null && skuSet != SkuSetUnit.SkuSetData.EMPTY) {
            for (int i = 0; i < getItemCount(); ++i) {
                if (getItem(i).getSkuSetData().getSkuSet().getGuid().equals(skuSet.getSkuSet().getGuid())) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(final int position) {
        return getItem(position).getSkuSetData() == SkuSetUnit.SkuSetData.EMPTY ? NONE_TYPE : COLOR_TYPE;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The base class binds first, then the row's set name is shown.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
    }

    public static final class Item implements ListAdapter.ListItem {
        private final SkuSetUnit.SkuSetData skuSetData;

        Item(final SkuSetUnit.SkuSetData skuSetData) {
            this.skuSetData = skuSetData;
        }

        public SkuSetUnit.SkuSetData getSkuSetData() {
            return skuSetData;
        }
    }

    public static class ViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        private final TextView nameView;

        ViewHolder(final View itemView) {
            super(itemView);
            nameView = findView(R.id.itemName);
        }

        void bind(final Item item) {
            // The name view is looked up by id and null-checked, so a row layout without itemName
            // still binds.
            if (nameView != null) {
                nameView.setText(item.getSkuSetData().getSkuSet().getName());
            }
        }
    }

    /**
     * The two row kinds of the live camera's list, each with its layout.
     */
    public static final class ItemLayouts {
        private ItemLayouts() {
        }

        /**
         * Inflates without attaching, as RecyclerView adds row views itself; ColorLayout and the
         * ViewTypes factories do the same, and they differ only in type, which picks the
         * constructor.
         */
        public static final class NoneLayout implements BaseRecyclerAdapter.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public NoneLayout(final int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }

        public static final class ColorLayout implements BaseRecyclerAdapter.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public ColorLayout(final int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }
    }

    /**
     * The two row kinds, each with its layout.
     */
    public static final class ViewTypes {
        private ViewTypes() {
        }

        public static final class NoneEditType implements BaseRecyclerAdapter.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public NoneEditType(final int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }

        public static final class ColorEditType implements BaseRecyclerAdapter.ViewTypeFactory<ViewHolder> {
            private final int layoutId;

            public ColorEditType(final int layoutId) {
                this.layoutId = layoutId;
            }

            @Override
            public ViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new ViewHolder(inflater.inflate(layoutId, parent, false));
            }
        }
    }
}
