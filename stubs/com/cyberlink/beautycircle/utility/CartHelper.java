// Stand-in for the social (beauty circle) SDK CartHelper (not rebuilt): keeps the local cart and the store cookies of a cart widget.
package com.cyberlink.beautycircle.utility;

public class CartHelper {
    /** A snapshot of the cart. */
    public static final class CartInfo {
        private final String cartId;
        private final int itemCount;

        CartInfo(String cartId, int itemCount) {
            this.cartId = cartId;
            this.itemCount = itemCount;
        }

        public String getCartId() {
            return cartId;
        }

        public int getItemCount() {
            return itemCount;
        }
    }

    private final ShoppingCart cart = new ShoppingCart();
    private String cookies;

    public ShoppingCart getCart() {
        return cart;
    }

    public CartInfo getCartInfo() {
        return new CartInfo(cart.cartId != null ? String.valueOf(cart.cartId) : null, cart.itemCount);
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }
}
