package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;

import java.util.Arrays;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

/**
 * Adapter for eye shadow patterns, with a single PATTERN view type used as the default.
 */
final class EyeShadowPatternAdapter extends PaletteAdapterHost<EyeShadowPatternAdapter.PatternItem, EyeShadowPatternAdapter.PatternViewHolder> {
    EyeShadowPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(EyeShadowPatternAdapter.PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(this.getItem(position).getPatternData());
    }

    @Override
    protected int getDefaultViewType() {
        // Default view type is the ordinal of PATTERN, which is 0 as the only constant.
        return EyeShadowPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @Override
    public String toString() {
        // The activated form also prints the selected item; both forms list every item by display
        // name.
        return this.isActivated() ? "{ activated=" + this.getSelectedItem() + ", mItems=" + Joiner.on(", ").join(this.items) + " }" : "{ mItems=" + Joiner.on(", ").join(this.items) + " }";
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_edit, parent, false);
                return new PatternViewHolder(v);
            }
        };
    }

    public static final class PatternItem extends PaletteAdapterHost.PatternItemBase {
        PatternItem(SkuController.PatternData patternData) {
            super(patternData);
        }

        @Override
        public String toString() {
            return this.getDisplayName();
        }

        /**
         * Pattern items always report themselves as not selectable.
         */
        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    static class PatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }
}
