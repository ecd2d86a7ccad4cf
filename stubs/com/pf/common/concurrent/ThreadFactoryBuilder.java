// Stands in for com.pf.common.concurrent.ThreadFactoryBuilder of the vendor common library: builds a thread factory
// with a name and an Android thread priority (android.os.Process, e.g. 0 = default).
package com.pf.common.concurrent;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class ThreadFactoryBuilder {
    private String name = "pool";
    private int priority = Process.THREAD_PRIORITY_DEFAULT;

    public ThreadFactoryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ThreadFactoryBuilder setPriority(int androidPriority) {
        this.priority = androidPriority;
        return this;
    }

    public ThreadFactory build() {
        final ThreadFactory named = ThreadFactories.named(name);
        final int p = priority;
        return r -> named.newThread(() -> {
            Process.setThreadPriority(p);
            r.run();
        });
    }
}
