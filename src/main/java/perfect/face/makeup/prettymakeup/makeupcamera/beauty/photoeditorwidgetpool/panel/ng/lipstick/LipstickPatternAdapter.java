/*
 * Builds the lipstick pattern lists. Each PatternData is wrapped in a PatternItem, in iteration
 * order, and installed with replaceItems, while subclasses supply the view type factories. Generic
 * is the single-layout variant: every row uses the PATTERN layout, and its text view shows the
 * localized name of the pattern's type.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.lipstick;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternHolderBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternItemBase;

abstract class LipstickPatternAdapter
        extends PaletteAdapterHost<LipstickPatternAdapter.PatternItem, LipstickPatternAdapter.PatternViewHolder>
{
    LipstickPatternAdapter(final Fragment fragment,
                           final RecyclerView recyclerView,
                           final List<? extends BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder>> viewTypeFactories,
                           final Iterable<PatternData> patternDataList)
    {
        // The base must be set up before replaceItems installs the rows. No default or "none" item
        // is added, so row positions match the iteration order of patternDataList.
        super(fragment, recyclerView, viewTypeFactories);

        final List<PatternItem> downloadItems = new ArrayList<>();
        for (final PatternData pattern : patternDataList)
        {
            downloadItems.add(new PatternItem(pattern));
        }

        replaceItems(downloadItems);
    }

    public static final class PatternItem extends PatternItemBase
    {
        PatternItem(final PatternData pattern)
        {
            super(pattern);
        }
    }

    public static class PatternViewHolder extends PatternHolderBase
    {
        PatternViewHolder(final View rootView)
        {
            super(rootView);
        }
    }

    /**
     * Every row uses one layout, so its only view type has ordinal 0, matching the single factory
     * passed to the base.
     */
    static class Generic extends LipstickPatternAdapter
    {
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder>
        {
            PATTERN
            {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_lipstick, parent, false);
                    return new PatternViewHolder(view);
                }
            }
        }

        Generic(final Fragment fragment,
                final RecyclerView recyclerView,
                final Iterable<PatternData> patternDataList)
        {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), patternDataList);
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Ignores position, so no default row gets a separate layout in this variant.
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public void onBindViewHolder(final PatternViewHolder holder, final int position)
        {
            super.onBindViewHolder(holder, position);
            // The name resource is looked up by the pattern type name of the pattern data.
            final PatternItem item = getItem(position);
            // Looked up on every bind, so item_pattern_lipstick must contain this id or the
            // setText call fails.
            final TextView itemTextView = holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            itemTextView.setText(
                    Globals.getContext().getString(PanelDataCenter.getPatternNameRes(
                            item.getPattern().getData().getPatternType().name()))
            );
        }
    }
}
