/*
 * Supplies a RecyclerView of color swatches for an accessory panel, backed by one PanelData that
 * gives both the row count and the colors of each row. Every row uses the single COLOR view type,
 * whose factory inflates the swatch layout into a ColorViewHolder. onBindViewHolder marks a row
 * activated when it matches the base adapter's selected position, then paints the row's one to
 * four colors into it. getMaskColor and indexOf map a mask back to a color or a row through the
 * same palette that feeds the rows.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

import ui.MultiColorView;

final class AccessoryColorAdapter extends BaseRecyclerAdapter<AccessoryColorAdapter.ColorViewHolder> {
    private final PanelDataCenter.PanelData panelData;

    AccessoryColorAdapter(@NonNull Activity activity, @NonNull PanelDataCenter.PanelData panelData) {
        // The base adapter receives every ViewType factory in enum order, so each factory's list
        // index equals its ordinal, which is the value getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
        this.panelData = panelData;
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        // The base bind runs first. Selection is then decided by comparing getSelectedPosition
        // with the holder's own position, not with the position argument.
        super.onBindViewHolder(holder, position);
        holder.setItemSelected(getSelectedPosition() == holder.getItemPosition());
        // The color list is read from the palette for each row, and its size decides which drawing
        // call setColors makes.
        holder.setColors(panelData.getColors(position));
    }

    int getMaskColor(@Nullable YMKPrimitiveData.Mask mask) {
        // Delegates to TemplateUtils with this adapter's palette; a null mask is passed through
        // unchanged.
        return TemplateUtils.getMaskColor(panelData, mask);
    }

    @Override
    public int getItemCount() {
        return panelData.getColorCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Only one view type exists, so every position maps to COLOR's ordinal, index 0 in the
        // factory list given to the base.
        return ViewType.COLOR.ordinal();
    }

    public PanelDataCenter.PanelData getPanelData() {
        return panelData;
    }

    /**
     * The palette the colors come from.
     */
    PanelDataCenter.PanelData getDefault() {
        return panelData;
    }

    /**
     * Position of the color with the mask, or -1.
     */
    int indexOf(@Nullable YMKPrimitiveData.Mask mask) {
        // A null mask returns -1 without touching the palette; otherwise the palette's own lookup
        // decides the position.
        return mask == null ? -1 : panelData.indexOf(mask);
    }

    /**
     * Provide a reference to the views for each data item.
     */
    public static class ColorViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        private final MultiColorView colorView;

        /**
         * Marks the swatch as the chosen color.
         */
        final void setItemSelected(boolean selected) {
            // Selection is stored as the item view's activated flag rather than in a field, so it
            // stays with the recycled view and is set again on every bind.
            itemView.setActivated(selected);
        }

        public ColorViewHolder(@NonNull View view) {
            super(view);
            colorView = (MultiColorView) view.findViewById(R.id.colorItemColor);
            // hide the hot unit icon
            view.findViewById(R.id.colorItemHotIcon).setVisibility(View.GONE);
        }

        public final void setColors(List<YMKPrimitiveData.Color> colors) {
            // Dispatches on the color count: one color fills the background, two to four use the
            // split drawing calls, and anything else gives a transparent swatch. For example,
            // three colors go to setThreeColors with 0.8F as the fixed fourth argument.
            if (colors.size() == 1){
                YMKPrimitiveData.Color color0 = colors.get(0);
                colorView.setBackgroundColor(color0.getColor());
            } else if (colors.size() == 2){
                YMKPrimitiveData.Color color0 = colors.get(0);
                YMKPrimitiveData.Color color1 = colors.get(1);
                colorView.setTwoColors(
                    color0.getColor(),
                    color1.getColor()
                );
            } else if (colors.size() == 3){
                YMKPrimitiveData.Color color0 = colors.get(0);
                YMKPrimitiveData.Color color1 = colors.get(1);
                YMKPrimitiveData.Color color2 = colors.get(2);
                colorView.setThreeColors(
                    color0.getColor(),
                    color1.getColor(),
                    color2.getColor(),
                    0.8F
                );
            } else if (colors.size() == 4){
                YMKPrimitiveData.Color color0 = colors.get(0);
                YMKPrimitiveData.Color color1 = colors.get(1);
                YMKPrimitiveData.Color color2 = colors.get(2);
                YMKPrimitiveData.Color color3 = colors.get(3);
                colorView.setFourColors(
                    color0.getColor(),
                    color1.getColor(),
                    color2.getColor(),
                    color3.getColor()
                );
            } else {
                // Reached when the list is empty or holds more than four colors.
                colorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @NonNull
            @Override
            public ColorViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup) {
                // Inflates from the parent's context without attaching to it, because RecyclerView
                // attaches the row itself.
                View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_color_feature, viewGroup, false);
                return new ColorViewHolder(view);
            }
        }
    }
}
