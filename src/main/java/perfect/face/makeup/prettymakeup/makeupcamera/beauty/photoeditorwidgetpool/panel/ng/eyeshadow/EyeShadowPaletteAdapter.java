package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;

/**
 * Eye shadow palettes. Row 0 is the "none" item; each palette gets a PALETTE header row on its
 * first sight, followed by one row per color SKU, whose view type follows its color count (one to
 * five colors).
 */
public class EyeShadowPaletteAdapter extends DefaultItemColorAdapter<EyeShadowPaletteAdapter.EyeShadowItem, EyeShadowPaletteAdapter.EyeShadowViewHolder> {
    private static final int MAX_SUB_PALETTE_COLORS = 5;

    public EyeShadowPaletteAdapter(Activity activity, List<? extends BaseRecyclerAdapter.ViewTypeFactory<EyeShadowViewHolder>> viewTypes) {
        super(activity, viewTypes);
    }

    public EyeShadowPaletteAdapter(Activity activity) {
        this(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    protected EyeShadowItem createColorItem(SkuController.ColorSku sku) {
        return new EyeShadowItem(sku, subPaletteType(sku));
    }

    /**
     * Rows: default, then for each SKU its palette's header on the first sight of that palette,
     * then the SKU's own row.
     */
    @Override
    public void setItems(Iterable<SkuController.ColorSku> colorSkus) {
        final List<EyeShadowItem> rows = new ArrayList<>();
        // SKU ids that already have a header. A later SKU with a seen id adds only its own row,
        // even when other palettes came in between.
        final Collection<String> palettes = new ArrayList<>();
        // The default item always comes first, so row 0 is the "none" row.
        rows.add(defaultItem);
        for (SkuController.ColorSku sku : colorSkus) {
            if (!palettes.contains(sku.getId())) {
                // The header row holds the first SKU seen for that id.
                rows.add(new EyeShadowItem(sku, ViewType.PALETTE));
                palettes.add(sku.getId());
            }
            rows.add(createColorItem(sku));
        }
        replaceItems(rows);
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is checked first and is always NONE; every other row uses the type it was built
        // with.
        return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : getItem(position).type.ordinal();
    }

    /**
     * The sub-palette row type for the number of colors the SKU shows.
     */
    private static ViewType subPaletteType(SkuController.ColorSku sku) {
        final List<Integer> indices = sku.getSubPatternIndices();
        // The sub-pattern indices decide the count when there are any; otherwise the colour count
        // does.
        int count = !CollectionUtils.isEmpty(indices) ? indices.size() : sku.getColors().size();
        // Counts are kept between 1 and 5: no colours give 1, 7 colours give 5.
        count = Math.max(1, Math.min(MAX_SUB_PALETTE_COLORS, count));
        // Relies on the enum order. A count of 3 gives ordinal 2 + 3 - 1 = 4, which is
        // SUB_PALETTE_COLOR_3.
        return ViewType.values()[ViewType.SUB_PALETTE_COLOR_1.ordinal() + count - 1];
    }

    public boolean isNoneItem(int position) {
        return isDefaultItemAt(position);
    }

    public boolean isSelected(int position) {
        // -1 never counts as selected, even when nothing is selected.
        return position != -1 && position == getSelectedPosition();
    }

    private static boolean isSubPalette(EyeShadowItem item) {
        return item.type != ViewType.NONE && item.type != ViewType.PALETTE;
    }

    /**
     * Position of the first sub-palette row with the palette guid, or -1.
     */
    public int getPositionByGuid(String paletteGuid) {
        for (int i = 0; i < getItemCount(); ++i) {
            // Header and "none" rows never match. This compares getPaletteGuid, while
            // indexOfPalette and updateColors compare the SKU id.
            if (!isDefaultItemAt(i) && isSubPalette(getItem(i)) && TextUtils.equals(getItem(i).getPaletteGuid(), paletteGuid)) {
                return i;
            }
        }
        return -1;
    }

    public int findSubPalettePosition(String paletteGuid) {
        return getPositionByGuid(paletteGuid);
    }

    /**
     * Position of the palette's header row, or -1.
     */
    public int indexOfPalette(String paletteId) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (!isDefaultItemAt(i) && getItem(i).type == ViewType.PALETTE && getItem(i).getSku().getId().equals(paletteId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The sub-palette rows of the palette show the given colors, e.g. colors picked by hand.
     */
    public void updateColors(List<? extends YMKPrimitiveData.Color> colors, String paletteId) {
        for (int i = 0; i < getItemCount(); ++i) {
            final EyeShadowItem item = getItem(i);
            // Header rows keep their colours; only that palette's sub-palette rows change.
            if (!isDefaultItemAt(i) && isSubPalette(item) && item.getSku().getId().equals(paletteId)) {
                item.setColors(colors);
            }
        }
        // Redraws the list even when no row matched.
        notifyDataSetChanged();
    }

    /**
     * The thumbnail of the palette's first pattern; the default pattern's when it has none.
     */
    public static String getThumbnail(BaseColorAdapter.ColorItem item) {
        final List<String> patterns = ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getReadableDatabase(),
                item.getSku().getId(), (YMKPrimitiveData.SourceType) null);
        // With no patterns for the palette, or no result at all, the default pattern is used.
        final String patternId = !CollectionUtils.isEmpty(patterns) ? patterns.get(0) : YMKPrimitiveData.Pattern.DEFAULT.getPatternId();
        final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(patternId);
        // An unknown pattern gives "".
        return pattern != null ? pattern.getThumbnail() : "";
    }

    /**
     * The palette's name as the list shows it.
     */
    public static String getDisplayName(BaseColorAdapter.ColorItem item) {
        final YMKPrimitiveData.Palette palette = item.getSku().getData();
        return palette != null ? palette.getName() : "";
    }

    public static class EyeShadowItem extends BaseColorAdapter.ColorItem {
        final ViewType type;

        EyeShadowItem(SkuController.ColorSku sku, ViewType type) {
            super(sku);
            this.type = type;
        }
    }

    public static class EyeShadowViewHolder extends BaseColorAdapter.ColorViewHolder {
        public EyeShadowViewHolder(View itemView) {
            super(itemView);
        }

        public EyeShadowViewHolder(View itemView, boolean autoSetSelection) {
            super(itemView, autoSetSelection);
        }

        public void setSelected(boolean selected) {
            itemView.setSelected(selected);
        }

        public int getViewType() {
            return getItemViewType();
        }

        /** Shows or hides (View visibility) the row's marker of adjusted colors, when the row has one. */
        public void setIndicatorVisibility(int visibility) {
            final View marker = findView(R.id.colorPickerAdjustMarker);
            if (marker != null) {
                marker.setVisibility(visibility);
            }
        }
    }

    /**
     * A sub-palette row: one swatch for each of its colors.
     */
    public static class EyeShadowSubViewHolder extends EyeShadowViewHolder {
        public EyeShadowSubViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One color of a sub-palette row: the swatch, and the border drawn around a plain or a
     * shimmer color.
     */
    public static final class ColorViews {
        public final Swatch color;
        public final View normalBorder;
        public final View shineBorder;

        public ColorViews(View root) {
            this.color = new Swatch(root.findViewById(R.id.colorItemColor));
            this.normalBorder = orEmpty(root, root.findViewById(R.id.itemBorder));
            this.shineBorder = orEmpty(root, root.findViewById(R.id.colorShineBorder));
        }

        /**
         * A layout without the border keeps working on a view that is not shown.
         */
        private static View orEmpty(View root, View view) {
            return view != null ? view : new View(root.getContext());
        }
    }

    public static final class Swatch {
        private final View view;

        Swatch(View view) {
            this.view = view;
        }

        public void setColor(int color) {
            // The view is null when the layout has no colorItemColor; the call then does nothing.
            if (view != null) {
                view.setBackgroundColor(color);
            }
        }
    }

    /**
     * Ordinals are the view type ids, so the order must stay NONE, PALETTE, then one to five
     * colors.
     */
    public enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<EyeShadowViewHolder> {
        NONE(R.layout.item_color_none),
        PALETTE(R.layout.item_template_live_eye_shadow),
        SUB_PALETTE_COLOR_1(R.layout.item_palette_sku_1_color),
        SUB_PALETTE_COLOR_2(R.layout.item_palette_sku_2_color),
        SUB_PALETTE_COLOR_3(R.layout.item_palette_sku_3_color),
        SUB_PALETTE_COLOR_4(R.layout.item_palette_sku_4_color),
        SUB_PALETTE_COLOR_5(R.layout.item_palette_sku_5_color);

        private final int layout;

        ViewType(int layout) {
            this.layout = layout;
        }

        @Override
        public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // Inflates with the parent's context; the inflater passed in is not used.
            final View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            // Only the colour-count types get the sub-palette holder.
            return this == NONE || this == PALETTE ? new EyeShadowViewHolder(view) : new EyeShadowSubViewHolder(view);
        }
    }
}
