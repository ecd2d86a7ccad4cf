// Stand-in for FlexibleAdapter's AbstractFlexibleItem (eu.davidea:flexible-adapter, not served for the support libraries here): only what the project uses.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the items: enabled, shown and selectable, not draggable, unless set otherwise. Subclasses say when two
 * items are the same item through {@link #equals(Object)}.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {

    private boolean enabled = true;
    private boolean hidden;
    private boolean selectable = true;
    private boolean draggable;

    @Override
    public abstract boolean equals(Object o);

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
}
