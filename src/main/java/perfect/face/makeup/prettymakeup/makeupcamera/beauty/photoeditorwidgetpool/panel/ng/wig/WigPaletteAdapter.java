/*
 * Drives the wig colour list, with a single row type. Each holder shows a fixed hair texture and
 * fills its colour view with the SKU's first colour at a fixed translucency.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.wig;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

class WigPaletteAdapter extends BaseColorAdapter<ColorItem, WigPaletteAdapter.ColorViewHolder> {

    WigPaletteAdapter(final Activity activity)
    {
        // The only factory is COLOR, so every row has view type ordinal 0.
        super(activity, Arrays.asList(ViewType.values()));
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ColorViewHolder>
    {
        COLOR
                {
                    @Override
                    public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final int layoutId = R.layout.item_color_feature;
                        return new ColorViewHolder(inflater.inflate(layoutId, parent, false));
                    }
                };
    }

    @Override
    public int getItemViewType(final int position) {
        // Always COLOR, so this list has no "none" row.
        return WigPaletteAdapter.ViewType.COLOR.ordinal();
    }

    @Override
    public ColorItem createColorItem(final ColorSku colorSku)
    {
        return new ColorItem(colorSku);
    }


    static public class ColorViewHolder extends BaseColorAdapter.ColorViewHolder
    {
        public ColorViewHolder(final View itemView)
        {
            super(itemView);

            ((ImageView)findView(R.id.colorItemColorTexture)).setImageResource(R.drawable.texture_hair);
        }

        /**
         * Only the first colour is used, and the rest are ignored. An empty list changes nothing,
         * so a recycled holder keeps its previous background.
         */
        @Override public final void setColors(final List<YMKPrimitiveData.Color> colors)
        {
            if (!colors.isEmpty())
            {
                final YMKPrimitiveData.ColorValue firstColor = new YMKPrimitiveData.ColorValue(colors.get(0).getColorInt());
                applySerialTextColor(firstColor);
                // An alpha of 204 out of 255 is about 80% opaque. For example, pure red becomes
                // 0xCCFF0000.
                final int color = Color.argb(204, firstColor.getRed(), firstColor.getGreen(), firstColor.getBlue());
                colorView.setBackgroundColor(color);
            }
        }
    }
}
