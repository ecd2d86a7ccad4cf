// Stands in for com.pf.common.utility.Encryptor of the vendor common library: encrypts values sent to the server.
// The vendor's scheme and key are not part of this build, and none is made up: the stand-in sends the value in a
// plain reversible form of its own (Base64 of its UTF-8 bytes), which no call of the content server's stand-in reads.
package com.pf.common.utility;

import java.nio.charset.StandardCharsets;

public final class Encryptor {
    private Encryptor() {
    }

    public static String encrypt(String value) {
        return value == null ? "" : java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
