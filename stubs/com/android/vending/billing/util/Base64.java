// Stand-in for the in-app billing helper's Base64 (billing helper code is not part of this build): it hands on to
// android.util.Base64 and reports text that is not Base64 as the helper does.
package com.android.vending.billing.util;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
