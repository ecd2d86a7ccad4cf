package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.history;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;

import eu.davidea.flexibleadapter.a_2;
import eu.davidea.flexibleadapter.b.d;
import eu.davidea.flexibleadapter.b.g;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * Expandable history section header; when it has no real children it holds one EmptyItem
 * placeholder.
 */
public class HistoryHeaderItem extends eu.davidea.flexibleadapter.b.c
        implements d, g {
    private final String header;
    private final EmptyItem emptyItem = new EmptyItem();
    private final boolean collapsible;
    private boolean expanded = false;
    private String title;
    private List<eu.davidea.flexibleadapter.b.c> subItems;

    public HistoryHeaderItem(String header) {
        this(header, true);
    }

    HistoryHeaderItem(String header, boolean collapsible) {
        this.header = header;
        // These setup calls run before subItems exists, so initSubItems adds the placeholder
        // afterward.
        d(false);
        c(true);
        e(false);
        initSubItems();
        this.collapsible = collapsible;
    }

    @Override
    public int a() {
        return R.layout.history_header_item;
    }

    @Override
    public boolean p() {
        return expanded;
    }

    @Override
    public int q() {
        return 0;
    }

    @Override
    public void c(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public List<eu.davidea.flexibleadapter.b.c> r() {
        return subItems;
    }

    public final boolean hasVisibleChildren() {
        // The placeholder does not count as a visible child, so an empty section reports none.
        return !CollectionUtils.isEmpty(subItems) && !subItems.contains(emptyItem);
    }

    /**
     * Null items are ignored and reported as not removed.
     */
    public boolean removeSubItem(eu.davidea.flexibleadapter.b.c item) {
        return item != null && subItems.remove(item);
    }

    public void addSubItem(final eu.davidea.flexibleadapter.b.c item) {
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
     * Clearing leaves the list fully empty without restoring the placeholder, so
     * hasVisibleChildren is false afterward.
     */
    void clearSubItems() {
        if (subItems == null) {
            subItems = new ArrayList<>();
        } else {
            subItems.clear();
        }
    }

    /**
     * Identity equality keeps two headers with the same text distinct.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    public void setTitle(final String title) {
        this.title = title;
    }


    private static class HistoryNoItemViewHolder extends eu.davidea.a.d {

        TextView text;

        HistoryNoItemViewHolder(View view, eu.davidea.flexibleadapter.a_2 adapter) {
            super(view, adapter);
            text = view.findViewById(R.id.history_no_item_text);
        }
    }

    private class EmptyItem extends eu.davidea.flexibleadapter.b.c {


        public EmptyItem() {
        }

        @Override
        public int a() {
            return R.layout.history_empty_item;
        }

        @Override
        public boolean equals(Object inObject) {
            return this == inObject;
        }

        @Override
        public void a(eu.davidea.flexibleadapter.a_2 a, RecyclerView.x holder, int position, List payloads) {
            bindEmptyView(a, (HistoryNoItemViewHolder) holder, position, payloads);
        }

        public void bindEmptyView(eu.davidea.flexibleadapter.a_2 adapter, HistoryNoItemViewHolder holder, int position, List payloads) {
            // The empty row shows the title when one is set and hides its text otherwise.
            if (!TextUtils.isEmpty(title)) {
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(title);
            } else {
                holder.text.setVisibility(View.GONE);
            }
        }


        @Override
        public RecyclerView.x b(View view, eu.davidea.flexibleadapter.a_2 adapter) {

            return newEmptyViewHolder(view, adapter);
        }
        public HistoryNoItemViewHolder newEmptyViewHolder(View view, a_2 adapter) {
            return new HistoryNoItemViewHolder(view, adapter);
        }

    }

    static final class HeaderViewHolder extends eu.davidea.a.c {

        View arrow;

        View view;
        TextView titleText;

        HeaderViewHolder(View view, eu.davidea.flexibleadapter.a_2 adapter) {
            super(view, adapter, true);
            this.view = view;
            titleText = view.findViewById(R.id.history_header_text);
            arrow = view.findViewById(R.id.history_header_arrow);
        }

        @Override
        public void a(List<Animator> animators, int position, boolean isForward) {
            // The header fades in from 40 percent to full opacity.
            itemView.setAlpha(0.4f);
            animators.add(ObjectAnimator.ofFloat(this.itemView, "alpha", .4f, 1f));
        }

        @Override
        protected boolean W_() {
            return true;
        }

        @Override
        protected boolean z() {
            return true;
        }
    }

    @Override
    public void a(a_2 a, RecyclerView.x x, int i, List list) {
        bindHeader(a, (HeaderViewHolder) x, i, list);
    }

    @Override
    public RecyclerView.x b(View view, a_2 a) {
        return newHeaderViewHolder(view, a);
    }

    public HeaderViewHolder newHeaderViewHolder(View view, a_2 a) {
        return new HeaderViewHolder(view, a);

    }

    public void bindHeader(a_2 adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.titleText.setText(header);
        // The arrow reflects the expanded state and appears only in collapsible sections that have
        // real children.
        if (collapsible) {
            holder.arrow.setActivated(p());
            holder.arrow.setVisibility(hasVisibleChildren() ? View.VISIBLE : View.GONE);
        } else {
            holder.arrow.setVisibility(View.GONE);
        }
    }

}
