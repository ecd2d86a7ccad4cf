// Stand-in for FlexibleAdapter's FlexibleViewHolder (eu.davidea:flexible-adapter, not served for the support libraries here): only what the project uses.
package eu.davidea.viewholders;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * View holder of a {@link FlexibleAdapter} item: a click or long click on the item's view goes to
 * the adapter's item click or long click listener with the item's position; disabled items take
 * no clicks.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * @param stickyHeader whether the view heads a section that sticks to the top; kept for the
     *                     callers, the headers here scroll with the list.
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        mAdapter = adapter;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    /**
     * The position of the item in the adapter, or {@link RecyclerView#NO_POSITION}.
     */
    public int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    /**
     * The view of the item.
     */
    public View getContentView() {
        return itemView;
    }

    /**
     * Whether a long click adds the item to the selection while the adapter selects several items.
     */
    protected boolean shouldAddSelectionInActionMode() {
        return false;
    }

    /**
     * Adds the animators that show the item as it scrolls into view; none by default.
     *
     * @param isForward whether the list scrolls forward
     */
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
    }

    /**
     * Tells the item click listener; when it handles the click while the adapter selects, the item's
     * selection toggles.
     */
    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (position == RecyclerView.NO_POSITION || !mAdapter.isEnabled(position)
                || mAdapter.mItemClickListener == null) {
            return;
        }
        if (mAdapter.mItemClickListener.onItemClick(view, position)
                && mAdapter.getMode() != FlexibleAdapter.MODE_IDLE) {
            mAdapter.toggleSelection(position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        boolean handled = false;
        if (mAdapter.getMode() == FlexibleAdapter.MODE_MULTI && shouldAddSelectionInActionMode()) {
            mAdapter.toggleSelection(position);
            handled = true;
        }
        if (mAdapter.mItemLongClickListener != null) {
            mAdapter.mItemLongClickListener.onItemLongClick(position);
            handled = true;
        }
        return handled;
    }
}
