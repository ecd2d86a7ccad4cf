// Stand-in for the analytics SDK ThrowableUtils (not rebuilt): turns checked exceptions into unchecked ones.
package com.cyberlink.uma.internal;

public final class ThrowableUtils {
    private ThrowableUtils() {
    }

    /** The cause of an ExecutionException (or the throwable itself), as an unchecked exception. */
    public static RuntimeException unwrap(Throwable t) {
        Throwable cause = t instanceof java.util.concurrent.ExecutionException && t.getCause() != null ? t.getCause() : t;
        return ExceptionUtils.wrap(cause);
    }
}
