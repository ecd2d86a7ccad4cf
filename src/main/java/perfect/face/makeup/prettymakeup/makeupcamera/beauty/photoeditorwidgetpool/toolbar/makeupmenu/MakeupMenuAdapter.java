package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * The adapter of the makeup menu: looks button, the feature groups (expandable) and their features.
 */
public class MakeupMenuAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

    /**
     * @param listeners an object implementing the adapter's listener interfaces (the toolbar)
     */
    public MakeupMenuAdapter(List<? extends AbstractFlexibleItem> items, Object listeners) {
        // Copied into a new list, so the adapter's own changes, such as sub items inserted when a
        // group expands, never touch the caller's list, and a read-only list can be passed.
        super(new ArrayList<AbstractFlexibleItem>(items), listeners);
    }
}
