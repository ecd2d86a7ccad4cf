package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * List adapter of pattern rows shown in a fragment's grid.
 */
public abstract class PaletteAdapterHost<ITEM extends PaletteAdapterHost.PatternItemBase, VH extends PaletteAdapterHost.PatternHolderBase> extends GridHolders<ITEM, VH> {
    private final Fragment fragment;
    private final RecyclerView gridView;

    public PaletteAdapterHost(final Fragment fragment, final RecyclerView gridView, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        // Build this adapter while the fragment is attached. Before that, getActivity() is null
        // and so are the adapter's activity and context.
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
        // Clears the selection only when it is past the end of the new list. With 5 selected and 3
        // new rows it is cleared; with 1 selected it stays on whatever row is now at 1.
        if (getSelectedPosition() >= items.size()) {
            clearSelection();
        }
        replaceItems(items);
    }

    /**
     * Position of the first row whose pattern has the given guid, or -1.
     */
    public final int indexOfGuid(final String patternGuid) {
        return indexOf(patternGuid);
    }

    /** Position of the first row showing the pattern (the same one, or one with the same id), or -1. */
    public int indexOf(final SkuController.PatternData pattern) {
        for (int i = 0; i < getItemCount(); ++i) {
            final SkuController.PatternData rowPattern = getItem(i).getPattern();
            // The identity test also matches two null patterns. Otherwise rows match by pattern
            // id.
            if (rowPattern == pattern || (rowPattern != null && pattern != null && rowPattern.getId().equals(pattern.getId()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Overrides GridHolders.indexOf(String), so indexOfGuid uses this. A null guid matches no row,
     * since equals(null) is false.
     */
    public int indexOf(final String patternGuid) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).getGuid().equals(patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Told to apply the pattern of a row, e.g. after the row's pattern was downloaded.
     */
    public interface Listener {
        void applyPatternAt(int index);
    }

    /**
     * The host of a pattern list: whether it takes input now, and where a chosen row is applied.
     */
    public interface Gate {
        boolean isGateOpen();

        void onPositionSelected(int position);
    }

    public static class PatternHolderBase extends BaseRecyclerAdapter.BaseViewHolder {
        public PatternHolderBase(final View itemView) {
            super(itemView);
        }

        public PatternHolderBase(final View itemView, final boolean isAutoSetSelection) {
            super(itemView, isAutoSetSelection);
        }

        /**
         * Same as {@link #bindPattern}.
         */
        public void bind(final SkuController.PatternData pattern) {
            bindPattern(pattern);
        }

        /**
         * Shows or hides the row's serial number, when the row layout has one.
         */
        public void setSerialVisibility(final boolean visible) {
            final android.view.View serial = findView(R.id.colorItemSerialNumber);
            if (serial != null) {
                // GONE, not INVISIBLE, so a hidden serial number takes no space in the row.
                serial.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Shows the row as selected or not.
         */
        public void setSelected(final boolean selected) {
            itemView.setSelected(selected);
        }

        /**
         * Shows the pattern's thumbnail in the row's image, when the row layout has one.
         */
        public void bindPattern(final SkuController.PatternData pattern) {
            final ImageView imageView = findView(R.id.panel_beautify_template_button_image);
            if (imageView == null) {
                return;
            }
            final String thumbnail = pattern.getData().getThumbnail();
            // The image is cleared for an empty thumbnail so a reused holder does not keep the
            // previous row's picture.
            if (TextUtils.isEmpty(thumbnail)) {
                imageView.setImageDrawable(null);
                return;
            }
            // Loading through the item view ties the request to that view's lifecycle.
            Glide.with(itemView).load(thumbnail).into(imageView);
        }
    }

    public static class PatternItemBase implements ListAdapter.ListItem, GridHolders.Holder {
        private final SkuController.PatternData pattern;

        public PatternItemBase(final SkuController.PatternData pattern) {
            this.pattern = pattern;
        }

        public final SkuController.PatternData getPattern() {
            return pattern;
        }

        /**
         * Same as {@link #getPattern()}.
         */
        public final SkuController.PatternData getData() {
            return pattern;
        }

        /**
         * The guid of the row's pattern.
         */
        public String getGuid() {
            return pattern.getData().getGuid();
        }

        /**
         * Same as {@link #getGuid()}.
         */
        public final String getPatternId() {
            return getGuid();
        }

        /**
         * The id of the row's pattern within its SKU, which effect requests take as the sub SKU id.
         */
        public String getSubSkuId() {
            return pattern.getSubSkuId();
        }

        /**
         * The category of the row's pattern: the pattern's GUID, which names its family (the
         * general eyebrow is "Eyebrow_general").
         */
        public String getCategory() {
            return getGuid();
        }

        /** The style the row applies: its pattern's GUID. */
        public String getStyleId() {
            return getGuid();
        }

        @Override
        public SkuController.SkuProduct<?> getSkuProduct() {
            // The pattern is the product the row's action buttons act on.
            return pattern;
        }

        @Override
        public com.pf.ymk.model.BeautyMode getBeautyMode() {
            return pattern.getBeautyMode();
        }
    }
}
