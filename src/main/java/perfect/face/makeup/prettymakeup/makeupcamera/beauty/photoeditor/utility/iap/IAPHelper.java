/*
 * Supplies the billing product ID, swapped for a platform test product ID in the test purchase
 * modes, and the billing key decoded from a string resource.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import com.perfectcorp.billing.KeyDecoder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class IAPHelper {

    public static String getProductId() {
        String productId =
                "ymk_pro_version";

            // Mode 1 and mode 2 swap in the platform's reserved test product IDs; any other mode
            // keeps the regular ID.
            switch (IapPurchaseHelper.getTestPurchaseMode()) {
                case 1:
                    productId = "android.test.cancel";
                    break;

                case 2:
                    productId = "android.test.refunded";
                    break;

                default:
                    break;
            }


        return productId;
    }

    public static String getBillingKey() {
        // Decodes the key again on every call; no result is cached.
        return KeyDecoder.decode(Globals.getInstance().getString(R.string.iap_key_generic), KeyDecoder.KEY);
    }
}
