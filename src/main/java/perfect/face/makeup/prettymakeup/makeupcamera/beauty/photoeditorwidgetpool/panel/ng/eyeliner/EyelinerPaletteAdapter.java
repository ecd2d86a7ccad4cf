/*
 * Builds the eyeliner colour list. The base class's defaultItem always comes first, followed by
 * one ColorItem for each colour SKU in the given order. Each position is mapped to the NONE layout
 * when the base class reports a default item there, and to the COLOR layout otherwise. The
 * ViewType enum supplies the view holders for both layouts and is handed to the base class in
 * full.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeliner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.ListUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory;

class EyelinerPaletteAdapter extends DefaultItemColorAdapter<ColorItem, ColorViewHolder> {
    EyelinerPaletteAdapter(final Activity activity, final Iterable<ColorSku> colorSkus) {
        // All ViewType values are passed so the base class can create a holder for any ordinal
        // returned by getItemViewType.
        super(activity, Arrays.asList(ViewType.values()));
        final List<ColorItem> colorItems = toItems(colorSkus);
        List<ColorItem> defaultItems = Collections.singletonList(defaultItem);
        // Example: three SKUs give four rows, with the default item at position 0 and the colours
        // at positions 1 to 3. An empty SKU list leaves only the default row.
        final List<ColorItem> items = ListUtil.concat(defaultItems, colorItems);
        replaceItems(items);
    }

    @Override
    public int getItemViewType(final int position)
    {
        // isDefaultItemAt picks the "none" layout for a position; every other position uses
        // the color layout.
        final ViewType type = isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR;
        // The ordinal is the key the base class uses to find the ViewType that builds this row's
        // holder.
        return type.ordinal();
    }

    /**
     * Redraws every row after their colors changed.
     */
    void notifyColorsChanged() {
        notifyItemsChanged();
    }

    @Override
    public ColorItem createColorItem(final ColorSku palette) {
        // Each colour row wraps its SKU directly, so the item exposes the same SKU object it was
        // built from.
        return new ColorItem(palette);
    }

    enum ViewType implements ViewTypeFactory<ColorViewHolder> {
        NONE {
            @Override
            public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // The view is inflated without attaching it to the parent, because the
                // RecyclerView attaches holder views itself.
                final View item = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                return new ColorViewHolder(item);
            }
        },
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
            {
                // Unlike NONE, this layout is inflated through the parent's context rather than
                // the inflater argument; it is also not attached to the parent.
                final View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(item);
            }
        };
    }
}
