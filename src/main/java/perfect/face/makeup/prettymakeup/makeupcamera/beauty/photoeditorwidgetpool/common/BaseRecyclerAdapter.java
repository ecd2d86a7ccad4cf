package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter whose view types are given as a list of factories (the view type is the
 * index in that list), with one selected position and click triggers per view type.
 */
public abstract class BaseRecyclerAdapter<VH extends BaseRecyclerAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> {
    private final Activity activity;
    private final List<? extends ViewTypeFactory<VH>> viewTypeFactories;
    private final SparseArray<TriggerListener> triggerListeners = new SparseArray<>();
    private TriggerListener defaultTriggerListener = TriggerListener.NONE;
    private int selectedPosition = RecyclerView.NO_POSITION;
    /** The list this adapter is attached to, if any. */
    private RecyclerView recyclerView;

    public BaseRecyclerAdapter(final Activity activity, final List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        this.activity = activity;
        // The factories are copied, so later changes to the caller's list do not add, drop or
        // reorder view types.
        this.viewTypeFactories = new ArrayList<>(viewTypeFactories);
    }

    /** Whether a row can't be picked (a fling skips it); no row is disabled unless a subclass says so. */
    protected boolean isPositionDisabled(final int position) {
        return false;
    }

    /** The positions of the rows that can't be picked, in order. */
    public java.util.Collection<Integer> getDisabledPositions() {
        final List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < getItemCount(); ++i) {
            if (isPositionDisabled(i)) {
                positions.add(i);
            }
        }
        return positions;
    }

    public boolean hasDisabledPositions() {
        return !getDisabledPositions().isEmpty();
    }

    public final Activity getActivity() {
        return activity;
    }

    /** The adapter's activity, as a context. */
    public final android.content.Context getContext() {
        return activity;
    }

    @Override
    public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The view type indexes the factory list, so getItemViewType must return 0 to size-1 or
        // this get throws. The adapter's default view type 0 needs at least one factory.
        final VH holder = viewTypeFactories.get(viewType).createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        // Set here as well as in onBindViewHolder because the holder's click handler reaches the
        // adapter through this field.
        holder.adapter = this;
        return holder;
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        holder.adapter = this;
        // This is the position at bind time. It stays unchanged while rows move without a rebind,
        // and onTrigger selects this stored value.
        holder.itemPosition = position;
        // Holders built with autoSetSelection false keep their own selected state; the adapter
        // never touches it.
        if (holder.autoSetSelection) {
            holder.itemView.setSelected(position == selectedPosition);
        }
        // Runs last, so overrides see itemPosition and the selected state already set.
        onBindHolder(holder, position);
    }

    /**
     * Binding hook called at the end of onBindViewHolder, after the position and selection are
     * set. Subclasses that bind here call super first.
     */
    public void onBindHolder(final VH holder, final int index) {
    }

    /**
     * Listener for every view type that has no listener of its own.
     */
    public void setTriggerListener(final TriggerListener listener) {
        // Null becomes NONE, so getTriggerListener never returns null.
        defaultTriggerListener = orNone(listener);
    }

    public void setTriggerListener(final int viewType, final TriggerListener listener) {
        // A null listener for a view type is stored as NONE and still overrides the default. That
        // type then handles no clicks instead of falling back to the default listener.
        triggerListeners.put(viewType, orNone(listener));
    }

    public final TriggerListener getTriggerListener(final int viewType) {
        // View types with no entry of their own get the default listener at call time, so a later
        // setTriggerListener(listener) reaches them too.
        return triggerListeners.get(viewType, defaultTriggerListener);
    }

    /**
     * Calls the holder's view type listener; a handled click on a holder that sets the selection
     * by itself moves the selection there.
     */
    protected boolean onTrigger(final BaseViewHolder holder) {
        final boolean handled = triggerAny(holder, getTriggerListener(holder.getItemViewType()));
        // The selection moves only when the listener returns true; NONE never does, so an
        // unhandled click leaves it as it was.
        if (handled && holder.autoSetSelection && holder.getItemPosition() != RecyclerView.NO_POSITION) {
            setSelectedPosition(holder.getItemPosition());
        }
        return handled;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Redraws the rows that lose and gain the selection.
     */
    public void setSelectedPosition(final int position) {
        final int old = selectedPosition;
        selectedPosition = position;
        // The old row is redrawn only while it still exists. A stored position past the end, for
        // example after the list shrank, is skipped.
        if (old != RecyclerView.NO_POSITION && old < getItemCount()) {
            notifyItemChanged(old);
        }
        // When position equals old, that row was already redrawn above. A position past the end is
        // still stored: with 4 rows, select(5) keeps 5 and redraws nothing for it.
        if (position != RecyclerView.NO_POSITION && position != old && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    /** The consultation panels read the selected position under this name. */
    public int getSelectedIndex() {
        return getSelectedPosition();
    }

    /** The consultation panels select a position under this name. */
    public void setSelection(final int position) {
        setSelectedPosition(position);
    }

    public boolean hasSelection() {
        return selectedPosition != RecyclerView.NO_POSITION;
    }

    public void clearSelection() {
        setSelectedPosition(RecyclerView.NO_POSITION);
    }

    /** Leaves no position selected (same as {@link #clearSelection()}). */
    public void resetSelection() {
        clearSelection();
    }

    public final void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    /** Redraws only the rows at the given positions. */
    public final void notifyItemsChanged(final List<Integer> positions) {
        // Each entry is unboxed, so a null entry throws.
        for (final Integer position : positions) {
            notifyItemChanged(position);
        }
    }

    // Other names the panels use for the members above.

    public final int getDataCount() {
        return getItemCount();
    }

    public final int getCount() {
        return getItemCount();
    }

    public final boolean hasSelectedItem() {
        return hasSelection();
    }

    public final void select(final int position) {
        setSelectedPosition(position);
    }

    public final void refreshItem(final int position) {
        notifyItemChanged(position);
    }

    public final void refresh() {
        notifyItemsChanged();
    }

    public final void refreshAll() {
        notifyItemsChanged();
    }

    public final void setOnItemClickListener(final int viewType, final TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    public final void setOnItemClickListener(final TriggerListener listener) {
        setTriggerListener(listener);
    }

    public final void setClickListener(final int viewType, final TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    public final void setTrigger(final int viewType, final TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    public final void setOnTriggerListener(final TriggerListener listener) {
        setTriggerListener(listener);
    }

    public final void setItemTrigger(final TriggerListener listener) {
        setTriggerListener(listener);
    }

    public final void setItemTriggerListener(final TriggerListener listener) {
        setTriggerListener(listener);
    }

    public void registerTrigger(final int viewType, final TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    /** Listener for every view type that has no listener of its own, as setTriggerListener(listener) sets it. */
    public void registerDefaultTrigger(final TriggerListener listener) {
        setTriggerListener(listener);
    }

    public void setOnClickListener(final int viewType, final TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    public final void setViewHolderListener(final int viewType, final TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    public final void setHandler(final int viewType, final TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    public final void setHandler(final TriggerListener listener) {
        setTriggerListener(listener);
    }

    public final void setOnItemClick(final TriggerListener listener) {
        setTriggerListener(listener);
    }

    /** Same as notifyItemsChanged: redraws every row. */
    public final void notifyDataChanged() {
        notifyItemsChanged();
    }

    /** Selects the row at the position, as setSelectedPosition does. */
    public void selectItem(final int position) {
        setSelectedPosition(position);
    }

    /** Selects the row at the position, as setSelectedPosition does. */
    public void selectPosition(final int position) {
        setSelectedPosition(position);
    }

    public boolean isItemSelected(final int position) {
        // Comparing -1 to NO_POSITION first keeps isItemSelected(-1) false even while nothing is
        // selected.
        return position != RecyclerView.NO_POSITION && position == selectedPosition;
    }

    /** Whether any row is selected; the same as hasSelection. */
    public boolean isItemSelected() {
        return hasSelection();
    }

    public boolean isSelectedPosition(final int position) {
        return isItemSelected(position);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // One adapter can be attached to several lists. Only detaching from the list last recorded
        // drops the reference.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }

    /** Scrolls the list showing this adapter to the row; does nothing while no list shows it. */
    public void scrollToItem(final int position) {
        // Out-of-range positions are ignored instead of being passed to the list.
        if (recyclerView != null && position >= 0 && position < getItemCount()) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    public static TriggerListener orNone(final TriggerListener listener) {
        return listener != null ? listener : TriggerListener.NONE;
    }

    public static boolean isNone(final TriggerListener listener) {
        // EMPTY and NO_OP are the same object as NONE, so this identity check covers them, and
        // null counts as none.
        return listener == null || listener == TriggerListener.NONE;
    }

    /**
     * Tries the listeners in order and stops at the first that handles the holder.
     */
    public static boolean triggerAny(final BaseViewHolder holder, final TriggerListener... listeners) {
        for (final TriggerListener listener : listeners) {
            // A listener that returns false lets the next one try. No listener means false.
            if (!isNone(listener) && listener.onTrigger(holder)) {
                return true;
            }
        }
        return false;
    }

    public interface ViewTypeFactory<VH extends BaseViewHolder> {
        VH createViewHolder(LayoutInflater inflater, ViewGroup parent);
    }

    public interface TriggerListener {
        TriggerListener NONE = holder -> false;
        /** The same listener as {@link #NONE}: handles nothing. */
        TriggerListener EMPTY = NONE;
        /** The same listener as {@link #NONE}: handles nothing. */
        TriggerListener NO_OP = NONE;

        /**
         * @return true when the click is handled
         */
        boolean onTrigger(BaseViewHolder holder);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseRecyclerAdapter<?> adapter;
        final boolean autoSetSelection;
        int itemPosition = RecyclerView.NO_POSITION;

        public BaseViewHolder(final View itemView) {
            this(itemView, true);
        }

        public BaseViewHolder(final View itemView, final boolean autoSetSelection) {
            super(itemView);
            this.autoSetSelection = autoSetSelection;
            // Taps on a holder that is no longer bound to a row, such as one being removed, are
            // dropped. Long presses are not filtered this way.
            itemView.setOnClickListener(wrapClickListener(v -> onClicked()));
            itemView.setOnLongClickListener(v -> onLongClicked());
        }

        /**
         * The position this holder was last bound to.
         */
        public final int getItemPosition() {
            return itemPosition;
        }

        @SuppressWarnings("unchecked")
        public final <V extends View> V findView(final int id) {
            return (V) itemView.findViewById(id);
        }

        /**
         * Ignores clicks while the holder is not bound to a row.
         */
        /** Same as {@link #wrapClickListener}: the listener behind the adapter's click throttle. */
        protected final View.OnClickListener wrapClick(final View.OnClickListener listener) {
            return wrapClickListener(listener);
        }

        protected final View.OnClickListener wrapClickListener(final View.OnClickListener listener) {
            return v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onClick(v);
                }
            };
        }

        protected boolean onClicked() {
            // A holder not created by a BaseRecyclerAdapter has no adapter until it is bound, and
            // its clicks report unhandled.
            return adapter != null && adapter.onTrigger(this);
        }

        protected boolean onLongClicked() {
            return false;
        }
    }
}
