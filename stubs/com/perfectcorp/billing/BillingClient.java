// Stand-in for the billing SDK BillingClient (not rebuilt): there is no store here, so billing answers unpaid: nothing is owned and no purchase completes.
package com.perfectcorp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private static final String TAG = "BillingClient";

    public BillingClient(Context context, String billingKey) {
    }

    /** Answers that none of the products is owned. */
    public void queryInventory(List<String> skus, BillingCallbacks.InventoryListener listener) {
        Log.d(TAG, "queryInventory " + skus + ": no store, nothing owned");
        if (listener != null) {
            listener.onInventoryQueried(Collections.<String>emptyList());
        }
    }

    /** Answers that the purchase did not complete. */
    public void launchPurchaseFlow(Activity activity, String sku, boolean subscription, BillingCallbacks.PurchaseListener listener) {
        Log.d(TAG, "launchPurchaseFlow " + sku + ": no store, not purchased");
        if (listener != null) {
            listener.onPurchaseFinished(sku, false);
        }
    }

    /** No purchase flow runs here, so no activity result belongs to billing. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Consumes an owned product so it can be bought again; nothing is owned here, so this answers false. */
    public boolean consume(String sku) {
        Log.d(TAG, "consume " + sku + ": no store, nothing owned");
        return false;
    }

    public void dispose() {
    }
}
