package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.app.Activity;
import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * List adapter of color rows (palettes), each row possibly backed by a color SKU.
 */
public abstract class PaletteSource<ITEM extends PaletteSource.SourceItem, VH extends PaletteSource.SourceHolder> extends GridHolders<ITEM, VH> {
    /**
     * Fixed at construction; the two-argument constructor sets it to true.
     */
    private final boolean autoSetSelection;

    public PaletteSource(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        this(activity, viewTypeFactory, true);
    }

    public PaletteSource(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory, final boolean isAutoSetSelection) {
        super(activity, viewTypeFactory);
        this.autoSetSelection = isAutoSetSelection;
    }

    /**
     * When false, a click never moves the selection by itself; the listener selects.
     */
    public final boolean isAutoSetSelection() {
        return autoSetSelection;
    }

    @Override
    protected boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
        // With auto-selection on, the base class handles the click as usual.
        if (autoSetSelection) {
            return super.onTrigger(holder);
        }
        // With auto-selection off, the click goes straight to the trigger listener of the holder's
        // view type and the selection is left alone.
        return triggerAny(holder, getTriggerListener(holder.getItemViewType()));
    }

    /**
     * Position of the first row whose palette has the given guid, or -1.
     */
    public final int indexOfGuid(final String paletteGuid) {
        return indexOf(paletteGuid);
    }

    /**
     * Linear scan over all rows. A null guid never matches, since equals(null) is false.
     */
    public int indexOf(final String paletteGuid) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).getPaletteGuid().equals(paletteGuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the first row backed by a color SKU of the same SKU and id, or -1.
     */
    public int indexOf(final SkuController.ColorSku sku) {
        for (int i = 0; i < getItemCount(); ++i) {
            final SkuController.ColorSku rowSku = getItem(i).getSku();
            // The identity check comes first, so a null sku finds the first row that has no SKU.
            // Otherwise both the id and the SKU guid must be equal.
            if (rowSku == sku || (rowSku != null && sku != null && rowSku.getId().equals(sku.getId())
                    && rowSku.getSkuGuid().equals(sku.getSkuGuid()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as {@link #indexOf(SkuController.ColorSku)}.
     */
    public int indexOfSku(final SkuController.ColorSku sku) {
        return indexOf(sku);
    }

    /**
     * Position of the first row whose color SKU belongs to the given SKU, or -1.
     */
    public int indexOf(final SkuMetadata sku) {
        for (int i = 0; i < getItemCount(); ++i) {
            final SkuController.ColorSku rowSku = getItem(i).getSku();
            // Rows without a SKU, or whose SKU has no metadata, never match. A null sku finds
            // nothing.
            final SkuMetadata rowMetadata = rowSku != null ? rowSku.getSku() : null;
            if (rowMetadata != null && sku != null
                    && (rowMetadata == sku || rowMetadata.getGuid().equals(sku.getGuid()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the position names a row of the list.
     */
    public boolean isSelectable(final int position) {
        return position >= 0 && position < getItemCount();
    }

    public static class SourceHolder extends GridHolders.GridViewHolder {
        public SourceHolder(final View itemView) {
            super(itemView);
        }

        public SourceHolder(final View itemView, final boolean isAutoSetSelection) {
            super(itemView, isAutoSetSelection);
        }
    }

    /**
     * A row; rows not backed by a color SKU (own colors) have no SKU.
     */
    public static class SourceItem extends GridHolders.PaletteSource {
        private final SkuController.ColorSku sku;
        /**
         * Never null: it starts empty and the setter replaces null with the empty list.
         */
        private List<YMKPrimitiveData.ColorValue> loadedColors = Collections.emptyList();

        public SourceItem() {
            this(null);
        }

        public SourceItem(final SkuController.ColorSku sku) {
            this.sku = sku;
        }

        public final SkuController.ColorSku getSku() {
            return sku;
        }

        /**
         * The product of the row: its color SKU.
         */
        public final SkuController.SkuProduct<?> getProduct() {
            return sku;
        }

        /**
         * The guid of the row's palette, or empty when the row has no SKU.
         */
        public String getPaletteGuid() {
            // Both the SKU and its data must be present, or the guid is empty.
            return sku != null && sku.getData() != null ? sku.getData().getGuid() : "";
        }

        @Override
        public SkuController.SkuProduct<?> getSkuProduct() {
            return getProduct();
        }

        /** The mode of the row's SKU type; UNDEFINED when the row has no SKU. */
        @Override
        public BeautyMode getBeautyMode() {
            return sku != null && sku.getSku() != null ? BeautyMode.valueOfMakeupItemType(sku.getSkuType()) : BeautyMode.UNDEFINED;
        }

        @Override
        public String getGuid() {
            return getPaletteGuid();
        }

        /**
         * Colors loaded asynchronously for this row, empty until set.
         */
        public final List<YMKPrimitiveData.ColorValue> getLoadedColors() {
            return loadedColors;
        }

        public final void setLoadedColors(final List<YMKPrimitiveData.ColorValue> colors) {
            loadedColors = colors != null ? colors : Collections.emptyList();
        }
    }
}
