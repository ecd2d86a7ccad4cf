// Stands in for com.pf.common.concurrent.NamedThreadFactoryBuilder of the vendor common library: builds a thread factory
// with a name and a Java thread priority.
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactoryBuilder {
    private String name = "pool";
    private int priority = Thread.NORM_PRIORITY;

    public NamedThreadFactoryBuilder name(String name) {
        this.name = name;
        return this;
    }

    public NamedThreadFactoryBuilder priority(int priority) {
        this.priority = priority;
        return this;
    }

    public ThreadFactory build() {
        final ThreadFactory named = ThreadFactories.named(name);
        final int p = priority;
        return r -> {
            Thread t = named.newThread(r);
            t.setPriority(p);
            return t;
        };
    }
}
