// Stand-in for the analytics SDK ExceptionUtils (not rebuilt): turns checked exceptions into unchecked ones.
package com.cyberlink.uma.internal;

import java.util.concurrent.Callable;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** Throws {@code t} if unchecked, else returns it wrapped in a RuntimeException for the caller to throw. */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    public static RuntimeException wrap(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    public static RuntimeException unchecked(Throwable t) {
        return wrap(t);
    }

    public static RuntimeException toRuntimeException(Throwable t) {
        return wrap(t);
    }

    public static RuntimeException asRuntime(Throwable t) {
        return wrap(t);
    }

    public static RuntimeException rethrowUncheckedException(Throwable t) {
        return propagate(t);
    }

    /** Calls {@code callable}; a failure is returned as null. */
    public static <T> T callQuietly(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            return null;
        }
    }
}
