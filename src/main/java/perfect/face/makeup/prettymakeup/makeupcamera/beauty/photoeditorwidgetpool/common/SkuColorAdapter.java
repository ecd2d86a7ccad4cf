/*
 * List adapter whose rows each wrap a SKU set, with a lookup that finds a row by the guid of a
 * given set. SkuItem reads its id from the wrapped set, and its no-argument form holds the empty
 * set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.app.Activity;
import android.view.View;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;

public abstract class SkuColorAdapter<ITEM extends SkuColorAdapter.SkuItem, VH extends SkuColorAdapter.SkuViewHolder> extends ListAdapter<ITEM, VH> {
    public SkuColorAdapter(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        super(activity, viewTypeFactory);
    }

    public int indexOfSku(final SkuSetUnit.SkuSetData sku) {
        for (int i = 0; i < items.size(); ++i) {
            // Linear scan comparing guid strings with equals; the first matching row's index is
            // returned, -1 when none matches.
            if (items.get(i).getSkuId().equals(sku.getSkuSet().getGuid())) {
                return i;
            }
        }

        return -1;
    }

    public static class SkuViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        public SkuViewHolder(final View itemView) {
            super(itemView);
        }
    }

    public static class SkuItem implements ListAdapter.ListItem {
        /**
         * Shared row wrapping SkuSetData.EMPTY, the same set the no-argument constructor uses.
         */
        public static final SkuItem EMPTY = new SkuItem();
        private final SkuSetUnit.SkuSetData sku;

        public SkuItem() {
            sku = SkuSetUnit.SkuSetData.EMPTY;
        }

        public SkuItem(final SkuSetUnit.SkuSetData sku) {
            this.sku = sku;
        }

        public String getSkuId() {
            // The id is the guid of the wrapped set's SKU set, the same value indexOfSku matches
            // on.
            return sku.getSkuSet().getGuid();
        }

        public SkuSetUnit.SkuSetData getSku() {
            return sku;
        }
    }
}
