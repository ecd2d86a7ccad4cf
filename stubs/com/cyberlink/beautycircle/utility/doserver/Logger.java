// Stand-in for the social (beauty circle) SDK Logger (not rebuilt): log writers that write to android.util.Log only; nothing is uploaded.
package com.cyberlink.beautycircle.utility.doserver;

import android.content.Context;
import android.util.Log;

public final class Logger {
    /** A writer that drops everything. */
    public static final LogWriter NO_OP = new LogWriter() {
        @Override
        public void log(String tag, String message) {
        }

        @Override
        public void debug(String tag, String message) {
        }

        @Override
        public void error(String tag, String message) {
        }
    };

    private Logger() {
    }

    public static LogWriter create(Context context, int level) {
        return new LogWriter() {
            @Override
            public void log(String tag, String message) {
                Log.i(tag, message);
            }

            @Override
            public void debug(String tag, String message) {
                Log.d(tag, message);
            }

            @Override
            public void error(String tag, String message) {
                Log.e(tag, message);
            }
        };
    }

    public static LogWriter createWriter(Context context, int level) {
        return create(context, level);
    }
}
