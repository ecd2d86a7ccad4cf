/*
 * Drives the wig pattern list. buildItems puts the base's default "none" item first, followed by
 * one PatternItem per PatternData, and setItems installs such a list. getItemViewType sends
 * default positions to the NONE layout and every other position to PATTERN, whose holder binds the
 * pattern and shows a name label. onBindViewHolder hands each row to the holder's bindItem, so
 * only name holders do extra work. findDefaultViewPosition picks the first non-COLORED pattern
 * row, falling back to PatternData.DEFAULT.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.wig;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuCatalog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternHolderBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternItemBase;

class WigPatternAdapter extends FragmentColorAdapter<WigPatternAdapter.PatternItem, WigPatternAdapter.PatternViewHolder>
{
    WigPatternAdapter(final Fragment fragment, final RecyclerView rv)
    {
        super(fragment, rv, Arrays.asList(ViewType.values()));
    }

    @Override
    protected PatternItem createItem(final PatternData pattern)
    {
        return new PatternItem(pattern);
    }

    public final List<PatternItem> buildItems(final List<PatternData> patterns)
    {

        final List<PatternItem> items = new ArrayList<>();
        // The default item always comes first, so an empty pattern list still yields a one-row
        // list.
        items.add(defaultItem);

        for (final PatternData pattern : patterns)
        {
            items.add(createItem(pattern));
        }

        return items;
    }

    /**
     * The wig colours the controller offers, in its order, as the colour list shows them.
     */
    public final List<perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku> buildColorItems(
            final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController controller)
    {
        // A shallow copy, so changing the returned list does not change the controller's list.
        return new ArrayList<>(controller.getColorSkus());
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position)
    {
        super.onBindViewHolder(holder, position);
        // Which bindItem runs depends on the holder's class: the plain holder does nothing, while
        // PatternNameViewHolder binds the pattern and its name.
        holder.bindItem(this, getItem(position));
    }

    @Override
    protected int getDefaultViewType()
    {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position)
    {
        ViewType viewType = ViewType.PATTERN;
        // The base decides which rows count as default. The ordinals must match the constructor's
        // list order, where NONE is 0 and PATTERN is 1.
        if (isDefaultAt(position))
        {
            viewType = ViewType.NONE;
        }

        return viewType.ordinal();
    }

    static class PatternViewHolder extends PatternHolderBase
    {
        PatternViewHolder(final View rootView)
        {
            super(rootView);
        }

        void bindItem(final WigPatternAdapter adapter, final PatternItem item)
        {
            // The "none" item needs nothing beyond the base binding.
        }

        static private class PatternNameViewHolder extends PatternViewHolder
        {
            /**
             * Field initializers run after super(rootView) returns, so findView can already search
             * the root view here.
             */
            final private TextView nameView = (TextView) findView(R.id.panel_beautify_template_item_name);

            PatternNameViewHolder(final View rootView)
            {
                super(rootView);
            }

            @Override
            void bindItem(WigPatternAdapter adapter, PatternItem item)
            {
                bindPattern(item.getPattern());
                final String skuName = getDisplayName(item);
                nameView.setText(skuName);
                // The label is hidden when the name is empty, or when the row is activated and
                // shows an own pattern. For example, an activated downloaded pattern hides its
                // name, while an activated SKU pattern keeps it.
                final int visibility =
                        TextUtils.isEmpty(skuName) || (itemView.isActivated() &&
                                isOwnPattern(item.getPattern().getData()))
                                ? View.GONE
                                : View.VISIBLE;

                nameView.setVisibility(visibility);
            }

            /**
             * Returns an empty string, rather than throwing, when the pattern has no name or
             * the SKU cannot be found.
             */
            static String getDisplayName(final PatternItem item)
            {
                try
                {
                    // Boolean.TRUE.equals treats a null isSkuItem as false. requireNonNull turns a
                    // missing SKU into an exception, which the catch below turns into "".
                    return Boolean.TRUE.equals(item.getPattern().getData().isSkuItem())
                        ? Objects.requireNonNull(SkuCatalog.findSku(item.getPattern().getSkuGuid(), BeautyMode.WIG)).getName()
                          : item.getPattern().getData().getNames().getDefault();
                }
                catch (Exception e)
                {
                    return "";
                }
            }

            /**
             * Preset, custom and downloaded patterns, as opposed to patterns of a SKU.
             */
            static boolean isOwnPattern(final YMKPrimitiveData.Pattern pattern)
            {
                // A null or any other source type makes every comparison false, so the method
                // returns false.
                final YMKPrimitiveData.SourceType sourceType = pattern.getSourceType();
                return sourceType == YMKPrimitiveData.SourceType.DEFAULT
                        || sourceType == YMKPrimitiveData.SourceType.CUSTOM
                        || sourceType == YMKPrimitiveData.SourceType.DOWNLOAD;
            }
        }
    }

    static class PatternItem extends PatternItemBase
    {
        private PatternItem(final PatternData pattern)
        {
            super(pattern);
        }
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder>
    {
        NONE
                {
                    @Override
                    public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final int layoutId = R.layout.item_color_feature_none;
                        return new PatternViewHolder(inflater.inflate(layoutId, parent, false));
                    }
                },

        PATTERN
                {
                    @Override
                    public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final int layoutId = R.layout.item_pattern_wig;
                        return new PatternViewHolder.PatternNameViewHolder(inflater.inflate(layoutId, parent, false));
                    }
                }
    }

    public void setItems(final List<? extends PatternItem> items)
    {
        // No default row is added here, unlike buildItems, which always starts its list with one.
        replaceItems(items);
    }

    /**
     * Removes the selection highlight from the rows.
     */
    void clearHighlight()
    {
        clearSelection();
    }

    int getPatternViewType()
    {
        return ViewType.PATTERN.ordinal();
    }

    /**
     * The pattern used when none is chosen; see {@link #findDefaultViewPosition()}.
     */
    PatternData getDefaultPattern()
    {
        // Delegates, so both names give the same result.
        return findDefaultViewPosition();
    }

    PatternData findDefaultViewPosition()
    {
        // Scans every row. Rows whose type equals getDefaultViewType are PATTERN rows, so the NONE
        // row is skipped. For example, rows [none, COLORED, other] return the third row's pattern,
        // and with no match the method returns PatternData.DEFAULT.
        for (int i = 0; i < getItemCount(); i++)
        {
            if (getItemViewType(i) == getDefaultViewType() &&
                    (getItem(i).getPattern().getData().getWigModelMode()
                            != YMKPrimitiveData.WigModelMode.COLORED))
            {
                return getItem(i).getPattern();
            }
        }
        return PatternData.DEFAULT;
    }
}
