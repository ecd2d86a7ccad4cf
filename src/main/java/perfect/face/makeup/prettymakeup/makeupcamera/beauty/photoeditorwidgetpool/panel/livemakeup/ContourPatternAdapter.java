/*
 * RecyclerView adapter for contour patterns, tied to a fragment and its RecyclerView. setPatterns
 * wraps each PatternData in a PatternItemBase and passes the whole list to updateItems. On
 * binding, the base binding runs first and then the holder gets its item's pattern. There is a
 * single view type, so every row uses the item_contour_pattern layout.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory;

public class ContourPatternAdapter extends FragmentColorAdapter<PaletteAdapterHost.PatternItemBase, PaletteAdapterHost.PatternHolderBase> {

    ContourPatternAdapter(final Fragment fragment, final RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getDefaultViewType() {
        // Matches getItemViewType, so both the default and every position use PATTERN's ordinal
        // (0) and share one holder pool.
        return ViewType.PATTERN.ordinal();
    }
    @Override
    public int getItemViewType(final int position) {
        return ViewType.PATTERN.ordinal();
    }

    /**
     * An empty iterable produces an empty list; a null one throws NullPointerException in the
     * for-each loop.
     */
    public final void setPatterns(final Iterable<SkuController.PatternData> skus) {
        final List<PaletteAdapterHost.PatternItemBase> items = new ArrayList<>();

        for(final SkuController.PatternData sku : skus) {
            items.add(new PaletteAdapterHost.PatternItemBase(sku));
        }

        // The whole new list is built first and then handed over in a single updateItems call.
        updateItems(items);
    }

    /**
     * Same as {@link #setPatterns(Iterable)}.
     */
    public final void setItems(final Iterable<SkuController.PatternData> patterns) {
        setPatterns(patterns);
    }

    @Override
    public void onBindViewHolder(final PaletteAdapterHost.PatternHolderBase holder, final int position) {
        // The base binding runs before the pattern is bound, so bindPattern works on a holder the
        // base has already set up for this position.
        super.onBindViewHolder(holder, position);
        holder.bindPattern(getItem(position).getPattern());
    }

    /**
     * Each createViewHolder delegates to createHolder, which inflates item_contour_pattern without
     * attaching it to parent.
     */
    enum ViewType implements ViewTypeFactory<PaletteAdapterHost.PatternHolderBase> {
        PATTERN {
            @Override
            public PaletteAdapterHost.PatternHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }
            public PaletteAdapterHost.PatternHolderBase createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new PaletteAdapterHost.PatternHolderBase(inflater.inflate(R.layout.item_contour_pattern, parent, false));
            }
        },
    }

    @Override
    protected PaletteAdapterHost.PatternItemBase createItem(SkuController.PatternData data) {
        return null;
    }

}
