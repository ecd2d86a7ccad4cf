// Stands in for com.pf.common.lang.StringNormalizer of the vendor common library: the same null checks and null-safe string compares as com.pf.common.utility.StringNormalizer.
package com.pf.common.lang;

public final class StringNormalizer extends com.pf.common.utility.StringNormalizer {
    private StringNormalizer() {
    }
}
