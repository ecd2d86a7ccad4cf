/*
 * Shows the blush patterns in a RecyclerView with one cell layout and a single view type, 0. The
 * constructor wraps each PatternData in an Item and hands the whole list to replaceItems in one
 * call. Binding runs the base class's binding first, then draws the item's pattern into the
 * holder.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.blush;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;

/**
 * Blush patterns, one cell per pattern in the given order.
 */
class BlushPatternAdapter extends PaletteAdapterHost<BlushPatternAdapter.Item, PaletteAdapterHost.PatternHolderBase> {
    private static final BaseRecyclerAdapter.ViewTypeFactory<PaletteAdapterHost.PatternHolderBase> PATTERN =
            (inflater, parent) -> new PaletteAdapterHost.PatternHolderBase(inflater.inflate(R.layout.item_pattern_feature, parent, false));

    BlushPatternAdapter(final Fragment fragment, final RecyclerView recyclerView, final List<SkuController.PatternData> patterns) {
        // The one-entry factory list makes 0 the only valid view-type index.
        super(fragment, recyclerView, Collections.singletonList(PATTERN));
        // An empty patterns list gives an adapter with no cells.
        final List<Item> items = new ArrayList<>();
        for (final SkuController.PatternData pattern : patterns) {
            items.add(new Item(pattern));
        }
        replaceItems(items);
    }

    @Override
    protected int getDefaultViewType() {
        // 0 is the index of PATTERN, the only factory in the list.
        return 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position uses the single pattern layout.
        return 0;
    }

    @Override
    public void onBindViewHolder(final PaletteAdapterHost.PatternHolderBase holder, final int position) {
        // The base binding runs first; bindPattern then draws the pattern of the item at this
        // position.
        super.onBindViewHolder(holder, position);
        holder.bindPattern(getItem(position).getPattern());
    }

    /**
     * Adds nothing to PatternItemBase; it gives the adapter its own item type.
     */
    static final class Item extends PaletteAdapterHost.PatternItemBase {
        Item(final SkuController.PatternData pattern) {
            super(pattern);
        }
    }
}
