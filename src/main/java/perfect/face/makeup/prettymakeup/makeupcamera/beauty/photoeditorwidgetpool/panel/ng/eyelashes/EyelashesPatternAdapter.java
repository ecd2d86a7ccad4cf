/*
 * Recycler adapter for eyelash patterns, built on FragmentColorAdapter, with a "None" item in
 * front. buildItems turns a list of pattern data into adapter items with that default first.
 * Binding runs the base bind and then hands the item's pattern to the holder. The view type comes
 * from both the position and whether the item's pattern is selectable.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;

class EyelashesPatternAdapter extends FragmentColorAdapter<EyelashesPatternAdapter.EyelashesPatternItem, EyelashesPatternAdapter.EyelashesPatternViewHolder> {

    static class EyelashesPatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        EyelashesPatternViewHolder(View view) {
            super(view);
        }
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<EyelashesPatternViewHolder> {
        NONE {
            @Override
            public EyelashesPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The leading item uses the original-feature layout, and every other item uses
                // item_pattern_feature.
                return new EyelashesPatternViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_original_feature, parent, false));
            }
        },

        PATTERN {
            @Override
            public EyelashesPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new EyelashesPatternViewHolder(view);
            }
        }
    }

    EyelashesPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    /**
     * Returns a new list: defaultItem at index 0, then one item per pattern in input order. An
     * empty input gives a one-item list.
     */
    List<EyelashesPatternItem> buildItems(List<SkuController.PatternData> patterns) {
        List ret = new ArrayList<>();
        ret.add(defaultItem); // the "None" pattern
        for (SkuController.PatternData pattern : patterns) {
            ret.add(createItem(pattern));
        }
        return ret;
    }

    static class EyelashesPatternItem extends PaletteAdapterHost.PatternItemBase {
        EyelashesPatternItem() {
            // With no argument the item wraps PatternData.NONE.
            this(SkuController.PatternData.NONE);
        }

        EyelashesPatternItem(SkuController.PatternData body) {
            super(body);
        }

        SkuController.PatternData getPatternData() {
            return getPattern();
        }
    }

    protected EyelashesPatternItem createItem(SkuController.PatternData body) {
        return new EyelashesPatternItem(body);
    }

    @Override
    protected EyelashesPatternItem createPatternItem(SkuController.PatternData body) {
        // Delegates to createItem, so an override of createItem also changes the items the base
        // adapter creates.
        return createItem(body);
    }

    /**
     * The base bind runs first, then the pattern is set on the holder. The adapter is typed on
     * EyelashesPatternViewHolder, so this is the one bind every caller reaches.
     */
    @Override
    public void onBindViewHolder(EyelashesPatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        EyelashesPatternItem item = getItem(position);
        holder.bindPattern(item.getPattern());
    }

    /**
     * Position of the item with the pattern guid, or -1.
     */
    int indexOfItem(String patternGuid) {
        // Matches on each item's own guid. TextUtils.equals treats two nulls as equal, so a null
        // guid can match.
        for (int i = 0; i < getItemCount(); i++) {
            if (android.text.TextUtils.equals(getItem(i).getGuid(), patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected int getDefaultViewType() {
        // PATTERN is the fallback type the base adapter gets.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // NONE is used only at the default position and only when its item is non-null with a
        // selectable pattern; otherwise PATTERN is used. A default item whose pattern is not
        // selectable therefore gets the item_pattern_feature layout.
        if(getItem(position)!=null && getItem(position).getPattern().isSelectable())
        return (isDefaultAt(position) ? ViewType.NONE :ViewType.PATTERN).ordinal();
        else
        return ViewType.PATTERN.ordinal();

    }
}
