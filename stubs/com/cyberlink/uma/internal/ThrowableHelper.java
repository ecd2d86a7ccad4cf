// Stand-in for the analytics SDK ThrowableHelper (not rebuilt): turns checked exceptions into unchecked ones.
package com.cyberlink.uma.internal;

public final class ThrowableHelper {
    private ThrowableHelper() {
    }

    public static RuntimeException propagate(Throwable t) {
        return ExceptionUtils.wrap(t);
    }
}
