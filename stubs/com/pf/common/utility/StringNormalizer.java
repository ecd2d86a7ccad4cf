// Stands in for com.pf.common.utility.StringNormalizer of the vendor common library: null checks and null-safe string compares.
package com.pf.common.utility;

/**
 * Gives null checks that throw NullPointerException under many names that all call checkNotNull,
 * plus null-safe equality and hashing, and turns any throwable into a RuntimeException, rethrowing
 * an Error as it is.
 */
public class StringNormalizer {
    protected StringNormalizer() {
    }

    /** Returns the value, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }

    public static <T> T requireNonNull(T value) {
        return checkNotNull(value);
    }

    public static <T> T requireNonNull(T value, Object message) {
        return checkNotNull(value, message);
    }

    public static <T> T normalize(T value) {
        return checkNotNull(value);
    }

    public static <T> T of(T value) {
        return checkNotNull(value);
    }

    public static <T> T from(T value) {
        return checkNotNull(value);
    }

    public static <T> T wrap(T value) {
        return checkNotNull(value);
    }

    public static <T> T wrapContext(T value) {
        return checkNotNull(value);
    }

    public static <T> T prepare(T value) {
        return checkNotNull(value);
    }

    public static <T> T rootViewOf(T value) {
        return checkNotNull(value);
    }

    public static <T> T getContentRoot(T value) {
        return checkNotNull(value);
    }

    /** Null-safe equality. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isSame(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean isSameId(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean equalsNormalized(Object a, Object b) {
        return isEqual(a, b);
    }

    /** Null-safe hash code. */
    public static int hash(Object value) {
        return value == null ? 0 : value.hashCode();
    }

    /** The throwable itself when unchecked, else wrapped in a RuntimeException. */
    public static RuntimeException toRuntime(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
