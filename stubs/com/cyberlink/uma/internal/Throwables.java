// Stand-in for the analytics SDK Throwables (not rebuilt): turns checked exceptions into unchecked ones.
package com.cyberlink.uma.internal;

public final class Throwables {
    private Throwables() {
    }

    public static RuntimeException propagate(Throwable t) {
        return ExceptionUtils.wrap(t);
    }
}
