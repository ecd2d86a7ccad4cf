// Stand-in for the billing SDK BillingCallbacks (not rebuilt): the listeners that billing answers.
package com.perfectcorp.billing;

import java.util.List;

public final class BillingCallbacks {
    private BillingCallbacks() {
    }

    /** Told which of the asked products are owned; here none ever are. */
    public interface InventoryListener {
        default void onInventoryQueried(List<String> ownedSkus) {
        }
    }

    /** Told how a purchase ended; here it never completes. */
    public interface PurchaseListener {
        default void onPurchaseFinished(String sku, boolean purchased) {
        }
    }
}
