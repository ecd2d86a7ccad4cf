// Stands in for com.pf.common.concurrent.CallingThread of the vendor common library: the thread a callback runs on.
package com.pf.common.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public enum CallingThread implements Executor {
    /** The main (UI) thread. */
    MAIN {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public Executor executor() {
            return command -> {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    command.run();
                } else {
                    handler.post(command);
                }
            };
        }
    },
    /** Whichever thread completes the future. */
    ANY {
        @Override
        public Executor executor() {
            return MoreExecutors.directExecutor();
        }
    };

    public abstract Executor executor();

    /** Runs the command on this thread. */
    @Override
    public void execute(Runnable command) {
        executor().execute(command);
    }
}
