// Stand-in for the billing SDK IabConfig (not rebuilt): billing settings; there is no stored configuration to delete.
package com.perfectcorp.billing;

public final class IabConfig {
    public static boolean debugMode;

    private IabConfig() {
    }

    public static void delete() {
    }
}
