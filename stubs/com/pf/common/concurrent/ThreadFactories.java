// Stands in for com.pf.common.concurrent.ThreadFactories of the vendor common library: thread factories by name.
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactories {
    private ThreadFactories() {
    }

    /** Threads named name-1, name-2, ... */
    public static ThreadFactory named(final String name) {
        return new NamedThreadFactory() {
            @Override
            protected String getNamePrefix() {
                return name;
            }
        };
    }

    public static ThreadFactory newFactory(String name) {
        return named(name);
    }
}
