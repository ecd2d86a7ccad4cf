/*
 * Adapts eyelash color skus into a palette whose first row is a default "none" entry. setItems
 * converts the skus to ColorItems, puts the default item in front and replaces the contents, and
 * getItemViewType then maps the default row to the NONE layout and the rest to COLOR. On each
 * bind, a row's serial text is colored from the first pattern name found in the database for its
 * sku, its name is shown when non-empty, the selection marker follows getSelectedPosition(), and
 * row 0 gets a spoken description. Layouts switch to accessibility variants when
 * ConsultationModeUnit.isAccessibilityMode() is true at holder creation.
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory;

class OneBrandLiveEyelashesPaletteAdapter
    extends DefaultItemColorAdapter<ColorItem, OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder>
{
    OneBrandLiveEyelashesPaletteAdapter(Activity activity)
    {
        super(activity, Arrays.asList(OneBrandLiveEyelashesPaletteAdapter.ViewType.values()));
    }

    @Override
    public void setItems(Iterable<ColorSku> items)
    {
        List list = toItems(items);
        // The default item always comes first
        list.add(0, defaultItem);
        // Positions shift by one, so the sku at index k of items is bound at position k+1.
        replaceItems(list);
    }

    @Override
    public void onBindViewHolder(EyelashViewHolder viewHolder, int position)
    {
        super.onBindViewHolder(viewHolder, position);

        ColorItem item = getItem(position);
        // The color comes from resolveItemColor, which queries the database for the sku's pattern
        // on every bind.
        viewHolder.applySerialTextColor(new YMKPrimitiveData.ColorValue(resolveItemColor(item.getSku()).getColor()));
        viewHolder.setItemName(getItemName(item));
        // An empty name collapses the name view with GONE, so it takes no space, rather than
        // leaving a blank INVISIBLE gap.
        viewHolder.setNameVisibility(TextUtils.isEmpty(getItemName(item)) ? View.GONE : View.VISIBLE);
        viewHolder.setSerialVisibility(position == getSelectedPosition() ? View.VISIBLE : View.GONE);
        // Position 0 holds the default item placed there by setItems, so its description announces
        // turning eyelashes off; the three strings are joined without separators.
        if (position == 0)
        {
            Resources resources = AppContext.getContext().getResources();
            viewHolder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) + resources
                .getString(R.string.accessibility_eye_lashes) + resources.getString(R.string.accessibility_button));
        }
    }

    /**
     * The name of the sku item behind this row; empty when the row has no item, as the default
     * row does.
     */
    private static String getItemName(ColorItem item)
    {
        SkuMetadata.ItemInfo info = item.getSku().getItemInfo();
        return info != null && info.getName() != null ? info.getName() : "";
    }

    private static YMKPrimitiveData.Pattern resolveItemColor(ColorSku sku)
    {
        // The sku's pattern id is matched with a null source type, and the first result, cast to
        // String, is taken as the pattern name.
        List patterns = ColorPatternRepository.ColorPatternQuery
            .query(AppContextHolder.getReadableDatabase(), sku.getPatternId(), (YMKPrimitiveData.SourceType) null);

        // With no matching row, an empty name is passed to PanelDataCenter.fromName.
        String patternName = CollectionUtils.isEmpty(patterns) ? "" : (String) patterns.get(0);

        return PanelDataCenter.fromName(patternName);
    }

    @Override
    protected ColorItem createColorItem(ColorSku sku)
    {
        return new ColorItem(sku);
    }

    @Override
    public int getItemViewType(int position)
    {
        // The default row gives NONE (ordinal 0) and every other row gives COLOR (ordinal 1),
        // matching the order of ViewType.values() passed to the constructor.
        return (isDefaultItemAt(position) ? OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE
            : OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR).ordinal();
    }

    enum ViewType
        implements ViewTypeFactory<OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder>
    {
        NONE {
            @Override
            public OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder(
                    inflater.inflate(
                        ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none,
                        parent,
                        false
                    )
                );
            }
        },

        COLOR {
            @Override
            public OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder(
                    inflater.inflate(
                        ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_live_sku_eyelash_accessibility_palette
                            : R.layout.item_live_sku_eyelash_palette,
                        parent,
                        false
                    )
                );
            }
        };
    }


    static class EyelashViewHolder extends ColorViewHolder
    {
        private final TextView nameText;
        private final View newIcon;
        private final View closeIcon;

        public EyelashViewHolder(View itemView)
        {
            super(itemView);

            nameText = (TextView) findView(R.id.panel_beautify_template_name);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            // The close and new icons are hidden once at creation and are not touched by the
            // adapter's binding, so eyelash rows show neither.
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        /** Widened here so the adapter can color the serial text of its own rows. */
        @Override
        protected void applySerialTextColor(YMKPrimitiveData.ColorValue color)
        {
            super.applySerialTextColor(color);
        }

        public void setItemName(CharSequence itemName)
        {
            // Each name set on a row is logged at debug level under the tag "eyelash".
            Log.d("eyelash", "itemName: " +itemName);
            nameText.setText(itemName);
        }

        private void setNameVisibility(int visibility)
        {
            if (nameText != null)
            {
                nameText.setVisibility(visibility);
            }
        }
    }
}
