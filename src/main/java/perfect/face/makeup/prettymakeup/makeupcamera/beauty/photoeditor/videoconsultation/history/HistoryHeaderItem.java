/*
 * Expandable section header for a FlexibleAdapter history list. It owns its sub-items and keeps a
 * single EmptyItem placeholder in them while there are no real children; adding a real child
 * removes the placeholder, and the placeholder row shows the title text when one is set. The
 * header row shows the header string and, when collapsible, an arrow that mirrors the expansion
 * state and is hidden unless real children exist.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.history;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class HistoryHeaderItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem
        implements IExpandable, IHeader {
    private final String header;
    /**
     * One placeholder per header; EmptyItem compares by identity, so contains and remove find
     * exactly this instance.
     */
    private final EmptyItem emptyItem = new EmptyItem();
    private final boolean collapsible;
    /**
     * Starts false, but the constructor always sets it to true.
     */
    private boolean expanded = false;
    private String title;
    private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> subItems;

    public HistoryHeaderItem(String header) {
        this(header, true);
    }

    HistoryHeaderItem(String header, boolean collapsible) {
        this.header = header;
        setSelectable(false);
        setExpanded(true);
        setDraggable(false);
        // At construction subItems is null, so this creates a list holding only the placeholder.
        initSubItems();
        this.collapsible = collapsible;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_header_item;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public int getExpansionLevel() {
        // Level 0, so headers sit at the top of the expansion hierarchy.
        return 0;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> getSubItems() {
        return subItems;
    }

    /**
     * True only when the list has entries and none is the placeholder, e.g. [EmptyItem] gives
     * false and [a, b] gives true.
     */
    public final boolean hasVisibleChildren() {
        return !CollectionUtils.isEmpty(subItems) && !subItems.contains(emptyItem);
    }

    public boolean removeSubItem(eu.davidea.flexibleadapter.items.AbstractFlexibleItem item) {
        // Null is rejected; removal goes through the item's equals, which for EmptyItem is
        // identity.
        return item != null && subItems.remove(item);
    }

    /**
     * Adding the first real child drops the placeholder, so it never sits beside real items
     * through this path.
     */
    public void addSubItem(final eu.davidea.flexibleadapter.items.AbstractFlexibleItem item) {
        if (subItems == null) {
            subItems = new ArrayList<>();
        } else if (subItems.contains(emptyItem)) {
            removeSubItem(emptyItem);
        }
        subItems.add(item);
    }

    private void initSubItems() {
        if (subItems == null) {
            subItems = new ArrayList<>();
            subItems.add(emptyItem);
        } else if (!hasVisibleChildren()) {
            subItems.add(emptyItem);
        }
    }

    /**
     * Leaves the list empty with no placeholder, so no empty row shows until addSubItem adds a
     * child.
     */
    void clearSubItems() {
        if (subItems == null) {
            subItems = new ArrayList<>();
        } else {
            subItems.clear();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, so two headers with the same text stay distinct to the adapter.
        return this == o;
    }

    /**
     * Read by the placeholder when it binds, so a title set later appears only after that row is
     * rebound.
     */
    public void setTitle(final String title) {
        this.title = title;
    }


    private static class HistoryNoItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        TextView text;

        HistoryNoItemViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            text = view.findViewById(R.id.history_no_item_text);
        }
    }

    /**
     * Non-static so it can read the enclosing header's title when binding.
     */
    private class EmptyItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {


        public EmptyItem() {
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_empty_item;
        }

        @Override
        public boolean equals(Object inObject) {
            return this == inObject;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter a, RecyclerView.ViewHolder holder, int position, List payloads) {
            // The cast holds because createViewHolder below always produces a
            // HistoryNoItemViewHolder.
            bindEmptyView(a, (HistoryNoItemViewHolder) holder, position, payloads);
        }

        public void bindEmptyView(eu.davidea.flexibleadapter.FlexibleAdapter adapter, HistoryNoItemViewHolder holder, int position, List payloads) {
            if (!TextUtils.isEmpty(title)) {
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(title);
            } else {
                holder.text.setVisibility(View.GONE);
            }
        }


        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {

            return newEmptyViewHolder(view, adapter);
        }
        public HistoryNoItemViewHolder newEmptyViewHolder(View view, FlexibleAdapter adapter) {
            return new HistoryNoItemViewHolder(view, adapter);
        }

    }

    static final class HeaderViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {

        View arrow;

        View view;
        TextView titleText;

        HeaderViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter, true);
            this.view = view;
            titleText = view.findViewById(R.id.history_header_text);
            arrow = view.findViewById(R.id.history_header_arrow);
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            // Each scroll animation starts the row at 40% opacity and fades it back to full.
            itemView.setAlpha(0.4f);
            animators.add(ObjectAnimator.ofFloat(this.itemView, "alpha", .4f, 1f));
        }

        @Override
        protected boolean shouldNotifyParentOnClick() {
            return true;
        }

        @Override
        protected boolean shouldAddSelectionInActionMode() {
            return true;
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter a, RecyclerView.ViewHolder x, int i, List list) {
        // The cast holds because createViewHolder below always produces a HeaderViewHolder.
        bindHeader(a, (HeaderViewHolder) x, i, list);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter a) {
        return newHeaderViewHolder(view, a);
    }

    public HeaderViewHolder newHeaderViewHolder(View view, FlexibleAdapter a) {
        return new HeaderViewHolder(view, a);

    }

    public void bindHeader(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.titleText.setText(header);
        // The arrow's activated state follows expansion, and the arrow hides when there are no
        // real children to expand.
        if (collapsible) {
            holder.arrow.setActivated(isExpanded());
            holder.arrow.setVisibility(hasVisibleChildren() ? View.VISIBLE : View.GONE);
        } else {
            holder.arrow.setVisibility(View.GONE);
        }
    }

}
