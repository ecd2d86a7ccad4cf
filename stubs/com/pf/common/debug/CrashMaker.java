// Stands in for com.pf.common.debug.CrashMaker of the vendor common library: crashes the app on purpose (test settings).
package com.pf.common.debug;

import android.os.Process;

public enum CrashMaker {
    /** An uncaught Java exception. */
    JAVA {
        @Override
        public void trigger() {
            throw new RuntimeException("Crash made on purpose by CrashMaker.JAVA");
        }
    },
    /** A native crash: the process gets SIGSEGV. */
    C {
        @Override
        public void trigger() {
            Process.sendSignal(Process.myPid(), 11);
        }
    };

    public abstract void trigger();
}
