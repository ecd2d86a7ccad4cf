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

/**
 * Pattern list whose first item is the default "None" entry.
 */
class EyelashesPatternAdapter extends FragmentColorAdapter {

    static class EyelashesPatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        EyelashesPatternViewHolder(View view) {
            super(view);
        }
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<EyelashesPatternViewHolder> {
        NONE {
            @Override
            public EyelashesPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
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
     * Puts the default item at index 0 and then one item per pattern, in input order; an empty
     * input yields just the default item.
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
        EyelashesPatternItem() {}

        EyelashesPatternItem(SkuController.PatternData body) {
            super(body);
        }
    }

    protected EyelashesPatternItem createItem(SkuController.PatternData body) {
        return new EyelashesPatternItem(body);
    }

    @Override
    protected PaletteAdapterHost.PatternItemBase createPatternItem(SkuController.PatternData body) {
        return createItem(body);
    }

    /**
     * Every overload casts to EyelashesPatternViewHolder and passes to the typed bind, so
     * whichever overload the superclass calls, binding is the same.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((EyelashesPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(PaletteAdapterHost.PatternHolderBase holder, int position) {
        onBindViewHolder((EyelashesPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.BaseViewHolder holder, int position) {
        onBindViewHolder((EyelashesPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.BaseViewHolder holder, int position) {
        onBindViewHolder((EyelashesPatternViewHolder) holder, position);
    }

    /**
     * The base bind runs first, then the pattern is set on the holder.
     */
    public void onBindViewHolder(EyelashesPatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        EyelashesPatternItem item = (EyelashesPatternItem) getItem(position);
        holder.setPattern(item.getData());
    }

    /**
     * PATTERN is the fallback view type.
     */
    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // NONE is used only for the default position, and only when that item's pattern is
        // selectable; a null item or an unselectable pattern gets PATTERN.
        if(getItem(position)!=null && ((EyelashesPatternItem) getItem(position)).getPattern().isSelectable())
        return (isDefaultAt(position) ? ViewType.NONE :ViewType.PATTERN).ordinal();
        else
        return ViewType.PATTERN.ordinal();

    }
}
