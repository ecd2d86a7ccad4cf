// Stand-in for the billing SDK BillingKeyCodec (not rebuilt): it decodes nothing; the key stays hidden and no value comes out.
package com.perfectcorp.billing;

public final class BillingKeyCodec {
    /** No key is held here. */
    public static final String KEY = "";

    private BillingKeyCodec() {
    }

    /** Decodes nothing: the encoded text is not read and the result is empty. */
    public static String decode(String encoded, String key) {
        return "";
    }
}
