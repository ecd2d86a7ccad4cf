package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * An entry of the makeup menu with an icon and a label that runs its click listener when tapped.
 */
public abstract class ActionItem extends AbstractFlexibleItem<ActionItem.ViewHolder> {

    private final int iconRes;
    private final int textRes;
    private final View.OnClickListener clickListener;
    /**
     * Counts runs of the action, so ViewHolder.onClick can tell whether the adapter's item click
     * listener already ran it.
     */
    private int clickCount;

    protected ActionItem(int iconRes, int textRes, View.OnClickListener clickListener) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.clickListener = clickListener;
    }

    /**
     * Runs the item's action as a tap on it would.
     */
    public void performClick() {
        performClick(null);
    }

    void performClick(View view) {
        // Counted even when there is no click listener, so a run started from the adapter's
        // listener still shows up in the holder's before-and-after check.
        clickCount++;
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    /**
     * Whether the item shows as the current one of the menu.
     */
    protected abstract boolean isCurrent();

    @Override
    public boolean equals(Object o) {
        // Identity equality: two items with the same icon, text and listener are still different
        // entries of the menu.
        return this == o;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        holder.bind(iconRes, textRes, isCurrent());
    }

    public static class ViewHolder extends FlexibleViewHolder {

        private final ImageView icon;
        private final TextView text;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            icon = view.findViewById(R.id.makeupMenuItemIcon);
            text = view.findViewById(R.id.makeupMenuItemText);
        }

        void bind(int iconRes, int textRes, boolean current) {
            // A zero resource id leaves that part of the view as the layout or an earlier bind set
            // it.
            if (icon != null && iconRes != 0) {
                icon.setImageResource(iconRes);
            }
            if (text != null && textRes != 0) {
                text.setText(textRes);
            }
            // The current state is shown only through the view's selected state.
            itemView.setSelected(current);
        }

        /**
         * The adapter's item click listener hears of the tap first; when it did not run the item's
         * action itself, the action runs here.
         */
        @Override
        public void onClick(View view) {
            int position = getFlexibleAdapterPosition();
            // A stale position or a disabled item drops the tap without running anything.
            if (position == RecyclerView.NO_POSITION || !mAdapter.isEnabled(position)) {
                return;
            }
            Object item = mAdapter.getItem(position);
            if (!(item instanceof ActionItem)) {
                super.onClick(view);
                return;
            }
            ActionItem action = (ActionItem) item;
            // Taken before super.onClick so a run made by the adapter's listener during that call
            // can be detected.
            int before = action.clickCount;
            super.onClick(view);
            // The action runs only when the listener did not run it, so one tap never runs it
            // twice.
            if (action.clickCount == before) {
                action.performClick(view);
            }
        }
    }
}
