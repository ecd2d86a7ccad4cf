/*
 * Shows recommended products as rows of a single view type. The constructor wraps each Product in
 * a ProductItem, and ProductViewHolder.bind fills a row from the adapter's fixed settings: detail
 * mode, score and the two listeners. The base class's selected position decides which row shows
 * its border, and the score decides which border drawable that is. In detail mode the action
 * button's label and target depend on which sub-interface the action listener implements.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;

/**
 * Adapter for the recommended products: a row of product images, or in detail mode the
 * products with their names and a "more info" or "find a store" action.
 */
public final class ProductMenuAdapter extends ListAdapter<ProductMenuAdapter.ProductItem, ProductMenuAdapter.ProductViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** The action of a product in detail mode. */
    public interface OnActionClickListener {
    }

    public interface OnMoreInfoClickListener extends OnActionClickListener {
        void onMoreInfoClick(int position);
    }

    public interface OnFindStoreClickListener extends OnActionClickListener {
        void onFindStoreClick(int position);
    }

    /**
     * Fixed at construction and read on every bind: it decides whether the name, sold-out badge
     * and action button appear.
     */
    private final boolean detailMode;
    /**
     * Used only to pick the border drawable; null is allowed and gives the light green border.
     */
    private final SkinCareDaily.Score score;
    private final OnItemClickListener itemClickListener;
    private final OnActionClickListener actionClickListener;

    public ProductMenuAdapter(Activity activity, List<Product> products, boolean detailMode, SkinCareDaily.Score score,
                              OnItemClickListener itemClickListener, OnActionClickListener actionClickListener) {
        // The view-type list holds only PRODUCT, which matches getItemViewType always returning
        // PRODUCT's ordinal.
        super(activity, Collections.singletonList(ViewType.PRODUCT));
        this.detailMode = detailMode;
        this.score = score;
        this.itemClickListener = itemClickListener;
        this.actionClickListener = actionClickListener;
        List<ProductItem> items = new ArrayList<>();
        // A null product list leaves the adapter empty instead of failing.
        if (products != null) {
            for (Product product : products) {
                items.add(new ProductItem(product));
            }
        }
        replaceItems(items);
    }

    public boolean isDetailMode() {
        return detailMode;
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // A row counts as selected only when its position equals the base class's selected
        // position, so at most one row shows its border.
        holder.bind(getItem(position), getSelectedPosition() == position);
    }

    /**
     * ALL and null both fall back to the light green border, as does any other score without a
     * case of its own.
     */
    private int borderFor(SkinCareDaily.Score score) {
        if (score == null) return R.drawable.unit_skincare_light_green_border;
        switch (score) {
            case SPOT:
                return R.drawable.unit_skincare_brand_border;
            case WRINKLE:
                return R.drawable.unit_skincare_wrinkles_border;
            case TEXTURE:
                return R.drawable.unit_skincare_texture_border;
            case DARK_CIRCLE:
                return R.drawable.unit_skincare_darkcircle_border;
            case ACNE:
                return R.drawable.unit_skincare_acne_border;
            default:
                return R.drawable.unit_skincare_light_green_border;
        }
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ProductViewHolder> {
        PRODUCT {
            @Override
            public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The inflater argument is not used; the layout is inflated from the parent's
                // context and is not attached to the parent.
                return new ProductViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_skin_care_product, parent, false));
            }
        }
    }

    public static class ProductItem implements ListAdapter.ListItem {
        private final Product product;

        ProductItem(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }
    }

    static class ProductViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        final ImageView imageView = findView(R.id.productImage);
        final View borderView = findView(R.id.productBorder);
        final TextView nameView = findView(R.id.productItemName);
        final View soldOutView = findView(R.id.productSoldOut);
        final TextView actionView = findView(R.id.productAction);

        ProductViewHolder(View view) {
            super(view);
        }

        void bind(ProductItem item, boolean selected) {
            final ProductMenuAdapter adapter = (ProductMenuAdapter) this.adapter;
            final Product product = item.getProduct();
            // Glide is started only for a non-empty image URL; an empty or null URL skips the
            // load.
            if (!TextUtils.isEmpty(product.getImageUrl())) {
                Glide.with(adapter.getActivity()).load(Uri.parse(product.getImageUrl())).into(imageView);
            }
            borderView.setBackgroundResource(adapter.borderFor(adapter.score));
            // INVISIBLE rather than GONE keeps the border's space in the layout, so selecting a
            // row does not shift its content.
            borderView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            int detailVisibility = adapter.detailMode ? View.VISIBLE : View.GONE;
            nameView.setVisibility(detailVisibility);
            nameView.setText(product.getProductName());
            // The sold-out badge needs both detail mode and a sold-out product; outside detail
            // mode it is always hidden.
            soldOutView.setVisibility(adapter.detailMode && product.isSoldOut() ? View.VISIBLE : View.GONE);

            // The position is read when the click happens, not when the row is bound, so it
            // follows rows that have moved since binding.
            itemView.setOnClickListener(v -> {
                if (adapter.itemClickListener != null) adapter.itemClickListener.onItemClick(getItemPosition());
            });

            final OnActionClickListener action = adapter.actionClickListener;
            // Outside detail mode, or with no action listener, the action is hidden and nothing
            // more is set on it.
            if (!adapter.detailMode || action == null) {
                actionView.setVisibility(View.GONE);
                return;
            }
            actionView.setVisibility(View.VISIBLE);
            // The find-store check comes first, so a listener that implements both sub-interfaces
            // gets the find-store label and callback.
            if (action instanceof OnFindStoreClickListener) {
                actionView.setText(R.string.skin_care_product_find_store);
                // The action is disabled when the product has no store URL; for example, a null
                // store URL leaves the button visible but not clickable.
                actionView.setEnabled(!TextUtils.isEmpty(product.getStoreUrl()));
                actionView.setOnClickListener(v -> ((OnFindStoreClickListener) action).onFindStoreClick(getItemPosition()));
            } else if (action instanceof OnMoreInfoClickListener) {
                actionView.setText(R.string.skin_care_product_more_info);
                actionView.setEnabled(!TextUtils.isEmpty(product.getDetailUrl()));
                actionView.setOnClickListener(v -> ((OnMoreInfoClickListener) action).onMoreInfoClick(getItemPosition()));
            }
        }
    }
}
