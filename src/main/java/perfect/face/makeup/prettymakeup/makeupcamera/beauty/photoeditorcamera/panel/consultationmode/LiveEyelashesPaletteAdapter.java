/*
 * Binds the live eyelash list, where one default row turns the effect off and every other row
 * stands for an sku. getItemViewType splits rows into NONE and COLOR, the ViewType factories
 * inflate the layout for each kind according to the accessibility flag, and onBindViewHolder fills
 * the EyelashViewHolder with name, name visibility, selection and, for the default row, a spoken
 * description. findPanelData and getTemplateInfo are static lookups that start from an sku's
 * pattern id.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

public class LiveEyelashesPaletteAdapter extends DefaultItemColorAdapter<BaseColorAdapter.ColorItem, LiveEyelashesPaletteAdapter.EyelashViewHolder> {
    LiveEyelashesPaletteAdapter(final Activity context) {
        // All ViewType values in ordinal order, the same numbers getItemViewType returns.
        super(context, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(final EyelashViewHolder holder, final int i) {
        super.onBindViewHolder(holder, i);
        final BaseColorAdapter.ColorItem item = getItem(i);
        // Every bind, the default row included, runs a database query through findPanelData.
        final YMKPrimitiveData.PanelData panelData = findPanelData(item.getSku());
        holder.setItemName(panelData.getName());
        // The name that stays on screen is the sku item's name from getItemName, which replaces
        // the panel data name set on the line above.
        holder.setItemName(getItemName(item));
        // An empty name sets the name view to GONE, so the row keeps no space for it.
        holder.setNameVisibility(TextUtils.isEmpty(getItemName(item)) ? View.GONE : View.VISIBLE);
        // Selection is recomputed from getSelectedPosition on each bind, so a recycled row drops a
        // stale selected state.
        holder.itemView.setSelected(i == getSelectedPosition());
        if (isDefaultItemAt(i)) {
            final Resources resources = AppContext.get().getResources();
            // Only the default row gets a description here; the three strings are joined with no
            // separator added.
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) +
                    resources.getString(R.string.accessibility_eye_lashes) +  resources.getString(R.string.accessibility_button));
        }
    }
    /**
     * The name of the sku item behind this row; empty when the row has no item, as the none row
     * does.
     */
    private static String getItemName(final BaseColorAdapter.ColorItem item) {
        // A null item info or a null name both become "", which the bind turns into a hidden name
        // view.
        final SkuMetadata.ItemInfo info = item.getSku().getItemInfo();
        return info != null && info.getName() != null ? info.getName() : "";
    }

    public static YMKPrimitiveData.PanelData findPanelData(final SkuController.ColorSku sku) {
        // Asks the readable database for the template names of the sku's pattern id, with no
        // source-type filter.
        final List<String> templateNames = ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getReadableDatabase(), sku.getPatternId(), (YMKPrimitiveData.SourceType) null);
        // Only the first template name is used; with none found, the lookup is given an empty
        // string.
        return PanelDataCenter.getPanelData(CollectionUtils.isEmpty(templateNames) ? "" : templateNames.get(0));
    }

    /** The eyelash pattern of the sku (its thumbnail is the row's picture); the default pattern when it has none. */
    public static YMKPrimitiveData.Pattern getTemplateInfo(final SkuController.ColorSku sku) {
        // Looked up by the same pattern id that findPanelData uses.
        final YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(sku.getPatternId());
        return pattern != null ? pattern : YMKPrimitiveData.Pattern.DEFAULT;
    }
    @Override
    protected BaseColorAdapter.ColorItem createColorItem(final SkuController.ColorSku sku) {
        // A plain ColorItem wrapping the sku, with no extra state.
        return new BaseColorAdapter.ColorItem(sku);
    }

    @Override
    public int getItemViewType(int i) {
        // The default row gives NONE, ordinal 0, and every other row gives COLOR, ordinal 1,
        // matching the order of the factories handed to the base adapter.
        return (isDefaultItemAt(i) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    static class EyelashViewHolder extends BaseColorAdapter.ColorViewHolder {
        private final TextView nameView;
        private final View closeIcon;
        private final View newIcon;

        public EyelashViewHolder(View itemView) {
            super(itemView);
            // The two icons are used without null checks, so both the none and the color layouts
            // must contain the close and new icon views.
            nameView = this.findView(R.id.panel_beautify_template_name);
            closeIcon=this.findView(R.id.panel_beautify_template_close_icon);
            // Both icons are hidden once, when the holder is built; binding does not touch them
            // again.
            closeIcon.setVisibility(View.GONE);
            newIcon = this.findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setItemName(final CharSequence itemName) {
            // Logs each name set, at debug level under the tag "eyelash".
            Log.d("eyelash", "itemName: " + itemName);
            nameView.setText(itemName);
        }

        public final void setNameVisibility(final int visibility) {
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }
    }

    public enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<EyelashViewHolder> {
        NONE,
        COLOR;

        public EyelashViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
            return createHolder(inflater, parent);
        }

        public EyelashViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
            switch (this) {
                default:
                case NONE:
                    // The default label shares the NONE branch, so the switch always returns a
                    // holder.
                    return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_color_none_accessibility:R.layout.item_color_none, parent, false));

                case COLOR:
                    // The accessibility flag is read at creation, so holders built earlier keep
                    // the layout they were inflated with.
                    return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityOn()?R.layout.item_live_sku_eyelash_accessibility_palette: R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        }
    }
}
