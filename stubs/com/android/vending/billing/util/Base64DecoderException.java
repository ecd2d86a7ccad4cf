// Stand-in for the in-app billing helper's Base64DecoderException (billing helper code is not part of this build).
package com.android.vending.billing.util;

/** Thrown when a text cannot be decoded. */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
