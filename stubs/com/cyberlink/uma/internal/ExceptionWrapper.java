// Stand-in for the analytics SDK ExceptionWrapper (not rebuilt): turns checked exceptions into unchecked ones.
package com.cyberlink.uma.internal;

public final class ExceptionWrapper {
    private ExceptionWrapper() {
    }

    public static RuntimeException wrap(Throwable t) {
        return ExceptionUtils.wrap(t);
    }
}
