/*
 * Shows the products of the current SKU set as a list of rows inside a host view. The unit finds
 * the skuSetItemsInfo RecyclerView and gives it an adapter that loads rows from the SkuSetUnit's
 * current data. The first time, it builds them from the first pattern's color references and
 * caches them back into that data. Each row resolves its product info on first bind and keeps it
 * on the item, then shows brand, product and item names and a cropped product image. show()
 * reloads the rows each time, and isOutdated tells callers when the unit was made for another
 * SkuSetUnit.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuProductInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ProductInfoProvider;

public final class SkuSetProductItemInfoUnit {
    private RecyclerView recyclerView;
    private SkuSetProductItemInfoAdapter adapter;

    public SkuSetProductItemInfoUnit(@NonNull Activity activity, @Nullable BeautyMode mode, @Nullable View view, SkuSetUnit skuSetUnit, boolean showItemName) {
        // Without a view, or without the list inside it, recyclerView or adapter stays null, and
        // show and hide then do nothing.
        if (view == null) return;
        recyclerView = (RecyclerView) view.findViewById(R.id.skuSetItemsInfo);
        if (null != recyclerView) {
            adapter = new SkuSetProductItemInfoAdapter(activity, recyclerView, mode, skuSetUnit, showItemName);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Same as {@link #hasDifferentHolder(SkuSetUnit)}.
     */
    public boolean isDifferent(SkuSetUnit skuSetUnit) {
        return hasDifferentHolder(skuSetUnit);
    }

    /** Whether the unit was made for another SKU set unit (or has no list), so it must be made again. */
    public boolean isOutdated(SkuSetUnit skuSetUnit) {
        // A null adapter also counts as outdated, since no list was set up.
        return adapter == null || adapter.holder != skuSetUnit;
    }

    public boolean hasDifferentHolder(SkuSetUnit skuSetUnit) {
        // Reads adapter directly, so it needs a unit whose list was found; isOutdated covers the
        // null case.
        return adapter.holder != skuSetUnit;
    }

    public void show() {
        if (null != recyclerView) {
            recyclerView.setVisibility(View.VISIBLE);
            // Reloads the rows on each show, picking up items the SkuSetUnit data holds by then.
            adapter.refreshItems();
        }
    }

    public void hide() {
        if (null != recyclerView) {
            // INVISIBLE keeps the list's space in the layout.
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every row uses the single SKU_SET_ITEM type. The holder field is the SkuSetUnit the adapter
     * was built for, compared by identity in isOutdated.
     */
    public static final class SkuSetProductItemInfoAdapter extends ListAdapter<SkuSetProductItemInfoAdapter.SkuItemInfo, SkuSetProductItemInfoAdapter.ItemViewHolder> {
        private final SkuSetUnit holder;
        private final BeautyMode mode;
        private final boolean showName;
        private final RecyclerView recyclerView;

        SkuSetProductItemInfoAdapter(@NonNull Activity activity, RecyclerView recyclerView,@Nullable BeautyMode mode, SkuSetUnit skuSetUnit, boolean showItemName) {
            super(activity, Arrays.asList(ViewType.values()));
            this.holder = skuSetUnit;
            this.mode = mode;
            this.showName = showItemName;
            this.recyclerView = recyclerView;
            // Rows are loaded during construction, before the adapter is attached to the
            // RecyclerView.
            refreshItems();
        }

        void refreshItems() {
            loadItems(mode, holder);
        }

        @Override
        public final void onBindHolder(ItemViewHolder holder, int index) {
            super.onBindHolder(holder, index);
            bindItem(holder, getItem(index));
        }

        public void bindItem(ItemViewHolder holder, SkuItemInfo item) {
            // status is compared by identity with EMPTY, so each item looks up its info once and
            // later binds reuse it.
            SkuProductInfo.Info info = item.getStatus();
            if (info == SkuProductInfo.Info.EMPTY) {
                info = SkuProductInfo.resolve(item.getKey().key, item.getKey().ignored);
                // Metadata equal to PERFECT_SKU means the id was not among the ready SKUs. The
                // error is logged, but the result is still stored and shown.
                if (info.getMetadata() == SkuManager.PERFECT_SKU) {
                    Log.error("SkuSetProductItemInfoUnit", "The sku id " + item.getKey().ignored + " not in ready Sku.", new IllegalArgumentException());
                }
                item.setStatus(info);
            }

            holder.itemView.setVisibility(View.VISIBLE);
            bindItemInfo(holder, item, info);
            // The RecyclerView is left unfrozen so it keeps laying out and scrolling.
        }

        private void bindItemInfo(ItemViewHolder viewHolder, SkuItemInfo item, SkuProductInfo.Info info) {

            // The brand shows only when showName was set and the brand is not empty. GONE removes
            // empty fields from the layout so they take no space.
            if (showName && !TextUtils.isEmpty(info.getBrandName())) {
                viewHolder.brandName.setText(info.getBrandName());
                viewHolder.brandName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.brandName.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(info.getProductName())) {
                viewHolder.productName.setText(info.getProductName());
                viewHolder.productName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.productName.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(info.getItemName())) {
                viewHolder.itemName.setText(info.getItemName());
                viewHolder.itemName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemName.setVisibility(View.GONE);
            }

            // The path comes from the info's metadata and the key's beauty mode.
            String imagePath = resolveImagePath(info.getMetadata(), item.getKey().key);
            // A missing image view or an empty path leaves the image view as it was.
            if (viewHolder.productImage != null && !TextUtils.isEmpty(imagePath)) {
                BitmapDrawable bd = ImageLoader2.forActivity(getActivity()).getDrawable(imagePath);
                if (bd != null && bd.getBitmap() != null) {
                    Bitmap bitmap = bd.getBitmap();
                    // Keeps the top 75 percent of the bitmap at full width. Example: 200 by 201
                    // becomes 200 by 150, because the cast drops the 0.75 fraction.
                    viewHolder.productImage.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) (bitmap.getHeight() * 0.75)));
                    viewHolder.productImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.productImage.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Perfect SKUs use the template for the feature mode of beautyMode. Other SKUs use the
         * image URI the SKU manager stores under the guid and the controller's image key.
         */
        public static String resolveImagePath(@NonNull SkuMetadata skuMetadata, @Nullable BeautyMode beautyMode) {
            if (SkuManager.isPerfectSku(skuMetadata)) {
                return SkuTemplateUtils.getTemplatePath(resolveFeatureMode(beautyMode));
            }
            return SkuManager.getManager().getImageUri(skuMetadata.getGuid(), SkuController.getImageKey(skuMetadata.getGuid()));
        }

        /**
         * A null beautyMode gives the undefined feature mode, whose template is the room image.
         */
        static SkuBeautyMode.FeatureMode resolveFeatureMode(@Nullable BeautyMode beautyMode) {
            // Maps the mode's feature type, as a string, with no item subtype.
            return beautyMode == null ? SkuBeautyMode.FeatureMode.UNDEFINED : SkuTemplateUtils.getFeatureMode(beautyMode.getFeatureType().toString(), ItemSubType.NONE.getValue());
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.SKU_SET_ITEM.ordinal();
        }

        /**
         * Rows already held by the data are reused. Otherwise they are built from the
         * COLOR_REFERENCES JSON of the first pattern, one row per reference. Example: two
         * references give two rows with the same mode and the two palette guids.
         */
        private void loadItems(@Nullable BeautyMode mode, SkuSetUnit skuSetUnit) {
            SkuSetUnit.SkuSetData data = skuSetUnit.getCurrentSkuSetData();
            List<SkuItemInfo> skuItemInfos = data.getItemInfos();
            if (CollectionUtils.isEmpty(skuItemInfos)) {
                Log.info("SkuSetProductItemInfoUnit", "The sku items info is not ready, need prepare items");
                List<SkuItemInfo> items = new ArrayList<>();
                final SkuSetSupportedPattern pattern = data.getFirstPattern();
                if (pattern != null && pattern.getMetadata() != null) {
                    String colorReferences = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                    List<SkuSetSupportedPattern.ColorReference> colorReferenceList =
                            (List<SkuSetSupportedPattern.ColorReference>) BaseResponse.GSON.fromJson(colorReferences, new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {
                            }.getType());

                    // An empty reference list shows no rows and caches nothing, so the next load
                    // tries again.
                    if (CollectionUtils.isEmpty(colorReferenceList)) {
                        Log.d("SkuSetProductItemInfoUnit", "ColorReferences is empty, SkuSetInfo: " + data.getSkuSet(), new NotAnError());
                        replaceItems(items);
                        return;
                    }
                    for (SkuSetSupportedPattern.ColorReference colorReference2s : colorReferenceList) {
                        SkuItemKey key = new SkuItemKey(mode, colorReference2s.paletteGuid);
                        items.add(new SkuItemInfo(key));
                    }
                } else {
                    // The same holds when there is no pattern or it has no metadata.
                    Log.d("SkuSetProductItemInfoUnit", "skuSetHolder.getSkuSetSupportedPatterns() or MetadataMap is null, SkuSetInfo: " + data.getSkuSet(), new NotAnError());
                    replaceItems(items);
                    return;
                }
                replaceItems(items);
                // Only rows built from references are stored in the data for later loads to reuse.
                data.setItemInfos(items);
            } else {
                Log.info("SkuSetProductItemInfoUnit", "The sku items info already exist");
                replaceItems(skuItemInfos);
            }
        }

        /**
         * The only view type; getItemViewType returns its ordinal for every row.
         */
        public enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ItemViewHolder> {
            SKU_SET_ITEM {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflateViewHolder(inflater, parent);
                }

                // Inflates from the parent's context rather than the passed inflater, without
                // attaching to the parent, as RecyclerView requires.
                public ItemViewHolder inflateViewHolder(LayoutInflater inflater, @NonNull ViewGroup parent) {
                    LayoutInflater inflater1 = LayoutInflater.from(parent.getContext());
                    final View view = inflater1.inflate(R.layout.unit_sku_set_product_item_info, parent, false);
                    return new ItemViewHolder(view);
                }
            }
        }

        /**
         * The image and text views are looked up once, when the holder is created.
         */
        static final class ItemViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
            final ImageView productImage = (ImageView) findView(R.id.imgSeriesProduct);
            final TextView brandName = (TextView) findView(R.id.productBrandName);
            final TextView productName = (TextView) findView(R.id.productName);
            final TextView itemName = (TextView) findView(R.id.productItemName);

            ItemViewHolder(View itemView) {
                super(itemView, false);
            }
        }

        /**
         * One row of the list: the key is fixed, and the status stays EMPTY until bindItem
         * resolves it.
         */
        public static final class SkuItemInfo implements ListAdapter.ListItem {
            /**
             * Shared row carrying the EMPTY key.
             */
            public static final SkuItemInfo EMPTY = new SkuItemInfo();
            private final SkuItemKey key;
            private SkuProductInfo.Info status = SkuProductInfo.Info.EMPTY;

            SkuItemInfo() {
                this.key = SkuItemKey.EMPTY;
            }

            public SkuItemInfo(SkuItemKey key) {
                this.key = key;
            }

            public SkuItemKey getKey() {
                return this.key;
            }

            public SkuProductInfo.Info getStatus() {
                return this.status;
            }

            public void setStatus(SkuProductInfo.Info status) {
                this.status = status;
            }
        }

        /**
         * A product row of the detail page: the item's key and its product info, looked up on
         * first bind (status starts as EMPTY).
         */
        public static final class ItemInfo {
            private final SkuItemKey key;
            private ProductInfoProvider.ProductInfo status = ProductInfoProvider.ProductInfo.EMPTY;

            public ItemInfo(SkuItemKey key) {
                this.key = key;
            }

            public SkuItemKey getKey() {
                return this.key;
            }

            public ProductInfoProvider.ProductInfo getStatus() {
                return this.status;
            }

            public void setStatus(ProductInfoProvider.ProductInfo status) {
                this.status = status;
            }
        }

    }

    /**
     * Identifies one row by a beauty mode and an id, each held under two field names.
     */
    public static final class SkuItemKey {
        public static final SkuItemKey EMPTY = new SkuItemKey(BeautyMode.UNDEFINED, "");
        public final BeautyMode key;
        public final String ignored;

        /** The same values as key and ignored, under the names the detail page reads. */
        public final BeautyMode beautyMode;
        public final String skuId;

        /**
         * key and beautyMode always hold the same value, as do ignored and skuId.
         */
        public SkuItemKey(BeautyMode key, String ignored) {
            this.key = key;
            this.ignored = ignored;
            this.beautyMode = key;
            this.skuId = ignored;
        }

    }

}
