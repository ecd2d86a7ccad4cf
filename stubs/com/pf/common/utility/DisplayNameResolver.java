// Stands in for com.pf.common.utility.DisplayNameResolver of the vendor common library: the locale name (e.g. "en_US")
// under which localized texts and sku names are looked up.
package com.pf.common.utility;

public final class DisplayNameResolver {
    private DisplayNameResolver() {
    }

    public static String resolveDisplayName() {
        return LocaleUtils.getLocale().toString();
    }

    public static String resolve() {
        return resolveDisplayName();
    }
}
