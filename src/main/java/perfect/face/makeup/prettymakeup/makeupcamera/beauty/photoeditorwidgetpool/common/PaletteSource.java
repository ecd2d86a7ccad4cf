package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.app.Activity;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * List adapter of color rows (palettes), each row possibly backed by a color SKU.
 */
public abstract class PaletteSource<ITEM extends PaletteSource.SourceItem, VH extends PaletteSource.SourceHolder> extends ListAdapter<ITEM, VH> {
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
        if (autoSetSelection) {
            return super.onTrigger(holder);
        }
        return triggerAny(holder, getTriggerListener(holder.getItemViewType()));
    }

    public static class SourceHolder extends BaseRecyclerAdapter.BaseViewHolder {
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
    public static class SourceItem implements ListAdapter.ListItem {
        private final SkuController.ColorSku sku;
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
            return sku != null && sku.getData() != null ? sku.getData().getGuid() : "";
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
