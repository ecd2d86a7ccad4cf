// Stand-in for the social (beauty circle) SDK ShoppingCart (not rebuilt): the cart as known locally: its id and item count.
package com.cyberlink.beautycircle.utility;

public final class ShoppingCart {
    /** A snapshot of the cart. */
    public static final class CartInfo {
        private final Long cartId;
        private final int itemCount;

        CartInfo(Long cartId, int itemCount) {
            this.cartId = cartId;
            this.itemCount = itemCount;
        }

        public int getItemCount() {
            return itemCount;
        }
    }

    Long cartId;
    int itemCount;

    public CartInfo getInfo() {
        return new CartInfo(cartId, itemCount);
    }

    public int getItemCount() {
        return itemCount;
    }
}
