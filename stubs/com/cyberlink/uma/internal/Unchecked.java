// Stand-in for the analytics SDK Unchecked (not rebuilt): turns checked exceptions into unchecked ones.
package com.cyberlink.uma.internal;

public final class Unchecked {
    private Unchecked() {
    }

    public static RuntimeException of(Throwable t) {
        return ExceptionUtils.wrap(t);
    }
}
