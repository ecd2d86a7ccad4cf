// Stands in for com.pf.common.utility.ExceptionUtils of the vendor common library: turns throwables into unchecked ones.
package com.pf.common.utility;

import java.util.concurrent.Callable;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** Rethrows an Error; returns a RuntimeException as is and wraps anything else, for the caller to throw. */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    public static RuntimeException unchecked(Throwable t) {
        return propagate(t);
    }

    public static RuntimeException wrap(Throwable t) {
        return propagate(t);
    }

    public static RuntimeException toRuntimeException(Throwable t) {
        return propagate(t);
    }

    public static RuntimeException asRuntime(Throwable t) {
        return propagate(t);
    }

    public static RuntimeException rethrowUncheckedException(Throwable t) {
        return propagate(t);
    }

    /** The throwable as an Exception (an Error is thrown). */
    public static Exception toException(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof Exception ? (Exception) t : new Exception(t);
    }

    /** The callable's value; a thrown exception is logged and gives null. */
    public static <T> T callQuietly(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            Log.w("ExceptionUtils", "callQuietly", e);
            return null;
        }
    }
}
