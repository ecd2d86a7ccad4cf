/*
 * Drives the face-contour palette list: a default row first, then for each colour SKU a PALETTE
 * header row the first time its id appears, followed by a row built by createPaletteItem. Binding
 * sets activation from the selected row and highlightedPositions. It sets the name label's
 * visibility from the SKU's new, hot or featured tags and from consultation mode. For sub-palette
 * rows it also builds a ColorChooserPanel and an accessibility description. The selected palette
 * row drives getTextures, which asks PanelDataCenter for pattern ids at the contour or highlight
 * position. Colours stored on items by updateColors, and cleared by resetCustomColors, override
 * each SKU's own colours in getColors.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.common.cache.BoundedCache;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;

public class FaceContourPaletteAdapter extends DefaultItemColorAdapter<FaceContourPaletteAdapter.PaletteItem, FaceContourPaletteAdapter.PaletteViewHolder> {

    public static final BoundedCache<Integer> bitmapCache = new BoundedCache<Integer>(64) {
        @Override
        protected Bitmap create(Integer key) {
            // Keeps the base cache's own result when it is a valid bitmap. Otherwise it decodes
            // the key as a drawable resource id, and if that also fails it returns a blank 1x1
            // bitmap, so create always returns a bitmap object.
            Bitmap b = super.create(key);
            if (Bitmaps.isValid(b)) {
                return b;
            }
            Resources resources = Globals.getInstance().getResources();
            b = BitmapFactory.decodeResource(resources, key);
            if (Bitmaps.isValid(b)) {
                return b;
            }
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    };

    public FaceContourPaletteAdapter(Activity activity) {
        // The default view types are all three ViewType constants; the second constructor accepts
        // other factories.
        this(activity, Arrays.asList(ViewType.values()));
    }

    public FaceContourPaletteAdapter(Activity activity, List<? extends BaseRecyclerAdapter.ViewTypeFactory<PaletteViewHolder>> viewTypeList) {
        super(activity, viewTypeList, false);
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // selected compares only with the selected position, while activation also counts
        // highlighted rows.
        boolean selected = (position == getSelectedPosition());
        holder.itemView.setActivated(isActivatedAt(position));
        PaletteItem paletteItem = getItem(position);
        boolean hasNameTag = false;
        {
            SkuController.ColorSku sku = paletteItem.getSku();
            // A row counts as tagged when its SKU is new, hot or featured.
            hasNameTag = hasNameTag || sku.isNew() || sku.isHot() || sku.isFeatured();
        }

        // In consultation mode the tag counts only while the consultation unit is enabled; outside
        // that mode, the tag alone decides.
        boolean enableRandom = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? (hasNameTag & ConsultationModeUnit.getInstance().isEnabled()) : hasNameTag;

        holder.setItemName(getItemName(paletteItem));
        holder.setItemName(getItemDescription(paletteItem));
        // The label shows only when a description exists and the row is unselected or untagged.
        // For example, a selected hot SKU hides it, while the same SKU unselected shows it.
        holder.setNameVisibility(!TextUtils.isEmpty(getItemDescription(paletteItem)) &&
                (!selected || !enableRandom) ? View.VISIBLE : View.GONE);

        if (paletteItem.type == ViewType.SUB_PALETTE) {
            // Sub-pattern indices choose which of the item's colours are shown and in what order.
            // With no indices, all colours are shown in their own order and no marker is updated.
            List<Integer> indexList = paletteItem.getSku().getSubPatternIndices();
            List<YMKPrimitiveData.Color> colorList = new ArrayList<>();
            if (CollectionUtils.isEmpty(indexList)) {
                colorList = paletteItem.getColors();
            } else {

                for (int i = 0; i < indexList.size(); ++i) {
                    int idx = indexList.get(i);
                    colorList.add(paletteItem.getColors().get(idx));
                    // Marker i shows whether colour idx was adjusted in the colour-picker session.
                    // Only two marker ids exist, so this path expects at most two sub-pattern
                    // indices.
                    holder.setMarkerVisibility(i, paletteItem, idx);
                }
            }
            holder.setSubColors(colorList);
            PaletteItem item = paletteItem;

            // The sub-palette's ordinal is its distance from the first row with the same SKU id,
            // which setItems makes the PALETTE header. For example, a header at 3 and this row at
            // 4 gives 1.
            int parentIdx = indexOfPalette(item.getSku().getId());
            SkuController.ColorSku sku = item.getSku();
            // Prefers the full name and falls back to the display name when the full name is
            // empty.
            String itemName = SkuManager2.getInstance().getFullName(sku.getType(), sku.getId(), SkuController.getSkuSet(sku.getType()));
            if (TextUtils.isEmpty(itemName)) {
                itemName = SkuManager2.getInstance().getDisplayName(sku.getType(), sku.getId(), SkuController.getSkuSet(sku.getType()));
            }
            // The shown colour count and the sub-palette's ordinal are joined around the
            // accessibility sub-palette string.
            String description = colorList.size() + Globals.getInstance().getString(R.string.accessibility_sub_palette) + (position - parentIdx);
            holder.setContentDescription(itemName + " " + description + Globals.getInstance().getString(R.string.accessibility_button));
        }

    }


    @Override
    public void setItems(Iterable colorSkus) {
        List list = new ArrayList<>();
        Collection<String> palleteList = new ArrayList<>();
        // The default item always comes first, so SKU rows start at position 1.
        list.add(defaultItem);
        for (SkuController.ColorSku sku : (Iterable<SkuController.ColorSku>) colorSkus) {

            // palleteList records the ids that already have a header. A repeated SKU id gets one
            // header but a row for every occurrence; for example, ids A, A, B give default, A
            // header, A, A, B header, B.
            if (!palleteList.contains(sku.getId())) {
                list.add(new PaletteItem(sku, ViewType.PALETTE));
                palleteList.add(sku.getId());
            }
            list.add(createPaletteItem(sku));

        }
        replaceItems(list);
    }


    @Override
    public int getItemViewType(int position) {
        // The default row maps to NONE whatever item it holds; other rows use the type stored on
        // their PaletteItem.
        if (isDefaultItemAt(position)) {
            return ViewType.NONE.ordinal();
        }
        return getItem(position).type.ordinal();
    }

    protected PaletteItem createPaletteItem(SkuController.ColorSku sku) {
        // Only the NONE constant, compared by identity, gets the NONE layout; every other SKU
        // becomes a sub-palette row.
        if (sku == SkuController.ColorSku.NONE) {
            return new PaletteItem(sku, ViewType.NONE);
        } else {
            return new PaletteItem(sku, ViewType.SUB_PALETTE);
        }
    }


    public static String getItemName(BaseColorAdapter.ColorItem item) {
        String key = SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
        // Looks up the name with the SKU's type as category and the item's palette GUID, plus that
        // category's whitelist flag. getItemDescription does the same through getDisplayName.
        String category = item.getSku().getType();
        String name = item.getPaletteGuid();
        return SkuManager2.getInstance().getItemName(category, name, SkuController.isInWhiteList(category));
    }

    public static String getItemDescription(BaseColorAdapter.ColorItem item) {
        String key = SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
        String category = item.getSku().getType();
        String name = item.getPaletteGuid();
        return SkuManager2.getInstance().getDisplayName(category, name, SkuController.isInWhiteList(category));
    }

    /** The name a palette row shows. */
    public static String getDisplayName(BaseColorAdapter.ColorItem item) {
        return getItemDescription(item);
    }

    /** The thumbnail of the palette's first pattern; the default pattern's when it has none. */
    public static String getThumbnail(BaseColorAdapter.ColorItem item) {
        final List<String> patterns = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorPatternQuery.query(
                perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder.getReadableDatabase(), item.getSku().getId(), (YMKPrimitiveData.SourceType) null);
        // The patterns are queried by SKU id with no source-type filter. The method returns an
        // empty string when PanelDataCenter has no pattern for the chosen id.
        final String patternId = !CollectionUtils.isEmpty(patterns) ? patterns.get(0) : YMKPrimitiveData.Pattern.DEFAULT.getPatternId();
        final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(patternId);
        return pattern != null ? pattern.getThumbnail() : "";
    }


    public int indexOfPalette(String palette) {
        // Returns the first row whose SKU id equals the palette id, which in a list built by
        // setItems is the PALETTE header; the result is -1 when there is none.
        for (PaletteItem item : items) {
            if (item.getSku().getId().equals(palette)) {
                return items.indexOf(item);
            }
        }
        return -1;
    }


    void updateColors(List<YMKPrimitiveData.Color> colorList, String palette) {
        for (int i = 0; i < getItemCount(); ++i) {
            PaletteItem item = getItem(i);
            // Only SUB_PALETTE rows of the matching palette take the new colours; the header keeps
            // its own. palette must not be null, since equals is called on it.
            if (item.type == ViewType.SUB_PALETTE) {
                String pt = item.getSku().getId();
                if (palette.equals(pt)) {
                    item.setColors(colorList);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public List<SkuController.PatternData> getTextures(SkuController c) {
        int paletteIndex = getSelectedPaletteIndex();
        // Patterns come only from a selected palette row; with none selected, an empty list is
        // returned rather than the controller's defaults.
        if (paletteIndex == -1) {
            return Collections.emptyList();
        }
        List<SkuController.PatternData> patterns = new ArrayList<>();
        // Uses the HIGHLIGHT position when the controller's subtypes include HIGHLIGHT, else
        // CONTOUR. The combined contour-plus-highlight position is queried as well, so patterns
        // covering both are included.
        int position = (c.getItemSubTypes().contains(ItemSubType.HIGHLIGHT)
                ? TemplateConsts.PatternPosition.HIGHLIGHT
                : TemplateConsts.PatternPosition.CONTOUR).getValue();
        int combinedPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR,
                TemplateConsts.PatternPosition.HIGHLIGHT);
        List<String> apiPatterns = (List) PanelDataCenter.queryPatterns(
                getItem(paletteIndex).getSku().getData().getGuid(),
                getItem(paletteIndex).getSku().getSkuGuid(),
                Arrays.asList(position, combinedPosition), null).getPatternIds();
        if (!CollectionUtils.isEmpty(apiPatterns)) {

            for (String apiPattern : apiPatterns) {
                // Each id is paired with the controller's selected SKU, not with the palette row's
                // SKU.
                patterns.add(new SkuController.PatternData(c.getSelectedSku(), apiPattern));
            }
        }
        // Falls back to the controller's default patterns when the query yields no ids.
        return (patterns.isEmpty()) ? c.getDefaultPatterns() : patterns;
    }

    public static final class PaletteItem extends BaseColorAdapter.ColorItem {

        private final ViewType type;

        public PaletteItem(SkuController.ColorSku sku, ViewType type) {
            super(sku);
            this.type = type;
        }

        public SkuController.ColorSku getColorSku() {
            return getSku();
        }

        /**
         * The colors picked for the row, or else its palette's own colors.
         */
        public List<YMKPrimitiveData.Color> getColors() {
            // Both branches return a new list, so changing the result does not change the stored
            // list or the SKU data's list.
            if (!getLoadedColors().isEmpty()) {
                return new ArrayList<YMKPrimitiveData.Color>(getLoadedColors());
            }
            return new ArrayList<YMKPrimitiveData.Color>(getSku().getData().<YMKPrimitiveData.Color>getColors());
        }
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_template_face_contour_none, parent, false);
                return new PaletteViewHolder(view);
            }
        },

        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_template_face_contour, parent, false);
                return new PaletteViewHolder(view);
            }
        },

        SUB_PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
                return new PaletteViewHolder(view);
            }
        }
    }

    public static class PaletteViewHolder extends BaseColorAdapter.ColorViewHolder {

        /**
         * Adjust markers for the first and second shown sub-colour, indexed by position in the
         * shown list.
         */
        private static final List<Integer> adjustMarkerIds = ImmutableList.of(R.id.colorPickerAdjustMarkerIndex1, R.id.colorPickerAdjustMarkerIndex2);
        private final TextView itemNameView;
        private View multiColorView;
        private ColorChooserPanel multiColorPalette;

        public PaletteViewHolder(View itemView) {
            this(itemView, true);
        }

        public PaletteViewHolder(View itemView, boolean bindClick) {
            super(itemView, bindClick);
            itemNameView = (TextView) findView(R.id.itemName);
            multiColorView = findView(R.id.paletteMultiColor);
        }

        /** Shows the row as selected or not. */
        public void setSelected(boolean selected) {
            itemView.setSelected(selected);
        }

        /** The view type the row was made for (the ordinal of its view type). */
        public int getViewType() {
            return getItemViewType();
        }

        @Override
        public void setColors(List<YMKPrimitiveData.Color> c) {
        }

        public void setContentDescription(String description) {
            itemView.setContentDescription(description);
        }

        public void setItemName(CharSequence name) {
            // An empty name hides the label with INVISIBLE, which keeps its space in the layout.
            if (TextUtils.isEmpty(name)) {
                itemNameView.setVisibility(View.INVISIBLE);
            } else {
                itemNameView.setVisibility(View.VISIBLE);
                itemNameView.setText(name);
            }
        }


        public void setNameVisibility(int visibility) {

            if (itemNameView != null) {
                itemNameView.setVisibility(visibility);
            }

        }


        private void setMarkerVisibility(int markerIdx, PaletteItem item, int colorIdx) {
            findView(adjustMarkerIds.get(markerIdx)).setVisibility(
                    ColorPickerSession.getInstance().isAdjusted(item.getSku().getType(), item.getSku().getId(), colorIdx) ? View.VISIBLE : View.INVISIBLE);
        }

        void setSubColors(List<YMKPrimitiveData.Color> colorList) {
            // A new ColorChooserPanel is built on every bind, with one chooser id per colour taken
            // from the start of COLOR_CHOOSER_IDS. colorList therefore must not be longer than
            // that list. Both button bitmaps come from the shared bitmapCache.
            multiColorPalette = new ColorChooserPanel
                    .Builder(multiColorView)
                    .setChooserIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, colorList.size()))
                    .setSecondaryIds(Collections.emptyList())
                    .setColorDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                    .setShineDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                    .build()
                    .init();

            if (multiColorView != null) {
                multiColorView.setVisibility(View.VISIBLE);
            }

            if (multiColorPalette != null) {
                multiColorPalette.setColors(colorList);

                // With a single colour, the second chooser and the second adjust marker are
                // hidden.
                if (colorList.size() == 1) {
                    multiColorPalette.getView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
                    findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected PaletteItem createColorItem(SkuController.ColorSku sku) {
        return createPaletteItem(sku);
    }

    /**
     * Rows drawn as chosen besides the selected one, e.g. the sub-palettes of the chosen palette.
     */
    private final Set<Integer> highlightedPositions = new HashSet<>();

    void setHighlightedPositions(List<Integer> positions) {
        // Replaces the whole set, so an empty list clears all highlights; duplicate positions
        // collapse in the set.
        highlightedPositions.clear();
        highlightedPositions.addAll(positions);
        notifyDataSetChanged();
    }

    private boolean isActivatedAt(int position) {
        return position == getSelectedPosition() || highlightedPositions.contains(position);
    }

    /**
     * The selected row when it is a palette row, -1 when nothing or the default row is selected.
     */
    int getSelectedPaletteIndex() {
        return hasNonDefaultSelection() ? getSelectedPosition() : -1;
    }

    void setPalettes(List<SkuController.ColorSku> palettes) {
        setItems(palettes);
    }

    List<SkuController.PatternData> collectPatterns(SkuController c) {
        return getTextures(c);
    }

    /**
     * Whether any sub-palette row is in the list.
     */
    boolean isSubPaletteOpen() {
        for (int i = 0; i < getItemCount(); ++i) {
            // The default row is skipped before its type is read.
            if (!isDefaultItemAt(i) && getItem(i).type == ViewType.SUB_PALETTE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the palette of the row at the position has sub-palette rows.
     */
    boolean hasSubPalette(int position) {
        return openSubPalette(position) != -1;
    }

    /**
     * Position of the first sub-palette row of the palette at the position, or -1.
     */
    int openSubPalette(int position) {
        // Out-of-range positions and the default row give -1 at once. Otherwise the first
        // SUB_PALETTE row sharing the row's SKU id is returned, so a header at 3 with sub rows at
        // 4 and 5 gives 4 for positions 3, 4 and 5.
        if (position < 0 || position >= getItemCount() || isDefaultItemAt(position)) {
            return -1;
        }
        final String paletteId = getItem(position).getSku().getId();
        for (int i = 0; i < getItemCount(); ++i) {
            if (!isDefaultItemAt(i) && getItem(i).type == ViewType.SUB_PALETTE && getItem(i).getSku().getId().equals(paletteId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every row shows its SKU's own colors again instead of colors picked by hand.
     */
    void resetCustomColors() {
        for (int i = 0; i < getItemCount(); ++i) {
            if (!isDefaultItemAt(i)) {
                // With no loaded colours, getColors falls back to the SKU's own colours; the
                // default row is skipped.
                getItem(i).setLoadedColors(Collections.emptyList());
            }
        }
        notifyDataSetChanged();
    }
}
