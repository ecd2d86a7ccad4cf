/*
 * Builds the eyeliner pattern list. It wraps each PatternData in an EyelinerPatternItem, keeping
 * the input order, and shows every row through the single PATTERN view type. Binding runs the base
 * class first and then draws the row's pattern into its holder. resetDeleteState leaves the base
 * class's edit mode.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeliner;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory;

class EyelinerPatternAdapter extends PaletteAdapterHost<EyelinerPatternAdapter.EyelinerPatternItem, EyelinerPatternAdapter.PatternViewHolder> {
    EyelinerPatternAdapter(final Fragment parent, final RecyclerView rv, final List<PatternData> patterns) {
        // The fragment, the RecyclerView and the view types all go to the base class, which owns
        // the list behaviour; this class only supplies the items and the holders.
        super(parent, rv, Arrays.asList(ViewType.values()));
        List<EyelinerPatternItem> items = new ArrayList<>();
        // One item is created per pattern, in list order; an empty list yields no rows.
        for(PatternData pattern: patterns) {
            items.add(new EyelinerPatternItem(pattern));
        }
        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position)
    {
        // The base class binds its shared row state first, and the pattern is drawn afterwards.
        super.onBindViewHolder(holder, position);
        final EyelinerPatternItem item = getItem(position);
        holder.bindPattern(item.getPattern());
    }

    /** Leaves delete (edit) mode, so that no delete buttons stay shown. */
    void resetDeleteState() {
        exitEditMode();
    }

    @Override
    protected int getDefaultViewType() {
        // The default type and the per-position type are the same, so every row uses the PATTERN
        // holder.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        return ViewType.PATTERN.ordinal();
    }

    enum ViewType implements ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                // The view is inflated through the parent's context without attaching it, because
                // the RecyclerView attaches holder views itself.
                final View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(item);
            }
        };
    }

    /**
     * Holds a pattern through the base item class; this type adds no state and fixes the adapter's
     * item type.
     */
    static class EyelinerPatternItem extends PatternItemBase {
        EyelinerPatternItem(final PatternData pattern)
        {
            super(pattern);
        }
    }

    /**
     * Adds nothing to the base holder; it fixes the holder type that the PATTERN factory returns
     * and onBindViewHolder receives.
     */
    static class PatternViewHolder extends PatternHolderBase {
        PatternViewHolder(final View itemView)
        {
            super(itemView);
        }
    }
}
