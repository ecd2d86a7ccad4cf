// Stands in for com.pf.common.utility.IdEncoder of the vendor common library: encodes device ids for the server.
package com.pf.common.utility;

public final class IdEncoder {
    private IdEncoder() {
    }

    /**
     * The encoding the server expects is the vendor's and is not part of this build: it is not made up here.
     */
    public static String encode(String id) {
        throw new UnsupportedOperationException("IdEncoder: the vendor's id encoding is not part of this build");
    }
}
