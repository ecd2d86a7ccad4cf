/*
 * Binds the live eye shadow list: the ViewType factories build each row's holder, and each bind
 * lets the base adapter fill the row before adding selection and extras. The none row gets a
 * spoken description built from three resource strings. Palette rows get luxury or original
 * backgrounds through applyBackground, which the face contour adapter also calls. Row layouts
 * depend on the accessibility flag read when a holder is created, so a holder keeps that layout
 * for as long as it exists.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.AppContext;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.Arrays;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;

public class LiveEyeShadowPaletteAdapter extends EyeShadowPaletteAdapter {

    LiveEyeShadowPaletteAdapter(final Activity activity) {
        // values() lists the factories in ordinal order; the bind below tells palette rows apart
        // by comparing the holder's view type with PALETTE.ordinal().
        super(activity, Arrays.asList(ViewType.values()));
    }


    @Override
    public void onBindViewHolder(final EyeShadowViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Selection is set on every bind, not only when it changes, so a recycled holder does not
        // carry over the selected state of the row it showed before.
        holder.setSelected(isSelected(position));
        if (isNoneItem(position)) {
            final Resources resources = AppContext.get().getResources();
            // The three strings are joined with no separator added here: turn-off text, then the
            // eye shadow feature name, then button text, so any spacing has to come from the
            // resources themselves.
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) +
                    AccessibilityHelper.getFeatureDescription(SkuBeautyMode.FeatureMode.EYE_SHADOW) + resources.getString(R.string.accessibility_button));
        } else if (holder.getViewType() == ViewType.PALETTE.ordinal()) {
            final EyeShadowItem item = getItem(position);
            // Luxury series get their own backgrounds; other palettes get the layout's original
            // backgrounds back, so a recycled holder does not keep the luxury look.
            final boolean luxury = SkuController.isLuxurySeries(item.getSku().getSeriesId());
            // Either view may be absent from the inflated layout; applyBackground then does
            // nothing for it.
            final View nameView = holder.itemView.findViewById(R.id.itemName);
            final View border = holder.itemView.findViewById(R.id.itemBorder);
            applyBackground(nameView, luxury, R.drawable.bg_item_luxury_template_text);
            applyBackground(border, luxury, R.drawable.image_selector_item_sku_series_luxury_selected);
        }
    }

    /** Gives the view the luxury background, or the layout's own one back (a missing view is skipped). */
    static void applyBackground(final View view, final boolean luxury, final int luxuryResId) {
        if (view == null) {
            return;
        }
        // The original background is kept as a tag on the view itself under the R.id.itemName key,
        // so the name view and the border each remember their own original although both use the
        // same key.
        Object saved = view.getTag(R.id.itemName);
        if (saved == null) {
            // Wrapping in a one-element array lets a null original background be remembered too:
            // the tag is then non-null, and a later call restores null instead of saving the
            // current luxury drawable as the original.
            saved = new Drawable[]{view.getBackground()};
            view.setTag(R.id.itemName, saved);
        }
        if (luxury) {
            // The original was captured just above, before this swap, so a holder first bound to a
            // luxury palette can still be restored later.
            view.setBackgroundResource(luxuryResId);
        } else {
            // Puts back whatever the first call saved, null included.
            view.setBackground(((Drawable[]) saved)[0]);
        }
    }

    /**
     * One constant per row kind; the sub-palette kinds differ only in how many colors their layout
     * holds, from one to five.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<EyeShadowViewHolder> {
        /**
         * None item
         */
        NONE,
        /**
         * Palette
         */
        PALETTE,

        /**
         * Sub-palette with one color
         */
        SUB_PALETTE_COLOR_1,
        /**
         * Sub-palette with two colors
         */
        SUB_PALETTE_COLOR_2,
        /**
         * Sub-palette with three colors
         */
        SUB_PALETTE_COLOR_3,

        /**
         * Sub-palette with four colors
         */
        SUB_PALETTE_COLOR_4,
        /**
         * Sub-palette with five colors
         */
        SUB_PALETTE_COLOR_5;

        @Override
        public EyeShadowViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
            return createHolder(inflater, parent);
        }

        public EyeShadowViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
            switch (this) {
                default:
                case NONE:
                    // The default label shares the NONE branch, so the switch always returns a
                    // holder. Only this branch uses the passed inflater; the others inflate from
                    // the parent's context.
                    return new EyeShadowViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_color_none_accessibility:R.layout.item_color_none, parent, false));
                case SUB_PALETTE_COLOR_1:
                    return new EyeShadowSubViewHolder(LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_palette_sku_1_color_cm_accessibility: R.layout.item_palette_sku_1_color_cm, parent, false));
                case SUB_PALETTE_COLOR_2:
                    return new EyeShadowSubViewHolder(LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_palette_sku_2_color_cm_accessibility:R.layout.item_palette_sku_2_color_cm, parent, false));
                case SUB_PALETTE_COLOR_3:
                    return new EyeShadowSubViewHolder(LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_palette_sku_3_color_cm_accessibility:R.layout.item_palette_sku_3_color_cm, parent, false));
                case SUB_PALETTE_COLOR_4:
                    return new EyeShadowSubViewHolder(LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_palette_sku_4_color_cm_accessibility:R.layout.item_palette_sku_4_color_cm, parent, false));
                case SUB_PALETTE_COLOR_5:
                    return new EyeShadowSubViewHolder(LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_palette_sku_5_color_cm_accessibility:R.layout.item_palette_sku_5_color_cm, parent, false));
                case PALETTE:
                    View view = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_template_live_eye_shadow_accessibility:R.layout.item_template_live_eye_shadow, parent, false);
                    // The palette holder's second argument is true only when accessibility mode is
                    // off.
                    return new EyeShadowViewHolder(view, !ConsultationModeUnit.isAccessibilityOn());
            }
        }
    }
}
