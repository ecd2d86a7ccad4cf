// Stand-in for FlexibleAdapter's ExpandableViewHolder (eu.davidea:flexible-adapter, not served for the support libraries here): only what the project uses.
package eu.davidea.viewholders;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * View holder of an expandable item: a click toggles the item open or closed before the adapter's
 * item click listener hears of it.
 */
public class ExpandableViewHolder extends FlexibleViewHolder {

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    /**
     * Expands the item when collapsed, collapses it when expanded.
     */
    protected void toggleExpansion() {
        int position = getFlexibleAdapterPosition();
        if (mAdapter.isExpanded(position)) {
            mAdapter.collapse(position);
        } else {
            mAdapter.expand(position);
        }
    }

    /**
     * Whether the item is bound again (to show its new state) when a click expands or collapses it.
     */
    protected boolean shouldNotifyParentOnClick() {
        return false;
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter.isExpandable(mAdapter.getItem(position))) {
            toggleExpansion();
            if (shouldNotifyParentOnClick()) {
                mAdapter.notifyItemChanged(position);
            }
        }
        super.onClick(view);
    }
}
