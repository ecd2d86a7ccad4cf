/*
 * Shows the blush colours in a RecyclerView with two cell layouts. The constructor hands the base
 * adapter one view-type factory per ViewType constant, together with the colour SKUs, and
 * createColorItem wraps a single SKU as a ColorItem. getItemViewType then picks the factory for
 * each position: the "none" layout where the base reports a default item, and the colour layout
 * everywhere else.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.blush;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;

/**
 * Blush colors: the "none" cell at position 0, then one cell per color SKU.
 */
class BlushPaletteAdapter extends DefaultItemColorAdapter<BaseColorAdapter.ColorItem, BaseColorAdapter.ColorViewHolder> {
    BlushPaletteAdapter(final Activity activity, final List<SkuController.ColorSku> palettes) {
        // values() returns the constants in ordinal order, so each factory's index in this list
        // equals the ordinal that getItemViewType returns for it.
        super(activity, Arrays.asList(ViewType.values()));
        setItems(palettes);
    }

    @Override
    protected ColorItem createColorItem(final SkuController.ColorSku palette) {
        return new ColorItem(palette);
    }

    @Override
    public int getItemViewType(final int position) {
        // A position where isDefaultItemAt is true gives NONE, ordinal 0; any other position gives
        // COLOR, ordinal 1.
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    /**
     * The ordinals are the view types, in the order given to the base constructor.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<BaseColorAdapter.ColorViewHolder> {
        NONE {
            @Override
            public BaseColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // Passing the parent with attachToRoot false lets the XML root's layout params
                // apply, while RecyclerView attaches the view itself.
                return new BaseColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public BaseColorAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new BaseColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
