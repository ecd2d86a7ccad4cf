// Stands in for com.pf.common.utility.ThreadAssert of the vendor common library: checks the calling thread.
package com.pf.common.utility;

import android.os.Looper;

public final class ThreadAssert {
    private ThreadAssert() {
    }

    /** What to check and what to do when the check fails (throw, or log). */
    public static final class Builder {
        private String message = "";
        private boolean mainThread = true;
        private boolean logOnly;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder mainThreadOnly() {
            mainThread = true;
            return this;
        }

        public Builder backgroundThreadOnly() {
            mainThread = false;
            return this;
        }

        public Builder logOnFailure() {
            logOnly = true;
            return this;
        }

        public void check() {
            boolean onMain = Looper.myLooper() == Looper.getMainLooper();
            if (onMain == mainThread) {
                return;
            }
            String text = message + ": must run on " + (mainThread ? "the main thread" : "a background thread");
            if (logOnly) {
                Log.e("ThreadAssert", text, new IllegalStateException(text));
            } else {
                throw new IllegalStateException(text);
            }
        }
    }
}
