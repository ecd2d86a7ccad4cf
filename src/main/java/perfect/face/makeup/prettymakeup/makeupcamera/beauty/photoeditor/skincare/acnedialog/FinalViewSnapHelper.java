/*
 * Snaps a RecyclerView so that the child whose center is nearest a fixed pixel line (the offset)
 * ends up centered on that line, instead of on the list's middle. findSnapView picks that child
 * and calculateDistanceToFinalSnap gives the scroll needed to put its center on the line; both
 * measure along the scroll axis through cached OrientationHelpers. snapToPosition jumps to an
 * adapter position, waits for its view to be laid out, and then smooth-scrolls it onto the line
 * through snapToView. attachToRecyclerView must be called first, since snapToPosition does nothing
 * without a stored list.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.view.View;

import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

public class FinalViewSnapHelper extends LinearSnapHelper {
    private RecyclerView recyclerView;
    /**
     * Snap line along the scroll axis, in the same coordinates as
     * OrientationHelper.getDecoratedStart; it stays 0, the start edge, until setOffset is called.
     */
    private int offset;
    private OrientationHelper horizontalHelper;
    private OrientationHelper verticalHelper;
    // The layout manager each helper was made for (OrientationHelper has no getter for it in support 27).
    private RecyclerView.LayoutManager horizontalLayoutManager;
    private RecyclerView.LayoutManager verticalLayoutManager;

    // attaches to the list and keeps it for later snapping
    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    // finds the child whose center is closest to the offset line
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Vertical scrolling is checked first, so when both directions scroll the vertical axis is
        // used. getHorizontalHelper returns a vertical-axis helper and getVerticalHelper a
        // horizontal-axis one, so each call measures along the scroll direction.
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        }
        return null;
    }

    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            // Integer center: a start of 100 and a height of 151 give 100 + 75 = 175, so with an
            // offset of 200 the distance is 25.
            int childCenter = helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);
            int distance = Math.abs(childCenter - offset);
            // Strict less-than keeps the earlier child on a tie, for example two children each 10
            // px from the line.
            if (distance < minDistance) {
                closestChild = child;
                minDistance = distance;
            }
        }
        return closestChild;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        // The helper is rebuilt whenever a different layout manager is passed, so a cached helper
        // is only reused with the manager it was made for.
        if (horizontalHelper == null || horizontalLayoutManager != layoutManager) {
            horizontalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            horizontalLayoutManager = layoutManager;
        }
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null || verticalLayoutManager != layoutManager) {
            verticalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            verticalLayoutManager = layoutManager;
        }
        return verticalHelper;
    }

    // distance to scroll so that the view's center lands on the offset line
    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Each axis the manager can scroll gets its own entry, and both measure against the same
        // offset; an axis that cannot scroll stays 0.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        }
        return out;
    }

    private int distanceToCenter(View targetView, OrientationHelper helper) {
        // Rounded float center: a start of 100 and a measurement of 151 give 175.5, rounded to
        // 176; with an offset of 200 this returns -24, and the negative sign scrolls the view back
        // toward the line.
        int childCenter = Math.round(helper.getDecoratedStart(targetView) + 0.5f * helper.getDecoratedMeasurement(targetView));
        return childCenter - offset;
    }

    public void snapToPosition(int position) {
        if (recyclerView == null) {
            Log.debug("FinalViewSnapHelper", "recyclerView null");
            return;
        }
        // The jump puts the target into the layout, and its holder is looked up in a posted
        // Runnable so that the jump has a chance to take effect first.
        recyclerView.scrollToPosition(position);
        Globals.post(new Runnable() {
            @Override public void run() {
                if (recyclerView == null) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

                if (viewHolder != null) {
                    snapToView(viewHolder.itemView);
                    return;
                }

                // the item is not laid out yet; try once more after a delay
                Globals.postDelayed(
                        new Runnable() {
                            @Override public void run() {
                                retrySnap(position);
                            }
                        },
                        300L);
            }

            // Runs only once, after the 300 ms delay; if the holder is still missing the snap is
            // dropped without a further retry.
            private void retrySnap(int position) {
                if (recyclerView == null) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder == null) {
                    return;
                }

                snapToView(viewHolder.itemView);
            }
        });
    }

    private void snapToView(final View view) {
        Globals.post(new Runnable() {
            @Override public void run() {
                if (recyclerView == null) {
                    return;
                }
                // The distance is computed when this posted Runnable runs, not when snapToView is
                // called, so it reflects where the view is at that moment.
                final int[] distance = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), view);
                recyclerView.smoothScrollBy(distance[0], distance[1]);
            }
        });
    }
}
