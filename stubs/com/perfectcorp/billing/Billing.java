// Stand-in for the billing SDK Billing (not rebuilt): the listener types the app hands to billing.
package com.perfectcorp.billing;

public final class Billing {
    private Billing() {
    }

    public interface Callback extends BillingCallbacks.InventoryListener {
    }

    public interface ResultListener extends BillingCallbacks.InventoryListener {
    }

    public interface PurchaseListener extends BillingCallbacks.PurchaseListener {
    }
}
