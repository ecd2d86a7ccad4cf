// Stand-in for the billing SDK BillingHelper (not rebuilt): the listener type of billing state changes.
package com.perfectcorp.billing;

public final class BillingHelper {
    private BillingHelper() {
    }

    public interface BillingListener {
    }
}
