// Stand-in for FlexibleAdapter's IExpandable (eu.davidea:flexible-adapter, not served for the support libraries here): only what the project uses.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * An item that shows its sub items under it while expanded.
 *
 * @param <S> the type of the sub items
 */
public interface IExpandable<VH extends RecyclerView.ViewHolder, S extends IFlexible> extends IFlexible<VH> {

    boolean isExpanded();

    void setExpanded(boolean expanded);

    /**
     * The depth of the item, 0 for a top-level item; items at or above the adapter's minimum
     * collapsible level collapse with collapse-all.
     */
    int getExpansionLevel();

    List<S> getSubItems();
}
