/*
 * Fills the end of the makeup menu with a fixed-size row from its layout that can be neither
 * clicked nor selected.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu;

import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * Empty room at the end of the makeup menu; it takes no clicks.
 */
public class SpacerItem extends AbstractFlexibleItem<FlexibleViewHolder> {

    public SpacerItem() {
        // When the item is disabled, the adapter ignores taps on it.
        setEnabled(false);
        setSelectable(false);
    }

    @Override
    public boolean equals(Object o) {
        // Every spacer equals every other spacer, so the adapter treats any two of them as the
        // same item.
        return o instanceof SpacerItem;
    }

    @Override
    public int hashCode() {
        // A constant hash that depends only on the class keeps hashCode consistent with equals,
        // which treats all spacers as equal.
        return SpacerItem.class.hashCode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.unit_makeup_menu_spacer_item;
    }

    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new FlexibleViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, FlexibleViewHolder holder, int position, List<Object> payloads) {
    }
}
