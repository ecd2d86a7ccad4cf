// Stand-in for the social (beauty circle) SDK ShoppingCartWidget (not rebuilt): a cart button with a count; it keeps the cart locally, and with no store a checkout fails.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCartWidget {
    private static final String TAG = "ShoppingCartWidget";

    public enum SourceType {
        UNDEFINE
    }

    public enum AffiliateType {
        ONE_ON_ONE_DURING_CALL
    }

    private final View button;
    private final TextView countView;
    private final FutureCallback<String> checkoutCallback;
    private final CartHelper cartHelper = new CartHelper();
    private final List<String> items = new ArrayList<>();
    private long sessionId;
    private String productId;

    ShoppingCartWidget(View button, TextView countView, View.OnClickListener onClick, FutureCallback<String> checkoutCallback) {
        this.button = button;
        this.countView = countView;
        this.checkoutCallback = checkoutCallback;
        if (button != null) {
            button.setOnClickListener(v -> {
                if (onClick != null) {
                    onClick.onClick(v);
                }
                checkout();
            });
        }
        refreshCount();
    }

    /** Opens the store's cart page; there is no store here. */
    public static void show(Activity activity, String url, int mode, long id, String title) {
        Log.d(TAG, "show: no store page for " + url);
    }

    private void checkout() {
        if (checkoutCallback != null) {
            checkoutCallback.onFailure(new IOException("checkout: no store is connected"));
        }
    }

    private void refreshCount() {
        if (countView != null) {
            int count = cartHelper.getCart().itemCount;
            countView.setText(String.valueOf(count));
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public CartHelper getCartHelper() {
        return cartHelper;
    }

    public CartHelper getCartManager() {
        return cartHelper;
    }

    public ShoppingCart getCart() {
        return cartHelper.getCart();
    }

    public Long getCartId() {
        return cartHelper.getCart().cartId;
    }

    /** The cart's id. */
    public Long b() {
        return getCartId();
    }

    public List<String> getItems() {
        return new ArrayList<>(items);
    }

    public void addToCart(String itemId) {
        items.add(itemId);
    }

    /** Adds a product to the cart. */
    public void a(String productId) {
        addToCart(productId);
    }

    /** Marks a product as being added. */
    public void c(String productId) {
    }

    /** Records the cart the store answered with. */
    public void updateCart(String cartId, int itemCount) {
        ShoppingCart cart = cartHelper.getCart();
        try {
            cart.cartId = cartId != null ? Long.valueOf(cartId) : null;
        } catch (NumberFormatException e) {
            cart.cartId = null;
        }
        cart.itemCount = itemCount;
        refreshCount();
    }

    /** Records the cart the store answered with. */
    public void a(String cartId, Integer itemCount) {
        updateCart(cartId, itemCount != null ? itemCount : 0);
    }

    /** The product the widget's page shows. */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void show() {
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    /** Builds a widget on a cart button. */
    public static class Builder {
        final View button;
        TextView countView;
        View.OnClickListener onClick;
        FutureCallback<String> checkoutCallback;

        public Builder(Activity activity, View button) {
            this.button = button;
        }

        public Builder setCountView(TextView view) {
            countView = view;
            return this;
        }

        public Builder setCheckoutCallback(FutureCallback<String> callback) {
            checkoutCallback = callback;
            return this;
        }

        public Builder setSourceType(SourceType type) {
            return this;
        }

        public ShoppingCartWidget build() {
            return new ShoppingCartWidget(button, countView, onClick, checkoutCallback);
        }
    }

    /** Builds a widget on a cart button, with an indicator and a click action. */
    public static class ShoppingCartWidgetBuilder extends Builder {
        public ShoppingCartWidgetBuilder(Activity activity, View button) {
            super(activity, button);
        }

        public ShoppingCartWidgetBuilder setIndicatorText(TextView view) {
            countView = view;
            return this;
        }

        public ShoppingCartWidgetBuilder setIndicator(TextView view) {
            countView = view;
            return this;
        }

        public ShoppingCartWidgetBuilder setBadgeView(TextView view) {
            countView = view;
            return this;
        }

        public ShoppingCartWidgetBuilder setOnClick(View.OnClickListener listener) {
            onClick = listener;
            return this;
        }

        public ShoppingCartWidgetBuilder setOnClickListener(View.OnClickListener listener) {
            onClick = listener;
            return this;
        }

        public ShoppingCartWidgetBuilder setCallback(FutureCallback<String> callback) {
            checkoutCallback = callback;
            return this;
        }

        @Override
        public ShoppingCartWidgetBuilder setCheckoutCallback(FutureCallback<String> callback) {
            checkoutCallback = callback;
            return this;
        }

        @Override
        public ShoppingCartWidgetBuilder setSourceType(SourceType type) {
            return this;
        }

        public ShoppingCartWidgetBuilder setAffiliateType(AffiliateType type) {
            return this;
        }

        public ShoppingCartWidgetBuilder setMeetingId(String meetingId) {
            return this;
        }
    }
}
