// Stands in for com.pf.common.utility.Unchecked of the vendor common library: a throwable as an unchecked exception.
package com.pf.common.utility;

public final class Unchecked {
    private Unchecked() {
    }

    /** Rethrows an Error; returns a RuntimeException as is and wraps anything else, for the caller to throw. */
    public static RuntimeException of(Throwable t) {
        return ExceptionUtils.propagate(t);
    }
}
