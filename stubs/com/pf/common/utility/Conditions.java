// Stands in for com.pf.common.utility.Conditions of the vendor common library: holder of the condition type.
package com.pf.common.utility;

public final class Conditions {
    private Conditions() {
    }

    public interface Condition extends com.pf.common.utility.check.TokenTask {
    }
}
