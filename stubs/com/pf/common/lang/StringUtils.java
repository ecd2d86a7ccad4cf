// Stands in for com.pf.common.lang.StringUtils of the vendor common library: the same helpers as com.pf.common.utility.StringUtils.
package com.pf.common.lang;

public final class StringUtils extends com.pf.common.utility.StringUtils {
    private StringUtils() {
    }
}
