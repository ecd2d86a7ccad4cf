/*
 * Builds a scrolling vertical list of text rows in code from the look JSON in the arguments: an
 * optional header row for the look, then one row per product reference. A sold-out product gets a
 * sold-out suffix and no click handler. The cart widget and SKU listener may be null or set after
 * the view exists, since they are read only at click time.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuActionListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * The products of a look, shown in a panel of the screen. Arguments: "KEY_LOOK_INFO" (the look's
 * products as JSON, empty when unknown), "KEY_IS_BA" and "KEY_SHOW_LOOK_SECTION". Tapping a product
 * puts it in the shopping cart when there is one and the product can be added; otherwise the SKU
 * action listener opens its shop.
 */
public class PurchaseDialog extends Fragment {
    private static final String TAG = "PurchaseDialog";

    @Nullable
    private ShoppingCartWidget cartWidget;
    @Nullable
    private SkuActionListener skuActionListener;
    /**
     * Kept so onPanelHide can reset the scroll; it is null until onCreateView runs.
     */
    private ScrollView scrollView;

    public void setShoppingCartWidget(@Nullable ShoppingCartWidget widget) {
        this.cartWidget = widget;
    }

    public void setSkuActionListener(@Nullable SkuActionListener listener) {
        this.skuActionListener = listener;
    }

    /** The panel slides out: next time it shows the list from the top. */
    public void onPanelHide() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);

        // Missing arguments act as an empty bundle, so every key takes its default: no look, and
        // the look section shown.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final QueryProductByLookResponse look = parseLook(args.getString("KEY_LOOK_INFO", ""));
        // The header row needs a parsed look, the section flag on and a product name; its null
        // product makes it take no clicks.
        if (look != null && args.getBoolean("KEY_SHOW_LOOK_SECTION", true) && !TextUtils.isEmpty(look.productName)) {
            list.addView(row(inflater, join(look.brandName, look.productName, look.formattedSellingPrice), null));
        }
        // productsOf gives an empty list when parsing failed or the look has no references, and
        // then no product rows are added.
        for (QueryProductBySkuResponse product : productsOf(look)) {
            String text = join(product.brandName, product.productName, product.formattedSellingPrice);
            list.addView(row(inflater, product.isSoldOut ? join(text, getString(R.string.ycs_sold_out)) : text, product));
        }
        return scrollView;
    }

    @Nullable
    private static QueryProductByLookResponse parseLook(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // A runtime exception from parsing is logged and treated as no look instead of breaking
        // the view.
        try {
            return Model.parseFromJSON(QueryProductByLookResponse.class, json);
        } catch (RuntimeException e) {
            Log.e(TAG, "bad look info", e);
            return null;
        }
    }

    private static List<QueryProductBySkuResponse> productsOf(@Nullable QueryProductByLookResponse look) {
        return look != null && look.productRefs != null ? look.productRefs : new ArrayList<>();
    }

    /**
     * Joins the non-empty parts with two spaces, skipping null and empty ones: a null brand, name
     * "Lip" and price "5.00" give "Lip  5.00", and all-empty parts give "".
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                sb.append(sb.length() > 0 ? "  " : "").append(part);
            }
        }
        return sb.toString();
    }

    private View row(LayoutInflater inflater, String text, @Nullable QueryProductBySkuResponse product) {
        TextView view = new TextView(inflater.getContext());
        view.setText(text);
        // Converts 12 dp to pixels: at density 2.0 this is 24 px on each side.
        int pad = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        if (product != null && !product.isSoldOut) {
            view.setOnClickListener(v -> onProductClick(product));
        }
        return view;
    }

    private void onProductClick(QueryProductBySkuResponse product) {
        // The cart path wins when a widget is set and the product can be added with a product id;
        // otherwise the shop path is tried.
        if (cartWidget != null && product.isAbleToAddToCart && !TextUtils.isEmpty(product.productId)) {
            cartWidget.addToCart(product.productId);
            cartWidget.show();
            return;
        }
        final Activity activity = getActivity();
        // Without a listener, an attached activity or a SKU guid, the tap does nothing.
        if (skuActionListener == null || activity == null || TextUtils.isEmpty(product.skuGuid)) {
            return;
        }
        final SkuMetadata sku = SkuManager2.getInstance().getSku(product.skuGuid, SkuController.isInWhiteList(product.skuGuid));
        // A null SKU from the lookup drops the tap.
        if (sku != null) {
            skuActionListener.openShop(activity, new SkuController.ColorSku(sku, product.skuItemGuid));
        }
    }
}
