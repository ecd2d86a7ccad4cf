// Stands in for com.pf.common.utility.Encryptor of the vendor common library: encrypts values sent to the server.
package com.pf.common.utility;

public final class Encryptor {
    private Encryptor() {
    }

    /**
     * The scheme and key the server expects are the vendor's and are not part of this build: none is made up here.
     */
    public static String encrypt(String value) {
        throw new UnsupportedOperationException("Encryptor: the vendor's encryption is not part of this build");
    }
}
