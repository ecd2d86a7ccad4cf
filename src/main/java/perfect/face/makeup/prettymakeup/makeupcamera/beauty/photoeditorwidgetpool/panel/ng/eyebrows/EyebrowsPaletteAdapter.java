/*
 * Shows eyebrow color swatches built from the ColorSku list given at construction, and
 * createColorItem wraps each palette in a plain ColorItem. Rows for which isDefaultItemAt is true
 * use the none layout, and the rest use the swatch layout. The view type returned for a row is the
 * ordinal of its ViewType constant. buildPatternList only forwards to getTextures.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

class EyebrowsPaletteAdapter extends DefaultItemColorAdapter<BaseColorAdapter.ColorItem, BaseColorAdapter.ColorViewHolder> {
    EyebrowsPaletteAdapter(Activity context, List<SkuController.ColorSku> palettes) {
        super(context, Arrays.asList(ViewType.values()));
        // The given palettes become the items right at construction.
        setItems(palettes);
    }

    @Override
    public ColorItem createColorItem(SkuController.ColorSku palette) {
        return new ColorItem(palette);
    }

    /**
     * Patterns to offer for the colors; see {@link #getTextures(SkuController)}.
     */
    List<SkuController.PatternData> buildPatternList(SkuController skuController) {
        return getTextures(skuController);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions for which isDefaultItemAt returns true use the none layout, and all others
        // use the color swatch.
        ViewType viewType = isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR;
        // The ordinal is the view type, so NONE is 0 and COLOR is 1; reordering the constants
        // changes both these numbers and the order of the factory list given to super.
        return viewType.ordinal();
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ColorViewHolder> {

        NONE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Uses the inflater passed in, while COLOR inflates from the parent's context.
                return inflateNone(inflater, parent);
            }

            public ColorViewHolder inflateNone(LayoutInflater inflater, ViewGroup parent) {
                return new ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },

        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflateColor(inflater, parent);
            }

            public ColorViewHolder inflateColor(LayoutInflater inflater, ViewGroup parent) {
                // Inflated with attachToRoot false, leaving the RecyclerView to attach the view.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(view);
            }
        },
    }
}
