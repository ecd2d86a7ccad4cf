/*
 * Binds the live face contour list, whose none row is described as contour or highlight according
 * to the subtype given at construction, and works out which pattern files to apply for the
 * selected palette. Binding marks selection, describes the none row and restyles palette rows
 * through LiveEyeShadowPaletteAdapter.applyBackground. getTextures uses getPaletteIndex to find
 * the selected palette, asks PanelDataCenter for its file names by pattern position and falls back
 * to the sku's default patterns when that finds nothing. The package-private helpers expose
 * base-adapter state under the names this package uses.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;

public class LiveFaceContourPaletteAdapter extends FaceContourPaletteAdapter {

    /**
     * Only picks the feature named in the none row's description: CONTOUR gives the contour
     * pattern feature, any other value, null included, gives highlight.
     */
    private final ItemSubType subType;

    LiveFaceContourPaletteAdapter(Activity activity, ItemSubType subType) {
        // values() lists the factories in ordinal order; the bind below compares the holder's view
        // type with PALETTE.ordinal().
        super(activity, Arrays.asList(ViewType.values()));
        this.subType = subType;
    }


    @Override
    public void onBindViewHolder(final PaletteViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind so a recycled holder does not keep the previous row's selected state.
        holder.setSelected(isSelected(position));
        if (isNoneItem(position)) {
            final Resources resources = AppContext.get().getResources();
            final String feature;
            if (subType == ItemSubType.CONTOUR) {
                feature = AccessibilityHelper.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN);
            } else {
                feature = AccessibilityHelper.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_HIGHLIGHT);
            }
            // The three strings are joined with no separator added here.
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) + feature + resources.getString(R.string.accessibility_button));
        }else if(holder.getViewType() == ViewType.PALETTE.ordinal()){
            final PaletteItem paletteItem = getItem(position);
            // Same luxury rule as the eye shadow list; for other palettes applyBackground puts the
            // layout's original backgrounds back on recycled holders.
            final boolean luxury = SkuController.isLuxurySeries(paletteItem.getSku().getSeriesId());
            LiveEyeShadowPaletteAdapter.applyBackground(holder.itemView.findViewById(R.id.itemName), luxury, R.drawable.bg_item_luxury_template_text);
            LiveEyeShadowPaletteAdapter.applyBackground(holder.itemView.findViewById(R.id.itemBorder), luxury, R.drawable.image_selector_item_sku_series_luxury_selected);
        }
    }

    @Override
    public List<SkuController.PatternData> getTextures(final SkuController sku) {
        // -1 means nothing or the none row is selected; then the result is an empty list, not the
        // default patterns.
        final int indexOfContour = getPaletteIndex();
        if (indexOfContour == -1) {
            return Collections.emptyList();
        }

        final List<SkuController.PatternData> list = new ArrayList<>();

        // For an sku with HIGHLIGHT among its subtypes the query asks for positions HIGHLIGHT and
        // CONTOUR combined with HIGHLIGHT; for any other sku, CONTOUR and the same combined
        // position.
        final int left = sku.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
        final int right = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        // The guid and series name come from the selected palette row, while each PatternData
        // below takes its id from the sku argument. The list is cast without a type check, so
        // every entry must be a String for the loop to run.
        final List<String> filenameWithExtensionList = (List) PanelDataCenter.queryByPosition(getItem(indexOfContour).getSku().getData().getGuid(),
                getItem(indexOfContour).getSku().getSeriesName(), Arrays.asList(left, right), null).getNames();

        if (!CollectionUtils.isEmpty(filenameWithExtensionList)) {
            for (final String fileName : filenameWithExtensionList) {
                list.add(new SkuController.PatternData(sku.getSkuId(), fileName));
            }
        }

        // A null or empty name list ends here with the sku's default patterns.
        if (list.isEmpty()) {
            // when everything go wrong, go back to default filename
            return sku.getDefaultPatterns();
        }

        return list;
    }

    /** Whether the row at the position is the selected one. */
    boolean isSelected(int position) {
        return isItemSelected(position);
    }

    /** The selected row when it is a palette row, -1 when nothing or the none row is selected. */
    int getPaletteIndex() {
        // getTextures treats this -1 as having no textures to apply.
        return hasNonDefaultSelection() ? getSelectedPosition() : -1;
    }

    /** The position of the palette's header row, -1 when the palette is not listed. */
    int getParentPosition(String paletteGuid) {
        return indexOfPalette(paletteGuid);
    }

    /**
     * NONE, PALETTE and SUB_PALETTE rows; the default label shares the NONE branch, so every
     * constant yields a holder.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
        NONE,
        PALETTE,
        SUB_PALETTE;

        public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
            return createHolder(inflater, parent);
        }

        public PaletteViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
            switch (this) {
                default:
                case NONE:
                    return new PaletteViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_color_none_accessibility:R.layout.item_color_none, parent, false));
                case PALETTE:
                    final View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_template_live_contour_accessibility:R.layout.item_template_live_contour, parent, false);
                    // The second argument is true only when accessibility mode is off.
                    return new PaletteViewHolder(view, !ConsultationModeUnit.isAccessibilityOn());
                case SUB_PALETTE:
                    // Sub-palette rows use the plain constructor, with no second argument.
                    return new PaletteViewHolder(LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_template_face_contour_sub_palette_accessibility:R.layout.item_template_face_contour_sub_palette, parent, false));
            }
        }
    }
}
