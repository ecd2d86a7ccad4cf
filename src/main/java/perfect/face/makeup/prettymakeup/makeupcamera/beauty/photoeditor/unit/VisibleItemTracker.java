/*
 * Records which adapter positions of a RecyclerView were on screen at the last check, so each call
 * reports only positions that have become visible since then. Positions that leave the screen are
 * cleared and are reported again when they return; reset() forgets everything, so the next call
 * reports every item shown.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

public class VisibleItemTracker {

    private final RecyclerView recyclerView;
    private final BitSet visibleItems = new BitSet();

    public VisibleItemTracker(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @UiThread
    public final void reset() {
        visibleItems.clear();
    }

    @UiThread
    public final Collection<Integer> collectNewlyVisible() {
        Collection<Integer> newlyVisible = new ArrayList<>();
        if (recyclerView.getAdapter() == null) {
            return newlyVisible;
        }
        final int count = recyclerView.getAdapter().getItemCount();
        for (int position = 0; position < count; ++position) {
            if (!visibleItems.get(position)) {
                if (RecyclerViewHelper.isItemShown(recyclerView, position)) {
                    newlyVisible.add(position);
                }
            }
            // Stores the current state for every position: a position shown at both calls is
            // reported only at the first.
            visibleItems.set(position, RecyclerViewHelper.isItemShown(recyclerView, position));
        }

        StringBuilder builder = new StringBuilder();
        for (Integer item : newlyVisible) {
            builder.append(item);
            builder.append(", ");
        }
        return newlyVisible;
    }
}
