/*
 * Models one expandable group of the makeup menu, which holds its SubItems in the order they were
 * added. Sub items are added with addSubItem and handed to the adapter as a read-only list. The
 * view holder replaces the row's click listener, so a tap first reaches the group's
 * ItemClickListener if one is set. That listener decides whether to pass the tap on by calling the
 * holder's onClick, which runs the library's expand and collapse handling. The row shows as
 * selected while the group is expanded or while the status manager's current makeup mode equals
 * the group's mode.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

/**
 * A group of the makeup menu (mouth, face, eye ...): a tap expands it to show its sub items.
 */
public class GroupItem extends AbstractFlexibleItem<GroupItem.ViewHolder> implements IExpandable<GroupItem.ViewHolder, SubItem> {

    /** The view type of the groups. */
    public static final int VIEW_TYPE = R.layout.unit_makeup_menu_group_item;

    private final int iconRes;
    private final int textRes;
    private final MakeupMode makeupMode;
    private final YMKSavingPageEvent.Operation operation;
    /**
     * Insertion order here is the order in which the sub items appear under the group once it
     * expands.
     */
    private final List<SubItem> subItems = new ArrayList<>();
    private boolean expanded;
    private ItemClickListener itemClickListener;

    public GroupItem(int iconRes, int textRes, MakeupMode makeupMode, YMKSavingPageEvent.Operation operation) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.makeupMode = makeupMode;
        this.operation = operation;
    }

    public void addSubItem(SubItem subItem) {
        subItems.add(subItem);
    }

    public IFlexible getSubItem(int index) {
        // Reads the live list directly, so an index outside zero to size minus one throws.
        return subItems.get(index);
    }

    @Override
    public List<SubItem> getSubItems() {
        // The wrapper is a read-only view, so sub items added later through addSubItem still show
        // up in it.
        return Collections.unmodifiableList(subItems);
    }

    /**
     * Told of taps on the group before it expands; it lets the tap through with
     * {@link ExpandableViewHolder#onClick(View)}. Without one the tap goes through at once.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    public YMKSavingPageEvent.Operation getOperation() {
        return operation;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getExpansionLevel() {
        // Zero marks a top-level expandable; groups are not nested inside other groups.
        return 0;
    }

    /**
     * Identity equality means two groups built from the same values still count as different items
     * to the adapter.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int getLayoutRes() {
        return VIEW_TYPE;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        if (holder.icon != null) {
            holder.icon.setImageResource(iconRes);
        }
        if (holder.text != null) {
            holder.text.setText(textRes);
        }
        // A collapsed group can still show as selected. For example, the mouth group stays
        // highlighted while its mode is the current makeup mode.
        holder.itemView.setSelected(expanded || StatusManager.getCurrent().getMakeupMode() == makeupMode);
    }

    public interface ItemClickListener {
        /**
         * A tap on the group at the position; calling holder.onClick(holder.itemView) lets it
         * through.
         */
        void onSubItemClick(int position, ExpandableViewHolder holder);
    }

    public static class ViewHolder extends ExpandableViewHolder {

        final ImageView icon;
        final TextView text;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, false);
            icon = view.findViewById(R.id.makeupMenuItemIcon);
            text = view.findViewById(R.id.makeupMenuItemText);
            // This replaces the click listener that the library's holder set on the row, so every
            // tap goes through onTapped first.
            view.setOnClickListener(this::onTapped);
        }

        private void onTapped(View view) {
            int position = getFlexibleAdapterPosition();
            // While the adapter is changing its layout, the holder may have no position, and the
            // tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Object item = mAdapter.getItem(position);
            // If the item at that position is not a GroupItem, there is no listener, and the tap
            // goes straight to onClick.
            ItemClickListener listener = item instanceof GroupItem ? ((GroupItem) item).itemClickListener : null;
            if (listener != null) {
                listener.onSubItemClick(position, this);
            } else {
                onClick(view);
            }
        }

        @Override
        protected boolean shouldNotifyParentOnClick() {
            return true;
        }
    }
}
