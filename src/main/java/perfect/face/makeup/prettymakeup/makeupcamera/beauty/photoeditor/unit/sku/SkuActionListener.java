/*
 * Defines the four product actions an SKU grid can fire, each given the host activity and the
 * product, and maps a tap on the product itself to the shopping-cart action by default.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.app.Activity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.SkuProduct;

public interface SkuActionListener
{
    void openShoppingCart(Activity activity, SkuProduct<?> skuProduct);

    void openFreeSample(Activity activity, SkuProduct<?> skuProduct);

    void openMoreInfo(Activity activity, SkuProduct<?> skuProduct);

    void openShop(Activity activity, SkuProduct<?> skuProduct);

    /** A tap on the product itself: its shopping cart opens. */
    default void onProductClick(Activity activity, SkuProduct<?> skuProduct) {
        openShoppingCart(activity, skuProduct);
    }
}
