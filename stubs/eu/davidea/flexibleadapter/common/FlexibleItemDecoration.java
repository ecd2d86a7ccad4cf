// Stand-in for FlexibleAdapter's FlexibleItemDecoration (eu.davidea:flexible-adapter, not served for the support libraries here): only what the project uses.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Spaces the items of the chosen view types (layouts) by an offset, and draws a divider drawable
 * under the items of the divider's view types (all items when none are named).
 */
public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {

    private final Context context;
    private final Set<Integer> offsetViewTypes = new HashSet<>();
    private final Set<Integer> dividerViewTypes = new HashSet<>();
    private int offset;
    private Drawable divider;

    public FlexibleItemDecoration(Context context) {
        this.context = context;
    }

    /**
     * Items of this view type get the offset.
     */
    public FlexibleItemDecoration addItemViewType(int viewType) {
        offsetViewTypes.add(viewType);
        return this;
    }

    /**
     * The space around each item of the chosen view types, in dp.
     */
    public FlexibleItemDecoration withOffset(int offsetDp) {
        offset = Math.round(offsetDp * context.getResources().getDisplayMetrics().density);
        return this;
    }

    public FlexibleItemDecoration withDivider(int drawableRes, Integer... viewTypes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
        dividerViewTypes.addAll(Arrays.asList(viewTypes));
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (offsetViewTypes.contains(holder.getItemViewType())) {
            outRect.set(offset, offset, offset, offset);
        }
        if (hasDivider(holder)) {
            outRect.bottom += divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent.getChildViewHolder(child))) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(child.getLeft(), top, child.getRight(), top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }

    private boolean hasDivider(RecyclerView.ViewHolder holder) {
        return divider != null && (dividerViewTypes.isEmpty() || dividerViewTypes.contains(holder.getItemViewType()));
    }
}
