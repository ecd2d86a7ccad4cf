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

    public BaseRecyclerAdapter(final Activity activity, final List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        this.activity = activity;
        this.viewTypeFactories = new ArrayList<>(viewTypeFactories);
    }

    public final Activity getActivity() {
        return activity;
    }

    @Override
    public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final VH holder = viewTypeFactories.get(viewType).createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        holder.adapter = this;
        return holder;
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        holder.adapter = this;
        holder.itemPosition = position;
        if (holder.autoSetSelection) {
            holder.itemView.setSelected(position == selectedPosition);
        }
    }

    /**
     * Listener for every view type that has no listener of its own.
     */
    public void setTriggerListener(final TriggerListener listener) {
        defaultTriggerListener = orNone(listener);
    }

    public void setTriggerListener(final int viewType, final TriggerListener listener) {
        triggerListeners.put(viewType, orNone(listener));
    }

    public final TriggerListener getTriggerListener(final int viewType) {
        return triggerListeners.get(viewType, defaultTriggerListener);
    }

    /**
     * Calls the holder's view type listener; a handled click on a holder that sets the selection
     * by itself moves the selection there.
     */
    protected boolean onTrigger(final BaseViewHolder holder) {
        final boolean handled = triggerAny(holder, getTriggerListener(holder.getItemViewType()));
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
        if (old != RecyclerView.NO_POSITION && old < getItemCount()) {
            notifyItemChanged(old);
        }
        if (position != RecyclerView.NO_POSITION && position != old && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    public boolean hasSelection() {
        return selectedPosition != RecyclerView.NO_POSITION;
    }

    public void clearSelection() {
        setSelectedPosition(RecyclerView.NO_POSITION);
    }

    public final void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    public static TriggerListener orNone(final TriggerListener listener) {
        return listener != null ? listener : TriggerListener.NONE;
    }

    public static boolean isNone(final TriggerListener listener) {
        return listener == null || listener == TriggerListener.NONE;
    }

    /**
     * Tries the listeners in order and stops at the first that handles the holder.
     */
    public static boolean triggerAny(final BaseViewHolder holder, final TriggerListener... listeners) {
        for (final TriggerListener listener : listeners) {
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
        protected final View.OnClickListener wrapClickListener(final View.OnClickListener listener) {
            return v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onClick(v);
                }
            };
        }

        protected boolean onClicked() {
            return adapter != null && adapter.onTrigger(this);
        }

        protected boolean onLongClicked() {
            return false;
        }
    }
}
