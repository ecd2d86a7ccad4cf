/*
 * Static helpers scroll a RecyclerView to an adapter position or center an item horizontally,
 * posting the actual scroll so that it runs after the caller's current work. isItemShown is the
 * shared on-screen test, which VisibleItemTracker also uses. Centering and retried scrolling do
 * nothing while touch exploration is on. scrollToPositionWithRetry jumps to a position and, if the
 * holder is not bound yet, tries again once from the main handler before centering.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.AppContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RecyclerViewHelper {
    /**
     * A main-looper handler, so posted runnables run on the UI thread whatever thread calls in.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fetched once, when the class loads, from the application context.
     */
    private static final AccessibilityManager accessibilityManager = (AccessibilityManager) AppContext
            .getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

    public static void scrollToPosition(final @NonNull RecyclerView recyclerView,
                                        final int position) {
        scrollToPositionAfterLayout(recyclerView, position, false);
    }

    public static void scrollToPosition(final @NonNull RecyclerView recyclerView,
                                        final int position, final boolean smooth) {
        scrollToPositionAfterLayout(recyclerView, position, smooth);
    }

    public static void scrollToPositionAfterLayout(final @NonNull RecyclerView recyclerView,
                                                   final int position, final boolean smooth) {
        // Does nothing when the item is already on screen.
        if (!isItemShown(recyclerView, position)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Stopping any scroll in progress first keeps a running fling from carrying on
                    // past the target.
                    recyclerView.stopScroll();
                    if (smooth) {
                        recyclerView.smoothScrollToPosition(position);
                    } else {
                        recyclerView.scrollToPosition(position);
                    }
                }
            });
        }
    }

    public static boolean isItemShown(@NonNull RecyclerView recyclerView,
                                      int position) {
        RecyclerView.ViewHolder
                vh = recyclerView.findViewHolderForLayoutPosition(position);
        // The holder found by layout position must also report the same adapter position, so a
        // holder whose position is changing counts as not shown; isShown also needs the view and
        // all its ancestors to be visible and attached.
        return vh != null
                && vh.getAdapterPosition() == position
                && vh.itemView != null
                && vh.itemView.isShown();
    }

    /**
     * Same as {@link #scrollToPosition(RecyclerView, int)}.
     */
    public static void scrollIntoView(@NonNull RecyclerView recyclerView, int position) {
        scrollToPosition(recyclerView, position);
    }

    /**
     * Same as {@link #scrollToCenter(RecyclerView, int)}.
     */
    public static void centerOnPosition(@NonNull RecyclerView recyclerView, int position) {
        scrollToCenter(recyclerView, position);
    }

    /**
     * Centers the item at the position when it is laid out; otherwise scrolls it into view first.
     */
    public static void scrollToCenter(@NonNull RecyclerView recyclerView, int position) {
        // Looks the holder up by adapter position; when none is found, a negative position is
        // ignored.
        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null && holder.itemView != null) {
            scrollToCenter(recyclerView, holder.itemView);
        } else if (position >= 0) {
            scrollToPosition(recyclerView, position);
        }
    }

    public static void scrollToCenter(@NonNull RecyclerView recyclerView, @NonNull View itemView) {
        if (recyclerView == null || isTouchExplorationEnabled()) {
            return;
        }

        int recyclerViewWidth = recyclerView.getWidth();
        int itemWidth = itemView.getWidth();

        int itemLeft = itemView.getLeft();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        double recyclerViewParentOffset = 0;
        if (parent != null) {
            // A parent wider than the list adds half the difference: a parent of 1200 around a
            // list of 1000 adds 100.
            recyclerViewParentOffset = (parent.getWidth() - recyclerViewWidth) * 0.5;
        }

        // With a list width of 1000, an item width of 200 and an item left of 600, the offset is
        // 600 - 400 = 200, which moves the item's left edge to 400 so that it is centered; with
        // the parent above, the offset is 300.
        final int offset = (int) (itemLeft - ((recyclerViewWidth - itemWidth) * 0.5)
                + recyclerViewParentOffset);
        // The offset is computed now but applied on a later main-thread message.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(offset, 0);
            }
        });
    }

    private static boolean isTouchExplorationEnabled() {
        return accessibilityManager != null && accessibilityManager.isEnabled()
                && accessibilityManager.isTouchExplorationEnabled();
    }

    public static void scrollToPositionWithRetry(@NonNull final RecyclerView recyclerView,
                                                 final int position) {
        if (recyclerView == null || isTouchExplorationEnabled()) {
            return;
        }

        // With maxAttempts 1, the first run raises attempts to 1, a retry still posts, and the
        // second run raises it to 2, after which retry() stops; so scrollItem runs at most twice.
        mainHandler.post(new RetryScrollRunnable(recyclerView, position, 1) {
            @Override
            void scrollItem(RecyclerView recyclerView,
                            int position) {
                RecyclerView.ViewHolder holder =
                        recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    scrollToCenter(recyclerView, holder.itemView);
                } else {
                    recyclerView.stopScroll();
                    // The jump lets the layout bind the holder, so the retried run can find it and
                    // center it.
                    recyclerView.scrollToPosition(position);
                    // NOTE: schedule a retry to scroll to target item
                    retry();
                }
            }
        });
    }

    /**
     * Holds the view weakly so a queued retry does not keep a discarded list alive; run skips the
     * scroll when the view is gone or the position is outside the adapter's range.
     */
    private static abstract class RetryScrollRunnable implements Runnable {
        private final Reference<RecyclerView> viewRef;
        private final int position;
        private final int maxAttempts;

        private int attempts;

        RetryScrollRunnable(RecyclerView rv,
                            int pos,
                            int att) {
            viewRef = new WeakReference<>(rv);
            position = pos;
            maxAttempts = att;
        }

        private static boolean isAdapterPosition(RecyclerView rv,
                                                 int pos) {
            if (rv == null) {
                return false;
            } else {
                RecyclerView.Adapter
                        adapter =
                        rv.getAdapter();
                return adapter != null && pos >= 0 && pos < adapter.getItemCount();
            }
        }

        private boolean isExhausted() {
            return attempts > maxAttempts;
        }

        @Override
        public final void run() {
            if (isExhausted()) {
                return;
            }
            // Counted before the view checks, so a skipped run still uses up an attempt.
            ++attempts;

            RecyclerView rv = viewRef.get();
            if (isAdapterPosition(rv, position)) {
                scrollItem(rv, position);
            }
        }

        abstract void scrollItem(RecyclerView rv, int pos);

        final void retry() {
            if (isExhausted()) {
                return;
            }
            mainHandler.post(this);
        }
    }
}
