// Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter, not served for the support libraries here): written from the project's calls, only what it uses.
package eu.davidea.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A RecyclerView adapter over {@link IFlexible} items. Each item names its layout, which is also
 * its view type, makes its own view holder and binds itself.
 * <ul>
 * <li>Expandable: an expanded {@link IExpandable} item shows its sub items right under it;
 * expanding and collapsing insert and remove them.</li>
 * <li>Scrollable headers: items kept at the top, before the data set.</li>
 * <li>Endless scroll: binding the last item shows a progress item and asks the listener for more,
 * until {@link #onLoadMoreComplete(List)} hands them in, or none.</li>
 * <li>Selection: in single or multi mode, a click the item click listener accepts toggles the
 * item's selection.</li>
 * <li>Scroll animation: items coming into view play the animators their holders give.</li>
 * </ul>
 *
 * @param <T> the item type
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int MODE_IDLE = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    /** Told of clicks on items; read by the view holders. */
    public OnItemClickListener mItemClickListener;
    /** Told of long clicks on items; read by the view holders. */
    public OnItemLongClickListener mItemLongClickListener;

    private final List<T> mItems = new ArrayList<>();
    private final List<T> mScrollableHeaders = new ArrayList<>();
    // These are positions, and unlike the library they are not shifted when items are inserted,
    // removed, expanded or collapsed.
    private final List<Integer> mSelectedPositions = new ArrayList<>();
    private final SparseArray<T> mTypeInstances = new SparseArray<>();
    private RecyclerView mRecyclerView;
    private int mMode = MODE_IDLE;

    private boolean autoCollapseOnExpand;
    private boolean autoScrollOnExpand;
    private boolean expandAtStartUp;

    private boolean animateOnForwardScrolling;
    private boolean animateOnReverseScrolling;
    private boolean onlyEntryAnimation;
    private boolean entryStep;
    private int animateToLimit = Integer.MAX_VALUE;
    private long animationDuration = 300L;
    private int lastAnimatedPosition = -1;
    private boolean entryDone;

    private EndlessScrollListener endlessListener;
    private T progressItem;
    private boolean topEndless;
    private boolean loadingMore;
    private boolean loadingMoreAtStartUp;
    private boolean noMoreToLoad;
    private int endlessPage;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    /**
     * @param listeners an object implementing any of the listener interfaces, or null
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        setItems(items);
        addListener(listeners);
    }

    /**
     * Takes each listener interface the object implements.
     */
    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listener;
        }
        return this;
    }

    /* Items */

    public void updateDataSet(List<T> items) {
        updateDataSet(items, false);
    }

    /**
     * Replaces the data set, keeping the scrollable headers and the selection, and shows the sub
     * items of the expanded items.
     *
     * @param animate kept for the callers: the change is shown at once
     */
    public void updateDataSet(List<T> items, boolean animate) {
        setItems(items);
        noMoreToLoad = false;
        notifyDataSetChanged();
    }

    private void setItems(List<T> items) {
        mItems.clear();
        mItems.addAll(mScrollableHeaders);
        if (items == null) {
            return;
        }
        for (T item : items) {
            mItems.add(item);
            if (isExpanded(item)) {
                mItems.addAll(getShownSubItems((IExpandable) item));
            }
        }
    }

    /**
     * The item at the position, or null when there is none.
     */
    public T getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    /**
     * The position of the item as shown, or -1.
     */
    public int getGlobalPositionOf(IFlexible item) {
        return item == null ? -1 : mItems.indexOf(item);
    }

    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && item.isEnabled();
    }

    public void removeItem(int position) {
        if (getItem(position) == null) {
            return;
        }
        mScrollableHeaders.remove(mItems.remove(position));
        mSelectedPositions.remove(Integer.valueOf(position));
        notifyItemRemoved(position);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /* Scrollable headers */

    public List<T> getScrollableHeaders() {
        return Collections.unmodifiableList(mScrollableHeaders);
    }

    /**
     * Adds the item after the other scrollable headers once the delay has passed.
     *
     * @param scrollToPosition whether the list then scrolls to show it
     */
    public void addScrollableHeaderWithDelay(final T header, long delay, final boolean scrollToPosition) {
        Runnable add = new Runnable() {
            @Override
            public void run() {
                if (header == null || mScrollableHeaders.contains(header)) {
                    return;
                }
                int position = mScrollableHeaders.size();
                mScrollableHeaders.add(header);
                mItems.add(position, header);
                notifyItemInserted(position);
                if (scrollToPosition && mRecyclerView != null) {
                    mRecyclerView.scrollToPosition(position);
                }
            }
        };
        // With no delay or no attached list the header is added at once, where the library posts
        // it through a handler.
        if (delay > 0 && mRecyclerView != null) {
            mRecyclerView.postDelayed(add, delay);
        } else {
            add.run();
        }
    }

    public void removeAllScrollableHeaders() {
        int count = mScrollableHeaders.size();
        mItems.removeAll(mScrollableHeaders);
        mScrollableHeaders.clear();
        notifyItemRangeRemoved(0, count);
    }

    /* Adapter */

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        int type = item.getLayoutRes();
        mTypeInstances.put(type, item);
        return type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return mTypeInstances.get(viewType).createViewHolder(view, (FlexibleAdapter<IFlexible>) this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        T item = getItem(position);
        holder.itemView.setEnabled(item.isEnabled());
        holder.itemView.setActivated(isSelected(position));
        item.bindViewHolder((FlexibleAdapter<IFlexible>) this, holder, position, payloads);
        animateView(holder, position);
        onLoadMore(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (expandAtStartUp) {
            expandAll();
        }
        if (loadingMoreAtStartUp && endlessListener != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    startLoadMore(mItems.size() - 1);
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /* Expandable items */

    public boolean isExpandable(T item) {
        return item instanceof IExpandable;
    }

    public boolean isExpanded(int position) {
        return isExpanded(getItem(position));
    }

    public boolean isExpanded(T item) {
        return isExpandable(item) && ((IExpandable) item).isExpanded();
    }

    /**
     * Collapsing the others first when an item expands.
     */
    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean collapseOnExpand) {
        autoCollapseOnExpand = collapseOnExpand;
        return this;
    }

    /**
     * Scrolling an expanded item's sub items into view.
     */
    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean scrollOnExpand) {
        autoScrollOnExpand = scrollOnExpand;
        return this;
    }

    /**
     * Expands the items marked expanded, now and when the adapter is attached to its list.
     */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        expandAtStartUp = true;
        expandAll();
        return this;
    }

    private void expandAll() {
        for (int i = 0; i < mItems.size(); i++) {
            T item = mItems.get(i);
            if (isExpanded(item) && !mItems.containsAll(getShownSubItems((IExpandable) item))) {
                ((IExpandable) item).setExpanded(false);
                expand(i);
            }
        }
    }

    /**
     * Shows the sub items of the item at the position.
     *
     * @return how many sub items came into view
     */
    public int expand(int position) {
        T item = getItem(position);
        if (!isExpandable(item) || isExpanded(item)) {
            return 0;
        }
        if (autoCollapseOnExpand) {
            collapseAllBut(item);
            position = getGlobalPositionOf(item);
        }
        IExpandable expandable = (IExpandable) item;
        List<T> subItems = getShownSubItems(expandable);
        expandable.setExpanded(true);
        mItems.addAll(position + 1, subItems);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, subItems.size());
        if (autoScrollOnExpand && mRecyclerView != null && !subItems.isEmpty()) {
            mRecyclerView.smoothScrollToPosition(position + subItems.size());
        }
        return subItems.size();
    }

    public int expand(T item) {
        return expand(getGlobalPositionOf(item));
    }

    /**
     * Hides the sub items of the item at the position, collapsing any expanded among them first.
     *
     * @return how many sub items left the view
     */
    public int collapse(int position) {
        T item = getItem(position);
        if (!isExpanded(item)) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        List<T> subItems = getShownSubItems(expandable);
        for (T sub : subItems) {
            if (isExpanded(sub)) {
                collapse(getGlobalPositionOf(sub));
            }
        }
        mItems.removeAll(subItems);
        expandable.setExpanded(false);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, subItems.size());
        return subItems.size();
    }

    private void collapseAllBut(T keep) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            T item = mItems.get(i);
            if (item != keep && isExpanded(item)) {
                collapse(i);
            }
        }
    }

    private List<T> getShownSubItems(IExpandable expandable) {
        List<T> shown = new ArrayList<>();
        List<T> subItems = expandable.getSubItems();
        if (subItems != null) {
            for (T sub : subItems) {
                if (!sub.isHidden()) {
                    shown.add(sub);
                }
            }
        }
        return shown;
    }

    /* Selection */

    /**
     * @param mode {@link #MODE_IDLE}, {@link #MODE_SINGLE} or {@link #MODE_MULTI}; idle clears the
     *             selection
     */
    public void setMode(int mode) {
        if (mode == MODE_IDLE) {
            clearSelection();
        }
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    /**
     * Selects the item when not selected and deselects it otherwise; in single mode the item
     * selected before is deselected.
     */
    public void toggleSelection(int position) {
        T item = getItem(position);
        if (item == null || !item.isSelectable()) {
            return;
        }
        if (isSelected(position)) {
            mSelectedPositions.remove(Integer.valueOf(position));
        } else {
            if (mMode == MODE_SINGLE) {
                clearSelection();
            }
            mSelectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        List<Integer> selected = new ArrayList<>(mSelectedPositions);
        mSelectedPositions.clear();
        for (int position : selected) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return mSelectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(mSelectedPositions);
    }

    /* Scroll animation */

    /**
     * Playing the holders' animators as items scroll into view going forward.
     */
    public FlexibleAdapter<T> setAnimationOnScrolling(boolean enabled) {
        animateOnForwardScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        animateOnReverseScrolling = enabled;
        return this;
    }

    /**
     * Only the items shown first are animated, not those scrolled in later.
     */
    public FlexibleAdapter<T> setOnlyEntryAnimation(boolean enabled) {
        onlyEntryAnimation = enabled;
        return this;
    }

    /**
     * The items shown first start one after the other instead of all at once.
     */
    public FlexibleAdapter<T> setAnimationEntryStep(boolean enabled) {
        entryStep = enabled;
        return this;
    }

    /**
     * Items past this position are not animated.
     */
    public FlexibleAdapter<T> setAnimateToLimit(int limit) {
        animateToLimit = limit;
        return this;
    }

    public FlexibleAdapter<T> setAnimationDuration(long duration) {
        animationDuration = duration;
        return this;
    }

    /**
     * Kept for the callers: there is no filtering here, so no filtered item moves.
     */
    public FlexibleAdapter<T> setNotifyMoveOfFilteredItems(boolean notify) {
        return this;
    }

    private void animateView(RecyclerView.ViewHolder holder, int position) {
        boolean forward = position > lastAnimatedPosition;
        boolean entry = mRecyclerView == null || !entryDone;
        if (!(holder instanceof FlexibleViewHolder) || position >= animateToLimit
                || (onlyEntryAnimation && !entry)
                || !(forward ? animateOnForwardScrolling : animateOnReverseScrolling)) {
            return;
        }
        List<Animator> animators = new ArrayList<>();
        ((FlexibleViewHolder) holder).scrollAnimators(animators, position, forward);
        if (!animators.isEmpty()) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.setDuration(animationDuration);
            if (entry && entryStep) {
                set.setStartDelay(position * animationDuration / 4);
            }
            set.start();
        }
        lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
        if (mRecyclerView != null && mRecyclerView.getChildCount() > 0
                && position >= mRecyclerView.getChildCount() - 1) {
            entryDone = true;
        }
    }

    /* Endless scroll */

    /**
     * @param progressItem shown at the end of the list while more items load
     */
    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        endlessListener = listener;
        this.progressItem = progressItem;
        if (progressItem != null) {
            progressItem.setEnabled(false);
        }
        return this;
    }

    /**
     * Loading more as soon as the adapter is attached to its list.
     */
    public FlexibleAdapter<T> setLoadingMoreAtStartUp(boolean enabled) {
        loadingMoreAtStartUp = enabled;
        return this;
    }

    /**
     * Loading more when the first item instead of the last comes into view.
     */
    public FlexibleAdapter<T> setTopEndless(boolean topEndless) {
        this.topEndless = topEndless;
        return this;
    }

    private void onLoadMore(int position) {
        if (endlessListener == null || loadingMore || noMoreToLoad || mItems.get(position) == progressItem) {
            return;
        }
        int edge = topEndless ? 0 : mItems.size() - 1;
        if (position == edge) {
            startLoadMore(position);
        }
    }

    private void startLoadMore(final int lastPosition) {
        if (loadingMore || endlessListener == null) {
            return;
        }
        loadingMore = true;
        final RecyclerView list = mRecyclerView;
        Runnable load = new Runnable() {
            @Override
            public void run() {
                if (progressItem != null && !mItems.contains(progressItem)) {
                    int at = topEndless ? 0 : mItems.size();
                    mItems.add(at, progressItem);
                    notifyItemInserted(at);
                }
                endlessListener.onLoadMore(lastPosition, endlessPage);
            }
        };
        // Changing the items during a bind is not allowed, so the load starts after it.
        if (list != null) {
            list.post(load);
        } else {
            load.run();
        }
    }

    /**
     * Hands in the items loaded for the endless scroll: the progress item goes, the new items are
     * added; none means there is no more to load.
     */
    public void onLoadMoreComplete(List<T> newItems) {
        int progressPosition = mItems.indexOf(progressItem);
        if (progressPosition >= 0) {
            mItems.remove(progressPosition);
            notifyItemRemoved(progressPosition);
        }
        int count = newItems == null ? 0 : newItems.size();
        if (count > 0) {
            int at = topEndless ? mScrollableHeaders.size() : mItems.size();
            mItems.addAll(at, newItems);
            notifyItemRangeInserted(at, count);
            endlessPage++;
            loadingMore = false;
        } else {
            // Nothing more comes until the data set is replaced.
            noMoreToLoad = true;
            loadingMore = false;
            if (endlessListener != null) {
                endlessListener.noMoreLoad(count);
            }
        }
    }

    /* Listeners */

    public interface OnItemClickListener {

        /**
         * @return true when the click was handled (and may select the item)
         */
        boolean onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {

        void onItemLongClick(int position);
    }

    public interface EndlessScrollListener {

        /**
         * More items are wanted; hand them in with {@link #onLoadMoreComplete(List)}.
         */
        void onLoadMore(int lastPosition, int currentPage);

        /**
         * The last load brought no items.
         */
        void noMoreLoad(int newItemsSize);
    }
}
