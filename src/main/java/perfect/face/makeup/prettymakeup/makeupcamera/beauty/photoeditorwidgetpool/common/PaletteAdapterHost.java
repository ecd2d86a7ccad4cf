package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * List adapter of pattern rows shown in a fragment's grid.
 */
public abstract class PaletteAdapterHost<ITEM extends PaletteAdapterHost.PatternItemBase, VH extends PaletteAdapterHost.PatternHolderBase> extends ListAdapter<ITEM, VH> {
    private final Fragment fragment;
    private final RecyclerView gridView;

    public PaletteAdapterHost(final Fragment fragment, final RecyclerView gridView, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        super(fragment.getActivity(), viewTypeFactory);
        this.fragment = fragment;
        this.gridView = gridView;
    }

    public final Fragment getFragment() {
        return fragment;
    }

    public final RecyclerView getGridView() {
        return gridView;
    }

    /**
     * View type of the default ("none") row.
     */
    protected abstract int getDefaultViewType();

    /**
     * Replaces the rows; the selection is kept only while it still points into the list.
     */
    public void updateItems(final List<? extends ITEM> items) {
        if (getSelectedPosition() >= items.size()) {
            clearSelection();
        }
        replaceItems(items);
    }

    public static class PatternHolderBase extends BaseRecyclerAdapter.BaseViewHolder {
        public PatternHolderBase(final View itemView) {
            super(itemView);
        }

        public PatternHolderBase(final View itemView, final boolean isAutoSetSelection) {
            super(itemView, isAutoSetSelection);
        }
    }

    public static class PatternItemBase implements ListAdapter.ListItem {
        private final SkuController.PatternData pattern;

        public PatternItemBase(final SkuController.PatternData pattern) {
            this.pattern = pattern;
        }

        public final SkuController.PatternData getPattern() {
            return pattern;
        }

        /**
         * The guid of the row's pattern.
         */
        public String getGuid() {
            return pattern.getData().getGuid();
        }
    }
}
