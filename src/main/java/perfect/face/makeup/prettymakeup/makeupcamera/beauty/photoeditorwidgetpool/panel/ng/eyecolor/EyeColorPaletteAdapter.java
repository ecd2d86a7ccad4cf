/*
 * Shows eye color swatches: every position reports the single COLOR view type, so every row
 * inflates the swatch layout. createColorItem delegates to createPaletteItem, which wraps a
 * ColorSku in a PaletteItem. PaletteItem and PaletteViewHolder add nothing to their base classes.
 * The constructor sets no items.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyecolor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

final class EyeColorPaletteAdapter extends BaseColorAdapter<EyeColorPaletteAdapter.PaletteItem, EyeColorPaletteAdapter.PaletteViewHolder> {

    public EyeColorPaletteAdapter(Activity context) {
        // COLOR is the only factory handed to the base.
        super(context, Arrays.asList(ViewType.values()));
    }

    @Override
    public PaletteItem createColorItem(SkuController.ColorSku palette) {
        // Goes through createPaletteItem, so both entry points build the same PaletteItem type.
        return createPaletteItem(palette);
    }

    public PaletteItem createPaletteItem(SkuController.ColorSku palette) {
        return new PaletteItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, and ordinal 0 is returned for every row.
        return ViewType.COLOR.ordinal();
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
        COLOR {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflateColor(inflater, parent);
            }

            public PaletteViewHolder inflateColor(LayoutInflater inflater, ViewGroup parent) {
                // Inflates from the parent's context with attachToRoot false, leaving the
                // RecyclerView to attach the view.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_color_feature, parent, false);
                return new PaletteViewHolder(view);
            }
        },
    }

    public static class PaletteViewHolder extends BaseColorAdapter.ColorViewHolder {
        public PaletteViewHolder(View itemView) {
            super(itemView);
        }

    }

    public static class PaletteItem extends BaseColorAdapter.ColorItem {
        public PaletteItem(SkuController.ColorSku palette) {
            super(palette);
        }
    }
}
